/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), a push service that is not rebuilt:
 * the app only asks it for this device's push token, which it sends along at log-in. The token
 * is made once per install and kept in the app's preferences.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushConfig {
    public static String getToken(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
