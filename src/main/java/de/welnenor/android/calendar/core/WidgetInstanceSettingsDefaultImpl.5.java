package de.welnenor.android.calendar.core;

import android.content.Context;
import android.widget.RemoteViews;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.EventTransformer;
import de.welnenor.android.calendar.core.utility.Utility;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-widget state for one app widget instance. It holds layout and task settings, the current
 * event list and timeline bookkeeping. Several getters return different values while the user is
 * navigating away from today.
 */
public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {

    private int todayDateColor;
    private int showCompletedEventsDuration;
    private boolean nextMonthEvent = false;
    private Context context;
    private int appWidgetId;
    private int maxNumberOfEvents;
    private int tasksSyncInterval;
    private int tasksSourceColor;
    private int textPaddingLeft = 0;
    /**
     * Default corner radius used until a setter replaces it.
     */
    private int backgroundCornersRadius = 15;
    private boolean headerAbbreviateMonth;
    private boolean headerAbbreviateWeekday = true;
    private boolean roundCorners;
    private boolean agendaDayShowRangeOfEvent;
    private boolean tasksSyncButton;
    private boolean timelineEnabled;
    private boolean timelineOnlyInNavigation;
    private boolean timelineHiddenForToday = false;
    private boolean timelineHideIfNoActiveEvents;
    private boolean splitMultiDayEvents;
    private boolean hideTimeCountForSoonUpcomingEvents = false;
    private boolean showTimeCountForTodaysEvents = false;
    private boolean eventFilterEnabled;
    private boolean eventFilterDisableWhileNavigating;
    private boolean eventFilterKeepInMonthCalendar;
    private boolean tasksEnabled;
    private boolean isProVersion;
    private boolean tasksShowOnlyTasksWithDueDate;
    private boolean hasTaskSubscription;
    private boolean isTaskSyncRequired;
    private boolean isWeekNavigation;
    private Date firstDayOfWeekNavigation;
    private Date lastDayOfWeekNavigation;
    private boolean detectDuplicateEvents;
    private boolean listitemHideWidgetBackground;
    private boolean listitemsDivide;
    private boolean listitemBackgroundEnabled;
    private boolean listitemBackgroundEventOnly;
    private boolean invisibleHeader;
    private Date monthCalendarSelectedMonth = null;
    private Date monthCalendarSelectedDay = null;
    private boolean regularCheckToRemoveCompletedEventsRequired = true;
    private Set<EventFilter> eventFilter = new HashSet<EventFilter>();
    /**
     * Starts as an immutable empty set, so callers must replace it through setTasksLists rather
     * than add to it.
     */
    private Set<String> tasksLists = Collections.emptySet();
    public boolean agendaDayUseBigDayNumberStyle = true;
    private boolean monthCalendarShow;
    private boolean showCompletedEvents;
    private boolean showDayCountdown;
    private boolean showAllDayEventsNotAfter;
    private boolean hideAllDayText;
    private Float headerSize;
    private Date monthCalendarPreviousSelectedDay = null;
    private Integer weekBackgroundColor;
    private SettingsManager.LayoutElementSettings headerFirstRow;
    private SettingsManager.LayoutElementSettings headerSecondRow;
    private SettingsManager.LayoutElementSettings weekSettings;
    private SettingsManager.LayoutElementSettings basePanel;
    private SettingsManager.LayoutElementSettings timeline;
    private SettingsManager.LayoutElementSettings todayDateIcon;
    private SettingsManager.LayoutElementSettings headerMonthCalendar;
    private SettingsManager.LayoutElementSettings progressbarSettings;
    private boolean progressbarUseCalendarColor;
    private boolean progressbarEnable;
    private SettingsManager.LayoutElementSettings transparentText;
    private Map<String, String> taskAppPackage;
    private Map<String, Set<String>> tasksAccounts;
    private boolean smallHeader;
    // 1 = always create event, 2 = always create task
    private int addEventButtonAction = 1;
    /**
     * Null until setEvents is called; the scans below treat null as having no events.
     */
    private Event[] events = null;
    private List<EventTransformer> transformers = new ArrayList<>();
    /**
     * 0 is the marker for no remaining timed event today.
     */
    private long timeInMillisOfLastEventOfToday = 0;
    private long nextUpdateInMillis = 0;
    private boolean eventsChanged = true;
    private boolean dayHasChanged = true;
    private RemoteViews widgetRemoteView = null;
    private boolean showCalendarColor;
    private String showCalendarColorType;

    /**
     * The array is stored before the setup call because that call reads this.events. A new list
     * also asks again for the check that removes completed events.
     */
    public void setEvents(Event[] events) {
        this.events = events;
        setupTimeOfLastEventOfToday();
        setRegularCheckToRemoveCompletedEventsRequired(true);
    }

    /**
     * Recomputes the end time of today's last timed event that has not ended, stored in
     * timeInMillisOfLastEventOfToday, with 0 meaning there is none. It also clears the
     * hidden-for-today timeline flag, so each new event list starts with the timeline visible
     * again. The loop stops at the first CalendarEvent that is not today, so it expects today's
     * calendar events to come first in the array.
     */
    private void setupTimeOfLastEventOfToday() {
        setTimelineHiddenForToday(false);
        timeInMillisOfLastEventOfToday = 0;
        if (events == null) {
            return;
        }
        Date now = new Date();
        Event lastTodayEvent = null;
        for (Event event : events) {
            if (event instanceof CalendarEvent) {
                if (Utility.eventIsToday(event, now)) {
                    // All-day events, tasks and events that already ended are skipped, so they
                    // never keep the timeline alive.
                    if (!event.isAllDay() &&
                            !(event instanceof TaskEvent) &&
                            event.getEnd().getTime() >= now.getTime()) {
                        // The last matching event in array order wins, not the one with the latest
                        // end time.
                        lastTodayEvent = event;
                    }
                }
                else {
                    break;
                }
            }
        }

        if (lastTodayEvent != null) {
            // Seconds are cleared, so an end of 14:30:45 is stored as 14:30:00.
            timeInMillisOfLastEventOfToday = Utility.clearSeconds(lastTodayEvent.getEnd()).getTime();
        }
    }

    public long getNextUpdateTimestampInMillis() {
        return nextUpdateInMillis;
    }

    public void setNextUpdateTimestampInMillis(long nextUpdateTimestampInMillis) {
        nextUpdateInMillis = nextUpdateTimestampInMillis;
    }

    public boolean getEventsChanged() {
        return eventsChanged;
    }

    /**
     * True as soon as one timed CalendarEvent falls on today. Like the other scans here, it stops
     * at the first calendar event that is not today, so it relies on the same ordering. Null or
     * empty arrays give false.
     */
    public boolean hasEventsThatNeedUpdate() {
        if (events == null || events.length == 0) {
            return false;
        }
        Date now = new Date();
        for (Event event : events) {
            if (event instanceof CalendarEvent) {
                if (Utility.eventIsToday(event, now)) {
                    if (!event.isAllDay()) {
                        return true;
                    }
                }
                else {
                    // the first calendar event not on today ends the check
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * The event's date range is hidden only in multi-line agenda mode, when the range option is on
     * and multi-day events are not split.
     */
    public boolean hideDateRange() {
        return agendaDayShowRangeOfEvent && !splitMultiDayEvents && isAgendaDisplayMode()
                && !isAgendaSinglelineDisplayMode();
    }

    /**
     * Returns the value passed in, so a caller can set and test the flag in one expression.
     */
    private boolean setEventsChanged(boolean eventsChanged) {
        this.eventsChanged = eventsChanged;
        return eventsChanged;
    }

    public RemoteViews getWidgetRemoteView() {
        return widgetRemoteView;
    }

    public void setWidgetRemoteView(RemoteViews widgetRemoteView) {
        this.widgetRemoteView = widgetRemoteView;
    }

    public boolean hasDayChanged() {
        return dayHasChanged;
    }

    public boolean isNextMonthEvent() {
        return nextMonthEvent;
    }

    /**
     * True only when neither a month nor a day is selected in the month calendar.
     */
    public boolean isMonthCalendarInTodayDate() {
        return ((monthCalendarSelectedMonth == null) && (monthCalendarSelectedDay == null));
    }

    public void setIsNextMonthEvent(boolean nextMonthEvent) {
        this.nextMonthEvent = nextMonthEvent;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    /**
     * Day backgrounds are shaped only when list item backgrounds are on and items are not divided.
     */
    public boolean hasShapedBackgroundDays() {
        return listitemBackgroundEnabled && !listitemsDivide;
    }

    /**
     * While navigating, the user's limit is replaced by 9999 so that the whole chosen range can be
     * listed.
     */
    public int getMaxNumberOfEvents() {
        if (isNavigating()) {
            return 9999;
        }
        return maxNumberOfEvents;
    }

    public void setMaxNumberOfEvents(int maxNumberOfEvents) {
        this.maxNumberOfEvents = maxNumberOfEvents;
    }

    public boolean isShowAllDayEventsNotAfter() {
        if (isNavigating()) {
            return false;
        }
        return showAllDayEventsNotAfter;
    }

    /**
     * Navigating means a day is selected or the month calendar shows a month other than the
     * current one. Several getters below change their result while this is true.
     */
    public boolean isNavigating() {
        return hasSelectedDay() || !isMonthCalendarInTodaysMonth();
    }

    public boolean isShowCompletedEvents() {
        if (isNavigating()) {
            return true;
        }
        return showCompletedEvents;
    }

    /**
     * Any value of addEventButtonAction other than 1 or 2 makes both this and isAlwaysCreateEvent
     * false.
     */
    public boolean isAlwaysCreateTask() {
        return addEventButtonAction == 2;
    }

    public boolean isAlwaysCreateEvent() {
        return addEventButtonAction == 1;
    }

    public boolean isShowDayCountdown() {
        if (isNavigating()) {
            return true;
        }
        return showDayCountdown;
    }

    public boolean repeatDayCounter() {
        if ( isNavigating()) {
            return true;
        }
        return false;
    }

    public Date getMonthCalendarPreviousSelectedDay() {
        return monthCalendarPreviousSelectedDay;
    }

    public boolean isMonthCalendarShow() {
        return monthCalendarShow;
    }

    public void setMonthCalendarShow(boolean monthCalendarShow) {
        this.monthCalendarShow = monthCalendarShow;
    }

    public SettingsManager.LayoutElementSettings getTodayDateIcon() {
        return todayDateIcon;
    }

    public int getTodayDateColor() {
        return todayDateColor;
    }

    public boolean isSmallHeader() {
        return smallHeader;
    }

    public boolean isHeaderAbbreviateMonth() {
        return headerAbbreviateMonth;
    }

    public Float getHeaderSize() {
        return headerSize;
    }

    public SettingsManager.LayoutElementSettings getHeaderFirstRow() {
        return headerFirstRow;
    }

    public SettingsManager.LayoutElementSettings getHeaderSecondRow() {
        return headerSecondRow;
    }


    public SettingsManager.LayoutElementSettings getHeaderMonthCalendar() {
        return headerMonthCalendar;
    }

    public void setHeaderMonthCalendar(SettingsManager.LayoutElementSettings headerMonthCalendar) {
        this.headerMonthCalendar = headerMonthCalendar;
    }

    public boolean isHeaderAbbreviateWeekday() {
        return headerAbbreviateWeekday;
    }

    public void setHeaderAbbreviateWeekday(boolean headerAbbreviateWeekday) {
        this.headerAbbreviateWeekday = headerAbbreviateWeekday;
    }

    public boolean isAgendaDayUseBigDayNumberStyle() {
        return agendaDayUseBigDayNumberStyle;
    }

    public void setAgendaDayUseBigDayNumberStyle(boolean agendaDayUseBigDayNumberStyle) {
        this.agendaDayUseBigDayNumberStyle = agendaDayUseBigDayNumberStyle;
    }

    /**
     * Skipped entirely in simple display mode or when the widget background is not hidden behind
     * list items. timeline must be non-null whenever timelineEnabled is set. basePanel must be
     * non-null whenever the second branch is reached.
     */
    public boolean headerAndTimelineShareSameBackground() {
        return !isSimpleDisplayMode() &&
               listitemHideWidgetBackground && (
                (timelineEnabled && !Utility.isTransparent(timeline.backgroundColor()))
                || ((!timelineEnabled || !Utility.isTransparent(timeline.backgroundColor()))
                    && !listitemsDivide
                    && !listitemBackgroundEventOnly
                    && !invisibleHeader
                    && !Utility.isTransparent(basePanel.backgroundColor()))
        );
    }

    public boolean isShowTimeCountForTodaysEvents() {
        return showTimeCountForTodaysEvents;
    }

    public void setShowTimeCountForTodaysEvents(boolean showTimeCountForTodaysEvents) {
        this.showTimeCountForTodaysEvents = showTimeCountForTodaysEvents;
    }

    /**
     * Only a selected day switches this off; browsing another month without a selected day keeps
     * the stored setting.
     */
    public boolean isHideTimeCountForSoonUpcomingEvents() {
        if (hasSelectedDay()) {
            return false;
        }
        return hideTimeCountForSoonUpcomingEvents;
    }

    public void setHideTimeCountForSoonUpcomingEvents(boolean hideTimeCountForSoonUpcomingEvents) {
        this.hideTimeCountForSoonUpcomingEvents = hideTimeCountForSoonUpcomingEvents;
    }

    /**
     * Compares against the value computed in setupTimeOfLastEventOfToday. It stays true up to and
     * including the stored minute; e.g. with an end of 14:30:00 it turns false from 14:30:00.001.
     */
    private boolean hasActiveEventsInTimeline() {
        // no events
        if (timeInMillisOfLastEventOfToday == 0) {
            return false;
        }

        return (timeInMillisOfLastEventOfToday >= new Date().getTime());
    }

    /**
     * Unlike the timeline scan, all-day events and tasks count here too; any today event that has
     * not ended is enough.
     */
    public boolean hasActiveEventsForToday() {
        if (events == null) {
            return false;
        }

        final Date now = new Date();
        for (Event event : events) {
            if (event instanceof CalendarEvent) {
                if (Utility.eventIsToday(event, now)) {
                    if (event.getEnd().getTime() >= now.getTime()) {
                        return true;
                    }
                }
                else {
                    // the first calendar event not on today ends the check
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * The order matters. Hiding the timeline when no events are active applies only outside
     * navigation and never to the preview widget. Only after that is the timeline limited to
     * navigation, and the preview widget skips that limit too.
     */
    public boolean isTimelineEnabled() {
        final boolean isPreviewWidget = Utility.isPreviewWidget(getAppWidgetId());
        if (!isNavigating()
                && !isPreviewWidget
                && timelineHideIfNoActiveEvents
                && !hasActiveEventsInTimeline()) {
            return false;
        }
        if (timelineOnlyInNavigation && !isPreviewWidget) {
            return (isNavigating() && timelineEnabled);
        }
        return timelineEnabled;
    }

    public void setTimelineEnabled(boolean value) {
        timelineEnabled = value;
    }

    /**
     * Mirrors the first check in isTimelineEnabled. While the timeline could be hidden for lack of
     * active events, no time updates are requested. It does not apply the timelineOnlyInNavigation
     * rule.
     */
    public boolean isTimelineNeedsTimeUpdate() {
        if (isNavigating()
                || Utility.isPreviewWidget(getAppWidgetId())
                || !timelineHideIfNoActiveEvents
                || hasActiveEventsInTimeline()) {
            return timelineEnabled;
        }
        return false;
    }

    public boolean isTimelineHiddenForToday() {
        return timelineHiddenForToday;
    }

    public void setTimelineHiddenForToday(boolean value) {
        timelineHiddenForToday = value;
    }

    public boolean isWeekNavigation() {
        return isWeekNavigation;
    }

    public void setWeekNavigation(boolean weekNavigation) {
        isWeekNavigation = weekNavigation;
    }

    public Date getFirstDayOfWeekNavigation() {
        return firstDayOfWeekNavigation;
    }

    public Date getLastDayOfWeekNavigation() {
        return lastDayOfWeekNavigation;
    }

    public boolean isDetectDuplicateEvents() {
        return detectDuplicateEvents;
    }

    public boolean hasEventTransformer() {
        return transformers.size() > 0;
    }

    /**
     * Returns the live list, so changes made by callers affect hasEventTransformer.
     */
    public List<EventTransformer> getsEventTransformer() {
        return transformers;
    }

    public void setDetectDuplicateEvents(boolean detectDuplicateEvents) {
        this.detectDuplicateEvents = detectDuplicateEvents;
    }


    private boolean isRegularCheckToRemoveCompletedEventsRequired() {
        return regularCheckToRemoveCompletedEventsRequired;
    }

    private void setRegularCheckToRemoveCompletedEventsRequired(boolean regularCheckToRemoveCompletedEventsRequired) {
        this.regularCheckToRemoveCompletedEventsRequired = regularCheckToRemoveCompletedEventsRequired;
    }

    /**
     * While navigating this is 0, matching isShowCompletedEvents, which then always returns true.
     */
    private int getShowCompletedEventsDuration() {
        if (isNavigating()) {
            return 0;
        }
        return showCompletedEventsDuration;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<EventFilter> getEventFilter() {
        return eventFilter;
    }

    public void setEventFilter(Set<EventFilter> eventFilter) {
        this.eventFilter = eventFilter;
    }

    public boolean isEventFilterEnabled() {
        return eventFilterEnabled;
    }

    public void setEventFilterEnabled(boolean eventFilterEnabled) {
        this.eventFilterEnabled = eventFilterEnabled;
    }

    public boolean isEventFilterDisableWhileNavigating() {
        return eventFilterDisableWhileNavigating;
    }

    public void setEventFilterDisableWhileNavigating(boolean eventFilterDisableWhileNavigating) {
        this.eventFilterDisableWhileNavigating = eventFilterDisableWhileNavigating;
    }

    public boolean isEventFilterKeepInMonthCalendar() {
        return eventFilterKeepInMonthCalendar;
    }

    public void setEventFilterKeepInMonthCalendar(boolean eventFilterKeepInMonthCalendar) {
        this.eventFilterKeepInMonthCalendar = eventFilterKeepInMonthCalendar;
    }

    public boolean isHideAllDayText() {
        return hideAllDayText;
    }

    public void setHideAllDayText(boolean hideAllDayText) {
        this.hideAllDayText = hideAllDayText;
    }

    public boolean isTaskSyncRequired() {
        return isTaskSyncRequired;
    }

    public boolean isTasksEnabled() {
        return tasksEnabled;
    }

    public void setTasksEnabled(boolean value) {
        tasksEnabled = value;
    }

    public boolean isTasksShowOnlyTasksWithDueDate() {
        return tasksShowOnlyTasksWithDueDate;
    }

    public void setTasksShowOnlyTasksWithDueDate(boolean value) {
        tasksShowOnlyTasksWithDueDate = value;
    }

    /**
     * Returns null for an account with no package mapping. The map itself must be set before this
     * is called.
     */
    public String getTaskAppPackage(String account) {
        return taskAppPackage.get(account);
    }

    public boolean isTasksSyncButton() {
        return tasksSyncButton;
    }

    public void setTasksSyncButton(boolean value) {
        tasksSyncButton = value;
    }

    /**
     * Returns null when no accounts are stored for the source package.
     */
    public Set<String> getTasksAccounts(String sourcePackage) {
        return tasksAccounts.get(sourcePackage);
    }

    /**
     * Builds a new set each time, so an account listed under several source packages appears once.
     * tasksAccounts must be set and must not hold null values, since addAll throws on null.
     */
    public Set<String> getAllTasksAccounts() {
        Set<String> accounts = new HashSet<>();
        for(Map.Entry<String, Set<String>> entry : tasksAccounts.entrySet()) {
            accounts.addAll(entry.getValue());
        }
        return accounts;
    }

    public Set<String> getTasksLists() {
        return tasksLists;
    }

    public void setTasksLists(Set<String> tasksLists) {
        this.tasksLists = tasksLists;
    }

    public int getTasksSyncInterval() {
        return tasksSyncInterval;
    }

    public void setTasksSyncInterval(int value) {
        tasksSyncInterval = value;
    }

    public int getTasksSourceColor() {
        return tasksSourceColor;
    }

    public void setTasksSourceColor(int value) {
        tasksSourceColor = value;
    }

    public boolean isProVersion() {
        return isProVersion;
    }

    public void setProVersion(boolean value) {
        isProVersion = value;
    }

    public boolean isHasTaskSubscription() {
        return hasTaskSubscription;
    }

    public void setHasTaskSubscription(boolean value) {
        hasTaskSubscription = value;
    }

    public int getTextPaddingLeft() {
        return textPaddingLeft;
    }

    public void setTextPaddingLeft(int textPaddingLeft) {
        this.textPaddingLeft = textPaddingLeft;
    }

    public boolean isRoundCorners() {
        return roundCorners;
    }

    public void setRoundCorners(boolean roundCorners) {
        this.roundCorners = roundCorners;
    }

    public int getBackgroundCornersRadius() {
        return backgroundCornersRadius;
    }

    public void setBackgroundCornersRadius(int backgroundCornersRadius) {
        this.backgroundCornersRadius = backgroundCornersRadius;
    }

    public SettingsManager.LayoutElementSettings getWeekSettings() {
        return weekSettings;
    }

    public void setWeekSettings(SettingsManager.LayoutElementSettings weekSettings) {
        this.weekSettings = weekSettings;
    }

    public Integer getWeekBackgroundColor() {
        return weekBackgroundColor;
    }

    public void setWeekBackgroundColor(Integer weekBackgroundColor) {
        this.weekBackgroundColor = weekBackgroundColor;
    }

    public SettingsManager.LayoutElementSettings getProgressbarSettings() {
        return progressbarSettings;
    }

    public void setProgressbarSettings(SettingsManager.LayoutElementSettings progressbarSettings) {
        this.progressbarSettings = progressbarSettings;
    }

    public SettingsManager.LayoutElementSettings getTransparentText() {
        return transparentText;
    }

    public void setTransparentText(SettingsManager.LayoutElementSettings transparentText) {
        this.transparentText = transparentText;
    }

    public boolean isProgressbarUseCalendarColor() {
        return progressbarUseCalendarColor;
    }

    public void setProgressbarUseCalendarColor(boolean progressbarUseCalendarColor) {
        this.progressbarUseCalendarColor = progressbarUseCalendarColor;
    }

    public boolean isProgressbarEnable() {
        return progressbarEnable;
    }

    public void setProgressbarEnable(boolean progressbarEnable) {
        this.progressbarEnable = progressbarEnable;
    }

    public boolean isShowCalendarColor() {
        return showCalendarColor;
    }

    public void setShowCalendarColor(boolean showCalendarColor) {
        this.showCalendarColor = showCalendarColor;
    }

    public String getShowCalendarColorType() {
        return showCalendarColorType;
    }

    public void setShowCalendarColorType(String showCalendarColorType) {
        this.showCalendarColorType = showCalendarColorType;
    }

}
