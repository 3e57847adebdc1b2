/*
 * Tests the five-slot forecast strip of the nx2_fct and nx2_fct_cal widgets. hourlyThenMoon()
 * first turns the hourly forecast on and checks city 0's next five hours: time, temperature and an
 * ic_ icon. It then turns hourly off and the moon phase on, and checks five days: day name, a
 * percentage and a moon icon. The third test turns today's high/low off, rotates the widget to
 * Tokyo, and checks that the daily strip shows Tokyo's forecast.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets2Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** The forecast strip of nx2_fct and nx2_fct_cal switched to the next hours, then to the moon. */
@RunWith(RobolectricTestRunner.class)
public class Widgets2StripTest {
    /**
     * The same index in these three arrays addresses one slot of the strip: its name, its value
     * and its icon.
     */
    private static final int[] NAMES = {R.id.w_day_1, R.id.w_day_2, R.id.w_day_3, R.id.w_day_4, R.id.w_day_5};
    private static final int[] VALUES = {R.id.w_hilow_1, R.id.w_hilow_2, R.id.w_hilow_3, R.id.w_hilow_4, R.id.w_hilow_5};
    private static final int[] ICONS = {R.id.img_icon_1, R.id.img_icon_2, R.id.img_icon_3, R.id.img_icon_4, R.id.img_icon_5};

    private static void hourlyThenMoon(Class<? extends AppWidgetProvider> provider) throws Exception {
        int id = place(provider);
        // Set before the first update; place() alone draws nothing.
        defaultPref("show_hourly_forecast", true);
        update();
        List<HourlyForecast> hours = new WeatherRepository().getHourForecasts(city(0).id);
        for (int i = 0; i < 5; i++) {
            HourlyForecast h = hours.get(i);
            // Takes the time part after "T", parses its leading HH:mm and prints it as a 12-hour
            // time, e.g. "14:00" gives "02:00 PM". Both formats use the default zone, so the clock
            // time is unchanged.
            String time = new SimpleDateFormat("hh:mm a", Locale.US)
                    .format(new SimpleDateFormat("HH:mm").parse(h.time.split("T")[1]));
            assertEquals(time, text(id, NAMES[i]));
            assertEquals(degrees(h.tempF), text(id, VALUES[i]));
            // Icons are checked only by resource-name prefix. An image() of 0 (no drawable) would
            // make the name lookup throw.
            assertTrue(app().getResources().getResourceEntryName(image(id, ICONS[i])).startsWith("ic_"));
        }

        // Hourly is turned off first, so the strip falls back to days and shows the moon.
        defaultPref("show_hourly_forecast", false);
        defaultPref("show_moon_phase", true);
        update();
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(city(0).id);
        for (int i = 0; i < 5; i++) {
            assertEquals(days.get(i).dayName.toUpperCase(Locale.US), text(id, NAMES[i]));
            // One to three digits and a percent sign, e.g. "0%" or "100%".
            assertTrue(text(id, VALUES[i]), text(id, VALUES[i]).matches("\\d{1,3}%"));
            assertTrue(app().getResources().getResourceEntryName(image(id, ICONS[i])).startsWith("moon"));
        }
    }

    /** With today's high/low off, the daily strip still shows the widget's own city. */
    @Test
    public void nx2FctDailyStripWithHighLowOff() {
        startWithTwoCities();
        // Set before any widget is placed, so the first draw already has the high/low off.
        defaultPref("show_hilow", false);
        // Tokyo's forecasts, because the tap below moves each widget from city 0 to city 1.
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(city(1).id);
        for (Class<? extends AppWidgetProvider> provider : new Class[] {WidgetWeather4x2Fct.class, WidgetWeather5x2Fct.class}) {
            int id = placeAndUpdate(provider);
            tap(id, R.id.w_city);
            for (int i = 0; i < 5; i++) {
                // Each slot must show the rotated city's rounded high and low, e.g. "81.5" and
                // "60.2" give "82/60°F".
                assertEquals(Math.round(Double.parseDouble(days.get(i).highF)) + "/" + degrees(days.get(i).lowF),
                        text(id, VALUES[i]));
            }
        }
    }

    @Test
    public void nx2FctShowsTheNextHoursThenTheMoon() throws Exception {
        startWithTwoCities();
        hourlyThenMoon(WidgetWeather4x2Fct.class);
        hourlyThenMoon(WidgetWeather5x2Fct.class);
    }

    @Test
    public void nx2FctCalShowsTheNextHoursThenTheMoon() throws Exception {
        startWithTwoCities();
        hourlyThenMoon(WidgetWeather4x2FctCal.class);
        hourlyThenMoon(WidgetWeather5x2FctCal.class);
    }
}
