/*
 * Stores weather in SQLite: rows of current conditions per location in the location table, with
 * daily and hourly forecast rows tied to them by location_id. Every method goes through one lazily
 * opened writable SQLiteDatabase from a single WeatherDbHelper, both held in static fields.
 * Inserts build ContentValues and run inside a transaction. Reads query with the column arrays and
 * fill model objects by cursor position, so each array's order must match the indexes in its
 * cursorTo method. Failures inside the try blocks are logged and swallowed: reads return an empty
 * list or null, createLocation returns 0, and deleteAllLocations returns a non-empty message.
 */
package com.drabeto.weather.controller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.WeatherDbHelper;

import java.util.ArrayList;
import java.util.List;

public final class WeatherDatabase {
	
    /**
     * The order here sets the cursor indexes, 0 to 22, that cursorToLocation reads; location_id at
     * index 0 becomes CityWeather.id.
     */
    private String[] locationColumns = { "location_id", "location_name", "location_latitude", "location_longitude", "weather_detailed_address", "weather_last_update",
    		"temp_c", "temp_f", "feels_like_c","feels_like_f","sunrise","sunset",
    		"image_code","wind","humi","skycode","uvi","uvidescription",
    		"pressure","visibility","hourPrecipitation","accumulatedPrecipitation","condition"};
    
    /**
     * Index order 0 to 17 matches cursorToDayForecast; ROW_id_d at index 0 becomes the forecast
     * id.
     */
    private String[] dayColumns = { "ROW_id_d", "location_id", "low_c_d", "high_c_d", "low_f_d", "high_f_d", "skycodeday_d",
    		"image_code_d", "date_d","precip_day_d","precip_night_d","windtextday_d","humidityday_d","sunrise_d","sunset_d","uvi_d","weekday_d","condition_d" };
    
    /**
     * Index order 0 to 13 matches cursorToHourForecast; row_id_h at index 0 becomes the forecast
     * id.
     */
    private String[] hourColumns = { "row_id_h", "location_id", "locdatetime_h", "skycode_h", "image_code_h", "temp_c_h","temp_f_h",
    		"feelslike_c_h", "feelslike_f_h","windtext_h","humidity_h","precip_h","uvi_h","condition_h" }; 



    /**
     * Created once by getHelper and shared by every instance and static method.
     */
    private static WeatherDbHelper dbHelper = null;
    /**
     * Opened once by getDatabase and reused by every method; nothing in this class closes it.
     */
    private static SQLiteDatabase database = null;
    
    
    public static long createLocation (CityWeather location) {
    	
        // Fetched before the try, so a failure to open the database reaches the caller instead of
        // making the method return 0.
        SQLiteDatabase db = getDatabase();

        try 
        {
            ContentValues values = new ContentValues();

            // A null location or weather throws here, so the method returns 0
            // without touching the database.
            values.put("location_name", location.name);
            values.put("location_latitude", location.latitude);
            values.put("location_longitude", location.longitude);
            values.put("weather_detailed_address", location.detailedAddress);
            values.put("weather_last_update", location.lastUpdate);
            values.put("temp_c", location.weather.current.tempC);
            values.put("temp_f", location.weather.current.tempF);
            values.put("feels_like_c", location.weather.current.feelsLikeC);
            values.put("feels_like_f", location.weather.current.feelsLikeF);
            values.put("sunrise", location.weather.current.sunrise);
            values.put("sunset", location.weather.current.sunset);
            values.put("image_code", location.weather.current.imageCode);
            values.put("wind", location.weather.current.wind);
            values.put("humi", location.weather.current.humidity);
            // Several columns hold fields with other names: skycode gets rawOffset, uvidescription
            // gets dstOffset, hourPrecipitation gets locationId and accumulatedPrecipitation gets
            // dewPoint. cursorToLocation reads each back into the same field, so any change must
            // be made on both sides.
            values.put("skycode", location.weather.current.rawOffset);
            values.put("uvi", location.weather.current.uvIndex);
            values.put("uvidescription", location.weather.current.dstOffset);
            values.put("pressure", location.weather.current.pressure);
            values.put("visibility", location.weather.current.visibility);
            values.put("hourPrecipitation", location.weather.current.locationId);
            values.put("accumulatedPrecipitation", location.weather.current.dewPoint);
            values.put("condition", location.weather.current.condition);
            

            db.beginTransaction();
            // insert returns the new row id, or -1 when SQLite rejects the row, and that value is
            // returned as is.
            long rowId = db.insert("anony_weather_info_v2", null, values);

            db.setTransactionSuccessful();
            db.endTransaction();
            
            return rowId;
        } 
        catch (Exception err) 
        {
        	
            Log.e("createLocation", err.getMessage(), err);
            return 0;
        }
    }
    
