/*
 * Turns provider weather codes into drawable resource ids in stages. mapProviderCode converts a
 * Foreca or MyWeather2.com code into a condition name. getIconResId then picks a day or night form
 * of that name, looks it up in the color or mono icon table chosen by Prefs.getThemeIconSet, and
 * resolves the resulting drawable name with Resources.getIdentifier. MyWeather2.com names are
 * mostly generic, so the suffix-appending path runs first for that provider. Many Foreca names
 * already carry _day or _night, so the suffix-swapping path runs first for Foreca. Every lookup is
 * a linear scan that returns the first match.
 */
package com.drabeto.weather.controller;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.Place;

import java.util.Date;

/**
 * conditionIcons, declared first below, maps each condition name to a color drawable name. Several
 * names share one drawable; for example, fog, haze, mist and smoke all use ic_20.
 */
public final class WeatherIconMapper {

    // weather condition -> color icon name
    private static final String[][] conditionIcons = {
            // weather condition        weather icon
            {"chance_of_ice",            "ic_24"},
            {"chance_of_rain",           "ic_42"},
            {"chance_of_showers_day",    "ic_3"},
            {"chance_of_showers_night",  "ic_2"},
            {"chance_of_snow_day",       "ic_15"},
            {"chance_of_snow_night",     "ic_16"},
            {"chance_of_snow_showers",   "ic_14"},
            {"chance_of_storm",          "ic_23"},
            {"chance_of_tstorm_day",     "ic_6"},
            {"chance_of_tstorm_night",   "ic_7"},
            {"clear_day",                "ic_32"},
            {"clear_night",              "ic_31"},
            {"cloudy_day",               "ic_28"},
            {"cloudy_night",             "ic_27"},
            {"drizzle",                  "ic_41"},
            {"dust",                     "ic_19"},
            {"fair_day",                 "ic_34"},
            {"fair_night",               "ic_33"},
            {"flurries",                 "ic_18"},
            {"fog",                      "ic_20"},
            {"freezing_drizzle",         "ic_25"},
            {"freezing_rain",            "ic_1"},
            {"hail",                     "ic_18"},
            {"haze",                     "ic_20"},
            {"heavy_rain",               "ic_40"},
            {"icy",                      "ic_24"},
            {"light_rain",               "ic_42"},
            {"light_snow",               "ic_12"},
            {"mist",                     "ic_20"},
            {"mostly_cloudy_day",        "ic_9"},
            {"mostly_cloudy_night",      "ic_10"},
            {"mostly_sunny",             "ic_45"},
            {"overcast",                 "ic_26"},
            {"partly_cloudy_day",        "ic_30"},
            {"partly_cloudy_night",      "ic_29"},
            {"partly_sunny",             "ic_30"},
            {"rain",                     "ic_40"},
            {"showers",                  "ic_40"},
            {"rain_and_snow",            "ic_14"},
            {"rain_showers",             "ic_40"},
            {"sand",                     "ic_17"},
            {"sand_storm",               "ic_17"},
            {"scattered_showers_day",    "ic_4"},
            {"scattered_showers_night",  "ic_5"},
            {"scattered_thunderstorms",  "ic_8"},
            {"showers_day",              "ic_4"},
            {"showers_night",            "ic_5"},
            {"sleet",                    "ic_18"},
            {"smoke",                    "ic_20"},
            {"snow_day",                 "ic_15"},
            {"snow",                     "ic_13"},
            {"snow_night",               "ic_16"},
            {"snow_showers",             "ic_14"},
            {"snow_storm",               "ic_14"},
            {"storm",                    "ic_23"},
            {"sunny",                    "ic_32"},
            {"thunderstorm",             "ic_8"},
            {"thunderstorms",            "ic_8"}
    };
    /**
     * Has the same keys in the same order as conditionIcons, mapped to ic_m_ names. It is read
     * whenever the icon-set preference is non-zero. Keys are matched case-insensitively.
     */
    private static final String[][] monoConditionIcons = {
            // weather condition        weather icon
            {"chance_of_ice",            "ic_m_24"},
            {"chance_of_rain",           "ic_m_42"},
            {"chance_of_showers_day",    "ic_m_3"},
            {"chance_of_showers_night",  "ic_m_2"},
            {"chance_of_snow_day",       "ic_m_15"},
            {"chance_of_snow_night",     "ic_m_16"},
            {"chance_of_snow_showers",   "ic_m_14"},
            {"chance_of_storm",          "ic_m_23"},
            {"chance_of_tstorm_day",     "ic_m_6"},
            {"chance_of_tstorm_night",   "ic_m_7"},
            {"clear_day",                "ic_m_32"},
            {"clear_night",              "ic_m_31"},
            {"cloudy_day",               "ic_m_28"},
            {"cloudy_night",             "ic_m_27"},
            {"drizzle",                  "ic_m_41"},
            {"dust",                     "ic_m_19"},
            {"fair_day",                 "ic_m_34"},
            {"fair_night",               "ic_m_33"},
            {"flurries",                 "ic_m_18"},
            {"fog",                      "ic_m_20"},
            {"freezing_drizzle",         "ic_m_25"},
            {"freezing_rain",            "ic_m_1"},
            {"hail",                     "ic_m_18"},
            {"haze",                     "ic_m_20"},
            {"heavy_rain",               "ic_m_40"},
            {"icy",                      "ic_m_24"},
            {"light_rain",               "ic_m_42"},
            {"light_snow",               "ic_m_12"},
            {"mist",                     "ic_m_20"},
            {"mostly_cloudy_day",        "ic_m_9"},
            {"mostly_cloudy_night",      "ic_m_10"},
            {"mostly_sunny",             "ic_m_45"},
            {"overcast",                 "ic_m_26"},
            {"partly_cloudy_day",        "ic_m_30"},
            {"partly_cloudy_night",      "ic_m_29"},
            {"partly_sunny",             "ic_m_30"},
            {"rain",                     "ic_m_40"},
            {"showers",                  "ic_m_40"},
            {"rain_and_snow",            "ic_m_14"},
            {"rain_showers",             "ic_m_40"},
            {"sand",                     "ic_m_17"},
            {"sand_storm",               "ic_m_17"},
            {"scattered_showers_day",    "ic_m_4"},
            {"scattered_showers_night",  "ic_m_5"},
            {"scattered_thunderstorms",  "ic_m_8"},
            {"showers_day",              "ic_m_4"},
            {"showers_night",            "ic_m_5"},
            {"sleet",                    "ic_m_18"},
            {"smoke",                    "ic_m_20"},
            {"snow_day",                 "ic_m_15"},
            {"snow",                     "ic_m_13"},
            {"snow_night",               "ic_m_16"},
            {"snow_showers",             "ic_m_14"},
            {"snow_storm",               "ic_m_14"},
            {"storm",                    "ic_m_23"},
            {"sunny",                    "ic_m_32"},
            {"thunderstorm",             "ic_m_8"},
            {"thunderstorms",            "ic_m_8"}
    };

