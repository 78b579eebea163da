/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: the thread a
 * subscriber runs on. Only the members the app calls.
 */
package org.simple.eventbus;

public enum ThreadMode {
    MAIN, POST, ASYNC
}
