/*
 * Keeps process-wide instances: one Gson that DataSource and other callers use for JSON, and three
 * image-loader option sets. One factory builds all three option sets, and they differ only in
 * their placeholder drawables.
 */
package com.quavitia.util;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavitia.R;

/**
 * 说明：全局共用的 Gson 和图片加载配置
 */
public class TempData {
    private static final Gson gson = new Gson();

    private static final DisplayImageOptions options = build(R.drawable.image_loading, R.drawable.image_fail);
    /**
     * Head images show the default head while loading, for an empty URI and on failure alike.
     */
    private static final DisplayImageOptions userHeadOptions = build(R.drawable.default_head, R.drawable.default_head);
    public static DisplayImageOptions goodsOptions = build(R.drawable.image_loading, R.drawable.image_fail);

    private static DisplayImageOptions build(int loading, int fail) {
        // Empty URIs and failures show the same drawable. Images are cached in memory and on disk
        // and decoded as RGB_565, which uses 2 bytes per pixel instead of 4 and has no alpha.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loading)
                .showImageForEmptyUri(fail)
                .showImageOnFail(fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static Gson getGson() {
        return gson;
    }

    public static DisplayImageOptions getOptions() {
        return options;
    }

    public static DisplayImageOptions getGoodsOptions() {
        return goodsOptions;
    }

    public static DisplayImageOptions getUserHeadDisplayImageOptions() {
        return userHeadOptions;
    }
}
