/*
 * Hosts the "我的运单" screen as a ViewPager filled by PageAdapter from the support fragment manager.
 * A TabLayout is bound to the pager so that tabs and pages switch together.
 */
package com.quavitia.transport;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.quavitia.BaseActivity;
import com.quavitia.R;

import java.util.List;

/**
 * 我的运单
 */
public class TransportMyWaybillActivity extends BaseActivity{
	private ViewPager mViewPage;
	private PageAdapter pageadapter;
	private TabLayout mTableLayout;
	private TabLayout.Tab one;
	private TabLayout.Tab two;
	private TabLayout.Tab three;
    private List<Fragment> fragmentlist;
    private String[] tabletitle ={
		"全部运单","办理中运单","成功运单"
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport_my_waybill); 

        initview();
    }

    private void initview(){
    	setTopBackListener();
    	setTopTitle("我的运单");
    	
    	mViewPage = (ViewPager) findViewById(R.id.vp_my_waybill);
    	pageadapter = new PageAdapter(getSupportFragmentManager());
    	mViewPage.setAdapter(pageadapter);
    	mTableLayout = (TabLayout) findViewById(R.id.tab_layout);
    	// setupWithViewPager builds the tabs from the adapter's page count and page titles, so the
    	// tabs come from PageAdapter rather than from tabletitle.
    	mTableLayout.setupWithViewPager(mViewPage);
    	// getTabAt returns null for an index past the number of tabs the adapter produced.
    	one = mTableLayout.getTabAt(0);
    	one = mTableLayout.getTabAt(1);
    	one = mTableLayout.getTabAt(2);
     }

}
