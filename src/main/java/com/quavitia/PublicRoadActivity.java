/*
 * Displays the activity_public_road layout under the shared base activity, with no further logic.
 */
package com.quavitia;

import android.os.Bundle;

public class PublicRoadActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_road);
    }
}
