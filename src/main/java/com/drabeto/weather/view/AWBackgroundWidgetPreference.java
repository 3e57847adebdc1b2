/*
 * Settings row that previews the widget background as a solid color behind the icon view of the
 * background_pref layout. onCreateView inflates the row, sets title and summary, colors them by
 * enabled state, and fills the icon's background with Prefs.getWidgetBgColor(). onBindView resets
 * the text and that color on each bind, so the preview follows the current preference without any
 * state kept here.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;

public class AWBackgroundWidgetPreference extends Preference {

	public AWBackgroundWidgetPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup aw_view = (ViewGroup)li.inflate(R.layout.background_pref, parent, false);
		
		TextView titleView = (TextView)aw_view.findViewById(R.id.title);
		TextView summaryView = (TextView)aw_view.findViewById(R.id.summary);
		ImageView img_bg = (ImageView)aw_view.findViewById(R.id.icon);
		
		titleView.setText(getTitle());
		summaryView.setText(getSummary());
		
		
		if(isEnabled()){
			titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_pref_color));
			summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dark_yello));
		}
		else{
			titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_text_gray));
			summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dark_mid_gray));
		}
		
		// Only the background color is set, not an image, so any drawable the layout gives the
		// icon is drawn on top of this color.
		img_bg.setBackgroundColor(Prefs.getInstance().getWidgetBgColor());

		super.onCreateView(parent);
		
		return aw_view;

	}
	
	@Override 
	protected void onBindView(View view)
	{
		TextView titleView = (TextView)view.findViewById(R.id.title);
		TextView summaryView = (TextView)view.findViewById(R.id.summary);
		ImageView img_bg = (ImageView)view.findViewById(R.id.icon);		

		titleView.setText(getTitle());
		summaryView.setText(getSummary());

		// Read again on every bind so that a color changed since the row was created shows up.
		img_bg.setBackgroundColor(Prefs.getInstance().getWidgetBgColor());

		super.onBindView(view);
	}
}
