package com.drabeto.weather.model;

/**
 * One hour of a location's forecast. time is "yyyy-MM-ddTHH:mm"; pressure is "pressure|uv index"
 * ("29.92 in|3"). imageCode and condition are as in CurrentConditions2. The stores keep pressure
 * in the column skycode_h.
 */
public final class HourlyForecast {
	public long id;
	public long locationId;
	public String time = "";
	public String imageCode = "";
	public String condition = "";
	public String tempC = "";
	public String tempF = "";
	public String feelsLikeC = "";
	public String feelsLikeF = "";
	public String windText = "";
	public String humidity = "";
	public String precip = "";
	public String uvIndex = "";
	public String pressure = "";

	public final String getTime() {
		return time;
	}

	public final String getCondition() {
		return condition;
	}
}
