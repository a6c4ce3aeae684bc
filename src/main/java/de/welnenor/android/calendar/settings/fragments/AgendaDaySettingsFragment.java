/*
 * Builds and maintains the agenda-day settings screen of a widget, storing every value per
 * appWidgetId through the SettingsManager singleton. initSettings picks one of three preference
 * XML layouts from the presentation mode and the big day style, then calls loadSettings to fill
 * the inflated preferences with stored values or defaults. onSettingChanged saves each edited
 * value and updates the enabled state of dependent preferences, so the dependencies set at load
 * time stay true while the user edits. The isInlineAgendaDisplayMode field carries the layout
 * choice from initSettings into loadSettings.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.preferences.SeekBarPreference;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.ColorWithTransparency;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsHelper;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

/**
 * Preference fragment for the agenda day header: its font and color, the "big day" badge style,
 * day width scaling, spacing between days and the list item background.
 */
public class AgendaDaySettingsFragment extends BasePreferenceFragment {
    /**
     * Set to true in initSettings when the inline agenda layout is inflated; loadSettings reads it
     * to pick the default day spacing, so initSettings must run first.
     */
    boolean isInlineAgendaDisplayMode = false;

    /**
     * Copies stored values into the preferences of the current layout. Each preference is looked
     * up by key inside settingsHelper, so a key absent from the inflated XML does not stop the
     * rest of the method. Enabled states are set at the end from the same values, so dependent
     * preferences match what was just loaded.
     */
    @Override
    public void loadSettings() {

        // One object holds font color, bold flag and unscaled font size for the day header;
        // several preferences below read from it.
        SettingsManager.LayoutElementSettings dateInfoForDayModeSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutElements.DateInformationForDayMode);

        settingsHelper.colorPicker("date_info_for_day_mode_color", dateInfoForDayModeSettings.fontColor());

