/*
 * Draws a home-screen app widget that combines a clock, date, next alarm, battery level, the
 * current weather of one saved location and a five-slot strip. The strip shows hourly forecasts,
 * moon phases or daily forecasts depending on preferences. onUpdate calls updateWidgets directly,
 * while the update, time-change, user-present, wakeup and rotate-city broadcasts in onReceive post
 * it to a Handler. updateWidgets builds one RemoteViews with layout, style, colors and app-launch
 * intents, then clones it for each widget id and fills in that id's location. The location an id
 * shows is kept in a TimeRange record from WeatherRepository, with the widget id in startMinutes
 * and the location index in endMinutes, and the rotate-city broadcast advances that index.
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
 * Instances keep per-pass state in fields: the current location, its forecasts, the RemoteViews
 * being filled and the drawn bitmaps. updateWidgets writes and reads these fields across its loop
 * instead of passing them along.
 */
public class WidgetWeather5x3LCFct extends AppWidgetProvider {
	private Prefs settings;
	/**
	 * recycleBitmaps releases the clock, date, battery and alarm bitmaps after every widget id has
	 * been pushed. Each new drawing replaces the previous reference in its field.
	 */
	private Bitmap clockBitmap, dateBitmap, batteryBitmap, alarmBitmap, ampmBitmap;
	/**
	 * initHelpers creates this with the no-argument constructor, so it posts to the Looper of
	 * whichever thread first runs initHelpers. Every redraw that onReceive starts goes through it.
	 */
	private Handler handler;
	private WeatherRepository widgetStore;
	
	private CityWeather weather;
	/**
	 * Index into the saved locations for the widget id currently being drawn. It is set for each
	 * id inside the loop and then sent as the locationIndex extra of the app-opening intent, where
	 * -1 means no locations exist.
	 */
	private int locationIndex = 0;
	private List<DailyForecast> dailyForecasts;
	private List<HourlyForecast> hourlyForecasts;

	/**
	 * Reassigned to a fresh clone for each widget id, so everything set on it inside the loop
	 * belongs to that id only.
	 */
	private RemoteViews views;
	private WeatherIconMapper iconResolver;
	private NetworkStatus networkStatus;
	private DataHelper dataHelper;
	private ResourceLookup textFormatter;

	/**
	 * Creates each helper only while its field is still null, so repeated calls from onReceive and
	 * updateWidgets reuse the same objects. onReceive calls it first because it uses handler right
	 * afterwards.
	 */
	private void initHelpers() {
		if (settings == null)
			settings = Prefs.getInstance();
		if (widgetStore == null) widgetStore = new WeatherRepository();
		if (handler == null) handler = new Handler();
		if (iconResolver == null) iconResolver = new WeatherIconMapper();
		if (networkStatus == null)
			networkStatus = new NetworkStatus();
		if (dataHelper == null)
			dataHelper = new DataHelper();
		if (textFormatter == null)
			textFormatter = new ResourceLookup();
	}

