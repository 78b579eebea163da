/*
 * Lets the user create a pet record, or edit one when the launching intent carries "tag" 1 and a
 * serialized PetDetailsProtocol under "data". Taps open a gender chooser, a date picker, the
 * PetTypeActivity breed screen or a photo popup, and the results are written back into the fields.
 * A captured or picked photo is rescaled, saved under FILE_PATH_CACHE and shown. On confirm,
 * validation runs first. If a new photo exists, UpLoadPresenter uploads it and success() stores
 * the returned url before submitting; otherwise the form is submitted at once with the current
 * headImageUrl. A successful submit posts two EventBus refresh events and closes the screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.PetDetailsProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.HttpRequest;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.ChooseDialog;
import com.quavitia.view.CircleImageView;
import com.quavitia.view.SelectPicPopupWindow;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class AddPetActivity extends BaseActivity implements View.OnClickListener, UploadView{
	
	private CircleImageView userHeadImg;
	private EditText nickNameEdit;
	private TextView sexyTv;
	private TextView typeTv;
	private TextView birthdayTv;
	private ImageView confirmBtn;
	
	private LinearLayout nickNameLayout;
	private LinearLayout sexyLayout;
	private LinearLayout typeLayout;
	private LinearLayout birthdayLayout;
	
	private PetDetailsProtocol petDetailsProtocol;
	
	/**
	 * Folder for the rescaled copies; it ends with a slash so a bare file name can be appended
	 * directly.
	 */
	private String FILE_PATH_CACHE = Environment.getExternalStorageDirectory().toString()+"/quarter/camera/";
	/**
	 * The three request codes are distinct, which lets onActivityResult tell the camera, gallery
	 * and breed-screen results apart.
	 */
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private final static int PHOTO_PICKED_WITH_DATA = 0xC8;
	private static final int CHOOSE_PET_TYPE = 0x2711;
	
	/**
	 * Stays empty until showImage stores a saved photo; a non-empty value makes confirm upload
	 * before submitting.
	 */
	private String currentFilePath = "";
	/**
	 * 选择照片弹出框
	 */
	private SelectPicPopupWindow menuWindow;
	private AlertDialog genderDialog;
	private AlertDialog typeDialog;
	private DatePickerDialog datePickerDialog;
	
	/** 上传图片处理工具类 */
	private UpLoadPresenter upLoadPresenter;
	
	/**
	 * Start as today's date from Calendar, with a zero-based month, and are overwritten by the
	 * date picker.
	 */
	private int year;
	private int month;
	private int day;
	/**返回照片的完整路径*/
	private String fileAbsolutePath;
	private String newFile;
	private File fileCache;
	/**
	 * Is -1 when the intent has no "tag" extra; only 1 switches to edit mode and the edit success
	 * message.
	 */
	private int tag;
	/**
	 * Holds the existing head url in edit mode or the url returned by the upload, and is sent as
	 * "petHead".
	 */
	private String headImageUrl = "";
	/**
	 * Stays empty for a new pet; in edit mode it carries the record's id in the request.
	 */
	private String petId = "";
	/**
	 * Holds "1" for the first gender option and "2" for the second, or stays empty when nothing
	 * was chosen.
	 */
	private String petGender = "";
	private String type;
	/**
	 * Comes from the breed screen's "type" extra and is sent as "ext1".
	 */
	private String ext1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_pet);
		initViews();
	}
	
	private void initViews(){
		
		setTopBackListener();
		upLoadPresenter = new UpLoadPresenter(this);
		
		userHeadImg = (CircleImageView)findViewById(R.id.civ_user_head);
		nickNameEdit = (EditText)findViewById(R.id.nickname_edit);
		nickNameLayout = (LinearLayout)findViewById(R.id.nickname_layout);
		sexyTv = (TextView)findViewById(R.id.sexy_edit);
		sexyLayout = (LinearLayout)findViewById(R.id.sexy_layout);
		typeTv = (TextView)findViewById(R.id.pet_type_edit);
		typeLayout = (LinearLayout)findViewById(R.id.pet_type_layout);
		birthdayTv = (TextView)findViewById(R.id.birthday_edit);
		birthdayLayout = (LinearLayout)findViewById(R.id.birthday_layout);
		confirmBtn = (ImageView)findViewById(R.id.confirm_btn);
		
		Calendar mycalendar=Calendar.getInstance();//获取日历实例，获取当前时间  
		year=mycalendar.get(Calendar.YEAR);
		month=mycalendar.get(Calendar.MONTH);
		day=mycalendar.get(Calendar.DAY_OF_MONTH);
		
		tag = getIntent().getIntExtra("tag", -1);
		
		if(tag==1){
			setTopTitle("编辑宠物");
			petDetailsProtocol = (PetDetailsProtocol)getIntent().getSerializableExtra("data");
			if(petDetailsProtocol!=null){
				nickNameEdit.setText(""+petDetailsProtocol.petname);
				// A stored gender of "1" shows the first option; any other non-empty value shows
				// the second and is normalized to "2".
				if(TextUtils.isEmpty(petDetailsProtocol.petGender)){
				}else{
					if(petDetailsProtocol.petGender.equals("1")){
						sexyTv.setText("公");
						petGender = "1";
					}else{
						sexyTv.setText("母");
						petGender = "2";
					}
				}
				if(TextUtils.isEmpty(petDetailsProtocol.petid)){
				}else{
					petId = petDetailsProtocol.petid;
				}
				typeTv.setText(""+petDetailsProtocol.petType);
				birthdayTv.setText(""+petDetailsProtocol.petBirthday);
				// Keeping the old url means an edit without a new photo resends the same head
				// image.
				headImageUrl = petDetailsProtocol.petHead;
				ImageLoader.getInstance().displayImage(headImageUrl, userHeadImg, TempData.getUserHeadDisplayImageOptions());
			}
		}else{
			setTopTitle("添加宠物");
		}
		
		birthdayLayout.setOnClickListener(this);
		typeLayout.setOnClickListener(this);
		sexyLayout.setOnClickListener(this);
		userHeadImg.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}
	
	private void showGenderDialog(){
		// Built once and reused; the item listener maps position 0 to "1" and any other position
		// to "2".
		if(genderDialog==null){
			final String[] gender = {"公","母"};
			ChooseDialog.ChooseBuilder builder = new ChooseDialog.ChooseBuilder(this)
				.setTitle("请选择性别")
				.setData(gender)
				.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id){
						if(position == 0){
							petGender = "1";
						}else{
							petGender = "2";
						}
						sexyTv.setText(gender[position]);
					}
				});
			genderDialog = builder.create();
		}
		genderDialog.show();
	}
	
	private void showDateDialog(){
		if(datePickerDialog==null){
			// Created on first use from the year, month and day held at that moment; later opens
			// reuse the same dialog.
			datePickerDialog = new DatePickerDialog(this, dateSetListener, year, month, day);
		}
		datePickerDialog.show();
	}
	
	private void showPopwindow(){
		// A new popup is made on each tap, and its buttons are handled by itemsOnClick.
		menuWindow = new SelectPicPopupWindow(this, itemsOnClick,"拍照","相册","");
		menuWindow.showAtLocation((View) findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result returns early for every request code.
		if(resultCode !=RESULT_OK){
			return;
		}
		switch (requestCode) {
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				// fileAbsolutePath was set in itemsOnClick before the camera started, and the
				// camera writes its image there through EXTRA_OUTPUT.
				if(fileAbsolutePath!=null){
					try {
						BitmapUtils.galleryAddPic(this, fileAbsolutePath);
					
						File fileFolder = new File(fileAbsolutePath).getParentFile();
						if (!fileFolder.exists()) {
							fileFolder.mkdirs();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (TextUtils.isEmpty(fileAbsolutePath)) {
						Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					File imageFile = new File(fileAbsolutePath);
					if (!imageFile.exists()) {
						Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					// The image is read into bytes; an empty array counts as a failure and shows a
					// toast.
					byte[] data1 = BitmapUtils.getBitmap(this,imageFile);
					if (data1.length != 0) {
						BitmapFactory.decodeByteArray(data1, 0, data1.length);
						Bitmap thumb = BitmapUtils.getBitmap(data1, new File(fileAbsolutePath));
						try {
							// Only the name after the last slash is kept, so ".../quarter/123.jpg"
							// becomes FILE_PATH_CACHE + "123.jpg".
							String name = fileAbsolutePath.substring(fileAbsolutePath.lastIndexOf("/") + 1);
							newFile = FILE_PATH_CACHE + name;
							File fileFolder = new File(this.FILE_PATH_CACHE);
							if (!fileFolder.exists()) {// 如果目录不存在，则创建一个目录
								fileFolder.mkdirs();
							}
							// If saving throws, fileCache is set to null, which leads to the
							// failure toast below.
							fileCache = BitmapUtils.saveFile(thumb, newFile);
						} catch (Exception e) {
							fileCache = null;
							e.printStackTrace();
						}
						
						if(fileCache!=null){
							showImage(fileCache);
						}else{
							Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
							return;
						}
					}else{
						Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
				}else{
					Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
					return;
				}
				break;
			case PHOTO_PICKED_WITH_DATA:
				if(data!=null){
					Uri uri = data.getData();
					if (uri == null) {
						Toast.makeText(getApplication(), "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					// The gallery content uri is turned into a filesystem path, so the same
					// byte-reading and saving path as the camera branch can be used.
					String strUriPath = BitmapUtils.getPath(this, uri);
					byte[] faceData = BitmapUtils.getBitmap(this, new File(strUriPath));
					if (faceData == null) {
						Toast.makeText(getApplication(), "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
						return;
					}
					if (faceData.length != 0) {
						Bitmap cacheBitmap = BitmapUtils.getBitmap(faceData, new File(strUriPath));
						String name = strUriPath.substring(strUriPath.lastIndexOf("/") + 1);
						File fileFolder = new File(this.FILE_PATH_CACHE);
						if (!fileFolder.exists()) {// 如果目录不存在，则创建一个目录
							fileFolder.mkdirs();
						}
						newFile = FILE_PATH_CACHE+name;
						try {
							fileCache = BitmapUtils.saveFile(cacheBitmap,newFile);
						} catch (Exception e) {
							fileCache = null;
							e.printStackTrace();
						}
						if(fileCache!=null){
							showImage(fileCache);
						}else{
							Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
							return;
						}
					}else{
						Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case CHOOSE_PET_TYPE:
				// The breed screen returns "name" and "type" extras, and only a non-empty name
				// updates the fields.
				if(!TextUtils.isEmpty(data.getStringExtra("name"))){
					type = data.getStringExtra("name");		
					ext1 = data.getStringExtra("type");		
					typeTv.setText(type);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The path is recorded even if decoding fails, so the upload on confirm still uses the saved
	 * file.
	 */
	private void showImage(File fileCache){
		if(fileCache!=null){
			currentFilePath = fileCache.getAbsolutePath();
			Bitmap bitmap = BitmapFactory.decodeFile(currentFilePath);
			if(bitmap !=null){
				userHeadImg.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Checks run in the order name, breed, birthday and gender; the first empty one shows its
	 * toast and returns false. The name is trimmed, so a name of only spaces fails.
	 */
	private boolean validate(){
		boolean flag = false;
		if(TextUtils.isEmpty(nickNameEdit.getText().toString().trim())){
			ToastUtils.showShortToast(this, "请填写宠物名字!");
			return flag;
		}
		if(TextUtils.isEmpty(typeTv.getText().toString())){
			ToastUtils.showShortToast(this, "请选择宠物品种!");
			return flag;
		}
		if(TextUtils.isEmpty(birthdayTv.getText().toString())){
			ToastUtils.showShortToast(this, "请选择宠物生日!");
			return flag;
		}
		if(TextUtils.isEmpty(sexyTv.getText())){
			ToastUtils.showShortToast(this, "请选择宠物性别!");
			return flag;
		}
		return true;
	}
	
	private void addOrUpadatePet(){
		// The progress dialog is closed in both the failure and success callbacks.
		dialogShow();
		HashMap<String,String> dataMap = new HashMap<String,String>();
		String userId = PreferenceUtils.getPrefString(this, "userId", "");
		dataMap.put("petid", petId);
		dataMap.put("userId", userId);
		dataMap.put("petname", nickNameEdit.getText().toString());
		// The age is always sent as "1", whatever the birthday is.
		dataMap.put("petage", "1");
		dataMap.put("petGender", petGender);
		dataMap.put("petHead", headImageUrl);
		dataMap.put("petType", typeTv.getText().toString());
		dataMap.put("ext1", ext1);
		dataMap.put("petBirthday", birthdayTv.getText().toString());
		// All fields are serialized to one JSON object by Gson and sent as the single "data"
		// parameter.
		String json = TempData.getGson().toJson(dataMap);
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("data", json);
		
		AsyncHttpUtils.loadData(this, HttpRequest.ADD_UPDATE_PET_URL, params, new ValidateCallback(){

			@Override
			public void failure(String error) {
				ToastUtils.showShortToast(AddPetActivity.this, "网络请求失败，请重新操作!");
				dialogDismiss();
			}

			@Override
			public void loginInvalid(String reason) {
				
			}

			@Override
			public void success(String jsonString) {
				dialogDismiss();
				// Both events have an empty payload and are told apart only by their tags.
				EventBus.getDefault().post("", "com.quavitia.refrush_pet_list");
				EventBus.getDefault().post("", "com.quavitia.refrush_pet");
				finish();
				// The tag chooses between the edit and add confirmation messages.
				if(tag==1){
					ToastUtils.showShortToast(AddPetActivity.this, "已成功修改宠物信息!");
				}else{
					ToastUtils.showShortToast(AddPetActivity.this, "已成功添加宠物!");
				}
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			if(validate()){
				// When a new photo exists, the upload runs first and success() continues with
				// addOrUpadatePet using the returned url.
				if(!TextUtils.isEmpty(currentFilePath)){
					// success() and failure() close this dialog, and addOrUpadatePet then opens
					// its own.
					dialogShow();
					upLoadPresenter.uploadPicture(this, new File(currentFilePath));
				}else{
					addOrUpadatePet();
				}
			}
			break;
		case R.id.civ_user_head:
			showPopwindow();
			break;
		case R.id.sexy_layout:
			showGenderDialog();
			break;
		case R.id.pet_type_layout:
			Intent intent = new Intent(this,PetTypeActivity.class);
			// The chosen breed comes back in onActivityResult under CHOOSE_PET_TYPE.
			startActivityForResult(intent, CHOOSE_PET_TYPE);
			break;
		case R.id.birthday_layout:
			showDateDialog();
			break;
		default:
			break;
		}
	}
	
	/** 为弹出窗口实现监听类 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The popup is dismissed before either action is taken.
			menuWindow.dismiss();
			switch (v.getId()) {
				case R.id.btn_take_photo://拍照
					try {
						String path = Environment.getExternalStorageDirectory().toString() + "/quarter";
						if(path!=null){
							File dir = new File(path);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							if(dir!=null){
								// The file is named after the current milliseconds. Its path is
								// saved before the camera starts because onActivityResult reads it
								// from this field, not from the result intent.
								File file = new File(dir, System.currentTimeMillis() + ".jpg");
								if(file!=null){
									fileAbsolutePath = file.getAbsolutePath();
									Uri outputFileUri = Uri.fromFile(file);
									if(outputFileUri!=null){
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
										startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
									}
								}
							}						
						}						
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "相机开启失败..", Toast.LENGTH_SHORT).show();
					}		
					break;
				case R.id.btn_pick_delete://从相册中选择
					try {
						// Picks from external images; the returned uri is handled under
						// PHOTO_PICKED_WITH_DATA.
						final Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
						startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), "您的设备没有相册支持,请安装!", Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
			}
		}	
	};
	
	/**
	 * Writes the picked date back into the fields so that the text shown matches them.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()  {
		@Override
		public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {
			// The text uses month + 1 because the picker's month is zero-based; monthOfYear 0 with
			// dayOfMonth 5 shows as "-1-5" after the year.
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth;	
			updateDate();
		}

		// 当DatePickDialog关闭时，更新日期显示
		private void updateDate() {
			// 在TextView上显示日期
			birthdayTv.setText(year + "-" + (month + 1) + "-" + day);
		}
	};
	
	@Override
	public void success(String json, String filePath) {
		dialogDismiss();
		if(!TextUtils.isEmpty(json)){
			try {
				JSONObject object = new JSONObject(json);
				headImageUrl = object.getString("url");
				addOrUpadatePet();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void failure(String json) {
		dialogDismiss();
		ToastUtils.showShortToast(this, "上传图片失败");
	}
}
