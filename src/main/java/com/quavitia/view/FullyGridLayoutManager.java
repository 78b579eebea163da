/*
 * A grid layout manager that refuses vertical scrolling, so an enclosing scroll container handles
 * all vertical drags.
 */
package com.quavitia.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 说明：放在 ScrollView 里的网格：量出全部行的高度（GridLayoutManager 的自动测量），自身不滚动
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean canScrollVertically() {
        // Horizontal scrolling is left to the superclass.
        return false;
    }
}
