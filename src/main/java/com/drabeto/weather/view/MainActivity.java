package com.drabeto.weather.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppRater;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BannerAdActivity;
import com.drabeto.weather.controller.DataHelper;
import com.drabeto.weather.controller.ForecastPagerAdapter;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TaskExecutor;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import java.io.File;
import java.io.FileOutputStream;

import lecho.lib.hellocharts.view.hack.HackyViewPager;

/**
 * Weather of the saved cities: one pager page per city, the view type (current, daily, hourly,
 * moon) picked in the drawer. Opened with the extras locationIndex (the city to show, -1 for
 * none) and fromHome.
 */
public class MainActivity extends BannerAdActivity {
    ForecastPagerAdapter pagerAdapter;
    Handler uiHandler = new Handler();
    ImageView globeIcon;
    ProgressDialog progressDialog;
    SwipeRefreshLayout swipeRefresh;
    String[] weatherTypes;
    TextView headerText;
    HackyViewPager pager;
    SlidingTabLayout tabs;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    private DrawerLayout.DrawerListener drawerListener;
    private BroadcastReceiver updateFinishedReceiver;
    boolean pendingRefresh = false;
    int selectedTabIndex = 0;
    Prefs prefs;

    /**
     * Rebuilds the pager for the view type stored in current_spin_index and shows the city at
     * page, when there is one.
     */
    private void setupPager(final int viewType, final int page) {
        uiHandler.post(new Runnable() {
            public final void run() {
                try {
                    // A new adapter rereads the saved cities, so added or deleted cities show.
                    pagerAdapter = new ForecastPagerAdapter(getSupportFragmentManager(), false);
                    pager.setAdapter(pagerAdapter);
                    if (page >= 0 && page < pagerAdapter.getCount()) {
                        pager.setCurrentItem(page, false);
                    }

                    if (Prefs.getTheme().equals("light")) {
                        tabs.setTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_gray_blue));
                        tabs.setSelectedTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_white));
                        tabs.setSelectedIndicatorColors(new int[]{ContextCompat.getColor(getBaseContext(), R.color.color_light_orange)});
                    } else {
                        tabs.setTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_gray));
                        tabs.setSelectedTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_yello));
                        tabs.setSelectedIndicatorColors(new int[]{ContextCompat.getColor(getBaseContext(), R.color.color_yello)});
                    }

                    tabs.setTabPaddingVertical((int) getResources().getDimension(R.dimen.tab_padding_vertical));
                    tabs.setTabPaddingHorizontal((int) getResources().getDimension(R.dimen.tab_padding_hroizontal));
                    tabs.setTabTextSize((int) getResources().getDimension(R.dimen.tab_text_size));
                    tabs.setDistributeEvenly(false);
                    tabs.setViewPager(pager);

                    // Types 0 and 3 show the globe icon, and types 1 and 2 hide it.
                    switch (viewType) {
                        case 0:
                            globeIcon.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            globeIcon.setVisibility(View.GONE);
                            break;
                        case 2:
                            globeIcon.setVisibility(View.GONE);
                            break;
                        case 3:
                            globeIcon.setVisibility(View.VISIBLE);
                            break;
                    }

                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            progressDialog.dismiss();
                        }
                    });

                    switch (Prefs.getPrefInt("current_spin_index")) {
                        case 0:
                            navigationView.getMenu().findItem(R.id.menu_5day).setChecked(true);
                            break;
                        case 1:
                            navigationView.getMenu().findItem(R.id.menu_daily).setChecked(true);
                            break;
                        case 2:
                            navigationView.getMenu().findItem(R.id.menu_hourly).setChecked(true);
                            break;
                        case 3:
                            navigationView.getMenu().findItem(R.id.menu_moon).setChecked(true);
                            break;
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Rebuilds the pager and stays on the city shown now.
     */
    final void reloadPager() {
        setupPager(Prefs.getPrefInt("current_spin_index"), pager.getCurrentItem());
    }

    /**
     * Asks for a fresh download of the city shown, through the app's update receiver (with no
     * saved city and my location on: the location lookup for city 0). The finished broadcast
     * stops the spinner and reloads the pager.
     */
    final void startRefresh() {
        // The hint is the reason when no download can be made now.
        String hint = NetworkStatus.getNetworkHint();
        boolean haveCities = pagerAdapter != null && pagerAdapter.getCount() > 0;
        if (hint != null || (!haveCities && !Prefs.shouldGetMyLocation())) {
            swipeRefresh.setRefreshing(false);
            if (hint != null) Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
            return;
        }
        swipeRefresh.setRefreshing(true);
        Intent intent = new Intent(AppUtils.enforceServiceUpdateAction);
        intent.putExtra("locationIndex", haveCities ? pager.getCurrentItem() : -1);
        sendBroadcast(intent);
    }

    /**
     * Acts on the flags other screens leave for this one.
     */
    final void applyPendingChanges() {
        if (Prefs.getPrefBoolean("theme_changed", false) || Prefs.getPrefBoolean("lang_changed", false)) {
            Prefs.setPrefBoolean("theme_changed", false);
            Prefs.setPrefBoolean("lang_changed", false);
            recreate();
            return;
        }
        // Settings turned my location on, or a city went back to its automatic time zone: both need
        // a fresh download.
        boolean refresh = false;
        if (Prefs.getPrefString("auto_loc_request", "false").equals("true")) {
            Prefs.setPrefString("auto_loc_request", "false");
            refresh = true;
        }
        if (Prefs.getPrefBoolean("timezone_changed", false)) {
            Prefs.setPrefBoolean("timezone_changed", false);
            refresh = true;
        }
        // A city was added or removed elsewhere, or units changed: the pages are built again.
        boolean reload = false;
        if (Prefs.getPrefBoolean("new_location", false)) {
            Prefs.setPrefBoolean("new_location", false);
            reload = true;
        }
        if (Prefs.getPrefString("preferences_Changes", "false").equals("true")) {
            Prefs.setPrefString("preferences_Changes", "false");
            reload = true;
        }
        if (refresh) {
            startRefresh();
        } else if (reload) {
            reloadPager();
        }
    }

    final void showProgress(AppUtils.RefreshState refreshState) {
        try {
            if (refreshState == AppUtils.RefreshState.SEARCH)
                progressDialog.setMessage(getString(R.string.strOnSearching));
            else if (refreshState == AppUtils.RefreshState.UPDATE)
                progressDialog.setMessage(getString(R.string.strOnUpdating));
            else if (refreshState == AppUtils.RefreshState.WAIT)
                progressDialog.setMessage(getString(R.string.strFetchingData));
            if (!progressDialog.isShowing() && !isFinishing())
                progressDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (prefs == null) prefs = Prefs.getInstance();

        // The theme is set before setContentView so the inflated layout picks up its attributes.
        if (Prefs.getTheme().equals("light")) {
            setTheme(R.style.AppTheme);
            getWindow().setBackgroundDrawableResource(R.drawable.light_background);
            setContentView(R.layout.activity_main);
        } else {
            setTheme(R.style.AppDarkTheme);
            // Values 0–4 choose the dark background. Any other value sets no background here.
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
                    // custom background image; falls back to the default one if it cannot be loaded
                    if (!Prefs.getPrefString("custom_background", "").equals("")) {
                        Drawable drawable = Drawable.createFromPath(Prefs.getPrefString("custom_background", ""));
                        if (drawable != null) {
                            getWindow().setBackgroundDrawable(drawable);
                            break;
                        }
                    }
                    getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
                    break;
            }

            setContentView(R.layout.activity_main_dark);
        }
        setTitle("");

        if (pager == null) pager = (HackyViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(3);
        if (drawerLayout == null) drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (navigationView == null) navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (headerText == null) headerText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.header_text);
        if (tabs == null) tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        if (globeIcon == null) globeIcon = (ImageView) findViewById(R.id.globe_icon);
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        if (swipeRefresh == null) swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public final void onRefresh() {
                startRefresh();
            }
        });
        if (toolbar == null) toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        weatherTypes = getResources().getStringArray(R.array.weatherTypes);
        selectedTabIndex = Prefs.getPrefInt("current_spin_index");
        if (selectedTabIndex < weatherTypes.length) {
            getSupportActionBar().setTitle(weatherTypes[selectedTabIndex]);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        headerText.setText(getString(R.string.weather));

        navigationView.getMenu().findItem(R.id.menu_5day).setTitle(weatherTypes[0]);
        navigationView.getMenu().findItem(R.id.menu_daily).setTitle(weatherTypes[1]);
        navigationView.getMenu().findItem(R.id.menu_hourly).setTitle(weatherTypes[2]);
        navigationView.getMenu().findItem(R.id.menu_moon).setTitle(weatherTypes[3]);
        navigationView.getMenu().findItem(R.id.menu_about).setTitle(getString(R.string.title_about_cat));
        navigationView.getMenu().findItem(R.id.menu_faq).setTitle(getString(R.string.faq));
        navigationView.getMenu().findItem(R.id.menu_settings).setTitle(getString(R.string.option_menu_setting));
        navigationView.getMenu().findItem(R.id.menu_home).setTitle(getString(R.string.option_menu_home));

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    public final boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_5day:
                                selectType(0);
                                break;
                            case R.id.menu_daily:
                                selectType(1);
                                break;
                            case R.id.menu_hourly:
                                selectType(2);
                                break;
                            case R.id.menu_moon:
                                selectType(3);
                                break;
                            case R.id.menu_about:
                                final Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("fromHome", true);
                                uiHandler.post(new Runnable() {
                                    public final void run() {
                                        startActivity(intent);
                                    }
                                });
                                break;
                            case R.id.menu_faq:
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-help.example/weather/faq")));
                                break;
                            case R.id.menu_settings:
                                // fromWeather tells the settings screen it was opened from here.
                                final Intent settings = new Intent(MainActivity.this, AppPreferences.class);
                                settings.putExtra("fromWeather", true);
                                uiHandler.post(new Runnable() {
                                    public final void run() {
                                        startActivityForResult(settings, 22);
                                    }
                                });
                                break;
                            case R.id.menu_home:
                                final Intent home = new Intent(MainActivity.this, HomeActivity.class);
                                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                uiHandler.post(new Runnable() {
                                    public final void run() {
                                        startActivity(home);
                                        finish();
                                    }
                                });
                                break;
                        }

                        // The close reaches onDrawerClosed, which applies any pending type change.
                        uiHandler.post(new Runnable() {
                            public final void run() {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                        });

                        return true;
                    }
                });

        if (drawerListener == null) {
            drawerListener = new DrawerLayout.DrawerListener() {
                public final void onDrawerClosed(View view) {
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        setupPager(selectedTabIndex, pager.getCurrentItem());
                    }
                }

                public final void onDrawerOpened(View view) {
                }

                public final void onDrawerSlide(View view, float slideOffset) {
                }

                public final void onDrawerStateChanged(int newState) {
                }
            };
        }
        drawerLayout.addDrawerListener(drawerListener);

        if (updateFinishedReceiver == null) {
            updateFinishedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    swipeRefresh.setRefreshing(false);
                    reloadPager();
                }
            };
        }
        registerReceiver(updateFinishedReceiver, new IntentFilter(AppUtils.appUpdateFinishedAction));

        // Flags met at start are already applied by building the screen afresh.
        Prefs.setPrefBoolean("new_location", false);
        Prefs.setPrefString("preferences_Changes", "false");
        Prefs.setPrefBoolean("theme_changed", false);
        Prefs.setPrefBoolean("lang_changed", false);
        setupPager(selectedTabIndex, getIntent().getIntExtra("locationIndex", -1));
        // Opened with no saved city while my location is on (the city list's "detect my
        // location"): the lookup starts here.
        if (Prefs.getPrefInt("location_count") == 0 && Prefs.shouldGetMyLocation()) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    startRefresh();
                }
            });
        }

        super.setupAds();
        new AppRater().appLaunched(this);
    }

    /**
     * Picks the view type that the pages show once the drawer has closed.
     */
    final void selectType(int type) {
        selectedTabIndex = type;
        Prefs.setPrefInt("current_spin_index", selectedTabIndex);
        getSupportActionBar().setTitle(weatherTypes[selectedTabIndex]);
        pendingRefresh = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Brought to the front by a city list, map or widget tap: show the city asked for.
        int index = intent.getIntExtra("locationIndex", -1);
        if (index >= 0) {
            setupPager(Prefs.getPrefInt("current_spin_index"), index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 22: back from the settings. A changed provider downloads every city again.
        if (requestCode == 22 && Prefs.getPrefBoolean("provider_changed", false)) {
            swipeRefresh.setRefreshing(true);
            new DataHelper().refreshAll();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.menu_refresh).setTitle(getString(R.string.option_menu_update));
        menu.findItem(R.id.menu_share).setTitle(getString(R.string.share));
        menu.findItem(R.id.menu_delete).setTitle(getString(R.string.option_menu_delete));
        menu.findItem(R.id.menu_widgetSettings).setTitle(getString(R.string.title_widget_settings_cat));
        menu.findItem(R.id.menu_add).setTitle(getString(R.string.option_menu_add));
        menu.findItem(R.id.menu_timezone).setTitle(getString(R.string.timezone_offset));

        // The cities shown here are saved already.
        menu.findItem(R.id.menu_add).setVisible(false);
        // Hidden in menu.xml: only this screen handles the time zone item.
        menu.findItem(R.id.menu_timezone).setVisible(true);

        return true;
    }

    public void onDestroy() {
        try {
            super.destroyAds();
            if (updateFinishedReceiver != null) {
                unregisterReceiver(updateFinishedReceiver);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            super.onDestroy();
        }
    }

    // Menu key (82) on LGE devices up to API 16 opens the options menu on key up
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0) || super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_MENU || Build.VERSION.SDK_INT > 16 || Build.MANUFACTURER.compareTo("LGE") != 0) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        openOptionsMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_refresh:
                startRefresh();
                return true;
            case R.id.menu_share:
                new TaskExecutor().executeTask(new ShareScreenshotTask(), new Integer[0]);
                return true;
            case R.id.menu_delete:
                deleteCurrentCity();
                return true;
            case R.id.menu_widgetSettings:
                startActivity(new Intent(this, AppWidgetPreferences.class));
                return true;
            case R.id.menu_timezone:
                final CityWeather city = pagerAdapter == null ? null : pagerAdapter.getLocation(pager.getCurrentItem());
                if (city != null) {
                    TimezoneDialog dialog = new TimezoneDialog(this, city);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public final void onDismiss(DialogInterface dialogInterface) {
                            // The clocks follow the new offset; back to automatic downloads it.
                            reloadPager();
                            applyPendingChanges();
                        }
                    });
                    dialog.show();
                }
                return true;
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Deletes the city shown after a confirmation. The first city cannot be deleted.
     */
    final void deleteCurrentCity() {
        if (pagerAdapter == null || pagerAdapter.getCount() == 0) return;
        final int position = pager.getCurrentItem();
        if (position == 0) {
            Toast.makeText(this, getString(R.string.defaultLocationDelete), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirmDelete)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        WeatherRepository.deleteLocation(pagerAdapter.getLocation(position));
                        AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
                        setupPager(Prefs.getPrefInt("current_spin_index"), position - 1);
                    }
                });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        if (!isFinishing()) builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshEnabled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        super.resumeAds();
        applyPendingChanges();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Captures the current window as a bitmap, saves it as a JPEG in app-private storage, and
     * offers it through a share chooser.
     */
    final class ShareScreenshotTask extends AsyncTask<Integer, Void, Boolean> {
        private Bitmap screenshot;

        private ShareScreenshotTask() {
        }

        private Boolean saveAndShare() {
            try {
                String fileName = System.currentTimeMillis() + ".jpeg";
                FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);

                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();

                File file = getFileStreamPath(fileName);

                // Offered through the app's FileProvider: other apps can't read private files, and
                // the media store takes no file paths from apps.
                Uri insert = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", file);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.weather));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.weather));
                intent.putExtra(Intent.EXTRA_STREAM, insert);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));

                return Boolean.TRUE;
            } catch (Exception e) {
                return Boolean.FALSE;
            } finally {
                if (screenshot != null) {
                    screenshot.recycle();
                    screenshot = null;
                }
            }
        }

        protected final Boolean doInBackground(Integer... params) {
            return saveAndShare();
        }

        protected final void onPostExecute(Boolean result) {
            getWindow().getDecorView().setDrawingCacheEnabled(false);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }

        protected final void onPreExecute() {
            showProgress(AppUtils.RefreshState.WAIT);
            getWindow().getDecorView().setDrawingCacheEnabled(true);
            // The drawing cache has to be enabled first or no bitmap is produced.
            screenshot = getWindow().getDecorView().getDrawingCache();
        }
    }
}
