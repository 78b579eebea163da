/*
 * Thin wrappers over the app's default SharedPreferences. Writes go through apply, so memory is
 * updated at once and the disk write happens in the background. A read right after a set therefore
 * already sees the new value.
 */
package com.quavitia.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 说明：SharedPreferences 读写，所有 key 存在同一个文件里
 */
public class PreferenceUtils {

    public static String getPrefString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Tells a stored key apart from a default, which getPrefBoolean alone cannot do when false
     * comes back.
     */
    public static boolean contains(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }
}
