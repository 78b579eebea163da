/*
 * Event type delivered to DiscoverFragment's refresh subscriber, whose handler does not read msg.
 */
package com.quavitia.event;

public class RefreshEvent {
    String msg;
}
