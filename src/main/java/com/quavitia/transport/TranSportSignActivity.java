/*
 * Shows the details of one waybill handed in as a serialized TranSportEntity, and lets the user
 * confirm it through the finishbill endpoint. onCreate reads the entity before initview, which
 * fills every view from it, so the caller must pass a non-null "entity" extra. A successful
 * confirmation shows a dialog whose OK button closes the screen, and a failure shows the server's
 * message.
 */
package com.quavitia.transport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.HashMap;

public class TranSportSignActivity extends BaseActivity {
	private ImageView iv_ts_main;
	private TextView tv_order;
	private TextView tv_pay;
	private TextView tv_bt;
	private TextView tv_pet_time;
	private TextView tv_pet_type;
	private TextView tv_addressee_name;
	private TextView tv_addressee_phone;
	private TextView tv_addressee_address_name;
	private TextView tv_consignee_name;
	private TextView tv_consignee_phone;
	private TextView tv_consignee_address_name;
	private ListView listview;
	private TranSportEntity entity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tran_sport_sign_);
		// getSerializableExtra returns null for a missing extra, and the next line dereferences
		// entity, so the Intent must carry it.
		entity=(TranSportEntity) getIntent().getSerializableExtra("entity");
		Log.e("money", entity.fee+"");
		initview();
	}

	private void initview() {
		setTopBackListener();
		setTopTitle("运单详情");
		iv_ts_main = (ImageView) findViewById(R.id.iv_ts_main);
		ImageLoader.getInstance().displayImage(entity.pic, iv_ts_main,
				TempData.getUserHeadDisplayImageOptions());
		tv_order = (TextView) findViewById(R.id.tv_order);
		tv_order.setText("订单编号："+entity.billid);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		tv_pay.setText("￥"+entity.fee);
		tv_bt = (TextView) findViewById(R.id.tv_bt);
		tv_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the stored user id (an empty string when none is saved) and this bill's
				// id; the screen stays open until the user accepts the success dialog.
				HashMap<String, String> hsmp = new HashMap<String, String>();
				hsmp.put("userid", PreferenceUtils.getPrefString(TranSportSignActivity.this, "userId", ""));
				hsmp.put("billid", entity.billid);
				AsyncHttpUtils.loadData(TranSportSignActivity.this,  "http://shipping.example:30153/Shipping_V1/finishbill",
						hsmp, new ValidateCallback() {
							@Override
							public void loginInvalid(String message) {
							}
							@Override
							public void success(String content) {
								alertdialoggreat("运单确认成功", TranSportSignActivity.this);
							}
							@Override
							public void failure(String message) {
								alertdialogfail(message, TranSportSignActivity.this);
							}
						});
				
			}
		});
		String time = entity.createdate;
		tv_pet_time = (TextView) findViewById(R.id.tv_pet_time);
		// createdate must be at least 8 characters long or substring throws. Characters 0-3, 4-5
		// and 6-7 are joined with hyphens and the rest is dropped, e.g. "abcdefghij" becomes
		// "abcd-ef-gh".
		tv_pet_time.setText(time.substring(0, 4)+"-"+time.substring(4, 6)+"-"+time.substring(6, 8));
		tv_pet_type = (TextView) findViewById(R.id.tv_pet_type);
		// The count is always shown, and division is prefixed only when present: division "X" with
		// quantity 2 gives "X2只", and a null division gives "2只".
		if(entity.division!=null){
			tv_pet_type.setText(entity.division+entity.quantity+"只");
		}else{
			tv_pet_type.setText(entity.quantity+"只");
		}
		tv_addressee_name = (TextView) findViewById(R.id.tv_addressee_name);
		// The from fields fill the addressee views and the to fields fill the consignee views.
		tv_addressee_name.setText(entity.from);
		tv_addressee_phone = (TextView) findViewById(R.id.tv_addressee_phone);
		tv_addressee_phone.setText(entity.from_mobile);
		tv_addressee_address_name = (TextView) findViewById(R.id.tv_addressee_address_name);
		tv_addressee_address_name.setText(entity.from_address);
		tv_consignee_name = (TextView) findViewById(R.id.tv_consignee_name);
		tv_consignee_name.setText(entity.to);
		tv_consignee_phone = (TextView) findViewById(R.id.tv_consignee_phone);
		tv_consignee_phone.setText(entity.to_mobile);
		tv_consignee_address_name = (TextView) findViewById(R.id.tv_consignee_address_name);
		tv_consignee_address_name.setText(entity.to_address);
		listview = (ListView) findViewById(R.id.ll_ts);
	}
		/**
		 * Plain notice for a failed confirmation; closing it keeps the screen open so the button
		 * can be pressed again.
		 */
		private void alertdialogfail(String massage,Context context) {
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage(massage);
			builder.setPositiveButton("确定", null);
			builder.show();
		}
		/**
		 * Only the positive button finishes the activity; cancelling leaves the details screen
		 * showing.
		 */
		private void alertdialoggreat(String massage,Context context) {
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage(massage);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TranSportSignActivity.this.finish();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
}
