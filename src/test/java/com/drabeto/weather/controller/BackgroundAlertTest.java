package com.drabeto.weather.controller;

import static com.drabeto.weather.controller.BackgroundSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.CityWeather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The weather alert DataHelper raises after a refresh of the first city, for the conditions
 * chosen in the settings (alert_list, written by the settings screen's condition list).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAlertTest {

    /** Every condition key the settings screen offers (AppPreferences' all_cond). */
    private static final String ALL_CONDITIONS = "chance_of_rain,chance_of_showers,chance_of_snow,chance_of_snow_showers,chance_of_storm,chance_of_tstorm,clear,cloudy,drizzle,dust,fair,flurries,fog,freezing_drizzle,hail,haze,heavy_rain,icy,light_rain,light_snow,mist,mostly_cloudy,mostly_sunny,overcast,partly_cloudy,partly_sunny,rain,rain_and_snow,rain_showers,scattered_showers,scattered_thunderstorms,showers,sleet,smoke,snow,snow_showers,sunny,thunderstorm,chance_of_ice,storm,sand,freezing_rain,snow_storm";

    @Before
    public void setUp() {
        StandIn.web();
        freshProcess();
        countTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // Off, so the refresh fetches the saved city instead of looking up the device's position.
        Prefs.commitPrefBoolean("get_my_location", false);
        // The old last-update time makes the city due for a fetch.
        saveCity("Oslo", "59.9494", "10.7564", "2024/01/01 10:00");
    }

    private static Notification refreshAndGetAlert() throws InterruptedException {
        // Goes to the receiver that AppRef registers; settle() then waits for every task it starts
        // before the notification is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppUtils.enforceServiceUpdateAction).putExtra("locationIndex", -1));
        settle();
        // Returns null when no notification with id 1 has been posted, which the second test
        // relies on.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** All conditions chosen: whatever the stand-in serves raises the alert, titled by its name. */
    @Test
    public void alertIsRaisedForAChosenCondition() throws Exception {
        Prefs.setPrefString("alert_list", ALL_CONDITIONS);
        Notification alert = refreshAndGetAlert();
        CityWeather oslo = new WeatherRepository().getLocationByIndex(0);
        // The same stripped key is used for the localized title and for the value expected in
        // alert_now.
        String condition = WeatherIconMapper.stripDayNight(oslo.weather.current.condition);
        assertEquals("Weather alert: " + ResourceLookup.getLocalizedString(condition), alert.extras.getString(Notification.EXTRA_TITLE));
        // Only the first eight characters are fixed (a space, the city name, and " - "), because
        // the rest varies with the weather.
        assertEquals(" Oslo - ", alert.extras.getString(Notification.EXTRA_TEXT).substring(0, 8));
        assertEquals(condition, Prefs.getPrefString("alert_now", ""));
        // A zero resource id would mean that no icon was set.
        assertNotEquals(0, alert.getSmallIcon().getResId());
    }

    /** Only a condition the stand-in never serves (a sand storm) is chosen: no alert. */
    @Test
    public void noAlertForAnotherCondition() throws Exception {
        Prefs.setPrefString("alert_list", "sand_storm");
        assertNull(refreshAndGetAlert());
        // alert_now keeps its empty default when no alert is raised.
        assertEquals("", Prefs.getPrefString("alert_now", ""));
    }
}
