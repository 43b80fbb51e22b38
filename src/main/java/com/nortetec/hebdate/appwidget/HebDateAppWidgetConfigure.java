package com.nortetec.hebdate.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nortetec.hebdate.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ColorTheme;
import app.core.PercentSeekListener;
import app.core.PermissionBaseActivity;
import app.core.SaveClickListener;
import app.core.ValueSeekListener;

/**
 * Supports configuration data for all of the widget types provided in the app.
 * These include the small today's date provider and large calendar provider.
 */
public class HebDateAppWidgetConfigure extends PermissionBaseActivity {
	/**
	 * The spinner position is the index into whichever list is chosen in onCreate. Only the type 1
	 * widget gets the two transparent entries; the other lists stop at black.
	 */
	private final String[] colorNamesAll = {
			"red", "pink", "purple", "deep_purple", "indigo", "blue", "light_blue", "cyan",
			"teal", "green", "light_green", "lime", "yellow", "amber", "orange",
			"deep_orange", "brown", "gray", "blue_gray", "black",
			"transparent_light", "transparent_dark"
	};

	private final String[] colorNames = {
			"red", "pink", "purple", "deep_purple", "indigo", "blue", "light_blue", "cyan",
			"teal", "green", "light_green", "lime", "yellow", "amber", "orange",
			"deep_orange", "brown", "gray", "blue_gray", "black"
	};

	private final String[] monthColorNames = {
			"red", "pink", "purple", "deep_purple", "indigo", "blue", "light_blue", "cyan",
			"teal", "green", "light_green", "lime", "yellow", "amber", "orange",
			"deep_orange", "brown", "gray", "blue_gray", "black"
	};

	public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public Spinner colorSpinner;
	public CheckBox duskCheckBox;
	public RadioGroup lunarRadioGroup;
	public TextView fontSizeText;
	public TextView transparencyText;
	public CheckBox darkBackgroundCheckBox;
	public Spinner eventsSpinner;
	public Float fontSize;
	public int transparency;

	private SaveClickListener clickListener = new SaveClickListener(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		setTitle(R.string.settings_title);

		// Set first so that backing out, or any finish() below, reports cancellation and the host
		// does not keep the new widget.
		setResult(RESULT_CANCELED);
		this.setContentView(R.layout.appwidget_configure);

		colorSpinner = (Spinner) findViewById(R.id.colorSpinner);
		duskCheckBox = (CheckBox) findViewById(R.id.duskCheckbox);
		lunarRadioGroup = (RadioGroup) findViewById(R.id.lunarRadioGroup);
		fontSizeText = (TextView) findViewById(R.id.fontValueLabel);
		transparencyText = (TextView) findViewById(R.id.transparencyValueLabel);
		darkBackgroundCheckBox = (CheckBox) findViewById(R.id.darkBackgroundCheckbox);

		this.findViewById(R.id.buttonOK).setOnClickListener(clickListener);
		this.findViewById(R.id.buttonCancel).setOnClickListener(clickListener);

		// Find the widget id from the intent.
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If the intent doesn't have a widget id, then we are
		// unable to launch the preferences page.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// If this is an invalid appWidgetId, then bail out.
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		if (appWidgetInfo == null || appWidgetInfo.provider == null) {
			finish();
			return;
		}

		// Types are 1 for the small today's date widget, 2 for the Hebrew date widget and 3 for
		// the month widget. The type decides which panels stay visible and which keys saveSettings
		// writes.
		final int widgetType = HebDateAppWidgetConfigure.getWidgetType(appWidgetInfo);
		final WidgetSettings settings = HebDateAppWidgetConfigure.loadSettings(this, appWidgetId, widgetType);

		this.fontSize = settings.fontSize;
		this.transparency = settings.transparency;
		this.eventsSpinner = (Spinner) findViewById(R.id.calendarEventsSpinner);

		// Month widget
		if (widgetType == 3) {
			// The month widget hides the dusk option and forces it off, so a save stores false for
			// it.
			this.duskCheckBox.setChecked(false);
			this.duskCheckBox.setVisibility(View.GONE);

			this.lunarRadioGroup.check(settings.lunar ? R.id.radioHebDate : R.id.radioGregDate);

			// Populate the events spinner
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.calendar_events_options, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown);
			this.eventsSpinner.setAdapter(adapter);
			// The stored events value is used directly as the spinner position. The default 0 is
			// the first option, and hasEvents counts only nonzero values as showing events.
			this.eventsSpinner.setSelection(settings.events);
		} else {
			this.duskCheckBox.setChecked(settings.dusk);
			this.lunarRadioGroup.setVisibility(View.GONE);
			this.eventsSpinner.setVisibility(View.GONE);
		}

