/*
 * Draws a home-screen widget that combines a clock, the date, current weather for one stored
 * location, battery and alarm indicators, and up to two calendar events from the next seven days.
 * onUpdate and every action handled in onReceive lead to updateWidget. It styles one RemoteViews
 * template from preferences, then clones it for each widget id, fills in that id's location, time,
 * weather and event data plus its click intents, and pushes the result through AppWidgetManager.
 * The static showProgress flag links a forced refresh to later redraws. The locationIndex field is
 * shared by the rotate and refresh handlers and the per-widget loop. Bitmaps drawn during a pass
 * are kept in fields and recycled once every id has been pushed.
 */
package com.drabeto.weather.view;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.TimeRange;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.BitmapUtils;
import com.drabeto.weather.controller.CalendarReader;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.ResourceLookup;
import com.drabeto.weather.controller.TimeFormatter;
import com.drabeto.weather.controller.TimeZoneUtils;
import com.drabeto.weather.controller.WeatherFormatter;
import com.drabeto.weather.controller.WeatherIconMapper;
import com.drabeto.weather.controller.WeatherMath;
import com.drabeto.weather.controller.WeatherRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handled actions are the framework update, time-changed and user-present broadcasts, plus the
 * wake-up, rotate-city and forced-update actions named in AppUtils. The last two are also sent by
 * this widget's own click targets.
 */
public class WidgetWeather5x3Cal extends AppWidgetProvider {
	/**
	 * Daily forecasts for the location being drawn, refetched for each widget id. Only the first
	 * entry is read, for the high/low line.
	 */
	private List<com.drabeto.weather.model.DailyForecast> forecasts;
	/**
	 * Location chosen by locationIndex for the widget id currently in the loop. It is reassigned
	 * for each id.
	 */
	private com.drabeto.weather.model.CityWeather location;
	/**
	 * Static, so every instance of this provider in the process sees the same value. When true,
	 * the progress bar replaces the refresh icon, and further forced-update broadcasts return
	 * early. It is set true when a forced refresh starts and cleared only by an update intent
	 * whose showProgress extra is 1.
	 */
	private static boolean showProgress;
	/**
	 * Per-widget records and stored locations are read through this repository. It is created
	 * lazily in initHelpers.
	 */
	private WeatherRepository widgetStore;
	private Prefs settings;
	/**
	 * Created in initHelpers on the thread that calls it, which for a receiver is the main thread.
	 * Redraw work posted from onReceive therefore runs after onReceive returns.
	 */
	private Handler handler;
	/**
	 * Holds the styled template while shared settings are applied, then each widget id's clone
	 * during the loop. The last clone stays here after updateWidget returns.
	 */
	private RemoteViews remoteViews = null;
	/**
	 * Index into the stored locations. The loop sets it from each widget's record, the rotate
	 * handler advances it, the forced-update handler takes it from an intent extra, and it becomes
	 * -1 when no locations exist. Its value is then passed to MainActivity and the refresh
	 * broadcast.
	 */
	private int locationIndex = 0;
	private WeatherIconMapper weatherHelper;
	private ResourceLookup conditionHelper;
	/**
	 * Held in fields so recycleBitmaps can release them at the end of updateWidget. The location,
	 * alarm, battery and refresh icons are drawn once per call before the loop; the clock, am/pm
	 * and date images are drawn once per widget id.
	 */
	private Bitmap clockBitmap, dateBitmap, ampmBitmap, batteryBitmap, alarmBitmap, myLocBitmap, refreshBitmap;

