/*
 * Tests that the widget settings' clock and calendar rows open AppListActivity, offer only the
 * matching installed apps, and save the tapped app to Prefs. They also check that the widget's
 * clock and date images then launch those apps. setUp installs three fake activities through the
 * shadow package manager. pickApp walks one row's flow from tap to returned result, and names
 * reads each label as the adapter renders it.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.click;
import static com.drabeto.weather.view.SettingsUi.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The clock app and the calendar app a widget opens, picked from the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAppsTest {
    private Application app;

    @Before
    public void setUp() {
        SettingsUi.freshApp();
        app = RuntimeEnvironment.getApplication();
        // The two launcher apps are installed out of alphabetical order so that sorting by name
        // shows up in the list.
        install("com.zeta.clock", "Zeta Clock", Intent.CATEGORY_LAUNCHER);
        install("com.alpha.clock", "Alpha Clock", Intent.CATEGORY_LAUNCHER);
        // This app is only in the calendar category, so the clock list must leave it out.
        install("com.some.calendar", "Some Calendar", Intent.CATEGORY_APP_CALENDAR);
    }

    private void install(String pkg, String label, String category) {
        // Every fake app's activity class is the package plus ".Main", which the later component
        // assertions expect.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // A non-localized label supplies the app name without any resources in the fake package.
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.processName = pkg;
        // The filter pairs ACTION_MAIN with the given category, so a query for launcher or
        // calendar apps finds this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Renders each row afresh and reads its txt_name text, which is the name a user sees.
     */
    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_name)).getText().toString());
        return names;
    }

    /** Taps an app picker row, starts the list it opens and taps the app with the given name. */
    private void pickApp(AppWidgetPreferences screen, String key, String name, boolean clock) {
        click(screen, key);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AppListActivity.class.getName(), intent.getComponent().getClassName());
        // The isClockApp extra is present only when the clock row opened the list; that is how one
        // activity serves both rows.
        assertEquals(clock, intent.hasExtra("isClockApp"));
        // The list is built from the very intent the row started, so it sees the same extra.
        Activity picker = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        idle();
        ListView list = (ListView) picker.findViewById(R.id.list_tasks);
        List<String> names = names(list);
        int row = names.indexOf(name);
        assertTrue(name + " in " + names, row >= 0);
        // The tap goes to the row's app_row_item view, not to a list item click.
        list.getAdapter().getView(row, null, list).findViewById(R.id.app_row_item).performClick();
        idle();
        if (clock) {
            assertTrue("sorted by name: " + names, names.indexOf("Alpha Clock") < names.indexOf("Zeta Clock"));
            assertFalse("calendars are not offered as clocks", names.contains("Some Calendar"));
        } else {
            assertEquals("only calendar apps", 1, names.size());
        }
        // Back in the widget settings (request 1001) the row names the app.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(name, screen.findPreference(key).getSummary());
    }

    @Test
    public void clockAndCalendarAppsPickedFromTheInstalledOnesOpenFromTheWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is created before any choice, so the clicks below test an existing widget
        // picking up the saved apps.
        int id = shadowOf(manager).createWidget(WidgetWeather4x1Cur.class, R.layout.widget_nx1_cur);
        HomeActivity home = SettingsUi.home().get();
        AppWidgetPreferences screen = SettingsUi.widgetSettings(SettingsUi.settings(home).get()).get();

        pickApp(screen, "btnSetClockPackage", "Zeta Clock", true);
        pickApp(screen, "btnSetCalPackage", "Some Calendar", false);
        // The clock app is saved by package, while the calendar app is saved by activity class
        // name.
        assertEquals("com.zeta.clock", Prefs.getClockPackage());
        assertEquals("com.some.calendar.Main", Prefs.getCalClass());

        View widget = shadowOf(manager).getViewFor(id);
        widget.findViewById(R.id.img_clock).performClick();
        // A widget click starts its activity from the application context, so the started intent
        // is read from the application shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("the clock opens an app", opened);
        assertEquals(new ComponentName("com.zeta.clock", "com.zeta.clock.Main"), opened.getComponent());
        widget.findViewById(R.id.img_date).performClick();
        assertEquals(new ComponentName("com.some.calendar", "com.some.calendar.Main"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }
}
