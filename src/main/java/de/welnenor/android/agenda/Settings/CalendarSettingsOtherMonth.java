/*
 * Wraps the general settings for a month other than today's and widens the window on both sides.
 * The start is seven days before the widget settings' start date, and the end is fourteen days
 * after the general end. Past days of split multi-day events are never hidden. Every other call
 * goes to a CalendarSettingsGeneral built for the same widget.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;

import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.util.concurrent.TimeUnit;

public class CalendarSettingsOtherMonth implements CalendarSettings {
    CalendarSettings settings;

    public CalendarSettingsOtherMonth(Context applicationContext, int appWidgetId) {
        // A new general settings object is built here. Its constructor already sets the timeframe
        // to the shown month's length when another month is shown.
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

        // Adds 1,209,600,000 ms. If the general end is the last instant of the shown month's final
        // day, the window reaches 14 days into the next month.
        return settings.getRelevantTimeframeInMillis() + TimeUnit.DAYS.toMillis(14);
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

        // Takes the widget settings' start with the flag set to true, then subtracts 604,800,000
        // ms, one week.
        return settings.getWidgetSettings().getStartDateInMillis(true) - TimeUnit.DAYS.toMillis(7);
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        return settings.getWidgetSettings();
    }

    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {
        // Always false, so past days of split events stay visible for other months.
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
