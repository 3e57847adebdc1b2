/*
 * Builds one swipeable weather page for the city stored at a given index: onCreateView reads the
 * city and its daily forecasts from WeatherDatabase and fills the current, details and five-day
 * panels of a light or dark layout. A BroadcastReceiver created in onCreate keeps the local clock
 * text current on each minute tick and on time or zone changes, and onDestroy unregisters it. The
 * receiver reads the rootView and currentWeather fields that onCreateView sets, so it does nothing
 * until a view exists. The page index survives recreation through onSaveInstanceState and
 * onCreate, while the skip-animation flag is static and shared by every page.
 */
package com.drabeto.weather.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.TypefaceHelper;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherMath;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment for one city page; create it through newInstance so pageIndex is set before the view is
 * built.
 */
public final class WeatherViewFragment2 extends Fragment {

	/**
	 * Static, so each call to newInstance overwrites it for every page, including pages already
	 * created; onCreateView reads it to decide whether icons animate.
	 */
	private static boolean skipAnimation = false;
	private Prefs settings = Prefs.getInstance();
	private WeatherIconMapper iconMapper = new WeatherIconMapper();
	private ResourceLookup textFormatter = new ResourceLookup();
	/**
	 * Position of the city in WeatherDatabase. Page 0 is the only page that may show the
	 * my-location marker, and the only one that keeps the device time zone in the right-to-left
	 * clock path.
	 */
	private int pageIndex;
	/**
	 * City shown by this page, reloaded on each onCreateView. It stays null when no city is stored
	 * at pageIndex, and the receiver then skips updates.
	 */
	CityWeather currentWeather;
	/**
	 * Reset to null at the start of onCreateView so the receiver ignores ticks until the new
	 * layout is inflated.
	 */
	View rootView = null;
	/**
	 * Last clock view found by the receiver; it is looked up again on every broadcast rather than
	 * cached.
	 */
	TextView localTimeView = null;

	/**
	 * Registered with the activity in onCreate and unregistered in onDestroy, so it lives as long
	 * as the fragment rather than the view.
	 */
	private BroadcastReceiver timeReceiver;

	/**
	 * Sets pageIndex directly instead of through arguments; after recreation onCreate restores it
	 * from the saved bundle.
	 */
	public static WeatherViewFragment2 newInstance(int pageIndex, boolean skip) {

		WeatherViewFragment2 f2 = new WeatherViewFragment2();
		f2.pageIndex = pageIndex;
		skipAnimation = skip;

		return f2;
	}

