/*
 * Full-screen image viewer that animates the image out of, and back into, the thumbnail the user
 * tapped. onCreate reads the URL and the thumbnail's screen rectangle from the intent and, after
 * layout, toThumbnail shrinks the view onto that rectangle before it animates back to full size.
 * onBackPressed, also reached by tapping the image, runs the reverse animation and finishes only
 * when it ends. The overridden finish removes the window transition so only the shrink is visible.
 */
package com.quavitia;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.util.TempData;

/**
 * 说明：全屏看大图。图片从点击的缩略图处（locationX、locationY、width、height）放大到全屏，点击后缩回并关闭
 */
public class SpaceImageDetailActivity extends BaseActivity {

    /**
     * Milliseconds for both the opening and closing animation.
     */
    private static final int DURATION = 250;

    private ImageView imageView;
    /**
     * Thumbnail's screen position and size in pixels; 0 when the caller did not send them, which
     * turns both animations off.
     */
    private int locationX, locationY, width, height;
    /**
     * Set on the first close request so further back presses or taps cannot restart the shrink or
     * call finish twice.
     */
    private boolean closing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_space_image_detail);

        String picurl = getIntent().getStringExtra("picurl");
        locationX = getIntent().getIntExtra("locationX", 0);
        locationY = getIntent().getIntExtra("locationY", 0);
        width = getIntent().getIntExtra("width", 0);
        height = getIntent().getIntExtra("height", 0);

        imageView = (ImageView) findViewById(R.id.space_image);
        ImageLoader.getInstance().displayImage(picurl, imageView, TempData.getOptions());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // No enter animation when the activity is recreated from saved state, or when no thumbnail
        // size was passed.
        if (savedInstanceState == null && width > 0 && height > 0) {
            // Posted so it runs after layout, when getWidth and getHeight are real values instead
            // of 0.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    toThumbnail();
                    imageView.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0)
                            .setDuration(DURATION).start();
                }
            });
        }
    }

    /** 把全屏的图片放到缩略图的位置和大小上 */
    private void toThumbnail() {
        int[] origin = new int[2];
        imageView.getLocationOnScreen(origin);
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        // Pivot at the top-left makes the scaled view start at its own origin; e.g. a 1080x1920
        // view at (0,0) and a 270x480 thumbnail at (100,300) gives scale 0.25 and translation
        // (100,300). Math.max(1, ...) keeps the division off zero.
        imageView.setScaleX((float) width / Math.max(1, imageView.getWidth()));
        imageView.setScaleY((float) height / Math.max(1, imageView.getHeight()));
        imageView.setTranslationX(locationX - origin[0]);
        imageView.setTranslationY(locationY - origin[1]);
    }

    @Override
    public void onBackPressed() {
        if (closing) {
            return;
        }
        closing = true;
        // Without a thumbnail size there is nothing to shrink into, so the screen closes
        // immediately.
        if (width <= 0 || height <= 0) {
            finish();
            return;
        }
        int[] origin = new int[2];
        imageView.getLocationOnScreen(origin);
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        // Same mapping as toThumbnail, but animated; super.onBackPressed is not called, so finish
        // happens only in the end action.
        imageView.animate().scaleX((float) width / Math.max(1, imageView.getWidth()))
                .scaleY((float) height / Math.max(1, imageView.getHeight()))
                .translationX(locationX - origin[0]).translationY(locationY - origin[1])
                .setDuration(DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }).start();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations here stop the system transition from playing on top of the shrink.
        overridePendingTransition(0, 0);
    }
}
