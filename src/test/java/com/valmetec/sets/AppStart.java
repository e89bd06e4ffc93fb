package com.valmetec.sets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

/**
 * Starts the app as its host would: the server stand-in (data folder from -Dstandin.data, else an
 * empty one), then the manifest's MAIN/LAUNCHER activity in Robolectric, following each screen it
 * opens until one stays; prints that screen and its texts. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String folder = System.getProperty("standin.data");
        ServerStandIn server = ServerStandIn.start(folder == null ? Files.createTempDirectory("sets-data").toFile() : new File(folder));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            while (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // The startup update check and the licence check resolve on background threads.
                for (long end = System.currentTimeMillis() + 8_000; System.currentTimeMillis() < end && !screen.isFinishing(); Thread.sleep(50)) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                next = shadowOf(screen).getNextStartedActivity();
            }
            System.out.println("On screen: " + screen.getClass().getSimpleName());
            System.out.println(StandInTestBase.texts(screen.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }
}
