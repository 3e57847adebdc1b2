/*
 * Drives the cities screen under Robolectric. Each test first writes cities and preferences
 * through CitiesSupport, then opens CityListActivity and runs the looper to idle so posted work
 * settles before views or the store are read. The list shows a header row counting saved cities
 * against ten, then one row per city, so city n sits at list position n. The tests cover row
 * contents, the minute tick, taps, the add-by-search dialog and its failures, long-press deletion,
 * drag reordering and the empty-list prompt. The tall screen qualifier keeps the header and up to
 * ten rows laid out as children for getChildAt.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.CitiesSupport.awaitQuestion;
import static com.drabeto.weather.view.CitiesSupport.idle;
import static com.drabeto.weather.view.CitiesSupport.idleUntil;
import static com.drabeto.weather.view.CitiesSupport.saveCities;
import static com.drabeto.weather.view.CitiesSupport.saveCity;
import static com.drabeto.weather.view.CitiesSupport.savedNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The cities screen: list, open, add by search, delete, reorder, detect my location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CitiesListTest {

    /**
     * The default zone from before the test, put back in tearDown so the Berlin setting does not
     * leak into other tests.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        CitiesSupport.standIns();
        deviceZone = TimeZone.getDefault();
        // Berlin has daylight saving, so the device-zone city's offset depends on the current
        // date, as the offset check in the first test allows.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private static CityListActivity open() {
        // setup() takes the activity to resumed; idle() then lets posted loads finish before the
        // list is read.
        CityListActivity activity = Robolectric.buildActivity(CityListActivity.class).setup().get();
        idle();
        return activity;
    }

    private static TouchInterceptor list(CityListActivity activity) {
        // Child 0 of this list is the header row.
        return (TouchInterceptor) activity.findViewById(R.id.city_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String header(CityListActivity activity) {
        // The header's desc text carries the count, e.g. "(3 / 10)" for three saved cities.
        return text(list(activity).getChildAt(0), R.id.desc);
    }

    private static void setMyLocation(boolean on) {
        // commit() so the activity opened next already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("get_my_location", on).commit();
    }

    /** The local time of a zone as a row shows it, read before and after the row was read. */
    private static void assertClock(String shown, TimeZone zone, String before) {
        // The row's clock passes if it equals the time read before opening or the time read now,
        // so a minute turning over between the two reads cannot fail the test.
        String after = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), zone);
        assertTrue(shown + " is " + before + " or " + after, shown.equals(before) || shown.equals(after));
    }

    @Test
    public void listShowsLocalTimeAndOffsetAndRedrawsEachMinute() throws Exception {
        // The first city is my location's, read in the device's zone (Berlin, with daylight saving).
        saveCity("Berlin", true);
        // With Berlin first, three cities give four list rows and the header "(3 / 10)".
        saveCities("Tokyo", "Mumbai");
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
        // Read before opening, as the earlier of the two times assertClock accepts.
        String berlinBefore = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getDefault());
        String tokyoBefore = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tokyo);
        String kolkataBefore = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), kolkata);

        CityListActivity activity = open();
        TouchInterceptor list = list(activity);
        assertEquals(4, list.getCount());
        assertEquals("(3 / 10)", header(activity));
        View berlin = list.getChildAt(1);
        View tokyoRow = list.getChildAt(2);
        View mumbai = list.getChildAt(3);
        assertEquals("Berlin", text(berlin, R.id.city_label));
        assertEquals("Tokyo", text(tokyoRow, R.id.city_label));
        assertTrue(text(tokyoRow, R.id.city_address).startsWith("Tokyo"));
        // Offsets: the stored standard offset, plus the daylight saving hour while it is in effect.
        assertEquals(TimeZone.getDefault().inDaylightTime(new java.util.Date()) ? "GMT+2.0" : "GMT+1.0",
                text(berlin, R.id.city_offset));
        assertEquals("GMT+9.0", text(tokyoRow, R.id.city_offset));
        // Offsets are written in decimal hours: Mumbai's +5:30 shows as "GMT+5.5".
        assertEquals("GMT+5.5", text(mumbai, R.id.city_offset));
        // Only the first city, saved as my location's, shows the location mark; the others keep
        // its space with INVISIBLE.
        assertEquals(View.VISIBLE, berlin.findViewById(R.id.my_loc_img).getVisibility());
        assertEquals(View.INVISIBLE, tokyoRow.findViewById(R.id.my_loc_img).getVisibility());
        assertClock(text(berlin, R.id.localTime), TimeZone.getDefault(), berlinBefore);
        assertClock(text(tokyoRow, R.id.localTime), tokyo, tokyoBefore);
        assertClock(text(mumbai, R.id.localTime), kolkata, kolkataBefore);

        // Each minute the clock's tick redraws the list from the store.
        ListAdapter before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Stored while the list is already showing, so only the tick's redraw can bring it on
        // screen.
        saveCities("Lima");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // A different wrapped adapter shows the list was rebuilt from the store, not merely
        // refreshed.
        assertNotSame(before, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
        // Four cities plus the header make five rows, with Lima at child 4.
        assertEquals(5, list.getCount());
        assertEquals("(4 / 10)", header(activity));
        assertEquals("Lima", text(list.getChildAt(4), R.id.city_label));
        assertEquals("GMT-5.0", text(list.getChildAt(4), R.id.city_offset));
    }

    @Test
    public void tapOpensTheCityInTheWeatherScreen() {
        saveCities("Tokyo", "Mumbai", "Lima");
        CityListActivity activity = open();
        TouchInterceptor list = list(activity);
        // Child 2 is Mumbai, the second city; with the header at position 0 the weather screen
        // gets index 2 − 1 = 1.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("locationIndex", -1));
        assertTrue(started.getBooleanExtra("fromHome", false));

        // Built from that intent, the weather screen shows pager page 1, so the index is read as a
        // page.
        MainActivity weather = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        idle();
        assertEquals(1, ((ViewPager) weather.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void tapOnTheHeaderOpensNoCity() {
        saveCities("Tokyo");
        CityListActivity activity = open();
        TouchInterceptor list = list(activity);
        // Position 0 is the header, which starts nothing.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Dialog openAddDialog(CityListActivity activity) {
        // Cleared so getLatestDialog reports only a dialog this click shows.
        ShadowDialog.reset();
        activity.findViewById(R.id.fab).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void search(Dialog dialog, String name) {
        // Cleared so the next toast read belongs to this search.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.inputCountry)).setText(name);
        dialog.findViewById(R.id.btnSearch).performClick();
    }

    private static void awaitToast(final String text) throws Exception {
        // Search results arrive asynchronously, so the looper runs until this text is the latest
        // toast.
        idleUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addCityBySearchItsHarmlessMistakesAndTheLimitOfTen() throws Exception {
        // Eight saved cities leave room for exactly two more before the limit.
        saveCities("Amsterdam", "Ankara", "Beijing", "Berlin", "Mumbai", "Cairo", "Chicago", "Dallas");
        // Reset so the check after a successful add shows the add itself set it.
        Prefs.setPrefBoolean("new_location", false);
        CityListActivity activity = open();
        Dialog dialog = openAddDialog(activity);
        assertTrue(dialog instanceof LocationDialog);
        assertTrue(dialog.isShowing());

        // Blank input is refused at once, without a request, so the toast is read without waiting.
        search(dialog, "   ");
        assertEquals(activity.getString(R.string.strLocationInvalid), ShadowToast.getTextOfLatestToast());
        // An unknown name fails asynchronously, leaves the dialog open and stores nothing.
        search(dialog, "Atlantis");
        awaitToast(activity.getString(R.string.strLocationFailed));
        assertTrue(dialog.isShowing());
        assertEquals(8, savedNames().size());
        // Without a network nothing is asked: the dialog says so.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the search reports no connection; the saved network is put back
        // for the next search.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search(dialog, "Tokyo");
        awaitToast(activity.getString(R.string.strNoInternet));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A known name: geocoded, its weather fetched, stored; the dialog closes and the list grows.
        search(dialog, "Tokyo");
        idleUntil("the dialog to close", () -> !dialog.isShowing());
        // Tokyo is stored as the ninth city, at index 8, and the list then holds the header plus
        // nine rows.
        assertEquals("Tokyo", savedNames().get(8));
        assertTrue(Prefs.getPrefBoolean("new_location", false));
        assertFalse(Prefs.getPrefBoolean("item_added", false));
        assertEquals(10, list(activity).getCount());
        assertEquals("(9 / 10)", header(activity));
        assertEquals("Tokyo", text(list(activity).getChildAt(9), R.id.city_label));

        // The tenth city is the last one allowed.
        search(openAddDialog(activity), "Lima");
        // Lima is the tenth city.
        idleUntil("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("(10 / 10)", header(activity));
        ShadowDialog.reset();
        ShadowToast.reset();
        // At ten, the button shows the limit toast instead of a dialog; the reset just before lets
        // getLatestDialog confirm that with null.
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(activity.getString(R.string.maximumLocationMsg), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(10, savedNames().size());
    }

    /** Routes one host to a closed port: that web service does not answer. */
    private static ProxySelector without(final String host) throws IOException {
        // The previous default selector, returned so the caller can restore it.
        final ProxySelector standIn = ProxySelector.getDefault();
        final int closed;
        // Port 0 lets the system pick a free port. Closing the socket at once leaves nothing
        // listening there, so connections through it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the named host is diverted; every other URI goes through the previous
                // selector.
                if (host.equals(uri.getHost())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed)));
                }
                return standIn.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return standIn;
    }

    @Test
    public void failedFetchOffersToChangeTheProvider() throws Exception {
        CityListActivity activity = open();
        Dialog dialog = openAddDialog(activity);
        // The selector is swapped after the dialog is open and restored in finally whatever the
        // assertions do.
        ProxySelector standIn = without("drabeto.fcawx.net");
        try {
            ShadowAlertDialog.reset();
            search(dialog, "Paris");
            // The failed fetch asks whether to change provider; the message ends with a newline.
            AlertDialog question = awaitQuestion();
            assertEquals(activity.getString(R.string.change_provider) + "\n", shadowOf(question).getMessage().toString());
            // No: the question goes, the dialog stays for another try.
            question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(dialog.isShowing());

            // A second failed search, this time answered yes.
            ShadowAlertDialog.reset();
            search(dialog, "Paris");
            awaitQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            ProxySelector.setDefault(standIn);
        }
        // Yes: the dialog closes and the settings open to pick another provider.
        assertFalse(dialog.isShowing());
        // Neither failed attempt stored anything.
        assertTrue(savedNames().isEmpty());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppPreferences.class.getName(), settings.intent.getComponent().getClassName());
        // Request code 23 is both the result code and an extra in the settings intent.
        assertEquals(23, settings.requestCode);
        assertEquals(23, settings.intent.getIntExtra("requestCode", 0));
        assertFalse(Prefs.getPrefBoolean("open_provider", true));
    }

    private static void longPress(CityListActivity activity, int position) {
        // Both shadows are cleared so a missing menu or toast reads as null, not as a leftover
        // from an earlier step.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        list(activity).getChildAt(position).performLongClick();
        idle();
    }

    @Test
    public void deleteACityButNotTheFirst() throws Exception {
        saveCities("Tokyo", "Mumbai", "Lima");
        CityListActivity activity = open();
        Prefs.setPrefBoolean("new_location", false);

        // Position 2 is Mumbai; item 0 of its menu is delete, which asks for confirmation first.
        longPress(activity, 2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mumbai", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirmDelete) + "\n", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Tokyo", "Lima"), savedNames());
        // location_count follows the stored list: three minus one.
        assertEquals(2, Prefs.getPrefInt("location_count"));
        assertTrue(Prefs.getPrefBoolean("new_location", false));
        // The header plus two rows.
        assertEquals(3, list(activity).getCount());
        assertEquals("(2 / 10)", header(activity));

        // The first city is refused; the header row has no menu.
        longPress(activity, 1);
        // Position 1 is the first city; its delete is refused with a toast instead of a
        // confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(activity.getString(R.string.defaultLocationDelete), ShadowToast.getTextOfLatestToast());
        // The header row opens no menu at all.
        longPress(activity, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Tokyo", "Lima"), savedNames());
    }

    private static void drag(TouchInterceptor list, int from, int to) {
        // Adapter positions become child indices by subtracting the first visible position.
        View source = list.getChildAt(from - list.getFirstVisiblePosition());
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        // x = 10 keeps every touch at the row's left edge, the grab area the plain tap in
        // dragACityAboveAnother also uses.
        float x = 10;
        float fromY = (source.getTop() + source.getBottom()) / 2f;
        float toY = (target.getTop() + target.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        // Down on the source's centre, a 30 px step toward the target, a move onto the target's
        // centre, then up there. All four share one down time, so they form a single gesture.
        float[][] moves = {{MotionEvent.ACTION_DOWN, fromY}, {MotionEvent.ACTION_MOVE, fromY + (toY > fromY ? 30 : -30)},
                {MotionEvent.ACTION_MOVE, toY}, {MotionEvent.ACTION_UP, toY}};
        for (float[] move : moves) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), (int) move[0], x, move[1], 0);
            list.dispatchTouchEvent(event);
            // recycle hands each event back to the pool once it has been dispatched.
            event.recycle();
        }
        idle();
    }

    /**
     * Maps each stored city's name to its daily forecasts, as "date high condition", plus its
     * hourly forecast count. A reorder that moved a city without its forecasts would change this
     * map.
     */
    private static Map<String, String> forecastsByCity() {
        WeatherRepository store = new WeatherRepository();
        Map<String, String> forecasts = new HashMap<>();
        for (CityWeather city : store.getAllLocations()) {
            List<String> days = new ArrayList<>();
            for (com.drabeto.weather.model.DailyForecast day : store.getDayForecasts(city.id)) days.add(day.date + " " + day.highC + " " + day.condition);
            forecasts.put(city.name, days + " " + store.getHourForecasts(city.id).size());
        }
        return forecasts;
    }

    @Test
    public void dragACityAboveAnother() throws Exception {
        saveCities("Tokyo", "Mumbai", "Lima");
        Map<String, String> forecasts = forecastsByCity();
        // With my location off, the first city may be moved too.
        setMyLocation(false);
        CityListActivity activity = open();
        Prefs.setPrefBoolean("new_location", false);

        // Lima at position 3, dropped on Mumbai's row 2, takes that place: Tokyo, Lima, Mumbai.
        drag(list(activity), 3, 2);
        assertEquals(Arrays.asList("Tokyo", "Lima", "Mumbai"), savedNames());
        // Each name still owns the same forecasts after the move.
        assertEquals(forecasts, forecastsByCity());
        assertTrue(Prefs.getPrefBoolean("new_location", false));
        assertEquals("Lima", text(list(activity).getChildAt(2), R.id.city_label));
        // Onto the header: the first place.
        drag(list(activity), 3, 0);
        assertEquals(Arrays.asList("Mumbai", "Tokyo", "Lima"), savedNames());
        assertEquals(forecasts, forecastsByCity());

        // While my location is in use the first city keeps its place.
        setMyLocation(true);
        // With my location on, moving another city onto the first slot and moving the first city
        // away both leave the order as it was.
        drag(list(activity), 2, 1);
        drag(list(activity), 1, 3);
        assertEquals(Arrays.asList("Mumbai", "Tokyo", "Lima"), savedNames());
        // A tap on the grab area, without moving, still opens the city.
        View row = list(activity).getChildAt(2);
        // Down and up at x = 10, 50 ms apart, with no move in between.
        long down = SystemClock.uptimeMillis();
        float y = (row.getTop() + row.getBottom()) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, down + 50, action, 10, y, 0);
            list(activity).dispatchTouchEvent(event);
            event.recycle();
        }
        idleUntil("the city to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Row 2 is the second city, index 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("locationIndex", -1));
    }

    @Test
    public void emptyListOffersToDetectMyLocation() {
        setMyLocation(false);
        CityListActivity activity = open();
        TouchInterceptor list = list(activity);
        // The header plus the detect-my-location prompt.
        assertEquals(2, list.getCount());
        assertEquals("(0 / 10)", header(activity));
        View prompt = list.getChildAt(1);
        assertEquals(activity.getString(R.string.strDetectMyLocation), text(prompt, R.id.city_label));
        // Long-pressing it is harmless: it is no city.
        longPress(activity, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Tapping the prompt turns my location on and starts the weather screen for a result,
        // request code 89.
        list.performItemClick(prompt, 1, list.getItemIdAtPosition(1));
        idle();
        assertTrue(Prefs.shouldGetMyLocation());
        ShadowActivity.IntentForResult weather = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), weather.intent.getComponent().getClassName());
        assertEquals(89, weather.requestCode);
    }
}
