/*
 * Points the test jobs inherited from Widgets3Jobs at the two large-clock calendar widgets;
 * checkDetails adds no checks, and the one test runs the inherited calendar-event check.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets3Helper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;

import org.junit.Test;

/** The widgets WidgetWeather4x3LCCal and WidgetWeather5x3LCCal (layout nx3_lc_cal, the large clock with the next calendar events). */
public class Widgets3LcCalTest extends Widgets3Jobs {
    @Override
    @SuppressWarnings("unchecked")
    Class<? extends AppWidgetProvider>[] pair() {
        // This is a raw Class array because Java cannot create a generic one, which is why the
        // unchecked warning is suppressed.
        return new Class[] {WidgetWeather4x3LCCal.class, WidgetWeather5x3LCCal.class};
    }

    @Override
    void checkDetails(int widget, CityWeather city) {
    }

    @Test
    public void theNextCalendarEventsShowAndOpen() {
        checkTheCalendarEvents();
    }
}
