/*
 * Gives the widget tests a simulated home screen under Robolectric. start() resets the stores and
 * web services, and startWithTwoCities() saves Paris and Tokyo through WeatherFetcher and
 * WeatherNotifier. place() binds a fresh widget id to a provider, and update() or placeAndUpdate()
 * makes the provider draw it. The drawn views are then read back by id through the shadow
 * AppWidgetManager. Taps resolve the PendingIntent stored on a view: activity intents go through a
 * real click, and broadcasts are handed to the one receiver they name. The shared state is static:
 * the stores, the id counter and the paused main looper. Anything that posts work must be followed
 * by idle() before views are read.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertEquals;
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.UpdateService;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions2;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The widgets2 tests' home screen: places widgets through the app widget manager, fetches cities
 * from the stand-in web services the app's own way, sends the broadcasts the app sends, and reads
 * the drawn widgets back.
 */
final class Widgets2Home {
    /** The two cities every test saves: Paris is city 0, Tokyo (another zone) city 1. */
    static final String CITY0 = "Paris", CITY1 = "Tokyo";
    /**
     * Resolved by name in the android package when the class loads; pendingIntent() reads a view's
     * tag under this id to get the click intent placed on it.
     */
    private static final int PENDING_INTENT_TAG =
            Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android");
    /**
     * Only place() advances this counter, so every widget placed in the same JVM gets a new id,
     * starting at 100.
     */
    private static int nextWidgetId = 100;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs everything queued on the paused main looper. Without it, work the app posts
        // (receiver handling, redraws) would not have run when the next assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app as started from its manifest (AppRef), with the stand-in web services up and this
     * test's own city database (the stores keep theirs in static fields).
     */
    static void start() {
        StandIn.freshStores();
        StandIn.web();
        // Lets work queued on the main looper during startup finish before any city is fetched or
        // saved.
        idle();
    }

    /** Fetches a city's weather from the stand-in and saves it, as the cities screen does. */
    static void addCity(String name, String lat, String lon) {
        Place place = new Place(lat, lon);
        place.summary = name;
        WeatherInfo weather = WeatherFetcher.fetchWeather(true, place, Prefs.getWeatherProvider(), false, false);
        // A null answer fails the test here, rather than saving a city with no weather and failing
        // later on a missing view text.
        assertNotNull("the stand-in answers for " + name, weather);
        // The test's city indexes rely on the save order: the first city saved is read back as
        // index 0.
        WeatherNotifier.addLocation(place, weather, WeatherNotifier.UpdateMode.MANUAL);
    }

    /** Starts the app and saves Paris and Tokyo; the cities screen then updates the widgets. */
    static void startWithTwoCities() {
        start();
        addCity(CITY0, "48.8742", "2.3470");
        addCity(CITY1, "35.6833", "139.7667");
        // Only widgets already placed are redrawn by this broadcast; a widget placed later is
        // drawn by placeAndUpdate.
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
        idle();
    }

    static CityWeather city(int index) {
        // Builds a new repository on each call, so the result reflects whatever is stored at that
        // moment.
        return new WeatherRepository().getLocationByIndex(index);
    }

    static DailyForecast today(CityWeather city) {
        // Index 0 is taken as today; this throws if the city has no daily forecasts.
        return new WeatherRepository().getDayForecasts(city.id).get(0);
    }

    static String degrees(String fahrenheit) {
        // Rounds half up and appends the unit, e.g. "72.6" gives 73, then "73°F"; "-0.4" gives
        // "0°F". Text that is not a number throws NumberFormatException.
        return Math.round(Double.parseDouble(fahrenheit)) + "\u00b0F";
    }

