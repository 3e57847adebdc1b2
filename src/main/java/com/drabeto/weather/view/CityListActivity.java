/*
 * Shows the user's saved cities in a list that can be reordered by dragging, with a header row and
 * a light or dark look chosen from Prefs. reloadCities reads every stored location from
 * WeatherRepository and sets either a city adapter or a one-row prompt adapter. It runs on create
 * and resume, on each minute-tick, time-set or timezone broadcast, and after a drag, a delete or
 * the add dialog closing. Row taps, drawer items and the add dialog start other screens through
 * posts to uiHandler: the shared ProgressDialog is shown first and dismissed after the start call.
 * Because the list has a header view, list position n maps to cities index n-1.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BannerAdActivity;
import com.drabeto.weather.controller.CityWeatherAdapter;
import com.drabeto.weather.controller.LocationPromptAdapter;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TypefaceHelper;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import java.util.List;

/**
 * Implements OnScrollListener so the list's scroll position decides whether the toolbar title
 * shows and which of the two elevation shadows is visible.
 */
public class CityListActivity extends BannerAdActivity implements AbsListView.OnScrollListener {

    /**
     * Request codes for startActivityForResult: the settings screen opened from the drawer, and
     * settings opened after an add attempt that sets open_provider.
     */
    private static final int SETTING_CODE = 22;
    private static final int WEATHER_PROVIDER_CODE = 23;

    /**
     * Created by reloadCities when still null. Reads go through this instance (all locations, day
     * and hour forecasts), while writes go through static WeatherRepository methods.
     */
    private WeatherRepository locationStore;
    /**
     * Snapshot of the stored locations in storage order, replaced on each reloadCities. Index i is
     * shown at list position i+1 because of the header row.
     */
    List<CityWeather> cities;
    /**
     * Created in onCreate. Activity starts are posted to it so the progress dialog set just before
     * can come up first.
     */
    Handler uiHandler;
    /**
     * One dialog shared by all navigation paths: showProgress sets its message and shows it, and
     * each posted runnable dismisses it.
     */
    ProgressDialog progressDialog;
    private BroadcastReceiver timeTickReceiver;
    private TouchInterceptor cityList = null;
    private View topView = null;
    private CityWeatherAdapter cityAdapter;
    Prefs appSettings;
    WeatherNotifier weatherNotifier;
    private LocationPromptAdapter emptyAdapter;
    /**
     * Built on the first add-button tap and reused after that; its cancel and dismiss listeners
     * are set again on every tap.
     */
    LocationDialog addCityDialog;
    private Toolbar toolbar;
    DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView headerText;
    private FloatingActionButton fab;
    private View listHeader;
    private View headerContainer;
    private TextView titleText;
    private TextView descText;
    /**
     * Only one of the two shadows is visible at a time: the header's shadow while list position 0
     * is first on screen, and this view's shadow otherwise.
     */
    private View elevationView;
    private View elevationHeaderView;

    /**
     * Receives list positions that still count the header row. It rotates stored data slot by
     * slot, so each slot keeps its id while the cities' contents move, and then rebuilds the list.
     */
    private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {

        @Override
        public final void drop(int from, int to) {
            // Stays -1 when dragging upward (from > to), so the loop walks back toward the target;
            // it becomes 1 when dragging downward.
            int step = -1;
            // Removes the header offset, turning list positions into cities indexes.
            from--;
            to--;
            // the first row stays in place while my location is in use
            if ((from == 0 || to == 0) && Prefs.shouldGetMyLocation()) {
                return;
            }
            if (from < to) {
                step = 1;
            }
            // The dragged city's forecasts are attached before the loop because the first loop
            // step writes a neighbour's data into the dragged city's own slot.
            CityWeather moved = cities.get(from);
            moved.weather.dailyForecasts = locationStore.getDayForecasts(moved.id);
            moved.weather.hourlyForecasts = locationStore.getHourForecasts(moved.id);
            // shift every row between the two positions one place towards the start position
            while (from != to) {
                CityWeather next = cities.get(from + step);
                next.weather.dailyForecasts = locationStore.getDayForecasts(next.id);
                next.weather.hourlyForecasts = locationStore.getHourForecasts(next.id);
                // Each stored slot keeps its own id and takes its neighbour's data. For
                // example, dragging list row 3 to row 1 gives from=2 and to=0. Slot 2 gets city 1,
                // slot 1 gets city 0, and then slot 0 gets the dragged city.
                WeatherRepository.replaceLocationData(cities.get(from).id, next);
                from += step;
            }

            // The loop stops with from == to, and the dragged city goes into the target slot last.
            // Dragging row 1 to row 3 gives from=0, to=2, step=1: slot 0 gets city 1, slot 1 gets
            // city 2, then slot 2 gets city 0.
            WeatherRepository.replaceLocationData(cities.get(to).id, moved);
            // The new_location flag is set and widgets are told to update, then the list is
            // rebuilt from storage so cities matches the new order.
            Prefs.setPrefBoolean("new_location", true);
            AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
            reloadCities();
        }
    };

