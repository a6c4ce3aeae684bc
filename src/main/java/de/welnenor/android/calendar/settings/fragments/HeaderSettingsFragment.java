/*
 * Shows and stores the header options of one widget, keyed by the inherited appWidgetId and read
 * through the SettingsManager singleton. initSettings inflates the preference XML, adjusts it for
 * the notification widget and then fills every control through loadSettings, so the controls exist
 * before values are pushed into them. loadSettings first migrates an old bold flag into the
 * today-date layout element and then reads that element to fill the font, color and bold controls.
 * onSettingChanged writes each edited key back, either as a simple layout property or as a partial
 * today-date element, and always hands on to the base class.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.preference.Preference;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.settings.identifier.UIElements;
import de.welnenor.android.calendar.utility.Constants;

public class HeaderSettingsFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.header_settings);

        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    @Override
    public void loadSettings() {
        // Nothing shown here changes list items, so list item updates are switched off before the
        // controls are filled.
        setRequiresListItemsUpdates(false);

        String addEventAction = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AddEventAction, "0");
        String headerType = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderType, "normal");

        // a stored header bold flag is cleared and replaced by the medium typeface of the today date
        if (!SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderBold, "").isEmpty()) {
            SettingsManager.getInstance().saveAsLayoutProperty(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderBold, ""));
            // The element starts empty and only its typeface is set, so the save writes that one
            // property for the today-date icon.
            SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            layoutElementSettings.setTypeface("sans-serif-medium");
            SettingsManager.getInstance().save(context, appWidgetId, layoutElementSettings);
        }

        SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, UIElements.TodayDateIcon);

        getListener().setupHeaderSize(headerType);

        settingsHelper.listWithValueAsSummary("header_type", headerType);
        settingsHelper.listWithValueAsSummary("add_event_action", addEventAction);

        // The size is stored as a factor but the seekbar takes a percentage. For example, "1.25"
        // becomes 125.0, is rounded to 125 and is passed on as an Integer.
        float headerSize = Float.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderSize, "1.0")) * 100;
        settingsHelper.seekbar("header_size", Integer.valueOf(String.valueOf(Math.round(headerSize))));

        // Boolean.valueOf is true only for the text "true", ignoring case, so an empty or missing
        // value leaves the loaded typeface unchanged.
        if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderBold, "false"))) {
            layoutElementSettings.setTypeface("sans-serif-medium");
        }

        settingsHelper.checkbox("header_bold", layoutElementSettings.bold());
        settingsHelper.colorPicker("today_date_color", layoutElementSettings.fontColor());
        settingsHelper.listWithValueAsSummary("header_font", layoutElementSettings.typeface());

        settingsHelper.colorPicker("color_of_icons", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));
        settingsHelper.checkbox("hide_preference_icon", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HidePreferenceIcon, "false")));
        settingsHelper.checkbox("hide_navigation_icons", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNavigationIcons, String.valueOf(Constants.HIDE_NAVIGATION_BUTTONS))));
        settingsHelper.checkbox("navigation_enable_month_navigation", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.NavigationEnableMonthNavigation, "false")));
        settingsHelper.checkbox("navigation_enable_week_navigation", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.NavigationEnableWeekNavigation, "false")));

        // The checkbox shows the inverse of the stored flag: a stored "true" (icon hidden) leaves
        // the box unchecked.
        settingsHelper.checkbox("hide_add_event_icon", !Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideAddEventIcon, "false")));

        settingsHelper.checkbox("header_abbreviate_month", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AbbreviateMonth, "false")));
        settingsHelper.checkbox("header_abbreviate_weekday", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AbbreviateWeekday, "false")));

        Preference weekbox = findPreference("navigation_enable_week_navigation");
        // Week navigation is disabled only when the stored presentation mode starts with the FLAT
        // name. When nothing is stored, the default DAYS name keeps it enabled. The null check
        // covers layouts that have no such preference.
        if (weekbox != null && SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString()).startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString())) {
            weekbox.setEnabled(false);
            weekbox.setSummary(weekbox.getSummary() + "\n" + context.getString(R.string.general_agenda_only));
        }
    }

    @Override
    public void onSettingChanged(String root, Preference preference, Object newValue, boolean firstRun) {
        // The three navigation keys are saved as plain layout properties holding the new value's
        // text. The three today-date keys are each saved as an otherwise empty element, so only
        // the property just edited is written.
        if (preference.getKey().equals("hide_navigation_icons")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideNavigationIcons, newValue.toString()));
        }
        else if (preference.getKey().equals("navigation_enable_month_navigation")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.NavigationEnableMonthNavigation, newValue.toString()));
        }
        else if (preference.getKey().equals("navigation_enable_week_navigation")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.NavigationEnableWeekNavigation, newValue.toString()));
        }
        else if (preference.getKey().equals("header_bold")) {
            SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            layoutElementSettings.setBold(Boolean.valueOf(newValue.toString()));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
        }
        else if (preference.getKey().equals("today_date_color")) {
            SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            // The cast requires the color picker to deliver an Integer. Any other type throws
            // here, before anything is saved.
            layoutElementSettings.setFontColor((Integer) newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
        }
        else if (preference.getKey().equals("header_font")) {
            SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            layoutElementSettings.setTypeface(newValue.toString());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            // The summary is refreshed from the element just saved, so it shows the newly chosen
            // typeface.
            settingsHelper.listWithValueAsSummary("header_font", layoutElementSettings.typeface());
        }

        // Reached for every key, including keys not matched above, so the base class sees every
        // change after the local save.
        super.onSettingChanged(root, preference, newValue, firstRun);
    }

    @Override
    public void setupDefaults(SettingsManager.LayoutElementSettings layoutElementSettings) {
        // Base defaults come first, so the timeline defaults below are applied on top of them.
        // Identifiers other than the two timeline elements keep only the base defaults.
        super.setupDefaults(layoutElementSettings);

        if (layoutElementSettings.getIdentifier() == GeneralLayoutElements.Timeline) {
            LayoutDefaultValues.timeline(layoutElementSettings);
        }
        else if (layoutElementSettings.getIdentifier() == GeneralLayoutElements.TimelineEvent) {
            LayoutDefaultValues.timelineEvent(layoutElementSettings);
        }
    }
}
