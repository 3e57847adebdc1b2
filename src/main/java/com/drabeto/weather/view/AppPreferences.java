/*
 * Settings screen that inflates the preference list, relabels it from the current locale's
 * resources and keeps every row's summary current through refreshSummaries. Clicks open in-screen
 * dialogs (location, background, alert conditions) or outside screens (ringtone and image pickers,
 * widget settings, about, store page). A SharedPreferences listener reacts to each stored change
 * by setting flags in Prefs, refreshing the notifier and widgets, and redrawing summaries. The
 * launchingExternal and awaitingResult flags tell onPause that a picker, permission prompt or
 * other screen is open, so it skips restarting the main or home activity. The custom background
 * path runs from the background list dialog through the permission request and image picker to
 * onActivityResult, which saves two JPEG files and stores their paths.
 */
package com.drabeto.weather.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppRef;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.AppUtils.RefreshState;
import com.drabeto.weather.controller.BackgroundAdapter;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.ContextLocaleWrapper;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TaskExecutor;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Application Preferences
 */
public class AppPreferences extends PreferenceActivity {

    /**
     * Prefs singleton set in onCreate; used for the instance-style calls, while static Prefs calls
     * serve the same store elsewhere.
     */
    Prefs prefStore;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread
     * after the current callback returns; used to delay activity starts and dialog building.
     */
    Handler handler = new Handler();
    /**
     * Its getNetworkHint result decides whether a new weather provider choice is kept (null) or
     * rolled back (a message to show).
     */
    NetworkStatus providerHelper;
    /**
     * Last accepted provider value, set at the end of onCreate and after each accepted change; the
     * change listener writes it back when a new choice is rejected.
     */
    String previousProvider = "";

    /**
     * Rows that only react to clicks; each is looked up by key in onCreate and gets its own click
     * listener there.
     */
    private AWPreferenceScreen
            disableAdsScreen,
            aboutScreen,
            alertSoundScreen,
            alertCondScreen,
            widgetSettingsScreen;

    /**
     * Row whose summary shows the name of the first stored location and whose click opens the
     * location dialog.
     */
    private Preference setLocationPref;
    /**
     * Added to and removed from displayCategory depending on the theme and after a new custom
     * image is saved.
     */
    AWBackgroundPreference backgroundPref;
    /**
     * Check boxes read by refreshSummaries and by the change listener, which matches the changed
     * key against each one's key.
     */
    AWCheckBoxPreference
            autoLocationPref,
            removeHourZeroPref,
            dontUseGpsPref,
            tempStatusbarPref,
            use24HrsPref;
    /**
     * List rows relabeled in onCreate; their summaries are the human label looked up from the
     * current value in the matching label map.
     */
    ListPreference
            tempUnitPref,
            windUnitPref,
            pressureUnitPref,
            precipUnitPref,
            visibilityUnitPref,
            languagePref,
            themePref;
    /**
     * The date format row shows the current time in the chosen format as its summary.
     */
    private ListPreference
            dateFormatPref,
            updateIntervalPref;
    /**
     * The provider row exposes openDialog, used to open it straight away after a location is added
     * or when the screen is opened with request code 23.
     */
    AWListPreference weatherProviderPref;
    /**
     * Holds the icon set and background rows, which refreshSummaries removes for the light theme
     * and puts back for other themes.
     */
    AWPreferenceCategory displayCategory;
    private TimePreference fromTimePref, toTimePref;
    /**
     * Its key also names the stored icon set, which the theme branch of the change listener
     * overwrites.
     */
    IconSetSelectorPref iconSetPref;

    /**
     * Its refreshDefaultLocation is called after changes to units, time display, theme, icon set
     * and the status bar temperature option.
     */
    WeatherNotifier weatherNotifier;

    /**
     * Each map goes from a stored value to its display label, built once in refreshSummaries from
     * two parallel resource arrays of the same index order.
     */
    private Map<String, String>
            updateIntervalLabels = new HashMap<String, String>(),
            tempUnitLabels = new HashMap<String, String>(),
            windUnitLabels = new HashMap<String, String>(),
            pressureUnitLabels = new HashMap<String, String>(),
            precipUnitLabels = new HashMap<String, String>(),
            visibilityUnitLabels = new HashMap<String, String>(),
            languageLabels = new HashMap<String, String>(),
            themeLabels = new HashMap<String, String>();

    /**
     * Parallel arrays: index i of allConditionKeys, conditionLabels and selectedConditionFlags
     * describes the same weather condition, so all three must keep one order; null means not
     * loaded yet.
     */
    String allConditionKeys[] = null;
    /**
     * Localized names shown in the alert conditions dialog, reloaded each time the dialog is
     * built.
     */
    private String[] conditionLabels = null;
    /**
     * Stored keys split from "alert_list", used only to set the initial flags.
     */
    private String[] selectedConditionKeys = null;
    /**
     * Passed to the multi-choice dialog, which flips its entries in place on each tap; the
     * dialog's click listener then reads this array to rebuild the stored list.
     */
    private boolean[] selectedConditionFlags = null;

    /**
     * Created on the first click of the location row and reused afterwards, so its listeners are
     * set again on every click.
     */
    LocationDialog locationDialog;
    /**
     * Shared by showProgress, the alert task, the background and about clicks, and onStop, which
     * all guard against it not showing.
     */
    ProgressDialog progressDialog;
    private SharedPreferences defaultPrefs;
    /**
     * Held in a field so the listener stays strongly reachable while registered, since
     * SharedPreferences keeps only weak references to its listeners.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
    /**
     * Row position picked in the background dialog; the dialog's dismiss listener starts the
     * custom image flow when it equals 4.
     */
    int selectedBackground;
    /**
     * While either flag is true, onPause does not restart the main or home activity;
     * awaitingResult spans the permission prompt and picker, launchingExternal any outside screen.
     */
    boolean awaitingResult, launchingExternal;

    // Action bar
    private ImageView upButton;
    private TextView titleView, subtitleView;

