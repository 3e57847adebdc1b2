/*
 * Renders a home-screen weather widget for every instance of this provider, showing a clock and
 * date drawn as bitmaps, current conditions for one stored location, and five forecast slots that
 * hold hourly forecasts, daily forecasts or daily moon phases. onUpdate and onReceive both end in
 * updateWidgets; onReceive posts that work through a Handler and finds all instance ids itself.
 * updateWidgets styles one base RemoteViews, clones it per widget id, fills the clone from the
 * location chosen by that widget's stored TimeRange record, and pushes it to AppWidgetManager. The
 * rotate-city broadcast advances the record's location index and redraws every instance, and
 * bitmaps drawn during a pass are recycled after it.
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

public class WidgetWeather4x2Fct extends AppWidgetProvider {

	/**
	 * Working view set: updateWidgets first holds the shared, styled template in it, then
	 * reassigns it to a fresh clone for each widget id in the loop.
	 */
	private RemoteViews views = null;
	private Prefs settings;
	/**
	 * Gives access to stored locations, their daily and hourly forecasts, and the per-widget
	 * TimeRange records that hold each widget's selected location.
	 */
	private WeatherRepository locationStore;
	private WeatherIconMapper iconResolver;
	/**
	 * The location being drawn for the current widget; it is overwritten on every loop iteration,
	 * so it only holds meaningful data inside one pass of updateWidgets.
	 */
	private CityWeather weather;
	private List<DailyForecast> dailyForecasts;
	private List<HourlyForecast> hourlyForecasts;
	private Handler handler;
	/**
	 * The clock, date and am/pm bitmaps are kept in fields so recycleBitmaps can free them after
	 * the loop; each iteration overwrites the fields, so at that point they hold the bitmaps drawn
	 * for the last widget processed.
	 */
	private Bitmap clockBitmap;
	private Bitmap dateBitmap;
	private Bitmap ampmBitmap;
	private ResourceLookup textFormatter;

	/**
	 * Index into the stored location list for the widget being drawn; it is also sent to
	 * MainActivity as an extra, and is set to -1 when no locations exist.
	 */
	private int locationIndex = 0;

	/**
	 * Creates each helper only when its field is still null, so repeated calls are cheap;
	 * onReceive calls it before posting so the Handler exists, and a Handler built without a
	 * Looper binds to the calling thread, which is the receiver's thread here.
	 */
	private void initHelpers() {
		if (settings == null) {
			settings = Prefs.getInstance();
		}
		if (locationStore == null) {
			locationStore = new WeatherRepository();
		}
		if (iconResolver == null) {
			iconResolver = new WeatherIconMapper();
		}
		if (handler == null) {
			handler = new Handler();
		}
		if (textFormatter == null) {
			textFormatter = new ResourceLookup();
		}
	}

	/**
	 * Builds and pushes the views for each id in appWidgetIds: style, text colors and
	 * clock/calendar click targets go on one template, then each widget gets a clone filled with
	 * its own location's data and click handlers. Errors inside the data block or the
	 * click-handler block are swallowed, so a widget is still pushed with whatever was set before
	 * the failure.
	 */
	private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
		initHelpers();
		int textColor = Prefs.getTextColor();
		// shadowColor stays 0 when text shadow is off; the value is still passed to the secondary
		// text views and to every bitmap drawing call below.
		int shadowColor = 0;
		if (Prefs.shouldEnableTextShadow()) {
			shadowColor = Prefs.getTextShadowColor();
		}

		// adjust layout
		if (Prefs.isFixedWidgetHeight()) {
			// Both layouts must carry the same view ids, because every later call addresses those
			// ids regardless of which layout was chosen.
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx2_fct_fixed);
		} else {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx2_fct);
		}

		// Apply background style
		switch (Prefs.getPrefInt("widget_style")) {
		// Styles 0 to 5 each set the top background, the middle background and the three separator
		// lines; any other value leaves the layout's own defaults untouched.
		case 0:
			views.setInt(R.id.TopView, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 1:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s1);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",R.drawable.mid_widget_background);
			break;
		case 2:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 3:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line_5, View.GONE);
			break;
		case 4:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.clock_bg_style_4);
			views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			break;
		case 5:
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setViewVisibility(R.id.sep_line_5, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			// Style 5 is the only one that paints the top view with a plain color read from the
			// preferences instead of a drawable.
			views.setInt(R.id.TopView, "setBackgroundColor",
					Prefs.getWidgetBgColor());
			break;
		default:
			break;
		}

		// Colors are applied to the template before the per-widget clones are made, so every clone
		// inherits them; the secondary views, which later get the same texts as their primary
		// twins, take the shadow color.
		applyPrimaryTextColor(views, textColor);
		applySecondaryTextColor(views, shadowColor);

		// get clock and calendar app
		if (Prefs.getPrefString("clock_package", "").equals("")
				|| Prefs.getPrefString("clock_class", "").equals("")) {
			// Runs only while either stored name for the clock app is empty; the first result
			// row's columns 1 and 2 are saved as package and class, so once a match is stored the
			// lookup is skipped on later passes.
			String[][] clockApps = AppUtils.findClockApp();
			if (clockApps != null) {
				Prefs.setPrefString("clock_package", clockApps[0][1]);
				Prefs.setPrefString("clock_class", clockApps[0][2]);
			}
		}
		if (Prefs.getPrefString("cal_package", "").equals("")
				|| Prefs.getPrefString("cal_class", "").equals("")) {
			// Same lookup-once rule as the clock app, applied to the calendar app.
			String[][] calApps = AppUtils.findCalendarApp();
			if (calApps != null) {

				Prefs.setPrefString("cal_package", calApps[0][1]);
				Prefs.setPrefString("cal_class", calApps[0][2]);
			}
		}

		// get intent for clock app
		Intent clockIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(
						new ComponentName(Prefs.getPrefString(
								"clock_package",""), Prefs.getPrefString(
								"clock_class", "")));

		// get intent for calendar app
		Intent calIntent = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(
						new ComponentName(Prefs.getPrefString(
								"cal_package", ""), Prefs.getPrefString(
								"cal_class", "")));
		// These two click targets are set on the template, so they are shared by every widget
		// instance rather than built per id.
		PendingIntent clockPending = PendingIntent.getActivity(context, 0,
				clockIntent, 0);
		PendingIntent calPending = PendingIntent.getActivity(context, 0,
				calIntent, 0);
		// set onclick action to clock app
		views.setOnClickPendingIntent(R.id.img_clock, clockPending);
		views.setOnClickPendingIntent(R.id.img_ampm,clockPending);
		views.setOnClickPendingIntent(R.id.w_alarm,clockPending);
		// set onclick action to calendar app
		views.setOnClickPendingIntent(R.id.img_date,calPending);

		// baseViews keeps the template so each iteration clones it rather than the previous
		// widget's filled views.
		RemoteViews baseViews = views;
		for (int id : appWidgetIds) {
			// Each widget starts from the shared style and click setup, never from another
			// widget's texts and icons.
			views = baseViews.clone();
			// A widget's record stores the widget id in startMinutes and its selected location
			// index in endMinutes.
			TimeRange city_animsetup = locationStore.getWidgetInstance(id);
			if (city_animsetup != null) {
				// Clamp example: with location_count 2 and a stored index of 3, the index becomes
				// 0 so getLocationByIndex stays within the list.
				locationIndex = city_animsetup.endMinutes;
				//prevent listIndexOutOfBound exception when location count shrinks
				if (locationIndex > Prefs.getPrefInt("location_count")-1){
					locationIndex = 0;
					city_animsetup.endMinutes = locationIndex;
				}
			} else {
				// First sight of this widget id: a record is created pointing at location 0 and
				// stored.
				city_animsetup = new TimeRange();
				locationIndex = 0;
				city_animsetup.endMinutes = 0;
				city_animsetup.startMinutes = id;
				WeatherRepository.createWidgetInstance(city_animsetup);
			}
			// With no stored locations the whole data block is skipped; the widget keeps the
			// template's layout and still receives its click handlers below.
			if (Prefs.getPrefInt("location_count") > 0) {

				// Any exception in this block abandons the remaining fields for this widget, but
				// control still reaches the click-handler block and updateAppWidget.
				try {
					weather = locationStore.getLocationByIndex(locationIndex);

					String clockFontString = Prefs.getWidgetFont();

					// The device zone is used by default; only locations after index 0, and only
					// with the local-time preference on, switch to the zone built from the
					// location's rawOffset and dstOffset fields.
					TimeZone currentTimeZone = TimeZone.getDefault();
					String tzId = weather.weather.current.rawOffset;
					String tzOffset = weather.weather.current.dstOffset;
					if (locationIndex > 0 && Prefs.shouldDisplayLocaltime()) {
						currentTimeZone = TimeZoneUtils.getTimeZone(tzId,
								tzOffset);
					}
					String fullTime = TimeFormatter.formatCurrentTime( Prefs.shouldRemoveHourZero(), currentTimeZone);
					//check if time format is in 12 hours
					RemoteViews amPmViews;
					// A length of 6 or more is taken to mean a time followed by a space and a
					// suffix: "9:05 PM" (7 characters) splits into "9:05" and "PM", while a
					// 24-hour "21:05" (5 characters) goes to the else branch.
					if (fullTime.length() >= 6) {
						String time = fullTime.split(" ")[0];
						String ampm = fullTime.split(" ")[1];

						// pad four-character times when the KaushanScript font is used
						if (Prefs.getWidgetFont().contains("KaushanScript") && time.length() == 4) {
							time = time + " ";
						}
						clockBitmap = BitmapUtils.drawTextBitmap(time,Prefs.getWidgetFont(),textColor,shadowColor,Prefs.getClockFontSize());
						views.setImageViewBitmap(R.id.img_clock, clockBitmap);
						if (Prefs.shouldShowAmPm()){
							// The am/pm text is drawn at half the clock size using integer
							// division, so a clock size of 75 gives 37.
							ampmBitmap = BitmapUtils.drawTextBitmap(ampm,Prefs.getWidgetFont(),textColor,shadowColor,Prefs.getClockFontSize()/2);
							views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
							views.setImageViewBitmap(R.id.img_ampm,ampmBitmap);

						}else{
							// amPmViews refers to the same object as views, so hiding the am/pm
							// layout through it changes this widget's views directly.
							amPmViews = views;
							amPmViews.setViewVisibility(R.id.layout_ampm,View.GONE);
						}
					} else {
						String time = fullTime;

						// pad four-character times when the KaushanScript font is used
						if (Prefs.getWidgetFont().contains("KaushanScript") && time.length() == 4) {
							time = time + " ";
						}
						// This branch uses the font read once into clockFontString, while the
						// 12-hour branch reads the font preference again; both come from the same
						// getter.
						clockBitmap = BitmapUtils.drawTextBitmap(time,clockFontString,textColor,shadowColor,Prefs.getClockFontSize());
						views.setImageViewBitmap(R.id.img_clock,clockBitmap);
						amPmViews = views;
						amPmViews.setViewVisibility(R.id.layout_ampm,View.GONE);
					}

					String dateStr = TimeFormatter.formatDateWithZone(new Date(),Prefs.getDateFormat(), currentTimeZone,Prefs.shouldRemoveHourZero());
					// The week number comes from a Calendar in the same zone as the date text, so
					// the appended value stays consistent with the displayed date, e.g. " / 23" is
					// added to the formatted date.
					String weekOfYear = String.valueOf(Calendar.getInstance(currentTimeZone).get(Calendar.WEEK_OF_YEAR));
					// Append Week of year if enabled
					if (Prefs.shouldShowWeek()) {
						dateStr += " / " + weekOfYear;
					}

					// The date bitmap uses a fixed size of 24, independent of the clock size
					// preference.
					dateBitmap = BitmapUtils.drawTextBitmap(dateStr,clockFontString,textColor,shadowColor,24);
					views.setImageViewBitmap(R.id.img_date,dateBitmap);
					views.setTextViewText(R.id.w_city, weather.name);
					views.setTextViewText(R.id.w_city_s, weather.name);
					// The text shows the condition with its day/night marker removed, while the
					// icon lookup below receives the full condition.
					String cond = WeatherIconMapper.stripDayNight(weather.weather.current.condition);
					views.setTextViewText(R.id.w_cond,ResourceLookup.getLocalizedString(cond));
					views.setTextViewText(R.id.w_cond_s,
							ResourceLookup.getLocalizedString(cond));
					// For current conditions the three trailing string arguments are the literal
					// "void"; the hourly path passes sunrise, sunset and the forecast time in
					// those positions.
					int weatherIcon = WeatherIconMapper.getIconResId(
							weather.weather.current.condition,
							new Place(weather.latitude,
									weather.longitude),WeatherIconMapper.ForecastType.CURRENT,
									Prefs.getWeatherProvider(), "void", "void","void",true);
					// Icon set 0 shows the w_icon view and hides w_icon_dark, any other value does
					// the reverse; exactly one of the two is visible.
					if (Prefs.getThemeIconSet() == 0) {
						views.setViewVisibility(R.id.w_icon, View.VISIBLE);
						views.setViewVisibility(R.id.w_icon_dark, View.GONE);
						views.setImageViewResource(R.id.w_icon,weatherIcon);
					} else {
						views.setViewVisibility(R.id.w_icon, View.GONE);
						views.setViewVisibility(R.id.w_icon_dark, View.VISIBLE);
						views.setImageViewResource(R.id.w_icon_dark,weatherIcon);
					}
					views.setTextViewText(R.id.w_temp,WeatherFormatter.formatTemperature(weather.weather.current));
					views.setTextViewText(R.id.w_temp_s,WeatherFormatter.formatTemperature(weather.weather.current));

					//show feels like if enabled
					if (Prefs.shouldShowFeelsLike()){
						views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
						views.setTextViewText(R.id.w_feels_like,context.getString(R.string.feel_like)+" "+ WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
						views.setTextViewText(R.id.w_feels_like_s,context.getString(R.string.feel_like)+" "+ WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
					}else{
						views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
					}
					//show humidity if enabled
					if (Prefs.shouldShowHumidity()){
						views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
						String humi = weather.weather.current.humidity;
						String humi_string = context.getString(R.string.humidity) + ": ";
						views.setTextViewText(R.id.w_humi,(humi_string+WeatherFormatter.formatHumidity(humi)));
						views.setTextViewText(R.id.w_humi_s,(humi_string+WeatherFormatter.formatHumidity(humi)));

					}else{
						views.setViewVisibility(R.id.w_humi_f, View.GONE);

					}
					//show wind if enabled
					if (Prefs.shouldShowWind()){
						views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
						String wind ="";
						// A missing wind value leaves only the label, e.g. "Wind: " followed by
						// nothing.
						if (weather.weather.current.wind != null) {
							wind = WeatherFormatter.formatWind(weather.weather.current.wind, false);
						}
						String wind_string = context.getString(R.string.wind) + ": ";
						views.setTextViewText(R.id.w_wind,wind_string+wind);
						views.setTextViewText(R.id.w_wind_s,wind_string+wind);
					}else{
						views.setViewVisibility(R.id.w_wind_f, View.GONE);
					}
					//show pressure if enabled
					if (Prefs.shouldShowPressure()){
						views.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
						String pressure = WeatherFormatter.formatPressure(weather.weather.current.pressure);
						String pressure_string = context.getString(R.string.pressure) + ": ";
						views.setTextViewText(R.id.w_pressure,pressure_string+pressure);
						views.setTextViewText(R.id.w_pressure_s,pressure_string+pressure);

					}else{
						views.setViewVisibility(R.id.w_pressure_f, View.GONE);
					}

					//show high/low temp if enabled
					if (Prefs.shouldShowHighLow()){
						views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);

						// The range comes from the first daily forecast; an empty list makes
						// get(0) throw, which the outer catch absorbs, skipping everything after
						// this point for this widget.
						dailyForecasts = locationStore.getDayForecasts(weather.id);
						views.setTextViewText(R.id.w_low_high,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
						views.setTextViewText(R.id.w_low_high_s,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));

					}else{
						views.setViewVisibility(R.id.w_low_high_f, View.GONE);
					}
					//show/hide date&time according to settings
					if (Prefs.shouldShowDateTime()){
						views.setViewVisibility(R.id.img_date, View.VISIBLE);
						views.setViewVisibility(R.id.img_clock, View.VISIBLE);
						views.setViewVisibility(R.id.layout_ampm, Prefs.shouldShowAmPm() ? View.VISIBLE : View.GONE);
					}else{
						views.setViewVisibility(R.id.img_date, View.GONE);
						views.setViewVisibility(R.id.img_clock, View.GONE);
						views.setViewVisibility(R.id.layout_ampm, View.GONE);
					}
					// Hourly mode fills the five slots from the first five hourly entries; the
					// daily branch below fills them from daily entries instead.
					if (Prefs.shouldShowHourlyForecast()){
						//get hourly forecasts for location
						hourlyForecasts = locationStore.getHourForecasts(weather.id);
						int iconId1 = 0,iconId2 = 0,iconId3 = 0,iconId4 = 0,iconId5 = 0;
						// Each group of five calls has its own try, so a short list fills slots up
						// to the first missing entry: with three hourly entries, slots 1 to 3 are
						// set and slots 4 and 5 keep their template texts.
						try {
							views.setTextViewText(R.id.w_hilow_1,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
						}catch (Exception ex){
						}


						try {
							views.setTextViewText(R.id.w_hilow_1_s,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2_s,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3_s,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4_s,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5_s,WeatherFormatter.formatHourlyTemperature(hourlyForecasts.get(4)));
						}catch (Exception ex){
						}

						// Set the forecast hours, locale-aware for RTL languages
						try {
							// Forecast times are split on "T" and the part after it is formatted;
							// right-to-left languages go through the variant that takes the
							// default Locale.
							if (AppUtils.isRtlLanguage()) {
								views.setTextViewText(R.id.w_day_1,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(0).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(1).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(2).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(3).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(4).time, "T",Prefs.shouldRemoveHourZero()));
							}else {
								views.setTextViewText(R.id.w_day_1,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).time, "T",Prefs.shouldRemoveHourZero()));
							}
						}catch(Exception ex){

						}

						try {
							if (AppUtils.isRtlLanguage()) {
								views.setTextViewText(R.id.w_day_1_s,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(0).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2_s,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(1).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3_s,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(2).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4_s,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(3).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5_s,TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),hourlyForecasts.get(4).time, "T",Prefs.shouldRemoveHourZero()));

							}else {
								views.setTextViewText(R.id.w_day_1_s,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(0).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2_s,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(1).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3_s,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(2).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4_s,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(3).time, "T",Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5_s,TimeFormatter.formatTimeAfterSplit(hourlyForecasts.get(4).time, "T",Prefs.shouldRemoveHourZero()));

							}
						}catch(Exception ex){

						}


						// Hourly icons also receive the location's sunrise, sunset and the
						// forecast time; ids assigned before a failure keep their values, the rest
						// stay 0 and are passed to the image views as they are.
						try {
							iconId1 = WeatherIconMapper.getIconResId(hourlyForecasts.get(0).condition,  new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset,hourlyForecasts.get(0).time,true);
							iconId2 = WeatherIconMapper.getIconResId(hourlyForecasts.get(1).condition,  new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset,hourlyForecasts.get(1).time,true);
							iconId3 = WeatherIconMapper.getIconResId(hourlyForecasts.get(2).condition,  new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset,hourlyForecasts.get(2).time,true);
							iconId4 = WeatherIconMapper.getIconResId(hourlyForecasts.get(3).condition,  new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset,hourlyForecasts.get(3).time,true);
							iconId5 = WeatherIconMapper.getIconResId(hourlyForecasts.get(4).condition,  new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), weather.weather.current.sunrise, weather.weather.current.sunset,hourlyForecasts.get(4).time,true);
						}
						catch(Exception e){

						}


						views.setImageViewResource(R.id.img_icon_1,
								iconId1);
						views.setImageViewResource(R.id.img_icon_2,
								iconId2);
						views.setImageViewResource(R.id.img_icon_3,
								iconId3);
						views.setImageViewResource(R.id.img_icon_4,
								iconId4);
						views.setImageViewResource(R.id.img_icon_5,
								iconId5);
					} else {
						// Daily mode reads the daily forecasts here; with the moon-phase
						// preference on, the five slots show day names with moon icons and
						// illumination percentages instead of temperatures and condition icons.
						dailyForecasts = locationStore.getDayForecasts(weather.id);
						//show moon phase
						if (Prefs.shouldShowMoonPhase()){
							try {
								views.setTextViewText(R.id.w_day_1,ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2,ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3,ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4,ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5,ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch (Exception ex){
							};
							try {
								views.setTextViewText(R.id.w_day_1_s,ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2_s,ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3_s,ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4_s,ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5_s,ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch (Exception ex){

							};
							// Each date is parsed as "yyyy-MM-dd", then the Calendar's zone is set
							// after setTime, which keeps the parsed instant but reads its fields
							// in the widget's zone before MoonInfo uses them.
							Date date_1 = TimeFormatter.parseDate(dailyForecasts.get(0).date,"yyyy-MM-dd");
							Calendar calendar_1 = Calendar.getInstance();
							calendar_1.setTime(date_1);
							calendar_1.setTimeZone(currentTimeZone);
							MoonInfo mi_1 = new MoonInfo(calendar_1);
							int iconId1 = (int) mi_1.moonPhaseIconId();
							// The illumination value is shown as its string form with "%"
							// appended, in both the primary and the secondary slot.
							String Percent1 =String.valueOf(mi_1.illuminationPercent()) + "%";
							views.setImageViewResource(R.id.img_icon_1, iconId1);
							views.setTextViewText(R.id.w_hilow_1, Percent1);
							views.setTextViewText(R.id.w_hilow_1_s, Percent1);
							// Days 2 to 4 are not inside their own try, so a parse or lookup
							// failure here jumps to the outer catch and leaves the later slots
							// unset.
							Date date_2 = TimeFormatter.parseDate(dailyForecasts.get(1).date,"yyyy-MM-dd");
							Calendar calendar_2 = Calendar.getInstance();
							calendar_2.setTime(date_2);
							calendar_2.setTimeZone(currentTimeZone);
							MoonInfo mi_2 = new MoonInfo(calendar_2);
							int iconId2 = (int) mi_2.moonPhaseIconId();
							String Percent2 =String.valueOf(mi_2.illuminationPercent()) + "%";
							views.setImageViewResource(R.id.img_icon_2, iconId2);
							views.setTextViewText(R.id.w_hilow_2, Percent2);
							views.setTextViewText(R.id.w_hilow_2_s, Percent2);
							Date date_3 = TimeFormatter.parseDate(dailyForecasts.get(2).date,"yyyy-MM-dd");
							Calendar calendar_3 = Calendar.getInstance();
							calendar_3.setTime(date_3);
							calendar_3.setTimeZone(currentTimeZone);
							MoonInfo mi_3 = new MoonInfo(calendar_3);
							int iconId3 = (int) mi_3.moonPhaseIconId();
							String Percent3 =String.valueOf(mi_3.illuminationPercent()) + "%";
							views.setImageViewResource(R.id.img_icon_3, iconId3);
							views.setTextViewText(R.id.w_hilow_3, Percent3);
							views.setTextViewText(R.id.w_hilow_3_s, Percent3);
							Date date_4 = TimeFormatter.parseDate(dailyForecasts.get(3).date,"yyyy-MM-dd");
							Calendar calendar_4 = Calendar.getInstance();
							calendar_4.setTime(date_4);
							calendar_4.setTimeZone(currentTimeZone);
							MoonInfo mi_4 = new MoonInfo(calendar_4);
							int iconId4 = (int) mi_4.moonPhaseIconId();
							String Percent4 =String.valueOf(mi_4.illuminationPercent()) + "%";
							views.setImageViewResource(R.id.img_icon_4, iconId4);
							views.setTextViewText(R.id.w_hilow_4, Percent4);
							views.setTextViewText(R.id.w_hilow_4_s, Percent4);

							// Only the fifth day is guarded on its own, so a list of four daily
							// entries still shows four moon phases.
							try {
								Date date_5 = TimeFormatter.parseDate(dailyForecasts.get(4).date,"yyyy-MM-dd");
								Calendar calendar_5 = Calendar.getInstance();
								calendar_5.setTime(date_5);
								calendar_5.setTimeZone(currentTimeZone);
								MoonInfo mi_5 = new MoonInfo(calendar_5);
								int iconId5 = (int) mi_5.moonPhaseIconId();
								String Percent5 =String.valueOf(mi_5.illuminationPercent()) + "%";
								views.setImageViewResource(R.id.img_icon_5, iconId5);
								views.setTextViewText(R.id.w_hilow_5, Percent5);
								views.setTextViewText(R.id.w_hilow_5_s, Percent5);
							}catch (Exception e){
							}

						}else {
							//set high/low temperatures
							try {
								views.setTextViewText(R.id.w_hilow_1,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
							}catch (Exception ex){

							}

							try {
								views.setTextViewText(R.id.w_hilow_1_s,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2_s,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3_s,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4_s,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5_s,WeatherFormatter.formatTemperatureRange(dailyForecasts.get(4)));
							}catch (Exception ex){

							}
							//set days of week day forecasts(daily)
							try {
								views.setTextViewText(R.id.w_day_1,ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2,ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3,ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4,ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5,ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch (Exception ex){

							};
							try {
								views.setTextViewText(R.id.w_day_1_s,ResourceLookup.getLocalizedString(dailyForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2_s,ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3_s,ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4_s,ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5_s,ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch (Exception ex){

							};
							// Icon ids start at 0 so that slots whose lookup failed still receive
							// a value in the calls below; daily icons take the literal "void" for
							// the three trailing string arguments.
							int iconId1 = 0;
							int iconId2 = 0;
							int iconId3 = 0;
							int iconId4 = 0;
							int iconId5 = 0;
							try {
								iconId1 = WeatherIconMapper.getIconResId(dailyForecasts.get(0).condition, new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void",true);
								iconId2 = WeatherIconMapper.getIconResId(dailyForecasts.get(1).condition, new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void",true);
								iconId3 = WeatherIconMapper.getIconResId(dailyForecasts.get(2).condition, new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void",true);
								iconId4 = WeatherIconMapper.getIconResId(dailyForecasts.get(3).condition, new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void",true);
								iconId5 = WeatherIconMapper.getIconResId(dailyForecasts.get(4).condition, new Place(weather.latitude, weather.longitude),WeatherIconMapper.ForecastType.DAY_FORECAST, Prefs.getWeatherProvider(), "void", "void", "void",true);
							}
							catch(Exception e)
							{
							};

							views.setImageViewResource(R.id.img_icon_1,
									iconId1);
							views.setImageViewResource(R.id.img_icon_2,
									iconId2);
							views.setImageViewResource(R.id.img_icon_3,
									iconId3);
							views.setImageViewResource(R.id.img_icon_4,
									iconId4);
							views.setImageViewResource(R.id.img_icon_5,
									iconId5);
						}
					}
				} catch (Exception ex) {
				}
			}

			// Click handlers live in their own try so they are attached even when the data block
			// above failed.
			try {
				if (Prefs.getPrefInt("location_count") == 0) {
					// With no locations, -1 is sent to MainActivity instead of a list index.
					locationIndex = -1;
				}

				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("locationIndex", locationIndex);
				// Using the widget id as request code keeps one PendingIntent per widget, and
				// FLAG_UPDATE_CURRENT replaces the extras so the latest locationIndex is
				// delivered.
				PendingIntent notificationIntent = PendingIntent.getActivity(context, id, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.w_mid_layout,notificationIntent);
				views.setOnClickPendingIntent(R.id.w_mid_frame,notificationIntent);

				// The rotate broadcast is addressed to this provider with the widget id as extra;
				// onReceive handles it by advancing that widget's location.
				Intent intentRotate = new Intent();
				intentRotate.setClass(context, WidgetWeather4x2Fct.class);
				intentRotate.setAction(AppUtils.rotateCityAction);
				intentRotate.putExtra("appWidgetId", id);
				PendingIntent pendingRotate = PendingIntent.getBroadcast(context, id, intentRotate,PendingIntent.FLAG_UPDATE_CURRENT);

				// With exactly one location, tapping the city name opens the app instead of
				// rotating, since there is nothing to rotate to.
				if (Prefs.getPrefInt("location_count") == 1) {
					views.setOnClickPendingIntent(R.id.w_city,notificationIntent);
				} else {
					views.setOnClickPendingIntent(R.id.w_city,pendingRotate);
				}
			} catch (Exception e) {
			}

			// Each widget id receives its own clone, so updates for different instances never
			// share texts or icons.
			appWidgetManager.updateAppWidget(id, views);
		}//end for each widgetId
		// Recycling runs once, after every widget has been pushed.
		recycleBitmaps();
	}



	/**
	 * Sets one color on every primary text view of the layout; called on the template so all
	 * clones inherit it.
	 */
	private static void applyPrimaryTextColor(RemoteViews views, int textColor) {
		views.setTextColor(R.id.w_city, textColor);
		views.setTextColor(R.id.w_cond, textColor);
		views.setTextColor(R.id.w_temp, textColor);
		views.setTextColor(R.id.w_humi, textColor);
		views.setTextColor(R.id.w_wind, textColor);
		views.setTextColor(R.id.w_feels_like, textColor);
		views.setTextColor(R.id.w_pressure, textColor);
		views.setTextColor(R.id.w_low_high, textColor);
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
	 * Frees the bitmaps held in the fields and nulls them so a later pass starts clean, then
	 * requests a garbage collection; any exception during this is ignored.
	 */
	private void recycleBitmaps() {
			try{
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
				System.gc();

			}catch (Exception ignored){

			}


	}



	/**
	 * Same as applyPrimaryTextColor for the secondary text views, which receive the shadow color.
	 */
	private static void applySecondaryTextColor(RemoteViews views, int textColor) {
		views.setTextColor(R.id.w_city_s, textColor);
		views.setTextColor(R.id.w_cond_s, textColor);
		views.setTextColor(R.id.w_temp_s, textColor);
		views.setTextColor(R.id.w_humi_s, textColor);
		views.setTextColor(R.id.w_wind_s, textColor);
		views.setTextColor(R.id.w_feels_like_s, textColor);
		views.setTextColor(R.id.w_pressure_s, textColor);
		views.setTextColor(R.id.w_low_high_s, textColor);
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
	

	/**
	 * super.onReceive runs first, so standard widget broadcasts still reach onUpdate; the update,
	 * time-changed and user-present actions then also schedule a full redraw through the Handler.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		initHelpers();
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// On a widget update with no stored locations, an extra broadcast is sent with
			// enforceWidgetUpdateAction before the redraw is scheduled.
			if (Prefs.getPrefInt("location_count") == 0
					&& intent.getAction().equals(
							AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				Intent serviceIntent = new Intent(AppUtils.enforceWidgetUpdateAction);
				context.sendBroadcast(serviceIntent);
			}

			// The posted task reads the ids of all instances of this provider itself and returns
			// early when there are none, so the redraw never runs on an empty id array.
			handler.post(new Runnable() {
				public void run() {

					try {
						ComponentName mWidget = new ComponentName(context,WidgetWeather4x2Fct.class);
						AppWidgetManager mgr = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(mWidget);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception ex) {
					}
				}
			});
		}

		// The wake-up action triggers the same full redraw as the update actions.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName mWidget = new ComponentName(context,WidgetWeather4x2Fct.class);
						AppWidgetManager mgr = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(mWidget);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception ex) {
					}
				}
			});
		}

		// Rotation needs the appWidgetId extra; without it the broadcast is ignored.
		if (intent.getAction().equals(AppUtils.rotateCityAction) && intent.hasExtra("appWidgetId")) {
			final int intExtra = intent.getIntExtra("appWidgetId", 0);
			handler.post(new Runnable() {
				public void run() {
					TimeRange city_animsetup = locationStore.getWidgetInstance(intExtra);
					// move to the next location, or create the widget record if there is none
					int mCityCount = Prefs.getPrefInt("location_count");
					if (city_animsetup != null) {
						int mIndex = city_animsetup.endMinutes;
						// The index wraps to 0 at or beyond the last location: with 3 locations, 0
						// becomes 1, 1 becomes 2, and 2 (or a stale 5) becomes 0; with one
						// location the index stays 0.
						mIndex = (mIndex >= mCityCount - 1) ? 0 : ++mIndex;
						city_animsetup.endMinutes = mIndex;
						WeatherRepository.updateWidgetInstance(city_animsetup);
					} else {
						city_animsetup = new TimeRange();
						// A widget with no record starts at index 1; with only one location,
						// updateWidgets clamps that back to 0.
						city_animsetup.endMinutes = 1;
						city_animsetup.startMinutes = intExtra;
						WeatherRepository.createWidgetInstance(city_animsetup);
					}

					// Every instance of this provider is redrawn, not only the rotated one,
					// because updateWidgets rebuilds views for all ids it is given.
					try {
						ComponentName mWidget = new ComponentName(context,WidgetWeather4x2Fct.class);
						AppWidgetManager mgr = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(mWidget);
						if (appWidgetIds.length == 0) {
							return;
						}
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception ex) {
					}

				}
			});
		}

	}


	/**
	 * The redraw runs directly on the ids passed in, and any exception is swallowed so
	 * super.onUpdate is still called.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception ex) {
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
