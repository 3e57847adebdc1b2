/*
 * Lists launchable activities so the user can pick one as the clock app or the calendar app,
 * marking the one already saved in preferences. onCreate sets clockMode from the launching intent
 * and then starts LoadAppsTask. The task's background step calls loadApps to query the package
 * manager and fill the shared apps field. onPostExecute then builds an AppListAdapter from apps on
 * the UI thread, and a progress dialog covers the load.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppLabelComparator;
import com.drabeto.weather.controller.AppListAdapter;
import com.drabeto.weather.controller.AppRef;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.model.CityItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListActivity extends android.support.v7.app.AppCompatActivity {
	
	/**
	 * Only a default: onCreate always overwrites it before the load task starts, and both loadApps
	 * and the adapter read it.
	 */
	private boolean clockMode = true;
	/**
	 * Written on the background thread and read in onPostExecute on the UI thread.
	 */
	private List<CityItem>	apps;
	private ListView 	listView;
	private Prefs 		prefs;
	private AppListAdapter	adapter;
	private LinearLayout	listLayout;
	private Handler			handler;
	private ProgressDialog 	progressDialog;

	/**
	 * Queries launcher activities in clock mode and calendar-category activities otherwise, sorted
	 * by label with AppLabelComparator. An entry is marked selected when its activity class name
	 * matches the saved "clock_class" or "cal_class" preference for the current mode, ignoring
	 * case. Returns null if the query itself throws.
	 */
	@SuppressLint("DefaultLocale")
	private List<CityItem> loadApps() {

		try {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(!clockMode?Intent.CATEGORY_APP_CALENDAR:Intent.CATEGORY_LAUNCHER);

			PackageManager pManager = AppRef.getAppContext().getPackageManager();

			List<ResolveInfo> resolveInfos = pManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);		
			Collections.sort(resolveInfos, new AppLabelComparator());

			List<CityItem> appList = new ArrayList<CityItem>();

			for (ResolveInfo info : resolveInfos) {
				try {
					CityItem ai = new CityItem();
					ai.country = info.activityInfo.packageName;
					ai.id = info.activityInfo.applicationInfo.processName;
					ai.region = info.activityInfo.name;
					ai.displayName = info.loadLabel(pManager).toString();
					ai.icon = info.loadIcon(pManager);
					// The empty default never equals a real class name, so nothing is preselected
					// until a choice has been saved.
					if (clockMode && Prefs.getPrefString("clock_class", "").equalsIgnoreCase(info.activityInfo.name))
					{
						ai.selected = true;						
					}
					else if (!clockMode && Prefs.getPrefString("cal_class", "").equalsIgnoreCase(info.activityInfo.name))
					{
						ai.selected = true;						
					}
					// Entries that are equal by CityItem equality are skipped, so each appears
					// once.
					if (!appList.contains(ai))
						appList.add(ai);
					
				} catch (Exception e) {
					// A failure for one activity is logged and skipped, and the rest of the list
					// still loads.
					Log.e("FillApps", e.getMessage(), e);
				}
			}
			return appList;
		} catch (Exception e) {
			Log.e("getApps", "", e);
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (prefs == null) prefs = Prefs.getInstance();
		AppUtils.applyLocale(Prefs.getAppLang());
		setContentView(R.layout.activity_app_list);
		if (handler == null) handler = new Handler();
		if (progressDialog == null) progressDialog = new ProgressDialog(AppListActivity.this);
		if (listView == null) listView = (ListView) this.findViewById(R.id.list_tasks);
		if (listLayout == null) listLayout = (LinearLayout) this.findViewById(R.id.list_layout);
		// Only the presence of the extra matters, not its value: any launch carrying "isClockApp"
		// shows clock choices, and any other launch shows calendar choices.
		if (this.getIntent().hasExtra("isClockApp"))
		{
			clockMode = true;
			setTitle(getApplicationContext().getString(R.string.setClockAppTitle));	
		}
		else
		{
			clockMode = false;
			setTitle(getApplicationContext().getString(R.string.setCalAppTitle));	

		}
		// The mode must be known before the background task reads it
		new LoadAppsTask().execute();

		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}


	final class LoadAppsTask extends AsyncTask<Boolean, Boolean, Boolean> {

		private Boolean fetchApps() {
			try {
				apps = loadApps();
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		@Override
		protected final Boolean doInBackground(Boolean... params) {
			return fetchApps();
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// When the result is false, no adapter is set and the list stays empty, but the dialog
			// below is still dismissed.
			if (result) {
				adapter = new AppListAdapter(AppListActivity.this, apps,clockMode);
				listView.setAdapter(adapter);
			}
			try {
				if (progressDialog.isShowing())
				progressDialog.dismiss();
				
			} catch (Exception ex) {
			}
		}

		@Override
		protected final void onPreExecute() {
			try {
				progressDialog.setMessage(AppListActivity.this.getApplicationContext().getString(R.string.strFetchingData));
				if (!progressDialog.isShowing())
					progressDialog.show();
			} catch (Exception ex) {
			}
			super.onPreExecute();
		}
	}
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		// The Up button closes this screen and returns to whichever activity opened it.
		case android.R.id.home: 
			this.finish(); 
			return true; 

		default: 
			return super.onOptionsItemSelected(item); 
		} 
	}
	
		
}
