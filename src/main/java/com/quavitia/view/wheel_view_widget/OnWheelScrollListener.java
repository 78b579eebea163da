/*
 * Callbacks WheelView sends when a drag or fling begins and after it has settled on an item.
 */
package com.quavitia.view.wheel_view_widget;

/**
 * 说明：滚轮滚动开始、结束的监听
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
