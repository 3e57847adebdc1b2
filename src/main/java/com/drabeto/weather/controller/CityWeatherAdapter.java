/*
 * Fills rows of the saved-city list with the city name, detailed address, a GMT offset label built
 * from the weather's rawOffset and dstOffset, and the current time in that zone in a digital font.
 * When Prefs.shouldGetMyLocation() is on, row 0 is the device's own location. That row shows the
 * location icon on a transparent background and uses the device's default time zone. Other rows
 * get a grablines background chosen by theme.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class CityWeatherAdapter extends ArrayAdapter<CityWeather> {
	private Prefs prefs;

	private Activity activity;
	private int layoutId;
	private List<CityWeather> cities;
	public CityWeatherAdapter(Activity activity, int layoutId, List<CityWeather> cities) {
		super(activity, layoutId, cities);

		if (prefs == null)
			prefs = Prefs.getInstance();

		this.activity = activity;
		this.layoutId = layoutId;
		this.cities = cities;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View r = convertView;

		if (r == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			// Inflated against the parent without attaching, so the row keeps its layout params; a
			// given convertView is reused instead.
			r = layoutInflater.inflate(layoutId, parent, false);
		}

		// With an empty list the view is returned unfilled.
		if (cities.size() > 0) {
			LinearLayout topView = (LinearLayout) r.findViewById(R.id.TopView);
			TextView cityText = (TextView) r.findViewById(R.id.city_label);
			TextView cityOffset = (TextView) r.findViewById(R.id.city_offset);
			TextView localTime = (TextView) r.findViewById(R.id.localTime);
			TextView cityAddress = (TextView) r.findViewById(R.id.city_address);
			ImageView myLocImg = (ImageView) r.findViewById(R.id.my_loc_img);

			String offsetLabel = "";

			String offset = "";
			try {
				// When isYes accepts the dst value ("Y|1"), its hours are added to the offset's
				// ("A|-5"), which gives "-4.0". A non-numeric value leaves the label empty.
				String dstOffset = cities.get(position).weather.current.dstOffset;
				offset = cities.get(position).weather.current.rawOffset;
				boolean isYes = TimeZoneUtils.isYes(dstOffset);

				if (isYes) {
					Float delta = Float.parseFloat(TimeZoneUtils.getValue(offset));
					Float customOffset = delta + Float.parseFloat(TimeZoneUtils.getValue(dstOffset));
					offsetLabel = TimeZoneUtils.toGmtId(String.valueOf(customOffset));
				} else {
					offsetLabel = TimeZoneUtils.toGmtId(offset);
				}

			} catch (NumberFormatException e) {
				offsetLabel = "";
			}

			cityText.setText(cities.get(position).name);
			cityAddress.setText(cities.get(position).detailedAddress);
			cityOffset.setText(offsetLabel);

			if(Prefs.shouldGetMyLocation() && position == 0){
				myLocImg.setVisibility(View.VISIBLE);
				topView.setBackgroundColor(Color.TRANSPARENT);
			}else{
				myLocImg.setVisibility(View.INVISIBLE);
				// The light theme takes grablines; any other theme takes grablines_dark.
				topView.setBackgroundResource(Prefs.getTheme()
						.equals("light") ? R.drawable.grablines : R.drawable.grablines_dark);
			}

			TypefaceHelper.setViewTypeface(localTime,
					TypefaceHelper.getTypeface("Digital_Font.ttf"));
			// Both branches resolve the same time zone; RTL languages format with the default
			// Locale through formatCurrentTimeLocale, others through formatCurrentTime.
			if (AppUtils.isRtlLanguage()) {
				CityWeather cityWeather = cities.get(position);

				if (localTime != null && cityWeather != null) {
					TypefaceHelper.setViewTypeface(localTime,
							TypefaceHelper.getTypeface("Digital_Font.ttf"));

					TimeZone curTimeZone = TimeZone.getDefault();

					// When the own-location option is on, the first entry is the device's own location
					if (!(Prefs.shouldGetMyLocation() && position == 0)) {
						curTimeZone = TimeZoneUtils.getTimeZone(cityWeather.weather.current.rawOffset, cityWeather.weather.current.dstOffset);
					}

					String time = TimeFormatter.formatCurrentTimeLocale(Locale.getDefault(),Prefs.shouldRemoveHourZero(),curTimeZone);
					localTime.setText(time);
				}
			} else {
				CityWeather cityWeather = cities.get(position);

				if (localTime != null && cityWeather != null) {
					TypefaceHelper.setViewTypeface(localTime,
							TypefaceHelper.getTypeface("Digital_Font.ttf"));

					TimeZone curTimeZone = TimeZone.getDefault();

					if (!(Prefs.shouldGetMyLocation() && position == 0)) {
						curTimeZone = TimeZoneUtils.getTimeZone(cityWeather.weather.current.rawOffset, cityWeather.weather.current.dstOffset);
					}

					String time = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(),curTimeZone);
					localTime.setText(time);
				}
			}
			
			// Only themes other than light switch the three labels to Roboto-Light.
			if (!Prefs.getTheme().equals("light")) {
				cityText.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
				cityOffset.setTypeface(TypefaceHelper
						.getTypeface("Roboto-Light.ttf"));
				cityAddress.setTypeface(TypefaceHelper
						.getTypeface("Roboto-Light.ttf"));
			}

			localTime.setTypeface(TypefaceHelper.getTypeface("Digital_Font.ttf"));		
		}

		return r;
	}
}
