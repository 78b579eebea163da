/*
 * Lets the user write a text post, attach one video that is picked or recorded through the picture
 * library, add tags, and send it all to the server. Picking a video needs camera and storage
 * permissions on Android 6 and later, and those are asked for first when missing. The selection
 * callback keeps the chosen file's path in localVideoPath only when the file is small enough, and
 * shows a thumbnail of it on the add button. Sending first checks the text and the video, then
 * uploads the file through UpLoadPresenter. That upload's success callback stores the returned URL
 * in videourl and then calls doPostData, which posts the JSON.
 */
package com.quavitia.newpetcircle.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.newpetcircle.bean.PostWrapBean;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPostEditActivity extends BaseActivity implements View.OnClickListener, UploadView {
    /**
     * The request code for TagListActivity, whose result onActivityResult appends to tvTags.
     */
    private static final int PICK_TAG_REQUEST_CODE = 100;
    private EditText et_post;
    private String petid;
    private TextView rightTopTextView;
    private ImageView icPostMention;
    private ImageView icPostTag;
    private ImageView btnAddVideo;
    private FunctionOptions videoOptions;
    /**
     * This list is handed to the picker options as the already selected media, and the list
     * callback points it at the returned list.
     */
    private List<LocalMedia> selectMedia = new ArrayList<>();
    private List<String> videoResult;
    /**
     * Both callback variants do the same work: take the compressed path when the library
     * compressed the media, else the original path, then check the size and set the thumbnail.
     */
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            selectMedia = resultList;

            // Only the first item is read, so an empty list would make get(0) throw.
            if (selectMedia.get(0).isCompressed()) {
                videoResult.add(selectMedia.get(0).getCompressPath());
                localVideoPath = selectMedia.get(0).getCompressPath();
            } else {
                videoResult.add(selectMedia.get(0).getPath());
                localVideoPath = selectMedia.get(0).getPath();
            }

            // File.length() returns 0 for a path that doesn't exist, so such a path passes the
            // size check.
            File file = new File(localVideoPath);

            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. Going over it shows a dialog and
            // drops the choice, so sending asks for a video again.
            if (file.length() > 10 * 1024 * 1024) {
                new AlertDialog.Builder(VideoPostEditActivity.this).setMessage("视频大小超过10mb，请重新选择").setPositiveButton("确认", null).show();
                localVideoPath = null;
                btnAddVideo.setImageResource(R.drawable.ic_add_video);
            } else {
                // thumbnail(0.5f) makes Glide show a half-size copy of the same video frame while
                // the full image loads.
                Glide.with(VideoPostEditActivity.this).load(localVideoPath).thumbnail(0.5f).into(btnAddVideo);
            }

            // Emptying the list here means nothing stays marked as selected in it.
            selectMedia.clear();
        }

        @Override
        public void onSelectSuccess(LocalMedia media) {
            if (media.isCompressed()) {
                videoResult.add(media.getCompressPath());
                localVideoPath = media.getCompressPath();
            } else {
                videoResult.add(media.getPath());
                localVideoPath = media.getPath();
            }
            File file = new File(localVideoPath);
            if (file.length() > 10 * 1024 * 1024) {
                new AlertDialog.Builder(VideoPostEditActivity.this).setMessage("视频大小超过10mb，请重新选择").setPositiveButton("确认", null).show();
                localVideoPath = null;
                btnAddVideo.setImageResource(R.drawable.ic_add_video);
            } else {
                Glide.with(VideoPostEditActivity.this).load(localVideoPath).thumbnail(0.5f).into(btnAddVideo);
            }
            selectMedia.clear();
        }
    };
    private PostWrapBean postWrapBean;
    private TextView tvTags;
    private UpLoadPresenter upLoadPresenter;
    /**
     * The server URL of the uploaded video, set by success() just before doPostData reads it.
     */
    private String videourl;
    /**
     * Stays null until a video of at most 10 MB is chosen, and is reset to null when a chosen file
     * is too large; validate() blocks sending while it is empty.
     */
    private String localVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_post_edit);
        initParameters();
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("发帖");
        et_post = (EditText) findViewById(R.id.et_post);
        rightTopTextView = (TextView) findViewById(R.id.top_right_textview);
        rightTopTextView.setText("发送");
        rightTopTextView.setVisibility(View.VISIBLE);
        rightTopTextView.setOnClickListener(this);
        btnAddVideo = (ImageView) findViewById(R.id.btn_add_video);
        btnAddVideo.setOnClickListener(this);
        tvTags = (TextView) findViewById(R.id.tv_tags);
        icPostMention = (ImageView) findViewById(R.id.icon_post_mention);
        icPostMention.setOnClickListener(this);
        icPostTag = (ImageView) findViewById(R.id.icon_post_tag);
        icPostTag.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_post_tag:
                Intent intent = new Intent(this, TagListActivity.class);
                startActivityForResult(intent, PICK_TAG_REQUEST_CODE);
                break;
            case R.id.btn_add_video:
                // Below Android 6, permissions are granted at install, so the picker opens without
                // a runtime check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request is made when either permission is missing. With both granted,
                    // the picker opens directly.
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The answer arrives in onRequestPermissionsResult with code 200, which
                        // opens the picker when the permissions are granted.
                        requestPermissions(perms, permsRequestCode);
                        return;
                    }
                }

                takeVideo();

                break;
            case R.id.top_right_textview:
                // validate() shows its own toast on failure, so nothing is uploaded and no dialog
                // appears.
                if (validate()) {
                    // Sending runs in two steps: upload the file, then post. The progress dialog
                    // shown here is dismissed if the upload fails, else by the post request's
                    // success or failure callback.
                    upLoadPresenter.uploadPicture(this, new File(localVideoPath));
                    dialogShow();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled tag pick returns another result code and leaves tvTags unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_TAG_REQUEST_CODE:
                    // The extra is cast to SpannableString so that the tag's spans are kept; each
                    // pick adds to what is already there, and doPostData later sends the whole
                    // text as one tag.
                    SpannableString spannableStr = (SpannableString) data.getCharSequenceExtra("tag");
                    tvTags.append(spannableStr);
                    break;
            }
        }
    }

    /**
     * The order here sets the index of each result in grantResults: 0 for camera, 1 for storage.
     */
    private static final String[] perms = {"android.permission.CAMERA", Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int permsRequestCode = 200;

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case 200:
                // Both results are checked, CAMERA first and then storage, in the order of perms;
                // storage can't be granted from Android 13 on. The parameter shadows the field; 200
                // matches permsRequestCode.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
                    takeVideo();
                }
                break;
            default:
                break;
        }
    }

    private void takeVideo() {
        // The picker gets the options from initParameters and reports the chosen media to
        // resultCallback.
        PictureConfig.getInstance().init(videoOptions).openPhoto(VideoPostEditActivity.this, resultCallback);
    }

    private void initParameters() {
        petid = getIntent().getStringExtra("petid");
        // The options turn compression on with a 320 by 240 target size, show a camera button,
        // allow video preview and set the recording length to 10; selectMedia is passed in as the
        // current selection.
        videoOptions = new FunctionOptions
                .Builder()
                .setType(2)                                         // 图片or视频or混合
                .setCompress(true)                                  // 是否压缩
                .setSelectMode(2)                                   // 单选or多选
                .setShowCamera(true)                                // 是否显示拍照按钮
                .setPreviewVideo(true)
                .setRecordVideoDefinition(0)
                .setRecordVideoSecond(10)
                .setCompressFlag(2)
                .setCompressW(320)                                  // 压缩宽
                .setCompressH(240)
                .setCheckedBoxDrawable(R.drawable.select_cb)
                .setSelectMedia(selectMedia)                        // 已选择的图片
                .create();
        // Created here, before any picker callback can add to it.
        videoResult = new ArrayList<>();
        // The presenter reports back to this activity through the UploadView methods success() and
        // failure().
        upLoadPresenter = new UpLoadPresenter(VideoPostEditActivity.this);
    }

    /**
     * Builds the post and sends it as JSON in the form field "data". The post has type 2, tag holds
     * the picked tags as shown and mention one empty string. The text is URL-encoded as UTF-8, so
     * "a b" is sent as "a+b"; CommentAdapter decodes text the same way.
     */
    private void doPostData() {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        postWrapBean = new PostWrapBean();
        // When no user id is stored, the post is sent with an empty userid.
        postWrapBean.userid = PreferenceUtils.getPrefString(this, "userId", "");
        postWrapBean.vediourl = videourl;
        postWrapBean.type = 2;
        try {
            postWrapBean.text = URLEncoder.encode(et_post.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so in practice this raw-text fallback is not reached.
            postWrapBean.text = et_post.getText().toString();
            e.printStackTrace();
        }
        postWrapBean.petid = petid;
        postWrapBean.tag = new ArrayList<>();
        // With no tags picked this adds one empty string, since trim() of empty text is "".
        postWrapBean.tag.add(tvTags.getText().toString().trim());
        postWrapBean.mention = new ArrayList<>();
        postWrapBean.mention.add("");
        postWrapBean.location = "";
        // Gson turns the bean's fields into the JSON text that goes in the "data" field.
        String jsonStr = TempData.getGson().toJson(postWrapBean);
        hashMap.put("data", jsonStr);
        Log.d("jsonStr", jsonStr);
        AsyncHttpUtils.loadMallData(this, "http://api.example:30154/post/newpost", hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String msgId) {

            }

            @Override
            public void failure(String result) {
                // On failure the progress dialog is swapped for one showing the server's message,
                // and the screen stays open so the user can try again.
                dialogDismiss();
                dialogShow(result);
                Log.d("报错", result);
            }

            @Override
            public void success(String result) {
                dialogDismiss();
                ToastUtils.showLongToast(VideoPostEditActivity.this, "发帖成功");
                // RESULT_OK tells the screen that opened this one that a post was made.
                setResult(RESULT_OK);
                finish();
            }
        });
    }


    /**
     * The text is checked before the video, so at most one toast shows; text made only of spaces
     * counts as empty.
     */
    private boolean validate() {
        boolean result = true;
        if (TextUtils.isEmpty(et_post.getText().toString().trim())) {
            result = false;
            ToastUtils.showLongToast(VideoPostEditActivity.this, "请填写帖子说明");
        } else if (TextUtils.isEmpty(localVideoPath)) {
            result = false;
            ToastUtils.showLongToast(VideoPostEditActivity.this, "请选择视频");
        }
        return result;
    }

    @Override
    public void success(String data, String filepath) {
        try {
            // The upload response must be JSON with a string field "data" holding the video URL;
            // if that field is missing, getString throws and the catch below reports the upload as
            // failed.
            videourl = new JSONObject(data).getString("data");
            Log.e("url", videourl);
            doPostData();
        } catch (JSONException e) {
            e.printStackTrace();
            dialogDismiss();
            ToastUtils.showLongToast(VideoPostEditActivity.this, "视频上传失败");
        }
    }

    @Override
    public void failure(String error) {
        // Upload failures end here, before any post request, so this is where the dialog from
        // onClick is dismissed.
        dialogDismiss();
        ToastUtils.showLongToast(VideoPostEditActivity.this, "视频上传失败");
    }
}
