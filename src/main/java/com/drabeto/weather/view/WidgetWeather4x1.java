/*
 * Renders a one-row home-screen widget showing one saved location's date and time, city,
 * condition, current temperature and icon, plus five slots filled with hourly forecasts, moon
 * phases or daily forecasts, depending on preferences. Update, time-set, user-present, wakeup and
 * city-rotation broadcasts each post a job to a Handler, which finds every placed instance of this
 * provider and calls updateWidgets. updateWidgets styles one RemoteViews template, clones it for
 * each widget, and fills the clone from WeatherRepository data for the location index stored in
 * that widget's TimeRange record. It then wires tap intents and pushes the views through
 * AppWidgetManager. Tapping the city or today's icon sends the rotate broadcast back here, which
 * advances the stored index and redraws every instance.
 */
package com.drabeto.weather.view;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
 * Its fields carry state between onReceive, the posted Runnables and updateWidgets; most of them
 * are overwritten for each widget id inside the update loop.
 */
public class WidgetWeather4x1 extends AppWidgetProvider {

	/**
	 * Set lazily by initHelpers together with the helper fields below it; none is created in a
	 * constructor.
	 */
	private Prefs settings;
	private BitmapUtils bitmapUtils;
	private WeatherRepository locations;
	private WeatherIconMapper iconResolver;
	/**
	 * Created on the thread that first calls initHelpers and bound to that thread's Looper, so
	 * posted updates run on that thread later, after onReceive has returned.
	 */
	private Handler handler;
	private ResourceLookup textFormatter;
	/**
	 * Holds the style template first and then, during the loop, the clone being filled for the
	 * current widget id; only the last assignment before updateAppWidget is what gets shown.
	 */
	private RemoteViews views = null;
	/**
	 * Per-widget data, replaced on every loop iteration; the forecast lists are read by position 0
	 * to 4 for the five slots.
	 */
	private CityWeather currentWeather;
	private List<DailyForecast> dailyForecasts;
	private List<HourlyForecast> hourlyForecasts;
	/**
	 * The location index of the widget being built; the click intent reads it after the data
	 * section, and it is set to -1 when no locations exist.
	 */
	private int selectedIndex = 0;

	/**
	 * Each field is created only if still null, so repeated calls are cheap; both onReceive and
	 * updateWidgets call it because either can be the first entry point on a fresh provider
	 * instance.
	 */
	private void initHelpers() {
		if (settings == null)
			settings = Prefs.getInstance();
		if (bitmapUtils == null)
			bitmapUtils = new BitmapUtils();
		if (locations == null)
			locations = new WeatherRepository();
		if (iconResolver == null)
			iconResolver = new WeatherIconMapper();
		if (handler == null)
			handler = new Handler();
		if (textFormatter == null)
			textFormatter = new ResourceLookup();
	}

