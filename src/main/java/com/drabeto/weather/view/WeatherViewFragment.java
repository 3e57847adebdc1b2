/*
 * Shows one saved location's current conditions and five-day forecast, and keeps an on-screen
 * clock in step with the system time. newInstance sets the location index, and onCreate restores
 * that index from saved state and registers a broadcast receiver for time ticks, clock changes and
 * zone changes. onCreateView loads the location and its day forecasts from WeatherRepository,
 * inflates a light or dark layout and fills its rows. The loaded weather and the inflated rootView
 * are kept in fields so the receiver can redraw the localTime view on each broadcast. onDestroy
 * unregisters that receiver, and onSaveInstanceState writes the index back under the key onCreate
 * reads.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TypefaceHelper;
import com.drabeto.weather.controller.WeatherMath;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherIconMapper.ForecastType;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Fragment implementation that displays weather information for a particular location.
 */
public final class WeatherViewFragment extends Fragment {
	/**
	 * Static, so every instance shares it: the skipAnim of the latest newInstance call decides for
	 * all fragments, including views re-created later, whether the scale animation runs.
	 */
	private static boolean skipAnimation = false;

	/**
	 * Position of the location passed to WeatherRepository.getLocationByIndex. Index 0 is handled
	 * apart: its clock uses the device zone and the my-location marker may show, while any index
	 * above 0 uses the location's own offsets.
	 */
	private int index;

	/**
	 * Created at most once per instance in onCreate and registered with the activity there;
	 * onDestroy unregisters it, so both calls must reach the same activity.
	 */
	private BroadcastReceiver timeTickReceiver;

	/**
	 * Set in onCreateView and read by the receiver; while it is null the receiver does nothing.
	 */
	CityWeather weather;
	private Prefs settings = Prefs.getInstance();
	private WeatherIconMapper weatherIcons = new WeatherIconMapper();
	private ResourceLookup textFormatter = new ResourceLookup();

	/**
	 * Reset to null at the start of onCreateView, so it stays null, and null is returned, when
	 * loading or inflating fails before the layout exists.
	 */
	View rootView = null;
	/**
	 * Looked up again on every broadcast, since a later onCreateView may have replaced rootView.
	 */
	TextView localTimeView = null;

	/**
	 * Creates a fragment for the location at the given index.
	 *
	 * @param index
	 *            used to initialize the current index
	 * @param skipAnim
	 *            don't show animations
	 */
	public static final WeatherViewFragment newInstance(int index,
			boolean skipAnim) {
		// The index goes straight into the field, so it survives re-creation only through
		// onSaveInstanceState and the key read back in onCreate.
		WeatherViewFragment fragment = new WeatherViewFragment();
		fragment.index = index;
		skipAnimation = skipAnim;

		return fragment;
	}


