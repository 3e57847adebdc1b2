/*
 * Settings row that shows a preview of the chosen app background next to its title and summary.
 * onCreateView inflates the background_pref layout, colors title and summary by enabled state, and
 * picks the preview image from the integer preference dark_background. onBindView repeats the text
 * and image steps on whichever view it is given. Both methods read Prefs on every call instead of
 * caching, so a row bound after the setting changes shows the current choice, and the object
 * itself keeps no state.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class AWBackgroundPreference extends Preference {

	public AWBackgroundPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false so that the Preference framework, not this method, adds
		// the returned row to its parent list.
		ViewGroup aw_view = (ViewGroup)li.inflate(R.layout.background_pref, parent, false);
		
		TextView titleView = (TextView)aw_view.findViewById(R.id.title);
		TextView summaryView = (TextView)aw_view.findViewById(R.id.summary);
		ImageView img_bg = (ImageView)aw_view.findViewById(R.id.icon);
		
		if(isEnabled()){
			titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_pref_color));
			summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dark_yello));
		}
		else{
			titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_text_gray));
			summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dark_mid_gray));
		}
		
		titleView.setText(getTitle());
		summaryView.setText(getSummary());
		
		// Values 0 to 3 select a bundled preview and 4 selects a custom image; any other value
		// leaves whatever image the layout itself declares for the icon view.
		switch(Prefs.getInstance().getPrefInt("dark_background")){
		case 0:
			img_bg.setImageResource(R.drawable.bg_s);break;
		case 1:
			img_bg.setImageResource(R.drawable.bg_s1);break;
		case 2:
			img_bg.setImageResource(R.drawable.bg_s2);break;
		case 3:
			img_bg.setImageResource(R.drawable.bg_s3);break;
		case 4:{	/*	custom */
			// Custom mode falls back to bg_s when custom_background is empty; otherwise it decodes
			// the file at the custom_thumbnail path, and decodeFile returns null if that file
			// cannot be read.
			if(!Prefs.getInstance().getPrefString("custom_background", "").equals("")){
				Bitmap bm = BitmapFactory.decodeFile(Prefs.getInstance().getPrefString("custom_thumbnail", ""));
				img_bg.setBackgroundColor(Color.TRANSPARENT);
				img_bg.setImageBitmap(bm);
			}
			else
				img_bg.setImageResource(R.drawable.bg_s);
			break;
		}
		}
				
		// The view built by super is not used; the inflated aw_view is what gets returned.
		super.onCreateView(parent);
		
		return aw_view;

	}
	
	/**
	 * Refreshes title, summary and preview on each bind using the same selection as onCreateView,
	 * so a change to one switch has to be copied into the other.
	 */
	@Override 
	protected void onBindView(View view)
	{
		TextView titleView = (TextView)view.findViewById(R.id.title);
		TextView summaryView = (TextView)view.findViewById(R.id.summary);
		ImageView img_bg = (ImageView)view.findViewById(R.id.icon);		

		titleView.setText(getTitle());
		summaryView.setText(getSummary());
		switch(Prefs.getInstance().getPrefInt("dark_background")){
		case 0:
			img_bg.setImageResource(R.drawable.bg_s);break;
		case 1:
			img_bg.setImageResource(R.drawable.bg_s1);break;
		case 2:
			img_bg.setImageResource(R.drawable.bg_s2);break;
		case 3:
			img_bg.setImageResource(R.drawable.bg_s3);break;
		case 4:{	/*	custom */
			if(!Prefs.getInstance().getPrefString("custom_background", "").equals("")){
				Bitmap bm = BitmapFactory.decodeFile(Prefs.getInstance().getPrefString("custom_thumbnail", ""));
				img_bg.setBackgroundColor(Color.TRANSPARENT);
				img_bg.setImageBitmap(bm);
			}
			else
				img_bg.setImageResource(R.drawable.bg_s);
			break;
		}
		}


		super.onBindView(view);
	}
}
