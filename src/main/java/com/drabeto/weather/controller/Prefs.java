/*
 * Reads and writes app settings in two separate SharedPreferences stores. A private file named
 * weather_preference serves the generic get/setPref helpers and the clock and calendar setters;
 * the default shared preferences serve the settings getters and the commitPref methods. A key is
 * only visible through the store it was written to; for example, app_lang is written by
 * commitPrefString and read by getAppLang, both on the default store. Every write uses commit(),
 * which writes synchronously before returning. All members are static, and getInstance hands out
 * one instance with no state of its own.
 */
package com.drabeto.weather.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.bean.leap.weather.live.R;

public final class Prefs {
	private static Prefs instance;
	/**
	 * Reassigned by every default-store getter just before use, so it only ever holds that store.
	 */
	public static SharedPreferences prefs;

	/**
	 * Reads from the private file. default_value is returned only when the key is absent, and a
	 * key stored under another type throws ClassCastException.
	 */
	public static String getPrefString(String pref, String default_value) {
		final SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		return settings.getString(pref, default_value);
	}

	/**
	 * Kept as a float in the private file under last_loc_accuracy, written synchronously.
	 */
	public static void setLastLocAccuracy(float accuracy) {
		SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("last_loc_accuracy", accuracy);
		editor.commit();
	}

	/**
	 * Paired with getClockPackage, which reads the same private-file key with an empty default.
	 */
	public static void setClockPackage(String value) {
		setPrefString("clock_package", value);// Clock App Package
	}

	/**
	 * commit() blocks until the value is written, unlike apply(); its result is ignored here.
	 */
	public static void setPrefInt(String pref, int value) {
		SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(pref, value);
		editor.commit();
	}

	public static void setPrefLong(String pref, long value) {
		SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(pref, value);
		editor.commit();
	}

	/**
	 * Private-file boolean; AppUtils.parseLocale reads is_geocoder through it.
	 */
	public static boolean getPrefBoolean(String pref, boolean default_value) {
		final SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		return settings.getBoolean(pref, default_value);
	}

	public static void setClockClass(String value) {
		setPrefString("clock_class", value);// Clock App Class name
	}

	/**
	 * findClockApp and findCalendarApp save app labels through this private-file writer.
	 */
	public static void setPrefString(String pref, String value) {
		SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(pref, value);
		editor.commit();
	}

