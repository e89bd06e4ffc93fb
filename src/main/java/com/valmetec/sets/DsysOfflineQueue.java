package com.valmetec.sets;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends the GPS points that GpsPointQueue holds to the SETS API, oldest first in batches of 100.
 * A batch is deleted only after the server took it with a 2xx answer; the first failure stops the
 * flush and leaves the rest queued for the next one.
 */
final class DsysOfflineQueue {
    private static final String DSYS_API = "https://sets-mobile.example/api/mobile.php";
    private static final int BATCH_SIZE = 100;

    private DsysOfflineQueue() {
    }

    static final class FlushResult {
        final int sent;
        final int remaining;

        FlushResult(int sent, int remaining) {
            this.sent = sent;
            this.remaining = remaining;
        }
    }

    static FlushResult flush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE);
        String token = prefs.getString("dsys_token", "");
        int sent = 0;
        try (GpsPointQueue queue = new GpsPointQueue(context, prefs.getString("dsys_email", ""))) {
            try {
                while (token != null && !token.trim().isEmpty()) {
                    GpsPointQueue.Batch batch = queue.snapshot(BATCH_SIZE);
                    if (batch.isEmpty() || !accepted(token, new JSONObject().put("points", batch.points))) break;
                    queue.acknowledge(batch);
                    sent += batch.ids.size();
                }
            } catch (Exception ignored) {
                // The points not acknowledged stay queued for the next flush.
            }
            return new FlushResult(sent, queue.count());
        } catch (Exception error) {
            return new FlushResult(sent, 0);
        }
    }

    /**
     * Opens a POST of body to the SETS API's action with the device token; the caller reads the
     * answer and disconnects. PrivacyPermissionsStore sends its sync through it too.
     */
    static HttpURLConnection post(String action, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DSYS_API + "?action=" + action).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(18_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    private static boolean accepted(String token, JSONObject body) throws Exception {
        HttpURLConnection connection = post("gps-points", token, body);
        try {
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } finally {
            connection.disconnect();
        }
    }
}
