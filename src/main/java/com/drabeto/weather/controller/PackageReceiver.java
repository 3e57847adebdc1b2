/*
 * Reacts only to the boot-completed broadcast. It asks widgets to update at once, then queues two
 * tasks: one reschedules the update job on API 23 and up, and the other starts the wearable
 * listener service if its flag is clear.
 */
package com.drabeto.weather.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class PackageReceiver extends BroadcastReceiver {
    /**
     * Bound to the looper of the thread that creates the receiver, on which both posted tasks run.
     */
    private Handler handler = new Handler();

    public PackageReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Relies on AppRef.getAppContext, which is set in the Application's onCreate; Android
            // runs that before any receiver in the process.
            AppRef.getAppContext().sendBroadcast(new Intent("android.appwidget.action.APPWIDGET_UPDATE"));
            handler.post(new Runnable() {
                public void run() {
                    try {
                        // Below API 23 nothing is scheduled here; the wake-up alarm for those
                        // versions is set in AppRef.onCreate.
                        if (Build.VERSION.SDK_INT >= 23) {
                            UpdateScheduler.scheduleUpdateJob(AppRef.getAppContext());
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            handler.post(new Runnable() {
                public void run() {
                    try {
                        // Started only when no started instance has set wearServiceStarted.
                        if (!AppUtils.wearServiceStarted) {
                            Log.w("Service_Wear", "isNotRunning");
                            Intent mStartServiceIntent = new Intent(AppRef.getAppContext(), AWListenerService.class);
                            AppRef.getAppContext().startService(mStartServiceIntent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }
}
