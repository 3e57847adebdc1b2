/*
 * Obtains one device location through the fused location API for a caller that polls the public
 * fields. requestLocation builds and connects a client. onConnected then takes the last known fix
 * and either accepts it, when it is recent enough or beats the saved place, or asks for fresh
 * updates at high or balanced priority depending on the GPS settings. The first accepted fix goes
 * through onLocationChanged into lastLocation, its time and accuracy are stored in preferences,
 * and the client is disconnected. isSameLocation separately compares two places within a one-day
 * window.
 */
package com.drabeto.weather.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.Place;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public final class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Both flags are refreshed by hasEnabledProvider; gpsEnabled is not updated while GPS is
     * turned off by preference.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    /**
     * Cleared by requestLocation and filled by onLocationChanged; callers read it directly to
     * learn whether a fix has arrived.
     */
    public Location lastLocation = null;
    private Location lastKnownLocation = null;
    private Location oldLocation = null;
    private LocationRequest balancedRequest;
    private LocationRequest highAccuracyRequest;
    private LocationManager locationManager = null;
    private GoogleApiClient apiClient;

    /**
     * Only -1 and 1 are assigned in this class: -1 at the start of each request and 1 when
     * building or starting the request fails.
     */
    public int requestState = -1;
    private boolean forceUpdate;

    /**
     * The place's name and url strings are parsed as latitude and longitude respectively.
     */
    private Place savedPoint = null;
    private boolean showErrors = false;

    private Prefs prefs = null;

    public LocationHelper(Place savedPoint, boolean showErrors) {
        super();
        this.showErrors = showErrors;
        this.savedPoint = savedPoint;
        if (prefs == null) {
            prefs = Prefs.getInstance();
        }
    }

    /**
     * Returns true at once for any fix at most two minutes old by wall clock, or when there is no
     * current best. Beyond that, a time difference over two minutes decides, and otherwise
     * accuracy decides. Example: a fix 90 s newer and 150 m less accurate is accepted from the
     * same provider but rejected from another. Any exception yields false.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        try {
            long TWO_MINUTES = 1000 * 60 * 2;
            if (System.currentTimeMillis() - location.getTime() <= TWO_MINUTES) {
                return true;
            }
            if (currentBestLocation == null) {
                return true;
            }
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                return true;
            } else if (isSignificantlyOlder) {
                return false;
            }
            // Accuracy is a radius in metres truncated to int, so a positive delta means the new
            // fix is less precise.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            String provider1 = location.getProvider();
            String provider2 = currentBestLocation.getProvider();
            // Providers are compared in a null-safe way, so two null providers count as the same.
            boolean isFromSameProvider = provider1 == null ? provider2 == null : provider1.equals(provider2);
            if (isMoreAccurate) {
                return true;
            } else if (isNewer && !isLessAccurate) {
                return true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isSameLocation(Place currLoc, Place newLoc) {
        // Within 86400000 ms (24 h) of curr_loc_time, two non-empty places less than 600 m apart
        // return true and leave the timestamp alone. Every other outcome resets curr_loc_time to
        // now and returns false, which starts a new 24-hour window. Example: places 450 m apart,
        // last reset 3 h ago, gives true. Non-numeric strings make parseDouble throw, and that is
        // not caught here.
        if ((System.currentTimeMillis() - Prefs.getPrefLong("curr_loc_time")) < 86400000) {
            if (currLoc == null || newLoc == null) {
                Log.i("sameLocation", "NULL");
            } else if (currLoc.name.equals("") || currLoc.url.equals("") || newLoc.name.equals("") || newLoc.url.equals("")) {
                Log.i("sameLocation", "Empty");
            } else {
                Location currPoint = new Location("currPoint");
                currPoint.setLatitude(Double.parseDouble(currLoc.name));
                currPoint.setLongitude(Double.parseDouble(currLoc.url));
                Location newPoint = new Location("newPoint");
                newPoint.setLatitude(Double.parseDouble(newLoc.name));
                newPoint.setLongitude(Double.parseDouble(newLoc.url));
                if (currPoint.distanceTo(newPoint) < 600) {
                    return true;
                }
            }
        }
        Prefs.setPrefLong("curr_loc_time", System.currentTimeMillis());
        return false;
    }

    private void requestLocationUpdates() {
        try {
            // Acts only on a connected client; without the fine-location permission, nothing is
            // registered and requestState is left unchanged.
            if (apiClient != null && apiClient.isConnected()) {
                // High accuracy is used only when the GPS provider is enabled and not turned off
                // by preference; otherwise balanced power accuracy is used.
                if (gpsEnabled && !Prefs.isDontUseGps()) {
                    highAccuracyRequest = LocationRequest.create();
                    highAccuracyRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                } else {
                    balancedRequest = LocationRequest.create();
                    balancedRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                }
                if (ContextCompat.checkSelfPermission(AppRef.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (highAccuracyRequest != null) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, highAccuracyRequest, this);
                    }
                    if (balancedRequest != null) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, balancedRequest, this);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void stopLocationUpdates() {
        try {
            if (apiClient != null && apiClient.isConnected()) {
                // Removing the listener and disconnecting means no further callbacks arrive after
                // the first accepted fix; the method does nothing on a client that is not
                // connected.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
        } catch (Exception e) {
            Log.e("RemoveUpdates", "", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored. The method is also called directly from onConnected with the
        // cached fix, which then stops the client the same way.
        if (location != null) {
            lastLocation = location;
            Prefs.setPrefLong("last_loc_time", location.getTime());
            Prefs.setLastLocAccuracy(location.getAccuracy());
            stopLocationUpdates();
        }
    }

    public void requestLocation(boolean forceUpdate) {
        try {
            this.forceUpdate = forceUpdate;
            requestState = -1;
            // A new client is built on every call, and lastLocation is cleared so that the poller
            // waits for a fresh fix.
            apiClient = new GoogleApiClient.Builder(AppRef.getAppContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            if (apiClient != null) {
                lastLocation = null;
                // The client connects only when hasEnabledProvider reports a usable provider;
                // otherwise nothing further happens and requestState stays -1.
                if (hasEnabledProvider() && (!apiClient.isConnected() || !apiClient.isConnecting())) {
                    apiClient.connect();
                }
            } else {
                if (showErrors) {
                    LayoutInflater inflater = LayoutInflater.from(AppRef.getAppContext());
                    View layout = inflater.inflate(R.layout.toast_layout, null);
                    // The 40 dp offset is converted to pixels by the screen density; for example,
                    // density 2.0 places the toast 80 px above the bottom.
                    float density = AppRef.getAppContext().getResources().getDisplayMetrics().density;
                    TextView text = (TextView) layout.findViewById(android.support.v4.R.id.text);
                    text.setText(R.string.gms_error);
                    Toast toast = new Toast(AppRef.getAppContext());
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, (int) (40 * density));
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
                requestState = 1;
            }
        } catch (Exception e) {
            // Any exception while building or connecting marks the request as failed.
            requestState = 1;
            Log.e("RequestLocation", "", e);
        }
    }

    public boolean hasEnabledProvider() {
        boolean hasProvider = false;
        if (locationManager == null) {
            locationManager = (LocationManager) AppRef.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        }
        // With GPS allowed, either the GPS or the network provider is enough; with GPS turned off
        // by preference, only the network provider counts. A provider check that throws leaves its
        // flag at the previous value.
        if (!Prefs.isDontUseGps()) {
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {
            }
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        if (!Prefs.isDontUseGps()) {
            if (gpsEnabled || networkEnabled) {
                hasProvider = true;
            }
        } else {
            if (networkEnabled) {
                hasProvider = true;
            }
        }
        return hasProvider;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            if (apiClient != null && apiClient.isConnected()) {
                if (ContextCompat.checkSelfPermission(AppRef.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (lastKnownLocation != null) {
                // A forced request refreshes when the cached fix is at least the update interval
                // old, in minutes; with an interval of 30, a 45-minute-old fix triggers updates,
                // while a 10-minute-old one goes on to the comparison.
                if (forceUpdate && System.currentTimeMillis() - lastKnownLocation.getTime() >= Prefs.getUpdatesInterval() * 60 * 1000) {
                    requestLocationUpdates();
                } else {
                    if (savedPoint == null || savedPoint.name.equals("") || savedPoint.url.equals("")) {
                        oldLocation = null;
                    } else {
                        oldLocation = new Location("old_location");
                        oldLocation.setLatitude(Double.parseDouble(savedPoint.name));
                        oldLocation.setLongitude(Double.parseDouble(savedPoint.url));
                        oldLocation.setTime(Prefs.getPrefLong("last_loc_time"));
                        // The accuracy is read directly from the weather_preference shared
                        // preferences, defaulting to 0.
                        oldLocation.setAccuracy(AppRef.getAppContext().getSharedPreferences("weather_preference", 0).getFloat("last_loc_accuracy", 0f));
                    }
                    // If the cached fix wins, it is stored and delivered at once with no network
                    // request; otherwise fresh updates are requested.
                    if (isBetterLocation(lastKnownLocation, oldLocation)) {
                        Prefs.setPrefLong("last_loc_time", lastKnownLocation.getTime());
                        Prefs.setLastLocAccuracy(lastKnownLocation.getAccuracy());
                        onLocationChanged(lastKnownLocation);
                    } else {
                        requestLocationUpdates();
                    }
                }
            } else {
                requestLocationUpdates();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection only stops updates; requestState is not changed, so a poller still
        // sees -1.
        stopLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("ConnectionSuspended", "OK");
    }
}
