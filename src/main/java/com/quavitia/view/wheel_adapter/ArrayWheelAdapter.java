/*
 * Feeds a list to a wheel: the count is the list size, or 0 for a null list, and each item's text
 * is its toString.
 */
package com.quavitia.view.wheel_adapter;

import android.content.Context;

import java.util.List;

/**
 * 说明：以列表为数据的滚轮适配器，条目文字为 toString()
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final List<T> items;

    public ArrayWheelAdapter(Context context, List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index out of range yields null, which WheelView skips when drawing; a null item shows
        // as empty text.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        T item = items.get(index);
        return item == null ? "" : item.toString();
    }
}
