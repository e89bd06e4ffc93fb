/*
 * Stand-in for Google Play services' LocationSettingsResponse (see Priority.java in this folder):
 * the success of a settings check. The app reads none of its members.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
