/*
 * Registers each live instance by class name for the node to find; onDestroy unregisters it only
 * while it is still the registered one.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' WearableListenerService: the app's service that receives
 * messages from the wearable network. Here that network is the in-process node (InProcessNode):
 * while the service is running it gets each message sent to the node through onMessageReceived,
 * on the main thread; when it is started with a message (the node does so when it is not
 * running), onStartCommand hands that message to onMessageReceived.
 */
public abstract class WearableListenerService extends Service {

    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    public static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";

    private static final Map<String, WearableListenerService> runningServices = new HashMap<>();

    static WearableListenerService running(String className) {
        synchronized (runningServices) {
            return runningServices.get(className);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (runningServices) {
            runningServices.put(getClass().getName(), this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (runningServices) {
            if (runningServices.get(getClass().getName()) == this) {
                runningServices.remove(getClass().getName());
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        InProcessNode.Message message = InProcessNode.Message.from(intent);
        if (message != null) {
            onMessageReceived(message);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Nothing binds to the listener in this process. */
    @Override
    public IBinder onBind(Intent intent) {
        // Always null here; the Play services class returns a binder for the BIND_LISTENER action.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
