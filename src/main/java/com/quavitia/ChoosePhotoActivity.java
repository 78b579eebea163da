/*
 * Runs only the base activity setup in onCreate and sets no layout of its own.
 */
package com.quavitia;

import android.os.Bundle;

public class ChoosePhotoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void initViews(){

    }

}
