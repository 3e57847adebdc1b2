/*
 * Shows and edits the home-screen widget's settings: text and shadow colors, background color,
 * widget style, fonts, the clock and calendar apps it opens, and the calendar list. onCreate
 * inflates the preference hierarchy and looks up each preference by key. It then attaches click
 * handlers that open color pickers, a style dialog, app pickers or the calendar list. Color
 * choices are committed through Prefs and also kept as comma-separated strings, which seed the
 * picker the next time it opens. A shared-preference listener and the app-picker results both call
 * refreshSummaries, which rewrites summaries and shows or hides the background-color item
 * according to the stored style.
 */
package com.drabeto.weather.view;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.bean.leap.weather.live.R;
import com.drabeto.weather.controller.AppRef;
import com.drabeto.weather.controller.AppUtils;
import com.drabeto.weather.controller.AppUtils.RefreshState;
import com.drabeto.weather.controller.AppUtils.ProgressMode;
import com.drabeto.weather.controller.ContextLocaleWrapper;
import com.drabeto.weather.controller.Prefs;
import com.drabeto.weather.controller.StyleAdapter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the callback for both color pickers: the four-int onColorPicked gets ARGB from the
 * background picker, and the RGB-plus-flag overload gets text or shadow colors.
 */
public class AppWidgetPreferences extends PreferenceActivity implements ColorPickerDialog.OnColorPickedListener, ColorPickerWithAlphaDialog.OnColorWithAlphaPickedListener {
	private SharedPreferences prefs;
	private OnSharedPreferenceChangeListener prefsListener;

	Prefs settingsHelper;

	/**
	 * Map a stored preference value to its display name; refreshSummaries fills them from resource
	 * arrays the first time it runs.
	 */
	private Map<String, String> fontSizeNames = new HashMap<String, String>();
	private Map<String, String> fontNames = new HashMap<String, String>();
	/**
	 * Keyed by the style index as text, so the third entry of widgetStyles is stored under "2",
	 * matching the int saved as widget_style.
	 */
	Map<String, String> widgetStyleNames = new HashMap<String, String>();

	private int textColor, textShadowColor, widgetBgColor;
	/**
	 * Starting colors handed to the pickers, as comma-separated components; onCreate replaces
	 * these defaults with the stored colors, and the background string carries alpha first.
	 */
	String textColorString = "255,255,255",
			textShadowColorString = "50,50,50",
			widgetBgColorString = "255,255,255,255";

	private AWPreferenceScreen textColorScreen, textShadowColorScreen,
			clockAppScreen, calAppScreen, calListScreen;

	AWPreferenceScreen widgetStyleScreen;

	private AWBackgroundWidgetPreference widgetBgColorPref;

	private PreferenceScreen mainScreen;

	AWCheckBoxPreference showHourlyForecastBox,showMoonPhaseBox;

	private ListPreference clockFontSizePref;
	ListPreference widgetFontPref;

	private String[] fontSizeEntries = null;
	private String[] fontSizeValues = null;

	private String[] fontNameEntries = null;

	private boolean[] checkedStates = null;

	String unusedTitle = "", unusedSummary = "";

	///////////////////////////////////////////////////////////////////////////
	////////////////////////// A C T I V I T Y //////////////////////////
	///////////////////////////////////////////////////////////////////////////

	ProgressDialog progressDialog;
	/**
	 * Created with the activity, so posted runnables run on its thread after the current click
	 * handler has returned.
	 */
	Handler handler = new Handler();

