/*
 * Builds the pet-circle screen as a five-page swiper with a tab strip above it. initViews fills
 * fragmentList with one post-list fragment per tab, in the same order as titleArray. It then
 * attaches InnerPagerAdapter to the ViewPager and links the TabLayout to that pager. The adapter
 * asks createFragment for each page, and createFragment returns the matching cached instance from
 * fragmentList. Page count, titles and fragment order are kept in step by hand across titleArray,
 * fragmentList, getCount and the switch cases.
 */
package com.quavitia.newpetcircle.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.newpetcircle.fragment.AdoptPostListFragment;
import com.quavitia.newpetcircle.fragment.AllPostListFragment;
import com.quavitia.newpetcircle.fragment.CatPostListFragment;
import com.quavitia.newpetcircle.fragment.DogPostListFragment;
import com.quavitia.newpetcircle.fragment.FollowPostListFragment;

import java.util.ArrayList;
import java.util.List;

public class PetCircleActivity extends BaseActivity {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    /**
     * Index i here is the title of page i, so this order must match the order of fragmentList and
     * the createFragment cases.
     */
    private String[] titleArray={"热门","关注","猫猫","狗狗","助养"};
    private List<Fragment> fragmentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_circle);
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        setTopTitle("宠圈");
        // Fills all five slots up front, so createFragment later finds a non-null fragment at
        // every index from 0 to 4.
        fragmentList=new ArrayList<>();
        fragmentList.add(new AllPostListFragment());
        fragmentList.add(new FollowPostListFragment());
        fragmentList.add(new CatPostListFragment());
        fragmentList.add(new DogPostListFragment());
        fragmentList.add(new AdoptPostListFragment());

        mViewPager=(ViewPager)findViewById(R.id.view_pager);
        // FragmentStatePagerAdapter may destroy off-screen page fragments and save their state,
        // then call getItem again when the page returns.
        mViewPager.setAdapter(new InnerPagerAdapter(getSupportFragmentManager()));

        mTabLayout=(TabLayout) findViewById(R.id.tab_layout);
        for (int i=0;i<titleArray.length;i++){
            mTabLayout.addTab(mTabLayout.newTab().setText(titleArray[i]));
        }
        // MODE_FIXED gives the five tabs equal widths across the strip with no horizontal
        // scrolling.
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // setupWithViewPager clears the tabs added above and rebuilds them from the adapter's
        // getPageTitle, so the shown text still comes from titleArray. It also keeps tab selection
        // and page swipes in sync both ways.
        mTabLayout.setupWithViewPager(mViewPager);
    }


    /**
     * Declared as an inner (non-static) class so it can read titleArray and call createFragment on
     * the activity.
     */
    class InnerPagerAdapter extends FragmentStatePagerAdapter {

        public InnerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        @Override
        public int getCount() {
            // Fixed at five, matching the lengths of titleArray and fragmentList. Adding a tab
            // means changing this count, both lists and the switch together.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index within 0..4 for any non-negative position.
            return titleArray[position%5];
        }
    }

    private Fragment createFragment(int position){
        Fragment fragment;
        // For pager positions 0..4, position%5 equals position. For example, position 3 selects
        // the Dog case and reads fragmentList index 3.
        switch (position%5){
            case 0:
            case 5:
                // Because initViews already put five non-null fragments in the list, this test is
                // false and the cached instance is returned. The add(index, …) branch would insert
                // the fragment and shift later entries right rather than replace them.
                if (fragmentList.size()<=position%5||fragmentList.get(position%5)==null){
                    fragmentList.add(position%5, new AllPostListFragment());
                    fragment=fragmentList.get(position%5);
                }else{
                    fragment=fragmentList.get(position%5);
                }
                break;

            case 1:
            case 6:
                if (fragmentList.size()<=position%5||fragmentList.get(position%5)==null){
                    fragmentList.add(position%5, new FollowPostListFragment());
                    fragment=fragmentList.get(position%5);
                }else {
                    fragment=fragmentList.get(position%5);
                }
                break;
            case 2:
            case 7:
                if (fragmentList.size()<=position%5||fragmentList.get(position%5)==null){
                    fragmentList.add(position%5, new CatPostListFragment());
                    fragment=fragmentList.get(position%5);
                }else {
                    fragment=fragmentList.get(position%5);
                }
                break;
            case 3:
            case 8:
                if (fragmentList.size()<=position%5||fragmentList.get(position%5)==null){
                    fragmentList.add(position%5, new DogPostListFragment());
                    fragment=fragmentList.get(position%5);
                }else {
                    fragment=fragmentList.get(position%5);
                }
                break;
            case 4:
            case 9:
                if (fragmentList.size()<=position%5||fragmentList.get(position%5)==null){
                    fragmentList.add(position%5, new DogPostListFragment());
                    fragment=fragmentList.get(position%5);
                }else {
                    fragment=fragmentList.get(position%5);
                }
                break;
            // Reached only when position is negative, since Java's % keeps the sign: for example,
            // -1 % 5 is -1, which matches no case.
            default:
                fragment=new AllPostListFragment();
                break;
        }
        return fragment;
    }
}
