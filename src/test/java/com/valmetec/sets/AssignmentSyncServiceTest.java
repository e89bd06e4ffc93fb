/*
 * Drives AssignmentSyncService and DsysOfflineQueue against a panel JSON written with writePanel
 * and read back with panel(). Each test seeds a device token in prefs and starts the service, then
 * waits for a broadcast or a self-stop. It then inspects notifications, the stored message
 * history, the license state and the panel's per-device arrays. The service works off the main
 * thread, so every check after startCommand goes through waitFor or waitForBroadcast. GPS points
 * reach the upload path through GpsPointQueue, which enqueuePoints fills before the service or
 * flush runs.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AssignmentSyncServiceTest extends StandInTestBase {
    /**
     * Replaces the panel's whole devices object with a single active entry under token, so each
     * call leaves exactly one device. Callers chain more fields onto the returned object, which
     * stays linked into panel until writePanel is called.
     */
    private JSONObject device(JSONObject panel, String token) throws Exception {
        JSONObject device = new JSONObject().put("active", true);
        panel.put("devices", new JSONObject().put(token, device));
        return device;
    }

    /**
     * Polls the broadcasts recorded on the application until one carries action, then returns it.
     */
    private Intent waitForBroadcast(String action) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        waitFor(() -> {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The service broadcasts from its own thread into this synchronized list.
            synchronized (sent) {
                for (Intent intent : sent) if (action.equals(intent.getAction())) found.add(intent);
            }
            return !found.isEmpty();
        });
        // Earlier polls add nothing, because they end only when nothing matched. So found is
        // filled on the final poll alone, and index 0 is the earliest matching broadcast.
        return found.get(0);
    }

    @Test
    public void pollShowsAssignmentsAndMessagesAppliesRemovalsAndAcknowledges() throws Exception {
        JSONObject panel = new JSONObject();
        device(panel, "tok-1")
                .put("assignments", new JSONArray()
                        .put(new JSONObject().put("id", "a1").put("locationName", "Depo 1").put("city", "İzmir").put("address", "Liman Cd. 5"))
                        .put(new JSONObject().put("id", "a2").put("locationName", "Depo 2")))
                .put("messages", new JSONArray().put(new JSONObject().put("id", "m2").put("title", "Duyuru").put("body", "Toplantı 10:00").put("createdAt", "2026-12-16 09:00")))
                .put("messageRemovals", new JSONArray().put("m1"));
        writePanel(panel);
        // m1 sits in the stored history so that the removal sent by the panel has something to
        // clear, which is why clearedMessageCount is expected to be 1.
        prefs().edit().putString("dsys_token", "tok-1")
                .putString("dsys_recent_messages", new JSONArray().put(new JSONObject().put("id", "m1")).put(new JSONObject().put("id", "k1"))
                        .put(new JSONObject().put("id", "k2")).put(new JSONObject().put("id", "k3")).put(new JSONObject().put("id", "k4")).toString()).commit();
        ServiceController<AssignmentSyncService> service = Robolectric.buildService(AssignmentSyncService.class).create().startCommand(0, 1);

        Intent update = waitForBroadcast(AssignmentSyncService.ACTION_ASSIGNMENTS_UPDATED);
        // The service is destroyed as soon as the update broadcast arrives, so everything checked
        // below must already have been written by then.
        service.destroy();
        assertEquals(2, update.getIntExtra("newAssignmentCount", -1));
        assertEquals(1, update.getIntExtra("newMessageCount", -1));
        assertEquals(1, update.getIntExtra("clearedMessageCount", -1));
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE) + "|" + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        // The first assignment's body is its location name, then a new line, then city and address
        // joined by a dash.
        assertTrue(shown.toString(), shown.contains("Yeni lokasyon ataması|Depo 1\nİzmir - Liman Cd. 5"));
        // a2 has no city or address, so its second line falls back to the fixed assignment-ready
        // sentence.
        assertTrue(shown.toString(), shown.contains("Yeni lokasyon ataması|Depo 2\nYeni lokasyon atamanız hazır."));
        assertTrue(shown.toString(), shown.contains("Duyuru|Toplantı 10:00"));
        // Three notifications means one per assignment and one for the new message; the removal
        // posts nothing.
        assertEquals(3, shown.size());
        // The new message goes first, the history keeps 5 (k4 drops out), then the removal takes m1.
        JSONArray recent = new JSONArray(prefs().getString("dsys_recent_messages", "[]"));
        List<String> ids = new ArrayList<>();
        for (int index = 0; index < recent.length(); index++) ids.add(recent.getJSONObject(index).getString("id"));
        assertEquals(Arrays.asList("m2", "k1", "k2", "k3"), ids);
        // After the poll, the panel keeps all three per-device arrays but empties them. A missing
        // array would make getJSONArray throw rather than count as zero.
        JSONObject acknowledged = panel().getJSONObject("devices").getJSONObject("tok-1");
        assertEquals(0, acknowledged.getJSONArray("assignments").length() + acknowledged.getJSONArray("messages").length()
                + acknowledged.getJSONArray("messageRemovals").length());
    }

    @Test
    public void unknownTokenEndsTheSession() throws Exception {
        JSONObject panel = new JSONObject();
        device(panel, "tok-1");
        writePanel(panel);
        prefs().edit().putString("dsys_token", "tok-unknown").commit();
        OfflineLicenseStore.saveValidated(app, "android-unknown");
        ServiceController<AssignmentSyncService> service = Robolectric.buildService(AssignmentSyncService.class).create().startCommand(0, 1);
        // Self-stop is polled for rather than checked at once, because it happens only after the
        // service's background request has answered.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(prefs().contains("dsys_token"));
        assertFalse(OfflineLicenseStore.status(app, "android-unknown").usable);
    }

    @Test
    public void pollUploadsQueuedGpsPoints() throws Exception {
        JSONObject panel = new JSONObject();
        device(panel, "tok-1");
        writePanel(panel);
        prefs().edit().putString("dsys_token", "tok-1").commit();
        enqueuePoints(3);
        ServiceController<AssignmentSyncService> service = Robolectric.buildService(AssignmentSyncService.class).create().startCommand(0, 1);
        Intent done = waitForBroadcast("com.valmetec.sets.DSYS_OFFLINE_SYNC_COMPLETED");
        service.destroy();
        assertEquals(3, done.getIntExtra("offlineSyncedCount", -1));
        assertEquals(0, done.getIntExtra("offlineRemainingCount", -1));
        assertEquals(3, panel().getJSONObject("devices").getJSONObject("tok-1").getJSONArray("gpsPoints").length());
        // The queue is opened with the same arguments enqueuePoints uses, so it reads the one the
        // service drained.
        try (GpsPointQueue queue = new GpsPointQueue(app, "")) {
            assertEquals(0, queue.count());
        }
    }

    @Test
    public void refusedUploadKeepsThePoints() throws Exception {
        JSONObject panel = new JSONObject();
        // This put overwrites the active flag set by device, so the token is known but inactive.
        device(panel, "tok-1").put("active", false);
        writePanel(panel);
        prefs().edit().putString("dsys_token", "tok-1").commit();
        enqueuePoints(2);
        DsysOfflineQueue.FlushResult result = DsysOfflineQueue.flush(app);
        assertEquals(0, result.sent);
        assertEquals(2, result.remaining);
    }

    /**
     * Each point gets a distinct clientUuid p0, p1, … and a latitude of 38.4 plus its index, with
     * recordedAt spaced 1000 ms apart; for count 3, recordedAt is 0, 1000 and 2000.
     * Try-with-resources closes the queue before the service or flush opens it.
     */
    private void enqueuePoints(int count) throws Exception {
        try (GpsPointQueue queue = new GpsPointQueue(app, "")) {
            for (int index = 0; index < count; index++) {
                queue.enqueue(new JSONObject().put("clientUuid", "p" + index).put("latitude", 38.4 + index).put("longitude", 27.1)
                        .put("accuracy", 5).put("speed", 0).put("recordedAt", 1_000L * index));
            }
        }
    }
}
