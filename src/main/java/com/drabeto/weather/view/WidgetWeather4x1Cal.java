/*
 * Draws a home-screen weather widget that shows one saved location's time, date, city, condition,
 * icon and temperature next to the next two calendar events of the coming week. onUpdate and
 * onReceive both end in updateWidgets, which builds one styled RemoteViews and fills a clone of it
 * for each widget id. Each widget's chosen location index is kept in a TimeRange record from
 * WeatherRepository: startMinutes holds the widget id and endMinutes the location index. A
 * broadcast with rotateCityAction advances that index and redraws. Work started from onReceive is
 * posted to a Handler, so it runs later on that thread.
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
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance keeps its helpers and per-pass state in fields, so calls on the same instance share
 * them.
 */
public class WidgetWeather4x1Cal extends AppWidgetProvider {

    /**
     * Never read by the shown code, because every preference is read through static Prefs methods.
     */
    private Prefs settings;
    private BitmapUtils bitmapUtils;
    private WeatherRepository locationStore;
    private WeatherIconMapper iconResolver;
    private ResourceLookup conditionResolver;

    /**
     * One RemoteViews is built per updateWidgets call, and each id in the loop is filled on its
     * own copy of it, so no view keeps the value written for the previous widget.
     */
    private RemoteViews views = null;
    /**
     * Overwritten for each widget id in the loop, so it only holds the location of the widget
     * being drawn.
     */
    private CityWeather currentWeather;
    /**
     * Index into the saved locations for the widget being drawn. Set to -1 when there are no
     * locations, and sent to MainActivity as the "locationIndex" extra.
     */
    private int locationIndex = 0;
    /**
     * Created in ensureInitialized with the no-argument constructor, so it posts to the looper of
     * the thread that first calls it.
     */
    private Handler handler;

    /**
     * Creates each helper only while its field is still null. Both entry points call this first
     * because either one may be the first call on a fresh instance.
     */
    private void ensureInitialized() {
        if (settings == null)
            settings = Prefs.getInstance();
        if (bitmapUtils == null)
            bitmapUtils = new BitmapUtils();
        if (locationStore == null)
            locationStore = new WeatherRepository();
        if (iconResolver == null)
            iconResolver = new WeatherIconMapper();
        if (handler == null)
            handler = new Handler();
        if (conditionResolver == null)
            conditionResolver = new ResourceLookup();
    }

    /**
     * Builds the shared view state once: layout, style and text colors. Then for each id it
     * resolves that widget's location, fills a clone with weather, events and click targets, and
     * pushes it with updateAppWidget.
     */
    @SuppressLint("NewApi")
    private void updateWidgets(final Context ctx, int[] ids, AppWidgetManager appWidgetManager) {
        ensureInitialized();
        String city, cond, temp, date, ev1evloc, ev2evloc;

        int primaryTextColor;
        int secondaryTextColor;

        // The "_s" views get the same text as their plain twins and take the shadow color. With
        // shadows off they get color 0, which is fully transparent, so only the plain text shows.
        primaryTextColor = Prefs.getTextColor();
        secondaryTextColor = 0;
        if (Prefs.shouldEnableTextShadow()) secondaryTextColor = Prefs.getTextShadowColor();

        // The fixed and flexible layouts must both contain every view id set below, since one code
        // path fills either one.
        if (Prefs.isFixedWidgetHeight())
            views = new RemoteViews(ctx.getPackageName(), R.layout.widget_nx1_cal_fixed);
        else
            views = new RemoteViews(ctx.getPackageName(), R.layout.widget_nx1_cal);


        // Styles 0 to 5 set the backgrounds and the visibility of the two separator lines. Any
        // other value leaves the layout's own defaults. Style 5 uses the user's background color
        // in place of a drawable.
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
                break;

        }

        // Colors are applied before the loop, so every per-widget clone starts from them.
        applyPrimaryTextColor(views, primaryTextColor);
        applySecondaryTextColor(views, secondaryTextColor);
        TimeZone tz;

