/*
 * Runs the test jobs inherited from Widgets3Jobs on the two large-clock forecast widgets;
 * checkDetails adds no checks, and the one test calls the inherited forecast-strip check.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets3Helper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;

import org.junit.Test;

/** The widgets WidgetWeather4x3LCFct and WidgetWeather5x3LCFct (layout nx3_lc_fct, the large clock with the forecast strip). */
public class Widgets3LcFctTest extends Widgets3Jobs {
    @Override
    @SuppressWarnings("unchecked")
    Class<? extends AppWidgetProvider>[] pair() {
        // This is a raw array because Java cannot create an array of Class<? extends
        // AppWidgetProvider>, so the return is unchecked.
        return new Class[] {WidgetWeather4x3LCFct.class, WidgetWeather5x3LCFct.class};
    }

    @Override
    void checkDetails(int widget, CityWeather city) {
    }

    @Test
    public void theForecastStripShowsDaysHoursOrTheMoon() {
        checkTheForecastStrip();
    }
}
