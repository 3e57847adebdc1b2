/*
 * Lets the user type a place name, geocodes it on one background task, then loads weather for that
 * place on a second task and saves it as a new or replacement location. A search click starts
 * SearchTask, and only SearchTask's onPostExecute starts LookupTask, and only when a non-null
 * Place came back. Both tasks share the dialog's location, errorMessage and cancelled fields and a
 * single ProgressDialog: each onPreExecute shows it and the final onPostExecute hides it. Helpers
 * and views are created in onCreate, which must run before either task can start.
 */
package com.drabeto.weather.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AddressResolver;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.NetworkStatus;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TaskExecutor;
import com.drabeto.weather.controller.WeatherFetcher;
import com.drabeto.weather.controller.WeatherNotifier;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.WeatherInfo;

public final class LocationDialog extends Dialog {

    /**
     * Set at construction. When true and at least one location is stored, LookupTask overwrites
     * the entry at index 0 instead of adding one, and then refreshes the default location.
     */
    private boolean addMode = false;
    private WeatherRepository locationStore = null;
    private AddressResolver locationProvider;
    private Place location;
    private WeatherFetcher weatherLoader;
    private WeatherInfo weatherData;
    private WeatherNotifier locationRepository;
    /**
     * Fetched in onCreate, but the tasks call Prefs through its static methods rather than through
     * this field.
     */
    Prefs preferences = null;
    private Handler handler;
    /**
     * Raw text of the last search handed to the geocoder.
     */
    private String query;
    /**
     * Shared by both tasks. Each onPreExecute shows it and dismissProgress hides it. Cancelling it
     * sets cancelled.
     */
    ProgressDialog progressDialog;
    private NetworkStatus connectivityChecker;
    /**
     * Reset at the start of each task and set when the progress dialog is cancelled. While true,
     * onPostExecute shows no failure toast or provider prompt, though the background work itself
     * still runs to its end.
     */
    boolean cancelled = false;
    /**
     * Holds the network hint from NetworkStatus. When it is non-null, a task returns false before
     * any network call, and onPostExecute shows this text instead of a generic failure message.
     */
    private String errorMessage;
    EditText inputField;
    private Button searchButton;
    private Button cancelButton;

    public LocationDialog(Context context, boolean addMode) {
        super(context);
        this.addMode = addMode;
    }