	/**
	 * Clock for left-to-right languages: always uses the zone built from the city's raw and DST
	 * offsets, so every page shows the city's own time. It returns silently when the view or the
	 * weather is null.
	 */
	static void updateLocalTime(TextView localTimeView, CityWeather weather) {

		if (localTimeView == null || weather == null)
			return;

		// Reapplied on every tick so the clock keeps the digital font even if the layout's font
		// differs.
		Typeface fontTypeface = TypefaceHelper
				.getTypeface("Digital_Font.ttf");
		TypefaceHelper.setViewTypeface(localTimeView, fontTypeface);
		TimeZone tzl = TimeZone.getDefault();
		tzl = TimeZoneUtils.getTimeZone(weather.weather.current.rawOffset, weather.weather.current.dstOffset);

		String strTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tzl);
		localTimeView.setText(strTime);

	}

	/**
	 * Right-to-left variant: page 0 keeps the device default zone, and other pages switch to the
	 * city's offsets. The text is formatted with the default locale so digits and AM/PM follow
	 * that language.
	 */
	final void updateLocalTimeForPage(TextView localTimeView, CityWeather weather) {

		if (localTimeView == null || weather == null)
			return;

		Typeface fontTypeface = TypefaceHelper
				.getTypeface("Digital_Font.ttf");
		TypefaceHelper.setViewTypeface(localTimeView, fontTypeface);
		TimeZone tzl = TimeZone.getDefault();

		if (this.pageIndex > 0)
			tzl = TimeZoneUtils.getTimeZone(weather.weather.current.rawOffset, weather.weather.current.dstOffset);

		String strTime = TimeFormatter.formatCurrentTimeLocale(
				Locale.getDefault(), Prefs.shouldRemoveHourZero(), tzl);
		localTimeView.setText(strTime);

	}

	/**
	 * Restores pageIndex, if present, before the view is built, then creates and registers the
	 * time receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The key must match the one written in onSaveInstanceState, or a recreated page would
			// fall back to index 0.
			if (savedInstanceState.containsKey("AnonyAWFragment:Index")) {
				this.pageIndex = savedInstanceState.getInt("AnonyAWFragment:Index");
			}
		}

		// Refresh the local time on clock ticks and on time or time zone changes
		try {

			// Guarded so a second onCreate on the same instance reuses the existing receiver
			// object instead of making another.
			if (timeReceiver == null) {

				timeReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {

						try {

							// Ticks can arrive before onCreateView has run or when no city exists;
							// both cases are skipped.
							if (rootView == null || currentWeather == null)
								return;

							localTimeView = (TextView) rootView
									.findViewById(R.id.localTime);

							// Chooses the same clock path as onCreateView, so a tick never
							// switches the page between device time and city time.
							if (AppUtils.isRtlLanguage()) {
								updateLocalTimeForPage(localTimeView,
										currentWeather);
							} else {
								updateLocalTime(localTimeView,
										currentWeather);
							}

						} catch (Exception exTime) {
						}
					}
				};
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

			// getActivity() is non-null in onCreate. Any failure here is swallowed, leaving the
			// clock static until the view is rebuilt.
			getActivity().registerReceiver(timeReceiver, filter);

		} catch (Exception e) {
		}
	}

	/**
	 * Loads the data, inflates the themed layout, and fills every panel inside one try block. The
	 * first exception not caught by an inner block stops the filling and is logged, and the partly
	 * filled view is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		rootView = null;

		// The city and its forecasts are read fresh here each time the view is built, so reopening
		// a page shows the latest stored data.
		WeatherDatabase wdb = new WeatherDatabase();
		currentWeather = wdb.getLocationByIndex(pageIndex);

		// With no city stored at pageIndex there are no days, and the try block below catches the
		// missing city.
		List<DailyForecast> days = (currentWeather == null) ? null : wdb.getDayForecasts(currentWeather.id);

		// Any theme value other than "light" uses the dark layout, and only that layout gets
		// Roboto-Light applied to TopView.
		if (Prefs.getTheme().equals("light")) {
			rootView = inflater.inflate(R.layout.weather_view, container, false);
		} else {
			// dark theme
			rootView = inflater
					.inflate(R.layout.weather_view_dark, container, false);

			View topView = rootView.findViewById(R.id.TopView);
			TypefaceHelper.applyTypefaceToViews(this.getActivity(), topView,
					"Roboto-Light.ttf");
		}

		// Get references to controls
		final CityWeather weather = currentWeather;
		ImageView imgCondition;

		TextView txtDate;

		TextView txtTemperature;
		TextView txtFeelsLike;
		TextView txtAddress;
		TextView txtHiLo;
		TextView txtCond;
		TextView txtCurrentTime;
		TextView txtPressure;
		TextView txtPrecip;
		TextView txtVisibility;

		TextView txtHumNm;
		TextView txtHumVl;

		TextView txtWindNm;
		TextView txtWindVl;

		TextView txtSunriseNm;
		TextView txtSunriseVl;
		TextView txtSunsetNm;
		TextView txtSunsetVl;
		TextView txtUviNm;
		TextView txtUviVl;
		TextView txtDewNm;
		TextView txtDewVl;
		ImageView imgWpLnk;
		ImageView imgMyLoc;

		try {

			// Main panel
			imgCondition = (ImageView) rootView.findViewById(R.id.weather_icon);
			imgMyLoc = (ImageView) rootView.findViewById(R.id.my_loc_img);
			txtAddress = (TextView) rootView.findViewById(R.id.weather_address);
			txtTemperature = (TextView) rootView.findViewById(R.id.temperature);
			txtDate = (TextView) rootView.findViewById(R.id.dateTime);

			txtCurrentTime = (TextView) rootView
					.findViewById(R.id.localTime);

			txtFeelsLike = (TextView) rootView.findViewById(R.id.txt_feels_like);
			txtHiLo = (TextView) rootView.findViewById(R.id.txt_hi_lo);
			txtCond = (TextView) rootView.findViewById(R.id.cond);

			txtPressure = (TextView) rootView.findViewById(R.id.pressure);
			txtPrecip = (TextView) rootView.findViewById(R.id.precip);
			txtVisibility = (TextView) rootView.findViewById(R.id.visibility);
			imgWpLnk = (ImageView) rootView.findViewById(R.id.wp_link);

			// Details panel
			txtHumNm = (TextView) rootView.findViewById(R.id.humidityName);
			txtHumVl = (TextView) rootView.findViewById(R.id.humidityValue);

			txtWindNm = (TextView) rootView.findViewById(R.id.windName);
			txtWindVl = (TextView) rootView.findViewById(R.id.windValue);

			txtSunriseNm = (TextView) rootView.findViewById(R.id.sunriseName);
			txtSunriseVl = (TextView) rootView.findViewById(R.id.sunriseValue);
			txtSunsetNm = (TextView) rootView.findViewById(R.id.sunsetName);
			txtSunsetVl = (TextView) rootView.findViewById(R.id.sunsetValue);
			txtUviNm = (TextView) rootView.findViewById(R.id.uviName);
			txtUviVl = (TextView) rootView.findViewById(R.id.uviValue);
			txtDewNm = (TextView) rootView.findViewById(R.id.dewName);
			txtDewVl = (TextView) rootView.findViewById(R.id.dewValue);

			// Five Days Panel
			TextView txtDay1;
			TextView txtDay2;
			TextView txtDay3;
			TextView txtDay4;
			TextView txtDay5;

			TextView txtTmpDay1;
			TextView txtTmpDay2;
			TextView txtTmpDay3;
			TextView txtTmpDay4;
			TextView txtTmpDay5;

			TextView txtCndDay1;
			TextView txtCndDay2;
			TextView txtCndDay3;
			TextView txtCndDay4;
			TextView txtCndDay5;

			ImageView imgDay1;
			ImageView imgDay2;
			ImageView imgDay3;
			ImageView imgDay4;
			ImageView imgDay5;

			txtDay1 = (TextView) rootView.findViewById(R.id.day1);
			txtDay2 = (TextView) rootView.findViewById(R.id.day2);
			txtDay3 = (TextView) rootView.findViewById(R.id.day3);
			txtDay4 = (TextView) rootView.findViewById(R.id.day4);
			txtDay5 = (TextView) rootView.findViewById(R.id.day5);

			imgDay1 = (ImageView) rootView.findViewById(R.id.image_day1);
			imgDay2 = (ImageView) rootView.findViewById(R.id.image_day2);
			imgDay3 = (ImageView) rootView.findViewById(R.id.image_day3);
			imgDay4 = (ImageView) rootView.findViewById(R.id.image_day4);
			imgDay5 = (ImageView) rootView.findViewById(R.id.image_day5);

			txtTmpDay1 = (TextView) rootView.findViewById(R.id.temp_day1);
			txtTmpDay2 = (TextView) rootView.findViewById(R.id.temp_day2);
			txtTmpDay3 = (TextView) rootView.findViewById(R.id.temp_day3);
			txtTmpDay4 = (TextView) rootView.findViewById(R.id.temp_day4);
			txtTmpDay5 = (TextView) rootView.findViewById(R.id.temp_day5);

			txtCndDay1 = (TextView) rootView.findViewById(R.id.cond_day1);
			txtCndDay2 = (TextView) rootView.findViewById(R.id.cond_day2);
			txtCndDay3 = (TextView) rootView.findViewById(R.id.cond_day3);
			txtCndDay4 = (TextView) rootView.findViewById(R.id.cond_day4);
			txtCndDay5 = (TextView) rootView.findViewById(R.id.cond_day5);

			// With no stored city, the views keep their layout defaults.
			if (weather != null) {

				// 'MyLocation' image
				if (Prefs.shouldGetMyLocation() && this.pageIndex == 0) {
					imgMyLoc.setVisibility(View.VISIBLE);
				} else {
					imgMyLoc.setVisibility(View.GONE);
				}

				// Built from the city's coordinates and shared by the current-condition icon and
				// the five day icons.
				Place place = new Place(weather.latitude, weather.longitude);
				int currentIcon = WeatherIconMapper
						.getIconResId(
								weather.weather.current.condition,
								place,
								WeatherIconMapper.ForecastType.CURRENT,
								Prefs.getWeatherProvider(),
								"void",
								"void",
								"void",
								false);
				imgCondition.setImageResource(currentIcon);

				txtPressure.setText(getString(R.string.pressure) + ": "
						+ WeatherFormatter.formatPressure(weather.weather.current.pressure));

				final String strVisibility = WeatherFormatter
						.formatVisibility(weather.weather.current.visibility);

				// An empty formatted visibility hides the line rather than showing a bare label.
				if (!strVisibility.equals(""))
					txtVisibility.setText(getString(R.string.visibility)
							+ ": " + strVisibility);
				else
					txtVisibility.setVisibility(View.GONE);

				txtAddress.setText(weather.detailedAddress);

				// Checked for null because the link image may not be present in both layouts.
				// Providers other than the two handled below leave it as the layout defines it.
				if (imgWpLnk != null) {

					if (Prefs.getWeatherProvider().equals("MyWeather2.com")) {

						// MyWeather2.com
						if (Prefs.getTheme()
								.equals("light")) {
							imgWpLnk.setImageResource(R.drawable.weather2);
						} else {
							imgWpLnk.setImageResource(R.drawable.weather2_w);
						}

						imgWpLnk.setVisibility(View.VISIBLE);
						imgWpLnk.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String url = "http://www.myweather2.com/activity/current-weather.aspx?rt=latlon&lat="
										+ place.name
										+ "&lon="
										+ place.url;

								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(i);
							}
						});
					} else if (Prefs.getWeatherProvider().equals("Foreca")) {
						// foreca
						if (Prefs.getTheme()
								.equals("light")) {
							imgWpLnk.setImageResource(R.drawable.foreca_logo);
						} else {
							imgWpLnk.setImageResource(R.drawable.foreca_logo_w);
						}

						imgWpLnk.setVisibility(View.VISIBLE);
						imgWpLnk.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = null;

								// A locationId of 0 is treated as unknown, so the link opens the
								// site without the l parameter.
								if (weather.weather.current.locationId != 0)
									i = new Intent(Intent.ACTION_VIEW, Uri
											.parse("http://m.foreca.com?ref=REFERRAL_ID&l="
													+ String.valueOf(weather.weather.current.locationId)));
								else
									i = new Intent(Intent.ACTION_VIEW, Uri
											.parse("http://m.foreca.com?ref=REFERRAL_ID"));

								startActivity(i);
							}
						});
					}
				}

				// lastUpdate must match "yyyy/MM/dd HH:mm". The time part and the "MMM dd " date
				// part are formatted separately, then joined with a space.
				Date dt = TimeFormatter.parseDate(weather.lastUpdate, "yyyy/MM/dd HH:mm");
				String fmtyr = TimeFormatter.formatTime(dt, Prefs.shouldRemoveHourZero());

				// In right-to-left languages the already formatted time is passed through once
				// more with the default locale.
				if (AppUtils.isRtlLanguage())
					fmtyr = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), fmtyr, Prefs.shouldRemoveHourZero());

				String dateFin = TimeFormatter.formatDateWithZone(dt, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero()) + " " + fmtyr;

				txtDate.setText(getString(R.string.strDateCon) + " " + dateFin);
				txtTemperature.setText(WeatherFormatter
						.formatTemperature(weather.weather.current));

				// Show Feels like values below the current temp
				txtFeelsLike.setText(getString(R.string.feel_like) + " "
						+ WeatherFormatter.formatTemperatureSecondary(weather.weather.current));

				// Today's high and low come from the first daily forecast, not from current
				// conditions. An empty list throws here and skips everything below.
				txtHiLo.setText(WeatherFormatter.formatTemperatureRange(days
						.get(0)));

				txtCond.setText(ResourceLookup
						.getLocalizedString(WeatherIconMapper
								.stripDayNight(weather.weather.current.condition)));

				// details panel
				String strHum = WeatherFormatter
						.formatHumidity(weather.weather.current.humidity);
				
				String strNmHum = getString(R.string.humidity) + ": ";
				String strWnd = "";
				String strNmWnd = getString(R.string.wind) + ": ";
				// A null wind leaves the wind value as an empty string while its label is still
				// shown.
				if (weather.weather.current.wind != null) {
					strWnd = WeatherFormatter.formatWind(weather.weather.current.wind, false);
				}

				// sunrise/sunset times

				String strSunr;
				String strNmSunr = getString(R.string.sunrise) + ":";
				String strSuns;
				String strNmSuns = getString(R.string.sunset) + ":";

				// Sunrise and sunset are passed with the separator "T". The right-to-left path
				// adds the default locale, and both paths prepend a space because the labels end
				// in ":" without one.
				if (AppUtils.isRtlLanguage()) {
					Locale locale = Locale.getDefault();
					strSunr = " " + TimeFormatter.formatTimeSplitLocale(locale, weather.weather.current.sunrise, "T", Prefs.shouldRemoveHourZero());

					locale = Locale.getDefault();
					strSuns = " " + TimeFormatter.formatTimeSplitLocale(locale, weather.weather.current.sunset, "T", Prefs.shouldRemoveHourZero());
				} else {
					strSunr = " " + TimeFormatter.formatTimeAfterSplit(weather.weather.current.sunrise, "T", Prefs.shouldRemoveHourZero());
					strSuns = " " + TimeFormatter.formatTimeAfterSplit(weather.weather.current.sunset, "T", Prefs.shouldRemoveHourZero());
				}

				final String strNmUvi = getString(R.string.uvi);
				final String strNmDew = getString(R.string.dew_point);

				final String strUvi = WeatherMath.formatFloatString(
						weather.weather.current.uvIndex, "#");

				final String strDew = WeatherFormatter
						.formatFeelsLike(weather.weather.current);

				final String strPrecip = WeatherFormatter
						.formatPrecipitationSum(weather.weather.current);

				// Precipitation is hidden when null or empty, matching how visibility is handled.
				if (strPrecip != null && !strPrecip.equals("")) {
					txtPrecip.setText(getString(R.string.precip) + ": " + strPrecip);
				} else {
					txtPrecip.setVisibility(View.GONE);
				}

				// In right-to-left languages each label goes into the value view and each value
				// into the label view, so the layout's order reads correctly. Every text starts
				// with U+200F, the right-to-left mark, to keep the direction stable when the text
				// begins with digits.
				if (AppUtils.isRtlLanguage()) {
					// right to left language
					txtWindVl.setText("\u200F" + strNmWnd);
					txtWindNm.setText("\u200F" + strWnd);

					txtHumVl.setText("\u200F" + strNmHum);
					txtHumNm.setText("\u200F" + strHum);

					txtSunriseVl.setText("\u200F" + strNmSunr);
					txtSunriseNm.setText("\u200F" + strSunr);
					txtSunsetVl.setText("\u200F" + strNmSuns);
					txtSunsetNm.setText("\u200F" + strSuns);

					// UV index and dew point hide both their views when the value is null or
					// empty, and show them otherwise. VISIBLE is set explicitly in case the layout
					// hides them.
					if ((strUvi != null) && (!strUvi.equals(""))) {
						txtUviNm.setText("\u200F" + strUvi);
						txtUviVl.setText("\u200F" + strNmUvi + ": ");
						txtUviVl.setVisibility(View.VISIBLE);
						txtUviNm.setVisibility(View.VISIBLE);
					} else {
						txtUviVl.setVisibility(View.GONE);
						txtUviNm.setVisibility(View.GONE);
					}

					if ((strDew != null) && (!strDew.equals(""))) {

						txtDewNm.setText("\u200F" + strDew);
						txtDewVl.setText("\u200F" + strNmDew + ": ");
						txtDewVl.setVisibility(View.VISIBLE);
						txtDewNm.setVisibility(View.VISIBLE);

					} else {
						txtDewVl.setVisibility(View.GONE);
						txtDewNm.setVisibility(View.GONE);
					}

				} else {

					// left to right language
					txtWindNm.setText(strNmWnd);
					txtWindVl.setText(strWnd);

					txtHumNm.setText(strNmHum);
					txtHumVl.setText(strHum);

					// In left-to-right mode sunrise and sunset still fill the value view with the
					// time and the label view with the name, unlike wind and humidity.
					txtSunriseVl.setText(strSunr);
					txtSunriseNm.setText(strNmSunr);
					txtSunsetVl.setText(strSuns);
					txtSunsetNm.setText(strNmSuns);

					if ((strUvi != null) && (!strUvi.equals(""))) {
						txtUviNm.setText(strNmUvi + ": ");
						txtUviVl.setText(strUvi);
						txtUviVl.setVisibility(View.VISIBLE);
						txtUviNm.setVisibility(View.VISIBLE);
					} else {
						txtUviVl.setVisibility(View.GONE);
						txtUviNm.setVisibility(View.GONE);
					}

					if ((strDew != null) && (!strDew.equals(""))) {
						txtDewNm.setText(strNmDew + ": ");
						txtDewVl.setText(strDew);
						txtDewVl.setVisibility(View.VISIBLE);
						txtDewNm.setVisibility(View.VISIBLE);
					} else {
						txtDewVl.setVisibility(View.GONE);
						txtDewNm.setVisibility(View.GONE);
					}
				}

				// Sets the clock at once so the page doesn't wait for the first minute tick.
				if (AppUtils.isRtlLanguage()) {
					updateLocalTimeForPage(txtCurrentTime, weather);
				} else {
					updateLocalTime(txtCurrentTime, weather);
				}

				// five days forecast panel
				if (days.size() > 0) {
					try {
						// Day names are lowercased for the resource lookup, and the localized
						// result is uppercased for display.
						txtDay1.setText(ResourceLookup.getLocalizedString(
								days.get(0).dayName.toLowerCase()).toUpperCase());
						txtDay2.setText(ResourceLookup.getLocalizedString(
								days.get(1).dayName.toLowerCase()).toUpperCase());
						txtDay3.setText(ResourceLookup.getLocalizedString(
								days.get(2).dayName.toLowerCase()).toUpperCase());
						txtDay4.setText(ResourceLookup.getLocalizedString(
								days.get(3).dayName.toLowerCase()).toUpperCase());
						txtDay5.setText(ResourceLookup.getLocalizedString(
								days.get(4).dayName.toLowerCase()).toUpperCase());
					} catch (Exception exTmp1) {
					}

					try {
						txtTmpDay1.setText(WeatherFormatter
								.formatTemperatureRange(days.get(0)));
						txtTmpDay2.setText(WeatherFormatter
								.formatTemperatureRange(days.get(1)));
						txtTmpDay3.setText(WeatherFormatter
								.formatTemperatureRange(days.get(2)));
						txtTmpDay4.setText(WeatherFormatter
								.formatTemperatureRange(days.get(3)));
						txtTmpDay5.setText(WeatherFormatter
								.formatTemperatureRange(days.get(4)));
					} catch (Exception exTmp1) {
					}

					// conditions that could not be read stay empty
					String strCnd1 = "";
					String strCnd2 = "";
					String strCnd3 = "";
					String strCnd4 = "";
					String strCnd5 = "";

					// Conditions are stripped of their day/night marker before lookup, the same
					// way as the current condition above.
					try {
						strCnd1 = WeatherIconMapper.stripDayNight(
								days.get(0).condition);
						strCnd2 = WeatherIconMapper.stripDayNight(
								days.get(1).condition);
						strCnd3 = WeatherIconMapper.stripDayNight(
								days.get(2).condition);
						strCnd4 = WeatherIconMapper.stripDayNight(
								days.get(3).condition);
						strCnd5 = WeatherIconMapper.stripDayNight(
								days.get(4).condition);
					} catch (Exception exCnd1) {
					}

					try {
						txtCndDay1.setText(ResourceLookup
								.getLocalizedString(strCnd1));
						txtCndDay2.setText(ResourceLookup
								.getLocalizedString(strCnd2));
						txtCndDay3.setText(ResourceLookup
								.getLocalizedString(strCnd3));
						txtCndDay4.setText(ResourceLookup
								.getLocalizedString(strCnd4));
						txtCndDay5.setText(ResourceLookup
								.getLocalizedString(strCnd5));

					} catch (Exception exCnd1) {
					}

					// icons that could not be resolved stay 0
					int iIcons[] = { 0, 0, 0, 0, 0 };

					try {
						iIcons[0] = WeatherIconMapper.getIconResId(
								days.get(0).condition,
								place,
								WeatherIconMapper.ForecastType.DAY_FORECAST,
								Prefs.getWeatherProvider(),
								"void",
								"void",
								"void",
								false);

						iIcons[1] = WeatherIconMapper.getIconResId(
								days.get(1).condition,
								place,
								WeatherIconMapper.ForecastType.DAY_FORECAST,
								Prefs.getWeatherProvider(),
								"void",
								"void",
								"void",
								false);

						iIcons[2] = WeatherIconMapper.getIconResId(
								days.get(2).condition,
								place,
								WeatherIconMapper.ForecastType.DAY_FORECAST,
								Prefs.getWeatherProvider(),
								"void",
								"void",
								"void",
								false);

						iIcons[3] = WeatherIconMapper.getIconResId(
								days.get(3).condition,
								place,
								WeatherIconMapper.ForecastType.DAY_FORECAST,
								Prefs.getWeatherProvider(),
								"void",
								"void",
								"void",
								false);

						iIcons[4] = WeatherIconMapper.getIconResId(
								days.get(4).condition,
								place,
								WeatherIconMapper.ForecastType.DAY_FORECAST,
								Prefs.getWeatherProvider(),
								"void",
								"void",
								"void",
								false);
					} catch (Exception exIco) {
					}

					// Kept apart from the icon lookup so icons found before a failure are still
					// applied.
					try {
						imgDay1.setImageResource(iIcons[0]);
						imgDay2.setImageResource(iIcons[1]);
						imgDay3.setImageResource(iIcons[2]);
						imgDay4.setImageResource(iIcons[3]);
						imgDay5.setImageResource(iIcons[4]);

					} catch (Exception exIco) {
					}

					// Animates only when the preference allows it and the shared static flag from
					// the last newInstance call is false. Each view gets its own loaded Animation
					// instance instead of sharing one.
					if (Prefs.shouldAllowAnimation() && !WeatherViewFragment2.skipAnimation) {
						Animation animScale;
						animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
						imgCondition.startAnimation(animScale);

						animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
						imgDay1.startAnimation(animScale);

						animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
						imgDay2.startAnimation(animScale);

						animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
						imgDay3.startAnimation(animScale);

						animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
						imgDay4.startAnimation(animScale);

						animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
						imgDay5.startAnimation(animScale);
					}
				}
			}

		} catch (Exception ex) {
			// Logs under a fixed tag and lets the method return whatever views were filled before
			// the failure.
			Log.e("fillControls5Day", ex.getMessage(), ex);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {

		// Unregistered here, not in onDestroyView, to match the registration in onCreate. Errors
		// such as a receiver that was never registered are ignored.
		try {
			if (timeReceiver != null) {
				getActivity().unregisterReceiver(timeReceiver);
			}
		} catch (Exception ignore) {
		}

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads, so a recreated fragment reloads the same city.
		outState.putInt("AnonyAWFragment:Index", this.pageIndex);
	}
}
