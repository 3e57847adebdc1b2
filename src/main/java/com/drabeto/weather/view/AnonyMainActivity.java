/*
 * Runs a weather screen whose navigation drawer switches among four forecast types shown in a
 * tabbed view pager, and whose options menu shares a screenshot or imports a stored location.
 * onCreate picks the light or dark theme and window background, binds the views, wires the drawer
 * menu and then calls setupPager. setupPager rebuilds the adapter, styles the tabs and checks the
 * matching drawer item. A drawer choice only stores its index in Prefs and sets pendingRefresh,
 * and the pager is rebuilt when the drawer closes. The two AsyncTasks share progressDialog with
 * showProgress and dismiss it when they finish.
 */
package com.drabeto.weather.view;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BannerAdActivity;
import com.drabeto.weather.controller.ControllerHolder;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TaskExecutor;
import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherPagerAdapter;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import lecho.lib.hellocharts.view.hack.HackyViewPager;

/**
 * Extends BannerAdActivity; its setupAds, resumeAds and destroyAds are called from onCreate,
 * onResume and onDestroy.
 */
public class AnonyMainActivity extends BannerAdActivity {
    WeatherPagerAdapter pagerAdapter;
    /**
     * Created with the activity instance, which Android constructs on the main thread, so every
     * Runnable posted here runs on the UI thread after the current callback returns.
     */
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
    /**
     * Set by each of the four forecast drawer items and never cleared in this class, so once a
     * forecast type has been chosen, every later drawer close rebuilds the pager.
     */
    boolean pendingRefresh = false;
    /**
     * Forecast index from 0 to 3 chosen in the drawer; onDrawerClosed passes it to setupPager.
     */
    int selectedTabIndex = 0;
    private ControllerHolder locationHolder;
    Prefs prefs;

