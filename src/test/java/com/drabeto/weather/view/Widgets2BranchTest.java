/*
 * Robolectric tests, built on the Widgets2Home helpers, of the fallbacks that all ten two-row
 * providers share. The cases are no saved city, a deleted city, a newly placed widget, a city
 * without daily forecasts, and a non-first city's own time. Each test loops over ALL, places or
 * updates one widget per provider, and reads back texts, visibility and tap intents by widget id.
 * APP_TAP is indexed in step with ALL, so the two arrays must always be edited together.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets2Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.WeatherRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The branches the widgets rest on, for all ten providers. */
@RunWith(RobolectricTestRunner.class)
public class Widgets2BranchTest {
    /**
     * Generic array creation needs the unchecked suppression; the order matters because APP_TAP
     * and the index checks 6 and 7 below depend on it.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AppWidgetProvider>[] ALL = new Class[] {
            WidgetWeather.class, WidgetWeather5x2.class, WidgetWeather4x2Cal.class, WidgetWeather5x2Cal.class,
            WidgetWeather4x2Fct.class, WidgetWeather5x2Fct.class, WidgetWeather4x2FctCal.class,
            WidgetWeather5x2FctCal.class, WidgetWeather4x2LC.class, WidgetWeather5x2LC.class};

    /** The view that opens the app on each provider (ALL's order). */
    private static final int[] APP_TAP = {R.id.w_weather_layout, R.id.w_weather_layout, R.id.w_mid_frame,
            R.id.w_mid_frame, R.id.w_mid_frame, R.id.w_mid_frame, R.id.w_mid_layout, R.id.w_mid_layout,
            R.id.w_weather_layout, R.id.w_weather_layout};

