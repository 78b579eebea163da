/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): where a share went. The stand-in only
 * shares through the system's share sheet, which is MORE.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    MORE
}
