/*
 * Content provider registered under the calendar authority in these tests; any query gets a cursor
 * over the static EVENTS list, ignoring projection, selection, arguments and order, and writes
 * change nothing.
 */
package com.drabeto.weather.view;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendar provider of the widgets2 tests' device: answers the instances query with the events
 * added here (event_id, title, eventLocation, begin, end, allDay, calendar_id).
 */
public class Widgets2Calendar extends ContentProvider {
    /**
     * Static, so shared across tests; nothing here resets it, and callers clear it before adding
     * events.
     */
    static final List<Object[]> EVENTS = new ArrayList<>();

    static void add(long id, String title, String where, long begin, long end) {
        // The row order must match the cursor's columns; every event gets allDay 0 and calendar_id
        // 1.
        EVENTS.add(new Object[] {id, title, where, begin, end, 0, 1});
    }

    static long begin(int i) {
        // The cast relies on add() having stored begin and end as long values.
        return (Long) EVENTS.get(i)[3];
    }

    static long end(int i) {
        return (Long) EVENTS.get(i)[4];
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[] {"event_id", "title", "eventLocation", "begin", "end", "allDay", "calendar_id"});
        // Every stored event is returned, whatever the selection.
        for (Object[] e : EVENTS) c.addRow(e);
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
