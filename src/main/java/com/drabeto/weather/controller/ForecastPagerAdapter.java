/*
 * Supplies one pager page per saved location, building each page's fragment from the location's
 * index and the compact flag. The fragment kind comes from the stored "current_spin_index"
 * preference, read when each page is created. The location list and page count are read once in
 * the constructor, so the count stays fixed for the adapter's life even when getLocation reloads
 * the list.
 */
package com.drabeto.weather.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.view.ForecastFragment;
import com.drabeto.weather.view.HourlyForecastFragment;
import com.drabeto.weather.view.MoonPhaseFragment;
import com.drabeto.weather.view.WeatherViewFragment;

import java.util.List;

public final class ForecastPagerAdapter extends FragmentStatePagerAdapter {

    protected List<CityWeather> locations;
    private Prefs settings;
    private WeatherRepository repository;
    private boolean compact;
    private int count;

    public ForecastPagerAdapter(FragmentManager fm, boolean isCompact) {
        super(fm);
        // The fields start null in a new instance, so all three checks pass and each value is
        // fetched here.
        if (settings == null) settings = Prefs.getInstance();
        if (repository == null) repository = new WeatherRepository();
        if (locations == null) locations = repository.getAllLocations();
        count = locations.size();
        this.compact = isCompact;
    }

    /**
     * An empty list is reloaded from the repository once; null is returned only if it is still
     * empty. An index past the end of a non-empty list throws from List.get.
     */
    public final CityWeather getLocation(int index) {
        if (locations.size() == 0)
            locations = repository.getAllLocations();
        if (locations.size() > 0)
            return locations.get(index);
        else
            return null;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public final Fragment getItem(int position) {
        int currentTab = Prefs.getPrefInt("current_spin_index");
        // Default shares the branch of case 0, so any stored value other than 1 to 3 (for example
        // 7) yields a WeatherViewFragment.
        switch (currentTab) {
            default:
            case 0:
                return WeatherViewFragment.newInstance(position, compact);
            case 1:
                return ForecastFragment.newInstance(position, compact);
            case 2:
                return HourlyForecastFragment.newInstance(position, compact);
            case 3:
                return MoonPhaseFragment.newInstance(position, compact);
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Position must be below the current list size, or List.get throws.
        return locations.get(position).name;
    }
}
