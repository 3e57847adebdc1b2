/*
 * Converts between place names and coordinates using Google's geocoding web service and Android's
 * Geocoder in a fixed order, and packs each result into a Place. A forward lookup through geocode
 * tries the platform Geocoder first and falls back to geocodeWeb. A reverse lookup through
 * reverseGeocode asks the web service first and falls back to reverseGeocodeNative. The web
 * methods reduce the JSON address components to a short region name and a full address, while the
 * native paths build a summary and a comma-joined description from Address lines. The is_geocoder
 * preference is written as each path starts, so it ends up naming the last path tried, and
 * showLocationMap instead hands reverse geocoding to a WebView page that reports back through a
 * JavaScript prompt.
 */
package com.drabeto.weather.controller;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.drabeto.weather.model.NetworkUtils;
import com.drabeto.weather.model.Place;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves geographic coordinates to street addresses and vice-versa.
 */
public final class AddressResolver {

    /**
     * Locale part of the Maps script URL, rebuilt on every showLocationMap call; it holds the
     * language value followed by its own &region= parameter.
     */
    private String localeParams = "";
    /**
     * WebView host for the map page; null until showLocationMap first runs, then replaced with a
     * new instance on each call.
     */
    private GeoLocator geoLocator = null;

    /**
     * Checks whether the types of the current address container hold the given type.
     *
     * @param jsonArray the JSON array elements.
     * @param type      the type to be found.
     */
    private static boolean hasType(JSONArray jsonArray, String type) {
        // Matching is case-insensitive and stops at the first hit; any exception while reading the
        // array, such as a null array, is swallowed and reported as no match.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getString(i).equalsIgnoreCase(type)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Geocoder. Decodes a place name into lat,lon with the Google web service.
     *
     * @param addressName the given place that you search for.
     * @return data object of type Place, or null if the lookup failed.
     */
    private Place geocodeWeb(String addressName) {
        // Each slot below ends up holding the long_name of the last address component whose types
        // matched it; an empty string means that level was absent from the response.
        String address = "";
        String region = "";
        String city = "";
        String subLocality = "";
        String localityLevel1 = "";
        String locality = "";
        String subAdministrativeArea = "";
        String administrativeArea = "";
        String state = "";
        String country = "";

        String finalAddress = "";
        String finalName;
        String lat = "";
        String lng = "";

        // The flag is cleared before the request, so it marks the web service as the path used
        // even when this lookup then fails.
        Prefs.getInstance();
        Prefs.setPrefBoolean("is_geocoder", false);

        try {
            // Spaces become '+' first and URLEncoder then percent-encodes that '+', so 'New York'
            // is sent as New%2BYork; if UTF-8 were unavailable an empty address would be sent.
            finalName = URLEncoder.encode(addressName.replace(" ", "+"), "utf-8");
        } catch (UnsupportedEncodingException ignored) {
            finalName = "";
        }
        // Language and region come from the default locale, e.g. en_US gives
        // language=en&region=US.
        String uri = "http://maps.googleapis.com/maps/api/geocode/json?address=" + finalName + "&sensor=false&language=" + Locale.getDefault().getLanguage() +
                "&region=" + Locale.getDefault().getCountry();
        // Chinese locales send the full tag instead, so zh_TW gives language=zh-TW&region=TW.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            uri = "http://maps.googleapis.com/maps/api/geocode/json?address=" + finalName + "&sensor=false&language=" + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() +
                    "&region=" + Locale.getDefault().getCountry();
        }


        String jsonString = NetworkUtils.performGetRequest(uri);
        // A missing body or a quota refusal ends the lookup with null, without trying the Android
        // geocoder again.
        if (jsonString == null || jsonString.toUpperCase(Locale.ENGLISH).contains("OVER_QUERY_LIMIT")) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(jsonString);

            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                // Only the first result is read; an empty results array throws JSONException,
                // which the catch below logs before the method returns null.
                JSONObject jsonObjectResult = jsonObject.getJSONArray("results").getJSONObject(0);
                JSONArray jsonAddressComponents = jsonObjectResult.getJSONArray("address_components");
                try {
                    // formatted_address is optional here; when it is absent the address is
                    // assembled from the components below.
                    finalAddress = jsonObjectResult.getString("formatted_address");
                } catch (Exception ignored) {
                }
                // Unlike formatted_address, a missing geometry.location throws and ends the lookup
                // with null.
                lng = jsonObjectResult.getJSONObject("geometry").getJSONObject("location").getString("lng");
                lat = jsonObjectResult.getJSONObject("geometry").getJSONObject("location").getString("lat");
                for (int i = 0; i < jsonAddressComponents.length(); i++) {
                    String str;
                    JSONObject jsonAddressContainer;
                    JSONArray jsonAddressContainerElements;
                    // A component lacking long_name or types is skipped rather than failing the
                    // whole lookup.
                    try {
                        // Fetch object from array using index.
                        jsonAddressContainer = jsonAddressComponents.getJSONObject(i);
                        // Fetch value from object.
                        str = jsonAddressContainer.getString("long_name");
                        jsonAddressContainerElements = jsonAddressContainer.getJSONArray("types");
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (str == null || str.equals("")) {
                        continue;
                    }
                    // The first component seeds region, but only if its name is non-empty;
                    // otherwise region stays empty and the fallback chain after the loop picks it.
                    if (i == 0) {
                        region = str;
                    }
                    // Checks run from finest to coarsest and each component fills one slot only,
                    // so a component typed both sublocality and sublocality_level_1 lands in
                    // subLocality.
                    if (hasType(jsonAddressContainerElements, "sublocality")) {
                        subLocality = str;
                    } else if (hasType(jsonAddressContainerElements, "sublocality_level_1")) {
                        localityLevel1 = str;
                    } else if (hasType(jsonAddressContainerElements, "locality")) {
                        locality = str;
                    } else if (hasType(jsonAddressContainerElements, "administrative_area_level_3")) {
                        subAdministrativeArea = str;
                    } else if (hasType(jsonAddressContainerElements, "administrative_area_level_2")) {
                        administrativeArea = str;
                    } else if (hasType(jsonAddressContainerElements, "administrative_area_level_1")) {
                        state = str;
                    } else if (hasType(jsonAddressContainerElements, "country")) {
                        country = str;
                    }
                }
                // Used only when component 0 gave no region: the finest non-empty level wins, e.g.
                // no sublocality but locality Springfield gives region Springfield.
                if (region.equals(null) || region.equals("")) {
                    if (!subLocality.equals(null) && !subLocality.equals("")) {
                        region = subLocality;
                    } else if (!localityLevel1.equals(null) && !localityLevel1.equals("")) {
                        region = localityLevel1;
                    } else if (!locality.equals(null) && !locality.equals("")) {
                        region = locality;
                    } else if (!subAdministrativeArea.equals(null) && !subAdministrativeArea.equals("")) {
                        region = subAdministrativeArea;
                    } else if (!administrativeArea.equals(null) && !administrativeArea.equals("")) {
                        region = administrativeArea;
                    } else if (!state.equals(null) && !state.equals("")) {
                        region = state;
                    } else if (!country.equals(null) && !country.equals("")) {
                        region = country;
                    } else {
                        region = "";
                    }
                }
                // The address is built finest to coarsest with ', ' after each part and the
                // country closes it with '.', e.g. locality Springfield, state Illinois, country
                // United States give 'Springfield, Illinois, United States.'; without a country
                // the trailing ', ' stays.
                if (!subLocality.equals(null) && !subLocality.equals("")) {
                    city = subLocality + ", ";
                }
                if (!localityLevel1.equals(null) && !localityLevel1.equals("")) {
                    city = city + localityLevel1 + ", ";
                }
                if (!locality.equals(null) && !locality.equals("")) {
                    city = city + locality + ", ";
                }
                if (!subAdministrativeArea.equals(null) && !subAdministrativeArea.equals("")) {
                    city = city + subAdministrativeArea + ", ";
                }
                if (!administrativeArea.equals(null) && !administrativeArea.equals("")) {
                    city = city + administrativeArea + ", ";
                }
                if (!state.equals(null) && !state.equals("")) {
                    city = city + state + ", ";
                }
                if (!country.equals(null) && !country.equals("")) {
                    address = city + country + ".";
                } else {
                    address = city;
                }

                // The service's own formatted_address, when present, replaces the assembled text,
                // which is only the fallback.
                if (!finalAddress.equals("")) {
                    city = finalAddress;
                } else {
                    city = address;
                }

                return new Place(lat, lng, region, city);
            } else {
                // A status other than OK (no match) ends the lookup. geocode has already tried the
                // Android geocoder before coming here, so calling it again would never end.
                return null;
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing required key ends here, and the method returns null.
            Log.e("JSONException", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Google Maps reverse Geocode.
     *
     * @param lat latitude.
     * @param lng longitude.
     * @return data object of type Place.
     */
    public static Place reverseGeocode(String lat, String lng) {
        // Parses the same response shape as geocodeWeb with three differences: each component is
        // classified by its first type only, region is seeded from component index 2, and every
        // failure falls through to reverseGeocodeNative instead of returning null.
        String googleGeocodeUrl;
        String address = "";
        String region = "";
        String city = "";
        String subLocality = "";
        String localityLevel1 = "";
        String locality = "";
        String subAdministrativeArea = "";
        String administrativeArea = "";
        String state = "";
        String country = "";
        String finalAddress = "";
        String finalName = "";

        Prefs.getInstance();
        Prefs.setPrefBoolean("is_geocoder", false);

        // lat and lng are spliced in unencoded, so they are expected as plain decimal strings such
        // as 48.85 and 2.35.
        googleGeocodeUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=false&language=" + Locale.getDefault().getLanguage() +
                "&region=" + Locale.getDefault().getCountry();
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            googleGeocodeUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=false&language=" + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() +
                    "&region=" + Locale.getDefault().getCountry();
        }

        String jsonString = NetworkUtils.performGetRequest(googleGeocodeUrl);
        // Unlike the forward lookup, a missing body or quota refusal hands the coordinates to the
        // Android geocoder.
        if (jsonString == null || jsonString.toUpperCase(Locale.ENGLISH).contains("OVER_QUERY_LIMIT")) {
            return reverseGeocodeNative(lat, lng);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(jsonString);
            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                // An empty results array throws JSONException here, which also leads to the native
                // fallback at the end.
                JSONObject jsonObjectResult = jsonObject.getJSONArray("results").getJSONObject(0);
                JSONArray jsonAddressComponents = jsonObjectResult.getJSONArray("address_components");
                try {
                    finalAddress = jsonObjectResult.getString("formatted_address");
                } catch (Exception ignored) {
                }
                for (int i = 0; i < jsonAddressComponents.length(); i++) {
                    String addressLongType;
                    String addressElements;
                    try {
                        // Fetch object from array using index.
                        JSONObject jsonAddressContainer = jsonAddressComponents.getJSONObject(i);
                        // Fetch value from object.
                        addressLongType = jsonAddressContainer.getString("long_name");
                        // Only types[0] classifies a component, so a component whose first type is
                        // not one of the names below fills no slot even if a later type would
                        // match.
                        addressElements = jsonAddressContainer.getJSONArray("types").getString(0);
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (addressLongType == null || addressLongType.equals("")) {
                        continue;
                    }
                    // Component index 2 gives a provisional region, set only when its name is
                    // non-empty; the chain after the loop overrides it whenever a finer level was
                    // found.
                    if (i == 2) {
                        region = addressLongType;
                    }
                    if (addressElements.equalsIgnoreCase("sublocality")) {
                        subLocality = addressLongType;
                    } else if (addressElements.equalsIgnoreCase("sublocality_level_1")) {
                        localityLevel1 = addressLongType;
                    } else if (addressElements.equalsIgnoreCase("locality")) {
                        locality = addressLongType;
                    } else if (addressElements.equalsIgnoreCase("administrative_area_level_3")) {
                        subAdministrativeArea = addressLongType;
                    } else if (addressElements.equalsIgnoreCase("administrative_area_level_2")) {
                        administrativeArea = addressLongType;
                    } else if (addressElements.equalsIgnoreCase("administrative_area_level_1")) {
                        state = addressLongType;
                    } else if (addressElements.equalsIgnoreCase("country")) {
                        country = addressLongType;
                    }
                }
                // Sublocality, level-1 sublocality, locality and level-3 area always override the
                // seed; level-2 area, state and country are used only when region is still empty,
                // e.g. with only state and country found, a non-empty seed is kept and an empty
                // one becomes the state.
                if (!subLocality.equals(null) && !subLocality.equals("")) {
                    region = subLocality;
                } else if (!localityLevel1.equals(null) && !localityLevel1.equals("")) {
                    region = localityLevel1;
                } else if (!locality.equals(null) && !locality.equals("")) {
                    region = locality;
                } else if (!subAdministrativeArea.equals(null) && !subAdministrativeArea.equals("")) {
                    region = subAdministrativeArea;
                } else if (region.equals(null) || region.equals("")) {
                    if (!administrativeArea.equals(null) && !administrativeArea.equals("")) {
                        region = administrativeArea;
                    } else if (!state.equals(null) && !state.equals("")) {
                        region = state;
                    } else if (!country.equals(null) && !country.equals("")) {
                        region = country;
                    } else {
                        region = "";
                    }
                }
                if (!subLocality.equals(null) && !subLocality.equals("")) {
                    city = subLocality + ", ";
                }
                if (!localityLevel1.equals(null) && !localityLevel1.equals("")) {
                    city = city + localityLevel1 + ", ";
                }
                if (!locality.equals(null) && !locality.equals("")) {
                    city = city + locality + ", ";
                }
                if (!subAdministrativeArea.equals(null) && !subAdministrativeArea.equals("")) {
                    city = city + subAdministrativeArea + ", ";
                }
                if (!administrativeArea.equals(null) && !administrativeArea.equals("")) {
                    city = city + administrativeArea + ", ";
                }
                if (!state.equals(null) && !state.equals("")) {
                    city = city + state + ", ";
                }
                if (!country.equals(null) && !country.equals("")) {
                    address = city + country + ".";
                } else {
                    address = city;
                }

                if (!finalAddress.equals("")) {
                    city = finalAddress;
                } else {
                    city = address;
                }

                // finalName only carries region into the log line and the returned Place.
                finalName = region;
                Log.i("Service Geocoder", "OK: " + finalName);
                return new Place(lat, lng, finalName, city);
            } else {
                // Any non-OK status, such as ZERO_RESULTS, sends the coordinates to the Android
                // geocoder.
                return reverseGeocodeNative(lat, lng);
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage(), e);
        }
        // Reached only after a JSONException, so malformed responses also fall back to the native
        // lookup.
        return reverseGeocodeNative(lat, lng);
    }

    /**
     * Reverse geocoder. Decode a lat,lon into an address
     * by using android api. This method is called internally if the web lookup fails.
     *
     * @param lat device coordinates.
     * @param lng device coordinates.
     * @return data object of type Place.
     */
    private static Place reverseGeocodeNative(String lat, String lng) {
        // Starts from a Place that already holds the coordinates, latitude in name and longitude
        // in url, so every early return still carries them; summary and description are added only
        // once an address is decoded.
        String finalAddress = "";
        Place userLocation = new Place();
        userLocation.name = lat;
        userLocation.url = lng;

        List<Address> addresses;
        Geocoder geocoder;
        try {
            // Without a platform geocoder service the coordinates-only Place is returned and
            // is_geocoder keeps the false value set by reverseGeocode.
            if (!Geocoder.isPresent()) { // no geocoder service
                return userLocation;
            }
            Prefs.getInstance();
            // Set only once the platform geocoder is about to be used.
            Prefs.setPrefBoolean("is_geocoder", true);
            geocoder = new Geocoder(AppRef.getAppContext(), Locale.getDefault());
        } catch (Exception e) {
            Log.e("GeoException", e.getMessage(), e);
            return userLocation;
        }
        // the lookup is tried up to three times
        try {
            // Each catch accepts any exception, so an I/O failure and an unparsable coordinate are
            // retried alike; after the third failure the coordinates-only Place is returned.
            addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
        } catch (Exception e) {
            try {
                addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
            } catch (Exception ignored) {
                try {
                    addresses = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
                } catch (Exception lastError) {
                    return userLocation;
                }
            }
        }
        // An empty address list, or a blank address line whose charAt(0) throws, lands in the
        // catch below and returns the Place with whatever fields were already set.
        try {
            boolean withStreet = false;
            String firstLine = "";
            String secondLine = "";
            // Walks every line of the first Address, picking a provisional summary and joining the
            // lines into the description.
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                if (i == 0) {
                    if (!Character.isDigit(addresses.get(0).getAddressLine(i).trim().charAt(0))) {
                        firstLine = addresses.get(0).getAddressLine(i);
                        withStreet = false;
                    } else {
                        withStreet = true;
                    }
                }
                // secondLine is kept only when it does not itself start with a digit.
                if (i == 1 && !Character.isDigit(addresses.get(0).getAddressLine(i).trim().charAt(0))) {
                    secondLine = addresses.get(0).getAddressLine(i);
                }
                // a first line starting with a digit holds the street, so long addresses take the second line
                if (addresses.get(0).getMaxAddressLineIndex() > 3 && withStreet) {
                    userLocation.summary = secondLine;
                } else {
                    // This branch also covers short addresses with a street first, where firstLine
                    // is empty, e.g. lines '12 Main St' and 'Springfield' leave summary empty
                    // until the area checks below.
                    userLocation.summary = firstLine;
                }

                Log.i("Geocoder", "OK: " + userLocation.summary);
                // Lines are joined with ', ' and the last gets '.', e.g. 'Main St 12' and
                // 'Springfield' give 'Main St 12, Springfield.'.
                finalAddress = finalAddress + addresses.get(0).getAddressLine(i);
                if (i < addresses.get(0).getMaxAddressLineIndex()) {
                    finalAddress = finalAddress + ", ";
                } else {
                    finalAddress = finalAddress + ".";
                }
            }
            // Structured fields override the line-based summary: sub-locality, locality and
            // sub-admin area always win, while admin area and country only fill a summary that is
            // still empty.
            if (addresses.get(0).getSubLocality() != null && !addresses.get(0).getSubLocality().equals("")) {
                userLocation.summary = addresses.get(0).getSubLocality();
            } else if (addresses.get(0).getLocality() != null && !addresses.get(0).getLocality().equals("")) {
                userLocation.summary = addresses.get(0).getLocality();
            } else if (addresses.get(0).getSubAdminArea() != null && !addresses.get(0).getSubAdminArea().equals("")) {
                userLocation.summary = addresses.get(0).getSubAdminArea();
            } else if (addresses.get(0).getAdminArea() != null && !addresses.get(0).getAdminArea().equals("") && userLocation.summary.equals("")) {
                userLocation.summary = addresses.get(0).getAdminArea();
            } else if (addresses.get(0).getCountryName() != null && !addresses.get(0).getCountryName().equals("") && userLocation.summary.equals("")) {
                userLocation.summary = addresses.get(0).getCountryName();
            }
            userLocation.description = finalAddress;
            return userLocation;
        } catch (Exception e) {
            Log.e("GeoException", e.getMessage(), e);
        }
        return userLocation;
    }

    /**
     * Geocoder. Decode a place name into lat,lon with the android api,
     * falling back to the web service.
     *
     * @param addressName the given place that you search for.
     * @return data object of type Place.
     */
    public final Place geocode(String addressName) {
        // The platform geocoder is tried first; an absent service, an empty result list, a blank
        // address line or any other exception sends the name to geocodeWeb, which may return null.
        try {
            if (!Geocoder.isPresent()) {
                return geocodeWeb(addressName);
            }
            Prefs.getInstance();
            // Set to true here; the web fallback resets it to false, so after a fallback the flag
            // names the web path.
            Prefs.setPrefBoolean("is_geocoder", true);
            Geocoder geocoder = new Geocoder(AppRef.getAppContext(), Locale.getDefault());
            // Only the best match is requested; get(0) below throws on an empty list, which the
            // catch turns into the web fallback.
            List<Address> addresses = geocoder.getFromLocationName(addressName, 1);
            Place place = new Place();
            // Coordinates are stored as strings in name and url, the same layout
            // reverseGeocodeNative uses.
            place.name = String.valueOf(addresses.get(0).getLatitude());
            place.url = String.valueOf(addresses.get(0).getLongitude());

            String finalAddress = "";
            boolean withStreet = false;
            String firstLine = "";
            String secondLine = "";
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                if (i == 0) {
                    if (!Character.isDigit(addresses.get(0).getAddressLine(i).trim().charAt(0))) {
                        firstLine = addresses.get(0).getAddressLine(i);
                        withStreet = false;
                    } else {
                        withStreet = true;
                    }
                }
                if (i == 1 && !Character.isDigit(addresses.get(0).getAddressLine(i).trim().charAt(0))) {
                    secondLine = addresses.get(0).getAddressLine(i);
                }
                // a first line starting with a digit holds the street, so long addresses take the second line
                if (addresses.get(0).getMaxAddressLineIndex() > 3 && withStreet) {
                    place.summary = secondLine;
                } else {
                    place.summary = firstLine;
                }

                finalAddress = finalAddress + addresses.get(0).getAddressLine(i);
                if (i < addresses.get(0).getMaxAddressLineIndex()) {
                    finalAddress = finalAddress + ", ";
                } else {
                    finalAddress = finalAddress + ".";
                }
            }

            // As in the reverse path, finer structured fields always replace the line-based
            // summary, and admin area or country only fill an empty one.
            if (addresses.get(0).getSubLocality() != null && !addresses.get(0).getSubLocality().equals("")) {
                place.summary = addresses.get(0).getSubLocality();
            } else if (addresses.get(0).getLocality() != null && !addresses.get(0).getLocality().equals("")) {
                place.summary = addresses.get(0).getLocality();
            } else if (addresses.get(0).getSubAdminArea() != null && !addresses.get(0).getSubAdminArea().equals("")) {
                place.summary = addresses.get(0).getSubAdminArea();
            } else if (addresses.get(0).getAdminArea() != null && !addresses.get(0).getAdminArea().equals("") && place.summary.equals("")) {
                place.summary = addresses.get(0).getAdminArea();
            } else if (addresses.get(0).getCountryName() != null && !addresses.get(0).getCountryName().equals("") && place.summary.equals("")) {
                place.summary = addresses.get(0).getCountryName();
            }
            place.description = finalAddress;
            return place;
        } catch (Exception e) {
            Log.e("GeoException", e.getMessage(), e);
            // The web fallback also runs after a partial decode, discarding the Place built so
            // far.
            return geocodeWeb(addressName);
        }
    }

