/*
 * Builds the localized title of the weather-alert notification. It looks up the condition name's
 * string resource and places the result into the app's alert title template.
 */
package com.drabeto.weather.controller;

import com.bean.leap.weather.live.R;

/**
 * Titles of the weather-alert notification that DataHelper raises for the first location.
 */
public final class AlertMessages {

    /**
     * condition is a condition name without its day/night suffix, as in the alert_list
     * preference ("heavy_rain"); the title names it in the app's language ("Weather alert: Heavy
     * rain"). A name without a string resource is shown as it is.
     */
    public static String getMessage(String condition) {
        return AppRef.getAppContext().getString(R.string.alert_message_title,
                ResourceLookup.getLocalizedString(condition));
    }
}
