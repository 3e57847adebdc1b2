/*
 * Drives the world-map screen and the city preview under Robolectric. showMap builds
 * WeatherMapActivity, waits on the looper for the GoogleMap and its markers, and reads the markers
 * from the map view's children, each tagged with its Marker. Snippets tell markers apart:
 * "n:Saved" for the saved city at index n, "n:Anony" for the built-in city at index n of
 * CityList.getCities(). Tests tap these pins to reach the weather screen or the preview. They then
 * check what the preview stored, its drawer views, share, add and the ten-city limit.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.CitiesSupport.idle;
import static com.drabeto.weather.view.CitiesSupport.idleUntil;
import static com.drabeto.weather.view.CitiesSupport.saveCities;
import static com.drabeto.weather.view.CitiesSupport.savedNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.CityList;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The world map and the preview of a tapped city. */
@RunWith(RobolectricTestRunner.class)
public class CitiesMapTest {

    @Before
    public void setUp() throws Exception {
        CitiesSupport.standIns();
    }

    private static SupportMapFragment mapFragment(MapScreen screen) {
        // The map fragment sits in the mapLayout container.
        return (SupportMapFragment) screen.activity.getSupportFragmentManager().findFragmentById(R.id.mapLayout);
    }

    /** The map screen and its map, once every marker it will get is on it. */
    private static final class MapScreen {
        final WeatherMapActivity activity;
        /**
         * Null until getMapAsync delivers the map; showMap waits for it.
         */
        GoogleMap map;

        MapScreen(WeatherMapActivity activity) {
            this.activity = activity;
        }
    }

