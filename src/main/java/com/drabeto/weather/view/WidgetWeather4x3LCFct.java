/*
 * Draws a home-screen widget that combines a bitmap clock and date, alarm and battery readouts,
 * the current weather of one saved location and a five-slot row of hourly forecasts, moon phases
 * or daily forecasts. Broadcasts arrive in onReceive, which posts work to a Handler; that work
 * looks up every widget id of this provider and calls updateWidgets, which onUpdate also calls
 * with the ids it receives. updateWidgets first fills one shared RemoteViews with the settings
 * common to all instances, then for each widget clones it, adds that widget's location data and
 * click intents, and pushes the clone to AppWidgetManager. Each widget's chosen location lives in
 * a repository record whose endMinutes holds the location index and startMinutes the widget id;
 * the rotate action advances that index and triggers a redraw. The fields locationIndex,
 * currentWeather and the bitmaps are working state that these steps write and read in sequence.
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
import com.drabeto.weather.controller.DataHelper;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.NetworkStatus;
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
 * AppWidgetProvider is a BroadcastReceiver, so the instance fields below are only working state
 * for calls made on this object; the per-widget location choice that has to outlast a broadcast is
 * stored through WeatherRepository instead.
 */
public class WidgetWeather4x3LCFct extends AppWidgetProvider {
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that first
	 * calls initHelpers; onReceive runs on the app's main thread, so the posted redraws run there
	 * after onReceive returns.
	 */
	private Handler handler;
	/**
	 * Source of the per-widget location records, the saved locations and their daily and hourly
	 * forecasts.
	 */
	private WeatherRepository locationStore;
	private WeatherIconMapper iconResolver;
	private ResourceLookup textTranslator;
	private NetworkStatus networkStatus;
	private DataHelper dataHelper;
	private Prefs settings;
	/**
	 * Location being drawn in the current loop iteration, replaced for each widget whose data
	 * block reaches getLocationByIndex.
	 */
	private CityWeather currentWeather;
	/**
	 * Index of the saved location for the widget being processed. updateWidgets sets it per widget
	 * and puts it into the app launch intent; the rotate runnable also writes it, but
	 * updateWidgets assigns it again before use. It is -1 when no location is saved.
	 */
	private int locationIndex = 0;
	/**
	 * Built once per update pass. Each widget in the loop is drawn on its own copy of it, so
	 * nothing one widget sets reaches the next.
	 */
	private RemoteViews views;
	/**
	 * Battery and alarm bitmaps are drawn once into the shared base views, while clock, date and
	 * am/pm bitmaps are redrawn per widget; keeping them in fields lets recycleBitmaps reach them
	 * after the loop.
	 */
	private Bitmap batteryBitmap;
	private Bitmap alarmBitmap;
	private Bitmap clockBitmap;
	private Bitmap dateBitmap;
	private Bitmap ampmBitmap;

	/**
	 * Forecast lists of the location drawn in the current iteration; element 0 of the daily list
	 * feeds the low/high line and elements 0 to 4 fill the five forecast slots.
	 */
	private List<DailyForecast> dailyForecasts;
	private List<HourlyForecast> hourlyForecasts;

