/*
 * Turns raw weather values into display text in the units chosen in Prefs, appending unit labels
 * read from string-array resources of the app context. Temperature methods pick the Celsius field
 * with weatherUnit[0] when getTempUnit() returns 1, and the Fahrenheit field with weatherUnit[1]
 * for any other value. Pressure, wind, precipitation and visibility split a number out of the
 * input text, convert it, and add a label found by index or by mapping stored unit values to
 * display names. The dewPoint field of CurrentConditions2 is shared: formatFeelsLike reads the
 * part before a '|' and formatPrecipitationSum the part after.
 */
package com.drabeto.weather.controller;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CurrentConditions2;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Formats weather data values for display.
 */
public final class WeatherFormatter {

	/**
	 * Formats temperature based on preferences.
	 */
	public static String formatTemperature(CurrentConditions2 conditions) {

		String temp = "";

		if (Prefs.getInstance().getTempUnit() == 1) {
			temp = WeatherMath.formatFloatString(conditions.tempC, "#") + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[0];
		} else {
			temp = WeatherMath.formatFloatString(conditions.tempF, "#") + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[1];
		}

		return temp;
	}
	
	/**
	 * Formats temperature using the digits of the given locale.
	 */
	public static String formatTemperatureLocalized(CurrentConditions2 conditions, Locale locale) {

		String temp = "";

		if (Prefs.getInstance().getTempUnit() == 1) {
			// Identical to formatTemperature except that the digits come from
			// formatFloatStringLocale with the given locale.
			temp = WeatherMath.formatFloatStringLocale(conditions.tempC, "#", locale) + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[0];
		} else {
			temp = WeatherMath.formatFloatStringLocale(conditions.tempF, "#", locale) + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[1];
		}

		return temp;
	}
	
	/**
	 * Formats temperature high/low range based on preferences.
	 */
	public static String formatTemperatureRange(DailyForecast day) {

		String temp = "";

		if (Prefs.getInstance().getTempUnit() == 1) {
			// Yields high, slash, low and one unit label at the end, for example "25/14" followed
			// by weatherUnit[0].
			temp = WeatherMath.formatFloatString(day.highC, "#") + "/"
							+ WeatherMath.formatFloatString(day.lowC, "#")
							+ AppRef.getAppContext().getResources()
										.getStringArray(R.array.weatherUnit)[0];
		} else {
			temp = WeatherMath.formatFloatString(day.highF, "#") + "/"
							+ WeatherMath.formatFloatString(day.lowF, "#")
							+ AppRef.getAppContext().getResources()
										.getStringArray(R.array.weatherUnit)[1];
		}

		return temp;
	}
	
	/**
	 * Formats hourly temperature based on preferences.
	 */
	public static String formatHourlyTemperature(HourlyForecast hour) {

		String temp = "";

		if (Prefs.getInstance().getTempUnit() == 1) {
			temp = WeatherMath.formatFloatString(hour.tempC, "#") + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[0];
		} else {
			temp = WeatherMath.formatFloatString(hour.tempF, "#") + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[1];
		}

		return temp;
	}
	
