/*
 * Draws a home-screen weather widget with a clock, a date, the current conditions and a five-slot
 * strip that shows hourly forecasts, daily forecasts or moon phases, with one stored location per
 * widget instance. Every redraw goes through updateWidgets. It builds one RemoteViews for the
 * chosen layout and style from Prefs. Then, for each widget id, it clones that view, fills it with
 * data read from WeatherRepository for the widget's location index, wires its click intents and
 * pushes it to AppWidgetManager. onReceive posts redraws to a Handler for update, time-change,
 * user-present and wake-up broadcasts, advances one widget's location on the rotate action, and on
 * the refresh action redraws with the progress bar before broadcasting a service refresh. The
 * static suppressProgress flag carries the in-progress state between broadcasts and is passed to
 * updateWidgets as its showProgress argument.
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
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An AppWidgetProvider whose instance fields hold scratch state for one redraw: the views under
 * construction, the location being drawn and the bitmaps to recycle afterwards.
 */
public class WidgetWeather5x3 extends AppWidgetProvider {

    /**
     * Filled lazily by initHelpers from Prefs.getInstance() the first time an entry point runs on
     * this instance.
     */
    private Prefs settings;
    /**
     * Repository for the per-widget TimeRange records and for each location's current, daily and
     * hourly data. initHelpers creates it, and every path reaches it only after initHelpers has
     * run.
     */
    private WeatherRepository locationStore;
    /**
     * Created without a Looper argument on the thread that first calls initHelpers. onReceive
     * posts every redraw through it, so the work runs later on that thread's looper rather than
     * inside onReceive itself.
     */
    private Handler handler;
    private WeatherIconMapper conditionIcons;
    private ResourceLookup conditionLabels;

    /**
     * The RemoteViews under construction. updateWidgets replaces it with a fresh layout on each
     * call and then with one clone per widget id, so during the loop it holds the views of the
     * widget being filled.
     */
    private RemoteViews widgetViews = null;

    /**
     * Static, so shared by every instance in the process. It is set true when an enforced refresh
     * starts and cleared only by an update, time-change or user-present broadcast whose
     * showProgress extra is 1. Every redraw passes it as showProgress, so while it is true the
     * progress bar replaces the refresh icon and further enforced refreshes are ignored.
     */
    private static boolean suppressProgress = false;

    // Bitmap references
    private Bitmap clockBitmap, dateBitmap, ampmBitmap, batteryBitmap, alarmBitmap, myLocationBitmap, refreshBitmap;

    /**
     * Daily forecasts of the location being drawn. Entry 0 feeds the low/high line, and entries 0
     * to 4 feed the five slots when the hourly strip is off.
     */
    private List<DailyForecast> dailyForecasts;
    /**
     * Location record for the widget currently being filled, looked up by locationIndex.
     */
    private CityWeather weatherRecord;
    /**
     * Index of the stored location for the current widget. It is copied from that widget's
     * TimeRange end value, written as -1 into click intents when no locations exist, and also
     * overwritten by the rotate and refresh broadcasts.
     */
    private int locationIndex = 0;

    /**
     * Hourly forecasts for the current location. They are loaded only when the hourly strip is
     * enabled, and indexes 0 to 4 fill the five slots.
     */
    private List<HourlyForecast> hourlyForecasts;

    /**
     * Redraws the given ids in two phases. The first phase builds a base RemoteViews with
     * everything shared by all widgets: layout, style, colours, visibilities, clock and calendar
     * taps, alarm and battery. The second phase fills one clone per id with that widget's location
     * data and click intents and pushes it. showProgress only swaps the progress bar against the
     * refresh icon. An exception inside a widget's data block is swallowed, so that widget is
     * still pushed with whatever had been set before the failure.
     */
    private void updateWidgets(Context context, boolean showProgress, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // Must run before locationStore is read in the loop. onUpdate reaches this method without
        // calling initHelpers itself.
        initHelpers();
        // The main colour for all foreground text and for the clock, date and tinted icon bitmaps.
        int foregroundColor = Prefs.getTextColor();
        // When shadows are off the shadow colour is fully transparent, so the '_s' twin text views
        // stay in the layout but draw nothing.
        int shadowColor = Prefs.shouldEnableTextShadow() ? Prefs.getTextShadowColor() : Color.TRANSPARENT;

        // choose the layout
        widgetViews = Prefs.isFixedWidgetHeight()
                ? new RemoteViews(context.getPackageName(), R.layout.widget_nx3_fixed)
                : new RemoteViews(context.getPackageName(), R.layout.widget_nx3);

        // Applies one of six fixed styles, 0 to 5; any other value leaves the layout's own
        // defaults. Styles 1 and 4 use the '_bs' update-date and wind views inside a drawn footer,
        // the others use the '_f' versions. Several of these visibilities are overridden by the
        // preference checks further down, so those checks must stay after this switch.
        switch (Prefs.getWidgetStyle()) {
            // Style 0 has no backgrounds at all: resource id 0 clears TopView, the middle block
            // and the footer, and every divider and separator line is hidden.
            case 0 -> {
                widgetViews.setInt(R.id.TopView, "setBackgroundResource", 0);
                widgetViews.setViewVisibility(R.id.divider, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider3, View.INVISIBLE);

                widgetViews.setViewVisibility(R.id.sep_line, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_2, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_5, View.GONE);
                widgetViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                widgetViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                widgetViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
            }
            // Style 1 has a framed background with its own middle-block and footer drawables, all
            // three dividers and only sep_line_5. It also sets the footer's plain refresh
            // drawable, which is why the tinted refresh bitmap is skipped for this style further
            // down.
            case 1 -> {
                widgetViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);

                widgetViews.setViewVisibility(R.id.divider, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.divider2, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.divider3, View.VISIBLE);

                widgetViews.setViewVisibility(R.id.sep_line, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_2, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);

                widgetViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.GONE);
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                widgetViews.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
                widgetViews.setInt(R.id.w_footer, "setBackgroundResource", R.drawable.widget_footer);
                widgetViews.setImageViewResource(R.id.img_refresh, R.drawable.ic_action_refresh);
            }
            // Style 2 shares the outer background with styles 3 and 4 but has no inner block
            // backgrounds. divider2 is invisible, while the outer dividers and sep_line,
            // sep_line_2 and sep_line_5 show.
            case 2 -> {
                widgetViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);

                widgetViews.setViewVisibility(R.id.divider, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider3, View.VISIBLE);

                widgetViews.setViewVisibility(R.id.sep_line, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                widgetViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                widgetViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
            }
            // Style 3 has the outer background only, with every divider and the two upper
            // separators set INVISIBLE so they still take up space.
            case 3 -> {
                widgetViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);

