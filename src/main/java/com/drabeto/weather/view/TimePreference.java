/*
 * Edits a time of day through a TimePicker dialog and saves it as a zero-padded 24-hour "HH:mm"
 * string, which onBindDialogView parses back into the picker on the next open. The picker shows
 * 12- or 24-hour mode according to Prefs.shouldUse24Hrs, but the stored form is always 24-hour.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.drabeto.weather.controller.Prefs;

import java.util.Locale;

/**
 * Preference row that picks a time of day in a dialog and stores it as an "HH:mm" string under its
 * key (from_time, to_time), which is what Prefs.getFromTime and Prefs.getToTime read.
 */
public class TimePreference extends DialogPreference {

	private String time = "00:00";
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(Prefs.shouldUse24Hrs());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Expects exactly the "HH:mm" form written below, with the hour before the colon and the
		// minute after.
		String[] parts = time.split(":");
		picker.setCurrentHour(Integer.parseInt(parts[0]));
		picker.setCurrentMinute(Integer.parseInt(parts[1]));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Clearing focus makes the picker commit a value still being typed into its fields
			// before it is read.
			picker.clearFocus();
			// Locale.US keeps the digits ASCII so Integer.parseInt can read them back; hour 7 and
			// minute 5 give "07:05".
			String value = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
			// A change listener returning false vetoes the value, so neither the field nor the
			// stored string changes.
			if (callChangeListener(value)) {
				time = value;
				persistString(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When not restoring, the declared default is stored so that later reads find it.
		time = restoreValue ? getPersistedString(time) : (String) defaultValue;
		if (!restoreValue)
			persistString(time);
	}
}
