/*
 * Defines the settings a calendar widget view reads: widget id, source calendars, display flags,
 * presentation mode and a time window given as a start and an end in epoch milliseconds.
 * CalendarSettingsGeneral loads these values from stored widget settings. The other
 * implementations wrap it and change only the window or the past-day rule.
 */
package de.welnenor.android.agenda.Settings;

import de.welnenor.android.agenda.WidgetInstanceSettings;

public interface CalendarSettings {

    public int getAppWidgetId();

    public String getCommaSeparatedCalendarIds();

    public int getFirstDayOfWeek();

    public boolean getHideMultiDayEventCount();

    public boolean getHideNoEvents();

    public int getMaxNumberOfEvents();

    public int getMonthMaxDays();

    public long getRangeToEndOfMonth();

    public int getRelevantTimeframeInDays();

    /**
     * This is an absolute end instant in epoch milliseconds, not a duration.
     */
    public long getRelevantTimeframeInMillis();

    public boolean getShowAgendaDaysWithoutEvents();
    public boolean getShowAllDayEvents();

    boolean getShowCompletedEvents();

    public boolean getShowDeclinedEvents();

    public boolean getShowTextOnAgendaDaysWithoutEvents();

    boolean  getShowWeekEvents();

    /**
     * Despite the name, this returns the parsed presentation mode, not a flag.
     */
    public CalendarSettingsGeneral.PresentationMode getShowWeeks();

    public boolean getSplitMultiDayEvents();

    public Long getStartDateInMillis();

    public WidgetInstanceSettings getWidgetSettings();

    boolean isHidePastDaysOfSplittedMultiDayEvents();

    boolean isShowAttendeeStatus();

    public void setMaxNumberOfEvents(int integer);

    public void setRelevantTimeFrame(int days);

    public void setShowCompletedEvents(boolean b);

    public void setShowWeeks(CalendarSettingsGeneral.PresentationMode presentationMode);

    public void setSplitMultiDayEvents(boolean b);
}
