/*
 * PagerAdapter that shows a list of already built views, one per page. Pages are the view objects
 * themselves: instantiateItem adds the view at that index to the pager and returns it as the page
 * key, and destroyItem removes it again so it can be added later.
 */
package com.quavitia.newpetcircle.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 礼物弹窗的分页：每页是一个已建好的礼物网格。
 */
public class GiftViewPagerAdapter extends PagerAdapter {
    private List<View> viewList;

    public void setViewList(List<View> viewList) {
        this.viewList = viewList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero before setViewList is called, which also keeps instantiateItem from reading a null
        // list.
        return viewList == null ? 0 : viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewList.get(position);
        // Each view must have no parent here; destroyItem removing it keeps that true when a page
        // comes back.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
