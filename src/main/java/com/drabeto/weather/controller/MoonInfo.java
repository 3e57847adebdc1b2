/*
 * Turns the moment held by a calendar into moon text and a moon icon for display. The illumination
 * percentage, the icon and the age come from MoonCalculator's moon–sun angle for the calendar's
 * Julian day. The phase name comes from a separate integer estimate built from the day of the year
 * and the epact. The sign of moonIllumination, positive in the first half of the cycle and
 * negative in the second, picks between the two icon name families.
 */
package com.drabeto.weather.controller;

import com.bean.leap.weather.live.R;

import java.text.DecimalFormat;
import java.util.Calendar;

public final class MoonInfo {

    private MoonCalculator moonCalc;

    public MoonInfo(Calendar c) {
        moonCalc = new MoonCalculator(c);
    }

    // format moon illumination in percentage
    public final String illuminationPercent() {
        // The sign is dropped after rounding, so -73.6 becomes -74 and is shown as "74".
        long bris = Math.abs(Math.round(moonCalc.moonIllumination()));
        DecimalFormat df = new DecimalFormat("#");
        return df.format(bris);
    }

    // get name of moon phase
    public final String moonPhaseName() {
        String[] moonPhaseName = AppRef.getAppContext().getResources().getStringArray(R.array.moonPhases);

        // Days before each month, less one, indexed by month 1–12. Adding the day of the month
        // gives a zero-based day of the year: 1 January gives 0. Index 0 is used for an
        // out-of-range month.
        int[] jy = new int[]{-1, -1, 30, 58, 89, 119, 150, 180, 211, 241, 272, 303, 333};

        int d;
        int g;

        int year = moonCalc.calendar.get(Calendar.YEAR);
        int month = moonCalc.calendar.get(Calendar.MONTH) + 1;
        int day = moonCalc.calendar.get(Calendar.DAY_OF_MONTH);
        int hour = moonCalc.calendar.get(Calendar.HOUR);
        int minutes = moonCalc.calendar.get(Calendar.MINUTE);
        int seconds = moonCalc.calendar.get(Calendar.SECOND);

        // Each division is integer division of a value smaller than its divisor, so julian starts
        // as the plain day of the month.
        double julian = day + (hour / 24) + (minutes / 1440) + (seconds / 86400);

        if (month < 0 || month > 12) {
            month = 0;
        }

        julian += jy[month];

        // In a leap year, months after February move one day later.
        if (month > 2) {
            if ((year % 4 == 0) && ((year % 400 == 0) || (year % 100 != 0))) {
                julian += 1.0;
            }
        }

        // Golden number
        g = (year % 19) + 1;
        // Century
        int c = (year / 100) + 1;
        // Epact
        d = (g * 11 + 20 + (c * 8 + 5) / 25 - 5 - ((c * 3) / 4 - 12)) % 30;

        // Folds a zero result into 30, keeping the epact in 1..30 for positive years.
        if (d <= 0) {
            d = d + 30;
        }

        if ((d == 25 && g > 11) || d == 24) {
            d += 1;
        }

        // Gives an index 0..7; "& 7" folds the value 8 back to 0. For a sum of 10: 10*6+11=71,
        // 71%177=71, 71/22=3, so moonPhaseName[3] is returned. The array needs at least eight
        // entries.
        int moonCycle = (((int) julian + d) * 6 + 11) % 177 / 22 & 7;
        return moonPhaseName[moonCycle];
    }

    // get moon phase icon id
    public final long moonPhaseIconId() {
        String iconName;
        final double moonIllumination = moonCalc.moonIllumination();

        // Icon set 0 uses eleven images per half: illumination 47.3 gives round(5.73)=6, so
        // "moon_day6", and -47.3 gives "moon_n_day6".
        if (Prefs.getInstance().getThemeIconSet() == 0) {
            long moonPhase;
            if (moonIllumination >= 0) {
                moonPhase = Math.round(1 + (10 * moonIllumination / 100));
                iconName = "moon_day" + String.valueOf(moonPhase);
            } else {
                moonPhase = Math.round(1 + (-10 * moonIllumination / 100));
                iconName = "moon_n_day" + String.valueOf(moonPhase);
            }
        } else {
            long moonPhase;

            if (moonIllumination >= 0) {
                moonPhase = Math.round(1 + (10 * moonIllumination / 100));
                // Other icon sets map steps 3–5 to 2 and steps 8–10 to 7, so only steps 1, 2, 6, 7
                // and 11 are named, each with the "_m" suffix.
                if (moonPhase == 3 || moonPhase == 4 || moonPhase == 5) {
                    moonPhase = 2;
                }
                if (moonPhase == 8 || moonPhase == 9 || moonPhase == 10) {
                    moonPhase = 7;
                }
                iconName = "moon_day" + String.valueOf(moonPhase) + "_m";
            } else {
                moonPhase = Math.round(1 + (-10 * moonIllumination / 100));
                if (moonPhase == 3 || moonPhase == 4 || moonPhase == 5) {
                    moonPhase = 2;
                }
                if (moonPhase == 8 || moonPhase == 9 || moonPhase == 10) {
                    moonPhase = 7;
                }
                iconName = "moon_n_day" + String.valueOf(moonPhase) + "_m";
            }
        }

        String fullName = AppRef.getAppContext().getPackageName() + ":drawable/" + iconName;
        // getIdentifier returns 0 when no drawable has that name.
        return AppRef.getAppContext().getResources().getIdentifier(fullName, "drawable", AppRef.getAppContext().getPackageName());
    }

    // get moon age
    public final String moonAge() {
        double moonLongitude = MoonCalculator.moonLongitude(moonCalc.julianDay());

        // part of the synodic month (29.53058868 days) elapsed since the new moon
        double moonPhase = MoonCalculator.normalizeDegrees(moonLongitude) / 360.0 * 29.53058868;

        String intPart = WeatherMath.formatInteger((int) moonPhase, "#");
        String hourPart = WeatherMath.formatInteger((int) (24.0 * (moonPhase - Math.floor(moonPhase))), "#");
        String minutesPart = WeatherMath.formatInteger((int) (1440.0 * (moonPhase - Math.floor(moonPhase))) % 60, "#");

        // The singular day string is used only when the whole-day part is exactly "1".
        return intPart + (intPart.equals("1") ? " " + AppRef.getAppContext().getString(R.string.day) : " " + AppRef.getAppContext().getString(R.string.days)) + " & " + hourPart + ":" + minutesPart;
    }
}
