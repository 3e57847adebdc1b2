/*
 * Draws a one-row home-screen widget that shows a clock, a date and the current weather for one
 * saved location per widget instance, and moves to the next location when the city name is tapped.
 * Broadcasts arriving at onReceive or onUpdate lead to updateWidgets. It builds one styled base
 * RemoteViews, then for each widget id clones that base, reads the widget's location index from a
 * WeatherRepository record, fills in the drawn time and date bitmaps and the weather texts,
 * attaches the tap actions and pushes the result. The rotate-city broadcast advances the stored
 * index, wrapping to 0, and then redraws. initHelpers must run before the repository or handler
 * are used, and the drawn bitmaps are recycled after each full pass.
 */
package com.drabeto.weather.view;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WidgetWeather4x1Cur extends AppWidgetProvider {
    private Prefs settings;
    private WeatherRepository locationStore;
    private WeatherIconMapper conditionIcons;
    private Handler handler;
    private ResourceLookup conditionText;
    /**
     * Reassigned on every pass, first to the styled base layout and then to a fresh clone for each
     * widget id, so every setter in the loop acts on the current widget's copy.
     */
    private RemoteViews views = null;
    /**
     * Location index of the widget being drawn; it is set in the loop and read again when building
     * that widget's open-app intent, where it becomes -1 if there are no saved locations.
     */
    private int locationIndex = 0;
    private CityWeather currentCity;
    /**
     * Each loop pass overwrites these, so they hold only the bitmaps drawn for the latest widget;
     * recycleBitmaps frees them after the pass.
     */
    private Bitmap clockBitmap, dateBitmap, ampmBitmap;
    private List<DailyForecast> dailyForecasts;

    /**
     * Each helper is created only while still null, so repeated calls from onReceive and
     * updateWidgets keep the same instances; the Handler binds to the calling thread's Looper,
     * which for broadcasts is the main thread.
     */
    private void initHelpers() {
        if (settings == null) {
            settings = Prefs.getInstance();
        }
        if (locationStore == null) {
            locationStore = new WeatherRepository();
        }
        if (conditionIcons == null) {
            conditionIcons = new WeatherIconMapper();
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (conditionText == null) {
            conditionText = new ResourceLookup();
        }
    }

    private void updateWidgets(final Context context, final int[] widgetIds, AppWidgetManager appWidgetManager) {
        initHelpers();
        // When shadows are off the shadow colour becomes 0, which as an ARGB int is fully
        // transparent, so the "_s" twin views no longer show.
        final int textColor = Prefs.getTextColor();
        final int shadowColor = Prefs.shouldEnableTextShadow() ? Prefs.getTextShadowColor()
                : 0;
        // Both layouts must share the same view ids, because everything below addresses views only
        // by id.
        if (Prefs.isFixedWidgetHeight()) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_nx1_cur_fixed);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_nx1_cur);
        }

        // Styles 0 to 5 set the backgrounds of TopView and w_mid_layout and decide which separator
        // shows; style 5 uses a user-chosen solid colour instead of a drawable, and any other
        // value keeps the layout's defaults.
        switch (Prefs.getPrefInt("widget_style")) {
            case 0:
                views.setInt(R.id.TopView, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                break;
            case 1:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
                break;
            case 2:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setViewVisibility(R.id.sep_line, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                break;
            case 3:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                break;
            case 4:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
                break;
            case 5:
                views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
        }

        setPrimaryTextColor(views, textColor);
        setSecondaryTextColor(views, shadowColor);

        // If either stored name is empty, the first row from findClockApp supplies the package
        // (column 1) and the class (column 2); when nothing is found the prefs stay empty and the
        // ComponentName below is built from empty names.
        if (Prefs.getPrefString("clock_package", "").equals("")
                || Prefs.getPrefString("clock_class", "").equals("")) {
            String clockInfo[][] = AppUtils.findClockApp();
            if (clockInfo != null) {
                Prefs.setPrefString("clock_package", clockInfo[0][1]);
                Prefs.setPrefString("clock_class", clockInfo[0][2]);
            }
        }
        // Same lookup for the calendar app, stored under its own keys.
        if (Prefs.getPrefString("cal_package", "").equals("")
                || Prefs.getPrefString("cal_class", "").equals("")) {
            String calInfo[][] = AppUtils.findCalendarApp();
            if (calInfo != null) {
                Prefs.setPrefString("cal_package", calInfo[0][1]);
                Prefs.setPrefString("cal_class", calInfo[0][2]);
            }
        }
        // Both launcher intents use request code 0 but still yield two separate PendingIntents,
        // because their components differ.
        Intent intent_a = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(Prefs.getPrefString("clock_package", ""),
                Prefs.getPrefString("clock_class", ""));
        intent_a.setComponent(cn);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent_a, 0);

        Intent intent_b = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn2 = new ComponentName(Prefs.getPrefString("cal_package", ""),
                Prefs.getPrefString("cal_class", ""));
        intent_b.setComponent(cn2);
        PendingIntent pi2 = PendingIntent.getActivity(context, 0, intent_b, 0);

        // The clock, AM/PM and alarm views open the clock app, while the date opens the calendar.
        views.setOnClickPendingIntent(R.id.img_clock, pi);
        views.setOnClickPendingIntent(R.id.img_ampm, pi);
        views.setOnClickPendingIntent(R.id.w_alarm, pi);
        views.setOnClickPendingIntent(R.id.img_date, pi2);

        // Each widget starts from the shared style and click setup, never from another
        // widget's texts and icons.
        RemoteViews baseViews = views;
        for (int widgetId : widgetIds) {
            // Cloning copies the base actions, so this widget's texts and icons are added only to
            // its own copy.
            views = baseViews.clone();

            // The widget record is a TimeRange keyed by widget id: endMinutes holds the chosen
            // location index and startMinutes holds the widget id.
            TimeRange widgetInstance = locationStore.getWidgetInstance(widgetId);
            if (widgetInstance != null) {
                locationIndex = widgetInstance.endMinutes;
                // An index past the saved locations is reset; for example, index 3 with 2
                // locations becomes 0. The change is made here only on the record held in memory.
                if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
                    locationIndex = 0;
                    widgetInstance.endMinutes = locationIndex;
                }
            } else {
                // The first time a widget id is seen, a record pointing at location 0 is stored.
                TimeRange freshWidget = new TimeRange();
                locationIndex = 0;
                freshWidget.endMinutes = 0;
                freshWidget.startMinutes = widgetId;
                WeatherRepository.createWidgetInstance(freshWidget);
            }

            // With no saved locations, no clock or weather content is drawn and the base layout's
            // content stays. Any exception inside is swallowed, so the steps after the failing one
            // are skipped, but the widget is still pushed below.
            if (Prefs.getPrefInt("location_count") > 0) {
                try {
                    currentCity = locationStore.getLocationByIndex(locationIndex);

                    String clockFont = Prefs.getWidgetFont();

                    TimeZone localTimezone = TimeZone.getDefault();
                    String rawOffset = currentCity.weather.current.rawOffset;
                    String dstOffset = currentCity.weather.current.dstOffset;

                    // Location 0 always uses the device time zone; later locations switch to their
                    // own raw and DST offsets only when local-time display is enabled.
                    if (locationIndex > 0) {
                        if (Prefs.shouldDisplayLocaltime()){
                            localTimezone = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);
                        }
                    }
                    boolean removeZero = Prefs.shouldRemoveHourZero();
                    String currentTime = TimeFormatter.formatCurrentTime(removeZero, localTimezone);

                    // clock
                    if (currentTime.length() >= 6) {
                        String hours = currentTime.split(" ")[0];
                        String amPm = currentTime.split(" ")[1];

                        // pad four-character times for the KaushanScript font
                        if (clockFont.contains("KaushanScript")) {
                            if (hours.length() == 4) {
                                hours += " ";
                            }
                        }
                        clockBitmap = BitmapUtils.drawTextBitmap(hours,
                                Prefs.getWidgetFont(), textColor, shadowColor,
                                Prefs.getClockFontSize());
                        views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                        if (Prefs.shouldShowAmPm()) {
                            // The AM/PM text is drawn at half the clock font size, in the same
                            // colours.
                            ampmBitmap = BitmapUtils.drawTextBitmap(amPm,
                                    Prefs.getWidgetFont(), textColor,
                                    shadowColor, Prefs.getClockFontSize() / 2);
                            views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                            views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                        } else {
                            views.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }
                    } else {
                        // pad four-character times for the KaushanScript font
                        if (clockFont.contains("KaushanScript")) {
                            if (currentTime.length() == 4) {
                                currentTime += " ";
                            }
                        }
                        clockBitmap = BitmapUtils.drawTextBitmap(currentTime,
                                clockFont, textColor, shadowColor,
                                Prefs.getClockFontSize());
                        views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                        views.setViewVisibility(R.id.layout_ampm, View.GONE);
                    }

                    // The date uses the same zone as the clock, so a remote location shows its own
                    // calendar day.
                    String dateDesc = TimeFormatter.formatDateWithZone(new Date(),
                            Prefs.getDateFormat(), localTimezone,
                            Prefs.shouldRemoveHourZero());
                    //Week of year
                    String weekOfYear = String.valueOf(Calendar.getInstance(localTimezone).get(Calendar.WEEK_OF_YEAR));

                    if(Prefs.shouldShowWeek()){
                        dateDesc += (" / " + weekOfYear);
                    }

                    // The date is always drawn at size 24, whatever the clock font size is.
                    dateBitmap = BitmapUtils.drawTextBitmap(dateDesc, clockFont,
                            textColor, shadowColor, 24);
                    views.setImageViewBitmap(R.id.img_date, dateBitmap);

                    // Each text is written to both the plain view and its "_s" twin, which carries
                    // the shadow colour from setSecondaryTextColor.
                    views.setTextViewText(R.id.w_city, currentCity.name);
                    views.setTextViewText(R.id.w_city_s, currentCity.name);

                    // The label uses the condition after stripDayNight, while the icon lookup
                    // below receives the raw condition together with the location's coordinates.
                    String conditionName = WeatherIconMapper
                            .stripDayNight(currentCity.weather.current.condition);
                    views.setTextViewText(R.id.w_cond, ResourceLookup
                            .getLocalizedString(conditionName));
                    views.setTextViewText(R.id.w_cond_s, ResourceLookup
                            .getLocalizedString(conditionName));

                    int iconId = WeatherIconMapper.getIconResId(
                            currentCity.weather.current.condition, new Place(currentCity.latitude,
                            currentCity.longitude),
                            WeatherIconMapper.ForecastType.CURRENT,
                            Prefs.getWeatherProvider(), "void", "void",
                            "void", true);
                    // Icon set 0 shows w_icon; any other set shows w_icon_dark. The unused view is
                    // hidden, so exactly one icon appears.
                    if (Prefs.getThemeIconSet() == 0){
                        views.setViewVisibility(R.id.w_icon, View.VISIBLE);
                        views.setViewVisibility(R.id.w_icon_dark, View.GONE);
                        views.setImageViewResource(R.id.w_icon, iconId);
                    } else{
                        views.setViewVisibility(R.id.w_icon, View.GONE);
                        views.setViewVisibility(R.id.w_icon_dark, View.VISIBLE);
                        views.setImageViewResource(R.id.w_icon_dark, iconId);
                    }

                    views.setTextViewText(R.id.w_temp,
                            WeatherFormatter
                                    .formatTemperature(currentCity.weather.current));
                    views.setTextViewText(
                            R.id.w_temp_s,
                            WeatherFormatter
                                    .formatTemperature(currentCity.weather.current));

                    // Each optional detail shows or hides its "_f" container and fills both text
                    // views only when shown; the label comes from a string resource followed by ":
                    // ".
                    if (Prefs.shouldShowHumidity()) {
                        views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
                        String humidity = currentCity.weather.current.humidity;
                        String humidityText = context.getString(R.string.humidity)
                                + ": ";
                        views.setTextViewText(R.id.w_humi, humidityText
                                + WeatherFormatter.formatHumidity(humidity));
                        views.setTextViewText(R.id.w_humi_s, humidityText
                                + WeatherFormatter.formatHumidity(humidity));
                    } else {
                        views.setViewVisibility(R.id.w_humi_f, View.GONE);
                    }

                    if (Prefs.shouldShowWind()) {
                        views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                        String windSpeedText = "";
                        // If wind is null the value stays empty, so only the localized label and
                        // colon appear.
                        if (currentCity.weather.current.wind != null) {
                            windSpeedText = WeatherFormatter.formatWind(
                                    currentCity.weather.current.wind, false);
                        }
                        String windText = context.getString(R.string.wind)
                                + ": ";
                        views.setTextViewText(R.id.w_wind, windText
                                + windSpeedText);
                        views.setTextViewText(R.id.w_wind_s, windText
                                + windSpeedText);
                    } else {
                        views.setViewVisibility(R.id.w_wind_f, View.GONE);
                    }

                    if (Prefs.shouldShowPressure()) {
                        views.setViewVisibility(R.id.w_pressure_f,
                                View.VISIBLE);
                        String pressureText = context.getString(R.string.pressure)
                                + ": "
                                + WeatherFormatter
                                .formatPressure(currentCity.weather.current.pressure);
                        views.setTextViewText(R.id.w_pressure, pressureText);
                        views.setTextViewText(R.id.w_pressure_s, pressureText);
                    } else {
                        views.setViewVisibility(R.id.w_pressure_f, View.GONE);
                    }

                    if (Prefs.shouldShowHighLow()) {
                        views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
                        // Low and high come from the first daily forecast for this city; an empty
                        // list throws here, and the catch then skips the remaining steps.
                        dailyForecasts = locationStore.getDayForecasts(currentCity.id);
                        views.setTextViewText(R.id.w_low_high,
                                WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                        views.setTextViewText(R.id.w_low_high_s,
                                WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                    } else {
                        views.setViewVisibility(R.id.w_low_high_f, View.GONE);
                    }

                    // This block runs last, so it decides the final visibility of the clock, date
                    // and AM/PM views, overriding the choice made when the clock was drawn.
                    if (Prefs.shouldShowDateTime()) {
                        views.setViewVisibility(R.id.img_date, View.VISIBLE);
                        views.setViewVisibility(R.id.img_clock, View.VISIBLE);
                        if (Prefs.shouldShowAmPm())
                            views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                        else
                            views.setViewVisibility(R.id.layout_ampm, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.img_date, View.GONE);
                        views.setViewVisibility(R.id.img_clock, View.GONE);
                        views.setViewVisibility(R.id.layout_ampm, View.GONE);
                    }
                } catch (Exception err) {
                }
            }

            try { // open the app
                // With no saved locations, the app receives an index of -1.
                if (Prefs.getPrefInt("location_count") == 0) {
                    locationIndex = -1;
                }
                Intent appIntent = new Intent();
                appIntent.setClass(context, MainActivity.class);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appIntent.putExtra("locationIndex", locationIndex);
                // Using widgetId as the request code with FLAG_UPDATE_CURRENT keeps one
                // PendingIntent per widget; with a shared code the otherwise identical intents
                // would collapse into one, and the last widget's locationIndex extra would apply
                // to all of them.
                PendingIntent appPi = PendingIntent.getActivity(context,
                        widgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.w_mid_layout, appPi);
                views.setOnClickPendingIntent(R.id.w_mid_frame, appPi);

                // Tapping the city sends rotateCityAction back to this provider with the widget
                // id, and onReceive handles it.
                Intent updateIntent = new Intent();
                updateIntent.setClass(context, WidgetWeather4x1Cur.class);
                updateIntent.setAction(AppUtils.rotateCityAction);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        widgetId);
                PendingIntent pi3 = PendingIntent.getBroadcast(context,
                        widgetId, updateIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // With exactly one location the city tap opens the app, like the middle area does;
                // with zero or several locations it sends the rotate broadcast.
                if (Prefs.getPrefInt("location_count") == 1) {
                    views.setOnClickPendingIntent(R.id.w_city, appPi);
                } else {
                    views.setOnClickPendingIntent(R.id.w_city, pi3);
                }
            } catch (Exception err) {
            }

            // The update is pushed even when the weather block failed; the widget then shows the
            // cloned base plus whatever was set before the failure.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        // This frees the bitmaps still held in the fields, which by now are those drawn for the
        // last widget id.
        recycleBitmaps();
    }

    /**
     * Colours every main text view that the loop fills; this list must stay in step with
     * setSecondaryTextColor and with the views written in updateWidgets.
     */
    private static void setPrimaryTextColor(RemoteViews views, int textColor) {
        views.setTextColor(R.id.w_city, textColor);
        views.setTextColor(R.id.w_cond, textColor);
        views.setTextColor(R.id.w_temp, textColor);
        views.setTextColor(R.id.w_humi, textColor);
        views.setTextColor(R.id.w_wind, textColor);
        views.setTextColor(R.id.w_pressure, textColor);
        views.setTextColor(R.id.w_low_high, textColor);
    }

    /**
     * Each bitmap is recycled and then nulled, so a second call does nothing; any exception is
     * ignored, and System.gc only requests a collection.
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
            if (ampmBitmap != null) {
                ampmBitmap.recycle();
                ampmBitmap = null;
            }
            System.gc();
        } catch (Exception err) {
        }
    }

    /**
     * Applies shadowColor to the "_s" twin of each main text view, matching the ids coloured in
     * setPrimaryTextColor.
     */
    private static void setSecondaryTextColor(RemoteViews views, int shadowColor) {
        views.setTextColor(R.id.w_city_s, shadowColor);
        views.setTextColor(R.id.w_cond_s, shadowColor);
        views.setTextColor(R.id.w_temp_s, shadowColor);
        views.setTextColor(R.id.w_humi_s, shadowColor);
        views.setTextColor(R.id.w_wind_s, shadowColor);
        views.setTextColor(R.id.w_pressure_s, shadowColor);
        views.setTextColor(R.id.w_low_high_s, shadowColor);
    }

    /**
     * super.onReceive runs first and, for an update broadcast, calls onUpdate, so such a broadcast
     * draws the widgets there and again from the posted task below. The posted redraws run on the
     * Handler's thread after onReceive returns.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        initHelpers();
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || intent.getAction().equals(
                Intent.ACTION_TIME_CHANGED)
                || intent.getAction()
                .equals(Intent.ACTION_USER_PRESENT)) {
            // An update with no saved locations also sends enforceWidgetUpdateAction before the
            // redraw is posted.
            if (Prefs.getPrefInt("location_count") == 0 && intent.getAction()
                    .equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                Intent refreshIntent = new Intent(
                        AppUtils.enforceWidgetUpdateAction);
                context.sendBroadcast(refreshIntent);
            }

            // The task asks the manager for every id of this provider, so it redraws all placed
            // instances, and it returns early when none exist.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ComponentName thisAppWidget = new ComponentName(context,
                                WidgetWeather4x1Cur.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] ids = appWidgetManager
                                .getAppWidgetIds(thisAppWidget);
                        if (ids.length == 0) {
                            return;
                        }
                        updateWidgets(context, ids, appWidgetManager);
                    } catch (Exception err) {
                    }
                }
            });
        }

        // The wakeup action triggers the same full redraw of every instance.
        if (intent.getAction().equals(AppUtils.wakeupAction)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ComponentName thisAppWidget = new ComponentName(context,
                                WidgetWeather4x1Cur.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] ids = appWidgetManager
                                .getAppWidgetIds(thisAppWidget);
                        if (ids.length == 0) {
                            return;
                        }
                        updateWidgets(context, ids, appWidgetManager);
                    } catch (Exception err) {
                    }
                }
            });
        }

        // Rotation needs the widget id extra, and broadcasts without it are ignored; the default
        // of 0 in getIntExtra is never used, because the check above requires the extra.
        if (intent.getAction().equals(AppUtils.rotateCityAction)
                && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            final int intExtra = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Advances this widget's location with wrap-around: with 3 locations, 0 goes
                    // to 1, 1 to 2 and 2 back to 0, while with 0 or 1 locations any index becomes
                    // 0. A widget with no record is created at index 1.
                    TimeRange existingWidgetInstance = locationStore.getWidgetInstance(intExtra);
                    int nLocations = settings.getPrefInt("location_count");
                    if (existingWidgetInstance != null) {
                        int i = existingWidgetInstance.endMinutes;
                        if (i >= nLocations - 1) {
                            existingWidgetInstance.endMinutes = 0;
                        } else {
                            existingWidgetInstance.endMinutes = i + 1;
                        }
                        WeatherRepository.updateWidgetInstance(existingWidgetInstance);
                    } else {
                        TimeRange timeRange = new TimeRange();
                        timeRange.endMinutes = 1;
                        timeRange.startMinutes = intExtra;
                        WeatherRepository.createWidgetInstance(timeRange);
                    }

                    // The record is stored before the redraw, which reads the index back through
                    // getWidgetInstance; other widgets redraw with their own unchanged indexes.
                    try {
                        ComponentName thisAppWidget = new ComponentName(context,
                                WidgetWeather4x1Cur.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] ids = appWidgetManager
                                .getAppWidgetIds(thisAppWidget);
                        if (ids.length == 0) {
                            return;
                        }
                        updateWidgets(context, ids, appWidgetManager);
                    } catch (Exception err) {
                    }
                }
            });
        }
    }

    /**
     * The system passes only the ids to refresh; failures are swallowed, so super.onUpdate still
     * runs.
     */
    @Override
    public void onUpdate(final Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            updateWidgets(context, appWidgetIds, appWidgetManager);
        } catch (Exception err) {
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
