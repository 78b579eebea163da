/*
 * Sends the installed app's versionName to a version-check endpoint. When the reply parses, it
 * hands the reply's message and apk URL to a VersionCheckView. The view is attached with
 * setVersionCheckView after construction and may be absent. releaseResource drops both the view
 * and the context. A later checkUpdate then fails inside getVersionName with a
 * NullPointerException, which the outer catch only prints.
 */
package com.quavitia.presenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckPresent {
    private Context context;
    private VersionCheckView versionCheckView;
    /**
     * Receiver that the owning screen supplies for update results.
     */
    public interface VersionCheckView {
        void toastYourVersionIsLast(String last);
        void showUpdateDialog(String message, String apkUrl);
    }

    public VersionCheckPresent(Context context) {
        this.context = context;
    }

    public void setVersionCheckView(VersionCheckView versionCheckView) {
        this.versionCheckView = versionCheckView;
    }

    public void checkUpdate() {

        try {
            HashMap<String, String> params = new HashMap<>();
            getVersionName();
            params.put("versionNumber", getVersionName());
            params.put("terminal", "1");
            // Sends versionNumber, the installed versionName, together with terminal "1". The
            // outcome comes back asynchronously through the ValidateCallback.
            AsyncHttpUtils.loadData(context, "http://api.example:30154/version/check", params,
                    new ValidateCallback() {
                @Override
                public void loginInvalid(String result) {

                }

                @Override
                public void failure(String result) {

                }

                @Override
                public void success(String result) {
                    // The dialog is shown only when msg, data.versionNumber and data.apkUrl are
                    // all present. A missing key makes getString throw JSONException, which is
                    // printed and nothing is shown. The returned versionNumber is only logged.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String msg = jsonObject.getString("msg");
                        JSONObject data = jsonObject.getJSONObject("data");
                        String lastVersion = data.getString("versionNumber");
                        String apkUrl = data.getString("apkUrl");
                        Log.d("lastVersion", lastVersion);
                        // The view may have been released while the request was in flight, so it
                        // is checked before use.
                        if (versionCheckView != null) {
                            versionCheckView.showUpdateDialog(msg, apkUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads versionName from this package's PackageInfo. NameNotFoundException propagates to
     * checkUpdate, whose catch absorbs it.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }

    /**
     * Call this when the owner goes away. A callback still pending then finds no view, and the
     * presenter stops holding the context.
     */
    public void releaseResource() {
        this.versionCheckView = null;
        this.context = null;
    }
}
