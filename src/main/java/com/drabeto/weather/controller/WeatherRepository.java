/*
 * Persists locations with their current conditions, daily and hourly forecasts, and widget
 * instance rows in four SQLite tables, all through one lazily opened connection. Writers are
 * static, and each wraps its statements in a transaction that a finally block ends again, so a
 * throw rolls that group back; failures are logged and reported as a non-empty string or a 0 id
 * rather than thrown. Readers are instance methods that map rows to models by column position
 * through the cursorTo methods, so each column array must stay aligned with its reader. The
 * location_count preference is recounted on construction and after location inserts and deletes.
 */
package com.drabeto.weather.controller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;
import com.drabeto.weather.model.WeatherDbHelper2;

import java.util.ArrayList;
import java.util.List;

public final class WeatherRepository {
	/**
	 * Static, so every instance and static call shares one helper and one connection; both are
	 * created on first use by getDbHelper and getDatabase.
	 */
	private static WeatherDbHelper2 dbHelper;
	private static SQLiteDatabase database;
	private Prefs prefs = Prefs.getInstance();
	/**
	 * Order matters: cursorToLocation reads these columns by position, 0 for location_id through
	 * 22 for condition. Adding or moving a name here needs the same change there.
	 */
	private String[] locationColumns = {
			"location_id",
			"location_name",
			"location_latitude",
			"location_longitude",
			"weather_detailed_address",
			"weather_last_update", 
			"temp_c",
			"temp_f", 
			"feels_like_c",
			"feels_like_f", 
			"sunrise",
			"sunset",
			"image_code",
			"wind",	 
			"humi", 
			"skycode",
			"uvi",
			"uvidescription",
			"pressure",
			"visibility",
			"hourPrecipitation",
			"accumulatedPrecipitation", 
			"condition"
			};
			
	/**
	 * Read by position in cursorToDayForecast: 0 is ROW_id_d, 1 is location_id, and 17 is
	 * condition_d.
	 */
	private String[] dayColumns= {
			"ROW_id_d", 
			"location_id", 
			"low_c_d",
			"high_c_d",	
			"low_f_d", 
			"high_f_d", 
			"skycodeday_d", 
			"image_code_d", 
			"date_d",
			"precip_day_d",
			"precip_night_d",	 
			"windtextday_d",		
			"humidityday_d", 
			"sunrise_d", 
			"sunset_d", 
			"uvi_d", 
			"weekday_d", 
			"condition_d"
	};
	
	/**
	 * Read by position in cursorToHourForecast: 0 is row_id_h, 1 is location_id, and 13 is
	 * condition_h.
	 */
	private String[] hourColumns = {
			"row_id_h", 
			"location_id", 
			"locdatetime_h",
			"skycode_h", 
			"image_code_h", 
			"temp_c_h", 
			"temp_f_h", 
			"feelslike_c_h", 
			"feelslike_f_h",
			"windtext_h", 
			"humidity_h",
			"precip_h", 
			"uvi_h", 
			"condition_h"
		};
	
	/**
	 * Read by position in cursorToWidgetInstance, with 0 for row_id_w.
	 */
	private String[] widgetColumns = {
			"row_id_w",
			"instance_id_w",
			"city_index_w",
		};
	
	/**
	 * Recounts the locations on every construction, which opens the database if it is not already
	 * open.
	 */
	public WeatherRepository() {
		// Every construction runs a count query, so creating a repository just to call one of its
		// readers also rewrites location_count.
		Prefs.setPrefInt("location_count", countLocations());
	}
	
