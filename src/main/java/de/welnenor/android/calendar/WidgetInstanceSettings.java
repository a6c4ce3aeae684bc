/*
 * Holds the state of one calendar widget instance: a string map of stored settings parsed into
 * typed fields and layout objects, the widget's current event list, and its month, day and week
 * navigation state. The context constructor and every factory set the context, widget id and map
 * before calling initSettings, which parses everything, derives paddings through initPadding and
 * at the end overwrites many options when isProVersion is false outside preview widgets. Events
 * load lazily through CalendarAccessor, with a settings class picked from the navigation state.
 * updateEvents either reloads them or prunes finished and expired entries in place, and the ev*
 * handlers change the selection that isNavigating and several getters read.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.backup.BackupManagerImpl;
import de.welnenor.android.calendar.calendar.CalendarAccessor;
import de.welnenor.android.calendar.events.CalendarEvent;
import de.welnenor.android.calendar.events.DayCaptionEvent;
import de.welnenor.android.calendar.events.Event;
import de.welnenor.android.calendar.events.EventHappen;
import de.welnenor.android.calendar.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.events.PromotionEvent;
import de.welnenor.android.calendar.events.TaskEvent;
import de.welnenor.android.calendar.events.WeekDividerEvent;
import de.welnenor.android.calendar.settings.CalendarSettings;
import de.welnenor.android.calendar.settings.CalendarSettingsCurrentWeek;
import de.welnenor.android.calendar.settings.CalendarSettingsDaySelected;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.CalendarSettingsOtherWeek;
import de.welnenor.android.calendar.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.settings.MonthCalendarType;
import de.welnenor.android.calendar.settings.Padding;
import de.welnenor.android.calendar.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.settings.identifier.UIElements;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.EventFilter;
import de.welnenor.android.calendar.utility.Utility;
import de.welnenor.android.calendar.utility.WidgetImage;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WidgetInstanceSettings
{
    /**
     * Presentation mode string from the ShowWeeks setting. The is*DisplayMode checks test it with
     * contains or startsWith, so markers such as the single-line suffix and the
     * right-aligned-details key travel inside this same string rather than in separate flags.
     */
    public String showWeeks;
    /**
     * Multiplier from the HeaderSize setting, default 1.0. initSettings multiplies it with the
     * date icon's scale to size all three header rows.
     */
    private Float headerSize;
    /**
     * Configured event limit, default 99. getMaxNumberOfEvents reports 9999 instead while
     * navigating, so this value only limits the default view.
     */
    private int maxNumberOfEvents;
    /**
     * Timeframe from the RelevantTimeFrameInDays setting, default 30. When it equals the
     * CURRENT_WEEK value and the widget is not navigating, loadEvents queries through
     * CalendarSettingsCurrentWeek instead of CalendarSettingsGeneral.
     */
    public int relevantTimeframeInDays;
    public boolean progressbarEnable;
    public boolean progressbarUseCalendarColor;
    public SettingsManager.LayoutElementSettings progressbarSettings;
    public boolean badgeBordered;
    public boolean badgeBorderedSoonUpcoming;
    public boolean badgeRoundBadge;
    public boolean badgeUseCalendarColor;
    /**
     * Badge corner radius in pixels, converted from the stored dp value in initSettings;
     * badgeRoundBadge is true whenever this is non-zero.
     */
    public int badgeBorderRadius;
    public SettingsManager.LayoutElementSettings badgeCurrentEvent;
    public SettingsManager.LayoutElementSettings badgeSoonEvent;
    public boolean useBadge;
    public boolean useBadgeSoonUpcoming;
    public boolean titleUseCalendarColor;
    public boolean titleUseCalendarColorNow;
    public boolean titleUseCalendarColorToday;
    public boolean titleUseCalendarColorTomorrow;
    public boolean titleUseCalendarColorCompleted;
    public boolean showEventLocation;
    public String sourceCalendars;
    public boolean hasTaskSubscription;
    public boolean tasksEnabled;
    public boolean contactEventsEnabled;
    /**
     * Compared against "hide", "show_placeholder_icon", "show_profile_picture" and
     * "show_placeholder_icon_if_no_profile_picture" by the profile picture predicates near the end
     * of the class; set to "hide" by the reset block when isProVersion is false.
     */
    public String contactEventsShowProfilePicture;
    public int contactEventsSourceColor;
    public boolean tasksSyncButton;
    /**
     * Account names resolved from the stored TasksAccounts set. An empty result turns tasks off
     * unless the widget is a preview widget.
     */
    public Set<String> tasksAccounts;
    /**
     * Starts as an empty set and is only replaced when tasks are enabled, so it is not left null
     * for widgets with tasks off.
     */
    public Set<String> tasksLists = Collections.emptySet();
    public String taskAppPackage;
    public int tasksSyncInterval;
    public int tasksSourceColor;
    public boolean tasksShowOnlyTasksWithDueDate;
    public boolean hideNoEventsHint;
    public boolean eventFilterEnabled;
    /**
     * Filled by initSettings with lowercase Contains and ExactMatch keywords, and replaced by a
     * new empty set by the reset block when isProVersion is false.
     */
    public Set<EventFilter> eventFilter = new HashSet<>();
    public boolean eventFilterDisableWhileNavigating;
    public boolean eventFilterKeepInMonthCalendar;
    public boolean invisibleHeader;
    public boolean compactHeader;
    private boolean smallHeader;
    public boolean singleLineModeShowEndTime = false;
    public boolean increaseSpaceBetweenDifferentAgendaDays;
    public boolean hidePreferenceIcon;
    public boolean hideNavigationIcons;
    public boolean hideInvisibleSettingsArea;
    public boolean headerWithIcon;
    /**
     * Set to three times fourDP only when the big day number style is on; otherwise it keeps its
     * default of 0.
     */
    public int headerIconPadding;
    public int paddingForBadge;
    public int leftPaddingInPx;
    public boolean hideAddEventButton;
    public boolean showOnlyNextOccurrence;
    public boolean showAllDayEvents;
    private boolean showAllDayEventsNotAfter;
    /**
     * Absolute timestamp of today at the configured clock time after which today's all-day events
     * are removed. setExpireDateForAllDayEvents recomputes it during initSettings and again by
     * updateEvents on each new day.
     */
    public long showAllDayEventsNotAfterTimeInMillis;
    public boolean hideAllDayText;
    public boolean agendaDayAlignToLeft;
    public boolean agendaDayIncreasePadding;
    /**
     * Raw value of the AddEventAction setting, default 0; isAlwaysCreateEvent tests for 1 and
     * isAlwaysCreateTask for 2.
     */
    private int addEventButtonAction;
    public boolean isProVersion;
    public int agendaDayPaddingLeft;
    public int agendaDayPaddingRight;
    public int agendaDayPaddingTop;
    public int agendaDayPaddingBottom;
    public boolean agendaDayRepeatAgendaDate;
    public boolean agendaDayCaptionBackgroundEnabled = false;
    /**
     * Drawable id for the agenda day caption icon; inline agenda modes always get the left
     * variant, whatever the alignment setting says.
     */
    public int agendaDayIconId;
    public boolean agendaDayShowRangeOfEvent;
    public boolean agendaDayUppercase;
    /**
     * Indicator style string after legacy mapping: the prefixes "circle" and "line" choose a dot
     * or a line, "off" disables it, and the fragments "round_borders" and "_big" switch on round
     * edges and the big indicator.
     */
    public String showCalendarColorType;
    public boolean showCalendarColor;
    public boolean showCalendarColorBigIndicator;
    public boolean showCalendarColorUseRoundEdges;
    public int widgetBorderColor;
    public boolean hasWidgetBorderColor;
    /**
     * Alpha and opaque part of the ColorOfIcons setting, split by Utility.getAlpha and
     * Utility.removeAlpha so callers receive them as two separate values.
     */
    public int iconColorAlpha;
    public int iconColorSolid;
    public int dateInformationInDayModeSettingsTodayDayColor;
    public int separatorColor;
    /**
     * Left text inset in pixels; initSettings leaves it at 0 unless list item backgrounds are
     * enabled.
     */
    public int textPaddingLeft = 0;
    /**
     * Width in pixels of the day information column: scaling times 75 dp in pixels times the
     * CalendarDayInformationWidthScaling factor, truncated to int.
     */
    public int day_info_absolute_width;
    public boolean persistentNotification = false;
    public int showNotificationsInMinutes;
    /**
     * Corner radius read from BackgroundBorderRadius; roundCorners is then derived as radius != 0,
     * so a radius of 0 means square corners.
     */
    public int backgroundCornersRadius = 15;
    public boolean roundCorners;
    public boolean titleUseDefaultNow;
    public boolean titleUseDefaultToday;
    public boolean titleUseDefaultTomorrow;
    public boolean titleUseDefaultCompleted;
    public boolean detailsUseDefaultNow;
    public boolean detailsUseDefaultToday;
    public boolean detailsUseDefaultTomorrow;
    public boolean detailsUseDefaultCompleted;
    public boolean showWidgetAsNotification;
    public boolean showTodayTomorrowInsteadOfDate;
    public int monthClassicEventIndicatorColorSolid;
    public int monthClassicEventIndicatorColorAlpha;
    private int todayDateColor;
    private SettingsManager.LayoutElementSettings todayDateIcon;
    private SettingsManager.LayoutElementSettings headerStyle;
    private SettingsManager.LayoutElementSettings headerFirstRow;
    private SettingsManager.LayoutElementSettings headerSecondRow;
    private SettingsManager.LayoutElementSettings headerMonthCalendar;

    public int amountOfItemsBeforeBigNotificationLayout;
    public boolean widgetNotificationNoLeftRightPadding;
    public boolean widgetNotificationOnlyOnLockscreen;
    public boolean widgetNotificationTransparentIcon;
    public boolean hideRemainingTimeCount = false;
    public boolean eventPositionEnabled;
    public boolean eventPositionHideOnRunningEvents;
    public int eventPositionColor;
    public int eventPositionColorAlpha;
    public SettingsManager.LayoutElementSettings timeline;
    public SettingsManager.LayoutElementSettings timelineEvent;
    public long timelineNavigationStartTimeInMillis;
    public int timelineCurrentTimeIndicatorColor;
    /**
     * Rounded pixel sizes of the general_*_dp dimension resources, filled near the start of
     * initSettings before the padding and spacing steps add them.
     */
    public int fiveDP, fourDP, threeDP, twoDP, oneDP;
    /**
     * Read through the loadSetting overload that takes context and widget id, unlike most fields,
     * which come from allWidgetSettings.
     */
    public Integer weekBackgroundColor;
    public SettingsManager.LayoutElementSettings weekSettings;
    public boolean showWeekEvents;
    public boolean showAgendaDaysWithoutEvents;
    public boolean showInlineAgendaDaysSeparator;
    public String weekNumber;
    public boolean disableScrolling;
    public boolean hideMultiDayEventCount;
    public boolean splitMultiDayEvents;
    public boolean multilineTitle;
    public boolean multilineDetails;
    public int firstDayOfWeek;
    public int listitemHeight;
    public int listitemInlineAgendaDayHeight;
    public int listitemBorderRadius;
    public boolean listitemHideWidgetBackground;
    public int spaceBetweenDifferentAgendaDays;
    public int spaceBetweenListitems;
    public boolean useSinglelineLayout = false;
    public boolean detailsRightAligned = false;
    public boolean showDeclinedEvents;
    public boolean showAttendeeStatus;
    public int listitemBackgroundColor;
    public int listitemBackgroundColorAgendaDay;
    public int listitemBackgroundColorToday;
    public int listitemBackgroundColorCurrent;
    public boolean listitemBackgroundColorCurrentUseTodaysSettings;
    public boolean listitemBackgroundColorTodayUseSourceCalendarColor;
    public boolean listitemBackgroundColorCurrentUseSourceCalendarColor;
    public boolean listitemBackgroundColorUseSourceCalendarColor;

    public boolean listitemsDivide;
    public boolean listitemsIncreaseSpaceBetweenListitems;

    public int widget_padding_left_right;
    public int widget_padding_right;
    public int paddingWhenBordered;
    public int notification_widget_padding_left;
    public int notification_widget_padding_right;

    public int default_general_source_color_dot_margin_right;
    /**
     * Starts as a fully transparent image with 0 as its third argument and is replaced only
     * through setLastBackgroundImage.
     */
    public WidgetImage lastBackgroundImage = new WidgetImage(Color.TRANSPARENT, Color.TRANSPARENT, 0);
    /**
     * Month shown by the month calendar. Null means the current month:
     * getMonthCalendarsCurrentMonth then returns a fresh Date, and isMonthCalendarInTodaysMonth
     * can report true.
     */
    public Date monthCalendarSelectedMonth = null;
    /**
     * Selected day. Non-null counts as navigating and switches loadEvents to a per-day or per-week
     * query; evCalendarDayClicked sets it, and the month handlers and evReturnToTodaysMonth clear
     * it.
     */
    public Date monthCalendarSelectedDay = null;

    public SettingsManager.LayoutElementSettings basePanel;
    public SettingsManager.LayoutElementSettings defaultTitleSettings;
    public SettingsManager.LayoutElementSettings defaultDetailSettings;
    public SettingsManager.LayoutElementSettings transparentText;

    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    public SimpleDateFormat simpleDateFormat;
    public SimpleDateFormat dateFormatForDay;
    public SimpleDateFormat dateFormatForDayOtherMonth;
    public SimpleDateFormat dateFormatForDayRange;
    public SimpleDateFormat dateFormatForDayRangeSameDay;
    public boolean timeShowOnTop;
    public boolean timeShowLeadingZero;

    public String monthCalendarType;
    private boolean monthCalendarShow;
    public boolean monthCalendarCaptionsUppercase;
    public boolean monthCalendarShowIndicatorsOfPastEvents;
    public boolean monthCalendarGroupEventIndicators;
    public boolean monthCalendarShowIndicatorsOfNeighborMonth;
    public SettingsManager.LayoutElementSettings todayDay;
    public SettingsManager.LayoutElementSettings calendarDays;
    public SettingsManager.LayoutElementSettings calendarDaysOtherMonth;
    public SettingsManager.LayoutElementSettings calendarDaysWeekend;
    public String monthCalendarDaysOfWeekend;
    public int calendarRowHeight;
    public SettingsManager.LayoutElementSettings weekNumbers;
    public SettingsManager.LayoutElementSettings weekdaysCaption;
    public int colorOfCurrentWeek;
    public int monthCalendarTodayDateHighlightColor;
    public boolean monthCalendarShowWeekNumbers;
    public int monthCalendarGridColor;
    public boolean monthCalendarGridShow;
    public boolean monthCalendarRoundShapeForToday;
    @Deprecated
    public boolean monthCalendarGridRoundBorders;

    /**
     * Paddings for the root, list, toolbar and month container, rebuilt as new objects by
     * initPadding near the end of every initSettings call.
     */
    public Padding rootPadding;
    public Padding listPadding;
    public Padding toolbarPadding;
    public Padding monthContainerPadding;
    /**
     * Overwritten by the AgendaDayUseBigDayStyle setting in initSettings, so the initial true only
     * holds on an instance whose settings have not been initialised yet.
     */
    public boolean agendaDayUseBigDayNumberStyle = true;
    public boolean agendaDayUseBigDayNumberBackgroundShow = false;
    public boolean agendaDayUseBigDayNumberBackgroundRoundShape;
    public int agendaDayUseBigDayTextSize;
    public int agendaDayUseBigDayTextColor;
    public SettingsManager.LayoutElementSettings dateInformationInDayModeSettings;
    public int agendaDayUseBigDayNumberWidth;
    public int agendaDayUseBigDayNumberBackgroundColor;
    public boolean agendaDayUseBigDayShowMonth = false;
    public int listViewNone = 0;
    public boolean navigationEnableMonthNavigation;
    public boolean showWidgetAsNotificationOnlyIfNotEmpty;
    public boolean showWidgetAsNotificationOnHighPriority;
    /**
     * Set once today's expired all-day events have been removed. This makes
     * canSkipExpiringTodaysAllDayEvents true, so the removal runs once per day until updateEvents
     * clears the flag on a day change.
     */
    boolean allDayEventsRemoved = false;
    /**
     * String settings that every typed field is parsed from; the reference passed to
     * setAllWidgetSettings is stored as is, so the instance works on that caller's map.
     */
    private Map<String, String> allWidgetSettings;
    /**
     * Bounds of the navigated week, filled by evCalendarDayClicked during week navigation and
     * cleared by evReturnToTodaysMonth in its reset branch.
     */
    private Date firstDayOfWeekNavigation;
    private Context context;
    private int appWidgetId;
    private boolean headerAbbreviateMonth;
    private boolean headerAbbreviateWeekday = true;
    /**
     * Global size factor from the Scaling setting, default 1.0, multiplied into list heights,
     * spacing between days, border radius, month row height and the big day number and day
     * information widths.
     */
    public Float scaling;
    /**
     * Read from the shared general settings rather than from this widget's map; falls back to the
     * current time when the stored value is 0.
     */
    public long appFirstOpenedDateInMillis;
    private boolean showCompletedEvents;
    /**
     * Minutes that completed events stay visible after their end. getShowCompletedEventsDuration
     * reports 0 while navigating, and the reset block forces 0 when isProVersion is false.
     */
    private int showCompletedEventsDuration;
    private boolean showDayCountdown;
    /**
     * True only when the week navigation setting is on and neither the month calendar nor simple
     * display mode is active.
     */
    private boolean isWeekNavigation;
    private Date lastDayOfWeekNavigation;
    /**
     * The day that was selected before the latest click in the month calendar, or null after any
     * reset of the day selection.
     */
    private Date monthCalendarPreviousSelectedDay = null;
    /**
     * Set by every month navigation handler and by day clicks; read by
     * monthCalendarIsSubsquentDayChangeEvent. evReturnToTodaysMonth sets it only when it actually
     * clears the shown month.
     */
    private boolean nextMonthEvent = false;
    public boolean listitemBackgroundEnabled;
    public boolean listitemBackgroundEventOnly;
    /**
     * View ids for the item background and padding wrapper; the alternate ids item_background2 and
     * padding_wrapper2 are used when listitemBackgroundEventOnly is on.
     */
    private int listitemBackgroundElement;
    private int paddingWrapperElement;
    private boolean timelineEnabled;
    private boolean timelineOnlyInNavigation;
    private boolean timelineHideIfNoActiveEvents;
    /**
     * When false, cleanupTodaysEvents returns without scanning. deleteCompletedEvents lowers it
     * once no timed event of today remains and no all-day expiry is pending; setEvents raises it
     * again for every new list.
     */
    private boolean regularCheckToRemoveCompletedEventsRequired = true;
    /**
     * Reset to false by setupTimeOfLastEventOfToday on every setEvents; otherwise only changed
     * through setTimelineHiddenForToday.
     */
    private boolean timelineHiddenForToday = false;
    /**
     * end time of last event of today
     */
    private long timeInMillisOfLastEventOfToday = 0;
    /**
     * Hide Time Count on soon happening events.
     */
    private boolean hideTimeCountForSoonUpcomingEvents = false;
    /**
     * Enabled by the ShowTimecountForToday setting unless hideTimeCountForSoonUpcomingEvents is
     * on; the reset block clears it when isProVersion is false.
     */
    private boolean showTimeCountForTodaysEvents = false;
    private boolean detectDuplicateEvents;
    /**
     * Day of year of the last reload; updateEvents compares it with the current day of year to
     * detect that a new day has started.
     */
    private int dayOfLastUpdate = Utility.getDayOfYear();
    /**
     * Current event list. Null until the first load; the deletion passes set single slots to null,
     * and createNewEventArray compacts the array afterwards.
     */
    private Event[] events = null;
    /**
     * Stored through setNextUpdateTimestampInMillis and returned as is; this class never computes
     * it.
     */
    private long nextUpdateInMillis = 0;
    /**
     * Reported through getEventsChanged. updateEvents clears it first; any reload, compaction or
     * successful cleanup sets it again.
     */
    private boolean eventsChanged = true;
    /**
     * Initially true; updateEvents clears it at the start of each call and sets it only after
     * reloading for a new day.
     */
    private boolean dayHasChanged = true;
    private RemoteViews widgetRemoteView = null;
    /**
     * True when a day was clicked while another day was already selected; combined with
     * nextMonthEvent and a non-null selection in monthCalendarIsSubsquentDayChangeEvent.
     */
    private boolean monthCalendarSubsequentDayChangeEvent = false;

    /**
     * Used by copy and the factory methods, which must set the context, widget id and settings map
     * through the setters before initSettings, because initSettings reads all three.
     */
    public WidgetInstanceSettings()
    {
    }

    public WidgetInstanceSettings(Context context, int appWidgetId)
    {
        // The map is loaded and its colors inverted before initSettings, so every color parsed
        // from it already reflects dark mode; the factories and copy do not call
        // invertColorsOfConfig.
        this.context = context;
        this.appWidgetId = appWidgetId;
        allWidgetSettings = SettingsManager.getInstance().loadAllWidgetSettings(context, appWidgetId);
        invertColorsOfConfig(allWidgetSettings);
        initSettings();
    }

    /**
     * Expiry of today's all-day events is pending only when the not-after option and all-day
     * events are both on, events are loaded and today's removal has not happened yet; any other
     * combination lets the expiry step be skipped.
     */
    private boolean canSkipExpiringTodaysAllDayEvents()
    {
        return !showAllDayEventsNotAfter || events == null || !showAllDayEvents || allDayEventsRemoved;
    }

    private boolean cleanupTodaysEvents()
    {
        // Navigation views and an unloaded list are never pruned, and an unarmed regular check
        // also ends the call without scanning.
        if (events == null || isNavigating())
            return false;
        if (!isRegularCheckToRemoveCompletedEventsRequired())
            return false;

        // Completed-event removal runs first, then the all-day expiry pass. Both null out slots in
        // the same array; the second pass passes over slots already nulled because instanceof is
        // false for null.
        UpdateEventsResult result = deleteCompletedEvents();

        int deletedEvents = result.getNumberOfDeletedEvents() + deleteTodaysAllDayExpiredEvents();
        if (deletedEvents > 0)
        {
            // If every event of today is gone and empty agenda days are shown, the whole widget is
            // redrawn through CalendarWidgetProvider.update instead of compacting here, and false
            // tells updateEvents that nothing changed locally.
            if (!result.isHasEventsToday() && showAgendaDaysWithoutEvents)
            {
                CalendarWidgetProvider.update(context, appWidgetId);
                return false;
            }

            // Otherwise the null slots are compacted away, cached RemoteViews of the leading
            // entries are cleared, and true is returned so updateEvents flags the change.
            createNewEventArray(deletedEvents);
            clearListItemCache();
            return true;
        }
        return false;
    }

    private void clearDaySelection()
    {
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;
    }

    /*
     * removes information cached in ListItems.
     */
    private void clearListItemCache()
    {
        // Skipped completely when completed events are shown. Otherwise the loop clears the cached
        // view of every leading caption or divider and of the first CalendarEvent, then stops;
        // later entries keep their cached views.
        if (showCompletedEvents) return;

        for (Event event : getEvents())
        {
            event.setRemoteView(null);

            if (event instanceof CalendarEvent) break;
        }
    }

    private void clearMonthSelection()
    {
        monthCalendarSelectedMonth = null;
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;
    }

    /**
     * Builds an instance for another widget id from the original's context and a HashMap copy of
     * its settings map, so later edits to either map stay separate. invertColorsOfConfig is not
     * called; the map is taken as the original holds it. The transparent text size is copied after
     * initSettings because initSettings recreates transparentText from the progress bar size.
     */
    public static WidgetInstanceSettings copy(WidgetInstanceSettings original, int appWidgetId)
    {
        WidgetInstanceSettings settings = new WidgetInstanceSettings();
        settings.setContext(original.getContext());
        settings.setAppWidgetId(appWidgetId);
        settings.setAllWidgetSettings(new HashMap<String, String>(original.getAllWidgetSettings()));
        settings.initSettings();
        settings.transparentText.setFontSize(original.transparentText.fontSize());
        return settings;
    }

    private void createNewEventArray(int deletedEvents)
    {
        setEventsChanged(true);
        // Returns without compacting when more deletions are reported than the array has slots;
        // eventsChanged has already been set by then.
        if (events.length - deletedEvents < 0) return;
        Event[] newEvents;
        // An empty array is first replaced by a single no-events placeholder, or by an empty array
        // when hideNoEventsHint is on; the loop below then walks that replacement.
        if (Utility.isEmpty(events))
        {
            setEvents(hideNoEventsHint ? new Event[0] : new Event[]{new NoEventsPlaceholderEvent(new Date())});
        }
        int i = 0;
        Event previousEvent = null;
        // Compaction traced on [caption Mon, null, caption Tue, event]: the null is dropped and
        // the Tue caption replaces the Mon caption because two captions would be adjacent, giving
        // [caption Tue, event]. A week divider likewise replaces a preceding divider or caption.
        // previousEvent only advances when an entry is appended, so after a replacement it still
        // refers to the replaced entry.
        List<Event> eventsList = new ArrayList<>();
        while (i < events.length)
        {
            if (events[i] != null)
            {
                Event event = events[i];
                if (((event instanceof DayCaptionEvent) && (previousEvent instanceof DayCaptionEvent)))
                {
                    eventsList.set(eventsList.size() - 1, event);
                }
                else if ((event instanceof WeekDividerEvent) &&
                        ((previousEvent instanceof WeekDividerEvent) || (previousEvent instanceof DayCaptionEvent)))
                {
                    eventsList.set(eventsList.size() - 1, event);
                }
                else
                {
                    eventsList.add(event);
                    previousEvent = event;
                }
            }
            i++;
        }
        newEvents = new Event[eventsList.size()];
        newEvents = eventsList.toArray(newEvents);
        // setEvents also recomputes the timeline end for today and re-arms the regular cleanup
        // check for the compacted list.
        setEvents(newEvents);
        this.events = newEvents;
    }

    private UpdateEventsResult deleteCompletedEvents()
    {
        boolean hasTimedEventsLeft = false;
        boolean hasEventsToday = false;
        int deletedEvents = 0;

        // Runs when completed events are hidden or kept only for a limited time; with completed
        // events shown and a duration of 0, nothing is removed and only the flags at the end are
        // updated.
        if (!showCompletedEvents || getShowCompletedEventsDuration() > 0)
        {
            // Duration in minutes as milliseconds, e.g. 30 minutes gives 1,800,000; with a
            // duration of 0 an event is removed as soon as it has ended.
            int completedDurationInMillis = (int) TimeUnit.MINUTES.toMillis(getShowCompletedEventsDuration());
            for (int i = 0; i < events.length; i++)
            {
                Event event = events[i];
                if (event instanceof CalendarEvent)
                {
                    EventHappen eventHappen = event.when();
                    // The scan stops at the first calendar event for tomorrow or later, so entries
                    // after it are never examined; captions, dividers and nulled slots are passed
                    // over.
                    if (eventHappen == EventHappen.Tomorrow || eventHappen == EventHappen.Later) break;

                    // Tasks of today are never removed here, but they still count as events of
                    // today for the result.
                    if (event instanceof TaskEvent)
                    {
                        hasEventsToday = true;
                        continue;
                    }

                    // An event ending 10:00:45 is treated as ending 10:00:00. With a 30-minute
                    // duration it is removed once the clock is within one second of 10:30:00,
                    // because 1000 ms are added to the current time in the comparison.
                    Date end = Utility.clearSeconds(event.getEnd());
                    if (end.getTime() + completedDurationInMillis <= new Date().getTime() + 1000)
                    {
                        events[i] = null;
                        deletedEvents++;
                    }
                    else
                    {
                        // Each kept event marks today as non-empty; hasTimedEventsLeft takes the
                        // value of the last kept event in list order.
                        hasTimedEventsLeft = !event.isAllDay();
                        hasEventsToday = true;
                    }
                }
            }
        }

        // The regular check stays armed while a timed event of today remains or the all-day expiry
        // has not yet run; otherwise later cleanup calls return at once until setEvents re-arms
        // it.
        setRegularCheckToRemoveCompletedEventsRequired(hasTimedEventsLeft || !canSkipExpiringTodaysAllDayEvents());

        return new UpdateEventsResult(deletedEvents, hasEventsToday);
    }

    private int deleteTodaysAllDayExpiredEvents()
    {
        // Nothing happens until the expiry time is at most five seconds ahead of now; with an
        // expiry of 10:00:00 the pass first runs at 09:59:55 or later.
        if (canSkipExpiringTodaysAllDayEvents()) return 0;
        if (showAllDayEventsNotAfterTimeInMillis > new Date().getTime() + 5 * 1000) return 0;

        int deletedEvents = 0;
        Date today = new Date();

        // Marked before scanning, so the pass runs once per day even when it finds nothing to
        // remove; updateEvents resets the flag on a new day.
        allDayEventsRemoved = true;
        for (int i = 0; i < events.length; i++)
        {
            Event event = events[i];
            // Tasks are skipped and PromotionEvent entries survive; only today's all-day calendar
            // events are nulled, and the scan stops at the first calendar event that is not on
            // today.
            if (event instanceof TaskEvent) continue;

            if (event instanceof CalendarEvent)
            {
                if (Utility.eventIsToday(event, today))
                {
                    if (event.isAllDay() && !(event instanceof PromotionEvent))
                    {
                        events[i] = null;
                        deletedEvents++;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        return deletedEvents;
    }

    /**
     * Parses backup text through BackupManagerImpl into the settings map. Context and id are set
     * first because initSettings reads both, and no dark-mode color inversion is applied on this
     * path.
     */
    public static WidgetInstanceSettings fromBackup(Context context, int appWidgetId, String content)
    {
        WidgetInstanceSettings settings = new WidgetInstanceSettings();
        settings.setContext(context);
        settings.setAppWidgetId(appWidgetId);
        BackupManagerImpl backupManager = new BackupManagerImpl(context, SettingsManager.getInstance());
        Map<String, String> data = backupManager.readBackupProperties(content);
        settings.setAllWidgetSettings(data);
        settings.initSettings();
        return settings;
    }

    /**
     * Reads an XML properties stream with Properties.loadFromXML and converts it to the settings
     * map; read errors and malformed XML arrive as IOException and propagate to the caller without
     * a partially built instance.
     */
    public static WidgetInstanceSettings fromProperties(Context context, int appWidgetId, InputStream inputStream) throws IOException
    {
        WidgetInstanceSettings settings = new WidgetInstanceSettings();
        settings.setContext(context);
        settings.setAppWidgetId(appWidgetId);
        Properties properties = new Properties();
        properties.loadFromXML(inputStream);
        BackupManagerImpl backupManager = new BackupManagerImpl(context, SettingsManager.getInstance());
        Map<String, String> data = backupManager.toMap(properties);
        settings.setAllWidgetSettings(data);
        settings.initSettings();
        return settings;
    }

    /**
     * Same as the stream variant but starts from Properties already in memory, so it declares no
     * IOException.
     */
    public static WidgetInstanceSettings fromProperties(Context context, int appWidgetId, Properties properties)
    {
        WidgetInstanceSettings settings = new WidgetInstanceSettings();
        settings.setContext(context);
        settings.setAppWidgetId(appWidgetId);
        BackupManagerImpl backupManager = new BackupManagerImpl(context, SettingsManager.getInstance());
        Map<String, String> data = backupManager.toMap(properties);
        settings.setAllWidgetSettings(data);
        settings.initSettings();
        return settings;
    }

    /**
     * Loads a theme file by name from the app assets through BackupManagerImpl.readFileFromAssets
     * and initialises the instance from it.
     */
    public static WidgetInstanceSettings fromTheme(Context context, int appWidgetId, String fileName)
    {
        WidgetInstanceSettings settings = new WidgetInstanceSettings();
        settings.setContext(context);
        settings.setAppWidgetId(appWidgetId);
        BackupManagerImpl backupManager = new BackupManagerImpl(context, SettingsManager.getInstance());
        Map<String, String> data = backupManager.readFileFromAssets(fileName);
        settings.setAllWidgetSettings(data);
        settings.initSettings();
        return settings;
    }

    /**
     * While navigating, completed events get no extra lifetime, so both the deletion pass and
     * getStartDateInMillis see 0 then.
     */
    private int getShowCompletedEventsDuration()
    {
        return isNavigating() ? 0 : showCompletedEventsDuration;
    }

    /**
     * Zero means no timed event of today is still running or upcoming, which reads as inactive;
     * otherwise the timeline counts as active until that end time passes.
     */
    private boolean hasActiveEventsInTimeline()
    {
        return timeInMillisOfLastEventOfToday == 0 ? false : timeInMillisOfLastEventOfToday >= new Date().getTime();
    }

    private void initPadding()
    {
        // Operator precedence makes this (item backgrounds on and widget background hidden) or the
        // notification widget.
        boolean hideWidgetBackground = listitemBackgroundEnabled && listitemHideWidgetBackground || isNotificationWidget();
        int padding = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        int notification_padding = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding_notification));
        // notification_padding keeps its dimension value only when
        // widgetNotificationNoLeftRightPadding is true; otherwise every notification container
        // gets 0 at the sides.
        if (!widgetNotificationNoLeftRightPadding)
        {
            notification_padding = 0;
        }
        rootPadding = new Padding(padding, 0, padding, 0);
        listPadding = new Padding(padding, 0, padding, 0);
        toolbarPadding = new Padding(padding, 0, padding, 0);
        monthContainerPadding = new Padding(padding, 0, padding, 0);

        // With the widget background hidden, the root loses all padding, the list loses its sides
        // and the toolbar its right side, while the toolbar keeps its initial left padding.
        if (hideWidgetBackground)
        {
            rootPadding = new Padding(0, 0, 0, 0);
            listPadding.setLeftRightPadding(0);
            toolbarPadding.setRight(0);
            if (listitemHideWidgetBackground && !monthCalendarShow)
            {
                // Half the border radius is added with integer division, so a radius of 15 adds 7
                // pixels; a three-column header then sets the left padding back to 0.
                toolbarPadding.setLeft(toolbarPadding.getLeft() + listitemBorderRadius / 2);
                if (headerWithIcon)
                {
                    toolbarPadding.setLeft(0);
                }
                if (isCalendarColorDotVisible())
                {
                    defaultTitleSettings.fontSize().intValue();
                }
            }
        }
        else
        {
            // With the widget background visible only the root keeps the side padding; list,
            // toolbar and month container are zeroed.
            listPadding = new Padding(0, 0, 0, 0);
            toolbarPadding = new Padding(0, 0, 0, 0);
            monthContainerPadding = new Padding(0, 0, 0, 0);
        }
        // In the notification widget every container uses notification_padding at the sides, the
        // root only when its background is visible, and the root gains two dp at the top and
        // bottom.
        if (isNotificationWidget())
        {
            listPadding.setLeftRightPadding(notification_padding);
            toolbarPadding.setLeftRightPadding(notification_padding);
            monthContainerPadding.setLeftRightPadding(notification_padding);
            if (!hideWidgetBackground)
            {
                rootPadding.setLeftRightPadding(notification_padding);
            }
            rootPadding.setTop(rootPadding.getTop() + twoDP);
            rootPadding.setBottom(rootPadding.getBottom() + twoDP);
        }

        // Simple display mode replaces the toolbar padding entirely with 6 dp left and 8 dp right,
        // after every other case has run.
        if (isSimpleDisplayMode())
        {
            toolbarPadding = new Padding(Utility.dpToPx(context, 6), 0, Utility.dpToPx(context, 8), 0);
        }
    }

    private void invertColorsOfConfig(Map<String, String> settings)
    {
        // Only acts in dark mode; it also sets isProVersion as a side effect before initSettings
        // sets it again.
        if (!Utility.isDarkMode(context)) return;
        isProVersion = Utility.isProVersion(context, appWidgetId);
        // AdaptToDarkMode defaults to true only for the notification widget id on API level 29 or
        // higher; other widgets must enable it. The option is read from allWidgetSettings while
        // the loop edits the passed map, and the constructor passes the same map for both.
        Boolean defaultState = getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && Build.VERSION.SDK_INT >= 29;
        Boolean adaptToDarkMode = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AdaptToDarkMode, defaultState.toString()));

        if (isProVersion && adaptToDarkMode)
        {
            for (Map.Entry<String, String> entry : settings.entrySet())
            {
                // Every key containing "color" in any case is inverted in place, except keys
                // containing the BadgeNow identifier. Values that do not parse as an int stay as
                // they are, because the exception is swallowed.
                if (entry.getKey().toLowerCase().contains("color"))
                {
                    if (entry.getKey().contains(GeneralLayoutElements.BadgeNow.getIdentifier()) || entry.getKey().contains(GeneralLayoutElements.BadgeNow.getIdentifier()))
                        continue;
                    try
                    {
                        int color = Integer.parseInt(entry.getValue());
                        entry.setValue(String.valueOf(Utility.invertColor(color)));
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    private boolean isRegularCheckToRemoveCompletedEventsRequired()
    {
        return regularCheckToRemoveCompletedEventsRequired;
    }

    private void loadEvents()
    {
        // The notification widget with notification display off loads nothing, so events stay null
        // and getEvents returns null for it.
        if ((appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) && !showWidgetAsNotification) return;

        // Widgets without isProVersion pass the result of Utility.isTestPhaseExpired to
        // CalendarAccessor as useStaticEventList; pro widgets always pass false.
        if (Utility.isProVersion(context, appWidgetId))
        {
            loadEvents(false);
        }
        else
        {
            loadEvents(Utility.isTestPhaseExpired(context));
        }
    }

    private void loadEvents(boolean useStaticEventList)
    {
        // Flags a change on every load, even when the fetched list equals the previous one.
        setEventsChanged(true);

        if (hasSelectedDay())
        {
            // A selected day with week navigation uses the CalendarSettingsOtherWeek query and
            // takes its result without filtering.
            if (isWeekNavigation)
            {
                CalendarSettingsOtherWeek calendarSettingsGeneral = new CalendarSettingsOtherWeek(context, appWidgetId);
                Event[] events = new CalendarAccessor(context).getEvents(calendarSettingsGeneral, useStaticEventList);
                this.setEvents(events);
            }
            else
            {
                // A single selected day queries with splitting of multi-day events forced on, then
                // keeps only events that begin on the selected day. If nothing survives and the
                // query returned just a NoEventsPlaceholderEvent, that placeholder is kept so the
                // empty state still shows.
                CalendarSettings calendarSettingsGeneral = new CalendarSettingsDaySelected(context, appWidgetId);
                calendarSettingsGeneral.setSplitMultiDayEvents(true);
                Event[] eventsOther = new CalendarAccessor(context).getEvents(calendarSettingsGeneral, useStaticEventList);
                List<Event> events = new ArrayList<>();
                for (Event event : eventsOther)
                {
                    if (Utility.datesAreOnSameDay(event.getBegin(), this.monthCalendarSelectedDay)) events.add(event);
                }
                if (events.size() == 0 && eventsOther.length == 1 && eventsOther[0] instanceof NoEventsPlaceholderEvent)
                {
                    events.add(eventsOther[0]);
                }
                this.setEvents(events.toArray(new Event[events.size()]));
            }
        }
        else
        {
            CalendarSettings calendarSettingsGeneral;

            // Without a selected day, the current-week query is used only outside navigation with
            // the CURRENT_WEEK timeframe; a browsed month always uses CalendarSettingsGeneral.
            if (!isNavigating() && relevantTimeframeInDays == CalendarSettings.RelevantTimeframe.CURRENT_WEEK.getValue())
            {
                calendarSettingsGeneral = new CalendarSettingsCurrentWeek(context, appWidgetId);
            }
            else
            {
                calendarSettingsGeneral = new CalendarSettingsGeneral(context, appWidgetId);
            }
            Event[] events = new CalendarAccessor(context).getEvents(calendarSettingsGeneral, useStaticEventList);
            this.setEvents(events);
        }
    }

    private boolean setEventsChanged(boolean eventsChanged)
    {
        this.eventsChanged = eventsChanged;
        return eventsChanged;
    }

    private void setExpireDateForAllDayEvents()
    {
        // The stored value is milliseconds after midnight, and -1 (unset) means 10:00. For
        // 37,800,000 ms hours is 10 and minutes is 30, so the result is today at 10:30:00.000 in
        // the default time zone.
        long defaultOfTenoClockInMillis = TimeUnit.HOURS.toMillis(10);
        long timeInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, "-1"));
        if (timeInMillis == -1) timeInMillis = defaultOfTenoClockInMillis;

        int hours = (int) TimeUnit.MILLISECONDS.toHours(timeInMillis);
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeInMillis - TimeUnit.HOURS.toMillis(hours));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        showAllDayEventsNotAfterTimeInMillis = calendar.getTimeInMillis();
    }

    private void setRegularCheckToRemoveCompletedEventsRequired(boolean regularCheckToRemoveCompletedEventsRequired)
    {
        this.regularCheckToRemoveCompletedEventsRequired = regularCheckToRemoveCompletedEventsRequired;
    }

    /**
     * Checks if there are events of today. If so the timeInMillisOfLastEventOfToday will be updated
     */
    private void setupTimeOfLastEventOfToday()
    {
        // Walks the leading calendar events of today and remembers the last one in list order that
        // is timed, not a task and ends at or after now; the walk stops at the first calendar
        // event not on today. Its end with seconds cleared becomes the value, and 0 remains when
        // no event qualifies. List order decides, so an earlier-listed event with a later end does
        // not win.
        setTimelineHiddenForToday(false);
        timeInMillisOfLastEventOfToday = 0;

        if (events == null) return;

        Event event = null;
        Date today = new Date();

        for (Event e : events)
        {
            if (e instanceof CalendarEvent)
            {
                if (Utility.eventIsToday(e, today))
                {
                    if (!e.isAllDay() && !(e instanceof TaskEvent) && e.getEnd().getTime() >= today.getTime())
                    {
                        event = e;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        if (event != null) timeInMillisOfLastEventOfToday = Utility.clearSeconds(event.getEnd()).getTime();
    }

    /**
     * "show_placeholder_icon_if_no_profile_picture" satisfies both this check and
     * showProfilePicture, while "show_placeholder_icon" satisfies this one and
     * onlyDefaultIconAsProfilePicture.
     */
    public boolean canShowDefaultIconAsProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon") ||
                contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    public void evCalendarDayClicked(Date date)
    {
        // A click while a day is already selected counts as a subsequent change and remembers the
        // old day; a first click leaves the previous day as it was.
        if (monthCalendarSelectedDay != null)
        {
            monthCalendarSubsequentDayChangeEvent = true;
            monthCalendarPreviousSelectedDay = monthCalendarSelectedDay;
        }
        else
        {
            monthCalendarSubsequentDayChangeEvent = false;
        }
        setIsNextMonthEvent(true);

        // Selecting a day also makes its month the shown month, so isMonthCalendarInTodaysMonth
        // turns false and isNavigating true.
        monthCalendarSelectedDay = date;
        monthCalendarSelectedMonth = date;
        if (isNavigatingInWeek())
        {
            // For values 1 to 7 the formula yields the preceding day cyclically: 2 gives (2+5)%7+1
            // = 1 and 1 gives 7. That day is passed to Utility.getLastDayOfWeek as the week's end,
            // the end time is moved to the last moment of that day, and the start is six days
            // earlier at midnight.
            int firstDayOfWeekTemp = (firstDayOfWeek + 5) % 7 + 1;
            lastDayOfWeekNavigation = Utility.getLastDayOfWeek(getSelectedDay(), firstDayOfWeekTemp, false);
            lastDayOfWeekNavigation = Utility.getDateWithLastPossibleTime(lastDayOfWeekNavigation);
            firstDayOfWeekNavigation = new Date(lastDayOfWeekNavigation.getTime() - TimeUnit.DAYS.toMillis(6));
            firstDayOfWeekNavigation = Utility.getDateWithNoTimeElapsed(firstDayOfWeekNavigation);
        }
    }

    /**
     * Steps one month forward from the shown month, or from now when none is selected, with
     * Calendar.add, which clamps the day: 31 January becomes the last day of February. Any day
     * selection is dropped.
     */
    public void evNextMonthInMonthCalendar()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getMonthCalendarsCurrentMonth());
        calendar.add(Calendar.MONTH, 1);
        this.monthCalendarSelectedMonth = calendar.getTime();
        clearDaySelection();
        setIsNextMonthEvent(true);
    }

    /**
     * Same as the forward step in the other direction; 31 March becomes the last day of February.
     */
    public void evPreviousMonthInMonthCalendar()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getMonthCalendarsCurrentMonth());
        calendar.add(Calendar.MONTH, -1);
        this.monthCalendarSelectedMonth = calendar.getTime();
        clearDaySelection();
        setIsNextMonthEvent(true);
    }

    public void evReturnToTodaysMonth()
    {
        // With the month calendar shown, month navigation off, or in the notification widget, day
        // and week selection are cleared here, so the check below finds no day and the same call
        // also returns to today's month.
        if (monthCalendarShow || !navigationEnableMonthNavigation || isNotificationWidget())
        {
            monthCalendarSelectedDay = null;
            firstDayOfWeekNavigation = null;
            lastDayOfWeekNavigation = null;
            monthCalendarPreviousSelectedDay = null;
        }
        // Otherwise a selected day is cleared first and the call returns while staying in the
        // selected month; only a second call clears the month and flags the change.
        if (this.monthCalendarSelectedDay != null)
        {
            monthCalendarSelectedDay = null;
            monthCalendarPreviousSelectedDay = null;
            return;
        }
        this.monthCalendarSelectedMonth = null;
        setIsNextMonthEvent(true);
    }

    public Map<String, String> getAllWidgetSettings()
    {
        return allWidgetSettings;
    }

    public int getAppWidgetId()
    {
        return appWidgetId;
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Checks run in order with later ones winning: 1.5 dp, then the item background spacing
     * constant, then 1 dp in single-line layout regardless of backgrounds.
     */
    public int getDefaultSpaceBetweenListitems()
    {
        int result = Utility.dpToPx(context, 1.5f);
        if (listitemBackgroundEnabled)
        {
            result = Utility.dpToPx(context, Constants.LISTITEM_BACKGROUND_SPACING_IN_DP);
        }
        if (useSinglelineLayout)
        {
            result = Utility.dpToPx(context, 1.0f);
        }
        return result;
    }

    public Event[] getEvents()
    {
        // Loads on first access; can still return null when loadEvents skips the disabled
        // notification widget.
        if (events == null)
        {
            loadEvents();
        }
        return events;
    }

    public boolean getEventsChanged()
    {
        return eventsChanged;
    }

    public Date getFirstDayOfWeekNavigation()
    {
        return firstDayOfWeekNavigation;
    }

    public SettingsManager.LayoutElementSettings getHeaderFirstRow()
    {
        return headerFirstRow;
    }

    public SettingsManager.LayoutElementSettings getHeaderMonthCalendar()
    {
        return headerMonthCalendar;
    }

    public SettingsManager.LayoutElementSettings getHeaderSecondRow()
    {
        return headerSecondRow;
    }

    public Float getHeaderSize()
    {
        return headerSize;
    }

    public Date getLastDayOfWeekNavigation()
    {
        return lastDayOfWeekNavigation;
    }

    public int getListItemBackgroundElement()
    {
        return listitemBackgroundElement;
    }

    public int getMaxNumberOfEvents()
    {
        // Navigation views are not limited by the configured count.
        return isNavigating() ? 9999 : maxNumberOfEvents;
    }

    public Date getMonthCalendarPreviousSelectedDay()
    {
        return monthCalendarPreviousSelectedDay;
    }

    public Date getMonthCalendarsCurrentMonth()
    {
        // Returns a new Date holding the current instant when no month is selected, not a
        // first-of-month date.
        return this.monthCalendarSelectedMonth == null ? new Date() : this.monthCalendarSelectedMonth;
    }

    public long getNextUpdateTimestampInMillis()
    {
        return nextUpdateInMillis;
    }

    public int getPaddingWrapperElement()
    {
        return paddingWrapperElement;
    }

    public Date getSelectedDay()
    {
        return this.monthCalendarSelectedDay;
    }

    public int getSpaceBetweenListitems()
    {
        return spaceBetweenListitems;
    }

    public Long getStartDateInMillis()
    {
        return getStartDateInMillis(false);
    }

    public Long getStartDateInMillis(boolean isShowAllDayEventsNotAfter)
    {
        Long startDateInMillis;
        // In today's month with no day selected the widget is not navigating, so the
        // completed-event options below use their configured values.
        if (isMonthCalendarInTodaysMonth())
        {
            if (isShowCompletedEvents())
            {
                // Completed events with a duration start at the later of now minus the duration
                // and today's midnight: at 15:00 with 60 minutes that is 14:00, while at 00:20 the
                // previous day's 23:20 loses to 00:00. Without a duration the whole of today is
                // included, and with completed events hidden the range starts now.
                long durationInMillis = getShowCompletedEventsDuration();
                if (durationInMillis > 0)
                {
                    durationInMillis = TimeUnit.MINUTES.toMillis(getShowCompletedEventsDuration());
                    long endDateInMillis = new Date().getTime() - durationInMillis;
                    startDateInMillis = Math.max(endDateInMillis, Utility.getDateWithNoTimeElapsed(new Date()).getTime());
                }
                else
                {
                    startDateInMillis = Utility.getDateWithNoTimeElapsed(new Date()).getTime();
                }
            }
            else
            {
                startDateInMillis = new Date().getTime();
            }

        }
        else
        {
            // While browsing, the range starts at midnight on the first day of the shown month; a
            // selected day also sets the shown month, so that day's month is used.
            Calendar cal = Calendar.getInstance();
            cal.setTime(getMonthCalendarsCurrentMonth());
            cal.set(Calendar.DAY_OF_MONTH, 1);
            startDateInMillis = Utility.getDateWithNoTimeElapsed(cal.getTime()).getTime();
        }

        return startDateInMillis;
    }

    public int getTodayDateColor()
    {
        return todayDateColor;
    }

    public SettingsManager.LayoutElementSettings getTodayDateIcon()
    {
        return todayDateIcon;
    }

    public RemoteViews getWidgetRemoteView()
    {
        return widgetRemoteView;
    }

    /**
     * Looks only at the leading calendar events of today, all-day events and tasks included: true
     * at the first one ending at or after now, false at the first calendar event not on today,
     * when none exist, or before events are loaded.
     */
    public boolean hasActiveEventsForToday()
    {
        if (events == null) return false;

        Date today = new Date();
        for (Event event : events)
        {
            if (event instanceof CalendarEvent)
            {
                if (Utility.eventIsToday(event, today))
                {
                    if (event.getEnd().getTime() >= today.getTime()) return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean hasDayChanged()
    {
        return dayHasChanged;
    }

    /**
     * Any timed calendar event among today's leading events makes the list need periodic updates;
     * days with only all-day events, an empty list or an unloaded list give false.
     */
    public boolean hasEventsThatNeedUpdate()
    {
        if (events == null) return false;
        if (events.length == 0) return false;

        Date today = new Date();
        for (Event event : events)
        {
            if (event instanceof CalendarEvent)
            {
                if (Utility.eventIsToday(event, today))
                {
                    if (!event.isAllDay()) return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean hasSelectedDay()
    {
        return this.monthCalendarSelectedDay != null;
    }

    /**
     * True when item backgrounds are on but not divided, so neighbouring items share one joined
     * background.
     */
    public boolean hasShapedBackgroundDays()
    {
        return this.listitemBackgroundEnabled && !this.listitemsDivide;
    }

    /**
     * Simple mode and a visible widget background always give false. After that an enabled
     * timeline decides alone by its background transparency, before list divide, event-only
     * background, invisible header and base panel transparency are consulted in that order.
     */
    public boolean headerAndTimelineShareSameBackground()
    {
        if (isSimpleDisplayMode()) return false;
        if (!listitemHideWidgetBackground) return false;

        if (timelineEnabled && !Utility.isTransparent(timeline.backgroundColor())) return true;
        if (timelineEnabled && Utility.isTransparent(timeline.backgroundColor())) return false;
        if (listitemsDivide) return false;
        if (listitemBackgroundEventOnly) return false;
        if (invisibleHeader) return false;
        if (Utility.isTransparent(basePanel.backgroundColor())) return false;

        return true;
    }

    /**
     * A date range is hidden only in multi-line agenda mode with the range option on and multi-day
     * events not split.
     */
    public boolean hideDateRange()
    {
        return agendaDayShowRangeOfEvent && (!splitMultiDayEvents) && isAgendaDisplayMode() && !isAgendaSinglelineDisplayMode();
    }

    public void initSettings()
    {
        // Read first because the event filter and the reset block at the end depend on it.
        isProVersion = Utility.isProVersion(context, appWidgetId);

        // Read from the shared general settings, not this widget's map; 0 (unset) is replaced by
        // the current time.
        appFirstOpenedDateInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));
        if (appFirstOpenedDateInMillis == 0) appFirstOpenedDateInMillis = new Date().getTime();

        eventFilterEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterEnabled, "false"));
        // Each keyword text is lowercased as a whole and split on line breaks into one Contains or
        // ExactMatch filter per line. The navigation and month-calendar filter options are only
        // read when filtering is on and isProVersion is true.
        if (eventFilterEnabled && isProVersion)
        {
            for (String keyword : Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterContains, "").toLowerCase(), "", "\n"))
            {
                eventFilter.add(new EventFilter(keyword, EventFilter.FilterType.Contains));
            }

            for (String keyword : Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterExactMatch, "").toLowerCase(), "", "\n"))
            {
                eventFilter.add(new EventFilter(keyword, EventFilter.FilterType.ExactMatch));
            }

            eventFilterDisableWhileNavigating = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterDisableWhileNavigating, "true"));
            eventFilterKeepInMonthCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterKeepInMonthCalendar, "false"));
        }
        hideAllDayText = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideAllDayText, "false"));
        headerAbbreviateMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateMonth, "false"));
        headerAbbreviateWeekday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateWeekday, "false"));
        showAllDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEvents, "true"));
        showOnlyNextOccurrence = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RepeatingEventsShowOnlyNextOccurrence, "false"));
        // The expiry option only counts when all-day events are shown at all.
        showAllDayEventsNotAfter = showAllDayEvents && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfter, "false"));
        // The raw time-of-day value is replaced right away by setExpireDateForAllDayEvents with
        // today's absolute timestamp.
        showAllDayEventsNotAfterTimeInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(TimeUnit.HOURS.toMillis(10))));
        setExpireDateForAllDayEvents();

        hasTaskSubscription = Utility.hasTaskAccess(context);

        Resources res = context.getResources();
        // Dimension resources are pixel values; rounding gives the integer sizes that later steps
        // add to paddings.
        oneDP = Math.round(res.getDimension(R.dimen.general_one_dp));
        twoDP = Math.round(res.getDimension(R.dimen.general_two_dp));
        threeDP = Math.round(res.getDimension(R.dimen.general_three_dp));
        fourDP = Math.round(res.getDimension(R.dimen.general_four_dp));
        fiveDP = Math.round(res.getDimension(R.dimen.general_five_dp));

        scaling = Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.Scaling, "1.0"));
        paddingWhenBordered = Math.round(res.getDimension(R.dimen.widget_padding_when_border));
        showWeeks = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());

        listitemBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
        // The event-only item background is kept only in plain agenda modes; inline agenda modes
        // turn it off. The final flag then picks the alternate view ids item_background2 and
        // padding_wrapper2.
        listitemBackgroundEventOnly = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemEventOnly, Constants.LISTITEM_EVENT_ONLY));
        boolean threatInlineAgendaAsAgenda = isAgendaDisplayMode() && !isInlineAgendaDisplayMode() && !isInlineAgendaSingleLineDisplayMode();
        if (listitemBackgroundEventOnly && threatInlineAgendaAsAgenda)
        {
            listitemBackgroundEventOnly = true;
        }
        else
        {
            listitemBackgroundEventOnly = false;
        }
        listitemBackgroundElement = listitemBackgroundEventOnly ? R.id.item_background2 : R.id.item_background;
        paddingWrapperElement = listitemBackgroundEventOnly ? R.id.padding_wrapper2 : R.id.padding_wrapper;

        // Divided items need item backgrounds, and extra space between items needs division, so
        // listitemsIncreaseSpaceBetweenListitems implies listitemsDivide, which implies
        // listitemBackgroundEnabled.
        listitemsDivide = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemDivide, Constants.LISTITEM_DIVIDE));
        listitemsIncreaseSpaceBetweenListitems = listitemsDivide && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemIncreaseSpaceBetweenListitems, Constants.LISTITEM_INCREASE_SPACE_BETWEEN_LISTITEMS));

        // Single-line layout and right-aligned details are recognised by markers inside the
        // showWeeks string, and right-aligned details require single-line layout.
        this.useSinglelineLayout = this.showWeeks.contains(Constants.SINGLE_LINE_SUFFIX);

        detailsRightAligned = useSinglelineLayout && showWeeks.contains(Constants.DETAILS_RIGHT_ALIGN_KEY);

        singleLineModeShowEndTime = useSinglelineLayout && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SingleLineModeShowEndDate, String.valueOf(Constants.SINGLE_LINE_MODE_SHOW_END_TIME)));

        agendaDayIncreasePadding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayIncreasePadding, Constants.AGENDA_DAYS_INCREASE_PADDING));
        agendaDayAlignToLeft = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayAlignLeft, Constants.AGENDA_DAYS_ALIGN_TO_LEFT));
        // Agenda day paddings start from the dimension values; the right side is halved with
        // event-only backgrounds, replaced by the widget side padding when left-aligned without
        // item backgrounds, and enlarged by the additional dimension when increased padding is on.
        agendaDayPaddingBottom = 0;
        agendaDayPaddingTop = 0;
        agendaDayPaddingLeft = Math.round(res.getDimension(R.dimen.agenda_day_padding_left));
        agendaDayPaddingRight = Math.round(res.getDimension(R.dimen.agenda_day_padding_right));
        agendaDayUseBigDayNumberStyle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayStyle, "false"));

        if (listitemBackgroundEnabled && listitemBackgroundEventOnly)
        {
            agendaDayPaddingRight /= 2;
        }
        // Inline agenda modes cannot align captions left and always use the left icon variant.
        if (this.isInlineAgendaDisplayMode())
        {
            agendaDayAlignToLeft = false;
        }
        agendaDayIconId = agendaDayAlignToLeft ? R.drawable.ic_calendar_icon_left : R.drawable.ic_calendar_icon;
        if (isInlineAgendaDisplayMode())
        {
            agendaDayIconId = R.drawable.ic_calendar_icon_left;
        }

        if (!listitemBackgroundEnabled && agendaDayAlignToLeft)
        {
            agendaDayPaddingRight = Math.round(res.getDimension(R.dimen.widget_left_right_padding));
        }
        if (agendaDayIncreasePadding)
        {
            agendaDayPaddingRight += Math.round(res.getDimension(R.dimen.agenda_day_padding_right_additional));
        }
        if (agendaDayAlignToLeft && !this.isInlineAgendaDisplayMode())
        {
            // Left alignment outside inline agenda swaps the two sides: left 8 and right 16 become
            // left 16 and right 8.
            int left = agendaDayPaddingLeft;
            agendaDayPaddingLeft = agendaDayPaddingRight;
            agendaDayPaddingRight = left;
        }

        // The big day number style removes the left caption padding and gives the header icon
        // three times fourDP of padding.
        if (isAgendaDayUseBigDayNumberStyle())
        {
            agendaDayPaddingLeft = 0;
            headerIconPadding = fourDP * 3;
        }

        this.tasksEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
        // Tasks need task access and at least one resolved account, except in preview widgets,
        // where both checks are skipped.
        if (!hasTaskSubscription && !Utility.isPreviewWidget(appWidgetId)) this.tasksEnabled = false;
        this.tasksAccounts = Utility.resolveAccountNames(context, Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksAccounts, "-1"), "-1"));
        if (tasksAccounts.isEmpty() && !Utility.isPreviewWidget(appWidgetId)) this.tasksEnabled = false;

        // Task details are only loaded when tasks are on; otherwise tasksLists keeps its empty
        // default and taskAppPackage stays unset. The sync button below also requires tasks.
        if (this.tasksEnabled)
        {
            if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherApp, "false")))
            {
                this.taskAppPackage = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherAppAppPackage, "com.google.android.apps.tasks");
            }
            this.tasksSyncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL)));
            this.tasksLists = Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksLists, "-1"), "-1");
            this.tasksSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
            tasksShowOnlyTasksWithDueDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOnlyWithDueDate, "false"));
        }
        this.tasksSyncButton = this.tasksEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSyncButtonShow, "false"));

        this.contactEventsEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsEnabled, String.valueOf(Constants.CONTACT_EVENTS_ENABLED)));
        this.contactEventsSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
        this.contactEventsShowProfilePicture = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsProfilePictures, String.valueOf(Constants.CONTACT_EVENTS_PROFILE_PICTURE));

        this.listitemBackgroundColorTodayUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundTodayUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));
        this.listitemBackgroundColorUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_USE_SOURCE_CALENDAR_COLOR));
        this.listitemBackgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColor, Constants.LISTITEM_BACKGROUND_COLOR));
        this.listitemBackgroundColorAgendaDay = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorAgendaDay, Constants.LISTITEM_BACKGROUND_COLOR_AGENDA_DAY));
        this.listitemBackgroundColorToday = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorToday, Constants.LISTITEM_BACKGROUND_COLOR_TODAY));


        // The current-event background either has its own color and source-color flag, whose
        // stored defaults are today's values, or copies today's values directly.
        this.listitemBackgroundColorCurrentUseTodaysSettings = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrentUseTodaySettings, Constants.LISTITEM_BACKGROUND_COLOR_CURRENT_USE_TODAY_SETTINGS));
        if (!listitemBackgroundColorCurrentUseTodaysSettings)
        {
            this.listitemBackgroundColorCurrent = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrent, String.valueOf(listitemBackgroundColorToday)));
            this.listitemBackgroundColorCurrentUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundCurrentUseSourceCalendarColor, String.valueOf(listitemBackgroundColorTodayUseSourceCalendarColor)));
        }
        else
        {
            this.listitemBackgroundColorCurrent = listitemBackgroundColorToday;
            this.listitemBackgroundColorCurrentUseSourceCalendarColor = listitemBackgroundColorTodayUseSourceCalendarColor;
        }

        this.listitemHideWidgetBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHideWidgetBackround, Constants.LISTITEM_HIDE_WIDGET_BACKGROUND));
        // Heights and radius are multiplied by scaling and rounded. The inline agenda day height
        // defaults to the already scaled listitemHeight and is scaled again: scaling 1.5 with a
        // stored height of 40 gives listitemHeight 60 and a default day height of 90.
        listitemHeight = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHeight, Constants.LISTITEM_HEIGHT)));
        listitemInlineAgendaDayHeight = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundHeight, String.valueOf(listitemHeight))));
        listitemBorderRadius = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBorderRadius, Constants.LISTITEM_BORDER_RADIUS)));
        increaseSpaceBetweenDifferentAgendaDays = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true")) && !isSimpleDisplayMode();

        // Space between agenda days defaults to 15 dp in inline agenda and 10 dp otherwise, is
        // converted to pixels and scaled: at density 2 and scaling 1.2, 10 dp gives 20 px and then
        // 24.
        String defaultSpace = isInlineAgendaDisplayMode() ? "15" : "10";
        spaceBetweenDifferentAgendaDays = Math.round(scaling * Utility.dpToPx(context, Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.IncreaseSpaceBetweenDifferentAgendaDaysSpace, defaultSpace))));
        spaceBetweenListitems = getDefaultSpaceBetweenListitems();

        // Joined item backgrounds touch with 0 spacing; divided ones with increased space get two
        // dp more between items and between agenda days.
        if (!listitemsDivide && listitemBackgroundEnabled)
        {
            spaceBetweenListitems = 0;
        }

        if (listitemBackgroundEnabled && listitemsDivide && listitemsIncreaseSpaceBetweenListitems)
        {
            spaceBetweenListitems += twoDP;
            spaceBetweenDifferentAgendaDays += twoDP;
        }

        showCalendarColorType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCalendarColor, "off");

        // Older boolean values map onto the string styles: "true" becomes "line_round_borders" and
        // "false" becomes "off".
        if (showCalendarColorType.equals("true"))
        {
            showCalendarColorType = "line_round_borders";
        }
        else if (showCalendarColorType.equals("false"))
        {
            showCalendarColorType = "off";
        }

        showCalendarColor = !showCalendarColorType.equals("off");

        if (showCalendarColorType.contains("round_borders"))
        {
            showCalendarColorUseRoundEdges = true;
        }
        showCalendarColorBigIndicator = showCalendarColorType.contains("_big");

        this.widget_padding_left_right = Math.round(res.getDimension(R.dimen.widget_left_right_padding));
        this.widget_padding_right = Math.round(res.getDimension(R.dimen.widget_right_padding));

        // HeaderType values: "none" hides the header, "compact" makes it compact, anything other
        // than "normal" counts as small, and "three_columns" adds the header icon.
        this.invisibleHeader = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("none");
        this.compactHeader = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("compact");
        this.notification_widget_padding_right = Math.round(res.getDimension(R.dimen.widget_right_padding_notification));

        this.notification_widget_padding_left = Math.round(res.getDimension(R.dimen.widget_left_padding_notification));

        // Simple mode without a header adds five dp (three plus two) to the notification widget's
        // left padding.
        if (isSimpleDisplayMode() && invisibleHeader)
        {
            notification_widget_padding_left += threeDP + twoDP;
        }

        showDayCountdown = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowDayCount, "false"));

        hideRemainingTimeCount = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideRemainingTimeCountOnCurrentEvents, "false"));

        hideTimeCountForSoonUpcomingEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideTimeCountForSoonHappeningEvents, "false"));
        agendaDayRepeatAgendaDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayRepeatAgendaDate, Constants.AGENDA_DAYS_REPEAT_AGENDA_DATE));
        agendaDayCaptionBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundEnabled, "false"));

        showTimeCountForTodaysEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowTimecountForToday, "false"));
        // The option that hides time counts of soon events overrides the time count for today's
        // events.
        if (hideTimeCountForSoonUpcomingEvents)
        {
            showTimeCountForTodaysEvents = false;
        }

        // The range of a multi-day event is only offered in multi-line agenda mode; the big day
        // number block below turns it off again.
        agendaDayShowRangeOfEvent = isAgendaDisplayMode() && !isAgendaSinglelineDisplayMode() && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayShowRangeOfEvent, Constants.AGENDA_DAYS_SHOW_RANGE_OF_EVENT));
        agendaDayUppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDaysUppercase, "false"));

        // Notification options apply only to the notification widget id; every other widget has
        // them off. Lockscreen-only also needs high priority, and "only if not empty" is one value
        // of the UseWidgetAsNotification choice.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
        {
            amountOfItemsBeforeBigNotificationLayout = 0;
            String notificationWidgetSetting = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
            showWidgetAsNotification = !notificationWidgetSetting.equals(PreferenceShowNotificationWidget.Off.toString());
            showWidgetAsNotificationOnHighPriority = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
            showWidgetAsNotificationOnlyIfNotEmpty = notificationWidgetSetting.equals(PreferenceShowNotificationWidget.IfNotEmpty.toString());
            widgetNotificationOnlyOnLockscreen = showWidgetAsNotificationOnHighPriority && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationOnlyOnLockscreen, Constants.NOTIFICATION_WIDGET_LOCKSCREEN_ONLY.toString()));
            widgetNotificationTransparentIcon = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationTransparentIcon, Boolean.FALSE.toString()));
        }
        else
        {
            showWidgetAsNotification = false;
            widgetNotificationOnlyOnLockscreen = false;
            widgetNotificationTransparentIcon = false;
            showWidgetAsNotificationOnlyIfNotEmpty = false;
            showWidgetAsNotificationOnHighPriority = false;
        }

        // The header style comes from the TodayDateIcon element. When bold(false) and
        // typeface(false) both return null, the HeaderBold setting applies the "sans-serif-medium"
        // typeface.
        headerStyle = SettingsManager.getInstance().loadSetting(allWidgetSettings, UIElements.TodayDateIcon);
        disableScrolling = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.DisableScrolling, "false"));
        headerSize = Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderSize, "1.0"));
        if (headerStyle.bold(false) == null && headerStyle.typeface(false) == null)
        {
            if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderBold, String.valueOf(Constants.HEADER_BOLD))))
            {
                headerStyle.setTypeface("sans-serif-medium");
            }
        }

        showEventLocation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowEventLocation, "true"));
        sourceCalendars = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SourceCalendars, "");

        maxNumberOfEvents = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MaxNumberOfEvents, "99"));
        relevantTimeframeInDays = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RelevantTimeFrameInDays, "30"));

        basePanel = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BasePanel);
        defaultTitleSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.Title);
        defaultDetailSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.AppointmentDetails);

        badgeCurrentEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeNow, GeneralLayoutElements.AppointmentDetails);
        badgeSoonEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeToday, GeneralLayoutElements.AppointmentDetails);
        badgeUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesColorFromCalendar, "false"));
        // The stored radius is in dp and converted to pixels; any non-zero radius gives a round
        // badge.
        badgeRoundBadge = (badgeBorderRadius = Utility.dpToPx(context, Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgesBorderRadius, String.valueOf(Constants.BADGE_DEFAULT_RADIUS))))) != 0;
        badgeBordered = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBordered, String.valueOf(Constants.BADGE_BORDERED)));
        badgeBorderedSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBorderedForSoonUpcoming, String.valueOf(Constants.BADGE_BORDERED)));
        this.useBadge = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadges, "true"));
        this.useBadgeSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesForSoonUpcoming, "true"));
        this.titleUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorGeneral, "false"));
        this.titleUseCalendarColorNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorNow, "false"));
        this.titleUseCalendarColorToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorToday, "false"));
        this.titleUseCalendarColorTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorTomorrow, "false"));
        this.titleUseCalendarColorCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorCompleted, "false"));

        hideNoEventsHint = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNoEventsHint, "false"));
        hideMultiDayEventCount = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideMultiDayEventCounter, "false"));
        splitMultiDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SplitMultiDayEvents, "false"));

        hideInvisibleSettingsArea = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideInvisibleSettingsArea, "false"));
        hideNavigationIcons = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNavigationIcons, String.valueOf(Constants.HIDE_NAVIGATION_BUTTONS)));
        navigationEnableMonthNavigation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.NavigationEnableMonthNavigation, "false"));
        hidePreferenceIcon = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HidePreferenceIcon, "false"));
        // Widget ids up to PREVIEW_WIDGET_ID_RANGE always hide the preference icon at this point.
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE)
        {
            hidePreferenceIcon = true;
        }
        this.widgetBorderColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR)));
        // The notification widget never draws a border; hasWidgetBorderColor follows from the
        // transparency of the resulting color.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
        {
            this.widgetBorderColor = Color.TRANSPARENT;
        }
        this.hasWidgetBorderColor = !Utility.isTransparent(widgetBorderColor);

        int iconColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR)));
        iconColorAlpha = Utility.getAlpha(iconColor);
        iconColorSolid = Utility.removeAlpha(iconColor);
        this.separatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings,
                SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.rgb(170, 170, 170))));

        // Header color and font weight come from headerStyle and are copied onto each header row
        // below.
        todayDateColor = headerStyle.fontColor();
        smallHeader = !SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("normal");
        headerWithIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("three_columns");
        hideAddEventButton = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideAddEventIcon, Boolean.FALSE.toString()));
        addEventButtonAction = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AddEventAction, "0"));
        todayDateIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, UIElements.TodayDateDateInIcon);

        // The three header rows start from empty settings and inherit bold, typeface and color
        // from headerStyle. Their scale is the date icon scale, 1.0 when unset, times headerSize:
        // 1.2 × 1.5 gives 1.8.
        headerFirstRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerSecondRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerMonthCalendar = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        todayDateIcon.setBold(headerStyle.bold());
        headerFirstRow.setBold(headerStyle.bold());
        headerSecondRow.setBold(headerStyle.bold());
        headerMonthCalendar.setBold(headerStyle.bold());
        todayDateIcon.setTypeface(headerStyle.typeface());
        headerFirstRow.setTypeface(headerStyle.typeface());
        headerSecondRow.setTypeface(headerStyle.typeface());
        headerMonthCalendar.setTypeface(headerStyle.typeface());
        double iconDateScale = todayDateIcon.scale == null ? 1.0 : todayDateIcon.scale;
        double scale = iconDateScale * getHeaderSize();
        headerFirstRow.setScale(scale);
        headerSecondRow.setScale(scale);
        headerMonthCalendar.setScale(scale);
        headerFirstRow.setFontColor(getTodayDateColor());
        headerSecondRow.setFontColor(getTodayDateColor());
        headerMonthCalendar.setFontColor(getTodayDateColor());

        // Base sizes are 14, 22 and 18; simple mode makes the second row a light 28, and small
        // headers use 16 for both rows.
        headerFirstRow.setFontSize(14);
        headerSecondRow.setFontSize(22);
        headerMonthCalendar.setFontSize(18);
        if (isSimpleDisplayMode())
        {
            headerSecondRow.setTypeface("sans-serif-light");
            headerSecondRow.setFontSize(28);
        }
        else if (isSmallHeader())
        {
            headerFirstRow.setFontSize(16);
            headerSecondRow.setFontSize(16);
        }

        showWeekEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowWeeksEvents, "true"));
        weekNumber = context.getString(R.string.general_week_number_short);
        paddingForBadge = Utility.convertDiptoPix(context, 8.0f);
        leftPaddingInPx = paddingForBadge;
        leftPaddingInPx = 0;
        roundCorners = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RoundCorners, "true"));
        // Only the radius setting decides roundCorners here: a radius of 0 means square corners.
        roundCorners = !((backgroundCornersRadius = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS)))) == 0);
        titleUseDefaultNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForNow, "true"));
        titleUseDefaultToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForToday, "true"));
        titleUseDefaultTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true"));
        titleUseDefaultCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForCompleted, "false"));
        detailsUseDefaultNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForNow, "true"));
        detailsUseDefaultToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForToday, "true"));
        detailsUseDefaultTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForTomorrow, "true"));
        detailsUseDefaultCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForCompleted, "false"));
        dateFormat = Utility.getDateFormat(context);
        // In simple single-line mode the date pattern drops month letters when details are
        // right-aligned and weekday letters otherwise, then collapses double spaces and trims:
        // "EEE d MMM" becomes "EEE d" or "d MMM".
        if (isSimpleSingleDisplayMode())
        {
            if (detailsRightAligned)
            {
                String s = dateFormat.toPattern();
                s = s.replaceAll("M", ""); // remove month
                s = s.replaceAll("  ", " "); // clean up
                s = s.trim();
                dateFormat = new SimpleDateFormat(s);
            }
            else
            {
                String s = dateFormat.toPattern();
                s = s.replaceAll("E", ""); // remove weekday
                s = s.replaceAll("  ", " "); // clean up
                s = s.trim();
                dateFormat = new SimpleDateFormat(s);
            }
        }
        timeShowOnTop = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimeShowOnTop, "false"));
        // Single-line layout never places the time on top, whatever the setting says.
        if (useSinglelineLayout)
        {
            timeShowOnTop = false;
        }
        timeShowLeadingZero = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimeShowLeadingZero, "false"));
        // The leading-zero option picks between two time formats from Utility.
        if (timeShowLeadingZero)
        {
            timeFormat = Utility.getTimeFormatWithLeadingZero(context);
        }
        else
        {
            timeFormat = Utility.getTimeFormat(context);
        }

        simpleDateFormat = Utility.getDateFormatWithoutDay(context);

        weekSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.WeekInformation);
        // Read through the loadSetting overload that takes context and widget id instead of
        // allWidgetSettings.
        weekBackgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId, Settings.WeekInformationBackgroundColor, String.valueOf(Constants.DEFAULT_WEEK_BACKGROUND_COLOR)));

        showCompletedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCompletedEvents, "false"));
        showCompletedEventsDuration = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCompletedEventsDuration, "0"));
        showDeclinedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowDeclinedEvents, "true"));
        showAttendeeStatus = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAttendeeStatus, "false"));
        showTodayTomorrowInsteadOfDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowTodayTomorrowInsteadOfDate, "true"));

        // Big day numbers in plain agenda replace the today/tomorrow words with dates.
        if (isAgendaDayUseBigDayNumberStyle() && !isInlineAgendaDisplayMode() && !isSimpleDisplayMode())
        {
            showTodayTomorrowInsteadOfDate = false;
        }
        showAgendaDaysWithoutEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAgendaDaysWithoutEvents, "false"));
        showInlineAgendaDaysSeparator = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowInlineAgendaDaysSeparator, "true"));
        multilineTitle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AllowMultilineTitle, "false"));
        multilineDetails = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AllowMultilineDetails, "false"));
        firstDayOfWeek = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.FirstDayOfWeek, "2"));
        // The progress bar font size is stored in dp and converted to pixels; transparentText
        // reuses that size with a transparent color.
        SettingsManager.LayoutElementSettings progressBar = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.ProgressBar);
        progressbarSettings = progressBar;
        progressbarSettings.setFontSize(Utility.dpToPx(context, progressbarSettings.fontSizeUnscaled()));

        progressbarEnable = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarEnable, "false"));
        progressbarUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarUseCalendarColor, "false"));

        transparentText = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
        transparentText.setFontSize(progressbarSettings.fontSize());
        transparentText.setFontColor(Color.TRANSPARENT);

        this.showNotificationsInMinutes = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowNotifications, "-1"));
        // The default of this option is the negation of a device check in Utility.
        widgetNotificationNoLeftRightPadding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(!Utility.isXiaomi())));
        persistentNotification = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.PersistentNotification, "false"));

        // Day caption formats: single-line agenda without big day numbers uses the inline formats,
        // with the month in the other-month format following AgendaDayUseBigDayShowMonth; big day
        // numbers use the big-day formats with the month for other months; every other mode shares
        // one day-on-top format.
        if (showWeeks.startsWith(CalendarSettingsGeneral.PresentationMode.DAYS_SINGLE_LINE.toString()) && !isAgendaDayUseBigDayNumberStyle())
        {
            dateFormatForDay = Utility.getDateFormatForDaysInline(context, false);
            dateFormatForDayOtherMonth = Utility.getDateFormatForDaysInline(context, Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayShowMonth, "false")));
        }
        else if (isAgendaDayUseBigDayNumberStyle())
        {
            dateFormatForDay = Utility.getDateFormatForDaysBigDay(context, false);
            dateFormatForDayOtherMonth = Utility.getDateFormatForDaysBigDay(context, true);
        }
        else
        {
            dateFormatForDay = Utility.getDateFormatForDaysDayOnTop(context);
            dateFormatForDayOtherMonth = dateFormatForDay;
        }
        dateFormatForDayRange = Utility.getDateFormatForDaysRange(context);
        dateFormatForDayRangeSameDay = Utility.getDateFormatForDaysWithRangeInSameMonth(context, true);

        dateInformationInDayModeSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutElements.DateInformationForDayMode);
        dateInformationInDayModeSettingsTodayDayColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayTodayDateColor, String.valueOf(dateInformationInDayModeSettings.fontColor())));
        // Scaling 1.0 at density 2 gives 150 px for 75 dp, and a width factor of 1.2 makes 180.
        day_info_absolute_width = (int) ((float) scaling * Utility.dpToPx(context, 75) * Double.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.CalendarDayInformationWidthScaling, "1.0")));
        agendaDayUseBigDayShowMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayShowMonth, "false"));
        // Big day number options apply only in plain agenda mode; they force left alignment, no
        // right padding, no extra padding, no event range and no today/tomorrow words. The width
        // is scaled, converted to pixels and halved: 29 dp at density 2 gives 58 px and then 29.
        if (isAgendaDayUseBigDayNumberStyle() && !isInlineAgendaDisplayMode() && !isSimpleDisplayMode())
        {
            agendaDayUseBigDayNumberBackgroundShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundShow, "false"));
            agendaDayUseBigDayNumberBackgroundRoundShape = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundRoundShape, "true"));
            agendaDayUseBigDayNumberWidth = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayWidth, "29")));
            agendaDayUseBigDayNumberWidth = Utility.dpToPx(context, agendaDayUseBigDayNumberWidth) / 2;
            agendaDayUseBigDayNumberBackgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundColor, String.valueOf(Constants.ACCENT_COLOR)));
            agendaDayUseBigDayTextSize = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayTextSize, "14")));
            agendaDayUseBigDayTextColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayTextColor, String.valueOf(dateInformationInDayModeSettingsTodayDayColor)));

            agendaDayPaddingRight = 0;
            agendaDayAlignToLeft = true;
            agendaDayIncreasePadding = false;
            agendaDayShowRangeOfEvent = false;
            showTodayTomorrowInsteadOfDate = false;
        }

        monthCalendarType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
        monthCalendarShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowMonthCalendar, Boolean.FALSE.toString()));
        monthCalendarCaptionsUppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarCaptionsUppercase, Boolean.FALSE.toString()));
        monthCalendarShowIndicatorsOfPastEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, Constants.MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS));
        monthCalendarGroupEventIndicators = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGroupEventIndicators, String.valueOf(true)));
        monthCalendarShowIndicatorsOfNeighborMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, Constants.MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH));
        // Every initSettings call resets the month and day selection to today.
        monthCalendarSelectedMonth = null;
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;

        todayDay = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        // Month-calendar styling loads only when the calendar is visible; otherwise days, captions
        // and week numbers are null, the current-week color is gray and the row height 0. Weekend
        // days get the default background when none is stored.
        if (isMonthCalendarVisible())
        {
            calendarDays = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAY);
            calendarDaysOtherMonth = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            calendarDaysWeekend = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
            if (calendarDaysWeekend.backgroundColor(false) == null)
            {
                calendarDaysWeekend.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
            }

            monthCalendarDaysOfWeekend = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarDaysOfWeekend, Constants.DEFAULT_WEEKEND_DAYS_KEYS);
            String monthCalendarRowHeightAsString = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT);
            // Row height is the stored dp value times scaling, then converted to pixels: 40 × 1.5
            // gives 60 dp.
            monthCalendarRowHeightAsString = String.valueOf(Float.valueOf(monthCalendarRowHeightAsString) * scaling);
            calendarRowHeight = Utility.convertDiptoPix(context, Float.valueOf(monthCalendarRowHeightAsString));
            weekNumbers = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            weekdaysCaption = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            colorOfCurrentWeek = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarCurrentWeekColor, String.valueOf(0)));
            monthCalendarTodayDateHighlightColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarTodaysDateHighlightColor, String.valueOf(Constants.ACCENT_COLOR)));
            int indicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR)));
            monthClassicEventIndicatorColorAlpha = Utility.getAlpha(indicatorColor);
            monthClassicEventIndicatorColorSolid = Utility.removeAlpha(indicatorColor);
            monthCalendarShowWeekNumbers = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString()));
            monthCalendarGridColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR)));
            monthCalendarGridShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString()));
            monthCalendarRoundShapeForToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString()));
            // The round shape for today is only kept with the Modern month calendar type.
            if (!monthCalendarType.equals(MonthCalendarType.Modern.toString()))
            {
                monthCalendarRoundShapeForToday = false;
            }
            monthCalendarGridRoundBorders = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridRoundBorders, Boolean.FALSE.toString()));
        }
        else
        {
            calendarDays = null;
            calendarDaysOtherMonth = null;
            weekNumbers = null;
            weekdaysCaption = null;
            colorOfCurrentWeek = Color.GRAY;
            monthCalendarShowWeekNumbers = false;
            calendarRowHeight = 0;
        }

        // Week navigation is off whenever the month calendar or simple display mode is active.
        isWeekNavigation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.NavigationEnableWeekNavigation, "false")) && !isMonthCalendarShow() && !isSimpleDisplayMode();

        timelineEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineEnabled, Constants.TIMELINE_ENABLED));
        // The notification widget never has a timeline. Timeline options and layout settings load
        // only when it is enabled, so timeline and timelineEvent stay null otherwise.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
        {
            timelineEnabled = false;
        }
        if (timelineEnabled)
        {
            timelineOnlyInNavigation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineOnlyInNavigation, "false"));
            timelineHideIfNoActiveEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineHideIfNotEvents, "true"));

            // The navigation start time is milliseconds after midnight, nine hours (09:00) by
            // default.
            long nineAMInMillis = TimeUnit.HOURS.toMillis(9);
            timelineNavigationStartTimeInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineNavigationStartTime, String.valueOf(nineAMInMillis)));

            timeline = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.Timeline);
            timelineEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.TimelineEvent);
            Float timelineScaling = Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineScaling, String.valueOf(Constants.TIMELINE_SCALING)));
            // Default values are filled in before the TimelineScaling factor multiplies each
            // element's scale.
            LayoutDefaultValues.timeline(timeline);
            LayoutDefaultValues.timelineEvent(timelineEvent);

            timeline.setScale((double) timeline.scale() * timelineScaling);
            timelineEvent.setScale((double) timelineEvent.scale() * timelineScaling);
            this.timelineCurrentTimeIndicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineCurrentTimeIndicatorColor, String.valueOf(Constants.TIMELINE_CURRENT_TIME_INDICATOR_COLOR)));
        }

        eventPositionEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionEnabled, Constants.EVENT_POSITION_ENABLED));
        eventPositionColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionColor, String.valueOf(Constants.EVENT_POSITION_COLOR)));
        eventPositionHideOnRunningEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionHideOnRunningEvents, "false"));

        // The color is split into alpha and opaque part the same way as the icon color.
        eventPositionColorAlpha = Utility.getAlpha(eventPositionColor);
        eventPositionColor = Utility.removeAlpha(eventPositionColor);

        this.textPaddingLeft = 0;
        // Left text inset with item backgrounds: simple layouts get radius/2 plus 4 dp, inline
        // agenda and event-only agenda get radius/2 plus 7 dp for event-only or 2 dp otherwise,
        // converted to pixels; integer division makes a radius of 15 add 7. Other layouts stay at
        // 0.
        if (listitemBackgroundEnabled)
        {
            boolean eventOnlyAgenda = threatInlineAgendaAsAgenda && listitemBackgroundEventOnly;
            int padding = eventOnlyAgenda ? 7 : 2;
            if (isSimpleLayout())
            {
                if (listitemBackgroundEnabled)
                {
                    this.textPaddingLeft = Utility.dpToPx(context, listitemBorderRadius / 2 + 4);
                }
                else
                {
                    this.textPaddingLeft = Utility.dpToPx(context, 4);
                }
            }
            else if (isInlineAgendaDisplayMode() || isInlineAgendaSingleLineDisplayMode() || eventOnlyAgenda)
            {
                if (listitemBackgroundEnabled)
                {
                    this.textPaddingLeft = Utility.dpToPx(context, (listitemBorderRadius / 2) + padding);
                }
                else
                {
                    this.textPaddingLeft = Utility.dpToPx(context, padding);
                }
            }
        }

        detectDuplicateEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.DetectDuplicateEvents, "false"));

        // Paddings are derived here, after the header, month calendar and item background options
        // they read.
        initPadding();

        // Without isProVersion, outside preview widgets, the options below are overwritten with
        // fixed values while the stored map is left unchanged; this runs after initPadding and the
        // derived sizes above. The view ids are recomputed because event-only backgrounds are
        // forced off, and hasWidgetBorderColor becomes true whatever the border color.
        if (!isProVersion && !Utility.isPreviewWidget(appWidgetId))
        {
            showCompletedEventsDuration = 0;

            detectDuplicateEvents = false;

            monthCalendarTodayDateHighlightColor = Constants.ACCENT_COLOR;
            timelineOnlyInNavigation = false;
            timelineHideIfNoActiveEvents = false;

            eventFilterEnabled = false;
            eventFilterKeepInMonthCalendar = false;
            eventFilter = new HashSet<>(); // clear potential existing event filters

            progressbarSettings.setFontColor(Constants.ACCENT_COLOR);
            agendaDayUseBigDayNumberBackgroundColor = Constants.ACCENT_COLOR;
            agendaDayUseBigDayShowMonth = false;
            agendaDayUseBigDayTextSize = 16;

            contactEventsShowProfilePicture = "hide";
            contactEventsSourceColor = Constants.CONTACT_EVENTS_SOURCE_COLOR;

            monthCalendarRoundShapeForToday = false;

            if (timelineEnabled)
            {
                timelineEvent.setBackgroundUseSourceCalendarColor(false);
                timelineEvent.setBackgroundColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR);
            }

            monthCalendarGroupEventIndicators = true;

            hideAllDayText = false;
            agendaDayCaptionBackgroundEnabled = false;
            singleLineModeShowEndTime = false;
            listitemsIncreaseSpaceBetweenListitems = false;
            showAllDayEventsNotAfter = false;
            timelineNavigationStartTimeInMillis = TimeUnit.HOURS.toMillis(9);
            listitemBackgroundEventOnly = false;
            listitemBackgroundElement = listitemBackgroundEventOnly ? R.id.item_background2 : R.id.item_background;
            paddingWrapperElement = listitemBackgroundEventOnly ? R.id.padding_wrapper2 : R.id.padding_wrapper;
            showDayCountdown = false;
            timeShowLeadingZero = false;
            showWidgetAsNotificationOnHighPriority = false;
            hideRemainingTimeCount = false;
            monthCalendarShowIndicatorsOfPastEvents = false;
            monthCalendarShowIndicatorsOfNeighborMonth = false;
            showTimeCountForTodaysEvents = false;
            showAllDayEvents = true;
            showOnlyNextOccurrence = false;
            showEventLocation = true;
            splitMultiDayEvents = false;
            hideMultiDayEventCount = false;
            hidePreferenceIcon = false;
            multilineDetails = false;
            multilineTitle = false;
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

            calendarRowHeight = Utility.dpToPx(context, Integer.valueOf(Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT));
            monthCalendarGridColor = Constants.DEFAULT_GRID_COLOR;
            monthClassicEventIndicatorColorAlpha = Utility.getAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);
            monthClassicEventIndicatorColorSolid = Utility.removeAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);

            hasWidgetBorderColor = true;
        }
    }

    public boolean isAgendaDayUseBigDayNumberStyle()
    {
        return agendaDayUseBigDayNumberStyle;
    }

    /**
     * The mode checks are substring tests on showWeeks; isSimpleDisplayMode needs the FLAT name at
     * the start, the others accept their name anywhere in the string.
     */
    public boolean isAgendaDisplayMode()
    {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS.toString());
    }

    public boolean isAgendaSinglelineDisplayMode()
    {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS_SINGLE_LINE.toString());
    }

    /**
     * Value 1 of AddEventAction; value 2 is tested by isAlwaysCreateTask, and 0 matches neither.
     */
    public boolean isAlwaysCreateEvent()
    {
        return addEventButtonAction == 1;
    }

    public boolean isAlwaysCreateTask()
    {
        return addEventButtonAction == 2;
    }

    /**
     * Dot and line styles are told apart by the prefix of showCalendarColorType; "off" matches
     * neither.
     */
    public boolean isCalendarColorDotVisible()
    {
        return showCalendarColorType.startsWith("circle");
    }

    public boolean isCalendarColorLineVisible()
    {
        return showCalendarColorType.startsWith("line");
    }

    public boolean isDetectDuplicateEvents()
    {
        return detectDuplicateEvents;
    }

    public boolean isHeaderAbbreviateMonth()
    {
        return headerAbbreviateMonth;
    }

    public boolean isHeaderAbbreviateWeekday()
    {
        return headerAbbreviateWeekday;
    }

    /**
     * With a selected day, time counts of soon events are never hidden.
     */
    public boolean isHideTimeCountForSoonUpcomingEvents()
    {
        if (hasSelectedDay()) return false;

        return hideTimeCountForSoonUpcomingEvents;
    }

    public boolean isInlineAgendaDisplayMode()
    {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString()) ||
                showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString());
    }

    public boolean isInlineAgendaSingleLineDisplayMode()
    {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString());
    }

    public boolean isModernMonthCalendar()
    {
        return monthCalendarType.equals(MonthCalendarType.Modern.toString());
    }

    /**
     * True only when neither a month nor a day is selected.
     */
    public boolean isMonthCalendarInTodayDate()
    {
        return monthCalendarSelectedMonth == null && monthCalendarSelectedDay == null;
    }

    /**
     * False whenever a day is selected, even when that day lies in the current month.
     */
    public boolean isMonthCalendarInTodaysMonth()
    {
        return this.hasSelectedDay() ? false : this.monthCalendarSelectedMonth == null;
    }

    public boolean isMonthCalendarShow()
    {
        return monthCalendarShow;
    }

    public boolean isMonthCalendarVisible()
    {
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) return false;
        return monthCalendarShow;
    }

    /**
     * Any selected day or browsed month counts as navigating, so clicking today's date in the
     * month calendar also navigates; several getters below switch their result on this.
     */
    public boolean isNavigating()
    {
        boolean navigating = hasSelectedDay() || !this.isMonthCalendarInTodaysMonth();
        return navigating;
    }

    /**
     * True only with week navigation on and a day selected.
     */
    public boolean isNavigatingInWeek()
    {
        boolean navigating = isWeekNavigation() && this.hasSelectedDay();
        return navigating;
    }

    public boolean isNextMonthEvent()
    {
        return nextMonthEvent;
    }

    public boolean isNotificationWidget()
    {
        return appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
    }

    /**
     * While navigating, all-day events never expire, completed events are always shown and the day
     * countdown always appears, whatever the stored options say.
     */
    public boolean isShowAllDayEventsNotAfter()
    {
        return isNavigating() ? false : this.showAllDayEventsNotAfter;
    }

    public boolean isShowCompletedEvents()
    {
        return isNavigating() ? true : this.showCompletedEvents;
    }

    public boolean isShowDayCountdown()
    {
        return isNavigating() ? true : this.showDayCountdown;
    }

    public boolean isShowTimeCountForTodaysEvents()
    {
        return showTimeCountForTodaysEvents;
    }

    public boolean isSimpleDisplayMode()
    {
        return showWeeks.startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString());
    }

    boolean isSimpleLayout()
    {
        return this.isSimpleDisplayMode() || this.isSimpleSingleDisplayMode();
    }

    public boolean isSimpleSingleDisplayMode()
    {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.FLAT_SINGLE_LINE.toString());
    }

    public boolean isSmallHeader()
    {
        return smallHeader;
    }

    /**
     * Outside navigation and preview widgets the timeline is off once hide-if-no-active is on and
     * no timed event of today remains. The only-in-navigation option then limits it to navigation,
     * except in preview widgets.
     */
    public boolean isTimelineEnabled()
    {
        boolean previewWidget = Utility.isPreviewWidget(this.getAppWidgetId());
        if (!isNavigating() && !previewWidget && timelineHideIfNoActiveEvents
                && !hasActiveEventsInTimeline())
        {
            return false;
        }

        if (timelineOnlyInNavigation && !previewWidget)
        {
            return this.isNavigating() && this.timelineEnabled;
        }
        else
        {
            return timelineEnabled;
        }
    }

    public boolean isTimelineHiddenForToday()
    {
        return timelineHiddenForToday;
    }

    /**
     * Applies the same hide rule as isTimelineEnabled but ignores the only-in-navigation option.
     */
    public boolean isTimelineNeedsTimeUpdate()
    {
        if (!isNavigating() && !Utility.isPreviewWidget(this.getAppWidgetId()) && timelineHideIfNoActiveEvents
                && !hasActiveEventsInTimeline())
        {
            return false;
        }
        else
        {
            return timelineEnabled;
        }
    }

    public boolean isWeekNavigation()
    {
        return isWeekNavigation;
    }

    /**
     * True only when a day is selected, the last click replaced an earlier selection and
     * nextMonthEvent is still set.
     */
    public boolean monthCalendarIsSubsquentDayChangeEvent()
    {
        return !(this.monthCalendarSelectedDay == null) && monthCalendarSubsequentDayChangeEvent && isNextMonthEvent();
    }

    public boolean noPictureAsProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("hide");
    }

    public boolean onlyDefaultIconAsProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon");
    }

    /**
     * Gives the same result as isNavigating.
     */
    public boolean repeatDayCounter()
    {
        return isNavigating() ? true : false;
    }

    public void setAgendaDayUseBigDayNumberStyle(boolean agendaDayUseBigDayNumberStyle)
    {
        this.agendaDayUseBigDayNumberStyle = agendaDayUseBigDayNumberStyle;
    }

    public void setAllWidgetSettings(Map<String, String> allWidgetSettings)
    {
        this.allWidgetSettings = allWidgetSettings;
    }

    public void setAppWidgetId(int appWidgetId)
    {
        this.appWidgetId = appWidgetId;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setDetectDuplicateEvents(boolean detectDuplicateEvents)
    {
        this.detectDuplicateEvents = detectDuplicateEvents;
    }

    /**
     * Every new array recomputes today's timeline end and re-arms the regular cleanup check, so a
     * fresh list is always scanned at least once.
     */
    public void setEvents(Event[] events)
    {
        this.events = events;
        setupTimeOfLastEventOfToday();
        setRegularCheckToRemoveCompletedEventsRequired(true);
    }

    public void setHeaderAbbreviateWeekday(boolean headerAbbreviateWeekday)
    {
        this.headerAbbreviateWeekday = headerAbbreviateWeekday;
    }

    public void setHeaderMonthCalendar(SettingsManager.LayoutElementSettings headerMonthCalendar)
    {
        this.headerMonthCalendar = headerMonthCalendar;
    }

    public void setHideTimeCountForSoonUpcomingEvents(boolean hideTimeCountForSoonUpcomingEvents)
    {
        this.hideTimeCountForSoonUpcomingEvents = hideTimeCountForSoonUpcomingEvents;
    }

    public void setIsNextMonthEvent(boolean value)
    {
        this.nextMonthEvent = value;
    }

    public void setLastBackgroundImage(WidgetImage lastBackgroundImage)
    {
        this.lastBackgroundImage = lastBackgroundImage;
    }

    public void setMaxNumberOfEvents(int maxNumberOfEvents)
    {
        this.maxNumberOfEvents = maxNumberOfEvents;
    }

    public void setMonthCalendarShow(boolean monthCalendarShow)
    {
        this.monthCalendarShow = monthCalendarShow;
    }

    public void setNextUpdateTimestampInMillis(long nextUpdateTimestampInMillis)
    {
        nextUpdateInMillis = nextUpdateTimestampInMillis;
    }

    public void setShowTimeCountForTodaysEvents(boolean showTimeCountForTodaysEvents)
    {
        this.showTimeCountForTodaysEvents = showTimeCountForTodaysEvents;
    }

    public void setTimelineEnabled(boolean timelineEnabled)
    {
        this.timelineEnabled = timelineEnabled;
    }

    public void setTimelineHiddenForToday(boolean timelineHiddenForToday)
    {
        this.timelineHiddenForToday = timelineHiddenForToday;
    }

    public void setWeekNavigation(boolean isWeekNavigation)
    {
        this.isWeekNavigation = isWeekNavigation;
    }

    public void setWidgetRemoteView(RemoteViews widgetRemoteView)
    {
        this.widgetRemoteView = widgetRemoteView;
    }

    public boolean showProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_profile_picture") ||
                contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    /**
     * Clears both change flags, then takes one path: a profile data change reloads; a new day
     * reloads, resets and recomputes today's all-day expiry, clears the month selection and flags
     * the day change; otherwise cleanup prunes the list in place. Returns whether the list
     * changed.
     */
    public boolean updateEvents(boolean hasProfileDataChanged)
    {
        dayHasChanged = false;
        setEventsChanged(false);

        if (hasProfileDataChanged)
        {
            loadEvents();
            return true;
        }

        // Compared by day of year, so 31 December (365) and 1 January (1) differ and trigger the
        // reload.
        if (Utility.getDayOfYear() != dayOfLastUpdate)
        {
            dayOfLastUpdate = Utility.getDayOfYear();
            allDayEventsRemoved = false;
            setExpireDateForAllDayEvents();
            loadEvents();
            dayHasChanged = true;
            clearMonthSelection();
            return true;
        }

        // Pruning that compacted the array counts as a change for the caller.
        if (cleanupTodaysEvents())
        {
            setEventsChanged(true);
            return true;
        }
        return false;
    }

}
