/*
 * Renders a home-screen widget showing a clock, the date, the next alarm, the battery level and
 * the weather of one saved location per widget instance. onReceive reacts to update, time-change,
 * user-present, wakeup and rotate-city broadcasts by posting a Runnable that finds every placed
 * instance of this provider and calls updateWidgets, while onUpdate calls it directly with the ids
 * it is given. updateWidgets first builds one shared RemoteViews holding style, colors, taps,
 * alarm and battery, then clones it for each widget id and fills in that widget's location fields.
 * Which location a widget shows is kept as a TimeRange record whose startMinutes is the widget id
 * and whose endMinutes is the location index. Both entry points call initHelpers first so the
 * helper fields exist.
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
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetWeather4x2LC extends AppWidgetProvider {
	/**
	 * Location index of the widget being drawn; overwritten for each widget id in the loop, set to
	 * -1 when no locations exist, and passed to MainActivity as an extra.
	 */
	private int locationIndex = 0;
	private WeatherRepository locationStore;
	private Prefs settings;
	/**
	 * Weather of the location loaded for the current widget; replaced on every loop pass.
	 */
	private CityWeather weatherData;
	/**
	 * Holds the shared base views first, then the clone of the widget currently being filled.
	 */
	private RemoteViews remoteViews;
	/**
	 * recycleBitmaps releases the clock, date, battery and alarm bitmaps after the loop has pushed
	 * every widget.
	 */
	private Bitmap clockBitmap, dateBitmap, batteryBitmap, ampmBitmap, alarmBitmap;
	/**
	 * A Handler created with no arguments is bound to the looper of the thread that first calls
	 * initHelpers; for onReceive that is the main thread.
	 */
	private Handler handler;
	private WeatherIconMapper conditionIcons;
	private NetworkStatus networkStatus;
	private DataHelper refresher;
	private List<DailyForecast> forecastList;
	private ResourceLookup conditionText;

	/**
	 * Creates each helper only when its field is null, so repeated calls from onReceive and
	 * updateWidgets on the same receiver object reuse the same instances.
	 */
	private void initHelpers() {
		if (settings == null)
			settings = Prefs.getInstance();
		if (locationStore == null)
			locationStore = new WeatherRepository();
		if (handler == null)
			handler = new Handler();
		if (conditionIcons == null)
			conditionIcons = new WeatherIconMapper();
		if (networkStatus == null)
			networkStatus = new NetworkStatus();
		if (refresher == null)
			refresher = new DataHelper();
		if (conditionText == null)
			conditionText = new ResourceLookup();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// AppWidgetProvider's own dispatch runs first, so a standard update broadcast also reaches
		// onUpdate in addition to the posted redraw below.
		super.onReceive(context, intent);
		initHelpers();

		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

			// When no location is saved yet, a periodic update also broadcasts the enforced-update
			// action; the redraw below still runs and shows only the parts that need no weather.
			if (settings.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				Intent wake = new Intent(AppUtils.enforceWidgetUpdateAction);
				context.sendBroadcast(wake);
			}

			// The redraw runs as a later message on the handler's thread. It asks the manager for
			// all ids of this provider rather than using ids from the intent, returns when none
			// are placed, and drops any exception, so a failed draw leaves the widgets as they
			// were.
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName cn = new ComponentName(context, WidgetWeather4x2LC.class);
						AppWidgetManager mgr = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0) return;
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception e) {
						// do nothing
					}
				}
			});
		}

		// The wakeup action triggers the same redraw of every instance.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName cn = new ComponentName(context, WidgetWeather4x2LC.class);
						AppWidgetManager mgr = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = mgr.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0) return;
						updateWidgets(context, appWidgetIds, mgr);
					} catch (Exception e) {
						// do nothing
					}
				}
			});
		}

		// Sent by the city-label tap set up in updateWidgets; without a widget id extra the
		// broadcast is ignored.
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				handler.post(new Runnable() {
					public void run() {

						TimeRange record = locationStore.getWidgetInstance(appWidgetId);
						locationIndex = 0;
						int locations = settings.getPrefInt("location_count");
						if (record != null) {
							// Advances the stored index cyclically. With 3 locations a stored 2
							// meets 2 >= 2 and wraps to 0, while a stored 0 becomes 1. With 0 or 1
							// locations the test is always true, so the index stays 0.
							locationIndex = record.endMinutes;
							if (locationIndex >= locations - 1)
								locationIndex = 0;
							else
								locationIndex += 1;
							record.endMinutes = locationIndex;
							// The advanced index is written back so the next draw of this widget
							// reads it.
							WeatherRepository.updateWidgetInstance(record);
						} else {
							// A widget without a record has been showing index 0, so the new
							// record starts at 1, the next location. With only one location,
							// updateWidgets later resets this 1 to 0 because it exceeds count
							// minus one.
							record = new TimeRange();
							record.endMinutes = 1;
							record.startMinutes = appWidgetId;
							WeatherRepository.createWidgetInstance(record);
						}

						// Although only one widget rotated, every instance is redrawn.
						try {
							ComponentName cn = new ComponentName(context, WidgetWeather4x2LC.class);
							AppWidgetManager mgr = AppWidgetManager.getInstance(context);
							int[] appWidgetIds = mgr.getAppWidgetIds(cn);
							if (appWidgetIds.length == 0) return;
							updateWidgets(context, appWidgetIds, mgr);
						} catch (Exception e) {
							// do nothing
						}
					}
				});
			}
		}
	}

	/**
	 * Draws exactly the ids the framework passes; any exception is swallowed before the superclass
	 * call.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception e) {
			// do nothing
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Builds the base views once and then, per widget id, clones them, adds location data and
	 * click intents, and pushes the result. Anything drawn before the loop is identical for all
	 * widgets.
	 */
	private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
		initHelpers();

		// The shadow color stays 0 when shadows are off. It is used both as the color of the _s
		// text views and as the shadow passed to every drawn text bitmap.
		int widgetTextColor = settings.getTextColor();
		int widgetShadowColor = 0;
		if (settings.shouldEnableTextShadow())
			widgetShadowColor = settings.getTextShadowColor();

		// A fixed-height setting picks a separate layout; both layouts must contain every view id
		// set below.
		if (settings.isFixedWidgetHeight())
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nx2_lc_fixed);
		else
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nx2_lc);

		// Every case sets both the TopView and w_mid_layout backgrounds and both separators; a
		// resource id of 0 removes a background. A style outside 0 to 5 leaves the layout's own
		// backgrounds and separators.
		switch (settings.getPrefInt("widget_style")) {
			case 0: // Transparent BG
				remoteViews.setInt(R.id.TopView, "setBackgroundResource", 0);
				remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
				remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
				break;

			case 1:
				remoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
				remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
				remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
				remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
				break;

			case 2:
				remoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0); // this is to reset the 4th style background to default
				remoteViews.setViewVisibility(R.id.sep_line, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
				break;

			case 3:
				remoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0); // this is to reset the 4th style background to default
				remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
				remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
				break;

			case 4: // Mid layout BG
				remoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
				remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
				remoteViews.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
				break;

			case 5: // Fixed/solid color
				// Style 5 uses a plain color from settings instead of a drawable.
				remoteViews.setInt(R.id.TopView, "setBackgroundColor", settings.getWidgetBgColor());
				remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0); // this is to reset the 4th style background to default
				remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
				remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
				break;
		}

		// Colors are applied to the base before cloning, so every clone inherits them. Each text
		// below is written to a plain view and its _s twin, which gets the shadow color.
		setPrimaryTextColor(remoteViews, widgetTextColor);
		setSecondaryTextColor(remoteViews, widgetShadowColor);

		// The clock app is looked up only while its package or class pref is empty, and the first
		// entry's [0][1] and [0][2] values are stored. If the lookup returns null the prefs stay
		// empty and the ComponentName below is built from empty strings.
		if (settings.getPrefString("clock_package", "").equals("") || settings.getPrefString("clock_class", "").equals("")) {
			String[][] appList = AppUtils.findClockApp();
			if (appList != null) {
				settings.setPrefString("clock_package", appList[0][1]);
				settings.setPrefString("clock_class", appList[0][2]);
			}
		}
		if (settings.getPrefString("cal_package", "").equals("") || settings.getPrefString("cal_class", "").equals("")) {
			String[][] list = AppUtils.findCalendarApp();
			if (list != null) {
				settings.setPrefString("cal_package", list[0][1]);
				settings.setPrefString("cal_class", list[0][2]);
			}
		}

		Intent clockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(settings.getPrefString("clock_package", ""), settings.getPrefString("clock_class", "")));
		// Clock and calendar share request code 0 but target different components, so the system
		// keeps them as two separate PendingIntents.
		PendingIntent clockPending = PendingIntent.getActivity(context, 0, clockIntent, 0);

		Intent calendarIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(settings.getPrefString("cal_package", ""), settings.getPrefString("cal_class", "")));
		PendingIntent calendarPending = PendingIntent.getActivity(context, 0, calendarIntent, 0);

		// Tapping the clock image or the alarm text opens the clock app; tapping the date opens
		// the calendar.
		remoteViews.setOnClickPendingIntent(R.id.img_clock, clockPending);
		remoteViews.setOnClickPendingIntent(R.id.w_alarm, clockPending);
		remoteViews.setOnClickPendingIntent(R.id.img_date, calendarPending);

		if (settings.shouldShowHighLow()) {
			remoteViews.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.w_low_high_f, View.GONE);
		}

		// alarm
		String alarmTime = TimeFormatter.getNextAlarmText(context);
		// The tinted alarm icon is fetched or created under its own cache name and set even when
		// it is hidden next.
		alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm, settings.getTextColor());
		remoteViews.setImageViewBitmap(R.id.img_alarm, alarmBitmap);
		// Hidden when there is no next alarm (null or empty text) or when the alarm option is off.
		if (alarmTime == null || alarmTime.equals("") || !settings.shouldDisplayAlarm()) {
			remoteViews.setViewVisibility(R.id.img_alarm, View.GONE);
			remoteViews.setViewVisibility(R.id.w_alarm_f, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.img_alarm, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
			remoteViews.setTextViewText(R.id.w_alarm, alarmTime.toUpperCase(Locale.getDefault()));
			remoteViews.setTextViewText(R.id.w_alarm_s, alarmTime.toUpperCase(Locale.getDefault()));
		}

		// battery
		if (settings.shouldDisplayBattery()) {
			remoteViews.setViewVisibility(R.id.img_battery, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_battery_f, View.VISIBLE);
			int batDrawable;
			String batId;
			// Picks one icon per ten-percent band of the stored level. For example, 45 falls into
			// the 40 to 49 band, giving bat5.awc and battery4. Anything below 10, including
			// negatives, uses the first icon, and 90 or more uses the last.
			if (settings.getPrefInt("battery_level") < 10) {
				batId = "bat1.awc";
				batDrawable = R.drawable.battery;
			} else if (settings.getPrefInt("battery_level") >= 10 && settings.getPrefInt("battery_level") < 20) {
				batId = "bat2.awc";
				batDrawable = R.drawable.battery1;
			} else if (settings.getPrefInt("battery_level") >= 20 && settings.getPrefInt("battery_level") < 30) {
				batId = "bat3.awc";
				batDrawable = R.drawable.battery2;
			} else if (settings.getPrefInt("battery_level") >= 30 && settings.getPrefInt("battery_level") < 40) {
				batId = "bat4.awc";
				batDrawable = R.drawable.battery3;
			} else if (settings.getPrefInt("battery_level") >= 40 && settings.getPrefInt("battery_level") < 50) {
				batId = "bat5.awc";
				batDrawable = R.drawable.battery4;
			} else if (settings.getPrefInt("battery_level") >= 50 && settings.getPrefInt("battery_level") < 60) {
				batId = "bat6.awc";
				batDrawable = R.drawable.battery5;
			} else if (settings.getPrefInt("battery_level") >= 60 && settings.getPrefInt("battery_level") < 70) {
				batId = "bat7.awc";
				batDrawable = R.drawable.battery6;
			} else if (settings.getPrefInt("battery_level") >= 70 && settings.getPrefInt("battery_level") < 80) {
				batId = "bat8.awc";
				batDrawable = R.drawable.battery7;
			} else if (settings.getPrefInt("battery_level") >= 80 && settings.getPrefInt("battery_level") < 90) {
				batId = "bat9.awc";
				batDrawable = R.drawable.battery8;
			} else {
				batId = "bat10.awc";
				batDrawable = R.drawable.battery9;
			}

			// Each band has its own cache name, so tinted variants of different icons do not
			// overwrite each other.
			batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(batId, batDrawable, settings.getTextColor());
			remoteViews.setImageViewBitmap(R.id.img_battery, batteryBitmap);
			remoteViews.setTextViewText(R.id.w_battery, String.valueOf(settings.getPrefInt("battery_level")) + "%");
			remoteViews.setTextViewText(R.id.w_battery_s, String.valueOf(settings.getPrefInt("battery_level")) + "%");
		} else {
			remoteViews.setViewVisibility(R.id.img_battery, View.GONE);
			remoteViews.setViewVisibility(R.id.w_battery_f, View.GONE);
		}

		if (settings.shouldShowFeelsLike()) {
			remoteViews.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.w_feels_like_f, View.GONE);
		}

		// Each widget starts from the shared style and click setup, never from another
		// widget's texts and icons.
		RemoteViews baseViews = remoteViews;
		for (int widgetId : appWidgetIds) {
			remoteViews = baseViews.clone();
			// location
			try {
				// Everything that needs a location sits in this try. An exception leaves the
				// remaining fields unset for this widget, but the click setup below still runs and
				// the widget is still pushed.
				if (settings.getPrefInt("location_count") > 0) {

					TimeRange timeRange = locationStore.getWidgetInstance(widgetId);
					if (timeRange != null) {
						// A stored index past the last location, e.g. 3 with 2 locations, falls
						// back to 0. The change is made only on this in-memory record and is not
						// saved here.
						locationIndex = timeRange.endMinutes;
						if (locationIndex > settings.getPrefInt("location_count") - 1) {
							locationIndex = 0;
							timeRange.endMinutes = locationIndex;
						}
					} else {
						// A widget's first draw creates its record at index 0, keyed by the widget
						// id.
						timeRange = new TimeRange();
						locationIndex = 0;
						timeRange.endMinutes = 0;
						timeRange.startMinutes = widgetId;
						WeatherRepository.createWidgetInstance(timeRange);
					}

					if (settings.getPrefInt("location_count") > 0) {
						weatherData = locationStore.getLocationByIndex(locationIndex);

						// Only locations after index 0 may use their own zone, built from the
						// stored raw and DST offsets, and only when local time display is on;
						// otherwise the device zone is used.
						TimeZone tz = TimeZone.getDefault();
						String zone = weatherData.weather.current.rawOffset;
						String zoneOffset = weatherData.weather.current.dstOffset;
						if (locationIndex > 0 && settings.shouldDisplayLocaltime())
							tz = TimeZoneUtils.getTimeZone(zone, zoneOffset);

						String time = TimeFormatter.formatCurrentTime(settings.shouldRemoveHourZero(), tz);
						// The Helvetica choice is swapped to Roboto-Thin for the clock digits
						// only; the AM/PM and date bitmaps use the configured font as is.
						String font = settings.getWidgetFont();
						if (font.equals("Helvetica.ttf"))
							font = "Roboto-Thin.ttf";

						// A string of six or more characters is taken as time plus marker, e.g.
						// "12:34 PM" (8 characters) splits into "12:34" and "PM". A shorter one,
						// e.g. "9:05", is drawn whole and the AM/PM area is hidden.
						if (time.length() >= 6) {
							String t1 = time.split(" ")[0]; //12:34
							String t2 = time.split(" ")[1]; //PM

							clockBitmap = BitmapUtils.drawTextBitmap(t1, font, widgetTextColor, widgetShadowColor, 150);
							remoteViews.setImageViewBitmap(R.id.img_clock, clockBitmap);

							if (settings.shouldShowAmPm()) {
								// The marker is drawn at half the clock font setting using integer
								// division, so a setting of 75 gives 37.
								ampmBitmap = BitmapUtils.drawTextBitmap(t2, settings.getWidgetFont(), widgetTextColor, widgetShadowColor, settings.getClockFontSize() / 2);
								remoteViews.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
								remoteViews.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
							} else {
								remoteViews.setViewVisibility(R.id.layout_ampm, View.GONE);
							}

						} else {
							clockBitmap = BitmapUtils.drawTextBitmap(time, font, widgetTextColor, widgetShadowColor, 150);
							remoteViews.setImageViewBitmap(R.id.img_clock, clockBitmap);
							remoteViews.setViewVisibility(R.id.layout_ampm, View.GONE);
						}

						String text = TimeFormatter.formatDateWithZone(new Date(), settings.getDateFormat(), tz, settings.shouldRemoveHourZero());
						// The week number is read in the same zone as the date and is appended as
						// " / " plus the number when week display is on.
						String weekOfYear = String.valueOf(Calendar.getInstance(tz).get(Calendar.WEEK_OF_YEAR));

						if (settings.shouldShowWeek())
							text += " / " + weekOfYear;

						dateBitmap = BitmapUtils.drawTextBitmap(text.toUpperCase(Locale.getDefault()), settings.getWidgetFont(), widgetTextColor, widgetShadowColor, 28);
						remoteViews.setImageViewBitmap(R.id.img_date, dateBitmap);

						// Forecast days for this location's id; only the first entry is read, for
						// the low/high text.
						forecastList = locationStore.getDayForecasts(weatherData.id);

						remoteViews.setTextViewText(R.id.w_city, weatherData.name);
						remoteViews.setTextViewText(R.id.w_city_s, weatherData.name);

						// The displayed condition text uses the condition with its day/night part
						// stripped, then localized, while the icon lookup below receives the
						// unstripped condition with the location's coordinates.
						String sCond = WeatherIconMapper.stripDayNight(weatherData.weather.current.condition);
						remoteViews.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(sCond));
						remoteViews.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(sCond));

						int conditionIcon = WeatherIconMapper.getIconResId(weatherData.weather.current.condition, new Place(weatherData.latitude, weatherData.longitude), WeatherIconMapper.ForecastType.CURRENT, settings.getWeatherProvider(), "void", "void", "void", true);

						// Icon set 0 shows the light image view; any other value shows the dark
						// one. Only one of the two is visible at a time.
						if (settings.getThemeIconSet() == 0) {
							remoteViews.setViewVisibility(R.id.img_weather, View.VISIBLE);
							remoteViews.setViewVisibility(R.id.img_weather_dark, View.GONE);
							remoteViews.setImageViewResource(R.id.img_weather, conditionIcon);
						} else {
							remoteViews.setViewVisibility(R.id.img_weather, View.GONE);
							remoteViews.setViewVisibility(R.id.img_weather_dark, View.VISIBLE);
							remoteViews.setImageViewResource(R.id.img_weather_dark, conditionIcon);
						}

						remoteViews.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(weatherData.weather.current));
						remoteViews.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(weatherData.weather.current));
						// The feels-like text is the localized label, a space, and the secondary
						// temperature.
						remoteViews.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weatherData.weather.current));
						remoteViews.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weatherData.weather.current));
						// An empty forecast list throws here. The outer catch then skips the
						// remaining fields, which are left unset for this widget.
						remoteViews.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(forecastList.get(0)));
						remoteViews.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(forecastList.get(0)));

						// The stored update time is parsed with this pattern and its time part is
						// formatted, re-formatted for the default locale in right-to-left
						// languages, and then prefixed with the month and day in the device zone.
						// That pattern ends in a space and another is added, so two spaces
						// separate date and time.
						Date myDate = TimeFormatter.parseDate(weatherData.lastUpdate, "yyyy/MM/dd HH:mm");
						String date = TimeFormatter.formatTime(myDate, settings.shouldRemoveHourZero());
						if (AppUtils.isRtlLanguage())
							date = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), date, settings.shouldRemoveHourZero());
						date = TimeFormatter.formatDateWithZone(myDate, "MMM dd ", TimeZone.getDefault(), settings.shouldRemoveHourZero()) + " " + date;

						remoteViews.setTextViewText(R.id.w_update_date, date);
						remoteViews.setTextViewText(R.id.w_update_date_s, date);

						// Without wind data the text shows the label alone.
						String windValue = "";
						String windLabel = context.getString(R.string.wind) + ": ";

						if (weatherData.weather.current.wind != null)
							windValue = WeatherFormatter.formatWind(weatherData.weather.current.wind, false);

						remoteViews.setTextViewText(R.id.w_wind, windLabel + windValue);
						remoteViews.setTextViewText(R.id.w_wind_s, windLabel + windValue);

						if (settings.shouldShowDate()) {
							remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
						} else {
							remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
						}

						if (settings.shouldShowWind()) {
							remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
						} else {
							remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
						}
					}
				}
			} catch (Exception e) {
				// do nothing
			}

			// Separate try so the tap targets are set even when the weather block failed.
			try {
				if (settings.getPrefInt("location_count") == 0)
					locationIndex = -1;

				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("locationIndex", locationIndex);
				// Using the widget id as request code gives each widget its own PendingIntent, and
				// FLAG_UPDATE_CURRENT replaces its extras so locationIndex is current. The intents
				// differ only in extras, which the system ignores when matching PendingIntents.
				PendingIntent pIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.w_weather_layout, pIntent);
				remoteViews.setOnClickPendingIntent(R.id.w_mid_layout, pIntent);

				// Explicit broadcast back to this provider carrying the widget id; onReceive
				// handles it by advancing this widget's location.
				Intent rotateIntent = new Intent();
				rotateIntent.setClass(context, WidgetWeather4x2LC.class);
				rotateIntent.setAction(AppUtils.rotateCityAction);
				rotateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				PendingIntent rotatePending = PendingIntent.getBroadcast(context, widgetId, rotateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// With exactly one location the city tap opens the app; with zero or several it
				// rotates to the next location.
				if (settings.getPrefInt("location_count") == 1) {
					remoteViews.setOnClickPendingIntent(R.id.w_city, pIntent);
				} else {
					remoteViews.setOnClickPendingIntent(R.id.w_city, rotatePending);
				}
			} catch (Exception e) {
				// do nothing
			}

			// Pushes this widget's clone, replacing whatever it showed before.
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

		// Recycle bitmaps
		recycleBitmaps();

	}

	/**
	 * Sets one color on the nine primary text views; the base views receive it before they are
	 * cloned.
	 */
	private static void setPrimaryTextColor(RemoteViews remoteViews, int color) {
		remoteViews.setTextColor(R.id.w_city, color);
		remoteViews.setTextColor(R.id.w_cond, color);
		remoteViews.setTextColor(R.id.w_temp, color);
		remoteViews.setTextColor(R.id.w_low_high, color);
		remoteViews.setTextColor(R.id.w_alarm, color);
		remoteViews.setTextColor(R.id.w_battery, color);
		remoteViews.setTextColor(R.id.w_update_date, color);
		remoteViews.setTextColor(R.id.w_wind, color);
		remoteViews.setTextColor(R.id.w_feels_like, color);
	}

	/**
	 * Sets a color on the nine _s twin views, which receive the shadow color.
	 */
	private static void setSecondaryTextColor(RemoteViews remoteViews, int color) {
		remoteViews.setTextColor(R.id.w_city_s, color);
		remoteViews.setTextColor(R.id.w_cond_s, color);
		remoteViews.setTextColor(R.id.w_temp_s, color);
		remoteViews.setTextColor(R.id.w_low_high_s, color);
		remoteViews.setTextColor(R.id.w_alarm_s, color);
		remoteViews.setTextColor(R.id.w_battery_s, color);
		remoteViews.setTextColor(R.id.w_update_date_s, color);
		remoteViews.setTextColor(R.id.w_wind_s, color);
		remoteViews.setTextColor(R.id.w_feels_like_s, color);
	}

	/**
	 * Recycles each bitmap that is set and nulls its field, then asks the runtime for a garbage
	 * collection; any exception is ignored.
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

		} catch (Exception e) {
			//do nothing
		}
	}

}
