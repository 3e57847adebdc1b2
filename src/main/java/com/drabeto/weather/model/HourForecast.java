package com.drabeto.weather.model;

/**
 * A calendar of the calendar provider, as the calendar list shows it. Strings default to empty.
 */
public final class HourForecast {

	public long id = 0;
	public String accountName = "";
	public String displayName = "";
	public String ownerAccount = "";
	public boolean selected = false;

	public HourForecast() {

	}
}
