/*
 * Draws a home-screen widget that combines a clock, date, next alarm and battery level with the
 * current weather for one saved location and up to two calendar events from the next seven days.
 * Every broadcast and onUpdate lead into updateWidgets, which builds one base RemoteViews from
 * preferences and then clones it for each widget id to add the clock, weather and events for the
 * location that widget points at. Each widget's location index is kept in a WeatherRepository
 * record keyed by its widget id. Tapping the city name broadcasts rotateCityAction back to this
 * class, which advances that index and redraws every instance. initHelpers must run before the
 * repository or handler is used, and the drawn bitmaps stay in fields until recycleBitmaps frees
 * them after all widgets are sent.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.CalendarReader;
import com.drabeto.weather.controller.DataHelper;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The base AppWidgetProvider turns widget broadcasts into callbacks such as onUpdate. The fields
 * below are scratch state for the instance handling the current broadcast, shared by every widget
 * drawn in one pass.
 */
public class WidgetWeather4x3LCCal extends AppWidgetProvider {

    /**
     * These helpers stay null until initHelpers runs, so any path that touches widgetStore or
     * handler must call it first.
     */
    private Prefs settings;
    private Handler handler;
    private WeatherRepository widgetStore;
    private WeatherIconMapper weatherIcons;
    private NetworkStatus networkStatus;
    private DataHelper dataHelper;
    private ResourceLookup conditionText;

    /**
     * This single index is shared by the update loop and the rotate task. It holds the location of
     * whichever widget was handled last, and it is later passed to MainActivity as the
     * "locationIndex" extra.
     */
    private int locationIndex=0;
    /**
     * These hold the location being drawn in the current loop pass and are overwritten for each
     * widget.
     */
    private CityWeather weather;
    private List<DailyForecast> forecasts;
    /**
     * This is first the shared base layout, then a fresh clone for each widget inside the loop.
     */
    private RemoteViews views;

    /**
     * The bitmaps are kept as fields so that recycleBitmaps can free them once every widget has
     * been sent its views.
     */
    private Bitmap clockBitmap, ampmBitmap, dateBitmap, batteryBitmap, alarmBitmap;

    /**
     * Creates each helper only when its field is null, so repeated calls leave existing objects in
     * place. A new Handler binds to the looper of the thread that first calls this method.
     */
    private void initHelpers() {
        if(settings==null)
            settings = Prefs.getInstance();
        if(widgetStore==null)
            widgetStore=new WeatherRepository();
        if(handler==null)
            handler=new Handler();
        if(weatherIcons==null)
            weatherIcons=new WeatherIconMapper();
        if(networkStatus==null)
            networkStatus=new NetworkStatus();
        if(dataHelper==null)
            dataHelper=new DataHelper();
        if(conditionText==null)
            conditionText=new ResourceLookup();

    }
    /**
     * Rebuilds one RemoteViews and pushes a copy of it to every id in appWidgetIds. A widget whose
     * block throws gets the rest of its views unset, never those of the widget before it.
     */
    @SuppressLint("NewApi")
    private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // onUpdate calls this method without calling initHelpers itself, so without this line
        // widgetStore would still be null the first time this method runs.
        initHelpers();

