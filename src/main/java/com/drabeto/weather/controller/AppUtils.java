/*
 * Static helpers shared by the controllers: display metrics, locale switching, broadcasts to the
 * widgets and the update service, and lookup of installed clock and calendar apps. Each helper
 * reaches the system through AppRef.getAppContext(). The static action names are built from that
 * context when the class loads, so the context must exist before AppUtils is first used. The
 * stored app_lang flows through applyLocale into parseLocale, which may write app_lang back.
 * sendWidgetUpdate and requestLocationRefresh post through new Handler(), so callers need a thread
 * with a Looper.
 */
package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;

import java.util.Locale;

public final class AppUtils {

	public enum ProgressMode {
		HIDE, NO_ACTION
	}

	public enum RefreshState {
		SEARCH, UPDATE, WAIT
	}

	/**
	 * Each action below is this package name plus a suffix.
	 */
	private static final String appPackage = AppRef.getAppContext().getPackageName();
	public static final String appStartAction = appPackage + ".pfx.APP_START";
	public static final String wakeupAction = appPackage + ".pfx.WAKEUP";
	public static final String wakeupOnceAction = appPackage + ".pfx.WAKEUP_ONCE";
	public static final String rotateCityAction = appPackage + ".pfx.ROTATE_CITY";
	public static final String enforceWidgetUpdateAction = appPackage + ".pfx.ENFORCE_WIDGET_UPDATE";
	public static final String enforceServiceUpdateAction = appPackage + ".pfx.ENFORCE_SERVICE_UPDATE";
	public static final String appUpdateFinishedAction = appPackage + ".pfx.APPUPDATE_FINISHED";
	public static final String locationPermissionGrantedAction = appPackage + ".pfx.LOCATION_PERMISSION_GRANTED";
	public static final String calendarPermissionGrantedAction = appPackage + ".pfx.CALENDAR_PERMISSION_GRANTED";
	public static final String storagePermissionGrantedAction = appPackage + ".pfx.STORAGE_PERMISSION_GRANTED";

	public static boolean flag = false;
	public static boolean wearServiceStarted = false;
	public static final String cacheDir = Environment.getExternalStorageDirectory() + "/DrabetoNET/Cache/";

