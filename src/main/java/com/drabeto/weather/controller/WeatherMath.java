/*
 * Stateless static helpers for weather arithmetic. They compute an apparent-temperature estimate
 * and convert between Fahrenheit and Celsius, mph and km/h, and millimetres and inches.
 * DecimalFormat wrappers format numbers or numeric strings and return the input string unchanged
 * when it does not parse.
 */
package com.drabeto.weather.controller;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class WeatherMath {

    private static final double WIND_FACTOR = 0.7;
    private static final double TEMP_FACTOR = 0.33;
    private static final double C_ADD = 4.0;
    private static final float A_SAT = 237.7f;
    private static final float M_SAT = 17.27f;
    private static final float DIFF_LIM = 5.0f;
    private static final float MPH2MS = 0.44704F;

    // Apparent temperature in Fahrenheit from temperature (F), wind speed (mph) and relative humidity (%),
    // kept within 5 degrees Celsius of the air temperature.
    public static int apparentTemperature(float tF, float vInMPH, float rh) {
        // Converts the wind speed from mph to metres per second.
        float wS = MPH2MS * vInMPH;
        float tC = (tF - 32.0F) * 0.5555556F;
        // Water vapour pressure in hPa: relative humidity times the saturation pressure from the
        // exponential using A_SAT and M_SAT.
        double e = (float) (rh / 100.0F * 6.105F * Math.exp(tC / (A_SAT + tC) * M_SAT));
        // Example: 86 F (30 C), 50% humidity and no wind give e ≈ 21.14 and app = round(30 + 6.98
        // − 0 − 4) = 33. The difference of 3 is within the limit, and 33 × 1.8 + 32 = 91.4 returns
        // 91.
        int app = (int) Math.round(tC + (e * TEMP_FACTOR) - (wS * WIND_FACTOR) - C_ADD);

        // Clamp example: 30 C at 100% humidity gives app 40, which is more than 5 above 30, so app
        // becomes 35 and 95 F is returned.
        if (((float) app - tC) > DIFF_LIM)
            app = Math.round(tC + DIFF_LIM);
        else if ((tC - (float) app) > DIFF_LIM)
            app = Math.round(tC - DIFF_LIM);

        return Math.round(app * 1.8F + 32.0F);
    }

    public static int fahrenheitToCelsius(int num) {
        // Example: 50 gives 18 × 0.5555556 = 10.0, which rounds to 10.
        return Math.round((num - 32) * 0.5555556F);
    }

    public static String formatMillimetres(float mm_) {
        // Divides by 0.0393701, so an input of 1 gives "25.4".
        return new DecimalFormat("#.##").format(mm_ / 0.0393701F);
    }

    public static String formatInteger(int num, String fmt) {
        return new DecimalFormat(fmt).format(num);
    }

    /**
     * With "#", DecimalFormat's default half-even rounding turns "21.6" into "22" and "22.5" into
     * "22". Non-numeric text such as "N/A" comes back as is.
     */
    public static String formatFloatString(String fload, String fmt) {
        try {
            float fnum = Float.parseFloat(fload);
            return new DecimalFormat(fmt).format(fnum);
        } catch (NumberFormatException ex) {
            return fload;
        }
    }

    public static String formatFloatStringLocale(String fload, String fmt, Locale loc) {
        try {
            float fnum = Float.parseFloat(fload);
            // The given locale's symbols set the separators, so a locale that uses a decimal comma
            // prints "3,5" rather than "3.5".
            return new DecimalFormat(fmt, new DecimalFormatSymbols(loc)).format(fnum);
        } catch (NumberFormatException ex) {
            return fload;
        }
    }

    public static int mphToKmh(int speed) {
        // Example: 60 gives 96.56, which rounds to 97.
        return Math.round(speed * 1.609344F);
    }

    public static String formatInches(float mm) {
        // Multiplies by 0.0393701, so 25.4 gives "1".
        return new DecimalFormat("#.##").format(mm * 0.0393701F);
    }

}
