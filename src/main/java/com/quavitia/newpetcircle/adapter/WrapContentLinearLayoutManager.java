/*
 * LinearLayoutManager whose layout pass swallows IndexOutOfBoundsException, the type thrown when
 * the list changes out of step with the adapter's notifications. The failed pass is abandoned
 * after printing the stack trace; the next layout pass starts again from current adapter data.
 */
package com.quavitia.newpetcircle.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 动态列表的布局管理器。列表在滑动中被清空或追加时，RecyclerView 可能报
 * "Inconsistency detected"，这里吞掉这个异常，等下一次布局。
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only IndexOutOfBoundsException is caught; every other exception from the layout
            // still propagates.
            e.printStackTrace();
        }
    }
}
