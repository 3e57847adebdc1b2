/*
 * Shows a map with a weather marker for each saved location and for each listed city whose weather
 * is fetched in the background, then centres the camera once every expected marker or skip has
 * been counted. onCreate picks the theme and background, wires the navigation drawer and attaches
 * a map fragment. onMapReady loads the saved locations and the city list, starts one
 * FetchWeatherTask per city when no network hint is returned, and adds the saved markers directly.
 * Each marker or skip updates shared counters that moveCameraWhenDone compares with the expected
 * total before it zooms and dismisses the progress dialog. Tapping a marker runs AddLocationTask,
 * which reads the marker snippet and either stores the fetched city and opens its view, or opens
 * the saved location by index.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.BannerAdActivity;
import com.drabeto.weather.controller.CityList;
import com.drabeto.weather.controller.ControllerHolder;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.AppUtils.RefreshState;
import com.drabeto.weather.controller.TaskExecutor;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TypefaceHelper;
import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner-ad base class supplies the hooks called from onCreate, onResume and onDestroy. The
 * map arrives through onMapReady, because onCreate passes this activity to getMapAsync.
 */
public class WeatherMapActivity extends BannerAdActivity implements OnMapReadyCallback {

	/**
	 * Created in onCreate, so its runnables run on the main thread. It carries the delayed drawer
	 * close and the navigation actions.
	 */
	Handler uiHandler;
	private NavigationView navigationView;
	private TextView headerText;
	DrawerLayout drawerLayout;
	private Toolbar toolbar;
	/**
	 * onMapReady posts the marker-loading runnable here, so loading runs after the callback has
	 * returned.
	 */
	private Handler markerHandler;
	private GoogleMap googleMap = null;
	private CheckBox satViewCheckBox = null;
	/**
	 * When true, the network hint is not shown as a toast.
	 */
	private boolean suppressToasts = false;
	/**
	 * City list from CityList, assigned during marker loading. Its positions match the slots of
	 * locationWeather and the numbers in "Anony" marker snippets.
	 */
	private List<CityWeather> locations = null;
	/**
	 * Sized to match locations. Slots stay null for cities that were skipped or whose fetch
	 * returned nothing.
	 */
	private WeatherInfo[] locationWeather;
	private WeatherRepository savedLocationStore = null;
	private WeatherDatabase weatherDatabase = null;
	private Prefs prefs = null;
	private ControllerHolder controllerHolder = null;
	private WeatherIconMapper iconMapper = null;
	/**
	 * Names of saved locations. They decide which cities are not fetched and are part of the total
	 * that moveCameraWhenDone waits for.
	 */
	private List<String> savedLocationNames;
	ProgressDialog progressDialog;
	/**
	 * Holds the most recently built marker image, which onDestroy recycles.
	 */
	private Bitmap markerBitmap;
	private View topView = null;
	/**
	 * Counts cities whose fetch task reported false.
	 */
	private int skippedCount = 0;
	/**
	 * Counts addMarker calls that got past the null check.
	 */
	private int processedCount = 0;
	/**
	 * Camera target, taken from the saved location at position 0. It stays 0,0 when there are no
	 * saved locations.
	 */
	double centerLat,centerLng;
	private LinearLayout mapLayout;
	private SupportMapFragment mapFragment;

