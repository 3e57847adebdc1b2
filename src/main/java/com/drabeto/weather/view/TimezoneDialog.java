/*
 * Edits the time-zone offset and daylight-saving amount stored on one CityWeather, and switches
 * between automatic and manual offsets. The constructor copies the encoded rawOffset and dstOffset
 * strings. onCreate decodes them through TimeZoneUtils into the radio buttons, the DST checkbox
 * and two number fields. OK encodes the fields back onto the same CityWeather and saves it through
 * WeatherRepository. While DST is checked, the offset field shows the base offset plus the DST
 * amount, and the checkbox listener and OK handler add or subtract the DST amount to keep that
 * rule.
 */
package com.drabeto.weather.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;

import java.util.Locale;

public final class TimezoneDialog extends Dialog {

    private CityWeather locationEntry;
    private EditText offsetField;
    private EditText dstField;
    private RadioButton autoRadio;
    private RadioButton manualRadio;
    private CheckBox dstCheckBox;
    private Button okButton;
    private Prefs preferences = null;
    private String offset;
    private String dstOffset;

    /**
     * Reads cityWeather.weather.current straight away, so cityWeather, its weather and its current
     * must be non-null.
     */
    public TimezoneDialog(Context context, CityWeather cityWeather) {
        super(context);
        locationEntry = cityWeather;
        offset = locationEntry.weather.current.rawOffset;
        dstOffset = locationEntry.weather.current.dstOffset;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preferences == null) {
            preferences = Prefs.getInstance();
        }
        String appLang = Prefs.getAppLang();
        try {
            // The parsed language is set as the default locale and pushed into the resources
            // before inflation, so the labels below load in it. A null locale or any failure
            // leaves the language unchanged.
            Locale locale = AppUtils.parseLocale(appLang);
            if (locale != null) {
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                this.getContext().getResources().updateConfiguration(
                        config, this.getContext().getResources()
                                .getDisplayMetrics());
            }
        } catch (Exception ignored) {
            // Ignore error
        }
        this.setContentView(R.layout.timezone_picker);
        this.setTitle(this.getContext().getString(R.string.timezone_offset));
        if (okButton == null) {
            okButton = findViewById(R.id.btnOK);
        }
        okButton.setText(this.getContext().getString(R.string.ok));
        if (autoRadio == null) {
            autoRadio = findViewById(R.id.radioAuto);
        }
        autoRadio.setText(this.getContext().getString(R.string.auto));
        if (manualRadio == null) {
            manualRadio = findViewById(R.id.radioManual);
        }
        manualRadio.setText(this.getContext().getString(R.string.manual));
        if (offsetField == null) {
            offsetField = findViewById(R.id.editOffset);
        }
        if (dstCheckBox == null) {
            dstCheckBox = findViewById(R.id.checkDST);
        }
        dstCheckBox.setText(this.getContext().getString(R.string.dst));
        if (dstField == null) {
            dstField = findViewById(R.id.editDST);
        }

        // In auto mode every manual input is disabled. In manual mode they are all enabled.
        if (TimeZoneUtils.isAuto(offset)) {
            autoRadio.setChecked(true);
            manualRadio.setChecked(false);
            offsetField.setEnabled(false);
            dstCheckBox.setEnabled(false);
            dstField.setEnabled(false);
        } else {
            autoRadio.setChecked(false);
            manualRadio.setChecked(true);
            offsetField.setEnabled(true);
            dstCheckBox.setEnabled(true);
            dstField.setEnabled(true);
        }

