/*
 * Reacts to a download broadcast by looking up that download's status and, once it has succeeded,
 * launching the system installer on the downloaded APK. onReceive stores the context, the download
 * id and the DownloadManager in fields, then calls checkDownloadStatus, which reads all three, so
 * that call has to come after the assignments. Paused, pending, running and failed states are only
 * logged.
 */
package com.quavitia.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class DownloadApkReceiver extends BroadcastReceiver {

    private long mTaskId;

    private DownloadManager downloadManager;

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DownloadApkReceiver", "onReceive() -->");

        this.context = context;

        // Falls back to -1 when the broadcast carries no download id.
        mTaskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1 );

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        checkDownloadStatus();
    }

    private void checkDownloadStatus()  {
        Log.d("DownloadApkReceiver","checkDownloadStatus() --> start");

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);
        Cursor c = downloadManager.query(query);
        // Only the first row is read; a filter on a single id yields at most one download.
        if(c.moveToFirst()){
            Log.d("DownloadApkReceiver","checkDownloadStatus() query --> 结果");

            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                // No break on paused or pending: a paused download logs all three messages, a
                // pending one the last two, before the break under running.
                case DownloadManager.STATUS_PAUSED:
                    Log.d("debug",">>>下载暂停");
                case DownloadManager.STATUS_PENDING:
                    Log.d("debug",">>>下载延迟");
                case DownloadManager.STATUS_RUNNING:
                    Log.d("debug",">>>正在下载");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.d("debug",">>>下载完成");
                    //下载完成安装APK
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // getUriForDownloadedFile resolves the stored file from the same id, typed as
                    // an APK so the package installer handles it.
                    install.setDataAndType(downloadManager.getUriForDownloadedFile(mTaskId), "application/vnd.android.package-archive");
                    // Required because the activity is started from a receiver context, not from
                    // an activity.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.d("debug",">>>下载失败");
                    break;
            }
        }
        // Closed on both paths, whether or not a row was found.
        c.close();
    }
}
