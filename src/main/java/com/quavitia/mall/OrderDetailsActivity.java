/*
 * Loads one order by the number passed in the "order_no" extra and shows its recipient, status,
 * money lines and goods. onCreate sets up the load view before initViews, because initViews at
 * once switches it to START and calls getOrderDetails. The reply is parsed with Gson into
 * ResultData, and a present orderDTO goes through refrushUI. That method fills the text views,
 * picks a status hint, sums the goods total and refills the list that GoodsAdapter shares. Parse
 * errors go to failure, which shows FAILURE and a toast, and tapping the load view sends the
 * request again.
 */
package com.quavitia.mall;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.OrderItemProtocol;
import com.quavitia.protocol.mall.OrderProtocol;
import com.quavitia.util.NumberUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.ScollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 订单详情
 */
public class OrderDetailsActivity extends BaseActivity {

    private LoadDataView loadDataView;//加载状态View

    private ImageView icOrder;
    private TextView orderStatusHintTvXXX;
    private TextView orderStatusHintTv;
    private TextView shipNameTv;//姓名电话
    private TextView orderTotalMoneyTv;
    private TextView shipAddressTv;//收货地址
    private ScollListView mListView;
    private GoodsAdapter goodsAdapter;
    private List<OrderItemProtocol> list;

    /**
     * Read in initViews before the first request, then reused by every retry.
     */
    private String orderNo;// 订单编号，用于获取订单详情

