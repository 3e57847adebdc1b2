/*
 * Tests HomeActivity, the launcher. Each tile must start its screen with the fromHome extra, and
 * screens started for a result must use the expected request codes. The My location tile asks
 * first, and its "don't ask again" choice carries over to the map tile. The privacy notice shows
 * until OK is pressed, and the dark theme sets the toolbar, colours and window background, also on
 * the weather screen. Every test starts from fresh stores. Preferences that a screen reads at
 * creation are set before that screen is built.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher: its tiles, the privacy notice, the dark theme. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {

    @Before
    public void setUp() {
        // Runs before every test, so settings from one test do not reach the next; the privacy
        // test depends on its flag not yet being set.
        StandIn.web();
        StandIn.freshStores();
    }

    private static void idle() {
        // Runs only the main looper's tasks that are due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HomeActivity home() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Clicks a tile and returns the screen it started, after starting that screen from the intent. */
    private static Activity click(HomeActivity home, int tile, Class<? extends Activity> expected) {
        // Builds the started screen from the very intent the tile sent, so its extras reach it. If
        // the tile starts nothing, started is null and the test fails on the first assert.
        home.findViewById(tile).performClick();
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromHome", false));
        Activity screen = Robolectric.buildActivity(expected, started).setup().get();
        idle();
        return screen;
    }

    @Test
    public void eachTileOpensItsScreen() {
        // Marks the notice as accepted so that it does not cover the tiles.
        Prefs.setPrefBoolean("privacy_alert_dontshowagain", true);
        HomeActivity home = home();
        assertEquals("Weather", ((TextView) home.findViewById(R.id.text_weather_home)).getText().toString());
        assertEquals("My cities", ((TextView) home.findViewById(R.id.text_cities_home)).getText().toString());

        // Only the weather screen, which handles it, shows the time-zone item (MainMenuTest taps it there).
        assertFalse(((Toolbar) home.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.menu_timezone).isVisible());
        click(home, R.id.frm_weather, MainActivity.class);
        // Robolectric keeps for-result starts in a separate list, so this record is still there
        // after click() read the plain one; the weather screen is started with code 89 and
        // settings with 22.
        assertEquals(89, shadowOf(home).getNextStartedActivityForResult().requestCode);
        click(home, R.id.frm_settings, AppPreferences.class);
        assertEquals(22, shadowOf(home).getNextStartedActivityForResult().requestCode);
        // The cities and about screens are only checked for their target and extra, not for a
        // request code.
        click(home, R.id.frm_cities, CityListActivity.class);
        Activity about = click(home, R.id.frm_about, AboutActivity.class);
        assertEquals("Version 5.9.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // On a mobile connection (Robolectric's default network) My location and the map ask first;
        // "don't ask again" and Yes open the screen, and the map then opens without asking.
        home.findViewById(R.id.frm_mylocation).performClick();
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Nothing starts while the prompt is open.
        assertNull(shadowOf(home).getNextStartedActivity());
        ((CheckBox) prompt.findViewById(R.id.skip)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Prefs.shouldAskBeforeOpenMap());
        Intent myLocation = shadowOf(home).getNextStartedActivity();
        assertEquals(MyLocationActivity.class.getName(), myLocation.getComponent().getClassName());
        // Built from the started intent so that My location runs as if opened from home; the
        // screen itself is not checked here.
        Robolectric.buildActivity(MyLocationActivity.class, myLocation).setup();
        idle();

        click(home, R.id.frm_map, WeatherMapActivity.class);
    }

    @Test
    public void privacyNoticeUntilAccepted() {
        // The first start is kept so that it can be recreated once the notice has been accepted.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Privacy notice", shadowOf(notice).getTitle().toString());

        // Dismissed without OK: it shows again at the next start.
        notice.dismiss();
        // Cleared so that the dialog read next is the one raised by the second start.
        ShadowAlertDialog.reset();
        home();
        notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);

        // OK stores the flag and then opens the policy page with ACTION_VIEW on an http link,
        // recorded on the application's list of started activities.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Prefs.getPrefBoolean("privacy_alert_dontshowagain", false));
        Intent policy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getData().toString().startsWith("http"));

        // With the flag stored, neither the recreated first screen nor a new one shows the notice;
        // resetting first means any dialog found would be new.
        ShadowAlertDialog.reset();
        first.recreate();
        home();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void darkTheme() {
        Prefs.setPrefBoolean("privacy_alert_dontshowagain", true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("theme", "dark").commit();
        // With 2, the window background below is bg_s2.
        Prefs.setPrefInt("dark_background", 2);
        HomeActivity home = home();
        // The dark layout: its toolbar is see-through on the dark theme's colours.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) home.findViewById(R.id.tool_bar).getBackground()).getColor());
        TypedValue primary = new TypedValue();
        home.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(home.getResources().getColor(R.color.color_primary_dark_theme), primary.data);
        assertEquals(R.drawable.bg_s2, shadowOf(home.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        // An unreadable custom background falls back to the default dark one.
        Prefs.setPrefInt("dark_background", 4);
        Prefs.setPrefString("custom_background", "/no/such/file.png");
        home = home();
        assertEquals(R.drawable.bg_s, shadowOf(home.getWindow().getDecorView().getBackground()).getCreatedFromResId());

        // Built without an intent; the weather screen reads the same stored theme and background
        // and matches the launcher.
        MainActivity weather = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(R.drawable.bg_s, shadowOf(weather.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) weather.findViewById(R.id.tool_bar).getBackground()).getColor());
    }
}
