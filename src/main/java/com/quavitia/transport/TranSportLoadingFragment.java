/*
 * Shows the user's waybills in a list that is fetched from the shipping service on every resume,
 * with each row built according to its status. getMyPublishList refills the one list shared by the
 * fragment and InnerAdapter, then shows or hides the empty-state text. Row buttons send pay and
 * cancel requests, and each success calls getMyPublishList again so the rows match the server.
 * Tapping a row opens a cancel screen for status 4 or a confirm screen for status 5. The first
 * fetch happens in onResume, which runs after onCreateView has built the adapter.
 */
package com.quavitia.transport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.R;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TranSportLoadingFragment extends Fragment{

	/**
	 * Replaced in initview, and the adapter keeps that same instance, so every later clear and
	 * addAll here changes what the adapter shows.
	 */
	private List<TranSportEntity> list=new ArrayList<TranSportEntity>();
	private InnerAdapter adapter;
    private ListView listview;
	/**
	 * Empty-state label: hidden when the fetched list has items, and shown with a hint when it
	 * comes back empty.
	 */
	private TextView tv_center;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.transport_list, container,false);
		initview(view);
		return view;
	}
	private void initview(View view) {
		listview = (ListView) view.findViewById(R.id.ts_lv);
		tv_center = (TextView) view.findViewById(R.id.tv_center);
		// The adapter is built on this same instance, so the click listener, getMyPublishList and
		// the adapter all index one list, and the position in onItemClick matches the row the
		// adapter drew.
		list=new ArrayList<TranSportEntity>();
		adapter = new InnerAdapter(list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				TranSportEntity entity=list.get(position);
				// Only status 4 and status 5 react to a row tap; any other status does nothing.
				// The entity is passed whole as the "entity" extra, which putExtra accepts because
				// TranSportEntity is Serializable.
				if(entity.status==4){
					Intent intent=new Intent(getActivity(),TranSportCancelActivity.class);
					intent.putExtra("entity", entity);
					startActivity(intent);
				}else if(entity.status==5){
					Intent intent=new Intent(getActivity(),TranSportConfirmActivity.class);
					intent.putExtra("entity", entity);
					startActivity(intent);
				}
			}
		});
	}
	 /**
	  * Asks the checkbill endpoint to settle the bill, using the stored user id or an empty string
	  * when none is saved; success reloads the list so the bill's new state shows.
	  */
	 private void pay(String billid, final int position) {
			HashMap<String, String> hsmp = new HashMap<String, String>();
			hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
			hsmp.put("billid", billid);
			AsyncHttpUtils.loadData(getContext(),  "http://shipping.example:30153/Shipping_V1/checkbill",
					hsmp, new ValidateCallback() {
						@Override
						public void loginInvalid(String message) {

						}
						@Override
						public void success(String content) {
							getMyPublishList();
						}
						@Override
						public void failure(String message) {
							// Only this exact server text, the insufficient granary balance
							// message, turns into a dialog offering to open GranaryActivity for a
							// top-up; any other failure text is shown as a long toast.
							if(message.equals("您的粮仓余额不足以支付运费，请先充值")){
								AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
								builder.setTitle("提示");
								builder.setMessage("您的账户口粮不足，是否前去充值");
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(getActivity(),GranaryActivity.class));
									}
								});
								builder.setNegativeButton("取消", null);
								builder.show();
							}else{
								ToastUtils.showLongToast(getContext(), message);
							}
						}
					});

	}  
	@Override
	public void onResume() {
		super.onResume();
		// Refetching on every resume also refreshes the list after returning from the cancel,
		// confirm or granary screens started here.
		getMyPublishList();
	}
	/**
	 * Single-button notice used for cancel failures; dismissing it triggers nothing.
	 */
	private void alertdialogfail(String massage,Context context) {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage(massage);
		builder.setPositiveButton("确定", null);
		builder.show();
	}
	/**
	 * Like alertdialogfail, but confirming reloads the waybill list; the negative button only
	 * closes the dialog.
	 */
	private void alertdialoggreat(String massage,Context context) {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage(massage);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getMyPublishList();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**5 代付款 4已接单**/
	private void getMyPublishList() {
		HashMap<String, String> hsmp = new HashMap<String, String>();
		hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
		// The status parameter is fixed at "4", while the rows still branch on each returned
		// entity's own status.
		hsmp.put("status", "4");
		AsyncHttpUtils.loadData(getContext(),  "http://shipping.example:30153/Shipping_V1/mybill",
				hsmp, new ValidateCallback() {

					@Override
					public void loginInvalid(String message) {

					}
					@Override
					public void failure(String message) {

					}
					@Override
					public void success(String content) {
						MyPublishListModel model = null;
						try {
							model = TempData.getGson().fromJson(content,MyPublishListModel.class);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// A parse exception or a response without data leaves model or
							// model.data null, so the old rows and the empty-state text stay as
							// they were; only a non-null data list, even an empty one, replaces
							// the contents.
							if (model != null && model.data != null) {
								list.clear();
								list.addAll(model.data);
								adapter.notifyDataSetChanged();
								if(list.size()!=0){
									tv_center.setVisibility(View.GONE);
								}else{
									tv_center.setText("空空如也~\n若您需要托运宠物请你返回上一级点击发起申请");
									tv_center.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});

	}
	/**
	 * Posts the bill to cancelbill with the stored user id; failure text goes to a one-button
	 * dialog, and success triggers a fresh fetch.
	 */
	private void cancel(String billid, final int position) {
		HashMap<String, String> hsmp = new HashMap<String, String>();
		hsmp.put("userid", PreferenceUtils.getPrefString(getContext(), "userId", ""));
		hsmp.put("billid", billid);
		AsyncHttpUtils.loadData(getContext(),  "http://shipping.example:30153/Shipping_V1/cancelbill",
				hsmp, new ValidateCallback() {
					@Override
					public void loginInvalid(String message) {

					}
					@Override
					public void failure(String message) {
						alertdialogfail(message, getContext());
					}
					@Override
					public void success(String content) {
						getMyPublishList();
						// This notify redraws the current rows at once; the fetched rows arrive
						// later through the notify in getMyPublishList.
						adapter.notifyDataSetChanged();
					}
				});

	} 
	/**
	 * Draws each waybill with a layout chosen by its status and wires the row buttons to cancel
	 * and pay. It reads the fragment's list by reference rather than holding its own copy.
	 */
	class InnerAdapter extends BaseAdapter{
		private List<TranSportEntity> list;
		private LayoutInflater mInflater;
		public InnerAdapter(List<TranSportEntity> list){
			this.list=list;
			mInflater=LayoutInflater.from(getContext());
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
			// Row ids are just positions, so an id does not stay with a bill after the list is
			// refilled.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = null; // 各状态的行布局不同，旧行不复用，每次按状态新建
			final TranSportEntity entity = list.get(position);
			int type = entity.status;
			Log.e("status", "" + type);
			if (convertView == null) {
				ViewHolder holder;
				// Status 5 rows use the pay layout and every other status uses the handle layout.
				// Both layouts must contain the same five view ids, since the holder is filled the
				// same way for each.
				if (entity.status!=5) {
					convertView = mInflater.inflate(R.layout.transport_item_handle, null);
					holder = new ViewHolder();
					holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
					holder.tv_title = (TextView) convertView.findViewById(R.id.order);
					holder.tv_content = (TextView) convertView.findViewById(R.id.state);
					holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
					holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
					convertView.setTag(holder);
				} else if (entity.status==5) {
					convertView = mInflater.inflate(R.layout.transport_item_pay, null);
					holder = new ViewHolder();
					holder.iv = (ImageView) convertView.findViewById(R.id.iv_ts);
					holder.tv_title = (TextView) convertView.findViewById(R.id.order);
					holder.tv_content = (TextView) convertView.findViewById(R.id.state);
					holder.tv_left = (TextView) convertView.findViewById(R.id.bt_left);
					holder.tv_right = (TextView) convertView.findViewById(R.id.bt_right);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Listeners are attached only for status 4 (the left button cancels) and status 5
				// (the left button pays, the right one cancels), so rows of other statuses get no
				// button listeners. Each listener captures this row's entity and position.
				if (entity.status==4) {
					holder.tv_left.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// A cancel is confirmed first; only the positive button sends the
							// cancelbill request.
							AlertDialog.Builder b=new AlertDialog.Builder(getContext());
							b.setTitle("提示");
							b.setMessage("是否取消运单");
							b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									cancel(entity.billid, position);
								}
							});
							b.setNegativeButton("取消", null);
							b.show();
						}
					});
				} else if (entity.status==5) {
					holder.tv_left.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//去支付
							pay(entity.billid, position);
						}
					});
					  holder.tv_right.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AlertDialog.Builder b=new AlertDialog.Builder(getContext());
								b.setTitle("提示");
								b.setMessage("是否取消运单");
								b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										cancel(entity.billid, position);
									}
								});
								b.setNegativeButton("取消", null);
								b.show();
							}
						});
				}
				// A null or empty pic leaves the layout's default image in place.
				if (!TextUtils.isEmpty(entity.pic)) {
					ImageLoader.getInstance().displayImage(entity.pic, holder.iv, TempData.getUserHeadDisplayImageOptions());
				}
				holder.tv_title.setText("订单编号：" + entity.billid);

				// Only pay rows get the fee text, e.g. a fee of 30 shows "需支付运费：￥30"; other rows
				// keep the state text from their layout.
				if (entity.status==5) {
					holder.tv_content.setText("需支付运费：￥" + entity.fee);
				}
				Log.e("tv_title", holder.tv_title == null ? "null" : "not null");
			}

			return convertView;
		
		}

		class ViewHolder {
			ImageView iv;
			TextView tv_title;
			TextView tv_content;
			TextView tv_left;
			TextView tv_right;
		}
	}
	/**
	 * Gson target for the mybill response; field names must match the JSON keys, and only data is
	 * read here.
	 */
	class MyPublishListModel {
		boolean success;
		String message;
		List<TranSportEntity> data;
	}
}
