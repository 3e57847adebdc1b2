package com.drabeto.weather;

import android.database.sqlite.SQLiteDatabase;

import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.controller.WeatherRepository;

import java.lang.reflect.Field;

import standin.WebServicesStandIn;

/**
 * Test support. web(): the web services' stand-in (stubs/server), started once per JVM and made
 * the app's proxy for http and https alike, so the app's own URLs reach it (it offers no TLS and
 * refuses the tunnel, so the https time-zone service fails the same way on every machine).
 * freshStores(): the two city stores keep their database in static fields, which outlive the
 * application Robolectric makes per test; this drops them so each test opens its own app's
 * database, and counts the saved cities again (AppRef's start counted the previous test's).
 */
public final class StandIn {

    /**
     * Null until the first web() call and never reset, so the server and its port outlive every
     * test class in the JVM.
     */
    private static WebServicesStandIn server;

    /**
     * Synchronized so two callers cannot start two servers and leave the proxy port pointing at
     * only one of them.
     */
    public static synchronized WebServicesStandIn web() {
        if (server == null) {
            try {
                server = new WebServicesStandIn();
                // start() returns the listening port, which all four proxy properties then use.
                int port = server.start();
                System.setProperty("http.proxyHost", "localhost");
                System.setProperty("http.proxyPort", String.valueOf(port));
                System.setProperty("https.proxyHost", "localhost");
                System.setProperty("https.proxyPort", String.valueOf(port));
            } catch (java.io.IOException e) {
                // Wrapped as unchecked so callers in setUp methods need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static void freshStores() {
        // Both stores are dropped before the new repository is made, so it cannot reuse the
        // previous test's handle.
        drop(WeatherRepository.class, "database", "dbHelper");
        drop(WeatherDatabase.class, "database", "dbHelper");
        new WeatherRepository();
    }

    /**
     * field.get(null) requires each named field to be static; a missing name throws and is
     * rethrown unchecked.
     */
    private static void drop(Class<?> store, String... fields) {
        try {
            for (String name : fields) {
                Field field = store.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(null);
                // False for null, so a store that was already dropped is skipped; non-database
                // values such as the helper are only nulled.
                if (value instanceof SQLiteDatabase) {
                    ((SQLiteDatabase) value).close();
                }
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
