/*
 * Waits for a download to finish, then opens the package installer on an APK with a fixed name in
 * the download folder of external storage. onStartCommand registers the completion receiver, the
 * receiver launches the install screen and stops the service, and onDestroy unregisters the
 * receiver.
 */
package com.Zenvevia.GodoxPhoto.updateapp;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

public class DownloadService extends Service {
    private BroadcastReceiver receiver;

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start replaces the earlier receiver, so only one is registered at a time.
        if (receiver != null) unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // open the downloaded apk
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + "iBadge" + ".apk")), "application/vnd.android.package-archive");
                startActivity(installIntent);
                stopSelf();
            }
        };
        // register broadcast monitor whether download finished
        registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return START_STICKY;
    }
}
