package com.drabeto.weather;

import android.database.sqlite.SQLiteDatabase;

import com.drabeto.weather.controller.WeatherDatabase;
import com.drabeto.weather.controller.WeatherRepository;

import java.lang.reflect.Field;

import standin.WebServicesStandIn;

/**
 * Test support. web(): the web services' stand-in (stubs/server), started once per JVM and made
 * the app's HTTP proxy, so the app's own URLs reach it. freshStores(): the two city stores keep
 * their database in static fields, which outlive the application Robolectric makes per test; this
 * drops them so each test opens its own app's database.
 */
public final class StandIn {

    private static WebServicesStandIn server;

    public static synchronized WebServicesStandIn web() {
        if (server == null) {
            try {
                server = new WebServicesStandIn();
                int port = server.start();
                System.setProperty("http.proxyHost", "localhost");
                System.setProperty("http.proxyPort", String.valueOf(port));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static void freshStores() {
        drop(WeatherRepository.class, "sq", "so");
        drop(WeatherDatabase.class, "database", "dbHelper");
    }

    private static void drop(Class<?> store, String... fields) {
        try {
            for (String name : fields) {
                Field field = store.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(null);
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