	/**
	 * Applies the digital font, then sets the current time; does nothing if either argument is
	 * null. Called once from onCreateView and again on every time broadcast, so the typeface is
	 * re-applied each time.
	 */
	private void updateLocalTime(TextView txt, CityWeather weather) {
		if (txt == null || weather == null)
			return;

		Typeface faceTypeRegular = TypefaceHelper.getTypeface("Digital_Font.ttf");
		TypefaceHelper.setViewTypeface(txt, faceTypeRegular);

		TimeZone tz = TimeZone.getDefault();

		// Example: index 0 formats the time in the device's default zone; index 2 formats it in
		// the zone TimeZoneUtils.getTimeZone builds from that location's rawOffset and dstOffset.
		if (index > 0) {
			tz = TimeZoneUtils.getTimeZone(weather.weather.current.rawOffset,
					weather.weather.current.dstOffset);
		}

		txt.setText(TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), tz));
	}

	/**
	 * Same steps as updateLocalTime, except the text comes from formatCurrentTimeLocale with the
	 * device's default locale; both call sites choose this variant only when
	 * AppUtils.isRtlLanguage() is true.
	 */
	void updateLocalTimeWithLocale(TextView txt, CityWeather weather) {
		if (txt == null || weather == null)
			return;

		Locale currentLocale = Locale.getDefault();
		Typeface faceTypeRegular = TypefaceHelper.getTypeface("Digital_Font.ttf");
		TypefaceHelper.setViewTypeface(txt, faceTypeRegular);

		TimeZone tz = TimeZone.getDefault();

		if (index > 0) {
			tz = TimeZoneUtils.getTimeZone(weather.weather.current.rawOffset,
					weather.weather.current.dstOffset);
		}

		txt.setText(TimeFormatter.formatCurrentTimeLocale(currentLocale, Prefs.shouldRemoveHourZero(), tz));
	}

	/**
	 * Restores the location index and registers a receiver that keeps the local time current.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a saved state that contains the key overrides the index given to newInstance; the
		// key string must match the one written in onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey("AWFragment:Index")) {
			this.index = savedInstanceState.getInt("AWFragment:Index");
		}

		try {
			// The null check keeps one receiver object per instance, but registerReceiver below
			// still runs on every onCreate call.
			if (this.timeTickReceiver == null) {
				this.timeTickReceiver = new BroadcastReceiver() {
					@Override
					public final void onReceive(Context context, Intent intent) {
						try {
							// Both fields are filled by onCreateView, so broadcasts that arrive
							// before the view exists are ignored; any error while redrawing is
							// swallowed so a tick cannot stop the app.
							if (rootView != null && weather != null) {
								localTimeView = (TextView)rootView.findViewById(R.id.localTime);
								if(AppUtils.isRtlLanguage()) {
									updateLocalTimeWithLocale(localTimeView, weather);
								}else{
									updateLocalTime(localTimeView, weather);
								}
							}
						} catch (Exception ignored) {
						}
					}
				};
			}

			// TIME_TICK arrives each minute, TIME_SET when the clock is changed and
			// TIMEZONE_CHANGED when the device zone changes; all three lead to the same redraw.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.TIME_TICK");
			intentFilter.addAction("android.intent.action.TIME_SET");
			intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
			// If getActivity() returns null or registration throws, the exception is swallowed and
			// the clock is not redrawn after the first draw.
			getActivity().registerReceiver(this.timeTickReceiver, intentFilter);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds the view showing the current weather and the 5-day forecast for this fragment's location.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = null;

		try
		{
			WeatherRepository repository = new WeatherRepository();
			// If the repository returns null for this index, reading weather.id throws, the outer
			// catch swallows the exception and the method returns the null rootView.
			weather = repository.getLocationByIndex(index);
			List<DailyForecast> dayForecasts = repository.getDayForecasts(weather.id);

			// Any theme value other than "light" selects the dark layout and also applies
			// Roboto-Light to the TopView subtree; a null theme throws and yields a null view.
			String theme = Prefs.getTheme();
			if (theme.equals("light"))
				rootView = inflater.inflate(R.layout.weather_view, container, false);
			else {
				rootView = inflater.inflate(R.layout.weather_view_dark, container, false);

				View topView = rootView.findViewById(R.id.TopView);
				TypefaceHelper.applyTypefaceToViews(getActivity(), topView, "Roboto-Light.ttf");
			}

			final CityWeather currentWeather = weather;
			View root = rootView;

			// Errors from here on are logged under "fillControls5Day", but rootView is already
			// inflated, so a partly filled view is still returned.
			try {
				ImageView imgCondIcon = (ImageView) root.findViewById(R.id.weather_icon);
				ImageView imgMyLoc = (ImageView) root.findViewById(R.id.my_loc_img);
				TextView txtLocation = (TextView) root.findViewById(R.id.weather_address);
				TextView txtTemp = (TextView) root.findViewById(R.id.temperature);
				TextView dateTime = (TextView) root.findViewById(R.id.dateTime);
				TextView localTime = (TextView) root.findViewById(R.id.localTime);
				TextView txtFeelsLike = (TextView) root.findViewById(R.id.txt_feels_like);
				TextView txtTempHighLow = (TextView) root.findViewById(R.id.txt_hi_lo);
				TextView txtCond = (TextView) root.findViewById(R.id.cond);
				TextView txtPressure = (TextView) root.findViewById(R.id.pressure);
				TextView txtPrecip = (TextView) root.findViewById(R.id.precip);
				TextView txtVisibility = (TextView) root.findViewById(R.id.visibility);
				ImageView myWeather2Link = (ImageView) root.findViewById(R.id.wp_link);
				TextView txtHumidityValue = (TextView) root.findViewById(R.id.humidityValue);
				TextView txtHumidityName = (TextView) root.findViewById(R.id.humidityName);
				TextView txtWindName = (TextView) root.findViewById(R.id.windName);
				TextView txtWindValue = (TextView) root.findViewById(R.id.windValue);
				TextView txtSunriseName = (TextView) root.findViewById(R.id.sunriseName);
				TextView txtSunriseValue = (TextView) root.findViewById(R.id.sunriseValue);
				TextView txtSunsetName = (TextView) root.findViewById(R.id.sunsetName);
				TextView txtSunsetValue = (TextView) root.findViewById(R.id.sunsetValue);

				TextView txtUvIndexName = (TextView) root.findViewById(R.id.uviName);
				TextView txtUvIndexValue = (TextView) root.findViewById(R.id.uviValue);
				TextView txtDewName = (TextView) root.findViewById(R.id.dewName);
				TextView txtDewValue = (TextView) root.findViewById(R.id.dewValue);

				// 5-day forecast
				TextView txtForecastDay1, txtForecastDay2, txtForecastDay3, txtForecastDay4, txtForecastDay5;
				ImageView imgForecastDay1, imgForecastDay2, imgForecastDay3, imgForecastDay4, imgForecastDay5;
				TextView txtForecstDayTemp1, txtForecstDayTemp2, txtForecstDayTemp3, txtForecstDayTemp4, txtForecstDayTemp5;
				TextView txtForecstDayCond1, txtForecstDayCond2, txtForecstDayCond3, txtForecstDayCond4, txtForecstDayCond5;

				txtForecastDay1 = (TextView)root.findViewById(R.id.day1);
				txtForecastDay2 = (TextView)root.findViewById(R.id.day2);
				txtForecastDay3 = (TextView)root.findViewById(R.id.day3);
				txtForecastDay4 = (TextView)root.findViewById(R.id.day4);
				txtForecastDay5 = (TextView)root.findViewById(R.id.day5);

				imgForecastDay1 = (ImageView)root.findViewById(R.id.image_day1);
				imgForecastDay2 = (ImageView)root.findViewById(R.id.image_day2);
				imgForecastDay3 = (ImageView)root.findViewById(R.id.image_day3);
				imgForecastDay4 = (ImageView)root.findViewById(R.id.image_day4);
				imgForecastDay5 = (ImageView)root.findViewById(R.id.image_day5);

				txtForecstDayTemp1 = (TextView)root.findViewById(R.id.temp_day1);
				txtForecstDayTemp2 = (TextView)root.findViewById(R.id.temp_day2);
				txtForecstDayTemp3 = (TextView)root.findViewById(R.id.temp_day3);
				txtForecstDayTemp4 = (TextView)root.findViewById(R.id.temp_day4);
				txtForecstDayTemp5 = (TextView)root.findViewById(R.id.temp_day5);

				txtForecstDayCond1 = (TextView)root.findViewById(R.id.cond_day1);
				txtForecstDayCond2 = (TextView)root.findViewById(R.id.cond_day2);
				txtForecstDayCond3 = (TextView)root.findViewById(R.id.cond_day3);
				txtForecstDayCond4 = (TextView)root.findViewById(R.id.cond_day4);
				txtForecstDayCond5 = (TextView)root.findViewById(R.id.cond_day5);

				if (currentWeather != null) {
					// The marker shows only for index 0 when Prefs.shouldGetMyLocation() is true;
					// in every other case GONE hides it so it takes no space.
					if (Prefs.shouldGetMyLocation()
							&& index == 0)
						imgMyLoc.setVisibility(View.VISIBLE);
					else
						imgMyLoc.setVisibility(View.GONE);

					String icon = currentWeather.weather.current.condition;
					// Built from the location's latitude and longitude and shared by the current
					// icon lookup and all five forecast icon lookups.
					final Place place = new Place(currentWeather.latitude, currentWeather.longitude);

					int drawableIcon = WeatherIconMapper.getIconResId(icon, place, ForecastType.CURRENT,
							Prefs.getWeatherProvider(), "void",
							"void", "void", false);
					imgCondIcon.setImageResource(drawableIcon);

					txtPressure.setText(getString(R.string.pressure) + ": " + WeatherFormatter.formatPressure(currentWeather.weather.current.pressure));
					String txt = WeatherFormatter.formatVisibility(currentWeather.weather.current.visibility);
					// An empty formatted visibility hides the row instead of showing a bare label.
					if (!txt.equals(""))
						txtVisibility.setText(getString(R.string.visibility) + ": " + txt);
					else
						txtVisibility.setVisibility(View.GONE);

					txtLocation.setText(currentWeather.detailedAddress);

					// The logo link is set up only for the "MyWeather2.com" and "Foreca"
					// providers, each with a light-theme logo and a white one for other themes;
					// for any other provider the view keeps its layout visibility and gets no
					// click listener.
					if (myWeather2Link != null) {
						if (Prefs.getWeatherProvider().equals("MyWeather2.com")) {
							if (Prefs.getTheme().equals("light"))
								myWeather2Link.setImageResource(R.drawable.weather2);
							else
								myWeather2Link.setImageResource(R.drawable.weather2_w);

							myWeather2Link.setVisibility(View.VISIBLE);
							myWeather2Link.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://www.myweather2.com/activity/current-weather.aspx?rt=latlon&lat=" + place.name
													+ "&lon=" + place.url));
									startActivity(myIntent);
								}
							});
						} else if (Prefs.getWeatherProvider().equals("Foreca")) {
							if (Prefs.getTheme().equals("light"))
								myWeather2Link.setImageResource(R.drawable.foreca_logo);
							else
								myWeather2Link.setImageResource(R.drawable.foreca_logo_w);

							myWeather2Link.setVisibility(View.VISIBLE);
							myWeather2Link.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent myIntent;
									// A locationId of 0 opens the Foreca page without the location
									// parameter; any other id is appended as the l value.
									if (currentWeather.weather.current.locationId != 0) {
										myIntent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("http://m.foreca.com?ref=sampleapp&l=" +
														String.valueOf(currentWeather.weather.current.locationId)));
									} else {
										myIntent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("http://m.foreca.com?ref=sampleapp"));
									}

									startActivity(myIntent);
								}
							});
						}
					}

					// lastUpdate must match "yyyy/MM/dd HH:mm". The day part is formatted in the
					// device zone, not the location's zone.
					Date dConDate = TimeFormatter.parseDate(currentWeather.lastUpdate, "yyyy/MM/dd HH:mm");
					String resultTime = TimeFormatter.formatTime(dConDate, Prefs.shouldRemoveHourZero());
					// In RTL languages the time string already formatted above is formatted again
					// with the default locale, rather than the date being formatted afresh.
					if(AppUtils.isRtlLanguage())
						resultTime = TimeFormatter.formatTimeParsedLocale(Locale.getDefault(), resultTime, Prefs.shouldRemoveHourZero());

					String resultDay = TimeFormatter.formatDateWithZone(dConDate, "MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero());
					String result = resultDay + " " + resultTime;
					dateTime.setText(getString(R.string.strDateCon) + " " + result);

					txtTemp.setText(WeatherFormatter.formatTemperature(currentWeather.weather.current));
					txtFeelsLike.setText(getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(currentWeather.weather.current));
					// Reads the first forecast only when the list has one. With an empty list the
					// high/low row keeps its layout text.
					if (dayForecasts.size() > 0)
						txtTempHighLow.setText(WeatherFormatter.formatTemperatureRange(dayForecasts.get(0)));

					// The condition text is the current condition passed through stripDayNight and
					// then looked up with ResourceLookup.getLocalizedString.
					txtCond.setText(ResourceLookup.getLocalizedString(WeatherIconMapper.stripDayNight(currentWeather.weather.current.condition)));

					String humidityVal = WeatherFormatter.formatHumidity(currentWeather.weather.current.humidity);
					String humidityName = getString(R.string.humidity) + ": ";

					String windName = getString(R.string.wind) + ": ";
					// Stays empty when wind is null, so the wind row shows its label with no
					// value.
					String windVal = "";
					if (currentWeather.weather.current.wind != null)
						windVal = WeatherFormatter.formatWind(currentWeather.weather.current.wind, false);

					// Here sunriseValue and sunsetValue hold the labels, while sunriseName and
					// sunsetName hold the formatted times; str first holds the raw sunset and is
					// reused below for the precipitation text.
					String sunriseTime = currentWeather.weather.current.sunrise;
					String sunriseValue = getString(R.string.sunrise) + ":";
					String sunriseName;
					String str = currentWeather.weather.current.sunset;
					String sunsetValue = getString(R.string.sunset) + ":";
					String sunsetName;

					// Both formatters receive the raw time with "T" as the split marker; the RTL
					// variant also gets the default locale. Each result is given a leading space.
					if (AppUtils.isRtlLanguage()) {
						sunriseName = " " + TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),
								sunriseTime, "T", Prefs.shouldRemoveHourZero());
						sunsetName = " " + TimeFormatter.formatTimeSplitLocale(Locale.getDefault(),
								str, "T", Prefs.shouldRemoveHourZero());
					}else{
						sunriseName = " " + TimeFormatter.formatTimeAfterSplit(sunriseTime,
								"T", Prefs.shouldRemoveHourZero());
						sunsetName = " " + TimeFormatter.formatTimeAfterSplit(str,
								"T", Prefs.shouldRemoveHourZero());
					}

					String uvIndexName = getString(R.string.uvi);
					String dewName = getString(R.string.dew_point);
					// The dew row is filled from WeatherFormatter.formatFeelsLike, and the UV
					// value is formatted with the pattern "#".
					String uvIndexVal = WeatherMath.formatFloatString(currentWeather.weather.current.uvIndex, "#");
					String dewVal = WeatherFormatter.formatFeelsLike(currentWeather.weather.current);

					str = WeatherFormatter.formatPrecipitationSum(currentWeather.weather.current);
					// A null or empty precipitation text hides the row.
					if (str != null && !str.equals(""))
						txtPrecip.setText(getString(R.string.precip) + ": " + str);
					else
						txtPrecip.setVisibility(View.GONE);

					// In RTL mode every text starts with U+200F, the right-to-left mark, and each
					// pair's label and value go into the opposite views from the left-to-right
					// branch; for example the wind label goes into txtWindValue and the value into
					// txtWindName.
					if(AppUtils.isRtlLanguage()){
						txtWindValue.setText("\u200F" + windName);
						txtWindName.setText("\u200F" + windVal);

						txtHumidityValue.setText("\u200F" + humidityName);
						txtHumidityName.setText("\u200F" + humidityVal);

						txtSunriseValue.setText("\u200F" + sunriseValue);
						txtSunriseName.setText("\u200F" + sunriseName);

						txtSunsetValue.setText("\u200F" + sunsetValue);
						txtSunsetName.setText("\u200F" + sunsetName);

						if (uvIndexVal != null && !uvIndexVal.equals("")) {
							txtUvIndexName.setText("\u200F" + uvIndexVal);
							txtUvIndexValue.setText("\u200F" + uvIndexName + ": ");
							txtUvIndexValue.setVisibility(View.VISIBLE);
						} else {
							txtUvIndexValue.setVisibility(View.GONE);
						}
						// Copying the visibility keeps label and value together: when the UV value
						// is null or empty both views are GONE, otherwise both are VISIBLE.
						txtUvIndexName.setVisibility(txtUvIndexValue.getVisibility());

						if (dewVal != null && !dewVal.equals("")) {
							txtDewName.setText("\u200F" + dewVal);
							txtDewValue.setText("\u200F" + dewName + ": ");
							txtDewValue.setVisibility(View.VISIBLE);
						} else {
							txtDewValue.setVisibility(View.GONE);
						}
						txtDewName.setVisibility(txtDewValue.getVisibility());
					}else{
						// In left-to-right mode the sunrise and sunset views take the swapped
						// variables: txtSunriseValue receives the time held in sunriseName, and
						// txtSunriseName the label held in sunriseValue.
						txtWindName.setText(windName);
						txtWindValue.setText(windVal);

						txtHumidityName.setText(humidityName);
						txtHumidityValue.setText(humidityVal);

						txtSunriseValue.setText(sunriseName);
						txtSunriseName.setText(sunriseValue);

						txtSunsetValue.setText(sunsetName);
						txtSunsetName.setText(sunsetValue);

						// Same show-or-hide rule as in the RTL branch: a null or empty value hides
						// both views of the row.
						if (uvIndexVal != null && !uvIndexVal.equals("")) {
							txtUvIndexName.setText(uvIndexName + ": ");
							txtUvIndexValue.setText(uvIndexVal);
							txtUvIndexValue.setVisibility(View.VISIBLE);
						} else {
							txtUvIndexValue.setVisibility(View.GONE);
						}
						txtUvIndexName.setVisibility(txtUvIndexValue.getVisibility());

						if (dewVal != null && !dewVal.equals("")) {
							txtDewName.setText(dewName + ": ");
							txtDewValue.setText(dewVal);
							txtDewValue.setVisibility(View.VISIBLE);
						} else {
							txtDewValue.setVisibility(View.GONE);
						}
						txtDewName.setVisibility(txtDewValue.getVisibility());
					}

                    // First draw of the clock; later redraws come from the receiver, which makes
                    // the same RTL choice.
                    if(AppUtils.isRtlLanguage()) {
                        updateLocalTimeWithLocale(localTime, currentWeather);
                    }else{
                        updateLocalTime(localTime, currentWeather);
                    }

					// With an empty list none of the five rows is filled and no animation runs,
					// not even for the current condition icon.
					if (dayForecasts.size() > 0) {
						// fill controls
						try {
							// Each kind of field is filled in its own try, so a list shorter than
							// five stops that block at the first missing day while the later
							// blocks still run. Example: with three forecasts, days 1 to 3 get
							// names, ranges, conditions and icons; days 4 and 5 keep their layout
							// text, their conditions are looked up from empty strings, and their
							// icons are set with id 0.
							txtForecastDay1.setText(ResourceLookup.getLocalizedString(dayForecasts.get(0).dayName.toLowerCase()).toUpperCase());
							txtForecastDay2.setText(ResourceLookup.getLocalizedString(dayForecasts.get(1).dayName.toLowerCase()).toUpperCase());
							txtForecastDay3.setText(ResourceLookup.getLocalizedString(dayForecasts.get(2).dayName.toLowerCase()).toUpperCase());
							txtForecastDay4.setText(ResourceLookup.getLocalizedString(dayForecasts.get(3).dayName.toLowerCase()).toUpperCase());
							txtForecastDay5.setText(ResourceLookup.getLocalizedString(dayForecasts.get(4).dayName.toLowerCase()).toUpperCase());
						} catch (Exception ignored) {
						}

						try {
							txtForecstDayTemp1.setText(WeatherFormatter
									.formatTemperatureRange(dayForecasts.get(0)));
							txtForecstDayTemp2.setText(WeatherFormatter
									.formatTemperatureRange(dayForecasts.get(1)));
							txtForecstDayTemp3.setText(WeatherFormatter
									.formatTemperatureRange(dayForecasts.get(2)));
							txtForecstDayTemp4.setText(WeatherFormatter
									.formatTemperatureRange(dayForecasts.get(3)));
							txtForecstDayTemp5.setText(WeatherFormatter
									.formatTemperatureRange(dayForecasts.get(4)));
						} catch (Exception ignored) {
						}

						// These empty defaults remain for any day whose forecast is missing or
						// whose condition could not be read.
						String str1 = "", str2 = "", str3 = "", str4 = "", str5 = "";

						try
						{
							str1 = WeatherIconMapper.stripDayNight(dayForecasts.get(0).condition);
							str2 = WeatherIconMapper.stripDayNight(dayForecasts.get(1).condition);
							str3 = WeatherIconMapper.stripDayNight(dayForecasts.get(2).condition);
							str4 = WeatherIconMapper.stripDayNight(dayForecasts.get(3).condition);
							str5 = WeatherIconMapper.stripDayNight(dayForecasts.get(4).condition);
						} catch (Exception ignored) {}

						try
						{
							txtForecstDayCond1.setText(ResourceLookup.getLocalizedString(str1));
							txtForecstDayCond2.setText(ResourceLookup.getLocalizedString(str2));
							txtForecstDayCond3.setText(ResourceLookup.getLocalizedString(str3));
							txtForecstDayCond4.setText(ResourceLookup.getLocalizedString(str4));
							txtForecstDayCond5.setText(ResourceLookup.getLocalizedString(str5));
						} catch (Exception ignored) {}

						// Zero remains for any day whose icon lookup did not run or threw.
						int id1 = 0, id2 = 0, id3 = 0, id4 = 0, id5 = 0;

						try {
							id1 = WeatherIconMapper.getIconResId(dayForecasts.get(0).condition,
									place, ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void",
									"void", "void", false);

							id2 = WeatherIconMapper.getIconResId(dayForecasts.get(1).condition,
									place, ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void",
									"void", "void", false);

							id3 = WeatherIconMapper.getIconResId(dayForecasts.get(2).condition,
									place, ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void",
									"void", "void", false);

							id4 = WeatherIconMapper.getIconResId(dayForecasts.get(3).condition,
									place, ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void",
									"void", "void", false);

							id5 = WeatherIconMapper.getIconResId(dayForecasts.get(4).condition,
									place, ForecastType.DAY_FORECAST,
									Prefs.getWeatherProvider(), "void",
									"void", "void", false);
						} catch (Exception ignored) {}

						try {
							imgForecastDay1.setImageResource(id1);
							imgForecastDay2.setImageResource(id2);
							imgForecastDay3.setImageResource(id3);
							imgForecastDay4.setImageResource(id4);
							imgForecastDay5.setImageResource(id5);
						} catch (Exception ignored) {}

						// Runs only when the user preference allows animation and the static flag
						// is off; each view gets a separately loaded scale animation.
						if (Prefs.shouldAllowAnimation() && !skipAnimation) {
							imgCondIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
							imgForecastDay1.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
							imgForecastDay2.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
							imgForecastDay3.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
							imgForecastDay4.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
							imgForecastDay5.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
						}
					}
				}
			} catch (Exception ex) {
				Log.e("fillControls5Day", ex.getMessage(), ex);
			}
		} catch (Exception ignored) {
		}

		return rootView;
	}

	@Override
	public final void onDestroy() {
		// Unregisters before super.onDestroy(); if the activity is gone or the receiver was never
		// registered, the exception is swallowed.
		try {
			if (this.timeTickReceiver != null) {
				getActivity().unregisterReceiver(this.timeTickReceiver);
			}
		} catch (Exception ignored) {
		}

		super.onDestroy();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Written under the same key onCreate reads, so the index survives re-creation of the
		// fragment.
		outState.putInt("AWFragment:Index", index);
		super.onSaveInstanceState(outState);
	}
}
