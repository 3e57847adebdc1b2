/*
 * Tests that the widget settings stored in preferences show on the next redraw. styleAndColours()
 * sets style 1 and checks the background resource. It then sets style 5 with a background colour,
 * a text colour and text shadow off, and checks the solid background and every shown text colour.
 * fixedHeight() compares the root's layout height with the fixed-height preference off and then
 * on. Each test saves two cities and runs one family's two providers one after the other, so
 * preferences set for the first provider stay set for the second.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets2Home.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The widget settings as the settings screen stores them show on the next update: the style (its
 * background), the background and text colours, the text shadow, and the fixed-height layout.
 * (The font only changes the drawn clock bitmaps, which Robolectric's default graphics do not draw.)
 */
@RunWith(RobolectricTestRunner.class)
public class Widgets2SettingsTest {
    /**
     * Opaque ARGB values, compared as ints with ColorDrawable.getColor and getCurrentTextColor.
     */
    private static final int BACKGROUND = 0xFF336699, TEXT = 0xFFFFCC00;

    private static void styleAndColours(Class<? extends AppWidgetProvider> provider) {
        int id = placeAndUpdate(provider);
        Prefs.setPrefInt("widget_style", 1);
        update();
        // Style 1 draws its background from a resource, so it is compared by the resource id the
        // drawable was created from.
        assertEquals(R.drawable.widget_background_s1, shadowOf(find(id, R.id.TopView).getBackground()).getCreatedFromResId());

        Prefs.setPrefInt("widget_style", 5);
        defaultPref("widget_bg_color", BACKGROUND);
        defaultPref("text_color", TEXT);
        defaultPref("enable_text_shadow", false);
        update();
        // With style 5 the background must be a ColorDrawable; any other drawable fails the cast.
        assertEquals(BACKGROUND, ((ColorDrawable) find(id, R.id.TopView).getBackground()).getColor());
        assertTextColours(view(id));
    }

    /** Every text the widget shows takes the text colour; its shadow copy ("_s") is off (0). */
    private static void assertTextColours(View v) {
        // A view that is not VISIBLE is skipped with its whole subtree; empty texts are not
        // checked.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String name = app().getResources().getResourceEntryName(v.getId());
            // A colour of 0 is fully transparent, which is how a shadow copy reads when the shadow
            // is off.
            assertEquals(name, name.endsWith("_s") ? 0 : TEXT, ((TextView) v).getCurrentTextColor());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertTextColours(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The fixed-height layout is 160 dp high; the regular one fills the cell. */
    private static void fixedHeight(Class<? extends AppWidgetProvider> provider) {
        // Set before placing, so the first draw uses the regular layout even if an earlier call
        // left the preference on.
        defaultPref("fixed_widget_height", false);
        int id = placeAndUpdate(provider);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view(id).getLayoutParams().height);
        defaultPref("fixed_widget_height", true);
        update();
        // The fixed height is 160 dp in pixels, e.g. density 1.5 gives 240.
        assertEquals(Math.round(160 * app().getResources().getDisplayMetrics().density), view(id).getLayoutParams().height);
        // The redraw keeps the widget on its own city.
        assertEquals(CITY0, text(id, R.id.w_city));
    }

    private static void both(Class<? extends AppWidgetProvider> a, Class<? extends AppWidgetProvider> b) {
        startWithTwoCities();
        styleAndColours(a);
        // The second provider starts with style 5 and the colours already stored, but the first
        // update sets style 1 again before the first check.
        styleAndColours(b);
    }

    private static void fixed(Class<? extends AppWidgetProvider> a, Class<? extends AppWidgetProvider> b) {
        startWithTwoCities();
        fixedHeight(a);
        fixedHeight(b);
    }

    @Test
    public void nx2StyleAndColours() {
        both(WidgetWeather.class, WidgetWeather5x2.class);
    }

    @Test
    public void nx2CalStyleAndColours() {
        both(WidgetWeather4x2Cal.class, WidgetWeather5x2Cal.class);
    }

    @Test
    public void nx2FctStyleAndColours() {
        both(WidgetWeather4x2Fct.class, WidgetWeather5x2Fct.class);
    }

    @Test
    public void nx2FctCalStyleAndColours() {
        both(WidgetWeather4x2FctCal.class, WidgetWeather5x2FctCal.class);
    }

    @Test
    public void nx2LcStyleAndColours() {
        both(WidgetWeather4x2LC.class, WidgetWeather5x2LC.class);
    }

    @Test
    public void nx2FixedHeight() {
        fixed(WidgetWeather.class, WidgetWeather5x2.class);
    }

    @Test
    public void nx2CalFixedHeight() {
        fixed(WidgetWeather4x2Cal.class, WidgetWeather5x2Cal.class);
    }

    @Test
    public void nx2FctFixedHeight() {
        fixed(WidgetWeather4x2Fct.class, WidgetWeather5x2Fct.class);
    }

    @Test
    public void nx2FctCalFixedHeight() {
        fixed(WidgetWeather4x2FctCal.class, WidgetWeather5x2FctCal.class);
    }

    @Test
    public void nx2LcFixedHeight() {
        fixed(WidgetWeather4x2LC.class, WidgetWeather5x2LC.class);
    }
}
