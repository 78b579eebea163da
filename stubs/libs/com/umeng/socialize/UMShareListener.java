/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), a share service that is not rebuilt:
 * what a share reports back. See com.quavitia.util.ShareHelper for what the stand-in does.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
    void onStart(SHARE_MEDIA shareMedia);

    void onResult(SHARE_MEDIA shareMedia);

    void onError(SHARE_MEDIA shareMedia, Throwable throwable);

    void onCancel(SHARE_MEDIA shareMedia);
}
