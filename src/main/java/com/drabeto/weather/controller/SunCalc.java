package com.drabeto.weather.controller;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * SunCalc class which calculates the sunset and sunrise
 */
public final class SunCalc {

    /**
     * Finds sunrise and sunset by stepping through 24 hours and locating the horizon crossings.
     * All work happens in the constructor.
     */
    private int dayNumber;
    private double latitude;
    private double longitude;
    private Date date;
    private int dayOfMonth;
    private double daysSinceJ2000;
    private double julianCenturies;
    private int month;
    private int year;
    private double gregorianCorrection;
    private double monthDistance;

    private double julianDay;
    private double utcOffset;
    private double sinLatitude;
    private double cosLatitude;
    private double sunriseMinute;
    private double sunriseHour;
    private double sunsetHour;
    private double sunsetMinute;
    boolean hasRise = false;
    private double siderealTime;
    private double lastCrossing;
    private TimeZone timeZone = TimeZone.getDefault();
    private double raCurrent;
    private double prevDec;
    private double altitudeEnd;
    private double midDec;
    private double altitudeMid;
    private double siderealStart;
    private double siderealEnd;
    private double hourAngleStart;
    private double hourAngleEnd;
    Date sunrise;
    Date sunset;
    boolean hasSet = false;

    private boolean polarNight;

    private boolean daytimeResult;
    private boolean hasSunrise;
    private boolean hasSunset;
    private boolean gregorian = false;
    private double altitudeStart;
    private double zenith;
    private int index;
    private int sign;
    private double raStartd = 0;
    private double raEndd = 0;
    private double decStartd = 0;
    private double decEndd = 0;
    private double decCurrent;
    private double decDelta;
    private double raDelta;
    private double hourIndex;
    private double fractionOfDay;
    private double interpolatedRa;
    private double interpDec;
    private double hourAngleStep;
    private double midHourAngle;
    private boolean polarDay;

