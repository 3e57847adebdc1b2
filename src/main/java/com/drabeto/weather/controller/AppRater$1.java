package com.drabeto.weather.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class AppRater$1 implements DialogInterface.OnClickListener {
  final AppRater appRater;
  final Context context;

  public AppRater$1(AppRater appRater, Context context) {
    this.appRater = appRater;
    this.context = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Set before leaving the app, so the rating prompt is suppressed even if the store page fails
    // to open.
    Prefs.setPrefBoolean("apprater_dontshowagain", true);
    // Opens this package's store page through a market: URI; without an app that handles it,
    // nothing opens.
    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + AppRef.getAppContext().getPackageName()));
    try {
      this.context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // No installed app can open the store page; nothing else to do.
    }
  }
}
