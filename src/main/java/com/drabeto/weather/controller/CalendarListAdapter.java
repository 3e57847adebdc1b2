/*
 * Binds calendars to rows of a selection list: display name, account name and a checkbox tied to
 * each item's selected flag. The items carry the fields CalendarReader fills from the calendars
 * table. Ticking or unticking a box updates that item, rewrites the calendar_list preference with
 * every selected id, and sends a widget update.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.HourForecast;

import java.util.List;

public final class CalendarListAdapter extends ArrayAdapter<HourForecast> {
	private Prefs prefs;

	private Activity activity;
	private int layoutId;
	private List<HourForecast> items;

	public CalendarListAdapter(Activity activity, List<HourForecast> items) {
		super(activity, R.layout.cal_list_item, items);

		this.activity = activity;
		this.layoutId = R.layout.cal_list_item;
		this.items = items;
		this.prefs = Prefs.getInstance();
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {


		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutId, null, true);
		}

		try
		{
			//-------------------- template design ----------------------------
			TextView lblName = (TextView) row
					.findViewById(R.id.txt_name);

			TextView lblAccountName = (TextView) row
					.findViewById(R.id.txt_act);

			ImageView imgAppIcon = (ImageView) row
					.findViewById(R.id.img_app_icon);
			
			final CheckBox chkSelected = (CheckBox) row
					.findViewById(R.id.chk_selected);


			lblName.setText(" - "+items.get(position).displayName);
			lblAccountName.setText(items.get(position).accountName);
			
			// Show the account name only on the first calendar of each account
			if(position>0 && items.get(position-1).accountName.equalsIgnoreCase(items.get(position).accountName))
			{
				// The comparison ignores case and relies on calendars of one account being
				// adjacent, which getEventCalendars ensures by sorting on account_name.
				lblAccountName.setVisibility(View.GONE);
			}
			else
			{
				lblAccountName.setVisibility(View.VISIBLE);
			}

			
			try {
				imgAppIcon.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_menu_my_calendar));
			} catch (Exception e) {

			}
			
			// Recycled rows keep the previous position's listener, so it is cleared first;
			// otherwise setChecked would fire it and overwrite another item and the saved list.
			chkSelected.setOnCheckedChangeListener(null);
			chkSelected.setChecked(items.get(position).selected);
			
			chkSelected.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					
					items.get(position).selected =  isChecked;

					// Ids 3 and 7 selected give "3,7,". With none selected the stored value is
					// empty rather than null, and CalendarReader then treats it as a selection
					// that matches no calendar.
					String selected = "";
					for(HourForecast eCal : items)
					{
						if(eCal.selected)
							selected+=eCal.id + ",";					
					}
					
					Prefs.getInstance();
					Prefs.setPrefString("calendar_list", selected);
					Prefs.getAppLang();
					AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
				}
			});
		}catch(Exception exx){}
		return row;

	}

}
