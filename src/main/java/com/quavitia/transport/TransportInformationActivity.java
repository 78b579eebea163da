/*
 * Collects a pet shipping request form and a camera photo, then submits them in two network steps.
 * Tapping the image asks for camera and storage permission on API 23 and up, or opens the camera
 * directly below that. The camera writes into a shared temp.jpg on external storage, and a photo
 * that decodes sets picTaken. Confirm runs validate, asks the user to confirm, then uploads
 * temp.jpg through UpLoadPresenter. Its success callback stores the returned URL in picUrl, and
 * only after that does submitShipFormForSeller post every field. The pet type comes back from
 * PetTypeActivity under request code 100, and the insurance field follows the declared value at
 * 5%.
 */
package com.quavitia.transport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.activity.PetTypeActivity;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物流信息
 */
public class TransportInformationActivity extends BaseActivity implements View.OnClickListener, TextWatcher, UploadView {
    private EditText et_originating_city, et_originating_airport, et_shipper_name, et_shipper_telephone, et_consignor_address;
    private EditText et_arrival_city, et_arrival_airport, et_recipient_name, et_recipient_phone, et_recipient_address, et_recipient_id;
    /**
     * et_insurance_price is overwritten from et_stated_prive on every edit of the declared value,
     * through this activity's TextWatcher methods.
     */
    private EditText et_travel_instrutions, et_other_supplement, et_stated_prive, et_insurance_price, et_number, et_weight, et_height,
            et_length, et_physical_condition;
    private TextView bt_confirm_save, tv_PetType;
    private ImageView iv_pic;
    /**
     * Keeps the camera result apart from the pet-type result (code 100) in onActivityResult.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1010;
    /**
     * Both permissions are requested together, but onRequestPermissionsResult only checks
     * grantResults[0], which belongs to CAMERA.
     */
    private String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * This is the code passed to requestPermissions. onRequestPermissionsResult switches on this
     * field and not on its requestCode argument, so the field must keep the value 200 to match its
     * case.
     */
    private int permsRequestCode = 200;
    /**
     * Filled from the upload response's "data" string and sent as "pic". It is only set once an
     * upload has succeeded.
     */
    private String picUrl;
    private UpLoadPresenter upLoadPresenter;
    /**
     * Holds the name picked in PetTypeActivity. The submitted form reads tv_PetType's text, not
     * this field.
     */
    String type;
    /**
     * Becomes true only when a bitmap decodes from temp.jpg, after a capture or after state
     * restore. validate refuses to submit while it is false.
     */
    private boolean picTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport_information_);
        initView();

    }

    private void initView() {
        setTopTitle("物流信息");
        setTopBackListener();
        // The presenter gets this activity as its UploadView, so upload results come back through
        // success(String, String) and failure(String) below.
        upLoadPresenter = new UpLoadPresenter(this);
        tv_PetType = (TextView) findViewById(R.id.tv_PetType);
        tv_PetType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 100 is matched in onActivityResult, which reads the chosen name from the
                // "name" extra.
                startActivityForResult(new Intent(TransportInformationActivity.this, PetTypeActivity.class), 100);
            }
        });
        et_originating_city = (EditText) findViewById(R.id.et_originating_city);
        et_originating_airport = (EditText) findViewById(R.id.et_originating_airport);
        et_shipper_name = (EditText) findViewById(R.id.et_shipper_name);
        et_shipper_telephone = (EditText) findViewById(R.id.et_shipper_telephone);
        et_consignor_address = (EditText) findViewById(R.id.et_consignor_address);
        et_arrival_city = (EditText) findViewById(R.id.et_arrival_city);
        et_arrival_airport = (EditText) findViewById(R.id.et_arrival_airport);
        et_recipient_name = (EditText) findViewById(R.id.et_recipient_name);
        et_recipient_phone = (EditText) findViewById(R.id.et_recipient_phone);
        et_recipient_address = (EditText) findViewById(R.id.et_recipient_address);
        et_recipient_id = (EditText) findViewById(R.id.et_recipient_id);
        et_travel_instrutions = (EditText) findViewById(R.id.et_travel_instrutions);
        et_other_supplement = (EditText) findViewById(R.id.et_other_supplement);
        et_stated_prive = (EditText) findViewById(R.id.et_stated_prive);
        // The activity is registered as its own TextWatcher, so onTextChanged runs on every change
        // to the declared value.
        et_stated_prive.addTextChangedListener(TransportInformationActivity.this);
        et_insurance_price = (EditText) findViewById(R.id.et_insurance_price);
        et_number = (EditText) findViewById(R.id.et_number);
        et_weight = (EditText) findViewById(R.id.et_weight);
        et_height = (EditText) findViewById(R.id.et_height);
        et_length = (EditText) findViewById(R.id.et_length);
        et_physical_condition = (EditText) findViewById(R.id.et_physical_condition);
        iv_pic = (ImageView) findViewById(R.id.pic);
        iv_pic.setOnClickListener(this);
        bt_confirm_save = (TextView) findViewById(R.id.bt_confirm_save);
        bt_confirm_save.setOnClickListener(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)   //有没有相机权限监听
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (permsRequestCode) {
            case 200:
                // Only a granted first permission opens the camera. A denial, or an empty result
                // array from a cancelled request, does nothing and shows no message.
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    // This is null when external storage is not mounted, and the user then gets
                    // the "存储卡不可用" toast.
                    File file = getTempImageFile();
                    if (file == null) {
                        ToastUtils.showShortToast(this, "存储卡不可用");
                        break;
                    }
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri picUri = Uri.fromFile(file);
                    // EXTRA_OUTPUT makes the camera app write the full image into temp.jpg.
                    // onActivityResult then reads it from that file instead of from the returned
                    // Intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pic:   //拍照
            {
                // On API 23 and up the camera is opened only from onRequestPermissionsResult after
                // the user answers.
                if (Build.VERSION.SDK_INT >= 23) { //如果 API level 是大于等于 23(Android 6.0) 时
                    //申请权限
                    requestPermissions(perms, permsRequestCode);
                } else {
                    //低版本无需运行时权限，直接调用camera
                    File file = getTempImageFile();
                    if (file == null) {
                        ToastUtils.showShortToast(this, "存储卡不可用");
                        break;
                    }
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri picUri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
            break;
            case R.id.bt_confirm_save:  //确认保存
                // validate has already shown a toast for the first problem it found, so a failed
                // check only needs to skip the dialog.
                if (validate()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(TransportInformationActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("运单申请一经提交后将无法修改，请仔细核对后再提交。是否提交？");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog stays up until upload failure, an upload parse
                            // error, or the form post's failure or success callback dismisses it.
                            dialogShow();
                            // The file uploaded is the same fixed temp.jpg the camera wrote, not a
                            // copy.
                            upLoadPresenter.uploadPicture(TransportInformationActivity.this,getTempImageFile());
                        }
                    });
                    builder.show();
                }
                break;
        }
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // picTaken is not saved in the Bundle. It is rebuilt here by decoding temp.jpg, so a photo
        // taken before the activity was recreated still shows and still counts for validate.
        File file = getTempImageFile();
        Bitmap bitmap = file == null ? null : BitmapUtils.getSmallBitmap(file.getAbsolutePath(), 480, 320);
        if (bitmap != null) {
            picTaken = true;
            iv_pic.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the fixed path temp.jpg in the external storage root, creating an empty file if none
     * exists, or null when storage is not mounted. Every capture overwrites the same file. If
     * createNewFile fails, the error is only logged and the File is still returned.
     */
    public static File getTempImageFile() {
        File file = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStorageDirectory()
                    .toString(), "temp.jpg");

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // An empty or missing "name" leaves the current pet type text unchanged.
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("name"))){
                    type = data.getStringExtra("name");
                    tv_PetType.setText(type);
                }
                break;
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    File file = getTempImageFile();
                    // The 480x320 downscale is only for the on-screen preview; the upload sends
                    // the full file.
                    Bitmap bmp = file == null ? null : BitmapUtils.getSmallBitmap(file.getAbsolutePath(), 480, 320);
                    Log.e("tupian",String.valueOf(bmp));
                    if (bmp != null) {
                        picTaken = true;
                        iv_pic.setImageBitmap(bmp);
                    }
                }
            // The capture case has no break and falls into this empty default.
            default:
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one long toast
     * shows at a time. The declared value and insurance are not checked here; an empty declared
     * value is sent as "0" by submitShipFormForSeller.
     */
    private boolean validate() {
        boolean validate = true;
        if (TextUtils.isEmpty(et_originating_city.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入始发城市");
        } else if (TextUtils.isEmpty(et_originating_airport.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入始发机场");
        } else if (TextUtils.isEmpty(et_shipper_name.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入托运人名字");
        } else if (TextUtils.isEmpty(et_shipper_telephone.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入托运人电话");
        } else if (et_shipper_telephone.getText().toString().length() != 11) {
            validate = false;
            ToastUtils.showLongToast(this, "请检查托运人电话");
        } else if (TextUtils.isEmpty(et_consignor_address.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入托运人地址");
        } else if (TextUtils.isEmpty(et_arrival_city.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入到达城市");
        } else if (TextUtils.isEmpty(et_arrival_airport.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入到达机场");
        } else if (TextUtils.isEmpty(et_recipient_name.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入收件人名字");
        } else if (TextUtils.isEmpty(et_recipient_phone.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入收件人电话");
        } else if (et_recipient_phone.getText().toString().length() != 11) {
            validate = false;
            ToastUtils.showLongToast(this, "请检查收件人电话");
        } else if (TextUtils.isEmpty(et_recipient_address.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入收件人地址");
        } else if (TextUtils.isEmpty(et_recipient_id.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入收件人身份证");
        } else if (et_recipient_id.getText().toString().length() != 18 && et_recipient_id.getText().toString().length() != 15) {
            validate = false;
            ToastUtils.showLongToast(this, "请检查身份证是否符合");
        } else if (TextUtils.isEmpty(et_travel_instrutions.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入行程说明");
        } else if (TextUtils.isEmpty(et_other_supplement.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入其他补充");
        } else if (TextUtils.isEmpty(et_number.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入数量");
        } else if (TextUtils.isEmpty(et_weight.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入体重");
        } else if (TextUtils.isEmpty(et_height.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入身高");
        } else if (TextUtils.isEmpty(et_length.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入身长");
        } else if (TextUtils.isEmpty(et_physical_condition.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入身体状况");
        }
       else if (!picTaken || getTempImageFile() == null) {
            validate = false;
            ToastUtils.showLongToast(this, "请实拍图片");
        }else if (TextUtils.isEmpty(tv_PetType.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请选择宠物种类");
        }
        return validate;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field leaves the insurance text as it was. Otherwise the value times 0.05 is
        // written via String.valueOf, so "200" gives "10.0". Text that does not parse, such as
        // ".", throws NumberFormatException, which is caught and leaves the insurance unchanged.
        if (!TextUtils.isEmpty(et_stated_prive.getText().toString().trim())) {
            try {
                double prive = Double.parseDouble(et_stated_prive.getText().toString().trim());
                String value = String.valueOf(prive * 0.05);
                et_insurance_price.setText(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void success(String content,String filepath) {
        // The "data" string of the upload response is taken as the picture URL. A missing key or
        // invalid JSON throws JSONException, which dismisses the dialog and shows the failure
        // toast instead of submitting.
        if(!TextUtils.isEmpty(content)){
            try {
                JSONObject js = new JSONObject(content);
                picUrl =js.getString("data");
                submitShipFormForSeller();
            } catch (JSONException e) {
                e.printStackTrace();
                dialogDismiss();
                ToastUtils.showShortToast(this, "上传图片失败");
            }
        }
    }

    @Override
    public void failure(String msg) {
        // An upload failure stops the flow here; the form is never posted without a picture URL.
        dialogDismiss();
        ToastUtils.showShortToast(this, "上传图片失败");
    }


    /**
     * Builds the request from trimmed field texts, the stored "userId" preference (empty string if
     * absent) and picUrl. It must run after the upload has set picUrl. An empty declared value
     * sends "0" for both "values" and "insureance_fee"; otherwise the insurance is sent exactly as
     * shown in its field.
     */
    public void submitShipFormForSeller() {
        HashMap<String, String> hsmap = new HashMap<>();
        hsmap.put("petType", tv_PetType.getText().toString().trim());
        hsmap.put("departure", et_originating_city.getText().toString().trim());
        hsmap.put("departure_airport", et_originating_airport.getText().toString().trim());
        hsmap.put("from", et_shipper_name.getText().toString().trim());
        hsmap.put("from_userid", PreferenceUtils.getPrefString(this, "userId", ""));
        hsmap.put("from_mobile", et_shipper_telephone.getText().toString().trim());
        hsmap.put("from_address", et_consignor_address.getText().toString().trim());
        hsmap.put("destination", et_arrival_city.getText().toString().trim());
        hsmap.put("destination_airport", et_arrival_airport.getText().toString().trim());
        hsmap.put("to", et_recipient_name.getText().toString().trim());
        hsmap.put("to_mobile", et_recipient_phone.getText().toString().trim());
        hsmap.put("to_address", et_recipient_address.getText().toString().trim());
        hsmap.put("to_id", et_recipient_id.getText().toString().trim());
        hsmap.put("travel_memo", et_travel_instrutions.getText().toString().trim());
        hsmap.put("note", et_other_supplement.getText().toString().trim());
        if (TextUtils.isEmpty(et_stated_prive.getText().toString().trim())){
            hsmap.put("values", "0");
            hsmap.put("insureance_fee", "0");
        }else {
            hsmap.put("values", et_stated_prive.getText().toString().trim());
            hsmap.put("insureance_fee", et_insurance_price.getText().toString().trim());
        }
        hsmap.put("quantity", et_number.getText().toString().trim());
        hsmap.put("weight", et_weight.getText().toString().trim());
        hsmap.put("height", et_height.getText().toString().trim());
        hsmap.put("length", et_length.getText().toString().trim());
        hsmap.put("health", et_physical_condition.getText().toString().trim());
        hsmap.put("pic", picUrl);
        // loginInvalid does nothing, and failure only dismisses the dialog without telling the
        // user.
        AsyncHttpUtils.loadData(this, "http://www.shipping-service.example:30153/Shipping_V1/add", hsmap, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                dialogDismiss();
            }

            @Override
            public void success(String content) {
                // If Gson throws, result stays null and the finally block still dismisses the
                // dialog and shows "提交失败".
                SellerShipFromResult result = null;
                try {
                    result = TempData.getGson().fromJson(content, SellerShipFromResult.class);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    dialogDismiss();
                    // Success is decided only by msg matching this exact text; the success flag is
                    // never read. On success, RESULT_OK tells the launching screen that a waybill
                    // was submitted before this screen closes.
                    if (result != null && "空运单提交成功".equals(result.msg)) {
                        ToastUtils.showLongToast(TransportInformationActivity.this, result.msg);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Any other reply shows the server's msg when it is non-empty, and
                        // otherwise the generic "提交失败".
                        ToastUtils.showLongToast(TransportInformationActivity.this,
                                result != null && !TextUtils.isEmpty(result.msg) ? result.msg : "提交失败");
                    }
                }
            }
        });
    }

    /**
     * Gson target for the submit response; its field names must match the JSON keys "msg" and
     * "success".
     */
    class SellerShipFromResult {
        String msg;
        boolean success;
    }
}
