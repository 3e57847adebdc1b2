package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the wearable network of Google Play services: one node, in this process, that is
 * always connected. Data items put are kept by path (wear://in-process-node&lt;path&gt;) and can be
 * read back with getDataItem. A message sent to the node reaches the app's own listener service
 * (the WearableListenerService its manifest declares for MESSAGE_RECEIVED or BIND_LISTENER): a
 * running instance gets onMessageReceived on the main thread; otherwise the service is started
 * with the message, which its onStartCommand hands to onMessageReceived.
 */
final class InProcessNode implements DataApi, NodeApi, MessageApi, Node {

    static final InProcessNode INSTANCE = new InProcessNode();

    static final String NODE_ID = "in-process-node";

    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private final Map<String, byte[]> dataItems = new LinkedHashMap<>();
    private int nextRequestId = 1;

    private InProcessNode() {
    }

    // Node

    @Override
    public String getId() {
        return NODE_ID;
    }

    @Override
    public String getDisplayName() {
        return "In-process node";
    }

    @Override
    public boolean isNearby() {
        return true;
    }

    // NodeApi

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // Lists this node itself, unlike Play services, whose getConnectedNodes leaves out the
        // local node.
        final List<Node> nodes = Collections.<Node>singletonList(this);
        return PendingResults.immediatePendingResult((GetConnectedNodesResult) new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    // DataApi

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        String path = request.getUri().getPath();
        byte[] data = request.getData();
        synchronized (dataItems) {
            // The item is only stored: no listener gets onDataChanged, unlike Play services, which
            // tells listener services when a data item changes.
            dataItems.put(path, data);
        }
        return PendingResults.immediatePendingResult(itemResult(item(path, data)));
    }

    /** The item stored under the URI's path; the URI's host, when given, must be this node's id. */
    @Override
    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        DataItem found = null;
        if (uri.getHost() == null || uri.getHost().equals(NODE_ID)) {
            synchronized (dataItems) {
                if (dataItems.containsKey(uri.getPath())) {
                    found = item(uri.getPath(), dataItems.get(uri.getPath()));
                }
            }
        }
        return PendingResults.immediatePendingResult(itemResult(found));
    }

    private static DataItem item(String path, final byte[] data) {
        final Uri uri = new Uri.Builder().scheme("wear").authority(NODE_ID).path(path).build();
        return new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
    }

    private static DataItemResult itemResult(final DataItem item) {
        return new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        };
    }

    // MessageApi

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final int requestId;
        synchronized (this) {
            requestId = nextRequestId++;
        }
        final Status status;
        if (NODE_ID.equals(nodeId)) {
            deliver(client.getContext(), new Message(requestId, path, data));
            status = Status.RESULT_SUCCESS;
        } else {
            status = new Status(TARGET_NODE_NOT_CONNECTED);
        }
        return PendingResults.immediatePendingResult((SendMessageResult) new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    private static void deliver(Context context, final Message message) {
        for (ComponentName service : listenerServices(context, message.path)) {
            final WearableListenerService running = WearableListenerService.running(service.getClassName());
            if (running != null) {
                // The call is posted to the main thread, unlike Play services, which calls a
                // listener service's onMessageReceived on a background thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        running.onMessageReceived(message);
                    }
                });
            } else {
                Intent intent = new Intent(WearableListenerService.MESSAGE_RECEIVED, message.uri()).setComponent(service);
                message.putInto(intent);
                context.startService(intent);
            }
        }
    }

    /** The app's services that listen for this message, as its manifest declares them. */
    private static List<ComponentName> listenerServices(Context context, String path) {
        List<ComponentName> services = new ArrayList<>();
        Intent[] queries = {
                new Intent(WearableListenerService.MESSAGE_RECEIVED, new Uri.Builder().scheme("wear").authority(NODE_ID).path(path).build()),
                new Intent(WearableListenerService.BIND_LISTENER)};
        for (Intent query : queries) {
            query.setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(query, 0);
            if (found == null) {
                continue;
            }
            for (ResolveInfo info : found) {
                ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                if (!services.contains(name)) {
                    services.add(name);
                }
            }
        }
        return services;
    }

    static final class Message implements MessageEvent {
        private static final String EXTRA_REQUEST_ID = "com.google.android.gms.wearable.standin.REQUEST_ID";
        private static final String EXTRA_PATH = "com.google.android.gms.wearable.standin.PATH";
        private static final String EXTRA_DATA = "com.google.android.gms.wearable.standin.DATA";

        private final int requestId;
        private final String path;
        private final byte[] data;

        Message(int requestId, String path, byte[] data) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
        }

        Uri uri() {
            return new Uri.Builder().scheme("wear").authority(NODE_ID).path(path).build();
        }

        void putInto(Intent intent) {
            intent.putExtra(EXTRA_REQUEST_ID, requestId);
            intent.putExtra(EXTRA_PATH, path);
            intent.putExtra(EXTRA_DATA, data);
        }

        /** The message an intent from deliver() carries, or null for any other intent. */
        static Message from(Intent intent) {
            if (intent == null || !intent.hasExtra(EXTRA_PATH)) {
                return null;
            }
            return new Message(intent.getIntExtra(EXTRA_REQUEST_ID, 0), intent.getStringExtra(EXTRA_PATH), intent.getByteArrayExtra(EXTRA_DATA));
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return NODE_ID;
        }

        @Override
        public String toString() {
            return "MessageEvent[" + requestId + "," + path + "," + (data == null ? "null" : String.valueOf(data.length)) + "," + NODE_ID + "]";
        }
    }
}
