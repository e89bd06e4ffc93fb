/*
 * Checks MainActivity's home screen. It shows company and user from prefs along with the stored
 * recent messages, starts AssignmentSyncService, and redraws the message list when the sync
 * broadcast arrives. It also opens privacy settings in settings mode. A manual update check shows
 * either an up-to-date toast or a dialog offering the newer release.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTestBase {
    /**
     * Every message gets the same fixed createdAt, so only id, title and body vary between
     * entries.
     */
    private static JSONObject message(String id, String title, String body) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("body", body).put("createdAt", "2026-12-16 09:00");
    }

    @Test
    public void showsAccountAndMessagesStartsSyncAndOpensPrivacySettings() throws Exception {
        prefs().edit().putString("dsys_token", "tok-1").putString("dsys_company", "Acme Lojistik").putString("dsys_user", "Ayşe Kaya")
                .putString("dsys_recent_messages", new JSONArray().put(message("m2", "Duyuru", "Toplantı 10:00"))
                        .put(message("m1", "Hatırlatma", "Etiketleri kontrol edin")).toString()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        String shown = texts(root);
        assertTrue(shown, shown.contains("Acme Lojistik\nAyşe Kaya") && shown.contains("Duyuru\nToplantı 10:00")
                && shown.contains("Hatırlatma\nEtiketleri kontrol edin"));
        // The first service the activity started must be the sync service.
        assertEquals(AssignmentSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The history is replaced, not appended, so after the refresh the two older messages must
        // be gone.
        prefs().edit().putString("dsys_recent_messages", new JSONArray().put(message("m3", "Yeni görev", "Depo 3")).toString()).commit();
        // The broadcast carries no extras: the activity is expected to reread the history from
        // prefs when it arrives.
        activity.sendBroadcast(new Intent(AssignmentSyncService.ACTION_ASSIGNMENTS_UPDATED).setPackage(activity.getPackageName()));
        // Idling the main looper delivers the broadcast and runs the redraw.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(root).contains("Yeni görev\nDepo 3"));
        assertTrue(!texts(root).contains("Duyuru"));

        click(root, "Gizlilik ve İzinler");
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPermissionsActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getBooleanExtra(PrivacyPermissionsActivity.EXTRA_SETTINGS_MODE, false));
    }

    @Test
    public void manualUpdateCheckSaysUpToDateOrOffersTheNewerRelease() throws Exception {
        // Version 68 (1.0.68) is reported as current, as the toast text shows.
        release(68, "1.0.68", "Aynı sürüm", new byte[] {1}, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), "Güncellemeleri Denetle");
        waitFor(() -> "Uygulamanız güncel (sürüm 1.0.68).".equals(ShadowToast.getTextOfLatestToast()));

        // Registering 69 afterwards turns the next check into an update offer.
        release(69, "1.0.69", "Yeni sürüm", new byte[] {2}, null);
        click(activity.getWindow().getDecorView(), "Güncellemeleri Denetle");
        // The check answers in the background, so the test waits until the dialog is actually
        // showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Yeni sürüm hazır"));
    }
}
