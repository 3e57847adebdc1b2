/*
 * Exercises the one-row 4x1 and 5x1 weather widgets through the shared helpers in Widgets1Home:
 * cities and settings are seeded, a widget is placed or bound, and then its drawn views and the
 * intents from taps are checked. Most scenarios loop over both providers and assert identical
 * behaviour. Settings changes, minute ticks and taps drive the redraws. The expected values are
 * taken from the same WeatherRepository, MoonInfo and clock readings the widgets use, so the
 * assertions match forecasts, moon data and time rather than fixed strings.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets1Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** WidgetWeather4x1 and 5x1 (one path in two files): date and clock, weather, a five-slot strip. */
@RunWith(RobolectricTestRunner.class)
public class Widgets1OneRowTest {

    /**
     * Tests read the device clock as clock("UTC"), for example with local time switched off, so
     * they rely on this rule for each test's device zone.
     */
    @Rule
    public final TestRule deviceZone = deviceZoneUtc();

    /**
     * Each scenario loop runs once per provider, so a difference between the two one-row layouts
     * fails the same assertion.
     */
    private static final List<Class<? extends AppWidgetProvider>> PAIR =
            List.of(WidgetWeather4x1.class, WidgetWeather5x1.class);
    /**
     * Strip slot i is read through DAY[i], VALUE[i], DAY_S[i], VALUE_S[i] and ICON[i]; the _s
     * views are asserted to repeat the text of their plain counterparts.
     */
    private static final int[] DAY = {R.id.w_day_1, R.id.w_day_2, R.id.w_day_3, R.id.w_day_4, R.id.w_day_5};
    private static final int[] VALUE = {R.id.w_hilow_1, R.id.w_hilow_2, R.id.w_hilow_3, R.id.w_hilow_4, R.id.w_hilow_5};
    private static final int[] DAY_S = {R.id.w_day_1_s, R.id.w_day_2_s, R.id.w_day_3_s, R.id.w_day_4_s, R.id.w_day_5_s};
    private static final int[] VALUE_S = {R.id.w_hilow_1_s, R.id.w_hilow_2_s, R.id.w_hilow_3_s, R.id.w_hilow_4_s, R.id.w_hilow_5_s};
    private static final int[] ICON = {R.id.img_icon_1, R.id.img_icon_2, R.id.img_icon_3, R.id.img_icon_4, R.id.img_icon_5};

    /** A forecast day's date ("yyyy-MM-dd") at midnight in the device zone. */
    private static Calendar day(String date) {
        // Calendar.getInstance and SimpleDateFormat both use the default zone set by the rule, so
        // the parsed day starts at midnight there, matching what MoonInfo is given.
        Calendar day = Calendar.getInstance();
        try {
            day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            // A malformed forecast date fails the test here instead of forcing a throws clause on
            // every caller.
            throw new IllegalStateException(e);
        }
        return day;
    }

    @Test
    public void showsDateClockWeatherAndTheDailyHourlyOrMoonStrip() {
        // Four phases run in turn: the daily strip, the hourly strip, the moon strip, and finally
        // the date row hidden; settings carry over from phase to phase.
        twoCities();
        // A fixed date format and a 24-hour clock make the date and time text predictable.
        settings("get_date_format", "yyyy-MM-dd", "use_24_hrs", true);
        CityWeather london = city(0);
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(london.id);
        List<HourlyForecast> hours = new WeatherRepository().getHourForecasts(london.id);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            // Clock readings taken before and after placement bracket the drawn date, so a minute
            // change during placement cannot make the check ambiguous.
            String before = clock("UTC");
            int w = place(provider);
            assertClock(before, clock("UTC"), text(w, R.id.w_date));
            assertEquals(text(w, R.id.w_date), text(w, R.id.w_date_s));
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(conditionText(london), text(w, R.id.w_cond));
            assertEquals(london.weather.current.tempC + "°C", text(w, R.id.w_temp));
            assertIcon(image(w, R.id.img_icon_today));
            for (int i = 0; i < 5; i++) {
                assertEquals(dayText(days.get(i)), text(w, DAY[i]));
                // Daily values join high and low, e.g. highC 12 and lowC 5 give "12/5°C".
                assertEquals(days.get(i).highC + "/" + days.get(i).lowC + "°C", text(w, VALUE[i]));
                assertEquals(text(w, VALUE[i]), text(w, VALUE_S[i]));
                assertEquals(text(w, DAY[i]), text(w, DAY_S[i]));
                assertIcon(image(w, ICON[i]));
            }
        }

