/*
 * Runs a home-screen widget that shows a clock, the date, battery and alarm status, current
 * weather for one saved location, and up to two upcoming calendar events. onUpdate calls
 * updateWidgets directly. Update, time-change, user-present, wakeup and rotate-city broadcasts
 * post a redraw to a Handler, which looks up every instance of this provider and calls
 * updateWidgets. updateWidgets builds one base RemoteViews with style, colors, launch intents and
 * status rows, then clones it for each widget id, fills in that widget's location, clock and
 * events, adds click intents and pushes it. The helpers, the drawn bitmaps and cityIndex are
 * fields shared across these calls.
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
import com.drabeto.weather.controller.DataHelper;
import com.drabeto.weather.controller.NetworkStatus;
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

public class WidgetWeather5x3LCCal extends AppWidgetProvider {
	/**
	 * Bitmaps drawn during the current updateWidgets pass and handed to the RemoteViews;
	 * recycleBitmaps releases the ones it lists after the loop.
	 */
	private Bitmap timeBitmap;
	private Bitmap ampmBitmap;
	private Bitmap dateBitmap;
	private Bitmap batteryBitmap;
	private Bitmap alarmBitmap;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * first runs initHelpers; onReceive queues every redraw on it.
	 */
	private Handler mHandler;
	
	/**
	 * Holds the shared base while updateWidgets sets it up, then each per-widget clone inside the
	 * loop.
	 */
	private RemoteViews mRemoteViews;

	/**
	 * Saved location being drawn for the widget the loop is currently handling.
	 */
	private CityWeather cityData;
	private Prefs settings;
	private WeatherRepository locationStore;
	/**
	 * Day forecasts for cityData; only the first entry is read, for today's low/high text.
	 */
	private List<DailyForecast> weatherData;
    private WeatherIconMapper weatherHelper;
    private NetworkStatus netHelper;
    private DataHelper dataHelper;
    private ResourceLookup resHelper;
    
    /**
     * Location index of the widget being drawn or rotated. Each widget's TimeRange record keeps
     * this index in endMinutes and the widget id in startMinutes.
     */
    private int cityIndex=0;
    
    /**
     * Creates each helper only while its field is still null, so repeated calls from onReceive,
     * onUpdate and updateWidgets reuse the same instances.
     */
    private void initHelpers() {
        if (settings == null) {
            settings = Prefs.getInstance();
        }
        if (locationStore == null) {
            locationStore = new WeatherRepository();
        }
        if (mHandler == null) {
            mHandler = new Handler();
        }
        if (weatherHelper == null) {
            weatherHelper = new WeatherIconMapper();
        }
        if (netHelper == null) {
            netHelper = new NetworkStatus();
        }
        if (dataHelper == null) {
            dataHelper = new DataHelper();
        }
        if (resHelper == null) {
            resHelper = new ResourceLookup();
        }
    }

	/**
	 * Draws the given widget ids in two stages: shared setup on a base RemoteViews, then per-id
	 * content on a clone of it. Exceptions in the per-id stages are caught, so each id is still
	 * pushed with whatever had been set.
	 */
	@SuppressLint("NewApi")
	private void updateWidgets(Context context,int[] widgetIds,AppWidgetManager appWidgetManager){

        // Needed here because super.onReceive hands the standard update broadcast to onUpdate
        // before onReceive's own initHelpers call runs.
        initHelpers();
        
    	int textColor=Prefs.getTextColor();
	    // Stays 0 when shadows are off, and applySecondaryTextColor then paints the *_s shadow
	    // copies with ARGB 0, which is fully transparent.
	    int textShadowColor = 0;
		if(settings.shouldEnableTextShadow()) 
			textShadowColor = Prefs.getTextShadowColor();
	    
		// The layout is chosen by the fixed-height preference; every later call addresses views by
		// id within the chosen layout.
		if(Prefs.isFixedWidgetHeight()) 
			mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_lc_cal_fixed);
		else 
			mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_lc_cal);
		
		// Style 0 clears both backgrounds and hides all three separators. Styles 1 to 4 use
		// drawable backgrounds with different separator sets, and style 5 fills the top view with
		// the user's color. Any other value keeps the layout's defaults. Passing 0 to
		// setBackgroundResource removes a background.
		switch (settings.getPrefInt("widget_style")) {
			case 0: 
				mRemoteViews.setInt(R.id.TopView, "setBackgroundResource", 0);
				 mRemoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				 mRemoteViews.setViewVisibility(R.id.sep_line,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_4,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_5,View.GONE);
				 break;
			case 1: 
				mRemoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
				 mRemoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
				 mRemoteViews.setViewVisibility(R.id.sep_line,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_4,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_5,View.VISIBLE);
				break;
			case 2: 
				mRemoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				 mRemoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				 mRemoteViews.setViewVisibility(R.id.sep_line,View.VISIBLE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_4,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_5,View.VISIBLE);
				break;
			case 3: 
				mRemoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				 mRemoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				 mRemoteViews.setViewVisibility(R.id.sep_line,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_4,View.GONE);
				 // INVISIBLE hides sep_line_5 but keeps its space in the layout, unlike the GONE
				 // used by other styles.
				 mRemoteViews.setViewVisibility(R.id.sep_line_5,View.INVISIBLE);
				break;
			case 4: 
				mRemoteViews.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				 mRemoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
				mRemoteViews.setViewVisibility(R.id.sep_line,View.GONE);
				mRemoteViews.setViewVisibility(R.id.sep_line_4,View.VISIBLE);
				mRemoteViews.setViewVisibility(R.id.sep_line_5,View.VISIBLE);
				break;
			case 5:
				mRemoteViews.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
				 mRemoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				 mRemoteViews.setViewVisibility(R.id.sep_line,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_4,View.GONE);
				 mRemoteViews.setViewVisibility(R.id.sep_line_5,View.GONE);
				break;
			default:
				break;
		}

		// Colors go on the base before the loop, so every per-widget clone inherits them.
		applyPrimaryTextColor(mRemoteViews, textColor);
		applySecondaryTextColor(mRemoteViews, textShadowColor);
		
		// When either pref is empty, row 0 of the lookup result is stored, with column 1 as the
		// package and column 2 as the class. A null result leaves both prefs empty, and the
		// ComponentName below is then built from empty strings.
		if(settings.getPrefString("clock_package", "").equals("") || settings.getPrefString("clock_class", "").equals(""))
		{
			String[][] results = AppUtils.findClockApp();
			
			if(results!=null)
			{
			settings.setPrefString("clock_package", results[0][1]);
			settings.setPrefString("clock_class", results[0][2]);
			}
		}
		
		// Same lookup and storage as for the clock app, but for the calendar app.
		if(settings.getPrefString("cal_package", "").equals("") || settings.getPrefString("cal_class", "").equals(""))
		{
			String[][] results =AppUtils.findCalendarApp();
			
			if(results!=null)
			{
			settings.setPrefString("cal_package", results[0][1]);
			settings.setPrefString("cal_class", results[0][2]);
			}
		}
  
		PendingIntent contentIntent;
		Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(settings
						.getPrefString("clock_package", ""), settings
						.getPrefString("clock_class", "")));

		// Clock launcher, attached below to the clock image and the alarm text.
		contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

		PendingIntent contentIntent2;
		Intent launchIntent2 = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(settings
						.getPrefString("cal_package", ""), settings
						.getPrefString("cal_class", "")));
		// Calendar launcher, used for the date image and, when there are no events, for both event
		// rows.
		contentIntent2 = PendingIntent.getActivity(context, 0, launchIntent2, 0);

		mRemoteViews.setOnClickPendingIntent(R.id.img_clock, contentIntent);
		mRemoteViews.setOnClickPendingIntent(R.id.w_alarm, contentIntent);
		mRemoteViews.setOnClickPendingIntent(R.id.img_date, contentIntent2);

 // This and the following row toggles are set on the base, so they apply to every widget.
 if (settings.shouldShowHighLow()) {

				mRemoteViews.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);

			} else {

				mRemoteViews.setViewVisibility(R.id.w_low_high_f, View.GONE);

			}
		 
			String alarm = TimeFormatter.getNextAlarmText(context);

			// loadOrCreateColoredBitmap takes a cache file name, a drawable and the text color, so
			// the icon matches the text.
			alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm,
					Prefs.getTextColor());

			mRemoteViews.setImageViewBitmap(R.id.img_alarm, alarmBitmap);

			// The row shows only for non-empty alarm text with the preference on; the *_s view
			// gets the same text to act as its shadow layer.
			if (alarm != null && !alarm.equals("") && settings.shouldDisplayAlarm()) {
				mRemoteViews.setViewVisibility(R.id.img_alarm, View.VISIBLE);
				mRemoteViews.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
				mRemoteViews.setTextViewText(R.id.w_alarm, alarm.toUpperCase(Locale.getDefault()));
				mRemoteViews.setTextViewText(R.id.w_alarm_s, alarm.toUpperCase(Locale.getDefault()));
			} else {
				mRemoteViews.setViewVisibility(R.id.img_alarm, View.GONE);
				mRemoteViews.setViewVisibility(R.id.w_alarm_f, View.GONE);
			}

			if (settings.shouldDisplayBattery()) {
				mRemoteViews.setViewVisibility(R.id.img_battery, View.VISIBLE);
				mRemoteViews.setViewVisibility(R.id.w_battery_f, View.VISIBLE);

				// The defaults cover levels of 90 and above. Each band of ten overrides them, for
				// example 47 gives battery4 and "bat5.awc", 95 keeps battery9 and "bat10.awc", and
				// any value below 10, including negatives, takes the first branch.
				int resource = R.drawable.battery9;
				String bFile = "bat10.awc";
				
				
				
				if (Prefs.getPrefInt("battery_level") < 10){ resource = R.drawable.battery; bFile = "bat1.awc"; }
				else 		if (Prefs.getPrefInt("battery_level") >= 10 && Prefs.getPrefInt("battery_level") < 20){ resource = R.drawable.battery1; bFile = "bat2.awc";	}
				else 		if (Prefs.getPrefInt("battery_level") >= 20 && Prefs.getPrefInt("battery_level") < 30){ resource = R.drawable.battery2; bFile = "bat3.awc";	}
				else 		if (Prefs.getPrefInt("battery_level") >= 30 && Prefs.getPrefInt("battery_level") < 40){ resource = R.drawable.battery3; bFile = "bat4.awc";	}
				else 		if (Prefs.getPrefInt("battery_level") >= 40 && Prefs.getPrefInt("battery_level") < 50){ resource = R.drawable.battery4; bFile = "bat5.awc";	}
				else 		if (Prefs.getPrefInt("battery_level") >= 50 && Prefs.getPrefInt("battery_level") < 60){ resource = R.drawable.battery5; bFile = "bat6.awc";	}
				else 		if (Prefs.getPrefInt("battery_level") >= 60 && Prefs.getPrefInt("battery_level") < 70){ resource = R.drawable.battery6; bFile = "bat7.awc";	}
				else 		if (Prefs.getPrefInt("battery_level") >= 70 && Prefs.getPrefInt("battery_level") < 80){ resource = R.drawable.battery7; bFile = "bat8.awc";	}
				else 		if (Prefs.getPrefInt("battery_level") >= 80 && Prefs.getPrefInt("battery_level") < 90){ resource = R.drawable.battery8; bFile = "bat9.awc";	}

				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(bFile, resource, Prefs.getTextColor());

				mRemoteViews.setImageViewBitmap(R.id.img_battery, batteryBitmap);
				// The percentage comes from the stored battery_level pref, the same value that
				// chose the icon.
				mRemoteViews.setTextViewText(R.id.w_battery, Prefs.getPrefInt("battery_level") + "%");
				mRemoteViews.setTextViewText(R.id.w_battery_s, Prefs.getPrefInt("battery_level") + "%");
			} else {
				mRemoteViews.setViewVisibility(R.id.img_battery, View.GONE);
				mRemoteViews.setViewVisibility(R.id.w_battery_f, View.GONE);
			}

			if (settings.shouldShowFeelsLike()) {
				mRemoteViews.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
			}
			else
			{
				mRemoteViews.setViewVisibility(R.id.w_feels_like_f, View.GONE);
			}
			
		// Each widget id starts from its own copy of mRemoteViews as set up above, so a value
		// set for one widget never reaches the next.
		RemoteViews baseViews = mRemoteViews;
		for (int widgetId : widgetIds) {
			mRemoteViews = baseViews.clone();
			 
			// Guards all location content for this widget; if any step throws, the rest of it
			// stays as cloned from the base, and the click intents and push below still run.
			try {
				// With no saved locations, no clock, weather or event content is drawn onto the
				// clone.
				if(settings.getPrefInt("location_count") > 0)
				{
				// The widget's record is found by widget id; its endMinutes gives the location
				// index.
				TimeRange widgetInstance = locationStore.getWidgetInstance(widgetId);
				if(widgetInstance!=null)
				{	cityIndex=widgetInstance.endMinutes;
				// An index past the end wraps to 0; for example, a stored 3 with only two
				// locations (valid 0 and 1) becomes 0.
				if( cityIndex > settings.getPrefInt("location_count") -1) 
				{
					cityIndex = 0;
					widgetInstance.endMinutes = cityIndex;
				}
				}
				else
				{ 
					
					// First time this widget id is seen: a record starting at location 0 is stored
					// with the id in startMinutes.
					cityIndex = 0;
					widgetInstance=new TimeRange();
					widgetInstance.endMinutes = 0;
					widgetInstance.startMinutes =widgetId;
					locationStore.createWidgetInstance(widgetInstance);
				}
				
		if(settings.getPrefInt("location_count") > 0){
			cityData = locationStore.getLocationByIndex(cityIndex);
			TimeZone tz = TimeZone.getDefault();
			String rawOffset=cityData.weather.current.rawOffset;
			String dstOffset=cityData.weather.current.dstOffset;
			// The location's stored raw and DST offsets give the zone only for indexes above 0
			// with the local-time preference on; index 0 always uses the device zone.
			if(cityIndex >0 && settings.shouldDisplayLocaltime())
				tz = TimeZoneUtils.getTimeZone(rawOffset,dstOffset);
			
			String time = TimeFormatter.formatCurrentTime(settings.shouldRemoveHourZero(),tz);
			
			String typefontfilename = settings.getWidgetFont();
			// The swapped font name applies only to the clock digits; the AM/PM and date bitmaps
			// use getWidgetFont directly.
			if (typefontfilename.equals("Helvetica.ttf")) typefontfilename="Roboto-Thin.ttf";
			
			// Text of six or more characters is split on spaces into hours and suffix; a value
			// such as "10:15 PM" gives "10:15" and "PM". Shorter text such as "22:15" is drawn
			// whole and the AM/PM area is hidden.
			if(time.length() >= 6) {
				String hours = time.split(" ")[0];
				String ampm = time.split(" ")[1];
				timeBitmap = BitmapUtils.drawTextBitmap(hours, typefontfilename,textColor,textShadowColor,150);
				mRemoteViews.setImageViewBitmap(R.id.img_clock, timeBitmap);
				if(Prefs.shouldShowAmPm()) {
					ampmBitmap = BitmapUtils.drawTextBitmap(ampm, 
							Prefs.getWidgetFont(),textColor,textShadowColor,Prefs.getClockFontSize()/2);
					mRemoteViews.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
					mRemoteViews.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
				}
				else {
					mRemoteViews.setViewVisibility(R.id.layout_ampm, View.GONE);
				}
			}
			else {
				timeBitmap = BitmapUtils.drawTextBitmap(time, typefontfilename,textColor,textShadowColor,150);
				mRemoteViews.setImageViewBitmap(R.id.img_clock, timeBitmap);
				mRemoteViews.setViewVisibility(R.id.layout_ampm, View.GONE);
			}

			// The date uses the same zone as the clock, so a remote location shows its own date.
			String realDatePrint = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(),tz,  settings.shouldRemoveHourZero());
			Calendar calendar = Calendar.getInstance(tz);
			// WEEK_OF_YEAR follows the default locale's first-day-of-week and minimal-days rules,
			// so the number can differ between locales for the same day.
			String weekNumber = String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
			
			// Appends " / " and the week number to the date text, then the whole string is
			// upper-cased for drawing.
			if(settings.shouldShowWeek()) realDatePrint=realDatePrint+" / "+weekNumber;
	
	dateBitmap = BitmapUtils.drawTextBitmap(realDatePrint.toUpperCase(Locale.getDefault()),Prefs.getWidgetFont(),textColor,textShadowColor,28);
	   
			mRemoteViews.setImageViewBitmap(R.id.img_date, dateBitmap);
			// Loaded by location id; get(0) below treats the first entry as today.
			weatherData = locationStore.getDayForecasts(cityData.id);
			
		
			mRemoteViews.setTextViewText(R.id.w_city, cityData.name);
			mRemoteViews.setTextViewText(R.id.w_city_s, cityData.name);
			
			// The day/night marker is removed only for the text lookup; the icon lookup below
			// receives the raw condition.
			String cCondition = WeatherIconMapper.stripDayNight(cityData.weather.current.condition);
			
	        mRemoteViews.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(cCondition));
	        mRemoteViews.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(cCondition));
	        
			int iconId = WeatherIconMapper.getIconResId(cityData.weather.current.condition, new Place(
			cityData.latitude, cityData.longitude),
			WeatherIconMapper.ForecastType.CURRENT,
			Prefs.getWeatherProvider(),
			 "void",
			 "void",
			 "void",
			 true);
			
			// Icon set 0 uses img_weather and any other set uses img_weather_dark; one is made
			// visible and the other hidden, and both get the same icon.
			if(Prefs.getThemeIconSet() == 0)
			{
			mRemoteViews.setViewVisibility(R.id.img_weather, View.VISIBLE);
			mRemoteViews.setViewVisibility(R.id.img_weather_dark, View.GONE);
			mRemoteViews.setImageViewResource(R.id.img_weather,	iconId );
			}
			else
			{
			mRemoteViews.setViewVisibility(R.id.img_weather, View.GONE);
			mRemoteViews.setViewVisibility(R.id.img_weather_dark, View.VISIBLE);
			mRemoteViews.setImageViewResource(R.id.img_weather_dark,iconId );
			}
			
			mRemoteViews.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(cityData.weather.current));
			mRemoteViews.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(cityData.weather.current));
			
			mRemoteViews.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(cityData.weather.current));
			mRemoteViews.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(cityData.weather.current));

			mRemoteViews.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(weatherData.get(0)));
			mRemoteViews.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(weatherData.get(0)));
			
			// lastUpdate is parsed with the pattern "yyyy/MM/dd HH:mm" and shown as month and day
			// plus time in the device zone, not the location's zone.
			Date upDate = TimeFormatter.parseDate(cityData.lastUpdate, "yyyy/MM/dd HH:mm");
			
			String updateTime = TimeFormatter.formatTime(upDate, settings.shouldRemoveHourZero());
	        // For right-to-left languages the time string is formatted again through the default
	        // locale.
	        if (AppUtils.isRtlLanguage()) {
	            updateTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), updateTime, settings.shouldRemoveHourZero());
	        }
	        

			String updateText = TimeFormatter.formatDateWithZone(upDate, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero())+" "+updateTime;			

			
			  mRemoteViews.setTextViewText(R.id.w_update_date, updateText);
			  mRemoteViews.setTextViewText(R.id.w_update_date_s, updateText);
			  String windText = context.getString(R.string.wind) + ": ";
			  
			  String windData="";
			  
				// With no wind data the label is still shown, followed by an empty value.
				if (cityData.weather.current.wind != null) {
				windData=WeatherFormatter.formatWind(cityData.weather.current.wind, false);
			    
				}
				
			  mRemoteViews.setTextViewText(R.id.w_wind, windText + windData);
			  mRemoteViews.setTextViewText(R.id.w_wind_s,  windText + windData);
			  
			  
				// Date and wind rows are toggled on each clone, after their text is set.
				if(settings.shouldShowDate()) mRemoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE); 
				else mRemoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE); 
				
				if(settings.shouldShowWind()) mRemoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE); 
				else mRemoteViews.setViewVisibility(R.id.w_wind_f, View.GONE); 

				 new CalendarReader();
				 // Events of the coming seven days
				 List<CurrentConditions> events =  CalendarReader.getCalendarEvents((new Date()).getTime(), ((new Date()).getTime() + 604800000l));
				 
				 // Event fields are read as follows: address fills the title view, condition the
				 // location view, sunrise and sunset the time range, and locationId the event URI.
				 // formatTimeRange gets false only when imageCode is 0.
				 if(events.size() > 0) {
					String loc=events.get(0).condition;
		            if(loc==null) loc="";
					
					mRemoteViews.setTextViewText(R.id.w_event_1, events.get(0).address);
					mRemoteViews.setTextViewText(R.id.w_event_1_s, events.get(0).address);
					mRemoteViews.setTextViewText(R.id.w_event_1_location, loc);
					mRemoteViews.setTextViewText(R.id.w_event_1_location_s, loc);
					if (events.get(0).imageCode == 0) {mRemoteViews.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
					mRemoteViews.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
					}
					else {
						mRemoteViews.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
						mRemoteViews.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
					}
					
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri; 
					
					// From API 14 the URI is built by appending the id to
					// CalendarContract.Events.CONTENT_URI; older versions parse the literal
					// content URI with the id appended.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
						ContentUris.appendId(builder, events.get(0).locationId);
						uri =builder.build();
						} 
					else uri = Uri.parse("content://com.android.calendar/events/" + String.valueOf(events.get(0).locationId));
					
					intent.setData(uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Both event intents use request code 0, yet they remain separate
					// PendingIntents because their data URIs differ, and Intent.filterEquals
					// compares data.
					PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 0);
					mRemoteViews.setOnClickPendingIntent(R.id.w_ev_layout_1, activity);
					
					if(events.size() > 1) {
						String loc2=events.get(1).condition;
			            if(loc2 == null) loc2="";
						mRemoteViews.setTextViewText(R.id.w_event_2, events.get(1).address);
						mRemoteViews.setTextViewText(R.id.w_event_2_s, events.get(1).address);
						mRemoteViews.setTextViewText(R.id.w_event_2_location, loc2);
						mRemoteViews.setTextViewText(R.id.w_event_2_location_s, loc2);
							if (events.get(1).imageCode == 0) {
								mRemoteViews.setTextViewText(R.id.w_event_2_time, 
									TimeFormatter.formatTimeRange(events.get(1).sunrise,
										events.get(1).sunset, false));
								mRemoteViews.setTextViewText(R.id.w_event_2_time_s, 
										TimeFormatter.formatTimeRange(events.get(1).sunrise,
											events.get(1).sunset, false));
								}
							else {
								mRemoteViews.setTextViewText(R.id.w_event_2_time, 
										TimeFormatter.formatTimeRange(events.get(1).sunrise,
											events.get(1).sunset, true));
								mRemoteViews.setTextViewText(R.id.w_event_2_time_s, 
										TimeFormatter.formatTimeRange(events.get(1).sunrise,
											events.get(1).sunset, true));
							}
						
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						Uri uri2; 
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
							ContentUris.appendId(builder, events.get(1).locationId);
							uri2 =builder.build();
							} 
						else uri2 = Uri.parse("content://com.android.calendar/events/" + String.valueOf(events.get(1).locationId));
						
						intent2.setData(uri2);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, 0);
						mRemoteViews.setOnClickPendingIntent(R.id.w_ev_layout_2, pendingIntent2);
					}
					else {
						// We don't have the second event. Set some empty text.
						mRemoteViews.setTextViewText(R.id.w_event_2, "");
						mRemoteViews.setTextViewText(R.id.w_event_2_s, "");
						mRemoteViews.setTextViewText(R.id.w_event_2_location, "");
						mRemoteViews.setTextViewText(R.id.w_event_2_location_s, "");
						mRemoteViews.setTextViewText(R.id.w_event_2_time, "");
						mRemoteViews.setTextViewText(R.id.w_event_2_time_s, "");
						// The click on w_mid_layout is cleared here but set again after this
						// block, where it opens the main screen.
						mRemoteViews.setOnClickPendingIntent(R.id.w_ev_layout_2, null);
						mRemoteViews.setOnClickPendingIntent(R.id.w_mid_layout, null);
					}
				}
				else {
					// No events: row one shows only the no-events text, row two is blanked, and
					// both rows open the calendar app.
					mRemoteViews.setTextViewText(R.id.w_event_1, "");
					mRemoteViews.setTextViewText(R.id.w_event_1_s, "");
					mRemoteViews.setTextViewText(R.id.w_event_1_location, context.getString(R.string.no_events));
					mRemoteViews.setTextViewText(R.id.w_event_1_location_s, context.getString(R.string.no_events));
					mRemoteViews.setTextViewText(R.id.w_event_1_time, "");
					mRemoteViews.setTextViewText(R.id.w_event_1_time_s, "");
					mRemoteViews.setTextViewText(R.id.w_event_2, "");
					mRemoteViews.setTextViewText(R.id.w_event_2_s, "");
					mRemoteViews.setTextViewText(R.id.w_event_2_location, "");
					mRemoteViews.setTextViewText(R.id.w_event_2_location_s, "");
					mRemoteViews.setTextViewText(R.id.w_event_2_time, "");
					mRemoteViews.setTextViewText(R.id.w_event_2_time_s, "");
					mRemoteViews.setOnClickPendingIntent(R.id.w_ev_layout_1, contentIntent2);
					mRemoteViews.setOnClickPendingIntent(R.id.w_ev_layout_2, contentIntent2);
				}

		}
		
			}
			
			}
			catch (Exception e) {	
				}
		
			
			// This block is separate, so the click targets and the push run even when the content
			// block threw.
			try {
				// With no locations the main activity gets -1 as locationIndex; otherwise it gets
				// the index left by the content block for this widget.
				if (settings.getPrefInt("location_count") == 0)
					cityIndex = -1;
				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("locationIndex", cityIndex);
				// Using widgetId as the request code keeps each widget's PendingIntent distinct.
				// FLAG_UPDATE_CURRENT replaces the extras, so the latest locationIndex is sent.
				PendingIntent contentIntent3 = PendingIntent.getActivity(context, widgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mRemoteViews.setOnClickPendingIntent(R.id.w_weather_layout, contentIntent3);
				mRemoteViews.setOnClickPendingIntent(R.id.w_mid_layout, contentIntent3);
				
				intent = new Intent();
				intent.setClass(context, WidgetWeather5x3LCCal.class);
				intent.setAction(AppUtils.rotateCityAction);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// The broadcast returns to this provider's onReceive with the widget id, and
				// onReceive advances that widget's location.
				PendingIntent rotateIntent = PendingIntent.getBroadcast(context, widgetId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				// With exactly one location, tapping the city opens the main screen; with any
				// other count it sends the rotate broadcast.
				if (settings.getPrefInt("location_count") == 1)
					mRemoteViews.setOnClickPendingIntent(R.id.w_city, contentIntent3);
				else
					mRemoteViews.setOnClickPendingIntent(R.id.w_city, rotateIntent);
			}
			catch (Exception e) {
				
			}
			
			// Pushed once per id, after both blocks, whether or not either one threw.
			appWidgetManager.updateAppWidget(widgetId, mRemoteViews);
			}
		// Runs only after every widget id has been pushed with updateAppWidget.
		recycleBitmaps();
}
	
	/**
	 * Primary text views; each has a *_s shadow twin colored by applySecondaryTextColor.
	 */
	private static void applyPrimaryTextColor(RemoteViews views, int color) {
		views.setTextColor(R.id.w_city, color);
		views.setTextColor(R.id.w_cond, color);
		views.setTextColor(R.id.w_temp, color);
		views.setTextColor(R.id.w_low_high, color);
		views.setTextColor(R.id.w_alarm, color);
		views.setTextColor(R.id.w_battery, color);
		views.setTextColor(R.id.w_update_date, color);
		views.setTextColor(R.id.w_wind, color);	
		views.setTextColor(R.id.w_feels_like, color);	
		views.setTextColor(R.id.w_event_1, color);
		views.setTextColor(R.id.w_event_1_time, color);
		views.setTextColor(R.id.w_event_1_location, color);
		views.setTextColor(R.id.w_event_2, color);
		views.setTextColor(R.id.w_event_2_time, color);
		views.setTextColor(R.id.w_event_2_location, color);
	}
	
	
	/**
	 * Recycles and nulls the listed bitmap fields so the next pass starts from empty fields. Any
	 * exception is ignored, and System.gc only requests a collection.
	 */
	private void recycleBitmaps() {
		try 
		{
			
			if (timeBitmap != null) {
				timeBitmap.recycle();
				timeBitmap = null;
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
			
		}	catch (Exception e) 
		{

		}
	}
	
	
	
	/**
	 * Colors the *_s shadow copies of the texts listed in applySecondaryTextColor's pair; with
	 * shadows off the color is 0 and they are transparent.
	 */
	private static void applySecondaryTextColor(RemoteViews views, int color) {
		views.setTextColor(R.id.w_city_s, color);
		views.setTextColor(R.id.w_cond_s, color);
		views.setTextColor(R.id.w_temp_s, color);
		views.setTextColor(R.id.w_low_high_s, color);
		views.setTextColor(R.id.w_alarm_s, color);
		views.setTextColor(R.id.w_battery_s, color);
		views.setTextColor(R.id.w_update_date_s, color);
		views.setTextColor(R.id.w_wind_s, color);	
		views.setTextColor(R.id.w_feels_like_s, color);	
		views.setTextColor(R.id.w_event_1_s, color);
		views.setTextColor(R.id.w_event_1_time_s, color);
		views.setTextColor(R.id.w_event_1_location_s, color);
		views.setTextColor(R.id.w_event_2_s, color);
		views.setTextColor(R.id.w_event_2_time_s, color);
		views.setTextColor(R.id.w_event_2_location_s, color);
	}
	
	
	/**
	 * super.onReceive first hands standard widget broadcasts to the base class, so an update
	 * broadcast renders once through onUpdate and then again through the queued redraw below. Each
	 * queued redraw asks AppWidgetManager for all current ids, so every instance is drawn, not
	 * only those named in the intent.
	 */
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		
		initHelpers();
		
		if ((intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		|| (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) 
		|| (intent.getAction().equals(Intent.ACTION_USER_PRESENT))) {
			
			// With no saved locations, an update request also sends the app's enforce-update
			// broadcast before the redraw is queued.
			if(settings.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) 
				context.sendBroadcast(new Intent( AppUtils.enforceWidgetUpdateAction));
			
			// Posting defers the redraw until after onReceive returns, onto the Handler's thread.
			mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {

                        ComponentName componentName = new ComponentName(context, WidgetWeather5x3LCCal.class);

                        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                        int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
                        // Nothing to draw when no instance of this provider is placed.
                        if (mAppWidgetIds.length == 0) {
                            return;
                        }

                        updateWidgets(context, mAppWidgetIds, mAppWidgetManager);
                    } catch (Exception e) {

                    }
                }
            });
		}
		
		// The wakeup action triggers the same full redraw.
		if( (intent.getAction().equals(AppUtils.wakeupAction ))) {

			mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        ComponentName componentName = new ComponentName(context, WidgetWeather5x3LCCal.class);

                        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                        int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
                        if (mAppWidgetIds.length == 0) {
                            return;
                        }

                        updateWidgets(context, mAppWidgetIds, mAppWidgetManager);
                    } catch (Exception e) {

                    }
                }
            });
        }

		// Advances only the tapped widget's location, then redraws all instances. With a count of
		// 3 the index goes 0, 1, 2, 0. A widget with no record gets a new one at index 1.
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				// The default 0 is never used, because the extra was checked for first.
				final int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

				mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        TimeRange widgetInstance = locationStore.getWidgetInstance(mAppWidgetId);

                        cityIndex = 0;

                        int locationCount=settings.getPrefInt("location_count");

                        if(widgetInstance!=null)
                        {	
                            cityIndex=widgetInstance.endMinutes;
                            // With one location the index stays 0, since 0 is already at the last
                            // position (count minus 1).
                            if( cityIndex >= locationCount -1)  cityIndex = 0;
                            else cityIndex++;
                            widgetInstance.endMinutes = cityIndex;


                            // Saved before the redraw, because updateWidgets reads the index back
                            // from the store.
                            locationStore.updateWidgetInstance(widgetInstance);
                        }	else 
                        { 
                            widgetInstance=new TimeRange();
                            widgetInstance.endMinutes = 1;
                            widgetInstance.startMinutes =mAppWidgetId;
                            locationStore.createWidgetInstance(widgetInstance);
                        }

                        try {
                            ComponentName componentName = new ComponentName(context, WidgetWeather5x3LCCal.class);

                            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
                            int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
                            if (mAppWidgetIds.length == 0) {
                                return;
                            }

                            updateWidgets(context, mAppWidgetIds, mAppWidgetManager);
                        } catch (Exception e) {

                        }
                    }
                });
			}
		}
	}
	
	/**
	 * Draws the given ids directly on the caller's thread; any exception is dropped so
	 * super.onUpdate still runs.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);	
		} catch (Exception e) {

		}

		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	
	
	}