	/**
	 * Builds and pushes the widget for each id in appWidgetIds. The shared part (layout,
	 * background style, text colors, clock, calendar, alarm and battery rows) is prepared once on
	 * views. The loop then clones it and adds the per-location content and the intents that depend
	 * on the widget id. Exceptions in the per-id work are caught, so updateAppWidget still runs
	 * for each id.
	 */
	private void updateWidgets(Context context, int[] appWidgetIds,
			AppWidgetManager appWidgetManager) {
		initHelpers();
		// The shadow color stays 0, a fully transparent color int, unless text shadows are
		// enabled. It is used both as the shadow of the drawn bitmaps and as the color of the
		// views set by setSecondaryTextColor.
		int textColor = Prefs.getTextColor();
		int textShadowColor = 0;
		if (Prefs.shouldEnableTextShadow()) {
			textShadowColor = Prefs.getTextShadowColor();
		}

		// The fixed-height preference picks between two layouts, and both are addressed with the
		// same view ids below.
		if (Prefs.isFixedWidgetHeight()) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx3_lc_fct_fixed);
		} else {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx3_lc_fct);
		}
		// Style 0 clears both backgrounds and hides all three separators. Styles 1 to 4 pick
		// drawable backgrounds and separator combinations. Style 5 paints TopView with the user's
		// background color instead of a drawable. Any other value matches no case and leaves the
		// layout's own backgrounds and separators.
		int widgetStyle = Prefs.getPrefInt("widget_style");
		switch (widgetStyle) {
		case 0:
			views.setInt(R.id.TopView, "setBackgroundResource", 0);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.GONE);
			break;
		case 1:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s1);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.mid_widget_background);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			break;
		case 2:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			break;
		case 3:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.INVISIBLE);
			break;
		case 4:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.clock_bg_style_4);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			break;
		case 5:
			views.setInt(R.id.TopView, "setBackgroundColor",
					Prefs.getWidgetBgColor());
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.GONE);
			break;

		}

		// Color
		setPrimaryTextColor(views, textColor);
		// The views ending in _s get the shadow color, which is 0 when shadows are off.
		setSecondaryTextColor(views, textShadowColor);

		// find intents
		if (Prefs.getPrefString("clock_package", "")
				.equals("")
				|| Prefs.getPrefString("clock_class", "")
						.equals("")) {
			String[][] clock_helper = AppUtils.findClockApp();
			if (clock_helper != null) {
				Prefs.setPrefString("clock_package",
						clock_helper[0][1]);
				Prefs.setPrefString("clock_class",
						clock_helper[0][2]);
			}
		}

		// Same lookup and caching as for the clock app, applied to the calendar app.
		if (Prefs.getPrefString("cal_package", "")
				.equals("")
				|| Prefs.getPrefString("cal_class", "")
						.equals("")) {
			String[][] cal_helper = AppUtils.findCalendarApp();
			if (cal_helper != null) {
				Prefs.setPrefString("cal_package",
						cal_helper[0][1]);
				Prefs.setPrefString("cal_class",
						cal_helper[0][2]);
			}
		}

		// Intents
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
						new ComponentName(Prefs.getPrefString("clock_package",
								""), Prefs.getPrefString("clock_class", "")));

		// PendingIntent matching compares the intents' components. The clock and calendar intents
		// are both created with request code 0, so they stay separate only while their stored
		// components differ.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		
		

		Intent calintent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
						new ComponentName(Prefs.getPrefString("cal_package", ""),
								Prefs.getPrefString("cal_class", "")));

		PendingIntent pendingCalIntent = PendingIntent.getActivity(context, 0,
				calintent, 0);

		// Tapping the clock image or the alarm text opens the clock app, and tapping the date
		// opens the calendar app.
		views.setOnClickPendingIntent(R.id.img_clock, pendingIntent);
		views.setOnClickPendingIntent(R.id.w_alarm, pendingIntent);
		views.setOnClickPendingIntent(R.id.img_date, pendingCalIntent);

		// Low - High Temp
		if (Prefs.shouldShowHighLow()) {
			views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.w_low_high_f, View.GONE);
		}

		// The tinted alarm icon is loaded and attached even when the alarm row ends up hidden, and
		// recycleBitmaps recycles it later.
		String nextAlarm = TimeFormatter.getNextAlarmText(context);
		alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap(
				"alarm.awc",
				R.drawable.alarm, Prefs.getTextColor());
		views.setImageViewBitmap(R.id.img_alarm, alarmBitmap);
		// The alarm row appears only when the next-alarm text is non-null and non-empty and the
		// alarm preference is on. The text goes uppercased into both the main and the _s view.
		if (nextAlarm != null && !nextAlarm.equals("")
				&& Prefs.shouldDisplayAlarm()) {
			views.setViewVisibility(R.id.img_alarm, View.VISIBLE);
			views.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
			views.setTextViewText(R.id.w_alarm, nextAlarm.toUpperCase(Locale
					.getDefault()));
			views.setTextViewText(R.id.w_alarm_s, nextAlarm.toUpperCase(Locale
					.getDefault()));
		} else {
			views.setViewVisibility(R.id.img_alarm, View.GONE);
			views.setViewVisibility(R.id.w_alarm_f, View.GONE);
		}

		// Battery
		if (Prefs.shouldDisplayBattery()) {
			views.setViewVisibility(R.id.img_battery, View.VISIBLE);
			views.setViewVisibility(R.id.w_battery_f, View.VISIBLE);

			// Set Battery Icon
			String iconCode = "bat1.awc";
			// Picks one of ten icons by battery_level in bands of ten. Below 10 gives bat1.awc
			// with battery, each following band moves up one, and 90 or more gives bat10.awc with
			// battery9. For example, a level of 47 falls in the 40 to 49 band and gets bat5.awc
			// with battery4. A negative level takes the first band.
			int resId = R.drawable.battery;
			if (Prefs.getPrefInt("battery_level") < 10) {
				iconCode = "bat1.awc";
				resId = R.drawable.battery;
			} else if (Prefs.getPrefInt("battery_level") >= 10
					&& Prefs.getPrefInt("battery_level") < 20) {
				iconCode = "bat2.awc";
				resId = R.drawable.battery1;
			} else if (Prefs.getPrefInt("battery_level") >= 20
					&& Prefs.getPrefInt("battery_level") < 30) {
				iconCode = "bat3.awc";
				resId = R.drawable.battery2;
			} else if (Prefs.getPrefInt("battery_level") >= 30
					&& Prefs.getPrefInt("battery_level") < 40) {
				iconCode = "bat4.awc";
				resId = R.drawable.battery3;
			} else if (Prefs.getPrefInt("battery_level") >= 40
					&& Prefs.getPrefInt("battery_level") < 50) {
				iconCode = "bat5.awc";
				resId = R.drawable.battery4;
			} else if (Prefs.getPrefInt("battery_level") >= 50
					&& Prefs.getPrefInt("battery_level") < 60) {
				iconCode = "bat6.awc";
				resId = R.drawable.battery5;
			} else if (Prefs.getPrefInt("battery_level") >= 60
					&& Prefs.getPrefInt("battery_level") < 70) {
				iconCode = "bat7.awc";
				resId = R.drawable.battery6;
			} else if (Prefs.getPrefInt("battery_level") >= 70
					&& Prefs.getPrefInt("battery_level") < 80) {
				iconCode = "bat8.awc";
				resId = R.drawable.battery7;
			} else if (Prefs.getPrefInt("battery_level") >= 80
					&& Prefs.getPrefInt("battery_level") < 90) {
				iconCode = "bat9.awc";
				resId = R.drawable.battery8;
			} else {
				iconCode = "bat10.awc";
				resId = R.drawable.battery9;
			}

			// The chosen icon is tinted with the current text color preference before it is
			// attached.
			batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(
					iconCode, resId,
					Prefs.getTextColor());
			views.setImageViewBitmap(R.id.img_battery, batteryBitmap);
			// The same level is shown as text with a percent sign, so 47 becomes "47%".
			views.setTextViewText(R.id.w_battery,
					String.valueOf(Prefs.getPrefInt("battery_level")) + "%");
			views.setTextViewText(R.id.w_battery_s,
					String.valueOf(Prefs.getPrefInt("battery_level")) + "%");

		} else {
			views.setViewVisibility(R.id.img_battery, View.GONE);
			views.setViewVisibility(R.id.w_battery_f, View.GONE);
		}

		if (Prefs.shouldShowFeelsLike()) {
			views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
		}

		// All widget ids share the locationIndex field. Each id starts from its own copy of the
		// views set up above, so a view not set in an iteration never keeps the previous id's
		// value.
		RemoteViews baseViews = views;
		// Each widget id goes through the outer try, so a failure still reaches updateAppWidget
		// with whatever this clone holds.
		for (int appWidgetId : appWidgetIds) {
			views = baseViews.clone();
			try {
				// With no saved locations, the whole weather block is skipped and only the click
				// intents are attached.
				if (Prefs.getPrefInt("location_count") > 0) {

					try {
						// Set widget header info from rotate city
						TimeRange widget = widgetStore.getWidgetInstance(appWidgetId);
						if(widget != null){
							locationIndex = widget.endMinutes;
							// A stored index past the last location falls back to 0, which happens
							// after locations are removed. With location_count 2, a stored 3
							// becomes 0. The record's endMinutes is reset in memory at the same
							// time.
							if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
								locationIndex = 0;
								widget.endMinutes = 0;
							}
						}
						else{
							// A widget seen for the first time shows location 0. It gets a new
							// record with its id in startMinutes and index 0 in endMinutes.
							locationIndex = 0;
							widget = new TimeRange();
							widget.endMinutes = 0;
							widget.startMinutes = appWidgetId;
							WeatherRepository.createWidgetInstance(widget);					
						}

						if (Prefs.getPrefInt("location_count") > 0) {
							// The location at locationIndex supplies the name, coordinates,
							// current conditions and the id used for the forecast lookups below.
							weather = widgetStore.getLocationByIndex(locationIndex);
							// Location 0 uses the device's time zone. Another location uses its
							// own zone, built from the rawOffset and dstOffset strings, but only
							// when the local-time preference is on. The chosen zone drives the
							// clock, the date, the week number and the moon-phase calendars.
							TimeZone gmtCal = TimeZone.getDefault();
							String zoneId = weather.weather.current.rawOffset; 
							String zoneOffset = weather.weather.current.dstOffset;
							if (locationIndex > 0
									&& Prefs.shouldDisplayLocaltime()) {
								gmtCal = TimeZoneUtils.getTimeZone(
										zoneId, zoneOffset);
							}
							// Clock
							String time = TimeFormatter.formatCurrentTime(
									Prefs.shouldRemoveHourZero(),
									gmtCal);
							// Helvetica.ttf is swapped for Roboto-Thin.ttf only for the clock
							// digits. The AM/PM and date bitmaps keep the configured font.
							String timeStyle = Prefs.getWidgetFont();
							if (timeStyle.equals("Helvetica.ttf"))
								timeStyle = "Roboto-Thin.ttf";
							// split the time and its AM/PM part
							if (time.length() >= 6) {
								String clockText = time.split(" ")[0];
								String amPmText = time.split(" ")[1];

								// The clock digits are drawn at a fixed size of 150. The AM/PM
								// marker uses half the clock font size preference, so a preference
								// of 60 gives 30.
								clockBitmap = BitmapUtils
										.drawTextBitmap(
												clockText, timeStyle,
												textColor,
												textShadowColor,
												150);
								views.setImageViewBitmap(R.id.img_clock,
										clockBitmap);

								// The AM/PM bitmap is drawn only when its preference is on;
								// otherwise its layout is hidden.
								if (Prefs.shouldShowAmPm()) {
									ampmBitmap = BitmapUtils
											.drawTextBitmap(
													amPmText,
													Prefs.getWidgetFont(),
													textColor,
													textShadowColor,
													Prefs.getClockFontSize() / 2);
									views.setViewVisibility(
											R.id.layout_ampm,
											View.VISIBLE);
									views.setImageViewBitmap(
											R.id.img_ampm, ampmBitmap);
								} else {
									views.setViewVisibility(
											R.id.layout_ampm,
											View.GONE);
								}
							} else {
								// time
								clockBitmap = BitmapUtils
										.drawTextBitmap(
												time, timeStyle,
												textColor,
												textShadowColor,
												150);
								views.setImageViewBitmap(R.id.img_clock,
										clockBitmap);
								views.setViewVisibility(R.id.layout_ampm,
										View.GONE);
							}

							// The date is formatted for the chosen zone. With the week preference
							// on, the week of the year in that zone is appended after " / ".
							// Calendar.WEEK_OF_YEAR follows the default locale's rules for which
							// week comes first.
							String curDate = TimeFormatter
									.formatDateWithZone(new Date(), Prefs.getDateFormat(),
											gmtCal, Prefs.shouldRemoveHourZero());
							String week = String.valueOf(Calendar
									.getInstance(gmtCal).get(Calendar.WEEK_OF_YEAR));
							if (Prefs.shouldShowWeek()) {
								curDate += " / " + week;
							}
							dateBitmap = BitmapUtils
									.drawTextBitmap(
											curDate.toUpperCase(Locale.getDefault()),
											Prefs.getWidgetFont(),
											textColor,
											textShadowColor, 28);
							views.setImageViewBitmap(R.id.img_date,
									dateBitmap);
														
							// The low/high line reads dailyForecasts.get(0). An empty or null list
							// throws there, and that line is then left blank for this widget.
							dailyForecasts = widgetStore.getDayForecasts(weather.id);

							views.setTextViewText(R.id.w_city,
									weather.name);
							views.setTextViewText(R.id.w_city_s,
									weather.name);
							// The condition code, stripped of its day/night marking, is the key
							// for the localized condition text.
							String conditionCode = WeatherIconMapper
									.stripDayNight(weather.weather.current.condition);
							views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(conditionCode));
							views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(conditionCode));

							
							int icon = 0;
							String iID = weather.weather.current.condition;
							Place place = new Place(
									weather.latitude, weather.longitude);
							// The current-conditions icon comes from the raw condition code and
							// the location's coordinates. "void" fills the three string arguments
							// that the hourly icons fill with sunrise, sunset and the hour's time.
							icon = WeatherIconMapper.getIconResId(iID, place, WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", true);
							// Icon set 0 shows the icon in img_weather and hides img_weather_dark.
							// Any other set uses the dark view, so exactly one of the two is
							// visible.
							if (Prefs.getThemeIconSet() == 0) {
								views.setViewVisibility(
										R.id.img_weather,
										View.VISIBLE);
								views.setViewVisibility(
										R.id.img_weather_dark,
										View.GONE);
								views.setImageViewResource(
										R.id.img_weather, icon);
							} else {
								views.setViewVisibility(
										R.id.img_weather, View.GONE);
								views.setViewVisibility(
										R.id.img_weather_dark,
										View.VISIBLE);
								views.setImageViewResource(
										R.id.img_weather_dark,
										icon);
							}

							// Temp
							views.setTextViewText(R.id.w_temp,
									WeatherFormatter.formatTemperature(weather.weather.current));
							views.setTextViewText(R.id.w_temp_s,
									WeatherFormatter.formatTemperature(weather.weather.current));

							// Feels Like
							views.setTextViewText(R.id.w_feels_like, context
									.getString(R.string.feel_like)
									+ " "
									+ WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
							views.setTextViewText(R.id.w_feels_like_s, context
									.getString(R.string.feel_like)
									+ " "
									+ WeatherFormatter.formatTemperatureSecondary(weather.weather.current));

							// Low/High
							try {
								views.setTextViewText(R.id.w_low_high,
										WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
								views.setTextViewText(R.id.w_low_high_s,
										WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
							} catch (Exception ex) {
								views.setTextViewText(R.id.w_low_high, "");
								views.setTextViewText(R.id.w_low_high_s, "");
							}

							// Updated at
							Date updateDate = TimeFormatter.parseDate(weather.lastUpdate,
									"yyyy/MM/dd HH:mm");
							String updateTime = TimeFormatter.formatTime(
									updateDate, Prefs.shouldRemoveHourZero());
							if (AppUtils.isRtlLanguage()) {
								updateTime = TimeFormatter.formatTimeParsedLocale(Locale
										.getDefault(), updateTime, Prefs.shouldRemoveHourZero());
							}
							updateTime = TimeFormatter
									.formatDateWithZone(
											updateDate,
											"MMM dd ", TimeZone.getDefault(),
											Prefs.shouldRemoveHourZero())
									+ " " + updateTime;
							views.setTextViewText(R.id.w_update_date,
									updateTime);
							views.setTextViewText(R.id.w_update_date_s,
									updateTime);

							// Wind
							String windString = "";
							String w = context.getString(R.string.wind) + ": ";
							if (weather.weather.current.wind != null)
								windString = WeatherFormatter.formatWind(weather.weather.current.wind, false);

							views.setTextViewText(R.id.w_wind, w
									+ windString);
							views.setTextViewText(R.id.w_wind_s, w
									+ windString);

							// show date
							if (Prefs.shouldShowDate()) {
								views.setViewVisibility(
										R.id.w_update_date_f, View.VISIBLE);
							} else {
								views.setViewVisibility(
										R.id.w_update_date_f, View.GONE);
							}

							// show wind
							if (Prefs.shouldShowWind()) {
								views.setViewVisibility(R.id.w_wind_f,
										View.VISIBLE);
							} else {
								views.setViewVisibility(R.id.w_wind_f,
										View.GONE);
							}

							// The five-slot strip has three modes, checked in order. Hourly
							// forecast wins over moon phase, and the daily forecast is used when
							// both are off.
							if (Prefs.shouldShowHourlyForecast()) {
								// Hourly forecasts are fetched only in this mode and kept in the
								// shared field.
								hourlyForecasts = widgetStore.getHourForecasts(weather.id);

								// Each try block fills slots in order and stops at the first
								// missing entry. With three hourly entries, slots 1 to 3 get text
								// and slots 4 and 5 keep the layout's content. The main and _s
								// views use separate blocks, so a failure in one set does not skip
								// the other.
								try {
									views.setTextViewText(
											R.id.w_hilow_1,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
									views.setTextViewText(
											R.id.w_hilow_2,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
									views.setTextViewText(
											R.id.w_hilow_3,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
									views.setTextViewText(
											R.id.w_hilow_4,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
									views.setTextViewText(
											R.id.w_hilow_5,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
								} catch (Exception ex) {
								}
								try {
									views.setTextViewText(
											R.id.w_hilow_1_s,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
									views.setTextViewText(
											R.id.w_hilow_2_s,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
									views.setTextViewText(
											R.id.w_hilow_3_s,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
									views.setTextViewText(
											R.id.w_hilow_4_s,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
									views.setTextViewText(
											R.id.w_hilow_5_s,
											WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
								} catch (Exception ex) {
								}

								// Hour labels come from each entry's time split on "T".
								// Right-to-left languages use the locale-aware variant with the
								// default locale.
								try {
									if (AppUtils.isRtlLanguage()) {
										views.setTextViewText(
												R.id.w_day_1,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(0).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_2,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(1).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_3,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(2).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_4,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(3).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_5,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(4).time,
														"T",
														Prefs.shouldRemoveHourZero()));
									} else {
										views.setTextViewText(
												R.id.w_day_1,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(0).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_2,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(1).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_3,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(2).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_4,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(3).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_5,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(4).time,
														"T",
														Prefs.shouldRemoveHourZero()));
									}
								} catch (Exception ex) {
								}
								
								try {
									if (AppUtils.isRtlLanguage()) {
										views.setTextViewText(
												R.id.w_day_1_s,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(0).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_2_s,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(1).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_3_s,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(2).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_4_s,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(3).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_5_s,
												TimeFormatter.formatTimeSplitLocale(
														Locale
																.getDefault(),
														hourlyForecasts.get(4).time,
														"T",
														Prefs.shouldRemoveHourZero()));
									} else {
										views.setTextViewText(
												R.id.w_day_1_s,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(0).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_2_s,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(1).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_3_s,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(2).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_4_s,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(3).time,
														"T",
														Prefs.shouldRemoveHourZero()));
										views.setTextViewText(
												R.id.w_day_5_s,
												TimeFormatter.formatTimeAfterSplit(
														hourlyForecasts.get(4).time,
														"T",
														Prefs.shouldRemoveHourZero()));
									}
								} catch (Exception ex) {
								}

								// icons
								icon = 0;
								int icon2 = 0;
								int icon3 = 0;
								int icon4 = 0;
								int icon5 = 0;
								try {
									// Hourly icons get the current sunrise, the current sunset and
									// the hour's time; the daily and current icons pass "void" in
									// those positions.
									icon = WeatherIconMapper.getIconResId(hourlyForecasts.get(0).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, 
											Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset, hourlyForecasts.get(0).time, true);
									icon2 = WeatherIconMapper.getIconResId(hourlyForecasts.get(1).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, 
											Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset, hourlyForecasts.get(1).time, true);
									icon3 = WeatherIconMapper.getIconResId(hourlyForecasts.get(2).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, 
											Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset, hourlyForecasts.get(2).time, true);
									icon4 = WeatherIconMapper.getIconResId(hourlyForecasts.get(3).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, 
											Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset, hourlyForecasts.get(3).time, true);
									icon5 = WeatherIconMapper.getIconResId(hourlyForecasts.get(4).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST, 
											Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset, hourlyForecasts.get(4).time, true);
								} catch (Exception ex) {
								}
								try {
									// icons
									views.setImageViewResource(R.id.img_icon_1,
											icon);
									views.setImageViewResource(R.id.img_icon_2,
											icon2);
									views.setImageViewResource(R.id.img_icon_3,
											icon3);
									views.setImageViewResource(R.id.img_icon_4,
											icon4);
									views.setImageViewResource(R.id.img_icon_5,
											icon5);
								} catch (Exception ex) {
								}

							} else if (Prefs.shouldShowMoonPhase()) {
								try {
									views.setTextViewText(
											R.id.w_day_1,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(0).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_2,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(1).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_3,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(2).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_4,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(3).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_5,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(4).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
								} catch (Exception ex) {
								}
								try {
									views.setTextViewText(
											R.id.w_day_1_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(0).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_2_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(1).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_3_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(2).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_4_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(3).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
									views.setTextViewText(
											R.id.w_day_5_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(4).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(Locale
															.getDefault()));
								} catch (Exception ex) {
								}

								// For each of the first five daily forecasts, the "yyyy-MM-dd"
								// date is parsed and set on a Calendar, whose zone is then changed
								// to the chosen zone, and the Calendar is passed to MoonInfo. The
								// phase icon fills the icon slot and the illumination percent with
								// "%" fills both temperature texts. Changing the zone after
								// setTime keeps the same instant and only changes how its fields
								// are read. One try covers all five days, so a missing day stops
								// the rest.
								try {
									Date timeDate = TimeFormatter.parseDate(
											dailyForecasts.get(0).date, "yyyy-MM-dd");
									Calendar calender = Calendar.getInstance();
									calender.setTime(timeDate);
									calender.setTimeZone(gmtCal);
									MoonInfo getMoonphase = new MoonInfo(calender);
									int moonRes = (int) getMoonphase
											.moonPhaseIconId();
									String moon = String
											.valueOf(getMoonphase
													.illuminationPercent())
											+ "%";

									views.setImageViewResource(R.id.img_icon_1,
											moonRes);
									views.setTextViewText(R.id.w_hilow_1, moon);
									views.setTextViewText(R.id.w_hilow_1_s,
											moon);

									timeDate = TimeFormatter.parseDate(
											dailyForecasts.get(1).date, "yyyy-MM-dd");
									calender = Calendar.getInstance();
									calender.setTime(timeDate);
									calender.setTimeZone(gmtCal);
									getMoonphase = new MoonInfo(calender);
									moonRes = (int) getMoonphase.moonPhaseIconId();
									moon = String.valueOf(getMoonphase
											.illuminationPercent())
											+ "%";

									views.setImageViewResource(R.id.img_icon_2,
											moonRes);
									views.setTextViewText(R.id.w_hilow_2, moon);
									views.setTextViewText(R.id.w_hilow_2_s,
											moon);

									timeDate = TimeFormatter.parseDate(
											dailyForecasts.get(2).date, "yyyy-MM-dd");
									calender = Calendar.getInstance();
									calender.setTime(timeDate);
									calender.setTimeZone(gmtCal);
									getMoonphase = new MoonInfo(calender);
									moonRes = (int) getMoonphase.moonPhaseIconId();
									moon = String.valueOf(getMoonphase
											.illuminationPercent())
											+ "%";

									views.setImageViewResource(R.id.img_icon_3,
											moonRes);
									views.setTextViewText(R.id.w_hilow_3, moon);
									views.setTextViewText(R.id.w_hilow_3_s,
											moon);

									timeDate = TimeFormatter.parseDate(
											dailyForecasts.get(3).date, "yyyy-MM-dd");
									calender = Calendar.getInstance();
									calender.setTime(timeDate);
									calender.setTimeZone(gmtCal);
									getMoonphase = new MoonInfo(calender);
									moonRes = (int) getMoonphase.moonPhaseIconId();
									moon = String.valueOf(getMoonphase
											.illuminationPercent())
											+ "%";

									views.setImageViewResource(R.id.img_icon_4,
											moonRes);
									views.setTextViewText(R.id.w_hilow_4, moon);
									views.setTextViewText(R.id.w_hilow_4_s,
											moon);

									timeDate = TimeFormatter.parseDate(
											dailyForecasts.get(4).date, "yyyy-MM-dd");
									calender = Calendar.getInstance();
									calender.setTime(timeDate);
									calender.setTimeZone(gmtCal);
									getMoonphase = new MoonInfo(calender);
									moonRes = (int) getMoonphase.moonPhaseIconId();
									moon = String.valueOf(getMoonphase
											.illuminationPercent())
											+ "%";

									views.setImageViewResource(R.id.img_icon_5,
											moonRes);
									views.setTextViewText(R.id.w_hilow_5, moon);
									views.setTextViewText(R.id.w_hilow_5_s,
											moon);
								} catch (Exception ex) {
								}

							} else {
								try {
									views.setTextViewText(R.id.w_hilow_1,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
									views.setTextViewText(R.id.w_hilow_2,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
									views.setTextViewText(R.id.w_hilow_3,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
									views.setTextViewText(R.id.w_hilow_4,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
									views.setTextViewText(R.id.w_hilow_5,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
								} catch (Exception ex) {
								}
								
								try {
									views.setTextViewText(R.id.w_hilow_1_s,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
									views.setTextViewText(R.id.w_hilow_2_s,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
									views.setTextViewText(R.id.w_hilow_3_s,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
									views.setTextViewText(R.id.w_hilow_4_s,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
									views.setTextViewText(R.id.w_hilow_5_s,
											WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
								} catch (Exception ex) {
								}
								

								try {
									views.setTextViewText(
											R.id.w_day_1,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(0).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_2,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(1).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_3,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(2).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_4,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(3).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_5,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(4).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
								} catch (Exception ex) {
								}
								
								try {
									views.setTextViewText(
											R.id.w_day_1_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(0).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_2_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(1).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_3_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(2).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_4_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(3).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
									views.setTextViewText(
											R.id.w_day_5_s,
											ResourceLookup.getLocalizedString(
													dailyForecasts.get(4).dayName
															.toLowerCase(Locale
																	.getDefault()))
													.toUpperCase(
															Locale.getDefault()));
								} catch (Exception ex) {
								}
								

								// icons
								icon = 0;
								int icon2 = 0;
								int icon3 = 0;
								int icon4 = 0;
								int icon5 = 0;
								try {
									icon = WeatherIconMapper.getIconResId(dailyForecasts.get(0).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, 
										Prefs.getWeatherProvider(), "void", "void", "void", true);
									icon2 = WeatherIconMapper.getIconResId(dailyForecasts.get(1).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, 
										Prefs.getWeatherProvider(), "void", "void", "void", true);
									icon3 = WeatherIconMapper.getIconResId(dailyForecasts.get(2).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, 
										Prefs.getWeatherProvider(), "void", "void", "void", true);
									icon4 = WeatherIconMapper.getIconResId(dailyForecasts.get(3).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, 
										Prefs.getWeatherProvider(), "void", "void", "void", true);
									icon5 = WeatherIconMapper.getIconResId(dailyForecasts.get(4).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST, 
										Prefs.getWeatherProvider(), "void", "void", "void", true);
								} catch (Exception ex) {
								
								}
								try {
									// icons
									views.setImageViewResource(R.id.img_icon_1,
											icon);
									views.setImageViewResource(R.id.img_icon_2,
											icon2);
									views.setImageViewResource(R.id.img_icon_3,
											icon3);
									views.setImageViewResource(R.id.img_icon_4,
											icon4);
									views.setImageViewResource(R.id.img_icon_5,
											icon5);
								} catch (Exception ex) {
								}
							}
						}
					} catch (Exception ex) {
					}
				}

				// Exceptions from the weather block are swallowed by the catch just above, so this
				// step and the intents below still run. With no locations, the index becomes -1
				// before it goes into the app-opening intent.
				if (Prefs.getPrefInt("location_count") == 0) {
					locationIndex = -1;
				}
				// Intent to MainActivity
				intent = new Intent();
				// The app-opening intent carries locationIndex. The widget id serves as request
				// code, and with FLAG_UPDATE_CURRENT each widget gets its own PendingIntent whose
				// extras are replaced on every pass. A tap therefore opens the location that
				// widget currently shows.
				intent.setClass(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("locationIndex", locationIndex);
				PendingIntent pendingIntent3 = PendingIntent.getActivity(
						context, appWidgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// The weather area, the middle area and the new middle area all open the app.
				views.setOnClickPendingIntent(R.id.w_weather_layout,
						pendingIntent3);
				views.setOnClickPendingIntent(R.id.w_mid_layout,
						pendingIntent3);
				views.setOnClickPendingIntent(R.id.w_mid_layout_new,
						pendingIntent3);

				// rotate city
				Intent widgetUpdate = new Intent();
				// The rotate-city broadcast targets this provider explicitly and carries the
				// widget id, which onReceive requires before rotating. Using the id as request
				// code keeps each widget's broadcast separate.
				widgetUpdate.setClass(context, WidgetWeather5x3LCFct.class);
				widgetUpdate.setAction(AppUtils.rotateCityAction);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				PendingIntent newPending = PendingIntent.getBroadcast(context,
						appWidgetId, widgetUpdate,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// Tapping the city opens the app only when exactly one location exists. With zero
				// or several locations, the tap sends the rotate broadcast.
				if (Prefs.getPrefInt("location_count") == 1) {
					views.setOnClickPendingIntent(R.id.w_city, pendingIntent3);
				} else {
					views.setOnClickPendingIntent(R.id.w_city, newPending);
				}
			} catch (Exception ex) {
			}
			// Runs for each id, even after a swallowed exception, and pushes whatever this clone
			// holds.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		// Recycling waits until every id has been pushed.
		recycleBitmaps();
	}

	/**
	 * Colors the main text views with the chosen text color; setSecondaryTextColor covers the
	 * matching _s views.
	 */
	private static void setPrimaryTextColor(RemoteViews views, int textColor) {
		views.setTextColor(R.id.w_city, textColor);
		views.setTextColor(R.id.w_cond, textColor);
		views.setTextColor(R.id.w_temp, textColor);
		views.setTextColor(R.id.w_low_high, textColor);
		views.setTextColor(R.id.w_alarm, textColor);
		views.setTextColor(R.id.w_battery, textColor);
		views.setTextColor(R.id.w_update_date, textColor);
		views.setTextColor(R.id.w_wind, textColor);
		views.setTextColor(R.id.w_feels_like, textColor);
		views.setTextColor(R.id.w_day_1, textColor);
		views.setTextColor(R.id.w_hilow_1, textColor);
		views.setTextColor(R.id.w_day_2, textColor);
		views.setTextColor(R.id.w_hilow_2, textColor);
		views.setTextColor(R.id.w_day_3, textColor);
		views.setTextColor(R.id.w_hilow_3, textColor);
		views.setTextColor(R.id.w_day_4, textColor);
		views.setTextColor(R.id.w_hilow_4, textColor);
		views.setTextColor(R.id.w_day_5, textColor);
		views.setTextColor(R.id.w_hilow_5, textColor);
	}

	/**
	 * Recycles and clears whichever of the clock, date, battery and alarm bitmaps are still
	 * referenced, then asks the runtime to collect garbage. Any exception is ignored. Because the
	 * fields are null afterwards, a second call skips bitmaps already recycled.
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
		} catch (Exception ex) {
		}
	}

	/**
	 * Applies one color to each _s counterpart of the views colored by setPrimaryTextColor;
	 * updateWidgets passes the shadow color here.
	 */
	private static void setSecondaryTextColor(RemoteViews views, int textColor) {
		views.setTextColor(R.id.w_city_s, textColor);
		views.setTextColor(R.id.w_cond_s, textColor);
		views.setTextColor(R.id.w_temp_s, textColor);
		views.setTextColor(R.id.w_low_high_s, textColor);
		views.setTextColor(R.id.w_alarm_s, textColor);
		views.setTextColor(R.id.w_battery_s, textColor);
		views.setTextColor(R.id.w_update_date_s, textColor);
		views.setTextColor(R.id.w_wind_s, textColor);
		views.setTextColor(R.id.w_feels_like_s, textColor);
		views.setTextColor(R.id.w_day_1_s, textColor);
		views.setTextColor(R.id.w_hilow_1_s, textColor);
		views.setTextColor(R.id.w_day_2_s, textColor);
		views.setTextColor(R.id.w_hilow_2_s, textColor);
		views.setTextColor(R.id.w_day_3_s, textColor);
		views.setTextColor(R.id.w_hilow_3_s, textColor);
		views.setTextColor(R.id.w_day_4_s, textColor);
		views.setTextColor(R.id.w_hilow_4_s, textColor);
		views.setTextColor(R.id.w_day_5_s, textColor);
		views.setTextColor(R.id.w_hilow_5_s, textColor);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// AppWidgetProvider.onReceive dispatches the standard widget actions. An
		// ACTION_APPWIDGET_UPDATE therefore runs onUpdate here and then gets a second redraw from
		// the runnable posted below.
		super.onReceive(context, intent);
		initHelpers();
		// An update, time-change or user-present broadcast redraws every instance of this widget.
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

			// On an update with no saved locations, the enforce-update broadcast is sent before
			// the redraw is posted.
			if (Prefs.getPrefInt("location_count") == 0 && intent
					.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));
			}

			// Post the widget update to the handler
			handler.post(new Runnable() {
				public final void run() {
					try {
						ComponentName thisWidget = new ComponentName(context,
								WidgetWeather5x3LCFct.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(thisWidget);
						if (appWidgetIds.length == 0) {
							return;
						}

						// Build the widget update
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception ex) {
					}
				}
			});
		}

		// The wakeup action starts the same full redraw.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {
				public final void run() {
					try {
						ComponentName thisWidget = new ComponentName(context,
								WidgetWeather5x3LCFct.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(thisWidget);
						if (appWidgetIds.length == 0) {
							return;
						}

						// Build the widget update
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception ex) {
					}
				}
			});
		}

		// Rotation needs the widget id extra; without it this branch does nothing.
		if (intent.getAction().equals(AppUtils.rotateCityAction)
				&& intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			final int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

			handler.post(new Runnable() {
				public final void run() {
					// Do the widget update here in a handler

					// Set widget header info from rotate city
					TimeRange widget = widgetStore.getWidgetInstance(appWidgetId);
					// The index moves up by one and wraps after the last location, so with three
					// locations the sequence is 0, 1, 2, 0. A count of 0 or 1 keeps it at 0. The
					// new value is stored with updateWidgetInstance before the redraw reads it.
					locationIndex = 0;

					int locationCount = Prefs.getPrefInt("location_count");

					if(widget != null){
						locationIndex = widget.endMinutes;

						if (locationIndex >= locationCount - 1) {
							locationIndex = 0;
						} else {
							locationIndex += 1;
						}
						widget.endMinutes = locationIndex;
						WeatherRepository.updateWidgetInstance(widget);
					}
					else{
						// A widget with no record yet is taken to be on location 0, so its new
						// record starts at 1. With a single location, updateWidgets then clamps
						// that back to 0.
						widget = new TimeRange();
						widget.endMinutes = 1;
						widget.startMinutes = appWidgetId;
						WeatherRepository.createWidgetInstance(widget);					
					}

					try {
						ComponentName thisWidget = new ComponentName(context,
								WidgetWeather5x3LCFct.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(thisWidget);
						if (appWidgetIds.length == 0) {
							return;
						}

						// All instances are redrawn, each reading its own record, so the other
						// widgets keep their stored index.
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception ex) {
					}
				}
			});
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			// Updates the ids the system passed, directly on the calling thread. Exceptions are
			// swallowed so super.onUpdate still runs.
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception ex) {
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
