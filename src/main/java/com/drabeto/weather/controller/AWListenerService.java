/*
 * Answers two message paths from a paired wearable: one opens the app's launch activity, and the
 * other sends the first stored location's weather, with its daily and hourly forecasts, back
 * through WearSyncHelper. When no location is stored yet, it first broadcasts the enforce-update
 * action with index -1. It then retries the send once after ten seconds, so the wearable gets data
 * only if a location has been stored by then. The lifecycle methods keep
 * AppUtils.wearServiceStarted in step with the started state, and AppRef and PackageReceiver read
 * that flag before starting the service.
 */
package com.drabeto.weather.controller;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.WeatherInfo;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Relays requests from a paired wearable. The service is started with startService only while
 * AppUtils.wearServiceStarted is false, and this class sets and clears that flag in its lifecycle methods.
 */
public class AWListenerService extends WearableListenerService {

    /**
     * Tag for the errors logged by the two data-loading runnables.
     */
    private final static String logTag = AWListenerService.class.getSimpleName();

    /**
     * Both load paths read index 0 from this repository, so the wearable only ever receives the
     * first stored location, never another.
     */
    private final WeatherRepository locations = new WeatherRepository();

    @Override
    public final void onMessageReceived(com.google.android.gms.wearable.MessageEvent event) {
        // The string from event.getPath() is matched exactly. Any other value is ignored.
        if (event.getPath().equals("/opennotification")) {
            // The launch runs after two nested posts to a Handler on the callback's own looper, so
            // it happens only after this message callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            startActivity(intent);
                        }
                    });
                }
            });
        } else if (event.getPath().equals("/loadweatherdata")) {
            Prefs.getInstance();
            // The count is checked here and again inside the posted runnable, because the stored
            // count can change between posting and running.
            if (Prefs.getPrefInt("location_count") > 0) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Prefs.getInstance();
                            if (Prefs.getPrefInt("location_count") > 0) {
                                // The location's own weather object is filled in place with both
                                // forecast lists before being handed over; any exception on the
                                // way, such as a failed lookup, lands in the catch and is only
                                // logged.
                                CityWeather location = locations.getLocationByIndex(0);
                                WeatherInfo weather = location.weather;
                                weather.dailyForecasts = locations.getDayForecasts(location.id);
                                weather.hourlyForecasts = locations.getHourForecasts(location.id);

                                WearSyncHelper wearSyncHelper = new WearSyncHelper(AppRef.getAppContext(), WearSyncHelper.NotifyAction.LOAD_DATA, location, weather);
                                wearSyncHelper.sendData();
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "", e);
                        }
                    }
                });
            } else {
                // Asks the receiver of the enforce-update action to run with locationIndex -1
                // while no location exists; the delayed runnable below then rereads the count.
                Intent intent = new Intent(AppUtils.enforceServiceUpdateAction);
                intent.putExtra("locationIndex", -1);
                sendBroadcast(intent);

                Handler handler = new Handler();
                // This is the only retry, 10000 ms later; if the count is still 0 then, nothing is
                // sent and the wearable's request goes unanswered.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Prefs.getInstance();
                            if (Prefs.getPrefInt("location_count") > 0) {
                                CityWeather location = locations.getLocationByIndex(0);
                                WeatherInfo weather = location.weather;
                                weather.dailyForecasts = locations.getDayForecasts(location.id);
                                weather.hourlyForecasts = locations.getHourForecasts(location.id);

                                WearSyncHelper wearSyncHelper = new WearSyncHelper(AppRef.getAppContext(), WearSyncHelper.NotifyAction.LOAD_DATA, location, weather);
                                wearSyncHelper.sendData();
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "", e);
                        }
                    }
                }, 10000);
            }
        }
    }

    @Override
    public void onCreate() {
        // wearServiceStarted is true only between onStartCommand and onDestroy.
        AppUtils.wearServiceStarted = false;
        Log.w("Service_Wear", "Create");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets the next start attempt from AppRef or PackageReceiver call
        // startService again.
        AppUtils.wearServiceStarted = false;
        Log.w("Service_Wear", "Destroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is set here rather than in onCreate, so only a startService call marks the
        // service as started; a bind by the wearable system alone leaves it false.
        AppUtils.wearServiceStarted = true;
        Log.w("Service_Wear", "Start");
        return super.onStartCommand(intent, flags, startId);
    }
}
