/*
 * Renders a one-row home-screen widget showing a clock, a date and the current weather for one
 * stored location per widget instance. onReceive accepts update, time-changed, user-present,
 * wakeup and rotate-city broadcasts, and each one posts work to a Handler that calls updateWidgets
 * for every instance of this provider. updateWidgets first builds shared RemoteViews: the layout,
 * the style, the text colours and the clock and calendar launch intents. It then clones them for
 * each widget, fills in the location whose index is stored in that widget's TimeRange record,
 * attaches click intents and pushes the result. initHelpers must run before any method that reads
 * the helper fields. The bitmap fields hold only the images from the widget drawn last, and are
 * recycled after the loop.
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
import java.util.TimeZone;

/*
 *  5x1 widget: clock, date and current weather in one horizontal row
 *
 */

public class WidgetWeather5x1Cur extends AppWidgetProvider
{
	private ResourceLookup conditionText;
	private WeatherIconMapper conditionMapper;
	private WeatherRepository locations;
	private CityWeather currentWeather;
	private Handler handler;
	private List<DailyForecast> dailyForecasts;
	/**
	 * Index of the location being drawn for the widget currently in the loop; it is overwritten
	 * for every widget, and set to -1 before being sent to MainActivity when there are no
	 * locations.
	 */
	private int locationIndex = 0;
	/**
	 * Images drawn for the widget currently being filled; each widget replaces them, so after the
	 * loop they belong to the last widget only.
	 */
	private Bitmap clockBitmap, dateBitmap, ampmBitmap;
	/**
	 * Shared views while the style is applied, then reassigned to a fresh clone for each widget.
	 */
	private RemoteViews views = null;
	private Prefs settings;

	/**
	 * Creates each helper only while its field is still null, so the repeated calls from onReceive
	 * and updateWidgets keep the existing instances, including the Handler that later runnables
	 * are posted to.
	 */
	private void initHelpers()
	{
		if (settings == null)
			settings = Prefs.getInstance();

		if (locations == null)
			locations = new WeatherRepository();

		if (conditionMapper == null)
			conditionMapper = new WeatherIconMapper();

		if (handler == null)
			handler = new Handler();

		if (conditionText == null)
			conditionText = new ResourceLookup();
	}

