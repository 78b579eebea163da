/*
 * Shows the recipient, address and status text of an order on a screen titled for shipping
 * details, using the order number from the launching intent. It asks the server for the
 * order-detail endpoint and shows the same fields that it provides. A LoadDataView wraps the
 * content; its retry click and initViews each set the loading state and call getOrderDetails,
 * whose callback sets success, empty or failure.
 */
package com.quavitia.mall;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.OrderProtocol;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单物流详情
 */
public class OrderTransActivity extends BaseActivity {

    private String orderNo;
    private LoadDataView loadDataView;
    private TextView orderStatusHintTv;
    private TextView shipNameTv;
    private TextView shipAddressTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_trans);
        // The LoadDataView wraps content_layout, so the order fields are shown only once the state
        // is set to SUCCESS.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.content_layout),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadDataView.changeStatusView(ViewStatus.START);
                        getOrderDetails();
                    }
                });
        initViews();
    }

    private void initViews() {
        orderNo = getIntent().getStringExtra("order_no");
        orderStatusHintTv = (TextView) findViewById(R.id.order_status_hint_textview);
        shipNameTv = (TextView) findViewById(R.id.ship_name_textview);
        shipAddressTv = (TextView) findViewById(R.id.ship_address_textview);
        setTopBackListener();
        setTopTitle("物流详情");
        // Loading state is set before the request so the view shows progress while the
        // asynchronous call is pending.
        loadDataView.changeStatusView(ViewStatus.START);
        getOrderDetails();
    }

    /**
     * The null guard makes this a no-op for a missing order, though the only caller already checks
     * for null first.
     */
    private void refrushUI(OrderProtocol orderProtocol) {
        if(null != orderProtocol) {
            shipNameTv.setText("收货人: " + orderProtocol.shrName + "  " + orderProtocol.phone);
            shipAddressTv.setText("收货地址: " + orderProtocol.address);
            orderStatusHintTv.setText(orderProtocol.statusStr);
        }
    }

    class ResultData {
        public OrderProtocol orderDTO;
    }

    /**
     * 获取订单详情
     */
    private void getOrderDetails() {
        String url = "http://www.mall.example:30153/order/order-detail/" + orderNo;
        Map<String, String> params = new HashMap<>();
        AsyncHttpUtils.loadMallData(this, url, params, new ValidateCallback() {
            @Override
            public void loginInvalid(String reason) {

            }

            @Override
            public void failure(String reason) {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
                ToastUtils.showShortToast(OrderTransActivity.this, reason);
            }

            @Override
            public void success(String data) {
                ResultData resultData = null;
                try {
                    // Malformed JSON makes Gson throw; catching any Exception turns every parse
                    // error into the null case handled below.
                    resultData = TempData.getGson().fromJson(data, ResultData.class);
                } catch (Exception e) {
                    resultData = null;
                } finally {
                    if(null != resultData) {
                        // refrushUI runs before SUCCESS, so the fields already hold the order text
                        // when the content becomes visible.
                        if(resultData.orderDTO != null) {
                            refrushUI(resultData.orderDTO);
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        // A null resultData, whether from an exception or from Gson returning
                        // null, is reported as a failure with a toast.
                        failure("数据解析失败");
                    }
                }
            }
        });
    }

}
