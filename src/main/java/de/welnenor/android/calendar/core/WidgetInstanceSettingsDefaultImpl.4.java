package de.welnenor.android.calendar.core;

import android.content.Context;

import de.welnenor.android.calendar.core.calendar.CalendarAccessor;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.DayCaptionEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.core.events.PromotionEvent;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.events.WeekDividerEvent;
import de.welnenor.android.calendar.core.settings.CalendarSettings;
import de.welnenor.android.calendar.core.settings.CalendarSettingsCurrentWeek;
import de.welnenor.android.calendar.core.settings.CalendarSettingsDaySelected;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.CalendarSettingsOtherWeek;
import de.welnenor.android.calendar.core.settings.Padding;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.EventTransformer;
import de.welnenor.android.calendar.core.utility.Utility;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Per-widget settings and cached event list; updateEvents trims the cached list in place and
 * reloads only on a forced call or a day change.
 */
public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {

    private int agendaDayUseBigDayNumberBackgroundColor;
    private int agendaDayUseBigDayTextSize;
    private boolean badgeUseCalendarColor;
    private int calendarRowHeight;
    private String contactEventsShowProfilePicture;
    private int contactEventsSourceColor;
    private SettingsManager.LayoutElementSettings defaultTitleSettings;
    private boolean detectDuplicateEvents;
    private boolean eventFilterEnabled;
    private boolean eventFilterKeepInMonthCalendar;
    private boolean hasWidgetBorderColor;
    private boolean headerUppercase;
    private boolean headerWithIcon;
    private boolean hideAllDayText;
    private boolean hideMultiDayEventCount;
    private boolean hideNoEventsHint;
    private boolean hidePreferenceIcon;
    private boolean inlineAgendaCaptionShortDay;
    private boolean inlineAgendaCaptionShortMonth;
    private boolean inlineAgendaCaptionShowMonth;
    private boolean isInvisibleNavigationButton;
    private boolean isProVersion;
    private boolean isWeekNavigation;
    private Padding listPadding;
    private int listitemBackgroundElement;
    private boolean listitemBackgroundEnabled;
    private boolean listitemBackgroundEventOnly;
    private int listitemBorderColor;
    boolean listitemBorderColorUseSourceCalendarColor;
    private boolean listitemBorderEnabled;
    private int listitemBorderRadius;
    private boolean listitemHideWidgetBackground;
    private boolean listitemsIncreaseSpaceBetweenListitems;
    private int maxLinesForDetails;
    private int maxLinesForTitle;
    private int monthCalendarGridColor;
    private boolean monthCalendarGroupEventIndicators;
    private boolean monthCalendarHighlightEnabled;
    private boolean monthCalendarRoundShapeForToday;
    private boolean monthCalendarRoundedCalendarDays;
    private boolean monthCalendarShow;
    private boolean monthCalendarShowIndicators;
    private boolean monthCalendarShowIndicatorsOfNeighborMonth;
    private boolean monthCalendarShowIndicatorsOfPastEvents;
    private int monthCalendarTodayDateHighlightColor;
    private int monthClassicEventIndicatorColorAlpha;
    private int monthClassicEventIndicatorColorSolid;
    private Padding monthContainerPadding;
    private int paddingWrapperElement;
    private SettingsManager.LayoutElementSettings progressbarSettings;
    private boolean progressbarUseCalendarColor;
    private int relevantTimeframeInDays;
    private Padding rootPadding;
    private boolean showAgendaDaysWithoutEvents;
    private boolean showAllDayEvents;
    private boolean showAllDayEventsNotAfter;
    private long showAllDayEventsNotAfterTimeInMillis;
    private String showCalendarColorType;
    private boolean showCompletedEvents;
    private int showCompletedEventsDuration;
    private boolean showDayCountdown;
    private boolean showDeclinedEvents;
    private boolean showEventLocation;
    private boolean showOnlyNextOccurrence;
    private String showWeeks;
    private boolean showWidgetAsNotification;
    private boolean showWidgetAsNotificationOnHighPriority;
    private boolean splitMultiDayEvents;
    private boolean timeShowLeadingZero;
    private boolean timelineEnabled;
    private SettingsManager.LayoutElementSettings timelineEvent;
    private boolean timelineHideIfNoActiveEvents;
    private long timelineNavigationStartTimeInMillis;
    private boolean timelineOnlyInNavigation;
    private boolean titleUseCalendarColor;
    private boolean titleUseCalendarColorCompleted;
    private boolean titleUseCalendarColorNow;
    private boolean titleUseCalendarColorToday;
    private boolean titleUseCalendarColorTomorrow;
    private Padding toolbarPadding;
    private int twoDP;
    private boolean widgetNotificationNoLeftRightPadding;
    private Set<EventFilter> eventFilter = new HashSet<>();
    private String monthCalendarGridType = "full";
    private boolean singleLineModeShowEndTime = false;
    private Date monthCalendarSelectedDay = null;
    private boolean hideRemainingTimeCount = false;
    private boolean agendaDayCaptionBackgroundEnabled = false;
    private boolean agendaDayUseBigDayShowMonth = false;
    private boolean allDayEventsRemoved = false;
    private List<EventTransformer> transformers = new ArrayList<>();
    private boolean showTimeCountForTodaysEvents = false;
    private int dayOfLastUpdate = Utility.getDayOfYear();
    private Event[] events = null;
    private boolean dayHasChanged = true;
    private boolean blurredBackground = false;
    private Context context;
    private int appWidgetId;

    @Override
    public boolean hasListitemBorderColor() {
        return listitemBorderEnabled;
    }

    @Override
    public int getListitemBorderColor() {
        return listitemBorderColor;
    }

    @Override
    public boolean getListitemBorderUseSourceCalendarColor() {
        return listitemBorderColorUseSourceCalendarColor;
    }

    protected void disableProSettings() {

        // Pro users and the preview widget keep their own values.
        if(isProVersion || Utility.isPreviewWidget(appWidgetId))
            return;

        // Resets pro-only options to their free defaults; context and progressbarSettings must
        // already be set, as both are used below.
        transformers.clear();

        monthCalendarGridType = "full";
        blurredBackground = false;
        listitemBorderEnabled = false;
        listitemBorderColor = 0;
        listitemBorderColorUseSourceCalendarColor = false;
        inlineAgendaCaptionShowMonth = true;
        isInvisibleNavigationButton = false;
        inlineAgendaCaptionShortDay = false;
        inlineAgendaCaptionShortMonth = false;
        headerUppercase = false;
        monthCalendarHighlightEnabled = false;
        monthCalendarRoundedCalendarDays = false;
        showCompletedEventsDuration = 0;
        detectDuplicateEvents = false;
        monthCalendarTodayDateHighlightColor = Constants.ACCENT_COLOR;
        timelineOnlyInNavigation = false;
        timelineHideIfNoActiveEvents = false;
        eventFilterEnabled = false;
        eventFilterKeepInMonthCalendar = false;
        eventFilter = new HashSet<>();
        progressbarSettings.setFontColor(Constants.ACCENT_COLOR);
        agendaDayUseBigDayNumberBackgroundColor = Constants.ACCENT_COLOR;
        agendaDayUseBigDayShowMonth = false;
        agendaDayUseBigDayTextSize = 16;
        contactEventsShowProfilePicture = "hide";
        contactEventsSourceColor = Constants.CONTACT_EVENTS_SOURCE_COLOR;
        monthCalendarRoundShapeForToday = false;
        // Touches timelineEvent only when the timeline is enabled.
        disableTimelineSettings();
        monthCalendarGroupEventIndicators = true;
        // The notification widget keeps its own hideAllDayText value.
        if(!isNotificationWidget()){
            hideAllDayText = false;
        }
        agendaDayCaptionBackgroundEnabled = false;

        singleLineModeShowEndTime = false;

        listitemsIncreaseSpaceBetweenListitems = false;

        showAllDayEventsNotAfter = false;

        // 9 hours, i.e. 32400000 ms.
        timelineNavigationStartTimeInMillis = TimeUnit.HOURS.toMillis(9);

        listitemBackgroundEventOnly = false;
        listitemBackgroundElement = R.id.item_background;
        paddingWrapperElement = listitemBackgroundEventOnly ? R.id.padding_wrapper2 : R.id.padding_wrapper;

        showDayCountdown = false;

        timeShowLeadingZero = false;

        showWidgetAsNotificationOnHighPriority = false;

        hideRemainingTimeCount = false;

        monthCalendarShowIndicatorsOfPastEvents = false;
        monthCalendarShowIndicatorsOfNeighborMonth = false;
        monthCalendarShowIndicators = true;

        showTimeCountForTodaysEvents = false;

        showAllDayEvents = true;
        showOnlyNextOccurrence = false;

        showEventLocation = true;

        splitMultiDayEvents = false;
        hideMultiDayEventCount = false;
        hidePreferenceIcon = false;
        maxLinesForTitle = 1;
        maxLinesForDetails = 1;
        showCompletedEvents = false;
        showDeclinedEvents = true;

        hideNoEventsHint = false;

        badgeUseCalendarColor = true;

        progressbarUseCalendarColor = false;
        titleUseCalendarColor = false;
        titleUseCalendarColorCompleted = false;
        titleUseCalendarColorNow = false;
        titleUseCalendarColorToday = false;
        titleUseCalendarColorTomorrow = false;

        showAgendaDaysWithoutEvents = false;

        calendarRowHeight = Utility.dpToPx(context, Integer.valueOf(Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT).intValue());

        monthCalendarGridColor = Constants.DEFAULT_GRID_COLOR;

        // The default indicator color is stored split into its alpha part and its opaque color.
        monthClassicEventIndicatorColorAlpha = Utility.getAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);
        monthClassicEventIndicatorColorSolid = Utility.removeAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);

        hasWidgetBorderColor = true;
    }

    /**
     * Disable custom timeline colors
     */
    protected void disableTimelineSettings() {
        if(timelineEnabled) {
            timelineEvent.setBackgroundUseSourceCalendarColor(false);
            timelineEvent.setBackgroundColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR);
        }
    }

    private void initPadding() {
        // && binds tighter than ||: true for a notification widget, or when item backgrounds are
        // on and the widget background is hidden.
        boolean noPaddingAroundEvents = listitemBackgroundEnabled && listitemHideWidgetBackground || isNotificationWidget();

        int commonSidePadding = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        int notificationSidePadding = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding_notification));
        // Notification side padding is used only when widgetNotificationNoLeftRightPadding is set,
        // otherwise 0.
        if(!widgetNotificationNoLeftRightPadding)
            notificationSidePadding = 0;

        rootPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);
        listPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);
        toolbarPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);
        monthContainerPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);

        // Edge-to-edge layout: the root gets no padding, the list none at the sides, and the
        // toolbar keeps only its left side.
        if(noPaddingAroundEvents) {
            rootPadding = new Padding(0, 0, 0, 0);
            listPadding.setLeftRightPadding(0);
            toolbarPadding.setRight(0);

            if(listitemHideWidgetBackground && !monthCalendarShow) {
                // Shifts the header by half the item corner radius, e.g. radius 16 gives 8 more.
                toolbarPadding.setLeft(toolbarPadding.getLeft() + listitemBorderRadius / 2);

                // A header icon overrides the shift above.
                if(headerWithIcon)
                    toolbarPadding.setLeft(0);

                if(isCalendarColorDotVisible())
                    defaultTitleSettings.fontSize().intValue();
            }
        }else{
            // Otherwise the side padding sits on the root only, and the children get none.
            listPadding = new Padding(0, 0, 0, 0);
            toolbarPadding = new Padding(0, 0, 0, 0);
            monthContainerPadding = new Padding(0, 0, 0, 0);
        }

        if(isNotificationWidget()) {
            listPadding.setLeftRightPadding(notificationSidePadding);
            this.toolbarPadding.setLeftRightPadding(notificationSidePadding);
            monthContainerPadding.setLeftRightPadding(notificationSidePadding);

            if(!noPaddingAroundEvents)
                rootPadding.setLeftRightPadding(notificationSidePadding);

            // The notification gets twoDP more at top and bottom on top of whatever was set above.
            rootPadding.setTop(rootPadding.getTop() + twoDP);
            rootPadding.setBottom(rootPadding.getBottom() + twoDP);
        }

        // Runs last, so simple mode replaces any toolbar padding computed above.
        if(isSimpleDisplayMode()){
            toolbarPadding = new Padding(
                    Utility.dpToPx(context, 6), 0,
                    Utility.dpToPx(context, 8), 0);
        }
    }

    @Override
    public boolean isMonthCalendarVisible() {
        //Disable Month Calendar for notification
        if(appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION){
            return false;
        }
        return monthCalendarShow;
    }

    @Override
    public boolean isCalendarColorLineVisible() {
        // Prefix match, so any value starting with the type name counts.
        return showCalendarColorType.startsWith("line");
    }

    @Override
    public boolean isCalendarColorRectangleVisible() {
        return showCalendarColorType.startsWith("rectangle");
    }

    @Override
    public boolean isCalendarColorDotVisible() {
        return showCalendarColorType.startsWith("circle");
    }

    @Override
    public boolean isAgendaDisplayMode() {
        // Substring match on showWeeks, so any stored value containing the mode's text counts.
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS.toString());
    }

    @Override
    public boolean isAgendaSinglelineDisplayMode() {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS_SINGLE_LINE.toString());
    }

    @Override
    public boolean isInlineAgendaDisplayMode() {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString())
                || showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString()); //cover both
    }

    @Override
    public boolean isInlineAgendaSingleLineDisplayMode() {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString());
    }

    @Override
    public boolean isSimpleDisplayMode() {
        return showWeeks.startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString());
    }

    @Override
    public boolean isSimpleSingleDisplayMode() {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.FLAT_SINGLE_LINE.toString());
    }

    boolean isSimpleLayout() {
        return isSimpleDisplayMode() || isSimpleSingleDisplayMode();
    }

    @Override
    public boolean updateEvents(boolean forceReload) {
        // Both flags are cleared first so each call reports only what it changed itself.
        dayHasChanged = false;
        setEventsChanged(false);

        // A forced reload does not update dayOfLastUpdate, so the next call still detects a day
        // change.
        if(forceReload) {
            loadEvents();
            return true;
        }

        //the day has changed since the last update
        int currentDayOfYear = Utility.getDayOfYear();
        if(currentDayOfYear != dayOfLastUpdate) {
            dayOfLastUpdate = currentDayOfYear;
            // Re-enables all-day expiry for the new day.
            allDayEventsRemoved = false;

            // The expiry time is set before loading so the new list is checked against today's
            // cutoff.
            setExpireDateForAllDayEvents();
            loadEvents();
            dayHasChanged = true;
            // A day picked in the month calendar does not carry over to a new day.
            clearMonthSelection();
            return true;
        }else{
            //periodically checking if events need to be removed
            if(cleanupTodaysEvents()) {
                setEventsChanged(true);
                return true;
            }
        }

        return false;
    }

    private boolean canSkipExpiringTodaysAllDayEvents() {
        return !this.showAllDayEventsNotAfter
                || events ==  null
                || !showAllDayEvents
                || allDayEventsRemoved
                ;
    }

    private int deleteTodaysAllDayExpiredEvents() {
        if(canSkipExpiringTodaysAllDayEvents())
            return 0;

        // Nothing is removed while the configured cutoff is more than 5 s in the future.
        if(this.showAllDayEventsNotAfterTimeInMillis > new Date().getTime() + 5000) {
            return 0;
        }

        Date today = new Date();

        int count = 0;
        // Set before the loop so the all-day removal runs at most once per day; updateEvents
        // clears it on a day change.
        allDayEventsRemoved = true;
        for (int i = 0; i < events.length; i++) {
            Event event = events[i];

            // Tasks and non-calendar rows such as captions are passed over without ending the
            // scan.
            if(event instanceof TaskEvent || !(event instanceof CalendarEvent)) {
                continue;
            }

            //exit early, if there is no more todays event
            if(!Utility.eventIsToday(event, today)) {
                // Today's events come first, so the first calendar event not of today ends the
                // scan.
                return count;
            }

            // Promotion rows are kept even when all-day.
            if(event.isAllDay() && !(event instanceof PromotionEvent)) {
                events[i] = null;
                count++;
            }

        }
        return count;
    }


    @Override
    public boolean isNotificationWidget() {
        return appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
    }

    @Override
    public Event[] getEvents() {
        if(events == null) {
            loadEvents();
        }
        return events;
    }

    private void loadEvents() {
        // A notification widget with the notification turned off loads nothing, leaving events
        // null.
        if(appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && !showWidgetAsNotification) { return; }

        if(Utility.isProVersion(context, appWidgetId)) {
            loadEvents(false);
        }else{
            // Non-pro widgets get a limited list once the test phase has expired.
            boolean isLimited = Utility.isTestPhaseExpired(context);
            loadEvents(isLimited);
        }
    }

    private void loadEvents(boolean limitedVersion)  {
        setEventsChanged(true);

        //If a day is selected eventually from month calendar
    	if(hasSelectedDay()) {
			if(isWeekNavigation) {
				CalendarSettings settings = new CalendarSettingsOtherWeek(context, appWidgetId);

                CalendarAccessor calendarAccessor = new CalendarAccessor(context);
                setEvents(calendarAccessor.getEvents(settings, limitedVersion));
            }else{
				CalendarSettings settings = new CalendarSettingsDaySelected(context, appWidgetId);
                // Split so a multi-day event also yields entries on later days that the begin-date
                // filter below can match.
                settings.setSplitMultiDayEvents(true);

                Event[] rawEvents = new CalendarAccessor(context).getEvents(settings, limitedVersion);
                List<Event> filteredEvents = new ArrayList<>();
	            for (Event event : rawEvents) {
	            	if(Utility.datesAreOnSameDay(event.getBegin(), monthCalendarSelectedDay))
                        filteredEvents.add(event);
	            }
	            // The placeholder's date may not match the selected day, so it is kept when it was
	            // the only row returned.
	            if(filteredEvents.size() == 0 && rawEvents.length == 1 && rawEvents[0] instanceof NoEventsPlaceholderEvent){
                    filteredEvents.add(rawEvents[0]);
                }

                setEvents(filteredEvents.toArray(new Event[filteredEvents.size()]));
			}
		}else{
            CalendarSettings settings = null;
            // The current-week range is used only when not navigating; navigation always uses the
            // general settings.
            if(!isNavigating() && relevantTimeframeInDays == CalendarSettings.RelevantTimeframe.CURRENT_WEEK.getValue()) {
                settings = new CalendarSettingsCurrentWeek(context, appWidgetId);
            }else{
                settings = new CalendarSettingsGeneral(context, appWidgetId);
            }
            setEvents(new CalendarAccessor(context).getEvents(settings, limitedVersion));
        }
    }

    private void clearListItemCache() {
        if(!showCompletedEvents) {
            // Cached views are dropped for rows up to and including the first CalendarEvent; later
            // rows keep theirs.
            for (Event e : getEvents()) {
                e.setRemoteView(null);
                if(e instanceof CalendarEvent)
                    return;
            }
        }
    }

    /**
     * Deletes events that have just completed.
     * Also deletes todays all day events when the latest is passed
     * @return - whether the events array has been modified
     */
    private boolean cleanupTodaysEvents() {
        // Nothing is trimmed while navigating or before events are loaded.
        if(events == null || isNavigating() || !isRegularCheckToRemoveCompletedEventsRequired()){
            return false;
        }

        UpdateEventsResult result = deleteCompletedEvents();

        int numberOfDeletedEvents = deleteTodaysAllDayExpiredEvents();
        numberOfDeletedEvents += result.getNumberOfDeletedEvents();
        if(numberOfDeletedEvents > 0) {

            // When today is left empty and days without events are shown, a full widget update is
            // requested instead of editing the array, and false is returned.
            if(!result.isHasEventsToday() && showAgendaDaysWithoutEvents) {
                Utility.broadcastUpdateWidget(context, appWidgetId);
                return false;
            }else{

                createNewEventArray(numberOfDeletedEvents);
                clearListItemCache();
                return true;
            }

        }
        return false;
    }

    /**
     *
     * @return Number of deleted events and whether events are left for today
     */
    private UpdateEventsResult deleteCompletedEvents() {

        int numberOfDeletedEvents = 0;
        boolean hasEventsToday = false;
        boolean hasNonAllDayEvents = false;

        /*
            note: if showCompletedEvents == true AND the completed event duration is 0
                we don't need to check the events in any way.
          */
        if(!showCompletedEvents || getShowCompletedEventsDuration() > 0) {
            // Duration in minutes is converted to milliseconds, e.g. 15 minutes gives 900000; the
            // int cast holds only up to 35791 minutes.
            final int showCompletedEventsDurationInMillis = (int) TimeUnit.MINUTES.toMillis(getShowCompletedEventsDuration());

            for (int i = 0; i < events.length; i++) {
                Event event = events[i];

                //if tomorrow or later is reached
                if(event instanceof CalendarEvent) {
                    EventHappen eventHappen = event.when();
                    if(eventHappen == EventHappen.Tomorrow
                            || eventHappen == EventHappen.Later) {
                        // The scan stops at the first calendar event of tomorrow or later, which
                        // relies on events being ordered by time.
                        break;
                    }

                    if(!(event instanceof TaskEvent)) {
                        long endTime = Utility.clearSeconds(event.getEnd()).getTime();

                        //if the current time is later than the event after configurable N completed minutes reached
                        if(endTime + showCompletedEventsDurationInMillis <= new Date().getTime() + 1000) {
                            events[i] = null;
                            numberOfDeletedEvents++;
                        }else{
                            hasEventsToday = true;
                            hasNonAllDayEvents = !event.isAllDay();
                        }
                    }else{
                        //Tasks are not removed here, so they need to be considered in hasEventsToday
                        hasEventsToday = true;
                    }

                }
            }
        }

        // Periodic checks are turned off only when no timed event remains and today's all-day
        // events need no expiry.
        if(!hasNonAllDayEvents && canSkipExpiringTodaysAllDayEvents()) {
            setRegularCheckToRemoveCompletedEventsRequired(false);
        }else{
            setRegularCheckToRemoveCompletedEventsRequired(true);
        }

        return new UpdateEventsResult(numberOfDeletedEvents, hasEventsToday);
    }

    /**
     * Rebuilds the events array without the removed events.
     * @param numberOfDeletedEvents Number of deleted events
     */
    private void createNewEventArray(int numberOfDeletedEvents) {
        setEventsChanged(true);

        // No rebuild when more deletions are reported than the array holds.
        if(events.length - numberOfDeletedEvents < 0) {
            return;
        }

        // An empty array is replaced by an empty list or a placeholder, depending on
        // hideNoEventsHint.
        if (Utility.isEmpty(events)) {
            if (hideNoEventsHint) {
                setEvents(new Event[0]);
            } else {
                setEvents(new Event[]{new NoEventsPlaceholderEvent(new Date())});
            }
        }

        ArrayList<Event> newEvents = new ArrayList<>();
        Event previousEvent = null;
        for (int i = 0; i < events.length; i++) {
            Event currentEvent = events[i];

            //skip null events (removed)
            if (currentEvent == null)
                continue;

            // Two captions in a row mean the earlier day lost all its events, so the later caption
            // replaces it.
            if (currentEvent instanceof DayCaptionEvent && previousEvent instanceof DayCaptionEvent) {
                newEvents.set(newEvents.size() - 1, currentEvent);
            } else if (currentEvent instanceof WeekDividerEvent && (previousEvent instanceof WeekDividerEvent || previousEvent instanceof DayCaptionEvent)) {
                newEvents.set(newEvents.size() - 1, currentEvent);
            } else {
                newEvents.add(currentEvent);
                previousEvent = currentEvent;
            }
        }

        // Nulls from deletions are dropped here; callers must not read events between nulling and
        // this rebuild.
        events = new Event[newEvents.size()];
        setEvents(events = newEvents.toArray(events));
    }
}
