/*
 * Static explanation screen: shows its layout with the fixed title and a top-bar back arrow that
 * finishes it.
 */
package com.quavitia;

import android.os.Bundle;

/**
 * 说明：什么是口粮（粮仓标题和商城侧栏打开），返回时不带结果
 */
public class GranaryDescActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_granary_desc);
        setTopTitle("什么是口粮");
        setTopBackListener();
    }
}
