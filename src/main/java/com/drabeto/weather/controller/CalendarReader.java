/*
 * Reads the device calendar through the calendar content provider when READ_CALENDAR is granted.
 * getEventCalendars lists calendars as HourForecast items. Each is marked selected if its id
 * appears in the comma-separated calendar_list preference, and all are marked when that preference
 * is absent. getCalendarEvents queries the event instances that overlap a time range, restricted
 * to the selected calendar ids, and maps each row into a CurrentConditions. Without permission it
 * starts a permission request and returns an empty list.
 */
package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.HourForecast;

import java.util.ArrayList;
import java.util.List;

public final class CalendarReader 
{
	/**
	 * Reads columns by position, so it must match the projection order in getCalendarEvents. If a
	 * read throws, the error is logged and the object is returned with the fields read up to that
	 * point.
	 */
	private static CurrentConditions cursorToEvent(Cursor cursor) 
	{
		CurrentConditions event = new CurrentConditions();
		try
		{
			event.locationId = cursor.getLong(0);  //id
			event.address = cursor.getString(1);  //title
			event.condition = cursor.getString(2); //location
			event.sunrise = cursor.getLong(3);  //start
			event.sunset = cursor.getLong(4);  //end
			event.imageCode = cursor.getInt(5);  //all_day
			event.lastUpdate = cursor.getInt(6);  //calendar
		}
		catch (Exception ex)
		{
			Log.e("cursorToEvent", ex.getMessage(), ex);
		}
		
		return event;
	}

