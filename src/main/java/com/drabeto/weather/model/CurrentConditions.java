/*
 * Plain mutable holder for one location's current weather; numbers default to zero, strings to
 * empty.
 */
package com.drabeto.weather.model;

public final class CurrentConditions {

	public long locationId = 0;
	public long lastUpdate = 0;
	public String address = "";
	public long sunrise = 0;
	public long sunset = 0;
	public String condition = "";
	public int imageCode = 0;

	public CurrentConditions() {

	}
}
