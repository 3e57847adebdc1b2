/*
 * Builds and refreshes a home-screen widget that shows a rendered clock and date, the current
 * weather for one stored location, alarm and battery status, and up to two upcoming calendar
 * events. Broadcasts arrive at onReceive or onUpdate, which call updateWidget, usually through a
 * Handler post so the work runs after the receiver returns. updateWidget first prepares one
 * RemoteViews with the style and preference-driven layout, then clones it for each widget id and
 * fills in that widget's location, time, weather and events before sending it. Each widget's
 * chosen location index is stored through WeatherRepository as a TimeRange record, and tapping the
 * city name advances it. The static showProgress flag ties a forced refresh to the progress
 * spinner.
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
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.CalendarReader;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherMath;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Most fields are set during one updateWidget call and read back within the same call. Only the
 * lazily created helpers from ensureInitialized live longer, and then only for as long as this
 * instance lives.
 */
public class WidgetWeather4x3Cal extends AppWidgetProvider {

	/**
	 * This field is static, so every instance of this provider in the process shares it. The
	 * enforce-update handler sets it to true, which shows the progress bar and makes later
	 * enforce-update broadcasts return early. An update intent that carries a showProgress extra
	 * equal to 1 clears it.
	 */
	private static boolean showProgress = false;

	/**
	 * This is replaced by a fresh RemoteViews at the start of each updateWidget call. Inside the
	 * per-widget loop it holds that widget's clone, so helper code that writes to this.views only
	 * touches the current widget.
	 */
	private RemoteViews views = null;

	private CityWeather loc = null;
	/**
	 * This is shared by every widget in the loop and is overwritten for each id. After the loop's
	 * data section, it still holds the index used by the click intents built for the same widget.
	 */
	private int locationIndex = 0;
	private Prefs settings;
	private WeatherRepository widgetStateStore;
	/**
	 * These bitmaps are created during updateWidget, handed to the RemoteViews, and recycled
	 * together by recycleBitmaps once every widget has been sent.
	 */
	private Bitmap clockBitmap=null,dateBitmap=null,ampmBitmap=null,batteryBitmap=null,alarmBitmap=null,myLocBitmap=null,refreshBitmap=null;
	private Handler handler;
	/**
	 * These are the day forecasts for the current location. Only element 0 is read, to build the
	 * low/high text.
	 */
	private java.util.List<DailyForecast> todayWeather;
	private WeatherIconMapper weatherIconHelper;
	private ResourceLookup weatherTxtHelper;
	
	/**
	 * The inputs are the context, the spinner flag (this parameter shadows the static field), the
	 * widget ids to refresh and the manager that receives the views. The method reads display
	 * choices from Prefs and, when they are empty, stores the clock and calendar app names back
	 * into Prefs. It ends by recycling the bitmaps it drew.
	 */
	@SuppressLint("NewApi")
	private void updateWidget(Context context, boolean showProgress, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
		
		ensureInitialized();
		int textColor = Prefs.getTextColor();
		// A shadow colour of 0 (fully transparent) is used when text shadows are off, so the "_s"
		// twin views become invisible without changing their visibility.
		int shadowColor=0;
		if (Prefs.shouldEnableTextShadow()){
			shadowColor = Prefs.getTextShadowColor();
		}
		
		// The fixed-height layout and the normal layout must both contain every view id used
		// below, because the rest of the method addresses them without checking.
		if(Prefs.isFixedWidgetHeight())
		this.views = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_cal_fixed);
		else
		this.views = new RemoteViews(context.getPackageName(), R.layout.widget_nx3_cal);
		
		// The switch sets the baseline look for each style. Later preference blocks override some
		// of these settings, such as divider, divider3, sep_line_2 and the update-date and wind
		// variants. Styles 1 and 4 use the "_bs" footer views, and the others use the "_f" views.
		// A style value outside 0–5 matches no case and keeps the layout's defaults.
		switch(Prefs.getPrefInt("widget_style")){
		case 0:
			this.views.setInt(R.id.TopView, "setBackgroundResource", 0);
			this.views.setViewVisibility(R.id.divider,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider2,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider3,View.INVISIBLE);
			this.views.setViewVisibility(R.id.sep_line,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_2,View.GONE);
			
			this.views.setViewVisibility(R.id.sep_line_4,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_5,View.GONE);
			
			this.views.setViewVisibility(R.id.w_update_date_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_wind_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_update_date_bs,View.GONE);
			this.views.setViewVisibility(R.id.w_wind_bs,View.GONE);
			this.views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			this.views.setInt(R.id.w_footer, "setBackgroundResource", 0);
			break;
		case 1:
			this.views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s1);
			this.views.setViewVisibility(R.id.divider,View.VISIBLE);
			this.views.setViewVisibility(R.id.divider2,View.VISIBLE);
			this.views.setViewVisibility(R.id.divider3,View.VISIBLE);
			this.views.setViewVisibility(R.id.sep_line,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_2,View.GONE);
			
			this.views.setViewVisibility(R.id.sep_line_4,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_5,View.VISIBLE);
			