	/**
	 * Returns the new location_id. Only the current-conditions row is written; daily and hourly
	 * forecasts are stored separately through insertDayForecasts and insertHourForecasts.
	 */
	public static long createLocation(CityWeather model) {
		// getDatabase runs before the try, so a failure to open the database reaches the caller as
		// an exception instead of the 0 return; the same holds in every method here.
		SQLiteDatabase db=getDatabase();		
		try {
			ContentValues values = new ContentValues();
		
			// A null model, or a model whose weather or current is null, throws here before the
			// transaction starts, and the method logs it and returns 0.
			values.put("location_name", model.name);
			values.put("location_latitude", model.latitude);
			values.put("location_longitude", model.longitude);
			values.put("weather_detailed_address", model.detailedAddress);
			values.put("weather_last_update", model.lastUpdate);
			
			values.put("temp_c", model.weather.current.tempC);
			values.put("temp_f", model.weather.current.tempF);
			values.put("feels_like_c", model.weather.current.feelsLikeC);
			values.put("feels_like_f", model.weather.current.feelsLikeF);
			values.put("sunrise", model.weather.current.sunrise);
			values.put("sunset", model.weather.current.sunset);
			values.put("image_code", model.weather.current.imageCode);
			values.put("wind", model.weather.current.wind);
			values.put("humi", model.weather.current.humidity);
			// Several columns take fields with unrelated names: skycode from rawOffset,
			// uvidescription from dstOffset, hourPrecipitation from locationId and
			// accumulatedPrecipitation from dewPoint. cursorToLocation reads each column back into
			// the same field, so createLocation, updateLocationById and updateLocation must keep
			// this pairing in step with it.
			values.put("skycode", model.weather.current.rawOffset);
			values.put("uvi", model.weather.current.uvIndex);
			values.put("uvidescription", model.weather.current.dstOffset);
			values.put("pressure", model.weather.current.pressure);
			values.put("visibility", model.weather.current.visibility);
			values.put("hourPrecipitation", model.weather.current.locationId);
			values.put("accumulatedPrecipitation", model.weather.current.dewPoint);
			values.put("condition", model.weather.current.condition);
			
			db.beginTransaction();
			// insert returns the new location_id, or -1 when SQLite rejects the row without
			// throwing; nothing is stored then, but the count below is still refreshed and -1 is
			// returned.
			long id = db.insert("weather_info_v2", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			// The location_count preference is recounted after every successful insert so it
			// matches the table.
			Prefs.setPrefInt("location_count", countLocations());
			return id;
		} catch (Exception e) {
			Log.e("createLocation", e.getMessage(), e);
		}finally{
			// The transaction is still open here only if something threw before endTransaction.
			// setTransactionSuccessful was then never reached, so ending it rolls the insert back.
			try{
				if(db .inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}		
		// Reached only after an exception, so callers get 0. A failed insert that does not throw
		// returns -1 from insert() instead.
		return 0;
	}
	
	/**
	 * Writes one widget_instance_v2 row and returns its row_id_w. id starts at 0, so an exception
	 * before the insert completes returns 0, while a row rejected without an exception returns -1.
	 */
	public static long createWidgetInstance(TimeRange model) {
		long id = 0;
		SQLiteDatabase db=getDatabase();
		try {
			ContentValues values = new ContentValues();

			values.put("instance_id_w", model.startMinutes);
			values.put("city_index_w", model.endMinutes);
				
			db.beginTransaction();
			// Each call inserts a new row without looking for an existing instance_id_w, so two
			// calls with the same startMinutes leave two rows, and getWidgetInstance then returns
			// whichever comes last.
			id = db.insert("widget_instance_v2", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Log.e("createLocation", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}		
		return id;
	}
				
	/**
	 * converts cursor to location model.
	 * @return location model.
	 */
	private static CityWeather cursorToLocation(Cursor cursor) {
		// On an exception the partly filled model is still returned. Fields after the failing
		// column keep their defaults.
		CityWeather model = new CityWeather();
		try{
			model.id			= cursor.getLong(0);
			model.name			= cursor.getString(1);
			model.latitude		= cursor.getString(2);
			model.longitude 	= cursor.getString(3);
			model.detailedAddress  	= cursor.getString(4);
			model.lastUpdate 	= cursor.getString(5);
		
			model.weather.current.tempC = cursor.getString(6);
			model.weather.current.tempF = cursor.getString(7);
			model.weather.current.feelsLikeC = cursor.getString(8);
			model.weather.current.feelsLikeF = cursor.getString(9);
			model.weather.current.sunrise = cursor.getString(10);
			model.weather.current.sunset = cursor.getString(11);
			// image_code is read as a string, like the other forecast columns.
			model.weather.current.imageCode = cursor.getString(12);
			model.weather.current.wind = cursor.getString(13);
			model.weather.current.humidity = cursor.getString(14);
			model.weather.current.rawOffset = cursor.getString(15);
			model.weather.current.uvIndex = cursor.getString(16);		
			model.weather.current.dstOffset = cursor.getString(17);
			model.weather.current.pressure = cursor.getString(18);
			model.weather.current.visibility = cursor.getString(19);
			// locationId is the one current field read with getLong, matching what the writers
			// store in hourPrecipitation.
			model.weather.current.locationId = cursor.getLong(20);		
			model.weather.current.dewPoint = cursor.getString(21);		
			model.weather.current.condition   = cursor.getString(22);		
	
		}catch(Exception e){
			Log.e("cursorToFullLocation", e.getMessage(), e);		
		}
		return model;
	}
	
	/**
	 * Removes every daily row for the location. Zero matching rows is not an error and still
	 * returns an empty string, and the location row and location_count are left as they are.
	 */
	public static String deleteDayForecasts(long id) {
		String error ="";
		SQLiteDatabase db=getDatabase();
		try {			
			db.beginTransaction();
			// The id is a long concatenated into the clause, so it needs no quoting.
			db.delete("day_forecast_info_v2", "location_id = " + id, null);			
			db.setTransactionSuccessful();
			db.endTransaction();			
		}catch(Exception e){
			// An empty string means success. Any other value describes the exception.
			error = e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace() ;
			Log.e("deleteLocation", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}
		return error;
	}
	
	/**
	 * Rewrites every column of the current-conditions row but does not touch the forecast tables.
	 */
	private static String updateLocationById(CityWeather loc, long id) {
		String error ="";
		SQLiteDatabase db=getDatabase();
		try {
			ContentValues values = new ContentValues();
			
			values.put("location_name", loc.name);
			values.put("location_latitude", loc.latitude);
			values.put("location_longitude", loc.longitude);
			values.put("weather_detailed_address", loc.detailedAddress);
			values.put("weather_last_update", loc.lastUpdate);
			
			values.put("temp_c", loc.weather.current.tempC);
			values.put("temp_f", loc.weather.current.tempF);
			values.put("feels_like_c", loc.weather.current.feelsLikeC);
			values.put("feels_like_f", loc.weather.current.feelsLikeF);
			values.put("sunrise", loc.weather.current.sunrise);
			values.put("sunset", loc.weather.current.sunset);
			values.put("image_code", loc.weather.current.imageCode);
			values.put("wind", loc.weather.current.wind);	
			values.put("humi", loc.weather.current.humidity);
			values.put("skycode", loc.weather.current.rawOffset);	
			values.put("uvi", loc.weather.current.uvIndex);	
			values.put("uvidescription", loc.weather.current.dstOffset);
			values.put("pressure", loc.weather.current.pressure);
			values.put("visibility", loc.weather.current.visibility);
			values.put("hourPrecipitation", loc.weather.current.locationId);	
			values.put("accumulatedPrecipitation", loc.weather.current.dewPoint);	
			values.put("condition", loc.weather.current.condition);	
			
			db.beginTransaction();
			// update returns the number of changed rows, which is ignored, so success here only
			// means nothing threw.
			db.update("weather_info_v2", values, "location_id"
					+ " = " + id, null);			
			db.setTransactionSuccessful();
			db.endTransaction();			
		}catch(Exception e){
			error = e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace() ;
			Log.e("updateLocation", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}		
		return error;
	}

	/**
	 * Only the five place columns and the last-update time are written. The weather columns keep
	 * their stored values.
	 */
	public static String updateLocationDetails(CityWeather loc, String update, Place place) {
		String error ="";
		SQLiteDatabase db=getDatabase();
		try {
			// loc supplies only its id; none of its other fields is read.
			long id = loc.id;
			ContentValues values = new ContentValues();
			// Place fields land in columns named for other things: name in location_latitude, url
			// in location_longitude, summary in location_name and description in
			// weather_detailed_address. cursorToLocation then returns them as latitude, longitude,
			// name and detailedAddress, so callers reading the row back see them under those
			// names.
			values.put("location_latitude", place.name);
			values.put("location_longitude", place.url);
			values.put("location_name", place.summary);
			values.put("weather_detailed_address", place.description);		
			// update is the caller's string stored as it is in weather_last_update; no time is
			// generated here.
			values.put("weather_last_update", update);
			db.beginTransaction();
			db.update("weather_info_v2", values, "location_id"
					+ " = " + id, null);			
			db.setTransactionSuccessful();
			db.endTransaction();			
		}catch(Exception e){
			error = e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace() ;
			Log.e("updateLocation", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){

				// a failure to end the transaction is ignored
			}
		}
		return error;
	}

	/**
	 * Each step runs and commits in its own transaction, and the returned error strings are not
	 * checked. A failure partway leaves the earlier steps applied, for example old forecasts
	 * deleted with no new ones inserted.
	 */
	public static void replaceLocationData(long id, CityWeather loc) {
		// If no row has this id, the update changes nothing, but the forecasts below are still
		// deleted and inserted under the id, leaving forecast rows with no location row.
		updateLocationById(loc, id);
		// Old rows are deleted before the new lists are inserted, so the location ends up with
		// only the fresh forecasts rather than both sets.
		deleteDayForecasts(id);
		deleteHourForecasts(id);
		// A null dailyForecasts or hourlyForecasts list is caught inside the insert method, so
		// after the deletes above the location keeps no forecasts of that kind.
		insertDayForecasts(loc.weather.dailyForecasts, id);
		insertHourForecasts(loc.weather.hourlyForecasts, id);						
	}
					
	public static void insertDayForecasts(List<DailyForecast> models, long id) {
		SQLiteDatabase db=getDatabase();
		try {			
			db.beginTransaction();
			// All rows are inserted in one transaction, so a throw midway rolls back the whole
			// list. An empty list commits nothing. A null list throws after the transaction begins
			// and is rolled back in finally.
			for(DailyForecast model:models){
				ContentValues values = new ContentValues();
				// Every row carries the caller's id as location_id, the key that getDayForecasts,
				// deleteDayForecasts and deleteLocation filter on.
				values.put("location_id", id);
				values.put("low_c_d", model.lowC);
				values.put("high_c_d", model.highC);
				values.put("low_f_d", model.lowF);
				values.put("high_f_d", model.highF);
				// skycodeday_d holds model.pressure, and cursorToDayForecast reads column 6 back
				// into pressure, so the two sides agree.
				values.put("skycodeday_d", model.pressure);						
				values.put("image_code_d", model.imageCode);
				values.put("date_d", model.date);
				values.put("precip_day_d", model.precipitation);
				values.put("precip_night_d", model.precipitationAmount);
				values.put("windtextday_d", model.windText);
				values.put("humidityday_d", model.humidity);
				values.put("sunrise_d", model.sunrise);
				values.put("sunset_d", model.sunset);						
				values.put("uvi_d", model.uvIndex);						
				values.put("weekday_d", model.dayName);
				values.put("condition_d", model.condition);
				// A row rejected without an exception makes insert return -1, which is ignored, so
				// that row is skipped while the rest of the list still commits.
				db.insert("day_forecast_info_v2", null, values);				
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Log.e("createDayForecast", e.getMessage(), e);
		}finally{
			try{
				if(db .inTransaction())
					db.endTransaction();
			}catch(Exception e){

				// a failure to end the transaction is ignored
			}
		}		
	}
		
	/**
	 * Like cursorToLocation, an exception leaves the fields read so far set and the rest at their
	 * defaults, and the model is still returned.
	 */
	private static DailyForecast cursorToDayForecast(Cursor cursor) {
		DailyForecast model=new DailyForecast(); 
		try{			
			model.id = cursor.getLong(0);
			model.locationId	 = cursor.getLong(1);
			model.lowC 		= cursor.getString(2);
			model.highC	= cursor.getString(3);
			model.lowF		= cursor.getString(4);
			model.highF		= cursor.getString(5);
			model.pressure	= cursor.getString(6);
			// image_code_d is read as a string.
			model.imageCode 		= cursor.getString(7);
			model.date	= cursor.getString(8);
			model.precipitation		= cursor.getString(9);
			model.precipitationAmount			= cursor.getString(10);
			model.windText		= cursor.getString(11);
			model.humidity	= cursor.getString(12);
			model.sunrise		= cursor.getString(13);
			model.sunset = cursor.getString(14);	
			model.uvIndex	= cursor.getString(15);			
			model.dayName = cursor.getString(16);
			model.condition   = cursor.getString(17);
		}catch(Exception e){
			Log.e("cursorToDayForecast", e.getMessage(), e);
		}
		return model;
	}
	
	/**
	 * Built from the application context, so the static helper does not hold on to an activity.
	 */
	private static synchronized WeatherDbHelper2 getDbHelper() {
		if (dbHelper == null) {
			// This method and getDatabase are both static synchronized, so they share the class
			// lock and two first calls cannot build two helpers.
			dbHelper = new WeatherDbHelper2(AppRef.getAppContext());
		}	
		return dbHelper;
	}
	
	/**
	 * Same column set as updateLocationById, except that the row is chosen by loc.id.
	 */
	public static String updateLocation(CityWeather loc) {
		String error ="";
		SQLiteDatabase db=getDatabase();
		try {
			// An id that matches no row changes nothing, and the method still returns an empty
			// string.
			long id = loc.id;
			ContentValues values = new ContentValues();
			values.put("location_name", loc.name);
			values.put("location_latitude", loc.latitude);
			values.put("location_longitude", loc.longitude);
			values.put("weather_detailed_address", loc.detailedAddress);
			values.put("weather_last_update", loc.lastUpdate);
			values.put("temp_c", loc.weather.current.tempC);
			values.put("temp_f", loc.weather.current.tempF);
			values.put("feels_like_c", loc.weather.current.feelsLikeC);
			values.put("feels_like_f", loc.weather.current.feelsLikeF);
			values.put("sunrise", loc.weather.current.sunrise);
			values.put("sunset", loc.weather.current.sunset);
			values.put("image_code", loc.weather.current.imageCode);
			values.put("wind", loc.weather.current.wind);
			values.put("humi", loc.weather.current.humidity);
			values.put("skycode", loc.weather.current.rawOffset);
			values.put("uvi", loc.weather.current.uvIndex);
			values.put("uvidescription", loc.weather.current.dstOffset);
			values.put("pressure", loc.weather.current.pressure);
			values.put("visibility", loc.weather.current.visibility);
			values.put("hourPrecipitation", loc.weather.current.locationId);	
			values.put("accumulatedPrecipitation", loc.weather.current.dewPoint);	
			values.put("condition", loc.weather.current.condition);	
			
			db.beginTransaction();
			db.update("weather_info_v2", values, "location_id"
					+ " = " + id, null);			
			db.setTransactionSuccessful();
			db.endTransaction();			
		}catch(Exception e){
			error = e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace() ;
			Log.e("updateLocation", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}		
		return error;
	}

	public static String updateWidgetInstance(TimeRange model) {
		String error ="";
		SQLiteDatabase db=getDatabase();
		try {
			// timestamp holds the row_id_w filled in by cursorToWidgetInstance, so only a model
			// read back from the table updates an existing row.
			long id = model.timestamp;
			ContentValues values = new ContentValues();
			
			values.put("instance_id_w", model.startMinutes);
			values.put("city_index_w", model.endMinutes);
			
			db.beginTransaction();
			// Only instance_id_w and city_index_w are rewritten; row_id_w stays as the key, and a
			// timestamp matching no row updates nothing while still returning an empty string.
			db.update("widget_instance_v2", values, "row_id_w"
					+ " = " + id, null);			
			db.setTransactionSuccessful();
			db.endTransaction();			
		}catch(Exception e){
			error = e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace() ;
			Log.e("updateWidgetInstance", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){

				// a failure to end the transaction is ignored
			}
		}		
		return error;
	}
	
	public static void insertHourForecasts(List<HourlyForecast> models, long id) {
		SQLiteDatabase db=getDatabase();
		try {			
			db.beginTransaction();
			// Same all-or-nothing rule as insertDayForecasts: one transaction for the whole list.
			for(HourlyForecast model:models){
				ContentValues values = new ContentValues();
				// location_id ties each hourly row to its location for getHourForecasts,
				// deleteHourForecasts and deleteLocation.
				values.put("location_id", id);
				values.put("locdatetime_h", model.time);
				// skycode_h holds model.pressure, which cursorToHourForecast reads back into
				// pressure from column 3.
				values.put("skycode_h", model.pressure);
				values.put("image_code_h", model.imageCode);
				values.put("temp_c_h", model.tempC);
				values.put("temp_f_h", model.tempF);
				values.put("feelslike_c_h", model.feelsLikeC);
				values.put("feelslike_f_h", model.feelsLikeF);
				values.put("windtext_h", model.windText);
				values.put("humidity_h", model.humidity);
				values.put("precip_h", model.precip);
				values.put("uvi_h", model.uvIndex);
				values.put("condition_h", model.condition);				
				// As with daily rows, a -1 from a rejected row is ignored and the other rows still
				// commit.
				db.insert("hour_forecast_info_v2", null, values);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Log.e("createLocation", e.getMessage(), e);
		}finally{
			try{
				if(db .inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}		
	}
	
	/**
	 * Opened lazily once and shared by every method. Synchronized so that concurrent first calls
	 * cannot open two connections.
	 */
	private static synchronized SQLiteDatabase getDatabase() {
		if (database == null) {
			// If opening throws, database stays null and the next call tries again.
			database = getDbHelper().getWritableDatabase();
		}
		return database;
	}
	
	/**
	 * converts cursor to hourly forecast model.
	 * @return hourly forecast model.
	 */
	private static HourlyForecast cursorToHourForecast(Cursor cursor) {
		// Same partial-result rule as the other cursor readers: fields before a failing column are
		// kept and the model is returned.
		HourlyForecast model=new HourlyForecast(); 
		try{			
			model.id = cursor.getLong(0);
			model.locationId	 = cursor.getLong(1);
			model.time 		= cursor.getString(2);
			model.pressure			= cursor.getString(3);
			// image_code_h is read as a string.
			model.imageCode			= cursor.getString(4);
			model.tempC			= cursor.getString(5);
			model.tempF = cursor.getString(6);			
			model.feelsLikeC			= cursor.getString(7);
			model.feelsLikeF		= cursor.getString(8);
			model.windText		= cursor.getString(9);
			model.humidity	= cursor.getString(10);
			model.precip		= cursor.getString(11);
			model.uvIndex	= cursor.getString(12);
			model.condition = cursor.getString(13);			
		}catch(Exception e){
			Log.e("cursorToHourForecast", e.getMessage(), e);
		}
		return model;
	}
	
	/**
	 * Hourly counterpart of deleteDayForecasts: only forecast rows go, and the location row and
	 * location_count stay as they are.
	 */
	public static String deleteHourForecasts(long id) {
		String error ="";
		SQLiteDatabase db=WeatherRepository.getDatabase();
		try {			
			db.beginTransaction();
			db.delete("hour_forecast_info_v2", "location_id = " + id, null);			
			db.setTransactionSuccessful();
			db.endTransaction();			
		}catch(Exception e){
			error = e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace() ;
			Log.e("deleteLocation", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}
		return error;
	}
	
	public static String deleteLocation(CityWeather loc) {
		String error ="";
		SQLiteDatabase db=getDatabase();
		try {
			// Only loc.id is read; a null loc throws here inside the try, before any transaction,
			// and comes back in the error string.
			long id = loc.id;
			// All three deletes share one transaction, so the forecasts and the location row are
			// either all removed or all kept.
			db.beginTransaction();
			// All three deletes match on the same location_id; a location with no forecasts still
			// commits, with zero rows removed from the forecast tables.
			db.delete("day_forecast_info_v2", "location_id = " + id, null);
			db.delete("hour_forecast_info_v2", "location_id = " + id, null);
			db.delete("weather_info_v2", "location_id = " + id, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			// The stored count is refreshed only after a commit. After a failure it keeps its
			// previous value.
			Prefs.setPrefInt("location_count", countLocations());
		}catch(Exception e){
			error = e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace() ;
			Log.e("deleteLocation", e.getMessage(), e);
		}finally{
			try{
				if(db.inTransaction())
					db.endTransaction();
			}catch(Exception e){
				// a failure to end the transaction is ignored
			}
		}		
		return error;
	}
	
	/**
	 * Returns 0 if the query fails, so the stored location_count then reads 0 as well.
	 */
	private static int countLocations() {
		int count = 0;
		Cursor cursor = null;
		SQLiteDatabase db=getDatabase();
		try { 
            cursor = db.rawQuery("SELECT count(*) FROM weather_info_v2", null);
            // A failing query throws rather than returning a cursor, which leaves count at 0
            // through the catch.
            if (cursor != null) {
            	 // count(*) without GROUP BY always yields exactly one row, even on an empty
            	 // table, so the result of moveToFirst is not checked.
            	 cursor.moveToFirst();
            	 count = cursor.getInt(0);
            	 // Closing here and again in finally is harmless because finally skips a cursor
            	 // that is already closed; finally also covers a throw from getInt.
            	 cursor.close();
            }
        } catch (Exception e) {
            Log.e("getLocationsCount", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }		
		return count;
	}
	
	/**
	 * Column 0 (row_id_w) goes to timestamp, 1 (instance_id_w) to startMinutes and 2
	 * (city_index_w) to endMinutes. createWidgetInstance and updateWidgetInstance write with the
	 * same mapping, and updateWidgetInstance finds its row by timestamp, so all three must change
	 * together.
	 */
	private static TimeRange cursorToWidgetInstance(Cursor cursor) {
		TimeRange model = new TimeRange();
		try{
			// getLong keeps the full row_id_w in timestamp, which updateWidgetInstance
			// concatenates into its WHERE clause.
			model.timestamp			= cursor.getLong(0);	
			model.startMinutes			= cursor.getInt(1);
			model.endMinutes 	= cursor.getInt(2);
		}catch(Exception e){
			Log.e("cursorToWidgetInstance", e.getMessage(), e);
		}
		return model;
	}
	
	public final CityWeather getLocationByIndex(int index) {
		// A failed query also returns null, since loc is assigned only after the cursor has moved
		// to a row.
		CityWeather loc = null;
		// -1 means no selection and returns null without touching the database. An index at or
		// past the row count also returns null.
		if(index==-1){
			return loc;
		}
		Cursor cursor = null;
		SQLiteDatabase db=getDatabase();
		try {			
			// The index is a row position in this query, not a location_id. The query has no ORDER
			// BY, so positions follow whatever order SQLite returns, the same order
			// getAllLocations yields.
			cursor = db.query("weather_info_v2", locationColumns, null, null , null, null, null);
				if (cursor != null) {
					// The query has no filter, so getCount is the full row count of the table.
					if (cursor.getCount() > index) {
						// An index below -1 passes the count check but moveToPosition fails, so
						// the first read in cursorToLocation throws and a model holding only
						// default fields is returned instead of null.
						cursor.moveToPosition(index);
						loc = cursorToLocation(cursor);
					}
					cursor.close();
				}				
		} catch (Exception e) {
			Log.e("getLocationByIndex", e.getMessage(), e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return loc;
	}
	
	/**
	 * Returns an empty list, never null, when the table is empty or the query fails.
	 */
	public final List<CityWeather> getAllLocations() {
		List<CityWeather> locs = new ArrayList<CityWeather>();
		Cursor cursor = null; 
		SQLiteDatabase db=getDatabase();
		try {
			cursor = db.query("weather_info_v2", locationColumns, null, null , null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							// cursorToLocation returns a model even when a read fails, so such a
							// row is still added, carrying the fields read before the failure.
							locs.add(cursorToLocation(cursor));
							cursor.moveToNext();
						}
					}
					cursor.close();
				}			
		} catch (Exception e) {
			Log.e("getAllLocations", e.getMessage(), e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return locs;
	}
	
	public final TimeRange getWidgetInstance(int id) {
		TimeRange widgetInstance = null;
		Cursor cursor = null;
		SQLiteDatabase db=getDatabase();
		try {
			// If several rows share this instance_id_w, the loop keeps overwriting widgetInstance, so the last
			// row returned wins. Null is returned when no row matches.
			cursor = db.query("widget_instance_v2", widgetColumns, "instance_id_w = "+id, null , null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						widgetInstance = cursorToWidgetInstance(cursor);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("getWidgetInstance", e.getMessage(), e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return widgetInstance;
	}
	
	/**
	 * Returns an empty list when the location has no stored days.
	 */
	public final List<DailyForecast> getDayForecasts(long id) {
		List<DailyForecast> results = new ArrayList<DailyForecast>();
		Cursor cursor = null;
		SQLiteDatabase db = getDatabase();
		try {
			// With no ORDER BY, the cap keeps whichever ten rows SQLite returns first; with 14
			// stored days, i reaches 10 after the tenth add and the last 4 are not returned.
			cursor = db.query("day_forecast_info_v2", dayColumns, "location_id = "+id, null , null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					int i=0;
					// at most 10 days are read
					while (!cursor.isAfterLast() && i<10) {
						i++;
						results.add(cursorToDayForecast(cursor));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("getDayForecasts", e.getMessage(), e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return results;
	}
	
	/**
	 * Unlike getDayForecasts, hourly rows are returned without a cap.
	 */
	public final List<HourlyForecast> getHourForecasts(long id) {
		List<HourlyForecast> results = new ArrayList<HourlyForecast>();
		Cursor cursor = null;
		SQLiteDatabase db = getDatabase();
		try {
			cursor = db.query("hour_forecast_info_v2", hourColumns, "location_id = "+id, null , null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// No ORDER BY is given and locdatetime_h is not used to sort, so the list
						// follows SQLite's row order.
						results.add(cursorToHourForecast(cursor));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("getHourForecasts", e.getMessage(), e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return results;
	}		
}
