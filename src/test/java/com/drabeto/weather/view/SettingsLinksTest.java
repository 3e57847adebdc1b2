/*
 * Tests for the settings rows that leave the screen, plus one launch mode. The ad-removal row
 * opens a store page, and the About row shows the version and opens AboutActivity. A launch
 * carrying requestCode 23 shows the provider chooser at once. Each test starts from a reset app.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.click;
import static com.drabeto.weather.view.SettingsUi.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings' links out: the ad-free version, About, and the provider list other screens ask for. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLinksTest {

    @Before
    public void freshApp() {
        SettingsUi.freshApp();
    }

    @Test
    public void removeAdsLinkAndAbout() {
        AppPreferences settings = SettingsUi.settings(SettingsUi.home().get()).get();

        click(settings, "disableAds");
        Intent store = shadowOf(settings).getNextStartedActivity();
        // The store page is opened with a plain view intent, not started for a result.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.weatheradfree"), store.getData());

        // The summary is "Version: " followed by the version name; AboutActivity must show the
        // same version.
        assertEquals("Version: 5.9.0", settings.findPreference("about").getSummary());
        click(settings, "about");
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The fromPref extra marks that About was opened from the settings.
        assertTrue(about.getBooleanExtra("fromPref", false));
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        idle();
        assertTrue(((TextView) screen.findViewById(R.id.about_version)).getText().toString().contains("5.9.0"));
    }

    /** The cities screen opens the settings with request 23 when a city's weather failed to load. */
    @Test
    public void providerListOpensAtOnceWhenAskedFor() {
        // The settings are built straight from an intent carrying requestCode 23, with no home
        // activity behind them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPreferences.class).putExtra("requestCode", 23);
        Robolectric.buildActivity(AppPreferences.class, intent).setup();
        idle();
        AlertDialog providers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(providers.isShowing());
        // The chooser lists two providers, and the one at index 1 is the alternative provider.
        assertEquals(2, providers.getListView().getAdapter().getCount());
        assertEquals("MyWeather2.com", providers.getListView().getAdapter().getItem(1).toString());
    }
}
