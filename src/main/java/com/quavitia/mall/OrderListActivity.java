/*
 * Shows the signed-in user's mall orders as an expandable list, with one group per order and that
 * order's goods as its children, and lets the user pay, cancel, confirm or open an order.
 * getOrderList pages through the order-list endpoint and appends each page to the activity's list,
 * which OrderAdapter reads directly, so the screen changes only by mutating that list and then
 * calling notifyDataSetChanged. Pull-to-refresh restarts from page 1 and load-more fetches the
 * next page. A successful confirm or cancel, a server reply that the order is already paid, and a
 * "9000" SDK result each reload from page 1. Otherwise payment runs the Alipay PayTask on a worker
 * thread and hands its result back to mHandler on the main thread.
 */
package com.quavitia.mall;

import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.OrderItemProtocol;
import com.quavitia.protocol.mall.OrderProtocol;
import com.quavitia.util.NumberUtils;
import com.quavitia.util.PayResult;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.OrdersDeleteDialog;
import com.quavitia.view.XExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the list's listener, so pull-to-refresh and load-more gestures arrive at
 * onRefresh and onLoadMore below.
 */
public class OrderListActivity extends BaseActivity implements XExpandableListView.IXListViewListener {

	private TextView tv;
	private LoadDataView loadDataView;
	private TextView top_right_textview_service;
	private XExpandableListView mListView;
	/**
	 * Also decides whether load-more stays enabled: only a page that comes back with exactly this
	 * many orders suggests another page exists.
	 */
	private int pageSize = 20;
	/**
	 * One-based page number of the last page requested; it is advanced before a load-more request
	 * and rolled back if that request fails.
	 */
	private int page = 1;
	private OrderAdapter orderAdapter;
	/**
	 * The same instance is handed to OrderAdapter, so it must be cleared and filled in place,
	 * never reassigned.
	 */
	private List<OrderProtocol> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		// The retry action on the failure view shows the loading state again and restarts from the
		// first page.
		loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.order_list), new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadDataView.changeStatusView(ViewStatus.START);
				getOrderList(false);
			}
		});
		initViews();
	}

	private void initViews() {
		setTopBackListener();
		setTopTitle("我的订单");
		tv = (TextView) findViewById(R.id.tv_empty_order_list);
		top_right_textview_service = (TextView) findViewById(R.id.top_right_textview_service);
		top_right_textview_service.setVisibility(View.VISIBLE);
		// The service button opens a confirmation dialog first; only the positive button goes on
		// to the dialer.
		top_right_textview_service.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Builder builder = new Builder(OrderListActivity.this);
				builder.setTitle("拨打示例宠物客服电话");
				builder.setMessage("021-55501234");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent();
						// ACTION_DIAL only opens the dialer with the number filled in and does not
						// place the call; the catch keeps the screen alive on devices with no
						// dialer app.
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + "021-55501234"));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}

					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		mListView = (XExpandableListView) findViewById(R.id.order_list);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		list = new ArrayList<OrderProtocol>();
		orderAdapter = new OrderAdapter(list);
		mListView.setAdapter(orderAdapter);
		// Returning true consumes every group click, so tapping an order header never collapses
		// it; with expandListview this keeps all orders open.
		mListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				return true;
			}
		});
		loadDataView.changeStatusView(ViewStatus.START);

		getOrderList(false);
	}

	/**
	 * When isRefrush is false the page resets to 1 and the list is emptied before the request, so
	 * stale rows vanish at once. When it is true the next page is appended: after pages 1 and 2,
	 * load-more requests page 3, and if that fails page drops back to 2.
	 */
	private void getOrderList(final boolean isRefrush) {
		if (isRefrush == false) {
			page = 1;
			list.clear();
			orderAdapter.notifyDataSetChanged();
		} else {
			page++;
		}
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("pagesize", String.valueOf(pageSize));
		hashMap.put("pageno", String.valueOf(page));
		// Falls back to an empty string when no userId has been stored.
		String userId = PreferenceUtils.getPrefString(OrderListActivity.this, "userId", "");
		hashMap.put("userId", userId);
		AsyncHttpUtils.loadMallData(OrderListActivity.this, "http://mall.example:30153/order/order-list", hashMap, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {
			}

			@Override
			public void failure(String content) {
				stopLoad();
				// Load-more is switched off first and turned back on only in the cases below, so a
				// failed first load never offers a next page.
				mListView.setPullLoadEnable(false);
				// A failed load-more keeps the rows already shown and re-enables load-more so the
				// same page can be retried; a failed first-page load shows the failure view with
				// its retry action.
				if (isRefrush) {
					page--;
					mListView.setPullLoadEnable(true);
				} else {
					loadDataView.changeStatusView(ViewStatus.FAILURE);
				}
			}

			@Override
			public void success(String content) {
				stopLoad();
				mListView.setPullLoadEnable(false);
				OrderModel orderModel = null;
				try {
					// Parse errors are swallowed here; the finally block then sees a null model
					// and shows the empty state.
					orderModel = TempData.getGson().fromJson(content, OrderModel.class);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (orderModel != null) {
						if (orderModel.list != null && orderModel.list.size() > 0) {
							list.addAll(orderModel.list);
							orderAdapter.notifyDataSetChanged();
							loadDataView.changeStatusView(ViewStatus.SUCCESS);
							// With pageSize 20, a page of 20 orders keeps load-more on, while a
							// page of 12 turns it off as the last page.
							mListView.setPullLoadEnable(orderModel.list.size() == pageSize ? true : false);
							// Groups added by the new page start collapsed, so every group is
							// expanded again after each append.
							expandListview();
						} else {
							// An empty page that follows earlier pages keeps the success state, so
							// the orders already loaded stay visible.
							loadDataView.changeStatusView(OrderListActivity.this.list.isEmpty() ? ViewStatus.EMPTY : ViewStatus.SUCCESS);
						}

					} else {
						loadDataView.changeStatusView(ViewStatus.EMPTY);

					}
				}
				// The empty-text view follows the whole list, not just the page that just arrived.
				if (OrderListActivity.this.list.size() != 0) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Shows the progress dialog, posts userId and orderNo, and on success reloads from page 1 so
	 * the order appears with its new status; on failure the server's text is shown as a toast.
	 */
	private void confirmOrder(final String orderNo) {
		dialogShow();
		String userId = PreferenceUtils.getPrefString(OrderListActivity.this, "userId", "");
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("userId", userId);
		hashMap.put("orderNo", orderNo);
		AsyncHttpUtils.loadMallData(OrderListActivity.this, "http://mall.example:30153/order/confirm-order", hashMap, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {
			}

			@Override
			public void failure(String content) {
				dialogDismiss();
				ToastUtils.showShortToast(OrderListActivity.this, content);
			}

			@Override
			public void success(String content) {
				dialogDismiss();
				ToastUtils.showShortToast(OrderListActivity.this, "已确认收货！");
				getOrderList(false);
			}
		});
	}

	/**
	 * reason is the text the user entered in the cancel dialog; success reloads from page 1,
	 * failure toasts the server's text.
	 */
	private void cancelOrder(final String orderNo, String reason) {
		dialogShow();
		String userId = PreferenceUtils.getPrefString(OrderListActivity.this, "userId", "");
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("userId", userId);
		hashMap.put("orderNo", orderNo);
		hashMap.put("reason", reason);

		AsyncHttpUtils.loadMallData(OrderListActivity.this, "http://mall.example:30153/order/cancle-order", hashMap, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {
			}

			@Override
			public void failure(String content) {
				dialogDismiss();
				ToastUtils.showShortToast(OrderListActivity.this, content);
			}

			@Override
			public void success(String content) {
				dialogDismiss();
				ToastUtils.showShortToast(OrderListActivity.this, "已取消订单!");
				getOrderList(false);
			}
		});
	}

	/**
	 * Sends only the order number. The reply decides the next step: payed 0 means the order still
	 * needs paying and payinfo is passed to the SDK, and any other value is treated as already
	 * paid and reloads the list.
	 */
	private void payOrder(final String orderNo) {

		dialogShow();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("orderNo", orderNo);

		AsyncHttpUtils.loadMallData(OrderListActivity.this, "http://mall.example:30153/pay/appAliPay", hashMap, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {
			}

			@Override
			public void failure(String content) {
				dialogDismiss();
				ToastUtils.showShortToast(OrderListActivity.this, "支付失败，请重新支付");
			}

			@Override
			public void success(String content) {
				dialogDismiss();
				PayInfo payInfo = null;
				try {
					payInfo = TempData.getGson().fromJson(content, PayInfo.class);
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					if (payInfo != null) {
						if (payInfo.payed == 0) {
							pay(payInfo.payinfo);
						} else {
							ToastUtils.showShortToast(OrderListActivity.this, "支付成功!");
							getOrderList(false);
						}
					} else {
						ToastUtils.showShortToast(OrderListActivity.this, "解析数据失败，请重试");
					}

				}

			}
		});

	}

	/**
	 * what value used to tag messages posted by pay(); the handler ignores any other value.
	 */
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Created as a field while the activity is built on the main thread, so it binds to the main
	 * looper and the toasts and reload below run on the UI thread even though the payment result
	 * comes from a worker thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult wraps the raw result string returned by the SDK; only its resultStatus
				// is used here.
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtils.showShortToast(OrderListActivity.this, "支付成功");
					getOrderList(false);
				} else {
					// The "8000" result gives a pending message and does not reload the list.
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtils.showShortToast(OrderListActivity.this, "支付结果确认中");
					} else {
						// 其他值视为支付失败
						ToastUtils.showShortToast(OrderListActivity.this, "支付失败");
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * PayTask.pay blocks until the user leaves the payment screen, so it runs on a new thread and
	 * its result string is posted to mHandler.
	 */
	private void pay(String payInfo) {

		final String orderInfo = payInfo;
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(OrderListActivity.this);
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Groups are orders and children are each order's itemList entries. The adapter shares the
	 * activity's list, so changes there show after notifyDataSetChanged.
	 */
	class OrderAdapter extends BaseExpandableListAdapter {

		private List<OrderProtocol> list;

		public OrderAdapter(List<OrderProtocol> list) {
			this.list = list;
		}

		@Override
		public int getGroupCount() {
			return list.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every order must carry a non-null itemList; an order with an empty one is a group
			// with no children, and so no action buttons.
			return list.get(groupPosition).itemList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return list.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return list.get(groupPosition).itemList.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Positions double as ids, and they shift whenever the list is reloaded, so ids are
		 * declared unstable.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			PHolder holder = null;
			// A recycled view keeps its holder in its tag, so lookups by id happen only when a
			// view is first inflated.
			if (convertView == null) {
				holder = new PHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_parent, null);
				holder.orderNoTv = (TextView) convertView.findViewById(R.id.order_no_textview);
				holder.orderStatusTv = (TextView) convertView.findViewById(R.id.order_status_textview);
				convertView.setTag(holder);
			} else {
				holder = (PHolder) convertView.getTag();
			}

			OrderProtocol orderProtocol = (OrderProtocol) getGroup(groupPosition);
			if (orderProtocol != null) {
				holder.orderNoTv.setText("订单编号: " + orderProtocol.orderNo);
				holder.orderStatusTv.setText(orderProtocol.statusStr + "");
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			CHolder holder = null;
			if (convertView == null) {
				holder = new CHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_child, null);
				holder.goodsImg = (ImageView) convertView.findViewById(R.id.goods_imageview);
				holder.goodsNameTv = (TextView) convertView.findViewById(R.id.goods_name_textview);
				holder.goodsTypeTv = (TextView) convertView.findViewById(R.id.goods_type_textview);
				holder.realPriceTv = (TextView) convertView.findViewById(R.id.goods_real_price_textview);
				holder.marketPriceTv = (TextView) convertView.findViewById(R.id.goods_market_price_textview);
				holder.countTv = (TextView) convertView.findViewById(R.id.count_textview);
				holder.totalMoneyTv = (TextView) convertView.findViewById(R.id.total_money_textview);
				holder.controlLayout = (LinearLayout) convertView.findViewById(R.id.control_layout);
				holder.confirmLayout = (LinearLayout) convertView.findViewById(R.id.confirm_order_layout);
				holder.buyLayout = (LinearLayout) convertView.findViewById(R.id.pay_order_layout);
				holder.shipLayout = (LinearLayout) convertView.findViewById(R.id.ship_order_layout);
				holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.comment_order_layout);
				holder.cancelLayout = (LinearLayout) convertView.findViewById(R.id.cancle_order_layout);
				holder.tv_rebate = (TextView) convertView.findViewById(R.id.tv_rebate);
				convertView.setTag(holder);
			} else {
				holder = (CHolder) convertView.getTag();
			}
			// Recycled rows keep the visibility set for whatever order they showed last, so every
			// optional part is reset to GONE before this row's state is applied.
			holder.controlLayout.setVisibility(View.GONE);
			holder.totalMoneyTv.setVisibility(View.GONE);
			holder.confirmLayout.setVisibility(View.GONE);
			holder.buyLayout.setVisibility(View.GONE);
			holder.shipLayout.setVisibility(View.GONE);
			holder.commentLayout.setVisibility(View.GONE);
			holder.cancelLayout.setVisibility(View.GONE);
			// The action bar and total show only under the last item of an order: for an order
			// with 3 items, only childPosition 2 shows them.
			if (childPosition == getChildrenCount(groupPosition) - 1) {
				holder.controlLayout.setVisibility(View.VISIBLE);
				holder.totalMoneyTv.setVisibility(View.VISIBLE);
			}
			final OrderProtocol orderProtocol = (OrderProtocol) getGroup(groupPosition);
			if (orderProtocol != null) {
				Log.e("TAG", orderProtocol.status);
				// The status code chooses which action layouts appear. For "01", "06" and "07"
				// controlLayout is hidden even on the last item, and any other code keeps just the
				// last-item defaults.
				if (orderProtocol.status.equals("01")) {
					holder.buyLayout.setVisibility(View.VISIBLE);
					holder.controlLayout.setVisibility(View.GONE);
				} else if (orderProtocol.status.equals("02")) {
					holder.cancelLayout.setVisibility(View.VISIBLE);
				} else if (orderProtocol.status.equals("03")) {
					holder.confirmLayout.setVisibility(View.VISIBLE);
					holder.shipLayout.setVisibility(View.VISIBLE);
				} else if (orderProtocol.status.equals("04")) {
					holder.commentLayout.setVisibility(View.VISIBLE);
				} else if (orderProtocol.status.equals("06")) {
					holder.controlLayout.setVisibility(View.GONE);
				} else if (orderProtocol.status.equals("07")) {
					holder.controlLayout.setVisibility(View.GONE);
				}
				int count = 0;
				for (OrderItemProtocol itemProtocol : orderProtocol.itemList) {
					count += itemProtocol.goodsNumber;
				}
				// Rebate and total text are written on every child, though the total is visible
				// only under the last one.
				holder.tv_rebate.setText(orderProtocol.returnMoneyAmount + "g");
				holder.totalMoneyTv.setText("合计:￥" + orderProtocol.actualPaymentAmount + "(含运费 :" + orderProtocol.expressAmount + ")");
				// Listeners are bound again on each bind because a recycled view would otherwise
				// act on the order it showed before; they capture the final orderProtocol for this
				// row.
				holder.buyLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (orderProtocol != null && !TextUtils.isEmpty(orderProtocol.orderNo)) {
							payOrder(orderProtocol.orderNo);
						}
					}
				});
				holder.confirmLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (orderProtocol != null && !TextUtils.isEmpty(orderProtocol.orderNo)) {
							confirmOrder(orderProtocol.orderNo);
						}
					}
				});
				holder.cancelLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog's confim callback receives the text entered by the user,
						// which is sent as the cancel reason.
						new OrdersDeleteDialog(OrderListActivity.this) {

							@Override
							public void confim(String content) {
								if (orderProtocol != null && !TextUtils.isEmpty(orderProtocol.orderNo)) {
									cancelOrder(orderProtocol.orderNo, content);
								}
							}
						}.show();
					}
				});
				holder.shipLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens OrderTransActivity with this order's number under the "order_no"
						// extra.
						startActivity(new Intent(OrderListActivity.this, OrderTransActivity.class).putExtra("order_no", orderProtocol.orderNo));
					}
				});
			}

			OrderItemProtocol orderItemProtocol = (OrderItemProtocol) getChild(groupPosition, childPosition);
			if (orderItemProtocol != null) {
				ImageLoader.getInstance().displayImage(orderItemProtocol.goodsImg, holder.goodsImg, TempData.getGoodsOptions());
				holder.goodsNameTv.setText(orderItemProtocol.goodsName);
				holder.goodsTypeTv.setText(orderItemProtocol.brand + " " + orderItemProtocol.placeOrigin);
				holder.countTv.setText("x " + orderItemProtocol.goodsNumber);
				// Both prices are formatted by NumberUtils.roundToString; the market price gets
				// the strike-through flag OR'd into its existing paint flags so other flags are
				// kept.
				holder.realPriceTv.setText("￥ " + NumberUtils.roundToString(orderItemProtocol.goodsPlatformPrice));
				holder.marketPriceTv.setText(NumberUtils.roundToString(orderItemProtocol.goodsMarketPrice));
				holder.marketPriceTv.getPaint().setFlags(holder.marketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			// Tapping any item row opens OrderDetailsActivity with the order number for statuses
			// "01" to "04", "06" and "07"; any other status leaves the tap with no effect.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (orderProtocol != null) {
						Intent intent = new Intent();
						intent.putExtra("order_no", orderProtocol.orderNo);
						if (orderProtocol.status.equals("01")) {
							intent.setClass(OrderListActivity.this, OrderDetailsActivity.class);
							startActivity(intent);
						} else if (orderProtocol.status.equals("02")) {
							intent.setClass(OrderListActivity.this, OrderDetailsActivity.class);
							startActivity(intent);
						} else if (orderProtocol.status.equals("03")) {
							intent.setClass(OrderListActivity.this, OrderDetailsActivity.class);
							startActivity(intent);
						} else if (orderProtocol.status.equals("04")) {
							intent.setClass(OrderListActivity.this, OrderDetailsActivity.class);
							startActivity(intent);
						} else if (orderProtocol.status.equals("06")) {
							intent.setClass(OrderListActivity.this, OrderDetailsActivity.class);
							startActivity(intent);
						} else if (orderProtocol.status.equals("07")) {
							intent.setClass(OrderListActivity.this, OrderDetailsActivity.class);
							startActivity(intent);
						}
					}
				}
			});

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Expands every group the adapter currently holds; it is called after each page is appended.
	 */
	public void expandListview() {
		for (int i = 0; i < orderAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
	}

	/**
	 * Gson target for the order-list reply, whose JSON object carries the orders in a "list"
	 * array.
	 */
	class OrderModel {
		public List<OrderProtocol> list;
	}

	/**
	 * Holder for a goods row's views, including the action layouts whose visibility depends on the
	 * order's status.
	 */
	class CHolder {
		ImageView goodsImg;
		TextView goodsNameTv;
		TextView goodsTypeTv;
		TextView realPriceTv;
		TextView marketPriceTv;
		TextView countTv;
		TextView totalMoneyTv;
		LinearLayout controlLayout;
		LinearLayout confirmLayout;
		LinearLayout buyLayout;
		LinearLayout shipLayout;
		LinearLayout commentLayout;
		LinearLayout cancelLayout;
		TextView tv_rebate;
	}

	class PHolder {
		TextView orderNoTv;
		TextView orderStatusTv;
	}

	/**
	 * Pull-to-refresh restarts from page 1 and replaces the list.
	 */
	@Override
	public void onRefresh() {
		getOrderList(false);
	}

	/**
	 * Load-more passes true, which advances the page and appends.
	 */
	@Override
	public void onLoadMore() {
		getOrderList(true);
	}

	/**
	 * Stops the list's refresh and load-more indicators; both request callbacks call it first, so
	 * neither indicator keeps spinning after a reply.
	 */
	public void stopLoad() {
		if (mListView != null) {
			mListView.stopAll();
		}
	}

	/**
	 * Gson target for the pay reply: payed flags an order that is already paid, and payinfo is the
	 * order string passed to PayTask.
	 */
	class PayInfo {
		public int payed;
		public String payinfo;
	}

}
