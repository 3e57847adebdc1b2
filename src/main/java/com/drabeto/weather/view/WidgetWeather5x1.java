/*
 * Renders a one-row weather widget for each placed instance of this provider: a date and time
 * line, the city name, the current condition text, an icon and a temperature, plus five forecast
 * slots. Each widget shows one saved location, chosen by an index kept in a TimeRange record
 * (startMinutes holds the widget id and endMinutes the location index), which is read and written
 * through WeatherRepository. Broadcasts reach onReceive, which posts work to a Handler; the posted
 * work looks up every widget id for this provider and calls updateWidgets, while onUpdate calls
 * updateWidgets directly for the ids it is given. updateWidgets styles one base RemoteViews,
 * clones it for each id, fills in text, icons and click intents, and pushes the clone. The fields
 * views, locationIndex, cityWeather and the forecast lists are shared scratch state that is
 * overwritten for each widget inside that loop.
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
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every slot value is written twice, once to a view and once to its *_s twin, and the twins take
 * the secondary colour, so any new field must be set on both ids.
 */
public class WidgetWeather5x1 extends AppWidgetProvider {
	private Prefs settings;
	private WeatherRepository locations;
	private WeatherIconMapper iconResolver;
	/**
	 * The RemoteViews currently being filled. It first holds the styled base and is then replaced
	 * by a fresh clone for each widget id.
	 */
	private RemoteViews views = null;
	/**
	 * Index into the saved locations for the widget being processed. It becomes -1 just before the
	 * app-launch intent is built when no locations exist.
	 */
	private int locationIndex = 0;
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that first runs
	 * initHelpers, so posted runnables run later on that thread.
	 */
	private Handler handler;
	private CityWeather cityWeather;
	private ResourceLookup textFormatter;
	private List<DailyForecast> dailyForecasts;
	private List<HourlyForecast> hourlyForecasts;

