/*
 * Holds one parse result: the current conditions, the place, and ordered daily and hourly forecast
 * lists that the XML handler appends to.
 */
package com.drabeto.weather.model;

import java.util.ArrayList;
import java.util.List;

public final class WeatherInfo {
	
	public CurrentConditions2 current;
	public Place location;
	public List<DailyForecast> dailyForecasts;
	public List<HourlyForecast> hourlyForecasts;
	
	/**
	 * location is left null until a caller or the handler sets it.
	 */
	public WeatherInfo() {
		this.current = new CurrentConditions2();
		this.dailyForecasts = new ArrayList<DailyForecast>();
		this.hourlyForecasts = new ArrayList<HourlyForecast>();
	}
	
	public final CurrentConditions2 getCurrent() {
	    return this.current;
	}

	/**
	 * Meant to be called right after an add, to edit the newest entry; on an empty list get(-1)
	 * throws IndexOutOfBoundsException.
	 */
	public final DailyForecast getLastDailyForecast() {
		return dailyForecasts.get(this.dailyForecasts.size() - 1);
	}
	
	public final HourlyForecast getLastHourlyForecast() {
		return hourlyForecasts.get(this.hourlyForecasts.size() - 1);
	}
}
