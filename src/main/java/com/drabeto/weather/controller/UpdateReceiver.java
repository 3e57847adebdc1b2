/*
 * Reacts to system and app broadcasts by refreshing widgets, recording the battery level and
 * starting weather updates. Each action is tested in its own if rather than an else-if chain.
 * Network-dependent work is posted to a Handler, so it runs after onReceive has returned. Forced
 * updates read the target location from intent extras into fields, and the posted runnable reads
 * those fields when it runs.
 */
package com.drabeto.weather.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;

import java.util.Date;

public final class UpdateReceiver extends BroadcastReceiver {

    private WeatherNotifier weatherNotifier = new WeatherNotifier();
    private Prefs prefs = Prefs.getInstance();
    private NetworkStatus networkStatus = new NetworkStatus();
    private DataHelper updater = new DataHelper();
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs this
     * receiver, so the posted runnables run there.
     */
    private Handler handler = new Handler();

    /**
     * -1 means no single location was requested, which makes the posted task refresh every
     * location.
     */
    private int locationIndex = -1;
    private boolean manualLocation = false;

    /**
     * Holds the last computed percentage, or -1 when the broadcast lacked a usable level or scale.
     */
    private int batteryPercent = -1;
    private int batteryLevel;
    private int batteryScale;


    @Override
    public final void onReceive(final Context context, Intent intent) {

        if (intent.getAction() != null) {

            // time tick, screen on or timezone changed:
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK) || intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                Prefs.getAppLang();
                AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks, screen-on and timezone changes refresh only when the automatic
                        // network hint is null. They pass false flags where forced updates pass
                        // true.
                        if (networkStatus.getNetworkHintAuto() == null)
                            updater.refresh(false, false);
                    }
                });
            }

            // config changed or calendar permission granted:
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED) || intent.getAction().equals(AppUtils.calendarPermissionGrantedAction)) {
                Prefs.getAppLang();
                AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
            }

            // get battery level:
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryPercent = -1;
                // Example: level 45 and scale 50 give (45*100)/50 = 90. Multiplying before
                // dividing keeps integer precision. A missing extra (-1) or a zero scale leaves
                // -1, and that value is still stored.
                if (batteryLevel >= 0 && batteryScale > 0)
                    batteryPercent = (batteryLevel * 100) / batteryScale;
                Prefs.setPrefInt("battery_level", batteryPercent);
            }

            // enforce update:
            if (intent.getAction().equals(AppUtils.enforceServiceUpdateAction) || intent.getAction().equals(AppUtils.locationPermissionGrantedAction)) {
                // Absent extras default to index -1 and manualLocation false, so an intent with
                // neither extra refreshes all locations.
                locationIndex = intent.getIntExtra("locationIndex", -1);
                manualLocation = false;
                if (intent.hasExtra("manualLocation"))
                    manualLocation = intent.getBooleanExtra("manualLocation", false);

                if (NetworkStatus.getNetworkHint() == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (locationIndex == -1) {
                                updater.refresh(true, true);
                            } else {
                                // single refresh
                                DataHelper helper = updater;
                                int index = locationIndex;
                                boolean manual = manualLocation;
                                helper.refreshMode = DataHelper.RefreshMode.SINGLE;
                                // Passes only when location_count is positive and an index was
                                // given; otherwise the single-refresh branch does nothing.
                                if ((Prefs.getPrefInt("location_count") != 0 || !Prefs.shouldGetMyLocation()) && Prefs.getPrefInt("location_count") > 0 && index != -1) {
                                    CityWeather location = helper.locationStore.getLocationByIndex(index);
                                    // first location with auto location on: detect the current position
                                    if (Prefs.shouldGetMyLocation() && index == 0 && !manual) {
                                        if (ContextCompat.checkSelfPermission(AppRef.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
                                            new TaskExecutor().executeTask(helper.new LocationFetchTask(), new Boolean[0]);
                                            return;
                                        }
                                        PermissionHelper.requestPermission((AppRef) AppRef.getAppContext(),
                                                new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 13,
                                                AppRef.getAppContext().getString(R.string.fine_location_permission_title),
                                                AppRef.getAppContext().getString(R.string.fine_location_permission_body));
                                        return;
                                    }
                                    // Other cases fetch weather for a Place copied from the stored
                                    // entry; index 0 passes an extra Boolean.TRUE to the task.
                                    Place place = AppUtils.copyWeatherData(location);
                                    if (index == 0) {
                                        new TaskExecutor().executeTask(helper.new WeatherFetchTask(), place, location, Boolean.TRUE);
                                        return;
                                    }
                                    new TaskExecutor().executeTask(helper.new WeatherFetchTask(), place, location);
                                }
                            }
                        }
                    });
                } else {
                    // When getNetworkHint returns non-null, no fetch is posted and the widget is
                    // told to hide its progress.
                    Prefs.getAppLang();
                    AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
                }
                // Recorded synchronously for every forced or location-permission broadcast,
                // whether or not a fetch was posted.
                Prefs.setPrefLong("last_enforce_update", (new Date()).getTime());
            }

            // boot completed:
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        weatherNotifier.refreshDefaultLocation();
                    }
                });
            }
        }
    }
}
