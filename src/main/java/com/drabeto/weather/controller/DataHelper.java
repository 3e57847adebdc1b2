/*
 * Schedules weather refreshes for the saved locations and runs them as background tasks that
 * update storage, widgets and alert notifications. refreshAll, refresh and refreshStale walk the
 * saved locations up to the stored location_count and start one WeatherFetchTask per location. In
 * my-location mode, index 0 instead gets a LocationFetchTask, which finds the device position
 * first and then starts a WeatherFetchTask itself. The loops and tasks share currentIndex,
 * shouldRefresh and refreshMode, and tasks read them when they run or finish, not when they are
 * started. When a pass ends, a task sends the app-update-finished broadcast and hides widget
 * progress; the loops enable the alert check only for index 0.
 */
package com.drabeto.weather.controller;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;
import com.drabeto.weather.view.MainActivity;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance can serve several passes. Its non-static fields are shared by every task it starts,
 * while currentIndex is static and so shared by every instance.
 */
public final class DataHelper {
    /**
     * Index of the location the latest loop step started. Each WeatherFetchTask compares it with
     * location_count - 1 in onPostExecute to decide whether the pass is over, using the value at
     * that moment rather than the one current when the task started.
     */
    static int currentIndex = 0;

    /**
     * Replaced by a fresh WeatherNotifier before each alert check, so the one made in the
     * constructor only serves until the first alert-enabled fetch finishes.
     */
    WeatherNotifier alertStore;

    Prefs settings;
    NetworkStatus networkStatus;
    /**
     * Source of saved locations: getAllLocations feeds the loops and getLocationByIndex(0) gives
     * the tasks the first entry.
     */
    WeatherRepository locationStore;

    /**
     * Read by every task this helper starts, in their background step rather than when they are
     * started. It chooses the network check and the first argument to
     * WeatherFetcher.fetchWeather.
     */
    boolean shouldRefresh = false;
    /**
     * Starts as SINGLE and is set to LOOP by loop steps that start a fetch; nothing in this class
     * sets it back, so after the first such loop every task on this helper takes the LOOP path
     * when it finishes.
     */
    RefreshMode refreshMode = RefreshMode.SINGLE;

    /**
     * Fills each collaborator field: a new notifier, network status and repository, and the shared
     * Prefs instance.
     */
    public DataHelper() {

        if (alertStore == null) {
            alertStore = new WeatherNotifier();
        }
        if (settings == null) {
            settings = Prefs.getInstance();
        }
        if (networkStatus == null) {
            networkStatus = new NetworkStatus();
        }
        if (locationStore == null) {
            locationStore = new WeatherRepository();
        }
    }

    /**
     * Decides which locations refreshStale fetches. Minutes are whole: a stamp of 10:00 read at
     * 10:09:59 gives 599999 ms / 60000 = 9 and returns false, while at 10:12 it gives 12 and
     * returns true. The stamp has minute precision, so its seconds count as zero.
     */
    private static boolean isRecent(CityWeather cityWeather) {
        // true if the location was last updated 10 or more minutes ago, has no update time,
        // or no locations are saved; false on error
        try {
            // A null location or an empty store counts as due, so the caller fetches instead of
            // restamping.
            if (cityWeather == null || Prefs.getPrefInt("location_count") == 0) return true;

            if (cityWeather.lastUpdate != null && !cityWeather.lastUpdate.equals("")) {
                Date now = new Date();
                Date loc1Date = TimeFormatter.parseDate(cityWeather.lastUpdate, "yyyy/MM/dd HH:mm");
                int diff = (int) ((now.getTime() - loc1Date.getTime()) / (1000 * 60));

                if (diff >= 10) return true;
                else return false;
            } else {
                return true;
            }
        } catch (Exception e) { /* no refresh on error */ }

        return false;
    }

