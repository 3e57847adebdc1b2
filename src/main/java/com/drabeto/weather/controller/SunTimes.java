/*
 * Computes sunrise, sunset and a day-or-night flag for a Place. Each method hands SunCalc two
 * numbers parsed from the place's name and url fields, a date and a UTC offset in hours.
 * getSunrise and getSunset build a fixed-offset zone from an offset string, while isDaytime takes
 * the offset from the device's default zone.
 */
package com.drabeto.weather.controller;

import com.drabeto.weather.model.Place;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public final class SunTimes {

	public static Date getSunrise(Place location, String offset, Date date)
	{		
		Date sunriseDate;

		TimeZone deviceTZ = TimeZone.getDefault();
		TimeZone tZone;
		// The offset string is in hours. It becomes rounded milliseconds via
		// TimeZoneUtils.HOUR_MILLIS and also names the zone: "-5" gives GMT-5, and "5.5" gives
		// GMT+5.5 because non-negative strings get a "+". A non-numeric offset makes parseDouble
		// throw.
		if(offset.startsWith("-"))
		{
			tZone = new SimpleTimeZone((int) Math.round(Double.parseDouble(offset) * TimeZoneUtils.HOUR_MILLIS), "GMT" + offset);
		}
		else
		{
			tZone = new SimpleTimeZone((int) Math.round(Double.parseDouble(offset) * TimeZoneUtils.HOUR_MILLIS), "GMT+" + offset);
		}

		SunCalc calculator = new SunCalc
				(Double.parseDouble(location.name), Double.parseDouble(location.url),
						date, Float.parseFloat(offset), tZone);

		// Returns null when SunCalc reports no sunrise for that date.
		if(calculator.hasRise)
		{
			sunriseDate = calculator.sunrise;
			return sunriseDate;
		}
		else
		{
			return null;
		}
	}
	
	public static Date getSunset(Place location, String offset, Date date)
	{
		Date sunsetDate = null;
		TimeZone tZone;
		TimeZone dflt = TimeZone.getDefault();
		if(offset.startsWith("-"))
		{
			tZone = new SimpleTimeZone((int) Math.round(Double.parseDouble(offset) * TimeZoneUtils.HOUR_MILLIS), "GMT" + offset);
		}
		else
		{
			tZone = new SimpleTimeZone((int) Math.round(Double.parseDouble(offset) * TimeZoneUtils.HOUR_MILLIS), "GMT+" + offset);
		}

		SunCalc calculator = new SunCalc
				(Double.parseDouble(location.name), Double.parseDouble(location.url),
						date, Float.parseFloat(offset), tZone);
		
		// Returns null when SunCalc reports no sunset.
		if(calculator.hasSet)
		{
			sunsetDate = calculator.sunset;
			return sunsetDate;
		}
		else
		{
			return null;
		}
	}
	
	public static boolean isDaytime(Place location)
	{
		TimeZone tZone = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance();
		
		int offset = tZone.getOffset(cal.get(Calendar.ERA), cal.get(Calendar.YEAR),
				  cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				  cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.MILLISECOND));
		 
		// The device zone's offset in milliseconds is divided by HOUR_MILLIS to give the hours
		// SunCalc takes.
		double offsetInMillis = offset;
		double offsetInHrs = offsetInMillis / TimeZoneUtils.HOUR_MILLIS;

		SunCalc sunCalc = new SunCalc
				(Double.parseDouble(location.name), Double.parseDouble(location.url),
						cal.getTime(), offsetInHrs);
		
		return sunCalc.isDaytime();
	}
}
