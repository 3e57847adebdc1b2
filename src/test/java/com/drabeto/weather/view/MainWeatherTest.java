package com.drabeto.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.AddressResolver;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/** The saved cities' weather screen (issue 8), with three cities fetched from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainWeatherTest {
    static final String[] CITIES = {"Paris", "Tokyo", "Sydney"};
    private TimeZone deviceZone;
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
                task.run();
            }
        });
        settings().putBoolean("get_my_location", false).putString("temp_unit", "1").commit();
        idle(); // the application's start-up work, before any city exists
        // No Geocoder service (Robolectric's times out): the cities screen then geocodes on the web.
        ShadowGeocoder.setIsPresent(false);
        for (String name : CITIES) {
            // As the cities screen adds a city: geocode, fetch, store.
            Place place = new AddressResolver().geocode(name);
            WeatherInfo weather = WeatherFetcher.fetchWeather(true, place, Prefs.getWeatherProvider(), false, false);
            WeatherNotifier.addLocation(place, weather, WeatherNotifier.UpdateMode.MANUAL);
        }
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity open(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("locationIndex", index);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static ViewPager pager(MainActivity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    static ViewGroup titles(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
    }

    static View page(MainActivity a, int index) {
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
        String after = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), zone);
        assertTrue(shown + " is neither " + before + " nor " + after, shown.equals(before) || shown.equals(after));
    }

    static LineChartData chart(View root, int id) {
        return ((LineChartView) root.findViewById(id)).getLineChartData();
    }

    @Test
    public void openCityByIndex() {
        MainActivity a = open(1);
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals(3, titles(a).getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(CITIES[i], ((TextView) titles(a).getChildAt(i)).getText().toString());
        // Brought to the front by the city list or a widget with another city.
        controller.newIntent(new Intent(a, MainActivity.class).putExtra("locationIndex", 2));
        idle();
        assertEquals(2, pager(a).getCurrentItem());
        // No index (the home tile), or one past the saved cities: the first page.
        assertEquals(0, pager(open(-1)).getCurrentItem());
        assertEquals(0, pager(open(7)).getCurrentItem());
    }

    @Test
    public void swipeBetweenCities() {
        MainActivity a = open(0);
        int selected = a.getResources().getColor(R.color.color_white);
        int other = a.getResources().getColor(R.color.color_gray_blue);
        assertEquals(selected, ((TextView) titles(a).getChildAt(0)).getCurrentTextColor());
        pager(a).setCurrentItem(1);
        idle();
        assertEquals(other, ((TextView) titles(a).getChildAt(0)).getCurrentTextColor());
        assertEquals(selected, ((TextView) titles(a).getChildAt(1)).getCurrentTextColor());
        assertTrue(text(page(a, 1), R.id.weather_address).startsWith("Tokyo"));
        // A tap on a title goes to that city.
        titles(a).getChildAt(2).performClick();
        idle();
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals(selected, ((TextView) titles(a).getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void currentConditionsWithFiveDaysAndClock() {
        String deviceTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getDefault());
        String tokyoTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("Asia/Tokyo"));
        MainActivity a = open(0);
        View root = page(a, 0);
        CityWeather paris = city(0);
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(paris.id);
        assertEquals(paris.weather.current.tempC + "°C", text(root, R.id.temperature));
        assertEquals("Feels like " + paris.weather.current.feelsLikeC + "°C", text(root, R.id.txt_feels_like));
        assertEquals(days.get(0).highC + "/" + days.get(0).lowC + "°C", text(root, R.id.txt_hi_lo));
        assertEquals("Paris, Ile-de-France, France", text(root, R.id.weather_address));
        assertTrue(text(root, R.id.cond).matches("[A-Z][a-z ]+"));
        assertTrue(text(root, R.id.dateTime).startsWith(a.getString(R.string.strDateCon) + " "));
        int[] dayIds = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5};
        int[] tempIds = {R.id.temp_day1, R.id.temp_day2, R.id.temp_day3, R.id.temp_day4, R.id.temp_day5};
        int[] iconIds = {R.id.image_day1, R.id.image_day2, R.id.image_day3, R.id.image_day4, R.id.image_day5};
        for (int i = 0; i < 5; i++) {
            assertEquals(days.get(i).dayName.toUpperCase(), text(root, dayIds[i]));
            assertEquals(days.get(i).highC + "/" + days.get(i).lowC + "°C", text(root, tempIds[i]));
            assertNotEquals(R.drawable.na, icon(root, iconIds[i]));
        }
        // Page 0 keeps the device's clock, the others the city's own zone.
        assertClock(deviceTime, text(root, R.id.localTime), TimeZone.getDefault());
        assertClock(tokyoTime, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("Asia/Tokyo"));
        // The minute tick redraws the clock.
        ((TextView) root.findViewById(R.id.localTime)).setText("");
        a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertClock(deviceTime, text(root, R.id.localTime), TimeZone.getDefault());
        // Fahrenheit.
        settings().putString("temp_unit", "0").commit();
        root = page(open(0), 0);
        assertEquals(paris.weather.current.tempF + "°F", text(root, R.id.temperature));
        assertEquals(days.get(0).highF + "/" + days.get(0).lowF + "°F", text(root, R.id.txt_hi_lo));
    }

    @Test
    public void dailyForecastAsListAndCharts() {
        Prefs.setPrefInt("current_spin_index", 1);
        MainActivity a = open(0);
        View root = page(a, 0);
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(city(0).id);
        ListView list = (ListView) root.findViewById(R.id.day_forecast_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(days.size(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(days.get(1).highC + "/" + days.get(1).lowC + "°C", text(row, R.id.txt_temp_day));
        root.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.graph_layout).getVisibility());
        LineChartData temps = chart(root, R.id.tempGraph);
        assertEquals(2, temps.getLines().size());
        assertEquals(Float.parseFloat(days.get(2).highC), temps.getLines().get(0).getValues().get(2).getY(), 0);
        assertEquals(Float.parseFloat(days.get(2).lowC), temps.getLines().get(1).getValues().get(2).getY(), 0);
        assertEquals("°C", temps.getAxisYLeft().getName());
        for (int id : new int[]{R.id.windGraph, R.id.humiGraph, R.id.pressureGraph})
            assertEquals(days.size(), chart(root, id).getLines().get(0).getValues().size());
        root.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Fahrenheit charts plot the Fahrenheit fields.
        settings().putString("temp_unit", "0").commit();
        root = page(open(0), 0);
        root.findViewById(R.id.fab).performClick();
        temps = chart(root, R.id.tempGraph);
        assertEquals(Float.parseFloat(days.get(2).highF), temps.getLines().get(0).getValues().get(2).getY(), 0);
        assertEquals("°F", temps.getAxisYLeft().getName());
    }

    /** The icon the app's table gives a condition name. */
    static int iconOf(String condition) {
        return WeatherIconMapper.getIconResId(condition, new Place("0", "0"), WeatherIconMapper.ForecastType.HOUR_FORECAST,
                "MyWeather2.com", "void", "void", "void", false);
    }

    static int minutes(String isoTime) {
        String[] hm = isoTime.split("T")[1].split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    @Test
    public void hourlyForecastAsListAndCharts() throws Exception {
        Prefs.setPrefInt("current_spin_index", 2);
        MainActivity a = open(0);
        // Back from the settings with another provider: every city is downloaded again from it.
        NavigationView drawer = (NavigationView) a.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(AppPreferences.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("fromWeather", false));
        settings().putString("weather_provider", "MyWeather2.com").commit();
        Prefs.setPrefBoolean("provider_changed", true);
        shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        idle();
        a = open(0);
        CityWeather paris = city(0);
        List<HourlyForecast> hours = new WeatherRepository().getHourForecasts(paris.id);
        assertTrue(hours.get(0).time.endsWith(":00:00")); // MyWeather2's hours
        View root = page(a, 0);
        ListView list = (ListView) root.findViewById(R.id.hour_forecast_list);
        assertEquals(hours.size(), list.getAdapter().getCount());
        // Night hours (outside the city's sunrise..sunset) get the night icon of their condition.
        int sunrise = minutes(paris.weather.current.sunrise), sunset = minutes(paris.weather.current.sunset);
        int nights = 0;
        for (int i = 0; i < hours.size(); i++) {
            HourlyForecast h = hours.get(i);
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(new SimpleDateFormat("E, MMM dd", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd").parse(h.time)),
                    text(row, R.id.txt_date).trim());
            int day = iconOf(h.condition + "_day"), night = iconOf(h.condition + "_night");
            if (day == R.drawable.na || day == night) continue;
            boolean isDay = minutes(h.time) > sunrise && minutes(h.time) < sunset;
            assertEquals(h.time + " " + h.condition, isDay ? day : night, icon(row, R.id.img_icon_hour));
            if (!isDay) nights++;
        }
        assertTrue(nights > 0);
        // The charts: each day's first hour carries the date in its label.
        root.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.graph_layout).getVisibility());
        List<PointValue> temps = chart(root, R.id.tempGraph).getLines().get(0).getValues();
        assertEquals(hours.size(), temps.size());
        for (int i = 0; i < hours.size(); i++) {
            String label = new String(temps.get(i).getLabelAsChars());
            boolean firstOfDay = i == 0 || !hours.get(i).time.split("T")[0].equals(hours.get(i - 1).time.split("T")[0]);
            assertEquals(label, firstOfDay, label.contains(" ("));
            assertEquals(Float.parseFloat(hours.get(i).tempC), temps.get(i).getY(), 0);
        }
    }

    @Test
    public void moonPhase() {
        Prefs.setPrefInt("current_spin_index", 3);
        MainActivity a = open(0);
        View root = page(a, 0);
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(city(0).id);
        assertEquals(new MoonInfo(Calendar.getInstance()).moonPhaseName(), text(root, R.id.moon_phase_name));
        assertTrue(text(root, R.id.percentage).matches("Illumination \\d+%"));
        int[] dayIds = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5};
        int[] percentIds = {R.id.precent_day1, R.id.precent_day2, R.id.precent_day3, R.id.precent_day4, R.id.precent_day5};
        for (int i = 0; i < 5; i++) {
            assertEquals(days.get(i + 1).dayName.toUpperCase(), text(root, dayIds[i]));
            assertTrue(text(root, percentIds[i]).matches("\\d+%"));
        }
        String tokyoTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("Asia/Tokyo"));
        assertClock(tokyoTime, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("Asia/Tokyo"));
    }

    static final String OLD = "2024/01/01 10:00";

    static void makeOld(int index) {
        CityWeather c = city(index);
        c.lastUpdate = OLD;
        WeatherRepository.updateLocation(c);
    }

    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction())) found.add(i);
        return found;
    }

    /**
     * A finger pulling the page down from its top, then the spinner's animation drawn to its end
     * (the refresh starts when it ends).
     */
    static void pull(View swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 605; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 605, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            swipe.draw(canvas);
        }
        idle();
    }

    @Test
    public void pullToRefreshAndRefreshMenu() {
        MainActivity a = open(1);
        makeOld(1);
        makeOld(2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipeContainer);
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        assertTrue(swipe.isRefreshing());
        idle();
        assertFalse(swipe.isRefreshing());
        // Only the city shown was downloaded again, and its page shows the new time.
        assertNotEquals(OLD, city(1).lastUpdate);
        assertEquals(OLD, city(2).lastUpdate);
        assertFalse(text(page(a, 1), R.id.dateTime).contains("Jan 01"));

        pager(a).setCurrentItem(2);
        idle();
        int n0 = sent(AppUtils.enforceServiceUpdateAction).size();
        pull(swipe);
        System.out.println("PROBE pull " + swipe.isRefreshing() + " " + (sent(AppUtils.enforceServiceUpdateAction).size() - n0) + " " + city(2).lastUpdate + " " + swipe.getWidth() + "x" + swipe.getHeight());
        assertFalse(swipe.isRefreshing());
        assertNotEquals(OLD, city(2).lastUpdate);

        // No network: the reason is shown and nothing starts.
        makeOld(2);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = sent(AppUtils.enforceServiceUpdateAction).size();
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(a.getString(R.string.strNoInternet), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        assertEquals(before, sent(AppUtils.enforceServiceUpdateAction).size());
        assertEquals(OLD, city(2).lastUpdate);
    }

    @Test
    public void deleteCity() {
        MainActivity a = open(1);
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, new WeatherRepository().getAllLocations().size());
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<CityWeather> left = new WeatherRepository().getAllLocations();
        assertEquals(2, left.size());
        assertEquals("Sydney", left.get(1).name);
        assertEquals(2, pager(a).getAdapter().getCount());
        assertEquals(0, pager(a).getCurrentItem());
        assertEquals("Sydney", ((TextView) titles(a).getChildAt(1)).getText().toString());
        // The first city stays.
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        assertEquals(a.getString(R.string.defaultLocationDelete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new WeatherRepository().getAllLocations().size());
    }

    static TimezoneDialog timezoneDialog(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.menu_timezone);
        idle();
        return (TimezoneDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void timeZoneByHandAndBackToAutomatic() {
        MainActivity a = open(1); // Tokyo
        String automatic = city(1).weather.current.rawOffset;
        TimezoneDialog d = timezoneDialog(a);
        assertTrue(((RadioButton) d.findViewById(R.id.radioAuto)).isChecked());
        ((RadioButton) d.findViewById(R.id.radioManual)).setChecked(true);
        ((EditText) d.findViewById(R.id.editOffset)).setText("5.5");
        d.findViewById(R.id.btnOK).performClick();
        String before = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("GMT+05:30"));
        idle();
        assertFalse(d.isShowing());
        assertEquals("M|+5.5", city(1).weather.current.rawOffset);
        assertEquals("N|+1.0", city(1).weather.current.dstOffset);
        assertClock(before, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("GMT+05:30"));

        // Daylight saving on: the field shows the offset with it, the store keeps the base.
        d = timezoneDialog(a);
        assertTrue(((RadioButton) d.findViewById(R.id.radioManual)).isChecked());
        ((CheckBox) d.findViewById(R.id.checkDST)).setChecked(true);
        assertEquals("6.5", ((EditText) d.findViewById(R.id.editOffset)).getText().toString());
        d.findViewById(R.id.btnOK).performClick();
        before = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("GMT+06:30"));
        idle();
        assertEquals("M|+5.5", city(1).weather.current.rawOffset);
        assertEquals("Y|+1.0", city(1).weather.current.dstOffset);
        assertClock(before, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("GMT+06:30"));

        // Back to automatic: the city's own zone is downloaded again.
        d = timezoneDialog(a);
        ((RadioButton) d.findViewById(R.id.radioAuto)).setChecked(true);
        d.findViewById(R.id.btnOK).performClick();
        before = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("Asia/Tokyo"));
        idle();
        assertFalse(Prefs.getPrefBoolean("timezone_changed", true));
        assertTrue(TimeZoneUtils.isAuto(city(1).weather.current.rawOffset));
        assertEquals(TimeZoneUtils.getValue(automatic), TimeZoneUtils.getValue(city(1).weather.current.rawOffset));
        assertClock(before, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screenshot is drawn for real
    public void shareScreenshot() {
        MainActivity a = open(0);
        View decor = a.getWindow().getDecorView();
        decor.setDrawingCacheEnabled(true);
        Bitmap b = decor.getDrawingCache();
        System.out.println("PROBE cache " + b + " " + decor.getWidth());
        try { a.openFileOutput("x.jpeg", 0).close(); System.out.println("PROBE file ok " + a.getFileStreamPath("x.jpeg"));
          android.content.ContentValues cv = new android.content.ContentValues(2); cv.put("mime_type", "image/jpeg"); cv.put("_data", a.getFileStreamPath("x.jpeg").getAbsolutePath());
          System.out.println("PROBE insert " + a.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv));
        } catch (Exception e) { System.out.println("PROBE " + e); }
        decor.setDrawingCacheEnabled(false);
        shadowOf(a).clickMenuItem(R.id.menu_share);
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ratingPromptAndItsButtons() {
        long day = 24L * 60 * 60 * 1000;
        // The seventh start, three days after the first: the prompt.
        Prefs.setPrefLong("apprater_launch_count", 6);
        Prefs.setPrefLong("apprater_date_firstlaunch", System.currentTimeMillis() - 4 * day);
        MainActivity a = open(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Prefs.getPrefBoolean("apprater_dontshowagain", false));
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
        ShadowAlertDialog.reset();
        open(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Later: counted afresh. Later with the box: never again.
        Prefs.setPrefBoolean("apprater_dontshowagain", false);
        Prefs.setPrefLong("apprater_launch_count", 6);
        open(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, Prefs.getPrefLong("apprater_launch_count"));
        assertEquals(0, Prefs.getPrefLong("apprater_date_firstlaunch"));
        assertFalse(Prefs.getPrefBoolean("apprater_dontshowagain", false));
        Prefs.setPrefLong("apprater_launch_count", 6);
        Prefs.setPrefLong("apprater_date_firstlaunch", System.currentTimeMillis() - 4 * day);
        open(0);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(later).getView()).setChecked(true);
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Prefs.getPrefBoolean("apprater_dontshowagain", false));

        // Seven starts but within three days: no prompt yet.
        Prefs.setPrefBoolean("apprater_dontshowagain", false);
        Prefs.setPrefLong("apprater_launch_count", 6);
        Prefs.setPrefLong("apprater_date_firstlaunch", System.currentTimeMillis() - 2 * day);
        ShadowAlertDialog.reset();
        open(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(7, Prefs.getPrefLong("apprater_launch_count"));
    }

    @Test
    public void flagsLeftByOtherScreens() {
        MainActivity a = open(0);
        controller.pause();
        // A city added on the cities screen, then back here.
        Place place = new AddressResolver().geocode("London");
        WeatherNotifier.addLocation(place, WeatherFetcher.fetchWeather(true, place, Prefs.getWeatherProvider(), false, false),
                WeatherNotifier.UpdateMode.MANUAL);
        Prefs.setPrefBoolean("new_location", true);
        controller.resume();
        idle();
        assertEquals(4, pager(a).getAdapter().getCount());
        assertFalse(Prefs.getPrefBoolean("new_location", true));
        // Units changed in the settings.
        controller.pause();
        settings().putString("temp_unit", "0").commit();
        Prefs.setPrefString("preferences_Changes", "true");
        controller.resume();
        idle();
        assertTrue(text(page(a, 0), R.id.temperature).endsWith("°F"));
        assertEquals("false", Prefs.getPrefString("preferences_Changes", ""));
        // My location turned on in the settings: a fresh download of the city shown.
        controller.pause();
        makeOld(0);
        Prefs.setPrefString("auto_loc_request", "true");
        int before = sent(AppUtils.enforceServiceUpdateAction).size();
        controller.resume();
        idle();
        assertEquals("false", Prefs.getPrefString("auto_loc_request", ""));
        assertEquals(before + 1, sent(AppUtils.enforceServiceUpdateAction).size());
        // Theme changed: the screen is made again in the new theme.
        controller.pause();
        settings().putString("theme", "dark").commit();
        Prefs.setPrefBoolean("theme_changed", true);
        controller.resume();
        idle();
        assertFalse(Prefs.getPrefBoolean("theme_changed", true));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) controller.get().findViewById(R.id.tool_bar).getBackground()).getColor());
    }
}
