/*
 * Fills the month-calendar event-highlight preferences of one widget from stored settings.
 * loadSettings sets the enabled checkbox and passes the same flag to the inherited
 * setupMonthHighlighting. It then fills the source-calendar multi-select and its summary, the task
 * and contact checkboxes, and a transparency seekbar derived from a stored colour. The
 * rounded-days checkbox shows the stored value when one exists; otherwise it is computed from
 * several other layout settings of the same widget.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.graphics.Color;
import android.os.Bundle;

import java.util.Set;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.preferences.CustomMultiSelectPreference;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

public class MonthCalendarEventHighlightFragment extends MonthCalendarSettingsFragment {
    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.month_calendar_event_highlight_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        boolean highlightEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarHighlightEnabled, "false"));
        settingsHelper.checkbox("month_calendar_highlight_enabled", highlightEnabled);
        setupMonthHighlighting(highlightEnabled);

        CustomMultiSelectPreference highlightCalendarSourcesPref = (CustomMultiSelectPreference) findPreference("month_calendar_highlight_source_calendars");
        // The multi-select may not be present in the inflated screen, and then its entries and
        // summary are skipped. Entries are filled by setListPreferenceData before getValues is
        // read, and listToString turns the selected set into the summary text.
        if (highlightCalendarSourcesPref != null) {
            settingsHelper.preference("month_calendar_highlight_source_calendars");
            setListPreferenceData(highlightCalendarSourcesPref);
            Set<String> calendars = highlightCalendarSourcesPref.getValues();
            String summaryCalendars = listToString(calendars);
            highlightCalendarSourcesPref.setSummary(summaryCalendars);
        }

        boolean scanTasks = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarHighlightShowTasks, "false"));
        settingsHelper.checkbox("month_calendar_highlight_show_tasks", scanTasks);

        boolean scanContacts = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarHighlightShowContacts, "false"));
        settingsHelper.checkbox("month_calendar_highlight_show_contacts", scanContacts);

        // The stored value is a whole colour int, and only its alpha is shown, converted by
        // Utility.getNormalizedAlphaFromColor. The default is Color.argb with alpha 75 and zero
        // red, green and blue.
        int transparency = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarHighlightTransparency, String.valueOf(Color.argb(75, 0, 0, 0))));
        transparency = Utility.getNormalizedAlphaFromColor(transparency);
        settingsHelper.seekbar("month_calendar_highlight_transparency", transparency);

        // The "not-set" sentinel tells a never-stored value apart from a stored "false", so only
        // the first case falls back to deriving a default.
        String roundedCorners = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRoundedCalendarDays, "not-set");
        Boolean doRoundedCalendarDays;
        if(roundedCorners.equals("not-set")) {
            boolean showBackgroundCircles = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
            boolean showRoundSelectionPointer = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString()));
            float scaling = Float.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.Scaling, "1.0"));
            int cornersRadius = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemBorderRadius, Constants.LISTITEM_BORDER_RADIUS));
            // The border radius is scaled before the test below. A radius of 4 at scaling 0.1
            // rounds to 0 and rules out rounded days, while 6 at scaling 1.0 stays 6.
            cornersRadius = Math.round(cornersRadius * scaling);
            boolean showGrid = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowGrid, true + ""));
            int backgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR)));

            // Rounded days default to on only when list item backgrounds are on, the round
            // selection shape is off and the scaled radius is above zero. The grid must also be
            // either hidden or have a colour that Utility.isTransparent accepts.
            boolean allows = true;
            if (!showBackgroundCircles || showRoundSelectionPointer || cornersRadius <= 0){
                allows = false;
            }
            if (showGrid && !Utility.isTransparent(backgroundColor)){
                allows = false;
            }
            doRoundedCalendarDays = allows;
        } else
            doRoundedCalendarDays = Boolean.valueOf(roundedCorners);
        settingsHelper.checkbox("month_calendar_rounded_calendar_days", doRoundedCalendarDays);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
