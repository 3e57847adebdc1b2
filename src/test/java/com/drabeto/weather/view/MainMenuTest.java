/*
 * Drives the main weather screen through its toolbar menu, the pull gesture, the time-zone dialog,
 * sharing, the rating prompt and the preference flags other screens leave, then checks the stored
 * cities and the pages that result. Each test opens the activity at a page index, acts on it, and
 * calls idle() so queued work runs before it reads back state from the repository, the preferences
 * and the views. Preferences and stored cities are shared state. That is why flags are written
 * while the activity is paused and checked after it resumes.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.content.Intent;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AddressResolver;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.TimeZone;

/** The saved cities' weather screen: its menu, pull to refresh, flags, rating prompt. */
public class MainMenuTest extends MainCities {
    /**
     * A finger pulling the page down from its top. The layout's spinner then animates and calls
     * the screen's listener when the animation ends; Robolectric draws no frames, so the listener
     * is called here.
     */
    static void pull(SwipeRefreshLayout swipe) {
        // All events share one timestamp, so no time passes between them and only the distances
        // shape the gesture.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Thirty moves, from 25 to 605 in steps of 20, drag the finger 600 pixels below the down
        // point at 5.
        for (int y = 25; y <= 605; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 605, 0));
        // The drag alone must have turned the spinner on; a drag too short for the layout fails
        // here, before the listener is called.
        assertTrue(swipe.isRefreshing());
        // The string must match the support library's private field name, or the reflective read
        // fails.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Lets the work the listener started finish before the caller checks the result.
        idle();
    }

    @Test
    public void pullToRefreshAndRefreshMenu() {
        // Page 1 is shown and cities 1 and 2 are backdated, so any download shows as a changed
        // lastUpdate.
        MainActivity a = open(1);
        makeOld(1);
        makeOld(2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipeContainer);
        // The menu item turns the spinner on at once, and idle() lets the download end and turn it
        // off.
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        assertTrue(swipe.isRefreshing());
        idle();
        assertFalse(swipe.isRefreshing());
        // Only the city shown was downloaded again, and its page shows the new time.
        assertNotEquals(OLD, city(1).lastUpdate);
        assertEquals(OLD, city(2).lastUpdate);
        assertFalse(text(page(a, 1), R.id.dateTime).contains("Jan 01"));

        // With page 2 current, the pull refreshes city 2 and not city 1.
        pager(a).setCurrentItem(2);
        idle();
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        assertNotEquals(OLD, city(2).lastUpdate);

        // No network: the reason is shown and nothing starts.
        makeOld(2);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The count of update intents is taken first and must not grow, which shows that no
        // download was requested.
        int before = sent(AppUtils.enforceServiceUpdateAction).size();
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(a.getString(R.string.strNoInternet), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        assertEquals(before, sent(AppUtils.enforceServiceUpdateAction).size());
        assertEquals(OLD, city(2).lastUpdate);
    }

    @Test
    public void deleteCity() {
        MainActivity a = open(1);
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        // The negative button cancels, so all three cities stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, new WeatherRepository().getAllLocations().size());
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        // Confirming removes city 1, so Sydney moves from index 2 to 1 in the store and in the
        // title strip, and the pager falls back to page 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<CityWeather> left = new WeatherRepository().getAllLocations();
        assertEquals(2, left.size());
        assertEquals("Sydney", left.get(1).name);
        assertEquals(2, pager(a).getAdapter().getCount());
        assertEquals(0, pager(a).getCurrentItem());
        assertEquals("Sydney", ((TextView) titles(a).getChildAt(1)).getText().toString());
        // The first city stays.
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        // Page 0 is now shown, so the delete is refused with a toast and the store keeps two
        // cities.
        assertEquals(a.getString(R.string.defaultLocationDelete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new WeatherRepository().getAllLocations().size());
    }

    /** Taps the toolbar menu's time-zone item, which this screen shows (the launcher hides it). */
    static TimezoneDialog timezoneDialog(MainActivity a) {
        Menu menu = ((Toolbar) a.findViewById(R.id.tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_timezone).isVisible());
        menu.performIdentifierAction(R.id.menu_timezone, 0);
        idle();
        // The latest dialog is cast to the screen's own type, so any other dialog shown in between
        // fails the cast.
        return (TimezoneDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void timeZoneByHandAndBackToAutomatic() {
        MainActivity a = open(1); // Tokyo
        // The downloaded offset is kept so that the return to automatic can be compared with it.
        String automatic = city(1).weather.current.rawOffset;
        TimezoneDialog d = timezoneDialog(a);
        // A city whose zone was never set by hand opens on automatic.
        assertTrue(((RadioButton) d.findViewById(R.id.radioAuto)).isChecked());
        ((RadioButton) d.findViewById(R.id.radioManual)).setChecked(true);
        ((EditText) d.findViewById(R.id.editOffset)).setText("5.5");
        d.findViewById(R.id.btnOK).performClick();
        // 5.5 hours is five hours thirty minutes, hence GMT+05:30; the expected clock is taken
        // before idle() redraws the page.
        String before = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("GMT+05:30"));
        idle();
        assertFalse(d.isShowing());
        // A hand-set offset is stored with an M prefix and its sign. The daylight part carries N
        // while off but keeps +1.0 as its amount.
        assertEquals("M|+5.5", city(1).weather.current.rawOffset);
        assertEquals("N|+1.0", city(1).weather.current.dstOffset);
        assertClock(before, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("GMT+05:30"));

        // Daylight saving on: the field shows the offset with it, the store keeps the base.
        d = timezoneDialog(a);
        assertTrue(((RadioButton) d.findViewById(R.id.radioManual)).isChecked());
        ((CheckBox) d.findViewById(R.id.checkDST)).setChecked(true);
        // Ticking the box adds the hour to the field at once: 5.5 + 1.0 shows as 6.5.
        assertEquals("6.5", ((EditText) d.findViewById(R.id.editOffset)).getText().toString());
        d.findViewById(R.id.btnOK).performClick();
        before = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("GMT+06:30"));
        idle();
        assertEquals("M|+5.5", city(1).weather.current.rawOffset);
        // Only the daylight flag changes, from N to Y, and the clock runs at 5.5 + 1 = 6.5 hours,
        // GMT+06:30.
        assertEquals("Y|+1.0", city(1).weather.current.dstOffset);
        assertClock(before, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("GMT+06:30"));

        // Back to automatic: the city's own zone is downloaded again.
        d = timezoneDialog(a);
        ((RadioButton) d.findViewById(R.id.radioAuto)).setChecked(true);
        d.findViewById(R.id.btnOK).performClick();
        before = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("Asia/Tokyo"));
        idle();
        // The default true passed to the read makes a missing key fail as well.
        assertFalse(Prefs.getPrefBoolean("timezone_changed", true));
        assertTrue(TimeZoneUtils.isAuto(city(1).weather.current.rawOffset));
        // The values are compared through getValue rather than as raw stored strings.
        assertEquals(TimeZoneUtils.getValue(automatic), TimeZoneUtils.getValue(city(1).weather.current.rawOffset));
        assertClock(before, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screenshot is drawn for real
    public void shareScreenshot() throws Exception {
        MainActivity a = open(0);
        shadowOf(a).clickMenuItem(R.id.menu_share);
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The screenshot, a JPEG among the app's files, offered through its file provider.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is served under the package name plus .provider. Its last path segment names
        // a file in the app's files directory.
        assertEquals(a.getPackageName() + ".provider", stream.getAuthority());
        try (InputStream in = new FileInputStream(new File(a.getFilesDir(), stream.getLastPathSegment()))) {
            // 0xFF then 0xD8 is the JPEG start-of-image marker, so the file holds a real JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void ratingPromptAndItsButtons() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // The seventh start, three days after the first: the prompt.
        Prefs.setPrefLong("apprater_launch_count", 6);
        // Opening counts one more start, 6 + 1 = 7, and four days back is past the three-day wait.
        Prefs.setPrefLong("apprater_date_firstlaunch", System.currentTimeMillis() - 4 * day);
        MainActivity a = open(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Rate now sets never-again and opens the store page through a market URI.
        assertTrue(Prefs.getPrefBoolean("apprater_dontshowagain", false));
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
        // Clearing the recorded dialogs lets the null check see only what the next open shows.
        ShadowAlertDialog.reset();
        open(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Later: counted afresh. Later with the box: never again.
        Prefs.setPrefBoolean("apprater_dontshowagain", false);
        // The first-launch time is still four days back from above, so a count of 6 brings the
        // prompt again.
        Prefs.setPrefLong("apprater_launch_count", 6);
        open(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Later zeroes both the count and the first-launch time without setting never-again.
        assertEquals(0, Prefs.getPrefLong("apprater_launch_count"));
        assertEquals(0, Prefs.getPrefLong("apprater_date_firstlaunch"));
        assertFalse(Prefs.getPrefBoolean("apprater_dontshowagain", false));
        Prefs.setPrefLong("apprater_launch_count", 6);
        Prefs.setPrefLong("apprater_date_firstlaunch", System.currentTimeMillis() - 4 * day);
        open(0);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(later).getView()).setChecked(true);
        // The prompt's custom view is the checkbox, and when it is ticked the same button sets
        // never-again instead.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Prefs.getPrefBoolean("apprater_dontshowagain", false));

        // Seven starts but within three days: no prompt yet.
        Prefs.setPrefBoolean("apprater_dontshowagain", false);
        Prefs.setPrefLong("apprater_launch_count", 6);
        // Two days is short of the wait, so the prompt stays hidden while the start is still
        // counted.
        Prefs.setPrefLong("apprater_date_firstlaunch", System.currentTimeMillis() - 2 * day);
        ShadowAlertDialog.reset();
        open(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(7, Prefs.getPrefLong("apprater_launch_count"));
    }

    /** No app store on the device: rating now just closes the prompt. */
    @Test
    public void rateNowWithoutAnAppStore() {
        Prefs.setPrefLong("apprater_launch_count", 6);
        Prefs.setPrefLong("apprater_date_firstlaunch", System.currentTimeMillis() - 4 * 24L * 60 * 60 * 1000);
        MainActivity a = open(0);
        // Checking activities makes a start with no matching activity throw, and the screen must
        // survive that.
        shadowOf(a.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Prefs.getPrefBoolean("apprater_dontshowagain", false));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void flagsLeftByOtherScreens() {
        MainActivity a = open(0);
        // Each flag is written while paused, so it is resume that reads it.
        controller.pause();
        // A city added on the cities screen, then back here.
        Place place = new AddressResolver().geocode("London");
        WeatherNotifier.addLocation(place, WeatherFetcher.fetchWeather(true, place, Prefs.getWeatherProvider(), false, false),
                WeatherNotifier.UpdateMode.MANUAL);
        // new_location and theme_changed are boolean preferences, while preferences_Changes and
        // auto_loc_request hold the strings true or false; each is reset once it is handled.
        Prefs.setPrefBoolean("new_location", true);
        controller.resume();
        idle();
        assertEquals(4, pager(a).getAdapter().getCount());
        assertFalse(Prefs.getPrefBoolean("new_location", true));
        // Units changed in the settings.
        controller.pause();
        // Unit 0 is Fahrenheit, as the °F check below shows.
        settings().putString("temp_unit", "0").commit();
        Prefs.setPrefString("preferences_Changes", "true");
        controller.resume();
        idle();
        assertTrue(text(page(a, 0), R.id.temperature).endsWith("°F"));
        assertEquals("false", Prefs.getPrefString("preferences_Changes", ""));
        // My location turned on in the settings: a fresh download of the city shown.
        controller.pause();
        makeOld(0);
        Prefs.setPrefString("auto_loc_request", "true");
        int before = sent(AppUtils.enforceServiceUpdateAction).size();
        controller.resume();
        idle();
        assertEquals("false", Prefs.getPrefString("auto_loc_request", ""));
        // Turning my location on sends exactly one update intent.
        assertEquals(before + 1, sent(AppUtils.enforceServiceUpdateAction).size());
        // Theme changed: the screen is made again in the new theme.
        controller.pause();
        settings().putString("theme", "dark").commit();
        Prefs.setPrefBoolean("theme_changed", true);
        controller.resume();
        idle();
        assertFalse(Prefs.getPrefBoolean("theme_changed", true));
        // controller.get() is read again because the screen was rebuilt; the dark theme leaves the
        // toolbar transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) controller.get().findViewById(R.id.tool_bar).getBackground()).getColor());
    }

}