	public static void setPrefBoolean(String pref, boolean value) {
		SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pref, value);
		editor.commit();
	}

	/**
	 * Reads location_count from the private file; 0 when it was never written.
	 */
	public static int getLocationCount() {
		return getPrefInt("location_count");
	}

	/**
	 * Default-store boolean that stays true until the user stores false.
	 */
	public static boolean shouldDisplayAlarm() {// Battery or Alarm
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("display_alarm", true);
	}

	public static boolean shouldEnableSoundAlert() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("enableSoundAlert", true);
	}

	public static boolean shouldDisplayBattery() {// Battery or Alarm
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("display_battery", true);
	}

	public static boolean shouldAskBeforeOpenMap() {// ask
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("askBeforeOpenMap", true);
	}

	public static boolean shouldEnableVibrationAlert() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("enableVibrationAlert", true);
	}

	/**
	 * Returns a fixed provider name when nothing is stored.
	 */
	public static String getWeatherProvider() {// weather_provider
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("weather_provider", "Foreca");
	}

	/**
	 * Private-file int; 0 when no style was stored.
	 */
	public static int getWidgetStyle() {
		return getPrefInt("widget_style");
	}

	/**
	 * Stored as an int, unlike the numeric settings below that are kept as strings and parsed;
	 * defaults to 1.
	 */
	public static int getThemeIconSet() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getInt("theme_iconset", 1);
	}

	public static boolean isDontUseGps() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("dont_use_gps", false);
	}

	public static String getClockPackage() {
		return getPrefString("clock_package", "");// Clock App Package
	}

	public static String getClockClass() {
		return getPrefString("clock_class", "");// Clock App Class name
	}

	/**
	 * Empty string when setCalPackage was never called.
	 */
	public static String getCalPackage() {
		return getPrefString("cal_package", "");// Calendar App Package
	}

	public static String getCalClass() {
		return getPrefString("cal_class", "");// Calendar App Class name
	}

	public static String getDateFormat() {// formate
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("get_date_format", "MMM dd, yyyy - E");
	}

	public static boolean shouldRemoveHourZero() {// formate to remove ZERO
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("remove_hour_zero", false);
	}

	public static boolean shouldShowWeek() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_week", false);
	}

	/**
	 * ARGB colour int from the default store, white when unset.
	 */
	public static int getTextColor() {// Text Color
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getInt("text_color", Color.WHITE);
	}

	/**
	 * The fallback colour is resolved from the app's colour resource on each call through
	 * ContextCompat, which works across API levels.
	 */
	public static int getTextShadowColor() {// Text Shadow Color
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getInt("text_shadow_color",
				ContextCompat.getColor(AppRef.getAppContext(), R.color.color_text_shadow));
	}

	public static int getWidgetBgColor() { // Widget Background Color
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getInt("widget_bg_color",
				ContextCompat.getColor(AppRef.getAppContext(), R.color.color_wg_bg_blue));
	}

	public static boolean shouldShowHumidity() {// Humidity
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_humi", true);
	}

	public static boolean shouldShowUvi() {// Uvi Show
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_uvi", true);
	}

	public static boolean shouldShowAmPm() {// AM/PM
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_ampm", true);
	}

	public static boolean shouldShowPressure() {// Pressure
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_pressure", true);
	}

	public static boolean shouldShowDate() {// Date
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_date", true);
	}

	public static boolean shouldShowWind() {// Wind
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_wind", true);
	}

	public static boolean shouldShowHighLow() {// Hi Low Temperature
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_hilow", true);
	}

	/**
	 * Read from the private file; 0 until a level is stored.
	 */
	public static int getBatteryLevel() {
		return getPrefInt("battery_level");
	}

	/**
	 * Lazily creates the single instance under the class lock. Since every member is static, a
	 * call written as Prefs.getInstance().x() gives the same result as Prefs.x().
	 */
	public static synchronized Prefs getInstance() {
		if (instance == null) {
			instance = new Prefs();
		}
		return instance;
	}

	/**
	 * Defaults to 0 with no way to pass another default, so a stored 0 and a missing key read the
	 * same.
	 */
	public static int getPrefInt(String pref) {
		final SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		return settings.getInt(pref, 0);
	}

	/**
	 * Writes to the default store, not the private file used by setPrefInt, and returns the
	 * success flag from commit().
	 */
	public static boolean commitPrefInt(String pref, int value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(pref, value);
		return editor.commit();
	}

	/**
	 * Default store; returns whether the write succeeded.
	 */
	public static boolean commitPrefBoolean(String pref, boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(pref, value);
		return editor.commit();
	}

	/**
	 * Same store as commitPrefInt, but the success flag is dropped; parseLocale saves app_lang
	 * through here.
	 */
	public static void commitPrefString(String pref, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(pref, value);
		editor.commit();
	}

	public static void setCalPackage(String value) {
		setPrefString("cal_package", value);// Calendar App Package
	}

	public static void setCalClass(String value) {
		setPrefString("cal_class", value);// Calendar App Class name
	}

	public static boolean shouldShowTempStatusbar() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("temp_statusbar", true);
	}

	public static boolean shouldGetMyLocation() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("get_my_location", true);
	}

	public static boolean shouldDisplayLocaltime() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("display_localtime", true);
	}

	/**
	 * A time string defaulting to 06:00; getToTime uses the same form with 00:00.
	 */
	public static String getFromTime() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("from_time", "06:00");
	}

	public static String getToTime() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("to_time", "00:00");
	}

	public static String getWindUnit() {// formate Unit
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("wind_unit", "mph");
	}

	/**
	 * Stored as a string and parsed on each call: unset gives 60, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getUpdatesInterval() {// Update Interval
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return Integer.parseInt(prefs.getString("updates_interval", "60"));
	}

	public static String getPressureUnit() {// formate Pressure Unit
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("pressure_unit", "hPa");
	}

	public static String getPrecipUnit() {// defaults to inches
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("precip_unit", "in");
	}

	public static String getVisibilityUnit() {// visibility unit
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("visibility_unit", "mi");
	}

	/**
	 * Null when never set. parseLocale treats that as no chosen language and may respond by saving
	 * the system locale.
	 */
	public static String getAppLang() {// applang
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("app_lang", null);
	}

	public static String getTheme() {// Theme
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("theme", "light");
	}

	/**
	 * Private-file long, 0 when missing.
	 */
	public static long getPrefLong(String pref) {
		final SharedPreferences settings = AppRef.getAppContext()
				.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
		return settings.getLong(pref, 0);
	}

	/**
	 * Parsed like getUpdatesInterval; unset gives 45.
	 */
	public static int getClockFontSize() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return Integer.parseInt(prefs.getString("clock_font_size", "45"));
	}

	/**
	 * Parsed like getUpdatesInterval; unset gives 0.
	 */
	public static int getTempUnit() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return Integer.parseInt(prefs.getString("temp_unit", "0"));
	}

	public static boolean shouldAllowAnimation() {// Animation ON/Off
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("allow_animation", true);
	}

	/**
	 * Off unless stored as true.
	 */
	public static boolean isFixedWidgetHeight() {// Wideget Height
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("fixed_widget_height", false);
	}

	public static String getWidgetFont() {// Font
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getString("widget_font", "Helvetica.ttf");
	}

	public static boolean shouldShowFeelsLike() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_feels_like", true);
	}

	/**
	 * Until a value is stored, the default is TimeFormatter.is24HourFormat() evaluated on each
	 * call, so the result follows it.
	 */
	public static boolean shouldUse24Hrs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("use_24_hrs", TimeFormatter.is24HourFormat());
	}

	public static boolean shouldEnableTextShadow() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("enable_text_shadow", true);
	}

	public static boolean shouldShowDateTime() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_datetime_nx1", true);
	}

	public static boolean shouldShowHourlyForecast() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_hourly_forecast", false);
	}

	/**
	 * Defaults to false, as do shouldShowHourlyForecast and shouldShowWeek.
	 */
	public static boolean shouldShowMoonPhase() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		return prefs.getBoolean("show_moon_phase", false);
	}
}
