/*
 * Runs FieldLocationService with fine location granted and with a token and a features JSON stored
 * in the zip_label_printer prefs. One test feeds two simulated GPS fixes through the shadow
 * LocationManager. It then reads them back from GpsPointQueue, checking coordinates, timestamp and
 * distinct clientUuids. The other test clears the features and expects the service to stop itself
 * during start.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class FieldLocationServiceTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void grantLocation() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = app.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE);
        // mobile_gps_tracking set to true is the feature the service is expected to honour.
        // trackingFeatureOffStopsTheService overwrites the features with an empty object to turn
        // it off.
        prefs.edit().putString("dsys_token", "tok-1").putString("dsys_features", "{\"mobile_gps_tracking\":true}").commit();
    }

    @Test
    public void eachGpsFixIsQueued() throws Exception {
        ServiceController<FieldLocationService> service = Robolectric.buildService(FieldLocationService.class).create().startCommand(0, 1);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The first fix is given time 1000 ms; only the second one's recordedAt is asserted.
        locations.simulateLocation(fix(38.42, 27.14, 1_000L));
        // Fixes come every 10 seconds, the interval that the service asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        locations.simulateLocation(fix(38.43, 27.15, 11_000L));
        // Idling runs the pending main-looper work, so the second fix is handled before the
        // service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        try (GpsPointQueue queue = new GpsPointQueue(app, "")) {
            // Asking for up to ten points, more than the two expected, lets any extra queued point
            // show in the length check.
            GpsPointQueue.Batch batch = queue.snapshot(10);
            assertEquals(2, batch.points.length());
            JSONObject second = batch.points.getJSONObject(1);
            assertEquals(38.43, second.getDouble("latitude"), 1e-9);
            assertEquals(11_000L, second.getLong("recordedAt"));
            // Each fix must get its own clientUuid, even though both come from the same service
            // run.
            assertTrue(!second.getString("clientUuid").equals(batch.points.getJSONObject(0).getString("clientUuid")));
        }
    }

    @Test
    public void trackingFeatureOffStopsTheService() {
        prefs.edit().putString("dsys_features", "{}").commit();
        ServiceController<FieldLocationService> service = Robolectric.buildService(FieldLocationService.class).create().startCommand(0, 1);
        // There is no wait here: the check runs right after startCommand returns, so the stop must
        // happen synchronously on the main thread during start.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(4f);
        location.setTime(time);
        // Elapsed realtime is taken from the current clock so the fix looks fresh. Time itself
        // ends up as recordedAt, as the 11 000 ms assertion shows.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
