/*
 * A content provider that answers every query with a MatrixCursor of the rows in the static events
 * array, whatever the uri, projection or selection. Its write methods change nothing and return
 * null or 0.
 */
package com.drabeto.weather.view;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** widgets3 tests: the calendar provider's instances, from a list the test sets. */
public class Widgets3Calendar extends ContentProvider {
    /** Rows of event_id, title, eventLocation, begin, end, allDay, calendar_id. */
    static Object[][] events = new Object[0][];

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The columns are fixed in this order, and each row in events must have exactly seven
        // values, or addRow throws.
        MatrixCursor cursor = new MatrixCursor(new String[] {"event_id", "title", "eventLocation", "begin", "end",
                "allDay", "calendar_id"});
        // Rows come back in array order with no filtering by selection or time.
        for (Object[] row : events) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