	/**
	 * Builds and pushes views for every id in appWidgetIds. Settings that do not depend on the
	 * widget id go into a template first; then each id gets a clone filled with its own data. When
	 * isVisible is true, the progress bar shows in place of the refresh icon. Exceptions in the
	 * per-id blocks are swallowed, so a failure leaves that id with whatever was set before it,
	 * and the id is still pushed.
	 */
	@SuppressLint("NewApi")
	private void updateWidget(Context context, boolean isVisible,
			int[] appWidgetIds, AppWidgetManager appWidgetManager) {
		initHelpers();
		// Stays transparent unless text shadows are enabled. The same value colors every "_s" text
		// view and is the shadow color of the drawn clock and date bitmaps, so with shadows off
		// the "_s" copies are invisible.
		int shadowDarkColor = Color.TRANSPARENT;
		int wColor = Prefs.getTextColor();
		if (Prefs.shouldEnableTextShadow()) {
			shadowDarkColor = Prefs.getTextShadowColor();
		}
		// The fixed-height preference picks between two layouts. Both must define every view id
		// used below.
		if (Prefs.isFixedWidgetHeight()) {
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx3_cal_fixed);
		} else {
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_nx3_cal);
		}

		// widget_style 0 to 5 sets the background, the dividers, the separator lines and which
		// footer variant carries the update date and wind. Styles 1 and 4 use the "_bs" variant, a
		// footer background and the resource refresh icon; the other styles use "_f". Any other
		// value keeps the layout defaults. The preference toggles further down override several of
		// these visibilities.
		switch (Prefs.getPrefInt("widget_style")) {
		case 0:
			remoteViews.setInt(R.id.TopView, "setBackgroundResource", 0);
			remoteViews.setViewVisibility(R.id.divider, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_5, View.GONE);
			remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
			remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
			break;
		case 1:
			remoteViews.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s1);
			remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.divider2, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
			remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.mid_widget_background);
			remoteViews.setInt(R.id.w_footer, "setBackgroundResource",
					R.drawable.widget_footer);
			remoteViews.setImageViewResource(R.id.img_refresh,
					R.drawable.ic_action_refresh);
			break;
		case 2:
			remoteViews.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
			remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
			break;
		case 3:
			remoteViews.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			remoteViews.setViewVisibility(R.id.divider, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_5, View.GONE);
			remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
			remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
			break;
		case 4:
			remoteViews.setInt(R.id.TopView, "setBackgroundResource",
					R.drawable.widget_background_s2);
			remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_bs, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
			remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource",
					R.drawable.clock_bg_style_4);
			remoteViews.setInt(R.id.w_footer, "setBackgroundResource",
					R.drawable.widget_footer);
			remoteViews.setImageViewResource(R.id.img_refresh,
					R.drawable.ic_action_refresh);
			break;
		// Style 5 is the only style that paints TopView with a solid color from preferences
		// instead of a drawable resource.
		case 5:
			remoteViews.setViewVisibility(R.id.divider, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider2, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_2, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.sep_line_4, View.GONE);
			remoteViews.setViewVisibility(R.id.sep_line_5, View.GONE);
			remoteViews.setViewVisibility(R.id.w_update_date_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
			remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
			remoteViews.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
			remoteViews.setInt(R.id.w_footer, "setBackgroundResource", 0);
			remoteViews.setInt(R.id.TopView, "setBackgroundColor",
					Prefs.getWidgetBgColor());
			break;
		default:
			break;
		}
		// Colors go onto the template before cloning, so every widget id inherits them.
		applyPrimaryTextColor(remoteViews, wColor);
		applySecondaryTextColor(remoteViews, shadowDarkColor);

		// If either half of the stored clock app is empty, the first entry of
		// AppUtils.findClockApp() is stored, with column 1 as package and column 2 as class. A
		// non-null result must hold at least one row of three.
		if (Prefs.getPrefString("clock_package", "").equals("")
				|| Prefs.getPrefString("clock_class", "").equals("")) {
			String[][] clockAppDef = AppUtils.findClockApp();
			if (clockAppDef != null) {
				Prefs
						.setPrefString("clock_package", clockAppDef[0][1]);
				Prefs
						.setPrefString("clock_class", clockAppDef[0][2]);
			}
		}
		// Same fallback as for the clock app: if either stored calendar field is empty, the first
		// entry from AppUtils.findCalendarApp(), when non-null, supplies the package (column 1)
		// and class (column 2).
		if (Prefs.getPrefString("cal_package", "").equals("")
				|| Prefs.getPrefString("cal_class", "").equals("")) {
			String[][] calAppDef = AppUtils.findCalendarApp();
			if (calAppDef != null) {
				Prefs.setPrefString("cal_package",
						calAppDef[0][1]);
				Prefs.setPrefString("cal_class",
						calAppDef[0][2]);
			}
		}

		// Both launcher PendingIntents use request code 0 and no flags. They stay distinct because
		// intent matching compares the explicit component, and each intent names a different
		// stored package and class.
		PendingIntent clockDisIntent = PendingIntent.getActivity(
				context,
				0,
				new Intent(Intent.ACTION_MAIN).addCategory(
						Intent.CATEGORY_LAUNCHER)
						.setComponent(
								new ComponentName(Prefs.getPrefString(
										"clock_package", ""), Prefs.getPrefString(
										"clock_class", ""))), 0);
		PendingIntent calDisIntent = PendingIntent.getActivity(
				context,
				0,
				new Intent(Intent.ACTION_MAIN).addCategory(
						Intent.CATEGORY_LAUNCHER)
						.setComponent(
								new ComponentName(Prefs.getPrefString(
										"cal_package", ""), Prefs.getPrefString(
										"cal_class", ""))), 0);

		// The clock image, the am/pm image and the alarm text open the clock app. The date image
		// opens the calendar app.
		remoteViews.setOnClickPendingIntent(R.id.img_clock, clockDisIntent);
		remoteViews.setOnClickPendingIntent(R.id.img_ampm, clockDisIntent);
		remoteViews.setOnClickPendingIntent(R.id.w_alarm, clockDisIntent);
		remoteViews.setOnClickPendingIntent(R.id.img_date, calDisIntent);

                // Humidity, UV and pressure rows each follow their own show preference, for every
                // style.
                if (Prefs.shouldShowHumidity()) {
			remoteViews.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.w_humi_f, View.GONE);
		}
                if (Prefs.shouldShowUvi()) {
			remoteViews.setViewVisibility(R.id.w_uvi_f, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.w_uvi_f, View.GONE);
		}
                if (Prefs.shouldShowPressure()) {
			remoteViews.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.w_pressure_f, View.GONE);
		}
                // Showing the date picks the same footer variant as the style block ("_bs" for
                // styles 1 and 4, "_f" otherwise). In styles 1, 2 and 4 it also shows divider3.
                // The refresh area is shown only together with the date.
                if (Prefs.shouldShowDate()) {
			if (Prefs.getPrefInt("widget_style") == 1
					|| Prefs.getPrefInt("widget_style") == 4) {
				remoteViews.setViewVisibility(R.id.w_update_date_bs,
						View.VISIBLE);
				remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
			} else {
				remoteViews.setViewVisibility(R.id.w_update_date_f,
						View.VISIBLE);
				remoteViews
						.setViewVisibility(R.id.w_update_date_bs, View.GONE);
			}
			if (Prefs.getPrefInt("widget_style") == 1
					|| Prefs.getPrefInt("widget_style") == 2
					|| Prefs.getPrefInt("widget_style") == 4) {
				remoteViews.setViewVisibility(R.id.divider3, View.VISIBLE);
			}
			remoteViews.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.w_update_date_f, View.GONE);
			remoteViews.setViewVisibility(R.id.w_update_date_bs, View.GONE);
			if (Prefs.getPrefInt("widget_style") == 1
					|| Prefs.getPrefInt("widget_style") == 2
					|| Prefs.getPrefInt("widget_style") == 4) {
				remoteViews.setViewVisibility(R.id.divider3, View.INVISIBLE);
			}
			remoteViews.setViewVisibility(R.id.layout_refresh, View.GONE);
		}
                // Wind uses the same variant rule as the date: "_bs" for styles 1 and 4, "_f" for
                // the rest. Hiding wind hides both variants.
                if (Prefs.shouldShowWind()) {
			if (Prefs.getPrefInt("widget_style") == 1
					|| Prefs.getPrefInt("widget_style") == 4) {
				remoteViews.setViewVisibility(R.id.w_wind_bs, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
			} else {
				remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
				remoteViews.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
			}
		} else {
			remoteViews.setViewVisibility(R.id.w_wind_f, View.GONE);
			remoteViews.setViewVisibility(R.id.w_wind_bs, View.GONE);
		}
                if (Prefs.shouldShowFeelsLike()) {
			remoteViews.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.w_feels_like_f, View.GONE);
		}  
		// With both wind and date hidden, the footer collapses and spacer_view takes its place. In
		// style 2, sep_line_2 follows the footer's visibility.
		if (!Prefs.shouldShowWind()
				&& !Prefs.shouldShowDate()) {
			remoteViews.setViewVisibility(R.id.w_footer, View.GONE);
			remoteViews.setViewVisibility(R.id.spacer_view, View.VISIBLE);
			if (Prefs.getPrefInt("widget_style") == 2) {
				remoteViews.setViewVisibility(R.id.sep_line_2, View.GONE);
			}
		} else {
			remoteViews.setViewVisibility(R.id.w_footer, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.spacer_view, View.GONE);
			if (Prefs.getPrefInt("widget_style") == 2) {
				remoteViews.setViewVisibility(R.id.sep_line_2, View.VISIBLE);
			}
		}
                // In styles 1 and 2 the first divider appears or disappears together with the
                // high/low row.
                if (Prefs.shouldShowHighLow()) {
			remoteViews.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
			if (Prefs.getPrefInt("widget_style") == 1
					|| Prefs.getPrefInt("widget_style") == 2) {
				remoteViews.setViewVisibility(R.id.divider, View.VISIBLE);
			}
		} else {
			remoteViews.setViewVisibility(R.id.w_low_high_f, View.GONE);
			if (Prefs.getPrefInt("widget_style") == 1
					|| Prefs.getPrefInt("widget_style") == 2) {
				remoteViews.setViewVisibility(R.id.divider, View.GONE);
			}
		}

		// The progress bar and the refresh icon swap places. INVISIBLE rather than GONE keeps the
		// hidden one's space in the layout.
		if (isVisible) {
			remoteViews.setViewVisibility(R.id.p_bar, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.p_bar, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.img_refresh, View.VISIBLE);
		}

		// A null or empty result hides the alarm icon and its row further down.
		String alarmTime = TimeFormatter.getNextAlarmText(context);
		// BitmapUtils returns each icon tinted to the text color, with its own file name per icon.
		myLocBitmap = BitmapUtils.loadOrCreateColoredBitmap("my_loc.awc", R.drawable.my_loc_light_small, Prefs.getTextColor());
		remoteViews.setImageViewBitmap(
				R.id.my_loc_img,
				myLocBitmap);
		// Styles 1 and 4 keep the untinted refresh resource set in the style switch. Every other
		// style gets the tinted bitmap.
		if(Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4){
			refreshBitmap = BitmapUtils.loadOrCreateColoredBitmap("refresh.awc", R.drawable.ic_action_refresh_w, Prefs.getTextColor());
			remoteViews.setImageViewBitmap(
					R.id.img_refresh,
					refreshBitmap);
		}
		alarmBitmap = BitmapUtils.loadOrCreateColoredBitmap("alarm.awc",R.drawable.alarm, Prefs.getTextColor());
		remoteViews.setImageViewBitmap(
				R.id.img_alarm,
				alarmBitmap);
		// The alarm row appears only when the text is non-empty and the alarm preference is on.
		// Both copies are upper-cased with the default locale.
		if (alarmTime != null && !alarmTime.equals("") && Prefs.shouldDisplayAlarm()) {
			remoteViews.setViewVisibility(R.id.img_alarm, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_alarm_f, View.VISIBLE);
			remoteViews.setTextViewText(R.id.w_alarm,
					alarmTime.toUpperCase(Locale.getDefault()));
			remoteViews.setTextViewText(R.id.w_alarm_s,
					alarmTime.toUpperCase(Locale.getDefault()));
		} else {
			remoteViews.setViewVisibility(R.id.img_alarm, View.GONE);
			remoteViews.setViewVisibility(R.id.w_alarm_f, View.GONE);
		}
		if (Prefs.shouldDisplayBattery()) {
			remoteViews.setViewVisibility(R.id.img_battery, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.w_battery_f, View.VISIBLE);

			String filename;
			int drawableId;

			// The battery level picks one of ten icons in steps of ten. For example, 37 falls in
			// 30–39 and selects bat4.awc with battery3. Anything below 10, including negative
			// values, selects the first icon; 90 or more selects the last. The text shows the raw
			// level followed by "%".
			if (Prefs.getPrefInt("battery_level") < 10) {
				filename = "bat1.awc";
				drawableId = R.drawable.battery;
			} else if (Prefs
					.getPrefInt("battery_level") >= 10
					&& Prefs.getPrefInt("battery_level") < 20) {
				filename = "bat2.awc";
				drawableId = R.drawable.battery1;
			} else if (Prefs
					.getPrefInt("battery_level") >= 20
					&& Prefs.getPrefInt("battery_level") < 30) {
				filename = "bat3.awc";
				drawableId = R.drawable.battery2;
			} else if (Prefs
					.getPrefInt("battery_level") >= 30
					&& Prefs.getPrefInt("battery_level") < 40) {
				filename = "bat4.awc";
				drawableId = R.drawable.battery3;
			} else if (Prefs
					.getPrefInt("battery_level") >= 40
					&& Prefs.getPrefInt("battery_level") < 50) {
				filename = "bat5.awc";
				drawableId = R.drawable.battery4;
			} else if (Prefs
					.getPrefInt("battery_level") >= 50
					&& Prefs.getPrefInt("battery_level") < 60) {
				filename = "bat6.awc";
				drawableId = R.drawable.battery5;
			} else if (Prefs
					.getPrefInt("battery_level") >= 60
					&& Prefs.getPrefInt("battery_level") < 70) {
				filename = "bat7.awc";
				drawableId = R.drawable.battery6;
			} else if (Prefs
					.getPrefInt("battery_level") >= 70
					&& Prefs.getPrefInt("battery_level") < 80) {
				filename = "bat8.awc";
				drawableId = R.drawable.battery7;
			} else if (Prefs
					.getPrefInt("battery_level") >= 80
					&& Prefs.getPrefInt("battery_level") < 90) {
				filename = "bat9.awc";
				drawableId = R.drawable.battery8;
			} else {
				filename = "bat10.awc";
				drawableId = R.drawable.battery9;
			}
			batteryBitmap = BitmapUtils.loadOrCreateColoredBitmap(filename, drawableId, Prefs.getTextColor());
			remoteViews.setImageViewBitmap(R.id.img_battery,
					batteryBitmap);
			remoteViews.setTextViewText(R.id.w_battery, String.valueOf(Prefs
					.getPrefInt("battery_level"))
					+ "%");
			remoteViews.setTextViewText(R.id.w_battery_s, String.valueOf(Prefs
					.getPrefInt("battery_level"))
					+ "%");
		} else {
			remoteViews.setViewVisibility(R.id.img_battery, View.GONE);
			remoteViews.setViewVisibility(R.id.w_battery_f, View.GONE);
		}

		// Each widget id in this loop is filled on its own copy of the RemoteViews set up above,
		// so no text, visibility or click target carries over from the previous id. The
		// locationIndex field does carry over between ids.
		RemoteViews baseViews = remoteViews;
		// Each pushed view set is a clone of the template, so changes made for one id never reach
		// the next id's views.
		for (int i : appWidgetIds) {
			remoteViews = baseViews.clone();
			try {
				// With no stored locations this whole block is skipped. The clone then keeps only
				// the template settings, and locationIndex becomes -1 in the next block.
				if (Prefs.getPrefInt("location_count") > 0) {
					// Each per-widget record holds the widget id in startMinutes and its chosen
					// location index in endMinutes.
					TimeRange widgetInstance = widgetStore
							.getWidgetInstance(i);
					if (widgetInstance != null) {
						locationIndex = widgetInstance.endMinutes;
						// An index beyond the last location falls back to 0. For example, stored
						// index 3 with three locations (0..2) shows the first location.
						if (locationIndex > Prefs.getPrefInt("location_count")
								- 1) {
							locationIndex = 0;
							widgetInstance.endMinutes = locationIndex;
						}
					} else {
						// A widget with no record shows location 0, and a new record is created
						// for it with the widget id in startMinutes and index 0 in endMinutes.
						locationIndex = 0;
						TimeRange region = new TimeRange();
						region.endMinutes = 0;
						region.startMinutes = i;
						WeatherRepository.createWidgetInstance(region);
					}
					location = widgetStore.getLocationByIndex(locationIndex);
					// The my-location marker shows only for location 0, and only while the
					// get-my-location preference is on.
					if (locationIndex == 0
							&& Prefs.shouldGetMyLocation()) {
						remoteViews.setViewVisibility(R.id.my_loc_img,
								View.VISIBLE);
					} else {
						remoteViews.setViewVisibility(R.id.my_loc_img,
								View.GONE);
					}

					// clock && cal
					TimeZone timeZone = TimeZone.getDefault();
					// The location's stored offsets are used only when it is not location 0 and
					// local time display is on. Otherwise the clock, date and week number use the
					// device's default zone.
					String rawOffset = location.weather.current.rawOffset;
					String dstOffset = location.weather.current.dstOffset;
					
					if (locationIndex > 0
							&& Prefs
									.shouldDisplayLocaltime()) {
						timeZone = TimeZoneUtils.getTimeZone(rawOffset, dstOffset);
					}
					String timeText = TimeFormatter.formatCurrentTime(Prefs
							.shouldRemoveHourZero(), timeZone);
					// Text of six or more characters is expected to be "time marker" separated by
					// a space. For example, "10:45 PM" splits into "10:45", drawn as the clock,
					// and "PM", drawn at half size. Shorter text such as "22:45" is drawn whole
					// with the am/pm area hidden. The split needs that space; without it, index 1
					// throws and the catch below skips the rest of this id's data.
					if (timeText.length() >= 6) {
						String t1 = timeText.split(" ")[0];
						String t2 = timeText.split(" ")[1];
						
						// With the KaushanScript font only, a four-character time such as "9:45"
						// gets a trailing space before drawing.
						if (Prefs.getWidgetFont().contains("KaushanScript") && t1.length() == 4) {
							t1 = t1 + " ";
						}

						clockBitmap = BitmapUtils.drawTextBitmap(t1, Prefs.getWidgetFont(), wColor, shadowDarkColor, (Prefs.getClockFontSize() ));
						remoteViews.setImageViewBitmap(R.id.img_clock,
								clockBitmap);
						
						if (Prefs.shouldShowAmPm()) {
							// The am/pm marker uses half the clock size with integer division: 80
							// gives 40, and 75 gives 37.
							ampmBitmap = BitmapUtils.drawTextBitmap(t2, Prefs.getWidgetFont(), wColor, shadowDarkColor, (Prefs
									.getClockFontSize() / 2));
							
							remoteViews.setViewVisibility(R.id.layout_ampm,
									View.VISIBLE);
							remoteViews.setImageViewBitmap(R.id.img_ampm,
									ampmBitmap);
						} else {
							remoteViews.setViewVisibility(R.id.layout_ampm,
									View.GONE);
						}
					} else {
						if (Prefs.getWidgetFont().contains("KaushanScript") && timeText.length() == 4) {
							timeText = timeText + " ";
						}
						
						clockBitmap = BitmapUtils.drawTextBitmap(timeText, Prefs.getWidgetFont(), wColor, shadowDarkColor, (Prefs
								.getClockFontSize() ));
						remoteViews.setImageViewBitmap(R.id.img_clock,
								clockBitmap);
						remoteViews.setViewVisibility(R.id.layout_ampm,
								View.GONE);
					}
					// The date uses the same zone as the clock and the user's date format pattern.
					String dateOut = TimeFormatter.formatDateWithZone(new Date(), Prefs
							.getDateFormat(), timeZone, Prefs.shouldRemoveHourZero());
					
					// KaushanScript dates get a leading space, the counterpart of the trailing
					// space added to short clock text.
					if (Prefs.getWidgetFont().contains("KaushanScript")) {
						dateOut = " " + dateOut;
					}
					
					// The week number comes from a Calendar built with the widget's zone and the
					// default locale, so numbering follows that locale's week rules. With the week
					// preference on, it is appended after " / ".
					String weekOfYear = String.valueOf(Calendar.getInstance(
							timeZone).get(Calendar.WEEK_OF_YEAR));
					if (Prefs.shouldShowWeek()) {
						dateOut += " / " + weekOfYear;
					}
					
					// The date bitmap is drawn at a fixed size of 24, unlike the clock, whose size
					// comes from preferences.
					dateBitmap = BitmapUtils.drawTextBitmap(dateOut, Prefs.getWidgetFont(), wColor, shadowDarkColor, (24));
					remoteViews.setImageViewBitmap(R.id.img_date,
							dateBitmap);

					// At least one daily forecast must exist for this location. The high/low lines
					// read forecasts.get(0), and an empty list throws, which the catch turns into
					// skipping everything after that point for this id.
					forecasts = widgetStore
							.getDayForecasts(location.id);

					// Each text is written to the primary view and its "_s" twin. Only the colors
					// set earlier tell the two apart.
					remoteViews.setTextViewText(R.id.w_city, location.name);
					remoteViews.setTextViewText(R.id.w_city_s, location.name);

					// The displayed condition text has its day/night part stripped before
					// localization. The icon lookup below receives the full condition string.
					String condition = WeatherIconMapper.stripDayNight(location.weather.current.condition);
					remoteViews.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(condition));
					remoteViews.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(condition));

					// The icon lookup gets the location's coordinates, the CURRENT forecast type
					// and the selected provider. The three "void" strings and true are passed as
					// they stand.
					int conditionIconId = WeatherIconMapper
							.getIconResId(location.weather.current.condition,
									new com.drabeto.weather.model.Place(location.latitude,
											location.longitude),
									WeatherIconMapper.ForecastType.CURRENT,
									Prefs.getWeatherProvider(),
									"void", "void", "void", true);

					// Icon set 0 uses img_weather; any other value uses img_weather_dark. Exactly
					// one of the two is visible.
					if (Prefs.getThemeIconSet() == 0) {
						remoteViews.setViewVisibility(R.id.img_weather,
								View.VISIBLE);
						remoteViews.setViewVisibility(R.id.img_weather_dark,
								View.GONE);
						remoteViews
								.setImageViewResource(R.id.img_weather,
										conditionIconId);
					} else {
						remoteViews.setViewVisibility(R.id.img_weather,
								View.GONE);
						remoteViews.setViewVisibility(R.id.img_weather_dark,
								View.VISIBLE);
						remoteViews.setImageViewResource(
								R.id.img_weather_dark, conditionIconId);
					}

					remoteViews.setTextViewText(R.id.w_temp,
							WeatherFormatter.formatTemperature(
									location.weather.current));
					remoteViews.setTextViewText(R.id.w_temp_s,
							WeatherFormatter.formatTemperature(
									location.weather.current));

					remoteViews
							.setTextViewText(
									R.id.w_feels_like,
									context
											.getString(R.string.feel_like)
											+ " "
											+ WeatherFormatter
													.formatTemperatureSecondary(location.weather.current));
					remoteViews
							.setTextViewText(
									R.id.w_feels_like_s,
									context
											.getString(R.string.feel_like)
											+ " "
											+ WeatherFormatter
													.formatTemperatureSecondary(location.weather.current));

					String humidityRaw = location.weather.current.humidity;
					String humidityPrefix = context.getString(R.string.humidity) + ": ";
					String windStr = "";
					String windPrefix = context.getString(R.string.wind) + ": ";
					// A null wind leaves windStr empty, so the wind row shows only its label.
					// w_wind_bs receives the same text as the "_f" views.
					if(location.weather.current.wind != null){
						windStr = WeatherFormatter.formatWind(
								location.weather.current.wind, false);
					}

					String pressureStr = context.getString(R.string.pressure) + ": "
							+ WeatherFormatter.formatPressure(location.weather.current.pressure);

					remoteViews.setTextViewText(R.id.w_humi, humidityPrefix + WeatherFormatter.formatHumidity(humidityRaw));
					remoteViews.setTextViewText(R.id.w_wind, windPrefix + windStr);
					remoteViews.setTextViewText(R.id.w_humi_s, humidityPrefix + WeatherFormatter.formatHumidity(humidityRaw));
					remoteViews.setTextViewText(R.id.w_wind_s, windPrefix + windStr);
					remoteViews.setTextViewText(R.id.w_wind_bs, windPrefix + windStr);
					remoteViews.setTextViewText(R.id.w_pressure, pressureStr);
					remoteViews.setTextViewText(R.id.w_pressure_s, pressureStr);

					// The UV index string is passed to WeatherMath.formatFloatString with the
					// pattern "#" and follows its localized label.
					String uviStr = location.weather.current.uvIndex;
					String uviPrefix = context.getString(R.string.uvi) + ": ";
					remoteViews
							.setTextViewText(
									R.id.w_uvi,
									uviPrefix
											+ WeatherMath
													.formatFloatString(uviStr, "#"));
					remoteViews
							.setTextViewText(
									R.id.w_uvi_s,
									uviPrefix
											+ WeatherMath
													.formatFloatString(uviStr, "#"));

					// lastUpdate must match "yyyy/MM/dd HH:mm". The parsed Date feeds both the
					// time and the date parts of the update label.
					Date updateTime = TimeFormatter.parseDate(
							location.lastUpdate, "yyyy/MM/dd HH:mm");
					
					String timeLabel = TimeFormatter.formatTime(updateTime,
							Prefs.shouldRemoveHourZero());
					// For right-to-left languages the time label is formatted again through the
					// default locale.
					if (AppUtils.isRtlLanguage()) {
						timeLabel = TimeFormatter
								.formatTimeParsedLocale(
										Locale.getDefault(),
										timeLabel,
										Prefs.shouldRemoveHourZero());
					}

					// The update label is "MMM dd " plus a space plus the time. It is formatted in
					// the device zone, not the widget's display zone.
					String dateLabel = TimeFormatter.formatDateWithZone(updateTime,
							"MMM dd ", TimeZone.getDefault(),
							Prefs.shouldRemoveHourZero());
					dateLabel += " " + timeLabel;

					remoteViews.setTextViewText(R.id.w_update_date, dateLabel);
					remoteViews.setTextViewText(R.id.w_update_date_s, dateLabel);
					remoteViews.setTextViewText(R.id.w_update_date_bs, dateLabel);

					remoteViews.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));
					remoteViews.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(forecasts.get(0)));

                                        // events of the next 7 days
                                        CalendarReader calendarReader = new CalendarReader();
					// The window runs from now to now plus 7*24*60*60*1000 = 604,800,000 ms. That
					// fits in an int, so the arithmetic does not overflow. In each returned
					// CurrentConditions entry, address fills the event text, condition fills the
					// location line (null becomes empty), sunrise and sunset bound the time range,
					// imageCode 0 passes false to formatTimeRange, and locationId is the id
					// appended to the events URI.
					List<CurrentConditions> e = calendarReader.getCalendarEvents(new Date().getTime(), (new Date().getTime())+(7*24*60*60*1000));
					if (e.size() > 0) {
						// first instance
						String EventLoc = e.get(0).condition;
						if (EventLoc == null) {
							EventLoc = "";
						}
						remoteViews.setTextViewText(R.id.w_event_1,
								e.get(0).address);
						remoteViews.setTextViewText(R.id.w_event_1_s,
								e.get(0).address);
						remoteViews.setTextViewText(R.id.w_event_1_location,
								EventLoc);
						remoteViews.setTextViewText(R.id.w_event_1_location_s,
								EventLoc);
						if (e.get(0).imageCode == 0) {
							remoteViews.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(e.get(0).sunrise, e.get(0).sunset, false));
							remoteViews.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(e.get(0).sunrise, e.get(0).sunset, false));
						} else {
							remoteViews.setTextViewText(R.id.w_event_1_time, TimeFormatter.formatTimeRange(e.get(0).sunrise, e.get(0).sunset, true));
							remoteViews.setTextViewText(R.id.w_event_1_time_s, TimeFormatter.formatTimeRange(e.get(0).sunrise, e.get(0).sunset, true));
						}

						// click event
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri eventUri;
						// On API 14 and later the event URI is built from
						// CalendarContract.Events.CONTENT_URI plus the id, since that class exists
						// only from that level. Older devices use the literal provider path.
						if (Build.VERSION.SDK_INT >= 14) {
							Uri.Builder builderEvent = CalendarContract.Events.CONTENT_URI
									.buildUpon();
							ContentUris.appendId(builderEvent,
									e.get(0).locationId);
							eventUri = builderEvent.build();
						} else {
							eventUri = Uri.parse("content://com.android.calendar/events/" + String.valueOf(e.get(0).locationId));
						}
						intent.setData(eventUri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 0 and no flags are used here as well. The two event
						// PendingIntents remain distinct because their data URIs carry different
						// event ids.
						PendingIntent eventPendingIntent = PendingIntent
								.getActivity(context, 0, intent, 0);
						remoteViews.setOnClickPendingIntent(R.id.w_ev_layout_1, eventPendingIntent);

						// second instance
						if (e.size() > 1) {
							String EventLoc2 = e.get(1).condition;
							if (EventLoc2 == null) {
								EventLoc2 = "";
							}
							remoteViews.setTextViewText(R.id.w_event_2,
									e.get(1).address);
							remoteViews.setTextViewText(R.id.w_event_2_s,
									e.get(1).address);
							remoteViews.setTextViewText(R.id.w_event_2_location,
									EventLoc2);
							remoteViews.setTextViewText(R.id.w_event_2_location_s,
									EventLoc2);
							if (e.get(1).imageCode == 0) {
								remoteViews.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(e.get(1).sunrise, e.get(1).sunset, false));
								remoteViews.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(e.get(1).sunrise, e.get(1).sunset, false));
							} else {
								remoteViews.setTextViewText(R.id.w_event_2_time, TimeFormatter.formatTimeRange(e.get(1).sunrise, e.get(1).sunset, true));
								remoteViews.setTextViewText(R.id.w_event_2_time_s, TimeFormatter.formatTimeRange(e.get(1).sunrise, e.get(1).sunset, true));
							}
							// click event 2
							Intent intent2 = new Intent(Intent.ACTION_VIEW);
							Uri eventUri2;
							if (Build.VERSION.SDK_INT >= 14) {
								Uri.Builder builderEvent2 = CalendarContract.Events.CONTENT_URI
										.buildUpon();
								ContentUris.appendId(builderEvent2,
										e.get(1).locationId);
								eventUri2 = builderEvent2.build();
							} else {
								eventUri2 = Uri.parse("content://com.android.calendar/events/" + String.valueOf(e.get(1).locationId));
							}
							intent2.setData(eventUri2);
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							PendingIntent eventPendingIntent2 = PendingIntent
									.getActivity(context, 0, intent2, 0);
							remoteViews.setOnClickPendingIntent(R.id.w_ev_layout_2, eventPendingIntent2);
						} else {
							// With only one event, the second row is blanked and loses its click
							// target, and so does w_mid_layout.
							remoteViews.setTextViewText(R.id.w_event_2,
									"");
							remoteViews.setTextViewText(R.id.w_event_2_s,
									"");
							remoteViews.setTextViewText(R.id.w_event_2_location,
									"");
							remoteViews.setTextViewText(R.id.w_event_2_location_s,
									"");
							remoteViews.setTextViewText(R.id.w_event_2_time,
									"");
							remoteViews.setTextViewText(R.id.w_event_2_time_s,
									"");
							remoteViews.setOnClickPendingIntent(R.id.w_ev_layout_2, null);
							remoteViews.setOnClickPendingIntent(R.id.w_mid_layout, null);
						}
					} else {
						// no events in the next 7 days
						remoteViews.setTextViewText(R.id.w_event_1,
								"");
						remoteViews.setTextViewText(R.id.w_event_1_s,
								"");
						remoteViews.setTextViewText(R.id.w_event_1_location,
								context.getString(R.string.no_events));
						remoteViews.setTextViewText(R.id.w_event_1_location_s,
								context.getString(R.string.no_events));
						remoteViews.setTextViewText(R.id.w_event_1_time,
								"");
						remoteViews.setTextViewText(R.id.w_event_1_time_s,
								"");
						remoteViews.setTextViewText(R.id.w_event_2,
								"");
						remoteViews.setTextViewText(R.id.w_event_2_s,
								"");
						remoteViews.setTextViewText(R.id.w_event_2_location,
								"");
						remoteViews.setTextViewText(R.id.w_event_2_location_s,
								"");
						remoteViews.setTextViewText(R.id.w_event_2_time,
								"");
						remoteViews.setTextViewText(R.id.w_event_2_time_s,
								"");
						remoteViews.setOnClickPendingIntent(R.id.w_ev_layout_1, calDisIntent);
						remoteViews.setOnClickPendingIntent(R.id.w_ev_layout_2, calDisIntent);
					}
				}
			} catch (Exception e) {
			}

			// Click targets are set even when the data block above failed partway, so the widget
			// stays tappable.
			try {
				// -1 tells MainActivity and the refresh broadcast that there is no stored
				// location.
				if (Prefs.getPrefInt("location_count") == 0) {
					locationIndex = -1;
				}
				Intent intent = new Intent();
				intent.setClass(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("locationIndex", locationIndex);
				// The widget id is the request code, so each widget has its own PendingIntent.
				// FLAG_UPDATE_CURRENT replaces its extras on every pass.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, i, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.w_weather_layout,
						pendingIntent);
				// city
				Intent bIntent = new Intent();
				// The rotate broadcast is explicit to this class and carries the widget id, so
				// onReceive advances only that widget's record.
				bIntent.setClass(context, WidgetWeather5x3Cal.class);
				bIntent.setAction(AppUtils.rotateCityAction);
				bIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
				PendingIntent bPendingIntent = PendingIntent.getBroadcast(
						context, i, bIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// With exactly one location, tapping the city opens the app instead of rotating.
				// With zero or several locations it sends the rotate broadcast.
				if (Prefs.getPrefInt("location_count") == 1) {
					remoteViews.setOnClickPendingIntent(R.id.w_city,
							pendingIntent);
				} else {
					remoteViews
							.setOnClickPendingIntent(R.id.w_city, bPendingIntent);
				}
				// refresh
				Intent cIntent = new Intent();
				// Refresh uses a separate action but the same widget-id request code. Its
				// PendingIntent is distinct from the rotate one because the actions differ.
				cIntent.setClass(context, WidgetWeather5x3Cal.class);
				cIntent.setAction(AppUtils.enforceWidgetUpdateAction);
				cIntent.putExtra("locationIndex", locationIndex);
				PendingIntent cPendingIntent = PendingIntent.getBroadcast(
						context, i, cIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews
						.setOnClickPendingIntent(R.id.layout_refresh,
								cPendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.w_update_date,
						cPendingIntent);
				// In styles 1, 2 and 4, divider3 also triggers a refresh. These are the same
				// styles that show it alongside the date.
				if(Prefs.getPrefInt("widget_style") == 1 || Prefs.getPrefInt("widget_style") == 2|| Prefs.getPrefInt("widget_style") == 4){
					remoteViews.setOnClickPendingIntent(R.id.divider3,
							cPendingIntent);
				}
			} catch (Exception e) {
			}

			// Each id is pushed as soon as it is built, so one id failing does not hold back the
			// others.
			appWidgetManager.updateAppWidget(i, remoteViews);
		}

		// Recycling runs only after every id has been pushed, which leaves only the bitmaps from
		// the last id and the shared icons in the fields.
		recycleBitmaps();
	}

	/**
	 * Sets one color on the primary text views. In styles 1 and 4 the update-date and wind views
	 * keep the color the layout gives them.
	 */
	private static void applyPrimaryTextColor(RemoteViews views, int wColor) {
		views.setTextColor(R.id.w_city, wColor);
		views.setTextColor(R.id.w_cond, wColor);
		views.setTextColor(R.id.w_feels_like, wColor);
		views.setTextColor(R.id.w_temp, wColor);
		views.setTextColor(R.id.w_humi, wColor);
		views.setTextColor(R.id.w_uvi, wColor);
		views.setTextColor(R.id.w_pressure, wColor);
		views.setTextColor(R.id.w_low_high, wColor);
		views.setTextColor(R.id.w_alarm, wColor);
		views.setTextColor(R.id.w_battery, wColor);
		views.setTextColor(R.id.w_event_1, wColor);
		views.setTextColor(R.id.w_event_1_time, wColor);
		views.setTextColor(R.id.w_event_1_location, wColor);
		views.setTextColor(R.id.w_event_2, wColor);
		views.setTextColor(R.id.w_event_2_time, wColor);
		views.setTextColor(R.id.w_event_2_location, wColor);

		if (Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4) {
			views.setTextColor(R.id.w_update_date, wColor);
			views.setTextColor(R.id.w_wind, wColor);
		}
	}

	/**
	 * darkColor is the shadow color, or transparent when shadows are off. The style 1 and 4
	 * exception matches applyPrimaryTextColor.
	 */
	private static void applySecondaryTextColor(RemoteViews views, int darkColor) {
		views.setTextColor(R.id.w_city_s, darkColor);
		views.setTextColor(R.id.w_cond_s, darkColor);
		views.setTextColor(R.id.w_feels_like_s, darkColor);
		views.setTextColor(R.id.w_temp_s, darkColor);
		views.setTextColor(R.id.w_humi_s, darkColor);
		views.setTextColor(R.id.w_uvi_s, darkColor);
		views.setTextColor(R.id.w_pressure_s, darkColor);
		views.setTextColor(R.id.w_low_high_s, darkColor);
		views.setTextColor(R.id.w_alarm_s, darkColor);
		views.setTextColor(R.id.w_battery_s, darkColor);
		views.setTextColor(R.id.w_event_1_s, darkColor);
		views.setTextColor(R.id.w_event_1_time_s, darkColor);
		views.setTextColor(R.id.w_event_1_location_s, darkColor);
		views.setTextColor(R.id.w_event_2_s, darkColor);
		views.setTextColor(R.id.w_event_2_time_s, darkColor);
		views.setTextColor(R.id.w_event_2_location_s, darkColor);

		if (Prefs.getPrefInt("widget_style") != 1 && Prefs.getPrefInt("widget_style") != 4) {
			views.setTextColor(R.id.w_update_date_s, darkColor);
			views.setTextColor(R.id.w_wind_s, darkColor);
		}
	}

	/**
	 * Creates each helper only on first use. It is called at the start of both updateWidget and
	 * onReceive, so the handler and repository exist before either uses them.
	 */
	private void initHelpers() {
		if (settings == null)
			settings = Prefs.getInstance();
		if (widgetStore == null)
			widgetStore = new WeatherRepository();
		if (handler == null)
			handler = new Handler();
		if (weatherHelper == null)
			weatherHelper = new WeatherIconMapper();
		if (conditionHelper == null)
			conditionHelper = new ResourceLookup();
	}

	/**
	 * Recycles each non-null bitmap and clears its field, so the next updateWidget call starts
	 * with none held. It then asks for garbage collection. Any exception is swallowed.
	 */
	private void recycleBitmaps() {
		try {
			if (clockBitmap != null) {
				clockBitmap.recycle();
				clockBitmap = null;
			}
			if (dateBitmap != null) {
				dateBitmap.recycle();
				dateBitmap = null;
			}
			if (ampmBitmap != null) {
				ampmBitmap.recycle();
				ampmBitmap = null;
			}
			if (batteryBitmap != null) {
				batteryBitmap.recycle();
				batteryBitmap = null;
			}
			if (alarmBitmap != null) {
				alarmBitmap.recycle();
				alarmBitmap = null;
			}
			if (myLocBitmap != null) {
				myLocBitmap.recycle();
				myLocBitmap = null;
			}
			if (refreshBitmap != null) {
				refreshBitmap.recycle();
				refreshBitmap = null;
			}
			
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * super.onReceive first routes the framework widget actions to callbacks such as onUpdate.
	 * Each branch below then compares the action itself, and every redraw it posts covers all ids
	 * of this provider, not only the one in the intent.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		initHelpers();
		// The framework update, time-changed and user-present actions all lead to a full redraw.
		if (intent.getAction().equals(
				AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// Only a showProgress extra equal to 1 clears the flag. Any other value, or no extra
			// at all, leaves it unchanged.
			if (intent.hasExtra("showProgress")) {
				int updVal = intent.getIntExtra("showProgress", 1);
				if (updVal == 1) {
					showProgress = false;
				}
			}
			// With no stored locations, a framework update also sends the forced-update broadcast.
			if (Prefs.getPrefInt("location_count") == 0) {
				if (intent.getAction().equals(
						AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
					Intent widgetIntent = new Intent(AppUtils.enforceWidgetUpdateAction);
					context.sendBroadcast(widgetIntent);
				}
			}
			// The redraw is posted rather than run here, so it happens after onReceive returns. It
			// reads showProgress at that moment.
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName componentName = new ComponentName(
								context, WidgetWeather5x3Cal.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(componentName);
						if (appWidgetIds.length != 0) {
							updateWidget(context, showProgress, appWidgetIds,
									appWidgetManager);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		// The wake-up action triggers the same full redraw, without touching showProgress.
		if (intent.getAction().equals(AppUtils.wakeupAction)) {
			handler.post(new Runnable() {
				public void run() {
					try {
						ComponentName componentName = new ComponentName(
								context, WidgetWeather5x3Cal.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(componentName);
						if (appWidgetIds.length != 0) {
							updateWidget(context, showProgress, appWidgetIds,
									appWidgetManager);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		// Advances this widget's location by one and wraps after the last, then redraws. With
		// three locations the stored index goes 0→1→2→0. A widget without a record gets one
		// pointing at index 1. With a single location, the loop's range check turns that back into
		// 0.
		if (intent.getAction().equals(AppUtils.rotateCityAction)) {
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int appWidgetId = intent
						.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				handler.post(new Runnable() {
					public void run() {
						TimeRange widgetInstance = widgetStore
								.getWidgetInstance(appWidgetId);
						locationIndex = 0;
						int locationCount = Prefs
								.getPrefInt("location_count");
						if (widgetInstance != null) {
							locationIndex = widgetInstance.endMinutes;
							if (locationIndex < locationCount - 1) {
								locationIndex = locationIndex + 1;
							} else {
								locationIndex = 0;
							}
							widgetInstance.endMinutes = locationIndex;
							WeatherRepository.updateWidgetInstance(widgetInstance);
						} else {
							TimeRange region = new TimeRange();
							region.endMinutes = 1;
							region.startMinutes = appWidgetId;
							WeatherRepository
									.createWidgetInstance(region);
						}
						try {
							ComponentName componentName = new ComponentName(
									context, WidgetWeather5x3Cal.class);
							AppWidgetManager appWidgetManager = AppWidgetManager
									.getInstance(context);
							int[] appWidgetIds = appWidgetManager
									.getAppWidgetIds(componentName);
							if (appWidgetIds.length != 0) {
								updateWidget(context, showProgress,
										appWidgetIds, appWidgetManager);
							}
						} catch (Exception e) {
						}
					}
				});
			}
		}

		// While a forced refresh is showing progress, further forced-update broadcasts are
		// ignored. Otherwise the flag is set, every widget is redrawn with the progress bar, and
		// enforceServiceUpdateAction is broadcast with locationIndex -1.
		if (intent.getAction().equals(AppUtils.enforceWidgetUpdateAction)) {
			if (showProgress) {
				return;
			}
			// A missing extra gives -1, the same value used when there are no locations.
			locationIndex = intent.getIntExtra("locationIndex", -1);
			handler.post(new Runnable() {
				public void run() {
					showProgress = true;
					try {
						ComponentName componentName = new ComponentName(
								context, WidgetWeather5x3Cal.class);
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(context);
						int[] appWidgetIds = appWidgetManager
								.getAppWidgetIds(componentName);
						if (appWidgetIds.length != 0) {
							updateWidget(context, showProgress, appWidgetIds,
									appWidgetManager);
						}
					} catch (Exception e) {
					}
					Intent widgetUpdate = new Intent(AppUtils.enforceServiceUpdateAction);
					widgetUpdate.putExtra("locationIndex", -1);
					context.sendBroadcast(widgetUpdate);
				}
			});
		}

	}

	/**
	 * Redraws only the ids the framework passes in, using the current showProgress. Exceptions are
	 * swallowed so that super.onUpdate still runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			updateWidget(context, showProgress, appWidgetIds, appWidgetManager);
		} catch (Exception e) {
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
