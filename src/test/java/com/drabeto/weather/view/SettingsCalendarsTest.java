/*
 * Tests that the widget settings' calendar row asks for READ_CALENDAR and then opens
 * CalListActivity. They check that the ticks saved there decide which calendars' events
 * CalendarReader returns. CalendarProvider serves fixed calendars and event instances from an
 * in-memory SQLite database, filtering instance URIs by their time window. setUp registers it
 * under the calendar authority and tearDown closes its database. titles and selectedById read
 * CalendarReader's output, and text reads a row field only while it is visible.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.click;
import static com.drabeto.weather.view.SettingsUi.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.CalendarReader;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.model.CurrentConditions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Which calendars the widgets show: the list from the calendar provider, behind its permission. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCalendarsTest {

    /** The calendar provider: its calendars and event instances in SQLite, queried as asked. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * In-memory database created in onCreate and closed in shutdown; tearDown calls shutdown
         * after each test.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Event times are relative to the current time so the test's seven-day window always
            // catches the same events. For example, "Next month" starts 900 hours out, which is
            // 37.5 days and beyond the 168-hour window.
            long now = System.currentTimeMillis(), hour = 3600000L;
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT)");
            // Three calendars in two accounts: the work account owns calendars 1 and 3, and the
            // home account owns 2.
            db.execSQL("INSERT INTO calendars VALUES (1, 'work@example.com', 'Team', 'work@example.com'),"
                    + " (2, 'home@example.com', 'Family', 'home@example.com'),"
                    + " (3, 'work@example.com', 'Holidays', 'work@example.com')");
            db.execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, eventLocation TEXT, begin INTEGER,"
                    + " end INTEGER, allDay INTEGER, calendar_id INTEGER)");
            // Each entry is {event_id, title, location, begin, calendar_id}. By start time they
            // run Standup at 2h, Review at 3h, Dinner at 5h and Bank holiday at 30h, which is the
            // order titles() expects.
            Object[][] events = {{11, "Standup", "Room 4", now + 2 * hour, 1}, {21, "Dinner", "Home", now + 5 * hour, 2},
                    {31, "Bank holiday", "", now + 30 * hour, 3}, {12, "Review", "Room 1", now + 3 * hour, 1},
                    {13, "Next month", "", now + 900 * hour, 1}};
            for (Object[] e : events)
                db.execSQL("INSERT INTO instances VALUES (?, ?, ?, ?, ?, 0, ?)",
                        new Object[]{e[0], e[1], e[2], e[3], (Long) e[3] + hour, e[4]});
            return true;
        }

        @Override
        public void shutdown() {
            db.close();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> where = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // The first path segment names the table. An instances URI carries the window start
            // and end in segments 2 and 3, following the platform's instances/when/begin/end form.
            String table = uri.getPathSegments().get(0);
            if (table.equals("instances")) {
                where.add("begin < ? AND end > ?");
                values.add(uri.getPathSegments().get(3));
                values.add(uri.getPathSegments().get(2));
            }
            // The caller's selection is ANDed after the window clause, and its arguments are
            // appended after the two window values, so the placeholders stay in order.
            if (selection != null) where.add(selection);
            if (args != null) values.addAll(Arrays.asList(args));
            return db.rawQuery("SELECT " + String.join(", ", projection) + " FROM " + table
                    + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                    + (sort == null ? "" : " ORDER BY " + sort), values.toArray(new String[0]));
        }

        // Read-only.
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    /**
     * Kept so tearDown can close the provider's database.
     */
    private CalendarProvider provider;

    @Before
    public void setUp() {
        SettingsUi.freshApp();
        app = RuntimeEnvironment.getApplication();
        // Registered under the calendar provider's authority, so CalendarReader's queries reach
        // this class.
        provider = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    @After
    public void tearDown() {
        provider.shutdown();
    }

    /**
     * Asks CalendarReader for the next seven days (604,800,000 ms) and collects each result's
     * address field. The assertions compare these values to the event titles.
     */
    private static List<String> titles() {
        long now = System.currentTimeMillis();
        List<String> titles = new ArrayList<>();
        for (CurrentConditions event : CalendarReader.getCalendarEvents(now, now + 7 * 24 * 3600000L))
            titles.add(event.address);
        return titles;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden field reads as null, which lets the tests check that an account header is shown
        // only once.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void calendarsTickedInTheListAreTheOnesWhoseEventsWidgetsGet() {
        HomeActivity home = SettingsUi.home().get();
        AppWidgetPreferences screen = SettingsUi.widgetSettings(SettingsUi.settings(home).get()).get();

        // Without the permission the row asks for it (request 14) and opens nothing.
        click(screen, "cal_list");
        // Tapping the row without the permission only records a request with code 14.
        assertEquals(14, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The permission prompt is the next started activity, so the calendar list has not been
        // opened.
        assertEquals("only the permission prompt opens", PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(screen).getNextStartedActivity().getAction());
        String[] permission = {Manifest.permission.READ_CALENDAR};
        screen.onRequestPermissionsResult(14, permission, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is answered with a toast that explains the permission.
        assertEquals(app.getString(R.string.calendar_permission_body), ShadowToast.getTextOfLatestToast());

        // The permission is granted on the app before the granted result arrives, so the list and
        // the reader can query the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        screen.onRequestPermissionsResult(14, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // A granted result opens CalListActivity directly, without a second tap.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CalListActivity.class.getName(), intent.getComponent().getClassName());

        CalListActivity calendars = Robolectric.buildActivity(CalListActivity.class, intent).setup().get();
        idle();
        ListView list = (ListView) calendars.findViewById(R.id.list_tasks);
        assertEquals(3, list.getAdapter().getCount());
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
            // While calendar_list has never been saved, every calendar starts ticked.
            assertTrue("all ticked before any choice", ((CheckBox) rows[i].findViewById(R.id.chk_selected)).isChecked());
        }
        // Sorted by account, the account shown once above its calendars.
        assertEquals(" - Family", text(rows[0], R.id.txt_name));
        assertEquals("home@example.com", text(rows[0], R.id.txt_act));
        assertEquals("work@example.com", text(rows[1], R.id.txt_act));
        // Row 2 shares row 1's work account, so its account header is hidden.
        assertNull(text(rows[2], R.id.txt_act));
        assertEquals(Arrays.asList("Standup", "Review", "Dinner", "Bank holiday"), titles());

        // Team and Holidays share an account and the test does not fix their order, so Holidays'
        // row is found by its name.
        int holidays = text(rows[1], R.id.txt_name).equals(" - Holidays") ? 1 : 2;
        rows[holidays].findViewById(R.id.chk_selected).performClick();
        idle();
        // Unticking Holidays saves the remaining ids in list order, Family (2) then Team (1), each
        // followed by a comma. Bank holiday then drops out of the events.
        assertEquals("in list order", "2,1,", Prefs.getPrefString("calendar_list", null));
        assertEquals(Arrays.asList("Standup", "Review", "Dinner"), titles());
    }

    @Test
    public void savedListSelectsCalendarsAndNoPermissionMeansNoEvents() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Only calendar 3 is selected, so only its event comes back.
        Prefs.setPrefString("calendar_list", "3,");
        assertEquals(Arrays.asList("Bank holiday"), titles());
        Prefs.setPrefString("calendar_list", "2,3,1,");
        // The order of the saved ids does not change the event order, which still follows start
        // time.
        assertEquals(Arrays.asList("Standup", "Review", "Dinner", "Bank holiday"), titles());
        Prefs.setPrefString("calendar_list", "");
        // An empty saved list selects nothing, whereas a list never saved selects everything, as
        // the first test shows.
        assertEquals("everything unticked", Arrays.asList(), titles());
        // A calendar is ticked in the list when the saved list names it.
        Prefs.setPrefString("calendar_list", "2,");
        assertEquals(Arrays.asList(false, true, false), selectedById());

        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        // Without the permission the reader returns no events and posts a notification asking for
        // the permission.
        assertEquals(Arrays.asList(), titles());
        assertTrue("the permission is asked for in a notification",
                shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).size() > 0);
    }

    /**
     * Maps each calendar's selected flag to index id minus 1, so calendars 1 to 3 fill the array
     * in id order.
     */
    private static List<Boolean> selectedById() {
        Boolean[] byId = new Boolean[3];
        for (com.drabeto.weather.model.HourForecast calendar : CalendarReader.getEventCalendars())
            byId[(int) calendar.id - 1] = calendar.selected;
        return Arrays.asList(byId);
    }
}
