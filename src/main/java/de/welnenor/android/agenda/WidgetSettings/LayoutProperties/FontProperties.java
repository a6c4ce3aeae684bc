/*
 * Lists font, color and text-style properties; toString returns each constant's lowercase property
 * key, such as "fontsize" for Fontsize or "fontcolor_use_source_calendar_color" for
 * FontColorUseSourceCalendarColor.
 */
package de.welnenor.android.agenda.WidgetSettings.LayoutProperties;

public enum FontProperties {
    Fontcolor("fontcolor")
    , Fontsize("fontsize")
    , Backgroundcolor("backgroundcolor")
    , Bold("bold")
    , Uppercase("uppercase")
    , Italic("italic")
    , Strikethrough("strikethrough")
    , Underlined("underlined")
    , Typeface("typeface")
    , FontColorUseSourceCalendarColor("fontcolor_use_source_calendar_color")
    , BackgroundColorUseSourceCalendarColor("backgroundcolor_use_source_calendar_color");

    private final String property;

    FontProperties(String s) {
        property = s;
    }

    @Override
    public String toString() {
        return property;
    }
}
