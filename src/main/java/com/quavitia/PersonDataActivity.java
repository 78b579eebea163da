/*
 * Lets the signed-in user view and edit a profile: nickname, gender, birthday, city, zhiye,
 * avatar, plus a read-only verification row. On create it sends two independent requests, one for
 * the profile and one for the verification record, and fills the views from whichever returns.
 * Dialogs, a popup and sub-activities collect new values into views and shared fields (sexy, city,
 * headImageUrl, currentFilePath). On confirm, if a new avatar file is waiting, it is uploaded
 * through UpLoadPresenter first. The presenter's success callback stores the returned URL and only
 * then calls updateDetails; with no new avatar, updateDetails runs at once with the existing URL.
 */
package com.quavitia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.entity.ViewStatus;
import com.quavitia.newpetfile.MemberLevelActivity;
import com.quavitia.newpetfile.entity.PerSonDetailEntity;
import com.quavitia.permission.PermissionStateActivity;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.AuthenticationProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.ChooseDialog;
import com.quavitia.view.CircleImageView;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.SelectPicPopupWindow;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 个人设置界面
 */
public class PersonDataActivity extends BaseActivity implements UploadView {
	
	/**
	 * Cache directory where picked or captured images are re-saved before upload; file names are
	 * appended directly, so the trailing slash is required.
	 */
	private String FILE_PATH_CACHE = Environment.getExternalStorageDirectory().toString() + "/quarter/camera/";
	/**
	 * Path of the re-saved avatar waiting for upload, set only by showImage; while it stays empty,
	 * confirm skips the upload and saves with headImageUrl unchanged.
	 */
	private String currentFilePath = "";
	/**
	 * Avatar URL sent as "head"; seeded from the loaded profile and replaced by the upload
	 * response, so a save without a new picture resends the old URL.
	 */
	private String headImageUrl = "";
	
	/**
	 * Re-saved image from the last pick or capture; set to null when saving fails, which makes the
	 * result handler stop with a toast.
	 */
	private File fileCache;
	private SelectPicPopupWindow menuWindow;
	/**
	 * Full cache path built as FILE_PATH_CACHE plus the source file name.
	 */
	private String newFile;
	
	private UpLoadPresenter upLoadPresenter;
	
	private LoadDataView loadDataView;//加载数据视图
	
	private LinearLayout userHeadLayout;
	private LinearLayout zhiyeLayout;
	private LinearLayout levelLayout;
	private LinearLayout sexyLayout;
	private LinearLayout birthdayLayout;
	private LinearLayout cityLayout;
	private TextView confirmLayout;
	private LinearLayout authentication_layout;
	private LinearLayout nickNameLayout;
	
	private CircleImageView userHeaderImg;//用户头像
	private TextView accountNameTv;
	private EditText nickNameEdit;//昵称
	private TextView tv_level;
	private TextView zhiyeTv;
	private TextView cityTv;
	private TextView sexyTv;
	private TextView birthdayTv;
	private TextView authenticationTv;
	
	/**
	 * Gender code sent as "sex": "1" or "2" from the dialog, or the raw server value after
	 * loading.
	 */
	private String sexy;
	private String city;
	
	private DatePickerDialog datePickerDialog;
	/**
	 * Start as today's date to seed the picker, then hold the last picked date; month is
	 * zero-based as in Calendar.
	 */
	private int year, month, day;
	private AlertDialog genderDialog;
	
	private PerSonDetailEntity userDetails = null;
	/**
	 * Last parsed verification response; null until getAuthenticationState succeeds, and it
	 * decides which screen the verification row opens.
	 */
	private AuthenticationProtocol authenticationProcotol = null;
	
