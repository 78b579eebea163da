/*
 * Queues an APK download with the system DownloadManager from an IntentService, which runs
 * onHandleIntent on a worker thread. The request is shown in the notification bar and the
 * Downloads UI and saved under a fixed name in the public Downloads directory. DownloadApkReceiver
 * later looks up a download by the id carried in EXTRA_DOWNLOAD_ID to check its status and start
 * the installer.
 */
package com.quavitia.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

public class DownloadApkService extends IntentService {

    private long mTaskId;

    private DownloadManager downloadManager;

    private DownloadManager.Request request;

    public DownloadApkService() {
        super("DownloadApkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must put the URL under the apkUrl extra; the string is passed to Uri.parse as
        // is.
        String appUrl = intent.getStringExtra("apkUrl");
        request = new DownloadManager.Request(Uri.parse(appUrl));
        // Disallowing roaming keeps the download from running over a roaming mobile connection.
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.setMimeType("application/vnd.android.package-archive");
        // Fixed file name, so every update is saved to the same name in the public Downloads
        // directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"quarter.apk");
        request.setTitle("新版本");
        request.setDescription("下载更新");
        downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        mTaskId = downloadManager.enqueue(request);
    }

}
