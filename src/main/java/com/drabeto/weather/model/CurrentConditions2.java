package com.drabeto.weather.model;

/**
 * Current conditions of a location. Temperatures are whole degrees as text; sunrise and sunset
 * are "yyyy-MM-ddTHH:mm". imageCode is the provider's own code (Foreca "d000", MyWeather2 "0")
 * and condition its name ("clear_day"), which picks the icon and the localized text.
 * rawOffset and dstOffset are the location's zone offsets in hours; once stored they carry the
 * "A|"/"M|" and "Y|"/"N|" prefixes of TimeZoneUtils. dewPoint is "dew|precipitation" (the amount of the first forecast day).
 * locationId is the provider's location id (Foreca), 0 when there is none.
 * The stores keep rawOffset, dstOffset, locationId and dewPoint in the columns skycode,
 * uvidescription, hourPrecipitation and accumulatedPrecipitation.
 */
public final class CurrentConditions2 {
	public String tempC = "";
	public String tempF = "";
	public String feelsLikeC = "";
	public String feelsLikeF = "";
	public String sunrise = "";
	public String sunset = "";
	public String imageCode = "";
	public String condition = "";
	public String wind = "";
	public String humidity = "";
	public String uvIndex = "";
	public String pressure = "";
	public String visibility = "";
	public String dewPoint = "";
	public String rawOffset = "";
	public String dstOffset = "";
	public long locationId;

	public final String getSunrise() {
		return sunrise;
	}

	public final String getSunset() {
		return sunset;
	}

	public final String getCondition() {
		return condition;
	}

	public final String getWind() {
		return wind;
	}

	public final String getHumidity() {
		return humidity;
	}

	public final String getUvIndex() {
		return uvIndex;
	}

	public final String getPressure() {
		return pressure;
	}

	public final String getRawOffset() {
		return rawOffset;
	}

	public final String getDstOffset() {
		return dstOffset;
	}
}
