/*
 * Renders a home-screen weather and clock widget for every instance of this provider, and redraws
 * it when the broadcasts it handles arrive. Each path through onReceive or onUpdate ends in
 * updateWidgets. That method builds one RemoteViews holding the style, visibility, colors and
 * click targets shared by all instances, then clones it per widget id, fills in that widget's
 * location, clock, date and current weather, and pushes it through AppWidgetManager. The location
 * a widget shows is kept per widget id in TimeRange records from WeatherRepository, where
 * endMinutes holds the location index and startMinutes the widget id. The static progressShown
 * flag is shared across receiver instances: a forced refresh sets it and draws the spinner, and
 * only an update broadcast whose showProgress extra equals 1 clears it.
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
import com.drabeto.weather.controller.WeatherMath;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetWeather5x2 extends AppWidgetProvider {

    /**
     * Static so it survives across the separate provider instances the system may create per
     * broadcast. It is set in the enforced-update runnable and cleared only in the
     * update/time/user-present branch of onReceive. While it is true, further enforced updates are
     * ignored and every redraw shows the progress bar instead of the refresh icon.
     */
    private static boolean progressShown = false;
    private Prefs settings;
    /**
     * Source of the per-widget TimeRange records, the stored locations and their daily forecasts;
     * created lazily in initHelpers.
     */
    private WeatherRepository locationStore;
    /**
     * Created in initHelpers on the thread running onReceive, so the Runnables posted to it run
     * later on that same looper, after onReceive has returned.
     */
    private Handler handler;
    private WeatherIconMapper weatherIcons;
    private NetworkStatus networkStatus;
    /**
     * Reassigned on every update: first to the shared base layout, then to a fresh clone for each
     * widget id inside the loop.
     */
    private RemoteViews views;
    private ResourceLookup conditionText;
    private CityWeather weather;
    /**
     * Shared between onReceive and updateWidgets. updateWidgets overwrites it for each widget from
     * that widget's stored record, or sets it to -1 when no locations exist, before it is written
     * into click intents.
     */
    private int locationIndex = 0;
    private List<DailyForecast> forecasts;
    private DataHelper dataHelper;
    /**
     * Fields rather than locals so recycleBitmaps can release them after the update. The clock,
     * date and AM/PM fields are reassigned per widget, while the other four are created once per
     * update and shared by every clone.
     */
    private Bitmap clockBitmap, dateBitmap, ampmBitmap, batteryBitmap, alarmBitmap, myLocBitmap, refreshBitmap;

    /**
     * Builds and pushes the widget views for all given ids. It must run after initHelpers, which
     * it calls itself, because it reads locationStore. Shared styling comes first so each
     * per-widget clone starts from it. Any exception while filling one widget's weather data is
     * caught inside the loop, so that widget still receives the click intents and an
     * updateAppWidget call.
     */
    @SuppressLint("DefaultLocale")
    private void updateWidgets(final Context context,
                               boolean showProgress, int[] appWidgetIds, AppWidgetManager appWidgetManager) {

        int textColor;
        // Stays 0 when text shadow is disabled; as an ARGB color int 0 is fully transparent, so
        // the _s text views and the drawn bitmaps get no visible shadow.
        int textShadowColor = 0;

        // Must run before anything below uses locationStore, and also covers the direct call from
        // onUpdate, which does not go through onReceive.
        initHelpers();

        textColor = Prefs.getTextColor();
        if (Prefs.shouldEnableTextShadow()) {
            textShadowColor = Prefs.getTextShadowColor();
        }

        // The fixed-height preference only swaps the layout file; both layouts are addressed with
        // the same view ids below.
        if (Prefs.isFixedWidgetHeight()) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_nx2_fixed);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_nx2);
        }

        // Each case sets the background drawable and which divider, separator line and footer
        // variant is shown. Any value outside 0 to 5 leaves the layout's defaults untouched. The
        // update-date and wind visibilities set here are re-decided later by the show-date and
        // show-wind preferences, using the same rule that styles 1 and 4 use the _bs variants.
        switch (Prefs.getPrefInt("widget_style")) {
            // Style 0 clears every background resource and hides dividers and separator lines, so
            // only text and bitmaps remain.
            case 0 :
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
            // Style 1 uses separate mid and footer backgrounds. It switches the update date and
            // wind to their _bs views, which applyTextColor deliberately leaves uncolored, and
            // uses the stock refresh drawable instead of a tinted bitmap.
            case 1 :
                views.setInt(R.id.TopView, "setBackgroundResource",
                        R.drawable.widget_background_s1);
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
                views.setInt(R.id.w_mid_layout, "setBackgroundResource",
                        R.drawable.mid_widget_background);
                views.setInt(R.id.w_footer, "setBackgroundResource",
                        R.drawable.widget_footer);
                views.setImageViewResource(R.id.img_refresh,
                        R.drawable.ic_action_refresh);
                break;
            // Style 2 shares the style-2 background and shows the first two separator lines;
            // sep_line_2 is hidden again later when the footer is hidden.
            case 2 :
                views.setInt(R.id.TopView, "setBackgroundResource",
                        R.drawable.widget_background_s2);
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
            // Style 3 uses the same top background as style 2 but keeps every divider and
            // separator invisible rather than gone, so their space in the layout is kept.
            case 3 :
                views.setInt(R.id.TopView, "setBackgroundResource",
                        R.drawable.widget_background_s2);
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
            // Style 4 mirrors style 1's _bs footer and stock refresh icon but uses the clock
            // background on the middle section and shows sep_line_4, the only style that does.
            case 4 :
                views.setInt(R.id.TopView, "setBackgroundResource",
                        R.drawable.widget_background_s2);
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
                views.setInt(R.id.w_mid_layout, "setBackgroundResource",
                        R.drawable.clock_bg_style_4);
                views.setInt(R.id.w_footer, "setBackgroundResource",
                        R.drawable.widget_footer);
                views.setImageViewResource(R.id.img_refresh,
                        R.drawable.ic_action_refresh);
                break;
            // Style 5 is the only style that paints TopView with a plain color from preferences
            // instead of a drawable resource.
            case 5 :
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
                views.setInt(R.id.TopView, "setBackgroundColor",
                        Prefs.getWidgetBgColor());
                break;
        }

        // Main text views get the text color; applySmallTextColor gives the _s views the shadow
        // color computed above.
        applyTextColor(views, textColor);
        applySmallTextColor(views, textShadowColor);

        // set intents

        String clock_package, clock_class, cal_package, cal_class;
        Intent launchClock, launchCal;

        // The clock and calendar targets are looked up only when a stored package or class is
        // empty, so a found app is cached in preferences and reused on later updates.
        if (Prefs.getPrefString("clock_package", "").equals("")
                || Prefs.getPrefString("clock_class", "").equals("")) {

            // Row 0 of the result supplies column 1 as the package and column 2 as the class. When
            // null is returned the preferences stay empty and the intent below is built with empty
            // names.
            String clockInfo[][] = AppUtils
                    .findClockApp();

            if (clockInfo != null) {
                Prefs.setPrefString("clock_package", clockInfo[0][1]);
                Prefs.setPrefString("clock_class", clockInfo[0][2]);
            }
        }

        if (Prefs.getPrefString("cal_package", "").equals("")
                || Prefs.getPrefString("cal_class", "").equals("")) {

            String calendarInfo[][] = AppUtils
                    .findCalendarApp();

            if (calendarInfo != null) {
                Prefs.setPrefString("cal_package", calendarInfo[0][1]);
                Prefs.setPrefString("cal_class", calendarInfo[0][2]);
            }
        }

        // Read back from preferences rather than from clockInfo, so the same code path covers both
        // a freshly found app and one cached on an earlier update.
        clock_package = Prefs.getPrefString("clock_package", "");
        clock_class = Prefs.getPrefString("clock_class", "");
        launchClock = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
                        new ComponentName(clock_package, clock_class));
        // Clock and calendar both use request code 0 but differ in their component, so the system
        // keeps them as two distinct pending intents.
        PendingIntent clockPi = PendingIntent.getActivity(context, 0,
                launchClock, 0);

        cal_package = Prefs.getPrefString("cal_package", "");
        cal_class = Prefs.getPrefString("cal_class", "");
        launchCal = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
                        new ComponentName(cal_package, cal_class));
        PendingIntent calPi = PendingIntent.getActivity(context, 0,
                launchCal, 0);

        // The clock image, AM/PM image and alarm text all open the clock app; only the date image
        // opens the calendar.
        views.setOnClickPendingIntent(R.id.img_clock, clockPi);
        views.setOnClickPendingIntent(R.id.img_ampm, clockPi);
        views.setOnClickPendingIntent(R.id.w_alarm, clockPi);
        views.setOnClickPendingIntent(R.id.img_date, calPi);

        // decide what to show and what not

        if (Prefs.shouldShowHumidity()) {
            // Humidity, UV index, pressure and feels-like are plain on/off toggles, with no
            // style-dependent variant.
            views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_humi_f, View.GONE);
        }

        if (Prefs.shouldShowUvi()) {
            views.setViewVisibility(R.id.w_uvi_f, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_uvi_f, View.GONE);
        }

        if (Prefs.shouldShowPressure()) {
            views.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_pressure_f, View.GONE);
        }

        // When the date is on, styles 1 and 4 use the _bs update-date view and all others the _f
        // view, matching the split in the style switch above.
        if (Prefs.shouldShowDate()) {

            if (Prefs.getPrefInt("widget_style") == 1
                    || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_f, View.GONE);
            } else {
                views.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
            }

            // Only styles 1, 2 and 4 make divider3 follow the date setting; styles 0, 3 and 5 keep
            // it invisible as set in the switch.
            if (Prefs.getPrefInt("widget_style") == 1
                    || Prefs.getPrefInt("widget_style") == 2
                    || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.divider3, View.VISIBLE);
            }
            // The refresh control is shown or hidden together with the update date.
            views.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_update_date_f, View.GONE);
            views.setViewVisibility(R.id.w_update_date_bs, View.GONE);
            if (Prefs.getPrefInt("widget_style") == 1
                    || Prefs.getPrefInt("widget_style") == 2
                    || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.divider3, View.INVISIBLE);
            }
            views.setViewVisibility(R.id.layout_refresh, View.GONE);
        }

        // Wind follows the same style split as the date: the _bs view for styles 1 and 4, the _f
        // view otherwise.
        if (Prefs.shouldShowWind()) {
            if (Prefs.getPrefInt("widget_style") == 1
                    || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_f, View.GONE);
            } else {
                views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                views.setViewVisibility(R.id.w_wind_bs, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.w_wind_f, View.GONE);
            views.setViewVisibility(R.id.w_wind_bs, View.GONE);
        }

        if (Prefs.shouldShowFeelsLike()) {
            views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
        }

        // The footer only carries the update date and wind, so with both off it is removed and
        // spacer_view takes its place. Style 2 also drops sep_line_2, which sits next to the
        // footer.
        if (!Prefs.shouldShowWind() && !Prefs.shouldShowDate()) {
            views.setViewVisibility(R.id.w_footer, View.GONE);
            views.setViewVisibility(R.id.spacer_view, View.VISIBLE);
            if (Prefs.getPrefInt("widget_style") == 2) {
                views.setViewVisibility(R.id.sep_line_2, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.w_footer, View.VISIBLE);
            views.setViewVisibility(R.id.spacer_view, View.GONE);
            if (Prefs.getPrefInt("widget_style") == 2) {
                views.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
            }

        }

        // For styles 1, 2 and 4 the first divider follows the high/low setting, becoming GONE
        // rather than INVISIBLE when high/low is hidden so the row closes up.
        if (Prefs.shouldShowHighLow()) {
            views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
            if (Prefs.getPrefInt("widget_style") == 1
                    || Prefs.getPrefInt("widget_style") == 2
                    || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.divider, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.w_low_high_f, View.GONE);
            if (Prefs.getPrefInt("widget_style") == 1
                    || Prefs.getPrefInt("widget_style") == 2
                    || Prefs.getPrefInt("widget_style") == 4) {
                views.setViewVisibility(R.id.divider, View.GONE);
            }
        }

        // The progress bar and refresh icon swap places, so exactly one of them is visible.
        if (showProgress) {
            views.setViewVisibility(R.id.p_bar, View.VISIBLE);
            views.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.p_bar, View.INVISIBLE);
            views.setViewVisibility(R.id.img_refresh, View.VISIBLE);
        }

        // An empty or null result hides the alarm icon and text below, just as the show-alarm
        // preference does.
        String nextAlarm = TimeFormatter.getNextAlarmText(context);

        // Drawn in the text color under a cache name passed to BitmapUtils. It is created once per
        // update and shared by every widget clone, and its visibility is chosen per widget later.
        myLocBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                "my_loc.awc", R.drawable.my_loc_light_small,
                Prefs.getTextColor());
        views.setImageViewBitmap(R.id.my_loc_img, myLocBitmap);

        // Styles 1 and 4 already set the stock refresh drawable in the switch, so only the other
        // styles get a text-colored refresh bitmap.
        if (Prefs.getPrefInt("widget_style") != 1
                && Prefs.getPrefInt("widget_style") != 4) {
            refreshBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                    "refresh.awc", R.drawable.ic_action_refresh_w,
                    Prefs.getTextColor());
            views.setImageViewBitmap(R.id.img_refresh, refreshBitmap);
        }

        // The tinted alarm bitmap is always loaded, even when the alarm row is hidden below.
        alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                "alarm.awc", R.drawable.alarm, Prefs.getTextColor());
        views.setImageViewBitmap(R.id.img_alarm, alarmBitmap);

        // Both alarm text views get the same upper-cased text; only their colors differ.
        if (nextAlarm != null && !nextAlarm.equals("")
                && Prefs.shouldDisplayAlarm()) {

            views.setViewVisibility(R.id.img_alarm, View.VISIBLE);
            views.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
            views.setTextViewText(R.id.w_alarm, nextAlarm.toUpperCase());
            views.setTextViewText(R.id.w_alarm_s, nextAlarm.toUpperCase());

        } else {
            views.setViewVisibility(R.id.img_alarm, View.GONE);
            views.setViewVisibility(R.id.w_alarm_f, View.GONE);
        }

        // Both battery text views show the stored battery_level with a percent sign.
        if (Prefs.shouldDisplayBattery()) {

            views.setViewVisibility(R.id.img_battery, View.VISIBLE);
            views.setViewVisibility(R.id.w_battery_f, View.VISIBLE);

            // The level is bucketed in steps of ten to pick one of ten icons. For example 35
            // matches the 30 to 39 branch and uses battery3, any value below 10 (including
            // negatives) uses battery, and 90 or more falls through to battery9.
            if (Prefs.getPrefInt("battery_level") < 10) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat1.awc", R.drawable.battery,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 10
                    && Prefs.getPrefInt("battery_level") < 20) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat2.awc", R.drawable.battery1,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 20
                    && Prefs.getPrefInt("battery_level") < 30) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat3.awc", R.drawable.battery2,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 30
                    && Prefs.getPrefInt("battery_level") < 40) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat4.awc", R.drawable.battery3,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 40
                    && Prefs.getPrefInt("battery_level") < 50) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat5.awc", R.drawable.battery4,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 50
                    && Prefs.getPrefInt("battery_level") < 60) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat6.awc", R.drawable.battery5,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 60
                    && Prefs.getPrefInt("battery_level") < 70) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat7.awc", R.drawable.battery6,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 70
                    && Prefs.getPrefInt("battery_level") < 80) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat8.awc", R.drawable.battery7,
                        Prefs.getTextColor());
            } else if (Prefs.getPrefInt("battery_level") >= 80
                    && Prefs.getPrefInt("battery_level") < 90) {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat9.awc", R.drawable.battery8,
                        Prefs.getTextColor());
            } else {
                batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
                        "bat10.awc", R.drawable.battery9,
                        Prefs.getTextColor());
            }

            views.setImageViewBitmap(R.id.img_battery, batteryBitmap);

            views.setTextViewText(R.id.w_battery, String.valueOf(Prefs
                    .getPrefInt("battery_level")) + "%");
            views.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs
                    .getPrefInt("battery_level")) + "%");

        } else {
            views.setViewVisibility(R.id.img_battery, View.GONE);
            views.setViewVisibility(R.id.w_battery_f, View.GONE);
        }

        // End of set layout

        // Each widget starts from the shared style and click setup, never from another
        // widget's texts and icons.
        RemoteViews baseViews = views;
        // One pass per widget id: clone the shared views, fill in that widget's location data,
        // attach its per-widget click intents, then push it.
        for (int widgetId : appWidgetIds) {
            // The clone keeps texts and bitmaps set for one widget from leaking into the next,
            // since every widget writes into the same view ids.
            views = baseViews.clone();
            // With no stored locations the whole weather block is skipped and the widget keeps
            // only the shared styling and its click intents.
            if (Prefs.getPrefInt("location_count") > 0) {
                try {
                    TimeRange widgetLocation;

                    // Set correct location

                    widgetLocation = locationStore
                            .getWidgetInstance(widgetId);
                    // A stored record supplies this widget's location index through endMinutes.
                    if (widgetLocation != null) {
                        locationIndex = widgetLocation.endMinutes;
                        // Guards against an index left over after locations were removed: with 2
                        // locations, a stored 3 becomes 0. The corrected value is written onto the
                        // returned record object.
                        if (locationIndex > Prefs
                                .getPrefInt("location_count") - 1) {
                            locationIndex = 0;
                            widgetLocation.endMinutes = locationIndex;
                        }
                    } else {
                        // A widget seen for the first time gets a new record pointing at location
                        // 0, with its widget id in startMinutes, stored through
                        // createWidgetInstance.
                        widgetLocation = new TimeRange();
                        locationIndex = 0;
                        widgetLocation.endMinutes = 0;
                        widgetLocation.startMinutes = widgetId;
                        WeatherRepository
                                .createWidgetInstance(widgetLocation);
                    }

                    // Show data for each widget location

                    if (Prefs.getPrefInt("location_count") > 0) {

                        // If this lookup returns null, the next field access throws and the outer
                        // catch skips the rest of this widget's data, while the click intents are
                        // still attached.
                        weather = locationStore
                                .getLocationByIndex(locationIndex);

                        // Index 0 is the slot that gets the my-location marker when
                        // device-location lookup is enabled; every other index hides it.
                        if (locationIndex == 0
                                && Prefs.shouldGetMyLocation()) {
                            views.setViewVisibility(R.id.my_loc_img,
                                    View.VISIBLE);
                        } else {
                            views.setViewVisibility(R.id.my_loc_img, View.GONE);
                        }

                        // Set time and date

                        TimeZone tz = TimeZone.getDefault();
                        // The rawOffset and dstOffset strings are passed to TimeZoneUtils only
                        // when the clock should follow the shown location. This variable is reused
                        // afterwards for the formatted time and date strings.
                        String lastUpdate = weather.weather.current.rawOffset;

                        String tzCode = weather.weather.current.dstOffset;

                        // Location 0 and the local-time-off case both keep the device's default
                        // zone.
                        if (locationIndex > 0
                                && Prefs.shouldDisplayLocaltime()) {
                            tz = TimeZoneUtils.getTimeZone(lastUpdate, tzCode);
                        }

                        // The result is split on its first space when it is long enough to carry
                        // an AM/PM suffix.
                        lastUpdate = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tz);

                        // A string of six or more characters is taken as time plus marker, so a
                        // value such as "9:05 PM" gives hour "9:05" and ampm "PM". Shorter strings
                        // such as "21:05" go to the else branch and are drawn whole with the AM/PM
                        // area hidden. A long string without a space makes the index 1 lookup
                        // throw, which the outer catch absorbs.
                        if (lastUpdate.length() >= 6) {
                            String hour = lastUpdate.split(" ")[0];
                            String ampm = lastUpdate.split(" ")[1];

                            // With the KaushanScript font, a four-character hour such as "9:05"
                            // gets a trailing space before drawing; other fonts and lengths are
                            // drawn unchanged.
                            if (Prefs.getWidgetFont().contains(
                                    "KaushanScript")
                                    && hour.length() == 4) {
                                hour = hour + " ";
                            }

                            // The clock is drawn into a bitmap rather than set as text so the
                            // chosen font, color and shadow can be applied inside the widget.
                            clockBitmap = BitmapUtils.drawTextBitmap(
                                    hour, Prefs.getWidgetFont(),
                                    textColor, textShadowColor,
                                    Prefs.getClockFontSize());

                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);

                            if (Prefs.shouldShowAmPm()) {
                                // The marker uses half the clock size with integer division, so a
                                // size of 75 draws it at 37.
                                ampmBitmap = BitmapUtils.drawTextBitmap(
                                        ampm, Prefs.getWidgetFont(),
                                        textColor, textShadowColor,
                                        Prefs.getClockFontSize() / 2);
                                views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                                views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                            } else {
                                views.setViewVisibility(R.id.layout_ampm, View.GONE);
                            }

                        } else {

                            // Same KaushanScript padding as the split branch, applied to the whole
                            // unsplit time string.
                            if (Prefs.getWidgetFont().contains(
                                    "KaushanScript")
                                    && lastUpdate.length() == 4) {
                                lastUpdate = lastUpdate + " ";
                            }

                            clockBitmap = BitmapUtils.drawTextBitmap(
                                    lastUpdate, Prefs.getWidgetFont(),
                                    textColor, textShadowColor,
                                    Prefs.getClockFontSize());

                            views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                            views.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }

                        // Today's date is formatted in the same zone as the clock, so a location
                        // shown in its local time also shows its local date.
                        lastUpdate = TimeFormatter.formatDateWithZone(new Date(),
                                Prefs.getDateFormat(), tz, Prefs.shouldRemoveHourZero());
                        // KaushanScript gets a leading space on the date, while the clock above
                        // gets a trailing one.
                        if (Prefs.getWidgetFont().contains(
                                "KaushanScript")) {
                            lastUpdate = " " + lastUpdate;
                        }

                        // The week number comes from a Calendar in the chosen zone and the default
                        // locale, so the locale's first-day-of-week rules decide it.
                        String weekOfYear = String.valueOf(Calendar
                                .getInstance(tz).get(Calendar.WEEK_OF_YEAR));

                        // With the week shown, a date such as "Mon 12" becomes "Mon 12 / 7".
                        if (Prefs.shouldShowWeek()) {
                            lastUpdate += " / " + weekOfYear;
                        }

                        // The date bitmap always uses size 24, independent of the clock font size
                        // setting.
                        dateBitmap = BitmapUtils.drawTextBitmap(lastUpdate,
                                Prefs.getWidgetFont(), textColor,
                                textShadowColor, 24);

                        views.setImageViewBitmap(R.id.img_date, dateBitmap);

                        // Loaded before the texts below but only read in the high/low block at the
                        // end.
                        forecasts = locationStore.getDayForecasts(weather.id);

                        views.setTextViewText(R.id.w_city, weather.name);
                        views.setTextViewText(R.id.w_city_s, weather.name);

                        // The text label uses the condition with its day/night part stripped,
                        // while the icon lookup below receives the full condition.
                        String cond = WeatherIconMapper.stripDayNight(weather.weather.current.condition);
                        views.setTextViewText(R.id.w_cond,
                                ResourceLookup.getLocalizedString(cond));
                        views.setTextViewText(R.id.w_cond_s,
                                ResourceLookup.getLocalizedString(cond));

                        // The icon depends on the condition, the location's coordinates for the
                        // CURRENT forecast type, and the selected provider; the three "void"
                        // arguments and true are passed as they stand.
                        int image = WeatherIconMapper
                                .getIconResId(weather.weather.current.condition,
                                        new Place(weather.latitude,
                                                weather.longitude),
                                        WeatherIconMapper.ForecastType.CURRENT,
                                        Prefs.getWeatherProvider(),
                                        "void", "void",
                                        "void", true);

                        // Icon set 0 uses img_weather and any other set img_weather_dark; the
                        // unused view is set to GONE so only one icon occupies the slot.
                        if (Prefs.getThemeIconSet() == 0) {
                            views.setViewVisibility(R.id.img_weather, View.VISIBLE);
                            views.setViewVisibility(R.id.img_weather_dark,
                                    View.GONE);
                            views.setImageViewResource(R.id.img_weather, image);
                        } else {
                            views.setViewVisibility(R.id.img_weather, View.GONE);
                            views.setViewVisibility(R.id.img_weather_dark,
                                    View.VISIBLE);
                            views.setImageViewResource(R.id.img_weather_dark, image);
                        }

                        // Each value is written to both the main view and its _s twin, which
                        // differ only in the color assigned earlier.
                        views.setTextViewText(R.id.w_temp,
                                WeatherFormatter.formatTemperature(weather.weather.current));
                        views.setTextViewText(R.id.w_temp_s,
                                WeatherFormatter.formatTemperature(weather.weather.current));
                        // Feels-like text is the localized label, a space, and the secondary
                        // temperature format.
                        views.setTextViewText(R.id.w_feels_like,
                                context.getString(R.string.feel_like) + " "
                                        + WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
                        views.setTextViewText(R.id.w_feels_like_s,
                                context.getString(R.string.feel_like) + " "
                                        + WeatherFormatter.formatTemperatureSecondary(weather.weather.current));

                        // Humidity is formatted through WeatherFormatter; wind stays an empty
                        // string when the current data has no wind object, so only the prefix is
                        // shown.
                        String humiText = weather.weather.current.humidity;
                        String humiPrefix = context.getString(R.string.humidity) + ": ";
                        String windText = "";
                        String windPrefix = context.getString(R.string.wind) + ": ";
                        String pressurePrefix = context.getString(R.string.pressure) + ": ";

                        if (weather.weather.current.wind != null) {
                            windText = WeatherFormatter.formatWind(
                                    weather.weather.current.wind, false);
                        }
                        // Pressure has no null check here, unlike wind.
                        String pressureText = WeatherFormatter.formatPressure(weather.weather.current.pressure);

                        views.setTextViewText(R.id.w_humi,
                                humiPrefix + WeatherFormatter.formatHumidity(humiText));
                        views.setTextViewText(R.id.w_humi_s,
                                humiPrefix + WeatherFormatter.formatHumidity(humiText));

                        // The UV index string is reformatted with the pattern "#", so it shows no
                        // decimal places.
                        String uvi = weather.weather.current.uvIndex;
                        String uviPrefix = context.getString(R.string.uvi) + ": ";
                        views.setTextViewText(R.id.w_uvi,
                                uviPrefix + WeatherMath.formatFloatString(uvi, "#"));
                        views.setTextViewText(R.id.w_uvi_s,
                                uviPrefix + WeatherMath.formatFloatString(uvi, "#"));

                        views.setTextViewText(R.id.w_wind, windPrefix
                                + windText);
                        views.setTextViewText(R.id.w_wind_s,
                                windPrefix + windText);

                        // The _bs wind view gets only text; it has no _s twin to fill.
                        views.setTextViewText(R.id.w_wind_bs, windPrefix
                                + windText);

                        views.setTextViewText(R.id.w_pressure, pressurePrefix
                                + pressureText);
                        views.setTextViewText(R.id.w_pressure_s,
                                pressurePrefix + pressureText);

                        // last update date and time
                        Date d = TimeFormatter.parseDate(weather.lastUpdate, "yyyy/MM/dd HH:mm");
                        // The stored last-update value is parsed with the pattern "yyyy/MM/dd
                        // HH:mm" and formatted as a time of day, then shown in the device's
                        // default zone, not the location's.
                        String date = TimeFormatter.formatTime(d, Prefs.shouldRemoveHourZero());

                        // For right-to-left languages the already formatted time is passed through
                        // a locale-aware formatter before the date is prepended.
                        if (AppUtils.isRtlLanguage()) {
                            date = TimeFormatter.formatTimeParsedLocale(
                                    Locale.getDefault(),
                                    date, Prefs.shouldRemoveHourZero());
                        }

                        // Prepends the month and day; the pattern's trailing space plus the added
                        // " " leave two spaces before the time.
                        date = TimeFormatter.formatDateWithZone(d,
                                "MMM dd ", TimeZone.getDefault(),
                                Prefs.shouldRemoveHourZero()) + " " + date;

                        // All three update-date views get the same text, so whichever variant the
                        // style shows is filled.
                        views.setTextViewText(R.id.w_update_date, date);
                        views.setTextViewText(R.id.w_update_date_s, date);
                        views.setTextViewText(R.id.w_update_date_bs, date);

                        // The first forecast entry supplies today's low and high. If the list is
                        // empty or missing, the exception stops here, so the rest of this widget
                        // still updates. The low/high labels are then left unset for this
                        // widget.
                        try {
                            views.setTextViewText(R.id.w_low_high,
                                    WeatherFormatter
                                            .formatTemperatureRange(forecasts.get(0)));
                            views.setTextViewText(R.id.w_low_high_s,
                                    WeatherFormatter
                                            .formatTemperatureRange(forecasts.get(0)));
                        } catch (Exception e) {

                        }

                        // End of show for each widget location

                    }

                } catch (Exception e) {
                }
            }

            try {

                // With no locations, -1 is placed in the click intents below instead of a leftover
                // index.
                if (Prefs.getPrefInt("location_count") == 0) {
                    locationIndex = -1;
                }

                // Opens the main activity at this widget's location index. Using widgetId as the
                // request code keeps each widget's pending intent separate, since
                // FLAG_UPDATE_CURRENT would otherwise overwrite one widget's extras with
                // another's.
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("locationIndex", locationIndex);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, widgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.w_weather_layout,
                        pendingIntent);

                // The rotate broadcast targets this provider explicitly and carries the widget id
                // under EXTRA_APPWIDGET_ID, whose value "appWidgetId" is the extra onReceive
                // checks for.
                intent = new Intent();
                intent.setClass(context, WidgetWeather5x2.class);
                intent.setAction(AppUtils.rotateCityAction);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // It shares request code widgetId with the refresh broadcast below, but the two
                // intents differ in action, so the system keeps them as separate pending intents.
                PendingIntent rotatePendingIntent = PendingIntent.getBroadcast(context, widgetId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // With a single location there is nothing to rotate to, so tapping the city opens
                // the app like the weather area does; otherwise it advances this widget's
                // location.
                if (Prefs.getPrefInt("location_count") == 1) {
                    views.setOnClickPendingIntent(R.id.w_city, pendingIntent);
                } else {
                    views.setOnClickPendingIntent(R.id.w_city, rotatePendingIntent);
                }

                // The refresh broadcast carries the current index. It is bound to the refresh
                // area, the update-date text and, for styles 1, 2 and 4, divider3.
                intent = new Intent();
                intent.setClass(context, WidgetWeather5x2.class);
                intent.setAction(AppUtils.enforceWidgetUpdateAction);
                intent.putExtra("locationIndex", locationIndex);
                pendingIntent = PendingIntent.getBroadcast(context, widgetId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.layout_refresh,
                        pendingIntent);
                views.setOnClickPendingIntent(R.id.w_update_date, pendingIntent);

                if (Prefs.getPrefInt("widget_style") == 1
                        || Prefs.getPrefInt("widget_style") == 2
                        || Prefs.getPrefInt("widget_style") == 4) {
                    views.setOnClickPendingIntent(R.id.divider3, pendingIntent);
                }

            } catch (Exception e) {
            }

            // Runs for every widget id even when filling in its data threw, so each widget still
            // receives its styling and click targets.
            appWidgetManager.updateAppWidget(widgetId, views);

        }

        // Runs after every updateAppWidget call, so bitmaps are released only after all widgets
        // have been handed their views.
        recycleBitmaps();
    }

    /**
     * Applies the main text color to the main text views of the layout. Styles 1 and 4 skip the
     * update-date and wind views because those styles show the _bs variants, which keep their
     * layout colors.
     */
    private static void applyTextColor(RemoteViews rv, int color) {
        rv.setTextColor(R.id.w_city, color);
        rv.setTextColor(R.id.w_cond, color);
        rv.setTextColor(R.id.w_feels_like, color);
        rv.setTextColor(R.id.w_temp, color);
        rv.setTextColor(R.id.w_humi, color);
        rv.setTextColor(R.id.w_uvi, color);
        rv.setTextColor(R.id.w_pressure, color);
        rv.setTextColor(R.id.w_low_high, color);
        rv.setTextColor(R.id.w_alarm, color);
        rv.setTextColor(R.id.w_battery, color);

        if (Prefs.getPrefInt("widget_style") != 1
                && Prefs.getPrefInt("widget_style") != 4) {
            rv.setTextColor(R.id.w_update_date, color);
            rv.setTextColor(R.id.w_wind, color);
        }
    }

    /**
     * Same view set as applyTextColor but for the _s twins, called with the shadow color, which is
     * 0 when shadow is off.
     */
    private static void applySmallTextColor(RemoteViews rv, int color) {
        rv.setTextColor(R.id.w_city_s, color);
        rv.setTextColor(R.id.w_cond_s, color);
        rv.setTextColor(R.id.w_feels_like_s, color);
        rv.setTextColor(R.id.w_temp_s, color);
        rv.setTextColor(R.id.w_humi_s, color);
        rv.setTextColor(R.id.w_uvi_s, color);
        rv.setTextColor(R.id.w_pressure_s, color);
        rv.setTextColor(R.id.w_low_high_s, color);
        rv.setTextColor(R.id.w_alarm_s, color);
        rv.setTextColor(R.id.w_battery_s, color);

        // The same style 1 and 4 exclusion as in applyTextColor, applied to the _s update-date and
        // wind views.
        if (Prefs.getPrefInt("widget_style") != 1
                && Prefs.getPrefInt("widget_style") != 4) {
            rv.setTextColor(R.id.w_update_date_s, color);
            rv.setTextColor(R.id.w_wind_s, color);
        }
    }

    /**
     * Creates each helper only when its field is still null, so repeated calls on the same
     * provider instance reuse them. updateWidgets and onReceive both call it before touching
     * locationStore or handler.
     */
    private void initHelpers() {
        if (settings == null) {
            settings = Prefs.getInstance();
        }

        if (locationStore == null) {
            locationStore = new WeatherRepository();
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (weatherIcons == null) {
            weatherIcons = new WeatherIconMapper();
        }

        if (networkStatus == null) {
            networkStatus = new NetworkStatus();
        }

        if (dataHelper == null) {
            dataHelper = new DataHelper();
        }

        if (conditionText == null) {
            conditionText = new ResourceLookup();
        }
    }

    /**
     * Recycles and clears each bitmap field that is set. The clock, date and AM/PM fields are
     * reassigned per widget, so these calls reach the bitmaps from the last widget drawn. Any
     * exception is swallowed so an update never fails at this point.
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

            // Only a request to the runtime; when collection actually happens is up to the VM.
            System.gc();

        } catch (Exception e) {
        }
    }

    /**
     * Dispatches on the intent action. Every branch posts its work to the handler, so the redraw
     * runs after onReceive returns, and the actions are compared one after another without early
     * return except in the enforced-update branch.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // For ACTION_APPWIDGET_UPDATE the base class calls onUpdate, which redraws the ids in the
        // intent right away; the branch below then redraws all of this provider's ids again from
        // the handler.
        super.onReceive(context, intent);

        // Needed before handler.post and locationStore are used in any branch below.
        initHelpers();

        // Periodic updates, clock changes and device unlock all trigger a plain redraw of every
        // widget.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

            // Only an explicit showProgress of 1 clears the flag; the extra's absence leaves
            // progressShown as it was, so a refresh in progress keeps its spinner.
            if (intent.hasExtra("showProgress")
                    && intent.getIntExtra("showProgress", 1) == 1) {
                progressShown = false;
            }

            // With no locations stored, an update asks for data by sending the enforce action
            // rather than only redrawing empty widgets.
            if (Prefs.getPrefInt("location_count") == 0
                    && intent.getAction().equals(
                            AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                context.sendBroadcast(new Intent(
                        AppUtils.enforceWidgetUpdateAction));
            }

            // Widget ids are fetched inside the Runnable, so widgets added between posting and
            // running are included.
            handler.post(new Runnable() {

                public void run() {
                    try {
                        // Get all ids
                        ComponentName thisWidget = new ComponentName(context,
                                WidgetWeather5x2.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager
                                .getInstance(context);
                        int[] appWidgetIds = appWidgetManager
                                .getAppWidgetIds(thisWidget);

                        // The update is skipped when no instance of this widget exists; any
                        // exception from the lookup or the redraw is dropped.
                        if (appWidgetIds.length != 0)
                            updateWidgets(context, progressShown, appWidgetIds,
                                    appWidgetManager);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // The wakeup action redraws exactly like the update branch, without the progress reset or
        // the data request.
        if (intent.getAction().equals(AppUtils.wakeupAction)) {

            handler.post(new Runnable() {

                public void run() {
                    try {
                        // Get all ids

                        ComponentName thisWidget = new ComponentName(context,
                                WidgetWeather5x2.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager
                                .getInstance(context);
                        int[] appWidgetIds = appWidgetManager
                                .getAppWidgetIds(thisWidget);

                        if (appWidgetIds.length != 0)
                            updateWidgets(context, progressShown, appWidgetIds,
                                    appWidgetManager);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Rotation needs the id of the tapped widget, which the rotate intent carries under
        // "appWidgetId".
        if (intent.getAction().equals(AppUtils.rotateCityAction)
                && intent.hasExtra("appWidgetId")) {

            // Falls back to 0 only if the extra cannot be read as an int, since its presence was
            // checked above.
            final int intExtra = intent.getIntExtra("appWidgetId", 0);

            handler.post(new Runnable() {

                public void run() {
                    // Read on the handler thread so it runs after any earlier posted redraw has
                    // finished with the shared locationIndex field.
                    TimeRange location = locationStore
                            .getWidgetInstance(intExtra);
                    int currentLocation;

                    locationIndex = 0;
                    currentLocation = Prefs
                            .getPrefInt("location_count");

                    // Advances the stored index and wraps to 0 at the end. For example, with 3
                    // locations, 0 becomes 1, 1 becomes 2, and 2 becomes 0; with 1 location it
                    // always stays 0.
                    if (location != null) {
                        locationIndex = location.endMinutes;
                        if (locationIndex >= currentLocation - 1)
                            locationIndex = 0;
                        else
                            locationIndex++;
                        location.endMinutes = locationIndex;
                        WeatherRepository.updateWidgetInstance(location);
                    } else {
                        // A widget with no record yet jumps straight to location 1, since it was
                        // implicitly showing location 0.
                        location = new TimeRange();
                        location.endMinutes = 1;
                        location.startMinutes = intExtra;
                        WeatherRepository.createWidgetInstance(location);
                    }

                    // Get all ids
                    try {
                        ComponentName thisWidget = new ComponentName(context,
                                WidgetWeather5x2.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager
                                .getInstance(context);
                        int[] appWidgetIds = appWidgetManager
                                .getAppWidgetIds(thisWidget);

                        // All widgets are redrawn, but each reads its own stored record, so only
                        // the rotated one changes location.
                        if (appWidgetIds.length != 0)
                            updateWidgets(context, progressShown, appWidgetIds,
                                    appWidgetManager);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // A refresh request while one is already marked in progress is ignored, so repeated taps
        // do not queue several data requests.
        if (intent.getAction().equals(AppUtils.enforceWidgetUpdateAction)) {
            if (progressShown)
                return;

            // Stored in the field, but updateWidgets replaces it per widget whenever locations
            // exist.
            locationIndex = intent.getIntExtra("locationIndex", -1);
            handler.post(new Runnable() {

                public void run() {
                    // The flag is set before redrawing, so this redraw shows the progress bar in
                    // place of the refresh icon.
                    progressShown = true;
                    try {
                        // Get all ids
                        ComponentName thisWidget = new ComponentName(context,
                                WidgetWeather5x2.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager
                                .getInstance(context);
                        int[] appWidgetIds = appWidgetManager
                                .getAppWidgetIds(thisWidget);

                        if (appWidgetIds.length != 0)
                            updateWidgets(context, progressShown, appWidgetIds,
                                    appWidgetManager);
                    } catch (Exception e) {
                    }

                    // After redrawing, data is requested for all locations with index -1. The
                    // spinner stays until an update broadcast with showProgress set to 1 clears
                    // progressShown.
                    Intent intent = new Intent(
                            AppUtils.enforceServiceUpdateAction);
                    intent.putExtra("locationIndex", -1);
                    context.sendBroadcast(intent);
                }
            });
        }

    }

    /**
     * Redraws only the ids the system passes in, synchronously rather than through the handler;
     * exceptions are dropped so the base call still runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        try {
            updateWidgets(context, progressShown, appWidgetIds, appWidgetManager);
        } catch (Exception e) {
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

}
