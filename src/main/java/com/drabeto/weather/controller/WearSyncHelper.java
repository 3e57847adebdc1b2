/*
 * Packs the current weather of one location into a Wearable DataMap and pushes it to connected
 * watch nodes from a background task. sendData starts WearSyncTask, which connects a
 * GoogleApiClient synchronously and stops if the node query returns no nodes. It then fills the
 * shared fields dataMap, dailyForecasts and hourlyForecasts with text values and PNG icon bytes
 * for the current conditions, up to four days and up to four hours. The action chosen at
 * construction selects the data path, and the client is disconnected in the callback for the put
 * result. drawIconBytes renders each icon at a width of 72 pixels.
 */
package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WearSyncHelper {

    private static final String TAG = "b";
    private Context context;
    private CityWeather weatherRecord;
    private WeatherInfo forecast;
    private NotifyAction action;
    private WeatherIconMapper iconResolver;
    private ResourceLookup conditionMapper;
    /**
     * Recreated and filled on each task run on the background thread, then nested into the put
     * request once building ends.
     */
    private DataMap dataMap;
    private ArrayList<DataMap> dailyForecasts;
    private ArrayList<DataMap> hourlyForecasts;

    @SuppressLint("DefaultLocale")
    public WearSyncHelper(Context context, NotifyAction action, CityWeather location, WeatherInfo forecast) {
        this.context = context;
        this.action = action;
        this.weatherRecord = location;
        this.forecast = forecast;
    }

    /**
     * The height is scaled to keep the drawable's aspect ratio, using integer division: a 100 by
     * 150 drawable gives 72 × 150 / 100 = 108. When icon set 1 is selected, a grey circle of
     * radius 36 centred at (36, 36) is drawn first, behind the icon.
     */
    private static byte[] drawIconBytes(int resourceId) {
        Drawable drawable = AppRef.getAppContext().getResources().getDrawable(resourceId);
        int height = (72 * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth();
        Bitmap resourceBitmap = Bitmap.createBitmap(72, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resourceBitmap);
        Prefs.getInstance();
        if (Prefs.getThemeIconSet() == 1) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#a1a1a1"));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawCircle(36, 36, 36, paint);
        }
        drawable.setBounds(0, 0, 72, height);
        drawable.draw(canvas);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. Compression completes before
        // recycle, so the returned bytes no longer depend on the bitmap.
        resourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        try {
            resourceBitmap.recycle();
            System.gc();
        } catch (Exception e) {
            /* ignore */
        }
        return stream.toByteArray();
    }

    public final void sendData() {
        TaskExecutor taskExec = new TaskExecutor();
        WearSyncTask task = new WearSyncTask();
        // API 12 and below call execute(). Newer versions run the task on the executor of a new
        // TaskExecutor.
        if (Build.VERSION.SDK_INT <= 12)
            task.execute();
        else
            task.executeOnExecutor(taskExec.executor);
    }

    public enum NotifyAction {
        SEND_NOTIFICATION,
        LOAD_DATA
    }

    /**
     * doInBackground runs off the main thread, which is what allows the blocking blockingConnect
     * and await calls below.
     */
    final class WearSyncTask extends AsyncTask {
        GoogleApiClient apiClient;

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
                // Waits up to 20 seconds. If the connection fails, the task logs and returns
                // without building or sending anything.
                ConnectionResult connectionResult = apiClient.blockingConnect(20, TimeUnit.SECONDS);

                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "Failed to connect to GoogleApiClient.");
                    return null;
                }

                if (apiClient.isConnected()) {
                    try {
                        // When the node list is empty, the task disconnects and ends. An exception
                        // from the query is swallowed, and the data is then still built and sent.
                        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(apiClient).await();
                        if (result.getNodes().isEmpty()) {
                            apiClient.disconnect();
                            return null;
                        }
                    } catch (Exception e) {
                        /* ignore */
                    }

                    // An exception anywhere in this block is logged, and the put below still runs
                    // with dataMap only partly filled.
                    try {
                        dataMap = new DataMap();
                        dailyForecasts = new ArrayList<>();
                        hourlyForecasts = new ArrayList<>();

                        dataMap.putString("location", weatherRecord.name);
                        dataMap.putString("temp", WeatherFormatter.formatTemperature(forecast.current));
                        dataMap.putString("feels_like", WeatherFormatter.formatTemperatureSecondary(forecast.current));
                        dataMap.putString("humi", forecast.current.humidity);
                        // This copy of the location is reused for every icon lookup and for the
                        // day/night check.
                        Place frcData = AppUtils.copyWeatherData(weatherRecord);
                        String code = forecast.current.condition.toLowerCase(Locale.getDefault());
                        if (iconResolver == null) iconResolver = new WeatherIconMapper();
                        Prefs.getInstance();
                        // The current icon uses ForecastType.CURRENT with the fixed "void" string
                        // in the three slots where the hourly lookup passes sunrise, sunset and
                        // the hour's time.
                        int conditionIcon = WeatherIconMapper.getIconResId(code, frcData,
                                WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void",
                                "void", "void", false);
                        dataMap.putByteArray("image", drawIconBytes(conditionIcon));

                        /* wind */
                        if (weatherRecord.weather.current.wind != null) {
                            dataMap.putString("wind", WeatherFormatter.formatWind(weatherRecord.weather.current.wind, true));
                        }

                        if (conditionMapper == null) conditionMapper = new ResourceLookup();
                        // For the text, the condition passes through stripDayNight and lowercasing
                        // before the localized lookup. The icon code above is only lowercased.
                        String rawCondition = WeatherIconMapper.stripDayNight(forecast.current.condition).toLowerCase(Locale.getDefault());
                        String condition = ResourceLookup.getLocalizedString(rawCondition);
                        dataMap.putString("condition", condition);
                        Prefs.getInstance();
                        dataMap.putInt("icon_set", Prefs.getThemeIconSet());
                        Prefs.getInstance();
                        dataMap.putString("wear_locale", Prefs.getAppLang());
                        // On the Data Layer, a data item that has not changed raises no change
                        // event, and this value differs on every send.
                        dataMap.putLong("time_stamp", System.currentTimeMillis());
                        boolean isADay = SunTimes.isDaytime(frcData);
                        dataMap.putBoolean("is_day", isADay);
                        Prefs.getInstance();
                        boolean use24hrs = Prefs.shouldUse24Hrs();
                        dataMap.putBoolean("is_24hours", use24hrs);


                        /* daily forecast */
                        int outerCounter = 0;
                        for (DailyForecast df : forecast.dailyForecasts) {
                            // The loop breaks once four entries exist, so a longer list is cut to
                            // four and a shorter one gives fewer entries.
                            if (outerCounter >= 4) break;
                            DataMap dm = new DataMap();
                            Prefs.getInstance();
                            // Temperature unit 1 selects the Celsius fields; any other value
                            // selects the Fahrenheit fields. "#" drops decimals.
                            dm.putString("high", WeatherMath.formatFloatString(
                                    (Prefs.getTempUnit() == 1) ? df.highC : df.highF, "#"));
                            Prefs.getInstance();
                            dm.putString("low", WeatherMath.formatFloatString(
                                    (Prefs.getTempUnit() == 1) ? df.lowC : df.lowF, "#"));
                            Prefs.getInstance();
                            int dailyFrcIcon = WeatherIconMapper.getIconResId(df.condition,
                                    frcData, WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(),
                                    "void", "void", "void", true);
                            dm.putByteArray("image_day", drawIconBytes(dailyFrcIcon));
                            String dy = df.dayName.toLowerCase(Locale.getDefault());
                            // The day name is lowercased for the resource lookup, then the
                            // localized result is uppercased for display.
                            dm.putString("weekday", ResourceLookup.getLocalizedString(dy).toUpperCase(Locale.getDefault()));
                            outerCounter++;
                            dailyForecasts.add(dm);
                        }

                        /* hourly forecast */
                        int hourCount = 0;
                        for (HourlyForecast hf : forecast.hourlyForecasts) {
                            // The same cap of four entries as the daily loop.
                            if (hourCount >= 4) break;
                            DataMap dm = new DataMap();
                            dm.putString("temp_hour", WeatherFormatter.formatHourlyTemperature(hf));
                            Prefs.getInstance();
                            int hourIconId = WeatherIconMapper.getIconResId(
                                    hf.condition,// condition code
                                    frcData,
                                    WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), weatherRecord.weather.current.sunrise,
                                    weatherRecord.weather.current.sunset, hf.time,
                                    true
                            );
                            dm.putByteArray("image_hour", drawIconBytes(hourIconId));
                            // Only the part of time after "T" is formatted as the time.
                            String formattedTime = TimeFormatter.formatTimeAfterSplit(hf.time, "T", true);
                            dm.putString("time", formattedTime);
                            hourCount++;
                            hourlyForecasts.add(dm);
                        }

                        dataMap.putDataMapArrayList("day_forecast", dailyForecasts);
                        dataMap.putDataMapArrayList("hour_forecast", hourlyForecasts);

                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }

                    // The default already equals the SEND_NOTIFICATION path, so a null action also
                    // sends to "/ongoingnotification".
                    String pathName = "/ongoingnotification";
                    if (action == NotifyAction.SEND_NOTIFICATION) {
                        pathName = "/ongoingnotification";
                    } else if (action == NotifyAction.LOAD_DATA) {
                        pathName = "/loadweatherdata";
                    }

                    PutDataMapRequest mapReq = PutDataMapRequest.create(pathName);
                    // The whole payload is nested under the single key "wear_weather_Set" at the
                    // chosen path.
                    mapReq.getDataMap().putDataMap("wear_weather_Set", dataMap);
                    PutDataRequest putDataRequest = mapReq.asPutDataRequest();
                    // putDataItem completes asynchronously, so doInBackground returns before this
                    // callback runs. The client is disconnected only here, after the result
                    // arrives.
                    Wearable.DataApi.putDataItem(apiClient, putDataRequest).setResultCallback(new ResultCallback() {
                        @Override
                        public final void onResult(Result result) {
                            DataApi.DataItemResult dataItemResult = (DataApi.DataItemResult) result;
                            if (apiClient != null) {
                                if (apiClient.isConnected()) {
                                    apiClient.disconnect();
                                }
                            }
                            Log.d(TAG, "putDataItem status: " + dataItemResult.getStatus().toString());
                        }
                    });

                }
            } catch (Exception e) {
                // Failures from any step, connection included, are logged here. The task always
                // returns null.
                Log.e(TAG, "", e);
            }
            return null;
        }
    }
}
