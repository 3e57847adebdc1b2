package com.weather.clock.widget;

import android.app.Application;

/**
 * The application base class that AppRef extends.
 */
public class BaseWeaCApp extends Application {
}