        // baseViews keeps the styled template, and each id gets a fresh clone of it.
        RemoteViews baseViews = views;
        for (int appWidgetId : ids) {
            views = baseViews.clone();

            // The stored endMinutes is this widget's location index. If it is past the end of the
            // list, it is reset to 0 in the record. Example: with 2 locations and a stored 3, the
            // widget shows index 0.
            TimeRange wi = locationStore.getWidgetInstance(appWidgetId);
            if (wi != null) {

                locationIndex = wi.endMinutes;
                if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
                    locationIndex = 0;
                    wi.endMinutes = locationIndex;
                }
            } else {
                // A widget with no record shows the first location, and a record with index 0 is
                // created for it.
                locationIndex = 0;
                wi = new TimeRange();
                wi.endMinutes = 0;
                wi.startMinutes = appWidgetId;
                WeatherRepository.createWidgetInstance(wi);
            }

            // Everything in this try is skipped when there are no locations. Any exception ends
            // the filling early, yet the widget is still pushed below with its style and click
            // targets.
            if (Prefs.getPrefInt("location_count") > 0) {

                try {

                    currentWeather = locationStore.getLocationByIndex(locationIndex);

                    tz = TimeZone.getDefault();
                    String rawOffset = currentWeather.weather.current.rawOffset;
                    String dstOffset = currentWeather.weather.current.dstOffset;

                    // Only locations after index 0 can use their own time zone, looked up from the
                    // stored offsets. Index 0 always uses the device zone.
                    if (locationIndex > 0 && Prefs.shouldDisplayLocaltime()) {
                        tz = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);
                    }

                    // Builds the time in the chosen zone. When AM/PM is turned off, the " AM" or "
                    // PM" suffix is cut from the string. In RTL languages the result is then
                    // reformatted for the default locale.
                    String currentTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tz);
                    if (!Prefs.shouldShowAmPm()) {
                        currentTime = currentTime.replace(" AM", "");
                        currentTime = currentTime.replace(" PM", "");
                    }

