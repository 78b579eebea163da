/*
 * Static helpers for image and video files: decoding with sampling, EXIF rotation, JPEG
 * compression and saving, file copying, Uri-to-path lookup and video thumbnails. Decoding goes
 * through a bounds-only pass, then calculateInSampleSize picks a power-of-two factor, then the
 * real decode. Read failures return null or an empty array, while saveFile and copyFile let
 * IOException reach the caller.
 */
package com.quavitia.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 说明：图片与视频文件的读取、压缩、保存
 */
public class BitmapUtils {
    /**
     * Target side in pixels for getBitmap(Context, File); sampling only halves, so the result can
     * be larger, up to about twice this.
     */
    private static final int MAX_SIDE = 1280;

    /** 通知图库扫描新拍的照片 */
    public static void galleryAddPic(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    /** 读取图片并压缩成 JPEG 字节，失败时返回空数组 */
    public static byte[] getBitmap(Context context, File file) {
        // A file that cannot be decoded gives null here and an empty array from this method.
        Bitmap bitmap = getSmallBitmap(file.getPath(), MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 85 JPEG regardless of the source format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    /** 解码字节，并按原图的 EXIF 方向旋转 */
    public static Bitmap getBitmap(byte[] data, File source) {
        // Null when the bytes are not an image; that null is returned as is.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null || source == null) {
            return bitmap;
        }
        int degree = 0;
        try {
            int orientation = new ExifInterface(source.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled; flipped or unknown orientations leave
            // degree at 0 and the bitmap unrotated.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
        } catch (IOException e) {
            // An unreadable EXIF block keeps the decoded bitmap unrotated rather than failing.
            return bitmap;
        }
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new rotated bitmap with the same content, e.g. 90 degrees turns 4000x3000 into
        // 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 图库返回的 Uri 转成文件路径 */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File Uris already hold the path; only other schemes go through the content resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // No matching row gives null; the finally block closes the cursor on every return
            // path.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** 保存成 JPEG 文件 */
    public static File saveFile(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        // Overwrites any existing file; throws before compressing if the file cannot be opened.
        OutputStream out = new FileOutputStream(file);
        try {
            // A false compress result returns null, and the stream is still closed by the finally
            // block.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } finally {
            out.close();
        }
        return file;
    }

    /** 复制文件；源与目标是同一个文件时不复制，直接返回源文件 */
    public static File copyFile(String src, String dest) throws IOException {
        File from = new File(src);
        File to = new File(dest);
        // Canonical paths catch the same file under different spellings; opening the output would
        // truncate it before it is read.
        if (from.getCanonicalPath().equals(to.getCanonicalPath())) {
            return from;
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                // Nested finally blocks close the output first, then the input, even when copy
                // throws.
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return to;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream; each write uses the count actually read, not the
        // buffer length.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** 按宽高采样解码，解不出来返回 null */
    public static Bitmap getSmallBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        // kind is passed straight to ThumbnailUtils; null when no frame can be read.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        if (bitmap == null) {
            return null;
        }
        // OPTIONS_RECYCLE_INPUT frees the full-size frame once the cropped thumbnail is made.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** 读取视频文件的字节，失败时返回空数组 */
    public static byte[] getVideoStream(Context context, File file) {
        // Reads the whole file into memory; any IOException discards the partial data and gives an
        // empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    /**
     * Same two-pass sampling as getSmallBitmap, reading from a resource instead of a file.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested size disables sampling and returns 1.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Halves while both halved sides stay at or above the request; e.g. 4000x3000 with
        // 1280x1280 stops at 2 because 3000/4 is 750.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
