/*
 * Looks up a string resource by its resource name and returns its localized text, or the given
 * name itself when the lookup fails.
 */
package com.drabeto.weather.controller;

public final class ResourceLookup {

    public static String getLocalizedString(String value) {
        String result = value;
        try {
            String reader = AppRef.getAppContext().getPackageName() + ":string/" + value;
            int resId = AppRef.getAppContext().getResources().getIdentifier(reader, "string", AppRef.getAppContext().getPackageName());
            // getIdentifier gives 0 for an unknown name; getString(0) then throws, and the catch
            // keeps the original value.
            result = AppRef.getAppContext().getString(resId);
        } catch (Exception ignored) {
        }
        return result;
    }

}
