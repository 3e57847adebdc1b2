package com.drabeto.weather.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bean.leap.weather.live.R;

/**
 * Dialog with red, green and blue sliders (0 to 255) and a preview. It starts from an "r,g,b"
 * string and hands the picked values, with the shadow flag it was given, to the listener on OK.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorPickedListener {
		void onColorPicked(int red, int green, int blue, boolean shadow);
	}

	private final OnColorPickedListener listener;
	private final boolean shadow;
	private int red, green, blue;

	private View preview;
	private TextView redText, greenText, blueText;

	public ColorPickerDialog(Context context, OnColorPickedListener listener, String rgb, boolean shadow) {
		super(context);
		this.listener = listener;
		this.shadow = shadow;
		String[] parts = rgb.split(",");
		red = Integer.parseInt(parts[0].trim());
		green = Integer.parseInt(parts[1].trim());
		blue = Integer.parseInt(parts[2].trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(shadow ? R.string.text_shadow_color_title : R.string.text_color_title);
		setContentView(R.layout.color_picker_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		preview = findViewById(R.id.color_preview);
		redText = (TextView) findViewById(R.id.txt_red);
		greenText = (TextView) findViewById(R.id.txt_green);
		blueText = (TextView) findViewById(R.id.txt_blue);

		SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (seekBar.getId() == R.id.seek_red) red = progress;
				else if (seekBar.getId() == R.id.seek_green) green = progress;
				else if (seekBar.getId() == R.id.seek_blue) blue = progress;
				showColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		bindSeekBar(R.id.seek_red, red, onChange);
		bindSeekBar(R.id.seek_green, green, onChange);
		bindSeekBar(R.id.seek_blue, blue, onChange);
		showColor();

		((Button) findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onColorPicked(red, green, blue, shadow);
				dismiss();
			}
		});
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void bindSeekBar(int id, int value, SeekBar.OnSeekBarChangeListener onChange) {
		SeekBar seekBar = (SeekBar) findViewById(id);
		seekBar.setMax(255);
		seekBar.setProgress(value);
		seekBar.setOnSeekBarChangeListener(onChange);
	}

	private void showColor() {
		preview.setBackgroundColor(Color.rgb(red, green, blue));
		redText.setText(getContext().getString(R.string.color_red, red));
		greenText.setText(getContext().getString(R.string.color_green, green));
		blueText.setText(getContext().getString(R.string.color_blue, blue));
	}
}
