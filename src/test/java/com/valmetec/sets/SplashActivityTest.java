/*
 * Checks with Robolectric that the launcher activity, found through the package manager's launch
 * intent rather than named, starts LicenseActivity and then finishes once release 68 is published.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends StandInTestBase {
    @Test
    public void launcherOpensLicenseStepWhenNoNewerVersionIsOffered() throws Exception {
        // Publishes version code 68 with a three-byte APK and no sha256, so the server reports the
        // checksum it computes from those bytes.
        release(68, "1.0.68", "Aynı sürüm", new byte[] {1, 2, 3}, null);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // The next activity starts asynchronously, so the test polls; peek leaves the intent
        // queued for the get on the next line.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LicenseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        waitFor(splash::isFinishing);
    }
}