	/**
	 * Needs the preference fields from onCreate first; prefs is null until then, and the whole
	 * body is skipped. Any exception ends the refresh silently, leaving the later summaries as
	 * they were.
	 */
	final void refreshSummaries() {

		try {

			if (prefs != null) {

				// The loop runs over the values array, so the names array must have at least as
				// many entries; value i is paired with name i.
				if (fontSizeNames.isEmpty()) {
					String[] fontSizeAssets = getResources().getStringArray(R.array.fontSize);
					String[] fontSizeAssetsValues = getResources().getStringArray(R.array.fontSizeValues);
					for (int i = 0; i < fontSizeAssetsValues.length; i++) {
						fontSizeNames.put(fontSizeAssetsValues[i], fontSizeAssets[i]);
					}
				}

				if (fontNames.isEmpty()) {
					String[] fontAssets = getResources().getStringArray(R.array.fontNames);
					String[] fontAssetsValues = getResources().getStringArray(R.array.fontValues);
					for (int i = 0; i < fontAssetsValues.length; i++) {
						fontNames.put(fontAssetsValues[i], fontAssets[i]);
					}
				}
				
				// A style's index becomes its key, e.g. the sixth style name is stored under "5".
				if (widgetStyleNames.isEmpty()) {
					String[] styleAssets = getResources().getStringArray(R.array.widgetStyles);
					for (int i = 0; i < styleAssets.length; i++) {
						widgetStyleNames.put(String.valueOf(i), styleAssets[i]);
					}
				}

				// refresh custom clock app item system
				if (Prefs.getPrefString("clock_app_name", "").equals("")) {
					// A saved app name wins; otherwise the label is read from the saved package,
					// an uninstalled package gives an empty summary, and if both are empty the
					// summary is left alone.
					if (!Prefs.getPrefString("clock_package", "").equals("")) {
						PackageManager pm = this.getPackageManager();
						ApplicationInfo ai;
						try {
							ai = pm.getApplicationInfo(
									Prefs.getPrefString("clock_package", ""), 0);
						} catch (final PackageManager.NameNotFoundException e) {
							ai = null;
						}
						final String applicationName = (String) (ai != null ? pm
								.getApplicationLabel(ai) : "");
						clockAppScreen.setSummary(applicationName );
					}
				} else {
					clockAppScreen.setSummary( Prefs.getPrefString("clock_app_name", ""));
				}

				// refresh custom calendar app item system
				if (Prefs.getPrefString("cal_app_name", "").equals("")) {
					// Same rule as the clock app, using the cal_ keys.
					if (!Prefs.getPrefString("cal_package", "").equals("")) {
						PackageManager pm = this.getPackageManager();
						ApplicationInfo ai;
						try {
							ai = pm.getApplicationInfo(
									Prefs.getPrefString("cal_package", ""), 0);
						} catch (final PackageManager.NameNotFoundException e) {
							ai = null;
						}
						final String applicationName = (String) (ai != null ? pm
								.getApplicationLabel(ai) : "");
								calAppScreen.setSummary(applicationName);
					}
				} else {
						calAppScreen.setSummary(Prefs.getPrefString("cal_app_name", ""));
				}
				
				// The stored index picks the summary; an index with no entry in widgetStyleNames
				// yields a null summary.
				int style = Prefs.getPrefInt("widget_style");
				
				Object wStyleName = widgetStyleNames.get(String.valueOf(style));
				widgetStyleScreen.setSummary((CharSequence) wStyleName);
				
				// Turns the stored value into its display name; a value missing from the map gives
				// a null summary.
				clockFontSizePref.setSummary(fontSizeNames.get( clockFontSizePref.getValue()));
				widgetFontPref.setSummary(fontNames.get(widgetFontPref.getValue()));

				// Called on every refresh so the background item follows a style change made
				// anywhere.
				updateBackgroundPrefVisibility();
			}
		} catch(Exception e) {

		}
	}

