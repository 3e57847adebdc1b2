/*
 * Creates and upgrades the SQLite database that caches weather: one table of current conditions
 * per location and two tables of daily and hourly forecasts that refer to it by location_id.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when DATABASE_VERSION is higher
 * than the stored version. The upgrade drops all three tables and rebuilds them, discarding every
 * cached row.
 */
package com.drabeto.weather.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class WeatherDbHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public WeatherDbHelper(final Context context) {
		// The null cursor factory makes SQLite use its default cursors.
		super(context, "anony_weather_info_v2.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase sql) {
		// Apart from keys and location ids, the only integer columns are the image codes and the
		// day and night precipitation columns; everything else is text. location_id autoincrements
		// here and is the value the forecast tables store.
		sql.execSQL("create table anony_weather_info_v2( location_id integer primary key autoincrement, location_name text not null, location_latitude text, location_longitude text, weather_detailed_address text, weather_last_update text," + "temp_c text,"
				+ "temp_f text,"
				+ "feels_like_c text,"
				+ "feels_like_f text,"
				+ "sunrise text,"
				+ "sunset text,"
				+ "image_code integer,"
				+ "wind text,"
				+ "humi text,"
				+ "skycode text,"
				+ "uvi text,"
				+ "uvidescription text,"
				+ "pressure text,"
				+ "visibility text,"
				+ "hourPrecipitation text,"
				+ "accumulatedPrecipitation text,"
				+ "condition text"
				+ ");");

		// location_id is required but declared without a foreign key, so the schema does not
		// remove forecast rows when their location row goes away.
		sql.execSQL("create table anony_day_forecast_info_v2( ROW_id_d integer primary key autoincrement, location_id integer not null, low_c_d text, high_c_d text, low_f_d text, high_f_d text,"
				+ "skycodeday_d text,"
				+ "image_code_d integer,"
				+ "date_d text,"
				+ "precip_day_d integer,"
				+ "precip_night_d integer,"
				+ "windtextday_d text,"
				+ "humidityday_d text,"
				+ "sunrise_d text,"
				+ "sunset_d text,"
				+ "uvi_d text,"
				+ "weekday_d text,"
				+ "uvi text,"
				+ "condition_d text"
				+ ");");

		sql.execSQL("create table anony_hour_forecast_info_v2( row_id_h integer primary key autoincrement, location_id integer not null, locdatetime_h text, skycode_h text, image_code_h integer, temp_c_h text,"
				+ "temp_f_h text,"
				+ "feelslike_c_h text,"
				+ "feelslike_f_h text,"
				+ "windtext_h text,"
				+ "humidity_h text,"
				+ "precip_h text,"
				+ "uvi_h text,"
				+ "condition_h text"
				+ ");");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// IF EXISTS lets the drop succeed even if a table was never created.
		db.execSQL("DROP TABLE IF EXISTS anony_weather_info_v2");
		db.execSQL("DROP TABLE IF EXISTS anony_day_forecast_info_v2");
		db.execSQL("DROP TABLE IF EXISTS anony_hour_forecast_info_v2");
		// Rebuilds the empty schema by reusing onCreate.
		onCreate(db);
	}
}