	/**
	 * Draws every id in widgetIds. The style, colours and app-launch intents are applied once, and
	 * per-widget weather, time and click targets go onto a clone. Exceptions while filling a
	 * widget are swallowed, so that widget is still pushed with whatever was set before the
	 * failure.
	 */
	private void updateWidgets(Context ctx, int[] widgetIds, AppWidgetManager appWidgetManager)
	{
		initHelpers();

		int textColor = Prefs.getTextColor();
		// Zero, a fully transparent colour, is used when shadows are off. It also goes to the
		// secondary text views and the bitmap shadow, so those layers disappear.
		int textshadowColor = 0;
		if (Prefs.shouldEnableTextShadow()) {
			textshadowColor = Prefs.getTextShadowColor();
		}

		if (Prefs.isFixedWidgetHeight())
			views = new RemoteViews(ctx.getPackageName(), R.layout.widget_nx1_cur_fixed);
		else
			views = new RemoteViews(ctx.getPackageName(), R.layout.widget_nx1_cur);

		// Style values outside 0 to 5 change nothing, so the layout's own backgrounds and
		// separators stay.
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

		applyMainTextColor(views, textColor);
		// The views ending in _s take the shadow colour and are filled with the same text as their
		// primary views, so they act as the text shadow.
		applySecondaryTextColor(views, textshadowColor);

		String packageClock = Prefs.getPrefString("clock_package", "");
		String classClock = Prefs.getPrefString("clock_class", "");

		// If either the stored clock package or class is empty, a clock app is looked up and
		// columns 1 and 2 of its first row are stored. When none is found, both stay empty and the
		// ComponentName below is built from empty strings.
		if (packageClock.equals("") || classClock.equals("")) {
			String[][] data = AppUtils.findClockApp();
			if (data != null) {
				Prefs.setPrefString("clock_package", data[0][1]);
				Prefs.setPrefString("clock_class", data[0][2]);
			}
		}

		String packageCal = Prefs.getPrefString("cal_package", "");
		String classCal = Prefs.getPrefString("cal_class", "");

		if (packageCal.equals("") || classCal.equals("")) {
			String[][] data = AppUtils.findCalendarApp();
			if (data != null) {
				Prefs.setPrefString("cal_package", data[0][1]);
				Prefs.setPrefString("cal_class", data[0][2]);
			}
		}

		// Both launch intents use request code 0. PendingIntent matching compares the component,
		// so different clock and calendar components still give separate PendingIntents.
		PendingIntent launchClock = PendingIntent.getActivity(
				ctx,
				0,
				new Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_LAUNCHER)
						.setComponent(
								new ComponentName(Prefs.getPrefString("clock_package",
										""), Prefs.getPrefString("clock_class", ""))), 0);
		PendingIntent launchCal = PendingIntent.getActivity(ctx, 0, new Intent(
				Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(
						new ComponentName(Prefs.getPrefString("cal_package", ""), Prefs
								.getPrefString("cal_class", ""))), 0);
		views.setOnClickPendingIntent(R.id.img_clock, launchClock);

		views.setOnClickPendingIntent(R.id.img_ampm, launchClock);
		views.setOnClickPendingIntent(R.id.w_alarm, launchClock);

		views.setOnClickPendingIntent(R.id.img_date, launchCal);

		// Each widget in this loop is filled on its own copy of the views set up above. Anything
		// not set for this widget, for example after an exception below, never keeps the value
		// from the previous widget.
		RemoteViews baseViews = views;
		for (int aWidgetId : widgetIds) {
			views = baseViews.clone();
			// The record is keyed by widget id. Its endMinutes holds the location index and its
			// startMinutes holds the widget id, as the new record below shows.
			TimeRange wid = locations.getWidgetInstance(aWidgetId);

			// When no record exists, the widget starts at location 0 and a record with 0 is stored.
			if (wid != null) {
				locationIndex = wid.endMinutes;
				// A stored index past the last location is reset to 0. For example, with 2
				// locations a stored 3 becomes 0, and with 0 locations any index becomes 0. Only
				// the record in memory is changed; no update call is made here.
				if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
					locationIndex = 0;
					wid.endMinutes = locationIndex;
				}
			} else {
				locationIndex = 0;
				TimeRange widgetInstance = new TimeRange();
				widgetInstance.endMinutes = 0;
				widgetInstance.startMinutes = aWidgetId;
				WeatherRepository.createWidgetInstance(widgetInstance);
			}

			// Drawing is skipped when there are no locations. Any exception below stops the rest
			// of the weather fill for this widget only.
			try {
				if (Prefs.getPrefInt("location_count") > 0) {
					currentWeather = locations.getLocationByIndex(locationIndex);

					String fontclock = Prefs.getWidgetFont();
					TimeZone tz = TimeZone.getDefault();

					String rawOffset = currentWeather.weather.current.rawOffset;
					String dstOffset = currentWeather.weather.current.dstOffset;

					// Location 0 always uses the device time zone. Other locations use their
					// stored raw and DST offsets when local time is enabled.
					if ((locationIndex > 0) && Prefs.shouldDisplayLocaltime()) {

						tz = TimeZoneUtils.getTimeZone(rawOffset,
								dstOffset);

					}

					String timeStr = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tz);
							

					// A string of six or more characters is taken as 12-hour time with a space
					// before the suffix. "9:05 PM" splits into "9:05" and "PM", while "21:05" has
					// five characters and goes to the else branch.
					if (timeStr.length() >= 6) // AM or PM time format
					{
						String[] clockparts = timeStr.split(" ");
						String clockText = clockparts[0];
						String clockTextampm = clockparts[1];

						// With a KaushanScript font, a four-character time such as "9:05" gets a
						// trailing space and becomes "9:05 " before it is drawn.
						if (Prefs.getWidgetFont().contains("KaushanScript")) {
							if (clockText.length() == 4)
								clockText = clockText + " ";
						}
						clockBitmap = BitmapUtils.drawTextBitmap(clockText,
								Prefs.getWidgetFont(), textColor, textshadowColor,
								Prefs.getClockFontSize());
						views.setImageViewBitmap(R.id.img_clock, clockBitmap);

						if (Prefs.shouldShowAmPm()) {
							// The AM/PM text is drawn at half the clock size using integer
							// division, so a clock size of 45 gives 22.
							ampmBitmap = BitmapUtils.drawTextBitmap(
									clockTextampm, Prefs.getWidgetFont(), 
									textColor,textshadowColor,
									Prefs.getClockFontSize() / 2);

							views.setViewVisibility(R.id.layout_ampm,
									View.VISIBLE);
							views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
						} else {
							views.setViewVisibility(R.id.layout_ampm, View.GONE);
						}

					} else {
						if (Prefs.getWidgetFont().contains("KaushanScript")) {
							if (timeStr.length() == 4)
								timeStr = timeStr + " ";
						}
						clockBitmap = BitmapUtils.drawTextBitmap(timeStr,
								fontclock, textColor,textshadowColor,
								Prefs.getClockFontSize());
						views.setImageViewBitmap(R.id.img_clock, clockBitmap);
						views.setViewVisibility(R.id.layout_ampm, View.GONE);
					}

					final Date date = new Date();
					String datestr = TimeFormatter.formatDateWithZone(date, Prefs.getDateFormat(), tz, Prefs.shouldRemoveHourZero());
					// The week number comes from a Calendar in the same time zone. With weeks
					// shown, it is appended as, for example, "date / 12".
					String weekNo = String.valueOf(Calendar.getInstance(tz).get(Calendar.WEEK_OF_YEAR));
					if (Prefs.shouldShowWeek()) {
						datestr += " / " + weekNo;
					}
					
					// The date text is always drawn at size 24, whatever the clock font size
					// setting is.
					dateBitmap = BitmapUtils.drawTextBitmap(datestr,
							fontclock, textColor,textshadowColor, 24);
					views.setImageViewBitmap(R.id.img_date, dateBitmap);

					views.setTextViewText(R.id.w_city, currentWeather.name);
					views.setTextViewText(R.id.w_city_s, currentWeather.name);
					
					// The day/night part is stripped from the condition code to form the key for
					// the localized condition text. The full code is still passed to the icon
					// lookup.
					String iCode = WeatherIconMapper.stripDayNight(currentWeather.weather.current.condition);
					views.setTextViewText(R.id.w_cond,
							ResourceLookup.getLocalizedString(iCode));
					views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(iCode));

					int resIconC = WeatherIconMapper.getIconResId(
							currentWeather.weather.current.condition, new Place(
									currentWeather.latitude,
									currentWeather.longitude),
							WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), "void", "void", "void", true);

