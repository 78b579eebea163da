/*
 * Hosts two tabs, 关注 and 发现, each backed by a fragment in a ViewPager that is linked to a
 * TabLayout, and opens on the second tab. Results from launched activities go to the base class
 * and then to UMShareAPI.
 */
package com.quavitia;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.quavitia.fragment.DiscoverFragment;
import com.quavitia.fragment.FollowFragment;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

/* Description:宠圈页面
 */
public class PetClubActivity extends BaseActivity {

    /**
     * The array length sets the page count, and its order must match the fragments added to
     * fragmentList.
     */
    private String[] arrayTabTitle = {"关注", "发现"};
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private FollowFragment followFragment;
    private DiscoverFragment discoverFragment;
    private List<Fragment> fragmentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_club);
        initViews();
    }

    private void initViews(){
        setTopBackListener();
        setTopTitle("宠圈");
        followFragment = new FollowFragment();
        discoverFragment = new DiscoverFragment();

        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(followFragment);
        fragmentList.add(discoverFragment);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new InnerPagerAdapter(getSupportFragmentManager()));
        // Index 1 is the DiscoverFragment page, so the screen opens on 发现.
        mViewPager.setCurrentItem(1);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        //给Tablayout起标题啊
        for (String s : arrayTabTitle) {
            mTabLayout.addTab(mTabLayout.newTab().setText(s));
        }
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setupWithViewPager(mViewPager);
    }


    /**
     * Pages come from the prebuilt fragmentList, looked up by position.
     */
    class InnerPagerAdapter extends FragmentStatePagerAdapter {


        public InnerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment for the position; the nested conditional makes a new
            // fragment only when that entry is null.
            return fragmentList.get(position) != null ? fragmentList.get(position) : position == 0 ? new FollowFragment() : position == 1 ? new DiscoverFragment() : new Fragment();
        }

        @Override
        public int getCount() {
            return arrayTabTitle.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return arrayTabTitle[position];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also passed on to the Umeng share API after the base class has handled
        // it.
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
    }
}
