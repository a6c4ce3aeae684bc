/*
 * Builds the per-widget screen for agenda day date headers. initSettings picks one of two
 * preference XML files by presentation mode, disables notification-widget features, and then loads
 * values. loadSettings fills the controls from SettingsManager and decides whether the background
 * color entries and the inline separator toggle can be used. setupPreference sets the enable state
 * of the two background color preferences, and onSettingChanged reapplies it when the background
 * toggle changes before passing the change to the base class.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.CalendarSettingsGeneral;
import de.welnenor.android.agenda.Settings.ColorWithTransparency;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AgendaDaySettingsFragment extends BasePreferenceFragment {
    /**
     * The body is empty and super is not called, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Enables or disables the background color and its transparency preference together. Either
     * may be missing from the inflated XML, so each one is null-checked.
     */
    private void setupPreference(final boolean backgroundEnabled) {
        Preference colorPreference = findPreference("listitem_background_color_agenda_day");
        if (colorPreference != null) {
            colorPreference.setEnabled(backgroundEnabled);
        }
        Preference colorTransparencyPreference = findPreference("listitem_background_color_agenda_day_transparency");
        if (colorTransparencyPreference != null) {
            colorTransparencyPreference.setEnabled(backgroundEnabled);
        }
    }

    @Override
    public void initSettings() {
        // Mode text starting with INLINE_AGENDA selects the inline XML. Any other mode, including
        // the DAYS default used when nothing is stored, selects the regular XML.
        String value = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());
        if (value.startsWith(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString())) {
            addPreferencesFromResource(R.xml.agenda_inline_days_settings);
        } else {
            addPreferencesFromResource(R.xml.agenda_days_settings);
        }
        // Both steps come after inflation because they look up preferences by key.
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    @Override
    public void loadSettings() {
        // One element-settings object supplies the font color, bold flag and unscaled size for the
        // day-date controls. Its font color is also the fallback for today's color.
        SettingsManager.LayoutElementSettings elementSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutElements.DateInformationForDayMode);
        settingsHelper.colorPicker("date_info_for_day_mode_color", elementSettings.fontColor());
        Boolean uppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDaysUppercase, "false"));
        settingsHelper.checkbox("date_info_date_uppercase", uppercase);
        String todayDateColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
        // An empty stored value means no separate today color has been chosen, so the normal
        // day-date color is shown. Otherwise the stored text is parsed as an int color.
        if (todayDateColor.isEmpty()) {
            settingsHelper.colorPicker("date_info_for_day_mode_color_today", elementSettings.fontColor());
        } else {
            settingsHelper.colorPicker("date_info_for_day_mode_color_today", Integer.valueOf(todayDateColor));
        }
        settingsHelper.checkbox("date_info_for_day_mode_bold", elementSettings.bold());
        settingsHelper.seekbar("date_info_for_day_mode_size", elementSettings.fontSizeUnscaled());
        settingsHelper.list("calendar_days_info_width_scaling", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));
        settingsHelper.checkbox("show_today_tomorrow_instead_of_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowTodayTomorrowInsteadOfDate, "true")));
        settingsHelper.checkbox("show_empty_agenda_days", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAgendaDaysWithoutEvents, "false")));
        settingsHelper.checkbox("increase_space_between_different_days", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true")));

        settingsHelper.checkbox("date_info_repeat_agenda_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayRepeatAgendaDate, Constants.AGENDA_DAYS_REPEAT_AGENDA_DATE)));
        settingsHelper.checkbox("date_info_show_range_of_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayShowRangeOfEvent, Constants.AGENDA_DAYS_SHOW_RANGE_OF_EVENT)));
        settingsHelper.checkbox("date_info_increase_padding", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayIncreasePadding, Constants.AGENDA_DAYS_INCREASE_PADDING)));
        settingsHelper.checkbox("date_info_align_to_left", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayAlignLeft, Constants.AGENDA_DAYS_INCREASE_PADDING)));

        settingsHelper.checkbox("show_inline_agenda_days_separator", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowInlineAgendaDaysSeparator, "true")));

        settingsHelper.colorPicker("date_info_for_day_mode_color", elementSettings.fontColor());
        settingsHelper.seekbar("date_info_for_day_mode_size", elementSettings.fontSizeUnscaled());

        // The builder binds the background color key, its default, and the id of the matching
        // transparency preference. The helper then sets up both controls from the result.
        ColorWithTransparency backgroundColor = new ColorWithTransparency.Builder(context, this, appWidgetId)
                .color(Settings.ListItemBackgroundColorAgendaDay)
                .colorDefaultValue(Integer.valueOf(Constants.LISTITEM_BACKGROUND_COLOR_AGENDA_DAY))
                .transparencyPreferenceId("listitem_background_color_agenda_day_transparency")
                .build();
        settingsHelper.colorWithTransparency(backgroundColor);
        boolean backgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
        // When list item backgrounds are enabled, the inline separator checkbox is set to false,
        // disabled, and given a summary explaining why. This happens only if the separator key
        // exists in the inflated XML.
        if (backgroundEnabled) {
            Preference separatorPreference = findPreference("show_inline_agenda_days_separator");
            if (separatorPreference != null) {
                settingsHelper.checkbox("show_inline_agenda_days_separator", Boolean.FALSE);
                separatorPreference.setEnabled(false);
                separatorPreference.setSummary(context.getString(R.string.preference_inline_agendaday_show_horizontal_line_unavailable));
            }
        }
        // The toggle and the two color entries are set from the same flag, so they start out
        // consistent.
        settingsHelper.checkbox("date_info_for_day_mode_background_enable", backgroundEnabled);
        setupPreference(backgroundEnabled);
    }


    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean currentState) {
        // newValue is turned into text and parsed, so Boolean.TRUE gives "true" and enables the
        // color entries. super still runs afterwards, so every key, including this one, also gets
        // the base class handling.
        if (key.equals("date_info_for_day_mode_background_enable")) {
            setupPreference(Boolean.valueOf(newValue.toString()));
        }
        super.onSettingChanged(key, preference, newValue, currentState);
    }

}
