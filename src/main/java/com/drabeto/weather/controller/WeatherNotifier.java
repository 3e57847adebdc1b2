/*
 * Stores fetched weather for saved locations and shows an ongoing status-bar notification with the
 * first saved location's temperature. addLocation and updateLocation write the location row and
 * its daily and hourly forecasts through WeatherRepository. refreshDefaultLocation reads location
 * index 0 back, stores its coordinates in preferences, picks one of three notification builders by
 * SDK level and sends the weather through WearSyncHelper. Each builder splits the temperature text
 * at "°" to name the status-bar icon and the condition text at "|" for title and body. All three
 * post under notification id 3, so each post replaces the previous one.
 */
package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;
import com.drabeto.weather.view.MainActivity;

import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class WeatherNotifier {

    public WeatherRepository database;
    Prefs settings;
    private ResourceLookup translator;
    private WeatherIconMapper iconHelper = null;
    /**
     * Condition keys from the "alert_list" preference, split at commas.
     */
    String[] alertKeywords;
    
    public enum UpdateMode {
        MANUAL, AUTOMATIC
    }

    public WeatherNotifier() {

        // Fields start as null, so each of these checks always creates a new instance.
        if (database == null) {
            database = new WeatherRepository();
        }

        if (settings == null) {
            settings = Prefs.getInstance();
        }
        
        if (iconHelper == null) {
            iconHelper = new WeatherIconMapper();
        }

        if (translator == null) {
            translator = new ResourceLookup();
        }

        alertKeywords = Prefs.getPrefString("alert_list", "thunderstorm,snow_storm,storm,chance_of_tstorm,chance_of_showers,freezing_drizzle,freezing_rain,heavy_rain,dust,icy,smoke,snow_showers,sand,rain_showers").split("\\,");
    }

    @SuppressLint("InlinedApi")
    static Bitmap loadLargeIcon(int rid) {
        // The large icon width comes from the platform dimension, and the height keeps the
        // drawable's aspect ratio. A 100×50 drawable at width 64 gives height 32.
        final int largeIconWidth = (int) AppRef.getAppContext().getResources().getDimension(android.R.dimen.notification_large_icon_width);

        final Drawable d = AppRef.getAppContext().getResources().getDrawable(rid);
        final int largeIconHeight = (d.getIntrinsicHeight() * largeIconWidth) / d.getIntrinsicWidth();
        final Bitmap largeIconBitmap = Bitmap.createBitmap(largeIconWidth, largeIconHeight, Bitmap.Config.ARGB_8888);
        final Canvas iconCanvas = new Canvas(largeIconBitmap);

        // Icon set 1 draws a filled grey circle of the icon width behind the drawable. It is
        // centred on a square of that width, so a shorter bitmap clips it.
        if (Prefs.getInstance().getThemeIconSet() == 1) {
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.parseColor("#a1a1a1"));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            iconCanvas.drawCircle(largeIconWidth / 2, largeIconWidth / 2, largeIconWidth / 2, mPaint);
        }

        d.setBounds(0, 0, largeIconWidth, largeIconHeight);
        d.draw(iconCanvas);

        return largeIconBitmap;
    }

    /**
    * Shows the status bar notification for the default location and sends its weather to the wearable.
    */
    public static void refreshDefaultLocation() {
        final WeatherRepository repo = new WeatherRepository();
        // With no saved locations, nothing is shown and nothing is sent to the wearable.
        if (Prefs.getPrefInt("location_count") > 0) {
            CityWeather city = repo.getLocationByIndex(0);
            WeatherInfo weather = city.weather;

            // The city's latitude and longitude are stored under "default_lat" and "default_lon".
            Prefs.setPrefString("default_lat", city.latitude);
            Prefs.setPrefString("default_lon", city.longitude);

            if (Prefs.shouldShowTempStatusbar()) {
                String condition = ResourceLookup.getLocalizedString(WeatherIconMapper.stripDayNight(weather.current.condition).toLowerCase(Locale.getDefault()));
                Date updateDate = TimeFormatter.parseDate(city.lastUpdate, "yyyy/MM/dd HH:mm");
                String dateNow = TimeFormatter.formatDateWithZone(updateDate, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero());
                String time = TimeFormatter.formatTime(updateDate, Prefs.shouldRemoveHourZero());
                dateNow += " " + time;
                Place loc = AppUtils.copyWeatherData(city);
                // The "void" strings stand in for the sunrise, sunset and time that hourly icons
                // use.
                int iconId = WeatherIconMapper.getIconResId(city.weather.current.condition, loc, WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", false);
                            
                // API 26 and up needs the channel builder, API 20–25 uses NotificationCompat, and
                // lower levels build a RemoteViews notification. The temperature is formatted with
                // Locale.US before it becomes part of a drawable name. A city name containing "|"
                // shifts the parts the builders read.
                if(Build.VERSION.SDK_INT >= 20) {
                    if(Build.VERSION.SDK_INT >= 26) {
                        showChannelNotification(WeatherFormatter.formatTemperatureLocalized(weather.current, java.util.Locale.US), city.name + " - " + dateNow + " | " + condition, iconId);
                    }
                    else {
                        showCompatNotification(WeatherFormatter.formatTemperatureLocalized(weather.current, java.util.Locale.US), city.name + " - " + dateNow + " | " + condition, iconId);
                    }
                    
                }
                else {
                    showLegacyNotification(WeatherFormatter.formatTemperatureLocalized(weather.current, java.util.Locale.US), city.name + " - " + dateNow + " | " + condition, iconId);    
                }
            }
            
            // Forecasts are attached only after the notification, just before the data is sent to
            // the wearable.
            weather.dailyForecasts = repo.getDayForecasts(city.id);
            weather.hourlyForecasts = repo.getHourForecasts(city.id);                
            WearSyncHelper wHelper = new WearSyncHelper(AppRef.getAppContext(), WearSyncHelper.NotifyAction.SEND_NOTIFICATION, city, weather);
            wHelper.sendData();
        }
    }

    public static void addLocation(Place location, WeatherInfo weather, UpdateMode updateMode) {
        try {
            // An automatic add waits a random 1–500 ms and then stops if any location exists, so
            // it can only create the first location. A manual add always inserts.
            if (updateMode == UpdateMode.AUTOMATIC) {
                try {
                    Thread.sleep(new Random().nextInt(500) + 1);
                } catch (Exception ex) {
                }

                if (Prefs.getPrefInt("location_count") > 0) {
                    return;
                }
            }

            CityWeather city = new CityWeather();
            // The Place's summary becomes the city name, its name field the latitude, its url
            // field the longitude and its description the detailed address.
            city.name = location.summary;
            city.latitude = location.name;
            city.longitude = location.url;
            city.detailedAddress = location.description;
            city.lastUpdate = TimeFormatter.formatNow();

            //check and save current weather alert status of the location
            String alertOldStatus = "A|" + weather.current.rawOffset;
            float alertOldValue = 0;

            try {
                alertOldValue = Float.parseFloat(weather.current.dstOffset);
            } catch (Exception ex) {
            }

            String alertNewValue;
            if (alertOldValue != 0) {
                alertNewValue = "Y|" + weather.current.dstOffset;
            } else {
                alertNewValue = "N|" + weather.current.dstOffset;
            }

            weather.current.rawOffset = alertOldStatus;
            weather.current.dstOffset = alertNewValue;

            city.weather = weather;
            // The returned row id links the forecasts to the new location.
            long cityId = WeatherRepository.createLocation(city);
            WeatherRepository.insertDayForecasts(weather.dailyForecasts, cityId);
            WeatherRepository.insertHourForecasts(weather.hourlyForecasts, cityId);
        } catch (Exception ex) {
            // A failure after createLocation leaves the location stored with some or none of its
            // forecasts.
            Log.e("ExceptionAddingLocation", "", ex);
        }
    }

    public static void updateLocation(CityWeather city, Place location, WeatherInfo weather) {

        if (city == null) {
            return;
        }

        try {
            // A null or empty summary or description keeps the stored value; latitude and
            // longitude are always overwritten.
            if (location.summary != null && !location.summary.equals("")) {
                city.name = location.summary;
            }

            if (location.description != null && !location.description.equals("")) {
                city.detailedAddress = location.description;
            }

            city.latitude = location.name;
            city.longitude = location.url;
            city.lastUpdate = TimeFormatter.formatNow();

            // keeps the stored time-zone offsets of the location
            String rawOffset = city.weather.current.rawOffset;
            String dstOffset = city.weather.current.dstOffset;

            // When the stored offset is not automatic, the stored raw and DST offsets replace
            // those of the fresh weather.
            if (!TimeZoneUtils.isAuto(rawOffset)) {
                weather.current.rawOffset = rawOffset;
                weather.current.dstOffset = dstOffset;
            }

            city.weather = weather;
            WeatherRepository.updateLocation(city);
            long cityID = city.id;

            // Old forecasts are deleted before the new ones are inserted, so each update replaces
            // them rather than adding to them.
            WeatherRepository.deleteDayForecasts(cityID);
            WeatherRepository.deleteHourForecasts(cityID);
            WeatherRepository.insertDayForecasts(weather.dailyForecasts, cityID);
            WeatherRepository.insertHourForecasts(weather.hourlyForecasts, cityID);
        } catch (Exception ex) {
            Log.e("ExceptionUpdateLocation", "", ex);
        }
    }

    private static void showLegacyNotification(String tempText, String conditionText, int iconId) {
        try {
            NotificationManager nm = (NotificationManager) AppRef.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // "-5°C" gives "-5" and the icon name "temp__5". Condition text without "|" makes
            // data[1] throw, and the empty catch then drops the notification silently.
            String temp = tempText.split("°")[0];
            String resName = "temp_" + temp.replace("-", "_");
            String[] data = conditionText.split("\\|");

            int iconNotificationStatusBar = WeatherIconMapper.getDrawableId(resName);
            Notification notification = new Notification(iconNotificationStatusBar, "", System.currentTimeMillis());
            RemoteViews contentView = new RemoteViews(AppRef.getAppContext().getPackageName(), R.layout.service_notification);
            contentView.setImageViewResource(R.id.image, iconId);
            contentView.setTextViewText(android.support.v4.R.id.title, temp + "°" + " - " + data[1]);
            contentView.setTextViewText(android.support.v4.R.id.text, data[0]);
            contentView.setViewVisibility(R.id.imageAlert, View.INVISIBLE);

            //notification cannot be cleared by the user
            notification.flags |= Notification.FLAG_NO_CLEAR;

            //notification is shown as an ongoing event
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Tapping opens MainActivity with location index 0, the same location
            // refreshDefaultLocation shows.
            Intent notificationIntent = new Intent(AppRef.getAppContext(), MainActivity.class);
            notificationIntent.putExtra("locationIndex", 0);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(AppRef.getAppContext(), 33, notificationIntent, 0);
            notification.when = System.currentTimeMillis();
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;
            // Id 3 is shared with the other two builders, so this replaces any earlier weather
            // notification.
            nm.notify(3, notification);
        } catch (Exception ex) {
        }
    }

    private static void showCompatNotification(String tempText, String conditionText, int iconId) {
        try {
            NotificationManager nm = (NotificationManager) AppRef.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            String[] tempArray = tempText.split("°");
            String resName = "temp_" + tempArray[0].replace("-", "_");
            String temp = tempArray[0];
            int iconNotificationStatusBar = WeatherIconMapper.getDrawableId(resName);
            // This builder is created without a channel id, which only the API 20–25 path uses.
            NotificationCompat.Builder b = new NotificationCompat.Builder(AppRef.getAppContext());

            Intent notificationIntent = new Intent(AppRef.getAppContext(), MainActivity.class);
            notificationIntent.putExtra("locationIndex", 0);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(AppRef.getAppContext(), 33, notificationIntent, 0);
            String[] data = conditionText.split("\\|");

            b.setContentIntent(contentIntent);
            b.setContentTitle(temp + "°" + " - " + data[1]);
            b.setContentText(data[0]);
            b.setSmallIcon(iconNotificationStatusBar);
            b.setTicker(data[1]);
            b.setOngoing(true);
            
            Bitmap bigIcon = loadLargeIcon(iconId);
            b.setLargeIcon(bigIcon);
            nm.notify(3, b.build());
            
            bigIcon.recycle();
            System.gc();
        } catch (Exception ex) {
        }
    }

    @TargetApi(26)
    private static void showChannelNotification(String tempText, String conditionText, int iconId) {
        try {
            // NotificationChannel and this Builder constructor exist only from API 26.
            if(Build.VERSION.SDK_INT < 26) {
                return;
            }
                     
            NotificationManager nm = (NotificationManager) AppRef.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            String mChannelID = "devex_weather_free";
            // Low importance with sound, vibration and lights off keeps the ongoing notification
            // quiet. Creating a channel whose id already exists does not add a second channel.
            final NotificationChannel channel = new NotificationChannel(mChannelID, "Acme Weather Notification", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Acme weather notification channel.");
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
            nm.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(AppRef.getAppContext(), mChannelID);
            builder.setNumber(0);
            
            String[] tempArray = tempText.split("°");
            String resName = "temp_" + tempArray[0].replace("-", "_");
            String temp = tempArray[0];
            int iconNotificationStatusBar = WeatherIconMapper.getDrawableId(resName);

            Intent notificationIntent = new Intent(AppRef.getAppContext(), MainActivity.class);
            notificationIntent.putExtra("locationIndex", 0);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(AppRef.getAppContext(), 33, notificationIntent, 0);
            String[] data = conditionText.split("\\|");

            builder.setContentIntent(contentIntent);
            builder.setContentTitle(temp + "°" + " - " + data[1]);
            builder.setContentText(data[0]);
            builder.setSmallIcon(iconNotificationStatusBar);
            builder.setTicker(data[1]);
            builder.setOngoing(true);
            
            Bitmap bigIcon = loadLargeIcon(iconId);
            builder.setLargeIcon(bigIcon);
            nm.notify(3, builder.build());
            
            bigIcon.recycle();
            System.gc();
        } catch (Exception ex) {
        }
    }
}