	/**
	 * Formats pressure string based on preferences.
	 */
	public static String formatPressure(String pressure) {
				
		String pres = "";
		
		try{
		
			// Input is expected as a number and an optional unit separated by a space, such as
			// "29.92 in"; empty or null input gives "", and a non-numeric first token throws into
			// the catch, which also returns "".
			if(pressure==null || pressure.trim().equals(""))
				return "";
	
			String[] parts = pressure.split(" ");
	
			float p = Float.parseFloat(parts[0]);
	
			// Without a unit token the first token is returned as written, with no conversion and
			// no label.
			if (parts.length > 1) {
	
				String unit = parts[1];
	
				// p is normalised to hPa, so "29.92 in" becomes 29.92 × 33.86 ≈ 1013.09; any other
				// unit token leaves p as read, so it is treated as hPa already.
				if (unit.trim().equalsIgnoreCase("in"))
					p = p * 33.86f; // convert to hPa
	
				// backwards compatible
				if (Prefs.getInstance().getPressureUnit().equals("in")) {
					// A stored preference of "in" is rewritten to "inHg" before the checks below,
					// so the inHg branch handles it.
					Prefs.getInstance().commitPrefString("pressure_unit", "inHg");
				}
	
				// Each branch converts from hPa; continuing the example, mmHg gives 1013.09 ×
				// 0.7500617 ≈ 759.88 and inHg gives 1013.09 / 33.86 ≈ 29.92. "#.##" keeps up to
				// two decimals and drops trailing zeros, while "%.2f" always shows two.
				if (Prefs.getInstance().getPressureUnit().equals("atm"))
					pres = new DecimalFormat("#.##").format(p * 0.0009869232f);
				else if (Prefs.getInstance().getPressureUnit().equals("bar"))
					pres = new DecimalFormat("#.##").format(p * 0.001f);
				else if (Prefs.getInstance().getPressureUnit().equals("hPa"))
					pres = String.format("%.0f", p);
				else if (Prefs.getInstance().getPressureUnit().equals("kgf_cm2"))
					pres = new DecimalFormat("#.##").format(p * 0.0010197163f);
				else if (Prefs.getInstance().getPressureUnit().equals("kgf_m2"))
					pres = new DecimalFormat("#").format(p * 10.197162f);
				else if (Prefs.getInstance().getPressureUnit().equals("kPa"))
					pres = new DecimalFormat("#.##").format(p * 0.1f);
				else if (Prefs.getInstance().getPressureUnit().equals("mbar"))
					pres = new DecimalFormat("#").format(p * 1f);
				else if (Prefs.getInstance().getPressureUnit().equals("mmHg"))
					pres = new DecimalFormat("#.##").format(p * 0.7500617f);
				else if (Prefs.getInstance().getPressureUnit().equals("inHg"))
					pres = String.format("%.2f", (p / 33.86f));
				else if (Prefs.getInstance().getPressureUnit().equals("Pa"))
					pres = new DecimalFormat("#").format(p * 100f);
				else if (Prefs.getInstance().getPressureUnit().equals("psf"))
					pres = new DecimalFormat("#").format(p * 2.0885456f);
				else if (Prefs.getInstance().getPressureUnit().equals("psi"))
					pres = new DecimalFormat("#.##").format(p * 0.014503789f);
				else if (Prefs.getInstance().getPressureUnit().equals("torr"))
					pres = new DecimalFormat("#.##").format(p * 0.7500617f);
	
				// unit name lookup
				HashMap<String, String> rep = new HashMap<String, String>();
	
				String[] units = AppRef.getAppContext().getResources().getStringArray(R.array.pressureUnit);
				String[] unitValues = AppRef.getAppContext().getResources().getStringArray(R.array.pressureUnitValues);
	
				// Display names are paired with stored values by index, so pressureUnit and
				// pressureUnitValues must list units in the same order.
				for (int i = 0; i < unitValues.length; i++) {
					rep.put(unitValues[i], units[i]);
				}
	
				pres = pres + " " + rep.get(Prefs.getInstance().getPressureUnit());
	
			} else
				pres = parts[0];			
		}
		catch(Exception ex){
			
		}

		return pres;
	}
	
	/**
	 * Formats wind string based on preferences.
	 */
	public static String formatWind(String wind, boolean removeCondition) {
		
		String formattedWind = "";
		
		try{
	
			if(wind==null || wind.trim().equals("")){
				return "";
			}
	
			// The first token is read as whole miles per hour, so "10.5 mph" fails parseInt and
			// the method returns "".
			String[] parts = wind.split(" ");
	
			int p = Integer.parseInt(parts[0]);
	
			// Any wind unit not matched below, including mph, keeps the value as read.
			if (Prefs.getInstance().getWindUnit().equals("kph"))
				p = WeatherMath.mphToKmh(Integer.parseInt(parts[0]));
			else if (Prefs.getInstance().getWindUnit().equals("mps"))
				p = Math.round(p * 0.447040f);
			else if (Prefs.getInstance().getWindUnit().equals("bft")) {
				
				// Beaufort force comes from mph bands: 0 or a negative value stays 0, 20 mph falls
				// in 19 to 24 and gives 5, and 73 or more gives 12.
				int bf = 0;
	
				if (p > 0 && p <= 3)
					bf = 1;
				if (p >= 4 && p <= 7)
					bf = 2;
				if (p >= 8 && p <= 12)
					bf = 3;
				if (p >= 13 && p <= 18)
					bf = 4;
				if (p >= 19 && p <= 24)
					bf = 5;
				if (p >= 25 && p <= 31)
					bf = 6;
				if (p >= 32 && p <= 38)
					bf = 7;
				if (p >= 39 && p <= 46)
					bf = 8;
				if (p >= 47 && p <= 54)
					bf = 9;
				if (p >= 55 && p <= 63)
					bf = 10;
				if (p >= 64 && p <= 72)
					bf = 11;
				if (p >= 73)
					bf = 12;
					
				p = bf;
				
			} else if (Prefs.getInstance().getWindUnit().equals("knt")){
				// For 10 mph, knots give round(8.69) = 9, and the mps branch above gives
				// round(4.47) = 4.
				p = Math.round(p * 0.868976f);
			}
	
			HashMap<String, String> rep = new HashMap<String, String>();
			String[] units = AppRef.getAppContext().getResources().getStringArray(R.array.windUnit);
			String[] unitValues = AppRef.getAppContext().getResources().getStringArray(R.array.windUnitValues);
	
			for (int i = 0; i < unitValues.length; i++) {
				rep.put(unitValues[i], units[i]);
			}	
	
			// The integer is turned back into text so it goes through the same formatFloatString
			// call as other values.
			formattedWind = WeatherMath.formatFloatString(String.valueOf(p), "#") + " " + rep.get(Prefs.getInstance().getWindUnit());
	
			// A direction is added only when there are at least three tokens, using the last one:
			// "10 mph NW" shows a direction, "10 NW" does not.
			if (parts.length > 2 && !removeCondition)
				formattedWind = formattedWind + " " + formatWindDirection(parts[parts.length-1]);
		}
		catch(Exception ex){
			
		}
		

		return formattedWind;
	}

