/*
 * Turns one JSON forecast document into a WeatherInfo in three independent passes: current
 * conditions from object "c", daily entries from "s"/"ds", and hourly entries from the "tfs"
 * arrays nested in "f"/"ds". The constructor only stores its inputs, and all work happens in
 * parse. The current pass may create or fill in the Place and sets the time zone that the later
 * passes use to count past days and hours in pastDayCount and pastHourCount. Each pass has its own
 * try/catch, so a failure in one is logged and the others still run on the same result.
 */
package com.drabeto.weather.model;

import android.util.Log;

import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.SunTimes;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneFetcher;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherMath;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ForecastParser {
	private Prefs settings;
	/**
	 * Replaced with a fresh WeatherInfo at the start of every parse call.
	 */
	private WeatherInfo result = null;
	private String json = "";
	
	/**
	 * Starts as the device zone; the current-conditions pass may change its raw offset, and the
	 * daily and hourly passes compare against "now" in this zone.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	/**
	 * Incremented once per hourly entry whose time is before now in timeZone, and never reset
	 * here, so calling parse twice adds to the earlier count.
	 */
	public int pastHourCount = 0;
	/**
	 * Incremented once per daily entry whose date is before today in timeZone, and likewise never
	 * reset by parse.
	 */
	public int pastDayCount = 0;
	/**
	 * When true, offsets come from the device zone instead of the provider's "tz" value.
	 */
	private boolean useDeviceTimeZone = false;
	private Date hourDate;
	private Date currentDate;
	
	/**
	 * Either the caller's place or, when that is null and "ln" is usable, a Place created during
	 * parse.
	 */
	public com.drabeto.weather.model.Place location;
	/**
	 * Set only when parse creates the Place, and it gates copying station data from "url" into it.
	 */
	private boolean createdLocation = false;
	private String windText = "";
	private String dailyWindText = "";
	/**
	 * Holds the current temperature after the current pass so the apparent-temperature step can
	 * use it; the daily and hourly loops then reuse it as scratch.
	 */
	private float temperature = 0f;
	private float dewPoint = 0f;
	private float feelsLike = 0f;
	private float windSpeed;
	private float humidity;
	
	/**
	 * Stores the JSON, location and zone flag without parsing; call parse afterwards to get the
	 * result.
	 */
	public ForecastParser(String jsonForecast, com.drabeto.weather.model.Place currentLocation, boolean useDeviceTimeZone) {
		if (settings == null)
			settings = Prefs.getInstance();
		
		json = jsonForecast;
		location = currentLocation;
		this.useDeviceTimeZone = useDeviceTimeZone;
	}
	
	/**
	 * Returns null only when the current object yields neither a "wx" code nor an "f" temperature;
	 * otherwise it returns the result, even if some sections failed and were left empty.
	 */
	public WeatherInfo parse() {		
		result = new WeatherInfo();
		
		String stationUrl = "";
		String location_desc = "";
		String currentCode = "";
		String currentConditions = "";
		String currentTemp = "";
		String currentFeelsLike = "";
		String currentHumidity = "";
		String currentWind = "";
		String currentWindD = "";
		String currentPressure = "";
		String currentDew = "";
		String currentVisibility = "";
		String currentUV = "";
		String sunrise = "";
		String sunset = "";
		String rawOffset = "";
		JSONObject root = null;
		JSONObject p = null;
						
		// current weather
		try {
			// If this parse throws, root stays null, the catch logs it, and the daily and hourly
			// passes fail in their own catches.
			root = new JSONObject(json);
			p = root.getJSONObject("c");
			
			if (p == null)
				return null;
			
			// location
			try { location_desc = p.getString("ln"); } catch(Exception e) {}	
			try { stationUrl = p.getString("url"); } catch(Exception e) {}	
			try { currentCode = p.getString("wx"); } catch(Exception e) {}	    	
			try { currentConditions = p.getString("wxd"); } catch(Exception e) {}
			try { currentTemp = p.getString("f"); } catch(Exception e) {}
			
			// nothing usable without a condition code or a temperature
			if (currentCode.equals("") && currentTemp.equals(""))
				return null;
			
			try { currentFeelsLike = p.getString("flf"); } catch(Exception e) {}
			// Keeps only the integer part, so "65.0" becomes "65"; the same truncated value feeds
			// the apparent-temperature step below.
			try { currentHumidity = p.getString("h").split("\\.")[0]; } catch(Exception e) {}
			try { currentWind = p.getString("ws"); } catch(Exception e) {}
			try { currentWindD = p.getString("wd"); } catch(Exception e) {}
			try { currentPressure = p.getString("ap"); } catch(Exception e) {}		    	
			try { currentDew = p.getString("dw"); } catch(Exception e) {}
			try { currentVisibility = p.getString("v"); } catch(Exception e) {}
			
			// Provider sunrise and sunset come as times only, so they are prefixed with this date,
			// e.g. "06:12" becomes the date followed by "T06:12".
			String today = TimeFormatter.formatDate(new Date(), "yyyy-MM-dd");
			
			try { 
				sunrise = p.getString("sr"); 
				if (sunrise != null && !sunrise.equals(""))
					sunrise = today + "T" + sunrise;	
			} catch(Exception e) {}
			
			try { 
				sunset = p.getString("ss");
				if (sunset != null && !sunset.equals(""))
					sunset = today + "T" + sunset;	
			} catch(Exception e) {}
			
			try { rawOffset = p.getString("tz"); } catch(Exception e) {}
			try { currentUV = p.getString("uv").split("\\.")[0]; } catch(Exception e) {}    		
			
			// "-999" is the provider's missing-value marker here and in the checks below.
			if (!location_desc.equals("") && !location_desc.equals("-999")) {
				if (location == null) {
					location = new Place();
					createdLocation = true;
				}
				
				// An existing summary is kept; otherwise it is the text before the first comma,
				// e.g. "Springfield, IL" gives "Springfield".
				if (location.summary == null || location.summary.equals("")) {
					location.summary = location_desc.split(",")[0];
					location.description = location_desc;
				}
			}
			
			// Offset handling and sun times run only when the provider sends a usable "tz".
			// Without it, result.current.sunrise/sunset stay unset even if "sr"/"ss" were present,
			// and timeZone stays the device's zone, which the past-day and past-hour checks use.
			if (rawOffset.equals("") == false && !rawOffset.equals("-999") && !rawOffset.toLowerCase().equals("nan")) {    			
				// Resets to the device zone before any branch below adjusts its raw offset.
				timeZone = TimeZone.getDefault();
				
				// get timezone info 			
				if (useDeviceTimeZone) {
					// Fractional hours are kept, so a 5.5-hour raw offset yields 5.5.
					Date now = new Date();
					float rawTimeZone = (float) timeZone.getRawOffset() / TimeZoneUtils.HOUR_MILLIS;
					int currentOffset = timeZone.getOffset(now.getTime());
					
					result.current.rawOffset = String.valueOf(rawTimeZone);
					result.current.dstOffset = String.valueOf((currentOffset - timeZone.getRawOffset()) / TimeZoneUtils.HOUR_MILLIS);	
					// SunTimes receives the raw offset plus any DST in effect now, in hours, e.g.
					// 1 + 1 gives "2.0".
					rawOffset = String.valueOf((float) currentOffset / TimeZoneUtils.HOUR_MILLIS); 
				}
				else if (rawOffset != null && !rawOffset.trim().equals("") && rawOffset.contains(":") == false) {
					rawOffset = rawOffset.replace("UTC ", "").replace("UTC", "").replace("GMT ", "").replace("GMT", "");
					rawOffset = rawOffset.replace("+0", "").replace("+", "").replace("-0", "-");
					
					float f = 0f;
					try {
						f = Float.parseFloat(rawOffset);
					} catch (NumberFormatException nfe) {
					}
					
					// The parsed hours are scaled by HOUR_MILLIS for setRawOffset, and DST is
					// recorded as "0" because only a fixed offset was given.
					int rawTimeZone = (int) (f * TimeZoneUtils.HOUR_MILLIS);				
					
					timeZone.setRawOffset(rawTimeZone);
					rawOffset = String.valueOf(f);		    				
					
					result.current.rawOffset = rawOffset;
					result.current.dstOffset = "0";			   
				}
				else if (rawOffset != null && !rawOffset.trim().equals("") && rawOffset.contains(":")) {
					rawOffset = rawOffset.replace("UTC ", "").replace("UTC", "").replace("GMT ", "").replace("GMT", "");
					
					float f = TimeZoneUtils.parseHourOffset(rawOffset);
					
					int rawTimeZone = (int) (f * TimeZoneUtils.HOUR_MILLIS);			
					timeZone.setRawOffset(rawTimeZone);
					rawOffset = String.valueOf(f);		    				
					
					result.current.rawOffset = rawOffset;
					result.current.dstOffset = "0";
				}
				else {
					TimeZoneFetcher helper = new TimeZoneFetcher();
				
					TimeZoneInfo tzRes = helper.fetchTimeZone(location);
				
					if (tzRes != null) {
					// SunTimes gets raw plus DST, e.g. raw -5 and DST 1 give -4; if the lookup
					// returns null, rawOffset keeps its blank value.
					rawOffset = String.valueOf(tzRes.rawOffset + tzRes.dstOffset);
				
					int rawTimeZone = (int) (tzRes.rawOffset * TimeZoneUtils.HOUR_MILLIS + tzRes.dstOffset * TimeZoneUtils.HOUR_MILLIS);		    				
					
					timeZone.setRawOffset(rawTimeZone);
									
						result.current.rawOffset = String.valueOf(tzRes.rawOffset);
						result.current.dstOffset = String.valueOf(tzRes.dstOffset);		    									
					}
				}
				
				// Sun times are first computed from the location and offset, then replaced below
				// by the provider's own values when "sr" or "ss" was present.
				SunTimes sunTimes = new SunTimes();
				result.current.sunrise = TimeFormatter.formatDate(sunTimes.getSunrise(location, rawOffset, new Date()), "yyyy-MM-dd HH:mm:ss");
				result.current.sunrise = result.current.sunrise.replace(" ", "T");
				
				result.current.sunset = TimeFormatter.formatDate(sunTimes.getSunset(location, rawOffset, new Date()), "yyyy-MM-dd HH:mm:ss");
				result.current.sunset = result.current.sunset.replace(" ", "T");
				
				// Use the provider's sunrise/sunset data if available
				if (!sunrise.equals(""))
					result.current.sunrise = sunrise;
				
				if (!sunset.equals(""))
					result.current.sunset = sunset;		    			
			}
			// Fahrenheit is rounded first, and Celsius is converted from that rounded value, so
			// 71.6 becomes 72 and then fahrenheitToCelsius(72).
			try {		
				if (!currentTemp.equals("") && !currentTemp.toLowerCase().equals("nan") && !currentTemp.equals("-999")) {
					temperature = Float.parseFloat(currentTemp);
					result.current.tempF = String.valueOf(Math.round(temperature));
					result.current.tempC = String.valueOf(WeatherMath.fahrenheitToCelsius(Math.round(temperature)));
				}
			} catch (Exception e) {}
			
			// The raw provider code is kept as imageCode, and the mapped code for the configured
			// provider becomes the condition.
			if (!currentCode.equals("") && !currentCode.equals("-999") && !currentCode.toLowerCase().equals("nan")) {
				result.current.imageCode = currentCode;
				String iconCode = WeatherIconMapper.mapProviderCode(result.current.imageCode, Prefs.getWeatherProvider());
				result.current.condition = iconCode;
			}
			
			// These keyword checks run in order and the last match wins, so "Sand Storm" first
			// sets 501 and then 506; they override any mapped code.
			if (currentConditions.toLowerCase().contains("dust")) {
				result.current.imageCode = "500";
				result.current.condition = "dust";
			}
			
			if (currentConditions.toLowerCase().contains("sand")) {
				result.current.imageCode = "501";
				result.current.condition = "sand";
			}
			
			if (currentConditions.toLowerCase().contains("smoke")) {
				result.current.imageCode = "502";
				result.current.condition = "smoke";
			}
			
			if (currentConditions.toLowerCase().contains("haze")) {
				result.current.imageCode = "503";
				result.current.condition = "haze";
			}
			
			if (currentConditions.toLowerCase().contains("hail")) {
				result.current.imageCode = "504";
				result.current.condition = "hail";
			}
			
			if (currentConditions.toLowerCase().contains("icy")) {
				result.current.imageCode = "505";
				result.current.condition = "icy";
			}
			
			if (currentConditions.toLowerCase().contains("sand storm")) {
				result.current.imageCode = "506";
				result.current.condition = "sand_storm";
			}
			
			// The speed is rounded, and " mph " plus direction is added only when a valid
			// direction exists, so "12.4" with "NW" gives "12 mph NW" and without a direction just
			// "12".
			try {
				if (!currentWind.equals("") && !currentWind.toLowerCase().equals("nan") && !currentWind.equals("-999")) {		    			
					windText = String.valueOf(Math.round(Float.parseFloat(currentWind)));
					
					if (!currentWindD.equals("") && !currentWindD.equals("-999") && !currentWindD.toLowerCase().equals("nan"))
						windText += " mph " + currentWindD;
					
					result.current.wind = windText;		    		
				}
			} catch (Exception e) {}
			
			if (!currentHumidity.equals("") && !currentHumidity.equals("-999") && !currentHumidity.toLowerCase().equals("nan"))
				result.current.humidity = currentHumidity;
			
			if (!currentVisibility.equals("") && !currentVisibility.equals("-999") && !currentVisibility.toLowerCase().equals("nan"))
				result.current.visibility = currentVisibility;
			
			if (!currentUV.equals("") && !currentUV.equals("-999") && !currentUV.toLowerCase().equals("nan"))
				result.current.uvIndex = currentUV;
			
			// Pressure is shown with an " in" suffix.
			if (!currentPressure.equals("") && !currentPressure.equals("-999") && !currentPressure.toLowerCase().equals("nan"))
				result.current.pressure = currentPressure + " in";
			
			try {
				if (!currentDew.equals("") && !currentDew.equals("-999") && !currentDew.toLowerCase().equals("nan")) {
					dewPoint = Float.parseFloat(currentDew);			    			
					result.current.dewPoint = String.valueOf(Math.round(dewPoint));
				}
			} catch (Exception e) {}
			
			// The provider's feels-like value is used first and is replaced by the computed
			// apparent temperature below when its inputs are valid.
			try {
				if (!currentFeelsLike.equals("") && !currentFeelsLike.equals("-999") && !currentFeelsLike.toLowerCase().equals("nan")) {
					feelsLike = Float.parseFloat(currentFeelsLike);
					result.current.feelsLikeF = String.valueOf(Math.round(feelsLike));
					result.current.feelsLikeC = String.valueOf(WeatherMath.fahrenheitToCelsius(Math.round(feelsLike)));
				}
			} catch (Exception e) {}
			
			// This needs valid wind, humidity and temperature; it uses the temperature stored at
			// the temperature step and the truncated humidity.
			try {
				if (!currentWind.equals("") && !currentWind.equals("-999") && !currentWind.toLowerCase().equals("nan") &&
					!currentHumidity.equals("") && !currentHumidity.equals("-999") && !currentHumidity.toLowerCase().equals("nan") &&
					!currentTemp.equals("") && !currentTemp.equals("-999") && !currentTemp.toLowerCase().equals("nan")) {
					windSpeed = Float.parseFloat(currentWind);
					humidity = Float.parseFloat(currentHumidity);
					feelsLike = WeatherMath.apparentTemperature(temperature, windSpeed, humidity);
					result.current.feelsLikeF = String.valueOf(Math.round(feelsLike));
					result.current.feelsLikeC = String.valueOf(WeatherMath.fahrenheitToCelsius(Math.round(feelsLike)));
				}
			} catch (Exception e) {}
			
			// Fills in station data only for a Place created here whose name is still empty.
			if (!stationUrl.equals("") && createdLocation && location.name.equals("")) {
				// Both name and url take the text before the first "&", e.g. "x&id=7&lat=1&lon=2"
				// gives "x" for both.
				String[] lines = stationUrl.split("\\&lat=");
				if (lines.length > 0) {
					String[] parts = lines[0].split("\\&");
					if (parts.length > 0)
						location.name = parts[0];
				}
				
				lines = stationUrl.split("\\&lon=");
				if (lines.length > 0) {
					String[] parts = lines[0].split("\\&");
					if (parts.length > 0)
						location.url = parts[0];
				}
			}
		} catch(Exception e) {			
			// Any failure here ends the current pass, but the partly filled result is still used
			// by the passes below.
			Log.e("W2AllWeatherHandler", e.getMessage(), e);
		}
		
		// daily forecasts
		try {
			// Each daily entry is appended before its fields are read, so getLastDailyForecast
			// refers to it, and an entry with no usable fields still adds an empty DailyForecast.
			p = root.getJSONObject("s");		    
			JSONArray jArray = p.getJSONArray("ds");
			
			for (int i=0; i < jArray.length(); i++) {
				result.dailyForecasts.add(new DailyForecast());
				p = jArray.getJSONObject(i);
				
				String dateString = "";
				String dayCondition = "";
				String highTemp = "";
				String lowTemp = "";
				String dailyHumidity = "";
				String dailyWind = "";
				String dailyWindD = "";
				String dailyPressure = "";
				String dailyUV = "";
				
				try { dateString = p.getString("dt"); } catch(Exception e) {}	
				try { dayCondition = p.getString("wx"); } catch(Exception e) {}
				try { highTemp = p.getString("mxf"); } catch(Exception e) {}
				try { lowTemp = p.getString("mnf"); } catch(Exception e) {}
				try { dailyPressure = p.getString("ap"); } catch(Exception e) {}
				try { dailyUV = p.getString("uv"); } catch(Exception e) {}	    	  
				try { dailyWind = p.getString("ws"); } catch(Exception e) {}
				try { dailyWindD = p.getString("wd"); } catch(Exception e) {}
				try { dailyHumidity = p.getString("h"); } catch(Exception e) {}
				
				if (!dateString.equals("")) {
					// The date is normalized to yyyy-MM-dd, which the day name, the past-day check
					// and the sun-time prefixes all rely on.
					String date = TimeFormatter.toIsoDate(dateString);
					result.getLastDailyForecast().date = date;
					result.getLastDailyForecast().dayName = TimeFormatter.getDayOfWeek(date, "yyyy-MM-dd");	    					    		
					
					// The comparison with today uses timeZone as set by the current pass, so a
					// provider offset can change which days count as past.
					if (TimeFormatter.parseDate(date, "yyyy-MM-dd").before(TimeFormatter.reformatDate(new Date(), "yyyy-MM-dd", timeZone)))
						pastDayCount ++;	    					    		
					
					try { 
						// Daily sun times are only a time of day, so they are prefixed with the
						// entry's own date.
						String daySunrise = p.getString("sr"); 
						if (daySunrise != null && !daySunrise.equals("")) {
							daySunrise = date + "T" + daySunrise;	
							result.getLastDailyForecast().sunrise = daySunrise;
						}
					} catch(Exception e) {}
					
					try { 
						String daySunset = p.getString("ss"); 
						if (daySunset != null && !daySunset.equals("")) {
							daySunset = date + "T" + daySunset;	
							result.getLastDailyForecast().sunset = daySunset;
						}
					} catch(Exception e) {}
				}
				
				// High and low reuse the temperature field as scratch, each rounded before the
				// Celsius conversion.
				try {
					if (!highTemp.equals("") && !highTemp.toLowerCase().equals("nan")) {		    			
						temperature = Float.parseFloat(highTemp);
						result.getLastDailyForecast().highF = String.valueOf(Math.round(temperature));
						result.getLastDailyForecast().highC = String.valueOf(WeatherMath.fahrenheitToCelsius(Math.round(temperature)));
					}
				} catch (Exception e) {}
				
				try {
					if (!lowTemp.equals("") && !lowTemp.toLowerCase().equals("nan")) {
						temperature = Float.parseFloat(lowTemp);
						result.getLastDailyForecast().lowF = String.valueOf(Math.round(temperature));
						result.getLastDailyForecast().lowC = String.valueOf(WeatherMath.fahrenheitToCelsius(Math.round(temperature)));
					}
				} catch (Exception e) {}
				
				// Daily humidity is stored as given, without the integer truncation used for
				// current conditions.
				if (!dailyHumidity.equals(""))
					result.getLastDailyForecast().humidity = dailyHumidity;
				
				if (!dayCondition.equals("")) {
					result.getLastDailyForecast().imageCode = dayCondition;
					String iconCode = WeatherIconMapper.mapProviderCode(result.getLastDailyForecast().imageCode, Prefs.getWeatherProvider());
					result.getLastDailyForecast().condition = iconCode;
				}
				
				// Same wind format as current conditions; dailyWindText is cleared after each use.
				try {
					if (!dailyWind.equals("") && !dailyWind.toLowerCase().equals("nan")) {    			
						dailyWindText = String.valueOf(Math.round(Float.parseFloat(dailyWind)));
						
						if (!dailyWindD.equals(""))
							dailyWindText += " mph " + dailyWindD;
						
						result.getLastDailyForecast().windText = dailyWindText;		    		
						dailyWindText = "";
					}
				} catch (Exception e) {}
				
				if (!dailyPressure.equals(""))
					result.getLastDailyForecast().pressure = dailyPressure + " in";
					
				if (!dailyUV.equals(""))
					result.getLastDailyForecast().uvIndex = dailyUV;    		    	    	
			}
		    
		} catch(Exception e) {		
			Log.e("W2AllWeatherHandler", e.getMessage(), e);
		}
		
		// hourly forecasts
		try {
			// Each day object carries a "dt" date and a "tfs" array of times; "dt" is read without
			// its own catch, so a missing date aborts the rest of the hourly pass.
			p = root.getJSONObject("f");		    
			JSONArray jArray = p.getJSONArray("ds");
						
			for (int i=0; i < jArray.length(); i++) {
				p = jArray.getJSONObject(i);	// get day object
				
				String hourlyDate = p.getString("dt");
				JSONArray jArray2 = p.getJSONArray("tfs");		    
				
				for (int ii=0; ii < jArray2.length(); ii++) {
					// Appended before reading, so getLastHourlyForecast is this entry, and entries
					// without a time still produce an HourlyForecast.
					result.hourlyForecasts.add(new HourlyForecast());
					p = jArray2.getJSONObject(ii); // get tfs object
					
					String hourlyTime = "";
					String hourlyCurrentTemp = "";
					String hourlyCurrentCode = "";
					String hourlyCurrentPressure = "";
					String hourlyCurrentUV = "";
					String hourlyCurrentWind = "";
					String hourlyCurrentWindD = "";
					String hourlyCurrentHumidity = "";
					
					try { hourlyTime = p.getString("t"); } catch(Exception e) {}
					try { hourlyCurrentTemp = p.getString("f"); } catch(Exception e) {}	 
					try { hourlyCurrentCode = p.getString("wx"); } catch(Exception e) {}	    		 
					try { hourlyCurrentPressure = p.getString("ap"); } catch(Exception e) {}	    		 
					try { hourlyCurrentUV = p.getString("uv"); } catch(Exception e) {}	    		 
					try { hourlyCurrentWind = p.getString("ws"); } catch(Exception e) {}	    		 
					try { hourlyCurrentWindD = p.getString("wd"); } catch(Exception e) {}
					try { hourlyCurrentHumidity = p.getString("h"); } catch(Exception e) {}
					
					if (!hourlyDate.equals("") && !hourlyTime.equals("")) {
						// time
						String time = "";
						
						// "t" is an hhmm value with leading zeros dropped: "0" gives "00:00:00",
						// "30" gives "00:30:00", "930" gives "9:30:00" and "1430" gives
						// "14:30:00"; any other length leaves time empty.
						if (hourlyTime.equals("0"))
							time = "00:00:00";
						else if (hourlyTime.length() == 2)
							time = "00:" + hourlyTime + ":00";
						else if (hourlyTime.length() == 3)
							time = hourlyTime.substring(0, 1) + ":" + hourlyTime.substring(1) + ":00";	    			
						else if (hourlyTime.length() == 4)
							time = hourlyTime.substring(0, 2) + ":" + hourlyTime.substring(2) + ":00";	    			
						
						String d = TimeFormatter.toIsoDate(hourlyDate)  + "T" + time;
						// The "T" joined string is stored as the entry's time, and a copy with a
						// space is parsed back to a Date for the past-hour check.
						hourDate = TimeFormatter.parseDate(d.replace("T", " "), "yyyy-MM-dd HH:mm:ss");			    			
						// Now is taken in timeZone so it matches the provider's local hourly
						// times.
						currentDate = TimeFormatter.reformatDate(new Date(), "yyyy-MM-dd HH:mm:ss", timeZone);
						
						if (hourDate.before(currentDate))
							pastHourCount ++;
						
						result.getLastHourlyForecast().time = d;
					}
					
					try {
						if (!hourlyCurrentTemp.equals("") && !hourlyCurrentTemp.toLowerCase().equals("nan")) {
							temperature = Float.parseFloat(hourlyCurrentTemp);
							result.getLastHourlyForecast().tempF = String.valueOf(Math.round(temperature));
							result.getLastHourlyForecast().tempC = String.valueOf(WeatherMath.fahrenheitToCelsius(Math.round(temperature)));
						}
					} catch (Exception e) {}
					
					if (!hourlyCurrentHumidity.equals(""))
						result.getLastHourlyForecast().humidity = hourlyCurrentHumidity;
					
					if (!hourlyCurrentCode.equals("")) {
						result.getLastHourlyForecast().imageCode = hourlyCurrentCode;
						String iconCode = WeatherIconMapper.mapProviderCode(result.getLastHourlyForecast().imageCode, Prefs.getWeatherProvider());
						result.getLastHourlyForecast().condition = iconCode;
					}
					
					// Hourly wind reuses dailyWindText as scratch, with the same format, and
					// clears it after use.
					try {
						if (!hourlyCurrentWind.equals("") && !hourlyCurrentWind.toLowerCase().equals("nan")) {
							dailyWindText = String.valueOf(Math.round(Float.parseFloat(hourlyCurrentWind)));
							
							if (!hourlyCurrentWindD.equals(""))
								dailyWindText += " mph " + hourlyCurrentWindD;
							
							result.getLastHourlyForecast().windText = dailyWindText;		    		
							dailyWindText = "";
						}
					} catch (Exception e) {}
					
					if (!hourlyCurrentPressure.equals(""))
						result.getLastHourlyForecast().pressure = hourlyCurrentPressure + " in";
					
					// UV is not stored in its own field; it is appended to the pressure text after
					// "|", e.g. "30.1 in" and "5" give "30.1 in|5".
					if (!hourlyCurrentUV.equals("")) {
						String UVI = result.getLastHourlyForecast().pressure;
						result.getLastHourlyForecast().pressure = UVI + "|" + hourlyCurrentUV; 
					}
				}			
			}
		    
		} catch(Exception e) {			
			Log.e("W2AllWeatherHandler", e.getMessage(), e);
		}
		
		// Returned even when the daily or hourly pass failed, so callers may get empty forecast
		// lists.
		return result;
	}
}