	@SuppressLint("NewApi") public static List<HourForecast> getEventCalendars()
	{
		List<HourForecast> lstEventCal = new ArrayList<HourForecast>();
		if (ContextCompat.checkSelfPermission(AppRef.getAppContext(), android.Manifest.permission.READ_CALENDAR)
				== PackageManager.PERMISSION_GRANTED){

			Cursor cursor = null;
			try {
                Uri calendarUri =  Uri.parse("content://com.android.calendar/calendars");

                // The literal provider URI serves older devices; from ICE_CREAM_SANDWICH the
                // CalendarContract constant is used.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    calendarUri = android.provider.CalendarContract.Calendars.CONTENT_URI;
                }

                String[] projection = {
						"_id",
						"account_name",
						"calendar_displayName",
						"ownerAccount"};

                ContentResolver cr = AppRef.getAppContext().getContentResolver();
                // Sorting by account_name keeps each account's calendars together, as
                // CalendarListAdapter's account headers require.
                cursor = cr.query(calendarUri, projection, null,
                        null, "account_name");

				// If query returns null, getCount throws, the outer catch logs it, and the list is
				// returned empty.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						try {
							lstEventCal.add(cursorToCalendar(cursor));
							cursor.moveToNext();
						} catch (Exception e) {
						}
					}
				}

				// Closed here on success; the finally block closes it only if it is still open,
				// covering the exception path.
				cursor.close();
			} catch (Exception sx) {
				Log.e("getEventCalendars", sx.getMessage(), sx);
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}
		return lstEventCal;
	}

	/**
	 * startTime and endTime are epoch milliseconds, appended as the two path segments of the
	 * instances URI; rows come back ordered by begin ascending.
	 */
	@SuppressLint("NewApi") public static List<CurrentConditions> getCalendarEvents(long startTime, long endTime)
	{
		List<CurrentConditions> lstEvents = new ArrayList<CurrentConditions>();
		if (ContextCompat.checkSelfPermission(AppRef.getAppContext(), android.Manifest.permission.READ_CALENDAR)
				== PackageManager.PERMISSION_GRANTED){

			Cursor cur = null;
			try {
                Uri calendarUri = Uri.parse("content://com.android.calendar/instances/when");

				if (Build.VERSION.SDK_INT >= 14) {
                    calendarUri = CalendarContract.Instances.CONTENT_URI;
				}

				Uri.Builder builder = calendarUri.buildUpon();

                String[] projection = {
						"event_id",
						"title",
						"eventLocation",
						"begin",
						"end",
						"allDay",
						"calendar_id"
				};

                ContentResolver cr = AppRef.getAppContext().getContentResolver();
                ContentUris.appendId(builder,startTime);
                ContentUris.appendId(builder,endTime);
                Uri queryUri = builder.build();
                
                // No saved calendar_list means no filter, so events from every calendar are
                // returned.
                if(Prefs.getInstance().getPrefString("calendar_list", null) == null) 
                {
                	cur = cr.query(queryUri, projection, null, null, "begin"+ " ASC");
                }
                else
                {
                	// One "calendar_id = ?" clause per selected calendar, joined with OR
                	String selection = "((" + "calendar_id" + " = ?))";
                	String cal_list = Prefs.getInstance().getPrefString("calendar_list", null);
                	// split drops trailing empty strings, so the trailing comma written by the
                	// picker adds no argument; an empty preference still yields one empty id,
                	// which matches no calendar.
                	String lst_calendars[] = cal_list.split("\\,");
                	if(lst_calendars.length>1) selection = "((" + "calendar_id" + " = ?) OR (";
                	
                	// For "3,7,9," the loop appends "calendar_id = ?) OR (" at i=1 and
                	// "calendar_id = ?))" at i=2, giving three OR-ed clauses with the three ids as
                	// arguments.
                	for (int i=1;i<lst_calendars.length;++i)
					{
	                	if(i<lst_calendars.length-1)                	
	                		selection += "calendar_id" + " = ?) OR (";
	                	else
	                		selection += "calendar_id" + " = ?))";                		
					}  
                	
                	cur = cr.query(queryUri, projection, selection, lst_calendars, "begin"+ " ASC");
                	
                }

				if (cur.getCount() > 0) {
					cur.moveToFirst();
					while (!cur.isAfterLast()) {
						try {
							lstEvents.add(cursorToEvent(cur));
							cur.moveToNext();
						} catch (Exception e) {
						}
					}
				}
				cur.close();
			} catch (Exception sx) {
				Log.e("getCalendarEvents", sx.getMessage(), sx);

			} finally {
				if (cur != null && !cur.isClosed())
					cur.close();
			}
		}else{
			// Requests READ_CALENDAR through PermissionHelper with request code 14, casting the
			// application context to AppRef; the empty list is still returned.
			PermissionHelper.requestPermission((AppRef) AppRef.getAppContext(), new String[]{android.Manifest.permission.READ_CALENDAR}, 14,
					AppRef.getAppContext().getString(R.string.calendar_permission_title), AppRef.getAppContext().getString(R.string.calendar_permission_body));
		}

		
		return lstEvents;
	}

	/**
	 * The id is compared as text with each entry of calendar_list: id 7 against "3,7," is
	 * selected, against "3," it is not. If a name column is null, replace throws, and the error is
	 * logged with only the id set.
	 */
	private static HourForecast cursorToCalendar(Cursor cursor) 
	{
		HourForecast eventCal = new HourForecast();
		try
		{
			eventCal.id = cursor.getLong(0);  //_id
			
			eventCal.accountName = cursor.getString(1).replace(",", ":");  //account_name
			eventCal.displayName = cursor.getString(2).replace(",", ":");  //calendar_displayName
			eventCal.ownerAccount = cursor.getString(3).replace(",", ":");
			
			Prefs pref = Prefs.getInstance();
			
			// Without a saved selection every calendar counts as selected
			if(pref.getPrefString("calendar_list", null) == null)
			{
				eventCal.selected = true;
				return eventCal;
			}
			String cal_list = pref.getPrefString("calendar_list", null);
			String lst_calendars[] = cal_list.split("\\,");
			
			for (int i=0;i<lst_calendars.length;++i)
			{
				if(lst_calendars[i].equalsIgnoreCase(String.valueOf(eventCal.id)))
				{
					eventCal.selected = true;
					break;
				}
				else
				{
					eventCal.selected = false;
				}
			}
    	
		}
		catch (Exception ex)
		{
			Log.e("cursorToEventCalendar", ex.getMessage(), ex);
		}
		
		return eventCal;
	}	

}
