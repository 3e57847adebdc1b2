/*
 * Robolectric tests that drive the settings screen's alert rows: the condition list dialog, the
 * notification-sound picker and the quiet-hours time pickers. Each check looks at both the stored
 * value in Prefs and the row's summary. Every test starts in openSettings, which registers
 * MediaProvider under the "media" authority and gives ShadowMediaPlayer an entry for CHIME. The
 * app can then turn a picked sound URI into a file path and a title. setTime and findIn work a
 * time dialog the way a user would, and quietHoursAreSetWithTimePickers relies on them.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.click;
import static com.drabeto.weather.view.SettingsUi.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TimePicker;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Weather alerts: the conditions that raise one, its sound, and the hours updates may run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlertsTest {
    /**
     * The one sound URI the fake media provider answers for; it is both the picker's result and
     * the data source registered with ShadowMediaPlayer.
     */
    static final Uri CHIME = Uri.parse("content://media/internal/audio/media/7");

    /** The media store's answer for one notification sound. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Builds a cursor with exactly the requested columns. Only CHIME gets a row; any other URI
         * gets an empty cursor rather than null, so a lookup of an unknown sound finds nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(CHIME)) {
                // Each requested column is filled by its name, so the caller may ask in any order:
                // for example, {"_id", "_data", "title"} gives {7, the Chime.ogg path, "Chime"}.
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = projection[i].equals("_data") ? "/system/media/audio/notifications/Chime.ogg"
                            : projection[i].equals("title") ? "Chime" : 7;
                cursor.addRow(row);
            }
            return cursor;
        }

        // Read-only.
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    private AppPreferences settings;

    @Before
    public void openSettings() {
        SettingsUi.freshApp();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Registers CHIME as a known source, so a MediaPlayer the app points at it can be prepared
        // rather than meeting an unregistered data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, CHIME), new ShadowMediaPlayer.MediaInfo());
        settings = SettingsUi.settings(SettingsUi.home().get()).get();
    }

    @Test
    public void alertConditionsAreTickedInAListOfEveryCondition() {
        // The row shows its choices in an AlertDialog, so the newest dialog is the one this click
        // opened.
        click(settings, "alert_cond");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The list must offer 43 conditions; adding or dropping one fails here before the per-row
        // checks.
        assertEquals(43, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list); // the row shows, as scrolling to it does
            String label = list.getAdapter().getItem(i).toString();
            // A label that is empty or still holds an underscore is a raw key whose display name
            // was not found.
            assertFalse("condition " + i + " has a name: " + label, label.contains("_") || label.isEmpty());
        }
        // Row 6 is the "clear" condition and row 37 is "thunderstorm"; the clicks below depend on
        // these positions.
        assertEquals("Clear", list.getAdapter().getItem(6).toString());
        assertTrue("thunderstorm is ticked by default", list.isItemChecked(37));
        assertFalse(list.isItemChecked(6));

        // performItemClick toggles the row's tick, and the list is saved as lowercase keys right
        // away, before the dialog is closed.
        list.performItemClick(null, 6, 6);   // tick "clear"
        list.performItemClick(null, 37, 37); // untick "thunderstorm"
        // alert_list is a comma-separated list of keys, so these checks split it and test
        // membership without depending on order. "snow_storm" is a default left untouched, and it
        // must survive the two toggles.
        String alerts = Prefs.getPrefString("alert_list", "");
        assertTrue(alerts, Arrays.asList(alerts.split(",")).contains("clear"));
        assertFalse(alerts, Arrays.asList(alerts.split(",")).contains("thunderstorm"));
        assertTrue(alerts, Arrays.asList(alerts.split(",")).contains("snow_storm"));
    }

    @Test
    public void alertSoundIsPickedFromTheNotificationSounds() {
        click(settings, "select_sound");
        // The row starts the system picker for a result, not a plain activity.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // With no sound saved, the picker is told to preselect the platform's default notification
        // sound.
        assertEquals("nothing chosen yet: the default sound is preselected",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        // The picked URI goes through MediaProvider: its "_data" column becomes the stored
        // alert_sound and its "title" becomes the row summary.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, CHIME));
        assertEquals("/system/media/audio/notifications/Chime.ogg", Prefs.getPrefString("alert_sound", ""));
        assertEquals("Chime", settings.findPreference("select_sound").getSummary());

        // The next visit preselects the chosen sound.
        click(settings, "select_sound");
        // Because the stored value is the file path and not CHIME, the next picker gets Uri.parse
        // of that path as its existing choice.
        assertEquals(Uri.parse("/system/media/audio/notifications/Chime.ogg"), shadowOf(settings)
                .getNextStartedActivityForResult().intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    /** Opens a time row's picker, sets it and presses OK. */
    private void setTime(String key, int hour, int minute) {
        // The row opens a dialog whose content holds a TimePicker somewhere in its view tree,
        // found by findIn.
        click(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) findIn(dialog.getWindow().getDecorView());
        // Off touch mode the clock's hour field holds the focus and restores its first value when
        // it loses it; a finger on the dial takes the focus first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        picker.setHour(hour);
        picker.setMinute(minute);
        // OK commits the picker's values; idle runs any posted work so the preference and summary
        // are updated before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree that returns the first TimePicker found, or null when
     * the tree holds none.
     */
    private static android.view.View findIn(android.view.View view) {
        if (view instanceof TimePicker) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void quietHoursAreSetWithTimePickers() {
        setTime("from_time", 22, 30);
        setTime("to_time", 7, 5);
        // Times are stored zero-padded as hour:minute, so 7 and 5 become "07:05".
        assertEquals("22:30", Prefs.getFromTime());
        assertEquals("07:05", Prefs.getToTime());
        String to = settings.findPreference("to_time").getSummary().toString();
        // 07:05 is earlier than the 22:30 start, so the end falls on the next day and the summary
        // ends with the next_day string.
        assertTrue("an earlier end is on the next day: " + to, to.endsWith(app.getString(R.string.next_day)));

        // 23:00 is later than 22:30, so the same row loses the next-day suffix.
        setTime("to_time", 23, 0);
        assertEquals("23:00", Prefs.getToTime());
        assertFalse(settings.findPreference("to_time").getSummary().toString().endsWith(app.getString(R.string.next_day)));
        assertNotEquals(settings.findPreference("from_time").getSummary(), settings.findPreference("to_time").getSummary());
    }
}
