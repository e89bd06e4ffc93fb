/*
 * Checks a release server for a newer build of this app, stores the offer as a pending update in
 * private shared preferences, and shows it as an in-app dialog or, with no visible activity, as a
 * notification. Accepting downloads the APK, checks its size and SHA-256, and hands it to
 * PackageInstaller, with the "install unknown apps" permission round trip kept in preferences so a
 * later resume can pick it up. The entry points are checkBeforeLicense at startup, which holds
 * back a continuation Runnable, onForeground and onStopped for the visible activity,
 * checkManually, and performBackgroundCheck from the periodic worker. Network and file work runs
 * one task at a time on a single-thread executor, and UI work is posted to the main looper. Static
 * atomic flags stop checks or downloads from overlapping, and runContinuation hands out the stored
 * continuation at most once.
 */
package com.valmetec.sets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and static methods; the private constructor prevents instances, so every
 * caller shares the same flags, dialogs and continuation for the whole process.
 */
final class AppUpdateManager {
    private static final String PREFS = "sets_update_state";
    private static final String UNIQUE_PERIODIC_WORK = "sets_periodic_update_check";
    /**
     * Foreground checks are skipped if another check started less than 30 minutes earlier; the
     * startup path passes ignoreCooldown and is not held back by this.
     */
    private static final long FOREGROUND_CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(30);
    /**
     * The same 12-hour window is used for two things: pausing the prompt after "later" and
     * limiting repeat notifications for one version.
     */
    private static final long REMIND_INTERVAL_MS = TimeUnit.HOURS.toMillis(12);
    private static final String LATEST_URL =
        "https://updates.example/latest.json?app=com.valmetec.sets";
    /**
     * Written when a check starts, not when it succeeds, so a failed request also starts the
     * 30-minute cooldown.
     */
    private static final String KEY_LAST_CHECK = "last_check_started_at";
    /**
     * Stores the JSON produced by UpdateInfo.toJson; readPending parses it back and removes it if
     * it is corrupt.
     */
    private static final String KEY_PENDING = "pending_update";
    private static final String KEY_DISMISSED_VERSION = "dismissed_version_code";
    private static final String KEY_DISMISSED_AT = "dismissed_at";
    private static final String KEY_NOTIFIED_VERSION = "notified_version_code";
    private static final String KEY_NOTIFIED_AT = "notified_at";
    /**
     * The path and version of the last verified APK; reusableDownloadedApk reuses the file only
     * when the version matches and the file hash still verifies.
     */
    private static final String KEY_DOWNLOADED_PATH = "downloaded_apk_path";
    private static final String KEY_DOWNLOADED_VERSION = "downloaded_version_code";
    /**
     * Set when an install must wait for the user to grant the install permission or for an
     * activity to come to the foreground; resumePendingInstallIfAllowed reads and clears it.
     */
    private static final String KEY_WAITING_INSTALL_PERMISSION = "waiting_install_permission";
    /**
     * Records whether the permission dialog was actually shown, so a resume can tell "never asked"
     * from "asked and refused".
     */
    private static final String KEY_INSTALL_PERMISSION_ASKED = "install_permission_asked";
    private static final String UPDATE_CHANNEL = "sets_updates";
    private static final int UPDATE_NOTIFICATION_ID = 8801;
    /**
     * Extra put on the notification's intent to LicenseActivity, so the notification can ask for
     * the update dialog to be opened.
     */
    static final String EXTRA_OPEN_UPDATE = "openAppUpdate";
    /**
     * How long startup waits for the metadata before running the continuation anyway.
     */
    private static final long STARTUP_CHECK_TIMEOUT_MS = 6_000L;
    private static final int BRAND = 0xff0e5599;
    private static final int INK = 0xff17232e;
    private static final int MUTED = 0xff5d6b78;

    /**
     * A single worker thread, so fetches and downloads run one after another: a check queued while
     * a download runs starts only when the download ends.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper, used to move results from the worker back onto the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards against enqueuing the periodic work more than once per process; the KEEP policy keeps
     * the work unique across processes.
     */
    private static final AtomicBoolean PERIODIC_WORK_SCHEDULED = new AtomicBoolean(false);
    /**
     * Lets checkBeforeLicense and checkOnStartup share one startup check, whichever runs first.
     */
    private static final AtomicBoolean STARTUP_CHECKED = new AtomicBoolean(false);
    /**
     * True while checkForUpdates has a fetch queued or running; it is reset in that task's finally
     * block.
     */
    private static final AtomicBoolean CHECK_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * True from the moment beginUpdate starts until its task ends, whether the task succeeds,
     * fails or is cancelled.
     */
    private static final AtomicBoolean DOWNLOAD_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * Set by the progress dialog's cancel button and polled once per buffer by the download loop.
     */
    private static final AtomicBoolean DOWNLOAD_CANCELLED = new AtomicBoolean(false);
    /**
     * Weak references let static fields point at activities without keeping a finished activity in
     * memory.
     */
    private static WeakReference<Activity> foregroundActivity = new WeakReference<>(null);
    private static WeakReference<Activity> updateDialogActivity = new WeakReference<>(null);
    private static WeakReference<Activity> progressDialogActivity = new WeakReference<>(null);
    /**
     * Static dialog references let onStopped and the dismiss listeners close or forget a dialog
     * that belongs to a stopping activity.
     */
    private static AlertDialog updateDialog;
    private static AlertDialog progressDialog;
    /**
     * The progress views are only valid while the progress dialog is open; its dismiss listener
     * sets them to null, and updateDownloadProgress then ignores updates.
     */
    private static ProgressBar downloadProgress;
    private static TextView downloadStatus;
    /**
     * The next startup step waiting on the update flow; runContinuation clears it before posting,
     * so it runs at most once.
     */
    private static Runnable continuation;
    /**
     * Set only when the settings screen is opened while a continuation is waiting, so
     * onSplashResumed knows it must resume the startup flow.
     */
    private static boolean returningFromInstallSettings;

    private AppUpdateManager() {
    }

