/*
 * Tests what each widget tap opens. The clock views open the clock component stored by
 * chooseApps() and the date opens the stored calendar component. Each event row opens its event as
 * a calendar content URI. The weather areas open MainActivity with the widget's current city
 * index. Each test saves two cities, stores the two apps and then checks a family's two providers.
 * The calendar families get two events from Widgets2DrawTest.twoEvents() before each widget is
 * placed, because assertEventTaps() empties Widgets2Calendar.EVENTS.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets2Home.*;
import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Taps: the clock opens the clock app chosen in the widget settings, the date the chosen calendar
 * app, an event that event, and the rest of the widget MainActivity at the widget's city.
 */
@RunWith(RobolectricTestRunner.class)
public class Widgets2TapTest {
    /**
     * chooseApps() stores these as four preference strings; the started intent's component must
     * equal them.
     */
    private static final ComponentName CLOCK = new ComponentName("org.example.clock", "org.example.clock.AlarmClock");
    private static final ComponentName CALENDAR = new ComponentName("org.example.calendar", "org.example.calendar.Month");

    /** The two apps picked in the widget settings, which store them and update the widgets. */
    private static void chooseApps() {
        Prefs.setPrefString("clock_package", CLOCK.getPackageName());
        Prefs.setPrefString("clock_class", CLOCK.getClassName());
        Prefs.setPrefString("cal_package", CALENDAR.getPackageName());
        Prefs.setPrefString("cal_class", CALENDAR.getClassName());
        // The update redraws the already placed widgets, so their click intents carry the chosen
        // components.
        update();
    }

    private static void assertOpens(ComponentName app, int widgetId, int... views) {
        for (int view : views) {
            // These targets carry activity PendingIntents, so tap() returns the started activity's
            // intent.
            Intent started = tap(widgetId, view);
            assertEquals(Intent.ACTION_MAIN, started.getAction());
            assertEquals(app, started.getComponent());
        }
    }

    /** Moves the widget to Tokyo, then taps each view: MainActivity opens at city 1. */
    private static void assertOpensTheAppAtTheCity(int widgetId, int... views) {
        // A new widget shows city 0, so one tap moves it to city 1, the index the activity must
        // receive.
        tap(widgetId, R.id.w_city);
        for (int view : views) {
            Intent started = tap(widgetId, view);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // The default of -9 makes a missing extra fail as a mismatch instead of passing as 0.
            assertEquals(1, started.getIntExtra("locationIndex", -9));
            // Only the NEW_TASK bit is checked; other flags may also be set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /** Each event opens itself in the calendar; with no events, both rows open the calendar app. */
    private static void assertEventTaps(int widgetId) {
        int[] rows = {R.id.w_ev_layout_1, R.id.w_ev_layout_2};
        for (int i = 0; i < 2; i++) {
            Intent started = tap(widgetId, rows[i]);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            // The first row must open event 7 and the second event 8.
            assertEquals("content://com.android.calendar/events/" + (7 + i), started.getDataString());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // With the list emptied and the widget redrawn, both rows must fall back to opening the
        // calendar app.
        Widgets2Calendar.EVENTS.clear();
        update();
        assertOpens(CALENDAR, widgetId, rows);
    }

    @Test
    public void nx2Taps() {
        startWithTwoCities();
        chooseApps();
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather.class, WidgetWeather5x2.class}) {
            int id = placeAndUpdate(provider);
            assertOpens(CLOCK, id, R.id.img_clock, R.id.img_ampm, R.id.w_alarm);
            assertOpens(CALENDAR, id, R.id.img_date);
            assertOpensTheAppAtTheCity(id, R.id.w_weather_layout);
        }
    }

    @Test
    public void nx2CalTaps() {
        startWithTwoCities();
        chooseApps();
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather4x2Cal.class, WidgetWeather5x2Cal.class}) {
            // Refilled for each provider because assertEventTaps() empties the list at its end.
            Widgets2DrawTest.twoEvents();
            int id = placeAndUpdate(provider);
            assertOpens(CLOCK, id, R.id.img_clock, R.id.img_ampm, R.id.w_alarm);
            assertOpens(CALENDAR, id, R.id.img_date);
            assertOpensTheAppAtTheCity(id, R.id.w_mid_frame, R.id.w_mid_layout);
            assertEventTaps(id);
        }
    }

    @Test
    public void nx2FctTaps() {
        startWithTwoCities();
        chooseApps();
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather4x2Fct.class, WidgetWeather5x2Fct.class}) {
            int id = placeAndUpdate(provider);
            assertOpens(CLOCK, id, R.id.img_clock, R.id.img_ampm, R.id.w_alarm);
            assertOpens(CALENDAR, id, R.id.img_date);
            assertOpensTheAppAtTheCity(id, R.id.w_mid_frame, R.id.w_mid_layout);
        }
    }

    /** nx2_fct_cal has no clock: its date and time line is text. */
    @Test
    public void nx2FctCalTaps() {
        startWithTwoCities();
        chooseApps();
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather4x2FctCal.class, WidgetWeather5x2FctCal.class}) {
            Widgets2DrawTest.twoEvents();
            int id = placeAndUpdate(provider);
            assertOpensTheAppAtTheCity(id, R.id.w_mid_layout);
            assertEventTaps(id);
        }
    }

    /** With a single event in the week, the middle of the calendar widgets still opens the app. */
    @Test
    public void oneEventKeepsTheAppTap() {
        startWithTwoCities();
        Widgets2DrawTest.twoEvents();
        // Removing the second entry leaves exactly one event for the week.
        Widgets2Calendar.EVENTS.remove(1);
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather4x2Cal.class,
                WidgetWeather5x2Cal.class, WidgetWeather4x2FctCal.class, WidgetWeather5x2FctCal.class}) {
            int id = placeAndUpdate(provider);
            // Only the started activity's class is checked here, not the city index.
            assertEquals(MainActivity.class.getName(), tap(id, R.id.w_mid_layout).getComponent().getClassName());
        }
    }

    @Test
    public void nx2LcTaps() {
        startWithTwoCities();
        chooseApps();
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather4x2LC.class, WidgetWeather5x2LC.class}) {
            int id = placeAndUpdate(provider);
            assertOpens(CLOCK, id, R.id.img_clock, R.id.w_alarm);
            assertOpens(CALENDAR, id, R.id.img_date);
            assertOpensTheAppAtTheCity(id, R.id.w_weather_layout, R.id.w_mid_layout);
        }
    }
}
