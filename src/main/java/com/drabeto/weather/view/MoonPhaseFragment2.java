/*
 * Shows the moon phase for one stored location, chosen by index. onCreate registers a broadcast
 * receiver for clock ticks and for time and time-zone changes, and that receiver redraws a
 * local-time clock. onCreateView loads the location and its daily forecasts from WeatherDatabase,
 * inflates a layout chosen by theme, and fills in today's phase, icon, age and illumination, plus
 * five forecast days. The shared static updateLocalTime derives the location's time zone from its
 * offsets and writes the clock, and its zone feeds every MoonInfo calculation. The index goes
 * through the saved-state bundle, and onDestroy unregisters the receiver.
 */
package com.drabeto.weather.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.TypefaceHelper;
import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class MoonPhaseFragment2 extends Fragment {
	
    /**
     * Position of the location passed to WeatherDatabase.getLocationByIndex; it is kept across
     * recreation under the "AnonyAWFragment:Index" bundle key.
     */
    private int index; 
    /**
     * Static, so all instances share it; each newInstance call overwrites it, and the most recent
     * value applies to every fragment that builds its view afterwards.
     */
    private static boolean skipAnimation; 
	private Prefs settings = Prefs.getInstance();
	/**
	 * Set in onCreateView and read by the time receiver; it stays null until a view is built, or
	 * when the index matches no location, and the receiver then does nothing.
	 */
	CityWeather weatherData;
	private ResourceLookup translator = new ResourceLookup();
	
    /**
     * The index is written straight to the field, not to a Bundle, so after the system recreates
     * the fragment it comes back only through the saved-state key read in onCreate.
     */
    public static MoonPhaseFragment2 newInstance(int index, boolean skipAnimation){
        MoonPhaseFragment2 myFragment = new MoonPhaseFragment2();
        myFragment.index=index;
        MoonPhaseFragment2.skipAnimation = skipAnimation;
        return myFragment;
    }
	
    @Override public final void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	// Restore last state for index
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("AnonyAWFragment:Index")))
		    index = savedInstanceState.getInt("AnonyAWFragment:Index");
		
    	// Register for time changed notifications
		try {
	    	// The null check means one receiver object per fragment instance, which is the same
	    	// object onDestroy later unregisters.
	    	if (timeReceiver == null) {
	    		timeReceiver = new BroadcastReceiver() {

			        @Override
				    public void onReceive(Context context, Intent intent) {
			            try { 
			              // Broadcasts can arrive before onCreateView has run, or when no location
			              // was found; both cases return without touching views.
			              if (rootView == null || weatherData == null) return;
					    
		                    // The clock view is looked up again on each broadcast because rootView
		                    // is replaced every time onCreateView inflates a new layout.
		                    localTimeView = (TextView) rootView.findViewById(R.id.localTime);
				        updateLocalTime(localTimeView, weatherData);
	    		        } catch (Exception ex) {}
				    }
				};			
			}
	    	
		    IntentFilter filter = new IntentFilter();
		    // ACTION_TIME_TICK arrives once a minute, so the clock advances per minute; the other
		    // two actions cover manual clock changes and device zone changes.
		    filter.addAction(Intent.ACTION_TIME_TICK);
		    filter.addAction(Intent.ACTION_TIME_CHANGED);
		    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		    // If registration throws, the empty catch hides it and the clock is only drawn once,
		    // in onCreateView.
		    getActivity().registerReceiver(timeReceiver, filter);
	    	
        } catch (Exception ex) { }
    }
    
    private BroadcastReceiver timeReceiver;

    /**
     * Shared with the receiver, which reads the current layout through it.
     */
    View rootView = null;
    /**
     * Written only by the receiver; onCreateView declares its own local of the same name and does
     * not set this field.
     */
    TextView localTimeView = null;

    @Override
    public final View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            
            rootView = null;
            WeatherDatabase db = new WeatherDatabase();  
            weatherData = db.getLocationByIndex(index);
            // dayForecasts stays null when no location exists for the index; that branch is never
            // reached below because the location check comes first.
            List<DailyForecast> dayForecasts = (weatherData == null) ? null : db.getDayForecasts(weatherData.id);
            
            // Determine which layout to use
            if (Prefs.getTheme().equals("light")) {
            	rootView = inflater.inflate(R.layout.moon_phase, container, false);
            } else {
            	rootView = inflater.inflate(R.layout.moon_phase_dark, container, false);
            	
            	View topView = rootView.findViewById(R.id.TopView);
            	TypefaceHelper.applyTypefaceToViews(getActivity(), topView, "Roboto-Light.ttf");            	
            }

        // Find page controls
   	        try {
                         
                        // All lookups sit inside the outer try, so if an id is absent from the
                        // inflated layout the null view throws on first use; the failure is logged
                        // at the bottom and the view is returned part-filled.
                        ImageView imvMoonPhase = (ImageView)rootView.findViewById(R.id.moon_icon);
                        ImageView imvLocation = (ImageView)rootView.findViewById(R.id.my_loc_img);
                        TextView txtAddress = (TextView)rootView.findViewById(R.id.weather_address);
                        TextView txtMoonPhaseName = (TextView)rootView.findViewById(R.id.moon_phase_name);
                        TextView localTimeView = (TextView)rootView.findViewById(R.id.localTime);
                        TextView txtUpdateTime = (TextView)rootView.findViewById(R.id.dateTime); 
		
                        TextView txtMoonAge = (TextView)rootView.findViewById(R.id.moon_age);
                        TextView txtPercentage = (TextView)rootView.findViewById(R.id.percentage);
                        TextView txtDay1 = (TextView)rootView.findViewById(R.id.day1);
                        TextView txtDay2 = (TextView)rootView.findViewById(R.id.day2);
                        TextView txtDay3 = (TextView)rootView.findViewById(R.id.day3);
                        TextView txtDay4 = (TextView)rootView.findViewById(R.id.day4);
                        TextView txtDay5 = (TextView)rootView.findViewById(R.id.day5);
                        ImageView imgDay1 = (ImageView)rootView.findViewById(R.id.image_day1);
                        ImageView imgDay2 = (ImageView)rootView.findViewById(R.id.image_day2);
                        ImageView imgDay3 = (ImageView)rootView.findViewById(R.id.image_day3);
                        ImageView imgDay4 = (ImageView)rootView.findViewById(R.id.image_day4);
                        ImageView imgDay5 = (ImageView)rootView.findViewById(R.id.image_day5);
                        TextView txtPersentDay1 = (TextView)rootView.findViewById(R.id.precent_day1);
                        TextView txtPersentDay2 = (TextView)rootView.findViewById(R.id.precent_day2);
                        TextView txtPersentDay3 = (TextView)rootView.findViewById(R.id.precent_day3);
                        TextView txtPersentDay4 = (TextView)rootView.findViewById(R.id.precent_day4);
                        TextView txtPersentDay5 = (TextView)rootView.findViewById(R.id.precent_day5);
                        TextView txtMoonPhaseDay1 = (TextView)rootView.findViewById(R.id.phase_day1);
                        TextView txtMoonPhaseDay2 = (TextView)rootView.findViewById(R.id.phase_day2);
                        TextView txtMoonPhaseDay3 = (TextView)rootView.findViewById(R.id.phase_day3);
                        TextView txtMoonPhaseDay4 = (TextView)rootView.findViewById(R.id.phase_day4);
                        TextView txtMoonPhaseDay5 = (TextView)rootView.findViewById(R.id.phase_day5);
	
            CityWeather location = weatherData;
            if (location != null) {
                    // The my-location image is hidden whenever a stored location is shown.
                    imvLocation.setVisibility(View.GONE);
                    txtAddress.setText(location.detailedAddress);
				
                    // lastUpdate must be in "yyyy/MM/dd HH:mm" form; it is shown in the device's
                    // default zone as month and day followed by the time, after the strDateCon
                    // label.
                    Date date = TimeFormatter.parseDate(location.lastUpdate, "yyyy/MM/dd HH:mm");
                    String updateTime =  TimeFormatter.formatDateWithZone(date, "MMM dd ", TimeZone.getDefault(),Prefs.shouldRemoveHourZero()) + " "+
                                    TimeFormatter.formatTime(date, Prefs.shouldRemoveHourZero());
                    txtUpdateTime.setText(getString(R.string.strDateCon) + " " + updateTime);
                    
        			// One call both draws the clock and returns the location's zone, which is
        			// reused for today's and all five forecast MoonInfo calculations.
        			TimeZone tz = MoonPhaseFragment2.updateLocalTime(localTimeView, location);               						
					// getInstance holds the current instant; changing the zone keeps that instant
					// but makes the calendar fields show the location's local date, which MoonInfo
					// then uses.
					Calendar dateAtLocation = Calendar.getInstance();
					dateAtLocation.setTimeZone(tz);
					MoonInfo moonInfo = new MoonInfo(dateAtLocation);
					
					String moonPhase = moonInfo.moonPhaseName();
					int moonPhaseIconId = (int)moonInfo.moonPhaseIconId();					
					String moonAge = moonInfo.moonAge();
					// The "%" is concatenated before valueOf, so an illumination of 42 becomes
					// "42%", and the next line prefixes the illumination label.
					String moonPercentage = String.valueOf(moonInfo.illuminationPercent() + "%");
				
					moonPercentage = getString(R.string.illumination) + " " + moonPercentage;
			
					txtMoonPhaseName.setText(moonPhase);
					imvMoonPhase.setImageResource(moonPhaseIconId);
					txtMoonAge.setText(moonAge);
					txtPercentage.setText(moonPercentage);
	
					// Entries 1 to 5 fill the five day slots, and entry 0 is not shown here. With
					// fewer than six entries, get throws, and the rest of that try block is
					// skipped by its empty catch, leaving the remaining slots as inflated.
					if(dayForecasts.size() > 0)
					{
						try
						{
							// Day names are lowercased before the resource lookup and the
							// localized result is uppercased for display.
							txtDay1.setText(ResourceLookup.getLocalizedString(dayForecasts.get(1).dayName.toLowerCase()).toUpperCase());
							txtDay2.setText(ResourceLookup.getLocalizedString(dayForecasts.get(2).dayName.toLowerCase()).toUpperCase());
							txtDay3.setText(ResourceLookup.getLocalizedString(dayForecasts.get(3).dayName.toLowerCase()).toUpperCase());
							txtDay4.setText(ResourceLookup.getLocalizedString(dayForecasts.get(4).dayName.toLowerCase()).toUpperCase());
							txtDay5.setText(ResourceLookup.getLocalizedString(dayForecasts.get(5).dayName.toLowerCase()).toUpperCase());
						}
						catch(Exception e){}
						// A separate try keeps a failure in the day names from stopping the phase
						// icons and percentages, and the reverse.
						try
						{
							// Day 1...................................................................................................
							Date dt1 = TimeFormatter.parseDate(dayForecasts.get(1).date, "yyyy-MM-dd");
							Calendar dateAtLocation1 = Calendar.getInstance();
							// setTime keeps the parsed instant, and the following setTimeZone only
							// decides which local calendar fields MoonInfo reads for that day.
							dateAtLocation1.setTime(dt1);
							dateAtLocation1.setTimeZone(tz);
							MoonInfo moonInfo1 = new MoonInfo(dateAtLocation1);
												
							String moonPhaseDay1 = moonInfo1.moonPhaseName();
							int moonPhaseIconIdDay1 = (int)moonInfo1.moonPhaseIconId();					
							// Forecast days show the bare percentage, such as "42%", without the
							// illumination label used for today.
							String moonPercentageDay1 =String.valueOf(moonInfo1.illuminationPercent()+"%"); 		
							
							imgDay1.setImageResource(moonPhaseIconIdDay1);
							txtPersentDay1.setText(moonPercentageDay1);
							txtMoonPhaseDay1.setText(moonPhaseDay1);	
							
							// Day 2.........................................................................................
							Date dt2 = TimeFormatter.parseDate(dayForecasts.get(2).date, "yyyy-MM-dd");
							Calendar dateAtLocation2 = Calendar.getInstance();
							dateAtLocation2.setTime(dt2);
							dateAtLocation2.setTimeZone(tz);
							MoonInfo moonInfo2 = new MoonInfo(dateAtLocation2);
												
							String moonPhaseDay2 = moonInfo2.moonPhaseName();
							int moonPhaseIconIdDay2 = (int)moonInfo2.moonPhaseIconId();					
							String moonPercentageDay2 =String.valueOf(moonInfo2.illuminationPercent()+"%"); 		
										
							imgDay2.setImageResource(moonPhaseIconIdDay2);
							txtPersentDay2.setText(moonPercentageDay2);
							txtMoonPhaseDay2.setText(moonPhaseDay2);					 					
					
							// Day 3...............................................................................................
							Date dt3 = TimeFormatter.parseDate(dayForecasts.get(3).date, "yyyy-MM-dd");
							Calendar dateAtLocation3 = Calendar.getInstance();
							dateAtLocation3.setTime(dt3);
							dateAtLocation3.setTimeZone(tz);
							MoonInfo moonInfo3 = new MoonInfo(dateAtLocation3);
												
							String moonPhaseDay3 = moonInfo3.moonPhaseName();
							int moonPhaseIconIdDay3 = (int)moonInfo3.moonPhaseIconId();					
							String moonPercentageDay3 =String.valueOf(moonInfo3.illuminationPercent()+"%"); 		
								
							imgDay3.setImageResource(moonPhaseIconIdDay3);
							txtPersentDay3.setText(moonPercentageDay3);
								
							txtMoonPhaseDay3.setText(moonPhaseDay3);	
						
							//Day 4............................................................................................................
							Date dt4 = TimeFormatter.parseDate(dayForecasts.get(4).date, "yyyy-MM-dd");
							Calendar dateAtLocation4 = Calendar.getInstance();
							dateAtLocation4.setTime(dt4);
							dateAtLocation4.setTimeZone(tz);
							MoonInfo moonInfo4 = new MoonInfo(dateAtLocation4);
												
							String moonPhaseDay4 = moonInfo4.moonPhaseName();
							int moonPhaseIconIdDay4 = (int)moonInfo4.moonPhaseIconId();					
							String moonPercentageDay4 =String.valueOf(moonInfo4.illuminationPercent()+"%"); 		

							imgDay4.setImageResource(moonPhaseIconIdDay4);
							txtPersentDay4.setText(moonPercentageDay4);
							txtMoonPhaseDay4.setText(moonPhaseDay4);		
													
							//Day 5.............................................................................................................
							Date dt5 = TimeFormatter.parseDate(dayForecasts.get(5).date, "yyyy-MM-dd");
							Calendar dateAtLocation5 = Calendar.getInstance();
							dateAtLocation5.setTime(dt5);
							dateAtLocation5.setTimeZone(tz);
							MoonInfo moonInfo5 = new MoonInfo(dateAtLocation5);
												
							String moonPhaseDay5 = moonInfo5.moonPhaseName();
							int moonPhaseIconIdDay5 = (int)moonInfo5.moonPhaseIconId();					
							String moonPercentageDay5 =String.valueOf(moonInfo5.illuminationPercent()+"%"); 		

							imgDay5.setImageResource(moonPhaseIconIdDay5);
							txtPersentDay5.setText(moonPercentageDay5);
							txtMoonPhaseDay5.setText(moonPhaseDay5);		
						}
						catch(Exception e){}
					}
					
					// Animation runs only when the preference allows it and the shared static flag
					// is clear; each image loads its own animation instance.
					if (Prefs.shouldAllowAnimation() && !MoonPhaseFragment2.skipAnimation) {
						imvMoonPhase.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
						imgDay1.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
						imgDay2.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
						imgDay3.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
						imgDay4.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
						imgDay5.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));						
					}            
            }
            
        } catch (Exception ex) { 
        		// Every failure while filling views ends here under this tag, and rootView is
        		// still returned with whatever was already set.
        		Log.e("fillControlsMoonPhase", ex.getMessage(), ex); 
        }	
	   
        
        return rootView;
    }

	/**
	 * Static so that both the receiver and view setup can use it. When either argument is null it
	 * returns the device default zone and leaves the view untouched. Otherwise it builds the zone
	 * from the current weather's raw and DST offsets, applies the digital font and writes the
	 * current time in that zone.
	 */
	static TimeZone updateLocalTime(TextView txtLocalTime, CityWeather weatherData) {

        TimeZone timeZone = TimeZone.getDefault();
        if (txtLocalTime != null && weatherData != null) {

            TypefaceHelper.setViewTypeface(txtLocalTime, TypefaceHelper.getTypeface("Digital_Font.ttf"));
            timeZone = TimeZoneUtils.getTimeZone(weatherData.weather.current.rawOffset,weatherData.weather.current.dstOffset);
            txtLocalTime.setText(TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), timeZone));
        }
        return timeZone;
	}
	
    @Override public final void onDestroy() {

    	try { // Stop listening to time changed notifications
	    	// Only a created receiver is unregistered; if registration had failed,
	    	// unregisterReceiver throws IllegalArgumentException, which the empty catch absorbs.
	    	if (timeReceiver != null) 
	        	getActivity().unregisterReceiver(timeReceiver);
    	} catch (Exception ex) { }
	    
    	super.onDestroy();
    }
    
    // Remember last displayed fragment
    @Override
    public final void onSaveInstanceState(Bundle outState) {
    	
        super.onSaveInstanceState(outState);
        
        // This is the key onCreate reads back, so both places must change together.
        outState.putInt("AnonyAWFragment:Index", index);
    }

}
