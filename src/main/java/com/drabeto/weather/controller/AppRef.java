/*
 * Sets up the app when its process starts. It stores the application context for static access,
 * prepares preferences and helpers, and queues four startup tasks on a main-thread Handler in a
 * fixed order. These tasks register one receiver for time, screen, battery, boot, configuration
 * and app actions and fire the app-start broadcast; run first-launch and one-time migration steps
 * and watch system settings; schedule periodic updates with a job on API 23 and up or a wake-up
 * alarm below that; and start the wearable listener service if its flag is clear. It also turns
 * permission results into app broadcasts.
 */
package com.drabeto.weather.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.weather.clock.widget.BaseWeaCApp;

public class AppRef extends BaseWeaCApp implements ActivityCompat.OnRequestPermissionsResultCallback {

    private Handler handler = null;
    private Intent refreshIntent = null;
    private IntentFilter eventFilter = null;
    private Intent alarmIntent = null;
    private PendingIntent alarmPendingIntent = null;
    private AlarmManager alarmManager = null;
    /**
     * Static so that getAppContext works from any class; it stays null until onCreate has run, so
     * callers reached earlier get null.
     */
    private static Context appContext = null;
    private Prefs prefs = null;
    private WeatherNotifier widgetUpdater = null;
    private DataHelper locationRefresher = null;

    public static Context getAppContext() {
        return appContext;
    }