    /**
     * Enqueues a 6-hour check that runs only on a connected network; calling it again in the same
     * process does nothing.
     */
    static void schedulePeriodicChecks(Context context) {
        if (!PERIODIC_WORK_SCHEDULED.compareAndSet(false, true)) return;
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
            AppUpdateWorker.class, 6, TimeUnit.HOURS).setConstraints(constraints).build();
        // The application context is used so WorkManager does not hold on to the calling activity.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** Checks for a newer version before the license step; continues after a timeout or when none is offered. */
    static void checkBeforeLicense(Activity activity, Runnable nextStep) {
        // Records the activity and next step before any early return, so later install or dialog
        // paths can resume the flow through runContinuation.
        schedulePeriodicChecks(activity);
        foregroundActivity = new WeakReference<>(activity);
        continuation = nextStep;
        // Marks the startup check as done so a later checkOnStartup does not fetch a second time.
        STARTUP_CHECKED.set(true);
        // When a waiting install resumes here, the installer path calls runContinuation itself, so
        // no timeout or fetch is started.
        if (resumePendingInstallIfAllowed(activity)) return;
        // Whichever finishes first, the 6-second timeout or the fetch result, claims this flag;
        // the loser does nothing. For example, a fetch that takes 8 seconds still saves the
        // pending update, but startup has already continued, and the saved offer can be prompted
        // later from onForeground.
        AtomicBoolean resolved = new AtomicBoolean(false);
        MAIN.postDelayed(() -> {
            if (resolved.compareAndSet(false, true)) runContinuation();
        }, STARTUP_CHECK_TIMEOUT_MS);
        EXECUTOR.execute(() -> {
            UpdateInfo info = null;
            try {
                UpdateInfo latest = fetchLatest();
                long installed = installedVersionCode(activity);
                if (latest.versionCode > installed) {
                    savePending(activity, latest);
                    info = latest;
                } else {
                    // When no newer build exists, stale pending metadata and already installed
                    // downloads are dropped.
                    clearInstalledState(activity, installed);
                }
            } catch (Exception ignored) {
                // Startup must remain available when the update endpoint is temporarily unavailable.
            }
            // Copied into a final local so the main-thread lambda can capture it.
            UpdateInfo result = info;
            MAIN.post(() -> {
                if (!resolved.compareAndSet(false, true)) return;
                // A version dismissed in the last 12 hours lets startup continue without a prompt.
                if (result != null && isUsable(activity) && !recentlyDismissed(activity, result.versionCode)) {
                    // Accepting does not continue here: beginUpdate and the install paths call
                    // runContinuation when they finish, fail or are cancelled.
                    AlertDialog dialog = updateDialog = buildUpdateDialog(activity, result,
                        () -> beginUpdate(activity),
                        () -> {
                            rememberDismissal(activity, result.versionCode);
                            runContinuation();
                        });
                    updateDialogActivity = new WeakReference<>(activity);
                    dialog.show();
                } else runContinuation();
            });
        });
    }
    /**
     * Clears the field before posting, so a second call before the first has run finds null and
     * does nothing; posting delays the step until the current main-thread callback returns.
     */
    private static void runContinuation() {
        Runnable next = continuation;
        continuation = null;
        if (next != null) MAIN.post(next);
    }

    /**
     * True only for the same version dismissed within 12 hours. Example: dismissed at 09:00, asked
     * again at 15:00 gives 6 h < 12 h and true; at 22:00 it gives 13 h and false; any other
     * version gives false.
     */
    private static boolean recentlyDismissed(Context context, long versionCode) {
        SharedPreferences prefs = prefs(context);
        return prefs.getLong(KEY_DISMISSED_VERSION, -1) == versionCode
            && System.currentTimeMillis() - prefs.getLong(KEY_DISMISSED_AT, 0) < REMIND_INTERVAL_MS;
    }

    /**
     * The compare-and-set lets only the first startup call fetch, and it skips the foreground
     * cooldown.
     */
    static void checkOnStartup(Activity activity) {
        schedulePeriodicChecks(activity);
        if (!STARTUP_CHECKED.compareAndSet(false, true)) return;
        checkForUpdates(activity.getApplicationContext(), true);
    }

    /**
     * A waiting install takes priority; otherwise a saved offer is prompted at once, and a new
     * fetch starts if the cooldown allows.
     */
    static void onForeground(Activity activity, boolean dialogRequested) {
        foregroundActivity = new WeakReference<>(activity);
        if (resumePendingInstallIfAllowed(activity)) return;
        postPendingPrompt(activity, dialogRequested);
        checkForUpdates(activity.getApplicationContext(), false);
    }

    /**
     * Does nothing unless the user left for the install-permission settings while a continuation
     * was waiting; if the install cannot resume, startup goes on.
     */
    static void onSplashResumed(Activity activity) {
        if (!returningFromInstallSettings) return;
        returningFromInstallSettings = false;
        foregroundActivity = new WeakReference<>(activity);
        if (!resumePendingInstallIfAllowed(activity)) runContinuation();
    }

