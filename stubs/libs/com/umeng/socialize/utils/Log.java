/*
 * Stand-in for the Umeng share SDK's log helper (com.umeng.socialize.utils.Log), which several
 * screens use for debug output: writes to the Android log; a null message is logged as "null".
 */
package com.umeng.socialize.utils;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
