/*
 * Checks that the unit, date, clock, refresh-interval and status-bar settings change what the
 * weather screen, a placed 4x1 widget and the notification show. The setup places the widget,
 * opens the settings from the launcher and saves Paris through the location dialog, so every test
 * starts with that one city. Tests flip rows with choose and click, then read the results back
 * through Prefs, the widget view, MainActivity's fields or the shadow NotificationManager. city()
 * rereads the stored city on each call, so updates the app has written are seen.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.choose;
import static com.drabeto.weather.view.SettingsUi.click;
import static com.drabeto.weather.view.SettingsUi.idle;
import static com.drabeto.weather.view.SettingsUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Units, date format, clock, update interval and the status-bar temperature, with a city fetched
 * from the stand-in: what the weather screen, a widget and the background refresh make of them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsUnitsTest {
    private Application app;
    private HomeActivity home;
    private ActivityController<AppPreferences> controller;
    private AppPreferences settings;
    /**
     * The view inflated for the placed widget; the app's later updates to the widget show in it
     * without fetching it again.
     */
    private View widget;

    @Before
    public void cityFromTheStandIn() {
        // Must run before the widget and activities are created, so they start from empty city
        // stores.
        SettingsUi.standIn();
        app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetWeather4x1.class, R.layout.widget_nx1));
        home = SettingsUi.home().get();
        controller = SettingsUi.settings(home);
        settings = controller.get();
        SettingsUi.searchDefaultCity(settings, "Paris");
        // The search must have stored Paris at index 0, which every test below relies on.
        assertEquals("Paris", city().name);
    }

    private static CityWeather city() {
        // A new repository on each call reads index 0 as it is stored now, so values written after
        // a refresh are picked up.
        return new WeatherRepository().getLocationByIndex(0);
    }

    /** Leaves the settings by their up button. */
    private void leave() {
        settings.findViewById(R.id.img_up).performClick();
        // The settings are also destroyed here, and no restarted launcher is checked for.
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void unitsReachTheWeatherScreenAndTheWidget() {
        // The first city brought its country's units; the rows show them and can be changed back.
        assertEquals("°C", settings.findPreference("temp_unit").getSummary());
        assertEquals("km/h", settings.findPreference("wind_unit").getSummary());
        // Going to 0 and back to 1 checks that the store follows both ways; with 1 the screen must
        // show tempC, while 0 turns the summary into °F further down.
        choose(settings, "temp_unit", "0");
        assertEquals(0, Prefs.getTempUnit());
        choose(settings, "temp_unit", "1");
        leave();
        ActivityController<MainActivity> weather = SettingsUi.weather(home);
        MainActivity main = weather.get();
        View screen = main.getWindow().getDecorView();
        CityWeather paris = city();
        // Compared with the stored city's own tempC, so the check holds for whatever reading the
        // fetch returned.
        assertEquals("Paris set metric units", paris.weather.current.tempC + "°C", text(screen, R.id.temperature));

        // The weather screen's drawer opens the settings (request 22).
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        // The drawer starts the settings for a result, so the intent is read from the for-result
        // queue and later passed back to main with receiveResult.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The weather screen is paused and stopped while the settings are in front, so it can be
        // restarted and resumed afterwards.
        weather.pause().stop();
        controller = Robolectric.buildActivity(AppPreferences.class, intent).setup();
        settings = controller.get();
        idle();
        choose(settings, "temp_unit", "0");
        choose(settings, "wind_unit", "knt");
        choose(settings, "pressure_unit", "inHg");
        choose(settings, "precip_unit", "in");
        choose(settings, "visibility_unit", "mi");
        assertEquals("°F", settings.findPreference("temp_unit").getSummary());
        assertEquals("kn", settings.findPreference("wind_unit").getSummary());
        assertEquals("inHg", settings.findPreference("pressure_unit").getSummary());
        assertEquals("in", settings.findPreference("precip_unit").getSummary());
        assertEquals("mi", settings.findPreference("visibility_unit").getSummary());
        // The widget has already changed while the settings are still open, with nothing more than
        // choose's own idle.
        assertEquals("the widget follows at once", paris.weather.current.tempF + "°F", text(widget, R.id.w_temp));

        leave();
        // Delivering the cancelled result and then restarting and resuming reproduces a return
        // from the settings; the screen redraws with the new units.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        weather.restart().resume();
        idle();
        assertEquals(paris.weather.current.tempF + "°F", text(screen, R.id.temperature));
        // The first word of the stored wind string is taken as the mph value. With 10, 10 *
        // 0.868976 = 8.69, which rounds to 9, so the field must start with "9 kn".
        int mph = Integer.parseInt(paris.weather.current.wind.split(" ")[0]);
        assertTrue(text(screen, R.id.windValue), text(screen, R.id.windValue).startsWith(Math.round(mph * 0.868976f) + " kn"));
        // Pressure must have two decimals after a dot or a comma, so the check holds in locales
        // with a decimal comma. Visibility must be a whole number, and precipitation is checked
        // only by its unit.
        assertTrue(text(screen, R.id.pressure), text(screen, R.id.pressure).matches(".*: \\d+[.,]\\d\\d inHg"));
        assertTrue(text(screen, R.id.visibility), text(screen, R.id.visibility).matches(".*: \\d+ mi"));
        assertTrue(text(screen, R.id.precip), text(screen, R.id.precip).endsWith(" in"));
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    @Test
    public void dateFormatAndClockReachTheWidget() {
        // The date is read before and after the action, so a run that crosses midnight passes with
        // either day.
        String before = today("dd.MM.yyyy");
        choose(settings, "get_date_format", "dd.MM.yyyy - E");
        String summary = settings.findPreference("get_date_format").getSummary().toString();
        String date = text(widget, R.id.w_date);
        String after = today("dd.MM.yyyy");
        assertTrue(summary, summary.startsWith(before) || summary.startsWith(after));
        assertTrue(date, date.startsWith(before) || date.startsWith(after));

        // use_24_hrs is a checkbox, and each click flips it: the first gives 24-hour time, the
        // second 12-hour time with an AM or PM marker.
        click(settings, "use_24_hrs");
        assertTrue(Prefs.shouldUse24Hrs());
        assertTrue(text(widget, R.id.w_date), text(widget, R.id.w_date).matches(".* \\d\\d:\\d\\d"));
        click(settings, "use_24_hrs");
        assertTrue(text(widget, R.id.w_date), text(widget, R.id.w_date).matches(".* \\d\\d:\\d\\d (AM|PM)"));
    }

    /** Ages the city, lets a minute tick reach the app, and says whether it was fetched again. */
    private boolean tickRefetches(int ageMinutes) {
        CityWeather paris = city();
        paris.lastUpdate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() - ageMinutes * 60000L));
        WeatherRepository.updateLocation(paris);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // paris still holds the aged string saved above, so equality means no fetch replaced it.
        return !city().lastUpdate.equals(paris.lastUpdate);
    }

    @Test
    public void updateIntervalDecidesWhichMinuteTickRefetches() {
        click(settings, "get_my_location"); // the city is refreshed itself, not found by location
        // The default interval shows as "1 hour", so a city 45 minutes old is not fetched again.
        assertEquals("1 hour", settings.findPreference("updates_interval").getSummary());
        assertEquals(false, tickRefetches(45));
        choose(settings, "updates_interval", "30");
        assertEquals("30 minutes", settings.findPreference("updates_interval").getSummary());
        assertEquals(30, Prefs.getUpdatesInterval());
        assertEquals(true, tickRefetches(45));
        assertEquals(false, tickRefetches(20));
        // Value 0 shows as "Never", and even a city 600 minutes old stays as it is.
        choose(settings, "updates_interval", "0");
        assertEquals("Never", settings.findPreference("updates_interval").getSummary());
        assertEquals(false, tickRefetches(600));
    }

    private Notification statusBar() {
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The notification posted under id 3, or null when none is posted; every call reads the
        // current state.
        return shadowOf(manager).getNotification(3);
    }

    @Test
    public void statusBarTemperatureOffAndOn() {
        Notification shown = statusBar();
        assertNotNull("on by default", shown);
        // The first click turns the status-bar temperature off, and the notification is gone.
        click(settings, "temp_statusbar");
        assertNull(statusBar());
        choose(settings, "temp_unit", "0");
        assertNull("stays off when other settings change", statusBar());
        click(settings, "temp_statusbar");
        // The title's first word, after dropping everything from the first space, must be tempF
        // and a degree sign, because °F was chosen while the notification was off.
        assertEquals("in the unit just chosen", city().weather.current.tempF + "°",
                shadowOf(statusBar()).getContentTitle().toString().replaceAll(" .*", ""));
        assertTrue(shadowOf(statusBar()).getContentText().toString().startsWith("Paris - "));
    }
}
