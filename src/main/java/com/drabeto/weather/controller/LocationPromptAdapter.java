/*
 * Adapter whose rows display the detect-my-location string in city_label, without using the
 * strings passed in.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

public final class LocationPromptAdapter extends ArrayAdapter<String> {

	private Activity activity;
	private int layoutId;
	
	public LocationPromptAdapter(Activity activity, int layoutId, String[] strings) {
		super(activity, layoutId, strings);
				
		this.activity = activity;
		this.layoutId = layoutId;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {		
		
		View row = convertView;
				
		// The text is set only when a row is inflated, since each row this adapter creates shows
		// the same string and reuse keeps it.
		if (row == null) {			
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutId, null, true);

			TextView txtCityValue = (TextView) row.findViewById(R.id.city_label);	
			txtCityValue.setText(getContext().getString(R.string.strDetectMyLocation));			
		}		
		
		return row;

	}
	
	
}
