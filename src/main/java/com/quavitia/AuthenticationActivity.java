/*
 * Collects a user's real name, ID number, phone number and photos of both sides of an ID card, and
 * submits them as an identity verification request. On start it either takes a status object from
 * the launching intent or fetches one from the server. A status with data swaps the form for an
 * under-review layout. Each image tap sets flag and opens a camera/album popup. The returned image
 * is re-saved into a cache folder, previewed and handed to UpLoadPresenter, and the upload
 * callback stores the server URL for the side named by flag. The confirm button submits only after
 * validate passes, which needs both URLs.
 */
package com.quavitia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.AuthenticationProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.RegexUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.SelectPicPopupWindow;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationActivity extends BaseActivity implements View.OnClickListener, UploadView {
    /**
     * Request codes that onActivityResult uses to tell a camera result from an album pick.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;  //拍照
    private static final int PHOTO_PICKED_WITH_DATA_REQUEST_CODE = 200;  //选择图片

    private EditText etRealName;
    private EditText etIdNumber;
    private EditText etPhoneNumber;
    private ImageView imgFront;
    private ImageView imgBack;
    private ImageView confirm;

    /**
     * These stay empty until the upload callback stores the server URL for that side; validate
     * treats empty as not yet uploaded.
     */
    private String frontPicUrl = ""; //图片返回的后台地址
    private String backPicUrl = "";
    /**
     * Set to "front" or "back" by the image taps. showImage and the upload callback read it when
     * they run, so it names the side most recently tapped, not the side an upload began for.
     */
    private String flag;

    /**
     * Verification status from the launching intent or from the server; non-null data means a
     * request already exists.
     */
    private AuthenticationProtocol state;

    private SelectPicPopupWindow menuWindow; //layout to show

    private UpLoadPresenter upLoadPresenter;
    /**
     * Absolute path the camera is told to write to, kept so onActivityResult can find the photo.
     */
    private String resultFileAbsolutePath;    //拍照生成的图片
    /**
     * Folder under external storage where each chosen or captured image is re-saved before preview
     * and upload.
     */
    private String FILE_PATH_CACHE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quarter/authentication/";
    private String cacheFilePath = "";         //修改过图片路径
    private File fileCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        upLoadPresenter = new UpLoadPresenter(this);
        // The intent extra takes priority and the status is fetched only without it. That fetch is
        // asynchronous, so initView below runs before any reply.
        if (getIntent().getSerializableExtra("state") != null) {
            state = (AuthenticationProtocol) getIntent().getSerializableExtra("state");
        } else {
            getAuthenticationState();
        }
        initView();

    }


    private void initView() {
        setTopTitle("实名认证");
        setTopBackListener();
        etRealName = (EditText) findViewById(R.id.et_real_name);
        etIdNumber = (EditText) findViewById(R.id.et_id_number);
        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        imgFront = (ImageView) findViewById(R.id.img_front);
        imgBack = (ImageView) findViewById(R.id.img_back);
        confirm = (ImageView) findViewById(R.id.confirm_btn);

        // When the status already has data the form is replaced by the under-review layout; the
        // views and listeners below were taken from the form layout.
        if (state != null && state.data != null) {
            setContentView(R.layout.activity_under_review);
        }
        imgFront.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                if (validate()) {
                    authentication();
                }
                break;
            // The two image taps differ only by the side they record in flag before opening the
            // same popup.
            case R.id.img_front:
                flag = "front";
                showPopwindow();
                break;
            case R.id.img_back:
                flag = "back";
                showPopwindow();
                break;
            default:
                break;
        }
    }

    private void showPopwindow() {
        // The popup gets labels for camera and album (third label empty) and routes its button
        // clicks to itemsOnClick, anchored at the bottom centre of content_layout.
        menuWindow = new SelectPicPopupWindow(AuthenticationActivity.this, itemsOnClick, "拍照", "相册", "");
        //显示窗口
        menuWindow.showAtLocation((View) AuthenticationActivity.this.findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
    }


    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    try {
                        String path = Environment.getExternalStorageDirectory().toString() + "/quarter";
                        if (path != null) {
                            File filePath = new File(path);
                            if (!filePath.exists()) {
                                filePath.mkdirs();
                            }
                            if (filePath != null) {
                                // The photo file name is the current time in milliseconds, e.g.
                                // 123456789.jpg, so each capture gets a new file in the quarter
                                // folder.
                                File file = new File(filePath, System.currentTimeMillis() + ".jpg");
                                if (file != null) {
                                    // The path is saved before launching the camera because the
                                    // camera branch of onActivityResult ignores the result intent
                                    // and goes only by this path.
                                    resultFileAbsolutePath = file.getAbsolutePath();
                                    Uri cameraFileUri = Uri.fromFile(file);
                                    if (cameraFileUri != null) {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                                        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while preparing the file or starting the camera ends here
                        // with a short toast.
                        Toast.makeText(getApplicationContext(), "相机开启失败..", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The btn_pick_delete button opens the album picker.
                case R.id.btn_pick_delete:
                    Intent intent;
                    final String IMAGE_UNSPECIFIED = "image/*";
                    try {
                        // Asks for any image type from the shared media store; without a handling
                        // app an ActivityNotFoundException shows a long toast.
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "您的设备没有相册支持,请安装!", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are dropped without a message.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    if (resultFileAbsolutePath != null) {
                        try {
                            // Registers the photo with the gallery; exceptions here are swallowed
                            // so processing continues.
                            BitmapUtils.galleryAddPic(AuthenticationActivity.this, resultFileAbsolutePath);
                            File file = new File(resultFileAbsolutePath);
                            if (!file.exists()) {
                                file.getParentFile().mkdirs();
                            }
                        } catch (Exception e) {

                        }
                        if (TextUtils.isEmpty(resultFileAbsolutePath)) {
                            Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                        } else {
                            File f = new File(resultFileAbsolutePath);
                            // A missing file means the camera did not write the photo.
                            if (!f.exists()) {
                                Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The image is read to bytes, decoded to a bitmap and re-saved under
                            // FILE_PATH_CACHE with the original file name; e.g.
                            // .../quarter/123.jpg becomes FILE_PATH_CACHE + "123.jpg".
                            byte[] bytes = BitmapUtils.getBitmap(AuthenticationActivity.this, f);
                            if (bytes.length != 0) {
                                Bitmap bitmap = BitmapUtils.getBitmap(bytes, new File(resultFileAbsolutePath));
                                try {
                                    String fileName = resultFileAbsolutePath.substring(resultFileAbsolutePath.lastIndexOf("/") + 1);
                                    cacheFilePath = FILE_PATH_CACHE + fileName;
                                    File file = new File(FILE_PATH_CACHE);
                                    if (!file.exists()) {
                                        file.mkdirs();
                                    }
                                    // A failed save leaves fileCache null, which leads to the
                                    // failure toast rather than an upload.
                                    fileCache = BitmapUtils.saveFile(bitmap, cacheFilePath);

                                } catch (Exception e) {
                                    fileCache = null;
                                    e.printStackTrace();
                                }
                                // Preview first, then show the progress dialog that the upload
                                // success or failure callback dismisses.
                                if (fileCache != null) {
                                    showImage(fileCache);
                                    dialogShow();
                                    upLoadPresenter.uploadPicture(AuthenticationActivity.this, fileCache);
                                } else {
                                    Toast.makeText(AuthenticationActivity.this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(AuthenticationActivity.this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                    }
                    break;
                case PHOTO_PICKED_WITH_DATA_REQUEST_CODE:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri == null) {
                            Toast.makeText(getApplication(), "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Resolves the picked content URI to a file path via BitmapUtils, then
                        // follows the same read, re-save, preview and upload steps as the camera
                        // branch.
                        String filePath = BitmapUtils.getPath(AuthenticationActivity.this, uri);
                        File file = new File(filePath);
                        byte[] image = BitmapUtils.getBitmap(AuthenticationActivity.this,file);
                        // Unlike the camera branch, a null byte array is checked here as well as
                        // an empty one.
                        if (image == null) {
                            Toast.makeText(getApplication(), "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (image.length != 0) {
                            Bitmap bitmap = BitmapUtils.getBitmap(image, new File(filePath));
                            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                            File fileExist = new File(FILE_PATH_CACHE);
                            if (!fileExist.exists()) {
                                fileExist.mkdirs();
                            }
                            cacheFilePath = FILE_PATH_CACHE + fileName;
                            try {
                                fileCache = BitmapUtils.saveFile(bitmap, cacheFilePath);
                            } catch (Exception e) {
                                fileCache = null;
                                e.printStackTrace();
                            }
                            if (fileCache != null) {
                                showImage(fileCache);
                                dialogShow();
                                upLoadPresenter.uploadPicture(AuthenticationActivity.this, fileCache);
                            } else {
                                Toast.makeText(AuthenticationActivity.this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(AuthenticationActivity.this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void showImage(File file) {
        if (file != null) {
            // The preview is decoded through getSmallBitmap with 640 and 480 as the target size;
            // the uploaded file is the full cached one.
            Bitmap bitmap = BitmapUtils.getSmallBitmap(file.getAbsolutePath(), 640, 480);
            if (bitmap != null) {
                // A flag other than front or back leaves both previews unchanged.
                if ("front".equals(flag)) {
                    imgFront.setImageBitmap(bitmap);
                } else if ("back".equals(flag)) {
                    imgBack.setImageBitmap(bitmap);
                }

            }
        }
    }

    private boolean validate() {
        // Every check runs even after a failure, so several toasts can appear at once; the result
        // is false if any check fails.
        boolean ret = true;
        if (TextUtils.isEmpty(etRealName.getText().toString().trim())) {
            ToastUtils.showShortToast(AuthenticationActivity.this, "请填写真实姓名");
            ret = false;
        }
        if (TextUtils.isEmpty(etIdNumber.getText().toString().trim())) {
            ToastUtils.showShortToast(AuthenticationActivity.this, "请填写身份证号");
            ret = false;
        }
        if (TextUtils.isEmpty(etPhoneNumber.getText().toString().trim())) {
            ToastUtils.showShortToast(AuthenticationActivity.this, "请填写手机号码");
            ret = false;
        }
        if (TextUtils.isEmpty(frontPicUrl)) {
            ToastUtils.showShortToast(AuthenticationActivity.this, "请选择身份证正面照");
            ret = false;
        }
        if (TextUtils.isEmpty(backPicUrl)) {
            ToastUtils.showShortToast(AuthenticationActivity.this, "请选择身份证背面照");
            ret = false;
        }

        // The format checks run even on empty fields, so an empty ID number is first reported as
        // missing and then also passed to RegexUtils.isRealIdNum. A number that fails is cleared
        // from the field.
        if (!RegexUtils.isRealIdNum(etIdNumber.getText().toString().trim())) {
            ToastUtils.showLongToast(AuthenticationActivity.this, "您输入的身份证号码不正确，请重新输入");
            etIdNumber.setText("");
            ret = false;
        }

        if (!RegexUtils.isRealMobile(etPhoneNumber.getText().toString().trim())) {
            ToastUtils.showLongToast(AuthenticationActivity.this, "您输入的手机号码不正确，请重新输入");
            etPhoneNumber.setText("");
            ret = false;
        }
        return ret;
    }

    private void getAuthenticationState() {
        // The user id comes from preferences with an empty default and is put into the status URL
        // path.
        String requestUrl = String.format("http://www.api-server.example:30153/userverify_v2/detail/%s", PreferenceUtils.getPrefString(AuthenticationActivity.this, "userId", ""));
        AsyncHttpUtils.loadData(AuthenticationActivity.this, requestUrl, null, new ValidateCallback() {
            // Login and failure callbacks do nothing, so the form stays shown.
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String msg) {
            }

            @Override
            public void success(String content) {
                // Parsed with the shared Gson. This overwrites state, and non-null data swaps to
                // the under-review layout even if the user has started filling the form.
                state = TempData.getGson().fromJson(content, AuthenticationProtocol.class);
                if (state != null && state.data != null) {
                    setContentView(R.layout.activity_under_review);
                }
            }
        });

    }

    private void authentication() {
        // The progress dialog is dismissed on failure or invalid login; on success the activity
        // finishes instead.
        dialogShow();
        String requestUrl = "http://www.api-server.example:30153/userverify_v2/applycertificate";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", PreferenceUtils.getPrefString(AuthenticationActivity.this, "userId", ""));
        // Fields are sent as typed, without the trim that validate applies.
        params.put("name", etRealName.getText().toString());
        params.put("idnumber", etIdNumber.getText().toString());
        params.put("cellphone", etPhoneNumber.getText().toString());
        params.put("pic1", frontPicUrl);
        params.put("pic2", backPicUrl);

        Log.i("userid", PreferenceUtils.getPrefString(AuthenticationActivity.this, "userId", ""));
        Log.i("pic1", frontPicUrl);
        Log.i("pic2", backPicUrl);
        Log.i("url", requestUrl);

        AsyncHttpUtils.loadData(AuthenticationActivity.this, requestUrl, params, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {
                dialogDismiss();
            }

            @Override
            public void failure(String msg) {
                dialogDismiss();
                // The server message is shown in a dialog whose confirm button closes the
                // activity, so the user has to reopen it to retry.
                new AlertDialog.Builder(AuthenticationActivity.this)
                        .setTitle("提示信息")
                        .setMessage(msg)
                        .setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                }).show();
            }

            @Override
            public void success(String content) {
                // RESULT_OK tells the caller that the request was submitted.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Upload callback from UpLoadPresenter. curl is the response body, parsed as JSON whose data
     * string is the picture's server URL and stored for the side currently in flag. An empty body
     * only dismisses the dialog and stores nothing.
     */
    @Override
    public void success(String curl, String filepath) {
        dialogDismiss();
        if (!TextUtils.isEmpty(curl)) {
            try {
                JSONObject obj = new JSONObject(curl);
                if ("front".equals(flag)) {
                    frontPicUrl = obj.getString("data");

                } else if ("back".equals(flag)) {
                    backPicUrl = obj.getString("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not JSON or lacks a data string leaves the stored URL unchanged.
                ToastUtils.showShortToast(AuthenticationActivity.this, "图片上传失败, 请重新选择");
            }
        }

    }

    @Override
    public void failure(String msg) {
        dialogDismiss();
        ToastUtils.showShortToast(AuthenticationActivity.this, "图片上传失败, 请重新选择");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
