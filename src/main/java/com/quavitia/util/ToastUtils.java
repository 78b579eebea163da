/*
 * Shows toasts through the application context, so a toast that outlives its screen does not hold
 * on to the Activity.
 */
package com.quavitia.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 说明：Toast 提示；请求回调里传入的 Context 可能已经为 null
 */
public class ToastUtils {

    public static void showShortToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), text, duration).show();
    }
}
