/*
 * Runs the background my-location refresh with no saved city. A GPS fix near Paris is simulated on
 * LocationManager, a forced refresh is broadcast, and settle() waits for the lookup, reverse
 * geocoding, weather fetch and save. One test grants fine location first, then checks the stored
 * city, its coordinates, ten day forecasts and a single finished broadcast. The other test leaves
 * the permission out, follows the request notification into PermissionHelper, grants it there, and
 * checks that the city then appears. settle()'s 90 s limit covers the geocoder's 20 s wait.
 */
package com.drabeto.weather.controller;

import static com.drabeto.weather.controller.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.CityWeather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * My location in the background: with no saved city and "my location" on, a refresh finds the
 * device's position (the Play-services stand-in reads LocationManager), waits for the WebView
 * geocoder (no map script runs here, so its 20 s wait runs out), reverse-geocodes through the web
 * stand-in, fetches the weather and saves the place as city 0.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

    /**
     * Assigned in setUp after freshProcess, so it always refers to this test's application.
     */
    private Application app;

    @Before
    public void setUp() {
        StandIn.web();
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        countTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the broadcasts sent during the app's start, so the counts see only those caused by
        // the refresh.
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * The index -1 is the same forced refresh that the other background tests send.
     */
    private void refresh() throws InterruptedException {
        app.sendBroadcast(new Intent(AppUtils.enforceServiceUpdateAction).putExtra("locationIndex", -1));
        settle();
    }

    private void deviceInParis() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8600); fix.setLongitude(2.3500); fix.setAccuracy(10);
        // Stamped with the current time, so it is the device's newest fix.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    @Test
    public void myLocationIsFoundFromTheDevicePositionAndItsWeatherFetched() throws Exception {
        grantLocation();
        deviceInParis();
        refresh();

        // One saved place means the found position became city 0.
        assertEquals(1, Prefs.getPrefInt("location_count"));
        CityWeather here = new WeatherRepository().getLocationByIndex(0);
        assertEquals("Paris", here.name);
        // Stored as 48.86 and 2.35, not as the fix's 48.8600 and 2.3500.
        assertEquals("48.86", here.latitude);
        assertEquals("2.35", here.longitude);
        assertFalse(here.weather.current.tempF.isEmpty());
        // Ten day forecasts are stored under the new city's id.
        assertEquals(10, new WeatherRepository().getDayForecasts(here.id).size());
        // Exactly one finished broadcast, so the refresh ended once.
        assertEquals(1, broadcasts(AppUtils.appUpdateFinishedAction).size());
    }

    /**
     * Without the location permission the refresh asks for it in a notification and fetches nothing;
     * the screen the notification opens asks the system, and once granted my location is found.
     */
    @Test
    public void withoutThePermissionItIsAskedForAndFoundOnceGranted() throws Exception {
        deviceInParis();
        refresh();
        // Nothing is saved while the permission is missing.
        assertEquals(0, Prefs.getPrefInt("location_count"));
        // Notification id 13 is also the request code that the permission screen uses below.
        Notification ask = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13);
        assertEquals(app.getString(R.string.fine_location_permission_title), ask.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent records the activity start on the shadow application, which
        // the next line reads.
        ask.contentIntent.send();
        Intent opens = shadowOf(app).getNextStartedActivity();
        // Resolving through the package manager requires the intent to match PermissionHelper's
        // manifest entry.
        assertEquals(PermissionHelper.class.getName(), app.getPackageManager().resolveActivity(opens, 0).activityInfo.name);
        // setup() runs onCreate and the later steps, where the screen asks the system for the
        // permission.
        PermissionHelper screen = Robolectric.buildActivity(PermissionHelper.class, opens).setup().get();
        assertEquals(13, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // Granted before the callback, so the refresh that follows finds the permission held.
        grantLocation();
        screen.onRequestPermissionsResult(13, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The screen finishes itself once the request is answered.
        assertTrue(screen.isFinishing());
        // Waits for the lookup and fetch that the grant started.
        settle();
        assertEquals(1, Prefs.getPrefInt("location_count"));
        assertEquals("Paris", new WeatherRepository().getLocationByIndex(0).name);
    }
}