    private TextView orderNoTv;//订单编号
    private TextView orderStatusTv;//订单状态
    private TextView totalMoneyTv;//商品总金额
    private TextView shipMoneyTv;//运费
    private TextView dkMoneyTv;//抵扣
    private TextView totalTv;//合计


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        // The retry listener both resets to START and sends the request again, so a FAILURE state
        // can be left by tapping.
        loadDataView = QtloverUtils.initLoadDataView(this, OrderDetailsActivity.this.findViewById(R.id.content_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getOrderDetails();
            }
        });
        initViews();

    }

    private void initViews() {
        orderNo = getIntent().getStringExtra("order_no");// 根据订单编号接口，然后update数据
        setTopBackListener();
        setTopTitle("订单详情");
        shipNameTv = (TextView) findViewById(R.id.ship_name_textview);
        shipAddressTv = (TextView) findViewById(R.id.ship_address_textview);
        mListView = (ScollListView) findViewById(R.id.goods_listview);

        orderNoTv = (TextView) findViewById(R.id.order_no_textview);
        orderStatusTv = (TextView) findViewById(R.id.order_status_textview);
        totalMoneyTv = (TextView) findViewById(R.id.total_money_textview);
        shipMoneyTv = (TextView) findViewById(R.id.ship_money_textview);
        dkMoneyTv = (TextView) findViewById(R.id.dikou_money_textview);
        orderTotalMoneyTv = (TextView) findViewById(R.id.order_total_money_textview);
        totalTv = (TextView) findViewById(R.id.order_total_money_hint_textview);

        orderStatusHintTv = (TextView) findViewById(R.id.order_status_hint_textview);
        orderStatusHintTvXXX = (TextView) findViewById(R.id.order_status_hint_textview_xxx);

        list = new ArrayList<>();
        goodsAdapter = new GoodsAdapter(list);
        mListView.setAdapter(goodsAdapter);

        icOrder = (ImageView) findViewById(R.id.ic_order);

        // START is set before the request; the callbacks later move the view to SUCCESS, EMPTY or
        // FAILURE.
        loadDataView.changeStatusView(ViewStatus.START);
        getOrderDetails();
    }

    /**
     * Does nothing for a null order. Each call overwrites the recipient, number, status and money
     * texts, while status hints and the goods list change only in the branches that match.
     */
    private void refrushUI(OrderProtocol orderProtocol) {
        if (orderProtocol != null) {
            shipNameTv.setText("收货人: " + orderProtocol.shrName + "  " + orderProtocol.phone);
            shipAddressTv.setText("收货地址: " + orderProtocol.address);

            orderNoTv.setText("订单编号: " + orderProtocol.orderNo);
            orderStatusTv.setText(orderProtocol.statusStr);
            // Freight, deduction and order amount are printed as their raw values after the
            // currency sign, unlike the goods total, which goes through NumberUtils.formatDouble.
            shipMoneyTv.setText("￥ " + orderProtocol.expressAmount);
            dkMoneyTv.setText("￥ " + orderProtocol.deductible);
            orderTotalMoneyTv.setText("￥ " + orderProtocol.orderAmount);
            // orderAmount feeds both the header total and the summary total, so the two always
            // show the same value.
            totalTv.setText("￥ " + orderProtocol.orderAmount);

            // Status is matched by its exact display text, and a status not listed leaves both
            // hint views as they were. Only the paid status also copies the status into
            // orderStatusHintTv, and only the pending status changes the icon.
            if ("待支付".equals(orderProtocol.statusStr)) {
                icOrder.setImageResource(R.drawable.icon_order_clock);
                orderStatusHintTvXXX.setText("超过24小时未付款订单将自动关闭");
            } else if ("买家已付款".equals(orderProtocol.statusStr)) {
                orderStatusHintTv.setText(orderProtocol.statusStr);
                orderStatusHintTvXXX.setText("我们正在为您积极配货运送中！");
            } else if ("订单已发货".equals(orderProtocol.statusStr)) {
                orderStatusHintTvXXX.setText("亲，您拍的宝贝正飞速向你发来！！");
            } else if ("交易成功".equals(orderProtocol.statusStr)) {
                orderStatusHintTvXXX.setText("亲，您拍的宝贝正飞速向你发来！！");
            } else if ("交易关闭".equals(orderProtocol.statusStr)) {
                orderStatusHintTvXXX.setText("是遇到什么问题了吗？");
            } else if ("取消订单".equals(orderProtocol.statusStr)) {
                orderStatusHintTvXXX.setText("是遇到什么问题了吗？");
            } else if ("退款成功".equals(orderProtocol.statusStr)) {
                // A refunded order hides the secondary hint instead of setting text, and nothing
                // in this class makes it visible again.
                orderStatusHintTvXXX.setVisibility(View.GONE);
            }

            // A null or empty item list leaves the earlier goods and goods total untouched.
            if (orderProtocol.itemList != null && orderProtocol.itemList.size() > 0) {
                list.clear();
                list.addAll(orderProtocol.itemList);
                // The goods total adds each line's goodsPlatformPrice times its goodsNumber.
                double money = 0.0;
                for (OrderItemProtocol orderItemProtocol : list) {
                    // For example, lines of 19.9 × 2 and 5.0 × 1 give about 44.8 before
                    // formatting.
                    money += orderItemProtocol.goodsPlatformPrice * orderItemProtocol.goodsNumber;
                }

                totalMoneyTv.setText("￥ " + NumberUtils.formatDouble(money));
                goodsAdapter.notifyDataSetChanged();
            }

        }
    }

    private void getOrderDetails() {
        // The order number is the last path segment of the request.
        AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/order/order-detail/" + orderNo, new HashMap<>(), new ValidateCallback() {

            @Override
            public void loginInvalid(String err) {

            }

            @Override
            public void failure(String err) {
                // Setting FAILURE leaves the retry listener from onCreate as the way to reload.
                loadDataView.changeStatusView(ViewStatus.FAILURE);
                ToastUtils.showShortToast(OrderDetailsActivity.this, err);
            }

            @Override
            public void success(String content) {
                ResultData resultData = null;
                try {
                    // If parsing throws, finally still runs with resultData null. That calls
                    // failure, which shows FAILURE and a toast.
                    resultData = TempData.getGson().fromJson(content, ResultData.class);
                } catch (RuntimeException e) {
                    resultData = null;
                }finally {
                    if (resultData != null) {
                        // A reply that parses but has no orderDTO counts as empty rather than
                        // failed; refrushUI runs before SUCCESS so the views are filled when they
                        // appear.
                        if (resultData.orderDTO != null) {
                            refrushUI(resultData.orderDTO);
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        failure("数据解析失败");
                    }
                }

            }
        });
    }

    /**
     * Gson target; only the orderDTO key of the reply is mapped.
     */
    class ResultData {
        public OrderProtocol orderDTO;
    }

    /**
     * Caches one row's views in the row's tag, so recycled rows skip the lookups.
     */
    static class Holder {
        ImageView goodsImg;//图片
        TextView goodsNameTv;//商品名称
        TextView goodsTypeTv;//商品类型
        TextView realPriceTv;//实价
        TextView marketPriceTv;//市场价
        TextView countTv;//数量
    }

    /**
     * Shares the activity's list instance, so refrushUI refills it in place and then notifies;
     * item ids are simply positions.
     */
    class GoodsAdapter extends BaseAdapter {

        private List<OrderItemProtocol> list;

        public GoodsAdapter(List<OrderItemProtocol> list) {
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

            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_details, null);

                holder.goodsImg = (ImageView) convertView.findViewById(R.id.goods_imageview);
                holder.goodsNameTv = (TextView) convertView.findViewById(R.id.goods_name_textview);
                holder.goodsTypeTv = (TextView) convertView.findViewById(R.id.goods_type_textview);
                holder.realPriceTv = (TextView) convertView.findViewById(R.id.goods_real_price_textview);
                holder.marketPriceTv = (TextView) convertView.findViewById(R.id.goods_market_price_textview);
                holder.countTv = (TextView) convertView.findViewById(R.id.count_textview);

                convertView.setTag(holder);
            } else {
                // A recycled row reuses the Holder stored when it was first inflated.
                holder = (Holder) convertView.getTag();
            }

            OrderItemProtocol orderItemProtocol = (OrderItemProtocol) getItem(position);

            // A null item leaves a recycled row showing its previous content.
            if (orderItemProtocol != null) {
                ImageLoader.getInstance().displayImage(orderItemProtocol.goodsImg, holder.goodsImg, TempData.getGoodsOptions());
                holder.goodsNameTv.setText(orderItemProtocol.goodsName);
                // Brand and origin are joined with one space into the type line.
                holder.goodsTypeTv.setText(orderItemProtocol.brand + " " + orderItemProtocol.placeOrigin);
                holder.countTv.setText("X " + orderItemProtocol.goodsNumber);

                holder.realPriceTv.setText("￥ " + NumberUtils.roundToString(orderItemProtocol.goodsPlatformPrice));
                holder.marketPriceTv.setText(NumberUtils.roundToString(orderItemProtocol.goodsMarketPrice));
                // ORing the flag on every bind keeps strike-through set, and a row that already
                // has it is unchanged.
                holder.marketPriceTv.getPaint().setFlags(holder.marketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            return convertView;
        }
    }

}
