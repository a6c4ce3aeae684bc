/*
 * Names the layout elements that have their own layout settings, pairing each enum constant with a
 * short element name. getName gives that short name, while getIdentifier and toString give the
 * longer identifier built from it.
 */
package de.welnenor.android.agenda.Settings;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

/**
 * Each constant's identifier is the canonical class name, "_" and its name, e.g.
 * "de.welnenor.android.agenda.Settings.GeneralLayoutElements_title". Renaming the class, package or a
 * name string changes it.
 */
public enum GeneralLayoutElements implements LayoutSettingIdentifier {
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

    private final String uiElementName;

    private GeneralLayoutElements(String name) {
        this.uiElementName = name;
    }

    @Override
    public String getIdentifier() {
        // Relies on the constants having no bodies. A constant with a body would make getClass
        // return an anonymous subclass whose canonical name is null.
        return this.getClass().getCanonicalName() + "_" + uiElementName;
    }

    @Override
    public String getName() {
        return uiElementName;
    }

    @Override
    public String toString() {
        // Concatenating a constant into a string therefore yields the full identifier, not the
        // enum constant's name.
        return getIdentifier();
    }

}
