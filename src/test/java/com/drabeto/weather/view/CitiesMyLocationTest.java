/*
 * Checks MyLocationActivity under Robolectric: what the screen shows for the saved first city, how
 * it follows a GPS fix, how it reacts to a denied permission or disabled providers, and how it
 * shares a map snapshot. Each test builds the screen through open() and drives it with taps,
 * permission results and activity results. It then reads the screen's views, the markers on the
 * map fragment, the stored first city, the application's broadcast log and the intents the screen
 * started. The location manager's shadow is fetched in setUp so that a test can enable providers
 * and plant a fix before it taps the button. CitiesSupport.standIns must run before any screen is
 * built.
 */
package com.drabeto.weather.view;

import static com.drabeto.weather.view.CitiesSupport.awaitQuestion;
import static com.drabeto.weather.view.CitiesSupport.idle;
import static com.drabeto.weather.view.CitiesSupport.idleUntil;
import static com.drabeto.weather.view.CitiesSupport.saveCities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** My location: the device's position on the map with its address, location off, sharing. */
@RunWith(RobolectricTestRunner.class)
public class CitiesMyLocationTest {

    /**
     * Shadow of the application's LocationManager, fetched again for every test; the screen only
     * sees the providers and last-known fixes set through it after the screen asks for them.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        // Comes first so that the web helper, the stores, the missing geocoder and the cleared
        // FileProvider cache are in place before any activity or city exists.
        CitiesSupport.standIns();
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static MyLocationActivity open() {
        // setup() takes the screen through create, start and resume; idle() then runs the work
        // they posted within one second of the looper clock.
        MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects every child of the map fragment's view whose tag is a Marker, in child order;
     * children tagged otherwise or not at all are skipped, so an empty list means the map shows no
     * marker.
     */
    private static List<Marker> markers(MyLocationActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapLayout);
        android.view.ViewGroup mapView = (android.view.ViewGroup) fragment.getView();
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getTag() instanceof Marker) markers.add((Marker) mapView.getChildAt(i).getTag());
        }
        return markers;
    }

    /**
     * Granted on the application, so every later permission check in this test sees it; it must
     * precede the step that checks it.
     */
    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    @Test
    public void myPositionOnTheMapWithItsAddress() throws Exception {
        // The first city is my location's; the screen opens on it.
        saveCities("Tokyo");
        // Granted before opening; without it the screen asks for the permission on start, as the
        // denial test shows.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MyLocationActivity activity = open();
        assertEquals("Tokyo", text(activity, R.id.location));
        // The latitude text as the city was stored when it was geocoded, before any device fix.
        assertEquals("35.6833", text(activity, R.id.latitudeValue));
        assertEquals(activity.getString(R.string.latitude), text(activity, R.id.latitudeName));

        // The device is now near Paris: its fix is found, named through the web service, shown.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8600);
        fix.setLongitude(2.3400);
        // Accuracy in metres; with the current time the fix is as recent as it can be.
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // Both steps are needed: an enabled provider with no last-known fix gives the screen
        // nothing to read, and disabled providers lead to the question of the next test.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.findViewById(R.id.fab).performClick();
        // The name is resolved off the main thread, so the looper is idled repeatedly until the
        // text changes rather than once.
        idleUntil("the position", () -> text(activity, R.id.location).equals("Paris"));
        // The location text can change before the search finishes, so the progress dialog is
        // awaited separately before the remaining views are read.
        idleUntil("the end of the search", () -> !activity.progressDialog.isShowing());
        // The coordinates are shown without trailing zeros: 48.8600 becomes "48.86" and 2.3400
        // becomes "2.34".
        assertEquals("48.86", text(activity, R.id.latitudeValue));
        assertEquals("2.34", text(activity, R.id.longitudeValue));
        assertEquals("Paris, Ile-de-France, France", text(activity, R.id.weather_address));
        List<Marker> markers = markers(activity);
        assertEquals(1, markers.size());
        assertEquals("Paris", markers.get(0).getTitle());
        // The camera centres on the fix's latitude at zoom 18; the latitude tolerance only absorbs
        // floating-point error.
        assertEquals(48.86, activity.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18f, activity.googleMap.getCameraPosition().zoom, 0f);
        // My location's city follows the device.
        CityWeather first = new WeatherRepository().getLocationByIndex(0);
        assertEquals("Paris", first.name);
        assertEquals("48.86", first.latitude);
        assertEquals("2.34", first.longitude);
        assertEquals("Paris, Ile-de-France, France", first.detailedAddress);
        // ...and its weather is fetched anew, by the background refresh of the first city.
        Intent refresh = broadcasts(AppUtils.enforceServiceUpdateAction).get(0);
        assertEquals(0, refresh.getIntExtra("locationIndex", -1));
        assertTrue(refresh.getBooleanExtra("manualLocation", false));
        // The broadcast log is read again on every pass, because the refresh adds widget updates
        // while the looper runs; it ends once one update carries showProgress 1.
        idleUntil("the end of the refresh", () -> {
            for (Intent update : broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                if (update.getIntExtra("showProgress", 0) == 1) return true;
            }
            return false;
        });
    }

    /**
     * Filters the application's broadcast log down to one action, keeping the order in which the
     * intents were sent.
     */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    @Test
    public void locationPermissionDeniedOrLocationOff() throws Exception {
        // No permission is granted here, so opening the screen asks for it; 13 is the request code
        // that the denial must be returned under.
        MyLocationActivity activity = open();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(13, asked.requestCode);
        // The denial is handed to the screen directly, as the system would after the prompt.
        activity.onRequestPermissionsResult(13, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to read your location", ShadowToast.getTextOfLatestToast());

        // The permission is now granted, but with GPS and network both off the search stops at the
        // location-off question.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Round 0 starts the search with the button; round 1 returns from the settings screen that
        // round 0 opened. Both must show the same question.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Clears earlier dialogs so that awaitQuestion only finds the one this round raises.
            ShadowAlertDialog.reset();
            if (attempt == 0) {
                activity.findViewById(R.id.fab).performClick();
            } else {
                // Back from the settings: the search runs again.
                ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
                assertEquals(5, settings.requestCode);
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            }
            AlertDialog question = awaitQuestion();
            // The shown message is the string resource with a newline appended.
            assertEquals(activity.getString(R.string.strLocationDisabledMsg) + "\n", shadowOf(question).getMessage().toString());
            // Yes opens the location settings, whose started intent the next round reads; after
            // the last round it is left unread.
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void shareTheMapSnapshot() throws Exception {
        // Only the storage permission matters for sharing; the location permission is never
        // granted in this test.
        saveCities("Tokyo");
        MyLocationActivity activity = open();
        assertEquals("Tokyo", text(activity, R.id.location));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Sharing asks for storage first, under request code 15.
        assertEquals(15, asked.requestCode);
        activity.onRequestPermissionsResult(15, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to write to External storage", ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The permission request above is a started activity too: wait for the chooser on top of it.
        idleUntil("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        // Takes the chooser off the list of started activities, so a later peek would not see it
        // again.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared text is built from the city's stored coordinates, one line each for latitude
        // and longitude.
        assertEquals("Latitude: 35.6833\nLongitude: 139.7667", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        // The URI's authority is the package name plus ".provider", and its last path segment is
        // the file's name in the files directory. This resolves here only because standIns cleared
        // FileProvider's cached roots from earlier tests.
        assertEquals(activity.getPackageName() + ".provider", picture.getAuthority());
        File file = new File(activity.getFilesDir(), picture.getLastPathSegment());
        assertTrue(file.getPath(), file.isFile() && file.getName().endsWith(".jpeg"));
    }
}
