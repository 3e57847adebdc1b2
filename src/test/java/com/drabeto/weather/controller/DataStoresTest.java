/*
 * Tests three stores through their public calls: WeatherRepository for the saved cities, their day
 * and hour forecasts and the widget rows; WeatherDatabase for a single map-preview city; and
 * CityList for the built-in cities. Each city is first filled by a WeatherFetcher call, then
 * written and read back. DataSupport.sameFields compares the result field by field, skipping the
 * fields named in each call. location_count is checked after writes because WeatherRepository
 * keeps it in step with its table, while WeatherDatabase leaves it untouched.
 */
package com.drabeto.weather.controller;

import static com.drabeto.weather.controller.DataSupport.builtInCity;
import static com.drabeto.weather.controller.DataSupport.sameFields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeRange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The saved cities with their forecasts, the widget rows, the map-preview city, the built-in cities. */
@RunWith(RobolectricTestRunner.class)
public class DataStoresTest {

    @Before
    public void setUp() {
        StandIn.freshStores();
        StandIn.web();
    }

    /** A built-in city with the stand-in's weather, its offsets marked as WeatherNotifier.addLocation stores them. */
    private static CityWeather fetched(String name, String provider) {
        DataSupport.provider(provider);
        CityWeather city = builtInCity(name);
        // The provider is chosen before the city is built, and the Place carries name and address,
        // as the map screen's call does.
        city.weather = WeatherFetcher.fetchWeather(true, new Place(city.latitude, city.longitude, city.name, city.detailedAddress), provider, true, false);
        city.lastUpdate = TimeFormatter.formatNow();
        // Storing the marked forms makes the round trip check that the stores keep these strings
        // exactly.
        city.weather.current.rawOffset = "A|" + city.weather.current.rawOffset;
        city.weather.current.dstOffset = "N|" + city.weather.current.dstOffset;
        return city;
    }

    private static CityWeather saved(CityWeather city) {
        // The row must exist first: its generated id is what the day and hour rows are inserted
        // under, and creating it raises location_count by one.
        city.id = WeatherRepository.createLocation(city);
        WeatherRepository.insertDayForecasts(city.weather.dailyForecasts, city.id);
        WeatherRepository.insertHourForecasts(city.weather.hourlyForecasts, city.id);
        return city;
    }

    private static void assertStored(CityWeather expected, CityWeather actual, List<DailyForecast> days, List<HourlyForecast> hours) {
        assertEquals(expected.id, actual.id);
        // City fields are compared except id, checked above, and weather, whose current part is
        // compared next and whose lists are read separately.
        sameFields(expected.name, expected, actual, "id", "weather");
        sameFields(expected.name + " now", expected.weather.current, actual.weather.current);
        assertEquals(expected.weather.dailyForecasts.size(), days.size());
        for (int i = 0; i < days.size(); i++) {
            sameFields(expected.name + " day " + i, expected.weather.dailyForecasts.get(i), days.get(i), "id", "locationId", "precipitation");
            // Its column has integer affinity: the amount comes back as the same number ("0.10" as "0.1").
            String amount = expected.weather.dailyForecasts.get(i).precipitation;
            // Float.parseFloat is applied only to non-empty text, so an empty amount must come
            // back empty.
            assertEquals(amount.isEmpty() ? "" : String.valueOf(Float.parseFloat(amount)), days.get(i).precipitation.isEmpty() ? "" : String.valueOf(Float.parseFloat(days.get(i).precipitation)));
            // Each day row is tied to the city's stored id.
            assertEquals(actual.id, days.get(i).locationId);
        }
        assertEquals(expected.weather.hourlyForecasts.size(), hours.size());
        for (int i = 0; i < hours.size(); i++) {
            sameFields(expected.name + " hour " + i, expected.weather.hourlyForecasts.get(i), hours.get(i), "id", "locationId");
        }
    }

    private static List<String> highs(List<DailyForecast> days) {
        // The daily highs in order serve as a fingerprint to tell two cities' forecasts apart.
        List<String> highs = new ArrayList<>();
        for (DailyForecast d : days) highs.add(d.highF);
        return highs;
    }

