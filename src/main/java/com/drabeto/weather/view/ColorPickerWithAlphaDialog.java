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
 * Dialog with opacity, red, green and blue sliders (0 to 255) and a preview. It starts from an
 * "a,r,g,b" string and hands the picked values to the listener on OK.
 */
public class ColorPickerWithAlphaDialog extends Dialog {

	public interface OnColorWithAlphaPickedListener {
		void onColorPicked(int alpha, int red, int green, int blue);
	}

	private final OnColorWithAlphaPickedListener listener;
	private int alpha, red, green, blue;

	private View preview;
	private TextView alphaText, redText, greenText, blueText;

	public ColorPickerWithAlphaDialog(Context context, OnColorWithAlphaPickedListener listener, String argb) {
		super(context);
		this.listener = listener;
		String[] parts = argb.split(",");
		alpha = Integer.parseInt(parts[0].trim());
		red = Integer.parseInt(parts[1].trim());
		green = Integer.parseInt(parts[2].trim());
		blue = Integer.parseInt(parts[3].trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.widget_bg_color_title);
		setContentView(R.layout.color_picker_alpha_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		preview = findViewById(R.id.color_preview);
		alphaText = (TextView) findViewById(R.id.txt_alpha);
		redText = (TextView) findViewById(R.id.txt_red);
		greenText = (TextView) findViewById(R.id.txt_green);
		blueText = (TextView) findViewById(R.id.txt_blue);

		SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (seekBar.getId() == R.id.seek_alpha) alpha = progress;
				else if (seekBar.getId() == R.id.seek_red) red = progress;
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
		bindSeekBar(R.id.seek_alpha, alpha, onChange);
		bindSeekBar(R.id.seek_red, red, onChange);
		bindSeekBar(R.id.seek_green, green, onChange);
		bindSeekBar(R.id.seek_blue, blue, onChange);
		showColor();

		((Button) findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onColorPicked(alpha, red, green, blue);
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
		preview.setBackgroundColor(Color.argb(alpha, red, green, blue));
		alphaText.setText(getContext().getString(R.string.color_alpha, alpha));
		redText.setText(getContext().getString(R.string.color_red, red));
		greenText.setText(getContext().getString(R.string.color_green, green));
		blueText.setText(getContext().getString(R.string.color_blue, blue));
	}
}