    /**
     * The flag is inverted before it is passed on, and nothing is done while there is no action bar.
     */
    private void setHomeUpVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(!visible);
        }
    }

    /**
     * Called again by each reloadCities after the adapter is replaced. Both listeners read the
     * cities field when they fire, so they always see the latest snapshot.
     */
    private void setListListeners() {
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public final void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // With no cities, a tap on any row, including the header, sets get_my_location and
                // opens the weather screen instead.
                if (cities.size() > 0) {
                    // The header row is no city, so a tap on it does nothing.
                    if (position < 1) return;
                    showProgress(AppUtils.RefreshState.WAIT);
                    final Intent openApp = new Intent(CityListActivity.this, MainActivity.class);
                    openApp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    openApp.putExtra("fromHome", true);
                    // Passes the cities index, not the list position: tapping list row 2 sends
                    // locationIndex 1.
                    openApp.putExtra("locationIndex", position - 1);
                    // Posting lets the progress dialog come up before the start. The dialog is
                    // dismissed right after startActivity, and any error from the dismiss is
                    // ignored.
                    uiHandler.post(new Runnable() {

                        public void run() {
                            startActivity(openApp);
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    Prefs.commitPrefBoolean("get_my_location", true);
                    openWeather();
                }
            }
        });
        cityList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {


            public final void onCreateContextMenu(ContextMenu contextmenu, View view,
                                                  ContextMenu.ContextMenuInfo contextmenuinfo) {
                final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) contextmenuinfo;
                // The position is decremented in place on the menu info, and the delete handler
                // below reads this same adjusted index later.
                menuInfo.position--;
                // The header row (and the prompt row of an empty list) is no city: no menu.
                if (menuInfo.position < 0 || menuInfo.position >= cities.size()) return;
                contextmenu.setHeaderTitle(cities.get(menuInfo.position).name);
                contextmenu.add(getString(R.string.option_menu_delete));
                contextmenu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    public final boolean onMenuItemClick(MenuItem menuitem) {
                        // Index 0, the city in the first list row below the header, cannot be
                        // deleted; a toast explains this instead of the confirmation.
                        if (menuInfo.position == 0) {
                            Toast.makeText(CityListActivity.this, getString(R.string.defaultLocationDelete),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(CityListActivity.this);
                            // setCancelable(false) means only the yes or no button closes the
                            // confirmation.
                            builder.setMessage((new StringBuilder()).append(getString(R.string.confirmDelete))
                                            .append("\n").toString()).setCancelable(false)
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        public final void onClick(DialogInterface dialoginterface, int i) {
                                            // Deletes the city at the index captured when the menu
                                            // opened, looked up in cities at the time yes is
                                            // pressed, then flags the change, updates widgets and
                                            // reloads.
                                            WeatherRepository.deleteLocation(cities.get(menuInfo.position));
                                            Prefs.setPrefBoolean("new_location", true);
                                            AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
                                            reloadCities();
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                                        public final void onClick(DialogInterface dialoginterface, int i) {
                                            dialoginterface.cancel();
                                        }
                                    });
                            AlertDialog alertdialog = builder.create();
                            // The dialog is shown only while the activity is not finishing, so no
                            // dialog is attached to a window that is going away.
                            if (!CityListActivity.this.isFinishing())
                                alertdialog.show();
                        }
                        // Returning false does not consume the click, so the menu's normal item
                        // handling still runs.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the list from storage. Callers rely on it creating locationStore when missing and
     * reinstalling the list listeners each time.
     */
    final void reloadCities() {
        if (locationStore == null)
            locationStore = new WeatherRepository();
        cities = locationStore.getAllLocations();
        // A single empty string gives the prompt adapter exactly one row to show.
        String[] emptyLocation = {""};
        if (cities.size() > 0) {
            // Only the theme value "light" picks the light row layout; any other value uses the
            // dark one.
            cityAdapter = Prefs.getTheme().equals("light") ? new CityWeatherAdapter(this,
                    R.layout.city_item, cities) : new CityWeatherAdapter(this, R.layout.city_item_dark, cities);
            cityList.setAdapter(cityAdapter);
        } else {
            emptyAdapter = Prefs.getTheme().equals("light") ? new LocationPromptAdapter(this,
                    R.layout.add_item, emptyLocation) : new LocationPromptAdapter(this,
                    R.layout.add_item_dark, emptyLocation);
            cityList.setAdapter(emptyAdapter);
        }
        setListListeners();
        // The count comes from the location_count pref, not cities.size(), and is shown against
        // the add button's limit of 10: a count of 3 reads "(3 / 10)".
        descText.setText("(" + String.valueOf(Prefs.getPrefInt("location_count")) + " / 10)");
    }

    /**
     * States other than SEARCH, UPDATE and WAIT keep the previous message. Any exception, such as
     * from a dialog not yet created, is swallowed, so a failure here never reaches the caller.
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
            if (!progressDialog.isShowing() && !isFinishing())
                progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the weather screen with request code 89 and no locationIndex extra, unlike a row tap,
     * which names a city.
     */
    protected final void openWeather() {
        showProgress(AppUtils.RefreshState.WAIT);
        final Intent openApp = new Intent(this, MainActivity.class);
        openApp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        openApp.putExtra("fromHome", true);
        uiHandler.post(new Runnable() {

            public void run() {
                startActivityForResult(openApp, 89);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the activity finishes only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
            super.onBackPressed();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field is filled only when null, so objects already set are reused rather than
        // replaced.
        if (appSettings == null) {
            appSettings = Prefs.getInstance();
        }
        // setTheme is called before setContentView because a theme applied after the content is
        // inflated does not style those views.
        if (Prefs.getTheme().equals("light")) {
            setTheme(R.style.AppTheme);
            getWindow().setBackgroundDrawableResource(R.drawable.light_background);

            setContentView(R.layout.activity_my_cities);
        } else {
            setTheme(R.style.AppDarkTheme);
            // Values 0 to 3 pick built-in backgrounds. Value 4 loads an image from the
            // custom_background path and falls back to bg_s when the path is empty or cannot be
            // decoded. Any other value leaves the window background as it is.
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
                        Drawable d = Drawable.createFromPath(Prefs.getPrefString("custom_background", ""));
                        if (d != null) {
                            getWindow().setBackgroundDrawable(d);
                            // This break is reached only after a successful decode; otherwise
                            // control falls through to the bg_s fallback below.
                            break;
                        }
                    }
                    getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
                    break;
                default:
                    break;
            }
            setContentView(R.layout.activity_my_cities_dark);
            if (topView == null)
                topView = findViewById(R.id.TopView);

            // The Roboto-Light typeface is applied only in the dark theme, to the views under
            // TopView.
            TypefaceHelper.applyTypefaceToViews(this, topView, "Roboto-Light.ttf");
        }
        setTitle(getString(R.string.title_cities));
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
        if (weatherNotifier == null)
            weatherNotifier = new WeatherNotifier();
        if (drawerLayout == null)
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (navigationView == null) {
            navigationView = (NavigationView) findViewById(R.id.nav_view);
        }
        if (headerText == null) {
            headerText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.header_text);
        }
        if (fab == null) {
            fab = (FloatingActionButton) findViewById(R.id.fab);
        }
        if (cityList == null) {
            cityList = (TouchInterceptor) findViewById(R.id.city_list);
        }
        // Drags end in dropListener, and long presses open the delete context menu built in
        // setListListeners.
        cityList.setDropListener(dropListener);
        registerForContextMenu(cityList);
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialoginterface) {
                progressDialog.dismiss();
            }
        });
        // The header is inflated with the list as parent but not attached, so it takes the list's
        // layout params. It is added as a header view before reloadCities sets the first adapter,
        // which shifts every city one position down.
        if (Prefs.getTheme().equals("light")) {
            listHeader = LayoutInflater.from(this).inflate(
                    R.layout.listview_header, cityList, false);
        } else {
            listHeader = LayoutInflater.from(this).inflate(
                    R.layout.listview_header_dark, cityList, false);
        }
        if (headerContainer == null) {
            headerContainer = listHeader.findViewById(R.id.container);
        }
        if (titleText == null) {
            titleText = (TextView) listHeader.findViewById(R.id.title);
        }
        if (descText == null) {
            descText = (TextView) listHeader.findViewById(R.id.desc);
        }
        titleText.setText(getString(R.string.title_cities));
        cityList.addHeaderView(listHeader);
        cityList.setOnScrollListener(this);
        if (elevationView == null)
            elevationView = findViewById(R.id.elevation_view);
        if (elevationHeaderView == null)
            elevationHeaderView = listHeader.findViewById(R.id.
                    elevation_view_header);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At 10 or more stored locations a toast is shown instead of the dialog.
                if (Prefs.getPrefInt("location_count") < 10) {
                    if (addCityDialog == null) {
                        addCityDialog = new LocationDialog(CityListActivity.this, false);
                    }
                    addCityDialog.setCanceledOnTouchOutside(false);
                    // Cancel clears item_added before the dismiss that follows it, so a cancelled
                    // dialog reloads only when open_provider is set.
                    addCityDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public final void onCancel(DialogInterface dialoginterface) {
                            Prefs.setPrefBoolean("item_added", false);
                            dialoginterface.dismiss();
                        }
                    });
                    addCityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        public final void onDismiss(DialogInterface dialoginterface) {
                            // Each flag is cleared before it is acted on, so a later dismiss
                            // neither repeats the reload nor reopens settings. open_provider comes
                            // from the failed add's question, when item_added is false.
                            if (Prefs.getPrefBoolean("item_added", false) || Prefs.getPrefBoolean("open_provider", false)) {
                                Prefs.setPrefBoolean("item_added", false);
                                reloadCities();
                                if (Prefs.getPrefBoolean("open_provider", false)) {
                                    Prefs.setPrefBoolean("open_provider", false);
                                    showProgress(AppUtils.RefreshState.WAIT);
                                    final Intent openPrefs = new Intent(CityListActivity.this, AppPreferences.class);
                                    uiHandler.post(new Runnable() {

                                        public void run() {
                                            // The request code is also put in an extra, so the
                                            // settings screen can tell it was opened for the
                                            // provider choice.
                                            openPrefs.putExtra("requestCode", WEATHER_PROVIDER_CODE);
                                            startActivityForResult(openPrefs, WEATHER_PROVIDER_CODE);
                                            try {
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    if (!CityListActivity.this.isFinishing())
                        addCityDialog.show();
                } else {
                    Toast.makeText(CityListActivity.this, getString(
                            R.string.maximumLocationMsg), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The starting shadow follows the header shadow's current visibility; onScroll sets it
        // again from the first visible row after that.
        try {
            if (elevationView != null && elevationHeaderView != null) {
                if (elevationHeaderView.getVisibility() == View.VISIBLE) {
                    elevationView.setVisibility(View.GONE);
                    elevationHeaderView.setVisibility(View.VISIBLE);
                } else {
                    elevationView.setVisibility(View.VISIBLE);
                    elevationHeaderView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
        }
        setSupportActionBar(toolbar);
        // The action bar is the toolbar just set, so these calls assume R.id.tool_bar exists in
        // both layouts.
        getSupportActionBar().setTitle(getString(R.string.title_cities));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        headerText.setText(getString(R.string.title_cities));
        // Drawer item titles are set from string resources when the screen is created.
        navigationView.getMenu().findItem(R.id.menu_home).setTitle(getString(
                R.string.option_menu_home));
        navigationView.getMenu().findItem(R.id.menu_weather).setTitle(
                getString(R.string.weather));
        navigationView.getMenu().findItem(R.id.menu_faq).setTitle(
                getString(R.string.faq));
        navigationView.getMenu().findItem(R.id.menu_settings).setTitle(getString(
                R.string.option_menu_setting));
        navigationView.getMenu().findItem(R.id.menu_about).setTitle(getString(
                R.string.title_about_cat));
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes 200 ms after any selection, including items not handled below.
                uiHandler.postDelayed(new Runnable() {

                    public void run() {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }, 200);
                switch (menuItem.getItemId()) {
                    case R.id.menu_home:
                        uiHandler.post(new Runnable() {

                            public void run() {
                                // NEW_TASK with CLEAR_TASK clears the current task so HomeActivity
                                // becomes its root; this activity then finishes.
                                final Intent openMain = new Intent(CityListActivity.this, HomeActivity.class);
                                openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CityListActivity.this.startActivity(openMain);
                                finish();
                            }
                        });
                        return true;
                    case R.id.menu_weather:
                        openWeather();
                        return true;
                    case R.id.menu_faq:
                        // The FAQ page opens through ACTION_VIEW in whichever app handles the
                        // link.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://www.appmaker.example/weather/faq")));
                        return true;
                    case R.id.menu_settings:
                        showProgress(AppUtils.RefreshState.WAIT);
                        final Intent openPrefs = new Intent(CityListActivity.this, AppPreferences.class);
                        openPrefs.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        openPrefs.putExtra("fromHome", true);
                        uiHandler.post(new Runnable() {

                            public void run() {
                                startActivityForResult(openPrefs, SETTING_CODE);
                                try {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        return true;
                    case R.id.menu_about:
                        showProgress(AppUtils.RefreshState.WAIT);
                        final Intent about = new Intent(CityListActivity.this, AboutActivity.class);
                        about.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        about.putExtra("fromHome", true);
                        uiHandler.post(new Runnable() {

                            public void run() {
                                startActivity(about);
                                try {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        return true;
                }
                // Unhandled ids return false, so that item is not shown as selected.
                return false;
            }
        });
        // First fill of the list, after the header and every listener are in place.
        reloadCities();
        try {
            // TIME_TICK arrives once a minute and only to receivers registered in code. Each
            // broadcast rebuilds the list, and errors from the rebuild or the registration are
            // ignored.
            if (timeTickReceiver == null) {
                timeTickReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            reloadCities();
                        } catch (Exception e) {
                        }
                    }
                };
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.TIME_TICK");
            filter.addAction("android.intent.action.TIME_SET");
            filter.addAction("android.intent.action.TIMEZONE_CHANGED");
            registerReceiver(timeTickReceiver, filter);
        } catch (Exception e) {
        }
        // Ads are set up last, after the layout and list are ready.
        super.setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item gets a localized title; add, refresh, share, delete and widget settings are
        // then hidden, while the timezone item is not hidden here.
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.menu_refresh).setTitle(getString(R.string.option_menu_update));
        menu.findItem(R.id.menu_share).setTitle(getString(R.string.share));
        menu.findItem(R.id.menu_delete).setTitle(getString(R.string.option_menu_delete));
        menu.findItem(R.id.menu_widgetSettings).setTitle(getString(
                R.string.title_widget_settings_cat));
        menu.findItem(R.id.menu_add).setTitle(getString(R.string.option_menu_add));
        menu.findItem(R.id.menu_timezone).setTitle(getString(R.string.timezone_offset));
        menu.findItem(R.id.menu_add).setVisible(false);
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_share).setVisible(false);
        menu.findItem(R.id.menu_delete).setVisible(false);
        menu.findItem(R.id.menu_widgetSettings).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered in its own try so a failure there does not skip the dialog
        // dismissals. super.onDestroy runs in finally even if a step throws.
        try {
            super.destroyAds();
            try {
                if (timeTickReceiver != null) {
                    unregisterReceiver(timeTickReceiver);
                }
            } catch (Exception e) {
            }
            if (addCityDialog != null && addCityDialog.isShowing())
                addCityDialog.dismiss();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            System.gc();
        } catch (Exception e) {
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On API 16 or lower on LGE devices the menu key is handled here: key-down is consumed,
        // and key-up opens the options menu directly.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16) {
            if (Build.MANUFACTURER.compareTo("LGE") == 0) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16) {
            if (Build.MANUFACTURER.compareTo("LGE") == 0) {
                openOptionsMenu();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home button, enabled as up in onCreate, opens the drawer instead of navigating
            // up.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // The inherited refreshEnabled flag is cleared before pausing.
        refreshEnabled = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so storage changes made while another screen was in
        // front show up here.
        reloadCities();
        super.resumeAds();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The threshold is 16 dp in pixels, 16 * densityDpi / 160: at 480 dpi it is 48 px. While
        // row 0 is first and its top is no more than 48 px above the list, setHomeUpVisible(true)
        // hides the toolbar title, since the header shows it; otherwise the title is shown.
        if (view != null && view.getChildCount() > 0) {
            boolean firstItemVisible = firstVisibleItem == 0;
            boolean topOfFirstItemVisible = view.getChildAt(0).getTop() >= -(int)
                    (16 * (getResources().getDisplayMetrics().densityDpi / 160f));
            if (!firstItemVisible || !topOfFirstItemVisible) {
                setHomeUpVisible(false);
            } else {
                setHomeUpVisible(true);
            }
        } else {
            setHomeUpVisible(false);
        }
        if (elevationView != null && elevationHeaderView != null) {
            // The header shadow shows while list position 0 is first on screen, and the toolbar
            // shadow takes over once it scrolls away.
            if (firstVisibleItem == 0) {
                elevationView.setVisibility(View.GONE);
                elevationHeaderView.setVisibility(View.VISIBLE);
            } else {
                elevationView.setVisibility(View.VISIBLE);
                elevationHeaderView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Left empty; only onScroll is used from the scroll listener interface.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // If the add dialog is showing, dismissing it runs its dismiss listener, which can still
        // reload the list or open settings when the item_added or open_provider flag is set.
        if (addCityDialog != null)
            addCityDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
