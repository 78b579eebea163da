/*
 * Blurs a bitmap in the background and delivers the result through a Handler. addTask reads a
 * 1/8-size copy of the source into an int array on the caller's thread, then a single worker
 * thread runs two box-blur passes and posts a new BitmapDrawable in Message.obj. Tasks queue on
 * that one thread and finish in submission order.
 */
package com.quavitia.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 说明：图片模糊（档案页头部背景）。在后台线程把图片缩小后做模糊，
 * 结果是一张新图片，包成 Drawable 放在 Message.obj 里发给调用者的 Handler；
 * 调用者收到后可以回收原图。
 */
public class BitmapBlurUtil {
    /**
     * Downscale factor; an 800x600 source becomes 100x75, 7,500 pixels to blur.
     */
    private static final int SCALE = 8;
    /**
     * Box radius; a window covers up to 9 pixels, fewer at the edges.
     */
    private static final int RADIUS = 4;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void addTask(final Bitmap src, final Handler handler) {
        // Math.max keeps both sides at least 1, so a source under 8 pixels wide still yields a
        // 1-pixel image.
        final int w = Math.max(1, src.getWidth() / SCALE);
        final int h = Math.max(1, src.getHeight() / SCALE);
        final int[] pixels = new int[w * h];
        // 在这里就把原图读完，之后调用者回收它也不影响
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // createScaledBitmap can return the source itself when the size is unchanged; recycling it
        // then would destroy the caller's bitmap.
        if (small != src) {
            small.recycle();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Two box passes soften the result more than one, approaching a smoother blur.
                blur(pixels, w, h);
                blur(pixels, w, h);
                Bitmap out = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                Message msg = handler.obtainMessage();
                // Resources.getSystem() supplies the density for the drawable, not the app's
                // resources.
                msg.obj = new BitmapDrawable(Resources.getSystem(), out);
                handler.sendMessage(msg);
            }
        });
    }

    /** 横向、纵向各做一次均值模糊 */
    private static void blur(int[] p, int w, int h) {
        // The horizontal pass writes into tmp so it never reads pixels it has already changed; the
        // vertical pass then writes back into p.
        int[] tmp = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                tmp[y * w + x] = average(p, y * w, 1, x, w);
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                p[y * w + x] = average(tmp, x, w, y, h);
            }
        }
    }

    private static int average(int[] p, int start, int step, int i, int n) {
        int a = 0, r = 0, g = 0, b = 0, count = 0;
        // Clamps the window to the line; at i=0 with radius 4 it averages indexes 0..4, count 5,
        // so count is never zero.
        for (int k = Math.max(0, i - RADIUS); k <= Math.min(n - 1, i + RADIUS); k++) {
            int c = p[start + k * step];
            // Unsigned shift keeps alpha in 0..255; a signed shift would make it negative for
            // opaque pixels.
            a += c >>> 24;
            r += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
            count++;
        }
        return (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
    }
}
