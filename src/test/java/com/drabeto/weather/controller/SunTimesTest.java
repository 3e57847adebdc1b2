/*
 * Checks sunrise and sunset against known local times within 20 minutes, reading each result as
 * minutes past midnight in a chosen zone. One test switches the JVM's default zone to a
 * daylight-saving one and restores it afterwards.
 */
package com.drabeto.weather.controller;

import static org.junit.Assert.assertEquals;

import com.drabeto.weather.model.Place;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SunTimesTest {

    private static int minutesOfDay(Date d, String zone) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        f.setTimeZone(TimeZone.getTimeZone(zone));
        String hhmm = f.format(d);
        // "HH:mm" always gives two-digit fields, so "06:14" yields 6 × 60 + 14 = 374.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    /** On the equator the sun rises near 06:00 and sets near 18:00 local mean time all year. */
    @Test
    public void todaysSunriseAndSunsetOnTheEquator() {
        Place gulfOfGuinea = new Place("0", "0");
        // Longitude -78.47 is 78.47 × 4 ≈ 314 minutes, that is 5 h 14 min, behind Greenwich mean
        // time.
        Place quito = new Place("-0.18", "-78.47");
        Date now = new Date();
        assertEquals(6 * 60, minutesOfDay(SunTimes.getSunrise(gulfOfGuinea, "0", now), "GMT"), 20);
        assertEquals(18 * 60, minutesOfDay(SunTimes.getSunset(gulfOfGuinea, "0", now), "GMT"), 20);
        // Quito's clock is five hours behind; its longitude puts the sun 14 minutes later still.
        assertEquals(6 * 60 + 14, minutesOfDay(SunTimes.getSunrise(quito, "-5", now), "GMT-5"), 20);
    }

    /** The device in daylight saving time (Sydney in December): Sydney's sun times on its own clock. */
    @Test
    public void sunTimesWhileTheDeviceIsInDaylightSavingTime() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The swapped default must be put back in finally, or later tests in the same JVM would
        // run on Sydney's clock.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        try {
            Place sydney = new Place("-33.87", "151.21");
            // Parsed after the default zone was switched, so this is noon on Sydney's clock.
            Date day = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-12-21 12:00");
            assertEquals(5 * 60 + 41, minutesOfDay(SunTimes.getSunrise(sydney, "11", day), "Australia/Sydney"), 20);
            assertEquals(20 * 60 + 5, minutesOfDay(SunTimes.getSunset(sydney, "11", day), "Australia/Sydney"), 20);
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
