/*
 * Shares a title and link through the system chooser. It reports start, result or error to the
 * optional listener, always with SHARE_MEDIA.MORE as the platform.
 */
package com.quavitia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * 说明：分享链接。友盟分享服务不在此重建：链接交给系统的分享面板（ACTION_SEND），交出即报告结果
 */
public class ShareHelper {

    public static void defaultShare(Activity activity, String title, String content, String url,
                                    UMImage image, UMShareListener listener) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text is content, a newline, then url; a null content or url appears as the word
        // null.
        send.putExtra(Intent.EXTRA_TEXT, content + "\n" + url);
        if (listener != null) {
            listener.onStart(SHARE_MEDIA.MORE);
        }
        try {
            activity.startActivity(Intent.createChooser(send, title));
            if (listener != null) {
                listener.onResult(SHARE_MEDIA.MORE);
            }
        } catch (ActivityNotFoundException e) {
            // Reached only when no activity can take the chooser intent; the listener then gets
            // onError instead of onResult.
            if (listener != null) {
                listener.onError(SHARE_MEDIA.MORE, e);
            }
        }
    }
}