	/**
	 * Builds one styled template, then for every id clones it, resolves that widget's location
	 * index, fills texts and icons, attaches tap intents and pushes the result. Any failure while
	 * filling data is swallowed, so a widget is still pushed with whatever was set before the
	 * failure, plus its click handlers.
	 */
	private void updateWidgets(Context context, int[] appWidgetIds,
			AppWidgetManager appWidgetManager) {
		initHelpers();

		// When the shadow preference is off, shadowColor stays 0, which as an Android ARGB color
		// int is fully transparent, so the _s shadow copies of every text become invisible.
		int textColor = Prefs.getTextColor();
        int shadowColor = 0;
        if (Prefs.shouldEnableTextShadow())
            shadowColor = Prefs.getTextShadowColor();

		// The fixed-height preference selects between two layouts that must share the same view
		// ids, because every call below addresses both through the same R.id constants.
		views = Prefs.isFixedWidgetHeight() ? new RemoteViews(context.getPackageName(), R.layout.widget_nx1_fixed) :
				new RemoteViews(context.getPackageName(), R.layout.widget_nx1);

		// Styles 0 to 5 differ only in the TopView background, whether sep_line or sep_line_4
		// shows, and the w_mid_layout background; any other value leaves the layout's own defaults
		// untouched.
		switch (Prefs.getPrefInt("widget_style")) {
		case 0: // no background
			views.setInt(R.id.TopView, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 1: // style 1
			views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
			break;
		case 2: // style 2
			views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 3: // style 3
			views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 4: // style 4
			views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
			break;
		// The custom style sets a plain background color from preferences instead of a drawable
		// and does not reset TopView's background resource first.
		case 5: // custom style
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
			break;
		default:
			break;
		}

		// Colors go onto the template before cloning, so every widget inherits them; _s ids get
		// the shadow color and the plain ids the text color.
		setPrimaryTextColor(views, textColor);
        setSecondaryTextColor(views, shadowColor);

		// Each widget starts from the shared style setup, never from another widget's texts and
		// icons.
		RemoteViews baseViews = views;
		for (int appWidgetId : appWidgetIds) {
			views = baseViews.clone();

			// The TimeRange record keyed by widget id keeps the shown location index in endMinutes
			// and the widget id in startMinutes.
			TimeRange widget = locations.getWidgetInstance(appWidgetId);
			if (widget != null) {
				selectedIndex = widget.endMinutes;
				// A stored index past the last location, for example 3 when location_count is 3,
				// is reset to 0 in the record held in memory; the repository is not called here.
				if (selectedIndex > Prefs.getPrefInt("location_count") - 1) {
					selectedIndex = 0;
					widget.endMinutes = selectedIndex;
				}
			} else {
				selectedIndex = 0;
				widget = new TimeRange();
				widget.endMinutes = 0;
				widget.startMinutes = appWidgetId;
				WeatherRepository.createWidgetInstance(widget);
			}

			// With no saved locations the whole data section is skipped, leaving the layout's
			// default texts, and only the click intents below are set.
			if (Prefs.getPrefInt("location_count") > 0) {

				try {
					currentWeather = locations
							.getLocationByIndex(selectedIndex);

					// The device time zone is used for index 0 or when local time is turned off;
					// other locations use a zone built from their rawOffset and dstOffset strings.
					TimeZone tz = TimeZone.getDefault();
					String timezone = currentWeather.weather.current.rawOffset;
					String offset = currentWeather.weather.current.dstOffset;
					if (selectedIndex > 0 && Prefs.shouldDisplayLocaltime())
						tz = TimeZoneUtils.getTimeZone(timezone, offset);

					String time = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tz);
					// With AM/PM hidden, " AM" and " PM" including the leading space are removed,
					// so "7:05 PM" becomes "7:05".
					if (!Prefs.shouldShowAmPm())
						time = time.replace(" AM", "").replace(" PM", "");

					// For right-to-left languages the already formatted time string is passed back
					// through TimeFormatter with the default Locale.
					if (AppUtils.isRtlLanguage())
						time = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), time, Prefs.shouldRemoveHourZero());

					// The date line combines the formatted date, a space and the time, and the
					// same string goes to both the plain and the shadow views.
					String date = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), tz, Prefs.shouldRemoveHourZero())
							+ " " + time;

					// today
					views.setTextViewText(R.id.w_date, date);
					views.setTextViewText(R.id.w_date_s, date);
					views.setTextViewText(R.id.w_city, currentWeather.name);
					views.setTextViewText(R.id.w_city_s, currentWeather.name);
					// The day/night suffix handling of WeatherIconMapper is applied to the
					// condition code before it is used as a key for the localized condition text.
					String status = WeatherIconMapper.stripDayNight(currentWeather.weather.current.condition);
					views.setTextViewText(R.id.w_cond,
							ResourceLookup.getLocalizedString(status));
					views.setTextViewText(R.id.w_cond_s,
							ResourceLookup.getLocalizedString(status));
					int resId = 0;

					String conditionCode = currentWeather.weather.current.condition;
					Place place = new Place(currentWeather.latitude, currentWeather.longitude);
					// The current-condition icon passes the literal "void" for the three time
					// arguments, while the hourly icons pass sunrise, sunset and the hour's time
					// instead.
					final int iconId = WeatherIconMapper.getIconResId(conditionCode, place, WeatherIconMapper.ForecastType.CURRENT,
							Prefs.getWeatherProvider(), "void", "void", "void", true);
					resId = iconId;

					views.setImageViewResource(R.id.img_icon_today, resId);
					views.setTextViewText(R.id.w_temp,
							WeatherFormatter.formatTemperature(
									currentWeather.weather.current));
					views.setTextViewText(R.id.w_temp_s,
							WeatherFormatter.formatTemperature(
									currentWeather.weather.current));

					int id = 0;

					// Daily forecasts are loaded in every mode; they feed the day names and icons
					// in the daily branch and the names and dates in the moon branch, but are not
					// read by the hourly branch.
					dailyForecasts = locations
							.getDayForecasts(currentWeather.id);

