/*
 * Draws a home-screen weather widget for each placed instance: the city name, condition text,
 * icon, temperature and an optional day high/low for one saved location. updateWidgets builds one
 * styled RemoteViews from preferences, clones it for each widget id, fills it from the
 * WeatherRepository and pushes it to AppWidgetManager. Which location a widget shows is stored per
 * widget in a TimeRange record, with startMinutes holding the widget id and endMinutes the
 * location index. onReceive handles update, unlock, wake-up and rotate broadcasts by posting a
 * redraw of every instance to a Handler. Tapping the city name advances the index and redraws.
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
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import java.util.List;

public class WidgetWeather2x1 extends AppWidgetProvider {

	/**
	 * Helpers start null and are filled by initHelpers, which updateWidgets and onReceive both
	 * call before any helper is used.
	 */
	private Prefs settings;
	private BitmapUtils bitmapUtils;

	private WeatherRepository locationStore;
	private WeatherIconMapper iconResolver;
	private ResourceLookup conditionText;

	/**
	 * Overwritten on each pass of the per-widget loop in updateWidgets, so they only describe the
	 * widget being drawn at that moment.
	 */
	private CityWeather currentLocation;
	private List<DailyForecast> dailyForecasts;

	/**
	 * Holds the styled base view and then, inside the loop, the current widget's own clone.
	 */
	private RemoteViews remoteViews = null;
	private Handler handler;

	/**
	 * Index of the location drawn for the current widget. It is also passed to the app when the
	 * widget is tapped, and is set to -1 when no locations exist.
	 */
	private int locationIndex = 0; // starting index

	private void initHelpers() {
	
		if(settings == null) settings   = Prefs.getInstance();
		if(bitmapUtils == null) bitmapUtils   = new BitmapUtils();
		if(locationStore == null) locationStore   = new WeatherRepository();
		if(iconResolver == null) iconResolver   = new WeatherIconMapper();
		// The no-argument Handler binds to the calling thread's looper. onReceive runs on the main
		// thread, so posted redraws run there after onReceive returns.
		if(handler == null) handler = new Handler();
		if(conditionText == null) conditionText   = new ResourceLookup();
	}

	/**
	 * Builds the shared style once, then for each id fills a clone with weather data and click
	 * actions and hands it to appWidgetManager; failures in either step are swallowed so the
	 * widget is still updated.
	 */
	private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		
		// called when an update is requested... does the actual work
		initHelpers();

		int primaryTextColor = Prefs.getTextColor();
		// Stays 0, a fully transparent colour, when the shadow option is off, which hides the "_s"
		// shadow copies of each text.
		int secondaryTextColor = 0;
		if (Prefs.shouldEnableTextShadow()) {
			secondaryTextColor = Prefs.getTextShadowColor();
		}

		if (Prefs.isFixedWidgetHeight()) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1_fixed);
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1);
		}

		// Each style sets the outer background, the two separator lines and the middle block's
		// background; a value outside 0 to 5 leaves the layout's defaults. A resource id of 0
		// clears a background.
		switch (Prefs.getPrefInt("widget_style")) {
		case 0:
			remoteViews.setInt(
					R.id.TopView,
					"setBackgroundResource",
					0);
			remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout,
					"setBackgroundResource",
					0);
			break;
		case 1:
			remoteViews.setInt(
					R.id.TopView,
					"setBackgroundResource",
					R.drawable.widget_background_s1);
			remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout,
					"setBackgroundResource",
					R.drawable.mid_widget_background);
			break;
		case 2:
			remoteViews.setInt(
					R.id.TopView,
					"setBackgroundResource",
					R.drawable.widget_background_s2);
			remoteViews.setViewVisibility(R.id.sep_line, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout,
					"setBackgroundResource",
					0);
			break;
		case 3:
			remoteViews.setInt(
					R.id.TopView,
					"setBackgroundResource",
					R.drawable.widget_background_s2);
			remoteViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout,
					"setBackgroundResource",
					0);
			break;
		case 4:
			remoteViews.setInt(
					R.id.TopView,
					"setBackgroundResource",
					R.drawable.widget_background_s2);
			remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
			remoteViews.setInt(R.id.w_mid_layout,
					"setBackgroundResource",
					R.drawable.clock_bg_style_4);
			break;
		case 5:
			// Style 5 uses a user-picked colour on TopView instead of a drawable.
			remoteViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout,
					"setBackgroundResource",
					0);
			remoteViews.setInt(
					R.id.TopView,
					"setBackgroundColor",
					Prefs.getWidgetBgColor());
			break;
		}

		// Colours are set on the base before cloning so every widget's copy inherits them.
		setPrimaryTextColor(remoteViews, primaryTextColor);
		setSecondaryTextColor(remoteViews, secondaryTextColor);

		// The style and colours above are set once on a single RemoteViews. Each widget id is
		// filled on its own copy of it, never on another widget's texts and icons.
		RemoteViews baseViews = remoteViews;
		for (int appWidgetId : appWidgetIds) {
			remoteViews = baseViews.clone();

			// With no saved locations, the texts and icon keep the layout's defaults, and only
			// click handling is set below.
			if ( Prefs.getPrefInt("location_count") > 0) {

				try
				{
					TimeRange mRec = locationStore.getWidgetInstance(appWidgetId);
					if (mRec != null) { // if widget exists in the database

						// The stored index can point past the list if locations were removed; with
						// 2 locations and a stored 3, it falls back to 0 here.
						locationIndex = mRec.endMinutes;

						if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
							locationIndex = 0;
							mRec.endMinutes = locationIndex; // end time is used to store the location index for this widget
						}

					} else {

						// store new entry
						mRec = new TimeRange();
						// A widget with no record yet shows location 0, and a record keyed by its
						// id is created so rotation can find it.
						locationIndex = 0;
						mRec.endMinutes =  0;
						mRec.startMinutes = appWidgetId; // to store the app Id
						WeatherRepository.createWidgetInstance(mRec);
					}

					currentLocation = locationStore.getLocationByIndex(locationIndex);	

					remoteViews.setTextViewText(R.id.w_city, currentLocation.name);	
					remoteViews.setTextViewText(R.id.w_city_s, currentLocation.name);	

					String currentProvider = Prefs.getWeatherProvider();

					// The day/night suffix is removed only for the text lookup; the full condition
					// is still passed to the icon mapper.
					String currentCondStr = WeatherIconMapper.stripDayNight(currentLocation.weather.current.condition);

					remoteViews.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(currentCondStr));
					remoteViews.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(currentCondStr));

                    Place loc = new Place(currentLocation.latitude, currentLocation.longitude);
					int resId  = WeatherIconMapper.getIconResId(currentLocation.weather.current.condition, loc, WeatherIconMapper.ForecastType.CURRENT, currentProvider, "void" , "void" , "void" , true);			

					remoteViews.setImageViewResource(R.id.img_icon_today, resId);

					String t1 = WeatherFormatter.formatTemperature(currentLocation.weather.current);
					remoteViews.setTextViewText(R.id.w_temp, t1);   
					remoteViews.setTextViewText(R.id.w_temp_s, t1); 

					// The high/low comes from the first daily forecast. An empty forecast list
					// throws here and ends the filling for this widget via the catch below.
					if (Prefs.shouldShowHighLow()) {
						remoteViews.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
						dailyForecasts = locationStore.getDayForecasts(currentLocation.id);
						remoteViews.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
						remoteViews.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
					} else {
						remoteViews.setViewVisibility(R.id.w_low_high_f, View.GONE);
					}

				}
				catch (Exception e) {}

			}

			// Reached even when filling the data failed, so the click actions are always set
			// before the update is pushed.
			try
			{

				// Tells the app that no location is selected.
				if ( Prefs.getPrefInt("location_count") == 0) locationIndex = -1;

				Intent openAppIntent = new Intent();
				openAppIntent.setClass(context, MainActivity.class);
				openAppIntent.setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				openAppIntent.putExtra("locationIndex", locationIndex); 

				// Using the widget id as the request code keeps one PendingIntent per widget, and
				// FLAG_UPDATE_CURRENT replaces its locationIndex extra on each redraw.
				PendingIntent pendingNewActivityIntent = PendingIntent.getActivity(
						context,
						appWidgetId,
						openAppIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				remoteViews.setOnClickPendingIntent(R.id.w_mid_layout, pendingNewActivityIntent);  

				Intent intentRotate = new Intent();
				intentRotate.setClass(context, WidgetWeather2x1.class);
				intentRotate
				.setAction(AppUtils.rotateCityAction);
				intentRotate.putExtra(
						"appWidgetId",
						appWidgetId);			

				// Broadcasts the rotate action back to this provider, carrying the widget id so
				// only that widget's index advances.
				PendingIntent pendingNewActivityIntent1 = PendingIntent.getBroadcast(
						context,
						appWidgetId,
						intentRotate,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// with a single location the city name opens the app, otherwise it rotates to the next city
				if (Prefs.getPrefInt("location_count") == 1)
					remoteViews.setOnClickPendingIntent(R.id.w_city, pendingNewActivityIntent);
				else
					remoteViews.setOnClickPendingIntent(R.id.w_city, pendingNewActivityIntent1);

			}
			catch (Exception e) {}


			// updates the data by supplying newly loaded remoteView
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}

	}

	/**
	 * Colours the four main text views; the matching shadow views are coloured separately below.
	 */
	private static void setPrimaryTextColor(RemoteViews remoteViews, int primaryTextColor) {

		remoteViews.setTextColor(R.id.w_city, primaryTextColor);	
		remoteViews.setTextColor(R.id.w_cond, primaryTextColor);	
		remoteViews.setTextColor(R.id.w_temp, primaryTextColor);	
		remoteViews.setTextColor(R.id.w_low_high, primaryTextColor);		

	}

	/**
	 * Colours the "_s" shadow copies that sit behind the main texts.
	 */
	private static void setSecondaryTextColor(RemoteViews remoteViews, int secondaryTextColor) {

		remoteViews.setTextColor(R.id.w_city_s, secondaryTextColor);	
		remoteViews.setTextColor(R.id.w_cond_s, secondaryTextColor);	
		remoteViews.setTextColor(R.id.w_temp_s, secondaryTextColor);	
		remoteViews.setTextColor(R.id.w_low_high_s, secondaryTextColor);	

	}

	/**
	 * super.onReceive dispatches the standard widget broadcasts, so an update broadcast also
	 * reaches onUpdate before the posted redraw below.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		initHelpers();

		// Both a widget update and a device unlock redraw every instance of this widget.
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
				intent.getAction().equals(Intent.ACTION_USER_PRESENT))	{

			// With no locations saved, an update also sends the app's enforce-update broadcast;
			// unlocking does not.
			if ( Prefs.getPrefInt("location_count") == 0 && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))  // if no locations are added to the list yet
			{
				Intent intent1 = new Intent(AppUtils.enforceWidgetUpdateAction);
				context.sendBroadcast(intent1);
			}

			handler.post(new Runnable() {
				@Override 
				public void run() {

					try {
						ComponentName watchWidget = new ComponentName(context, WidgetWeather2x1.class);

						AppWidgetManager  appWidgetManager  = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
						// No placed instances means there is nothing to draw.
						if(appWidgetIds.length==0) {
							return;
						}

						// we have at least one instance of this widget
						updateWidgets(context, appWidgetManager, appWidgetIds);
					} catch(Exception e) {
					}
				}

			});

		} 

		// The app's wake-up broadcast redraws every instance the same way.
		if (intent.getAction().equals( AppUtils.wakeupAction )) {

			handler.post(new Runnable() {
				@Override 
				public void run() {

					try {

						ComponentName watchWidget = new ComponentName(context, WidgetWeather2x1.class);

						AppWidgetManager  appWidgetManager  = AppWidgetManager.getInstance(context);
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
						if(appWidgetIds.length == 0) {
							return;
						}
						
						updateWidgets(context, appWidgetManager, appWidgetIds);

					} catch(Exception e) {
					}
				}

			});

		} 

		// Sent by a tap on the city name when the location count is not 1. The widget's stored
		// index is advanced before all instances are redrawn.
		if (intent.getAction().equals( AppUtils.rotateCityAction)) {
			if(intent.hasExtra("appWidgetId")) {

				// A missing id falls back to 0, but hasExtra above already requires the extra.
				final int widgetId = intent.getIntExtra("appWidgetId",0);

				handler.post(new Runnable() {
					@Override 
					public void run() {

						// rotate cities

						TimeRange mRec = locationStore.getWidgetInstance(widgetId);

						int mCount = Prefs.getPrefInt("location_count"); 

						if (mRec != null) { // if widget exists in the database								
							int mIndex = mRec.endMinutes; // retrieve location index (stored in endMinutes)
							// Wraps around at the end of the list: with 3 locations, index 1
							// becomes 2 and index 2 becomes 0.
							mRec.endMinutes = mIndex >= mCount-1 ? 0 : mIndex+1;
							WeatherRepository.updateWidgetInstance(mRec);
						} else{

							// store new entry
							mRec = new TimeRange();
							// A widget without a record was showing index 0, so the first tap
							// moves it to 1.
							mRec.endMinutes =  1; 
							mRec.startMinutes = widgetId; // to store the app Id
							WeatherRepository.createWidgetInstance(mRec);
						}

						// All instances are redrawn, not just the tapped one, and each reads its
						// own stored index.
						try {
							ComponentName watchWidget = new ComponentName(context, WidgetWeather2x1.class);

							AppWidgetManager  appWidgetManager  = AppWidgetManager.getInstance(context);
							int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
							if(appWidgetIds.length == 0) {
								return;
							}

							// we have at least one instance of this widget
							updateWidgets(context, appWidgetManager, appWidgetIds);

						}catch(Exception e) {
						}

					}

				});
			}

		} 

	}

	/**
	 * Called for system update requests with only the ids that need drawing; errors are swallowed
	 * so super still runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			updateWidgets(context, appWidgetManager, appWidgetIds);
		}catch(Exception e) {
		}

		// call the super at the end
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
