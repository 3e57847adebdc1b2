/*
 * Runs AddressResolver's forward and reverse lookups after StandIn.web() is set up and
 * Robolectric's Geocoder is reported absent. It then checks the Place each lookup returns and the
 * is_geocoder preference it leaves behind.
 */
package com.drabeto.weather.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.drabeto.weather.StandIn;
import com.drabeto.weather.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowGeocoder;


/**
 * A place name to coordinates and a position to a place, through the web service.
 * Forward lookups run without a device Geocoder (the code's own "no Geocoder service" branch):
 * Robolectric leaves Geocoder.getFromLocationName unshadowed on SDK 35, where it waits 15 s for a
 * service that never answers before the code falls back to the same web lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class DataGeocodeTest {

    @Before
    public void setUp() {
        StandIn.web();
        ShadowGeocoder.setIsPresent(false);
    }

    /**
     * Place keeps the latitude in name and the longitude in url; summary holds the short name and
     * description holds the full address.
     */
    private static void assertPlace(String lat, String lon, String name, String address, Place p) {
        assertEquals(lat, p.name);
        assertEquals(lon, p.url);
        assertEquals(name, p.summary);
        assertEquals(address, p.description);
    }

    /** Job: a name typed in the add-city dialog, found by the web service (spaces and all). */
    @Test
    public void geocodeAPlaceName() {
        // Starting from true shows that the web lookup is what resets is_geocoder to false.
        Prefs.setPrefBoolean("is_geocoder", true);
        assertPlace("40.7142", "-74.0064", "New York", "New York, New York, USA", new AddressResolver().geocode("New York"));
        assertFalse(Prefs.getPrefBoolean("is_geocoder", false));
    }

    /** Job: the device's position named by the web service; the position itself is kept. */
    @Test
    public void reverseGeocodeAPosition() {
        assertPlace("48.85", "2.30", "Paris", "Paris, Ile-de-France, France", AddressResolver.reverseGeocode("48.85", "2.30"));
        assertFalse(Prefs.getPrefBoolean("is_geocoder", false));
    }

    /**
     * No match: a name the service doesn't know gives null (once it looped between the web and
     * the device lookups without end); a position it can't name goes to the device's Geocoder,
     * and without an answer from it (Robolectric's has none) the place is just the position.
     */
    @Test
    public void noMatch() {
        assertNull(new AddressResolver().geocode("Atlantis"));

        // From here on Geocoder.isPresent() is true, so a position the service can't name reaches
        // the device branch, which leaves is_geocoder true.
        ShadowGeocoder.setIsPresent(true);
        // The position's text is kept as it was typed, and both names stay empty.
        assertPlace("38.0", "-30.0", "", "", AddressResolver.reverseGeocode("38.0", "-30.0"));
        assertTrue(Prefs.getPrefBoolean("is_geocoder", false));
    }
}