					// Exactly one mode fills the five slots: hourly wins when both hourly and moon
					// preferences are on, and daily forecasts are the fallback when neither is.
					if (Prefs.shouldShowHourlyForecast()) {

						// hourly

						hourlyForecasts = locations
								.getHourForecasts(currentWeather.id);
						// Each group of five sits in its own try, so a list shorter than five
						// fills the slots before the missing index, leaves the rest at their
						// previous content, and still lets the following groups run.
						try {
							views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
						} catch (Exception e) {
						}
						try {
							views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
						} catch (Exception e) {
						}
						// Hour labels are built from each forecast's time string with "T" as the
						// separator argument; RTL languages use the locale-aware variant with the
						// default Locale.
						try {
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
						} catch (Exception e) {
						}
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
						} catch (Exception e) {
						}

						// after the first failing icon, the remaining ones stay 0
						int id2 = 0; int id3 = 0; int id4 = 0; int id5 = 0;
						// Hourly icons use HOUR_FORECAST with the current sunrise and sunset and
						// each hour's own time, so the mapper receives what it needs to tell day
						// from night per slot.
						try {
							id = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(0).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(), currentWeather.weather.current.sunrise,
									currentWeather.weather.current.sunset,
									hourlyForecasts.get(0).time, true);
							id2 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(1).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(), currentWeather.weather.current.sunrise,
									currentWeather.weather.current.sunset,
									hourlyForecasts.get(1).time, true);
							id3 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(2).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(), currentWeather.weather.current.sunrise,
									currentWeather.weather.current.sunset,
									hourlyForecasts.get(2).time, true);
							id4 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(3).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(), currentWeather.weather.current.sunrise,
									currentWeather.weather.current.sunset,
									hourlyForecasts.get(3).time, true);
							id5 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(4).condition, place, WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(), currentWeather.weather.current.sunrise,
									currentWeather.weather.current.sunset,
									hourlyForecasts.get(4).time, true);
						} catch (Exception e) {
						}

						// All five image views are set even when lookups failed, so slots after a
						// failure receive resource id 0.
						views.setImageViewResource(R.id.img_icon_1, id);
						views.setImageViewResource(R.id.img_icon_2, id2);
						views.setImageViewResource(R.id.img_icon_3, id3);
						views.setImageViewResource(R.id.img_icon_4, id4);
						views.setImageViewResource(R.id.img_icon_5, id5);
					} else if (Prefs.shouldShowMoonPhase()) {
						// moon phase
						try {
							// Day names are lowercased to form the lookup key, and the localized
							// result is uppercased for display, for example "Monday" to key
							// "monday" to the uppercased translated text.
							views.setTextViewText(R.id.w_day_1,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(0).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_2,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(1).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_3,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(2).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_4,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(3).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_5,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(4).dayName
													.toLowerCase()).toUpperCase());
						} catch (Exception e) {
						}
						try {
							views.setTextViewText(R.id.w_day_1_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(0).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_2_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(1).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_3_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(2).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_4_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(3).dayName
													.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_5_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(4).dayName
													.toLowerCase()).toUpperCase());
						} catch (Exception e) {
						}
						// Unlike the other groups, the five moon slots are not wrapped
						// individually: a missing daily entry or an unparsable date throws to the
						// outer catch, which skips everything left in the data section but still
						// reaches the click intents.
						String dateFormat = "yyyy-MM-dd";
						Date dt = TimeFormatter.parseDate(dailyForecasts.get(0).date, dateFormat);
						Calendar calendar = Calendar.getInstance();
						// setTime fixes the instant first; setTimeZone then keeps that instant and
						// only changes the zone its calendar fields are read in, so the phase is
						// computed for the location's zone.
						calendar.setTime(dt);
						calendar.setTimeZone(tz);

						MoonInfo moon = new MoonInfo(calendar);
						int moon_phase = (int) moon.moonPhaseIconId();
						// The percentage is the illumination value with "%" appended, for example
						// 73 becomes "73%".
						String percent = String.valueOf(moon.illuminationPercent() + "%");

						views.setImageViewResource(R.id.img_icon_1, moon_phase);
						views.setTextViewText(R.id.w_hilow_1, percent);
						views.setTextViewText(R.id.w_hilow_1_s, percent);

						dt = TimeFormatter.parseDate(dailyForecasts.get(1).date, dateFormat);
						calendar = Calendar.getInstance();
						calendar.setTime(dt);
						calendar.setTimeZone(tz);

						moon = new MoonInfo(calendar);
						moon_phase = (int) moon.moonPhaseIconId();
						percent = String.valueOf(moon.illuminationPercent() + "%");

						views.setImageViewResource(R.id.img_icon_2, moon_phase);
						views.setTextViewText(R.id.w_hilow_2, percent);
						views.setTextViewText(R.id.w_hilow_2_s, percent);

						dt = TimeFormatter.parseDate(dailyForecasts.get(2).date, dateFormat);
						calendar = Calendar.getInstance();
						calendar.setTime(dt);
						calendar.setTimeZone(tz);

						moon = new MoonInfo(calendar);
						moon_phase = (int) moon.moonPhaseIconId();
						percent = String.valueOf(moon.illuminationPercent() + "%");

						views.setImageViewResource(R.id.img_icon_3, moon_phase);
						views.setTextViewText(R.id.w_hilow_3, percent);
						views.setTextViewText(R.id.w_hilow_3_s, percent);

						dt = TimeFormatter.parseDate(dailyForecasts.get(3).date, dateFormat);
						calendar = Calendar.getInstance();
						calendar.setTime(dt);
						calendar.setTimeZone(tz);

						moon = new MoonInfo(calendar);
						moon_phase = (int) moon.moonPhaseIconId();
						percent = String.valueOf(moon.illuminationPercent() + "%");

						views.setImageViewResource(R.id.img_icon_4, moon_phase);
						views.setTextViewText(R.id.w_hilow_4, percent);
						views.setTextViewText(R.id.w_hilow_4_s, percent);

						dt = TimeFormatter.parseDate(dailyForecasts.get(4).date, dateFormat);
						calendar = Calendar.getInstance();
						calendar.setTime(dt);
						calendar.setTimeZone(tz);

						moon = new MoonInfo(calendar);
						moon_phase = (int) moon.moonPhaseIconId();
						percent = String.valueOf(moon.illuminationPercent() + "%");

						views.setImageViewResource(R.id.img_icon_5, moon_phase);
						views.setTextViewText(R.id.w_hilow_5, percent);
						views.setTextViewText(R.id.w_hilow_5_s, percent);
					} else {
						// Daily mode shows the formatted temperature range, localized day name and
						// DAY_FORECAST icon for the first five daily entries.
						try {
							views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
						} catch (Exception e) {
						}
						try {
							views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
						} catch (Exception e) {
						}
						try {
							views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase()).toUpperCase());
						} catch (Exception e) {
						}
						try {
							views.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase()).toUpperCase());
							views.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase()).toUpperCase());
						} catch (Exception e) {
						}

						// after the first failing icon, the remaining ones stay 0
						int id2 = 0; int id3 = 0; int id4 = 0; int id5 = 0;
						// Daily icons pass "void" for all three time arguments, like the
						// current-condition icon.
						try {
							id = WeatherIconMapper.getIconResId(
									dailyForecasts.get(0).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							id2 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(1).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							id3 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(2).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							id4 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(3).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							id5 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(4).condition, place, WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
						} catch (Exception e) {
						}

						views.setImageViewResource(R.id.img_icon_1, id);
						views.setImageViewResource(R.id.img_icon_2, id2);
						views.setImageViewResource(R.id.img_icon_3, id3);
						views.setImageViewResource(R.id.img_icon_4, id4);
						views.setImageViewResource(R.id.img_icon_5, id5);
					}
				} catch (Exception ignored) {
				}
			}

			// Click wiring runs even when the data section failed or was skipped, so every widget
			// stays tappable.
			try {
				// With no locations the activity receives index -1 rather than the stale 0 left
				// from the resolution step.
				if (Prefs.getPrefInt("location_count") == 0)
					selectedIndex = -1;
				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("locationIndex", selectedIndex);
				// Using the widget id as request code keeps a separate PendingIntent per widget,
				// and FLAG_UPDATE_CURRENT refreshes its locationIndex extra on each update instead
				// of reusing the first one.
				PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// w_mid_layout always opens MainActivity at the shown location; CLEAR_TOP and
				// NEW_TASK are needed to start an activity from a widget context.
				views.setOnClickPendingIntent(R.id.w_mid_layout, pending);
				Intent i = new Intent();
				i.setClass(context, WidgetWeather4x1.class);
				i.setAction(AppUtils.rotateCityAction);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// The rotate broadcast targets this provider explicitly and carries the widget id,
				// so onReceive can advance only that widget's record.
				PendingIntent pendingInt = PendingIntent.getBroadcast(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
				// With exactly one location, the city name and today's icon open the app instead
				// of rotating; with zero or several they send the rotate broadcast.
				if (Prefs.getPrefInt("location_count") == 1) {
					views.setOnClickPendingIntent(R.id.w_city, pending);
					views.setOnClickPendingIntent(R.id.img_icon_today, pending);
				} else {
					views.setOnClickPendingIntent(R.id.w_city, pendingInt);
					views.setOnClickPendingIntent(R.id.img_icon_today, pendingInt);
				}

				// w_date_f is shown or removed by the date/time preference; this runs on every
				// update because each clone starts from the template.
				try {
					if (Prefs.shouldShowDateTime())
						views.setViewVisibility(R.id.w_date_f, View.VISIBLE);
					else
						views.setViewVisibility(R.id.w_date_f, View.GONE);
				} catch (Exception ignored) {
				}
			} catch (Exception ignored) {
			}

			// Pushes the fully built clone for this id; it runs even after swallowed failures, so
			// partial content can be shown.
			appWidgetManager.updateAppWidget(appWidgetId, views);

		}
	}
	
	/**
	 * Applies one color to the fourteen plain text views; setSecondaryTextColor mirrors it for the
	 * matching _s shadow views, and any new text slot needs an entry in both.
	 */
	private static void setPrimaryTextColor(final RemoteViews views, final int color) {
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
	}

    private static void setSecondaryTextColor(final RemoteViews views, final int color) {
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
    }

	/**
	 * super.onReceive already dispatches the standard widget update to onUpdate, so an update
	 * broadcast also triggers the posted refresh below; time-set and user-present broadcasts reach
	 * updateWidgets only through this path.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);

		initHelpers();
		
		if (intent.getAction().equals(
				AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
				intent.getAction().equals(
						"android.intent.action.TIME_SET") ||
				intent.getAction().equals(
								"android.intent.action.USER_PRESENT")) {

			// With no saved locations, only the standard update action also sends the app's
			// enforceWidgetUpdateAction broadcast before the redraw is posted.
			if (Prefs.getPrefInt("location_count") == 0)
				if (intent.getAction().equals(
						AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
					context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));
				}
			
			// The redraw is posted rather than run inline; it reads the current list of placed ids
			// and stops early when none exist.
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						ComponentName thisWidget = new ComponentName(context,
								WidgetWeather4x1.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(thisWidget);
						if (appWidgetIds.length == 0)
							return;

						WidgetWeather4x1.this.updateWidgets(context,
								appWidgetIds, appWidgetManager);
					} catch (Exception ignored) {
					}
				}

			});
		}
		
		// The wakeup action triggers the same posted redraw of all instances.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						ComponentName thisWidget = new ComponentName(context,
								WidgetWeather4x1.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(thisWidget);
						if (appWidgetIds.length == 0)
							return;

						WidgetWeather4x1.this.updateWidgets(context,
								appWidgetIds, appWidgetManager);
					} catch (Exception ignored) {
					}
				}

			});
		}

		// Rotation needs the widget id extra; without it the broadcast is ignored, so the 0
		// default of getIntExtra is never used.
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {

				final int appWidgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Runs on the handler thread, reads the widget's stored index, advances it
						// and saves it before redrawing.
						TimeRange widget = WidgetWeather4x1.this.locations
								.getWidgetInstance(appWidgetId);
						int count = Prefs
								.getPrefInt("location_count");
						if (widget != null) {
							int index = widget.endMinutes;
							// The index wraps at location_count: with three locations, 0 goes to
							// 1, 1 to 2, and 2 goes to 3, which wraps to 0.
							index++;
							if (index >= count) {
								index = 0;
							}
							widget.endMinutes = index;
							WidgetWeather4x1.this.locations
									.updateWidgetInstance(widget);
						} else {
							// A widget without a record starts at index 1, so its first tap moves
							// from the default location 0 to the next one; updateWidgets resets it
							// to 0 if that exceeds the location count.
							widget = new TimeRange();
							widget.endMinutes = 1;
							widget.startMinutes = appWidgetId;
							WidgetWeather4x1.this.locations
									.createWidgetInstance(widget);
						}

						try {
							ComponentName thisWidget = new ComponentName(
									context, WidgetWeather4x1.class);
							AppWidgetManager appWidgetManager = AppWidgetManager
									.getInstance(context);
							int[] appWidgetIds = appWidgetManager
									.getAppWidgetIds(thisWidget);
							if (appWidgetIds.length == 0)
								return;

							// All instances are redrawn, not only the rotated one; each reads its
							// own stored index, so the others keep their locations.
							WidgetWeather4x1.this.updateWidgets(context,
									appWidgetIds, appWidgetManager);
						} catch (Exception ignored) {
						}
					}
				});
			}

		} 
	}

	/**
	 * Exceptions from updateWidgets are swallowed so that super.onUpdate is still called.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception ignored) {
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
