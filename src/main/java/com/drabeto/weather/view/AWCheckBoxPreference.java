/*
 * Check box settings row that restyles the stock preference layout when it is bound. The check box
 * gets a tint that depends on its enabled state, and the title and summary get colors chosen from
 * isEnabled().
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

public class AWCheckBoxPreference extends CheckBoxPreference
{
	public AWCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
 
	@SuppressLint("NewApi")
	@Override 
	protected void onBindView(View view)
	{
		
		
		TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		TextView titleView = (TextView)view.findViewById(android.R.id.title);
		// setButtonTintList exists only from API 21, hence the version check and the NewApi
		// suppression; older devices keep the default check box look.
		if(Build.VERSION.SDK_INT >= 21){
			CheckBox cb = (CheckBox)view.findViewById(android.R.id.checkbox);
			// A state list uses its first matching entry: the negated state_enabled entry matches
			// disabled boxes, which get color_dark_gray, and enabled boxes fall through to the
			// second entry, color_light_blue.
			ColorStateList csl = new ColorStateList(
					new int[][]{
							new int[]{-android.R.attr.state_enabled}, // Disabled
							new int[]{android.R.attr.state_enabled} // Enabled
					},
					new int[]{
							ContextCompat.getColor(getContext(), R.color.color_dark_gray), // Disabled
							ContextCompat.getColor(getContext(), R.color.color_light_blue) // Enabled
					}
				);
			cb.setButtonTintList(csl);
		}

		if(isEnabled()){
			titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_pref_color));
			summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dark_yello));
		}
		else{
			titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_text_gray));
			summaryView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_dark_mid_gray));
		}
		
		super.onBindView(view);
	}

}
