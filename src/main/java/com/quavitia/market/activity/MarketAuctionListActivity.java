/*
 * Shows the auctions of one category in a two-column grid and opens an auction's detail screen
 * when its card is tapped. The category id arrives as an Intent extra, builds the request path and
 * is fetched once from onCreate. The response is copied into a list that the adapter shares by
 * reference, so filling that list and calling notifyDataSetChanged is the only way rows change. A
 * "no data" label is shown when the request fails or returns an empty list, and hidden once rows
 * arrive.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.bean.AuctionDataBean;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.util.ArrayList;
import java.util.List;

public class MarketAuctionListActivity extends BaseActivity {

    private Context ctx = this;

    private TextView topRightTv, tvNoData;

    /**
     * Stays -1 when the launching Intent carries no "categoryid" extra, and that -1 then goes into
     * the request path as is.
     */
    private int categoryid;

    private RecyclerView auctionList;

    private AuctionListAdapter auctionListAdapter;

    private List<AuctionProtocol.PetDataProtocol> list;

    private GridLayoutManager layoutManager;

    private RecyclerView.ItemDecoration spaceItemDecoration;

    // Indexed by auction state - 1 (state 1 and 2 carry a tag)
    private int[] tagArray = {R.drawable.tag_popular, R.drawable.tag_hot};

    /**
     * Same list instance the adapter holds, so the callback refills it in place rather than
     * replacing it.
     */
    private List<AuctionDataBean> auctionDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_auction_list);
        initViews();
    }

    private void initViews() {
        setTopTitle("逛草市");
        setTopBackListener();
        tvNoData = (TextView) findViewById(R.id.tv_no_data);

        // The key matches the extra put by MarketCategoryListActivity when a category icon is
        // tapped.
        categoryid = getIntent().getIntExtra("categoryid", -1);
        auctionList = (RecyclerView) findViewById(R.id.auction_list);
        layoutManager = new GridLayoutManager(ctx, 2);
        auctionList.setLayoutManager(layoutManager);
        list = new ArrayList<>();
        auctionDataList = new ArrayList<>();
        auctionListAdapter = new AuctionListAdapter(auctionDataList);
        auctionList.setAdapter(auctionListAdapter);
        // Fixed size tells RecyclerView that changes to the adapter's contents won't change the
        // list's own size, so it can skip re-measuring itself on each update.
        auctionList.setHasFixedSize(true);
        getAuctionList();
    }

    /**
     * Runs once from initViews, so the list is only refreshed when the activity is created again.
     */
    private void getAuctionList() {
        // The int id is formatted through %s, so 5 becomes "5" at the end of the path and a
        // missing extra becomes "-1".
        String url = String.format("http://www.market-api.example:30153/auction_v1/auctionlist/%s", categoryid);
        AsyncHttpUtils.loadData(this, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String content) {

            }

            @Override
            public void failure(String content) {
                tvNoData.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(String content) {
                AuctionListModel auctionListModel = TempData.getGson().fromJson(content, AuctionListModel.class);
                // A response that parses to null, or has no data field, returns here without
                // touching the list or the no-data label.
                if (auctionListModel == null || auctionListModel.data == null) {
                    return;
                }

                // An empty data array shows the no-data label but does not clear the list, so rows
                // from an earlier load would stay on screen.
                if (auctionListModel.data.size() > 0) {
                    auctionDataList.clear();
                    auctionDataList.addAll(auctionListModel.data);
                    auctionListAdapter.notifyDataSetChanged();
                    tvNoData.setVisibility(View.GONE);
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Gson target for the response body; the field names must match the JSON keys, and only data
     * is read here.
     */
    class AuctionListModel {
        List<AuctionDataBean> data;
        String msg;
        boolean success;
    }

    /**
     * Binds one AuctionDataBean per grid cell from the list it shares with the activity.
     */
    class AuctionListAdapter extends RecyclerView.Adapter {
        private List<AuctionDataBean> auctionDataList;

        public AuctionListAdapter(List<AuctionDataBean> auctionDataList) {
            this.auctionDataList = auctionDataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction_list, null, false);
            return new AuctionItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AuctionItemViewHolder auctionItemViewHolder = (AuctionItemViewHolder) holder;
            if (auctionDataList == null || auctionDataList.size() <= 0) {
                return;
            }
            // final so the click listener below captures this bean rather than whatever the holder
            // shows after it is recycled.
            final AuctionDataBean auctionData = auctionDataList.get(position);
            auctionItemViewHolder.title.setText(auctionData.title);
            // For species "cat" and count 2 this shows "cat2只", with no separator between the two
            // values.
            auctionItemViewHolder.typeAndCount.setText(auctionData.species + auctionData.count + "只");
            auctionItemViewHolder.startPrice.setText(auctionData.price + "元起");
            if (!TextUtils.isEmpty(auctionData.coverimage)) {
                ImageLoader.getInstance().displayImage(auctionData.coverimage,
                        auctionItemViewHolder.petCover, TempData.getOptions());
            } else {
                // Cancels a pending load on this recycled view so an image requested for an
                // earlier row cannot arrive late, then clears the old picture.
                ImageLoader.getInstance().cancelDisplayTask(auctionItemViewHolder.petCover);
                auctionItemViewHolder.petCover.setImageDrawable(null);
            }
            // The else branch is needed because holders are reused: a cell that showed a tag for
            // state 1 would keep it when rebound to a state-3 auction.
            if (auctionData.state == 1 || auctionData.state == 2) {
                auctionItemViewHolder.tag.setVisibility(View.VISIBLE);
                auctionItemViewHolder.tag.setImageResource(tagArray[auctionData.state - 1]);
            } else {
                auctionItemViewHolder.tag.setVisibility(View.GONE);
            }
            auctionItemViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MarketAuctionListActivity.this, MarketAuctionDataActivity.class);
                    // putExtra only accepts the bean if it is Serializable or Parcelable; the
                    // detail activity reads it back under the key "data".
                    intent.putExtra("data", auctionData);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return auctionDataList.size();
        }
    }

    class AuctionItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        ImageView tag;
        ImageView petCover;
        TextView title;
        TextView typeAndCount;
        TextView startPrice;

        public AuctionItemViewHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.layout_item_auction);
            tag = (ImageView) itemView.findViewById(R.id.iv_tag);
            petCover = (ImageView) itemView.findViewById(R.id.iv_pet_cover);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            typeAndCount = (TextView) itemView.findViewById(R.id.tv_type_and_count);
            startPrice = (TextView) itemView.findViewById(R.id.tv_start_price);
        }
    }

    /**
     * Pads every cell by the same amount on all four sides. Two neighbouring cells are therefore 2
     * × space apart, while the outer edges get only space; with space = 8 the gaps are 16 between
     * cells and 8 at the borders.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.top = space;
            outRect.right = space;
            outRect.bottom = space;
        }
    }
}
