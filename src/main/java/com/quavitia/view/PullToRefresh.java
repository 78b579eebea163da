/*
 * Adds a pull-down refresh header and a load-more footer to a ListView, and turns the list's touch
 * events into refresh and load-more callbacks. The owning list forwards every touch to
 * onTouchEvent, which grows the header as the finger drags down and fires onRefresh when it is
 * released past PULL_DISTANCE. Load-more fires when scrolling stops on the last position or when
 * the footer is tapped. The refreshing and loading flags block repeat callbacks until stopAll
 * clears them and collapses the header.
 */
package com.quavitia.view;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 说明：XListView 与 XExpandableListView 共用的下拉刷新头、加载更多尾和手势处理
 */
class PullToRefresh implements AbsListView.OnScrollListener {
    /**
     * Header top padding in pixels that a release must exceed to start a refresh; padding is half
     * the finger travel, so a 300 px drag gives 150, which refreshes.
     */
    private static final int PULL_DISTANCE = 120;

    private final ListView list;
    private final LinearLayout header;
    private final TextView headerHint;
    private final TextView headerTime;
    private final TextView footer;
    private Runnable onRefresh;
    private Runnable onLoadMore;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean refreshing;
    private boolean loading;
    /**
     * Raw Y of the ACTION_DOWN, or -1 when no gesture is tracked; MOVE never updates it, so pull
     * distance is measured from the touch-down point.
     */
    private float lastY = -1;
    /**
     * Makes addFooter idempotent, so calling setAdapter again does not add a second footer.
     */
    private boolean footerAdded;

    PullToRefresh(ListView list) {
        this.list = list;
        header = new LinearLayout(list.getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        headerHint = new TextView(list.getContext());
        headerHint.setText("下拉刷新");
        headerTime = new TextView(list.getContext());
        headerTime.setTextSize(12);
        header.addView(headerHint);
        header.addView(headerTime);
        header.setVisibility(View.GONE);
        // Not selectable, and hidden until a pull shows it, so an idle list looks unchanged.
        list.addHeaderView(header, null, false);

        footer = new TextView(list.getContext());
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 30, 0, 30);
        footer.setText("查看更多");
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Takes the list's scroll listener; any later setOnScrollListener on the list replaces it
        // and stops scroll-triggered load-more.
        list.setOnScrollListener(this);
    }

    /** 第一次设置 adapter 前加上加载更多的尾部 */
    void addFooter() {
        if (!footerAdded) {
            list.addFooterView(footer);
            footerAdded = true;
        }
    }

    void setListener(Runnable onRefresh, Runnable onLoadMore) {
        this.onRefresh = onRefresh;
        this.onLoadMore = onLoadMore;
    }

    void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /** 结束刷新和加载 */
    void stopAll() {
        // Clears both flags whichever one was set, so a single call ends either operation.
        refreshing = false;
        loading = false;
        showHeader(0);
        footer.setText("查看更多");
    }

    void onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Reacts only at the top of the list, after a DOWN was seen, and not while a
                // refresh is already showing.
                if (lastY >= 0 && pullRefreshEnable && !refreshing && list.getFirstVisiblePosition() == 0) {
                    // Halving the travel gives the pull its resistance.
                    int distance = (int) ((ev.getRawY() - lastY) / 2);
                    // Upward moves leave the header as it was.
                    if (distance > 0) {
                        showHeader(distance);
                        headerHint.setText(distance > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            // Handles UP, CANCEL and any other action, so a cancelled gesture past the threshold
            // also starts a refresh.
            default:
                // The header's top padding still holds the last pull distance, and it stays at
                // that height while refreshing.
                if (lastY >= 0 && !refreshing && header.getPaddingTop() > PULL_DISTANCE) {
                    refreshing = true;
                    headerHint.setText("正在刷新...");
                    if (onRefresh != null) {
                        onRefresh.run();
                    }
                } else if (!refreshing) {
                    showHeader(0);
                }
                // Later MOVE events are ignored until a new DOWN.
                lastY = -1;
                break;
        }
    }

    private void showHeader(int height) {
        header.setPadding(0, height, 0, 0);
        header.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
        // The time row shows only once setRefreshTime has given it text.
        headerTime.setVisibility(headerTime.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading && onLoadMore != null) {
            loading = true;
            footer.setText("正在加载...");
            onLoadMore.run();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer views, so this fires when the last position,
        // usually the footer, is on screen as scrolling stops.
        if (scrollState == SCROLL_STATE_IDLE && list.getLastVisiblePosition() == list.getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
