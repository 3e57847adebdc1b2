/*
 * Shows the hourly forecast for one saved location, either as a scrolling list or as four line
 * charts for temperature, wind, humidity and pressure, with a floating button switching between
 * the two. onCreateView loads the location by page index from WeatherRepository and then its
 * hourly entries. It hands them either to setupHourList or to the four chart builders, each of
 * which turns entries into points labelled with the value, and with the day on the first point of
 * each day, plus x-axis labels showing the hour. Page index, view mode and the class-wide metric
 * flag are written to the saved-state bundle and read back in onCreate before the view is rebuilt.
 * The list and the chart scroll view both enable a swipe container in the hosting activity only
 * while they are scrolled to the top.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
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
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.HourlyAdapter;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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

/**
 * Instances come from newInstance, which sets pageIndex on the instance and the metric flag on the
 * class. The hosting activity must contain a view with id swipeContainer, because both scroll
 * handlers look it up through getActivity().
 */
public final class HourlyForecastFragment extends Fragment {

    /**
     * Static, so it is shared by every instance. The most recent newInstance call sets it for all
     * pages, and it is written to the saved state and read back in onCreate.
     */
    private static boolean useMetric;
    /**
     * Position of the location in WeatherRepository's list, passed to getLocationByIndex; it is
     * set directly on the field rather than in an arguments bundle, so after recreation it comes
     * back only through the saved-state bundle.
     */
    private int pageIndex;
    /**
     * True shows the hour list and false shows the charts; the button's handler updates it so that
     * onSaveInstanceState keeps the chosen mode.
     */
    private boolean showList = true;
    /**
     * Held in a field so the button's click handler can rebuild the charts into the same inflated
     * layout later.
     */
    private View rootView = null;

    /**
     * Parses the first space-separated token of a formatted value, so "12 km/h" gives 12; a first
     * token that is not an integer, such as "12.5", gives 0 instead of throwing.
     */
    private static int parseLeadingInt(String value) {
        try {
            return Integer.parseInt(value.split(" ")[0]);
        } catch (NumberFormatException unused) {
            return 0;
        }
    }