    /**
     * Reverse geocodes a location with the Google Maps JavaScript API in a WebView;
     * the page hands the result back through a prompt.
     *
     * @param lat latitude.
     * @param lng longitude.
     */
    public final void showLocationMap(String lat, String lng) {
        // Marks the web path like the other Google lookups; the answer arrives asynchronously,
        // after this method has already returned.
        Prefs.getInstance();
        Prefs.setPrefBoolean("is_geocoder", false);

        // This ends in "&region=...", so it fills both the language and region parameters of the
        // script URL below.
        localeParams = Locale.getDefault().getLanguage() + "&region=" + Locale.getDefault().getCountry();
        // Chinese locales again use the full tag, e.g. zh_TW gives zh-TW&region=TW.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            localeParams = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() +
                    "&region=" + Locale.getDefault().getCountry();
        }

        // A new GeoLocator is created per call, replacing any earlier one held in geoLocator.
        geoLocator = new GeoLocator(AppRef.getAppContext());

        // The page loads the Maps JavaScript API with the locale parameters, geocodes the
        // spliced-in coordinates and always calls prompt('geolocation', ...) with a JSON message
        // whose method is getlocation, whose loc is the results array or an empty string, and
        // whose state is the status; lat and lng must be numeric text for the script to parse.
        String data = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><script src='https://maps.googleapis.com/maps/api/js?signed_in=true&language=" +
                localeParams + "'></script><script>var geocoder = new google.maps.Geocoder;var latlng = {lat: " + lat + ", lng: " + lng + "};" +
                "geocoder.geocode({'location': latlng}, function(results, status) {if (status === google.maps.GeocoderStatus.OK) {if (results[0]) {var message = { method: 'getlocation', loc: results, state: status };prompt('geolocation', JSON.stringify(message));} else {var message = { method: 'getlocation', loc: '', state: status };prompt('geolocation', JSON.stringify(message));}} else {var message = { method: 'getlocation', loc: '', state: status };prompt('geolocation', JSON.stringify(message));}});</script></body></html>";
        // Rendering the page starts the script and its asynchronous geocode, so the result only
        // reaches the app through whatever receives the page's prompt call.
        geoLocator.webView.loadData(data, "text/html", "utf-8");
    }

}
