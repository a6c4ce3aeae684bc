/*
 * Wraps the general settings for a month overview that also shows past events. The start is pinned
 * to seven days before the first of the real current month, whatever month the widget shows. Past
 * days of split multi-day events are never hidden. Every other call, including the window end,
 * goes to a CalendarSettingsGeneral built for the same widget.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;

import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.util.Calendar;
import java.util.Date;

public class CalendarSettingsMonthOverviewWithPastEvents implements CalendarSettings {

    CalendarSettings settings;

    /**
     * A new general settings object is built here, which loads the widget's stored settings at
     * construction time.
     */
    public CalendarSettingsMonthOverviewWithPastEvents(Context applicationContext, int appWidgetId) {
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
        return settings.getRelevantTimeframeInDays();
    }

    @Override
    public long getRelevantTimeframeInMillis() {
        // The end is not overridden: it is the end of the shown month when another month is shown,
        // otherwise today plus the relevant timeframe.
        return settings.getRelevantTimeframeInMillis();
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

        Calendar gc = Calendar.getInstance();
        // This starts from the device's current date, not from the month the widget is showing.
        gc.setTime(new Date());

        gc.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar.add crosses month and year boundaries. If the previous month has 30 days, day 1
        // minus 7 gives day 24 of that month.
        gc.add(Calendar.DAY_OF_MONTH, -7);

        // The result is cut to the start of that day, so the window opens at its first instant.
        return Utility.getDateWithNoTimeElapsed(gc.getTime()).getTime();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        return settings.getWidgetSettings();
    }

    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        // Always false, so past days of split events stay visible in this view.
        return false;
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
