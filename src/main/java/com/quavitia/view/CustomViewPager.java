/*
 * A ViewPager that hands every touch event to one optional listener before its own dispatch,
 * without changing how the event is handled.
 */
package com.quavitia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 说明：把触摸事件先告诉监听者的 ViewPager（轮播图据此在手指按下时停止自动翻页）
 */
public class CustomViewPager extends ViewPager {

    public interface MyDispatchTouchEventL {
        void myDispatchTouchEvent(MotionEvent ev);
    }

    private MyDispatchTouchEventL myDispatchTouchEventL;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyDispatchTouchEventL(MyDispatchTouchEventL listener) {
        this.myDispatchTouchEventL = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (myDispatchTouchEventL != null) {
            // Called for every event, including moves and ups the pager may intercept. The
            // listener cannot consume an event, because the return value comes from super.
            myDispatchTouchEventL.myDispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
