/*
 * Hosts two tabbed pages, the user's own listings and bids, in a ViewPager backed by a
 * fragment-state adapter. Both fragments are created once in initViews and handed out by position
 * from fragmentList, while arrayTabTitle supplies the page count and tab labels.
 */
package com.quavitia.market.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.fragment.MyBidFragment;
import com.quavitia.market.fragment.MyPublishFragment;

import java.util.ArrayList;
import java.util.List;

public class MarketMineActivity extends BaseActivity implements MyPublishFragment.OnFragmentInteractionListener, MyBidFragment.OnFragmentInteractionListener {

    private MyPublishFragment myPublishFragment;
    private MyBidFragment myBidFragment;
    private List<Fragment> fragmentList;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private String[] arrayTabTitle = {"我的发布", "我的出价"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_mine);
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("我的草市");
        // Because the fragments are created here, getItem returns these same instances whenever
        // the adapter asks for a page, including after it has dropped a page's state.
        myPublishFragment = new MyPublishFragment();
        myBidFragment = new MyBidFragment();
        fragmentList = new ArrayList<>();
        fragmentList.add(myPublishFragment);
        fragmentList.add(myBidFragment);
        // 设置ViewPager
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new InnerPagerAdapter(getSupportFragmentManager()));
        // 设置TabLayout
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        for (String text : arrayTabTitle) {
            mTabLayout.addTab(mTabLayout.newTab().setText(text));
        }
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // setupWithViewPager links tab taps to page swipes and fills the tabs from the adapter's
        // getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    class InnerPagerAdapter extends FragmentStatePagerAdapter {

        public InnerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // fragmentList.get throws for a position past the end of the list, so fragmentList
            // must hold at least as many entries as arrayTabTitle; the null check covers only a
            // null entry.
            return fragmentList.get(position) != null ? fragmentList.get(position) : new Fragment();
        }

        @Override
        public int getCount() {
            // The page count comes from the titles, two here, which is why the titles and
            // fragmentList must stay in step.
            return arrayTabTitle.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return arrayTabTitle[position];
        }
    }
}