    /**
     * Rebuilds the pager with a new WeatherPagerAdapter and reapplies the tab styling, which is
     * how a new forecast choice takes effect. pascalName is a forecast index from 0 to 3 and only
     * decides whether the globe icon shows.
     */
    private void setupPager(final int pascalName) {
        // Posted to uiHandler, which is created with the activity and so runs on the main thread
        // after the current callback. Any exception inside is swallowed, so tab styling or menu
        // checks can be left partly applied.
        uiHandler.post(new Runnable() {
            public final void run() {
                try {
                    // The adapter set here replaces whichever one the pager held before, including
                    // the one onCreate made.
                    pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), false);
                    pager.setAdapter(pagerAdapter);

                    // Tab colours follow the theme chosen in onCreate: gray-blue text with a white
                    // selection and an orange indicator on light, and gray text with a yellow
                    // selection and indicator on dark.
                    if (Prefs.getTheme().equals("light")) {
                        tabs.setTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_gray_blue));
                        tabs.setSelectedTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_white));
                        tabs.setSelectedIndicatorColors(new int[]{ContextCompat.getColor(getBaseContext(), R.color.color_light_orange)});
                    } else {
                        tabs.setTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_gray));
                        tabs.setSelectedTabTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_yello));
                        tabs.setSelectedIndicatorColors(new int[]{ContextCompat.getColor(getBaseContext(), R.color.color_yello)});
                    }

                    // getDimension returns pixels as a float and the cast truncates, so 12.6
                    // pixels becomes 12.
                    tabs.setTabPaddingVertical((int) getResources().getDimension(R.dimen.tab_padding_vertical));
                    tabs.setTabPaddingHorizontal((int) getResources().getDimension(R.dimen.tab_padding_hroizontal));
                    tabs.setTabTextSize((int) getResources().getDimension(R.dimen.tab_text_size));
                    tabs.setDistributeEvenly(false);
                    tabs.setViewPager(pager);

                    // Indices 0 and 3 show the globe icon and 1 and 2 hide it; any other value
                    // leaves its visibility as it was.
                    switch (pascalName) {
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

                    // Touching outside cannot cancel the dialog, so only the back key does, and
                    // cancelling just dismisses it.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            progressDialog.dismiss();
                        }
                    });

                    // The check mark follows the stored index, not pascalName; after a drawer
                    // choice both hold the same value because the listener stores it first. An
                    // index outside 0 to 3 checks no item.
                    switch (Prefs.getPrefInt("current_anony_spin_index")) {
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
     * Sets the dialog text for SEARCH, UPDATE or WAIT; any other state keeps the previous message.
     * The dialog is shown only if it is not already up, so repeated calls just change the text.
     */
    final void showProgress(AppUtils.RefreshState refreshState) {
        try {
            if (refreshState == AppUtils.RefreshState.SEARCH)
                progressDialog.setMessage(getString(R.string.strOnSearching));
            else if (refreshState == AppUtils.RefreshState.UPDATE)
                progressDialog.setMessage(getString(R.string.strOnUpdating));
            else if (refreshState == AppUtils.RefreshState.WAIT)
                progressDialog.setMessage(getString(R.string.strFetchingData));
            if (!progressDialog.isShowing())
                progressDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only a press with the drawer closed reaches
        // the default behaviour.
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

        // setTheme comes before setContentView because a theme only applies to views inflated
        // after it is set; each theme has its own layout.
        if (Prefs.getTheme().equals("light")) {
            setTheme(R.style.AppTheme);
            getWindow().setBackgroundDrawableResource(R.drawable.light_background);
            setContentView(R.layout.activity_main);
        } else {
            setTheme(R.style.AppDarkTheme);
            // A dark_background value of 0 to 3 picks a bundled image and 4 picks a user image;
            // any other value leaves the theme's own window background.
            int bgIndex = Prefs.getPrefInt("dark_background");
            switch (bgIndex) {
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

        // On a new instance each field is still null, so these guards all run; the adapter made
        // here is replaced when setupPager runs.
        if (pagerAdapter == null) pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), false);
        if (pager == null) pager = (HackyViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one in memory instead of recreating
        // them on swipe.
        pager.setOffscreenPageLimit(3);
        if (drawerLayout == null) drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (navigationView == null) navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The header text sits in the navigation header view at index 0, not in the activity
        // layout, so it is looked up there.
        if (headerText == null) headerText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.header_text);
        if (tabs == null) tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        if (globeIcon == null) globeIcon = (ImageView) findViewById(R.id.globe_icon);
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        if (locationHolder == null) locationHolder = new ControllerHolder();
        if (swipeRefresh == null) swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Pull-to-refresh is off from the start and is turned off again on each forecast change.
        swipeRefresh.setEnabled(false);
        if (toolbar == null) toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        weatherTypes = getResources().getStringArray(R.array.weatherTypes);
        // Guards the title lookup against a stored index past the array end; the titles below
        // still index 0 to 3 directly, so R.array.weatherTypes needs at least four entries.
        if (Prefs.getPrefInt("current_anony_spin_index") < weatherTypes.length) {
            getSupportActionBar().setTitle(weatherTypes[Prefs.getPrefInt("current_anony_spin_index")]);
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
        // Settings and home are hidden, leaving the four forecast types plus about and FAQ in the
        // drawer.
        navigationView.getMenu().findItem(R.id.menu_settings).setVisible(false);
        navigationView.getMenu().findItem(R.id.menu_home).setVisible(false);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // Returning true marks the tapped item as selected. Forecast items only store
                    // the choice, and the pager is rebuilt in onDrawerClosed once the drawer has
                    // closed.
                    public final boolean onNavigationItemSelected(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_5day:
                                // For example, tapping the hourly item stores 2 under
                                // current_anony_spin_index, shows weatherTypes[2] as the title and
                                // marks a rebuild as pending.
                                selectedTabIndex = 0;
                                Prefs.setPrefInt("current_anony_spin_index", selectedTabIndex);
                                getSupportActionBar().setTitle(weatherTypes[selectedTabIndex]);
                                pendingRefresh = true;
                                swipeRefresh.setEnabled(false);
                                break;
                            case R.id.menu_daily:
                                selectedTabIndex = 1;
                                Prefs.setPrefInt("current_anony_spin_index", selectedTabIndex);
                                getSupportActionBar().setTitle(weatherTypes[selectedTabIndex]);
                                pendingRefresh = true;
                                swipeRefresh.setEnabled(false);
                                break;
                            case R.id.menu_hourly:
                                selectedTabIndex = 2;
                                Prefs.setPrefInt("current_anony_spin_index", selectedTabIndex);
                                getSupportActionBar().setTitle(weatherTypes[selectedTabIndex]);
                                pendingRefresh = true;
                                swipeRefresh.setEnabled(false);
                                break;
                            case R.id.menu_moon:
                                selectedTabIndex = 3;
                                Prefs.setPrefInt("current_anony_spin_index", selectedTabIndex);
                                getSupportActionBar().setTitle(weatherTypes[selectedTabIndex]);
                                pendingRefresh = true;
                                swipeRefresh.setEnabled(false);
                                break;
                            case R.id.menu_about:
                                final AnonyMainActivity activity = AnonyMainActivity.this;
                                // The progress dialog shows at once, while the start of
                                // AboutActivity and the dismiss are posted together and run after
                                // this callback returns. REORDER_TO_FRONT brings an existing
                                // AboutActivity in the task forward instead of stacking a new one.
                                showProgress(AppUtils.RefreshState.WAIT);
                                final Intent intent = new Intent(activity, AboutActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("fromHome", true);
                                activity.uiHandler.post(new Runnable() {
                                    public final void run() {
                                        activity.startActivity(intent);
                                        try {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                                break;
                            case R.id.menu_faq:
                                // Opens the FAQ page in whichever app handles a web view intent.
                                final Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-help.example/weather/faq"));
                                startActivity(intent1);
                                break;
                        }

                        // Closing is posted rather than done inline, so it runs after the
                        // selection callback finishes; the close then fires onDrawerClosed.
                        uiHandler.post(new Runnable() {
                            public final void run() {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                        });

                        return true;
                    }
                });

        // Only onDrawerClosed does work: it rebuilds the pager for selectedTabIndex when a
        // forecast choice is pending.
        if (drawerListener == null) {
            drawerListener = new DrawerLayout.DrawerListener() {
                public final void onDrawerClosed(View view) {
                    if (pendingRefresh) {
                        setupPager(selectedTabIndex);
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

        drawerLayout.setDrawerListener(drawerListener);
        // The stored index is overwritten with 0 before the pager is built, so every creation
        // starts on the first forecast type. The title is set again so it matches this reset.
        Prefs.setPrefInt("current_anony_spin_index", 0);
        getSupportActionBar().setTitle(weatherTypes[0]);
        setupPager(Prefs.getPrefInt("current_anony_spin_index"));

        // Ads are set up after setContentView, once the layout is in place.
        super.setupAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Of the six items titled here, delete, refresh and widget settings are hidden, leaving
        // share, add and timezone. Timezone has no case in onOptionsItemSelected and goes to the
        // superclass.
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.menu_refresh).setTitle(getString(R.string.option_menu_update));
        menu.findItem(R.id.menu_share).setTitle(getString(R.string.share));
        menu.findItem(R.id.menu_delete).setTitle(getString(R.string.option_menu_delete));
        menu.findItem(R.id.menu_widgetSettings).setTitle(getString(R.string.title_widget_settings_cat));
        menu.findItem(R.id.menu_add).setTitle(getString(R.string.option_menu_add));
        menu.findItem(R.id.menu_timezone).setTitle(getString(R.string.timezone_offset));

        //hide menu items
        menu.findItem(R.id.menu_delete).setVisible(false);
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_widgetSettings).setVisible(false);

        return true;
    }

    /**
     * Ad teardown and dialog dismissal are wrapped so that a failure in either is ignored, while
     * finally still calls super.onDestroy, which Android requires of every override.
     */
    public void onDestroy() {
        try {
            super.destroyAds();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            System.gc();
        } catch (Exception e) {
        } finally {
            super.onDestroy();
        }
    }

    // Menu key (82) on LGE devices up to API 16 opens the options menu on key up
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Consuming the menu key on key down for the same devices keeps the default handler from
        // acting on it, so onKeyUp alone opens the menu. Any other key, maker or version goes to
        // the superclass.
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
            case R.id.menu_share:
                // Both tasks run through TaskExecutor with an empty Integer array, because neither
                // doInBackground reads its arguments.
                new TaskExecutor().executeTask(new ShareScreenshotTask(), new Integer[0]);
                return true;
            case R.id.menu_add:
                // Ten stored locations is the limit: with location_count at 9 the import runs, and
                // at 10 or more a toast is shown instead.
                if (Prefs.getPrefInt("location_count") < 10) {
                    new TaskExecutor().executeTask(new AddLocationTask(), new Integer[0]);
                } else {
                    Toast.makeText(this, getString(R.string.maximumLocationMsg), Toast.LENGTH_LONG).show();
                }
                return true;
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The inherited refreshEnabled flag is cleared each time the activity pauses.
        refreshEnabled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        super.resumeAds();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A dialog still showing when the activity stops is dismissed here; the tasks check
        // isShowing before dismissing, so a task that finishes later finds it already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shares a screenshot of the whole window. onPreExecute grabs the decor view's drawing cache
     * on the UI thread, doInBackground writes it as a JPEG and starts a share chooser, and
     * onPostExecute turns the cache off and closes the dialog.
     */
    final class ShareScreenshotTask extends AsyncTask<Integer, Void, Boolean> {
        private Bitmap screenshot;

        private ShareScreenshotTask() {
        }

        private Boolean saveAndShare() {
            try {
                // The name is the current time in milliseconds plus .jpeg, so shares made in
                // different milliseconds write separate files in the app's private files
                // directory.
                String pascalName = System.currentTimeMillis() + ".jpeg";
                FileOutputStream openFileOutput = openFileOutput(pascalName, Context.MODE_PRIVATE);

                // Quality 90 on the JPEG scale of 0 to 100.
                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, openFileOutput);
                openFileOutput.flush();
                openFileOutput.close();

                // getFileStreamPath resolves the same name that openFileOutput wrote, giving the
                // File that the provider needs.
                File fileStreamPath = getFileStreamPath(pascalName);

                if (!pascalName.equals("")) {
                    // The file is private to the app, so the app's FileProvider (as My location
                    // shares its snapshot) gives the content URI the share intent carries; a media
                    // store row pointing at its path is refused by current Android.
                    Uri insert = FileProvider.getUriForFile(AnonyMainActivity.this, getPackageName() + ".provider", fileStreamPath);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.weather));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.weather));
                    intent.putExtra(Intent.EXTRA_STREAM, insert);
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                }

                return Boolean.TRUE;
            } catch (Exception e) {
                return Boolean.FALSE;
            } finally {
                // The bitmap is recycled and dropped whether the share succeeded or failed, before
                // onPostExecute runs.
                if (screenshot != null) {
                    screenshot.recycle();
                    screenshot = null;
                }
            }
        }

        protected final Boolean doInBackground(Integer... objArr) {
            return saveAndShare();
        }

        /**
         * result is not checked; the cache is turned off and the dialog closes the same way after
         * success or failure.
         */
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
            // The drawing cache is enabled before getDrawingCache is called, and this runs on the
            // UI thread, where view access is allowed.
            getWindow().getDecorView().setDrawingCacheEnabled(true);
            screenshot = getWindow().getDecorView().getDrawingCache();
        }
    }

    /**
     * Copies the location at index 0 of WeatherDatabase, with its daily and hourly forecasts, into
     * WeatherRepository, then opens MainActivity and finishes this activity.
     */
    final class AddLocationTask extends AsyncTask<Integer, Void, Boolean> {
        private AddLocationTask() {
        }

        private Boolean importLocation() {
            try {
                WeatherDatabase weatherDatabase = new WeatherDatabase();

                CityWeather locationByIndex = weatherDatabase.getLocationByIndex(0);
                // Forecasts are looked up by that location's id; if reading the location or its
                // forecasts throws, the outer catch returns false and MainActivity is not started.
                List<DailyForecast> dayForecasts = weatherDatabase.getDayForecasts(locationByIndex.id);
                List<HourlyForecast> hourForecasts = weatherDatabase.getHourForecasts(locationByIndex.id);
                new WeatherNotifier();

                try {
                    // createLocation returns the new location's id, which ties both forecast lists
                    // to the copied location.
                    long createLocation = WeatherRepository.createLocation(locationByIndex);

                    // A failure while writing to WeatherRepository is ignored, so new_location is
                    // still set and MainActivity still starts.
                    WeatherRepository.insertDayForecasts(dayForecasts, createLocation);
                    WeatherRepository.insertHourForecasts(hourForecasts, createLocation);
                } catch (Exception e) {
                }

                Prefs.setPrefBoolean("new_location", true);

                Intent intent = new Intent(AnonyMainActivity.this, MainActivity.class);
                intent.putExtra("fromHome", true);
                startActivity(intent);
                return Boolean.TRUE;
            } catch (Exception e0) {
                return Boolean.FALSE;
            }
        }

        protected final Boolean doInBackground(Integer... objArr) {
            return importLocation();
        }

        /**
         * finish runs whatever the result, so this screen closes even when the import failed.
         */
        protected final void onPostExecute(Boolean result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            finish();
        }

        protected final void onPreExecute() {
            showProgress(AppUtils.RefreshState.WAIT);
        }
    }
}
