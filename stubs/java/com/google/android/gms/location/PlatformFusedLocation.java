package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the fused location provider of Google Play services. It takes its fixes from the
 * platform LocationManager (GPS and network providers, which a Robolectric test can set and feed):
 * the last location is the newest last-known fix of the enabled providers, and updates come from
 * the providers the request's priority allows (high accuracy: GPS and network; otherwise the
 * network), delivered to the LocationListener on the calling thread's
 * looper, or the main looper when the caller has none.
 */
final class PlatformFusedLocation implements FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> platformListeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        // The client's connection is never checked, unlike Play services, which throws
        // IllegalStateException when the client is not connected.
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener platformListener = platformListeners.get(listener);
        if (platformListener == null) {
            platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            platformListeners.put(listener, platformListener);
        } else {
            manager.removeUpdates(platformListener);
        }
        List<String> providers = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);
        } else {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : client.getLooper();
        List<String> known = manager.getAllProviders();
        for (String provider : providers) {
            if (known.contains(provider)) {
                // The minimum time and distance are zero and the request's interval is never read,
                // so every fix a provider reports is passed on. Play services paces updates by the
                // interval instead.
                manager.requestLocationUpdates(provider, 0, 0, platformListener, looper);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Override
    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = platformListeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
