/*
 * Fills a list of widget styles. Each row shows a name from the given array and a preview image
 * chosen by row position, and rows are inflated from one layout and reused when the list passes
 * back an earlier row.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

public final class StyleAdapter extends ArrayAdapter<String> {

    private int layoutId;
    private Activity activity;
    private String[] styleNames;

    public StyleAdapter(Activity activity, String[] styleNames) {
        super(activity, R.layout.widget_style_item, styleNames);
        this.activity = activity;
        this.layoutId = R.layout.widget_style_item;
        this.styleNames = styleNames;
    }

    /**
     * A reused convertView keeps its old contents, so the text and image are set again on every
     * call. Positions above 5 match no case and set no image, so a reused row keeps the image it
     * showed before.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The row is inflated with a null parent, so the layout parameters of the root in the
            // XML are not generated against the list.
            convertView = inflater.inflate(layoutId, null, true);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.img_style);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.style_name);
        txtTitle.setText(styleNames[position]);
        // Position 0 maps to style_trans and positions 1 to 5 to style1 to style5. The order of
        // the names array must match for names and previews to line up.
        switch (position) {
            case 0:
                imageView.setImageResource(R.drawable.style_trans);
                break;
            case 1:
                imageView.setImageResource(R.drawable.style1);
                break;
            case 2:
                imageView.setImageResource(R.drawable.style2);
                break;
            case 3:
                imageView.setImageResource(R.drawable.style3);
                break;
            case 4:
                imageView.setImageResource(R.drawable.style4);
                break;
            case 5:
                imageView.setImageResource(R.drawable.style5);
                break;
        }

        return convertView;
    }

}
