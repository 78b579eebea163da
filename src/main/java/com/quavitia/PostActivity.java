/*
 * Builds a new post from the user's text and one photo or video chosen through a popup, then sends
 * both to SelectPetActivity. Photos from the camera or gallery go through a square crop into the
 * cache directory, are re-encoded into a post folder under internal files, and are previewed on
 * the add button. Videos are recorded with limits and copied into the same folder. Each step runs
 * in another activity and returns through onActivityResult, so uriFilePath, fileCache and
 * selectTag carry state between steps and are kept across recreation through the instance state.
 * The activity finishes when SelectPetActivity reports success.
 */
package com.quavitia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavitia.protocol.PostProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.ToastUtils;
import com.quavitia.view.SelectPicPopupWindow;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * @Describe: PostActivity.java
 * @Function:: 发帖这里是拍照片或者视频
 */
public class PostActivity extends BaseActivity {

	private TextView rightText;
    private EditText inputEdit;
	private ImageView addPic;
	private Context ctx = this;
	private SelectPicPopupWindow menuWindow; // 自定义的拍照/相册/视频选择弹出框
	//用于处理拍摄视频和照片返回的请求码
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PHOTO_PICKED_WITH_DATA_REQUEST_CODE = 200;
	private static final int TAKE_VIDEO_ACTIVITY_REQUEST_CODE = 300;
	private static final int SELECT_POST_CODE = 400;
	
	/**
	 * The attachment to post: first the crop target in the cache directory, then replaced by the
	 * copy under POST_CACHE_PATH; its suffix decides the post type.
	 */
	private File fileCache;
	private String destFilePath;
	private String POST_CACHE_PATH;
	/**
	 * Absolute path the camera was asked to write to, under the external quarter directory.
	 */
	private String uriFilePath;
	/**
	 * Read after cropping to choose between saveCaptureToCache and savePickToCache; recording a
	 * video does not change it.
	 */
	private int selectTag = -1; // 1：拍照；2：相册
	/**
	 * Sent as post.type: "1" for a path ending in jpg, "2" for one ending in mp4; any other suffix
	 * keeps the previous value.
	 */
	private String type = "0";
	private PostProtocol.Post post = new PostProtocol.Post();

