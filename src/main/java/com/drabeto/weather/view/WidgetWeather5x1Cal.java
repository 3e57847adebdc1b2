/*
 * Drives a home-screen widget that shows the time, date, current weather for one saved location
 * and up to two calendar events from the coming week. Broadcasts arrive in onReceive, which posts
 * a redraw onto a Handler, while onUpdate redraws directly. updateWidgets builds one styled,
 * colored RemoteViews template, clones it for each widget id, fills the clone from that widget's
 * chosen location and from calendar events, wires the tap actions and pushes it. Each widget's
 * state is a TimeRange record whose startMinutes holds the widget id and whose endMinutes holds
 * the location index; the rotate-city broadcast and the redraw both read and write it.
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
 * NewApi lint is suppressed for the whole class; CalendarContract is only reached behind the
 * SDK_INT >= 14 checks in updateWidgets.
 */
@SuppressLint("NewApi")
public class WidgetWeather5x1Cal extends AppWidgetProvider {

	private Prefs settings;
	private CityWeather currentLocation;
	private ResourceLookup textResolver;
	private WeatherIconMapper iconResolver;
	/**
	 * Reassigned on every redraw: first to the shared template, then to each widget's clone, so it
	 * holds whatever updateWidgets built last.
	 */
	private RemoteViews views = null;
	/**
	 * Created lazily in initControllers and used by onReceive to defer redraws until after the
	 * broadcast returns.
	 */
	private Handler handler;
	/**
	 * Location index of the widget currently being drawn; it is set to -1 when no locations exist,
	 * and that value is what MainActivity receives as its extra.
	 */
	private int locationIndex = 0;
	private WeatherRepository locationStore;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class routes ACTION_APPWIDGET_UPDATE to onUpdate, so that action is drawn once
		// there and again by the task posted below.
		super.onReceive(context, intent);
		// Must run before handler, settings or locationStore are touched below.
		initControllers();
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// With no saved locations yet, an update request also fires the app's enforce-update
			// broadcast; the redraw below still runs but skips the weather and calendar content.
			if (Prefs.getPrefInt("location_count") == 0
					&& intent.getAction().equals(
							AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				Intent i = new Intent(AppUtils.enforceWidgetUpdateAction);
				context.sendBroadcast(i);
			}
			// The redraw runs on the Handler's looper after onReceive returns; any exception is
			// swallowed so a failed redraw does not escape the receiver.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather5x1Cal.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(cn);
						// No placed widgets of this provider means there is nothing to draw.
						if (appWidgetIds.length == 0)
							return;
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception e) {
					}
				}
			});
		}
		// A wake-up broadcast triggers the same full redraw of every placed widget.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather5x1Cal.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0)
							return;
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception e) {
					}
				}
			});
		}
		// Sent when the city name is tapped; a broadcast without the widget id extra is ignored.
		if (intent.getAction().equals(AppUtils.rotateCityAction)
				&& intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			final int intExtra = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					TimeRange widget = locationStore.getWidgetInstance(intExtra);
					int loc_count = settings.getPrefInt("location_count");
					if (widget != null) {
						// Advances the stored index and wraps around: with 3 locations it goes
						// 0→1→2→0, and an index already at or past count-1 also wraps to 0.
						if (widget.endMinutes >= (loc_count - 1)) {
							widget.endMinutes = 0;
						} else {
							widget.endMinutes++;
						}
						locationStore.updateWidgetInstance(widget);
					} else {
						// First rotation of a widget with no record: it was showing index 0 by
						// default, so the new record starts at 1. With a single location
						// updateWidgets clamps that 1 back to 0.
						widget = new TimeRange();
						widget.endMinutes = 1;
						widget.startMinutes = intExtra;
						locationStore.createWidgetInstance(widget);
					}
					// Redraws every widget of this provider, not only the one whose city was
					// tapped.
					try {
						ComponentName cn = new ComponentName(context,
								WidgetWeather5x1Cal.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(cn);
						if (appWidgetIds.length == 0)
							return;
						updateWidgets(context, appWidgetIds, appWidgetManager);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Draws the requested ids right away on the calling thread; failures are swallowed so
	 * super.onUpdate still runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
		try {
			updateWidgets(context, ids, appWidgetManager);
		} catch (Exception e) {
		}
		super.onUpdate(context, appWidgetManager, ids);
	}

	/**
	 * Shared by onReceive and onUpdate. Layout, style and colors are prepared once, then each id
	 * gets its own clone with location-specific text, events and click targets.
	 */
	private void updateWidgets(Context context, int[] appWidgetIds,
			AppWidgetManager appWidgetManager) {

		initControllers();
		int text_color;
		int text_color_s = 0;
		// The shadow color stays 0, which is fully transparent, unless shadows are enabled.
		text_color = Prefs.getTextColor();
		if (Prefs.shouldEnableTextShadow()) {
			text_color_s = Prefs.getTextShadowColor();
		}
		
		// The fixed-height preference picks between two layouts that must define the same view ids
		// used below.
		if (Prefs.isFixedWidgetHeight()) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx1_cal_fixed);
		} else {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx1_cal);
		}
		
		// Styles 0 to 5 set the outer background, the two separator lines and the middle panel;
		// any other value leaves the layout's defaults. Style 5 uses a user-chosen solid color
		// rather than a drawable.
		switch (Prefs.getPrefInt("widget_style")) {
		case 0:
			views.setInt(R.id.TopView, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 1:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s1);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.mid_widget_background);
			break;
		case 2:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.VISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 3:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			break;
		case 4:
			views.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			views.setViewVisibility(R.id.sep_line, View.GONE);
			views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.clock_bg_style_4);
			break;
		case 5:
			views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			views.setViewVisibility(R.id.sep_line_4, View.GONE);
			views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			views.setInt(R.id.TopView, "setBackgroundColor",
					Prefs.getWidgetBgColor());
		break;
		}

		// Colors go on the template before cloning, so every widget inherits them.
		setPrimaryTextColor(views, text_color);
		setSecondaryTextColor(views, text_color_s);
		
		// Each id is filled on its own copy of the views set up above, so nothing one pass sets
		// carries into the next widget's update.
		RemoteViews baseViews = views;
		for (int id : appWidgetIds) {
			views = baseViews.clone();
			// The record looked up here is the one onReceive's rotate branch advances.
			TimeRange widget = locationStore.getWidgetInstance(id);
			if (widget != null) {
				locationIndex = widget.endMinutes;
				// A stored index past the current list, e.g. 3 after shrinking to 2 locations,
				// falls back to 0.
				if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
					locationIndex = 0;
					widget.endMinutes = locationIndex;
				}
			} else {
				// A widget drawn for the first time gets a record pointing at location 0.
				locationIndex = 0;
				widget = new TimeRange();
				widget.endMinutes = 0;
				widget.startMinutes = id;
				locationStore.createWidgetInstance(widget);
			}
			// Weather and calendar content is filled only when at least one location exists; an
			// exception anywhere inside leaves the clone with what was set so far.
			if (Prefs.getPrefInt("location_count") > 0) {
				try {
					currentLocation = locationStore.getLocationByIndex(locationIndex);

					TimeZone tz = TimeZone.getDefault();
					String tzId = currentLocation.weather.current.rawOffset;
					String tzOffset = currentLocation.weather.current.dstOffset;

					// Location 0 always uses the device time zone; other locations use their own
					// zone only when the local-time preference is on, built from their raw and DST
					// offset strings.
					if (locationIndex > 0
							&& Prefs.shouldDisplayLocaltime()) {
						tz = TimeZoneUtils.getTimeZone(tzId, tzOffset);
					}

					String timeText = TimeFormatter.formatCurrentTime(
							Prefs.shouldRemoveHourZero(), tz);

					// Drops the " AM"/" PM" suffix when the user hides it.
					if (!Prefs.shouldShowAmPm()) {
						timeText = timeText.replace(" AM", "");
						timeText = timeText.replace(" PM", "");
					}

					// For right-to-left languages the time is reformatted for the default locale.
					if (AppUtils.isRtlLanguage()) {
						timeText = TimeFormatter.formatTimeParsedLocale(
								Locale.getDefault(), timeText,
								Prefs.shouldRemoveHourZero());
					}
					// Final text is the date in the chosen format, a space, then the time, both in
					// the same zone tz.
					timeText = TimeFormatter.formatDateWithZone(new Date(),
							Prefs.getDateFormat(), tz,
							Prefs.shouldRemoveHourZero())
							+ " "
							+ timeText;
					// Each text is written twice: to the plain view and to its _s twin, which
					// carries the shadow color.
					views.setTextViewText(R.id.w_date, timeText);
					views.setTextViewText(R.id.w_date_s, timeText);
					views.setTextViewText(R.id.w_city, currentLocation.name);
					views.setTextViewText(R.id.w_city_s, currentLocation.name);

					// The day/night marker is removed only for the displayed text; the icon lookup
					// below gets the full condition.
					String condition = WeatherIconMapper.stripDayNight(currentLocation.weather.current.condition);

					views.setTextViewText(R.id.w_cond,
							ResourceLookup.getLocalizedString(condition));
					views.setTextViewText(R.id.w_cond_s,
							ResourceLookup.getLocalizedString(condition));

					String provider = Prefs.getWeatherProvider();
					Place place = new Place(currentLocation.latitude, currentLocation.longitude);
					// The icon depends on the condition, the provider and the location's
					// coordinates.
					int resourceId = WeatherIconMapper.getIconResId(
							currentLocation.weather.current.condition, place,
							WeatherIconMapper.ForecastType.CURRENT,
							provider, "void", "void", "void", true);

					views.setImageViewResource(R.id.img_icon_today,
							resourceId);

					String temperature = WeatherFormatter
							.formatTemperature(currentLocation.weather.current);

					views.setTextViewText(R.id.w_temp, temperature);
					views.setTextViewText(R.id.w_temp_s, temperature);
					// The window runs from now to now plus 7*24*3600*1000 = 604,800,000 ms, i.e.
					// one week.
					CalendarReader reader = new CalendarReader();
					List<CurrentConditions> ev = reader
							.getCalendarEvents(
									new Date().getTime(),
									new Date().getTime() + (long) 7
											* (long) 24 * (long) 3600 * 1000); // a week
					if (ev.size() > 0) {
						String loc;

						// Events come back as CurrentConditions: condition is shown as the event
						// location, address as the title, sunrise and sunset as the start and end
						// passed to formatTimeRange, imageCode chooses its boolean flag, and
						// locationId is the id used in the tap URI.
						loc = ev.get(0).condition;
						if (loc == null) {
							loc = "";
						}
						views.setTextViewText(R.id.w_event_1,
								ev.get(0).address);
						views.setTextViewText(R.id.w_event_1_s,
								ev.get(0).address);
						views.setTextViewText(R.id.w_event_1_location, loc);
						views.setTextViewText(R.id.w_event_1_location_s,
								loc);

						// imageCode 0 passes false to formatTimeRange; any other value passes
						// true.
						if (ev.get(0).imageCode == 0) {
							views.setTextViewText(
									R.id.w_event_1_time,
									TimeFormatter.formatTimeRange(
											ev.get(0).sunrise,
											ev.get(0).sunset, false));
							views.setTextViewText(
									R.id.w_event_1_time_s,
									TimeFormatter.formatTimeRange(
											ev.get(0).sunrise,
											ev.get(0).sunset, false));
						} else {
							views.setTextViewText(
									R.id.w_event_1_time,
									TimeFormatter.formatTimeRange(
											ev.get(0).sunrise,
											ev.get(0).sunset, true));
							views.setTextViewText(
									R.id.w_event_1_time_s,
									TimeFormatter.formatTimeRange(
											ev.get(0).sunrise,
											ev.get(0).sunset, true));
						}

						// tapping event 1 opens it in the calendar
						Intent mIntent1 = new Intent(
								Intent.ACTION_VIEW);
						Uri uri;
						// On API 14 and later the URI is built from CalendarContract; older
						// releases use the literal calendar provider path with the same id
						// appended.
						if (Build.VERSION.SDK_INT >= 14) {
							Uri.Builder uriBuilder = CalendarContract.Events.CONTENT_URI
									.buildUpon();
							ContentUris.appendId(uriBuilder,
									ev.get(0).locationId);
							uri = uriBuilder.build();
						} else {
							uri = Uri
									.parse("content://com.android.calendar/events/"
											+ String.valueOf(ev.get(0).locationId));
						}
						mIntent1.setData(uri);
						mIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 0 is reused for both event taps; the two PendingIntents
						// still stay apart because their data URIs differ.
						PendingIntent pendingIntent = PendingIntent
								.getActivity(context, 0, mIntent1, 0);
						views.setOnClickPendingIntent(R.id.w_ev_layout_1,
								pendingIntent);

						// event 2 drawing
						if (ev.size() > 1) {

							// The second event is filled exactly like the first, from index 1.
							loc = ev.get(1).condition;
							if (loc == null) {
								loc = "";
							}
							views.setTextViewText(R.id.w_event_2,
									ev.get(1).address);
							views.setTextViewText(R.id.w_event_2_s,
									ev.get(1).address);
							views.setTextViewText(R.id.w_event_2_location,
									loc);
							views.setTextViewText(
									R.id.w_event_2_location_s, loc);
							if (ev.get(1).imageCode == 0) {
								views.setTextViewText(
										R.id.w_event_2_time,
										TimeFormatter.formatTimeRange(
												ev.get(1).sunrise,
												ev.get(1).sunset, false));
								views.setTextViewText(
										R.id.w_event_2_time_s,
										TimeFormatter.formatTimeRange(
												ev.get(1).sunrise,
												ev.get(1).sunset, false));
							} else {
								views.setTextViewText(
										R.id.w_event_2_time,
										TimeFormatter.formatTimeRange(
												ev.get(1).sunrise,
												ev.get(1).sunset, true));
								views.setTextViewText(
										R.id.w_event_2_time_s,
										TimeFormatter.formatTimeRange(
												ev.get(1).sunrise,
												ev.get(1).sunset, true));
							}
							// tapping event 2 opens it in the calendar
							mIntent1 = new Intent(
									Intent.ACTION_VIEW);
							if (Build.VERSION.SDK_INT >= 14) {
								Uri.Builder uriBuilder = CalendarContract.Events.CONTENT_URI
										.buildUpon();
								ContentUris.appendId(uriBuilder,
										ev.get(1).locationId);
								uri = uriBuilder.build();
							} else {
								uri = Uri
										.parse("content://com.android.calendar/events/"
												+ String.valueOf(ev
														.get(1).locationId));
							}
							mIntent1.setData(uri);
							mIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							pendingIntent = PendingIntent.getActivity(
									context, 0, mIntent1, 0);
							views.setOnClickPendingIntent(
									R.id.w_ev_layout_2, pendingIntent);
						} else {
							// With only one event, the second slot is blanked and the tap handlers
							// on it and on the middle panel are cleared.
							views.setTextViewText(R.id.w_event_2, "");
							views.setTextViewText(R.id.w_event_2_s, "");
							views.setTextViewText(R.id.w_event_2_location,
									"");
							views.setTextViewText(
									R.id.w_event_2_location_s, "");
							views.setTextViewText(R.id.w_event_2_time, "");
							views.setTextViewText(R.id.w_event_2_time_s, "");
							views.setOnClickPendingIntent(R.id.w_ev_layout_2,
									null);
							views.setOnClickPendingIntent(R.id.w_mid_layout,
									null);
						}
					} else {
						// With no events, the first slot's location line shows the no-events
						// message and every other event field is blanked.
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
						views.setTextViewText(R.id.w_event_2_location_s,
								"");
						views.setTextViewText(R.id.w_event_2_time, "");
						views.setTextViewText(R.id.w_event_2_time_s, "");

						// The calendar app's package and class are cached the first time either is
						// empty; the first row of findCalendarApp supplies them at columns 1 and
						// 2.
						if (Prefs.getPrefString("cal_package", "").equals("")
								|| Prefs.getPrefString("cal_class", "").equals("")) {
							String[][] calendarApp = AppUtils.findCalendarApp();
							if (calendarApp != null) {
								Prefs.setPrefString("cal_package", calendarApp[0][1]);
								Prefs.setPrefString("cal_class", calendarApp[0][2]);
							}
						}
						// With no events to open, tapping either event slot launches the cached
						// calendar app instead.
						Intent intent = new Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
								new ComponentName(Prefs.getPrefString("cal_package", ""),
										Prefs.getPrefString("cal_class", "")));

						PendingIntent pendingIntent = PendingIntent
								.getActivity(context, 0, intent, 0);
						views.setOnClickPendingIntent(R.id.w_ev_layout_1,
								pendingIntent);
						views.setOnClickPendingIntent(R.id.w_ev_layout_2,
								pendingIntent);
					}
				} catch (Exception ex) {
				}
			}
			try {
				// -1 tells MainActivity that no location exists.
				if (Prefs.getPrefInt("location_count") == 0)
					locationIndex = -1;

				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("locationIndex", locationIndex);
				// Using the widget id as request code keeps one PendingIntent per widget, and
				// FLAG_UPDATE_CURRENT replaces its extra with this pass's locationIndex.
				PendingIntent startIntent = PendingIntent.getActivity(context,
						id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				views.setOnClickPendingIntent(R.id.img_icon_today, startIntent);

				// The broadcast comes back to this provider with the widget id, which is what
				// onReceive's rotate branch requires.
				Intent intent2 = new Intent();
				intent2.setClass(context, WidgetWeather5x1Cal.class);
				intent2.setAction(AppUtils.rotateCityAction);
				intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				PendingIntent switchIntent = PendingIntent.getBroadcast(context,
						id, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

				// With exactly one location there is nothing to rotate to, so the city name opens
				// the app; any other count, including 0, rotates.
				if (Prefs.getPrefInt("location_count") == 1) {
					views.setOnClickPendingIntent(R.id.w_city, startIntent);
				} else {
					views.setOnClickPendingIntent(R.id.w_city, switchIntent);
				}

				/**
				 * set date visibility
				 */
				if (Prefs.shouldShowDateTime()) {
					views.setViewVisibility(R.id.w_date_f, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.w_date_f, View.GONE);
				}
			} catch (Exception e) {

			}
			// Runs even if building the views failed, so the widget still receives what was set
			// so far.
			appWidgetManager.updateAppWidget(id, views);
		}
	}
	/**
	 * Applies the main text color to the ten visible text views; setSecondaryTextColor mirrors
	 * this on their _s twins.
	 */
	private static void setPrimaryTextColor(RemoteViews view, int text_color) {
		view.setTextColor(R.id.w_city, text_color);
		view.setTextColor(R.id.w_cond, text_color);
		view.setTextColor(R.id.w_date, text_color);
		view.setTextColor(R.id.w_temp, text_color);
		view.setTextColor(R.id.w_event_1, text_color);
		view.setTextColor(R.id.w_event_1_time, text_color);
		view.setTextColor(R.id.w_event_1_location, text_color);
		view.setTextColor(R.id.w_event_2, text_color);
		view.setTextColor(R.id.w_event_2_time, text_color);
		view.setTextColor(R.id.w_event_2_location, text_color);
	}

	/**
	 * With shadows off the color passed here is 0, so the twin views are transparent.
	 */
	private static void setSecondaryTextColor(RemoteViews view, int text_color_s) {
		view.setTextColor(R.id.w_city_s, text_color_s);
		view.setTextColor(R.id.w_cond_s, text_color_s);
		view.setTextColor(R.id.w_date_s, text_color_s);
		view.setTextColor(R.id.w_temp_s, text_color_s);
		view.setTextColor(R.id.w_event_1_s, text_color_s);
		view.setTextColor(R.id.w_event_1_time_s, text_color_s);
		view.setTextColor(R.id.w_event_1_location_s, text_color_s);
		view.setTextColor(R.id.w_event_2_s, text_color_s);
		view.setTextColor(R.id.w_event_2_time_s, text_color_s);
		view.setTextColor(R.id.w_event_2_location_s, text_color_s);
	}

	/**
	 * Creates each helper only while it is still null, so repeated calls from onReceive and
	 * updateWidgets reuse it; the Handler binds to the looper of the thread that first calls this.
	 */
	private void initControllers() {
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
		if (textResolver == null) {
			textResolver = new ResourceLookup();
		}
	}
}
