/*
 * Downloads weather for a place from one of two services chosen by the weatherService string,
 * parses the reply into a WeatherInfo, and returns it, or null on an empty, unrecognised or
 * unusable reply. The first branch parses XML with a SAX reader driving WeatherXmlHandler, and the
 * second hands the text to ForecastParser and trims past days and hours. An empty reply in a
 * foreground call records an error time in Prefs, under a separate key per service. When no
 * location is saved yet and skipUnitChange is false, the unit preferences are set from the last
 * comma-separated part of the location description.
 */
package com.drabeto.weather.controller;

import android.util.Log;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.drabeto.weather.model.ForecastParser;
import com.drabeto.weather.model.NetworkUtils;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;
import com.drabeto.weather.model.WeatherXmlHandler;

public final class WeatherFetcher {

	/**
	 * In milliseconds: 15*60000 = 900000. It is public and not final, so other code may change it
	 * at runtime.
	 */
	public static int errorRetryInterval = 15*60000; // 15 min

	/**
	 * Returns null when weatherService matches neither branch, because info stays null and the
	 * unit block is skipped.
	 */
	public static WeatherInfo fetchWeather(boolean isBackground, Place p, String weatherService, boolean skipUnitChange, boolean displayForecastDaysInDeviceTimeZone) {
		WeatherInfo info = null;
		try
		{
			/* 
			** Algorithm to assign proper units
			** 1) If the last part of the location address names the USA or another region using US units,
			**    set the units to mi, ºF, mph, in of mercury, in
			** 2) Otherwise set the units to km, ºC, kph, hPa, mm
			** 3) This algorithm is only used while no location has been saved yet
			*/
			if (weatherService.equals("Foreca")) {
				String u = "imperial";
				
				String url = null;
				
				// Latitude comes from p.name and longitude from p.url, appended to the query
				// without encoding.
				url = "http://drabeto.fcawx.net/?format=xml&units="+u+"&lat="+p.name+"&lon="+p.url;
				
				WeatherXmlHandler weatherDataXmlHandler = new WeatherXmlHandler(p, displayForecastDaysInDeviceTimeZone);
				
				String data = NetworkUtils.performGetRequest(url);
		    	if (data == null || data.trim().equals(""))
		    	{
		    		if (!isBackground)
		    		{
		    			// The stored time is replaced only when it is older than
		    			// errorRetryInterval. For example, a time stored 10 minutes ago is kept
		    			// and one stored 20 minutes ago is overwritten. Background calls never
		    			// write it.
		    			if (System.currentTimeMillis()-Prefs.getInstance().getPrefLong("error_time")>errorRetryInterval)
			    		{
		    				Prefs.getInstance().setPrefLong("error_time", System.currentTimeMillis());
			    		}
		    		}
		    		
			    	return null;
		    	}
				
		    	// Checks the text cheaply before building a parser, so a reply with neither
		    	// element returns null without parsing.
		    	if (!data.contains("<obs") && !data.contains("<latest"))
		    	{
		    		return null;
		    	}
		    	
		    	SAXParserFactory spaf = SAXParserFactory.newInstance();
		    	// WeatherXmlHandler matches elements by localName, which needs a namespace-aware parser.
		    	spaf.setNamespaceAware(true);
			    SAXParser sp = spaf.newSAXParser();
			    
			    XMLReader xr = sp.getXMLReader();
			    xr.setContentHandler(weatherDataXmlHandler);
			    // Never resolve external entities from the downloaded document
			    xr.setEntityResolver(new EntityResolver() {
			    	@Override
			    	public InputSource resolveEntity(String publicId, String systemId) {
			    		return new InputSource(new StringReader(""));
			    	}
			    });
			    
			    InputSource is = new InputSource();
			    is.setCharacterStream(new StringReader(data));

			    xr.parse(is);
				
			    // The handler fills these fields during parse, so they are read only after parse
			    // returns.
			    info = weatherDataXmlHandler.weatherInfo;
			    info.location = weatherDataXmlHandler.location;
			    
			    if (info.current==null && info.dailyForecasts==null)
			    	return null;
			}
			else if (weatherService.equals("MyWeather2.com")) {
				
				String url = "http://drabeto.weatherunlocked.com/api/weather/"+p.name+","+p.url;
				
		    	info = new WeatherInfo();
		    	String data = NetworkUtils.performGetRequest(url);
		    	// Besides being non-blank, the body must contain the text "c": or it is handled as
		    	// a failed download.
		    	if (data == null || data.trim().equals("")|| !data.contains("\"c\":"))
		    	{
		    		if (!isBackground)
		    		{
		    			if (System.currentTimeMillis()-Prefs.getInstance().getPrefLong("error_time_p4")>errorRetryInterval)
			    		{
		    				Prefs.getInstance().setPrefLong("error_time_p4", System.currentTimeMillis());
			    		}
		    		}
		    	
		    		return null;
		    	}
		    	
		    	ForecastParser fp = new ForecastParser(data, p, displayForecastDaysInDeviceTimeZone);
		    	info = fp.parse();
		    	info.location = fp.location;
		    	
		    	// Removes leading entries the parser counted as already past. For example,
		    	// pastDayCount 2 drops the first two days. Missing lists or too few entries throw,
		    	// and the catch below handles it.
		    	for (int i=0; i<fp.pastDayCount; i++)
				{
					info.dailyForecasts.remove(0);
				}
		    	
		    	for (int i=0; i<fp.pastHourCount; i++)
				{
					info.hourlyForecasts.remove(0);
				}
			}
			
			if (!skipUnitChange) {
				// Set the units to use in the app
				if (info!=null) {
					if (Prefs.getInstance().getPrefInt("location_count")==0) {
						String address = info.location.description;
						Log.i("address", address);
						
						if (address!=null && !address.equals("")) {
							// For "Austin, Texas, USA" the last part is " USA", which becomes
							// "usa" after trim and lowercasing, so the US units are chosen.
							String[] s = address.split("\\,");
							if (s.length>0) {
								Log.i("address11", s[s.length-1].trim().toLowerCase(Locale.ENGLISH));
								// The match is by substring, so a last part such as "united states
								// of america" matches several of the terms.
								if (s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("usa") || 
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("united states") || 
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("belize") || 
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("bermuda") ||
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("jamaica") ||
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("palau") ||
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("puerto rico") ||
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("guam") ||
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("virgin islands") ||
										s[s.length-1].trim().toLowerCase(Locale.ENGLISH).contains("america")) 
								{
									// temp_unit "0" goes with the US set and "1" with the metric
									// set. Each value is committed at once.
									Prefs.getInstance().commitPrefString("temp_unit", "0");
									Prefs.getInstance().commitPrefString("wind_unit", "mph");
									Prefs.getInstance().commitPrefString("precip_unit", "in");
									Prefs.getInstance().commitPrefString("visibility_unit", "mi");
									Prefs.getInstance().commitPrefString("pressure_unit", "in");
								} else {
									Prefs.getInstance().commitPrefString("temp_unit", "1");
									Prefs.getInstance().commitPrefString("wind_unit", "kph");
									Prefs.getInstance().commitPrefString("precip_unit", "mm");
									Prefs.getInstance().commitPrefString("visibility_unit", "km");
									Prefs.getInstance().commitPrefString("pressure_unit", "hPa");
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// After logging, the method returns info as it stood when the exception was thrown. In
			// the second branch this can be the empty WeatherInfo created before parsing.
			Log.e("WeatherXML_ERROR", "", e);
		}
		
	    return info;
	}

}
