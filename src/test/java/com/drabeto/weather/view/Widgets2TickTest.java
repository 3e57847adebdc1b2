/*
 * Robolectric tests that place each two-row widget provider, run its minute tick and check that
 * the clock and date get redrawn. They also check that the refresh button swaps the refresh image
 * for a progress bar until the fetches end. Every test first starts the app with two cities
 * through the statically imported Widgets2Home helpers. It then works through the providers one
 * after another, so widgets placed earlier stay bound while later ones are checked. The refresh
 * test steps the main looper by hand, so it can look at the widget between the button's broadcast
 * and the closing updates.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets2Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The minute tick redraws each family; the nx2 refresh button refreshes with a progress bar. */
@RunWith(RobolectricTestRunner.class)
public class Widgets2TickTest {

    /** The tick draws a new clock (a new bitmap in place of the last one). */
    private static void tickRedrawsTheClock(Class<? extends AppWidgetProvider> provider) {
        // The first update's bitmaps are kept so they can be compared after the tick.
        // assertNotSame checks references, not pixels, so any fresh drawing passes even if it
        // looks the same.
        int id = placeAndUpdate(provider);
        Bitmap clock = bitmap(id, R.id.img_clock), date = bitmap(id, R.id.img_date);
        tick();
        assertNotSame(clock, bitmap(id, R.id.img_clock));
        assertNotSame(date, bitmap(id, R.id.img_date));
    }

    @Test
    public void nx2MinuteTickRedraws() {
        // Both providers of the pair are placed into the same app, one after the other.
        startWithTwoCities();
        tickRedrawsTheClock(WidgetWeather.class);
        tickRedrawsTheClock(WidgetWeather5x2.class);
    }

    @Test
    public void nx2CalMinuteTickRedraws() {
        startWithTwoCities();
        tickRedrawsTheClock(WidgetWeather4x2Cal.class);
        tickRedrawsTheClock(WidgetWeather5x2Cal.class);
    }

    @Test
    public void nx2FctMinuteTickRedraws() {
        startWithTwoCities();
        tickRedrawsTheClock(WidgetWeather4x2Fct.class);
        tickRedrawsTheClock(WidgetWeather5x2Fct.class);
    }

    @Test
    public void nx2LcMinuteTickRedraws() {
        startWithTwoCities();
        tickRedrawsTheClock(WidgetWeather4x2LC.class);
        tickRedrawsTheClock(WidgetWeather5x2LC.class);
    }

    /** nx2_fct_cal's time is text: after the device moves to India's zone, the tick shows its time. */
    @Test
    public void nx2FctCalMinuteTickRedraws() {
        startWithTwoCities();
        // The device zone is saved before the loop and restored in finally, so a failed assertion
        // cannot leave the India zone set for later tests.
        TimeZone device = TimeZone.getDefault();
        try {
            for (Class<? extends AppWidgetProvider> provider
                    : new Class[] {WidgetWeather4x2FctCal.class, WidgetWeather5x2FctCal.class}) {
                // Each provider is placed under the original zone, so only the tick sees the
                // change.
                TimeZone.setDefault(device);
                int id = placeAndUpdate(provider);
                TimeZone india = TimeZone.getTimeZone("Asia/Kolkata");
                TimeZone.setDefault(india);
                String before = dateTimeLine(india);
                tick();
                String line = text(id, R.id.w_date);
                // The tick may cross a minute boundary, so the line may match the time read just
                // before it or just after it. The line itself is the failure message.
                assertTrue(line, line.equals(before) || line.equals(dateTimeLine(india)));
            }
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /**
     * The refresh button: the progress bar replaces the button, every city is fetched again from
     * the stand-in, and the app's closing update hides the progress.
     */
    @Test
    public void nx2RefreshButtonRefreshesWithProgress() throws Exception {
        startWithTwoCities();
        // The preference is turned off before any widget is placed, so every update in the loop
        // reads it off.
        defaultPref("get_my_location", false);
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather.class, WidgetWeather5x2.class}) {
            CityWeather paris = city(0);
            // -40 is a marker that the refresh must replace, and the widget shows it in °F here.
            paris.weather.current.tempF = "-40";
            WeatherRepository.updateLocation(paris);
            int id = placeAndUpdate(provider);
            assertEquals("-40\u00b0F", text(id, R.id.w_temp));
            assertFalse(shown(id, R.id.p_bar));
            assertTrue(shown(id, R.id.img_refresh));

            // With earlier broadcasts cleared, index 0 below is the first broadcast sent after the
            // press.
            shadowOf(app()).clearBroadcastIntents();
            Intent sent = press(id, R.id.layout_refresh);
            assertEquals(AppUtils.enforceWidgetUpdateAction, sent.getAction());
            // Only the next main-looper task runs, so the progress bar can be seen before any
            // fetch has finished.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(shown(id, R.id.p_bar));
            assertFalse(shown(id, R.id.img_refresh));
            Intent fetch = shadowOf(app()).getBroadcastIntents().get(0);
            assertEquals(AppUtils.enforceServiceUpdateAction, fetch.getAction());
            // -1 asks for every city. The default of 0 keeps a missing extra from passing.
            assertEquals(-1, fetch.getIntExtra("locationIndex", 0));

            // Each of the two cities' fetches ends with an update that hides the progress.
            idleUntil("both fetches", () -> updatesSent(1) >= 2);
            assertFalse(shown(id, R.id.p_bar));
            assertTrue(shown(id, R.id.img_refresh));
            // Both the store and the widget must now hold the fetched value, not the marker.
            assertNotEquals("-40", city(0).weather.current.tempF);
            assertEquals(degrees(city(0).weather.current.tempF), text(id, R.id.w_temp));
        }
    }
}
