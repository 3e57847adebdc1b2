/*
 * Home-screen widget that shows one saved location's weather, five forecast slots (hourly, daily
 * high/low or moon phases) and up to two calendar events from the coming week. Update,
 * clock-change, unlock, wakeup and rotate broadcasts arrive in onReceive, which posts a rebuild of
 * every instance of this provider onto a Handler. Before that rebuild, rotate advances the
 * location index stored for the tapped widget. Each widget has a TimeRange record kept through
 * WeatherRepository, with startMinutes holding the widget id and endMinutes the index.
 * updateWidgets styles one base RemoteViews, clones it per widget, fills it and pushes it.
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
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;
import com.drabeto.weather.controller.CalendarReader;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.controller.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetWeather4x2FctCal extends AppWidgetProvider {

    /**
     * Helpers are created lazily, either at the top of onReceive or in initDependencies, so they
     * are non-null before a posted runnable or updateWidgets reads them.
     */
    private Prefs prefs;
    private WeatherRepository locationStore;
    /**
     * The Handler is built on the thread running onReceive, which for a broadcast receiver is the
     * main thread, so posted rebuilds run there after onReceive has returned.
     */
    private Handler handler;
    private WeatherIconMapper iconProvider;
    private ResourceLookup resLookup;

    /**
     * Holds the RemoteViews being filled; updateWidgets first points it at the styled base and
     * then at a fresh clone for each widget, so its contents only mean something inside that loop.
     */
    private RemoteViews views = null;
    /**
     * currentLocation and the two forecast lists are overwritten for each widget in updateWidgets
     * and are only read back within the same widget's pass.
     */
    private CityWeather currentLocation;
    private List<DailyForecast> dailyForecasts;
    private List<HourlyForecast> hourlyForecasts;

    /**
     * Routes broadcasts to a rebuild of all instances, with an index rotation first for the rotate
     * action.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // For ACTION_APPWIDGET_UPDATE the AppWidgetProvider base dispatches to onUpdate here, so
        // that action rebuilds the listed widgets at once and then again, for all widgets of this
        // provider, through the runnable posted below.
        super.onReceive(context, intent);

        // Same null-guarded setup as initDependencies; it is needed here because the rotate
        // runnable reads prefs and locationStore directly without going through updateWidgets.
        if (prefs == null)
        	prefs = Prefs.getInstance();
        
        if (locationStore == null)
            locationStore = new WeatherRepository();

        if (iconProvider == null)
            iconProvider = new WeatherIconMapper();

        if (handler == null)
        	handler = new Handler();

        if (resLookup == null)
        	resLookup = new ResourceLookup();
        
        // Update, clock-change and unlock broadcasts all lead to the same full rebuild.
        if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
           || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
           || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

            // With no saved locations, an update request also sends the app's
            // enforceWidgetUpdateAction broadcast; the rebuild below still runs, and with zero
            // locations it fills only styling, click targets and events.
            if(Prefs.getPrefInt("location_count") == 0
               && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
            	context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));

            // The rebuild is deferred onto the handler and asks AppWidgetManager for every widget
            // id of this provider rather than using ids from the broadcast, so all instances
            // refresh together; an empty id array ends it early and any exception is swallowed.
            handler.post(new Runnable() {
                public final void run() {
                    try
                    {
                        int[] Ids=null;
                        ComponentName cm = new ComponentName(context, WidgetWeather4x2FctCal.class);
                        AppWidgetManager man = AppWidgetManager.getInstance(context);
                        Ids = man.getAppWidgetIds(cm);
                        if(Ids.length == 0) return;

                        updateWidgets(context, Ids, man);
                    }
                    catch(Exception e){ }
                }
            });

        }


        // The app's wakeup broadcast triggers the same full rebuild of every instance as the
        // actions above.
        if(intent.getAction().equals(AppUtils.wakeupAction)) {


            handler.post(new Runnable() {
                public final void run() {
                    try
                    {
                        int[] Ids=null;
                        ComponentName cm = new ComponentName(context, WidgetWeather4x2FctCal.class);
                        AppWidgetManager man = AppWidgetManager.getInstance(context);
                        Ids = man.getAppWidgetIds(cm);
                        if(Ids.length == 0) return;

                        updateWidgets(context, Ids, man);
                    }
                    catch(Exception e) {

                    }
                }
            });
        }

        // Sent by a tap on the city name or the current-weather icon; without the widget id extra
        // there is no record to advance and nothing happens.
        if(intent.getAction().equals(AppUtils.rotateCityAction)) {

            if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                // The key "appWidgetId" is the string value of
                // AppWidgetManager.EXTRA_APPWIDGET_ID, which updateWidgets puts on the rotate
                // intent.
                final int appWidgetId = intent.getIntExtra( "appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
                
              //Location Rotate code.
                handler.post(new Runnable() {
                    public final void run() {
                    	// Find the index and increment it
                        TimeRange tr = locationStore.getWidgetInstance(appWidgetId);
                        int count = prefs.getPrefInt("location_count");
                        if (tr != null)
                        {
                            // The index wraps after the last location: with 3 locations, 0 becomes
                            // 1, 1 becomes 2 and 2 becomes 0. Any stored value at or above count-1
                            // goes back to 0, so with one location, or none, it stays at 0.
                            int order = tr.endMinutes;
                            order = (order >= (count-1)) ? 0 : (order + 1);
                            tr.endMinutes = order;
                        	locationStore.updateWidgetInstance(tr);
                        }
                        else
                        {
                        	// A widget without a record is treated as sitting at index 0, so its
                        	// first rotation stores 1 directly; with only one location,
                        	// updateWidgets then finds 1 > 0 and shows index 0.
                        	tr = new TimeRange();
                        	tr.endMinutes = 1;
                        	tr.startMinutes = appWidgetId;
                        	locationStore.createWidgetInstance(tr);
                        }
                        // Update the widgets
                        try
                        {
                            // Every instance is rebuilt after a rotation, not only the tapped one,
                            // and each reads its index back from the store in updateWidgets.
                            int[] Ids=null;
                            ComponentName cm = new ComponentName(context, WidgetWeather4x2FctCal.class);
                            AppWidgetManager man = AppWidgetManager.getInstance(context);
                            Ids = man.getAppWidgetIds(cm);
                            if(Ids.length == 0) return;

                            updateWidgets(context, Ids, man);
                        }
                        catch(Exception e) {

                        }
                    }
                });
                
            }

        }

    }

    /**
     * Applies one color to every primary text view: header, five forecast slots and both event
     * rows. The "_s" views set in setSecondaryTextColors mirror these ids one for one and later
     * get the same texts, so a view added to one set needs its twin in the other.
     */
    private static void setPrimaryTextColors(RemoteViews views, int color) {
        views.setTextColor(R.id.w_city, color);
        views.setTextColor(R.id.w_cond, color);
        views.setTextColor(R.id.w_date, color);
        views.setTextColor(R.id.w_temp, color);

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
        views.setTextColor(R.id.w_event_1, color);
        views.setTextColor(R.id.w_event_1_time, color);
        views.setTextColor(R.id.w_event_1_location, color);
        views.setTextColor(R.id.w_event_2, color);
        views.setTextColor(R.id.w_event_2_time, color);
        views.setTextColor(R.id.w_event_2_location, color);
    }

    /**
     * Colors the "_s" twins; updateWidgets passes the shadow color, or 0 when shadows are off, and
     * 0 as an ARGB color is fully transparent, which hides the twins.
     */
    private static void setSecondaryTextColors(RemoteViews views, int color) {
        views.setTextColor(R.id.w_city_s, color);
        views.setTextColor(R.id.w_cond_s, color);
        views.setTextColor(R.id.w_date_s, color);
        views.setTextColor(R.id.w_temp_s, color);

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
        views.setTextColor(R.id.w_event_1_s, color);
        views.setTextColor(R.id.w_event_1_time_s, color);
        views.setTextColor(R.id.w_event_1_location_s, color);
        views.setTextColor(R.id.w_event_2_s, color);
        views.setTextColor(R.id.w_event_2_time_s, color);
        views.setTextColor(R.id.w_event_2_location_s, color);
    }

    /**
     * Index of the location shown by the widget currently being built; the launch intent carries
     * it as an extra, set to -1 when no locations exist.
     */
    private int locationIndex = 0;

    /**
     * Reached through the base class's onReceive for ACTION_APPWIDGET_UPDATE with only the ids in
     * that broadcast; failures are swallowed so super.onUpdate still runs.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) 
    {
        try
        {
        	updateWidgets(context, appWidgetIds, appWidgetManager);
        }
        catch (Exception ex) {}
        
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    	/**
    	 * Creates each helper only if it is still null, so calling it before every rebuild costs
    	 * nothing after the first call.
    	 */
    	private void initDependencies()
        {
        	if (prefs == null)
        		prefs = Prefs.getInstance();

            if (locationStore == null)
                locationStore = new WeatherRepository();

            if (iconProvider == null)
                iconProvider = new WeatherIconMapper();

            if (handler == null)
                handler = new Handler();

            if (resLookup == null)
                resLookup = new ResourceLookup();
        }
        /**
         * Lint's NewApi check is suppressed for the CalendarContract use below, which sits behind
         * an SDK_INT check.
         */
        @SuppressLint("NewApi")
		private void updateWidgets(final Context context, final int[] appWidgetIds, AppWidgetManager appWidgetManager) {
            // onUpdate runs from super.onReceive before onReceive reaches its own setup, so on
            // that path this call is what makes the helpers non-null.
            initDependencies();

            /*
            Override the theme colors.
             */
            int textColor = Prefs.getTextColor();
            // When shadows are disabled the secondary color is 0, which turns the "_s" twins
            // transparent.
            int textShadow = (Prefs.shouldEnableTextShadow()) ? Prefs.getTextShadowColor() : 0;


            // Every later call targets view ids without knowing which layout was chosen, so both
            // layouts need the same set of ids.
            if(Prefs.isFixedWidgetHeight()) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_nx2_fct_cal_fixed);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_nx2_fct_cal);
            }

            // Styles 0 to 5 choose the outer background, the middle background and which of three
            // separator lines show; any other value leaves the layout's own defaults. INVISIBLE
            // keeps a line's space while GONE removes it, so styles 2 and 3 differ only in whether
            // sep_line and sep_line_5 are drawn.
            switch(Prefs.getPrefInt("widget_style")) {
                case 0: //invisible
                    // A background resource id of 0 clears the background.
                    views.setInt(R.id.TopView, "setBackgroundResource", 0);
                    views.setViewVisibility(R.id.sep_line, View.GONE);
                    views.setViewVisibility(R.id.sep_line_5, View.GONE);
                    views.setViewVisibility(R.id.sep_line_4, View.GONE);
                    views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                    break;
                case 1:
                    views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
                    views.setViewVisibility(R.id.sep_line, View.GONE);
                    views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                    views.setViewVisibility(R.id.sep_line_4, View.GONE);
                    views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
                    break;
                case 2:
                    views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                    views.setViewVisibility(R.id.sep_line, View.VISIBLE);
                    views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                    views.setViewVisibility(R.id.sep_line_4, View.GONE);
                    views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                    break;
                case 3:
                    views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                    views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                    views.setViewVisibility(R.id.sep_line_5, View.INVISIBLE);
                    views.setViewVisibility(R.id.sep_line_4, View.GONE);
                    views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                    break;
                case 4:
                    views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
                    views.setViewVisibility(R.id.sep_line, View.GONE);
                    views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
                    views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
                    views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
                    break;
                case 5:
                    views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
                    views.setViewVisibility(R.id.sep_line_5, View.INVISIBLE);
                    views.setViewVisibility(R.id.sep_line_4, View.GONE);
                    views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
                    // Style 5 paints TopView with a plain color from preferences instead of a
                    // drawable and leaves the middle area without a background.
                    views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
                    break;
            }

            // Text colors go on the base before cloning, so every widget inherits them without
            // setting them again.
            setPrimaryTextColors(views, textColor);
            setSecondaryTextColors(views, textShadow);

            // Each widget starts from the shared style setup, never from another widget's texts,
            // icons or click targets.
            RemoteViews baseViews = views;
            // For each id: resolve its location index, fill the weather part if any locations
            // exist, then set click targets and events and push the result.
            for (int appWidgetId : appWidgetIds)
            {
                views = baseViews.clone();
                TimeRange wdata = null;
                // startMinutes of this record carries the widget id and endMinutes the location
                // index.
                wdata = locationStore.getWidgetInstance(appWidgetId);
                if (wdata != null)
                {
                    // A stored index can outlive a deleted location: with 2 locations, a stored 2
                    // fails the check below and the widget shows index 0.
                    locationIndex = wdata.endMinutes;
                    // Verify bounds
                    if (locationIndex > prefs.getPrefInt("location_count")-1)
                    {
                        locationIndex = 0;
                        wdata.endMinutes = locationIndex;
                    }
                }
                else
                {
                	// First build of a new widget: it is recorded at index 0 so later rotations
                	// find a record.
                	wdata = new TimeRange();
                	locationIndex = 0;
                	wdata.endMinutes = 0;
                	wdata.startMinutes = appWidgetId;
                	locationStore.createWidgetInstance(wdata);
                }
            	
            	
                // ONLY UPDATE IF LOCATION COUNT IS > 0
                if (prefs.getPrefInt("location_count") > 0)
                {
                    try
                    {
                        // From here to the end of the forecast branches everything sits in one
                        // try, so an exception such as a missing weather field skips the rest of
                        // this block while the click and event part below still runs.
                        currentLocation = locationStore.getLocationByIndex(locationIndex);
                        TimeZone tzLocal = TimeZone.getDefault();

                        String tzId = currentLocation.weather.current.rawOffset;
                        String tzOffset = currentLocation.weather.current.dstOffset;

                        // Only locations after index 0 switch to a zone built from their rawOffset
                        // and dstOffset strings; index 0 keeps the device's default zone.
                        if ((locationIndex > 0) && Prefs.shouldDisplayLocaltime())
                        {
                            tzLocal = TimeZoneUtils.getTimeZone(tzId, tzOffset);
                        }

                        // Current time in the chosen zone, with the leading-hour-zero preference
                        // applied.
                        String currentTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tzLocal);

                        // Removes the marker together with its leading space, so "9:05 PM" becomes
                        // "9:05"; any other marker spelling is left in place.
                        if (!Prefs.shouldShowAmPm())
                        {
                            // Remove the AM/PM marker.
                            currentTime = currentTime.replace(" AM", "");
                            currentTime = currentTime.replace(" PM", "");
                        }

                        // For right-to-left languages the already formatted time string is
                        // formatted again for the default locale.
                        if (AppUtils.isRtlLanguage())
                        {
                            currentTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), currentTime, Prefs.shouldRemoveHourZero());
                        }

                        // Date in the preferred format, a space and then the time, both in
                        // tzLocal; the same string goes to the text and its "_s" twin.
                        String sDate = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), tzLocal, Prefs.shouldRemoveHourZero()) + " " + currentTime;
                        views.setTextViewText(R.id.w_date, sDate);
                        views.setTextViewText(R.id.w_date_s, sDate);

                        views.setTextViewText(R.id.w_city, currentLocation.name);
                        views.setTextViewText(R.id.w_city_s, currentLocation.name);
                        // The shown condition text has its day/night part stripped before
                        // localization, while the icon lookup below gets the full condition code.
                        String cond = WeatherIconMapper.stripDayNight(currentLocation.weather.current.condition);
                        views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(cond));
                        views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(cond));
                        String code = currentLocation.weather.current.condition;
                        // These coordinates go to every icon lookup for this location.
                        final Place place = new Place(currentLocation.latitude, currentLocation.longitude);

                        // Current and daily icons pass "void" for the sunrise, sunset and time
                        // arguments. Only hourly icons pass the location's sunrise, its sunset
                        // and the hour's time.
                        int resId = WeatherIconMapper.getIconResId(code, place, WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", true);
                        views.setImageViewResource(R.id.img_icon_today, resId);
                        // The same formatted current temperature is written to the text and its
                        // twin.
                        views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(currentLocation.weather.current));
                        views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(currentLocation.weather.current));
                        // Daily forecasts are fetched by location id before the branch choice.
                        dailyForecasts = locationStore.getDayForecasts(currentLocation.id);

                        // The hourly forecast takes precedence. The moon preference only chooses
                        // between daily high/low and moon phases when hourly is off. dailyForecasts is loaded
                        // for every branch, hourlyForecasts only for the hourly one.
                        if (Prefs.shouldShowHourlyForecast()){
                            // Hourly entries are fetched only in this branch.
                            hourlyForecasts = locationStore.getHourForecasts(currentLocation.id);
                            try
                            {
                                // Each try stops at the first missing entry. With three hourly
                                // entries, hourlyForecasts.get(3) throws and slots 4 and 5 keep their earlier
                                // text. The "_s" set has its own try, so a failure here does not
                                // skip it.
                                views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
                                views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
                                views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
                                views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
                                views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
                            } catch (Exception e) {}

                            try
                            {
                                views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
                                views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));

                                views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
                                views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
                                views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
                            } catch (Exception e) {}


                            // Slot labels come from each hour's time string with "T" passed as the
                            // separator; the RTL branch uses the locale-aware variant, and a
                            // missing hour stops the remaining labels in this try.
                            try
                            {
                                if (AppUtils.isRtlLanguage())
                                {
                                    views.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
                                }
                                else
                                {
                                    views.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
                                }
                            } catch (Exception e) {}


                            try
                            {
                                if (AppUtils.isRtlLanguage())
                                {
                                    views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));

                                    views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
                                }
                                else
                                {
                                    views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
                                    views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
                                }
                            } catch (Exception e) {}

                            // Icon ids start at 0 so slots without an entry get resource 0, which
                            // clears the image: with 3 hourly entries, get(3) throws, ids 1 to 3
                            // are set and 4 and 5 stay 0.
                            int hofresId1 = 0;
                            int hofresId2 = 0;
                            int hofresId3 = 0;
                            int hofresId4 = 0;
                            int hofresId5 = 0;

                            try
                            {
                                hofresId1 = WeatherIconMapper.getIconResId(hourlyForecasts.get(0).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), currentLocation.weather.current.sunrise, currentLocation.weather.current.sunset, hourlyForecasts.get(0).time, true);
                                hofresId2 = WeatherIconMapper.getIconResId(hourlyForecasts.get(1).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), currentLocation.weather.current.sunrise, currentLocation.weather.current.sunset, hourlyForecasts.get(1).time, true);
                                hofresId3 = WeatherIconMapper.getIconResId(hourlyForecasts.get(2).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), currentLocation.weather.current.sunrise, currentLocation.weather.current.sunset, hourlyForecasts.get(2).time, true);
                                hofresId4 = WeatherIconMapper.getIconResId(hourlyForecasts.get(3).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), currentLocation.weather.current.sunrise, currentLocation.weather.current.sunset, hourlyForecasts.get(3).time, true);
                                hofresId5 = WeatherIconMapper.getIconResId(hourlyForecasts.get(4).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), currentLocation.weather.current.sunrise, currentLocation.weather.current.sunset, hourlyForecasts.get(4).time, true);
                            } catch (Exception e) {}


                            // The five icons are pushed outside the try so a failed lookup still
                            // clears the slots it did not reach.
                            views.setImageViewResource(R.id.img_icon_1, hofresId1);
                            views.setImageViewResource(R.id.img_icon_2, hofresId2);
                            views.setImageViewResource(R.id.img_icon_3, hofresId3);
                            views.setImageViewResource(R.id.img_icon_4, hofresId4);
                            views.setImageViewResource(R.id.img_icon_5, hofresId5);

                        }else if(Prefs.shouldShowMoonPhase() == false){

                            // Insert High/Low

                            try
                            {
                                // High/low branch: each slot shows formatTemperatureRange of the
                                // matching day, stopping at the first missing day like the hourly
                                // tries.
                                views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                                views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
                                views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
                                views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
                                views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
                            } catch (Exception e) {}


                            try
                            {
                                views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                                views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
                                views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
                                views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
                                views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
                            } catch (Exception e) {}



                            try
                            {
                                // Each day name is lower-cased in the default locale to form the
                                // lookup key, localized, then upper-cased for display.
                                views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}


                            try
                            {
                                views.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}


                            // Same zero default as the hourly icons: with four daily entries, the
                            // fifth icon is cleared.
                            int resId1 = 0;
                            int resId2 = 0;
                            int resId3 = 0;
                            int resId4 = 0;
                            int resId5 = 0;

                            try
                            {
                                resId1 = WeatherIconMapper.getIconResId(dailyForecasts.get(0).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void", true);
                                resId2 = WeatherIconMapper.getIconResId(dailyForecasts.get(1).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void", true);
                                resId3 = WeatherIconMapper.getIconResId(dailyForecasts.get(2).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void", true);
                                resId4 = WeatherIconMapper.getIconResId(dailyForecasts.get(3).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void", true);
                                resId5 = WeatherIconMapper.getIconResId(dailyForecasts.get(4).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void", true);
                            } catch (Exception e) {}


                            views.setImageViewResource(R.id.img_icon_1, resId1);
                            views.setImageViewResource(R.id.img_icon_2, resId2);
                            views.setImageViewResource(R.id.img_icon_3, resId3);
                            views.setImageViewResource(R.id.img_icon_4, resId4);
                            views.setImageViewResource(R.id.img_icon_5, resId5);

                        }else{
                            // Insert weekday forecasts

                            try
                            {
                                // The moon branch still labels the slots with weekday names from
                                // the daily list.
                                views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}


                            try
                            {
                                views.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                                views.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
                            } catch (Exception e) {}


                            // MOON STUFF
                            // Day 1 Phase & % illumination

                            Date mdate1 = TimeFormatter.parseDate(dailyForecasts.get(0).date, "yyyy-MM-dd");
                            // Each "yyyy-MM-dd" date is parsed, placed in a Calendar and then
                            // given tzLocal; setTimeZone after setTime keeps the same instant and
                            // only changes how its fields are read for MoonInfo.
                            Calendar mcal1 = Calendar.getInstance();
                            mcal1.setTime(mdate1);
                            mcal1.setTimeZone(tzLocal);

                            MoonInfo mpi1 = new MoonInfo(mcal1);
                            // The icon id from MoonInfo is narrowed to int for
                            // setImageViewResource, and the slot text is the illumination value
                            // with "%" appended.
                            int mpid1 = (int)mpi1.moonPhaseIconId();

                            String mphPer1 = String.valueOf(mpi1.illuminationPercent()+"%");


                            // The moon icon replaces the weather icon in slot 1, and the
                            // percentage goes to both the text and its twin.
                            views.setImageViewResource(R.id.img_icon_1, mpid1);

                            views.setTextViewText(R.id.w_hilow_1, mphPer1);
                            views.setTextViewText(R.id.w_hilow_1_s, mphPer1);



                            // Day 2 Phase & % illumination

                            Date mdate2 = TimeFormatter.parseDate(dailyForecasts.get(1).date, "yyyy-MM-dd");
                            Calendar mcal2 = Calendar.getInstance();
                            mcal2.setTime(mdate2);
                            mcal2.setTimeZone(tzLocal);

                            MoonInfo mpi2 = new MoonInfo(mcal2);
                            int mpid2 = (int)mpi2.moonPhaseIconId();

                            String mphPer2 = String.valueOf(mpi2.illuminationPercent()+"%");


                            views.setImageViewResource(R.id.img_icon_2, mpid2);

                            views.setTextViewText(R.id.w_hilow_2, mphPer2);
                            views.setTextViewText(R.id.w_hilow_2_s, mphPer2);



                            // Day 3 Phase & % illumination

                            Date mdate3 = TimeFormatter.parseDate(dailyForecasts.get(2).date, "yyyy-MM-dd");
                            Calendar mcal3 = Calendar.getInstance();
                            mcal3.setTime(mdate3);
                            mcal3.setTimeZone(tzLocal);

                            MoonInfo mpi3 = new MoonInfo(mcal3);
                            int mpid3 = (int)mpi3.moonPhaseIconId();

                            String mphPer3 = String.valueOf(mpi3.illuminationPercent()+"%");


                            views.setImageViewResource(R.id.img_icon_3, mpid3);

                            views.setTextViewText(R.id.w_hilow_3, mphPer3);
                            views.setTextViewText(R.id.w_hilow_3_s, mphPer3);



                            // Day 4 Phase & % illumination

                            Date mdate4 = TimeFormatter.parseDate(dailyForecasts.get(3).date, "yyyy-MM-dd");
                            Calendar mcal4 = Calendar.getInstance();
                            mcal4.setTime(mdate4);
                            mcal4.setTimeZone(tzLocal);

                            MoonInfo mpi4 = new MoonInfo(mcal4);
                            int mpid4 = (int)mpi4.moonPhaseIconId();

                            String mphPer4 = String.valueOf(mpi4.illuminationPercent()+"%");


                            views.setImageViewResource(R.id.img_icon_4, mpid4);

                            views.setTextViewText(R.id.w_hilow_4, mphPer4);
                            views.setTextViewText(R.id.w_hilow_4_s, mphPer4);



                            // Day 5  Phase & % illumination

                            try
                            {
                                // Only day 5 has its own try: a four-day list fills four moon
                                // slots and leaves the fifth with its earlier content, while a gap
                                // in days 1 to 4 jumps to the outer catch.
                                Date mdate5 = TimeFormatter.parseDate(dailyForecasts.get(4).date, "yyyy-MM-dd");
                                Calendar mcal5 = Calendar.getInstance();
                                mcal5.setTime(mdate5);
                                mcal5.setTimeZone(tzLocal);

                                MoonInfo mpi5 = new MoonInfo(mcal5);
                                int mpid5 = (int)mpi5.moonPhaseIconId();

                                String mphPer5 = String.valueOf(mpi5.illuminationPercent()+"%");


                                views.setImageViewResource(R.id.img_icon_5, mpid5);

                                views.setTextViewText(R.id.w_hilow_5, mphPer5);
                                views.setTextViewText(R.id.w_hilow_5_s, mphPer5);
                            } catch (Exception e) {}


                        }




                    }
                    catch (Exception e)
                    {
                    }
                }

                // Click targets and events are set for every widget, whether the weather block
                // ran, was skipped or failed.
                try
                    {
                        // On tap, launch the application
                        if (prefs.getPrefInt("location_count") == 0)
                        {
                            // With no locations, -1 is sent as the locationIndex extra.
                            locationIndex = -1;
                        }
                        Intent app = new Intent();
                        app.setClass(context, MainActivity.class);
                        app.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.putExtra("locationIndex", locationIndex);
                        // The widget id is the request code, so each instance keeps its own
                        // PendingIntent; with FLAG_UPDATE_CURRENT, intents that differ only in
                        // extras would otherwise replace another widget's locationIndex.
                        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, app, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.w_mid_layout, pi);

                        // On tap, rotate to the next location (if more than one exists)
                        Intent city = new Intent();
                        city.setClass(context, WidgetWeather4x2FctCal.class);
                        city.setAction(AppUtils.rotateCityAction);
                        city.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        // Also keyed by widget id, and it carries that id so onReceive advances
                        // the right record.
                        PendingIntent piCity = PendingIntent.getBroadcast(context, appWidgetId, city, PendingIntent.FLAG_UPDATE_CURRENT);

                        // With exactly one location the city name and current icon open the app
                        // like the middle area; with any other count, including zero, they send
                        // the rotate broadcast.
                        if(prefs.getPrefInt("location_count") == 1) {
                        	views.setOnClickPendingIntent(R.id.w_city, pi);
                            views.setOnClickPendingIntent(R.id.img_icon_today, pi);
                        } else {
                        	views.setOnClickPendingIntent(R.id.w_city, piCity);
                            views.setOnClickPendingIntent(R.id.img_icon_today, piCity);
                        }

                        // The date row is shown or removed by preference; GONE also frees its
                        // space.
                        if(Prefs.shouldShowDateTime()) {
                            views.setViewVisibility(R.id.w_date_f, View.VISIBLE);
                        } else {
                            views.setViewVisibility(R.id.w_date_f, View.GONE);
                        }

                        List<CurrentConditions> events;
                        CalendarReader cr = new CalendarReader();
                        // Events from now through seven days ahead: 1000*60*60*24*7 is 604,800,000
                        // ms, which fits in an int before being added to the long time.
                        events = cr.getCalendarEvents(new Date().getTime(), (new Date().getTime()+(1000 * 60 * 60 * 24 * 7)));

                        // Each CurrentConditions here holds one event: address fills the main
                        // line, condition the location line, sunrise and sunset go to
                        // formatTimeRange, imageCode picks its flag and locationId is the event
                        // id.
                        if(events.size() > 0) {

                        try {
                            views.setTextViewText(R.id.w_event_1, events.get(0).address);
                            views.setTextViewText(R.id.w_event_1_s, events.get(0).address);

                            String loc = events.get(0).condition;

                            // A null location is shown as an empty line.
                            if (loc == null)
                            {
                                loc = "";
                            }

                            views.setTextViewText(R.id.w_event_1_location, loc);
                            views.setTextViewText(R.id.w_event_1_location_s, loc);


                            // The third argument to formatTimeRange is true exactly when imageCode
                            // is nonzero; text and twin get the same value.
                            if (events.get(0).imageCode == 0)
                            {
                                views.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
                                views.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
                            }
                            else
                            {
                                views.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
                                views.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
                            }


                            Intent intent0 = null;

                            // Get Event Details
                            intent0 = new Intent(Intent.ACTION_VIEW);

                            // CalendarContract exists from API 14, so older systems get the
                            // provider URI built by hand; both forms end with the event id.
                            if(Build.VERSION.SDK_INT < 14) {
                                // We are less than sdk v14 (ICS 4.0)
                                intent0.setData(Uri.parse("content://com.android.calendar/events/" + String.valueOf(events.get(0).locationId)));
                            } else {
                                Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                                ContentUris.appendId(builder, events.get(0).locationId);
                                intent0.setData(builder.build());
                            }
                            intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Both event intents use request code 0; they stay separate
                            // PendingIntents as long as their data URIs carry different event ids,
                            // since matching compares the data.
                            PendingIntent pi0 = PendingIntent.getActivity(context, 0, intent0, 0);
                            views.setOnClickPendingIntent(R.id.w_ev_layout_1, pi0);


                            if (events.size() > 1)
                            {
                                views.setTextViewText(R.id.w_event_2, events.get(1).address);
                                views.setTextViewText(R.id.w_event_2_s, events.get(1).address);

                                String loc2 = events.get(1).condition;

                                if (loc2 == null)
                                {
                                    loc2 = "";
                                }


                                views.setTextViewText(R.id.w_event_2_location, loc2);
                                views.setTextViewText(R.id.w_event_2_location_s, loc2);

                                if (events.get(1).imageCode == 0)
                                {
                                    views.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, false));
                                    views.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, false));
                                }
                                else
                                {
                                    views.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, true));
                                    views.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, true));
                                }

                                Intent intent1 = new Intent(Intent.ACTION_VIEW);

                                if(Build.VERSION.SDK_INT < 14) {
                                    // We are less than sdk v14 (ICS 4.0)
                                    intent1.setData(Uri.parse("content://com.android.calendar/events/" + String.valueOf(events.get(1).locationId)));
                                } else {
                                    android.net.Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                                    ContentUris.appendId(builder, events.get(1).locationId);
                                    intent1.setData(builder.build());
                                }

                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                PendingIntent pi1 = PendingIntent.getActivity(context, 0, intent1, 0);
                                views.setOnClickPendingIntent(R.id.w_ev_layout_2, pi1);


                            }
                            else
                            {

                                // With only one event the second row is blanked and its click
                                // target removed, so nothing from an earlier build stays tappable
                                // there.
                                views.setTextViewText(R.id.w_event_2, "");
                                views.setTextViewText(R.id.w_event_2_s, "");
                                views.setTextViewText(R.id.w_event_2_location, "");
                                views.setTextViewText(R.id.w_event_2_location_s, "");
                                views.setTextViewText(R.id.w_event_2_time, "");
                                views.setTextViewText(R.id.w_event_2_time_s, "");

                                views.setOnClickPendingIntent(R.id.w_ev_layout_2, null);
                            }

                        } catch (Exception e) {


                        }

                        } else {

                            // No events: the first row's location line shows the no-events string
                            // and every other event text is blanked.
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

                            // The calendar app component is cached in preferences; findCalendarApp
                            // is consulted only when either part is empty, and columns 1 and 2 of
                            // its first row are taken as package and class.
                            if(prefs.getPrefString("cal_package", "").equals("") || prefs.getPrefString("cal_class", "").equals("")) {
                                String[][] calApps = AppUtils.findCalendarApp();
                                if(calApps != null) {
                                    prefs.setPrefString("cal_package", calApps[0][1]);
                                    prefs.setPrefString("cal_class", calApps[0][2]);
                                }
                            }

                            // No events: open the calendar app instead
                            Intent intentCal01 = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(prefs.getPrefString("cal_package", ""), prefs.getPrefString("cal_class", "")));

                            // Both event rows open the launcher entry of that cached component.
                            PendingIntent pendingCalendarApp = PendingIntent.getActivity(context, 0, intentCal01, 0);
                            views.setOnClickPendingIntent(R.id.w_ev_layout_1, pendingCalendarApp);
                            views.setOnClickPendingIntent(R.id.w_ev_layout_2, pendingCalendarApp);


                        }
                    }
                    catch (Exception e)
                    {
                    }

                	// Pushed after both guarded blocks, so a failure inside either still leaves
                	// this widget with the styled clone plus whatever was set before the failure.
                	appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            
        }


}
