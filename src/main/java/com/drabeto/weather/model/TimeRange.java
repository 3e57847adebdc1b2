/*
 * Holds a start and end time in minutes plus a timestamp, with setters for both ends and a getter
 * for the end.
 */
package com.drabeto.weather.model;

public final class TimeRange {
	public int startMinutes, endMinutes;
	public long timestamp;
	 
	public final int getEndMinutes() {
		return endMinutes;
	}

	public final void setStartMinutes(int startMinutes) {
		this.startMinutes = startMinutes;
	}

	public final void setEndMinutes(int endMinutes) {
		this.endMinutes = endMinutes;
	}
}
