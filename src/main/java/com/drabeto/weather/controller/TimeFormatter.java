/*
 * Turns dates, epoch times and "HH:mm" strings into display text, and parses some of them back,
 * for event ranges, alarm text, clock times and date headers. Most methods read
 * Prefs.getInstance().shouldUse24Hrs() at call time. Within that choice, removeHourZero selects
 * the single-letter H or h over HH or hh. Locale.US is used where ASCII digits and English AM/PM
 * are wanted, and Locale.getDefault() or a passed locale where localized names are wanted.
 * Failures are swallowed rather than thrown: depending on the method the result falls back to "",
 * null, the input text or the current time, so each caller must handle that method's own fallback.
 */
package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.bean.leap.weather.live.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static date and time text helpers driven by the Prefs 12/24-hour and leading-zero settings. Each
 * call builds its own SimpleDateFormat, so no formatter state is shared between calls or threads.
 */
public final class TimeFormatter {

    /**
     * Current device-zone time as "yyyy/MM/dd HH:mm". It is always zero-padded and 24-hour,
     * whatever the user's preference.
     */
    public static String formatNow()
    {
        // Passing false keeps "MM" and "dd" unchanged, so the text stays fixed-width.
        return formatDateWithZone(new Date(),
                "yyyy/MM/dd HH:mm",
                TimeZone.getDefault(), false);
    }