    /**
     * onPreExecute shows the progress dialog, doInBackground loads the condition keys and flags
     * off the UI thread, and onPostExecute builds the multi-choice dialog and then dismisses the
     * progress dialog.
     */
    private final class AlertConditionsTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Loads only when allConditionKeys is null or empty, so later runs reuse the arrays,
         * including flags changed in an earlier dialog. Returns false only if an exception
         * escapes, which skips the dialog.
         */
        private Boolean loadConditions() {
            boolean result;
            try {
                if (allConditionKeys == null || allConditionKeys.length == 0) {

                    // Splits on commas; a stored empty string yields one empty key, which matches
                    // no condition, so no flag is set.
                    selectedConditionKeys = Prefs.getPrefString("alert_list", "thunderstorm,snow_storm,storm,chance_of_tstorm,chance_of_showers,freezing_drizzle,freezing_rain,heavy_rain,dust,icy,smoke,snow_showers,sand,rain_showers").split("\\,");
                    // The default list holds 43 keys, and the default label list in onPostExecute
                    // uses the same 43 keys in the same order.
                    allConditionKeys = Prefs.getPrefString("all_cond", "chance_of_rain,chance_of_showers,chance_of_snow,chance_of_snow_showers,chance_of_storm,chance_of_tstorm,clear,cloudy,drizzle,dust,fair,flurries,fog,freezing_drizzle,hail,haze,heavy_rain,icy,light_rain,light_snow,mist,mostly_cloudy,mostly_sunny,overcast,partly_cloudy,partly_sunny,rain,rain_and_snow,rain_showers,scattered_showers,scattered_thunderstorms,showers,sleet,smoke,snow,snow_showers,sunny,thunderstorm,chance_of_ice,storm,sand,freezing_rain,snow_storm").split("\\,");
                    // New arrays start all false; only keys found in the stored selection become
                    // true.
                    selectedConditionFlags = new boolean[allConditionKeys.length];

                    // Every key is compared with every selected key without regard to case. With
                    // the default lists, "thunderstorm" sits at index 37 of all_cond, so
                    // selectedConditionFlags[37] becomes true.
                    for (int i = 0; i < allConditionKeys.length; i++) {
                        for (int j = 0; j < selectedConditionKeys.length; j++) {
                            try {
                                if (allConditionKeys[i].equalsIgnoreCase(selectedConditionKeys[j])) {
                                    selectedConditionFlags[i] = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // Also true when the arrays were already loaded, so the dialog opens again with
                // the current flags.
                result = true;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Runs on a worker thread; the fields it writes are read in onPostExecute, which
            // AsyncTask runs on the UI thread after this returns.
            return loadConditions();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A false result skips the dialog but still falls through to dismissing the progress
            // dialog.
            if (result) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferences.this);
                    builder.setTitle(getString(R.string.alert_list));

                    ResourceLookup locale = new ResourceLookup();

                    // Uses stored localized names from "alert_list_name" if present, else builds
                    // them through ResourceLookup in the exact key order of the all_cond default,
                    // so label i names key i.
                    conditionLabels = Prefs.getPrefString("alert_list_name", locale.getLocalizedString("chance_of_rain")
                            + "," + locale.getLocalizedString("chance_of_showers")
                            + "," + locale.getLocalizedString("chance_of_snow")
                            + "," + locale.getLocalizedString("chance_of_snow_showers")
                            + "," + locale.getLocalizedString("chance_of_storm")
                            + "," + locale.getLocalizedString("chance_of_tstorm")
                            + "," + locale.getLocalizedString("clear")
                            + "," + locale.getLocalizedString("cloudy")
                            + "," + locale.getLocalizedString("drizzle")
                            + "," + locale.getLocalizedString("dust")
                            + "," + locale.getLocalizedString("fair")
                            + "," + locale.getLocalizedString("flurries")
                            + "," + locale.getLocalizedString("fog")
                            + "," + locale.getLocalizedString("freezing_drizzle")
                            + "," + locale.getLocalizedString("hail")
                            + "," + locale.getLocalizedString("haze")
                            + "," + locale.getLocalizedString("heavy_rain")
                            + "," + locale.getLocalizedString("icy")
                            + "," + locale.getLocalizedString("light_rain")
                            + "," + locale.getLocalizedString("light_snow")
                            + "," + locale.getLocalizedString("mist")
                            + "," + locale.getLocalizedString("mostly_cloudy")
                            + "," + locale.getLocalizedString("mostly_sunny")
                            + "," + locale.getLocalizedString("overcast")
                            + "," + locale.getLocalizedString("partly_cloudy")
                            + "," + locale.getLocalizedString("partly_sunny")
                            + "," + locale.getLocalizedString("rain")
                            + "," + locale.getLocalizedString("rain_and_snow")
                            + "," + locale.getLocalizedString("rain_showers")
                            + "," + locale.getLocalizedString("scattered_showers")
                            + "," + locale.getLocalizedString("scattered_thunderstorms")
                            + "," + locale.getLocalizedString("showers")
                            + "," + locale.getLocalizedString("sleet")
                            + "," + locale.getLocalizedString("smoke")
                            + "," + locale.getLocalizedString("snow")
                            + "," + locale.getLocalizedString("snow_showers")
                            + "," + locale.getLocalizedString("sunny")
                            + "," + locale.getLocalizedString("thunderstorm")
                            + "," + locale.getLocalizedString("chance_of_ice")
                            + "," + locale.getLocalizedString("storm")
                            + "," + locale.getLocalizedString("sand")
                            + "," + locale.getLocalizedString("freezing_rain")
                            + "," + locale.getLocalizedString("snow_storm")).split("\\,");

                    // Label i and flag i are shown on the same row; the checked array is
                    // selectedConditionFlags itself, so taps change it directly.
                    builder.setMultiChoiceItems(conditionLabels, selectedConditionFlags, new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            // The whole list is rebuilt from the flags on every tap and saved at
                            // once, so the dialog needs no confirm button.
                            String alertList = "";
                            for (int i = 0; i < selectedConditionFlags.length; i++) {
                                try {
                                    // A key gets a trailing comma unless it is the last index.
                                    // With flags true at 37 and 42 of 43, the loop yields
                                    // "thunderstorm," then "snow_storm", stored as
                                    // "thunderstorm,snow_storm".
                                    if (selectedConditionFlags[i])
                                        alertList += i < (selectedConditionFlags.length - 1)
                                                ? allConditionKeys[i] + "," : allConditionKeys[i];

                                } catch (Exception ignored) {
                                }
                            }
                            Prefs.setPrefString("alert_list", alertList);
                        }
                    });


                    AlertDialog alert = builder.create();
                    alert.show();

                } catch (Exception ignored) {
                }
            }

            // Dismiss the progress dialog.
            try {
                // Runs whether or not the dialog was shown, closing the progress dialog opened in
                // onPreExecute.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the wait message shows while keys
            // load.
            showProgress(RefreshState.WAIT);
        }
    }

    /**
     * Reads the media DATA column for the URI and returns the first row's value. Returns null when
     * the query gives no cursor, no rows, or throws IllegalArgumentException, which
     * getColumnIndexOrThrow does when the column is missing.
     */
    private String queryDataPath(Uri contentURI) {
        String result = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(contentURI, proj, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    result = cursor.getString(columnIndex);
                }
                // Closed only after a successful read or an empty result.
                cursor.close();
            }
            return result;

        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Turns a content URI into a file path: the media database path if the query finds one, else
     * the URI's own path. Each step is guarded separately, so a failing query still leaves the URI
     * path. If both are null, the result is the initial empty string.
     */
    private String uriToPath(Uri contentURI) {
        String path = "";
        String result = "";
        String queried = "";

        try {
            try {
                path = contentURI.getPath();
            } catch (Exception ignored) {
            }
            try {
                queried = queryDataPath(contentURI);
            } catch (Exception ignored) {
            }

            // Prefer the path stored in the media database, else the URI path.
            if (queried != null) {
                result = queried;
            } else if (path != null) {
                result = path;
            }

        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Rewrites the summaries from current stored values. Called at the end of onCreate, after
     * every stored change and after a location is added. One try block wraps it all, so the first
     * exception silently skips every later update.
     */
    final void refreshSummaries() {
        try {
            WeatherRepository repository = new WeatherRepository();

            // 1. Main Settings
            if (Prefs.getPrefInt("location_count") > 0) {
                // Index 0 is the first stored location; the row keeps its previous summary when no
                // location is stored.
                CityWeather weatherDetails = repository.getLocationByIndex(0);

                setLocationPref.setSummary(weatherDetails.name);
            }

            // The date format summary is the current moment in the chosen format, so it previews
            // that format rather than naming it.
            Date updatedTime = new Date();
            String updatedTimeStr = TimeFormatter.formatDateWithZone(updatedTime,
                    Prefs.getDateFormat(),
                    TimeZone.getDefault(),
                    Prefs.shouldRemoveHourZero());
            dateFormatPref.setSummary(updatedTimeStr);

            String versionName = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (Exception ignored) {
            }
            // Falls back to an empty version name if the package lookup throws.
            aboutScreen.setSummary("Version: " + String.valueOf(versionName));

            // defaultPrefs is set in onCreate before the first call, so this block is skipped only
            // if a call came earlier.
            if ((defaultPrefs != null)) {
                // 2. Load Arrays If Not Loaded
                String[] labels;
                String[] values;
                // Each map is filled once per activity instance. For every index i, value i maps
                // to label i, so both arrays must list their entries in the same order.
                if (updateIntervalLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.updateInterval);
                    values = getResources().getStringArray(R.array.updateIntervalValues);
                    for (int i = 0; i < values.length; i++)
                        updateIntervalLabels.put(values[i], labels[i]);
                }

                if (tempUnitLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.weatherUnit);
                    values = getResources().getStringArray(R.array.weatherUnitValues);
                    for (int i = 0; i < values.length; i++)
                        tempUnitLabels.put(values[i], labels[i]);
                }

                if (windUnitLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.windUnit);
                    values = getResources().getStringArray(R.array.windUnitValues);
                    for (int i = 0; i < values.length; i++)
                        windUnitLabels.put(values[i], labels[i]);
                }

                if (pressureUnitLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.pressureUnit);
                    values = getResources().getStringArray(R.array.pressureUnitValues);
                    for (int i = 0; i < values.length; i++)
                        pressureUnitLabels.put(values[i], labels[i]);
                }

                if (precipUnitLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.precipUnitNames);
                    values = getResources().getStringArray(R.array.precipUnit);
                    // These two loops run over the label array's length, so the value array must
                    // be at least as long.
                    for (int i = 0; i < labels.length; i++)
                        precipUnitLabels.put(values[i], labels[i]);
                }

                if (visibilityUnitLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.visiUnitNames);
                    values = getResources().getStringArray(R.array.visiUnit);
                    for (int i = 0; i < labels.length; i++)
                        visibilityUnitLabels.put(values[i], labels[i]);
                }

