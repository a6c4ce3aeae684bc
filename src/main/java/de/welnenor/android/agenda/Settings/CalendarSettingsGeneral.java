/*
 * Builds a widget's calendar settings from its stored WidgetInstanceSettings, fetched or created
 * through SettingsManager. The constructor sets defaults, overwrites them with the stored values,
 * and parses the stored presentation string into a PresentationMode. If the month view is not on
 * today's month, it then widens the timeframe to the whole shown month. The getters mostly return
 * these copied fields. The window end, the month bounds and the past-day rule read the widget
 * settings live on each call.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CalendarSettingsGeneral implements CalendarSettings {

    /**
     * Each mode maps to the string kept in widget settings. The single-line variants add
     * Constants.SINGLE_LINE_SUFFIX to a base string.
     */
    public enum PresentationMode { //calendar presentation mode within a widget
        FLAT("flat"),
        FLAT_SINGLE_LINE("flat"+ Constants.SINGLE_LINE_SUFFIX),

        WEEKS("weeks"),

        DAYS("days"),
        DAYS_SINGLE_LINE("days"+ Constants.SINGLE_LINE_SUFFIX),

        INLINE_AGENDA("days_inline"),
        INLINE_AGENDA_SINGLE_LINE("days_inline"+ Constants.SINGLE_LINE_SUFFIX);

        private final String mode;

        PresentationMode(String mode) {
            this.mode = mode;
        }

        public String toString() {
            return this.mode;
        }
    }

    PresentationMode presentationMode;
    boolean hideNoEventsHint;
    boolean hideMultiDayEventCount = false;
    boolean splitMultiDayEvents = true;
    boolean showCompletedEvents;
    boolean showDeclinedEvents;
    boolean showAllDayEvents;
    boolean showAgendaDaysWithoutEvents;
    boolean showTextOnAgendaDaysWithoutEvents;
    int firstDayOfWeek;
    int maxNumberOfEvents;
    private boolean showAttendeeStatus;
    /**
     * The raw stored presentation string; setupPresentationMode turns it into presentationMode.
     */
    private String showWeeks;
    private Date startDate;
    private int relevantTimeFrame;
    private boolean showWeekEvents;


    final int appWidgetId;

    public final WidgetInstanceSettings widgetSettings;

    /**
     * Order matters here: the stored values must be copied in before setupPresentationMode and the
     * month check below, since both use them.
     */
    public CalendarSettingsGeneral(Context context, int appWidgetId) {


        //default values
        hideNoEventsHint = false;
        // These defaults are overwritten below by the stored values, except startDate.
        hideMultiDayEventCount = false;
        splitMultiDayEvents = true;
        showCompletedEvents = false;
        showDeclinedEvents = true;
        showAllDayEvents = true;
        showAgendaDaysWithoutEvents = false;
        showTextOnAgendaDaysWithoutEvents = true;
        firstDayOfWeek = 2;
        maxNumberOfEvents = 99;
        startDate = null;
        relevantTimeFrame = 30;
        showAttendeeStatus = false;
        showWeekEvents = true;

        this.appWidgetId = appWidgetId;

        // A shared settings object for this widget id. Later calls read month and start-date data
        // from it live.
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);

        showCompletedEvents = widgetSettings.isShowCompletedEvents();
        showDeclinedEvents = widgetSettings.showDeclinedEvents;
        showAttendeeStatus = widgetSettings.showAttendeeStatus;
        showAllDayEvents = widgetSettings.showAllDayEvents;
        showAgendaDaysWithoutEvents = widgetSettings.showAgendaDaysWithoutEvents;
        firstDayOfWeek = widgetSettings.firstDayOfWeek;
        hideNoEventsHint = widgetSettings.hideNoEventsHint;
        hideMultiDayEventCount = widgetSettings.hideMultiDayEventCount;
        splitMultiDayEvents = widgetSettings.splitMultiDayEvents;
        showWeeks = widgetSettings.showWeeks;
        maxNumberOfEvents = widgetSettings.getMaxNumberOfEvents();
        relevantTimeFrame = widgetSettings.relevantTimeframeInDays;
        showTextOnAgendaDaysWithoutEvents = widgetSettings.hideNoEventsHint;
        showWeekEvents = widgetSettings.showWeekEvents;


        // Depends on showWeeks already being loaded from widgetSettings.
        setupPresentationMode();

        // When another month is shown, the timeframe becomes that month's day count. A 30-day
        // month gives 30.
        if (!widgetSettings.isMonthCalendarInTodaysMonth()) {
            setRelevantTimeFrame(getMonthMaxDays());
        }


    }

    /**
     * A null string gives DAYS, and an unknown string gives FLAT. The first matching test wins.
     * Plain modes need an exact match, while single-line modes match any stored string that begins
     * with the base plus the suffix.
     */
    private void setupPresentationMode() {
        if(showWeeks == null) {
            presentationMode = PresentationMode.DAYS;
            return;
        }

        if(showWeeks.equals(PresentationMode.FLAT.toString())) {
            presentationMode = PresentationMode.FLAT;
        } else if(showWeeks.startsWith(PresentationMode.FLAT_SINGLE_LINE.toString())) {
            presentationMode = PresentationMode.FLAT_SINGLE_LINE;
        } else if(showWeeks.equals(PresentationMode.WEEKS.toString())) {
            presentationMode = PresentationMode.WEEKS;
        } else if(showWeeks.equals(PresentationMode.DAYS.toString())) {
            presentationMode = PresentationMode.DAYS;
        } else if(showWeeks.equals(PresentationMode.INLINE_AGENDA.toString())) {
            presentationMode = PresentationMode.INLINE_AGENDA;
        } else if(showWeeks.startsWith(PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString())) {
            presentationMode = PresentationMode.INLINE_AGENDA_SINGLE_LINE;
        } else if(showWeeks.startsWith(PresentationMode.DAYS_SINGLE_LINE.toString())) {
            presentationMode = PresentationMode.DAYS_SINGLE_LINE;
        } else
            presentationMode = PresentationMode.FLAT;

    }

    @Override
    public int getAppWidgetId() {
        return appWidgetId;
    }


    @Override
    public String getCommaSeparatedCalendarIds() {
        return widgetSettings.sourceCalendars;
    }

    @Override
    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    @Override
    public boolean getHideMultiDayEventCount() {
        return hideMultiDayEventCount;
    }

    @Override
    public boolean getHideNoEvents() {
        return hideNoEventsHint;
    }

    @Override
    public int getMaxNumberOfEvents() {
        return maxNumberOfEvents;
    }

    @Override
    public int getMonthMaxDays() {
        // Uses a default-locale Calendar. The result is the last day number of the month shown by
        // the month calendar, from 28 to 31.
        Calendar c = Calendar.getInstance();
        c.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    public long getRangeToEndOfMonth() {
        Calendar c = Calendar.getInstance();
        c.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
        // Moves to the last day of the shown month. getDateWithLastPossibleTime then pushes it to
        // that day's final instant.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        return Utility.getDateWithLastPossibleTime(c.getTime()).getTime();
    }

    @Override
    public int getRelevantTimeframeInDays() {
        return relevantTimeFrame;
    }

    @Override
    public long getRelevantTimeframeInMillis() {

        // When another month is shown, the window ends with that month. Otherwise it counts days
        // forward from today.
        if (!widgetSettings.isMonthCalendarInTodaysMonth()) {
            //show month
            return getRangeToEndOfMonth();

        } else {

            int days = getRelevantTimeframeInDays();

            if (days == 1) {
                //only today
                return Utility.getTodayDateWithLastPossibleTime().getTime();
            } else {
                // today counts as day one. With days = 7, the end is now plus 6 days, pushed to
                // that day's last possible time, covering today and six more days.
                return Utility.getDateWithLastPossibleTime(new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(days - 1))).getTime();
            }
        }
    }

    @Override
    public boolean getShowAgendaDaysWithoutEvents() {
        return showAgendaDaysWithoutEvents;
    }

    @Override
    public boolean getShowAllDayEvents() {
        return showAllDayEvents;
    }

    @Override
    public boolean getShowCompletedEvents() {
        return showCompletedEvents;
    }

    @Override
    public boolean getShowDeclinedEvents() {
        return showDeclinedEvents;
    }

    @Override
    public boolean getShowTextOnAgendaDaysWithoutEvents() {
        return showTextOnAgendaDaysWithoutEvents;
    }

    @Override
    public boolean getShowWeekEvents() {
        return showWeekEvents;
    }

    @Override
    public PresentationMode getShowWeeks() {
        return presentationMode;
    }

    @Override
    public boolean getSplitMultiDayEvents() {
        return splitMultiDayEvents;
    }

    @Override
    public Long getStartDateInMillis() {

        // Unlike the wrappers, this takes the start straight from widget settings with no
        // adjustment.
        return widgetSettings.getStartDateInMillis();
    }

    @Override
    public WidgetInstanceSettings getWidgetSettings() {
        return widgetSettings;
    }

    @Override
    public boolean isHidePastDaysOfSplittedMultiDayEvents() {

        // Past days of split multi-day events are hidden only while the month view is on today's
        // month.
        return getWidgetSettings().isMonthCalendarInTodaysMonth();
    }

    @Override
    public boolean isShowAttendeeStatus() {
        return showAttendeeStatus;
    }

    @Override
    public void setMaxNumberOfEvents(int i) {
        maxNumberOfEvents = i;
    }

    @Override
    public void setRelevantTimeFrame(int days) {
        this.relevantTimeFrame = days;
    }

    @Override
    public void setShowCompletedEvents(boolean b) {
        showCompletedEvents = b;
    }

    @Override
    public void setShowWeeks(PresentationMode presentationMode) {
        this.presentationMode = presentationMode;
    }

    @Override
    public void setSplitMultiDayEvents(boolean b) {
        splitMultiDayEvents = b;
    }
}