    // MyWeather2.com condition codes
    private static final String[][] myWeatherCodes = {
            // code     weather type
            {"0",      "clear"},
            {"1",      "partly_cloudy"},
            {"2",      "cloudy"},
            {"3",      "overcast"},
            {"10",     "mist"},
            {"21",     "chance_of_showers"},
            {"22",     "chance_of_snow_showers"},
            {"23",     "sleet"},
            {"24",     "freezing_drizzle"},
            {"29",     "chance_of_tstorm"},
            {"38",     "snow"},
            {"39",     "snow_storm"},
            {"45",     "fog"},
            {"49",     "fog"},
            {"50",     "drizzle"},
            {"51",     "drizzle"},
            {"56",     "freezing_drizzle"},
            {"57",     "freezing_drizzle"},
            {"60",     "light_rain"},
            {"61",     "light_rain"},
            {"62",     "scattered_showers"},
            {"63",     "rain"},
            {"64",     "rain_showers"},
            {"65",     "heavy_rain"},
            {"66",     "freezing_rain"},
            {"67",     "freezing_rain"},
            {"68",     "sleet"},
            {"69",     "sleet"},
            {"70",     "light_snow"},
            {"71",     "light_snow"},
            {"72",     "snow_showers"},
            {"73",     "snow"},
            {"74",     "snow"},
            {"75",     "snow_storm"},
            {"79",     "flurries"},
            {"80",     "light_rain"},
            {"81",     "rain_showers"},
            {"82",     "rain_showers"},
            {"83",     "sleet"},
            {"84",     "sleet"},
            {"85",     "snow_showers"},
            {"86",     "snow_showers"},
            {"87",     "flurries"},
            {"88",     "flurries"},
            {"91",     "chance_of_tstorm"},
            {"92",     "scattered_thunderstorms"},
            {"93",     "light_snow"},
            {"94",     "snow"},
            {"500",    "dust"},
            {"501",    "sand"},
            {"502",    "smoke"},
            {"503",    "haze"},
            {"504",    "hail"},
            {"505",    "icy"},
            {"506",    "sand_storm"}
    };

