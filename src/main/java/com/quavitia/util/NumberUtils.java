/*
 * Formats money as text with exactly two decimals; every overload ends in the double version.
 */
package com.quavitia.util;

import java.math.BigDecimal;

/**
 * 说明：金额显示，保留两位小数（四舍五入）
 */
public class NumberUtils {

    public static String roundToString(double value) {
        // Going through String.valueOf keeps the shortest decimal text of the double, so 2.675
        // becomes 2.68, not the 2.67 its binary value would give; NaN and infinity throw.
        return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** 文本形式的金额；不是数字时原样返回 */
    public static String roundToString(String value) {
        try {
            // Whitespace is trimmed first, so " 3.14159 " gives "3.14"; a null value throws inside
            // the try and comes back as null.
            return roundToString(Double.parseDouble(value.trim()));
        } catch (RuntimeException e) {
            return value;
        }
    }

    public static String formatDouble(double value) {
        return roundToString(value);
    }
}
