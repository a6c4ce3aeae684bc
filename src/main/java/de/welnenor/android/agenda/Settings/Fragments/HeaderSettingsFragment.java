/*
 * Shows the widget header preferences: header type and size, boldness, today-date and icon colors,
 * icon visibility and month and weekday abbreviation. initSettings inflates the header XML and
 * then calls loadSettings. loadSettings reads each stored value for the widget, with a default
 * when unset, and pushes it into the matching preference through settingsHelper. setupDefaults
 * adds timeline defaults on top of the base defaults.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.annotation.TargetApi;
import android.os.Build;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.LayoutDefaultValues;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HeaderSettingsFragment extends BasePreferenceFragment {


    public void initSettings() {
        addPreferencesFromResource(R.xml.header_settings);
        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    public void loadSettings() {
        setRequiresListItemsUpdates(false);

        String addEventAction = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.AddEventAction,
                "0");

        // take care of detecting header height
        String standard = "normal";
        String type = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.HeaderType,
                standard);
        // The header type also goes to the listener so the header height can be set up for it.
        getListener().setupHeaderSize(type);
        settingsHelper.listWithValueAsSummary("header_type", type);

        settingsHelper.listWithValueAsSummary("add_event_action", addEventAction);

        // hack seekbar to specify a float value
        String sizeStr = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.HeaderSize,
                "1.0");
        // Stored as a float factor while the seekbar works in hundredths, e.g. 1.0 becomes 100 and
        // 1.25 becomes 125; the rounded int is turned into a string and parsed back.
        float size = Float.valueOf(sizeStr) * 100f;
        settingsHelper.seekbar("header_size", Integer.valueOf(String.valueOf(Math.round(size))));

        String headerBold = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.HeaderBold,
                String.valueOf(Constants.HEADER_BOLD));
        settingsHelper.checkbox("header_bold", Boolean.valueOf(headerBold));

        SettingsManager.LayoutElementSettings todayDateSettings = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                SimpleLayout.UIElements.TodayDateIcon
        );

        // The today date color comes from the TodayDateIcon layout element settings rather than
        // from a plain setting.
        settingsHelper.colorPicker("today_date_color", todayDateSettings.fontColor());


        String colorOfIcons = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.ColorOfIcons,
                String.valueOf(Constants.DEFAULT_ICON_COLOR));
        // Stored as a decimal integer string; Integer.valueOf throws NumberFormatException on
        // anything else.
        settingsHelper.colorPicker("color_of_icons", Integer.valueOf(colorOfIcons));

        String hidePreferenceIcon = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.HidePreferenceIcon,
                "false");
        settingsHelper.checkbox("hide_preference_icon", Boolean.valueOf(hidePreferenceIcon));

        String hideNavigationIcons = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.HideNavigationIcons,
                String.valueOf(Constants.HIDE_NAVIGATION_BUTTONS));
        settingsHelper.checkbox("hide_navigation_icons", Boolean.valueOf(hideNavigationIcons));

        String hideAddEventIcon = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.HideAddEventIcon,
                "false");
        // The checkbox shows the opposite of the stored hide flag, so it is checked while the
        // add-event icon is shown; the default false gives a checked box.
        settingsHelper.checkbox("hide_add_event_icon", !Boolean.valueOf(hideAddEventIcon));

        String abbreviateMonth = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.AbbreviateMonth,
                "false");
        settingsHelper.checkbox("header_abbreviate_month", Boolean.valueOf(abbreviateMonth));

        String abbreviateWeekday = SettingsManager.getInstance().loadSetting(
                context, appWidgetId,
                Settings.AbbreviateWeekday,
                "false");
        settingsHelper.checkbox("header_abbreviate_weekday", Boolean.valueOf(abbreviateWeekday));

    }

    /**
     * Runs the base defaults first, then adds timeline values for the Timeline and TimelineEvent
     * elements; other elements keep only the base defaults.
     */
    public void setupDefaults(SettingsManager.LayoutElementSettings defaultSettings) {
        super.setupDefaults(defaultSettings);

        if (defaultSettings.getIdentifier() == GeneralLayoutElements.Timeline) {
            LayoutDefaultValues.timeline(defaultSettings);
        } else if (defaultSettings.getIdentifier() == GeneralLayoutElements.TimelineEvent) {
            LayoutDefaultValues.timelineEvent(defaultSettings);
        }
    }
}
