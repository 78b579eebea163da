/*
 * Converts an HTML string to a Spanned, using the flagged API from Android N onward and the older
 * call before that; both keep the legacy paragraph handling.
 */
package com.quavitia.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * 说明：HTML 文本转成可显示的文字
 */
public class HtmlHelper {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