	/**
	 * Renders the marker layout off-screen into a bitmap. The views are filled in, measured and
	 * laid out at their natural size, and the drawing cache is copied out before it is released.
	 * Returns null if inflation or any later step throws.
	 */
	@SuppressLint("InflateParams")
	private Bitmap createMarkerBitmap(String locationName, String temp, int resID){
		try {
			LinearLayout inflatedView = (LinearLayout) getLayoutInflater().inflate( R.layout.marker, null);
            if (inflatedView != null) {
                TextView locationText = (TextView) inflatedView.findViewById(R.id.text_location);
                locationText.setText(locationName);
                TextView tempText = (TextView) inflatedView.findViewById(R.id.text_temp);
                tempText.setText(temp);
                ImageView imgView = (ImageView) inflatedView.findViewById(R.id.marker_icon);
                imgView.setImageResource(resID);
                inflatedView.setDrawingCacheEnabled(true);
                // UNSPECIFIED specs let the layout choose its own wrap size. Without measure and
                // layout the view has no size, so there is no cache bitmap to copy.
                inflatedView.measure( View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ), View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) );
                inflatedView.layout( 0, 0, inflatedView.getMeasuredWidth(), inflatedView.getMeasuredHeight() );
                inflatedView.buildDrawingCache( true );
                // A copy is taken because destroyDrawingCache below releases the cache bitmap.
                markerBitmap = inflatedView.getDrawingCache().copy( Bitmap.Config.ARGB_8888, false );
                // Density 0 is Bitmap.DENSITY_NONE, so the image is drawn without density scaling.
                markerBitmap.setDensity( 0 );
                inflatedView.destroyDrawingCache();
                inflatedView.setDrawingCacheEnabled( false );
                return markerBitmap;
            }
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Adds one marker for a saved or fetched city. A null city returns before anything is counted.
	 * Otherwise processedCount rises first, so a later exception in this method still counts
	 * toward the camera check. The snippet records position and kind, for example "3:Anony" or
	 * "0:Saved", and AddLocationTask parses it when the marker is tapped.
	 */
	@SuppressWarnings("TryWithIdenticalCatches")
	private void addMarker(CityWeather markerWeather, final int position, final boolean isDynamic){
		if(markerWeather == null){
			return;
		}
		try {
			processedCount = processedCount + 1;
			String locationName = markerWeather.name;
			int nameLimit = 14;
			// Names longer than 15 characters are cut to their first 14. A 20-character name
			// becomes 14 characters, while a 15-character name is kept whole.
			if (locationName.length() > 15) {
				locationName = locationName.substring(0, nameLimit);
			}
			String tempUnit = "void";
			String weatherIcon = markerWeather.weather.current.condition;
			String language = "void";
			String manualAlertFlag = "void";
			Place storedLocation = new Place(markerWeather.latitude, markerWeather.longitude);
			int locationResID = WeatherIconMapper.getIconResId(weatherIcon,storedLocation, WeatherIconMapper.ForecastType.CURRENT, Prefs.getWeatherProvider(), tempUnit, language, manualAlertFlag, false);
			String temp = WeatherFormatter.formatTemperature(markerWeather.weather.current);
			Bitmap markerPicture = createMarkerBitmap(locationName, temp, locationResID);
			// A latitude or longitude that is not numeric throws here. The catch below then drops
			// the marker, but the counter has already been raised.
			double storedLat = Double.parseDouble(markerWeather.latitude);
			double storedLng = Double.parseDouble(markerWeather.longitude);
			MarkerOptions storedMarker = new MarkerOptions();
			storedMarker.position(new LatLng(storedLat, storedLng));
			storedMarker.icon(BitmapDescriptorFactory.fromBitmap(markerPicture));
			// Fetched cities are tagged "Anony" and saved locations "Saved". The marker tap uses
			// this tag to choose what to open.
			if (isDynamic) {
				storedMarker.snippet(String.valueOf(position) + ":Anony");
			} else {
				storedMarker.snippet(String.valueOf(position) + ":Saved");
			}

			googleMap.addMarker(storedMarker);
			// Only the first saved location sets the camera centre. Fetched cities never move it.
			if ((position == 0) && (!isDynamic)) {
				centerLat = Double.parseDouble(markerWeather.latitude);
				centerLng = Double.parseDouble(markerWeather.longitude);
			}
			// Runs after every marker, because fetch results arrive one at a time and any of them
			// may be the last.
			moveCameraWhenDone();
			System.gc();
		} catch (Exception ignored) {
		}
	}

	private void moveCameraWhenDone() {
		// The camera moves once processedCount plus skippedCount reaches locations.size() +
		// savedLocationNames.size(), so every saved marker and every fetch has finished. With 4
		// listed cities, 2 saved names and skippedCount 1, that is 4 + 2 - 1 = 5 markers. Both
		// counters change asynchronously, so the test runs after every marker and every skip.
		if ((processedCount + skippedCount) == (locations.size() + savedLocationNames.size())) {
			CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
			positionBuilder.target(new LatLng(centerLat, centerLng));
			positionBuilder.zoom(6f);
			CameraPosition cameraPosition = positionBuilder.build();
			// moveCamera jumps straight to the target without animating.
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			dismissProgress();
		}
	}