                    if (AppUtils.isRtlLanguage()) {
                        currentTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), currentTime, Prefs.shouldRemoveHourZero());
                    }


                    // The date in the same zone, a space, then the time. Both the text view and
                    // its shadow twin get it.
                    date = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), tz, Prefs.shouldRemoveHourZero()) + " " + currentTime;
                    views.setTextViewText(R.id.w_date, date);
                    views.setTextViewText(R.id.w_date_s, date);

                    city = currentWeather.name;
                    views.setTextViewText(R.id.w_city, city);
                    views.setTextViewText(R.id.w_city_s, city);

                    // The stored condition goes through stripDayNight before the localized lookup.
                    // The icon lookup below gets the unstripped condition plus the location's
                    // coordinates.
                    cond = WeatherIconMapper.stripDayNight(currentWeather.weather.current.condition);
                    cond = ResourceLookup.getLocalizedString(cond);
                    views.setTextViewText(R.id.w_cond, cond);
                    views.setTextViewText(R.id.w_cond_s, cond);

                    int p = WeatherIconMapper.getIconResId(currentWeather.weather.current.condition, new Place(currentWeather.latitude, currentWeather.longitude), WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", true);
                    views.setImageViewResource(R.id.img_icon_today, p);

                    temp = WeatherFormatter.formatTemperature(currentWeather.weather.current);
                    views.setTextViewText(R.id.w_temp, temp);
                    views.setTextViewText(R.id.w_temp_s, temp);

                    new CalendarReader();
                    // The window runs from now to 7 days later: 7 × 24 × 60 × 60 × 1000 =
                    // 604,800,000 ms, which still fits in an int before it is added to the long.
                    List<CurrentConditions> events = CalendarReader.getCalendarEvents(new Date().getTime(), new Date().getTime() + 7 * 24 * 60 * 60 * 1000);

                    // The first event fills row 1. Its address field is the title, and its
                    // condition field is the location, with null shown as empty.
                    if (events.size() > 0) {
                        ev1evloc = events.get(0).condition;  //location
                        if (ev1evloc == null) ev1evloc = "";
                        views.setTextViewText(R.id.w_event_1, events.get(0).address);
                        views.setTextViewText(R.id.w_event_1_s, events.get(0).address);
                        views.setTextViewText(R.id.w_event_1_location, ev1evloc);
                        views.setTextViewText(R.id.w_event_1_location_s, ev1evloc);

                        // The boolean passed to formatTimeRange depends on whether the event's
                        // imageCode is 0. It is the only difference between the two branches.
                        if (events.get(0).imageCode == 0) {
                            views.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
                            views.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
                        } else {
                            views.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
                            views.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
                        }

                        // Tapping row 1 opens the event with ACTION_VIEW. From API 14 the URI is
                        // built by appending the event's locationId to
                        // CalendarContract.Events.CONTENT_URI. Older versions build it from a
                        // literal string.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 14) {
                            uri = CalendarContract.Events.CONTENT_URI;
                            Uri.Builder builder = uri.buildUpon();
                            ContentUris.appendId(builder, events.get(0).locationId);
                            uri = builder.build();
                        } else {
                            uri = Uri.parse("content://com.android.calendar/events/" + String.valueOf(events.get(0).locationId));
                        }
                        i.setData(uri);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, 0);
                        views.setOnClickPendingIntent(R.id.w_ev_layout_1, pi);

                        // Row 2 uses the second event with the same rules as row 1. With only one
                        // event, row 2's text and click targets are cleared, and so is the click
                        // on w_mid_layout.
                        if (events.size() > 1) {
                            ev2evloc = events.get(1).condition;  //location
                            if (ev2evloc == null) ev2evloc = "";
                            views.setTextViewText(R.id.w_event_2, events.get(1).address);
                            views.setTextViewText(R.id.w_event_2_s, events.get(1).address);
                            views.setTextViewText(R.id.w_event_2_location, ev2evloc);
                            views.setTextViewText(R.id.w_event_2_location_s, ev2evloc);
                            if (events.get(1).imageCode == 0) {
                                views.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, false));
                                views.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, false));
                            } else {
                                views.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, true));
                                views.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, true));
                            }
                            Intent i2 = new Intent(Intent.ACTION_VIEW);
                            Uri uri2;
                            if (Build.VERSION.SDK_INT >= 14) {
                                uri2 = CalendarContract.Events.CONTENT_URI;
                                Uri.Builder builder = uri2.buildUpon();
                                ContentUris.appendId(builder, events.get(1).locationId);
                                uri2 = builder.build();
                            } else {
                                uri2 = Uri.parse("content://com.android.calendar/events/" + String.valueOf(events.get(1).locationId));
                            }
                            i2.setData(uri2);
                            i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent pi2 = PendingIntent.getActivity(ctx, 0, i2, 0);
                            views.setOnClickPendingIntent(R.id.w_ev_layout_2, pi2);
                        } else {
                            views.setTextViewText(R.id.w_event_2, "");
                            views.setTextViewText(R.id.w_event_2_s, "");
                            views.setTextViewText(R.id.w_event_2_location, "");
                            views.setTextViewText(R.id.w_event_2_location_s, "");
                            views.setTextViewText(R.id.w_event_2_time, "");
                            views.setTextViewText(R.id.w_event_2_time_s, "");
                            views.setOnClickPendingIntent(R.id.w_ev_layout_2, null);
                            views.setOnClickPendingIntent(R.id.w_mid_layout, null);
                        }
                    } else {
                        // With no events, row 1's location line shows the no_events string and all
                        // other event text is cleared. Both rows then launch the calendar app.
                        views.setTextViewText(R.id.w_event_1, "");
                        views.setTextViewText(R.id.w_event_1_s, "");
                        views.setTextViewText(R.id.w_event_1_location, ctx.getString(R.string.no_events));
                        views.setTextViewText(R.id.w_event_1_location_s, ctx.getString(R.string.no_events));
                        views.setTextViewText(R.id.w_event_1_time, "");
                        views.setTextViewText(R.id.w_event_1_time_s, "");
                        views.setTextViewText(R.id.w_event_2, "");
                        views.setTextViewText(R.id.w_event_2_s, "");
                        views.setTextViewText(R.id.w_event_2_location, "");
                        views.setTextViewText(R.id.w_event_2_location_s, "");
                        views.setTextViewText(R.id.w_event_2_time, "");
                        views.setTextViewText(R.id.w_event_2_time_s, "");

                        // The calendar app's package and class are looked up only while either
                        // saved preference is empty. The first row of findCalendarApp's result
                        // gives them, at columns 1 and 2. A null result leaves the preferences as
                        // they were.
                        if (Prefs.getPrefString("cal_package", "").equals("") || Prefs.getPrefString("cal_class", "").equals("")) {
                            String[][] t = AppUtils.findCalendarApp();
                            if (t != null) {
                                Prefs.setPrefString("cal_package", t[0][1]);
                                Prefs.setPrefString("cal_class", t[0][2]);
                            }
                        }

                        Intent i = new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_LAUNCHER)
                                .setComponent(new ComponentName(Prefs.getPrefString("cal_package", ""), Prefs.getPrefString("cal_class", "")));
                        PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, 0);
                        views.setOnClickPendingIntent(R.id.w_ev_layout_1, pi);
                        views.setOnClickPendingIntent(R.id.w_ev_layout_2, pi);
                    }
                } catch (Exception ex) {

                }
            }

            try {

                // Runs whether or not the weather part failed, so every widget gets its click
                // targets and date visibility.
                if (Prefs.getPrefInt("location_count") == 0) locationIndex = -1;
                Intent intent = new Intent();
                intent.setClass(ctx, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("locationIndex", locationIndex);
                // The widget id serves as the request code, so each widget keeps its own
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes its locationIndex extra. Intents
                // that differ only in their extras would otherwise share one PendingIntent.
                PendingIntent pi_win = PendingIntent.getActivity(ctx, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.img_icon_today, pi_win);

                // Tapping the city sends rotateCityAction back to this provider, with the widget
                // id as an extra.
                intent = new Intent();
                intent.setClass(ctx, WidgetWeather4x1Cal.class);
                intent.setAction(AppUtils.rotateCityAction);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pi_rotate = PendingIntent.getBroadcast(ctx, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // With exactly one location there is nothing to rotate to, so the city opens the
                // app like the icon does.
                if (Prefs.getPrefInt("location_count") == 1) views.setOnClickPendingIntent(R.id.w_city, pi_win);
                else views.setOnClickPendingIntent(R.id.w_city, pi_rotate);

                // Date and time are drawn on every pass but are only shown when the preference
                // allows it.
                if (Prefs.shouldShowDateTime()) {
                    views.setViewVisibility(R.id.w_date_f, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.w_date_f, View.GONE);
                }

            } catch (Exception ex) {
            }

            // Each id gets its own filled clone. An exception thrown by this call goes to the
            // caller's catch.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Sets the main text color on the ten plain text views: weather fields and both event rows.
     */
    private static void applyPrimaryTextColor(RemoteViews views, int primaryTextColor) {
        views.setTextColor(R.id.w_city, primaryTextColor);
        views.setTextColor(R.id.w_cond, primaryTextColor);
        views.setTextColor(R.id.w_date, primaryTextColor);
        views.setTextColor(R.id.w_temp, primaryTextColor);
        views.setTextColor(R.id.w_event_1, primaryTextColor);
        views.setTextColor(R.id.w_event_1_time, primaryTextColor);
        views.setTextColor(R.id.w_event_1_location, primaryTextColor);
        views.setTextColor(R.id.w_event_2, primaryTextColor);
        views.setTextColor(R.id.w_event_2_time, primaryTextColor);
        views.setTextColor(R.id.w_event_2_location, primaryTextColor);
    }

    /**
     * Sets the shadow color on the ten "_s" twins of the views colored above.
     */
    private static void applySecondaryTextColor(RemoteViews views, int secondaryTextColor) {
        views.setTextColor(R.id.w_city_s, secondaryTextColor);
        views.setTextColor(R.id.w_cond_s, secondaryTextColor);
        views.setTextColor(R.id.w_date_s, secondaryTextColor);
        views.setTextColor(R.id.w_temp_s, secondaryTextColor);
        views.setTextColor(R.id.w_event_1_s, secondaryTextColor);
        views.setTextColor(R.id.w_event_1_time_s, secondaryTextColor);
        views.setTextColor(R.id.w_event_1_location_s, secondaryTextColor);
        views.setTextColor(R.id.w_event_2_s, secondaryTextColor);
        views.setTextColor(R.id.w_event_2_time_s, secondaryTextColor);
        views.setTextColor(R.id.w_event_2_location_s, secondaryTextColor);
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {

        // AppWidgetProvider's own onReceive dispatches ACTION_APPWIDGET_UPDATE to onUpdate, which
        // draws the ids in the intent. The posted redraw below covers every id of this provider.
        super.onReceive(ctx, intent);
        ensureInitialized();

        // A standard update, a clock change or the user unlocking the screen all redraw every
        // widget of this provider.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || intent.getAction().equals("android.intent.action.TIME_SET") || intent.getAction().equals("android.intent.action.USER_PRESENT")) {

            // Only the standard update, with no saved locations, also sends
            // enforceWidgetUpdateAction.
            if (Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                Intent i = new Intent(AppUtils.enforceWidgetUpdateAction);
                ctx.sendBroadcast(i);
            }

            // Posting defers the work to the handler's thread. Exceptions are swallowed, and an
            // empty id list ends the run.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        ComponentName widget = new ComponentName(ctx, WidgetWeather4x1Cal.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                        int[] ids = appWidgetManager.getAppWidgetIds(widget);
                        if (ids.length == 0) return;

                        updateWidgets(ctx, ids, appWidgetManager);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        // wakeupAction redraws every widget in the same way.
        if (intent.getAction().equals(AppUtils.wakeupAction)) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        ComponentName widget = new ComponentName(ctx, WidgetWeather4x1Cal.class);

                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

                        int[] ids = appWidgetManager.getAppWidgetIds(widget);
                        if (ids.length == 0) return;

                        updateWidgets(ctx, ids, appWidgetManager);
                    } catch (Exception ex) {
                    }
                }

            });
        }

        // Runs only when the intent carries a widget id, so the default of 0 is never used.
        if (intent.getAction().equals(AppUtils.rotateCityAction) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {

            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Moves the widget to the next location and wraps to 0 after the last.
                    // Example: with 3 locations, index 0 becomes 1, and index 2 becomes 0. With no
                    // locations, the bound is -1, so any index becomes 0.
                    TimeRange wi = locationStore.getWidgetInstance(appWidgetId);
                    int locCount = Prefs.getPrefInt("location_count");
                    if (wi != null) {
                        int locIndex = wi.endMinutes;
                        if (locIndex >= locCount - 1) wi.endMinutes = 0;
                        else wi.endMinutes++;
                        WeatherRepository.updateWidgetInstance(wi);
                    } else {
                        // A widget without a record was showing index 0, so its first rotation
                        // stores 1.
                        wi = new TimeRange();
                        wi.endMinutes = 1;
                        wi.startMinutes = appWidgetId;
                        WeatherRepository.createWidgetInstance(wi);
                    }

                    // The record is saved before the redraw, so updateWidgets reads the new index
                    // for this widget.
                    try {
                        ComponentName widget = new ComponentName(ctx, WidgetWeather4x1Cal.class);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                        int[] ids = appWidgetManager.getAppWidgetIds(widget);
                        if (ids.length == 0) return;
                        updateWidgets(ctx, ids, appWidgetManager);
                    } catch (Exception ex) {
                    }

                }
            });

        }
    }

    /**
     * Draws only the given ids and swallows any exception, so the call to super still happens.
     */
    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            updateWidgets(ctx, appWidgetIds, appWidgetManager);
        } catch (Exception ex) {
        }

        super.onUpdate(ctx, appWidgetManager, appWidgetIds);
    }
}