	/**
	 * Creates each helper only while its field is still null, so calls from both onReceive and
	 * updateWidgets reuse the same objects for the life of this provider instance. settings comes
	 * from the Prefs singleton rather than a new object.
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

		if (iconResolver == null) {
			iconResolver = new WeatherIconMapper();
		}

		if (dataHelper == null) {
			dataHelper = new DataHelper();
		}

		if (networkStatus == null) {
			networkStatus = new NetworkStatus();
		}

		if (textTranslator == null) {
			textTranslator = new ResourceLookup();
		}
	}

	/**
	 * Main method for updating widgets
	 */
	private void updateWidgets(Context context, int[] appWidgetIds,
			AppWidgetManager appWidgetManager) {
		// Needed because AppWidgetProvider.onReceive dispatches an update broadcast to onUpdate
		// inside super.onReceive, before onReceive reaches its own initHelpers call; without it
		// locationStore would still be null on that path.
		initHelpers();
		
		Intent intent;
		PendingIntent pendingIntent;
		// With text shadows disabled shadowColor stays 0, which as an Android ARGB colour is fully
		// transparent, so shadow text views and bitmap shadows are drawn invisibly rather than
		// hidden.
		int primaryColor = Prefs.getTextColor();
		int shadowColor = 0;
		if (Prefs.shouldEnableTextShadow()) {
			shadowColor = Prefs.getTextShadowColor();
		}

		// main views
		if (Prefs.isFixedWidgetHeight()) {
			// Both layouts are addressed by the same view ids below; no later call checks which
			// one was inflated.
			views = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_lc_fct_fixed);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_lc_fct);
		}
		
		// widget style backgrounds
		switch (Prefs.getPrefInt("widget_style")) {
		// The widget style picks backgrounds for the top and middle areas and which of the three
		// separator lines show. A background resource of 0 clears the background; style 5 instead
		// paints the top area with the user's solid colour. A value outside 0 to 5 matches no case
		// and leaves the layout's own backgrounds and separators.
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
			// Solid color
			views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);				
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.GONE);
			break;	
	}
		
		// style primary color
		setPrimaryTextColors(views, primaryColor);
		
		// style secondary color
		setSecondaryTextColors(views, shadowColor);
		
		// clock
		if (Prefs.getPrefString("clock_package", "").equals("")
				|| Prefs.getPrefString("clock_class", "").equals("")) {
			// Reached only while the clock package or class pref is empty. findClockApp returns
			// rows, and columns 1 and 2 of the first row are saved as package and class, so once
			// found the search is not repeated. If it returns null the prefs stay empty and the
			// intent below is built from an empty component.
			String[][] clockAppInfo = AppUtils.findClockApp();
			if (clockAppInfo != null) {
				Prefs.setPrefString("clock_package", clockAppInfo[0][1]);
				Prefs.setPrefString("clock_class", clockAppInfo[0][2]);
			}
		}
		// calendar
		if (Prefs.getPrefString("cal_package", "").equals("")
				|| Prefs.getPrefString("cal_class", "").equals("")) {
			String[][] calendarAppInfo = AppUtils.findCalendarApp();
			if (calendarAppInfo != null) {
				Prefs.setPrefString("cal_package", calendarAppInfo[0][1]);
				Prefs.setPrefString("cal_class", calendarAppInfo[0][2]);
			}
		}
		// The clock image and the alarm text open the clock app, the date image opens the calendar
		// app. Both PendingIntents use request code 0 and no flags, yet stay separate because
		// Intent.filterEquals compares the component.
		intent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(
						new ComponentName(Prefs.getPrefString("clock_package", ""),
								Prefs.getPrefString("clock_class", "")));
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.img_clock, pendingIntent);
		views.setOnClickPendingIntent(R.id.w_alarm, pendingIntent);
		intent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(
						new ComponentName(Prefs.getPrefString("cal_package", ""),
								Prefs.getPrefString("cal_class", "")));
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.img_date, pendingIntent);

		// hilow
		if (Prefs.shouldShowHighLow()) {
			// The low/high row is only toggled here; its text is filled per widget once the daily
			// forecast is loaded.
			views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.w_low_high_f, View.GONE);
		}

		// alarm
		String alarm = TimeFormatter.getNextAlarmText(context);
		// The alarm icon is tinted with the text colour and set even when it will be hidden, so
		// the view always holds a current bitmap.
		alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm, Prefs.getTextColor());
		views.setImageViewBitmap(R.id.img_alarm, alarmBitmap);
		// The alarm row shows only when the next-alarm text is non-null, non-empty and enabled by
		// the user; the same uppercased text goes to the main and the shadow view.
		if (alarm != null && !alarm.equals("") && Prefs.shouldDisplayAlarm()) {
			views.setViewVisibility(R.id.img_alarm, View.VISIBLE);
			views.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
			views.setTextViewText(R.id.w_alarm,
					alarm.toUpperCase(Locale.getDefault()));
			views.setTextViewText(R.id.w_alarm_s,
					alarm.toUpperCase(Locale.getDefault()));
		} else {
			views.setViewVisibility(R.id.img_alarm, View.GONE);
			views.setViewVisibility(R.id.w_alarm_f, View.GONE);
		}

		// battery
		if (Prefs.shouldDisplayBattery()) {
			// The battery row is built once here on the base views, so every widget shows the same
			// stored level.
			views.setViewVisibility(R.id.img_battery, View.VISIBLE);
			views.setViewVisibility(R.id.w_battery_f, View.VISIBLE);
		    // Picks one of ten icons in steps of 10 percent: below 10 gives bat1/battery, 10 to 19
		    // bat2/battery1, and so on up to 80 to 89 giving bat9/battery8, while 90 and above
		    // give bat10/battery9. For a level of 47 the branches for below 10, 20, 30 and 40 fail
		    // and the 40 to 49 branch picks bat5.awc with battery4. Negative levels fall into the
		    // first bucket.
		    String bat_img_b = ""; 
		    int bat_img_res = 0; 
		    if (Prefs.getPrefInt("battery_level") < 10) {
		    	bat_img_b = "bat1.awc";
		    	bat_img_res = R.drawable.battery;
		    } else if ((Prefs.getPrefInt("battery_level") >= 10)
		    		&& (Prefs.getPrefInt("battery_level") < 20)) {
		    	bat_img_b = "bat2.awc";
		    	bat_img_res = R.drawable.battery1;
		    } else if ((Prefs.getPrefInt("battery_level") >= 20)
		    		&& (Prefs.getPrefInt("battery_level") < 30)) {
		    	bat_img_b = "bat3.awc";
		    	bat_img_res = R.drawable.battery2;
		    } else if ((Prefs.getPrefInt("battery_level") >= 30)
		    		&& (Prefs.getPrefInt("battery_level") < 40)) {
		    			bat_img_b = "bat4.awc";
		    			bat_img_res = R.drawable.battery3;
		    } else if ((Prefs.getPrefInt("battery_level") >= 40)
		    		&& (Prefs.getPrefInt("battery_level") < 50)) {
		    			bat_img_b = "bat5.awc";
		    			bat_img_res = R.drawable.battery4;
		    } else if ((Prefs.getPrefInt("battery_level") >= 50)
		    		&& (Prefs.getPrefInt("battery_level") < 60)) {
		    			bat_img_b = "bat6.awc";
		    			bat_img_res = R.drawable.battery5;
		    } else if ((Prefs.getPrefInt("battery_level") >= 60)
		    		&& (Prefs.getPrefInt("battery_level") < 70)) {
		    			bat_img_b = "bat7.awc";
		    			bat_img_res = R.drawable.battery6;
		    } else if ((Prefs.getPrefInt("battery_level") >= 70)
		    		&& (Prefs.getPrefInt("battery_level") < 80)) {
		    			bat_img_b = "bat8.awc";
		    			bat_img_res = R.drawable.battery7;
		    } else if ((Prefs.getPrefInt("battery_level") >= 80)
		    		&& (Prefs.getPrefInt("battery_level") < 90)) {
		    	bat_img_b = "bat9.awc";
		    	bat_img_res = R.drawable.battery8;
		    } else {
		    	bat_img_b = "bat10.awc";
		    	bat_img_res = R.drawable.battery9;
		    }	
		    batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(bat_img_b, bat_img_res, Prefs.getTextColor());
		    views.setImageViewBitmap(R.id.img_battery, batteryBitmap);
			// Shows the stored level followed by a percent sign, e.g. 47 becomes "47%", in both
			// the main and shadow view.
			views.setTextViewText(R.id.w_battery, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
			views.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
		} else {
			views.setViewVisibility(R.id.img_battery, View.GONE);
			views.setViewVisibility(R.id.w_battery_f, View.GONE);
		}

		// feel_like
		if (Prefs.shouldShowFeelsLike()) {
			views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
		}

		// update each widget
		RemoteViews baseViews = views;
		// Everything set before this point is common to all widgets; the loop only adds what
		// depends on each widget's location.
		for (int appWidgetId : appWidgetIds) {
			// views is reassigned to each clone, so after the loop it refers to the last widget's
			// copy rather than baseViews.
			views = baseViews.clone();
			// location index
			if (Prefs.getPrefInt("location_count") > 0) {
				// get data
				try {
					// Reached only when at least one location is saved; otherwise the widget shows
					// the shared settings plus its click handlers.
					TimeRange widgetInstance = locationStore.getWidgetInstance(appWidgetId);
					// The record for this widget keeps its location index in endMinutes. A stored
					// index beyond the last location, e.g. 3 when location_count is 2, is reset to
					// 0 for this pass.
					if (widgetInstance != null) {
						locationIndex = widgetInstance.endMinutes;
						if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
							locationIndex = 0;
							widgetInstance.endMinutes = locationIndex;
						}
					} else {
						// A widget without a record gets one with index 0 and its own id in
						// startMinutes, created through WeatherRepository, so later passes and the
						// rotate action find it.
						locationIndex = 0;
						widgetInstance = new TimeRange();
						widgetInstance.endMinutes = 0;
						widgetInstance.startMinutes = appWidgetId;
						WeatherRepository.createWidgetInstance(widgetInstance);
					}

					if (Prefs.getPrefInt("location_count") > 0) {
						currentWeather = locationStore.getLocationByIndex(locationIndex);
						// Times use the device zone unless the location is not the first one and
						// local time display is on; then the zone is built from the location's raw
						// and DST offsets. Location 0 therefore uses device time even with that
						// preference set.
						TimeZone updateTimeZone = TimeZone.getDefault();
						String rawOffset = currentWeather.weather.current.rawOffset;
						String dstOffset = currentWeather.weather.current.dstOffset;
						if (locationIndex > 0
								&& Prefs.shouldDisplayLocaltime()) {
							updateTimeZone = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);
						}
						// time
						String time = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), updateTimeZone);
						
						// Helvetica.ttf is swapped for Roboto-Thin.ttf for the clock digits only;
						// the am/pm marker and the date are drawn with the unswapped font.
						String widgetFont = Prefs.getWidgetFont();
						if (widgetFont.equals("Helvetica.ttf")) {
							widgetFont = "Roboto-Thin.ttf";
						}
						
						// A time of six or more characters is taken to carry an am/pm marker after
						// a space: "10:45 PM" splits into "10:45" and "PM". A 24-hour "23:59" has
						// five characters and is drawn whole with the marker hidden. A string of
						// six or more characters without a space makes index 1 throw, and the
						// outer catch then skips the rest of this widget's data.
						if (time.length() >= 6) {
							String time_f = time.split(" ")[0];
							String ampm_f = time.split(" ")[1];
							// The clock is drawn at a fixed size of 150, while the marker uses
							// half the clock font size preference, e.g. 60 gives 30.
							clockBitmap = BitmapUtils.drawTextBitmap(time_f, widgetFont, primaryColor, shadowColor, 150);
							views.setImageViewBitmap(R.id.img_clock, clockBitmap);
							if (Prefs.shouldShowAmPm()) {
								ampmBitmap = BitmapUtils.drawTextBitmap(ampm_f, Prefs.getWidgetFont(), primaryColor, shadowColor, (Prefs.getClockFontSize() / 2));
								views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
								views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
							} else {
								views.setViewVisibility(R.id.layout_ampm, View.GONE);
							}
						} else {
							clockBitmap = BitmapUtils.drawTextBitmap(time, widgetFont, primaryColor, shadowColor, 150);
							views.setImageViewBitmap(R.id.img_clock, clockBitmap);
							views.setViewVisibility(R.id.layout_ampm, View.GONE);
						}
						
						// date
						String date = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), updateTimeZone, Prefs.shouldRemoveHourZero());
						// The date and the week number are both taken in the chosen zone;
						// Calendar.getInstance with only a zone uses the default locale's week
						// rules. With week display on, week 23 appends " / 23" before the text is
						// uppercased and drawn at size 28.
						Calendar rightNow = Calendar.getInstance(updateTimeZone);
						String week = String.valueOf(rightNow.get(Calendar.WEEK_OF_YEAR));
						if (Prefs.shouldShowWeek()) {
							date = date + " / " + week;	
						}  
						dateBitmap = BitmapUtils.drawTextBitmap(date.toUpperCase(Locale.getDefault()), Prefs.getWidgetFont(), primaryColor, shadowColor, 28);
						views.setImageViewBitmap(R.id.img_date, dateBitmap);

						// Loaded before the low/high line, which reads element 0 outside any inner
						// try; an empty list throws there and the outer catch ends the remaining
						// steps for this widget.
						dailyForecasts = locationStore.getDayForecasts(currentWeather.id);
						views.setTextViewText(R.id.w_city, currentWeather.name);
						views.setTextViewText(R.id.w_city_s, currentWeather.name);
						// The day/night marker is stripped from the condition before the lookup,
						// so one localized string serves both.
						String localizedCond = WeatherIconMapper
								.stripDayNight(currentWeather.weather.current.condition);
						views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(localizedCond));
						views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(localizedCond));

						// main icon						
						Place place = new Place(currentWeather.latitude, currentWeather.longitude);
						// The coordinates go to every icon lookup below. For the current icon the
						// three string arguments are the literal "void", whereas hourly icons pass
						// sunrise, sunset and the hour's time in those positions.
						int iconId = 0;
						iconId = WeatherIconMapper.getIconResId(
								currentWeather.weather.current.condition,
								place,
								WeatherIconMapper.ForecastType.CURRENT,
								Prefs.getWeatherProvider(),
								"void", "void", "void", true);

						// light theme
						if (Prefs.getThemeIconSet() == 0) {
							// Icon set 0 uses the light image view and any other value the dark
							// one; the unused view is hidden so only one icon shows.
							views.setViewVisibility(R.id.img_weather, View.VISIBLE);
							views.setViewVisibility(R.id.img_weather_dark, View.GONE);
							views.setImageViewResource(R.id.img_weather, iconId);
						// dark theme
						} else {
							views.setViewVisibility(R.id.img_weather, View.GONE);
							views.setViewVisibility(R.id.img_weather_dark, View.VISIBLE);
							views.setImageViewResource(R.id.img_weather_dark, iconId);
						}

						// second details of current condition
						views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(currentWeather.weather.current));
						views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(currentWeather.weather.current));							
						// The feels-like line joins the localized label, a space and the secondary
						// temperature, written to both the main and shadow view.
						views.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(currentWeather.weather.current));
						views.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(currentWeather.weather.current));
						views.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
						views.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
						// lastUpdate has to match "yyyy/MM/dd HH:mm"; the update line is the month
						// and day in the device zone followed by the time, which is re-rendered
						// for the default locale in right-to-left languages.
						Date newUpdateTime = TimeFormatter.parseDate(currentWeather.lastUpdate, "yyyy/MM/dd HH:mm");
						String localTime = TimeFormatter.formatTime(newUpdateTime, Prefs.shouldRemoveHourZero());
						// get RTL language time if is RTL
						if (AppUtils.isRtlLanguage()) {
							localTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), localTime, Prefs.shouldRemoveHourZero());
						}
						String newUpdateDate = TimeFormatter.formatDateWithZone(newUpdateTime, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero()) + " " + localTime;
						views.setTextViewText(R.id.w_update_date, newUpdateDate);
						views.setTextViewText(R.id.w_update_date_s, newUpdateDate);
						// When the wind is null the line keeps its label with an empty value.
						String tmpString = context.getString(R.string.wind) + ": ";
						String wspeed = "";
						if (currentWeather.weather.current.wind != null) {
							wspeed = WeatherFormatter.formatWind(currentWeather.weather.current.wind, false);
						}
						views.setTextViewText(R.id.w_wind, tmpString + wspeed);	
						views.setTextViewText(R.id.w_wind_s, tmpString + wspeed);	
						
						// update date
						if (Prefs.shouldShowDate()) {
							views.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
						} else {
							views.setViewVisibility(R.id.w_update_date_f, View.GONE);
						}
						// wind
						if (Prefs.shouldShowWind()) {
							views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
						} else {
							views.setViewVisibility(R.id.w_wind_f, View.GONE);
						}
						
						// forecast
						if (Prefs.shouldShowHourlyForecast()) {
							// The five slots show hourly forecasts when that preference is on,
							// otherwise moon phases when that one is on, otherwise daily
							// forecasts; hourly wins when both are set.
							hourlyForecasts = locationStore.getHourForecasts(currentWeather.id);

							// Each group of five writes sits in its own try, so a short list fails
							// only inside that group: with three hourly entries, slots 1 to 3 are
							// filled, slots 4 and 5 keep what they held, and the next group still
							// runs.
							try {
								views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
							} catch (Exception ex) {
							}
							// shadow views
							try {
								views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
							} catch (Exception ex) {
							}

							// hour labels
							try {
								// Hour labels come from each forecast's time string split on "T";
								// right-to-left languages go through the locale-aware variant with
								// the default locale.
								if (AppUtils.isRtlLanguage()) {
									views.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
								} else {
									views.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
								}
							} catch (Exception ex) {
							}

							// shadow views
							try {
								if (AppUtils.isRtlLanguage()) {
									views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
								} else {
									views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
									views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
								}
							} catch (Exception ex) {
							}

							// icons; the first failing one and all after it stay 0
							int icon_id1 = 0;
							int icon_id2 = 0;
							int icon_id3 = 0;
							int icon_id4 = 0;
							int icon_id5 = 0;

							// Unlike the current and daily icons, hourly lookups pass the current
							// conditions' sunrise and sunset plus each hour's own time.
							try {
								// hour forecast icons
								icon_id1 = WeatherIconMapper.getIconResId(
										hourlyForecasts.get(0).condition,
										place,
										WeatherIconMapper.ForecastType.HOUR_FORECAST,
										Prefs.getWeatherProvider(),
										currentWeather.weather.current.sunrise, currentWeather.weather.current.sunset,
										hourlyForecasts.get(0).time, true);
								icon_id2 = WeatherIconMapper.getIconResId(
										hourlyForecasts.get(1).condition,
										place,
										WeatherIconMapper.ForecastType.HOUR_FORECAST,
										Prefs.getWeatherProvider(),
										currentWeather.weather.current.sunrise, currentWeather.weather.current.sunset,
										hourlyForecasts.get(1).time, true);
								icon_id3 = WeatherIconMapper.getIconResId(
										hourlyForecasts.get(2).condition,
										place,
										WeatherIconMapper.ForecastType.HOUR_FORECAST,
										Prefs.getWeatherProvider(),
										currentWeather.weather.current.sunrise, currentWeather.weather.current.sunset,
										hourlyForecasts.get(2).time, true);
								icon_id4 = WeatherIconMapper.getIconResId(
										hourlyForecasts.get(3).condition,
										place,
										WeatherIconMapper.ForecastType.HOUR_FORECAST,
										Prefs.getWeatherProvider(),
										currentWeather.weather.current.sunrise, currentWeather.weather.current.sunset,
										hourlyForecasts.get(3).time, true);
								icon_id5 = WeatherIconMapper.getIconResId(
										hourlyForecasts.get(4).condition,
										place,
										WeatherIconMapper.ForecastType.HOUR_FORECAST,
										Prefs.getWeatherProvider(),
										currentWeather.weather.current.sunrise, currentWeather.weather.current.sunset,
										hourlyForecasts.get(4).time, true);
							} catch (Exception ex) {
							}
							// Set outside the try, so all five image views are written on every
							// pass, including those whose id stayed 0.
							views.setImageViewResource(R.id.img_icon_1, icon_id1);		
							views.setImageViewResource(R.id.img_icon_2, icon_id2);		
							views.setImageViewResource(R.id.img_icon_3, icon_id3);		
							views.setImageViewResource(R.id.img_icon_4, icon_id4);		
							views.setImageViewResource(R.id.img_icon_5, icon_id5);
						} else if (Prefs.shouldShowMoonPhase()) {
							// day names
							try {
								// Moon mode still labels the slots with the daily day names: each
								// name is lowercased to find its localized string and the result
								// is uppercased.
								views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							} catch (Exception ex) {
							}

							// shadow views
							try {
								views.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							} catch (Exception ex) {
							}

							// moon phases; stops at the first failing day
							try {
								// In moon mode the slots show phase icons and illumination text,
								// written into the same hi/low views the other modes use for
								// temperatures. Each forecast date is parsed as "yyyy-MM-dd";
								// calling setTimeZone after setTime keeps that instant and only
								// changes the zone the calendar's fields are read in, so the phase
								// is computed in the widget's chosen zone.
								Date date1 = TimeFormatter.parseDate(dailyForecasts.get(0).date, "yyyy-MM-dd");
								Calendar init_cal1 = Calendar.getInstance();
								init_cal1.setTime(date1);
								init_cal1.setTimeZone(updateTimeZone);
								MoonInfo mi1 = new MoonInfo(init_cal1);
								// moonPhaseIconId is cast to int and used as a drawable resource
								// id; the illumination percent gets a "%" appended, e.g. 73
								// becomes "73%".
								final int moon1 = (int) mi1.moonPhaseIconId();
								String illumination1 = String.valueOf(mi1.illuminationPercent() + "%");   					
								views.setImageViewResource(R.id.img_icon_1, moon1);
								views.setTextViewText(R.id.w_hilow_1, illumination1);
								views.setTextViewText(R.id.w_hilow_1_s, illumination1);

								Date date2 = TimeFormatter.parseDate(dailyForecasts.get(1).date, "yyyy-MM-dd");
								Calendar init_cal2 = Calendar.getInstance();
								init_cal2.setTime(date2);
								init_cal2.setTimeZone(updateTimeZone);
								MoonInfo mi2 = new MoonInfo(init_cal2);
								final int moon2 = (int) mi2.moonPhaseIconId();
								String illumination2 = String.valueOf(mi2.illuminationPercent() + "%");      					
								views.setImageViewResource(R.id.img_icon_2, moon2);
								views.setTextViewText(R.id.w_hilow_2, illumination2);
								views.setTextViewText(R.id.w_hilow_2_s, illumination2);

								Date date3 = TimeFormatter.parseDate(dailyForecasts.get(2).date, "yyyy-MM-dd");
								Calendar init_cal3 = Calendar.getInstance();
								init_cal3.setTime(date3);
								init_cal3.setTimeZone(updateTimeZone);
								MoonInfo mi3 = new MoonInfo(init_cal3);
								final int moon3 = (int) mi3.moonPhaseIconId();
								String illumination3 = String.valueOf(mi3.illuminationPercent() + "%");   					
								views.setImageViewResource(R.id.img_icon_3, moon3);
								views.setTextViewText(R.id.w_hilow_3, illumination3);
								views.setTextViewText(R.id.w_hilow_3_s, illumination3);

								Date date4 = TimeFormatter.parseDate(dailyForecasts.get(3).date, "yyyy-MM-dd");
								Calendar init_cal4 = Calendar.getInstance();
								init_cal4.setTime(date4);
								init_cal4.setTimeZone(updateTimeZone);
								MoonInfo mi4 = new MoonInfo(init_cal4);
								final int moon4 = (int) mi4.moonPhaseIconId();
								String illumination4 = String.valueOf(mi4.illuminationPercent() + "%");
								views.setImageViewResource(R.id.img_icon_4, moon4);
								views.setTextViewText(R.id.w_hilow_4, illumination4);
								views.setTextViewText(R.id.w_hilow_4_s, illumination4);

								Date date5 = TimeFormatter.parseDate(dailyForecasts.get(4).date, "yyyy-MM-dd");
								Calendar init_cal5 = Calendar.getInstance();
								init_cal5.setTime(date5);
								init_cal5.setTimeZone(updateTimeZone);
								MoonInfo mi5 = new MoonInfo(init_cal5);
								final int moon5 = (int) mi5.moonPhaseIconId();
								String illumination5 = String.valueOf(mi5.illuminationPercent() + "%");    					
								views.setImageViewResource(R.id.img_icon_5, moon5);
								views.setTextViewText(R.id.w_hilow_5, illumination5);
								views.setTextViewText(R.id.w_hilow_5_s, illumination5);
							} catch (Exception ex) {
							}
						} else {
							// Daily mode fills the slots with each day's temperature range, the
							// same formatting used for the low/high line.
							try {
								views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));	
							} catch (Exception ex) {
							}
							// shadow views
							try {
								views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));	
							} catch (Exception ex) {
							}

							// day names
							try {
								views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							} catch (Exception ex) {
							}

							// shadow views
							try {
								views.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							} catch (Exception ex) {
							}

							// icons; the first failing one and all after it stay 0
							int icon_id1 = 0;
							int icon_id4 = 0;
							int icon_id3 = 0;
							int icon_id2 = 0;
							int icon_id5 = 0;

							// Daily icons use the DAY_FORECAST type and, like the current icon,
							// pass "void" in the three string positions.
							try {
								// day forecast icons
								icon_id1 = WeatherIconMapper.getIconResId(
										dailyForecasts.get(0).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
										Prefs.getWeatherProvider(),
										"void", "void", "void", true);
								icon_id2 = WeatherIconMapper.getIconResId(
										dailyForecasts.get(1).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
										Prefs.getWeatherProvider(),
										"void", "void", "void", true);
								icon_id3 = WeatherIconMapper.getIconResId(
										dailyForecasts.get(2).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
										Prefs.getWeatherProvider(),
										"void", "void", "void", true);
								icon_id4 = WeatherIconMapper.getIconResId(
										dailyForecasts.get(3).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
										Prefs.getWeatherProvider(),
										"void", "void", "void", true);
								icon_id5 = WeatherIconMapper.getIconResId(
										dailyForecasts.get(4).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
										Prefs.getWeatherProvider(),
										"void", "void", "void", true);
							} catch (Exception ex) {
							}
							views.setImageViewResource(R.id.img_icon_1, icon_id1);		
							views.setImageViewResource(R.id.img_icon_2, icon_id2);		
							views.setImageViewResource(R.id.img_icon_3, icon_id3);		
							views.setImageViewResource(R.id.img_icon_4, icon_id4);		
							views.setImageViewResource(R.id.img_icon_5, icon_id5);					
						}
					}
				} catch (Exception e) {
					// go on with the click handlers
				}
			}

			// launch app on click
			try {
				// Reached even when the data block threw, e.g. for a missing location, an empty
				// daily list or an unparseable date; the clone then keeps what was set before the
				// failure. With no locations the app is launched with index -1, otherwise with the
				// index assigned in this iteration.
				if (Prefs.getPrefInt("location_count") == 0) {
					locationIndex = -1;
				}
				
				// The launch intent differs between widgets only in its extra, which
				// Intent.filterEquals ignores, so the widget id serves as request code to keep one
				// PendingIntent per widget; FLAG_UPDATE_CURRENT replaces the extra, so a tap opens
				// the location currently shown.
				Intent appIntent = new Intent();
				appIntent.setClass(context, MainActivity.class);	    
				appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appIntent.putExtra("locationIndex", locationIndex);
				PendingIntent pendingAppIntent = PendingIntent.getActivity(
						context, appWidgetId, appIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.w_weather_layout, pendingAppIntent);
				views.setOnClickPendingIntent(R.id.w_mid_layout, pendingAppIntent);
				views.setOnClickPendingIntent(R.id.w_mid_layout_new, pendingAppIntent);
				
				// A tap on the city name broadcasts the rotate action back to this provider with
				// the widget id. It shares the request code with the launch intent, but activity
				// and broadcast PendingIntents are kept apart by type.
				Intent cityIntent = new Intent();
				cityIntent.setClass(context, WidgetWeather4x3LCFct.class);
				cityIntent.setAction(AppUtils.rotateCityAction);
				cityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				PendingIntent pendingCityIntent = PendingIntent.getBroadcast(
						context, appWidgetId, cityIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// With exactly one location, rotation would keep index 0, so the city name opens
				// the app instead; with any other count it sends the rotate broadcast.
				if (Prefs.getPrefInt("location_count") == 1) {
					views.setOnClickPendingIntent(R.id.w_city, pendingAppIntent);
				} else {
					views.setOnClickPendingIntent(R.id.w_city, pendingCityIntent);
				}	
			
			} catch (Exception ex) {
			}

			// update widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
		// Runs once, after every widget has been pushed to AppWidgetManager, including widgets
		// whose try blocks failed.
		recycleBitmaps();
	}

	/**
	 * Sets the primary text colors
	 * 
	 */
	private static void setPrimaryTextColors(RemoteViews views, int color) {
		// primary
		views.setTextColor(R.id.w_city, color);
		// Each view coloured here has a twin with an _s suffix that setSecondaryTextColors colours
		// with the shadow colour; the data code writes the same text to both.
		views.setTextColor(R.id.w_cond, color);
		views.setTextColor(R.id.w_temp, color);
		views.setTextColor(R.id.w_low_high, color);	
		views.setTextColor(R.id.w_alarm, color);	
		views.setTextColor(R.id.w_battery, color);	
		
		views.setTextColor(R.id.w_update_date, color);
		views.setTextColor(R.id.w_wind, color);
		views.setTextColor(R.id.w_feels_like, color);	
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
	}

	private void recycleBitmaps() {
		// Frees the clock, date, battery and alarm bitmaps and nulls each field, so a second call
		// leaves them alone; System.gc is only a request. Any exception is swallowed.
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
	 * Sets the shadow text colors
	 * 
	 */
	private static void setSecondaryTextColors(RemoteViews views, int color) {
		// shadow
		views.setTextColor(R.id.w_city_s, color);
		// Receives the shadow colour, which is 0 when text shadows are off.
		views.setTextColor(R.id.w_cond_s, color);
		views.setTextColor(R.id.w_temp_s, color);
		views.setTextColor(R.id.w_low_high_s, color);	
		views.setTextColor(R.id.w_alarm_s, color);	
		views.setTextColor(R.id.w_battery_s, color);	
		
		views.setTextColor(R.id.w_update_date_s, color);
		views.setTextColor(R.id.w_wind_s, color);
		views.setTextColor(R.id.w_feels_like_s, color);	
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
	}

	/**
	 * super.onReceive runs first and, for the standard widget broadcasts, calls onUpdate directly;
	 * an APPWIDGET_UPDATE therefore draws once synchronously and again through the Runnable posted
	 * below.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// init helpers
		initHelpers();
		
		// update
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			if (Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				// ask the other widgets to update
				Intent Intent = new Intent(AppUtils.enforceWidgetUpdateAction);
				context.sendBroadcast(Intent);
			}
			// Update, time change and user-present broadcasts all lead here. The work runs after
			// onReceive returns; it redraws every widget of this provider, not only the ids
			// carried by the intent, and does nothing when none exist. Any exception is dropped.
			handler.post(new Runnable() {
				public void run() {
					// get widget ids and update
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather4x3LCFct.class);
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception e) {
						// ignore
					}
				}
			});
		}
		
		// update
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			// The wakeup action takes the same redraw path as the update actions, without the
			// broadcast to other widgets.
			handler.post(new Runnable() {
				public void run() {
					// get widget ids and update
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather4x3LCFct.class);
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception e) {
						// ignore
					}
				}
			});
		}

		// rotate location
		if (intent.getAction().equals(AppUtils.rotateCityAction)
				&& intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			// Rotation needs the widget id extra, checked above, so the default of 0 is not
			// reached through this branch.
			final int intExtra = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			
			handler.post(new Runnable() {
				public void run() {		
					// stored location index for this widget
					TimeRange widgetInstance = locationStore.getWidgetInstance(intExtra);
					// location
					locationIndex = 0;
					// The record is read and saved inside the same Runnable, before the redraw
					// below reads it.
					int locationCount = settings.getPrefInt("location_count");

					// The stored index advances by one and wraps to 0 once it reaches or passes
					// the last location: with three locations 0 becomes 1, 1 becomes 2 and 2
					// becomes 0, and a stale 5 also becomes 0. With one location it stays 0.
					if (widgetInstance != null) {
						locationIndex = widgetInstance.endMinutes;
						if (locationIndex >= locationCount - 1) {
							locationIndex = 0;
						} else {
							locationIndex++;
						}
						widgetInstance.endMinutes = locationIndex;
						WeatherRepository.updateWidgetInstance(widgetInstance);
					} else {
						// A widget with no record was shown at index 0, so the new record starts
						// at 1; with a single location, updateWidgets later resets that 1 to 0
						// because it exceeds the last index.
						widgetInstance = new TimeRange();
						widgetInstance.endMinutes = 1;
						widgetInstance.startMinutes = intExtra;
						WeatherRepository.createWidgetInstance(widgetInstance);
					}

					// get widget ids and update
					try {
						// All widgets are redrawn, each reading its own record, so only the tapped
						// widget changes location.
						ComponentName cn = new ComponentName(context,
								WidgetWeather4x3LCFct.class);
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception e) {
						// ignore
					}
				}
			});
		}
	}

	/**
	 * Called from super.onReceive with the ids in the update broadcast; exceptions are swallowed
	 * so super.onUpdate still runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception ex) {
			// ignore
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