        // Checking the box adds the DST amount to the shown offset, and unchecking subtracts it.
        // For example, an offset of 2 with DST 1 becomes 3.0 when checked and returns to 2.0 when
        // unchecked. If either field does not parse, the text is left alone, but dstField is still
        // enabled to match the box.
        dstCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton group, boolean checked) {
                        try {
                            float fOffset = Float
                                    .parseFloat(offsetField.getText()
                                            .toString());
                            float fDST = Float.parseFloat(dstField
                                    .getText().toString());
                            if (checked) {
                                offsetField.setText(String
                                        .valueOf(fOffset + fDST));
                            } else {
                                offsetField.setText(String
                                        .valueOf(fOffset - fDST));
                            }

                        } catch (NumberFormatException ignored) {
                            // Ignore error
                        }
                        dstField.setEnabled(checked);
                    }
                });

        // Decides from the stored dstOffset string whether DST starts active.
        boolean active = TimeZoneUtils.isYes(dstOffset);

        if (active) {
            // The listener above is already attached, so a change of state here can fire it. The
            // field texts are written below, after this, so any shift the listener made is
            // overwritten.
            dstCheckBox.setChecked(true);
            dstField.setEnabled(true);
        } else {
            dstCheckBox.setChecked(false);
            dstField.setEnabled(false);
        }
        // The DST amount field starts at 1, or shows the stored amount while DST is active.
        dstField.setText("1");
        try {
            // For example, with a decoded offset of 2, a DST of 1 and DST active, the fields show
            // 1.0 and 3.0. With DST inactive the offset shows 2.0 and DST stays at 1. If parsing
            // fails, the offset field keeps its current text.
            float fOffset = Float.parseFloat(TimeZoneUtils
                    .getValue(offset));
            float fDST = Float.parseFloat(TimeZoneUtils
                    .getPayload(dstOffset));
            if (active) {
                dstField.setText(String.valueOf(fDST));
                offsetField.setText(String.valueOf(fOffset + fDST));
            } else {
                offsetField.setText(String.valueOf(fOffset));
            }
        } catch (NumberFormatException ignored) {
            // Ignore error
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty offset, or either field failing to parse, puts focus on the offset
                // field and keeps the dialog open.
                if (!offsetField.getText().toString().equals("")) {
                    float fOffset;
                    float fDST;
                    try {
                        fOffset = Float.parseFloat(offsetField.getText().toString());
                        fDST = Float.parseFloat(dstField.getText().toString());
                    } catch (NumberFormatException ignored) {
                        offsetField.requestFocus();
                        return;
                    }
                    String offsetValue;
                    // The stored value is always the base offset. With DST checked, the DST amount
                    // is taken off the shown value, so 3.0 − 1.0 stores 2.0. When unchecked, the
                    // text is stored exactly as typed.
                    if (dstCheckBox.isChecked()) {
                        offsetValue = String.valueOf(fOffset - fDST);
                    } else {
                        offsetValue = offsetField.getText().toString();
                    }

                    // The auto flag is encoded together with the value, so the mode survives
                    // alongside the manual offset.
                    locationEntry.weather.current.rawOffset = TimeZoneUtils.encodeAutoOffset(offsetValue, autoRadio.isChecked());
                    if (!dstField.getText().toString().equals("")) {
                        try {
                            fDST = Float.parseFloat(dstField.getText().toString());
                        } catch (NumberFormatException ignored) {
                            if (dstField.getVisibility() == View.VISIBLE) {
                                dstField.requestFocus();
                            }
                            return;
                        }
                        // The DST amount is stored together with the checkbox state, so the active
                        // flag and the amount stay paired.
                        locationEntry.weather.current.dstOffset = TimeZoneUtils.encodeYesNoOffset(String.valueOf(fDST), dstCheckBox.isChecked());
                        // Saves the edited entry. The same CityWeather object was changed in
                        // place, so the caller's copy reflects the new offsets too.
                        WeatherRepository locationStore = new WeatherRepository();
                        locationStore.updateLocation(
                                locationEntry);
                        if (autoRadio.isChecked()) {
                            // Flagged only in auto mode.
                            Prefs.setPrefBoolean("timezone_changed", true);
                        }
                        TimezoneDialog.this.dismiss();
                    } else {
                        if (dstField.getVisibility() == View.VISIBLE) {
                            dstField.requestFocus();
                        }
                    }

                } else {
                    offsetField.requestFocus();
                }
            }
        });

        autoRadio
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton group,
                                                 boolean checked) {

                        // Setting the other radio fires its listener, which sets this one to the
                        // value it already has. setChecked does nothing when the state is
                        // unchanged, so the two listeners do not loop.
                        manualRadio.setChecked(!checked);
                        offsetField.setEnabled(!checked);
                        dstCheckBox.setEnabled(!checked);
                        dstField.setEnabled(!checked);

                    }
                });

        manualRadio
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton group,
                                                 boolean checked) {
                        // Mirrors the auto listener, keeping exactly one radio checked and the
                        // manual inputs enabled only in manual mode.
                        if (checked) {
                            autoRadio.setChecked(false);
                            offsetField.setEnabled(true);
                            dstCheckBox.setEnabled(true);
                            dstField.setEnabled(true);
                        } else {
                            autoRadio.setChecked(true);
                            offsetField.setEnabled(false);
                            dstCheckBox.setEnabled(false);
                            dstField.setEnabled(false);
                        }

                    }
                });
        // Outside touches do not throw away edits. The dialog closes through OK or by being
        // cancelled.
        this.setCanceledOnTouchOutside(false);
    }
}