    /**
     * Reads the row the cursor currently points at; the caller positions it. If a read throws
     * partway, the error is logged and the object is returned with the fields read so far.
     */
    private static CityWeather cursorToLocation(Cursor cursor) {
    	
    	CityWeather location = new CityWeather();
        
        try {
            location.id = cursor.getLong(0);
            location.name = cursor.getString(1);
            location.latitude = cursor.getString(2);
            location.longitude = cursor.getString(3);
            location.detailedAddress = cursor.getString(4);
            location.lastUpdate = cursor.getString(5);
            
            location.weather.current.tempC = cursor.getString(6);
            location.weather.current.tempF = cursor.getString(7);
            location.weather.current.feelsLikeC = cursor.getString(8);
            location.weather.current.feelsLikeF = cursor.getString(9);
            location.weather.current.sunrise = cursor.getString(10);
            location.weather.current.sunset = cursor.getString(11);
            // imageCode is read as a string, like every other current-weather field except
            // locationId.
            location.weather.current.imageCode = cursor.getString(12);
            location.weather.current.wind = cursor.getString(13);
            location.weather.current.humidity = cursor.getString(14);
            location.weather.current.rawOffset = cursor.getString(15);
            location.weather.current.uvIndex = cursor.getString(16);
            location.weather.current.dstOffset = cursor.getString(17);
            location.weather.current.pressure = cursor.getString(18);
            location.weather.current.visibility = cursor.getString(19);
            // Index 20 is the hourPrecipitation column, read as a long because createLocation
            // stored locationId there.
            location.weather.current.locationId = cursor.getLong(20);
            location.weather.current.dewPoint = cursor.getString(21);
            location.weather.current.condition = cursor.getString(22);
            
        } catch (Exception e) {
        	 Log.e("cursorToFullLocation", e.getMessage(), e);
        }
        
        return location;
    }
    
