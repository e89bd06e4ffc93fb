package com.valmetec.sets;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * The offline licence lease. Each successful online validation saves it, bound to the device id
 * that was validated. It lets the app open without the server for 7 days, and asks for an online
 * refresh after 24 hours. A clock set back before the validation time makes it unusable.
 */
final class OfflineLicenseStore {
    private static final String PREFS = "sets_offline_license";
    private static final String KEY_DEVICE = "device_uuid";
    private static final String KEY_VALIDATED_AT = "validated_at";
    private static final long LEASE_MS = TimeUnit.DAYS.toMillis(7);
    private static final long REFRESH_MS = TimeUnit.HOURS.toMillis(24);

    private OfflineLicenseStore() {
    }

    static final class LeaseStatus {
        final boolean usable;
        final boolean needsOnlineRefresh;

        LeaseStatus(boolean usable, boolean needsOnlineRefresh) {
            this.usable = usable;
            this.needsOnlineRefresh = needsOnlineRefresh;
        }
    }

    static LeaseStatus status(Context context, String deviceUuid) {
        SharedPreferences prefs = prefs(context);
        long validatedAt = prefs.getLong(KEY_VALIDATED_AT, 0);
        long age = System.currentTimeMillis() - validatedAt;
        // A lease saved for another device id, or a clock that reads earlier than the validation,
        // is never usable.
        boolean usable = validatedAt > 0 && deviceUuid != null
                && deviceUuid.equals(prefs.getString(KEY_DEVICE, null))
                && age >= 0 && age < LEASE_MS;
        return new LeaseStatus(usable, !usable || age >= REFRESH_MS);
    }

    static void saveValidated(Context context, String deviceUuid) {
        prefs(context).edit()
                .putString(KEY_DEVICE, deviceUuid)
                .putLong(KEY_VALIDATED_AT, System.currentTimeMillis())
                .apply();
    }

    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
