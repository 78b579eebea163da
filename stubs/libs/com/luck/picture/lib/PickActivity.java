/*
 * Part of the picker stand-in (see com.luck.picture.lib.model.PictureConfig): a screen without a
 * view of its own that opens the system's picker (with the camera beside it where asked), copies
 * what comes back into the app's cache, compresses pictures where asked, hands the result to the
 * caller's callback and closes. Nothing picked (back pressed): no callback.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each pick as a one-shot screen: onCreate reads the PictureConfig singleton's options and
 * launches a chooser, or after recreation only restores the camera file's path so onActivityResult
 * can still find a photo taken meanwhile. URIs come from the result's clip data, else its single
 * URI, else a non-empty camera file; a worker thread copies each into the cache with load,
 * dropping failures, then posts deliver and finish to the main thread. With pixel compression,
 * compress doubles inSampleSize while half the size still reaches the limit, then scales down:
 * 4000×3000 with limit 1280 decodes at 2000×1500 and is saved at 1280×960.
 */
public class PickActivity extends Activity {
    public static final String AUTHORITY = "com.quavitia.picker";
    private static final int REQUEST_PICK = 1;

    private FunctionOptions options;
    private File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = PictureConfig.getInstance().getOptions();
        if (savedInstanceState != null) {
            String camera = savedInstanceState.getString("cameraFile");
            cameraFile = camera == null ? null : new File(camera);
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (options.type == 1) {
            pick.setType("image/*");
        } else if (options.type == 2) {
            pick.setType("video/*");
        } else {
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        if (options.selectMode != 2) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooser = Intent.createChooser(pick, options.type == 2 ? "选择视频" : "选择图片");
        if (options.showCamera) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent()});
        }
        try {
            startActivityForResult(chooser, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getPath());
        }
    }

    private Intent cameraIntent() {
        if (options.type == 2) {
            Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (options.recordVideoSecond > 0) {
                video.putExtra(MediaStore.EXTRA_DURATION_LIMIT, options.recordVideoSecond);
            }
            video.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, options.recordVideoDefinition);
            return video;
        }
        cameraFile = new File(dir(), "camera_" + System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(this, AUTHORITY, cameraFile);
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photo.putExtra(MediaStore.EXTRA_OUTPUT, output);
        photo.setClipData(ClipData.newRawUri("", output));
        photo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return photo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final List<Uri> uris = new ArrayList<Uri>();
        if (resultCode == RESULT_OK) {
            if (data != null && data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            } else if (cameraFile != null && cameraFile.length() > 0) {
                uris.add(Uri.fromFile(cameraFile));
            }
        }
        if (uris.isEmpty()) {
            finish();
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final List<LocalMedia> picked = new ArrayList<LocalMedia>();
                for (int i = 0; i < uris.size(); i++) {
                    try {
                        picked.add(load(uris.get(i), i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(picked);
                        finish();
                    }
                });
            }
        }.start();
    }

    private void deliver(List<LocalMedia> picked) {
        PictureConfig.OnSelectResultCallback callback = PictureConfig.getInstance().getCallback();
        if (callback == null || picked.isEmpty()) {
            return;
        }
        if (options.selectMode == 2) {
            callback.onSelectSuccess(picked.get(0));
        } else {
            List<LocalMedia> result = new ArrayList<LocalMedia>(options.selectMedia);
            result.addAll(picked);
            while (options.maxSelectNum > 0 && result.size() > options.maxSelectNum) {
                result.remove(result.size() - 1);
            }
            callback.onSelectSuccess(result);
        }
    }

    /** Copies the picked file into the cache (the camera's file is already there) and compresses a picture where asked. */
    private LocalMedia load(Uri uri, int index) throws IOException {
        String mime = getContentResolver().getType(uri);
        String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (ext == null) {
            ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        String guessed = mime != null ? mime : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
        int type = options.type == 2 || (guessed != null && guessed.startsWith("video/")) ? 2 : 1;
        if (ext == null || ext.isEmpty()) {
            ext = type == 2 ? "mp4" : "jpg";
        }
        String stamp = System.currentTimeMillis() + "_" + index;
        File file;
        if (cameraFile != null && uri.equals(Uri.fromFile(cameraFile))) {
            file = cameraFile;
        } else {
            file = new File(dir(), "pick_" + stamp + "." + ext);
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        LocalMedia media = new LocalMedia(file.getPath(), 0, file.lastModified(), type);
        if (options.compress && type == 1) {
            String compressed = compress(file, new File(dir(), "compress_" + stamp + ".jpg"));
            if (compressed != null) {
                media.setCompressPath(compressed);
                media.setCompressed(true);
            }
        }
        return media;
    }

    /** Scales the picture into the asked size (compressW/H, else cropW/H, else 1280), upright, as JPEG. */
    private String compress(File src, File dest) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(src, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        boolean pixel = options.enablePixelCompress || !options.enableQualityCompress;
        int maxW = options.compressW > 0 ? options.compressW : options.cropW > 0 ? options.cropW : 1280;
        int maxH = options.compressH > 0 ? options.compressH : options.cropH > 0 ? options.cropH : 1280;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (pixel && (bounds.outWidth / (decode.inSampleSize * 2) >= maxW
                || bounds.outHeight / (decode.inSampleSize * 2) >= maxH)) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(src, decode);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (pixel) {
            float scale = Math.min(1f, Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight()));
            matrix.postScale(scale, scale);
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(src.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
        } catch (RuntimeException e) {
            // no readable EXIF: keep the picture as it is
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        if (!matrix.isIdentity()) {
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        OutputStream out = new FileOutputStream(dest);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, options.compressQuality > 0 ? options.compressQuality : 80, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return dest.getPath();
    }

    private static Bitmap decode(File file, BitmapFactory.Options opts) throws IOException {
        InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    private File dir() {
        File base = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File dir = new File(base, "picture");
        dir.mkdirs();
        return dir;
    }
}