    /**
     * Hides the shared progress dialog only if it is up. Any exception from dismiss is swallowed,
     * so onStop, the cancel button and both tasks can call this at any time without their own
     * guard.
     */
    final void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
            // Ignore error
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field is created only when still null, so a value set earlier is kept if onCreate
        // runs again.
        if (preferences == null) {
            preferences = Prefs.getInstance();
        }
        // The app language is applied before the layout is inflated, so the title, hint and button
        // labels below resolve in that language.
        AppUtils.applyLocale(Prefs.getAppLang());
        this.setContentView(R.layout.location_dialog);
        this.setTitle(this.getContext().getString(R.string.str_select_loc_title));
        if (locationStore == null) {
            locationStore = new WeatherRepository();
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (inputField == null) {
            inputField = findViewById(R.id.inputCountry);
        }
        inputField.setHint(this.getContext()
                .getString(R.string.strLocationHint));
        if (searchButton == null) {
            searchButton = findViewById(R.id.btnSearch);
        }
        searchButton.setText(this.getContext().getString(
                R.string.strBtnSearch));
        searchButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Input that is empty or only whitespace gets a toast. Otherwise the untrimmed
                // text is passed to SearchTask.
                if (!inputField.getText().toString().trim().equals("")) {
                    // A new task is built on every click, because an AsyncTask instance can be
                    // executed only once.
                    TaskExecutor executor = new TaskExecutor();
                    executor.executeTask(
                            new SearchTask(),
                            new String[]{inputField.getText().toString()});
                } else {
                    Toast.makeText(
                            LocationDialog.this.getContext(),
                            LocationDialog.this
                                    .getContext()
                                    .getString(
                                            R.string.strLocationInvalid),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        if (cancelButton == null) {
            cancelButton = findViewById(R.id.btnCancel);
        }
        cancelButton.setText(this.getContext().getString(
                R.string.strBtnCancel));
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // The progress dialog is hidden first, so it does not stay on screen after this
                // dialog is cancelled.
                dismissProgress();
                LocationDialog.this.cancel();
            }
        });
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this.getContext());
        }
        // Outside touches cannot close the progress dialog. It goes away only through
        // dismissProgress or by being cancelled, which runs the listener below.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressDialog.dismiss();
                // Only flags the cancel so onPostExecute stays quiet. The running task is not
                // stopped.
                cancelled = true;
            }
        });
        if (connectivityChecker == null) {
            connectivityChecker = new NetworkStatus();
        }
        if (locationProvider == null) {
            locationProvider = new AddressResolver();
        }
        if (connectivityChecker == null) {
            connectivityChecker = new NetworkStatus();
        }
        if (weatherLoader == null) {
            weatherLoader = new WeatherFetcher();
        }
        if (locationRepository == null) {
            locationRepository = new WeatherNotifier();
        }
    }

    /**
     * Loads the weather for the found place and stores it as a location.
     */
    final class LookupTask extends
            AsyncTask<Place, Integer, Boolean> {

        /**
         * The stored location at index 0, which is replaced in add mode when at least one location
         * already exists.
         */
        private CityWeather locationEntry;

        /**
         * Runs on the worker thread and returns false if there is a network hint. Otherwise it
         * fetches weather for params[0] and persists the result. With addMode and a positive
         * location_count, the first stored entry is updated in place; otherwise a new MANUAL
         * location is added and new_location is flagged. For example, addMode true with
         * location_count 0 takes the add branch. A null Place, null weather or any exception
         * returns false and leaves errorMessage null.
         */
        private Boolean fetchLocation(Place... params) {
            boolean success = false;
            try {
                LocationDialog.this.errorMessage = connectivityChecker.getNetworkHint();
                if (errorMessage != null) {
                    return false;
                }
                location = params[0];
                if (location != null) {
                    weatherData = weatherLoader.fetchWeather(
                            true, location, Prefs.getWeatherProvider(), false, addMode);
                    if (weatherData != null) {
                        if (Prefs.getPrefInt("location_count") > 0
                                && addMode) {
                            locationEntry = locationStore.getLocationByIndex(0);
                            locationRepository.updateLocation(locationEntry, location, weatherData);
                        } else {
                            locationRepository.addLocation(location, weatherData, WeatherNotifier.UpdateMode.MANUAL);
                            Prefs.setPrefBoolean("new_location", true);
                        }
                        success = true;
                    }
                }
            } catch (Exception ignored) {
                // Ignore error
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(Place... params) {
            return fetchLocation(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Hides the progress dialog first, in every outcome.
            dismissProgress();
            if (result) {
                try {
                    Prefs.getAppLang();
                    AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.HIDE);
                    // On success this hides the widget's progress state and refreshes the default
                    // location only in add mode. It then flags item_added, clears the input and
                    // closes the dialog. Exceptions are swallowed, so a failure here can leave the
                    // dialog open.
                    if (addMode) {
                        locationRepository.refreshDefaultLocation();
                    }
                    Prefs.setPrefBoolean("item_added", true);
                    inputField.setText("");
                    LocationDialog.this.dismiss();
                } catch (Exception ignored) {
                    // Ignore error
                }
            } else if (!cancelled) {
                // A failure that was not cancelled is handled in one of three ways. A network hint
                // shows that text. A known place whose weather could not be loaded asks whether to
                // change provider. Otherwise a fetch-failed toast is shown.
                if (errorMessage != null) {
                    Toast.makeText(
                            LocationDialog.this.getContext(),
                            LocationDialog.this.errorMessage,
                            Toast.LENGTH_LONG).show();
                } else if (location != null) {
                    // The flag is reset before asking. Only Yes sets open_provider to true and
                    // closes this dialog. No just closes the prompt and leaves the search open.
                    Prefs.setPrefBoolean("open_provider", false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            LocationDialog.this.getContext());

                    builder.setMessage(
                            LocationDialog.this.getContext().getString(R.string.change_provider) + "\n")
                            .setCancelable(false).setPositiveButton(
                            LocationDialog.this.getContext().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Prefs.setPrefBoolean("open_provider", true);
                                    LocationDialog.this.dismiss();
                                }
                            });
                    builder.setNegativeButton(
                            LocationDialog.this.getContext().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } else {
                    Toast.makeText(
                            LocationDialog.this.getContext(),
                            LocationDialog.this
                                    .getContext()
                                    .getString(
                                            R.string.strFetchFailed),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Here the mode is fixed to UPDATE, so the progress text becomes the updating message.
            AppUtils.RefreshState refreshGUIMode = AppUtils.RefreshState.UPDATE;
            try {
                // Cleared so that a cancel from an earlier search does not silence this task's
                // result.
                cancelled = false;
                if (refreshGUIMode == AppUtils.RefreshState.SEARCH) {
                    progressDialog.setMessage(LocationDialog.this
                            .getContext().getString(
                                    R.string.strOnSearching));
                } else if (refreshGUIMode == AppUtils.RefreshState.UPDATE) {
                    progressDialog.setMessage(
                            LocationDialog.this.getContext().getString(
                                    R.string.strOnUpdating));
                } else if (refreshGUIMode == AppUtils.RefreshState.WAIT) {
                    progressDialog.setMessage(
                            LocationDialog.this.getContext().getString(
                                    R.string.strFetchingData));
                }
                // After SearchTask hands off, the progress dialog is usually still showing,
                // because SearchTask returns without dismissing it. This guard avoids showing it
                // twice.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ignored) {
                // Ignore error
            }
        }

    }

    /**
     * Looks up the place the user typed in.
     */
    final class SearchTask extends
            AsyncTask<String, Integer, Boolean> {

        /**
         * Returns true whenever geocode finishes without throwing, even when it finds nothing.
         * onPostExecute tells found from not found by checking location for null. A network hint
         * or any exception returns false.
         */
        private Boolean searchLocation(String... params) {
            boolean success = false;
            try {
                LocationDialog.this.errorMessage = connectivityChecker.getNetworkHint();
                if (errorMessage != null) {
                    return false;
                }
                query = params[0];
                location = locationProvider.geocode(query);
                success = true;
            } catch (Exception ignored) {
                // Ignore error
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return searchLocation(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // A found place is passed straight to LookupTask.
                if (location != null) {
                    TaskExecutor executor = new TaskExecutor();
                    executor.executeTask(new LookupTask(),
                            new Place[]{location});
                    // Returning here skips dismissProgress below, so the same progress dialog
                    // stays up through LookupTask, which dismisses it when it finishes.
                    return;
                } else {
                    Toast.makeText(
                            LocationDialog.this.getContext(),
                            LocationDialog.this
                                    .getContext()
                                    .getString(
                                            R.string.strLocationFailed),
                            Toast.LENGTH_LONG).show();
                }
            } else if (errorMessage != null) {
                // A network hint is shown only if the user did not cancel. A cancelled search ends
                // silently.
                if (!cancelled) {
                    Toast.makeText(
                            LocationDialog.this.getContext(),
                            LocationDialog.this.errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            } else if (!cancelled) {
                Toast.makeText(
                        LocationDialog.this.getContext(),
                        LocationDialog.this.getContext().getString(
                                R.string.strLocationFailed),
                        Toast.LENGTH_LONG).show();
            }
            // Reached on every path except the handoff to LookupTask.
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            // Fixed to SEARCH, so the progress text is the searching message.
            AppUtils.RefreshState refreshGUIMode = AppUtils.RefreshState.SEARCH;
            try {
                cancelled = false;
                if (refreshGUIMode == AppUtils.RefreshState.SEARCH) {
                    progressDialog.setMessage(LocationDialog.this
                            .getContext().getString(
                                    R.string.strOnSearching));
                } else if (refreshGUIMode == AppUtils.RefreshState.UPDATE) {
                    progressDialog.setMessage(
                            LocationDialog.this.getContext().getString(
                                    R.string.strOnUpdating));
                } else if (refreshGUIMode == AppUtils.RefreshState.WAIT) {
                    progressDialog.setMessage(
                            LocationDialog.this.getContext().getString(
                                    R.string.strFetchingData));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ignored) {
                // Ignore error
            }
        }
    }

    @Override
    protected final void onStop() {
        // Hides the progress dialog so it does not outlive this dialog when the dialog stops.
        dismissProgress();
        super.onStop();
    }

}
