package com.quavitia.transport;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Supplies the three waybill tabs to a ViewPager: getCount and getPageTitle read mTitles, while
 * getItem creates a new fragment for each position.
 */
public class PageAdapter extends FragmentPagerAdapter {
    private String[] mTitles={"全部运单" , "办理中运单" ,"成功运单"};
    public PageAdapter(FragmentManager fm) {
        super(fm);
    }


    //根据position返回要显示的Fragment
    @Override
    public Fragment getItem(int position) {
        // Position 1 gives the in-progress fragment, 2 the successful one, and 0 or any other
        // value the full list; this order must match mTitles.
        return position==1?new TranSportLoadingFragment():position==2?new TranSportGreatFragment():new TranSportAllFragment() ;
    }
    @Override
    public int getCount() {
        return mTitles.length;
    }
    //设置tab的标题
    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
