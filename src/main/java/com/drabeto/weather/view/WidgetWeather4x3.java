/*
 * Draws a home-screen weather widget: a clock and date rendered as bitmaps, current conditions for
 * one saved location, a five-slot strip of hourly, daily or moon-phase data, plus battery level,
 * next alarm and tap targets, all written into RemoteViews from Prefs and WeatherRepository data.
 * Broadcasts enter through onReceive, which posts work to a Handler that calls updateAllWidgets;
 * that collects every id of this provider and calls updateWidgets, which onUpdate also calls
 * directly. updateWidgets builds one template shared by all ids, then clones it per id, fills in
 * location data and per-id PendingIntents, pushes it, and finally recycles the bitmaps it made.
 * The static showProgress flag and the locationIndex field carry state between these calls, and
 * the rotate-city and forced-update PendingIntents broadcast back into this same provider.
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
 * As an AppWidgetProvider this is a BroadcastReceiver; onReceive calls super first, which turns
 * the standard widget broadcasts into calls such as onUpdate, and then handles the update,
 * time-change, user-present, wakeup, rotate-city and forced-update actions itself.
 */
public class WidgetWeather4x3 extends AppWidgetProvider {
    /**
     * Static, so it is shared by every instance in the process rather than kept per receiver
     * object. It is set to true only inside the forced-update runnable and back to false only by
     * an update-type broadcast carrying showProgress equal to 1; while true the progress bar
     * replaces the refresh icon and further forced-update broadcasts return early.
     */
    private static boolean showProgress = false;
    /**
     * Index into the saved locations for the widget being filled. updateWidgets rewrites it for
     * every id, so after a pass it holds the value of the last id; it is -1 when no locations
     * exist, and the forced-update branch loads it from the intent before the redraw overwrites it
     * again.
     */
    private int locationIndex = 0;
    /**
     * Bitmaps placed into the RemoteViews during a pass, kept as fields so recycleBitmaps can
     * reach them at the end. The clock, am/pm and date fields are reassigned for each widget id,
     * so at the end of a pass they hold only the bitmaps of the last id drawn.
     */
    private Bitmap clockBitmap, dateBitmap, ampmBitmap, batteryBitmap, alarmBitmap, myLocBitmap, refreshBitmap;
    /**
     * Holds the shared template while it is being built and then, inside the per-widget loop, the
     * clone for the current widget id.
     */
    private RemoteViews remoteViews = null;
    /**
     * Created lazily by ensureHelpers along with the other helper fields below; locationStore is
     * the one read by updateWidgets and by the rotate-city runnable.
     */
    private Prefs settings;
    private WeatherRepository locationStore;
    /**
     * The location being drawn and its forecast lists, reloaded for each widget id, so after a
     * pass they describe the last id only.
     */
    private CityWeather currentCity;
    private List<DailyForecast> dailyForecasts;
    private List<HourlyForecast> hourlyForecasts;
    /**
     * Created with no Looper argument, so it is bound to the thread that first calls
     * ensureHelpers; every redraw posted from onReceive runs on that thread after onReceive has
     * returned.
     */
    private Handler handler;
    private WeatherIconMapper iconResolver;
    private ResourceLookup stringFormatter;