    /**
     * A user-started check: it reports every outcome with a toast and bypasses both the cooldown
     * and the dismissal pause.
     */
    static void checkManually(Activity activity) {
        foregroundActivity = new WeakReference<>(activity);
        // Checking during a download would only queue behind it on the single worker, so the user
        // is told instead.
        if (DOWNLOAD_IN_FLIGHT.get()) {
            Toast.makeText(activity, "Güncelleme zaten indiriliyor.", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "Güncellemeler denetleniyor...", Toast.LENGTH_SHORT).show();
        // The application context is used for toasts posted after the activity may have finished.
        Context appContext = activity.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                UpdateInfo latest = fetchLatest();
                long installed = installedVersionCode(appContext);
                if (latest.versionCode <= installed) {
                    clearInstalledState(appContext, installed);
                    MAIN.post(() -> Toast.makeText(appContext,
                        "Uygulamanız güncel (sürüm " + installedVersionName(appContext) + ").",
                        Toast.LENGTH_LONG).show());
                    return;
                }
                savePending(appContext, latest);
                MAIN.post(() -> {
                    if (!isUsable(activity)) return;
                    // MainActivity can refuse dialogs, for example while its own work is in
                    // progress, and the user is asked to try again later.
                    if (activity instanceof MainActivity && !((MainActivity) activity).canShowUpdateDialog()) {
                        Toast.makeText(appContext, "Yeni sürüm var. Devam eden işlem bitince tekrar deneyin.",
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // dialogRequested is true here, so the prompt shows even for a version
                    // dismissed within the last 12 hours.
                    showPendingUpdate(activity, true);
                });
            } catch (Exception ignored) {
                MAIN.post(() -> Toast.makeText(appContext,
                    "Güncelleme denetlenemedi. İnternet bağlantınızı kontrol edip tekrar deneyin.",
                    Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Closes only the dialogs created for this activity; a running download continues, and because
     * dismissing the progress dialog clears the progress views, its updates are then dropped.
     */
    static void onStopped(Activity activity) {
        if (foregroundActivity.get() == activity) foregroundActivity.clear();
        if (updateDialogActivity.get() == activity && updateDialog != null) {
            updateDialog.dismiss(); updateDialog = null; updateDialogActivity.clear();
        }
        if (progressDialogActivity.get() == activity && progressDialog != null) {
            progressDialog.dismiss(); progressDialog = null; progressDialogActivity.clear();
        }
    }

    /**
     * Exceptions from the fetch propagate to the caller; when an activity is usable the in-app
     * prompt is used instead of a notification.
     */
    static void performBackgroundCheck(Context context) throws Exception {
        UpdateInfo latest = fetchLatest();
        long installed = installedVersionCode(context);
        if (latest.versionCode <= installed) { clearInstalledState(context, installed); return; }
        savePending(context, latest);
        Activity activity = foregroundActivity.get();
        if (isUsable(activity)) { postPendingPrompt(activity, false); return; }
        // shouldNotify records the notification time itself, so at most one notification per
        // version goes out every 12 hours.
        if (shouldNotify(context, latest.versionCode)) notifyUpdate(context, latest, false);
    }

    /**
     * Shared by the startup and foreground paths; it runs on the worker and only saves and
     * prompts, never downloads.
     */
    private static void checkForUpdates(Context context, boolean ignoreCooldown) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // Example: last check at 10:00 and now 10:20 gives 20 min < 30 min, so nothing happens.
        if (!ignoreCooldown && now - prefs.getLong(KEY_LAST_CHECK, 0) < FOREGROUND_CHECK_INTERVAL_MS) return;
        // Only one such check can be queued at a time; the timestamp is written only after this
        // flag is won.
        if (!CHECK_IN_FLIGHT.compareAndSet(false, true)) return;
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply();
        EXECUTOR.execute(() -> {
            try {
                UpdateInfo latest = fetchLatest();
                long installed = installedVersionCode(context);
                if (latest.versionCode > installed) {
                    savePending(context, latest);
                    Activity activity = foregroundActivity.get();
                    // The activity is read again after the fetch because it may have changed or
                    // stopped in the meantime.
                    if (isUsable(activity)) postPendingPrompt(activity, false);
                } else clearInstalledState(context, installed);
            } catch (Exception ignored) {
            } finally { CHECK_IN_FLIGHT.set(false); }
        });
    }

    /**
     * View.postDelayed runs the prompt on the main thread even when called from the worker. After
     * the 250 ms delay, showPendingUpdate requires window focus unless dialogRequested is set.
     */
    private static void postPendingPrompt(Activity activity, boolean dialogRequested) {
        activity.getWindow().getDecorView().postDelayed(
            () -> showPendingUpdate(activity, dialogRequested), 250);
    }

    /**
     * The prompt is skipped while a download runs, while the host activity refuses dialogs, or
     * while one is already showing. dialogRequested also bypasses the focus check and the
     * 12-hour dismissal pause.
     */
    private static void showPendingUpdate(Activity activity, boolean dialogRequested) {
        if (!isUsable(activity) || (!dialogRequested && !activity.hasWindowFocus())
            || DOWNLOAD_IN_FLIGHT.get()
            || (activity instanceof MainActivity && !((MainActivity) activity).canShowUpdateDialog())
            || (activity instanceof LicenseActivity && !((LicenseActivity) activity).canShowUpdateDialog())
            || (updateDialog != null && updateDialog.isShowing())) return;
        // The offer is read again from preferences rather than passed in, so a pending version
        // that is already installed is never shown.
        UpdateInfo info = readPending(activity);
        if (info == null || info.versionCode <= installedVersionCode(activity)) return;
        SharedPreferences prefs = prefs(activity);
        // The same 12-hour rule as recentlyDismissed, applied only when the user did not ask for
        // the dialog.
        if (!dialogRequested && prefs.getLong(KEY_DISMISSED_VERSION, -1) == info.versionCode
            && System.currentTimeMillis() - prefs.getLong(KEY_DISMISSED_AT, 0) < REMIND_INTERVAL_MS) return;
        // A one-element array lets the lambdas set the flag even though captured locals must be
        // effectively final.
        boolean[] answered = new boolean[1];
        AlertDialog dialog = buildUpdateDialog(activity, info,
            () -> { answered[0] = true; beginUpdate(activity); },
            () -> { answered[0] = true; rememberDismissal(activity, info.versionCode); });
        // This replaces the cancel listener installed by buildUpdateDialog, so a back-press
        // records the dismissal unless a button was already pressed.
        dialog.setOnCancelListener(cancel -> { if (!answered[0]) rememberDismissal(activity, info.versionCode); });
        // References are cleared only if they still point at this dialog, so a newer dialog stored
        // in the meantime is left alone.
        dialog.setOnDismissListener(closed -> {
            if (updateDialog == dialog) updateDialog = null;
            if (updateDialogActivity.get() == activity) updateDialogActivity.clear();
        });
        updateDialog = dialog;
        updateDialogActivity = new WeakReference<>(activity);
        dialog.show();
    }

    /**
     * Builds the prompt view in code from the release metadata; each button dismisses the dialog
     * before running its callback, so callbacks may open other dialogs.
     */
    private static AlertDialog buildUpdateDialog(Activity activity, UpdateInfo info,
                                                 Runnable accepted, Runnable dismissed) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(density, 24), px(density, 26), px(density, 24), px(density, 20));
        panel.setBackground(rounded(Color.WHITE, px(density, 18), 0, 0));

        ImageView icon = new ImageView(activity);
        // The drawable is looked up by name at run time rather than through a generated resource
        // constant.
        icon.setImageResource(activity.getResources().getIdentifier(
            "ic_perm_update", "drawable", activity.getPackageName()));
        icon.setColorFilter(BRAND);
        icon.setPadding(px(density, 13), px(density, 13), px(density, 13), px(density, 13));
        icon.setBackground(rounded(Color.rgb(232, 241, 250), px(density, 28), 0, 0));
        panel.addView(icon, new LinearLayout.LayoutParams(px(density, 56), px(density, 56)));

        TextView title = dialogText(activity, "Yeni sürüm hazır", 21, INK, Typeface.BOLD);
        panel.addView(title, wrap(px(density, 16)));

        TextView intro = dialogText(activity,
            "SETS için yeni bir sürüm yayınlandı. Daha kararlı ve güvenli bir kullanım için güncellemeyi şimdi yüklemenizi öneririz.",
            14, MUTED, Typeface.NORMAL);
        intro.setLineSpacing(0f, 1.2f);
        panel.addView(intro, wrap(px(density, 8)));

        LinearLayout versions = new LinearLayout(activity);
        versions.setOrientation(LinearLayout.HORIZONTAL);
        versions.setPadding(px(density, 14), px(density, 12), px(density, 14), px(density, 12));
        versions.setBackground(rounded(Color.rgb(244, 247, 251), px(density, 12), 0, 0));
        // Both version columns have weight 1 and zero width, so they share the remaining row width
        // equally around the fixed 32dp arrow.
        versions.addView(versionColumn(activity, "Yüklü sürüm", installedVersionName(activity), MUTED),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = dialogText(activity, "→", 20, MUTED, Typeface.NORMAL);
        arrow.setGravity(Gravity.CENTER);
        versions.addView(arrow, new LinearLayout.LayoutParams(px(density, 32), LinearLayout.LayoutParams.MATCH_PARENT));
        versions.addView(versionColumn(activity, "Yeni sürüm", info.versionName, BRAND),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(versions, wrap(px(density, 16)));

        // The notes pass through formatReleaseNotes, so the text always has at least one bullet.
        String notes = formatReleaseNotes(info.releaseNotes);
        TextView notesTitle = dialogText(activity, "Bu sürümde neler var?", 13, INK, Typeface.BOLD);
        panel.addView(notesTitle, wrap(px(density, 16)));
        TextView notesText = dialogText(activity, notes, 13, MUTED, Typeface.NORMAL);
        notesText.setLineSpacing(0f, 1.2f);
        // Long notes are cut at 12 lines so the buttons stay on screen.
        notesText.setMaxLines(12);
        panel.addView(notesText, wrap(px(density, 4)));

        TextView safeNote = dialogText(activity,
            "Güncelleme sırasında lisans bilgileriniz ve kayıtlı verileriniz korunur.",
            12, MUTED, Typeface.NORMAL);
        panel.addView(safeNote, wrap(px(density, 14)));

        Button primary = new Button(activity);
        primary.setText("Şimdi Güncelle");
        primary.setAllCaps(false);
        primary.setTextSize(15);
        primary.setTypeface(Typeface.DEFAULT_BOLD);
        primary.setTextColor(Color.WHITE);
        primary.setBackground(rounded(BRAND, px(density, 12), 0, 0));
        panel.addView(primary, sized(px(density, 50), px(density, 20)));

        Button skip = new Button(activity);
        skip.setText("Daha Sonra");
        skip.setAllCaps(false);
        skip.setTextSize(14);
        skip.setTypeface(Typeface.DEFAULT_BOLD);
        skip.setTextColor(BRAND);
        skip.setBackground(rounded(Color.TRANSPARENT, px(density, 12), px(density, 1), Color.rgb(205, 219, 233)));
        panel.addView(skip, sized(px(density, 46), px(density, 8)));

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setView(panel).create();
        // Touching outside is disabled, so only the buttons or the back key close the prompt.
        dialog.setCanceledOnTouchOutside(false);
        // Stops a back-press that follows a button press from running the dismissed callback a
        // second time.
        boolean[] buttonPressed = new boolean[1];
        primary.setOnClickListener(view -> { buttonPressed[0] = true; dialog.dismiss(); accepted.run(); });
        skip.setOnClickListener(view -> { buttonPressed[0] = true; dialog.dismiss(); dismissed.run(); });
        dialog.setOnCancelListener(cancel -> { if (!buttonPressed[0]) { buttonPressed[0] = true; dismissed.run(); } });
        // The window background is cleared once shown, so the rounded white panel is not drawn on
        // the default dialog frame.
        dialog.setOnShowListener(shown -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
        return dialog;
    }

    /**
     * Accepts notes as an array or a plain string. Example: ["Fix A", "", " B "] gives "Fix A\nB";
     * blank entries are skipped and a missing key gives "".
     */
    private static String readReleaseNotes(JSONObject source) {
        JSONArray array = source.optJSONArray("releaseNotes");
        if (array == null) return source.optString("releaseNotes", "");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String note = array.optString(i, "").trim();
            if (note.isEmpty()) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append(note);
        }
        return builder.toString();
    }

    /**
     * Splits on LF or CRLF, strips leading bullets and keeps only lines that are not
     * release-process notes. Example: "- Fix crash\r\n* Faster sync\nbuild.apk" gives "•  Fix
     * crash\n•  Faster sync"; if nothing remains, a generic line is used.
     */
    private static String formatReleaseNotes(String value) {
        StringBuilder builder = new StringBuilder();
        String[] parts = (value == null ? "" : value).split("\\r?\\n");
        for (String part : parts) {
            // Removes any run of leading whitespace, bullet, asterisk or hyphen characters, so
            // input bullets do not double up with the added one.
            String clean = part.replaceFirst("^[\\s•*\\-]+", "").trim();
            if (clean.isEmpty() || isTechnicalNote(clean)) continue;
            if (builder.length() > 0) builder.append('\n');
            builder.append("•  ").append(clean);
        }
        if (builder.length() == 0) return "•  Performans iyileştirmeleri ve hata düzeltmeleri.";
        return builder.toString();
    }

    private static boolean isTechnicalNote(String value) {
        String lower = value.toLowerCase(new Locale("tr", "TR"));
        // Release-process lines are kept out of the update prompt.
        return lower.contains("releases") || lower.contains("semantic version")
            || lower.contains("klasor") || lower.contains("klasör")
            || lower.contains("dagitim paketi") || lower.contains("dağıtım paketi")
            || lower.contains("otomatik secildi") || lower.contains("otomatik seçildi")
            || lower.contains(".apk");
    }

    /**
     * One column: a small muted label over a larger bold value in the given color.
     */
    private static LinearLayout versionColumn(Activity activity, String label, String value, int valueColor) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(dialogText(activity, label, 11, MUTED, Typeface.NORMAL), wrap(0));
        column.addView(dialogText(activity, value, 16, valueColor, Typeface.BOLD), wrap(0));
        return column;
    }

    private static TextView dialogText(Activity activity, String value, int sp, int color, int style) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setTypeface(Typeface.DEFAULT, style);
        return text;
    }

    /**
     * Full width and content height, with a top margin in pixels.
     */
    private static LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Full width with a fixed pixel height, used for the buttons.
     */
    private static LinearLayout.LayoutParams sized(int height, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * The outline is drawn only for a positive stroke width, so passing 0 gives a fill-only shape.
     */
    private static GradientDrawable rounded(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        if (strokeWidth > 0) shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    /**
     * Converts dp to pixels with rounding. Example: 24 dp at density 2.75 is 66 px.
     */
    private static int px(float density, int dp) {
        return Math.round(dp * density);
    }

    /**
     * Overwrites any earlier dismissal, so only the most recently dismissed version is paused.
     */
    private static void rememberDismissal(Context context, long versionCode) {
        prefs(context).edit()
            .putLong(KEY_DISMISSED_VERSION, versionCode)
            .putLong(KEY_DISMISSED_AT, System.currentTimeMillis()).apply();
    }

    /**
     * Fetches the metadata again instead of trusting the saved offer, so the download uses the
     * current URL, size and hash.
     */
    private static void beginUpdate(Activity activity) {
        // A second accept while a download runs does nothing.
        if (!DOWNLOAD_IN_FLIGHT.compareAndSet(false, true)) return;
        // Clears a cancel left over from an earlier download before the new one starts.
        DOWNLOAD_CANCELLED.set(false);
        showDownloadDialog(activity);
        EXECUTOR.execute(() -> {
            File downloaded = null;
            try {
                UpdateInfo info = fetchLatest();
                long installed = installedVersionCode(activity);
                // The server now reports nothing newer, so the dialog closes and startup goes on.
                if (info.versionCode <= installed) {
                    MAIN.post(() -> { dismissDownloadDialog();
                        Toast.makeText(activity, "Uygulamanız zaten güncel.", Toast.LENGTH_LONG).show();
                        runContinuation(); });
                    return;
                }
                savePending(activity, info);
                // A verified earlier download for the same version skips the network transfer.
                downloaded = reusableDownloadedApk(activity, info);
                if (downloaded == null) downloaded = downloadApk(activity.getApplicationContext(), info);
                // The file is recorded before the cancel check, so even a cancelled but finished
                // download can be reused next time.
                prefs(activity).edit()
                    .putString(KEY_DOWNLOADED_PATH, downloaded.getAbsolutePath())
                    .putLong(KEY_DOWNLOADED_VERSION, info.versionCode).apply();
                // Cancelled after the transfer finished: the cancel button has already continued
                // the flow, so the verified file is only recorded for reuse and nothing is shown.
                if (DOWNLOAD_CANCELLED.get()) return;
                // Copied into a final local for the main-thread lambda.
                File ready = downloaded;
                MAIN.post(() -> {
                    dismissDownloadDialog();
                    Activity current = foregroundActivity.get();
                    // The activity that accepted may be gone, so the current foreground one is
                    // used if it is still usable.
                    if (isUsable(current)) requestInstall(current, ready);
                    else {
                        // With no foreground activity, the waiting flag makes the next
                        // onForeground or checkBeforeLicense resume the install; the permission
                        // has not been asked for yet. The notification uses the downloaded text.
                        prefs(activity).edit().putBoolean(KEY_WAITING_INSTALL_PERMISSION, true)
                            .putBoolean(KEY_INSTALL_PERMISSION_ASKED, false).apply();
                        notifyUpdate(activity.getApplicationContext(), info, true);
                        runContinuation();
                    }
                });
            } catch (DownloadCancelledException cancelled) {
                // The cancel button has already dismissed the dialog and resumed the flow.
            } catch (Exception error) {
                MAIN.post(() -> {
                    dismissDownloadDialog();
                    Activity current = foregroundActivity.get();
                    if (isUsable(current)) {
                        Toast.makeText(current,
                            "Güncelleme indirilemedi. İnternet bağlantınızı kontrol edip daha sonra tekrar deneyin.",
                            Toast.LENGTH_LONG).show();
                    }
                    runContinuation();
                });
            } finally {
                // Cleared last so a new beginUpdate cannot start while this task is still writing
                // state.
                DOWNLOAD_IN_FLIGHT.set(false);
                if (DOWNLOAD_CANCELLED.get() && downloaded != null && downloaded.getName().endsWith(".part")) downloaded.delete();
            }
        });
    }

    /**
     * Returns the cached APK only if the recorded version matches, the path resolves inside the
     * updates directory, the size matches and the SHA-256 matches; any failed check gives null and
     * a fresh download.
     */
    private static File reusableDownloadedApk(Context context, UpdateInfo info) throws Exception {
        SharedPreferences prefs = prefs(context);
        if (prefs.getLong(KEY_DOWNLOADED_VERSION, -1) != info.versionCode) return null;
        File cached = trustedUpdateFile(context, prefs.getString(KEY_DOWNLOADED_PATH, null));
        if (cached == null || !cached.isFile()) return null;
        if (info.fileSize > 0 && cached.length() != info.fileSize) return null;
        return info.sha256.equalsIgnoreCase(sha256(cached)) ? cached : null;
    }

    /**
     * Streams into a ".part" file while hashing the same bytes, then checks size and hash and
     * renames the file to ".apk"; on every failure the temporary file is deleted before throwing.
     */
    private static File downloadApk(Context context, UpdateInfo info) throws Exception {
        File directory = new File(context.getFilesDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Update directory could not be created");
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, so
        // the version cannot change the directory. Example: "2.1 beta/3" becomes "2.1_beta_3".
        String safeVersion = info.versionName.replaceAll("[^A-Za-z0-9._-]", "_");
        File temporary = new File(directory,
            "SETS-v" + safeVersion + ".apk.part");
        File destination = new File(directory,
            "SETS-v" + safeVersion + ".apk");
        // A leftover partial file from an earlier run is removed before writing.
        if (temporary.exists() && !temporary.delete()) throw new IOException("Old partial update could not be removed");

        HttpURLConnection connection = openHttps(info.apkUrl);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The metadata size is preferred; the header length is used only if that size is not
        // positive, and it can be -1 when unknown.
        long expected = info.fileSize > 0 ? info.fileSize : connection.getContentLengthLong();
        long total = 0;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            long lastProgress = 0;
            while ((count = input.read(buffer)) != -1) {
                // Cancel is seen only between buffers; the resulting exception goes through the
                // catch below, which deletes the partial file.
                if (DOWNLOAD_CANCELLED.get()) throw new DownloadCancelledException();
                output.write(buffer, 0, count);
                digest.update(buffer, 0, count);
                total += count;
                long now = System.currentTimeMillis();
                // Progress is posted at most every 200 ms to avoid flooding the main thread.
                if (now - lastProgress >= 200) {
                    updateDownloadProgress(total, expected);
                    lastProgress = now;
                }
            }
            // Forces the bytes to disk before the file is verified and renamed.
            output.getFD().sync();
        } catch (Exception error) {
            temporary.delete();
            throw error;
        } finally {
            connection.disconnect();
        }

        // Example: metadata size 10,485,760 and 10,485,000 bytes received gives a mismatch and the
        // partial file is deleted.
        if (info.fileSize > 0 && total != info.fileSize) {
            temporary.delete();
            throw new IOException("APK size mismatch");
        }
        String actualHash = hex(digest.digest());
        if (!info.sha256.equalsIgnoreCase(actualHash)) {
            temporary.delete();
            throw new IOException("APK hash mismatch");
        }
        // An older file with the same name is removed first, so the rename can succeed.
        if (destination.exists() && !destination.delete()) {
            temporary.delete();
            throw new IOException("Old update could not be replaced");
        }
        if (!temporary.renameTo(destination)) {
            temporary.delete();
            throw new IOException("Verified APK could not be finalized");
        }
        // A final update shows 100% when the size is known.
        updateDownloadProgress(total, expected);
        return destination;
    }

    /**
     * The bar starts indeterminate and becomes a percentage at the first update with a known
     * total; back-press is disabled, so "cancel" is the only exit.
     */
    private static void showDownloadDialog(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 24);
        content.setPadding(pad, pad / 2, pad, 0);
        downloadStatus = new TextView(activity);
        downloadStatus.setText("Güncelleme hazırlanıyor...");
        downloadStatus.setTextSize(14);
        content.addView(downloadStatus, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        downloadProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        downloadProgress.setIndeterminate(true);
        downloadProgress.setMax(100);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = pad / 2;
        content.addView(downloadProgress, progressParams);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Güncelleme indiriliyor").setView(content)
            .setNegativeButton("Vazgeç", (cancel, which) -> {
                DOWNLOAD_CANCELLED.set(true);
                // Cancelling also pauses the prompt for that version for 12 hours.
                rememberPendingDismissal(activity);
                runContinuation();
            }).setCancelable(false).create();
        // Clearing the progress views here also covers dismissal from onStopped, so later progress
        // posts are ignored.
        dialog.setOnDismissListener(closed -> {
            if (progressDialog == dialog) progressDialog = null;
            if (progressDialogActivity.get() == activity) progressDialogActivity.clear();
            downloadProgress = null; downloadStatus = null;
        });
        progressDialog = dialog;
        progressDialogActivity = new WeakReference<>(activity);
        dialog.show();
    }

    /**
     * Runs on the main thread. Example: 3,145,728 of 10,485,760 bytes gives 30%; the doubled
     * percent sign in the format prints a literal '%' before the number.
     */
    private static void updateDownloadProgress(long loaded, long total) {
        MAIN.post(() -> {
            if (downloadProgress == null || downloadStatus == null) return;
            if (total > 0) {
                // Capped at 100 in case more bytes arrive than the expected total.
                int percent = (int) Math.min(100, loaded * 100 / total);
                downloadProgress.setIndeterminate(false);
                downloadProgress.setProgress(percent);
                downloadStatus.setText(String.format(Locale.US, "İndiriliyor… %%%d", percent));
            } else {
                downloadProgress.setIndeterminate(true);
                downloadStatus.setText("Yeni sürüm indiriliyor…");
            }
        });
    }

    /**
     * Safe to call when no dialog is open; all four references end up null either way.
     */
    private static void dismissDownloadDialog() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null; progressDialogActivity.clear();
        downloadProgress = null; downloadStatus = null;
    }

    /**
     * Returns true only when the installer or the permission prompt was launched from here; they
     * then run the continuation themselves. Every false path clears the waiting flag, so the
     * permission prompt is not retried on each resume.
     */
    private static boolean resumePendingInstallIfAllowed(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (!prefs.getBoolean(KEY_WAITING_INSTALL_PERMISSION, false)) return false;
        // The stored path is accepted only if it resolves inside the app's updates directory.
        File pending = trustedUpdateFile(activity, prefs.getString(KEY_DOWNLOADED_PATH, null));
        if (pending == null || !pending.isFile()) {
            prefs.edit().putBoolean(KEY_WAITING_INSTALL_PERMISSION, false).apply();
            return false;
        }
        // The app-specific install permission exists only from Android O; older versions go
        // straight to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            prefs.edit().putBoolean(KEY_WAITING_INSTALL_PERMISSION, false).apply();
            // Never asked, as the download finished in the background: ask now.
            if (!prefs.getBoolean(KEY_INSTALL_PERMISSION_ASKED, true)) { requestInstall(activity, pending); return true; }
            // Permission still missing: stop waiting and point the user to the manual check.
            rememberPendingDismissal(activity);
            Toast.makeText(activity,
                "Kurulum izni verilmediği için güncelleme yüklenemedi. Hesap > Güncellemeleri Denetle ile tekrar deneyebilirsiniz.",
                Toast.LENGTH_LONG).show();
            return false;
        }
        // The flag is cleared before the installer starts, so the install is not repeated on the
        // next resume.
        prefs.edit().putBoolean(KEY_WAITING_INSTALL_PERMISSION, false).apply();
        launchInstaller(activity, pending);
        return true;
    }

    /**
     * Shows the permission explanation when the install permission is missing; otherwise it starts
     * the installer directly.
     */
    private static void requestInstall(Activity activity, File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle("Kurulum izni gerekli")
                .setMessage("Yeni sürümü yükleyebilmek için SETS'e \"Bilinmeyen uygulamaları yükle\" izni verilmelidir. Ayarlarda izni açıp uygulamaya döndüğünüzde kurulum kaldığı yerden devam eder.")
                .setPositiveButton("İzni Aç", (dialog, which) -> {
                    // Saved before leaving the app, so a resume after the settings screen finds
                    // the file and knows the user was already asked.
                    prefs(activity).edit().putString(KEY_DOWNLOADED_PATH, apk.getAbsolutePath())
                        .putBoolean(KEY_WAITING_INSTALL_PERMISSION, true).putBoolean(KEY_INSTALL_PERMISSION_ASKED, true).apply();
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                        // Only a waiting startup continuation needs onSplashResumed to resume it.
                        returningFromInstallSettings = continuation != null;
                    } catch (ActivityNotFoundException e) {
                        // The settings screen could not be opened, so the install stops waiting
                        // and startup goes on.
                        prefs(activity).edit().putBoolean(KEY_WAITING_INSTALL_PERMISSION, false).apply();
                        Toast.makeText(activity, "Kurulum izni ayarları açılamadı.", Toast.LENGTH_LONG).show();
                        runContinuation();
                    }
                })
                .setNegativeButton("Vazgeç", (dialog, which) -> { rememberPendingDismissal(activity); runContinuation(); })
                .setCancelable(false).show();
            return;
        }
        launchInstaller(activity, apk);
    }

    /**
     * Stages the APK in a PackageInstaller session and commits it; the result comes back later as
     * a broadcast to the receiver registered here.
     */
    private static void launchInstaller(Activity activity, File apk) {
        // Recorded first, so the prompt for this version stays away for 12 hours whatever the
        // install outcome.
        rememberPendingDismissal(activity);
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            session = installer.openSession(sessionId);
            try (FileInputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("sets_update", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024]; int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                session.fsync(output);
            }
            // The action is built from the package name and the intent is limited to this package,
            // so only this app's receiver gets the status.
            String action = activity.getPackageName() + ".INSTALL_STATUS";
            PendingIntent statusIntent = PendingIntent.getBroadcast(activity, sessionId,
                new Intent(action).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The receiver is registered before commit, so no status broadcast can arrive first.
            registerInstallReceiver(activity, action);
            session.commit(statusIntent.getIntentSender());
            session.close();
            // Startup continues right after commit; the install result is handled only by the
            // receiver.
            runContinuation();
        } catch (Exception error) {
            // A session that failed before commit is abandoned, so its staged data is dropped.
            if (session != null) try { session.abandon(); } catch (Exception ignored) {}
            Toast.makeText(activity,
                "Yükleme başlatılamadı: " + describeException(error)
                    + ". Hesap > Güncellemeleri Denetle ile tekrar deneyebilirsiniz.", Toast.LENGTH_LONG).show();
            runContinuation();
        }
    }

    /**
     * Registered on the application context so it outlives the activity; it stays registered
     * through the pending-user-action step and unregisters on the final status.
     */
    private static void registerInstallReceiver(Activity activity, String action) {
        Context app = activity.getApplicationContext();
        BroadcastReceiver[] receiver = new BroadcastReceiver[1];
        receiver[0] = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent userAction = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (userAction != null) {
                        // The confirm screen is launched from a non-activity context, which
                        // requires a new task.
                        userAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { app.startActivity(userAction); } catch (Exception error) {
                            Toast.makeText(app, "Kurulum onay ekranı açılamadı: " + describeException(error), Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
                try { context.unregisterReceiver(receiver[0]); } catch (Exception ignored) {}
                // A successful install shows nothing here; failures show the mapped reason plus
                // the installer's own message.
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    Toast.makeText(app, "Kurulum tamamlanamadı ("
                        + installFailureLabel(status)
                        + (message == null || message.isEmpty() ? "" : ": " + message)
                        + "). Hesap > Güncellemeleri Denetle ile tekrar deneyebilirsiniz.", Toast.LENGTH_LONG).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver[0], filter, Context.RECEIVER_NOT_EXPORTED);
        } else app.registerReceiver(receiver[0], filter);
    }

    /**
     * Maps known PackageInstaller failure codes to readable reasons; any other code is shown as a
     * number.
     */
    private static String installFailureLabel(int status) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "kullanıcı iptal etti";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "cihaz tarafından engellendi";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "çakışma";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "uyumsuz paket";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "geçersiz paket";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "depolama alanı yetersiz";
            default: return "kod " + status;
        }
    }

