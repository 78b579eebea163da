/*
 * A ListView that an enclosing ScrollView scrolls, because it measures tall enough to show every
 * row.
 */
package com.quavitia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 说明：放在 ScrollView 里的 ListView，高度撑开显示全部条目
 */
public class ScollListView extends ListView {

    public ScollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, and AT_MOST lets
        // ListView sum all its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
