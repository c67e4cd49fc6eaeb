/*
 * Checks under Robolectric that a started DownloadService, on receiving the DownloadManager
 * completion broadcast, launches a VIEW intent with the APK package type for a path ending in
 * /download/iBadge.apk, and then stops itself.
 */
package com.Zenvevia.GodoxPhoto.updateapp;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void finishedDownloadOpensTheInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Broadcasts are delivered on the main looper, so without idling it no activity would have
        // been started yet and getNextStartedActivity would return null.
        shadowOf(Looper.getMainLooper()).idle();

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/download/iBadge.apk"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