	/**
	 * Request codes that onActivityResult uses to tell the returning screens apart.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 200;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private final static int CHOOSE_CITY = 10001;
	private final static int CHOOSE_ZHIYE = 10002;
	private final static int AUTHENTICATION = 10003;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_data);
		upLoadPresenter = new UpLoadPresenter(this);
		// The retry action reruns both requests, matching the first load in onCreate.
		loadDataView = QtloverUtils.initLoadDataView(PersonDataActivity.this, findViewById(R.id.content_layout), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadDataView.changeStatusView(ViewStatus.START);
				getUserDetails();
				getAuthenticationState();
			}
		});
		initViews();
		// START stays visible until the profile callback switches to SUCCESS, EMPTY or FAILURE;
		// the verification request never touches this view.
		loadDataView.changeStatusView(ViewStatus.START);
		getUserDetails();
		getAuthenticationState();
	}

	private void initViews() {
		setTopBackListener();
		setTopTitle("个人资料");
		/**
		 * 界面展示控件
		 */
		tv_level = (TextView) findViewById(R.id.tv_level);
		userHeadLayout = (LinearLayout) findViewById(R.id.user_head_layout);
		userHeaderImg = (CircleImageView) findViewById(R.id.civ_user_head);
		nickNameLayout = (LinearLayout) findViewById(R.id.nickname_layout);
		nickNameEdit = (EditText) findViewById(R.id.nickname_edit);
		accountNameTv = (TextView) findViewById(R.id.account_textview);
		levelLayout = (LinearLayout) findViewById(R.id.level_layout);
		sexyLayout = (LinearLayout) findViewById(R.id.sexy_layout);
		sexyTv = (TextView) findViewById(R.id.sexy_textview);
		birthdayLayout = (LinearLayout) findViewById(R.id.birthday_layout);
		birthdayTv= (TextView) findViewById(R.id.birthday_textview);
		cityLayout = (LinearLayout) findViewById(R.id.city_layout);
		cityTv = (TextView) findViewById(R.id.city_textview);
		zhiyeLayout = (LinearLayout) findViewById(R.id.zhiye_layout);
		zhiyeTv = (TextView) findViewById(R.id.zhiye_textview);
		confirmLayout = (TextView) findViewById(R.id.confirm_layout);
		authentication_layout = (LinearLayout) findViewById(R.id.authentication_layout);
		authenticationTv = (TextView) findViewById(R.id.authentication_textview);

		// Today's date is only the picker's first value; the dialog is built once, so later
		// openings keep the date last chosen.
		Calendar mycalendar = Calendar.getInstance();
		year = mycalendar.get(Calendar.YEAR);
		month = mycalendar.get(Calendar.MONTH);
		day = mycalendar.get(Calendar.DAY_OF_MONTH);

		levelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonDataActivity.this,
						MemberLevelActivity.class);
				startActivity(intent);
			}
		});

		cityLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The chosen city comes back in the "name" extra under CHOOSE_CITY.
				startActivityForResult(new Intent(PersonDataActivity.this, ChooseCityActivity.class), CHOOSE_CITY);
			}
		});
		
		zhiyeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonDataActivity.this, PetTypeActivity.class);
				// The "tag" extra of 1 goes to PetTypeActivity; the chosen name comes back under
				// CHOOSE_ZHIYE and fills zhiyeTv.
				intent.putExtra("tag", 1);
				startActivityForResult(intent, CHOOSE_ZHIYE);
			}
		});

		sexyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showGenderDialog();
			}
		});
		
		birthdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDateDialog();
			}
		});
		
		userHeadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopwindow();
			}
		});
		
		authentication_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// With no verification record (request pending, failed or data null), the
				// verification screen opens for a result, so the state reloads on return; the
				// extra may be null. Status 0 or 2 opens the state screen with that value, and any
				// other status does nothing.
				if (authenticationProcotol == null || authenticationProcotol.data == null) {
					intent.setClass(PersonDataActivity.this, AuthenticationActivity.class);
					intent.putExtra("state", authenticationProcotol);
					startActivityForResult(intent, AUTHENTICATION);
				} else {
					if (authenticationProcotol.data.status == 0) {
						intent.setClass(PersonDataActivity.this, PermissionStateActivity.class);
						intent.putExtra("permission", 0);
						startActivity(intent);
					} else if (authenticationProcotol.data.status == 2) {
						intent.setClass(PersonDataActivity.this, PermissionStateActivity.class);
						intent.putExtra("permission", 2);
						startActivity(intent);
					}
				}
			}
		});
		
		confirmLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a new avatar, the upload runs first and its callback calls updateDetails,
				// so the profile is saved with the fresh URL.
				if (validate()) {
					if (!TextUtils.isEmpty(currentFilePath)) {
						dialogShow();
						upLoadPresenter.uploadPicture(PersonDataActivity.this, new File(currentFilePath));
					} else {
						updateDetails();
					}
				}
			}
		});
		
	}

	/**
	 * 输入数据的验证
	 * @return
	 */
	private boolean validate() {
		// Checks fields in display order and shows only the first missing one. It reads display
		// text, so a field showing only a hint counts as empty; a loaded gender "0" therefore must
		// be chosen again.
		boolean flag = false;
		if (TextUtils.isEmpty(nickNameEdit.getText().toString())) {
			ToastUtils.showShortToast(this, "请填写昵称");
		} else if (TextUtils.isEmpty(sexyTv.getText().toString())) {
			ToastUtils.showShortToast(this, "请选择性别");
		} else if (TextUtils.isEmpty(birthdayTv.getText().toString())) {
			ToastUtils.showShortToast(this, "请选择生日");
		} else if (TextUtils.isEmpty(cityTv.getText().toString())) {
			ToastUtils.showShortToast(this, "请选择城市");
		} else if (TextUtils.isEmpty(zhiyeTv.getText().toString())) {
			ToastUtils.showShortToast(this, "请选择职业");
		} else {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 上传用户数据
	 */
	private void updateDetails() {
		// When reached from the upload callback, the upload's dialog was dismissed just before, so
		// only one dialog is showing.
		dialogShow();
		String userId = PreferenceUtils.getPrefString(this, "userId", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("head", headImageUrl);
		
		// The nickname is percent-encoded as UTF-8, for example "张" becomes "%E5%BC%A0"; the raw
		// fallback is for an unsupported charset, which Java does not allow for UTF-8.
		try {//编码
			params.put("nikname", URLEncoder.encode(nickNameEdit.getText().toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			params.put("nikname", nickNameEdit.getText().toString());
			e.printStackTrace();
		}
		
		// Validation requires gender text, and every path that sets that text also sets sexy, so
		// it is non-null here.
		params.put("sex", sexy);
		params.put("birthday", birthdayTv.getText().toString());
		params.put("city", cityTv.getText().toString());
		params.put("work", zhiyeTv.getText().toString());
		

		AsyncHttpUtils.loadData(PersonDataActivity.this, "http://www.server.example:30154/user/modifyUser", params, new ValidateCallback() {

			@Override
			public void loginInvalid(String response) {
				
			}

			@Override
			public void success(String result) {
				dialogDismiss();
				ToastUtils.showShortToast(PersonDataActivity.this, "已成功更新了个人资料!");
				// Preferences get the unencoded nickname and the displayed city, so other screens
				// can show them without reloading.
				PreferenceUtils.setPrefString(PersonDataActivity.this, "nikeName", nickNameEdit.getText().toString());
				PreferenceUtils.setPrefString(PersonDataActivity.this, "user_city", cityTv.getText().toString());
				// Posts under this tag so subscribers on the account screen refresh before this
				// activity closes.
				EventBus.getDefault().post("","com.quavitia.refrush_account_center");
				finish();
			}

			@Override
			public void failure(String message) {
				dialogDismiss();
				ToastUtils.showShortToast(PersonDataActivity.this, "更新失败，请重试");
			}
		});
	}

	// 显示性别选择的Dialog
	private void showGenderDialog() {
		// Built once and reused; the label array is captured by the listener to set the visible
		// text.
		if (genderDialog == null) {
			final String[] gender = new String[] { "男", "女" };
			ChooseDialog.ChooseBuilder builder = new ChooseDialog.ChooseBuilder(this).setTitle("请选择性别").setData(gender).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 maps to "1" and any other position to "2", the same codes
					// getUserDetails turns back into labels.
					if (position == 0) {
						sexy = "1";
					} else {
						sexy = "2";
					}
					sexyTv.setText(gender[position]);
				}
			});
			genderDialog = builder.create();
		}
		genderDialog.show();
	}

	// 显示日期选择的Dialog
	private void showDateDialog() {
		// Created once with the seeded date; later calls reopen the same dialog.
		if (null == datePickerDialog) {
			datePickerDialog = new DatePickerDialog(PersonDataActivity.this, dateSetListener, year, month, day);
		}
		datePickerDialog.show();
	}

	/**
	 * 显示选择头像的PopupWindow
	 */
	private void showPopwindow() {
		// 实例化SelectPicPopupWindow
		menuWindow = new SelectPicPopupWindow(PersonDataActivity.this,
				itemsOnClick, "拍照", "相册", "");
		// 显示窗口
		menuWindow.showAtLocation((View) findViewById(R.id.content_layout),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// The popup closes before either action starts, whatever button was pressed.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				try {
					String status = Environment.getExternalStorageDirectory()
							.toString() + "/quarter";
					if (status == null) {
						return;
					}

					File filePath = new File(status);
					if (!filePath.exists()) {
						filePath.mkdirs();
					}

					if (filePath == null) {
						return;
					}

					File file = null;
					// Named by the current time in milliseconds plus ".jpg". The path is stored in
					// fileAbsolutePath before the camera starts, because the capture result is
					// handled by reading that field.
					file = new File(filePath, System.currentTimeMillis()
							+ ".jpg");
					if (file != null) {
						fileAbsolutePath = file.getAbsolutePath();
						Uri cameraFileUri = Uri.fromFile(file);
						if (cameraFileUri != null) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									cameraFileUri);
							startActivityForResult(intent,
									CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "相机开启失败..",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_pick_delete:
				try {
					// Asks any gallery app to return an image content Uri under
					// PHOTO_PICKED_WITH_DATA.
					Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
					pickPhotoIntent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(pickPhotoIntent,
							PHOTO_PICKED_WITH_DATA);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(),
							"您的设备没有相册支持,请安装!", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}

		}

	};
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth;
			updateDate();
		}
		
		private void updateDate() {
			// Picker months are zero-based, so month 2 and day 5 show as "-3-5" after the year,
			// with no zero padding.
			birthdayTv.setText(year + "-" + (month + 1) + "-" + day);
		}
	};
	
	/**
	 * Set when the camera is launched and read back when the capture result arrives.
	 */
	private String fileAbsolutePath;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK is ignored, so cancelling keeps the previous selection and
		// currentFilePath.
		if (resultCode == BaseActivity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:
				if (null != data) {
					Uri originalUri = data.getData();
					if (originalUri == null) {
						Toast.makeText(getApplication(),
								"选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					// Gallery path: resolve the Uri to a file path, read its bytes, decode,
					// re-save into the cache directory, then show it. Any failing step toasts and
					// returns without touching currentFilePath.
					String picPath = BitmapUtils.getPath(this, originalUri);
					// 读取照片
					byte[] buffer = BitmapUtils.getBitmap(PersonDataActivity.this, new File(picPath));
					if (buffer == null) {
						Toast.makeText(getApplication(),
								"选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					if (buffer.length == 0) {
						Toast.makeText(PersonDataActivity.this, "选择图片失败, 请稍候再试...",
								Toast.LENGTH_LONG).show();
						return;
					}

					Bitmap bitmapCache = BitmapUtils.getBitmap(buffer, new File(
							picPath));

					// Takes the text after the last "/", e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg";
					// picking a file with the same name again overwrites the earlier cached copy.
					String picName = picPath.substring(picPath.lastIndexOf("/") + 1);
					File file = new File(FILE_PATH_CACHE);
					if (!file.exists()) {
						file.mkdirs();
					}
					newFile = FILE_PATH_CACHE + picName;
					try {
						fileCache = BitmapUtils.saveFile(bitmapCache, newFile);
					} catch (Exception e) {
						fileCache = null;
						e.printStackTrace();
					}
					if (fileCache == null) {
						Toast.makeText(PersonDataActivity.this,
								"选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					
					showImage(fileCache);
				}
				break;
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				if (fileAbsolutePath != null) { // 照片的原始路径不为null
					try {
						// Registers the new photo with the media gallery; errors here are
						// swallowed so the later checks decide success.
						BitmapUtils.galleryAddPic(PersonDataActivity.this,
								fileAbsolutePath); // 图片添加到图库
						File file = null;
						file = new File(fileAbsolutePath);
						if (!file.exists()) {
							file.getParentFile().mkdirs();
						}
					} catch (Exception e) {

					}

					if (TextUtils.isEmpty(fileAbsolutePath)) {
						Toast.makeText(getApplication(), "拍照失败, 请稍候再试...",
								Toast.LENGTH_LONG).show();
						return;
					}
					// The camera writes to the path given as EXTRA_OUTPUT; if no file appears
					// there, the capture is treated as failed.
					File f = new File(fileAbsolutePath);
					if (!f.exists()) {
						Toast.makeText(getApplication(), "拍照失败, 请稍候再试...",
								Toast.LENGTH_LONG).show();
						return;
					}
					// 读取照片
					byte[] buffer = BitmapUtils.getBitmap(PersonDataActivity.this, f);
					if (buffer.length == 0) {
						Toast.makeText(PersonDataActivity.this, "选择图片失败, 请稍候再试...",
								Toast.LENGTH_LONG).show();
						return;
					}
					Bitmap bitmapCache = BitmapUtils.getBitmap(buffer, new File(
							fileAbsolutePath));
					try {
						// Same re-save as the gallery branch, using the capture file's name inside
						// the cache directory.
						String picName = fileAbsolutePath.substring(fileAbsolutePath.lastIndexOf("/") + 1);
						newFile = FILE_PATH_CACHE + picName;
						File file = new File(FILE_PATH_CACHE);
						if (!file.exists()) {
							file.mkdirs();
						}
						fileCache = BitmapUtils.saveFile(bitmapCache, newFile);
					} catch (Exception e) {
						fileCache = null;
						e.printStackTrace();
					}
					if (fileCache == null) {
						Toast.makeText(PersonDataActivity.this,
								"选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					showImage(fileCache);
				} else {
					Toast.makeText(getApplication(), "拍照失败, 请稍候再试...",
							Toast.LENGTH_LONG).show();
				}
				break;
			case CHOOSE_CITY:
				// An empty or missing "name" keeps the current city.
				if (!TextUtils.isEmpty(data.getStringExtra("name"))) {
					city = data.getStringExtra("name");
					cityTv.setText(city);
				}
				break;
			case CHOOSE_ZHIYE:
				if (!TextUtils.isEmpty(data.getStringExtra("name"))) {
					zhiyeTv.setText(data.getStringExtra("name"));
				}
				break;
			case AUTHENTICATION:
				// Reloads the verification state after returning from the verification screen,
				// whatever was done there.
				getAuthenticationState();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 显示已选择的头像
	 * @param file
	 */
	private void showImage(File file) {
		// currentFilePath is set even if decoding for display fails, so confirm still uploads that
		// file.
		if (file != null) {
			currentFilePath = file.getAbsolutePath();
			Bitmap bitmap = BitmapFactory.decodeFile(currentFilePath);
			if (bitmap != null) {
				userHeaderImg.setImageBitmap(bitmap);
			} 
		}
	}
	
	/**
	 * 获取用户资料
	 */
	private void getUserDetails() {
		// Fetches the profile for the stored user id. The finally block first sets SUCCESS, then
		// switches to EMPTY when parsing failed, so EMPTY wins for unreadable responses.
		String userId = PreferenceUtils.getPrefString(this, "userId", "");
		Map<String, String> requestParams = new HashMap<String, String>();
		AsyncHttpUtils.loadData(this, "http://www.server.example:30154/user/findUser/" + userId, requestParams, new ValidateCallback() {
			
			@Override
			public void loginInvalid(String response) {
				
			}
			
			@Override
			public void success(String result) {
				PerSonDetailEntity userDetails = null;
				try {
					userDetails = TempData.getGson().fromJson(result, PerSonDetailEntity.class);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					loadDataView.changeStatusView(ViewStatus.SUCCESS);
					if (userDetails != null) {
						// The grade is shown after the "Lv:" prefix.
						tv_level.setText("Lv:" + userDetails.data.grade);
						if (userDetails.data.nickName != null) {
							nickNameEdit.setText(userDetails.data.nickName + "");
						} else {
							nickNameEdit.setHint("未设置昵称");
						}
						city = userDetails.data.city;
						if (city != null) {
							cityTv.setText(city + "");
						} else {
							cityTv.setHint("请选择城市");
						}
						if(userDetails.data.work != null) {
							zhiyeTv.setText(userDetails.data.work + "");
						} else {
							zhiyeTv.setHint("请选择职业");
						}
						// Keeping the loaded URL lets a save without a new avatar resend the
						// current one.
						headImageUrl = userDetails.data.head;
						ImageLoader.getInstance().displayImage(headImageUrl, userHeaderImg, TempData.getUserHeadDisplayImageOptions());
						// "1" shows the first label and any other non-"0" value the second; "0"
						// shows only a hint, though sexy still keeps the raw code.
						if (!TextUtils.isEmpty(userDetails.data.sex)) {
							sexy = userDetails.data.sex;
							if (userDetails.data.sex.equals("0")) {
								sexyTv.setHint("未选择性别");
							} else if (userDetails.data.sex.equals("1")) {
								sexyTv.setText("男");
							} else {
								sexyTv.setText("女");
							}
						}
						birthdayTv.setText(userDetails.data.birthday);
					} else {
						loadDataView.changeStatusView(ViewStatus.EMPTY);
					}
				}
			}
			
			@Override
			public void failure(String message) {
				loadDataView.changeStatusView(ViewStatus.FAILURE);
			}
		});
	}
	
	/**
	 * 获取认证状态
	 */
	private void getAuthenticationState() {
		// The verification record is fetched by the same stored user id from its own endpoint.
		String url = String.format("http://www.server.example:30153/userverify_v2/detail/%s", PreferenceUtils.getPrefString(PersonDataActivity.this, "userId", ""));
		AsyncHttpUtils.loadData(this, url, null, new ValidateCallback() {
			
			@Override
			public void loginInvalid(String response) {
				
			}
			
			@Override
			public void success(String result) {
				try {
					authenticationProcotol = TempData.getGson().fromJson(result, AuthenticationProtocol.class);
					// Only the reason text is shown; status is kept in the field for the row's
					// click handler.
					if (authenticationProcotol != null && authenticationProcotol.data != null) {
						authenticationTv.setText(authenticationProcotol.data.reason);
					}
				} catch (Exception e) {
					
				}
			}
			
			@Override
			public void failure(String message) {
				// On failure the error message itself is shown in the verification row.
				authenticationTv.setText(message);
			}
		});
	}

	@Override
	public void success(String response, String result) {
		dialogDismiss();
		if (!TextUtils.isEmpty(response)) {
			try {
				headImageUrl = new JSONObject(response).getString("data");
				updateDetails();
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showShortToast(this, "上传头像失败");
			}
		}
	}

	@Override
	public void failure(String msg) {
		// A failed upload stops the chain, so the profile is not saved.
		dialogDismiss();
		ToastUtils.showShortToast(this, "上传头像失败");
	}
}
