/*
 * Binds a list of hourly forecasts to row views in an Android list. getView reuses or inflates a
 * row, takes the hour and the date from the forecast's time string split at "T", and picks the
 * icon from the condition, the location, the sunrise and sunset strings given at construction and
 * the row's time. It then fills text lines for condition, humidity, wind, precipitation, pressure
 * and UV. Static Prefs settings choose the precipitation unit, whether the hour's leading zero is
 * dropped, whether the icon animates and whether the light typeface is applied. Any exception
 * while filling a row is logged, and the partly filled row is still returned.
 */
package com.drabeto.weather.controller;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class HourlyAdapter extends ArrayAdapter<HourlyForecast> {

    /**
     * getView reads rows from this field by position, not through getItem.
     */
    private List<HourlyForecast> hours;
    private Activity activity;
    private int layoutId;
    private Place location;
    /**
     * Set by the caller to stop the icon's scale animation even when the preference allows it.
     */
    private boolean animationDisabled;
    /**
     * Passed unchanged, with each row's time, to WeatherIconMapper.getIconResId when the icon is
     * chosen.
     */
    private String sunrise;
    private String sunset;
    private Prefs settings;
    private WeatherIconMapper iconHelper;

    public HourlyAdapter(Activity activity, int layoutId, List<HourlyForecast> hours, Place location, String sunrise, String sunset, boolean animationDisabled) {
        super(activity, layoutId, hours);

        // Fields start as null, so this check and the one below always create the value during
        // construction.
        if (settings == null) {
            settings = Prefs.getInstance();
        }

        if (iconHelper == null) {
            iconHelper = new WeatherIconMapper();
        }

        this.sunrise = sunrise;
        this.sunset = sunset;
        this.location = location;
        this.activity = activity;
        this.layoutId = layoutId;
        this.hours = hours;
        this.animationDisabled = animationDisabled;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row that still holds another position's text until
        // it is overwritten below.
        View theView = convertView;

        if (theView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            theView = inflater.inflate(layoutId, null, true);
        }

        try {
            // An empty list returns the view unfilled.
            if (hours.size() > 0) {
                // A row with an empty time returns early, so a recycled view keeps the text of the
                // row it last showed.
                if (hours.get(position).time.equals("")) {
                    return theView;
                }

                TextView txtHour = (TextView) theView.findViewById(R.id.txt_hour);
                TextView txtDate = (TextView) theView.findViewById(R.id.txt_date);
                ImageView iconHour = (ImageView) theView.findViewById(R.id.img_icon_hour);
                TextView tempHour = (TextView) theView.findViewById(R.id.txt_temp_hour);
                TextView condHour = (TextView) theView.findViewById(R.id.txt_cond_hour);
                TextView precipHour = (TextView) theView.findViewById(R.id.txt_precip_hour);
                TextView humiHour = (TextView) theView.findViewById(R.id.txt_humi_hour);
                TextView windHour = (TextView) theView.findViewById(R.id.txt_wind_hour);
                TextView pressureHour = (TextView) theView.findViewById(R.id.txt_pressure_hour);
                TextView uviHour = (TextView) theView.findViewById(R.id.txt_uvi_hour);
                
                String title = "";
                // Right-to-left languages format the part after "T" with the default locale; other
                // languages use the plain formatter.
                if (AppUtils.isRtlLanguage()) {
                    title = TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hours.get(position).time, "T", Prefs.shouldRemoveHourZero());
                } else {
                    title = TimeFormatter.formatTimeAfterSplit(hours.get(position).time, "T", Prefs.shouldRemoveHourZero());
                }

                txtHour.setText(title);
                
                // The part before "T" is parsed as yyyy-MM-dd and shown as weekday, month and day
                // in the device's default time zone.
                Date date = TimeFormatter.parseDate(hours.get(position).time.split("T")[0], "yyyy-MM-dd");

                String dateText = TimeFormatter.formatDateWithZone(date, "E, MMM dd ", TimeZone.getDefault(), Prefs.shouldRemoveHourZero());

                txtDate.setText(dateText);
                tempHour.setText(WeatherFormatter.formatHourlyTemperature(hours.get(position)));

                int iconId = WeatherIconMapper.getIconResId(hours.get(position).condition, location, WeatherIconMapper.ForecastType.HOUR_FORECAST, Prefs.getWeatherProvider(), sunrise, sunset, hours.get(position).time, false);
                iconHour.setImageResource(iconId);

                // Animates only when the preference allows it and the constructor flag does not
                // disable it.
                if (Prefs.shouldAllowAnimation() && !animationDisabled) {
                    Animation animationScale = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale);
                    iconHour.startAnimation(animationScale);
                }

                String cond = WeatherIconMapper.stripDayNight(hours.get(position).condition);
                cond = ResourceLookup.getLocalizedString(cond);

                condHour.setText(cond);

                String humidity = hours.get(position).humidity;
                String humidityCaption = activity.getString(R.string.humidity) + ": ";
                humiHour.setText(humidityCaption + WeatherFormatter.formatHumidity(humidity));

                String windCaption = activity.getString(R.string.wind) + ": ";
                // A null wind text leaves only the caption.
                windHour.setText(windCaption + (hours.get(position).windText != null ? WeatherFormatter.formatWind(hours.get(position).windText, false) : ""));

                String precip = hours.get(position).precip;
                String precipText = "";
                // A blank precipitation value leaves the text empty. A value that cannot be parsed
                // as a float throws, so the outer catch skips every later field.
                if (!precip.trim().equals("")) {
                    String precipCaption = AppRef.getAppContext().getString(R.string.precip) + ": ";

                    // A value ending in "mm" is parsed without the suffix and replaced by the
                    // string from WeatherMath.formatInches.
                    if (precip.contains("mm")) {
                        float precipMM = Float.parseFloat(precip.replace("mm", ""));
                        precip = WeatherMath.formatInches(precipMM);
                    }

                    // For "mm", the current string is parsed again and formatted by
                    // formatMillimetres with the first unit name. For "in", it is kept with the
                    // second name. Any other unit leaves the text empty.
                    if (Prefs.getInstance().getPrecipUnit().equals("mm")) {
                        precip = WeatherMath.formatMillimetres(Float.parseFloat(precip));
                        precipText = precipCaption + precip + " " + AppRef.getAppContext().getResources().getStringArray(R.array.precipUnitNames)[0];
                    } else if (Prefs.getInstance().getPrecipUnit().equals("in")) {
                        precipText = precipCaption + precip + " " + AppRef.getAppContext().getResources().getStringArray(R.array.precipUnitNames)[1];
                    }
                }

                precipHour.setText(precipText);

                String mergedForecasts = hours.get(position).pressure;
                // Cleared first, so a recycled row shows no old pressure or UV when this row has
                // none.
                pressureHour.setText("");
                uviHour.setText("");

                if (!mergedForecasts.trim().equals("")) {
                    // pressure holds "pressure|uvi". String.split drops trailing empty parts,
                    // so "1013|" yields one element and both fields stay empty.
                    String[] forecasts = mergedForecasts.split("\\|");
                    // A value with no "|" also gives one element and leaves both fields empty.
                    // "1013|5" gives pressure "1013" and UV "5".
                    if (forecasts.length > 1) {
                        String pressure = forecasts[0];
                        String pressureCaption = activity.getString(R.string.pressure) + ": ";
                        pressureHour.setText(pressureCaption + WeatherFormatter.formatPressure(pressure));

                        String uvi = forecasts[1];
                        // A blank UV part leaves the UV text empty.
                        if (!uvi.trim().equals("")) {
                            String uviCaption = activity.getString(R.string.uvi) + ": ";
                            // The "#" pattern shows the UV index with no decimal places.
                            uviHour.setText(uviCaption + WeatherMath.formatFloatString(uvi, "#"));
                        }
                    }
                }

                // Every theme except "light" sets the same typeface on all nine text views. Under
                // the light theme a recycled row keeps whatever typeface it already has.
                if (!Prefs.getTheme().equals("light")) {
                    txtHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    txtDate.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    tempHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    condHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    precipHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    humiHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    windHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    pressureHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                    uviHour.setTypeface(TypefaceHelper.getTypeface("Roboto-Light.ttf"));
                }
            }
        } catch (Exception ex) {
            // The view is still returned with whatever fields were set before the failure.
            Log.e("Exception", "", ex);
        }

        return theView;
    }
}
