/*
 * Encodes and decodes offset settings stored as "<flag>|<offset>". The flag is A or M for
 * automatic or manual, or Y or N for whether DST applies. Encoders add "+" to unsigned offsets.
 * Decoders split on "|" and treat a string without "|" as a bare value. The helpers turn these
 * strings into GMT ids or hours, and getTimeZone combines a raw offset and a DST offset setting
 * into a TimeZone based on the device's default zone.
 */
package com.drabeto.weather.controller;

import com.drabeto.weather.model.TimeZoneInfo;

import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class which allows to get the Time zone and other useful time zone methods.
 */
public final class TimeZoneUtils {

    /**
     * 3,600,000 ms, used to convert offsets in hours to milliseconds and back.
     */
    public static int HOUR_MILLIS = 1000 * 60 * 60;// HOUR_MILLIS =  3600 seconds
    /**
     * Only the letter before "|" is checked on read, by isAuto and isYes.
     */
    private static final String AUTO_MODE = "A|";
    private static final String MANUAL_MODE = "M|";
    private static final String YES = "Y|";
    private static final String NO = "N|";

    /**
     * Converts an offset value to a GMT time zone id
     */
    public static String toGmtId(String ICUOffsetID) {
        // Examples: "A|5:30" becomes "GMT+5:30", "M|-3" becomes "GMT-3" and "+2" becomes "GMT+2";
        // null or empty input gives "".
        String result = "";
        if (ICUOffsetID != null && !ICUOffsetID.equals("")) {
            result = "GMT";
            if (ICUOffsetID.contains("|")) {
                String[] arr = ICUOffsetID.split("\\|");
                // split drops trailing empty strings, so "A|" yields one element and gives "".
                if (arr.length < 2) {
                    return "";
                }
                if (arr[1] != null && !arr[1].equals("")) {
                    if (arr[1].startsWith("-") || arr[1].startsWith("+")) {
                        result = "GMT" + arr[1];
                    } else {
                        result = "GMT" + "+" + arr[1];
                    }
                }
            } else {
                if (ICUOffsetID == null || ICUOffsetID.equals("")) {
                    return "";
                }
                if (ICUOffsetID.startsWith("-") || ICUOffsetID.startsWith("+")) {
                    result = "GMT" + ICUOffsetID;
                } else {
                    result = "GMT" + "+" + ICUOffsetID;
                }
            }
        }
        return result;
    }


    /**
     * For example, ("5:30", true) gives "A|+5:30". result must not be null, since startsWith is
     * called on it.
     */
    public static String encodeAutoOffset(String result, boolean auto) {
        String value = result;
        if (!result.startsWith("+") && !result.startsWith("-")) {
            value = "+" + result;
        }
        value = (auto ? AUTO_MODE : MANUAL_MODE) + String.valueOf(value);
        return value;
    }

    /**
     * For example, ("-1", false) gives "N|-1".
     */
    public static String encodeYesNoOffset(String result, boolean yes) {
        String value = result;
        if (!result.startsWith("+") && !result.startsWith("-")) {
            value = "+" + result;
        }
        value = (yes ? YES : NO) + String.valueOf(value);
        return value;
    }

    /**
     * Returns the part after the first "|", or the whole string when there is none. "A|" leaves no
     * second element and null input throws; both are caught and give "".
     */
    public static String getValue(String ICUTimeZone) {
        String result = ICUTimeZone;
        try {
            if (ICUTimeZone.contains("|")) {
                result = ICUTimeZone.split("\\|")[1];
            }
        } catch (Exception ignored) {
            result = "";
        }
        return result;
    }

    /**
     * Same result as getValue for every input.
     */
    public static String getPayload(String ICUTimeZone) {
        String result = ICUTimeZone;
        try {
            if (ICUTimeZone.contains("|")) {
                result = ICUTimeZone.split("\\|")[1];
            }
        } catch (Exception ignored) {
            result = "";
        }
        return result;
    }

    /**
     * Is the time automatic ? If yes, returns true
     */
    public static boolean isAuto(String ICUTimeZone) {
        // A string without "|" counts as automatic. Null input throws here, because nothing
        // catches it.
        boolean result = true;
        if (ICUTimeZone.contains("|")) {
            result = ICUTimeZone.split("\\|")[0].equalsIgnoreCase("A");
        }
        return result;
    }

    public static boolean isYes(String ICUTimeZone) {
        // A string without "|" counts as no DST.
        boolean result = false;
        if (ICUTimeZone.contains("|")) {
            result = ICUTimeZone.split("\\|")[0].equalsIgnoreCase("Y");
        }
        return result;
    }

