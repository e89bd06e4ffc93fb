/*
 * Runs an onboarding flow built entirely in code. It shows a legal notice, then each available
 * explicit-consent document, then a checklist of runtime permissions and device settings. onCreate
 * reads cached documents from PrivacyPermissionsStore. Outside settings mode it shows a spinner
 * until a background sync delivers fresh ones, and showNextLegalStep then picks the first
 * unanswered document. Each answer is recorded and re-synced before the next step is chosen. All
 * screens share one scrolling page container and one footer button, and each screen replaces the
 * button's text and click handler. The checklist rebuilds from live system checks after every
 * resume, permission result or activity result, and finishing it records review state, starts or
 * stops tracking and opens MainActivity.
 */
package com.valmetec.sets;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** KVKK notice and consent gate, followed by the app's permission checklist. */
public class PrivacyPermissionsActivity extends Activity {
    /**
     * Boolean intent extra. When true, the activity opens straight on the checklist, adds a back
     * button, offers revoking an accepted consent, and the footer button just closes the screen.
     */
    public static final String EXTRA_SETTINGS_MODE = "settingsMode";
    /**
     * These request codes are only distinct keys for requestPermissions and
     * startActivityForResult. No result handler branches on them, because every result simply
     * redraws the checklist.
     */
    private static final int REQUEST_LOCATION = 5101;
    private static final int REQUEST_BACKGROUND_LOCATION = 5102;
    private static final int REQUEST_NOTIFICATIONS = 5103;
    private static final int REQUEST_BLUETOOTH = 5104;
    private static final int REQUEST_STORAGE = 5105;
    private static final int REQUEST_ENABLE_GPS = 5106;
    private static final int REQUEST_ENABLE_BLUETOOTH = 5107;
    private static final int BRAND = Color.rgb(14, 85, 153), BRAND_DARK = Color.rgb(11, 70, 128),
            BRAND_SOFT = Color.rgb(232, 241, 250), PAGE = Color.rgb(244, 247, 251), INK = Color.rgb(23, 35, 46),
            MUTED = Color.rgb(93, 107, 120), LINE = Color.rgb(226, 232, 240), SUCCESS = Color.rgb(22, 133, 84),
            SUCCESS_SOFT = Color.rgb(231, 246, 238), WARNING = Color.rgb(180, 83, 9),
            WARNING_SOFT = Color.rgb(254, 243, 226);

    private boolean settingsMode;
    /**
     * True only while the checklist is on screen. onResume and onActivityResult redraw only in
     * that state, so a notice, consent or loading page in view is never replaced underneath the
     * user.
     */
    private boolean permissionPageVisible;
    /**
     * Document payload from the store, with an optional "notice" object and an optional "consents"
     * array. The sync callbacks replace it, so every reader uses opt accessors and tolerates
     * either key being absent.
     */
    private JSONObject documents;
    /**
     * Content container inside the scroll view. Every screen clears it with removeAllViews before
     * filling it, so it only ever holds one screen.
     */
    private LinearLayout page;
    /**
     * The one footer button. Each screen must set both its text and its listener, otherwise the
     * previous screen's handler would still fire.
     */
    private Button primaryButton;

