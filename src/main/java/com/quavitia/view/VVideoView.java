/*
 * A VideoView that remembers the last URI passed to setVideoURI, so the full-screen button can
 * reopen it, and centres itself when its parent is a FrameLayout.
 */
package com.quavitia.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * 说明：帖子、拍卖详情里的视频：在所在的容器中按视频比例居中显示，并记住播放地址（全屏播放时用）
 */
public class VVideoView extends VideoView {

    private Uri uri;

    public VVideoView(Context context) {
        super(context);
    }

    public VVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVideoURI(Uri uri) {
        // Stays null until this is called, and getVideoUri returns whatever was passed last.
        this.uri = uri;
        super.setVideoURI(uri);
    }

    public Uri getVideoUri() {
        return uri;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets gravity in place on attach; the FrameLayout parent reads it on its next layout
        // pass.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) getLayoutParams()).gravity = Gravity.CENTER;
        }
    }
}
