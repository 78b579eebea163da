/*
 * Entry screen that either plays a fade animation or shows a five-page image guide, chosen by the
 * "isFirstTime" preference, and then opens MainActivity. Before either path, doLogin sends a login
 * request built from stored credentials whenever a user id is saved. Its result only posts two
 * EventBus refresh events or shows an error toast. The guide decodes bitmaps and builds pages the
 * same way the tips screen does. Touching its last page stores isFirstTime as false and posts
 * runnable, which opens MainActivity after 300 ms. onDestroy recycles every bitmap held in
 * bitmapList.
 */
package com.quavitia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quavitia.protocol.UserInfoProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.tencent.android.tpush.XGPushConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

/*
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity implements Animation.AnimationListener {

	private ViewPager viewPager;// 页卡内容

	// 包含页
	private int[] resArray = new int[] { R.drawable.welcome_page_01,
			R.drawable.welcome_page_02, R.drawable.welcome_page_03,
			R.drawable.welcome_page_04, R.drawable.welcome_page_05 };

	private List<View> viewList = new ArrayList<View>(resArray.length);
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>(resArray.length);
	private int widthPixels;
	private int height;

	/**
	 * Read only in onCreate, to choose between the animation and the guide.
	 */
	private boolean isFirstTime;

	private ImageView imageView;
	private Animation alphaAnimation;
	/**
	 * Push token from XGPushConfig, sent with the login request.
	 */
	public String token;

	/**
	 * Must run before the guide pages are built: index i of bitmapList becomes the bitmap for
	 * resArray[i], scaled to screen width.
	 */
	public void createBitmaps() {
		for (int i = 0; i < resArray.length; i++) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), resArray[i], options);
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			widthPixels = dm.widthPixels;
			// Same aspect-ratio scaling as in setImageView; integer division truncates the height.
			height = widthPixels * imageHeight / imageWidth;

			Bitmap orBitmap = BitmapUtils.decodeSampledBitmapFromResource(
					getResources(), resArray[i], widthPixels, height);

			bitmapList.add(orBitmap);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing preference and a stored true both lead to the guide; only a stored false goes
		// to the fade animation. The login attempt happens in every branch.
		if (PreferenceUtils.contains(this, "isFirstTime")) {
			isFirstTime = PreferenceUtils.getPrefBoolean(this, "isFirstTime",
					true);
			if (!isFirstTime) {
				doLogin();
				showLoadAnim();
			} else {
				doLogin();
				showGuide();
			}
		} else {
			doLogin();
			showGuide();
		}
	}

	private Handler mHandler = new Handler();
	/**
	 * Opens MainActivity and closes this screen. The remove call drops copies still queued by
	 * other touch events of the same gesture, since every event on the last page posts this
	 * runnable again.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			WelcomeActivity.this.finish();
			mHandler.removeCallbacks(runnable);
		}
	};

	// 判断是否登录过
	private void doLogin() {
		// Login is attempted only when a non-empty userId is stored. The phone number and password
		// come from preferences under the keys "phoneNumbre" and "passWord".
		String prefUserId = PreferenceUtils.getPrefString(this, "userId", "");
		if (!TextUtils.isEmpty(prefUserId)) {
			token = XGPushConfig.getToken(getApplicationContext());
			String phoneNumber = PreferenceUtils.getPrefString(this, "phoneNumbre", "");
			String pwd = PreferenceUtils.getPrefString(this, "passWord", "");
			HashMap<String, String> log = new HashMap<String, String>();
			log.put("phoneNumber",phoneNumber);
			log.put("passWord", pwd);
			log.put("platform", "Android");
			log.put("token", token);
			String url = String.format("http://api.example:30154/user/login");
			AsyncHttpUtils.loadData(this, url, log, new ValidateCallback() {

				// Both loginInvalid and failure are empty, so on those outcomes the screen carries
				// on with no message.
				@Override
				public void loginInvalid(String message) {

				}

				@Override
				public void failure(String message) {
				}

				@Override
				public void success(String content) {
					UserInfoProtocol userInfoProtocol = null;
					try {
						// A parse failure is printed and leaves userInfoProtocol null. The finally
						// block treats that the same as a reply without data and shows the error
						// toast.
						userInfoProtocol = TempData.getGson().fromJson(content, UserInfoProtocol.class);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
					if(userInfoProtocol!=null&&userInfoProtocol.data != null){
						// Posts an empty payload under two tags, so subscribers registered for
						// those tags can refresh.
						EventBus.getDefault().post("", "com.quavitia.refrush_goods_details");
						EventBus.getDefault().post("", "com.quavitia.refrush_shopcar_count");	
					} else{
						ToastUtils.showShortToast(WelcomeActivity.this, "请求数据出错......");
					}
					}
				}
			});
		}
	}

	private void showLoadAnim() {
		setContentView(R.layout.activity_load);
		imageView = (ImageView) this.findViewById(R.id.loading_imageview);
		doAnimation();
	}

	private void doAnimation() {
		try {
			// If loading or starting the animation throws, the catch opens MainActivity directly
			// so the loading screen does not stay up.
			alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_alpha);
			alphaAnimation.setFillEnabled(true);
			// Fill-after keeps the image at the animation's final state until the activity leaves.
			alphaAnimation.setFillAfter(true);
			imageView.setAnimation(alphaAnimation);
			alphaAnimation.setAnimationListener(this);
			alphaAnimation.start();
		} catch (Exception e) {
			startActivity(new Intent(this, MainActivity.class));
			this.finish();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of the fade is the normal way from the loading screen to MainActivity.
		startActivity(new Intent(this, MainActivity.class));
		this.finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	private void showGuide() {
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		setContentView(R.layout.activity_welcome);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		createBitmaps();
		for (int i = 0; i < resArray.length; i++) {
			View view = getLayoutInflater()
					.inflate(R.layout.welcome_page, null);
			setImageView(view, i);
			viewList.add(view);
		}

		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return (arg0 == arg1);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		};

		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void setImageView(View view, int i) {
		ImageView imageview = (ImageView) view.findViewById(R.id.welcome_page);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resArray[i], options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPixels = dm.widthPixels;
		// Full screen width at the image's aspect ratio: a 720x1280 image on a 1080-pixel screen
		// gives a height of 1080 * 1280 / 720 = 1920.
		height = widthPixels * imageHeight / imageWidth;

		ViewGroup.LayoutParams params = imageview.getLayoutParams();
		params.width = widthPixels;
		params.height = height;
		imageview.setLayoutParams(params);

		// Uses the bitmap prepared by createBitmaps and falls back to a fresh decode only when
		// that entry is null.
		if (bitmapList.size() > i && bitmapList.get(i) != null) {
			imageview.setImageBitmap(bitmapList.get(i));
		} else {
			Bitmap orBitmap = BitmapUtils.decodeSampledBitmapFromResource(
					getResources(), resArray[i], widthPixels, height);
			imageview.setImageBitmap(orBitmap);
			bitmapList.set(i, orBitmap);
		}

		// Touching the last page ends the guide
		if (i == resArray.length - 1) {
			imageview.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Stored before launching, so the next start takes the animation path instead
					// of the guide.
					PreferenceUtils
							.setPrefBoolean(WelcomeActivity.this, "isFirstTime" , false);
					mHandler.postDelayed(runnable, 300);
					// Returning false leaves the touch unconsumed. Each further event of the
					// gesture, such as move and up, reaches this listener and posts runnable
					// again.
					return false;
				}

			});
		}

	}

	@Override
	protected void onDestroy() {
		// Frees the pixel memory of every decoded guide bitmap before the activity is torn down;
		// null entries are skipped.
		if (bitmapList != null) {
			for (int i = 0; i < bitmapList.size(); i++) {
				if (bitmapList.get(i) != null) {
					bitmapList.get(i).recycle();
				}
			}
		}
		super.onDestroy();
	}

}
