/*
 * Shows a preference row with two radio buttons and preview icons that choose the icon set stored
 * under theme_iconset, 0 for the first and 1 for the second. onCreateView and onBindView each find
 * the same views, set title and summary, attach listeners that keep the two buttons exclusive and
 * commit the choice, then check the button that matches Prefs.getThemeIconSet.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;

public class IconSetSelectorPref extends Preference {

	public IconSetSelectorPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Binding repeats the whole setup on the view it is given, so the row shows the current stored
	 * set each time it is bound.
	 */
	@Override
	protected void onBindView(View view) {
		// get references to your views
		TextView title = (TextView) view
				.findViewById(android.support.v4.R.id.title);
		TextView description = (TextView) view
				.findViewById(R.id.summary);
		ImageView theme1 = (ImageView) view.findViewById(R.id.imgClassic);
		ImageView theme2 = (ImageView) view.findViewById(R.id.imgMini);
		final RadioButton rdTheme1 = (RadioButton) view.findViewById(R.id.rdTheme1);
		final RadioButton rdTheme2 = (RadioButton) view.findViewById(R.id.rdTheme2);
		title.setText(getTitle());
		description.setText(getSummary());
		theme1.setImageResource(R.drawable.ic_32);
		theme2.setImageResource(R.drawable.ic_m_32);
		// When a button becomes checked the other is unchecked and its index committed at once.
		// The unchecked button's listener writes nothing, because isChecked is then false.
		rdTheme1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (rdTheme1.isChecked()) {
					rdTheme2.setChecked(false);
					Prefs.getInstance();
					Prefs.commitPrefInt("theme_iconset", 0);
				}
			}
		});
		rdTheme2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (rdTheme2.isChecked()) {
					rdTheme1.setChecked(false);
					Prefs.getInstance();
					Prefs.commitPrefInt("theme_iconset", 1);
				}
			}
		});
		// Listeners are attached first, so checking the matching button here fires them and
		// commits the same value again. Any stored value other than 0 selects the second set.
		Prefs.getInstance();
		if (Prefs.getThemeIconSet() == 0) {
			rdTheme1.setChecked(true);
			rdTheme2.setChecked(false);
		} else {
			rdTheme1.setChecked(false);
			rdTheme2.setChecked(true);
		}
		super.onBindView(view);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup LL = (ViewGroup) li.inflate(R.layout.iconset_pref, parent,
				false);
		TextView title = (TextView) LL
				.findViewById(android.support.v4.R.id.title);
		TextView description = (TextView) LL
				.findViewById(R.id.summary);
		ImageView theme1 = (ImageView) LL.findViewById(R.id.imgClassic);
		ImageView theme2 = (ImageView) LL.findViewById(R.id.imgMini);
		final RadioButton rdTheme1 = (RadioButton) LL.findViewById(R.id.rdTheme1);
		final RadioButton rdTheme2 = (RadioButton) LL.findViewById(R.id.rdTheme2);
		title.setText(getTitle());
		description.setText(getSummary());
		theme1.setImageResource(R.drawable.ic_32);
		theme2.setImageResource(R.drawable.ic_m_32);
		rdTheme1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (rdTheme1.isChecked()) {
					rdTheme2.setChecked(false);
					Prefs.getInstance();
					Prefs.commitPrefInt("theme_iconset", 0);
				}
			}
		});
		rdTheme2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (rdTheme2.isChecked()) {
					rdTheme1.setChecked(false);
					Prefs.getInstance();
					Prefs.commitPrefInt("theme_iconset", 1);
				}
			}
		});
		Prefs.getInstance();
		if (Prefs.getThemeIconSet() == 0) {
			rdTheme1.setChecked(true);
			rdTheme2.setChecked(false);
		} else {
			rdTheme1.setChecked(false);
			rdTheme2.setChecked(true);
		}
		// The superclass view is created and then dropped; the inflated layout is what gets
		// returned.
		super.onCreateView(parent);
		return LL;

	}

}