    /**
     * index is a position in the unordered query result, not a row id: with 3 rows, index 2 reads
     * the last row and index 3 gives null. An index of -1 returns null without querying, and any
     * exception also leaves null.
     */
    public final CityWeather getLocationByIndex(int index) {
      if (index == -1) {
        return null;
      }
      CityWeather location = null;
	  Cursor cursor = null;
	  SQLiteDatabase database = getDatabase();
	  try
    {
      cursor = database.query(
          "anony_weather_info_v2", locationColumns,
          null, null, null,
          null, null);

      if (cursor.getCount() > index) {
        cursor.moveToPosition(index);
        location = cursorToLocation(cursor);
      }
      cursor.close();
    } catch (Exception e) {
      Log.e("getLocationByIndex", e.getMessage(), e);
    } finally {
      // Closes the cursor only when an exception skipped the close inside the try.
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    
      return location;
    }
    
    /**
     * Returns one CityWeather per row in query order; an empty table or a failed query gives an
     * empty list.
     */
    public final List<CityWeather> getAllLocations() {
        
    	List<CityWeather> locations = new ArrayList<CityWeather>();
        
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        
        try {
            cursor = database.query("anony_weather_info_v2", locationColumns, null, null, null, null, null);
            
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    locations.add(cursorToLocation(cursor));
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
        } catch (Exception err) {
            Log.e("getAllLocations", err.getMessage(), err);
        } finally {
        	if (cursor != null && !cursor.isClosed())  
        	    cursor.close(); 
        }
        
        return locations;
    }
    
    
    /*Day Forecast methods Start*/
    
    public final List<DailyForecast> getDayForecasts(long locationId) {
    	
        // Collects every day row stored for locationId; no match or a failure gives an empty list.
        List<DailyForecast> forecasts = new ArrayList<DailyForecast>();
        
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        
        try {
            // locationId is a long, so the clause holds only a number; for 42 it reads location_id
            // = 42.
            String selection = "location_id = " + locationId;
            
            cursor = database.query("anony_day_forecast_info_v2", dayColumns, selection, null, null, null, null);
            
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                	forecasts.add(cursorToDayForecast(cursor));
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
        } catch (Exception err) {
            Log.e("getDayForecasts", err.getMessage(), err);
        } finally {
        	if (cursor != null && !cursor.isClosed())  
        	    cursor.close();  
        }
        
        return forecasts;
    }
    
    /**
     * Inserts every forecast under locationId in one transaction; nothing is deleted first, so
     * rows already stored for the location stay in place.
     */
    public static void createDayForecasts (List<DailyForecast> dayForecasts, long locationId) 
    {
    	
        SQLiteDatabase db = getDatabase();

        try 
        {
            db.beginTransaction();
            
        	for (DailyForecast forecast : dayForecasts){
	            
	        	ContentValues values = new ContentValues();
	            values.put("location_id", locationId);
	            values.put("low_c_d", forecast.lowC);
	            values.put("high_c_d", forecast.highC);
	            values.put("low_f_d", forecast.lowF);
	            values.put("high_f_d", forecast.highF);
	            // skycodeday_d holds pressure, and cursorToDayForecast reads index 6 back into
	            // pressure.
	            values.put("skycodeday_d", forecast.pressure);
	            values.put("image_code_d", forecast.imageCode);
	            values.put("date_d", forecast.date);
	            values.put("precip_day_d", forecast.precipitation);
	            values.put("precip_night_d", forecast.precipitationAmount);
	            values.put("windtextday_d", forecast.windText);
	            values.put("humidityday_d", forecast.humidity);
	            values.put("sunrise_d", forecast.sunrise);
	            values.put("sunset_d", forecast.sunset);
	            values.put("uvi_d", forecast.uvIndex);
	            values.put("weekday_d", forecast.dayName);
	            values.put("condition_d", forecast.condition);
	            
	            // insert signals a rejected row by returning -1, which is ignored here, so one
	            // rejected row does not undo the others.
	            db.insert("anony_day_forecast_info_v2", null, values);
            
        	}

            db.setTransactionSuccessful();
            db.endTransaction();
        } 
        catch (Exception err) 
        {
            // Ending without setTransactionSuccessful rolls back every row inserted by this call;
            // a null list also ends up here, right after beginTransaction.
            if (db.inTransaction()) db.endTransaction();
            Log.e("createDayForecast", err.getMessage(), err);
        }
    }
    
    /**
     * Reads the current row by position in dayColumns order; a failed read is logged and the
     * partly filled forecast is returned.
     */
    private static DailyForecast cursorToDayForecast(Cursor cursor) {
    	
        DailyForecast dayForecast = new DailyForecast();
        
        try {
            dayForecast.id = cursor.getLong(0);
            dayForecast.locationId = cursor.getLong(1);
            dayForecast.lowC = cursor.getString(2);
            dayForecast.highC = cursor.getString(3);
            dayForecast.lowF = cursor.getString(4);
            dayForecast.highF = cursor.getString(5);
            dayForecast.pressure = cursor.getString(6);
            dayForecast.imageCode = cursor.getString(7);
            dayForecast.date = cursor.getString(8);
            dayForecast.precipitation = cursor.getString(9);
            dayForecast.precipitationAmount = cursor.getString(10);
            dayForecast.windText = cursor.getString(11);
            dayForecast.humidity = cursor.getString(12);
            dayForecast.sunrise = cursor.getString(13);
            dayForecast.sunset = cursor.getString(14);
            dayForecast.uvIndex = cursor.getString(15);
            dayForecast.dayName = cursor.getString(16);
            dayForecast.condition = cursor.getString(17);
            
            
        } catch (Exception e) {
        	 Log.e("cursorToDayForecast", e.getMessage(), e);
        }
        
        return dayForecast;
    }
    
    
    /*Day Forecast methods end*/
    
    /*Hour Forecast methods start*/
   
    
    public final List<HourlyForecast> getHourForecasts(long locationId) {
    	
      // Follows the same pattern as getDayForecasts over the hour table, with an empty list when
      // nothing matches or the query fails.
      List<HourlyForecast> forecasts = new ArrayList<HourlyForecast>();
        
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        
        try {
            String selection = "location_id = " + locationId;
            
            cursor = database.query("anony_hour_forecast_info_v2", hourColumns, selection, null, null, null, null);
            
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                	forecasts.add(cursorToHourForecast(cursor));
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
        } catch (Exception err) {
            Log.e("getHourForecasts", err.getMessage(), err);  
        } finally {
        	if (cursor != null && !cursor.isClosed())  
        	    cursor.close();  
        }
        
        return forecasts;
    }
  
    
    /**
     * Follows the same transaction rules as createDayForecasts: all rows of one call commit
     * together, an exception rolls them all back, and existing rows for the location are left
     * alone.
     */
    public static void createHourForecasts (List<HourlyForecast> hourForecasts, long locationId) 
    {
    	
        SQLiteDatabase db = getDatabase();

        try 
        {
            db.beginTransaction();
            
        	for (HourlyForecast forecast : hourForecasts){
	            
	        	ContentValues values = new ContentValues();
	            values.put("location_id", locationId);
	            values.put("locdatetime_h", forecast.time);
	            // skycode_h holds pressure, which cursorToHourForecast reads back at index 3.
	            values.put("skycode_h", forecast.pressure);
	            values.put("image_code_h", forecast.imageCode);
	            values.put("temp_c_h", forecast.tempC);
	            values.put("temp_f_h", forecast.tempF);
	            values.put("feelslike_c_h", forecast.feelsLikeC);
	            values.put("feelslike_f_h", forecast.feelsLikeF);
	             values.put("windtext_h", forecast.windText);
	            values.put("humidity_h", forecast.humidity);
	            values.put("precip_h", forecast.precip);
	            values.put("uvi_h", forecast.uvIndex);
	            values.put("condition_h", forecast.condition);
	            
	            db.insert("anony_hour_forecast_info_v2", null, values);
            
        	}

            db.setTransactionSuccessful();
            db.endTransaction();
        } 
        catch (Exception err) {
              if (db.inTransaction()) db.endTransaction();
              Log.e("createLocation", err.getMessage(), err);
        }
    }
    
    /**
     * Reads columns by position in hourColumns order.
     */
    private static HourlyForecast cursorToHourForecast(Cursor cursor) {
    	
        HourlyForecast hourForecast = new HourlyForecast();
        
        try {
            hourForecast.id = cursor.getLong(0);
            hourForecast.locationId = cursor.getLong(1);
            hourForecast.time = cursor.getString(2);
            hourForecast.pressure = cursor.getString(3);
            hourForecast.imageCode = cursor.getString(4);
            hourForecast.tempC = cursor.getString(5);
            hourForecast.tempF = cursor.getString(6);
            hourForecast.feelsLikeC = cursor.getString(7);
            hourForecast.feelsLikeF = cursor.getString(8);
            hourForecast.windText = cursor.getString(9);
            hourForecast.humidity = cursor.getString(10);
            hourForecast.precip = cursor.getString(11);
            hourForecast.uvIndex = cursor.getString(12);
            hourForecast.condition = cursor.getString(13);
        } catch (Exception e) {
        	 Log.e("cursorToHourForecast", e.getMessage(), e);
        }
        
        return hourForecast;
    }
    
    /*Delete weather methods Start*/
    
   
    public static String deleteAllLocations() {
    	
    	// An empty result means all three tables were cleared; on failure it holds the cause, the
    	// message and the getStackTrace() result, joined by newlines.
    	String errorMsg = "";
		SQLiteDatabase db = getDatabase();

        try {

            // The three deletes share one transaction, so either every table is emptied or, after
            // an exception, none is.
            db.beginTransaction();
            
            // A null where clause deletes every row in the table.
            db.delete("anony_weather_info_v2", null, null);
            db.delete("anony_day_forecast_info_v2", null, null);
            db.delete("anony_hour_forecast_info_v2", null, null);
            
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception err) {
        	errorMsg = err.getCause() + "\n" + err.getMessage()  + "\n" + err.getStackTrace();
            if (db.inTransaction()) db.endTransaction();
            Log.e("deleteLocation", err.getMessage(), err);
        }
        
        return errorMsg;
    }
    
    /*Delete weather methods end*/

	private static synchronized WeatherDbHelper getHelper() {
		
		// synchronized ensures that concurrent first calls create only one helper, built on the
		// context from AppRef.
		if (dbHelper == null){
			dbHelper = new WeatherDbHelper(AppRef.getAppContext());
		}
		
		return dbHelper;
	}
	
	private static synchronized SQLiteDatabase getDatabase() {
		
		// The first call opens the database through the helper, which may create or upgrade it;
		// later calls return the cached handle.
		if (database == null){
			database = getHelper().getWritableDatabase();
		}
		return database;
	}
}
