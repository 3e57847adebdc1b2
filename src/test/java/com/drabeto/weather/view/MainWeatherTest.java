/*
 * Checks what each page of the main weather screen shows for the stored cities: the title strip
 * and pager, current conditions with the five-day row and clock, the daily and hourly lists with
 * their charts, and the moon page. The current_spin_index preference, set before opening, picks
 * the view: 1 for daily, 2 for hourly and 3 for the moon, while tests that leave it unset see
 * current conditions. Expected values come from the repository's stored forecasts and are compared
 * with view text, chart points and icon resources.
 */
package com.drabeto.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.MoonInfo;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherRepository;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/** The saved cities' weather screen: the pager and its four views. */
public class MainWeatherTest extends MainCities {
    /**
     * Reads the data behind the chart view with that id on a page.
     */
    static LineChartData chart(View root, int id) {
        return ((LineChartView) root.findViewById(id)).getLineChartData();
    }

    @Test
    public void openCityByIndex() {
        MainActivity a = open(1);
        assertEquals(1, pager(a).getCurrentItem());
        // The title strip lists every saved city in store order.
        assertEquals(3, titles(a).getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(CITIES[i], ((TextView) titles(a).getChildAt(i)).getText().toString());
        // Brought to the front by the city list or a widget with another city.
        controller.newIntent(new Intent(a, MainActivity.class).putExtra("locationIndex", 2));
        // A new intent with locationIndex 2 moves the already running screen to page 2.
        idle();
        assertEquals(2, pager(a).getCurrentItem());
        // No index (the home tile), or one past the saved cities: the first page.
        assertEquals(0, pager(open(-1)).getCurrentItem());
        // Index 7 is past the last city, index 2, so it falls back to page 0 just as a missing
        // index does.
        assertEquals(0, pager(open(7)).getCurrentItem());
    }

    @Test
    public void swipeBetweenCities() {
        MainActivity a = open(0);
        // The selected title is white and the others are gray-blue.
        int selected = a.getResources().getColor(R.color.color_white);
        int other = a.getResources().getColor(R.color.color_gray_blue);
        assertEquals(selected, ((TextView) titles(a).getChildAt(0)).getCurrentTextColor());
        pager(a).setCurrentItem(1);
        idle();
        // After the swipe, the old title loses the highlight and the new one gains it.
        assertEquals(other, ((TextView) titles(a).getChildAt(0)).getCurrentTextColor());
        assertEquals(selected, ((TextView) titles(a).getChildAt(1)).getCurrentTextColor());
        assertTrue(text(page(a, 1), R.id.weather_address).startsWith("Tokyo"));
        // A tap on a title goes to that city.
        titles(a).getChildAt(2).performClick();
        idle();
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals(selected, ((TextView) titles(a).getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void currentConditionsWithFiveDaysAndClock() {
        // Both expected clocks are taken before the screen opens.
        String deviceTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getDefault());
        String tokyoTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("Asia/Tokyo"));
        MainActivity a = open(0);
        View root = page(a, 0);
        CityWeather paris = city(0);
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(paris.id);
        assertEquals(paris.weather.current.tempC + "°C", text(root, R.id.temperature));
        assertEquals("Feels like " + paris.weather.current.feelsLikeC + "°C", text(root, R.id.txt_feels_like));
        // Day 0 supplies the high/low line, with the unit written once at the end, as in 21/12°C.
        assertEquals(days.get(0).highC + "/" + days.get(0).lowC + "°C", text(root, R.id.txt_hi_lo));
        assertEquals("Paris, Ile-de-France, France", text(root, R.id.weather_address));
        // The condition must be a capital letter followed by lower-case letters or spaces.
        assertTrue(text(root, R.id.cond).matches("[A-Z][a-z ]+"));
        assertTrue(text(root, R.id.dateTime).startsWith(a.getString(R.string.strDateCon) + " "));
        int[] dayIds = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5};
        int[] tempIds = {R.id.temp_day1, R.id.temp_day2, R.id.temp_day3, R.id.temp_day4, R.id.temp_day5};
        int[] iconIds = {R.id.image_day1, R.id.image_day2, R.id.image_day3, R.id.image_day4, R.id.image_day5};
        for (int i = 0; i < 5; i++) {
            assertEquals(days.get(i).dayName.toUpperCase(), text(root, dayIds[i]));
            assertEquals(days.get(i).highC + "/" + days.get(i).lowC + "°C", text(root, tempIds[i]));
            // Every day must map to a real icon, not the placeholder.
            assertNotEquals(R.drawable.na, icon(root, iconIds[i]));
        }
        // Page 0 keeps the device's clock, the others the city's own zone.
        assertClock(deviceTime, text(root, R.id.localTime), TimeZone.getDefault());
        assertClock(tokyoTime, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("Asia/Tokyo"));
        // The minute tick redraws the clock.
        ((TextView) root.findViewById(R.id.localTime)).setText("");
        // Blanking the clock first proves that the tick broadcast rewrote it.
        a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertClock(deviceTime, text(root, R.id.localTime), TimeZone.getDefault());
        // Fahrenheit.
        settings().putString("temp_unit", "0").commit();
        // A fresh screen is opened to pick up the unit change.
        root = page(open(0), 0);
        assertEquals(paris.weather.current.tempF + "°F", text(root, R.id.temperature));
        assertEquals(days.get(0).highF + "/" + days.get(0).lowF + "°F", text(root, R.id.txt_hi_lo));
    }

    @Test
    public void dailyForecastAsListAndCharts() {
        Prefs.setPrefInt("current_spin_index", 1);
        MainActivity a = open(0);
        View root = page(a, 0);
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(city(0).id);
        ListView list = (ListView) root.findViewById(R.id.day_forecast_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(days.size(), list.getAdapter().getCount());
        // Row 1 is built straight from the adapter, with no recycled view.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(days.get(1).highC + "/" + days.get(1).lowC + "°C", text(row, R.id.txt_temp_day));
        // The floating button swaps the list for the charts, and a second tap swaps them back.
        root.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.graph_layout).getVisibility());
        LineChartData temps = chart(root, R.id.tempGraph);
        assertEquals(2, temps.getLines().size());
        assertEquals(Float.parseFloat(days.get(2).highC), temps.getLines().get(0).getValues().get(2).getY(), 0);
        assertEquals(Float.parseFloat(days.get(2).lowC), temps.getLines().get(1).getValues().get(2).getY(), 0);
        assertEquals("°C", temps.getAxisYLeft().getName());
        for (int id : new int[]{R.id.windGraph, R.id.humiGraph, R.id.pressureGraph})
            assertEquals(days.size(), chart(root, id).getLines().get(0).getValues().size());
        root.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Fahrenheit charts plot the Fahrenheit fields.
        settings().putString("temp_unit", "0").commit();
        root = page(open(0), 0);
        root.findViewById(R.id.fab).performClick();
        temps = chart(root, R.id.tempGraph);
        assertEquals(Float.parseFloat(days.get(2).highF), temps.getLines().get(0).getValues().get(2).getY(), 0);
        assertEquals("°F", temps.getAxisYLeft().getName());
    }

