/*
 * Draws a home-screen widget for one saved location: current weather, a five-slot strip of hourly
 * forecasts, daily highs and lows or moon phases, and up to two upcoming calendar events. The
 * update, time-change, user-present and wakeup broadcasts all lead to updateWidgets. That method
 * builds one styled and colored base RemoteViews, then fills a clone of it for each widget id and
 * pushes it. Each widget keeps its own location in a TimeRange record held by WeatherRepository,
 * with endMinutes as the location index; a rotate broadcast advances that index, wrapping to 0,
 * and then redraws. Helpers are created lazily by ensureHelpers, which runs at the start of
 * updateWidgets and onReceive, and failures are caught per slot or block so the rest of the widget
 * still gets drawn.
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
import com.drabeto.weather.controller.CalendarReader;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetWeather5x2FctCal extends AppWidgetProvider {
	/**
	 * Built in ensureHelpers with the no-argument constructor, so it is bound to the looper of the
	 * thread that first calls ensureHelpers; onReceive posts its redraws through it, so they run
	 * after onReceive has returned.
	 */
	private Handler handler;
	private Prefs settings;
	/**
	 * Source of saved locations, forecasts and the per-widget TimeRange records. In those records
	 * startMinutes holds the widget id and endMinutes holds the index of the location that widget
	 * shows.
	 */
	private WeatherRepository widgetStore;
	/**
	 * One RemoteViews is built per updateWidgets call, and each widget id in the loop is filled on
	 * its own copy of it, so nothing set for one widget reaches the next.
	 */
	private RemoteViews views = null;
	/**
	 * Scratch state that is overwritten for each widget id in the updateWidgets loop, so a value
	 * only means something for the widget being filled; locationIndex is read again after the
	 * weather part to build the app-launch intent.
	 */
	private List<DailyForecast> dailyForecasts;
	private List<HourlyForecast> hourlyForecasts;
	private CityWeather currentLocation;
	private int locationIndex = 0;
	private WeatherIconMapper iconResolver;
	private ResourceLookup textFormatter;

	/**
	 * Each helper is created only while its field is still null, so calling this at every entry
	 * point costs nothing after the first call. The fields start null on a new provider instance,
	 * so this must run before any method touches them.
	 */
	private void ensureHelpers() {
		if (settings == null)
			settings = Prefs.getInstance();
		if (widgetStore == null)
			widgetStore = new WeatherRepository();
		if (iconResolver == null)
			iconResolver = new WeatherIconMapper();
		if (handler == null)
			handler = new Handler();
		if (textFormatter == null)
			textFormatter = new ResourceLookup();
	}

	/**
	 * Work shared by all widgets goes onto the base views once: layout, style and text colors.
	 * Then, for each id, the method resolves that widget's location, fills the time, the current
	 * weather and the five slots for the chosen mode, wires the click intents and fills the
	 * calendar rows. Every part catches its own exceptions, so updateAppWidget is still reached
	 * for each id with whatever parts were set.
	 */
	@SuppressLint("NewApi")
	private void updateWidgets(Context context, int[] appWidgetIds,
			AppWidgetManager appWidgetManager) {
		ensureHelpers();
		TimeZone tz;
		int color = com.drabeto.weather.controller.Prefs.getTextColor();
		// Stays 0 when shadows are off, and 0 as an ARGB color is fully transparent, so the _s
		// copy of each text view then draws nothing visible.
		int color_s = 0;
		if (com.drabeto.weather.controller.Prefs.shouldEnableTextShadow()) {
			color_s = com.drabeto.weather.controller.Prefs.getTextShadowColor();
		}

		// The fixed-height and normal layouts are both addressed below through the same view ids,
		// without any check of which one was inflated.
		if (com.drabeto.weather.controller.Prefs.isFixedWidgetHeight()) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx2_fct_cal_fixed);
		} else {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx2_fct_cal);
		}

		// Styles 0 to 5 set the outer background, the middle panel background and which of the
		// three separator lines show; any other value leaves the layout's own defaults. INVISIBLE,
		// used by styles 3 and 5, keeps a line's space, while GONE collapses it.
		switch (com.drabeto.weather.controller.Prefs
				.getPrefInt("widget_style")) {
		case 0:
			views.setInt(R.id.TopView, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					0);
			break;
		case 1:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s1);

			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.mid_widget_background);

			break;
		case 2:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);

			views.setViewVisibility(R.id.sep_line, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					0);
			break;
		case 3:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_5, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					0);
			break;
		case 4:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.clock_bg_style_4);
			break;
		// Only style 5 paints TopView with a solid color from the preferences instead of a
		// drawable, and it leaves the middle panel without a background.
		case 5:
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_5, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					0);
			views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
			break;
		default:
			break;
		}
		// Colors are set on the base views before the loop clones them, so every widget's copy
		// inherits the same colors.
		applyPrimaryTextColor(views, color);
		applySecondaryTextColor(views, color_s);

		RemoteViews baseViews = views;
		for (int widgetId : appWidgetIds) {
			views = baseViews.clone();
			// The stored record's endMinutes is this widget's location index. Example: with
			// location_count 2 and a stored index of 3, the check 3 > 1 holds, so the widget falls
			// back to location 0.
			TimeRange timer = widgetStore.getWidgetInstance(widgetId);
			if (timer != null) {
				locationIndex = timer.endMinutes;
				if (locationIndex > com.drabeto.weather.controller.Prefs
						.getPrefInt("location_count") - 1) {
					locationIndex = 0;
					timer.endMinutes = 0;
				}

			} else {
				// First time this widget id is seen: a record pointing at location 0 is
				// registered, so the rotate handler finds it later and can advance it.
				timer = new TimeRange();
				locationIndex = 0;
				timer.endMinutes = 0;
				timer.startMinutes = widgetId;
				widgetStore.createWidgetInstance(timer);
			}

			// With no saved locations the whole weather part is skipped, and the layout's own text
			// and icons stay as they are.
			if (com.drabeto.weather.controller.Prefs.getPrefInt("location_count") > 0) {

				// Any exception in here, such as a missing location or a null forecast list, ends
				// the weather part for this widget only. The click intents and calendar rows below
				// still run.
				try {

					currentLocation = widgetStore
							.getLocationByIndex(locationIndex);

					// Location 0 always uses the device zone. Other locations switch to their own
					// zone only when shouldDisplayLocaltime is on.
					tz = TimeZone.getDefault();

					// Both offsets are read from the location's current conditions even when the
					// device zone ends up being used, so a location without weather data throws
					// here and skips the weather part.
					String rawOffset = currentLocation.weather.current.rawOffset;
					String dstOffset = currentLocation.weather.current.dstOffset;

					if (locationIndex > 0) {
						if (com.drabeto.weather.controller.Prefs.shouldDisplayLocaltime()) {
							tz = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);

						}
					}

					// Example: "7:05 PM" becomes "7:05" when the AM/PM preference is off. Only an
					// upper-case marker preceded by a space is removed.
					String time = TimeFormatter.formatCurrentTime(com.drabeto.weather.controller.Prefs
							.shouldRemoveHourZero(), tz);
					if (!com.drabeto.weather.controller.Prefs.shouldShowAmPm()) {
						time = time.replace(" AM", "").replace(" PM", "");
					}

					// For right-to-left languages the time string formatted above goes through a
					// locale-aware formatter, using the same leading-zero preference.
					if (AppUtils.isRtlLanguage())
						time = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(),
								time, com.drabeto.weather.controller.Prefs
										.shouldRemoveHourZero());

					// The date in the chosen format, computed in zone tz, then a space, then the
					// time from above, so both halves use the same zone.
					String dateText = TimeFormatter.formatDateWithZone(
							new Date(),
							com.drabeto.weather.controller.Prefs.getDateFormat(),
							tz,
							com.drabeto.weather.controller.Prefs
									.shouldRemoveHourZero())
							+ " " + time;

					views.setTextViewText(R.id.w_date, dateText);
					views.setTextViewText(R.id.w_date_s, dateText);
					views.setTextViewText(R.id.w_city, currentLocation.name);
					views.setTextViewText(R.id.w_city_s, currentLocation.name);

					// The day/night part is stripped only for the text lookup; the full condition
					// code still goes to the icon lookup below.
					String cond_s = iconResolver.stripDayNight(currentLocation.weather.current.condition);
					views.setTextViewText(R.id.w_cond, textFormatter.getLocalizedString(cond_s));
					views.setTextViewText(R.id.w_cond_s, textFormatter.getLocalizedString(cond_s));

					int iconId;
					WeatherIconMapper.ForecastType dataType;
					dataType = WeatherIconMapper.ForecastType.CURRENT;
					String code = currentLocation.weather.current.condition;
					Place place = new Place(
							currentLocation.latitude, currentLocation.longitude);
					// The current icon uses CURRENT, the chosen weather provider and the literal
					// "void" for the three string arguments. The hourly icons below pass sunrise,
					// sunset and the hour's time in those positions instead.
					iconId = iconResolver
							.getIconResId(
									code,
									place,
									dataType,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(),
									"void", "void", "void", true);

					views.setImageViewResource(R.id.img_icon_today, iconId);
					views.setTextViewText(
							R.id.w_temp,
							WeatherFormatter
									.formatTemperature(currentLocation.weather.current));
					views.setTextViewText(
							R.id.w_temp_s,
							WeatherFormatter
									.formatTemperature(currentLocation.weather.current));

					// Daily forecasts are fetched in every mode, but only the daily and moon modes
					// below read them.
					dailyForecasts = widgetStore
							.getDayForecasts(currentLocation.id);

					// Three modes for the five slots: hourly forecasts when that preference is on,
					// otherwise daily highs and lows, otherwise moon phases. Hourly wins even when
					// the moon preference is also on.
					if (com.drabeto.weather.controller.Prefs.shouldShowHourlyForecast()) {

						hourlyForecasts = widgetStore
								.getHourForecasts(currentLocation.id);

						// Each group of five sits in its own try. A list of three entries fills
						// slots 1 to 3, then get(3) throws, and slots 4 and 5 keep whatever the
						// layout had.
						try {
							views.setTextViewText(R.id.w_hilow_1, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(4)));
						} catch (Exception e) {
						}

						// The same values go to the shadow copies in a separate try, which stops
						// at the same list index as the block above.
						try {
							views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter
									.formatHourlyTemperature(hourlyForecasts.get(4)));

						} catch (Exception e) {
						}

						// Slot labels are the hour's time string, split on "T" and formatted with
						// the leading-zero preference; right-to-left languages use the
						// locale-aware variant of the formatter.
						try {
							if (AppUtils.isRtlLanguage()) {
								views.setTextViewText(
										R.id.w_day_1,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(0).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_2,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(1).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_3,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(2).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_4,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(3).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_5,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(4).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
							} else {
								views.setTextViewText(
										R.id.w_day_1,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(0).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_2,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(1).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_3,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(2).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_4,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(3).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_5,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(4).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
							}
						} catch (Exception e) {
						}
						try {
							if (AppUtils.isRtlLanguage()) {
								views.setTextViewText(
										R.id.w_day_1_s,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(0).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_2_s,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(1).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_3_s,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(2).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_4_s,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(3).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_5_s,
										TimeFormatter.formatTimeSplitLocale(
												Locale.getDefault(),
												hourlyForecasts.get(4).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
							} else {
								views.setTextViewText(
										R.id.w_day_1_s,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(0).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_2_s,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(1).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_3_s,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(2).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_4_s,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(3).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
								views.setTextViewText(
										R.id.w_day_5_s,
										TimeFormatter.formatTimeAfterSplit(
												hourlyForecasts.get(4).time, "T",
												com.drabeto.weather.controller.Prefs
														.shouldRemoveHourZero()));
							}
						} catch (Exception e) {
						}
						// Ids start at 0 and change only when a lookup succeeds. All five lookups
						// share one try, so a failure at slot 3 leaves slots 3 to 5 at 0 while
						// slots 1 and 2 keep their icons.
						int iconId1 = 0;

						int iconId2 = 0;
						int iconId3 = 0;
						int iconId4 = 0;
						int iconId5 = 0;
						try {
							// HOUR_FORECAST lookups receive the location's current sunrise and
							// sunset plus the hour's own time string, along with the hour's
							// condition and the shared place.
							iconId1 = iconResolver.getIconResId(
									hourlyForecasts.get(0).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(),
									currentLocation.weather.current.sunrise,
									currentLocation.weather.current.sunset,
									hourlyForecasts.get(0).time, true);

							iconId2 = iconResolver.getIconResId(
									hourlyForecasts.get(1).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(),
									currentLocation.weather.current.sunrise,
									currentLocation.weather.current.sunset,
									hourlyForecasts.get(1).time, true);
							iconId3 = iconResolver.getIconResId(
									hourlyForecasts.get(2).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(),
									currentLocation.weather.current.sunrise,
									currentLocation.weather.current.sunset,
									hourlyForecasts.get(2).time, true);

							iconId4 = iconResolver.getIconResId(
									hourlyForecasts.get(3).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(),
									currentLocation.weather.current.sunrise,
									currentLocation.weather.current.sunset,
									hourlyForecasts.get(3).time, true);

							iconId5 = iconResolver.getIconResId(
									hourlyForecasts.get(4).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(),
									currentLocation.weather.current.sunrise,
									currentLocation.weather.current.sunset,
									hourlyForecasts.get(4).time, true);

						} catch (Exception e) {
						}

						// Set outside the try, so every slot is written, including those still at
						// 0.
						views.setImageViewResource(R.id.img_icon_1, iconId1);
						views.setImageViewResource(R.id.img_icon_2, iconId2);
						views.setImageViewResource(R.id.img_icon_3, iconId3);
						views.setImageViewResource(R.id.img_icon_4, iconId4);
						views.setImageViewResource(R.id.img_icon_5, iconId5);

					} else if (!com.drabeto.weather.controller.Prefs.shouldShowMoonPhase()) {
						try {
							views.setTextViewText(R.id.w_hilow_1,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(0)));
							views.setTextViewText(R.id.w_hilow_2,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(1)));
							views.setTextViewText(R.id.w_hilow_3,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(2)));
							views.setTextViewText(R.id.w_hilow_4,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(3)));
							views.setTextViewText(R.id.w_hilow_5,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(4)));
						} catch (Exception e) {
						}

						try {
							views.setTextViewText(R.id.w_hilow_1_s,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(0)));
							views.setTextViewText(R.id.w_hilow_2_s,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(1)));
							views.setTextViewText(R.id.w_hilow_3_s,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(2)));
							views.setTextViewText(R.id.w_hilow_4_s,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(3)));
							views.setTextViewText(R.id.w_hilow_5_s,
									WeatherFormatter
											.formatTemperatureRange(dailyForecasts
													.get(4)));
						} catch (Exception e) {
						}

						// Each day name is lower-cased in the default locale to form the lookup
						// key for getLocalizedString, and the result is upper-cased. Example: a
						// name "Mon" is looked up as "mon".
						try {
							views.setTextViewText(R.id.w_day_1, textFormatter
									.getLocalizedString(
											dailyForecasts.get(0).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_2, textFormatter
									.getLocalizedString(
											dailyForecasts.get(1).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_3, textFormatter
									.getLocalizedString(
											dailyForecasts.get(2).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_4, textFormatter
									.getLocalizedString(
											dailyForecasts.get(3).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_5, textFormatter
									.getLocalizedString(
											dailyForecasts.get(4).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
						} catch (Exception e) {
						}
						try {
							views.setTextViewText(
									R.id.w_day_1_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(0).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_2_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(1).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_3_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(2).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_4_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(3).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_5_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(4).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
						} catch (Exception e) {
						}

						int iconId1 = 0;
						int iconId2 = 0;
						int iconId3 = 0;
						int iconId4 = 0;
						int iconId5 = 0;
						try {
							// DAY_FORECAST lookups get the same "void" string arguments as the
							// current icon, not the sunrise, sunset and time passed for hours.
							iconId1 = iconResolver.getIconResId(
									dailyForecasts.get(0).condition,
									place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(), "void", "void",
									"void", true);

							iconId2 = iconResolver.getIconResId(
									dailyForecasts.get(1).condition,
									place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(), "void", "void",
									"void", true);
							iconId3 = iconResolver.getIconResId(
									dailyForecasts.get(2).condition,
									place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(), "void", "void",
									"void", true);

							iconId4 = iconResolver.getIconResId(
									dailyForecasts.get(3).condition,
									place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(), "void", "void",
									"void", true);

							iconId5 = iconResolver.getIconResId(
									dailyForecasts.get(4).condition,
									place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									com.drabeto.weather.controller.Prefs
											.getWeatherProvider(), "void", "void",
									"void", true);
						} catch (Exception e) {
						}

						views.setImageViewResource(R.id.img_icon_1, iconId1);
						views.setImageViewResource(R.id.img_icon_2, iconId2);
						views.setImageViewResource(R.id.img_icon_3, iconId3);
						views.setImageViewResource(R.id.img_icon_4, iconId4);
						views.setImageViewResource(R.id.img_icon_5, iconId5);
					} else {
						// Moon mode: the slot labels are still day names, while each slot's icon
						// and number show the moon for that forecast date.
						try {
							views.setTextViewText(R.id.w_day_1, textFormatter
									.getLocalizedString(
											dailyForecasts.get(0).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_2, textFormatter
									.getLocalizedString(
											dailyForecasts.get(1).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_3, textFormatter
									.getLocalizedString(
											dailyForecasts.get(2).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_4, textFormatter
									.getLocalizedString(
											dailyForecasts.get(3).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_5, textFormatter
									.getLocalizedString(
											dailyForecasts.get(4).dayName
													.toLowerCase(Locale
															.getDefault()))
									.toUpperCase(Locale.getDefault()));
						} catch (Exception e3) {
						}
						try {
							views.setTextViewText(
									R.id.w_day_1_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(0).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_2_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(1).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_3_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(2).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_4_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(3).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(
									R.id.w_day_5_s,
									textFormatter.getLocalizedString(
											dailyForecasts.get(4).dayName
													.toLowerCase(Locale
															.getDefault()))
											.toUpperCase(Locale.getDefault()));
						} catch (Exception e4) {
						}

						// A failure on the first four days skips the rest of this location's update
						Date date1 = TimeFormatter.parseDate(
								dailyForecasts.get(0).date, "yyyy-MM-dd");
						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(date1);
						// Setting the zone after setTime keeps the parsed instant and only changes
						// the zone its fields are read in, so MoonInfo sees that moment as seen in
						// zone tz.
						cal1.setTimeZone(tz);

						MoonInfo moonPhase1 = new MoonInfo(cal1);
						int resId1 = (int) moonPhase1.moonPhaseIconId();
						// The percent sign is joined before String.valueOf is applied. Example: an
						// illumination of 42 gives "42%".
						String note1 = String.valueOf(moonPhase1
								.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_1, resId1);
						views.setTextViewText(R.id.w_hilow_1, note1);
						views.setTextViewText(R.id.w_hilow_1_s, note1);

						Date date2 = TimeFormatter.parseDate(
								dailyForecasts.get(1).date, "yyyy-MM-dd");
						Calendar cal2 = Calendar.getInstance();
						cal2.setTime(date2);
						cal2.setTimeZone(tz);

						MoonInfo moonPhase2 = new MoonInfo(cal2);
						int resId2 = (int) moonPhase2.moonPhaseIconId();
						String note2 = String.valueOf(moonPhase2
								.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_2, resId2);
						views.setTextViewText(R.id.w_hilow_2, note2);
						views.setTextViewText(R.id.w_hilow_2_s, note2);

						Date date3 = TimeFormatter.parseDate(
								dailyForecasts.get(2).date, "yyyy-MM-dd");
						Calendar cal3 = Calendar.getInstance();
						cal3.setTime(date3);
						cal3.setTimeZone(tz);

						MoonInfo moonPhase3 = new MoonInfo(cal3);
						int resId3 = (int) moonPhase3.moonPhaseIconId();
						String note3 = String.valueOf(moonPhase3
								.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_3, resId3);
						views.setTextViewText(R.id.w_hilow_3, note3);
						views.setTextViewText(R.id.w_hilow_3_s, note3);

						Date date4 = TimeFormatter.parseDate(
								dailyForecasts.get(3).date, "yyyy-MM-dd");
						Calendar cal4 = Calendar.getInstance();
						cal4.setTime(date4);
						cal4.setTimeZone(tz);

						MoonInfo moonPhase4 = new MoonInfo(cal4);
						int resId4 = (int) moonPhase4.moonPhaseIconId();
						String note4 = String.valueOf(moonPhase4
								.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_4, resId4);
						views.setTextViewText(R.id.w_hilow_4, note4);
						views.setTextViewText(R.id.w_hilow_4_s, note4);

						// The fifth day has its own try, so a list holding exactly four days still
						// shows four moons.
						try {
							Date date = TimeFormatter.parseDate(
									dailyForecasts.get(4).date, "yyyy-MM-dd");
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							cal.setTimeZone(tz);

							MoonInfo moonPhase = new MoonInfo(cal);
							int resId = (int) moonPhase.moonPhaseIconId();
							String note = String.valueOf(moonPhase
									.illuminationPercent() + "%");
							views.setImageViewResource(R.id.img_icon_5, resId);
							views.setTextViewText(R.id.w_hilow_5, note);
							views.setTextViewText(R.id.w_hilow_5_s, note);
						} catch (Exception e4) {
						}
					}

				} catch (Exception e2) {
				}

			}

			try {
				// With no saved locations the launch extra carries -1 instead of an index.
				if (com.drabeto.weather.controller.Prefs.getPrefInt("location_count") == 0) {
					locationIndex = -1;
				}
				
				// Tapping the middle panel opens MainActivity with this widget's location index.
				// NEW_TASK is required to start an activity from a non-activity context, and
				// CLEAR_TOP drops any activities above an existing MainActivity.
				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("locationIndex", locationIndex);
				// Using the widget id as request code keeps one PendingIntent per widget. With a
				// shared code, FLAG_UPDATE_CURRENT would give every widget the last widget's
				// locationIndex extra, because extras are not part of PendingIntent identity.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, widgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.w_mid_layout,
						pendingIntent);

				// The rotate broadcast comes back to this provider's onReceive carrying the widget
				// id, and onReceive advances that widget's location.
				Intent intent_rotate = new Intent();
				intent_rotate.setClass(context,
						WidgetWeather5x2FctCal.class);
				intent_rotate.setAction(AppUtils.rotateCityAction);
				intent_rotate.putExtra(
							"appWidgetId", widgetId);
				PendingIntent pendingIntent1 = PendingIntent.getBroadcast(
						context, widgetId, intent_rotate,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				// With exactly one location there is nothing to rotate to, so the city name and
				// the current icon open the app like the middle panel does. Any other count, 0
				// included, wires them to rotate.
				if (com.drabeto.weather.controller.Prefs.getPrefInt("location_count") == 1) {
					views.setOnClickPendingIntent(R.id.w_city, pendingIntent);
					views.setOnClickPendingIntent(R.id.img_icon_today,
							pendingIntent);
				} else {
					views.setOnClickPendingIntent(R.id.w_city,
							pendingIntent1);
					views.setOnClickPendingIntent(R.id.img_icon_today,
							pendingIntent1);
				}

				if (com.drabeto.weather.controller.Prefs.shouldShowDateTime()) {
					views.setViewVisibility(R.id.w_date_f, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.w_date_f, View.GONE);
				}
				// Each entry comes back as a CurrentConditions record: address is shown as the
				// title, condition as the location line, sunrise and sunset as the time range, and
				// locationId as the calendar event id.
				CalendarReader calRDR = new CalendarReader();

				// Events within the next seven days
				List<CurrentConditions> mEvents = calRDR.getCalendarEvents(new Date().getTime(),
						new Date().getTime() + 604800000L);

				if (mEvents.size() > 0) {
					try {
						// A null location becomes empty text, so the row shows nothing there.
						String location1 = mEvents.get(0).condition;
						if (null == location1) {
							location1 = "";
						}
						views.setTextViewText(R.id.w_event_1,
								mEvents.get(0).address);
						views.setTextViewText(R.id.w_event_1_s,
								mEvents.get(0).address);
						views.setTextViewText(R.id.w_event_1_location,
								location1);
						views.setTextViewText(R.id.w_event_1_location_s,
								location1);
						// imageCode 0 passes false as the last formatTimeRange argument and any
						// other value passes true, for both the plain and the shadow copy.
						if (mEvents.get(0).imageCode == 0) {
							views.setTextViewText(
									R.id.w_event_1_time,
									TimeFormatter.formatTimeRange(
											mEvents.get(0).sunrise,
											mEvents.get(0).sunset, false));
							views.setTextViewText(
									R.id.w_event_1_time_s,
									TimeFormatter.formatTimeRange(
											mEvents.get(0).sunrise,
											mEvents.get(0).sunset, false));
						} else {
							views.setTextViewText(
									R.id.w_event_1_time,
									TimeFormatter.formatTimeRange(
											mEvents.get(0).sunrise,
											mEvents.get(0).sunset, true));
							views.setTextViewText(
									R.id.w_event_1_time_s,
									TimeFormatter.formatTimeRange(
											mEvents.get(0).sunrise,
											mEvents.get(0).sunset, true));
						}

						Intent eventIntent = null;
						eventIntent = new Intent(Intent.ACTION_VIEW);

						// Below API 14 the events URI is written out by hand, because
						// CalendarContract exists only from API 14 on; both forms end in the event
						// id.
						if (android.os.Build.VERSION.SDK_INT < 14) {
							eventIntent
									.setData(Uri
											.parse("content://com.android.calendar/events/"
													+ String.valueOf(mEvents
															.get(0).locationId)));
						} else {
							Uri.Builder uriBuilder = CalendarContract.Events.CONTENT_URI
									.buildUpon();
							ContentUris.appendId(uriBuilder,
									mEvents.get(0).locationId);
							eventIntent.setData(uriBuilder.build());
						}

						eventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// Tapping row 1 opens the event in whichever app handles ACTION_VIEW for
						// that URI.
						pendingIntent = PendingIntent.getActivity(context, 0,
								eventIntent, 0);
						views.setOnClickPendingIntent(R.id.w_ev_layout_1,
								pendingIntent);

						// A second event fills row 2. With only one event, row 2 is blanked and
						// its click target is set to null.
						if (mEvents.size() > 1) {
							try {
								String location2 = mEvents.get(1).condition;
								if (null == location2) {
									location2 = "";
								}
								views.setTextViewText(R.id.w_event_2,
										mEvents.get(1).address);
								views.setTextViewText(R.id.w_event_2_s,
										mEvents.get(1).address);
								views.setTextViewText(R.id.w_event_2_location,
										location2);
								views.setTextViewText(
										R.id.w_event_2_location_s,
										location2);
								if (mEvents.get(1).imageCode == 0) {
									views.setTextViewText(
											R.id.w_event_2_time,
											TimeFormatter.formatTimeRange(
													mEvents.get(1).sunrise,
													mEvents.get(1).sunset, false));
									views.setTextViewText(
											R.id.w_event_2_time_s,
											TimeFormatter.formatTimeRange(
													mEvents.get(1).sunrise,
													mEvents.get(1).sunset, false));
								} else {
									views.setTextViewText(
											R.id.w_event_2_time,
											TimeFormatter.formatTimeRange(
													mEvents.get(1).sunrise,
													mEvents.get(1).sunset, true));
									views.setTextViewText(
											R.id.w_event_2_time_s,
											TimeFormatter.formatTimeRange(
													mEvents.get(1).sunrise,
													mEvents.get(1).sunset, true));
								}

								Intent secondEventIntent = null;
								secondEventIntent = new Intent(Intent.ACTION_VIEW);

								if (android.os.Build.VERSION.SDK_INT < 14) {
									secondEventIntent
											.setData(Uri
													.parse("content://com.android.calendar/events/"
															+ String.valueOf(mEvents
																	.get(1).locationId)));
								} else {
									Uri.Builder uriBuilder = CalendarContract.Events.CONTENT_URI
											.buildUpon();
									ContentUris.appendId(uriBuilder,
											mEvents.get(1).locationId);
									secondEventIntent.setData(uriBuilder.build());
								}

								secondEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								pendingIntent = PendingIntent.getActivity(
										context, 0, secondEventIntent, 0);
								views.setOnClickPendingIntent(
										R.id.w_ev_layout_2, pendingIntent);
							} catch (Exception e) {
							}
						} else {
							views.setTextViewText(R.id.w_event_2, "");
							views.setTextViewText(R.id.w_event_2_s, "");
							views.setTextViewText(R.id.w_event_2_location, "");
							views.setTextViewText(R.id.w_event_2_location_s, "");
							views.setTextViewText(R.id.w_event_2_time, "");
							views.setTextViewText(R.id.w_event_2_time_s, "");
							views.setOnClickPendingIntent(R.id.w_ev_layout_2,
                                    null);
						}
					} catch (Exception e) {
					}
				} else {
					// No events in the window: row 1 shows the no_events text, every other event
					// field is blanked, and both rows then launch the calendar app.
					views.setTextViewText(R.id.w_event_1, "");
					views.setTextViewText(R.id.w_event_1_s, "");
					views.setTextViewText(R.id.w_event_1_location,
							context.getString(R.string.no_events));
					views.setTextViewText(R.id.w_event_1_location_s,
							context.getString(R.string.no_events));
					views.setTextViewText(R.id.w_event_1_time, "");
					views.setTextViewText(R.id.w_event_1_time_s, "");

					views.setTextViewText(R.id.w_event_2, "");
					views.setTextViewText(R.id.w_event_2_s, "");
					views.setTextViewText(R.id.w_event_2_location, "");
					views.setTextViewText(R.id.w_event_2_location_s, "");
					views.setTextViewText(R.id.w_event_2_time, "");
					views.setTextViewText(R.id.w_event_2_time_s, "");

					// The lookup runs only while either stored name is empty. The first entry's
					// [0][1] and [0][2] are saved as package and class, so later updates reuse
					// them without searching again.
					if (com.drabeto.weather.controller.Prefs.getPrefString(
							"cal_package", "").equals("")
							|| com.drabeto.weather.controller.Prefs
									.getPrefString("cal_class", "").equals("")) {
						String[][] calendar_ap = AppUtils.findCalendarApp();
						if (calendar_ap != null) {
							com.drabeto.weather.controller.Prefs.setPrefString(
									"cal_package", calendar_ap[0][1]);
							com.drabeto.weather.controller.Prefs.setPrefString(
									"cal_class", calendar_ap[0][2]);
						}
					}
					// ACTION_MAIN with CATEGORY_LAUNCHER and an explicit component starts that app
					// the way its launcher icon would.
					pendingIntent = PendingIntent
							.getActivity(
									context,
									0,
									new Intent(Intent.ACTION_MAIN)
											.addCategory(
													Intent.CATEGORY_LAUNCHER)
											.setComponent(
													new ComponentName(
															com.drabeto.weather.controller.Prefs
																	.getPrefString(
																			"cal_package",
																			""),
															com.drabeto.weather.controller.Prefs
																	.getPrefString(
																			"cal_class",
																			""))),
									0);
					views.setOnClickPendingIntent(R.id.w_ev_layout_1,
							pendingIntent);
					views.setOnClickPendingIntent(R.id.w_ev_layout_2,
							pendingIntent);
				}

			} catch (Exception event_ex) {
			}

			// Reached for every widget id, even after caught failures, so each widget receives its
			// own clone with whatever parts were set.
			appWidgetManager.updateAppWidget(widgetId, views);
		}

	}

	/**
	 * Sets the main text color on the city, condition, date, temperature, the five label/value
	 * slot pairs and both event rows. The matching _s views are colored by
	 * applySecondaryTextColor.
	 */
	private static void applyPrimaryTextColor(RemoteViews rv, int color) {
		rv.setTextColor(R.id.w_city, color);
		rv.setTextColor(R.id.w_cond, color);
		rv.setTextColor(R.id.w_date, color);
		rv.setTextColor(R.id.w_temp, color);
		rv.setTextColor(R.id.w_day_1, color);
		rv.setTextColor(R.id.w_hilow_1, color);
		rv.setTextColor(R.id.w_day_2, color);
		rv.setTextColor(R.id.w_hilow_2, color);
		rv.setTextColor(R.id.w_day_3, color);
		rv.setTextColor(R.id.w_hilow_3, color);
		rv.setTextColor(R.id.w_day_4, color);
		rv.setTextColor(R.id.w_hilow_4, color);
		rv.setTextColor(R.id.w_day_5, color);
		rv.setTextColor(R.id.w_hilow_5, color);

		rv.setTextColor(R.id.w_event_1, color);
		rv.setTextColor(R.id.w_event_1_time, color);
		rv.setTextColor(R.id.w_event_1_location, color);

		rv.setTextColor(R.id.w_event_2, color);
		rv.setTextColor(R.id.w_event_2_time, color);
		rv.setTextColor(R.id.w_event_2_location, color);
	}

	/**
	 * Mirror of applyPrimaryTextColor for the _s copies, which receive the shadow color, or 0 when
	 * shadows are off.
	 */
	private static void applySecondaryTextColor(RemoteViews rv, int color) {
		rv.setTextColor(R.id.w_city_s, color);
		rv.setTextColor(R.id.w_cond_s, color);
		rv.setTextColor(R.id.w_date_s, color);
		rv.setTextColor(R.id.w_temp_s, color);
		rv.setTextColor(R.id.w_day_1_s, color);
		rv.setTextColor(R.id.w_hilow_1_s, color);
		rv.setTextColor(R.id.w_day_2_s, color);
		rv.setTextColor(R.id.w_hilow_2_s, color);
		rv.setTextColor(R.id.w_day_3_s, color);
		rv.setTextColor(R.id.w_hilow_3_s, color);
		rv.setTextColor(R.id.w_day_4_s, color);
		rv.setTextColor(R.id.w_hilow_4_s, color);
		rv.setTextColor(R.id.w_day_5_s, color);
		rv.setTextColor(R.id.w_hilow_5_s, color);

		rv.setTextColor(R.id.w_event_1_s, color);
		rv.setTextColor(R.id.w_event_1_time_s, color);
		rv.setTextColor(R.id.w_event_1_location_s, color);

		rv.setTextColor(R.id.w_event_2_s, color);
		rv.setTextColor(R.id.w_event_2_time_s, color);
		rv.setTextColor(R.id.w_event_2_location_s, color);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// For ACTION_APPWIDGET_UPDATE the base class dispatches to onUpdate here, so that action
		// reaches updateWidgets both through onUpdate and through the runnable posted below.
		super.onReceive(context, intent);
		ensureHelpers();

		// Update, time change and user present each lead to a full redraw of every instance of
		// this widget, which rebuilds the time and date text.
		if ((intent.getAction()
                .equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
				|| (intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
				|| (intent.getAction().equals(Intent.ACTION_USER_PRESENT))) {
			// With no saved locations, an update also sends the enforceWidgetUpdateAction
			// broadcast before the redraw is posted.
			if (com.drabeto.weather.controller.Prefs.getPrefInt("location_count") == 0
					&& intent.getAction().equals(
							AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				Intent ww_intent = new Intent(AppUtils.enforceWidgetUpdateAction);
				context.sendBroadcast(ww_intent);
			}

			// The runnable runs on the handler's looper after onReceive returns. It asks
			// AppWidgetManager for all placed ids of this provider instead of reading ids from the
			// intent, and returns early when none are placed.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						ComponentName thisAppWidget = new ComponentName(
								context.getPackageName(),
								WidgetWeather5x2FctCal.class.getName());
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(thisAppWidget);

						if (appWidgetIds.length == 0)
							return;

						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception widgt_ex) {
					}
				}
			});
		}

		// The app's wakeup broadcast triggers the same full redraw of all instances as above.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						ComponentName thisAppWidget = new ComponentName(
								context.getPackageName(),
								WidgetWeather5x2FctCal.class.getName());
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(thisAppWidget);

						if (appWidgetIds.length == 0)
							return;

						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception widgt_ex) {
					}
				}
			});
		}

		// Only the tapped widget's location index advances, then every instance is redrawn; the
		// other widgets keep their stored index.
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			if (intent.hasExtra("appWidgetId")) {
			
				final int intExtra = intent.getIntExtra(
						"appWidgetId", 0);

				handler.post(new Runnable() {
					@Override
					public void run() {
						TimeRange timer = widgetStore.getWidgetInstance(intExtra);
						int locationCount = com.drabeto.weather.controller.Prefs
								.getPrefInt("location_count");
						if (timer != null) {
							// Wraps to the first location after the last. Example: with
							// location_count 3, index 0 becomes 1, 1 becomes 2, and 2 becomes 0;
							// with a single location the index stays 0.
							int locationPosition = timer.endMinutes;
							if (locationPosition >= locationCount - 1) {
								timer.endMinutes = 0;
							} else {
								timer.endMinutes = locationPosition + 1;
							}
							widgetStore.updateWidgetInstance(timer);
						} else {
							// updateWidgets draws a widget without a record at location 0, so the
							// first rotate stores 1. With a single location, updateWidgets then
							// resets that 1 back to 0.
							timer = new TimeRange();
							timer.endMinutes = 1;
							timer.startMinutes = intExtra;
							widgetStore.createWidgetInstance(timer);
						}

						try {
							ComponentName thisAppWidget = new ComponentName(
									context.getPackageName(),
									WidgetWeather5x2FctCal.class.getName());
							AppWidgetManager appWidgetManager = AppWidgetManager
									.getInstance(context);
							int[] appWidgetIds = appWidgetManager
									.getAppWidgetIds(thisAppWidget);

							if (appWidgetIds.length == 0)
								return;

							updateWidgets(context, appWidgetIds,
									appWidgetManager);
						} catch (Exception widgt_ex) {
						}
					}
				});
			}
		}
	}

	/**
	 * Called with the ids to refresh, either by the framework or through super.onReceive. Any
	 * exception from drawing is caught here, so super.onUpdate still runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception e) {
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
