/*
 * Builds the main screen in code and ties it to the background services. onCreate builds the
 * views, then starts the assignment sync and, when the GPS feature flag and fine location allow
 * it, the location service. The message list is rebuilt from the dsys_recent_messages JSON on
 * every resume and again on each update broadcast, through a receiver registered only between
 * onResume and onPause. onResume and onStop also report the screen's lifecycle to
 * AppUpdateManager.
 */
package com.valmetec.sets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The main screen: the account with its privacy and update actions, and the recent messages that
 * AssignmentSyncService keeps. Opening it starts the sync and, when allowed, the location tracking.
 */
public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private LinearLayout messagesContainer;
    /**
     * One final instance, so the receiver registered in onResume is the same one removed in
     * onPause; broadcasts arrive on the main thread, where touching views is allowed.
     */
    private final BroadcastReceiver assignmentsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file that the sync, location and licence code read.
        prefs = getSharedPreferences("zip_label_printer", MODE_PRIVATE);
        buildUi();
        AssignmentSyncService.start(this);
        // The service repeats the permission check and also requires a token, so this only avoids
        // a start that would stop itself.
        if (PrivacyPermissionsStore.feature(this, "mobile_gps_tracking") && FieldLocationService.hasRequiredPermissions(this)) {
            FieldLocationService.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showMessages();
        // Registered on each resume and removed on each pause, keeping the pairs balanced;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter(AssignmentSyncService.ACTION_ASSIGNMENTS_UPDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps from
            // delivering this action.
            registerReceiver(assignmentsUpdated, filter, Context.RECEIVER_NOT_EXPORTED);
        } else registerReceiver(assignmentsUpdated, filter);
        // As in LicenseActivity, the update extra is taken only on the first resume.
        boolean dialogRequested = getIntent() != null && getIntent().getBooleanExtra("openAppUpdate", false);
        // Removing the extra keeps a later resume, such as returning from the privacy screen, from
        // asking for the dialog again.
        if (dialogRequested) getIntent().removeExtra("openAppUpdate");
        AppUpdateManager.onForeground(this, dialogRequested);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(assignmentsUpdated);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pairs with the onForeground call made on every resume.
        AppUpdateManager.onStopped(this);
        super.onStop();
    }

    /** No task of this screen holds back the update dialog. */
    boolean canShowUpdateDialog() {
        return true;
    }

    private void buildUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(244, 247, 251));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(20), dp(20), dp(28));
        scrollView.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ImageView logo = new ImageView(this);
        // The drawable is looked up by name at runtime; when none is found the id is 0 and the
        // view shows no image.
        logo.setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(160), dp(60));
        logoLp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(logo, logoLp);

        LinearLayout account = card(content, "Hesap");
        // Missing company or user values show as empty text.
        account.addView(text(prefs.getString("dsys_company", ""), 16, Color.rgb(17, 24, 39), Typeface.BOLD), fullWrap(dp(8)));
        account.addView(text(prefs.getString("dsys_user", ""), 14, Color.rgb(71, 85, 105), Typeface.NORMAL), fullWrap(dp(3)));
        Button privacy = button(account, "Gizlilik ve İzinler");
        // The extra opens the privacy screen in its settings form rather than the first-run flow.
        privacy.setOnClickListener(v -> startActivity(new Intent(this, PrivacyPermissionsActivity.class)
                .putExtra(PrivacyPermissionsActivity.EXTRA_SETTINGS_MODE, true)));
        Button updates = button(account, "Güncellemeleri Denetle");
        updates.setOnClickListener(v -> AppUpdateManager.checkManually(this));

        // The card's child 0 is its title; showMessages keeps that child and rebuilds everything
        // after it.
        messagesContainer = card(content, "Son Mesajlar");
        setContentView(scrollView);
    }

    /** Redraws the recent messages, newest first as the sync service stores them. */
    private void showMessages() {
        while (messagesContainer.getChildCount() > 1) messagesContainer.removeViewAt(1);
        // The loop above removes everything but the title, so each call replaces the list instead
        // of appending; stored text that is not a JSON array falls back to an empty list.
        JSONArray messages;
        try {
            messages = new JSONArray(prefs.getString("dsys_recent_messages", "[]"));
        } catch (Exception error) {
            messages = new JSONArray();
        }
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (message == null) continue;
            // Each message adds three views: title, body and creation time, with optString giving
            // "" for any missing key.
            messagesContainer.addView(text(message.optString("title"), 15, Color.rgb(17, 24, 39), Typeface.BOLD), fullWrap(dp(12)));
            messagesContainer.addView(text(message.optString("body"), 14, Color.rgb(71, 85, 105), Typeface.NORMAL), fullWrap(dp(3)));
            messagesContainer.addView(text(message.optString("createdAt"), 12, Color.rgb(100, 116, 139), Typeface.NORMAL), fullWrap(dp(3)));
        }
        // A count of 1 means only the title is left, so no message was added and the placeholder
        // text is shown.
        if (messagesContainer.getChildCount() == 1) {
            messagesContainer.addView(text("Henüz mesajınız yok.", 14, Color.rgb(100, 116, 139), Typeface.NORMAL), fullWrap(dp(8)));
        }
    }

    /**
     * The card adds itself to the parent with an 18 dp top margin and returns itself so callers
     * can add rows below the title.
     */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(rounded(Color.WHITE, dp(8), dp(1), Color.rgb(219, 227, 238)));
        // setElevation takes pixels, so the dp value is converted first.
        card.setElevation(dp(2));
        card.addView(text(title, 19, Color.rgb(17, 24, 39), Typeface.BOLD), fullWrap(0));
        parent.addView(card, fullWrap(dp(18)));
        return card;
    }

    /**
     * Adds a full-width button 50 dp tall with a 12 dp top margin to the parent and returns it for
     * its click listener.
     */
    private Button button(LinearLayout parent, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        button.setBackground(rounded(Color.rgb(11, 92, 168), dp(8), 0, 0));
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        buttonLp.topMargin = dp(12);
        parent.addView(button, buttonLp);
        return button;
    }

    private TextView text(String value, int sp, int color, int style) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private GradientDrawable rounded(int fill, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(radius);
        // A stroke is drawn only for a positive width; the buttons pass 0 and get no border.
        if (strokeWidth > 0) background.setStroke(strokeWidth, strokeColor);
        return background;
    }

    private LinearLayout.LayoutParams fullWrap(int topMargin) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = topMargin;
        return layout;
    }

    private int dp(int value) {
        // Converts dp to pixels rounded to the nearest int: at density 2.0, 18 dp gives 36 px; at
        // 1.5, 1 dp gives 2 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