	/**
	 * Called when loading completes, when tasks finish and after navigation. It dismisses only a
	 * dialog that is showing, and any exception is ignored.
	 */
	final void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		super.resumeAds();
	}

	public void onStop() {
		super.onStop();
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		// Clears the inherited refreshEnabled flag before the activity pauses.
		refreshEnabled = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The finally block makes sure super.onDestroy runs even if any cleanup step throws.
		// Setting the map to null releases the activity's reference to it.
		try {
            super.destroyAds();
			markerBitmap.recycle();
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
            googleMap = null;
            System.gc();
		} catch(Exception ignored){
		}
		finally {
			super.onDestroy();
		}
	}

	/**
	 * Back first closes an open drawer. Otherwise it finishes the activity.
	 */
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			finish();
			super.onBackPressed();
		}
	}

	/**
	 * Chooses the message from the refresh state, and any other state keeps the previous message.
	 * The dialog is shown only if it is not already visible and the activity is not finishing.
	 */
	final void showProgress(RefreshState refreshState) {
		try{
		if (refreshState == RefreshState.SEARCH) {
			progressDialog.setMessage(getString(R.string.strOnSearching));
		} else if (refreshState == RefreshState.UPDATE) {
			progressDialog.setMessage(getString(R.string.strOnUpdating));
		} else if (refreshState == RefreshState.WAIT) {
			progressDialog.setMessage(getString(R.string.strFetchingData));
		}
		if ((!progressDialog.isShowing()) && (!isFinishing()))
			progressDialog.show();
		}
		catch(Exception ignored){
		}
	}

	@Override
	public final void onMapReady(GoogleMap map) {
		googleMap = map;
		// Looked up on first use and kept afterwards.
		if(satViewCheckBox == null) {
            satViewCheckBox = (CheckBox) findViewById(R.id.chk_sat_view);
        }
		satViewCheckBox.setText(getString(R.string.sat_view));
        satViewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (satViewCheckBox.isChecked()) {
					// satellite map type
					googleMap.setMapType(2);
					satViewCheckBox.setTextColor(Color.WHITE);
				} else {
					// normal map type
					googleMap.setMapType(1);
					satViewCheckBox.setTextColor(Color.BLACK);
				}
			}
		});
		// Syncs the box to the current map type. setChecked calls the listener only when the
		// checked state actually changes.
		if (googleMap.getMapType() == 2) {
			satViewCheckBox.setChecked(true);
		} else {
			satViewCheckBox.setChecked(false);
		}
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
		GoogleMap.OnMarkerClickListener markerClickEvent = new GoogleMap.OnMarkerClickListener() {
			// Each tap starts a new AddLocationTask with the marker snippet. Returning false keeps
			// the map's default tap handling.
			public boolean onMarkerClick(Marker myMarker) {
				TaskExecutor task = new TaskExecutor();
				AddLocationTask addLocTask = new AddLocationTask();
				task.executeTask(addLocTask, new String[]{myMarker.getSnippet()});
				return false;
			}
		};
		googleMap.setOnMarkerClickListener(markerClickEvent);
		// The dialog stays up until moveCameraWhenDone reaches its total or a network hint is
		// returned.
		showProgress(RefreshState.WAIT);
		markerHandler.post(new Runnable() {
			public void run() {
				try {
					try {
						NetworkStatus netStatus = new NetworkStatus();
						CityList cityList = new CityList();
						savedLocationNames = new ArrayList<String>();
						// Clears markers left from an earlier load before new ones are added.
						googleMap.clear();
						List<CityWeather> currentLocations = savedLocationStore.getAllLocations();
						for (int i = 0; i < currentLocations.size(); i++) {
							savedLocationNames.add(currentLocations.get(i).name);
						}
						locations = CityList.getCities();
						locationWeather = new WeatherInfo[locations.size()];
						// A non-null hint means no fetch tasks start. The hint is shown and the
						// saved markers below are still added.
						String networkStatus = NetworkStatus.getNetworkHint();
						if (networkStatus != null) {
							dismissProgress();
							if (!suppressToasts) {
								Toast.makeText(WeatherMapActivity.this, networkStatus, Toast.LENGTH_SHORT).show();
							}
						} else {
							// One task per city, each given its index so that its result lands in
							// the matching slot.
							for (int i = 0; i < locations.size(); i++) {
								final int index = i;
								TaskExecutor task = new TaskExecutor();
								FetchWeatherTask fetchWeatherTask = new FetchWeatherTask();
								task.executeTask(fetchWeatherTask, new Integer[]{index});
							}
						}
						// Saved markers are added here, after the fetch tasks have been started.
						// Their position in the saved list becomes the snippet index.
						for (int i = 0; i < currentLocations.size(); i++) {
							addMarker(currentLocations.get(i), i, false);
						}
					} catch (Exception e) {
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Each helper is created only when missing, so the existing instances are kept.
        if(prefs == null){
            prefs = Prefs.getInstance();
        }
        if(savedLocationStore == null) {
            savedLocationStore = new WeatherRepository();
        }
        if(weatherDatabase == null) {
            weatherDatabase = new WeatherDatabase();
        }
        if(controllerHolder == null) {
            controllerHolder = new ControllerHolder();
        }
        if(iconMapper == null) {
            iconMapper = new WeatherIconMapper();
        }
		if (markerHandler == null) {
			markerHandler = new Handler();
		}
		// A "light" theme uses the light layout. Any other value uses the dark layout, with a
		// background chosen by a stored index from 0 to 4. Other index values leave the window
		// background unchanged.
		if (Prefs.getTheme().equals("light")) {
			setTheme(R.style.AppTheme);
			getWindow().setBackgroundDrawableResource(R.drawable.light_background);
			setContentView(R.layout.activity_map);
		} else {
			setTheme(R.style.AppDarkTheme);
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
					// Index 4 uses an image file path from preferences. It applies only when the
					// path is non-empty and decodes to a drawable.
					if (!Prefs.getPrefString("custom_background", "").equals("")) {
						Drawable drawable = Drawable.createFromPath(Prefs.getPrefString( "custom_background", ""));
						if (drawable != null) {
							getWindow().setBackgroundDrawable(drawable);
							break;
						}
					}
					// no usable custom background: fall back to the default one
					getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
					break;
			}
			setContentView(R.layout.activity_map_dark);
            if(topView == null) {
                topView = findViewById(R.id.TopView);
            }
			// The Roboto-Light typeface is applied only to the dark layout.
			TypefaceHelper.applyTypefaceToViews(this, topView, "Roboto-Light.ttf");
		}
		setTitle(getString(R.string.map));
		if (uiHandler == null) {
			uiHandler = new Handler();
		}
        if(drawerLayout == null) {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        }
        if(navigationView == null) {
            navigationView = (NavigationView) findViewById(R.id.nav_view);
        }
        if(headerText == null) {
            // The header text sits in the first header view of the navigation view.
            headerText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.header_text);
        }
        if(mapLayout == null) {
            mapLayout = (LinearLayout) findViewById(R.id.mapLayout);
        }
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
        if(toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
        }
        // Touching outside does not close the dialog. Back still cancels it, and the listener then
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });

		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.map));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
        headerText.setText(getString(R.string.map));
        navigationView.getMenu().findItem(R.id.menu_home).setTitle(getString(R.string.option_menu_home));
        navigationView.getMenu().findItem(R.id.menu_weather).setTitle(getString(R.string.weather));
        navigationView.getMenu().findItem(R.id.menu_faq).setTitle(getString(R.string.faq));
        navigationView.getMenu().findItem(R.id.menu_settings).setTitle(getString(R.string.option_menu_setting));
        navigationView.getMenu().findItem(R.id.menu_about).setTitle(getString(R.string.title_about_cat));
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                // The drawer closes 200 ms later, while the chosen action is posted to the handler
                // straight away.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }, 200);
                switch (menuItem.getItemId()) {
                    case R.id.menu_home:
                        final Intent intentHome = new Intent(WeatherMapActivity.this, HomeActivity.class);
                        // Home is started with fixed intent flags, and this activity finishes
                        // after starting it.
                        intentHome.addFlags(335577088);
                        uiHandler.post(new Runnable() {
                            public void run() {
                                startActivity(intentHome);
                                finish();
                            }
                        });
                        return true;
                    case R.id.menu_weather:
                        // The dialog covers the time until the posted start runs, and is dismissed
                        // right after startActivityForResult.
                        showProgress(RefreshState.WAIT);
                        final Intent intentweather = new Intent(WeatherMapActivity.this, MainActivity.class);
                        intentweather.addFlags(131072);
                        intentweather.putExtra("fromHome", true);
                        uiHandler.post(new Runnable() {
                            public void run() {
                                startActivityForResult(intentweather, 89);
                                dismissProgress();
                            }
                        });
                        return true;
                    case R.id.menu_faq:
                        // Opens the FAQ page with an ACTION_VIEW intent.
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.weatherapp.example/weather/faq")));
                        return true;
                    case R.id.menu_about:
                        showProgress(RefreshState.WAIT);
                        final Intent intent = new Intent(WeatherMapActivity.this, AboutActivity.class);
                        intent.addFlags(131072);
                        intent.putExtra("fromHome", true);
                        uiHandler.post(new Runnable() {
                            public void run() {
                                startActivity(intent);
                                dismissProgress();
                            }
                        });
                        return true;
                    case R.id.menu_settings:
                        showProgress(RefreshState.WAIT);
                        final Intent preferencesIntent = new Intent(WeatherMapActivity.this, AppPreferences.class);
                        preferencesIntent.addFlags(131072);
                        preferencesIntent.putExtra("fromHome", true);
                        uiHandler.post(new Runnable() {
                            public void run() {
                                startActivityForResult(preferencesIntent, 22);
                                dismissProgress();
                            }
                        });
                        return true;
                }
                // Returning false for unknown ids leaves the item unselected.
                return false;
            }
        });

        super.setupAds();
		// A restored map fragment is reused. Otherwise the container is emptied so a new map
		// fragment is its only child. This activity is then passed to getMapAsync so its
		// onMapReady callback receives the map.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLayout);
		// A new fragment is added only when none is found under the container id.
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			mapLayout.removeAllViews();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.mapLayout, mapFragment).commit();
		}
		mapFragment.getMapAsync(this);
	}

    /**
     * Inflates the shared menu, retitles its items and hides all of them except the timezone item,
     * which keeps its inflated visibility.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.menu_refresh).setTitle(getString(R.string.option_menu_update));
        menu.findItem(R.id.menu_share).setTitle(getString(R.string.share));
        menu.findItem(R.id.menu_delete).setTitle(getString(R.string.option_menu_delete));
        menu.findItem(R.id.menu_widgetSettings).setTitle(getString(R.string.title_widget_settings_cat));
        menu.findItem(R.id.menu_add).setTitle(getString(R.string.option_menu_add));
        menu.findItem(R.id.menu_timezone).setTitle(getString(R.string.timezone_offset));
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_share).setVisible(false);
        menu.findItem(R.id.menu_delete).setVisible(false);
        menu.findItem(R.id.menu_add).setVisible(false);
        menu.findItem(R.id.menu_widgetSettings).setVisible(false);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On SDK 16 or lower, for the one manufacturer string checked here, the menu key's down
		// event is consumed. onKeyUp then opens the options menu by hand.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (Build.VERSION.SDK_INT <= 16) && (Build.MANUFACTURER.compareTo("LGE") == 0)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (Build.VERSION.SDK_INT <= 16) && (Build.MANUFACTURER.compareTo("LGE") == 0)) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			default:
				return super.onOptionsItemSelected(menuItem);
			// The toolbar's home button opens the navigation drawer.
			case android.R.id.home:
				drawerLayout.openDrawer(GravityCompat.START);
				return true;
		}
	}

	/**
	 * Fetches one city's weather off the main thread. index and city are set in the background and
	 * read back in onPostExecute to place a marker or record a skip.
	 */
	final class FetchWeatherTask extends AsyncTask<Integer, Void, Boolean> {

		int index = 0;
        Place place;
		CityWeather city = null;

		protected final Boolean doInBackground(Integer... params) {
			return fetchWeather(params);
		}

		protected final void onPostExecute(Boolean result) {
			try {
				// fetchWeather returns only true or false, so unboxing here does not meet a null
				// result.
				if (result.booleanValue()) {
					addMarker(city, index, true);
				} else {
					// Skipped and failed cities still count toward the total, so the camera check
					// runs for them too.
					skippedCount = skippedCount + 1;
					moveCameraWhenDone();
				}
			} catch (Exception e) {
			}
		}

        /**
         * Returns true only when the city is not already saved and the fetch returns weather. In
         * that case the weather is stored in both the slot and the city, and the time is stamped.
         * An exception also ends in false.
         */
        private Boolean fetchWeather(Integer... id) {
			try {
				WeatherFetcher weatherService = new WeatherFetcher();
				index = id[0];
				city = locations.get(index);
				// Cities already saved are not fetched; their markers come from the saved list. The
				// false result makes onPostExecute count the city as skipped.
				if (savedLocationNames.contains(city.name) == true) {
					return false;
				} else {
					place = new Place(city.latitude, city.longitude, city.name, city.detailedAddress);
					locationWeather[index] = weatherService.fetchWeather(true, place, Prefs.getWeatherProvider(), true, false);
					if (locationWeather[index] != null) {
						city.weather = locationWeather[index];
						city.lastUpdate = TimeFormatter.formatNow();
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Handles a marker tap. onPreExecute shows the dialog, and the background step parses the
	 * snippet to decide which screen to open.
	 */
	final class AddLocationTask extends AsyncTask<String, Void, Boolean> {
		private String lastInput = "";
		protected final Boolean doInBackground(String... params) {
			return saveLocation(params);
		}

		protected final void onPostExecute(Boolean result) {
			dismissProgress();
		}

		protected final void onPreExecute() {
			showProgress(RefreshState.WAIT);
		}

        private Boolean saveLocation(String... location) {
			try {
				lastInput = location[0];
				// "3:Anony" splits into "3" and "Anony", so index is 3. "0:Saved" opens
				// MainActivity with locationIndex 0.
				String[] resultString = lastInput.split("\\:");
				final int index = Integer.parseInt(resultString[0]);
				if (resultString[1].equals("Anony")) {
					// With an empty city list or weather array, the task returns true without
					// saving or opening anything.
					if ((locations.size() == 0) || (locationWeather.length == 0)) {
						return true;
					}
					WeatherDatabase db = weatherDatabase;
					// All stored locations are deleted first, so only the tapped city remains in
					// this database.
					db.deleteAllLocations();
					CityWeather tempWeatherPlace = locations.get(index);
					WeatherInfo weatherInfo = locationWeather[index];
					try{
                        // Offsets are stored with a prefix. rawOffset "2" becomes "A|2". dstOffset
                        // "1" becomes "Y|1", while "0" or an unparsable value gets "N|". A value
                        // that already contains "|" is kept, so tapping the same city again does
                        // not add a second prefix.
                        String code = "A|" + weatherInfo.current.rawOffset;
                        float flag = 0;
                        try{
                            flag = Float.parseFloat(weatherInfo.current.dstOffset);
                        }
                        catch (Exception e){
                        }
                        String flagName;
                        if(flag != 0){
                            flagName = "Y|" + weatherInfo.current.dstOffset;
                        }
                        else{
                            flagName = "N|" + weatherInfo.current.dstOffset;
                        }
                        boolean containsCode = weatherInfo.current.rawOffset.contains("|");
                        boolean containsFlag = weatherInfo.current.dstOffset.contains("|");
                        if(!containsCode) {
                            weatherInfo.current.rawOffset = code;
                        }
                        if(!containsFlag){
                            weatherInfo.current.dstOffset = flagName;
                        }
						tempWeatherPlace.weather = weatherInfo;
						// The returned id links the daily and hourly forecasts to the new row.
						long locID = db.createLocation(tempWeatherPlace);
						db.createDayForecasts(weatherInfo.dailyForecasts,locID);
						db.createHourForecasts(weatherInfo.hourlyForecasts, locID);
					} catch (Exception e) {
						// A save failure is only logged, and AnonyMainActivity is still opened.
						Log.e("Exception_AddingLocation", "", e);
					}
					Intent intent = new Intent(WeatherMapActivity.this, AnonyMainActivity.class);
					intent.putExtra("fromHome", true);
					startActivity(intent);
				} else {
					Intent intent = new Intent(WeatherMapActivity.this, MainActivity.class);
					intent.putExtra("locationIndex", index);
					intent.putExtra("fromHome", true);
					startActivity(intent);
				}
				dismissProgress();
			} catch (Exception e) {
			}
			// onPostExecute ignores the result and only dismisses the dialog.
			return null;
		}
	}
}