	/**
	 * Formats the secondary temperature based on preferences.
	 */
	public static String formatTemperatureSecondary(CurrentConditions2 conditions) {

		String temp = "";

		if (Prefs.getInstance().getTempUnit() == 1) {
			temp = WeatherMath.formatFloatString(conditions.feelsLikeC, "#") + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[0];
		} else {
			temp = WeatherMath.formatFloatString(conditions.feelsLikeF, "#") + AppRef.getAppContext()
							.getResources().getStringArray(R.array.weatherUnit)[1];
		}

		return temp;
	}
	
	/**
	 * Formats precipitation based on preferences.
	 */
	public static String formatPrecipitation(DailyForecast day) {
		
		String precip = day.precipitation;
		
		// Empty precipitation text gives "", as does any precipitation unit other than mm or in.
		if(!precip.trim().equals("")){
		
			// precipitation label
			String label = AppRef.getAppContext().getString(R.string.precip) + ": ";
											
			// An "mm" suffix is stripped and the value goes through WeatherMath.formatInches. If that
			// parse fails, the suffix stays, and the mm branch then returns "".
			if(precip.contains("mm")){
				try{
					precip = WeatherMath.formatInches(Float.parseFloat(precip.replace("mm", "")));
				} catch(Exception ex){
					
				}	
			
			}
			
			if (Prefs.getInstance().getPrecipUnit().equals("mm")) {
				try{
					// The mm branch parses the text and passes the float to formatMillimetres,
					// while the in branch below hands the text straight to formatFloatString.
					return label + WeatherMath.formatMillimetres(Float.parseFloat(precip)) + " " + AppRef.getAppContext().getResources()
					.getStringArray(R.array.precipUnitNames)[0];
				} catch(Exception ex){
					return "";
				}
			}
			
			if (Prefs.getInstance().getPrecipUnit().equals("in")){
				return label + WeatherMath.formatFloatString(precip, "#.##") + " " + AppRef.getAppContext().getResources()
				.getStringArray(R.array.precipUnitNames)[1];
			}
		
		}
		
		return "";
	}
	
	/**
	 * Formats visibility string based on preferences.
	 */
	public static String formatVisibility(String visi) {

		String v = "";
		
		if(!visi.equals("")){

			// With "mi" the text is shown as given; any other visibility unit is converted with
			// mphToKmh and labelled with visiUnitNames[1]. Empty input gives "".
			if (Prefs.getInstance().getVisibilityUnit().equals("mi"))
				v = WeatherMath.formatFloatString(visi, "#") + " " + AppRef.getAppContext().getResources()
										.getStringArray(R.array.visiUnitNames)[0];
			else{
				try{					
					// The value is rounded to an integer before WeatherMath.mphToKmh, so "6.4" is
					// converted as 6. A parse failure leaves "".
					int vs = Math.round(Float.parseFloat(visi));			
					vs = WeatherMath.mphToKmh(vs);
					v = WeatherMath.formatInteger(vs, "#") + " " + AppRef.getAppContext().getResources()
										.getStringArray(R.array.visiUnitNames)[1];
				}catch(Exception ex){
					
				}
			}

		}
		
		return v;
	}

