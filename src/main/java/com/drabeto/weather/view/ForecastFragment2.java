/*
 * Shows one saved location's daily forecast either as a list or as four line charts (temperature,
 * wind, humidity and pressure), and a floating action button switches between the two. newInstance
 * sets the location index and a class-wide metric flag. onCreate restores index, mode and metric
 * from the bundle under the same keys onSaveInstanceState writes. onCreateView loads the location
 * and its daily forecasts from WeatherDatabase, inflates the light or dark layout from the theme
 * preference and fills only the mode on screen; the button fills the other mode on demand. Each
 * fill method turns forecast strings into chart points, drops days that fail to parse, and sets
 * axes, colours and an initial window on the x range.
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
import com.drabeto.weather.controller.ForecastAdapter;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lecho.lib.hellocharts.listener.DummyLineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public final class ForecastFragment2 extends Fragment {

    /**
     * Static, so it is shared by every instance. The most recent newInstance call or state
     * restore decides the value that every fragment passes to its list adapter.
     */
    private static boolean metric;
    /**
     * Position of the location passed to WeatherDatabase.getLocationByIndex; set by newInstance
     * and restored from the saved bundle.
     */
    private int index;

    /**
     * Kept as a field so the button's click handler can pass the inflated layout to the fill
     * methods after onCreateView has returned; starts null.
     */
    private View rootView = null;
    /**
     * True shows the day list and false the graphs; defaults to the list, is restored in onCreate
     * and is updated on each button click so onSaveInstanceState records the mode on screen.
     */
    private boolean listMode = true;

    /**
     * Sets index on the new instance and metric on the class; index survives recreation only
     * through the bundle written by onSaveInstanceState.
     */
    public static ForecastFragment2 newInstance(int i, boolean metric) {


        ForecastFragment2 fragment = new ForecastFragment2();
        fragment.index = i;
        ForecastFragment2.metric = metric;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Each key is read only if present, so a missing key leaves the field as it was: list
        // mode, index 0, and whatever metric already holds.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("AnonyAWFragment:Index"))
                index = savedInstanceState.getInt("AnonyAWFragment:Index");
            if (savedInstanceState.containsKey("AnonyAWFragment:View"))
                listMode = savedInstanceState.getBoolean("AnonyAWFragment:View");
            if (savedInstanceState.containsKey("AnonyAWFragment:Metric"))
                metric = savedInstanceState.getBoolean("AnonyAWFragment:Metric");
        }

    }

    /**
     * Returns the integer before the first space, e.g. "12 km/h" gives 12, while "12.5 km/h" or
     * text with no leading number gives 0 instead of throwing; a null string still throws
     * NullPointerException from split.
     */
    private static int parseLeadingInt(String s) {

        int i = 0;
        try {
            i = Integer.parseInt(s.split(" ")[0]);
        } catch (NumberFormatException ex) {
        }
        return i;
    }

    /**
     * Same as parseLeadingInt but for floats, e.g. "1013.2 hPa" gives 1013.2 and "hPa" gives 0.
     */
    private static float parseLeadingFloat(String s) {

        float f = 0;
        try {
            f = Float.parseFloat(s.split(" ")[0]);
        } catch (NumberFormatException ex) {
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);

        // Every step below sits in one try; any exception is caught and the method still returns
        // rootView, which is null if the failure comes before inflation on the first call.
        try {


            WeatherDatabase db = new WeatherDatabase();
            final CityWeather cw = db.getLocationByIndex(index);

            // Final so the click listener can reuse it; each toggle rebuilds the graphs or the
            // adapter from this same list without reading the database again.
            final List<DailyForecast> forecasts = db.getDayForecasts(cw.id);

            // Only the exact string "light" picks the light layout; any other value gives the dark
            // one, and setupDayList makes the same choice for list rows.
            if (Prefs.getInstance().getTheme().equals("light"))
                rootView = inflater.inflate(R.layout.forecast_10_day, container, false);
            else
                rootView = inflater.inflate(R.layout.forecast_10_day_dark, container, false);

            final ListView dayList = (ListView) rootView.findViewById(R.id.day_forecast_list);


            // Built from the location's coordinates and used only by the list adapter.
            final Place place = new Place(cw.latitude, cw.longitude);

            // Let's do this up-front! We'll need it in a minute.
            final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            final ScrollView graphLayout = (ScrollView) rootView.findViewById(R.id.graph_layout);
            // Only the mode on screen is filled here; the other one is built the first time the
            // button switches to it.
            if (listMode) {
                // Put the list visible, the graphs invisible
                graphLayout.setVisibility(View.GONE);
                dayList.setVisibility(View.VISIBLE);
                setupDayList(dayList, forecasts, place);
                // The icon shows the view a click will switch to: a chart icon while the list is
                // up, a list icon while the graphs are up.
                fab.setImageResource(R.drawable.ic_menu_line_chart);
            } else {
                // Put the graphs visible, the list invisible
                graphLayout.setVisibility(View.VISIBLE);
                dayList.setVisibility(View.GONE);
                fillTempGraph(rootView, forecasts);
                fillWindGraph(rootView, forecasts);
                fillHumidityGraph(rootView, forecasts);
                fillPressureGraph(rootView, forecasts);
                fab.setImageResource(R.drawable.ic_menu_list);
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current mode is read from graphLayout visibility rather than listMode;
                    // the two stay in step because both branches set visibility and listMode
                    // together. Each switch rebuilds the adapter or all four charts from scratch.
                    if (graphLayout.getVisibility() == View.VISIBLE) {
                        // Graphs are visible: clicking shows a list
                        graphLayout.setVisibility(View.GONE);
                        dayList.setVisibility(View.VISIBLE);
                        listMode = true;
                        setupDayList(dayList, forecasts, place);
                        fab.setImageResource(R.drawable.ic_menu_line_chart);
                    } else {
                        // List is visible: clicking shows graphs
                        graphLayout.setVisibility(View.VISIBLE);
                        dayList.setVisibility(View.GONE);
                        listMode = false;
                        fillTempGraph(rootView, forecasts);
                        fillWindGraph(rootView, forecasts);
                        fillHumidityGraph(rootView, forecasts);
                        fillPressureGraph(rootView, forecasts);
                        fab.setImageResource(R.drawable.ic_menu_list);
                    }
                }
            });

        } catch (Exception ignored) {
        }



        return rootView;
    }

    /**
     * Plots daily highs and lows as two filled cubic lines, using the Celsius strings when
     * getTempUnit() is 1 and the Fahrenheit strings otherwise. The fragment must be attached,
     * since colours and labels come from getActivity().
     */
    private void fillTempGraph(View rootView, List<DailyForecast> forecasts) {

        LineChartView lineChart = (LineChartView) rootView.findViewById(R.id.tempGraph);
        // The library's no-op selection listener, so touching a point does nothing.
        lineChart.setOnValueTouchListener(new DummyLineChartOnValueSelectListener() {
        });


        // Now process the Forecasts.
        List<PointValue> highs = new ArrayList<PointValue>();
        List<PointValue> lows = new ArrayList<PointValue>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        // i is the day's position in forecasts and advances even when a day is skipped, so later
        // points keep their own x and the skipped day has no axis label; e.g. if day 2 of days 0
        // to 4 fails, points sit at x 0, 1, 3, 4.
        int i = 0;
        for (DailyForecast f : forecasts) {
            try {

                PointValue high;
                PointValue low;
                if (Prefs.getInstance().getTempUnit() == 1) {
                    // The temperature strings must be whole numbers: "21.5" makes parseInt throw
                    // and drops the whole day, high and low alike, because points are added only
                    // after parsing and date formatting both succeed.
                    high = new PointValue(i, Integer.parseInt(f.highC));
                    low = new PointValue(i, Integer.parseInt(f.lowC));
                } else {
                    high = new PointValue(i, Integer.parseInt(f.highF));
                    low = new PointValue(i, Integer.parseInt(f.lowF));
                }
                Date dateTime = TimeFormatter.parseDate(f.date, "yyyy-MM-dd");
                String date = TimeFormatter.formatDateWithZone(dateTime, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                axisValues.add(new AxisValue(i).setLabel(date));
                highs.add(high);
                lows.add(low);
            } catch (Exception ignore) {
            }
            i++;
        }

        // Create point set for the high temp.
        ValueShape s = ValueShape.CIRCLE;

        List<Line> lineNumbers = new ArrayList<Line>();

        Line line = new Line(highs);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        line.setShape(s);
        line.setCubic(true);
        line.setFilled(true);

        line.setHasLabels(true);
        lineNumbers.add(line);

        // Create point set for the low temperature.

        Line lineLow = new Line(lows);
        lineLow.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        lineLow.setShape(s);
        lineLow.setCubic(true);
        lineLow.setFilled(true);

        lineLow.setHasLabels(true);
        lineNumbers.add(lineLow);

        LineChartData data = new LineChartData(lineNumbers);


        Axis xAxis = new Axis(axisValues);
        xAxis.setHasLines(true);
        Axis yAxis = new Axis();
        yAxis.setHasLines(true);


        xAxis.setName(getActivity().getResources().getString(R.string.temprature));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        yAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        xAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        yAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));

        // Code 0 takes entry 1 of weatherUnit and code 1 takes entry 0; any other code leaves the
        // y axis without a name.
        switch (Prefs.getInstance().getTempUnit()) {
            case 0:
                yAxis.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[1]);
                break;
            case 1:
                yAxis.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[0]);
                break;
        }

        data.setAxisXBottom(xAxis);
        data.setAxisYLeft(yAxis);
        // With negative infinity as the base value, each filled area runs from its line down to
        // the bottom of the chart instead of to zero, so negative temperatures fill the same way
        // as positive ones.
        data.setBaseValue(Float.NEGATIVE_INFINITY);

        lineChart.setLineChartData(data);

        // Copied after setLineChartData so the maximum viewport already spans all points; only the
        // horizontal bounds are narrowed to x 0 through 5, the first six day slots, and the
        // computed vertical range is kept.
        Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.left = 0;
        v.right = 5;
        lineChart.setCurrentViewport(v);
        // Turned off after the window is set, so the library does not recompute the viewport when
        // data is set again.
        lineChart.setViewportCalculationEnabled(false);

    }

    /**
     * Plots one filled cubic line of daily wind values, with the y-axis unit label taken from the
     * wind unit preference.
     */
    private void fillWindGraph(View rootView, List<DailyForecast> forecasts) {

        LineChartView lineChart = (LineChartView) rootView.findViewById(R.id.windGraph);
        lineChart.setOnValueTouchListener(new DummyLineChartOnValueSelectListener() {

        });


        // Now process the Forecasts.
        List<PointValue> highs = new ArrayList<PointValue>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        int i = 0;
        // Pairs each stored preference value with its display label by array position, so
        // windUnitValues and windUnit must list entries in the same order, and windUnit needs at
        // least as many entries.
        Map<String, String> units = new HashMap<String, String>();
        String strUnit[] = getActivity().getResources().getStringArray(R.array.windUnit);
        String strUnitValue[] = getActivity().getResources().getStringArray(R.array.windUnitValues);
        for (int j = 0; j < strUnitValue.length; j++) {
            units.put(strUnitValue[j], strUnit[j]);
        }
        for (DailyForecast f : forecasts) {
            try {

                // The formatted wind text is reduced to its leading whole number, so a decimal or
                // non-numeric reading is plotted as 0 rather than dropping the day; only an
                // exception, such as a date that fails to parse, skips it.
                PointValue high = new PointValue(i, parseLeadingInt(WeatherFormatter.formatWind(f.windText, false)));
                Date dateTime = TimeFormatter.parseDate(f.date, "yyyy-MM-dd");
                String date = TimeFormatter.formatDateWithZone(dateTime, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                axisValues.add(new AxisValue(i).setLabel(date));

                highs.add(high);
            } catch (Exception ignore) {
            }
            i++;
        }

        // Create point set for the wind.
        ValueShape s = ValueShape.CIRCLE;

        List<Line> lineNumbers = new ArrayList<Line>();

        Line line = new Line(highs);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        line.setShape(s);
        line.setCubic(true);
        line.setFilled(true);

        line.setHasLabels(true);
        lineNumbers.add(line);

        LineChartData data = new LineChartData(lineNumbers);


        Axis xAxis = new Axis(axisValues);
        xAxis.setHasLines(true);
        Axis yAxis = new Axis();
        yAxis.setHasLines(true);


        xAxis.setName(getActivity().getResources().getString(R.string.wind));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        yAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        xAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        yAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // A preference value with no entry in the map makes get return null for the axis name.
        yAxis.setName(units.get(Prefs.getInstance().getWindUnit()));

        data.setAxisXBottom(xAxis);
        data.setAxisYLeft(yAxis);
        data.setBaseValue(Float.NEGATIVE_INFINITY);

        lineChart.setLineChartData(data);

        Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.left = 0;
        v.right = 5;
        lineChart.setCurrentViewport(v);
        lineChart.setViewportCalculationEnabled(false);

    }

    /**
     * Plots humidity as up to two filled straight lines, green for each day's first value and blue
     * for a value after a slash; the blue line is added only if at least one day has a second
     * value.
     */
    private void fillHumidityGraph(View rootView, List<DailyForecast> forecasts) {

        LineChartView lineChart = (LineChartView) rootView.findViewById(R.id.humiGraph);
        lineChart.setOnValueTouchListener(new DummyLineChartOnValueSelectListener() {
        });


        // Now process the Forecasts.
        List<PointValue> highs = new ArrayList<PointValue>();
        List<PointValue> lows = new ArrayList<PointValue>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        int i = 0;
        for (DailyForecast f : forecasts) {
            try {
                // Only the text before the first dot is used, then % is removed, e.g. "85.0%"
                // gives "85" and "60/85%" gives "60/85", plotted as 60 green and 85 blue.
                String[] humi = f.humidity.split("\\.");
                String humidity = humi[0].replace("%", "").trim();
                PointValue high;
                PointValue low = null;
                // "/60" adds no high and a low of 60. "90/" has no second part after split, so
                // the day throws and is skipped.
                if (humidity.contains("/")) {
                    high = null;
                    String humi1 = humidity.split("\\/")[0];
                    String humi2 = humidity.split("\\/")[1];
                    if (humi1.length() > 0) {
                        high = new PointValue(i, Integer.parseInt(humi1));
                    }
                    if (humi2.length() > 0) {
                        low = new PointValue(i, Integer.parseInt(humi2));
                    }
                } else {

                    // Without a slash the whole string must be an integer; an empty string throws
                    // and the day is skipped.
                    high = new PointValue(i, Integer.parseInt(humidity));
                }
                Date dateTime = TimeFormatter.parseDate(f.date, "yyyy-MM-dd");
                String date = TimeFormatter.formatDateWithZone(dateTime, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                axisValues.add(new AxisValue(i).setLabel(date));
                // A day keeps its axis label even when only one of its two values is present.
                if (high != null)
                    highs.add(high);
                if (low != null)
                    lows.add(low);

            } catch (Exception ignore) {
            }
            i++;
        }

        // Create point set for the higher humidity.
        ValueShape s = ValueShape.CIRCLE;

        List<Line> lineNumbers = new ArrayList<Line>();

        Line line = new Line(highs);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        line.setShape(s);
        // Unlike the other charts, the humidity lines are not cubic, so points are joined by
        // straight segments.
        line.setFilled(true);

        line.setHasLabels(true);
        lineNumbers.add(line);

        // Create point set for the lower humidity.

        if (lows.size() > 0) {
            Line lineLow = new Line(lows);
            lineLow.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
            lineLow.setShape(s);
            lineLow.setFilled(true);

            lineLow.setHasLabels(true);
            lineNumbers.add(lineLow);
        }

        LineChartData data = new LineChartData(lineNumbers);


        Axis xAxis = new Axis(axisValues);
        xAxis.setHasLines(true);
        Axis yAxis = new Axis();
        yAxis.setHasLines(true);


        xAxis.setName(getActivity().getResources().getString(R.string.humidity));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        yAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        xAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        yAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // Humidity always uses a fixed "%" label, with no unit preference involved.
        yAxis.setName("%");
        data.setAxisXBottom(xAxis);
        data.setAxisYLeft(yAxis);
        data.setBaseValue(Float.NEGATIVE_INFINITY);

        lineChart.setLineChartData(data);

        Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.left = 0;
        v.right = 5;
        lineChart.setCurrentViewport(v);
        lineChart.setViewportCalculationEnabled(false);

    }

    /**
     * Plots one filled magenta cubic line of daily pressure, with the axis unit from the pressure
     * unit preference. Unlike the other charts, a failing day is logged under the tag "fillGraph"
     * rather than silently dropped.
     */
    private void fillPressureGraph(View rootView, List<DailyForecast> forecasts) {

        LineChartView lineChart = (LineChartView) rootView.findViewById(R.id.pressureGraph);
        lineChart.setOnValueTouchListener(new DummyLineChartOnValueSelectListener() {
        });


        // Now process the Forecasts.
        List<PointValue> highs = new ArrayList<PointValue>();
        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        int i = 0;
        // Same position-based pairing as the wind chart, here between pressureUnitValues and
        // pressureUnit.
        Map<String, String> units = new HashMap<String, String>();
        String strUnit[] = getActivity().getResources().getStringArray(R.array.pressureUnit);
        String strUnitValue[] = getActivity().getResources().getStringArray(R.array.pressureUnitValues);
        for (int j = 0; j < strUnitValue.length; j++) {
            units.put(strUnitValue[j], strUnit[j]);
        }
        for (DailyForecast f : forecasts) {
            try {

                // parseLeadingFloat keeps decimals, so "1013.2 hPa" plots 1013.2, where
                // parseLeadingInt would have given 0.
                PointValue high = new PointValue(i, parseLeadingFloat(WeatherFormatter.formatPressure(f.pressure)));
                Date dateTime = TimeFormatter.parseDate(f.date, "yyyy-MM-dd");
                String date = TimeFormatter.formatDateWithZone(dateTime, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                axisValues.add(new AxisValue(i).setLabel(date));
                highs.add(high);
            } catch (Exception ex) {
                Log.e("fillGraph", ex.getMessage(), ex);
            }
            i++;
        }

        // Create point set for the pressure.
        ValueShape s = ValueShape.CIRCLE;

        List<Line> lineNumbers = new ArrayList<Line>();

        Line line = new Line(highs);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        line.setShape(s);
        line.setCubic(true);
        line.setFilled(true);

        line.setHasLabels(true);
        lineNumbers.add(line);

        LineChartData data = new LineChartData(lineNumbers);


        Axis xAxis = new Axis(axisValues);
        xAxis.setHasLines(true);
        Axis yAxis = new Axis();
        yAxis.setHasLines(true);


        xAxis.setName(getActivity().getResources().getString(R.string.pressure));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        yAxis.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        xAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        yAxis.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        yAxis.setName(units.get(Prefs.getInstance().getPressureUnit()));
        data.setAxisXBottom(xAxis);
        data.setAxisYLeft(yAxis);
        data.setBaseValue(Float.NEGATIVE_INFINITY);

        lineChart.setLineChartData(data);

        Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.left = 0;
        v.right = 5;
        lineChart.setCurrentViewport(v);
        lineChart.setViewportCalculationEnabled(false);

    }


    /**
     * Builds a new adapter on each call over the same forecasts list, with the row layout picked
     * by theme and the class-wide metric flag, replacing any adapter the list already had.
     */
    private void setupDayList(ListView dayList, List<DailyForecast> forecasts, Place place) {

        ForecastAdapter adapter;
        if (Prefs.getInstance().getTheme().equals("light"))
            adapter = new ForecastAdapter(getActivity(),R.layout.day_forecast_item, forecasts, place, metric);
        else
            adapter = new ForecastAdapter(getActivity(),R.layout.day_forecast_item_dark, forecasts, place, metric);
        dayList.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {


        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate; metric is written from the static field, so the
        // saved value is the one last set by any instance.
        outState.putInt("AnonyAWFragment:Index", index);
        outState.putBoolean("AnonyAWFragment:View", listMode);
        outState.putBoolean("AnonyAWFragment:Metric", metric);
    }
}