    /**
     * Cached documents are read first so that settings mode can draw the checklist immediately.
     * Onboarding instead waits for the sync callback, which re-enables the button that showLoading
     * disabled and then chooses the first legal step.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsMode = getIntent().getBooleanExtra(EXTRA_SETTINGS_MODE, false);
        documents = PrivacyPermissionsStore.documents(this);
        buildShell();
        if (settingsMode) {
            showPermissions();
            // In settings mode the refreshed documents are not redrawn. They only take effect the
            // next time a screen reads the field, for example the privacy links on the next
            // checklist redraw.
            PrivacyPermissionsStore.syncInBackground(this, () -> documents = PrivacyPermissionsStore.documents(this));
        } else {
            showLoading();
            PrivacyPermissionsStore.syncInBackground(this, () -> {
                // Drops the callback when the activity is already closing, so no screen is built
                // for a finishing activity.
                if (isFinishing()) return;
                documents = PrivacyPermissionsStore.documents(this);
                primaryButton.setEnabled(true);
                showNextLegalStep();
            });
        }
    }

    /**
     * Clearing permissionPageVisible keeps onResume from swapping the spinner for the checklist
     * before the documents arrive. The button stays disabled until the sync callback enables it.
     */
    private void showLoading() {
        permissionPageVisible = false;
        page.removeAllViews(); addHeader("KVKK Aydınlatma", "Firmanızın güncel aydınlatma metni yükleniyor…");
        ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminateTintList(ColorStateList.valueOf(BRAND));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(36), dp(36)); sp.topMargin = dp(28); sp.gravity = Gravity.CENTER_HORIZONTAL;
        page.addView(spinner, sp);
        primaryButton.setText("Yükleniyor…"); primaryButton.setEnabled(false);
    }
    /**
     * The decision is stored locally first and the sync runs with no callback. This lets
     * showNextLegalStep read the new decision at once instead of waiting for the network.
     */
    private void recordAndSync(String type, JSONObject document, String decision) {
        PrivacyPermissionsStore.record(this, type, document, decision);
        PrivacyPermissionsStore.syncInBackground(this, null);
    }
    /**
     * Redrawing on resume picks up changes the user made in system settings screens that the
     * checklist opened.
     */
    @Override protected void onResume() { super.onResume(); if (permissionPageVisible) showPermissions(); }
    /**
     * The results array is never inspected. Whatever was granted or denied, the checklist is
     * rebuilt from fresh checkSelfPermission-style reads.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results); showPermissions();
    }
    /**
     * GPS resolution and Bluetooth enable dialogs return here. The redraw happens only if the
     * checklist is the current screen.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); if (permissionPageVisible) showPermissions();
    }

    /**
     * Builds the fixed chrome once: a 62dp header, a 1dp divider, the scrolling page and a 78dp
     * footer. The back button and the title's left margin exist only in settings mode.
     */
    private void buildShell() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(PAGE);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(9), dp(16), dp(9)); header.setBackgroundColor(Color.WHITE);
        if (settingsMode) {
            Button back = iconButton("‹", "Geri"); back.setOnClickListener(view -> finish());
            header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        TextView title = text("SETS", 19, BRAND, Typeface.BOLD); title.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(44), 1f);
        if (settingsMode) titleParams.leftMargin = dp(10);
        header.addView(title, titleParams);
        TextView company = text("Northwind Apps", 12, MUTED, Typeface.NORMAL); company.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        header.addView(company, new LinearLayout.LayoutParams(dp(122), dp(44)));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));
        View divider = new View(this); divider.setBackgroundColor(LINE); root.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(18), dp(22), dp(18), dp(22));
        // A height of 0 with weight 1 makes the scroll view take all space between header and
        // footer, so the footer button stays pinned at the bottom.
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        LinearLayout footer = new LinearLayout(this); footer.setPadding(dp(18), dp(10), dp(18), dp(16)); footer.setBackgroundColor(Color.WHITE);
        primaryButton = new Button(this); primaryButton.setTextColor(Color.WHITE); primaryButton.setTextSize(15); primaryButton.setTypeface(Typeface.DEFAULT_BOLD); primaryButton.setAllCaps(false); primaryButton.setBackground(round(BRAND, 12, 0, 0));
        footer.addView(primaryButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52))); root.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, dp(78))); setContentView(root);
    }

    /**
     * Chooses the next screen in a fixed order. First comes the notice, unless it has been
     * acknowledged. Next comes the first available consent whose stored decision is empty. A
     * declined or revoked consent is not asked again. Example: consents [A declined, B unanswered]
     * shows B, and once B is answered the next call reaches the checklist.
     */
    private void showNextLegalStep() {
        JSONObject notice = documents.optJSONObject("notice");
        if (PrivacyPermissionsStore.available(notice) && !"acknowledged".equals(PrivacyPermissionsStore.decision(this, "kvkk_notice", notice))) {
            showNotice(notice, true); return;
        }
        JSONArray consents = documents.optJSONArray("consents");
        for (int i = 0; consents != null && i < consents.length(); i++) {
            JSONObject consent = consents.optJSONObject(i);
            if (PrivacyPermissionsStore.available(consent) && PrivacyPermissionsStore.decision(this, "explicit_consent", consent).isEmpty()) {
                showConsent(consent); return;
            }
        }
        // When no notice is available, the placeholder notice is shown once. Its button sets
        // legal_placeholder_seen, after which this branch is skipped and the checklist follows.
        if (!PrivacyPermissionsStore.available(notice) && !PrivacyPermissionsStore.state(this).getBoolean("legal_placeholder_seen", false)) { showNotice(notice, true); return; }
        showPermissions();
    }
    /**
     * The required flag separates the flow from the privacy link. When required, acknowledging
     * records the decision and re-enters showNextLegalStep. When not required, the button only
     * returns to the checklist and records nothing.
     */
    private void showNotice(JSONObject notice, boolean required) {
        permissionPageVisible = false; page.removeAllViews();
        // Falls back to the default heading when the notice is null or its title is blank.
        String title = notice == null ? "" : notice.optString("title", "").trim();
        addHeader(title.isEmpty() ? "KVKK Aydınlatma" : title, "Kişisel verilerin işlenmesine ilişkin bilgilendirme");
        // The body comes from the document only when the store reports the notice available.
        // Otherwise the fixed placeholder text is shown.
        String body = PrivacyPermissionsStore.available(notice)
            ? notice.optString("text") : "KVKK Aydınlatma Metni yönetici tarafından henüz tanımlanmamıştır.";
        TextView view = text(body, 15, INK, Typeface.NORMAL); view.setLineSpacing(0f, 1.25f); view.setPadding(dp(16), dp(16), dp(16), dp(16));
        view.setBackground(round(Color.WHITE, 14, 1, LINE)); page.addView(view, fullWrap(dp(18)));
        boolean available = PrivacyPermissionsStore.available(notice);
        if (available) {
            TextView version = text("Metin versiyonu: " + notice.optString("version"), 12, MUTED, Typeface.NORMAL);
            page.addView(version, fullWrap(dp(10)));
            primaryButton.setText(required ? "Metni Okudum" : "Kapat");
            // Recording before calling showNextLegalStep makes the notice read as acknowledged, so
            // the flow moves on instead of redrawing the same notice.
            primaryButton.setOnClickListener(clicked -> { if (required) { recordAndSync("kvkk_notice", notice, "acknowledged"); showNextLegalStep(); } else showPermissions(); });
        } else {
            primaryButton.setText(required ? "İzinleri Kontrol Et" : "Kapat");
            // Both required and optional placeholder screens set the same flag. Opening the
            // placeholder from the privacy link therefore also suppresses it in the flow.
            primaryButton.setOnClickListener(clicked -> { PrivacyPermissionsStore.state(this).edit().putBoolean("legal_placeholder_seen", true).apply(); showPermissions(); });
        }
    }
    /**
     * The decision is read once, when the screen is drawn. In settings mode with an accepted
     * consent, the secondary button records "revoked" and the primary button re-records
     * "accepted". Otherwise the buttons record "declined" and "accepted". Both paths return to
     * showNextLegalStep, which shows any remaining unanswered document or else the checklist.
     */
    private void showConsent(JSONObject consent) {
        permissionPageVisible = false; page.removeAllViews();
        addHeader(consent.optString("title", "Açık Rıza"), "Bu tercih KVKK aydınlatmasından ayrı olarak sunulur.");
        TextView view = text(consent.optString("text"), 15, INK, Typeface.NORMAL); view.setLineSpacing(0f, 1.25f); view.setPadding(dp(16), dp(16), dp(16), dp(16));
        view.setBackground(round(Color.WHITE, 14, 1, LINE)); page.addView(view, fullWrap(dp(18)));
        String decision = PrivacyPermissionsStore.decision(this, "explicit_consent", consent);
        // The button label and the decision recorded on click use the same condition, so a
        // "revoked" record is only written when the label offered withdrawal.
        Button decline = secondaryButton(settingsMode && "accepted".equals(decision) ? "Rızayı Geri Çek" : "Rıza Vermiyorum");
        decline.setOnClickListener(clicked -> { recordAndSync("explicit_consent", consent, settingsMode && "accepted".equals(decision) ? "revoked" : "declined"); showNextLegalStep(); });
        page.addView(decline, sized(dp(48), dp(16)));
        primaryButton.setText(settingsMode && "accepted".equals(decision) ? "Rızayı Sürdür" : "Rıza Veriyorum");
        primaryButton.setOnClickListener(clicked -> { recordAndSync("explicit_consent", consent, "accepted"); showNextLegalStep(); });
    }

    /**
     * Rebuilds the whole checklist. Each PermissionItem freezes its granted state at build time.
     * Items that are not applicable count toward neither total nor granted. Example: at SDK 33
     * with a Bluetooth adapter, storage is not applicable, so 8 of 9 rows count; 6 granted gives
     * "6/8" on the button and 75% on the card.
     */
    private void showPermissions() {
        permissionPageVisible = true; page.removeAllViews();
        List<PermissionItem> location = new ArrayList<>();
        location.add(new PermissionItem("ic_perm_location", "Hassas Konum", "Lokasyon doğrulama ve saha işlemleri için tam konum erişimi.", PrivacyPermissionsStore.preciseLocation(this), true, this::requestPreciseLocation));
        location.add(new PermissionItem("ic_perm_location_always", "Sürekli Konum", "Günlük KM takibinin ekran kapalıyken de sürmesi için \"Her zaman izin ver\".", PrivacyPermissionsStore.backgroundLocation(this), true, this::requestBackgroundLocation));
        location.add(new PermissionItem("ic_perm_gps", "Konum Servisi (GPS)", "Cihazın konum servisinin açık olması gerekir.", isLocationServiceEnabled(), true, this::enableLocationService));
        List<PermissionItem> devices = new ArrayList<>();
        // The Bluetooth permission row is applicable only from SDK 31. Below that,
        // hasBluetoothPermission returns true and the row shows as not required.
        devices.add(new PermissionItem("ic_perm_bluetooth", "Bluetooth İzni", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? "Etiket yazıcısına bağlanabilmek için yakındaki cihazlara erişim."
            : "Bu Android sürümünde ayrı izin gerekmez.", hasBluetoothPermission(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S, this::requestBluetoothPermission));
        // The "Bluetooth on" row is not applicable on devices where the system returns no adapter.
        devices.add(new PermissionItem("ic_perm_bluetooth", "Bluetooth Açık", "Yazıcı ile eşleşme ve baskı için Bluetooth'un açık olması gerekir.",
            isBluetoothEnabled(), bluetoothAdapter() != null, this::enableBluetooth));
        devices.add(new PermissionItem("ic_perm_notifications", "Bildirimler", "Görev, saha takibi ve sistem bildirimlerini alabilmek için.", PrivacyPermissionsStore.notifications(this), true, this::requestNotifications));
        // Storage is applicable only up to SDK 32. Above that, hasStoragePermission returns true.
        devices.add(new PermissionItem("ic_perm_storage", "Depolama", Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
            ? "Etiket ve ZIP dosyalarına erişebilmek için."
            : "Dosyalar Android sistem dosya seçicisiyle güvenle açılır; ayrı izin gerekmez.", hasStoragePermission(), Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2, this::requestStoragePermission));
        List<PermissionItem> runtime = new ArrayList<>();
        runtime.add(new PermissionItem("ic_perm_battery", "Pil Optimizasyonu Muafiyeti", "Android'in SETS'i arka planda durdurmasını ve KM kaydının kesilmesini önler.", isBatteryOptimizationDisabled(), true, this::requestBatteryOptimizationExemption));
        runtime.add(new PermissionItem("ic_perm_install", "Uygulama Güncellemeleri", "Yeni SETS sürümlerinin uygulama içinden kurulabilmesi için.", canInstallUpdates(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.O, this::requestInstallPermission));
        int total = 0, granted = 0;
        for (List<PermissionItem> group : Arrays.asList(location, devices, runtime)) {
            for (PermissionItem item : group) if (item.applicable) { total++; if (item.granted) granted++; }
        }
        addHeroCard(granted, total);
        addSection("Konum", location); addSection("Cihaz ve Bildirimler", devices); addSection("Kesintisiz Çalışma", runtime);
        addPrivacyLinks();
        TextView source = text("İzin durumları doğrudan Android işletim sisteminden okunur. Açtığınız izinler sistem tarafında hemen geçerli olur.", 12, MUTED, Typeface.NORMAL);
        source.setLineSpacing(0f, 1.15f); page.addView(source, fullWrap(dp(18)));
        // Status is reported and tracking refreshed on every redraw. A permission granted from
        // this screen can therefore start the location service without leaving it.
        PrivacyPermissionsStore.reportPermissionStatus(this); refreshTracking();
        // Settings mode always shows a plain close label. Onboarding adds the granted/total count
        // only while something is still missing.
        primaryButton.setText(settingsMode ? "Tamam" : granted == total ? "Devam Et" : "Devam Et  ·  " + granted + "/" + total);
        primaryButton.setOnClickListener(view -> {
            if (settingsMode) { finish(); return; }
            continueFromPermissions(location, devices, runtime);
        });
    }
    /**
     * Works from the item lists captured at the last redraw. Because redraws follow every resume
     * and result, those lists reflect the state the user last saw. "İzinlere Dön" just dismisses
     * the dialog, while the positive button finishes onboarding despite the gaps.
     */
    private void continueFromPermissions(List<PermissionItem> location, List<PermissionItem> devices, List<PermissionItem> runtime) {
        List<String> missing = new ArrayList<>();
        for (List<PermissionItem> group : Arrays.asList(location, devices, runtime)) {
            for (PermissionItem item : group) if (item.applicable && !item.granted) missing.add("• " + item.title);
        }
        if (missing.isEmpty()) { finishOnboarding(); return; }
        new AlertDialog.Builder(this).setTitle("Eksik izinler var").setMessage(TextUtils.join("\n", missing)
            + "\n\nBu izinler açılmadan GPS takibi, yazıcı bağlantısı veya bildirimler düzgün çalışmayabilir. İzinleri daha sonra Gizlilik ve İzinler bölümünden de açabilirsiniz.")
            .setNegativeButton("İzinlere Dön", null).setPositiveButton("Yine de Devam Et", (dialog, which) -> finishOnboarding()).show();
    }
    /**
     * Sets permissions_reviewed_v2, reports status, syncs and refreshes tracking before leaving.
     * CLEAR_TOP reuses an existing MainActivity in the task and removes activities above it.
     */
    private void finishOnboarding() {
        PrivacyPermissionsStore.state(this).edit().putBoolean("permissions_reviewed_v2", true).apply();
        PrivacyPermissionsStore.reportPermissionStatus(this); PrivacyPermissionsStore.syncInBackground(this, null); refreshTracking();
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish();
    }

    /**
     * From SDK 28 the single system location switch decides. Earlier, either the GPS or the
     * network provider counts as enabled. A null manager or a provider exception reads as off.
     */
    private boolean isLocationServiceEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
        try { return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception error) { return false; }
    }
    /**
     * Below SDK 31 there is no BLUETOOTH_CONNECT runtime permission, so the check always passes.
     */
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
    /**
     * Returns false without permission instead of querying the adapter, because from SDK 31 the
     * query needs BLUETOOTH_CONNECT. The catch turns a SecurityException into "off".
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !hasBluetoothPermission()) return false;
        try { return adapter.isEnabled(); } catch (SecurityException error) { return false; }
    }
    /**
     * Above SDK 32 the storage row is not applicable and the check always passes.
     */
    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * A missing PowerManager reads as not exempt, so the row shows as off.
     */
    private boolean isBatteryOptimizationDisabled() {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
    }
    /**
     * Below SDK 26 there is no per-app install permission, so this reports granted.
     */
    private boolean canInstallUpdates() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent denial. The stored "requested_" flag tells these cases apart, so only a
     * permanently denied permission goes to app settings. Below SDK 33 there is no notification
     * runtime permission, so that case, like an already granted permission, also goes to app
     * settings.
     */
    private void requestNotifications() {
        if (PrivacyPermissionsStore.notifications(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) openAppSettings();
        else if (wasRequested("notification") && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) openAppSettings();
        else requestRuntimePermission("notification", new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQUEST_NOTIFICATIONS);
    }
    /**
     * Fine and coarse location are requested together. A permanently denied or already granted
     * permission opens app settings instead.
     */
    private void requestPreciseLocation() {
        if (PrivacyPermissionsStore.preciseLocation(this) || (wasRequested("location") && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))) openAppSettings();
        else requestRuntimePermission("location", new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
    }
    /**
     * Background location requires precise location first, so a dialog offers that request
     * instead. At SDK 29 the background permission is requested directly. Other versions first
     * show an explanation. From SDK 30 the request leads the user to the system settings page;
     * below SDK 29 app settings open. Once the system no longer asks (requested before, no
     * rationale), app settings open, as for the other permissions.
     */
    private void requestBackgroundLocation() {
        if (!PrivacyPermissionsStore.preciseLocation(this)) {
            new AlertDialog.Builder(this).setTitle("Önce hassas konum").setMessage("Sürekli konum izninden önce hassas konum iznini açmanız gerekir.")
                .setPositiveButton("Hassas Konumu Aç", (dialog, which) -> requestPreciseLocation()).setNegativeButton("Vazgeç", null).show();
            return;
        }
        if (PrivacyPermissionsStore.backgroundLocation(this) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && wasRequested("background_location")
            && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) { openAppSettings(); return; }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            requestRuntimePermission("background_location", new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, REQUEST_BACKGROUND_LOCATION);
        } else {
            new AlertDialog.Builder(this).setTitle("Sürekli konum izni")
                .setMessage("Açılacak ekranda \"İzinler → Konum\" bölümünden \"Her zaman izin ver\" seçeneğini ve \"Hassas konumu kullan\" ayarını açın, ardından uygulamaya geri dönün.")
                .setNegativeButton("Vazgeç", null).setPositiveButton("Ayarları Aç", (dialog, which) -> {
                    // Writes the same key that requestRuntimePermission would write, so both paths
                    // mark background location as requested in the same way.
                    PrivacyPermissionsStore.state(this).edit().putBoolean("requested_background_location", true).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) requestPermissions(new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, REQUEST_BACKGROUND_LOCATION);
                    else openAppSettings();
                }).show();
        }
    }
    /**
     * If location is already on, tapping just opens location settings. Otherwise the settings
     * client checks a high-accuracy request with a 10,000 ms interval. Success redraws the list. A
     * resolvable failure shows the system enable dialog, whose result returns through
     * onActivityResult. Any other failure, or a failed launch, falls back to the location settings
     * screen.
     */
    private void enableLocationService() {
        if (isLocationServiceEnabled()) { openLocationSourceSettings(); return; }
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000).build();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(request).setAlwaysShow(true).build();
        LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest)
            .addOnSuccessListener(this, response -> showPermissions())
            .addOnFailureListener(this, error -> {
                if (error instanceof ResolvableApiException) {
                    try { ((ResolvableApiException) error).startResolutionForResult(this, REQUEST_ENABLE_GPS); return; }
                    catch (IntentSender.SendIntentException ignored) { }
                }
                openLocationSourceSettings();
            });
    }
    /**
     * Follows the same pattern as notifications. Below SDK 31 there is nothing to request, so app
     * settings open.
     */
    private void requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasBluetoothPermission()) openAppSettings();
        else if (wasRequested("bluetooth") && !shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) openAppSettings();
        else requestRuntimePermission("bluetooth", new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, REQUEST_BLUETOOTH);
    }
    /**
     * The permission is handled first because enabling Bluetooth needs it. If the adapter is
     * already on, Bluetooth settings open. Otherwise the system enable dialog runs, its result
     * redraws the checklist, and any launch failure falls back to Bluetooth settings.
     */
    private void enableBluetooth() {
        if (!hasBluetoothPermission()) { requestBluetoothPermission(); return; }
        if (isBluetoothEnabled()) { openBluetoothSettings(); return; }
        try { startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH); }
        catch (Exception error) { openBluetoothSettings(); }
    }
    private void requestStoragePermission() {
        // Up to SDK 29 write access is requested along with read. Later versions request read
        // only.
        if (hasStoragePermission() || (wasRequested("storage") && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))) openAppSettings();
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) requestRuntimePermission("storage", new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
        else requestRuntimePermission("storage", new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE);
    }
    /**
     * When the app is already exempt, the general optimization list opens. Otherwise a per-package
     * exemption request is shown, falling back to that list if the intent cannot start.
     */
    private void requestBatteryOptimizationExemption() {
        if (isBatteryOptimizationDisabled()) { openBatteryOptimizationList(); return; }
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception error) { openBatteryOptimizationList(); }
    }
    private void requestInstallPermission() {
        // Below SDK 26 the row is not applicable and has no click listener, so this return is a
        // guard only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception error) { openAppSettings(); }
    }
    /**
     * Reads the "requested_" + key flag that requestRuntimePermission writes. A missing flag means
     * never asked.
     */
    private boolean wasRequested(String key) { return PrivacyPermissionsStore.state(this).getBoolean("requested_" + key, false); }
    private void requestRuntimePermission(String key, String[] permissions, int request) {
        // The flag is stored before the dialog appears. The next tap can then detect a permanent
        // denial even if the dialog was dismissed.
        PrivacyPermissionsStore.state(this).edit().putBoolean("requested_" + key, true).apply();
        requestPermissions(permissions, request);
    }
    private void openAppSettings() {
        // Falls back to the top-level Settings screen when the app details page cannot be opened.
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }
        catch (Exception error) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
    }
    /**
     * Like the next two helpers, this falls back to app details, which itself falls back to
     * top-level Settings.
     */
    private void openLocationSourceSettings() {
        try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
        catch (Exception error) { openAppSettings(); }
    }
    private void openBluetoothSettings() {
        try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
        catch (Exception error) { openAppSettings(); }
    }
    private void openBatteryOptimizationList() {
        try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
        catch (Exception error) { openAppSettings(); }
    }
    /**
     * Starts the location service only when the mobile_gps_tracking feature is on and the
     * service's own permission check passes. In every other case it stops the service, so a
     * revoked permission or disabled feature ends tracking on the next redraw.
     */
    private void refreshTracking() {
        if (PrivacyPermissionsStore.feature(this, "mobile_gps_tracking") && FieldLocationService.hasRequiredPermissions(this)) FieldLocationService.start(this);
        else FieldLocationService.stop(this);
    }

    /**
     * The title gets no top margin and the subtitle 7dp, so every screen begins with the same
     * heading block.
     */
    private void addHeader(String title, String subtitle) {
        TextView heading = text(title, 25, INK, Typeface.BOLD); page.addView(heading, fullWrap(0));
        TextView description = text(subtitle, 14, MUTED, Typeface.NORMAL); description.setLineSpacing(0f, 1.2f); page.addView(description, fullWrap(dp(7)));
    }
    /**
     * A zero total shows 100%, and the bar's max is at least 1 so it never has a zero maximum.
     * Example: 5 of 7 gives 5 × 100 / 7 = 71.43, which rounds to 71%.
     */
    private void addHeroCard(int granted, int total) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ BRAND, BRAND_DARK }); gradient.setCornerRadius(dp(18)); card.setBackground(gradient);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this); icon.setImageResource(drawable("ic_perm_shield")); icon.setColorFilter(Color.WHITE); icon.setPadding(dp(10), dp(10), dp(10), dp(10)); icon.setBackground(round(Color.argb(46, 255, 255, 255), 24, 0, 0));
        top.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(dp(14), 0, 0, 0);
        labels.addView(text("Uygulama İzinleri", 20, Color.WHITE, Typeface.BOLD), fullWrap(0));
        TextView support = text(granted == total ? "Tüm izinler hazır. SETS kesintisiz çalışabilir." : "SETS'in sahada kesintisiz çalışması için izinleri açın.", 13, Color.argb(220, 255, 255, 255), Typeface.NORMAL);
        support.setLineSpacing(0f, 1.15f); labels.addView(support, fullWrap(dp(3))); top.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        card.addView(top, fullWrap(0));
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView left = text(granted + " / " + total + " izin hazır", 13, Color.WHITE, Typeface.BOLD);
        row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView percentage = text("%" + (total == 0 ? 100 : Math.round(granted * 100f / total)), 13, Color.WHITE, Typeface.BOLD);
        row.addView(percentage, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); card.addView(row, fullWrap(dp(18)));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(Math.max(total, 1)); progress.setProgress(granted);
        progress.setProgressTintList(ColorStateList.valueOf(Color.WHITE)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(90, 255, 255, 255)));
        card.addView(progress, sized(dp(8), dp(8))); page.addView(card, fullWrap(0));
    }
    private void addSection(String title, List<PermissionItem> items) {
        // A Turkish locale is used so that i maps to dotted İ. For example, "Cihaz ve Bildirimler"
        // becomes "CİHAZ VE BİLDİRİMLER" rather than using a plain I.
        TextView heading = text(title.toUpperCase(new Locale("tr", "TR")), 12, MUTED, Typeface.BOLD); heading.setLetterSpacing(0.06f);
        page.addView(heading, fullWrap(dp(24)));
        LinearLayout group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL); group.setBackground(round(Color.WHITE, 16, 1, LINE));
        for (int index = 0; index < items.size(); index++) {
            // A divider goes before every row except the first. Its 72dp left margin matches row
            // padding 14 + icon 44 + label padding 14, so lines start under the text.
            if (index > 0) { View divider = new View(this); divider.setBackgroundColor(LINE); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)); params.leftMargin = dp(72); group.addView(divider, params); }
            group.addView(permissionRow(items.get(index)), fullWrap(0));
        }
        page.addView(group, fullWrap(dp(8)));
    }
    /**
     * A row looks active when granted or not applicable, so rows that are not needed appear
     * switched on but disabled. The click handler first resets the switch to its drawn state and
     * then runs the action. The switch therefore never flips on its own and changes only when a
     * redraw reads a new system state.
     */
    private View permissionRow(PermissionItem item) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(14), dp(12), dp(14)); row.setMinimumHeight(dp(76));
        boolean active = item.granted || !item.applicable;
        ImageView icon = new ImageView(this); icon.setImageResource(drawable(item.icon)); icon.setColorFilter(active ? BRAND : WARNING); icon.setPadding(dp(11), dp(11), dp(11), dp(11)); icon.setBackground(round(active ? BRAND_SOFT : WARNING_SOFT, 22, 0, 0));
        row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(dp(14), 0, dp(10), 0);
        labels.addView(text(item.title, 15, INK, Typeface.BOLD), fullWrap(0));
        TextView description = text(item.description, 12, MUTED, Typeface.NORMAL); description.setLineSpacing(0f, 1.15f); labels.addView(description, fullWrap(dp(2)));
        // The status badge has three states. "Gerekmiyor" takes precedence over granted, and its
        // colors come from the same applicable/granted pair.
        String status = !item.applicable ? "Gerekmiyor" : item.granted ? "Açık" : "Kapalı";
        TextView badge = text(status, 11, item.applicable ? (item.granted ? SUCCESS : WARNING) : MUTED, Typeface.BOLD);
        badge.setPadding(dp(8), dp(2), dp(8), dp(3)); badge.setBackground(round(!item.applicable ? PAGE : item.granted ? SUCCESS_SOFT : WARNING_SOFT, 10, 0, 0));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); badgeParams.topMargin = dp(6); labels.addView(badge, badgeParams);
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        Switch toggle = new Switch(this); toggle.setChecked(active); toggle.setEnabled(item.applicable);
        toggle.setThumbTintList(new ColorStateList(new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} }, new int[]{ BRAND, Color.rgb(250, 250, 250) }));
        toggle.setTrackTintList(new ColorStateList(new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} }, new int[]{ Color.rgb(157, 190, 222), Color.rgb(203, 213, 225) }));
        toggle.setContentDescription(item.title + ": " + (item.granted ? "açık" : "kapalı"));
        if (item.applicable && item.action != null) {
            View.OnClickListener open = view -> { toggle.setChecked(active); item.action.run(); };
            toggle.setOnClickListener(open); row.setOnClickListener(open); row.setBackgroundResource(selectableBackground());
        }
        row.addView(toggle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return row;
    }
    /**
     * The notice button is always shown. Without an available notice it opens the placeholder in
     * non-required mode. Consent buttons appear only for available consents, each labelled with
     * its current stored status.
     */
    private void addPrivacyLinks() {
        TextView heading = text("GİZLİLİK", 12, MUTED, Typeface.BOLD); heading.setLetterSpacing(0.06f); page.addView(heading, fullWrap(dp(24)));
        JSONObject notice = documents.optJSONObject("notice"); Button notices = secondaryButton("KVKK Aydınlatma Metnini Görüntüle");
        notices.setOnClickListener(view -> showNotice(notice, false)); page.addView(notices, sized(dp(48), dp(8)));
        JSONArray consents = documents.optJSONArray("consents");
        for (int index = 0; consents != null && index < consents.length(); index++) {
            JSONObject consent = consents.optJSONObject(index);
            if (PrivacyPermissionsStore.available(consent)) {
                String decision = PrivacyPermissionsStore.decision(this, "explicit_consent", consent);
                Button button = secondaryButton(consent.optString("title", "Açık Rıza") + " · " + consentStatus(decision));
                button.setOnClickListener(view -> showConsent(consent)); page.addView(button, sized(dp(48), dp(8)));
            }
        }
    }

    /**
     * Resolves the theme's selectable background to a resource id, giving clickable rows the
     * platform touch feedback.
     */
    private int selectableBackground() { TypedValue value = new TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true); return value.resourceId; }
    /**
     * Looks a drawable up by name at runtime. getIdentifier returns 0 when no resource has that
     * name.
     */
    private int drawable(String name) { return getResources().getIdentifier(name, "drawable", getPackageName()); }
    /**
     * Any decision other than accepted or revoked, including an empty one and "declined", maps to
     * the not-given label.
     */
    private static String consentStatus(String decision) {
        return "accepted".equals(decision) ? "Rıza verildi" : "revoked".equals(decision) ? "Geri çekildi" : "Rıza verilmedi";
    }
    private Button secondaryButton(String text) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextColor(BRAND); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT_BOLD); button.setBackground(round(Color.WHITE, 12, 1, Color.rgb(205, 219, 233))); return button; }
    /**
     * Reuses the secondary button style with a large glyph and adds a content description so
     * screen readers announce an action instead of the symbol.
     */
    private Button iconButton(String text, String description) { Button button = secondaryButton(text); button.setTextSize(27); button.setContentDescription(description); button.setPadding(0, 0, 0, dp(3)); return button; }
    private TextView text(String value, int sp, int color, int style) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setTypeface(Typeface.DEFAULT, style); return view; }
    private LinearLayout.LayoutParams fullWrap(int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = top; return params; }
    private LinearLayout.LayoutParams sized(int height, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, height); params.topMargin = top; return params; }
    /**
     * Radius and stroke are given in dp and converted here. A stroke width of 0 skips the border
     * entirely.
     */
    private GradientDrawable round(int color, int radius, int strokeDp, int strokeColor) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor); return drawable; }
    /**
     * Converts dp to pixels with rounding. For example, 44dp at density 2.75 gives 121px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Immutable snapshot of one checklist row taken when showPermissions builds it. A null action
     * leaves the row without a click handler.
     */
    private static final class PermissionItem {
        final String icon, title, description; final boolean granted, applicable; final Runnable action;
        PermissionItem(String icon, String title, String description, boolean granted, boolean applicable, Runnable action) {
            this.icon = icon; this.title = title; this.description = description; this.granted = granted; this.applicable = applicable; this.action = action;
        }
    }
}
