package com.quavitia;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quavitia.receiver.NetStateBroadcastReceiver;
import com.quavitia.util.PreferenceUtils;

/**
 * 说明：首页，各个功能区的入口。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final int[] ENTRIES = {R.id.main_pet_circle, R.id.main_mall, R.id.main_market,
            R.id.main_transport, R.id.main_person_center, R.id.main_event, R.id.main_pet_club};
    private NetStateBroadcastReceiver netStateReceiver = new NetStateBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTopTitle(getString(R.string.app_name));
        for (int id : ENTRIES) {
            findViewById(id).setOnClickListener(this);
        }
        registerReceiver(netStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(netStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Class<?> target = null;
        switch (v.getId()) {
            case R.id.main_event: target = com.quavitia.eventorother.EventActivity.class; break;
            default:
                break;
        }
        if (v.getId() != R.id.main_mall && TextUtils.isEmpty(PreferenceUtils.getPrefString(this, "userId", ""))) {
            target = LoginActivity.class;
        }
        if (target != null) {
            startActivity(new Intent(this, target));
        }
    }
}
