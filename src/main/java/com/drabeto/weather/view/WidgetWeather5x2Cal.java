/*
 * Draws a home-screen widget that combines a clock, the date, the current weather for one saved
 * location and the next two calendar events of the coming week. Broadcasts arrive in onReceive or
 * onUpdate: update, time-change, user-present and wakeup broadcasts post a redraw, and a rotate
 * broadcast first advances the widget's stored location index and then redraws. updateWidgets
 * builds one styled RemoteViews with colors and click targets, clones it for each widget id, fills
 * in the weather, clock and event rows, and pushes the result to AppWidgetManager. Each widget's
 * location choice lives in a TimeRange record from WeatherRepository, where startMinutes holds the
 * widget id and endMinutes the location index. The helper fields are created lazily by initMembers
 * and shared between these steps.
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
import android.graphics.Bitmap;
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
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.CalendarReader;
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
import java.util.TimeZone;

public class WidgetWeather5x2Cal extends AppWidgetProvider {
	/**
	 * Location drawn in the current loop pass; it is replaced for each widget, so after
	 * updateWidgets returns it holds only the last one.
	 */
	private CityWeather currentLocation;
	/**
	 * Reassigned inside updateWidgets: first it holds the shared base layout, then a clone of that
	 * layout for each widget id.
	 */
	private RemoteViews views = null;
	private ResourceLookup conditionText;
	private WeatherIconMapper iconResolver;
	private Handler handler;
	private Prefs settings;
	private WeatherRepository store;
	/**
	 * Bitmaps drawn for the current widget, kept in fields so that recycleBitmaps can free them
	 * once all widgets are updated.
	 */
	private Bitmap clockBitmap,ampmBitmap,dateBitmap;
	/**
	 * Index into the saved locations for the widget being drawn; it is set from the widget's
	 * stored record, and set to -1 before the app intent is built when no locations exist.
	 */
	private int locationIndex=0;
	private List<DailyForecast> foreCastForCurrentLocation;
	
	
	
	/**
	 * Creates each helper only while its field is still null, so repeated calls are cheap. A
	 * receiver instance can be new for each broadcast, so every path into drawing reaches this
	 * method first.
	 */
	private void initMembers(){
		if(settings==null){
			settings=Prefs.getInstance();
		}
		if(store==null){
			store = new WeatherRepository();
		}
		if(iconResolver==null){
			iconResolver = new WeatherIconMapper();
		}
		if(handler==null){
			// The no-argument Handler binds to the looper of the calling thread, so redraws posted
			// to it later run on that same thread.
			handler = new Handler();
		}
		if(conditionText==null){
			conditionText = new ResourceLookup();
		}
	}
	/**
	 * Builds and publishes the views for every id in widgetIds. Order matters here: style, colors
	 * and the clock and calendar click targets go into one base view set first. Each widget then
	 * gets a clone of that set before its own location, weather and events are written, so
	 * per-widget data never leaks between widgets. The weather block and the event block each
	 * catch their own exceptions, so a failure in one still lets the other run, along with the
	 * final updateAppWidget call.
	 */
	@SuppressLint("NewApi")
	private void updateWidgets(final Context context, int[] widgetIds,AppWidgetManager widgetManager){
		initMembers();
		int textC = settings.getTextColor();
		// Stays 0, a fully transparent color, when shadows are off; the value colors the
		// shadow-copy views and is also passed as the shadow color when the bitmaps are drawn.
		int shadowColor=0;
		if (Prefs.shouldEnableTextShadow()) {
			shadowColor=Prefs.getTextShadowColor();
		}
		// Both layouts use the same view ids, so every later call works with either one.
		if (settings.isFixedWidgetHeight()) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx2_cal_fixed);
		} else {
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx2_cal);
		}

		
		// Styles 0 to 5 set the outer background and choose which separator lines show; any other
		// value leaves the layout's own defaults. Style 5 paints a plain color from preferences
		// instead of using a drawable resource.
		switch (settings.getPrefInt("widget_style")) {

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
			views.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.mid_widget_background);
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
			views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
			break;

		default:
			break;
		}
		
		
		// Text views with an _s suffix are shadow copies of their partners. They get the shadow
		// color, so with shadows off they become transparent.
		setPrimaryTextColor(views,textC);
		setSecondaryTextColor(views, shadowColor);

		// Looks up the clock app only while either stored part is empty; once both parts are
		// saved, later updates reuse them.
		if (settings.getPrefString("clock_package", "").equals("")
				|| settings.getPrefString("clock_class", "").equals("")) {
			// The found clock app table: entries [0][1] and [0][2] are stored as package and
			// class.
			String[][] clockApp = AppUtils.findClockApp();
			if(clockApp!=null){
				Prefs.setPrefString("clock_package", clockApp[0][1]);
				Prefs.setPrefString("clock_class", clockApp[0][2]);
			}
		}
		if (settings.getPrefString("cal_package", "").equals("")
				|| settings.getPrefString("cal_class", "").equals("")) {
			// Same lookup as for the clock, for the calendar app.
			String[][] calendarApp = AppUtils.findCalendarApp();
			if(calendarApp!=null){
				Prefs.setPrefString("cal_package", calendarApp[0][1]);
				Prefs.setPrefString("cal_class", calendarApp[0][2]);
			}
		}
		// Both launcher intents use request code 0 but differ in component, so they stay two
		// separate pending intents. If no app was found, the component strings are empty.
		PendingIntent psen1 = PendingIntent.getActivity(context, 0, new Intent(
				"android.intent.action.MAIN")
				.addCategory("android.intent.category.LAUNCHER")
				.setComponent(new ComponentName(settings.getPrefString(
						"clock_package", ""), settings.getPrefString("clock_class",
						""))), 0);
		PendingIntent psen2 = PendingIntent.getActivity(context, 0, new Intent(
				"android.intent.action.MAIN")
				.addCategory("android.intent.category.LAUNCHER")
				.setComponent(new ComponentName(settings.getPrefString(
						"cal_package", ""), settings.getPrefString("cal_class", ""))),
				0);
		// The clock, AM/PM and alarm areas all open the clock app, while the date opens the
		// calendar app.
		views.setOnClickPendingIntent(R.id.img_clock, psen1);
		views.setOnClickPendingIntent(R.id.img_ampm, psen1);
		views.setOnClickPendingIntent(R.id.w_alarm, psen1);

		views.setOnClickPendingIntent(R.id.img_date, psen2);
		
		// Each widget starts from the shared style and click setup, never from another
		// widget's texts and icons.
		RemoteViews baseViews = views;
		for (int widgetId : widgetIds) {
			views = baseViews.clone();
			// The repository record for this widget id, or null the first time the widget is
			// drawn.
			TimeRange widgetInstance = store.getWidgetInstance(widgetId);

			if (widgetInstance != null) {
				// location index saved for this widget, reset when out of range
				locationIndex=widgetInstance.endMinutes; 
				// With three locations, a stored index of 3 is past the last valid index 2, so the
				// widget falls back to location 0.
				if (locationIndex > settings.getPrefInt("location_count") - 1){
					locationIndex = 0;
					widgetInstance.endMinutes = 0;
				}

			} else {
				// First time this widget is seen: a record is stored with the widget id and
				// location 0, so the rotate handler can find it later.
				TimeRange newWidget = new TimeRange();
				locationIndex = 0;
				newWidget.endMinutes = 0; 
				newWidget.startMinutes = widgetId; 
				store.createWidgetInstance(newWidget);
			}
			// With no saved locations the weather part is skipped and the widget keeps the base
			// layout's texts; the event part below still runs.
			if (settings.getPrefInt("location_count") > 0) {
					try {

						// Any failure from here on, such as a missing location or weather field,
						// jumps to the empty catch and leaves the remaining weather views as the
						// clone had them.
						currentLocation = store.getLocationByIndex(locationIndex);
						
						String face = Prefs.getWidgetFont();
						TimeZone cityTimeZone = TimeZone.getDefault();
						String rawOffset = currentLocation.weather.current.rawOffset;
						String dstOffset = currentLocation.weather.current.dstOffset;
						// Only locations after the first use their own time zone, looked up from
						// their stored offsets; index 0 keeps the device default zone.
						if ((locationIndex > 0) && (Prefs.shouldDisplayLocaltime())) {
							cityTimeZone = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);
						}
						
						String formattedTimeCurrent = TimeFormatter.formatCurrentTime(
								Prefs.shouldRemoveHourZero(),cityTimeZone);
						// A result of at least six characters is taken to be a time and an AM/PM
						// marker split by a space. For example, '10:30 PM' gives '10:30' and 'PM',
						// while a five-character '22:30' goes to the else branch, which hides the
						// AM/PM area.
						if (formattedTimeCurrent.length() >= 6) {
							String time = formattedTimeCurrent.split(" ")[0];
							String amPm = formattedTimeCurrent.split(" ")[1];
							// A four-character time such as '9:30' gets one trailing space when
							// the widget font name contains KaushanScript.
							if ((Prefs.getWidgetFont().contains("KaushanScript"))&&(time.length()==4))time=time+" ";
							clockBitmap = BitmapUtils.drawTextBitmap(time,
									Prefs.getWidgetFont(), textC,shadowColor,
									Prefs.getClockFontSize());
							views.setImageViewBitmap(R.id.img_clock, clockBitmap);
							if(Prefs.shouldShowAmPm()){
								// The AM/PM text is drawn at half the clock font size.
								ampmBitmap = BitmapUtils.drawTextBitmap(amPm,
										Prefs.getWidgetFont(), textC, shadowColor,
										Prefs.getClockFontSize() / 2);
								views.setViewVisibility(R.id.layout_ampm,
										View.VISIBLE);
								views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
							}else{
								views.setViewVisibility(R.id.layout_ampm,
										View.GONE);
							}
						} else {
							if ((Prefs.getWidgetFont().contains("KaushanScript"))&&(formattedTimeCurrent.length()==4))formattedTimeCurrent=formattedTimeCurrent+" ";
							clockBitmap = BitmapUtils.drawTextBitmap(
									formattedTimeCurrent, face, textC, shadowColor,
									Prefs.getClockFontSize());
							views.setImageViewBitmap(R.id.img_clock, clockBitmap);
							views.setViewVisibility(R.id.layout_ampm, View.GONE);
						}

						String formattedDate = TimeFormatter.formatDateWithZone(new Date(),
								Prefs.getDateFormat(), cityTimeZone,
								Prefs.shouldRemoveHourZero());
						// The week number comes from a calendar in the same zone as the date, so
						// both describe the same local day. It is appended as ' / ' plus the
						// number, for example ' / 14'.
						Calendar c = Calendar.getInstance(cityTimeZone);
							String week =""+ c.get(Calendar.WEEK_OF_YEAR);
						if(Prefs.shouldShowWeek()){
							formattedDate += " / " + week;
							}
						// The date text is drawn at a fixed size of 24, not at the clock size.
						dateBitmap = BitmapUtils.drawTextBitmap(formattedDate, face,
								textC,shadowColor, 24);
						views.setImageViewBitmap(R.id.img_date, dateBitmap);
						
						views.setTextViewText(R.id.w_city, currentLocation.name);
						views.setTextViewText(R.id.w_city_s, currentLocation.name);
						// The localized text uses the condition with its day/night part stripped,
						// while the icon lookup below gets the full condition string.
						String strippedCondition=WeatherIconMapper.stripDayNight(currentLocation.weather.current.condition);
						views.setTextViewText(R.id.w_cond, conditionText.getLocalizedString(strippedCondition));
						views.setTextViewText(R.id.w_cond_s, conditionText.getLocalizedString(strippedCondition));
						
						
						final int res_id = WeatherIconMapper.getIconResId(
								currentLocation.weather.current.condition,
								new Place(
										currentLocation.latitude,
										currentLocation.longitude),WeatherIconMapper.ForecastType.CURRENT,
								Prefs.getWeatherProvider(),
								"void", "void", "void", true);
						// Icon set 0 uses the light icon view; any other value shows the same
						// resource in the dark icon view.
						if(Prefs.getThemeIconSet()==0){
							views.setViewVisibility(R.id.w_icon, View.VISIBLE);
							views.setViewVisibility(R.id.w_icon_dark, View.GONE);
							views.setImageViewResource(R.id.w_icon, res_id);
							}else{
							views.setViewVisibility(R.id.w_icon, View.GONE);
							views.setViewVisibility(R.id.w_icon_dark, View.VISIBLE);
							views.setImageViewResource(R.id.w_icon_dark, res_id);
						}
						
						views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(currentLocation.weather.current));
						views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(currentLocation.weather.current));
						// Each optional detail row follows the same pattern: show or hide its _f
						// frame and, when shown, write the same text into the main view and the
						// shadow view.
						if(Prefs.shouldShowFeelsLike()){
							views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
							views.setTextViewText(R.id.w_feels_like,context.getString(R.string.feel_like)+" "+ WeatherFormatter.formatTemperatureSecondary(
									currentLocation.weather.current));
							views.setTextViewText(R.id.w_feels_like_s,context.getString(R.string.feel_like)+" "+ WeatherFormatter.formatTemperatureSecondary(
									currentLocation.weather.current));
							}
						else{
							views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
						}
						
						if(Prefs.shouldShowHumidity()){	
							views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
							final String humidity = currentLocation.weather.current.humidity;
							String humidityTitle=context.getString(R.string.humidity)+": ";
							views.setTextViewText(R.id.w_humi,humidityTitle+WeatherFormatter.formatHumidity(humidity));
							views.setTextViewText(R.id.w_humi_s,humidityTitle+WeatherFormatter.formatHumidity(humidity));
						}else{
							views.setViewVisibility(R.id.w_humi_f, View.GONE);
						}
						if(Prefs.shouldShowWind()){
							views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
							String wind="";
							// A null wind object leaves the wind value empty after its title.
							if(currentLocation.weather.current.wind!=null){
								wind=WeatherFormatter.formatWind(currentLocation.weather.current.wind,false);
							}
							String windTitle=context.getString(R.string.wind)+": ";
							views.setTextViewText(R.id.w_wind,windTitle+wind);
							views.setTextViewText(R.id.w_wind_s,windTitle+wind);
						}else{
							views.setViewVisibility(R.id.w_wind_f, View.GONE);
						}
						
						if(Prefs.shouldShowPressure()){
							views.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
							String pressure=context.getString(R.string.pressure)+": "+WeatherFormatter.formatPressure(currentLocation.weather.current.pressure);
							views.setTextViewText(R.id.w_pressure,pressure);
							views.setTextViewText(R.id.w_pressure_s,pressure);
							}else{
							views.setViewVisibility(R.id.w_pressure_f, View.GONE);
						}
						if(Prefs.shouldShowHighLow()){
							views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
							// Only the first day of the stored forecast list is read. The list
							// must not be empty; otherwise the exception stops the rest of this
							// block.
							foreCastForCurrentLocation = store.getDayForecasts(currentLocation.id);
							views.setTextViewText(R.id.w_low_high,WeatherFormatter.formatTemperatureRange(foreCastForCurrentLocation.get(0)));
							views.setTextViewText(R.id.w_low_high_s,WeatherFormatter.formatTemperatureRange(foreCastForCurrentLocation.get(0)));
						}else{
							views.setViewVisibility(R.id.w_low_high_f, View.GONE);
						}
						
						// Runs after the clock code above and overrides its AM/PM visibility. When
						// date and time are hidden, the clock, the date and the AM/PM area are all
						// removed.
						if(Prefs.shouldShowDateTime()){
							views.setViewVisibility(R.id.img_date, View.VISIBLE);
							views.setViewVisibility(R.id.img_clock, View.VISIBLE);
							if(Prefs.shouldShowAmPm()){
								views.setViewVisibility(R.id.layout_ampm,View.VISIBLE);
							}else{
								views.setViewVisibility(R.id.layout_ampm,View.GONE);
							}
						}else{
							views.setViewVisibility(R.id.img_date, View.GONE);
							views.setViewVisibility(R.id.img_clock, View.GONE);
							 views.setViewVisibility(R.id.layout_ampm,View.GONE);
						}
						
						
					
					} catch (Exception e) {
					}
				
			}
			
			List<CurrentConditions>	events=null;
			try{
				// With no saved locations the app is opened with index -1.
				if(settings.getPrefInt("location_count")==0)locationIndex=-1;
				Intent app = new Intent();
				app.setClass(context, MainActivity.class);
				app.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				app.putExtra("locationIndex", locationIndex);
				// Using the widget id as the request code keeps one pending intent per widget, and
				// FLAG_UPDATE_CURRENT replaces its extras, so each widget opens the app on its own
				// location index.
				PendingIntent pApp = PendingIntent.getActivity(context,
						widgetId, app, PendingIntent.FLAG_UPDATE_CURRENT);

				views.setOnClickPendingIntent(R.id.w_mid_layout, pApp);
				views.setOnClickPendingIntent(R.id.w_mid_frame, pApp);

					// Broadcast back to this provider carrying the widget id; onReceive turns it
					// into a move to the next location for that widget only.
					Intent i = new Intent();
					i.setClass(context,WidgetWeather5x2Cal.class );
					i.setAction(AppUtils.rotateCityAction);
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								widgetId);
					PendingIntent pIntent = PendingIntent.getBroadcast(
								context, widgetId, i,
								PendingIntent.FLAG_UPDATE_CURRENT);
					// Tapping the city name opens the app when there is exactly one location, and
					// rotates to the next location otherwise, including when the count is 0.
					if (settings.getPrefInt("location_count") == 1) {
							views.setOnClickPendingIntent(R.id.w_city, pApp);
						} else {
							views.setOnClickPendingIntent(R.id.w_city, pIntent);
						}
				// events of the coming seven days
				CalendarReader r=new CalendarReader();
				// 604800000 ms is 7 × 24 × 3600 × 1000, so the window runs from now to the same
				// moment one week later.
				events=r.getCalendarEvents((new Date()).getTime(),(new Date()).getTime()+604800000 );
				
				// Only the first two entries of the returned list are shown, in the order
				// CalendarReader returns them.
				if(events.size()>0){
					String loc="";
					// A null condition shows as an empty location line.
					if(events.get(0).condition==null){
						loc="";
					}else{
						loc=events.get(0).condition;
					}
					views.setTextViewText(R.id.w_event_1,events.get(0).address);
					views.setTextViewText(R.id.w_event_1_s,events.get(0).address);
					
					views.setTextViewText(R.id.w_event_1_location,loc);
					views.setTextViewText(R.id.w_event_1_location_s,loc);
					
					// imageCode 0 selects the false form of formatTimeRange; any other value
					// selects the true form.
					if(events.get(0).imageCode==0){
						views.setTextViewText(R.id.w_event_1_time,TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset,false));
						views.setTextViewText(R.id.w_event_1_time_s,TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset,false));
					}else{
						views.setTextViewText(R.id.w_event_1_time,TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset,true));
						views.setTextViewText(R.id.w_event_1_time_s,TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset,true));
					}
					
					// Clicking the row views the event whose id is locationId, appended to the
					// calendar events URI; below API 14 the same path is built as a plain string.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					if(Build.VERSION.SDK_INT >= 14) {
					    Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
					    ContentUris.appendId(builder, events.get(0).locationId);
					    intent.setData(builder.build());
					} else {
					    intent.setData(Uri.parse("content://com.android.calendar/events/" +String.valueOf(events.get(0).locationId)  ));
					}
					
					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// This request code 0 is shared with the second event's intent, but the data
					// URIs differ, so the two pending intents stay distinct.
					PendingIntent pCal1 = PendingIntent.getActivity(
							context, 0, intent, 0);

					views.setOnClickPendingIntent(R.id.w_ev_layout_1,
							pCal1);

					if (events.size() > 1) {
						
						String ev2_1="";
						if(events.get(1).condition==null){
							ev2_1="";
						}else{
							ev2_1=events.get(1).condition;
						}
						
						views.setTextViewText(R.id.w_event_2,events.get(1).address);
						views.setTextViewText(R.id.w_event_2_s,events.get(1).address);
						views.setTextViewText(R.id.w_event_2_location,ev2_1);
						views.setTextViewText(R.id.w_event_2_location_s,ev2_1);
						if(events.get(1).imageCode==0){
							views.setTextViewText(R.id.w_event_2_time,TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset,false));
							views.setTextViewText(R.id.w_event_2_time_s,TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset,false));
						}else{
							views.setTextViewText(R.id.w_event_2_time,TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset,true));
							views.setTextViewText(R.id.w_event_2_time_s,TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset,true));
						}
						
						
						
						
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						if(Build.VERSION.SDK_INT >= 14) {
						    Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
						    ContentUris.appendId(builder, events.get(1).locationId);
						    intent2.setData(builder.build());
						} else {
						    intent2.setData(Uri.parse("content://com.android.calendar/events/" +String.valueOf(events.get(1).locationId)  ));
						}
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						PendingIntent pCal2 = PendingIntent.getActivity(
								context, 0, intent2, 0);
						views.setOnClickPendingIntent(R.id.w_ev_layout_2,
								pCal2);

					} else {
						// With exactly one event, the second row is blanked and its click target
						// is removed.
						views.setTextViewText(R.id.w_event_2,"");
						views.setTextViewText(R.id.w_event_2_s,"");
						views.setTextViewText(R.id.w_event_2_location,"");
						views.setTextViewText(R.id.w_event_2_location_s,"");
						views.setTextViewText(R.id.w_event_2_time,"");
						views.setTextViewText(R.id.w_event_2_time_s,"");
						views.setOnClickPendingIntent(R.id.w_ev_layout_2,null);
					}

				} else {
					// No events: the first row shows only the no-events text, and both rows open
					// the calendar app.
					views.setTextViewText(R.id.w_event_1,"");
					views.setTextViewText(R.id.w_event_1_s,"");
					views.setTextViewText(R.id.w_event_1_location,context.getString(R.string.no_events));
					views.setTextViewText(R.id.w_event_1_location_s,context.getString(R.string.no_events));
					views.setTextViewText(R.id.w_event_1_time,"");
					views.setTextViewText(R.id.w_event_1_time_s,"");
					
					views.setTextViewText(R.id.w_event_2,"");
					views.setTextViewText(R.id.w_event_2_s,"");
					views.setTextViewText(R.id.w_event_2_location,"");
					views.setTextViewText(R.id.w_event_2_location_s,"");
					views.setTextViewText(R.id.w_event_2_time,"");
					views.setTextViewText(R.id.w_event_2_time_s,"");

					// Same calendar-app lookup as above.
					if (settings.getPrefString("cal_package", "").equals("")
							|| settings.getPrefString("cal_class", "").equals("")) {
						String[][] calendarApp = AppUtils.findCalendarApp();
						if(calendarApp!=null){
							Prefs.setPrefString("cal_package", calendarApp[0][1]);
							Prefs.setPrefString("cal_class", calendarApp[0][2]);
						}
					}
					PendingIntent pCal1 = PendingIntent.getActivity(
							context, 0, new Intent(Intent.ACTION_MAIN)
									.addCategory(Intent.CATEGORY_LAUNCHER)
									.setComponent(new ComponentName(settings
											.getPrefString("cal_package",
													""), settings.getPrefString(
											"cal_class", ""))), 0);

					views.setOnClickPendingIntent(R.id.w_ev_layout_1,pCal1);
					views.setOnClickPendingIntent(R.id.w_ev_layout_2,pCal1);
				}

			
			} catch (Exception e) {
			}
			
			// Publishes this widget's clone; this runs even when either try block above failed
			// part-way.
			widgetManager.updateAppWidget(widgetId, views);
		
		}
		// Runs once after every widget has been passed to the manager. Only the bitmaps from the
		// last widget are still referenced by clockBitmap, ampmBitmap and dateBitmap.
		recycleBitmaps();
	
	
	}
	
	
	
	/**
	 * Sets one color on every main text view; the shadow copies are colored separately by
	 * setSecondaryTextColor.
	 */
	private static void setPrimaryTextColor(RemoteViews views, int textColor){
		views.setTextColor(R.id.w_city, textColor);
		views.setTextColor(R.id.w_cond, textColor);
		views.setTextColor(R.id.w_temp, textColor);
		views.setTextColor(R.id.w_humi, textColor);
		views.setTextColor(R.id.w_wind, textColor);
		views.setTextColor(R.id.w_feels_like, textColor);
		views.setTextColor(R.id.w_pressure, textColor);
		views.setTextColor(R.id.w_low_high, textColor);
		views.setTextColor(R.id.w_event_1, textColor);
		views.setTextColor(R.id.w_event_1_time, textColor);
		views.setTextColor(R.id.w_event_1_location, textColor);
		views.setTextColor(R.id.w_event_2, textColor);
		views.setTextColor(R.id.w_event_2_time, textColor);
		views.setTextColor(R.id.w_event_2_location, textColor);
		
	}
	/**
	 * Frees the three bitmaps left from the last drawn widget and clears the fields, so a second
	 * call does nothing; any exception is ignored.
	 */
	private void recycleBitmaps(){
		try{
			if(clockBitmap!=null){
			   clockBitmap.recycle();
			   clockBitmap=null;
			   }
			if(ampmBitmap!=null){
			   ampmBitmap.recycle();
			   ampmBitmap=null;
			   }
			if(dateBitmap!=null){
			   dateBitmap.recycle();
			   dateBitmap=null;
			   }
			
			System.gc();
		}catch(Exception e){}
	}
	
	/**
	 * Colors every _s shadow-copy text view; updateWidgets passes the shadow color here.
	 */
	private static void setSecondaryTextColor(RemoteViews views, int textColor){
		views.setTextColor(R.id.w_city_s, textColor);
		views.setTextColor(R.id.w_cond_s, textColor);

		views.setTextColor(R.id.w_temp_s, textColor);

		views.setTextColor(R.id.w_humi_s, textColor);
		views.setTextColor(R.id.w_wind_s, textColor);
		views.setTextColor(R.id.w_feels_like_s, textColor);
		views.setTextColor(R.id.w_pressure_s, textColor);
		views.setTextColor(R.id.w_low_high_s, textColor);
		views.setTextColor(R.id.w_event_1_s, textColor);
		views.setTextColor(R.id.w_event_1_time_s, textColor);
		views.setTextColor(R.id.w_event_1_location_s, textColor);
		views.setTextColor(R.id.w_event_2_s, textColor);
		views.setTextColor(R.id.w_event_2_time_s, textColor);
		views.setTextColor(R.id.w_event_2_location_s, textColor);
		
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		// AppWidgetProvider's own handling dispatches standard widget broadcasts, such as updates,
		// to onUpdate and its other callbacks before the checks below run.
		super.onReceive(context, intent);
		initMembers();
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| (intent.getAction().equals(Intent.ACTION_USER_PRESENT))) {
			// An update with no saved locations also sends the enforce-update broadcast, and the
			// redraw is still posted.
			if(settings.getPrefInt("location_count")==0&&(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))){
				context.sendBroadcast(new Intent(
						AppUtils.enforceWidgetUpdateAction));
			}
			// The redraw is posted to the handler rather than run here. It reads the current
			// widget ids when it runs, so widgets added or removed since the broadcast are taken
			// into account.
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName thisWidget = new ComponentName(context,
								WidgetWeather5x2Cal.class);
						AppWidgetManager widgetManager = AppWidgetManager
								.getInstance(context);
						int[] widgetIds = widgetManager
								.getAppWidgetIds(thisWidget);
						if (widgetIds.length == 0)
							return;
						updateWidgets(context, widgetIds, widgetManager);
					} catch (Exception e) {

					}
				}
			});
		}
		// Wakeup broadcasts redraw all widgets the same way.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName thisWidget = new ComponentName(context,
								WidgetWeather5x2Cal.class);
						AppWidgetManager widgetManager = AppWidgetManager
								.getInstance(context);
						int[] widgetIds = widgetManager
								.getAppWidgetIds(thisWidget);
						if (widgetIds.length == 0)
							return;
						updateWidgets(context, widgetIds, widgetManager);
					} catch (Exception e) {

					}
				}
			});
		}
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			// A rotate broadcast without a widget id extra is ignored.
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int id = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				handler.post(new Runnable() {
					public void run() {
						// move this widget on to the next location, wrapping around
						TimeRange widgetInstance = store.getWidgetInstance(id);
						int locationCount = settings.getPrefInt("location_count");
						if (widgetInstance != null) {
							// Advances and wraps: with three locations the index goes 0, 1, 2, 0,
							// and with one location or none it always becomes 0.
							int j = widgetInstance.endMinutes;
							if (j >= locationCount - 1){
								j = 0;
							} else {
								++j;
							}
							widgetInstance.endMinutes = j;
							store.updateWidgetInstance(widgetInstance);
						} else {
							// A widget with no record starts at index 1; if that is out of range,
							// updateWidgets falls back to 0 when drawing.
							TimeRange newWidget = new TimeRange();
							newWidget.endMinutes = 1; 
							newWidget.startMinutes = id; 
							store.createWidgetInstance(newWidget);
						}
						try {
							ComponentName thisWidget = new ComponentName(
									context,
									WidgetWeather5x2Cal.class);
							AppWidgetManager widgetManager = AppWidgetManager
									.getInstance(context);
							int[] widgetIds = widgetManager
									.getAppWidgetIds(thisWidget);
							if (widgetIds.length == 0)
								return;
							// All widgets of this provider are redrawn, not only the rotated one.
							updateWidgets(context, widgetIds, widgetManager);

						} catch (Exception e) {

						}
					}

				});

			}
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try{
			// Exceptions from drawing are ignored, so the base class onUpdate still runs.
			updateWidgets(context, appWidgetIds, appWidgetManager);

		}catch(Exception e){}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