	/**
	 * Rows are {display label, package, activity class}. findClockApp stops at the first row that
	 * resolves, so row order decides between matches such as the two com.android.deskclock rows.
	 */
	private static final String[][] clockApps = { { "HTC Alarm ClockDT", "com.htc.android.worldclock",
			"com.htc.android.worldclock.WorldClockTabControl" },
			{ "Standard Alarm ClockDT", "com.android.deskclock", "com.android.deskclock.AlarmClock" },
			{ "Froyo Nexus Alarm ClockDT", "com.google.android.deskclock", "com.android.deskclock.DeskClock" },
			{ "Moto Blur Alarm ClockDT", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" },
			{ "Samsung Galaxy S", "com.sec.android.app.clockpackage",
					"com.sec.android.app.clockpackage.ClockPackage" },
			{ "Android default Clock", "com.android.alarmclock", "com.android.alarmclock.AlarmClock" },
			{ "Android default Clock2", "com.android.deskclock", "com.android.deskclock.DeskClock" },
			{ "LG Alarm Clock", "com.lge.clock", "com.lge.clock.DefaultAlarmClockActivity" },
			{ "Sony Ericsson Xperia Z", "com.sonyericsson.organizer",
					"com.sonyericsson.organizer.Organizer_WorldClock" },
			{ "Samsung Galaxy Tab S", "com.sec.android.app.clockpackage",
					"com.sec.android.app.clockpackage.TabletClockPackage" } };

	private static final String[][] calendarApps = { { "Froyo or greater", "com.google.android.calendar",
			"com.android.calendar.LaunchActivity" },
			{ "Less than Froyo", "com.android.calendar", "com.android.calendar.LaunchActivity" },
			{ "Android 4 Cal", "com.android.calendar", "com.android.calendar.AllInOneActivity" },
			{ "Android 5 Cal", "com.google.android.calendar", "com.android.calendar.AllInOneCalendarActivity" } };

	/**
	 * Includes the user's font scale, unlike getDensity: density 2.0 with font scale 1.15 gives
	 * 2.3.
	 */
	public static float getScaledDensity() {
		Resources resources = AppRef.getAppContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		return displayMetrics.scaledDensity;
	}

	/**
	 * Field mapping: latitude into name, longitude into url, name into summary and detailedAddress
	 * into description; a null source gives null.
	 */
	public static Place copyWeatherData(CityWeather source) {
		if (source != null) {
			Place destination = new Place();
			destination.name = source.latitude;
			destination.url = source.longitude;
			destination.summary = source.name;
			destination.description = source.detailedAddress;
			return destination;
		}
		return null;
	}

	/**
	 * Returns the Locale to switch to, or null when nothing should change. That happens when loc
	 * matches the default, when it cannot give two non-empty parts, or when it is empty and
	 * is_geocoder is off. Exceptions are swallowed and return whatever was built so far.
	 */
	public static Locale parseLocale(String loc) {
		java.util.Locale l = null;
		String language = "";
		String country = "";
		try {
			if (loc != null && !loc.equals("")) {
				if (loc.contains("-")) {
					String[] data = loc.split("\\-");
					if (data.length > 1) {
						language = data[0];
						country = data[1];
						// Strips the resource qualifier letter: "fr-rCA" gives "fr" and "rCA",
						// then "CA"; "pt-BR" keeps "BR".
						if (country.length() > 2) {
							country = country.substring(1);
						}
						// Null here tells applyLocale that the current default already matches.
						if (java.util.Locale.getDefault().getLanguage().equalsIgnoreCase(language)
								&& java.util.Locale.getDefault().getCountry().equalsIgnoreCase(country)) {
							return null;
						}
						// "-CA" splits to an empty language and leaves l null; "fr-" splits to one
						// part and never gets this far.
						if (!country.equals("") && !language.equals("")) {
							l = new java.util.Locale(language, country);
						}
					}
				} else {
					if (java.util.Locale.getDefault().getLanguage().equalsIgnoreCase(loc)) {
						return null;
					} else {
						l = new java.util.Locale(loc);
					}
				}
			} else {
				// Falls back to the system locale only when is_geocoder is set in the private
				// preference file.
				if (Prefs.getInstance().getPrefBoolean("is_geocoder", false)) {
					try {
						Configuration systemConfiguration = Resources.getSystem().getConfiguration();
						language = systemConfiguration.locale.getLanguage();
						country = systemConfiguration.locale.getCountry();
					} catch (Exception e) {
					}
				} else {
					return null;
				}
				// For these four countries the region is kept and saved as "lang-rCC", the form
				// the split branch reads back; otherwise only the language is saved. Because this
				// saves to the default store, the next call takes the stored-value path.
				if (language != null && country != null
						&& (country.equalsIgnoreCase("IQ") || country.equalsIgnoreCase("BR")
								|| country.equalsIgnoreCase("CN") || country.equalsIgnoreCase("TW"))) {
					l = new java.util.Locale(language, country);
					Prefs.getInstance().commitPrefString("app_lang", language + "-r" + country);
				} else if (language != null) {
					l = new java.util.Locale(language);
					Prefs.getInstance().commitPrefString("app_lang", language);
				}
			}
		} catch (Exception e) {
		}
		return l;
	}

	/**
	 * Skipped while the screen is off. Otherwise it posts a broadcast of ACTION_APPWIDGET_UPDATE
	 * with showProgress 1 for HIDE or 2 for NO_ACTION.
	 */
	public static void sendWidgetUpdate(final ProgressMode mode) {
		if (!isScreenOn()) {
			return;
		}
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				switch (mode) {
				case HIDE:
					updateIntent.putExtra("showProgress", 1);
					break;
				case NO_ACTION:
					updateIntent.putExtra("showProgress", 2);
					break;
				}
				Prefs.getInstance();
				// Runs before sending so the app resources already carry the stored language.
				AppUtils.applyLocale(Prefs.getInstance().getAppLang());
				AppRef.getAppContext().sendBroadcast(updateIntent);
				Log.i("Watcher_AppUti", "Sending:" + updateIntent.getAction());
			}
		});
	}

	public static float getDensity() {
		Resources resources = AppRef.getAppContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		float density = displayMetrics.density;
		return density;
	}

	/**
	 * Changes the JVM default and the app resources only when parseLocale returns a Locale; a null
	 * result or any exception leaves both as they were.
	 */
	public static void applyLocale(String locale) {
		try {
			java.util.Locale loc = null;
			loc = parseLocale(locale);
			if (loc != null) {
				java.util.Locale.setDefault(loc);
				Configuration config = new Configuration();
				config.locale = loc;
				AppRef.getAppContext().getResources().updateConfiguration(config,
						AppRef.getAppContext().getResources().getDisplayMetrics());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Works at whole-second resolution: 15 seconds past the minute gives a remainder of 15 and
	 * 60000 - 15000 = 45000. Results step by 1000, from 1000 up to 60000 exactly on the minute.
	 */
	public static int getMillisUntilNextMinute() {
		long t = System.currentTimeMillis() / 1000;
		int millis = 60000 - (int) (t - (t / 60) * 60) * 1000;
		return millis;
	}

	/**
	 * Broadcasts enforceServiceUpdateAction for location index 0, marked as manual, posted to the
	 * calling thread's looper.
	 */
	public static void requestLocationRefresh() {
		new Handler().post(new Runnable() {
			final int locationIndex = 0;
			@Override
			public void run() {
				Intent serviceIntent = new Intent(enforceServiceUpdateAction);
				serviceIntent.putExtra("locationIndex", locationIndex);
				serviceIntent.putExtra("manualLocation", true);
				AppRef.getAppContext().sendBroadcast(serviceIntent);
			}
		});
	}

	/**
	 * Returns a one-row copy {label, package, class} of the first installed clockApps entry, or
	 * null when none resolves. NameNotFoundException moves on to the next row; other errors are
	 * logged and then skipped too.
	 */
	public static final String[][] findClockApp() {
		for (int x = 0; x < clockApps.length; x++) {
			try {
				PackageManager pm = AppRef.getAppContext().getPackageManager();
				ComponentName componentName = new ComponentName(clockApps[x][1], clockApps[x][2]);
				ActivityInfo activityInfo = pm.getActivityInfo(componentName, 0);
				String[][] temp = new String[1][3];
				temp[0][0] = clockApps[x][0];
				temp[0][1] = clockApps[x][1];
				temp[0][2] = clockApps[x][2];
				// The activity's label is saved only when no name is stored yet.
				if (Prefs.getInstance().getPrefString("clock_app_name", "").equals("")) {
					Prefs.getInstance().setPrefString("clock_app_name",
							activityInfo.loadLabel(pm).toString());
				}
				return temp;
			} catch (PackageManager.NameNotFoundException nnfe) {
			} catch (Exception e) {
				Log.e("GetClockPackage", "", e);
			}
		}
		return null;
	}

	/**
	 * Same search over calendarApps, but every exception is skipped silently and the label goes to
	 * cal_app_name.
	 */
	public static final String[][] findCalendarApp() {
		for (int x = 0; x < calendarApps.length; x++) {
			try {
				PackageManager pm = AppRef.getAppContext().getPackageManager();
				ComponentName componentName = new ComponentName(calendarApps[x][1], calendarApps[x][2]);
				ActivityInfo activityInfo = pm.getActivityInfo(componentName, 0);
				String[][] temp = new String[1][3];
				temp[0][0] = calendarApps[x][0];
				temp[0][1] = calendarApps[x][1];
				temp[0][2] = calendarApps[x][2];
				if (Prefs.getInstance().getPrefString("cal_app_name", "").equals("")) {
					Prefs.getInstance().setPrefString("cal_app_name",
							activityInfo.loadLabel(pm).toString());
				}
				return temp;
			} catch (Exception nnfe) {
			}
		}
		return null;
	}

	/**
	 * Lowercases with Locale.ENGLISH so the result does not depend on the default locale's case
	 * rules; matches ar, ug and any code starting with ku.
	 */
	public static boolean isRtlLanguage() {
		return Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH).equals("ar")
				|| Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH).startsWith("ku")
				|| Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH).equals("ug");
	}

	/**
	 * True for the LARGE and XLARGE size buckets, false for smaller ones.
	 */
	public static boolean isTabletLayout() {
		boolean tablet = false;
		boolean largeTablet = false;
		tablet = (AppRef.getAppContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		largeTablet = (AppRef.getAppContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		return tablet || largeTablet;
	}

	/**
	 * Uses isInteractive from KITKAT_WATCH on; if the lookup throws, it returns true so that
	 * sendWidgetUpdate still sends.
	 */
	@SuppressLint("NewApi")
	public static boolean isScreenOn() {
		try {
			PowerManager pm = (PowerManager) AppRef.getAppContext().getSystemService(Context.POWER_SERVICE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
				return pm.isScreenOn();
			} else {
				return pm.isInteractive();
			}
		} catch (Exception e) {
		}
		return true;
	}
}
