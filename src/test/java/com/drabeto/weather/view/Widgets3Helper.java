/*
 * Static helpers shared by the three-row widget tests: they start the app with its saved cities,
 * place widgets, run queued work, and read or tap the views the widget manager's shadow inflates.
 * start routes AsyncTask work into TASKS. idle alternates the main looper with those tasks until
 * neither has work. looper and tap leave the tasks queued, so a test can look at a widget while a
 * refresh is under way. PROVIDERS maps each widget id to its provider, so tap can hold other
 * providers back during a click. nextId and both collections are static and outlive a test; start
 * clears only TASKS.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** widgets3 tests: the app with its stand-in servers, widgets placed and read back. */
final class Widgets3Helper {
    /**
     * Latitude and longitude pairs. Indexes 0 and 1 are also the store positions that addCity
     * expects each city to take.
     */
    static final String[][] CITIES = {{"48.8742", "2.3470"}, {"35.6833", "139.7667"}}; // Paris, Tokyo
    private static final List<Runnable> TASKS = new ArrayList<>();
    private static final Map<Integer, Class<? extends AppWidgetProvider>> PROVIDERS = new HashMap<>();
    /**
     * Ids only grow across tests and are never reused, so a new widget never gets an id bound in
     * an earlier test.
     */
    private static int nextId = 100;

    private Widgets3Helper() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app as it starts, with the stand-in servers up and, with cities, Paris and Tokyo saved
     * (before AppRef's start-up work runs, as on a later start). The database WeatherRepository
     * keeps in statics belongs to the previous test's app, so it is dropped first; the widgets'
     * static progress flag is cleared the app's way (an update that hides the spinner). Background
     * tasks wait in a queue that idle() runs, so a test can also look at the widgets while a
     * refresh is under way (looper()).
     */
    static void start(boolean withCities) {
        StandIn.web();
        StandIn.freshStores();
        TASKS.clear();
        // From here on, each AsyncTask body is added to TASKS instead of running, and waits there
        // until idle runs it.
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
        // No GPS here: the first city is refreshed from its saved place.
        defaults().edit().putBoolean("get_my_location", false).putBoolean("use_24_hrs", false).commit();
        if (withCities) {
            addCity(0);
            addCity(1);
        }
        // Drains what saving the cities queued, sends the HIDE update, then drains again, so each
        // test starts with nothing pending.
        idle();
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
        idle();
    }

    static android.content.SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs the main looper and the queued background tasks until both are done. */
    static void idle() {
        looper();
        // Tasks run one at a time with a looper pass after each, because a task can post to the
        // main thread or queue further tasks. The loop ends only when a looper pass leaves TASKS
        // empty.
        while (!TASKS.isEmpty()) {
            TASKS.remove(0).run();
            looper();
        }
    }

    /** Runs the main looper only: background tasks stay queued. */
    static void looper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a city the way the city search does: its weather fetched, then added. */
    static CityWeather addCity(int index) {
        Place place = new Place(CITIES[index][0], CITIES[index][1]);
        // The fetch returns its result directly on this thread, and assertNotNull stops the test
        // if it returned nothing.
        WeatherInfo info = WeatherFetcher.fetchWeather(false, place, Prefs.getWeatherProvider(), false, false);
        assertNotNull("the stand-in answered", info);
        WeatherNotifier.addLocation(info.location, info, WeatherNotifier.UpdateMode.MANUAL);
        // The city is read back at the same index, so the store must list cities in the order they
        // were added.
        return city(index);
    }

    static CityWeather city(int index) {
        // Each call reads through a new WeatherRepository instead of keeping one.
        return new WeatherRepository().getLocationByIndex(index);
    }

    /**
     * Places a widget of the provider: the launcher binds an id to it, then the widgets update (the
     * app's own update broadcast, which each provider answers for its own ids).
     */
    static int place(Class<? extends AppWidgetProvider> provider) {
        int id = nextId++;
        // The shadow binds the id, and the broadcast below carries no id list, so widgets placed
        // earlier are updated too.
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
        PROVIDERS.put(id, provider);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        return id;
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Every broadcast is followed by idle, so callers see the widgets fully updated.
        idle();
    }

    static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
    }

    static View find(int widgetId, int viewId) {
        // Fails the test if the layout now shown has no such view.
        View v = view(widgetId).findViewById(viewId);
        assertNotNull(v);
        return v;
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) find(widgetId, viewId)).getText().toString();
    }

    static boolean shown(int widgetId, int viewId) {
        return find(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    static boolean hasImage(int widgetId, int viewId) {
        return ((ImageView) find(widgetId, viewId)).getDrawable() != null;
    }

    /** The bitmap an image view shows (the widget recycles it after the update: size only). */
    static Bitmap bitmap(int widgetId, int viewId) {
        return ((BitmapDrawable) ((ImageView) find(widgetId, viewId)).getDrawable()).getBitmap();
    }

    /**
     * Taps a view of the widget; returns the activity that started, if any. A tap that sends a
     * broadcast names the widget's own provider, and Android delivers it to that provider alone;
     * Robolectric delivers it to every receiver whose filter has the action (robolectric#3084), so
     * the other widget providers are taken off the receiver list while the tap sends it.
     */
    static Intent click(int widgetId, int viewId) {
        // Clearing first makes the returned activity the one this tap started, or null if it
        // started none.
        shadowOf(app()).clearNextStartedActivities();
        tap(widgetId, viewId);
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The tap alone: the main looper runs, background tasks stay queued. */
    static void tap(int widgetId, int viewId) {
        View v = find(widgetId, viewId);
        List<ShadowApplication.Wrapper> others = new ArrayList<>();
        // The wrappers are kept so each receiver can be registered again with the same filter,
        // permission, scheduler and flags. Receivers that are not widget providers stay
        // registered.
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppWidgetProvider
                    && w.broadcastReceiver.getClass() != PROVIDERS.get(widgetId)) {
                others.add(w);
                app().unregisterReceiver(w.broadcastReceiver);
            }
        }
        v.performClick();
        for (ShadowApplication.Wrapper w : others) {
            // Each held-back provider is registered again in the context it was registered in
            // before.
            w.context.registerReceiver(w.broadcastReceiver, w.intentFilter, w.broadcastPermission, w.scheduler, w.flags);
        }
        looper();
    }
}
