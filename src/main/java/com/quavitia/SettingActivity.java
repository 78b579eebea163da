/*
 * Settings screen that routes to account, address, order, invite, about and note screens, clears
 * the cache through CleanUtil, and logs the user out.
 */
package com.quavitia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavitia.mall.OrderListActivity;
import com.quavitia.mall.ShippingAddressActivity;
import com.quavitia.util.CleanUtil;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.ToastUtils;

import org.simple.eventbus.EventBus;

public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        setTopBackListener();
        setTopTitle(R.string.setting);

        findViewById(R.id.loginout_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout clears the session through QtloverUtils, posts an empty event tagged
                // com.quavitia.closeAll for listening screens, then opens LoginActivity with tag
                // 1; this screen is not finished here.
                QtloverUtils.loginOut(SettingActivity.this);
                EventBus.getDefault().post("","com.quavitia.closeAll");
                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                intent.putExtra("tag", 1);
                startActivity(intent);
            }
        });
    }

    /**
     * These public methods take a single View, the signature android:onClick layout handlers need;
     * nothing in this class calls them.
     */
    public void accountCenter(View view) {
        startActivity(new Intent(this, PersonDataActivity.class));
    }

    public void Technicalnote(View view) {
        startActivity(new Intent(this, Technicalnote.class));
    }

    public void inviteFriends(View view) {
        startActivity(new Intent(this, InviteFriendsActivity.class));
    }

    public void waitBuild(View view) {
        ToastUtils.showShortToast(this, getString(R.string.wait_build));
    }
    public void aboutUs(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }
    public void addressList(View view){
        startActivity(new Intent(this,ShippingAddressActivity.class));
    }

    public void orderList(View view){
        startActivity(new Intent(this,OrderListActivity.class));
    }

    public void clearCache(View view) {
        // Hands a confirmation prompt to CleanUtil; the clearing itself is left to that class.
        CleanUtil.getInstance().initCleanDialog(this, "是否清除缓存");
    }

}
