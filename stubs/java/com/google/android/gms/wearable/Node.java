package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' wearable Node: a device on the wearable network.
 */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
