/*
 * Filled by TimeZoneXmlHandler, which stores both offsets in hours.
 */
package com.drabeto.weather.model;

public final class TimeZoneInfo {
	String timeZoneId;
	String timeZoneName;
	public float rawOffset;
	public float dstOffset;
	public boolean observesDst;
}
