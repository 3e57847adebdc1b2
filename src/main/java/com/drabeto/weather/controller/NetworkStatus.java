/*
 * Works out whether the device may fetch weather data now, as a localized hint string for the
 * user. getNetworkHint (manual updates) and getNetworkHintAuto (automatic updates) run the same
 * checks in the same order: is there an active network, then the Wi-Fi-only preference, then the
 * roaming preference. Both return null when nothing blocks the update. Both also replace the
 * shared static Prefs.prefs with the default SharedPreferences before reading it.
 * getActiveConnectionType classifies the link as mobile or Wi-Fi, and isWeatherServerReachable
 * tests DNS resolution of a host picked from the configured weather provider.
 */
package com.drabeto.weather.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bean.leap.weather.live.R;

import java.net.InetAddress;

public final class NetworkStatus {

    /**
     * Set only by the constructor from the Prefs singleton; the static methods go through Prefs
     * statically and never read this field.
     */
    private Prefs config;


    public NetworkStatus() {
        if (config == null) {
            config = Prefs.getInstance();
        }
    }


    public enum ConnectionType {
        CONNECTED_WIFI,
        CONNECTED_OPERATOR
    }

    /**
     * Get the network hint
     */
    public static String getNetworkHint() {
        // Null means nothing blocks the update; an exception anywhere in the checks is swallowed
        // and also yields null.
        String result = null;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) AppRef.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!hasActiveNetwork(connMgr)) {
                result = AppRef.getAppContext().getString(R.string.strNoInternet);
            } else {
                // May be null when no mobile or Wi-Fi network is connected or connecting; null
                // never equals CONNECTED_OPERATOR, so neither the Wi-Fi nor the roaming hint is
                // produced then.
                ConnectionType activeConnection = getActiveConnectionType();
                Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
                boolean only_wifi_updates = Prefs.prefs.getBoolean("wifi_only_updates", false);
                // The Wi-Fi check runs first. For example, with wifi_only_updates true on a mobile
                // link, the Wi-Fi hint is returned and roaming is never checked.
                if (only_wifi_updates && activeConnection == ConnectionType.CONNECTED_OPERATOR) {
                    result = AppRef.getAppContext().getString(R.string.strWifiHint);
                } else if (isRoaming(connMgr)) {
                    Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
                    // Roaming updates default to allowed, so the roaming hint appears only when
                    // the user turned them off and the link is mobile.
                    boolean allow_roaming_updates = Prefs.prefs.getBoolean("roaming_updates", true);
                    if (!allow_roaming_updates && activeConnection == ConnectionType.CONNECTED_OPERATOR) {
                        result = AppRef.getAppContext().getString(R.string.strRoamingHint);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Is device roaming ?
     */
    private static boolean isRoaming(ConnectivityManager connMgr) {
        try {
            // Unlike getActiveConnectionType, this looks only at the active network, not at every
            // network.
            NetworkInfo ni = connMgr.getActiveNetworkInfo();
            return ni != null && ni.isRoaming();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Get the network hint for automatic updates
     */
    public static String getNetworkHintAuto() {
        // Same flow as getNetworkHint, but it reads the "_auto" preference keys, so manual and
        // automatic updates can be restricted separately.
        String result = null;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) AppRef.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!hasActiveNetwork(connMgr)) {
                result = AppRef.getAppContext().getString(R.string.strNoInternet);
            } else {
                ConnectionType activeConnection = getActiveConnectionType();
                Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
                boolean only_wifi_updates_auto = Prefs.prefs.getBoolean("wifi_only_updates_auto", false);
                if (only_wifi_updates_auto && activeConnection == ConnectionType.CONNECTED_OPERATOR) {
                    result = AppRef.getAppContext().getString(R.string.strWifiHint);
                } else if (isRoaming(connMgr)) {
                    Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
                    boolean allow_roaming_updates_auto = Prefs.prefs.getBoolean("roaming_updates_auto", true);
                    if (!allow_roaming_updates_auto && activeConnection == ConnectionType.CONNECTED_OPERATOR) {
                        result = AppRef.getAppContext().getString(R.string.strRoamingHint);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }


    /**
     * Checks if there is an active network.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasActiveNetwork(ConnectivityManager cm) {
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only tests that an active NetworkInfo exists, not that it is fully connected.
            return activeNetwork != null;
        } catch (Exception e) {
            Log.e("isInternetOn", "", e);
            return false;
        }
    }

    /**
     * Get the connection type
     */
    @SuppressWarnings("deprecation")
    public static ConnectionType getActiveConnectionType() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) AppRef.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Scans every network and returns on the first one that is connected or connecting.
            // When both mobile and Wi-Fi qualify, their order in this array decides the result.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info)
                    if (anInfo != null) {
                        if (anInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (anInfo.isConnectedOrConnecting()) {
                                return ConnectionType.CONNECTED_OPERATOR;
                            }
                        } else if (anInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                                anInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                            if (anInfo.isConnectedOrConnecting()) {
                                return ConnectionType.CONNECTED_WIFI;
                            }
                        }
                    }
            }
        } catch (Exception ignored) {
        }
        // Reached when no mobile, Wi-Fi or WiMAX network is up, or when any call above threw.
        return null;
    }


    /**
     * Check if the Weatherserver is reachable ...
     */
    public static boolean isWeatherServerReachable() {
        try {
            String ipAddresss = "google.com";
            // Provider names are compared exactly; any other provider keeps the default host.
            if (Prefs.getWeatherProvider().equals("MyWeather2.com")) {
                ipAddresss = "myweather2.com";
            } else if (Prefs.getWeatherProvider().equals("Froeca")) {
                ipAddresss = "foreca.com";
            }
            try {
                // getByName does a blocking DNS lookup and opens no connection to the server. An
                // unknown host or any other failure is logged and gives false.
                InetAddress ipAddr = InetAddress.getByName(ipAddresss);
                return ipAddr != null && !ipAddr.equals("");
            } catch (Exception e) {
                Log.e("ipAddr1", "", e);
                return false;
            }
        } catch (Exception e) {
            Log.e("ipAddr2", "", e);
            return false;
        }
    }


}
