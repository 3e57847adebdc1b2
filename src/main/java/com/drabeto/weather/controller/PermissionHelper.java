package com.drabeto.weather.controller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.bean.leap.weather.live.R;

/**
 * Asks the user for runtime permissions from code that has no activity at hand (receivers and
 * background refreshes). The callers check the permission first, so this only asks: a
 * notification with the given title and text opens this app's system settings page, where the
 * permission can be granted. The next refresh then finds it granted.
 */
public final class PermissionHelper {

    private static final String CHANNEL_ID = "devex_weather_free_permission";

    public static void requestPermission(AppRef app, String[] permissions, int requestCode, String title, String body) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(app, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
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
}
