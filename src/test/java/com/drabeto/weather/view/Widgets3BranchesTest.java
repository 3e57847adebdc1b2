/*
 * Robolectric tests of the branches shared by all eight three-row providers: no city saved, the
 * shown city deleted, and a second widget placed beside one that has moved. placeAll binds one
 * widget per provider in the order of ALL, so index i of the id array matches ALL[i]. count
 * tallies the broadcasts the shadow application has recorded, and this class never clears that
 * list, so counts include everything since the app started.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.Widgets3Helper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.WeatherRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The branches every three-row widget rests on, for all eight providers placed at once. */
@RunWith(RobolectricTestRunner.class)
public class Widgets3BranchesTest {
    /**
     * Order matters: the first WITH_REFRESH classes must be the ones whose layout has the progress
     * bar, because the tests check p_bar only for i < WITH_REFRESH.
     */
    @SuppressWarnings("unchecked")
    static final Class<? extends AppWidgetProvider>[] ALL = new Class[] {WidgetWeather4x3.class,
            WidgetWeather5x3.class, WidgetWeather4x3Cal.class, WidgetWeather5x3Cal.class,
            WidgetWeather4x3LCCal.class, WidgetWeather5x3LCCal.class, WidgetWeather4x3LCFct.class,
            WidgetWeather5x3LCFct.class};
    /** The providers with a refresh button (and its spinner). */
    static final int WITH_REFRESH = 4;

    /**
     * Each place call sends an update broadcast, so widgets placed earlier are redrawn again as
     * later ones are placed.
     */
    static int[] placeAll() {
        int[] ids = new int[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            ids[i] = place(ALL[i]);
        }
        return ids;
    }

    /**
     * Matches on the action alone. Extras are not looked at, so every request of that action
     * counts.
     */
    static int count(String action) {
        int n = 0;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                n++;
            }
        }
        return n;
    }

    /**
     * No city saved yet: a placed widget asks for weather (and the refresh widgets show their
     * spinner), a tap opens the app with no city; once a city is saved, every widget shows it.
     */
    @Test
    public void noCitySavedYet() {
        start(false);
        int[] ids = placeAll();
        // Every update without a city asks for a refresh (the service is asked once per spinner).
        assertTrue(count(AppUtils.enforceWidgetUpdateAction) >= 2 * ALL.length);
        // Every service request, however many there are, must carry -1 as its index.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (AppUtils.enforceServiceUpdateAction.equals(sent.getAction())) {
                assertEquals(-1, sent.getIntExtra("locationIndex", 0));
            }
        }
        assertTrue(count(AppUtils.enforceServiceUpdateAction) >= 1);
        for (int i = 0; i < ids.length; i++) {
            // With no city the name is empty, and the layout tap still starts MainActivity with -1
            // as its locationIndex.
            assertEquals("", text(ids[i], R.id.w_city));
            if (i < WITH_REFRESH) {
                assertTrue(shown(ids[i], R.id.p_bar));
            }
            Intent open = click(ids[i], R.id.w_weather_layout);
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(-1, open.getIntExtra("locationIndex", 0));
        }
        // The city search saves the first city, then updates the widgets and hides their spinner.
        addCity(0);
        // The HIDE update is why the refresh widgets' p_bar is expected hidden below.
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
        idle();
        for (int i = 0; i < ids.length; i++) {
            // The provider's class name is the failure message, so a failure names the widget that
            // is wrong.
            assertEquals(ALL[i].getSimpleName(), "Paris", text(ids[i], R.id.w_city));
            if (i < WITH_REFRESH) {
                assertFalse(shown(ids[i], R.id.p_bar));
            }
        }
    }

    /**
     * The city a widget shows is deleted: the widget falls back to the first city, and with one
     * city left a tap on the city opens the app instead of moving on.
     */
    @Test
    public void aCityDeletedUnderAWidget() {
        // start(true) saves Paris at index 0 and Tokyo at index 1.
        start(true);
        int[] ids = placeAll();
        for (int id : ids) {
            // One tap moves each widget from Paris to Tokyo, the city about to be deleted.
            click(id, R.id.w_city);
            assertEquals("Tokyo", text(id, R.id.w_city));
        }
        // The city list's delete, then its widget update.
        WeatherRepository.deleteLocation(city(1));
        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
        idle();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ALL[i].getSimpleName(), "Paris", text(ids[i], R.id.w_city));
            // With one city left, the city tap starts MainActivity with index 0, and the widget
            // stays on Paris afterwards.
            Intent open = click(ids[i], R.id.w_city);
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(0, open.getIntExtra("locationIndex", -1));
            assertEquals("Paris", text(ids[i], R.id.w_city));
        }
    }

    /** A widget placed beside one that shows the second city starts at the first city. */
    @Test
    public void aNewWidgetStartsAtTheFirstCity() {
        start(true);
        int[] first = placeAll();
        // Every first widget is moved to Tokyo before its twin is placed.
        for (int id : first) {
            click(id, R.id.w_city);
        }
        for (int i = 0; i < ALL.length; i++) {
            // Placing the twin also updates the first widget, which must keep Tokyo, so the shown
            // city has to be kept per widget id.
            int second = place(ALL[i]);
            assertEquals(ALL[i].getSimpleName(), "Paris", text(second, R.id.w_city));
            assertEquals(ALL[i].getSimpleName(), "Tokyo", text(first[i], R.id.w_city));
        }
    }
}