    public SunCalc(double latitude, double longitude, Date date, double utcOffset) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.utcOffset = utcOffset;
        compute();
    }

    public SunCalc(double latitude, double longitude, Date date, double utcOffset, TimeZone timeZone) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.utcOffset = utcOffset;
        this.timeZone = timeZone;
        compute();
    }

    /**
     * Compute the sunset and sunrise
     */
    private void compute() {
        try {
            // Year, month and day come from the date argument, which isDaytime also uses.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based; the formula below needs 1 to 12.
            month = calendar.get(Calendar.MONTH) + 1;
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // Hours become a negated fraction of a day, e.g. +2 h gives -0.0833. Longitude becomes
            // a fraction of a turn, e.g. 90 degrees gives 0.25.
            utcOffset /= 24;
            utcOffset = -utcOffset;
            longitude /= 360.0;
            // calc if the date is located inside/outside of the gregorian calendar
            if (year >= 1583) {
                gregorian = true;
            }
            // calculate the julian day number of the current date
            julianDay = -Math.floor((Math.floor((double) (month + 9) / 12) + year) * 7 / 4) + Math.floor((double) (275 * month) / 9) + dayOfMonth + 1721027;
            julianDay += year * 367;
            if (gregorian) {
                if (month - 9 < 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }
                monthDistance = Math.abs(month - 9);
                // Gregorian correction, e.g. month 3 of year 2000: sign -1, floor(6/7)=0,
                // floor(2000/100)+1=21, -floor(63/4)=-15, so julianDay changes by -13.
                gregorianCorrection = sign * Math.floor(monthDistance / 7);
                gregorianCorrection = Math.floor(year + gregorianCorrection);
                gregorianCorrection = Math.floor(gregorianCorrection / 100) + 1;
                gregorianCorrection = -Math.floor(3 * gregorianCorrection / 4);
                julianDay += gregorianCorrection + 2;
            }
            dayNumber = (int) julianDay - 1;
            // number of days since noon January 1st, 2000 CE
            daysSinceJ2000 = dayNumber - 2451545.0 + 0.5;
            // Centuries from J2000 plus one, e.g. 36525 days gives 2.0.
            julianCenturies = daysSinceJ2000 / 36525.0 + 1.0;
            // local sidereal time as fraction of a day
            siderealTime = (24110.5 + 8640184.813 * daysSinceJ2000 / 36525 + 86636.6 * utcOffset + 86400.0 * longitude) / 86400.0;
            // Keeps only the fraction of the day, e.g. 1.3 becomes 0.3.
            siderealTime = siderealTime - Math.floor(siderealTime);
            // sidereal time in radians (2 PI = full 360 degrees = 00:00:00 sidereal time)
            siderealTime *= 2 * Math.PI;
            // Moves the day count to local midnight before the sun position is computed.
            daysSinceJ2000 = daysSinceJ2000 + utcOffset;
            // right ascension and declination of the sun for this day and the next one
            double l, g, sinDec, rho, raTerm, decTerm;
            // Two passes: index 0 gives today's position, index 1 the next day's, because
            // daysSinceJ2000 grows by one per pass.
            for (index = 0; index <= 1; index++) {
                // mean longitude of the sun
                l = 0.779072 + 0.00273790931 * daysSinceJ2000;
                l -= Math.floor(l);
                l *= 2 * Math.PI;
                // mean anomaly of the sun
                g = 0.993126 + 0.0027377785 * daysSinceJ2000;
                g -= Math.floor(g);
                g *= 2 * Math.PI;
                sinDec = 0.39785 * Math.sin(l) - 0.01 * Math.sin(l - g) + 0.00333 * Math.sin(l + g) - 0.00021 * Math.sin(l) * julianCenturies;
                rho = 1.0 - 0.03349 * Math.cos(g) - 0.00014 * Math.cos(2 * l) + 0.00008 * Math.cos(l);
                raTerm = (-0.0001 - 0.04129 * Math.sin(2 * l) + 0.03211 * Math.sin(g) - 0.00104 * Math.sin(2 * l - g) - 0.00035 * Math.sin(2 * l + g) - 0.00008 * Math.sin(g) * julianCenturies) / Math.sqrt(rho - sinDec * sinDec);
                raCurrent = l + Math.atan(raTerm / Math.sqrt(1.0 - raTerm * raTerm));
                decTerm = sinDec / Math.sqrt(rho);
                decCurrent = Math.atan(decTerm / Math.sqrt(1.0 - decTerm * decTerm));
                if (index == 0) {
                    // stores the sun position of this date
                    raStartd = raCurrent;
                    decStartd = decCurrent;
                } else {
                    // stores the sun position of the next date
                    raEndd = raCurrent;
                    decEndd = decCurrent;
                }
                // process the next date
                daysSinceJ2000++;
            }
            // if raEnd is smaller than raStart, then add 2 PI (RA = right ascension)
            if (raEndd < raStartd) {
                // Without this step, interpolation across the 0/2π wrap would run backwards round
                // the whole circle.
                raEndd += 2 * Math.PI;
            }
            // zenith for sunrise/sunset (about 90.833 degrees) in radians
            zenith = 1.5853349194640092;
            sinLatitude = Math.sin(latitude * Math.PI / 180);
            cosLatitude = Math.cos(latitude * Math.PI / 180);
            lastCrossing = raStartd;
            prevDec = decStartd;
            raDelta = raEndd - raStartd;
            decDelta = decEndd - decStartd;
            // sidereal hour angle covered in one hour, in radians
            hourAngleStep = 0.26251616834300473;
            // fixed sunrise/sunset values if we never actually cross zero.
            sunriseHour = 99;
            sunriseMinute = 99;
            sunsetHour = 99;
            sunsetMinute = 99;
            altitudeStart = 0;
            altitudeEnd = 0;
            // Altitudes are measured against the zenith's cosine, so 0 is the rise/set horizon. A
            // sign change between the start and end of an hour marks an event in that hour.
            for (index = 0; index < 24; index++) {
                hourIndex = index;
                // This is the end of the hour, e.g. hour 5 gives 6/24 = 0.25 of the day's RA and
                // declination change.
                fractionOfDay = (hourIndex + 1.0) / 24.0;
                interpolatedRa = raStartd + fractionOfDay * raDelta; // right ascension interpolated for THIS hour
                interpDec = decStartd + fractionOfDay * decDelta; // declination interpolated for THIS hour

                siderealStart = siderealTime + (hourIndex) * hourAngleStep; // sidereal time for start of THIS hour
                siderealEnd = siderealStart + hourAngleStep; // sidereal time for end of THIS hour
                // The start hour angle uses the RA from the end of the previous hour, which both
                // branches below store in lastCrossing.
                hourAngleStart = siderealStart - lastCrossing; // hour angle for start of THIS hour
                hourAngleEnd = siderealEnd - interpolatedRa; // hour angle for end of THIS hour
                // get hour angle for the center of THIS hour
                midHourAngle = (hourAngleEnd + hourAngleStart) / 2.0;
                // get interpolated declination for the center of THIS hour
                midDec = (interpDec + prevDec) / 2.0;
                // on the first hour of a day, calculate altitude at the start of the hour
                if (index == 0) {
                    altitudeStart = sinLatitude * Math.sin(prevDec) + cosLatitude * Math.cos(prevDec) * Math.cos(hourAngleStart) - Math.cos(zenith);
                } else {
                    // on every other hour, we already know the altitude at the start of the hour
                    altitudeStart = altitudeEnd;
                }
                // calculate altitude at the end of the hour based on interpolated hour angle and declination
                altitudeEnd = sinLatitude * Math.sin(interpDec) + cosLatitude * Math.cos(interpDec) * Math.cos(hourAngleEnd) - Math.cos(zenith);
                // if altitude at start and end of the hour are on the same side of the horizon
                if ((altitudeStart >= 0 && altitudeEnd >= 0) || (altitudeStart < 0 && altitudeEnd < 0)) {
                    // then there is no event in this hour
                    lastCrossing = interpolatedRa;
                } else {

                    altitudeMid = sinLatitude * Math.sin(midDec) + cosLatitude * Math.cos(midDec) * Math.cos(midHourAngle) - Math.cos(zenith);

                    // Make a square curve from altitudeStart, altitudeMid and altitudeEnd.
                    // With square equation: altitude(t) = a*t² + b*t + c
                    double a = 2 * altitudeEnd - 4 * altitudeMid + 2 * altitudeStart;
                    double b = 4 * altitudeMid - 3 * altitudeStart - altitudeEnd;
                    double dis = b * b - 4 * a * altitudeStart;
                    // if discriminant is negative, then no solution exists
                    if (!(dis < 0)) {
                        double e = Math.sqrt(dis);

                        // These two flags are reset for each crossing. hasRise and hasSet persist
                        // for the whole day. An altitude of exactly 0 at the start of the hour
                        // sets neither flag.
                        hasSunrise = false;
                        hasSunset = false;
                        if (altitudeStart < 0 && altitudeEnd > 0) {
                            hasSunrise = true; // ascending, sunrise
                            this.hasRise = true;
                        }
                        if (altitudeStart > 0 && altitudeEnd < 0) {
                            hasSunset = true; // descending, sunset
                            this.hasSet = true;
                        }
                        // take first matching solution
                        double t = (e - b) / (2.0 * a);
                        if (t > 1 || t < 0) {
                            t = (-e - b) / (2.0 * a);
                        }
                        // now t is the point where altitude = 0, and hasSunrise or hasSunset are appropriately set
                        if (hasSunrise) {
                            // Adding 1/120 h (30 s) before flooring rounds to the nearest minute,
                            // e.g. 6.4958 becomes 6.5042, giving 6 h 30 min. A later event of the
                            // same kind in the day overwrites an earlier one.
                            sunriseHour = Math.floor(hourIndex + t + 1.0 / 120);
                            sunriseMinute = Math.floor((hourIndex + t + 1.0 / 120 - sunriseHour) * 60);
                        }
                        if (hasSunset) {
                            sunsetHour = Math.floor(hourIndex + t + 1.0 / 120);
                            sunsetMinute = Math.floor((hourIndex + t + 1.0 / 120 - sunsetHour) * 60);
                        }
                    }
                    lastCrossing = interpolatedRa;
                }
                prevDec = interpDec;
                // move on to the next hour of the day!
            }

            // With no crossing in any hour, the altitude at the end of the last hour decides polar
            // night or polar day.
            if ((!this.hasRise && !this.hasSet)) {
                // if altitude is below the horizon, then the sun stays down
                if (altitudeEnd < 0) {
                    polarNight = true;
                } else {
                    // otherwise the sun stays up
                    polarDay = true;
                }
            }
            //adjust the sunrise and sunset with DST
            if (this.hasRise) {
                // Only hour and minute are set; seconds and milliseconds keep the current time's
                // values. ZONE_OFFSET takes the zone's full offset at that instant, DST included,
                // so DST_OFFSET is set to 0.
                calendar.set(Calendar.HOUR_OF_DAY, (int) sunriseHour);
                calendar.set(Calendar.MINUTE, (int) sunriseMinute);
                int offset = timeZone.getOffset(calendar.getTimeInMillis());
                calendar.set(Calendar.ZONE_OFFSET, offset);
                calendar.set(Calendar.DST_OFFSET, 0);
                sunrise = calendar.getTime();
            }
            if (this.hasSet) {
                calendar.set(Calendar.HOUR_OF_DAY, (int) sunsetHour);
                calendar.set(Calendar.MINUTE, (int) sunsetMinute);
                int offset = timeZone.getOffset(calendar.getTimeInMillis());
                calendar.set(Calendar.ZONE_OFFSET, offset);
                calendar.set(Calendar.DST_OFFSET, 0);
                sunset = calendar.getTime();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sunrise is inclusive and sunset exclusive. If both exist but sunrise is later, daytime is
     * everything outside the span from set to rise.
     */
    public boolean isDaytime() {
        //Check if there are both a sunrise and a sunset :
        if (this.hasRise && this.hasSet) {
            if (sunrise.before(sunset)) {
                daytimeResult = (date.after(sunrise) || date.equals(sunrise)) && date.before(sunset);
            } else {
                // careful, sunrise is after sunset!
                daytimeResult = date.after(sunrise) || date.equals(sunrise) || date.before(sunset);
            }
            return daytimeResult;
        } else {
            if (polarDay) {
                //Sun is above horizon !
                daytimeResult = true;
                return true;
            } else if (polarNight) {
                //Sun is under the horizon !
                daytimeResult = false;
                return false;
            } else {
                //Check if we have sunrise ?
                if (this.hasRise) {
                    // With only a rise, it is light from sunrise onward. If compute failed early,
                    // every flag is false and the result is false.
                    daytimeResult = !date.before(sunrise);
                    return !date.before(sunrise);
                } else {
                    //If there is a sunset, then it was light before
                    if (this.hasSet) {
                        daytimeResult = date.before(sunset);
                        return date.before(sunset);
                    } else {
                        //We have no sunset, so it is dark
                        daytimeResult = false;
                        return false;
                    }
                }
            }
        }
    }

}