        settings("show_hourly_forecast", true);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            for (int i = 0; i < 5; i++) {
                // Characters 11 to 15 of the hourly time are the HH:mm part, e.g. a time whose
                // part after the 'T' begins 14:00 shows "14:00".
                assertEquals(hours.get(i).time.substring(11, 16), text(w, DAY[i]));
                assertEquals(hours.get(i).tempC + "°C", text(w, VALUE[i]));
                assertEquals(text(w, VALUE[i]), text(w, VALUE_S[i]));
                assertEquals(text(w, DAY[i]), text(w, DAY_S[i]));
                assertIcon(image(w, ICON[i]));
            }
        }

        // Hourly is turned off explicitly so only the moon setting is under test; day labels stay
        // daily, while values and icons come from the moon.
        settings("show_hourly_forecast", false, "show_moon_phase", true);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            for (int i = 0; i < 5; i++) {
                assertEquals(dayText(days.get(i)), text(w, DAY[i]));
                // Each slot's moon data is computed for midnight of that forecast day in the
                // device zone.
                MoonInfo moon = new MoonInfo(day(days.get(i).date));
                assertEquals(moon.illuminationPercent() + "%", text(w, VALUE[i]));
                assertEquals(moon.moonPhaseIconId(), image(w, ICON[i]));
                assertEquals(text(w, VALUE[i]), text(w, VALUE_S[i]));
                assertEquals(text(w, DAY[i]), text(w, DAY_S[i]));
            }
        }

        // Moon display is still on here; only the date row's visibility is checked.
        settings("show_datetime_nx1", false);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            assertEquals(View.GONE, visibility(place(provider), R.id.w_date_f));
        }
    }

    @Test
    public void cityOrIconTapMovesToTheNextCityInItsOwnTimeAndTapElsewhereOpensTheAppThere() {
        twoCities();
        settings("get_date_format", "yyyy-MM-dd", "use_24_hrs", true);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            // A second widget of the same provider shows that a city change stays with the tapped
            // widget.
            int w = place(provider), other = place(provider);
            // Honolulu's clock is read before the tap because, with local time on, the date
            // follows the shown city's zone.
            String before = clock("GMT-10:00");
            tap(w, R.id.w_city);
            assertEquals("Honolulu", text(w, R.id.w_city));
            assertClock(before, clock("GMT-10:00"), text(w, R.id.w_date));
            Intent open = tap(w, R.id.w_mid_layout);
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // The -2 default tells a missing extra apart from -1, which means no city.
            assertEquals(1, open.getIntExtra("locationIndex", -2));
            assertEquals("London", text(other, R.id.w_city));
            assertEquals(0, tap(other, R.id.w_mid_layout).getIntExtra("locationIndex", -2));

            // Local time switched off in the settings: the device's clock for every city.
            settings("display_localtime", false);
            before = clock("UTC");
            widgetSettingsChanged();
            assertClock(before, clock("UTC"), text(w, R.id.w_date));
            // Restored so the icon tap below and the next provider start with local time on.
            settings("display_localtime", true);

            // From Honolulu, the second of two cities, the icon tap wraps back to London.
            tap(w, R.id.img_icon_today);
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(0, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        }
    }

    @Test
    public void minuteTickRedraws() {
        twoCities();
        int w4 = place(WidgetWeather4x1.class), w5 = place(WidgetWeather5x1.class);
        CityWeather london = city(0);
        // tempC is a string; changing it and saving the location is what the tick must pick up.
        london.weather.current.tempC = "-7";
        WeatherRepository.updateLocation(london);
        minuteTick();
        assertEquals("-7°C", text(w4, R.id.w_temp));
        assertEquals("-7°C", text(w5, R.id.w_temp));
    }

    @Test
    public void styleAndColoursFromTheWidgetSettingsShowOnTheNextUpdate() {
        twoCities();
        int w4 = place(WidgetWeather4x1.class), w5 = place(WidgetWeather5x1.class);
        // Style 5 is expected to hide the separator line; the colours are ARGB, so 0x80 gives the
        // background about half opacity.
        Prefs.setPrefInt("widget_style", 5);
        settings("widget_bg_color", 0x80112233, "text_color", 0xFFFFFF00, "text_shadow_color", 0xFF0000FF);
        widgetSettingsChanged();
        for (int w : new int[]{w4, w5}) {
            // The root background is expected to be a plain ColorDrawable carrying the chosen
            // colour.
            assertEquals(0x80112233, ((ColorDrawable) view(w, R.id.TopView).getBackground()).getColor());
            assertEquals(View.INVISIBLE, visibility(w, R.id.sep_line));
            assertEquals(0xFFFFFF00, color(w, R.id.w_date));
            assertEquals(0xFFFFFF00, color(w, R.id.w_hilow_5));
            assertEquals(0xFF0000FF, color(w, R.id.w_day_5_s));
        }
    }

    @Test
    public void fixedHeightVariant() {
        twoCities();
        settings("fixed_widget_height", true);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            // 80 dp converted with the display density; the delta of 1 allows for rounding to
            // whole pixels.
            assertEquals(80 * app().getResources().getDisplayMetrics().density, root(w).getLayoutParams().height, 1);
            assertEquals("London", text(w, R.id.w_city));
        }
        settings("fixed_widget_height", false);
        widgetSettingsChanged();
        // lastId() is the last widget placed, the 5x1, which must return to filling its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root(lastId()).getLayoutParams().height);
    }

    @Test
    public void noCitySavedYetThenOneCity() {
        // Starts without seeding cities, so the widget has nothing to show.
        start();
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            assertTrue(sent(com.drabeto.weather.controller.AppUtils.enforceWidgetUpdateAction));
            assertEquals("", text(w, R.id.w_city));
            // A mid tap with no city still opens the app, with locationIndex -1.
            assertEquals(-1, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        }
        addCity("London", "London, England, United Kingdom", "51.5171", "-0.1062");
        widgetSettingsChanged();
        // The two ids before and at lastId() are taken to be the widgets placed in the loop above.
        for (int w : new int[]{lastId() - 1, lastId()}) {
            assertEquals("London", text(w, R.id.w_city));
            // With one city, city and icon taps give intents whose locationIndex is 0.
            assertEquals(0, tap(w, R.id.w_city).getIntExtra("locationIndex", -2));
            assertEquals(0, tap(w, R.id.img_icon_today).getIntExtra("locationIndex", -2));
        }
    }

    @Test
    public void cityDeletedUnderTheWidget() {
        twoCities();
        int w4 = place(WidgetWeather4x1.class), w5 = place(WidgetWeather5x1.class);
        tap(w4, R.id.w_city);
        tap(w5, R.id.w_city);
        // Both widgets were moved to Honolulu, so deleting it leaves them on London at index 0.
        WeatherRepository.deleteLocation(city(1));
        widgetSettingsChanged();
        for (int w : new int[]{w4, w5}) {
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(0, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        }
    }

    /** Redrawn beside a widget on another city, one on a city without daily forecasts shows none of its strip. */
    @Test
    public void aCityWithoutDailyForecastsBesideAnotherWidget() {
        twoCities();
        // London loses its daily forecasts, while Honolulu keeps its own.
        WeatherRepository.deleteDayForecasts(city(0).id);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int first = place(provider), second = place(provider);
            tap(first, R.id.w_city);
            minuteTick();
            assertEquals("Honolulu", text(first, R.id.w_city));
            assertEquals("London", text(second, R.id.w_city));
            // Slot 0 must differ, so the Honolulu widget's strip does not carry over into the
            // London widget drawn beside it; the provider name tells which layout failed.
            assertNotEquals(provider.getSimpleName(), text(first, VALUE[0]), text(second, VALUE[0]));
        }
    }

    @Test
    public void aWidgetDrawnBeforeItsFirstUpdateStartsOnTheFirstCity() {
        twoCities();
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            tap(w, R.id.w_city);
            // Bound after the first one moved to Honolulu; the minute tick comes before its update.
            int fresh = bind(provider);
            minuteTick();
            assertEquals("Honolulu", text(w, R.id.w_city));
            assertEquals("London", text(fresh, R.id.w_city));
            // The fresh widget opens the app on city 0, not on the city the other widget moved to.
            assertEquals(0, tap(fresh, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        }
    }
}