	/**
	 * Only style 5 shows the background-color item; styles 0 to 4 remove it, and any other value
	 * leaves the screen unchanged.
	 */
	final void updateBackgroundPrefVisibility()
	{

		switch(Prefs.getPrefInt("widget_style"))
		{
			case 0: 
			case 1:
			case 2:
			case 3:
			case 4:
				
				// The findPreference checks keep the item from being removed when absent or added
				// twice.
				if(mainScreen.findPreference(widgetBgColorPref.getKey())!=null)
				{
					mainScreen.removePreference(widgetBgColorPref);
				}
				break;
				
			case 5:
				
				if(mainScreen.findPreference(widgetBgColorPref.getKey())==null)
				{
					mainScreen.addPreference(widgetBgColorPref);
				}
				break;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	////////////////////////// COLOR PICKED LISTENERS //////////////////////////
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onColorPicked(int alpha, int red, int green, int blue) {
		// Packs the channels into one int, e.g. 128, 255, 0, 0 gives 0x80FF0000.
		int selectedColor = Color.argb(alpha, red, green, blue);

		// Points the shared Prefs store at the app's default preferences before the commit.
		Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
		Prefs.commitPrefInt("widget_bg_color", selectedColor);

		// For the example above this becomes "128,255,0,0", the start color for the next
		// background picker.
		widgetBgColorString = String.valueOf(alpha) + "," + String.valueOf(red) + "," + String.valueOf(green) + "," + String.valueOf(blue);

		Prefs.getAppLang();
		// Sent after the commit, so the update sees the new color.
		AppUtils.sendWidgetUpdate(ProgressMode.NO_ACTION);
		
		// Taken together, these two checks leave the background item on the main screen: a present
		// item is removed and then added back.
		if (mainScreen.findPreference(widgetBgColorPref.getKey()) != null) {
			mainScreen.removePreference(widgetBgColorPref);
		}
		
		if (mainScreen.findPreference(widgetBgColorPref.getKey()) == null) {
			mainScreen.addPreference(widgetBgColorPref);
		}
	}

	@Override
	public void onColorPicked(int red, int green, int blue, boolean shadow) {
		if (shadow == false) {
			// Color.rgb sets alpha to 255, so text and shadow colors are always opaque.
			int selectedColor = Color.rgb(red, green, blue);

			Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
			Prefs.commitPrefInt("text_color", selectedColor);

			// E.g. 255, 200, 0 is stored as "255,200,0" and reopens the picker at that color.
			textColorString = String.valueOf(red) + "," + String.valueOf(green) + "," + String.valueOf(blue);
		} else {
			int selectedColor = Color.rgb(red, green, blue);

			Prefs.prefs = PreferenceManager.getDefaultSharedPreferences(AppRef.getAppContext());
			Prefs.commitPrefInt("text_shadow_color", selectedColor);

			textShadowColorString = String.valueOf(red) + "," + String.valueOf(green) + "," + String.valueOf(blue);
		}

		Prefs.getAppLang();
		AppUtils.sendWidgetUpdate(ProgressMode.NO_ACTION);
	}

	///////////////////////////////////////////////////////////////////////////
	////////////////////////// A C T I V I Y R E S U L T S//////////////////////////
	///////////////////////////////////////////////////////////////////////////

	static int requestCode = 1001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// this.requestCode is the static 1001, which the parameter shadows; the clock and calendar
		// pickers both launch with it, so returning from either refreshes the summaries and shows
		// the chosen app.
		if (requestCode == this.requestCode) {
			refreshSummaries();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	////////////////////////// P R E F E R E N C E S //////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private ImageView upButton;
	private TextView actionBarTitle, actionBarSubtitle;
	/**
	 * Order matters here: the custom layout must be set before its views are found, and the
	 * preference resource must be added before any findPreference call. The color strings must be
	 * built before the pickers can be opened.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (settingsHelper == null)
			settingsHelper = Prefs.getInstance();

		setTitle(getString(R.string.title_widget_settings_cat));
		// Supplies the up button and the title views that are looked up next.
		setContentView(R.layout.settings_action_bar);
		if (upButton == null)
			upButton = (ImageView) findViewById(R.id.img_up);
		if (actionBarTitle == null)
			actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
		if (actionBarSubtitle == null)
			actionBarSubtitle = (TextView) findViewById(R.id.action_bar_subtitle);
		// The title is set just above, so the custom bar shows the widget-settings caption.
		actionBarTitle.setText(getTitle());
		upButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addPreferencesFromResource(R.layout.sub_preferences);

		// Only RGB is kept for text colors, e.g. 0xFFFF8000 becomes "255,128,0".
		textColor = Prefs.getTextColor();
		textColorString = String.valueOf(Color.red(textColor)) + "," + String.valueOf(Color.green(textColor)) + "," + String.valueOf(Color.blue(textColor));
		textShadowColor = Prefs.getTextShadowColor();
		textShadowColorString = String.valueOf(Color.red(textShadowColor)) + "," + String.valueOf(Color.green(textShadowColor)) + "," + String.valueOf(Color.blue(textShadowColor));
		
		widgetBgColor = Prefs.getWidgetBgColor();
		// The background keeps alpha in front, e.g. 0x80FFFFFF becomes "128,255,255,255".
		widgetBgColorString = String.valueOf(Color.alpha(widgetBgColor)) + "," + String.valueOf(Color.red(widgetBgColor)) + "," + String.valueOf(Color.green(widgetBgColor)) + "," + String.valueOf(Color.blue(widgetBgColor));

		///////////////////////////////////////////////////////////////////////////
		//////////////////////////FIND ELEMENTS //////////////////////////
		///////////////////////////////////////////////////////////////////////////

		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The keys must match the preference XML, and each cast assumes the type declared there; a
		// missing key leaves the field null.
		if (mainScreen == null)
			mainScreen = (PreferenceScreen) this.findPreference("mainPrefScreen");

		if (textColorScreen == null)
			textColorScreen = (AWPreferenceScreen) this.findPreference("text_color");

		if (textShadowColorScreen == null)
			textShadowColorScreen = (AWPreferenceScreen) this.findPreference("text_shadow_color");
		
		if (widgetStyleScreen == null)
			widgetStyleScreen = (AWPreferenceScreen) this.findPreference("btnSetWidgetStyle");
		
		if (widgetBgColorPref == null)
		    widgetBgColorPref = (AWBackgroundWidgetPreference) this.findPreference("widget_bg_color");

		if (showHourlyForecastBox == null) {
			showHourlyForecastBox = (AWCheckBoxPreference) this.findPreference("show_hourly_forecast");
		}
		if (showMoonPhaseBox == null) {
			showMoonPhaseBox = (AWCheckBoxPreference) this.findPreference("show_moon_phase");
		}

		if (calAppScreen == null)
			calAppScreen = (AWPreferenceScreen) this.findPreference("btnSetCalPackage");

		if (clockAppScreen == null)
			clockAppScreen = (AWPreferenceScreen) this.findPreference("btnSetClockPackage");

		if (clockFontSizePref == null)
			clockFontSizePref = (ListPreference) this.findPreference("clock_font_size");

		if (widgetFontPref == null)
			widgetFontPref = (ListPreference) this.findPreference("widget_font");

		if (calListScreen == null)
			calListScreen = (AWPreferenceScreen) this.findPreference("cal_list");

		///////////////////////////////////////////////////////////////////////////
		////////////////////////// A S S I G N E L E M E N T S //////////////////////////
		///////////////////////////////////////////////////////////////////////////
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		// A touch outside the progress dialog does nothing; back cancels it, and the cancel
		// dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog.dismiss();
			}
		});
		
		///////////////////////////////////////////////////////////////////////////
		////////////////////////// S E T L I S T E N E R S //////////////////////////
		///////////////////////////////////////////////////////////////////////////

		textColorScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			// Returning false leaves the click unconsumed, as do most handlers here.
			public boolean onPreferenceClick(final Preference preference) {
				(new ColorPickerDialog(AppWidgetPreferences.this, AppWidgetPreferences.this, textColorString,false)).show();
				return false;
			}
		});

		textShadowColorScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				(new ColorPickerDialog(AppWidgetPreferences.this, AppWidgetPreferences.this, textShadowColorString,true)).show();
				return false;
			}
		});
		
		widgetBgColorPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference preference)
            {
                (new ColorPickerWithAlphaDialog(AppWidgetPreferences.this, AppWidgetPreferences.this, widgetBgColorString)).show();
                return false;
            }
        });
		
		// Shows a progress dialog, then builds the style list on a posted runnable and dismisses
		// the progress once the list is visible.
		widgetStyleScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {

				// show the progress dialog while the style selector is prepared
				RefreshState state = RefreshState.WAIT;
				try {
					// state is set to WAIT just above, so only the strFetchingData message is
					// applied.
					if (state == RefreshState.SEARCH) {
						progressDialog.setMessage(getString(R.string.strOnSearching));
					} else if (state == RefreshState.UPDATE) {
						progressDialog.setMessage(getString(R.string.strOnUpdating));
					} else if (state == RefreshState.WAIT) {
						progressDialog.setMessage(getString(R.string.strFetchingData));
					}
					// The isFinishing check keeps a dialog from being shown on an activity that is
					// closing.
					if (!progressDialog.isShowing() && !isFinishing()) progressDialog.show();
				} catch (Exception e) {}
				
				// Posting lets the progress dialog appear before the style dialog is built on a
				// later loop pass.
				handler.post(new Runnable() {

					@Override
					public void run() {
						
						final Dialog dialog = new Dialog(AppWidgetPreferences.this);
						
						dialog.setContentView(R.layout.widget_style_selector);
						dialog.setTitle(getString(R.string.widget_style));
						dialog.setCanceledOnTouchOutside(false);
						
				        ListView lv = (ListView)dialog.findViewById(R.id.widget_style_list);
				        String[] widgetStyles = getResources().getStringArray(R.array.widgetStyles);
				        StyleAdapter sAdapter =  new StyleAdapter(AppWidgetPreferences.this, widgetStyles);
				        lv.setAdapter(sAdapter);
				        
				        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> parent, final View view,
				                int position, long id) {
				                
				                // The row position is the style number, e.g. tapping the sixth row
				                // stores 5, and the visibility update below then adds the
				                // background item.
				                settingsHelper.setPrefInt("widget_style", position);
				                Prefs.getAppLang();
				                AppUtils.sendWidgetUpdate(ProgressMode.NO_ACTION);
				                // The summary is read back from the stored value, so it matches
				                // what was saved.
				                widgetStyleScreen.setSummary(widgetStyleNames.get(String.valueOf(settingsHelper.getPrefInt("widget_style"))));
				                
				                updateBackgroundPrefVisibility();
				                dialog.dismiss();
				            }

				        });
				        
				        dialog.setOnCancelListener(new OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						});
				        
				        if (!isFinishing()) dialog.show();
				        
				        try {
							// Runs after the style dialog is shown, so the progress dialog covers
							// the time spent building it.
							if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
						} catch (Exception e) {} 
						
					}
				});
				return false;
			}
		});

		clockAppScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				// The clock picker differs from the calendar picker only by the isClockApp extra;
				// both use requestCode, so onActivityResult refreshes when either returns.
				Intent intent = new Intent(AppWidgetPreferences.this, AppListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("isClockApp", true);
				handler.post(new Runnable() {

					@Override
					public void run() {
						startActivityForResult(intent, requestCode);
					}
				});
				return false;
			}
		});

		calAppScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				Intent intent = new Intent(AppWidgetPreferences.this, AppListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				handler.post(new Runnable() {

					@Override
					public void run() {
						startActivityForResult(intent, requestCode);
					}
				});
				return false;
			}
		});

		calListScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(final Preference preference) {
				// If the calendar permission is granted, the list opens at once; otherwise a
				// request with code 14 is made, and onRequestPermissionsResult finishes the job.
				int permissionState = ContextCompat.checkSelfPermission(AppRef.getAppContext(), Manifest.permission.READ_CALENDAR);
				if (permissionState == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(AppWidgetPreferences.this, CalListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				handler.post(new Runnable() {

					@Override
					public void run() {
						startActivity(intent);
					}
				});
				} else {

					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(AppWidgetPreferences.this,
							new String[]{Manifest.permission.READ_CALENDAR},
							14);
				}
				// Unlike the other handlers, this returns true and consumes the click.
				return true;
			}
		});

		///////////////////////////////////////////////////////////////////////////
		////////////////////////// S H A R E D P R E F E R E N C E L I S T E N E R //////////////////////////
		///////////////////////////////////////////////////////////////////////////

		prefsListener = new OnSharedPreferenceChangeListener() {

			// Runs for every key change. A font change sends one widget update before the common
			// refresh and update at the end, so it sends two in all.
			public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {

				if (key.equals(widgetFontPref.getKey())) {

					Prefs.getAppLang();
					AppUtils.sendWidgetUpdate(ProgressMode.NO_ACTION);
				}
				if (key.equals(showHourlyForecastBox.getKey())) {
					// Hourly forecast and moon phase exclude each other. E.g. checking hourly
					// while moon is on unchecks moon; that write calls back with the moon key,
					// finds moon off and changes nothing more.
					if (showHourlyForecastBox.isChecked()){
						if (showMoonPhaseBox.isChecked()){
							showMoonPhaseBox.setChecked(false);
						}
					}
				}
				if (key.equals(showMoonPhaseBox.getKey())) {
					if (showMoonPhaseBox.isChecked()){
						if (showHourlyForecastBox.isChecked()){
							showHourlyForecastBox.setChecked(false);
						}
					}
				}
				refreshSummaries();
				Prefs.getAppLang();
				AppUtils.sendWidgetUpdate(ProgressMode.NO_ACTION);
			}

		};

		// SharedPreferences holds its listeners weakly, so the prefsListener field is what keeps
		// this listener alive.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		// Runs before the list entries below are set, but the summaries rely only on the maps and
		// stored values.
		refreshSummaries();

		///////////////////////////////////////////////////////////////////////////
		////////////////////////// L I S T P R E F E R E N C E S //////////////////////////
		///////////////////////////////////////////////////////////////////////////

		if (clockFontSizePref != null) {
			clockFontSizePref.setTitle(getString(R.string.clock_font_size));
			clockFontSizePref.setEntries(getResources().getStringArray(R.array.fontSize));
			clockFontSizePref.setEntryValues(getResources().getStringArray(R.array.fontSizeValues));
			clockFontSizePref.setDialogTitle(getString(R.string.clock_font_size));
			clockFontSizePref.setNegativeButtonText(getString(R.string.strBtnCancel));
		}

		if (widgetFontPref != null) {
			widgetFontPref.setTitle(getString(R.string.change_font_title));
			// Set after refreshSummaries, so the font item shows this generic text until the next
			// refresh replaces it with the font name.
			widgetFontPref.setSummary(getString(R.string.change_font_summary));
			widgetFontPref.setEntries(getResources().getStringArray(R.array.fontNames));
			widgetFontPref.setEntryValues(getResources().getStringArray(R.array.fontValues));
			widgetFontPref.setDialogTitle(getString(R.string.change_font_title));
			widgetFontPref.setNegativeButtonText(getString(R.string.strBtnCancel));
		}
		// Hides the banner ad type while this screen is open.
		Appodeal.hide(AppWidgetPreferences.this, Appodeal.BANNER);
	} //oncreate

	/////////////////////////////////////////////////////////////////////////////
	//////////////////////////// L A N G U A G E ////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////

	@Override
    protected void attachBaseContext(Context base) {
		// Runs before onCreate, so the chosen locale wraps the base context before any string
		// resources are loaded; a null from parseLocale falls back to the device default.
		Prefs.getInstance();
        Locale locale = AppUtils.parseLocale(Prefs.getAppLang());
        if (locale == null) {
            locale = Locale.getDefault();
        }
        super.attachBaseContext(ContextLocaleWrapper.wrap(base, locale));
    }

	/////////////////////////////////////////////////////////////////////////////
	//////////////////////////// K E Y L I S T E N E R S ////////////////////////
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the menu key on API 16 or lower on the manufacturer tested, the key-down is consumed
		// and onKeyUp opens the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (Build.VERSION.SDK_INT <= 16) {
				if (Build.MANUFACTURER.compareTo("LGE") == 0)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (Build.VERSION.SDK_INT <= 16) {
				if (Build.MANUFACTURER.compareTo("LGE") == 0) {
					openOptionsMenu();
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item closes the screen, like the custom up button.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// 14 matches the request made by the calendar-list item; results for any other code are
		// ignored.
		switch (requestCode) {
			case 14: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					final Intent intent = new Intent(AppWidgetPreferences.this, CalListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					handler.post(new Runnable() {
						@Override
						public void run() {
							startActivity(intent);
						}
					});

				} else {
					Toast.makeText(this, getString(R.string.calendar_permission_body), Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	@Override
	protected void onStop() {
		// Dismisses a progress dialog that is still showing when the activity stops.
		super.onStop();
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