	/**
	 * Creates each helper only while its field is still null, so repeated calls on one provider
	 * instance reuse the same objects; onReceive and updateWidgets both call it before they touch
	 * those fields.
	 */
	private void initHelpers() {
		if (settings == null)
			settings = Prefs.getInstance();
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
	 * Builds and pushes the widget for every id in appWidgetIds. Layout, background and colours
	 * are applied once to a base RemoteViews. Each id then gets a clone that receives the location
	 * data, the forecast slots, the click intents and the date visibility before updateAppWidget
	 * is called for that id alone.
	 */
	private void updateWidgets(final Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
		initHelpers();

		int primaryColor = Prefs.getTextColor();
		// A colour int of 0 is fully transparent, so when text shadow is turned off the *_s views
		// are coloured invisible rather than hidden.
		int secondaryColor = 0;
		if (Prefs.shouldEnableTextShadow()) {
			secondaryColor = Prefs.getTextShadowColor();
		}
		// The fixed-height layout and the normal layout are both expected to contain the same view
		// ids, because every later call targets those ids on whichever one is chosen.
		if (Prefs.isFixedWidgetHeight()) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx1_fixed);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_nx1);
		}

		// Values of widget_style other than 0 to 5 match no case, so the layout's own backgrounds
		// and separator visibility are left as they are.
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

		// Style 5 is the only one that sets a solid background colour from preferences; the others
		// set a drawable resource, where 0 means no background.
		case 5:
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
			break;
		}

		// Colors and style are set once here. Each widget id in the loop below then sets its text
		// and click targets on its own copy before its updateAppWidget call.
		applyPrimaryTextColor(views, primaryColor);
		applySecondaryTextColor(views, secondaryColor);

		// baseViews keeps the styled state. Cloning it on each pass means text and intents set for
		// one widget id are not carried into the next one.
		RemoteViews baseViews = views;
		for (int i = 0; i < appWidgetIds.length; i++) {
			views = baseViews.clone();
			int widgetId = appWidgetIds[i];
			// A missing record means the widget has not been seen before. The else branch stores a
			// new record with index 0 for it.
			TimeRange tr = locations.getWidgetInstance(widgetId);
			if (tr != null) {
				locationIndex = tr.endMinutes;
				
				// Pulls a stale index back into range. For example, with location_count 2 and a
				// stored index of 3, the index becomes 0. Only the record object is changed here;
				// no repository update call is made.
				if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
					locationIndex = 0;
					tr.endMinutes = locationIndex;
				}
			} else {
				locationIndex = 0;
				tr = new TimeRange();
				tr.endMinutes = 0;
				tr.startMinutes = widgetId;
				WeatherRepository.createWidgetInstance(tr);
			}

			// With no saved locations, none of the content below is set, and the clone keeps the
			// layout's default text and images.
			if (Prefs.getPrefInt("location_count") > 0) {
				// One exception anywhere in this block skips the rest of the content for this
				// widget. The click intents and updateAppWidget below still run because they sit
				// outside it.
				try {
					cityWeather = locations.getLocationByIndex(locationIndex);

					// The device time zone is used for index 0, or whenever local time display is
					// off. Other locations get a zone built by TimeZoneUtils from the rawOffset
					// and dstOffset fields of the current conditions.
					TimeZone tz = TimeZone.getDefault();
					String tzId = cityWeather.weather.current.rawOffset;
					String tzFullId = cityWeather.weather.current.dstOffset;
					if (locationIndex > 0 && Prefs.shouldDisplayLocaltime())
						tz = TimeZoneUtils.getTimeZone(tzId, tzFullId);

					String date_s = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tz);
					// Removes only a space followed by AM or PM, so "7:05 PM" becomes "7:05". A
					// marker with no leading space would stay.
					if (!Prefs.shouldShowAmPm()) {
						date_s = date_s.replace(" AM", "").replace(" PM", "");
					}

					// For right-to-left languages the time string is parsed again and reformatted
					// in the default locale. This happens after the AM/PM removal, so it receives
					// the shortened text.
					if (AppUtils.isRtlLanguage()) {
						date_s = TimeFormatter.formatTimeParsedLocale(
								Locale.getDefault(), date_s,
								Prefs.shouldRemoveHourZero());
					}

					// The date is formatted in the same zone as the time and placed in front,
					// giving text of the form "<date> <time>".
					date_s = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), tz, Prefs.shouldRemoveHourZero()) + " " + date_s;
					views.setTextViewText(R.id.w_date, date_s);
					views.setTextViewText(R.id.w_date_s, date_s);
					views.setTextViewText(R.id.w_city, cityWeather.name);
					views.setTextViewText(R.id.w_city_s, cityWeather.name);
					// The condition text uses the code after stripDayNight, but the icon lookup
					// below takes the full code, so the icon can still depend on the part that was
					// stripped.
					String condition_res = WeatherIconMapper.stripDayNight(cityWeather.weather.current.condition);
					views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(condition_res));
					views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(condition_res));

					String icon_code = cityWeather.weather.current.condition;
					Place place = new Place(cityWeather.latitude, cityWeather.longitude);
					// The current-conditions icon passes the literal "void" for its three time
					// arguments. The hourly lookups further down pass the location's sunrise, its
					// sunset and the slot time in those same positions.
					int iconId = WeatherIconMapper.getIconResId(
							icon_code, place,
							WeatherIconMapper.ForecastType.CURRENT,
							Prefs.getWeatherProvider(), "void", "void", "void", true);
					views.setImageViewResource(R.id.img_icon_today, iconId);
					views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(cityWeather.weather.current));
					views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(cityWeather.weather.current));
					// Daily forecasts are always loaded because both the moon-phase and the
					// temperature-range branches read them. The hourly branch does not.
					dailyForecasts = locations.getDayForecasts(cityWeather.id);
					// Three modes share the five slots. The hourly setting wins over moon phase,
					// and daily temperature ranges are used when neither is on.
					if (Prefs.shouldShowHourlyForecast()) {
						hourlyForecasts = locations.getHourForecasts(cityWeather.id);

						// Each group of five has its own try. If the list holds only three
						// entries, slots 1 to 3 are set, get(3) throws, and slots 4 and 5 keep the
						// text they had in the clone.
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

						// Slot labels are built from the part of each hourly time string after the
						// "T" separator, with the hour-zero preference passed along. The
						// right-to-left path formats that part in the default locale.
						try {
							// Day
							if (AppUtils.isRtlLanguage()) {
								views.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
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
							// Day
							if (AppUtils.isRtlLanguage()) {
								views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeSplitLocale(
										Locale.getDefault(), hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
							} else {
								views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
							}
						} catch (Exception e) {
						}

						// The icons start at 0, so any slot whose lookup is not reached before an
						// exception is given resource id 0 by the setImageViewResource calls
						// below.
						int iconId1 = 0;
						int iconId2 = 0;
						int iconId3 = 0;
						int iconId4 = 0;
						int iconId5 = 0;
						try {
							// Hourly icon lookups use HOUR_FORECAST and receive the location's
							// sunrise and sunset together with the slot's own time string.
							iconId1 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(0).condition, place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(),
									cityWeather.weather.current.sunrise, cityWeather.weather.current.sunset,
									hourlyForecasts.get(0).time, true);
							iconId2 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(1).condition, place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(),
									cityWeather.weather.current.sunrise, cityWeather.weather.current.sunset,
									hourlyForecasts.get(1).time, true);
							iconId3 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(2).condition, place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(),
									cityWeather.weather.current.sunrise, cityWeather.weather.current.sunset,
									hourlyForecasts.get(2).time, true);
							iconId4 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(3).condition, place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(),
									cityWeather.weather.current.sunrise, cityWeather.weather.current.sunset,
									hourlyForecasts.get(3).time, true);
							iconId5 = WeatherIconMapper.getIconResId(
									hourlyForecasts.get(4).condition, place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
									Prefs.getWeatherProvider(),
									cityWeather.weather.current.sunrise, cityWeather.weather.current.sunset,
									hourlyForecasts.get(4).time, true);
						} catch (Exception e) {
						}

						views.setImageViewResource(R.id.img_icon_1, iconId1);
						views.setImageViewResource(R.id.img_icon_2, iconId2);
						views.setImageViewResource(R.id.img_icon_3, iconId3);
						views.setImageViewResource(R.id.img_icon_4, iconId4);
						views.setImageViewResource(R.id.img_icon_5, iconId5);
					} else if (Prefs.shouldShowMoonPhase()) {
						// Day
						try {
							// Each label lowercases dayName in the default locale to use it as a
							// lookup key, localises it through ResourceLookup, and then uppercases
							// the result. For example "Monday" is looked up as "monday" and the
							// localised word is shown in capitals.
							views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
						} catch (Exception e) {
						}

						try {
							views.setTextViewText(R.id.w_day_1_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_2_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_3_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_4_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_5_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
						} catch (Exception e) {
						}

						// Moon phase
						final String pattern = "yyyy-MM-dd";

						// Each slot parses the daily date string with the yyyy-MM-dd pattern and
						// feeds a Calendar to MoonInfo. Its icon and its illumination text replace
						// the temperature slots.
						Date date1 = TimeFormatter.parseDate(dailyForecasts.get(0).date, pattern);
						Calendar calendar1 = Calendar.getInstance();
						calendar1.setTime(date1);
						// setTime runs before setTimeZone. The Calendar keeps the parsed instant
						// and re-reads its fields in the location's zone, so MoonInfo sees that
						// zone's view of the date.
						calendar1.setTimeZone(tz);
						MoonInfo mi1 = new MoonInfo(calendar1);
						int iconId1 = (int) mi1.moonPhaseIconId();
						// The illumination value is joined with a percent sign by string
						// concatenation, and the result goes to both the normal and the _s view.
						String phase1 = String.valueOf(mi1.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_1, iconId1);
						views.setTextViewText(R.id.w_hilow_1, phase1);
						views.setTextViewText(R.id.w_hilow_1_s, phase1);

						Date date2 = TimeFormatter.parseDate(dailyForecasts.get(1).date, pattern);
						Calendar calendar2 = Calendar.getInstance();
						calendar2.setTime(date2);
						calendar2.setTimeZone(tz);
						MoonInfo mi2 = new MoonInfo(calendar2);
						int iconId2 = (int) mi2.moonPhaseIconId();
						String phase2 = String.valueOf(mi2.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_2, iconId2);
						views.setTextViewText(R.id.w_hilow_2, phase2);
						views.setTextViewText(R.id.w_hilow_2_s, phase2);

						Date date3 = TimeFormatter.parseDate(dailyForecasts.get(2).date, pattern);
						Calendar calendar3 = Calendar.getInstance();
						calendar3.setTime(date3);
						calendar3.setTimeZone(tz);
						MoonInfo mi3 = new MoonInfo(calendar3);
						int iconId3 = (int) mi3.moonPhaseIconId();
						String phase3 = String.valueOf(mi3.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_3, iconId3);
						views.setTextViewText(R.id.w_hilow_3, phase3);
						views.setTextViewText(R.id.w_hilow_3_s, phase3);

						Date date4 = TimeFormatter.parseDate(dailyForecasts.get(3).date, pattern);
						Calendar calendar4 = Calendar.getInstance();
						calendar4.setTime(date4);
						calendar4.setTimeZone(tz);
						MoonInfo mi4 = new MoonInfo(calendar4);
						int iconId4 = (int) mi4.moonPhaseIconId();
						String phase4 = String.valueOf(mi4.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_4, iconId4);
						views.setTextViewText(R.id.w_hilow_4, phase4);
						views.setTextViewText(R.id.w_hilow_4_s, phase4);

						Date date5 = TimeFormatter.parseDate(dailyForecasts.get(4).date, pattern);
						Calendar calendar5 = Calendar.getInstance();
						calendar5.setTime(date5);
						calendar5.setTimeZone(tz);
						MoonInfo mi5 = new MoonInfo(calendar5);
						int iconId5 = (int) mi5.moonPhaseIconId();
						String phase5 = String.valueOf(mi5.illuminationPercent() + "%");
						views.setImageViewResource(R.id.img_icon_5, iconId5);
						views.setTextViewText(R.id.w_hilow_5, phase5);
						views.setTextViewText(R.id.w_hilow_5_s, phase5);
					} else {
						// Temperature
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

						// Day
						try {
							views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
						} catch (Exception e) {
						}

						try {
							views.setTextViewText(R.id.w_day_1_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_2_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_3_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_4_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
							views.setTextViewText(R.id.w_day_5_s,
									ResourceLookup.getLocalizedString(
											dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault()))
											.toUpperCase(Locale.getDefault()));
						} catch (Exception e) {
						}

						// Icons
						int iconId1 = 0;
						int iconId2 = 0;
						int iconId3 = 0;
						int iconId4 = 0;
						int iconId5 = 0;
						// Daily icon lookups use DAY_FORECAST and pass "void" for all three time
						// arguments, just like the current-conditions icon.
						try {
							iconId1 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(0).condition, place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							iconId2 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(1).condition, place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							iconId3 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(2).condition, place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							iconId4 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(3).condition, place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
							iconId5 = WeatherIconMapper.getIconResId(
									dailyForecasts.get(4).condition, place,
									WeatherIconMapper.ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void", "void", "void", true);
						} catch (Exception e) {
						}

						views.setImageViewResource(R.id.img_icon_1, iconId1);
						views.setImageViewResource(R.id.img_icon_2, iconId2);
						views.setImageViewResource(R.id.img_icon_3, iconId3);
						views.setImageViewResource(R.id.img_icon_4, iconId4);
						views.setImageViewResource(R.id.img_icon_5, iconId5);
					}
				} catch (Exception e) {
				}
			}

			// This runs for every widget, even when no locations exist, so a tap always has a
			// target.
			try {
				if (Prefs.getPrefInt("location_count") == 0)
					locationIndex = -1;
				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("locationIndex", locationIndex);

				// The widget id is used as the request code so each widget keeps its own
				// PendingIntent. With FLAG_UPDATE_CURRENT, two widgets sharing one code would
				// overwrite each other's locationIndex extra.
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						widgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				views.setOnClickPendingIntent(R.id.w_mid_layout,
						pendingIntent);

				// The rotate intent is an explicit broadcast back to this provider that carries
				// the widget id. onReceive matches it on rotateCityAction together with that
				// extra.
				intent = new Intent();
				intent.setClass(context, WidgetWeather5x1.class);
				intent.setAction(AppUtils.rotateCityAction);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				PendingIntent rotatePendingIntent = PendingIntent.getBroadcast(context, widgetId,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				if (Prefs.getPrefInt("location_count") == 1) {
					// With a single location, tapping opens the app instead of
					// rotating the widget
					views.setOnClickPendingIntent(R.id.w_city, pendingIntent);
					views.setOnClickPendingIntent(R.id.img_icon_today,
							pendingIntent);
				} else {
					// Any location count other than 1 takes this branch, including 0, so the city
					// name and the current-conditions icon then send the rotate broadcast.
					views.setOnClickPendingIntent(R.id.w_city, rotatePendingIntent);
					views.setOnClickPendingIntent(R.id.img_icon_today, rotatePendingIntent);
				}

				// The date frame's visibility is set on every update, so switching the preference
				// takes effect on the next refresh.
				if (Prefs.shouldShowDateTime())
					views.setViewVisibility(R.id.w_date_f, View.VISIBLE);
				else
					views.setViewVisibility(R.id.w_date_f, View.GONE);
			} catch (Exception e) {
			}

			// Pushes this widget's clone. This call sits outside both try blocks, so it runs even
			// after a swallowed exception.
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Gives the primary colour to the visible text views: the city, condition, date and current
	 * temperature, plus the five day and five hilow slots.
	 */
	private static void applyPrimaryTextColor(final RemoteViews views, final int color) {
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

	/**
	 * Gives the secondary colour to the *_s twin of each view coloured in applyPrimaryTextColor.
	 * That colour is 0 (transparent) when text shadow is off.
	 */
	private static void applySecondaryTextColor(final RemoteViews views, final int color) {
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
	 * Handles widget broadcasts. super.onReceive passes the standard widget actions on to
	 * callbacks such as onUpdate, so an update broadcast can rebuild the widgets once
	 * synchronously and again in the posted runnable.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);

		initHelpers();

		// An update, time change or user-present broadcast rebuilds every widget of this provider,
		// not just the ids the intent carries.
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// When no locations are saved, an update broadcast also sends
			// enforceWidgetUpdateAction. A time change or user present does not.
			if (Prefs.getPrefInt("location_count") == 0
					&& intent.getAction().equals(
							AppWidgetManager.ACTION_APPWIDGET_UPDATE))
				context.sendBroadcast(new Intent(
						AppUtils.enforceWidgetUpdateAction));

			// The rebuild is posted to the Handler instead of run inline, and it reads the current
			// widget ids from AppWidgetManager at the moment it runs.
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather5x1.class);
						AppWidgetManager mgr = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(cn);
						// Returns early when no widgets of this provider are placed, so
						// updateWidgets is never called with an empty array from here.
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception e) {
					}
				}
			});
		}

		// The wake-up broadcast triggers the same full rebuild of every widget as the update
		// actions.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather5x1.class);
						AppWidgetManager mgr = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception e) {
					}
				}
			});
		}

		if (intent.getAction().equals(AppUtils.rotateCityAction)
				&& intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			// The default value of 0 is only a fallback, since the enclosing if already requires
			// the extra to be present.
			final int widgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

			handler.post(new Runnable() {

				@Override
				public void run() {
					// Advances this widget's stored location index and wraps it around. With
					// location_count 3 the index goes 0, 1, 2, 0. With a count of 1 or less, any
					// index at or above c - 1 goes back to 0.
					TimeRange tr = locations.getWidgetInstance(widgetId);
					int c = Prefs.getPrefInt("location_count");
					if (tr != null) {
						if (tr.endMinutes >= c - 1)
							tr.endMinutes = 0;
						else
							++tr.endMinutes;
						WeatherRepository.updateWidgetInstance(tr);
					} else {
						tr = new TimeRange();
						tr.endMinutes = 1;
						tr.startMinutes = widgetId;
						WeatherRepository.createWidgetInstance(tr);
					}
					// After rotating, every widget of this provider is rebuilt, not only the one
					// that was tapped.
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather5x1.class);
						AppWidgetManager mgr = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Updates only the ids handed in by the framework. Any exception is swallowed so that
	 * super.onUpdate still runs afterwards.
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