	/**
	 * 摄像头或相册按钮监听事件
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup is dismissed before the choice is handled, so it closes even when the
			// chosen app cannot be started.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo: // 拍照按钮
				// MediaStore.ACTION_IMAGE_CAPTURE：启动相机程序拍照
				try {
					String dcrim = Environment.getExternalStorageDirectory().toString() + "/quarter";
					if (dcrim != null) {
						File filePath = new File(dcrim);
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						if (filePath != null) {
							// The file name is the current time in milliseconds, so each capture
							// gets a new file; its path is kept in uriFilePath so onActivityResult
							// can find the photo.
							File file = new File(filePath, System.currentTimeMillis() + ".jpg");
							if (file != null) {
								uriFilePath = file.getAbsolutePath();						
								Uri imageFileUri = Uri.fromFile(file);
								if (imageFileUri != null) {
									// 标记图片来源为拍照
									selectTag = 1;
									Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// 输出值
									cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
									// 用于处理返回的请求码
									startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
								}
							}
						}
					}
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "相机开启失败..",Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_pick_delete: // 从相册中选择
				try {
					// Marks the later crop result as a gallery image.
					selectTag = 2;
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
					startActivityForResult(intent,PHOTO_PICKED_WITH_DATA_REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					// 没有找到相册
					Toast.makeText(getApplicationContext(), "您的设备没有相册支持,请安装!",Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.btn_take_video:  //拍摄视频
				 try {
					 //拍摄视频文件存放目录
					String dcrim = Environment.getExternalStorageDirectory().toString() + "/quarter";
					if (dcrim != null) {
						File filePath = new File(dcrim);
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						if (filePath != null) {
							File file = new File(filePath, System.currentTimeMillis() + ".mp4");
							if (file != null) {
								uriFilePath = file.getAbsolutePath();						
								Uri videoFileUri = Uri.fromFile(file);
								if (videoFileUri != null) {
									 Intent videoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
									
									 //用于输出到指定路径下
									 videoIntent.putExtra(MediaStore.EXTRA_OUTPUT,videoFileUri);
									
									 //限定拍摄视频画质,0最低，1高。
									 videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
									 
									 //限定拍摄视频时间,10s
									 videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
									 
									 // EXTRA_FINISH_ON_COMPLETION asks the recorder to return as
									 // soon as recording ends; the size cap below, 3145728 bytes,
									 // is 3 × 1024 × 1024.
									 videoIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
									
									 //限定视频文件大小为3M以下
									 videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3145728);
									
									 //拍摄结束后在onActivityResult()中处理返回结果
									 startActivityForResult(videoIntent,TAKE_VIDEO_ACTIVITY_REQUEST_CODE);
								}
							}
						}
					}
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "相机开启失败..",Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending step after the activity was recreated while the camera, picker or
		// cropper was in front; the keys match onSaveInstanceState.
		if (savedInstanceState != null) {
			uriFilePath = savedInstanceState.getString("uriFilePath");
			String cachePath = savedInstanceState.getString("fileCache");
			if (cachePath != null) {
				fileCache = new File(cachePath);
			}
			selectTag = savedInstanceState.getInt("selectTag", -1);
		}
		setContentView(R.layout.activity_post);
		initParams();
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uriFilePath", uriFilePath);
		if (fileCache != null) {
			outState.putString("fileCache", fileCache.getAbsolutePath());
		}
		outState.putInt("selectTag", selectTag);
	}
	
	private void initParams() {
		// Folder for final attachments in internal storage; the trailing slash lets file names be
		// appended directly.
		POST_CACHE_PATH = this.getFilesDir().getAbsolutePath()+"/post/";
	}
	
	private void initViews() {
		setTopBackListener();   //返回键
		setTopTitle("发帖");
		//输入发布的内容
		inputEdit = (EditText) findViewById(R.id.input_edit);
		
		//拍摄和选择显示按钮
		addPic = (ImageView) findViewById(R.id.btn_add_pic);
		addPic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopwindow();
			}
		});
		
		//右上角next
		rightText = (TextView) findViewById(R.id.top_right_textview);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText("继续");
		rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A post needs an attachment. With neither text nor file the user is asked for
				// content, and with text but no file the user is asked for a picture.
				if((fileCache == null || TextUtils.isEmpty(fileCache.getAbsolutePath())) && TextUtils.isEmpty(inputEdit.getText().toString().trim())){
					ToastUtils.showLongToast(PostActivity.this, "请填写内容");
					return;
				} else {
					if (fileCache == null ||
					TextUtils.isEmpty(fileCache.getAbsolutePath())) {
						ToastUtils.showLongToast(PostActivity.this, "请选择图片");
						return;
					} else {
						//首先去判断选择的是照片还是视频
						if (fileCache.getAbsolutePath().endsWith("jpg")) {
							type = "1";
						} else if(fileCache.getAbsolutePath().endsWith("mp4")) {
							type = "2";
						}
						post.type = type;
						post.filePath.clear();
						// filePath is cleared first, so the Post holds only the current attachment
						// even when this button is pressed again.
						post.filePath.add(fileCache.getAbsolutePath());   //此处只需要传入一张照片的文件路径
						post.shuoshuo = inputEdit.getText().toString().trim();
						Intent intent = new Intent(PostActivity.this,SelectPetActivity.class);
						intent.putExtra("post", post);
						// SelectPetActivity's OK result arrives as SELECT_POST_CODE and finishes
						// this screen.
						startActivityForResult(intent, SELECT_POST_CODE);
					}
				}
			}
		});
	}

	// 显示拍照/相册/视频选择弹出框
	private void showPopwindow() {
		// 实例化SelectPicPopupWindow
		menuWindow = new SelectPicPopupWindow(PostActivity.this,itemsOnClick,"拍照","相册","视频");
		// 显示窗口,Gravity属性决定了popupWindow显示位置（上下左右）
		menuWindow.showAtLocation((View) findViewById(R.id.post_layout),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	//用户拍摄照片或视频后，都会调用这个回调方法
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed step is ignored, and fileCache and the preview stay as they
        // were.
        if (resultCode != RESULT_OK) {
			return;
		}
        switch (requestCode) {
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: 
				// 拍照完成后加入相册并进行裁剪
				if (uriFilePath != null) {
					try {
						// Registers the photo with the gallery; any exception here is swallowed so
						// cropping still goes ahead.
						BitmapUtils.galleryAddPic(this, uriFilePath);
						File f = new File(uriFilePath);
						if (!f.exists()) {
							f.getParentFile().mkdirs();
						}
					} catch (Exception e) {
					}
					if (TextUtils.isEmpty(uriFilePath)) {
						Toast.makeText(getApplication(), "拍照失败, 请稍候再试...",
								Toast.LENGTH_LONG).show();
					} else {
						// The crop writes to a new cache file named by the current time, and
						// fileCache points at it so the REQUEST_CROP branch can find the result.
						fileCache = new File(getCacheDir(), System.currentTimeMillis()+ ".jpg");
						startPhotoZoom(Uri.fromFile(new File(uriFilePath)),
								Uri.fromFile(fileCache));
					}
				} else {
					Toast.makeText(getApplication(), "拍照失败, 请稍候再试...",
							Toast.LENGTH_LONG).show();
				}
				break;
			case PHOTO_PICKED_WITH_DATA_REQUEST_CODE:  //从相册中选取一张照片
				if (data != null) {
					// The picked image is cropped straight from its content Uri; when data itself
					// is null nothing happens.
					Uri uri = data.getData();
					if (uri == null) {
						Toast.makeText(getApplication(), "选择图片失败, 请稍候再试...",Toast.LENGTH_LONG).show();
					} else {
						fileCache = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
						startPhotoZoom(uri, Uri.fromFile(fileCache));
					}
				}
				break;
			case TAKE_VIDEO_ACTIVITY_REQUEST_CODE:  //录制视频，type是mp4
				if (uriFilePath != null) {
					try {
						BitmapUtils.galleryAddPic(this, uriFilePath);
						File f = new File(uriFilePath);
						if (!f.exists()) {
							f.getParentFile().mkdirs();
						}
					} catch (Exception e) {
					}
					if (TextUtils.isEmpty(uriFilePath)) {
						Toast.makeText(getApplication(), "录像失败, 请稍候再试...",Toast.LENGTH_LONG).show();
					} else {
						// Videos skip cropping and are copied straight into POST_CACHE_PATH.
						saveVideoToCache(uriFilePath);
					}
				} else {
					Toast.makeText(getApplication(), "录像失败, 请稍候再试...",Toast.LENGTH_LONG).show();
				}
				break;
			case SELECT_POST_CODE:   //选中的宠物回调数据
				finish();
				break;
			// Reached only after a successful crop. The preview is drawn from the cropped cache
			// file before it is re-encoded into the post folder, and that copy then replaces
			// fileCache.
			case Crop.REQUEST_CROP:    //裁切后的回调位置
				showImage(fileCache);
				if (selectTag==1) { 
					//从相机中获取图片，存放缓存中
					saveCaptureToCache(fileCache.getAbsolutePath());
				} else {
					savePickToCache(fileCache.getAbsolutePath());
				}
				break;

		default:
			break;
		}
        
    }

	private void startPhotoZoom(Uri uri, Uri tmpUri) {
		// asSquare fixes a 1:1 aspect and withAspect gives the same 400:400 ratio; the cropper
		// writes to tmpUri and reports back with Crop.REQUEST_CROP.
		Crop.of(uri, tmpUri).withAspect(400,400).asSquare().start(this);
	}
	
	//拍摄照片裁剪后保存进缓存文件夹
	private void saveCaptureToCache(String uriFilePath) {
		File f = new File(uriFilePath);
		if (!f.exists()) {
			Toast.makeText(getApplication(), "拍照失败, 请稍候再试...",
					Toast.LENGTH_LONG).show();
			return;
		}
		byte[] photoByte = BitmapUtils.getBitmap(this, f);
		if (photoByte.length == 0) {
			Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG)
					.show();
			return;
		}
		Bitmap bitmap = BitmapUtils.getBitmap(photoByte, new File(uriFilePath));
		try {
			// Keeps the name after the last slash: /cache/123.jpg gives 123.jpg, which is stored
			// as POST_CACHE_PATH + 123.jpg.
			String filename = uriFilePath.substring(
					uriFilePath.lastIndexOf("/") + 1, uriFilePath.length());
			destFilePath = POST_CACHE_PATH + filename;
			File f1 = new File(POST_CACHE_PATH);
			if (!f1.exists()) {
				f1.mkdirs();
			}
			// On success fileCache moves to the saved copy; if saveFile throws, fileCache keeps
			// the cropped cache file.
			fileCache = BitmapUtils.saveFile(bitmap,destFilePath);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		if (fileCache == null) {
			Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG)
					.show();
		}
	}
	
	// 裁切后页保存照片进缓存文件夹
	private void savePickToCache(String UriFilePath) {
		File f = new File(UriFilePath);
		byte[] temp = BitmapUtils.getBitmap(this, f);
		if (temp == null) {
			Toast.makeText(getApplication(), "选择图片失败, 请稍候再试...",Toast.LENGTH_LONG).show();
			return;
		}
		if (temp.length == 0) {
			Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG)
					.show();
			return;
		}
		Bitmap b = BitmapUtils.getBitmap(temp, new File(UriFilePath));
		String filename = UriFilePath.substring(
				UriFilePath.lastIndexOf("/") + 1, UriFilePath.length());
		File f1 = new File(POST_CACHE_PATH);
		if (!f1.exists()) {
			f1.mkdirs();
		}
		destFilePath = POST_CACHE_PATH + filename;
		try {
			fileCache = BitmapUtils.saveFile(b, destFilePath);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		if (fileCache == null) {
			Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG)
					.show();
		}
	}
	
	private void saveVideoToCache(String uriFilePath) {
		File f = new File(uriFilePath);
		if (!f.exists()) {
			Toast.makeText(this, "录像失败, 请稍候再试...",Toast.LENGTH_LONG).show();
			return;
		}
		// The bytes are read only to check that the recording is non-empty; copyFile then copies
		// the file by path.
		byte[] photoByte = BitmapUtils.getVideoStream(this, f);
		if (photoByte.length == 0) {
			Toast.makeText(this, "选择录像失败, 请稍候再试...", Toast.LENGTH_LONG)
					.show();
			return;
		}
		try {
			String filename = uriFilePath.substring(
					uriFilePath.lastIndexOf("/") + 1, uriFilePath.length());
			destFilePath = POST_CACHE_PATH + filename;
			File f1 = new File(POST_CACHE_PATH);
			if (!f1.exists()) {
				f1.mkdirs();
			}
			fileCache = BitmapUtils.copyFile(uriFilePath,destFilePath);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		if (fileCache != null) {
			// The video preview is shown here, since videos never reach the REQUEST_CROP branch.
			showImage(fileCache);
		} else {
			Toast.makeText(this, "选择录像失败, 请稍候再试...", Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * Picks decoding by suffix: jpg or jpeg paths are decoded at a requested 400 × 400, and mp4
	 * paths get a MICRO_KIND video thumbnail; other suffixes leave the button image unchanged.
	 */
	private void showImage(File destFile) {
		if (destFile != null) {
			String filePath = destFile.getAbsolutePath();
			Bitmap bitmap = null;
			if (filePath.endsWith("jpg") || filePath.endsWith("jpeg")) {
				bitmap = BitmapUtils.getSmallBitmap(filePath, 400, 400);
				if (bitmap != null) {
					addPic.setImageBitmap(bitmap);
				}
			} else if (filePath.endsWith("mp4")) {
				bitmap = BitmapUtils.getVideoThumbnail(filePath,400, 400,MediaStore.Images.Thumbnails.MICRO_KIND);
				if (bitmap != null) {
					addPic.setImageBitmap(bitmap);
				}
			}
		}
	}
	
}