    /**
     * Only the instance gets the page index; the metric flag is written to the static field, so
     * creating a page with a different flag changes it for pages already built.
     */
    public static final HourlyForecastFragment newInstance(int pageIndex, boolean asMetric) {
        HourlyForecastFragment hourlyForecastFragment = new HourlyForecastFragment();
        HourlyForecastFragment.useMetric = asMetric;
        hourlyForecastFragment.pageIndex = pageIndex;
        return hourlyForecastFragment;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void loadTempGraph(View view, List<HourlyForecast> hourlyForecastList) {
        // Builds the temperature chart. Each entry becomes one point whose x value is its position
        // in the list, and the y axis is named from the weatherUnit array according to the
        // temperature-unit preference.
        LineChartView lineChartView = (LineChartView) view.findViewById(R.id.tempGraph);
        List<PointValue> points = new ArrayList();
        List<AxisValue> axisValues = new ArrayList();
        // Counts every entry, including ones that fail to parse, so each point's x matches its
        // index in the list and a failed entry leaves a gap instead of shifting later points left.
        int i = 0;
        String lastDate = "";
        for (HourlyForecast hourlyForecast : hourlyForecastList) {
            try {
                // Unit preference 1 plots tempC and any other value plots tempF; Integer.parseInt
                // rejects decimals, so a value such as "21.5" throws and that entry is skipped.
                int temperature = Integer.parseInt(Prefs.getInstance().getTempUnit() == 1 ? hourlyForecast.tempC : hourlyForecast.tempF);
                PointValue pointValue = new PointValue(i, temperature);
                // The part of time before "T" is parsed as yyyy-MM-dd and reformatted as a short
                // weekday and date in the device's time zone; entries on the same day give equal
                // strings, which drives the label choice below.
                String formatDateWithZone = TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(hourlyForecast.time.split("T")[0], "yyyy-MM-dd"), "E, MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                // Append the day only to the first point of each day
                if (!lastDate.equals(formatDateWithZone)) {
                    // lastDate starts empty, so the first plotted point always carries its day, for
                    // example "21 (label)".
                    pointValue.setLabel(String.valueOf(temperature) + " (" + formatDateWithZone + ")");
                    lastDate = formatDateWithZone;
                } else {
                    pointValue.setLabel(String.valueOf(temperature));
                }
                // For right-to-left languages the hour label is formatted with the default locale;
                // otherwise the locale-free formatter is used. Both take the text after "T" in
                // time.
                String formatTimeSplitLocale = AppUtils.isRtlLanguage() ? TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero()) : TimeFormatter.formatTimeAfterSplit(hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero());
                AxisValue axisValue = new AxisValue(i);
                axisValue.setLabel(formatTimeSplitLocale);
                axisValues.add(axisValue);
                points.add(pointValue);
            } catch (Exception unused) {
            }
            // Incremented outside the try, so it advances even when the catch swallows an
            // exception.
            i++;
        }
        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList();
        Line line = new Line(points);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        line.setShape(shape);
        // Draws smooth curves between points; setFilled shades the area under the line and
        // setHasLabels shows the per-point labels built above.
        line.setCubic(true);
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);
        LineChartData lineData = new LineChartData(lines);
        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.temprature));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_red));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // Unit 0 takes weatherUnit[1] and unit 1 takes weatherUnit[0]; any other value leaves
        // axisY unnamed.
        switch (Prefs.getInstance().getTempUnit()) {
            case 0:
                axisY.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[1]);
                break;
            case 1:
                axisY.setName(getActivity().getResources().getStringArray(R.array.weatherUnit)[0]);
                break;
        }
        lineData.setAxisXBottom(axisX);
        lineData.setAxisYLeft(axisY);
        // The filled area is drawn relative to this base value instead of the default zero, so the
        // fill does not depend on where zero lies for these values.
        lineData.setBaseValue(Float.NEGATIVE_INFINITY);
        lineChartView.setLineChartData(lineData);
        // Starts from the full data extent and narrows it horizontally to x 0 through 5, so about
        // six hours show at once and the rest is reached by scrolling the chart.
        Viewport viewport = new Viewport(lineChartView.getMaximumViewport());
        viewport.left = 0.0f;
        viewport.right = 5.0f;
        lineChartView.setCurrentViewport(viewport);
        // Turned off after the viewport is set so the chart does not recompute the viewport itself
        // and replace the 0-to-5 window.
        lineChartView.setViewportCalculationEnabled(false);
    }

    private void setupHourList(ListView listView, List<HourlyForecast> hourlyForecastList, Place place, String sunrise, String sunset) {
        // A theme of exactly "light" uses the light row layout, and any other value uses the dark
        // one; the adapter gets the place, the sunrise and sunset strings and the current
        // class-wide metric flag.
        listView.setAdapter(Prefs.getInstance().getTheme().equals("light") ? new HourlyAdapter(getActivity(), R.layout.hour_forecast_item, hourlyForecastList, place, sunrise, sunset, useMetric) : new HourlyAdapter(getActivity(), R.layout.hour_forecast_item_dark, hourlyForecastList, place, sunrise, sunset, useMetric));
    }

    /**
     * Same rule as parseLeadingInt but for decimals, so "1013.2 hPa" gives 1013.2; a first token
     * that is not a number gives 0.
     */
    private static float parseLeadingFloat(String value) {
        try {
            return Float.parseFloat(value.split(" ")[0]);
        } catch (NumberFormatException unused) {
            return 0.0f;
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void loadWindGraph(View view, List<HourlyForecast> windSpeedList) {
        // Builds the wind chart in the same way as the temperature chart, taking speeds from the
        // formatted wind text and naming the y axis after the wind-unit preference.
        LineChartView lineChartView = (LineChartView) view.findViewById(R.id.windGraph);
        List<PointValue> points = new ArrayList();
        List<AxisValue> axisValues = new ArrayList();
        // Maps each stored wind-unit value to its display name by matching indexes; unitNames must
        // have at least as many entries as unitValues, or the loop throws.
        Map unitLabels = new HashMap();
        String[] unitNames = getActivity().getResources().getStringArray(R.array.windUnit);
        String[] unitValues = getActivity().getResources().getStringArray(R.array.windUnitValues);
        for (int i = 0; i < unitValues.length; i++) {
            unitLabels.put(unitValues[i], unitNames[i]);
        }
        int i = 0;
        String lastDate = "";
        for (HourlyForecast hourlyForecast : windSpeedList) {
            try {
                // The wind text is formatted first and its leading integer is plotted, so a
                // formatted value that is not an integer plots as 0 instead of being skipped.
                int windSpeed = parseLeadingInt(WeatherFormatter.formatWind(hourlyForecast.windText, false));
                PointValue pointValue = new PointValue(i, windSpeed);
                String formatDateWithZone = TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(hourlyForecast.time.split("T")[0], "yyyy-MM-dd"), "E, MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                if (!lastDate.equals(formatDateWithZone)) {
                    pointValue.setLabel(String.valueOf(windSpeed) + " (" + formatDateWithZone + ")");
                    lastDate = formatDateWithZone;
                } else {
                    pointValue.setLabel(String.valueOf(windSpeed));
                }
                String formatTimeSplitLocale = AppUtils.isRtlLanguage() ? TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero()) : TimeFormatter.formatTimeAfterSplit(hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero());
                AxisValue axisValue = new AxisValue(i);
                axisValue.setLabel(formatTimeSplitLocale);
                axisValues.add(axisValue);
                points.add(pointValue);
            } catch (Exception unused) {
            }
            i++;
        }
        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList();
        Line line = new Line(points);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        line.setShape(shape);
        line.setCubic(true);
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);
        LineChartData lineData = new LineChartData(lines);
        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.wind));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_blue));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // Looks up the display name for the current unit preference; a preference not listed in
        // windUnitValues makes get return null and leaves the axis with no name.
        axisY.setName((String) unitLabels.get(Prefs.getInstance().getWindUnit()));
        lineData.setAxisXBottom(axisX);
        lineData.setAxisYLeft(axisY);
        lineData.setBaseValue(Float.NEGATIVE_INFINITY);
        lineChartView.setLineChartData(lineData);
        Viewport viewport = new Viewport(lineChartView.getMaximumViewport());
        viewport.left = 0.0f;
        viewport.right = 5.0f;
        lineChartView.setCurrentViewport(viewport);
        lineChartView.setViewportCalculationEnabled(false);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void loadHumidityGraph(View view, List<HourlyForecast> humidityList) {
        // Builds the humidity chart with a fixed "%" y-axis name; setCubic is not called here,
        // unlike in the other three charts.
        LineChartView lineChartView = (LineChartView) view.findViewById(R.id.humiGraph);
        List<PointValue> points = new ArrayList();
        List<AxisValue> axisValues = new ArrayList();
        int i = 0;
        String lastDate = "";
        for (HourlyForecast hourlyForecast : humidityList) {
            try {
                // Drops any decimal part and the percent sign before parsing, so "65.0%" and "65%"
                // both give 65; text that still isn't an integer throws and the entry is skipped.
                int humidity = Integer.parseInt(hourlyForecast.humidity.split("\\.")[0].replace("%", "").trim());
                PointValue pointValue = new PointValue(i, humidity);
                String formatDateWithZone = TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(hourlyForecast.time.split("T")[0], "yyyy-MM-dd"), "E, MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                if (!lastDate.equals(formatDateWithZone)) {
                    pointValue.setLabel(String.valueOf(humidity) + " (" + formatDateWithZone + ")");
                    lastDate = formatDateWithZone;
                } else {
                    pointValue.setLabel(String.valueOf(humidity));
                }
                String formatTimeSplitLocale = AppUtils.isRtlLanguage() ? TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero()) : TimeFormatter.formatTimeAfterSplit(hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero());
                AxisValue axisValue = new AxisValue(i);
                axisValue.setLabel(formatTimeSplitLocale);
                axisValues.add(axisValue);
                points.add(pointValue);
            } catch (Exception unused) {
            }
            i++;
        }
        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList();
        Line line = new Line(points);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_green));
        line.setShape(shape);
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);
        LineChartData lineData = new LineChartData(lines);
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
        lineData.setAxisXBottom(axisX);
        lineData.setAxisYLeft(axisY);
        lineData.setBaseValue(Float.NEGATIVE_INFINITY);
        lineChartView.setLineChartData(lineData);
        Viewport viewport = new Viewport(lineChartView.getMaximumViewport());
        viewport.left = 0.0f;
        viewport.right = 5.0f;
        lineChartView.setCurrentViewport(viewport);
        lineChartView.setViewportCalculationEnabled(false);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void loadPressureGraph(View view, List<HourlyForecast> hourlyForecastList) {
        // Builds the pressure chart, using only entries whose pressure text is non-blank and
        // splits on "|" into at least two parts; the y axis is named after the pressure-unit
        // preference, as in the wind chart.
        LineChartView lineChartView = (LineChartView) view.findViewById(R.id.pressureGraph);
        List<PointValue> points = new ArrayList();
        List<AxisValue> axisValues = new ArrayList();
        Map unitLabels = new HashMap();
        String[] unitNames = getActivity().getResources().getStringArray(R.array.pressureUnit);
        String[] unitValues = getActivity().getResources().getStringArray(R.array.pressureUnitValues);
        for (int i = 0; i < unitValues.length; i++) {
            unitLabels.put(unitValues[i], unitNames[i]);
        }
        int i = 0;
        String lastDate = "";
        for (HourlyForecast hourlyForecast : hourlyForecastList) {
            try {
                String data = hourlyForecast.pressure;
                // Blank pressure text is skipped without logging, but i still advances below, so
                // that hour is left as a gap.
                if (!data.trim().equals("")) {
                    String[] pressures = data.split("\\|");
                    if (pressures.length > 1) {
                        // Only the part before the first "|" is plotted: it is formatted, then its
                        // leading number is parsed, so "1013|x" plots whatever number leads the
                        // formatted form of "1013".
                        float pressure = parseLeadingFloat(WeatherFormatter.formatPressure(pressures[0]));
                        PointValue pointValue = new PointValue(i, pressure);
                        String formatDateWithZone = TimeFormatter.formatDateWithZone(TimeFormatter.parseDate(hourlyForecast.time.split("T")[0], "yyyy-MM-dd"), "E, MMM dd ", TimeZone.getDefault(), Prefs.getInstance().shouldRemoveHourZero());
                        if (!lastDate.equals(formatDateWithZone)) {
                            pointValue.setLabel(String.valueOf(pressure) + " (" + formatDateWithZone + ")");
                            lastDate = formatDateWithZone;
                        } else {
                            pointValue.setLabel(String.valueOf(pressure));
                        }
                        String formatTimeSplitLocale = AppUtils.isRtlLanguage() ? TimeFormatter.formatTimeSplitLocale(Locale.getDefault(), hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero()) : TimeFormatter.formatTimeAfterSplit(hourlyForecast.time, "T", Prefs.getInstance().shouldRemoveHourZero());
                        AxisValue axisValue = new AxisValue(i);
                        axisValue.setLabel(formatTimeSplitLocale);
                        axisValues.add(axisValue);
                        points.add(pointValue);
                    }
                }
            } catch (Exception e) {
                // Unlike the other three charts, a failing entry here is logged before being
                // skipped.
                Log.e("fillGraph", e.getMessage(), e);
            }
            i++;
        }
        ValueShape shape = ValueShape.CIRCLE;
        List<Line> lines = new ArrayList();
        Line line = new Line(points);
        line.setColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        line.setShape(shape);
        line.setCubic(true);
        line.setFilled(true);
        line.setHasLabels(true);
        lines.add(line);
        LineChartData lineData = new LineChartData(lines);
        Axis axisX = new Axis(axisValues);
        axisX.setHasLines(true);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisX.setName(getActivity().getResources().getString(R.string.pressure));
        axisX.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        axisY.setTextColor(getActivity().getResources().getColor(R.color.color_wg_bg_magenta));
        axisX.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        axisY.setLineColor(getActivity().getResources().getColor(R.color.color_dark_mid_gray_dv));
        // Unknown preference values give a null axis name, as in the wind chart.
        axisY.setName((String) unitLabels.get(Prefs.getInstance().getPressureUnit()));
        lineData.setAxisXBottom(axisX);
        lineData.setAxisYLeft(axisY);
        lineData.setBaseValue(Float.NEGATIVE_INFINITY);
        lineChartView.setLineChartData(lineData);
        Viewport viewport = new Viewport(lineChartView.getMaximumViewport());
        viewport.left = 0.0f;
        viewport.right = 5.0f;
        lineChartView.setCurrentViewport(viewport);
        lineChartView.setViewportCalculationEnabled(false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Each key is checked on its own, so a bundle missing a key leaves that field as it was:
        // pageIndex as set, showList true, and useMetric with whatever value the class holds.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("AWFragment:Index")) {
                pageIndex = savedInstanceState.getInt("AWFragment:Index");
            }
            if (savedInstanceState.containsKey("AWFragment:View")) {
                showList = savedInstanceState.getBoolean("AWFragment:View");
            }
            if (savedInstanceState.containsKey("AWFragment:Metric")) {
                useMetric = savedInstanceState.getBoolean("AWFragment:Metric");
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout for the theme, loads the page's location and hourly entries, wires
        // the scroll and touch handlers, then shows the list or the charts according to showList.
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            // A theme value of exactly "light" uses the light layout; anything else uses the dark
            // one.
            rootView = Prefs.getInstance().getTheme().equals("light") ? inflater.inflate(R.layout.hourly_weather, container, false) : inflater.inflate(R.layout.hourly_weather_dark, container, false);
            WeatherRepository weatherRepository = new WeatherRepository();
            // The location's id selects its hourly entries; if no location exists at this index,
            // the exception reaches the catch below.
            CityWeather weather = weatherRepository.getLocationByIndex(pageIndex);
            List<HourlyForecast> list = weatherRepository.getHourForecasts(weather.id);
            // The coordinates, sunrise and sunset are read once here and captured by the click
            // handler, so toggling reuses them without reloading.
            Place place = new Place(weather.latitude, weather.longitude);
            String sunrise = weather.weather.current.sunrise;
            String sunset = weather.weather.current.sunset;
            final ListView listView = (ListView) rootView.findViewById(R.id.hour_forecast_list);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // With no rows present the offset counts as 0, which keeps refresh enabled; a
                    // negative top means the first visible row is partly scrolled off.
                    int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                    try {
                        // Pull-to-refresh only while the list is at its top
                        getActivity().findViewById(R.id.swipeContainer).setEnabled(topRowVerticalPosition >= 0);
                    } catch (Exception e) {
                        Log.e("SwipeRefreshLayout", "", e);
                    }
                }
            });
            final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.graph_layout);
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint({"ClickableViewAccessibility"})
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    // Refresh is enabled only while the chart scroll view sits at the top, checked
                    // on each touch.
                    getActivity().findViewById(R.id.swipeContainer).setEnabled(scrollView.getScrollY() == 0);
                    // Returning false leaves the touch unconsumed, so the scroll view still
                    // scrolls normally.
                    return false;
                }
            });
            // Only the mode being shown is built; the charts are not filled until the button
            // switches to them.
            if (showList) {
                scrollView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                setupHourList(listView, list, place, sunrise, sunset);
                fab.setImageResource(R.drawable.ic_menu_line_chart);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                loadTempGraph(rootView, list);
                loadWindGraph(rootView, list);
                loadHumidityGraph(rootView, list);
                loadPressureGraph(rootView, list);
                fab.setImageResource(R.drawable.ic_menu_list);
            }
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // This branch runs when the charts are showing.
                    if (scrollView.getVisibility() == View.VISIBLE) {
                        scrollView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // Recorded so the list mode survives recreation through
                        // onSaveInstanceState.
                        showList = true;
                        setupHourList(listView, list, place, sunrise, sunset);
                        fab.setImageResource(R.drawable.ic_menu_line_chart);
                        return;
                    }
                    scrollView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    // Recorded so chart mode survives recreation through onSaveInstanceState.
                    showList = false;
                    loadTempGraph(rootView, list);
                    loadWindGraph(rootView, list);
                    loadHumidityGraph(rootView, list);
                    loadPressureGraph(rootView, list);
                    fab.setImageResource(R.drawable.ic_menu_list);
                }
            });
        } catch (Exception e) {
            // Any failure while building is logged and the method goes on to return rootView,
            // which may be partly wired or still null if inflation itself failed.
            Log.e("Exception", "", e);
        }
        // Returns the field, so a later call replaces the view the click handler rebuilds into.
        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The three values are written before super.onSaveInstanceState, and any exception,
        // including one from super, is swallowed, so state may be saved only in part.
        try {
            outState.putInt("AWFragment:Index", pageIndex);
            outState.putBoolean("AWFragment:View", showList);
            outState.putBoolean("AWFragment:Metric", useMetric);
            super.onSaveInstanceState(outState);
        } catch (Exception ignored) {
        }
    }
}
