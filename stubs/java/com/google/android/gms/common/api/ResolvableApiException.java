/*
 * Stand-in for Google Play services' ResolvableApiException, served only as an AAR that this Maven
 * build can't put on a class path: a failure that the user can resolve on the screen that its
 * intent opens, for a result with the given request code.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final Intent resolution;

    public ResolvableApiException(String message, Intent resolution) {
        super(message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException error) {
            throw new IntentSender.SendIntentException(error);
        }
    }
}