    /** The icon the app's table gives a condition name. */
    static int iconOf(String condition) {
        // The place and provider are fixed, so the result varies only with the condition name,
        // which the test suffixes with _day or _night.
        return WeatherIconMapper.getIconResId(condition, new Place("0", "0"), WeatherIconMapper.ForecastType.HOUR_FORECAST,
                "MyWeather2.com", "void", "void", "void", false);
    }

    static int minutes(String isoTime) {
        // Takes the clock part after the T, such as 06:30:00, and returns 6 × 60 + 30 = 390;
        // seconds are dropped, and a string without a T throws.
        String[] hm = isoTime.split("T")[1].split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    @Test
    public void hourlyForecastAsListAndCharts() throws Exception {
        Prefs.setPrefInt("current_spin_index", 2);
        MainActivity a = open(0);
        // Back from the settings with another provider: every city is downloaded again from it.
        NavigationView drawer = (NavigationView) a.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(AppPreferences.class.getName(), settings.getComponent().getClassName());
        // The settings screen is told that it was opened from this screen.
        assertTrue(settings.getBooleanExtra("fromWeather", false));
        settings().putString("weather_provider", "MyWeather2.com").commit();
        Prefs.setPrefBoolean("provider_changed", true);
        // The provider and flag must be written before the result arrives, since that result is
        // what the screen acts on.
        shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        idle();
        a = open(0);
        CityWeather paris = city(0);
        List<HourlyForecast> hours = new WeatherRepository().getHourForecasts(paris.id);
        assertTrue(hours.get(0).time.endsWith(":00:00")); // MyWeather2's hours
        View root = page(a, 0);
        ListView list = (ListView) root.findViewById(R.id.hour_forecast_list);
        assertEquals(hours.size(), list.getAdapter().getCount());
        // Night hours (outside the city's sunrise..sunset) get the night icon of their condition.
        int sunrise = minutes(paris.weather.current.sunrise), sunset = minutes(paris.weather.current.sunset);
        int nights = 0;
        for (int i = 0; i < hours.size(); i++) {
            HourlyForecast h = hours.get(i);
            View row = list.getAdapter().getView(i, null, list);
            // parse reads only the leading yyyy-MM-dd and ignores the rest, which is then
            // reformatted in US English.
            assertEquals(new SimpleDateFormat("E, MMM dd", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd").parse(h.time)),
                    text(row, R.id.txt_date).trim());
            int day = iconOf(h.condition + "_day"), night = iconOf(h.condition + "_night");
            // Conditions with no icon, or with no separate night icon, cannot tell day from night,
            // so they are skipped.
            if (day == R.drawable.na || day == night) continue;
            // The bounds are strict, so an hour exactly at sunrise or sunset counts as night; with
            // sunrise at 390, 07:00 (420) is day.
            boolean isDay = minutes(h.time) > sunrise && minutes(h.time) < sunset;
            assertEquals(h.time + " " + h.condition, isDay ? day : night, icon(row, R.id.img_icon_hour));
            if (!isDay) nights++;
        }
        // At least one night row must be checked, so the night branch is really exercised.
        assertTrue(nights > 0);
        // The charts: each day's first hour carries the date in its label.
        root.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.graph_layout).getVisibility());
        List<PointValue> temps = chart(root, R.id.tempGraph).getLines().get(0).getValues();
        assertEquals(hours.size(), temps.size());
        for (int i = 0; i < hours.size(); i++) {
            String label = new String(temps.get(i).getLabelAsChars());
            // Days are told apart by the date before the T, and only the first point of each day
            // has a label containing " (".
            boolean firstOfDay = i == 0 || !hours.get(i).time.split("T")[0].equals(hours.get(i - 1).time.split("T")[0]);
            assertEquals(label, firstOfDay, label.contains(" ("));
            assertEquals(Float.parseFloat(hours.get(i).tempC), temps.get(i).getY(), 0);
        }
    }

