/*
 * Drives DataHelper's background refreshes through broadcasts to the registered receiver, then
 * checks the stores. setUp gives a fresh process, counts the app's tasks, clears the start's
 * broadcasts and turns my location off. Each test saves cities with a stale or current last-update
 * time, sends a forced update or a minute tick, and settles. The checks cover the refreshed first
 * city with its status-bar and wearable notifications, fetching only the cities that are due,
 * quiet hours, no network, and a failed location lookup that must still end in one finished
 * broadcast.
 */
package com.drabeto.weather.controller;

import static com.drabeto.weather.controller.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.CityWeather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Refreshes as the app starts them: broadcasts to the UpdateReceiver that AppRef registers (the
 * widgets' and weather screen's ENFORCE_SERVICE_UPDATE, the minute tick), which run DataHelper's
 * tasks against the stand-in web services.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    /**
     * Far enough in the past that any refresh interval has passed, so a city saved with it is due.
     */
    private static final String OLD = "2024/01/01 10:00";
    private Application app;

    @Before
    public void setUp() {
        StandIn.web();
        BackgroundSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        countTasks();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearBroadcastIntents();
        // Committed before any broadcast, so refreshes use the saved cities rather than the
        // device's position.
        Prefs.commitPrefBoolean("get_my_location", false);
    }

    /**
     * A new repository on each call reads the stored row rather than an object the test holds.
     */
    private static CityWeather city(int index) {
        return new WeatherRepository().getLocationByIndex(index);
    }

    /**
     * settle() follows every send, because the receiver's work runs on counted threads and posts
     * its results back to the main looper.
     */
    private void send(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        settle();
    }

    @Test
    public void refreshFetchesTheFirstCityAndStoresIt() throws Exception {
        saveCity("Oslo", "59.9494", "10.7564", OLD);
        // Truncated to the minute because lastUpdate keeps only minutes: at 10:00:45 start becomes
        // 10:00:00, so an update stamped 10:00 still passes.
        long start = System.currentTimeMillis() / 60000 * 60000;
        String before = standInTempF("59.9494", "10.7564");
        send(new Intent(AppUtils.enforceServiceUpdateAction).putExtra("locationIndex", -1));
        String after = standInTempF("59.9494", "10.7564");

        CityWeather oslo = city(0);
        // Parsed in the default time zone with the same pattern as the stored stamps.
        long updated = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(oslo.lastUpdate).getTime();
        assertTrue(oslo.lastUpdate, updated >= start && updated <= System.currentTimeMillis());
        assertTrue(oslo.weather.current.tempF, Arrays.asList(before, after).contains(oslo.weather.current.tempF));
        assertFalse(oslo.weather.current.condition.isEmpty());
        // Ten day forecasts are stored for the refreshed city's id.
        assertEquals(10, new WeatherRepository().getDayForecasts(oslo.id).size());
        assertEquals(1, broadcasts(AppUtils.appUpdateFinishedAction).size());
    }

    /** The minute tick refreshes a city whose interval has passed; the status bar shows it. */
    @Test
    public void statusBarShowsTheFirstCitysTemperatureAfterTheTick() throws Exception {
        saveCity("Rome", "41.9000", "12.5000", OLD);
        // ACTION_TIME_TICK is the minute tick, sent directly here.
        send(new Intent(Intent.ACTION_TIME_TICK));

        CityWeather rome = city(0);
        // Id 3 is the status-bar temperature notification.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        String temp = rome.weather.current.tempF;
        String condition = ResourceLookup.getLocalizedString(WeatherIconMapper.stripDayNight(rome.weather.current.condition));
        // The title is the temperature, a degree sign, " -  " with two spaces, then the localized
        // condition.
        assertEquals(temp + "° -  " + condition, n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT), n.extras.getString(Notification.EXTRA_TEXT).startsWith("Rome - "));
        // The icon name is built from the temperature with each minus replaced by an underscore:
        // -5 gives temp__5 and 70 gives temp_70.
        assertEquals(WeatherIconMapper.getDrawableId("temp_" + temp.replace("-", "_")), n.getSmallIcon().getResId());
        // Rules out the case where both sides are 0 because no drawable matched.
        assertNotEquals(0, n.getSmallIcon().getResId());
        // The same weather goes to the watch's ongoing notification.
        assertEquals("Rome", wearItem("/ongoingnotification").getString("location"));
        // The watch's value has °F appended to the stored Fahrenheit temperature.
        assertEquals(temp + "°F", wearItem("/ongoingnotification").getString("temp"));
    }

    /** The tick fetches only the cities due: a fresh one (updated now) is left as it is. */
    @Test
    public void tickFetchesTheStaleCityAndLeavesTheFreshOne() throws Exception {
        // A current stamp makes Oslo look just updated, so the tick skips it.
        String now = TimeFormatter.formatNow();
        saveCity("Oslo", "59.9494", "10.7564", now);
        saveCity("Rome", "41.9000", "12.5000", OLD);
        send(new Intent(Intent.ACTION_TIME_TICK));
        // -99 is the placeholder that saveCity stores, so it shows that Oslo was not fetched.
        assertEquals("-99", city(0).weather.current.tempF);
        assertEquals(now, city(0).lastUpdate);
        assertNotEquals("-99", city(1).weather.current.tempF);
        // The tick sends one finished broadcast even though it fetched only Rome.
        assertEquals(1, broadcasts(AppUtils.appUpdateFinishedAction).size());
    }

    /** Quiet hours: with the update time frame on and now outside it, the tick fetches nothing. */
    @Test
    public void tickOutsideTheUpdateTimeFrameFetchesNothing() throws Exception {
        saveCity("Oslo", "59.9494", "10.7564", OLD);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        Prefs.commitPrefBoolean("update_timeframe", true);
        // The window runs from two hours ahead to three hours ahead, so the current time lies
        // outside it.
        Prefs.commitPrefString("from_time", hm.format(new Date(System.currentTimeMillis() + 2 * 3600000L)));
        Prefs.commitPrefString("to_time", hm.format(new Date(System.currentTimeMillis() + 3 * 3600000L)));
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(OLD, city(0).lastUpdate);
        // With nothing fetched, no finished broadcast is sent.
        assertTrue(broadcasts(AppUtils.appUpdateFinishedAction).isEmpty());
    }

    /** Without a network the forced refresh fetches nothing and only hides the widgets' progress. */
    @Test
    public void noNetworkFetchesNothing() throws Exception {
        saveCity("Oslo", "59.9494", "10.7564", OLD);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(new Intent(AppUtils.enforceServiceUpdateAction).putExtra("locationIndex", -1));
        // A tick is sent as well, to show that it also fetches nothing.
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(OLD, city(0).lastUpdate);
        // Counted over both sends: only one widget update carries showProgress 1.
        assertEquals(1, broadcasts("android.appwidget.action.APPWIDGET_UPDATE").stream()
                .filter(i -> i.getIntExtra("showProgress", 0) == 1).count());
        // No weather was fetched, so no status-bar notification exists.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
    }

    /**
     * The weather screen refreshes city 0 (my location on, two cities saved) and the network drops
     * before the location task runs: the task fails, and the finished broadcast must still stop
     * the screen's spinner.
     */
    @Test
    public void failedLocationLookupOfCityZeroStillEndsASingleRefresh() throws Exception {
        Prefs.commitPrefBoolean("get_my_location", true);
        saveCity("Oslo", "59.9494", "10.7564", OLD);
        saveCity("Rome", "41.9000", "12.5000", OLD);
        grantLocation();
        // Called directly rather than broadcast, so the refresh is already started when the
        // network is cut on the next line.
        new UpdateReceiver().onReceive(app, new Intent(AppUtils.enforceServiceUpdateAction).putExtra("locationIndex", 0));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settle();
        // City 0 is unchanged because the failed lookup stored nothing.
        assertEquals(OLD, city(0).lastUpdate);
        assertEquals(1, broadcasts(AppUtils.appUpdateFinishedAction).size());
    }
}
