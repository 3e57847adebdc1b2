/*
 * The three API fields share one InProcessNode object and its state.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Wearable: the wearable API token and its data, node and
 * message APIs, all served by one in-process node (InProcessNode).
 */
public class Wearable {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API");

    public static final DataApi DataApi = InProcessNode.INSTANCE;

    public static final NodeApi NodeApi = InProcessNode.INSTANCE;

    public static final MessageApi MessageApi = InProcessNode.INSTANCE;

    private Wearable() {
    }
}
