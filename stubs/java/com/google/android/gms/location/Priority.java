/*
 * Stand-in for Google Play services' location Priority, served only as an AAR that this Maven
 * build can't put on a class path; the one constant that the app uses.
 */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
