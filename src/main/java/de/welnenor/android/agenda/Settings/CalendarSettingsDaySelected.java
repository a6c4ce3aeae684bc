/*
 * Narrows the general widget settings to the single day selected in the month calendar. Each call
 * goes to a wrapped CalendarSettingsGeneral for the same widget, except the window and the
 * past-day rule. The window starts at the selected day's first instant and ends at its last
 * instant, and its length is reported as 1 day. Setters also go to the wrapped object, so
 * setRelevantTimeFrame changes it without changing the 1 reported here.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;

import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.util.Date;

public class CalendarSettingsDaySelected implements CalendarSettings {
    CalendarSettings settings;

    /**
     * A new general settings object is built here, which loads the widget's stored settings at
     * construction time.
     */
    public CalendarSettingsDaySelected(Context applicationContext, int appWidgetId) {
        settings = new CalendarSettingsGeneral(applicationContext, appWidgetId);
    }


    @Override
    public int getAppWidgetId() {
        return settings.getAppWidgetId();
    }

    @Override
    public String getCommaSeparatedCalendarIds() {
        return settings.getCommaSeparatedCalendarIds();
    }

    @Override
    public int getFirstDayOfWeek() {
        return settings.getFirstDayOfWeek();
    }

    @Override
    public boolean getHideMultiDayEventCount() {
        return settings.getHideMultiDayEventCount();
    }

    @Override
    public boolean getHideNoEvents() {
        return settings.getHideNoEvents();
    }

    @Override
    public int getMaxNumberOfEvents() {
        return settings.getMaxNumberOfEvents();
    }

    @Override
    public int getMonthMaxDays() {
        return settings.getMonthMaxDays();
    }

    @Override
    public long getRangeToEndOfMonth() {
        return settings.getRangeToEndOfMonth();
    }

    @Override
    public int getRelevantTimeframeInDays() {
        // This is fixed at 1 whatever the wrapped timeframe holds, to match the one-day window
        // below.
        return 1;
    }

    @Override
    public long getRelevantTimeframeInMillis() {
        // End of the window: the last possible time of the selected day, read fresh from the
        // shared widget settings on each call.
        return Utility.getDateWithLastPossibleTime(getWidgetSettings().monthCalendarSelectedDay).getTime();
    }

    @Override
    public boolean getShowAgendaDaysWithoutEvents() {
        return settings.getShowAgendaDaysWithoutEvents();
    }

    @Override
    public boolean getShowAllDayEvents() {
        return settings.getShowAllDayEvents();
    }

    @Override
    public boolean getShowCompletedEvents() {
        return settings.getShowCompletedEvents();
    }

    @Override
    public boolean getShowDeclinedEvents() {
        return settings.getShowDeclinedEvents();
    }

    @Override
    public boolean getShowTextOnAgendaDaysWithoutEvents() {
        return settings.getShowTextOnAgendaDaysWithoutEvents();
    }

    @Override
    public boolean getShowWeekEvents() {
        return settings.getShowWeekEvents();
    }

    @Override
    public CalendarSettingsGeneral.PresentationMode getShowWeeks() {
        return settings.getShowWeeks();
    }

    @Override
    public boolean getSplitMultiDayEvents() {
        return settings.getSplitMultiDayEvents();
    }

    @Override
    public Long getStartDateInMillis() {
        // Start of the window: the selected day with no time elapsed. Together with the end, it
        // spans exactly one calendar day.
        return Utility.getDateWithNoTimeElapsed(getWidgetSettings().monthCalendarSelectedDay).getTime();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        return settings.getWidgetSettings();
    }

    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        // The null check comes first, so datesAreOnSameDay is only called with a selected day; &&
        // stops when it is null.
        boolean selectedDayIsToday = getWidgetSettings().monthCalendarSelectedDay != null &&
                Utility.datesAreOnSameDay(new Date(), getWidgetSettings().monthCalendarSelectedDay);

        // Past days stay hidden while the month view shows today's month or when the selected day
        // is today. For a selected day in another month, both tests are false, so past days
        // remain.
        return getWidgetSettings().isMonthCalendarInTodaysMonth() || selectedDayIsToday;
    }

    @Override
    public boolean isShowAttendeeStatus() {
        return settings.isShowAttendeeStatus();
    }

    @Override
    public void setMaxNumberOfEvents(int i) {
        settings.setMaxNumberOfEvents(i);
    }

    @Override
    public void setRelevantTimeFrame(int days) {
        settings.setRelevantTimeFrame(days);
    }

    @Override
    public void setShowCompletedEvents(boolean b) {
        settings.setShowCompletedEvents(b);
    }

    @Override
    public void setShowWeeks(CalendarSettingsGeneral.PresentationMode presentationMode) {
        settings.setShowWeeks(presentationMode);
    }

    @Override
    public void setSplitMultiDayEvents(boolean b) {
        settings.setSplitMultiDayEvents(b);
    }
}
