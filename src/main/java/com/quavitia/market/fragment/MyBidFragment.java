/*
 * Shows the signed-in user's auction bids in a two-column grid and marks the ones the user has
 * won. onCreateView builds the views, wraps the fragment's root group in a LoadDataView, then
 * fetches the list once. The fetch reads the user id from preferences and puts it in the request
 * path. Fetched beans are copied into one list that the fragment and BidListAdapter share, so a
 * refill goes through clear, addAll and notifyDataSetChanged. Tapping a card opens
 * MarketAuctionDataActivity with that card's bean, and the host activity must implement
 * OnFragmentInteractionListener or attaching fails.
 */
package com.quavitia.market.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.R;
import com.quavitia.market.activity.MarketAuctionDataActivity;
import com.quavitia.market.bean.AuctionDataBean;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的竞拍列表
 */
public class MyBidFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    private LoadDataView loadDataView;
    private RecyclerView myBidList;
    private RecyclerView.LayoutManager layoutManager;
    private BidListAdapter adapter;
    /**
     * Same list instance the adapter reads; the success callback replaces its contents in place,
     * and it is never reassigned after initViews.
     */
    private List<AuctionDataBean> list;
    /**
     * Read once in initViews and compared against each bean's winnerid to decide whether the win
     * tag shows.
     */
    private String userId;
    private TextView tvNoData;

    public MyBidFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_bid, container, false);
        // initViews must run before the fetch below, because the callback writes into list,
        // adapter and tvNoData.
        initViews(view);
        initViewGroup(view,R.id.my_bid_fragment);
        getMyBidList();
        return view;
    }

    private void initViews(View view) {
        myBidList = (RecyclerView) view.findViewById(R.id.my_bid_list);
        // Two cards per row.
        layoutManager = new GridLayoutManager(getContext(),2);
        myBidList.setLayoutManager(layoutManager);
        list = new ArrayList<>();
        adapter = new BidListAdapter(list);
        myBidList.setAdapter(adapter);
        // Tells RecyclerView its own size does not depend on the adapter's contents, so item
        // changes need no full relayout of the list.
        myBidList.setHasFixedSize(true);
        userId = PreferenceUtils.getPrefString(getContext(), "userId", "");
        tvNoData = (TextView) view.findViewById(R.id.tv_no_data);
    }

    /**
     * Detaches the group with the given id from its parent, hands it to a new LoadDataView and
     * appends that view to the same parent. If the group has no parent, nothing is swapped and
     * loadDataView stays null.
     */
    private void initViewGroup(View v, int id) {
        ViewGroup child = (ViewGroup) v.findViewById(id);
        ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
            loadDataView = new LoadDataView(getContext(),child);
            parent.addView(loadDataView);
        }
    }

    /**
     * Keeps the list reference it was given rather than a copy, so changes the fragment makes show
     * after notifyDataSetChanged.
     */
    class BidListAdapter extends RecyclerView.Adapter {

        private List<AuctionDataBean> list;

        public BidListAdapter(List<AuctionDataBean> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_market_mine, null, false);
            return new MyBidItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The bean is final so the click listener below opens the detail screen for this
            // position's item, not whatever the holder is bound to later.
            final AuctionDataBean dataBean = list.get(position);
            MyBidItemViewHolder viewHolder = (MyBidItemViewHolder) holder;

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MarketAuctionDataActivity.class);
                    // The bean travels as an extra under the key "data"; this putExtra call
                    // compiles only because the bean type is Serializable or Parcelable.
                    intent.putExtra("data", dataBean);
                    startActivity(intent);
                }
            });

            ImageLoader.getInstance().displayImage(dataBean.coverimage, viewHolder.petCover, TempData.getOptions());
            viewHolder.title.setText(dataBean.title);
            // Species and count are joined with no separator, then a fixed suffix; species "A"
            // with count 3 gives "A3" followed by the suffix.
            viewHolder.typeAndCount.setText(dataBean.species + dataBean.count + "只");
            viewHolder.auctionStatus.setText("￥" + dataBean.startprice + "元起");
            // Holders are recycled, so the tag is reset on every bind; otherwise a holder that
            // showed a won item would keep the tag for the next item.
            viewHolder.tag.setVisibility(View.GONE);
            // A comma past the first character means a list of winners. Example: winnerid "12,34"
            // and userId "34" split into ["12","34"], the second entry matches and the tag shows.
            // With winnerid "12" and userId "34" the else branch compares the whole string and the
            // tag stays hidden.
            if (dataBean.winnerid.indexOf(",") > 0) {
                //这里是多个中标人的情况
                String[] winnerIdArray = dataBean.winnerid.split(",");
                for (int i = 0; i < winnerIdArray.length; i++) {
                    // The tag was hidden above, so here it is only made visible.
                    if (winnerIdArray[i].equals(userId)) {
                        viewHolder.tag.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                //这里是只有一个中标人的情况或者没有人中标
                if (dataBean.winnerid.equals(userId)) {
                    viewHolder.tag.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    class MyBidItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout itemLayout;
        ImageView petCover;
        ImageView tag;
        TextView title;
        TextView typeAndCount;
        TextView auctionStatus;

        public MyBidItemViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_market_mine_layout);
            petCover = (ImageView) itemView.findViewById(R.id.pet_cover_img);
            tag = (ImageView) itemView.findViewById(R.id.iv_tag);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            typeAndCount = (TextView) itemView.findViewById(R.id.tv_type_and_count);
            auctionStatus = (TextView) itemView.findViewById(R.id.tv_auction_status);
        }
    }

    private void getMyBidList() {
        // Reads the id again instead of using the field; both come from the same preference key.
        String userId = PreferenceUtils.getPrefString(getContext(), "userId", "");
        String requestUrl = String.format("http://www.auction.example:30153/auction_v1/mybidauctionlist/%s", userId);
        AsyncHttpUtils.loadData(getContext(), requestUrl, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {
            }

            @Override
            public void failure(String content) {
                // 请求错误
                tvNoData.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(String content) {

                MyBidListModel response = null;
                // A parse exception is caught and only printed, then the finally block
                // runs.
                try {
                    response = TempData.getGson().fromJson(content, MyBidListModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A null response or a missing data array leaves the current list and the
                    // no-data text unchanged.
                    if (response != null && response.data != null) {
                        list.clear();
                        list.addAll(response.data);
                        adapter.notifyDataSetChanged();
                        // An empty array empties the grid and shows the no-data text; any items
                        // hide it.
                        if (list.size() == 0) {
                            tvNoData.setVisibility(View.VISIBLE);

                        } else {
                            tvNoData.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Gson fills these by field name from the response JSON; only data is read.
     */
    class MyBidListModel {
        boolean success;
        List<AuctionDataBean> data;
        String message;
    }


    /**
     * Forwards a Uri to the host while attached and does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host without the listener fails at attach time rather than when a button is
            // pressed.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
