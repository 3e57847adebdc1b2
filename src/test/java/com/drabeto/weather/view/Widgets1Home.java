/*
 * Test scaffolding that the widgets1 tests import statically: app set-up, widget placement, view
 * reading and tapping. start() and twoCities() reset the app through StandIn.web() and
 * StandIn.freshStores(), then save cities through the same WeatherNotifier call the app makes.
 * bind() and place() take ids from a static counter and hand APPWIDGET_UPDATE straight to the
 * provider. Readers look up a view in the widget view that Robolectric's AppWidgetManager shadow
 * keeps for each id. tap() follows the PendingIntent that RemoteViews tagged on a view. Every
 * action ends with idle(), so queued main-looper work is finished before anything is asserted.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.UpdateService;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The widgets1 tests' home screen: the app started with the stand-ins up and two cities saved the
 * way the add-city dialog saves them, widgets placed through the app widget manager, their views
 * read back, taps and broadcasts delivered as Android delivers them.
 */
final class Widgets1Home {

    /** The tag RemoteViews puts the click PendingIntent under on the view it applies it to. */
    private static final int PENDING_INTENT_TAG =
            Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android");
    /**
     * Only bind() changes this counter, always by pre-increment, and nothing here resets it, so
     * ids keep growing from test to test in one JVM and tests use only relative ids.
     */
    private static int lastId = 0;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the main looper, including broadcasts the app posted to
        // itself, until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each test's device zone: UTC (Honolulu, the second city, is then 10 hours off); restored after. */
    static TestRule deviceZoneUtc() {
        return new ExternalResource() {
            private TimeZone saved;

            @Override
            protected void before() {
                // Saved per test so that after() restores whatever default was in effect, not a
                // fixed zone.
                saved = TimeZone.getDefault();
                TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(saved);
            }
        };
    }

    /** The app started with the stand-ins up (its start-up broadcasts done and forgotten); no city yet. */
    static void start() {
        StandIn.web();
        StandIn.freshStores();
        // The idle comes first so the start-up broadcasts are handled before the record is
        // cleared; sent() then sees only what the test causes.
        idle();
        shadowOf(app()).clearBroadcastIntents();
    }

    /** start(), then London and Honolulu fetched from the stand-in and saved. */
    static void twoCities() {
        start();
        addCity("London", "London, England, United Kingdom", "51.5171", "-0.1062");
        addCity("Honolulu", "Honolulu, Hawaii, USA", "21.3069", "-157.8583");
    }

    /** As LocationDialog adds a found place: fetch its weather, then WeatherNotifier.addLocation. */
    static void addCity(String name, String address, String lat, String lon) {
        Place place = new Place(lat, lon, name, address);
        // The weather is fetched synchronously here and passed in already fetched, with
        // UpdateMode.MANUAL.
        WeatherNotifier.addLocation(place,
                WeatherFetcher.fetchWeather(true, place, Prefs.getWeatherProvider(), false, false),
                WeatherNotifier.UpdateMode.MANUAL);
    }

