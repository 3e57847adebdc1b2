/*
 * Drives the settings screen opened from a freshly built launcher and checks that the theme,
 * language and dark-background choices are stored and show on the launcher the settings restart.
 * openSettings builds the launcher and its settings through SettingsUi. Each test changes a row
 * with choose or click, then leave or restarted finishes the settings, drains the main looper and
 * builds a new HomeActivity from the intent the settings started. The new look is then read off
 * that fresh activity. The fields are rebuilt before every test, and open replaces controller and
 * settings whenever another launcher is used.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.choose;
import static com.drabeto.weather.view.SettingsUi.click;
import static com.drabeto.weather.view.SettingsUi.idle;
import static com.drabeto.weather.view.SettingsUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.StandIn;
import com.drabeto.weather.controller.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** Language, theme and dark background: chosen in the settings, the launcher restarts in them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLookTest {
    private Application app;
    private HomeActivity home;
    private AppPreferences settings;
    private ActivityController<AppPreferences> controller;

    @Before
    public void openSettings() {
        // freshApp has to run before any activity is built, so the city stores start empty and the
        // app's tasks run inline.
        SettingsUi.freshApp();
        app = RuntimeEnvironment.getApplication();
        home = SettingsUi.home().get();
        open(home);
    }

    /**
     * Reassigns both controller and settings, so later leave and restarted calls act on the newest
     * settings screen rather than the first one.
     */
    private void open(HomeActivity launcher) {
        controller = SettingsUi.settings(launcher);
        settings = controller.get();
    }

    /** Leaves the settings by their up button; returns the launcher they restart, if any. */
    private HomeActivity leave() {
        settings.findViewById(R.id.img_up).performClick();
        return restarted();
    }

    /**
     * Returns null when the finishing settings started no activity; tests that expect a restart
     * assert non-null themselves.
     */
    private HomeActivity restarted() {
        assertTrue(settings.isFinishing());
        // Pausing and stopping the finished screen, then idling, lets any start posted to the main
        // looper happen before the started intent is read.
        controller.pause().stop();
        idle();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher has to come with FLAG_ACTIVITY_CLEAR_TASK, so it replaces the old task
        // instead of stacking on top of it.
        assertTrue("a fresh task", (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building from the captured intent gives the new launcher the same flags and extras the
        // settings sent.
        HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return restarted;
    }

    private int windowBackground(Activity activity) {
        // Reads the resource id the window background was created from, so it only identifies
        // backgrounds taken from resources; the picked-image test checks the drawable's type
        // instead.
        return shadowOf(shadowOf(activity.getWindow()).getBackgroundDrawable()).getCreatedFromResId();
    }

    @Test
    public void themeRestartsTheLauncherDark() {
        // Before any choice, the launcher shows the light background, and the icon-set and
        // background rows are absent from the screen.
        assertEquals(R.drawable.light_background, windowBackground(home));
        assertNull("the light theme hides the icon set", settings.findPreference("theme_iconset"));
        assertNull("the light theme hides the background", settings.findPreference("btnSetBackground"));

        // choose goes through the row and its dialog as a user would, and the two dark-only rows
        // appear at once without reopening the screen.
        choose(settings, "theme", "dark");
        assertEquals("Dark", settings.findPreference("theme").getSummary());
        assertNotNull(settings.findPreference("theme_iconset"));
        assertNotNull(settings.findPreference("btnSetBackground"));
        assertEquals("the dark theme takes the dark icons", 1, Prefs.getThemeIconSet());

        HomeActivity dark = leave();
        assertNotNull("leaving restarts the launcher", dark);
        assertEquals(R.drawable.bg_s, windowBackground(dark));
        assertNotNull(dark.findViewById(R.id.frm_settings));
    }

    @Test
    public void languageRestartsTheLauncherInIt() {
        // Same as SettingsUi.standIn without freshApp, which openSettings already ran. A default
        // city is saved before the language changes, because the Arabic check later reads wind and
        // humidity from the weather screen.
        StandIn.web();
        ShadowGeocoder.setIsPresent(false);
        SettingsUi.searchDefaultCity(settings, "Paris");
        // Unlike the theme, a language choice finishes the settings by itself, without the up
        // button.
        choose(settings, "app_lang", "de");
        assertTrue("choosing a language closes the settings", settings.isFinishing());
        HomeActivity german = restarted();
        assertNotNull("the launcher restarts", german);
        // Both the process default and the restarted activity's configuration must be German;
        // checking only one would miss a launcher that kept the old resources.
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", german.getResources().getConfiguration().locale.getLanguage());
        View tiles = german.getWindow().getDecorView();
        assertEquals("Wetter", text(tiles, R.id.text_weather_home));
        assertEquals("Meine Städte", text(tiles, R.id.text_cities_home));
        assertEquals("Einstellungen", text(tiles, R.id.text_settings_home));
        // The settings open in it too.
        open(german);
        // open(german) tapped the restarted launcher's tile, so settings now refers to a screen
        // created under the German locale.
        assertEquals("Deutsch", settings.findPreference("app_lang").getSummary());
        assertEquals("de", settings.getResources().getConfiguration().locale.getLanguage());

        // Arabic: the weather view writes each label where the reading goes and the reading where
        // the label goes, each behind a right-to-left mark, in Arabic words and units.
        choose(settings, "app_lang", "ar");
        // Choosing Arabic restarts the launcher again; its weather tile opens MainActivity, whose
        // decor view is searched for the fields.
        View weather = SettingsUi.weather(restarted()).get().getWindow().getDecorView();
        assertEquals("\u200Fالرياح: ", text(weather, R.id.windValue));
        assertEquals("\u200Fالرطوبة: ", text(weather, R.id.humidityValue));
        // The expected text is a right-to-left mark, one or more Unicode decimal digits (\p{Nd}
        // also matches non-Latin digits), a space, the unit text, then anything. The actual text
        // is passed as the failure message.
        assertTrue(text(weather, R.id.windName), text(weather, R.id.windName).matches("\u200F\\p{Nd}+ كم/س.*"));
    }

    /**
     * Selects the dark theme first because the light theme removes the background row. The dialog
     * must offer exactly five entries, and item is the position clicked: 2 gives a built-in image
     * and 4 the image picker in the tests below.
     */
    private void pickBackground(int item) {
        choose(settings, "theme", "dark");
        click(settings, "btnSetBackground");
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.background_list);
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, item, item);
        idle();
    }

    @Test
    public void builtInDarkBackgroundShowsInTheRestartedLauncher() {
        pickBackground(2);
        // Entry 2 is stored as 2 under dark_background, and the restarted launcher's window then
        // comes from bg_s2.
        assertEquals(2, Prefs.getPrefInt("dark_background"));
        assertEquals(R.drawable.bg_s2, windowBackground(leave()));
    }

    @Test
    public void pickedImageBecomesTheDarkBackground() throws Exception {
        // A real 1000 x 600 JPEG in the cache directory, so the picker result points at a file
        // that decodes as an image.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        pickBackground(4);
        // Without the storage permission it is asked for first (request 15).
        assertEquals(15, shadowOf(settings).getLastRequestedPermission().requestCode);
        // Takes off any plain start left in the queue, so the next read is the start that follows
        // the grant.
        shadowOf(settings).getNextStartedActivity();
        // The permission is granted in the shadow app before the result is delivered, so any check
        // the screen makes afterwards also sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(15, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());

        // After a RESULT_OK with a file URI, both stored paths must name files that exist.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String background = Prefs.getPrefString("custom_background", "");
        assertTrue(background, new File(background).isFile());
        assertTrue(new File(Prefs.getPrefString("custom_thumbnail", "")).isFile());

        HomeActivity restarted = leave();
        // The custom background comes from a file, not a resource, so only the drawable's class is
        // checked.
        assertTrue(shadowOf(restarted.getWindow()).getBackgroundDrawable() instanceof BitmapDrawable);
    }
}
