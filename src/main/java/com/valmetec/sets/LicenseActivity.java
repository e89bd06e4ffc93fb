/*
 * Decides at launch whether this device may use the app, and if so hands off to the next screen. A
 * still-usable offline lease opens the app directly. Otherwise a stored bearer token is checked
 * again against the licensing endpoint, or, with no token, a form registers the device using
 * company, phone and license key. Requests run one at a time on a background executor and report
 * back through runOnUiThread, while the checking flag blocks overlapping requests. Successful
 * responses are written to shared preferences and recorded with OfflineLicenseStore before
 * openMain routes to onboarding or the main screen.
 */
package com.valmetec.sets;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class LicenseActivity extends Activity {
    private static final String DSYS_API = "https://licensing.example/api/mobile.php";
    /**
     * A single thread means registration and revalidation requests never run at the same time;
     * onDestroy shuts it down with shutdownNow, which interrupts a request still in progress.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private LinearLayout formContainer;
    private TextView statusText;
    private Button actionButton;
    private EditText companyEdit;
    private EditText userPhoneEdit;
    private EditText licenseEdit;
    /**
     * True while a request is in flight. Failure paths reset it on the UI thread, but success
     * leaves it set because the activity finishes; canShowUpdateDialog reports its inverse.
     */
    private boolean checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every dsys_* key read or written below lives in this private preferences file, so edits
        // here change what later launches find.
        prefs = getSharedPreferences("zip_label_printer", MODE_PRIVATE);
        buildUi();
        // The update check starts before the license decision, so it runs whether or not the app
        // opens.
        AppUpdateManager.checkOnStartup(this);

        String token = prefs.getString("dsys_token", "");
        if (token != null && !token.trim().isEmpty()) {
            // Use the offline lease unless a refresh is due and a validated network is available.
            OfflineLicenseStore.LeaseStatus status = OfflineLicenseStore.status(this, deviceUuid());
            // Worked cases: usable with no refresh due opens the app; usable, refresh due and
            // offline also opens it; an unusable lease always goes online, even with no network,
            // and a failed request then falls back to showRetry.
            if (status.usable && (!status.needsOnlineRefresh || !hasValidatedInternet())) {
                openMain();
            } else {
                validateExistingLicense(token);
            }
            // Returning here keeps the activation form hidden whenever a token exists; the form
            // can still appear later from a rejected revalidation.
            return;
        }
        showActivationForm("Uygulamayı kullanmak için firma ve lisans bilgilerinizi doğrulayın.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean dialogRequested = getIntent() != null && getIntent().getBooleanExtra("openAppUpdate", false);
        // Removing the extra makes a later onResume report false; openMain reads the same extra,
        // so it forwards the flag only if it runs before this removal.
        if (dialogRequested) getIntent().removeExtra("openAppUpdate");
        AppUpdateManager.onForeground(this, dialogRequested);
    }

    @Override
    protected void onStop() {
        // Paired with onForeground in onResume so the update manager sees each visible period
        // start and end.
        AppUpdateManager.onStopped(this);
        super.onStop();
    }

    private void buildUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(244, 247, 251));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(28));
        scrollView.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ImageView logo = new ImageView(this);
        // getIdentifier looks the drawable up by name at runtime and returns 0 when no drawable
        // named logo exists.
        logo.setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(210), dp(78));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(logo, logoLp);

        TextView title = new TextView(this);
        title.setText("SETS Saha Etiketleme ve Takip Sistemi");
        title.setTextColor(Color.rgb(17, 24, 39));
        title.setTextSize(23);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title, fullWrap(dp(12)));

        TextView subtitle = new TextView(this);
        subtitle.setText("Cihaz Aktivasyonu");
        subtitle.setTextColor(Color.rgb(71, 85, 105));
        subtitle.setTextSize(15);
        subtitle.setGravity(Gravity.CENTER);
        content.addView(subtitle, fullWrap(dp(5)));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(rounded(Color.WHITE, dp(8), dp(1), Color.rgb(219, 227, 238)));
        card.setElevation(dp(2));
        LinearLayout.LayoutParams cardLp = fullWrap(dp(22));
        cardLp.width = MATCH_PARENT;
        content.addView(card, cardLp);

        TextView cardTitle = new TextView(this);
        cardTitle.setText("Lisans Doğrulama");
        cardTitle.setTextColor(Color.rgb(17, 24, 39));
        cardTitle.setTextSize(19);
        cardTitle.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(cardTitle, fullWrap(0));

        statusText = new TextView(this);
        statusText.setTextColor(Color.rgb(71, 85, 105));
        statusText.setTextSize(14);
        statusText.setLineSpacing(0, 1.12f);
        card.addView(statusText, fullWrap(dp(7)));

        formContainer = new LinearLayout(this);
        formContainer.setOrientation(LinearLayout.VERTICAL);
        card.addView(formContainer, fullWrap(dp(8)));
        companyEdit = input("Firma adını girin", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        addInput(formContainer, "Firma", companyEdit);
        userPhoneEdit = input("05xx xxx xx xx", InputType.TYPE_CLASS_PHONE);
        addInput(formContainer, "Kullanıcı Telefon Numarası", userPhoneEdit);
        licenseEdit = input("XXXX-XXXX-XXXX", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        licenseEdit.setSingleLine(true);
        attachLicenseKeyFormatter(licenseEdit);
        addInput(formContainer, "Lisans Anahtarı", licenseEdit);
        // Company and phone are prefilled from the last saved values; the license key is never
        // stored, so it always starts empty.
        companyEdit.setText(prefs.getString("dsys_company", ""));
        userPhoneEdit.setText(prefs.getString("dsys_phone", ""));

        actionButton = new Button(this);
        actionButton.setAllCaps(false);
        actionButton.setTextSize(15);
        actionButton.setTypeface(Typeface.DEFAULT_BOLD);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setBackground(rounded(Color.rgb(11, 92, 168), dp(8), 0, 0));
        // showActivationForm sets this same listener again, because showRetry replaces it with a
        // retry action.
        actionButton.setOnClickListener(v -> registerDevice());
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        buttonLp.topMargin = dp(16);
        card.addView(actionButton, buttonLp);

        TextView hint = new TextView(this);
        hint.setText("Lisansınız firma yöneticiniz veya Sample Soft tarafından atanır.");
        hint.setTextColor(Color.rgb(100, 116, 139));
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint, fullWrap(dp(16)));

        setContentView(scrollView);
    }

    /**
     * Hides the form and locks the button, then calls the me action with the stored token. On
     * success it refreshes the cached profile and features and renews the offline lease; failures
     * are sorted by kind below.
     */
    private void validateExistingLicense(String token) {
        if (checking) return;
        checking = true;
        formContainer.setVisibility(View.GONE);
        actionButton.setText("Lisans kontrol ediliyor...");
        actionButton.setEnabled(false);
        status("Kayıtlı cihaz ve lisans bilgileri doğrulanıyor.", false);
        worker.submit(() -> {
            try {
                JSONObject validated = request("me", "GET", null, token);
                JSONObject device = validated.optJSONObject("device");
                // If the response has no device object, the saved profile stays as it was, but the
                // offline lease is still renewed on the next line.
                if (device != null) {
                    // Each profile field falls back to its current stored value, so a field the
                    // server omits keeps its old data; features are replaced only when the
                    // response carries a features object.
                    prefs.edit()
                            .putString("dsys_company", device.optString("companyName", prefs.getString("dsys_company", "")))
                            .putString("dsys_user", device.optString("userName", prefs.getString("dsys_user", "")))
                            .putString("dsys_phone", device.optString("userPhone", prefs.getString("dsys_phone", "")))
                            .putString("dsys_features", validated.optJSONObject("features") == null ? prefs.getString("dsys_features", "{}") : validated.optJSONObject("features").toString())
                            .putLong("dsys_features_refreshed_at", System.currentTimeMillis())
                            .apply();
                }
                OfflineLicenseStore.saveValidated(this, deviceUuid());
                runOnUiThread(this::openMain);
            } catch (ApiException e) {
                // Only 401 and 403 end the session, and the server's error text is then shown on
                // the activation form. Any other HTTP error opens the app if the cached lease is
                // still usable.
                if (e.statusCode == 401 || e.statusCode == 403) clearLicenseSession();
                else if (OfflineLicenseStore.status(this, deviceUuid()).usable) {
                    runOnUiThread(this::openMain);
                    return;
                }
                runOnUiThread(() -> {
                    checking = false;
                    showActivationForm(e.getMessage());
                });
            } catch (Exception e) {
                OfflineLicenseStore.LeaseStatus cachedLease = OfflineLicenseStore.status(this, deviceUuid());
                if (cachedLease.usable) {
                    runOnUiThread(this::openMain);
                    return;
                }
                runOnUiThread(() -> {
                    checking = false;
                    // The retry screen keeps the form hidden, because the stored token is still
                    // present and may work once the network returns.
                    showRetry("Bu cihaz için güvenli çevrimdışı lisans kaydı henüz oluşturulmamış veya süresi dolmuş. İnternete bağlanıp lisansı bir kez doğrulayın.");
                });
            }
        });
    }

    private void showActivationForm(String message) {
        formContainer.setVisibility(View.VISIBLE);
        // The message is shown in red only when it contains one of three Turkish keywords; a null
        // message shows empty neutral text.
        status(message, message != null && (message.contains("geçersiz") || message.contains("pasif") || message.contains("gerekli")));
        actionButton.setText("Lisansı Doğrula");
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(v -> registerDevice());
    }

    private void showRetry(String message) {
        formContainer.setVisibility(View.GONE);
        status(message, true);
        actionButton.setText("Tekrar Dene");
        actionButton.setEnabled(true);
        // The token is read from preferences at click time, so a retry always uses the latest
        // stored value.
        actionButton.setOnClickListener(v -> validateExistingLicense(prefs.getString("dsys_token", "")));
    }

    private void registerDevice() {
        if (checking) return;
        String company = companyEdit.getText().toString().trim();
        String userPhone = userPhoneEdit.getText().toString().trim();
        // The key is normalised the same way the text watcher does it, so pasted or partly typed
        // input is sent as at most 12 upper-case characters in dash-separated groups of four.
        String licenseKey = formatLicenseKey(licenseEdit.getText().toString());
        if (company.isEmpty() || userPhone.isEmpty() || licenseKey.isEmpty()) {
            status("Firma, kullanıcı telefon numarası ve lisans anahtarı alanlarının tümünü doldurun.", true);
            return;
        }
        if (!isValidPhone(userPhone)) {
            status("Geçerli bir telefon numarası girin.", true);
            return;
        }
        // The flag is set only after local validation passes, so bad input never locks the button.
        checking = true;
        actionButton.setEnabled(false);
        actionButton.setText("Doğrulanıyor...");
        status("Lisans ve cihaz bilgileri kontrol ediliyor.", false);
        worker.submit(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("companyName", company);
                body.put("userPhone", userPhone);
                body.put("licenseKey", licenseKey);
                body.put("deviceUuid", deviceUuid());
                // The device name is the manufacturer and model joined by a single space.
                body.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
                body.put("model", Build.MODEL);
                body.put("androidVersion", Build.VERSION.RELEASE);
                body.put("appVersion", appVersion());
                // Registration sends no bearer header; the token comes from this response.
                JSONObject response = request("register", "POST", body, null);
                prefs.edit()
                        .putString("dsys_token", response.getString("token"))
                        .putString("dsys_device_id", response.optString("deviceId", deviceUuid()))
                        .putString("dsys_company", response.optString("companyName", company))
                        .putString("dsys_user", response.optString("userName", ""))
                        .putString("dsys_phone", userPhone)
                        .putString("dsys_features", response.optJSONObject("features") == null ? "{}" : response.optJSONObject("features").toString())
                        .putLong("dsys_features_refreshed_at", System.currentTimeMillis())
                        .remove("dsys_email")
                        .apply();
                OfflineLicenseStore.saveValidated(this, deviceUuid());
                runOnUiThread(this::openMain);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    checking = false;
                    actionButton.setEnabled(true);
                    actionButton.setText("Lisansı Doğrula");
                    // An exception without a message falls back to a generic failure text so the
                    // status line is never blank.
                    status(e.getMessage() == null ? "Lisans doğrulanamadı." : e.getMessage(), true);
                });
            }
        });
    }

    /**
     * Builds the URL with the action as a query parameter and uses a 15 s connect and 20 s read
     * timeout. A body is written as UTF-8 JSON only when non-null. Any 2xx result returns the
     * parsed object (an empty object if the body is empty); any other code throws ApiException
     * with the server's error field or a default message.
     */
    private JSONObject request(String action, String method, JSONObject body, String bearer) throws Exception {
        URL url = new URL(DSYS_API + "?action=" + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        if (bearer != null && !bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // For 2xx codes the response is read from the input stream, and for other codes from the
        // error stream, which may be null; readAll maps null to an empty string.
        String text = readAll(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
        JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        connection.disconnect();
        if (code < 200 || code >= 300) throw new ApiException(code, json.optString("error", "Lisans doğrulanamadı."));
        return json;
    }

    /**
     * Drains the stream in 4 KB chunks and decodes the whole result as UTF-8. Decoding only after
     * the last read avoids splitting a multi-byte character across chunk edges. try-with-resources
     * closes the stream even if reading fails.
     */
    private String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }

    /**
     * Removes the token and feature cache and clears the offline lease, so the next launch shows
     * the form. It also stops the two background services. Company, user and phone stay so the
     * form can be prefilled.
     */
    private void clearLicenseSession() {
        prefs.edit().remove("dsys_token").remove("dsys_features").remove("dsys_features_refreshed_at").apply();
        OfflineLicenseStore.clear(this);
        AssignmentSyncService.stop(this);
        FieldLocationService.stop(this);
    }

    /**
     * Requires both the INTERNET and VALIDATED capabilities on the active network; any failure
     * returns false, which onCreate treats as offline and uses the lease.
     */
    private boolean hasValidatedInternet() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            Network network = manager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Counts digits only and drops a leading 00 international prefix. Example: "0555 000 00 00"
     * gives 11 digits and passes; "00 90 555 000 00 00" becomes 12 digits and passes; "12345"
     * fails.
     */
    private boolean isValidPhone(String value) {
        String digits = value == null ? "" : value.replaceAll("[^0-9]", "");
        if (digits.startsWith("00")) digits = digits.substring(2);
        return digits.length() >= 10 && digits.length() <= 15;
    }

    private void attachLicenseKeyFormatter(EditText licenseInput) {
        licenseInput.addTextChangedListener(new TextWatcher() {
            // editable.replace fires afterTextChanged again; this flag makes that nested call
            // return at once.
            private boolean formatting;
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                if (formatting) return;
                String formatted = formatLicenseKey(editable.toString());
                // When the text is already in canonical form nothing is replaced, which also ends
                // the replace cycle.
                if (formatted.equals(editable.toString())) return;
                formatting = true;
                editable.replace(0, editable.length(), formatted);
                // The caret always moves to the end, so an edit in the middle of the key moves the
                // cursor to the end.
                licenseInput.setSelection(editable.length());
                formatting = false;
            }
        });
    }

    /**
     * Strips every non-alphanumeric character, upper-cases, keeps the first 12 characters and
     * inserts a dash before each later group of four. Example: "ab12-cd34ef56gh" becomes
     * "AB12CD34EF56GH", then "AB12CD34EF56", then "AB12-CD34-EF56". Locale.ROOT keeps upper-casing
     * from depending on the device locale, such as the Turkish dotted I.
     */
    private String formatLicenseKey(String value) {
        String key = value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (key.length() > 12) key = key.substring(0, 12);
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < key.length(); index++) {
            if (index > 0 && index % 4 == 0) out.append('-');
            out.append(key.charAt(index));
        }
        return out.toString();
    }

    private void openMain() {
        // Several background paths can call this; the guard stops a second start once the activity
        // is already finishing.
        if (isFinishing()) return;
        // First-run privacy onboarding takes priority over the main screen.
        Class<?> nextClass = PrivacyPermissionsStore.needsOnboarding(this) ? PrivacyPermissionsActivity.class : MainActivity.class;
        Intent next = new Intent(this, nextClass);
        // The update-dialog request is forwarded so the next activity can open it.
        if (getIntent() != null && getIntent().getBooleanExtra("openAppUpdate", false)) {
            next.putExtra("openAppUpdate", true);
        }
        startActivity(next);
        // Finishing removes this screen from the back stack.
        finish();
    }

    /**
     * False while a license request is running, so an update dialog does not cover the progress
     * state.
     */
    boolean canShowUpdateDialog() {
        return !checking;
    }

    /**
     * Errors use red and normal messages use slate grey; null is shown as empty text.
     */
    private void status(String message, boolean error) {
        statusText.setText(message == null ? "" : message);
        statusText.setTextColor(error ? Color.rgb(185, 28, 28) : Color.rgb(71, 85, 105));
    }

    private EditText input(String hint, int inputType) {
        EditText value = new EditText(this);
        value.setHint(hint);
        value.setInputType(inputType);
        value.setTextSize(15);
        value.setTextColor(Color.rgb(17, 24, 39));
        value.setHintTextColor(Color.rgb(148, 163, 184));
        value.setPadding(dp(12), 0, dp(12), 0);
        value.setBackground(rounded(Color.rgb(248, 250, 252), dp(7), dp(1), Color.rgb(203, 213, 225)));
        return value;
    }

    private void addInput(LinearLayout parent, String label, EditText value) {
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(Color.rgb(71, 85, 105));
        text.setTextSize(13);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        parent.addView(text, fullWrap(dp(11)));
        parent.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    }

    /**
     * The stroke is added only for a positive width; the action button passes 0 and so has no
     * border.
     */
    private GradientDrawable rounded(int fill, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(radius);
        if (strokeWidth > 0) background.setStroke(strokeWidth, strokeColor);
        return background;
    }

    private LinearLayout.LayoutParams fullWrap(int topMargin) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = topMargin;
        return layout;
    }

    /**
     * Prefixes the platform ANDROID_ID; if that is null, the id becomes android-unknown.
     */
    private String deviceUuid() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return "android-" + (androidId == null ? "unknown" : androidId);
    }

    /**
     * Returns an empty string when the package lookup fails or the version name is missing.
     */
    private String appVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Converts density-independent units to pixels and rounds. Example: at density 2.75, dp(24) is
     * 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running request; a callback it still posts reaches openMain, which returns
        // because the activity is finishing.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Extends IOException so request can declare one checked exception family. The status code
     * lets validateExistingLicense treat 401 and 403 apart from other failures, while
     * registerDevice handles every failure the same way.
     */
    private static class ApiException extends IOException {
        final int statusCode;
        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
