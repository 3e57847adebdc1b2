package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' MessageEvent: a message received from a node.
 */
public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
