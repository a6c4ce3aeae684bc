/*
 * Fills missing layout settings of the timeline and of timeline events with fixed defaults. Each
 * property is written only when its getter, called with false, returns null. Values already
 * present are kept, and a second call changes nothing.
 */
package de.welnenor.android.agenda.Settings;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.SettingsManager;

public class LayoutDefaultValues {

    public static void timeline(SettingsManager.LayoutElementSettings settings) {
        if (settings.fontColor(false) == null)
            settings.setFontColor(Constants.TIMELINE_FONT_COLOR);
        if (settings.fontColorUseSourceCalendarColor(false) == null)
            settings.setFontUseSourceCalendarColor(Constants.TIMELINE_FONT_COLOR_USE_SOURCE_CALENDAR_COLOR);
        if (settings.backgroundColor(false) == null)
            settings.setBackgroundColor(Constants.TIMELINE_BACKGROUND_COLOR);
        if (settings.backgroundColorUseSourceCalendarColor(false) == null)
            settings.setBackgroundUseSourceCalendarColor(Constants.TIMELINE_BACKGROUND_COLOR_USE_SOURCE_CALENDAR_COLOR);

        // Font size and typeface have literal defaults here, while the colors and use-source-color
        // flags come from Constants. Events get size 11, against 9 for the timeline.
        if (settings.fontSize(false) == null)
            settings.setFontSize(9);
        if (settings.typeface(false) == null)
            settings.setTypeface("sans-serif-medium");
    }

    /**
     * Same pattern as timeline, reading the TIMELINE_EVENT constants instead.
     */
    public static void timelineEvent(SettingsManager.LayoutElementSettings settings) {
        if (settings.fontColor(false) == null)
            settings.setFontColor(Constants.TIMELINE_EVENT_FONT_COLOR);
        if (settings.fontColorUseSourceCalendarColor(false) == null)
            settings.setFontUseSourceCalendarColor(Constants.TIMELINE_EVENT_FONT_COLOR_USE_SOURCE_CALENDAR_COLOR);
        if (settings.backgroundColor(false) == null)
            settings.setBackgroundColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR);
        if (settings.backgroundColorUseSourceCalendarColor(false) == null)
            settings.setBackgroundUseSourceCalendarColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR_USE_SOURCE_CALENDAR_COLOR);

        if (settings.fontSize(false) == null)
            settings.setFontSize(11);
        if (settings.typeface(false) == null)
            settings.setTypeface("sans-serif-medium");
    }
}