			this.views.setViewVisibility(R.id.w_update_date_bs,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_wind_bs,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_update_date_f,View.GONE);
			this.views.setViewVisibility(R.id.w_wind_f,View.GONE);
			this.views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.mid_widget_background);
			this.views.setInt(R.id.w_footer, "setBackgroundResource", R.drawable.widget_footer);
			this.views.setImageViewResource(R.id.img_refresh, R.drawable.ic_action_refresh);
			break;
		case 2:
			this.views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
			this.views.setViewVisibility(R.id.divider,View.VISIBLE);
			this.views.setViewVisibility(R.id.divider2,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider3,View.VISIBLE);
			this.views.setViewVisibility(R.id.sep_line,View.VISIBLE);
			this.views.setViewVisibility(R.id.sep_line_2,View.VISIBLE);
			
			this.views.setViewVisibility(R.id.sep_line_4,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_5,View.VISIBLE);
			
			this.views.setViewVisibility(R.id.w_update_date_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_wind_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_update_date_bs,View.GONE);
			this.views.setViewVisibility(R.id.w_wind_bs,View.GONE);
			this.views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			this.views.setInt(R.id.w_footer, "setBackgroundResource", 0);
			break;
		case 3:
			this.views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
			this.views.setViewVisibility(R.id.divider,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider2,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider3,View.INVISIBLE);
			this.views.setViewVisibility(R.id.sep_line,View.INVISIBLE);
			this.views.setViewVisibility(R.id.sep_line_2,View.INVISIBLE);
			
			this.views.setViewVisibility(R.id.sep_line_4,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_5,View.GONE);
			
			this.views.setViewVisibility(R.id.w_update_date_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_wind_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_update_date_bs,View.GONE);
			this.views.setViewVisibility(R.id.w_wind_bs,View.GONE);
			this.views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			this.views.setInt(R.id.w_footer, "setBackgroundResource", 0);
			break;
		case 4:
			this.views.setInt(R.id.TopView, "setBackgroundResource", R.drawable.widget_background_s2);
			this.views.setViewVisibility(R.id.divider,View.VISIBLE);
			this.views.setViewVisibility(R.id.divider2,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider3,View.VISIBLE);
			this.views.setViewVisibility(R.id.sep_line,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_2,View.GONE);
			
			this.views.setViewVisibility(R.id.sep_line_4,View.VISIBLE);
			this.views.setViewVisibility(R.id.sep_line_5,View.VISIBLE);
			
			this.views.setViewVisibility(R.id.w_update_date_bs,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_wind_bs,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_update_date_f,View.GONE);
			this.views.setViewVisibility(R.id.w_wind_f,View.GONE);
			this.views.setInt(R.id.w_mid_layout, "setBackgroundResource", R.drawable.clock_bg_style_4);
			this.views.setInt(R.id.w_footer, "setBackgroundResource", R.drawable.widget_footer);
			this.views.setImageViewResource(R.id.img_refresh, R.drawable.ic_action_refresh);
			break;
		// Style 5 is the only style that paints the top view with a solid colour taken from Prefs
		// instead of a drawable background.
		case 5:
			this.views.setViewVisibility(R.id.divider,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider2,View.INVISIBLE);
			this.views.setViewVisibility(R.id.divider3,View.INVISIBLE);
			this.views.setViewVisibility(R.id.sep_line,View.INVISIBLE);
			this.views.setViewVisibility(R.id.sep_line_2,View.INVISIBLE);
			
			this.views.setViewVisibility(R.id.sep_line_4,View.GONE);
			this.views.setViewVisibility(R.id.sep_line_5,View.GONE);
			
			this.views.setViewVisibility(R.id.w_update_date_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_wind_f,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_update_date_bs,View.GONE);
			this.views.setViewVisibility(R.id.w_wind_bs,View.GONE);
			this.views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			this.views.setInt(R.id.w_footer, "setBackgroundResource", 0);
			this.views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
		}

		//set text and shadow colors for the widget
		applyPrimaryTextColor(views, textColor);
		applySecondaryTextColor(views, shadowColor);
		
		//knowing clock app package name
		if(Prefs.getPrefString("clock_package","").equals("") ||
				Prefs.getPrefString("clock_class","").equals("")){
			// The lookup runs only while either stored clock name is empty. It copies the second
			// and third entries of the first row found into Prefs, so later updates skip the
			// search. A null result leaves both names empty.
			String[][] ss = AppUtils.findClockApp();
			if(ss!=null){
				Prefs.setPrefString("clock_package", ss[0][1]);
				Prefs.setPrefString("clock_class", ss[0][2]);
			}
		}
		
		//knowing calendar app package name
		if(Prefs.getPrefString("cal_package","").equals("") ||
				Prefs.getPrefString("cal_class","").equals("")){
			// This follows the same one-time lookup and storage pattern as the clock app, using
			// the cal_package and cal_class keys.
			String[][] ss = AppUtils.findCalendarApp();
			if(ss!=null){
				Prefs.setPrefString("cal_package", ss[0][1]);
				Prefs.setPrefString("cal_class", ss[0][2]);
			}
		}

		//set pending intent for clock and calendar
					PendingIntent launchIntent = PendingIntent.getActivity(context,
							0,
							new Intent(Intent.ACTION_MAIN)
							.addCategory(Intent.CATEGORY_LAUNCHER)
							.setComponent(new ComponentName(Prefs.getPrefString("clock_package", ""), Prefs.getPrefString("clock_class", ""))),
							0
							);
					
					// Both launch PendingIntents use request code 0. They stay distinct because
					// their target components differ. calLaunchIntent is reused further down as
					// the tap target for the event rows when there are no events.
					PendingIntent calLaunchIntent = PendingIntent.getActivity(context,
							0,
							new Intent(Intent.ACTION_MAIN)
							.addCategory(Intent.CATEGORY_LAUNCHER)
							.setComponent(new ComponentName(Prefs.getPrefString("cal_package", ""), Prefs.getPrefString("cal_class", ""))),
							0
							);

		// Taps on the clock image, the AM/PM image and the alarm text all open the clock app. Taps
		// on the date image open the calendar app.
		this.views.setOnClickPendingIntent(R.id.img_clock, launchIntent);
		this.views.setOnClickPendingIntent(R.id.img_ampm, launchIntent);
		this.views.setOnClickPendingIntent(R.id.w_alarm, launchIntent);
		this.views.setOnClickPendingIntent(R.id.img_date, calLaunchIntent);

		if (Prefs.shouldShowHumidity() ) this.views.setViewVisibility(R.id.w_humi_f,View.VISIBLE);
		else this.views.setViewVisibility(R.id.w_humi_f,View.GONE);
		
		if (Prefs.shouldShowUvi() )	 this.views.setViewVisibility(R.id.w_uvi_f,View.VISIBLE);
		else this.views.setViewVisibility(R.id.w_uvi_f,View.GONE);
		
		if (Prefs.shouldShowPressure() )this.views.setViewVisibility(R.id.w_pressure_f,View.VISIBLE);
		else this.views.setViewVisibility(R.id.w_pressure_f,View.GONE);
		
		// When the date is shown, the same style split as in the switch decides which variant is
		// visible: styles 1 and 4 get "_bs", and the others get "_f". The refresh button is shown
		// or hidden together with the update date.
		if (Prefs.shouldShowDate())	{
			if( Prefs.getPrefInt("widget_style")==1 ||
					Prefs.getPrefInt("widget_style")==4 ){
				this.views.setViewVisibility(R.id.w_update_date_bs,View.VISIBLE);
				this.views.setViewVisibility(R.id.w_update_date_f,View.GONE);
			}else{
				this.views.setViewVisibility(R.id.w_update_date_f,View.VISIBLE);
				this.views.setViewVisibility(R.id.w_update_date_bs,View.GONE);
			}

			// divider3 is only toggled for styles 1, 2 and 4. Styles 0, 3 and 5 keep the
			// visibility set in the switch.
			if( Prefs.getPrefInt("widget_style")==1 ||
					Prefs.getPrefInt("widget_style")==2 ||
					Prefs.getPrefInt("widget_style")==4 ){
				this.views.setViewVisibility(R.id.divider3,View.VISIBLE);
			}
			
			this.views.setViewVisibility(R.id.layout_refresh,View.VISIBLE);
		}
		else{
			
			this.views.setViewVisibility(R.id.w_update_date_f,View.GONE);
			this.views.setViewVisibility(R.id.w_update_date_bs,View.GONE);
			
			if( Prefs.getPrefInt("widget_style")==1 ||
					Prefs.getPrefInt("widget_style")==2 ||
					Prefs.getPrefInt("widget_style")==4 ){
				this.views.setViewVisibility(R.id.divider3,View.INVISIBLE);
			}
			
			this.views.setViewVisibility(R.id.layout_refresh,View.GONE);
		}
		
		// Wind uses the same style split as the update date. Both variants are hidden when wind
		// display is off.
		if (Prefs.shouldShowWind() )	{
			if( Prefs.getPrefInt("widget_style")==1 ||
					Prefs.getPrefInt("widget_style")==4 ){
				this.views.setViewVisibility(R.id.w_wind_bs,View.VISIBLE);
				this.views.setViewVisibility(R.id.w_wind_f,View.GONE);
			}else{
				this.views.setViewVisibility(R.id.w_wind_bs,View.GONE);
				this.views.setViewVisibility(R.id.w_wind_f,View.VISIBLE);
			}
			
		}
		else{
			this.views.setViewVisibility(R.id.w_wind_f,View.GONE);
			this.views.setViewVisibility(R.id.w_wind_bs,View.GONE);
		}
			
		
		if (Prefs.shouldShowFeelsLike()) this.views.setViewVisibility(R.id.w_feels_like_f,View.VISIBLE);
		else this.views.setViewVisibility(R.id.w_feels_like_f,View.GONE);
		
		// The footer holds the wind and update-date rows, so it is dropped when neither is shown
		// and a spacer takes its place. For example, with wind off and date on, the footer stays
		// visible.
		if(Prefs.shouldShowWind() || Prefs.shouldShowDate() ){
			this.views.setViewVisibility(R.id.w_footer,View.VISIBLE);
			this.views.setViewVisibility(R.id.spacer_view,View.GONE);
			if(Prefs.getPrefInt("widget_style")==2)
				this.views.setViewVisibility(R.id.sep_line_2,View.VISIBLE);
		}
		else{ 
			this.views.setViewVisibility(R.id.w_footer,View.GONE);
			this.views.setViewVisibility(R.id.spacer_view,View.VISIBLE);
			if(Prefs.getPrefInt("widget_style")==2)
				this.views.setViewVisibility(R.id.sep_line_2,View.GONE);
			}
		
		// The divider beside the low/high text follows that text only in styles 1 and 2. The other
		// styles keep the divider state from the switch.
		if (Prefs.shouldShowHighLow()){
			this.views.setViewVisibility(R.id.w_low_high_f,View.VISIBLE);
			if(  Prefs.getPrefInt("widget_style")==1 ||
					Prefs.getPrefInt("widget_style")==2 )
				this.views.setViewVisibility(R.id.divider,View.VISIBLE);
		}
		else{
			this.views.setViewVisibility(R.id.w_low_high_f,View.GONE);
			if(  Prefs.getPrefInt("widget_style")==1 ||
					Prefs.getPrefInt("widget_style")==2 )
			this.views.setViewVisibility(R.id.divider,View.GONE);
		}
		

		// The progress bar and the refresh icon swap places. INVISIBLE, not GONE, keeps the space
		// they share from collapsing.
		if (showProgress) {
			this.views.setViewVisibility(R.id.p_bar,View.VISIBLE);
			this.views.setViewVisibility(R.id.img_refresh,View.INVISIBLE);
		} else {
			this.views.setViewVisibility(R.id.p_bar,View.INVISIBLE);
			this.views.setViewVisibility(R.id.img_refresh,View.VISIBLE);
		}


		// An empty or null result hides the alarm row below, as does turning the alarm display
		// off.
		String adate = TimeFormatter.getNextAlarmText (context);

		// Each icon is loaded or created tinted with the current text colour and kept under a file
		// name key. The same key is reused on every update.
		myLocBitmap = BitmapUtils.loadOrCreateColoredBitmap("my_loc.awc", R.drawable.my_loc_light_small,  Prefs.getTextColor());
		this.views.setImageViewBitmap(R.id.my_loc_img,myLocBitmap);
		
		
		// Styles 1 and 4 keep the refresh drawable set in the style switch. The other styles get
		// an icon tinted with the text colour, and only those styles create refreshBitmap.
		if( Prefs.getPrefInt("widget_style")!=1 &&
				Prefs.getPrefInt("widget_style")!=4){
			refreshBitmap = BitmapUtils.loadOrCreateColoredBitmap("refresh.awc", R.drawable.ic_action_refresh_w,  Prefs.getTextColor());
			this.views.setImageViewBitmap(R.id.img_refresh,refreshBitmap);
		}
		
		
		alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc", R.drawable.alarm,  Prefs.getTextColor());
		this.views.setImageViewBitmap(R.id.img_alarm,alarmBitmap);

		// Both the main alarm text and its shadow twin get the same upper-cased text.
		if( adate!=null &&
				!adate.equals("")
				&& Prefs.shouldDisplayAlarm()){
			this.views.setViewVisibility(R.id.img_alarm,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_alarm_f,View.VISIBLE);
			this.views.setTextViewText(R.id.w_alarm, adate.toUpperCase(Locale.getDefault()));
			this.views.setTextViewText(R.id.w_alarm_s, adate.toUpperCase(Locale.getDefault()));
		}
		else{ 
			this.views.setViewVisibility(R.id.img_alarm,View.GONE);
			this.views.setViewVisibility(R.id.w_alarm_f,View.GONE);}
		
		
		if (Prefs.shouldDisplayBattery()){
			this.views.setViewVisibility(R.id.img_battery,View.VISIBLE);
			this.views.setViewVisibility(R.id.w_battery_f,View.VISIBLE);
			
			// The level is mapped to one of ten icons in steps of ten. For example, 47 falls in
			// the 40–49 branch and uses bat5/battery4. Anything below 10, negative values
			// included, uses bat1, and 90 or more uses bat10.
			if (Prefs.getPrefInt("battery_level")<10){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat1.awc", R.drawable.battery,  Prefs.getTextColor());
			}
			else if (Prefs.getPrefInt("battery_level")>=10 && Prefs.getPrefInt("battery_level")<20){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat2.awc", R.drawable.battery1,  Prefs.getTextColor());
			}
			else if (Prefs.getPrefInt("battery_level")>=20 && Prefs.getPrefInt("battery_level")<30){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat3.awc", R.drawable.battery2,  Prefs.getTextColor());
				}
			else if (Prefs.getPrefInt("battery_level")>=30 && Prefs.getPrefInt("battery_level")<40){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat4.awc", R.drawable.battery3,  Prefs.getTextColor());
			}
			else if (Prefs.getPrefInt("battery_level")>=40 && Prefs.getPrefInt("battery_level")<50){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat5.awc", R.drawable.battery4,  Prefs.getTextColor());
			}
			else if (Prefs.getPrefInt("battery_level")>=50 && Prefs.getPrefInt("battery_level")<60){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat6.awc", R.drawable.battery5,  Prefs.getTextColor());
			}
			else if (Prefs.getPrefInt("battery_level")>=60 && Prefs.getPrefInt("battery_level")<70){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat7.awc", R.drawable.battery6,  Prefs.getTextColor());
			}
			else if (Prefs.getPrefInt("battery_level")>=70 && Prefs.getPrefInt("battery_level")<80){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat8.awc", R.drawable.battery7,  Prefs.getTextColor());
			}
			else if (Prefs.getPrefInt("battery_level")>=80 && Prefs.getPrefInt("battery_level")<90){
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat9.awc", R.drawable.battery8,  Prefs.getTextColor());
			}
			else{
				batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap("bat10.awc", R.drawable.battery9,  Prefs.getTextColor());
			}
			this.views.setImageViewBitmap(R.id.img_battery,batteryBitmap);
			// The label is the raw stored level followed by a percent sign, for example "47%". The
			// value is not clamped.
			this.views.setTextViewText(R.id.w_battery, String.valueOf(Prefs.getPrefInt("battery_level"))+"%");
			this.views.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs.getPrefInt("battery_level"))+"%");
		}
		else{ 
			this.views.setViewVisibility(R.id.img_battery,View.GONE);
			this.views.setViewVisibility(R.id.w_battery_f,View.GONE);}

		// Each widget id is filled on its own copy of the RemoteViews set up above and sent to
		// each one in turn.
		RemoteViews baseViews = this.views;
		// Everything set before this loop is shared by every widget. Everything set inside the
		// loop applies only to the widget id being filled.
		for (int wid: appWidgetIds){
			this.views = baseViews.clone();

			// Location-dependent data is filled only when at least one location is stored. Any
			// exception inside this try ends the data fill for this widget, but the click handlers
			// below are still set and the widget is still sent.
			if(Prefs.getPrefInt("location_count") > 0){
				try {

					// The stored record keeps the widget id in startMinutes and the chosen
					// location index in endMinutes.
					TimeRange widgetInstance = this.widgetStateStore.getWidgetInstance(wid);

					if(widgetInstance != null){
						locationIndex = widgetInstance.endMinutes; //locationIndex stored as endMinutes
						// An index beyond the last location, for example 3 when only 2 locations
						// remain, falls back to location 0.
						if(locationIndex > Prefs.getPrefInt("location_count") - 1) {
							locationIndex = 0;
							widgetInstance.endMinutes = locationIndex;
						}
					}
					else{
						// A widget with no record yet starts at location 0, and a record is
						// created for it so that later rotation can find it.
						locationIndex = 0;
						TimeRange newTimeRange = new TimeRange();
						newTimeRange.endMinutes = 0;
						newTimeRange.startMinutes = wid;
						WeatherRepository.createWidgetInstance(newTimeRange);
					}

					loc = widgetStateStore.getLocationByIndex(locationIndex);

					
					// The location marker appears only on the first location, and only when
					// current-location lookup is enabled.
					if(locationIndex == 0 && Prefs.shouldGetMyLocation()) {
								this.views.setViewVisibility(R.id.my_loc_img,View.VISIBLE);
								
					}
					else{ 
						this.views.setViewVisibility(R.id.my_loc_img,View.GONE);
					}

					//Update time for default and chosen city
					TimeZone curTZone = TimeZone.getDefault(); 
					String timezoneRegion = loc.weather.current.rawOffset;
					String timezoneCity = loc.weather.current.dstOffset;


					// The first location always uses the device time zone. Other locations switch
					// to the zone derived from the location's rawOffset and dstOffset strings, but
					// only when local time display is enabled.
					if(locationIndex > 0 && Prefs.shouldDisplayLocaltime()){
						curTZone = TimeZoneUtils.getTimeZone(timezoneRegion,timezoneCity);
					}

					String time = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), curTZone);

					// A string shorter than 6 characters is treated as having no AM/PM part, for
					// example "9:05" or "21:05". With the KaushanScript font, a 4-character time
					// gets one trailing space before it is drawn.
					if(time.length() < 6 ){
						if(Prefs.getWidgetFont().contains("KaushanScript") && time.length() == 4){
							time = time + " ";
						}
						clockBitmap = BitmapUtils.drawTextBitmap(time, Prefs.getWidgetFont(), textColor, shadowColor,Prefs.getClockFontSize());
						this.views.setImageViewBitmap(R.id.img_clock,clockBitmap);
						
						this.views.setViewVisibility(R.id.layout_ampm,View.GONE);
					}
					else{
						// Longer strings are split on the first space into the time and its
						// suffix. For example, "9:05 PM" gives "9:05" and "PM". This relies on the
						// formatter putting exactly one space before the suffix.
						String strtime = time.split(" ")[0];
						String ampm = time.split(" ")[1];

						if(Prefs.getWidgetFont().contains("KaushanScript") && strtime.length() == 4){
							strtime = strtime + " ";
						}
						clockBitmap = BitmapUtils.drawTextBitmap(strtime, Prefs.getWidgetFont(), textColor, shadowColor,Prefs.getClockFontSize());
						this.views.setImageViewBitmap(R.id.img_clock,clockBitmap);
						
						if (Prefs.shouldShowAmPm()){
							// The AM/PM text is drawn at half the clock font size, using integer
							// division. For example, a size of 45 gives 22.
							ampmBitmap = BitmapUtils.drawTextBitmap(ampm, Prefs.getWidgetFont(), textColor, shadowColor,Prefs.getClockFontSize()/2);
							this.views.setViewVisibility(R.id.layout_ampm,View.VISIBLE);
							this.views.setImageViewBitmap(R.id.img_ampm,ampmBitmap);
						}
						else
							this.views.setViewVisibility(R.id.layout_ampm,View.GONE);
					}

					// Update date for default or chosen city
					Date date = new Date();

					// With the KaushanScript font, the date gets one leading space before it is
					// drawn.
					String full_date = TimeFormatter.formatDateWithZone(date, Prefs.getDateFormat(), curTZone, Prefs.shouldRemoveHourZero());
					String space = "";
					if(Prefs.getWidgetFont().contains("KaushanScript")){
						space = " ";
					}
					full_date = space + full_date;

					// The week number comes from a Calendar in the same time zone as the clock, so
					// a remote location's date and week match its own local time.
					Calendar calendar = Calendar.getInstance(curTZone);
					int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
					String weekNumber = String.valueOf(weekOfYear);

					String full_date_week  = full_date + " / " + weekNumber;
					
					// The week number is appended after " / ", so a date such as "Jan 06" becomes
					// "Jan 06 / 2". The date is always drawn at size 24.
					if(Prefs.shouldShowWeek())
					dateBitmap = BitmapUtils.drawTextBitmap(full_date_week, Prefs.getWidgetFont(), textColor, shadowColor,24);
					else
					dateBitmap = BitmapUtils.drawTextBitmap(full_date, Prefs.getWidgetFont(), textColor, shadowColor,24);
					this.views.setImageViewBitmap(R.id.img_date,dateBitmap);

					todayWeather =  widgetStateStore.getDayForecasts(loc.id);

					this.views.setTextViewText(R.id.w_city, loc.name);
					this.views.setTextViewText(R.id.w_city_s, loc.name);
					
					// The condition text has its day/night marker stripped before it is used as a
					// resource lookup key. The icon lookup below still receives the full
					// condition.
					String con = WeatherIconMapper.stripDayNight(loc.weather.current.condition);
					this.views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(con));
					this.views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(con));

					int iconId = WeatherIconMapper.getIconResId(loc.weather.current.condition,
							new Place(loc.latitude,loc.longitude),
							WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(),"void","void","void",true);

					// Icon set 0 uses img_weather, and any other value uses img_weather_dark. Only
					// one of the two is visible at a time.
					if(Prefs.getThemeIconSet() == 0){
						this.views.setViewVisibility(R.id.img_weather,View.VISIBLE);
						this.views.setViewVisibility(R.id.img_weather_dark,View.GONE);
						this.views.setImageViewResource(R.id.img_weather, iconId);		
					}
					else{
						this.views.setViewVisibility(R.id.img_weather,View.GONE);
						this.views.setViewVisibility(R.id.img_weather_dark,View.VISIBLE);
						this.views.setImageViewResource(R.id.img_weather_dark, iconId);
					}	

					this.views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(loc.weather.current));
					this.views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(loc.weather.current));
					this.views.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(loc.weather.current));
					this.views.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(loc.weather.current));

					//Humidity , uv index , pressure and wind

					String humidity = loc.weather.current.humidity;
					String humidity_string = context.getString(R.string.humidity) + ": ";
					String wind = "";
					String wind_string = context.getString(R.string.wind) + ": ";
					// A null wind value leaves the text as just the label, "Wind: " or its
					// localized form.
					if(loc.weather.current.wind != null)
						wind= WeatherFormatter.formatWind(loc.weather.current.wind, false);
					String pressure = context.getString(R.string.pressure) + ": ";
					pressure += WeatherFormatter.formatPressure(loc.weather.current.pressure);
					
					this.views.setTextViewText(R.id.w_humi, humidity_string +  WeatherFormatter.formatHumidity(humidity));
					this.views.setTextViewText(R.id.w_wind, wind_string + wind);
					this.views.setTextViewText(R.id.w_humi_s, humidity_string +  WeatherFormatter.formatHumidity(humidity));
					this.views.setTextViewText(R.id.w_wind_s, wind_string + wind);
					this.views.setTextViewText(R.id.w_wind_bs, wind_string + wind);
					
					this.views.setTextViewText(R.id.w_pressure, pressure);
					this.views.setTextViewText(R.id.w_pressure_s, pressure);

					String uv = loc.weather.current.uvIndex;
					String uv_string = context.getString(R.string.uvi) + ": ";
					// The UV index string is passed through a "#" pattern, which rounds it to a
					// whole number before the label is added.
					this.views.setTextViewText(R.id.w_uvi, uv_string +  WeatherMath.formatFloatString(uv,  "#"));
					this.views.setTextViewText(R.id.w_uvi_s, uv_string +  WeatherMath.formatFloatString(uv,  "#"));

					// lastUpdate must match "yyyy/MM/dd HH:mm", for example "2024/03/05 14:30". A
					// parse failure would throw here and skip the rest of this widget's data.
					Date updateDate = TimeFormatter.parseDate(loc.lastUpdate, "yyyy/MM/dd HH:mm");
					String updateTime = TimeFormatter.formatTime(updateDate, Prefs.shouldRemoveHourZero());
					// For right-to-left languages, the formatted time is re-parsed with the
					// default locale.
					if (AppUtils.isRtlLanguage()){
						
						updateTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), updateTime, Prefs.shouldRemoveHourZero());
					}
					
					// The update date is formatted in the device zone, not the location's zone. It
					// is then joined to the time with an extra space.
					String update_date = TimeFormatter.formatDateWithZone(updateDate, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero());
					update_date += (" " + updateTime);
					this.views.setTextViewText(R.id.w_update_date, update_date);
					this.views.setTextViewText(R.id.w_update_date_s, update_date);
					this.views.setTextViewText(R.id.w_update_date_bs, update_date);
					
					// Element 0 of the day forecasts supplies the low/high text. An empty list
					// throws here, which skips the event section for this widget.
					this.views.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(todayWeather.get(0)));
					this.views.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(todayWeather.get(0)));


					//Events
					CalendarReader calendarReader = new CalendarReader();
					java.util.List<CurrentConditions> events;
					// Events are read for a window of the next 604800000 ms (7 days) starting from
					// now. The first two returned events are shown.
					events = calendarReader.getCalendarEvents(new Date().getTime(), new Date().getTime()+604800000L);
					// Failures inside the event section are caught here, so the weather data
					// already set for this widget is kept.
					try {
					if(events.size() > 0){

						// The event's condition field fills the location line. A null value
						// becomes an empty string so the view is cleared rather than left with old
						// text.
						String location = events.get(0).condition;
						if(location==null)
							location = "";

						this.views.setTextViewText(R.id.w_event_1, events.get(0).address);
						this.views.setTextViewText(R.id.w_event_1_s, events.get(0).address);
						this.views.setTextViewText(R.id.w_event_1_location, location);
						this.views.setTextViewText(R.id.w_event_1_location_s, location);

						// imageCode selects the flag passed to formatTimeRange: 0 passes false,
						// and any other value passes true. The same rule applies to the second
						// event.
						if(events.get(0).imageCode==0){
							this.views.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
							this.views.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, false));
						}
						else{
							this.views.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
							this.views.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(events.get(0).sunrise, events.get(0).sunset, true));
						}

						

						Intent calIntent = new Intent(Intent.ACTION_VIEW);
						Uri calUri = null;
						// CalendarContract exists from API 14. Older devices build the same event
						// URI by appending the id to the plain content string.
						if (Build.VERSION.SDK_INT >= 14) {
							Uri.Builder eventsUriBuilder = CalendarContract.Events.CONTENT_URI.buildUpon();
							ContentUris.appendId(eventsUriBuilder, events.get(0).locationId);
							calUri  = eventsUriBuilder.build();
						}else{
							String eventsUriString = "content://com.android.calendar/events";
							calUri  = Uri.parse(eventsUriString + "/" + String.valueOf(events.get(0).locationId));
						}
						calIntent.setData(calUri);
						calIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 0 is shared with the other activity intents. The event URI
						// in the data makes each event's PendingIntent distinct.
						PendingIntent cIntent = PendingIntent.getActivity(context, 0, calIntent, 0);
						this.views.setOnClickPendingIntent(R.id.w_ev_layout_1, cIntent);


						// With only one event, the second row's texts are emptied and its tap
						// target is removed. The middle layout's tap target is removed as well.
						if(events.size() > 1){

							String location2 = events.get(1).condition;
							if(location2==null)
								location2 = "";

							this.views.setTextViewText(R.id.w_event_2, events.get(1).address);
							this.views.setTextViewText(R.id.w_event_2_s, events.get(1).address);

							this.views.setTextViewText(R.id.w_event_2_location, location2);	
							this.views.setTextViewText(R.id.w_event_2_location_s, location2);	
							if(events.get(1).imageCode==0){
								this.views.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, false));
								this.views.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, false));
							}
							else{
								this.views.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, true));
								this.views.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(events.get(1).sunrise, events.get(1).sunset, true));
							}
							Intent calIntent2 = new Intent(Intent.ACTION_VIEW);
							Uri calUri2 = null;
							if (Build.VERSION.SDK_INT >= 14) {
								Uri.Builder eventsUriBuilder2 = CalendarContract.Events.CONTENT_URI.buildUpon();
								ContentUris.appendId(eventsUriBuilder2, events.get(1).locationId);
								calUri2  = eventsUriBuilder2.build();
							}else{
								String eventsUriString = "content://com.android.calendar/events";
								calUri2  = Uri.parse(eventsUriString + "/" + String.valueOf(events.get(1).locationId));
							}
							calIntent2.setData(calUri2);
							calIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							PendingIntent cIntent2 = PendingIntent.getActivity(context, 0, calIntent2, 0);
							this.views.setOnClickPendingIntent(R.id.w_ev_layout_2, cIntent2);

						}else{
							this.views.setTextViewText(R.id.w_event_2, "");
							this.views.setTextViewText(R.id.w_event_2_s, "");

							this.views.setTextViewText(R.id.w_event_2_location, "");
							this.views.setTextViewText(R.id.w_event_2_location_s, "");
							
							this.views.setTextViewText(R.id.w_event_2_time, "");
							this.views.setTextViewText(R.id.w_event_2_time_s, "");

							this.views.setOnClickPendingIntent(R.id.w_ev_layout_2, null);
							this.views.setOnClickPendingIntent(R.id.w_mid_layout, null);
						}


					}else {


						// With no events, the first row's location line shows the "no events"
						// text, and both rows open the calendar app instead of a specific event.
						this.views.setTextViewText(R.id.w_event_1, "");
						this.views.setTextViewText(R.id.w_event_1_s, "");
						this.views.setTextViewText(R.id.w_event_1_location, context.getString(R.string.no_events));
						this.views.setTextViewText(R.id.w_event_1_location_s, context.getString(R.string.no_events));

						this.views.setTextViewText(R.id.w_event_1_time, "");
						this.views.setTextViewText(R.id.w_event_1_time_s, "");
						
						this.views.setTextViewText(R.id.w_event_2, "");	
						this.views.setTextViewText(R.id.w_event_2_s, "");		

						this.views.setTextViewText(R.id.w_event_2_location, "");
						this.views.setTextViewText(R.id.w_event_2_location_s, "");

						this.views.setTextViewText(R.id.w_event_2_time, "");
						this.views.setTextViewText(R.id.w_event_2_time_s, "");
						
						this.views.setOnClickPendingIntent(R.id.w_ev_layout_1, calLaunchIntent);
						this.views.setOnClickPendingIntent(R.id.w_ev_layout_2, calLaunchIntent);
						
					}
					} catch(Exception e){
						
					}
				} catch (Exception e) {

				}
			}

			//Click handlers for the weather area, the city name and the refresh button
				try {
					//-1 is used when there is no location
					if(Prefs.getPrefInt("location_count") == 0) locationIndex = -1;
					// locationIndex is -1 when no location is stored, so the activity receives -1 as
					// its locationIndex.
					Intent i2 = new Intent();
					// Tapping the weather area opens MainActivity with this widget's
					// locationIndex. When location_count is 0, that index is -1.
					i2.setClass(context, MainActivity.class);
					i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i2.putExtra("locationIndex", locationIndex);
					// Using the widget id as the request code, together with FLAG_UPDATE_CURRENT,
					// gives each widget its own PendingIntent whose extras are replaced on every
					// update.
					PendingIntent logonIntent = PendingIntent.getActivity(context, wid, i2, PendingIntent.FLAG_UPDATE_CURRENT);
					this.views.setOnClickPendingIntent(R.id.w_weather_layout, logonIntent);

					Intent i = new Intent();
					i.setClass(context, WidgetWeather4x3Cal.class);
					i.setAction(AppUtils.rotateCityAction);
					i.putExtra("appWidgetId", wid);

					// This broadcast carries the widget id so that onReceive's rotate handler
					// knows which widget's location to advance.
					PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, wid, i, PendingIntent.FLAG_UPDATE_CURRENT);
					
					
					// With one stored location, the city name opens the app instead of rotating,
					// since there is nothing to rotate to.
					if(Prefs.getPrefInt("location_count") == 1)this.views.setOnClickPendingIntent(R.id.w_city, logonIntent);
					else this.views.setOnClickPendingIntent(R.id.w_city, pendingIntent2);
					
					
						Intent i3 = new Intent();
						i3.setClass(context, WidgetWeather4x3Cal.class);
						i3.setAction(AppUtils.enforceWidgetUpdateAction);
						i3.putExtra("locationIndex", locationIndex);

						// The refresh intent is also keyed by widget id and sends
						// enforceWidgetUpdateAction back to this provider.
						PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, wid, i3, PendingIntent.FLAG_UPDATE_CURRENT);
						
						this.views.setOnClickPendingIntent(R.id.layout_refresh, pendingIntent3);
						this.views.setOnClickPendingIntent(R.id.w_update_date, pendingIntent3);
						
						// divider3 works as a refresh tap target only in the styles where it can
						// be visible, which are 1, 2 and 4.
						if( Prefs.getPrefInt("widget_style")==1 ||
								Prefs.getPrefInt("widget_style")==2 ||
								Prefs.getPrefInt("widget_style")==4 ){
							this.views.setOnClickPendingIntent(R.id.divider3, pendingIntent3);
						}
				
				} catch (Exception e) {
				}
				
			// Each widget gets its own clone, so the texts, bitmaps and intents above do not carry
			// over to the next id.
			appWidgetManager.updateAppWidget(wid, this.views);
		}
		// This runs once after every widget has been sent. The bitmap fields then hold the last
		// bitmaps drawn.
		recycleBitmaps();
	}
	
	/**
	 * Sets the main text colour on each text view that has a shadow twin.
	 */
	private static void applyPrimaryTextColor(RemoteViews views, int textColor) {
		views.setTextColor(R.id.w_city, textColor);
		views.setTextColor(R.id.w_cond, textColor);
		views.setTextColor(R.id.w_feels_like, textColor);
		views.setTextColor(R.id.w_temp, textColor);
		views.setTextColor(R.id.w_humi, textColor);
		views.setTextColor(R.id.w_uvi, textColor);
		views.setTextColor(R.id.w_pressure, textColor);
		views.setTextColor(R.id.w_low_high, textColor);
		views.setTextColor(R.id.w_alarm, textColor);
		views.setTextColor(R.id.w_battery, textColor);
		views.setTextColor(R.id.w_event_1, textColor);
		views.setTextColor(R.id.w_event_1_time, textColor);
		views.setTextColor(R.id.w_event_1_location, textColor);
		views.setTextColor(R.id.w_event_2, textColor);
		views.setTextColor(R.id.w_event_2_time, textColor);
		views.setTextColor(R.id.w_event_2_location, textColor);
		// Styles 1 and 4 leave the colour of w_update_date and w_wind as the layout defines it.
		// Those styles show the "_bs" variants of these rows instead.
		if (Prefs.getPrefInt("widget_style") != 1
				&& Prefs.getPrefInt("widget_style") != 4) {
			views.setTextColor(R.id.w_update_date, textColor);
			views.setTextColor(R.id.w_wind, textColor);
		}
	}
	
	/**
	 * Paints each "_s" twin view with the shadow colour. When shadows are off, the colour is 0 and
	 * the twins are fully transparent.
	 */
	private static void applySecondaryTextColor(RemoteViews views, int textShadowColor) {
		views.setTextColor(R.id.w_city_s, textShadowColor);
		views.setTextColor(R.id.w_cond_s, textShadowColor);
		views.setTextColor(R.id.w_feels_like_s, textShadowColor);
		views.setTextColor(R.id.w_temp_s, textShadowColor);
		views.setTextColor(R.id.w_humi_s, textShadowColor);
		views.setTextColor(R.id.w_uvi_s, textShadowColor);
		views.setTextColor(R.id.w_pressure_s, textShadowColor);
		views.setTextColor(R.id.w_low_high_s, textShadowColor);
		views.setTextColor(R.id.w_alarm_s, textShadowColor);
		views.setTextColor(R.id.w_battery_s, textShadowColor);
		views.setTextColor(R.id.w_event_1_s, textShadowColor);
		views.setTextColor(R.id.w_event_1_time_s, textShadowColor);
		views.setTextColor(R.id.w_event_1_location_s, textShadowColor);
		views.setTextColor(R.id.w_event_2_s, textShadowColor);
		views.setTextColor(R.id.w_event_2_time_s, textShadowColor);
		views.setTextColor(R.id.w_event_2_location_s, textShadowColor);
		// This uses the same style 1/4 exclusion as applyPrimaryTextColor, so the twins of the
		// update date and wind are left alone in those styles.
		if (Prefs.getPrefInt("widget_style") != 1
				&& Prefs.getPrefInt("widget_style") != 4) {
			views.setTextColor(R.id.w_update_date_s, textShadowColor);
			views.setTextColor(R.id.w_wind_s, textShadowColor);
		}
	}
	
	/**
	 * Creates each helper the first time it is needed on this instance, and reuses it on later
	 * calls. The Handler is created on the calling thread, which for broadcasts is the main
	 * thread, so posted work runs there after onReceive returns.
	 */
	private void ensureInitialized() {
		if (settings == null) {
			settings = Prefs.getInstance();
		}
		if (widgetStateStore == null) {
			widgetStateStore = new WeatherRepository();
		}
		if (handler == null) {
			handler = new Handler();
		}
		if (weatherIconHelper == null) {
			weatherIconHelper = new WeatherIconMapper();
		}
		if (weatherTxtHelper == null) {
			weatherTxtHelper = new ResourceLookup();
		}
	}
	
	/**
	 * Recycles each bitmap field that is set and nulls it, so the next update starts with empty
	 * fields. Any exception, including one from System.gc, is ignored.
	 */
	private void recycleBitmaps() {
		try
		{
			if(clockBitmap!=null){
				clockBitmap.recycle();
				clockBitmap=null;
			}
			if(dateBitmap!=null){
				dateBitmap.recycle();
				dateBitmap = null;
			}
			if(ampmBitmap!=null){
				ampmBitmap.recycle();
				ampmBitmap=null;
			}
			if(batteryBitmap!=null){
				batteryBitmap.recycle();
				batteryBitmap = null;
			}
			if(alarmBitmap!=null){
				alarmBitmap.recycle();
				alarmBitmap = null;
			}
			if(myLocBitmap!=null){
				myLocBitmap.recycle();
				myLocBitmap = null;
			}
			if(refreshBitmap!=null){
				refreshBitmap.recycle();
				refreshBitmap = null;
			}
			System.gc();
		}catch(Exception e){}
	}
	
	/**
	 * Several branches can match one intent, but each branch checks a different action. Updates
	 * are posted to the handler, so they run after this method returns and each one reads the
	 * then-current widget id list.
	 */
	@Override
	public void onReceive(final Context context, Intent intent)
	{

		// For ACTION_APPWIDGET_UPDATE with widget ids, the superclass calls onUpdate, so such an
		// intent refreshes the widgets there and again through the post below.
		super.onReceive(context, intent);
		ensureInitialized();

		// System update, time change and user unlock all trigger a full redraw of every instance
		// of this widget.
		if (intent.getAction().equals (AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
				intent.getAction().equals (Intent.ACTION_TIME_CHANGED ) ||
				intent.getAction().equals (Intent.ACTION_USER_PRESENT )
				){

			// Only an update carrying showProgress equal to 1 clears the spinner flag. Intents
			// without the extra leave it unchanged.
			if(intent.hasExtra("showProgress")){
				if(intent.getIntExtra("showProgress", 1) == 1 )showProgress = false;
			}

			//No location stored yet: request an update
			if(Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals (AppWidgetManager.ACTION_APPWIDGET_UPDATE))
				context.sendBroadcast(new Intent(AppUtils.enforceWidgetUpdateAction));

			handler.post(new Runnable() {

				@Override
				public void run() {
					try
					{
						ComponentName cn = new ComponentName (context, WidgetWeather4x3Cal.class);
						AppWidgetManager manager = AppWidgetManager.getInstance(context);
						// The ids are fetched when the runnable runs, not when the broadcast
						// arrives. An empty list skips the redraw.
						int[] appWidgetIds = manager.getAppWidgetIds(cn);
						if(appWidgetIds.length != 0)
							updateWidget (context, showProgress, appWidgetIds, manager);
					}catch (Exception e)
					{}

				}
			});

		}
		// The wake-up action redraws every instance the same way, without touching the spinner
		// flag.
		if (intent.getAction().equals(AppUtils.wakeupAction)
				)
		{

			handler.post(new Runnable() {

				@Override
				public void run() {
					try
					{
						ComponentName cn = new ComponentName (context, WidgetWeather4x3Cal.class);
						AppWidgetManager manager = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = manager.getAppWidgetIds(cn);
						if(appWidgetIds.length != 0)
							updateWidget (context, showProgress, appWidgetIds, manager);
					}catch (Exception e)
					{}

				}
			});
		}

		// Advances the tapped widget's location index, saves it, then redraws all instances so
		// this widget shows its new location.
		if (intent.getAction().equals(AppUtils.rotateCityAction) && intent.hasExtra("appWidgetId"))
		{
			final int  wid = intent.getIntExtra("appWidgetId", 0);

			handler.post(new Runnable() {

				@Override
				public void run() {

					locationIndex = 0;
					TimeRange widgetInstance = widgetStateStore.getWidgetInstance(wid);
					int max = Prefs.getPrefInt("location_count");
					if(widgetInstance != null){
						locationIndex = widgetInstance.endMinutes; //locationIndex stored as endMinutes

						// The index wraps after the last location. For example, with 3 locations
						// it goes 0 → 1 → 2 → 0. With 0 or 1 locations, max - 1 is at most 0, so
						// the index stays 0.
						locationIndex = locationIndex >= max - 1 ? 0 : locationIndex + 1;

						widgetInstance.endMinutes = locationIndex;
						WeatherRepository.updateWidgetInstance(widgetInstance);
					}else{
						// A widget without a record starts its rotation at location 1. The new
						// record is created with index 1 directly.
						TimeRange newTimeRange = new TimeRange();
						newTimeRange.endMinutes = 1; //locationIndex stored as endMinutes
						newTimeRange.startMinutes = wid;
						WeatherRepository.createWidgetInstance(newTimeRange);
					}

					try
					{
						ComponentName cn = new ComponentName (context, WidgetWeather4x3Cal.class);
						AppWidgetManager manager = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = manager.getAppWidgetIds(cn);
						if(appWidgetIds.length != 0)
							updateWidget (context, showProgress, appWidgetIds, manager);

					}catch (Exception e)
					{}

				}
			});
		}

		// Forced refresh: shows the spinner on every instance, then asks the update service to
		// refresh. A second request is ignored while the spinner flag is still set.
		if (intent.getAction().equals(AppUtils.enforceWidgetUpdateAction) )
		{
			if(showProgress) return;
			// The index from the intent is only a starting value. updateWidget replaces it with
			// each widget's stored index.
			locationIndex = intent.getIntExtra("locationIndex", -1);
				
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The flag is set before the redraw, so updateWidget receives true and shows
					// the progress bar in place of the refresh icon.
					showProgress = true;
					try
					{
						ComponentName cn = new ComponentName (context, WidgetWeather4x3Cal.class);
						AppWidgetManager manager = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = manager.getAppWidgetIds(cn);
						if(appWidgetIds.length != 0)
							updateWidget (context, showProgress, appWidgetIds, manager);

					}catch (Exception e)
					{}
					// The service request always carries -1 as locationIndex, whatever index the
					// tap sent.
					Intent i = new Intent(AppUtils.enforceServiceUpdateAction);
					i.putExtra("locationIndex", -1);
					context.sendBroadcast(i);
				}
			});
		}

	}

	/**
	 * Redraws the given ids right away, on the calling thread, using the current spinner flag. Any
	 * failure is ignored so that the superclass call still runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{

		try
		{
			
			updateWidget (context, showProgress, appWidgetIds, appWidgetManager);
			
		}catch (Exception e)
		{
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
