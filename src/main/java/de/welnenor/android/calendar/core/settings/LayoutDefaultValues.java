/*
 * Fills unset look-and-feel values for two timeline elements. Each method checks each property
 * with the false argument and writes the default only where that check returns null. Values
 * already set are never overwritten.
 */
package de.welnenor.android.calendar.core.settings;

import de.welnenor.android.calendar.core.utility.Constants;

public class LayoutDefaultValues {
    public static void timeline(SettingsManager.LayoutElementSettings settings) {
        if (settings.fontColor(false) == null) settings.setFontColor(Constants.TIMELINE_FONT_COLOR);
        if (settings.fontColorUseSourceCalendarColor(false) == null)
            settings.setFontUseSourceCalendarColor(Constants.TIMELINE_FONT_COLOR_USE_SOURCE_CALENDAR_COLOR);
        if (settings.backgroundColor(false) == null) {
            settings.setBackgroundColor(Constants.TIMELINE_BACKGROUND_COLOR);
        }

        if (settings.backgroundColorUseSourceCalendarColor(false) == null) {
            settings.setBackgroundUseSourceCalendarColor(Constants.TIMELINE_BACKGROUND_COLOR_USE_SOURCE_CALENDAR_COLOR);
        }

        if (settings.fontSize(false) == null) {
            // Timeline labels default to size 9, smaller than the 11 used for timeline events.
            settings.setFontSize(9);
        }

        if (settings.typeface(false) == null) {
            // The typeface is stored by its font family name.
            settings.setTypeface("sans-serif-medium");
        }
    }

    /**
     * Same pattern as timeline, with event-specific colour constants and a font size of 11; both
     * elements share the same typeface default.
     */
    public static void timelineEvent(SettingsManager.LayoutElementSettings settings) {
        if (settings.fontColor(false) == null) settings.setFontColor(Constants.TIMELINE_EVENT_FONT_COLOR);

        if (settings.fontColorUseSourceCalendarColor(false) == null) {
            settings.setFontUseSourceCalendarColor(Constants.TIMELINE_EVENT_FONT_COLOR_USE_SOURCE_CALENDAR_COLOR);
        }
        if (settings.backgroundColor(false) == null) {
            settings.setBackgroundColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR);
        }

        if (settings.backgroundColorUseSourceCalendarColor(false) == null) {
            settings.setBackgroundUseSourceCalendarColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR_USE_SOURCE_CALENDAR_COLOR);
        }

        if (settings.fontSize(false) == null) {
            settings.setFontSize(11);
        }

        if (settings.typeface(false) == null) {
            settings.setTypeface("sans-serif-medium");
        }
    }

}