		// Month and Hebrew date widgets
		if (widgetType == 3 || widgetType == 2) {
			final SeekBar seekSize = (SeekBar) this.findViewById(R.id.seekSize);
			seekSize.setMax(100);
			// Progress 0..100 maps to font size 0.5..1.5. The default 0.8 gives progress 30 and
			// the label "80%", since the percent format keeps no fraction digits.
			seekSize.setProgress((int) (this.fontSize * 100) - 50);
			NumberFormat defaultFormat = NumberFormat.getPercentInstance();
			defaultFormat.setMaximumFractionDigits(0);
			String percentageStr = defaultFormat.format(this.fontSize);
			this.fontSizeText.setText(percentageStr);
			seekSize.setOnSeekBarChangeListener(new PercentSeekListener(this));
		} else {
			this.findViewById(R.id.fontSizePanel).setVisibility(View.GONE);
		}

		// Hebrew date widget
		if (widgetType == 2) {
			this.darkBackgroundCheckBox.setChecked(settings.darkBackground);

			final SeekBar seekTrans = (SeekBar) this.findViewById(R.id.seekTransparency);
			seekTrans.setMax(100);
			seekTrans.setProgress(transparency);
			// The width of 2 pads single digits, so 5 shows as " 5%" and 50 as "50%".
			this.transparencyText.setText(String.format(Locale.US, "%2d%%", transparency));
			seekTrans.setOnSeekBarChangeListener(new ValueSeekListener(this));

			// For each checkbox that is found in the table, set its state based on our settings.
			if (settings.limudim != null) {
				final ViewGroup tableParent = (ViewGroup) this.findViewById(R.id.limudimTableParent);
				final int size = settings.limudim.size();
				for (int i = 0; i < size; ++i) {
					// Keys that have no CheckBox tagged with them are skipped.
					final String key = settings.limudim.keyAt(i);
					final View checkView = tableParent.findViewWithTag(key);
					if (checkView != null && checkView instanceof CheckBox) {
						((CheckBox) checkView).setChecked(settings.limudim.valueAt(i));
					}
				}
			}
		} else {
			this.darkBackgroundCheckBox.setVisibility(View.GONE);
			this.findViewById(R.id.opaqueBackgroundWarning).setVisibility(View.GONE);
			settings.limudim = null;
			this.findViewById(R.id.limudimPanel).setVisibility(View.GONE);
		}

		final String[] colors;
		if (widgetType == 1) {
			colors = colorNamesAll;
		} else if (widgetType == 3) {
			colors = monthColorNames;
		} else {
			colors = colorNames;
		}

		// Falls back to position 0 when the stored color is not in the chosen list, e.g. a
		// transparent color on a type 2 or 3 widget.
		final int selectedColor;
		final ColorTheme theme[] = new ColorTheme[colors.length];
		int tmpSelected = 0;
		for (int i = 0; i < theme.length; ++i) {
			final String name = colors[i];
			theme[i] = ColorTheme.fromName(name);

			if (colors[i].equals(settings.color)) {
				tmpSelected = i;
			}
		}
		selectedColor = tmpSelected;

