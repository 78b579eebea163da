/*
 * An ExpandableListView whose pull-to-refresh and load-more behaviour lives in a PullToRefresh
 * helper. Each touch event goes to the helper before normal dispatch, setAdapter attaches the
 * footer before the adapter, and the listener's two methods are wrapped as Runnables. Callers must
 * call stopAll after a refresh or load finishes, or later triggers stay blocked.
 */
package com.quavitia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 说明：下拉刷新、上拉（或点底部）加载更多的 ExpandableListView
 */
public class XExpandableListView extends ExpandableListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final PullToRefresh pull;

    public XExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The helper adds the header and takes the scroll listener as soon as it is built.
        pull = new PullToRefresh(this);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Attaches the footer before the adapter is handed over.
        pull.addFooter();
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pull.setPullRefreshEnable(enable);
    }

    public void setPullLoadEnable(boolean enable) {
        pull.setPullLoadEnable(enable);
    }

    /**
     * A null listener is accepted here and throws only when a refresh or load fires.
     */
    public void setXListViewListener(final IXListViewListener listener) {
        pull.setListener(new Runnable() {
            @Override
            public void run() {
                listener.onRefresh();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onLoadMore();
            }
        });
    }

    /** 结束刷新和加载 */
    public void stopAll() {
        pull.stopAll();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The helper sees every event, including ones children consume, and the return value is
        // left to super.
        pull.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
