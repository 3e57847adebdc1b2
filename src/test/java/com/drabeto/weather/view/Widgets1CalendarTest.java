/*
 * Tests the two calendar widget providers through the helpers of Widgets1Home. Each test sets up
 * cities, settings and calendar events, places one widget of each provider, and checks text,
 * colours, visibility and the intents its taps send. Calendar is a ContentProvider registered
 * under CalendarContract.AUTHORITY that answers instance queries from the static list instances,
 * so events can be added or cleared between draws. Calendar data must be in place before
 * place(...) draws a widget; later changes show only after widgetSettingsChanged or minuteTick.
 * The rule from deviceZoneUtc applies to every test, and clocks are compared by zone name.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets1Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProvider;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** WidgetWeather4x1Cal and 5x1Cal (one path in two files): date and clock, weather, the next two events. */
@RunWith(RobolectricTestRunner.class)
public class Widgets1CalendarTest {

    @Rule
    public final TestRule deviceZone = deviceZoneUtc();

    /**
     * Both providers, so each loop runs the same checks against each one.
     */
    private static final List<Class<? extends AppWidgetProvider>> PAIR =
            List.of(WidgetWeather4x1Cal.class, WidgetWeather5x1Cal.class);
    /**
     * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;

    /** The calendar provider's instances table: event id, title, location, begin, end, all day. */
    public static final class Calendar extends ContentProvider {
        /**
         * Static, so the registered provider and the tests share it; calendar() clears it before
         * filling it. Each row is {id, title, location, begin, end, allDay}.
         */
        static final List<Object[]> instances = new ArrayList<>();

        /** content://com.android.calendar/instances/when/BEGIN/END: the instances overlapping it. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The segments of .../instances/when/BEGIN/END are instances, when, BEGIN and END, so
            // indexes 2 and 3 are the window bounds in milliseconds.
            List<String> path = uri.getPathSegments();
            long from = Long.parseLong(path.get(2)), to = Long.parseLong(path.get(3));
            MatrixCursor cursor = new MatrixCursor(projection);
            // An instance is kept when begin <= to and end >= from: with a window from 100 to 200,
            // an instance from 150 to 250 is kept and one from 201 to 300 is dropped. Rows are
            // sorted by begin, and the constant 1 fills a seventh column, so the projection must
            // have exactly seven columns for addRow to accept them.
            instances.stream().filter(e -> (long) e[3] <= to && (long) e[4] >= from)
                    .sorted((a, b) -> Long.compare((long) a[3], (long) b[3]))
                    .forEach(e -> cursor.addRow(new Object[]{e[0], e[1], e[2], e[3], e[4], e[5], 1}));
            return cursor;
        }

        /**
         * Only query is ever answered; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Two cities, 24-hour time, calendar access granted, the calendar holding the given events. */
    private static void calendar(Object[]... events) {
        // Cities and settings come first, then the permission, the refilled list and the provider
        // registration, all before any widget is placed.
        twoCities();
        settings("get_date_format", "yyyy-MM-dd", "use_24_hrs", true);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Calendar.instances.clear();
        Calendar.instances.addAll(List.of(events));
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
    }

    private static Object[] event(long id, String title, String where, long begin, long length, int allDay) {
        // end is begin + length: an event starting 3 days ahead with length 2 * HOUR ends two
        // hours later.
        return new Object[]{id, title, where, begin, begin + length, allDay};
    }

    private static String hhmm(long time) {
        // H:mm gives the hour without a leading zero, for example 9:05; only containment in the
        // widget's time text is checked.
        return new SimpleDateFormat("H:mm", Locale.getDefault()).format(time);
    }

    @Test
    public void showsDateClockWeatherAndTheNextTwoEventsOfTheWeek() {
        long now = System.currentTimeMillis();
        long begin = now + 3 * DAY;
        // The event 8 days ahead sorts last, so the two rows must show Dentist and Holiday.
        calendar(event(7, "Dentist", "High Street 1", begin, 2 * HOUR, 0),
                event(8, "Holiday", null, now + 5 * DAY, DAY, 1),
                event(9, "Too late", "Far", now + 8 * DAY, HOUR, 0));
        CityWeather london = city(0);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            // The clock is read before and after placing, so assertClock accepts either minute if
            // placing crosses one.
            String before = clock("UTC");
            int w = place(provider);
            assertClock(before, clock("UTC"), text(w, R.id.w_date));
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(conditionText(london), text(w, R.id.w_cond));
            assertEquals(london.weather.current.tempC + "°C", text(w, R.id.w_temp));
            assertIcon(image(w, R.id.img_icon_today));

            assertEquals("Dentist", text(w, R.id.w_event_1));
            assertEquals("High Street 1", text(w, R.id.w_event_1_location));
            String time = text(w, R.id.w_event_1_time);
            assertTrue(time, time.contains(hhmm(begin)) && time.contains(hhmm(begin + 2 * HOUR)));
            // The time's _s field holds the same text as the main one.
            assertEquals(time, text(w, R.id.w_event_1_time_s));
            assertEquals("Holiday", text(w, R.id.w_event_2));
            // A null location shows as empty text.
            assertEquals("", text(w, R.id.w_event_2_location));
            assertTrue(text(w, R.id.w_event_2_time).startsWith(app().getString(R.string.all_day)));

            Intent first = tap(w, R.id.w_ev_layout_1), second = tap(w, R.id.w_ev_layout_2);
            assertEquals(Intent.ACTION_VIEW, first.getAction());
            assertEquals(Uri.parse("content://com.android.calendar/events/7"), first.getData());
            assertEquals(Uri.parse("content://com.android.calendar/events/8"), second.getData());
        }
    }

