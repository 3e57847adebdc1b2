package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener: receives the fixes that the
 * fused location provider delivers.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
