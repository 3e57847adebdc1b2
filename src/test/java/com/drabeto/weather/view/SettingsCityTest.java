/*
 * Tests for the settings' default city search, weather provider switch and icon set, each followed
 * through to Prefs, the row summaries, saved cities and live widgets. openSettings opens the home
 * activity and the settings on top of it. It keeps the controller so a test can end the settings'
 * lifecycle and return a result to home. network turns the connection on or off, city and codes
 * read what WeatherRepository has saved, and addCity adds a second city through the cities screen.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.choose;
import static com.drabeto.weather.view.SettingsUi.idle;
import static com.drabeto.weather.view.SettingsUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The default city, the weather provider and the icon set, with cities from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCityTest {
    private Application app;
    private HomeActivity home;
    /**
     * Kept so a test can pause, stop and destroy the settings before handing home its result.
     */
    private ActivityController<AppPreferences> controller;
    private AppPreferences settings;

    @Before
    public void openSettings() {
        SettingsUi.standIn();
        app = RuntimeEnvironment.getApplication();
        home = SettingsUi.home().get();
        controller = SettingsUi.settings(home);
        settings = controller.get();
    }

    /**
     * A new WeatherRepository reads the saved cities, so the value shows what was stored and not
     * the settings screen's own state.
     */
    private static CityWeather city(int index) {
        return new WeatherRepository().getLocationByIndex(index);
    }

    /**
     * Without an active network the app sees no connection; with one it sees connected Wi-Fi.
     */
    private void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void defaultCityIsSetBySearch() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget exists before the search, so the assertions show the search updating a widget
        // already on screen.
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetWeather4x1.class, R.layout.widget_nx1));

        SettingsUi.searchDefaultCity(settings, "Paris");
        // The search stores exactly one location.
        assertEquals(1, Prefs.getPrefInt("location_count"));
        assertEquals("Paris", settings.findPreference("btnSetLocation").getSummary());
        assertEquals("Paris", text(widget, R.id.w_city));

        // A second search replaces the default city rather than adding one.
        SettingsUi.searchDefaultCity(settings, "Chicago");
        assertEquals(1, Prefs.getPrefInt("location_count"));
        assertEquals("Chicago", city(0).name);
        assertEquals("Chicago", settings.findPreference("btnSetLocation").getSummary());
        assertEquals("Chicago", text(widget, R.id.w_city));

        // A place nobody knows, or no network, changes nothing.
        SettingsUi.searchDefaultCity(settings, "Atlantis");
        // An unknown place is refused with the strLocationFailed toast.
        assertEquals(app.getString(R.string.strLocationFailed), ShadowToast.getTextOfLatestToast());
        network(false);
        SettingsUi.searchDefaultCity(settings, "Paris");
        // While offline, the search is refused with the strNoInternet toast. Neither refusal
        // changes the saved city or the summary.
        assertEquals(app.getString(R.string.strNoInternet), ShadowToast.getTextOfLatestToast());
        assertEquals("Chicago", city(0).name);
        assertEquals("Chicago", settings.findPreference("btnSetLocation").getSummary());
    }

    /** Adds a city the cities screen's way: its add button, a name, Search. */
    private void addCity(String name) {
        // Adds the city as a user would: the home screen's cities frame, then CityListActivity's
        // add button, then its dialog.
        home.findViewById(R.id.frm_cities).performClick();
        idle();
        ActivityController<CityListActivity> cities = Robolectric.buildActivity(CityListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        idle();
        cities.get().findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputCountry)).setText(name);
        dialog.findViewById(R.id.btnSearch).performClick();
        idle();
        // The cities screen's lifecycle is ended before the test goes on.
        cities.pause().stop().destroy();
    }

    /**
     * Pairs each saved city's name with its current image code, such as "Paris d12", so a
     * provider's code format can be matched.
     */
    private static List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (CityWeather city : new WeatherRepository().getAllLocations())
            codes.add(city.name + " " + city.weather.current.imageCode);
        return codes;
    }

    @Test
    public void providerIsRefusedOfflineAndRefetchesEveryCityOnline() {
        SettingsUi.searchDefaultCity(settings, "Paris");
        addCity("Chicago");
        assertEquals(2, Prefs.getPrefInt("location_count"));
        // Before the switch every code is d or n followed by digits.
        for (String code : codes()) assertTrue("Foreca codes: " + code, code.matches(".* [dn]\\d+"));
        assertEquals("Foreca", settings.findPreference("weather_provider").getSummary());

        network(false);
        choose(settings, "weather_provider", "MyWeather2.com");
        assertEquals(app.getString(R.string.strNoInternet), ShadowToast.getTextOfLatestToast());
        assertEquals("Foreca", Prefs.getWeatherProvider());
        assertEquals("Foreca", settings.findPreference("weather_provider").getSummary());
        // The default passed here is true, so this passes only if the refused switch stored the
        // flag as false.
        assertFalse(Prefs.getPrefBoolean("provider_changed", true));

        network(true);
        choose(settings, "weather_provider", "MyWeather2.com");
        assertEquals("MyWeather2.com", Prefs.getWeatherProvider());
        assertEquals("MyWeather2.com", settings.findPreference("weather_provider").getSummary());
        // The default here is false, so the accepted switch must have stored the flag as true.
        assertTrue(Prefs.getPrefBoolean("provider_changed", false));

        // Back on the launcher (request 22) every city is fetched from the other provider.
        settings.findViewById(R.id.img_up).performClick();
        controller.pause().stop().destroy();
        // The settings' own intent is reused as the request, and home answers it by refetching
        // every city from the new provider.
        shadowOf(home).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
        List<String> codes = codes();
        assertEquals(2, codes.size());
        assertTrue(codes.toString(), codes.get(0).startsWith("Paris ") && codes.get(1).startsWith("Chicago "));
        // Both cities keep their order, and their codes are now digits alone.
        for (String code : codes) assertTrue("MyWeather2 codes: " + code, code.matches(".* \\d+"));
        assertFalse(Prefs.getPrefBoolean("provider_changed", true));
    }

    @Test
    public void iconSetOfTheDarkThemeReachesTheWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetWeather5x1Cur.class, R.layout.widget_nx1_cur));
        SettingsUi.searchDefaultCity(settings, "Paris");
        choose(settings, "theme", "dark");
        // The dark theme shows the widget's dark icon view and hides the plain one.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.w_icon_dark).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.w_icon).getVisibility());

        // The icon-set row: its first button picks the other set.
        IconSetSelectorPref row = (IconSetSelectorPref) settings.findPreference("theme_iconset");
        // The row's view is built here and bound to the current icon set, so rdTheme2 starts
        // checked under the dark theme.
        View view = row.getView(null, settings.getListView());
        assertTrue(((RadioButton) view.findViewById(R.id.rdTheme2)).isChecked());
        view.findViewById(R.id.rdTheme1).performClick();
        idle();
        assertEquals(0, Prefs.getThemeIconSet());
        assertFalse(((RadioButton) view.findViewById(R.id.rdTheme2)).isChecked());
        // The theme is still dark, so the icon set alone decides which of the widget's two icon
        // views shows.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.w_icon).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.w_icon_dark).getVisibility());
    }
}