                if (languageLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.appLanguages);
                    values = getResources().getStringArray(R.array.appLanguagesCodes);
                    for (int i = 0; i < values.length; i++)
                        languageLabels.put(values[i], labels[i]);
                }

                if (themeLabels.isEmpty()) {
                    labels = getResources().getStringArray(R.array.themes);
                    values = getResources().getStringArray(R.array.themesValues);
                    for (int i = 0; i < values.length; i++)
                        themeLabels.put(values[i], labels[i]);
                }

                // 3. From / to time
                try {
                    // Both times are stored as "HH:mm". A to-time at or before the from-time means
                    // the window ends the next day. For example, 22:00 to 06:00 gets the next-day
                    // text after 06:00, and 08:00 to 08:00 does too, since equal times span a full
                    // day.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Date fromTime = sdf.parse(Prefs.getFromTime());
                    Date toTime = sdf.parse(Prefs.getToTime());

                    fromTimePref.setSummary(TimeFormatter.formatClockTime(Prefs.getFromTime()));
                    String toTimeTxt = toTime.before(fromTime) || toTime.equals(fromTime) ?
                            TimeFormatter.formatClockTime(Prefs.getToTime()) + " " + getString(R.string.next_day) : TimeFormatter.formatClockTime(Prefs.getToTime());
                    toTimePref.setSummary(toTimeTxt);

                } catch (ParseException ignored) {
                }

                // 4. Updates Category
                updateIntervalPref.setSummary(updateIntervalLabels.get(updateIntervalPref.getValue()));

                // Shows the stored provider value itself, not a label from a resource array.
                weatherProviderPref.setSummary(Prefs.getWeatherProvider());

                languagePref.setSummary(languageLabels.get(languagePref.getValue()));

                themePref.setSummary(themeLabels.get(themePref.getValue()));

                // 5. Display Category
                tempUnitPref.setSummary(tempUnitLabels.get(tempUnitPref.getValue()));
                windUnitPref.setSummary(windUnitLabels.get(windUnitPref.getValue()));
                // These three rows take their value from Prefs getters instead of the list row.
                pressureUnitPref.setSummary(pressureUnitLabels.get(Prefs.getPressureUnit()));
                precipUnitPref.setSummary(precipUnitLabels.get(Prefs.getPrecipUnit()));
                visibilityUnitPref.setSummary(visibilityUnitLabels.get(Prefs.getVisibilityUnit()));

                // 6. Location Settings
                if (autoLocationPref.isChecked())
                    dontUseGpsPref.setEnabled(true);
                else
                    dontUseGpsPref.setEnabled(false);

                // When no custom sound title is stored, the summary names the system's default
                // notification sound.
                try {
                    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
                    String ringtoneName = ringtone.getTitle(this);

                    if (Prefs.getPrefString("alert_sound_title", "").equals(""))
                        alertSoundScreen.setSummary(ringtoneName);
                    else
                        alertSoundScreen.setSummary(Prefs.getPrefString("alert_sound_title", ""));
                } catch (Exception ignored) {
                }

                // Light theme hides the icon set and background rows. Any other theme shows them
                // again. Each findPreference check keeps a row from being removed when absent or
                // added twice.
                if (themePref.getValue().equals("light")) {
                    if (displayCategory.findPreference(iconSetPref.getKey()) != null)
                        displayCategory.removePreference(iconSetPref);

                    if (displayCategory.findPreference(backgroundPref.getKey()) != null)
                        displayCategory.removePreference(backgroundPref);

                } else {
                    if (displayCategory.findPreference(iconSetPref.getKey()) == null) {
                        displayCategory.addPreference(iconSetPref);
                    }

                    if (displayCategory.findPreference(backgroundPref.getKey()) == null) {
                        displayCategory.addPreference(backgroundPref);
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the answer to the storage permission request made from the background dialog.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        switch (requestCode) {

            // WRITE_EXTERNAL_STORAGE
            case 15:
                // An empty result array counts as denial. On grant, awaitingResult stays true
                // until onActivityResult clears it when the picker returns.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchImagePicker();
                } else {
                    // Denial clears the flag so later pauses can restart the main or home activity
                    // again.
                    awaitingResult = false;

                    Toast.makeText(this, getString(R.string.write_external_storage_permission_body),
                            Toast.LENGTH_SHORT).show();
                }
                break;

        }

    }

    /**
     * When no picker, prompt or outside screen is open, leaving this screen can restart the app's
     * entry screen. If auto location was requested, the main activity opens unless the screen came
     * from the weather view with no theme or language change. Otherwise, the home activity opens
     * only after a theme or language change.
     */
    @Override
    protected void onPause() {

        if (!launchingExternal && !awaitingResult) {
            if (Prefs.getPrefString("auto_loc_request", "false").equals("true")) {
                if (!getIntent().hasExtra("fromWeather") || prefStore.getPrefBoolean("theme_changed", false) || prefStore.getPrefBoolean("lang_changed", false)) {
                    openMainActivity();
                }

            } else {

                // Without auto location, only a theme or language change forces a fresh home
                // activity, so its UI is rebuilt with the new setting.
                if (prefStore.getPrefBoolean("theme_changed", false) || prefStore.getPrefBoolean("lang_changed", false)) {
                    final Intent intent = new Intent(AppPreferences.this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Posted so the start and finish run after onPause returns rather than inside
                    // the lifecycle callback.
                    handler.post(new Runnable() {
                        public void run() {
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }

        }

        super.onPause();
    }

    /**
     * Opens the main activity.
     */
    private void openMainActivity() {
        // NEW_TASK with CLEAR_TASK empties the current task, so the started activity becomes its
        // only entry and this screen is finished.
        final Intent intent = new Intent(AppPreferences.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        handler.post(new Runnable() {

            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        }); // return to main screen here
    }

    /**
     * Displays the progress dialog for a given search mode.
     *
     * @param mode The progress dialog mode.
     */
    final void showProgress(AppUtils.RefreshState mode) {

        // Sets the message for SEARCH, UPDATE or WAIT; any other mode keeps the previous message.
        // Exceptions are swallowed, including the null dialog case before onCreate has run.
        try {

            if (mode == AppUtils.RefreshState.SEARCH)
                progressDialog.setMessage(getString(R.string.strOnSearching));
            else if (mode == AppUtils.RefreshState.UPDATE)
                progressDialog.setMessage(getString(R.string.strOnUpdating));
            else if (mode == AppUtils.RefreshState.WAIT)
                progressDialog.setMessage(getString(R.string.strFetchingData));

            // Shows the dialog only when it is not already up and the activity is not finishing,
            // since showing a window for a finishing activity fails.
            if (!progressDialog.isShowing()) {
                if (!isFinishing())
                    progressDialog.show();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Launches the external image picker.
     */
    final void launchImagePicker() {
        // Set before starting the picker so the onPause that follows does not restart the app;
        // onActivityResult and onResume clear it again.
        launchingExternal = true;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Request code 107 routes the result to the image branch of onActivityResult.
        startActivityForResult(intent, 107);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, when prefStore is still null, so static Prefs calls are used here.
        Prefs.getInstance();

        // Falls back to the device locale when the stored language does not parse; the wrapped
        // context gives this activity's resources the chosen locale, which onCreate then uses for
        // every label.
        Locale myLocale = AppUtils.parseLocale(Prefs.getAppLang());
        if (myLocale == null) myLocale = Locale.getDefault();
        super.attachBaseContext(ContextLocaleWrapper.wrap(base, myLocale));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 105 and 107 match the ringtone picker and image picker started from this
        // class; other codes are ignored here.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 105)// ringtone picker
        {
            launchingExternal = false;

            // A cancelled picker or missing data changes nothing and keeps the old sound.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
                    String ringtoneName = ringtone.getTitle(this);

                    // uriToPath gives the media file path when the media database has one, else
                    // the URI path; the title is stored beside it so refreshSummaries can show it.
                    String ringtonePath = uriToPath(ringtoneUri);

                    if (ringtonePath != null) {
                        Prefs.setPrefString("alert_sound", ringtonePath);
                        Prefs.setPrefString("alert_sound_title", ringtoneName);
                        alertSoundScreen.setSummary(ringtoneName);
                    }

                } catch (Exception e) {
                    // Any failure while reading the picked sound is logged, and the stored sound
                    // stays as it was.
                    Log.e("RingtoneManager", "", e);
                }

            }

        } else if (requestCode == 107) {// image picker
            launchingExternal = false;
            // awaitingResult is cleared here, when the picker returns, after being set while
            // waiting for the storage permission.
            awaitingResult = false;
            // A cancelled picker only clears the two flags; the stored background stays unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {

                try {
                    Uri uri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    String imgDecodableString = "";
                    Cursor cursor = null;

                    // Tries the media DATA column first; any failure leaves the path empty, and
                    // the fallbacks below try the URI path, then the whole URI string.
                    try {
                        cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imgDecodableString = cursor.getString(columnIndex);

                    } catch (Exception ignored) {
                    }

                    if (imgDecodableString == null || imgDecodableString.equals(""))
                        imgDecodableString = uri.getPath();   // Try this.

                    if (imgDecodableString == null || imgDecodableString.equals(""))
                        imgDecodableString = uri.toString();   // Cool; we gave it a try.

                    // Decode the image.
                    Bitmap bitmap = BitmapFactory.decodeFile(imgDecodableString);

                    ExifInterface exif = new ExifInterface(imgDecodableString);

                    // Resize the bitmap
                    if (800 < bitmap.getWidth())
                        bitmap = BitmapUtils.scaleBitmap(bitmap, 800);

                    Bitmap bTemp = BitmapUtils.scaleBitmap(bitmap, 120); // --> for small images

                    // BitmapFactory ignores EXIF orientation, so the tag read from the source file
                    // is applied by hand. Values 6, 8 and 3 rotate both bitmaps by 90, 270 and 180
                    // degrees. Any other value leaves them unrotated.
                    if ("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                        bTemp = BitmapUtils.rotateBitmap(bTemp, 90);
                        bitmap = BitmapUtils.rotateBitmap(bitmap, 90);

                    } else if ("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                        bTemp = BitmapUtils.rotateBitmap(bTemp, 270);
                        bitmap = BitmapUtils.rotateBitmap(bitmap, 270);

                    } else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                        bTemp = BitmapUtils.rotateBitmap(bTemp, 180);
                        bitmap = BitmapUtils.rotateBitmap(bitmap, 180);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ByteArrayOutputStream baostemp = new ByteArrayOutputStream();

                    // The background is saved at JPEG quality 100 and the thumbnail at 30.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    bTemp.compress(Bitmap.CompressFormat.JPEG, 30, baostemp);
                    // The same two file names are overwritten on every pick. cacheDir is joined by
                    // plain concatenation, so it has to end with a path separator.
                    File file = new File(AppUtils.cacheDir + "background.jpg");
                    File file1 = new File(AppUtils.cacheDir + "thumbnail.jpg");
                    // Creates the cache folder if needed before the files are created.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    file1.createNewFile();
                    FileOutputStream fo = new FileOutputStream(file);
                    FileOutputStream fw = new FileOutputStream(file1);
                    fo.write(baos.toByteArray());
                    fw.write(baostemp.toByteArray());

                    // These paths are stored only after both files are written, so a failure
                    // earlier leaves the previous stored background in place.
                    Prefs.setPrefString("custom_background", AppUtils.cacheDir + "background.jpg");
                    Prefs.setPrefString("custom_thumbnail", AppUtils.cacheDir + "thumbnail.jpg");

                    // One try covers all the cleanup, so an exception in any step skips the steps
                    // after it.
                    try {
                        fo.close();
                        fw.close();
                        if (cursor != null)
                            cursor.close();
                        baos.close();
                        baostemp.close();
                        bitmap.recycle();
                        bTemp.recycle();

                    } catch (Exception ignored) {
                    }
                    System.gc();

                    // Removing and re-adding the row creates it again, so its view is bound afresh
                    // and can show the newly saved image.
                    if (displayCategory.findPreference(backgroundPref.getKey()) != null)
                        displayCategory.removePreference(backgroundPref);

                    if (displayCategory.findPreference(backgroundPref.getKey()) == null)
                        displayCategory.addPreference(backgroundPref);


                } catch (Exception e) {
                    Log.e("SaveBackground", "", e);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Finishing before the default back handling ends this screen.
        finish();
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: the layout is set before the preferences are inflated, keys are looked up
        // after inflation, and listeners are attached after lookup. refreshSummaries runs last,
        // once every row and label map source is ready.
        super.onCreate(savedInstanceState);

        // Initialize the preferences store.
        if (prefStore == null)
            prefStore = Prefs.getInstance();

        setTitle(getString(R.string.option_menu_setting));
        // This layout supplies the custom action bar views and the list that PreferenceActivity
        // fills.
        setContentView(R.layout.settings_action_bar);

        // Set up the action bar.
        if (upButton == null)
            upButton = (ImageView) findViewById(R.id.img_up);

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.action_bar_title);

        if (subtitleView == null)
            subtitleView = (TextView) findViewById(R.id.action_bar_subtitle);

        titleView.setText(getTitle());

        // The up arrow in the custom bar only finishes this screen; onPause then decides whether
        // to restart another activity.
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the findPreference calls below, which would all return null without it.
        addPreferencesFromResource(R.layout.preferences);

        // The default SharedPreferences file is where the preference rows store their values, so
        // the change listener registered on it sees every edit made on this screen.
        if (defaultPrefs == null)
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Initialize preference categories.
        if ((disableAdsScreen == null)) {
            // Each lookup casts to the type declared in the preference XML; a mismatched type
            // there throws ClassCastException here at startup.
            disableAdsScreen = (AWPreferenceScreen) findPreference("disableAds");

        }

        if ((aboutScreen == null)) {
            aboutScreen = (AWPreferenceScreen) findPreference("about");
        }

        if ((tempUnitPref == null)) {
            tempUnitPref = (ListPreference) findPreference("temp_unit");
        }

        if ((windUnitPref == null)) {
            windUnitPref = (ListPreference) findPreference("wind_unit");
        }

        if ((pressureUnitPref == null)) {
            pressureUnitPref = (ListPreference) findPreference("pressure_unit");
        }

        if ((precipUnitPref == null)) {
            precipUnitPref = (ListPreference) findPreference("precip_unit");
        }

        if ((visibilityUnitPref == null)) {
            visibilityUnitPref = (ListPreference) findPreference("visibility_unit");
        }

        if ((dateFormatPref == null)) {
            dateFormatPref = (ListPreference) findPreference("get_date_format");
        }

        if ((backgroundPref == null)) {
            backgroundPref = (AWBackgroundPreference) findPreference("btnSetBackground");
        }

        if ((alertSoundScreen == null)) {
            alertSoundScreen = (AWPreferenceScreen) findPreference("select_sound");
        }

        if ((autoLocationPref == null)) {
            autoLocationPref = (AWCheckBoxPreference) findPreference("get_my_location");
        }

        if ((dontUseGpsPref == null)) {
            dontUseGpsPref = (AWCheckBoxPreference) findPreference("dont_use_gps");
        }

        if ((setLocationPref == null)) {
            setLocationPref = findPreference("btnSetLocation");
        }

        if ((updateIntervalPref == null)) {
            updateIntervalPref = (ListPreference) findPreference("updates_interval");
        }

        if ((weatherProviderPref == null)) {
            weatherProviderPref = (AWListPreference) findPreference("weather_provider");
        }

        if ((languagePref == null)) {
            languagePref = (ListPreference) findPreference("app_lang");
        }

        if ((themePref == null)) {
            themePref = (ListPreference) findPreference("theme");
        }

        if ((tempStatusbarPref == null)) {
            tempStatusbarPref = (AWCheckBoxPreference) findPreference("temp_statusbar");
        }

        if ((use24HrsPref == null)) {
            use24HrsPref = (AWCheckBoxPreference) findPreference("use_24_hrs");
        }

        if ((removeHourZeroPref == null)) {
            removeHourZeroPref = (AWCheckBoxPreference) findPreference("remove_hour_zero");
        }

        if ((alertCondScreen == null)) {
            alertCondScreen = (AWPreferenceScreen) findPreference("alert_cond");
        }

        if ((widgetSettingsScreen == null)) {
            widgetSettingsScreen = (AWPreferenceScreen) findPreference("widget_settings");
        }

        if ((iconSetPref == null)) {
            iconSetPref = (IconSetSelectorPref) findPreference("theme_iconset");
        }

        if ((displayCategory == null)) {
            displayCategory = (AWPreferenceCategory) findPreference("display_settings");
        }

        if ((fromTimePref == null)) {
            fromTimePref = (TimePreference) findPreference("from_time");
        }

        if ((toTimePref == null)) {
            toTimePref = (TimePreference) findPreference("to_time");
        }

        // Helpers are created only when missing.
        if ((weatherNotifier == null))
            weatherNotifier = new WeatherNotifier();

        if ((progressDialog == null))
            progressDialog = new ProgressDialog(this);

        if (providerHelper == null)
            providerHelper = new NetworkStatus();

        // Titles, entries and dialog texts are set from resources at runtime, so they follow the
        // locale chosen in attachBaseContext. Summaries set here are placeholders;
        // refreshSummaries replaces most of them at the end of onCreate.
        if (tempUnitPref != null) {
            // Set up localizable UI elements.
            tempUnitPref.setTitle(getString(R.string.title_temprature_unit_cat));
            tempUnitPref.setSummary(getString(R.string.str_temp_unit_summary));
            tempUnitPref.setEntries(getResources().getStringArray(R.array.weatherUnit));
            tempUnitPref.setEntryValues(getResources().getStringArray(R.array.weatherUnitValues));
            tempUnitPref.setDialogTitle(getString(R.string.title_temprature_unit_cat));
            tempUnitPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (windUnitPref != null) {
            windUnitPref.setTitle(getString(R.string.wind_unit_title));
            windUnitPref.setSummary(getString(R.string.wind_unit_summary));
            windUnitPref.setEntries(getResources().getStringArray(R.array.windUnit));
            windUnitPref.setEntryValues(getResources().getStringArray(R.array.windUnitValues));
            windUnitPref.setDialogTitle(getString(R.string.wind_unit_title));
            windUnitPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (pressureUnitPref != null) {
            pressureUnitPref.setTitle(getString(R.string.pressure_unit));
            pressureUnitPref.setEntries(getResources().getStringArray(R.array.pressureUnit));
            pressureUnitPref.setEntryValues(getResources().getStringArray(R.array.pressureUnitValues));
            pressureUnitPref.setDialogTitle(getString(R.string.pressure_unit));
            pressureUnitPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (precipUnitPref != null) {
            precipUnitPref.setTitle(getString(R.string.precip_unit));
            precipUnitPref.setEntries(getResources().getStringArray(R.array.precipUnitNames));
            precipUnitPref.setEntryValues(getResources().getStringArray(R.array.precipUnit));
            precipUnitPref.setDialogTitle(getString(R.string.precip_unit));
            precipUnitPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (visibilityUnitPref != null) {
            visibilityUnitPref.setTitle(getString(R.string.visibility_unit));
            visibilityUnitPref.setEntries(getResources().getStringArray(R.array.visiUnitNames));
            visibilityUnitPref.setEntryValues(getResources().getStringArray(R.array.visiUnit));
            visibilityUnitPref.setDialogTitle(getString(R.string.visibility_unit));
            visibilityUnitPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (dateFormatPref != null) {
            dateFormatPref.setTitle(getString(R.string.str_date_format_title));
            dateFormatPref.setSummary(getString(R.string.str_date_format_summary));
            dateFormatPref.setEntries(getResources().getStringArray(R.array.dateFormat));
            dateFormatPref.setEntryValues(getResources().getStringArray(R.array.dateFormatValues));
            dateFormatPref.setDialogTitle(getString(R.string.str_date_format_title));
            dateFormatPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (updateIntervalPref != null) {
            updateIntervalPref.setTitle(getString(R.string.str_updates_interval_title));
            updateIntervalPref.setSummary(getString(R.string.str_updates_interval_summary));
            updateIntervalPref.setEntries(getResources().getStringArray(R.array.updateInterval));
            updateIntervalPref.setEntryValues(getResources().getStringArray(R.array.updateIntervalValues));
            updateIntervalPref.setDialogTitle(getString(R.string.str_updates_interval_title));
            updateIntervalPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (weatherProviderPref != null) {
            weatherProviderPref.setTitle(getString(R.string.weather_provider_title));
            weatherProviderPref.setSummary(getString(R.string.weather_provider_summary));
            weatherProviderPref.setEntries(getResources().getStringArray(R.array.weatherProviderNames));
            weatherProviderPref.setEntryValues(getResources().getStringArray(R.array.weatherProviderValues));
            weatherProviderPref.setDialogTitle(getString(R.string.weather_provider_title));
            weatherProviderPref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        // Entries for the language list are not set here; they come from the preference XML.
        if (languagePref != null) {
            languagePref.setTitle(getString(R.string.app_lang_title));
            languagePref.setSummary(getString(R.string.app_lang_summary));
            languagePref.setDialogTitle(getString(R.string.app_lang_title));
            languagePref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (themePref != null) {
            themePref.setTitle(getString(R.string.theme));
            themePref.setEntries(getResources().getStringArray(R.array.themes));
            themePref.setEntryValues(getResources().getStringArray(R.array.themesValues));
            themePref.setDialogTitle(getString(R.string.theme));
            themePref.setNegativeButtonText(getString(R.string.strBtnCancel));
        }

        if (iconSetPref != null) {
            iconSetPref.setTitle(getString(R.string.iconset));
        }

        if (fromTimePref != null) {
            fromTimePref.setTitle(getString(R.string.from_time));
            fromTimePref.setDialogTitle(getString(R.string.from_time));
        }

        if (toTimePref != null) {
            toTimePref.setTitle(getString(R.string.to_time));
            toTimePref.setDialogTitle(getString(R.string.to_time));
        }

        // Only the back key can cancel the progress dialog, and cancelling also dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });

        // Opens the location dialog. The dismiss listener acts only when the stored "item_added"
        // flag is true, and cancelling clears that flag first, so a cancelled dialog changes
        // nothing here.
        setLocationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (locationDialog == null)
                    locationDialog = new LocationDialog(AppPreferences.this, true);

                locationDialog.setCanceledOnTouchOutside(false);
                locationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        prefStore.setPrefBoolean("item_added", false);
                        dialog.dismiss();
                    }
                });

                locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // The flag is cleared before acting so a later dismiss does not repeat
                        // this work.
                        if (prefStore.getPrefBoolean("item_added", false)) {
                            prefStore.setPrefBoolean("item_added", false);
                            prefStore.setPrefString("preferences_Changes", "true");
                            // The first city stores its country's units (WeatherFetcher), so the
                            // unit rows take the stored values again.
                            tempUnitPref.setValue(String.valueOf(Prefs.getTempUnit()));
                            // ListPreference.setValue persists the value, so each unit that
                            // actually changed also reaches prefsChangeListener, which marks
                            // preferences as changed and refreshes the notifier.
                            windUnitPref.setValue(Prefs.getWindUnit());
                            pressureUnitPref.setValue(Prefs.getPressureUnit());
                            precipUnitPref.setValue(Prefs.getPrecipUnit());
                            visibilityUnitPref.setValue(Prefs.getVisibilityUnit());
                            refreshSummaries();
                            // The stored "open_provider" flag is consumed once, opening the
                            // provider list straight after a location is added.
                            if (prefStore.getPrefBoolean("open_provider", false)) {
                                prefStore.setPrefBoolean("open_provider", false);
                                if (!isFinishing()) {
                                    weatherProviderPref.openDialog();
                                }

                            }
                        }
                    }
                });

                if (!isFinishing()) {
                    locationDialog.show();
                }

                return true;
            }
        });

        // Opens widget settings with REORDER_TO_FRONT, reusing an existing instance if there is
        // one.
        widgetSettingsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                final Intent intent = new Intent(AppPreferences.this, AppWidgetPreferences.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Set before the start so the onPause it causes does not restart the app; the
                // delayed reset clears it after 1000 ms, and onResume clears it again on return.
                launchingExternal = true;

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(intent);
                    }

                });

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        launchingExternal = false;
                    }
                }, 1000);

                return true;
            }
        });

        // Shows the wait dialog, then builds the background list in a posted runnable so the
        // progress message can appear first.
        backgroundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                showProgress(RefreshState.WAIT);

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        final Dialog dialog = new Dialog(AppPreferences.this);
                        dialog.setContentView(R.layout.background_selector);
                        dialog.setTitle(getString(R.string.background));
                        dialog.setCanceledOnTouchOutside(false);

                        ListView selectBackground = (ListView) dialog.findViewById(R.id.background_list);

                        // Five rows: positions 0 to 3 are built-in backgrounds and position 4 is
                        // the custom image entry.
                        String[] values = new String[]{"1", "2", "3", "4", "..."};

                        BackgroundAdapter adapter = new BackgroundAdapter(AppPreferences.this, values);
                        selectBackground.setAdapter(adapter);

                        selectBackground.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // Every pick stores the position and sets "theme_changed", so
                                // leaving the screen later restarts the home activity with the new
                                // background.
                                selectedBackground = position;
                                Prefs.setPrefInt("dark_background", position);
                                Prefs.setPrefBoolean("theme_changed", true);
                                // A built-in pick clears the custom image path and rebuilds the
                                // row; position 4 waits for the dismiss listener.
                                if (position < 4) {
                                    Prefs.setPrefString("custom_background", "");
                                    if (displayCategory.findPreference(backgroundPref.getKey()) != null)
                                        displayCategory.removePreference(backgroundPref);

                                    if (displayCategory.findPreference(backgroundPref.getKey()) == null) {
                                        displayCategory.addPreference(backgroundPref);
                                    }
                                }
                                dialog.dismiss();
                            }
                        });

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The last entry picks a custom image.
                                if (selectedBackground == 4) {

                                    // With storage permission already granted, the picker opens at
                                    // once. Otherwise, awaitingResult keeps onPause quiet during
                                    // the prompt, and request code 15 is answered in
                                    // onRequestPermissionsResult.
                                    if (ContextCompat.checkSelfPermission(AppRef.getAppContext(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED) {

                                        launchImagePicker();

                                    } else {
                                        awaitingResult = true;
                                        ActivityCompat.requestPermissions(AppPreferences.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                15);
                                    }
                                }
                            }
                        });

                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });

                        if (!isFinishing()) {
                            dialog.show();
                        }

                        // Dismissed after the list dialog is shown, ending the wait started by the
                        // click.
                        try {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                        } catch (Exception ignored) {
                        }
                    }

                });
                // Returning false leaves the click to the row's default handling as well.
                return false;
            }
        });

        // Opens the system notification sound picker with the stored sound preselected, or the
        // default notification sound when none is stored; request code 105 brings the result to
        // onActivityResult.
        alertSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Prefs.getPrefString("alert_sound", "").equals("")
                            ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(Prefs.getPrefString("alert_sound", "")));
                    launchingExternal = true;
                    startActivityForResult(intent, 105);
                } catch (Exception ignored) {
                }
                return false;
            }
        });

        // Opens a store page in a new task; launchingExternal keeps onPause from restarting the
        // app while it is open.
        disableAdsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                launchingExternal = true;
                final Intent manageIntent = new Intent(Intent.ACTION_VIEW);
                manageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                manageIntent.setData(Uri.parse("market://details?id=com.example.weatheradfree"));
                try {
                    startActivity(manageIntent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the store page, so nothing leaves this screen.
                    launchingExternal = false;
                }

                return false;
            }
        });

        // Implement the listener that handles preference changes.
        prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                // Checking auto location enables the GPS option and stores "auto_loc_request" as
                // "true", which onPause reads; unchecking only disables the GPS option and leaves
                // that string as it is.
                if (key.equals(autoLocationPref.getKey())) {
                    if (autoLocationPref.isChecked()) {
                        dontUseGpsPref.setEnabled(true);
                        Prefs.setPrefString("auto_loc_request", "true");
                    } else {
                        dontUseGpsPref.setEnabled(false);
                    }
                }

                // Any unit or time display change marks preferences as changed and redraws the
                // notification for the default location.
                if (key.equals(tempUnitPref.getKey()) || key.equals(windUnitPref.getKey()) || key.equals(pressureUnitPref.getKey())
                        || key.equals(precipUnitPref.getKey()) || key.equals(visibilityUnitPref.getKey()) || key.equals(use24HrsPref.getKey())
                        || key.equals(removeHourZeroPref.getKey())) {

                    prefStore.setPrefString("preferences_Changes", "true");
                    weatherNotifier.refreshDefaultLocation();

                }

                if (key.equals(tempStatusbarPref.getKey())) {
                    if (tempStatusbarPref.isChecked()) {
                        weatherNotifier.refreshDefaultLocation();
                    } else {
                        // Remove the status bar temperature notification.
                        try {
                            ((NotificationManager) AppRef.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (key.equals(weatherProviderPref.getKey())) {
                    // A non-null hint rejects the new provider: the toast shows the message, and
                    // the previous value is written back to the store and the row, with
                    // "provider_changed" false. A null hint accepts it and makes it the new
                    // previousProvider.
                    String errMsg = providerHelper.getNetworkHint();
                    if (errMsg != null) {
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                        prefStore.commitPrefString("weather_provider", previousProvider);
                        weatherProviderPref.setSummary(previousProvider);
                        weatherProviderPref.setValue(previousProvider);
                        prefStore.setPrefBoolean("provider_changed", false);
                    } else {
                        prefStore.setPrefBoolean("provider_changed", true);
                        previousProvider = weatherProviderPref.getValue();
                        weatherProviderPref.setSummary(weatherProviderPref.getValue());
                    }

                }

                // Finishing right away triggers onPause, which sees "lang_changed" and restarts
                // the home or main activity in the new language.
                if (key.equals(languagePref.getKey())) {
                    prefStore.setPrefBoolean("lang_changed", true);
                    finish();
                }

                // After a theme change, the icon set is reset to 0 for the light theme and 1
                // otherwise. That write uses the icon set row's own key, so when the value changes
                // it also reaches the icon set branch below.
                if (key.equals(themePref.getKey())) {
                    prefStore.setPrefBoolean("theme_changed", true);
                    weatherNotifier.refreshDefaultLocation();
                    if (prefStore.getTheme().equals("light")) {
                        prefStore.commitPrefInt("theme_iconset", 0);
                    } else {
                        prefStore.commitPrefInt("theme_iconset", 1);
                    }
                }

                if (key.equals(iconSetPref.getKey())) {
                    weatherNotifier.refreshDefaultLocation();
                    prefStore.setPrefBoolean("theme_changed", true);
                }

                // Updates summaries in the settings screen.
                refreshSummaries();

                prefStore.getAppLang();
                // Widgets are told to update with no progress indication after every stored
                // change.
                AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
            }
        };

        // Register the preference change listener.
        defaultPrefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);

        // Opens the about screen, marked with a "fromPref" extra; the start is posted so the wait
        // dialog can show first, and it is dismissed right after.
        aboutScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                launchingExternal = true;
                showProgress(RefreshState.WAIT);

                final Intent intent = new Intent(AppPreferences.this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fromPref", true);

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(intent);

                        try {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                        } catch (Exception ignored) {
                        }
                    }

                });

                return true;
            }
        });

        alertCondScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The alert conditions dialog is built by AlertConditionsTask; a new task is
                // created per click, since an AsyncTask runs only once.
                TaskExecutor te = new TaskExecutor();
                AlertConditionsTask rsTask = new AlertConditionsTask();
                // doInBackground ignores its arguments, so an empty array is passed.
                Boolean[] changed = new Boolean[0];
                te.executeTask(rsTask, changed);

                return true;
            }
        });

        refreshSummaries();

        // Request code 23 in the starting intent opens the provider list at once.
        if (getIntent().hasExtra("requestCode")) {
            int reqCode = getIntent().getIntExtra("requestCode", 0);
            if (reqCode == 23) {
                if (!isFinishing()) {
                    weatherProviderPref.openDialog();
                }
            }
        }

        // Baseline for rolling back a rejected provider change made later on this screen.
        previousProvider = prefStore.getWeatherProvider();

        // Hides the banner ad while this screen is shown.
        Appodeal.hide(this, Appodeal.BANNER);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On LG devices at API 16 or lower, the menu key's down event is consumed here and onKeyUp
        // opens the options menu. compareTo returning 0 means an exact, case-sensitive match with
        // "LGE".
        if ((keyCode == KeyEvent.KEYCODE_MENU)
                && (Build.VERSION.SDK_INT <= 16)
                && (Build.MANUFACTURER.compareTo("LGE") == 0)) {
            return true; // Handle the menu key on LG devices up to API 16.
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_MENU) && (Build.VERSION.SDK_INT <= 16)
                && (Build.MANUFACTURER.compareTo("LGE") == 0)) {

            openOptionsMenu();
            return true; // Handle the menu key on LG devices up to API 16.
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item finishes the screen like the custom up arrow; other items go to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Back from any picker or outside screen, so later pauses may restart the app again.
        launchingExternal = false;
        super.onResume();
    }

    @Override
    protected void onStop() {

        // Both dialogs are dismissed when the screen stops, so no dialog window stays attached to
        // an activity that is no longer visible.
        super.onStop();

        // Release dialogs.
        if (locationDialog != null)
            locationDialog.dismiss();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }
}
