/*
 * Home screen. onCreate wires each entry view in ENTRIES to onClick, registers a connectivity
 * receiver and starts a version check through VersionCheckPresent, which reports back through
 * toastYourVersionIsLast or showUpdateDialog. onDestroy undoes both the receiver registration and
 * the presenter. onClick maps the tapped entry to its screen, then sends the user to LoginActivity
 * instead when no userId is stored, except for the mall entry.
 */
package com.quavitia;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.quavitia.eventorother.EventActivity;
import com.quavitia.mall.MallMainActivity;
import com.quavitia.market.activity.MarketMainActivity;
import com.quavitia.newpetcircle.activity.PetCircleActivity;
import com.quavitia.newpetfile.PersonCenterNewActivity;
import com.quavitia.presenter.VersionCheckPresent;
import com.quavitia.receiver.NetStateBroadcastReceiver;
import com.quavitia.service.DownloadApkService;
import com.quavitia.transport.TranSportActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ToastUtils;

/**
 * 说明：首页，各个功能区的入口；启动时检查新版本。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        VersionCheckPresent.VersionCheckView {
    /**
     * Every id here must exist in activity_main, because onCreate calls setOnClickListener on
     * findViewById's result without a null check.
     */
    private static final int[] ENTRIES = {R.id.main_pet_circle, R.id.main_mall, R.id.main_market,
            R.id.main_transport, R.id.main_person_center, R.id.main_event, R.id.main_pet_club};
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private NetStateBroadcastReceiver netStateReceiver = new NetStateBroadcastReceiver();
    private VersionCheckPresent versionCheckPresent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTopTitle(getString(R.string.app_name));
        setTopBackListener();
        for (int id : ENTRIES) {
            findViewById(id).setOnClickListener(this);
        }
        registerReceiver(netStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        versionCheckPresent = new VersionCheckPresent(this);
        // The view is attached before checkUpdate so the result callbacks have somewhere to go.
        versionCheckPresent.setVersionCheckView(this);
        versionCheckPresent.checkUpdate();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy while the receiver is still registered on this
        // activity.
        unregisterReceiver(netStateReceiver);
        // The presenter is always non-null here because onCreate creates it unconditionally.
        versionCheckPresent.releaseResource();
        super.onDestroy();
    }

    @Override
    public void toastYourVersionIsLast(String last) {
        ToastUtils.showShortToast(this, last);
    }

    @Override
    public void showUpdateDialog(String message, final String apkUrl) {
        // The version check can answer after the user has left; building a dialog on a finishing
        // activity is skipped.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(message)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download URL reaches DownloadApkService only through the "apkUrl"
                        // extra; the service must read that same key.
                        startService(new Intent(MainActivity.this, DownloadApkService.class).putExtra("apkUrl", apkUrl));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    @Override
    public void onClick(View v) {
        Class<?> target = null;
        switch (v.getId()) {
            case R.id.main_transport: target = TranSportActivity.class; break;
            case R.id.main_event: target = EventActivity.class; break;
            case R.id.main_person_center: target = PersonCenterNewActivity.class; break;
            case R.id.main_pet_circle: target = PetCircleActivity.class; break;
            case R.id.main_pet_club: target = PetClubActivity.class; break;
            case R.id.main_mall: target = MallMainActivity.class; break;
            case R.id.main_market: target = MarketMainActivity.class; break;
            default:
                break;
        }
        // Runs after the switch so it overrides the chosen target: with an empty stored userId,
        // every entry except main_mall opens LoginActivity, e.g. tapping main_market with no login
        // starts LoginActivity, not MarketMainActivity.
        if (v.getId() != R.id.main_mall && TextUtils.isEmpty(PreferenceUtils.getPrefString(this, "userId", ""))) {
            target = LoginActivity.class;
        }
        // Null only when the id is unknown and a userId is stored.
        if (target != null) {
            startActivity(new Intent(this, target));
        }
    }
}