                widgetViews.setViewVisibility(R.id.divider, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider3, View.INVISIBLE);

                widgetViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_5, View.GONE);
                widgetViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                widgetViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                widgetViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
            }
            // Style 4 is like style 1 in using the '_bs' footer views, the footer drawable and the
            // plain refresh drawable. It differs in its own middle-block drawable, an invisible
            // divider2 and a visible sep_line_4.
            case 4 -> {
                widgetViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);

                widgetViews.setViewVisibility(R.id.divider, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider3, View.VISIBLE);

                widgetViews.setViewVisibility(R.id.sep_line, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_2, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);

                widgetViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.GONE);
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                widgetViews.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
                widgetViews.setInt(R.id.w_footer, "setBackgroundResource", R.drawable.widget_footer);
                widgetViews.setImageViewResource(R.id.img_refresh, R.drawable.ic_action_refresh);
            }
            // Style 5 uses no drawable backgrounds. TopView instead gets the solid colour chosen
            // in preferences, set last in this case.
            case 5 -> {
                widgetViews.setViewVisibility(R.id.divider, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.divider3, View.INVISIBLE);

                widgetViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                widgetViews.setViewVisibility(R.id.sep_line_5, View.GONE);
                widgetViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                widgetViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                widgetViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
                widgetViews.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
            }
        }

        // set text colors
        applyTextColor(widgetViews, foregroundColor);

        // Each foreground text view has a '_s' twin that receives the shadow colour; see
        // applySmallTextColor.
        applySmallTextColor(widgetViews, shadowColor);

        // Resolves a clock app once and stores it in Prefs, so later redraws reuse the stored
        // package and class. The first row returned is used, with column 1 as the package and
        // column 2 as the class. If no app is found, both values stay empty and the tap intent
        // below names an empty component.
        if (Prefs.getClockPackage().equals("") || Prefs.getClockClass().equals("")) {
            String[][] clockApps = AppUtils.findClockApp();
            if (clockApps != null) {
                Prefs.setClockPackage(clockApps[0][1]);
                Prefs.setClockClass(clockApps[0][2]);
            }
        }

        // The same one-time lookup for a calendar app, stored separately from the clock choice.
        if (Prefs.getCalPackage().equals("") || Prefs.getCalClass().equals("")) {
            String[][] clockApps = AppUtils.findCalendarApp();
            if (clockApps != null) {
                Prefs.setCalPackage(clockApps[0][1]);
                Prefs.setCalClass(clockApps[0][2]);
            }
        }

        // Builds launcher-style intents for the stored apps. Both use request code 0 and no flags,
        // and they are told apart by their components.
        PendingIntent clockIntent = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(Prefs.getClockPackage(), Prefs.getClockClass())),
                0);
        PendingIntent calIntent = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(Prefs.getCalPackage(), Prefs.getCalClass())),
                0);

        // Tapping the clock, the am/pm marker or the alarm text opens the clock app; tapping the
        // date opens the calendar app.
        widgetViews.setOnClickPendingIntent(R.id.img_clock, clockIntent);
        widgetViews.setOnClickPendingIntent(R.id.img_ampm, clockIntent);
        widgetViews.setOnClickPendingIntent(R.id.w_alarm, clockIntent);
        widgetViews.setOnClickPendingIntent(R.id.img_date, calIntent);

        // set text visibility
        if (Prefs.shouldShowHumidity())
            widgetViews.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
        else
            widgetViews.setViewVisibility(R.id.w_humi_f, View.GONE);

        // UV index, pressure and feels-like follow their preference alone, with no style-specific
        // variant.
        if (Prefs.shouldShowUvi())
            widgetViews.setViewVisibility(R.id.w_uvi_f, View.VISIBLE);
        else
            widgetViews.setViewVisibility(R.id.w_uvi_f, View.GONE);

        if (Prefs.shouldShowPressure())
            widgetViews.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
        else
            widgetViews.setViewVisibility(R.id.w_pressure_f, View.GONE);

        // The date goes into the '_bs' view for styles 1 and 4 and into the '_f' view otherwise,
        // repeating the switch's choice but now gated by the preference. Hiding the date also
        // removes the refresh area, and for styles 1, 2 and 4 it makes divider3 invisible while
        // keeping its space.
        if (Prefs.shouldShowDate()) {
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 4) {
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
            } else {
                widgetViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
            }
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 2 || Prefs.getWidgetStyle() == 4) {
                widgetViews.setViewVisibility(R.id.divider3, View.VISIBLE);
            }
            widgetViews.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
            widgetViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 2 || Prefs.getWidgetStyle() == 4) {
                widgetViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
            }
            widgetViews.setViewVisibility(R.id.layout_refresh, View.GONE);
        }

        // Wind follows the same style split as the date; both the '_f' and '_bs' views are removed
        // when wind is off.
        if (Prefs.shouldShowWind()) {
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 4) {
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.GONE);
            } else {
                widgetViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                widgetViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
            }
        } else {
            widgetViews.setViewVisibility(R.id.w_wind_f, View.GONE);
            widgetViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
        }

        if (Prefs.shouldShowFeelsLike())
            widgetViews.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
        else
            widgetViews.setViewVisibility(R.id.w_feels_like_f, View.GONE);

        // The footer holds the date and wind, so it is dropped when neither is shown and
        // spacer_view takes its place. For style 2 the separator above the footer follows it.
        if (Prefs.shouldShowWind() || Prefs.shouldShowDate()) {
            widgetViews.setViewVisibility(R.id.w_footer, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.spacer_view, View.GONE);
            if (Prefs.getWidgetStyle() == 2)
                widgetViews.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.w_footer, View.GONE);
            widgetViews.setViewVisibility(R.id.spacer_view, View.VISIBLE);
            if (Prefs.getWidgetStyle() == 2)
                widgetViews.setViewVisibility(R.id.sep_line_2, View.GONE);
        }

        // For styles 1, 2 and 4, the divider beside the low/high line is removed with GONE
        // together with the line. Other styles keep the divider as the switch left it.
        if (Prefs.shouldShowHighLow()) {
            widgetViews.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 2 || Prefs.getWidgetStyle() == 4)
                widgetViews.setViewVisibility(R.id.divider, View.VISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.w_low_high_f, View.GONE);
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 2 || Prefs.getWidgetStyle() == 4)
                widgetViews.setViewVisibility(R.id.divider, View.GONE);
        }

        // show progress bar
        if (showProgress) {
            // INVISIBLE rather than GONE keeps the refresh icon's space, so the layout does not
            // shift when the progress bar swaps in.
            widgetViews.setViewVisibility(R.id.p_bar, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.p_bar, View.INVISIBLE);
            widgetViews.setViewVisibility(R.id.img_refresh, View.VISIBLE);
        }

        // set alarm text
        String alarmText = TimeFormatter.getNextAlarmText(context);

        // set drawable
        myLocationBitmap = BitmapUtils.loadOrCreateColoredBitmap("my_loc.awc", R.drawable.my_loc_light_small, Prefs.getTextColor());
        // The location marker is drawn in the text colour from a drawable. Its visibility is
        // decided per widget inside the loop.
        widgetViews.setImageViewBitmap(R.id.my_loc_img, myLocationBitmap);
        if (Prefs.getWidgetStyle() != 1 && Prefs.getWidgetStyle() != 4) {
            // Styles 1 and 4 keep the plain refresh drawable set in the switch; every other style
            // gets a bitmap tinted with the text colour.
            refreshBitmap = BitmapUtils.loadOrCreateColoredBitmap("refresh.awc", R.drawable.ic_action_refresh_w, Prefs.getTextColor());
            widgetViews.setImageViewBitmap(R.id.img_refresh, refreshBitmap);
        }
        // Alarm icon
        alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm, Prefs.getTextColor());
        // The tinted alarm icon is set even when the alarm row is hidden just below.
        widgetViews.setImageViewBitmap(R.id.img_alarm, alarmBitmap);

        // The row shows only when the next-alarm text is non-null and non-empty and the preference
        // is on. The text is upper-cased in the default locale and written into both the main and
        // shadow views.
        if (alarmText != null && !alarmText.equals("") && Prefs.shouldDisplayAlarm()) {
            widgetViews.setViewVisibility(R.id.img_alarm, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
            widgetViews.setTextViewText(R.id.w_alarm, alarmText.toUpperCase(Locale.getDefault()));
            widgetViews.setTextViewText(R.id.w_alarm_s, alarmText.toUpperCase(Locale.getDefault()));
        } else {
            widgetViews.setViewVisibility(R.id.img_alarm, View.GONE);
            widgetViews.setViewVisibility(R.id.w_alarm_f, View.GONE);
        }

        // Battery icon
        if (Prefs.shouldDisplayBattery()) {
            // The battery row uses the level returned by Prefs.getBatteryLevel, read afresh in
            // each comparison below.
            widgetViews.setViewVisibility(R.id.img_battery, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.w_battery_f, View.VISIBLE);

            String batteryTag;
            int batteryRes;
            // Picks one of ten icons by 10% bands, each with its own tag. Below 10 gives bat1.awc
            // with battery, 10 to 19 gives bat2.awc with battery1, and so on. 90 and above,
            // including any value over 100, gives bat10.awc with battery9. For example, 47 falls
            // in the 40 to 49 band and gets bat5.awc and battery4.
            if (Prefs.getBatteryLevel() < 10) {
                batteryTag = "bat1.awc";
                batteryRes = R.drawable.battery;
            } else if (Prefs.getBatteryLevel() >= 10 && Prefs.getBatteryLevel() < 20) {
                batteryTag = "bat2.awc";
                batteryRes = R.drawable.battery1;
            } else if (Prefs.getBatteryLevel() >= 20 && Prefs.getBatteryLevel() < 30) {
                batteryTag = "bat3.awc";
                batteryRes = R.drawable.battery2;
            } else if (Prefs.getBatteryLevel() >= 30 && Prefs.getBatteryLevel() < 40) {
                batteryTag = "bat4.awc";
                batteryRes = R.drawable.battery3;
            } else if (Prefs.getBatteryLevel() >= 40 && Prefs.getBatteryLevel() < 50) {
                batteryTag = "bat5.awc";
                batteryRes = R.drawable.battery4;
            } else if (Prefs.getBatteryLevel() >= 50 && Prefs.getBatteryLevel() < 60) {
                batteryTag = "bat6.awc";
                batteryRes = R.drawable.battery5;
            } else if (Prefs.getBatteryLevel() >= 60 && Prefs.getBatteryLevel() < 70) {
                batteryTag = "bat7.awc";
                batteryRes = R.drawable.battery6;
            } else if (Prefs.getBatteryLevel() >= 70 && Prefs.getBatteryLevel() < 80) {
                batteryTag = "bat8.awc";
                batteryRes = R.drawable.battery7;
            } else if (Prefs.getBatteryLevel() >= 80 && Prefs.getBatteryLevel() < 90) {
                batteryTag = "bat9.awc";
                batteryRes = R.drawable.battery8;
            } else {
                batteryTag = "bat10.awc";
                batteryRes = R.drawable.battery9;
            }
            batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(batteryTag, batteryRes, Prefs.getTextColor());
            widgetViews.setImageViewBitmap(R.id.img_battery, batteryBitmap);

            // The level is shown as the integer plus a percent sign, e.g. 47 becomes "47%", in
            // both the main and shadow views.
            widgetViews.setTextViewText(R.id.w_battery, Prefs.getBatteryLevel() + "%");
            widgetViews.setTextViewText(R.id.w_battery_s, Prefs.getBatteryLevel() + "%");
        } else {
            widgetViews.setViewVisibility(R.id.img_battery, View.GONE);
            widgetViews.setViewVisibility(R.id.w_battery_f, View.GONE);
        }

        // Each id is filled in on its own copy of widgetViews as set up above and pushed in turn.
        // Any view this iteration does not set never keeps the previous widget's value.
        RemoteViews baseViews = widgetViews;
        // Each widget id keeps its own location through a TimeRange record: startMinutes holds the
        // widget id and endMinutes holds the index of the location it shows.
        for (int widgetId : appWidgetIds) {
            widgetViews = baseViews.clone();
            // With no stored locations the whole data block is skipped, and only the click intents
            // are added, carrying -1.
            if (Prefs.getLocationCount() > 0) {
                try {
                    TimeRange timeRange = locationStore.getWidgetInstance(widgetId);
                    if (timeRange != null) {
                        // A stored index past the end is reset to 0 on the record object before
                        // use. For example, 3 with only three locations (valid indexes 0 to 2)
                        // becomes 0.
                        locationIndex = timeRange.getEndMinutes();
                        if (locationIndex > Prefs.getLocationCount() - 1) {
                            locationIndex = 0;
                            timeRange.setEndMinutes(locationIndex);
                        }
                    } else {
                        // A widget without a record shows location 0 and gets a new record
                        // pointing there, so a later rotate finds it and advances from 0.
                        locationIndex = 0;
                        TimeRange newRange = new TimeRange();
                        newRange.setEndMinutes(0);
                        newRange.setStartMinutes(widgetId);
                        WeatherRepository.createWidgetInstance(newRange);
                    }

                    // Any failure from here on, such as no location at this index, is caught at
                    // the end of the block and leaves the rest of this widget's data unset.
                    weatherRecord = locationStore.getLocationByIndex(locationIndex);

                    // my location marker
                    if (locationIndex == 0 && Prefs.shouldGetMyLocation()) {
                        // The marker appears only on index 0, and only when the device-location
                        // preference is on.
                        widgetViews.setViewVisibility(R.id.my_loc_img, View.VISIBLE);
                    } else {
                        widgetViews.setViewVisibility(R.id.my_loc_img, View.GONE);
                    }

                    // The clock, date, week number and moon days are all computed in this zone.
                    // Index 0 always uses the device zone; other locations switch to their own
                    // zone only when local-time display is on.
                    TimeZone currentTimeZone = TimeZone.getDefault();
                    // Both values come from the current conditions and are passed unchanged to
                    // TimeZoneUtils.getTimeZone.
                    String locationTimeZoneId = weatherRecord.getWeather().getCurrent().getRawOffset();
                    String locationGmtOffset = weatherRecord.getWeather().getCurrent().getDstOffset();
                    if (locationIndex > 0 && Prefs.shouldDisplayLocaltime()) {
                        TimeZone locationTimeZone = TimeZoneUtils.getTimeZone(locationTimeZoneId, locationGmtOffset);
                        currentTimeZone = locationTimeZone;
                    }

                    // Get clock time based on timezone
                    String currentClock = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), currentTimeZone);

                    // split ampm
                    if (currentClock.length() >= 6) {
                        // A time string of six or more characters is split on spaces, with the
                        // first part drawn as the clock and the second as the am/pm marker; for
                        // example, "10:45 PM" gives "10:45" and "PM". A string that long with no
                        // space has no index 1, and the outer catch then ends this widget's data.
                        String time = currentClock.split(" ")[0];
                        String ampm = currentClock.split(" ")[1];

                        // When the font name contains KaushanScript, a four-character time such as
                        // "9:45" gets a trailing space and becomes "9:45 " before drawing. The
                        // branch below pads an unsplit time the same way.
                        if (Prefs.getWidgetFont().contains("KaushanScript") && time.length() == 4)
                            time = time + " ";
                        // The clock is drawn into a bitmap with the chosen font, colour and shadow
                        // colour rather than set as text.
                        clockBitmap = BitmapUtils.drawTextBitmap(time,
                                Prefs.getWidgetFont(), foregroundColor, shadowColor, Prefs.getClockFontSize());
                        widgetViews.setImageViewBitmap(R.id.img_clock, clockBitmap);

                        // set am/pm
                        if (Prefs.shouldShowAmPm()) {
                            // The am/pm marker uses the same font at half the clock size by
                            // integer division; for example, 45 gives 22.
                            ampmBitmap = BitmapUtils.drawTextBitmap(ampm,
                                    Prefs.getWidgetFont(), foregroundColor, shadowColor, Prefs.getClockFontSize() / 2);
                            widgetViews.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                            widgetViews.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                        } else {
                            widgetViews.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }
                    } else {
                        // Shorter strings, such as a five-character "14:05", are drawn whole and
                        // the am/pm block is hidden.
                        if (Prefs.getWidgetFont().contains("KaushanScript") && currentClock.length() == 4)
                            currentClock = currentClock + " ";

                        clockBitmap = BitmapUtils.drawTextBitmap(currentClock,
                                Prefs.getWidgetFont(), foregroundColor, shadowColor, Prefs.getClockFontSize());

                        widgetViews.setImageViewBitmap(R.id.img_clock, clockBitmap);

                        widgetViews.setViewVisibility(R.id.layout_ampm, View.GONE);
                    }

                    // set date
                    String currentDate = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), currentTimeZone, Prefs.shouldRemoveHourZero());
                    // The KaushanScript font also gets a leading space on the date string.
                    if (Prefs.getWidgetFont().contains("KaushanScript")) {
                        currentDate = " " + currentDate;
                    }

                    // week number
                    String weekText = String.valueOf(Calendar.getInstance(currentTimeZone).get(Calendar.WEEK_OF_YEAR));
                    // The week number comes from a Calendar in the same zone with the default
                    // locale's week rules. It is appended after a slash, so week 23 adds " / 23"
                    // to the date text.
                    if (Prefs.shouldShowWeek()) {
                        currentDate = currentDate + " / " + weekText;
                    }

                    // The date bitmap uses a fixed size of 24, independent of the clock-size
                    // preference.
                    dateBitmap = BitmapUtils.drawTextBitmap(currentDate, Prefs.getWidgetFont(), foregroundColor, shadowColor, 24);
                    widgetViews.setImageViewBitmap(R.id.img_date, dateBitmap);

                    // Loaded before the text fields because the low/high line and the daily strip
                    // both read entry 0. An empty or missing list makes that read throw and ends
                    // this widget's data there.
                    dailyForecasts = locationStore.getDayForecasts(weatherRecord.getId());

                    // Each value goes into the main view and its '_s' twin as the same string; the
                    // twin is coloured with the shadow colour.
                    widgetViews.setTextViewText(R.id.w_city, weatherRecord.getName());
                    widgetViews.setTextViewText(R.id.w_city_s, weatherRecord.getName());

                    // The condition label is looked up after WeatherIconMapper.stripDayNight
                    // reduces the raw condition. The raw value is kept for the icon lookup below.
                    String currentCondition = WeatherIconMapper.stripDayNight(weatherRecord.getWeather().getCurrent().getCondition());
                    widgetViews.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(currentCondition));
                    widgetViews.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(currentCondition));

                    String conditionCode = weatherRecord.getWeather().getCurrent().getCondition();
                    // These coordinates are passed to every icon lookup for this location.
                    Place place = new Place(weatherRecord.getLatitude(), weatherRecord.getLongitude());

                    // get weather icon
                    int idIcon = WeatherIconMapper.getIconResId(conditionCode, place, WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", true);

                    // Icon set 0 uses img_weather and any other value uses img_weather_dark. The
                    // unused view is removed with GONE, and the resource id goes only into the one
                    // shown.
                    if (Prefs.getThemeIconSet() == 0) {
                        widgetViews.setViewVisibility(R.id.img_weather, View.VISIBLE);
                        widgetViews.setViewVisibility(R.id.img_weather_dark, View.GONE);
                        widgetViews.setImageViewResource(R.id.img_weather, idIcon);
                    } else {
                        widgetViews.setViewVisibility(R.id.img_weather, View.GONE);
                        widgetViews.setViewVisibility(R.id.img_weather_dark, View.VISIBLE);
                        widgetViews.setImageViewResource(R.id.img_weather_dark, idIcon);
                    }

                    widgetViews.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(weatherRecord.getWeather().getCurrent()));
                    widgetViews.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(weatherRecord.getWeather().getCurrent()));

                    // The feels-like line joins the localized label, a space and the secondary
                    // temperature.
                    widgetViews.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weatherRecord.getWeather().getCurrent()));
                    widgetViews.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weatherRecord.getWeather().getCurrent()));

                    String humidity = weatherRecord.getWeather().getCurrent().getHumidity();
                    String humidityTitle = context.getString(R.string.humidity) + ": ";
                    String wind = "";
                    String windTitle = context.getString(R.string.wind) + ": ";

                    // The wind text stays empty when the current conditions carry no wind, leaving
                    // just the "Wind: " label.
                    if (weatherRecord.getWeather().getCurrent().getWind() != null)
                        wind = WeatherFormatter.formatWind(weatherRecord.getWeather().getCurrent().getWind(), false);

                    String pressure = context.getString(R.string.pressure) + ": " + WeatherFormatter.formatPressure(weatherRecord.getWeather().getCurrent().getPressure());

                    widgetViews.setTextViewText(R.id.w_humi, humidityTitle + WeatherFormatter.formatHumidity(humidity));
                    widgetViews.setTextViewText(R.id.w_wind, windTitle + wind);
                    widgetViews.setTextViewText(R.id.w_humi_s, humidityTitle + WeatherFormatter.formatHumidity(humidity));
                    widgetViews.setTextViewText(R.id.w_wind_s, windTitle + wind);
                    // w_wind_bs is filled here for styles 1 and 4; no text colour is set on it
                    // anywhere in this class, so it keeps the layout's colour.
                    widgetViews.setTextViewText(R.id.w_wind_bs, windTitle + wind);

                    widgetViews.setTextViewText(R.id.w_pressure, pressure);
                    widgetViews.setTextViewText(R.id.w_pressure_s, pressure);

                    // UVI
                    String uvi = weatherRecord.getWeather().getCurrent().getUvIndex();
                    String uvi_t = context.getString(R.string.uvi) + ": ";
                    // The UV index string goes through formatNumber before it is appended to the
                    // localized label.
                    widgetViews.setTextViewText(R.id.w_uvi, uvi_t + WeatherFormatter.formatNumber(uvi));
                    widgetViews.setTextViewText(R.id.w_uvi_s, uvi_t + WeatherFormatter.formatNumber(uvi));

                    // Location last update
                    Date lastUpdateDate = TimeFormatter.parseDate(weatherRecord.getLastUpdate(), "yyyy/MM/dd HH:mm");
                    // The stored update stamp is parsed with the pattern yyyy/MM/dd HH:mm. For
                    // right-to-left languages the formatted time is formatted again for the
                    // default locale.
                    String lastUpdate = TimeFormatter.formatTime(lastUpdateDate, Prefs.shouldRemoveHourZero());
                    if (AppUtils.isRtlLanguage())
                        lastUpdate = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), lastUpdate, Prefs.shouldRemoveHourZero());
                    // The month-and-day part is always formatted in the device zone, even when the
                    // clock shows another location's zone, and the time follows it after a space.
                    String updateTime = TimeFormatter.formatDateWithZone(lastUpdateDate, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero());
                    String updateDate = updateTime + " " + lastUpdate;
                    // The same text goes to all three update-date views, and layout visibility
                    // decides which one is seen.
                    widgetViews.setTextViewText(R.id.w_update_date, updateDate);
                    widgetViews.setTextViewText(R.id.w_update_date_s, updateDate);
                    widgetViews.setTextViewText(R.id.w_update_date_bs, updateDate);

                    // Daily low/high
                    widgetViews.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                    // Entry 0 of the daily list supplies the low and high for both views.
                    widgetViews.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));

                    // hourly forecast
                    if (Prefs.shouldShowHourlyForecast()) {
                        // The four groups below (temperatures, shadow temperatures, times and
                        // shadow times) each have their own try block. A list shorter than five
                        // fills the slots it can: three entries set slots 1 to 3, the rest keep
                        // the base layout's values, and the next group still runs.
                        hourlyForecasts = locationStore.getHourForecasts(weatherRecord.getId());

                        try {
                            widgetViews.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
                            widgetViews.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
                            widgetViews.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
                            widgetViews.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
                            widgetViews.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
                        } catch (Exception hlt) {
                        }

                        try {
                            widgetViews.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
                            widgetViews.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
                            widgetViews.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
                            widgetViews.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
                            widgetViews.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
                        } catch (Exception hlt) {
                        }

                        try {
                            if (AppUtils.isRtlLanguage()) {
                                // Hour labels pass each entry's time and the separator "T" to the
                                // formatter; right-to-left languages use the locale-aware variant.
                                widgetViews.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(0).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(1).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(2).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(3).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(4).getTime(), "T", Prefs.shouldRemoveHourZero()));
                            } else {
                                widgetViews.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).getTime(), "T", Prefs.shouldRemoveHourZero()));
                            }
                        } catch (Exception ht) {
                        }

                        try {
                            if (AppUtils.isRtlLanguage()) {
                                widgetViews.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(0).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(1).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(2).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(3).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(4).getTime(), "T", Prefs.shouldRemoveHourZero()));
                            } else {
                                widgetViews.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).getTime(), "T", Prefs.shouldRemoveHourZero()));
                                widgetViews.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).getTime(), "T", Prefs.shouldRemoveHourZero()));
                            }
                        } catch (Exception ht) {
                        }

                        // an icon that fails leaves it and the following ones at 0
                        int icon1 = 0, icon2 = 0, icon3 = 0, icon4 = 0, icon5 = 0;
                        // Hourly icons also receive the current sunrise, the current sunset and
                        // the slot's own time, whereas the current and daily icons pass "void" for
                        // those three arguments.
                        try {
                            icon1 = WeatherIconMapper.getIconResId(hourlyForecasts.get(0).getCondition(),
                                    place,
                                    WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(),
                                    weatherRecord.getWeather().getCurrent().getSunrise(),
                                    weatherRecord.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(0).getTime(), true);
                            icon2 = WeatherIconMapper.getIconResId(hourlyForecasts.get(1).getCondition(),
                                    place,
                                    WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(),
                                    weatherRecord.getWeather().getCurrent().getSunrise(),
                                    weatherRecord.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(1).getTime(), true);
                            icon3 = WeatherIconMapper.getIconResId(hourlyForecasts.get(2).getCondition(),
                                    place,
                                    WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(),
                                    weatherRecord.getWeather().getCurrent().getSunrise(),
                                    weatherRecord.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(2).getTime(), true);
                            icon4 = WeatherIconMapper.getIconResId(hourlyForecasts.get(3).getCondition(),
                                    place,
                                    WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(),
                                    weatherRecord.getWeather().getCurrent().getSunrise(),
                                    weatherRecord.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(3).getTime(), true);
                            icon5 = WeatherIconMapper.getIconResId(hourlyForecasts.get(4).getCondition(),
                                    place,
                                    WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(),
                                    weatherRecord.getWeather().getCurrent().getSunrise(),
                                    weatherRecord.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(4).getTime(), true);
                        } catch (Exception fi) {
                        }
                        // A slot whose lookup did not complete gets resource 0.
                        widgetViews.setImageViewResource(R.id.img_icon_1, icon1);
                        widgetViews.setImageViewResource(R.id.img_icon_2, icon2);
                        widgetViews.setImageViewResource(R.id.img_icon_3, icon3);
                        widgetViews.setImageViewResource(R.id.img_icon_4, icon4);
                        widgetViews.setImageViewResource(R.id.img_icon_5, icon5);
                    } else {
                        // Without the hourly strip, the slots show either daily forecasts or, when
                        // the moon-phase preference is on, moon data for the same five days.
                        if (!Prefs.shouldShowMoonPhase()) {
                            // daily forecast
                            try {
                                // Each slot shows the low/high range of the matching entry, with
                                // slot 1 taking entry 0.
                                widgetViews.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                                widgetViews.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
                                widgetViews.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
                                widgetViews.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
                                widgetViews.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
                            } catch (Exception hlt) {
                            }

                            try {
                                widgetViews.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                                widgetViews.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
                                widgetViews.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
                                widgetViews.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
                                widgetViews.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
                            } catch (Exception hlt) {
                            }

                            try {
                                // Day labels lower-case the stored day name, look it up as a
                                // localized string and upper-case the result, all in the default
                                // locale.
                                widgetViews.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception dt) {
                            }

                            try {
                                widgetViews.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dailyForecasts.get(0).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dailyForecasts.get(1).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dailyForecasts.get(2).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dailyForecasts.get(3).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dailyForecasts.get(4).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception dt) {
                            }

                            // an icon that fails leaves it and the following ones at 0
                            int icon1 = 0, icon2 = 0, icon3 = 0, icon4 = 0, icon5 = 0;
                            try {
                                // Daily icons use the DAY_FORECAST type and pass "void" for the
                                // sunrise, sunset and time arguments.
                                icon1 = WeatherIconMapper.getIconResId(dailyForecasts.get(0).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);
                                icon2 = WeatherIconMapper.getIconResId(dailyForecasts.get(1).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);
                                icon3 = WeatherIconMapper.getIconResId(dailyForecasts.get(2).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);
                                icon4 = WeatherIconMapper.getIconResId(dailyForecasts.get(3).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);
                                icon5 = WeatherIconMapper.getIconResId(dailyForecasts.get(4).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);
                            } catch (Exception fi) {
                            }
                            widgetViews.setImageViewResource(R.id.img_icon_1, icon1);
                            widgetViews.setImageViewResource(R.id.img_icon_2, icon2);
                            widgetViews.setImageViewResource(R.id.img_icon_3, icon3);
                            widgetViews.setImageViewResource(R.id.img_icon_4, icon4);
                            widgetViews.setImageViewResource(R.id.img_icon_5, icon5);
                        } else {
                            // moon phase per day
                            try {
                                // Day labels are filled the same way as in the daily branch; only
                                // the icons and the slot text differ.
                                widgetViews.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception dt) {
                            }

                            try {
                                widgetViews.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dailyForecasts.get(0).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dailyForecasts.get(1).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dailyForecasts.get(2).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dailyForecasts.get(3).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                widgetViews.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dailyForecasts.get(4).getDayName().toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception dt) {
                            }

                            // All five moon days share one try block, so a failure at any day
                            // leaves that day and the later ones with the base layout's icon and
                            // text.
                            try {
                                // The forecast date is parsed as yyyy-MM-dd. Setting the zone
                                // after setTime keeps the same instant and only changes how the
                                // calendar fields are read.
                                Date day1 = TimeFormatter.parseDate(dailyForecasts.get(0).getDate(), "yyyy-MM-dd");
                                Calendar calendar1 = Calendar.getInstance();
                                calendar1.setTime(day1);
                                calendar1.setTimeZone(currentTimeZone);
                                MoonInfo moon1 = new MoonInfo(calendar1);
                                int moonIcon1 = (int) moon1.moonPhaseIconId();
                                // Illumination is shown as the number plus a percent sign, e.g. 72
                                // gives "72%", and the phase icon id is cast to int for the image
                                // view.
                                String moonText1 = String.valueOf(moon1.illuminationPercent() + "%");
                                widgetViews.setImageViewResource(R.id.img_icon_1, moonIcon1);
                                widgetViews.setTextViewText(R.id.w_hilow_1, moonText1);
                                widgetViews.setTextViewText(R.id.w_hilow_1_s, moonText1);

                                Date day2 = TimeFormatter.parseDate(dailyForecasts.get(1).getDate(), "yyyy-MM-dd");
                                Calendar calendar2 = Calendar.getInstance();
                                calendar2.setTime(day2);
                                calendar2.setTimeZone(currentTimeZone);
                                MoonInfo moon2 = new MoonInfo(calendar2);
                                int moonIcon2 = (int) moon2.moonPhaseIconId();
                                String moonText2 = String.valueOf(moon2.illuminationPercent() + "%");
                                widgetViews.setImageViewResource(R.id.img_icon_2, moonIcon2);
                                widgetViews.setTextViewText(R.id.w_hilow_2, moonText2);
                                widgetViews.setTextViewText(R.id.w_hilow_2_s, moonText2);

                                Date day3 = TimeFormatter.parseDate(dailyForecasts.get(2).getDate(), "yyyy-MM-dd");
                                Calendar calendar3 = Calendar.getInstance();
                                calendar3.setTime(day3);
                                calendar3.setTimeZone(currentTimeZone);
                                MoonInfo moon3 = new MoonInfo(calendar3);
                                int moonIcon3 = (int) moon3.moonPhaseIconId();
                                String moonText3 = String.valueOf(moon3.illuminationPercent() + "%");
                                widgetViews.setImageViewResource(R.id.img_icon_3, moonIcon3);
                                widgetViews.setTextViewText(R.id.w_hilow_3, moonText3);
                                widgetViews.setTextViewText(R.id.w_hilow_3_s, moonText3);

                                Date day4 = TimeFormatter.parseDate(dailyForecasts.get(3).getDate(), "yyyy-MM-dd");
                                Calendar calendar4 = Calendar.getInstance();
                                calendar4.setTime(day4);
                                calendar4.setTimeZone(currentTimeZone);
                                MoonInfo moon4 = new MoonInfo(calendar4);
                                int moonIcon4 = (int) moon4.moonPhaseIconId();
                                String moonText4 = String.valueOf(moon4.illuminationPercent() + "%");
                                widgetViews.setImageViewResource(R.id.img_icon_4, moonIcon4);
                                widgetViews.setTextViewText(R.id.w_hilow_4, moonText4);
                                widgetViews.setTextViewText(R.id.w_hilow_4_s, moonText4);

                                Date day5 = TimeFormatter.parseDate(dailyForecasts.get(4).getDate(), "yyyy-MM-dd");
                                Calendar calendar5 = Calendar.getInstance();
                                calendar5.setTime(day5);
                                calendar5.setTimeZone(currentTimeZone);
                                MoonInfo moon5 = new MoonInfo(calendar5);
                                int moonIcon5 = (int) moon5.moonPhaseIconId();
                                String moonText5 = String.valueOf(moon5.illuminationPercent() + "%");
                                widgetViews.setImageViewResource(R.id.img_icon_5, moonIcon5);
                                widgetViews.setTextViewText(R.id.w_hilow_5, moonText5);
                                widgetViews.setTextViewText(R.id.w_hilow_5_s, moonText5);
                            } catch (Exception mp) {
                            }
                        }

                    }

                } catch (Exception wne) {
                }
            }

            // Click intents are added even when the data block failed or was skipped.
            try {
                // With no stored locations the intents carry -1 instead of an index.
                if (Prefs.getLocationCount() == 0) {
                    locationIndex = -1;
                }

                // Tapping the weather area opens MainActivity with this widget's location index.
                // The widget id is the request code, so each widget keeps its own PendingIntent,
                // and FLAG_UPDATE_CURRENT replaces the extra on an existing one instead of keeping
                // an old index.
                Intent configIntent = new Intent();
                configIntent.setClass(context, MainActivity.class);
                configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                configIntent.putExtra("locationIndex", locationIndex);
                PendingIntent pendingConfigIntent = PendingIntent.getActivity(context, widgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                widgetViews.setOnClickPendingIntent(R.id.w_weather_layout, pendingConfigIntent);
                widgetViews.setOnClickPendingIntent(R.id.w_mid_layout_new, pendingConfigIntent);

                // The rotate broadcast names this provider class explicitly and carries the widget
                // id, which onReceive needs in order to advance only this widget's record.
                Intent rotationIntent = new Intent();
                rotationIntent.setClass(context, WidgetWeather5x3.class);
                rotationIntent.setAction(AppUtils.rotateCityAction);
                rotationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                PendingIntent pendingrotationIntent = PendingIntent.getBroadcast(context, widgetId, rotationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // With exactly one location, the city name opens the app like the weather area;
                // with zero or several locations, it sends the rotate broadcast.
                if (Prefs.getLocationCount() == 1)
                    widgetViews.setOnClickPendingIntent(R.id.w_city, pendingConfigIntent);
                else
                    widgetViews.setOnClickPendingIntent(R.id.w_city, pendingrotationIntent);

                // Refresh taps send the enforce-update action back to this provider with the
                // current index, again using the widget id as the request code.
                Intent enforcedRefreshIntent = new Intent();
                enforcedRefreshIntent.setClass(context, WidgetWeather5x3.class);
                enforcedRefreshIntent.setAction(AppUtils.enforceWidgetUpdateAction);
                enforcedRefreshIntent.putExtra("locationIndex", locationIndex);
                PendingIntent pendingEnforcedRefreshIntent = PendingIntent.getBroadcast(context, widgetId, enforcedRefreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                widgetViews.setOnClickPendingIntent(R.id.layout_refresh, pendingEnforcedRefreshIntent);
                widgetViews.setOnClickPendingIntent(R.id.w_update_date, pendingEnforcedRefreshIntent);
                // For styles 1, 2 and 4, tapping divider3 also triggers a refresh.
                if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 2 || Prefs.getWidgetStyle() == 4)
                    widgetViews.setOnClickPendingIntent(R.id.divider3, pendingEnforcedRefreshIntent);
            } catch (Exception ie) {
            }

            // Pushed even when earlier steps failed, with whatever this clone holds at that point.
            appWidgetManager.updateAppWidget(widgetId, widgetViews);
        }
        // Runs once, after every id has been pushed.
        recycleBitmaps();
    }

    /**
     * Sets the foreground colour on the main text views and the five slot pairs. For styles 1 and
     * 4 the update date and wind are left alone, since those styles show the '_bs' variants.
     */
    private static void applyTextColor(RemoteViews widgetViews, int foregroundColor) {
        widgetViews.setTextColor(R.id.w_city, foregroundColor);
        widgetViews.setTextColor(R.id.w_cond, foregroundColor);
        widgetViews.setTextColor(R.id.w_feels_like, foregroundColor);
        widgetViews.setTextColor(R.id.w_temp, foregroundColor);
        widgetViews.setTextColor(R.id.w_humi, foregroundColor);
        widgetViews.setTextColor(R.id.w_uvi, foregroundColor);
        widgetViews.setTextColor(R.id.w_pressure, foregroundColor);
        widgetViews.setTextColor(R.id.w_low_high, foregroundColor);
        widgetViews.setTextColor(R.id.w_alarm, foregroundColor);
        widgetViews.setTextColor(R.id.w_battery, foregroundColor);
        widgetViews.setTextColor(R.id.w_day_1, foregroundColor);
        widgetViews.setTextColor(R.id.w_hilow_1, foregroundColor);
        widgetViews.setTextColor(R.id.w_day_2, foregroundColor);
        widgetViews.setTextColor(R.id.w_hilow_2, foregroundColor);
        widgetViews.setTextColor(R.id.w_day_3, foregroundColor);
        widgetViews.setTextColor(R.id.w_hilow_3, foregroundColor);
        widgetViews.setTextColor(R.id.w_day_4, foregroundColor);
        widgetViews.setTextColor(R.id.w_hilow_4, foregroundColor);
        widgetViews.setTextColor(R.id.w_day_5, foregroundColor);
        widgetViews.setTextColor(R.id.w_hilow_5, foregroundColor);
        if (Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4) {
            widgetViews.setTextColor(R.id.w_update_date, foregroundColor);
            widgetViews.setTextColor(R.id.w_wind, foregroundColor);
        }
    }

    /**
     * Gives every '_s' twin the shadow colour, which is TRANSPARENT when shadows are off. Styles 1
     * and 4 skip the update-date and wind twins, matching applyTextColor.
     */
    private static void applySmallTextColor(RemoteViews widgetViews, int shadowColor) {
        widgetViews.setTextColor(R.id.w_city_s, shadowColor);
        widgetViews.setTextColor(R.id.w_cond_s, shadowColor);
        widgetViews.setTextColor(R.id.w_feels_like_s, shadowColor);
        widgetViews.setTextColor(R.id.w_temp_s, shadowColor);
        widgetViews.setTextColor(R.id.w_humi_s, shadowColor);
        widgetViews.setTextColor(R.id.w_uvi_s, shadowColor);
        widgetViews.setTextColor(R.id.w_pressure_s, shadowColor);
        widgetViews.setTextColor(R.id.w_low_high_s, shadowColor);
        widgetViews.setTextColor(R.id.w_alarm_s, shadowColor);
        widgetViews.setTextColor(R.id.w_battery_s, shadowColor);
        widgetViews.setTextColor(R.id.w_day_1_s, shadowColor);
        widgetViews.setTextColor(R.id.w_hilow_1_s, shadowColor);
        widgetViews.setTextColor(R.id.w_day_2_s, shadowColor);
        widgetViews.setTextColor(R.id.w_hilow_2_s, shadowColor);
        widgetViews.setTextColor(R.id.w_day_3_s, shadowColor);
        widgetViews.setTextColor(R.id.w_hilow_3_s, shadowColor);
        widgetViews.setTextColor(R.id.w_day_4_s, shadowColor);
        widgetViews.setTextColor(R.id.w_hilow_4_s, shadowColor);
        widgetViews.setTextColor(R.id.w_day_5_s, shadowColor);
        widgetViews.setTextColor(R.id.w_hilow_5_s, shadowColor);
        if (Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4) {
            widgetViews.setTextColor(R.id.w_update_date_s, shadowColor);
            widgetViews.setTextColor(R.id.w_wind_s, shadowColor);
        }
    }

    /**
     * Creates each helper only while it is still null, so repeated calls on the same instance keep
     * the same Handler and repository.
     */
    private void initHelpers() {
        if (settings == null) settings = Prefs.getInstance();
        if (locationStore == null) locationStore = new WeatherRepository();
        if (handler == null) handler = new Handler();
        if (conditionIcons == null) conditionIcons = new WeatherIconMapper();
        if (conditionLabels == null) conditionLabels = new ResourceLookup();
    }

    /**
     * Recycles each bitmap field that is set and nulls it, so a second call does nothing, then
     * requests a garbage collection. Any exception is swallowed.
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
            if (myLocationBitmap != null) {
                myLocationBitmap.recycle();
                myLocationBitmap = null;
            }
            if (refreshBitmap != null) {
                refreshBitmap.recycle();
                refreshBitmap = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider's own dispatch runs first and routes standard widget broadcasts to
        // callbacks such as onUpdate, before the action checks below.
        super.onReceive(context, intent);
        initHelpers();

        // Update, time-change and user-present broadcasts all trigger a full redraw. A
        // showProgress extra equal to 1 clears the shared flag before the redraw is posted; any
        // other value, or no extra, leaves the flag as it is.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            if (intent.hasExtra("showProgress"))
                if (intent.getIntExtra("showProgress", 1) == 1) {
                    suppressProgress = false;
                }

            // With no stored locations, an update broadcast also sends the enforce-update action
            // as an implicit broadcast carrying only the action.
            if (Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));
            }

            // The posted task reads the ids from AppWidgetManager when it runs and does nothing if
            // there are none.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        ComponentName thisWidget = new ComponentName(context, WidgetWeather5x3.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (widgetIds.length == 0) return;
                        // suppressProgress is read when the task runs, not when it was posted, so
                        // a flag change in between is picked up.
                        updateWidgets(context, suppressProgress, widgetIds, appWidgetManager);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // The wake-up action redraws the same way without touching the flag.
        if (intent.getAction().equals(AppUtils.wakeupAction)) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        ComponentName thisWidget = new ComponentName(context, WidgetWeather5x3.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (widgetIds.length == 0) return;
                        updateWidgets(context, suppressProgress, widgetIds, appWidgetManager);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // rotate cities
        if (intent.getAction().equals(AppUtils.rotateCityAction) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            // The hasExtra check above guards this read, so the id comes from the intent.
            final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Advances this widget's location by one, wrapping around: with three
                    // locations the stored index goes 0, 1, 2, 0. The new index is written back
                    // through updateWidgetInstance. A widget without a record gets one pointing at
                    // index 1, the step after index 0.
                    TimeRange timeRange = locationStore.getWidgetInstance(widgetId);
                    locationIndex = 0;
                    int locationCount = Prefs.getPrefInt("location_count");
                    if (timeRange != null) {
                        locationIndex = timeRange.endMinutes;
                        // Uses >= so that an index already past the end also wraps to 0.
                        if (locationIndex >= (locationCount - 1))
                            locationIndex = 0;
                        else
                            locationIndex = locationIndex + 1;
                        timeRange.endMinutes = locationIndex;
                        WeatherRepository.updateWidgetInstance(timeRange);
                    } else {
                        TimeRange newRange = new TimeRange();
                        newRange.endMinutes = 1;
                        newRange.startMinutes = widgetId;
                        WeatherRepository.createWidgetInstance(newRange);
                    }

                    // update widgets
                    try {
                        // Every widget of this provider is redrawn, not only the rotated one.
                        ComponentName thisWidget = new ComponentName(context, WidgetWeather5x3.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (widgetIds.length == 0) return;
                        updateWidgets(context, suppressProgress, widgetIds, appWidgetManager);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // enforce refresh
        if (intent.getAction().equals(AppUtils.enforceWidgetUpdateAction)) {
            // While an enforced refresh is in progress, further refresh requests are dropped
            // before anything is posted.
            if (suppressProgress) return;
            // The extra is read into the shared field; the redraw below sets locationIndex again
            // for each widget it fills.
            locationIndex = intent.getIntExtra("locationIndex", -1);

            // show progress
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The flag is set inside the posted task, so the redraw below shows the
                    // progress bar; it stays set until a broadcast clears it.
                    suppressProgress = true;

                    // update widgets
                    try {
                        ComponentName thisWidget = new ComponentName(context, WidgetWeather5x3.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        // When no widget ids exist, this return leaves run() before the service
                        // broadcast below is sent.
                        if (widgetIds.length == 0) return;
                        updateWidgets(context, suppressProgress, widgetIds, appWidgetManager);
                    } catch (Exception e) {
                    }

                    // broadcast the refresh request for all locations
                    Intent broadcast = new Intent(AppUtils.enforceServiceUpdateAction);
                    // Sent after the redraw, as an implicit broadcast carrying only the action and
                    // this extra.
                    broadcast.putExtra("locationIndex", -1);
                    context.sendBroadcast(broadcast);
                }
            });
        }

    }

    /**
     * Redraws the ids supplied by the system directly instead of posting to handler; updateWidgets
     * creates the helpers it needs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            updateWidgets(context, suppressProgress, appWidgetIds, appWidgetManager);
        } catch (Exception e) {
        }
        // Exceptions from the redraw are swallowed above, so this call always runs.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
