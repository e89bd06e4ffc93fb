/*
 * Stand-in for Google Play services' SettingsClient (see Priority.java in this folder). The check
 * reads the platform's LocationManager: location on succeeds, location off fails with a
 * ResolvableApiException whose resolution opens the system's location settings.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public final class SettingsClient {
    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (locationEnabled()) return Task.forResult(new LocationSettingsResponse());
        return Task.forException(new ResolvableApiException("Konum servisi kapalı.", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    private boolean locationEnabled() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= 28) return manager.isLocationEnabled();
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
