/*
 * Produces a context whose resources resolve in a chosen locale. It sets the JVM default locale
 * and copies the current configuration with that locale. It then wraps either a new configuration
 * context or the original context with its resources updated in place.
 */
package com.drabeto.weather.controller;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Wraps a context so that its resources use the given locale. Screens pass the result to
 * attachBaseContext, so they show the app language chosen in the settings.
 */
public final class ContextLocaleWrapper extends ContextWrapper {

	public ContextLocaleWrapper(Context base) {
		super(base);
	}

	public static ContextWrapper wrap(Context context, Locale locale) {
		// This also changes every later Locale.getDefault() call in the process, such as the ones
		// TimeFormatter's patterns rely on.
		Locale.setDefault(locale);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		// createConfigurationContext exists from API 17; older versions change the shared
		// Resources configuration instead.
		if (Build.VERSION.SDK_INT >= 17) {
			config.setLocale(locale);
			context = context.createConfigurationContext(config);
		} else {
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		return new ContextLocaleWrapper(context);
	}
}
