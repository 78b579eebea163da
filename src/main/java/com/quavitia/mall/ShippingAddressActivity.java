/*
 * Lists the signed-in user's shipping addresses fetched from the mall server and lets the user
 * add, edit, delete, set a default address or, in picking mode, return one to the caller. onCreate
 * builds the views and shows the loading state, then onResume, the retry button and an event-bus
 * message each call getAddress. getAddress clears and refills the shared addressList in place and
 * then notifies AddressAdapter. Row buttons in the adapter start the edit screen or call
 * deleteAddress and setDefaultAddress, which post the address id with the stored userId and call
 * getAddress again on success.
 */
package com.quavitia.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.ShipAddressProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 收货地址列表
 */
public class ShippingAddressActivity extends BaseActivity {

	private ListView mListView;

	private LinearLayout confirmLayout;

	/**
	 * The adapter holds this same list object, so it is only ever cleared and refilled, never
	 * replaced; assigning a new list would leave the adapter showing stale rows.
	 */
	private List<ShipAddressProtocol> addressList;

	private AddressAdapter addressAdapter;

	/**
	 * Read from the launching intent; -1 (the default when the extra is absent) means plain
	 * browsing, and any other value puts row taps into picking mode.
	 */
	private int tag;

	private LoadDataView loadDataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipping_addrsss);

		// The retry click resets the view to its loading state before fetching again, so a second
		// failure can show the failure view anew.
		loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.content_layout),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadDataView.changeStatusView(ViewStatus.START);
						getAddress();
					}
				});

		initViews();

		// Only the loading state is shown here; the first fetch comes from onResume, which always
		// follows onCreate.
		loadDataView.changeStatusView(ViewStatus.START);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume means changes made in AddUpdateAddressActivity appear as soon
		// as the user returns.
		getAddress();
	}

	private void initViews() {
		setTopBackListener();
		setTopTitle("地址管理");

		tag = getIntent().getIntExtra("tag", -1);

		mListView = (ListView) findViewById(R.id.address_listview);
		addressList = new ArrayList<ShipAddressProtocol>();
		addressAdapter = new AddressAdapter(addressList);
		mListView.setAdapter(addressAdapter);

		confirmLayout = (LinearLayout) findViewById(R.id.confirm_layout);
		confirmLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShippingAddressActivity.this,
						AddUpdateAddressActivity.class);
				startActivity(intent);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In browsing mode a row tap does nothing; only picking mode sends the tapped
				// address back as "data" with RESULT_OK and closes.
				if (tag != -1) {
					ShipAddressProtocol address = (ShipAddressProtocol) parent
							.getItemAtPosition(position);
					if (address != null) {
						Intent intent = new Intent();
						intent.putExtra("data", address);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});
	}

	private void getAddress() {
		HashMap<String, String> params = new HashMap<String, String>();
		// An empty string is sent as userId when none has been stored.
		params.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
		AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/deliver-address/list", params,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String message) {

					}

					@Override
					public void failure(String message) {
						loadDataView.changeStatusView(ViewStatus.FAILURE);
						ToastUtils.showShortToast(ShippingAddressActivity.this, message);
					}

					@Override
					public void success(String content) {
						// Stays null if Gson throws, so the finally block can tell a parse error
						// from a good response.
						ShipAddressModel model = null;
						try {
							model = TempData.getGson().fromJson(content, ShipAddressModel.class);
						} catch (RuntimeException e) {
						} finally {
							// a parse error leaves model null and reports failure here
							findViewById(R.id.hint_textview).setVisibility(View.GONE);
							if (model != null) {
								loadDataView.changeStatusView(ViewStatus.SUCCESS);
								// Old rows are dropped even when the new list is empty, so
								// deleting the last address leaves an empty list with the hint.
								addressList.clear();
								if (model.list != null && model.list.size() > 0) {
									addressList.addAll(model.list);
								} else {
									findViewById(R.id.hint_textview).setVisibility(View.VISIBLE);
								}
								addressAdapter.notifyDataSetChanged();
							} else {
								// Calls this callback's own failure method, which switches to the
								// failure view and shows this message as a toast.
								failure("解析数据失败!");
							}
						}
					}
				});
	}

	/**
	 * Gson target for the list response; only the "list" array is mapped, other fields are
	 * ignored.
	 */
	class ShipAddressModel {
		public List<ShipAddressProtocol> list;
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip repeated findViewById
	 * calls.
	 */
	static class Holder {
		TextView nameTv;
		TextView phoneTv;
		ImageView statusTv;
		TextView addressTv;
		LinearLayout editLayout;
		LinearLayout deleteLayout;
		LinearLayout stateLayout;
		RelativeLayout addressItemLayout;
	}

	class AddressAdapter extends BaseAdapter {

		private List<ShipAddressProtocol> list;

		public AddressAdapter(List<ShipAddressProtocol> list) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A new row is inflated only when the ListView has no recycled view to offer;
			// otherwise the cached Holder is reused.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_address_list, null);
				holder.nameTv = (TextView) convertView.findViewById(R.id.username_textview);
				holder.phoneTv = (TextView) convertView.findViewById(R.id.usermobile_textview);
				holder.statusTv = (ImageView) convertView.findViewById(R.id.checkdefault_imageview);
				holder.addressTv = (TextView) convertView.findViewById(R.id.address_textview);

				holder.editLayout = (LinearLayout) convertView.findViewById(R.id.edit_layout);
				holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.delete_layout);
				holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.check_layout);
				holder.addressItemLayout = (RelativeLayout) convertView
						.findViewById(R.id.address_item_layout);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			final ShipAddressProtocol shipAddressProtocol = (ShipAddressProtocol) getItem(position);
			if (shipAddressProtocol != null) {
				try {
					// The receiver name arrives URL-encoded, so for example "+" becomes a space;
					// if decoding throws, the name label keeps whatever a recycled row last
					// showed.
					String name = URLDecoder.decode(shipAddressProtocol.deliver_name, "UTF-8");
					holder.nameTv.setText("收货人：" + name);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				holder.phoneTv.setText("手机号码：" + shipAddressProtocol.telephone);
				// Province, city, county and street are joined with no separator between them.
				holder.addressTv.setText("收货地址：" + shipAddressProtocol.province_name
						+ shipAddressProtocol.city_name + shipAddressProtocol.county_name
						+ shipAddressProtocol.address);

				// Only the exact string "1" counts as default; both branches keep the check area
				// visible and differ only in icon and background.
				if (shipAddressProtocol.is_default.equals("1")) {
					holder.stateLayout.setVisibility(View.VISIBLE);
					holder.statusTv.setImageResource(R.drawable.ic_cb_checked);
					holder.addressItemLayout.setBackgroundResource(R.drawable.bg_shipping_address);
				} else {
					holder.stateLayout.setVisibility(View.VISIBLE);
					holder.statusTv.setImageResource(R.drawable.ic_cb_unchecked);
					holder.addressItemLayout.setBackgroundResource(R.drawable.shape_layout_nomal_bg);
				}

				// Listeners are set on every bind, so a recycled row always acts on the address it
				// currently shows, captured in the final local.
				holder.editLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intennt = new Intent(ShippingAddressActivity.this,
								AddUpdateAddressActivity.class);
						// Tag 1 and the address are passed so AddUpdateAddressActivity opens in
						// edit mode for this entry rather than as a blank form.
						intennt.putExtra("tag", 1);
						intennt.putExtra("data", shipAddressProtocol);
						startActivity(intennt);
					}
				});

				holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ShippingAddressActivity.this);
						builder.setTitle("提示");
						builder.setMessage("是否删除地址");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The progress dialog opens before the request; each deleteAddress
								// callback dismisses it.
								dialogShow();
								deleteAddress(shipAddressProtocol.id);
							}
						});
						builder.setNegativeButton("取消", null);
						builder.show();
					}
				});

				holder.stateLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the check area of the address that is already default sends no
						// request.
						if (!shipAddressProtocol.is_default.equals("1")) {
							setDefaultAddress(shipAddressProtocol.id);
						}
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Posts the address id and userId to the delete endpoint; on success it toasts and reloads the
	 * list, so the deleted row disappears only after the server confirms.
	 */
	private void deleteAddress(String addressId) {
		String userId = PreferenceUtils.getPrefString(this, "userId", "");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deliver_id", addressId);
		params.put("userId", userId);
		AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/deliver-address/delete",
				params, new ValidateCallback() {

					@Override
					public void loginInvalid(String message) {
						dialogDismiss();
					}

					@Override
					public void failure(String message) {
						dialogDismiss();
						ToastUtils.showShortToast(ShippingAddressActivity.this, message);
					}

					@Override
					public void success(String content) {
						dialogDismiss();
						ToastUtils.showShortToast(ShippingAddressActivity.this, "删除成功");
						getAddress();
					}
				});
	}

	/**
	 * Posts the address id and userId to the set-default endpoint and reloads on success, so the
	 * checked icon moves only after the server has changed the default.
	 */
	private void setDefaultAddress(String addressId) {
		String userId = PreferenceUtils.getPrefString(this, "userId", "");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deliver_id", addressId);
		params.put("userId", userId);
		AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/deliver-address/setdefault",
				params, new ValidateCallback() {

					@Override
					public void loginInvalid(String message) {

					}

					@Override
					public void failure(String message) {
						dialogDismiss();
						ToastUtils.showShortToast(ShippingAddressActivity.this, message);
					}

					@Override
					public void success(String content) {
						dialogDismiss();
						ToastUtils.showShortToast(ShippingAddressActivity.this, "设置成功");
						getAddress();
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Any string posted on this event-bus tag triggers a reload on the main thread; the payload
	 * itself is not read.
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.refrush_shipping_list")
	public void refrush(String putStr) {
		getAddress();
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps an open progress dialog from outliving its
		// activity window.
		dialogDismiss();
		super.onDestroy();
	}
}