        // Boolean.valueOf yields true only for the text "true", ignoring case; any other stored
        // text counts as false.
        Boolean dateUppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDaysUppercase, "false"));
        settingsHelper.checkbox("date_info_date_uppercase", dateUppercase);

        // An empty string means no separate today color was stored. The code then falls back to
        // the normal header font color, and keeps it as a string because it is also the default
        // for the big day text color below.
        String todayColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
        if (todayColor.isEmpty()) {
            todayColor = String.valueOf(dateInfoForDayModeSettings.fontColor());
            settingsHelper.colorPicker("date_info_for_day_mode_color_today", dateInfoForDayModeSettings.fontColor());
        } else {
            settingsHelper.colorPicker("date_info_for_day_mode_color_today", Integer.valueOf(todayColor));
        }

        settingsHelper.checkbox("date_info_for_day_mode_bold", dateInfoForDayModeSettings.bold());
        settingsHelper.seekbar("date_info_for_day_mode_size", dateInfoForDayModeSettings.fontSizeUnscaled());

        settingsHelper.list("calendar_days_info_width_scaling", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));

        // Stored as a decimal string; "0" means scaling is off. Example: "0.85" turns the off
        // checkbox off and sets the seekbar to Math.round(0.85 * 100) = 85, while "0" checks the
        // box and sets the seekbar to 0. Text that is not a number makes Float.valueOf throw.
        String scale = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING);
        boolean scaleOff = scale.equals("0");
        settingsHelper.checkbox("preference_day_width_scale_off", scaleOff);
        int progress = Math.round(Float.valueOf(scale) * 100);
        settingsHelper.seekbar("preference_day_width_scale_seekbar", progress);

        settingsHelper.checkbox("show_today_tomorrow_instead_of_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowTodayTomorrowInsteadOfDate, "true")));

        boolean showAgendaDaysWithoutEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAgendaDaysWithoutEvents, "false"));
        settingsHelper.checkbox("show_empty_agenda_days", showAgendaDaysWithoutEvents);
        boolean increaseSpaceBetweenDifferentAgendaDays = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true"));
        settingsHelper.checkbox("increase_space_between_different_days", increaseSpaceBetweenDifferentAgendaDays);

        settingsHelper.checkbox("date_info_repeat_agenda_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayRepeatAgendaDate, Constants.AGENDA_DAYS_REPEAT_AGENDA_DATE)));

        // The no-events hint can only be edited while empty agenda days are shown, the same rule
        // the show_empty_agenda_days branch of onSettingChanged applies.
        settingsHelper.checkbox("hide_no_events_hint", new Boolean(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNoEventsHint, Boolean.FALSE.toString())));
        if (findPreference("hide_no_events_hint") != null) {
            findPreference("hide_no_events_hint").setEnabled(showAgendaDaysWithoutEvents);
        }

        settingsHelper.checkbox("date_info_show_range_of_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayShowRangeOfEvent, Constants.AGENDA_DAYS_SHOW_RANGE_OF_EVENT)));

        settingsHelper.checkbox("date_info_increase_padding", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayIncreasePadding, Constants.AGENDA_DAYS_INCREASE_PADDING)));

        settingsHelper.checkbox("date_info_align_to_left", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayAlignLeft, Constants.AGENDA_DAYS_INCREASE_PADDING)));

        settingsHelper.checkbox("show_inline_agenda_days_separator", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowInlineAgendaDaysSeparator, "true")));

        boolean useBigDayStyle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayStyle, "false"));
        settingsHelper.checkbox("date_info_for_day_mode_big_day_style", useBigDayStyle);

        settingsHelper.checkbox("date_info_for_day_mode_big_day_show_month", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayShowMonth, "false")));
        // The day spacing defaults to 10, or to 15 in the inline agenda layout. This only applies
        // when no value has been stored yet.
        String defaultSpace = "10";
        if (isInlineAgendaDisplayMode) {
            defaultSpace = "15";
        }
        settingsHelper.seekbar("increase_space_between_different_days_space", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDaysSpace, defaultSpace)));
        // The spacing seekbar is editable only while increased spacing between days is switched
        // on.
        if (findPreference("increase_space_between_different_days_space") != null) {
            findPreference("increase_space_between_different_days_space").setEnabled(increaseSpaceBetweenDifferentAgendaDays);
        }

        // Kept in a local because setupBackgroundSettings uses it at the end to enable or disable
        // the badge background options.
        boolean useBigDayBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayBackgroundShow, "false"));

        settingsHelper.checkbox("date_info_for_day_mode_big_day_background", useBigDayBackground);
        settingsHelper.checkbox("date_info_for_day_mode_big_day_background_round_shape", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayBackgroundRoundShape, "true")));
        settingsHelper.colorPicker("date_info_for_day_mode_big_day_background_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayBackgroundColor, String.valueOf(Constants.ACCENT_COLOR))));
        settingsHelper.seekbar("date_info_for_day_mode_big_day_width", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayWidth, "29")));
        settingsHelper.seekbar("date_info_for_day_mode_big_day_text_size", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayTextSize, "14")));
        // Chain of defaults: the stored big day text color, else the today color, else the normal
        // header font color.
        settingsHelper.colorPicker("date_info_for_day_mode_big_day_text_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayTextColor, todayColor)));
        settingsHelper.colorPicker("date_info_for_day_mode_color", dateInfoForDayModeSettings.fontColor());
        settingsHelper.seekbar("date_info_for_day_mode_size", dateInfoForDayModeSettings.fontSizeUnscaled());

        // Pairs the stored badge background color with the preference that edits its transparency.
        // The accent color is used when nothing is stored.
        ColorWithTransparency colorWithTransparencyBigDay = new ColorWithTransparency.Builder(context, this, appWidgetId).color(Settings.AgendaDayUseBigDayBackgroundColor).colorDefaultValue(Constants.ACCENT_COLOR).transparencyPreferenceId("date_info_for_day_mode_big_day_background_color_transparency").build();
        settingsHelper.colorWithTransparency(colorWithTransparencyBigDay);

        ColorWithTransparency colorWithTransparency = new ColorWithTransparency.Builder(context, this, appWidgetId).color(Settings.ListItemBackgroundColorAgendaDay).colorDefaultValue(Integer.valueOf(Constants.LISTITEM_BACKGROUND_COLOR_AGENDA_DAY)).transparencyPreferenceId("listitem_background_color_agenda_day_transparency").build();
        settingsHelper.colorWithTransparency(colorWithTransparency);

        // A list item background rules out the inline separator line. The checkbox is shown
        // unchecked and disabled, and its summary explains why.
        boolean listItemBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
        if (listItemBackgroundEnabled) {
            Preference preference = findPreference("show_inline_agenda_days_separator");
            if (preference != null) {
                settingsHelper.checkbox("show_inline_agenda_days_separator", false);
                preference.setEnabled(false);
                preference.setSummary(context.getString(R.string.preference_inline_agendaday_show_horizontal_line_unavailable));
            }
        }
        // The background checkbox mirrors ListItemBackgroundEnabled; toggling it goes through
        // setupPreference in onSettingChanged.
        settingsHelper.checkbox("date_info_for_day_mode_background_enable", listItemBackgroundEnabled);

        // Runs after all values are set, so the enabled states follow the freshly loaded flags.
        setupPreference(listItemBackgroundEnabled);
        setupBackgroundSettings(useBigDayBackground);
    }

    /**
     * Left empty, so nothing is written to outState and the superclass implementation is not
     * called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Dispatches on the changed key. Most branches persist the new value as a string, either as a
     * layout property or as a plain setting, and some also update dependent preferences.
     * super.onSettingChanged runs at the end for every key, matched or not.
     */
    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean showToast) {

        // This branch only enables or disables the list item background color preferences; it
        // stores nothing itself.
        if (key.equals("date_info_for_day_mode_background_enable")) {
            setupPreference(Boolean.valueOf(newValue.toString()));
        } else if (key.equals("date_info_for_day_mode_big_day_style")) {
            // Saved before initSettings, because initSettings reads AgendaDayUseBigDayStyle to
            // choose which XML layout to inflate.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayStyle,
                    newValue.toString()));

            // the preference layout depends on the big day style, so rebuild it
            initSettings();
            // The rebuilt preferences are new objects, so the pro-version restrictions have to be
            // applied again after every rebuild.
            if (!Utility.isProVersion(context, appWidgetId)) {
                disableProVersionSettings();
            }
        } else if (key.equals("date_info_for_day_mode_big_day_background")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayBackgroundShow, newValue.toString()));
            setupBackgroundSettings(Boolean.valueOf(newValue.toString()));
        } else if (key.equals("date_info_for_day_mode_big_day_background_round_shape")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayBackgroundRoundShape, newValue.toString()));
        } else if (key.equals("date_info_for_day_mode_big_day_background_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayBackgroundColor, newValue.toString()));
        } else if (key.equals("date_info_for_day_mode_big_day_width")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayWidth, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_big_day_text_color")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayTextColor, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_big_day_text_size")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayTextSize, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_big_day_show_month")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayShowMonth, newValue.toString()));
        } else if (preference.getKey().equals("calendar_days_info_width_scaling")) {
            // Saves the scaling factor and refreshes the list through a new helper bound to this
            // fragment, so the list shows the new value.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, newValue.toString()));
            new SettingsHelper(this, getListener()).list("calendar_days_info_width_scaling", newValue.toString());
        } else if (preference.getKey().equals("preference_day_width_scale_off")) {
            // Example: with the seekbar at 85, unchecking "off" saves "0.85", and checking it
            // saves "0". Without a seekbar on screen the factor falls back to 100, which saves
            // "1.0".
            boolean scaleOff = Boolean.valueOf(newValue.toString());
            int progress = 100;
            SeekBarPreference seekBar = (SeekBarPreference) findPreference("preference_day_width_scale_seekbar");
            if (seekBar != null) {
                progress = seekBar.getValue();
            }
            if (scaleOff) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, "0"));
            } else {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, String.valueOf((float) progress / 100)));
            }
            // The seekbar stays editable only while scaling is on, in line with the saved "0".
            if (seekBar != null) {
                seekBar.setEnabled(!scaleOff);
            }
        } else if (preference.getKey().equals("preference_day_width_scale_seekbar")) {
            // Converts seekbar progress to the stored factor; for example 120 becomes "1.2", the
            // inverse of the conversion in loadSettings.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, String.valueOf((float) Integer.valueOf(newValue.toString()) / 100)));
        } else if (preference.getKey().equals("increase_space_between_different_days")) {
            // Saves the flag and makes the spacing seekbar editable only while the flag is true.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDays, newValue.toString()));
            if (findPreference("increase_space_between_different_days_space") != null) {
                findPreference("increase_space_between_different_days_space").setEnabled(Boolean.valueOf(newValue.toString()));
            }
        } else if (preference.getKey().equals("increase_space_between_different_days_space")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDaysSpace, newValue.toString()));
        } else if (preference.getKey().equals("show_empty_agenda_days")) {
            // Saves the flag and ties the hint preference to it, the same rule loadSettings
            // applies.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAgendaDaysWithoutEvents, newValue.toString()));
            if (findPreference("hide_no_events_hint") != null) {
                findPreference("hide_no_events_hint").setEnabled(Boolean.valueOf(newValue.toString()));
            }
        }

        // Runs for every key, including the ones handled above.
        super.onSettingChanged(key, preference, newValue, showToast);
    }

    /**
     * Rebuilds the screen from scratch: removeAll runs first so the new XML does not add
     * preferences next to the old ones. Then features a notification widget cannot use are
     * disabled, and loadSettings fills the new preferences with stored values.
     */
    @Override
    public void initSettings() {
        PreferenceScreen screen = (PreferenceScreen) findPreference("agenda_days_screen");
        if (screen != null) {
            screen.removeAll();
        }

        // startsWith also matches stored mode strings that extend the INLINE_AGENDA name. Any
        // other mode uses the big day or plain day layout, chosen by the stored style flag.
        String mode = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());
        if (mode.startsWith(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString())) {
            isInlineAgendaDisplayMode = true;
            addPreferencesFromResource(R.xml.agenda_inline_days_settings);
        } else {
            boolean useBigDayStyle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayStyle, "false"));
            if (useBigDayStyle) {
                addPreferencesFromResource(R.xml.agenda_days_big_day_settings);
            } else {
                addPreferencesFromResource(R.xml.agenda_days_settings);
            }
        }

        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    /**
     * Enables the list item background color and its transparency preference only while the
     * background is switched on. Preferences missing from the current layout are skipped.
     */
    private void setupPreference(boolean listItemBackgroundEnabled) {
        Preference preference = findPreference("listitem_background_color_agenda_day");
        if (preference != null) {
            preference.setEnabled(listItemBackgroundEnabled);
        }

        Preference colorWithTransparencyPreference = findPreference("listitem_background_color_agenda_day_transparency");
        if (colorWithTransparencyPreference != null) {
            colorWithTransparencyPreference.setEnabled(listItemBackgroundEnabled);
        }
    }

    /**
     * Enables the round shape, color and transparency preferences of the big day badge background
     * only while that background is shown. Preferences missing from the current layout are
     * skipped.
     */
    private void setupBackgroundSettings(boolean useBigDayBackground) {
        Preference roundShapePref = findPreference("date_info_for_day_mode_big_day_background_round_shape");
        if (roundShapePref != null) {
            roundShapePref.setEnabled(useBigDayBackground);
        }
        Preference backgroundColorPreference = findPreference("date_info_for_day_mode_big_day_background_color");
        if (backgroundColorPreference != null) {
            backgroundColorPreference.setEnabled(useBigDayBackground);
        }
        Preference colorWithTransparencyPreference = findPreference("date_info_for_day_mode_big_day_background_color_transparency");
        if (colorWithTransparencyPreference != null) {
            colorWithTransparencyPreference.setEnabled(useBigDayBackground);
        }
    }
}
