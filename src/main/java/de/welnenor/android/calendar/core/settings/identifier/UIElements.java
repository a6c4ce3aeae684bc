/*
 * Names the parts of the today date panel and its icon, each with a bare name from getName and a
 * prefixed identifier from getIdentifier and toString.
 */
package de.welnenor.android.calendar.core.settings.identifier;

public enum UIElements implements LayoutSettingIdentifier
{
    TodayDatePanel("today_date_panel"),
    TodayDateIcon("today_date_icon"),
    TodayDateDateInIcon("today_date_date_in_icon"),
    TodayDatePaperOfIcon("today_date_paper_of_icon"),
    TodayDateMonthOfYear("today_date_month_of_year"),
    TodayDateWeekday("today_date_weekday");

    /**
     * Bare name appended to the fixed prefix to form the identifier, e.g. TodayDateIcon yields an
     * identifier ending in _today_date_icon.
     */
    private final String property;

    UIElements(String property)
    {
        this.property = property;
    }

    @Override
    public String getIdentifier()
    {
        return "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.UIElements_" + property;
    }

    @Override
    public String getName()
    {
        return property;
    }

    @Override
    public String toString()
    {
        return getIdentifier();
    }
}
