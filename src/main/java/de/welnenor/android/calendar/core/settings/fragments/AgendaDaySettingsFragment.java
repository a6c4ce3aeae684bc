/*
 * Builds and maintains the agenda-day settings screen of one widget, identified by appWidgetId.
 * initSettings clears the "agenda_days_screen" screen and loads one of three preference layouts,
 * chosen by presentation mode and by the big-day style flag. It then calls loadSettings, which
 * reads every stored value with a default, pushes it into its preference through settingsHelper,
 * and enables or disables dependent preferences. onSettingChanged does the reverse: it writes each
 * edited value back through SettingsManager and keeps the same dependencies in sync. The
 * isInlineAgendaDisplayMode flag is the only state kept between these steps: initSettings sets it
 * and loadSettings reads it.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.preferences.SeekBarPreference;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.ColorWithTransparency;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsHelper;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

public class AgendaDaySettingsFragment extends BasePreferenceFragment {
    /**
     * Set to true by initSettings when the presentation mode starts with INLINE_AGENDA.
     * loadSettings reads it to choose the default day spacing: 15 in inline mode, 10 otherwise.
     */
    boolean isInlineAgendaDisplayMode = false;


    /**
     * Enables or disables the big-day background shape, color and transparency preferences as a
     * group. Each lookup is null-checked, so a layout without one of these keys is simply skipped.
     */
    private void setupBackgroundSettings(boolean enabled) {
        Preference preference = findPreference("date_info_for_day_mode_big_day_background_round_shape");
        if (preference != null) {
            preference.setEnabled(enabled);
        }
        preference = findPreference("date_info_for_day_mode_big_day_background_color");
        if (preference != null) {
            preference.setEnabled(enabled);
        }
        preference = findPreference("date_info_for_day_mode_big_day_background_color_transparency");
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    /**
     * Dispatches on the preference key. The branches are tested in order, the first match handles
     * the change, and every path then ends in super.onSettingChanged. Big-day, inline caption and
     * bold values are saved with saveAsLayoutProperty. Width scaling, spacing and empty-day values
     * are saved with save.
     */
    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean summarize) {
        if (key.equals("date_info_for_day_mode_background_enable")) {
            // Boolean.valueOf is true only for the text "true", ignoring case. This branch writes
            // nothing itself. It only toggles the list-item background color and transparency
            // preferences.
            setupPreference(Boolean.valueOf(newValue.toString()));
        } else if (key.equals("date_info_for_day_mode_big_day_style")) {
            // The style is saved before initSettings runs. initSettings reads
            // AgendaDayUseBigDayStyle to pick the big-day or plain layout, so reversing the order
            // would rebuild the screen with the old layout.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayStyle, newValue.toString()));
            //So renew settings page because some properties are enabled or disabled.
            initSettings();
            // initSettings recreated every preference on the screen, so any earlier disabling is
            // gone. For a widget without the pro version, the pro-only settings must be disabled
            // again here.
            if (!Utility.isProVersion(context, appWidgetId)) {
                disableProVersionSettings();
            }
        } else if (key.equals("date_info_for_day_mode_big_day_background")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayUseBigDayBackgroundShow, newValue.toString()));
            // The new flag is stored first. The three background sub-preferences then follow it,
            // matching what loadSettings does at the end.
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
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, newValue.toString()));
            // After saving, the list preference is refreshed through a new SettingsHelper so that
            // it shows the new value.
            new SettingsHelper(this, getListener()).list("calendar_days_info_width_scaling", newValue.toString());
        } else if (preference.getKey().equals("preference_day_width_scale_off")) {
            // The stored value "0" means scaling is off, and loadSettings checks for exactly that
            // string. When the switch is turned back off, the seekbar percentage is stored as a
            // fraction. For example, a seekbar at 80 gives "0.8". If no seekbar exists, the
            // default 100 gives "1.0".
            boolean switched = Boolean.valueOf(newValue.toString());
            SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference("preference_day_width_scale_seekbar");
            int percentage = 100;
            //If a seekbarpreference was found proceed normally
            if (seekBarPreference != null) {
                percentage = seekBarPreference.getValue();
            }
            if (switched) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, "0"));
            } else {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, String.valueOf((percentage / 100f))));
            }
            //If a seekbarpreference was found proceed normally
            if (seekBarPreference != null) {
                // The seekbar can only be edited while scaling is active.
                seekBarPreference.setEnabled(!switched);
            }
        } else if (preference.getKey().equals("preference_day_width_scale_seekbar")) {
            // Converts the seekbar percentage to the stored fraction: 125 becomes "1.25".
            // Integer.valueOf throws NumberFormatException if the value is not an integer string.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, String.valueOf(Integer.valueOf(newValue.toString()) / 100f)));
        } else if (preference.getKey().equals("increase_space_between_different_days")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDays, newValue.toString()));
            // The spacing seekbar stays editable only while extra spacing between days is switched
            // on. The same rule is applied at load time.
            Preference seekbar = findPreference("increase_space_between_different_days_space");
            if (seekbar != null) {
                seekbar.setEnabled(Boolean.valueOf(newValue.toString()));
            }
        } else if (preference.getKey().equals("increase_space_between_different_days_space")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDaysSpace, newValue.toString()));
        } else if (preference.getKey().equals("show_empty_agenda_days")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAgendaDaysWithoutEvents, newValue.toString()));
            // The no-events-hint option is enabled only while empty agenda days are shown, the
            // same rule loadSettings uses.
            if (findPreference("hide_no_events_hint") != null) {
                findPreference("hide_no_events_hint").setEnabled(Boolean.valueOf(newValue.toString()));
            }
        } else if (key.equals("inline_agenda_short_day")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.InlineAgendaCaptionShortDay, newValue.toString()));
        } else if (key.equals("inline_agenda_short_month")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.InlineAgendaCaptionShortMonth, newValue.toString()));
        } else if (key.equals("inline_agenda_show_month")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.InlineAgendaCaptionShowMonth, newValue.toString()));
        } else if (preference.getKey().equals("date_info_for_day_mode_font")) {
            // Creates empty layout-element settings for DateInformationForDayMode, sets only the
            // typeface on them and saves them. The font list summary then shows the chosen value.
            SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
            settings.setTypeface(newValue.toString());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, settings);
            settingsHelper.listWithValueAsSummary(preference.getKey(), newValue.toString());
        }
        super.onSettingChanged(key, preference, newValue, summarize);
    }

    /**
     * Enables or disables the list-item background color and its transparency preference,
     * depending on the background-enable switch. Missing preferences are skipped.
     */
    private void setupPreference(boolean enabled) {
        Preference pref = findPreference("listitem_background_color_agenda_day");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = findPreference("listitem_background_color_agenda_day_transparency");
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    /**
     * Must run after a preference layout has been added, because every call here targets
     * preferences by key. Each stored setting is a string. It is converted with Boolean.valueOf,
     * Integer.valueOf or Float.valueOf, so a stored non-numeric value for a numeric setting
     * throws. Dependent enablement is applied last, once all values are in place.
     */
    @Override
    public void loadSettings() {
        //Get the properties of the layout element
        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutElements.DateInformationForDayMode);
        // The layout-element settings bundle the date font color, typeface, bold flag and unscaled
        // font size for day mode.
        settingsHelper.colorPicker("date_info_for_day_mode_color", settings.fontColor());
        settingsHelper.listWithValueAsSummary("date_info_for_day_mode_font", settings.typeface());
        Boolean uppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDaysUppercase, "false"));

        settingsHelper.checkbox("date_info_date_uppercase", uppercase);

        //Today date color, check if there is a valid value, otherwise use currently chosen date color
        String dateinformationTodayColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
        // With no stored today color, the date font color is used instead. The variable also holds
        // that fallback because it later serves as the default for the big-day text color. Both
        // therefore inherit the date color when nothing is stored.
        if (dateinformationTodayColor.isEmpty()) {
            dateinformationTodayColor = String.valueOf(settings.fontColor());
            settingsHelper.colorPicker("date_info_for_day_mode_color_today", settings.fontColor());
        } else {
            settingsHelper.colorPicker("date_info_for_day_mode_color_today", Integer.valueOf(dateinformationTodayColor));
        }
        settingsHelper.checkbox("date_info_for_day_mode_bold", settings.bold());
        settingsHelper.seekbar("date_info_for_day_mode_size", settings.fontSizeUnscaled());

        settingsHelper.list("calendar_days_info_width_scaling", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));


        String settingscalendardaysinfowidthscaling = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING);
        // Only the exact string "0" counts as scaling switched off. A value like "0.0" would leave
        // the switch unchecked.
        boolean switched = settingscalendardaysinfowidthscaling.equals("0");
        settingsHelper.checkbox("preference_day_width_scale_off", switched);

        // Converts the stored fraction to a whole percentage. "0.85" gives 85, and "0" gives 0,
        // which the disabled seekbar then shows. Float.valueOf throws on non-numeric text.
        int percentage = Math.round(Float.valueOf(settingscalendardaysinfowidthscaling) * 100);
        settingsHelper.seekbar("preference_day_width_scale_seekbar", percentage);

        Boolean showtodaytomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowTodayTomorrowInsteadOfDate, "true"));
        settingsHelper.checkbox("show_today_tomorrow_instead_of_date", showtodaytomorrow);

        Boolean show_empty = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAgendaDaysWithoutEvents, "false"));
        settingsHelper.checkbox("show_empty_agenda_days", show_empty);

        Boolean increase_space = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true"));
        settingsHelper.checkbox("increase_space_between_different_days", increase_space);

        Boolean repeat_date = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayRepeatAgendaDate, Constants.AGENDA_DAYS_REPEAT_AGENDA_DATE));
        settingsHelper.checkbox("date_info_repeat_agenda_date", repeat_date);

        Boolean hide_no_event_hint = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNoEventsHint, Boolean.FALSE.toString()));
        settingsHelper.checkbox("hide_no_events_hint", hide_no_event_hint);
        // The same dependency onSettingChanged keeps: hiding the hint can only be chosen while
        // empty days are shown.
        if (findPreference("hide_no_events_hint") != null) {
            findPreference("hide_no_events_hint").setEnabled(show_empty);
        }

        Boolean showrange_of_event = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayShowRangeOfEvent, Constants.AGENDA_DAYS_SHOW_RANGE_OF_EVENT));
        settingsHelper.checkbox("date_info_show_range_of_event", showrange_of_event);

        Boolean increase_padding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayIncreasePadding, Constants.AGENDA_DAYS_INCREASE_PADDING));
        settingsHelper.checkbox("date_info_increase_padding", increase_padding);

        Boolean align_left = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayAlignLeft, Constants.AGENDA_DAYS_INCREASE_PADDING));
        settingsHelper.checkbox("date_info_align_to_left", align_left);

        Boolean inline_agenda_days_separator = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowInlineAgendaDaysSeparator, "true"));
        settingsHelper.checkbox("show_inline_agenda_days_separator", inline_agenda_days_separator);

        Boolean use_big_day = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayStyle, "false"));
        settingsHelper.checkbox("date_info_for_day_mode_big_day_style", use_big_day);

        Boolean use_big_day_show_month = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayShowMonth, "false"));
        settingsHelper.checkbox("date_info_for_day_mode_big_day_show_month", use_big_day_show_month);

        Boolean inline_agenda_short_day = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.InlineAgendaCaptionShortDay, "false"));
        settingsHelper.checkbox("inline_agenda_short_day", inline_agenda_short_day);

        Boolean inline_agenda_short_month = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.InlineAgendaCaptionShortMonth, "false"));
        settingsHelper.checkbox("inline_agenda_short_month", inline_agenda_short_month);

        Boolean inline_agenda_show_month = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.InlineAgendaCaptionShowMonth, "true"));
        settingsHelper.checkbox("inline_agenda_show_month", inline_agenda_show_month);


        // This default is used only when no spacing has been stored. It depends on
        // isInlineAgendaDisplayMode, which initSettings sets before calling this method.
        String settingsSpaceBetweenDays ="";
        //The value is different for inline mode
        if(isInlineAgendaDisplayMode){
            settingsSpaceBetweenDays = "15";
        }
        else{
            settingsSpaceBetweenDays = "10";
        }

        // The stored spacing must be an integer string, or Integer.valueOf throws.
        settingsHelper.seekbar("increase_space_between_different_days_space", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDaysSpace, settingsSpaceBetweenDays)));

        Preference seekbar = findPreference("increase_space_between_different_days_space");
        if (seekbar != null) {
            // The spacing seekbar follows the increase-space checkbox, matching onSettingChanged.
            seekbar.setEnabled(increase_space);
        }

        Boolean big_day_background = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayBackgroundShow, "false"));
        settingsHelper.checkbox("date_info_for_day_mode_big_day_background", big_day_background);

        Boolean big_day_background_round_shape = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayBackgroundRoundShape, "true"));
        settingsHelper.checkbox("date_info_for_day_mode_big_day_background_round_shape", big_day_background_round_shape);

        // Colors are stored as signed decimal int strings, as String.valueOf(int) produces them.
        // Integer.valueOf therefore parses negative ARGB values correctly.
        Integer big_day_background_color = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayBackgroundColor, String.valueOf(Constants.ACCENT_COLOR)));
        settingsHelper.colorPicker("date_info_for_day_mode_big_day_background_color", big_day_background_color);

        Integer big_day_width = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayWidth, "29"));
        settingsHelper.seekbar("date_info_for_day_mode_big_day_width", big_day_width);

        Integer big_day_text_size = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayTextSize, "14"));
        settingsHelper.seekbar("date_info_for_day_mode_big_day_text_size", big_day_text_size);

        // Defaults to the today color resolved above, which itself may already be the date font
        // color.
        Integer big_day_text_color = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayTextColor, dateinformationTodayColor));
        settingsHelper.colorPicker("date_info_for_day_mode_big_day_text_color", big_day_text_color);

        settingsHelper.colorPicker("date_info_for_day_mode_color", settings.fontColor());
        settingsHelper.seekbar("date_info_for_day_mode_size", settings.fontSizeUnscaled());

        // Pairs the stored big-day background color, with its default, and the id of its
        // transparency preference. settingsHelper can then fill both preferences together.
        ColorWithTransparency background_color_transparency = new ColorWithTransparency.Builder(context, this, appWidgetId)
                .color(Settings.AgendaDayUseBigDayBackgroundColor)
                .colorDefaultValue(Constants.ACCENT_COLOR)
                .transparencyPreferenceId("date_info_for_day_mode_big_day_background_color_transparency")
                .build();
        settingsHelper.colorWithTransparency(background_color_transparency);

        // The same pairing for the agenda-day list-item background. The default constant is a
        // string here, so it is parsed to an int first.
        ColorWithTransparency background_color_transparency_agenda_day = new ColorWithTransparency.Builder(context, this, appWidgetId)
                .color(Settings.ListItemBackgroundColorAgendaDay)
                .colorDefaultValue(Integer.valueOf(Constants.LISTITEM_BACKGROUND_COLOR_AGENDA_DAY))
                .transparencyPreferenceId("listitem_background_color_agenda_day_transparency")
                .build();
        settingsHelper.colorWithTransparency(background_color_transparency_agenda_day);

        Boolean background_enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
        // With a list-item background active, the inline separator line cannot be used. Its
        // checkbox is shown unchecked, disabled, and its summary is replaced by the unavailable
        // text.
        if (background_enabled) {
            Preference pref = findPreference("show_inline_agenda_days_separator");
            if (pref != null) {
                //Disable the horizontal line => settings.
                settingsHelper.checkbox("show_inline_agenda_days_separator", false);
                pref.setEnabled(false);
                pref.setSummary(context.getString(R.string.preference_inline_agendaday_show_horizontal_line_unavailable));
            }
        }
        settingsHelper.checkbox("date_info_for_day_mode_background_enable", background_enabled);

        //enable/disable dependent settings
        setupPreference(background_enabled);
        setupBackgroundSettings(big_day_background);
    }


    /**
     * Rebuilds the whole screen, and onSettingChanged calls it again when the big-day style
     * changes. The presentation mode is read from Settings.ShowWeeks and defaults to DAYS. Any
     * mode string starting with INLINE_AGENDA selects the inline layout. Otherwise the stored
     * big-day flag picks the big-day or plain layout. Unavailable notification-widget features are
     * then disabled, and loadSettings fills the new preferences.
     */
    @Override
    public void initSettings() {

        PreferenceScreen prefs = (PreferenceScreen) findPreference("agenda_days_screen");
        if (prefs != null) {
            // Removing the old preferences first keeps a repeated call from adding a second copy
            // of every preference to the screen.
            prefs.removeAll();
        }

        String presentation_mode = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());

        //Check for inline agenda
        if (presentation_mode.startsWith(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString())) {
            isInlineAgendaDisplayMode = true;
            addPreferencesFromResource(getInlineSettingsXML());
        } else {
            Boolean use_big_day = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayUseBigDayStyle, "false"));

            if (use_big_day) {
                addPreferencesFromResource(R.xml.agenda_days_big_day_settings);
            } else {
                addPreferencesFromResource(R.xml.agenda_days_settings);
            }
        }
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    /**
     * XML Ressoure file for the settings in inline agenda mode
     */
    protected int getInlineSettingsXML(){
        // Protected, so a subclass can return a different layout for inline agenda mode.
        // initSettings always obtains the inline layout through this method.
        return R.xml.agenda_inline_days_settings;
    }

    /**
     * Empty override: nothing is written to the bundle and the superclass method is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
