/*
 * Shows the user's profile screen. onCreate registers with EventBus, builds a load-state view,
 * wires the clicks, selects the partner tab and fetches the user details. A successful fetch fills
 * the counts, name, level and avatar, and keeps level and exp for the level screen. The load view
 * moves from START to SUCCESS, EMPTY or FAILURE, and tapping it retries. The two tabs swap lazily
 * created fragments in one container by hiding and showing them, tracked through checkItem and
 * currentFragment. Two tagged EventBus subscribers refresh the data or close the screen. The
 * registration made in onCreate is undone in onDestroy.
 */
package com.quavitia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.entity.ViewStatus;
import com.quavitia.fragment.FilesFragment;
import com.quavitia.fragment.PartnerFragment;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.newpetfile.MemberLevelActivity;
import com.quavitia.protocol.UserDetailsProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.HttpRequest;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;
import com.quavitia.view.LoadDataView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * Implements the click listener itself so that one onClick can dispatch on view id for every row
 * and tab.
 */
public class AccountCenterActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * -1 means no tab is selected yet; 0 is the partner tab and 1 is the files tab, matching the
	 * cases in changeCheck.
	 */
	private int checkItem = -1;
	private TextView partnerTv;
	private TextView filesTv;
	private Fragment partnerFragment;
	private Fragment filesFragment;
	/**
	 * The fragment currently visible in content_layout. It stays null until the first switch,
	 * which makes switchFragment add rather than hide.
	 */
	private Fragment currentFragment;
	private TextView fansCountTv;
	private TextView concernCountTv;
	private CircleImageView headImg;
	private TextView nameTv;
	private TextView levelTv;
	/**
	 * level and exp stay empty strings until a fetch succeeds, so opening the level screen before
	 * that passes empty values.
	 */
	private String level = "";
	private String exp = "";
	private LoadDataView loadDataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_center);
		// Registered before any fetch so that refresh and close events posted afterwards are
		// delivered. onDestroy unregisters it.
		EventBus.getDefault().register(this);
		// The load view's click listener acts as a retry: it resets the view to START and runs the
		// same fetch as onCreate.
		loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.data_layout),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadDataView.changeStatusView(ViewStatus.START);
						getUserDetails();
					}
				});
		// initViews must run before getUserDetails, because the success callback writes into the
		// text views assigned there.
		initViews();
		loadDataView.changeStatusView(ViewStatus.START);
		getUserDetails();
	}

	private void initViews() {
		setTopBackListener();
		setTopTitle("个人中心");

		// 消息按钮
		TextView rightText = (TextView) findViewById(R.id.top_right_textview);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText("消息");
		rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AccountCenterActivity.this, MessageActivity.class);
				startActivity(intent);
			}
		});

		// 功能布局
		LinearLayout granaryLayout = (LinearLayout) findViewById(R.id.granary_layout);
		LinearLayout signLayout = (LinearLayout) findViewById(R.id.sign_layout);
		LinearLayout messageLayout = (LinearLayout) findViewById(R.id.message_layout);
		ImageView granaryImg = (ImageView) findViewById(R.id.granary_img);
		ImageView signImg = (ImageView) findViewById(R.id.sign_img);
		ImageView messageImg = (ImageView) findViewById(R.id.message_img);

		// 伙伴、档案标签及粉丝、关注入口
		partnerTv = (TextView) findViewById(R.id.partner_textview);
		filesTv = (TextView) findViewById(R.id.files_textview);
		LinearLayout fansLayout = (LinearLayout) findViewById(R.id.fans_layout);
		LinearLayout concernLayout = (LinearLayout) findViewById(R.id.concern_layout);
		fansCountTv = (TextView) findViewById(R.id.fans_count);
		concernCountTv = (TextView) findViewById(R.id.concern_count);

		// 头像
		headImg = (CircleImageView) findViewById(R.id.civ_user_head);
		// 昵称
		nameTv = (TextView) findViewById(R.id.name_textview);
		// 等级
		levelTv = (TextView) findViewById(R.id.level_textview);

		// 消息数量
		LinearLayout messageCountLayout = (LinearLayout) findViewById(R.id.message_count_layout);
		TextView messageCountTV = (TextView) findViewById(R.id.message_count_textview);

		LinearLayout levelLayout = (LinearLayout) findViewById(R.id.level_layout);

		fansLayout.setOnClickListener(this);
		concernLayout.setOnClickListener(this);
		filesTv.setOnClickListener(this);
		partnerTv.setOnClickListener(this);
		granaryLayout.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		levelLayout.setOnClickListener(this);
		headImg.setOnClickListener(this);

		// Selects the default tab through the same path as a user tap: onClick calls
		// changeCheck(0), which adds the partner fragment and highlights its label.
		partnerTv.performClick();
	}

	/**
	 * 清除状态
	 */
	private void clearCheck() {
		int normalColor = getResources().getColor(R.color.black_999999);
		partnerTv.setTextColor(normalColor);
		filesTv.setTextColor(normalColor);
	}

	/**
	 * 改变选中状态
	 */
	private void changeCheck(int selected) {
		// Tapping the tab that is already selected does nothing, so no extra fragment transaction
		// is queued.
		if (checkItem != -1 && checkItem == selected)
			return;
		checkItem = selected;
		// Both labels are reset to the normal color first; only the chosen one is then set to the
		// highlight color.
		clearCheck();
		int color = getResources().getColor(R.color.purple_886dae);
		switch (selected) {
		case 0:
			partnerTv.setTextColor(color);
			// Each fragment is created once and kept, so switching back reuses the same instance.
			if (partnerFragment == null) {
				partnerFragment = new PartnerFragment();
			}
			currentFragment = switchFragment(this, R.id.content_layout, currentFragment, partnerFragment);
			break;
		case 1:
			filesTv.setTextColor(color);
			if (filesFragment == null) {
				filesFragment = new FilesFragment();
			}
			currentFragment = switchFragment(this, R.id.content_layout, currentFragment, filesFragment);
			break;
		}
	}

	/**
	 * Returns toFragment so the caller can store it as the new current fragment. Example: with
	 * current null, partner is added. Tapping files hides partner and adds files. Tapping partner
	 * again hides files and shows partner, because it is already added.
	 */
	public static Fragment switchFragment(FragmentActivity activity, int containerViewId, Fragment currentFragment,
			Fragment toFragment) {
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		if (currentFragment == null) { // 把第一个加入
			fragmentTransaction.add(containerViewId, toFragment);
		} else {
			fragmentTransaction.hide(currentFragment);
			if (toFragment.isAdded()) {
				fragmentTransaction.show(toFragment);
			} else {
				fragmentTransaction.add(containerViewId, toFragment);
			}
		}
		// commit() schedules the transaction on the main thread instead of running it immediately.
		fragmentTransaction.commit();
		return toFragment;
	}

	/**
	 * 签到
	 */
	private void doSign() {
		// Every callback below (invalid login, failure, success) dismisses this progress dialog
		// first.
		dialogShow();
		// Falls back to an empty string if no user id has been stored.
		String userId = PreferenceUtils.getPrefString(AccountCenterActivity.this, "userId", "");
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("userid ", userId);
		hashMap.put("latitude", "31.235157");
		hashMap.put("longitude", "121.481302");
		hashMap.put("location", "上海市人民广场");
		AsyncHttpUtils.loadData(AccountCenterActivity.this, HttpRequest.SIGN_URL, hashMap, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {
				dialogDismiss();
			}

			@Override
			public void failure(String msg) {
				// Every failure, whatever msg says, is shown as the "already signed in today"
				// dialog.
				dialogDismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountCenterActivity.this);
				builder.setMessage("您今天已经签过到了...").setPositiveButton("确认", null).create().show();
				return;
			}

			@Override
			public void success(String content) {
				dialogDismiss();
				// An empty response shows nothing. A missing "exp" key makes getString throw
				// JSONException, which is only logged. This local exp shadows the field, so
				// signing in does not change what the level screen receives.
				if (!TextUtils.isEmpty(content)) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(content);
						String exp = jsonObject.getString("exp");
						if (!TextUtils.isEmpty(exp)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(AccountCenterActivity.this);
							builder.setTitle("提示");
							builder.setMessage("签到成功，获取" + exp + "经验值");
							builder.setPositiveButton("确定", null);
							builder.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * super is not called, so the fragment manager's state is not written into the bundle. After
	 * recreation, only the fragments onCreate adds again are present.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onClick(View v) {
		// One intent per click. It is used only by the branches that set a target class; the
		// sign-in and tab branches ignore it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.granary_layout:
			intent.setClass(AccountCenterActivity.this, GranaryActivity.class);
			startActivity(intent);
			break;
		case R.id.sign_layout:
			doSign();
			break;
		case R.id.message_layout:
			intent.setClass(AccountCenterActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.partner_textview:
			changeCheck(0);
			break;
		case R.id.files_textview:
			changeCheck(1);
			break;
		case R.id.fans_layout:
			intent.setClass(AccountCenterActivity.this, FansActivity.class);
			// The same activity serves both lists; tag 0 here and tag 1 in the next case select
			// fans or followed users.
			intent.putExtra("tag", 0);
			startActivity(intent);
			break;
		case R.id.concern_layout:
			intent.setClass(AccountCenterActivity.this, FansActivity.class);
			intent.putExtra("tag", 1);
			startActivity(intent);
			break;
		case R.id.civ_user_head:
			startActivity(new Intent(this, PersonDataActivity.class));
			break;
		case R.id.level_layout:
			intent.setClass(AccountCenterActivity.this, MemberLevelActivity.class);
			// Passes the level and exp strings captured by the last successful fetch.
			intent.putExtra("level", level);
			intent.putExtra("exp", exp);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 获取个人信息
	 */
	private void getUserDetails() {
		// The phone number is appended to the request path, which ends in an empty segment if none
		// is stored.
		String phoneNum = PreferenceUtils.getPrefString(this, "phoneNumbre", "");
		AsyncHttpUtils.loadData(this, "http://api.pets.example:30154/user/findUser/" + phoneNum,
				new HashMap<String, String>(),
				new ValidateCallback() {

					@Override
					public void loginInvalid(String content) {

					}

					@Override
					public void failure(String msg) {
						loadDataView.changeStatusView(ViewStatus.FAILURE);
					}

					@Override
					public void success(String content) {
						// If Gson throws, the catch logs it and finally still shows FAILURE.
						UserDetails userDetails = null;
						try {
							userDetails = TempData.getGson().fromJson(content, UserDetails.class);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// A null parse shows FAILURE, an empty or missing users list shows
							// EMPTY, and otherwise only the first entry is displayed.
							if (userDetails != null) {
								List<UserDetailsProtocol> list = userDetails.users;
								if (list != null && list.size() > 0) {
									loadDataView.changeStatusView(ViewStatus.SUCCESS);
									UserDetailsProtocol protocol = list.get(0);
									// A null first entry leaves SUCCESS showing with the previous
									// texts unchanged.
									if (protocol != null) {
										fansCountTv.setText(String.valueOf(protocol.fansCount));
										concernCountTv.setText(String.valueOf(protocol.gzCount));
										nameTv.setText(protocol.nickname);
										// For example, a level of "3" is shown as "3级".
										levelTv.setText(protocol.level + "级");
										level = protocol.level;
										exp = protocol.exp;
										// The user's city is saved to preferences under
										// "user_city" on each successful fetch.
										PreferenceUtils.setPrefString(AccountCenterActivity.this, "user_city",
												protocol.city);
										// ImageLoader loads the avatar asynchronously with the
										// shared head-image options.
										ImageLoader.getInstance().displayImage(protocol.userHead, headImg,
												TempData.getUserHeadDisplayImageOptions());
									}
								} else {
									loadDataView.changeStatusView(ViewStatus.EMPTY);
								}
							} else {
								// 解析失败或返回为空
								loadDataView.changeStatusView(ViewStatus.FAILURE);
							}
						}
					}
				});
	}

	/**
	 * Gson target for a response shaped as an object holding a "users" array.
	 */
	class UserDetails {
		public List<UserDetailsProtocol> users;
	}

	/**
	 * 刷新页面内容
	 *
	 * @param string
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.refrush_account_center")
	public void refrushMenu(String string) {
		// Runs on the main thread for events posted with this exact tag; the string argument is
		// ignored. The fetch reruns without first resetting the load view to START.
		getUserDetails();
	}

	/**
	 * 关闭页面
	 *
	 * @param string
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.close_account_center")
	public void close(String string) {
		// Finishes the screen when an event arrives with the close tag; the payload is ignored.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so that no further events reach the destroyed
		// activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
