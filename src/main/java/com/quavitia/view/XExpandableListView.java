package com.quavitia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

/**
 * 说明：下拉刷新、上拉（或点底部）加载更多的 ExpandableListView
 */
public class XExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private static final int PULL_DISTANCE = 120;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final TextView header;
    private final TextView footer;
    private IXListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean refreshing;
    private boolean loading;
    private float lastY = -1;
    private boolean footerAdded;

    public XExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        addHeaderView(header, null, false);

        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 30, 0, 30);
        footer.setText("查看更多");
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        if (!footerAdded) {
            addFooterView(footer);
            footerAdded = true;
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /** 结束刷新和加载 */
    public void stopAll() {
        refreshing = false;
        loading = false;
        showHeader(0);
        footer.setText("查看更多");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY >= 0 && pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0) {
                    int distance = (int) ((ev.getRawY() - lastY) / 2);
                    if (distance > 0) {
                        showHeader(distance);
                        header.setText(distance > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
                    }
                }
                break;
            default:
                if (lastY >= 0 && !refreshing && header.getPaddingTop() > PULL_DISTANCE) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    showHeader(0);
                }
                lastY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void showHeader(int height) {
        header.setPadding(0, height, 0, 0);
        header.setVisibility(height > 0 ? VISIBLE : GONE);
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading && listener != null) {
            loading = true;
            footer.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
