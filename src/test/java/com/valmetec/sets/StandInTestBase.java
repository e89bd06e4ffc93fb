/*
 * Base for Robolectric tests that talk to ServerStandIn: before each test it takes the Robolectric
 * application and starts the server on a new temporary folder, and after each test it stops the
 * server. Tests set server state by writing panel.json and release.json into that folder through
 * writePanel and release, and read the app's preferences through prefs. The static helpers run the
 * main looper until a condition holds and walk the view tree to collect or tap shown text.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

/** Starts the server stand-in on a fresh data folder for each test (inside the test, as TLS needs). */
abstract class StandInTestBase {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    ServerStandIn server;
    Application app;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ServerStandIn.start(data.getRoot());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("zip_label_printer", Context.MODE_PRIVATE);
    }

    JSONObject panel() throws Exception {
        File file = new File(data.getRoot(), "panel.json");
        // A missing panel.json reads as an empty object, as the server's panel handler also treats
        // it, so a test can add devices and save them with writePanel.
        return new JSONObject(file.isFile() ? Files.readString(file.toPath()) : "{}");
    }

    void writePanel(JSONObject panel) throws Exception {
        Files.writeString(new File(data.getRoot(), "panel.json").toPath(), panel.toString());
    }

    /** Publishes a release on the stand-in; a non-null sha256 stands for a wrong published checksum. */
    void release(long versionCode, String versionName, String notes, byte[] apk, String sha256) throws Exception {
        // The APK name comes from versionName, e.g. 1.0.68 gives SETS-1.0.68.apk, and release.json
        // names it under apk; a later call overwrites release.json, so only the last release is
        // offered.
        Files.write(new File(data.getRoot(), "SETS-" + versionName + ".apk").toPath(), apk);
        JSONObject release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("releaseNotes", notes).put("apk", "SETS-" + versionName + ".apk");
        if (sha256 != null) release.put("sha256", sha256);
        Files.writeString(new File(data.getRoot(), "release.json").toPath(), release.toString());
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper so posted work, such as Task listeners, runs before the
        // check; the 20 ms sleep gives background threads time to post.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        // The final check after the deadline turns a timeout into an assertion failure with this
        // message instead of a silent return.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Every text shown in the view tree, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only text views that are shown count, so text in hidden or gone branches is left out.
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        // The loop condition also tests the type, so a view that is not a ViewGroup adds nothing
        // more; the order is depth-first, parent before children.
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            out.append(texts(((ViewGroup) view).getChildAt(index)));
        }
        return out.toString();
    }

    /** Taps the shown view whose text is label. */
    static void click(View root, String label) {
        View target = find(root, label);
        assertNotNull("no view shows " + label, target);
        target.performClick();
    }

    static View find(View view, String label) {
        // Matching is exact on the whole text, and the search returns the first match in
        // depth-first order, so a label shown twice always taps the earlier one.
        if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) return view;
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            View found = find(((ViewGroup) view).getChildAt(index), label);
            if (found != null) return found;
        }
        return null;
    }
}
