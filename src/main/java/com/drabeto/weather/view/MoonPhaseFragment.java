/*
 * Shows a moon-phase page for one saved location: today's phase, age and illumination, plus the
 * phase, icon and illumination for forecast days 1 to 5. onCreate restores the page index and
 * registers a receiver for clock and time-zone changes. onCreateView loads the location and its
 * daily forecasts from WeatherRepository, inflates a light or dark layout depending on the theme,
 * and calls fillControlsMoonPhase. updateLocalTime picks the time zone, writes the local clock and
 * returns that zone, so the moon calculations use the same zone as the clock. The receiver reads
 * rootView and weatherData, which onCreateView sets, and keeps refreshing the clock until
 * onDestroy unregisters it.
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
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.TypefaceHelper;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.DailyForecast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Create instances through newInstance so pageIndex is set; an instance that the system recreates
 * gets its index back from the saved bundle in onCreate, or falls back to 0 when no bundle exists.
 */
public final class MoonPhaseFragment extends Fragment { 		
	
	/**
	 * Static, so one value is shared by every instance; each newInstance call overwrites it for
	 * all pages, and it gates the scale animation in fillControlsMoonPhase.
	 */
	private static boolean animationPlayed = false;
	private Prefs settings=Prefs.getInstance();
	private ResourceLookup formatter = new ResourceLookup();
	/**
	 * Position of the location in WeatherRepository; page 0 is the only page that can show the
	 * my-location marker and the only one whose clock always uses the device time zone.
	 */
	private int pageIndex;
	/**
	 * Set in onCreateView and read by the time receiver; while it is null each broadcast is
	 * ignored.
	 */
	com.drabeto.weather.model.CityWeather weatherData;
	/**
	 * Cleared at the start of every onCreateView, so if loading or inflation throws, that method
	 * returns null and the receiver skips its update.
	 */
	View rootView = null;
	private BroadcastReceiver timeTickReceiver;
	TextView localTimeView=null;
	 
