package com.quavitia.view.wheel_adapter;

/**
 * 说明：滚轮的数据适配器
 */
public interface WheelViewAdapter {

    /** 条目数 */
    int getItemsCount();

    /** 第 index 条显示的文字 */
    CharSequence getItemText(int index);
}
