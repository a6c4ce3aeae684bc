/*
 * Enumerates the layout elements that carry their own style settings. Each constant holds a bare
 * element name, returned by getName. getIdentifier and toString return that name behind a fixed
 * prefix, so Title yields the prefix followed by "title".
 */
package de.welnenor.android.calendar.core.settings.identifier;

public enum GeneralLayoutElements implements LayoutSettingIdentifier
{
    EmptySettings("empty_settings"),
    Title("title"),
    AppointmentDetails("appointment_details"),
    BasePanel("base_panel"),
    Location("location"),
    BadgeToday("badge_today"),
    BadgeNow("badge_now"),
    WeekInformation("week_info"),
    Timeline("timeline"),
    TimelineEvent("timeline_event"),
	ProgressBar("progress_bar"),

	MONTH_CALENDAR_DAY("month_calendar_day"),
	MONTH_CALENDAR_DAY_OF_OTHER_MONTH("month_calendar_day_of_other_month"),
	MONTH_CALENDAR_DAY_TODAY("month_calendar_day_today"),
	MONTH_CALENDAR_WEEKDAYS_CAPTION("month_calendar_weekdays"),

	MONTH_CALENDAR_WEEK_NUMBERS("month_calendar_week_numbers"),

	MONTH_CALENDAR_DAYS_OF_WEEKEND("month_calendar_days_of_weekend");

    /**
     * Bare element name. Every identifier built from this constant, including decorated ones,
     * derives from it, so renaming it changes all those key strings.
     */
    private final String uiElementName;

    GeneralLayoutElements(String uiElementName)
    {
        this.uiElementName = uiElementName;
    }

    @Override
    public String getIdentifier()
    {
        return "de.welnenor.android.calendar.Settings.GeneralLayoutElements_" + uiElementName;
    }

    @Override
    public String getName()
    {
        return uiElementName;
    }

    @Override
    public String toString()
    {
        return getIdentifier();
    }
}
