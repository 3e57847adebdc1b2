/*
 * Binds a list of DailyForecast entries to list rows, one row per entry, and inflates the given
 * layout when no recycled row is offered. For each row, getView reads the entry at that position
 * and writes the day name, date, temperature range, condition text and icon, humidity, wind,
 * sunrise, sunset, precipitation, pressure and UV index into the row's views. The formatting
 * itself is done by WeatherFormatter, TimeFormatter, ResourceLookup and WeatherIconMapper. Static
 * Prefs reads made on each bind decide the animation, the time format and the typeface.
 */
package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ForecastAdapter extends ArrayAdapter<DailyForecast> {

	private Activity activity;
	private List<DailyForecast> forecasts;
	private Prefs settings;
	
	private WeatherIconMapper icons;
	private int layoutRes;
	private Handler handler;
	private boolean noAnimation;
	private Place location;
	
	/**
	 * These fields are still null when the checks run, so settings, icons and handler are always
	 * created here. noAnim turns off the icon animation for this adapter whatever the preference
	 * says.
	 */
	public ForecastAdapter(Activity activity, int resource,
			List<DailyForecast> forecasts, Place locationO, boolean noAnim) {
		super(activity, resource, forecasts);
		if(settings == null) this.settings = Prefs.getInstance();
		if(icons == null) this.icons = new WeatherIconMapper();
		if(handler == null) this.handler = new Handler();
		location = locationO;
		this.activity = activity;
		this.layoutRes = resource;
		this.forecasts = forecasts;
		this.noAnimation = noAnim;
	}

	@SuppressLint({ "NewApi", "DefaultLocale" })
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// A recycled row is reused as it is; a new one is inflated from the constructor's layout
		// resource only when none is offered.
		if (convertView == null) {
			view = activity.getLayoutInflater().inflate(layoutRes, null, true);
		}
		
		try
		{
			TextView day = null, date = null, tempDay = null,
					condDay = null, humidiyDay = null, windDay = null,
					sunriseDay = null, sunsetDay = null, precipDay = null,
					pressureDay = null, uviDay = null;
			ImageView icon = null;
			
			// An empty list, or an entry with an empty day name, leaves the row untouched, so a
			// recycled row keeps the text it showed before.
			if(forecasts.size() > 0)
			{
				if(!forecasts.get(position).dayName.equals(""))
				{
					day = (TextView) view.findViewById(R.id.txt_day);
					date = (TextView) view.findViewById(R.id.txt_date);
					icon = (ImageView) view.findViewById(R.id.img_icon_day);
					tempDay = (TextView) view.findViewById(R.id.txt_temp_day);
					condDay = (TextView) view.findViewById(R.id.txt_cond_day);
					humidiyDay = (TextView) view.findViewById(R.id.txt_humi_day);
					windDay = (TextView) view.findViewById(R.id.txt_wind_day);
					sunriseDay = (TextView) view.findViewById(R.id.txt_sunrise_day);
					sunsetDay = (TextView) view.findViewById(R.id.txt_sunset_day);
					precipDay = (TextView) view.findViewById(R.id.txt_precip_day);
					pressureDay = (TextView) view.findViewById(R.id.txt_pressure_day);
					uviDay = (TextView) view.findViewById(R.id.txt_uvi_day);
					
					ResourceLookup conditions = new ResourceLookup();
					day.setText(ResourceLookup.getLocalizedString
							(this.forecasts.get(position).dayName.toLowerCase(Locale.getDefault())).toUpperCase(Locale.getDefault()));

					// The stored date is parsed as yyyy-MM-dd and rewritten as abbreviated month,
					// day and a trailing space in the device time zone, so month 03 day 05 shows
					// as "Mar 05 " in English.
					date.setText(TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(this.forecasts.get(position).date, 
                            "yyyy-MM-dd"),
							"MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero()));
					tempDay.setText(WeatherFormatter.formatTemperatureRange(forecasts.get(position)));
					condDay.setText(ResourceLookup.getLocalizedString
							(WeatherIconMapper.stripDayNight(this.forecasts.get(position).condition)));
					 	 // The icon lookup uses the raw condition, while the text above uses the
					 	 // condition after stripDayNight. The three "void" strings and false are
					 	 // fixed arguments for a day forecast.
					 	 icon.setImageResource(WeatherIconMapper.getIconResId(this.forecasts.get(position).condition,
							 location,
							 WeatherIconMapper.ForecastType.DAY_FORECAST,
							 Prefs.getWeatherProvider(),
							 "void",
							 "void",
							 "void",
							 false));
					 	 
					 // The scale animation plays on every bind, including when a recycled row is
					 // rebound during scrolling, unless the preference forbids it or the adapter
					 // was built with noAnim true.
					 if(Prefs.shouldAllowAnimation() && !this.noAnimation)
					 {
						 Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale);
						 icon.startAnimation(animation);
					 }
					
					String hum = this.forecasts.get(position).humidity;
					String prefix = this.activity.getString(R.string.humidity) + ": ";
					
					humidiyDay.setText(prefix +
							WeatherFormatter.formatHumidity(hum));
					
					prefix = this.activity.getString(R.string.wind) + ": ";
					
					// A null wind text still shows the wind label, followed by nothing.
					windDay.setText(prefix +
							(this.forecasts.get(position).windText != null ? 
							WeatherFormatter.formatWind(this.forecasts.get(position).windText, false) : ""));
					
					
					String sunriseDayVal = this.forecasts.get(position).sunrise;
					String sunsetDayVal = this.forecasts.get(position).sunset;
					
					// Both branches keep the part of the stored value after the "T" separator and
					// format it as a time; right-to-left languages use the variant that takes the
					// default locale. The added leading space follows the label's own ": ", so two
					// spaces come before the time.
					if(AppUtils.isRtlLanguage())
					{
						sunriseDayVal = " " + TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), sunriseDayVal, "T",
								Prefs.shouldRemoveHourZero());
						sunsetDayVal = " " + TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), sunsetDayVal, "T", 
								Prefs.shouldRemoveHourZero());
					}
					else
					{
						sunriseDayVal = " " + TimeFormatter.formatTimeAfterSplit(sunriseDayVal, "T",
								Prefs.shouldRemoveHourZero());
						sunsetDayVal = " " + TimeFormatter.formatTimeAfterSplit(sunsetDayVal, "T",
								Prefs.shouldRemoveHourZero());
					}
					
					prefix = this.activity.getString(R.string.sunrise) + ": ";
					String prefix2 = this.activity.getString(R.string.sunset) + ": ";
					
					sunriseDay.setText(prefix + sunriseDayVal);
					sunsetDay.setText(prefix2 + sunsetDayVal);
					
					precipDay.setText(WeatherFormatter.formatPrecipitation
							(this.forecasts.get(position)));
					
					String pressure = this.forecasts.get(position).pressure;
					
					// Blank pressure or UV text clears those views.
					if (!pressure.trim().equals(""))
					{
						prefix = this.activity.getString(R.string.pressure) + ": ";
						pressureDay.setText(prefix +
								WeatherFormatter.formatPressure(pressure));
					}
					else pressureDay.setText("");
					
					String uviStr = this.forecasts.get(position).uvIndex;
					
					if (!uviStr.trim().equals(""))
					{
						prefix = this.activity.getString(R.string.uvi) + ": ";
						uviDay.setText(prefix +
								WeatherMath.formatFloatString(uviStr, "#"));
					}
					else uviDay.setText("");

                    // Every theme except "light" switches all eleven text views to Roboto-Light;
                    // under the light theme no typeface is set here, so a recycled row keeps the
                    // one it had.
                    if(!Prefs.getTheme().equals("light"))
                    {
                        day.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        date.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        tempDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        condDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        humidiyDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        windDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        sunriseDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        sunsetDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        precipDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        pressureDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                        uviDay.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    }
				}
			}
		}
		catch(Exception e){}

		return view;
	}
}
