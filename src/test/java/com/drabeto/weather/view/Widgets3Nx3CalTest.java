/*
 * Points the test jobs inherited from Widgets3Jobs at the two calendar widgets that have a details
 * block. checkDetails compares the humidity, UV index and pressure text with the CityWeather it is
 * given, and the two tests run the inherited calendar-event and refresh-button checks.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets3Helper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;

import org.junit.Test;

/** The widgets WidgetWeather4x3Cal and WidgetWeather5x3Cal (layout nx3_cal, with details and the next calendar events). */
public class Widgets3Nx3CalTest extends Widgets3Jobs {
    @Override
    @SuppressWarnings("unchecked")
    Class<? extends AppWidgetProvider>[] pair() {
        return new Class[] {WidgetWeather4x3Cal.class, WidgetWeather5x3Cal.class};
    }

    @Override
    void checkDetails(int widget, CityWeather city) {
        assertEquals("Humidity: " + city.weather.current.humidity + "%", text(widget, R.id.w_humi));
        assertEquals("UV index: " + city.weather.current.uvIndex, text(widget, R.id.w_uvi));
        // Stored as the stand-in gave it ("29.92 in"), shown in the default unit, hPa.
        double hPa = Double.parseDouble(city.weather.current.pressure.split(" ")[0]) * 33.86;
        // The widget shows the value converted to hPa. For example, a stored 29.92 gives 29.92 ×
        // 33.86 ≈ 1013.09 hPa.
        String shown = text(widget, R.id.w_pressure);
        // Only a whole number of hPa matches the pattern, and the shown text is used as the
        // failure message.
        assertTrue(shown, shown.matches("Pressure: \\d+ hPa"));
        // Token 1 of the split is the number. The delta of 1 lets a shown 1013 pass against the
        // computed 1013.09.
        assertEquals(hPa, Double.parseDouble(shown.split(" ")[1]), 1);
    }

    @Test
    public void theNextCalendarEventsShowAndOpen() {
        checkTheCalendarEvents();
    }

    @Test
    public void theRefreshButtonShowsThenHidesItsProgress() {
        checkTheRefreshButton();
    }
}