    /**
     * Parses an offset like "+05:30" into hours, e.g. 5.5
     *
     * @return offset in hours
     */
    public static float parseHourOffset(String offset) {
        //use by default the time zone of the device :
        float result = TimeZone.getDefault().getRawOffset() / (float) HOUR_MILLIS;
        if (offset == null || offset.trim().equals("")) {
            return result;
        }
        // Example: "+05:30" splits into "+05" and "30", hour 5 plus 0.5 gives 5.5. For "-00:30"
        // the hour parses as 0, so the sign is taken from split[0] to get -0.5.
        String[] split = offset.split("\\:");
        //We always should get 2 array elements ...
        if (split.length > 1) {
            int hour = 0;
            try {
                // An unparseable hour or minute part counts as 0 and does not fall back to the
                // device offset.
                hour = Integer.parseInt(split[0].replace("+0", "").replace("-0", "-").replace("+", ""));
            } catch (Exception ignored) {
            }
            float minutes = 0;
            try {
                minutes = (Float.parseFloat(split[1]) / 60);
            } catch (Exception ignored) {
            }
            return split[0].startsWith("-") ? (hour - minutes) : (hour + minutes);
        } else {
            // Input without ":" (for example "5") falls back to the device's raw offset, without
            // DST.
            return result;
        }
    }


    /**
     * Get an time zone
     */
    public static TimeZone getTimeZone(String rawOffset, String dstOffset) {
        // Returns the device default zone unchanged when the raw offset could not be parsed
        // (observesDst true). Otherwise the raw offset is set from the hour values, adjusted
        // against the device zone's current DST state.
        TimeZone result = TimeZone.getDefault();
        //Check if we have fixed data :
        TimeZoneInfo obs = parseOffsetPair(rawOffset, dstOffset);
        if (!obs.observesDst) {
            int raw = (int) (obs.rawOffset * HOUR_MILLIS);
            int dst = (int) (obs.dstOffset * HOUR_MILLIS);
            int offDst = (1 * HOUR_MILLIS);
            Date now = new Date();
            boolean obsDst = result.inDaylightTime(now);
            // A zone in DST adds its own saving on top of the raw offset. So with the device in
            // DST and no DST wanted, one hour is subtracted. With the device not in DST and DST
            // wanted, the DST offset is folded into raw. For example, raw 1 with dst 1 gives 2h.
            // In the other two cases raw is kept.
            if (!obsDst || dst == 0) {
                if (!obsDst && dst != 0) {
                    raw = raw + dst;
                } else if (obsDst && dst == 0) {
                    raw = raw - offDst;
                } else if (obsDst || dst != 0) {
                    return result;
                }
            }
            result.setRawOffset(raw);
        }
        return result;
    }

    /**
     * Parses the raw part as hours, from "x|h" or a bare "h", ignoring the flag. A missing value
     * or a number that won't parse sets observesDst. The DST part is parsed only when its flag is
     * "Y" or when it is a bare number. For example, ("M|5.5","Y|1") gives raw 5.5 and dst 1, while
     * ("A|2","N|1") gives dst 0. Null strings throw, since only NumberFormatException is caught.
     */
    private static TimeZoneInfo parseOffsetPair(String rawOffset, String dstOffset) {
        TimeZoneInfo result = new TimeZoneInfo();
        //Decode the raw offset
        try {
            float raw0;
            if (rawOffset.contains("|")) {
                //manual offset
                String[] dst = rawOffset.split("\\|");
                if (dst.length < 2) {
                    result.observesDst = true;
                } else {
                    raw0 = Float.parseFloat(dst[1]);
                    result.rawOffset = raw0;
                }
            } else {
                //auto offset
                raw0 = Float.parseFloat(rawOffset);
                result.rawOffset = raw0;
            }
        } catch (NumberFormatException nfe) {
            result.observesDst = true;
        }
        //decode dst :
        try {
            float raw1;
            if (dstOffset.contains("|")) {
                //manual offset
                String[] dst = dstOffset.split("\\|");
                if (dst.length < 2) {
                    result.dstOffset = 0;
                    return result;
                }
                if (dst[0].equalsIgnoreCase("Y")) {
                    //manual : dstOffset
                    raw1 = Float.parseFloat(dst[1]);
                } else {
                    //no DST
                    result.dstOffset = 0;
                    return result;
                }
            } else {
                //auto offset
                raw1 = Float.parseFloat(dstOffset);
            }
            result.dstOffset = raw1;
        } catch (NumberFormatException nfe) {
            result.dstOffset = 0;
        }
        return result;
    }

}
