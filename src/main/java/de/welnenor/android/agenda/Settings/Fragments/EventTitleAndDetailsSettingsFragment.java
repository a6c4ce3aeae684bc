/*
 * Lets the user edit the text style of either the event title or the event details, either
 * generally or for one event state (now, today, tomorrow or completed). onCreate reads the element
 * and state from the launching intent. initSettings inflates the preference XML, titles the
 * category and calls loadSettings. loadSettings runs initData, which removes options that do not
 * apply and picks the setting identifiers, then updateKeys, which renames the remaining
 * preferences to state-specific keys. It then fills them from the stored state settings merged
 * with the general element settings.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EventTitleAndDetailsSettingsFragment extends BasePreferenceFragment {

    /**
     * Intent extra names read in onCreate; their values are a serialized ElementType and
     * EventHappen.
     */
    public static String ELEMENT_TYPE_KEY = "EVENT_TITLE_SETTINGS.ELEMENT_TYPE_KEY";
    public static String HAPPEN_WHEN_KEY = "EVENT_TITLE_SETTINGS.HAPPEN_WHEN_KEY";

    public enum ElementType {Title, Details}

    /**
     * Defaults to Title when the intent has no element extra.
     */
    ElementType element = ElementType.Title;

    /**
     * Stays null if the intent lacks HAPPEN_WHEN_KEY; initData calls methods on it, so that extra
     * has to be present.
     */
    EventHappen when;
    LayoutSettingIdentifier layoutSettingIdentifier;

    /**
     * Renamed preference keys set by updateKeys; a key stays empty when its preference was removed
     * or not found.
     */
    String keyUseDefault = "";
    String keyfont = "";
    String keySize = "";
    String keyUseCalendarColor = "";
    String keyColor = "";
    String keyBold = "";
    String keyStrikethrough = "";
    /**
     * Prefix for every renamed preference key; onCreate switches it to second_row for details.
     */
    String key = "first_row";
    GeneralLayoutElements parentIdentifier = GeneralLayoutElements.Title;
    /**
     * Stays null for the general state, which has no use-default checkbox.
     */
    SimpleLayoutSettings useDefaultIdentifier = null;

    /**
     * The general title calendar-color flag, which each per-state flag falls back to when unset.
     */
    boolean parentUseCalendarColor = false;
    boolean useCalendarColor = false;

    /**
     * Removes a preference only if both it and the preference_category_id category exist; a
     * preference outside that category is left in place.
     */
    private void deletePreference(String key) {
        Preference pref = findPreference(key);
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("preference_category_id");
        if (preferenceCategory != null && pref != null) {
            preferenceCategory.removePreference(pref);
        }
    }

    /**
     * Maps the state to a key suffix; a null or unlisted state gives an empty suffix, so the
     * general keys have none.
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
     * Must run before updateKeys because deletePreference looks up the original XML keys, which
     * updateKeys replaces.
     */
    private void initData() {

        parentUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString()));

        // Only titles carry a calendar-color flag; each state reads its own setting with the
        // general flag as default, so an unset Today flag inherits the general value.
        if (element == ElementType.Title) {
            useCalendarColor = parentUseCalendarColor;

            if (when == EventHappen.Now) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(
                        context,
                        appWidgetId,
                        Settings.TitleUseCalendarColorNow,
                        String.valueOf(parentUseCalendarColor)));
            } else if (when == EventHappen.Today) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(
                        context,
                        appWidgetId,
                        Settings.TitleUseCalendarColorToday,
                        String.valueOf(parentUseCalendarColor)));
            } else if (when == EventHappen.Tomorrow) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(
                        context,
                        appWidgetId,
                        Settings.TitleUseCalendarColorTomorrow,
                        String.valueOf(parentUseCalendarColor)));
            } else if (when == EventHappen.Completed) {
                useCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(
                        context,
                        appWidgetId,
                        Settings.TitleUseCalendarColorCompleted,
                        String.valueOf(parentUseCalendarColor)));
            }

        }


        // Picks the layout identifier for the state and its matching use-default setting; the
        // strikethrough option is kept only for completed events.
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
        } else {
            // General state: no use-default toggle, so that checkbox is removed and
            // useDefaultIdentifier cleared.
            layoutSettingIdentifier = new BuilderDefault(null).property(parentIdentifier).build();

            useDefaultIdentifier = null;

            deletePreference("use_default");
            deletePreference("strikethrough");//not valid
        }

        // Details have no calendar-color or bold option, so useCalendarColor stays false and the
        // color picker stays enabled.
        if (element == ElementType.Details) {
            deletePreference("use_calendar_color");
            deletePreference("bold");//not valid
        }

    }

    /**
     * Ignores keys with no preference, such as the empty keys of removed options.
     */
    private void isEnabled(String key, boolean enable) {
        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setEnabled(enable);
        }
    }

    private void setupTitle() {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("preference_category_id");

        if (preferenceCategory == null) return;

        // Element picks the string group and state picks the entry; a null or unlisted state gets
        // the general title.
        String title = element == ElementType.Title
                ? (when == EventHappen.Now ? getString(R.string.preference_group_calendar_title_area_now) :
                when == EventHappen.Today ? getString(R.string.preference_group_calendar_title_area_today) :
                        when == EventHappen.Tomorrow ? getString(R.string.preference_group_calendar_title_area_tomorrow) :
                                when == EventHappen.Completed ? getString(R.string.preference_group_calendar_title_area_completed) :
                                        getString(R.string.preference_group_calendar_title_area))
                : (when == EventHappen.Now ? getString(R.string.preference_group_calendar_details_area_now) :
                when == EventHappen.Today ? getString(R.string.preference_group_calendar_details_area_today) :
                        when == EventHappen.Tomorrow ? getString(R.string.preference_group_calendar_details_area_tomorrow) :
                                when == EventHappen.Completed ? getString(R.string.preference_group_calendar_details_area_completed) :
                                        getString(R.string.preference_group_calendar_details_area));

        preferenceCategory.setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so element, when, key and parentIdentifier are set before the
        // base class's onCreate runs.
        if (getActivity().getIntent().hasExtra(ELEMENT_TYPE_KEY)) {
            element = (ElementType) getActivity().getIntent().getSerializableExtra(ELEMENT_TYPE_KEY);
        }
        if (getActivity().getIntent().hasExtra(HAPPEN_WHEN_KEY)) {
            when = (EventHappen) getActivity().getIntent().getSerializableExtra(HAPPEN_WHEN_KEY);
        }

        if (element == ElementType.Details) {
            key = "second_row";
            parentIdentifier = GeneralLayoutElements.AppointmentDetails;
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Once renamed, the plain XML keys no longer match, so a second call leaves the key fields as
     * they were.
     */
    private void updateKeys() {

        Preference pref = findPreference("font");
        if (pref != null) {
            // Example: title in state Today turns the XML key font into first_row_font_today;
            // details in the general state give second_row_font.
            pref.setKey(key + "_" + pref.getKey() + getSuffix());
            keyfont = pref.getKey();
        }

        pref = findPreference("font_size");
        if (pref != null) {
            pref.setKey(key + "_" + pref.getKey() + getSuffix());
            keySize = pref.getKey();
        }

        pref = findPreference("use_default");
        if (pref != null) {
            pref.setKey(key + "_" + pref.getKey() + getSuffix());
            keyUseDefault = pref.getKey();
        }

        pref = findPreference("color");
        if (pref != null) {
            pref.setKey(key + "_" + pref.getKey() + getSuffix());
            keyColor = pref.getKey();
        }

        pref = findPreference("use_calendar_color");
        if (pref != null) {
            pref.setKey(key + "_" + pref.getKey() + getSuffix());
            keyUseCalendarColor = pref.getKey();
        }

        pref = findPreference("bold");
        if (pref != null) {
            pref.setKey(key + "_" + pref.getKey() + getSuffix());
            keyBold = pref.getKey();
        }

        pref = findPreference("strikethrough");
        if (pref != null) {
            pref.setKey(key + "_" + pref.getKey() + getSuffix());
            keyStrikethrough = pref.getKey();
        }
    }


    @Override
    public void initSettings() {
        // Inflation comes first because setupTitle and loadSettings look up the inflated
        // preferences.
        addPreferencesFromResource(R.xml.event_title_settings);
        setupTitle();

        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    public void loadSettings() {
        initData();
        updateKeys();

        // Without a use-default setting (general state) useDefault stays true, but no style option
        // is disabled.
        boolean useDefault = true;
        if (useDefaultIdentifier != null) {
            useDefault = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, useDefaultIdentifier, "true"));
            settingsHelper.checkbox(keyUseDefault, useDefault);

            // A checked use-default box greys out every individual style option.
            isEnabled(keyfont, !useDefault);
            isEnabled(keySize, !useDefault);
            isEnabled(keyUseCalendarColor, !useDefault);
            isEnabled(keyColor, !useDefault);
            isEnabled(keyBold, !useDefault);
            isEnabled(keyStrikethrough, !useDefault);
        }

        // The parent holds the general element style; the state-specific settings are loaded
        // separately and filled from it.
        SettingsManager.LayoutElementSettings parentSettings = SettingsManager.getInstance().loadSetting(
                context,
                appWidgetId,
                parentIdentifier
        );

        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(
                context,
                appWidgetId,
                layoutSettingIdentifier
        );

        settings.merge(parentSettings, false);//copy from parent if not set

        settingsHelper.preference(keyUseDefault);
        settingsHelper.preference(keyfont);
        settingsHelper.preference(keySize);
        settingsHelper.preference(keyUseCalendarColor);
        settingsHelper.preference(keyColor);
        settingsHelper.preference(keyBold);
        settingsHelper.preference(keyStrikethrough);

        settingsHelper.setChecked(keyBold, settings.bold());
        settingsHelper.setChecked(keyStrikethrough, settings.strikeThrough());
        settingsHelper.setChecked(keyUseDefault, useDefault);
        // The seekbar shows the unscaled font size.
        settingsHelper.seekbar(keySize, settings.fontSizeUnscaled());
        settingsHelper.listWithValueAsSummary(keyfont, settings.typeface());
        settingsHelper.colorPickerValue(keyColor, settings.fontColor());
        settingsHelper.setChecked(keyUseCalendarColor, useCalendarColor);
        // The color picker is disabled while the calendar color is used.
        settingsHelper.setEnabled(keyColor, !useCalendarColor);
    }
}
