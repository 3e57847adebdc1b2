package com.drabeto.weather.view;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;

/**
 * About screen: the app's name and version. Opened from the launcher, the drawers (extra
 * fromHome) and the settings (extra fromPref); the up button goes back to whichever opened it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.getTheme().equals("light")) {
            setTheme(R.style.AppTheme);
            getWindow().setBackgroundDrawableResource(R.drawable.light_background);
        } else {
            setTheme(R.style.AppDarkTheme);
            getWindow().setBackgroundDrawableResource(R.drawable.bg_s);
        }
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_about_cat));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A failed package lookup leaves the version empty.
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception ignored) {
        }
        ((TextView) findViewById(R.id.about_app_name)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
