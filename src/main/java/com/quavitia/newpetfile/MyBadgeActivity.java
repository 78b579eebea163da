/*
 * Displays the badge screen: it inflates activity_my_badge and sets up the shared top bar with a
 * back action and a title.
 */
package com.quavitia.newpetfile;

import android.os.Bundle;

import com.quavitia.BaseActivity;
import com.quavitia.R;

public class MyBadgeActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_badge);
        init();
    }

    private void init() {
        setTopBackListener();
        setTopTitle("我的勋章");
    }
}
