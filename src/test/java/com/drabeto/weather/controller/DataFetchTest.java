/*
 * Checks how WeatherFetcher, ForecastParser, WeatherXmlHandler and TimeZoneFetcher turn Foreca XML
 * and MyWeather2 JSON into WeatherInfo. Each test then reads the same answer text back, XML
 * through DataSupport.elements and JSON through org.json, to work out what every field should be.
 * A field may be copied as is, given a unit, converted to Celsius, or joined with other values
 * into one string. setUp sets the default zone to UTC before each test and tearDown restores the
 * device's zone, because the MyWeather2 hour cut-off and the sunrise dates depend on it. The later
 * tests feed the parsers hand-made or edited answers to reach their time-zone and missing-field
 * branches.
 */
package com.drabeto.weather.controller;

import static com.drabeto.weather.controller.DataSupport.around;
import static com.drabeto.weather.controller.DataSupport.builtInCity;
import static com.drabeto.weather.controller.DataSupport.elements;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions2;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.ForecastParser;
import com.drabeto.weather.model.HourlyForecast;
import com.drabeto.weather.model.NetworkUtils;
import com.drabeto.weather.model.Place;
import com.drabeto.weather.model.TimeZoneXmlHandler;
import com.drabeto.weather.model.WeatherInfo;
import com.drabeto.weather.model.WeatherXmlHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