    // Schedules the wake-up broadcast unless one is already pending
    private void scheduleWakeupAlarm(Context context) {
        try {
            if (alarmIntent == null) {
                alarmIntent = new Intent(AppUtils.wakeupAction);
            }
            if (Build.VERSION.SDK_INT >= 12) {
                alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            // FLAG_NO_CREATE returns null only when no PendingIntent with this action and request
            // code 100 exists, so a call made while one is pending schedules nothing new.
            if (PendingIntent.getBroadcast(context, 100, alarmIntent, PendingIntent.FLAG_NO_CREATE) == null) {
                alarmPendingIntent = PendingIntent.getBroadcast(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (alarmManager == null) {
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }
                // Fire time is elapsed-realtime now plus AppUtils.getMillisUntilNextMinute plus
                // 1000 ms; for example, a result of 25000 fires the alarm 26 s from now.
                long timeToFire = SystemClock.elapsedRealtime() + AppUtils.getMillisUntilNextMinute() + 1000;
                // On API 19 to 22 and on 23 and up, a single alarm is set, with
                // setExactAndAllowWhileIdle letting it fire in Doze; only below 19 does the alarm
                // repeat, every 60000 ms and inexactly.
                if (Build.VERSION.SDK_INT < 23) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, timeToFire, alarmPendingIntent);
                    } else {
                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, timeToFire, 60000, alarmPendingIntent);
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, timeToFire, alarmPendingIntent);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        try {
            // Loading AsyncTask here makes its static initialisation run on the main thread, which
            // older AsyncTask versions rely on for their internal handler.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        // Set first so that the helpers created next and the posted runnables see a non-null
        // context through getAppContext.
        appContext = this.getApplicationContext();
        if (prefs == null) {
            prefs = Prefs.getInstance();
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (widgetUpdater == null) {
            widgetUpdater = new WeatherNotifier();
        }
        if (locationRefresher == null) {
            locationRefresher = new DataHelper();
        }
        // On every start, a light theme combined with icon set 1 is reset to icon set 0 and
        // committed.
        if (Prefs.getTheme().equals("light") && Prefs.getThemeIconSet() == 1) {
            Prefs.commitPrefInt("theme_iconset", 0);
        }
        // The four posts run in this order only after onCreate returns, so super.onCreate below
        // has already run when any of them executes.
        handler.post(new Runnable() {
            @SuppressLint("InlinedApi")
            public void run() {
                refreshIntent = new Intent(AppUtils.appStartAction);
                if (Build.VERSION.SDK_INT >= 12) {
                    refreshIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                eventFilter = new IntentFilter();
                eventFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
                eventFilter.addAction(Intent.ACTION_TIME_TICK);
                eventFilter.addAction(Intent.ACTION_SCREEN_ON);
                eventFilter.addAction(Intent.ACTION_TIME_CHANGED);
                eventFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                eventFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                eventFilter.addAction(AppUtils.appStartAction);
                eventFilter.addAction(AppUtils.enforceServiceUpdateAction);
                eventFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                eventFilter.addAction(AppUtils.locationPermissionGrantedAction);
                eventFilter.addAction(AppUtils.calendarPermissionGrantedAction);
                // The receiver gets a Handler created on the main thread, so its onReceive runs
                // there; it lives as long as the process, since nothing here unregisters it.
                registerReceiver(new UpdateReceiver(), eventFilter, null, new Handler());
                Prefs.getAppLang();
                AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
                // Sent after registration, so the receiver registered just above also receives the
                // app-start action.
                sendBroadcast(refreshIntent);
            }
        });
        handler.post(new Runnable() {
            public void run() {
                widgetUpdater.refreshDefaultLocation();
                // A missing key counts as true, so this block runs once and then records false.
                if (Prefs.getPrefBoolean("first_run", true)) {
                    Prefs.setPrefInt("widget_style", 2);
                    if (Prefs.getTheme().equals("light")) {
                        Prefs.commitPrefInt("theme_iconset", 0);
                    }
                    Prefs.setPrefBoolean("first_run", false);
                }
                // One-time migration block: for the three listed providers, the low bit of the
                // current millisecond time decides whether the stored provider is switched, so
                // about half of such installs switch. provider_changed is set in either case,
                // stored locations are refreshed if any exist, and the bitmap cache is cleared.
                if (Prefs.getPrefBoolean("first_run_v5900", true)) {
                    if (Prefs.getWeatherProvider().equals("AWService") || Prefs.getWeatherProvider().equals("OpenWeatherMap") || Prefs.getWeatherProvider().equals("WorldWeatherOnline")) {
                        long randNum = System.currentTimeMillis();
                        if ((randNum & 1) == 0) {
                            Prefs.commitPrefString("weather_provider", "Foreca");
                        }
                        Prefs.setPrefBoolean("provider_changed", true);
                    }
                    if (Prefs.getPrefInt("location_count") > 0) {
                        locationRefresher.refreshAll();
                    }
                    BitmapUtils.clearCache();
                    Prefs.setPrefBoolean("first_run_v5900", false);
                }
                // Observes the whole system settings tree, including descendant URIs, with
                // callbacks delivered on the main-thread handler.
                getAppContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, new SettingsObserver(handler));
            }
        });
        handler.post(new Runnable() {
            public void run() {
                try {
                    // Only one scheduler is used per API level; on 23 and up, UpdateService
                    // schedules the next job each time it runs.
                    if (Build.VERSION.SDK_INT >= 23) {
                        Log.i("JobServiceUpdateService", "Step1");
                        UpdateScheduler.scheduleUpdateJob(appContext);
                    } else {
                        scheduleWakeupAlarm(appContext);
                    }
                } catch (Exception e) {
                    Log.e("JobServiceUpdateService", "", e);
                }
            }
        });
        handler.post(new Runnable() {
            public void run() {
                try {
                    // Skips starting the service while a started instance has already set
                    // wearServiceStarted.
                    if (!AppUtils.wearServiceStarted) {
                        Intent mStartServiceIntent = new Intent(AppRef.this, AWListenerService.class);
                        startService(mStartServiceIntent);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        super.onCreate();
    }

    /**
     * Reloads the app language and refreshes widgets on every settings change; returning true from
     * deliverSelfNotifications makes changes made by this app trigger it too.
     */
    final class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            Prefs.getAppLang();
            AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
            super.onChange(selfChange);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is ignored, and the loop runs over grantResults.length, so permissions
        // must have at least that many entries, matched by index.
        boolean location = false, calendar = false, storage = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    location = true;
                }
            }
            if (permissions[i].equals(Manifest.permission.READ_CALENDAR)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    calendar = true;
                }
            }
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    storage = true;
                }
            }
        }
        // One broadcast is sent per granted kind; nothing is sent for denials or for empty
        // results.
        if (location) {
            sendBroadcast(new Intent(AppUtils.locationPermissionGrantedAction));
        }
        if (calendar) {
            sendBroadcast(new Intent(AppUtils.calendarPermissionGrantedAction));
        }
        if (storage) {
            sendBroadcast(new Intent(AppUtils.storagePermissionGrantedAction));
        }
    }
}
