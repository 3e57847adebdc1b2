package com.drabeto.weather.controller;

import android.content.DialogInterface;
import android.widget.CheckBox;

public final class AppRater$2 implements DialogInterface.OnClickListener {
  final AppRater appRater;
  final CheckBox checkBox;

  public AppRater$2(AppRater appRater, CheckBox checkBox) {
    this.appRater = appRater;
    this.checkBox = checkBox;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Checked means never ask again. Otherwise the launch count and first-launch date are reset to
    // 0.
    if (this.checkBox.isChecked()) {
      Prefs.setPrefBoolean("apprater_dontshowagain", true);
    } else {
      Prefs.setPrefLong("apprater_launch_count", 0L);
      Prefs.setPrefLong("apprater_date_firstlaunch", 0L);
    }
  }
}