/** A place's weather from Foreca and from MyWeather2.com, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataFetchTest {

    /**
     * Holds the default zone as it was before setUp replaced it, so tearDown can put it back after
     * every test.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        StandIn.web();
        StandIn.freshStores();
        // The device's zone decides the MyWeather2 past-hour cut-off; fixed so no machine differs.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // Restoring the saved zone keeps the UTC default from carrying over into tests that run
        // later in the same JVM.
        TimeZone.setDefault(deviceZone);
    }

    private static String foreca(CityWeather city) {
        // Builds the Foreca request from the city's coordinate strings exactly as stored;
        // units=imperial is why the checks below expect Fahrenheit, mph and inches.
        return "http://drabeto.fcawx.net/?format=xml&units=imperial&lat=" + city.latitude + "&lon=" + city.longitude;
    }

    private static String myWeather2(CityWeather city) {
        // The MyWeather2 request puts latitude and longitude in one path segment, separated by a
        // comma.
        return "http://drabeto.weatherunlocked.com/api/weather/" + city.latitude + "," + city.longitude;
    }

    private static String celsius(String fahrenheit) {
        // Rounds Fahrenheit text to whole Celsius text: the subtraction and the times five stay
        // integer, and only the divide by 9f is float. For "75": 43 × 5 = 215, 215 / 9 ≈ 23.89,
        // giving "24"; "-40" gives "-40".
        return String.valueOf(Math.round((Integer.parseInt(fahrenheit) - 32) * 5 / 9f));
    }

    /** Job: Foreca's answer for a place (as my location asks: coordinates only), field by field. */
    @Test
    public void forecaWeatherOfAPlace() throws Exception {
        final CityWeather jakarta = builtInCity("Jakarta");
        String[] xml = new String[1];
        // The Place carries coordinates only; around hands back the fetcher's result and leaves
        // the answer text in xml[0] for the checks below.
        WeatherInfo info = around(foreca(jakarta), xml, () ->
                WeatherFetcher.fetchWeather(false, new Place(jakarta.latitude, jakarta.longitude), "Foreca", true, false));

        // elements gives one attribute map per element of the named tag, in document order, so
        // get(0) is the first loc and the first obs.
        Map<String, String> loc = elements(xml[0], "loc").get(0), obs = elements(xml[0], "obs").get(0);
        List<Map<String, String>> days = elements(xml[0], "fcd"), hours = elements(xml[0], "fch");
        assertEquals(loc.get("name"), info.location.summary);
        assertEquals(loc.get("name") + ", " + loc.get("country"), info.location.description);
        // Pins the answer's tz so that the offset checks below have a known input.
        assertEquals("+07:00", loc.get("tz"));

        CurrentConditions2 c = info.current;
        assertEquals(Long.parseLong(loc.get("id")), c.locationId);
        // A tz of "+07:00" becomes hours as float text, "7.0", and the DST offset is "0".
        assertEquals("7.0", c.rawOffset);
        assertEquals("0", c.dstOffset);
        assertEquals(obs.get("t"), c.tempF);
        // Only Fahrenheit comes from the answer; the Celsius text must equal the helper's rounding
        // of it.
        assertEquals(celsius(obs.get("t")), c.tempC);
        // The feels-like value is worked out from t, ws and rh, not taken from tf.
        int feels = WeatherMath.apparentTemperature(Integer.parseInt(obs.get("t")), Integer.parseInt(obs.get("ws")), Float.parseFloat(obs.get("rh")));
        assertEquals(String.valueOf(feels), c.feelsLikeF);
        // The Celsius feels-like is converted from the computed Fahrenheit value, so the two
        // always describe the same reading.
        assertEquals(String.valueOf(WeatherMath.fahrenheitToCelsius(feels)), c.feelsLikeC);
        assertEquals(obs.get("s"), c.imageCode);
        // When obs pw is "10" the condition is "mist" whatever s says; otherwise it is the s code
        // mapped for Foreca.
        assertEquals(obs.get("pw").equals("10") ? "mist" : WeatherIconMapper.mapProviderCode(obs.get("s"), "Foreca"), c.condition);
        assertFalse(c.condition.isEmpty());
        assertEquals(obs.get("rh"), c.humidity);
        assertEquals(obs.get("ws") + " mph " + obs.get("wn"), c.wind);
        assertEquals(obs.get("p") + " in", c.pressure);
        assertEquals(obs.get("v"), c.visibility);
        assertEquals(obs.get("uv"), c.uvIndex);
        // dewPoint packs two values: the obs dp, then a "|", then the first forecast day's pr.
        assertEquals(obs.get("dp") + "|" + days.get(0).get("pr"), c.dewPoint);
        // Today's sun times join the first forecast day's date to its sr and ss with a "T".
        assertEquals(days.get(0).get("dt") + "T" + days.get(0).get("sr"), c.sunrise);
        assertEquals(days.get(0).get("dt") + "T" + days.get(0).get("ss"), c.sunset);

        // Exactly ten days are kept, and 24 hours below, each index matching the element at the
        // same position.
        assertEquals(10, info.dailyForecasts.size());
        for (int i = 0; i < 10; i++) {
            Map<String, String> a = days.get(i);
            DailyForecast d = info.dailyForecasts.get(i);
            assertEquals(a.get("dt"), d.date);
            // The day name comes from the ISO date, as an English short name such as "Mon".
            assertEquals(LocalDate.parse(a.get("dt")).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), d.dayName);
            assertEquals(a.get("tx"), d.highF);
            assertEquals(celsius(a.get("tx")), d.highC);
            assertEquals(a.get("tn"), d.lowF);
            assertEquals(celsius(a.get("tn")), d.lowC);
            assertEquals(a.get("s"), d.imageCode);
            assertEquals(WeatherIconMapper.mapProviderCode(a.get("s"), "Foreca"), d.condition);
            assertFalse(d.condition.isEmpty());
            assertEquals(a.get("pr"), d.precipitation);
            assertEquals(a.get("px") + " in", d.precipitationAmount);
            // Daily humidity joins rhx and rhn with a "/", rhx first.
            assertEquals(a.get("rhx") + "/" + a.get("rhn"), d.humidity);
            assertEquals(a.get("ws") + " mph " + a.get("wn"), d.windText);
            assertEquals(a.get("uv"), d.uvIndex);
            assertEquals(a.get("dt") + "T" + a.get("sr"), d.sunrise);
            assertEquals(a.get("dt") + "T" + a.get("ss"), d.sunset);
        }
        assertEquals(24, info.hourlyForecasts.size());
        for (int i = 0; i < 24; i++) {
            Map<String, String> a = hours.get(i);
            HourlyForecast h = info.hourlyForecasts.get(i);
            // Hourly times are Foreca's dt as is, not rebuilt from a date and a slot.
            assertEquals(a.get("dt"), h.time);
            assertEquals(a.get("t"), h.tempF);
            assertEquals(celsius(a.get("t")), h.tempC);
            assertEquals(a.get("s"), h.imageCode);
            assertFalse(h.condition.isEmpty());
            assertEquals(a.get("pr"), h.precip);
            assertEquals(a.get("rh"), h.humidity);
            // Hourly pressure also packs the uv value after a "|", the same way current dewPoint
            // packs pr.
            assertEquals(a.get("p") + " in|" + a.get("uv"), h.pressure);
            assertEquals(a.get("ws") + " mph " + a.get("wn"), h.windText);
        }
    }

    /** Job: MyWeather2.com's answer for a place (as the map screen asks: with its name), field by field. */
    @Test
    public void myWeather2WeatherOfAPlace() throws Exception {
        DataSupport.provider("MyWeather2.com");
        final CityWeather chicago = builtInCity("Chicago");
        String[] json = new String[1];
        ZoneId chicagoZone = ZoneId.of("America/Chicago");
        // first and last bracket the fetch in Chicago time; the dropped-hour check below must hold
        // for any moment between them.
        ZonedDateTime first = ZonedDateTime.now(chicagoZone);
        WeatherInfo info = around(myWeather2(chicago), json, () -> WeatherFetcher.fetchWeather(true,
                new Place(chicago.latitude, chicago.longitude, chicago.name, chicago.detailedAddress), "MyWeather2.com", true, false));
        ZonedDateTime last = ZonedDateTime.now(chicagoZone);

        JSONObject answer = new JSONObject(json[0]), now = answer.getJSONObject("c");
        // Summary and description match the built-in city's name and its "City, Country" address.
        assertEquals("Chicago", info.location.summary);
        assertEquals("Chicago, USA", info.location.description);
        CurrentConditions2 c = info.current;
        String tz = now.getString("tz");
        // The answer's tz is Chicago's offset at the moment the fetch began, in ZoneOffset id form
        // such as "-06:00".
        assertEquals(chicagoZone.getRules().getOffset(first.toInstant()).getId(), tz);
        // rawOffset keeps only the signed hours: "-06:00" → "-06" → -6 → "-6.0". dstOffset stays
        // "0" in both seasons, since any summer hour is already inside tz.
        assertEquals(String.valueOf((float) Integer.parseInt(tz.substring(0, 3))), c.rawOffset);
        assertEquals("0", c.dstOffset);
        assertEquals(now.getString("f"), c.tempF);
        assertEquals(celsius(now.getString("f")), c.tempC);
        // Same formula as for Foreca, here with the humidity h read as an int.
        int feels = WeatherMath.apparentTemperature(now.getInt("f"), now.getInt("ws"), now.getInt("h"));
        assertEquals(String.valueOf(feels), c.feelsLikeF);
        assertEquals(now.getString("wx"), c.imageCode);
        assertEquals(WeatherIconMapper.mapProviderCode(now.getString("wx"), "MyWeather2.com"), c.condition);
        assertFalse(c.condition.isEmpty());
        assertEquals(now.getString("h"), c.humidity);
        assertEquals(now.getString("ws") + " mph " + now.getString("wd"), c.wind);
        assertEquals(now.getString("ap") + " in", c.pressure);
        assertEquals(now.getString("v"), c.visibility);
        // Unlike Foreca, dewPoint is the bare dw value, with nothing packed after it.
        assertEquals(now.getString("dw"), c.dewPoint);
        assertEquals(now.getString("uv"), c.uvIndex);
        // The current sun times carry the device's date, which setUp made UTC, not Chicago's date;
        // near UTC midnight the two differ.
        String deviceToday = LocalDate.now(ZoneOffset.UTC).toString();
        assertEquals(deviceToday + "T" + now.getString("sr"), c.sunrise);
        assertEquals(deviceToday + "T" + now.getString("ss"), c.sunset);

        // The answer starts with Chicago's today, so no day is dropped.
        JSONArray days = answer.getJSONObject("s").getJSONArray("ds");
        // Days come from the s object's ds array; the hours further down come from the f object's
        // ds array.
        assertEquals(7, info.dailyForecasts.size());
        for (int i = 0; i < 7; i++) {
            JSONObject a = days.getJSONObject(i);
            DailyForecast d = info.dailyForecasts.get(i);
            String[] dmy = a.getString("dt").split("/");
            // dt arrives as day/month/year and is reordered into an ISO date before comparing.
            String date = dmy[2] + "-" + dmy[1] + "-" + dmy[0];
            assertEquals(date, d.date);
            assertEquals(LocalDate.parse(date).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), d.dayName);
            assertEquals(a.getString("mxf"), d.highF);
            assertEquals(celsius(a.getString("mxf")), d.highC);
            assertEquals(a.getString("mnf"), d.lowF);
            assertEquals(a.getString("wx"), d.imageCode);
            assertFalse(d.condition.isEmpty());
            assertEquals(a.getString("ws") + " mph " + a.getString("wd"), d.windText);
            assertEquals(a.getString("h"), d.humidity);
            assertEquals(a.getString("ap") + " in", d.pressure);
            assertEquals(a.getString("uv"), d.uvIndex);
            assertEquals(date + "T" + a.getString("sr"), d.sunrise);
        }
        // Hours: 7 days of 8 three-hour slots; the slots of Chicago's today already past are dropped.
        int past = 0, pastOrNow = 0;
        // Counts the eight slot starts, 0 to 21 hours, in minutes: past counts those strictly
        // before the fetch began, pastOrNow those at or before it ended. At 10:30 both are 4 (0,
        // 3, 6, 9 h). At exactly 9:00 past is 3 and pastOrNow is 4, so the 9:00 slot may be either
        // kept or dropped.
        for (int h = 0; h < 24; h += 3) {
            if (h * 60 < first.getHour() * 60 + first.getMinute()) past++;
            if (h * 60 <= last.getHour() * 60 + last.getMinute()) pastOrNow++;
        }
        // 56 is the full 7 × 8 slots, so the shortfall is the number of slots dropped from today.
        int dropped = 56 - info.hourlyForecasts.size();
        assertTrue("dropped " + dropped, dropped >= past && dropped <= pastOrNow);
        // The last hour kept is slot 7 of the f object's seventh day; it lies days ahead, so the
        // cut cannot drop it.
        JSONArray lastDay = answer.getJSONObject("f").getJSONArray("ds").getJSONObject(6).getJSONArray("tfs");
        JSONObject slot = lastDay.getJSONObject(7);
        HourlyForecast h = info.hourlyForecasts.get(info.hourlyForecasts.size() - 1);
        // Its time is built from the seventh day's ISO date plus a fixed 21:00:00, the eighth
        // three-hour slot.
        assertEquals(info.dailyForecasts.get(6).date + "T21:00:00", h.time);
        assertEquals(slot.getString("f"), h.tempF);
        assertEquals(slot.getString("wx"), h.imageCode);
        assertFalse(h.condition.isEmpty());
        assertEquals(slot.getString("ap") + " in|" + slot.getString("uv"), h.pressure);
        assertEquals(slot.getString("ws") + " mph " + slot.getString("wd"), h.windText);
    }

    /** The first place fetched (no city saved yet) sets the app's units from its address. */
    @Test
    public void firstPlaceSetsTheUnits() {
        CityWeather paris = builtInCity("Paris"), chicago = builtInCity("Chicago");
        // The units are read from the app's default shared preferences, where the fetch writes
        // them.
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        assertNotNull(WeatherFetcher.fetchWeather(false, new Place(paris.latitude, paris.longitude), "Foreca", false, false));
        // Paris first: temp_unit "1", with kph, hPa, mm and km.
        assertEquals("1", settings.getString("temp_unit", null));
        assertEquals("kph", settings.getString("wind_unit", null));
        assertEquals("hPa", settings.getString("pressure_unit", null));
        assertEquals("mm", settings.getString("precip_unit", null));
        assertEquals("km", settings.getString("visibility_unit", null));

        // "Chicago, Illinois, United States": US units.
        DataSupport.provider("MyWeather2.com");
        // Nothing has set location_count yet, so this fetch also counts as first and switches
        // every unit to the US set.
        assertNotNull(WeatherFetcher.fetchWeather(false, new Place(chicago.latitude, chicago.longitude), "MyWeather2.com", false, false));
        assertEquals("0", settings.getString("temp_unit", null));
        assertEquals("mph", settings.getString("wind_unit", null));
        assertEquals("in", settings.getString("pressure_unit", null));
        assertEquals("in", settings.getString("precip_unit", null));
        assertEquals("mi", settings.getString("visibility_unit", null));

        // Once a city is saved the units stay as the user has them.
        Prefs.setPrefInt("location_count", 1);
        DataSupport.provider("Foreca");
        assertNotNull(WeatherFetcher.fetchWeather(false, new Place(paris.latitude, paris.longitude), "Foreca", false, false));
        // temp_unit stays "0" after a metric city, now that location_count is 1.
        assertEquals("0", settings.getString("temp_unit", null));
    }

    /** A non-200 answer gives no weather; a fetch the user asked for marks the start of an error window. */
    @Test
    public void nonOkAnswerGivesNoWeather() {
        // This place's latitude is not a number; every fetch of it below returns null.
        Place nowhere = new Place("north", "2.35");
        assertNull(WeatherFetcher.fetchWeather(true, nowhere, "Foreca", true, false));
        // With the first argument true, the failure leaves error_time unset, which reads back as
        // 0.
        assertEquals(0, Prefs.getInstance().getPrefLong("error_time"));

        long before = System.currentTimeMillis();
        assertNull(WeatherFetcher.fetchWeather(false, nowhere, "Foreca", true, false));
        long errorTime = Prefs.getInstance().getPrefLong("error_time");
        // With false, error_time is stamped with the current time, bounded by the readings taken
        // before and after the call.
        assertTrue(errorTime >= before && errorTime <= System.currentTimeMillis());
        // Within the retry interval the window's start stays.
        assertNull(WeatherFetcher.fetchWeather(false, nowhere, "Foreca", true, false));
        assertEquals(errorTime, Prefs.getInstance().getPrefLong("error_time"));

        DataSupport.provider("MyWeather2.com");
        assertNull(WeatherFetcher.fetchWeather(false, nowhere, "MyWeather2.com", true, false));
        // MyWeather2 failures record their time under error_time_p4, apart from Foreca's
        // error_time.
        assertTrue(Prefs.getInstance().getPrefLong("error_time_p4") >= before);
        // A provider the fetcher doesn't know gives nothing either.
        assertNull(WeatherFetcher.fetchWeather(false, new Place("48.87", "2.35"), "OpenWeatherMap", true, false));
    }

    /** Reads an answer as WeatherFetcher and TimeZoneFetcher do. */
    private static void parse(String xml, DefaultHandler handler) throws Exception {
        // Namespace-aware SAX with the handler as content handler; the answer string is read
        // through a StringReader, so nothing is fetched here.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Job: the time-zone look-up both parsers fall back on. The service is https, which the
     * stand-in refuses, so here the look-up ends in null and the parsers' fallback (below) runs;
     * the handler turns the service's answer (the stand-in's, over http) into hours.
     */
    @Test
    public void timeZoneLookUp() throws Exception {
        // A null place gives null.
        assertNull(TimeZoneFetcher.fetchTimeZone(null));
        Place kathmandu = new Place("27.7172", "85.3240");
        assertNull(TimeZoneFetcher.fetchTimeZone(kathmandu));

        TimeZoneXmlHandler handler = new TimeZoneXmlHandler();
        // The query passes the place's name and url as latitude and longitude, and the current
        // time in seconds (milliseconds / 1000).
        parse(NetworkUtils.performGetRequest("http://maps.googleapis.com/maps/api/timezone/xml?sensor=false&timestamp="
                + System.currentTimeMillis() / 1000 + "&location=" + kathmandu.name + "," + kathmandu.url), handler);
        // Offsets come out as float hours: 5 h 45 min is 5.75, with no DST shift.
        assertEquals(5.75f, handler.result.rawOffset, 0f);
        assertEquals(0f, handler.result.dstOffset, 0f);
    }

    /**
     * A Foreca answer whose tz has no usable offset: the handler asks the time-zone service
     * (https, which the stand-in refuses), and without an answer the city keeps no offsets, so
     * TimeZoneUtils gives the device's zone; the weather itself is all there.
     */
    @Test
    public void forecaAnswerWithoutUsableTimeZone() throws Exception {
        CityWeather tokyo = builtInCity("Tokyo");
        // Every tz attribute is rewritten to "+0900", a form without a colon, so the handler's own
        // offset parsing finds nothing it can use.
        String xml = NetworkUtils.performGetRequest(foreca(tokyo)).replaceAll(" tz=\"[^\"]*\"", " tz=\"+0900\"");
        Place place = new Place(tokyo.latitude, tokyo.longitude);
        WeatherXmlHandler handler = new WeatherXmlHandler(place, false);
        parse(xml, handler);

        CurrentConditions2 c = handler.weatherInfo.current;
        // The unusable offsets are left as empty strings, not as zero.
        assertEquals("", c.rawOffset);
        assertEquals("", c.dstOffset);
        // Empty offsets give the device zone, here UTC with a raw offset of 0, not Tokyo's nine
        // hours.
        assertEquals(TimeZone.getDefault().getRawOffset(), TimeZoneUtils.getTimeZone(c.rawOffset, c.dstOffset).getRawOffset());
        Map<String, String> day = elements(xml, "fcd").get(0);
        assertEquals(day.get("dt") + "T" + day.get("sr"), c.sunrise);
        assertEquals(elements(xml, "obs").get(0).get("t"), c.tempF);
        // Every day and hour is still parsed: 10 and 24, as in the full Foreca answer.
        assertEquals(10, handler.weatherInfo.dailyForecasts.size());
        assertEquals(24, handler.weatherInfo.hourlyForecasts.size());
        assertEquals("Tokyo", handler.location.summary);
    }

    /** A station's obs with only temperature and humidity: the latest element gives the rest. */
    @Test
    public void forecaLatestFillsWhatTheObsLacks() throws Exception {
        WeatherXmlHandler handler = new WeatherXmlHandler(new Place("59.91", "10.75"), false);
        // With no loc or fcd element, only obs and latest can feed the current fields.
        parse("<weather><obs t=\"50\" rh=\"60\"/><latest s=\"d000\" ws=\"5\" wn=\"N\" dp=\"40\" p=\"30.01\" v=\"10\" uv=\"2\"/></weather>", handler);
        CurrentConditions2 c = handler.weatherInfo.current;
        assertEquals("5 mph N", c.wind);
        // No forecast day follows, so dewPoint has no "|" part.
        assertEquals("40", c.dewPoint);
        assertEquals("30.01 in", c.pressure);
        assertEquals("10", c.visibility);
        assertEquals(WeatherIconMapper.mapProviderCode("d000", "Foreca"), c.condition);
        assertFalse(c.condition.isEmpty());
    }

    /** Newfoundland's tz, half an hour past a negative hour. */
    @Test
    public void forecaNegativeHalfHourZone() throws Exception {
        WeatherXmlHandler handler = new WeatherXmlHandler(new Place("47.56", "-52.71"), false);
        parse("<weather><loc name=\"St. John's\" country=\"Canada\" tz=\"-03:30\"/></weather>", handler);
        // The minutes take the hour's sign: -3 - 0.5 = -3.5, not -3 + 0.5 = -2.5.
        assertEquals("-3.5", handler.weatherInfo.current.rawOffset);
    }

    /**
     * A MyWeather2 answer without a usable tz (absent, or the provider's "-999"): no offsets and no
     * computed sun times, but every day and hour is kept, each with its temperature.
     */
    @Test
    public void myWeather2AnswerWithoutUsableTimeZone() throws Exception {
        DataSupport.provider("MyWeather2.com");
        CityWeather chicago = builtInCity("Chicago");
        String json = NetworkUtils.performGetRequest(myWeather2(chicago));
        for (String tz : new String[]{"", ",\"tz\":\"-999\""}) {
            // The pattern removes the tz pair with its leading comma when the replacement is
            // empty, or swaps in "-999".
            String answer = json.replaceAll(",\"tz\":\"[^\"]*\"", tz);
            WeatherInfo info = new ForecastParser(answer, new Place(chicago.latitude, chicago.longitude), false).parse();
            // Both forms leave rawOffset empty.
            assertEquals("", info.current.rawOffset);
            assertEquals(new JSONObject(json).getJSONObject("c").getString("f"), info.current.tempF);
            assertEquals(7, info.dailyForecasts.size());
            for (DailyForecast d : info.dailyForecasts) assertFalse(d.date, d.highF.isEmpty());
            // All 7 × 8 = 56 slots remain; unlike the full answer in myWeather2WeatherOfAPlace, no
            // slot of today is dropped as past.
            assertEquals(56, info.hourlyForecasts.size());
            for (HourlyForecast h : info.hourlyForecasts) assertFalse(h.time, h.tempF.isEmpty());
        }
    }
}
