/*
 * Shows the goods of one category, passed in the launching Intent under "data", in a RecyclerView
 * that the top-right button switches between a two-column grid and a single-column list. onCreate
 * builds the views, shows the loading state and calls getList. The retry click on the status view
 * and pull-to-refresh also call getList. getList requests the category's goods, parses the reply
 * with Gson into GoodsListModle, and copies the items into the list that MyAdapter shares with the
 * activity. Tapping an item opens GoodsDetailsActivity with that item.
 */
package com.quavitia.mall;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.GoodsCategoryProtocol;
import com.quavitia.protocol.mall.GoodsDetailsProtocol;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoodsListByCategoryActivity extends BaseActivity {
    private LoadDataView loadDataView;
    private ImageView rightImg;
    /**
     * Mirrors MyAdapter.type: 1 is the two-column grid that initViews starts with, and 0 is the
     * single-column list. The toggle listener flips it and pushes it into the adapter, so the two
     * must be changed together.
     */
    private int styleTag = 1;//默认大的样式

    private GoodsCategoryProtocol goodsCategoryProtocol;
    private String categoryId;
    private String categoryName;


    private RecyclerView mRecyclerView;

    /**
     * The same list object is handed to MyAdapter, so getList changes it in place and then
     * notifies the adapter. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<GoodsDetailsProtocol> list;
    private MyAdapter myAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_by_category);
        // The retry click resets the status view to its loading state before fetching again, the
        // same order onCreate uses for the first load.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.content_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getList();
            }
        });
        // Must run before getList, because the request URL uses categoryId read from the Intent
        // here, and the callbacks use swipeRefreshLayout, list and myAdapter created here.
        initViews();
        //最开始进入的时候
        loadDataView.changeStatusView(ViewStatus.START);
        getList();
    }

    private void initViews() {
        setTopBackListener();
        rightImg = (ImageView) findViewById(R.id.top_right_imageview);
        rightImg.setImageResource(R.drawable.icon_gridview_style);
        rightImg.setVisibility(View.VISIBLE);
        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching is ignored until items are loaded, so an empty screen keeps its
                // current style and icon.
                if (list == null || list.size() <= 0) {
                    return;
                }
                // Example: from the initial styleTag 1, a tap takes the else branch, sets 0,
                // installs a vertical LinearLayoutManager and the list icon. The next tap takes
                // this branch and restores the two-column grid and the grid icon.
                if (styleTag == 0) {
                    //细长的样式
                    styleTag = 1;
                    myAdapter.setType(styleTag);
                    rightImg.setImageResource(R.drawable.icon_gridview_style);
                    mRecyclerView.setLayoutManager(new GridLayoutManager(GoodsListByCategoryActivity.this, 2));
                } else {
                    //切换样式
                    styleTag = 0;
                    myAdapter.setType(styleTag);
                    rightImg.setImageResource(R.drawable.icon_listview_style);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(GoodsListByCategoryActivity.this);
                    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    mRecyclerView.setLayoutManager(linearLayoutManager);
                }
                // Needed after the type change because every position now reports a new view type,
                // so RecyclerView creates holders of the matching class instead of rebinding the
                // old ones.
                myAdapter.notifyDataSetChanged();
            }
        });
        // The category arrives as a Serializable extra. If it is absent, categoryId stays null and
        // the title is not set.
        goodsCategoryProtocol = (GoodsCategoryProtocol) getIntent().getSerializableExtra("data");
        if (goodsCategoryProtocol != null) {
            categoryId = goodsCategoryProtocol.id;
            categoryName = goodsCategoryProtocol.name;
            // Appending "" hands setTopTitle a String even when name is null.
            setTopTitle(categoryName + "");
        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // Starts empty, so getItemCount returns 0 until the first successful load fills it.
        list = new ArrayList<>();
        myAdapter = new MyAdapter(list);
        myAdapter.setType(styleTag);
        mRecyclerView.setAdapter(myAdapter);

        // Pull-to-refresh reuses getList. Every callback branch turns the spinner off, so the
        // gesture always ends.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList();
            }
        });
    }

    /**
     * Requests the goods of categoryId with an empty parameter map. loginInvalid and failure both
     * show the failure state, and success parses the reply. Each branch stops the refresh spinner.
     */
    private void getList() {
        AsyncHttpUtils.loadMallData(GoodsListByCategoryActivity.this, "http://mall.example:30153/goods_v2/categroygoods/" + categoryId, new HashMap<String, String>(), new ValidateCallback() {
            @Override
            public void loginInvalid(String status) {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(String status) {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void success(String result) {
                // Stopped before parsing, so the spinner ends whatever the reply contains.
                swipeRefreshLayout.setRefreshing(false);
                GoodsListModle goodsListModle = null;
                // The finally block sets the status view on every path. If fromJson throws, the
                // exception is caught, the model stays null, and EMPTY is shown.
                try {
                    goodsListModle = TempData.getGson().fromJson(result, GoodsListModle.class);
                } catch (JsonParseException e) {
                    goodsListModle = null;
                } finally {
                    if (goodsListModle != null) {
                        if (goodsListModle.list != null && goodsListModle.list.size() > 0) {
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            // Clearing before addAll replaces the items, so a refresh does not
                            // append duplicates. When the reply has no items, the else branches
                            // leave the old items in list and change only the status view.
                            list.clear();
                            list.addAll(goodsListModle.list);
                            myAdapter.notifyDataSetChanged();
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        loadDataView.changeStatusView(ViewStatus.EMPTY);
                    }
                }
            }
        });
    }

    /**
     * Binds the shared goods list in one of two layouts chosen by type. Every position reports the
     * same view type, so each holder's class matches the type that was in force when it was
     * created.
     */
    class MyAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private int type = 0;//0:listview,1:gridview
        private List<GoodsDetailsProtocol> list;

        public MyAdapter(List<GoodsDetailsProtocol> list) {
            this.list = list;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            if (type == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods_list_by_category, null, false);
                holder = new ViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods_list_by_category_girdview, null, false);
                holder = new GridViewHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning type for every position keeps holders made under the other type out of
            // reuse. That is what keeps the casts in onBindViewHolder matched to the holder class.
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // A null entry returns early and leaves the holder showing whatever it last bound.
            final GoodsDetailsProtocol goodsDetailsProtocol = list.get(position);
            if (goodsDetailsProtocol == null) {
                return;
            }
            // Both branches fill the same fields. They differ only in holder class and layout.
            if (type == 0) {
                final ViewHolder itemViewHolder = (ViewHolder) holder;
                // Concatenating with "" turns a null name or price into the text "null" instead of
                // throwing.
                itemViewHolder.goodsNameTv.setText("" + goodsDetailsProtocol.goodsName);
                itemViewHolder.marketPriceTv.setText("" + goodsDetailsProtocol.goodsMarketPrice);
                // The platform price gets a fixed symbol prefix. The market price is shown plain,
                // and the holder constructor strikes it through.
                itemViewHolder.realPriceTv.setText("\uffe5" + goodsDetailsProtocol.goodsPlatformPrice);
                // The empty case explicitly clears the text, because a recycled holder would
                // otherwise keep the previous item's origin.
                if (!TextUtils.isEmpty(goodsDetailsProtocol.placeOrigin)) {
                    itemViewHolder.goodsTypeTv.setText(goodsDetailsProtocol.placeOrigin);
                } else {
                    itemViewHolder.goodsTypeTv.setText("");
                }
                ImageLoader.getInstance().displayImage(goodsDetailsProtocol.goodsCoverImg, itemViewHolder.goodsImg, TempData.getGoodsOptions());
                // Each bind installs a new listener that captures this item, so a recycled row
                // opens the goods it currently shows.
                itemViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GoodsListByCategoryActivity.this, GoodsDetailsActivity.class);
                        intent.putExtra("data", goodsDetailsProtocol);
                        startActivity(intent);
                    }
                });
            } else {
                final GridViewHolder itemViewHolder = (GridViewHolder) holder;
                itemViewHolder.goodsNameTv.setText("" + goodsDetailsProtocol.goodsName);
                itemViewHolder.marketPriceTv.setText("" + goodsDetailsProtocol.goodsMarketPrice);
                itemViewHolder.realPriceTv.setText("\uffe5" + goodsDetailsProtocol.goodsPlatformPrice);
                if (!TextUtils.isEmpty(goodsDetailsProtocol.placeOrigin)) {
                    itemViewHolder.goodsTypeTv.setText(goodsDetailsProtocol.placeOrigin);
                } else {
                    itemViewHolder.goodsTypeTv.setText("");
                }
                ImageLoader.getInstance().displayImage(goodsDetailsProtocol.goodsCoverImg, itemViewHolder.goodsImg, TempData.getGoodsOptions());
                itemViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GoodsListByCategoryActivity.this, GoodsDetailsActivity.class);
                        intent.putExtra("data", goodsDetailsProtocol);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count reflects whatever getList last put there and
            // notified.
            return list.size();
        }
    }

    /**
     * Common base type that lets one adapter return either holder class.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of one row in the list layout.
     */
    class ViewHolder extends BaseViewHolder {
        public TextView goodsNameTv;
        public TextView goodsTypeTv;
        public TextView realPriceTv;
        public TextView marketPriceTv;
        public ImageView goodsImg;
        public ImageView goodsPettypeImg;
        public LinearLayout layout;

        public ViewHolder(View view) {
            super(view);
            goodsNameTv = (TextView) view.findViewById(R.id.goods_name_textview);
            goodsTypeTv = (TextView) view.findViewById(R.id.goods_type_textview);
            realPriceTv = (TextView) view.findViewById(R.id.goods_real_price_textview);
            marketPriceTv = (TextView) view.findViewById(R.id.goods_market_price_textview);
            goodsImg = (ImageView) view.findViewById(R.id.goods_imageview);
            goodsPettypeImg = (ImageView) view.findViewById(R.id.goods_pet_type_imageview);
            // ORs in the strike-through flag, so the market price is crossed out while the paint
            // keeps its other flags.
            marketPriceTv.getPaint().setFlags(marketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            layout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * Holds the views of one cell in the grid layout. It looks up the same view ids as ViewHolder,
     * in the grid item layout.
     */
    class GridViewHolder extends BaseViewHolder {
        public TextView goodsNameTv;
        public TextView goodsTypeTv;
        public TextView realPriceTv;
        public TextView marketPriceTv;
        public ImageView goodsImg;
        public ImageView goodsPettypeImg;
        public LinearLayout layout;

        public GridViewHolder(View view) {
            super(view);
            goodsNameTv = (TextView) view.findViewById(R.id.goods_name_textview);
            goodsTypeTv = (TextView) view.findViewById(R.id.goods_type_textview);
            realPriceTv = (TextView) view.findViewById(R.id.goods_real_price_textview);
            marketPriceTv = (TextView) view.findViewById(R.id.goods_market_price_textview);
            goodsImg = (ImageView) view.findViewById(R.id.goods_imageview);
            goodsPettypeImg = (ImageView) view.findViewById(R.id.goods_pet_type_imageview);
            layout = (LinearLayout) view.findViewById(R.id.layout);
            marketPriceTv.getPaint().setFlags(marketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Gson target for the reply. Its list field is filled from a JSON field named list and stays
     * null when the reply has none.
     */
    class GoodsListModle {
        public List<GoodsDetailsProtocol> list;
    }
}