        // Both colours are read once and used for every widget. The second colour, used for the
        // shadow text, is 0 whenever text shadow is switched off.
        final int textColor=Prefs.getTextColor(),textColorS=Prefs.shouldEnableTextShadow()?Prefs.getTextShadowColor():0;
        // The fixed-height preference selects between two layouts. Both must define every view id
        // that is set below.
        if(Prefs.isFixedWidgetHeight())
            views = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_lc_cal_fixed);
        else
            views = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_lc_cal);

        // Styles 0 to 5 each set both backgrounds and the three separator lines. Any other stored
        // value leaves the layout's own defaults in place. Style 5 is the only one that paints a
        // user-chosen colour instead of a drawable.
        switch(Prefs.getPrefInt("widget_style")){
            case 0:
                views.setInt(R.id.TopView, "setBackgroundResource", 0);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.sep_line_5, View.GONE);

                break;
            case 1:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);

                break;
            case 2:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                break;
            case 3:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.sep_line_5, View.INVISIBLE);
                break;
            case 4:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);

                break;
            case 5:
                views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.sep_line_5, View.GONE);
                break;
        }

        // The colours are applied to the base before cloning, so every per-widget clone inherits
        // them.
        setPrimaryTextColor(views, textColor);
        setSecondaryTextColor(views, textColorS);

        // The lookup runs only while either stored value is empty. The first match supplies the
        // package from index 1 and the class from index 2. If no app is found, the preferences
        // stay empty and the lookup is tried again on the next update.
        if(Prefs.getPrefString("clock_package","").equals("") || Prefs.getPrefString("clock_class","").equals("")){
            String[][] apps=AppUtils.findClockApp();
            if(apps!=null){
                Prefs.setPrefString("clock_package",apps[0][1]);
                Prefs.setPrefString("clock_class",apps[0][2]);

            }
        }
        if(Prefs.getPrefString("cal_package","").equals("") || Prefs.getPrefString("cal_class","").equals("")){
            String[][] apps=AppUtils.findCalendarApp();
            if(apps!=null){
                Prefs.setPrefString("cal_package",apps[0][1]);
                Prefs.setPrefString("cal_class",apps[0][2]);

            }
        }

        // The clock and calendar PendingIntents both use request code 0 with no flags. The system
        // keeps them apart only because their component names differ.
        PendingIntent pendingIntentClock = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
                        new ComponentName(Prefs.getPrefString("clock_package",""), Prefs.getPrefString("clock_class",""))), 0);


        PendingIntent pendingIntentCal = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
                        new ComponentName(Prefs.getPrefString("cal_package",""), Prefs.getPrefString("cal_class",""))), 0);

        // Tapping the clock image or the alarm text opens the clock app, while tapping the date
        // image opens the calendar app.
        views.setOnClickPendingIntent(R.id.img_clock,pendingIntentClock);
        views.setOnClickPendingIntent(R.id.w_alarm, pendingIntentClock);
        views.setOnClickPendingIntent(R.id.img_date, pendingIntentCal);


        if(Prefs.shouldShowHighLow())
            views.setViewVisibility(R.id.w_low_high_f,View.VISIBLE);
        else
            views.setViewVisibility(R.id.w_low_high_f,View.GONE);
        // The tinted alarm icon is loaded and set every time, even when it ends up hidden, so it
        // is ready if the alarm row is shown.
        String t = TimeFormatter.getNextAlarmText(context);
        alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm, Prefs.getTextColor());
        views.setImageViewBitmap(R.id.img_alarm, alarmBitmap);
        // The alarm row is shown only when there is non-empty alarm text and the alarm preference
        // is on. The text goes into both the main view and its _s twin, upper-cased in the default
        // locale.
        if (t != null && !t.equals("") && Prefs.shouldDisplayAlarm()) {// has alarm

            views.setViewVisibility(R.id.img_alarm, View.VISIBLE);
            views.setViewVisibility(R.id.w_alarm_f,View.VISIBLE);
            views.setTextViewText(R.id.w_alarm, t.toUpperCase(Locale.getDefault()));
            views.setTextViewText(R.id.w_alarm_s, t.toUpperCase(Locale.getDefault()));

        } else {// no alarm

            views.setViewVisibility(R.id.img_alarm, View.GONE);
            views.setViewVisibility(R.id.w_alarm_f,View.GONE);
        }

        //Battery
        if(Prefs.shouldDisplayBattery()){
            views.setViewVisibility(R.id.img_battery, View.VISIBLE);
            views.setViewVisibility(R.id.w_battery_f,View.VISIBLE);
            String iconName;
            int resId;

            // The stored level is split into buckets of ten. For example, 47 fails every test up
            // to the 40–50 branch and picks bat5.awc with battery4. Any value of 90 or more,
            // including 100, falls to the last branch, and a negative value falls to the first.
            if (Prefs.getPrefInt("battery_level") < 10) {
                iconName = "bat1.awc";
                resId = R.drawable.battery;
            } else if (Prefs.getPrefInt("battery_level") >= 10
                    && Prefs.getPrefInt("battery_level") < 20) {
                iconName = "bat2.awc";
                resId = R.drawable.battery1;
            } else if (Prefs.getPrefInt("battery_level") >= 20
                    && Prefs.getPrefInt("battery_level") < 30) {
                iconName = "bat3.awc";
                resId = R.drawable.battery2;

            } else if (Prefs.getPrefInt("battery_level") >= 30
                    && Prefs.getPrefInt("battery_level") < 40) {
                iconName = "bat4.awc";
                resId = R.drawable.battery3;
            } else if (Prefs.getPrefInt("battery_level") >= 40
                    && Prefs.getPrefInt("battery_level") < 50) {
                iconName = "bat5.awc";
                resId = R.drawable.battery4;
            } else if (Prefs.getPrefInt("battery_level") >= 50
                    && Prefs.getPrefInt("battery_level") < 60) {
                iconName = "bat6.awc";
                resId = R.drawable.battery5;
            } else if (Prefs.getPrefInt("battery_level") >= 60
                    && Prefs.getPrefInt("battery_level") < 70) {
                iconName = "bat7.awc";
                resId = R.drawable.battery6;
            } else if (Prefs.getPrefInt("battery_level") >= 70
                    && Prefs.getPrefInt("battery_level") < 80) {
                iconName = "bat8.awc";
                resId = R.drawable.battery7;
            } else if (Prefs.getPrefInt("battery_level") >= 80
                    && Prefs.getPrefInt("battery_level") < 90) {
                iconName = "bat9.awc";
                resId = R.drawable.battery8;
            } else {
                iconName = "bat10.awc";
                resId = R.drawable.battery9;
            }
            // The icon is stored under its name and tinted with the main text colour rather than
            // the shadow colour.
            batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(iconName, resId, Prefs.getTextColor());
            views.setImageViewBitmap(R.id.img_battery, batteryBitmap);
            // The percentage is built from the same stored level, so a level of 47 shows "47%" in
            // both text views.
            views.setTextViewText(R.id.w_battery, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
            views.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
        }  else {
            views.setViewVisibility(R.id.img_battery,View.GONE);
            views.setViewVisibility(R.id.w_battery_f,View.GONE);
        }

        if(Prefs.shouldShowFeelsLike())
            views.setViewVisibility(R.id.w_feels_like_f,View.VISIBLE);
        else
            views.setViewVisibility(R.id.w_feels_like_f,View.GONE);
        // Update widgets
        RemoteViews baseViews = views;
        // Each pass starts from an untouched clone of the base. Per-widget changes such as the
        // clock, weather and click targets therefore never leak from one widget into the next.
        for (int appWidgetId : appWidgetIds) {
            views = baseViews.clone();
            List<CurrentConditions> list=null;
            // With no saved locations this whole block is skipped, and the widget gets only the
            // base views plus the click handlers set after it.
            if (Prefs.getPrefInt("location_count")>0) {
                try {
                    // The record is keyed by widget id. Its endMinutes field holds this widget's
                    // location index, and startMinutes holds the widget id.
                    TimeRange view = widgetStore.getWidgetInstance(appWidgetId);

                    if (view != null) {
                        locationIndex = view.endMinutes;
                        // This clamps an index that points past the saved locations. For example,
                        // with 2 locations a stored index of 3 is reset to 0.
                        if (locationIndex > Prefs.getPrefInt("location_count")-1) {
                            locationIndex = 0;
                            view.endMinutes = locationIndex;
                        }
                    }else {
                        locationIndex = 0;
                        view = new TimeRange();
                        view.endMinutes = 0;
                        view.startMinutes = appWidgetId;
                        widgetStore.createWidgetInstance(view);
                    }
                    if (Prefs.getPrefInt("location_count")>0) {

                        weather = widgetStore.getLocationByIndex(locationIndex);

                        TimeZone tz=TimeZone.getDefault();
                        String locationTimeZoneId=weather.weather.current.rawOffset,locationTimeZoneName=weather.weather.current.dstOffset;
                        // Location 0 always uses the device time zone. Other locations switch to
                        // their own zone, built from the current conditions' rawOffset and
                        // dstOffset strings, only when the local-time preference is on.
                        if(locationIndex>0&&Prefs.shouldDisplayLocaltime())
                            tz=TimeZoneUtils.getTimeZone(locationTimeZoneId,locationTimeZoneName);

                        String timeText=TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(),tz);
                        String fontName=Prefs.getWidgetFont();
                        // Helvetica is replaced with Roboto-Thin only for the clock digits. The
                        // AM/PM marker and the date below still use the unchanged widget font.
                        if(fontName.equals("Helvetica.ttf"))
                            fontName="Roboto-Thin.ttf";
                        // Text of 6 or more characters is split at its space. For example, "9:05
                        // AM" gives "9:05", drawn at size 150, and "AM", drawn at half the clock
                        // font size. "22:35" has 5 characters, so it is drawn whole and the AM/PM
                        // layout is hidden.
                        if(timeText.length()>=6){
                            String fistPart=timeText.split(" ")[0],secondPart=timeText.split(" ")[1];

                            clockBitmap = BitmapUtils.drawTextBitmap(fistPart, fontName, textColor, textColorS, 150);
                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);

                            if(Prefs.shouldShowAmPm()){
                                ampmBitmap = BitmapUtils.drawTextBitmap(secondPart, Prefs.getWidgetFont(), textColor, textColorS, Prefs.getClockFontSize()/2);
                                views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                                views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                            }else
                                views.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }
                        else{
                            clockBitmap = BitmapUtils.drawTextBitmap(timeText, fontName, textColor, textColorS, 150);
                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                            views.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }

                        // The date is formatted in the same zone as the clock. The week number
                        // comes from a Calendar in that zone too, so with the week preference on
                        // and week 12, " / 12" is appended.
                        Date date = new Date();
                        String todayDateText = TimeFormatter.formatDateWithZone(date, Prefs.getDateFormat(), tz,Prefs.shouldRemoveHourZero());
                        String week1=String.valueOf(Calendar.getInstance(tz).get(Calendar.WEEK_OF_YEAR));
                        if(Prefs.shouldShowWeek())
                            todayDateText+=" / "+week1;

                        // The date text is upper-cased before drawing, and its size of 28 is fixed
                        // rather than read from the font-size preference.
                        dateBitmap = BitmapUtils.drawTextBitmap(todayDateText.toUpperCase(Locale.getDefault()), Prefs.getWidgetFont(), textColor, textColorS, 28);
                        views.setImageViewBitmap(R.id.img_date, dateBitmap);

                        int iconRes;
                        // The forecasts belong to the location just loaded, and only the first
                        // entry is used for the low and high row. An empty list makes get(0)
                        // throw, and the catch at the end of this block absorbs that.
                        forecasts = widgetStore.getDayForecasts(weather.id);
                        views.setTextViewText(R.id.w_city, weather.name);
                        views.setTextViewText(R.id.w_city_s, weather.name);

                        // The condition text is looked up with the day/night part stripped off,
                        // while the icon lookup below receives the full condition string.
                        String condImg=WeatherIconMapper.stripDayNight(weather.weather.current.condition);
                        views.setTextViewText(R.id.w_cond, conditionText.getLocalizedString(condImg));
                        views.setTextViewText(R.id.w_cond_s, conditionText.getLocalizedString(condImg));

                        // The icon is chosen from the raw condition, the location's coordinates,
                        // the CURRENT forecast type and the chosen weather provider.
                        iconRes = WeatherIconMapper.getIconResId(weather.weather.current.condition,
                                new Place(weather.latitude, weather.longitude),
                                WeatherIconMapper.ForecastType.CURRENT,Prefs.getWeatherProvider(),"void","void","void",true);

                        // Icon set 0 uses img_weather and any other set uses img_weather_dark.
                        // Only one of the two is visible, and it receives the icon.
                        if (Prefs.getThemeIconSet() == 0) {
                            views.setViewVisibility(R.id.img_weather,View.VISIBLE);
                            views.setViewVisibility(R.id.img_weather_dark,View.GONE);
                            views.setImageViewResource(R.id.img_weather, iconRes);
                        }
                        else{
                            views.setViewVisibility(R.id.img_weather,View.GONE);
                            views.setViewVisibility(R.id.img_weather_dark,View.VISIBLE);
                            views.setImageViewResource(R.id.img_weather_dark, iconRes);
                        }


                        views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(weather.weather.current));
                        views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(weather.weather.current));
                        // The feels-like text is the localized label, a space, and then the
                        // secondary temperature.
                        views.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like)+" "+ WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
                        views.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like)+" "+ WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
                        views.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));
                        views.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));
                        // lastUpdate must match "yyyy/MM/dd HH:mm". The time part is formatted
                        // first and, for right-to-left languages, reformatted in the default
                        // locale. The day part, formatted in the device zone, already ends with a
                        // space, so joining it with another space leaves two spaces between day
                        // and time.
                        Date updateTime=TimeFormatter.parseDate(weather.lastUpdate, "yyyy/MM/dd HH:mm");

                        String dateTime=TimeFormatter.formatTime(updateTime,Prefs.shouldRemoveHourZero());
                        if(AppUtils.isRtlLanguage())
                            dateTime=TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), dateTime, Prefs.shouldRemoveHourZero());

                        String day = TimeFormatter.formatDateWithZone(updateTime, "MMM dd ",TimeZone.getDefault(),Prefs.shouldRemoveHourZero());
                        dateTime = day + " " + dateTime;

                        views.setTextViewText(R.id.w_update_date, dateTime);
                        views.setTextViewText(R.id.w_update_date_s, dateTime);

                        // The wind label is always shown. The speed is added only when the
                        // conditions carry wind data, otherwise the text reads just the label and
                        // a colon.
                        String windText=context.getString(R.string.wind)+": ";
                        String windSpeed="";
                        if(weather.weather.current.wind!=null)
                            windSpeed= WeatherFormatter.formatWind(weather.weather.current.wind,false);
                        views.setTextViewText(R.id.w_wind, windText+windSpeed);
                        views.setTextViewText(R.id.w_wind_s, windText+windSpeed);

                        // The update-date and wind rows are shown or hidden per preference after
                        // their text has been set.
                        if(Prefs.shouldShowDate())
                            views.setViewVisibility(R.id.w_update_date_f,View.VISIBLE);
                        else
                            views.setViewVisibility(R.id.w_update_date_f,View.GONE);
                        if(Prefs.shouldShowWind())
                            views.setViewVisibility(R.id.w_wind_f,View.VISIBLE);
                        else
                            views.setViewVisibility(R.id.w_wind_f,View.GONE);

                        // The window runs from now to 1000*60*60*24*7 = 604,800,000 ms later,
                        // which is seven days. That product still fits in an int, so it does not
                        // overflow before it is added to the long time.
                        CalendarReader calRead = new CalendarReader();
                        list = calRead.getCalendarEvents(new Date().getTime(), new Date().getTime() + (1000 * 60 * 60 * 24 * 7));

                        // For each event, the address field is shown as its title, condition as
                        // its location (null becomes empty), sunrise and sunset as its time range,
                        // and locationId as the event id in the calendar URI.
                        if (list.size() > 0) {
                            String location = list.get(0).condition;
                            if (location == null)
                                location = "";

                            views.setTextViewText(R.id.w_event_1, list.get(0).address);
                            views.setTextViewText(R.id.w_event_1_s, list.get(0).address);
                            views.setTextViewText(R.id.w_event_1_location, location);
                            views.setTextViewText(R.id.w_event_1_location_s, location);
                            // An imageCode of 0 passes false as formatTimeRange's third argument,
                            // and any other value passes true.
                            if (list.get(0).imageCode == 0) {
                                views.setTextViewText(R.id.w_event_1_time,

                                        TimeFormatter.formatTimeRange(list.get(0).sunrise, list.get(0).sunset, false));
                                views.setTextViewText(R.id.w_event_1_time_s,

                                        TimeFormatter.formatTimeRange(list.get(0).sunrise, list.get(0).sunset, false));
                            } else {
                                views.setTextViewText(R.id.w_event_1_time,

                                        TimeFormatter.formatTimeRange(list.get(0).sunrise, list.get(0).sunset, true));
                                views.setTextViewText(R.id.w_event_1_time_s,

                                        TimeFormatter.formatTimeRange(list.get(0).sunrise, list.get(0).sunset, true));
                            }

                            // The event URI is built from CalendarContract on SDK 14 and above.
                            // Older versions use the literal events content URI followed by the
                            // same id.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            Uri mUri;
                            if(android.os.Build.VERSION.SDK_INT >= 14) {
                                Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                                ContentUris.appendId(builder, list.get(0).locationId);
                                mUri = builder.build();
                            }
                            else
                                mUri = Uri.parse("content://com.android.calendar/events/"+String.valueOf(list.get(0).locationId));
                            i.setData(mUri);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // This shares request code 0 with the calendar-app intent. The system
                            // keeps them apart because this intent carries an event URI as data.
                            PendingIntent event1Intent = PendingIntent.getActivity(context, 0, i, 0);
                            views.setOnClickPendingIntent(R.id.w_ev_layout_1,event1Intent);

                            // The second event is filled exactly like the first when the window
                            // contains at least two events.
                            if (list.size() > 1) {
                                location = list.get(1).condition;
                                if (location == null)
                                    location = "";
                                views.setTextViewText(R.id.w_event_2, list.get(1).address);
                                views.setTextViewText(R.id.w_event_2_s, list.get(1).address);
                                views.setTextViewText(R.id.w_event_2_location, location);
                                views.setTextViewText(R.id.w_event_2_location_s, location);
                                if (list.get(1).imageCode == 0) {
                                    views.setTextViewText(R.id.w_event_2_time,

                                            TimeFormatter.formatTimeRange(list.get(1).sunrise, list.get(1).sunset, false));
                                    views.setTextViewText(R.id.w_event_2_time_s,

                                            TimeFormatter.formatTimeRange(list.get(1).sunrise, list.get(1).sunset, false));
                                } else {
                                    views.setTextViewText(R.id.w_event_2_time,

                                            TimeFormatter.formatTimeRange(list.get(1).sunrise, list.get(1).sunset, true));
                                    views.setTextViewText(R.id.w_event_2_time_s,

                                            TimeFormatter.formatTimeRange(list.get(1).sunrise, list.get(1).sunset, true));
                                }
                                Intent i2 = new Intent(Intent.ACTION_VIEW);
                                Uri mUri2;
                                if(android.os.Build.VERSION.SDK_INT >= 14){
                                    Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                                    ContentUris.appendId(builder, list.get(1).locationId);
                                    mUri2 = builder.build();
                                }
                                else
                                    mUri2 = Uri.parse("content://com.android.calendar/events/"+String.valueOf(list.get(1).locationId));
                                i2.setData(mUri2);
                                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent event2Intent = PendingIntent.getActivity(context, 0, i2, 0);
                                views.setOnClickPendingIntent(R.id.w_ev_layout_2,event2Intent);
                            } else {
                                // With only one event, the second row is blanked and its click
                                // handler is removed. The w_mid_layout handler cleared here is set
                                // again in the block after this one.
                                views.setTextViewText(R.id.w_event_2, "");
                                views.setTextViewText(R.id.w_event_2_s, "");
                                views.setTextViewText(R.id.w_event_2_location, "");
                                views.setTextViewText(R.id.w_event_2_location_s, "");
                                views.setTextViewText(R.id.w_event_2_time, "");
                                views.setTextViewText(R.id.w_event_2_time_s, "");

                                views.setOnClickPendingIntent(R.id.w_ev_layout_2,null);
                                views.setOnClickPendingIntent(R.id.w_mid_layout,null);
                            }
                        } else {
                            // With no events, the first row's location line shows the "no events"
                            // string. Both event rows then open the calendar app instead of a
                            // single event.
                            views.setTextViewText(R.id.w_event_1, "");
                            views.setTextViewText(R.id.w_event_1_s, "");
                            views.setTextViewText(R.id.w_event_1_location, context.getString(R.string.no_events));
                            views.setTextViewText(R.id.w_event_1_location_s, context.getString(R.string.no_events));
                            views.setTextViewText(R.id.w_event_1_time, "");
                            views.setTextViewText(R.id.w_event_1_time_s, "");
                            views.setTextViewText(R.id.w_event_2, "");
                            views.setTextViewText(R.id.w_event_2_s, "");
                            views.setTextViewText(R.id.w_event_2_location, "");
                            views.setTextViewText(R.id.w_event_2_location_s, "");
                            views.setTextViewText(R.id.w_event_2_time, "");
                            views.setTextViewText(R.id.w_event_2_time_s, "");

                            views.setOnClickPendingIntent(R.id.w_ev_layout_1,pendingIntentCal);
                            views.setOnClickPendingIntent(R.id.w_ev_layout_2,pendingIntentCal);
                        }
                    }
                }catch (Exception e) {}
            }

            // This block runs for every widget, even when there are no locations or the weather
            // block threw part-way through.
            try{
                // When no locations are saved, MainActivity receives -1 as the location index.
                if(Prefs.getPrefInt("location_count")==0)
                    locationIndex = -1;
                Intent intent = new Intent();
                intent.setClass(context,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("locationIndex", locationIndex);
                // The widget id is used as the request code so that each widget gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras on each update, since
                // extras alone do not make two PendingIntents distinct.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.w_weather_layout, pendingIntent);
                views.setOnClickPendingIntent(R.id.w_mid_layout, pendingIntent);

                // This broadcast comes back to this class's onReceive with the tapped widget's id,
                // which the rotate branch needs.
                Intent intent2 = new Intent();
                intent2.setClass(context,WidgetWeather4x3LCCal.class);
                intent2.setAction(AppUtils.rotateCityAction);
                intent2.putExtra("appWidgetId", appWidgetId);
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                // With exactly one location, tapping the city opens the app. With any other count,
                // including zero, the tap sends the rotate broadcast instead.
                if(Prefs.getPrefInt("location_count")==1){
                    views.setOnClickPendingIntent(R.id.w_city, pendingIntent);
                }else{
                    views.setOnClickPendingIntent(R.id.w_city, pendingIntent2);
                }
            }catch (Exception e) {
            }
            // Pushes this widget's views as they stand after this iteration.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // Recycling happens only after the loop, once every widget has been sent its views.
        recycleBitmaps();
    }

    /**
     * Colours the main text views. Their _s twins get the second colour in setSecondaryTextColor,
     * so any text view added to the layout must be listed in both methods.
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
        views.setTextColor(R.id.w_event_1, color);
        views.setTextColor(R.id.w_event_1_time, color);
        views.setTextColor(R.id.w_event_1_location, color);
        views.setTextColor(R.id.w_event_2, color);
        views.setTextColor(R.id.w_event_2_time, color);
        views.setTextColor(R.id.w_event_2_location, color);
    }
    /**
     * Recycles each drawn bitmap that is still set and nulls its field, so a later pass starts
     * fresh. Any exception is ignored, and System.gc only requests a collection.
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
        } catch (Exception e) {
        }
    }
    /**
     * Colours the _s twin of every main text view with the shadow colour, which is 0 when shadow
     * is off.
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
        views.setTextColor(R.id.w_event_1_s, color);
        views.setTextColor(R.id.w_event_1_time_s, color);
        views.setTextColor(R.id.w_event_1_location_s, color);
        views.setTextColor(R.id.w_event_2_s, color);
        views.setTextColor(R.id.w_event_2_time_s, color);
        views.setTextColor(R.id.w_event_2_location_s, color);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The base class routes ACTION_APPWIDGET_UPDATE to onUpdate, so that action redraws once
        // here and again through the task posted below.
        super.onReceive(context, intent);
        // The handler is used by every branch below, so it must exist before any of them posts a
        // task.
        initHelpers();
        final int intExtra;



        // Updates, clock or time-zone changes and device unlocks all redraw every instance. The
        // work is posted to the handler rather than done inline.
        if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)||intent.getAction().equals(Intent.ACTION_TIME_CHANGED)||intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            // With no saved locations, an update also broadcasts enforceWidgetUpdateAction, so the
            // rest of the app can react to the empty state.
            if(Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));
            }
            // The widget ids are fetched when the task runs, not when it is posted. The task
            // returns early if no instances exist.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ComponentName componentName = new ComponentName(context, WidgetWeather4x3LCCal.class);
                        final AppWidgetManager appWidgeManager = AppWidgetManager.getInstance(context);
                        final int[] appWidgetIds = appWidgeManager.getAppWidgetIds(componentName);
                        if (appWidgetIds.length == 0)
                            return;

                        updateWidgets(context, appWidgetIds, appWidgeManager);
                    } catch (Exception e) {
                    }
                }
            });

        }
        // The wake-up broadcast redraws every instance the same way as the update branch.
        if(intent.getAction().equals(AppUtils.wakeupAction)){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ComponentName componentName = new ComponentName(context, WidgetWeather4x3LCCal.class);
                        final AppWidgetManager appWidgeManager = AppWidgetManager.getInstance(context);
                        final int[] appWidgetIds = appWidgeManager.getAppWidgetIds(componentName);
                        if (appWidgetIds.length == 0)
                            return;
                        updateWidgets(context, appWidgetIds, appWidgeManager);
                    } catch (Exception e) {
                    }
                }
            });

        }
        // The rotate branch needs the widget id extra. A missing extra skips the branch entirely,
        // and 0 is only the read default.
        if (intent.getAction().equals(
                AppUtils.rotateCityAction)
                && intent.hasExtra("appWidgetId")) {
            intExtra = intent.getIntExtra("appWidgetId", 0);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The index advances and wraps. With 3 locations, 0 goes to 1, 1 to 2 and 2
                    // back to 0. With 0 or 1 locations it always becomes 0, because the index is
                    // never below count-1. A widget without a record starts at 1, and the new
                    // index is saved before the redraw.
                    TimeRange view = widgetStore.getWidgetInstance(intExtra);
                    locationIndex = 0;
                    int locationCount=Prefs.getPrefInt("location_count");
                    if (view != null) {
                        locationIndex = view.endMinutes;
                        if (locationIndex < locationCount-1)
                            locationIndex++;
                        else
                            locationIndex = 0;
                        view.endMinutes = locationIndex;
                        widgetStore.updateWidgetInstance(view);
                    }else {
                        view = new TimeRange();
                        view.endMinutes = 1;
                        view.startMinutes = intExtra;
                        widgetStore.createWidgetInstance(view);
                    }
                    // Although only one widget rotated, every instance of this provider is
                    // redrawn.
                    try {
                        final ComponentName componentName = new ComponentName(context, WidgetWeather4x3LCCal.class);
                        final AppWidgetManager appWidgeManager = AppWidgetManager.getInstance(context);
                        final int[] appWidgetIds = appWidgeManager.getAppWidgetIds(componentName);
                        if (appWidgetIds.length == 0)
                            return;
                        updateWidgets(context, appWidgetIds, appWidgeManager);
                    } catch (Exception e) {
                    }
                }
            });

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Any exception from the redraw is swallowed, so super.onUpdate still runs.
        try {
            updateWidgets(context, appWidgetIds, appWidgetManager);
        } catch (Exception e) {
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
