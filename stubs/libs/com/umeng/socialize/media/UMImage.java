/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the picture that goes with a shared
 * link. The system's share sheet takes the link as text, so it is only kept.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
