/*
 * Lists the user's recharge records in pages of 15, with pull-to-refresh and load-more. onCreate
 * sets up the load-status view and the list, then fetches page 1. loadData resets or advances
 * pageno and calls getRechargeList. Its callbacks add rows, turn load-more back on only after a
 * full page, and step pageno back when a later page fails. The adapter holds the activity's own
 * list, so each change to it is followed by notifyDataSetChanged.
 */
package com.quavitia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavitia.entity.ViewStatus;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RechargeListActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView mListView;
    private RechargeAdapter mAdapter;
    private List<RechargeItem> list;
    /**
     * Rows requested per page; a reply with exactly this many rows is taken to mean more may
     * follow.
     */
    private int pageSize = 15;
    private int pageno = 1;
    private LoadDataView loadDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_list);
        // The retry click puts the status view back to START and reloads from page 1.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.data_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                loadData(false);
            }
        });
        initViews();
        loadData(false);
    }

    private void initViews() {
        setTopTitle("充值记录");
        setTopBackListener();
        mListView = (XListView) findViewById(R.id.recharge_listview);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a full page has arrived.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);

        list = new ArrayList<>();
        mAdapter = new RechargeAdapter(list);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        loadData(true);
    }

    /**
     * A refresh resets to page 1 and clears the rows before the request, so the list is empty
     * while loading. A load-more advances the page first, e.g. 2 to 3, and a failure steps it
     * back.
     */
    private void loadData(boolean isLoadMore) {
        if (!isLoadMore) {
            pageno = 1;
            mListView.setPullLoadEnable(false);
            list.clear();
            mAdapter.notifyDataSetChanged(); // 刷新列表
        } else {
            pageno++;
        }
        getRechargeList();
    }

    /**
     * Called first in both the success and failure callbacks: ends any refresh or load animation
     * and turns load-more off, which success may then turn back on.
     */
    private void resetListview() {
        if (mListView != null) {
            mListView.stopAll();
            mListView.setPullLoadEnable(false);
        }
    }

    private void getRechargeList() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
        hashMap.put("pagesize", String.valueOf(pageSize));
        hashMap.put("pageno", String.valueOf(pageno));
        AsyncHttpUtils.loadData(this, "http://server.example:30153/czOrder/listPage", hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                resetListview();
                // A failed later page restores the previous page number and re-enables load-more,
                // so the next pull retries the same page; only a failed first page shows the
                // failure view.
                if (pageno > 1) {
                    pageno--;
                    mListView.setPullLoadEnable(true);
                } else {
                    loadDataView.changeStatusView(ViewStatus.FAILURE);
                }
            }

            @Override
            public void success(String content) {
                resetListview();
                RechargeListResult result = null;
                boolean isSuccess = false;
                // A parse exception and a null result both end in the failure view.
                try {
                    result = TempData.getGson().fromJson(content, RechargeListResult.class);
                    isSuccess = true;
                } catch (Exception e) {
                    isSuccess = false;
                } finally {
                    if (isSuccess) {
                        if (result != null) {
                            // Rows are appended; load-more is re-enabled only when the page came
                            // back full, e.g. 15 rows of 15, since a shorter page means the end
                            // was reached.
                            if (result.data != null && result.data.list != null && result.data.list.size() > 0) {
                                loadDataView.changeStatusView(ViewStatus.SUCCESS);
                                list.addAll(result.data.list);
                                mAdapter.notifyDataSetChanged();
                                mListView.setPullLoadEnable(result.data.list.size() == pageSize);
                            } else {
                                // An empty page shows the empty view only if no rows are listed
                                // yet; an empty later page keeps the existing rows visible.
                                loadDataView.changeStatusView(list.isEmpty() ? ViewStatus.EMPTY : ViewStatus.SUCCESS);
                            }
                        } else {
                            loadDataView.changeStatusView(ViewStatus.FAILURE);
                        }
                    } else {
                        loadDataView.changeStatusView(ViewStatus.FAILURE);
                    }
                }
            }
        });
    }

    /**
     * Gson maps the response JSON onto these field names; only data.list is read here.
     */
    class RechargeListResult {
        String errorCode;
        String errorMsg;
        String msg;
        boolean success;
        Data data;
    }

    class Data {
        int total;
        int pageno;
        List<RechargeItem> list;
    }

    class RechargeItem {
        String amount;
        String czOrderNo;
        String createdDateStr;
        String updatedDateStr;
    }

    /**
     * Wraps the same list instance the activity fills, so it sees every change once notified; the
     * position doubles as the item id.
     */
    class RechargeAdapter extends BaseAdapter {

        private List<RechargeItem> list;

        public RechargeAdapter(List<RechargeItem> list) {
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
            // Recycles rows: a new row inflates item_recharge and caches its four text views in a
            // Holder set as the tag; a reused row reads that Holder back.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge, null);
                holder.orderNo = (TextView) convertView.findViewById(R.id.order_no_textview);
                holder.amount = (TextView) convertView.findViewById(R.id.amount_textview);
                holder.orderTime = (TextView) convertView.findViewById(R.id.order_time_textview);
                holder.updateTime = (TextView) convertView.findViewById(R.id.update_time_textview);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            RechargeItem item = (RechargeItem) getItem(position);
            // Each value is shown after a fixed text label.
            if (item != null) {
                holder.orderNo.setText("订单编号" + item.czOrderNo);
                holder.amount.setText("充值金额" + item.amount + "RMB");
                holder.orderTime.setText("订单提交时间" + item.createdDateStr);
                holder.updateTime.setText("充值成功时间" + item.updatedDateStr);
            }

            return convertView;
        }
    }

    class Holder {
        TextView orderNo;
        TextView amount;
        TextView orderTime;
        TextView updateTime;
    }
}
