/*
 * Shows the hourly forecast of one stored location either as a scrolling list or as four line
 * charts for temperature, wind, humidity and pressure. onCreateView reads the location at dayIndex
 * from WeatherDatabase, loads its hourly forecasts, inflates a layout picked by theme and fills
 * either the list or the charts according to showList; the floating action button swaps the two
 * views and rebuilds the one being shown. The four chart builders share one scheme: each hour
 * becomes a point at x equal to its position in the forecast list, the first point of each day
 * carries the date, the x axis carries the hour, and the visible window is fixed to x 0 to 5. The
 * fields dayIndex and showList and the static useMetric go into saved state and are read back in
 * onCreate, so newInstance is meant to run before the fragment is added.
 */
package com.drabeto.weather.view;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.HourlyAdapter;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public final class HourlyForecastFragment2 extends Fragment {

    /**
     * Shared by every instance of this fragment: the most recent newInstance call decides metric
     * or not for all of them. It is written to saved state and read back in onCreate.
     */
    private static boolean useMetric;

    /**
     * Index passed to WeatherDatabase.getLocationByIndex in onCreateView; set by newInstance, 0 if
     * neither newInstance nor saved state supplies one.
     */
    private int dayIndex = 0;
    /**
     * True shows the hourly list, false the charts; the button handler updates it so saved state
     * keeps the last choice.
     */
    private boolean showList = true;
    /**
     * Held as a field so onCreateView can return it after the catch; if loading fails before
     * inflation it stays at its earlier value, null on the first creation.
     */
    private View rootView = null;

    /**
     * Parses the text before the first space, e.g. "12 km/h" gives 12; "12.5 km/h", an empty
     * string or a leading space gives 0 because parseInt fails on "12.5" or "". A null value
     * throws outside this catch and is left to the caller.
     */
    private static int parseLeadingInt(String value) {
        try {
            return Integer.parseInt(value.split(" ")[0]);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * The index lives only in the field, not in an arguments bundle, so after recreation it comes
     * back only through onSaveInstanceState and onCreate.
     */
    public static HourlyForecastFragment2 newInstance(int index, boolean isMetric) {
        HourlyForecastFragment2 f = new HourlyForecastFragment2();
        f.dayIndex = index;
        useMetric = isMetric;

        return f;
    }

    /**
     * Plots one temperature point per hour. An hour whose reading or time can't be parsed is
     * dropped, but its x position is still used up.
     */
    private void fillTempGraph(View rootView, final List<HourlyForecast> forecasts) {

        LineChartView tempGraph = (LineChartView) rootView.findViewById(R.id.tempGraph);

        tempGraph.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueDeselected() {
            }

            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue tempVal) {
            }
        });

        List<PointValue> tempList = new ArrayList<>();
        List<AxisValue> valueList = new ArrayList<>();
        String lastDate = "";

        // Counts every forecast, skipped ones included, so a point's x is its list position; if
        // the third hour fails, points sit at x 0, 1 and 3, the line joins 1 to 3 and x 2 gets no
        // axis label.
        int j = 0;
        for (HourlyForecast fr : forecasts) {

            try {
                int temp;

                // A temperature unit of 1 reads the Celsius field, and any other value reads the
                // Fahrenheit one. The value must be a whole number, since a decimal string makes
                // parseInt throw and the hour is skipped.
                if (Prefs.getInstance().getTempUnit() == 1) {
                    temp = Integer.parseInt(fr.tempC);
                } else {
                    temp = Integer.parseInt(fr.tempF);
                }

                PointValue hour = new PointValue(j, temp);
                // Takes the part of fr.time before "T", parses it as yyyy-MM-dd and formats it as
                // short weekday, month and day in the device time zone; comparing it with lastDate
                // is what finds a new day.
                String date = TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(fr.time.split("T")[0], "yyyy-MM-dd"),
                        "E, MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());

                // only the first point of each day carries the date in its label
                if (!lastDate.equals(date)) {
                    hour.setLabel(String.valueOf(temp) + " (" + date + ")");
                    lastDate = date;
                } else {
                    hour.setLabel(String.valueOf(temp));
                }

                String time;
                // Both formatters get the whole fr.time and the "T" separator; right-to-left
                // languages use the variant that also takes the default locale.
                if (AppUtils.isRtlLanguage()) {
                    time = TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), fr.time, "T",
                            Prefs.getInstance().shouldRemoveHourZero());
                } else {
                    time = TimeFormatter.formatTimeAfterSplit(fr.time, "T",
                            Prefs.getInstance().shouldRemoveHourZero());
                }

                // The axis label and the point are added only after every parse above has
                // succeeded, so the two lists stay paired by x.
                AxisValue axisValue = new AxisValue(j).setLabel(time);
                valueList.add(axisValue);
                tempList.add(hour);
            } catch (Exception e) {
            }
            j++;
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> tempLines = new ArrayList<>();
        // Cubic, filled line with a value label on every point, all in the temperature color.
        Line tempLine = new Line(tempList);
        tempLine.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        tempLine.setShape(shape);
        tempLine.setCubic(true);
        tempLine.setFilled(true);
        tempLine.setHasLabels(true);
        tempLines.add(tempLine);
        LineChartData tempLineData = new LineChartData(tempLines);

        Axis axisX = new Axis(valueList);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.temprature));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));

        // Unit 0 names the y axis with entry 1 of weatherUnit and unit 1 with entry 0; any other
        // unit leaves the y axis unnamed.
        switch (Prefs.getInstance().getTempUnit()) {
            case 0:
                axisY.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[1]);
                break;
            case 1:
                axisY.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[0]);
                break;
            default:
                break;
        }

        tempLineData.setAxisXBottom(axisX);
        tempLineData.setAxisYLeft(axisY);
        // Negative infinity as base value makes the fill under the line run to the chart's lower
        // edge instead of stopping at zero.
        tempLineData.setBaseValue(Float.NEGATIVE_INFINITY);
        tempGraph.setLineChartData(tempLineData);
        // Starts from the maximum viewport computed from the data, keeping its vertical range, and
        // narrows it to x 0 to 5 so about six hours show and the rest is reached by scrolling.
        Viewport tempViewport = new Viewport(tempGraph.getMaximumViewport());
        tempViewport.left = 0;
        tempViewport.right = 5;
        tempGraph.setCurrentViewport(tempViewport);
        // Turned off after the window is set so the library doesn't recompute the viewport and
        // replace this window on a later data update.
        tempGraph.setViewportCalculationEnabled(false);
    }

    private void setupHourlyList(ListView listView, final List<HourlyForecast> forecasts,
                                 Place place, String sunrise, String sunset) {
        HourlyAdapter adapter;
        // Any theme value other than "light" picks the dark row layout.
        int layout = Prefs.getInstance().getTheme().equals("light") ?
                R.layout.hour_forecast_item : R.layout.hour_forecast_item_dark;
        // Passes the static useMetric, so the list follows the last newInstance call or restore.
        // The graphs ignore it and read the temperature unit from Prefs.
        adapter = new HourlyAdapter(getActivity(), layout, forecasts, place, sunrise, sunset, useMetric);
        listView.setAdapter(adapter);
    }

    /**
     * Same rule as parseLeadingInt but as a float: a string starting "1013.2 " gives 1013.2, and
     * an empty or non-numeric first piece gives 0.
     */
    private static float parseLeadingFloat(String value) {
        try {
            return Float.parseFloat(value.split(" ")[0]);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Same chart scheme as temperature, with the speed taken as the leading whole number of
     * WeatherFormatter.formatWind(fr.windText, false). Because parseLeadingInt swallows its own
     * parse error, a speed like "3.5 ..." is plotted as 0 rather than skipped.
     */
    private void fillWindGraph(View rootView, final List<HourlyForecast> forecasts) {

        LineChartView windGraph = (LineChartView) rootView.findViewById(R.id.windGraph);

        windGraph.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueDeselected() {
            }

            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue tempVal) {
            }
        });

        List<PointValue> tempList = new ArrayList<>();
        List<AxisValue> valueList = new ArrayList<>();

        // maps unit preference values to their display names
        Map<String, String> unitStrings = new HashMap<>();
        // The two arrays are paired by index; values needs at least as many entries as keys, or
        // the loop throws outside the per-hour try and the failure reaches onCreateView's catch.
        String[] values = getActivity().getResources().getStringArray(R.array.windUnit);
        String[] keys = getActivity().getResources().getStringArray(R.array.windUnitValues);
        for (int i = 0; i < keys.length; i++) {
            unitStrings.put(keys[i], values[i]);
        }

        String lastDate = "";

        int j = 0;
        for (HourlyForecast fr : forecasts) {

            try {
                int speed;

                // Only the number before the first space in the formatted wind text is plotted;
                // any unit text after it is ignored.
                speed = parseLeadingInt(
                        WeatherFormatter.formatWind(fr.windText, false));
                PointValue hour = new PointValue(j, speed);
                String date = TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(fr.time.split("T")[0], "yyyy-MM-dd"),
                        "E, MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());

                if (!lastDate.equals(date)) {
                    hour.setLabel(String.valueOf(speed) + " (" + date + ")");
                    lastDate = date;
                } else {
                    hour.setLabel(String.valueOf(speed));
                }

                String time;
                if (AppUtils.isRtlLanguage()) {
                    time = TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), fr.time, "T",
                            Prefs.getInstance().shouldRemoveHourZero());
                } else {
                    time = TimeFormatter.formatTimeAfterSplit(fr.time, "T",
                            Prefs.getInstance().shouldRemoveHourZero());
                }

                AxisValue axisValue = new AxisValue(j).setLabel(time);
                valueList.add(axisValue);
                tempList.add(hour);
            } catch (Exception e) {
            }
            j++;
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> tempLines = new ArrayList<>();
        Line tempLine = new Line(tempList);
        tempLine.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        tempLine.setShape(shape);
        tempLine.setCubic(true);
        tempLine.setFilled(true);
        tempLine.setHasLabels(true);
        tempLines.add(tempLine);
        LineChartData tempLineData = new LineChartData(tempLines);

        Axis axisX = new Axis(valueList);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.wind));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));

        // Looks up the current wind unit preference among the keys; a preference not in
        // windUnitValues gives a null name.
        axisY.setName(unitStrings.get(Prefs.getInstance().getWindUnit()));

        tempLineData.setAxisXBottom(axisX);
        tempLineData.setAxisYLeft(axisY);
        tempLineData.setBaseValue(Float.NEGATIVE_INFINITY);
        windGraph.setLineChartData(tempLineData);
        Viewport tempViewport = new Viewport(windGraph.getMaximumViewport());
        tempViewport.left = 0;
        tempViewport.right = 5;
        windGraph.setCurrentViewport(tempViewport);
        windGraph.setViewportCalculationEnabled(false);
    }

    /**
     * Plots humidity the same way. The reading keeps only the text before the first ".", with "%"
     * removed and spaces trimmed, so "64.5%" and "64%" both plot as 64.
     */
    private void fillHumidityGraph(View rootView, final List<HourlyForecast> humiForecasts) {

        LineChartView humiGraph = (LineChartView) rootView.findViewById(R.id.humiGraph);

        humiGraph.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueDeselected() {
            }

            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue pointVal) {
            }
        });

        List<PointValue> humiList = new ArrayList<>();
        List<AxisValue> valueList = new ArrayList<>();
        String lastDate = "";

        int j = 0;
        for (HourlyForecast fr : humiForecasts) {
            try {
                // The dot is escaped because split takes a regular expression; an unescaped "."
                // would match every character.
                int humi = Integer.parseInt(fr.humidity.split("\\.")[0].replace("%", "").trim());

                PointValue pointVal = new PointValue(j, humi);
                String date = TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(fr.time.split("T")[0], "yyyy-MM-dd"),
                        "E, MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());

                if (!lastDate.equals(date)) {
                    pointVal.setLabel(String.valueOf(humi) + " (" + date + ")");
                    lastDate = date;
                } else {
                    pointVal.setLabel(String.valueOf(humi));
                }

                String time;
                if (AppUtils.isRtlLanguage()) {
                    time = TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), fr.time, "T",
                            Prefs.getInstance().shouldRemoveHourZero());
                } else {
                    time = TimeFormatter.formatTimeAfterSplit(fr.time, "T",
                            Prefs.getInstance().shouldRemoveHourZero());
                }

                AxisValue axisValue = new AxisValue(j).setLabel(time);
                valueList.add(axisValue);
                humiList.add(pointVal);
            } catch (Exception e) {
            }
            j++;
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> humiLines = new ArrayList<>();
        Line humiLine = new Line(humiList);
        humiLine.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        humiLine.setShape(shape);

        // Unlike the other three charts this line doesn't call setCubic(true).
        humiLine.setFilled(true);
        humiLine.setHasLabels(true);
        humiLines.add(humiLine);
        LineChartData humiLineData = new LineChartData(humiLines);

        Axis axisX = new Axis(valueList);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.humidity));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));

        // The y axis name is the fixed "%" with no unit preference lookup.
        axisY.setName("%");

        humiLineData.setAxisXBottom(axisX);
        humiLineData.setAxisYLeft(axisY);
        humiLineData.setBaseValue(Float.NEGATIVE_INFINITY);
        humiGraph.setLineChartData(humiLineData);
        Viewport humiViewport = new Viewport(humiGraph.getMaximumViewport());
        humiViewport.left = 0;
        humiViewport.right = 5;
        humiGraph.setCurrentViewport(humiViewport);
        humiGraph.setViewportCalculationEnabled(false);
    }

    /**
     * Plots pressure from fr.pressure, which must be non-blank and hold at least two pieces split
     * on "|". Only the piece before the first "|" is formatted by WeatherFormatter.formatPressure
     * and its leading number plotted; failures here are logged, unlike in the other charts.
     */
    private void fillPressureGraph(View rootView, final List<HourlyForecast> forecasts) {

        LineChartView pressureGraph = (LineChartView) rootView.findViewById(R.id.pressureGraph);

        pressureGraph.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueDeselected() {
            }

            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue tempVal) {
            }
        });

        List<PointValue> pressureList = new ArrayList<>();
        List<AxisValue> valueList = new ArrayList<>();
        Map<String, String> unitStrings = new HashMap<>();
        String[] values = getActivity().getResources().getStringArray(R.array.pressureUnit);
        String[] keys = getActivity().getResources().getStringArray(R.array.pressureUnitValues);
        for (int i = 0; i < keys.length; i++) {
            unitStrings.put(keys[i], values[i]);
        }

        String lastDate = "";

        int j = 0;
        for (HourlyForecast fr : forecasts) {
            try {
                String presValStr = fr.pressure;
                // A blank value is skipped without a log entry, but x still advances.
                if (!presValStr.trim().equals("")) {
                    // "|" is escaped because split takes a regular expression. "1013|30.1" gives
                    // two pieces and is plotted from "1013"; "1013|" gives one piece, since split
                    // drops trailing empty strings, and is skipped.
                    String[] presVal = presValStr.split("\\|");
                    if (presVal.length > 1) {
                        float pressure = parseLeadingFloat(
                                WeatherFormatter.formatPressure(
                                        presVal[0]));

                        PointValue pointVal = new PointValue(j, pressure);
                        String date = TimeFormatter.formatDateWithZone(
                                TimeFormatter.parseDate(fr.time.split("T")[0], "yyyy-MM-dd"), "E, MMM dd ",
                                TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());

                        if (!lastDate.equals(date)) {
                            // Labels use String.valueOf(float), so a whole value shows with one
                            // decimal, e.g. "1013.0".
                            pointVal.setLabel(String.valueOf(pressure) + " (" + date + ")");
                            lastDate = date;
                        } else {
                            pointVal.setLabel(String.valueOf(pressure));
                        }

                        String time;
                        if (AppUtils.isRtlLanguage()) {
                            time = TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), fr.time, "T",
                                    Prefs.getInstance().shouldRemoveHourZero());
                        } else {
                            time = TimeFormatter.formatTimeAfterSplit(fr.time, "T",
                                    Prefs.getInstance().shouldRemoveHourZero());
                        }

                        AxisValue axisValue = new AxisValue(j).setLabel(time);
                        valueList.add(axisValue);
                        pressureList.add(pointVal);
                    }
                }
            } catch (Exception e) {
                Log.e("fillGraph", e.getMessage(), e);
            }
            j++;
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> pressureLines = new ArrayList<>();
        Line pressureLine = new Line(pressureList);
        pressureLine.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        pressureLine.setShape(shape);
        pressureLine.setCubic(true);
        pressureLine.setFilled(true);
        pressureLine.setHasLabels(true);
        pressureLines.add(pressureLine);
        LineChartData pressureLineData = new LineChartData(pressureLines);

        Axis axisX = new Axis(valueList);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.pressure));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));

        // Same key-to-name lookup as the wind chart, using the pressure unit arrays and
        // preference.
        axisY.setName(unitStrings.get(Prefs.getInstance().getPressureUnit()));

        pressureLineData.setAxisXBottom(axisX);
        pressureLineData.setAxisYLeft(axisY);
        pressureLineData.setBaseValue(Float.NEGATIVE_INFINITY);
        pressureGraph.setLineChartData(pressureLineData);
        Viewport pressureViewport = new Viewport(pressureGraph.getMaximumViewport());
        pressureViewport.left = 0;
        pressureViewport.right = 5;
        pressureGraph.setCurrentViewport(pressureViewport);
        pressureGraph.setViewportCalculationEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the day index, the list/graph choice and the unit system saved by
        // onSaveInstanceState. Without saved state, the values from newInstance and the field
        // defaults are kept.
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; a missing key keeps the
            // current value.
            if (savedInstanceState.containsKey("AnonyAWFragment:Index")) {
                dayIndex = savedInstanceState.getInt("AnonyAWFragment:Index");
            }

            if (savedInstanceState.containsKey("AnonyAWFragment:View")) {
                showList = savedInstanceState.getBoolean("AnonyAWFragment:View");
            }

            if (savedInstanceState.containsKey("AnonyAWFragment:Metric")) {
                useMetric = savedInstanceState.getBoolean("AnonyAWFragment:Metric");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            // A new WeatherDatabase per view creation; the forecasts read here are the ones both
            // views show until the view is created again.
            final WeatherDatabase adapter = new WeatherDatabase();
            // A null location makes weather.id throw, which lands in the catch below before any
            // view is inflated.
            CityWeather weather = adapter.getLocationByIndex(dayIndex);
            final List<HourlyForecast> forecasts = adapter.getHourForecasts(weather.id);
            rootView = Prefs.getInstance().getTheme().equals("light") ?
                    inflater.inflate(R.layout.hourly_weather, container, false) :
                    inflater.inflate(R.layout.hourly_weather_dark, container, false);
            // Place, sunrise and sunset feed only the hourly list adapter; the charts don't use
            // them.
            final Place place = new Place(weather.latitude, weather.longitude);
            final String sunrise = weather.weather.current.sunrise;
            final String sunset = weather.weather.current.sunset;
            final ListView listView = (ListView) rootView.findViewById(R.id.hour_forecast_list);
            final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            final ScrollView graphLayout = (ScrollView) rootView.findViewById(R.id.graph_layout);

            // Only the chosen view is filled at first; the button icon points to the other view.
            if (showList) {
                graphLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                setupHourlyList(listView, forecasts, place, sunrise, sunset);
                fab.setImageResource(R.drawable.ic_menu_line_chart);
            } else {
                graphLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                fillTempGraph(rootView, forecasts);
                fillWindGraph(rootView, forecasts);
                fillHumidityGraph(rootView, forecasts);
                fillPressureGraph(rootView, forecasts);
                fab.setImageResource(R.drawable.ic_menu_list);
            }

            // toggles between the hourly list and the graphs
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decides by graphLayout's visibility rather than showList; the two agree
                    // because every branch sets both. Each tap rebuilds the target view from the
                    // forecasts list captured above without going back to the database.
                    if (graphLayout.getVisibility() == View.VISIBLE) {
                        graphLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        showList = true;
                        setupHourlyList(listView, forecasts, place, sunrise, sunset);
                        fab.setImageResource(R.drawable.ic_menu_line_chart);
                    } else {
                        graphLayout.setVisibility(View.VISIBLE);

                        listView.setVisibility(View.GONE);
                        showList = false;
                        fillTempGraph(rootView, forecasts);
                        fillWindGraph(rootView, forecasts);
                        fillHumidityGraph(rootView, forecasts);
                        fillPressureGraph(rootView, forecasts);
                        fab.setImageResource(R.drawable.ic_menu_list);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Exception", "", ex);
        }
        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AnonyAWFragment:Index", dayIndex);
        outState.putBoolean("AnonyAWFragment:View", showList);
        outState.putBoolean("AnonyAWFragment:Metric", useMetric);
    }
}