    /**
     * Used by refresh to choose which locations to fetch; the caller still fetches when force is
     * set. The interval is compared with the age in minutes: with an interval of 60 and a stamp 75
     * minutes old the result is true, at 45 minutes it is false.
     */
    private static boolean needsRefresh(CityWeather cityWeather) {
        // true if the update interval has passed (inside the update time frame, when one is set)
        // or the location has no update time; false for no location, no saved locations or on error
        try {
            if (cityWeather == null || Prefs.getPrefInt("location_count") == 0)
                return false;

            if (cityWeather.lastUpdate != null && !cityWeather.lastUpdate.equals("")) {
                int updateInterval = Prefs.getUpdatesInterval();
                // An interval of 0 turns automatic refresh off: no location is due, whatever its
                // age.
                if (updateInterval == 0) return false;

                Date now = new Date();

                Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
                // When the update_timeframe switch is on, a refresh is due only while the current
                // time lies between the from and to times; outside that window the age is not
                // checked at all.
                if (Prefs.prefs.getBoolean("update_timeframe", false) &&
                        !TimeFormatter.isTimeInRange(now, Prefs.getFromTime(), Prefs.getToTime())) {
                    return false;
                }

                Date loc1Date = TimeFormatter.parseDate(cityWeather.lastUpdate, "yyyy/MM/dd HH:mm");
                int diff = (int) ((now.getTime() - loc1Date.getTime()) / (1000 * 60));

                if (diff >= updateInterval) return true;
                else return false;
            } else {
                return true;
            }
        } catch (Exception e) { /* no refresh on error */ }

        return false;
    }

    /**
     * Starts a fetch for every saved location regardless of age, with alerts enabled only for
     * index 0. It leaves shouldRefresh as it was, so the tasks pick their network check and fetch
     * mode from its last value. An exception in the loop stops it silently; tasks already started
     * go on.
     */
    public final void refreshAll() {
        try {

            List<CityWeather> locations = locationStore.getAllLocations();

            for (int i = 0; i < Prefs.getPrefInt("location_count"); i++) {
                // Set inside the loop, so with no saved locations the mode stays as it was and no
                // task starts.
                refreshMode = RefreshMode.LOOP;
                // As in refresh: the task that finds the last index finishes the pass.
                currentIndex = i;
                CityWeather cityWeather = locations.get(i);
                // The Place copied from the saved entry is what the fetcher queries; the
                // CityWeather itself goes along so the task can update that entry.
                Place address = AppUtils.copyWeatherData(cityWeather);

                if (i == 0)
                    new TaskExecutor().executeTask(new WeatherFetchTask(), address, cityWeather, true);
                else
                    new TaskExecutor().executeTask(new WeatherFetchTask(), address, cityWeather);
            }

        } catch (Exception e) {
        }
    }