	/**
	 * Formats the feels like temperature based on preferences.
	 */
	public static String formatFeelsLike(CurrentConditions2 conditions) {

		String feelsLike = conditions.dewPoint;
		
		if(feelsLike!=null && !feelsLike.equals("")){
			
			// The field may hold "dewPoint|precipSum". Only the first segment is used here;
			// formatPrecipitationSum reads the second.
			if(feelsLike.contains("|")){
				// For "75|0.12" the split gives "75" and "0.12", and "75" is formatted.
				String curr[] = feelsLike.split("\\|");
				if(curr.length>1)
					feelsLike =curr[0];
			}
			
			// In Celsius mode the segment must be an integer Fahrenheit value, since it goes
			// through Integer.parseInt and fahrenheitToCelsius; text such as "75.5" throws
			// NumberFormatException to the caller, as nothing here catches it. Fahrenheit mode
			// formats the text directly.
			if (Prefs.getInstance().getTempUnit() == 1) {
				feelsLike = WeatherMath.formatInteger(WeatherMath.fahrenheitToCelsius(
								Integer.parseInt(feelsLike)), "#") + AppRef.getAppContext()
								.getResources().getStringArray(R.array.weatherUnit)[0];
			} else {
				feelsLike = WeatherMath.formatFloatString(feelsLike, "#") + AppRef.getAppContext()
								.getResources().getStringArray(R.array.weatherUnit)[1];
			}
		}

		return feelsLike;
	}

	/**
	 * Formats the humidity string.
	 */
	public static String formatHumidity(String humidity) {
		
		// The percent sign is removed and added back after formatting, so "62%" and "62" both end
		// up with a single trailing "%".
		humidity = humidity.replace("%", "");
		
		String prefix = "";
		
		if(humidity.contains("/")){
			// A pair such as "40/80%" keeps both numbers, each formatted separately, with the
			// slash between them.
			String hum[] = humidity.split("\\/");
			
			prefix = WeatherMath.formatFloatString(hum[0], "#") + "/";
			humidity = hum[1];
		}

		return prefix + WeatherMath.formatFloatString(humidity, "#") + "%";
	}	 
	
	
	/**
	 * Formats the precipitation sum based on preferences.
	 */
	public static String formatPrecipitationSum(CurrentConditions2 conditions) {

		// This reads the dewPoint field on purpose, because the sum is stored after the "|". For
		// example, "75|0.12" yields "0.12".
		String precipSum = conditions.dewPoint;
		
		if(precipSum==null || precipSum.equals(""))
			return "";
		
		// Text without a '|' holds no sum and gives "".
		if(!precipSum.contains("|"))
			return "";
		
		String parts[] = precipSum.split("\\|");
			
		if(parts.length>1)
			precipSum = parts[1];
		else
			return "";			

			
		// The mm branch formats the value with formatMillimetres and then formatFloatString with
		// "#.##"; the in branch formats the text directly; any other unit gives "".
		if (Prefs.getInstance().getPrecipUnit().equals("mm")) {
			try{
				precipSum = WeatherMath.formatFloatString(WeatherMath.formatMillimetres(Float.parseFloat(precipSum)), "#.##") + " " + AppRef.getAppContext().getResources()
				.getStringArray(R.array.precipUnitNames)[0];
				return precipSum;
			} catch(Exception ex){
				return "";
			}
		} else if (Prefs.getInstance().getPrecipUnit().equals("in")){
							
			precipSum = WeatherMath.formatFloatString(precipSum, "#.##") + " " + AppRef.getAppContext().getResources()
			.getStringArray(R.array.precipUnitNames)[1];
			return precipSum;
		}

		return "";
	}	 
	
	/**
	 * Formats a numeric string without decimals.
	 */
	public static String formatNumber(String number) {		
		return  WeatherMath.formatFloatString(number, "#");
	}
	
	/**
	 * Formats a wind direction string (using localized strings)
	 */
	private static String formatWindDirection(String dir){
		
		// Each letter N, E, S or W, in either case, is replaced by its localized string in order,
		// so "NNE" yields wind_n, wind_n and wind_e joined. Other characters are dropped, and a
		// lookup failure returns what was built so far.
		char[] filterChars = dir.toCharArray();
		
		String returnString = "";
		
		ResourceLookup rl = new ResourceLookup();
		
		try{		
			for (int i = 0; i < filterChars.length; i++){
								
				if(filterChars[i]=='N' || filterChars[i]=='n')
					returnString = returnString + rl.getLocalizedString("wind_n");
				
				if(filterChars[i]=='E' || filterChars[i]=='e')
					returnString = returnString + rl.getLocalizedString("wind_e");
				
				if(filterChars[i]=='S' || filterChars[i]=='s')
					returnString = returnString + rl.getLocalizedString("wind_s");
				
				if(filterChars[i]=='W' || filterChars[i]=='w')
					returnString = returnString + rl.getLocalizedString("wind_w");
			}
		}catch(Exception e){
			
		}
		
		return returnString;
		
	}
}
