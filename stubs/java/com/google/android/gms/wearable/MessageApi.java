/*
 * Lacks the real addListener and removeListener; only sendMessage is declared.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Google Play services' MessageApi (Wearable.MessageApi).
 */
public interface MessageApi {

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    interface SendMessageResult extends Result {
        int getRequestId();
    }
}
