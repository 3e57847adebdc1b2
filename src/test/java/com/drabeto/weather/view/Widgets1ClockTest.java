/*
 * Exercises the two nx1 clock widget providers through the Widgets1Home helpers. Each test resets
 * the app with twoCities() or start() and places widgets, which draws them. It then writes
 * preferences and calls widgetSettingsChanged() or minuteTick() to redraw, and reads views or taps
 * them by widget id. Ids come from one static counter, so lastId() - 1 and lastId() are the 4x1
 * and 5x1 widgets placed last by a loop over PAIR. The rule below pins the device zone for every
 * test, so the drawn clock and date do not follow the machine running the tests.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets1Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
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

/**
 * WidgetWeather4x1Cur and 5x1Cur (one path in two files): clock and date drawn as bitmaps, weather
 * with humidity, wind, pressure, high and low; taps open the clock and calendar apps chosen in the
 * widget settings. (Robolectric's default graphics keep no text in a bitmap, so the clock and date
 * are checked as drawn bitmaps, their text not read.)
 */
@RunWith(RobolectricTestRunner.class)
public class Widgets1ClockTest {

    /**
     * Swaps the default zone to UTC before each test and puts the previous default back after it,
     * even when the test fails.
     */
    @Rule
    public final TestRule deviceZone = deviceZoneUtc();

    /**
     * The order matters: the 4x1 provider is placed first in every loop, so it always gets the
     * lower of the two newest ids.
     */
    private static final List<Class<? extends AppWidgetProvider>> PAIR =
            List.of(WidgetWeather4x1Cur.class, WidgetWeather5x1Cur.class);

    @Test
    public void showsClockDateWeatherAndItsDetails() {
        // London is saved first and Honolulu second, so city(0) is London and city(1) is Honolulu
        // in every test that calls this.
        twoCities();
        // Turning 24-hour time off is what lets the AM/PM image be drawn and its layout stay
        // visible, as asserted below.
        settings("use_24_hrs", false);
        CityWeather london = city(0);
        // Today's expected high and low come from the first daily forecast the repository holds
        // for London's id.
        DailyForecast today = new WeatherRepository().getDayForecasts(london.id).get(0);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            // A newly placed widget shows the first saved city, so each pass expects London
            // whatever the other widgets show.
            int w = place(provider);
            assertNotNull(bitmap(w, R.id.img_clock));
            assertNotNull(bitmap(w, R.id.img_date));
            assertNotNull(bitmap(w, R.id.img_ampm));
            assertEquals(View.VISIBLE, visibility(w, R.id.layout_ampm));
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(conditionText(london), text(w, R.id.w_cond));
            assertEquals(london.weather.current.tempC + "°C", text(w, R.id.w_temp));
            assertIcon(image(w, R.id.w_icon));
            assertEquals(View.GONE, visibility(w, R.id.w_icon_dark));
            // Any percent sign in the stored value is stripped and one is added back, so both "55"
            // and "55%" expect "Humidity: 55%".
            assertEquals("Humidity: " + london.weather.current.humidity.replace("%", "") + "%", text(w, R.id.w_humi));
            // Wind and pressure are checked only by shape: something non-blank after "Wind: " and
            // a digit right after "Pressure: ".
            assertTrue(text(w, R.id.w_wind), text(w, R.id.w_wind).matches("Wind: \\S.*"));
            assertTrue(text(w, R.id.w_pressure), text(w, R.id.w_pressure).matches("Pressure: \\d.*"));
            assertEquals(today.highC + "/" + today.lowC + "°C", text(w, R.id.w_low_high));
            // The pressure text and its _s twin are compared to each other, so they must always be
            // written together.
            assertEquals(text(w, R.id.w_pressure), text(w, R.id.w_pressure_s));
        }