					// Icon set 0 shows the light icon view and hides the dark one. Any other value
					// does the reverse, so exactly one icon view is visible.
					if (Prefs.getThemeIconSet() == 0) {
						views.setViewVisibility(R.id.w_icon, View.VISIBLE); 
						views.setViewVisibility(R.id.w_icon_dark, View.GONE); 
						views.setImageViewResource(R.id.w_icon, resIconC);
					} else {
						views.setViewVisibility(R.id.w_icon, View.GONE); 
						views.setViewVisibility(R.id.w_icon_dark, View.VISIBLE); 
						views.setImageViewResource(R.id.w_icon_dark, resIconC);
					}

					views.setTextViewText(R.id.w_temp,
							WeatherFormatter.formatTemperature(currentWeather.weather.current));
					views.setTextViewText(R.id.w_temp_s,
							WeatherFormatter.formatTemperature(currentWeather.weather.current));

					if (Prefs.shouldShowHumidity()) {
						views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
						String humi = currentWeather.weather.current.humidity; 
						
						String str_humi = ctx.getString(R.string.humidity) + ": ";
						
						views.setTextViewText(R.id.w_humi,
								str_humi + WeatherFormatter.formatHumidity(humi));
						views.setTextViewText(R.id.w_humi_s,
								str_humi + WeatherFormatter.formatHumidity(humi));
					} else {
						views.setViewVisibility(R.id.w_humi_f, View.GONE);
					}

					if (Prefs.shouldShowWind()) {
						views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
						String wind = "";
						// When wind data is missing, the label is shown with an empty value, such
						// as "Wind: ".
						if (currentWeather.weather.current.wind != null)
							wind = WeatherFormatter.formatWind(currentWeather.weather.current.wind, false);
						
						String str_wind = ctx.getString(R.string.wind) + ": ";
						views.setTextViewText(R.id.w_wind, str_wind + wind);
						
						views.setTextViewText(R.id.w_wind_s, str_wind + wind);
						

					} else {
						views.setViewVisibility(R.id.w_wind_f, View.GONE);
					}

