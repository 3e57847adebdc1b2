/*
 * Shows a privacy notice dialog until the user accepts it once. Pressing OK stores the
 * "privacy_alert_dontshowagain" flag and opens the privacy policy page in a viewer, so later calls
 * return at once. Closing the dialog any other way leaves the flag unset, and the dialog shows
 * again next time.
 */
package com.drabeto.weather.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;

import com.bean.leap.weather.live.R;

/**
 * This class shows a Privacy policy dialog
 */
public final class PrivacyDialog {

    Prefs config = Prefs.getInstance();

    public void showPrivacyDialog(final Context context) {
        //don't show Alert dialog if user has checked the "don't show again"
        if (Prefs.getPrefBoolean("privacy_alert_dontshowagain", false)) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Null root, so the custom layout is used as-is inside the dialog along with the title and
        // message set below.
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(dialogView);

        builder.setTitle(context.getString(R.string.privacy_title));
        // The notice resource contains HTML markup, which fromHtml turns into styled text.
        Spanned text = Html.fromHtml(context.getString(R.string.privacy_notice));
        builder.setMessage(text);


        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //save preference, we don't show the alert again
                Prefs.setPrefBoolean("privacy_alert_dontshowagain", true);

                //Display the privacy policy :
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed because the given context may not be an Activity, and starting an
                // activity from a non-Activity context requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("http://www.appmaker.example/apps/PrivacyPolicy.htm"));
                context.startActivity(intent);
            }
        });
        builder.show();

    }

}
