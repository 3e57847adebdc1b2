/*
 * Draws a home-screen weather widget with a rendered clock and date, current conditions for one
 * saved location, and optional alarm, battery, humidity, UV, pressure, wind and high/low rows.
 * Broadcasts reach onReceive, which runs initHelpers and posts work to a Handler. Both that work
 * and onUpdate end in updateWidgets, which builds one styled template and clones it for each
 * widget id. Each clone is filled from the location chosen by that widget's stored TimeRange
 * record, given tap intents and pushed, and the drawn bitmaps are then released. The static
 * showProgress flag ties a forced refresh to later update broadcasts.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AWListenerService;
import com.drabeto.weather.controller.AppRef;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.DataHelper;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherMath;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetWeather extends AppWidgetProvider {
    /**
     * Each bitmap field holds the latest bitmap of its kind drawn during a pass, so recycleBitmaps
     * can release and null it once every widget has been pushed. The clock, date and AM/PM fields
     * are reassigned for each widget id.
     */
    private Bitmap clockBitmap;
    private Bitmap dateBitmap;
    private Bitmap ampmBitmap;
    private Bitmap refreshBitmap;
    private Bitmap myLocBitmap;
    private Bitmap alarmBitmap;
    private Bitmap batteryBitmap;
    /**
     * Daily forecasts for the location being drawn, loaded for each widget from its location id.
     * Only the first entry is read, for the low/high text.
     */
    private List<DailyForecast> forecasts;
    /**
     * The saved location drawn for the current widget id, fetched by locationIndex. Its
     * weather.current block feeds every weather text and the offsets that may set the clock's time
     * zone.
     */
    private CityWeather locationData;
    /**
     * A single RemoteViews is built once per pass, and each widget id in the loop is filled on its
     * own copy of it. When a widget's weather block throws, the rest of its views stay unset.
     */
    private RemoteViews views;
    /**
     * Static, so it outlives any single receiver instance. It is set true when a forced refresh
     * starts and cleared by an update, time-change or user-present intent that carries
     * showProgress equal to 1. While it is true, updateWidgets shows the progress bar instead of
     * the refresh icon, and further forced-refresh requests are dropped.
     */
    private static boolean showProgress = false;
    /**
     * Created lazily by initHelpers. It supplies the per-widget TimeRange records, the saved
     * locations and the daily forecasts.
     */
    private WeatherRepository widgetStore;
    /**
     * Built in initHelpers with no Looper argument, so it posts to the thread that first ran
     * initHelpers. All onReceive work is queued through it and runs after onReceive returns.
     */
    private Handler handler;
    /**
     * Preferences instance obtained in initHelpers. The rotate branch reads location_count through
     * it, while the rest of the code uses the static Prefs calls.
     */
    private Prefs settings;
    private WeatherIconMapper icons;
    private NetworkStatus networkStatus;
    private DataHelper refresher;
    private ResourceLookup conditions;
    /**
     * Index of the saved location for the widget being drawn, shared by the whole receiver.
     * updateWidgets rewrites it for each widget id, the rotate branch rewrites it before
     * redrawing, and its value when the taps are wired goes into the intents. -1 means no
     * locations are saved.
     */
    private int locationIndex = 0;

    /**
     * Redraws every given widget id in two stages. First it builds one RemoteViews template from
     * preferences alone: layout, style backgrounds, dividers, text colours, clock and calendar
     * taps, optional rows, progress state, alarm and battery. Then, for each id, it clones the
     * template, fills in time, date and weather for that widget's location, wires the weather,
     * city and refresh taps, and pushes the result. The showProgress parameter shadows the static
     * flag; every caller passes the flag's value.
     */
    @SuppressLint("DefaultLocale")
    private void updateWidgets(Context context, boolean showProgress, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        Log.i("Watcher_Widget", "Updating");
        // super.onReceive dispatches onUpdate before onReceive makes its own initHelpers call. The
        // helpers must therefore be ensured here, before widgetStore is used below.
        initHelpers();
        int textColor = Prefs.getTextColor();
        // With shadows off the secondary colour is 0, a fully transparent ARGB value. It is used
        // for every "_s" text view and as the second colour of the drawn clock and date bitmaps.
        int secondaryColor = Prefs.shouldEnableTextShadow() ? Prefs.getTextShadowColor() : 0;
        // The fixed-height preference picks the layout, and everything after this applies to
        // whichever layout was chosen.
        views = Prefs.isFixedWidgetHeight() ? new RemoteViews(context.getPackageName(), R.layout.widget_nx2_fixed) :
                new RemoteViews(context.getPackageName(), R.layout.widget_nx2);
        // Styles 0 to 5 each set the background, the divider and separator visibility, and the
        // choice between the "_f" and "_bs" versions of the update-date and wind rows. Styles 1
        // and 4 use "_bs" and the rest use "_f". Any other stored value leaves the layout's own
        // defaults. The optional-row checks further down repeat the same style tests, so a new
        // style has to be handled there as well.
        switch (Prefs.getPrefInt("widget_style")) {
            case 0:
                views.setInt(R.id.TopView, "setBackgroundResource", 0);
                views.setViewVisibility(R.id.divider, View.INVISIBLE);
                views.setViewVisibility(R.id.divider2, View.INVISIBLE);
                views.setViewVisibility(R.id.divider3, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_2, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                views.setViewVisibility(R.id.w_wind_bs, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setInt(R.id.w_footer, "setBackgroundResource", 0);
                break;
            case 1:
                // Styles 1 and 4 give img_refresh a plain drawable here. The other styles replace
                // it further down with a bitmap in the text colour.
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
                views.setViewVisibility(R.id.divider, View.VISIBLE);
                views.setViewVisibility(R.id.divider2, View.VISIBLE);
                views.setViewVisibility(R.id.divider3, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_2, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_f, View.GONE);
                views.setViewVisibility(R.id.w_wind_f, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
                views.setInt(R.id.w_footer, "setBackgroundResource", R.drawable.widget_footer);
                views.setImageViewResource(R.id.img_refresh, R.drawable.ic_action_refresh);
                break;
            case 2:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setViewVisibility(R.id.divider, View.VISIBLE);
                views.setViewVisibility(R.id.divider2, View.INVISIBLE);
                views.setViewVisibility(R.id.divider3, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                views.setViewVisibility(R.id.w_wind_bs, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setInt(R.id.w_footer, "setBackgroundResource", 0);
                break;
            case 3:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setViewVisibility(R.id.divider, View.INVISIBLE);
                views.setViewVisibility(R.id.divider2, View.INVISIBLE);
                views.setViewVisibility(R.id.divider3, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                views.setViewVisibility(R.id.w_wind_bs, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setInt(R.id.w_footer, "setBackgroundResource", 0);
                break;
            case 4:
                views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                views.setViewVisibility(R.id.divider, View.VISIBLE);
                views.setViewVisibility(R.id.divider2, View.INVISIBLE);
                views.setViewVisibility(R.id.divider3, View.VISIBLE);
                views.setViewVisibility(R.id.sep_line, View.GONE);
                views.setViewVisibility(R.id.sep_line_2, View.GONE);
                views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_f, View.GONE);
                views.setViewVisibility(R.id.w_wind_f, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
                views.setInt(R.id.w_footer, "setBackgroundResource", R.drawable.widget_footer);
                views.setImageViewResource(R.id.img_refresh, R.drawable.ic_action_refresh);
                break;
            case 5:
                views.setViewVisibility(R.id.divider, View.INVISIBLE);
                views.setViewVisibility(R.id.divider2, View.INVISIBLE);
                views.setViewVisibility(R.id.divider3, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
                views.setViewVisibility(R.id.sep_line_4, View.GONE);
                views.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                views.setViewVisibility(R.id.w_wind_bs, View.GONE);
                views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                views.setInt(R.id.w_footer, "setBackgroundResource", 0);
                // Style 5 is the only style that paints TopView with a user colour instead of a
                // background resource.
                views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
                break;
        }
        // Colours are set on the template before cloning, so every widget gets them.
        applyTextColor(views, textColor);
        applySmallTextColor(views, secondaryColor);
        // The clock launcher target is looked up once and cached in preferences; the first result
        // row gives the package at index 1 and the class at index 2. When the lookup returns null,
        // both prefs stay empty and the component below is built from empty strings.
        if (Prefs.getPrefString("clock_package", "").equals("") || Prefs.getPrefString("clock_class", "").equals("")) {
            String[][] clockApps = AppUtils.findClockApp();
            if (clockApps != null) {
                Prefs.setPrefString("clock_package", clockApps[0][1]);
                Prefs.setPrefString("clock_class", clockApps[0][2]);
            }
        }
        // The calendar launcher is cached the same way, under its own two preference keys.
        if (Prefs.getPrefString("cal_package", "").equals("") || Prefs.getPrefString("cal_class", "").equals("")) {
            String[][] calendarApps = AppUtils.findCalendarApp();
            if (calendarApps != null) {
                Prefs.setPrefString("cal_package", calendarApps[0][1]);
                Prefs.setPrefString("cal_class", calendarApps[0][2]);
            }
        }
        // Both launch intents use request code 0 and differ only by component, which is enough for
        // the system to keep them as separate PendingIntents. The clock intent is shared by the
        // clock, AM/PM and alarm views.
        PendingIntent clockPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).
                        setComponent(new ComponentName(Prefs.getPrefString("clock_package", ""), Prefs.getPrefString("clock_class", ""))), 0);
        PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).
                        setComponent(new ComponentName(Prefs.getPrefString("cal_package", ""), Prefs.getPrefString("cal_class", ""))), 0);
        views.setOnClickPendingIntent(R.id.img_clock, clockPendingIntent);
        views.setOnClickPendingIntent(R.id.img_ampm, clockPendingIntent);
        views.setOnClickPendingIntent(R.id.w_alarm, clockPendingIntent);
        views.setOnClickPendingIntent(R.id.img_date, calendarPendingIntent);
        // Each optional row is either shown or fully removed, so a hidden row takes no space.
        if (Prefs.shouldShowHumidity()) views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
        else views.setViewVisibility(R.id.w_humi_f, View.GONE);
        if (Prefs.shouldShowUvi()) views.setViewVisibility(R.id.w_uvi_f, View.VISIBLE);
        else views.setViewVisibility(R.id.w_uvi_f, View.GONE);
        if (Prefs.shouldShowPressure()) views.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
        else views.setViewVisibility(R.id.w_pressure_f, View.GONE);
        // The date row uses the same style-specific version as the switch above. divider3 follows
        // it only in styles 1, 2 and 4, and the refresh button is shown or removed together with
        // the date.
        if (Prefs.shouldShowDate()) {
            if (Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_f, View.GONE);
            } else {
                views.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
            }
            if (Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 2 || Prefs.getPrefInt("widget_style") == 4)
                views.setViewVisibility(R.id.divider3, View.VISIBLE);
            views.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_update_date_f, View.GONE);
            views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
            if (Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 2 || Prefs.getPrefInt("widget_style") == 4)
                views.setViewVisibility(R.id.divider3, View.INVISIBLE);
            views.setViewVisibility(R.id.layout_refresh, View.GONE);
        }
        // The wind row uses the "_bs" version in styles 1 and 4 and the "_f" version otherwise,
        // and both are hidden when wind is off.
        if (Prefs.shouldShowWind()) {
            if (Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_f, View.GONE);
            } else {
                views.setViewVisibility(R.id.w_wind_bs, View.GONE);
                views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.w_wind_f, View.GONE);
            views.setViewVisibility(R.id.w_wind_bs, View.GONE);
        }
        if (Prefs.shouldShowFeelsLike()) views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
        else views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
        // The footer is shown only if wind or date is shown; otherwise a spacer takes its place,
        // and in style 2 sep_line_2 follows the footer. For example, with wind off and date on,
        // the footer stays visible with only the date row.
        if (Prefs.shouldShowWind() || Prefs.shouldShowDate()) {
            views.setViewVisibility(R.id.w_footer, View.VISIBLE);
            views.setViewVisibility(R.id.spacer_view, View.GONE);
            if (Prefs.getPrefInt("widget_style") == 2) views.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_footer, View.GONE);
            views.setViewVisibility(R.id.spacer_view, View.VISIBLE);
            if (Prefs.getPrefInt("widget_style") == 2) views.setViewVisibility(R.id.sep_line_2, View.GONE);
        }
        // The high/low row and, in styles 1, 2 and 4, its divider are shown or removed together.
        if (Prefs.shouldShowHighLow()) {
            views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
            if (Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 2 || Prefs.getPrefInt("widget_style") == 4)
                views.setViewVisibility(R.id.divider, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_low_high_f, View.GONE);
            if (Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 2 || Prefs.getPrefInt("widget_style") == 4)
                views.setViewVisibility(R.id.divider, View.GONE);
        }
        // While a forced refresh is marked in progress, the progress bar takes the refresh icon's
        // place. INVISIBLE rather than GONE keeps the hidden one's space, so the layout does not
        // shift between the two states.
        if (showProgress) {
            views.setViewVisibility(R.id.p_bar, View.VISIBLE);
            views.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.p_bar, View.INVISIBLE);
            views.setViewVisibility(R.id.img_refresh, View.VISIBLE);
        }
        // The alarm text is read once for all widgets. It is shown only when it is non-null,
        // non-empty and the alarm preference is on, and it is upper-cased into both the main and
        // "_s" views.
        String alarm = TimeFormatter.getNextAlarmText(context);
        // Each icon bitmap is obtained from a named file and a fallback drawable in the current
        // text colour. It is kept in a field so recycleBitmaps can free it after the pass.
        myLocBitmap = BitmapUtils.loadOrCreateColoredBitmap("my_loc.awc", R.drawable.my_loc_light_small, Prefs.getTextColor());
        views.setImageViewBitmap(R.id.my_loc_img, myLocBitmap);
        // Only styles other than 1 and 4 get the coloured refresh bitmap; those two keep the
        // drawable set in the switch.
        if (Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4) {
            refreshBitmap = BitmapUtils.loadOrCreateColoredBitmap("refresh.awc", R.drawable.ic_action_refresh_w, Prefs.getTextColor());
            views.setImageViewBitmap(R.id.img_refresh, refreshBitmap);
        }
        alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm, Prefs.getTextColor());
        views.setImageViewBitmap(R.id.img_alarm, alarmBitmap);
        if (alarm != null && !alarm.equals("") && Prefs.shouldDisplayAlarm()) {
            views.setViewVisibility(R.id.img_alarm, View.VISIBLE);
            views.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
            views.setTextViewText(R.id.w_alarm, alarm.toUpperCase());
            views.setTextViewText(R.id.w_alarm_s, alarm.toUpperCase());
        } else {
            views.setViewVisibility(R.id.img_alarm, View.GONE);
            views.setViewVisibility(R.id.w_alarm_f, View.GONE);
        }
        if (Prefs.shouldDisplayBattery()) {
            views.setViewVisibility(R.id.img_battery, View.VISIBLE);
            views.setViewVisibility(R.id.w_battery_f, View.VISIBLE);
            String resName;
            int defaultRes;
            // The battery level picks one of ten icons in steps of ten. For example, 45 fails the
            // first four tests and matches 40 to 49, giving "bat5.awc" with battery4. Anything
            // below 10, including negative values, uses the first icon, and 90 or above uses the
            // last.
            if (Prefs.getPrefInt("battery_level") < 10) {
                resName = "bat1.awc";
                defaultRes = R.drawable.battery;
            } else if (Prefs.getPrefInt("battery_level") >= 10 && Prefs.getPrefInt("battery_level") < 20) {
                resName = "bat2.awc";
                defaultRes = R.drawable.battery1;
            } else if (Prefs.getPrefInt("battery_level") >= 20 && Prefs.getPrefInt("battery_level") < 30) {
                resName = "bat3.awc";
                defaultRes = R.drawable.battery2;
            } else if (Prefs.getPrefInt("battery_level") >= 30 && Prefs.getPrefInt("battery_level") < 40) {
                resName = "bat4.awc";
                defaultRes = R.drawable.battery3;
            } else if (Prefs.getPrefInt("battery_level") >= 40 && Prefs.getPrefInt("battery_level") < 50) {
                resName = "bat5.awc";
                defaultRes = R.drawable.battery4;
            } else if (Prefs.getPrefInt("battery_level") >= 50 && Prefs.getPrefInt("battery_level") < 60) {
                resName = "bat6.awc";
                defaultRes = R.drawable.battery5;
            } else if (Prefs.getPrefInt("battery_level") >= 60 && Prefs.getPrefInt("battery_level") < 70) {
                resName = "bat7.awc";
                defaultRes = R.drawable.battery6;
            } else if (Prefs.getPrefInt("battery_level") >= 70 && Prefs.getPrefInt("battery_level") < 80) {
                resName = "bat8.awc";
                defaultRes = R.drawable.battery7;
            } else if (Prefs.getPrefInt("battery_level") >= 80 && Prefs.getPrefInt("battery_level") < 90) {
                resName = "bat9.awc";
                defaultRes = R.drawable.battery8;
            } else {
                resName = "bat10.awc";
                defaultRes = R.drawable.battery9;
            }
            batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(resName, defaultRes, Prefs.getTextColor());
            views.setImageViewBitmap(R.id.img_battery, batteryBitmap);
            // The text is the raw stored level plus a percent sign, so 45 becomes "45%".
            views.setTextViewText(R.id.w_battery, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
            views.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
        } else {
            views.setViewVisibility(R.id.img_battery, View.GONE);
            views.setViewVisibility(R.id.w_battery_f, View.GONE);
        }
        // baseViews keeps the template and each widget works on its own clone. Per-widget settings
        // such as the city, the clock bitmap and the tap intents therefore cannot carry over into
        // the next widget.
        RemoteViews baseViews = views;
        for (int appWidgetId : appWidgetIds) {
            views = baseViews.clone();
            // With no saved locations the weather block is skipped, and the clone keeps only the
            // template content plus the tap wiring below.
            if (Prefs.getPrefInt("location_count") > 0) {
                try {
                    // A widget's TimeRange record stores its selected location index in
                    // endMinutes. A stored index beyond the last location is reset to 0 for this
                    // pass: with location_count 2, a stored 3 becomes 0.
                    TimeRange weatherInstance = widgetStore.getWidgetInstance(appWidgetId);
                    if (weatherInstance != null) {
                        locationIndex = weatherInstance.endMinutes;
                        if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
                            locationIndex = 0;
                            weatherInstance.endMinutes = locationIndex;
                        }
                    } else {
                        // A widget id with no record gets a new one that maps it to location 0,
                        // with the widget id in startMinutes.
                        TimeRange newInstance = new TimeRange();
                        locationIndex = 0;
                        newInstance.endMinutes = 0;
                        newInstance.startMinutes = appWidgetId;
                        WeatherRepository.createWidgetInstance(newInstance);
                    }
                    if (Prefs.getPrefInt("location_count") > 0) {
                        locationData = widgetStore.getLocationByIndex(locationIndex);
                        // The my-location marker is shown only on location 0, and only when the
                        // get-my-location preference is on.
                        if (locationIndex == 0 && Prefs.shouldGetMyLocation()) views.setViewVisibility(R.id.my_loc_img, View.VISIBLE);
                        else views.setViewVisibility(R.id.my_loc_img, View.GONE);
                        TimeZone timeZone = TimeZone.getDefault();
                        String rawOffset = locationData.weather.current.rawOffset;
                        String dstOffset = locationData.weather.current.dstOffset;
                        // Location 0 always uses the device time zone. Other locations use the
                        // zone from their stored offsets only when that preference is on.
                        if (locationIndex > 0 && Prefs.shouldDisplayLocaltime())
                            timeZone = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);
                        // A result of six or more characters is treated as "clock AM/PM" and split
                        // on the space: "9:05 PM" gives "9:05", drawn at clock size, and "PM".
                        // Shorter results such as "21:05" are drawn whole and the AM/PM area is
                        // removed. A long result with no space makes index 1 throw, which the
                        // outer catch absorbs, leaving the rest of this widget's weather unset.
                        String timeString = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), timeZone);
                        if (timeString.length() >= 6) {
                            String hoursMin = timeString.split(" ")[0];
                            String ampm = timeString.split(" ")[1];
                            // With a KaushanScript font, a four-character time such as "9:05" gets
                            // one trailing space before drawing; longer times are left as they
                            // are.
                            if (Prefs.getWidgetFont().contains("KaushanScript") && hoursMin.length() == 4)
                                hoursMin = hoursMin + " ";
                            clockBitmap = BitmapUtils.drawTextBitmap(hoursMin, Prefs.getWidgetFont(), textColor, secondaryColor, Prefs.getClockFontSize());
                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                            if (Prefs.shouldShowAmPm()) {
                                // AM/PM is drawn at half the clock size using integer division, so
                                // a size of 45 gives 22.
                                ampmBitmap = BitmapUtils.drawTextBitmap(ampm, Prefs.getWidgetFont(), textColor, secondaryColor, Prefs.getClockFontSize() / 2);
                                views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                                views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                            } else views.setViewVisibility(R.id.layout_ampm, View.GONE);
                        } else {
                            if (Prefs.getWidgetFont().contains("KaushanScript") && timeString.length() == 4)
                                timeString = timeString + " ";
                            clockBitmap = BitmapUtils.drawTextBitmap(timeString, Prefs.getWidgetFont(), textColor, secondaryColor, Prefs.getClockFontSize());
                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                            views.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }
                        // The date uses the same zone as the clock. With a KaushanScript font it
                        // gets a leading space.
                        String dateString = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), timeZone, Prefs.shouldRemoveHourZero());
                        if (Prefs.getWidgetFont().contains("KaushanScript")) dateString = " " + dateString;
                        // The week number comes from a Calendar in the chosen zone, using the
                        // default locale's week rules. It is appended as " / n" only when the week
                        // preference is on.
                        String weekNum = String.valueOf(Calendar.getInstance(timeZone).get(Calendar.WEEK_OF_YEAR));
                        if (Prefs.shouldShowWeek()) dateString = dateString + " / " + weekNum;
                        // The date bitmap uses a fixed size of 24, while the clock follows the
                        // clock font size preference.
                        dateBitmap = BitmapUtils.drawTextBitmap(dateString, Prefs.getWidgetFont(), textColor, secondaryColor, 24);
                        views.setImageViewBitmap(R.id.img_date, dateBitmap);
                        forecasts = widgetStore.getDayForecasts(locationData.id);
                        // Every text is written to a main view and to its "_s" twin, which takes
                        // the secondary colour from applySmallTextColor.
                        views.setTextViewText(R.id.w_city, locationData.name);
                        views.setTextViewText(R.id.w_city_s, locationData.name);
                        // The text label uses the condition with its day/night part stripped. The
                        // icon lookup gets the full condition plus the location's coordinates.
                        String condition = WeatherIconMapper.stripDayNight(locationData.weather.current.condition);
                        String localizedCond = ResourceLookup.getLocalizedString(condition);
                        views.setTextViewText(R.id.w_cond, localizedCond);
                        views.setTextViewText(R.id.w_cond_s, localizedCond);
                        int iconRes = WeatherIconMapper.getIconResId(locationData.weather.current.condition, new Place(locationData.latitude, locationData.longitude), WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", true);
                        // Icon set 0 draws into img_weather and any other set draws into
                        // img_weather_dark, so exactly one of the two is visible.
                        if (Prefs.getThemeIconSet() == 0) {
                            views.setViewVisibility(R.id.img_weather, View.VISIBLE);
                            views.setViewVisibility(R.id.img_weather_dark, View.GONE);
                            views.setImageViewResource(R.id.img_weather, iconRes);
                        } else {
                            views.setViewVisibility(R.id.img_weather, View.GONE);
                            views.setViewVisibility(R.id.img_weather_dark, View.VISIBLE);
                            views.setImageViewResource(R.id.img_weather_dark, iconRes);
                        }
                        views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(locationData.weather.current));
                        views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(locationData.weather.current));
                        // The feels-like line is the localized label, a space, and the secondary
                        // temperature from the same current block.
                        String feelsLike = context.getString(R.string.feel_like) + " " +
                                WeatherFormatter.formatTemperatureSecondary(locationData.weather.current);
                        views.setTextViewText(R.id.w_feels_like, feelsLike);
                        views.setTextViewText(R.id.w_feels_like_s, feelsLike);

                        String humidity = locationData.weather.current.humidity;
                        String humidityStr = context.getString(R.string.humidity) + ": ";
                        String windStr = context.getString(R.string.wind) + ": ";
                        // When the current block has no wind object, the speed stays empty and the
                        // wind rows show only the label.
                        String windSpeed = "";
                        if (locationData.weather.current.wind != null)
                            windSpeed = WeatherFormatter.formatWind(locationData.weather.current.wind, false);
                        String pressureStr = context.getString(R.string.pressure) + ": ";
                        String pressure = WeatherFormatter.formatPressure(locationData.weather.current.pressure);
                        views.setTextViewText(R.id.w_humi, humidityStr + WeatherFormatter.formatHumidity(humidity));
                        views.setTextViewText(R.id.w_humi_s, humidityStr + WeatherFormatter.formatHumidity(humidity));

                        String uvi = locationData.weather.current.uvIndex;
                        String uviStr = context.getString(R.string.uvi) + ": ";
                        views.setTextViewText(R.id.w_uvi, uviStr + WeatherMath.formatFloatString(uvi, "#"));
                        views.setTextViewText(R.id.w_uvi_s, uviStr + WeatherMath.formatFloatString(uvi, "#"));

                        views.setTextViewText(R.id.w_wind, windStr + windSpeed);
                        views.setTextViewText(R.id.w_wind_s, windStr + windSpeed);
                        views.setTextViewText(R.id.w_wind_bs, windStr + windSpeed);
                        views.setTextViewText(R.id.w_pressure, pressureStr + pressure);
                        views.setTextViewText(R.id.w_pressure_s, pressureStr + pressure);

                        // lastUpdate is parsed with the pattern yyyy/MM/dd HH:mm. The label is
                        // built from a "MMM dd " date, a space and the time of day.
                        Date updateDate = TimeFormatter.parseDate(locationData.lastUpdate, "yyyy/MM/dd HH:mm");
                        String updateTime = TimeFormatter.formatTime(updateDate, Prefs.shouldRemoveHourZero());
                        // For right-to-left languages, the time text is re-formatted in the
                        // default locale.
                        if (AppUtils.isRtlLanguage()) updateTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), updateTime, Prefs.shouldRemoveHourZero());
                        // The update date always uses the device default zone, unlike the clock
                        // and date above, which may use the location's zone.
                        String updateStr = TimeFormatter.formatDateWithZone(updateDate, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero()) + " " + updateTime;
                        views.setTextViewText(R.id.w_update_date, updateStr);
                        views.setTextViewText(R.id.w_update_date_s, updateStr);
                        views.setTextViewText(R.id.w_update_date_bs, updateStr);
                        // An empty forecast list makes get(0) throw. The low/high text is then left
                        // unset for this widget.
                        try {
                            views.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));
                            views.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }
            // The taps are wired in a separate try for every widget, so this still happens when
            // the weather block failed. With no saved locations, the index sent is -1.
            try {
                if (Prefs.getPrefInt("location_count") == 0) locationIndex = -1;
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("locationIndex", locationIndex);
                // Using the widget id as the request code keeps each widget's PendingIntent
                // separate. FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the
                // locationIndex sent matches the latest draw.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.w_weather_layout, pendingIntent);

                // The rotate broadcast comes back to this provider carrying the widget id, so only
                // that widget's stored index advances.
                Intent rotateIntent = new Intent();
                rotateIntent.setClass(context, WidgetWeather.class);
                rotateIntent.setAction(AppUtils.rotateCityAction);
                rotateIntent.putExtra("appWidgetId", appWidgetId);
                PendingIntent rotatePendingIntent = PendingIntent.getBroadcast(context,
                        appWidgetId, rotateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // With exactly one location, tapping the city name opens the app just as the
                // weather area does; with zero or several locations it rotates.
                if (Prefs.getPrefInt("location_count") == 1)
                    views.setOnClickPendingIntent(R.id.w_city, pendingIntent);
                else views.setOnClickPendingIntent(R.id.w_city, rotatePendingIntent);

                // The refresh broadcast also comes back to this provider, where the forced-update
                // branch of onReceive reads its locationIndex extra.
                Intent refreshIntent = new Intent();
                refreshIntent.setClass(context, WidgetWeather.class);
                refreshIntent.setAction(AppUtils.enforceWidgetUpdateAction);
                refreshIntent.putExtra("locationIndex", locationIndex);
                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context,
                        appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The refresh targets are the refresh button, the update-date text and, in styles
                // 1, 2 and 4, divider3.
                views.setOnClickPendingIntent(R.id.layout_refresh, refreshPendingIntent);
                views.setOnClickPendingIntent(R.id.w_update_date, refreshPendingIntent);

                if (Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 2 || Prefs.getPrefInt("widget_style") == 4)
                    views.setOnClickPendingIntent(R.id.divider3, refreshPendingIntent);
            } catch (Exception ignored) {}
            // The clone is pushed even if both try blocks failed; the widget then shows whatever
            // the template and the completed steps set.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // Runs once, after updateAppWidget has been called for every widget id.
        recycleBitmaps();
    }

    /**
     * Sets the text colour on the main text views. Styles 1 and 4 skip the update-date and wind
     * views because those styles show the "_bs" versions, which keep their layout colour.
     */
    private static void applyTextColor(RemoteViews views, int textColor) {
        views.setTextColor(R.id.w_city, textColor);
        views.setTextColor(R.id.w_cond, textColor);
        views.setTextColor(R.id.w_feels_like, textColor);
        views.setTextColor(R.id.w_temp, textColor);
        views.setTextColor(R.id.w_humi, textColor);
        views.setTextColor(R.id.w_uvi, textColor);
        views.setTextColor(R.id.w_pressure, textColor);
        views.setTextColor(R.id.w_low_high, textColor);
        views.setTextColor(R.id.w_alarm, textColor);
        views.setTextColor(R.id.w_battery, textColor);
        if (Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4) {
            views.setTextColor(R.id.w_update_date, textColor);
            views.setTextColor(R.id.w_wind, textColor);
        }
    }

    /**
     * Colours the "_s" twins of the views handled by applyTextColor, with the same style 1 and 4
     * exception. When shadows are off, the colour passed is 0 and these twins become transparent.
     */
    private static void applySmallTextColor(RemoteViews views, int secondaryColor) {
        views.setTextColor(R.id.w_city_s, secondaryColor);
        views.setTextColor(R.id.w_cond_s, secondaryColor);
        views.setTextColor(R.id.w_feels_like_s, secondaryColor);
        views.setTextColor(R.id.w_temp_s, secondaryColor);
        views.setTextColor(R.id.w_humi_s, secondaryColor);
        views.setTextColor(R.id.w_uvi_s, secondaryColor);
        views.setTextColor(R.id.w_pressure_s, secondaryColor);
        views.setTextColor(R.id.w_low_high_s, secondaryColor);
        views.setTextColor(R.id.w_alarm_s, secondaryColor);
        views.setTextColor(R.id.w_battery_s, secondaryColor);
        if (Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4) {
            views.setTextColor(R.id.w_update_date_s, secondaryColor);
            views.setTextColor(R.id.w_wind_s, secondaryColor);
        }
    }

    /**
     * Creates each helper only while it is still null. It can therefore run on every broadcast and
     * every updateWidgets call without replacing existing objects.
     */
    private void initHelpers() {
        if (settings == null) settings = Prefs.getInstance();
        if (widgetStore == null) widgetStore = new WeatherRepository();
        if (handler == null) handler = new Handler();
        if (icons == null) icons = new WeatherIconMapper();
        if (networkStatus == null) networkStatus = new NetworkStatus();
        if (refresher == null) refresher = new DataHelper();
        if (conditions == null) conditions = new ResourceLookup();
    }

    /**
     * Recycles and nulls every drawn bitmap field, then asks the VM to collect. An exception stops
     * the remaining releases silently, and the null checks make a repeated call harmless.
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
            if (batteryBitmap != null) {
                batteryBitmap.recycle();
                batteryBitmap = null;
            }
            if (alarmBitmap != null) {
                alarmBitmap.recycle();
                alarmBitmap = null;
            }
            if (myLocBitmap != null) {
                myLocBitmap.recycle();
                myLocBitmap = null;
            }
            if (refreshBitmap != null) {
                refreshBitmap.recycle();
                refreshBitmap = null;
            }
            System.gc();
        } catch (Exception ignored) {}
    }

    /**
     * Dispatches on the intent action through independent if blocks. super.onReceive runs first,
     * so framework callbacks such as onUpdate happen before initHelpers here. Every branch that
     * redraws queues the work on the Handler and covers all widget ids of this provider, not only
     * ids named in the intent.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        initHelpers();
        // Handles system update requests, time changes and device unlock.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // A showProgress extra equal to 1 clears the flag. This ends the progress display on
            // the redraw below and lets the next forced refresh through.
            if (intent.hasExtra("showProgress") && intent.getIntExtra("showProgress", 1) == 1)
                showProgress = false;

            // With no saved locations, a system update also requests a forced update, which this
            // receiver handles in its own branch.
            if (Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
                context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));

            handler.post(new Runnable() {
                public void run() {
                    try {
                        ComponentName thisWidget = new ComponentName(context, WidgetWeather.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (appWidgetIds.length != 0) updateWidgets(context, showProgress, appWidgetIds, appWidgetManager);
                    } catch (Exception ignored) {}
                }
            });
        }
        // The wakeup action redraws every widget and then checks the listener service.
        if (intent.getAction().equals(AppUtils.wakeupAction)) {
            /**
             *  更新Widget
             */
            handler.post(new Runnable() {
                public void run() {
                    try {
                        ComponentName thisWidget = new ComponentName(context, WidgetWeather.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (appWidgetIds.length != 0) updateWidgets(context, showProgress, appWidgetIds, appWidgetManager);
                    } catch (Exception ignored) {}
                }
            });
            /**
             *  AWListenerService 未运行时启动它
             */
            handler.post(new Runnable() {
                public void run() {
                    try {
                        // The check reads the static wearServiceStarted flag, and the service is
                        // started through the application context.
                        if (!AppUtils.wearServiceStarted) {
                            Log.w("Service_Wear", "isNotRunning");
                            Intent intent = new Intent(AppRef.getAppContext(), AWListenerService.class);
                            AppRef.getAppContext().startService(intent);
                        }
                    } catch (Exception ignored){}
                }
            });
        }
        // Rotation needs the widget id extra; an intent without it does nothing.
        if (intent.getAction().equals(AppUtils.rotateCityAction)) {
            if (intent.hasExtra("appWidgetId")) {
                final int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
                handler.post(new Runnable() {
                    public void run() {
                        // The next index wraps around: with three locations it goes 0→1→2→0, and
                        // with one or zero locations it stays 0. A widget without a record gets
                        // one pointing at index 1. The stored index is written before the redraw,
                        // which reads it back for each widget.
                        TimeRange instance = widgetStore.getWidgetInstance(appWidgetId);
                        locationIndex = 0;
                        int locCount = settings.getPrefInt("location_count");
                        if (instance != null) {
                            locationIndex = instance.endMinutes;
                            locationIndex = locationIndex >= locCount - 1 ?
                                    0 : locationIndex + 1;
                            instance.endMinutes = locationIndex;
                            widgetStore.updateWidgetInstance(instance);
                        } else {
                            TimeRange newInstance = new TimeRange();
                            newInstance.endMinutes = 1;
                            newInstance.startMinutes = appWidgetId;
                            widgetStore.createWidgetInstance(newInstance);
                        }
                        try {
                            ComponentName thisWidget = new ComponentName(context, WidgetWeather.class);
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                            if (appWidgetIds.length != 0) updateWidgets(context, showProgress, appWidgetIds, appWidgetManager);
                        } catch (Exception ignored) {}
                    }
                });
            }
        }
        if (intent.getAction().equals(AppUtils.enforceWidgetUpdateAction)) {
            // While a forced refresh is marked in progress, any further request returns at once.
            if (showProgress) return;
            // The index from the extra, or -1, is only a starting value; updateWidgets overwrites
            // it for each widget when locations exist.
            locationIndex = intent.getIntExtra("locationIndex", -1);
            handler.post(new Runnable() {
                public void run() {
                    // The flag is set before the redraw so the progress bar appears. Afterwards a
                    // service update broadcast is sent with locationIndex -1, whatever the
                    // incoming extra was.
                    WidgetWeather.showProgress = true;
                    try {
                        ComponentName thisWidget = new ComponentName(context, WidgetWeather.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (appWidgetIds.length != 0) updateWidgets(context, showProgress, appWidgetIds, appWidgetManager);
                    } catch (Exception ignored) {}
                    context.sendBroadcast(new Intent(AppUtils.enforceServiceUpdateAction).putExtra("locationIndex", -1));
                }
            });
        }
    }

    /**
     * Framework update path: redraws the given ids with the current flag value, swallowing any
     * exception so that super.onUpdate still runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            updateWidgets(context, showProgress, appWidgetIds, appWidgetManager);
        } catch (Exception ignored) {}
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