    /** Writes the settings screens' preferences: key, value, key, value... */
    static void settings(Object... keyValues) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        // Arguments are read in pairs, so an odd count throws on the last key. A value that is
        // neither Boolean nor Integer is cast to String, so for example a Long throws
        // ClassCastException; an int literal like 0xFF00FFFF boxes to Integer and is stored with
        // putInt.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        // commit() writes before returning, so a broadcast sent next already reads the new values.
        editor.commit();
    }

    /** What the settings screens do after a change: the app's own widget update broadcast. */
    static void widgetSettingsChanged() {
        // NO_ACTION is passed as the progress mode, and idle() lets the broadcast reach the
        // providers and redraw them.
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
    }

    /** The minute tick: the app's scheduled job, which broadcasts WAKEUP to the widgets. */
    static void minuteTick() {
        // Creates the service and runs its job once directly with null parameters, then idles so
        // the broadcast it sends is handled.
        Robolectric.buildService(UpdateService.class).create().get().onStartJob(null);
        idle();
    }

    /** Now as the nx1 widgets write it with get_date_format yyyy-MM-dd and 24-hour time. */
    static String clock(String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Formatting in the named zone rather than the default lets a test read the clock of a
        // city away from UTC.
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date());
    }

    /** The shown clock is the one read before or after the widget drew it (a minute may turn). */
    static void assertClock(String before, String after, String shown) {
        // The minute can turn between the two reads, so either reading taken around the draw is
        // accepted.
        assertTrue(shown + " is neither " + before + " nor " + after, shown.equals(before) || shown.equals(after));
    }

    /** A strip day's label: its weekday string, looked up by the lower-case short name, in capitals. */
    static String dayText(DailyForecast day) {
        // A dayName of "Mon" would look up the string resource named "mon" and upper-case its
        // text; when no such name exists getIdentifier returns 0 and getString throws.
        return app().getString(app().getResources().getIdentifier(day.dayName.toLowerCase(Locale.US), "string",
                app().getPackageName())).toUpperCase(Locale.US);
    }

    static int lastId() {
        return lastId;
    }

    static CityWeather city(int index) {
        // A fresh repository is made on each call, so the city is read from what is saved now.
        return new WeatherRepository().getLocationByIndex(index);
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app());
    }

    /** A new widget id bound to the provider, not drawn yet. */
    static int bind(Class<? extends AppWidgetProvider> provider) {
        // Registering the id with the provider's component is what lets getViewFor return the view
        // once the provider draws it.
        shadowOf(manager()).bindAppWidgetId(++lastId, new ComponentName(app(), provider));
        return lastId;
    }

    /** Binds a new widget id to the provider and sends it APPWIDGET_UPDATE, as the launcher does. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        int id = bind(provider);
        // The component is set explicitly, so only this provider gets the update, and only for the
        // one new id.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /**
     * An explicit broadcast as Android delivers it to a manifest receiver: a new instance of the
     * named class, onReceive on the main thread. (Robolectric's sendBroadcast would also hand it to
     * every other receiver whose filter has the action.)
     */
    static void deliver(Intent intent) {
        // Class.forName loads the receiver named in the component and its no-argument constructor
        // makes a new instance on every delivery, so no field state carries over between
        // broadcasts.
        try {
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                    .onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so the calling test fails at once.
            throw new IllegalStateException(e);
        }
        // Runs any work onReceive posted to the main looper, such as the redraw, before the caller
        // reads views.
        idle();
    }

    static View view(int widgetId, int viewId) {
        // The view is looked up in what the manager last applied for this id; assertNotNull fails
        // the test when the layout lacks it.
        View view = shadowOf(manager()).getViewFor(widgetId).findViewById(viewId);
        assertNotNull(view);
        return view;
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    static int color(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getCurrentTextColor();
    }

    static int visibility(int widgetId, int viewId) {
        return view(widgetId, viewId).getVisibility();
    }

    /** The drawable resource an ImageView shows, 0 for none. */
    static int image(int widgetId, int viewId) {
        Drawable d = ((ImageView) view(widgetId, viewId)).getDrawable();
        // getCreatedFromResId gives the resource a drawable was loaded from, so this tells which
        // icon resource is shown.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** The bitmap an ImageView shows (the clock and date of the Cur widgets), or null. */
    static android.graphics.Bitmap bitmap(int widgetId, int viewId) {
        Drawable d = ((ImageView) view(widgetId, viewId)).getDrawable();
        // Any drawable other than a BitmapDrawable gives null, so assertNotNull on a bitmap fails
        // when the clock or date was not drawn as a bitmap.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The drawable resource a view's background was made from, 0 for none. */
    static int background(int widgetId, int viewId) {
        Drawable d = view(widgetId, viewId).getBackground();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** The widget's root view (TopView), as inflated from its layout. */
    static View root(int widgetId) {
        return shadowOf(manager()).getViewFor(widgetId);
    }

    /** A condition icon: a drawable found by name, not the "na" fallback. */
    static void assertIcon(int res) {
        assertNotEquals(0, res);
        // A real icon is neither 0 (no drawable) nor the na drawable.
        assertNotEquals(R.drawable.na, res);
    }

    /** The condition's text as the app looks it up: the string named by the day/night-less name. */
    static String conditionText(CityWeather city) {
        // A condition such as "rain_day" or "rain_night" becomes "rain", and that string
        // resource's text is expected.
        String name = city.weather.current.condition.replace("_day", "").replace("_night", "");
        return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
    }

    static boolean sent(String action) {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            // Only the action is compared; extras and components of recorded broadcasts are
            // ignored.
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /** The PendingIntent a tap on the view sends, or null when the view has none. */
    static PendingIntent pending(int widgetId, int viewId) {
        // setOnClickPendingIntent leaves the PendingIntent on the view under the system tag looked
        // up above, so null means the view has no tap target.
        return (PendingIntent) view(widgetId, viewId).getTag(PENDING_INTENT_TAG);
    }

    /**
     * Taps the view. An activity it starts is returned; a broadcast it sends is delivered to the
     * receiver it names and the intent returned.
     */
    static Intent tap(int widgetId, int viewId) {
        PendingIntent pending = pending(widgetId, viewId);
        assertNotNull("no tap target", pending);
        // A broadcast is handed straight to the receiver its intent names, rather than fired, so
        // no other receiver sees it.
        if (shadowOf(pending).isBroadcast()) {
            Intent sent = shadowOf(pending).getSavedIntent();
            deliver(sent);
            return sent;
        }
        // For an activity, clicking the view makes Robolectric record the start, and
        // getNextStartedActivity takes that intent off the record, so each tap consumes one.
        view(widgetId, viewId).performClick();
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }
}
