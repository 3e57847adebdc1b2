/*
 * Plain preference row that colors its stock title and summary by enabled state before the
 * framework binds the rest of the row.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

public class AWPreferenceScreen extends Preference 
{
    public AWPreferenceScreen(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    

    @Override 
	protected void onBindView(View view)
	{
		TextView titleView = (TextView)view.findViewById(android.R.id.title);
		TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		
		// Enabled rows use primary_pref_color and color_dark_yello, and disabled rows use
		// color_text_gray and color_dark_mid_gray, the same pairs as the background and check box
		// rows.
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
