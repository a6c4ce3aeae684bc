/*
 * Edits font, size, color, bold and strikethrough for either the event title (first row) or the
 * details (second row), for one kind of event chosen by when: now, today, tomorrow, completed or
 * none of these. onCreate reads both choices from the activity intent; initSettings inflates the
 * shared XML, sets the category title and calls loadSettings. loadSettings uses initData to pick
 * the layout identifier and drop options that do not apply, renames the rest with updateKeys so
 * each combination has its own keys, and fills them from the element settings merged with its
 * parent's.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;

public class EventTitleAndDetailsSettingsFragment extends BasePreferenceFragment {

	/**
	 * Intent extra holding the ElementType to edit; without it the fragment edits the title.
	 */
	public static String ELEMENT_TYPE_KEY = "EVENT_TITLE_SETTINGS.ELEMENT_TYPE_KEY";

	public enum ElementType {
		Title, Details
	}

	ElementType element = ElementType.Title;

	public static String HAPPEN_WHEN_KEY = "EVENT_TITLE_SETTINGS.HAPPEN_WHEN_KEY";

	/**
	 * Has no default and is dereferenced in initData, so the HAPPEN_WHEN_KEY extra must be present
	 * before loadSettings runs.
	 */
	EventHappen when;

	LayoutSettingIdentifier layoutSettingIdentifier;

	/**
	 * Final preference keys, filled by updateKeys; a key stays empty when its preference was
	 * removed before the renaming.
	 */
	String KeyUseDefault = "";
	String KeyFont = "";
	String KeySize = "";
	String KeyUseCalendarColor = "";
	String KeyColor = "";
	String KeyBold = "";
	String KeyStrikethrough = "";

	protected String getKey() {
		return key;
	}

	/**
	 * Prefix of every renamed key: first_row for the title, second_row for details.
	 */
	private String key = "first_row";

	GeneralLayoutElements parentIdentifier = GeneralLayoutElements.Title;

	/**
	 * Setting that tells whether this variant uses the general look; null for the plain variant,
	 * which has no such option.
	 */
	SimpleLayoutSettings useDefaultIdentifier = null;

	boolean parentUseCalendarColor = false;
	boolean useCalendarColor = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fields are set here so that initData and updateKeys see the details values: second_row
		// keys and the AppointmentDetails parent element.
		if (getActivity().getIntent().hasExtra(ELEMENT_TYPE_KEY))
			element = (ElementType) getActivity().getIntent().getSerializableExtra(ELEMENT_TYPE_KEY);
		if (getActivity().getIntent().hasExtra(HAPPEN_WHEN_KEY))
			when = (EventHappen) getActivity().getIntent().getSerializableExtra(HAPPEN_WHEN_KEY);
		if (element == ElementType.Details) {
			key = "second_row";
			parentIdentifier = GeneralLayoutElements.AppointmentDetails;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initSettings() {
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.event_title_settings);

		setupTitle();

		disableUnavailableFeaturesOfNotificationWidget();

		loadSettings();
	}

	private void setupTitle() {
		PreferenceCategory category = (PreferenceCategory) findPreference("preference_category_id");
		if (category == null)
			return;
		// Picks the category title from element and when; any other when value, including null,
		// falls through to the general title or details heading.
		category.setTitle(element == ElementType.Title ?
						when == EventHappen.Now ? getString(R.string.preference_group_calendar_title_area_now) :
								when == EventHappen.Today ? getString(R.string.preference_group_calendar_title_area_today) :
										when == EventHappen.Tomorrow ? getString(R.string.preference_group_calendar_title_area_tomorrow) :
												when == EventHappen.Completed ? getString(R.string.preference_group_calendar_title_area_completed) :
														getString(R.string.preference_group_calendar_title_area)
						:
						when == EventHappen.Now ? getString(R.string.preference_group_calendar_details_area_now) :
								when == EventHappen.Today ? getString(R.string.preference_group_calendar_details_area_today) :
										when == EventHappen.Tomorrow ? getString(R.string.preference_group_calendar_details_area_tomorrow) :
												when == EventHappen.Completed ? getString(R.string.preference_group_calendar_details_area_completed) :
														getString(R.string.preference_group_calendar_details_area)
		);
	}

	/**
	 * Removes a preference from the main category only; a preference that is not found, or not in
	 * that category, is left in place.
	 */
	private void deletePreference(String key) {
		Preference p = findPreference(key);
		PreferenceCategory category = (PreferenceCategory) findPreference("preference_category_id");
		if (category != null && p != null)
			category.removePreference(p);
	}

	private void initData() {
        // The general title setting is the fallback for every per-variant calendar color setting
        // below.
        parentUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString()));

		// Only titles read the per-variant value; for details useCalendarColor keeps its field
		// value, which starts false.
		if (element == ElementType.Title) {
			useCalendarColor = parentUseCalendarColor;
			if (when == EventHappen.Now) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorNow, String.valueOf(parentUseCalendarColor)));
			} else if (when == EventHappen.Today) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorToday, String.valueOf(parentUseCalendarColor)));
			} else if (when == EventHappen.Tomorrow) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorTomorrow, String.valueOf(parentUseCalendarColor)));
			} else if (when == EventHappen.Completed) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorCompleted, String.valueOf(parentUseCalendarColor)));
			}
		}

		// Checks run in this order and the first match wins. Each branch builds the variant
		// identifier from parentIdentifier with the matching flag and chooses the title or details
		// use-default setting. Strikethrough is removed for every variant except completed. The
		// plain variant also loses use_default, because it has no override to fall back from.
		if (when.isCompleted()) {

			layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isCompleted(true).build();

			useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForCompleted;
			if (element == ElementType.Details)
				useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForCompleted;

		} else if (when.now()) {

			layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isNow(true).build();

			useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForNow;
			if (element == ElementType.Details)
				useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForNow;
			deletePreference("strikethrough");
		} else if (when.today()) {

			layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isToday(true).build();

			useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForToday;
			if (element == ElementType.Details)
				useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForToday;
			deletePreference("strikethrough");
		} else if (when.tomorrow()) {

			layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isTomorrow(true).build();

			useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForTomorrow;
			if (element == ElementType.Details)
				useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForTomorrow;
			deletePreference("strikethrough");
		} else {

			layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).build();

			useDefaultIdentifier = null;
			deletePreference("use_default");
			deletePreference("strikethrough");
		}
	}

	private void isEnabled(String key, boolean enabled) {
		Preference p = findPreference(key);
		if (p != null)
			p.setEnabled(enabled);
	}

    @Override
	public void loadSettings() {
		// initData must run first: it sets the identifiers used below and removes preferences, and
		// those removals must happen before updateKeys so removed options keep an empty key.
		initData();

		if (element == ElementType.Details)
			deletePreference("use_calendar_color");

		updateKeys();

		boolean useDefault = true;
		if (useDefaultIdentifier != null) {
			// The use-default flag defaults to true; while it is set, every style option is
			// disabled so the variant shows the general look.
			Boolean h = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, useDefaultIdentifier, "true"));
			useDefault = h;
			settingsHelper.checkbox(KeyUseDefault, h);

			isEnabled(KeyFont, !h);
			isEnabled(KeySize, !h);
			isEnabled(KeyUseCalendarColor, !h);
			isEnabled(KeyColor, !h);
			isEnabled(KeyBold, !h);
			isEnabled(KeyStrikethrough, !h);
		}

		SettingsManager.LayoutElementSettings parentSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, parentIdentifier);
		SettingsManager.LayoutElementSettings titleSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, layoutSettingIdentifier);
		// The variant's own settings are combined with those of the parent element (title or
		// details) before being shown.
		titleSettings.merge(parentSettings, false);

		settingsHelper.preference(KeyUseDefault);
		settingsHelper.preference(KeyFont);
		settingsHelper.preference(KeySize);
		settingsHelper.preference(KeyUseCalendarColor);
		settingsHelper.preference(KeyColor);
		settingsHelper.preference(KeyBold);
		settingsHelper.preference(KeyStrikethrough);

		settingsHelper.setChecked(KeyBold, titleSettings.bold());
		settingsHelper.setChecked(KeyStrikethrough, titleSettings.strikeThrough());
		settingsHelper.setChecked(KeyUseDefault, useDefault);

		settingsHelper.seekbar(KeySize, titleSettings.fontSizeUnscaled());
		settingsHelper.listWithValueAsSummary(KeyFont, titleSettings.typeface());
		settingsHelper.colorPickerValue(KeyColor, titleSettings.fontColor());
		settingsHelper.setChecked(KeyUseCalendarColor, useCalendarColor);

		settingsHelper.setEnabled(KeyColor, !useCalendarColor);
		// Color stays editable only when the calendar color is off and no use-default flag is in
		// effect. Example: a today title with use-default unchecked and calendar color off is
		// editable. The plain variant has no use-default identifier, so its useDefault value of
		// true is ignored here.
		isEnabled(KeyColor, useCalendarColor || (useDefaultIdentifier != null && useDefault) ? false : true);
	}

	/**
	 * Returns the key suffix for when, or an empty string for the plain variant and for null.
	 */
	private String getSuffix() {
		if (when == EventHappen.Now)
			return "_now";
		else
		if (when == EventHappen.Today)
			return "_today";
		else
		if (when == EventHappen.Tomorrow)
			return "_tomorrow";
		else if (when == EventHappen.Completed)
			return "_completed";
		return "";
	}

	/**
	 * Prefixes each base key with key, appends getSuffix and records the result, so font for
	 * details on today becomes second_row_font_today. Renaming is one-way: a later call finds no
	 * preference under the base key, so the Key fields keep their earlier values.
	 */
	private void updateKeys() {
		Preference p = findPreference("font");
		if (p != null) {
			p.setKey(key + "_" + p.getKey() + getSuffix());
			KeyFont = p.getKey();
		}
		p = findPreference("font_size");
		if (p != null) {
			p.setKey(key + "_" + p.getKey() + getSuffix());
			KeySize = p.getKey();
		}
		p = findPreference("use_default");
		if (p != null) {
			p.setKey(key + "_" + p.getKey() + getSuffix());
			KeyUseDefault = p.getKey();
		}
		p = findPreference("color");
		if (p != null) {
			p.setKey(key + "_" + p.getKey() + getSuffix());
			KeyColor = p.getKey();
		}
		p = findPreference("use_calendar_color");
		if (p != null) {
			p.setKey(key + "_" + p.getKey() + getSuffix());
			KeyUseCalendarColor = p.getKey();
		}
		p = findPreference("bold");
		if (p != null) {
			p.setKey(key + "_" + p.getKey() + getSuffix());
			KeyBold = p.getKey();
		}

		p = findPreference("strikethrough");
		if (p != null) {
			p.setKey(key + "_" + p.getKey() + getSuffix());
			KeyStrikethrough = p.getKey();
		}
	}

}
