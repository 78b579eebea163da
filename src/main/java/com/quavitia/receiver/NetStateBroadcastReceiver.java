/*
 * Turns a connectivity-change broadcast into a long toast describing the current network.
 * onReceive skips other actions, asks ConnectivityManager for the active network, and picks a
 * message by network type only when that network's state is CONNECTED; otherwise the no-network
 * default stays. sendNotification is the one output path and shows the content as a toast.
 */
package com.quavitia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quavitia.util.ToastUtils;

public class NetStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetworkReceiver", "收到广播消息" + intent);
        // Only the connectivity-change action goes on; any other action shows nothing.
        if (intent.getAction().equals(
                ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Default text, kept when there is no active network or the active one is not yet
            // connected.
            String sendValue = "设备现在处于无网状态下，请检查您的网络设备";
            ConnectivityManager connectivitManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivitManager.getActiveNetworkInfo();
            // A null result means no active network; the else branch only logs and the default
            // message is shown.
            if (activeInfo != null) {
                NetworkInfo.State state = activeInfo.getState();
                Log.d("NetworkRecevier", "当前状态 " + state);
                activeInfo.getReason();
                activeInfo.getSubtype();
                String typeName = activeInfo.getTypeName();
                int netWorkType = activeInfo.getType();
                // Example: Wi-Fi whose state is CONNECTING matches the Wi-Fi case but fails the
                // CONNECTED test, so the no-network text remains.
                switch (netWorkType) {
                    case ConnectivityManager.TYPE_MOBILE:
                        if (state == NetworkInfo.State.CONNECTED)
                            sendValue = "设备现在处于3G/4G网络状态下。";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        if (state == NetworkInfo.State.CONNECTED)
                            sendValue = "设备现在处于WiFi网络状态下。";
                        break;
                    // Any type other than mobile or Wi-Fi, such as Ethernet, gets the generic
                    // switched-network text when connected.
                    default:
                        if (state == NetworkInfo.State.CONNECTED)
                            sendValue = "切换到其他网络";
                        break;
                }
                Log.d("NetworkRecevier", "TypeName" + typeName);

                activeInfo.getSubtype();
                String subTypeName = activeInfo.getSubtypeName();
                Log.d("NetworkRecevier", "subTypeName" + subTypeName);
            } else {
                Log.d("NetworkRecevier", "已经断线");
            }
            // Runs on every connectivity broadcast, disconnects included, so the user sees a toast
            // on each change.
            sendNotification(context, "提示 ", sendValue);
        }
    }

    /**
     * Static, so it can be called without a receiver instance.
     */
    public static void sendNotification(Context context, String title,
                                        String content) {

        ToastUtils.showLongToast(context, content);

    }
}
