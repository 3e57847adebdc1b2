/*
 * Plays the watch's side of the wearable link. setUp connects a client to the in-process node.
 * Each test sends a message, takes the service start that the node recorded and runs
 * AWListenerService through create and startCommand, as the system would. One test stores a city
 * with six day and six hour forecasts and checks that the answer put at the same path carries four
 * of each. The other checks that the open message launches HomeActivity in a new task.
 */
package com.drabeto.weather.controller;

import static com.drabeto.weather.controller.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/**
 * The wearable asks for the weather: a message to the in-process node starts AWListenerService,
 * which answers with the first city's stored weather as a data item (WearSyncHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWearTest {

    private Application app;
    private GoogleApiClient client;
    /**
     * Set only by sendFromWatch, so it stays null in a test that sends nothing; tearDown checks
     * for that.
     */
    private ServiceController<AWListenerService> service;

    @Before
    public void setUp() {
        BackgroundSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        countTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears services recorded during the app's start, so sendFromWatch reads the one its own
        // message causes.
        shadowOf(app).clearStartedServices();
        client = watch();
    }

    /** Sends a message from the watch and runs the service the node starts with it, as Android would. */
    private void sendFromWatch(String path) {
        // The payload is null, so only the path selects the request.
        Wearable.MessageApi.sendMessage(client, "in-process-node", path, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AWListenerService.class.getName(), start.getComponent().getClassName());
        // Passes no flags and start id 1.
        service = Robolectric.buildService(AWListenerService.class, start).create().startCommand(0, 1);
    }

    /** Stopped as Android would, so the next test's node does not find it running. */
    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private static void storeCity(String name) {
        WeatherInfo w = new WeatherInfo();
        // Fixed values let the answer be checked field by field; 70 °F must come back as "70°F".
        w.current.tempC = "21"; w.current.tempF = "70"; w.current.condition = "clear_day";
        w.current.humidity = "40%"; w.current.wind = "NW 5 mph";
        w.current.sunrise = "2024-06-01T05:00"; w.current.sunset = "2024-06-01T21:00";
        for (int i = 0; i < 6; i++) {
            DailyForecast d = new DailyForecast();
            d.date = "2024-06-0" + (i + 1); d.dayName = "Mon"; d.highC = "25"; d.lowC = "12"; d.highF = "77"; d.lowF = "54";
            d.condition = "rain_showers";
            w.dailyForecasts.add(d);
            HourlyForecast h = new HourlyForecast();
            // "1" + i gives the hours 10 through 15.
            h.time = "2024-06-01T1" + i + ":00"; h.tempC = "20"; h.tempF = "68"; h.condition = "cloudy";
            w.hourlyForecasts.add(h);
        }
        Place p = new Place("59.91", "10.75");
        p.summary = name; p.description = name + ", Norway";
        WeatherNotifier.addLocation(p, w, WeatherNotifier.UpdateMode.MANUAL);
    }

    @Test
    public void loadWeatherDataIsAnsweredWithTheStoredWeather() throws Exception {
        storeCity("Oslo");
        // Taken before sending, so the answer's time stamp can be no earlier than this.
        long since = System.currentTimeMillis();
        sendFromWatch("/loadweatherdata");
        // The service's work runs on counted threads, so settle waits for the answer.
        settle();
        DataMap map = wearItem("/loadweatherdata");
        assertTrue(map.getLong("time_stamp") >= since);
        assertEquals("Oslo", map.getString("location"));
        assertEquals("70°F", map.getString("temp"));
        assertNotNull(map.getByteArray("image"));
        ArrayList<DataMap> days = map.getDataMapArrayList("day_forecast");
        ArrayList<DataMap> hours = map.getDataMapArrayList("hour_forecast");
        // Six days were stored and only four come back; the hour list is likewise cut to four
        // below.
        assertEquals(4, days.size());
        assertEquals("77", days.get(0).getString("high"));
        assertEquals(4, hours.size());
    }

    /** The watch's "open" message brings up the app's launcher screen. */
    @Test
    public void openNotificationStartsTheLauncherScreen() {
        sendFromWatch("/opennotification");
        // Idling lets the activity start posted to the main thread be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.drabeto.weather.view.HomeActivity", opened.getComponent().getClassName());
        // NEW_TASK is required because a service, not an activity, starts the screen.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