	/**
	 * The index is stored in a field, not in arguments, so it survives recreation only through
	 * onSaveInstanceState. Passing true for play suppresses the scale animation, because the
	 * animation runs only while the shared flag is false.
	 */
	public static final MoonPhaseFragment newInstance(int index, boolean play) {
		MoonPhaseFragment f = new MoonPhaseFragment();		
		f.pageIndex = index;
        animationPlayed = play;        
        return f;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// The key must match the one written in onSaveInstanceState, or a recreated page shows
		// location 0.
		if (savedInstanceState != null && savedInstanceState.containsKey("AWFragment:Index")) {
        	pageIndex = savedInstanceState.getInt("AWFragment:Index");
        }		
		try {			
			
            // The null check keeps one receiver object per instance, while the registration below
            // runs on each onCreate.
            if(timeTickReceiver==null)
            {
            	// Refreshes the local time label whenever the clock or time zone changes
            	timeTickReceiver = new BroadcastReceiver(){

        			@Override
        			public void onReceive(Context context, Intent intent) 
        			{
        				try {
        					// Before onCreateView has run, or after it failed, these are null and
        					// the tick does nothing.
        					if(rootView!=null && weatherData!=null)
							{
	        					// The label is looked up again on each broadcast, so it follows
	        					// whatever view rootView currently holds.
	        					localTimeView=(TextView) rootView.findViewById(R.id.localTime);
	        					updateLocalTime(localTimeView,weatherData);	
							}
						}
        				catch (Exception ex) {
						}
        			}
        		};
            }                        
            // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered
            // in code, which is why the receiver is registered here with the activity and not
            // declared statically.
            IntentFilter filter = new IntentFilter();
    		filter.addAction(Intent.ACTION_TIME_TICK);
    		filter.addAction(Intent.ACTION_TIME_CHANGED);
    		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    		getActivity().registerReceiver(timeTickReceiver, filter);
        }
		catch (Exception ex) {
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = null;

		try {			
			// Both lookups go through pageIndex; if the location is missing, reading
			// weatherData.id throws and the method returns null.
			WeatherRepository weatherRepo=new WeatherRepository();		
			weatherData =weatherRepo.getLocationByIndex(pageIndex);
			List<DailyForecast> dailyForecasts = weatherRepo.getDayForecasts(weatherData.id);
			// Any theme value other than exactly "light" selects the dark layout, which also
			// applies the Roboto-Light typeface to everything under TopView.
			if(Prefs.getTheme().equals("light"))
			{
				rootView = inflater.inflate(R.layout.moon_phase, container, false);
			}
			else
			{
				rootView = inflater.inflate(R.layout.moon_phase_dark, container, false);
				View mainView = rootView.findViewById(R.id.TopView);
				TypefaceHelper.applyTypefaceToViews(getActivity(), mainView, "Roboto-Light.ttf");
			}
	        fillControlsMoonPhase(weatherData, dailyForecasts);
		}
		catch (Exception ex) {
		}
				
	 	return rootView;
	}
	
	/**
	 * Looks up every view first, then returns early when weatherData is null, which leaves the
	 * layout's default content. Two inner try blocks let the day labels and the per-day moon data
	 * fail independently without skipping the animation step; any other failure is logged under
	 * this method's name.
	 */
	private void fillControlsMoonPhase(com.drabeto.weather.model.CityWeather weatherData, List<DailyForecast> dailyForecasts) 
    {
    	try {				
    			ImageView moonIcon;
    			ImageView imgMyLocation;
	        	TextView txtWeatherAdd;	        	
	        	TextView txtWeatherDateCon;
	        	
	        	TextView txtWeatherMoonAge;	        	
	        	TextView txtWeatherDate;
	        	TextView txtPercentage;
	        				        	
	        	TextView lblDay1,lblDay2,lblDay3,lblDay4,lblDay5;
	        	ImageView img1,img2,img3,img4,img5;
	        	TextView txtPer1,txtPer2,txtPer3,txtPer4,txtPer5;
	        	TextView txtMoon1,txtMoon2,txtMoon3,txtMoon4,txtMoon5;  
	        	
	        	moonIcon=(ImageView) rootView.findViewById(R.id.moon_icon);
	        	imgMyLocation=(ImageView) rootView.findViewById(R.id.my_loc_img);
	        	txtWeatherAdd=(TextView) rootView.findViewById(R.id.weather_address);	        	
	        	txtWeatherDateCon=(TextView) rootView.findViewById(R.id.moon_phase_name);	        	
	        	TextView txtWeatherDateConBottom=(TextView) rootView.findViewById(R.id.dateTime);
	        	TextView txtLocalTime=(TextView) rootView.findViewById(R.id.localTime);
	        	txtWeatherMoonAge=(TextView) rootView.findViewById(R.id.moon_age);	        	
	        	txtWeatherDate=(TextView) rootView.findViewById(R.id.percentage);
	        	// Both names point to the same percentage view.
	        	txtPercentage=txtWeatherDate;
	        	
	        	lblDay1=(TextView) rootView.findViewById(R.id.day1);
	        	lblDay2=(TextView) rootView.findViewById(R.id.day2);	        	
	        	lblDay3=(TextView) rootView.findViewById(R.id.day3);
	        	lblDay4=(TextView) rootView.findViewById(R.id.day4);	        	
	        	lblDay5=(TextView) rootView.findViewById(R.id.day5);
	        	
	        	img1=(ImageView) rootView.findViewById(R.id.image_day1);
	        	img2=(ImageView) rootView.findViewById(R.id.image_day2);
	        	img3=(ImageView) rootView.findViewById(R.id.image_day3);
	        	img4=(ImageView) rootView.findViewById(R.id.image_day4);
	        	img5=(ImageView) rootView.findViewById(R.id.image_day5);
	        	
	        	txtPer1=(TextView) rootView.findViewById(R.id.precent_day1);
	        	txtPer2=(TextView) rootView.findViewById(R.id.precent_day2);	        	
	        	txtPer3=(TextView) rootView.findViewById(R.id.precent_day3);
	        	txtPer4=(TextView) rootView.findViewById(R.id.precent_day4);	        	
	        	txtPer5=(TextView) rootView.findViewById(R.id.precent_day5);

	        	txtMoon1=(TextView) rootView.findViewById(R.id.phase_day1);
	        	txtMoon2=(TextView) rootView.findViewById(R.id.phase_day2);	        	
	        	txtMoon3=(TextView) rootView.findViewById(R.id.phase_day3);
	        	txtMoon4=(TextView) rootView.findViewById(R.id.phase_day4);	        	
	        	txtMoon5=(TextView) rootView.findViewById(R.id.phase_day5);
	        	
	        	 if (weatherData == null) return;	                            	
	        // The marker shows only on the first page, and only when the my-location preference is
	        // on.
	        if(Prefs.shouldGetMyLocation() && pageIndex==0)
        	{
        		imgMyLocation.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		imgMyLocation.setVisibility(View.GONE);
        	}        	        	
        	        
           	txtWeatherAdd.setText(weatherData.detailedAddress);	            	
        	// lastUpdate must match yyyy/MM/dd HH:mm. It is shown in the device zone as month and
        	// day, then the time, after the strDateCon label.
        	Date dt=TimeFormatter.parseDate(weatherData.lastUpdate, "yyyy/MM/dd HH:mm");
			String strAddress=TimeFormatter.formatDateWithZone(dt, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero());
			strAddress=strAddress+" "+TimeFormatter.formatTime(dt, Prefs.shouldRemoveHourZero());	    						
			String strMoon = getResources().getString(R.string.strDateCon);
            txtWeatherDateConBottom.setText(strMoon+" "+strAddress);
            
            // The zone returned here is the one the clock shows, and it is reused for today's
            // phase and for every forecast day, so all moon data match the displayed local time.
            TimeZone timeZone = updateLocalTime(txtLocalTime, weatherData);
            
            ///////////////////////////////////////////////
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(timeZone);       
            // Today's phase is computed from the current instant, with the calendar fields read in
            // the location's zone.
            MoonInfo pinfo = new MoonInfo(cal);
            txtWeatherDateCon.setText(pinfo.moonPhaseName());
	        moonIcon.setImageResource((int) pinfo.moonPhaseIconId());	        
	        txtWeatherMoonAge.setText(pinfo.moonAge());    	
	        // The result is the illumination label, a space, then the percentage followed by a
	        // percent sign.
	        txtPercentage.setText(getString(R.string.illumination)+" "+String.valueOf(pinfo.illuminationPercent()+"%"));	        
            ///////////////////////////////////////////////
            	
	        
	        if(dailyForecasts.size()>0)
	        {
	        	// Reads list entries 1 to 5, so entry 0 is never shown here; with fewer than six
	        	// entries an index error stops the loop partway and leaves the remaining labels
	        	// unchanged.
	        	try
	        	{
	        		// The lowercased English day name is the lookup key, and the localized result
	        		// is shown in upper case.
	        		lblDay1.setText(ResourceLookup.getLocalizedString(dailyForecasts.get(1).dayName.toLowerCase()).toUpperCase());
	        		lblDay2.setText(ResourceLookup.getLocalizedString(dailyForecasts.get(2).dayName.toLowerCase()).toUpperCase());		
	        		lblDay3.setText(ResourceLookup.getLocalizedString(dailyForecasts.get(3).dayName.toLowerCase()).toUpperCase());		
	        		lblDay4.setText(ResourceLookup.getLocalizedString(dailyForecasts.get(4).dayName.toLowerCase()).toUpperCase());		
	        		lblDay5.setText(ResourceLookup.getLocalizedString(dailyForecasts.get(5).dayName.toLowerCase()).toUpperCase());	        		
	            }
	            catch (Exception ex) {
				}
	        	try
	        	{	        		
		        	// Each date must match yyyy-MM-dd. setTime fixes the instant first, so the
		        	// later setTimeZone changes only how the calendar fields are read, not the
		        	// moment MoonInfo receives.
		        	Date dtMoon=TimeFormatter.parseDate(dailyForecasts.get(1).date, "yyyy-MM-dd");
		        	Calendar dtCal=Calendar.getInstance();
		        	dtCal.setTime(dtMoon);
		        	dtCal.setTimeZone(timeZone);
		        	MoonInfo pinfo1 = new MoonInfo(dtCal);
		        	String strMoonPhaseName=pinfo1.moonPhaseName();
		        	int iPhaseIcon=(int) pinfo1.moonPhaseIconId();
		        	String strIllumination=String.valueOf(pinfo1.illuminationPercent()+"%");  
		        	
		        	
		        	img1.setImageResource(iPhaseIcon);
		        	txtPer1.setText(strIllumination);
		        	txtMoon1.setText(strMoonPhaseName);
		        	
		        	//Day 2
		        	dtMoon=TimeFormatter.parseDate(dailyForecasts.get(2).date, "yyyy-MM-dd");
		        	// Days 2 to 5 repeat the day 1 steps with their own list entry; a failure at
		        	// any day leaves that day and the later days unfilled.
		        	dtCal=Calendar.getInstance();
		        	dtCal.setTime(dtMoon);
		        	dtCal.setTimeZone(timeZone);
		        	MoonInfo pinfoDay2 = new MoonInfo(dtCal);
		        	strMoonPhaseName=pinfoDay2.moonPhaseName();
		        	iPhaseIcon=(int) pinfoDay2.moonPhaseIconId();
		        	strIllumination=String.valueOf(pinfoDay2.illuminationPercent()+"%");  
		        	img2.setImageResource(iPhaseIcon);
		        	txtPer2.setText(strIllumination);
		        	txtMoon2.setText(strMoonPhaseName);
		        	
		        	//Day 3
		        	dtMoon=TimeFormatter.parseDate(dailyForecasts.get(3).date, "yyyy-MM-dd");
		        	dtCal=Calendar.getInstance();
		        	dtCal.setTime(dtMoon);
		        	dtCal.setTimeZone(timeZone);
		        	MoonInfo pinfoDay3 = new MoonInfo(dtCal);
		        	strMoonPhaseName=pinfoDay3.moonPhaseName();
		        	iPhaseIcon=(int) pinfoDay3.moonPhaseIconId();
		        	strIllumination=String.valueOf(pinfoDay3.illuminationPercent()+"%");  
		        	img3.setImageResource(iPhaseIcon);
		        	txtPer3.setText(strIllumination);
		        	txtMoon3.setText(strMoonPhaseName);
		        	
		        	//Day 4
		        	dtMoon=TimeFormatter.parseDate(dailyForecasts.get(4).date, "yyyy-MM-dd");
		        	dtCal=Calendar.getInstance();
		        	dtCal.setTime(dtMoon);
		        	dtCal.setTimeZone(timeZone);
		        	MoonInfo pinfoDay4 = new MoonInfo(dtCal);
		        	strMoonPhaseName=pinfoDay4.moonPhaseName();
		        	iPhaseIcon=(int) pinfoDay4.moonPhaseIconId();
		        	strIllumination=String.valueOf(pinfoDay4.illuminationPercent()+"%");  
		        	img4.setImageResource(iPhaseIcon);
		        	txtPer4.setText(strIllumination);
		        	txtMoon4.setText(strMoonPhaseName);
		        	
		        	//Day 5
		        	dtMoon=TimeFormatter.parseDate(dailyForecasts.get(5).date, "yyyy-MM-dd");
		        	dtCal=Calendar.getInstance();
		        	dtCal.setTime(dtMoon);
		        	dtCal.setTimeZone(timeZone);
		        	MoonInfo pinfoDay5 = new MoonInfo(dtCal);
		        	strMoonPhaseName=pinfoDay5.moonPhaseName();
		        	iPhaseIcon=(int) pinfoDay5.moonPhaseIconId();
		        	strIllumination=String.valueOf(pinfoDay5.illuminationPercent()+"%");  
		        	img5.setImageResource(iPhaseIcon);
		        	txtPer5.setText(strIllumination);
		        	txtMoon5.setText(strMoonPhaseName);			        				        	
				}
	        	catch (Exception ex) {
				}
	        }
	        	        	        	        	            	
            // A separate Animation is loaded for each view, so the six icons each run their own
            // copy.
            if(Prefs.shouldAllowAnimation() && !animationPlayed) 
            {
                moonIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.scale));
                img1.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.scale));
                img2.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.scale));
                img3.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.scale));
                img4.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.scale));
                img5.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.scale));
            }        
        }
        catch (Exception ex)
        {
            Log.e("fillControlsMoonPhase",ex.getMessage(), ex);
        }
    }

	@Override
	public final void onDestroy() {
				
		try
        {
			// Unregistering here matches the registration in onCreate; if the activity is already
			// gone or the receiver was never registered, the exception is swallowed.
			if(timeTickReceiver!=null)
			{
				getActivity().unregisterReceiver(timeTickReceiver);
			}
        }
        catch (Exception e) {
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public final void onSaveInstanceState(Bundle outState) 
	{
		// This key is read back in onCreate to restore the page after recreation.
		outState.putInt("AWFragment:Index", pageIndex);
        super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns the device default zone unless both arguments are non-null and the page index is
	 * above 0; in that case the zone is built from the location's current raw and DST offsets. On
	 * each call, including every broadcast, the label gets the digital typeface and then the
	 * current time formatted in the chosen zone.
	 */
	private TimeZone updateLocalTime(TextView localTimeView,com.drabeto.weather.model.CityWeather weatherData)
	{
		TimeZone timeZone=TimeZone.getDefault();
		if(localTimeView!=null && weatherData!=null)
		{
			TypefaceHelper.setViewTypeface(localTimeView, TypefaceHelper.getTypeface("Digital_Font.ttf"));
			if(pageIndex>0)
			{	
				timeZone=TimeZoneUtils.getTimeZone(weatherData.weather.current.rawOffset,weatherData.weather.current.dstOffset);
			}
			localTimeView.setText(TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(),timeZone));
		}
		return timeZone;
	}
	
}