    /** Exception class name followed by its message, when there is one. */
    private static String describeException(Exception error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName()
            + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    /**
     * Reads the whole body into memory with a 512 KiB limit. Example: a body of 600 KiB throws
     * once the running total passes 524,288 bytes.
     */
    private static UpdateInfo fetchLatest() throws Exception {
        HttpURLConnection connection = openHttps(LATEST_URL);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int count, total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > 512 * 1024) throw new IOException("latest.json is too large");
                output.write(buffer, 0, count);
            }
            // The text is decoded as UTF-8 and fully checked by fromServerJson before any caller
            // sees it.
            return UpdateInfo.fromServerJson(new JSONObject(new String(
                output.toByteArray(), StandardCharsets.UTF_8)));
        } finally { connection.disconnect(); }
    }

    /**
     * Follows redirects by hand so each hop is checked for HTTPS; hop runs 0 to 5, so at most five
     * redirects are followed before the error below.
     */
    private static HttpURLConnection openHttps(String address) throws Exception {
        URL url = new URL(address);
        for (int hop = 0; hop <= 5; hop++) {
            if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IOException("Only HTTPS update URLs are allowed");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000); connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive, */*");
            // Uncompressed transfer keeps the byte count and hash checks on the raw file.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "SETS-Android-Updater");
            int code = connection.getResponseCode();
            // 307 and 308 have no named constants in HttpURLConnection, so they are listed as
            // numbers.
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String target = connection.getHeaderField("Location"); connection.disconnect();
                if (target == null || target.trim().isEmpty()) throw new IOException("Invalid update redirect");
                // Relative Location values are resolved against the current URL.
                url = new URL(url, target); continue;
            }
            // Any other non-2xx status closes the connection and fails.
            if (code < 200 || code >= 300) { connection.disconnect(); throw new IOException("Update server returned HTTP " + code); }
            return connection;
        }
        throw new IOException("Too many update redirects");
    }

    /**
     * Overwrites any earlier offer; only the latest newer version is kept.
     */
    private static void savePending(Context context, UpdateInfo info) {
        prefs(context).edit().putString(KEY_PENDING, info.toJson().toString()).apply();
    }

    /**
     * Pauses the prompt for whatever version is pending, if any.
     */
    private static void rememberPendingDismissal(Context context) {
        UpdateInfo pending = readPending(context);
        if (pending != null) rememberDismissal(context, pending.versionCode);
    }

    /**
     * Corrupt stored JSON is removed, so a bad value is not parsed again.
     */
    private static UpdateInfo readPending(Context context) {
        String raw = prefs(context).getString(KEY_PENDING, null);
        if (raw == null || raw.trim().isEmpty()) return null;
        try { return UpdateInfo.fromStoredJson(new JSONObject(raw)); }
        catch (Exception error) { prefs(context).edit().remove(KEY_PENDING).apply(); return null; }
    }

    /**
     * Drops the pending offer when it is no newer than the installed build, and deletes the
     * recorded APK once its version is installed. The default Long.MAX_VALUE means "no download
     * recorded", which never matches. Example: installed 42 and downloaded 42 deletes the file.
     */
    private static void clearInstalledState(Context context, long installedVersion) {
        SharedPreferences prefs = prefs(context);
        UpdateInfo pending = readPending(context);
        SharedPreferences.Editor edit = prefs.edit();
        if (pending == null || pending.versionCode <= installedVersion) edit.remove(KEY_PENDING);
        long downloadedVersion = prefs.getLong(KEY_DOWNLOADED_VERSION, Long.MAX_VALUE);
        if (downloadedVersion <= installedVersion) {
            File downloaded = trustedUpdateFile(context, prefs.getString(KEY_DOWNLOADED_PATH, null));
            if (downloaded != null && downloaded.isFile()) downloaded.delete();
            edit.remove(KEY_DOWNLOADED_PATH).remove(KEY_DOWNLOADED_VERSION)
                .remove(KEY_WAITING_INSTALL_PERMISSION);
        }
        edit.apply();
    }

    /**
     * Allowing a notification also records it, so calling this uses up the 12-hour slot even if
     * notifyUpdate then returns early.
     */
    private static boolean shouldNotify(Context context, long versionCode) {
        SharedPreferences prefs = prefs(context);
        long notified = prefs.getLong(KEY_NOTIFIED_VERSION, -1), at = prefs.getLong(KEY_NOTIFIED_AT, 0);
        if (notified == versionCode && System.currentTimeMillis() - at < REMIND_INTERVAL_MS) return false;
        prefs.edit().putLong(KEY_NOTIFIED_VERSION, versionCode)
            .putLong(KEY_NOTIFIED_AT, System.currentTimeMillis()).apply();
        return true;
    }

    /**
     * Gives up without a notification when Android 13+ lacks the notification permission; the
     * channel call runs every time and does nothing new once the channel exists.
     */
    private static void notifyUpdate(Context context, UpdateInfo info, boolean downloaded) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                UPDATE_CHANNEL, "SETS güncellemeleri", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Yeni SETS sürümlerini bildirir.");
            manager.createNotificationChannel(channel);
        }
        // Opens LicenseActivity on top of the existing task, reusing it if it is already on top,
        // with the flag that asks for the update dialog.
        Intent open = new Intent(context, LicenseActivity.class)
            .putExtra(EXTRA_OPEN_UPDATE, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Fixed request code and UPDATE_CURRENT reuse one PendingIntent; immutable because nothing
        // needs to fill it in.
        PendingIntent pending = PendingIntent.getActivity(context, 8802, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text depends on whether the APK is already downloaded.
        String text = downloaded ? "Yeni sürüm indirildi. Kurulumu başlatmak için dokunun."
            : "SETS için yeni bir sürüm hazır. Güncellemek için dokunun.";
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, UPDATE_CHANNEL) : new Notification.Builder(context))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("SETS yeni sürüm").setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true).setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setPriority(Notification.PRIORITY_DEFAULT).build();
        // A fixed ID replaces any earlier update notification.
        manager.notify(UPDATE_NOTIFICATION_ID, notification);
    }

    /**
     * Returns 0 if the package lookup fails, so any valid server version, which must be positive,
     * counts as newer.
     */
    private static long installedVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from Android P; older versions use the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception error) { return 0; }
    }

    /**
     * "-" stands in when the name is missing or the lookup fails.
     */
    private static String installedVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "-" : info.versionName;
        } catch (Exception error) { return "-"; }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null, finishing and destroyed activities are all treated as unavailable for UI.
     */
    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Both paths are made canonical so ".." and symlinks are resolved before the prefix test;
     * adding the separator rejects sibling names such as "updates2" and the directory itself.
     */
    private static File trustedUpdateFile(Context context, String path) {
        if (path == null || path.trim().isEmpty()) return null;
        try {
            File directory = new File(context.getFilesDir(), "updates").getCanonicalFile();
            File candidate = new File(path).getCanonicalFile();
            if (candidate.getPath().startsWith(directory.getPath() + File.separator)) return candidate;
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Hashes the file in 32 KiB chunks and returns lowercase hex, which matches the stored
     * lowercase hash.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /**
     * Masks with 0xff so negative bytes do not sign-extend. Example: byte -1 gives "ff" and byte
     * 10 gives "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte current : bytes) value.append(String.format(Locale.US, "%02x", current & 0xff));
        return value.toString();
    }

    /** Update metadata as published by the release server. */
    static final class UpdateInfo {
        /**
         * Immutable metadata fields; sha256 is lowercase hex and apkUrl is absolute once created
         * by fromServerJson.
         */
        final String app, versionName, apkUrl, sha256, publishedAt, releaseNotes;
        final long versionCode, fileSize;

        UpdateInfo(String app, String versionName, long versionCode, String apkUrl, String sha256,
                   long fileSize, String publishedAt, String releaseNotes) {
            this.app = app; this.versionName = versionName; this.versionCode = versionCode;
            this.apkUrl = apkUrl; this.sha256 = sha256; this.fileSize = fileSize;
            this.publishedAt = publishedAt;
            this.releaseNotes = releaseNotes;
        }

        /**
         * Requires all eight keys to be present and non-null, trims the text, lowercases the hash,
         * then checks the values; any failure throws IOException.
         */
        static UpdateInfo fromServerJson(JSONObject value) throws Exception {
            String[] required = {"app", "versionName", "versionCode", "apkUrl",
                "sha256", "fileSize", "publishedAt", "releaseNotes"};
            for (String key : required) {
                if (!value.has(key) || value.isNull(key)) throw new IOException("Missing update field: " + key);
            }
            UpdateInfo info = new UpdateInfo(value.getString("app").trim(),
                value.getString("versionName").trim(), value.getLong("versionCode"),
                value.getString("apkUrl").trim(), value.getString("sha256").trim().toLowerCase(Locale.US),
                value.getLong("fileSize"), value.getString("publishedAt").trim(),
                readReleaseNotes(value));
            // A relative apkUrl is resolved against the metadata URL, so the server may give
            // either a full or a relative link.
            URL apk = new URL(new URL(LATEST_URL), info.apkUrl);
            // Example of a rejected entry: a hash of 63 characters, fileSize 0 or an http APK
            // link.
            if (info.app.isEmpty() || info.versionName.isEmpty()
                || info.versionCode <= 0 || info.apkUrl.isEmpty()
                || !"https".equalsIgnoreCase(apk.getProtocol())
                || !info.sha256.matches("[0-9a-f]{64}")
                || info.fileSize <= 0 || info.publishedAt.isEmpty()) {
                throw new IOException("Invalid update metadata");
            }
            // A new instance is built so the stored URL is the resolved absolute one.
            return new UpdateInfo(info.app, info.versionName, info.versionCode, apk.toString(),
                info.sha256, info.fileSize, info.publishedAt, info.releaseNotes);
        }

        /**
         * Reads the form written by toJson without checking the values again; only releaseNotes
         * may be missing.
         */
        static UpdateInfo fromStoredJson(JSONObject value) throws Exception {
            return new UpdateInfo(value.getString("app"), value.getString("versionName"),
                value.getLong("versionCode"), value.getString("apkUrl"), value.getString("sha256"),
                value.getLong("fileSize"), value.getString("publishedAt"),
                value.optString("releaseNotes", ""));
        }

        /**
         * Put errors are ignored, so a failure yields a partially filled object instead of an
         * exception.
         */
        JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("app", app); value.put("versionName", versionName);
                value.put("versionCode", versionCode); value.put("apkUrl", apkUrl);
                value.put("sha256", sha256); value.put("fileSize", fileSize);
                value.put("publishedAt", publishedAt); value.put("releaseNotes", releaseNotes);
            } catch (Exception ignored) {}
            return value;
        }
    }

    /**
     * Extends IOException so it also fits "throws IOException" paths; beginUpdate catches it
     * before the general handler so a cancel shows no error.
     */
    private static final class DownloadCancelledException extends IOException {}
}