    // Foreca condition codes
    private static final String[][] forecaCodes = {
            // foreca code        weather type
            {"d431",             "rain_and_snow"},
            {"n431",             "rain_and_snow"},
            {"d211",             "freezing_drizzle"},
            {"n211",             "freezing_drizzle"},
            {"d311",             "freezing_drizzle"},
            {"n311",             "freezing_drizzle"},
            {"d411",             "freezing_drizzle"},
            {"n411",             "freezing_drizzle"},
            {"d221",             "freezing_rain"},
            {"n221",             "freezing_rain"},
            {"d321",             "freezing_rain"},
            {"n321",             "freezing_rain"},
            {"d421",             "freezing_rain"},
            {"n421",             "freezing_rain"},
            {"d430",             "rain"},
            {"n430",             "rain"},
            {"d210",             "light_rain"},
            {"n210",             "light_rain"},
            {"d310",             "light_rain"},
            {"n310",             "light_rain"},
            {"d410",             "light_rain"},
            {"n410",             "light_rain"},
            {"d220",             "showers_day"},
            {"n220",             "showers_night"},
            {"d320",             "showers_day"},
            {"n320",             "showers_night"},
            {"d420",             "showers"},
            {"n420",             "showers"},
            {"d212",             "chance_of_snow_day"},
            {"n212",             "chance_of_snow_night"},
            {"d312",             "light_snow"},
            {"n312",             "light_snow"},
            {"d412",             "light_snow"},
            {"n412",             "light_snow"},
            {"d222",             "snow_day"},
            {"n222",             "snow_night"},
            {"d322",             "snow_day"},
            {"n322",             "snow_night"},
            {"d422",             "snow"},
            {"n422",             "snow"},
            {"d432",             "snow"},
            {"n432",             "snow"},
            {"d600",             "fog"},
            {"n600",             "fog"},
            {"d400",             "overcast"},
            {"n400",             "overcast"},
            {"n300",             "mostly_cloudy_night"},
            {"d300",             "mostly_cloudy_day"},
            {"n200",             "partly_cloudy_night"},
            {"d200",             "partly_cloudy_day"},
            {"n000",             "clear_night"},
            {"d000",             "clear_day"},
            {"n100",             "fair_night"},
            {"d500",             "fair_day"},
            {"n500",             "fair_night"},
            {"d100",             "fair_day"},
            {"d240",             "chance_of_tstorm_day"},
            {"n240",             "chance_of_tstorm_night"},
            {"d340",             "chance_of_tstorm_day"},
            {"n340",             "chance_of_tstorm_night"},
            {"d440",             "thunderstorm"},
            {"n440",             "thunderstorm"}
    };

    /**
     * Lists generic names that gain a _day or _night suffix in resolveHourlyIconName. Each has
     * both suffixed rows in the two icon tables. Matching is exact, so names such as rain or fog
     * stay unsuffixed and use their plain rows.
     */
    private static final String[] dayNightConditions = {
            "chance_of_showers",
            "chance_of_snow",
            "chance_of_tstorm",
            "clear",
            "cloudy",
            "fair",
            "mostly_cloudy",
            "partly_cloudy",
            "scattered_showers",
            "showers",
            "snow"
    };

    /**
     * Selects how day or night is decided. CURRENT asks SunTimes.isDaytime for the place, and
     * DAY_FORECAST always uses day. HOUR_FORECAST compares the forecast hour with sunrise and
     * sunset in the hourly path, but leaves the code's suffix unchanged in the swap path.
     */
    public enum ForecastType {
        CURRENT,
        DAY_FORECAST,
        HOUR_FORECAST
    }

