/*
 * Static helpers shared by the settings and widget tests; they move through the app the way a user
 * would, tapping tiles, preference rows and dialog items. After every tap they drain the main
 * looper, so listeners, posted work and activity starts have all run before the caller asserts.
 * The screen helpers home, settings, widgetSettings and weather each read the intent the previous
 * activity started and build the next activity from it, so each step needs the one before it to
 * have run. freshApp or standIn must be called before the first screen is built.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/** The settings area's way through the screens, as a user goes: tiles, rows and dialog items. */
final class SettingsUi {
    /**
     * Never instantiated; every member is static.
     */
    private SettingsUi() {
    }

    /**
     * Fresh city stores (Robolectric keeps the app's static fields between tests), and the app's
     * tasks run as they are started; their results still come through the main looper.
     */
    static void freshApp() {
        StandIn.freshStores();
        // With Runnable::run as the executor, each task's background work runs synchronously
        // inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * freshApp, the web services' stand-in as the app's proxy, and a device without a geocoder
     * service, so place names go to the web geocoder at once.
     */
    static void standIn() {
        StandIn.web();
        freshApp();
        ShadowGeocoder.setIsPresent(false);
    }

    static void idle() {
        // Runs every task queued on the paused main looper. Without it, clicks would leave their
        // posted work and activity starts pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher, as the manifest starts it. */
    static ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return home;
    }

    /** Taps the launcher's settings tile and starts the screen it asks for (request 22). */
    static ActivityController<AppPreferences> settings(HomeActivity home) {
        home.findViewById(R.id.frm_settings).performClick();
        idle();
        // getNextStartedActivity takes the oldest start not yet read, so an earlier unread start
        // would be returned here instead.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("the settings tile starts a screen", intent);
        // setup() runs create, start, postCreate, resume and visible, so the preference screen is
        // inflated before any findPreference call.
        ActivityController<AppPreferences> settings = Robolectric.buildActivity(AppPreferences.class, intent).setup();
        idle();
        return settings;
    }

    /** Taps the settings' widget-settings row and starts the screen it asks for. */
    static ActivityController<AppWidgetPreferences> widgetSettings(AppPreferences settings) {
        click(settings, "widget_settings");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertNotNull("the widget settings row starts a screen", intent);
        ActivityController<AppWidgetPreferences> widgets = Robolectric.buildActivity(AppWidgetPreferences.class, intent).setup();
        idle();
        return widgets;
    }

    /** Sets the default city as the settings do: the location row's dialog, a name, Search. */
    static void searchDefaultCity(AppPreferences settings, String name) {
        click(settings, "btnSetLocation");
        // The latest dialog is the one the location row just opened; its name field and Search
        // button are found in it by id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputCountry)).setText(name);
        dialog.findViewById(R.id.btnSearch).performClick();
        idle();
    }

    /** Taps the launcher's weather tile and starts the weather screen it asks for. */
    static ActivityController<MainActivity> weather(HomeActivity home) {
        home.findViewById(R.id.frm_weather).performClick();
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("the weather tile starts a screen", intent);
        ActivityController<MainActivity> weather = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return weather;
    }

    static String text(android.view.View root, int id) {
        // A missing id gives a NullPointerException and a non-text view a ClassCastException;
        // either one fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row of a preference in the screen's list. */
    static void click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // Fails with the key as its message when the row is absent, such as the background row
        // under the light theme.
        assertNotNull(key, preference);
        ListView list = activity.getListView();
        // The root adapter flattens the screen's rows into list positions. Clicking the
        // preference's own position reaches the screen's item listener, just as a tap would.
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compared by identity with the object findPreference returned, not by key.
            if (rows.getItem(i) == preference) {
                list.performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when findPreference finds the preference but no list position holds it.
        fail(key + " is not on the screen");
    }

    /** Taps a list preference's row, then the entry with the given value in its dialog. */
    static void choose(PreferenceActivity activity, String key, String value) {
        click(activity, key);
        ListPreference preference = (ListPreference) activity.findPreference(key);
        // Looks up by entry value, not by the shown label, so calls stay the same in every
        // language. For example, "dark" gives its position in the theme's values, and the dialog
        // is clicked at that same position.
        int index = Arrays.asList(preference.getEntryValues()).indexOf(value);
        if (index < 0) fail(value + " is not offered by " + key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position also serves as the item id in the single-choice dialog's list.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }
}
