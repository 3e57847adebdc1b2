package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: a marker placed on a GoogleMap, as its MarkerOptions gave it.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    /**
     * Public here; Play services creates markers only through GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
