/*
 * One fragment class serves the title or the details text style, either generally or for events in
 * one state: now, today, tomorrow or completed. onCreate reads the element type and state from the
 * activity intent before calling super.onCreate. initSettings then inflates the XML, sets the
 * category title, applies notification-widget restrictions and calls loadSettings. loadSettings
 * first runs initData, which picks the layout identifier and "use default" flag and removes
 * preferences that do not apply. Next, updateKeys renames the generic preference keys into
 * per-row, per-state keys stored in the key fields. Only then are values loaded and shown, so this
 * order must be kept.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.events.EventHappen;
import de.welnenor.android.calendar.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutSettings;

public class EventTitleAndDetailsSettingsFragment extends BasePreferenceFragment {

    /**
     * Intent extra names. ELEMENT_TYPE_KEY carries an ElementType and HAPPEN_WHEN_KEY an
     * EventHappen; both are read as serializable extras in onCreate.
     */
    public static String ELEMENT_TYPE_KEY = "EVENT_TITLE_SETTINGS.ELEMENT_TYPE_KEY";
    public static String HAPPEN_WHEN_KEY = "EVENT_TITLE_SETTINGS.HAPPEN_WHEN_KEY";
    /**
     * Stays Title when the intent carries no element type.
     */
    ElementType element = ElementType.Title;
    /**
     * Must be supplied through the intent, because initData calls methods on it.
     */
    EventHappen when;
    /**
     * These key fields are empty until updateKeys fills them, and one stays empty when its
     * preference was removed by initData.
     */
    String keyUseDefault = "";
    String keyfont = "";
    String keySize = "";
    String keyUseCalendarColor = "";
    String keyColor = "";
    String keyBold = "";
    String keyStrikethrough = "";
    LayoutSettingIdentifier layoutSettingIdentifier;
    /**
     * Key prefix for renamed preferences; onCreate switches it to "second_row" for details.
     */
    String key = "first_row";

    /**
     * General layout element whose settings are loaded and merged with the state-specific ones in
     * loadSettings; it becomes AppointmentDetails for details.
     */
    GeneralLayoutElements parentIdentifier = GeneralLayoutElements.Title;
    /**
     * Null for the general settings, which makes loadSettings skip the use-default checkbox.
     */
    SimpleLayoutSettings useDefaultIdentifier = null;

    boolean parentUseCalendarColor = false;
    boolean useCalendarColor = false;

    public EventTitleAndDetailsSettingsFragment() {
    }

    /**
     * Removes the preference only from the category with id preference_category_id. Nothing
     * happens if either the preference or the category is missing.
     */
    private void deletePreference(String key) {
        Preference p = findPreference(key);
        PreferenceCategory pc = (PreferenceCategory) findPreference("preference_category_id");
        if (pc != null && p != null) {
            pc.removePreference(p);
        }
    }

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.event_title_settings);
        // Needs the inflated category, so it must follow addPreferencesFromResource.
        setupTitle();

        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    private void initData() {

        // The general calendar-color flag is the fallback for each state-specific flag read below.
        parentUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString()));

        // Only titles read a state-specific calendar-color flag. For details, useCalendarColor
        // keeps its field value, which starts false.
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

        // The checks run in order and the first match decides. Only the completed branch keeps the
        // strikethrough preference; every other branch removes it.
        if (when.isCompleted()) {
            layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isCompleted(true).build();
            useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForCompleted;
            if (element == ElementType.Details) {
                useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForCompleted;
            }
        } else if (when.now()) {
            layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isNow(true).build();
            useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForNow;
            if (element == ElementType.Details) {
                useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForNow;
            }
            deletePreference("strikethrough");
        } else if (when.today()) {
            layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isToday(true).build();
            useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForToday;
            if (element == ElementType.Details) {
                useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForToday;
            }
            deletePreference("strikethrough");
        } else if (when.tomorrow()) {
            layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).isTomorrow(true).build();
            useDefaultIdentifier = SimpleLayoutSettings.TitleUseDefaultForTomorrow;
            if (element == ElementType.Details) {
                useDefaultIdentifier = SimpleLayoutSettings.DetailsUseDefaultForTomorrow;
            }
            deletePreference("strikethrough");
        } else { // general settings: no "use default" and no strikethrough
            layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).build();
            useDefaultIdentifier = null;
            deletePreference("use_default");
            deletePreference("strikethrough");
        }
    }

    /**
     * Example: key "first_row", preference "font" and state Today give "first_row_font_today". For
     * the general settings the suffix is empty, giving "first_row_font".
     */
    private String getSuffix() {

        if (when == EventHappen.Now) {
            return "_now";
        } else if (when == EventHappen.Today) {
            return "_today";
        } else if (when == EventHappen.Tomorrow) {
            return "_tomorrow";
        } else if (when == EventHappen.Completed) {
            return "_completed";
        }
        return "";
    }

    /**
     * After renaming, the generic keys no longer resolve, so a second call finds nothing and
     * leaves the key fields as they were. Preferences removed by initData are not found, so their
     * key fields stay empty.
     */
    private void updateKeys() {

        Preference p = findPreference("font");
        if (p != null) {
            p.setKey(key + "_" + p.getKey() + getSuffix());
            keyfont = p.getKey();
        }

        p = findPreference("font_size");
        if (p != null) {
            p.setKey(key + "_" + p.getKey() + getSuffix());
            keySize = p.getKey();
        }

        p = findPreference("use_default");
        if (p != null) {
            p.setKey(key + "_" + p.getKey() + getSuffix());
            keyUseDefault = p.getKey();
        }

        p = findPreference("color");
        if (p != null) {
            p.setKey(key + "_" + p.getKey() + getSuffix());
            keyColor = p.getKey();
        }

        p = findPreference("use_calendar_color");
        if (p != null) {
            p.setKey(key + "_" + p.getKey() + getSuffix());
            keyUseCalendarColor = p.getKey();
        }

        p = findPreference("bold");
        if (p != null) {
            p.setKey(key + "_" + p.getKey() + getSuffix());
            keyBold = p.getKey();
        }

        p = findPreference("strikethrough");
        if (p != null) {
            p.setKey(key + "_" + p.getKey() + getSuffix());
            keyStrikethrough = p.getKey();
        }
    }

    /**
     * Sets the enabled state directly on the preference and skips keys that resolve to nothing.
     */
    private void isEnabled(String pref, boolean enable) {
        Preference p = findPreference(pref);
        if (p != null) {
            p.setEnabled(enable);
        }
    }

    @Override
    public void loadSettings() {
        // initData must run before updateKeys so that removed preferences are never renamed.
        initData();
        updateKeys();

        // Defaults to inheriting. For the general settings no checkbox exists and this stays true.
        boolean defaultInheritFromTitle = true;
        if (useDefaultIdentifier != null) {
            defaultInheritFromTitle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, useDefaultIdentifier, Boolean.TRUE.toString()));

            settingsHelper.checkbox(keyUseDefault, defaultInheritFromTitle);

            // While the element inherits from the default, all its style preferences are disabled.
            isEnabled(keyfont, !defaultInheritFromTitle);
            isEnabled(keySize, !defaultInheritFromTitle);
            isEnabled(keyUseCalendarColor, !defaultInheritFromTitle);
            isEnabled(keyColor, !defaultInheritFromTitle);
            isEnabled(keyBold, !defaultInheritFromTitle);
            isEnabled(keyStrikethrough, !defaultInheritFromTitle);
        }

        // The state-specific settings are loaded and then merged with the general settings of
        // parentIdentifier before their values are displayed.
        SettingsManager.LayoutElementSettings generalLes = SettingsManager.getInstance().loadSetting(context, appWidgetId, parentIdentifier);
        SettingsManager.LayoutElementSettings les = SettingsManager.getInstance().loadSetting(context, appWidgetId, layoutSettingIdentifier);
        les.merge(generalLes, false);

        settingsHelper.preference(keyUseDefault);
        settingsHelper.preference(keyfont);
        settingsHelper.preference(keySize);
        settingsHelper.preference(keyUseCalendarColor);
        settingsHelper.preference(keyColor);
        settingsHelper.preference(keyBold);
        settingsHelper.preference(keyStrikethrough);

        settingsHelper.setChecked(keyBold, les.bold());
        settingsHelper.setChecked(keyStrikethrough, les.strikeThrough());

        settingsHelper.setChecked(keyUseDefault, defaultInheritFromTitle);
        settingsHelper.seekbar(keySize, les.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary(keyfont, les.typeface());
        settingsHelper.colorPickerValue(keyColor, les.fontColor());
        settingsHelper.setChecked(keyUseCalendarColor, useCalendarColor);

        // The color picker is disabled while the calendar color is used.
        settingsHelper.setEnabled(keyColor, !useCalendarColor);
        // The color is enabled directly for the general settings, or when the element does not
        // inherit from the default.
        isEnabled(keyColor, useDefaultIdentifier == null || !defaultInheritFromTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both extras are optional here. Without them, element stays Title and when stays unset.
        if (getActivity().getIntent().hasExtra(ELEMENT_TYPE_KEY)) {
            element = (ElementType) getActivity().getIntent().getSerializableExtra(ELEMENT_TYPE_KEY);
        }
        if (getActivity().getIntent().hasExtra(HAPPEN_WHEN_KEY)) {
            when = (EventHappen) getActivity().getIntent().getSerializableExtra(HAPPEN_WHEN_KEY);
        }

        // Details use their own key prefix and take their general settings from the appointment
        // details element.
        if (element == ElementType.Details) {
            key = "second_row";
            parentIdentifier = GeneralLayoutElements.AppointmentDetails;
        }

        // super.onCreate runs only after element, when, key and parentIdentifier are set, so any
        // setup it triggers sees the final values.
        super.onCreate(savedInstanceState);
    }

    /**
     * Picks the category title from element and state; the general title string is kept when the
     * state matches none of the four. Returns early if the category is absent.
     */
    private void setupTitle() {

        PreferenceCategory pc = (PreferenceCategory) findPreference("preference_category_id");
        if (pc == null) {
            return;
        }

        String title;
        if (element == ElementType.Title) {
            title = getString(R.string.preference_group_calendar_title_area);
            if (when == EventHappen.Now) {
                title = getString(R.string.preference_group_calendar_title_area_now);
            } else if (when == EventHappen.Today) {
                title = getString(R.string.preference_group_calendar_title_area_today);
            } else if (when == EventHappen.Tomorrow) {
                title = getString(R.string.preference_group_calendar_title_area_tomorrow);
            } else if (when == EventHappen.Completed) {
                title = getString(R.string.preference_group_calendar_title_area_completed);
            }
        } else {
            title = getString(R.string.preference_group_calendar_details_area);
            if (when == EventHappen.Now) {
                title = getString(R.string.preference_group_calendar_details_area_now);
            } else if (when == EventHappen.Today) {
                title = getString(R.string.preference_group_calendar_details_area_today);
            } else if (when == EventHappen.Tomorrow) {
                title = getString(R.string.preference_group_calendar_details_area_tomorrow);
            } else if (when == EventHappen.Completed) {
                title = getString(R.string.preference_group_calendar_details_area_completed);
            }
        }

        pc.setTitle(title);
    }

    /**
     * Chooses which text row the fragment edits and is passed in the intent under
     * ELEMENT_TYPE_KEY.
     */
    public enum ElementType {
        Title, Details
    }
}
