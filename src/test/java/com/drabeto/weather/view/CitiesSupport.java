/*
 * Static steps shared by the cities screens' tests. They reset the environment before a test, run
 * the main looper for a bounded time or until a condition holds, find the latest question dialog
 * and store cities through the add-city path. standIns must run first in each test's setup,
 * because saveCity geocodes and fetches through the web helper that it starts.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.AddressResolver;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Shared steps of the cities area's tests. */
final class CitiesSupport {

    /**
     * The stand-ins up and this test's own stores. The device has no geocoder service (the
     * platform's blocks under Robolectric until it times out), so places come from the web service.
     * FileProvider keeps its roots in a static cache: the files directory of an earlier test's app.
     */
    static void standIns() throws Exception {
        StandIn.web();
        StandIn.freshStores();
        ShadowGeocoder.setIsPresent(false);
        // The cache is a private static field, read with get(null); if the field is missing,
        // getDeclaredField throws and the test fails in setup.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs what the main looper has, a second of its clock on: taps, layout passes, posted work. */
    static void idle() {
        // Advances the paused main looper's clock by one second and runs every task due within it;
        // tasks delayed beyond that stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds: the screens' tasks run on their own pools. */
    static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline of 180000 ms, three minutes. The condition is checked before the
        // deadline, so a condition that holds at the last pass still passes; fail throws, which
        // ends the loop.
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The pause gives the screens' own thread pools time to work between looper passes.
            Thread.sleep(20);
        }
    }

    /** Waits for a dialog that asks something (the progress dialogs are alert dialogs too). */
    static AlertDialog awaitQuestion() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. Only the
        // latest dialog is looked at, which is why callers reset the shadow before a new question
        // is expected.
        idleUntil("a question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Saves a city as the add-city dialog does: the name geocoded, the place's weather fetched,
     * the city added. With inDeviceZone, the weather is read in the device's zone, as for the
     * city of my location.
     */
    static void saveCity(String name, boolean inDeviceZone) {
        Place place = new AddressResolver().geocode(name);
        // A name the web lookup cannot place fails here with the name in the message, instead of
        // failing later in the fetch.
        assertNotNull("geocoded " + name, place);
        WeatherInfo weather = WeatherFetcher.fetchWeather(true, place, Prefs.getWeatherProvider(), false, inDeviceZone);
        assertNotNull("weather of " + name, weather);
        // Stored in MANUAL mode, the mode the add-city path is described with above.
        WeatherNotifier.addLocation(place, weather, WeatherNotifier.UpdateMode.MANUAL);
    }

    static void saveCities(String... names) {
        // Each name is saved in the order given, never in the device's zone.
        for (String name : names) saveCity(name, false);
    }

    static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        // Names in the order the repository returns them.
        for (CityWeather city : new WeatherRepository().getAllLocations()) names.add(city.name);
        return names;
    }
}
