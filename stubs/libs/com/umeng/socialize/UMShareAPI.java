/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), a share service that is not rebuilt.
 * Screens forward their activity results to it; the stand-in shares through the system's share
 * sheet and reports when it hands over (ShareHelper), so no result is waited for here.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
