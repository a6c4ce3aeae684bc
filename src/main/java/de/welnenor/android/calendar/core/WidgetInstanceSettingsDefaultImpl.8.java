package de.welnenor.android.calendar.core;

import de.welnenor.android.calendar.core.settings.Padding;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Utility;
import java.util.HashMap;
import java.util.Map;

/**
 * Mutable holder for one widget instance's layout settings and update bookkeeping. Setters store
 * whatever they receive, with no range checks, copies or synchronization. A field with no
 * initializer keeps Java's default (0, false or null) until its setter runs.
 */
public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {
    private int listitemInlineAgendaDayHeight;
    private int listitemBorderRadius;
    private int listitemBackgroundColorAgendaDay;
    private int listitemBackgroundColor;
    private boolean listitemBackgroundColorUseSourceCalendarColor;
    private boolean listitemBackgroundColorTodayUseSourceCalendarColor;
    private boolean listitemBackgroundColorCurrentUseSourceCalendarColor;
    private boolean listitemBackgroundColorCurrentUseTodaysSettings = false;
    private int listitemBackgroundColorToday;
    private int listitemBackgroundColorCurrent;
    private boolean listitemsDivide;
    private boolean listitemsIncreaseSpaceBetweenListitems;
    private boolean contactEventsEnabled;
    private String contactEventsShowProfilePicture;
    private int contactEventsSourceColor;
    private int agendaDayIconId;
    private boolean agendaDayAlignToLeft;
    private int agendaDayPaddingLeft;
    private int headerIconPadding;
    private int agendaDayPaddingRight;
    private int agendaDayPaddingTop;
    private int agendaDayPaddingBottom;
    private SettingsManager.LayoutElementSettings timeline;
    private SettingsManager.LayoutElementSettings timelineEvent;
    private int timelineCurrentTimeIndicatorColor;
    private long timelineNavigationStartTimeInMillis;
    private boolean eventPositionEnabled;
    private boolean eventPositionHideOnRunningEvents;
    private int eventPositionColor;
    private int eventPositionColorAlpha;
    private Padding rootPadding;
    private Padding listPadding;
    private Padding toolbarPadding;
    private Padding monthContainerPadding;
    private long appFirstOpenedDateInMillis;
    private boolean agendaDayUseBigDayNumberBackgroundShow = false;
    private boolean agendaDayUseBigDayNumberBackgroundRoundShape;
    private int agendaDayUseBigDayNumberWidth;
    private int agendaDayUseBigDayNumberBackgroundColor;
    private int agendaDayUseBigDayTextColor;
    private int agendaDayUseBigDayTextSize;
    private boolean agendaDayUseBigDayShowMonth = false;
    private long showAllDayEventsNotAfterTimeInMillis;
    private boolean persistentNotification = false;
    private SettingsManager.LayoutElementSettings headerStyle;
    private boolean allDayEventsRemoved = false;
    /**
     * No setter exists here for this flag or the four below it, so each getter returns false.
     */
    private boolean headerUppercase;
    private boolean inlineAgendaCaptionShortDay;
    private boolean inlineAgendaCaptionShortMonth;
    private boolean inlineAgendaCaptionShowMonth;
    /**
     * The field and its getter share the name isInvisibleNavigationButton. That is legal in Java,
     * because fields and methods live in separate namespaces.
     */
    private boolean isInvisibleNavigationButton;
    private boolean timelineOnlyInNavigation;
    private boolean timelineHideIfNoActiveEvents;
    /**
     * Starts at 0 until set. Readers that compare it with a current time see a value that is
     * earlier than any real one.
     */
    private long timeInMillisOfLastEventOfToday = 0;
    /**
     * New instances start at 1, not at the int default of 0.
     */
    private int addEventButtonAction = 1;
    private int listitemBackgroundElement;
    /**
     * Evaluated once, when the instance is constructed, not when it is first read. A new instance
     * therefore reports the construction day as its last update day until setDayOfLastUpdate()
     * overwrites it.
     */
    private int dayOfLastUpdate = Utility.getDayOfYear();
    /**
     * Starts at 0 until setNextUpdateInMillis() runs. Any comparison against a current time treats
     * it as already due.
     */
    private long nextUpdateInMillis = 0;
    /**
     * Starts true. No method in this class writes this field, so isEventsChanged() returns true
     * for every instance.
     */
    private boolean eventsChanged = true;
    /**
     * Starts true, so the first reader sees a day change even though dayOfLastUpdate already holds
     * the construction day.
     */
    private boolean dayHasChanged=true;
    private boolean monthCalendarSubsequentDayChangeEvent = false;
    /**
     * No method in this class assigns this field or the highlight fields below it, except the map,
     * which is filled through its getter. Their getters return Java defaults: null for the string,
     * 0 for the alpha, false for the flags.
     */
    private String monthCalendarHighlightSourceCalendars;
    /**
     * Created eagerly, so getMonthCalendarHighlightedDay() never returns null, even for an
     * instance that was never configured.
     */
    private Map<Integer, Integer> monthCalendarHighlightedDay = new HashMap<>();
    private boolean monthCalendarHighlightShowTasks;
    private boolean monthCalendarHighlightShowContacts;
    private int monthCalendarHighlightAlpha;
    private boolean monthCalendarHighlightEnabled;
    private boolean monthCalendarRoundedCalendarDays;

    /**
     * The stored height has no getter in this class, so it can only be read through another member
     * of the class.
     */
    public void setListitemInlineAgendaDayHeight(int listitemInlineAgendaDayHeight) {
        this.listitemInlineAgendaDayHeight = listitemInlineAgendaDayHeight;
    }

    public int getListitemBorderRadius() {
        return listitemBorderRadius;
    }

    public void setListitemBorderRadius(int listitemBorderRadius) {
        this.listitemBorderRadius = listitemBorderRadius;
    }

    public int getListitemBackgroundColorAgendaDay() {
        return listitemBackgroundColorAgendaDay;
    }

    public void setListitemBackgroundColorAgendaDay(int listitemBackgroundColorAgendaDay) {
        this.listitemBackgroundColorAgendaDay = listitemBackgroundColorAgendaDay;
    }

    public int getListitemBackgroundColor() {
        return listitemBackgroundColor;
    }

    public void setListitemBackgroundColor(int listitemBackgroundColor) {
        this.listitemBackgroundColor = listitemBackgroundColor;
    }

    public boolean isListitemBackgroundColorUseSourceCalendarColor() {
        return listitemBackgroundColorUseSourceCalendarColor;
    }

    public void setListitemBackgroundColorUseSourceCalendarColor(boolean listitemBackgroundColorUseSourceCalendarColor) {
        this.listitemBackgroundColorUseSourceCalendarColor = listitemBackgroundColorUseSourceCalendarColor;
    }

    public boolean isListitemBackgroundColorTodayUseSourceCalendarColor() {
        return listitemBackgroundColorTodayUseSourceCalendarColor;
    }

    public void setListitemBackgroundColorTodayUseSourceCalendarColor(boolean listitemBackgroundColorTodayUseSourceCalendarColor) {
        this.listitemBackgroundColorTodayUseSourceCalendarColor = listitemBackgroundColorTodayUseSourceCalendarColor;
    }

    public boolean isListitemBackgroundColorCurrentUseSourceCalendarColor() {
        return listitemBackgroundColorCurrentUseSourceCalendarColor;
    }

    public void setListitemBackgroundColorCurrentUseSourceCalendarColor(boolean listitemBackgroundColorCurrentUseSourceCalendarColor) {
        this.listitemBackgroundColorCurrentUseSourceCalendarColor = listitemBackgroundColorCurrentUseSourceCalendarColor;
    }

    public boolean isListitemBackgroundColorCurrentUseTodaysSettings() {
        return listitemBackgroundColorCurrentUseTodaysSettings;
    }

    public void setListitemBackgroundColorCurrentUseTodaysSettings(boolean listitemBackgroundColorCurrentUseTodaysSettings) {
        this.listitemBackgroundColorCurrentUseTodaysSettings = listitemBackgroundColorCurrentUseTodaysSettings;
    }

    public int getListitemBackgroundColorToday() {
        return listitemBackgroundColorToday;
    }

    public void setListitemBackgroundColorToday(int listitemBackgroundColorToday) {
        this.listitemBackgroundColorToday = listitemBackgroundColorToday;
    }

    public int getListitemBackgroundColorCurrent() {
        return listitemBackgroundColorCurrent;
    }

    public void setListitemBackgroundColorCurrent(int listitemBackgroundColorCurrent) {
        this.listitemBackgroundColorCurrent = listitemBackgroundColorCurrent;
    }

    public boolean isListitemsDivide() {
        return listitemsDivide;
    }

    public void setListitemsDivide(boolean listitemsDivide) {
        this.listitemsDivide = listitemsDivide;
    }

    public boolean isListitemsIncreaseSpaceBetweenListitems() {
        return listitemsIncreaseSpaceBetweenListitems;
    }

    public void setListitemsIncreaseSpaceBetweenListitems(boolean listitemsIncreaseSpaceBetweenListitems) {
        this.listitemsIncreaseSpaceBetweenListitems = listitemsIncreaseSpaceBetweenListitems;
    }

    public boolean isContactEventsEnabled() {
        return contactEventsEnabled;
    }

    public void setContactEventsEnabled(boolean contactEventsEnabled) {
        this.contactEventsEnabled = contactEventsEnabled;
    }

    /**
     * Null until set, since the String field has no initializer.
     */
    public String getContactEventsShowProfilePicture() {
        return contactEventsShowProfilePicture;
    }

    public void setContactEventsShowProfilePicture(String contactEventsShowProfilePicture) {
        this.contactEventsShowProfilePicture = contactEventsShowProfilePicture;
    }

    public int getContactEventsSourceColor() {
        return contactEventsSourceColor;
    }

    public void setContactEventsSourceColor(int contactEventsSourceColor) {
        this.contactEventsSourceColor = contactEventsSourceColor;
    }

    public int getAgendaDayIconId() {
        return agendaDayIconId;
    }

    public void setAgendaDayIconId(int agendaDayIconId) {
        this.agendaDayIconId = agendaDayIconId;
    }

    public boolean isAgendaDayAlignToLeft() {
        return agendaDayAlignToLeft;
    }

    public void setAgendaDayAlignToLeft(boolean agendaDayAlignToLeft) {
        this.agendaDayAlignToLeft = agendaDayAlignToLeft;
    }

    public int getAgendaDayPaddingLeft() {
        return agendaDayPaddingLeft;
    }

    public void setAgendaDayPaddingLeft(int agendaDayPaddingLeft) {
        this.agendaDayPaddingLeft = agendaDayPaddingLeft;
    }

    public int getHeaderIconPadding() {
        return headerIconPadding;
    }

    public void setHeaderIconPadding(int headerIconPadding) {
        this.headerIconPadding = headerIconPadding;
    }

    public int getAgendaDayPaddingRight() {
        return agendaDayPaddingRight;
    }

    public void setAgendaDayPaddingRight(int agendaDayPaddingRight) {
        this.agendaDayPaddingRight = agendaDayPaddingRight;
    }

    public int getAgendaDayPaddingTop() {
        return agendaDayPaddingTop;
    }

    public void setAgendaDayPaddingTop(int agendaDayPaddingTop) {
        this.agendaDayPaddingTop = agendaDayPaddingTop;
    }

    public int getAgendaDayPaddingBottom() {
        return agendaDayPaddingBottom;
    }

    public void setAgendaDayPaddingBottom(int agendaDayPaddingBottom) {
        this.agendaDayPaddingBottom = agendaDayPaddingBottom;
    }

    /**
     * Null until setTimeline() runs. The stored object is the caller's own reference.
     */
    public SettingsManager.LayoutElementSettings getTimeline() {
        return timeline;
    }

    public void setTimeline(SettingsManager.LayoutElementSettings timeline) {
        this.timeline = timeline;
    }

    public SettingsManager.LayoutElementSettings getTimelineEvent() {
        return timelineEvent;
    }

    public void setTimelineEvent(SettingsManager.LayoutElementSettings timelineEvent) {
        this.timelineEvent = timelineEvent;
    }

    public int getTimelineCurrentTimeIndicatorColor() {
        return timelineCurrentTimeIndicatorColor;
    }

    public void setTimelineCurrentTimeIndicatorColor(int timelineCurrentTimeIndicatorColor) {
        this.timelineCurrentTimeIndicatorColor = timelineCurrentTimeIndicatorColor;
    }

    /**
     * Returns 0 until set, because the field has no initializer.
     */
    public long getTimelineNavigationStartTimeInMillis() {
        return timelineNavigationStartTimeInMillis;
    }

    public void setTimelineNavigationStartTimeInMillis(long timelineNavigationStartTimeInMillis) {
        this.timelineNavigationStartTimeInMillis = timelineNavigationStartTimeInMillis;
    }

    public boolean isEventPositionEnabled() {
        return eventPositionEnabled;
    }

    public void setEventPositionEnabled(boolean eventPositionEnabled) {
        this.eventPositionEnabled = eventPositionEnabled;
    }

    public boolean isEventPositionHideOnRunningEvents() {
        return eventPositionHideOnRunningEvents;
    }

    public void setEventPositionHideOnRunningEvents(boolean eventPositionHideOnRunningEvents) {
        this.eventPositionHideOnRunningEvents = eventPositionHideOnRunningEvents;
    }

    public int getEventPositionColor() {
        return eventPositionColor;
    }

    public void setEventPositionColor(int eventPositionColor) {
        this.eventPositionColor = eventPositionColor;
    }

    public int getEventPositionColorAlpha() {
        return eventPositionColorAlpha;
    }

    /**
     * Stored as given. Values outside any colour-channel range are not clamped here.
     */
    public void setEventPositionColorAlpha(int eventPositionColorAlpha) {
        this.eventPositionColorAlpha = eventPositionColorAlpha;
    }

    /**
     * Null until setRootPadding() runs. The same holds for the list, toolbar and month container
     * paddings.
     */
    public Padding getRootPadding() {
        return rootPadding;
    }

    /**
     * Keeps the caller's Padding reference, so later changes to that object show up through
     * getRootPadding().
     */
    public void setRootPadding(Padding rootPadding) {
        this.rootPadding = rootPadding;
    }

    public Padding getListPadding() {
        return listPadding;
    }

    public void setListPadding(Padding listPadding) {
        this.listPadding = listPadding;
    }

    public Padding getToolbarPadding() {
        return toolbarPadding;
    }

    public void setToolbarPadding(Padding toolbarPadding) {
        this.toolbarPadding = toolbarPadding;
    }

    public Padding getMonthContainerPadding() {
        return monthContainerPadding;
    }

    public void setMonthContainerPadding(Padding monthContainerPadding) {
        this.monthContainerPadding = monthContainerPadding;
    }

    /**
     * Returns 0 until set, because the field has no initializer.
     */
    public long getAppFirstOpenedDateInMillis() {
        return appFirstOpenedDateInMillis;
    }

    public void setAppFirstOpenedDateInMillis(long appFirstOpenedDateInMillis) {
        this.appFirstOpenedDateInMillis = appFirstOpenedDateInMillis;
    }

    public boolean isAgendaDayUseBigDayNumberBackgroundShow() {
        return agendaDayUseBigDayNumberBackgroundShow;
    }

    public void setAgendaDayUseBigDayNumberBackgroundShow(boolean agendaDayUseBigDayNumberBackgroundShow) {
        this.agendaDayUseBigDayNumberBackgroundShow = agendaDayUseBigDayNumberBackgroundShow;
    }

    public boolean isAgendaDayUseBigDayNumberBackgroundRoundShape() {
        return agendaDayUseBigDayNumberBackgroundRoundShape;
    }

    public void setAgendaDayUseBigDayNumberBackgroundRoundShape(boolean agendaDayUseBigDayNumberBackgroundRoundShape) {
        this.agendaDayUseBigDayNumberBackgroundRoundShape = agendaDayUseBigDayNumberBackgroundRoundShape;
    }

    public int getAgendaDayUseBigDayNumberWidth() {
        return agendaDayUseBigDayNumberWidth;
    }

    public void setAgendaDayUseBigDayNumberWidth(int agendaDayUseBigDayNumberWidth) {
        this.agendaDayUseBigDayNumberWidth = agendaDayUseBigDayNumberWidth;
    }

    public int getAgendaDayUseBigDayNumberBackgroundColor() {
        return agendaDayUseBigDayNumberBackgroundColor;
    }

    public void setAgendaDayUseBigDayNumberBackgroundColor(int agendaDayUseBigDayNumberBackgroundColor) {
        this.agendaDayUseBigDayNumberBackgroundColor = agendaDayUseBigDayNumberBackgroundColor;
    }

    public int getAgendaDayUseBigDayTextColor() {
        return agendaDayUseBigDayTextColor;
    }

    public void setAgendaDayUseBigDayTextColor(int agendaDayUseBigDayTextColor) {
        this.agendaDayUseBigDayTextColor = agendaDayUseBigDayTextColor;
    }

    public int getAgendaDayUseBigDayTextSize() {
        return agendaDayUseBigDayTextSize;
    }

    public void setAgendaDayUseBigDayTextSize(int agendaDayUseBigDayTextSize) {
        this.agendaDayUseBigDayTextSize = agendaDayUseBigDayTextSize;
    }

    public boolean isAgendaDayUseBigDayShowMonth() {
        return agendaDayUseBigDayShowMonth;
    }

    public void setAgendaDayUseBigDayShowMonth(boolean agendaDayUseBigDayShowMonth) {
        this.agendaDayUseBigDayShowMonth = agendaDayUseBigDayShowMonth;
    }

    /**
     * Returns 0 until set, because the field has no initializer.
     */
    public long getShowAllDayEventsNotAfterTimeInMillis() {
        return showAllDayEventsNotAfterTimeInMillis;
    }

    public void setShowAllDayEventsNotAfterTimeInMillis(long showAllDayEventsNotAfterTimeInMillis) {
        this.showAllDayEventsNotAfterTimeInMillis = showAllDayEventsNotAfterTimeInMillis;
    }

    public boolean isPersistentNotification() {
        return persistentNotification;
    }

    public void setPersistentNotification(boolean persistentNotification) {
        this.persistentNotification = persistentNotification;
    }

    public boolean isAllDayEventsRemoved() {
        return allDayEventsRemoved;
    }

    public void setAllDayEventsRemoved(boolean allDayEventsRemoved) {
        this.allDayEventsRemoved = allDayEventsRemoved;
    }

    /**
     * Null until setHeaderStyle() runs. The stored object is the caller's own reference.
     */
    public SettingsManager.LayoutElementSettings getHeaderStyle() {
        return headerStyle;
    }

    public void setHeaderStyle(SettingsManager.LayoutElementSettings headerStyle) {
        this.headerStyle = headerStyle;
    }

    public boolean isTimelineOnlyInNavigation() {
        return timelineOnlyInNavigation;
    }

    public void setTimelineOnlyInNavigation(boolean timelineOnlyInNavigation) {
        this.timelineOnlyInNavigation = timelineOnlyInNavigation;
    }

    public boolean isTimelineHideIfNoActiveEvents() {
        return timelineHideIfNoActiveEvents;
    }

    public void setTimelineHideIfNoActiveEvents(boolean timelineHideIfNoActiveEvents) {
        this.timelineHideIfNoActiveEvents = timelineHideIfNoActiveEvents;
    }

    public long getTimeInMillisOfLastEventOfToday() {
        return timeInMillisOfLastEventOfToday;
    }

    public void setTimeInMillisOfLastEventOfToday(long timeInMillisOfLastEventOfToday) {
        this.timeInMillisOfLastEventOfToday = timeInMillisOfLastEventOfToday;
    }

    public int getAddEventButtonAction() {
        return addEventButtonAction;
    }

    public void setAddEventButtonAction(int addEventButtonAction) {
        this.addEventButtonAction = addEventButtonAction;
    }

    public int getListitemBackgroundElement() {
        return listitemBackgroundElement;
    }

    public void setListitemBackgroundElement(int listitemBackgroundElement) {
        this.listitemBackgroundElement = listitemBackgroundElement;
    }

    /**
     * Reflects construction time until overwritten.
     */
    public int getDayOfLastUpdate() {
        return dayOfLastUpdate;
    }

    /**
     * Accepts any int, with no check that it is a valid day number.
     */
    public void setDayOfLastUpdate(int dayOfLastUpdate) {
        this.dayOfLastUpdate = dayOfLastUpdate;
    }

    public long getNextUpdateInMillis() {
        return nextUpdateInMillis;
    }

    public void setNextUpdateInMillis(long nextUpdateInMillis) {
        this.nextUpdateInMillis = nextUpdateInMillis;
    }


    /**
     * Always true for this class, because the backing field keeps its initializer value.
     */
    public boolean isEventsChanged() {
        return eventsChanged;
    }

    public boolean isDayHasChanged() {
        return dayHasChanged;
    }

    public void setDayHasChanged(boolean dayHasChanged) {
        this.dayHasChanged = dayHasChanged;
    }

    public boolean isMonthCalendarSubsequentDayChangeEvent() {
        return monthCalendarSubsequentDayChangeEvent;
    }

    public void setMonthCalendarSubsequentDayChangeEvent(boolean monthCalendarSubsequentDayChangeEvent) {
        this.monthCalendarSubsequentDayChangeEvent = monthCalendarSubsequentDayChangeEvent;
    }

    /**
     * Returns the live map, not a copy. Anything a caller puts into or removes from it changes
     * this instance's state directly. A plain HashMap has no protection against concurrent
     * modification.
     */
    public Map<Integer, Integer> getMonthCalendarHighlightedDay() {
        return monthCalendarHighlightedDay;
    }

    /**
     * Returns null for every instance, because nothing here assigns the field.
     */
    public String getMonthCalendarHighlightSourceCalendars() {
        return monthCalendarHighlightSourceCalendars;
    }

    public boolean isMonthCalendarHighlightShowTasks() {
        return monthCalendarHighlightShowTasks;
    }

    public boolean isMonthCalendarHighlightShowContacts() {
        return monthCalendarHighlightShowContacts;
    }

    /**
     * Returns 0 for every instance, because nothing here assigns the field.
     */
    public int getMonthCalendarHighlightAlpha() {
        return monthCalendarHighlightAlpha;
    }

    public boolean isMonthCalendarHighlightEnabled() {
        return monthCalendarHighlightEnabled;
    }

    public boolean isMonthCalendarRoundedCalendarDays() {
        return monthCalendarRoundedCalendarDays;
    }

    /**
     * Always false for this class, because the backing field keeps its default.
     */
    public boolean isHeaderUppercase() {
        return headerUppercase;
    }

    public boolean isInlineAgendaCaptionShortDay() {
        return inlineAgendaCaptionShortDay;
    }

    public boolean isInlineAgendaCaptionShortMonth() {
        return inlineAgendaCaptionShortMonth;
    }

    public boolean isInlineAgendaCaptionShowMonth() {
        return inlineAgendaCaptionShowMonth;
    }

    /**
     * Reads the field of the same name and returns false unless something assigns it. Nothing in
     * this class does.
     */
    public boolean isInvisibleNavigationButton() {
        return isInvisibleNavigationButton;
    }

    /**
     * Fixed answer with no backing field. No setter can change it for instances of this class.
     */
    public boolean hideChangelogButton() {
        return false;
    }
    /**
     * Fixed answer with no backing field. It is false for every instance of this class.
     */
    public boolean isMonthDaySelectionMandatory() {
        return false;
    }
}
