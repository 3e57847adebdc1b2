/*
 * Tests that a tap on the city moves a two-row widget through the saved cities and wraps from the
 * last back to the first. Each test saves Paris and Tokyo, then runs rotates() on the 4x2 and 5x2
 * providers of one family, each on its own widget. rotates() taps once and checks the rotate
 * broadcast, the shown city, the full city display and the widget's stored endMinutes. It then
 * taps again, on the city or on the family's other tap target, and checks the return to city 0.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets2Home.*;
import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.WeatherRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on the city moves the widget to the next saved city, and from the last back to the first. */
@RunWith(RobolectricTestRunner.class)
public class Widgets2RotateTest {

    /** Taps the city twice (the second time on backTap): Paris, Tokyo, Paris again. */
    private static void rotates(Class<? extends AppWidgetProvider> provider, int icon, int backTap) {
        int id = placeAndUpdate(provider);
        // A newly placed widget starts at city 0.
        assertEquals(CITY0, text(id, R.id.w_city));

        Intent sent = tap(id, R.id.w_city);
        // The city view carries a broadcast PendingIntent, so tap() returns the broadcast that was
        // delivered.
        assertEquals(AppUtils.rotateCityAction, sent.getAction());
        assertEquals(CITY1, text(id, R.id.w_city));
        // The widget's stored record follows the rotation: endMinutes is 1 after the first tap and
        // 0 after wrapping.
        assertEquals(1, new WeatherRepository().getWidgetInstance(id).endMinutes);
        assertCity(id, 1, icon);

        // With two cities, the second tap wraps from index 1 back to 0.
        tap(id, backTap);
        assertEquals(CITY0, text(id, R.id.w_city));
        assertEquals(0, new WeatherRepository().getWidgetInstance(id).endMinutes);
    }

    @Test
    public void nx2MovesToTheNextCity() {
        startWithTwoCities();
        rotates(WidgetWeather.class, R.id.img_weather, R.id.w_city);
        // The first provider's widget stays bound; only the new widget is updated, through
        // placeAndUpdate.
        rotates(WidgetWeather5x2.class, R.id.img_weather, R.id.w_city);
    }

    @Test
    public void nx2CalMovesToTheNextCity() {
        startWithTwoCities();
        rotates(WidgetWeather4x2Cal.class, R.id.w_icon, R.id.w_city);
        rotates(WidgetWeather5x2Cal.class, R.id.w_icon, R.id.w_city);
    }

    @Test
    public void nx2FctMovesToTheNextCity() {
        startWithTwoCities();
        rotates(WidgetWeather4x2Fct.class, R.id.w_icon, R.id.w_city);
        rotates(WidgetWeather5x2Fct.class, R.id.w_icon, R.id.w_city);
    }

    /** nx2_fct_cal also moves on a tap on today's icon. */
    @Test
    public void nx2FctCalMovesToTheNextCity() {
        startWithTwoCities();
        rotates(WidgetWeather4x2FctCal.class, R.id.img_icon_today, R.id.img_icon_today);
        rotates(WidgetWeather5x2FctCal.class, R.id.img_icon_today, R.id.img_icon_today);
    }

    @Test
    public void nx2LcMovesToTheNextCity() {
        startWithTwoCities();
        rotates(WidgetWeather4x2LC.class, R.id.img_weather, R.id.w_city);
        rotates(WidgetWeather5x2LC.class, R.id.img_weather, R.id.w_city);
    }
}
