/*
 * Covers PrivacyPermissionsActivity in onboarding mode and settings mode, against a panel that
 * offers a notice and one explicit consent to device tok-1. Onboarding walks through the notice,
 * the consent and the permission checklist. The decisions then reach that device's
 * privacyDecisions array, and PrivacyPermissionsStore stops asking for onboarding. Other tests
 * cover the placeholder shown when no notice exists, a declined consent not being asked again,
 * revoking an accepted consent, and checklist rows that request location permissions or open
 * system settings.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPermissionsActivityTest extends StandInTestBase {
    /**
     * The notice is version 3 and the consent is version 1; both objects are passed whole to the
     * panel and to PrivacyPermissionsStore.record.
     */
    private static final JSONObject NOTICE = document("n1", "3", "KVKK Aydınlatma Metni", "Kişisel verileriniz saha takibi için işlenir.");
    private static final JSONObject CONSENT = document("c1", "1", "Konum Verisi Rızası", "Konum verilerimin yurt dışına aktarılmasına rıza veriyorum.");

    /**
     * JSONObject.put declares a checked JSONException, which a static field initialiser cannot
     * throw, so it is rethrown unchecked.
     */
    private static JSONObject document(String id, String version, String title, String text) {
        try {
            return new JSONObject().put("id", id).put("version", version).put("title", title).put("text", text);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The panel offers these documents to the device tok-1, whose token is stored. */
    private void panelWith(JSONObject documents) throws Exception {
        writePanel(new JSONObject().put("documents", documents).put("devices", new JSONObject().put("tok-1", new JSONObject().put("active", true))));
        prefs().edit().putString("dsys_token", "tok-1").commit();
    }

    /**
     * Returns an empty array while the device has sent no decisions yet, so waitFor loops can poll
     * before the first upload without throwing.
     */
    private JSONArray decisionsOnPanel() throws Exception {
        JSONArray decisions = panel().getJSONObject("devices").getJSONObject("tok-1").optJSONArray("privacyDecisions");
        return decisions == null ? new JSONArray() : decisions;
    }

    private PrivacyPermissionsActivity open(boolean settingsMode) {
        Intent intent = new Intent(app, PrivacyPermissionsActivity.class).putExtra(PrivacyPermissionsActivity.EXTRA_SETTINGS_MODE, settingsMode);
        return Robolectric.buildActivity(PrivacyPermissionsActivity.class, intent).setup().get();
    }

    /**
     * The clickable row is taken to be the title view's grandparent, so this depends on the row
     * layout nesting its title two levels down.
     */
    private static void tapRow(View root, String title) {
        ((View) find(root, title).getParent().getParent()).performClick();
    }

    @Test
    public void onboardingShowsNoticeThenConsentThenChecklistAndSendsDecisions() throws Exception {
        panelWith(new JSONObject().put("notice", NOTICE).put("consents", new JSONArray().put(CONSENT)));
        PrivacyPermissionsActivity activity;
        // The stand-in answers one request at a time under its own lock: holding it keeps the
        // documents from arriving while the loading screen is checked.
        synchronized (server) {
            activity = open(false);
            // While the lock is held, the documents cannot arrive, so the loading text must still
            // be on screen.
            assertNotNull(find(activity.getWindow().getDecorView(), "Yükleniyor…"));
        }
        View root = activity.getWindow().getDecorView();
        waitFor(() -> find(root, NOTICE.optString("text")) != null);
        click(root, "Metni Okudum");
        assertNotNull(find(root, CONSENT.optString("text")));
        click(root, "Rıza Veriyorum");
        assertNotNull(find(root, "Uygulama İzinleri"));
        // The continue button's label starts with Devam Et and carries more text after it, so the
        // full label is looked up among the screen texts before clicking.
        String next = Arrays.stream(texts(root).split("\n")).filter(line -> line.startsWith("Devam Et")).findFirst().get();
        click(root, next);
        // Continuing with permissions still missing brings up a dialog; its positive button goes
        // on to MainActivity anyway.
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eksik izinler var", shadowOf(missing).getTitle().toString());
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Decisions are sent in the background, so the panel is polled until both the notice
        // acknowledgement and the consent acceptance appear. A read error counts as not yet.
        waitFor(() -> {
            try {
                String sent = decisionsOnPanel().toString();
                return sent.contains("\"kvkk_notice\"") && sent.contains("\"acknowledged\"") && sent.contains("\"accepted\"");
            } catch (Exception error) {
                return false;
            }
        });
        // Once the flow is done, the store must no longer ask for onboarding.
        assertFalse(PrivacyPermissionsStore.needsOnboarding(app));
    }

    @Test
    public void withoutNoticeThePlaceholderShowsOnceAndADeclinedConsentIsNotAskedAgain() throws Exception {
        // Only a consent is offered and no notice, so the notice step shows its placeholder.
        panelWith(new JSONObject().put("consents", new JSONArray().put(CONSENT)));
        View first = open(false).getWindow().getDecorView();
        waitFor(() -> find(first, CONSENT.optString("text")) != null);
        click(first, "Rıza Vermiyorum");
        // After the consent is declined, the placeholder for the undefined notice appears.
        assertNotNull(find(first, "KVKK Aydınlatma Metni yönetici tarafından henüz tanımlanmamıştır."));
        click(first, "İzinleri Kontrol Et");
        assertNotNull(find(first, "Uygulama İzinleri"));

        // A second launch goes straight to the checklist: the placeholder is not shown again and
        // the declined consent is not asked again.
        View second = open(false).getWindow().getDecorView();
        waitFor(() -> find(second, "Uygulama İzinleri") != null);
        assertFalse(texts(second).contains("tanımlanmamıştır"));
    }

    @Test
    public void settingsModeOffersRevokingAnAcceptedConsent() throws Exception {
        panelWith(new JSONObject().put("consents", new JSONArray().put(CONSENT)));
        // The acceptance is recorded and synced before the activity opens, so the panel already
        // holds one decision. Revoking must add a second one whose decision is revoked.
        PrivacyPermissionsStore.record(app, "explicit_consent", CONSENT, "accepted");
        boolean[] synced = new boolean[1];
        PrivacyPermissionsStore.syncInBackground(app, () -> synced[0] = true);
        waitFor(() -> synced[0]);
        View root = open(true).getWindow().getDecorView();
        // The back arrow is expected only in settings mode.
        assertNotNull(find(root, "‹"));
        click(root, "Konum Verisi Rızası · Rıza verildi");
        click(root, "Rızayı Geri Çek");
        waitFor(() -> {
            try {
                JSONArray sent = decisionsOnPanel();
                return sent.length() == 2 && "revoked".equals(sent.getJSONObject(1).getString("decision"));
            } catch (Exception error) {
                return false;
            }
        });
    }

    @Test
    public void checklistRowsAskForLocationAndResolveGps() throws Exception {
        // Location services are switched off so that the GPS row has something to resolve.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        PrivacyPermissionsActivity activity = open(true);
        View root = activity.getWindow().getDecorView();
        tapRow(root, "Hassas Konum");
        // The first tap on the precise-location row must request ACCESS_FINE_LOCATION.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapRow(root, "Sürekli Konum");
        // The background-location row first shows an explanation dialog; only its positive button
        // sends the permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denied for good, so the system no longer asks: the next tap opens the app's settings.
        shadowOf(activity).clearNextStartedActivities();
        // A further tap no longer gets a permission request, as the comment above explains; it
        // opens the app details settings instead.
        tapRow(root, "Sürekli Konum");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened == null ? null : opened.getAction());
        tapRow(root, "Konum Servisi (GPS)");
        // The GPS resolution starts asynchronously, so the test waits for an activity started for
        // a result before reading it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        // 5106 is the request code the activity uses for the location-settings result.
        assertEquals(5106, resolution.requestCode);
    }
}