    private static List<Marker> markers(MapScreen screen) {
        // Only direct children tagged with a Marker count; other children of the map view are
        // skipped.
        List<Marker> markers = new ArrayList<>();
        ViewGroup mapView = (ViewGroup) mapFragment(screen).getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Object tag = mapView.getChildAt(i).getTag();
            if (tag instanceof Marker) markers.add((Marker) tag);
        }
        return markers;
    }

    private static View pin(MapScreen screen, String snippet) {
        ViewGroup mapView = (ViewGroup) mapFragment(screen).getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Object tag = mapView.getChildAt(i).getTag();
            // The first child whose marker has this snippet; none fails the test.
            if (tag instanceof Marker && snippet.equals(((Marker) tag).getSnippet())) return mapView.getChildAt(i);
        }
        throw new AssertionError("no marker " + snippet);
    }

    /** A built-in city's index in the map's list. */
    private static int builtIn(String name) {
        List<CityWeather> cities = CityList.getCities();
        // This index starts the built-in markers' snippets, e.g. builtIn("Paris") + ":Anony".
        for (int i = 0; i < cities.size(); i++) if (cities.get(i).name.equals(name)) return i;
        throw new AssertionError(name);
    }

    private static MapScreen showMap(int expectedMarkers) throws Exception {
        return showMap(null, expectedMarkers);
    }

    private static MapScreen showMap(Intent intent, int expectedMarkers) throws Exception {
        // A null intent starts the map as a plain launch.
        final MapScreen screen = new MapScreen(Robolectric.buildActivity(WeatherMapActivity.class, intent).setup().get());
        idle();
        mapFragment(screen).getMapAsync(map -> screen.map = map);
        // Waits for at least the expected count, then asserts the exact count, so extra markers
        // still fail.
        idleUntil("the markers", () -> screen.map != null && markers(screen).size() >= expectedMarkers);
        assertEquals(expectedMarkers, markers(screen).size());
        return screen;
    }

    @Test
    public void markerForEachBuiltInAndSavedCity() throws Exception {
        saveCities("Mumbai");
        // Mumbai is not a built-in city, so it adds one marker to their count.
        int builtIns = CityList.CITIES.length;
        MapScreen screen = showMap(builtIns + 1);
        List<Marker> markers = markers(screen);
        // Saved cities' markers come first among the map view's children.
        Marker mumbai = markers.get(0);
        assertEquals("0:Saved", mumbai.getSnippet());
        assertEquals(18.9647, mumbai.getPosition().latitude, 0.01);
        Marker paris = null;
        for (Marker marker : markers) if (marker.getSnippet().equals(builtIn("Paris") + ":Anony")) paris = marker;
        assertEquals(2.3470, paris.getPosition().longitude, 0.0001);
        // Once the markers are in, the camera goes to the first saved city and the wait ends.
        assertEquals(18.9647, screen.map.getCameraPosition().target.latitude, 0.01);
        assertEquals(6f, screen.map.getCameraPosition().zoom, 0f);
        assertFalse(screen.activity.progressDialog.isShowing());

        // The satellite box switches the map type and the label's colour.
        CheckBox satellite = (CheckBox) screen.activity.findViewById(R.id.chk_sat_view);
        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, screen.map.getMapType());
        assertEquals(Color.WHITE, satellite.getCurrentTextColor());
        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, screen.map.getMapType());
        assertEquals(Color.BLACK, satellite.getCurrentTextColor());

        // A saved city that is also a built-in one gets one marker, its saved one.
        saveCities("Tokyo");
        // Tokyo's saved marker replaces its built-in one: builtIns + 2 saved − 1 duplicate =
        // builtIns + 1.
        screen = showMap(builtIns + 1);
        int tokyoMarkers = 0;
        for (Marker marker : markers(screen)) {
            // Tokyo's marker is found by position within 0.01°, whatever its snippet says.
            if (Math.abs(marker.getPosition().latitude - 35.6833) < 0.01 && Math.abs(marker.getPosition().longitude - 139.7667) < 0.01) {
                tokyoMarkers++;
                assertEquals("1:Saved", marker.getSnippet());
            }
        }
        assertEquals(1, tokyoMarkers);
    }

    /** The weather service down: no built-in city's weather comes, yet the wait ends on the saved city. */
    @Test
    public void weatherServiceDownStillEndsTheWait() throws Exception {
        saveCities("Mumbai");
        // The earlier value, put back in finally.
        String proxyPort = System.getProperty("http.proxyPort");
        // The port comes from a socket closed at once, so requests through that HTTP proxy port
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // One marker only, the saved city's, since no built-in city's weather arrives.
            MapScreen screen = showMap(1);
            idleUntil("the wait to end", () -> !screen.activity.progressDialog.isShowing());
            assertEquals(18.9647, screen.map.getCameraPosition().target.latitude, 0.01);
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    /** From the launcher's tile: the map fills the screen under the toolbar, each saved city's card its pin. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherTileShowsTheMapWithTheCitiesCards() throws Exception {
        saveCities("Mumbai", "Lima");
        // Committed so the tile opens the map without asking first.
        Prefs.commitPrefBoolean("askBeforeOpenMap", false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.frm_map).performClick();
        idle();
        Intent tile = shadowOf(home).getNextStartedActivity();
        assertEquals(WeatherMapActivity.class.getName(), tile.getComponent().getClassName());
        // The tile's own intent builds the map screen, so the test sees the launch the tile makes.
        MapScreen screen = showMap(tile, CityList.CITIES.length + 1);
        View mapView = mapFragment(screen).getView();
        // The map view's height is the content area's minus the toolbar's.
        assertEquals(screen.activity.findViewById(android.R.id.content).getHeight()
                - screen.activity.findViewById(R.id.tool_bar).getHeight(), mapView.getHeight());
        for (String snippet : new String[]{"0:Saved", "1:Saved"}) {
            View pin = pin(screen, snippet);
            Bitmap card = ((BitmapDrawable) pin.getBackground()).getBitmap();
            // Each card bitmap is its pin's background at the pin's own size, and its pixel (1,1)
            // has the marker background colour.
            assertEquals(card.getWidth() + "x" + card.getHeight(), pin.getWidth() + "x" + pin.getHeight());
            assertEquals(home.getResources().getColor(R.color.color_cities_marker_bg), card.getPixel(1, 1));
        }
        // The camera is on the first saved city: its card stands bottom-centre on the map's middle.
        View first = pin(screen, "0:Saved");
        // The first card's bottom-centre lies on the map's centre, within 1 px.
        assertEquals(mapView.getWidth() / 2f, first.getX() + first.getWidth() / 2f, 1f);
        assertEquals(mapView.getHeight() / 2f, first.getY() + first.getHeight(), 1f);
    }

    @Test
    public void tapSavedCityThenAnother() throws Exception {
        saveCities("Mumbai", "Lima");
        MapScreen screen = showMap(CityList.CITIES.length + 1);

        // The second saved city opens the weather screen at index 1.
        pin(screen, "1:Saved").performClick();
        idleUntil("the weather screen", () -> shadowOf(screen.activity).peekNextStartedActivity() != null);
        Intent weather = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), weather.getComponent().getClassName());
        assertEquals(1, weather.getIntExtra("locationIndex", -1));

        // Another city: it becomes the only preview city, with its forecasts, and the preview opens.
        for (String name : new String[]{"Tokyo", "Paris"}) {
            // Tokyo first, then Paris. The second pass shows Paris replaced Tokyo, since the
            // preview store must hold exactly one city.
            pin(screen, builtIn(name) + ":Anony").performClick();
            idleUntil("the preview", () -> shadowOf(screen.activity).peekNextStartedActivity() != null);
            Intent preview = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(AnonyMainActivity.class.getName(), preview.getComponent().getClassName());
            WeatherDatabase store = new WeatherDatabase();
            List<CityWeather> previewed = store.getAllLocations();
            assertEquals(1, previewed.size());
            CityWeather city = previewed.get(0);
            assertEquals(name, city.name);
            assertTrue(city.weather.current.rawOffset, city.weather.current.rawOffset.startsWith("A|"));
            assertTrue(city.weather.current.dstOffset, city.weather.current.dstOffset.matches("[YN]\\|.*"));
            assertFalse(city.weather.current.tempC.isEmpty());
            assertFalse(store.getDayForecasts(city.id).isEmpty());
            assertFalse(store.getHourForecasts(city.id).isEmpty());
        }
        // Previews leave the saved cities alone: still two.
        assertEquals(2, savedNames().size());
    }

    @Test
    public void previewSwitchViewsShareAndAdd() throws Exception {
        saveCities("Mumbai");
        MapScreen screen = showMap(CityList.CITIES.length + 1);
        pin(screen, builtIn("Paris") + ":Anony").performClick();
        idleUntil("the preview", () -> shadowOf(screen.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();

        // Set to 2 beforehand so the reset to 0 on opening can be seen.
        Prefs.setPrefInt("current_anony_spin_index", 2);
        ActivityController<AnonyMainActivity> controller = Robolectric.buildActivity(AnonyMainActivity.class, intent).setup();
        AnonyMainActivity preview = controller.get();
        idle();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
        assertEquals("Paris", pager.getAdapter().getPageTitle(0));
        assertEquals(0, Prefs.getPrefInt("current_anony_spin_index"));
        assertTrue(fragmentShown(preview, WeatherViewFragment2.class));

        // The drawer's views: each one is kept and shown once the drawer has closed.
        DrawerLayout drawer = (DrawerLayout) preview.findViewById(R.id.drawer_layout);
        NavigationView navigation = (NavigationView) preview.findViewById(R.id.nav_view);
        String[] titles = preview.getResources().getStringArray(R.array.weatherTypes);
        // In drawer order, item i leaves index (i + 1) % 4: daily gives 1, hourly 2, moon 3, and
        // five-day wraps to 0, the view shown first.
        int[] items = {R.id.menu_daily, R.id.menu_hourly, R.id.menu_moon, R.id.menu_5day};
        Class<?>[] pages = {ForecastFragment2.class, HourlyForecastFragment2.class, MoonPhaseFragment2.class, WeatherViewFragment2.class};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START, false);
            idle();
            navigation.getMenu().performIdentifierAction(items[i], 0);
            idle();
            // The drawer slides shut as frames are drawn (none are under Robolectric): it is settled here.
            for (int frame = 0; frame < 10 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
                // computeScroll advances the drawer's slide one step; ten steps at most are given
                // before it must be shut.
                drawer.computeScroll();
                idle();
            }
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            assertEquals((i + 1) % 4, Prefs.getPrefInt("current_anony_spin_index"));
            // The action bar title is the weatherTypes entry at the new index.
            assertEquals(titles[(i + 1) % 4], preview.getSupportActionBar().getTitle());
            assertTrue(pages[i].getSimpleName(), fragmentShown(preview, pages[i]));
        }

        // Share: a picture of the screen offered to other apps.
        shadowOf(preview).clickMenuItem(R.id.menu_share);
        // The picture is taken and saved before the chooser starts, so the looper runs until the
        // chooser is launched.
        idleUntil("the chooser", () -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared through a content URI under the package's ".provider" authority,
        // backed by a file in the app's files directory named as its last path segment.
        assertEquals(preview.getPackageName() + ".provider", picture.getAuthority());
        assertTrue(new File(preview.getFilesDir(), picture.getLastPathSegment()).isFile());

        // Add it to my cities: stored with its forecasts, and the weather screen opens.
        Prefs.setPrefBoolean("new_location", false);
        shadowOf(preview).clickMenuItem(R.id.menu_add);
        // Adding finishes the preview; Paris is stored after Mumbai, at index 1, with both kinds
        // of forecast.
        idleUntil("the preview to close", preview::isFinishing);
        assertEquals("Paris", savedNames().get(1));
        CityWeather added = new WeatherRepository().getLocationByIndex(1);
        assertFalse(new WeatherRepository().getDayForecasts(added.id).isEmpty());
        assertFalse(new WeatherRepository().getHourForecasts(added.id).isEmpty());
        assertTrue(Prefs.getPrefBoolean("new_location", false));
        assertEquals(MainActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean fragmentShown(AnonyMainActivity activity, Class<?> type) {
        // True if any added fragment of the given type exists; whether it is visible is not
        // checked.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) return true;
        }
        return false;
    }

    @Test
    public void previewAddMeetsTheLimitOfTen() throws Exception {
        // Ten saved cities: at the limit.
        saveCities("Amsterdam", "Ankara", "Beijing", "Berlin", "Mumbai", "Cairo", "Chicago", "Dallas", "Helsinki", "Lima");
        // Nine of the ten saved cities are built-in ones and replace their built-in markers, so
        // CITIES.length + 10 − 9.
        MapScreen screen = showMap(CityList.CITIES.length + 10 - 9);
        pin(screen, builtIn("Paris") + ":Anony").performClick();
        idleUntil("the preview", () -> shadowOf(screen.activity).peekNextStartedActivity() != null);
        AnonyMainActivity preview = Robolectric.buildActivity(AnonyMainActivity.class,
                shadowOf(screen.activity).getNextStartedActivity()).setup().get();
        idle();
        ShadowToast.reset();
        shadowOf(preview).clickMenuItem(R.id.menu_add);
        idle();
        // Adding at ten shows the limit toast; the preview stays open and nothing more is stored.
        assertEquals(preview.getString(R.string.maximumLocationMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isFinishing());
        assertEquals(10, savedNames().size());
    }
}
