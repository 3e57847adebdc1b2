/*
 * Robolectric tests of the 2x1 weather widget provider, using the same Widgets1Home helpers as the
 * one-row test. Cities are seeded and a widget is placed, then settings changes, taps, repository
 * edits and minute ticks are applied, and the drawn views are read back by widget id. Expected
 * values come from the repository and from city(i) for the widget's current city. Each text view
 * with an _s twin must carry the same text as the twin.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets1Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** WidgetWeather2x1: city, condition, temperature and the day's high and low. */
@RunWith(RobolectricTestRunner.class)
public class Widgets1TwoByOneTest {

    /**
     * The same device-zone rule as the other widgets1 tests.
     */
    @Rule
    public final TestRule deviceZone = deviceZoneUtc();

    @Test
    public void showsTheCitysWeatherWithHighAndLow() {
        twoCities();
        int w = place(WidgetWeather2x1.class);
        CityWeather london = city(0);
        // Today's high and low are taken from the first daily forecast of London, the first city.
        DailyForecast today = new WeatherRepository().getDayForecasts(london.id).get(0);

        assertEquals("London", text(w, R.id.w_city));
        assertEquals(london.weather.current.tempC + "°C", text(w, R.id.w_temp));
        assertEquals(conditionText(london), text(w, R.id.w_cond));
        assertIcon(image(w, R.id.img_icon_today));
        // High before low: a highC of 30 and a lowC of 18 read "30/18°C".
        assertEquals(today.highC + "/" + today.lowC + "°C", text(w, R.id.w_low_high));
        assertEquals(View.VISIBLE, visibility(w, R.id.w_low_high_f));
        // Each pair is a text view and its _s copy, and the two must read the same.
        for (int[] twin : new int[][]{{R.id.w_city, R.id.w_city_s}, {R.id.w_temp, R.id.w_temp_s},
                {R.id.w_cond, R.id.w_cond_s}, {R.id.w_low_high, R.id.w_low_high_s}}) {
            assertEquals(text(w, twin[0]), text(w, twin[1]));
        }

        // High and low switched off in the widget settings.
        settings("show_hilow", false);
        // Hiding the high and low takes effect only on the settings-changed update, and then the
        // whole frame becomes GONE.
        widgetSettingsChanged();
        assertEquals(View.GONE, visibility(w, R.id.w_low_high_f));
    }

    @Test
    public void cityTapMovesToTheNextCityAndTapElsewhereOpensTheAppThere() {
        twoCities();
        // A second instance of the same provider shows that each widget keeps its own tap state.
        int w = place(WidgetWeather2x1.class), other = place(WidgetWeather2x1.class);

        tap(w, R.id.w_city);
        assertEquals("Honolulu", text(w, R.id.w_city));
        // The temperature follows the switch to city(1), so the whole weather block redraws, not
        // just the name.
        assertEquals(city(1).weather.current.tempC + "°C", text(w, R.id.w_temp));
        Intent open = tap(w, R.id.w_mid_layout);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("locationIndex", -2));
        // Each placed widget keeps its own city.
        assertEquals("London", text(other, R.id.w_city));
        assertEquals(0, tap(other, R.id.w_mid_layout).getIntExtra("locationIndex", -2));

        // A second tap wraps from index 1 back to 0 when there are two cities.
        tap(w, R.id.w_city);
        assertEquals("London", text(w, R.id.w_city));
        assertEquals(0, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
    }

    @Test
    public void minuteTickRedraws() {
        twoCities();
        int w = place(WidgetWeather2x1.class);
        CityWeather london = city(0);
        // Only the stored value changes, so "-7°C" shows only if the minute tick reads the
        // repository again.
        london.weather.current.tempC = "-7";
        WeatherRepository.updateLocation(london);

        minuteTick();
        assertEquals("-7°C", text(w, R.id.w_temp));
    }

    @Test
    public void styleAndColoursFromTheWidgetSettingsShowOnTheNextUpdate() {
        twoCities();
        int w = place(WidgetWeather2x1.class);
        // The style is written directly; the text colour and the shadow flag go through
        // settings(), and all of them apply on widgetSettingsChanged.
        Prefs.setPrefInt("widget_style", 4);
        settings("text_color", 0xFF00FF00, "enable_text_shadow", false);
        widgetSettingsChanged();

        // Style 4 is expected to select these drawables and to swap the separators, showing
        // sep_line_4 and removing sep_line.
        assertEquals(R.drawable.widget_background_s2, background(w, R.id.TopView));
        assertEquals(R.drawable.clock_bg_style_4, background(w, R.id.w_mid_layout));
        assertEquals(View.VISIBLE, visibility(w, R.id.sep_line_4));
        assertEquals(View.GONE, visibility(w, R.id.sep_line));
        assertEquals(0xFF00FF00, color(w, R.id.w_city));
        // With text shadows off, the shadow copy's colour reads 0.
        assertEquals(0, color(w, R.id.w_city_s));
    }

    @Test
    public void fixedHeightVariant() {
        twoCities();
        int w = place(WidgetWeather2x1.class);
        // The default height is MATCH_PARENT; the fixed 2x1 height is 64 dp times density, for
        // example 128 px at density 2.0, checked within one pixel.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root(w).getLayoutParams().height);
        settings("fixed_widget_height", true);
        widgetSettingsChanged();
        assertEquals(64 * app().getResources().getDisplayMetrics().density, root(w).getLayoutParams().height, 1);
        assertEquals("London", text(w, R.id.w_city));
    }

    @Test
    public void noCitySavedYet() {
        start();
        int w = place(WidgetWeather2x1.class);
        assertTrue(sent(AppUtils.enforceWidgetUpdateAction));
        assertEquals("", text(w, R.id.w_city));
        // -1 means no city; -2 would only show if the extra were missing.
        assertEquals(-1, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));

        // The first city saved: the city tap opens the app, as there is nothing to move to.
        addCity("London", "London, England, United Kingdom", "51.5171", "-0.1062");
        widgetSettingsChanged();
        assertEquals("London", text(w, R.id.w_city));
        Intent open = tap(w, R.id.w_city);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The city tap opens the app on index 0, the only city.
        assertEquals(0, open.getIntExtra("locationIndex", -2));
    }

    @Test
    public void cityDeletedUnderTheWidget() {
        twoCities();
        int w = place(WidgetWeather2x1.class);
        tap(w, R.id.w_city);
        assertEquals("Honolulu", text(w, R.id.w_city));

        // The widget is on index 1 when that city is deleted; the update must fall back to London
        // and still set a weather icon, that is, a non-zero resource id.
        WeatherRepository.deleteLocation(city(1));
        widgetSettingsChanged();
        assertEquals("London", text(w, R.id.w_city));
        assertEquals(0, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        assertNotEquals(0, image(w, R.id.img_icon_today));
    }

    @Test
    public void aWidgetDrawnBeforeItsFirstUpdateStartsOnTheFirstCity() {
        twoCities();
        // A one-element provider list keeps the same loop shape as the one-row test.
        for (Class<? extends AppWidgetProvider> provider : List.of(WidgetWeather2x1.class)) {
            int w = place(provider);
            tap(w, R.id.w_city);
            // Bound after the first one moved to Honolulu; the minute tick comes before its update.
            int fresh = bind(provider);
            minuteTick();
            assertEquals("Honolulu", text(w, R.id.w_city));
            assertEquals("London", text(fresh, R.id.w_city));
            assertEquals(0, tap(fresh, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        }
    }
}