    /**
     * Builds a template holding everything that is the same for all given ids (layout, style,
     * colours, visibility toggles, alarm, battery, app-launch clicks), then for each id clones it,
     * fills in the chosen location's clock, date, conditions and forecast strip, attaches per-id
     * intents and pushes it with appWidgetManager. The showProgress parameter shadows the static
     * field of the same name. Exceptions from the template part propagate to the caller, while
     * those in the per-id data and intent blocks are caught per id.
     */
    private void updateWidgets(final Context context, boolean showProgress,
            int[] appWidgetIds,
            final AppWidgetManager appWidgetManager) {
        // Needed here even though onReceive also calls ensureHelpers: onReceive runs
        // super.onReceive first, which reaches onUpdate and this method before its own
        // ensureHelpers call, so locationStore and handler would still be null on that path.
        ensureHelpers();
        final int textColor = Prefs.getTextColor();
        // Holds the shadow colour from Prefs when text shadow is enabled and 0 otherwise; it is
        // passed as the shadow argument of each drawn text bitmap and, below, as the colour for
        // the small _s text views.
        final int textShadowRadius = Prefs.shouldEnableTextShadow()
                ? Prefs.getTextShadowColor()
                : 0;

        // Whichever layout is inflated here receives every view id set later, since nothing below
        // checks which one was chosen; both layouts therefore need the same ids.
        if (Prefs.isFixedWidgetHeight()) {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_nx3_fixed);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_nx3);
        }

        // Style sets the starting look: backgrounds, which dividers and separator lines show, and
        // whether update-date and wind text use the _f views or the _bs footer views. Styles 1 and
        // 4 take the _bs views and a footer background; the rest take the _f views. The preference
        // toggles further down override several of these visibilities, and any value outside 0 to
        // 5 leaves the layout's own defaults.
        switch (Prefs.getWidgetStyle()) {
            case 0:
                // Style 0: no background on the top view, mid section or footer, and every divider
                // and separator line hidden.
                remoteViews.setInt(R.id.TopView, "setBackgroundResource", 0);
                remoteViews.setViewVisibility(R.id.divider, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_5, View.GONE);
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
                break;

            case 1:
                // Style 1: framed background with all three dividers, only the fifth separator
                // line, a mid and footer background, and the stock refresh drawable rather than
                // the tinted bitmap drawn later.
                remoteViews.setInt(
                        R.id.TopView,
                        "setBackgroundResource",
                        R.drawable.widget_background_s1);
                remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.divider2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
                remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource",
                        R.drawable.mid_widget_background);
                remoteViews.setInt(R.id.w_footer, "setBackgroundResource",
                        R.drawable.widget_footer);
                // This and style 4 are the only places the refresh icon is set from a drawable;
                // the tinted refresh bitmap further down is skipped for these two styles so it
                // does not replace this one.
                remoteViews.setImageViewResource(R.id.img_refresh,
                        R.drawable.ic_action_refresh);
                break;

            case 2:
                // Style 2: second background, outer dividers shown but divider2 kept invisible so
                // its space stays, and the first two separator lines shown.
                remoteViews.setInt(
                        R.id.TopView,
                        "setBackgroundResource",
                        R.drawable.widget_background_s2);
                remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
                break;

            case 3:
                // Style 3 uses the same background as style 2 but hides every divider and
                // separator, INVISIBLE for the first five so they keep their space, GONE for the
                // last two.
                remoteViews.setInt(
                        R.id.TopView,
                        "setBackgroundResource",
                        R.drawable.widget_background_s2);
                remoteViews.setViewVisibility(R.id.divider, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_5, View.GONE);
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
                break;

            case 4:
                remoteViews.setInt(
                        R.id.TopView,
                        "setBackgroundResource",
                        R.drawable.widget_background_s2);
                remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
                remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource",
                        R.drawable.clock_bg_style_4);
                remoteViews.setInt(R.id.w_footer, "setBackgroundResource",
                        R.drawable.widget_footer);
                remoteViews.setImageViewResource(R.id.img_refresh,
                        R.drawable.ic_action_refresh);
                break;

            case 5:
                // Style 5 sets no drawable on the top view; its background is instead a plain
                // colour from Prefs.getWidgetBgColor, applied at the end of this case.
                remoteViews.setViewVisibility(R.id.divider, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
                remoteViews.setViewVisibility(R.id.sep_line_5, View.GONE);
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
                remoteViews.setInt(R.id.TopView, "setBackgroundColor",
                        Prefs.getWidgetBgColor());
                break;

            // Unknown style numbers keep whatever the inflated layout declares.
            default:
                break;
        }

        // Large text views get the user's text colour; applyTextColor skips the update-date and
        // wind views for styles 1 and 4.
        applyTextColor(remoteViews, textColor);
        // The small _s text views are coloured with the shadow value computed above, which is 0
        // when text shadow is turned off.
        applySmallTextColor(remoteViews, textShadowRadius);

        // When either the stored clock package or class is empty, the first row of
        // AppUtils.findClockApp is saved, with column 1 as the package and column 2 as the class.
        // A null result leaves the prefs as they were, and the clock intent below is then built
        // from whatever they hold.
        if (Prefs.getClockPackage().equals("") || Prefs.getClockClass().equals("")) {
            String clockApp[][] = AppUtils.findClockApp();
            if (clockApp != null) {
                Prefs.setClockPackage(clockApp[0][1]);
                Prefs.setClockClass(clockApp[0][2]);
            }
        }

        if (Prefs.getCalPackage().equals("") || Prefs.getCalClass().equals("")) {
            // Same lookup and storage for the calendar app, reusing the local name clockApp.
            String clockApp[][] = AppUtils.findCalendarApp();
            if (clockApp != null) {
                Prefs.setCalPackage(clockApp[0][1]);
                Prefs.setCalClass(clockApp[0][2]);
            }
        }

        // Both launch intents use request code 0; PendingIntent matching compares the intent's
        // component, so the clock and calendar intents still stay distinct.
        PendingIntent clockIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER).setComponent(
                                new ComponentName(Prefs.getClockPackage(),
                        Prefs.getClockClass())), 0);

        PendingIntent calendarIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_LAUNCHER).setComponent(
                                new ComponentName(Prefs.getCalPackage(),
                        Prefs.getCalClass())), 0);

        // Clock, am/pm image and alarm text open the clock app; the date image opens the calendar
        // app.
        remoteViews.setOnClickPendingIntent(R.id.img_clock, clockIntent);
        remoteViews.setOnClickPendingIntent(R.id.img_ampm, clockIntent);
        remoteViews.setOnClickPendingIntent(R.id.w_alarm, clockIntent);
        remoteViews.setOnClickPendingIntent(R.id.img_date, calendarIntent);

        // Humidity, UV index and pressure rows each follow a single on/off preference and nothing
        // else.
        if (Prefs.shouldShowHumidity()) {
            remoteViews.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.w_humi_f, View.GONE);
        }

        if (Prefs.shouldShowUvi()) {
            remoteViews.setViewVisibility(R.id.w_uvi_f, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.w_uvi_f, View.GONE);
        }

        if (Prefs.shouldShowPressure()) {
            remoteViews.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.w_pressure_f, View.GONE);
        }

        // Date toggle: the update-date text goes to the _bs view for styles 1 and 4 and to the _f
        // view otherwise, overriding the switch above. The refresh area follows this same toggle,
        // so hiding the date also removes the refresh button.
        if (Prefs.shouldShowDate()) {
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 4) {
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
            }

            // divider3 sits beside the update date only for styles 1, 2 and 4; styles 0, 3 and 5
            // keep the invisible divider3 set by the switch.
            if (Prefs.getWidgetStyle() == 1
                    || Prefs.getWidgetStyle() == 2
                    || Prefs.getWidgetStyle() == 4) {
                remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
            }

            remoteViews.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
            remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);

            if (Prefs.getWidgetStyle() == 1
                    || Prefs.getWidgetStyle() == 2
                    || Prefs.getWidgetStyle() == 4) {
                remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
            }

            remoteViews.setViewVisibility(R.id.layout_refresh, View.GONE);
        }

        // Wind uses the same style split as the date: _bs for styles 1 and 4, _f for the rest, and
        // both hidden when the preference is off.
        if (Prefs.shouldShowWind()) {
            if (Prefs.getWidgetStyle() == 1 || Prefs.getWidgetStyle() == 4) {
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
                remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
            }
        } else {
            remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
            remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
        }

        if (Prefs.shouldShowFeelsLike()) {
            remoteViews.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.w_feels_like_f, View.GONE);
        }

        // With both wind and date off the footer has nothing to show, so it is removed and
        // spacer_view takes its place; in style 2 the second separator line goes with it, and
        // comes back in the else branch.
        if (!Prefs.shouldShowWind() && !Prefs.shouldShowDate()) {
            remoteViews.setViewVisibility(R.id.w_footer, View.GONE);
            remoteViews.setViewVisibility(R.id.spacer_view, View.VISIBLE);
            if (Prefs.getWidgetStyle() == 2) {
                remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
            }
        } else {
            remoteViews.setViewVisibility(R.id.w_footer, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.spacer_view, View.GONE);
            if (Prefs.getWidgetStyle() == 2) {
                remoteViews.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
            }
        }

        // The high/low row and, for styles 1, 2 and 4, its divider follow the high/low toggle;
        // when off the divider goes GONE, not INVISIBLE, so its space is removed.
        if (Prefs.shouldShowHighLow()) {
            remoteViews.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
            if (Prefs.getWidgetStyle() == 1
                    || Prefs.getWidgetStyle() == 2
                    || Prefs.getWidgetStyle() == 4) {
                remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
            }
        } else {
            remoteViews.setViewVisibility(R.id.w_low_high_f, View.GONE);
            if (Prefs.getWidgetStyle() == 1
                    || Prefs.getWidgetStyle() == 2
                    || Prefs.getWidgetStyle() == 4) {
                remoteViews.setViewVisibility(R.id.divider, View.GONE);
            }
        }

        // Reads the parameter, not the static field. Both states use INVISIBLE, so the spinner and
        // refresh icon keep their space and the footer does not change size when they swap.
        if (showProgress) {
            remoteViews.setViewVisibility(R.id.p_bar, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.p_bar, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.img_refresh, View.VISIBLE);
        }

        // Null or empty when there is no alarm to show; checked below together with the display
        // preference.
        String nextAlarm = TimeFormatter.getNextAlarmText(context);

        // Each small icon comes from BitmapUtils.loadOrCreateColoredBitmap given a file name, a
        // drawable and the current text colour, and is kept in a field so it can be recycled at
        // the end of the pass.
        myLocBitmap = BitmapUtils.loadOrCreateColoredBitmap("my_loc.awc",
                R.drawable.my_loc_light_small, Prefs.getTextColor());
        remoteViews.setImageViewBitmap(R.id.my_loc_img, myLocBitmap);

        // Skipped for styles 1 and 4, whose switch cases already set the stock refresh drawable.
        if (Prefs.getWidgetStyle() != 1 && Prefs.getWidgetStyle() != 4) {
            refreshBitmap = BitmapUtils.loadOrCreateColoredBitmap("refresh.awc",
                    R.drawable.ic_action_refresh_w, Prefs.getTextColor());
            remoteViews.setImageViewBitmap(R.id.img_refresh, refreshBitmap);
        }
        alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm,
                Prefs.getTextColor());
        remoteViews.setImageViewBitmap(R.id.img_alarm, alarmBitmap);

        // The alarm icon and its row are both hidden when the text is missing or the user turned
        // alarm display off; otherwise both text sizes get the text upper-cased in the default
        // locale.
        if (nextAlarm == null || nextAlarm.equals("") || !Prefs.shouldDisplayAlarm()) {
            remoteViews.setViewVisibility(R.id.img_alarm, View.GONE);
            remoteViews.setViewVisibility(R.id.w_alarm_f, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.img_alarm, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
            remoteViews.setTextViewText(R.id.w_alarm, nextAlarm.toUpperCase(Locale.getDefault()));
            remoteViews.setTextViewText(R.id.w_alarm_s, nextAlarm.toUpperCase(Locale.getDefault()));
        }

        // Battery level is read from Prefs, not from the system, and drives both the icon choice
        // and the percentage text.
        if (Prefs.shouldDisplayBattery()) {
            remoteViews.setViewVisibility(R.id.img_battery, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.w_battery_f, View.VISIBLE);
            String batIconName;
            int resId;

            // One battery icon per 10% step
            if (Prefs.getBatteryLevel() < 10) {
                // Anything under 10, negative values included, gets the first icon. Worked case:
                // level 45 fails the tests for 0 to 39 and matches 40 to 49, giving bat5.awc with
                // battery4; each file name's number is one higher than its drawable's.
                batIconName = "bat1.awc";
                resId = R.drawable.battery;
            } else if (Prefs.getBatteryLevel() >= 10 && Prefs.getBatteryLevel() < 20) {
                batIconName = "bat2.awc";
                resId = R.drawable.battery1;
            } else if (Prefs.getBatteryLevel() >= 20 && Prefs.getBatteryLevel() < 30) {
                batIconName = "bat3.awc";
                resId = R.drawable.battery2;
            } else if (Prefs.getBatteryLevel() >= 30 && Prefs.getBatteryLevel() < 40) {
                batIconName = "bat4.awc";
                resId = R.drawable.battery3;
            } else if (Prefs.getBatteryLevel() >= 40 && Prefs.getBatteryLevel() < 50) {
                batIconName = "bat5.awc";
                resId = R.drawable.battery4;
            } else if (Prefs.getBatteryLevel() >= 50 && Prefs.getBatteryLevel() < 60) {
                batIconName = "bat6.awc";
                resId = R.drawable.battery5;
            } else if (Prefs.getBatteryLevel() >= 60 && Prefs.getBatteryLevel() < 70) {
                batIconName = "bat7.awc";
                resId = R.drawable.battery6;
            } else if (Prefs.getBatteryLevel() >= 70 && Prefs.getBatteryLevel() < 80) {
                batIconName = "bat8.awc";
                resId = R.drawable.battery7;
            } else if (Prefs.getBatteryLevel() >= 80 && Prefs.getBatteryLevel() < 90) {
                batIconName = "bat9.awc";
                resId = R.drawable.battery8;
            } else {
                // Every level from 90 up, 100 and anything above it included, shares this last
                // icon.
                batIconName = "bat10.awc";
                resId = R.drawable.battery9;
            }

            batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(batIconName, resId, Prefs.getTextColor());
            remoteViews.setImageViewBitmap(R.id.img_battery, batteryBitmap);
            // Both sizes show the raw level with a percent sign, e.g. 45 becomes "45%".
            remoteViews.setTextViewText(R.id.w_battery, String.valueOf(Prefs
                    .getBatteryLevel())
                    + "%");
            remoteViews.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs
                    .getBatteryLevel())
                    + "%");
        } else {
            remoteViews.setViewVisibility(R.id.img_battery, View.GONE);
            remoteViews.setViewVisibility(R.id.w_battery_f, View.GONE);
        }

        // Each id in this loop is filled on its own copy of remoteViews as set up above. A field
        // skipped for this widget, by a caught exception or a branch, never keeps what the
        // previous widget in the same pass wrote into it.
        RemoteViews baseViews = remoteViews;
        // Runs once per given id; locationIndex, currentCity and the forecast fields are
        // overwritten each time, and the clock, am/pm and date bitmaps are drawn again for each
        // widget because the time zone can differ per location.
        for (int wid : appWidgetIds) {
            remoteViews = baseViews.clone();
            // With no saved locations the whole data block is skipped, so the widget shows only
            // the template, and locationIndex becomes -1 in the intent block below.
            if (Prefs.getLocationCount() > 0) {
                // Any exception here ends the data block for this id at that point with nothing
                // logged; the click intents and updateAppWidget below still run for it.
                try {
                    // Each widget remembers which saved location it shows
                    TimeRange wi = locationStore.getWidgetInstance(wid);

                    if (wi != null) {
                        // The location index is stored in the record's end-minutes field and the
                        // widget id in its start-minutes field, as the else branch shows. An index
                        // past the list, e.g. 3 after the locations drop to two, falls back to 0;
                        // only the in-memory record is changed here.
                        locationIndex = wi.getEndMinutes();
                        if (locationIndex > Prefs.getLocationCount() - 1) {
                            locationIndex = 0;
                            wi.setEndMinutes(locationIndex);
                        }
                    } else {
                        // First time this id is seen: a record pointing at location 0 is created
                        // and stored through WeatherRepository.createWidgetInstance.
                        locationIndex = 0;
                        wi = new TimeRange();
                        wi.setEndMinutes(0);
                        wi.setStartMinutes(wid);
                        WeatherRepository.createWidgetInstance(wi);
                    }

                    // Everything below down to the forecast strip is read from this city, so a
                    // null city or a null weather object ends the block through the outer catch.
                    currentCity = locationStore.getLocationByIndex(locationIndex);

                    // Location 0 with the my-location preference on is the one that shows the
                    // location marker.
                    if (locationIndex == 0 && Prefs.shouldGetMyLocation()) {
                        remoteViews.setViewVisibility(R.id.my_loc_img, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.my_loc_img, View.GONE);
                    }

                    // Clock and date use the device zone unless the location is not the first one
                    // and local-time display is on; then TimeZoneUtils builds a zone from the raw
                    // and DST offsets of the current weather. Location 0 always uses the device
                    // zone.
                    TimeZone mForecastTimeZone = TimeZone.getDefault();
                    String mForecastTimeZoneId = currentCity.getWeather().getCurrent().getRawOffset();
                    String mForecastTimeZoneOffset = currentCity.getWeather().getCurrent().getDstOffset();

                    if (locationIndex > 0 && Prefs.shouldDisplayLocaltime()) {
                        mForecastTimeZone = TimeZoneUtils.getTimeZone(mForecastTimeZoneId,
                                mForecastTimeZoneOffset);
                    }
                    String currentTimeText = TimeFormatter.formatCurrentTime(
                            Prefs.shouldRemoveHourZero(),
                            mForecastTimeZone);

                    // A text of six or more characters is treated as a time, a space and an am/pm
                    // marker, e.g. "9:05 PM" splits into "9:05" and "PM". A shorter text such as
                    // "21:05" is drawn whole with the am/pm slot hidden. A long text without a
                    // space makes index 1 throw, ending this widget's data block.
                    if (currentTimeText.length() >= 6) {
                        String ampm = currentTimeText.split(" ")[1];
                        currentTimeText = currentTimeText.split(" ")[0];

                        // With the KaushanScript font, a four-character time such as "9:05" gets
                        // one trailing space before it is drawn.
                        if (Prefs.getWidgetFont().contains("KaushanScript")
                                && currentTimeText.length() == 4) {
                            currentTimeText += " ";
                        }

                        // drawTextBitmap takes the text, the font name, the text colour, the
                        // shadow value and the font size.
                        clockBitmap = BitmapUtils.drawTextBitmap(currentTimeText, Prefs.getWidgetFont(),
                                textColor, textShadowRadius, Prefs.getClockFontSize());
                        remoteViews.setImageViewBitmap(R.id.img_clock, clockBitmap);

                        if (Prefs.shouldShowAmPm()) {
                            // The am/pm marker is drawn at half the clock size using integer
                            // division, e.g. 45 gives 22.
                            ampmBitmap = BitmapUtils.drawTextBitmap(ampm, Prefs.getWidgetFont(), textColor,
                                    textShadowRadius, Prefs.getClockFontSize() / 2);
                            remoteViews.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                            remoteViews.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                        } else {
                            remoteViews.setViewVisibility(R.id.layout_ampm, View.GONE);
                        }
                    } else {
                        if (Prefs.getWidgetFont().contains("KaushanScript")
                                && currentTimeText.length() == 4) {
                            currentTimeText += " ";
                        }

                        clockBitmap = BitmapUtils.drawTextBitmap(currentTimeText, Prefs.getWidgetFont(),
                                textColor, textShadowRadius, Prefs.getClockFontSize());
                        remoteViews.setImageViewBitmap(R.id.img_clock, clockBitmap);
                        remoteViews.setViewVisibility(R.id.layout_ampm, View.GONE);
                    }

                    // The date uses the same zone as the clock, so a remote location's date can
                    // differ from the device's around midnight.
                    String currentDateText = TimeFormatter.formatDateWithZone(
                            new Date(),
                            Prefs.getDateFormat(),
                            mForecastTimeZone,
                            Prefs.shouldRemoveHourZero());

                    // The date also gets a leading space with the KaushanScript font, whatever its
                    // length.
                    if (Prefs.getWidgetFont().contains("KaushanScript")) {
                        currentDateText = " " + currentDateText;
                    }

                    // Calendar.getInstance with only a zone uses the default locale's week rules,
                    // so the same day can get a different week number under different locales.
                    String currentWeekText = String.valueOf(Calendar.getInstance(
                            mForecastTimeZone).get(Calendar.WEEK_OF_YEAR));

                    // With weeks on, the number is appended after a slash, e.g. "Jun 5" in week 23
                    // becomes "Jun 5 / 23".
                    if (Prefs.shouldShowWeek()) {
                        currentDateText = currentDateText + " / " + currentWeekText;
                    }

                    // The date is drawn at the fixed size 24, independent of the clock size
                    // preference.
                    dateBitmap = BitmapUtils.drawTextBitmap(currentDateText, Prefs.getWidgetFont(), textColor,
                            textShadowRadius, 24);
                    remoteViews.setImageViewBitmap(R.id.img_date, dateBitmap);
                    // Daily list for this city; its first entry also supplies the high/low row
                    // below, whichever strip mode is chosen.
                    dailyForecasts = locationStore.getDayForecasts(currentCity
                            .getId());
                    remoteViews.setTextViewText(R.id.w_city, currentCity.getName());
                    remoteViews.setTextViewText(R.id.w_city_s, currentCity.getName());
                    // The condition label is looked up from the code after
                    // WeatherIconMapper.stripDayNight, while the icon below is resolved from the
                    // unstripped code.
                    String strippedCode = WeatherIconMapper.stripDayNight(currentCity.getWeather()
                            .getCurrent().getCondition());
                    remoteViews.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(strippedCode));
                    remoteViews.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(strippedCode));
                    final String forecastCode = currentCity.getWeather().getCurrent().getCondition();
                    final Place place = new Place(currentCity.getLatitude(), currentCity.getLongitude());
                    // The sunrise, sunset and time arguments get the literal "void" here, whereas
                    // the hourly icon calls further down pass real sunrise, sunset and hour
                    // values.
                    int resId = WeatherIconMapper.getIconResId(forecastCode, place,
                            WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(),
                            "void", "void", "void", true);

                    // Icon set 0 uses img_weather; any other set uses img_weather_dark, and the
                    // unused view is hidden.
                    if (Prefs.getThemeIconSet() == 0) {
                        remoteViews.setViewVisibility(R.id.img_weather, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.img_weather_dark, View.GONE);
                        remoteViews.setImageViewResource(R.id.img_weather, resId);
                    } else {
                        remoteViews.setViewVisibility(R.id.img_weather, View.GONE);
                        remoteViews.setViewVisibility(R.id.img_weather_dark, View.VISIBLE);
                        remoteViews.setImageViewResource(R.id.img_weather_dark, resId);
                    }

                    // Temperature, feels-like, humidity, wind, pressure and UV each go to both the
                    // large view and its _s copy, all read from the same current-conditions
                    // object.
                    remoteViews.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(
                            currentCity.getWeather().getCurrent()));
                    remoteViews.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(
                            currentCity.getWeather().getCurrent()));
                    remoteViews.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " "
                            + WeatherFormatter.formatTemperatureSecondary(currentCity.getWeather().getCurrent()));
                    remoteViews.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " "
                            + WeatherFormatter.formatTemperatureSecondary(currentCity.getWeather().getCurrent()));
                    // Each row is the localised label followed by ": " and then the formatted
                    // value.
                    final String humidityRaw = currentCity.getWeather().getCurrent().getHumidity();
                    final String humidity = context.getString(R.string.humidity) + ": ";
                    String wind = "";
                    final String fWindString = context.getString(R.string.wind) + ": ";

                    // Without wind data the row shows just the localised label followed by ": ".
                    if (currentCity.getWeather().getCurrent().getWind() != null) {
                        wind = WeatherFormatter.formatWind(currentCity.getWeather().getCurrent().getWind(), false);
                    }

                    final String pressure = context.getString(R.string.pressure) + ": "
                            + WeatherFormatter.formatPressure(currentCity.getWeather().getCurrent().getPressure());
                    remoteViews.setTextViewText(R.id.w_humi, humidity
                            + WeatherFormatter.formatHumidity(humidityRaw));
                    // Wind text goes to three views, including the _bs footer view that styles 1
                    // and 4 show.
                    remoteViews.setTextViewText(R.id.w_wind, fWindString + wind);
                    remoteViews.setTextViewText(R.id.w_humi_s, humidity
                            + WeatherFormatter.formatHumidity(humidityRaw));
                    remoteViews.setTextViewText(R.id.w_wind_s, fWindString + wind);
                    remoteViews.setTextViewText(R.id.w_wind_bs, fWindString + wind);
                    remoteViews.setTextViewText(R.id.w_pressure, pressure);
                    remoteViews.setTextViewText(R.id.w_pressure_s, pressure);
                    // The UV value goes through formatNumber rather than a unit formatter.
                    final String uvi = currentCity.getWeather().getCurrent().getUvIndex();
                    final String uviF = context.getString(R.string.uvi) + ": ";
                    remoteViews.setTextViewText(R.id.w_uvi, uviF
                            + WeatherFormatter.formatNumber(uvi));
                    remoteViews.setTextViewText(R.id.w_uvi_s, uviF
                            + WeatherFormatter.formatNumber(uvi));
                    // The stored last-update text is parsed with pattern yyyy/MM/dd HH:mm, then
                    // shown as a month-and-day part followed by the time.
                    final Date fWeatherDate = TimeFormatter.parseDate(currentCity.getLastUpdate(),
                            "yyyy/MM/dd HH:mm");
                    String fWeatherTime = TimeFormatter.formatTime(fWeatherDate,
                            Prefs.shouldRemoveHourZero());

                    // For right-to-left languages the formatted time is passed again through
                    // TimeFormatter.formatTimeParsedLocale with the default locale.
                    if (AppUtils.isRtlLanguage()) {
                        fWeatherTime = TimeFormatter.formatTimeParsedLocale(
                                Locale.getDefault(),
                                fWeatherTime,
                                Prefs.shouldRemoveHourZero());
                    }

                    // The date pattern already ends in a space and another is appended, so date
                    // and time are separated by two spaces. It is formatted in the device zone,
                    // not the zone used for the clock.
                    final String lastupdate = TimeFormatter.formatDateWithZone(
                            fWeatherDate,
                            "MMM dd ",
                            TimeZone.getDefault(),
                            Prefs.shouldRemoveHourZero())
                            + " " + fWeatherTime;
                    remoteViews.setTextViewText(R.id.w_update_date, lastupdate);
                    remoteViews.setTextViewText(R.id.w_update_date_s, lastupdate);
                    remoteViews.setTextViewText(R.id.w_update_date_bs, lastupdate);
                    // An empty daily list makes get(0) throw, which ends this widget's data block
                    // before the forecast strip is filled.
                    remoteViews.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(
                            dailyForecasts.get(0)));
                    remoteViews.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(
                            dailyForecasts.get(0)));

                    // The five-slot strip shows hourly data when hourly forecast is on, otherwise
                    // daily data, or moon phases when that preference is on. Each group of five
                    // setters has its own try, so a short list leaves the later slots of that
                    // group with their template content while the next group still runs.
                    if (Prefs.shouldShowHourlyForecast()) {

                        hourlyForecasts = locationStore.getHourForecasts(currentCity
                                .getId());

                        try {
                            // Worked case: with three hourly entries, slots 1 to 3 get text,
                            // get(3) throws, and slots 4 and 5 keep their template text.
                            remoteViews.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(0)));
                            remoteViews.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(1)));
                            remoteViews.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(2)));
                            remoteViews.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(3)));
                            remoteViews.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(4)));
                        } catch (Exception e) {}

                        // The same five values for the small _s copies.
                        try {
                            remoteViews.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(0)));
                            remoteViews.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(1)));
                            remoteViews.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(2)));
                            remoteViews.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(3)));
                            remoteViews.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatHourlyTemperature(
                                    hourlyForecasts.get(4)));
                        } catch (Exception e) {}

                        // Hour labels come from each entry's time string with "T" passed as the
                        // separator; right-to-left languages use the locale-aware variant.
                        try {
                            if (AppUtils.isRtlLanguage()) {
                                remoteViews.setTextViewText(R.id.w_day_1,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(0).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_2,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(1).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_3,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(2).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_4,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(3).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_5,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(4).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                            } else {
                                remoteViews.setTextViewText(R.id.w_day_1,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(0).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_2,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(1).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_3,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(2).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_4,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(3).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_5,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(4).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                            }
                        } catch (Exception e) {}

                        // Same hour labels for the _s copies.
                        try {
                            if (AppUtils.isRtlLanguage()) {
                                remoteViews.setTextViewText(R.id.w_day_1_s,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(0).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_2_s,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(1).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_3_s,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(2).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_4_s,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(3).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_5_s,
                                        TimeFormatter.formatTimeSplitLocale(
                                                Locale.getDefault(),
                                                hourlyForecasts.get(4).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                            } else {
                                remoteViews.setTextViewText(R.id.w_day_1_s,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(0).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_2_s,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(1).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_3_s,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(2).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_4_s,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(3).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                                remoteViews.setTextViewText(R.id.w_day_5_s,
                                        TimeFormatter.formatTimeAfterSplit(
                                                hourlyForecasts.get(4).getTime(),
                                                "T",
                                                Prefs.shouldRemoveHourZero()));
                            }
                        } catch (Exception e) {}

                        // Icons from the first failing entry onwards stay 0
                        int resId1 = 0;
                        int resId2 = 0;
                        int resId3 = 0;
                        int resId4 = 0;
                        int resId5 = 0;

                        // Hourly icons pass the current sunrise and sunset and each hour's own
                        // time along with the HOUR_FORECAST type.
                        try {
                            resId1 = WeatherIconMapper.getIconResId(hourlyForecasts.get(0)
                                    .getCondition(), place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
                                    Prefs.getWeatherProvider(),
                                    currentCity.getWeather().getCurrent().getSunrise(),
                                    currentCity.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(0).getTime(), true);

                            resId2 = WeatherIconMapper.getIconResId(hourlyForecasts.get(1)
                                    .getCondition(), place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
                                    Prefs.getWeatherProvider(),
                                    currentCity.getWeather().getCurrent().getSunrise(),
                                    currentCity.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(1).getTime(), true);

                            resId3 = WeatherIconMapper.getIconResId(hourlyForecasts.get(2)
                                    .getCondition(), place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
                                    Prefs.getWeatherProvider(),
                                    currentCity.getWeather().getCurrent().getSunrise(),
                                    currentCity.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(2).getTime(), true);

                            resId4 = WeatherIconMapper.getIconResId(hourlyForecasts.get(3)
                                    .getCondition(), place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
                                    Prefs.getWeatherProvider(),
                                    currentCity.getWeather().getCurrent().getSunrise(),
                                    currentCity.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(3).getTime(), true);

                            resId5 = WeatherIconMapper.getIconResId(hourlyForecasts.get(4)
                                    .getCondition(), place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
                                    Prefs.getWeatherProvider(),
                                    currentCity.getWeather().getCurrent().getSunrise(),
                                    currentCity.getWeather().getCurrent().getSunset(),
                                    hourlyForecasts.get(4).getTime(), true);
                        } catch (Exception e) {}

                        // All five icon views are set on every hourly pass, including slots whose
                        // id stayed 0.
                        remoteViews.setImageViewResource(R.id.img_icon_1, resId1);
                        remoteViews.setImageViewResource(R.id.img_icon_2, resId2);
                        remoteViews.setImageViewResource(R.id.img_icon_3, resId3);
                        remoteViews.setImageViewResource(R.id.img_icon_4, resId4);
                        remoteViews.setImageViewResource(R.id.img_icon_5, resId5);
                    } else {
                        // Daily mode without moon phases: high/low ranges, day names and daily
                        // condition icons for the first five days.
                        if (!Prefs.shouldShowMoonPhase()) {
                            try {
                                // Same range formatter as the high/low row, so slot 1 repeats that
                                // row's text.
                                remoteViews.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(0)));
                                remoteViews.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(1)));
                                remoteViews.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(2)));
                                remoteViews.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(3)));
                                remoteViews.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(4)));
                            } catch (Exception e) {}

                            try {

                                remoteViews.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(0)));
                                remoteViews.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(1)));
                                remoteViews.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(2)));
                                remoteViews.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(3)));
                                remoteViews.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatTemperatureRange(
                                        dailyForecasts.get(4)));
                            } catch (Exception e) {}

                            try {
                                // The day name is lower-cased to form the lookup key for
                                // ResourceLookup.getLocalizedString, and the localised result is
                                // upper-cased for display.
                                remoteViews.setTextViewText(R.id.w_day_1,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(0).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_2,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(1).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_3,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(2).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_4,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(3).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_5,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(4).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}
                            // Same day names for the _s copies.
                            try {
                                remoteViews.setTextViewText(R.id.w_day_1_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(0).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_2_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(1).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_3_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(2).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_4_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(3).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_5_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(4).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}
                            int resId1 = 0;
                            int resId2 = 0;
                            int resId3 = 0;
                            int resId4 = 0;
                            int resId5 = 0;

                            try {
                                // Daily icons use the DAY_FORECAST type with the literal "void"
                                // for sunrise, sunset and time, as the current-conditions icon
                                // does.
                                resId1 = WeatherIconMapper.getIconResId(
                                        dailyForecasts.get(0).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST,
                                        Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);

                                resId2 = WeatherIconMapper.getIconResId(
                                        dailyForecasts.get(1).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST,
                                        Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);

                                resId3 = WeatherIconMapper.getIconResId(
                                        dailyForecasts.get(2).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST,
                                        Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);

                                resId4 = WeatherIconMapper.getIconResId(
                                        dailyForecasts.get(3).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST,
                                        Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);

                                resId5 = WeatherIconMapper.getIconResId(
                                        dailyForecasts.get(4).getCondition(), place,
                                        WeatherIconMapper.ForecastType.DAY_FORECAST,
                                        Prefs.getWeatherProvider(),
                                        "void", "void", "void", true);
                            } catch (Exception e) {}

                            // Set for all five slots even when the run of lookups stopped early.
                            remoteViews.setImageViewResource(R.id.img_icon_1, resId1);
                            remoteViews.setImageViewResource(R.id.img_icon_2, resId2);
                            remoteViews.setImageViewResource(R.id.img_icon_3, resId3);
                            remoteViews.setImageViewResource(R.id.img_icon_4, resId4);
                            remoteViews.setImageViewResource(R.id.img_icon_5, resId5);
                        } else {
                            // Moon-phase mode keeps the daily day names but replaces the range
                            // text and icons with each day's moon phase.
                            try {
                                remoteViews.setTextViewText(R.id.w_day_1,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(0).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_2,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(1).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_3,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(2).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_4,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(3).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_5,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(4).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}
                            try {
                                remoteViews.setTextViewText(R.id.w_day_1_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(0).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_2_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(1).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_3_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(2).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_4_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(3).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                                remoteViews.setTextViewText(R.id.w_day_5_s,
                                        ResourceLookup.getLocalizedString(
                                                dailyForecasts.get(4).getDayName().toLowerCase(
                                                        Locale.getDefault()))
                                                .toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}
                            // Moon phase icon and percentage for each forecast day
                            try {
                                // Each day's yyyy-MM-dd date is parsed and put into a Calendar;
                                // setting the zone after setTime keeps the same instant and only
                                // changes how its fields are read, so MoonInfo sees that day in
                                // the clock's zone.
                                Date fDate = TimeFormatter.parseDate(dailyForecasts.get(0)
                                        .getDate(), "yyyy-MM-dd");
                                Calendar fCal = Calendar.getInstance();
                                fCal.setTime(fDate);
                                fCal.setTimeZone(mForecastTimeZone);
                                MoonInfo mMoonInfo = new MoonInfo(fCal);
                                // moonPhaseIconId is narrowed to int before being used as an image
                                // resource id.
                                int imageMoonPhaseResourceId = (int) mMoonInfo.moonPhaseIconId();
                                // The text is the illumination percentage followed by "%", written
                                // to the slot's range text and its _s copy.
                                String text = String
                                        .valueOf(mMoonInfo.illuminationPercent() + "%");
                                remoteViews.setImageViewResource(R.id.img_icon_1,
                                        imageMoonPhaseResourceId);
                                remoteViews.setTextViewText(R.id.w_hilow_1, text);
                                remoteViews.setTextViewText(R.id.w_hilow_1_s, text);
                                // Days 2 to 5 repeat the same steps; a failure on any day leaves
                                // that day and the later ones showing their template content.
                                fDate = TimeFormatter.parseDate(dailyForecasts.get(1).getDate(),
                                        "yyyy-MM-dd");
                                fCal = Calendar.getInstance();
                                fCal.setTime(fDate);
                                fCal.setTimeZone(mForecastTimeZone);
                                mMoonInfo = new MoonInfo(fCal);
                                imageMoonPhaseResourceId = (int) mMoonInfo.moonPhaseIconId();
                                text = String.valueOf(mMoonInfo.illuminationPercent() + "%");
                                remoteViews.setImageViewResource(R.id.img_icon_2,
                                        imageMoonPhaseResourceId);
                                remoteViews.setTextViewText(R.id.w_hilow_2, text);
                                remoteViews.setTextViewText(R.id.w_hilow_2_s, text);
                                fDate = TimeFormatter.parseDate(dailyForecasts.get(2).getDate(),
                                        "yyyy-MM-dd");
                                fCal = Calendar.getInstance();
                                fCal.setTime(fDate);
                                fCal.setTimeZone(mForecastTimeZone);
                                mMoonInfo = new MoonInfo(fCal);
                                imageMoonPhaseResourceId = (int) mMoonInfo.moonPhaseIconId();
                                text = String.valueOf(mMoonInfo.illuminationPercent() + "%");
                                remoteViews.setImageViewResource(R.id.img_icon_3,
                                        imageMoonPhaseResourceId);
                                remoteViews.setTextViewText(R.id.w_hilow_3, text);
                                remoteViews.setTextViewText(R.id.w_hilow_3_s, text);
                                fDate = TimeFormatter.parseDate(dailyForecasts.get(3).getDate(),
                                        "yyyy-MM-dd");
                                fCal = Calendar.getInstance();
                                fCal.setTime(fDate);
                                fCal.setTimeZone(mForecastTimeZone);
                                mMoonInfo = new MoonInfo(fCal);
                                imageMoonPhaseResourceId = (int) mMoonInfo.moonPhaseIconId();
                                text = String.valueOf(mMoonInfo.illuminationPercent() + "%");
                                remoteViews.setImageViewResource(R.id.img_icon_4,
                                        imageMoonPhaseResourceId);
                                remoteViews.setTextViewText(R.id.w_hilow_4, text);
                                remoteViews.setTextViewText(R.id.w_hilow_4_s, text);
                                fDate = TimeFormatter.parseDate(dailyForecasts.get(4).getDate(),
                                        "yyyy-MM-dd");
                                fCal = Calendar.getInstance();
                                fCal.setTime(fDate);
                                fCal.setTimeZone(mForecastTimeZone);
                                mMoonInfo = new MoonInfo(fCal);
                                imageMoonPhaseResourceId = (int) mMoonInfo.moonPhaseIconId();
                                text = String.valueOf(mMoonInfo.illuminationPercent() + "%");
                                remoteViews.setImageViewResource(R.id.img_icon_5,
                                        imageMoonPhaseResourceId);
                                remoteViews.setTextViewText(R.id.w_hilow_5, text);
                                remoteViews.setTextViewText(R.id.w_hilow_5_s, text);
                            } catch (Exception e) {}
                        }
                    }
                } catch (Exception e) {}
            }

            // Click targets are set for every id, even when the data block above failed or was
            // skipped.
            try {
                // -1 is passed on when no location exists; otherwise the index chosen in the data
                // block goes into the extras below.
                if (Prefs.getLocationCount() == 0) {
                    locationIndex = -1;
                }

                Intent newIntent = new Intent();
                newIntent.setClass(context, MainActivity.class);
                // CLEAR_TOP removes activities above an existing MainActivity in its task instead
                // of stacking a new one on top.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("locationIndex", locationIndex);
                // Request code wid gives each widget its own PendingIntent; FLAG_UPDATE_CURRENT
                // replaces the extras of an existing one, so the location index a tap delivers is
                // the one from this pass.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        wid,
                        newIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Both the weather area and the mid section open the app.
                remoteViews.setOnClickPendingIntent(R.id.w_weather_layout, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.w_mid_layout_new, pendingIntent);

                // Explicit broadcast back to this provider carrying the widget id, handled by the
                // rotate-city branch of onReceive.
                final Intent currentIntent = new Intent();
                currentIntent.setClass(context, WidgetWeather4x3.class);
                currentIntent.setAction(AppUtils.rotateCityAction);
                currentIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
                // Uses the same request code as the activity intent above; PendingIntent matching
                // also compares the kind (activity or broadcast) and the action, so the three
                // intents for one widget stay separate.
                final PendingIntent updatePendingIntent = PendingIntent.getBroadcast(
                        context,
                        wid,
                        currentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // With one location the rotate branch would land on index 0 again, so tapping the
                // city opens the app instead; with two or more it cycles the location.
                if (Prefs.getLocationCount() == 1) {
                    remoteViews.setOnClickPendingIntent(R.id.w_city, pendingIntent);
                } else {
                    remoteViews.setOnClickPendingIntent(R.id.w_city, updatePendingIntent);
                }

                // The refresh broadcast carries this widget's locationIndex, which the
                // forced-update branch of onReceive reads before redrawing.
                final Intent intentUpdateWeather = new Intent();
                intentUpdateWeather.setClass(context, WidgetWeather4x3.class);
                intentUpdateWeather.setAction(AppUtils.enforceWidgetUpdateAction);
                intentUpdateWeather.putExtra("locationIndex", locationIndex);

                final PendingIntent pendingIntentUpdateWeather = PendingIntent.getBroadcast(
                        context,
                        wid,
                        intentUpdateWeather,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The refresh area and the update-date text both trigger the forced update.
                remoteViews.setOnClickPendingIntent(R.id.layout_refresh, pendingIntentUpdateWeather);

                remoteViews.setOnClickPendingIntent(R.id.w_update_date, pendingIntentUpdateWeather);

                // divider3 is a tap target only in the styles where it is shown next to the date.
                if (Prefs.getWidgetStyle() == 1
                        || Prefs.getWidgetStyle() == 2
                        || Prefs.getWidgetStyle() == 4) {
                    remoteViews.setOnClickPendingIntent(R.id.divider3, pendingIntentUpdateWeather);
                }

            } catch (Exception e) {}
            // Pushed for every id, so a widget whose data failed still receives the template with
            // its click targets.
            appWidgetManager.updateAppWidget(wid, remoteViews);
        }
        // Recycling happens only after every id has been pushed.
        recycleBitmaps();
    }

    /**
     * Colours the large text views. It reads the style through Prefs.getPrefInt("widget_style")
     * rather than getWidgetStyle; for styles 1 and 4 the update-date and wind views keep the
     * colour their layout gives them.
     */
    private static void applyTextColor(RemoteViews views, int color) {
        views.setTextColor(R.id.w_city, color);
        views.setTextColor(R.id.w_cond, color);
        views.setTextColor(R.id.w_feels_like, color);
        views.setTextColor(R.id.w_temp, color);
        views.setTextColor(R.id.w_humi, color);
        views.setTextColor(R.id.w_uvi, color);
        views.setTextColor(R.id.w_pressure, color);
        views.setTextColor(R.id.w_low_high, color);
        views.setTextColor(R.id.w_alarm, color);
        views.setTextColor(R.id.w_battery, color);
        views.setTextColor(R.id.w_day_1, color);
        views.setTextColor(R.id.w_hilow_1, color);
        views.setTextColor(R.id.w_day_2, color);
        views.setTextColor(R.id.w_hilow_2, color);
        views.setTextColor(R.id.w_day_3, color);
        views.setTextColor(R.id.w_hilow_3, color);
        views.setTextColor(R.id.w_day_4, color);
        views.setTextColor(R.id.w_hilow_4, color);
        views.setTextColor(R.id.w_day_5, color);
        views.setTextColor(R.id.w_hilow_5, color);

        if (Prefs.getPrefInt("widget_style") != 1
                && Prefs.getPrefInt("widget_style") != 4) {
            views.setTextColor(R.id.w_update_date, color);
            views.setTextColor(R.id.w_wind, color);
        }
    }

    /**
     * Redraws every placed widget of this provider, returning at once when none exists. Any
     * exception, from the lookup or from drawing, is swallowed, so ids not yet pushed keep their
     * previous content.
     */
    private void updateAllWidgets(Context context, boolean showProgress) {
        try {
            ComponentName name = new ComponentName(context, WidgetWeather4x3.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
            if (appWidgetIds.length == 0) {
                return;
            }
            updateWidgets(context, showProgress, appWidgetIds, appWidgetManager);
        } catch (Exception e) {}
    }

    /**
     * Same set as applyTextColor for the _s copies, with the same style 1 and 4 exception;
     * updateWidgets passes the shadow value as the colour.
     */
    private static void applySmallTextColor(RemoteViews views, int color) {
        views.setTextColor(R.id.w_city_s, color);
        views.setTextColor(R.id.w_cond_s, color);
        views.setTextColor(R.id.w_feels_like_s, color);
        views.setTextColor(R.id.w_temp_s, color);
        views.setTextColor(R.id.w_humi_s, color);
        views.setTextColor(R.id.w_uvi_s, color);
        views.setTextColor(R.id.w_pressure_s, color);
        views.setTextColor(R.id.w_low_high_s, color);
        views.setTextColor(R.id.w_alarm_s, color);
        views.setTextColor(R.id.w_battery_s, color);
        views.setTextColor(R.id.w_day_1_s, color);
        views.setTextColor(R.id.w_hilow_1_s, color);
        views.setTextColor(R.id.w_day_2_s, color);
        views.setTextColor(R.id.w_hilow_2_s, color);
        views.setTextColor(R.id.w_day_3_s, color);
        views.setTextColor(R.id.w_hilow_3_s, color);
        views.setTextColor(R.id.w_day_4_s, color);
        views.setTextColor(R.id.w_hilow_4_s, color);
        views.setTextColor(R.id.w_day_5_s, color);
        views.setTextColor(R.id.w_hilow_5_s, color);

        if (Prefs.getPrefInt("widget_style") != 1
                && Prefs.getPrefInt("widget_style") != 4) {
            views.setTextColor(R.id.w_update_date_s, color);
            views.setTextColor(R.id.w_wind_s, color);
        }
    }

    /**
     * Each helper is created only when its field is null, so repeated calls on one instance reuse
     * the existing objects.
     */
    private void ensureHelpers() {
        if (settings == null) {
            settings = Prefs.getInstance();
        }
        if (locationStore == null) {
            locationStore = new WeatherRepository();
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (iconResolver == null) {
            iconResolver = new WeatherIconMapper();
        }
        if (stringFormatter == null) {
            stringFormatter = new ResourceLookup();
        }
    }

    /**
     * Recycles each field bitmap that is set and nulls the field so a repeated call skips it, then
     * requests garbage collection. Bitmaps drawn for earlier ids in the same pass are no longer
     * held by these fields and are not touched here. Any exception is swallowed.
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
        } catch (Exception e) {}
    }

    /**
     * The action checks are independent ifs rather than an else chain; each redraw is posted to
     * handler and runs after this method returns.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Standard widget broadcasts are dispatched by super first, so for ACTION_APPWIDGET_UPDATE
        // onUpdate draws the listed ids before the branch below posts a redraw of all of them.
        super.onReceive(context, intent);
        ensureHelpers();

        // Redraw every widget on a system update, a time change, or when the user unlocks the
        // device.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
                intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

            // An int extra showProgress equal to 1 ends the progress state, so the redraw below
            // shows the refresh icon again.
            if (intent.hasExtra("showProgress")
                    && intent.getIntExtra("showProgress", 1) == 1) {
                showProgress = false;
            }
            // With no saved locations a system update also sends enforceWidgetUpdateAction as an
            // implicit broadcast carrying no location index.
            if (Prefs.getPrefInt("location_count") == 0 &&
                    intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));
            }

            // The runnable reads the static flag when it runs, not when it is posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateAllWidgets(context, showProgress);
                }
            });

        }

        // The wakeup action only redraws and changes no state.
        if (intent.getAction().equals(AppUtils.wakeupAction)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateAllWidgets(context, showProgress);
                }
            });
        }

        // Acted on only when the widget id extra is present; it comes from the city tap set up in
        // updateWidgets.
        if (intent.getAction().equals(AppUtils.rotateCityAction)
                && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {

            final int intExtra = intent
                    .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Move this widget on to the next saved location, wrapping around
                    TimeRange wi = locationStore
                            .getWidgetInstance(intExtra);
                    locationIndex = 0;
                    int fForecastLocationCount = Prefs
                            .getPrefInt("location_count");

                    if (wi != null) {
                        locationIndex = wi.endMinutes;

                        // Worked wrap with three locations: stored 0 goes to 1, 1 to 2, and 2 back
                        // to 0 because 2 >= 3 - 1; a stored value already past the end also
                        // returns to 0.
                        if (locationIndex >= fForecastLocationCount - 1) {
                            locationIndex = 0;
                        } else {
                            locationIndex += 1;
                        }

                        wi.endMinutes = locationIndex;
                        WeatherRepository.updateWidgetInstance(wi);
                    } else {
                        // With no record yet the widget was showing location 0, so the new record
                        // starts at 1. With a single location, updateWidgets then resets this 1 to
                        // 0 because it exceeds the count minus 1.
                        wi = new TimeRange();
                        wi.endMinutes = 1;
                        wi.startMinutes = intExtra;
                        WeatherRepository.createWidgetInstance(wi);
                    }

                    // Redraws every widget, which re-reads this record to pick the new location.
                    updateAllWidgets(context, showProgress);
                }
            });
        }

        // Returns at once while a forced refresh is already showing progress, so repeated taps do
        // not queue more refreshes.
        if (intent.getAction().equals(AppUtils.enforceWidgetUpdateAction)) {
            if (showProgress) {
                return;
            }
            // Defaults to -1 when absent; if locations exist the redraw below overwrites it from
            // each widget's record.
            locationIndex = intent
                    .getIntExtra(
                            "locationIndex",
                            -1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is raised before the redraw so the spinner shows; it stays raised
                    // until an update broadcast with showProgress 1 clears it.
                    showProgress = true;
                    updateAllWidgets(context, showProgress);
                    // Then enforceServiceUpdateAction is broadcast implicitly with locationIndex
                    // -1, whatever index the incoming intent carried.
                    Intent newIntent = new Intent(
                            AppUtils.enforceServiceUpdateAction);
                    newIntent.putExtra("locationIndex",
                            -1);
                    context.sendBroadcast(newIntent);
                }
            });
        }
    }

    /**
     * Reached through super.onReceive for update broadcasts and draws only the ids given, using
     * the current static showProgress. Exceptions are swallowed so super.onUpdate still runs.
     */
    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        try {
            updateWidgets(
                    context,
                    showProgress,
                    appWidgetIds,
                    appWidgetManager);
        } catch (Exception e) {}
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
