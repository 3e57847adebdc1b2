/*
 * Shows, resumes and removes a bottom banner through the Appodeal SDK. Each call keeps
 * refreshEnabled in step with the banner, so subclasses can tell from the flag whether the banner
 * is live and may refresh.
 */
package com.drabeto.weather.controller;

import android.support.v7.app.AppCompatActivity;

import com.appodeal.ads.Appodeal;

/**
 * Base of the screens that carry the banner ad. Subclasses call setupAds at the end of onCreate,
 * resumeAds in onResume and destroyAds in onDestroy, and clear refreshEnabled in onPause.
 */
public class BannerAdActivity extends AppCompatActivity {
    // True while the banner is shown and may refresh; cleared when the screen pauses.
    protected boolean refreshEnabled = false;

    protected void setupAds() {
        Appodeal.show(this, Appodeal.BANNER_BOTTOM);
        refreshEnabled = true;
    }

    protected void destroyAds() {
        // The flag is cleared before the banner is destroyed, so code reading it never sees a
        // destroyed banner as live.
        refreshEnabled = false;
        Appodeal.destroy(Appodeal.BANNER);
    }

    protected void resumeAds() {
        Appodeal.onResume(this, Appodeal.BANNER);
        refreshEnabled = true;
    }
}
