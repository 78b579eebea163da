/*
 * Lists posts fetched for the stored user id in a three-column grid, fifteen per page.
 * onCreateView first swaps the content layout for a LoadDataView in initViewGroup, then initViews
 * wires pull-to-refresh, the scroll-triggered next page and the retry button and starts the first
 * load. loadData and the refresh listener set the shared page counter and decide whether postList
 * is cleared; getList then requests that page, appends results and updates both the LoadDataView
 * status and whether pull-to-refresh is enabled. Since postList reports no changes itself, each
 * change is followed by notifyDataSetChanged.
 */
package com.quavitia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.util.SortedList;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.AccountCenterActivity;
import com.quavitia.R;
import com.quavitia.constant.QuarterConstant;
import com.quavitia.entity.ViewStatus;
import com.quavitia.event.RefreshEvent;
import com.quavitia.protocol.PostProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 说明：发现Fragment
 */

public class DiscoverFragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing store for the adapter; created in initViews before any load, and cleared whenever
     * loading restarts from page 1.
     */
    private SortedList<PostProtocol.Post> postList;
    private RecyclerView postRecyclerView;
    private DiscoveryAdapter myAdapter;
    private LoadDataView loadDataView;
    private RecyclerView.ItemDecoration spaceItemDecoration;
    private GridLayoutManager mLayoutManager;
    /**
     * Last page requested; getList sends it, and the scroll listener combines it with pageSize to
     * find the row that triggers the next page.
     */
    private int page = 1;//数据加载页面
    private int pageSize = 15;//每页的数据条数
    private boolean isRefresh;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);

        initViewGroup(view, R.id.discover_fragment);//LoadDataView相应显示
        initViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread for events posted with this tag and reloads from the first page; the
     * event payload is not read.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.refresh_list")
    public void refrushMenu(RefreshEvent event) {
        loadData(false);
    }

    /**
     * 初始化页面
     *
     * @param view
     */
    private void initViews(View view) {

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        //刷新事件监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pull-to-refresh restarts at page 1 but calls getList directly rather than
            // loadData(false), so the layout stays enabled and its spinner keeps running until a
            // successful response turns it off.
            @Override
            public void onRefresh() {
                //下拉刷新的时候，重新设置page。
                page = 1;
                postList.clear();
                myAdapter.notifyDataSetChanged();
                getList();
            }
        });

        isRefresh = refreshLayout.isRefreshing();

        // compare treats every pair of posts as equal and every callback is empty, so the list
        // never notifies the adapter by itself; that is why each clear and addAll is paired with
        // notifyDataSetChanged.
        postList = new SortedList<>(PostProtocol.Post.class, new SortedList.Callback<PostProtocol.Post>() {
            @Override
            public int compare(PostProtocol.Post o1, PostProtocol.Post o2) {
                return 0;
            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(PostProtocol.Post oldItem, PostProtocol.Post newItem) {
                return false;
            }

            @Override
            public boolean areItemsTheSame(PostProtocol.Post item1, PostProtocol.Post item2) {
                return false;
            }

            @Override
            public void onInserted(int position, int count) {

            }

            @Override
            public void onRemoved(int position, int count) {

            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {

            }
        });


        postRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mLayoutManager = new GridLayoutManager(getContext(), 3);
        postRecyclerView.setLayoutManager(mLayoutManager);
        myAdapter = new DiscoveryAdapter(getActivity(),postList);
        postRecyclerView.setAdapter(myAdapter);

        postRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // Fires only when the last visible position equals exactly the last index of the
                // pages loaded so far: with page 1 and pageSize 15 that is position 14, and
                // loadData(true) then moves page to 2, so the next trigger is position 29 and the
                // same scroll cannot fire twice. Skipped while a pull-to-refresh is in progress.
                if (lastVisibleItem == page * pageSize - 1 && !refreshLayout.isRefreshing()) {
                    loadData(true);
                }
            }
        });


        loadDataView.changeStatusView(ViewStatus.START);
        loadData(false);

        loadDataView.setErrorListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                loadData(false);
            }
        });

    }

    /**
     * 用LoadDataView替换掉内容布局
     */
    private void initViewGroup(View view, int layoutId) {

        // The content view is detached from its parent, wrapped inside a new LoadDataView, and
        // that wrapper is appended at the end of the parent's children; if the view has no parent,
        // loadDataView is left unassigned.
        ViewGroup parentViewGroup = (ViewGroup) view.findViewById(layoutId).getParent();
        if (parentViewGroup != null) {
            ViewGroup mViewGroup = (ViewGroup) view.findViewById(layoutId);
            parentViewGroup.removeView(mViewGroup);
            loadDataView = new LoadDataView(getContext(), mViewGroup);
            parentViewGroup.addView(loadDataView);
        }
    }

    /**
     * 加载数据
     *
     * @param isRefresh 是否是刷新状态,
     */
    private void loadData(boolean isRefresh) {
        //刷新数据,page的变换不同。
        if (!isRefresh) {
            // A fresh load resets to page 1, empties the grid and disables pull-to-refresh until
            // the response decides whether more pages exist.
            page = 1;
            refreshLayout.setEnabled(false);
            postList.clear();
            myAdapter.notifyDataSetChanged();
        } else {
            // Infinite scroll advances the page before the request and keeps earlier items in
            // postList, so the new page is appended.
            page++;
        }

        getList();

    }

    private void getList() {
        // Builds the query from the stored user id and the current page and pageSize, e.g.
        // page=2&pagesize=15 for the second page.
        String url = String.format("http://www.webapi.example/qtlover/post_queryPostList.action?post.userId=%s&page=%s&pagesize=%s",
                PreferenceUtils.getPrefString(getContext(), QuarterConstant.USER_ID, ""),
                String.valueOf(page), String.valueOf(pageSize));
        AsyncHttpUtils.loadData(getContext(), url, null, new ValidateCallback() {

            @Override
            public void loginInvalid(String content) {

            }

            @Override
            public void failure(String content) {
                // Only switches the status and shows the server message; page and postList are
                // left as they are.
                loadDataView.changeStatusView(ViewStatus.FAILURE);
                // 获取数据失败，提示用户
                ToastUtils.showShortToast(getContext(), content);
            }

            @Override
            public void success(String content) {
                // Any parse exception becomes null, and the finally block always runs afterwards,
                // so a malformed body is handled exactly like an empty result.
                PostProtocol mPostProtocol = null;
                try {
                    mPostProtocol = TempData.getGson().fromJson(content, PostProtocol.class);
                } catch (Exception e) {
                    mPostProtocol = null;
                } finally {
                    if (mPostProtocol != null && mPostProtocol.dataArray != null && mPostProtocol.dataArray.size() > 0) {
                        // A full page of 15 items keeps pull-to-refresh enabled; a short one, say
                        // 7 items, is taken as the last page and disables it.
                        refreshLayout.setEnabled(mPostProtocol.dataArray.size() == pageSize);//小于pageSize时，禁用刷新功能
                        loadDataView.changeStatusView(ViewStatus.SUCCESS);
                        postList.addAll(mPostProtocol.dataArray);
                    } else {
                        refreshLayout.setEnabled(false);
                        // An empty later page leaves already loaded posts on screen; the EMPTY
                        // view appears only when nothing has been loaded at all.
                        if (postList.size() == 0) {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    }
                    // Runs on both branches, stopping any pull-to-refresh spinner and redrawing
                    // the grid after the list changed.
                    refreshLayout.setRefreshing(false);
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Renders postList items; both view types use the same layout and ImageViewHolder, differing
     * only in what the image shows.
     */
    class DiscoveryAdapter extends RecyclerView.Adapter {
        private final int TYPE_IMAGE = 0;
        private final int TYPE_VIDEO = 1;
        private Activity mActivity;
        private SortedList<PostProtocol.Post> mList;

        ImageViewHolder ivh = null;

        public DiscoveryAdapter(Activity Activity, SortedList<PostProtocol.Post> list) {
            mActivity = Activity;
            mList = list;
        }


        @Override
        public int getItemViewType(int position) {
            // Type "1" maps to TYPE_IMAGE and "2" to TYPE_VIDEO; any other value, including null,
            // falls to the base method, which returns 0, so it is also drawn as an image.
            PostProtocol.Post post = mList.get(position);
            if("1".equals(post.type)){//图片
                return TYPE_IMAGE;
            }else if("2".equals(post.type)){//视频
                return TYPE_VIDEO;
            }
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Inflated without a parent, so the layout attributes on the item's XML root are not
            // applied as layout params.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pet_album, null, false);
            switch (viewType) {
                case TYPE_IMAGE:
                    holder = new ImageViewHolder(view);
                    break;
                case TYPE_VIDEO:
                    holder = new ImageViewHolder(view);
                    break;
                default:
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PostProtocol.Post post = mList.get(position);
            switch (getItemViewType(position)) {
                case TYPE_IMAGE:
                    ivh = (ImageViewHolder) holder;
                    ivh.imageView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(post.picurl, ivh.imageView, TempData.getOptions());
                    ivh.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a post whose userId matches the stored user id opens
                            // AccountCenterActivity; tapping anyone else's post does nothing.
                            if(post.userId.equals(PreferenceUtils.getPrefString(getContext(),"userId",""))){
                                startActivity(new Intent(getActivity(),AccountCenterActivity.class));
                            }
                        }
                    });
                    break;
                case TYPE_VIDEO:
                    ivh = (ImageViewHolder) holder;
                    ivh.imageView.setVisibility(View.VISIBLE);
                    // Video posts show a fixed drawable instead of loading picurl.
                    ivh.imageView.setImageResource(R.drawable.video_view_bg);
                    ivh.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(post.userId.equals(PreferenceUtils.getPrefString(getContext(),"userId",""))){
                                startActivity(new Intent(getActivity(),AccountCenterActivity.class));
                            }
                        }
                    });
                    break;
                default:

                    break;
            }
        }


        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_pet_album);
        }

    }


    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {

            // The same gap on all four sides means neighbouring items end up twice space apart,
            // e.g. 8 pixels for space 4.
            outRect.left = space;
            outRect.top = space;
            outRect.right = space;
            outRect.bottom = space;

        }
    }
}
