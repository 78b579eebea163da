/*
 * Extends the platform media controller with a "全屏" button in its top-right corner. The button
 * pauses the first VVideoView found in the given container and opens VideoViewActivity with that
 * video's address as the "url" extra. The button is added in setAnchorView after the superclass
 * has built its own controls.
 */
package com.quavitia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.quavitia.VideoViewActivity;

/**
 * 说明：视频的播放控制条，锚定在视频所在的容器上；多一个“全屏”按钮，用全屏播放页播放容器里的视频
 */
public class VMediaController extends MediaController {

    /**
     * May be null, in which case the button does nothing.
     */
    private final FrameLayout videoContainer;

    public VMediaController(Context context, boolean useFastForward, FrameLayout videoContainer) {
        super(context, useFastForward);
        this.videoContainer = videoContainer;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        TextView full = new TextView(getContext());
        full.setText("全屏");
        full.setTextColor(Color.WHITE);
        full.setPadding(24, 12, 24, 12);
        full.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VVideoView video = findVideo();
                // Nothing happens when the container has no VVideoView or setVideoURI was never
                // called on it.
                if (video != null && video.getVideoUri() != null) {
                    video.pause();
                    hide();
                    Intent intent = new Intent(getContext(), VideoViewActivity.class);
                    intent.putExtra("url", video.getVideoUri().toString());
                    getContext().startActivity(intent);
                }
            }
        });
        addView(full, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
    }

    private VVideoView findVideo() {
        // Looks only at direct children and returns the first VVideoView.
        if (videoContainer == null) {
            return null;
        }
        for (int i = 0; i < videoContainer.getChildCount(); i++) {
            if (videoContainer.getChildAt(i) instanceof VVideoView) {
                return (VVideoView) videoContainer.getChildAt(i);
            }
        }
        return null;
    }
}
