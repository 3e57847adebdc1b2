/*
 * Feeds a pager with one page per location loaded when the adapter is built, and picks each page's
 * fragment type from the current_anony_spin_index preference every time getItem runs. The location
 * list and its size are captured once in the constructor, so the page count and titles stay fixed
 * until a new adapter is created. Changing the preference changes only which fragment the next
 * getItem builds.
 */
package com.drabeto.weather.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.view.ForecastFragment2;
import com.drabeto.weather.view.HourlyForecastFragment2;
import com.drabeto.weather.view.MoonPhaseFragment2;
import com.drabeto.weather.view.WeatherViewFragment2;

import java.util.List;

/**
 * Pages over the city previewed from the map (WeatherDatabase), one fragment per stored row. The
 * page type comes from the selected drawer entry.
 */
public final class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    protected List<CityWeather> locations;
    private WeatherDatabase database;
    private boolean compact;
    private int count;

    public WeatherPagerAdapter(FragmentManager fm, boolean isCompact) {
        super(fm);
        if (database == null) database = new WeatherDatabase();
        if (locations == null) locations = database.getAllLocations();
        count = locations.size();
        this.compact = isCompact;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public final Fragment getItem(int position) {
        // Values other than 1 to 3 fall through to WeatherViewFragment2.
        switch (Prefs.getPrefInt("current_anony_spin_index")) {
            default:
            case 0:
                return WeatherViewFragment2.newInstance(position, compact);
            case 1:
                return ForecastFragment2.newInstance(position, compact);
            case 2:
                return HourlyForecastFragment2.newInstance(position, compact);
            case 3:
                return MoonPhaseFragment2.newInstance(position, compact);
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // position indexes the list read in the constructor, the same positions getItem passes to
        // each fragment, so titles and pages line up.
        return locations.get(position).name;
    }
}
