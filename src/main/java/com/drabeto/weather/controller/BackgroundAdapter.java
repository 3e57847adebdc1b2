/*
 * Fills a list of background choices, one row per name in the given array, each with a fixed
 * preview image chosen by position 0 to 4. Row 4 is a browse entry drawn at its natural size with
 * extra vertical padding.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

public final class BackgroundAdapter extends ArrayAdapter<String> {
	private Activity activity;
	private int layoutResId;
	private String[] backgroundNames;

	public BackgroundAdapter(Activity activity, String[] bgNames) {
		super(activity, R.layout.background_item, bgNames);
		this.activity = activity;
		this.layoutResId = R.layout.background_item;
		this.backgroundNames = bgNames;
	}

	// The browse row (position 4) changes its own layout values, so it is never reused for another row.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 4 ? 1 : 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			// Inflated with a null root, so the root's layout_ attributes from the XML are not
			// applied.
			v = layoutInflater.inflate(this.layoutResId, null, true);
		}
		ImageView imgBackground = (ImageView) v.findViewById(R.id.img_background);
		TextView txtBackgroundName = (TextView) v.findViewById(R.id.background_name);
		// The array needs an entry for every position the list shows; positions past 4 get a name
		// but no image call.
		txtBackgroundName.setText(backgroundNames[position]);
		switch (position) {
		case 0:
			imgBackground.setBackgroundResource(R.drawable.bg_s);
			break;
		case 1:
			imgBackground.setBackgroundResource(R.drawable.bg_s1);
			break;
		case 2:
			imgBackground.setBackgroundResource(R.drawable.bg_s2);
			break;
		case 3:
			imgBackground.setBackgroundResource(R.drawable.bg_s3);
			break;
		case 4:
			imgBackground.setBackgroundResource(R.drawable.browse);
			LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imgBackground.setLayoutParams(imgParams);
			ViewGroup ll = (ViewGroup) imgBackground.getParent();
			// Padding values are raw pixels, not density-scaled.
			ll.setPadding(0, 20, 0, 20);
			break;
		}
		return v;
	}
}
