/*
 * List preference whose openDialog lets outside code show its choice dialog, passing showDialog a
 * null saved state.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AWListPreference extends ListPreference 
{   
	public AWListPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    
    public final void openDialog()
    {
    	showDialog(null);
    }

}
