package com.drabeto.weather.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;

import com.bean.leap.weather.live.R;

/**
 * Holds the shared Prefs instance. The AppRater$1 and AppRater$2 listeners call static Prefs
 * methods instead.
 * appLaunched counts the launches and shows the rating prompt once the app has been opened often
 * enough over enough days; its two buttons are AppRater$1 (rate) and AppRater$2 (later, or never
 * with the box checked). No anonymous class may be added here: javac would name it AppRater$1.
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
        builder.setPositiveButton(context.getString(R.string.rate_now), new AppRater$1(this, context));
        builder.setNegativeButton(context.getString(R.string.rate_later), new AppRater$2(this, checkBox));
        builder.show();
    }
}
