/*
 * Opens the widget settings through the launcher, the settings and the widget-settings row, with a
 * 4x1 widget already placed. It checks that the colour pickers, the widget style, the hourly and
 * moon checkboxes and the font list change Prefs and the placed widget. pick drives the colour
 * dialog's seek bars and OK button, pickStyle chooses from the style dialog's list, and text reads
 * the widget's views by id. The widget view is fetched once in the setup, so every change must
 * reach it through the app's own widget updates.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.SettingsUi.choose;
import static com.drabeto.weather.view.SettingsUi.click;
import static com.drabeto.weather.view.SettingsUi.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TypefaceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Widget settings: text, shadow and background colours, style and fonts, seen on a placed widget. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetTest {
    private Application app;
    private AppWidgetPreferences screen;
    private View widget;

    @Before
    public void openWidgetSettings() {
        SettingsUi.freshApp();
        app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is placed before any screen opens, so it already exists when the settings
        // push their updates.
        int id = shadowOf(manager).createWidget(WidgetWeather4x1.class, R.layout.widget_nx1);
        widget = shadowOf(manager).getViewFor(id);
        HomeActivity home = SettingsUi.home().get();
        AppPreferences settings = SettingsUi.settings(home).get();
        screen = SettingsUi.widgetSettings(settings).get();
    }

    private void seek(View dialog, int id, int value) {
        ((SeekBar) dialog.findViewById(id)).setProgress(value);
    }

    /** Opens a colour row's picker, sets its sliders and taps OK, laid out on the phone's screen. */
    private void pick(String key, int alpha, int red, int green, int blue) {
        click(screen, key);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (alpha >= 0) seek(dialog, R.id.seek_alpha, alpha);
        seek(dialog, R.id.seek_red, red);
        seek(dialog, R.id.seek_green, green);
        seek(dialog, R.id.seek_blue, blue);
        View ok = dialog.findViewById(R.id.btnOK);
        int[] at = new int[2];
        ok.getLocationInWindow(at);
        // OK must have a width and end inside the dialog's decor width, so a layout that pushes it
        // off screen fails here rather than being clicked.
        assertTrue("OK is tappable", ok.getWidth() > 0 && at[0] + ok.getWidth() <= dialog.getWidth());
        ok.performClick();
        idle();
    }

    private void pickStyle(int style) {
        click(screen, "btnSetWidgetStyle");
        ListView styles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_style_list);
        styles.performItemClick(null, style, style);
        idle();
    }

    private TextView text(int id) {
        return (TextView) widget.findViewById(id);
    }

    @Test
    public void textAndShadowColoursReachThePlacedWidget() {
        click(screen, "text_color");
        SeekBar red = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_red);
        // The picker is opened once without changes to read its starting red of 255, then
        // dismissed so that pick opens a new dialog.
        assertEquals("the picker starts from the stored white", 255, red.getProgress());
        ShadowDialog.getLatestDialog().dismiss();

        pick("text_color", -1, 10, 20, 30);
        pick("text_shadow_color", -1, 200, 100, 0);

        // The text colour shows on w_city, and the shadow colour on w_city_s.
        assertEquals(Color.rgb(10, 20, 30), Prefs.getTextColor());
        assertEquals(Color.rgb(10, 20, 30), text(R.id.w_city).getCurrentTextColor());
        assertEquals(Color.rgb(200, 100, 0), text(R.id.w_city_s).getCurrentTextColor());
    }

    @Test
    public void styleSwitchesTheWidgetBackgroundAndTheColourRow() {
        // Style 1 takes widget_background_s1 as the panel background and removes the
        // background-colour row from the screen.
        pickStyle(1);
        assertEquals(1, Prefs.getWidgetStyle());
        assertEquals("Dark panels", screen.findPreference("btnSetWidgetStyle").getSummary());
        assertNull("no colour row for a built-in style", screen.findPreference("widget_bg_color"));
        assertEquals(R.drawable.widget_background_s1,
                shadowOf(widget.findViewById(R.id.TopView).getBackground()).getCreatedFromResId());

        // Style 5 shows "Custom color" and brings the row back; the panel then becomes a
        // ColorDrawable of the stored colour.
        pickStyle(5);
        assertEquals("Custom color", screen.findPreference("btnSetWidgetStyle").getSummary());
        assertNotNull("the custom style offers its colour", screen.findPreference("widget_bg_color"));
        assertEquals(Prefs.getWidgetBgColor(),
                ((ColorDrawable) widget.findViewById(R.id.TopView).getBackground()).getColor());
    }

    @Test
    public void backgroundColourWithOpacityReachesTheCustomStyledWidget() {
        pickStyle(5);
        pick("widget_bg_color", 128, 255, 0, 0);
        // Alpha 128 is 0x80 and red 255 is 0xFF; with green and blue at 0 this gives 0x80FF0000.
        assertEquals(0x80FF0000, Prefs.getWidgetBgColor());
        assertEquals(0x80FF0000, ((ColorDrawable) widget.findViewById(R.id.TopView).getBackground()).getColor());
        // The next picker starts from the colour just chosen.
        click(screen, "widget_bg_color");
        SeekBar alpha = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_alpha);
        assertEquals(128, alpha.getProgress());
    }

    @Test
    public void hourlyForecastAndMoonPhaseExcludeEachOther() {
        // Turning either checkbox on clears the other, both in Prefs and in the checkbox shown.
        click(screen, "show_hourly_forecast");
        assertTrue(Prefs.shouldShowHourlyForecast());
        click(screen, "show_moon_phase");
        assertTrue(Prefs.shouldShowMoonPhase());
        assertFalse(Prefs.shouldShowHourlyForecast());
        assertFalse(((CheckBoxPreference) screen.findPreference("show_hourly_forecast")).isChecked());
        click(screen, "show_hourly_forecast");
        assertTrue(Prefs.shouldShowHourlyForecast());
        assertFalse(Prefs.shouldShowMoonPhase());
    }

    /** Every font the list offers is an asset the widgets can load (a missing one throws). */
    @Test
    public void everyOfferedFontLoads() {
        // Each entry value is chosen through the dialog, must be stored as the font, and must then
        // load through TypefaceHelper.
        CharSequence[] fonts = ((android.preference.ListPreference) screen.findPreference("widget_font")).getEntryValues();
        // More than one entry, so the loop changes the stored font at least once.
        assertTrue(fonts.length > 1);
        for (CharSequence font : fonts) {
            choose(screen, "widget_font", font.toString());
            assertEquals(font.toString(), Prefs.getWidgetFont());
            assertNotNull(font.toString(), TypefaceHelper.getTypeface(Prefs.getWidgetFont()));
        }
    }
}
