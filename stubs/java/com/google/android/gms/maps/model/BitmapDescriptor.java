package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Maps' BitmapDescriptor: the image of a marker, made by
 * BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    /**
     * Public here, unlike Play services' BitmapDescriptor, which exposes no bitmap.
     */
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
