/*
 * Helpers the controller-area tests share. They write the chosen weather provider into the default
 * preferences and find a built-in city by name. They run a step between two identical GET
 * responses from one URL, pull the attributes of self-closing XML elements out of a response, and
 * compare two model objects field by field. The helpers hold no state: each reads or writes only
 * its arguments and the application's preferences.
 */
package com.drabeto.weather.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.NetworkUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the data area's tests. */
final class DataSupport {

    /** The provider as the settings screen stores it ("Foreca" or "MyWeather2.com"). */
    static void provider(String name) {
        // commit() writes synchronously, so the provider is in place before the caller's next step
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("weather_provider", name).commit();
    }

    static CityWeather builtInCity(String name) {
        // The first exact, case-sensitive match wins; an unknown name fails the test instead of
        // returning null.
        for (CityWeather city : CityList.getCities()) if (city.name.equals(name)) return city;
        throw new AssertionError("no built-in city " + name);
    }

    /**
     * Lets a step throw checked exceptions, which around passes on unwrapped.
     */
    interface Step<T> { T run() throws Exception; }

    /**
     * Runs the step between two requests for the stand-in's answer at url and returns both: the
     * answer the step's own request got (the stand-in's answers follow the clock's minute, so the
     * two must agree; else it runs again).
     */
    static <T> T around(String url, String[] answer, Step<T> step) throws Exception {
        // Up to five tries. A null first response counts as a miss, so a failed request never
        // passes as the answer. The agreed response comes back through answer[0], and the step's
        // value is the return.
        for (int i = 0; i < 5; i++) {
            String before = NetworkUtils.performGetRequest(url);
            T result = step.run();
            String after = NetworkUtils.performGetRequest(url);
            if (before != null && before.equals(after)) {
                answer[0] = before;
                return result;
            }
        }
        throw new AssertionError("the stand-in's answer kept changing");
    }

    /** The attributes of every element named tag in an XML answer, in order. */
    static List<Map<String, String>> elements(String xml, String tag) {
        List<Map<String, String>> found = new ArrayList<>();
        // Only self-closing elements match. For <day date="1" hi="5"/> the map is {date=1, hi=5},
        // in source order, and a repeated attribute name keeps its last value.
        Matcher element = Pattern.compile("<" + tag + " ([^>]*)/>").matcher(xml);
        while (element.find()) {
            Map<String, String> attributes = new LinkedHashMap<>();
            Matcher a = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(element.group(1));
            while (a.find()) attributes.put(a.group(1), a.group(2));
            found.add(attributes);
        }
        return found;
    }

    /** Asserts that two model objects agree in every public field but the ones named. */
    static void sameFields(String what, Object expected, Object actual, String... except) {
        try {
            // getFields covers public fields, inherited ones included; statics are skipped, values
            // are compared with equals, and a failure names the field as what.name.
            for (Field f : expected.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Arrays.asList(except).contains(f.getName())) continue;
                assertEquals(what + "." + f.getName(), f.get(expected), f.get(actual));
            }
        } catch (IllegalAccessException e) {
            fail(e.toString());
        }
    }
}
