/*
 * Shows the forecast for one saved location, either as a day list or as four line charts:
 * temperature, wind, humidity and pressure. onCreateView looks up the location by index in a new
 * WeatherRepository, inflates a light or dark layout and shows one mode. A floating button swaps
 * between the two modes, rebuilding the list adapter or the charts from the same day list each
 * time. The list and the graph scroll area each enable the activity's swipe-to-refresh container
 * only while their content is at its top. dayIndex and showList belong to each instance and are
 * saved in onSaveInstanceState and restored in onCreate; isMetric is static and shared by all
 * instances.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.ForecastAdapter;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public final class ForecastFragment extends Fragment {

    /**
     * Static, so the latest newInstance call or state restore sets this for every instance,
     * including ones already created.
     */
    private static boolean isMetric;
    /**
     * Index passed to WeatherRepository.getLocationByIndex, so it selects the location this page
     * shows. Set by newInstance and restored in onCreate.
     */
    private int dayIndex;
    /**
     * True shows the day list and false shows the charts. The button flips it, and
     * onSaveInstanceState saves it so a recreated fragment reopens in the same mode.
     */
    private boolean showList = true;

    /**
     * Stays null if onCreateView throws before inflating, and onCreateView then returns null.
     */
    private View rootView = null;

    /**
     * Fields are assigned directly rather than through an arguments bundle, so after recreation
     * they come back only through onSaveInstanceState.
     */
    public static final ForecastFragment newInstance(int page, boolean metric) {
        ForecastFragment f = new ForecastFragment();
        f.dayIndex = page;
        isMetric = metric;

        return f;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void fillWindGraph(View rootView, List<DailyForecast> data) {
        LineChartView chart = rootView.findViewById(R.id.windGraph);
        List<PointValue> values = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();

        // Maps each stored unit value to its display label by position, so windUnit needs at least
        // as many entries as windUnitValues or the loop throws.
        Map<String, String> windUnits = new HashMap<>();
        String[] windUnitsArray = getActivity().getResources().getStringArray(R.array.windUnit);
        String[] windUnitsArrayValues = getActivity().getResources().getStringArray(R.array.windUnitValues);
        for (int i = 0; i < windUnitsArrayValues.length; i++) {
            windUnits.put(windUnitsArrayValues[i], windUnitsArray[i]);
        }

        // The x coordinate is the day's position in data, not its count of plotted points, so a
        // skipped day leaves a gap at its x while later days keep their places.
        for (int i = 0; i < data.size(); i++) {
            try {
                // Only the first space-separated token of the formatted wind is plotted: "12 km/h"
                // gives 12, while "12.5 km/h" fails parseInt and plots 0 rather than dropping the
                // day.
                PointValue point = new PointValue(i, parseLeadingInt(WeatherFormatter.formatWind((data.get(i)).windText, false)));
                Date d = TimeFormatter.parseDate((data.get(i)).date, "yyyy-MM-dd");

                // The label comes from the parsed date with the pattern "MMM dd " in the device's
                // default time zone.
                String date = TimeFormatter.formatDateWithZone(d, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                AxisValue axisValue = new AxisValue(i).setLabel(date);
                axisValues.add(axisValue);
                values.add(point);
            } catch (Exception ignored) {
            }
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList<>();
        Line line = new Line(values);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        line.setShape(shape);
        line.setCubic(true);
        // Filled lines shade the area between the line and the base value set below.
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);

        LineChartData dataChart = new LineChartData(lines);

        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.wind));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // Looks up the label for the stored unit preference; a value missing from windUnitValues
        // gives a null axis name.
        axisY.setName(windUnits.get(Prefs.getInstance().getWindUnit()));
        dataChart.setAxisXBottom(axisX);
        dataChart.setAxisYLeft(axisY);
        // The library clamps the base value to the visible viewport, so negative infinity makes
        // the fill reach the chart's bottom edge.
        dataChart.setBaseValue(Float.NEGATIVE_INFINITY);

        chart.setLineChartData(dataChart);
        // Starts from the full extent computed from the data, then narrows it to x 0 to 5 so about
        // six days fit and the rest are reached by scrolling.
        Viewport viewport = new Viewport(chart.getMaximumViewport());
        viewport.left = 0;
        viewport.right = 5;
        chart.setCurrentViewport(viewport);
        // Turned off after the data is set so the chart does not recompute its viewport and undo
        // the narrowed window.
        chart.setViewportCalculationEnabled(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void fillPressureGraph(View rootView, List<DailyForecast> data) {
        LineChartView chart = rootView.findViewById(R.id.pressureGraph);
        List<PointValue> values = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();

        Map<String, String> pressureUnits = new HashMap<>();
        String[] pressureUnitsArray = getActivity().getResources().getStringArray(R.array.pressureUnit);
        String[] pressureUnitsArrayValues = getActivity().getResources().getStringArray(R.array.pressureUnitValues);
        for (int i = 0; i < pressureUnitsArrayValues.length; i++) {
            pressureUnits.put(pressureUnitsArrayValues[i], pressureUnitsArray[i]);
        }

        for (int i = 0; i < data.size(); i++) {
            try {
                // Unlike wind, the leading token is parsed as a float, so "1013.2 hPa" plots
                // 1013.2. A non-numeric token plots 0.
                PointValue point = new PointValue(i, parseLeadingFloat(WeatherFormatter.formatPressure((data.get(i)).pressure)));
                Date d = TimeFormatter.parseDate((data.get(i)).date, "yyyy-MM-dd");

                String date = TimeFormatter.formatDateWithZone(d, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                AxisValue axisValue = new AxisValue(i).setLabel(date);
                axisValues.add(axisValue);
                values.add(point);
            } catch (Exception ignored) {
                // Unlike the other charts, a dropped pressure day is logged with its exception.
                Log.e("fillGraph", ignored.getMessage(), ignored);
            }
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList<>();
        Line line = new Line(values);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        line.setShape(shape);
        line.setCubic(true);
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);

        LineChartData dataChart = new LineChartData(lines);

        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.pressure));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // Uses the same value-to-label lookup as the wind axis, so an unknown unit preference
        // leaves the name null.
        axisY.setName(pressureUnits.get(Prefs.getInstance().getPressureUnit()));
        dataChart.setAxisXBottom(axisX);
        dataChart.setAxisYLeft(axisY);
        dataChart.setBaseValue(Float.NEGATIVE_INFINITY);

        chart.setLineChartData(dataChart);
        Viewport viewport = new Viewport(chart.getMaximumViewport());
        viewport.left = 0;
        viewport.right = 5;
        chart.setCurrentViewport(viewport);
        chart.setViewportCalculationEnabled(false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            if (bundle.containsKey("AWFragment:Index")) {
                dayIndex = bundle.getInt("AWFragment:Index");
            }
            if (bundle.containsKey("AWFragment:View")) {
                showList = bundle.getBoolean("AWFragment:View");
            }
            if (bundle.containsKey("AWFragment:Metric")) {
                // Writing the static flag here changes the unit used by every instance, not just
                // this one.
                isMetric = bundle.getBoolean("AWFragment:Metric");
            }
        }
    }

    /**
     * Splits on a single space and parses the first token, returning 0 for any
     * NumberFormatException. A null input throws NullPointerException, which the chart loops
     * catch, dropping that day.
     */
    private static int parseLeadingInt(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value.split(" ")[0]);
        } catch (NumberFormatException ignored) {

        }

        return result;
    }

    /**
     * Same rule as parseLeadingInt but parses a float, so "7.5 mph" gives 7.5 and "calm" gives 0.
     */
    private static float parseLeadingFloat(String value) {
        float result = 0;
        try {
            result = Float.parseFloat(value.split(" ")[0]);
        } catch (NumberFormatException ignored) {

        }

        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void fillHumidityGraph(View rootView, List<DailyForecast> data) {
        LineChartView chart = rootView.findViewById(R.id.humiGraph);
        List<PointValue> firstValues = new ArrayList<>();
        List<PointValue> secondValues = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            try {
                // Everything after the first dot is discarded before the percent signs are
                // removed: "65.5%" becomes "65", but "40.5/60.5" becomes "40", so the second value
                // is lost.
                String humidity = (data.get(i)).humidity.split("\\.")[0];
                humidity = humidity.replace("%", "").trim();
                PointValue firstPoint;
                PointValue secondPoint = null;

                // A value like "40/60" gives a point on each of two lines
                if (humidity.contains("/")) {
                    // A value of "40/" throws here, because split drops the trailing empty part
                    // and index 1 does not exist, so the whole day is skipped.
                    String firstHumi = humidity.split("\\/")[0];
                    String secondHumi = humidity.split("\\/")[1];
                    // An empty side, as in "/60", yields no point on that line, while the other
                    // side and the axis label are still added.
                    firstPoint = firstHumi.length() > 0 ? new PointValue(i, Integer.parseInt(firstHumi)) : null;
                    secondPoint = secondHumi.length() > 0 ? new PointValue(i, Integer.parseInt(secondHumi)) : null;
                } else {
                    firstPoint = new PointValue(i, Integer.parseInt(humidity));
                }

                Date d = TimeFormatter.parseDate((data.get(i)).date, "yyyy-MM-dd");

                String date = TimeFormatter.formatDateWithZone(d, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                AxisValue axisValue = new AxisValue(i).setLabel(date);
                axisValues.add(axisValue);
                if (firstPoint != null) {
                    firstValues.add(firstPoint);
                }

                if (secondPoint != null) {
                    secondValues.add(secondPoint);
                }
            } catch (Exception ignored) {
            }
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList<>();
        // Unlike the other charts, the humidity lines are not set to cubic, so points are joined
        // by straight segments.
        Line line = new Line(firstValues);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        line.setShape(shape);
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);

        // The second line is added only when at least one day had a non-empty value after the
        // slash.
        if (secondValues.size() > 0) {
            Line line2 = new Line(secondValues);
            line2.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
            line2.setShape(shape);
            line2.setFilled(true);
            line2.setHasLabels(true);
            lines.add(line2);
        }

        LineChartData dataChart = new LineChartData(lines);

        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.humidity));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setName("%");
        dataChart.setAxisXBottom(axisX);
        dataChart.setAxisYLeft(axisY);
        dataChart.setBaseValue(Float.NEGATIVE_INFINITY);

        chart.setLineChartData(dataChart);
        Viewport viewport = new Viewport(chart.getMaximumViewport());
        viewport.left = 0;
        viewport.right = 5;
        chart.setCurrentViewport(viewport);
        chart.setViewportCalculationEnabled(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void fillTemperatureGraph(View rootView, List<DailyForecast> data) {
        LineChartView chart = rootView.findViewById(R.id.tempGraph);
        List<PointValue> highs = new ArrayList<>();
        List<PointValue> lows = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            try {
                PointValue high;
                PointValue low;

                // Unit 1 plots the Celsius fields. Any other value plots the Fahrenheit fields.
                if (Prefs.getInstance().getTempUnit() == 1) {
                    // parseInt accepts only whole numbers, so a field such as "21.5" throws and
                    // drops the day from both lines.
                    high = new PointValue(i, Integer.parseInt((data.get(i)).highC));
                    low = new PointValue(i, Integer.parseInt((data.get(i)).lowC));
                } else {
                    high = new PointValue(i, Integer.parseInt((data.get(i)).highF));
                    low = new PointValue(i, Integer.parseInt((data.get(i)).lowF));
                }
                Date d = TimeFormatter.parseDate((data.get(i)).date, "yyyy-MM-dd");

                String date = TimeFormatter.formatDateWithZone(d, "MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                AxisValue axisValue = new AxisValue(i).setLabel(date);
                axisValues.add(axisValue);
                // Both points are added only after all parsing succeeds, so the high and low lists
                // always have the same length.
                highs.add(high);
                lows.add(low);
            } catch (Exception ignored) {
            }
        }

        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList<>();
        Line line = new Line(highs);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        line.setShape(shape);
        line.setCubic(true);
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);

        Line line2 = new Line(lows);
        line2.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        line2.setShape(shape);
        line2.setCubic(true);
        line2.setFilled(true);
        line2.setHasLabels(true);
        lines.add(line2);

        LineChartData dataChart = new LineChartData(lines);

        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.temprature));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // Unit 0 uses label index 1 and unit 1 uses index 0. Any other unit leaves the y-axis
        // label unset, even though Fahrenheit values are plotted.
        switch (Prefs.getInstance().getTempUnit()) {
            case 0:
                axisY.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[1]);
                break;
            case 1:
                axisY.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[0]);
                break;
        }
        dataChart.setAxisXBottom(axisX);
        dataChart.setAxisYLeft(axisY);
        dataChart.setBaseValue(Float.NEGATIVE_INFINITY);


        chart.setLineChartData(dataChart);
        Viewport viewport = new Viewport(chart.getMaximumViewport());
        viewport.left = 0;
        viewport.right = 5;
        chart.setCurrentViewport(viewport);
        chart.setViewportCalculationEnabled(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any exception in the body, including a failed lookup, is swallowed and whatever rootView
        // holds is returned, which may be null or a view without listeners.
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            WeatherRepository wr = new WeatherRepository();
            CityWeather loc = wr.getLocationByIndex(this.dayIndex);
            final List<DailyForecast> data = wr.getDayForecasts(loc.id);

            // Only the exact value "light" picks the light layout; any other theme value uses the
            // dark one.
            if (Prefs.getInstance().getTheme().equals("light"))
                rootView = inflater.inflate(R.layout.forecast_10_day, container, false);
            else
                rootView = inflater.inflate(R.layout.forecast_10_day_dark, container, false);

            final ListView listView = rootView.findViewById(R.id.day_forecast_list);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Uses the top of the first visible row, or 0 when the list is empty, so
                    // swipe-to-refresh is enabled only when that row's top edge is not above the
                    // list's top.
                    int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                    final Activity activity = getActivity();
                    try {
                        // Wrapped in a try because the activity or its swipe container may be
                        // missing, for example after the fragment is detached.
                        activity.findViewById(R.id.swipeContainer).setEnabled(topRowVerticalPosition >= 0);
                    } catch (Exception ignored) {
                        Log.e("SwipeRefreshLayout", "", ignored);
                    }
                }
            });
            // Built from the location's coordinates and passed to each ForecastAdapter.
            final Place place = new Place(loc.latitude, loc.longitude);
            final FloatingActionButton fab = rootView.findViewById(R.id.fab);
            final ScrollView graphLayout = rootView.findViewById(R.id.graph_layout);
            graphLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    final Activity activity = getActivity();
                    activity.findViewById(R.id.swipeContainer).setEnabled(graphLayout.getScrollY() == 0);
                    // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                    // normally.
                    return false;
                }
            });


            // The button shows the icon for the mode not currently on screen.
            if (showList) {
                graphLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                setupDayList(listView, data, place);
                fab.setImageResource(R.drawable.ic_menu_line_chart);
            } else {
                graphLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                fillTemperatureGraph(rootView, data);
                fillWindGraph(rootView, data);
                fillHumidityGraph(rootView, data);
                fillPressureGraph(rootView, data);
                fab.setImageResource(R.drawable.ic_menu_list);
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Decides from the graph layout's visibility rather than from showList, then
                    // updates showList so a saved state matches what is shown.
                    if (graphLayout.getVisibility() == View.VISIBLE) {
                        graphLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        showList = true;

                        // Each switch to the list builds a new adapter from the data captured when
                        // the view was created, not freshly loaded data.
                        setupDayList(listView, data, place);

                        fab.setImageResource(R.drawable.ic_menu_line_chart);
                    } else {
                        graphLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        showList = false;

                        // The charts are rebuilt from scratch each time the graph mode is shown.
                        fillTemperatureGraph(rootView, data);
                        fillWindGraph(rootView, data);
                        fillHumidityGraph(rootView, data);
                        fillPressureGraph(rootView, data);
                        fab.setImageResource(R.drawable.ic_menu_list);
                    }
                }
            });
        } catch (Exception ignored) {
        }

        return rootView;
    }

    /**
     * The theme picks the row layout, and the static isMetric value at the moment of the call is
     * passed to the adapter.
     */
    private void setupDayList(ListView listView, List<DailyForecast> data, Place location) {
        ForecastAdapter adapter;
        if (Prefs.getInstance().getTheme().equals("light"))
            adapter = new ForecastAdapter(getActivity(), R.layout.day_forecast_item, data, location, isMetric);
        else
            adapter = new ForecastAdapter(getActivity(), R.layout.day_forecast_item_dark, data, location, isMetric);
        listView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same three keys are read back in onCreate. Saving the static isMetric means
        // restoring any instance resets the flag for all of them.
        outState.putInt("AWFragment:Index", dayIndex);
        outState.putBoolean("AWFragment:View", showList);
        outState.putBoolean("AWFragment:Metric", isMetric);
        super.onSaveInstanceState(outState);
    }
}