    /** Job: save cities with their forecasts, read them by index and as a list, update, delete. */
    @Test
    public void savedCitiesWithTheirForecasts() {
        // Foreca's codes ("d200") and MyWeather2's ("0") both go into the integer-typed image columns.
        CityWeather oslo = saved(fetched("Oslo", "Foreca"));
        // createLocation raises location_count: 1 after Oslo, 2 after Chicago.
        assertEquals(1, Prefs.getPrefInt("location_count"));
        CityWeather chicago = saved(fetched("Chicago", "MyWeather2.com"));
        assertEquals(2, Prefs.getPrefInt("location_count"));

        WeatherRepository store = new WeatherRepository();
        assertStored(oslo, store.getLocationByIndex(0), store.getDayForecasts(oslo.id), store.getHourForecasts(oslo.id));
        assertStored(chicago, store.getLocationByIndex(1), store.getDayForecasts(chicago.id), store.getHourForecasts(chicago.id));
        List<CityWeather> all = store.getAllLocations();
        assertEquals(2, all.size());
        // getAllLocations lists cities in insertion order, matching their indexes.
        assertEquals(oslo.id, all.get(0).id);
        assertEquals(chicago.id, all.get(1).id);
        // Indexes outside 0 to count − 1, above or negative, give null.
        assertNull(store.getLocationByIndex(2));
        assertNull(store.getLocationByIndex(-1));

        // A refresh rewrites the city's row.
        chicago.weather.current.tempF = "99";
        chicago.weather.current.condition = "snow";
        chicago.lastUpdate = "2030/01/01 10:00";
        // The changed temperature, condition and time must all read back at the same index.
        WeatherRepository.updateLocation(chicago);
        assertStored(chicago, store.getLocationByIndex(1), store.getDayForecasts(chicago.id), store.getHourForecasts(chicago.id));

        // A new place for the city (my location moved) rewrites only the place and the time.
        WeatherRepository.updateLocationDetails(chicago, "2030/01/02 11:00", new Place("41.9", "-87.6", "Loop", "Loop, Chicago, USA"));
        CityWeather moved = store.getLocationByIndex(1);
        assertEquals("41.9", moved.latitude);
        assertEquals("-87.6", moved.longitude);
        assertEquals("Loop", moved.name);
        assertEquals("Loop, Chicago, USA", moved.detailedAddress);
        assertEquals("2030/01/02 11:00", moved.lastUpdate);
        // The current weather read back is still the refreshed one, with "99" and "snow".
        sameFields("kept", chicago.weather.current, moved.weather.current);

        // Deleting Oslo also removes its forecast rows, lowers the count and moves Chicago to
        // index 0.
        WeatherRepository.deleteLocation(oslo);
        assertEquals(1, Prefs.getPrefInt("location_count"));
        assertEquals(chicago.id, store.getLocationByIndex(0).id);
        assertTrue(store.getDayForecasts(oslo.id).isEmpty());
        assertTrue(store.getHourForecasts(oslo.id).isEmpty());
        // A new store object recounts from the table.
        Prefs.setPrefInt("location_count", 5);
        // The constructor alone resets the preference from the table's row count, 5 back to 1.
        new WeatherRepository();
        assertEquals(1, Prefs.getPrefInt("location_count"));
    }

    /** Reorder as the cities screen's drag does it: each slot keeps its id and takes the other city, with only its forecasts. */
    @Test
    public void reorderMovesEachCityWithItsForecasts() {
        CityWeather oslo = saved(fetched("Oslo", "Foreca")), rome = saved(fetched("Rome", "Foreca"));
        // The two cities must differ, or the swap below could not be seen.
        assertNotEquals(highs(oslo.weather.dailyForecasts), highs(rome.weather.dailyForecasts));
        WeatherRepository store = new WeatherRepository();
        // Row 2 dragged to row 1: the forecasts are loaded first, then slot 1 takes city 0 and slot 0 the dragged one.
        CityWeather first = store.getLocationByIndex(0), dragged = store.getLocationByIndex(1);
        // Both cities' forecasts are read before either replace: after the first call, row
        // dragged.id already holds Oslo's forecasts, so a later read would copy them back.
        dragged.weather.dailyForecasts = store.getDayForecasts(dragged.id);
        dragged.weather.hourlyForecasts = store.getHourForecasts(dragged.id);
        first.weather.dailyForecasts = store.getDayForecasts(first.id);
        first.weather.hourlyForecasts = store.getHourForecasts(first.id);
        WeatherRepository.replaceLocationData(dragged.id, first);
        WeatherRepository.replaceLocationData(first.id, dragged);

        CityWeather slot0 = store.getLocationByIndex(0), slot1 = store.getLocationByIndex(1);
        // Oslo's id now holds Rome's name, current weather and forecasts, and Rome's id holds
        // Oslo's.
        assertEquals(oslo.id, slot0.id);
        assertEquals("Rome", slot0.name);
        assertEquals(rome.weather.current.tempF, slot0.weather.current.tempF);
        assertEquals(highs(rome.weather.dailyForecasts), highs(store.getDayForecasts(oslo.id)));
        assertEquals(rome.weather.hourlyForecasts.size(), store.getHourForecasts(oslo.id).size());
        assertEquals("Oslo", slot1.name);
        assertEquals(highs(oslo.weather.dailyForecasts), highs(store.getDayForecasts(rome.id)));
        assertEquals(oslo.weather.hourlyForecasts.size(), store.getHourForecasts(rome.id).size());
        // Swapping rewrites rows only, so the count stays 2.
        assertEquals(2, Prefs.getPrefInt("location_count"));
    }