    /**
     * Checks what every family shows of the saved city: its name, temperature, condition text and
     * icon (iconView), and today's high and low where the family has them.
     */
    static void assertCity(int widgetId, int index, int iconView) {
        CityWeather city = city(index);
        CurrentConditions2 now = city.weather.current;
        assertEquals(city.name, text(widgetId, R.id.w_city));
        // w_city_s is the shadow copy of the city text, so it must carry the same name.
        assertEquals(city.name, text(widgetId, R.id.w_city_s));
        assertEquals(degrees(now.tempF), text(widgetId, R.id.w_temp));
        // The label is the string resource named after the condition, with its day/night part
        // stripped. If no such resource exists, getIdentifier gives 0 and getString fails the
        // test.
        String key = WeatherIconMapper.stripDayNight(now.condition);
        assertEquals(app().getString(app().getResources().getIdentifier(key, "string", app().getPackageName())),
                text(widgetId, R.id.w_cond));
        int icon = image(widgetId, iconView);
        // 0 means the view has no drawable, or has a bitmap not loaded from a resource; na would
        // mean the mapper found no icon.
        assertNotEquals(0, icon);
        assertNotEquals(R.drawable.na, icon);
        // The expected id comes from the same mapper the app uses, fed with the city's own
        // coordinates.
        assertEquals(WeatherIconMapper.getIconResId(now.condition, new Place(city.latitude, city.longitude),
                WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", true), icon);
    }

    /** The details the two-row families show: feels-like, wind, today's low and high. */
    static void assertDetails(int widgetId, int index) {
        CityWeather city = city(index);
        // The expected text is the label, a space, then the rounded temperature, e.g. "<feel_like>
        // 70°F".
        assertEquals(app().getString(R.string.feel_like) + " " + degrees(city.weather.current.feelsLikeF),
                text(widgetId, R.id.w_feels_like));
        // Wind is checked only by shape: digits, "mph", then compass letters, e.g. ": 12 mph NW"
        // after the label.
        assertTrue(text(widgetId, R.id.w_wind), text(widgetId, R.id.w_wind).matches(
                app().getString(R.string.wind) + ": \\d+ mph [NESW]+"));
        DailyForecast today = today(city);
        // Only the low carries the unit, e.g. high "80.4" and low "61.7" give "80/62°F".
        assertEquals(Math.round(Double.parseDouble(today.highF)) + "/" + degrees(today.lowF), text(widgetId, R.id.w_low_high));
    }

    /** Humidity and pressure (nx2, nx2_cal, nx2_fct). */
    static void assertHumidityAndPressure(int widgetId, int index) {
        CurrentConditions2 now = city(index).weather.current;
        // Humidity is shown exactly as stored, plus "%"; pressure is checked by shape, such as ":
        // 1013 hPa" after the label.
        assertEquals(app().getString(R.string.humidity) + ": " + now.humidity + "%", text(widgetId, R.id.w_humi));
        assertTrue(text(widgetId, R.id.w_pressure), text(widgetId, R.id.w_pressure).matches(
                app().getString(R.string.pressure) + ": \\d+ hPa"));
    }

    /** The date and time line nx2_fct_cal shows, in this zone, at this moment. */
    static String dateTimeLine(java.util.TimeZone zone) {
        // The US locale keeps month and weekday names in English whatever the default locale is.
        // The time is taken at the moment of the call, so a minute boundary between drawing and
        // calling can make the two differ.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MMM dd, yyyy - E hh:mm a", java.util.Locale.US);
        f.setTimeZone(zone);
        return f.format(new java.util.Date());
    }

    static String dateTimeLine() {
        // Uses the JVM's default time zone.
        return dateTimeLine(java.util.TimeZone.getDefault());
    }

    /** The clock and date bitmaps were drawn. */
    static void assertClock(int widgetId) {
        // bitmap() gives null for any drawable that is not a BitmapDrawable, so these fail if the
        // view holds a resource drawable instead of a drawn bitmap.
        assertNotNull(bitmap(widgetId, R.id.img_clock));
        assertNotNull(bitmap(widgetId, R.id.img_date));
    }

    /** Puts a widget of this provider on the home screen; the app draws it on its next update. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        int id = nextWidgetId++;
        // Binding only registers the id with the provider; nothing is drawn until the provider
        // receives an update.
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
        return id;
    }

    /** Places the widget and lets its provider draw it on the app's update broadcast. */
    static int placeAndUpdate(Class<? extends AppWidgetProvider> provider) {
        int id = place(provider);
        update(provider);
        return id;
    }

    /**
     * The app's update broadcast (AppUtils.sendWidgetUpdate) as this provider receives it; the
     * other providers, which redraw their own widgets on it, are left out to keep tests short
     * (every pass ends in System.gc()).
     */
    static void update(Class<? extends AppWidgetProvider> provider) {
        // Setting the component means only this provider receives it. It is handed over through
        // deliver() rather than sent, so updatesSent() does not count it; showProgress 2 is the
        // NO_ACTION value.
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app(), provider))
                .putExtra("showProgress", 2));
        idle();
    }

    /** The update every screen sends after a change (AppUtils.sendWidgetUpdate). */
    static void update() {
        // Goes through the app's own sender, so every provider redraws all its placed widgets, and
        // the broadcast is recorded for updatesSent(2).
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
    }

    /**
     * Lays the widget (the provider's RemoteViews as the app widget manager applied them) out in a
     * launcher frame of its cells, 80 dp each way, from its regular and then its fixed-height
     * layout, and checks that each shown view the provider filled (a text, an image) lies whole
     * inside the frame and is not empty.
     */
    static void assertFits(int widgetId, int cellsWide, int cellsHigh) {
        // The density converts the 80 dp cells to pixels, e.g. 4 by 2 cells at density 2 gives a
        // 640 by 320 px frame.
        float dp = app().getResources().getDisplayMetrics().density;
        for (boolean fixed : new boolean[] {false, true}) {
            // Written before the update so the provider chooses the layout when it redraws. The
            // loop ends with the preference left true for the rest of the test.
            Prefs.commitPrefBoolean("fixed_widget_height", fixed);
            update();
            FrameLayout frame = new FrameLayout(app());
            frame.addView(view(widgetId));
            frame.measure(View.MeasureSpec.makeMeasureSpec(Math.round(cellsWide * 80 * dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.round(cellsHigh * 80 * dp), View.MeasureSpec.EXACTLY));
            // Measured with EXACTLY specs, so the frame has exactly the cells' size whatever the
            // widget asks for.
            frame.layout(0, 0, frame.getMeasuredWidth(), frame.getMeasuredHeight());
            // A depth-first walk with an explicit stack; a view that is not VISIBLE is skipped
            // together with everything under it.
            java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(frame));
            Rect shown = new Rect();
            while (!views.isEmpty()) {
                View v = views.pop();
                if (v.getVisibility() != View.VISIBLE) continue;
                if (v instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
                } else if (v instanceof TextView ? ((TextView) v).length() > 0 : v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                    // getGlobalVisibleRect clips to the frame, so a view that sticks out gets a
                    // smaller rect and fails the size comparison. A view wholly outside returns
                    // false. A checked leaf with no id would make the message lookup throw.
                    assertTrue(app().getResources().getResourceEntryName(v.getId()) + (fixed ? " (fixed height)" : ""),
                            v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth() && shown.height() == v.getHeight());
                }
            }
            // Detaches the widget root, because a view that still has a parent cannot be added to
            // the next pass's frame.
            frame.removeAllViews();
        }
    }

    /** The minute tick: the app's update job broadcasts its wake-up. */
    static void tick() {
        // Calls the job's start method directly with null parameters; the broadcast it sends is
        // then handled by idle().
        Robolectric.setupService(UpdateService.class).onStartJob(null);
        idle();
    }

    static void defaultPref(String key, Object value) {
        // Writes to the default shared preferences, with the put method chosen by the value's
        // class. Any other non-null type fails the String cast. commit() writes synchronously, so
        // the next update reads the value.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    static View view(int widgetId) {
        // Null means no view has been applied for this id, for example a widget that was placed
        // but never updated.
        View root = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
        assertNotNull("widget " + widgetId + " was drawn", root);
        return root;
    }

    static View find(int widgetId, int viewId) {
        View v = view(widgetId).findViewById(viewId);
        // The message names the missing view by its resource entry name.
        assertNotNull("view " + app().getResources().getResourceEntryName(viewId), v);
        return v;
    }

    static String text(int widgetId, int viewId) {
        // Fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) find(widgetId, viewId)).getText().toString();
    }

    static int color(int widgetId, int viewId) {
        return ((TextView) find(widgetId, viewId)).getCurrentTextColor();
    }

    static boolean shown(int widgetId, int viewId) {
        return find(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    /** The drawn bitmap of an ImageView (clock, date, tinted icons), or null. */
    static Bitmap bitmap(int widgetId, int viewId) {
        Drawable d = ((ImageView) find(widgetId, viewId)).getDrawable();
        // Null for no drawable and for any drawable kind other than BitmapDrawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The drawable resource an ImageView shows (0: none, or a drawn bitmap). */
    static int image(int widgetId, int viewId) {
        Drawable d = ((ImageView) find(widgetId, viewId)).getDrawable();
        // Gives the resource id the drawable was loaded from. A drawable built from a bitmap was
        // not loaded from a resource, which is the 0 case in the comment above.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    static PendingIntent pendingIntent(int widgetId, int viewId) {
        // Null when no click intent was set on this view.
        return (PendingIntent) find(widgetId, viewId).getTag(PENDING_INTENT_TAG);
    }

    /**
     * Taps a view of the widget. An activity intent is sent by a real click; a broadcast goes to the
     * provider it names, as on a device (Robolectric would also hand an explicit broadcast to every
     * receiver that lists its action). Returns the intent that was sent.
     */
    static Intent tap(int widgetId, int viewId) {
        Intent sent = press(widgetId, viewId);
        // Runs the work the receiver or activity start posted, so the redrawn widget can be read
        // right after.
        idle();
        return sent;
    }

    /** A tap whose broadcast has reached its provider, which has not run its posted work yet. */
    static Intent press(int widgetId, int viewId) {
        PendingIntent pi = pendingIntent(widgetId, viewId);
        assertNotNull("a tap target: " + app().getResources().getResourceEntryName(viewId), pi);
        if (!shadowOf(pi).isBroadcast()) {
            // The click runs the handler RemoteViews placed on the view, which starts the activity
            // through the application.
            find(widgetId, viewId).performClick();
            idle();
            // getNextStartedActivity takes the intent off the started-activity queue, so each tap
            // sees only its own start.
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertNotNull("an activity was started", started);
            return started;
        }
        // The saved intent must name a component, since deliver() reads getComponent().
        Intent sent = shadowOf(pi).getSavedIntent();
        deliver(sent);
        return sent;
    }

    /** Runs the main looper until the condition holds (the app's fetches run on their own pools). */
    static void idleUntil(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // A 60-second wall-clock limit, polled every 10 ms. The condition is checked after each
        // idle() so that results posted back from background threads have been handled.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** The widget updates the app has broadcast with this progress extra (1: hide, 2: no action). */
    static int updatesSent(int showProgress) {
        // Counts only broadcasts sent through the application, which the shadow records. A missing
        // extra reads as 0, so updatesSent(0) counts updates sent without it.
        int n = 0;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()) && i.getIntExtra("showProgress", 0) == showProgress) n++;
        return n;
    }

    /** Delivers an explicit broadcast to the receiver it names. */
    static void deliver(Intent explicit) {
        boolean found = false;
        // Robolectric may match several manifest receivers to the action; only those whose class
        // is the named component receive the intent, synchronously on this thread.
        for (BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(explicit)) {
            if (r.getClass().getName().equals(explicit.getComponent().getClassName())) {
                r.onReceive(app(), explicit);
                found = true;
            }
        }
        // Fails if no registered receiver has the named class.
        assertTrue("the manifest receiver of " + explicit, found);
    }
}
