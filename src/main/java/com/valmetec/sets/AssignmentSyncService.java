/*
 * Keeps a foreground service alive while a token is stored under "dsys_token" and polls the SETS
 * mobile API on a single scheduler thread, first after 2 seconds and then 15 seconds after each
 * poll finishes. Each poll first flushes DsysOfflineQueue, then fetches pending assignments,
 * messages and message removals with the bearer token. It shows a notification for each one and
 * records messages in a short local history. It acknowledges the handled ids with a POST and
 * broadcasts the counts inside the app package. An unauthorized or inactive-license response signs
 * the device out and stops both this service and FieldLocationService.
 */
package com.valmetec.sets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentSyncService extends Service {
    /**
     * Broadcast sent after a poll that had something to handle, carrying newAssignmentCount,
     * newMessageCount and clearedMessageCount extras, and limited to this app's package.
     */
    public static final String ACTION_ASSIGNMENTS_UPDATED = "com.valmetec.sets.ASSIGNMENTS_UPDATED";

    /**
     * Preferences file that holds both the auth token read here and the recent-message history
     * written here.
     */
    private static final String PREFS = "zip_label_printer";
    private static final String DSYS_API = "https://sets-mobile.example/api/mobile.php";
    private static final String SYNC_CHANNEL = "dsys_assignment_sync";
    private static final String ASSIGNMENT_CHANNEL = "dsys_new_assignments";
    private static final String MESSAGE_CHANNEL = "dsys_custom_messages";
    /**
     * Preference key for a JSON array of recent messages, newest first, capped at
     * RECENT_MESSAGE_LIMIT entries by rememberMessage.
     */
    private static final String RECENT_MESSAGES_KEY = "dsys_recent_messages";
    /**
     * Also used as the request code of the ongoing notification's PendingIntent; it lies outside
     * both per-item notification id ranges below.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 7401;
    /**
     * Used as a fixed delay, so a slow poll pushes the next one back instead of overlapping it.
     */
    private static final long POLL_SECONDS = 15L;
    private static final int RECENT_MESSAGE_LIMIT = 5;

    /**
     * Created in onCreate and shut down in onDestroy; all polling runs on its one thread.
     */
    private ScheduledExecutorService scheduler;
    private SharedPreferences prefs;

    /**
     * Does nothing without a stored token, so a signed-out device never starts the service; from
     * Android O on it must use startForegroundService, which onCreate answers by calling
     * startForeground.
     */
    public static void start(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (preferences.getString("dsys_token", null) == null) return;
        Intent service = new Intent(context, AssignmentSyncService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } catch (RuntimeException ignored) {
            // Android may reject background starts on some restricted devices.
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AssignmentSyncService.class));
    }

    /**
     * Channels are created before startForeground because on Android O and later the foreground
     * notification must post to an existing channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        createChannels();
        startForeground(FOREGROUND_NOTIFICATION_ID, buildSyncNotification());
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(
                this::pollAssignments,
                2,
                POLL_SECONDS,
                TimeUnit.SECONDS
        );
    }

    /**
     * Runs on each start request and checks the token again; START_STICKY lets the system recreate
     * the service if it is killed while signed in.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (prefs.getString("dsys_token", null) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a poll that is still running and cancels the schedule, so no
        // further polls start after destruction.
        if (scheduler != null) scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs on the scheduler thread; it catches every exception from the network step, because an
     * exception escaping a scheduleWithFixedDelay task would cancel all later runs.
     */
    private void pollAssignments() {
        String token = prefs.getString("dsys_token", null);
        // A blank token counts the same as a missing one and ends the service.
        if (token == null || token.trim().isEmpty()) {
            stopSelf();
            return;
        }

        // The offline queue is flushed on every poll before the fetch, so queued items still go
        // out when the fetch later fails; a broadcast follows only when at least one item was
        // sent.
        DsysOfflineQueue.FlushResult offlineResult = DsysOfflineQueue.flush(this);
        if (offlineResult.sent > 0) {
            Intent offlineSyncIntent = new Intent("com.valmetec.sets.DSYS_OFFLINE_SYNC_COMPLETED")
                    .setPackage(getPackageName());
            offlineSyncIntent.putExtra("offlineSyncedCount", offlineResult.sent);
            offlineSyncIntent.putExtra("offlineRemainingCount", offlineResult.remaining);
            sendBroadcast(offlineSyncIntent);
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(DSYS_API + "?action=notifications");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(18_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);

            int status = connection.getResponseCode();
            // Error responses are read from the error stream so that an error code in their body,
            // such as license_inactive, can still be checked.
            InputStream input = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // A body that is not JSON, such as an HTML error page, reads as an empty object, so
            // the status checks below still run.
            JSONObject response;
            try { response = new JSONObject(readAll(input)); } catch (JSONException notJson) { response = new JSONObject(); }
            String errorCode = response.optString("error", "");
            // Sign-out path: a 401, or a 403 whose body says license_inactive, removes the token,
            // clears the offline license and stops location tracking. Any other 403 falls through
            // to the next check and is ignored.
            if (status == 401 || (status == 403 && "license_inactive".equals(errorCode))) {
                prefs.edit().remove("dsys_token").apply();
                OfflineLicenseStore.clear(this);
                FieldLocationService.stop(this);
                stopSelf();
                return;
            }
            // Any other non-2xx status skips this cycle and leaves retrying to the next poll.
            if (status < 200 || status >= 300) return;

            JSONArray notifications = response.optJSONArray("notifications");
            boolean hasAssignments = notifications != null && notifications.length() > 0;
            JSONArray messages = response.optJSONArray("messages");
            boolean hasMessages = messages != null && messages.length() > 0;
            JSONArray messageRemovals = response.optJSONArray("messageRemovals");
            boolean hasMessageRemovals = messageRemovals != null && messageRemovals.length() > 0;
            // With all three lists empty or absent, no acknowledgement is sent and no broadcast
            // goes out.
            if (!hasAssignments && !hasMessages && !hasMessageRemovals) return;

            JSONArray acknowledged = new JSONArray();
            JSONArray acknowledgedMessages = new JSONArray();
            JSONArray clearedMessages = new JSONArray();
            if (hasAssignments) {
                for (int index = 0; index < notifications.length(); index++) {
                    JSONObject assignment = notifications.optJSONObject(index);
                    // Entries that are not JSON objects are skipped and never acknowledged.
                    if (assignment == null) continue;
                    showAssignmentNotification(assignment);
                    // An assignment without an id is acknowledged as an empty string.
                    acknowledged.put(assignment.optString("id", ""));
                }
            }
            if (hasMessages) {
                for (int index = 0; index < messages.length(); index++) {
                    JSONObject message = messages.optJSONObject(index);
                    if (message == null) continue;
                    // The message is stored in history before its notification is shown, so the
                    // in-app list already holds it when the user taps the notification.
                    rememberMessage(message);
                    showCustomMessageNotification(message);
                    acknowledgedMessages.put(message.optString("id", ""));
                }
            }
            if (hasMessageRemovals) {
                // Local history is filtered with the raw removal list, but only non-blank trimmed
                // ids are sent back as cleared.
                removeRememberedMessages(messageRemovals);
                for (int index = 0; index < messageRemovals.length(); index++) {
                    String id = messageRemovals.optString(index, "").trim();
                    if (!id.isEmpty()) clearedMessages.put(id);
                }
            }
            acknowledgeNotifications(token, acknowledged, acknowledgedMessages, clearedMessages);

            Intent update = new Intent(ACTION_ASSIGNMENTS_UPDATED).setPackage(getPackageName());
            // These counts are the raw array lengths, so they include entries that were skipped
            // above for not being objects.
            update.putExtra("newAssignmentCount", hasAssignments ? notifications.length() : 0);
            update.putExtra("newMessageCount", hasMessages ? messages.length() : 0);
            update.putExtra("clearedMessageCount", hasMessageRemovals ? messageRemovals.length() : 0);
            sendBroadcast(update);
        } catch (Exception ignored) {
            // The next periodic attempt will handle transient network failures.
        } finally {
            // Runs on every path, including the early sign-out return.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends the three id lists in one JSON POST; a failure is swallowed and the ids are not
     * retried here.
     */
    private void acknowledgeNotifications(String token, JSONArray assignmentIds, JSONArray messageIds, JSONArray clearedMessageIds) {
        // Skips the network call entirely when there is nothing to acknowledge.
        if (assignmentIds.length() == 0 && messageIds.length() == 0 && clearedMessageIds.length() == 0) return;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(DSYS_API + "?action=ack-notifications");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(18_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            JSONObject payload = new JSONObject();
            payload.put("assignmentIds", assignmentIds);
            payload.put("messageIds", messageIds);
            payload.put("clearMessageIds", clearedMessageIds);
            connection.getOutputStream().write(payload.toString().getBytes("UTF-8"));
            // Reading the response code makes the request complete; the status and body are not
            // used.
            connection.getResponseCode();
        } catch (Exception ignored) {
            // A failed acknowledgement is ignored.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void showAssignmentNotification(JSONObject assignment) {
        // A missing id falls back to the current time, so such an assignment gets a fresh
        // notification rather than replacing an earlier one.
        String id = assignment.optString("id", String.valueOf(System.currentTimeMillis()));
        String locationName = assignment.optString("locationName", "Yeni lokasyon");
        String city = assignment.optString("city", "").trim();
        String address = assignment.optString("address", "").trim();
        // Builds "city - address" when both are present, otherwise whichever one is present; for
        // example city "Ankara" and address "Atatürk Cd." give "Ankara - Atatürk Cd."; when both
        // are empty the generic text on the next line is used.
        String detail = !address.isEmpty() ? (city.isEmpty() ? address : city + " - " + address) : city;
        if (detail.isEmpty()) detail = "Yeni lokasyon atamanız hazır.";

        Intent openApp = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("openDsysAssignments", true);
        // The id hash is the request code, so different assignments get separate PendingIntents;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same code is reused.
        PendingIntent content = PendingIntent.getActivity(
                this,
                id.hashCode(),
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, ASSIGNMENT_CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle("Yeni lokasyon ataması")
                .setContentText(locationName)
                .setStyle(new Notification.BigTextStyle().bigText(locationName + "\n" + detail))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Maps the id into 10,000 to 59,999, and the same id replaces its earlier notification.
        // Taking the remainder before Math.abs keeps the result non-negative even for
        // Integer.MIN_VALUE. Example: hash -123456 gives a remainder of -23456, abs 23456 and id
        // 33456.
        int notificationId = 10_000 + Math.abs(id.hashCode() % 50_000);
        manager.notify(notificationId, builder.build());
    }

    private void showCustomMessageNotification(JSONObject message) {
        String id = message.optString("id", String.valueOf(System.currentTimeMillis()));
        String title = message.optString("title", "SETS Bilgilendirme").trim();
        String body = message.optString("body", "").trim();
        if (title.isEmpty()) title = "SETS Bilgilendirme";
        if (body.isEmpty()) body = "Yeni bir bilgilendirme mesajınız var.";

        Intent openApp = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("openDsysMessages", true);
        PendingIntent content = PendingIntent.getActivity(
                this,
                id.hashCode(),
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, MESSAGE_CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_HIGH);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same mapping shifted to 65,000 to 114,999, so message notifications never collide with
        // assignment notifications or the foreground id.
        int notificationId = 65_000 + Math.abs(id.hashCode() % 50_000);
        manager.notify(notificationId, builder.build());
    }

    /**
     * Puts the new message first, then copies earlier entries that have a different id until five
     * are held. For example, history [A,B,C,D,E] plus new F becomes [F,A,B,C,D], and B arriving
     * again becomes [B,A,C,D,E].
     */
    private void rememberMessage(JSONObject message) {
        try {
            String id = message.optString("id", String.valueOf(System.currentTimeMillis())).trim();
            String title = message.optString("title", "SETS Bilgilendirme").trim();
            String body = message.optString("body", "").trim();
            String createdAt = message.optString("createdAt", "").trim();
            if (title.isEmpty()) title = "SETS Bilgilendirme";
            if (body.isEmpty()) body = "Yeni bir bilgilendirme mesajınız var.";
            // A stored value that does not parse throws here; the catch below leaves the history
            // unchanged.
            JSONArray previous = new JSONArray(prefs.getString(RECENT_MESSAGES_KEY, "[]"));
            JSONArray next = new JSONArray();
            JSONObject saved = new JSONObject();
            saved.put("id", id);
            saved.put("title", title);
            saved.put("body", body);
            saved.put("createdAt", createdAt);
            next.put(saved);
            for (int index = 0; index < previous.length() && next.length() < RECENT_MESSAGE_LIMIT; index++) {
                JSONObject item = previous.optJSONObject(index);
                if (item != null && !id.equals(item.optString("id", ""))) next.put(item);
            }
            prefs.edit().putString(RECENT_MESSAGES_KEY, next.toString()).apply();
        } catch (Exception ignored) {
            // Notifications must still be displayed even if local message history is corrupted.
        }
    }

    /**
     * Rebuilds the history, keeping only entries whose id is not in the removal list. Entries that
     * are not objects are dropped as well, and the order of the kept entries is preserved.
     */
    private void removeRememberedMessages(JSONArray removedIds) {
        try {
            JSONArray previous = new JSONArray(prefs.getString(RECENT_MESSAGES_KEY, "[]"));
            JSONArray next = new JSONArray();
            for (int index = 0; index < previous.length(); index++) {
                JSONObject item = previous.optJSONObject(index);
                if (item == null) continue;
                String id = item.optString("id", "");
                boolean removed = false;
                for (int removalIndex = 0; removalIndex < removedIds.length(); removalIndex++) {
                    if (id.equals(removedIds.optString(removalIndex, ""))) {
                        removed = true;
                        break;
                    }
                }
                if (!removed) next.put(item);
            }
            prefs.edit().putString(RECENT_MESSAGES_KEY, next.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * The ongoing, minimum-priority notification required for the foreground service; tapping it
     * brings MainActivity forward without clearing the task above it.
     */
    private Notification buildSyncNotification() {
        Intent openApp = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(
                this,
                FOREGROUND_NOTIFICATION_ID,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, SYNC_CHANNEL)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("SETS atamaları izleniyor")
                .setContentText("Yeni lokasyonlar arka planda senkronize ediliyor.")
                .setContentIntent(content)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }

    /**
     * Channels exist only from Android O on; calling createNotificationChannel again with an
     * existing id does not reset the importance the user has chosen.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel sync = new NotificationChannel(
                SYNC_CHANNEL,
                "SETS arka plan senkronizasyonu",
                NotificationManager.IMPORTANCE_MIN
        );
        sync.setDescription("Lokasyon atamalarını arka planda kontrol eder.");
        sync.setShowBadge(false);
        NotificationChannel assignments = new NotificationChannel(
                ASSIGNMENT_CHANNEL,
                "Yeni lokasyon atamaları",
                NotificationManager.IMPORTANCE_HIGH
        );
        assignments.setDescription("Yeni saha ve lokasyon atamalarını bildirir.");
        NotificationChannel messages = new NotificationChannel(
                MESSAGE_CHANNEL,
                "SETS mesajları",
                NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Web panelinden gönderilen özel SETS mesajlarını bildirir.");
        manager.createNotificationChannel(sync);
        manager.createNotificationChannel(assignments);
        manager.createNotificationChannel(messages);
    }

    /**
     * A null stream, such as a missing error body, yields "{}" so the caller parses an empty
     * object. The bytes are buffered in full before UTF-8 decoding so multi-byte characters are
     * not split at buffer edges. try-with-resources closes the stream.
     */
    private String readAll(InputStream input) throws Exception {
        if (input == null) return "{}";
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }
}
