/*
 * Stand-in for the picture selector library (com.luck.picture.lib), which is not served as a
 * package. openPhoto starts PickActivity, which hands on to the system's picker (ACTION_GET_CONTENT,
 * several files when the options ask for multiple choice) and, where the options show the camera,
 * offers the camera beside it. The picked files are copied into the app's cache, pictures are
 * compressed there when compression is asked, and the result goes to the caller's callback on the
 * main thread: single choice → onSelectSuccess(LocalMedia), multiple choice →
 * onSelectSuccess(List) holding the preselected media followed by the new ones.
 */
package com.luck.picture.lib.model;

import android.content.Context;
import android.content.Intent;

import com.luck.picture.lib.PickActivity;
import com.yalantis.ucrop.entity.LocalMedia;

import java.util.List;

public class PictureConfig {
    private static final PictureConfig instance = new PictureConfig();

    private FunctionOptions options = new FunctionOptions();
    private OnSelectResultCallback callback;

    public interface OnSelectResultCallback {
        void onSelectSuccess(List<LocalMedia> resultList);

        void onSelectSuccess(LocalMedia media);
    }

    public static PictureConfig getInstance() {
        return instance;
    }

    public PictureConfig init(FunctionOptions options) {
        this.options = options == null ? new FunctionOptions() : options;
        return this;
    }

    public void openPhoto(Context context, OnSelectResultCallback callback) {
        this.callback = callback;
        Intent intent = new Intent(context, PickActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public FunctionOptions getOptions() {
        return options;
    }

    public OnSelectResultCallback getCallback() {
        return callback;
    }
}
