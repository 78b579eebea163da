/*
 * Lets the user choose one pet icon and a set of pet pictures, from the camera or the album, and
 * returns both lists to the calling screen. The lists come from a MediaDataBean in the launching
 * intent when one is present. They are shared by the album callback, the camera-and-crop path and
 * the grid adapter. The camera path runs from a dialog option through a permission check and
 * takePhoto, then onActivityResult crops the photo in place, and saveCaptureToCache copies it into
 * private storage. selectTag must be set before either path starts, because results arrive later
 * and are routed by it. Saving finishes with both lists only when neither is empty.
 */
package com.quavitia.market.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.adapter.GridImageAdapter;
import com.quavitia.market.bean.MediaDataBean;
import com.quavitia.util.BitmapUtils;
import com.quavitia.view.FullyGridLayoutManager;
import com.quavitia.view.IOSBottomDialog;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublishPetIconAndPicActivity extends BaseActivity implements View.OnClickListener, GridImageAdapter.onAddPicClickListener, IOSBottomDialog.OnOptionClickListener1 {

    /**
     * The activity's own context, used for Glide, the grid layout manager and both bottom dialogs.
     */
    private Context ctx = this;

    private ImageView btnAddPetIcon;
    private TextView btnSave;
    private RecyclerView picGridView;

    private GridImageAdapter adapter;
    private FullyGridLayoutManager layoutManager;
    private FunctionOptions singleOptions;
    private FunctionOptions multipleOptions;
    /**
     * Passed to both picker configurations as the selection limit. The grid adapter gets one less,
     * so with 9 the grid allows 8.
     */
    private int maxSelectNum = 9;
    /**
     * When the intent carries a bean, these start as the bean's own list objects, not copies. The
     * picker configurations in initParameters capture whichever list objects are held at that
     * moment.
     */
    private List<LocalMedia> iconMedia = new ArrayList<>();
    private List<LocalMedia> picMedia = new ArrayList<>();
    private MediaDataBean mediaData;

    /**
     * Built in initParameters, ends with a slash, and is reused as the directory and file-name
     * prefix in saveCaptureToCache.
     */
    private String POST_CACHE_PATH;
    private String destFilePath;
    private File fileCache;

    //底部弹框
    private IOSBottomDialog iconBottomDialog, picBottomDialog;

    //权限
    private static final String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int permsRequestCode = 200;

    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Absolute path of the photo file the camera writes to. It is set before the camera starts,
     * read again after both the camera and the crop return, and cleared when the file turns out to
     * be missing.
     */
    private String uriFilePath;

    private static final int ICON_FLAG = 1;
    private static final int PIC_FLAG = 2;
    /**
     * Either ICON_FLAG or PIC_FLAG. It decides which list a camera or album result is added to.
     */
    private int selectTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_pet_icon_and_pic);
        // Without extras, or without a "mediaData" entry, both lists stay empty and new ones are
        // built from scratch.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.getSerializable("mediaData") != null) {
                mediaData = (MediaDataBean) bundle.getSerializable("mediaData");
                iconMedia = mediaData.iconMedia;
                picMedia = mediaData.picMedia;
            }
        }

        // Must run after the lists are taken from the bean, since setSelectMedia receives the list
        // objects held at this point.
        initParameters();
        initViews();
    }

    /**
     * Builds two album configurations that differ only in select mode and in which list is handed
     * in as already selected. The icon uses iconMedia, the pictures use picMedia. Both crop to
     * 1280 by 1280 and compress. It also fixes the private cache directory used for camera
     * captures.
     */
    private void initParameters() {
        /**
         * 相册单选图片
         * 压缩、裁剪
         */
        singleOptions = new FunctionOptions.Builder()
                .setType(1)
                .setCropMode(11)
                .setCompress(true)
                .setEnablePixelCompress(true)
                .setEnableQualityCompress(true)
                .setSelectMode(2)
                .setMaxSelectNum(maxSelectNum)
                .setShowCamera(false)
                .setEnablePreview(true)
                .setEnableCrop(true)
                .setCropW(1280)
                .setCropH(1280)
                .setCheckNumMode(true)
                .setCompressQuality(100)
                .setImageSpanCount(4)
                .setSelectMedia(iconMedia)
                .setCompressFlag(1)
                .setCheckedBoxDrawable(R.drawable.select_cb)
                .create();

        /**
         * 相册多选图片
         * 压缩、裁剪
         */
        multipleOptions = new FunctionOptions.Builder()
                .setType(1)
                .setCropMode(11)
                .setCompress(true)
                .setEnablePixelCompress(true)
                .setEnableQualityCompress(true)
                .setMaxSelectNum(maxSelectNum)
                .setSelectMode(1)
                .setShowCamera(false)
                .setEnablePreview(true)
                .setEnableCrop(true)
                .setCropW(1280)
                .setCropH(1280)
                .setCheckNumMode(true)
                .setCompressQuality(100)
                .setImageSpanCount(4)
                .setSelectMedia(picMedia)
                .setCompressFlag(1)
                .setCheckedBoxDrawable(R.drawable.select_cb)
                .create();

        // For a files directory of /data/data/app/files, this gives /data/data/app/files/post/, so
        // a file name can be appended directly.
        POST_CACHE_PATH = getFilesDir().getAbsolutePath() + "/" + "post" + "/";
    }

    private void initViews() {
        setTopTitle("选择头像和宠物图片");
        setTopBackListener();

        btnAddPetIcon = (ImageView) findViewById(R.id.add_pet_icon);
        btnAddPetIcon.setOnClickListener(this);

        btnSave = (TextView) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        //设置图片列表
        picGridView = (RecyclerView) findViewById(R.id.pic_grid_view);
        // Four columns, laid out vertically.
        layoutManager = new FullyGridLayoutManager(ctx, 4, GridLayoutManager.VERTICAL, false);
        picGridView.setLayoutManager(layoutManager);

        adapter = new GridImageAdapter(ctx, this);
        adapter.setSelectMax(maxSelectNum - 1);
        picGridView.setAdapter(adapter);

        //设置头像图片
        if (iconMedia != null && iconMedia.size() > 0) {
            String path;
            if (iconMedia.get(iconMedia.size() - 1).isCompressed()){
                path = iconMedia.get(iconMedia.size() - 1).getCompressPath();
            }else {
                path = iconMedia.get(iconMedia.size() - 1).getPath();
            }
            Glide.with(ctx)
                    .load(path)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.color.color_f6)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(btnAddPetIcon);
        }

        //设置宠物图片
        if (true & picMedia != null & picMedia.size() > 0) {
            // Fills the grid with the pictures received from the caller.
            adapter.setList(picMedia);
            adapter.notifyDataSetChanged();
        }

        //设置 拍照和相册的弹框
        iconBottomDialog = new IOSBottomDialog.Builder(ctx)
                .addOption("拍照", R.color.blue_4c9bff, ICON_FLAG, this)
                .addOption("相册", R.color.blue_4c9bff, ICON_FLAG, this)
                .create();

        picBottomDialog = new IOSBottomDialog.Builder(ctx)
                .addOption("拍照", R.color.blue_4c9bff, PIC_FLAG, this)
                .addOption("相册", R.color.blue_4c9bff, PIC_FLAG, this)
                .create();
    }

    @Override
    public void onOptionClick(int flag, int position) {
        if (position == 0) {  //拍照
            if (flag == ICON_FLAG) {
                selectTag = ICON_FLAG;
                // From API 23, permissions are requested unless both CAMERA and
                // WRITE_EXTERNAL_STORAGE are granted. Otherwise the camera opens directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When the user answers, onRequestPermissionsResult resumes by calling
                        // takePhoto.
                        requestPermissions(perms, permsRequestCode);
                    } else {
                        takePhoto();
                    }
                } else {
                    takePhoto();
                }
            } else if (flag == PIC_FLAG) {
                // Pictures follow the same permission flow as the icon, with only selectTag
                // changed.
                selectTag = PIC_FLAG;
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(perms, permsRequestCode);
                    } else {
                        takePhoto();
                    }
                } else {
                    takePhoto();
                }
            }
        } else if (position == 1) { //相册
            if (flag == ICON_FLAG) {
                selectTag = ICON_FLAG;
                // Single selection, with the current icon list marked as selected.
                PictureConfig.getInstance().init(singleOptions).openPhoto(PublishPetIconAndPicActivity.this, resultCallback);
            } else if (flag == PIC_FLAG) {
                selectTag = PIC_FLAG;
                // Multiple selection, with the current pictures marked as selected, up to
                // maxSelectNum.
                PictureConfig.getInstance().init(multipleOptions).openPhoto(PublishPetIconAndPicActivity.this, resultCallback);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    takePhoto();
                }
                break;
        }
    }

    /**
     * Creates the directory quarter under external storage and names the file from the current
     * time in milliseconds, e.g. 1234567890.jpg. The path is kept in uriFilePath because, with
     * EXTRA_OUTPUT set, the camera writes to that file and the result must be found there.
     */
    private void takePhoto() {
        try {
            String imagePath = Environment.getExternalStorageDirectory().toString() + "/quarter";
            if (imagePath != null) {
                File filePath = new File(imagePath);
                if (!filePath.exists()) {
                    filePath.mkdirs();
                }
                if (filePath != null) {
                    File takeImageFile = new File(filePath, System.currentTimeMillis() + ".jpg");
                    if (takeImageFile != null) { // 保存照片的文件地址
                        uriFilePath = takeImageFile.getAbsolutePath();
                        Uri pictureUri = Uri.fromFile(takeImageFile);
                        if (pictureUri != null) {
                            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                            startActivityForResult(openCameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        }
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            // Raised by startActivityForResult when no app can handle the capture intent.
            Toast.makeText(getApplicationContext(), "相机开启失败..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the lists stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    if (uriFilePath != null) {
                        try {
                            // Any failure here or in the existence check is swallowed. The outcome
                            // shows only through uriFilePath below.
                            BitmapUtils.galleryAddPic(this, uriFilePath);
                            File file = new File(uriFilePath);
                            // The camera can report success without writing the file. Clearing the
                            // path makes the check below show the failure message.
                            if (!file.exists()) {
                                uriFilePath = null;
                            }
                        } catch (Exception e) {
                        }
                        if (TextUtils.isEmpty(uriFilePath)) {
                            Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                        } else {
                            Uri uri = Uri.fromFile(new File(uriFilePath));
                            // Source and destination are the same URI, so the cropped image
                            // overwrites the photo, and the crop result is read back from
                            // uriFilePath.
                            startPhotoZoom(uri, uri);
                        }
                    } else {
                        Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                    }

                    break;

                case Crop.REQUEST_CROP:
                    // The crop's returned intent is not read. The field path, now holding the
                    // cropped image, is what gets saved.
                    saveCaptureToCache(uriFilePath);
                    break;
            }
        }
    }

    /*
     * 剪切图片
     */
    private void startPhotoZoom(Uri sourceUri, Uri destUri) {
        Crop.of(sourceUri, destUri).asSquare().start(this);
    }

    /**
     * Decodes the cropped file and re-saves it under the app's post cache with the same file name.
     * It then routes by selectTag: the icon is replaced by it, while for pictures a new LocalMedia is
     * appended.
     */
    private void saveCaptureToCache(String uriFilePath) {
        File f = new File(uriFilePath);
        if (!f.exists()) {
            Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
            return;
        }
        // An empty array is treated as a failed read and ends with the error message.
        byte[] data = BitmapUtils.getBitmap(this, f);
        if (data.length != 0) {
            Bitmap bitmapCache = BitmapUtils.getBitmap(data, new File(uriFilePath));
            try {
                // For /storage/quarter/1234567890.jpg the name is 1234567890.jpg, saved as
                // POST_CACHE_PATH plus that name.
                String fileName = uriFilePath.substring(uriFilePath.lastIndexOf("/") + 1);
                destFilePath = POST_CACHE_PATH + fileName;
                // Creates the post directory on first use so saveFile has somewhere to write.
                File dest = new File(POST_CACHE_PATH);
                if (!dest.exists()) {
                    dest.mkdirs();
                }
                fileCache = BitmapUtils.saveFile(bitmapCache, destFilePath);
            } catch (Exception e) {
                e.printStackTrace();
                // Null here leads to the error message below instead of adding an entry.
                fileCache = null;
            }

            if (fileCache != null) {
                if (selectTag == ICON_FLAG) {
                    iconMedia.clear();
                    // The icon list is cleared first, so a camera icon always replaces any earlier
                    // one.
                    iconMedia.add(new LocalMedia(fileCache.getAbsolutePath(), 0, 0, 1));
                    showImage(fileCache);
                } else if (selectTag == PIC_FLAG) {
                    // Camera pictures are appended to those already chosen, then the whole list is
                    // handed to the adapter again.
                    picMedia.add(new LocalMedia(fileCache.getAbsolutePath(), 0, 0, 1));
                    Log.i("callBack_result", picMedia.size() + "");
                    if (picMedia != null && picMedia.size() > 0) {
                        adapter.setList(picMedia);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the cached file through BitmapUtils with 400 by 400 as the requested size and sets
     * it directly, leaving the current image in place when decoding returns null.
     */
    private void showImage(File file) {
        if (file != null) {
            final String currentFilePath = file.getAbsolutePath();
            final Bitmap bitmap = BitmapUtils.getSmallBitmap(currentFilePath, 400, 400);
            if (bitmap != null) {
                btnAddPetIcon.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The icon view opens the icon dialog. Add and delete taps in the picture grid arrive
        // instead through onAddPicClick.
        switch (v.getId()) {
            case R.id.add_pet_icon:
                iconBottomDialog.show();
                break;

            case R.id.btn_save:
                // Saving needs at least one icon and one picture. Otherwise the tap does nothing
                // and shows no message.
                if (iconMedia.size() <= 0 || picMedia.size() <= 0) {
                    return;
                }else {
                    // The result is sent under the same "mediaData" key that onCreate reads, so
                    // the caller can pass it back in to edit the selection.
                    mediaData = new MediaDataBean();
                    mediaData.iconMedia = iconMedia;
                    mediaData.picMedia = picMedia;
                    Intent intent = new Intent();
                    intent.putExtra("mediaData", mediaData);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    //选择之后的回调
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {

        // Multi-select result. The picker returns the whole selection, not just new items, so the
        // lists are rebuilt from it.
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            switch (selectTag) {
                case ICON_FLAG:
                    iconMedia.clear();
                    // The picker's list object becomes iconMedia. The icon shown is its first
                    // entry, whereas onCreate shows the last one.
                    iconMedia = resultList;
                    if (iconMedia != null && iconMedia.size() > 0) {
                        String path;
                        if (iconMedia.get(0).isCompressed()){
                            path = iconMedia.get(0).getCompressPath();
                        }else {
                            path = iconMedia.get(0).getPath();
                        }
                        Glide.with(ctx)
                                .load(path)
                                .asBitmap()
                                .centerCrop()
                                .placeholder(R.color.color_f6)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(btnAddPetIcon);
                    }
                    break;

                case PIC_FLAG:
                    // The result holds the earlier pictures (handed in as selected) and the new ones.
                    picMedia.clear();
                    picMedia.addAll(resultList);
                    Log.i("callBack_result", picMedia.size() + "");
                    if (picMedia != null && picMedia.size() > 0) {
                        adapter.setList(picMedia);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

        @Override
        public void onSelectSuccess(LocalMedia media) {
            switch (selectTag) {
                case ICON_FLAG:
                    iconMedia.clear();
                    iconMedia.add(media);
                    if (iconMedia != null && iconMedia.size() > 0) {
                        String path;
                        if (media.isCompressed()){
                            path = media.getCompressPath();
                        }else {
                            path = media.getPath();
                        }
                        Glide.with(ctx)
                                .load(path)
                                .asBitmap()
                                .centerCrop()
                                .placeholder(R.color.color_f6)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(btnAddPetIcon);
                    }
                    break;
                case PIC_FLAG:
                    // Appended without clearing, unlike the multi-select case, which rebuilds the
                    // list.
                    picMedia.add(media);
                    Log.i("callBack_result", picMedia.size() + "");
                    if (picMedia != null && picMedia.size() > 0) {
                        adapter.setList(picMedia);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };


    @Override
    public void onAddPicClick(int type, int position) {
        switch (type) {
            case 0://设置图片
                picBottomDialog.show();
                break;
            case 1://删除某张图片
                picMedia.remove(position);
                adapter.notifyItemRemoved(position);
                break;
        }
    }
}
