package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices: the location API token and the fused
 * location provider, which here reads the platform's LocationManager (see PlatformFusedLocation).
 */
public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocation();

    private LocationServices() {
    }
}
