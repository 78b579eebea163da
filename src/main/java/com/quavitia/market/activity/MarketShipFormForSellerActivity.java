/*
 * Collects a seller's air-shipping form for an auction pet, requires a camera photo, uploads that
 * photo, and then posts the form fields together with the returned picture address. Intent extras
 * set auctionId, freeShip and petId once in onCreate, and freeShip decides whether the
 * declared-value and insurance rows are shown, validated and sent. Confirm runs validate, shows
 * the progress dialog and hands the temp image file to UpLoadPresenter. Its UploadView success
 * callback stores picUrl and triggers the form post, whose success message ends the screen with
 * RESULT_OK. The camera, the preview and the upload all use the same temp.jpg path from
 * getTempImageFile.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.RegexUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卖家寄送空运单填写
 *
 */
public class MarketShipFormForSellerActivity extends BaseActivity implements
		View.OnClickListener,TextWatcher, UploadView {
	/**
	 * Request code matched in onActivityResult to recognise the camera result.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private Context ctx = this;
	private String auctionId;
	/**
	 * 0 hides the value and insurance rows and sends zeros, 1 shows and requires them, and -1
	 * marks that the extra was absent.
	 */
	private int freeShip;
	private int petId;
	/**
	 * Server address of the uploaded photo, set from the upload response's data field just before
	 * the form is posted and sent as the pic parameter.
	 */
	private String picUrl;
	private UpLoadPresenter upLoadPresenter;
	/**
	 * Set only after a camera result decodes into a preview bitmap; validate rejects the form
	 * while it is false, so a photo must be taken in this activity instance.
	 */
	private boolean picTaken;

	/**
	 * 始发城市
	 */
	private EditText etDeparture;
	/**
	 * 始发机场
	 */
	private EditText etDepartureAirport;
	/**
	 * 托运人姓名
	 */
	private EditText etFrom;
	/**
	 * 托运人电话
	 */
	private EditText etFromMobile;
	/**
	 * 托运人地址
	 */
	private EditText etFromAddress;
	/**
	 * 行程说明
	 */
	private EditText etTravelMemo;
	/**
	 * 其他补充
	 */
	private EditText etNote;
	/**
	 * 申明价格
	 */
	private RelativeLayout rlValue;
	/**
	 * 保险费
	 */
	private RelativeLayout rlInsuranceFee;
	/**
	 * 数量
	 */
	private EditText etQuantity;
	/**
	 * 申明价格
	 */
	private EditText etValue;
	/**
	 * 保险费
	 */
	private TextView tvInsuranceFee;

	/**
	 * 体重
	 */
	private EditText etWeight;
	/**
	 * 身高
	 */
	private EditText etHeight;
	/**
	 * 体长
	 */
	private EditText etLength;
	/**
	 * 身体状况
	 */
	private EditText etHealth;
	/**
	 * 拍摄照片
	 */
	private ImageView pic;

	private TextView btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_ship_form_for_seller);
		initParams();
		initViews();
	}

	/**
	 * Each extra falls back to a sentinel when missing: auctionId to an empty string, freeShip and
	 * petId to -1, so an absent petId is posted as "-1".
	 */
	private void initParams() {
		if (getIntent().getStringExtra("auctionId") != null) {
			auctionId = getIntent().getStringExtra("auctionId");
		} else {
			auctionId = "";
		}

		if (getIntent().getIntExtra("freeShip", -1) != -1) {
			freeShip = getIntent().getIntExtra("freeShip", -1);
		} else {
			freeShip = -1;
		}
		
		if (getIntent().getIntExtra("petId", -1) != -1) {
			petId = getIntent().getIntExtra("petId", -1);
		} else {
			petId = -1;
		}
	}

	private void initViews() {
		// Created before the views, with this activity passed as the UploadView that receives the
		// photo upload result.
		upLoadPresenter = new UpLoadPresenter(this);
		/** 始发城市 */
		etDeparture = (EditText) findViewById(R.id.et_departure);
		/** 始发机场 */
		etDepartureAirport = (EditText) findViewById(R.id.et_departure_airport);
		/** 托运人姓名 */
		etFrom = (EditText) findViewById(R.id.et_from);
		/** 托运人电话 */
		etFromMobile = (EditText) findViewById(R.id.et_from_mobile);
		/** 托运人地址 */
		etFromAddress = (EditText) findViewById(R.id.et_from_address);
		/** 行程说明 */
		etTravelMemo = (EditText) findViewById(R.id.et_travel_memo);
		/** 其他补充 */
		etNote = (EditText) findViewById(R.id.et_note);
		/** 数量 */
		etQuantity = (EditText) findViewById(R.id.et_quantity);
		/** 体重 */
		etWeight = (EditText) findViewById(R.id.et_weight);
		/** 身高 */
		etHeight = (EditText) findViewById(R.id.et_height);
		/** 体长 */
		etLength = (EditText) findViewById(R.id.et_length);
		/** 身体状况 */
		etHealth = (EditText) findViewById(R.id.et_health);
		/** 拍摄照片 */
		pic = (ImageView) findViewById(R.id.pic);
		pic.setOnClickListener(this);

		rlValue = (RelativeLayout)findViewById(R.id.rl_value);
		rlInsuranceFee = (RelativeLayout)findViewById(R.id.rl_insurance_fee);
		/** 申明价格 */
		etValue = (EditText) findViewById(R.id.et_value);
		/** 保险费 */
		tvInsuranceFee = (TextView) findViewById(R.id.tv_insurance_fee);
		// Any freeShip other than 0 or 1, such as -1 when the extra is missing, leaves both rows
		// at their layout visibility and attaches no text watcher.
		if (freeShip == 0) {
			rlValue.setVisibility(View.GONE);
			rlInsuranceFee.setVisibility(View.GONE);
			Log.d("debug", "etValue.getVisibility() --> " + etValue.getVisibility());
			Log.d("debug", "tvInsuranceFee.getVisibility() --> " + tvInsuranceFee.getVisibility());
		} else if (freeShip == 1) {
			rlValue.setVisibility(View.VISIBLE);
			rlInsuranceFee.setVisibility(View.VISIBLE);
			// Only in this branch does typing into the declared value recompute the insurance fee
			// through onTextChanged.
			etValue.addTextChangedListener(this);
		}

		btnConfirm = (TextView) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Recomputes the fee from the whole field rather than the changed range, as 5% of the
		// declared value, so "2000" gives "100.0"; an empty or unparsable entry such as "12a"
		// clears the fee.
		if (!TextUtils.isEmpty(etValue.getText().toString().trim())) {
			try {
				String insuranceFee = String.valueOf(0.05 * Double.parseDouble(etValue.getText().toString().trim()));
				tvInsuranceFee.setText(insuranceFee);
			} catch (NumberFormatException e) {
				tvInsuranceFee.setText("");
			}
		} else {
			tvInsuranceFee.setText("");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pic:
			// The camera writes its full-size image to this fixed file instead of returning a
			// thumbnail; a null file means external storage is not mounted.
			File file = getTempImageFile();
			if (file == null) {
				ToastUtils.showShortToast(ctx, "存储卡不可用");
				break;
			}
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			Uri picUri = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
			startActivityForResult(intent,
					CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			break;
		case R.id.btn_confirm:
			// On success a progress dialog stays up across both the upload and the form post, and
			// the callbacks dismiss it.
			if (validate()) {
				dialogShow();
				// Uploads the same temp file the camera wrote, after validate has required
				// picTaken and a non-null file.
				upLoadPresenter.uploadPicture(ctx, getTempImageFile());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照后原图的临时存放文件
	 * */
	public static File getTempImageFile() {
		// Stays null when external storage is not mounted; otherwise it points to temp.jpg at the
		// storage root, createNewFile leaves an existing file as it is, and an IOException is only
		// printed while the file is still returned.
		File tempFile = null;
		String status = android.os.Environment.getExternalStorageState();
		if (status.equals(android.os.Environment.MEDIA_MOUNTED)/**判断sd卡是否存在*/) {
			tempFile = new File(android.os.Environment.getExternalStorageDirectory().toString(), "temp.jpg");
			 try {
				 tempFile.createNewFile();
			 } catch (IOException e) {
				e.printStackTrace();
			 }
		}

		return tempFile;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					File file = getTempImageFile();
					// Rereads the photo from the shared temp path at a reduced size for the
					// preview; if no bitmap comes back, picTaken and the preview keep their
					// previous state.
					Bitmap bmp = file == null ? null : BitmapUtils.getSmallBitmap(file.getAbsolutePath(), 480, 320);
					if (bmp != null) {
						picTaken = true;
						pic.setImageBitmap(bmp);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first problem, showing one toast for it;
	 * the phone format is checked only after every field and the photo are present.
	 */
	private boolean validate() {
		boolean result = true;
		if (TextUtils.isEmpty(etDeparture.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写始发城市");
		} else if (TextUtils.isEmpty(etDepartureAirport.getText().toString()
				.trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写始发机场");
		} else if (TextUtils.isEmpty(etFrom.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写托运人姓名");
		} else if (TextUtils.isEmpty(etFromMobile.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写托运人电话");
		} else if (TextUtils.isEmpty(etFromAddress.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写托运人地址");
		} else if (TextUtils.isEmpty(etTravelMemo.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写行程说明");
		} else if (TextUtils.isEmpty(etNote.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写其他补充");
		} else if (freeShip == 1 && TextUtils.isEmpty(etValue.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写申明价格");
		} else if (TextUtils.isEmpty(etQuantity.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写数量");
		} else if (TextUtils.isEmpty(etWeight.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写体重");
		} else if (TextUtils.isEmpty(etHeight.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写身高");
		} else if (TextUtils.isEmpty(etLength.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写身长");
		} else if (TextUtils.isEmpty(etHealth.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "请填写身体状况");
		} else if (!picTaken || getTempImageFile() == null) {
			result = false;
			ToastUtils.showLongToast(ctx, "请实拍照片");
		} else if (!RegexUtils.isRealMobile(etFromMobile.getText().toString().trim())) {
			result = false;
			ToastUtils.showLongToast(ctx, "您输入的电话格式不正确");
		}
		return result;
	}

	/**
	 * Called from the upload success callback once picUrl is known; every text field is trimmed
	 * before sending.
	 */
	private void submitShipFormForSeller() {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("from", etFrom.getText().toString().trim());
		paramsMap.put("departure", etDeparture.getText().toString().trim());
		paramsMap.put("departure_airport", etDepartureAirport.getText().toString().trim());
		paramsMap.put("from_mobile", etFromMobile.getText().toString().trim());
		paramsMap.put("from_address", etFromAddress.getText().toString().trim());
		paramsMap.put("travel_memo", etTravelMemo.getText().toString().trim());
		paramsMap.put("note", etNote.getText().toString().trim());
		// For freeShip 1 the typed value and the computed fee text are sent with hasvalue 1, and
		// for 0 fixed zeros are sent; for any other value these three keys are left out of the
		// request.
		if (freeShip == 1) {
			paramsMap.put("values", etValue.getText().toString().trim());
			paramsMap.put("insureance_fee", tvInsuranceFee.getText().toString().trim());
			paramsMap.put("hasvalue", "1");
		} else if (freeShip == 0) {
			paramsMap.put("values", "0");
			paramsMap.put("insureance_fee", "0");
			paramsMap.put("hasvalue", "0");
		}

		paramsMap.put("quantity", etQuantity.getText().toString().trim());
		paramsMap.put("weight", etWeight.getText().toString().trim());
		paramsMap.put("height", etHeight.getText().toString().trim());
		paramsMap.put("length", etLength.getText().toString().trim());
		paramsMap.put("pic", picUrl);
		paramsMap.put("from_userid", PreferenceUtils.getPrefString(ctx, "userId", ""));
		paramsMap.put("auctionid", auctionId);
		paramsMap.put("petid", String.valueOf(petId));
		paramsMap.put("health", etHealth.getText().toString().trim());
		Log.d("debug", "submitShipFormForSeller()");
		AsyncHttpUtils.loadData(ctx, "http://www.market.example:30153/Shipping_V1/selleradd", paramsMap,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String loginStr) {

					}

					@Override
					public void success(String result) {
						SellerShipFromResult sellerShipFromResult = null;
						try {
							sellerShipFromResult = TempData.getGson().fromJson(result, SellerShipFromResult.class);
							
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The screen closes only when the parsed msg equals the server's
							// success text: then the progress dialog is dismissed, RESULT_OK is
							// set for the caller, and a non-cancelable dialog finishes the
							// activity on confirm. If parsing throws, sellerShipFromResult stays
							// null and none of this runs.
							if (sellerShipFromResult != null && "空运单提交成功".equals(sellerShipFromResult.msg)) {
								dialogDismiss();
								MarketShipFormForSellerActivity.this.setResult(RESULT_OK);
								new AlertDialog.Builder(ctx).setMessage(sellerShipFromResult.msg).setCancelable(false)
										.setPositiveButton("确认", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												MarketShipFormForSellerActivity.this.finish();
											}
										}).show();
							}
						}
					}

					@Override
					public void failure(String message) {
						// A failed post only dismisses the progress dialog, so the filled form
						// stays for another try.
						dialogDismiss();
					}
				});
	}

	@Override
	public void success(String result, String url) {
		// The upload response is parsed as JSON and its string field data becomes picUrl; an empty
		// response or a JSONException stops here without posting the form.
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				picUrl = jsonObject.getString("data");
				submitShipFormForSeller();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void failure(String result) {
		// An upload failure ends the flow before any form post is made.
		dialogDismiss();
		ToastUtils.showShortToast(MarketShipFormForSellerActivity.this, "上传图片失败");
	}

	/**
	 * Gson target for the form post response, of which only msg is read.
	 */
	class SellerShipFromResult {
		boolean success;
		String msg;
	}
}
