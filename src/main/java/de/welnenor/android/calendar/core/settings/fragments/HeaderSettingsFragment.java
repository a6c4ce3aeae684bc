/*
 * Shows and stores the widget header options: header type and size, add-event action, navigation
 * buttons, task sync button, icon color and the style of the header's date text. loadSettings
 * first moves an old bold flag over to a font choice. It then reads each value through
 * SettingsManager into the matching preference and ties the invisible-navigation-button option to
 * the hide-navigation checkbox. onSettingChanged writes a changed value back: some keys as layout
 * properties, some as plain settings, and the date style as element settings for the today-date
 * icon. Every call then goes on to the base class.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.preference.Preference;
import android.preference.PreferenceCategory;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.UIElements;
import de.welnenor.android.calendar.core.utility.Constants;

public class HeaderSettingsFragment extends BasePreferenceFragment{

    public HeaderSettingsFragment() {}


    @Override
    public void onSettingChanged(String id, Preference p, Object val, boolean reloadData) {

        // Besides saving, this enables or disables the invisible-button option as the inverse of
        // the new value.
        if (p.getKey().equals("hide_navigation_icons")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideNavigationIcons, val.toString()));
            setupNavigationSetting(Boolean.valueOf(val.toString()));
        } else if (p.getKey().equals("navigation_invisible_navigation_button")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.NavigationInvisibleNavigationButton, val.toString()));
        } else if (p.getKey().equals("navigation_enable_month_navigation")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.NavigationEnableMonthNavigation, val.toString()));
        } else if (p.getKey().equals("navigation_enable_week_navigation")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.NavigationEnableWeekNavigation, val.toString()));
        } else if (p.getKey().equals("header_bold")) {
            // A fresh, empty element settings object for the today-date icon carries only the
            // changed bold flag. The color and font branches below do the same with their own
            // field.
            SettingsManager.LayoutElementSettings elm = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            elm.setBold(Boolean.valueOf(val.toString()));
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, elm);
        } else if (p.getKey().equals("header_uppercase")) {
            SettingsManager.getInstance().saveAsLayoutProperty(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderUppercase, val.toString()));
        } else if (p.getKey().equals("today_date_color")) {
            SettingsManager.LayoutElementSettings elm = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            // The cast assumes the color picker delivers its value as an Integer.
            elm.setFontColor((Integer) val);
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, elm);
        } else if (p.getKey().equals("header_font")) {
            SettingsManager.LayoutElementSettings elm = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            elm.setTypeface(val.toString());
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, elm);
            // The summary is refreshed from the typeface just saved, so the list shows the new
            // font.
            settingsHelper.listWithValueAsSummary("header_font", elm.typeface());
        } else if (p.getKey().equals("tasks_sync_button_show")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TasksSyncButtonShow, val.toString()));
        }
        // Runs for every key, including those handled above, so the base class sees each change.
        super.onSettingChanged(id, p, val, reloadData);
    }


    private void setupNavigationSetting(boolean hideNavigation){
        // The null check covers the notification widget, where loadSettings removes this option
        // from the screen.
        Preference p = findPreference("navigation_invisible_navigation_button");
        if(p != null) {
            p.setEnabled(!hideNavigation);
        }
    }

    @Override
    public void initSettings() {
        // Inflation goes through getSettingsXML, so a subclass can supply another resource while
        // keeping the same load order.
        addPreferencesFromResource(getSettingsXML());
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    protected int getSettingsXML() {
        return R.xml.header_settings;
    }



    @Override
    public void loadSettings() {
        setRequiresListItemsUpdates(false);

        String action = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AddEventAction, "0");
        String headerType = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderType, "normal");

        //reset old bold value and set a default title font
        if(!SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderBold, "").isEmpty()) {
            SettingsManager.getInstance().saveAsLayoutProperty(context, appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderBold, ""));
            final SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
            settings.setTypeface("sans-serif-medium");
            SettingsManager.getInstance().save(context, appWidgetId, settings);
        }

        // Loaded after the step above, so a font saved there is read back here.
        SettingsManager.LayoutElementSettings headerFontSettings = (SettingsManager.LayoutElementSettings)SettingsManager.getInstance().loadSetting(context, appWidgetId, UIElements.TodayDateIcon);

        getListener().setupHeaderSize(headerType);

        settingsHelper.listWithValueAsSummary("header_type", headerType);
        settingsHelper.listWithValueAsSummary("add_event_action", action);

        // The size is stored as a factor and shown on the seek bar as a percentage. "1.0" becomes
        // 100, and "0.85" becomes 85 after rounding.
        float height = Float.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderSize, "1.0")) * 100;

        settingsHelper.seekbar("header_size", Integer.valueOf(String.valueOf(Math.round(height))));

        //set default to sans-serif-medium
        if(Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderBold, "false"))) {
            // This changes only the in-memory copy, which feeds the font list summary below;
            // nothing is saved here.
            headerFontSettings.setTypeface("sans-serif-medium");
        }

        final Boolean doSyncTasks = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksSyncButtonShow, "false"));
        settingsHelper.checkbox("tasks_sync_button_show", doSyncTasks);

        // Bold, color and font shown here come from the today-date icon's element settings, the
        // same object that onSettingChanged writes to.
        settingsHelper.checkbox("header_bold", headerFontSettings.bold());
        settingsHelper.colorPicker("today_date_color", headerFontSettings.fontColor());
        settingsHelper.listWithValueAsSummary("header_font", headerFontSettings.typeface());

        settingsHelper.colorPicker("color_of_icons", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));

        settingsHelper.checkbox("hide_preference_icon", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HidePreferenceIcon, "false")));


        // This one value drives the checkbox and also, through setupNavigationSetting below,
        // whether the invisible-button option is enabled.
        final boolean hideNavigation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNavigationIcons, String.valueOf(Constants.HIDE_NAVIGATION_BUTTONS)));
        settingsHelper.checkbox("hide_navigation_icons", hideNavigation);

        settingsHelper.checkbox("navigation_invisible_navigation_button", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.NavigationInvisibleNavigationButton, "false")));
        setupNavigationSetting(hideNavigation);


        settingsHelper.checkbox("navigation_enable_week_navigation", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.NavigationEnableWeekNavigation, "false")));
        settingsHelper.checkbox("navigation_enable_month_navigation", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.NavigationEnableMonthNavigation, "false")));

        // The checkbox is the inverse of the stored flag. HideAddEventIcon "true" shows it
        // unchecked, and a missing value shows it checked.
        settingsHelper.checkbox("hide_add_event_icon", ! Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideAddEventIcon, "false")));

        settingsHelper.checkbox("header_abbreviate_month", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AbbreviateMonth, "false")));
        settingsHelper.checkbox("header_abbreviate_weekday", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AbbreviateWeekday, "false")));
        settingsHelper.checkbox("header_uppercase", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderUppercase, "false")));

        Preference p = findPreference("navigation_enable_week_navigation");
        // Week navigation is disabled when the stored presentation mode starts with FLAT (the
        // default is DAYS). Its summary then gets the general_agenda_only text on a new line.
        if (p != null && SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString()).startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString())) {
            p.setEnabled(false);
            p.setSummary(p.getSummary() + "\n" + context.getString(R.string.general_agenda_only));
        }

        // For the widget shown as a notification, the invisible-button option is removed from the
        // header category, after its value was loaded above.
        if(appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION){
            PreferenceCategory category =(PreferenceCategory)findPreference("general_header_category");
            if(category != null){
                Preference navigationSetting = findPreference("navigation_invisible_navigation_button");
                if(navigationSetting != null){
                    category.removePreference(navigationSetting);
                }
            }
        }
    }



    @Override
    public void setupDefaults(SettingsManager.LayoutElementSettings elementSettings) {
        super.setupDefaults(elementSettings);
        // Identifiers are compared by reference, so only these two constants get timeline defaults
        // on top of the base defaults.
        if(elementSettings.getIdentifier() == GeneralLayoutElements.Timeline){
            LayoutDefaultValues.timeline(elementSettings);
        }else if(elementSettings.getIdentifier() == GeneralLayoutElements.TimelineEvent){
            LayoutDefaultValues.timelineEvent(elementSettings);
        }
    }
}
