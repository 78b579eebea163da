/*
 * Shows the user's wallet balances and transaction log, and lets them top up through Alipay.
 * getData fetches the wallet detail for the stored userId, fills the balance labels, and refills
 * the list that backs MyAdapter. A top-up starts with the amount confirmed in RechargeDialog.
 * generateOrder submits it for an order number, and payOrder exchanges that number for payment
 * info. If payment is still needed, pay runs the Alipay task on a worker thread, and mHandler
 * receives the result on the main thread and refreshes on success. The shop menu dialog's upgrade
 * button calls getCurGrade, which opens either the upgrade screen or the grade list depending on
 * the server reply.
 */
package com.quavitia.granary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quavitia.BaseActivity;
import com.quavitia.GranaryDescActivity;
import com.quavitia.R;
import com.quavitia.RechargeListActivity;
import com.quavitia.entity.ViewStatus;
import com.quavitia.market.activity.CloseShopActivity;
import com.quavitia.market.activity.ShopGradeListActivity;
import com.quavitia.market.activity.UpgradeShopActivity;
import com.quavitia.protocol.BaseProtocol;
import com.quavitia.protocol.GranaryProtocol;
import com.quavitia.protocol.GranaryProtocol.Log;
import com.quavitia.util.PayResult;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.RechargeDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GranaryActivity extends BaseActivity implements OnClickListener {

	/**
	 * Message `what` value that pay() sets and mHandler matches to recognise an Alipay result.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Alias for the activity, used inside anonymous listeners and callbacks where `this` would
	 * mean the inner object.
	 */
	private Context ctx = this;

	private RelativeLayout rl_granary_love;
	private RelativeLayout rl_granary_sponsor;
	private RelativeLayout rl_granary_gift;
	
	private TextView topRight;
	
	private TextView granaryTv;
	private TextView countTv;
	private TextView shopMoney;
	private TextView bidMoney;
	private TextView chongzhi;
	private TextView tixian;
	private TextView tv_love;
	private TextView tv_sponsor;
	private TextView tv_gift;
	
	private LoadDataView loadDataView;
	private ListView mListView;
	private MyAdapter myAdapter;
	/**
	 * The same instance is handed to MyAdapter, so getData must clear and refill it in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private List<Log> list;

	private RechargeDialog rechargeDialog;
	private AlertDialog alertDialog;

	private String orderNo;
	/**
	 * Set only in getCurGrade's success callback, and only when the reply contains grade data.
	 */
	private CurGradeResult   curGrade;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_granary);
		// Tapping the load view (for example after an error) resets it to the loading state and
		// requests the wallet again.
		loadDataView = QtloverUtils.initLoadDataView(this,
				findViewById(R.id.load_layout), new OnClickListener() {

					@Override
					public void onClick(View v) {
						loadDataView.changeStatusView(ViewStatus.START);
						getData();
					}
				});
		initViews();
		loadDataView.changeStatusView(ViewStatus.START);
		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first launch this runs right after onCreate, so the wallet is requested twice; later
		// it refreshes balances whenever the user returns, such as after a recharge screen.
		getData();
	}

	// 初始化组件
	private void initViews() {
		// 标题栏
		setTopBackListener();
		setTopTitle("粮仓");

		rl_granary_love = (RelativeLayout) findViewById(R.id.rl_granary_love);
		rl_granary_love.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GranaryActivity.this, RechargeLoveActivity.class));
			}
		});

		rl_granary_sponsor = (RelativeLayout)findViewById(R.id.rl_granary_sponsor);
		rl_granary_sponsor.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GranaryActivity.this, FundSponsorActivity.class));
			}
		});
		
		rl_granary_gift = (RelativeLayout) findViewById(R.id.rl_granary_gift);
		rl_granary_gift.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GranaryActivity.this, GiftActivity.class));
			}
		});

		tv_love = (TextView)findViewById(R.id.tv_love);
		tv_sponsor = (TextView)findViewById(R.id.tv_sponsor);
		tv_gift = (TextView)findViewById(R.id.tv_gift);
		
		
		topRight = (TextView) findViewById(R.id.top_right_textview);
		topRight.setText("充值记录");
		topRight.setVisibility(View.VISIBLE);
		topRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GranaryActivity.this,RechargeListActivity.class));
			}
		});

		granaryTv = (TextView) findViewById(R.id.granary_textview);

		countTv = (TextView) findViewById(R.id.count_textview);
		shopMoney = (TextView) findViewById(R.id.shop_money);
		bidMoney = (TextView) findViewById(R.id.bid_money);
		chongzhi = (TextView) findViewById(R.id.chongzhi);
		tixian = (TextView) findViewById(R.id.tixian);
		mListView = (ListView) findViewById(R.id.listview);
		// The adapter starts empty; rows appear only after getData receives a non-empty log list.
		list = new ArrayList<Log>();
		myAdapter = new MyAdapter(list);
		mListView.setAdapter(myAdapter);

		granaryTv.setOnClickListener(this);
		chongzhi.setOnClickListener(this);
		tixian.setOnClickListener(this);
		shopMoney.setOnClickListener(this);

		// 充值dialog创建
		rechargeDialog = new RechargeDialog.Builder(this)
				.setPositiveButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (rechargeDialog.isShowing()) {
							rechargeDialog.cancel();
						}
					}
				}, new RechargeDialog.OnConfirmClickListener() {
					@Override
					public void onConfirm(String money) {
						generateOrder(money);

					}
				})
				.setNegativeButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (rechargeDialog.isShowing()) {
							rechargeDialog.cancel();
						}
					}
				}).create();

		
		// The shop menu view is inflated once and wrapped in alertDialog, which the shop_money
		// label opens from onClick.
		View contentView = LayoutInflater.from(ctx).inflate(R.layout.menu_shop, null);
		contentView.findViewById(R.id.btn_upgrade_shop).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCurGrade();
			}
		});
		contentView.findViewById(R.id.btn_close_shop).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ctx,CloseShopActivity.class));
			}
		});
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// alertDialog is assigned at the end of initViews, before any button in this view
				// can be tapped.
				alertDialog.dismiss();
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		alertDialog = builder.setView(contentView).create();
	}

	private void getCurGrade(){
		// With no stored userId the default is empty, so the request path ends in a bare slash.
		String userId = PreferenceUtils.getPrefString(ctx, "userId", "");
		String	reqUrl = String.format("http://api.granary.example:30153/auction_v1/usergrade/%s", userId);
		AsyncHttpUtils.loadData(ctx, reqUrl, null,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String msg) {
					}

					// Any failure reply sends the user to the grade list instead of the upgrade
					// screen.
					@Override
					public void failure(String err_code) {
						Intent intent = new Intent(ctx, ShopGradeListActivity.class);
						startActivity(intent);
					}

					@Override
					public void success(String result) {
						// A reply that parses to null or has no data opens nothing and leaves
						// curGrade unchanged.
						CurGradeResult grade = TempData.getGson().fromJson(result, CurGradeResult.class);
						if(grade != null && grade.data != null){
							curGrade = grade;
							Intent intent = new Intent(ctx, UpgradeShopActivity.class);
							startActivity(intent);
						}
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from request 1001, the GranaryDescActivity opened from the
		// granary label, closes this screen; other results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				finish();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches the four labels registered with `this` in initViews; other ids fall through.
		switch (v.getId()) {
		case R.id.granary_textview:
			Intent intent = new Intent(this, GranaryDescActivity.class);
			startActivityForResult(intent, 1001);
			break;
		case R.id.chongzhi:
			rechargeDialog.show();
			break;
		case R.id.tixian:
			ToastUtils.showLongToast(ctx, "即将上线");
			break;
		case R.id.shop_money:
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	// 获取数据
	private void getData() {
		String userId = PreferenceUtils.getPrefString(this, "userId", "");
		HashMap<String, String> hashMap = new HashMap<String, String>();
		String url = String.format("http://api.granary.example:30153/wallet_v1/detail/%s", userId);
		AsyncHttpUtils.loadData(this, url, hashMap,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String msg) {

					}

					@Override
					public void failure(String err_code) {
						// On failure the content area is hidden but the load view is still
						// switched to SUCCESS, so the loading indicator disappears rather than
						// showing a retry state.
						findViewById(R.id.content_layout).setVisibility(
								View.GONE);
						loadDataView.changeStatusView(ViewStatus.SUCCESS);
					}

					@Override
					public void success(String result) {
						loadDataView.changeStatusView(ViewStatus.SUCCESS);
						BaseProtocol response = TempData.getGson()
								.fromJson(result, BaseProtocol.class);
						// The reply is an envelope; its data field is parsed a second time into
						// GranaryProtocol.
						if (response != null && response.data != null) {
							GranaryProtocol data = TempData.getGson()
									.fromJson(response.data,
											GranaryProtocol.class);
							if (data != null) {
								if (data.userWallet != null) {
									// Gold is shown with a "g" suffix and the deposit and bid
									// amounts with a yuan sign, e.g. a user_gold of 50 shows
									// "50g".
									countTv.setText(data.userWallet.user_gold + "g");
									shopMoney.setText("￥"+ String.valueOf(data.userWallet.auction_deposite));
									bidMoney.setText("￥"+ String.valueOf(data.userWallet.auction_bid));
									
									tv_gift.setText(data.userWallet.lovecoinCont+"个");
									tv_sponsor.setText(data.userWallet.fund.intValue()+"g");
									tv_love.setText(""+data.userWallet.lovecoin.intValue());
								}
								// A null or empty log list leaves the previous rows and the
								// content area's visibility as they were.
								if (data.loglist != null
										&& data.loglist.size() > 0) {
									findViewById(R.id.content_layout)
											.setVisibility(View.VISIBLE);
									list.clear();
									list.addAll(data.loglist);
									myAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
	}

	// 充值
	private void generateOrder(String gold) {
		// Each branch of the callback below dismisses this progress dialog before it does anything
		// else.
		dialogShow();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId",
				PreferenceUtils.getPrefString(GranaryActivity.this, "userId",
						""));
		params.put("amount", gold);
		AsyncHttpUtils
				.loadMallData(
						GranaryActivity.this,
						"http://api.granary.example:30153/czOrder/submit",
						params, new ValidateCallback() {

							@Override
							public void loginInvalid(String msg) {
							}

							@Override
							public void failure(String err_code) {
								dialogDismiss();
								ToastUtils.showShortToast(GranaryActivity.this,
										err_code);
							}

							@Override
							public void success(String result) {
								dialogDismiss();
								OrderResult orderResult;
								// Parse errors are routed through failure(), which dismisses the
								// dialog again and toasts the given message instead of the
								// server's error code.
								try {
									orderResult = TempData
											.getGson().fromJson(result,
													OrderResult.class);
								} catch (Throwable e) {
									failure("解析数据失败，请重试!");
									return;
								}
								if (orderResult != null) {
									// Only a non-null order number moves on to the payment
									// request; a missing one is reported as an order-creation
									// failure.
									if (orderResult.orderNo != null) {
										payOrder(orderResult.orderNo);
									} else {
										failure("生成订单失败，请重试!");
									}
								} else {
									failure("解析数据失败，请重试!");
								}
							}
						});
	}

	class OrderResult {
		String orderNo;
	}

	private void payOrder(String orderNo) {
		dialogShow();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderNo", orderNo);
		AsyncHttpUtils.loadMallData(this,
				"http://api.granary.example:30153/pay/appAliPay", params,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String msg) {
					}

					@Override
					public void failure(String err_code) {
						dialogDismiss();
						ToastUtils.showShortToast(GranaryActivity.this,
								"支付失败，请重新支付");
					}

					@Override
					public void success(String result) {
						dialogDismiss();
						PayInfo payInfo = null;
						try {
							payInfo = TempData.getGson().fromJson(
									result, PayInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (payInfo != null) {
							// A `payed` value of 0 means payment is still required, so payinfo
							// goes to the Alipay SDK; any other value is treated as already paid,
							// so the wallet is refreshed and the screen closes.
							if(0 == payInfo.payed){
								pay(payInfo.payinfo);
							}else{
								ToastUtils.showShortToast(GranaryActivity.this, "支付成功!");
								getData();
								finish();
							}
						} else {
							ToastUtils.showShortToast(GranaryActivity.this,
									"解析数据失败，请重试");
						}
					}
				});
	}

	/**
	 * Created during construction on the main thread, so this Handler processes results from the
	 * payment thread on the main thread, where the toasts and getData can run.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				payResult.getResult();// 同步返回需要验证的信息
				// The status code string decides which of the three toasts is shown.
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					ToastUtils.showShortToast(GranaryActivity.this, "支付成功");
					// Only the success status triggers a wallet refresh; the pending and failure
					// branches only show a toast.
					getData();
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtils.showShortToast(GranaryActivity.this,
								"支付结果确认中");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						ToastUtils.showShortToast(GranaryActivity.this, "支付失败");
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	// 调起支付宝支付界面
	private void pay(final String payinfo) {
		// PayTask.pay blocks until the Alipay flow returns, so it runs on a new thread and posts
		// its raw result string back through mHandler.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(GranaryActivity.this);
				String result = alipay.pay(payinfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The message carries the unparsed result string in obj; handleMessage wraps it in
				// PayResult.
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Renders each Log as one row with a date and a description; it reads the activity's list by
	 * reference and never copies it.
	 */
	class MyAdapter extends BaseAdapter {

		private List<Log> list;

		public MyAdapter(List<Log> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Recycled rows keep their Holder as the view tag, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_granary, null);
				holder.dateTv = (TextView) convertView
						.findViewById(R.id.date_textview);
				holder.descTv = (TextView) convertView
						.findViewById(R.id.desc_textview);
				holder.hintTv = (TextView) convertView
						.findViewById(R.id.hint_tevtview);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Log data = (Log) getItem(position);
			if (data != null) {
				// createdate is treated as epoch milliseconds and formatted in the device's
				// default time zone; for example, 86400000 gives "1970-01-02" in UTC.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
						Locale.CHINA);
				Date date = new Date();
				date.setTime(data.createdate);
				holder.dateTv.setText(sdf.format(date));

				// Each type code picks its own description text and colour; an empty or
				// unrecognised type sets blank grey text, so a recycled row never keeps the
				// previous row's description.
				if (!TextUtils.isEmpty(data.type)) {
					if (data.type.equals("1")) {
						holder.descTv.setText("在万能胶囊消费使用口粮" + data.sum + "g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.green_66a064));
					} else if (data.type.equals("3")) {
						holder.descTv.setText("从粮仓提出口粮" + data.sum + "g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.green_66a064));
					} else if (data.type.equals("2")) {
						holder.descTv.setText("为粮仓添粮" + data.sum + "g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.yellow_ffc655));
					} else if (data.type.equals("4")) {
						holder.descTv.setText("在万能胶囊消费获得口粮" + data.sum + "g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.yellow_ffc655));
					} else if (data.type.equals("5")) {
						holder.descTv.setText("订单失效返回口粮" + data.sum + "g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.yellow_ffc655));
					} else if (data.type.equals("6")) {
						holder.descTv.setText("在草市中支付航空运费" + data.sum + "g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.yellow_ffc655));
					} else if (data.type.equals("7")) {
						holder.descTv.setText("在草市中支付中标物品" + data.sum + "g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.yellow_ffc655));
					} else if (data.type.equals("8")) {
						// The fee is computed here as 0.05 times the sum, e.g. a sum of "200"
						// shows a deduction of 10.0; the sum must parse as a number.
						holder.descTv.setText("扣除5%(扣除金额："+0.05*Double.parseDouble(data.sum)+"g)的服务费之后草市获得"+data.sum+"g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.green_66a064));
					} else if (data.type.equals("9")) {
						holder.descTv.setText("您在草市竞拍中出价费用为"+data.sum+"g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.yellow_ffc655));
					} else if (data.type.equals("10")) {
						holder.descTv.setText("被邀请人消费返现"+data.sum+"g口粮于你");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.green_66a064));
					} else if (data.type.equals("11")) {
						holder.descTv.setText("草市中未中标退款"+data.sum+"g口粮于你");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.green_66a064));
					} else if (data.type.equals("12")) {
						holder.descTv.setText("您充值了"+data.sum+"g爱心");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.yellow_ffc655));
					} else if (data.type.equals("13")) {
						holder.descTv.setText("您助养了它所使用了"+data.sum+"g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.green_66a064));
					} else if (data.type.equals("14")) {
						holder.descTv.setText("您用爱心兑换了"+data.sum+"g口粮");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.green_66a064));
					} else {
						holder.descTv.setText("");
						holder.descTv.setTextColor(getResources().getColor(
								R.color.black_666666));
					}
				} else {
					holder.descTv.setText("");
					holder.descTv.setTextColor(getResources().getColor(
							R.color.black_666666));
				}
			}

			return convertView;
		}
	}

	class PayInfo {
		/**
		 * Parsed by Gson from the payment reply; payOrder branches on payed, and payinfo is passed
		 * straight to the Alipay SDK.
		 */
		public int payed;
		public String payinfo;
	}

	/**
	 * Caches a row's views; hintTv is looked up when the row is inflated but is not set by
	 * getView.
	 */
	static class Holder {
		TextView dateTv;
		TextView descTv;
		TextView hintTv;
	}
	
	/**
	 * Grade details that Gson fills from the data field of the current-grade reply.
	 */
	class ShopGradeData{
		int   gradeid;
		String gradename;
		int count;
		int grade;
		float fee;
		boolean ischk;
	}
	
	/**
	 * Reply envelope for getCurGrade; only data is checked before the upgrade screen opens.
	 */
	class CurGradeResult{
		boolean success;
		String  msg;
		ShopGradeData  data;
	}
}
