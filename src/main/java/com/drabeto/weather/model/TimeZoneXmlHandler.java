/*
 * SAX handler that builds one TimeZoneInfo per parsed document. startDocument creates the result,
 * startElement and endElement set and clear a flag for each of four element names, and characters
 * writes the trimmed text into the field whose flag is set. Both offsets are divided by 3600, so a
 * raw_offset of 3600 becomes 1.0.
 */
package com.drabeto.weather.model;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class TimeZoneXmlHandler extends DefaultHandler {

	private boolean inRawOffset;
	private boolean inDstOffset;
	private boolean inTimeZoneId;
	private boolean inTimeZoneName;
	private static int secondsPerHour = 3600;

	public TimeZoneInfo result = null;

	public TimeZoneXmlHandler() {
		super();
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		// Whitespace between tags also arrives here; with every flag false it changes nothing.
		final String characters = new String(ch, start, length).trim();

		if (inRawOffset) {
			// For example "-18000" gives -5.0; text that is not a number makes Float.valueOf throw
			// and stops the parse.
			result.rawOffset = Float.valueOf(characters) / secondsPerHour;
		} else if (inDstOffset) {
			result.dstOffset = Float.valueOf(characters) / secondsPerHour;
		} else if (inTimeZoneId) {
			result.timeZoneId = characters;
		} else if (inTimeZoneName) {
			result.timeZoneName = characters;
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String gName, final Attributes attributes) {
		// Matching is on localName, so element names are compared without a namespace prefix.
		if (localName.equals("raw_offset")) {
			inRawOffset = true;
		} else if (localName.equals("dst_offset")) {
			inDstOffset = true;
		} else if (localName.equals("time_zone_id")) {
			inTimeZoneId = true;
		} else if (localName.equals("time_zone_name")) {
			inTimeZoneName = true;
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String gName) {

		if (localName.equals("raw_offset")) {
			inRawOffset = false;
		} else if (localName.equals("dst_offset")) {
			inDstOffset = false;
		} else if (localName.equals("time_zone_id")) {
			inTimeZoneId = false;
		} else if (localName.equals("time_zone_name")) {
			inTimeZoneName = false;
		}
	}

	@Override
	public void startDocument() {
		// result stays null until a parse starts, so read it only after parsing has run.
		result = new TimeZoneInfo();
	}

	@Override
	public void endDocument() {
		// Nothing to do
	}
}
