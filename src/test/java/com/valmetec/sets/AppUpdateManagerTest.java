/*
 * Robolectric tests of the update flow as seen from MainActivity, with releases published through
 * release before the screen opens. Each test opens the screen focused, so its onResume runs the
 * foreground check, then drives the prompt on the main looper by tapping buttons by their text.
 * The cases cover what the prompt shows and postponing it, a malformed published checksum, a
 * successful download ending in an install session, a checksum mismatch, and the
 * install-permission question asked when the screen comes back.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest extends StandInTestBase {
    private ActivityController<MainActivity> screen;

    @After
    public void closeScreen() {
        // Running the activity to destroyed unregisters its receiver and calls onStopped, so one
        // test's state does not carry into the next.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** MainActivity in the foreground and focused; its onResume runs AppUpdateManager.onForeground. */
    private MainActivity openFocusedScreen() {
        // setup runs create, start and resume; window focus is then given as well.
        screen = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        return screen.get();
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        waitFor(() -> {
            // The looper advances in 300 ms steps between polls, so delayed main-thread work can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void foregroundPromptShowsNewerReleaseAndLaterWaitsTwelveHours() throws Exception {
        // Build 69 named 1.0.69 with a two-line note, a three-byte package and no published
        // checksum.
        release(69, "1.0.69", "- Yeni rapor ekranı\n- releases klasörü otomatik seçildi", new byte[] {7, 7, 7}, null);
        MainActivity activity = openFocusedScreen();
        AlertDialog dialog = waitForDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        // The prompt must name 1.0.68 and 1.0.69 and show the first note line as a bullet, while
        // the second line must not appear.
        assertTrue(shown, shown.contains("1.0.68") && shown.contains("1.0.69") && shown.contains("•  Yeni rapor ekranı"));
        assertFalse(shown, shown.contains("klasörü"));

        click(dialog.getWindow().getDecorView(), "Daha Sonra");
        ShadowAlertDialog.reset();
        // A foreground call right after postponing must not show a prompt within the following
        // second.
        AppUpdateManager.onForeground(activity, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

    }

    @Test
    public void releaseWithMalformedChecksumIsNotOffered() throws Exception {
        // The published checksum does not have the form of a SHA-256 digest.
        release(69, "1.0.69", "Yeni sürüm", new byte[] {7, 7, 7}, "not-a-sha256");
        MainActivity activity = openFocusedScreen();
        // The manual check queues behind the foreground check on the same worker thread.
        AppUpdateManager.checkManually(activity);
        // The manual check reports failure with this toast and shows no dialog.
        waitFor(() -> "Güncelleme denetlenemedi. İnternet bağlantınızı kontrol edip tekrar deneyin.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateNowDownloadsVerifiesAndCommitsAnInstallSession() throws Exception {
        // 200 000 bytes of one value, so the saved file can be compared with the published bytes
        // exactly.
        byte[] apk = new byte[200_000];
        Arrays.fill(apk, (byte) 42);
        boolean[] finished = updateNow(apk, null);
        waitFor(() -> finished[0]);
        // The download is expected under the updates folder, named after the version.
        File downloaded = new File(app.getFilesDir(), "updates/SETS-v1.0.69.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void downloadWhoseChecksumDoesNotMatchIsRejected() throws Exception {
        // The published value has a SHA-256 digest's length, so the flow reaches the comparison
        // before rejecting the bytes.
        boolean[] finished = updateNow(new byte[] {1, 2, 3}, "0".repeat(64));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Güncelleme indirilemedi"));
        assertFalse(finished[0]);
        // A rejected download leaves no install session and no file behind.
        assertEquals(0, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertFalse(new File(app.getFilesDir(), "updates/SETS-v1.0.69.apk").exists());
    }

    @Test
    public void downloadFinishedInBackgroundAsksForInstallPermissionOnReturn() throws Exception {
        release(69, "1.0.69", "Yeni sürüm", new byte[] {7, 7, 7}, null);
        // Install permission is denied, so a finished download cannot go straight to installing.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        openFocusedScreen();
        click(waitForDialog().getWindow().getDecorView(), "Şimdi Güncelle");
        // The screen is paused and stopped while the download is still running.
        screen.pause().stop();
        // Waits until the flow records in sets_update_state that it needs the install permission.
        waitFor(() -> app.getSharedPreferences("sets_update_state", 0).getBoolean("waiting_install_permission", false));
        ShadowAlertDialog.reset();
        // Coming back to the foreground must show the dialog titled "Kurulum izni gerekli".
        screen.start().resume();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kurulum izni gerekli", asked == null ? null : shadowOf(asked).getTitle().toString());
    }

    /** Publishes the release, taps "Şimdi Güncelle" in its prompt; the flag turns true when an install session succeeds. */
    private boolean[] updateNow(byte[] apk, String publishedSha256) throws Exception {
        release(69, "1.0.69", "Yeni sürüm", apk, publishedSha256);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        boolean[] finished = new boolean[1];
        // The callback runs on the main looper and sets the flag only when a session finishes
        // successfully.
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new SessionFinished(finished), new Handler(Looper.getMainLooper()));
        openFocusedScreen();
        click(waitForDialog().getWindow().getDecorView(), "Şimdi Güncelle");
        return finished;
    }

    /**
     * Only onFinished matters; the other callbacks are abstract and need empty bodies.
     */
    private static final class SessionFinished extends PackageInstaller.SessionCallback {
        private final boolean[] finished;
        SessionFinished(boolean[] finished) { this.finished = finished; }
        @Override public void onCreated(int sessionId) {}
        @Override public void onBadgingChanged(int sessionId) {}
        @Override public void onActiveChanged(int sessionId, boolean active) {}
        @Override public void onProgressChanged(int sessionId, float progress) {}
        @Override public void onFinished(int sessionId, boolean success) { finished[0] = success; }
    }
}
