/*
 * Drives a home-screen widget that shows a drawn clock and date, the weather of one saved location
 * and the next two calendar events in the coming seven days. updateWidgets first builds one
 * RemoteViews for the whole call, with the background style, text colours and clock and calendar
 * taps. It then clones that base for each widget id, reads the widget's stored record to pick a
 * location index, fills in the weather and event fields, and pushes the result. onReceive turns
 * update, time-change, user-present, wake-up and city-rotate broadcasts into refreshes posted to a
 * Handler. A rotate first advances the stored location index. The loop passes data between steps
 * through instance fields such as locationIndex, currentLocation, the bitmaps and views, so these
 * hold the values of the widget being filled at that moment.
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
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;

import com.bean.leap.weather.live.R;
import com.drabeto.weather.model.CityWeather;
import com.drabeto.weather.model.CurrentConditions;
import com.drabeto.weather.model.DailyForecast;
import com.drabeto.weather.model.Place;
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
import com.drabeto.weather.controller.WeatherRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WidgetWeather4x2Cal extends AppWidgetProvider {
   /**
    * Reads and writes the per-widget records and the saved locations and forecasts; created lazily
    * by initHelpers.
    */
   private WeatherRepository locations;
   private CityWeather currentLocation;
   /**
    * Location index of the widget being filled. Set per loop iteration and read again when the tap
    * intent for MainActivity is built.
    */
   private int locationIndex = 0;
   /**
    * Forecasts of the current location; refreshed only when the high/low line is shown.
    */
   private List<DailyForecast> dailyForecasts;
   private Prefs settings;

   /**
    * The drawn clock, date and AM/PM images. Each loop iteration replaces them, so recycleBitmaps
    * after the loop sees those drawn for the last widget.
    */
   private Bitmap clockBitmap;
   private Bitmap dateBitmap;
   private Bitmap ampmBitmap;

   private WeatherIconMapper weatherIcons;
   /**
    * Refreshes are posted here instead of run inside onReceive, so they run as later messages on
    * the thread that created the Handler.
    */
   private Handler handler;
   private ResourceLookup conditionTexts;

   /**
    * Creates each helper only when its field is still null, so repeated calls keep the existing
    * instances. onReceive and updateWidgets both call it before they touch locations or handler.
    */
   private void initHelpers() {
      if (settings == null)
         settings = Prefs.getInstance();
      if (locations == null)
         locations = new WeatherRepository();
      if (weatherIcons == null)
         weatherIcons = new WeatherIconMapper();
      if (handler == null)
         handler = new Handler();
      if (conditionTexts == null)
         conditionTexts = new ResourceLookup();
   }

   /**
    * The lint suppression covers the CalendarContract use; both places that use it are guarded by
    * an SDK level check of 14.
    */
   @SuppressLint("NewApi")
   private void updateWidgets(final Context context, int[] appWidgetIds,
         AppWidgetManager appWidgetManager) {

      initHelpers();

      // Text colour for the normal text views; the shadow colour below goes to their "_s" twins.
      int primaryColor = Prefs.getTextColor();
      // Stays 0 when shadows are off. As an Android colour int, 0 is fully transparent, so the
      // twin views vanish instead of being hidden.
      int secondaryColor = 0;

      if (Prefs.shouldEnableTextShadow()) {
         secondaryColor = Prefs.getTextShadowColor();
      }

      // The fixed-height layout is chosen by a preference; both layouts must contain every view id
      // used below.
      if (Prefs.isFixedWidgetHeight()) {
         views = new RemoteViews(context.getPackageName(),
               R.layout.widget_nx2_cal_fixed);
      } else {
         views = new RemoteViews(context.getPackageName(), R.layout.widget_nx2_cal);
      }

      // Alternate backgrounds
      switch (Prefs.getPrefInt("widget_style")) {
      case 0: // No Background
         views.setInt(R.id.TopView, "setBackgroundResource", 0);
         views.setViewVisibility(R.id.sep_line, View.GONE);
         views.setViewVisibility(R.id.sep_line_4, View.GONE);
         views.setViewVisibility(R.id.sep_line_5, View.GONE);
         views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
         break;
      case 1: // Background 1
         views.setInt(R.id.TopView, "setBackgroundResource",
               R.drawable.widget_background_s1);
         views.setViewVisibility(R.id.sep_line, View.GONE);
         views.setViewVisibility(R.id.sep_line_4, View.GONE);
         views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
         views.setInt(R.id.w_mid_layout, "setBackgroundResource",
               R.drawable.mid_widget_background);
         break;
      case 2: // Background 2
         views.setInt(R.id.TopView, "setBackgroundResource",
               R.drawable.widget_background_s2);
         views.setViewVisibility(R.id.sep_line, View.VISIBLE);
         views.setViewVisibility(R.id.sep_line_4, View.GONE);
         views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
         views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
         break;
      case 3: // Background 3
         views.setInt(R.id.TopView, "setBackgroundResource",
               R.drawable.widget_background_s2);
         views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
         views.setViewVisibility(R.id.sep_line_4, View.GONE);
         views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
         views.setViewVisibility(R.id.sep_line_5, View.GONE);
         break;
      case 4: // Background 4
         views.setInt(R.id.TopView, "setBackgroundResource",
               R.drawable.widget_background_s2);
         views.setViewVisibility(R.id.sep_line, View.GONE);
         views.setViewVisibility(R.id.sep_line_4, View.VISIBLE);
         views.setInt(R.id.w_mid_layout, "setBackgroundResource",
               R.drawable.clock_bg_style_4);
         views.setViewVisibility(R.id.sep_line_5, View.VISIBLE);
         break;
      // Unlike styles 1 to 4, the custom style sets a plain colour on TopView instead of a
      // drawable resource.
      case 5: // Custom Background
         views.setViewVisibility(R.id.sep_line, View.INVISIBLE);
         views.setViewVisibility(R.id.sep_line_4, View.GONE);
         views.setViewVisibility(R.id.sep_line_5, View.GONE);
         views.setInt(R.id.w_mid_layout, "setBackgroundResource", 0);
         views.setInt(R.id.TopView, "setBackgroundColor", Prefs.getWidgetBgColor());
         break;
      // Any other style value leaves backgrounds and separator lines as the chosen layout file
      // defines them.
      default:
         break;
      }

      // set primary and secondary text color, and shadow
      setPrimaryTextColor(views, primaryColor);
      // Colours are set on the base views, so every clone made in the loop inherits them.
      setSecondaryTextColor(views, secondaryColor);

      // Looks up a clock app only while either stored name is empty; after a hit, later calls
      // reuse the stored package and class. The first row of the result gives the package at
      // column 1 and the class at column 2.
      if (Prefs.getPrefString("clock_package", "").equals("") || Prefs.getPrefString("clock_class", "").equals("")) {
         String[][] clockApps = AppUtils.findClockApp();
         if (clockApps != null) {
            Prefs.setPrefString("clock_package", clockApps[0][1]);
            Prefs.setPrefString("clock_class", clockApps[0][2]);
         }
      }

      if (Prefs.getPrefString("cal_package", "").equals("") || Prefs.getPrefString("cal_class", "").equals("")) {
         String[][] calApps = AppUtils.findCalendarApp();
         if (calApps != null) {
            Prefs.setPrefString("cal_package", calApps[0][1]);
            Prefs.setPrefString("cal_class", calApps[0][2]);
         }
      }

      // Launches the stored clock component as a launcher activity; if no clock app was ever
      // found, both names are empty strings.
      Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
              .setComponent(new ComponentName(Prefs.getPrefString("clock_package", ""), Prefs.getPrefString("clock_class", "")));
      PendingIntent clockAppIntent = PendingIntent.getActivity(context, 0, alarmClockIntent, 0);

      Intent calendarIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
              .setComponent(new ComponentName(Prefs.getPrefString("cal_package", ""), Prefs.getPrefString("cal_class", "")));
      PendingIntent calendarAppIntent = PendingIntent.getActivity(context, 0, calendarIntent, 0);

      // The clock image, the AM/PM image and the alarm view all open the clock app, while the date
      // image opens the calendar app.
      views.setOnClickPendingIntent(R.id.img_clock, clockAppIntent);
      views.setOnClickPendingIntent(R.id.img_ampm, clockAppIntent);
      views.setOnClickPendingIntent(R.id.w_alarm, clockAppIntent);
      views.setOnClickPendingIntent(R.id.img_date, calendarAppIntent);

      // views is built once per call, and each widget in this loop is filled on its own copy of
      // it, so nothing set for one widget reaches the next.
      RemoteViews baseViews = views;
      // Each id gets its own stored record and location, but all ids share the preferences and the
      // base views built above.
      for (int appWidgetId : appWidgetIds) {
         views = baseViews.clone();

         TimeRange currWidget = locations
               .getWidgetInstance(appWidgetId);
         // A widget with no record gets one that shows location 0; startMinutes stores the app
         // widget id so later lookups find it.
         if (currWidget == null) {
            currWidget = new TimeRange();
            locationIndex = 0;
            currWidget.endMinutes = 0;
            currWidget.startMinutes = appWidgetId;
            WeatherRepository.createWidgetInstance(currWidget);
         } else {
            // The record's endMinutes field holds the location index and startMinutes holds the app
            // widget id. A stored index past the last location, such as 3 when only two locations
            // remain, falls back to 0 for this update.
            locationIndex = currWidget.endMinutes;
            if (locationIndex > Prefs.getPrefInt("location_count") - 1) {
               currWidget.endMinutes = 0;
               locationIndex = 0;
            }
         }

         // Weather and clock fields are filled only when at least one location is saved. Any
         // exception in this block stops the weather filling at that point, but the calendar part
         // and updateAppWidget still run with what was set so far.
         if (Prefs.getPrefInt("location_count") > 0) {
            try {
               currentLocation = locations.getLocationByIndex(locationIndex);

               String font = Prefs.getWidgetFont();
               // The device time zone is the default; only a location other than the first, with
               // the local-time preference on, switches to the zone built from that location's
               // rawOffset and dstOffset.
               TimeZone currCityTimeZone = TimeZone.getDefault();
               String timeZoneId = currentLocation.weather.current.rawOffset;
               String timeZoneOffset = currentLocation.weather.current.dstOffset;

               if (locationIndex > 0) {
                  if (Prefs.shouldDisplayLocaltime())
                     currCityTimeZone = TimeZoneUtils.getTimeZone(
                           timeZoneId, timeZoneOffset);
               }

               // The clock text and the date below both use currCityTimeZone, so they agree when a
               // remote city's local time is shown.
               String ClockStr = TimeFormatter.formatCurrentTime(Prefs.shouldRemoveHourZero(),
                       currCityTimeZone);

               // A string of six or more characters is taken as 12-hour text "hour ampm": "10:45
               // PM" splits into "10:45" and "PM". A shorter one such as "22:45" is drawn whole
               // with no AM/PM image.
               if (ClockStr.length() >= 6) {
                  String HourStr = ClockStr.split(" ")[0];
                  String AmPm = ClockStr.split(" ")[1];
                  // With the KaushanScript font, a four-character hour such as "9:05" (from "9:05
                  // AM") gets a trailing space, making it five characters wide.
                  if (Prefs.getWidgetFont().contains("KaushanScript")
                        && HourStr.length() == 4)
                     HourStr += " ";
                  clockBitmap = BitmapUtils.drawTextBitmap(HourStr,
                        Prefs.getWidgetFont(), primaryColor,
                        secondaryColor, Prefs.getClockFontSize());
                  views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                  if (Prefs.shouldShowAmPm()) {
                     // The AM/PM image uses half the clock font size, e.g. 30 for a size of 60.
                     ampmBitmap = BitmapUtils.drawTextBitmap(AmPm,
                           Prefs.getWidgetFont(), primaryColor,
                           secondaryColor, Prefs.getClockFontSize() / 2);
                     views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                     views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
                  } else {
                     views.setViewVisibility(R.id.layout_ampm, View.GONE);
                  }
               } else {
                  // Same four-character padding rule as the 12-hour branch, applied to the whole
                  // string.
                  if (Prefs.getWidgetFont().contains("KaushanScript")
                        && ClockStr.length() == 4)
                     ClockStr += " ";
                  clockBitmap = BitmapUtils.drawTextBitmap(ClockStr, font,
                        primaryColor, secondaryColor, Prefs.getClockFontSize());
                  views.setImageViewBitmap(R.id.img_clock, clockBitmap);
                  views.setViewVisibility(R.id.layout_ampm, View.GONE);
               }

               // The date string gets " / " and the week number when week display is on, e.g. a
               // date text followed by " / 23".
               String DateStr = TimeFormatter.formatDateWithZone(new Date(), Prefs.getDateFormat(), currCityTimeZone, Prefs.shouldRemoveHourZero());
               // WEEK_OF_YEAR comes from a Calendar in the same time zone as the date, using the
               // default locale's week rules.
               String WeekNumber = String.valueOf(Calendar.getInstance(
                     currCityTimeZone).get(Calendar.WEEK_OF_YEAR));
               if (Prefs.shouldShowWeek())
                  DateStr += " / " + WeekNumber;

               // The date image uses a fixed size of 24, not the clock font size preference.
               dateBitmap = BitmapUtils.drawTextBitmap(DateStr, font,
                     primaryColor, secondaryColor, 24);
               views.setImageViewBitmap(R.id.img_date, dateBitmap);

               // Each text field is written twice: the plain id gets the primary colour and the
               // "_s" id the shadow colour, so both must always receive the same text.
               views.setTextViewText(R.id.w_city, currentLocation.name);
               views.setTextViewText(R.id.w_city_s, currentLocation.name);
               // The condition text is looked up with the day/night marker stripped, while the
               // icon below is chosen from the full condition.
               String currentCondCode = WeatherIconMapper.stripDayNight(currentLocation.weather.current.condition);

               views.setTextViewText(R.id.w_cond, ResourceLookup.getLocalizedString(currentCondCode));
               views.setTextViewText(R.id.w_cond_s, ResourceLookup.getLocalizedString(currentCondCode));

               // The icon is chosen from the full condition, the location's coordinates, the
               // CURRENT forecast type and the weather provider preference.
               int currentWeatherIcon = WeatherIconMapper.getIconResId(
                       currentLocation.weather.current.condition,
                       new Place(currentLocation.latitude, currentLocation.longitude),
                       WeatherIconMapper.ForecastType.CURRENT,
                       Prefs.getWeatherProvider(),
                       "void",
                       "void",
                       "void",
                       true);

               // Icon set 0 shows the normal icon view and hides the dark one; any other value
               // does the reverse, so only one of the two is visible.
               if (Prefs.getThemeIconSet() == 0) {
                  views.setViewVisibility(R.id.w_icon, View.VISIBLE);
                  views.setViewVisibility(R.id.w_icon_dark, View.GONE);
                  views.setImageViewResource(R.id.w_icon, currentWeatherIcon);
               } else {
                  views.setViewVisibility(R.id.w_icon, View.GONE);
                  views.setViewVisibility(R.id.w_icon_dark, View.VISIBLE);
                  views.setImageViewResource(R.id.w_icon_dark, currentWeatherIcon);
               }

               views.setTextViewText(R.id.w_temp, WeatherFormatter.formatTemperature(
                       currentLocation.weather.current));
               views.setTextViewText(R.id.w_temp_s, WeatherFormatter.formatTemperature(
                       currentLocation.weather.current));

               // Each optional line (feels-like, humidity, wind, pressure, high/low) is shown or
               // hidden by toggling its "_f" container, which holds both the text and its twin.
               if (Prefs.shouldShowFeelsLike()) {
                  views.setViewVisibility(R.id.w_feels_like_f, View.VISIBLE);
                  views.setTextViewText(R.id.w_feels_like, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(
                          currentLocation.weather.current));
                  views.setTextViewText(R.id.w_feels_like_s, context.getString(R.string.feel_like) + " " + WeatherFormatter.formatTemperatureSecondary(
                          currentLocation.weather.current));
               } else {
                  views.setViewVisibility(R.id.w_feels_like_f, View.GONE);
               }

               if (Prefs.shouldShowHumidity()) {
                  views.setViewVisibility(R.id.w_humi_f, View.VISIBLE);
                  String DisplayText = currentLocation.weather.current.humidity;
                  String HumidityLabel = context.getString(R.string.humidity) + ": ";
                  views.setTextViewText(R.id.w_humi, HumidityLabel + WeatherFormatter.formatHumidity(DisplayText));
                  views.setTextViewText(R.id.w_humi_s, HumidityLabel + WeatherFormatter.formatHumidity(DisplayText));
               } else {
                  views.setViewVisibility(R.id.w_humi_f, View.GONE);
               }

               if (Prefs.shouldShowWind()) {
                  views.setViewVisibility(R.id.w_wind_f, View.VISIBLE);
                  // When the wind data is null, the line still shows its label with nothing after
                  // it.
                  String WindText = "";
                  if (currentLocation.weather.current.wind != null)
                     WindText = WeatherFormatter.formatWind(
                           currentLocation.weather.current.wind,
                           false);
                  String WindLabel = context.getString(R.string.wind) + ": ";
                  views.setTextViewText(R.id.w_wind, WindLabel
                        + WindText);
                  views.setTextViewText(R.id.w_wind_s, WindLabel
                        + WindText);
               } else {
                  views.setViewVisibility(R.id.w_wind_f, View.GONE);
               }

               if (Prefs.shouldShowPressure()) {
                  views.setViewVisibility(R.id.w_pressure_f, View.VISIBLE);
                  String CurrPressure = context.getString(R.string.pressure) + ": " + WeatherFormatter.formatPressure(currentLocation.weather.current.pressure);
                  views.setTextViewText(R.id.w_pressure, CurrPressure);
                  views.setTextViewText(R.id.w_pressure_s, CurrPressure);
               } else {
                  views.setViewVisibility(R.id.w_pressure_f, View.GONE);
               }

               if (Prefs.shouldShowHighLow()) {
                  views.setViewVisibility(R.id.w_low_high_f, View.VISIBLE);
                  // Only the first daily forecast is used for high/low. An empty list throws here,
                  // which skips the rest of this block, including the date/time visibility below.
                  dailyForecasts = locations.getDayForecasts(currentLocation.id);
                  views.setTextViewText(R.id.w_low_high, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
                  views.setTextViewText(R.id.w_low_high_s, WeatherFormatter.formatTemperatureRange(dailyForecasts.get(0)));
               } else {
                  views.setViewVisibility(R.id.w_low_high_f, View.GONE);
               }

               // This block runs after the clock drawing, so its layout_ampm setting is the one
               // that takes effect for this widget.
               if (Prefs.shouldShowDateTime()) {
                  views.setViewVisibility(R.id.img_date, View.VISIBLE);
                  views.setViewVisibility(R.id.img_clock, View.VISIBLE);
                  if (Prefs.shouldShowAmPm())
                     views.setViewVisibility(R.id.layout_ampm, View.VISIBLE);
                  else
                     views.setViewVisibility(R.id.layout_ampm, View.GONE);
               } else {
                  views.setViewVisibility(R.id.img_date, View.GONE);
                  views.setViewVisibility(R.id.img_clock, View.GONE);
                  views.setViewVisibility(R.id.layout_ampm, View.GONE);
               }
            } catch (Exception ex) {
            }
         }

         try {
            // With no saved locations, the app is opened with index -1 instead of the last value
            // left in locationIndex.
            if (Prefs.getPrefInt("location_count") == 0) locationIndex = -1;
            final Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("locationIndex", locationIndex);
            // The request code is the widget id, so each widget keeps its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras on an existing one, because extras do not
            // make intents distinct.
            PendingIntent mainAppIntent = PendingIntent.getActivity(context,
                  appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.w_mid_layout, mainAppIntent);
            views.setOnClickPendingIntent(R.id.w_mid_frame, mainAppIntent);
            // Builds the broadcast that a tap on the city name sends back to this provider;
            // onReceive then advances this widget's stored location.
            final Intent newclocks = new Intent();
            newclocks.setClass(context, WidgetWeather4x2Cal.class);
            newclocks.setAction(AppUtils.rotateCityAction);
            newclocks.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                  appWidgetId);
            PendingIntent cityRotateIntent = PendingIntent
                  .getBroadcast(context, appWidgetId, newclocks,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            // With exactly one location, tapping the city opens the app, since there is nothing to
            // rotate to; otherwise it rotates.
            if (Prefs.getPrefInt("location_count") == 1)
               views.setOnClickPendingIntent(R.id.w_city,
                     mainAppIntent);
            else
               views.setOnClickPendingIntent(R.id.w_city,
                     cityRotateIntent);

            new CalendarReader();

            // events of the coming seven days
            List<CurrentConditions> calEvents = CalendarReader.getCalendarEvents(new Date()
                  .getTime(), new Date().getTime() + 604800000);

            // Events come back in list order, and at most the first two are shown; the window is
            // now plus 604800000 ms, which is 7 × 86,400,000 ms.
            if (calEvents.size() > 0) {
               // The event's condition field is shown as its location line; a null value is shown
               // as empty.
               String eventLocation = calEvents.get(0).condition;
               if (eventLocation == null)
                  eventLocation = "";

               // The address field is used as the event's title line.
               views.setTextViewText(R.id.w_event_1,
                     calEvents.get(0).address);
               views.setTextViewText(R.id.w_event_1_s,
                     calEvents.get(0).address);
               views.setTextViewText(R.id.w_event_1_location, eventLocation);
               views.setTextViewText(R.id.w_event_1_location_s, eventLocation);

               // A nonzero imageCode makes formatTimeRange get true instead of false for the span
               // from sunrise to sunset; the same choice is repeated for the "_s" twin below.
               if (calEvents.get(0).imageCode != 0)
                  views.setTextViewText(
                        R.id.w_event_1_time,
                        TimeFormatter.formatTimeRange(
                              calEvents.get(0).sunrise,
                              calEvents.get(0).sunset,
                              true));
               else
                  views.setTextViewText(
                        R.id.w_event_1_time,
                        TimeFormatter.formatTimeRange(
                              calEvents.get(0).sunrise,
                              calEvents.get(0).sunset,
                              false));

               if (calEvents.get(0).imageCode != 0)
                  views.setTextViewText(
                        R.id.w_event_1_time_s,
                        TimeFormatter.formatTimeRange(
                              calEvents.get(0).sunrise,
                              calEvents.get(0).sunset,
                              true));
               else
                  views.setTextViewText(
                        R.id.w_event_1_time_s,
                        TimeFormatter.formatTimeRange(
                              calEvents.get(0).sunrise,
                              calEvents.get(0).sunset,
                              false));

               Intent intentView = new Intent(Intent.ACTION_VIEW);
               // CalendarContract exists from SDK 14 on; older devices get the same event URI
               // built from a literal content string with the event id taken from locationId.
               if (Build.VERSION.SDK_INT >= 14) {
                  Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                  ContentUris.appendId(builder, calEvents.get(0).locationId);
                  intentView.setData(builder.build());
               } else {
                  intentView.setData(Uri.parse("content://com.android.calendar/events/"
                          + calEvents.get(0).locationId));
               }
               intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               // Both event taps use request code 0, but their data URIs carry different event
               // ids, so the two PendingIntents stay distinct.
               PendingIntent piView = PendingIntent.getActivity(context, 0, intentView, 0);
               views.setOnClickPendingIntent(R.id.w_ev_layout_1, piView);

               // The second slot is filled the same way as the first, from the list's second
               // entry.
               if (calEvents.size() > 1) {
                  eventLocation = calEvents.get(1).condition;
                  if (eventLocation == null)
                     eventLocation = "";

                  views.setTextViewText(R.id.w_event_2,
                        calEvents.get(1).address);
                  views.setTextViewText(R.id.w_event_2_s,
                        calEvents.get(1).address);
                  views.setTextViewText(R.id.w_event_2_location, eventLocation);
                  views.setTextViewText(R.id.w_event_2_location_s, eventLocation);

                  if (calEvents.get(1).imageCode != 0)
                     views.setTextViewText(
                           R.id.w_event_2_time,
                           TimeFormatter.formatTimeRange(
                                 calEvents.get(1).sunrise,
                                 calEvents.get(1).sunset,
                                 true));
                  else
                     views.setTextViewText(
                           R.id.w_event_2_time,
                           TimeFormatter.formatTimeRange(
                                 calEvents.get(1).sunrise,
                                 calEvents.get(1).sunset,
                                 false));

                  if (calEvents.get(1).imageCode != 0)
                     views.setTextViewText(
                             R.id.w_event_2_time_s,
                             TimeFormatter.formatTimeRange(
                                     calEvents.get(1).sunrise,
                                     calEvents.get(1).sunset,
                                     true));
                  else
                     views.setTextViewText(
                           R.id.w_event_2_time_s,
                           TimeFormatter.formatTimeRange(
                                 calEvents.get(1).sunrise,
                                 calEvents.get(1).sunset,
                                 false));

                  // If building the second event's link fails, the slot keeps its text but gets no
                  // click intent from this step.
                  try {
                     Intent secondIntentView = new Intent(Intent.ACTION_VIEW);
                     Uri calIntentViewUri;
                     if (Build.VERSION.SDK_INT >= 14) {
                        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                        ContentUris.appendId(builder, calEvents.get(1).locationId);
                        calIntentViewUri = builder.build();
                     } else {
                        calIntentViewUri = Uri.parse("content://com.android.calendar/events/"
                                + calEvents.get(1).locationId);
                     }
                     secondIntentView.setData(calIntentViewUri);
                     secondIntentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     PendingIntent secondPiView = PendingIntent.getActivity(context, 0, secondIntentView, 0);
                     views.setOnClickPendingIntent(R.id.w_ev_layout_2, secondPiView);
                  } catch (Exception e) {
                  }
               } else {
                  // With only one event, the second slot is blanked and its click removed.
                  views.setTextViewText(R.id.w_event_2, "");
                  views.setTextViewText(R.id.w_event_2_s, "");
                  views.setTextViewText(R.id.w_event_2_location, "");
                  views.setTextViewText(R.id.w_event_2_location_s, "");
                  views.setTextViewText(R.id.w_event_2_time, "");
                  views.setTextViewText(R.id.w_event_2_time_s, "");
                  views.setOnClickPendingIntent(R.id.w_ev_layout_2, null);
               }
            } else {
               // With no events, the first slot shows the no_events text in its location line, and
               // every other event field is blank.
               views.setTextViewText(R.id.w_event_1, "");
               views.setTextViewText(R.id.w_event_1_s, "");
               views.setTextViewText(R.id.w_event_1_location, context.getString(R.string.no_events));
               views.setTextViewText(R.id.w_event_1_location_s, context.getString(R.string.no_events));
               views.setTextViewText(R.id.w_event_1_time, "");
               views.setTextViewText(R.id.w_event_1_time_s, "");
               views.setTextViewText(R.id.w_event_2, "");
               views.setTextViewText(R.id.w_event_2_s, "");
               views.setTextViewText(R.id.w_event_2_location, "");
               views.setTextViewText(R.id.w_event_2_location_s, "");
               views.setTextViewText(R.id.w_event_2_time, "");
               views.setTextViewText(R.id.w_event_2_time_s, "");

               // Repeats the calendar app lookup from the top of the method, so both layouts open
               // a calendar app even though no event URI is available.
               if (Prefs.getPrefString("cal_package", "").equals("") || Prefs.getPrefString("cal_class", "").equals("")) {
                  String[][] calApps = AppUtils.findCalendarApp();
                  if (calApps != null) {
                     Prefs.setPrefString("cal_package", calApps[0][1]);
                     Prefs.setPrefString("cal_class", calApps[0][2]);
                  }
               }

               // Rebuilds the calendar launcher intent from the preferences as they stand after
               // the lookup above.
               calendarAppIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_MAIN)
                       .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(Prefs.getPrefString("cal_package", ""),
                               Prefs.getPrefString("cal_class", ""))), 0);
               views.setOnClickPendingIntent(R.id.w_ev_layout_1, calendarAppIntent);
               views.setOnClickPendingIntent(R.id.w_ev_layout_2, calendarAppIntent);
            }

         } catch (Exception e) {
         }
         // Runs for every widget id, even if either try block above stopped early, so the widget
         // always gets the fields set so far.
         appWidgetManager.updateAppWidget(appWidgetId, views);
      }

      // Runs once after the loop, after every widget has been pushed.
      recycleBitmaps();
   }

   /**
    * Sets the primary colour on each plain text view the layout has; setSecondaryTextColor mirrors
    * this list with the "_s" ids.
    */
   private static void setPrimaryTextColor(RemoteViews view, int color) {
      view.setTextColor(R.id.w_city, color);
      view.setTextColor(R.id.w_cond, color);
      view.setTextColor(R.id.w_temp, color);
      view.setTextColor(R.id.w_feels_like, color);
      view.setTextColor(R.id.w_humi, color);
      view.setTextColor(R.id.w_wind, color);
      view.setTextColor(R.id.w_pressure, color);
      view.setTextColor(R.id.w_low_high, color);
      view.setTextColor(R.id.w_event_1, color);
      view.setTextColor(R.id.w_event_1_time, color);
      view.setTextColor(R.id.w_event_1_location, color);
      view.setTextColor(R.id.w_event_2, color);
      view.setTextColor(R.id.w_event_2_time, color);
      view.setTextColor(R.id.w_event_2_location, color);
   }

   /**
    * Frees the native memory of the three drawn bitmaps and clears the fields, then asks the VM
    * for a collection; any exception is ignored.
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
         System.gc();
      } catch (Exception e) {
      }
   }

   /**
    * Gives the "_s" twin views the shadow colour; with 0 they are transparent.
    */
   private static void setSecondaryTextColor(RemoteViews view, int color) {
      view.setTextColor(R.id.w_city_s, color);
      view.setTextColor(R.id.w_cond_s, color);
      view.setTextColor(R.id.w_temp_s, color);
      view.setTextColor(R.id.w_feels_like_s, color);
      view.setTextColor(R.id.w_humi_s, color);
      view.setTextColor(R.id.w_wind_s, color);
      view.setTextColor(R.id.w_pressure_s, color);
      view.setTextColor(R.id.w_low_high_s, color);
      view.setTextColor(R.id.w_event_1_s, color);
      view.setTextColor(R.id.w_event_1_time_s, color);
      view.setTextColor(R.id.w_event_1_location_s, color);
      view.setTextColor(R.id.w_event_2_s, color);
      view.setTextColor(R.id.w_event_2_time_s, color);
      view.setTextColor(R.id.w_event_2_location_s, color);
   }

   /**
    * Each recognised action ends in a refresh of every widget of this provider, not only the one
    * that sent it.
    */
   @Override
   public void onReceive(final Context context, Intent intent) {
      // The base class routes ACTION_APPWIDGET_UPDATE to onUpdate, so that action gets a direct
      // refresh here and then a posted one below.
      super.onReceive(context, intent);

      initHelpers();

      if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
            || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
         // With no saved locations, an update also sends the enforceWidgetUpdateAction broadcast
         // before the refresh is posted.
         if (Prefs.getPrefInt("location_count") == 0
               && intent.getAction().equals(
                     AppWidgetManager.ACTION_APPWIDGET_UPDATE))
            context.sendBroadcast(new Intent(
                  AppUtils.enforceWidgetUpdateAction));
         // Re-reads the widget ids at run time, so widgets added or removed since the broadcast
         // are taken into account; with none left, nothing is drawn.
         handler.post(new Runnable() {
            public void run() {
               try {
                  ComponentName thisAppWidget = new ComponentName(context,
                        WidgetWeather4x2Cal.class);
                  AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                  int[] appWidgetIds = appWidgetManager
                        .getAppWidgetIds(thisAppWidget);
                  if (appWidgetIds.length == 0)
                     return;
                  updateWidgets(context, appWidgetIds, appWidgetManager);
               } catch (Exception e) {
               }
            }
         });
      }

      // The wake-up action triggers the same posted refresh as the update actions.
      if (intent.getAction().equals(AppUtils.wakeupAction)) {
         handler.post(new Runnable() {
            public void run() {
               try {
                  ComponentName thisAppWidget = new ComponentName(context,
                        WidgetWeather4x2Cal.class);
                  AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                  int[] appWidgetIds = appWidgetManager
                        .getAppWidgetIds(thisAppWidget);
                  if (appWidgetIds.length == 0)
                     return;
                  updateWidgets(context, appWidgetIds, appWidgetManager);
               } catch (Exception e) {
               }
            }
         });
      }

      // Rotation needs the widget id extra that updateWidgets puts on the city tap; without it the
      // action is ignored.
      if (intent.getAction().equals(AppUtils.rotateCityAction)
            && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
         final int widgetId = intent.getIntExtra(
               AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
         handler.post(new Runnable() {
            public void run() {

               // Reads and writes the stored record before refreshing, so updateWidgets picks up
               // the new index when it reads the record.
               TimeRange currWidget = locations
                     .getWidgetInstance(widgetId);

               int locationCount = Prefs.getPrefInt("location_count");

               if (currWidget != null) {
                  int currIndex = currWidget.endMinutes;
                  // The index advances by one and wraps after the last location: with three
                  // locations it goes 0 to 1, 1 to 2, then 2 to 0. With no locations, the count
                  // minus one is -1, so it stays at 0.
                  if (currIndex >= (locationCount - 1))
                     currIndex = 0;
                  else
                     currIndex++;
                  currWidget.endMinutes = currIndex;
                  WeatherRepository.updateWidgetInstance(currWidget);
               } else {
                  // A widget without a record starts at index 1, one past the 0 it showed by
                  // default. With a single location, updateWidgets shows index 0 instead.
                  currWidget = new TimeRange();
                  currWidget.endMinutes = 1;
                  currWidget.startMinutes = widgetId;
                  WeatherRepository.createWidgetInstance(currWidget);
               }

               try {
                  ComponentName thisAppWidget = new ComponentName(context,
                        WidgetWeather4x2Cal.class);
                  AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                  int[] appWidgetIds = appWidgetManager
                        .getAppWidgetIds(thisAppWidget);

                  if (appWidgetIds.length == 0)
                     return;

                  // All widgets are refreshed, not only the rotated one.
                  updateWidgets(context, appWidgetIds, appWidgetManager);
               } catch (Exception e) {
               }
            }
         });
      }
   }

   /**
    * Called by the system for scheduled updates and, through super.onReceive, for update
    * broadcasts; any failure is caught so super.onUpdate still runs.
    */
   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager,
         int[] appWidgetIds) {
      try {
         updateWidgets(context, appWidgetIds, appWidgetManager);
      } catch (Exception e) {
      }
      super.onUpdate(context, appWidgetManager, appWidgetIds);
   }

   /**
    * Holds the base views during a call and, inside the loop, the clone for the widget being
    * filled; every call to updateWidgets sets it again.
    */
   private RemoteViews views = null;
}
