/*
 * Shows the device's current position on a Google map, together with its latitude, longitude,
 * place name and address, and adds drawer navigation and sharing of a map snapshot. onCreate
 * builds the themed layout and asks for the map, and onMapReady then either shows the first saved
 * location or calls fetchLocation. fetchLocation checks the fine-location permission and runs
 * LocationFetchTask. That task polls LocationHelper in the background, waits on preferences for an
 * address lookup started on the UI thread, and ends in showLocation, which fills the text views
 * and the map. The shared state (googleMap, progressDialog, savedLocations, locationTracker) lives
 * in activity fields used by both nested tasks.
 */
package com.drabeto.weather.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AddressResolver;
import com.drabeto.weather.controller.AppRef;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BannerAdActivity;
import com.drabeto.weather.controller.LocationHelper;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TaskExecutor;
import com.drabeto.weather.controller.TypefaceHelper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Implementing OnMapReadyCallback is what lets getMapAsync(this) in onCreate deliver the map to
 * onMapReady; the banner-ad calls (setupAds, resumeAds, destroyAds) come from BannerAdActivity.
 */
public class MyLocationActivity extends BannerAdActivity implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs. If showLocation is called before that, the text views are
     * still filled, but the clear() call throws and the catch skips the marker and the camera
     * move.
     */
    GoogleMap googleMap = null;
    private Toolbar toolbar;
    DrawerLayout drawerLayout;
    private NavigationView navigationView;
    Handler handler;
    private TextView headerText;
    private SupportMapFragment mapFragment;
    private LinearLayout mapLayout;
    /**
     * These four views swap roles with text direction: in a right-to-left language the value views
     * hold the labels and the name views hold the numbers. ShareSnapshotTask reads them the same
     * way.
     */
    TextView latitudeValueView = null;
    TextView latitudeNameView = null;
    TextView longitudeValueView = null;
    TextView longitudeNameView = null;
    private TextView addressView = null;
    private TextView locationView = null;
    private ImageView fab = null;
    /**
     * Entry 0 of this repository is treated as the current location: it is read as the fallback
     * and overwritten after a successful fetch.
     */
    private WeatherRepository savedLocations = null;
    /**
     * Set to true in LocationFetchTask.onPreExecute when any location is saved, and never set back
     * to false here; it gates the update of saved entry 0 in onPostExecute.
     */
    private boolean hasSavedLocation = false;
    /**
     * Shared by both tasks and the drawer actions; every use is wrapped in try or null checks, so
     * a call before onCreate creates it fails silently.
     */
    ProgressDialog progressDialog;
    private Prefs prefs = null;
    /**
     * Created lazily on the first fetch and reused afterwards, so the storedLocation given to its
     * constructor is the one from that first run. Each fetch calls requestLocation again and
     * onPostExecute stops the updates.
     */
    private LocationHelper locationTracker = null;
    private CheckBox satelliteCheckBox = null;
    /**
     * Set in onPause; while true, the generic failure toast of LocationFetchTask is not shown.
     */
    private boolean paused = false;
    private View topView = null;

    /**
     * Runs one location fetch. onPreExecute starts the request on the UI thread, and
     * doInBackground polls once per second with two 20-second waits. onProgressUpdate starts the
     * address lookup on the UI thread, and onPostExecute shows either the location, a settings
     * dialog or a toast. The Boolean result is true only when a Place with non-empty latitude text
     * is found.
     */
    private final class LocationFetchTask extends AsyncTask<Object, Object, Boolean> {
        private CityWeather savedLocation;
        private Place fetchedLocation = null;
        private Place storedLocation = null;
        /**
         * Means no location provider is enabled. onPostExecute checks it before the success flag,
         * so it always leads to the settings dialog.
         */
        private boolean fetchFailed = false;
        private String errorMessage;
        private boolean timedOut = false;
        /**
         * Holds a deadline rather than a start: now plus 20000 ms. It is reset before the address
         * wait, so the two waits get 20 seconds each.
         */
        private long startTime;
        /**
         * Set when the address wait times out or the stored status reads ERROR; the code then
         * falls back to a direct reverse geocode.
         */
        private boolean locationNotReady = false;
        private NetworkStatus networkStatus;

        @Override protected void onPreExecute() {
            showProgress(AppUtils.RefreshState.SEARCH);

            if (networkStatus == null) {
                networkStatus = new NetworkStatus();
            }

            // Copies saved entry 0 into a Place. It serves both as the fallback result and as the
            // reference position for the same-location check.
            if (Prefs.getPrefInt("location_count") > 0) {
                savedLocation = savedLocations.getLocationByIndex(0);
                storedLocation = AppUtils.copyWeatherData(savedLocation);
                hasSavedLocation = true;
            }

            if (locationTracker == null) {
                locationTracker = new LocationHelper(storedLocation, true);
            }
            // Starts the asynchronous request; lastLocation is filled in later and is polled by
            // doInBackground.
            locationTracker.requestLocation(false);

            // Example: with a 20000 ms deadline and 1000 ms sleeps, the loop checks for a fix
            // about 20 times before giving up.
            startTime = System.currentTimeMillis() + 20000L;
        }

        @Override protected Boolean doInBackground(Object... params) {

            try {
                // A non-null hint means the network is unusable. The task stops here, and
                // onPostExecute shows this text as a toast.
                errorMessage = NetworkStatus.getNetworkHint();
                if (errorMessage != null) {
                    return false;
                }

                // wait for a location fix until the timeout or until the request ends
                while (locationTracker.lastLocation == null) {
                    // The provider check comes before the deadline check, so turning off all
                    // providers gives the settings dialog even after the deadline has passed.
                    if (!locationTracker.hasEnabledProvider()) {
                        fetchFailed = true;
                        return false;
                    } else if (System.currentTimeMillis() > startTime
                            || locationTracker.requestState != -1) {
                        timedOut = true;
                        break;
                    } else {
                        Thread.sleep(1000);
                    }
                }

                // On timeout, the stored location is used. It is null when nothing is saved; the
                // name checks below then fail, and the task returns false.
                if (timedOut || locationTracker.lastLocation == null) {
                    fetchedLocation = storedLocation;
                } else {
                    // This Place stores the latitude text in name and the longitude text in url.
                    // showLocation and the saved-entry update read them the same way.
                    fetchedLocation = new Place();
                    fetchedLocation.name = String.valueOf(locationTracker.lastLocation.getLatitude());
                    fetchedLocation.url = String.valueOf(locationTracker.lastLocation.getLongitude());

                    // Re-reads saved entry 0 in case it changed during the wait, so the comparison
                    // below uses the current saved position.
                    if (Prefs.getPrefInt("location_count") > 0) {
                        savedLocation = savedLocations.getLocationByIndex(0);
                        storedLocation = AppUtils.copyWeatherData(savedLocation);
                    }

                    // Only a new position starts an address lookup. A position equal to the stored
                    // one reuses the stored Place together with its place name and address.
                    if (!LocationHelper.isSameLocation(storedLocation, fetchedLocation)) {
                        // Clearing both keys first makes the wait loop below wait for a fresh
                        // result instead of taking the value from an earlier lookup.
                        Prefs.setPrefString("curr_loc", "");
                        Prefs.setPrefString("curr_add", "");

                        // Hands off to onProgressUpdate on the UI thread, which starts
                        // AddressResolver.showLocationMap for these coordinates; the loop below
                        // then polls preferences for the outcome.
                        publishProgress();

                        // wait until the address lookup stores its result
                        startTime = System.currentTimeMillis() + 20000L;
                        while (Prefs.getPrefString("curr_loc", "").equals("")) {
                            if (System.currentTimeMillis() > startTime
                                    || Prefs.getPrefString("curr_loc_status", "").equals("ERROR")) {
                                locationNotReady = true;
                                break;
                            } else {
                                Thread.sleep(1000);
                            }
                        }

                        if (!locationNotReady) {
                            // summary holds the place name and description the full address;
                            // showLocation writes them to the location and address views.
                            fetchedLocation.summary = Prefs.getPrefString("curr_loc", "");
                            fetchedLocation.description = Prefs.getPrefString("curr_add", "");
                        } else {
                            // Fallback done directly on this background thread. Its result
                            // replaces fetchedLocation as a whole, and a null or nameless result
                            // falls back to the stored location.
                            AddressResolver addressResolver = new AddressResolver();
                            fetchedLocation = addressResolver.reverseGeocode(fetchedLocation.name, fetchedLocation.url);
                            if (fetchedLocation == null || fetchedLocation.name.equals("")) {
                                fetchedLocation = storedLocation;
                            }
                        }
                    } else {
                        fetchedLocation = storedLocation;
                    }
                }

                // Success needs non-empty latitude text in name; an empty name counts as no
                // location.
                if (fetchedLocation != null && !fetchedLocation.name.equals("")) return true;

                // Last attempt: saved entry 0 is read again, so a location saved while the task
                // ran can still be returned.
                if (Prefs.getPrefInt("location_count") > 0) {
                    savedLocation = savedLocations.getLocationByIndex(0);
                    fetchedLocation = AppUtils.copyWeatherData(savedLocation);
                    if (fetchedLocation != null && !fetchedLocation.name.equals("")) return true;
                }
            } catch (Exception e) {
            }

            // Reached when every fallback lacks a name, or after any exception, including an
            // interrupted sleep. Both lead to the failure toast unless errorMessage was set.
            return false;
        }

        /**
         * Reads fetchedLocation, which doInBackground sets before calling publishProgress, so its
         * coordinates are already present here.
         */
        @Override protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            AddressResolver addressResolver = new AddressResolver();
            addressResolver.showLocationMap(fetchedLocation.name, fetchedLocation.url);
        }

        /**
         * The branches run in a fixed order: disabled providers, then success, then a network
         * hint, then the generic failure toast.
         */
        @Override protected void onPostExecute(final Boolean success) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }

            if (locationTracker != null) {
                try {
                    // Stops updates after every outcome; the next fetch restarts them through
                    // requestLocation in onPreExecute.
                    locationTracker.stopLocationUpdates();
                } catch (Exception e) {
                }
            }

            if (fetchFailed) {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MyLocationActivity.this);
                    builder.setMessage(getString(R.string.strLocationDisabledMsg) + "\n")
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                    // Request code 5 makes onActivityResult run fetchLocation
                                    // again when the user comes back from the location settings,
                                    // whatever the result code.
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 5);
                                }
                            });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                        }
                    });

                    final AlertDialog alert = builder.create();
                    // Shows the dialog only while the activity is not finishing.
                    if (!isFinishing()) {
                        alert.show();
                    }
                } catch (Exception e) {
                }
            } else if (success) {
                showLocation(fetchedLocation);

                try {
                    // Only when the my-location preference is on and a saved entry existed at the
                    // start. Entry 0 is overwritten field by field: name from summary, latitude
                    // from name, longitude from url, address from description.
                    if (Prefs.shouldGetMyLocation() && hasSavedLocation) {
                        CityWeather location = savedLocations.getLocationByIndex(0);

                        location.name = fetchedLocation.summary;
                        location.latitude = fetchedLocation.name;
                        location.longitude = fetchedLocation.url;
                        location.detailedAddress = fetchedLocation.description;
                        WeatherRepository.updateLocation(location);

                        AppUtils.requestLocationRefresh();
                    }
                } catch (Exception e) {
                }

                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            } else if (errorMessage != null) {
                Toast.makeText(MyLocationActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                if (!paused) {
                    Toast.makeText(MyLocationActivity.this, getString(R.string.strLocationFailed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fills the text views first, then places one marker and moves the camera. Any exception stops
     * the remaining steps silently. For example, name "abc" makes parseDouble throw, so the texts
     * show but the map keeps its old marker and view.
     */
    private void showLocation(Place location) {
        try {
            // In a right-to-left language, labels and numbers swap between the value and name
            // views, so they read in the right order.
            if (AppUtils.isRtlLanguage()) {
                latitudeValueView.setText(getString(R.string.latitude));
                latitudeNameView.setText(location.name);
                longitudeValueView.setText(getString(R.string.longitude));
                longitudeNameView.setText(location.url);
            } else {
                latitudeValueView.setText(location.name);
                latitudeNameView.setText(getString(R.string.latitude));
                longitudeValueView.setText(location.url);
                longitudeNameView.setText(getString(R.string.longitude));
            }
            locationView.setText(location.summary);
            addressView.setText(location.description);

            String title = location.summary;
            if (title.length() > 15) {
                title = title.substring(0, 14);
            }

            double latitude = Double.parseDouble(location.name);
            double longitude = Double.parseDouble(location.url);

            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng1 = new LatLng(latitude, longitude);
            markerOptions.position(latLng1);
            markerOptions.title(location.summary);
            markerOptions.snippet(location.description);

            // Removes the earlier markers so that only the current location is marked.
            googleMap.clear();
            googleMap.addMarker(markerOptions);

            CameraPosition.Builder builder;
            CameraPosition cameraPosition;
            // Zoom 18 shows street level when the my-location preference is on; otherwise zoom 10
            // shows a wider area around the point.
            if (Prefs.shouldGetMyLocation()) {
                builder = new CameraPosition.Builder();
                LatLng latLng = new LatLng(latitude, longitude);
                builder.target(latLng);
                builder.zoom(18f);
                cameraPosition = builder.build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                builder = new CameraPosition.Builder();
                LatLng latLng = new LatLng(latitude, longitude);
                builder.target(latLng);
                builder.zoom(10f);
                cameraPosition = builder.build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception e) {
        }
    }

    // LG devices up to Jelly Bean: open the options menu from the hardware menu key
    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Consumes the menu key-down on these devices so the default handling does not act on it;
        // the menu opens on key-up.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Sets the message for the given state and shows the dialog if it is hidden and the activity
     * is not finishing. Any other state keeps the previous message, and a null dialog throws
     * inside the try and is ignored.
     */
    final void showProgress(AppUtils.RefreshState state) {
        try {
            if (state == AppUtils.RefreshState.SEARCH) {
                progressDialog.setMessage(getString(R.string.strOnSearching));
            } else if (state == AppUtils.RefreshState.UPDATE) {
                progressDialog.setMessage(getString(R.string.strOnUpdating));
            } else if (state == AppUtils.RefreshState.WAIT) {
                progressDialog.setMessage(getString(R.string.strFetchingData));
            }

            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the themed layout, caches its views in fields (each found only if still null), wires
     * the dialog, button, toolbar and drawer, then requests the map. The rest of the screen starts
     * from onMapReady.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (prefs == null) {
            prefs = Prefs.getInstance();
        }

        // The theme is set before setContentView so the inflated layout uses it. The light and
        // dark themes inflate different layouts that share the same view ids.
        if (Prefs.getTheme().equals("light")) {
            this.setTheme(R.style.AppTheme);
            Window window = getWindow();
            window.setBackgroundDrawableResource(R.drawable.light_background);
            setContentView(R.layout.activity_my_location);
        } else {
            this.setTheme(R.style.AppDarkTheme);
            // Values 0 to 3 pick fixed drawables, and 4 loads an image from the stored file path.
            // An empty path or a failed decode falls back to bg_s, and other values keep the
            // background of the theme.
            switch (Prefs.getPrefInt("dark_background")) {
                case 0:
                    getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
                    break;
                case 1:
                    getWindow().setBackgroundDrawableResource(R.drawable.bg_s1);
                    break;
                case 2:
                    getWindow().setBackgroundDrawableResource(R.drawable.bg_s2);
                    break;
                case 3:
                    getWindow().setBackgroundDrawableResource(R.drawable.bg_s3);
                    break;
                case 4:
                    if (!Prefs.getPrefString("custom_background", "").equals("")) {
                        Drawable bg = Drawable.createFromPath(Prefs.getPrefString("custom_background", ""));
                        if (bg != null) {
                            getWindow().setBackgroundDrawable(bg);
                        } else {
                            getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
                        }
                    } else {
                        getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
                    }
                    break;
            }
            setContentView(R.layout.activity_my_location_dark);
            if (topView == null) {
                topView = findViewById(R.id.TopView);
            }
            // The Roboto-Light typeface is applied only to the dark layout, starting at TopView.
            TypefaceHelper.applyTypefaceToViews(this, topView, "Roboto-Light.ttf");
        }

        setTitle(getString(R.string.title_my_location_cat));

        if (savedLocations == null) {
            savedLocations = new WeatherRepository();
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (drawerLayout == null) {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }

        if (navigationView == null) {
            navigationView = (NavigationView) findViewById(R.id.nav_view);
        }

        if (headerText == null) {
            headerText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.header_text);
        }

        if (mapLayout == null) {
            mapLayout = (LinearLayout) findViewById(R.id.mapLayout);
        }

        if (latitudeValueView == null) {
            latitudeValueView = (TextView) findViewById(R.id.latitudeValue);
        }
        if (latitudeNameView == null) {
            latitudeNameView = (TextView) findViewById(R.id.latitudeName);
        }
        if (longitudeValueView == null) {
            longitudeValueView = (TextView) findViewById(R.id.longitudeValue);
        }
        if (longitudeNameView == null) {
            longitudeNameView = (TextView) findViewById(R.id.longitudeName);
        }
        if (locationView == null) {
            locationView = (TextView) findViewById(R.id.location);
        }
        if (addressView == null) {
            addressView = (TextView) findViewById(R.id.weather_address);
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // The dialog can't be dismissed by touching outside it, but the back key cancels it, and
        // the cancel listener then dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                }
            });

        if (fab == null) {
            fab = (FloatingActionButton) findViewById(R.id.fab);
        }
        // The floating button and the refresh menu item both go through fetchLocation, so each one
        // gets the permission check.
        fab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    fetchLocation();
                }
            });

        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
        }
        this.setSupportActionBar(toolbar);

        this.getSupportActionBar().setTitle(getString(R.string.title_my_location_cat));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        headerText.setText(getString(R.string.title_my_location_cat));
        navigationView.getMenu().findItem(R.id.menu_home).setTitle(getString(R.string.option_menu_home));
        navigationView.getMenu().findItem(R.id.menu_weather).setTitle(getString(R.string.weather));
        navigationView.getMenu().findItem(R.id.menu_faq).setTitle(getString(R.string.faq));
        navigationView.getMenu().findItem(R.id.menu_settings).setTitle(getString(R.string.option_menu_setting));
        navigationView.getMenu().findItem(R.id.menu_about).setTitle(getString(R.string.title_about_cat));

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

                @Override public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    // The drawer closes 200 ms later, while the navigation itself is posted to run
                    // on the next pass of the message loop.
                    handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                        }, 200);

                    switch (menuItem.getItemId()) {
                        case R.id.menu_home: {
                            final Intent intent = new Intent(MyLocationActivity.this, HomeActivity.class);
                            // These flags clear the task, so HomeActivity starts as the only
                            // activity, and finish() also closes this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            handler.post(new Runnable() {
                                    @Override public void run() {
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            return true;
                        }
                        case R.id.menu_weather: {
                            final Intent intent = new Intent(MyLocationActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("fromHome", true);
                            handler.post(new Runnable() {
                                    @Override public void run() {
                                        // onActivityResult acts only on request code 5, so the
                                        // result from code 89 (and 22 below) triggers nothing in
                                        // this class.
                                        startActivityForResult(intent, 89);

                                        try {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            // Runs before the posted runnable, so the wait dialog is shown first
                            // and is then dismissed by that runnable after the activity starts.
                            showProgress(AppUtils.RefreshState.WAIT);
                            return true;
                        }
                        case R.id.menu_settings: {
                            final Intent intent = new Intent(MyLocationActivity.this, AppPreferences.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("fromHome", true);
                            handler.post(new Runnable() {
                                    @Override public void run() {
                                        startActivityForResult(intent, 22);

                                        try {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            showProgress(AppUtils.RefreshState.WAIT);
                            return true;
                        }
                        case R.id.menu_about: {
                            final Intent intent = new Intent(MyLocationActivity.this, AboutActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("fromHome", true);
                            handler.post(new Runnable() {
                                    @Override public void run() {
                                        startActivity(intent);

                                        try {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            showProgress(AppUtils.RefreshState.WAIT);
                            return true;
                        }
                        case R.id.menu_faq:
                            // Opens the page directly in a viewer activity, with no progress
                            // dialog and no posted runnable.
                            Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.weather-app.example/weather/faq"));
                            startActivity(faq);
                            return true;
                    }
                    return false;
                }
            });

        super.setupAds();

        // A restored fragment is reused. Otherwise a new one is added after the container is
        // emptied. getMapAsync later calls onMapReady on this activity.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLayout);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            mapLayout.removeAllViews();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mapLayout, mapFragment)
                    .commit();
        }
        mapFragment.getMapAsync(this);
    }

    /**
     * Uses the shared menu resource and hides the add, delete and widget-settings items. Timezone
     * stays visible but has no case in onOptionsItemSelected, so it falls through to the
     * superclass.
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        menu.findItem(R.id.menu_refresh).setTitle(getString(R.string.option_menu_update));
        menu.findItem(R.id.menu_share).setTitle(getString(R.string.share));
        menu.findItem(R.id.menu_delete).setTitle(getString(R.string.option_menu_delete));
        menu.findItem(R.id.menu_widgetSettings).setTitle(getString(R.string.title_widget_settings_cat));
        menu.findItem(R.id.menu_add).setTitle(getString(R.string.option_menu_add));
        menu.findItem(R.id.menu_timezone).setTitle(getString(R.string.timezone_offset));

        menu.findItem(R.id.menu_add).setVisible(false);
        menu.findItem(R.id.menu_delete).setVisible(false);
        menu.findItem(R.id.menu_widgetSettings).setVisible(false);

        return true;
    }

    /**
     * super.onDestroy sits in finally, so it runs even if ad cleanup or the dismiss throws.
     */
    @Override public void onDestroy() {
        try {
            super.destroyAds();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            googleMap = null;
            System.gc();
        } catch (Exception e) {
        } finally {
            super.onDestroy();
        }
    }

    @Override public void onStop() {
        super.onStop();
        // Dismisses the dialog when the activity stops, so it does not outlive the visible window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override public void onPause() {
        paused = true;
        // refreshEnabled is inherited and is cleared on every pause.
        refreshEnabled = false;
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        super.resumeAds();
    }

    /**
     * Share needs the write-storage permission; request code 15 makes onRequestPermissionsResult
     * start the snapshot after the permission is granted.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();

        switch (id) {
            case R.id.menu_refresh:
                fetchLocation();
                return true;
            case R.id.menu_share:
                if (ContextCompat.checkSelfPermission(AppRef
                        .getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    new TaskExecutor().executeTask(new ShareSnapshotTask(), new Integer[0]);
                } else {
                    ActivityCompat.requestPermissions(MyLocationActivity.this,
                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                      15);
                }
                return true;
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * doInBackground only posts the snapshot request to the UI thread and returns true. Saving the
     * JPEG and opening the share chooser happen later in the callback, so onPostExecute can
     * dismiss the progress dialog before the chooser appears.
     */
    final class ShareSnapshotTask extends AsyncTask<Integer, Void, Boolean> {
        private ShareSnapshotTask() {}

        private Boolean takeSnapshot() {
            try {
                final MyLocationActivity activity = MyLocationActivity.this;
                final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        // The file name comes from the current time in milliseconds and is saved
                        // in the app's private files with mode 0. FileProvider only returns a URI
                        // for it if a provider with the authority "<package>.provider" covers that
                        // directory.
                        String imgFileName = System.currentTimeMillis() + ".jpeg";
                        FileOutputStream out = null;

                        try {
                            out = activity.openFileOutput(imgFileName, 0);
                            // JPEG at quality 90; the stream is flushed and closed before the file
                            // is shared.
                            snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();

                            File newFile = getFileStreamPath(imgFileName);
                            if (newFile != null) {
                                Uri bmpUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", newFile);
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/jpeg");
                                share.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.title_my_location_cat));
                                share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.title_my_location_cat));
                                // Each label is joined directly to its number. In a right-to-left
                                // language the numbers sit in the name views, so the text is built
                                // from those instead, mirroring showLocation.
                                String latLng = activity.getString(R.string.latitude) + activity.latitudeValueView.getText().toString() + "\n" + activity.getString(R.string.longitude) + activity.longitudeValueView.getText().toString();
                                if (AppUtils.isRtlLanguage()) {
                                    latLng = activity.getString(R.string.latitude) + activity.latitudeNameView.getText().toString() + "\n" + activity.getString(R.string.longitude) + activity.longitudeNameView.getText().toString();
                                }
                                share.putExtra(Intent.EXTRA_TEXT, latLng);
                                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
                            } else {
                                Log.e("ShareImage", "File is null");
                            }
                        } catch (Exception e) {
                            Log.e("ShareImage", "", e);
                        } finally {
                            if (snapshot != null) {
                                // The bitmap is recycled in finally, so its memory is freed
                                // whether or not sharing succeeded.
                                snapshot.recycle();
                            }
                        }
                    }
                };

                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            // GoogleMap calls have to run on the main thread, so the snapshot is
                            // requested there. A null map throws inside this try, and the error is
                            // logged.
                            googleMap.snapshot(callback);
                        } catch (Exception e) {
                            Log.e("ShareImage", "", e);
                        }
                    }
                });
                return true;
            } catch (Exception e) {
                Log.e("ShareImage", "", e);
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Integer... objects) {
            return takeSnapshot();
        }

        @Override protected void onPreExecute() {
            showProgress(AppUtils.RefreshState.WAIT);
        }

        @Override protected void onPostExecute(final Boolean success) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * With the permission, a LocationFetchTask starts at once. Without it, the permission is
     * requested with code 13, and onRequestPermissionsResult starts the task after it is granted.
     */
    public final void fetchLocation() {
        if (ContextCompat.checkSelfPermission(AppRef
                .getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            new TaskExecutor().executeTask(new LocationFetchTask(), new Integer[0]);
        } else {
            ActivityCompat.requestPermissions(MyLocationActivity.this,
                                              new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                              13);
        }
    }

    /**
     * Codes 13 and 15 match the requests in fetchLocation and in the share menu item; a denial
     * only shows a short toast.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 13: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new TaskExecutor().executeTask(new LocationFetchTask(), new Integer[0]);
                } else {
                    Toast.makeText(this, "Permission denied to read your location", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 15: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new TaskExecutor().executeTask(new ShareSnapshotTask(), new Integer[0]);
                } else {
                    Toast.makeText(this, "Permission denied to write to External storage", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Code 5 is the return from the location-settings screen opened by the disabled-provider
     * dialog; the fetch is retried whatever the result.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            fetchLocation();
        }
    }

    /**
     * The back key first closes an open drawer; only a second press leaves the screen.
     */
    @Override public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Stores the map, sets up the satellite checkbox and controls, and then shows the first saved
     * location or starts a fetch. Everything that draws on the map depends on this running first.
     */
    @Override public final void onMapReady(final GoogleMap map) {
        googleMap = map;
        UiSettings settings = googleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);

        if (satelliteCheckBox == null) {
            satelliteCheckBox = (CheckBox) findViewById(R.id.chk_sat_view);
        }
        satelliteCheckBox.setText(getString(R.string.sat_view));

        // The listener is attached before the initial setChecked call, so a state change there
        // also sets the map type and text colour. Setting the same state fires nothing, so the
        // colour stays as it is in the layout.
        satelliteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (satelliteCheckBox.isChecked()) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        satelliteCheckBox.setTextColor(Color.WHITE);
                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        satelliteCheckBox.setTextColor(Color.BLACK);
                    }
                }
            });

        // Syncs the checkbox with the current map type; a new map normally starts as
        // MAP_TYPE_NORMAL, which leaves it unchecked.
        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            satelliteCheckBox.setChecked(true);
        } else {
            satelliteCheckBox.setChecked(false);
        }

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // When a location is saved, the first one is shown without a new fetch. Its latitude and
        // longitude must hold coordinate text for the map to update.
        if (Prefs.getPrefInt("location_count") > 0) {
            CityWeather location = savedLocations.getLocationByIndex(0);
            Place fetchedLocation = new Place(location.latitude, location.longitude,
                                              location.name, location.detailedAddress);
            showLocation(fetchedLocation);
        } else {
            // With nothing saved, a fetch starts right away, which may first ask for the location
            // permission.
            fetchLocation();
        }
    }
}
