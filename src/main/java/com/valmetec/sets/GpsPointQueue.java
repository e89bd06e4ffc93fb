/*
 * Keeps GPS points in a local SQLite table until a caller has sent them. Each row is tagged with
 * an owner hash, so one database file can hold queues for several identities. The constructor
 * picks the current owner, moves rows from the older owner hash to it, then imports any points
 * left in shared preferences. Callers append with enqueue, read the oldest rows with snapshot, and
 * delete exactly those rows with acknowledge once they are handled.
 */
package com.valmetec.sets;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class GpsPointQueue extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sets_gps_queue.db";
    private static final int DATABASE_VERSION = 1;
    private static final String LEGACY_KEY = "dsys_pending_gps_points";
    private final Context context;
    private final String owner;

    GpsPointQueue(Context context, String legacyOwner) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        String oldOwner = sha256(legacyOwner == null ? "" : legacyOwner);
        String deviceId = this.context.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE)
            .getString("dsys_device_id", "");
        String phone = this.context.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE)
            .getString("dsys_phone", "");
        String currentIdentity = deviceId + "|" + phone;
        // Rows are keyed by the device identity when one is stored, otherwise by the hashed legacy owner.
        owner = currentIdentity.equals("|") ? oldOwner : sha256("device|" + currentIdentity);
        // UPDATE OR IGNORE skips any row whose client_uuid already exists under the new owner.
        // Such a row stays under the old owner.
        migrateOwner(oldOwner);
        // Runs after owner is set, so imported points land under the current identity.
        migrateLegacy();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE(owner,client_uuid) makes a repeated enqueue of the same point a no-op rather than
        // a duplicate row.
        db.execSQL("CREATE TABLE gps_points (id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, client_uuid TEXT NOT NULL, payload TEXT NOT NULL, created_at INTEGER NOT NULL, UNIQUE(owner,client_uuid))");
        db.execSQL("CREATE INDEX idx_gps_points_owner_id ON gps_points(owner,id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Returns false when clientUuid is missing or empty, and also when that owner already holds
     * the same clientUuid, because the ignored insert returns -1.
     */
    synchronized boolean enqueue(JSONObject point) {
        String clientUuid = point.optString("clientUuid", "");
        if (clientUuid.isEmpty()) return false;
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("client_uuid", clientUuid);
        values.put("payload", point.toString());
        values.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("gps_points", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    synchronized Batch snapshot(int limit) {
        Batch batch = new Batch();
        // Oldest first, by ascending id, with at most limit rows for this owner.
        try (Cursor cursor = getReadableDatabase().query("gps_points", new String[] {"id", "payload"}, "owner=?", new String[] {owner}, null, null, "id", Integer.toString(limit))) {
            while (cursor.moveToNext()) {
                try {
                    // The id is added before the payload is parsed. A row with bad JSON therefore
                    // keeps its id without a point, and acknowledge will delete it.
                    batch.ids.add(cursor.getLong(0));
                    batch.points.put(new JSONObject(cursor.getString(1)));
                } catch (Exception ignored) {}
            }
        }
        return batch;
    }

    synchronized void acknowledge(Batch batch) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long id : batch.ids) {
                // Matching on owner too means a batch can only remove this owner's rows.
                db.delete("gps_points", "owner=? AND id=?", new String[] {owner, Long.toString(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM gps_points WHERE owner=?", new String[] {owner})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private void migrateOwner(String oldOwner) {
        if (owner.equals(oldOwner)) return;
        getWritableDatabase().execSQL("UPDATE OR IGNORE gps_points SET owner=? WHERE owner=?", new Object[] {owner, oldOwner});
    }

    // Moves points once kept as a JSON array in shared preferences into the database.
    private void migrateLegacy() {
        SharedPreferences prefs = context.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE);
        // A missing key yields "[]", which returns at the length check below.
        String raw = prefs.getString(LEGACY_KEY, "[]");
        try {
            JSONArray pending = new JSONArray(raw);
            if (pending.length() == 0) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int i = 0; i < pending.length(); i++) {
                    JSONObject point = pending.optJSONObject(i);
                    // enqueue goes through the helper's same database, so these inserts join the
                    // open transaction. Points without a clientUuid are dropped.
                    if (point != null) enqueue(point);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Reached only if nothing above threw, so a failed import leaves the key for the next
            // construction.
            prefs.edit().remove(LEGACY_KEY).commit();
        } catch (Exception ignored) {}
    }

    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // The mask with 255 makes each byte unsigned, giving 64 lowercase hex characters.
            for (byte b : bytes) builder.append(String.format("%02x", b & 255));
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ids and points are filled together in snapshot; pass the same Batch to acknowledge.
     */
    static final class Batch {
        final JSONArray points = new JSONArray();
        final List<Long> ids = new ArrayList<>();
        boolean isEmpty() { return ids.isEmpty(); }
    }
}
