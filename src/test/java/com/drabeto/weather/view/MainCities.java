/*
 * Abstract base for the weather screen's tests. Before each test it pins the default time zone to
 * UTC, resets the stores, makes AsyncTasks run inline, turns off my location and stores the three
 * cities through the add-city path. After the test it restores the zone. Subclasses open
 * MainActivity at a city index and read its pager pages, tab titles, texts, icons and clock. They
 * can also age a stored city and list the broadcasts the application sent.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.AddressResolver;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

/** Shared steps of the weather screen's tests: three cities fetched from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainCities {
    /**
     * The order sets the stored indexes: Paris is 0, Tokyo 1, Sydney 2.
     */
    static final String[] CITIES = {"Paris", "Tokyo", "Sydney"};
    /**
     * TimeZone.setDefault changes the whole JVM, so the zone found at setup is kept and put back
     * in tearDown; otherwise UTC would leak into later tests.
     */
    private TimeZone deviceZone;
    /**
     * Kept after open() so that subclasses can drive the screen's lifecycle further.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StandIn.web();
        StandIn.freshStores();
        // The app's background tasks run where they are started, so idling the main looper
        // finishes every refresh the screen starts.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                // Runs the task on the calling thread before execute returns.
                task.run();
            }
        });
        // commit() writes at once, so the values are in place before the start-up work below reads
        // them.
        settings().putBoolean("get_my_location", false).putString("temp_unit", "1").commit();
        idle(); // the application's start-up work, before any city exists
        // No Geocoder service (Robolectric's times out): the cities screen then geocodes on the web.
        ShadowGeocoder.setIsPresent(false);
        for (String name : CITIES) {
            // As the cities screen adds a city: geocode, fetch, store.
            Place place = new AddressResolver().geocode(name);
            // Unlike CitiesSupport.saveCity, no null checks: a failed geocode or fetch is passed
            // on to addLocation. The last flag is false, so the weather is not read in the
            // device's zone.
            WeatherInfo weather = WeatherFetcher.fetchWeather(true, place, Prefs.getWeatherProvider(), false, false);
            WeatherNotifier.addLocation(place, weather, WeatherNotifier.UpdateMode.MANUAL);
        }
        // Three adds give a count of 3; a failed add shows here before any screen is opened.
        assertEquals(3, Prefs.getPrefInt("location_count"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    static android.content.SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    static void idle() {
        // Unlike CitiesSupport.idle, this runs only the tasks due now and does not move the looper
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity open(int index) {
        // The locationIndex extra selects the city the screen opens on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("locationIndex", index);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static ViewPager pager(MainActivity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    static ViewGroup titles(MainActivity a) {
        // The tabs view's first child, cast to ViewGroup; a different first child throws
        // ClassCastException.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
    }

    static View page(MainActivity a, int index) {
        // instantiateItem returns the page fragment for the index, existing or newly made; its
        // view is null until that fragment has been created.
        return ((Fragment) pager(a).getAdapter().instantiateItem(pager(a), index)).getView();
    }

    static CityWeather city(int index) {
        return new WeatherRepository().getLocationByIndex(index);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The clock text: the time in the zone, read before or after the screen drew it. */
    static void assertClock(String before, String shown, TimeZone zone) {
        // The time is read again after the screen drew it. A minute can turn over in between, for
        // example 10:59 read before and 11:00 drawn, so a match with either reading passes.
        String after = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), zone);
        assertTrue(shown + " is neither " + before + " nor " + after, shown.equals(before) || shown.equals(after));
    }

    /**
     * A fixed past timestamp, in the same text form as lastUpdate.
     */
    static final String OLD = "2024/01/01 10:00";

    static void makeOld(int index) {
        CityWeather c = city(index);
        c.lastUpdate = OLD;
        // Written back so that a later read from a new repository sees the old time.
        WeatherRepository.updateLocation(c);
    }

    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Intents are kept in the order they were sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction())) found.add(i);
        return found;
    }

}
