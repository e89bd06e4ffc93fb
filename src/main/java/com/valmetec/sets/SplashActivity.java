/*
 * Shows the logo full-screen and hands start-up to AppUpdateManager, whose callback opens
 * LicenseActivity and finishes the splash. onResume and onStop tell AppUpdateManager when the
 * splash becomes visible and when it leaves.
 */
package com.valmetec.sets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The launcher: shows the logo while AppUpdateManager checks for a newer version, then opens the
 * licence step.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setBackgroundColor(Color.rgb(244, 247, 251));
        setContentView(logo);
        AppUpdateManager.checkBeforeLicense(this, () -> {
            startActivity(new Intent(this, LicenseActivity.class));
            // Finishing keeps Back from returning to the splash.
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdateManager.onSplashResumed(this);
    }

    @Override
    protected void onStop() {
        AppUpdateManager.onStopped(this);
        super.onStop();
    }
}
