package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' PutDataMapRequest: a data item to put, whose content is a
 * DataMap.
 */
public final class PutDataMapRequest {

    private final PutDataRequest request;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(PutDataRequest request) {
        this.request = request;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.create(path));
    }

    public Uri getUri() {
        return request.getUri();
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** The request to put, its data being the map's bytes (DataMap.toByteArray). */
    public PutDataRequest asPutDataRequest() {
        return request.setData(dataMap.toByteArray());
    }
}
