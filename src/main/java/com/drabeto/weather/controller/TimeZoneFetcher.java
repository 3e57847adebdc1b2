/*
 * Asks the Google Maps time zone service about a place at the current time in seconds. The XML
 * reply is parsed with TimeZoneXmlHandler into a TimeZoneInfo. The result is null for a null
 * place, no response, a quota-exceeded reply or any failure along the way.
 */
package com.drabeto.weather.controller;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.drabeto.weather.model.NetworkUtils;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeZoneInfo;
import com.drabeto.weather.model.TimeZoneXmlHandler;

/**
 * Fetches the time zone of a place from the Google time zone service
 */
public final class TimeZoneFetcher {
    private static int MILLIS_PER_SECOND = 1000;

    public static TimeZoneInfo fetchTimeZone(Place place) {
        if (place == null) {
            return null;
        }
        // The location parameter is made of place.name and place.url joined by a comma, inserted
        // without URL encoding.
        String url = "https://maps.googleapis.com/maps/api/timezone/xml?sensor=false&timestamp=" + String.valueOf((System.currentTimeMillis() / MILLIS_PER_SECOND)) + "&location=" + place.name + "," + place.url;
        try {
            TimeZoneXmlHandler handler = new TimeZoneXmlHandler();
            String result = NetworkUtils.performGetRequest(url);
            // Upper-casing with Locale.ENGLISH keeps the quota check the same whatever the device
            // locale is.
            if (result != null && !result.toUpperCase(Locale.ENGLISH).contains("OVER_QUERY_LIMIT")) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // TimeZoneXmlHandler matches elements by localName, which needs a namespace-aware parser.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                xr.setContentHandler(handler);
                InputSource inputSource = new InputSource();
                inputSource.setCharacterStream(new StringReader(result));
                xr.parse(inputSource);
                // Parsing runs synchronously, so the handler's result is complete when parse
                // returns.
                return handler.result;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

}
