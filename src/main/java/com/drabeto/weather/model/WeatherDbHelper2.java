/*
 * Creates the SQLite database that caches weather data and versions it. It holds four tables: one
 * row of current conditions per location, daily and hourly forecast rows keyed by that location's
 * id, and a table mapping widget instances to a city index. SQLiteOpenHelper calls onCreate only
 * when the database file does not yet exist. So a column change takes effect only after raising
 * the version passed to super, which makes onUpgrade drop every table and rebuild it.
 */
package com.drabeto.weather.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class WeatherDbHelper2 extends SQLiteOpenHelper {

	/**
	 * The version is fixed at 1 here; onUpgrade runs only when this number rises above the version
	 * stored in the file.
	 */
	public WeatherDbHelper2(Context context) {
		// The super information. Name and Version
		super(context, DATABASE_NAME, null, 1);
	}

	public final void onCreate(SQLiteDatabase db) {
		// location_id is the autoincrement key that both forecast tables repeat in their own
		// location_id column, but no foreign key links them, so deleting a location leaves its
		// forecast rows in place; nearly every reading is stored as text.
		db.execSQL("create table " + WEATHER_TABLE_NAME + "( " +
				"location_id integer primary key autoincrement, " +
				"location_name text not null, " +
				"location_latitude text, " +
				"location_longitude text, " +
				"weather_detailed_address text, " +
				"weather_last_update text," +
				"temp_c text," +
				"temp_f text," +
				"feels_like_c text," +
				"feels_like_f text," +
				"sunrise text," +
				"sunset text," +
				"image_code integer," +
				"wind text," +
				"humi text," +
				"skycode text," +
				"uvi text," + 
				"uvidescription text," +
				"pressure text," +
				"visibility text," + 
				"hourPrecipitation text," +
				"accumulatedPrecipitation text," +
				"condition text);");
		
		db.execSQL("create table " + FORECAST_T_DAY + "( " +
				"ROW_id_d integer primary key autoincrement, " +
				"location_id integer not null, " +
				"low_c_d text, " +
				"high_c_d text, " +
				"low_f_d text, " +
				"high_f_d text," +
				"skycodeday_d text," +
				"image_code_d integer,"+
				"date_d text,"+
				"precip_day_d integer,"+
				"precip_night_d integer,"+
				"windtextday_d text,"+
				"humidityday_d text,"+
				"sunrise_d text,"+
				"sunset_d text,"+
				"uvi_d text,"+
				"weekday_d text,"+
				"uvi text,"+
				"condition_d text);");
		
		db.execSQL("create table " + FORECAST_T_HOUR + "( " +
				"row_id_h integer primary key autoincrement, " +
				"location_id integer not null, " +
				"locdatetime_h text, " +
				"skycode_h text, " +
				"image_code_h integer, " +
				"temp_c_h text," +
				"temp_f_h text," +
				"feelslike_c_h text," +
				"feelslike_f_h text," +
				"windtext_h text," +
				"humidity_h text," +
				"precip_h text," +
				"uvi_h text," + 
				"condition_h text);");
	 
		// Each widget row pairs a widget instance_id with a city_index, and both are required.
		db.execSQL("create table " + WIDGET_T + "( " +
				"row_id_w integer primary key autoincrement, " +
				"instance_id_w integer not null, " +
				"city_index_w integer not null);");
	}
	 
	/**
	 * The version numbers are ignored: any upgrade drops all four tables, losing every stored row,
	 * and then recreates the schema through onCreate.
	 */
	public final void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + WEATHER_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + FORECAST_T_DAY);
		db.execSQL("DROP TABLE IF EXISTS " + FORECAST_T_HOUR);
		db.execSQL("DROP TABLE IF EXISTS " + WIDGET_T);
		
		// Create tables again
		onCreate(db);
	}
	
	// Constants
	public static final String DATABASE_NAME = "weather_info_v2.db";
	
	//Table Names
	public static final String WEATHER_TABLE_NAME = "weather_info_v2";
	public static final String FORECAST_T_DAY = "day_forecast_info_v2";
	public static final String FORECAST_T_HOUR = "hour_forecast_info_v2";
	public static final String WIDGET_T = "widget_instance_v2";
}
