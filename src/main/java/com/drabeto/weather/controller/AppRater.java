package com.drabeto.weather.controller;

/**
 * Holds the shared Prefs instance. The AppRater$1 and AppRater$2 listeners call static Prefs
 * methods instead.
 */
public final class AppRater {

    public Prefs settings;
    
    public AppRater() {
    	this.settings = Prefs.getInstance();
    }
}