        // AM/PM, the details and then the clock line switched off; the other icon set.
        settings("show_ampm", false, "show_humi", false, "show_wind", false, "show_pressure", false,
                "show_hilow", false, "theme_iconset", 1);
        // Redraws the existing widgets from the new preferences without placing new ones, so the
        // last two ids still name them.
        widgetSettingsChanged();
        for (int w : new int[]{lastId() - 1, lastId()}) {
            assertEquals(View.GONE, visibility(w, R.id.layout_ampm));
            for (int detail : new int[]{R.id.w_humi_f, R.id.w_wind_f, R.id.w_pressure_f, R.id.w_low_high_f}) {
                assertEquals(View.GONE, visibility(w, detail));
            }
            // With icon set 1 the condition icon moves from w_icon to w_icon_dark, and the other
            // view is hidden.
            assertEquals(View.GONE, visibility(w, R.id.w_icon));
            assertIcon(image(w, R.id.w_icon_dark));
        }
        // This is set on its own after the check above, so the details and the clock line are each
        // seen switched off separately.
        settings("show_datetime_nx1", false);
        widgetSettingsChanged();
        for (int w : new int[]{lastId() - 1, lastId()}) {
            assertEquals(View.GONE, visibility(w, R.id.img_clock));
            assertEquals(View.GONE, visibility(w, R.id.img_date));
        }
    }

    @Test
    public void clockAndDateTapsOpenTheAppsChosenInTheWidgetSettings() {
        twoCities();
        // None chosen yet: the installed standard clock and calendar are found and kept.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock"));
        // Both apps are registered with the package manager so the widget has an installed clock
        // and calendar to resolve while no app is chosen.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity"));
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            // tap() returns the intent of the started activity, and its component names the
            // activity that was resolved.
            assertEquals("com.android.deskclock.DeskClock", tap(w, R.id.img_clock).getComponent().getClassName());
            assertEquals("com.android.calendar.AllInOneActivity", tap(w, R.id.img_date).getComponent().getClassName());
        }
        // Drawing or tapping with no choice saved has written the found clock's package into the
        // clock_package preference.
        assertEquals("com.android.deskclock", Prefs.getPrefString("clock_package", ""));

        // The apps chosen in the widget settings.
        Prefs.setPrefString("clock_package", "org.example.clock");
        Prefs.setPrefString("clock_class", "org.example.clock.Alarms");
        Prefs.setPrefString("cal_package", "org.example.calendar");
        Prefs.setPrefString("cal_class", "org.example.calendar.Month");
        // The widgets are redrawn, so their click intents are rebuilt from the four preferences
        // just written.
        widgetSettingsChanged();
        for (int w : new int[]{lastId() - 1, lastId()}) {
            // The AM/PM image and the alarm view open the clock app as well, not only the clock
            // image.
            for (int clock : new int[]{R.id.img_clock, R.id.img_ampm, R.id.w_alarm}) {
                Intent open = tap(w, clock);
                assertEquals("org.example.clock", open.getComponent().getPackageName());
                assertEquals("org.example.clock.Alarms", open.getComponent().getClassName());
            }
            Intent open = tap(w, R.id.img_date);
            assertEquals("org.example.calendar", open.getComponent().getPackageName());
            assertEquals("org.example.calendar.Month", open.getComponent().getClassName());
        }
    }

    @Test
    public void cityTapMovesToTheNextCityAndTapElsewhereOpensTheAppThere() {
        twoCities();
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            // The second widget of the same provider shows that the city index is kept per widget
            // id, not per provider.
            int w = place(provider), other = place(provider);
            // A city tap is a broadcast; tap() hands it to the provider, which redraws this widget
            // on the next city.
            tap(w, R.id.w_city);
            assertEquals("Honolulu", text(w, R.id.w_city));
            assertEquals(city(1).weather.current.tempC + "°C", text(w, R.id.w_temp));
            for (int elsewhere : new int[]{R.id.w_mid_layout, R.id.w_mid_frame}) {
                Intent open = tap(w, elsewhere);
                assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
                // The extra carries the shown city's index; the default -2 tells an absent extra
                // apart from the -1 used when no city exists.
                assertEquals(1, open.getIntExtra("locationIndex", -2));
            }
            assertEquals("London", text(other, R.id.w_city));
            assertEquals(0, tap(other, R.id.w_mid_frame).getIntExtra("locationIndex", -2));
            // With two cities, a second tap wraps from index 1 back to index 0.
            tap(w, R.id.w_city);
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(0, tap(w, R.id.w_mid_frame).getIntExtra("locationIndex", -2));
        }
    }

    @Test
    public void minuteTickRedraws() {
        twoCities();
        int w4 = place(WidgetWeather4x1Cur.class), w5 = place(WidgetWeather5x1Cur.class);
        CityWeather london = city(0);
        london.weather.current.tempC = "-7";
        london.weather.current.humidity = "12";
        // The repository copy is overwritten, so the values shown after the tick prove the redraw
        // reads the saved weather again.
        WeatherRepository.updateLocation(london);
        minuteTick();
        for (int w : new int[]{w4, w5}) {
            assertEquals("-7°C", text(w, R.id.w_temp));
            assertEquals("Humidity: 12%", text(w, R.id.w_humi));
            assertNotNull(bitmap(w, R.id.img_clock));
        }
    }

    @Test
    public void styleColourAndFontFromTheWidgetSettingsShowOnTheNextUpdate() {
        twoCities();
        int w4 = place(WidgetWeather4x1Cur.class), w5 = place(WidgetWeather5x1Cur.class);
        // The widget style is written through Prefs rather than settings(), which writes the
        // default preferences.
        Prefs.setPrefInt("widget_style", 3);
        settings("text_color", 0xFF00FFFF, "enable_text_shadow", false, "widget_font", "Digital_Font.ttf");
        widgetSettingsChanged();
        for (int w : new int[]{w4, w5}) {
            assertEquals(R.drawable.widget_background_s2, background(w, R.id.TopView));
            assertEquals(View.INVISIBLE, visibility(w, R.id.sep_line));
            assertEquals(View.GONE, visibility(w, R.id.sep_line_4));
            // The chosen colour reaches the main texts; with the text shadow off, the shadow copy
            // w_low_high_s reads colour 0.
            assertEquals(0xFF00FFFF, color(w, R.id.w_humi));
            assertEquals(0, color(w, R.id.w_low_high_s));
            assertNotNull(bitmap(w, R.id.img_clock));
            assertNotNull(bitmap(w, R.id.img_date));
        }
    }

    @Test
    public void fixedHeightVariant() {
        twoCities();
        settings("fixed_widget_height", true);
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            // The expected height is 64 dp in pixels, so at density 2.0 it is 128; the tolerance
            // of 1 absorbs rounding to whole pixels.
            assertEquals(64 * app().getResources().getDisplayMetrics().density, root(w).getLayoutParams().height, 1);
            assertEquals("London", text(w, R.id.w_city));
        }
        settings("fixed_widget_height", false);
        widgetSettingsChanged();
        // Only the widget placed last is checked once fixed height is off.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root(lastId()).getLayoutParams().height);
    }

    @Test
    public void noCitySavedYet() {
        // No city is saved, so the widgets must draw from an empty repository.
        start();
        for (Class<? extends AppWidgetProvider> provider : PAIR) {
            int w = place(provider);
            // sent() sees only broadcasts made after start(), because start() clears the recorded
            // list.
            assertTrue(sent(AppUtils.enforceWidgetUpdateAction));
            assertEquals("", text(w, R.id.w_city));
            // With no city the main tap still opens the app, carrying -1 as its city index.
            assertEquals(-1, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        }
    }

    @Test
    public void cityDeletedUnderTheWidget() {
        twoCities();
        int w4 = place(WidgetWeather4x1Cur.class), w5 = place(WidgetWeather5x1Cur.class);
        tap(w4, R.id.w_city);
        tap(w5, R.id.w_city);
        // Both widgets were left on index 1, which no longer exists once Honolulu is deleted, so
        // the redraw falls back to index 0.
        WeatherRepository.deleteLocation(city(1));
        widgetSettingsChanged();
        for (int w : new int[]{w4, w5}) {
            assertEquals("London", text(w, R.id.w_city));
            assertEquals(0, tap(w, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
            // With a single city left, a city tap starts the main activity instead of sending the
            // switch broadcast.
            assertEquals(MainActivity.class.getName(), tap(w, R.id.w_city).getComponent().getClassName());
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
            // The tick redraws every widget: the older one keeps its own index 1 while the fresh
            // one starts on index 0.
            assertEquals("Honolulu", text(w, R.id.w_city));
            assertEquals("London", text(fresh, R.id.w_city));
            assertEquals(0, tap(fresh, R.id.w_mid_layout).getIntExtra("locationIndex", -2));
        }
    }
}
