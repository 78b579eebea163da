/*
 * Checks phone and ID number formats with regular expressions; an 18-digit ID must also end in a
 * matching check character.
 */
package com.quavitia.util;

/**
 * 说明：手机号、身份证号的格式校验
 */
public class RegexUtils {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    /** 11 位、以 1 开头的手机号 */
    public static boolean isRealMobile(String mobile) {
        // The second digit must be 3 to 9 and the whole string must match, so spaces or a +86
        // prefix fail.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /** 18 位身份证号（末位为校验码，可为 X）或 15 位老身份证号 */
    public static boolean isRealIdNum(String id) {
        if (id == null) {
            return false;
        }
        // Fifteen-digit numbers carry no check character and pass on format alone.
        if (id.matches("\\d{15}")) {
            return true;
        }
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // The first 17 digits are weighted and summed, and sum % 11 indexes ID_CHECK. A remainder
        // of 2 requires 'X' and 0 requires '1'; a lowercase x is accepted.
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK.charAt(sum % 11);
    }
}
