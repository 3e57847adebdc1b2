package com.drabeto.weather.controller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.CityWeather;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the background area's tests. */
final class BackgroundSupport {

    /**
     * Shared by every test and never shut down; a cached pool adds a thread for each concurrent
     * task, so no task waits behind another.
     */
    private static final ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * Counts tasks submitted through the override that have not yet returned; settle waits for it
     * to reach zero.
     */
    private static final AtomicInteger running = new AtomicInteger();

    /**
     * Robolectric gives each test a fresh application, files and preferences, but keeps the app's
     * static fields: these are put back as a new process has them (the stores' open databases
     * belong to the previous test's files; the wear service's started flag).
     */
    static void freshProcess() {
        StandIn.freshStores();
        AppUtils.wearServiceStarted = false;
    }

    /**
     * The app's AsyncTasks run on this executor instead of their TaskExecutor pools (the same
     * concurrency: each TaskExecutor is a fresh pool), so a test can tell when they have all ended.
     */
    static void countTasks() {
        // Installed anew in each setUp, after freshProcess and before the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(final Runnable task) {
                // Incremented before the task is handed over, so settle never reads zero between
                // submission and start.
                running.incrementAndGet();
                threads.execute(new Runnable() {
                    public void run() {
                        // The finally block decrements even when a task throws, so one failing
                        // task does not hold settle until its time limit.
                        try { task.run(); } finally { running.decrementAndGet(); }
                    }
                });
            }
        });
    }

    /** Runs the main looper until no task is running and nothing is due on it. */
    static void settle() throws InterruptedException {
        // The 90 s limit is above the geocoder's 20 s wait.
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            // Idling delivers the results that tasks posted to the main thread, which may start
            // further tasks.
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0) {
                // A result delivered by the first idle may start a new task, so the counter must
                // read zero both before and after a second idle.
                shadowOf(Looper.getMainLooper()).idle();
                if (running.get() == 0) return;
            }
            if (System.currentTimeMillis() > end) fail("the app's tasks did not end");
            // Sleeps 10 ms between rounds so the worker threads can progress.
            Thread.sleep(10);
        }
    }

    /**
     * Matches the action exactly; intents without an action are never included.
     */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(i.getAction())) found.add(i);
        return found;
    }

    /** A saved city as the cities screen stores it, last updated at the given time. */
    static CityWeather saveCity(String name, String lat, String lon, String lastUpdate) {
        CityWeather c = new CityWeather();
        c.name = name; c.latitude = lat; c.longitude = lon; c.detailedAddress = name;
        c.lastUpdate = lastUpdate;
        // The offsets and placeholder weather (-99 °F, clear) let tests tell an untouched city
        // from a fetched one.
        c.weather.current.rawOffset = "A|+0"; c.weather.current.dstOffset = "N|0";
        c.weather.current.tempF = "-99"; c.weather.current.tempC = "-73"; c.weather.current.condition = "clear";
        // createLocation's returned id is kept on the object for forecast lookups by id.
        c.id = WeatherRepository.createLocation(c);
        return c;
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The air temperature (°F) the Foreca stand-in reports for a place now, asked as the app asks. */
    static String standInTempF(String lat, String lon) throws Exception {
        try (InputStream in = new URL("http://drabeto.fcawx.net/?format=xml&units=imperial&lat=" + lat + "&lon=" + lon).openStream()) {
            // The \A delimiter makes the whole stream a single token.
            String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Captures the t attribute of the first obs element: an optional minus, then digits.
            Matcher m = Pattern.compile("<obs [^>]* t=\"(-?\\d+)\"").matcher(xml);
            // fail throws, so group(1) is reached only after a match.
            if (!m.find()) fail("no obs in " + xml);
            return m.group(1);
        }
    }

    /** A client of the wearable stand-in: the watch's side of the in-process node. */
    static GoogleApiClient watch() {
        // Each call builds and connects a new client.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        client.connect();
        return client;
    }

    /** The weather map the phone last put on the wearable data layer under that path. */
    static DataMap wearItem(String path) {
        // await() blocks until the data layer answers; a null item means nothing was put at that
        // path.
        DataItem item = Wearable.DataApi.getDataItem(watch(), Uri.parse("wear://in-process-node" + path)).await().getDataItem();
        if (item == null) fail("nothing put at " + path);
        // The weather is the nested map under wear_weather_Set.
        return DataMapItem.fromDataItem(item).getDataMap().getDataMap("wear_weather_Set");
    }
}
