/*
 * Builds a WeatherDatabase and takes the Prefs instance on construction; both fields start null,
 * so each assignment always runs.
 */
package com.drabeto.weather.controller;

public final class ControllerHolder {

  private WeatherDatabase weatherDb;
  private Prefs settings;

  public ControllerHolder()
    {
        if (weatherDb == null)
        	weatherDb = new WeatherDatabase();

        if (settings == null)
        	settings = Prefs.getInstance();

    }
}
