/*
 * An abstract Robolectric base with native graphics, whose tests each place the 4x and 5x widgets
 * of a family side by side and check what they draw and what their taps open. setUp moves the
 * default zone to GMT-03:00 and starts the app with Paris and Tokyo, and tearDown restores the
 * zone. Subclasses supply the pair and a detail check, and call the family jobs (strip, events,
 * refresh) from their own tests. AM/PM marks are compared by bitmap size only, redrawn with
 * BitmapUtils and the current font settings.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets3Helper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.UpdateService;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The jobs every three-row widget family shares, run for both widgets of a pair (4x and 5x) placed
 * side by side with Paris and Tokyo saved from the stand-in servers. Each family's test class adds
 * its own strip, events or refresh jobs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Widgets3Jobs {
    /** The pair: the 4x and the 5x provider of the family. */
    abstract Class<? extends AppWidgetProvider>[] pair();

    /** The family's own detail lines, checked for the city a widget shows. */
    abstract void checkDetails(int widget, CityWeather city);

    /**
     * The zone in effect before setUp, restored after each test.
     */
    private TimeZone zone;
    /**
     * Filled by placePair: index 0 holds the 4x widget and index 1 the 5x.
     */
    int[] ids;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // 12 hours behind Tokyo: the two cities' clocks are always in opposite halves of the day.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        start(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    void placePair() {
        // The widgets are placed in pair order, and placing the second one also updates the first.
        ids = new int[] {place(pair()[0]), place(pair()[1])};
    }

    /** The AM/PM mark a widget draws for a zone, at the time given. */
    static Bitmap ampm(TimeZone zone, Date at) {
        // Locale.US fixes the text as AM or PM. It is drawn at half the clock font size in the
        // widget font, so a change of font or size changes the bitmap's size.
        SimpleDateFormat f = new SimpleDateFormat("a", Locale.US);
        f.setTimeZone(zone);
        return BitmapUtils.drawTextBitmap(f.format(at), Prefs.getWidgetFont(), 0, 0, Prefs.getClockFontSize() / 2);
    }

    static boolean sameSize(Bitmap a, Bitmap b) {
        // Compares width and height only, so any two bitmaps of the same size count as equal.
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
    }

    /** The widget's AM/PM mark is the one of the zone (at the time before or after the update). */
    static void assertAmPmOf(TimeZone zone, Date before, int widget) {
        Bitmap shown = bitmap(widget, R.id.img_ampm);
        // Accepts the mark for either the time before the update or the current time, so an update
        // that crosses noon or midnight still passes.
        assertTrue(sameSize(ampm(zone, before), shown) || sameSize(ampm(zone, new Date()), shown));
    }

    /** City, temperature, condition and icon, clock and date, details, alarm and battery. */
    @Test
    public void showsTheCityWithItsWeatherClockDateAlarmAndBattery() {
        // An alarm three hours ahead, set before the widgets are placed so their first update
        // draws it.
        long alarmAt = System.currentTimeMillis() + 3 * 3600_000L;
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmAt, null),
                PendingIntent.getBroadcast(app(), 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        // Battery at 45 of 100 is sent before placing, so the widgets show 45%.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Taken before placing, so the AM/PM check can accept either side of the update.
        Date before = new Date();
        placePair();
        CityWeather paris = city(0);
        for (int id : ids) {
            assertEquals("Paris", text(id, R.id.w_city));
            assertEquals(paris.weather.current.tempC + "°C", text(id, R.id.w_temp));
            // The condition text is the localized string of the condition with its day/night part
            // stripped.
            assertEquals(ResourceLookup.getLocalizedString(WeatherIconMapper.stripDayNight(paris.weather.current.condition)),
                    text(id, R.id.w_cond));
            assertTrue(shown(id, R.id.img_weather));
            // The expected icon is the resource WeatherIconMapper gives for Paris's current
            // condition, and the shadow reports the resource the drawable was made from.
            assertEquals(WeatherIconMapper.getIconResId(paris.weather.current.condition, new Place(paris.latitude,
                    paris.longitude), WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void",
                    "void", true), shadowOf(((ImageView) find(id, R.id.img_weather)).getDrawable()).getCreatedFromResId());
            assertTrue(hasImage(id, R.id.img_clock) && hasImage(id, R.id.img_date));
            assertTrue(shown(id, R.id.layout_ampm));
            assertAmPmOf(TimeZone.getDefault(), before, id);
            assertEquals("Feels like " + paris.weather.current.feelsLikeC + "°C", text(id, R.id.w_feels_like));
            // Wind speed and direction vary, so only the line's shape is checked.
            assertTrue(text(id, R.id.w_wind).matches("Wind: \\d+ km/h \\w+"));
            DailyForecast today = new WeatherRepository().getDayForecasts(paris.id).get(0);
            assertEquals(today.highC + "/" + today.lowC + "°C", text(id, R.id.w_low_high));
            // lastUpdate is stored as yyyy/MM/dd HH:mm and is expected in the 12-hour US form,
            // since start turned use_24_hrs off.
            assertEquals(new SimpleDateFormat("MMM dd  hh:mm a", Locale.US).format(
                    TimeFormatter.parseDate(paris.lastUpdate, "yyyy/MM/dd HH:mm")), text(id, R.id.w_update_date));
            // Day and time in the default locale, upper-cased: an alarm on a Monday at 2:05 pm
            // shows as MON 2:05 PM.
            assertEquals(new SimpleDateFormat("E h:mm a", Locale.getDefault()).format(new Date(alarmAt))
                    .toUpperCase(Locale.getDefault()), text(id, R.id.w_alarm));
            assertTrue(shown(id, R.id.w_alarm_f) && shown(id, R.id.img_alarm));
            assertEquals("45%", text(id, R.id.w_battery));
            assertTrue(shown(id, R.id.w_battery_f) && hasImage(id, R.id.img_battery));
            checkDetails(id, paris);
        }
    }

    /** A tap on the city shows the next city (with its own clock zone), then wraps to the first. */
    @Test
    public void aTapOnTheCityMovesToTheNextCity() {
        placePair();
        Date before = new Date();
        // A city tap starts no activity while there is another city to move to.
        assertEquals(null, click(ids[0], R.id.w_city));
        CityWeather tokyo = city(1);
        assertEquals("Tokyo", text(ids[0], R.id.w_city));
        assertEquals(tokyo.weather.current.tempC + "°C", text(ids[0], R.id.w_temp));
        checkDetails(ids[0], tokyo);
        // The city at index 1 keeps its own local time ("display_localtime", on by default).
        assertAmPmOf(TimeZone.getTimeZone("GMT+09:00"), before, ids[0]);
        assertEquals("the other widget keeps its city", "Paris", text(ids[1], R.id.w_city));
        click(ids[1], R.id.w_city);
        assertEquals("Tokyo", text(ids[1], R.id.w_city));
        // A tap on the last city wraps back to index 0, Paris, with the device zone's mark again.
        click(ids[0], R.id.w_city);
        assertEquals("Paris", text(ids[0], R.id.w_city));
        assertAmPmOf(TimeZone.getDefault(), before, ids[0]);
    }

    /** Clock and date open the apps chosen in the widget settings; the rest opens the city. */
    @Test
    public void tapsOpenTheClockAppTheCalendarAppAndTheCity() {
        // What the settings' app list stores on a choice, then its widget update.
        Prefs.setPrefString("clock_package", "org.example.clock");
        Prefs.setPrefString("clock_class", "org.example.clock.AlarmsActivity");
        Prefs.setPrefString("cal_package", "org.example.calendar");
        Prefs.setPrefString("cal_class", "org.example.calendar.MonthActivity");
        // These are set before placing, so the widgets' first update already uses the chosen apps.
        placePair();
        for (int id : ids) {
            Intent clock = click(id, R.id.img_clock);
            assertEquals("org.example.clock.AlarmsActivity", clock.getComponent().getClassName());
            assertEquals("org.example.calendar.MonthActivity", click(id, R.id.img_date).getComponent().getClassName());
            // The widget moves to Tokyo first, so the layout tap must carry index 1.
            click(id, R.id.w_city);
            Intent city = click(id, R.id.w_weather_layout);
            assertEquals(MainActivity.class.getName(), city.getComponent().getClassName());
            assertEquals(1, city.getIntExtra("locationIndex", -1));
        }
    }

    /** The minute job (UpdateService, every minute) redraws with what changed meanwhile. */
    @Test
    public void theMinuteTickRedrawsTheWidget() {
        placePair();
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 7)
                .putExtra(BatteryManager.EXTRA_SCALE, 10));
        // 7 of 10 is 70%. The widgets must not show it yet, because the battery broadcast alone
        // does not redraw them.
        assertFalse("70%".equals(text(ids[0], R.id.w_battery)));
        // The job AppRef schedules at its start, run as the scheduler runs it.
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(55);
        assertEquals(UpdateService.class.getName(), job.getService().getClassName());
        // onStartJob is called directly with null parameters, and idle then runs what it queued
        // along with the updates that follow.
        Robolectric.buildService(UpdateService.class).create().get().onStartJob(null);
        idle();
        for (int id : ids) {
            assertEquals("70%", text(id, R.id.w_battery));
        }
    }

    /** Style, colours, font and clock size from the widget settings show on the next update. */
    @Test
    public void aStyleColourOrFontChangedInTheSettingsShowsOnTheNextUpdate() {
        placePair();
        Prefs.setPrefInt("widget_style", 5);
        Prefs.commitPrefInt("widget_bg_color", 0xff204060);
        Prefs.commitPrefInt("text_color", 0xffffcc00);
        Prefs.commitPrefString("widget_font", "Digital_Font.ttf");
        Prefs.commitPrefString("clock_font_size", "60");
        // Captured before the update, at the old font and clock size, so the new settings must
        // show up as a different size.
        Bitmap before = bitmap(ids[0], R.id.img_ampm);
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
        for (int id : ids) {
            // TopView's background must be a ColorDrawable holding the chosen colour.
            assertEquals(0xff204060, ((ColorDrawable) find(id, R.id.TopView).getBackground()).getColor());
            assertEquals(0xffffcc00, ((TextView) find(id, R.id.w_city)).getCurrentTextColor());
            assertEquals(0xffffcc00, ((TextView) find(id, R.id.w_temp)).getCurrentTextColor());
            assertAmPmOf(TimeZone.getDefault(), new Date(), id);
            assertFalse(sameSize(before, bitmap(id, R.id.img_ampm)));
        }
    }

    /** At 5x3 (400 x 240 dp, xxhdpi) the widget shows all it fills, alarm and events too, inside it. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void everyFilledViewFitsTheCells() {
        // Events and an alarm are set first, so the 5x widget also fills its optional rows.
        twoEvents();
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(
                System.currentTimeMillis() + 3600_000L, null), PendingIntent.getBroadcast(app(), 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        // Only the 5x widget is placed and checked, against 5 by 3 cells.
        Widgets2Home.assertFits(place(pair()[1]), 5, 3);
    }

    /** The fixed-height setting draws the widget from its fixed-height layout. */
    @Test
    public void theFixedHeightVariant() {
        placePair();
        // Before the setting, the name of the inflated layout has no _fixed suffix.
        assertFalse(app().getResources().getResourceEntryName(view(ids[0]).getSourceLayoutResId()).endsWith("_fixed"));
        Prefs.commitPrefBoolean("fixed_widget_height", true);
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
        for (int id : ids) {
            assertTrue(app().getResources().getResourceEntryName(view(id).getSourceLayoutResId()).endsWith("_fixed"));
            assertEquals("Paris", text(id, R.id.w_city));
        }
    }

    /** Family job: the five-slot strip shows days, then hours, then the moon, as set. */
    void checkTheForecastStrip() {
        placePair();
        CityWeather paris = city(0);
        // Slot n shows the day at index n-1: its name upper-cased and its high/low in °C.
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(paris.id);
        for (int id : ids) {
            for (int n = 1; n <= 5; n++) {
                DailyForecast day = days.get(n - 1);
                assertEquals(day.dayName.toUpperCase(Locale.US), text(id, slot("w_day_", n)));
                assertEquals(day.highC + "/" + day.lowC + "°C", text(id, slot("w_hilow_", n)));
                assertTrue(hasImage(id, slot("img_icon_", n)));
            }
        }
        // With hourly on, the same slots switch to the first five hours.
        Prefs.commitPrefBoolean("show_hourly_forecast", true);
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
        List<HourlyForecast> hours = new WeatherRepository().getHourForecasts(paris.id);
        for (int id : ids) {
            for (int n = 1; n <= 5; n++) {
                HourlyForecast hour = hours.get(n - 1);
                // The part after T starts with HH:mm, which hourText turns into 12-hour text.
                String hhmm = hour.time.split("T")[1];
                assertEquals(hourText(hhmm), text(id, slot("w_day_", n)));
                assertEquals(hour.tempC + "°C", text(id, slot("w_hilow_", n)));
                assertTrue(hasImage(id, slot("img_icon_", n)));
            }
        }
        // With hourly off and moon on, the day names come back and the second line becomes a
        // percentage of one to three digits.
        Prefs.commitPrefBoolean("show_hourly_forecast", false);
        Prefs.commitPrefBoolean("show_moon_phase", true);
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
        for (int id : ids) {
            for (int n = 1; n <= 5; n++) {
                assertEquals(days.get(n - 1).dayName.toUpperCase(Locale.US), text(id, slot("w_day_", n)));
                assertTrue(text(id, slot("w_hilow_", n)).matches("\\d{1,3}%"));
                assertTrue(hasImage(id, slot("img_icon_", n)));
            }
        }
    }

    static int slot(String prefix, int n) {
        // Looks the id up by name, so slot("w_day_", 3) is the id of w_day_3, or 0 if no such id
        // exists.
        return app().getResources().getIdentifier(prefix + n, "id", app().getPackageName());
    }

    static String hourText(String hhmm) {
        // The hour is read from the first two characters and the minutes are everything from index
        // 3 on. 00:30 gives 12:30 AM, 12:00 gives 12:00 PM and 13:05 gives 01:05 PM.
        int h = Integer.parseInt(hhmm.substring(0, 2));
        return String.format(Locale.US, "%02d:%s %s", h % 12 == 0 ? 12 : h % 12, hhmm.substring(3), h < 12 ? "AM" : "PM");
    }

    /** Two events in the calendar provider, readable by the app. */
    static void twoEvents() {
        // READ_CALENDAR is granted before the provider is registered.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        long day = 24 * 3600_000L;
        // Integer division floors to the start of the UTC day. Two days and 13 hours later is
        // 13:00 UTC, which is 10:00 in the GMT-03:00 zone that setUp sets.
        long start = (System.currentTimeMillis() / day + 2) * day + 13 * 3600_000L; // in 2 days, 10:00 here
        // Values follow Widgets3Calendar's column order. The first event lasts an hour, and the
        // second is all-day (allDay 1), starting a day later and lasting a day.
        Widgets3Calendar.events = new Object[][] {
                {41L, "Dentist", "Main Street 5", start, start + 3600_000L, 0, 1},
                {42L, "Holiday", null, start + day, start + 2 * day, 1, 1}};
        // Registers the provider under the com.android.calendar authority, so queries for that
        // authority reach it.
        Robolectric.buildContentProvider(Widgets3Calendar.class).create("com.android.calendar");
    }

    /** Family job: the next two events of the calendar provider, each opening itself. */
    void checkTheCalendarEvents() {
        twoEvents();
        placePair();
        for (int id : ids) {
            assertEquals("Dentist", text(id, R.id.w_event_1));
            assertEquals("Main Street 5", text(id, R.id.w_event_1_location));
            // 10:00 AM holds only under the GMT-03:00 zone that setUp sets.
            assertTrue(text(id, R.id.w_event_1_time).contains("10:00 AM"));
            assertEquals("Holiday", text(id, R.id.w_event_2));
            assertEquals("", text(id, R.id.w_event_2_location));
            // The all-day event's null location shows as empty text.
            assertTrue(text(id, R.id.w_event_2_time).startsWith("All day: "));
            Intent open = click(id, R.id.w_ev_layout_1);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            // Each slot opens the event URI built from its event_id, 41 and 42.
            assertEquals("content://com.android.calendar/events/41", open.getDataString());
            assertEquals("content://com.android.calendar/events/42", click(id, R.id.w_ev_layout_2).getDataString());
        }
        // No event in the next 7 days: the slot says so and opens the calendar app.
        Widgets3Calendar.events = new Object[0][];
        // The calendar app is chosen after placing, so it takes effect at the next update.
        Prefs.setPrefString("cal_package", "org.example.calendar");
        Prefs.setPrefString("cal_class", "org.example.calendar.MonthActivity");
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
        for (int id : ids) {
            // With no events, the first slot's title is empty and its location line carries the
            // message.
            assertEquals("", text(id, R.id.w_event_1));
            assertEquals("No events in the next 7 days", text(id, R.id.w_event_1_location));
            assertEquals("", text(id, R.id.w_event_2));
            assertEquals("org.example.calendar.MonthActivity", click(id, R.id.w_ev_layout_1).getComponent().getClassName());
        }
    }

    /**
     * Family job: the refresh button shows the spinner, asks the service to refresh every city (a
     * second tap meanwhile is dropped); the service fetches them again, and its end redraws the
     * widget with the fresh weather and without the spinner.
     */
    void checkTheRefreshButton() {
        placePair();
        // Each widget gets its own round, and the store is set back to 99 every time because the
        // previous round refreshed it.
        for (int id : ids) {
            // A stale temperature in the store, which the refresh replaces with the stand-in's.
            CityWeather paris = city(0);
            paris.weather.current.tempC = "99";
            WeatherRepository.updateLocation(paris);
            // The widget is redrawn with the stale 99 so that the refresh's effect can be seen.
            AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
            idle();
            assertEquals("99°C", text(id, R.id.w_temp));
            assertFalse(shown(id, R.id.p_bar));
            // Clearing before the taps means only this round's service requests are counted.
            shadowOf(app()).clearBroadcastIntents();
            // tap runs only the main looper, so the fetch stays queued and the spinner can be
            // seen.
            tap(id, R.id.layout_refresh);
            assertTrue(shown(id, R.id.p_bar));
            assertFalse(shown(id, R.id.img_refresh));
            // A second tap while the spinner shows must send no new service request, so asked
            // stays at 1.
            tap(id, R.id.layout_refresh);
            int asked = 0;
            for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
                if (AppUtils.enforceServiceUpdateAction.equals(sent.getAction())) {
                    assertEquals(-1, sent.getIntExtra("locationIndex", 0));
                    asked++;
                }
            }
            assertEquals(1, asked);
            // idle now runs the queued fetches and the update sent when they end.
            idle();
            assertFalse(shown(id, R.id.p_bar));
            assertTrue(shown(id, R.id.img_refresh));
            assertFalse(city(0).weather.current.tempC.equals("99"));
            assertEquals(city(0).weather.current.tempC + "°C", text(id, R.id.w_temp));
        }
    }
}
