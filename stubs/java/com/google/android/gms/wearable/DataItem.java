package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' DataItem: a stored data item, addressed by
 * wear://&lt;node id&gt;&lt;path&gt;.
 */
public interface DataItem {
    Uri getUri();

    byte[] getData();
}
