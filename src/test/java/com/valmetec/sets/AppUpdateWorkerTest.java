/*
 * Runs AppUpdateWorker.doWork twice. First, a newer release is registered and notifications are
 * allowed: the worker must succeed and post notification 8801, and tapping it must open
 * LicenseActivity with the openAppUpdate flag. Second, the server is stopped and the worker must
 * ask WorkManager to retry instead.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateWorkerTest extends StandInTestBase {
    @Test
    public void backgroundCheckPostsNotificationThatOpensTheUpdate() throws Exception {
        // Version code 69 (1.0.69) counts as newer here, since MainActivityTest shows 1.0.68 being
        // reported as the installed, up-to-date build.
        release(69, "1.0.69", "Yeni sürüm", new byte[] {5, 5}, null);
        // The notification permission is granted before doWork so that the worker is allowed to
        // post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertSame(Worker.Result.success(), new AppUpdateWorker(app, new WorkerParameters()).doWork());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(8801);
        // The saved intent is the one wrapped in the notification's PendingIntent, so these checks
        // test where a tap leads.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LicenseActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("openAppUpdate", false));
    }

    @Test
    public void unreachableServerAsksForRetry() {
        // With the server down, the check fails on the network, and the worker reports retry
        // rather than failure.
        server.stop();
        assertSame(Worker.Result.retry(), new AppUpdateWorker(app, new WorkerParameters()).doWork());
    }
}
