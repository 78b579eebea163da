/*
 * Activity shown with a dialog layout for choosing a goods size and a purchase count. initViews
 * wires close, minus and plus to onClick and gives a RecyclerView a single row. In that row a
 * TagFlowLayout offers fixed size labels and echoes the tapped one into a text view. The count
 * lives in the goodsCount text: each minus or plus tap reads it into goodsProperty.count, changes
 * it and writes it back. A tap never lowers it below 2 or raises it past 99.
 */
package com.quavitia.mall;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitia.R;
import com.quavitia.mall.bean.GoodsProperty;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

public class GoodsPropertyDialog extends Activity implements View.OnClickListener {

    private ImageView goodsImage;
    private ImageView icClose;
    private TextView tvPrice;
    private TextView tvTitle;
    private TextView showGoodsCount;
    private TextView btnSub;
    private TextView goodsCount;
    private TextView btnPlus;
    private TextView btnAddToCar;

    private RecyclerView goodsPropertyList;
    private LinearLayoutManager layoutManager;
    private GoodsPropertyListAdapter propertyListAdapter;
    /**
     * Holds the purchase count while clicks are handled. initParams creates it in onCreate, before
     * any click can reach onClick.
     */
    private GoodsProperty goodsProperty;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_goods_property);
        initParams();
        initViews();
    }

    private void initParams() {
        goodsProperty = new GoodsProperty();
    }

    private void initViews() {
        goodsImage = (ImageView) findViewById(R.id.goods_image);
        icClose = (ImageView) findViewById(R.id.ic_close);
        icClose.setOnClickListener(this);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        showGoodsCount = (TextView) findViewById(R.id.show_goods_count);
        btnSub = (TextView) findViewById(R.id.btn_sub);
        btnSub.setOnClickListener(this);
        goodsCount = (TextView) findViewById(R.id.goods_count);
        btnPlus = (TextView) findViewById(R.id.btn_plus);
        btnPlus.setOnClickListener(this);
        btnAddToCar = (TextView) findViewById(R.id.btn_add_to_car);
        goodsPropertyList = (RecyclerView) findViewById(R.id.goods_property_list);
        layoutManager = new LinearLayoutManager(this);
        goodsPropertyList.setLayoutManager(layoutManager);
        propertyListAdapter = new GoodsPropertyListAdapter();
        goodsPropertyList.setAdapter(propertyListAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_close:
                finish();
                break;
            case R.id.btn_sub:
                // The displayed text is the source of the count. Integer.valueOf throws
                // NumberFormatException if the text is not a decimal integer.
                goodsProperty.count = Integer.valueOf(goodsCount.getText().toString());
                // Example: "3" becomes "2" and the minus button gets its active background. At "1"
                // nothing is decremented, and only the button's background changes to the normal
                // shape.
                if (goodsProperty.count > 1) {
                    goodsProperty.count--;
                    goodsCount.setText(String.valueOf(goodsProperty.count));
                    btnSub.setBackgroundResource(R.drawable.basic_border_green_buy_count_left_shape);
                } else {
                    btnSub.setBackgroundResource(R.drawable.basic_border_green_buy_count_left_shape_normal);
                }
                break;
            case R.id.btn_plus:
                goodsProperty.count = Integer.valueOf(goodsCount.getText().toString());
                // Example: at 99 the count stays 99 but is still written back. From 1 it becomes
                // 2, and both buttons get their active backgrounds.
                if (goodsProperty.count < 99) {
                    goodsProperty.count++;
                }
                goodsCount.setText(String.valueOf(goodsProperty.count));
                if (goodsProperty.count > 1) {
                    btnSub.setBackgroundResource(R.drawable.basic_border_green_buy_count_left_shape);
                    btnPlus.setBackgroundResource(R.drawable.basic_border_green_buy_count_right_shape);
                }
                break;
        }
    }

    /**
     * One property row: datas supplies the fixed labels shown as tags, and tapping a tag copies
     * its label into curChooseItem.
     */
    class GoodsPropertyItemViewHolder extends RecyclerView.ViewHolder {
        private TagFlowLayout flowLayout;
        private TextView curChooseItem;
        private String[] datas = {"XS", "S", "M", "L", "XL", "XXL"};

        public GoodsPropertyItemViewHolder(View itemView) {
            super(itemView);
            flowLayout = (TagFlowLayout) itemView.findViewById(R.id.flow_layout);
            curChooseItem = (TextView) itemView.findViewById(R.id.cur_choose_item);
            flowLayout.setAdapter(new TagAdapter<String>(datas) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    TextView tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods_property_one, parent, false);
                    tv.setText(s);
                    return tv;
                }
            });
            flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent) {
                    // position indexes the same datas array given to the TagAdapter, so it always
                    // names the tapped label.
                    curChooseItem.setText(datas[position]);
                    return false;
                }
            });
        }
    }

    /**
     * Always reports exactly one row. onBindViewHolder has nothing to do because each holder
     * builds its tags in its constructor.
     */
    class GoodsPropertyListAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods_property, null, false);
            return new GoodsPropertyItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
