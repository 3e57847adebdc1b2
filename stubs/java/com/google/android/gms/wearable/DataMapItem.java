package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' DataMapItem: a data item read back as a DataMap.
 */
public final class DataMapItem {

    private final Uri uri;
    private final DataMap dataMap;

    private DataMapItem(DataItem item) {
        this.uri = item.getUri();
        this.dataMap = DataMap.fromByteArray(item.getData());
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem);
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
