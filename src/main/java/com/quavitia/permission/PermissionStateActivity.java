/*
 * Shows one of two status images, chosen by the integer "permission" intent extra: 2 reveals the
 * failure image, and 0 reveals the under-review image.
 */
package com.quavitia.permission;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.quavitia.R;

public class PermissionStateActivity extends AppCompatActivity {
    private ImageView permissionFailure;
    private ImageView permissionUnderReview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_state);
        permissionFailure = (ImageView) findViewById(R.id.iv_failure);
        permissionUnderReview = (ImageView) findViewById(R.id.iv_under_review);
        // A missing extra reads as -1. That value, like any value other than 0 or 2, makes neither
        // image visible, so both keep the visibility set in the layout.
        if (getIntent().getIntExtra("permission", -1) == 2) {
            permissionFailure.setVisibility(View.VISIBLE);
        }else if(getIntent().getIntExtra("permission",-1)==0){
            permissionUnderReview.setVisibility(View.VISIBLE);
        }

    }
}
