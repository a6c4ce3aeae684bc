/*
 * Enumerates font and colour settings, with each constant holding the lowercase property name that
 * toString returns.
 */
package de.welnenor.android.calendar.WidgetSettings.LayoutProperties;

public enum FontProperties {
    Fontcolor("fontcolor"),
    Fontsize("fontsize"),
    Backgroundcolor("backgroundcolor"),
    Bold("bold"),
    Uppercase("uppercase"),
    Italic("italic"),
    Strikethrough("strikethrough"),
    Underlined("underlined"),
    Typeface("typeface"),
    FontColorUseSourceCalendarColor("fontcolor_use_source_calendar_color"),
    BackgroundColorUseSourceCalendarColor("backgroundcolor_use_source_calendar_color");

    private final String property;

    FontProperties(String property) {
        this.property = property;
    }

    /**
     * Overridden so that concatenation and string lookups get the property name rather than the
     * Java constant name; for example, Fontsize gives "fontsize" and
     * FontColorUseSourceCalendarColor gives "fontcolor_use_source_calendar_color".
     */
    @Override
    public String toString() {
        return property;
    }
}