    // resolve weather state icon according to selected provider
    public static int getIconResId(String iconCode, Place city, ForecastType forecastType, String provider, String sunrise, String sunset, String
            forecastDateTimeIso, boolean forceColorTheme) {

        // Starts from the na drawable, so a blank code or any exception during resolution returns
        // it. A null code throws at trim and is caught, with the same result.
        int res = R.drawable.na;
        // Stays empty when the provider is neither Foreca nor MyWeather2.com, so no icon name is
        // looked up.
        String icon = "";

        try {
            // safety: check if icon code (weather condition) is empty:
            if (iconCode.trim().equals("") || iconCode == null)
                return res;

            // resolve icon:
            if (provider.equals("Foreca")) {
                // Many Foreca names already end in a suffix; for example, d200 maps to
                // partly_cloudy_day. For that reason, swapping the suffix to match the forecast
                // type comes first.
                icon = resolveIconName(iconCode, city, forecastType, forceColorTheme);

                // if first attempt fails, try hour forecast resolve method:
                if (icon.equals(""))
                    icon = resolveHourlyIconName(iconCode, city, forecastType, sunrise, sunset, forecastDateTimeIso, forceColorTheme);

            } else if (provider.equals("MyWeather2.com")) {
                // MyWeather2.com names such as clear (code 0) or partly_cloudy carry no suffix, so
                // the appending path runs first. For example, clear at daytime becomes clear_day,
                // and in the color set that is ic_32.
                icon = resolveHourlyIconName(iconCode, city, forecastType, sunrise, sunset, forecastDateTimeIso, forceColorTheme);

                // if first attempt fails, try day forecast resolve method:
                if (icon.equals(""))
                    icon = resolveIconName(iconCode, city, forecastType, forceColorTheme);
            }

            // determine resource id:
            String packageName = AppRef.getAppContext().getPackageName();
            // A fully qualified name makes getIdentifier ignore its type and package arguments. It
            // returns 0 when no such drawable exists, and that 0 replaces the na default, for
            // example when the icon name is empty.
            String qualifiedName = packageName + ":drawable/" + icon;
            res = AppRef.getAppContext().getResources().getIdentifier(qualifiedName, "drawable", AppRef.getAppContext().getPackageName());

        } catch (Exception ex) {
        }

        return res;
    }

    /**
     * Removes every _day and _night occurrence: partly_cloudy_night becomes partly_cloudy and
     * snow_day becomes snow. A null code throws.
     */
    public static String stripDayNight(String iconCode) {
        String result = iconCode.replace("_day", "");
        result = result.replace("_night", "");

        return result;
    }

    /**
     * Appends a day or night suffix to generic condition names and looks the result up in the
     * active icon table, returning "na" when nothing matches. Parsing exceptions, such as a time
     * string without a T, propagate to getIconResId's catch.
     */
    private static String resolveHourlyIconName(String iconCode, Place city, ForecastType forecastType, String sunrise, String sunset, String forecastDateTimeIso, boolean forceColorTheme ) {
        // has to handle switching between day/night versions depending on current time
        boolean hasNightVariant = false;

        // determine if icon code is capable of switching between day and night versions:
        for (int i = 0; i < dayNightConditions.length; i++) {
            // This is a case-insensitive exact match, so a name that already ends in _day is not
            // in the list and is looked up unchanged.
            if (dayNightConditions[i].equalsIgnoreCase(iconCode)) {
                hasNightVariant = true;
                break;
            }
        }

        // determine if it is day or night depending on forecast type and hour:
        if (hasNightVariant) {
            if (forecastType == ForecastType.CURRENT) { // use current time for resolving day/night
                // isDaytime judges the place at the present moment, ignoring the sunrise, sunset
                // and forecast time arguments.
                if (SunTimes.isDaytime(city)) {
                    iconCode += "_day";
                } else {
                    iconCode += "_night";
                }
            } else if (forecastType == ForecastType.DAY_FORECAST ) {
                iconCode += "_day";
            } else if (forecastType == ForecastType.HOUR_FORECAST)  {
                // Only the segment after the T of each ISO string is parsed, with pattern HH:mm.
                // The date part plays no role, so all three values are compared as times of day.
                Date sunriseTime = TimeFormatter.parseDate(sunrise.split("T")[1], "HH:mm");
                Date sunsetTime = TimeFormatter.parseDate(sunset.split("T")[1], "HH:mm");
                Date hourTime = TimeFormatter.parseDate(forecastDateTimeIso.split("T")[1], "HH:mm");
                // is it day or night?
                boolean isDay = false;
                // Both comparisons are strict. With sunrise 06:12 and sunset 20:45, 18:00 is day,
                // while exactly 06:12 or 20:45 count as night.
                if (hourTime.after(sunriseTime) && hourTime.before(sunsetTime)) {
                    isDay = true;
                }
                if (!isDay) {
                    iconCode += "_night";
                } else {
                    iconCode += "_day";
                }
            }
        }

        // resolve icon:
        Prefs.getInstance();
        // Icon set 0 picks color names such as ic_32; any other value picks the mono ic_m_ names.
        if (Prefs.getThemeIconSet() == 0) {
            // full color icons
            for (int i = 0; i < conditionIcons.length; i++) {
                // The first matching row wins, so the table order decides the result if a key were
                // ever listed twice.
                if (conditionIcons[i][0].equalsIgnoreCase(iconCode))
                    return conditionIcons[i][1];
            }
        } else {
            // mono icons
            for (int i = 0; i < monoConditionIcons.length; i++) {
                Prefs.getInstance();
                // In the mono set, both theme branches read monoConditionIcons, so the theme and
                // forceColorTheme do not change the returned name.
                if ( !Prefs.getTheme().equals("light") || forceColorTheme ) {
                    if (monoConditionIcons[i][0].equalsIgnoreCase(iconCode))
                        return monoConditionIcons[i][1];
                } else {
                    if (monoConditionIcons[i][0].equalsIgnoreCase(iconCode))
                        return monoConditionIcons[i][1];
                }

            }
        }

        // Returned instead of an empty string, so getIconResId resolves it to the na drawable.
        return "na"; // unknown
    }

