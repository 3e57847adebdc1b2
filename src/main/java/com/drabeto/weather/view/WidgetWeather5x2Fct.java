/*
 * Draws a home-screen weather widget. Each instance shows a clock and date drawn as bitmaps,
 * current conditions for a stored location, and a five-slot row that holds hourly forecasts, moon
 * phases or daily forecasts. System broadcasts, the wake-up action and the rotate-city action all
 * end in updateWidgets, which styles one RemoteViews and clones it for each widget id. For each
 * clone it reads that widget's location index from WeatherRepository, fills the views from Prefs
 * and the stored forecasts, attaches click intents and pushes the result. Fields such as views,
 * locationIndex, weather, the forecast lists and the bitmaps are shared scratch state that each
 * widget's pass overwrites in turn.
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

public class WidgetWeather5x2Fct extends AppWidgetProvider {
    private Prefs settings;
    private Handler handler;
    private WeatherRepository store;
    private Bitmap clockBitmap;
    private Bitmap dateBitmap;
    private Bitmap ampmBitmap;
    /**
     * Index of the location being drawn; set for each widget in the loop and read again by that
     * widget's click-handler block, which turns it into -1 when no locations exist.
     */
    private int locationIndex = 0;
    /**
     * hourForecasts, dayForecasts and weather hold only the data of the widget currently being
     * filled; the next widget's pass replaces them.
     */
    private List<HourlyForecast> hourForecasts;
    private List<DailyForecast> dayForecasts;
    private CityWeather weather;

    private ResourceLookup textFormatter;

    private WeatherIconMapper iconResolver;
	/**
	 * Holds the styled base RemoteViews until the per-widget loop starts, then each widget's clone
	 * in turn.
	 */
	private RemoteViews views = null;
    public WidgetWeather5x2Fct() {
        super();
    }

    /**
     * Creates each helper only when its field is still null, so repeated calls reuse the same
     * objects. The Handler is bound to the Looper of the thread that first calls this, which is
     * the thread onReceive runs on, so runnables posted later run there.
     */
    private void ensureHelpers() {
        if (this.settings == null) {
            this.settings = Prefs.getInstance();
        }
        if (this.store == null) {
            this.store = new WeatherRepository();
        }
        if (this.iconResolver == null) {
            this.iconResolver = new WeatherIconMapper();
        }
        if (this.handler == null) {
            this.handler = new Handler();
        }
        if (this.textFormatter == null) {
            this.textFormatter = new ResourceLookup();
        }
    }

	/**
	 * Renders every id in appWidgetIds. Styling, text colours and the clock and calendar click
	 * intents go on one base RemoteViews before the loop. Each id then gets a clone filled with
	 * its own location's data and click handlers and is pushed with updateAppWidget. A failure
	 * inside a widget's data fill is caught, and that widget is still pushed with whatever was set
	 * before the failure.
	 */
	private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager myAppWidgetManager){
		MoonInfo moon = null;
		// Stays 0 when text shadows are off. As an ARGB int, 0 is fully transparent, so the "_s"
		// twin views coloured with it show nothing.
		int shadowColor = 0;
		
		ensureHelpers();
        
        final int textColor = Prefs.getTextColor();

        if (Prefs.shouldEnableTextShadow()) {
            shadowColor = Prefs.getTextShadowColor();
        }
		// The fixed-height preference picks between two layouts. Both must contain every view id
		// used below.
		views = Prefs.isFixedWidgetHeight() ? new RemoteViews(context.getPackageName(), R.layout.widget_nx2_fct_fixed) :
			new RemoteViews(context.getPackageName(), R.layout.widget_nx2_fct);
		// Styles 0 to 5 set the top background, the middle background and the three separator
		// lines. Any other value leaves the layout's own defaults. Style 5 gives the top view a
		// plain colour from Prefs instead of a drawable. Resource id 0 clears a background.
		switch (Prefs.getPrefInt("widget_style")) {
			case 0:
				views.setInt(R.id.TopView, "setBackgroundResource", 0);
				views.setViewVisibility(R.id.sep_line, View.GONE);
				views.setViewVisibility(R.id.sep_line_4, View.GONE);
				views.setViewVisibility(R.id.sep_line_5, View.GONE);
				views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				break;
			case 1:
				views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
				views.setViewVisibility(R.id.sep_line, View.GONE);
				views.setViewVisibility(R.id.sep_line_4, View.GONE);
				views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
				views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
				break;
			case 2:
				views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				views.setViewVisibility(R.id.sep_line, View.VISIBLE);
				views.setViewVisibility(R.id.sep_line_4, View.GONE);
				views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
				views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				break;
			case 3:
				views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
				views.setViewVisibility(R.id.sep_line_4, View.GONE);
				views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
				views.setViewVisibility(R.id.sep_line_5, View.GONE);
				break;
			case 4:
				views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
				views.setViewVisibility(R.id.sep_line, View.GONE);
				views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
				views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
				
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
		// Main text views get the chosen text colour, and their "_s" twins get the shadow colour.
		setPrimaryTextColor(views, textColor);
		setSecondaryTextColor(views, shadowColor);
		
			// find clock app
			if(Prefs.getPrefString("clock_package", "").equals("") ||
					Prefs.getPrefString("clock_class", "").equals("")){
				String[][] apps = AppUtils.findClockApp();
				if(apps!=null){
					Prefs.setPrefString("clock_package", apps[0][1]);
					Prefs.setPrefString("clock_class", apps[0][2]);
				}
			}
			
			// find calendar app
			if(Prefs.getPrefString("cal_package", "").equals("") ||
					Prefs.getPrefString("cal_class", "").equals("")){
				String[][] apps = AppUtils.findCalendarApp();
				if(apps!=null){
					Prefs.setPrefString("cal_package", apps[0][1]);
					Prefs.setPrefString("cal_class", apps[0][2]);
				}
			}
			
            // The clock and calendar intents share request code 0 but differ in component, so they
            // map to separate PendingIntents.
            PendingIntent clockIntent = PendingIntent.getActivity(context, 0,
                    new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(
                    Prefs.getPrefString("clock_package", ""),
                    Prefs.getPrefString("clock_class", ""))), 0);

            PendingIntent calendarIntent = PendingIntent.getActivity(context, 0,
                    new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(
                            Prefs.getPrefString("cal_package", ""),
                            Prefs.getPrefString("cal_class", ""))), 0);

			// Set on the base views before cloning, so every widget id inherits these four click
			// targets.
			views.setOnClickPendingIntent(R.id.img_clock, clockIntent);
			views.setOnClickPendingIntent(R.id.img_ampm, clockIntent);
			views.setOnClickPendingIntent(R.id.w_alarm, clockIntent);
			views.setOnClickPendingIntent(R.id.img_date, calendarIntent);
			
		// Each widget id is filled on its own copy of the views styled above, so a view a
		// widget's pass does not set keeps the styling, never the previous widget's value.
		RemoteViews baseViews = views;
		for(int widgetId: appWidgetIds){
			views = baseViews.clone();
			// Get the stored location index for this widget.
			TimeRange city = store.getWidgetInstance(widgetId);
			
			if(city!=null){
				/**
				 * TimeRange object is overloaded to provide widgetId and locationIndex pairs.
				 * WidgetId = city.startMinutes
				 * LocationIndex = city.endMinutes
				 **/
				locationIndex = city.endMinutes;				
				// Any stored index past the last location falls back to 0. For example,
				// location_count 2 and a stored index 3 gives 3 > 1, so location 0 is shown. With
				// location_count 0 the limit is -1, and any stored index resets.
				if(locationIndex>Prefs.getPrefInt("location_count")-1){
					// Out of bounds error
					locationIndex = 0;
					city.endMinutes = locationIndex;
				}
			}else{
				// A widget with no record is mapped to location 0, and that pairing is saved
				// through createWidgetInstance so later passes find it.
				city = new TimeRange();
				locationIndex = 0;
				city.endMinutes = 0;
				city.startMinutes = widgetId;
				WeatherRepository.createWidgetInstance(city);
			}
			// With no locations the whole data fill is skipped. The widget is still pushed,
			// showing only the base styling and click handlers.
			if( Prefs.getPrefInt("location_count")>0){
				// Any exception here, for example an empty forecast list or missing current
				// conditions, abandons the rest of this widget's fill. Control then goes on to the
				// click handlers and the push.
				try {
					weather = store.getLocationByIndex(locationIndex);
					String style = Prefs.getWidgetFont();
					TimeZone localtime = TimeZone.getDefault();
					String rawOffset = weather.weather.current.rawOffset;
					String dstOffset = weather.weather.current.dstOffset;
					
					// Check if we are showing localtime
					if(locationIndex>0&&Prefs.shouldDisplayLocaltime()){
	                    // rawOffset and dstOffset are read from the stored conditions even when they end
	                    // up unused.
	                    localtime = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);
	                }

	                String clockText = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), localtime);
					
					// A string of six or more characters is treated as "time space suffix". For
					// example, "9:05 PM" has length 7 and splits into "9:05" and "PM", while
					// "21:05" has length 5 and takes the else branch. A long string without a
					// space makes index 1 throw, which jumps to the outer catch.
					if(clockText.length() >= 6){
						String regex = " ";
						
						String hour = clockText.split(regex)[0];
						String ampm = clockText.split(regex)[1];
						// With a font whose name contains KaushanScript, a four-character hour
						// such as "9:05" gets a trailing space and becomes "9:05 " before drawing.
						if(Prefs.getWidgetFont().contains("KaushanScript")&&hour.length()==4){
							hour = hour+" ";
						}
						clockBitmap = BitmapUtils.drawTextBitmap(hour, Prefs.getWidgetFont(), textColor, shadowColor, Prefs.getClockFontSize());
                        views.setImageViewBitmap(R.id.img_clock, clockBitmap);
						
						if(Prefs.shouldShowAmPm()){
							// The suffix is drawn at half the clock font size using integer
							// division. For example, 45 gives 22.
							ampmBitmap = BitmapUtils.drawTextBitmap(ampm, Prefs.getWidgetFont(), textColor, shadowColor, Prefs.getClockFontSize() / 2);
							views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
							views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
						}else{
							views.setViewVisibility(R.id.layout_ampm, View.GONE);
						}
						
					}else{
						if(Prefs.getWidgetFont().contains("KaushanScript")&&clockText.length()==4){
							clockText = clockText+" ";
						}
						clockBitmap = BitmapUtils.drawTextBitmap(clockText, style, textColor, shadowColor, Prefs.getClockFontSize());
                        views.setImageViewBitmap(R.id.img_clock, clockBitmap);
						
						views.setViewVisibility(R.id.layout_ampm, View.GONE);
					}
					
					// The date is formatted in the same zone as the clock. The hour-zero flag is
					// passed through unchanged.
					String dateStamp = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), localtime, Prefs.shouldRemoveHourZero());
					
					// The week number always comes from the current moment in that zone and
					// follows the Calendar's default-locale week rules. It is appended only when
					// the week preference is on.
					Calendar mCal = Calendar.getInstance(localtime);
					String week = String.valueOf(mCal.get(Calendar.WEEK_OF_YEAR));

					if (Prefs.shouldShowWeek()) {
						// For week 23 the drawn text becomes the formatted date followed by " /
						// 23".
						dateStamp = dateStamp+" / "+week;
					}
                    dateBitmap = BitmapUtils.drawTextBitmap(dateStamp, style, textColor, shadowColor, 24);
					views.setImageViewBitmap(R.id.img_date, dateBitmap);
				
					// Each text value is written twice, to the main view and to its "_s" twin,
					// which carries the shadow colour.
					views.setTextViewText(R.id.w_city, weather.name);
					views.setTextViewText(R.id.w_city_s, weather.name);
					// The label uses the condition with stripDayNight applied, while the icon
					// lookup below uses the full condition code.
					String condition = WeatherIconMapper.stripDayNight(
								weather.weather.current.condition);
	                views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(condition));
	                views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(condition));
		            //Get the appropriate weather icon
		            String conditionCode = weather.weather.current.condition;
					Place place = new Place(weather.latitude, weather.longitude);
		            // For the current icon, the sunrise, sunset and time arguments get the literal
		            // "void". The hourly lookups pass real values in those positions.
		            int iconId = WeatherIconMapper.getIconResId(
		                        conditionCode,
		                        place,
		                        WeatherIconMapper.ForecastType.CURRENT,
		                        Prefs.getWeatherProvider(),
		                        "void",
		                        "void",
		                        "void",
		                        true);
					// Setup current icon
					if(Prefs.getThemeIconSet()==0){
						views.setViewVisibility(R.id.w_icon, View.VISIBLE);
						views.setViewVisibility(R.id.w_icon_dark, View.GONE);
						views.setImageViewResource(R.id.w_icon, iconId);
					}else{
						views.setViewVisibility(R.id.w_icon, View.GONE);
						views.setViewVisibility(R.id.w_icon_dark, View.VISIBLE);
						views.setImageViewResource(R.id.w_icon_dark, iconId);
					}
					// Current temperature
					views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(weather.weather.current));
					views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(weather.weather.current));
					// Feels like
					if (Prefs.shouldShowFeelsLike()) {
						views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
						views.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
						views.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(weather.weather.current));
					}
					else {
						views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
					}

					// Humidity
					if(Prefs.shouldShowHumidity()) {
						views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
						String humi = weather.weather.current.humidity;
						String humiString;
						
						humiString = context.getString(R.string.humidity)+": ";
						
						views.setTextViewText(R.id.w_humi, humiString + WeatherFormatter.formatHumidity(humi)); 
						views.setTextViewText(R.id.w_humi_s, humiString + WeatherFormatter.formatHumidity(humi));
					} else {
						views.setViewVisibility(R.id.w_humi_f, View.GONE);
					}
					// Wind
					if(Prefs.shouldShowWind()) {
						views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
						String widgetWindString = "";
						// When wind is null the label prefix is still shown, followed by an empty
						// string.
						if (weather.weather.current.wind != null) {						
							widgetWindString = WeatherFormatter.formatWind(weather.weather.current.wind, false);
						}
						String windPrefix = context.getString(R.string.wind) + ": ";
						views.setTextViewText(R.id.w_wind, windPrefix + widgetWindString);
						views.setTextViewText(R.id.w_wind_s, windPrefix + widgetWindString);
					} else {
						views.setViewVisibility(R.id.w_wind_f, View.GONE);
					}
					// Pressure			
					if(Prefs.shouldShowPressure()) {
						views.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
						String pName = context.getString(R.string.pressure);
						String widgetPressureString = pName + ": "+WeatherFormatter.formatPressure(weather.weather.current.pressure);
						
						views.setTextViewText(R.id.w_pressure, widgetPressureString);
						views.setTextViewText(R.id.w_pressure_s, widgetPressureString);
					} else {
						views.setViewVisibility(R.id.w_pressure_f, View.GONE);
					}
					
					// Display high/low	
					if(Prefs.shouldShowHighLow()) {
						views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
						// The daily forecast and moon phase branches below load the same field
						// again for this location before reading it.
						dayForecasts = store.getDayForecasts(weather.id);
						
						views.setTextViewText(R.id.w_low_high, 
								WeatherFormatter.formatTemperatureRange(dayForecasts.get(0)));
						views.setTextViewText(R.id.w_low_high_s, 
								WeatherFormatter.formatTemperatureRange(dayForecasts.get(0)));
					} else {
						views.setViewVisibility(R.id.w_low_high_f, View.GONE);
					}
					
					// Do date/time widget	
					if(Prefs.shouldShowDateTime()) {				
						views.setViewVisibility(R.id.img_date, View.VISIBLE);
						views.setViewVisibility(R.id.img_clock, View.VISIBLE);										
						views.setViewVisibility(R.id.layout_ampm, (Prefs.shouldShowAmPm()) ? View.VISIBLE : View.GONE);
					} else {
						views.setViewVisibility(R.id.img_date, View.GONE);
						views.setViewVisibility(R.id.img_clock, View.GONE);										
						views.setViewVisibility(R.id.layout_ampm, View.GONE);
					}														
					
					// 5 hours forecast or 5 days forecast		
					if(Prefs.shouldShowHourlyForecast()){
						// Display hourly forecast
						hourForecasts = store.getHourForecasts(weather.id);
						// Each of the four try blocks is independent. With only three hourly
						// entries, slots 1 to 3 are filled and get(3) throws, so slots 4 and 5
						// keep the cloned base's layout defaults.
						try{
							views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatHourlyTemperature(hourForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatHourlyTemperature(hourForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatHourlyTemperature(hourForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatHourlyTemperature(hourForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatHourlyTemperature(hourForecasts.get(4)));
						}catch(Exception e){
							
						}
						try{
							views.setTextViewText(R.id.w_hilow_1_s,  WeatherFormatter.formatHourlyTemperature(hourForecasts.get(0)));
							views.setTextViewText(R.id.w_hilow_2_s,  WeatherFormatter.formatHourlyTemperature(hourForecasts.get(1)));
							views.setTextViewText(R.id.w_hilow_3_s,  WeatherFormatter.formatHourlyTemperature(hourForecasts.get(2)));
							views.setTextViewText(R.id.w_hilow_4_s,  WeatherFormatter.formatHourlyTemperature(hourForecasts.get(3)));
							views.setTextViewText(R.id.w_hilow_5_s,  WeatherFormatter.formatHourlyTemperature(hourForecasts.get(4)));
						}catch(Exception e){
							
						}
						try{
							// Right-to-left languages format each hour with the default Locale.
							// Both formatters receive "T" as the separator and the hour-zero flag.
							if(AppUtils.isRtlLanguage()){
								views.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
							}else{
								views.setTextViewText(R.id.w_day_1, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
							}
							
						}catch(Exception e){
							
						}
						try{
							if(AppUtils.isRtlLanguage()){
								views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
							}else{
								views.setTextViewText(R.id.w_day_1_s, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(0).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_2_s, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(1).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_3_s, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(2).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_4_s, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(3).time, "T", Prefs.shouldRemoveHourZero()));
								views.setTextViewText(R.id.w_day_5_s, TimeFormatter.formatTimeAfterSplit(hourForecasts.get(4).time, "T", Prefs.shouldRemoveHourZero()));
							}
							
						}catch(Exception e){
							
						}

						// Icons after the first failing one stay 0
						int iconRid1 = 0;
						int iconRid2 = 0;
						int iconRid3 = 0;
						int iconRid4 = 0;
						int iconRid5 = 0;

						// The hourly icons get the current conditions' sunrise and sunset and each
						// entry's own time in place of the "void" placeholders.
						try{
							iconRid1 = WeatherIconMapper.getIconResId(hourForecasts.get(0).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
	                                Prefs.getWeatherProvider(),
									weather.weather.current.sunrise,
									weather.weather.current.sunset,
									hourForecasts.get(0).time,
									true);
							iconRid2 = WeatherIconMapper.getIconResId(hourForecasts.get(1).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
	                                Prefs.getWeatherProvider(),
									weather.weather.current.sunrise,
									weather.weather.current.sunset,
									hourForecasts.get(1).time,
									true);
							iconRid3 = WeatherIconMapper.getIconResId(hourForecasts.get(2).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
	                                Prefs.getWeatherProvider(),
									weather.weather.current.sunrise,
									weather.weather.current.sunset,
									hourForecasts.get(2).time,
									true);
							iconRid4 = WeatherIconMapper.getIconResId(hourForecasts.get(3).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
	                                Prefs.getWeatherProvider(),
									weather.weather.current.sunrise,
									weather.weather.current.sunset,
									hourForecasts.get(3).time,
									true);
							iconRid5 = WeatherIconMapper.getIconResId(hourForecasts.get(4).condition,
									place,
									WeatherIconMapper.ForecastType.HOUR_FORECAST,
	                                Prefs.getWeatherProvider(),
									weather.weather.current.sunrise,
									weather.weather.current.sunset,
									hourForecasts.get(4).time,
									true);
						}catch(Exception e){
							
						}
						
						// An icon whose lookup was skipped is set to resource id 0, which leaves
						// that image slot empty.
						views.setImageViewResource(R.id.img_icon_1, iconRid1);
						views.setImageViewResource(R.id.img_icon_2, iconRid2);
						views.setImageViewResource(R.id.img_icon_3, iconRid3);
						views.setImageViewResource(R.id.img_icon_4, iconRid4);
						views.setImageViewResource(R.id.img_icon_5, iconRid5);
					}else{
						// Loaded for both daily variants. The moon branch uses only the dates and
						// day names, and the other branch also uses the temperature ranges and
						// conditions.
						dayForecasts = store.getDayForecasts(weather.id);
						// Display moon phase
						if(Prefs.shouldShowMoonPhase()){
							
							try{
				            	// Each day name is lower-cased in the default locale, passed
				            	// through getLocalizedString, and the result is upper-cased before
				            	// display.
				            	views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dayForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dayForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dayForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dayForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dayForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch(Exception e){}					
							try{
								views.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dayForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dayForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dayForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dayForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dayForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch(Exception e){}	
												
							// The five moon slots repeat one recipe. Each one parses the day's
							// "yyyy-MM-dd" date, sets the Calendar to that instant and then to the
							// display zone, and builds a MoonInfo from it.
							Date date;
							Calendar calendar;
							
							// Calc moon phase 1
							date = TimeFormatter.parseDate(dayForecasts.get(0).date, "yyyy-MM-dd");
							calendar = Calendar.getInstance();
							calendar.setTime(date);
							// setTimeZone after setTime keeps the instant and changes only how its
							// fields are read, so the phase is computed for the parsed moment as
							// seen in the display zone.
							calendar.setTimeZone(localtime);
							moon = new MoonInfo(calendar);
							
							int moonphase1 = (int) moon.moonPhaseIconId();
							// The illumination value with a percent sign appended, for example 42
							// becomes "42%". It fills both the main and the shadow text of the
							// slot.
							String moonill1 = String.valueOf(moon.illuminationPercent()+"%");
						
							views.setImageViewResource(R.id.img_icon_1, moonphase1);
							views.setTextViewText(R.id.w_hilow_1, moonill1);
							views.setTextViewText(R.id.w_hilow_1_s, moonill1);
							
							// Calc moon phase 2
							date = TimeFormatter.parseDate(dayForecasts.get(1).date, "yyyy-MM-dd");
							calendar = Calendar.getInstance();
							calendar.setTime(date);				
							calendar.setTimeZone(localtime);
							moon = new MoonInfo(calendar);
							
							int moonphase2 = (int) moon.moonPhaseIconId();
							String moonill2 = String.valueOf(moon.illuminationPercent()+"%");
						
							views.setImageViewResource(R.id.img_icon_2, moonphase2);
							views.setTextViewText(R.id.w_hilow_2, moonill2);
							views.setTextViewText(R.id.w_hilow_2_s, moonill2);
							
							// Calc moon phase 3
							date = TimeFormatter.parseDate(dayForecasts.get(2).date, "yyyy-MM-dd");
							calendar = Calendar.getInstance();
							calendar.setTime(date);				
							calendar.setTimeZone(localtime);
							moon = new MoonInfo(calendar);
							
							int moonphase3 = (int) moon.moonPhaseIconId();
							String moonill3 = String.valueOf(moon.illuminationPercent()+"%");
						
							views.setImageViewResource(R.id.img_icon_3, moonphase3);
							views.setTextViewText(R.id.w_hilow_3, moonill3);
							views.setTextViewText(R.id.w_hilow_3_s, moonill3);
							
							// Calc moon phase 4
							date = TimeFormatter.parseDate(dayForecasts.get(3).date, "yyyy-MM-dd");
							calendar = Calendar.getInstance();
							calendar.setTime(date);				
							calendar.setTimeZone(localtime);
							moon = new MoonInfo(calendar);

							int moonphase4 = (int) moon.moonPhaseIconId();
							String moonill4 = String.valueOf(moon.illuminationPercent()+"%");
						
							views.setImageViewResource(R.id.img_icon_4, moonphase4);
							views.setTextViewText(R.id.w_hilow_4, moonill4);
							views.setTextViewText(R.id.w_hilow_4_s, moonill4);
							
							// Calc moon phase 5			
							try{
								date = TimeFormatter.parseDate(dayForecasts.get(4).date, "yyyy-MM-dd");
								calendar = Calendar.getInstance();
								calendar.setTime(date);				
								calendar.setTimeZone(localtime);
								moon = new MoonInfo(calendar);

								int moonphase5 = (int) moon.moonPhaseIconId();
								String moonill5 = String.valueOf(moon.illuminationPercent()+"%");
							
								views.setImageViewResource(R.id.img_icon_5, moonphase5);
								views.setTextViewText(R.id.w_hilow_5, moonill5);
								views.setTextViewText(R.id.w_hilow_5_s, moonill5);
							}catch(Exception e){}
			  			
						}else{            	
							// Temperatures, day names and icons are each filled in their own try
							// block. A short list leaves the later slots at the layout defaults.
							try{
								views.setTextViewText(R.id.w_hilow_1, WeatherFormatter.formatTemperatureRange(dayForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2, WeatherFormatter.formatTemperatureRange(dayForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3, WeatherFormatter.formatTemperatureRange(dayForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4, WeatherFormatter.formatTemperatureRange(dayForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5, WeatherFormatter.formatTemperatureRange(dayForecasts.get(4)));
							}catch(Exception e){}	
							try{
								views.setTextViewText(R.id.w_hilow_1_s, WeatherFormatter.formatTemperatureRange(dayForecasts.get(0)));
								views.setTextViewText(R.id.w_hilow_2_s, WeatherFormatter.formatTemperatureRange(dayForecasts.get(1)));
								views.setTextViewText(R.id.w_hilow_3_s, WeatherFormatter.formatTemperatureRange(dayForecasts.get(2)));
								views.setTextViewText(R.id.w_hilow_4_s, WeatherFormatter.formatTemperatureRange(dayForecasts.get(3)));
								views.setTextViewText(R.id.w_hilow_5_s, WeatherFormatter.formatTemperatureRange(dayForecasts.get(4)));
							}catch(Exception e){}	
							
							try{
								views.setTextViewText(R.id.w_day_1, ResourceLookup.getLocalizedString(dayForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2, ResourceLookup.getLocalizedString(dayForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3, ResourceLookup.getLocalizedString(dayForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4, ResourceLookup.getLocalizedString(dayForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5, ResourceLookup.getLocalizedString(dayForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch(Exception e){}	
							try{
								views.setTextViewText(R.id.w_day_1_s, ResourceLookup.getLocalizedString(dayForecasts.get(0).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_2_s, ResourceLookup.getLocalizedString(dayForecasts.get(1).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_3_s, ResourceLookup.getLocalizedString(dayForecasts.get(2).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_4_s, ResourceLookup.getLocalizedString(dayForecasts.get(3).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
								views.setTextViewText(R.id.w_day_5_s, ResourceLookup.getLocalizedString(dayForecasts.get(4).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));
							}catch(Exception e){}	

							// Icons after the first failing one stay 0
							int iconRid1 = 0;
							int iconRid2 = 0;
							int iconRid3 = 0;
							int iconRid4 = 0;
							int iconRid5 = 0;

							// Daily icons use DAY_FORECAST with the same "void" placeholders as
							// the current icon.
							try{
								iconRid1 = WeatherIconMapper.getIconResId(dayForecasts.get(0).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
			                            Prefs.getWeatherProvider(),
										"void",
										"void",
										"void",
										true);
								iconRid2 = WeatherIconMapper.getIconResId(dayForecasts.get(1).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
			                            Prefs.getWeatherProvider(),
										"void",
										"void",
										"void",
										true);
								iconRid3 = WeatherIconMapper.getIconResId(dayForecasts.get(2).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
			                            Prefs.getWeatherProvider(),
										"void",
										"void",
										"void",
										true);
								iconRid4 = WeatherIconMapper.getIconResId(dayForecasts.get(3).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
			                            Prefs.getWeatherProvider(),
										"void",
										"void",
										"void",
										true);
								iconRid5 = WeatherIconMapper.getIconResId(dayForecasts.get(4).condition,
										place,
										WeatherIconMapper.ForecastType.DAY_FORECAST,
			                            Prefs.getWeatherProvider(),
										"void",
										"void",
										"void",
										true);
							}catch(Exception e){}
							
							views.setImageViewResource(R.id.img_icon_1, iconRid1);
							views.setImageViewResource(R.id.img_icon_2, iconRid2);
							views.setImageViewResource(R.id.img_icon_3, iconRid3);
							views.setImageViewResource(R.id.img_icon_4, iconRid4);
							views.setImageViewResource(R.id.img_icon_5, iconRid5);	
					    }
					}
				} catch (Exception e) {
				}
			}
			// Click handlers		
			Intent intent;
			try{
				// A count of zero sends -1 as the location index to MainActivity.
				if (Prefs.getPrefInt("location_count") == 0) {
					locationIndex = -1;
				}
				
				intent = new Intent();
				
				intent.setClass(context, MainActivity.class); 
				// NEW_TASK is needed to start an activity from a non-activity context such as this
				// receiver.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);							
				intent.putExtra("locationIndex",  locationIndex);							
				// PendingIntents that differ only in extras would be treated as the same one.
				// Using widgetId as the request code keeps each widget's locationIndex extra
				// separate, and FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);			
				views.setOnClickPendingIntent(R.id.w_mid_layout, pendingIntent);
				views.setOnClickPendingIntent(R.id.w_mid_frame, pendingIntent);
				
				// A broadcast back to this class with rotateCityAction and the widget id, handled
				// in onReceive.
				intent = new Intent();
				intent.setClass(context, WidgetWeather5x2Fct.class);
				intent.setAction(AppUtils.rotateCityAction);
				intent.putExtra("appWidgetId", widgetId);
				
				PendingIntent rotatePendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
				// With a single location the city name opens the app, otherwise it rotates the location
				if (Prefs.getPrefInt("location_count") == 1) {					
					views.setOnClickPendingIntent(R.id.w_city, pendingIntent);	
				}
				else{
					views.setOnClickPendingIntent(R.id.w_city, rotatePendingIntent);	
				}
			}catch (Exception e) {}
			// Pushes this widget's clone. Views it never touched keep the base styling.
			myAppWidgetManager.updateAppWidget(widgetId, views);
		}
		// Runs once after the loop, so it recycles only the bitmaps the fields still reference,
		// which are those of the last widget drawn.
		recycleBitmaps();
	}
	
		/**
		 * Colours only the main text views. The clock, date and am/pm images get their colour when
		 * drawn as bitmaps.
		 */
		private static void setPrimaryTextColor(RemoteViews views, int color){
		views.setTextColor(R.id.w_city, color);			
		views.setTextColor(R.id.w_cond, color);		
		views.setTextColor(R.id.w_temp, color);			
		views.setTextColor(R.id.w_humi, color);						
		views.setTextColor(R.id.w_wind, color);	
		views.setTextColor(R.id.w_feels_like, color);
		views.setTextColor(R.id.w_pressure, color);	
		views.setTextColor(R.id.w_low_high, color);	
		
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
		 * Recycles each bitmap still referenced and nulls the field so it is not recycled twice.
		 * It then asks for a garbage collection, and any exception is ignored.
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
			}catch(Exception e){}
		}
		
		/**
		 * Colours the "_s" twin of each main text view with the shadow colour, one for one with
		 * setPrimaryTextColor.
		 */
		private static void setSecondaryTextColor(RemoteViews views, int color){
			views.setTextColor(R.id.w_city_s, color);			
			views.setTextColor(R.id.w_cond_s, color);		
			views.setTextColor(R.id.w_temp_s, color);			
			views.setTextColor(R.id.w_humi_s, color);						
			views.setTextColor(R.id.w_wind_s, color);	
			views.setTextColor(R.id.w_feels_like_s, color);
			views.setTextColor(R.id.w_pressure_s, color);	
			views.setTextColor(R.id.w_low_high_s, color);	
			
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
	 * super.onReceive passes APPWIDGET_UPDATE to onUpdate, so an update broadcast redraws the
	 * given ids there and then again in the runnable posted below.
	 */
	@Override
	public void onReceive(final Context context, Intent intent){	
		super.onReceive(context, intent);		
		 
		ensureHelpers();
		
		// System updates, time changes and screen unlocks all lead to a redraw of every instance
		// of this provider.
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
				intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
				intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// Update all widgets
			if (Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				// Enforce a check for cities if zero
				context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));
			}
			// Posting defers the redraw to the handler's thread. The ids come from the provider's
			// ComponentName, so every placed instance is redrawn, not just those named in the
			// intent.
			handler.post(new Runnable(){@Override public final void run() {
				try{
					ComponentName thsWidget = new ComponentName(context, WidgetWeather5x2Fct.class);			
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);						
					final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thsWidget);	
					if(allWidgetIds.length==0)return;
					updateWidgets(context, allWidgetIds, appWidgetManager);
				}catch(Exception e){}			
			}});
		}
		
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			// Update all widgets
			handler.post(new Runnable(){@Override public final void run() {
				try{
					ComponentName thsWidget = new ComponentName(context, WidgetWeather5x2Fct.class);			
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);						
					final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thsWidget);
					if(allWidgetIds.length==0)return;
					updateWidgets(context, allWidgetIds, appWidgetManager);
				}catch(Exception e){}
			}});
		}
		
		// Only intents carrying the appWidgetId extra are handled, so the rotation applies to the
		// widget whose city label was tapped.
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			// Switch this widget to the next location
			if (intent.hasExtra("appWidgetId")) {
				final int appWidgetId = intent.getIntExtra("appWidgetId", 0);
				
				handler.post(new Runnable(){@Override public final void run() {
					TimeRange city = store.getWidgetInstance(appWidgetId);
					int locCount = Prefs.getPrefInt("location_count");
					if(city!=null){
						// Steps the index forward and wraps after the last location. With three
						// locations the sequence is 0, 1, 2, 0. With one or zero locations it
						// stays 0.
						if(city.endMinutes>=locCount-1){
							city.endMinutes = 0;
						}else{
							city.endMinutes ++;
						}
						WeatherRepository.updateWidgetInstance(city);	
					}else{
						// This widget not recorded..
						city = new TimeRange();
						// An unrecorded widget starts at index 1, as if stepping on from 0. With a
						// single location, updateWidgets then resets the 1 to 0.
						city.endMinutes = 1;
						city.startMinutes = appWidgetId;
						WeatherRepository.createWidgetInstance(city);
					}
					
					// The repository record is changed before this redraw, so updateWidgets reads
					// the new index. All instances are redrawn, not only the rotated one.
					try{
						ComponentName thsWidget = new ComponentName(context, WidgetWeather5x2Fct.class);			
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);						
						final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thsWidget);
						if(allWidgetIds.length==0)return;
						updateWidgets(context, allWidgetIds, appWidgetManager);
					}catch(Exception e){}
				}});
			}
		}
	}	
			
	// Update widgets
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Exceptions from the redraw are swallowed so that super.onUpdate still runs.
		try{
		updateWidgets(context, appWidgetIds, appWidgetManager);
		}catch(Exception e){			
		}		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
