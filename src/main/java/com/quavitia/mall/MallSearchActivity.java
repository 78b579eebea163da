/*
 * Shows goods matching a typed keyword in a two-column grid and opens the details screen for a
 * tapped item. A search starts from the search button or the keyboard's search action, each only
 * when the trimmed input is non-empty, and it also hides the soft keyboard. getSearchResultList
 * requests results and parses the reply with Gson into RootModle. On a non-empty list it replaces
 * the contents of the shared list that MyAdapter reads, then refreshes the grid. loadDataView
 * shows SUCCESS or EMPTY for a reply, and a request failure only shows a toast.
 */
package com.quavitia.mall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.GoodsDetailsProtocol;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品搜索结果页面
 */
public class MallSearchActivity extends BaseActivity {

/**
 * Wraps content_layout and is moved to SUCCESS or EMPTY by each search reply.
 */
private LoadDataView loadDataView;//加载状态View

    private EditText inputEdit;
    private TextView btnSearch;

    private RecyclerView searchResult;

    private MyAdapter myAdapter;
    /**
     * The same instance is handed to MyAdapter, so results reach the grid by changing this list in
     * place and notifying the adapter; it is assigned only once, in initViews.
     */
    private List<GoodsDetailsProtocol> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_search);
        // Tapping the load view resets its state to START; this listener sends no search request.
        loadDataView = QtloverUtils.initLoadDataView(this, MallSearchActivity.this.findViewById(R.id.content_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
            }
        });
        initViews();
    }

    private void initViews() {
        inputEdit = (EditText) findViewById(R.id.input_edit);
        btnSearch = (TextView) findViewById(R.id.btn_search);
        searchResult = (RecyclerView) findViewById(R.id.search_result);

        // Two columns, so each result cell takes half the row width.
        searchResult.setLayoutManager(new GridLayoutManager(this,2));

        list = new ArrayList<>();
        myAdapter = new MyAdapter(list);
        searchResult.setAdapter(myAdapter);
        searchResult.setHasFixedSize(true);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored: no request is sent and the keyboard stays
                // open.
                if(!TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                    getSearchResultList();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3: 软键盘上的搜索键
                if(actionId == 3) {
                    if(!TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                        getSearchResultList();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // Returning false reports the action as not handled, which leaves the editor's
                // default handling in place after the search starts.
                return false;
            }
        });
    }

    /**
     * 获取搜索结果
     */
    private void getSearchResultList() {

        // The trimmed keyword is URL-encoded into the query string. For example, "  cat food "
        // becomes goodsName=cat%20food.
        String url = String.format("http://mall.example:30153/goods_v2/searchByName/?goodsName=%s",android.net.Uri.encode(inputEdit.getText().toString().trim()));

        // success drives the grid and the load state; failure only toasts the error text and
        // leaves the load state as it was.
        AsyncHttpUtils.loadData(this, url, null, new ValidateCallback(){

            @Override
            public void loginInvalid(String err) {

            }

            @Override
            public void failure(String err) {
                android.widget.Toast.makeText(MallSearchActivity.this, err, android.widget.Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(String content) {
                // This stays null unless parsing completes. A parse exception is caught, so the
                // check in finally sets the EMPTY state.
                RootModle rootModle = null;

                try {
                    rootModle = TempData.getGson().fromJson(content, RootModle.class);
                } catch (RuntimeException e) {
                    rootModle = null;
                }finally {
                    // A missing data object and an absent or empty list both show EMPTY; in those
                    // cases the earlier results stay in list and the adapter is not notified.
                    if (rootModle != null && rootModle.data != null) {
                        if (rootModle.data.list != null && rootModle.data.list.size() > 0) {

                            // The old results are cleared before the new ones are added, so a
                            // repeated search replaces rather than appends; for example, 6 earlier
                            // hits followed by 2 new ones leave 2 cells in the grid.
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            list.clear();
                            list.addAll(rootModle.data.list);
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
     * Gson target for the search reply; only data is read here, and the status and message fields
     * are parsed but not checked.
     */
    class RootModle {
        boolean success;
        String errorCode;
        String errorMsg;
        String msg;

        GoodsListModle data;

    }

    /**
     * Holds the goods array that sits under the key list inside data.
     */
    class GoodsListModle {
        public List<GoodsDetailsProtocol> list;
    }

    /**
     * Looks up each cell's views once per inflated item, so binding a recycled cell needs no
     * further lookups.
     */
    class GridViewHolder extends RecyclerView.ViewHolder {
        public TextView goodsNameTv;
        public TextView goodsTypeTv;
        public TextView realPriceTv;
        public TextView marketPriceTv;
        public ImageView goodsImg;
        public ImageView goodsPettypeImg;
        public LinearLayout layout;

        public GridViewHolder(View itemView) {
            super(itemView);
            goodsNameTv = (TextView) itemView.findViewById(R.id.goods_name_textview);
            goodsTypeTv = (TextView) itemView.findViewById(R.id.goods_type_textview);
            realPriceTv = (TextView) itemView.findViewById(R.id.goods_real_price_textview);
            marketPriceTv = (TextView) itemView.findViewById(R.id.goods_market_price_textview);
            goodsImg = (ImageView) itemView.findViewById(R.id.goods_imageview);
            goodsPettypeImg = (ImageView) itemView.findViewById(R.id.goods_pet_type_imageview);
            layout = (LinearLayout)itemView.findViewById(R.id.layout);

            // Strike-through is ORed into the existing paint flags once per holder, so recycled
            // cells keep it without setting it again on bind.
            marketPriceTv.getPaint().setFlags(marketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Its count is read live from the activity's shared list, so it reflects any change to that
     * list once notified.
     */
    class MyAdapter extends RecyclerView.Adapter {
        private List<GoodsDetailsProtocol> list;

        public MyAdapter(List<GoodsDetailsProtocol> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods_list_by_category_girdview, null, false);
            return new GridViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final GoodsDetailsProtocol goodsDetailsProtocol = (GoodsDetailsProtocol) list.get(position);
            GridViewHolder h = (GridViewHolder) holder;
            h.goodsNameTv.setText(goodsDetailsProtocol.goodsName + "");
            // The market price is shown without a currency sign; the holder's strike-through marks
            // it as the old price.
            h.marketPriceTv.setText(goodsDetailsProtocol.goodsMarketPrice + "");
            h.realPriceTv.setText("￥ " + goodsDetailsProtocol.goodsPlatformPrice);
            // Both branches set the text, so a recycled cell never keeps the previous item's
            // origin.
            if (!TextUtils.isEmpty(goodsDetailsProtocol.placeOrigin)) {
                h.goodsTypeTv.setText(goodsDetailsProtocol.placeOrigin);
            } else {
                h.goodsTypeTv.setText("");
            }
            ImageLoader.getInstance().displayImage(goodsDetailsProtocol.goodsCoverImg, h.goodsImg, TempData.getGoodsOptions());

            // The listener captures this position's item, and each bind installs a new one, so a
            // tap opens the item the cell currently shows.
            h.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MallSearchActivity.this,GoodsDetailsActivity.class);
                    // The whole item is passed as the "data" extra, which needs
                    // GoodsDetailsProtocol to be Serializable or Parcelable for putExtra to accept
                    // it.
                    intent.putExtra("data",goodsDetailsProtocol);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

}
