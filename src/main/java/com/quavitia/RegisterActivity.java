/*
 * Hosts either the registration form or the password-recovery form in one container, picked by the
 * "state" string extra of the launching Intent.
 */
package com.quavitia;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.quavitia.fragment.RegisterMainFragment;
import com.quavitia.fragment.ResetPwdFragment;

public class RegisterActivity extends BaseActivity {
    private FragmentManager manager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        manager= getSupportFragmentManager();
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        // Only "1" and "2" are handled; any other or missing value leaves the container empty with
        // no title set.
        if("1".equals(getIntent().getStringExtra("state"))) {
            setTopTitle("注册新用户");
            manager.beginTransaction().replace(R.id.container,new RegisterMainFragment()).commitAllowingStateLoss();
        }
        else if("2".equals(getIntent().getStringExtra("state"))){
            setTopTitle("找回密码");
            manager.beginTransaction().replace(R.id.container,new ResetPwdFragment()).commitAllowingStateLoss();
        }
    }
}
