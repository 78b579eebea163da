/*
 * Shows the three shop-opening checks (identity authentication, location check, deposit), each as
 * done or not done from character flags in the "date" extra. Steps not yet done get a click
 * listener that opens the matching screen, and an OK result from that screen switches its icons.
 * Two requests start during onCreate: one loads the authentication record into state, which can
 * change that step's icon and decides where its click leads, and one loads the user's head image.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.AuthenticationActivity;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.permission.PermissionStateActivity;
import com.quavitia.protocol.AuthenticationProtocol;
import com.quavitia.protocol.UserDetailsProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.HttpRequest;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.List;

public class PublishQualificationActivity extends BaseActivity implements
		View.OnClickListener {

	private String date;
	/**
	 * Holds the characters of date; initCertficationState reads indexes 0 to 2, so the extra must
	 * carry at least three characters.
	 */
	private char[] array;

	private ImageView ivAuthentication;
	private ImageView ivLocationCheck;
	private ImageView ivDeposit;
	private ImageView ivAuthenticationState;
	private ImageView ivDepositState;
	private ImageView ivLocationCheckState;
	private ImageView userHeadImage;
	private Context ctx = this;

	/**
	 * Null until getAuthenticationState parses a response; onClick reads it to choose between the
	 * authentication form and the status screen.
	 */
	private AuthenticationProtocol state;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_qualification);

		if (getIntent().getStringExtra("date") != null) {
			date = getIntent().getStringExtra("date");
			array = date.toCharArray();
		}

		// Views are bound first because the state setup and both request callbacks write to them.
		initViews();
		initCertficationState();
		getUserDetailsByUserId();
		getAuthenticationState();
	}

	private void initViews() {

		setTopTitle("开店认证");
		setTopBackListener();

		userHeadImage = (ImageView) findViewById(R.id.civ_user_head);
		ivAuthentication = (ImageView) findViewById(R.id.iv_authentication);
		ivAuthenticationState = (ImageView) findViewById(R.id.iv_authentication_state);
		ivLocationCheck = (ImageView) findViewById(R.id.iv_location_check);
		ivLocationCheckState = (ImageView) findViewById(R.id.iv_location_check_state);
		ivDeposit = (ImageView) findViewById(R.id.iv_deposit);
		ivDepositState = (ImageView) findViewById(R.id.iv_deposit_state);
	}

	// each char of date: '0' means the step is not done yet
	private void initCertficationState() {

		// Any character other than '0' counts as done and attaches no listener; for example, "011"
		// leaves only the authentication step clickable.
		if ('0' == array[0]) {

			ivAuthentication.setImageResource(R.drawable.icon_authentication_neg);
			ivAuthenticationState.setImageResource(R.drawable.icon_certification_neg);
			ivAuthenticationState.setOnClickListener(this);
		} else {
			ivAuthentication.setImageResource(R.drawable.icon_authentication_pos);
			ivAuthenticationState.setImageResource(R.drawable.icon_certification_pos);
		}

		if ('0' == array[1]) {

			ivLocationCheck.setImageResource(R.drawable.icon_address_neg);
			ivLocationCheckState.setImageResource(R.drawable.icon_certification_neg);
			ivLocationCheckState.setOnClickListener(this);
		} else {
			ivLocationCheck.setImageResource(R.drawable.icon_address_pos);
			ivLocationCheckState.setImageResource(R.drawable.icon_certification_pos);

		}

		if ('0' == array[2]) {
			ivDeposit.setImageResource(R.drawable.icon_deposit_neg);
			ivDepositState.setImageResource(R.drawable.icon_pay_neg);
			ivDepositState.setOnClickListener(this);
		} else {
			ivDeposit.setImageResource(R.drawable.icon_deposit_pos);
			ivDepositState.setImageResource(R.drawable.icon_pay_pos);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_authentication_state:
			// With no record yet, the form opens, receiving state even if it is null. Status 0 or
			// 2 opens the status screen with that value; any other status does nothing.
			if (state == null || state.data == null) {
				intent.setClass(ctx, AuthenticationActivity.class);
				intent.putExtra("state", state);
				startActivityForResult(intent, 1002);
			} else {
				if (state.data.status == 0) {
					intent.setClass(ctx, PermissionStateActivity.class);
					intent.putExtra("permission", 0);
					startActivity(intent);
				} else if (state.data.status == 2) {
					intent.setClass(ctx, PermissionStateActivity.class);
					intent.putExtra("permission", 2);
					startActivity(intent);
				}
			}

			break;
		case R.id.iv_location_check_state:
			intent.setClass(ctx, MarketLocationCheckActivity.class);
			startActivityForResult(intent, 1001);
			break;
		case R.id.iv_deposit_state:
			intent.setClass(ctx, ShopGradeListActivity.class);
			startActivityForResult(intent, 1003);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed child screens leave every icon as it was.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {

		case 1001:
			ivLocationCheck.setImageResource(R.drawable.icon_address_pos);
			ivLocationCheckState.setImageResource(R.drawable.icon_certification_pos);
			// The location step is disabled once confirmed, so it cannot be reopened.
			ivLocationCheckState.setEnabled(false);
			break;

		case 1002:
			ivAuthenticationState.setImageResource(R.drawable.icon_under_review);
			// The listener stays attached, so a later tap goes through onClick with whatever state
			// holds.
			ivAuthenticationState.setOnClickListener(this);
			break;

		case 1003:
			// Unlike case 1001, the deposit state view is not disabled here.
			ivDeposit.setImageResource(R.drawable.icon_deposit_pos);
			ivDepositState.setImageResource(R.drawable.icon_pay_pos);
			break;
		}
	}

	// 获取认证状态
	private void getAuthenticationState() {
		// The stored user id is formatted into the request path; a missing id yields an empty
		// segment.
		String url = String.format("http://www.market-server.example:30153/userverify_v2/detail/%s",
				PreferenceUtils.getPrefString(this, "userId", ""));
		AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {
			}

			@Override
			public void failure(String content) {
			}

			@Override
			public void success(String content) {
				// Parse errors are printed and swallowed; the finally block then works with
				// whatever state holds, which stays null on a first failed parse.
				try {
					state = TempData.getGson().fromJson(content,
							AuthenticationProtocol.class);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (state != null && state.data != null) {
						// Statuses 0 and 2 both show the under-review icon and attach the
						// listener, even when the date flag marked this step done.
						if (state.data.status == 0) {
							ivAuthenticationState.setImageResource(R.drawable.icon_under_review);
							ivAuthenticationState.setOnClickListener(PublishQualificationActivity.this);
						} else if (state.data.status == 2) {
							ivAuthenticationState.setImageResource(R.drawable.icon_under_review);
							ivAuthenticationState.setOnClickListener(PublishQualificationActivity.this);
						}

					}
				}
			}
		});
	}

	/**
	 * Gson target for the user query response; only the first entry's head image is used.
	 */
	class UserDetails {
		public List<UserDetailsProtocol> users;
	}

	private void getUserDetailsByUserId() {
		// QUERY_USER with the stored user id appended directly.
		String url = HttpRequest.QUERY_USER + PreferenceUtils.getPrefString(ctx, "userId", "");
		AsyncHttpUtils.loadData(PublishQualificationActivity.this, url, null,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String content) {

					}

					@Override
					public void failure(String content) {

					}

					@Override
					public void success(String content) {
						UserDetails userDetails = null;
						try {
							userDetails = TempData.getGson().fromJson(content,
									UserDetails.class);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (userDetails != null) {
								List<UserDetailsProtocol> users = userDetails.users;
								// A null or empty user list leaves the head image unchanged.
								if (users != null && users.size() > 0) {
									UserDetailsProtocol fUser = users.get(0);
									if (fUser != null) {
										ImageLoader.getInstance().displayImage(
												fUser.userHead, userHeadImage,
												TempData.getUserHeadDisplayImageOptions());
									}
								}
							}
						}
					}
				});
	}

	//缴纳保证金
	private void payDeposit() {
		String userid = PreferenceUtils.getPrefString(ctx, "userId", "");

		String PAY_URL = String.format("http://www.market-server.example:30153/auction_v1/checkdeposit"
					, userid);
		AsyncHttpUtils.loadData(ctx, PAY_URL, null, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {

			}

			@Override
			public void failure(String content) {
				new AlertDialog.Builder(ctx).setMessage(content)
						.setPositiveButton("确认", null);
			}

			@Override
			public void success(String content) {
				PayDepositResult result = TempData.getGson().fromJson(content, PayDepositResult.class);
				if (result != null) {
					ivDeposit.setImageResource(R.drawable.icon_deposit_pos);
					ivDepositState.setImageResource(R.drawable.icon_pay_pos);
					ivDepositState.setEnabled(false);
				}
			}
		});
	}
	class PayDepositResult {
		String msg;
		boolean success;
	}
}