    /** Each widget's row names the city it shows; a widget without a row has none. */
    @Test
    public void widgetRows() {
        WeatherRepository store = new WeatherRepository();
        TimeRange row = new TimeRange();
        row.startMinutes = 42;  // the app widget id
        row.endMinutes = 1;     // the city's index
        WeatherRepository.createWidgetInstance(row);
        TimeRange other = new TimeRange();
        other.startMinutes = 43;
        // endMinutes is never set for this row, and it reads back as 0.
        WeatherRepository.createWidgetInstance(other);

        TimeRange read = store.getWidgetInstance(42);
        assertEquals(42, read.startMinutes);
        assertEquals(1, read.endMinutes);
        read.endMinutes = 3;
        // The update changes only widget 42's row; 43 keeps its 0.
        WeatherRepository.updateWidgetInstance(read);
        assertEquals(3, store.getWidgetInstance(42).endMinutes);
        assertEquals(0, store.getWidgetInstance(43).endMinutes);
        // A widget id with no row gives null.
        assertNull(store.getWidgetInstance(7));
    }

    /** Job: the one map-preview city, as the map screen keeps the city tapped last. */
    @Test
    public void mapPreviewCity() {
        WeatherDatabase db = new WeatherDatabase();
        CityWeather tokyo = fetched("Tokyo", "Foreca");
        // Clearing first keeps at most one city in this store; the id createLocation returns then
        // keys its forecasts.
        WeatherDatabase.deleteAllLocations();
        tokyo.id = WeatherDatabase.createLocation(tokyo);
        WeatherDatabase.createDayForecasts(tokyo.weather.dailyForecasts, tokyo.id);
        WeatherDatabase.createHourForecasts(tokyo.weather.hourlyForecasts, tokyo.id);
        assertStored(tokyo, db.getLocationByIndex(0), db.getDayForecasts(tokyo.id), db.getHourForecasts(tokyo.id));
        assertNull(db.getLocationByIndex(1));
        assertNull(db.getLocationByIndex(-1));

        CityWeather sydney = fetched("Sydney", "Foreca");
        // Clearing again drops Tokyo together with its forecasts, leaving Sydney as the only city.
        WeatherDatabase.deleteAllLocations();
        sydney.id = WeatherDatabase.createLocation(sydney);
        WeatherDatabase.createDayForecasts(sydney.weather.dailyForecasts, sydney.id);
        WeatherDatabase.createHourForecasts(sydney.weather.hourlyForecasts, sydney.id);
        assertEquals(1, db.getAllLocations().size());
        assertEquals("Sydney", db.getLocationByIndex(0).name);
        assertTrue(db.getDayForecasts(tokyo.id).isEmpty());
        assertTrue(db.getHourForecasts(tokyo.id).isEmpty());
        // The saved cities are another store.
        assertTrue(new WeatherRepository().getAllLocations().isEmpty());
        // Writes through WeatherDatabase leave location_count at 0.
        assertEquals(0, Prefs.getPrefInt("location_count"));
    }

    /** Job: the built-in cities the map screen offers: short name, "City, Country", coordinates as text. */
    @Test
    public void builtInCities() {
        List<CityWeather> cities = CityList.getCities();
        // 55 cities in the order the list gives, Amsterdam first.
        assertEquals(55, cities.size());
        CityWeather first = cities.get(0);
        assertEquals("Amsterdam", first.name);
        assertEquals("Amsterdam, Netherlands", first.detailedAddress);
        // Coordinates are strings with four decimals.
        assertEquals("52.3700", first.latitude);
        assertEquals("4.8900", first.longitude);
        for (CityWeather city : cities) {
            assertTrue(city.detailedAddress, city.detailedAddress.startsWith(city.name + ", "));
            // Every latitude lies within ±90 degrees and every longitude within ±180.
            assertTrue(city.name, Math.abs(Double.parseDouble(city.latitude)) <= 90 && Math.abs(Double.parseDouble(city.longitude)) <= 180);
        }
        // The map screen puts each city's weather on its entry; the next list is fresh.
        first.weather = null;
        // If getCities handed back the same objects, the null set above would make this line
        // throw; each call builds fresh cities whose tempF is empty.
        assertEquals("", CityList.getCities().get(0).weather.current.tempF);
    }
}
