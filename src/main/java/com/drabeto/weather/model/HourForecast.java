package com.drabeto.weather.model;

/**
 * Time and temperature are kept as strings and default to empty.
 */
public final class HourForecast {

	public long locationId = 0;
	public String time = "";
	public String temperature = "";
	public String condition = "";
	public boolean isDay = false;

	public HourForecast() {

	}
}
