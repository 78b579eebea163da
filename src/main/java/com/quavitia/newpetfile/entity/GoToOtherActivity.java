/*
 * Screen that only inflates the activity_go_to_other layout on creation; any further behaviour
 * comes from BaseActivity.
 */
package com.quavitia.newpetfile.entity;

import android.os.Bundle;

import com.quavitia.BaseActivity;
import com.quavitia.R;

public class GoToOtherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_to_other);

    }
}
