/*
 * Shows the shipping fee passed in by the caller and, after the user confirms in a dialog, posts a
 * payment request for the auction and pet, then toasts the server message and closes. The extras
 * are read once in onCreate and reused by payShipFee.
 */
package com.quavitia.market.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.HashMap;

public class PayShipFeeActivity extends BaseActivity implements View.OnClickListener {
	private Context ctx = PayShipFeeActivity.this;
	private String auctionId;
	private int petId;
	private int shipFee;
	/** 运费 */
	private TextView tvShipFee;
	/** 确认支付 */
	private TextView btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_ship_fee);
		
		setTopTitle("支付运费");
		setTopBackListener();
		
		// Missing extras leave auctionId null and petId and shipFee at -1, so the fee label would
		// then read ￥-1.
		auctionId = getIntent().getStringExtra("auctionId");
		petId = getIntent().getIntExtra("petId", -1);
		shipFee = getIntent().getIntExtra("shipFee", -1);
		
		tvShipFee = (TextView) findViewById(R.id.tv_ship_fee);
		tvShipFee.setText("￥" + shipFee);
		
		btnConfirm = (TextView) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Payment is sent only from the dialog's positive button, while the negative button
			// just closes the dialog.
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ctx)
					.setTitle("确认支付")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							payShipFee();
						}
					}).setNegativeButton("取消", null);
			AlertDialog alertDialog = confirmDialog.create();
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	private void payShipFee() {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		// The request carries the stored user id (an empty string when none is saved), the auction
		// id and the pet id; the displayed fee is not sent.
		paramsMap.put("userid", PreferenceUtils.getPrefString(PayShipFeeActivity.this, "userId", ""));
		paramsMap.put("auctionid", auctionId);
		paramsMap.put("petid", String.valueOf(petId));
		AsyncHttpUtils.loadData(ctx, "http://www.market.example:30153/Shipping_V1/payshipfee", paramsMap,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String loginStr) {

					}

					@Override
					public void success(String result) {
						// Any successful response toasts its msg and closes the screen, whatever
						// the success flag holds.
						PayShipFeeResult payShipFeeResult = TempData.getGson().fromJson(result, PayShipFeeResult.class);
						ToastUtils.showShortToast(ctx, payShipFeeResult.msg);
						finish();
					}

					@Override
					public void failure(String message) {
						// On failure the screen stays open, so the user can confirm again.
						ToastUtils.showShortToast(ctx, message);
					}
				});
	}
	
	/**
	 * Gson target for the payment response, of which only msg is used.
	 */
	class PayShipFeeResult {
		boolean success;
		String msg;
	}

}