    /**
     * With no city saved yet a widget shows no city, opens the app with no city (-1), and its
     * update asks for weather; the refresh widgets show their progress meanwhile. The first city
     * saved then shows.
     */
    @Test
    public void noCitySavedYet() {
        // Starts with no city saved.
        start();
        int[] ids = new int[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            ids[i] = place(ALL[i]);
            // Earlier broadcasts are cleared so that get(0) below is the first broadcast sent by
            // this provider's update.
            shadowOf(app()).clearBroadcastIntents();
            // An explicit update intent addressed only to this provider's component.
            deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app(), ALL[i])));
            idle();
            assertEquals(ALL[i].getSimpleName(), AppUtils.enforceWidgetUpdateAction,
                    shadowOf(app()).getBroadcastIntents().get(0).getAction());
            assertEquals("", text(ids[i], R.id.w_city));
            // The default here is 0, so a missing extra fails the -1 check instead of passing it.
            assertEquals(-1, tap(ids[i], APP_TAP[i]).getIntExtra("locationIndex", 0));
        }
        // ids[0] and ids[1] are WidgetWeather and WidgetWeather5x2, which are expected to show
        // their progress bar while weather is awaited.
        assertTrue(shown(ids[0], R.id.p_bar));
        assertTrue(shown(ids[1], R.id.p_bar));

        addCity(CITY0, "48.8742", "2.3470");
        // After the first city is added, an update with HIDE progress redraws every widget on it,
        // and ids[0] shows the refresh image again.
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
        idle();
        for (int i = 0; i < ALL.length; i++) {
            assertEquals(ALL[i].getSimpleName(), CITY0, text(ids[i], R.id.w_city));
            // A default of -9 tells a missing extra apart from both city index 0 and the no-city
            // value -1.
            assertEquals(0, tap(ids[i], APP_TAP[i]).getIntExtra("locationIndex", -9));
        }
        assertTrue(shown(ids[0], R.id.img_refresh));
    }

    /**
     * A widget left on a city that is then deleted falls back to the first city; with one city
     * left, a tap on the city opens the app instead of moving on.
     */
    @Test
    public void aCityDeletedUnderAWidget() {
        startWithTwoCities();
        int[] ids = new int[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            // Every widget is moved to the second city before that city is deleted.
            ids[i] = placeAndUpdate(ALL[i]);
            tap(ids[i], R.id.w_city);
            assertEquals(CITY1, text(ids[i], R.id.w_city));
        }
        WeatherRepository.deleteLocation(city(1));
        // This update is sent with NO_ACTION as its progress mode.
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
        for (int i = 0; i < ALL.length; i++) {
            assertEquals(ALL[i].getSimpleName(), CITY0, text(ids[i], R.id.w_city));
            assertEquals(0, tap(ids[i], APP_TAP[i]).getIntExtra("locationIndex", -9));
            // With one city left, the city tap returns the MainActivity intent on index 0 instead
            // of moving on.
            Intent cityTap = tap(ids[i], R.id.w_city);
            assertEquals(MainActivity.class.getName(), cityTap.getComponent().getClassName());
            assertEquals(0, cityTap.getIntExtra("locationIndex", -9));
        }
    }

    /** A widget placed beside one that shows the second city starts on the first city. */
    @Test
    public void aNewWidgetStartsOnTheFirstCity() {
        startWithTwoCities();
        for (int i = 0; i < ALL.length; i++) {
            int first = placeAndUpdate(ALL[i]);
            tap(first, R.id.w_city);
            // Placed after the first widget has moved on, so it must not inherit index 1.
            int second = placeAndUpdate(ALL[i]);
            assertEquals(ALL[i].getSimpleName(), CITY1, text(first, R.id.w_city));
            assertEquals(ALL[i].getSimpleName(), CITY0, text(second, R.id.w_city));
            assertEquals(0, tap(second, APP_TAP[i]).getIntExtra("locationIndex", -9));
        }
    }

    /**
     * A widget on a city without daily forecasts, placed beside one on another city, still shows
     * its own city and opens the app, and shows none of the other widget's high and low.
     */
    @Test
    public void aCityWithoutDailyForecastsBesideAnotherWidget() {
        startWithTwoCities();
        // Only the first city loses its daily forecasts; the first widget is moved to the second
        // city, which keeps them.
        WeatherRepository.deleteDayForecasts(city(0).id);
        for (int i = 0; i < ALL.length; i++) {
            int first = placeAndUpdate(ALL[i]);
            tap(first, R.id.w_city);
            int second = placeAndUpdate(ALL[i]);
            // Indexes 6 and 7 are the FctCal providers, which show the high and low in the first
            // strip slot; the others use w_low_high.
            int lowHigh = i == 6 || i == 7 ? R.id.w_hilow_1 : R.id.w_low_high;
            assertEquals(ALL[i].getSimpleName(), CITY0, text(second, R.id.w_city));
            // Different texts mean the second widget didn't reuse the first widget's high and low.
            assertNotEquals(ALL[i].getSimpleName(), text(first, lowHigh), text(second, lowHigh));
            assertEquals(0, tap(second, APP_TAP[i]).getIntExtra("locationIndex", -9));
        }
    }

    /**
     * The first city's time is the device's; another city's is its own when "local time" is on
     * (the date and time line of nx2_fct_cal shows it as text).
     */
    @Test
    public void anotherCityShowsItsOwnTime() {
        startWithTwoCities();
        // The fixture's second city is checked against Asia/Tokyo.
        TimeZone device = TimeZone.getDefault(), tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        for (Class<? extends AppWidgetProvider> provider
                : new Class[] {WidgetWeather4x2FctCal.class, WidgetWeather5x2FctCal.class}) {
            // With local time on, the first city shows the device zone and the second city its own
            // zone; with it off again, the device zone is shown.
            defaultPref("display_localtime", true);
            int id = placeAndUpdate(provider);
            assertTimeIn(device, id);
            tap(id, R.id.w_city);
            assertTimeIn(tokyo, id);
            defaultPref("display_localtime", false);
            update();
            assertTimeIn(device, id);
        }
    }

    private static void assertTimeIn(TimeZone zone, int id) {
        // The minute can change during update(), so the line may match the text taken before or
        // after it.
        String before = dateTimeLine(zone);
        update();
        String line = text(id, R.id.w_date);
        assertTrue(line + " in " + zone.getID(), line.equals(before) || line.equals(dateTimeLine(zone)));
    }
}
