/*
 * Draws a home-screen widget showing a clock, date, alarm, battery level and the current weather
 * of one saved location, and redraws or switches that location when broadcasts arrive. onUpdate
 * and the refresh branches of onReceive all call updateWidget. updateWidget builds one RemoteViews
 * from preferences, then for each widget id clones it, fills in the weather of that id's chosen
 * location and pushes the result to AppWidgetManager. Each id's chosen location index is stored as
 * the endMinutes of a TimeRange record whose startMinutes is the id, read and created through
 * WeatherRepository. Helpers are created lazily by ensureInitialized, and the per-pass weather
 * data, bitmaps and location index live in fields that updateWidget and the rotate handler share.
 */
package com.drabeto.weather.view;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.DataHelper;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetWeather5x2LC extends AppWidgetProvider {
    /**
     * Weather of the location picked for the widget id being drawn; it is overwritten on each pass
     * of the id loop in updateWidget.
     */
    private CityWeather weatherData;
    private DataHelper dataHelper;
    private RemoteViews views;
    private Handler handler;
    private WeatherIconMapper weatherIcons;
    private Prefs settings;
    private WeatherRepository locationStore;
    private ResourceLookup conditionText;
    private NetworkStatus networkStatus;
    /**
     * Daily forecasts of weatherData's location; only element 0 is read, for today's low/high
     * text.
     */
    private List<DailyForecast> forecasts;
    /**
     * Bitmaps drawn during updateWidget; recycleBitmaps frees the clock, date, battery and alarm
     * ones after every id has been pushed.
     */
    private Bitmap dateBitmap, ampmBitmap, clockBitmap, batteryBitmap, alarmBitmap;
    /**
     * Index into the saved locations for the id being drawn; the click intents set after the
     * weather block also read it, so it must already hold that id's value there.
     */
    private int locationIndex = 0;

    /**
     * Creates each helper only while its field is still null, so repeated calls from onReceive and
     * updateWidget reuse the same instances; new Handler() binds to the looper of the thread
     * making the first call.
     */
    private void ensureInitialized() {
        if (this.settings == null) {
            this.settings = Prefs.getInstance();
        }
        if (this.locationStore == null) {
            this.locationStore = new WeatherRepository();
        }
        if (this.handler == null) {
            this.handler = new Handler();
        }
        if (this.weatherIcons == null) {
            this.weatherIcons = new WeatherIconMapper();
        }
        if (this.networkStatus == null) {
            this.networkStatus = new NetworkStatus();
        }
        if (this.dataHelper == null) {
            this.dataHelper = new DataHelper();
        }
        if (this.conditionText == null) {
            this.conditionText = new ResourceLookup();
        }
    }

    /**
     * One RemoteViews is built, and each id in the loop is filled on its own copy of it. Any view
     * not set for the current id is left unset, never taken from the previous id.
     */
    private void updateWidget(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        ensureInitialized();
        // Text colour and shadow colour are read once and used for every id; when shadows are off,
        // the shadow colour becomes Color.TRANSPARENT, so the "_s" duplicate texts and the bitmap
        // shadows vanish.
        final int textColor = Prefs.getTextColor();
        final int shadowColor = Prefs.shouldEnableTextShadow() ? Prefs.getTextShadowColor() : Color.TRANSPARENT;

        // The layout is chosen first because every later setter targets view ids inside it; both
        // layouts must define the same ids.
        if (Prefs.isFixedWidgetHeight()) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_nx2_lc_fixed);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_nx2_lc);
        }

        // Picks backgrounds and separator lines from the stored style number; 0 in
        // setBackgroundResource clears the background, and visibility 0 is View.VISIBLE while 8 is
        // View.GONE.
        switch (Prefs.getPrefInt("widget_style")) {
            case 0: // transparent
                views.setInt(R.id.TopView, "setBackgroundResource", 0);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, 8);
                views.setViewVisibility(R.id.sep_line_4, 8);
                break;
            case 1:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
                views.setViewVisibility(R.id.sep_line, 8);
                views.setViewVisibility(R.id.sep_line_4, 8);
                break;
            case 2:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, 0);
                views.setViewVisibility(R.id.sep_line_4, 8);
                break;
            case 3:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, 8);
                views.setViewVisibility(R.id.sep_line_4, 8);
                break;
            case 4:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
                views.setViewVisibility(R.id.sep_line, 8);
                views.setViewVisibility(R.id.sep_line_4, 0);
                break;
            case 5: // custom background color
                // Only this style paints a colour directly, using setBackgroundColor instead of a
                // drawable resource.
                views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, 8);
                views.setViewVisibility(R.id.sep_line_4, 8);
                break;
            // Any other style number leaves the backgrounds and separators as the layout defines
            // them.
            default:
                break;
        }

        // The plain text views take the text colour, and their "_s" twins take the shadow colour,
        // which gives the text a shadow effect.
        setPrimaryTextColor(views, textColor);
        setSecondaryTextColor(views, shadowColor);

        // Look if clock app is defined, if not, find clock app again
        if (Prefs.getPrefString("clock_package", "").equals("") || Prefs.getPrefString("clock_class", "").equals("")) {
            String[][] app = AppUtils.findClockApp();
            if (app != null) {
                // Row 0 of the search result is used, with column 1 as the package and column 2 as
                // the activity class.
                Prefs.setPrefString("clock_package", app[0][1]);
                Prefs.setPrefString("clock_class", app[0][2]);
            }
        }
        // Look if calendar app is defined, if not, find calendar app again
        if (Prefs.getPrefString("cal_package", "").equals("") || Prefs.getPrefString("cal_class", "").equals("")) {
            String[][] app = AppUtils.findCalendarApp();
            if (app != null) {
                Prefs.setPrefString("cal_package", app[0][1]);
                Prefs.setPrefString("cal_class", app[0][2]);
            }
        }

        // Trigger for opening clock app
        PendingIntent clockIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(
                        Prefs.getPrefString("clock_package", ""), Prefs.getPrefString("clock_class", ""))), 0);

        // Trigger for open calendar app
        PendingIntent calIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(
                        Prefs.getPrefString("cal_package", ""), Prefs.getPrefString("cal_class", ""))), 0);
        // The clock image and the alarm text both open the clock app, and the date image opens the
        // calendar app; the two PendingIntents share request code 0 but differ in component, so
        // they stay separate.
        views.setOnClickPendingIntent(R.id.img_clock, clockIntent);
        views.setOnClickPendingIntent(R.id.w_alarm, clockIntent);
        views.setOnClickPendingIntent(R.id.img_date, calIntent);


        // The low/high row is shown or hidden for all ids here, while its text is filled per id
        // later.
        if (Prefs.shouldShowHighLow())
            views.setViewVisibility(R.id.w_low_high_f, 0);
        else
            views.setViewVisibility(R.id.w_low_high_f, 8);

        // get next alarm time
        String alarmText = TimeFormatter.getNextAlarmText(context);

        // The alarm icon is tinted with the text colour through a cached file named "alarm.awc"
        // and set even when the alarm row ends up hidden.
        alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm, Prefs.getTextColor());
        views.setImageViewBitmap(R.id.img_alarm, alarmBitmap);

        // The alarm row appears only when a next-alarm text exists, is not empty and the user has
        // enabled it; it is shown in upper case in the default locale.
        if (alarmText != null && !alarmText.equals("") && Prefs.shouldDisplayAlarm()) {
            views.setViewVisibility(R.id.img_alarm, 0);
            views.setViewVisibility(R.id.w_alarm_f, 0);
            views.setTextViewText(R.id.w_alarm, alarmText.toUpperCase(Locale.getDefault()));
            views.setTextViewText(R.id.w_alarm_s, alarmText.toUpperCase(Locale.getDefault()));

        } else {
            views.setViewVisibility(R.id.img_alarm, 8);
            views.setViewVisibility(R.id.w_alarm_f, 8);
        }


        if (Prefs.shouldDisplayBattery()) {
            views.setViewVisibility(R.id.img_battery, 0);
            views.setViewVisibility(R.id.w_battery_f, 0);
            String fileName;
            int resourceId;
            // Maps the stored battery level to one of ten icons in steps of 10; for example 47
            // fails the first four tests and matches 40–49, giving "bat5.awc" and battery4, while
            // any value of 90 or more, above 100 included, falls to the last branch.
            if (Prefs.getPrefInt("battery_level") < 10) {
                fileName = "bat1.awc";
                resourceId = R.drawable.battery;
            } else if (Prefs.getPrefInt("battery_level") >= 10 && Prefs.getPrefInt("battery_level") < 20) {
                fileName = "bat2.awc";
                resourceId = R.drawable.battery1;

            } else if (Prefs.getPrefInt("battery_level") >= 20 && Prefs.getPrefInt("battery_level") < 30) {
                fileName = "bat3.awc";
                resourceId = R.drawable.battery2;

            } else if (Prefs.getPrefInt("battery_level") >= 30 && Prefs.getPrefInt("battery_level") < 40) {
                fileName = "bat4.awc";
                resourceId = R.drawable.battery3;

            } else if (Prefs.getPrefInt("battery_level") >= 40 && Prefs.getPrefInt("battery_level") < 50) {
                fileName = "bat5.awc";
                resourceId = R.drawable.battery4;

            } else if (Prefs.getPrefInt("battery_level") >= 50 && Prefs.getPrefInt("battery_level") < 60) {
                fileName = "bat6.awc";
                resourceId = R.drawable.battery5;

            } else if (Prefs.getPrefInt("battery_level") >= 60 && Prefs.getPrefInt("battery_level") < 70) {
                fileName = "bat7.awc";
                resourceId = R.drawable.battery6;

            } else if (Prefs.getPrefInt("battery_level") >= 70 && Prefs.getPrefInt("battery_level") < 80) {
                fileName = "bat8.awc";
                resourceId = R.drawable.battery7;

            } else if (Prefs.getPrefInt("battery_level") >= 80 && Prefs.getPrefInt("battery_level") < 90) {
                fileName = "bat9.awc";
                resourceId = R.drawable.battery8;

            } else {
                fileName = "bat10.awc";
                resourceId = R.drawable.battery9;

            }
            batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(fileName, resourceId, Prefs.getTextColor());
            views.setImageViewBitmap(R.id.img_battery, batteryBitmap);
            // The level is printed as a plain percentage, e.g. 47 becomes "47%", on both the main
            // and shadow texts.
            views.setTextViewText(R.id.w_battery, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
            views.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
        } else {
            views.setViewVisibility(R.id.img_battery, 8);
            views.setViewVisibility(R.id.w_battery_f, 8);
        }

        // Only the visibility of the feels-like row is set here; its text is filled per id inside
        // the loop.
        if (Prefs.shouldShowFeelsLike()) {
            views.setViewVisibility(R.id.w_feels_like_f, 0);
        } else {
            views.setViewVisibility(R.id.w_feels_like_f, 8);
        }

        // Everything set so far applies to every id; each id gets a fresh clone of this base, so
        // values set for one id never leak into the next.
        RemoteViews baseViews = this.views;
        for (int appWidgetId : appWidgetIds) {
            this.views = baseViews.clone();
            try {
                // With no saved locations the whole weather block is skipped, and the id gets only
                // the shared settings and the click intents below.
                if (Prefs.getPrefInt("location_count") > 0) {
                    TimeRange widgetWeather = this.locationStore.getWidgetInstance(appWidgetId);

                    if (widgetWeather != null) {
                        // The stored index can exceed the list after locations are removed; e.g.
                        // with 2 locations a stored 3 fails 3 > 1 and resets to 0, a change made
                        // only on the in-memory record.
                        this.locationIndex = widgetWeather.endMinutes;
                        if (this.locationIndex > Prefs.getPrefInt("location_count") - 1) {
                            this.locationIndex = 0;
                            widgetWeather.endMinutes = this.locationIndex;
                        }
                    } else {
                        // The first time an id is drawn, it gets a record pointing at location 0,
                        // keyed by the widget id in startMinutes.
                        TimeRange widgetInstance = new TimeRange();
                        this.locationIndex = 0;
                        widgetInstance.endMinutes = 0;
                        widgetInstance.startMinutes = appWidgetId;
                        WeatherRepository.createWidgetInstance(widgetInstance);
                    }
                    if (Prefs.getPrefInt("location_count") > 0) {
                        // load weather data
                        weatherData = this.locationStore.getLocationByIndex(this.locationIndex);

                        // Index 0 always uses the device time zone; other locations use their own
                        // zone only when local time display is enabled, built from the weather's
                        // rawOffset and dstOffset strings.
                        TimeZone dstTimeZone = TimeZone.getDefault();
                        String timeZoneId = weatherData.weather.current.rawOffset;
                        String timeZoneOffset = weatherData.weather.current.dstOffset;
                        if (locationIndex > 0 && Prefs.shouldDisplayLocaltime())
                            dstTimeZone = TimeZoneUtils.getTimeZone(timeZoneId, timeZoneOffset);

                        // clock
                        String clock = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), dstTimeZone);
                        // Helvetica is swapped for Roboto-Thin only for the large clock; the AM/PM
                        // and date bitmaps still use the unchanged font preference.
                        String font = Prefs.getWidgetFont();
                        if (font.equals("Helvetica.ttf")) {
                            font = "Roboto-Thin.ttf";
                        }

                        // A clock string of six or more characters is treated as "time ampm" and
                        // split on the space; e.g. "7:05 PM" gives "7:05" and "PM", while a
                        // five-character "19:05" takes the else branch.
                        if (clock.length() >= 6) { // with ampm
                            String time = clock.split(" ")[0];
                            String ampm = clock.split(" ")[1];

                            // The clock digits are drawn into a bitmap at size 150, so a chosen
                            // font can be used on the widget.
                            clockBitmap = BitmapUtils.drawTextBitmap(time, font, textColor, shadowColor, 150);
                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);

                            if (Prefs.shouldShowAmPm()) {
                                // AM/PM is drawn at half the clock font size preference, e.g. 60
                                // gives 30, and its container is hidden entirely when disabled.
                                ampmBitmap = BitmapUtils.drawTextBitmap(ampm, Prefs.getWidgetFont(), textColor, shadowColor, Prefs.getClockFontSize() / 2);
                                views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                                views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                            } else {
                                views.setViewVisibility(R.id.layout_ampm, View.GONE);
                            }
                        } else {
                            // Without a suffix the whole string becomes the clock bitmap and the
                            // AM/PM container is hidden.
                            clockBitmap = BitmapUtils.drawTextBitmap(clock, font, textColor, shadowColor, 150);
                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                            views.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }

                        // date
                        String dateString = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), dstTimeZone, Prefs.shouldRemoveHourZero());
                        // The week number comes from a Calendar in the same zone as the date, so
                        // both agree near midnight; it is appended as "date / week" only when
                        // enabled.
                        String weeks = String.valueOf(Calendar.getInstance(dstTimeZone).get(Calendar.WEEK_OF_YEAR));

                        if (Prefs.shouldShowWeek())
                            dateString = dateString + " / " + weeks;

                        // The date is drawn upper-cased at size 28 in the widget font, with the
                        // same colour and shadow as the clock.
                        dateBitmap = BitmapUtils.drawTextBitmap(dateString.toUpperCase(Locale.getDefault()), Prefs.getWidgetFont(), textColor, shadowColor, 28);
                        views.setImageViewBitmap(R.id.img_date, dateBitmap);

                        //get forecast
                        forecasts = this.locationStore.getDayForecasts(weatherData.id);

                        // set city
                        views.setTextViewText(R.id.w_city, weatherData.name);
                        views.setTextViewText(R.id.w_city_s, weatherData.name);

                        // set conditions
                        String conditions = WeatherIconMapper.stripDayNight(weatherData.weather.current.condition);

                        // The condition key has its day/night marker removed before lookup, so the
                        // same localized wording is used by day and by night.
                        views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(conditions));
                        views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(conditions));

                        // set icon and temperature
                        int iconId = WeatherIconMapper.getIconResId(weatherData.weather.current.condition,new Place(weatherData.latitude,weatherData.longitude),
                                WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void",true);

                        // Icon set 0 uses the light image view and any other value uses the dark
                        // one; the unused view is hidden so only one icon shows.
                        if (Prefs.getThemeIconSet() == 0) {
                            views.setViewVisibility(R.id.img_weather, 0);
                            views.setViewVisibility(R.id.img_weather_dark, 8);
                            views.setImageViewResource(R.id.img_weather, iconId);
                        } else {
                            views.setViewVisibility(R.id.img_weather, 8);
                            views.setViewVisibility(R.id.img_weather_dark, 0);
                            views.setImageViewResource(R.id.img_weather_dark, iconId);
                        }
                        // Temperature, feels-like and low/high are each written to a main view and
                        // its shadow twin; the low/high comes from the first day in forecasts, so
                        // an empty list throws and ends the weather block for this id.
                        views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(weatherData.weather.current));
                        views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(weatherData.weather.current));
                        views.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weatherData.weather.current));
                        views.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weatherData.weather.current));
                        views.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));
                        views.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));

                        // set updated date time
                        Date rawUpdate = TimeFormatter.parseDate(weatherData.lastUpdate, "yyyy/MM/dd HH:mm");
                        // The last-update text is parsed from the stored "yyyy/MM/dd HH:mm" form
                        // and reformatted; for right-to-left languages the time is reformatted
                        // again in the default locale.
                        String updateTime = TimeFormatter.formatTime(rawUpdate, Prefs.shouldRemoveHourZero());
                        if (AppUtils.isRtlLanguage()) {
                            updateTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), updateTime, Prefs.shouldRemoveHourZero());
                        }
                        // The update stamp always uses the device zone, e.g. "Mar 05  7:05 PM",
                        // regardless of the location's zone used for the clock.
                        String updateDate = TimeFormatter.formatDateWithZone(rawUpdate, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero()) + " " + updateTime;
                        views.setTextViewText(R.id.w_update_date, updateDate);
                        views.setTextViewText(R.id.w_update_date_s, updateDate);


                        // set Wind
                        String wind = context.getString(R.string.wind) + ": ";
                        String windVal = "";

                        // With no wind data the label still shows, followed by an empty value,
                        // e.g. "Wind: ".
                        if (weatherData.weather.current.wind != null) {
                            windVal = WeatherFormatter.formatWind(weatherData.weather.current.wind, false);
                        }
                        views.setTextViewText(R.id.w_wind, wind + windVal);
                        views.setTextViewText(R.id.w_wind_s, wind + windVal);


                        // Unlike the rows above, these two visibilities are set per id, so they
                        // apply only when a location's weather was drawn.
                        if (Prefs.shouldShowDate())
                            views.setViewVisibility(R.id.w_update_date_f, 0);
                        else
                            views.setViewVisibility(R.id.w_update_date_f, 8);

                        if (Prefs.shouldShowWind())
                            views.setViewVisibility(R.id.w_wind_f, 0);
                        else
                            views.setViewVisibility(R.id.w_wind_f, 8);
                    }
                }
            } catch (Exception e) {
            }

            try {
                // With no saved locations, -1 is sent to the app as the location index in place of
                // a real one.
                if (Prefs.getPrefInt("location_count") == 0)
                    this.locationIndex = -1;
                Intent intent = new Intent();

                intent.setClass(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("locationIndex", this.locationIndex);
                // The widget id is the request code, so each widget keeps its own PendingIntent;
                // FLAG_UPDATE_CURRENT replaces the extras with the current index on every redraw.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.w_weather_layout, pendingIntent);
                views.setOnClickPendingIntent(R.id.w_mid_layout, pendingIntent);

                intent = new Intent();
                intent.setClass(context, WidgetWeather5x2LC.class);
                intent.setAction(AppUtils.rotateCityAction);
                intent.putExtra("appWidgetId", appWidgetId);
                // The rotate broadcast is addressed to this provider and carries the id, which
                // onReceive uses to advance only this widget's location.
                PendingIntent pendingCityIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // With exactly one location, tapping the city opens the app because there is
                // nothing to rotate to; with zero or several it sends the rotate broadcast.
                if (Prefs.getPrefInt("location_count") == 1) {
                    views.setOnClickPendingIntent(R.id.w_city, pendingIntent);
                } else {
                    views.setOnClickPendingIntent(R.id.w_city, pendingCityIntent);
                }
            } catch (Exception ei) {
            }

            // The id is pushed even after an exception above, carrying whatever was set before it.
            appWidgetManager.updateAppWidget(appWidgetId, this.views);

        }

        // Runs after the loop, once every updateAppWidget call has already received the bitmaps.
        recycleBitmaps();
    }


    /**
     * Applies the text colour to the main copy of each text view, the views whose twins end in
     * "_s".
     */
    private static void setPrimaryTextColor(RemoteViews views, int color) {
        views.setTextColor(R.id.w_city, color);
        views.setTextColor(R.id.w_cond, color);
        views.setTextColor(R.id.w_temp, color);
        views.setTextColor(R.id.w_low_high, color);
        views.setTextColor(R.id.w_alarm, color);
        views.setTextColor(R.id.w_battery, color);
        views.setTextColor(R.id.w_update_date, color);
        views.setTextColor(R.id.w_wind, color);
        views.setTextColor(R.id.w_feels_like, color);
    }

    /**
     * Recycles each non-null drawn bitmap and clears its field, so a second call does nothing;
     * System.gc only asks the runtime to collect.
     */
    private void recycleBitmaps() {
        try {
            if (clockBitmap != null) {
                clockBitmap.recycle();
                clockBitmap = null;
            }
            if (dateBitmap != null) {
                dateBitmap.recycle();
                dateBitmap = null;
            }
            if (batteryBitmap != null) {
                batteryBitmap.recycle();
                batteryBitmap = null;
            }
            if (alarmBitmap != null) {
                alarmBitmap.recycle();
                alarmBitmap = null;
            }
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the given colour, the shadow colour in updateWidget, to the "_s" twin of each text
     * view.
     */
    private static void setSecondaryTextColor(RemoteViews views, int color) {
        views.setTextColor(R.id.w_city_s, color);
        views.setTextColor(R.id.w_cond_s, color);
        views.setTextColor(R.id.w_temp_s, color);
        views.setTextColor(R.id.w_low_high_s, color);
        views.setTextColor(R.id.w_alarm_s, color);
        views.setTextColor(R.id.w_battery_s, color);
        views.setTextColor(R.id.w_update_date_s, color);
        views.setTextColor(R.id.w_wind_s, color);
        views.setTextColor(R.id.w_feels_like_s, color);

    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // super.onReceive already routes ACTION_APPWIDGET_UPDATE to onUpdate, so that action is
        // drawn once there and again by the posted task below.
        super.onReceive(context, intent);
        ensureInitialized();
        // An update, a time change or the user unlocking the device redraws every instance of this
        // provider.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // On an update with no saved locations, the broadcast asks the app side to fetch data
            // before drawing.
            if (Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));
            }
            // The redraw is posted to the handler, so it runs after onReceive returns, on the
            // handler's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ComponentName cn = new ComponentName(context, WidgetWeather5x2LC.class);
                        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        final int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(cn);
                        // When no instance of this widget is placed, the redraw is skipped.
                        if (appWidgetIds2.length == 0) {
                            return;
                        }
                        updateWidget(context, appWidgetIds2, appWidgetManager);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        // The wakeup action triggers the same redraw of all instances.
        if (intent.getAction().equals(AppUtils.wakeupAction)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Then get the widget instances
                    try {
                        ComponentName cn = new ComponentName(context, WidgetWeather5x2LC.class);
                        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        final int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(cn);
                        if (appWidgetIds2.length == 0) {
                            return;
                        }
                        updateWidget(context, appWidgetIds2, appWidgetManager);

                    } catch (Exception ignored) {
                    }
                }
            });
        }
        // Without an appWidgetId extra the rotate action is ignored; the default of 0 is never
        // used because the extra is checked first.
        if (intent.getAction().equals(AppUtils.rotateCityAction) && intent.hasExtra("appWidgetId")) {
            final int intExtra = intent.getIntExtra("appWidgetId", 0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TimeRange widgetWeather = WidgetWeather5x2LC.this.locationStore.getWidgetInstance(intExtra);
                    // The index is reset before reading the record, so a missing record leaves the
                    // field at 0 during the redraw.
                    WidgetWeather5x2LC.this.locationIndex = 0;
                    int locationCount = WidgetWeather5x2LC.this.settings.getPrefInt("location_count");
                    if (widgetWeather != null) {
                        WidgetWeather5x2LC.this.locationIndex = widgetWeather.endMinutes;
                        // Advances to the next location and wraps to the first; e.g. with 3
                        // locations a stored 1 becomes 2 and a stored 2 becomes 0, and the result
                        // is saved.
                        WidgetWeather5x2LC.this.locationIndex = WidgetWeather5x2LC.this.locationIndex < locationCount - 1 ? WidgetWeather5x2LC.this.locationIndex + 1 : 0;
                        widgetWeather.endMinutes = WidgetWeather5x2LC.this.locationIndex;
                        WeatherRepository.updateWidgetInstance(widgetWeather);
                    } else {
                        TimeRange widgetInstance = new TimeRange();
                        // A widget with no record counts as showing location 0, so its first
                        // rotate stores 1, the next location.
                        widgetInstance.endMinutes = 1;
                        widgetInstance.startMinutes = intExtra;
                        WeatherRepository.createWidgetInstance(widgetInstance);
                    }
                    // Then get the widget instances
                    try {
                        // After the index changes, all instances are redrawn; updateWidget reads
                        // each id's stored index again, so other widgets keep their own locations.
                        ComponentName cn = new ComponentName(context, WidgetWeather5x2LC.class);
                        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        final int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(cn);
                        if (appWidgetIds2.length == 0) {
                            return;
                        }
                        updateWidget(context, appWidgetIds2, appWidgetManager);

                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draws the ids passed by the system; any exception is swallowed so that super.onUpdate
        // still runs.
        try {
            updateWidget(context, appWidgetIds, appWidgetManager);
        } catch (Exception ignored) {
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
