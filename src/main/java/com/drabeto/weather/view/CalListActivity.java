/*
 * Shows the device's event calendars in a list. onCreate starts LoadCalendarsTask, whose
 * background step fills the shared calendars field from CalendarReader.getEventCalendars.
 * onPostExecute then wraps that list in a CalendarListAdapter on the UI thread. A progress dialog
 * covers the load and is dismissed whether or not the load succeeded.
 */
package com.drabeto.weather.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.CalendarListAdapter;
import com.drabeto.weather.controller.CalendarReader;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.model.HourForecast;

import java.util.List;

public class CalListActivity extends android.support.v7.app.AppCompatActivity {
	/**
	 * Filled on the background thread and read only in onPostExecute after the task finishes.
	 */
	private List<HourForecast>	calendars;
	private ListView 	listView;
	private Prefs 		prefs;
	private CalendarListAdapter	adapter;
	private LinearLayout	listLayout;
	private Handler			handler;
	private ProgressDialog 	progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (prefs == null) prefs = Prefs.getInstance();
		AppUtils.applyLocale(Prefs.getAppLang());
		setContentView(R.layout.activity_cal_list);
		if (handler == null) handler = new Handler();
		if (progressDialog == null) progressDialog = new ProgressDialog(CalListActivity.this);
		if (listView == null) listView = (ListView) this.findViewById(R.id.list_tasks);
		if (listLayout == null) listLayout = (LinearLayout) this.findViewById(R.id.list_layout);
		// The load runs on a worker thread, so the Up button and title set below do not wait for
		// it.
		new LoadCalendarsTask().execute();

		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getApplicationContext().getString(R.string.cal_list));
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}


	final class LoadCalendarsTask extends AsyncTask<Boolean, Boolean, Boolean> {

		private Boolean fetchCalendars() {
			try {
				// getEventCalendars is called statically, so the instance created here is not used
				// afterwards.
				new CalendarReader();
				calendars = CalendarReader.getEventCalendars();
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		@Override
		protected final Boolean doInBackground(Boolean... params) {
			return fetchCalendars();
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// If reading failed, or building the adapter throws, the list is left without an
			// adapter and the screen stays empty.
			if (result) {
				try {
					adapter = new CalendarListAdapter(CalListActivity.this, calendars);
					listView.setAdapter(adapter);
				}
				catch(Exception e)
				{
					
				}
			}
			// Runs whatever the result, so the dialog is closed on both success and failure, and
			// any error from it is ignored.
			try {
				if (progressDialog.isShowing())
				progressDialog.dismiss();
				
			} catch (Exception ex) {
			}
		}

		@Override
		protected final void onPreExecute() {
			try {
				progressDialog.setMessage(CalListActivity.this.getApplicationContext().getString(R.string.strFetchingData));
				if (!progressDialog.isShowing())
					progressDialog.show();
			} catch (Exception ex) {
			}
		}
	}
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		// Up closes the screen instead of navigating to a declared parent.
		case android.R.id.home: 
			this.finish(); 
			return true; 

		default: 
			return super.onOptionsItemSelected(item); 
		} 
	}
	
		
}
