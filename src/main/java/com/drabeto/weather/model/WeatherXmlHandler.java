/*
 * Turns a weather XML feed into a WeatherInfo as a SAX handler, reading only start-tag attributes
 * and ignoring text content. startDocument must run first so that weatherInfo exists. Each loc,
 * obs, latest, fcd or fch tag then fills the place or the current conditions, or appends a new
 * daily or hourly entry that the rest of that tag edits through the getLast accessors. loc
 * resolves a time zone offset and computes sunrise and sunset, obs sets the current readings, and
 * latest fills only the current fields still empty. The first fcd overwrites the current sunrise
 * and sunset, and endElement clears isFirstDay so that later days do not.
 */
package com.drabeto.weather.model;

import android.util.Log;

import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneFetcher;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherMath;
import com.drabeto.weather.controller.SunTimes;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class WeatherXmlHandler extends DefaultHandler {
	/**
	 * location may be null, in which case the loc element creates a Place; useDeviceTimeZone
	 * chooses the device zone over the feed's tz attribute or a fetched zone.
	 */
	public WeatherXmlHandler(Place location, boolean useDeviceTimeZone) {
		this.location = location;
		this.useDeviceTimezone = useDeviceTimeZone;
	}
	
	/**
	 * Text content is ignored, because every value comes from start-tag attributes.
	 */
	public final void characters(char[] buffer, int start, int length) {}
 
	public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
		// An exception in one element, such as a number that fails to parse, is logged below and
		// skips only the rest of that element; parsing goes on with the next tag.
		try {	
			//
			// loc nodes
			//
			if(localName.equals("loc")){
				// A missing or non-numeric id leaves locationId unchanged.
				if (attrs.getValue("id") != null && !attrs.getValue("id").equals("")) {
					try {
						this.weatherInfo.current.locationId = Integer.parseInt(attrs.getValue("id"));
					} catch(Exception ex) {}
				}
				if (this.location == null) {
					this.location = new Place();
					this.location.name = attrs.getValue("lat");
					this.location.url = attrs.getValue("lon");
				}
				// A summary the caller already set is kept; otherwise it comes from the name
				// attribute, and the description joins name and country, for example "Oslo, NO".
				if (this.location.summary == null || this.location.summary.equals("")) {
					this.location.summary = attrs.getValue("name");
					this.location.description = attrs.getValue("name") + ", " + attrs.getValue("country"); 
				}
				
				// timezoneOffset stays "0" unless a branch below sets it, and it is passed to
				// SunTimes as an hour count in text form.
				this.timeZone = TimeZone.getDefault();
				String timezoneOffset = "0";
				
				// With the device zone, the offset is the raw hours plus DST savings, counted only
				// when daylight time is in effect at this moment.
				if (this.useDeviceTimezone) {
					this.weatherInfo.current.rawOffset = String.valueOf(this.timeZone.getRawOffset() / (float) TimeZoneUtils.HOUR_MILLIS);
					int dstSavings = this.timeZone.inDaylightTime(new Date()) ? this.timeZone.getDSTSavings() : 0;
					this.weatherInfo.current.dstOffset = String.valueOf(dstSavings / TimeZoneUtils.HOUR_MILLIS);
					timezoneOffset = String.valueOf((this.timeZone.getRawOffset() / (float) TimeZoneUtils.HOUR_MILLIS) + (dstSavings / TimeZoneUtils.HOUR_MILLIS));
				} else { 
					// A tz value is parsed as an hour offset only if it contains a colon, and DST
					// is recorded as "0" because that value is taken as the whole offset.
					if (attrs.getValue("tz") != null && !attrs.getValue("tz").trim().equals("") && attrs.getValue("tz").contains(":")) {
						float rawOffset = TimeZoneUtils.parseHourOffset(attrs.getValue("tz"));
						this.timeZone.setRawOffset((int)(rawOffset * TimeZoneUtils.HOUR_MILLIS));
						timezoneOffset = String.valueOf(rawOffset);		
						this.weatherInfo.current.rawOffset = timezoneOffset;
						this.weatherInfo.current.dstOffset = "0";
					} else {
						// Without a usable tz the offset is fetched for the place; if the fetch
						// returns null, rawOffset and dstOffset stay unset and the sun times use
						// an offset of 0.
						TimeZoneInfo timeZoneInfo = null;
						new TimeZoneFetcher();
						timeZoneInfo = TimeZoneFetcher.fetchTimeZone(this.location);
						
						if (timeZoneInfo != null) {
						timezoneOffset = String.valueOf(timeZoneInfo.rawOffset + timeZoneInfo.dstOffset);
						// The zone's raw offset here holds raw and DST together, while current
						// keeps the two parts separate.
						this.timeZone.setRawOffset((int)((timeZoneInfo.rawOffset * TimeZoneUtils.HOUR_MILLIS) + (timeZoneInfo.dstOffset * TimeZoneUtils.HOUR_MILLIS)));
							
							this.weatherInfo.current.rawOffset = String.valueOf(timeZoneInfo.rawOffset);
							this.weatherInfo.current.dstOffset = String.valueOf(timeZoneInfo.dstOffset);
						}
					}
				}
				
				// Sun times are computed for today and formatted as date and time joined by T, the
				// same shape the fcd branch builds from dt and sr, so the first day's values
				// replace these.
				new SunTimes();
				Date calendarSunrise = SunTimes.getSunrise(this.location, timezoneOffset, new Date());
				String sunrise = TimeFormatter.formatDate(calendarSunrise, "yyyy-MM-dd HH:mm:ss").replace(" ", "T");
				this.weatherInfo.current.sunrise = sunrise;
				
				Date calendarSunset = SunTimes.getSunset(this.location, timezoneOffset, new Date());
				String sunset = TimeFormatter.formatDate(calendarSunset, "yyyy-MM-dd HH:mm:ss").replace(" ", "T");
				this.weatherInfo.current.sunset = sunset;
			}
			
			//
			// obs node
			//
			else if(localName.equals("obs")){
				// tf is the feels-like value in Fahrenheit, and Celsius is derived from its
				// integer; a missing tf clears both so that the latest branch can fill them.
				if (attrs.getValue("tf") != null && !attrs.getValue("tf").trim().equals("")) {
					int temperatureF = Integer.parseInt(attrs.getValue("tf"));
					this.weatherInfo.current.feelsLikeF = attrs.getValue("tf");
					this.weatherInfo.current.feelsLikeC = String.valueOf(WeatherMath.fahrenheitToCelsius(temperatureF));
				} else {
					this.weatherInfo.current.feelsLikeF = "";
					this.weatherInfo.current.feelsLikeC = "";
				}
				
				// rh is kept in fields as both text and number for the apparent temperature
				// calculation further down.
				if (attrs.getValue("rh") != null && !attrs.getValue("rh").trim().equals("")) {
					this.humidityText = attrs.getValue("rh").trim();
					this.weatherInfo.current.humidity = this.humidityText;
					this.humidity = Float.parseFloat(this.humidityText);		
				}
				
				// The icon code must be set before the temperature check below, which may swap it
				// for another variant.
				if (attrs.getValue("s") != null && !attrs.getValue("s").equals("")) {
					this.weatherInfo.current.imageCode = attrs.getValue("s");
				}
				
				// t is in Fahrenheit; its parsed value decides the variant swap and gives the
				// Celsius text.
				if (attrs.getValue("t") != null && !attrs.getValue("t").trim().equals("")) {
					
					this.temperatureText = attrs.getValue("t").trim();
					
					this.temperature  = Integer.parseInt(this.temperatureText);
					
					if (this.temperature < 23){
						// Below 23 degrees, some sky codes use alternative variants
						
						if (this.weatherInfo.current.imageCode.equals("d430")) {
							this.weatherInfo.current.imageCode = "d432";
						}
						if (this.weatherInfo.current.imageCode.equals("n430")) {
							this.weatherInfo.current.imageCode = "n432";
						}
						
						// For example, with t of 20, d210 and d310 both become d312; at 23 or
						// above every code is kept as sent.
						if (this.weatherInfo.current.imageCode.equals("d210") || this.weatherInfo.current.imageCode.equals("d310") || this.weatherInfo.current.imageCode.equals("d410")) {
							this.weatherInfo.current.imageCode = "d312";
						}
						if (this.weatherInfo.current.imageCode.equals("n210") || this.weatherInfo.current.imageCode.equals("n310") || this.weatherInfo.current.imageCode.equals("n410")) {
							this.weatherInfo.current.imageCode = "n312";
						}
						
						
						if (this.weatherInfo.current.imageCode.equals("d220") || this.weatherInfo.current.imageCode.equals("d320")) {
							this.weatherInfo.current.imageCode = "d322";
						}
						if (this.weatherInfo.current.imageCode.equals("n220") || this.weatherInfo.current.imageCode.equals("n320")) {
							this.weatherInfo.current.imageCode = "n322";
						}
						
						
						
						if (this.weatherInfo.current.imageCode.equals("d420")) {
							this.weatherInfo.current.imageCode = "d422";
						}
						if (this.weatherInfo.current.imageCode.equals("n420")) {
							this.weatherInfo.current.imageCode = "n422";
						}
					}
					
					
					// tempF holds Fahrenheit and tempC holds Celsius.
					this.weatherInfo.current.tempF = this.temperatureText;
					this.weatherInfo.current.tempC = String.valueOf(WeatherMath.fahrenheitToCelsius(this.temperature));
				} else {
					this.weatherInfo.current.tempF = "";
					this.weatherInfo.current.tempC = "";
				}
				
				// uv is copied as given, possibly null; the latest branch fills it when it is null
				// or empty.
				this.weatherInfo.current.uvIndex = attrs.getValue("uv");
				
				// The wind text is the speed in mph plus the direction when present, so ws 10 with
				// wn NW gives "10 mph NW".
				if (attrs.getValue("ws") != null && !attrs.getValue("ws").trim().equals("")) {
					this.windText = attrs.getValue("ws") + " mph ";
					if (attrs.getValue("wn") != null && !attrs.getValue("wn").trim().equals("")) {
						this.windText += attrs.getValue("wn");		
					}
					String windSpeed = attrs.getValue("ws"); 
					if (!windSpeed.equals("")) {
						try {
							// A non-numeric speed keeps the previous windSpeed, which starts at 0.
							this.windSpeed = Integer.parseInt(windSpeed);
						}
						catch(Exception ex) {}
					}
					
					// Feels-like temperature from temperature, wind speed and humidity
					if (!windSpeed.equals("") && !this.temperatureText.equals("") && !this.humidityText.equals("")) {
						// temperatureText and humidityText are fields, so values left by an
						// earlier element also count here; the result replaces any feels-like
						// value taken from tf.
						this.windChill = WeatherMath.apparentTemperature(this.temperature, this.windSpeed, this.humidity);
						this.weatherInfo.current.feelsLikeF = String.valueOf(this.windChill);
						this.weatherInfo.current.feelsLikeC = String.valueOf(WeatherMath.fahrenheitToCelsius(this.windChill));
					}
					
					this.weatherInfo.current.wind = this.windText;
				}
				
				if (attrs.getValue("dp") != null && !attrs.getValue("dp").equals("")) {
					this.weatherInfo.current.dewPoint = attrs.getValue("dp");		
				}
				
				if (attrs.getValue("p") != null && !attrs.getValue("p").equals("")) {
					this.weatherInfo.current.pressure = attrs.getValue("p") + " in";		
				}
				
				if (attrs.getValue("v") != null && !attrs.getValue("v").equals("")) {
					this.weatherInfo.current.visibility = attrs.getValue("v");		
				}
				
				// The condition is mapped from imageCode after any cold variant swap, together
				// with the configured provider.
				if (attrs.getValue("s") != null && !attrs.getValue("s").equals("")) {
					String condition = WeatherIconMapper.mapProviderCode(this.weatherInfo.current.imageCode, Prefs.getWeatherProvider());
					this.weatherInfo.current.condition = condition;		
				}
				
				// A pw code replaces the icon-based condition with a named one, and padded and
				// plain forms match alike, so "05" and "5" both give haze; a code of 0, an empty
				// code or an unlisted code keeps the icon condition.
				if (attrs.getValue("pw") != null && !attrs.getValue("pw").equals("")  && !attrs.getValue("pw").equals("0")) {
					String weatherCode = attrs.getValue("pw");
					
					if (weatherCode.equals("04") || weatherCode.equals("4")) {
						this.weatherInfo.current.condition = "smoke";		
					}
					else if (weatherCode.equals("05") || weatherCode.equals("5")) {
						this.weatherInfo.current.condition = "haze";		
					}
					else if (weatherCode.equals("06") || weatherCode.equals("6")) {
						this.weatherInfo.current.condition = "dust";		
					}
					else if (weatherCode.equals("07") || weatherCode.equals("7")) {
						this.weatherInfo.current.condition = "sand";		
					}
					else if (weatherCode.equals("08") || weatherCode.equals("8")) {
						this.weatherInfo.current.condition = "dust";		
					}
					else if (weatherCode.equals("09") || weatherCode.equals("9")) {
						this.weatherInfo.current.condition = "sand_storm";		
					}
					else if (weatherCode.equals("10") || weatherCode.equals("110")) {
						this.weatherInfo.current.condition = "mist";		
					}
					else if (weatherCode.equals("30") || weatherCode.equals("31") || weatherCode.equals("32") ||
							weatherCode.equals("33") || weatherCode.equals("34") || weatherCode.equals("35")) {
						this.weatherInfo.current.condition = "dust";		
					}
					else if (weatherCode.equals("104") || weatherCode.equals("105") || weatherCode.equals("111")) {
						this.weatherInfo.current.condition = "haze";		
					}
					else if (weatherCode.equals("174") || weatherCode.equals("175") || weatherCode.equals("176") 
							|| weatherCode.equals("177") || weatherCode.equals("178")) {
						this.weatherInfo.current.condition = "flurries";		
					}
					else if (weatherCode.equals("189")) {
						this.weatherInfo.current.condition = "hail";		
					}
					else if (weatherCode.equals("199")) {
						this.weatherInfo.current.condition = "storm";		
					}
					else if (weatherCode.equals("206")) {
						this.weatherInfo.current.condition = "dust";		
					}
					else if (weatherCode.equals("208")) {
						this.weatherInfo.current.condition = "sand";
					}
				}
			}
			
			//
			// latest node
			//
			else if(localName.equals("latest")){
				// latest fills only the current fields still empty, so obs values win when obs
				// comes first; feelsLikeF, humidity, tempF and wind must already be non-null
				// strings for these checks to run.
				if (attrs.getValue("tf") != null && !attrs.getValue("tf").trim().equals("") && this.weatherInfo.current.feelsLikeF.equals("")) {
					int temperatureF = Integer.parseInt(attrs.getValue("tf"));
					this.weatherInfo.current.feelsLikeF = attrs.getValue("tf");
					this.weatherInfo.current.feelsLikeC = String.valueOf(WeatherMath.fahrenheitToCelsius(temperatureF));
				}
				
				if (attrs.getValue("rh") != null && !attrs.getValue("rh").trim().equals("") && this.weatherInfo.current.humidity.equals("")) {
					this.humidityText = attrs.getValue("rh").trim();
					this.weatherInfo.current.humidity = this.humidityText;
					this.humidity = Float.parseFloat(this.humidityText);
				}
				
				if (this.weatherInfo.current.imageCode.equals("")) {
					this.weatherInfo.current.imageCode = attrs.getValue("s");
				}
				
				// Only the temperature is filled here, with no variant swap and no apparent
				// temperature.
				if (attrs.getValue("t") != null && !attrs.getValue("t").trim().equals("") && this.weatherInfo.current.tempF.equals("")) {
					
					this.temperatureText = attrs.getValue("t").trim();
					
					this.temperature = Integer.parseInt(this.temperatureText);
					
					this.weatherInfo.current.tempF = this.temperatureText;
					this.weatherInfo.current.tempC = String.valueOf(WeatherMath.fahrenheitToCelsius(this.temperature));
				}
				
				if (this.weatherInfo.current.uvIndex == null || this.weatherInfo.current.uvIndex.equals("")) {
					this.weatherInfo.current.uvIndex = attrs.getValue("uv");
				}
				
				if (attrs.getValue("ws") != null && !attrs.getValue("ws").trim().equals("") && this.weatherInfo.current.wind.equals("")) {
					this.windText = attrs.getValue("ws") + " mph ";
					if (attrs.getValue("wn") != null && !attrs.getValue("wn").trim().equals("")) {
						this.windText += attrs.getValue("wn");		
					}
					this.weatherInfo.current.wind = this.windText;
				}
				
				// Unlike the checks above, dewPoint, pressure and visibility are copied without
				// checking the attribute, so an absent p is stored as "null in".
				if (this.weatherInfo.current.dewPoint.equals("")) {
					this.weatherInfo.current.dewPoint = attrs.getValue("dp");
				}
				
				if (this.weatherInfo.current.pressure.equals("")) {
					this.weatherInfo.current.pressure = attrs.getValue("p") + " in";
				}
				
				if (this.weatherInfo.current.visibility.equals("")) {
					this.weatherInfo.current.visibility = attrs.getValue("v");
				}
				
				// The condition is mapped only when obs left it empty, using whatever imageCode
				// now holds.
				if (this.weatherInfo.current.condition.equals("")) {
					String icon = WeatherIconMapper.mapProviderCode(this.weatherInfo.current.imageCode, Prefs.getWeatherProvider());
					this.weatherInfo.current.condition = icon;		
				}
			}
			
			//
			// fcd node
			//
			else if(localName.equals("fcd")){
				// Each fcd appends a new day, and every write below goes to it through
				// getLastDailyForecast.
				this.weatherInfo.dailyForecasts.add(new DailyForecast());
				this.weatherInfo.getLastDailyForecast().date = attrs.getValue("dt");
				
				// high temperature
				if (attrs.getValue("tx") != null  && !attrs.getValue("tx").trim().equals("")) {
					// A non-numeric tx throws here, so the day stays in the list with only its
					// date set.
					int maxTemperatureF = Integer.parseInt(attrs.getValue("tx"));
					this.weatherInfo.getLastDailyForecast().highF = attrs.getValue("tx");
					this.weatherInfo.getLastDailyForecast().highC = String.valueOf(WeatherMath.fahrenheitToCelsius(maxTemperatureF));
				} else {	
					this.weatherInfo.getLastDailyForecast().highF = "";
					this.weatherInfo.getLastDailyForecast().highC = "";
				}
				
				// humidity
				this.weatherInfo.getLastDailyForecast().humidity = attrs.getValue("rhx") + "/" + attrs.getValue("rhn");
				
				// low temperature
				if (attrs.getValue("tn") != null && !attrs.getValue("tn").trim().equals("")) {
					// Unlike tx, a bad tn does not abort the day: the Celsius conversion falls
					// back to 0 while lowF keeps the raw text.
					int minTemperatureF = 0;
					
					try {
						minTemperatureF = Integer.parseInt(attrs.getValue("tn"));
					} catch(Exception ex) {}
					
					this.weatherInfo.getLastDailyForecast().lowF = attrs.getValue("tn");
					this.weatherInfo.getLastDailyForecast().lowC = String.valueOf(WeatherMath.fahrenheitToCelsius(minTemperatureF));
				} else {
					this.weatherInfo.getLastDailyForecast().lowF = "";
					this.weatherInfo.getLastDailyForecast().lowC = "";
				}
				
				// With a dewPoint of "50" and a pr of "20", the first day leaves the current
				// dewPoint as "50|20".
				try {
					if (attrs.getValue("pr") != null && !attrs.getValue("pr").equals("")) {
						this.weatherInfo.getLastDailyForecast().precipitation = attrs.getValue("pr");
						
						// For the first forecast day, also append the precipitation to the current dew point field
						if (this.isFirstDay) {
							String dewPointTemp = this.weatherInfo.current.dewPoint;
							this.weatherInfo.current.dewPoint = dewPointTemp + "|" + attrs.getValue("pr");
						}
					}
				} catch(Exception ex) {}
				
				try {
					if (attrs.getValue("px") != null && !attrs.getValue("px").equals("")) {
						// px gets an " in" suffix, so "0.25" becomes "0.25 in".
						this.weatherInfo.getLastDailyForecast().precipitationAmount = attrs.getValue("px") + " in";
					}
				} catch(Exception ex) {}
				
				if (attrs.getValue("s") != null && !attrs.getValue("s").equals("")) {
					this.weatherInfo.getLastDailyForecast().imageCode = attrs.getValue("s");
				}
				
				if (attrs.getValue("sr") != null && !attrs.getValue("sr").equals("")) {
					this.weatherInfo.getLastDailyForecast().sunrise = attrs.getValue("dt") + "T" + attrs.getValue("sr");
					
					// For the first forecast day, also set the current sunrise
					if (this.isFirstDay) {
						this.weatherInfo.current.sunrise = attrs.getValue("dt") + "T" + attrs.getValue("sr");
					}
				}
				if (attrs.getValue("ss") != null && !attrs.getValue("ss").equals("")) {
					this.weatherInfo.getLastDailyForecast().sunset = attrs.getValue("dt") + "T" + attrs.getValue("ss");
					
					// For the first forecast day, also set the current sunset
					if (this.isFirstDay) {
						this.weatherInfo.current.sunset = attrs.getValue("dt") + "T" + attrs.getValue("ss");
					}
				}
				if (attrs.getValue("uv") != null && !attrs.getValue("uv").equals("")) {
					this.weatherInfo.getLastDailyForecast().uvIndex = attrs.getValue("uv");
				}
				if (attrs.getValue("ws") != null && !attrs.getValue("ws").equals("")) {
					String windText = attrs.getValue("ws") + " mph ";
					if (attrs.getValue("wn") != null && !attrs.getValue("wn").equals("")) {
						windText += attrs.getValue("wn");		
					}
					this.weatherInfo.getLastDailyForecast().windText = windText;
				}
				// dt is read in yyyy-MM-dd form to name the weekday.
				this.weatherInfo.getLastDailyForecast().dayName = TimeFormatter.getDayOfWeek(attrs.getValue("dt"), "yyyy-MM-dd");
				
				// The condition is mapped even when no s was given, using whatever imageCode the
				// new entry holds.
				String icon = WeatherIconMapper.mapProviderCode(this.weatherInfo.getLastDailyForecast().imageCode, Prefs.getWeatherProvider());
				this.weatherInfo.getLastDailyForecast().condition = icon;		
			}
			
			//
			// fch node
			//
			else if(localName.equals("fch")){
				// Each fch appends a new hour, which the lines below edit through
				// getLastHourlyForecast.
				this.weatherInfo.hourlyForecasts.add(new HourlyForecast());
				
				if (attrs.getValue("rh") != null && !attrs.getValue("rh").equals("")) {
					this.weatherInfo.getLastHourlyForecast().humidity = attrs.getValue("rh");
				}
				
				if (attrs.getValue("dt") != null && !attrs.getValue("dt").equals("")) {
					String time = attrs.getValue("dt");
					if (time != null && !time.trim().equals("")) {
						// Append minutes when the time has no colon
						String[] dateSplit = time.split("\\:");
						// A bare hour gets minutes added, so "14" becomes "14:00" while "14:30" is
						// kept.
						if (dateSplit.length == 1) time = time + ":00";
						this.weatherInfo.getLastHourlyForecast().time = time;
					}
				}
				
				try {
					if (attrs.getValue("pr") != null && !attrs.getValue("pr").equals("")) {
						this.weatherInfo.getLastHourlyForecast().precip = attrs.getValue("pr");
					}
				}
				catch(Exception ex) {}
				
				try {
					if (attrs.getValue("p") != null && !attrs.getValue("p").equals("")) {
						this.weatherInfo.getLastHourlyForecast().pressure = attrs.getValue("p") + " in";
					}
				}
				catch(Exception ex) {}
				
				if (attrs.getValue("s") != null && !attrs.getValue("s").equals("")) {
					this.weatherInfo.getLastHourlyForecast().imageCode = attrs.getValue("s");
				}
				
				if (attrs.getValue("t") != null && !attrs.getValue("t").trim().equals("")) {
					int temperatureF = 0;
					try {
						// A bad t falls back to 0 for Celsius while tempF keeps the raw text.
						temperatureF = Integer.parseInt(attrs.getValue("t"));
					} catch(Exception ex) {}
					this.weatherInfo.getLastHourlyForecast().tempF = attrs.getValue("t");
					this.weatherInfo.getLastHourlyForecast().tempC = String.valueOf(WeatherMath.fahrenheitToCelsius(temperatureF));
				} else {
					this.weatherInfo.getLastHourlyForecast().tempF = "";
					this.weatherInfo.getLastHourlyForecast().tempC = "";
				}
				
				if (attrs.getValue("uv") != null && !attrs.getValue("uv").trim().equals("")) {
					// uv is appended to the pressure text after a bar, as in "29.92 in|3"; without
					// p, the part before the bar is whatever pressure the new entry held.
					String pressure = this.weatherInfo.getLastHourlyForecast().pressure;
					this.weatherInfo.getLastHourlyForecast().pressure = pressure + "|" + attrs.getValue("uv");
				}
				
				if (attrs.getValue("ws") != null && !attrs.getValue("ws").equals("")) {
					String windText = attrs.getValue("ws") + " mph ";
					if (attrs.getValue("wn") != null && !attrs.getValue("wn").equals("")) {
						windText += attrs.getValue("wn");		
					}
					this.weatherInfo.getLastHourlyForecast().windText = windText;
				}	
				
				if (attrs.getValue("s") != null && !attrs.getValue("s").equals("")) {
					String condition = WeatherIconMapper.mapProviderCode(this.weatherInfo.getLastHourlyForecast().imageCode, Prefs.getWeatherProvider());
					this.weatherInfo.getLastHourlyForecast().condition = condition;		
				}
			}
		} catch(Exception ex) {
			Log.e("Exception", "", ex);
		}
	}
 
	public final void endElement(String uri, String localName, String qName) {
		// Closing the first fcd ends the first-day updates to the current conditions; the flag is
		// never set back to true, so a reused handler treats no later day as first.
		if (localName.equals("fcd")) {
			this.isFirstDay = false;
		}
	}

	public final void startDocument() {
		// Prefs and WeatherInfo are created only when not already set, so a caller may supply
		// weatherInfo beforehand, and a reused handler keeps adding to the same object.
		if(this.settings == null) {
			this.settings = Prefs.getInstance();
		}
		if(this.weatherInfo == null) {
			this.weatherInfo = new WeatherInfo();
		}
	}
	
	public final void endDocument() {}
	
	// Private Fields
	private boolean isFirstDay = true;
	private boolean useDeviceTimezone = false;
	
	// Data Variables
	private int temperature = 0;
	/**
	 * windSpeed, humidity, temperatureText and humidityText carry their values across elements and
	 * feed the apparent temperature in the obs branch.
	 */
	private float windSpeed = 0;
	private float humidity = 0;
	private int windChill = 0;
	private String temperatureText = ""; 
	private String humidityText = "";
	private String windText = "";
	private int counter = 0;
	
	// Support Variables
	private TimeZone timeZone;
	
	// Public Fields
	public WeatherInfo weatherInfo;
	/**
	 * Starts as the constructor argument; the loc branch creates a Place when it is null and fills
	 * its summary and description when these are empty.
	 */
	public Place location;
	
	// Dependencies
	private Prefs settings;
}