					if (Prefs.shouldShowPressure()) {
						views.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
						String str_pres = ctx.getString(R.string.pressure) + ": ";
						String pres = WeatherFormatter.formatPressure(currentWeather.weather.current.pressure);
						views.setTextViewText(R.id.w_pressure, str_pres + pres);
						views.setTextViewText(R.id.w_pressure_s, str_pres + pres);
					} else {
						views.setViewVisibility(R.id.w_pressure_f, View.GONE);
					}

					if (Prefs.shouldShowHighLow()) {
						views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);

						// High and low come from the first daily forecast. An empty list throws
						// here, and the outer catch then skips the date and time visibility step
						// that follows.
						dailyForecasts = locations.getDayForecasts(currentWeather.id);
						views.setTextViewText(R.id.w_low_high,
								WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
						views.setTextViewText(R.id.w_low_high_s,
								WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));

					} else {
						views.setViewVisibility(R.id.w_low_high_f, View.GONE);
					}

					// These settings come after the clock branch, so they decide the final
					// visibility of the date, the clock and the AM/PM container.
					if (Prefs.shouldShowDateTime()) {
						views.setViewVisibility(R.id.img_date, View.VISIBLE);
						views.setViewVisibility(R.id.img_clock, View.VISIBLE);
						if (Prefs.shouldShowAmPm()) {
							views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
						} else {
							views.setViewVisibility(R.id.layout_ampm, View.GONE);
						}

					} else {
						views.setViewVisibility(R.id.img_date, View.GONE);
						try {
							views.setViewVisibility(R.id.img_clock, View.GONE);
							views.setViewVisibility(R.id.layout_ampm, View.GONE);
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}

			try {
				// -1 tells MainActivity that no location exists. Otherwise it receives the index
				// used for this widget.
				if (Prefs.getPrefInt("location_count") == 0) {
					locationIndex = -1;
				}

				Intent intent = new Intent();
				intent.setClass(ctx, com.drabeto.weather.view.MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("locationIndex", locationIndex);
				// The widget id is the request code and FLAG_UPDATE_CURRENT refreshes the extras.
				// Each widget therefore keeps its own PendingIntent with its own index; with one
				// shared code, the last widget's index would replace the others'.
				PendingIntent pIntent = PendingIntent.getActivity(ctx, aWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.w_mid_layout, pIntent);

				views.setOnClickPendingIntent(R.id.w_mid_frame, pIntent);

				// An explicit broadcast back to this provider carrying the widget id, which the
				// rotate-city branch of onReceive needs to pick the record to advance.
				Intent intentC = new Intent();
				intentC.setClass(ctx, WidgetWeather5x1Cur.class);
				intentC.setAction(AppUtils.rotateCityAction);
				intentC.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, aWidgetId);
				PendingIntent pIntentC = PendingIntent.getBroadcast(ctx, aWidgetId, intentC, PendingIntent.FLAG_UPDATE_CURRENT);

				// With exactly one location, tapping the city opens the app instead of rotating,
				// since rotating would only come back to index 0.
				if (Prefs.getPrefInt("location_count") == 1) {
					views.setOnClickPendingIntent(R.id.w_city, pIntent);
				} else {
					views.setOnClickPendingIntent(R.id.w_city, pIntentC);
				}

			} catch (Exception e) {
			}

			// Runs even after a failed fill, so the widget always receives its clone with at least
			// the shared style and intents.
			appWidgetManager.updateAppWidget(aWidgetId, views);
		} // end of foreach

		// Runs once after all widgets are pushed, so only the bitmaps still held in the fields,
		// those of the last widget, are recycled here.
		recycleBitmaps();
	}

	/**
	 * Applies the main text colour to every primary text view, and applySecondaryTextColor does
	 * the same for the matching _s shadow views.
	 */
	private static void applyMainTextColor(RemoteViews views, int textColor) {
		views.setTextColor(R.id.w_city, textColor);
		views.setTextColor(R.id.w_cond, textColor);
		views.setTextColor(R.id.w_temp, textColor);
		views.setTextColor(R.id.w_humi, textColor);
		views.setTextColor(R.id.w_wind, textColor);
		views.setTextColor(R.id.w_pressure, textColor);
		views.setTextColor(R.id.w_low_high, textColor);
	}

	/**
	 * Recycles each bitmap field that is not null, then clears it so a second call does nothing.
	 * Any exception is ignored.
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

			System.gc();
		} catch (Exception e) {
		}
	}

	private static void applySecondaryTextColor(RemoteViews views, int textColor) {
		views.setTextColor(R.id.w_city_s, textColor);
		views.setTextColor(R.id.w_cond_s, textColor);
		views.setTextColor(R.id.w_temp_s, textColor);
		views.setTextColor(R.id.w_humi_s, textColor);
		views.setTextColor(R.id.w_wind_s, textColor);
		views.setTextColor(R.id.w_pressure_s, textColor);
		views.setTextColor(R.id.w_low_high_s, textColor);
	}

	/**
	 * super.onReceive passes ACTION_APPWIDGET_UPDATE on to onUpdate for the ids in the intent. The
	 * posted runnable below then draws every instance again.
	 */
	@Override
	public void onReceive(final Context ctx, Intent intent)
	{
		super.onReceive(ctx, intent);

		initHelpers();

		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// With no locations, an update broadcast also sends enforceWidgetUpdateAction. Drawing
			// is still posted afterwards.
			if (Prefs.getPrefInt("location_count") == 0)
				if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
					Intent intentX = new Intent(AppUtils.enforceWidgetUpdateAction);
					ctx.sendBroadcast(intentX);
				}

			// Posting makes the drawing run on the Handler's looper after onReceive returns.
			// Widget ids are read again at that time, and nothing is drawn when there are none.
			handler.post(new Runnable(){
				public void run(){
				try {
					ComponentName compName = new ComponentName(ctx, WidgetWeather5x1Cur.class);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
					int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
					if (allWidgetIds.length == 0)
						return;

					WidgetWeather5x1Cur.this.updateWidgets(ctx, allWidgetIds, appWidgetManager);
				} catch (Exception e) {
				}
			}});
		}

		// Wakeup broadcasts take the same drawing path for all instances.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName compName = new ComponentName(ctx, WidgetWeather5x1Cur.class);
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
						int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
						if (allWidgetIds.length == 0)
							return;

						WidgetWeather5x1Cur.this.updateWidgets(ctx, allWidgetIds, appWidgetManager);
					} catch (Exception e) {
					}
				}
			});
		}
		
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			// Without the widget id extra, no record can be chosen, so nothing happens.
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int appWidgetId = intent
						.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				handler.post(new Runnable(){
					public void run(){
						TimeRange wid = locations.getWidgetInstance(appWidgetId);
						
						int size = Prefs.getPrefInt("location_count");
						if (wid != null) {
							
							// Advances the index and wraps at the last location. With 3 locations
							// it goes 0 to 1, 1 to 2, then 2 to 0; with one location it stays 0.
							int i = wid.endMinutes;
							
							if (i >= size - 1) {
								i = 0;
							} else
								i += 1;
							
							wid.endMinutes = i;
							
							WeatherRepository.updateWidgetInstance(wid);
						} else {
							// With no record, the widget was showing location 0, so the new record
							// starts at 1. If only one location exists, updateWidgets resets it to
							// 0 when drawing.
							TimeRange widgetInstance = new TimeRange();
							widgetInstance.endMinutes = 1;
							widgetInstance.startMinutes = appWidgetId;
							WeatherRepository.createWidgetInstance(widgetInstance);

						}
						
						// Every instance of this provider is redrawn, not only the rotated one,
						// and each reads its own stored index.
						try {
							ComponentName compName = new ComponentName(ctx, WidgetWeather5x1Cur.class);
							AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
							int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
							if (allWidgetIds.length == 0)
								return;

							WidgetWeather5x1Cur.this.updateWidgets(ctx, allWidgetIds, appWidgetManager);
						} catch (Exception e) {
						}
					}});
				

			}
		}
	}

	/**
	 * Draws the given ids at once and ignores any exception, so super.onUpdate is always called.
	 */
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] widgetIds)
	{
		try {
			updateWidgets(ctx, widgetIds, appWidgetManager);
		} catch (Exception e) {
		}
		super.onUpdate(ctx, appWidgetManager, widgetIds);
	}

}
