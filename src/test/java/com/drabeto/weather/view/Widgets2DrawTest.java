/*
 * Robolectric tests that place both sizes of each two-row widget family after startWithTwoCities
 * and check the first city's weather, clock and details plus the family's extras. The extras are
 * alarm and battery, the next calendar events, the five-day strip and the update time. The helpers
 * here prepare the device first (a battery broadcast, an alarm clock, the calendar provider) and
 * build each expected text from the same source and format the widget is expected to use. The last
 * test renders natively at xxhdpi and checks that each 4x2 family fits its cells.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets2Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Each family placed on the home screen with two cities fetched from the stand-in: the first city,
 * its temperature, condition and icon, the clock and date, and the family's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Widgets2DrawTest {

    /** A battery report (47 %) and an alarm clock set for tomorrow 07:30; returns the alarm text. */
    private static String batteryAndAlarm() {
        // Level 47 out of a scale of 100, so the widgets are expected to show "47%".
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 47).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        // Tomorrow at 07:30 local time; the seconds stay as they are, and the minute-level format
        // ignores them.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).setAlarmClock(
                new AlarmManager.AlarmClockInfo(at.getTimeInMillis(), null),
                PendingIntent.getBroadcast(app(), 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        // Expected alarm text in the default locale, upper-cased, such as "MON 7:30 AM".
        return new SimpleDateFormat("E h:mm a", Locale.getDefault()).format(at.getTime()).toUpperCase();
    }

    private static void assertAlarmAndBattery(int id, String alarm) {
        assertTrue(shown(id, R.id.w_alarm_f));
        assertEquals(alarm, text(id, R.id.w_alarm));
        assertTrue(shown(id, R.id.img_battery));
        assertEquals("47%", text(id, R.id.w_battery));
    }

    private static void assertUpdateTime(int id) throws Exception {
        CityWeather city = city(0);
        // Parses lastUpdate as yyyy/MM/dd HH:mm and reformats it as month, day, two spaces and a
        // 12-hour time with AM/PM, in US format.
        String when = new SimpleDateFormat("MMM dd  hh:mm a", Locale.US)
                .format(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(city.lastUpdate));
        assertEquals(when, text(id, R.id.w_update_date));
    }

    /** Two events within the week in the device's calendar provider, readable by the app. */
    static void twoEvents() {
        Widgets2Calendar.EVENTS.clear();
        // The events start one hour and 24 hours from now, each lasting an hour, so the second is
        // expected to read as "Tomorrow".
        long now = System.currentTimeMillis();
        Widgets2Calendar.add(7, "Dentist", "Main Street 4", now + 3600000L, now + 7200000L);
        // A null location is expected to be drawn as empty text.
        Widgets2Calendar.add(8, "Lunch", null, now + 86400000L, now + 90000000L);
        // Registers the provider for the com.android.calendar authority and grants READ_CALENDAR,
        // so the widgets can query the events.
        Robolectric.setupContentProvider(Widgets2Calendar.class, "com.android.calendar");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    static void assertEvents(int id) {
        assertEquals("Dentist", text(id, R.id.w_event_1));
        assertEquals("Main Street 4", text(id, R.id.w_event_1_location));
        // The first event's time must equal TimeFormatter's range text for its begin and end, with
        // false passed as the third argument.
        assertEquals(TimeFormatter.formatTimeRange(Widgets2Calendar.begin(0), Widgets2Calendar.end(0), false).toString(),
                text(id, R.id.w_event_1_time));
        assertEquals("Lunch", text(id, R.id.w_event_2));
        assertEquals("", text(id, R.id.w_event_2_location));
        assertTrue(text(id, R.id.w_event_2_time).startsWith("Tomorrow"));
    }

    /** The daily strip: the next five days' names and highs and lows, with their icons. */
    static void assertDailyStrip(int id) {
        List<DailyForecast> days = new com.drabeto.weather.controller.WeatherRepository().getDayForecasts(city(0).id);
        int[] names = {R.id.w_day_1, R.id.w_day_2, R.id.w_day_3, R.id.w_day_4, R.id.w_day_5};
        int[] temps = {R.id.w_hilow_1, R.id.w_hilow_2, R.id.w_hilow_3, R.id.w_hilow_4, R.id.w_hilow_5};
        int[] icons = {R.id.img_icon_1, R.id.img_icon_2, R.id.img_icon_3, R.id.img_icon_4, R.id.img_icon_5};
        for (int i = 0; i < 5; i++) {
            DailyForecast d = days.get(i);
            assertEquals(d.dayName.toUpperCase(Locale.US), text(id, names[i]));
            // The high is rounded from highF and the low goes through degrees(); a highF of "71.6"
            // gives 72.
            assertEquals(Math.round(Double.parseDouble(d.highF)) + "/" + degrees(d.lowF), text(id, temps[i]));
            // Only checks that the icon's resource name starts with ic_.
            assertTrue(app().getResources().getResourceEntryName(image(id, icons[i])).startsWith("ic_"));
        }
    }

    @Test
    public void nx2ShowsTheCityClockDetailsAlarmAndBattery() throws Exception {
        startWithTwoCities();
        String alarm = batteryAndAlarm();
        for (Class<? extends android.appwidget.AppWidgetProvider> provider
                : new Class[] {WidgetWeather.class, WidgetWeather5x2.class}) {
            int id = placeAndUpdate(provider);
            assertCity(id, 0, R.id.img_weather);
            assertClock(id);
            assertDetails(id, 0);
            assertHumidityAndPressure(id, 0);
            // The UV text is the uvi string, a colon and a space, then the first city's uvIndex.
            assertEquals(app().getString(R.string.uvi) + ": " + city(0).weather.current.uvIndex, text(id, R.id.w_uvi));
            assertUpdateTime(id);
            assertAlarmAndBattery(id, alarm);
            assertTrue("my location marker on city 0", shown(id, R.id.my_loc_img));
        }
    }

    @Test
    public void nx2CalShowsTheCityClockDetailsAndTheNextTwoEvents() {
        startWithTwoCities();
        twoEvents();
        for (Class<? extends android.appwidget.AppWidgetProvider> provider
                : new Class[] {WidgetWeather4x2Cal.class, WidgetWeather5x2Cal.class}) {
            int id = placeAndUpdate(provider);
            assertCity(id, 0, R.id.w_icon);
            assertClock(id);
            assertDetails(id, 0);
            assertHumidityAndPressure(id, 0);
            assertEvents(id);
        }
    }

    @Test
    public void nx2FctShowsTheCityClockDetailsAndTheDailyStrip() {
        startWithTwoCities();
        for (Class<? extends android.appwidget.AppWidgetProvider> provider
                : new Class[] {WidgetWeather4x2Fct.class, WidgetWeather5x2Fct.class}) {
            int id = placeAndUpdate(provider);
            assertCity(id, 0, R.id.w_icon);
            assertClock(id);
            assertDetails(id, 0);
            assertHumidityAndPressure(id, 0);
            assertDailyStrip(id);
        }
    }

    @Test
    public void nx2FctCalShowsTheCityDateTimeDailyStripAndEvents() {
        startWithTwoCities();
        twoEvents();
        for (Class<? extends android.appwidget.AppWidgetProvider> provider
                : new Class[] {WidgetWeather4x2FctCal.class, WidgetWeather5x2FctCal.class}) {
            // The date and time line is read before and after placing, since the minute can roll
            // over in between.
            String before = Widgets2Home.dateTimeLine();
            int id = placeAndUpdate(provider);
            String after = Widgets2Home.dateTimeLine();
            assertCity(id, 0, R.id.img_icon_today);
            String line = text(id, R.id.w_date);
            assertTrue(line, line.equals(before) || line.equals(after));
            assertDailyStrip(id);
            assertEvents(id);
        }
    }

    @Test
    public void nx2LcShowsTheCityClockDetailsUpdateTimeAlarmAndBattery() throws Exception {
        startWithTwoCities();
        String alarm = batteryAndAlarm();
        for (Class<? extends android.appwidget.AppWidgetProvider> provider
                : new Class[] {WidgetWeather4x2LC.class, WidgetWeather5x2LC.class}) {
            int id = placeAndUpdate(provider);
            assertCity(id, 0, R.id.img_weather);
            assertClock(id);
            assertDetails(id, 0);
            assertUpdateTime(id);
            assertAlarmAndBattery(id, alarm);
        }
    }

    /** At 4x2 (320 x 160 dp, xxhdpi) each two-row family shows all it fills inside the widget. */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyTwoRowFamilyFitsItsCells() {
        // Events, battery and alarm are all set up, so each family draws its fullest content
        // before the fit check.
        startWithTwoCities();
        twoEvents();
        batteryAndAlarm();
        for (Class<? extends android.appwidget.AppWidgetProvider> provider : new Class[] {WidgetWeather.class,
                WidgetWeather4x2Cal.class, WidgetWeather4x2Fct.class, WidgetWeather4x2FctCal.class, WidgetWeather4x2LC.class}) {
            assertFits(placeAndUpdate(provider), 4, 2);
        }
    }
}
