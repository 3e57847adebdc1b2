/*
 * Routes a permission request through a tappable notification. requestPermission packs the
 * permission list and request code into an intent, wraps it in a PendingIntent and posts it.
 * Tapping starts this activity: onCreate asks for those permissions, and the result callback
 * forwards the grant array to the application object before closing. One request code ties the
 * steps together, serving as PendingIntent request code, notification id and permission request
 * code.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.bean.leap.weather.live.R;

/**
 * Asks the user for runtime permissions from code that has no activity at hand (receivers and
 * background refreshes). The callers check the permission first, so this only asks: a
 * notification with the given title and text opens this activity (no layout), which asks the
 * system for the permissions, hands the answer to the app's callback and finishes.
 */
public final class PermissionHelper extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String CHANNEL_ID = "devex_weather_free_permission";

    public static void requestPermission(AppRef app, String[] permissions, int requestCode, String title, String body) {
        // These extra keys must match the ones read back in onCreate.
        Intent intent = new Intent(app, PermissionHelper.class).putExtra("permissions", permissions).putExtra("requestCode", requestCode);
        // The intent is built on the application context rather than an activity, which needs a
        // new task to start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a tap delivers the latest permission list.
        PendingIntent contentIntent = PendingIntent.getActivity(app, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; re-creating an existing channel leaves it unchanged,
        // so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    app.getString(R.string.permission_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.not_icon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        // The request code is the notification id, so asking again for the same permission
        // replaces the earlier notification.
        notificationManager.notify(requestCode, builder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing requestCode extra falls back to 0.
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra("permissions"), getIntent().getIntExtra("requestCode", 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ((AppRef) getApplication()).onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishing after forwarding the result keeps this layout-less screen off the back stack.
        finish();
    }
}
