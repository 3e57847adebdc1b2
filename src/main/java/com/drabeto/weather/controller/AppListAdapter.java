/*
 * Binds CityItem entries to list rows showing name, id, icon and a radio button, and turns a tap
 * into a stored choice. A tap on either the radio button or the row writes the item's country,
 * displayName and region to Prefs. It uses clock_ keys when clockMode is set and cal_ keys
 * otherwise. It then marks that item as the only selected one, redraws the list and calls
 * AppUtils.sendWidgetUpdate. The apps list is the same one handed to ArrayAdapter, so the selected
 * flags change on the caller's objects.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityItem;

import java.util.List;

public final class AppListAdapter extends ArrayAdapter<CityItem> {

    /*Class Private Members*/
    private Activity activity;
    private int layoutId;
    private List<CityItem> apps;
    private Prefs settings;
    private boolean clockMode;

    /**
     * clockApp decides, for the adapter's whole life, which preference keys the click handlers
     * write: clock_ ones when true, cal_ ones when false.
     */
    public AppListAdapter(Activity activity,  List<CityItem> apps, boolean clockApp) {
        super(activity, R.layout.app_list_item, apps);
        this.activity = activity;
        this.layoutId = R.layout.app_list_item;
        this.apps = apps;
        this.clockMode = clockApp;
        this.settings = Prefs.getInstance();
    }

    /*Render every List item*/
    @Override
    public final View getView(final int position, View view, ViewGroup viewGroup) {

        /*Inflate List Item*/
        if (view == null) {
        	
            // Only a row with no recycled view is inflated; a recycled row keeps its views and is
            // rebound below.
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(layoutId, null, true);
        }

        TextView txtName;
        TextView txtAct;
        ImageView imgAppIcon;
        RadioButton rdSelected;
        LinearLayout appItem;
        
        // Any exception while binding, such as a missing view id or a position outside apps, is
        // swallowed and the row is returned as bound so far.
        try {

            txtName = (TextView) view.findViewById(R.id.txt_name);
            txtAct = (TextView) view.findViewById(R.id.txt_act);
            imgAppIcon = (ImageView) view.findViewById(R.id.img_app_icon);
            rdSelected = (RadioButton) view.findViewById(R.id.rd_selected);
            appItem = (LinearLayout) view.findViewById(R.id.app_row_item);

            txtName.setText( apps.get(position).displayName);
            txtAct.setText(apps.get(position).id);
            imgAppIcon.setImageDrawable(apps.get(position).icon);
            // Set from the item's flag on every bind, so a recycled row never shows another item's
            // checked state.
            rdSelected.setChecked(apps.get(position).selected);

            // Listeners are set again on every bind and replace the previous ones, so a recycled
            // row acts on its current position.
            rdSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	if (clockMode){
                		// The item's country is saved as the package and its region as the class,
                		// alongside the display name.
                		settings.setPrefString("clock_package", apps.get(position).country); 
                		settings.setPrefString("clock_app_name", apps.get(position).displayName);
                		settings.setPrefString("clock_class", apps.get(position).region); 
                   	}
                	else{
                		settings.setPrefString("cal_package", apps.get(position).country); 
                		settings.setPrefString("cal_app_name", apps.get(position).displayName);
                		settings.setPrefString("cal_class", apps.get(position).region); 
                	}
                	
                	// Clearing every flag before setting one leaves exactly one item selected;
                	// notifyDataSetChanged then rebinds the visible rows so their radio buttons
                	// follow.
                	for (CityItem item : apps) { item.selected = false; }
                    apps.get(position).selected = true;
                    notifyDataSetChanged();
                    Prefs.getAppLang();
                    AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);
                    
                }
            });

            // Tapping anywhere on the row does the same as tapping the radio button.
            appItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                	if (clockMode){
                		settings.setPrefString("clock_package", apps.get(position).country); 
                		settings.setPrefString("clock_app_name", apps.get(position).displayName);
                		settings.setPrefString("clock_class", apps.get(position).region); 
                	}
                	else{
                		settings.setPrefString("cal_package", apps.get(position).country); 
                		settings.setPrefString("cal_app_name", apps.get(position).displayName);
                		settings.setPrefString("cal_class", apps.get(position).region); 
                	}
                	
                	for (CityItem item : apps) { item.selected = false; }
                    apps.get(position).selected = true;
                    notifyDataSetChanged();
                    Prefs.getAppLang();
                    AppUtils.sendWidgetUpdate(AppUtils.ProgressMode.NO_ACTION);

                }
            });
        } catch (Exception ex) { }

        return view;
    }
}
