/*
 * Runs a foreground location service that turns each GPS fix into a JSON point and adds it to a
 * GpsPointQueue opened for the stored email. Callers use start and stop. onCreate puts up the
 * notification and opens the queue; onStartCommand checks the token, the feature flag and the
 * permission before registering for updates; onDestroy unregisters and closes the queue.
 * shouldTrack reads the preferences again on every fix, so a cleared token or a disabled feature
 * stops the service at the next fix.
 */
package com.valmetec.sets;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Foreground service for the daily km tracking. While a token is stored and the
 * mobile_gps_tracking feature is on, it takes a GPS fix every 10 seconds and queues each one in
 * GpsPointQueue; DsysOfflineQueue uploads them on each sync poll.
 */
public class FieldLocationService extends Service implements LocationListener {
    private static final String PREFS = "zip_label_printer";
    private static final String CHANNEL = "sets_field_location";
    private static final int FOREGROUND_NOTIFICATION_ID = 7402;
    /**
     * Passed as the minimum time between updates; the minimum distance given with it is 0, so
     * standing still does not hold fixes back.
     */
    private static final long INTERVAL_MS = 10_000L;

    private SharedPreferences prefs;
    private LocationManager locationManager;
    private GpsPointQueue queue;
    /**
     * Set only after requestLocationUpdates succeeds and cleared in onDestroy, so repeated start
     * commands never register this listener a second time.
     */
    private boolean tracking;

    /**
     * Does nothing without fine location, so callers can invoke it unconditionally.
     */
    public static void start(Context context) {
        if (!hasRequiredPermissions(context)) return;
        Intent service = new Intent(context, FieldLocationService.class);
        try {
            // A service started with startForegroundService must call startForeground soon after,
            // which onCreate does before any check that could stop it.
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
        context.stopService(new Intent(context, FieldLocationService.class));
    }

    /**
     * Only fine location is checked here; background location is not required to start.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        createChannel();
        // Done before onStartCommand's checks, so even a start that stops itself at once has met
        // the foreground requirement.
        startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The email is read once here; a later change in the preferences does not reach this queue
        // until the service is created again.
        queue = new GpsPointQueue(this, prefs.getString("dsys_email", ""));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating a service that has nothing to track.
        if (!shouldTrack() || !hasRequiredPermissions(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!tracking && locationManager != null) {
            try {
                // Fixes are delivered on the main looper, so onLocationChanged runs on the main
                // thread; the call throws SecurityException if the permission was withdrawn and
                // IllegalArgumentException if the device has no GPS provider.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, this, Looper.getMainLooper());
                tracking = true;
            } catch (SecurityException | IllegalArgumentException error) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // START_STICKY lets the system recreate the service, and that start passes through the
        // same checks.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!shouldTrack()) {
            stopSelf();
            return;
        }
        try {
            JSONObject point = new JSONObject();
            // Each point gets a new random id under clientUuid.
            point.put("clientUuid", UUID.randomUUID().toString());
            point.put("latitude", location.getLatitude());
            point.put("longitude", location.getLongitude());
            point.put("accuracy", location.getAccuracy());
            point.put("speed", location.getSpeed());
            // The fix's own time in epoch milliseconds, not the moment it was queued.
            point.put("recordedAt", location.getTime());
            queue.enqueue(point);
        } catch (Exception ignored) {
            // A fix that can't be stored is skipped; the next one comes in 10 seconds.
        }
    }

    // Needed below API 29, where LocationListener's provider callbacks have no default body.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the queue closes, so no fix reaches a closed queue.
        if (locationManager != null) locationManager.removeUpdates(this);
        tracking = false;
        if (queue != null) queue.close();
        super.onDestroy();
    }

    private boolean shouldTrack() {
        String token = prefs.getString("dsys_token", null);
        // Both conditions are read fresh on each call: a non-blank dsys_token and a true
        // mobile_gps_tracking flag.
        return token != null && !token.trim().isEmpty() && PrivacyPermissionsStore.feature(this, "mobile_gps_tracking");
    }

    private Notification buildNotification() {
        Intent openApp = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; tapping the notification
        // brings MainActivity forward, reusing it if it is on top.
        PendingIntent content = PendingIntent.getActivity(this, FOREGROUND_NOTIFICATION_ID, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // Below API 26 the builder has no channel and the priority set here decides importance;
        // from API 26 the channel's importance applies.
        return builder
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("SETS saha takibi açık")
                .setContentText("Günlük KM kaydı için konumunuz arka planda kaydediliyor.")
                .setContentIntent(content)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    private void createChannel() {
        // Channels exist only from API 26; creating one that already exists again on each onCreate
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "SETS saha takibi", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Günlük KM takibi sürerken gösterilir.");
        channel.setShowBadge(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
