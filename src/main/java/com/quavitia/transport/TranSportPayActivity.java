/*
 * Confirms payment of one waybill by showing the amount passed in and, when the button is pressed,
 * sending the bill to checkbill. The bill id, user id and amount all come from the starting Intent
 * as strings, read by info() before init() uses them. Success opens TransportMyWaybillActivity and
 * closes this screen, while a balance failure offers a recharge.
 */
package com.quavitia.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.HashMap;

public class TranSportPayActivity extends BaseActivity {


	private String billid;
	private String userid;
	private String money;
	private TextView tv_ship_fee;
	private TextView btn_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tran_sport_pay);
        // info() must run before init(), because init() shows money and the click handler reads
        // billid and userid.
        info();
        init();
    }

	private void info() {
		billid=getIntent().getStringExtra("billid");
		userid=getIntent().getStringExtra("userid");
		// Any missing extra becomes null; setText with a null money shows empty text.
		money=getIntent().getStringExtra("money");
	}

	private void init() {
		setTopTitle("确认支付");
		setTopBackListener();
		tv_ship_fee = (TextView) findViewById(R.id.tv_ship_fee);
		tv_ship_fee.setText(money);
		btn_confirm = (TextView) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> hsmp = new HashMap<String, String>();
				// Uses the user id from the Intent, not the one stored in preferences as the list
				// fragment does.
				hsmp.put("userid", userid);
				hsmp.put("billid", billid);
				AsyncHttpUtils.loadData(TranSportPayActivity.this,  "http://shipping.example:30153/Shipping_V1/checkbill",
						hsmp, new ValidateCallback() {
							@Override
							public void loginInvalid(String message) {

							}
							@Override
							public void success(String content) {
								startActivity(new Intent(TranSportPayActivity.this,TransportMyWaybillActivity.class));
								// finish() removes the pay screen, so Back from the waybill list
								// does not return to a bill that has already been paid.
								finish();
							}
							@Override
							public void failure(String message) {
								// Same exact-message check as in the list fragment: only the
								// insufficient-balance text opens the recharge dialog, and any
								// other message becomes a long toast.
								if(message.equals("您的粮仓余额不足以支付运费，请先充值")){
									AlertDialog.Builder builder=new AlertDialog.Builder(TranSportPayActivity.this);
									builder.setTitle("提示");
									builder.setMessage("您的账户口粮不足，是否前去充值");
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(TranSportPayActivity.this,GranaryActivity.class));
										}
									});
									builder.setNegativeButton("取消", null);
									builder.show();
								}else{
									ToastUtils.showLongToast(TranSportPayActivity.this, message);
								}
							}
						});
			}
		});
	}
}
