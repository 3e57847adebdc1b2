/*
 * Presents the app's home screen, a set of tappable sections (weather, my location, cities, map,
 * about, settings) that each open their own screen. onCreate applies the light or dark theme and
 * background from Prefs, binds labels and click listeners, then sets up the toolbar, ads and the
 * privacy dialog helper. Each launch shows the shared progressDialog, posts startActivity to
 * uiHandler and dismisses the dialog afterwards. Map and my-location launches may first pass
 * through a confirmation prompt. The weather and settings screens are started for a result, and
 * onActivityResult then clears or acts on preference flags they set.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.BannerAdActivity;
import com.drabeto.weather.controller.DataHelper;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.PrivacyDialog;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TypefaceHelper;

public class HomeActivity extends BannerAdActivity {
    private Toolbar toolbar;
    private LinearLayout weatherLayout;
    private LinearLayout myLocationLayout;
    private LinearLayout citiesLayout;
    private LinearLayout mapLayout;
    private LinearLayout aboutLayout;
    private LinearLayout settingsLayout;
    private TextView weatherLabel;
    private TextView myLocationLabel;
    private TextView citiesLabel;
    private TextView mapLabel;
    private TextView aboutLabel;
    private TextView settingsLabel;
    private PrivacyDialog startupHelper;
    private Prefs prefs;
    /**
     * Root of the dark layout, looked up only in the dark branch of onCreate and passed to the
     * typeface helper; it stays null under the light theme.
     */
    private View topView = null;
    /**
     * Created in onCreate, so Runnables posted by the launch methods run on the UI thread after
     * the current click handling has returned.
     */
    Handler uiHandler;
    /**
     * One dialog shared by every launch. It is created in onCreate, so calling showProgress before
     * that throws inside its try block and the exception is swallowed.
     */
    ProgressDialog progressDialog;

    /**
     * Selects the message that showProgress puts on the dialog; the launches in this class pass
     * only WAIT.
     */
    enum ProgressType {
        SEARCH,
        UPDATE,
        WAIT
    }

    /**
     * Sets the message for the given type, then shows the dialog only if it is not already up and
     * the activity is not finishing, because showing a dialog on a window that is going away
     * fails. Any exception, such as one from a null dialog, is swallowed so a launch never stops
     * here.
     */
    final void showProgress(final ProgressType type) {
        try {
            if (type == ProgressType.SEARCH) {
                progressDialog.setMessage(getString(R.string.strOnSearching));
            } else if (type == ProgressType.UPDATE) {
                progressDialog.setMessage(getString(R.string.strOnUpdating));
            } else if (type == ProgressType.WAIT) {
                progressDialog.setMessage(getString(R.string.strFetchingData));
            }

            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The lint suppression covers inflating the checkbox layout with a null parent, as a dialog's
     * custom view has none.
     */
    @SuppressLint("InflateParams")
    final void showOpenMapPrompt(final boolean openMap) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View checkboxLayout = inflater.inflate(R.layout.alert_dialog_checkbox, null);
        final CheckBox skipCheckBox = (CheckBox) checkboxLayout.findViewById(R.id.skip);
        builder.setView(checkboxLayout);
        builder.setMessage(Html.fromHtml(getString(R.string.confirmOpenMap)));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Stores askBeforeOpenMap as the inverse of the checkbox, so a ticked box saves
                // false and an unticked one saves true, and only then opens the chosen screen.
                Prefs.commitPrefBoolean("askBeforeOpenMap", !skipCheckBox.isChecked());
                if (openMap) {
                    openWeatherMap();
                } else
                    openMyLocation();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // On No the preference is written only when the box is ticked, saving false. With
                // the box unticked the stored value stays as it was, and no screen is opened in
                // either case.
                if (skipCheckBox.isChecked())
                    if (skipCheckBox.isChecked())
                        Prefs.commitPrefBoolean("askBeforeOpenMap", false);
                    else
                        Prefs.commitPrefBoolean("askBeforeOpenMap", true);
            }
        });
        // The prompt is not shown once the activity is finishing, since showing it on a closing
        // window would fail.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing instance of the map screen forward instead of stacking a
     * new one, and the fromHome extra marks the launch as coming from this screen.
     */
    final void openWeatherMap() {
        showProgress(ProgressType.WAIT);
        final Intent intent = new Intent(this, WeatherMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("fromHome", true);
        // Posting lets the progress dialog appear before the launch runs. It is dismissed right
        // after startActivity returns, and errors from a dialog that is gone are ignored.
        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                startActivity(intent);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Same launch sequence as openWeatherMap, but it opens MyLocationActivity.
     */
    final void openMyLocation() {
        showProgress(ProgressType.WAIT);
        final Intent intent = new Intent(this, MyLocationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("fromHome", true);
        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                startActivity(intent);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 89: {
                // After the weather screen only the theme_changed flag is reset; nothing is
                // reapplied here.
                if (Prefs.getPrefBoolean("theme_changed", false)) {
                    Prefs.setPrefBoolean("theme_changed", false);
                }
                break;
            }
            case 22: {
                // A changed provider makes DataHelper refresh all data. The provider_changed flag
                // is not reset in this method, while the language and theme flags below are.
                if (Prefs.getPrefBoolean("provider_changed", false)) {
                    final DataHelper dataHelper = new DataHelper();
                    dataHelper.refreshAll();
                }
                if (Prefs.getPrefBoolean("lang_changed", false)) {
                    Prefs.setPrefBoolean("lang_changed", false);
                }
                if (Prefs.getPrefBoolean("theme_changed", false)) {
                    Prefs.setPrefBoolean("theme_changed", false);
                }
                break;
            }
        }
    }

    /**
     * NewApi is suppressed because setStatusBarColor needs API 21, which the SDK check below
     * guards.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (prefs == null) {
            prefs = Prefs.getInstance();
        }

        // The theme is set before setContentView so the inflated views take its style. The light
        // theme also has its own background, status bar color and layout.
        if (Prefs.getTheme().equals("light")) {
            setTheme(R.style.AppTheme);
            this.getWindow().setBackgroundDrawableResource(R.drawable.light_background);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
            }
            setContentView(R.layout.activity_home);
        } else {
            setTheme(R.style.AppDarkTheme);
            // dark_background selects the window background: 1 to 3 are built-in images, 4 is a
            // user image file and 0 the default. Any other value leaves the theme's own
            // background.
            switch (Prefs.getPrefInt("dark_background")) {
                case 1:
                    this.getWindow().setBackgroundDrawableResource(R.drawable.bg_s1);
                    break;
                case 2:
                    this.getWindow().setBackgroundDrawableResource(R.drawable.bg_s2);
                    break;
                case 3:
                    this.getWindow().setBackgroundDrawableResource(R.drawable.bg_s3);
                    break;
                case 4:
                    // The image at the stored path is used only when the path is non-empty and
                    // createFromPath decodes it. The break sits inside the success branch, so an
                    // empty path or failed decode falls through to case 0.
                    if (!Prefs.getPrefString("custom_background", "").equals("")) {
                        final Drawable drawable = Drawable.createFromPath(Prefs.getPrefString("custom_background", ""));
                        if (null != drawable) {
                            this.getWindow().setBackgroundDrawable(drawable);
                            break;
                        }
                    }
                    // no usable custom background: fall back to the default one
                case 0:
                    this.getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
                    break;
                default:
                    break;
            }

            setContentView(R.layout.activity_home_dark);
            if (topView == null) {
                topView = findViewById(R.id.TopView);
            }

            // Only the dark layout gets the Roboto-Light font, applied through TypefaceHelper from
            // TopView.
            TypefaceHelper.applyTypefaceToViews(this, topView, "Roboto-Light.ttf");
        }
        setTitle(getString(R.string.app_name));

        // This null check and the ones on the view fields below keep any object already held by
        // this instance instead of replacing it.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }

        if (weatherLabel == null) {
            weatherLabel = (TextView) findViewById(R.id.text_weather_home);
        }
        // Label texts are set here from string resources, so they follow the locale in effect when
        // the activity is created.
        weatherLabel.setText(getString(R.string.weather));
        if (myLocationLabel == null) {
            myLocationLabel = (TextView) findViewById(R.id.text_mylocation_home);
        }
        myLocationLabel.setText(getString(R.string.title_my_location_cat));
        if (citiesLabel == null) {
            citiesLabel = (TextView) findViewById(R.id.text_cities_home);
        }
        citiesLabel.setText(getString(R.string.title_cities));

        if (mapLabel == null) {
            mapLabel = (TextView) findViewById(R.id.text_map_home);
        }
        mapLabel.setText(getString(R.string.map));

        if (aboutLabel == null) {
            aboutLabel = (TextView) findViewById(R.id.text_about_home);
        }
        aboutLabel.setText(getString(R.string.title_about_cat));

        if (settingsLabel == null) {
            settingsLabel = (TextView) findViewById(R.id.text_settings_home);
        }
        settingsLabel.setText(getString(R.string.option_menu_setting));

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // A tap outside does not close the dialog; the back key cancels it, and the listener then
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });

        if (weatherLayout == null) {
            weatherLayout = (LinearLayout) findViewById(R.id.frm_weather);
        }
        // Weather starts MainActivity for request code 89, so onActivityResult can reset
        // theme_changed when the user comes back.
        weatherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                showProgress(ProgressType.WAIT);

                final HomeActivity activity = HomeActivity.this;
                final Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fromHome", true);
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.startActivityForResult(intent, 89);
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        if (startupHelper == null) {
            startupHelper = new PrivacyDialog();
        }

        if (myLocationLayout == null) {
            myLocationLayout = (LinearLayout) findViewById(R.id.frm_mylocation);
        }

        // Asks first only when shouldAskBeforeOpenMap is true and the active connection is
        // CONNECTED_OPERATOR; otherwise the screen opens at once. A new NetworkStatus is made on
        // each tap.
        myLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final HomeActivity activity = HomeActivity.this;
                final NetworkStatus networkStatus = new NetworkStatus();
                final NetworkStatus.ConnectionType connectionType = networkStatus.getActiveConnectionType();
                if (Prefs.shouldAskBeforeOpenMap() && connectionType == NetworkStatus.ConnectionType.CONNECTED_OPERATOR) {
                    showOpenMapPrompt(false);
                } else {
                    activity.openMyLocation();
                }

            }
        });

        if (citiesLayout == null) {
            citiesLayout = (LinearLayout) findViewById(R.id.frm_cities);
        }
        // Cities uses the same launch sequence but with plain startActivity, so no result comes
        // back.
        citiesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                showProgress(ProgressType.WAIT);

                final HomeActivity activity = HomeActivity.this;
                final Intent intent = new Intent(activity, CityListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fromHome", true);
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.startActivity(intent);
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        if (mapLayout == null) {
            mapLayout = (LinearLayout) findViewById(R.id.frm_map);
        }
        // Same check as the my-location section, but a confirmed or unprompted tap opens the
        // weather map.
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final HomeActivity activity = HomeActivity.this;
                final NetworkStatus networkStatus = new NetworkStatus();
                final NetworkStatus.ConnectionType connectionType = networkStatus.getActiveConnectionType();
                if (Prefs.shouldAskBeforeOpenMap() && connectionType == NetworkStatus.ConnectionType.CONNECTED_OPERATOR) {
                    showOpenMapPrompt(true);
                } else {
                    activity.openWeatherMap();
                }
            }
        });

        if (aboutLayout == null) {
            aboutLayout = (LinearLayout) findViewById(R.id.frm_about);
        }
        aboutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showProgress(ProgressType.WAIT);

                final HomeActivity activity = HomeActivity.this;
                final Intent intent = new Intent(activity, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fromHome", true);
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.startActivity(intent);
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        if (settingsLayout == null) {
            settingsLayout = (LinearLayout) findViewById(R.id.frm_settings);
        }
        // Settings starts AppPreferences for request code 22, which makes onActivityResult check
        // the provider, language and theme flags.
        settingsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                showProgress(ProgressType.WAIT);

                final HomeActivity activity = HomeActivity.this;
                final Intent intent = new Intent(activity, AppPreferences.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fromHome", true);
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.startActivityForResult(intent, 22);
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
        }
        // The toolbar must become the support action bar before getSupportActionBar can be used;
        // ads are set up once the layout exists.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        super.setupAds();
        // The PrivacyDialog helper is called last, on every creation, and any exception from it is
        // swallowed so the home screen still opens.
        try {
            startupHelper.showPrivacyDialog(this);
        } catch (final Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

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
    public void onDestroy() {
        // Ads are released and any open progress dialog is closed before the activity goes; errors
        // from either are ignored.
        try {
            super.destroyAds();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (final Exception ex) {
        } finally {
            // The finally block ensures super.onDestroy always runs, even if destroyAds throws.
            System.gc();
            super.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // On LGE devices at SDK 16 or lower the menu key press is consumed on key down, so the
        // framework never handles it.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Pairs with onKeyDown: on those devices the key release opens the options menu directly
        // and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) button is consumed and does nothing; every other item goes to the
            // superclass.
            case android.R.id.home:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Clears the inherited refreshEnabled flag each time the screen leaves the foreground.
        refreshEnabled = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads resume only after the superclass has resumed.
        super.resumeAds();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes a progress dialog still showing once the activity is hidden, for example by a
        // screen it launched.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