    /**
     * force fetches every location regardless of needsRefresh; forceOnLocationScreen lets an empty
     * store in my-location mode look up the position or ask for permission. Unlike refreshStale,
     * this method sends no finished broadcast itself; it comes only from the tasks it starts.
     * Exceptions are swallowed.
     */
    public final void refresh(boolean force, boolean forceOnLocationScreen) {
        try {
            // Reset first, so on the early-return path below the started task compares index 0
            // with the last index.
            currentIndex = 0;
            List<CityWeather> locations = locationStore.getAllLocations();

            // With no saved locations, my-location mode can fill the list only through the device
            // position; the method returns here whether or not anything was started, as the loop
            // would have nothing to walk.
            if (locations.size() == 0 && Prefs.shouldGetMyLocation()) {

                if (forceOnLocationScreen) {
                    int permissionCheck =
                            ContextCompat.checkSelfPermission(AppRef.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        // TRUE becomes showAlert, so the weather fetch that follows the position
                        // lookup runs the alert check.
                        new TaskExecutor().executeTask(new LocationFetchTask(), new Boolean[]{Boolean.TRUE});
                    } else {
                        // request permission from user
                        PermissionHelper.requestPermission((AppRef) AppRef.getAppContext(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 13,
                                AppRef.getAppContext().getString(R.string.fine_location_permission_title),
                                AppRef.getAppContext().getString(R.string.fine_location_permission_body));
                    }
                }
                return;
            }

            for (int i = 0; i < Prefs.getPrefInt("location_count"); i++) {
                refreshMode = RefreshMode.LOOP;
                currentIndex = i;
                CityWeather cityWeather = locations.get(i);
                // The result is stored in the shared field as well as tested, since the started
                // task reads it to choose the network check and the fetcher's mode.
                shouldRefresh = needsRefresh(cityWeather);

                // Without force, locations that are not due start no task; if every one is
                // skipped, nothing from this call sends the finished broadcast.
                if (!shouldRefresh && !force) continue;

                // In my-location mode index 0 is the device's own position, so it is located again
                // instead of fetched from its saved copy.
                if (Prefs.shouldGetMyLocation() && i == 0) {
                    int permissionCheck =
                            ContextCompat.checkSelfPermission(AppRef.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        new TaskExecutor().executeTask(new LocationFetchTask(), new Boolean[]{Boolean.TRUE});
                    } else {
                        // request permission from user
                        PermissionHelper.requestPermission((AppRef) AppRef.getAppContext(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 13,
                                AppRef.getAppContext().getString(R.string.fine_location_permission_title),
                                AppRef.getAppContext().getString(R.string.fine_location_permission_body));
                    }
                } else {
                    Place address = AppUtils.copyWeatherData(cityWeather);

                    if (i == 0)
                        new TaskExecutor().executeTask(new WeatherFetchTask(), address, cityWeather, true);
                    else
                        new TaskExecutor().executeTask(new WeatherFetchTask(), address, cityWeather);

                }
            } //for
        } catch (Exception e) {
        }
    }

    /**
     * Unlike refresh, it ignores the interval and time-frame settings and uses the fixed 10-minute
     * age from isRecent; alerts are again enabled only for index 0.
     */
    public final void refreshStale() {
        // fetch weather for locations updated 10 or more minutes ago; stamp the others with the current time
        try {
            List<CityWeather> locations = locationStore.getAllLocations();
            // Tracks whether any task was started, since only a started task can send the finished
            // broadcast.
            boolean weatherFetchingStarted = false;

            for (int i = 0; i < Prefs.getPrefInt("location_count"); i++) {
                currentIndex = i;
                CityWeather cityWeather = locations.get(i);

                if (isRecent(cityWeather)) {
                    // LOOP is set only when a fetch starts, so a pass that restamps every location
                    // leaves refreshMode untouched.
                    refreshMode = RefreshMode.LOOP;
                    Place address = AppUtils.copyWeatherData(cityWeather);

                    if (i == 0)
                        new TaskExecutor().executeTask(new WeatherFetchTask(), address, cityWeather, true);
                    else
                        new TaskExecutor().executeTask(new WeatherFetchTask(), address, cityWeather);

                    weatherFetchingStarted = true;

                } else {
                    new WeatherRepository();
                    Place address = AppUtils.copyWeatherData(cityWeather);

                    if (address == null || address.summary == null || address.summary.equals("")) {
                        address = AppUtils.copyWeatherData(cityWeather);
                    }

                    // Locations that are not due get no fetch; their update time is set to now,
                    // with the address copied from the saved entry.
                    WeatherRepository.updateLocationDetails(cityWeather,
                            TimeFormatter.formatNow(), address);
                }
            }
            // Example: two locations both stamped 3 minutes ago are both restamped, no task
            // starts, and this broadcast is the only signal that the pass ended.
            if (!weatherFetchingStarted) {
                Intent intentMessage = new Intent(AppUtils.appUpdateFinishedAction);
                AppRef.getAppContext().sendBroadcast(intentMessage);
            }
        } catch (Exception e) {
        }
    }

    /**
     * LOOP marks tasks started by a pass over several locations: on finish they end the pass only
     * when currentIndex is the last index. With SINGLE each task ends the pass on its own.
     */
    enum RefreshMode {LOOP, SINGLE}

    /**
     * Finds the device position for location 0, resolves a name and address for it, and then
     * starts a WeatherFetchTask for the result. It waits by polling with one-second sleeps on the
     * background thread, up to 20 s for a fix and another 20 s for the address, and falls back to
     * the saved first location when no usable place comes back.
     */
    final class LocationFetchTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Saved entry at index 0, or null when the store is empty; handed to the weather fetch as
         * the entry to update.
         */
        private CityWeather currentLocation;

        /**
         * Result of the lookup. When built from a fix, its name field holds the latitude and its
         * url field the longitude as strings until an address is added.
         */
        private Place location;
        private Place savedLocation;

        /**
         * Taken from the first argument; decides whether the weather fetch started on success runs
         * the alert check.
         */
        private boolean showAlert = false;

        private String providerError;

        private LocationHelper locationListener;
        /**
         * Time in ms after which a wait gives up; set in onPreExecute for the fix and reset for
         * the address wait.
         */
        private long deadline;
        /**
         * Set for any end of the fix wait without a position: deadline passed, no enabled
         * provider, or the listener no longer waiting.
         */
        private boolean timedOut = false;
        /**
         * Set when the address wait ends by deadline or by curr_loc_status ERROR; reverse
         * geocoding is tried instead.
         */
        private boolean locationError;

        /**
         * Runs on the UI thread before the background step, so the location request starts there
         * and the 20 s budget counts from here, not from when doInBackground begins.
         */
        @Override
        protected final void onPreExecute() {

            Prefs.getAppLang();
            AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);

            if (Prefs.getPrefInt("location_count") > 0) {
                currentLocation = locationStore.getLocationByIndex(0);

                savedLocation = AppUtils.copyWeatherData(currentLocation);
            }

            if (locationListener == null) {
                locationListener = new LocationHelper(savedLocation, false);
            }

            locationListener.requestLocation(true);

            deadline = System.currentTimeMillis() + 20000; // 20sec
        }

        @Override
        protected final Boolean doInBackground(Boolean... booleans) {

            return fetchLocation(booleans);
        }

        private Boolean fetchLocation(Boolean... booleans) {

            try {
                // A non-null hint means the network check failed; the task returns false and takes
                // the failure path in onPostExecute.
                providerError = shouldRefresh ? NetworkStatus.getNetworkHintAuto() : NetworkStatus.getNetworkHint();
                if (providerError != null) {
                    return false;
                }

                // Reread here so the fallback uses the store as it is when the wait begins.
                if (Prefs.getPrefInt("location_count") > 0) {
                    currentLocation = locationStore.getLocationByIndex(0);

                    savedLocation = AppUtils.copyWeatherData(currentLocation);
                }

                if (booleans.length > 0) {
                    showAlert = booleans[0];
                }

                // wait for location
                do {
                    // Each pass checks once. A fix ends the wait; no enabled provider, a passed
                    // deadline or a requestState other than -1 ends it as timed out; otherwise it
                    // sleeps a second. Example: with no fix for 20 s the loop sleeps about 20
                    // times and then sets timedOut.
                    if (locationListener.lastLocation == null) {
                        if (locationListener.hasEnabledProvider()) {
                            // wait for location for 20 sec
                            if (System.currentTimeMillis() > deadline) {
                                timedOut = true;
                                break;
                            } else if (locationListener.requestState == -1) {
                                // still waiting for a result
                                Thread.sleep(1000);
                            } else {
                                timedOut = true;
                                break;
                            }
                        } else {
                            timedOut = true;
                            break;
                        }
                    } else {
                        break;
                    }
                } while (true);

                // A timed-out wait or missing fix falls back to the saved first location, which is
                // null when the store is empty; the final check below handles that.
                if (timedOut || locationListener.lastLocation == null) {   // if timed out
                    location = savedLocation;
                } else {                               // got location, prepare and return
                    // LocationHelper.isSameLocation compares this fresh place with the saved one;
                    // when they match, the saved place and its known address are used instead.
                    location = new Place();
                    location.name = String.valueOf(locationListener.lastLocation.getLatitude());
                    location.url = String.valueOf(locationListener.lastLocation.getLongitude());

                    if (LocationHelper.isSameLocation(savedLocation, location)) {
                        location = savedLocation;
                    } else {
                        // clear the saved address and ask for the one of the new position

                        Prefs.setPrefString("curr_loc", "");
                        Prefs.setPrefString("curr_add", "");
                        // publishProgress runs onProgressUpdate on the UI thread, which hands the
                        // coordinates to AddressResolver.showLocationMap. This thread then polls
                        // curr_loc, cleared just above so an old name can't end the wait early.
                        publishProgress();

                        deadline = System.currentTimeMillis() + 20000; // 20sec
                        do {
                            // wait for location name and address
                            if (!Prefs.getPrefString("curr_loc", "").equals("")) {
                                break;
                            } else {
                                // wait for location name and address for 20 sec
                                if (System.currentTimeMillis() > deadline || Prefs.getPrefString("curr_loc_status", "").equals("ERROR")) {
                                    locationError = true;
                                    break;
                                } else {
                                    Thread.sleep(1000);
                                }
                            }
                        } while (true);

                        // With a name in curr_loc the place takes it as summary and curr_add as
                        // description; otherwise reverse geocoding from the coordinates is tried,
                        // and a null or nameless result falls back to the saved place.
                        if (!locationError) {
                            location.summary = Prefs.getPrefString("curr_loc", "");
                            location.description = Prefs.getPrefString("curr_add", "");
                        } else {
                            // using reverse geocoding
                            new AddressResolver();
                            location = AddressResolver.reverseGeocode(location.name, location.url);

                            if (location == null || location.name.equals("")) {
                                location = savedLocation;
                            }
                        }
                    }
                }

                // An empty result is replaced by the first saved location if there is one, and the
                // task succeeds only if that has a name. With no saved locations and no result it
                // fails.
                if (location == null || location.name.equals("")) {
                    if (Prefs.getPrefInt("location_count") > 0) {
                        currentLocation = locationStore.getLocationByIndex(0);

                        location = AppUtils.copyWeatherData(currentLocation);

                        if (location == null || location.name.equals("")) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected final void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            AddressResolver resolver = new AddressResolver();
            // Reads location, which the background thread set to the new coordinates just before
            // calling publishProgress.
            resolver.showLocationMap(location.name, location.url);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Location updates are stopped whatever the result, before the weather fetch starts or
            // the pass ends.
            if (locationListener != null) {
                try {
                    locationListener.stopLocationUpdates();
                } catch (Exception ignored) {/*failure during location clean-up*/}
            }

            if (result) {
                if (showAlert) {
                    // currentLocation is null when the store is empty; WeatherFetchTask then adds
                    // the result as a new location instead of updating one. Leaving out the third
                    // argument has the same effect as passing false.
                    new TaskExecutor().executeTask(new WeatherFetchTask(), location, currentLocation, showAlert);
                } else {
                    new TaskExecutor().executeTask(new WeatherFetchTask(), location, currentLocation);
                }

            } else {
                Prefs.setPrefBoolean("provider_changed", false);

                // On failure no weather fetch follows, so this task may have to end the pass
                // itself. With no saved locations the broadcast goes out without hiding widget
                // progress.
                if (Prefs.getPrefInt("location_count") > 0) {
                    Prefs.getAppLang();
                    AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);

                    // On failure the finished broadcast is sent when one location or none is
                    // saved, or for a single refresh. In a loop over more locations the fetch of
                    // the last index sends it.
                    if (Prefs.getPrefInt("location_count") == 1 || refreshMode == RefreshMode.SINGLE) {
                        Intent intentMessage = new Intent(AppUtils.appUpdateFinishedAction);
                        AppRef.getAppContext().sendBroadcast(intentMessage);
                    }
                } else {
                    Intent intentMessage = new Intent(AppUtils.appUpdateFinishedAction);
                    AppRef.getAppContext().sendBroadcast(intentMessage);
                }
            }

            System.gc();
        }
    }

    /**
     * Arguments are positional: the Place to query, the CityWeather entry to update or null, and
     * optionally a Boolean that enables the alert check. The background step fetches and saves the
     * weather; onPostExecute runs the alert check and ends the pass according to refreshMode and
     * currentIndex.
     */
    final class WeatherFetchTask extends AsyncTask<Object, Void, Boolean> {
        private String providerError;

        private WeatherFetcher weatherFetcher;
        private WeatherInfo weatherData;

        private boolean alertEnabled = false;

        private Place address;
        /**
         * Entry to alert on: the passed entry, or after adding a first location, the stored entry
         * at index 0.
         */
        private CityWeather location;

        @Override
        protected final void onPreExecute() {
            if (weatherFetcher == null) {
                weatherFetcher = new WeatherFetcher();
            }
            Prefs.getAppLang();
            AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        }

        @Override
        protected final Boolean doInBackground(Object... objects) {

            return fetchWeather(objects);
        }

        private Boolean fetchWeather(Object... objects) {
            try {
                providerError = shouldRefresh ? NetworkStatus.getNetworkHintAuto() : NetworkStatus.getNetworkHint();
                if (providerError != null) {
                    return false;
                }

                // When this place has no summary, the place returned with the weather replaces it
                // below, so a bare coordinate place gets a name before saving.
                address = (Place) objects[0];

                if (objects.length > 2) {
                    alertEnabled = (Boolean) objects[2];
                }

                if (objects[1] != null) {
                    location = (CityWeather) objects[1];
                }

                weatherData = WeatherFetcher.fetchWeather(!shouldRefresh, address,
                        Prefs.getWeatherProvider(), false, alertEnabled);

                if (weatherData != null) {
                    if (address == null || address.summary == null || address.summary.equals("")) {
                        address = weatherData.location;
                    }

                    // With an empty store the result becomes the first saved location, added as
                    // AUTOMATIC, and location is reread from index 0 so the alert check has an
                    // entry even when none was passed.
                    if (Prefs.getPrefInt("location_count") == 0) {
                        WeatherNotifier.addLocation(address, weatherData,
                                WeatherNotifier.UpdateMode.AUTOMATIC);

                        location = locationStore.getLocationByIndex(0);
                        return true;
                    } else {
                        // When no entry was passed but locations exist, the weather is fetched but
                        // not saved, and the task still reports success.
                        if (objects[1] != null) {
                            location = (CityWeather) objects[1];

                            // update the saved location
                            WeatherNotifier.updateLocation(location, address,
                                    weatherData);
                        }
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e("ExceptionGettingWeather", "", e);
                return false;
            }
        }

        /**
         * Shows at most one notification per call: after the first match alert_now holds the
         * condition, so every later keyword fails the equality test. The condition is the current
         * code passed through WeatherIconMapper.stripDayNight and lower-cased, and a keyword
         * matches when the condition contains it.
         */
        private void alertForCurrentWeather(WeatherNotifier notifier, CityWeather alertLocation) {
            Date updated;
            Date lastAlert;
            String updateTime;
            String condition;
            int iconRes;
            try {
                updated = TimeFormatter.parseDate(alertLocation.lastUpdate, "yyyy/MM/dd HH:mm");
                // Missing times default to a fixed old stamp, so the first alert is not held back
                // by the newer-than-last-alert rule.
                lastAlert = TimeFormatter.parseDate(Prefs.getPrefString("alert_now_time", "2000/1/1 1:00"),
                        "yyyy/MM/dd HH:mm");
                Date lastDayAlert = TimeFormatter.parseDate(Prefs.getPrefString("alert_day1_time", "2000/1/1 1:00"),
                        "yyyy/MM/dd HH:mm");
                updateTime = TimeFormatter.formatDateWithZone(updated, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero())
                        + " " + TimeFormatter.formatTime(updated, Prefs.shouldRemoveHourZero());

                // forget alerts shown 12 hours or more before this update
                if (updated.getTime() - lastAlert.getTime() >= 43200000L) {
                    // Emptying alert_now lets the same condition alert again: with the last alert
                    // 13 h before this update the block is lifted, at 11 h it stays.
                    Prefs.setPrefString("alert_now", "");
                }
                if (updated.getTime() - lastDayAlert.getTime() >= 43200000L) {
                    Prefs.setPrefString("alert_day1", "");
                }

                Place place = AppUtils.copyWeatherData(alertLocation);
                String conditionCode = alertLocation.weather.current.condition;
                condition = WeatherIconMapper.stripDayNight(conditionCode).toLowerCase(Locale.getDefault());
                iconRes = WeatherIconMapper.getIconResId(conditionCode, place, WeatherIconMapper.ForecastType.CURRENT,
                        Prefs.getWeatherProvider(), "void", "void", "void", false);
            } catch (Exception e) {
                // Any failure while reading the update time, condition or icon ends the check
                // without an alert.
                return;
            }

            try {
                for (int i = 0; i < notifier.alertKeywords.length; i++) {
                    // alert only for a matching condition not alerted yet and an update newer than the last alert
                    if (!condition.contains(notifier.alertKeywords[i].trim().toLowerCase(Locale.getDefault()))
                            || condition.equals(Prefs.getPrefString("alert_now", "").toLowerCase(Locale.getDefault()))
                            || updated.getTime() <= lastAlert.getTime()) {
                        continue;
                    }

                    // The message is split on #//# below: the text from AlertMessages becomes
                    // parts[0], and the location name with the formatted update time becomes
                    // parts[1], starting with a space.
                    String message = AlertMessages.getMessage(condition) + "#//# " + alertLocation.name + " - " + updateTime;

                    try {
                        String[] parts = message.split("#//#");
                        NotificationManager notificationManager = (NotificationManager) AppRef.getAppContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        Intent intent = new Intent(AppRef.getAppContext(), MainActivity.class);
                        // Index 0 opens the main screen on the first location.
                        intent.putExtra("locationIndex", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent contentIntent = PendingIntent.getActivity(AppRef.getAppContext(), 0, intent, 0);

                        // The notification is built in three ways by API level: from Android O a
                        // channel carries sound and vibration; from KitKat Watch the compat
                        // builder; below that a RemoteViews layout. Each path posts with id 1, so
                        // a new alert replaces the one shown before.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel("devex_weather_free_alert",
                                    "Nimbus Weather Notification Alert", NotificationManager.IMPORTANCE_DEFAULT);
                            channel.setDescription("Nimbus Weather notification alert channel.");

                            // With sound alerts off the channel is silenced; otherwise it uses the
                            // chosen alert_sound URI or the default notification tone.
                            if (!Prefs.shouldEnableSoundAlert()) {
                                channel.setSound(null, null);
                            } else {
                                AudioAttributes attributes = new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                                channel.setSound(Prefs.getPrefString("alert_sound", "").equals("")
                                        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                        : Uri.parse(Prefs.getPrefString("alert_sound", "")), attributes);
                            }
                            channel.enableVibration(Prefs.shouldEnableVibrationAlert());
                            notificationManager.createNotificationChannel(channel);

                            Notification.Builder builder = new Notification.Builder(AppRef.getAppContext(),
                                    "devex_weather_free_alert");
                            builder.setAutoCancel(true);
                            builder.setOngoing(false);
                            builder.setTicker(parts[0]);
                            builder.setOnlyAlertOnce(true);
                            builder.setContentIntent(contentIntent);
                            builder.extend(new Notification.WearableExtender().setDisplayIntent(contentIntent));
                            builder.setContentTitle(parts[0]);
                            builder.setContentText(parts[1]);
                            builder.setSmallIcon(R.drawable.not_icon);
                            Bitmap largeIcon = WeatherNotifier.loadLargeIcon(iconRes);
                            builder.setLargeIcon(largeIcon);

                            // Default sound is requested only when no custom sound is set; lights
                            // always, vibration when enabled.
                            int defaults;
                            if (Prefs.getPrefString("alert_sound", "").equals("")) {
                                defaults = Notification.DEFAULT_SOUND;
                            } else {
                                builder.setSound(Uri.parse(Prefs.getPrefString("alert_sound", "")));
                                defaults = 0;
                            }
                            defaults |= Notification.DEFAULT_LIGHTS;
                            if (Prefs.shouldEnableVibrationAlert()) {
                                defaults |= Notification.DEFAULT_VIBRATE;
                            }
                            builder.setDefaults(defaults);
                            notificationManager.notify(1, builder.build());

                            largeIcon.recycle();
                            System.gc();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(AppRef.getAppContext());
                            builder.setAutoCancel(true);
                            builder.setOngoing(false);
                            builder.setTicker(parts[0]);
                            builder.setContentIntent(contentIntent);
                            builder.extend(new NotificationCompat.WearableExtender().setDisplayIntent(contentIntent));
                            builder.setContentTitle(parts[0]);
                            builder.setContentText(parts[1]);
                            builder.setSmallIcon(R.drawable.not_icon);
                            Bitmap largeIcon = WeatherNotifier.loadLargeIcon(iconRes);
                            builder.setLargeIcon(largeIcon);

                            int defaults = 0;
                            // On this path sound is added only when sound alerts are on, with the
                            // same custom-or-default choice.
                            if (Prefs.shouldEnableSoundAlert()) {
                                if (Prefs.getPrefString("alert_sound", "").equals("")) {
                                    defaults = Notification.DEFAULT_SOUND;
                                } else if (!Prefs.getPrefString("alert_sound", "").equals("")) {
                                    builder.setSound(Uri.parse(Prefs.getPrefString("alert_sound", "")));
                                }
                            }
                            defaults |= Notification.DEFAULT_LIGHTS;
                            if (Prefs.shouldEnableVibrationAlert()) {
                                defaults |= Notification.DEFAULT_VIBRATE;
                            }
                            builder.setDefaults(defaults);
                            notificationManager.notify(1, builder.build());

                            largeIcon.recycle();
                            System.gc();
                        } else {
                            // Before KitKat Watch a custom layout is used, with parts[1] as its
                            // title and parts[0] as its text, the reverse of the builder paths.
                            Notification notification = new Notification(R.drawable.not_icon, parts[1],
                                    System.currentTimeMillis());
                            RemoteViews views = new RemoteViews(AppRef.getAppContext().getPackageName(),
                                    R.layout.service_notification);
                            views.setImageViewResource(R.id.image, iconRes);
                            views.setTextViewText(android.support.v4.R.id.title, parts[1]);
                            views.setTextViewText(android.support.v4.R.id.text, parts[0]);
                            views.setViewVisibility(R.id.imageAlert, View.VISIBLE);

                            if (Prefs.shouldEnableSoundAlert()) {
                                if (Prefs.getPrefString("alert_sound", "").equals("")) {
                                    notification.defaults |= Notification.DEFAULT_SOUND;
                                } else if (!Prefs.getPrefString("alert_sound", "").equals("")) {
                                    notification.sound = Uri.parse(Prefs.getPrefString("alert_sound", ""));
                                }
                            }
                            notification.defaults |= Notification.DEFAULT_LIGHTS;
                            if (Prefs.shouldEnableVibrationAlert()) {
                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                            }
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            notification.when = System.currentTimeMillis();
                            notification.contentView = views;
                            notification.contentIntent = contentIntent;
                            notificationManager.notify(1, notification);
                        }
                    } catch (Exception ignored) {/*the alert is recorded even if it could not be shown*/}

                    Prefs.setPrefString("alert_now", condition);
                    // The next call alerts only for an update stamped after this moment, and for
                    // this same condition only once an update is 12 h or more after it.
                    Prefs.setPrefString("alert_now_time", TimeFormatter.formatNow());
                }
            } catch (Exception ignored) {/*failure during alert check*/}
        }

        /**
         * The alert check needs a successful fetch, alerts enabled and an entry to check. The
         * finishing step below runs for failed fetches too, so a failed last-index fetch still
         * ends the pass.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            try {
                if (result && alertEnabled && location != null) {

                    Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
                    // enableAlert counts as on when it was never set.
                    boolean enableAlert = Prefs.prefs.getBoolean("enableAlert", true);

                    // The notifier reads the chosen conditions (alert_list) when it is made, and
                    // this helper can outlive a change in the settings (UpdateReceiver keeps one).
                    alertStore = new WeatherNotifier();
                    if (enableAlert)
                        alertForCurrentWeather(alertStore, location);

                    // Called whether or not the alert was allowed.
                    WeatherNotifier.refreshDefaultLocation();
                }
            } catch (Exception e) {
                // no widget update after a failure here
                return;
            }

            try {
                // update widgets only after last location update when location count > 1
                if (refreshMode != RefreshMode.LOOP) {
                    Intent intentMessage = new Intent(AppUtils.appUpdateFinishedAction);
                    AppRef.getAppContext().sendBroadcast(intentMessage);

                    Prefs.getAppLang();
                    AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
                    Prefs.setPrefBoolean("provider_changed", false);
                } else {
                    // Example: with 3 saved locations, a task that sees currentIndex 1 only logs 1
                    // and 2; one that sees 2 sends the broadcast, hides widget progress and clears
                    // provider_changed.
                    if (currentIndex < (Prefs.getPrefInt("location_count") - 1)) {
                        Log.i("nimbus_1", String.valueOf(currentIndex));
                        Log.i("nimbus_2", String.valueOf(Prefs.getPrefInt("location_count") - 1));
                    } else {
                        Intent intentMessage = new Intent(AppUtils.appUpdateFinishedAction);
                        AppRef.getAppContext().sendBroadcast(intentMessage);

                        Prefs.getAppLang();
                        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
                        Prefs.setPrefBoolean("provider_changed", false);
                    }
                }

                System.gc();
            } catch (Exception ignored) {/*failure during UI update*/}
        }
    }
}