		final ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(this, theme);
		colorAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		this.colorSpinner.setAdapter(colorAdapter);
		this.colorSpinner.setSelection(selectedColor);
	}

	/**
	 * Figures out the widget type based on the provider class name.
	 *
	 * @param appWidgetInfo The widget info object to use.
	 * @return 1 for the small today's date widget, 3 for the month widget, 2 otherwise.
	 */
	public static int getWidgetType(AppWidgetProviderInfo appWidgetInfo) {
		final int widgetType;
		// Matching is by class-name suffix, so a provider whose name ends in neither suffix is
		// treated as type 2.
		if (appWidgetInfo.provider.getClassName().endsWith("TodaysDateSmallProvider")) {
			widgetType = 1;
		} else if (appWidgetInfo.provider.getClassName().endsWith("MonthWidgetProvider")) {
			widgetType = 3;
		} else {
			widgetType = 2;
		}
		return widgetType;
	}

	/**
	 * Save the given WidgetSettings in the proper SharedPreferences places with the given context.
	 *
	 * @param instance The context to be consistent with.
	 * @param settings The WidgetSettings to persist out to shared preferences.
	 */
	public static void saveSettings(HebDateAppWidgetConfigure instance, int appWidgetId, WidgetSettings settings) {
		// Keys take the form "<name>_<appWidgetId>" in one shared file and must match the ones
		// loadSettings reads. apply() writes asynchronously.
		final SharedPreferences prefs = instance.getSharedPreferences(
				"com.nortetec.hebdate.appwidget.HebDateAppWidgetProvider", 0);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString("color_" + appWidgetId, settings.color);
		editor.putBoolean("dusk_" + appWidgetId, settings.dusk);
		// Font size is only persisted for types 2 and 3, while color and dusk are written for
		// every type.
		if (settings.widgetType == 3) {
			editor.putFloat("fontsize_" + appWidgetId, settings.fontSize);
			editor.putBoolean("lunar_" + appWidgetId, settings.lunar);
			editor.putInt("events_" + appWidgetId, settings.events);
		}
		if (settings.widgetType == 2) {
			editor.putFloat("fontsize_" + appWidgetId, settings.fontSize);
			editor.putInt("transparency_" + appWidgetId, settings.transparency);
			editor.putBoolean("darkbackground" + appWidgetId, settings.darkBackground);

			// Save out the list of preference strings we got from the panel
			if (settings.limudim != null) {
				final int size = settings.limudim.size();
				for (int i = 0; i < size; ++i) {
					// Each limud is stored as "limudim_<key>_<appWidgetId>", the form that the
					// pattern in loadSettings reads back.
					final String key = settings.limudim.keyAt(i);
					editor.putBoolean("limudim_" + key + "_" + appWidgetId,
							settings.limudim.valueAt(i));
				}
			}
		}
		editor.apply();
	}

	/**
	 * Load the WidgetSettings object from the shared preferences files with the given context.
	 *
	 * @param context  The context to be consistent with.
	 * @param appWidgetId The widget for which to load the settings.
	 * @return The WidgetSettings object loaded from SharedPreferences.
	 */
	public static WidgetSettings loadSettings(Context context, int appWidgetId, int widgetType) {
		// Missing keys take defaults: color "blue" for the month widget and "red" otherwise, dusk
		// on, font size 0.8, transparency 50 and events 0.
		final WidgetSettings settings = new WidgetSettings();
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.nortetec.hebdate.appwidget.HebDateAppWidgetProvider", 0);

		settings.appWidgetId = appWidgetId;
		settings.widgetType = widgetType;
		settings.color = prefs.getString("color_" + appWidgetId,
				widgetType == 3 ? "blue" : "red");
		settings.dusk = prefs.getBoolean("dusk_" + appWidgetId, true);
		settings.lunar = prefs.getBoolean("lunar_" + appWidgetId, false);
		settings.fontSize = prefs.getFloat("fontsize_" + appWidgetId, 0.8f);
		settings.transparency = prefs.getInt("transparency_" + appWidgetId, 50);
		settings.darkBackground = prefs.getBoolean("darkbackground" + appWidgetId, false);
		settings.events = prefs.getInt("events_" + appWidgetId, 0);

		if (widgetType == 2) {
			// Only the Hebrew date widget gets a limudim list; it stays null for the other types.
			settings.limudim = new SimpleArrayMap<>();
			// Always add Dafyomi as an option
			settings.limudim.put("preferences_learning_show_dafyomi", true);

			// Any failure here, such as a stored value that is not a Boolean, discards the whole
			// list rather than keeping part of it, and the exception is logged.
			try {
				final Map<String, ?> allprefs = prefs.getAll();
				final Iterator<String> keys = allprefs.keySet().iterator();
				final Pattern pp = Pattern.compile("limudim_(.*)_" + appWidgetId);
				while (keys.hasNext()) {
					final String key = keys.next();
					final Matcher matcher = pp.matcher(key);
					// group(1) is the text between "limudim_" and the trailing "_<appWidgetId>".
					if (matcher.matches()) {
						settings.limudim.put(matcher.group(1), (Boolean) allprefs.get(key));
					}
				}
			} catch (Exception e) {
				// drop the limudim on failure
				settings.limudim = null;
				Crashlytics.logException(e);
			}
		}

		return settings;
	}

	/**
	 * Clear out all of the SharedPreferences that refer to the given appWidgetId.
	 *
	 * @param context The context to use.
	 * @param appWidgetId       The widget for which to clear out the settings.
	 */
	public static void clearSettings(Context context, int appWidgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.nortetec.hebdate.appwidget.HebDateAppWidgetProvider", 0);
		final SharedPreferences.Editor editor = context.getSharedPreferences(
				"com.nortetec.hebdate.appwidget.HebDateAppWidgetProvider", 0).edit();
		// Removals queued before an exception are still applied below.
		editor.remove("darkbackground" + appWidgetId);
		try {
			final Set<String> keys = prefs.getAll().keySet();
			// The leading underscore stops widget 1 from matching the keys of widget 11 or 21;
			// e.g. "color_11" does not end with "_1".
			final String temp = "_" + appWidgetId;
			for (String key : keys) {
				if (key.endsWith(temp)) {
					editor.remove(key);
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		editor.apply();
	}

	/**
	 * For the given <code>appWidgetId</code>, check its 'events' setting and
	 * return whether or not it's set.
	 *
	 * @param context The current context.
	 * @param appWidgetId Current AppWidgetId to check for events.
	 * @return Returns true if the widget should display events, false if not.
	 */
	public static boolean hasEvents(Context context, int appWidgetId) {
		final String KEY = "events_" + appWidgetId;
		final WidgetSettings settings = new WidgetSettings();
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.nortetec.hebdate.appwidget.HebDateAppWidgetProvider", 0);
		// Any nonzero events value counts as showing events, and an unset key reads as 0.
		return (prefs.getInt(KEY, 0) != 0);
	}
	/**
	 * Collects the ids of all widgets that have a stored color.
	 *
	 * @param context The current context.
	 * @param result The list to collect the widget IDs in.
	 */
	public static void collectColorWidgetIds(Context context, ArrayList<Integer> result) {
		try {
			final SharedPreferences prefs =
					context.getSharedPreferences("com.nortetec.hebdate.appwidget.HebDateAppWidgetProvider", 0);
			final Set<String> keys = prefs.getAll().keySet();
			for (String key : keys) {
				// substring(6) drops the "color_" prefix, so "color_42" yields 42. A suffix that
				// Integer.decode cannot parse ends the scan, and ids already added are kept.
				if (key.startsWith("color_")) {
					// Add it to our list
					result.add(Integer.decode(key.substring(6)));
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Implements a ListAdapter for ColorTheme for the spinners.
	 */

	static final class ColorSpinnerAdapter extends ArrayAdapter<ColorTheme> {

		public ColorSpinnerAdapter(HebDateAppWidgetConfigure context, ColorTheme[] objects) {
			super(context, android.R.layout.simple_spinner_item, objects);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final View result = super.getView(position, convertView, parent);
			if (result instanceof TextView) {
				final ColorTheme theme = this.getItem(position);
				final TextView textView = (TextView) result;
				// Forcing alpha to 0xff shows transparent themes in their opaque color; e.g.
				// 0x80336699 becomes 0xff336699.
				final int lessTransparent = 0xff000000 | theme.argbColor;
				textView.setBackgroundColor(lessTransparent);
				textView.setTextColor(theme.gradientStart);

				textView.setGravity(Gravity.CENTER);
				textView.setText(theme.styleRes);
			}

			// Padding is applied whether or not the row is a TextView.
			final int padding = getContext().getResources().getDimensionPixelSize(R.dimen.spinners_padding);
			result.setPadding(padding, padding, padding, padding);
			return result;
		}

		@Override
		public final View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The padding is only reset while the list still has bottom padding, so later rows
			// skip the call.
			if (parent.getPaddingBottom() != 0) {
				// Remove the bottom padding of the drop-down list.
				parent.setPadding(
						parent.getPaddingLeft(),
						parent.getPaddingTop(),
						parent.getPaddingRight(),
						0);
			}
			// Drop-down rows come from super.getView, so they use the same item layout and styling
			// as the closed spinner.
			final View result = super.getView(position, convertView, parent);
			if (result instanceof TextView) {
				final ColorTheme theme = this.getItem(position);
				final int lessTransparent = 0xff000000 | theme.argbColor;
				final TextView textView = (TextView) result;
				textView.setBackgroundColor(lessTransparent);
				textView.setTextColor(theme.gradientStart);

				textView.setGravity(Gravity.CENTER);
				textView.setText(theme.styleRes);
			}

			final int padding = getContext().getResources().getDimensionPixelSize(R.dimen.spinners_padding);
			result.setPadding(padding, padding, padding, padding);
			return result;
		}
	}

	/**
	 * Contains all of the persisted settings for a widget.
	 */
	public static final class WidgetSettings {
		/**
		 * Package-private. loadSettings sets it and saveSettings reads it to choose which keys to
		 * write.
		 */
		int widgetType;
		public int appWidgetId;
		public String color;
		public boolean dusk;
		public boolean lunar;
		public float fontSize;
		public int transparency;
		public boolean darkBackground;
		public int events;
		/**
		 * Null for widgets other than type 2, and also when loading failed.
		 */
		public SimpleArrayMap<String, Boolean> limudim;
	}
}
