package com.drabeto.weather.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.bean.leap.weather.live.R;

/**
 * Holds the shared Prefs instance; the button listeners call static Prefs methods instead.
 * appLaunched counts the launches and shows the rating prompt once the app has been opened often
 * enough over enough days; its two buttons are rate, and later (or never with the box checked).
 */
public final class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public Prefs settings;
    
    public AppRater() {
    	this.settings = Prefs.getInstance();
    }

    public final void appLaunched(Context context) {
        if (Prefs.getPrefBoolean("apprater_dontshowagain", false)) {
            return;
        }
        long launchCount = Prefs.getPrefLong("apprater_launch_count") + 1;
        Prefs.setPrefLong("apprater_launch_count", launchCount);
        long firstLaunch = Prefs.getPrefLong("apprater_date_firstlaunch");
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            Prefs.setPrefLong("apprater_date_firstlaunch", firstLaunch);
        }
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context);
        }
    }

    private void showRateDialog(Context context) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(context.getString(R.string.rate_dont_ask));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.rate_title));
        builder.setMessage(context.getString(R.string.rate_message));
        builder.setView(checkBox);
        builder.setPositiveButton(context.getString(R.string.rate_now), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Set before leaving the app, so the rating prompt is suppressed even if the store page fails
                // to open.
                Prefs.setPrefBoolean("apprater_dontshowagain", true);
                // Opens this package's store page through a market: URI; without an app that handles it,
                // nothing opens.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + AppRef.getAppContext().getPackageName()));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the store page; nothing else to do.
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.rate_later), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Checked means never ask again. Otherwise the launch count and first-launch date are reset to
                // 0.
                if (checkBox.isChecked()) {
                    Prefs.setPrefBoolean("apprater_dontshowagain", true);
                } else {
                    Prefs.setPrefLong("apprater_launch_count", 0L);
                    Prefs.setPrefLong("apprater_date_firstlaunch", 0L);
                }
            }
        });
        builder.show();
    }
}