    /**
     * Adjusts an existing _day or _night suffix instead of adding one, then uses the same table
     * lookup as the hourly path. Names without a suffix pass through unchanged and match their
     * plain rows.
     */
    private static String resolveIconName(String iconCode, Place city, ForecastType forecastType, boolean forceColorTheme) {
        // resolve day/night depending on current local time
        String oldCur = "";
        String newCur = "";

        if (forecastType == ForecastType.CURRENT) { // use current time for resolving day/night
            // For example, at night partly_cloudy_day becomes partly_cloudy_night, and at daytime
            // showers_night becomes showers_day.
            if (SunTimes.isDaytime(city)) {
                oldCur =  "_night";
                newCur =  "_day";
            } else {
                oldCur =  "_day";
                newCur =  "_night";
            }
            iconCode = iconCode.replace(oldCur, newCur);

        } else if (forecastType == ForecastType.DAY_FORECAST ) {
            // Day forecasts always show the day form, while HOUR_FORECAST or a null type leaves
            // the suffix as given.
            oldCur =  "_night";
            newCur =  "_day";
            iconCode = iconCode.replace(oldCur, newCur);
        }

        // resolve icon:
        Prefs.getInstance();
        // The color and mono selection here matches resolveHourlyIconName, including the result
        // not depending on the theme.
        if (Prefs.getThemeIconSet() == 0) {
            // full color icons
            for (int i = 0; i < conditionIcons.length; i++) {
                if (conditionIcons[i][0].equalsIgnoreCase(iconCode))
                    return conditionIcons[i][1];
            }
        } else {
            // mono icons
            for (int i = 0; i < monoConditionIcons.length; i++) {
                Prefs.getInstance();
                if ( !Prefs.getTheme().equals("light") || forceColorTheme ) {
                    if (monoConditionIcons[i][0].equalsIgnoreCase(iconCode))
                        return monoConditionIcons[i][1];
                } else {
                    if (monoConditionIcons[i][0].equalsIgnoreCase(iconCode))
                        return monoConditionIcons[i][1];
                }

            }
        }

        return "na"; // unknown
    }

    /**
     * Maps a raw provider code to a condition name by exact, case-sensitive match against that
     * provider's table. For example, Foreca n000 gives clear_night and MyWeather2.com 63 gives
     * rain. Unknown codes and unknown providers give an empty string, and a null provider throws.
     */
    public static String mapProviderCode(String providerCode, String provider) {
        if (provider.equals("Foreca")) {
            for (int i = 0; i < forecaCodes.length; i++) {
                // Several Foreca codes share a name. Some pairs give separate day and night names,
                // such as d220 showers_day and n220 showers_night, while d420 and n420 both give
                // showers.
                if (forecaCodes[i][0].equals(providerCode))
                    return forecaCodes[i][1];
            }
        } else if (provider.equals("MyWeather2.com")) {
            // MyWeather2.com codes are numeric strings, and several map to one name; for example,
            // 60, 61 and 80 all give light_rain.
            for (int i = 0; i < myWeatherCodes.length; i++) {
                if (myWeatherCodes[i][0].equals(providerCode))
                    return myWeatherCodes[i][1];
            }
        }

        // unknown code:
        return "";
    }

    // resolve icon name to resource ID:
    public static int getDrawableId(String icon) {
        // 0 means no drawable of that name was found, and it is also what a thrown lookup returns.
        // Unlike getIconResId, there is no na fallback here.
        int res = 0;

        try {
            // determine resource id:
            String packageName = AppRef.getAppContext().getPackageName();
            String qualifiedName = packageName + ":drawable/" + icon;
            res = AppRef.getAppContext().getResources().getIdentifier(qualifiedName, "drawable", AppRef.getAppContext().getPackageName());

        } catch (Exception ex) {
        }

        return res;

    }
}