    @Test
    public void oneEventLeavesTheSecondRowEmptyAndNoEventOpensTheCalendarAppFromTheSettings() {
        calendar(event(7, "Dentist", "High Street 1", System.currentTimeMillis() + DAY, HOUR, 0));
        // cal_package and cal_class name the activity the rows open when there are no events.
        Prefs.setPrefString("cal_package", "org.example.calendar");
        Prefs.setPrefString("cal_class", "org.example.calendar.Month");
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            assertEquals("Dentist", text(w, R.id.w_event_1));
            assertEquals("", text(w, R.id.w_event_2));
            assertEquals("", text(w, R.id.w_event_2_time));
            // With one event, the second row has no pending intent at all.
            assertNull(pending(w, R.id.w_ev_layout_2));
        }

        Calendar.instances.clear();
        // Clearing the list and calling widgetSettingsChanged redraws the widgets; both must then
        // show the no-events text and open the calendar app from either row.
        widgetSettingsChanged();
        for (int w : new int[]{lastId() - 1, lastId()}) {
            assertEquals("", text(w, R.id.w_event_1));
            assertEquals(app().getString(R.string.no_events), text(w, R.id.w_event_1_location));
            for (int row : new int[]{R.id.w_ev_layout_1, R.id.w_ev_layout_2}) {
                Intent open = tap(w, row);
                assertEquals("org.example.calendar.Month", open.getComponent().getClassName());
                assertEquals("org.example.calendar", open.getComponent().getPackageName());
            }
        }
    }

    @Test
    public void cityTapMovesToTheNextCityInItsOwnTimeAndIconTapOpensTheAppThere() {
        calendar();
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            // The second widget of the same provider stays on London, so a city tap moves only the
            // widget it was made on.
            int w = place(provider), other = place(provider);
            // After the tap, the clock follows the zone of the city now shown, so GMT-10:00 is
            // read before and after.
            String before = clock("GMT-10:00");
            tap(w, R.id.w_city);
            assertEquals("Honolulu", text(w, R.id.w_city));
            assertClock(before, clock("GMT-10:00"), text(w, R.id.w_date));
            Intent open = tap(w, R.id.img_icon_today);
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // The app opens at the widget's city index: 1 for Honolulu, 0 for London. The default
            // of -2 cannot match any index the tests expect.
            assertEquals(1, open.getIntExtra("locationIndex", -2));
            assertEquals("London", text(other, R.id.w_city));
            assertEquals(0, tap(other, R.id.img_icon_today).getIntExtra("locationIndex", -2));

            // With display_localtime off, the widget shows device time even on Honolulu; it is
            // turned back on for the next provider in the loop.
            settings("display_localtime", false);
            before = clock("UTC");
            widgetSettingsChanged();
            assertClock(before, clock("UTC"), text(w, R.id.w_date));
            settings("display_localtime", true);

            // A tap on the second of two cities wraps back to the first.
            tap(w, R.id.w_city);
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(0, tap(w, R.id.img_icon_today).getIntExtra("locationIndex", -2));
        }
    }

    @Test
    public void minuteTickRedrawsWithTheNewEvent() {
        calendar();
        int w4 = place(WidgetWeather4x1Cal.class), w5 = place(WidgetWeather5x1Cal.class);
        Calendar.instances.add(event(3, "Call", "Office", System.currentTimeMillis() + 2 * DAY, HOUR, 0));
        CityWeather london = city(0);
        // Saving "-7" and sending a minute tick must redraw both widgets with -7°C and the new
        // event, without widgetSettingsChanged.
        london.weather.current.tempC = "-7";
        WeatherRepository.updateLocation(london);
        minuteTick();
        for (int w : new int[]{w4, w5}) {
            assertEquals("Call", text(w, R.id.w_event_1));
            assertEquals("-7°C", text(w, R.id.w_temp));
        }
    }

    @Test
    public void styleAndColoursFromTheWidgetSettingsShowOnTheNextUpdate() {
        calendar();
        int w4 = place(WidgetWeather4x1Cal.class), w5 = place(WidgetWeather5x1Cal.class);
        // widget_style is written straight into Prefs, so the widgets pick it up only when
        // widgetSettingsChanged redraws them.
        Prefs.setPrefInt("widget_style", 1);
        settings("text_color", 0xFFFF8800, "text_shadow_color", 0xFF112233);
        widgetSettingsChanged();
        for (int w : new int[]{w4, w5}) {
            assertEquals(R.drawable.widget_background_s1, background(w, R.id.TopView));
            assertEquals(R.drawable.mid_widget_background, background(w, R.id.w_mid_layout));
            // Style 1 hides the separator line.
            assertEquals(View.GONE, visibility(w, R.id.sep_line));
            assertEquals(0xFFFF8800, color(w, R.id.w_event_2_location));
            assertEquals(0xFF112233, color(w, R.id.w_event_1_location_s));
        }
    }

    @Test
    public void fixedHeightVariantAndDateLineSwitchedOff() {
        calendar();
        settings("fixed_widget_height", true, "show_datetime_nx1", false);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            // The fixed height is 80 dp in pixels, for example 160 at density 2; a delta of 1
            // allows for rounding.
            assertEquals(80 * app().getResources().getDisplayMetrics().density, root(w).getLayoutParams().height, 1);
            assertEquals(View.GONE, visibility(w, R.id.w_date_f));
            assertEquals("London", text(w, R.id.w_city));
        }
        settings("fixed_widget_height", false);
        widgetSettingsChanged();
        // With the fixed height off, a redraw returns the root's height to MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root(lastId()).getLayoutParams().height);
    }

    /** At its cells (2x1 = 160 x 80 dp, 4x1 = 320 x 80 dp, xxhdpi) each one-row family shows all it fills inside it. */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyOneRowFamilyFitsItsCells() {
        long now = System.currentTimeMillis();
        // Two events within two days, so the calendar layout fills both rows while each family is
        // measured at its cell count.
        calendar(event(7, "Dentist", "High Street 1", now + DAY, 2 * HOUR, 0), event(8, "Holiday", null, now + 2 * DAY, DAY, 1));
        Widgets2Home.assertFits(place(WidgetWeather2x1.class), 2, 1);
        for (Class<? extends AppWidgetProvider> provider : List.of(WidgetWeather4x1.class, WidgetWeather4x1Cal.class, WidgetWeather4x1Cur.class)) {
            Widgets2Home.assertFits(place(provider), 4, 1);
        }
    }

    @Test
    public void noCitySavedYet() {
        start();
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            // With no city saved, placing a widget sends enforceWidgetUpdateAction, leaves the
            // city and event text empty, and opens the app with index -1.
            assertTrue(sent(AppUtils.enforceWidgetUpdateAction));
            assertEquals("", text(w, R.id.w_city));
            assertEquals("", text(w, R.id.w_event_1_location));
            assertEquals(-1, tap(w, R.id.img_icon_today).getIntExtra("locationIndex", -2));
        }
    }

    @Test
    public void cityDeletedUnderTheWidget() {
        calendar();
        int w4 = place(WidgetWeather4x1Cal.class), w5 = place(WidgetWeather5x1Cal.class);
        // Both widgets move to Honolulu at index 1 before it is deleted; after the redraw they
        // fall back to London at index 0.
        tap(w4, R.id.w_city);
        tap(w5, R.id.w_city);
        WeatherRepository.deleteLocation(city(1));
        widgetSettingsChanged();
        for (int w : new int[]{w4, w5}) {
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(0, tap(w, R.id.img_icon_today).getIntExtra("locationIndex", -2));
            // One city left: the city tap opens the app.
            assertEquals(MainActivity.class.getName(), tap(w, R.id.w_city).getComponent().getClassName());
        }
    }

    @Test
    public void withoutCalendarAccessNoEventsShowAndAccessIsAskedFor() {
        // Like calendar(), but READ_CALENDAR is never granted and the date and clock settings are
        // left alone.
        twoCities();
        Calendar.instances.clear();
        Calendar.instances.add(event(7, "Dentist", "High Street 1", System.currentTimeMillis() + DAY, HOUR, 0));
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(app().getString(R.string.no_events), text(w, R.id.w_event_1_location));
        }
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under id 14 carries the calendar-permission title.
        assertEquals(app().getString(R.string.calendar_permission_title),
                shadowOf(shadowOf(notifications).getNotification(14)).getContentTitle());
    }

    @Test
    public void aWidgetDrawnBeforeItsFirstUpdateStartsOnTheFirstCity() {
        twoCities();
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            tap(w, R.id.w_city);
            // Bound after the first one moved to Honolulu; the minute tick comes before its update.
            int fresh = bind(provider);
            // After the tick, the widget moved earlier keeps Honolulu, while the newly bound one
            // shows London and opens index 0.
            minuteTick();
            assertEquals("Honolulu", text(w, R.id.w_city));
            assertEquals("London", text(fresh, R.id.w_city));
            assertEquals(0, tap(fresh, R.id.img_icon_today).getIntExtra("locationIndex", -2));
        }
    }
}
