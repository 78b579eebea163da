/*
 * Clears cached data after the user confirms in a dialog. initCleanDialog shows the dialog and, on
 * confirm, clean empties the ImageLoader memory and disk caches, Glide's memory cache, the
 * internal and external cache directories and the two folders under external storage, then shows a
 * toast. Directories themselves are kept; only their contents are removed. A lazily created
 * synchronized singleton is the usual way in, though the class holds no state.
 */
package com.quavitia.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 说明：清除缓存。确认后清掉图片加载的内存和磁盘缓存、应用的缓存目录，
 * 以及选图、拍照时复制出来的图片（/quarter/camera、/quarter/authentication）
 */
public class CleanUtil {
    private static CleanUtil instance;

    public static synchronized CleanUtil getInstance() {
        if (instance == null) {
            instance = new CleanUtil();
        }
        return instance;
    }

    public void initCleanDialog(final Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread from the button click, which Glide's clearMemory
                        // requires.
                        clean(context);
                        ToastUtils.showShortToast(context, "缓存已清除");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void clean(Context context) {
        // The cache calls need an initialized loader, so they are skipped if ImageLoader was never
        // set up.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
        Glide.get(context).clearMemory();
        deleteContents(context.getCacheDir());
        // getExternalCacheDir can be null when external storage is unavailable; deleteContents
        // accepts null.
        deleteContents(context.getExternalCacheDir());
        String quarter = Environment.getExternalStorageDirectory() + "/quarter/";
        deleteContents(new File(quarter + "camera"));
        deleteContents(new File(quarter + "authentication"));
    }

    private static void deleteContents(File dir) {
        // listFiles is null for a missing path or a plain file, which ends the call without
        // deleting anything.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Children go first because File.delete fails on a directory that still has
                // entries.
                deleteContents(f);
            }
            f.delete();
        }
    }
}
