/*
 * Collects air-shipping details and posts them together with the auction and pet ids. When free
 * shipping is off, it also asks for a declared value and shows an insurance fee computed as the
 * user types. initParams must run before initViews, because freeShip decides whether the value
 * rows are shown and watched. On confirm, validate checks the fields in a fixed order, and
 * submitShipFormForBuyer sends them. A recognized success reply sets RESULT_OK and closes the
 * screen from a dialog.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.RegexUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.HashMap;

public class MarketShipFormForBuyerActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private Context ctx = this;

    private EditText etDestination;
    private EditText etDestinationAirport;
    private EditText etTo;
    private EditText etToMobile;
    private EditText etToAddress;
    private EditText etToId;
    private RelativeLayout rlValue;
    private RelativeLayout rlInsuranceFee;
    private EditText etValue;
    private TextView tvInsuranceFee;
    private TextView btnConfirm;

    /**
     * auctionId, freeShip and petId come from the caller's intent, read in initParams.
     */
    private String auctionId;
    private int freeShip;
    private int petId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_ship_form_for_buyer);
        initParams();
        initViews();
    }

    private void initParams() {
        // When an extra is missing, its field keeps its Java default: null for auctionId and 0 for
        // the ints.
        if (getIntent().getStringExtra("auctionId") != null) {
            auctionId = getIntent().getStringExtra("auctionId");
        }

        // A missing freeShip extra therefore leaves 0, the value that shows the declared-value
        // rows.
        if (getIntent().getIntExtra("freeShip", -1) != -1) {
            freeShip = getIntent().getIntExtra("freeShip", -1);
        }

        if (getIntent().getIntExtra("petId", -1) != -1) {
            petId = getIntent().getIntExtra("petId", -1);
        }
    }

    private void initViews() {
        setTopTitle("航空订单");
        setTopBackListener();

        etDestination = (EditText) findViewById(R.id.et_destination);
        etDestinationAirport = (EditText) findViewById(R.id.et_destination_airport);
        etTo = (EditText) findViewById(R.id.et_to);
        etToMobile = (EditText) findViewById(R.id.et_to_mobile);
        etToAddress = (EditText) findViewById(R.id.et_to_address);
        etToId = (EditText) findViewById(R.id.et_to_id);

        rlValue = (RelativeLayout) findViewById(R.id.rl_value);
        rlInsuranceFee = (RelativeLayout) findViewById(R.id.rl_insurance_fee);
        etValue = (EditText) findViewById(R.id.et_value);
        tvInsuranceFee = (EditText) findViewById(R.id.tv_insurance_fee);
        // Only when freeShip is 0 are the value and fee rows shown and the text watcher attached.
        // For 1 they are hidden, and for any other value the layout's own visibility stays.
        if (freeShip == 0) {
            rlValue.setVisibility(View.VISIBLE);
            rlInsuranceFee.setVisibility(View.VISIBLE);
            etValue.addTextChangedListener(this);
        } else if (freeShip == 1) {
            rlValue.setVisibility(View.GONE);
            rlInsuranceFee.setVisibility(View.GONE);
        }

        btnConfirm = (TextView) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The fee is 5% of the declared value. For example, "100" gives 100 × 0.05 = 5.0, shown as
        // "5.0". Input that does not parse, such as "abc", clears the fee. Empty input skips
        // recomputing.
        if (!TextUtils.isEmpty(etValue.getText().toString().trim())) {
            try {
                String insuranceFee = String.valueOf(Double.parseDouble(etValue.getText().toString().trim()) * 0.05);
                tvInsuranceFee.setText(insuranceFee);
            } catch (NumberFormatException e) {
                tvInsuranceFee.setText("");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Nothing is sent unless every check passes.
                if (validate()) {
                    submitShipFormForBuyer();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The checks run as an else-if chain, so only the first failing check shows its toast. All
     * emptiness checks come before the phone and ID format checks. The declared value is required
     * only when freeShip is 0.
     */
    private boolean validate() {
        boolean validate = true;
        if (TextUtils.isEmpty(etDestination.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "请填写到达城市");
        } else if (TextUtils.isEmpty(etDestinationAirport.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "请填写到达机场");
        } else if (TextUtils.isEmpty(etTo.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "请填写收件人姓名");
        } else if (TextUtils.isEmpty(etToMobile.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "请填写收件人联系电话");
        } else if (TextUtils.isEmpty(etToAddress.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "请填写收件人地址");
        } else if (TextUtils.isEmpty(etToId.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "请填写收件人身份证号");
        } else if ((freeShip == 0) && TextUtils.isEmpty(etValue.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "请填写申明价值");
        } else if (!RegexUtils.isRealMobile(etToMobile.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "您输入的电话格式不正确");
        } else if (!RegexUtils.isRealIdNum(etToId.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ctx, "您输入的身份证号不正确");
        }
        return validate;
    }

    private void submitShipFormForBuyer() {
        HashMap<String, String> params = new HashMap<>();
        params.put("to", etTo.getText().toString().trim());
        params.put("destination", etDestination.getText().toString().trim());
        params.put("destination_airport", etDestinationAirport.getText().toString().trim());
        params.put("to_mobile", etToMobile.getText().toString().trim());
        params.put("to_address", etToAddress.getText().toString().trim());
        // With freeShip 0, the typed value and the fee text already shown are sent with hasvalue
        // "1"; with 1, zeros are sent. Any other freeShip value sends none of these three keys.
        if (freeShip == 0) {
            params.put("values", etValue.getText().toString().trim());
            params.put("insureance_fee", tvInsuranceFee.getText().toString().trim());
            params.put("hasvalue", "1");
        } else if (freeShip == 1) {
            params.put("values", "0");
            params.put("insureance_fee", "0");
            params.put("hasvalue", "0");
        }
        // The receiving user id comes from preferences and is "" when none is stored.
        params.put("to_userid", PreferenceUtils.getPrefString(ctx, "userId", ""));
        params.put("auctionid", auctionId);
        params.put("petid", String.valueOf(petId));
        params.put("to_id", etToId.getText().toString().trim());

        AsyncHttpUtils.loadData(ctx, "http://api.market.example:30153/Shipping_V1/buyeradd", params, new ValidateCallback() {
            @Override
            public void loginInvalid(String loginError) {

            }

            @Override
            public void failure(String error) {

            }

            @Override
            public void success(String result) {
                BuyerShipFromResult shipFormResult = null;
                try {
                    shipFormResult  = TempData.getGson().fromJson(result, BuyerShipFromResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Success is recognized only when msg equals the exact text compared here; the
                    // success flag is not checked. Any other reply leaves the form open with no
                    // message.
                    if (shipFormResult != null && "空运单提交成功".equals(shipFormResult.msg)) {
                        // The result is set before the dialog, so when finish runs the caller gets
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        // The dialog cannot be cancelled, so its confirm button is the only way it
                        // closes the screen.
                        new AlertDialog.Builder(ctx).setMessage(shipFormResult.msg).setCancelable(false)
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                }
            }
        });
    }

    /**
     * Gson fills msg from the reply, and the success check above compares that message.
     */
    class BuyerShipFromResult {
        boolean success;
        String msg;
    }
}
