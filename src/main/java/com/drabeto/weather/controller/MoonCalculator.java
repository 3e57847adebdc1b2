package com.drabeto.weather.controller;

import java.util.Calendar;

public final class MoonCalculator {

    Calendar calendar;
    public static final int[] cumulativeMonthDays = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    public static final int[] gregorianReform = new int[]{1582, 10, 5, 14};

    public MoonCalculator(Calendar calendar) {
        this.calendar = calendar;
    }

    // find angle in range 0 - 360
    public static double normalizeDegrees(double degrees) {
        // Uses floor, so negatives wrap upward: -30 gives 330 and 725 gives 5. Java's % would
        // leave -30.
        return degrees - Math.floor(degrees / 360.0) * 360.0;
    }

    /**
     * Returns the angle in degrees between the moon and the sun for the
     * given Julian day.
     */
    public static double moonLongitude(double j) {
        // Days are counted from Julian day 2444238.5.
        double days = j - 2.4442385E06;

        // sun's mean anomaly in radians
        double meanAnomaly = normalizeDegrees(normalizeDegrees(0.9856473320990837 * days) + 278.83354 - 282.596403) * 0.017453292519943295;

        // solve Kepler's equation by Newton's method
        double eccAnomaly = meanAnomaly;
        double delta;
        do {
            // Newton's method on E - e sin E = M with e = 0.016718, stopping once a step is at
            // most 1e-6 radians.
            delta = eccAnomaly - Math.sin(eccAnomaly) * 0.016718 - meanAnomaly;
            eccAnomaly -= delta / (1.0 - Math.cos(eccAnomaly) * 0.016718);
        } while (Math.abs(delta) - 1e-06 > 0.0);

        // arctangent approximation giving half of the true anomaly
        double t = Math.sqrt(1.0340044870138985) * Math.tan(eccAnomaly / 2.0);
        // 1.0340044870138985 is (1 + e) / (1 - e) for the same e. Values above 1 use atan(t) =
        // pi/2 - atan(1/t), which is undone below.
        boolean inverted = true;
        int steps = 0;
        boolean negative;
        if (t < 0.0) {
            t = -t;
            negative = true;
        } else {
            negative = false;
        }
        if (t > 1.0) {
            t = 1.0 / t;
        } else {
            inverted = false;
        }
        // Each pass applies tan(a - pi/6) = (t*sqrt3 - 1) / (t + sqrt3) until t is at most pi/12.
        // Every pass adds pi/6 back afterwards.
        for (; t > 0.2617993877991494; t = (t * 1.7320508075688772 - 1.0) * (1.0 / (t + 1.7320508075688772))) {
            steps++;
        }
        double t2 = t * t;
        double halfAnomaly = (0.55913709 / (t2 + 1.4087812) + 0.60310579 - t2 * 0.05160454) * t;
        for (; steps > 0; steps--) {
            halfAnomaly += 0.5235987755982988;
        }
        if (inverted) {
            halfAnomaly = 1.5707963267948966 - halfAnomaly;
        }

        // sun's ecliptic longitude
        double sunLon = normalizeDegrees((negative ? -halfAnomaly : halfAnomaly) * 57.29577951308232 * 2.0 + 282.596403);

        // moon's mean longitude and mean anomaly
        double moonMeanLon = normalizeDegrees(13.1763966 * days + 64.975464);
        double moonMeanAnomaly = normalizeDegrees(moonMeanLon - days * 0.1114041 - 349.383063);

        // perturbations of the moon's orbit
        double evection = Math.sin(((moonMeanLon - sunLon) * 2.0 - moonMeanAnomaly) * 0.017453292519943295) * 1.2739;
        double annualEquation = Math.sin(meanAnomaly) * 0.1858;
        double correctedAnomaly = moonMeanAnomaly + evection - annualEquation - Math.sin(meanAnomaly) * 0.37;
        double correctedLon = moonMeanLon + evection + Math.sin(correctedAnomaly * 0.017453292519943295) * 6.2886 - annualEquation
                + Math.sin(correctedAnomaly * 2.0 * 0.017453292519943295) * 0.214;

        // add the variation and subtract the sun's longitude
        return correctedLon + Math.sin((correctedLon - sunLon) * 2.0 * 0.017453292519943295) * 0.6583 - sunLon;
    }

    /**
     * Convert from a calendar to Julian Day date.
     *
     * Julian (rather than Gregorian) calendar is assumed for dates before
     * October 5, 1582, and the Gregorian (rather than Julian) calendar for
     * dates thereafter.
     */
    public final double julianDay() {
        long year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Calendar months are 0-based, so 9 is October. January and February become months 13 and
        // 14 of the previous year.
        int m = month + 1;
        long y;
        if (m <= 2) {
            y = year - 1L;
            m += 12;
        } else {
            y = year;
        }

        int gregorianCorrection;
        if (year >= 1582L && (year != 1582L || month >= 9 && (month != 9 || day >= 5))) {
            int century = (int) (y / 100L);
            gregorianCorrection = 2 - century + century / 4;
        } else {
            gregorianCorrection = 0;
        }

        // Example: 2000-01-01 12:00 gives y 1999, m 13, correction -13, julian 2453069, and the
        // result 2451545.0.
        double julian = (long) ((y + 4716L) * 365.25) + (int) ((m + 1) * 30.6001) + day + gregorianCorrection;
        double seconds = second + (minute + hour * 60L) * 60L;
        return julian - 1524.5 + seconds / 86400.0;
    }

    // calculate illumination (synodic phase), 0-100 % (Full moon=100%), negative in the second half of the cycle
    public final double moonIllumination() {

        double moonLon = moonLongitude(julianDay());
        // (1 - cos)/2 maps 90° to 50 and 180° to 100.
        double moonPhase = (1.0 - Math.cos(0.017453292519943295 * moonLon)) / 2.0 * 100.0;

        // Past 180° the sign flips, so waning values are negative.
        if (0.0 < normalizeDegrees(moonLon) - 180.0) {
            moonPhase = -moonPhase;
        }

        return moonPhase;
    }
}
