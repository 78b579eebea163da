/*
 * Converts between comma-separated text and a list of strings. stringToList trims items and drops
 * empty ones; listToString joins with a bare comma.
 */
package com.quavitia.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：逗号分隔的字符串与列表互转
 */
public class CSUtils {

    public static List<String> stringToList(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        // Blank items are dropped, so "a, ,b," gives [a, b]; null gives an empty list.
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public static String listToString(List<String> list) {
        // Null and an empty list both give "", which stringToList turns back into an empty list.
        return list == null ? "" : TextUtils.join(",", list);
    }
}
