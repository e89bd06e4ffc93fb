/*
 * Stores privacy state in its own preferences file: the documents, a pending decisions array, the
 * last permission report and one decision string per document version. record appends to the
 * pending array and writes the decision key in one edit. sync runs on the single worker thread,
 * snapshots the queue and report under LOCK, posts them without holding it, and on a 2xx answer
 * replaces the stored documents and drops the sent part of the queue. needsOnboarding and decision
 * read these values back, while feature reads server flags from the zip_label_printer file.
 */
package com.valmetec.sets;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the privacy documents of the last sync, the user's decisions on them and the last
 * permission report. Decisions are stored at once and queued; a sync sends the queue and the
 * report to the SETS API (through DsysOfflineQueue.post) and stores the documents that it answers.
 */
final class PrivacyPermissionsStore {
    private static final String PREFS = "sets_privacy_permissions";
    private static final String KEY_DOCUMENTS = "documents";
    private static final String KEY_PENDING = "pending_decisions";
    private static final String KEY_REPORT = "permission_report";
    /** Syncs run one at a time, so a sync never sends decisions that another one is sending. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Guards each read-modify-write of the pending queue and the report; the network request runs
     * outside it, so record is not blocked while a sync waits on the server.
     */
    private static final Object LOCK = new Object();

    private PrivacyPermissionsStore() {
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONObject documents(Context context) {
        try {
            return new JSONObject(state(context).getString(KEY_DOCUMENTS, "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    static void syncInBackground(Context context, Runnable onDone) {
        // The application context keeps the queued task from holding on to an activity.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                sync(app);
            } catch (Exception ignored) {
                // Unsent decisions stay queued for the next sync.
            }
            // onDone runs on the main thread whether the sync succeeded, failed or returned early
            // without a token.
            if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
        });
    }

    private static void sync(Context context) throws Exception {
        String token = context.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE).getString("dsys_token", "");
        // Without a token nothing is sent and the queue stays as it is.
        if (token == null || token.trim().isEmpty()) return;
        JSONArray decisions;
        JSONObject body = new JSONObject();
        // The snapshot's length later marks how many queue entries this request carried.
        synchronized (LOCK) {
            decisions = new JSONArray(state(context).getString(KEY_PENDING, "[]"));
            body.put("decisions", decisions);
            body.put("permissions", new JSONObject(state(context).getString(KEY_REPORT, "{}")));
        }
        HttpURLConnection connection = DsysOfflineQueue.post("privacy-sync", token, body);
        try {
            int status = connection.getResponseCode();
            // On a non-2xx answer neither the queue nor the documents change, so the same
            // decisions go out on the next sync.
            if (status < 200 || status >= 300) return;
            JSONObject response = new JSONObject(readAll(connection.getInputStream()));
            // The documents are rebuilt only from the answer, so a notice or consents key missing
            // from it is dropped from the stored documents too.
            JSONObject documents = new JSONObject();
            if (response.optJSONObject("notice") != null) documents.put("notice", response.getJSONObject("notice"));
            if (response.optJSONArray("consents") != null) documents.put("consents", response.getJSONArray("consents"));
            synchronized (LOCK) {
                // Decisions recorded while the request ran were appended after the sent ones and
                // stay queued.
                JSONArray pending = new JSONArray(state(context).getString(KEY_PENDING, "[]"));
                JSONArray remaining = new JSONArray();
                // Entries past the sent count are kept: with 3 sent and 5 pending now, indices 3
                // and 4 remain; this works because record only appends.
                for (int index = decisions.length(); index < pending.length(); index++) remaining.put(pending.get(index));
                state(context).edit().putString(KEY_DOCUMENTS, documents.toString())
                        .putString(KEY_PENDING, remaining.toString()).apply();
            }
        } finally {
            connection.disconnect();
        }
    }

    static void record(Context context, String type, JSONObject document, String decision) {
        synchronized (LOCK) {
            try {
                JSONObject entry = new JSONObject();
                entry.put("type", type);
                // A document without an id or version is recorded with "" for that field.
                entry.put("documentId", document.optString("id"));
                entry.put("version", document.optString("version"));
                entry.put("decision", decision);
                entry.put("decidedAt", System.currentTimeMillis());
                JSONArray pending = new JSONArray(state(context).getString(KEY_PENDING, "[]"));
                pending.put(entry);
                // The key and the queue are written in one edit; a later decision on the same
                // document overwrites the key while both entries stay in the queue.
                state(context).edit().putString(decisionKey(type, document), decision)
                        .putString(KEY_PENDING, pending.toString()).apply();
            } catch (Exception ignored) {
                // The queue is only ever written as a JSON array by this class.
            }
        }
    }

    static String decision(Context context, String type, JSONObject document) {
        // Returns "" when no decision was stored for this type, id and version.
        return state(context).getString(decisionKey(type, document), "");
    }

    static boolean available(JSONObject document) {
        // A document with missing or blank text counts as unavailable and never requires a
        // decision.
        return document != null && !document.optString("text", "").trim().isEmpty();
    }

    static boolean needsOnboarding(Context context) {
        // Until permissions_reviewed_v2 is true, onboarding is needed regardless of the documents.
        if (!state(context).getBoolean("permissions_reviewed_v2", false)) return true;
        JSONObject documents = documents(context);
        JSONObject notice = documents.optJSONObject("notice");
        // The notice needs exactly "acknowledged"; below, a consent is settled by any non-empty
        // decision.
        if (available(notice) && !"acknowledged".equals(decision(context, "kvkk_notice", notice))) return true;
        JSONArray consents = documents.optJSONArray("consents");
        // When there are no consents the loop does not run.
        for (int index = 0; consents != null && index < consents.length(); index++) {
            JSONObject consent = consents.optJSONObject(index);
            if (available(consent) && decision(context, "explicit_consent", consent).isEmpty()) return true;
        }
        return false;
    }

    static boolean feature(Context context, String key) {
        try {
            // A missing key, a null value or text that is not JSON all give false.
            String features = context.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE).getString("dsys_features", "{}");
            return new JSONObject(features == null ? "{}" : features).optBoolean(key, false);
        } catch (Exception error) {
            return false;
        }
    }

    static boolean preciseLocation(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static boolean backgroundLocation(Context context) {
        // Below API 29 there is no separate background permission, so fine location is reported in
        // its place.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) : preciseLocation(context);
    }

    static boolean notifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Requires notifications to be enabled for the app and, from API 33, the
        // POST_NOTIFICATIONS grant as well.
        return manager != null && manager.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(context, Manifest.permission.POST_NOTIFICATIONS));
    }

    /**
     * The report is only stored; the next sync sends it.
     */
    static void reportPermissionStatus(Context context) {
        try {
            JSONObject report = new JSONObject();
            report.put("preciseLocation", preciseLocation(context));
            report.put("backgroundLocation", backgroundLocation(context));
            report.put("notifications", notifications(context));
            report.put("reportedAt", System.currentTimeMillis());
            synchronized (LOCK) {
                state(context).edit().putString(KEY_REPORT, report.toString()).apply();
            }
        } catch (Exception ignored) {
            // Boolean and long values always fit in a JSONObject.
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String decisionKey(String type, JSONObject document) {
        // Type explicit_consent, id 12 and version 3 give decision_explicit_consent_12_3, so a new
        // version has a new key and is asked again.
        return "decision_" + type + "_" + document.optString("id") + "_" + document.optString("version");
    }

    private static String readAll(InputStream input) throws Exception {
        // The input stream is closed with the buffer, and decoding happens once after the full
        // read, so a multi-byte character split across reads decodes correctly.
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        }
    }
}
