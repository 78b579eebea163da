/*
 * Lists the users the current user has invited, 20 per page, fetched from the invitation endpoint
 * into a pull-to-refresh XListView. onCreate, onRefresh and the LoadDataView retry click start
 * again from page 1 with an empty list, and onLoadMore moves to the next page and appends. Each
 * response fills the shared list behind UserAdapter. It also switches LoadDataView and a separate
 * empty-text view between success, empty and failure. Load-more is enabled only when a full page
 * arrives.
 */
package com.quavitia;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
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

public class InviteListActivity extends BaseActivity implements XListView.IXListViewListener{
    private XListView mListView;
    private UserAdapter mAdapter;
    private LoadDataView loadDataView;
    private TextView tvEmptyInviteList;
    /**
     * 1-based page number sent as a string; it is reset or advanced only in loadData.
     */
    private int page = 1;
    /**
     * Also used to detect a full page when deciding whether load-more stays enabled.
     */
    private int pageSize = 20;
    private List<UserItem> list;
    private UserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_list);

        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.data_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the status view shows the loading state, then reloads from page 1.
                loadDataView.changeStatusView(ViewStatus.START);
                loadData(false);
            }
        });

        // Must run before loadData, which uses mListView, list and mAdapter.
        initViews();
        loadData(false);
    }

    private void initViews() {
        setTopTitle("我的邀请");
        setTopBackListener();
        tvEmptyInviteList= (TextView) findViewById(R.id.tv_empty_invite_list);
        mListView = (XListView) findViewById(R.id.invite_listview);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);

        list = new ArrayList<>();
        mAdapter = new UserAdapter(list);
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
     * A fresh load goes back to page 1, hides load-more until a full page returns, and clears the
     * rows at once so old entries don't show during the request. Load-more only advances the page,
     * from 2 to 3 for example, so results append.
     */
    private void loadData(boolean isLoadMore) {
        if (!isLoadMore) {
            page = 1;
            mListView.setPullLoadEnable(false);
            list.clear();
            mAdapter.notifyDataSetChanged();
        } else {
            page++;
        }
        getUserList();
    }

    /**
     * Stops any running refresh or load-more animation and turns load-more off. The success path
     * turns it back on only for a full page.
     */
    private void resetListview(){
        if (mListView != null){
            mListView.stopAll();
            mListView.setPullLoadEnable(false);
        }
    }

    private void getUserList(){
        HashMap<String ,String> hashMap=new HashMap<>();
        hashMap.put("userid",PreferenceUtils.getPrefString(this, "userId", ""));
        hashMap.put("page", String.valueOf(page));
        hashMap.put("pageSize", String.valueOf(pageSize));
        AsyncHttpUtils.loadData(this, "http://www.server.example:30154/user/invitation", hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String st) {

            }

            @Override
            public void failure(String msg) {
                // A failed request shows the empty state and the empty text, even when earlier
                // pages are already listed.
                resetListview();
                loadDataView.changeStatusView(ViewStatus.EMPTY);
                tvEmptyInviteList.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(String content) {
                resetListview();
                InviteListResult inviteListResult = null;
                try{
                    inviteListResult= TempData.getGson().fromJson(content, InviteListResult.class);
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                }
                if (inviteListResult!=null){
                    if (inviteListResult.data!=null&&inviteListResult.data.size()>0){
                        loadDataView.changeStatusView(ViewStatus.SUCCESS);
                        tvEmptyInviteList.setVisibility(View.GONE);
                        list.addAll(inviteListResult.data);
                        mAdapter.notifyDataSetChanged();
                        // A page of exactly pageSize rows may have more behind it: 20 rows enable
                        // load-more, while 7 leave it off. A full last page leads to one extra
                        // request that returns no rows.
                        mListView.setPullLoadEnable(inviteListResult.data.size() == pageSize);
                    }else if (list.isEmpty()){
                        loadDataView.changeStatusView(ViewStatus.EMPTY);
                        tvEmptyInviteList.setVisibility(View.VISIBLE);
                    }
                }else {
                    loadDataView.changeStatusView(ViewStatus.FAILURE);
                }
            }
        });

    }
    class UserAdapter extends BaseAdapter {
        private List<UserItem> list;

        public UserAdapter(List<UserItem> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {

            return list.get(i);
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user, null);
                holder.dateTv = (TextView) view.findViewById(R.id.user_id);
                holder.msgTv = (TextView) view.findViewById(R.id.reward);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // A missing nickname sets an empty string, so a recycled row does not keep the
            // previous name. tax is shown as its decimal value.
            UserItem item= (UserItem) getItem(i);
            if(item!=null){
                if(!TextUtils.isEmpty(item.nikename)){
                    holder.dateTv.setText(""+item.nikename);
                }else{
                    holder.dateTv.setText("");
                }
                holder.msgTv.setText(""+item.tax);
            }
            return view;
        }
    }

    static class Holder {
        TextView dateTv;
        TextView msgTv;
    }

    class UserModel {
        public String userid;
        public String page;
        public String pageSize;
    }

    /**
     * Gson target for the invitation response; only data is read.
     */
    class InviteListResult{
        public List<UserItem> data;
    }
    /**
     * One invited user: nikename fills the first text view and tax the second. userid and userhead
     * are parsed but not displayed.
     */
    class UserItem{
        public String nikename;
        public String userid;
        public String userhead;
        public int tax;
    }
}
