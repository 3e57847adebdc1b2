/*
 * Category header that, after the framework binds it, upper-cases the title text, colors it with a
 * fixed ARGB value and sets pref_cat_bg as the row background.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

public class AWPreferenceCategory extends PreferenceCategory 
{
    public AWPreferenceCategory(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    
    @Override 
	protected void onBindView(View view)
	{
		// super runs first so the title is already filled in before it is upper-cased.
		super.onBindView(view);
		TextView titleView = (TextView)view.findViewById(android.R.id.title);			
		titleView.setText(titleView.getText().toString().toUpperCase());
		titleView.setTextColor(Color.parseColor("#ff4e9fc4"));
		view.setBackgroundResource(R.drawable.pref_cat_bg);
	}
}