    /**
     * Builds event range text. The today branch compares year and day of year; the other branches
     * compare DAY_OF_MONTH number only, not month or year. So with today the 31st, a start on the
     * 1st misses the tomorrow branch.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatTimeRange(long start, long end, boolean allDay)
    {
        // All three calendars use the device zone, so today and tomorrow are judged by the device
        // clock, not by the event's zone.
        Calendar now = Calendar.getInstance();
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(start);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(end);

        // All-day events skip the today and tomorrow checks, and both dates are printed even when
        // they are equal.
        if(allDay)
        {
            SimpleDateFormat formatter = null;

            // The pattern has no time fields, so both settings give the same text.
            if(Prefs.getInstance().shouldUse24Hrs())
            {
                formatter = new SimpleDateFormat("E, d MMM", Locale.getDefault());
            }
            else
            {
                formatter = new SimpleDateFormat("E, d MMM", Locale.getDefault());
            }
            return AppRef.getAppContext().getString(R.string.all_day) + ": " + formatter.format(startTime.getTime()) +
                    " - " + formatter.format(endTime.getTime());
        }
        else
        {
            // Start is today: times only, e.g. "9:00 - 17:00" in 24-hour mode.
            if(startTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && startTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
            {
                SimpleDateFormat formatter = null;

                if(Prefs.getInstance().shouldUse24Hrs())
                {
                    formatter = new SimpleDateFormat ("H:mm", Locale.getDefault());
                }
                else
                {
                    formatter = new SimpleDateFormat ("h:mm a", Locale.getDefault());
                }

                // The end gets no date here even if it falls on a later day, so an event running
                // past midnight reads like a same-day range.
                return formatter.format(startTime.getTime()) + " - " + formatter.format(endTime.getTime());
            }
            else if((startTime.get(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH)) == 1)
            {
                // Tomorrow and ending on the same day number gives one prefix and two plain times.
                // Otherwise the end also gets weekday, day and month.
                if (startTime.get(Calendar.DAY_OF_MONTH) == endTime.get(Calendar.DAY_OF_MONTH))
                {
                    SimpleDateFormat formatter = null;

                    if (Prefs.getInstance().shouldUse24Hrs()) {
                        formatter = new SimpleDateFormat("H:mm", Locale.getDefault());
                    } else {
                        formatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
                    }

                    // Example in 24-hour mode: a start at 9:00 and an end at 17:00 tomorrow give
                    // the tomorrow label followed by "9:00 - 17:00".
                    return AppRef.getAppContext().getString(R.string.tomorrow) + " " + formatter.format(startTime.getTime()) +
                            " - " + formatter.format(endTime.getTime());
                }
                else
                {
                    SimpleDateFormat formatterStart = null, formatterEnd = null;

                    if(Prefs.getInstance().shouldUse24Hrs())
                    {
                        formatterStart = new SimpleDateFormat("H:mm", Locale.getDefault());
                        formatterEnd = new SimpleDateFormat ("E, d MMM H:mm", Locale.getDefault());
                    }
                    else
                    {
                        formatterStart = new SimpleDateFormat("h:mm a", Locale.getDefault());
                        formatterEnd = new SimpleDateFormat ("E, d MMM h:mm a", Locale.getDefault());
                    }

                    // An end on a different day number shows only the start time, then the end
                    // with weekday, day and month.
                    return AppRef.getAppContext().getString(R.string.tomorrow) + " " + formatterStart.format(startTime.getTime()) +
                            " - " + formatterEnd.format(endTime.getTime());
                }

            }
            else if (startTime.get(Calendar.DAY_OF_MONTH) == endTime.get(Calendar.DAY_OF_MONTH))
            {
                SimpleDateFormat formatterStart = null, formatterEnd = null;

                if(Prefs.getInstance().shouldUse24Hrs())
                {
                    formatterStart = new SimpleDateFormat("H:mm", Locale.getDefault());
                    formatterEnd = new SimpleDateFormat ("E, d MMM H:mm", Locale.getDefault());
                }
                else
                {
                    formatterStart = new SimpleDateFormat("h:mm a", Locale.getDefault());
                    formatterEnd = new SimpleDateFormat ("E, d MMM h:mm a", Locale.getDefault());
                }

                // The dated formatter is applied to the start and the time-only one to the end,
                // giving weekday, day, month and start time, then only the end time.
                return formatterEnd.format(startTime.getTime()) + " - " + formatterStart.format(endTime.getTime());
            }
            else
            {
                SimpleDateFormat formatter = null;

                if(Prefs.getInstance().shouldUse24Hrs())
                {
                    formatter = new SimpleDateFormat("E, d MMM H:mm", Locale.getDefault());
                }
                else
                {
                    formatter = new SimpleDateFormat("E, d MMM h:mm a", Locale.getDefault());
                }

                // Different day numbers: both ends carry weekday, day and month.
                return formatter.format(startTime.getTime()) + " - " + formatter.format(endTime.getTime());

            }

        }
    }
    /**
     * On API 21 and up, AlarmManager's next alarm clock is preferred over the legacy
     * NEXT_ALARM_FORMATTED string. Any exception returns whatever result held at that point,
     * usually "". This includes a null legacy string reaching contains.
     */
    public static String getNextAlarmText(Context context) {
        // Starts empty so the catch returns "" when the lookup throws before anything is assigned.
        String result = "";
        try {
            // Read on every API level, because the API 21 path falls back to it when there is no
            // AlarmClockInfo.
            String nextAlarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
            if (Build.VERSION.SDK_INT >= 21) {
                // The trigger time is formatted in the device zone, as weekday plus time in the
                // user's 12/24-hour style.
                AlarmManager.AlarmClockInfo clock = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
                String alarm = "";
                // getNextAlarmClock returns null when no alarm clock is scheduled, leaving alarm
                // empty.
                if (clock != null) {
                    long alarmMs = clock.getTriggerTime();
                    SimpleDateFormat alarmFormatter = null;

                    if(Prefs.getInstance().shouldUse24Hrs())
                    {
                        alarmFormatter = new SimpleDateFormat("E H:mm", Locale.getDefault());
                    }
                    else
                    {
                        alarmFormatter = new SimpleDateFormat("E h:mm a", Locale.getDefault());
                    }

                    Calendar calAlarm = Calendar.getInstance();
                    calAlarm.setTimeInMillis(alarmMs);
                    alarm = alarmFormatter.format(calAlarm.getTime());
                }
                // A non-empty formatted alarm always wins; only an empty one lets the legacy
                // string be consulted.
                if (!alarm.isEmpty()) {
                    result = alarm;
                } else if (!nextAlarm.contains(" 0:00")) {
                    // a midnight placeholder means no alarm is set
                    if (!nextAlarm.contains(" 00:00")) {
                        result = nextAlarm;
                    }
                }
            } else {
                // Below API 21 the system string passes through unchanged, so this can be null
                // when no alarm text is stored.
                result = nextAlarm;
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Normalises "H:m" text. "7:5" gives "07:05", or "7:05" when the hour zero is removed. In
     * 12-hour mode the result is re-parsed and always shown as "hh:mm a", so "19:30" becomes
     * "07:30 PM" with the zero back. Null or empty input returns "".
     */
    public static String formatClockTime(String toFormat) {
        String formatted = "";

        if(toFormat == null || toFormat.equals(""))
        {
            return formatted;
        }

        try
        {
            // The input must contain a colon; without one, index 1 is out of bounds, which the
            // NumberFormatException catch below does not cover.
            long hours = Integer.parseInt(toFormat.split(":")[0]);
            long mins = Integer.parseInt(toFormat.split(":")[1]);
            // "##00" pads to at least two digits: 5 becomes "05", 12 stays "12".
            DecimalFormat dec = new DecimalFormat("##00");

            if(Prefs.getInstance().shouldRemoveHourZero())
            {
                // The hour is written unpadded while minutes stay two-digit, e.g. hours 7 and mins
                // 5 give "7:05".
                formatted = String.valueOf(hours) + ":" + dec.format(mins);
            }
            else
            {
                formatted = dec.format(hours) + ":" + dec.format(mins);
            }

            if (!Prefs.getInstance().shouldUse24Hrs())
            {
                // If the re-parse fails, the 24-hour text is kept.
                Date tempDate = parseTime(formatted);
                if(tempDate != null)
                {
                    formatted = new SimpleDateFormat("hh:mm a", Locale.US).format(tempDate);
                }
            }
        }
        catch(NumberFormatException e)
        {
            // A non-numeric hour or minute such as "ab:05" gives "" rather than partly formatted
            // text.
            return "";
        }

        return formatted;
    }

    /**
     * Reformats the "HH:mm" that follows the first splitChar, e.g. "...T06:42" with "T". splitChar
     * is a regex, so "." or "|" would need escaping. With no separator, parsing "" fails and "" is
     * returned; on other failures the raw text after the separator comes back. With removeHourZero
     * in 12-hour mode, "06:42" becomes "6:42 AM".
     */
    public static String formatTimeAfterSplit(String toFormat, String splitChar, boolean removeHourZero)
    {
        String formatted = "";
        String timeTo24Hrs = "";

        try {
            // Only the part after the first separator is used; anything after a second separator
            // is dropped. A null toFormat throws here, and the catch returns "".
            String[] splitVals = toFormat.split(splitChar);
            if(splitVals.length > 1)
            {
                timeTo24Hrs = splitVals[1];
            }
            // Only the leading "HH:mm" is read; parse ignores trailing seconds or an offset.
            Date date = new SimpleDateFormat("HH:mm", Locale.US).parse(timeTo24Hrs);
            SimpleDateFormat formatter = null;

            // removeHourZero picks H or h, so "06:42" shows as "6:42"; otherwise the hour stays
            // two-digit.
            if(removeHourZero)
            {
                if(Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("H:mm", Locale.US);
                }
                else
                {
                    formatter = new SimpleDateFormat("h:mm a", Locale.US);
                }
            }
            else
            {
                if(Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("HH:mm", Locale.US);
                }
                else
                {
                    formatter = new SimpleDateFormat("hh:mm a", Locale.US);
                }
            }

            // Example: "06:42" with removeHourZero false in 12-hour mode gives "06:42 AM".
            formatted = formatter.format(date);
        }
        catch(Exception e)
        {
            // timeTo24Hrs still holds the raw text after the separator, or "" if the split found
            // none.
            formatted = timeTo24Hrs;
        }

        return formatted;
    }

    /**
     * Returns null on a bad pattern or any other failure.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date, String format)
    {
        try
        {
            // Locale.getDefault() makes weekday and month names follow the device language; the
            // zone is the device zone.
            SimpleDateFormat tempFormatter = new SimpleDateFormat(format, Locale.getDefault());
            return tempFormatter.format(date);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Formats date in zone; a null format defaults to "MMM dd, yyyy - E". Returns null on any
     * exception.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateWithZone(Date date, String format, TimeZone zone,
                                            boolean removeHourZero)
    {
        try {
            if(format == null)
            {
                format = "MMM dd, yyyy - E";
            }

            // This probe has no zone set, so the weekday is read in the device zone.
            SimpleDateFormat sdfDay = new SimpleDateFormat("E", Locale.getDefault());
            // For a zone far from the device, this weekday can differ from the date formatted
            // below in zone.
            String dayDate = sdfDay.format(date);
            dayDate = dayDate.trim();
            String finalDay = "";

            // some RTL locales render the weekday as a single digit; replace it with the localized name
            if (AppUtils.isRtlLanguage() && dayDate.length() == 1 && format.contains("E")) {
                // A digit outside 1-7 leaves finalDay empty.
                if (dayDate.equals("1")) {
                    finalDay = AppRef.getAppContext().getString(R.string.sun);
                }
                if (dayDate.equals("2")) {
                    finalDay = AppRef.getAppContext().getString(R.string.mon);
                }
                if (dayDate.equals("3")) {
                    finalDay = AppRef.getAppContext().getString(R.string.tue);
                }
                if (dayDate.equals("4")) {
                    finalDay = AppRef.getAppContext().getString(R.string.wed);
                }
                if (dayDate.equals("5")) {
                    finalDay = AppRef.getAppContext().getString(R.string.thu);
                }
                if (dayDate.equals("6")) {
                    finalDay = AppRef.getAppContext().getString(R.string.fri);
                }
                if (dayDate.equals("7")) {
                    finalDay = AppRef.getAppContext().getString(R.string.sat);
                }

                // If format contains E but none of the three separators below, nothing is returned
                // here and the method ends with null.
                if(format.contains(" - E"))
                {
                    // The weekday is cut from the pattern, so the localized name in finalDay takes
                    // its place, e.g. "MMM dd, yyyy - E" becomes "MMM dd, yyyy". In this branch
                    // removeHourZero is never applied.
                    String targetFormat = format.replace(" - E", "");
                    SimpleDateFormat tempFormatter = new SimpleDateFormat(targetFormat, Locale.getDefault());
                    tempFormatter.setTimeZone(zone);
                    // U+200F is the right-to-left mark; it makes the text start in right-to-left
                    // direction.
                    String ret =  "\u200F" + tempFormatter.format(date) + " - " + finalDay;
                    return ret;
                }
                else if(format.contains("E - "))
                {
                    // Same as above for a weekday at the front, e.g. "E - MMM dd" becomes "MMM dd"
                    // with finalDay put first.
                    String targetFormat = format.replace("E - ", "");
                    SimpleDateFormat tempFormatter = new SimpleDateFormat(targetFormat, Locale.getDefault());
                    tempFormatter.setTimeZone(zone);
                    String ret =  "\u200F" + finalDay + " - " + tempFormatter.format(date);
                    return ret;
                }
                else if(format.contains("E, "))
                {
                    // The comma form keeps its separator: finalDay, then ", ", then the rest of
                    // the pattern.
                    String targetFormat = format.replace("E, ", "");
                    SimpleDateFormat tempFormatter = new SimpleDateFormat(targetFormat, Locale.getDefault());
                    tempFormatter.setTimeZone(zone);
                    String ret = "\u200F" + finalDay + ", " + tempFormatter.format(date);
                    return ret;
                }
            }
            else
            {
                // This trims leading zeros from day and month only; hour patterns are left alone.
                // E.g. "yyyy/MM/dd HH:mm" becomes "yyyy/M/d HH:mm", with "dd" replaced before the
                // month patterns.
                if(removeHourZero)
                {
                    format = format.replace("dd", "d");
                    format = format.replace("/MM/", "/M/");
                    format = format.replace("-MM-", "-M-");
                    format = format.replace(".MM.", ".M.");
                    // These two catch a month at the very start of the pattern: "MM/dd" is first
                    // cut to "MM/d" and then to "M/d". Matching is case-sensitive, so minutes "mm"
                    // are never touched.
                    format = format.replace("MM-", "M-");
                    format = format.replace("MM/", "M/");
                }

                SimpleDateFormat tempFormatter = new SimpleDateFormat(format, Locale.getDefault());
                tempFormatter.setTimeZone(zone);
                return tempFormatter.format(date);
            }

        }
        catch(Exception e)
        {
        }
        // Reached after an exception, or when the RTL branch matches none of its three separators.
        return null;
    }

    /**
     * Locale.US keeps ASCII digits and "AM"/"PM" whatever the device language.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatTime(Date time, boolean removeHourZero)
    {
        SimpleDateFormat formatter = null;

        try {
            // removeHourZero picks the single-letter hour: 7:05 shows as "7:05" or "7:05 AM"
            // instead of "07:05" or "07:05 AM".
            if(removeHourZero)
            {
                if (Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("H:mm", Locale.US);
                }
                else {
                    formatter = new SimpleDateFormat("h:mm a", Locale.US);
                }
            }
            else
            {
                if (Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("HH:mm", Locale.US);
                }
                else {
                    formatter = new SimpleDateFormat("hh:mm a", Locale.US);
                }
            }

            return formatter.format(time);
        }
        catch(Exception e)
        {
            return formatter.format(time);
        }

    }

    /**
     * Works like formatTimeAfterSplit, but the output follows the given locale's digits and AM/PM
     * marker. Language "ug" is formatted with Locale.US instead.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatTimeSplitLocale(Locale locale, String toFormat, String splitChar,
                                         boolean removeHourZero)
    {
        String formatted = "";
        String timeTo24Hrs = "";

        try {
            String[] splitVals = toFormat.split(splitChar);
            if(splitVals.length > 1)
            {
                timeTo24Hrs = splitVals[1];
            }
            // Parsing always uses Locale.US, so the input must have ASCII digits even when the
            // output uses locale's digits.
            Date date = new SimpleDateFormat("HH:mm", Locale.US).parse(timeTo24Hrs);
            SimpleDateFormat formatter = null;

            if(locale.getLanguage().toLowerCase(Locale.getDefault()).equals("ug"))
            {
                locale = Locale.US;
            }

            if(removeHourZero)
            {
                if(Prefs.getInstance().shouldUse24Hrs())
                {
                    formatter = new SimpleDateFormat("H:mm", locale);
                }
                else
                {
                    formatter = new SimpleDateFormat("h:mm a", locale);
                }
            }
            else
            {
                if(Prefs.getInstance().shouldUse24Hrs())
                {
                    formatter = new SimpleDateFormat("HH:mm", locale);
                }
                else
                {
                    formatter = new SimpleDateFormat("hh:mm a", locale);
                }
            }

            formatted = formatter.format(date);
        }
        catch(Exception e)
        {
            // Falls back to the raw text after the separator, as in formatTimeAfterSplit.
            formatted = timeTo24Hrs;
        }

        return formatted;
    }
    /**
     * Input must already match the current preference: "HH:mm" in 24-hour mode, "hh:mm a" in
     * 12-hour mode. E.g. "18:30" in 12-hour mode fails to parse and is returned unchanged, as is
     * any other text that fails.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatTimeParsedLocale(Locale locale, String toFormat,
                                                boolean removeHourZero)
    {
        // Starts as the input, so the empty catch leaves the original text as the result.
        String formatted = toFormat;

        try {
            Date date = new SimpleDateFormat(Prefs.getInstance().shouldUse24Hrs() ? "HH:mm" : "hh:mm a",
                    Locale.US).parse(toFormat);
            SimpleDateFormat formatter = null;

            // This switch happens after parsing, so it only affects the output digits and markers.
            if(locale.getLanguage().toLowerCase(Locale.getDefault()).equals("ug"))
            {
                locale = Locale.US;
            }

            if(removeHourZero)
            {
                if(Prefs.getInstance().shouldUse24Hrs())
                {
                    formatter = new SimpleDateFormat("H:mm", locale);
                }
                else
                {
                    formatter = new SimpleDateFormat("h:mm a", locale);
                }
            }
            else
            {
                if(Prefs.getInstance().shouldUse24Hrs())
                {
                    formatter = new SimpleDateFormat("HH:mm", locale);
                }
                else
                {
                    formatter = new SimpleDateFormat("hh:mm a", locale);
                }
            }

            formatted = formatter.format(date);
        }
        catch(Exception e)
        {
        }

        return formatted;
    }

    /**
     * Current time in tZone, using the locale's digits and markers; "" on failure.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatCurrentTimeLocale(Locale locale, boolean removeHourZero, TimeZone tZone)
    {
        try {
            Date date = new Date();
            SimpleDateFormat formatter = null;


            if(removeHourZero)
            {
                if (Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("H:mm", locale);
                }
                else {
                    formatter = new SimpleDateFormat("h:mm a", locale);
                }
            }
            else
            {
                if (Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("HH:mm", locale);
                }
                else {
                    formatter = new SimpleDateFormat("hh:mm a", locale);
                }
            }

            // Only the formatter gets the zone, so tZone's wall clock is shown while date stays
            // the current instant.
            formatter.setTimeZone(tZone);

            return formatter.format(date);
        }
        catch(Exception e)
        {
        }
        return "";
    }


    /**
     * Same as formatCurrentTimeLocale, fixed to Locale.US.
     */
    public static String formatCurrentTime(boolean removeHourZero, TimeZone tZone)
    {
        Date date = new Date();
        SimpleDateFormat formatter = null;
        try {
            if(removeHourZero)
            {
                if (Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("H:mm", Locale.US);
                }
                else {
                    formatter = new SimpleDateFormat("h:mm a", Locale.US);
                }
            }
            else
            {
                if (Prefs.getInstance().shouldUse24Hrs()) {
                    formatter = new SimpleDateFormat("HH:mm", Locale.US);
                }
                else {
                    formatter = new SimpleDateFormat("hh:mm a", Locale.US);
                }
            }


            // E.g. with tZone two hours ahead of the device, 10:00 on the device shows as 12:00.
            formatter.setTimeZone(tZone);

            return formatter.format(date);
        }
        catch(Exception e)
        {
            formatter.setTimeZone(tZone);

            return formatter.format(date);
        }
    }

    /**
     * Never returns null. On a parse failure, including null input, the current time comes back,
     * so bad data reads as now.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String toParse, String format)
    {
        // The formatter is built before the try, so an invalid pattern throws to the caller
        // instead of falling back to now.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        // The instant of the call, kept as the result when parsing fails.
        Date date = new Date();

        try
        {
            date = formatter.parse(toParse);
        }
        catch(Exception e)
        {
        }
        return date;
    }

    /**
     * Shifts the instant so its device-zone fields show tz's wall clock. E.g. with tz two hours
     * ahead and pattern "HH:mm", 10:00 device time comes back as 12:00 device time. Fields absent
     * from the pattern fall to defaults, so that result lies on the epoch day.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date reformatDate(Date date, String format, TimeZone tz)
    {
        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            formatter.setTimeZone(tz);
            // This text shows the instant as a wall clock in tz.
            String tempD1 = formatter.format(date);

            // A fresh formatter has the device zone, so reading the text back turns tz's digits
            // into device-zone fields.
            formatter = new SimpleDateFormat(format, Locale.getDefault());
            return formatter.parse(tempD1);
        }
        catch(Exception e)
        {
            // Null on any failure, unlike parseDate, which falls back to now.
            return null;
        }
    }


    /**
     * True only when time lies strictly between targetFrom and targetTo, both "HH:mm"; both bounds
     * are excluded. All three are parsed onto one day in the device zone, so only hour and minute
     * count. With equal bounds the range is the whole day except that exact minute. Unparseable
     * bounds give false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTimeInRange(Date time, String targetFrom, String targetTo)
    {
        boolean result = false;

        try
        {
            // Text parsed with "HH:mm" alone lands on the epoch day, so all three values share one
            // day before any shift.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date date1 = formatter.parse(targetFrom);
            formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date date2 = formatter.parse(targetTo);
            formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Unpadded text such as "7:5" still parses against "HH:mm".
            Date date3 = formatter.parse(time.getHours() + ":" + time.getMinutes());

            // range wraps past midnight
            if(date2.before(date1) || date2.equals(date1))
            {
                // E.g. 22:00 to 06:00. 02:30 is before 22:00, moves to the next day and lands
                // inside. 23:00 stays on the first day and is inside; 06:30 moves and is outside.
                date2.setDate(date2.getDate() + 1);
                if (date3.before(date1))
                {
                    date3.setDate(date3.getDate() + 1);
                }

            }

            // Example without wrap: 08:00 to 18:00 gives true for 12:00 but false for 08:00
            // itself.
            if(date3.after(date1) && date3.before(date2))
            {
                result = true;
            }
        }
        catch(ParseException e)
        {
        }

        // Only ParseException is caught; a null time throws NullPointerException to the caller.
        return result;
    }

    /**
     * Reorders "a/b/c" into "c-b-a", e.g. day/month/year into year-month-day, without padding
     * parts. Fewer than three parts gives "".
     */
    public static String toIsoDate(String date)
    {
        String result = "";
        // The slash is escaped for the regex; parts after the third are ignored, e.g. "1/2/3/4"
        // gives "3-2-1". A null date throws NullPointerException.
        String[] values = date.split("\\/");
        if(values.length > 2)
        {
            result = values[2] + "-" + values[1] + "-" + values[0];
        }
        return result;
    }

    /**
     * Weekday abbreviation, always in English (e.g. "Mon") whatever the device locale. Returns ""
     * when date does not match format.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getDayOfWeek(String date, String format)
    {
        String result = "";
        try {
            // Parsing uses the default locale, so month or weekday names in date must be in the
            // device language, while the output is always English.
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            Date date1 = formatter.parse(date);
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("E", Locale.ENGLISH);
            return simpleDateformat.format(date1);
        }
        catch (Exception ex)
        {
            return result;
        }
    }

    /**
     * The system TIME_12_24 setting wins when present, and only the exact trimmed value "24" means
     * 24-hour. When it is absent, DateFormat decides; any exception reports 12-hour.
     */
    public static boolean is24HourFormat()
    {
        try
        {
            String CONFIG_24_HOUR = Settings.System.getString(AppRef.getAppContext().getContentResolver(),
                    Settings.System.TIME_12_24);
            if (CONFIG_24_HOUR != null)
            {
                // E.g. " 24 " counts as 24-hour, while "12" or any other value counts as 12-hour.
                return CONFIG_24_HOUR.trim().equals("24");
            }
            else
            {
                // DateFormat.is24HourFormat falls back to the locale's default when the user has
                // not chosen.
                return DateFormat.is24HourFormat(AppRef.getAppContext());
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Returns null when timeStr is not "HH:mm".
     */
    private static Date parseTime(String timeStr)
    {
        // Locale.US keeps digit parsing ASCII; one- or two-digit hours are both accepted.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            Date testDate = formatter.parse(timeStr);
            return testDate;
        } catch (ParseException e)
        {
            // Callers treat null as "keep the text as it was", as formatClockTime does.
            return null;
        }
    }
}
