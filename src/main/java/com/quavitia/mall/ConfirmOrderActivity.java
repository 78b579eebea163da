/*
 * Runs the mall checkout screen. It loads the user's shipping addresses and shows the default one,
 * then asks the server to price the goods passed in the "data" extra, submits the order and starts
 * an Alipay payment. Each step starts from the previous step's network callback: getAddress,
 * createOrder, then a submit tap leads to submitOrder, showAlertDialog, payOrder, pay and
 * mHandler. addressId, goodsJsonData and orderNo are shared state: both requests read the
 * addressId set by initAddressLayout, and once orderNo is set, later submits go straight to
 * payment. Picking another address clears the goods and repeats the pricing request.
 */
package com.quavitia.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.ShipAddressProtocol;
import com.quavitia.util.NumberUtils;
import com.quavitia.util.PayResult;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.ScollListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商城下单界面
 */

public class ConfirmOrderActivity extends BaseActivity {

    private RelativeLayout setAddressLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout bottomLayout;
    private TextView nameTv;
    private TextView phoneTv;
    private TextView addressTv;
    private TextView confirmBtn;
    private TextView orderMoneyTv;
    private TextView shipMoneyTv;
    private ScollListView goodsListView;
    private LoadDataView loadDataView;
    /**
     * Id of the address currently shown. Only initAddressLayout sets it, and it is sent as
     * deliver_id by both createOrder and submitOrder. It stays null until an address has been
     * displayed.
     */
    private String addressId;
    /**
     * Request code shared by both address layouts. It is also put in the "tag" extra, so the
     * address screen can tell it was opened for selection.
     */
    private static final int REQUEST_CODE_ADDRESS = 1;
    /**
     * The same list instance is handed to myAdapter, so clear and addAll here, followed by
     * notifyDataSetChanged, are what refresh the goods list view.
     */
    private List<ItemGoods> list;
    private MyAdapter myAdapter;
    /**
     * Goods JSON taken from the launching intent. createOrder parses it as a JSON tree and
     * submitOrder parses it as a List<GoodsInfo>, so it must be an array of objects carrying
     * goods_id and amount.
     */
    private String goodsJsonData;
    private LinearLayout backMoneyLayout;
    /**
     * Created lazily by showAlertDialog on its first call and reused after that.
     */
    private AlertDialog mDialog;
    /**
     * Order number from the submit response. While it is empty, a submit tap creates an order;
     * once it is set, a tap only asks to pay that order.
     */
    private String orderNo;
    private TextView returnMoneyTv;
    private TextView dkTv;
    private Switch mSwitch;
    private LinearLayout dkLayouy;
    private LinearLayout returnMoneyLayout;
    /**
     * Address returned by the address screen; it replaces whatever getAddress displayed.
     */
    private ShipAddressProtocol shipAddressProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        // The retry action on the load view repeats the initial load: reset the status to START,
        // then fetch the addresses again.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.content_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getAddress();
            }
        });
        initViews();
        // Loading starts only after initViews, because getAddress's callbacks use the layouts
        // found there.
        loadDataView.changeStatusView(ViewStatus.START);
        getAddress();

    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("确认订单");
        // Read before any request is made, since both createOrder and submitOrder parse this
        // string.
        goodsJsonData = getIntent().getStringExtra("data");
        addressLayout = (RelativeLayout) findViewById(R.id.address_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        setAddressLayout = (RelativeLayout) findViewById(R.id.set_default_addeess_layout);
        nameTv = (TextView) findViewById(R.id.name_textview);
        phoneTv = (TextView) findViewById(R.id.tv_phone_code);
        addressTv = (TextView) findViewById(R.id.address_textview);
        confirmBtn = (TextView) findViewById(R.id.submit_btn);
        orderMoneyTv = (TextView) findViewById(R.id.money_textview);
        shipMoneyTv = (TextView) findViewById(R.id.ship_money_textview);
        goodsListView = (ScollListView) findViewById(R.id.goods_listview);
        backMoneyLayout = (LinearLayout) findViewById(R.id.back_money_layout);
        dkLayouy = (LinearLayout) findViewById(R.id.dk_layout);
        returnMoneyLayout = (LinearLayout) findViewById(R.id.return_money_layout);
        dkTv = (TextView) findViewById(R.id.dk_textview);
        returnMoneyTv = (TextView) findViewById(R.id.return_money_textview);

        mSwitch = (Switch) findViewById(R.id.check_switch);

        // The adapter is bound to the empty list at once; rows appear only after a successful
        // pricing response fills it.
        list = new ArrayList<>();
        myAdapter = new MyAdapter(list);
        goodsListView.setAdapter(myAdapter);
        // Tapping the empty "set address" prompt and tapping the filled address block open the
        // same picker with the same request code, so both results go through one branch of
        // onActivityResult.
        setAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ConfirmOrderActivity.this, ShippingAddressActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("tag", REQUEST_CODE_ADDRESS);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_ADDRESS);
            }
        });
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmOrderActivity.this, ShippingAddressActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("tag", REQUEST_CODE_ADDRESS);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_ADDRESS);
            }
        });

        // Submitting is possible only while bottomLayout is visible, and createOrder shows it only
        // after priced goods have come back.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
    }

    /**
     * Builds the "order created" dialog on the first call only. The positive button pays, and the
     * negative button finishes the screen. Both listeners keep the orderNo passed on that first
     * call, and later calls simply show the same dialog again.
     */
    private void showAlertDialog(final String orderNo) {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("已成功生成订单，去支付")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDialog.dismiss();
                            payOrder(orderNo);
                        }
                    })
                    .setNegativeButton("再逛逛", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDialog.dismiss();
                            finish();
                        }
                    })
                    .create();
        }
        mDialog.show();
    }

    /**
     * On an OK result, both address layouts are hidden first. With returned data, the new address
     * is shown, the old goods, deduction block and submit bar are cleared, and pricing is
     * requested again for the new deliver_id. With no data, the empty prompt is shown instead. Any
     * other result code leaves the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ADDRESS:
                if (resultCode == RESULT_OK && addressLayout != null && setAddressLayout != null) {
                    addressLayout.setVisibility(View.GONE);
                    setAddressLayout.setVisibility(View.GONE);
                    if (data != null) {
                        shipAddressProtocol = (ShipAddressProtocol) data.getSerializableExtra("data");
                        initAddressLayout(shipAddressProtocol);
                        list.clear();
                        myAdapter.notifyDataSetChanged();
                        backMoneyLayout.setVisibility(View.GONE);
                        bottomLayout.setVisibility(View.GONE);
                        createOrder();
                        addressLayout.setVisibility(View.VISIBLE);
                    } else {
                        setAddressLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * Prices the order for the current address. It posts one "data" field containing userId,
     * deliver_id and the goods. The progress dialog shown here is dismissed in both failure and
     * success.
     */
    private void createOrder() {
        dialogShow();
        String userId = PreferenceUtils.getPrefString(this, "userId", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", userId);
        jsonObject.addProperty("deliver_id", addressId);
        // The goods are added as a parsed JSON element, so they are sent as a nested array rather
        // than as a quoted string.
        jsonObject.add("goods_info", new JsonParser().parse(goodsJsonData));

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("data", jsonObject.toString());

        AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/order/confirm", hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                dialogDismiss();
                // The submit bar stays hidden after a failed pricing request, so no order can be
                // submitted without a price.
                bottomLayout.setVisibility(View.GONE);
                ToastUtils.showShortToast(ConfirmOrderActivity.this, message);
            }

            @Override
            public void success(String content) {
                dialogDismiss();
                // The bar is hidden first and shown again only when at least one goods item comes
                // back. A response with no items leaves submission unavailable.
                bottomLayout.setVisibility(View.GONE);
                ConfirmOrderProtocol confirmOrderProtocol = null;
                try {
                    confirmOrderProtocol = TempData.getGson().fromJson(content, ConfirmOrderProtocol.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (confirmOrderProtocol != null) {
                        orderMoneyTv.setText("合计 : " + NumberUtils.roundToString(confirmOrderProtocol.order_amount));
                        shipMoneyTv.setText("邮费 : " + NumberUtils.roundToString(confirmOrderProtocol.express_amount));
                        if (confirmOrderProtocol.list != null && confirmOrderProtocol.list.size() > 0) {
                            // Only the first ItemOrder's item_list is displayed. Any further
                            // entries in list are ignored.
                            List<ItemGoods> goodsList = confirmOrderProtocol.list.get(0).item_list;
                            if (goodsList != null && goodsList.size() > 0) {
                                list.clear();
                                list.addAll(goodsList);
                                myAdapter.notifyDataSetChanged();
                                bottomLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        // The rebate and deduction block is hidden only when both return_amount
                        // and dk_amount are zero or less. Otherwise each row is shown or hidden on
                        // its own.
                        if (confirmOrderProtocol.return_amount <= 0 && confirmOrderProtocol.dk_amount <= 0) {
                            backMoneyLayout.setVisibility(View.GONE);
                        } else {
                            backMoneyLayout.setVisibility(View.VISIBLE);
                            if (confirmOrderProtocol.return_amount > 0) {
                                returnMoneyLayout.setVisibility(View.VISIBLE);
                                returnMoneyTv.setText(NumberUtils.roundToString(confirmOrderProtocol.return_amount) + "g");
                            } else {
                                returnMoneyLayout.setVisibility(View.GONE);
                            }

                            if (confirmOrderProtocol.dk_amount > 0) {
                                dkLayouy.setVisibility(View.VISIBLE);
                                // The deduction shown is capped at the order total. For example,
                                // dk_amount 50 and order_amount 30 displays 30, while dk_amount 20
                                // and order_amount 30 displays 20.
                                if (confirmOrderProtocol.dk_amount > confirmOrderProtocol.order_amount) {
                                    dkTv.setText("可使用口粮抵扣" + NumberUtils.roundToString(confirmOrderProtocol.order_amount) + "g");
                                } else {
                                    dkTv.setText("可使用口粮抵扣" + NumberUtils.roundToString(confirmOrderProtocol.dk_amount) + "g");
                                }
                            } else {
                                dkLayouy.setVisibility(View.GONE);
                            }
                        }

                        // Each successful pricing replaces the switch listener, so toggling always
                        // uses the latest response.
                        final ConfirmOrderProtocol finalConfirmOrderProtocol = confirmOrderProtocol;
                        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // When checked, the total is order_amount minus dk_amount, floored
                                // at zero. For example, 80 − 50 shows 30, and 30 − 50 gives −20,
                                // which shows 0. Unchecking restores order_amount. The switch
                                // state itself is sent as "deductible" by submitOrder.
                                if (isChecked) {
                                    double money = finalConfirmOrderProtocol.order_amount - finalConfirmOrderProtocol.dk_amount;
                                    if (money < 0) {
                                        money = 0;
                                    }
                                    orderMoneyTv.setText("合计 : " + NumberUtils.roundToString(money));
                                } else {
                                    orderMoneyTv.setText("合计 : " + NumberUtils.roundToString(finalConfirmOrderProtocol.order_amount));
                                }
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * Fetches the user's addresses and shows the first one flagged is_default "1". Only when such
     * a default exists does it go on to price the order.
     */
    private void getAddress() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
        AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/deliver-address/list", hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
                ToastUtils.showShortToast(ConfirmOrderActivity.this, message);
            }

            @Override
            public void success(String content) {
                ShipAddressModel shipAddressModel = null;
                try {
                    shipAddressModel = TempData.getGson().fromJson(content, ShipAddressModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both address layouts are hidden before deciding which one to show, so
                    // exactly one ends up visible after a parsed response.
                    setAddressLayout.setVisibility(View.GONE);
                    addressLayout.setVisibility(View.GONE);
                    if (shipAddressModel != null) {
                        if (shipAddressModel.list != null && shipAddressModel.list.size() > 0) {
                            boolean hasDefault = false;
                            for (ShipAddressProtocol shipAddressProtocol : shipAddressModel.list) {
                                if (shipAddressProtocol.is_default.equals("1")) {
                                    hasDefault = true;
                                    initAddressLayout(shipAddressProtocol);
                                    break;
                                }
                            }
                            // Without a default address no pricing is requested; the user must
                            // pick one, and onActivityResult then calls createOrder.
                            if (hasDefault) {
                                addressLayout.setVisibility(View.VISIBLE);
                                createOrder();
                            } else {
                                setAddressLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            setAddressLayout.setVisibility(View.VISIBLE);
                        }
                        // The load view reports success even when no address exists, because the
                        // empty-address prompt is valid content to show.
                        loadDataView.changeStatusView(ViewStatus.SUCCESS);
                    } else {
                        // A response that fails to parse is routed through failure(), which sets
                        // the FAILURE status (enabling retry) and shows the message.
                        failure("解析数据失败!");
                    }
                }
            }
        });
    }

    /**
     * Fills the address block and records addressId. A null argument changes nothing, including
     * addressId.
     */
    private void initAddressLayout(ShipAddressProtocol shipAddressProtocol) {
        if (shipAddressProtocol != null) {
            try {
                // The receiver name is URL-decoded as UTF-8. The "" + prefix makes a null name
                // into text before decoding.
                nameTv.setText("收货人：" + URLDecoder.decode("" + shipAddressProtocol.deliver_name, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            phoneTv.setText("联系电话：" + shipAddressProtocol.telephone);
            addressTv.setText("收货地址：" + shipAddressProtocol.province_name + shipAddressProtocol.city_name +
                    shipAddressProtocol.county_name + shipAddressProtocol.address);
            addressId = shipAddressProtocol.id;
        }
    }

    /**
     * 提交订单
     */
    private void submitOrder() {
        // After an order exists, tapping submit again goes straight to payment, so the same goods
        // are not submitted twice.
        if (!TextUtils.isEmpty(orderNo)) {
            payOrder(orderNo);
        } else {
            // Only goods_id and amount from each goods entry are kept for the submit request.
            List<GoodsInfo> list = TempData.getGson().fromJson(goodsJsonData, new TypeToken<List<GoodsInfo>>() {
            }.getType());
            SubmitOrderModel submitOrderModel = new SubmitOrderModel();
            submitOrderModel.deliver_id = addressId;
            submitOrderModel.orders_info = new ArrayList<>();
            submitOrderModel.source_code = "2";
            submitOrderModel.userId = PreferenceUtils.getPrefString(this, "userId", "");
            GoodsList goodsList = new GoodsList();
            goodsList.goods_info = new ArrayList<>();
            goodsList.goods_info.addAll(list);
            goodsList.remark = "买买买";
            // "1" asks the server to apply the deduction when the switch is on, and "0" when it is
            // off.
            goodsList.deductible = mSwitch.isChecked() ? "1" : "0";
            // All goods go into a single GoodsList, so the request always holds exactly one entry
            // in orders_info.
            submitOrderModel.orders_info.add(goodsList);


            String json = TempData.getGson().toJson(submitOrderModel);
            dialogShow();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("data", json);

            // The progress dialog is dismissed first in both callbacks; a bad response reuses
            // failure() to show its message.
            AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/order/submit", hashMap, new ValidateCallback() {
                @Override
                public void loginInvalid(String message) {

                }

                @Override
                public void failure(String message) {
                    dialogDismiss();
                    ToastUtils.showShortToast(ConfirmOrderActivity.this, message);
                }

                @Override
                public void success(String content) {
                    dialogDismiss();
                    OrderResult orderResult = null;
                    try {
                        orderResult = TempData.getGson().fromJson(content, OrderResult.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (orderResult != null) {
                            if (orderResult.order_list != null && orderResult.order_list.size() > 0) {
                                // Only the first returned order number is kept and used for
                                // payment.
                                orderNo = orderResult.order_list.get(0);
                                showAlertDialog(orderNo);
                            } else {
                                failure("生成订单失败，请重试!");
                            }
                        } else {
                            failure("解析数据失败，请重试!");
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the server for payment info for orderNo. If payed is 0, the returned payinfo string is
     * handed to the Alipay SDK. Any other value means the order is already paid, so the order
     * details screen opens and this screen finishes.
     */
    private void payOrder(final String orderNo) {
        dialogShow();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("orderNo", orderNo);
        AsyncHttpUtils.loadMallData(this, "http://shop.example:30153/pay/appAliPay", hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {
            }

            @Override
            public void failure(String message) {
                dialogDismiss();
                // A failed request shows a fixed payment-failure message instead of the server's
                // message. orderNo is kept, so the next submit tap retries the payment.
                ToastUtils.showShortToast(ConfirmOrderActivity.this, "支付失败，请重新支付");
            }

            @Override
            public void success(String content) {
                dialogDismiss();
                PayInfo payInfo = null;
                try {
                    payInfo = TempData.getGson().fromJson(content, PayInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (payInfo != null) {
                        if (payInfo.payed == 0) {
                            pay(payInfo.payinfo);
                        } else {
                            ToastUtils.showShortToast(ConfirmOrderActivity.this, "支付成功!");
                            Intent intent = new Intent(ConfirmOrderActivity.this, OrderDetailsActivity.class);
                            intent.putExtra("order_no", orderNo);
                            startActivity(new Intent(intent));
                            finish();
                        }
                    } else {
                        ToastUtils.showShortToast(ConfirmOrderActivity.this, "解析数据失败，请重试");
                    }
                }
            }
        });
    }

    /**
     * Message code that pay() sends and mHandler matches.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and can show toasts and start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // The raw string returned by PayTask.pay is parsed, and only its result status
                    // is checked.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Status "9000" opens the success screen and finishes. "8000" only shows a
                    // "result being confirmed" toast and stays. Any other status opens the failure
                    // screen without finishing, so the user can come back and tap submit to pay
                    // the same orderNo again.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showShortToast(ConfirmOrderActivity.this, "支付成功");
                        startActivity(new Intent(ConfirmOrderActivity.this, OrderPaySuccessActivity.class).putExtra("order_no", orderNo));
                        finish();
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtils.showShortToast(ConfirmOrderActivity.this, "支付结果确认中");
                        } else {
                            ToastUtils.showShortToast(ConfirmOrderActivity.this, "支付失败");
                            startActivity(new Intent(ConfirmOrderActivity.this, OrderPayFailedActivity.class).putExtra("order_no", orderNo));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 在子线程中调起支付宝支付，结果交给 mHandler 处理
     *
     * @param payInfo
     */
    private void pay(final String payInfo) {

        // PayTask.pay blocks until the payment flow returns, so it runs on a new thread. Its
        // result travels back to the main thread through mHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(ConfirmOrderActivity.this);
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that may still be showing if the screen closes while a
        // request is in flight.
        dialogDismiss();
    }

    /**
     * Gson shape of the address-list response, which getAddress reads.
     */
    class ShipAddressModel {
        public List<ShipAddressProtocol> list;
    }

    /**
     * 提交订单部分对象
     */

    class SubmitOrderModel {
        public String userId;
        public String deliver_id;
        public String source_code;
        public List<GoodsList> orders_info;
    }

    /**
     * One group of goods, with the remark and the deduction flag sent with it.
     */
    class GoodsList {
        public List<GoodsInfo> goods_info;
        public String remark = "";
        public String deductible;
    }

    /**
     * One goods entry, holding only the fields kept from goodsJsonData.
     */
    class GoodsInfo {
        public String goods_id;
        public String amount;
    }

    /**
     * Submit response; only the first order number is used.
     */
    class OrderResult {
        public List<String> order_list;
    }

    /**
     * 确认订单界面
     */

    public class ConfirmOrderProtocol {
        public double order_amount;
        public double express_amount;
        public double dk_amount;
        public List<ItemOrder> list;
        public double return_amount;
    }

    /**
     * One group in the pricing response. Only item_list is read; its other amounts go unused here.
     */
    class ItemOrder {
        public String express_amount;
        public double money;
        public List<ItemGoods> item_list;
        public double return_amount;
        public double dk_amount;
    }

    /**
     * One priced goods row. MyAdapter reads the name, prices, brand, origin, amount and image URL.
     */
    class ItemGoods {
        public String goods_id;
        public double market_price;
        public String color;
        public String amount;
        public String goods_img;
        public String goods_name;
        public String placeOrigin;
        public String goods_no;
        public String weight;
        public double member_price;
        public String brand;
        public String size;
        public String total_amount;
    }

    /**
     * Binds ItemGoods rows from the list it was given, which is the activity's own list, so the
     * activity's updates show up after notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {
        private List<ItemGoods> list;

        public MyAdapter(List<ItemGoods> list) {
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

            Holder holder;
            // Views are looked up once per inflated row and cached in a Holder set as the row's
            // tag. Recycled rows reuse the cached views.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_confirm_order, null);
                holder.countTv = (TextView) convertView.findViewById(R.id.goods_count_textview);
                holder.goodsImg = (ImageView) convertView.findViewById(R.id.goods_imageview);
                holder.nameTv = (TextView) convertView.findViewById(R.id.name_textview);
                holder.marketPriceTv = (TextView) convertView.findViewById(R.id.goods_market_price_textview);
                holder.realPriceTv = (TextView) convertView.findViewById(R.id.goods_real_price_textview);
                holder.typeTv = (TextView) convertView.findViewById(R.id.goods_type_textview);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ItemGoods itemGoods = (ItemGoods) getItem(position);
            if (itemGoods != null) {
                // The "" + prefix shows a null name as text rather than passing null to setText.
                holder.nameTv.setText("" + itemGoods.goods_name);
                holder.realPriceTv.setText("￥ " + NumberUtils.roundToString(itemGoods.member_price));
                holder.typeTv.setText(itemGoods.brand + itemGoods.placeOrigin);
                holder.countTv.setText("x " + itemGoods.amount);
                holder.marketPriceTv.setText("" + NumberUtils.roundToString(itemGoods.market_price));
                // OR-ing in the strike-through flag keeps the paint's other flags, and repeating
                // it on a recycled row changes nothing.
                holder.marketPriceTv.getPaint().setFlags(holder.marketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // The image loader fetches the goods image into the row using the shared display
                // options from TempData.
                ImageLoader.getInstance().displayImage(itemGoods.goods_img, holder.goodsImg, TempData.getGoodsOptions());
            }
            return convertView;
        }
    }

    /**
     * Payment response. payed 0 means payinfo must be passed to the Alipay SDK; any other value
     * means the order is already paid.
     */
    class PayInfo {
        public String payinfo;
        public int payed;
    }

    /**
     * Cached views of one goods row, stored as the row's tag.
     */
    static class Holder {
        ImageView goodsImg;
        TextView nameTv;
        TextView marketPriceTv;
        TextView realPriceTv;
        TextView typeTv;
        TextView countTv;

    }
}
