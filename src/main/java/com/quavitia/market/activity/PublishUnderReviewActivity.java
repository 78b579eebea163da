/*
 * Confirmation screen shown after a listing is submitted; the OK result is set up front, so every
 * way out returns it.
 */
package com.quavitia.market.activity;

import android.os.Bundle;
import android.view.View;

import com.quavitia.BaseActivity;
import com.quavitia.R;

/**
 * 说明：拍卖提交后的“审核中”提示页。无论点“确定”还是返回，都以 RESULT_OK 关闭，
 * 调用方（PublishPetListActivity）据此清空草稿并关闭列表。
 */
public class PublishUnderReviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_under_review);
        setTopTitle("提交成功");
        setTopBackListener();
        // Set before any way out, so the top back arrow, the system back key and the confirm
        // button all return RESULT_OK.
        setResult(RESULT_OK);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
