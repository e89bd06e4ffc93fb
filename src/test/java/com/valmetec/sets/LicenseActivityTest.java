/*
 * Exercises LicenseActivity and OfflineLicenseStore. It covers the activation form's checks and
 * key formatting, and the launch path that skips the server while the stored lease is fresh. It
 * also covers the path that asks the server once the lease is due and clears the session on
 * refusal, the retry screen when there is neither lease nor server, and the lease's own device and
 * time rules. Leases are tied to the id that deviceUuid builds, and their age is moved by
 * rewriting validated_at in the sets_offline_license prefs.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest extends StandInTestBase {
    /**
     * Exact text the activity shows on a server refusal; tests wait for a view with this text to
     * appear.
     */
    private static final String REFUSAL = "Lisans doğrulanamadı. Bu cihaz için lisans onaylanmadı.";

    /**
     * Builds the id a lease is saved under: android- followed by ANDROID_ID, or android-unknown
     * when that setting is null.
     */
    private String deviceUuid() {
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "android-" + (androidId == null ? "unknown" : androidId);
    }

    /** Moves the stored validation time, as the passing of time (or a changed clock) would. */
    private void leaseValidatedAgo(long millis) {
        // validated_at becomes now minus millis, so a negative argument places the validation in
        // the future.
        app.getSharedPreferences("sets_offline_license", Context.MODE_PRIVATE).edit()
                .putLong("validated_at", System.currentTimeMillis() - millis).commit();
    }

    @Test
    public void activationFormChecksFieldsFormatsKeyAndShowsRefusal() throws Exception {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Submitting with every field empty must show the fill-all-fields error before anything is
        // sent.
        click(root, "Lisansı Doğrula");
        assertNotNull(find(root, "Firma, kullanıcı telefon numarası ve lisans anahtarı alanlarının tümünü doldurun."));

        EditText[] fields = editTexts(root);
        fields[0].setText("Acme Lojistik");
        // Five digits fail phone validation. The later attempt uses a full mobile number with
        // spaces, which passes.
        fields[1].setText("12345");
        // The key field reformats as text is entered: spaces and dashes are dropped, letters are
        // upper-cased and the characters are grouped in fours. Here the 13th character is dropped,
        // giving ABCD-EFGH-1234.
        fields[2].setText("ab cd-efgh12345");
        assertEquals("ABCD-EFGH-1234", fields[2].getText().toString());
        click(root, "Lisansı Doğrula");
        assertNotNull(find(root, "Geçerli bir telefon numarası girin."));

        fields[1].setText("0532 123 45 67");
        click(root, "Lisansı Doğrula");
        waitFor(() -> find(root, REFUSAL) != null);
        // The refusal is drawn in red, rgb(185, 28, 28), and no token is stored.
        assertEquals(Color.rgb(185, 28, 28), ((TextView) find(root, REFUSAL)).getCurrentTextColor());
        assertNull(prefs().getString("dsys_token", null));
    }

    @Test
    public void freshLeaseOpensNextScreenWithoutAskingTheServer() {
        // The server is stopped first, so the next screen can only come from the stored lease.
        server.stop();
        prefs().edit().putString("dsys_token", "tok-1").commit();
        OfflineLicenseStore.saveValidated(app, deviceUuid());
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertEquals(PrivacyPermissionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dueRefreshAsksServerAndRefusalClearsTheSession() throws Exception {
        prefs().edit().putString("dsys_token", "tok-1").commit();
        OfflineLicenseStore.saveValidated(app, deviceUuid());
        // The lease is moved to 25 hours old, which is still within the seven-day limit; the test
        // expects this age to make the activity contact the server.
        leaseValidatedAgo(TimeUnit.HOURS.toMillis(25));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets the INTERNET and VALIDATED capabilities, so the device appears
        // online for the refresh.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);

        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // A refusal returns the user to the activation form, drops both token and lease, and
        // starts no other activity.
        waitFor(() -> find(root, REFUSAL) != null);
        assertNotNull(find(root, "Lisansı Doğrula"));
        assertNull(prefs().getString("dsys_token", null));
        assertFalse(OfflineLicenseStore.status(app, deviceUuid()).usable);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noLeaseAndNoServerShowsRetry() throws Exception {
        // With no lease saved and the server down, the activity can neither pass offline nor ask
        // online, so it shows the retry button and the no-offline-record text.
        server.stop();
        prefs().edit().putString("dsys_token", "tok-1").commit();
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> find(root, "Tekrar Dene") != null);
        assertTrue(texts(root).contains("güvenli çevrimdışı lisans kaydı henüz oluşturulmamış"));
        // The token survives because nothing refused it; only a server refusal clears the session.
        assertEquals("tok-1", prefs().getString("dsys_token", null));
    }

    @Test
    public void leaseHoldsOnlyForItsDeviceSevenDaysAndAForwardClock() {
        OfflineLicenseStore.saveValidated(app, "android-a");
        OfflineLicenseStore.LeaseStatus fresh = OfflineLicenseStore.status(app, "android-a");
        assertTrue(fresh.usable && !fresh.needsOnlineRefresh);
        // A lease saved for android-a is not usable for any other device id.
        assertFalse(OfflineLicenseStore.status(app, "android-b").usable);
        // At six days old the lease still works but asks for an online refresh.
        leaseValidatedAgo(TimeUnit.DAYS.toMillis(6));
        OfflineLicenseStore.LeaseStatus old = OfflineLicenseStore.status(app, "android-a");
        assertTrue(old.usable && old.needsOnlineRefresh);
        // One second past seven days, the lease is refused.
        leaseValidatedAgo(TimeUnit.DAYS.toMillis(7) + 1000);
        assertFalse(OfflineLicenseStore.status(app, "android-a").usable);
        // A validation time an hour in the future is refused too, so winding the clock back cannot
        // stretch a lease.
        leaseValidatedAgo(-TimeUnit.HOURS.toMillis(1));
        assertFalse(OfflineLicenseStore.status(app, "android-a").usable);
        OfflineLicenseStore.saveValidated(app, "android-a");
        // clear removes a freshly saved lease outright.
        OfflineLicenseStore.clear(app);
        assertFalse(OfflineLicenseStore.status(app, "android-a").usable);
    }

    /**
     * Collects every EditText under root, visiting children depth-first in order. fields[0..2]
     * rely on this order: company, phone, then key.
     */
    private static EditText[] editTexts(View root) {
        List<EditText> found = new ArrayList<>();
        collect(root, found);
        return found.toArray(new EditText[0]);
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            collect(((ViewGroup) view).getChildAt(index), found);
        }
    }
}