    @Test
    public void moonPhase() {
        Prefs.setPrefInt("current_spin_index", 3);
        MainActivity a = open(0);
        View root = page(a, 0);
        List<DailyForecast> days = new WeatherRepository().getDayForecasts(city(0).id);
        // The expected name comes from MoonInfo for the current time.
        assertEquals(new MoonInfo(Calendar.getInstance()).moonPhaseName(), text(root, R.id.moon_phase_name));
        assertTrue(text(root, R.id.percentage).matches("Illumination \\d+%"));
        int[] dayIds = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5};
        int[] percentIds = {R.id.precent_day1, R.id.precent_day2, R.id.precent_day3, R.id.precent_day4, R.id.precent_day5};
        for (int i = 0; i < 5; i++) {
            // The moon row starts at forecast day 1, one day later than the current-conditions
            // row.
            assertEquals(days.get(i + 1).dayName.toUpperCase(), text(root, dayIds[i]));
            assertTrue(text(root, percentIds[i]).matches("\\d+%"));
        }
        String tokyoTime = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(), TimeZone.getTimeZone("Asia/Tokyo"));
        // Choosing the moon view leaves page 1's clock in Tokyo's zone.
        assertClock(tokyoTime, text(page(a, 1), R.id.localTime), TimeZone.getTimeZone("Asia/Tokyo"));
    }

}
