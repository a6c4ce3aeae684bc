/*
 * Holds the resolved configuration and runtime state of one agenda widget instance. initSettings
 * reads string values from the allWidgetSettings map through SettingsManager and turns them into
 * typed public fields, pixel sizes and derived flags that rendering code reads directly. The
 * instance also caches the widget's event array: getEvents loads it lazily through
 * CalendarAccessor, and updateEvents(boolean) reloads or prunes it as events end or the day
 * changes. Month-calendar navigation state (selected month, selected day, previous day) is changed
 * by the ev* methods and drives isNavigating, which overrides several display flags, the event
 * limit and the start date used for loading. Context, widget id and settings map must all be set
 * before initSettings runs, which every constructor and static factory here does in that order.
 */
package de.welnenor.android.agenda;

import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.Backup.BackupManagerImpl;
import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.DayCaptionEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.agenda.Events.PromotionEvent;
import de.welnenor.android.agenda.Events.TaskEvent;
import de.welnenor.android.agenda.Events.WeekDividerEvent;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.agenda.Settings.CalendarSettings;
import de.welnenor.android.agenda.Settings.CalendarSettingsDaySelected;
import de.welnenor.android.agenda.Settings.CalendarSettingsGeneral;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.LayoutDefaultValues;
import de.welnenor.android.agenda.Settings.MonthCalendarType;
import de.welnenor.android.agenda.Settings.PreferenceShowNotificationWidget;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WidgetInstanceSettings {
    /**
     * Width in dp of the day-information column before scaling. initSettings multiplies its pixel
     * value by scaling and by the CalendarDayInformationWidthScaling factor to get
     * day_info_absolute_width; for example 75 dp at a density of 2 is 150 px, and with scaling 1.0
     * and factor 1.2 the result is 180 px.
     */
    private static int DAY_INFO_MAX_WIDTH = 75;
    /**
     * Loaded from AddEventAction with default "0". isAlwaysCreateEvent tests for 1 and
     * isAlwaysCreateTask tests for 2, so 0 or any other value makes both return false.
     */
    private int addEventButtonAction;
    public boolean agendaDayAlignToLeft;
    public int agendaDayIconId;
    public boolean agendaDayIncreasePadding;
    public int agendaDayPaddingBottom;
    public int agendaDayPaddingLeft;
    public int agendaDayPaddingRight;
    public int agendaDayPaddingTop;
    public boolean agendaDayRepeatAgendaDate;
    public boolean agendaDayShowRangeOfEvent;
    public boolean agendaDayUppercase;
    /**
     * Assigned only for the notification widget id, where it is set to 0; other instances keep the
     * field's default.
     */
    public int amountOfItemsBeforeBigNotificationLayout;
    /**
     * Read from the shared general settings rather than this widget's map; a stored 0, which is
     * also the default, is replaced by the current time.
     */
    public long appFirstOpenedDateInMillis;
    /**
     * 0 = off
     * number = radius for rounded corners
     */
    public int badgeBorderRadius;
    /**
     * Derived in initSettings as badgeBorderRadius != 0, so a radius of zero means square badges.
     */
    public boolean badgeBordered;
    public boolean badgeBorderedSoonUpcoming;
    public SettingsManager.LayoutElementSettings badgeCurrentEvent;
    public boolean badgeRoundBadge;
    public SettingsManager.LayoutElementSettings badgeSoonEvent;
    public boolean badgeUseCalendarColor;
    public SettingsManager.LayoutElementSettings basePanel;
    public SettingsManager.LayoutElementSettings calendarDays;
    public SettingsManager.LayoutElementSettings calendarDaysOtherMonth;
    public SettingsManager.LayoutElementSettings calendarDaysWeekend;
    /**
     * pixels
     */
    public int calendarRowHeight;
    public int colorOfCurrentWeek;
    /**
     * compactHeader, invisibleHeader, smallHeader and headerWithIcon all come from the one
     * HeaderType value: "compact", "none", anything other than "normal", and "three_columns"
     * respectively, so compactHeader, invisibleHeader and headerWithIcon each also make
     * smallHeader true.
     */
    public boolean compactHeader;
    public boolean contactEventsEnabled;
    /**
     * Compared against "hide", "show_placeholder_icon", "show_profile_picture" and
     * "show_placeholder_icon_if_no_profile_picture" by the profile-picture methods; initSettings
     * forces "show_placeholder_icon" for non-pro widgets outside the preview id range.
     */
    public String contactEventsShowProfilePicture;
    public int contactEventsSourceColor;
    /**
     * Starts as the platform date format from Utility; in flat single-line mode initSettings
     * rebuilds it with the month or the weekday letters removed from its pattern.
     */
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat dateFormatForDay;
    public SimpleDateFormat dateFormatForDayRange;
    public SimpleDateFormat dateFormatForDayRangeSameDay;
    public SettingsManager.LayoutElementSettings dateInformationInDayModeSettings;
    public int dateInformationInDayModeSettingsTodayDayColor;

    /**
     * With of showing the day information like month count down or the day name in agenda items
     */
    public int day_info_absolute_width;
    public SettingsManager.LayoutElementSettings defaultDetailSettings;
    public SettingsManager.LayoutElementSettings defaultTitleSettings;
    public int default_general_source_color_dot_margin_right;
    public boolean detailsUseDefaultCompleted;
    public boolean detailsUseDefaultNow;
    public boolean detailsUseDefaultToday;
    public boolean detailsUseDefaultTomorrow;
    public boolean disableScrolling;
    /**
     * Holds the configured color with its alpha removed; the alpha is kept separately in
     * eventPositionColorAlpha, so code that draws the marker must combine the two.
     */
    public int eventPositionColor;
    public int eventPositionColorAlpha;
    public boolean eventPositionEnabled;
    /**
     * Default "2", which is the value of java.util.Calendar.MONDAY.
     */
    public int firstDayOfWeek;
    /**
     * Rounded to full pixels
     */
    public int fiveDP;
    /**
     * Rounded to full pixels
     */
    public int fourDP;
    public boolean hasTaskSubscription;
    /**
     * True when widgetBorderColor is not transparent; the notification widget forces the color to
     * transparent, but the non-pro reset sets this flag back to true.
     */
    public boolean hasWidgetBorderColor;
    private boolean headerAbbreviateMonth;
    public boolean headerBold;
    private SettingsManager.LayoutElementSettings headerFirstRow;
    private SettingsManager.LayoutElementSettings headerMonthCalendar;
    private SettingsManager.LayoutElementSettings headerSecondRow;
    /**
     * Font size of the header
     * 1 is default size, 0.5 is half the size
     */
    private Float headerSize;
    public boolean headerWithIcon;
    public boolean hideAddEventButton;
    public boolean hideInvisibleSettingsArea;
    /**
     * Do not show (1/2) next to event items
     */
    public boolean hideMultiDayEventCount;
    public boolean hideNavigationIcons;
    public boolean hideNoEventsHint;
    public boolean hidePreferenceIcon;
    /**
     * iconColorAlpha and iconColorSolid are split from the same ColorOfIcons setting, one holding
     * only the alpha and the other the color without alpha.
     */
    public int iconColorAlpha;
    public int iconColorSolid;
    public boolean increaseSpaceBetweenDifferentAgendaDays;
    public boolean invisibleHeader;
    /**
     * Resolved by Utility.isProVersion for this widget id; when false (and the id is not a
     * preview) initSettings resets many options to their defaults at its end.
     */
    public boolean isProVersion;
    /**
     * in px
     */
    public int leftPaddingInPx;
    /**
     * rootPadding, listPadding, toolbarPadding and monthContainerPadding are rebuilt by
     * initPadding on every initSettings call and are separate Padding objects, so changing one
     * never moves another.
     */
    public Padding listPadding;
    /**
     * Default color for listitem background element
     */
    public int listitemBackgroundColor;
    public int listitemBackgroundColorAgendaDay;
    /**
     * Background color for current item if "use today" is not checked
     */
    public int listitemBackgroundColorCurrent;
    /**
     * Use color of current event
     */
    public boolean listitemBackgroundColorCurrentUseSourceCalendarColor;
    public boolean listitemBackgroundColorCurrentUseTodaysSettings;
    /**
     * Background color for todays events
     */
    public int listitemBackgroundColorToday;
    /**
     * Use color of the source today event
     */
    public boolean listitemBackgroundColorTodayUseSourceCalendarColor;
    public boolean listitemBackgroundColorUseSourceCalendarColor;
    /**
     * View id that receives the list item background: R.id.item_background2 when
     * listitemBackgroundEventOnly is true, otherwise R.id.item_background; paddingWrapperElement
     * follows the same rule with the padding_wrapper ids.
     */
    private int listitemBackgroundElement;
    public boolean listitemBackgroundEnabled;
    /**
     * Do not add background to agenda days
     */
    public boolean listitemBackgroundEventOnly;
    public int listitemBorderRadius;
    /**
     * Stored height multiplied by scaling and rounded; for example a stored 40 with scaling 1.5
     * gives 60.
     */
    public int listitemHeight;
    public boolean listitemHideWidgetBackground;
    public int listitemInlineAgendaDayHeight;
    public boolean listitemsDivide;
    public boolean listitemsIncreaseSpaceBetweenListitems;
    /**
     * Configured limit, default 99; getMaxNumberOfEvents replaces it with 9999 while the user is
     * navigating the month calendar or a selected day.
     */
    private int maxNumberOfEvents;
    public boolean monthCalendarCaptionsUppercase;
    public String monthCalendarDaysOfWeekend;
    /**
     * Color of the lines in grid mode
     */
    public int monthCalendarGridColor;
    @Deprecated
    public boolean monthCalendarGridRoundBorders;
    public boolean monthCalendarGridShow;
    public boolean monthCalendarNavigationInDays = true;
    /**
     * When monthCalendarType == modern
     * Shows today on round shape with transparent text if today is not selected
     * Shows whole selected clicked day on round shape
     */
    public boolean monthCalendarRoundShapeForToday;
    public boolean monthCalendarShow;
    public boolean monthCalendarShowIndicatorsOfNeighborMonth;
    public boolean monthCalendarShowIndicatorsOfPastEvents;
    public boolean monthCalendarShowWeekNumbers;
    /**
     * One of the values of MonthCalendarType
     */
    public String monthCalendarType;
    public int monthClassicEventIndicatorColorAlpha;
    public int monthClassicEventIndicatorColorSolid;
    public Padding monthContainerPadding;
    public boolean multilineDetails;

    public boolean multilineTitle;
    /**
     * in px
     */
    public int notification_widget_padding_left;
    /**
     * in px
     */
    public int notification_widget_padding_right;
    public int oneDP;
    public int paddingForBadge;
    /**
     * in pixel
     */
    public int paddingWhenBordered;
    private int paddingWrapperElement;
    public boolean progressbarEnable;
    public SettingsManager.LayoutElementSettings progressbarSettings;
    public boolean progressbarUseCalendarColor;

    /**
     * initSettings always sets this to 1.
     */
    public int relevantTimeframeInDays;
    public Padding rootPadding;

    public boolean roundCorners;
    /**
     * Global size factor, default 1.0; it multiplies list item height, inline agenda day height,
     * border radius, the day-information width and the month calendar row height.
     */
    public Float scaling;
    public int separatorColor;
    public boolean showAgendaDaysWithoutEvents;
    public boolean showAllDayEvents;
    /**
     * Show all day events only through todays date
     */
    private boolean showAllDayEventsNotAfter;
    /**
     * Show all day events up to this point in time
     */
    long showAllDayEventsNotAfterTimeInMillis;
    public boolean showAttendeeStatus;
    public boolean showCalendarColor;
    /**
     * True if showCalendarColorType includes _big
     */
    public boolean showCalendarColorBigIndicator;
    /**
     * One of the values of Settings.ShowCalendarColor
     */
    public String showCalendarColorType;
    public boolean showCalendarColorUseRoundEdges;
    /**
     * Read directly by clearListItemCache and updateEvents(); other callers should use
     * isShowCompletedEvents, which also returns true while navigating.
     */
    private boolean showCompletedEvents;
    /**
     * initSettings sets this to true and the non-pro reset sets it to false; isShowDayCountdown
     * returns true while navigating either way.
     */
    private boolean showDayCountdown;
    public boolean showDeclinedEvents;
    public boolean showEventLocation;
    public boolean showInlineAgendaDaysSeparator;
    /**
     * Loaded with default -1 from ShowNotifications.
     */
    public int showNotificationsInMinutes;
    public boolean showTodayTomorrowInsteadOfDate;

    /**
     * Show the week event inside the calendar
     */
    public boolean showWeekEvents;
    /**
     * Presentation-mode string that every is*DisplayMode method tests with contains or startsWith;
     * initSettings sets it to INLINE_AGENDA before any of those methods are called, so all
     * mode-dependent decisions in initSettings follow from that value.
     */
    public String showWeeks;
    public boolean showWidgetAsNotification;
    /**
     * Show notification on high priority instead of low
     */
    public boolean showWidgetAsNotificationOnHighPriority;
    public boolean showWidgetAsNotificationOnlyIfNotEmpty;
    public SimpleDateFormat simpleDateFormat;
    /*
     * Header size
     */
    private boolean smallHeader;
    public String sourceCalendars;
    /**
     * spaceBetweenDifferentAgendaDays starts at twice fiveDP and spaceBetweenListitems at
     * getDefaultSpaceBetweenListitems; both gain twoDP when divided list items with extra spacing
     * are enabled.
     */
    public int spaceBetweenDifferentAgendaDays;
    public int spaceBetweenListitems;
    public boolean splitMultiDayEvents;
    public Set<String> tasksAccounts;
    public boolean tasksEnabled;
    public Set<String> tasksLists;
    public int tasksSourceColor;
    public int tasksSyncInterval;
    public int threeDP;
    /**
     * For notification widget only
     */
    public boolean widgetNotificationOnlyOnLockscreen;
    public boolean widgetNotificationTransparentIcon;
    public boolean timeShowOnTop;
    public boolean timeShowLeadingZero;
    public SimpleDateFormat timeFormat;
    public SettingsManager.LayoutElementSettings timeline;
    public int timelineCurrentTimeIndicatorColor;
    public boolean timelineEnabled;
    public SettingsManager.LayoutElementSettings timelineEvent;
    public boolean titleUseCalendarColor;
    /**
     * Use calendar color for completed events
     */
    public boolean titleUseCalendarColorCompleted;
    /**
     * Use calendar color for current events
     */
    public boolean titleUseCalendarColorNow;
    /**
     * Use calendar color for today events
     */
    public boolean titleUseCalendarColorToday;
    /**
     * Use calendar color for tomorrow events
     */
    public boolean titleUseCalendarColorTomorrow;
    /**
     * Override for default title settings
     */
    public boolean titleUseDefaultCompleted;
    /**
     * Override for default title settings
     */
    public boolean titleUseDefaultNow;
    /**
     * Override for default title settings
     */
    public boolean titleUseDefaultToday;
    /**
     * Override for default title settings
     */
    public boolean titleUseDefaultTomorrow;
    private int todayDateColor;
    private SettingsManager.LayoutElementSettings todayDateIcon;
    public SettingsManager.LayoutElementSettings todayDay;
    public Padding toolbarPadding;
    /**
     * Generate transparent area
     */
    public SettingsManager.LayoutElementSettings transparentText;
    public int twoDP;
    public boolean useBadge;
    public boolean useBadgeSoonUpcoming;
    /**
     * Loaded through the SettingsManager overload taking context and widget id, not through
     * allWidgetSettings like the other values.
     */
    public Integer weekBackgroundColor;
    public String weekNumber;
    public SettingsManager.LayoutElementSettings weekNumbers;
    public SettingsManager.LayoutElementSettings weekSettings;
    public SettingsManager.LayoutElementSettings weekdaysCaption;
    /**
     * 0 = off
     * number = border color for widget
     */
    public int widgetBorderColor;

    public boolean widgetNotificationNoLeftRightPadding;
    public int widget_padding_left_right;
    public int widget_padding_right;
    public int textPaddingLeft = 0;
    public int backgroundCornersRadius = 15;
    /**
     * Raw key-to-string settings map for this widget; every loadSetting(allWidgetSettings, ...)
     * call in initSettings reads from it, and copy gives each copy its own map instance.
     */
    private Map<String, String> allWidgetSettings;
    private int appWidgetId;
    private Context context;
    /**
     * True when the last updateEvents(boolean) call saw a new day of the year; the constructor
     * starts it as true.
     */
    private boolean dayHasChanged;
    /**
     * Day of the year of the last full reload; updateEvents(boolean) compares it with the current
     * day to detect a day change.
     */
    private int dayOfLastUpdate;
    private boolean eventsChanged;
    /**
     * Null means not loaded yet; getEvents loads it on demand. Entries may temporarily be set to
     * null by the pruning methods until createNewEventArray compacts the array.
     */
    private Event[] events = null;
    public boolean singleLineModeShowEndTime = false;
    public boolean useSinglelineLayout = false;
    public boolean detailsRightAligned = false;
    public WidgetImage lastBackgroundImage;
    /**
     * Null means the calendar shows today's month; a non-null date selects the month that contains
     * it.
     */
    public Date monthCalendarSelectedMonth = null;
    /**
     * Non-null switches the widget into single-day mode: loadEvents(boolean) then keeps only
     * events beginning on this day and updateEvents() stops pruning.
     */
    public Date monthCalendarSelectedDay = null;
    public int listViewNone = 0;
    public boolean hideRemainingTimeCount = false;
    public boolean hideTimeCountForSoonUpcomingEvents = false;
    public boolean agendaDayCaptionBackgroundEnabled = false;
    /**
     * Only for today's events
     */
    boolean allDayEventsRemoved = false;
    /**
     * Set for notification widget
     */
    boolean persistentNotification = false;
    private boolean headerAbbreviateWeekday;
    /**
     * The day selected before the most recent evCalendarDayClicked, used together with
     * monthCalendarSubsequentDayChangeEvent.
     */
    private Date monthCalendarPreviousSelectedDay = null;
    private boolean monthCalendarSubsequentDayChangeEvent;
    private boolean nextMonthEvent = false;
    /**
     * Stored and returned by the package-private timestamp accessors only; nothing else in this
     * class reads it.
     */
    private long nextUpdateInMillis;
    private RemoteViews widgetRemoteView;

    /**
     * Sets runtime defaults only; context, widget id and settings map stay unset, and initSettings
     * dereferences both context and the map, so it must not run until the setters have supplied
     * them.
     */
    public WidgetInstanceSettings() {
        // Defaults
        headerAbbreviateWeekday = true;
        // Starting with today's day of year means the first updateEvents(false) on the same day
        // prunes instead of treating the day as changed.
        dayOfLastUpdate = Utility.getDayOfYear();
        // Both change flags start true so the first render treats all content as new.
        eventsChanged = true;
        dayHasChanged = true;
        widgetRemoteView = null;
        // A zero-sized image serves as the initial value for lastBackgroundImage.
        lastBackgroundImage = new WidgetImage(0, 0, 0);
        monthCalendarSelectedMonth = null;
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;
        monthCalendarSubsequentDayChangeEvent = false;
        nextUpdateInMillis = 0;
    }

    /**
     * Loads the stored settings map for appWidgetId through SettingsManager and resolves it at
     * once.
     */
    public WidgetInstanceSettings(Context context, int appWidgetId) {
        // this() must run first so the runtime defaults exist before initSettings reads or
        // overwrites fields.
        this();
        this.context = context;
        this.appWidgetId = appWidgetId;
        allWidgetSettings = SettingsManager.getInstance().loadAllWidgetSettings(context, appWidgetId);
        initSettings();
    }

    /**
     * Drops only the day selection; the selected month stays, so the calendar remains on the month
     * being viewed.
     */
    private void clearDaySelection() {
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;
    }

    /**
     * Delete all cached remote view of events
     */
    private void clearListItemCache() {
        if (showCompletedEvents == true) {
            return;
        }
        // getEvents may trigger a load when the array is still null.
        Event[] events = getEvents();

        for (Event event : events) {
            event.setRemoteView(null);

            if (event instanceof CalendarEvent) {
                break;
            }
        }
    }

    /**
     * Returns the calendar to today's month and removes any day selection, which makes
     * isNavigating false again.
     */
    private void clearMonthSelection() {
        monthCalendarSelectedMonth = null;
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;
    }

    /**
     * Create a deep copy of the provided widget settings and return a new instance
     *
     * @param settings     Origin settings
     * @param appWidgetId  New widgetId
     * @return             new instance
     */
    public static WidgetInstanceSettings copy(WidgetInstanceSettings settings, int appWidgetId) {
        // Builds the copy through the no-arg constructor, so its events are null and its
        // navigation state is at today's month; only context and the settings map are carried
        // over.
        WidgetInstanceSettings newWidgetInstanceSettings = new WidgetInstanceSettings();

        newWidgetInstanceSettings.setContext(settings.getContext());
        newWidgetInstanceSettings.setAppWidgetId(appWidgetId);
        // The entries are copied into a new HashMap, so later changes to either instance's map do
        // not reach the other; the context object itself is shared.
        newWidgetInstanceSettings.setAllWidgetSettings(new HashMap<String, String>());
        newWidgetInstanceSettings.getAllWidgetSettings().putAll(settings.getAllWidgetSettings());
        // Resolving under the new id matters because several results depend on it, such as
        // notification-widget handling, preview handling and pro status.
        newWidgetInstanceSettings.initSettings();

        return newWidgetInstanceSettings;
    }

    /**
     * Creates a new array of events, leaving out all events that are NULL
     *
     * @param eventsRemoved number of events that were set to NULL
     */
    private void createNewEventArray(int eventsRemoved) {

        setEventsChanged(true);

        // When eventsRemoved exceeds the array length the method returns with the array untouched,
        // although eventsChanged is already true.
        if (events.length - eventsRemoved < 0) {
            return;
        }

        // An array that Utility.isEmpty reports as empty is replaced before the loop runs: by an
        // empty array when hideNoEventsHint is set, otherwise by a single placeholder that the
        // loop then keeps.
        if (Utility.isEmpty(events)) {
            if (hideNoEventsHint == true) {
                setEvents(new Event[]{});
            } else {
                setEvents(new Event[]{new NoEventsPlaceholderEvent()});
            }
        }
        Event lastItem = null;

        List<Event> e = new ArrayList<>();
        for (int i = 0; i < events.length; i++) {
            if (events[i] == null) {
                continue;
            }
            // Only one day caption per day
            Event currentItem = events[i];
            if (currentItem instanceof DayCaptionEvent && lastItem instanceof DayCaptionEvent) {
                e.set(e.size() - 1, currentItem);
            } else if (currentItem instanceof WeekDividerEvent
                    && (lastItem instanceof WeekDividerEvent
                    || lastItem instanceof DayCaptionEvent)) {
                e.set(e.size() - 1, currentItem);
            } else {
                e.add(currentItem);
                lastItem = currentItem;
            }
        }
            // The compacted list replaces the field; its length equals the number of kept items.
            events = new Event[e.size()];
            events = e.toArray(events);

            setEvents(events);
    }

    /**
     * Delete todays all day events once the time set in "all day events not after" has passed
     *
     * @return number of deleted events
     */
    private int deleteTodaysAllDayExpiredEvents() {
        // Runs only when the option is on, events are loaded, all-day events are shown, and this
        // day's deletion has not already happened.
        if (showAllDayEventsNotAfter != true || events == null || showAllDayEvents == false || allDayEventsRemoved == true) {
            return 0;
        }
        // The five-second margin lets the expiry count as reached slightly early: with expiry at
        // 10:00:00 and now 09:59:56, now plus 5 s is 10:00:01, which is not earlier than the
        // expiry, so deletion proceeds.
        if (showAllDayEventsNotAfterTimeInMillis > (new Date().getTime() + 5000)) {
            // Expire time has not yet been reached
            return 0;
        }

        Date today = new Date();
        int deletedEvents = 0;
        // The flag is set before scanning, so even a pass that deletes nothing is not repeated
        // until updateEvents(boolean) clears it on a day change.
        allDayEventsRemoved = true;

        for (int i = 0; i < events.length; i++) {
            Event e = events[i];

            if (e instanceof TaskEvent) {
                continue;
            }
            if ((e instanceof CalendarEvent) == false) {
                // Not a calendar event
                continue;
            }

            if (Utility.eventIsToday(e, today) == false) {
                // Not on todays date
                break;
            }
            // Only all-day events are removed; timed events on today's date are left for
            // updateEvents() to handle by their end time.
            if (e.isAllDay() && (e instanceof PromotionEvent) == false) {
                events[i] = null;
                deletedEvents++;
            }
        }
        return deletedEvents;
    }

    /**
     * Load settings from backup
     */
    public static WidgetInstanceSettings fromBackup(Context context, int widgetId, String content) {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettings();

        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(widgetId);
        widgetInstanceSettings.setAllWidgetSettings(new BackupManagerImpl(context, SettingsManager.getInstance()).readBackupProperties(content));
        widgetInstanceSettings.initSettings();

        return widgetInstanceSettings;
    }

    /**
     * Reads an XML properties stream; Properties.loadFromXML throws IOException on read errors or
     * malformed XML, which propagates before any settings are resolved, and it closes the stream
     * after loading.
     */
    public static WidgetInstanceSettings fromProperties(Context context, int widgetId, InputStream inputStream) throws IOException {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettings();

        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(widgetId);
        Properties properties = new Properties();
        properties.loadFromXML(inputStream);
        // The Properties object is converted to the string map that initSettings expects.
        widgetInstanceSettings.setAllWidgetSettings(new BackupManagerImpl(context, SettingsManager.getInstance()).toMap(properties));
        widgetInstanceSettings.initSettings();

        return widgetInstanceSettings;
    }

    /**
     * Load theme from assets and initialize setting
     */
    public static WidgetInstanceSettings fromTheme(Context context, int widgetId, String fullPathToTheme) {
        WidgetInstanceSettings widgetInstanceSettings = new WidgetInstanceSettings();

        widgetInstanceSettings.setContext(context);
        widgetInstanceSettings.setAppWidgetId(widgetId);
        widgetInstanceSettings.setAllWidgetSettings(new BackupManagerImpl(context, SettingsManager.getInstance()).readFileFromAssets(fullPathToTheme));
        widgetInstanceSettings.initSettings();

        return widgetInstanceSettings;
    }

    /**
     * Computes root, list, toolbar and month container padding. All four start with the standard
     * left/right padding; when the list item background element is shown (list backgrounds with
     * the widget background hidden, or the notification widget) the root loses its padding and
     * list items reach the edges, otherwise only the root keeps it. The notification widget then
     * applies its own side padding and two extra dp top and bottom, and simple display mode
     * replaces the toolbar padding. It reads values set earlier in initSettings, so it runs near
     * the end of it.
     */
    private void initPadding() {
        boolean showListItemBackgroundElement = listitemBackgroundEnabled && listitemHideWidgetBackground ||
                isNotificationWidget();

        // Save standard padding values
        int standardPadding = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        int notificationPadding = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding_notification));
        // The notification padding applies only when widgetNotificationNoLeftRightPadding is true;
        // otherwise zero is used.
        if (widgetNotificationNoLeftRightPadding == false) {
            notificationPadding = 0;
        }

        // Four separate instances are created so that the later per-side setters adjust each area
        // independently.
        rootPadding = new Padding(standardPadding, 0, standardPadding, 0);
        listPadding = new Padding(standardPadding, 0, standardPadding, 0);
        toolbarPadding = new Padding(standardPadding, 0, standardPadding, 0);
        monthContainerPadding = new Padding(standardPadding, 0, standardPadding, 0);

        // With the background element shown the root padding is removed and list items span the
        // full width; the toolbar keeps only its left inset.
        if (showListItemBackgroundElement == true) {
            rootPadding = new Padding(0, 0, 0, 0);
            listPadding.setLeftRightPadding(0);
            toolbarPadding.setRight(0);
            if (listitemHideWidgetBackground && monthCalendarShow == false) {
                // Half the border radius is added with integer division, for example a standard 16
                // px and a radius of 7 give 16 + 3 = 19 px; a three-column header then resets it
                // to 0.
                toolbarPadding.setLeft(toolbarPadding.getLeft() + listitemBorderRadius / 2);

                if (headerWithIcon) {
                    toolbarPadding.setLeft(0);
                }
                if (isCalendarColorDotVisible()) {
                    int dotSpacing = defaultTitleSettings.fontSize();
                }
            }
        } else {
            // Without the background element the widget's own padding comes from the root alone,
            // so the inner areas are set to zero.
            listPadding = new Padding(0, 0, 0, 0);
            toolbarPadding = new Padding(0, 0, 0, 0);
            monthContainerPadding = new Padding(0, 0, 0, 0);
        }
        if (isNotificationWidget()) {
            listPadding.setLeftRightPadding(notificationPadding);
            toolbarPadding.setLeftRightPadding(notificationPadding);
            monthContainerPadding.setLeftRightPadding(notificationPadding);

            if (showListItemBackgroundElement == false) {
                rootPadding.setLeftRightPadding(notificationPadding);
            }

            // The notification widget always gains twoDP above and below, which relies on twoDP
            // having been set earlier in initSettings.
            rootPadding.setTop(rootPadding.getTop() + twoDP);
            rootPadding.setBottom(rootPadding.getBottom() + twoDP);
        }

        if (isSimpleDisplayMode()) {
            // Flat mode uses fixed toolbar insets of 6 dp left and 8 dp right, replacing
            // everything computed above.
            toolbarPadding = new Padding(Utility.dpToPx(context, 6), 0, Utility.dpToPx(context, 8), 0);
        }
    }

    /**
     * Must be called after initSettings
     */
    private void loadEvents() {
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION
                && showWidgetAsNotification == false) {
            return;
        }
        if (Utility.isProVersion(context, appWidgetId) == true) {
            loadEvents(false);
        } else {
            loadEvents(Utility.isTestPhaseExpired(context));
        }
    }

    /**
     * In single-day mode the query uses day-selected settings with multi-day splitting on, then
     * keeps only events whose begin is on the selected day; otherwise it uses the general settings
     * for this widget. Either way eventsChanged is set first.
     */
    private void loadEvents(boolean limitedAccess) {
        setEventsChanged(true);
        if (hasSelectedDay()) {
            CalendarSettings settings = new CalendarSettingsDaySelected(context, appWidgetId);
            settings.setSplitMultiDayEvents(true);
            Event[] tmpEvents = new CalendarAccessor(context).getEvents(settings, limitedAccess);
            List<Event> events = new ArrayList<>();

            for (Event event : tmpEvents) {
                if (Utility.datesAreOnSameDay(event.getBegin(), monthCalendarSelectedDay)) {
                    events.add(event);
                }
            }
            // If the query returned only a placeholder, that placeholder is kept so the day shows
            // the no-events hint; with [placeholder] as input the filter yields an empty list, and
            // the placeholder is then added back.
            if (events.size() == 0 && tmpEvents.length == 1 && tmpEvents[0] instanceof NoEventsPlaceholderEvent) {
                events.add(tmpEvents[0]);
            }
            setEvents(events.toArray(new Event[events.size()]));
        } else {
            setEvents(new CalendarAccessor(context).getEvents(new CalendarSettingsGeneral(context, appWidgetId), limitedAccess));
        }
    }

    /**
     * Stores the flag and returns the same value.
     */
    private boolean setEventsChanged(boolean daysChanged) {
        this.eventsChanged = daysChanged;
        return daysChanged;
    }

    /**
     * The stored setting is a time of day in milliseconds since midnight; -1 (also the default)
     * falls back to 10 hours. The value is split into hours and remaining minutes and applied to
     * today's local date with seconds zeroed: 37,800,000 ms gives 10 h plus 1,800,000 ms, i.e. 30
     * min, so the expiry becomes today 10:30:00.000.
     */
    private void setExpireDateForAllDayEvents() {
        long defaultValue = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, "-1"));
        if (defaultValue == -1) {
            // fallback
            defaultValue = TimeUnit.HOURS.toMillis(10);
        }

        int hours = (int) TimeUnit.MILLISECONDS.toHours(defaultValue);
        defaultValue -= TimeUnit.HOURS.toMillis(hours);
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(defaultValue);

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hours);
        calendar.set(java.util.Calendar.MINUTE, minutes);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        showAllDayEventsNotAfterTimeInMillis = calendar.getTimeInMillis();
    }

    /**
     * Checks whether an event is deprecated and a new event array has to be created
     *
     * @return true if events were removed
     */
    private boolean updateEvents() {
        if (events == null) {
            return false;
        }
        if (hasSelectedDay()) {
            // Dont update if in monthcalendar clicked day mode
            return false;
        }

        // Don't delete events in month mode
        if (isMonthCalendarInTodaysMonth() == false) {
            return false;
        }

        int deletedEvents = 0;

        // Ended events are removed only when completed events are hidden; the all-day expiry below
        // runs regardless.
        if (showCompletedEvents == false) {
            // Delete old events
            for (int i = 0; i < events.length; i++) {
                Event e = events[i];
                if (e instanceof TaskEvent) {
                    // Tasks are not deleted here
                    continue;
                }
                if ((e instanceof CalendarEvent) == false) {
                    // Not a calendar event
                    continue;
                }

                final EventHappen when = e.when();
                if (when == EventHappen.Tomorrow && when == EventHappen.Later) {
                    break;
                }
                // An event is dropped once its end is at most one second after now, so with an end
                // of 14:30:00.000 and now 14:29:59.200 it is already removed.
                Date end = Utility.clearSeconds(e.getEnd());
                if (end.getTime() <= new Date().getTime() + 1000) {
                    events[i] = null;
                    deletedEvents++;
                }
            }
        }

        // Both deletion passes add to one count so a single compaction handles all nulls.
        deletedEvents += deleteTodaysAllDayExpiredEvents();

        if (deletedEvents > 0) {
            // Compaction must come before clearing the cache, since clearListItemCache walks the
            // array and cannot handle null entries.
            createNewEventArray(deletedEvents);
            clearListItemCache();
            return true;
        }

        return false;
    }

    /**
     * This and the other profile-picture predicates each compare contactEventsShowProfilePicture
     * with fixed strings; "show_placeholder_icon_if_no_profile_picture" makes both this and
     * showProfilePicture true.
     */
    public boolean canShowDefaultIconAsProfilePicture() {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon")
                || contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    /**
     * Handles a click on a calendar day: a previous selection is remembered and flagged as a
     * subsequent change, then both the selected day and selected month become the clicked date, so
     * getMonthCalendarsCurrentMonth follows the click.
     */
    void evCalendarDayClicked(Date selectedDay) {
        if (this.monthCalendarSelectedDay != null) {
            // User clicked on another day
            monthCalendarSubsequentDayChangeEvent = true;
            monthCalendarPreviousSelectedDay = this.monthCalendarSelectedDay;
        } else {
            monthCalendarSubsequentDayChangeEvent = false;
        }
        setIsNextMonthEvent(true);
        this.monthCalendarSelectedDay = selectedDay;
        this.monthCalendarSelectedMonth = selectedDay;
    }

    /**
     * Moves one month forward from the shown month (today's when none is selected);
     * java.util.Calendar clamps the day, so the 31st of a month followed by a 30-day month lands
     * on the 30th, which is harmless because getStartDateInMillis uses day 1.
     */
    void evNextMonthInMonthCalendar() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(getMonthCalendarsCurrentMonth());
        calendar.add(java.util.Calendar.MONTH, 1);
        monthCalendarSelectedMonth = calendar.getTime();
        clearDaySelection();
        setIsNextMonthEvent(true);

    }

    /**
     * Same as the forward step with -1 month; the day selection is cleared so the month view is
     * shown rather than a single day.
     */
    void evPreviousMonthInMonthCalendar() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(getMonthCalendarsCurrentMonth());
        calendar.add(java.util.Calendar.MONTH, -1);
        monthCalendarSelectedMonth = calendar.getTime();
        clearDaySelection();
        setIsNextMonthEvent(true);
    }

    /**
     * Clears the day selection first, so the else branch always runs: the month selection is
     * dropped too and the next-month flag is raised, leaving the widget on today's month.
     */
    void evReturnToTodaysMonth() {
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;

        if (monthCalendarSelectedDay != null) {
            monthCalendarSelectedDay = null;
            monthCalendarPreviousSelectedDay = null;

        } else {
            monthCalendarSelectedMonth = null;

            setIsNextMonthEvent(true);
        }
    }

    public Map<String, String> getAllWidgetSettings() {
        return allWidgetSettings;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Base spacing is 1.5 dp; list item backgrounds use the background spacing constant, and
     * single-line layout overrides both with 1 dp. At a density of 2 that is 3 px for the base and
     * 2 px for single-line.
     */
    public int getDefaultSpaceBetweenListitems() {
        int spaceBetweenListitems = Utility.dpToPx(context, 1.5f);

        if (listitemBackgroundEnabled) {
            spaceBetweenListitems = Utility.dpToPx(context, Constants.LISTITEM_BACKGROUND_SPACING_IN_DP);
        }

        if (useSinglelineLayout) {
            spaceBetweenListitems = Utility.dpToPx(context, 1.0f);
        }
        return spaceBetweenListitems;
    }

    /**
     * Gets the events to show.
     * May load the events from the calendar provider before returning them.
     */
    public Event[] getEvents() {
        if (events == null) {
            loadEvents();
        }

        return events;
    }

    public boolean getEventsChanged() {
        return eventsChanged;
    }

    public void setHeaderMonthCalendar(SettingsManager.LayoutElementSettings headerMonthCalendarSettings) {
        headerMonthCalendar = headerMonthCalendarSettings;
    }

    public SettingsManager.LayoutElementSettings getHeaderFirstRow() {
        return headerFirstRow;
    }

    public SettingsManager.LayoutElementSettings getHeaderMonthCalendar() {
        return headerMonthCalendar;
    }

    public SettingsManager.LayoutElementSettings getHeaderSecondRow() {
        return headerSecondRow;
    }

    public Float getHeaderSize() {
        return headerSize;
    }

    public int getListItemBackgroundElement() {
        return this.listitemBackgroundElement;
    }

    /**
     * While navigating the limit is effectively lifted so a whole selected month or day is shown.
     */
    public int getMaxNumberOfEvents() {
        if (isNavigating()) {
            return 9999;
        } else {
            return maxNumberOfEvents;
        }
    }

    public Date getMonthCalendarPreviousSelectedDay() {
        return monthCalendarPreviousSelectedDay;
    }

    /**
     * Returns a new Date for now on each call when no month is selected, so callers always get
     * today's month without any stored state.
     */
    public Date getMonthCalendarsCurrentMonth() {
        if (monthCalendarSelectedMonth == null) {
            return new Date();
        }

        return monthCalendarSelectedMonth;
    }

    long getNextUpdateTimestampInMillis() {
        return nextUpdateInMillis;
    }

    public int getPaddingWrapperElement() {
        return this.paddingWrapperElement;
    }

    public Date getSelectedDay() {
        return monthCalendarSelectedDay;
    }

    public int getSpaceBetweenListitems() {
        return spaceBetweenListitems;
    }

    /**
     * Convenience overload passing false.
     */
    public Long getStartDateInMillis() {
        return getStartDateInMillis(false);
    }

    /**
     * Returns the first day of the selected month, the start of today when
     * completed events are shown, or the current time otherwise
     */
    public Long getStartDateInMillis(boolean removeTimeCount) {
        // For another month, the result is local midnight of its first day, e.g. a selected date
        // on the 17th gives the 1st at 00:00; in today's month, midnight today when completed
        // events are shown, so today's finished events are loaded too, otherwise the current
        // instant.
        if (isMonthCalendarInTodaysMonth() == false) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(getMonthCalendarsCurrentMonth());
            calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
            return Utility.getDateWithNoTimeElapsed(calendar.getTime()).getTime();
        } else if (isShowCompletedEvents() == true) {
            return Utility.getDateWithNoTimeElapsed(new Date()).getTime();
        } else {
            return new Date().getTime();
        }
    }

    public int getTodayDateColor() {
        return this.todayDateColor;
    }

    public SettingsManager.LayoutElementSettings getTodayDateIcon() {
        return this.todayDateIcon;
    }

    public RemoteViews getWidgetRemoteView() {
        return this.widgetRemoteView;
    }

    public boolean hasDayChanged() {
        return dayHasChanged;
    }

    /**
     * Checks whether updateEvents() should be called or not
     */
    public boolean hasEventsThatNeedUpdate() {
        if (events == null || events.length == 0) {
            return false;
        }
        Date today = new Date();

        for (Event event : events) {

            if ((event instanceof CalendarEvent) == false) {
                // Not a calendar event
                continue;
            }

            if (Utility.eventIsToday(event, today) == false) {
                // Event not today
                return false;
            }

            if (event.isAllDay() == false) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSelectedDay() {
        return monthCalendarSelectedDay != null;
    }

    /**
     * True only for list backgrounds that are not divided, i.e. the continuous shaped background.
     */
    public boolean hasShapedBackgroundDays() {
        return listitemBackgroundEnabled && listitemsDivide == false;
    }

    /**
     * True only in plain agenda mode, not single-line, when the event range option is on and
     * multi-day events are not split; initSettings always sets splitMultiDayEvents to true, and
     * only the non-pro reset sets it to false.
     */
    public boolean hideDateRange() {
        return agendaDayShowRangeOfEvent && splitMultiDayEvents == false
                // Display mode
                && isAgendaDisplayMode()
                && isAgendaSinglelineDisplayMode() == false;
    }

    /**
     * Resolves every setting from allWidgetSettings in a fixed order: later steps read fields set
     * by earlier ones (display mode, scaling, dp sizes, list background flags), initPadding runs
     * once those exist, and the non-pro reset runs last so it overrides stored choices. It also
     * resets the month-calendar navigation, so calling it again returns the widget to today.
     */
    public void initSettings() {

        // First-open date is an app-wide setting, so it is read from the general settings store
        // rather than this widget's map.
        appFirstOpenedDateInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));

        if (appFirstOpenedDateInMillis == 0) {
            appFirstOpenedDateInMillis = new Date().getTime();
        }

        headerAbbreviateMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateMonth, "false"));
        headerAbbreviateWeekday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateWeekday, "false"));
        showAllDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEvents, "true"));
        // The not-after option is meaningful only when all-day events are shown at all.
        showAllDayEventsNotAfter = showAllDayEvents && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfter, "false"));
        showAllDayEventsNotAfterTimeInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(TimeUnit.HOURS.toMillis(10))));
        // The raw value loaded just above is replaced here by today's absolute expiry time.
        setExpireDateForAllDayEvents();

        isProVersion = Utility.isProVersion(context, appWidgetId);
        hasTaskSubscription = Utility.hasTaskSubscription(context);

        // Dimension resources are in pixels for the current density and are rounded to whole
        // pixels for layout use.
        oneDP = Math.round(context.getResources().getDimension(R.dimen.general_one_dp));
        twoDP = Math.round(context.getResources().getDimension(R.dimen.general_two_dp));
        threeDP = Math.round(context.getResources().getDimension(R.dimen.general_three_dp));
        fourDP = Math.round(context.getResources().getDimension(R.dimen.general_four_dp));
        fiveDP = Math.round(context.getResources().getDimension(R.dimen.general_five_dp));

        scaling = Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.Scaling, "1.0"));

        paddingWhenBordered = Math.round(context.getResources().getDimension(R.dimen.widget_padding_when_border));
        // Fixed here, so every later mode check in this method and in the is*DisplayMode methods
        // sees the inline agenda mode.
        showWeeks = CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString();

        listitemBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
        listitemBackgroundEventOnly = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemEventOnly, Constants.LISTITEM_EVENT_ONLY));
        // Local flag for the plain agenda mode only, excluding both inline variants; it limits the
        // event-only background here and feeds the text padding decision further down.
        boolean isAgendaDisplayMode = isAgendaDisplayMode()
                && isInlineAgendaDisplayMode() == false
                && isInlineAgendaSingleLineDisplayMode() == false;
        // Event-only backgrounds need list backgrounds enabled, the setting on, and plain agenda
        // mode; failing any of these it is false.
        listitemBackgroundEventOnly = listitemBackgroundEventOnly && isAgendaDisplayMode;
        listitemBackgroundElement = listitemBackgroundEventOnly ? R.id.item_background2 : R.id.item_background;
        paddingWrapperElement = listitemBackgroundEventOnly ? R.id.padding_wrapper2 : R.id.padding_wrapper;

        // Dividing items, and the extra spacing that depends on it, both require list backgrounds
        // to be enabled.
        listitemsDivide = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemDivide, Constants.LISTITEM_DIVIDE));
        listitemsIncreaseSpaceBetweenListitems = listitemsDivide && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemIncreaseSpaceBetweenListitems, Constants.LISTITEM_INCREASE_SPACE_BETWEEN_LISTITEMS));

        // Special mode
        useSinglelineLayout = showWeeks.contains(Constants.SINGLE_LINE_SUFFIX);
        detailsRightAligned = useSinglelineLayout && showWeeks.contains(Constants.DETAILS_RIGHT_ALIGN_KEY);
        singleLineModeShowEndTime = useSinglelineLayout && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SingleLineModeShowEndDate, String.valueOf(Constants.SINGLE_LINE_MODE_SHOW_END_TIME)));

        agendaDayIncreasePadding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayIncreasePadding, Constants.AGENDA_DAYS_INCREASE_PADDING));
        agendaDayAlignToLeft = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayAlignLeft, Constants.AGENDA_DAYS_ALIGN_TO_LEFT));
        agendaDayPaddingTop = 0;
        agendaDayPaddingBottom = 0;
        agendaDayPaddingLeft = Math.round(context.getResources().getDimension(R.dimen.agenda_day_padding_left));
        agendaDayPaddingRight = Math.round(context.getResources().getDimension(R.dimen.agenda_day_padding_right));

        // With event-only backgrounds the agenda day's right padding is halved, for example 12 px
        // becomes 6 px.
        if (listitemBackgroundEnabled && listitemBackgroundEventOnly) {
            agendaDayPaddingRight /= 2;
        }

        // Inline agenda mode never aligns the day left and always uses the left-style icon,
        // overriding the stored preference.
        if (isInlineAgendaDisplayMode()) {
            agendaDayAlignToLeft = false;

        }
        agendaDayIconId = agendaDayAlignToLeft ? R.drawable.ic_calendar_icon_left : R.drawable.ic_calendar_icon;
        if (isInlineAgendaDisplayMode()) {
            agendaDayIconId = R.drawable.ic_calendar_icon_left;
        }

        // Left-aligned days without list backgrounds take the widget's standard side padding on
        // the right.
        if (listitemBackgroundEnabled == false && agendaDayAlignToLeft) {

            // Left aligned agenda date with normal style
            // Default right padding
            agendaDayPaddingRight = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        }
        if (agendaDayIncreasePadding) {
            agendaDayPaddingRight += Math.round(context.getResources().getDimension(R.dimen.agenda_day_padding_right_additional));
        }

        // For left alignment the two paddings swap sides, e.g. left 4 and right 12 become left 12
        // and right 4; inline mode is excluded.
        if (agendaDayAlignToLeft && isInlineAgendaDisplayMode() == false) {
            int temp = agendaDayPaddingLeft;
            agendaDayPaddingLeft = agendaDayPaddingRight;
            agendaDayPaddingRight = temp;
        }

        tasksEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));

        // Tasks need a subscription and at least one resolved account; either missing turns them
        // off whatever was stored.
        if (hasTaskSubscription == false) {
            tasksEnabled = false;
        }

        tasksAccounts = Utility.resolveAccountNames(context, Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksAccounts, "-1"), "-1"));
        if (tasksAccounts.isEmpty()) {
            tasksEnabled = false;
        }
        // Task interval, lists and color are loaded only when tasks stay enabled; otherwise those
        // fields keep their previous values.
        if (tasksEnabled == true) {
            tasksSyncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL)));
            tasksLists = Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksLists, "-1"), "-1");
            // The task source color falls back to the contact events source color constant.
            tasksSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
        }

        contactEventsEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsEnabled, String.valueOf(Constants.CONTACT_EVENTS_ENABLED)));
        contactEventsSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
        contactEventsShowProfilePicture = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsProfilePictures, String.valueOf(Constants.CONTACT_EVENTS_PROFILE_PICTURE));

        listitemBackgroundColorTodayUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundTodayUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));
        listitemBackgroundColorUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_USE_SOURCE_CALENDAR_COLOR));

        listitemBackgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColor, Constants.LISTITEM_BACKGROUND_COLOR));
        listitemBackgroundColorAgendaDay = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorAgendaDay, Constants.LISTITEM_BACKGROUND_COLOR_AGENDA_DAY));
        listitemBackgroundColorToday = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorToday, Constants.LISTITEM_BACKGROUND_COLOR_TODAY));
        listitemBackgroundColorCurrentUseTodaysSettings = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrentUseTodaySettings, Constants.LISTITEM_BACKGROUND_COLOR_CURRENT_USE_TODAY_SETTINGS));
        // The current-event background either mirrors today's color and source-color choice, or is
        // loaded separately with today's values as its defaults.
        if (listitemBackgroundColorCurrentUseTodaysSettings == false) {
            listitemBackgroundColorCurrent = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrent, String.valueOf(listitemBackgroundColorToday)));

            listitemBackgroundColorCurrentUseSourceCalendarColor =
                    Boolean.valueOf(
                            SettingsManager.getInstance()
                                    .loadSetting(
                                            allWidgetSettings,
                                            Settings.ListitemBackgroundCurrentUseSourceCalendarColor,
                                            String.valueOf(listitemBackgroundColorTodayUseSourceCalendarColor)
                                    )
                    );
        } else {
            listitemBackgroundColorCurrent = listitemBackgroundColorToday;
            listitemBackgroundColorCurrentUseSourceCalendarColor = listitemBackgroundColorTodayUseSourceCalendarColor;
        }
        listitemHideWidgetBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHideWidgetBackround, Constants.LISTITEM_HIDE_WIDGET_BACKGROUND));
        listitemHeight = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHeight, Constants.LISTITEM_HEIGHT)));
        // The inline agenda day height falls back to the stored list item height and then to the
        // constant, and is scaled the same way.
        listitemInlineAgendaDayHeight = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundHeight, SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHeight, Constants.LISTITEM_HEIGHT))));
        listitemBorderRadius = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBorderRadius, Constants.LISTITEM_BORDER_RADIUS)));
        spaceBetweenDifferentAgendaDays = fiveDP * 2;
        spaceBetweenListitems = getDefaultSpaceBetweenListitems();

        // Undivided backgrounds are drawn as one filled area, so the gap between items is removed.
        if (listitemsDivide == false && listitemBackgroundEnabled) {
            // Draw fill areas
            spaceBetweenListitems = 0;
        }

        if (listitemBackgroundEnabled && listitemsDivide && listitemsIncreaseSpaceBetweenListitems) {
            // Add a little more space between items
            spaceBetweenListitems += twoDP;
            spaceBetweenDifferentAgendaDays += twoDP;
        }

        showCalendarColorType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCalendarColor, "off");

        // Boolean values from older settings are mapped to the current type strings: "true"
        // becomes a line with round borders and "false" becomes off.
        if (showCalendarColorType.equals("true")) {
            showCalendarColorType = "line_round_borders";
        } else if (showCalendarColorType.equals("false")) {
            showCalendarColorType = "off";
        }

        showCalendarColor = !showCalendarColorType.equals("off");

        // Round edges are only switched on here, never off, so the field keeps true from an
        // earlier initSettings call.
        if (showCalendarColorType.contains("round_borders")) {
            showCalendarColorUseRoundEdges = true;
        }
        showCalendarColorBigIndicator = showCalendarColorType.contains("_big");

        widget_padding_left_right = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        widget_padding_right = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding));

        invisibleHeader = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("none");
        compactHeader = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("compact");

        notification_widget_padding_right = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding_notification));
        notification_widget_padding_left = Math.round(context.getResources().getDimension(R.dimen.widget_left_padding_notification));

        // Flat mode without a header moves notification content five extra pixels in, threeDP plus
        // twoDP.
        if (isSimpleDisplayMode() && invisibleHeader) {
            this.notification_widget_padding_left = notification_widget_padding_left + threeDP + twoDP;
        }

        showDayCountdown = true;
        hideRemainingTimeCount = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideRemainingTimeCountOnCurrentEvents, "false")
        );
        hideTimeCountForSoonUpcomingEvents = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideTimeCountForSoonHappeningEvents, "false")
        );
        increaseSpaceBetweenDifferentAgendaDays = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true")
        );
        agendaDayRepeatAgendaDate = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayRepeatAgendaDate, Constants.AGENDA_DAYS_REPEAT_AGENDA_DATE)
        );
        agendaDayCaptionBackgroundEnabled = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundEnabled, "false")
        );

        agendaDayShowRangeOfEvent = isAgendaDisplayMode()
                && isAgendaSinglelineDisplayMode() == false
                && Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayShowRangeOfEvent, Constants.AGENDA_DAYS_SHOW_RANGE_OF_EVENT)
        );
        agendaDayUppercase = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDaysUppercase, "false")
        );

        // Notification options apply only to the notification widget id; every other widget has
        // them all forced to false.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            amountOfItemsBeforeBigNotificationLayout = 0;
            String useWidgetAsNotification = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
            // Anything other than the Off value enables the notification, including IfNotEmpty,
            // which also sets the only-if-not-empty flag.
            showWidgetAsNotification = (useWidgetAsNotification.equals(PreferenceShowNotificationWidget.Off.toString()) == false);

            showWidgetAsNotificationOnHighPriority = Boolean.valueOf(
                    SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationPriority, Boolean.FALSE.toString())
            );
            showWidgetAsNotificationOnlyIfNotEmpty = useWidgetAsNotification.equals(PreferenceShowNotificationWidget.IfNotEmpty.toString());
            // Lockscreen-only display is possible only with high priority enabled.
            widgetNotificationOnlyOnLockscreen = showWidgetAsNotificationOnHighPriority && Boolean.valueOf(
                    SettingsManager.getInstance()
                            .loadSetting(allWidgetSettings, Settings.WidgetNotificationOnlyOnLockscreen, Constants.NOTIFICATION_WIDGET_LOCKSCREEN_ONLY.toString())
            );
            widgetNotificationTransparentIcon = Boolean.valueOf(
                    SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationTransparentIcon, Boolean.FALSE.toString())
            );
        } else {
            showWidgetAsNotification = false;
            widgetNotificationOnlyOnLockscreen = false;
            widgetNotificationTransparentIcon = false;
            showWidgetAsNotificationOnlyIfNotEmpty = false;
            showWidgetAsNotificationOnHighPriority = false;
        }

        disableScrolling = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.DisableScrolling, "false")
        );
        headerSize = Float.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderSize, "1.0")
        );
        headerBold = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderBold, String.valueOf(Constants.HEADER_BOLD))
        );
        showEventLocation = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowEventLocation, "true")
        );
        sourceCalendars = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SourceCalendars, "");
        maxNumberOfEvents = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MaxNumberOfEvents, "99")
        );
        relevantTimeframeInDays = 1;

        /**
         * Load layout elements
         */
        defaultTitleSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.Title);
        defaultDetailSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.AppointmentDetails);
        badgeCurrentEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeNow, GeneralLayoutElements.AppointmentDetails);
        badgeSoonEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeToday, GeneralLayoutElements.AppointmentDetails);
        badgeUseCalendarColor = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesColorFromCalendar, "false")
        );
        badgeBorderRadius = Utility.dpToPx(
                context,
                Integer.valueOf(
                        SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgesBorderRadius, String.valueOf(Constants.BADGE_DEFAULT_RADIUS))
                ).intValue()
        );
        badgeRoundBadge = badgeBorderRadius != 0;
        badgeBordered = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBordered, String.valueOf(Constants.BADGE_BORDERED))
        );
        badgeBorderedSoonUpcoming = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBorderedForSoonUpcoming, String.valueOf(Constants.BADGE_BORDERED))
        );
        useBadge = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadges, "true")
        );
        useBadgeSoonUpcoming = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesForSoonUpcoming, "true")
        );
        titleUseCalendarColor = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorGeneral, "false")
        );
        titleUseCalendarColorNow = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorNow, "false")
        );
        titleUseCalendarColorToday = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorToday, "false")
        );
        titleUseCalendarColorTomorrow = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorTomorrow, "false")
        );
        titleUseCalendarColorCompleted = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorCompleted, "false")
        );

        hideNoEventsHint = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNoEventsHint, "false")
        );
        hideMultiDayEventCount = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideMultiDayEventCounter, "false")
        );
        splitMultiDayEvents = true;
        hideInvisibleSettingsArea = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideInvisibleSettingsArea, "false")
        );

        hideNavigationIcons = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNavigationIcons, String.valueOf(Constants.HIDE_NAVIGATION_BUTTONS))
        );
        hidePreferenceIcon = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HidePreferenceIcon, "false")
        );

        // Preview widget ids never show the preference icon; the non-pro reset later sets it to
        // false again for widgets outside the preview range.
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            hidePreferenceIcon = true;
        }

        widgetBorderColor = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR))
        );
        // The notification widget has no border, so hasWidgetBorderColor is false there unless the
        // non-pro reset sets it.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            widgetBorderColor = Color.TRANSPARENT;
        }
        hasWidgetBorderColor = Utility.isTransparent(widgetBorderColor) == false;

        // The icon color is parsed twice and split into an alpha value and a solid color.
        iconColorAlpha = Utility.getAlpha(
                Integer.valueOf(
                        SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))
                )
        );

        iconColorSolid = Utility.removeAlpha(
                Integer.valueOf(
                        SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))
                )
        );
        separatorColor = Color.TRANSPARENT;
        todayDateColor = SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayout.UIElements.TodayDateIcon).fontColor();

        smallHeader = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("normal") == false;
        headerWithIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("three_columns");

        hideAddEventButton = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideAddEventIcon, Boolean.FALSE.toString())
        );

        addEventButtonAction = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AddEventAction, "0")
        );
        todayDateIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayout.UIElements.TodayDateDateInIcon);
        // Header row settings are created empty on each call and then filled with font, scale,
        // color and size here.
        headerFirstRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerSecondRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerMonthCalendar = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);

        if (headerBold) {
            todayDateIcon.setTypeface("sans-serif-medium");
            headerFirstRow.setTypeface("sans-serif-medium");
            headerSecondRow.setTypeface("sans-serif-medium");
            headerMonthCalendar.setTypeface("sans-serif-medium");
        }
        // Header scale is the today-icon scale (1 when unset) times the header size, e.g. 1.2 ×
        // 0.5 = 0.6.
        double scale = todayDateIcon.scale == null ? 1 : todayDateIcon.scale;
        scale *= getHeaderSize();

        headerFirstRow.setScale(scale);
        headerSecondRow.setScale(scale);
        headerMonthCalendar.setScale(scale);

        headerFirstRow.setFontColor(getTodayDateColor());
        headerSecondRow.setFontColor(getTodayDateColor());
        headerMonthCalendar.setFontColor(getTodayDateColor());

        // Load default values
        headerFirstRow.setFontSize(14);
        headerSecondRow.setFontSize(22);
        headerMonthCalendar.setFontSize(18);

        if (isSimpleDisplayMode()) {
            headerSecondRow.setTypeface("sans-serif-light");
            headerSecondRow.setFontSize(28);
        } else if (isSmallHeader()) {
            headerFirstRow.setFontSize(16);
            headerSecondRow.setFontSize(16);
        }

        basePanel = SettingsManager.getInstance().loadSetting(
                allWidgetSettings,
                GeneralLayoutElements.BasePanel
        );

        // @todo make simple layout settings
        showWeekEvents = false;
        weekNumber = context.getString(R.string.general_week_number_short);
        // The 8 dp conversion is kept as the badge padding, after which leftPaddingInPx itself is
        // set to zero.
        leftPaddingInPx = Utility.convertDiptoPix(context, 8.0f);

        paddingForBadge = leftPaddingInPx;
        leftPaddingInPx = 0;

        roundCorners = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RoundCorners, "true")
        );
        backgroundCornersRadius = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS))
        );

        // Rounded corners are decided by the radius, so the RoundCorners value loaded above does
        // not affect the result.
        roundCorners = backgroundCornersRadius != 0;
        titleUseDefaultNow = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForNow, "true")
        );
        titleUseDefaultToday = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForToday, "true")
        );
        titleUseDefaultTomorrow = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true")
        );

        titleUseDefaultCompleted = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForCompleted, "false")
        );

        detailsUseDefaultNow = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForNow, "true")
        );
        detailsUseDefaultToday = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForToday, "true")
        );
        detailsUseDefaultTomorrow = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForTomorrow, "true")
        );
        detailsUseDefaultCompleted = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForCompleted, "false")
        );

        dateFormat = Utility.getDateFormat(context);

        // The letters are removed from the pattern and doubled spaces collapsed: for "EEE d MMM",
        // dropping M gives "EEE d" and dropping E gives "d MMM".
        if (isSimpleSingleDisplayMode()) {
            if (detailsRightAligned) {
                dateFormat = new SimpleDateFormat(dateFormat.toPattern().replaceAll("M", "").replaceAll("  ", " ").trim());
            } else {
                dateFormat = new SimpleDateFormat(dateFormat.toPattern().replaceAll("E", "").replaceAll("  ", " ").trim());
            }
        }

        timeShowOnTop = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimeShowOnTop, "false")
        );
        // Single-line layout never puts the time on top.
        if (useSinglelineLayout) {
            timeShowOnTop = false;
        }

        // Time format
        timeShowLeadingZero = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimeShowLeadingZero, "false")
        );
        if (timeShowLeadingZero) {
            timeFormat = Utility.getTimeFormatWithLeadingZero(context);
        } else {
            timeFormat = Utility.getTimeFormat(context);
        }

        simpleDateFormat = Utility.getDateFormatWithoutDay(context);

        weekSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.WeekInformation);
        weekBackgroundColor = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.WeekInformationBackgroundColor, String.valueOf(Constants.DEFAULT_WEEK_BACKGROUND_COLOR))
        );

        showCompletedEvents = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCompletedEvents, "false")
        );
        showDeclinedEvents = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowDeclinedEvents, "true")
        );
        showAttendeeStatus = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAttendeeStatus, "false")
        );
        showTodayTomorrowInsteadOfDate = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowTodayTomorrowInsteadOfDate, "true")
        );
        showAgendaDaysWithoutEvents = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAgendaDaysWithoutEvents, "false")
        );
        showInlineAgendaDaysSeparator = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowInlineAgendaDaysSeparator, "true")
        );

        multilineTitle = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AllowMultilineTitle, "false")
        );
        multilineDetails = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AllowMultilineDetails, "false")
        );

        firstDayOfWeek = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.FirstDayOfWeek, "2")
        );

        progressbarSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.ProgressBar);
        // The progress bar font size is stored in dp and converted to pixels here; transparentText
        // below copies the pixel size.
        progressbarSettings.setFontSize(Utility.dpToPx(context, progressbarSettings.fontSizeUnscaled().intValue()));
        progressbarEnable = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarEnable, "false")
        );
        progressbarUseCalendarColor = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarUseCalendarColor, "false")
        );
        // An invisible text element sized like the progress bar, used to reserve space.
        transparentText = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
        transparentText.setFontSize(progressbarSettings.fontSize());
        transparentText.setFontColor(Color.TRANSPARENT);

        showNotificationsInMinutes = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowNotifications, "-1")
        );

        widgetNotificationNoLeftRightPadding = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(!Utility.isXiaomi()))
        );

        persistentNotification = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.PersistentNotification, "false")
        );

        // Single-line agenda uses the inline day format, all other modes the day-on-top format.
        if (showWeeks.startsWith(CalendarSettingsGeneral.PresentationMode.DAYS_SINGLE_LINE.toString())) {
            dateFormatForDay = Utility.getDateFormatForDaysInline(context);
        } else {
            dateFormatForDay = Utility.getDateFormatForDaysDayOnTop(context);
        }
        dateFormatForDayRange = Utility.getDateFormatForDaysRange(context);
        dateFormatForDayRangeSameDay = Utility.getDateFormatForDaysWithRangeInSameMonth(context, true);
        dateInformationInDayModeSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutElements.DateInformationForDayMode);
        dateInformationInDayModeSettingsTodayDayColor = Integer.valueOf(
                SettingsManager.getInstance()
                        .loadSetting(allWidgetSettings, Settings.AgendaDayTodayDateColor,
                                String.valueOf(dateInformationInDayModeSettings.fontColor())
                        )
        );

        // For example with scaling 1.0, a factor of 1.5 and 75 dp equal to 150 px, the width is
        // 225 px; the cast truncates fractions.
        day_info_absolute_width = (int) (scaling * Utility.dpToPx(context, DAY_INFO_MAX_WIDTH)
                * Double.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.CalendarDayInformationWidthScaling, "1.0")
        )
        );

        monthCalendarType = SettingsManager.getInstance().loadSetting(
                allWidgetSettings,
                Settings.MonthCalendarType,
                MonthCalendarType.Modern.toString()
        );
        monthCalendarShow = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowMonthCalendar, Boolean.FALSE.toString())
        );
        monthCalendarCaptionsUppercase = Boolean.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarCaptionsUppercase, Boolean.FALSE.toString())
        );
        monthCalendarShowIndicatorsOfPastEvents = Boolean.valueOf(
                SettingsManager.getInstance()
                        .loadSetting(allWidgetSettings, Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, Constants.MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS)
        );
        monthCalendarShowIndicatorsOfNeighborMonth = Boolean.valueOf(
                SettingsManager.getInstance()
                        .loadSetting(allWidgetSettings, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, Constants.MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH)
        );
        // Navigation is reset on every resolve so a reloaded widget starts on today's month.
        monthCalendarSelectedMonth = null;
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;

        // Month calendar elements are loaded only when the calendar is visible, which excludes the
        // notification widget; otherwise they are cleared to null and given fixed fallbacks.
        if (isMonthCalendarVisible()) {
            todayDay = SettingsManager.getInstance().loadSetting(
                    allWidgetSettings,
                    GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY
            );
            calendarDays = SettingsManager.getInstance().loadSetting(
                    allWidgetSettings,
                    GeneralLayoutElements.MONTH_CALENDAR_DAY
            );

            calendarDaysOtherMonth = SettingsManager.getInstance().loadSetting(
                    allWidgetSettings,
                    GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH
            );
            calendarDaysWeekend = SettingsManager.getInstance().loadSetting(
                    allWidgetSettings,
                    GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND
            );

            // A weekend style without its own background gets the default weekend background.
            if (calendarDaysWeekend.backgroundColor(false) == null) {
                calendarDaysWeekend.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
            }

            monthCalendarDaysOfWeekend = SettingsManager.getInstance().loadSetting(
                    allWidgetSettings,
                    Settings.MonthCalendarDaysOfWeekend,
                    Constants.DEFAULT_WEEKEND_DAYS_KEYS
            );

            // Row height is the stored dp value times scaling, converted to pixels.
            calendarRowHeight = Utility.convertDiptoPix(
                    context,
                    scaling * Float.valueOf(
                            SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT)
                    )
            );

            weekNumbers = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            weekdaysCaption = SettingsManager.getInstance().loadSetting(
                    allWidgetSettings,
                    GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION
            );

            colorOfCurrentWeek = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT)));

            monthClassicEventIndicatorColorAlpha = Utility.getAlpha(
                    Integer.valueOf(
                            SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))
                    )
            );
            monthClassicEventIndicatorColorSolid = Utility.removeAlpha(
                    Integer.valueOf(
                            SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))
                    )
            );

            monthCalendarShowWeekNumbers = Boolean.valueOf(
                    SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString())
            );

            monthCalendarGridColor = Integer.valueOf(
                    SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR))
            );
            monthCalendarGridShow = Boolean.valueOf(
                    SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString())
            );
            monthCalendarRoundShapeForToday = Boolean.valueOf(
                    SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString())
            );
            // The round today shape is only supported by the modern calendar type and is switched
            // off for any other type.
            if (monthCalendarType.equals(MonthCalendarType.Modern.toString()) == false) {
                monthCalendarRoundShapeForToday = false;
            }

            monthCalendarGridRoundBorders = Boolean.valueOf(
                    SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridRoundBorders, Boolean.FALSE.toString())
            );

        } else {
            todayDay = null;
            calendarDays = null;
            calendarDaysOtherMonth = null;
            weekNumbers = null;
            weekdaysCaption = null;
            colorOfCurrentWeek = Color.GRAY;
            monthCalendarShowWeekNumbers = false;
            calendarRowHeight = 0;
        }

        // Timeline
        timelineEnabled = Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(allWidgetSettings, Settings.TimelineEnabled, Constants
                        .TIMELINE_ENABLED));

        // The notification widget never shows the timeline.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            this.timelineEnabled = false;
        }

        timeline = SettingsManager.getInstance().loadSetting(allWidgetSettings,
                GeneralLayoutElements.Timeline);
        timelineEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings,
                GeneralLayoutElements.TimelineEvent);
        Float timelineScaling = Float.valueOf(SettingsManager.getInstance().loadSetting
                (allWidgetSettings, Settings
                        .TimelineScaling, String.valueOf
                        (Constants
                                .TIMELINE_SCALING)));

        // Layout defaults are applied first and the timeline scaling is multiplied in afterwards,
        // so it scales the defaults as well.
        LayoutDefaultValues.timeline(timeline);
        LayoutDefaultValues.timelineEvent(timelineEvent);

        timeline.setScale(timeline.scale() * timelineScaling);
        timelineEvent.setScale(timelineEvent.scale() * timelineScaling);

        this.timelineCurrentTimeIndicatorColor = Integer.valueOf(
                SettingsManager.getInstance().loadSetting(allWidgetSettings,
                        Settings.TimelineCurrentTimeIndicatorColor, String.valueOf(Constants
                                .TIMELINE_CURRENT_TIME_INDICATOR_COLOR)));

        this.eventPositionEnabled = Boolean.valueOf(SettingsManager.getInstance()
                .loadSetting(allWidgetSettings, Settings.EventPositionEnabled, Constants
                        .EVENT_POSITION_ENABLED));
        this.eventPositionColor = Integer.valueOf(SettingsManager.getInstance()
                .loadSetting(allWidgetSettings, Settings.EventPositionColor, String.valueOf
                        (Constants
                                .EVENT_POSITION_COLOR)));
        // Alpha is extracted before it is removed from the color; swapping these two lines would
        // read the alpha of an already opaque color.
        this.eventPositionColorAlpha = Utility.getAlpha(this.eventPositionColor);
        this.eventPositionColor = Utility.removeAlpha(this.eventPositionColor);

        textPaddingLeft = 0;
        // Text padding is only set when list backgrounds are enabled. Simple layouts use 4 dp plus
        // half the border radius, e.g. radius 10 gives 9 dp; inline modes use 2 and event-only
        // backgrounds 7 in place of 4, so radius 10 gives 7 or 12 dp.
        if (listitemBackgroundEnabled) {
            boolean backgroundEventOnly = isAgendaDisplayMode && listitemBackgroundEventOnly;

            if (isSimpleLayout()) {
                if (listitemBackgroundEnabled) {
                    textPaddingLeft = Utility.dpToPx(context, 4 + (listitemBorderRadius / 2));
                } else {
                    textPaddingLeft = Utility.dpToPx(context, 4);
                }

            } else if (isInlineAgendaDisplayMode() || isInlineAgendaSingleLineDisplayMode() || backgroundEventOnly) {
                int radius = 2;

                if (backgroundEventOnly) {
                    radius = 7;
                }
                if (listitemBackgroundEnabled) {
                    textPaddingLeft = Utility.dpToPx(context, radius + (listitemBorderRadius / 2));
                } else {
                    textPaddingLeft = Utility.dpToPx(context, radius);
                }
            }
        }

        // Padding depends on values resolved above (border radius, header type, month calendar,
        // notification padding), so it must run after them.
        initPadding();
        // Non-pro widgets outside the preview range have premium options set back to fixed values.
        // This runs after initPadding and the text padding step, so those were computed from the
        // stored values.
        if (isProVersion == false && Utility.isPreviewWidget(appWidgetId) == false) {
            // Reset pro customizations

            // Always show default picture
            contactEventsShowProfilePicture = "show_placeholder_icon";

            if (this.timelineEnabled == true) {
                this.timelineEvent.setBackgroundUseSourceCalendarColor(false);
                this.timelineEvent.setBackgroundColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR);
            }

            agendaDayCaptionBackgroundEnabled = false;
            singleLineModeShowEndTime = false;
            listitemsIncreaseSpaceBetweenListitems = false;
            showAllDayEventsNotAfter = false;

            listitemBackgroundEventOnly = false;
            // The element ids depend on listitemBackgroundEventOnly and are recomputed because it
            // was just changed.
            listitemBackgroundElement = listitemBackgroundEventOnly ? R.id.item_background2 : R.id.item_background;
            paddingWrapperElement = listitemBackgroundEventOnly ? R.id.padding_wrapper2 : R.id.padding_wrapper;

            showDayCountdown = false;

            timeShowLeadingZero = false;
            showWidgetAsNotificationOnHighPriority = false;
            hideRemainingTimeCount = false;
            monthCalendarShowIndicatorsOfPastEvents = false;
            monthCalendarShowIndicatorsOfNeighborMonth = false;
            showAllDayEvents = true;

            hasWidgetBorderColor = true;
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
            // Row height returns to the default in dp without the scaling factor.
            calendarRowHeight = Utility.dpToPx(context, Integer.valueOf(Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT).intValue());

            monthCalendarGridColor = Constants.DEFAULT_GRID_COLOR;
            monthClassicEventIndicatorColorAlpha = Utility.getAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);
            monthClassicEventIndicatorColorSolid = Utility.removeAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);
        }
    }

    /**
     * Display mode
     */
    public boolean isAgendaDisplayMode() {
        // Plain substring test on showWeeks; any mode string containing the DAYS value passes.
        return this.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS.toString());
    }

    public boolean isAgendaSinglelineDisplayMode() {
        return this.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS_SINGLE_LINE.toString());
    }

    public boolean isAlwaysCreateEvent() {
        return this.addEventButtonAction == 1;
    }

    public boolean isAlwaysCreateTask() {
        return this.addEventButtonAction == 2;
    }

    /**
     * Calendar color styles are recognised by prefix: "circle" types show a dot and "line" types a
     * line.
     */
    public boolean isCalendarColorDotVisible() {
        return this.showCalendarColorType.startsWith("circle");
    }

    public boolean isCalendarColorLineVisible() {
        return this.showCalendarColorType.startsWith("line");
    }

    public boolean isHeaderAbbreviateMonth() {
        return headerAbbreviateMonth;
    }

    public boolean isHeaderAbbreviateWeekday() {
        return headerAbbreviateWeekday;
    }

    /**
     * True for both inline agenda variants.
     */
    public boolean isInlineAgendaDisplayMode() {
        return this.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString())
                || this.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString());
    }

    public boolean isInlineAgendaSingleLineDisplayMode() {
        return this.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA_SINGLE_LINE.toString());
    }

    public boolean isModernMonthCalendar() {
        return this.monthCalendarType.equals(MonthCalendarType.Modern.toString());
    }

    /**
     * @return True if in today date mode, false if user clicked a different date
     */
    public boolean isMonthCalendarInTodayDate() {
        // Stricter than isMonthCalendarInTodaysMonth: both the selected month and the selected day
        // must be null.
        return monthCalendarSelectedMonth == null && monthCalendarSelectedDay == null;
    }

    /**
     * A selected day counts as leaving today's month even when no month is selected.
     */
    public boolean isMonthCalendarInTodaysMonth() {
        if (hasSelectedDay()) {
            // User clicked on a date
            return false;
        }

        return monthCalendarSelectedMonth == null;
    }

    public boolean isMonthCalendarShow() {
        return monthCalendarShow;
    }

    /**
     * The notification widget never shows the month calendar, whatever monthCalendarShow holds.
     */
    public boolean isMonthCalendarVisible() {
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            return false;
        }
        return this.monthCalendarShow;
    }

    /**
     * The user is navigating from day to day, or through the month calendar
     */
    public boolean isNavigating() {
        // True whenever a day is selected or a month other than today's is shown; the methods
        // below use it to override user options.
        return hasSelectedDay() || isMonthCalendarInTodaysMonth() == false;
    }

    public boolean isNextMonthEvent() {
        return nextMonthEvent;
    }

    public boolean isNotificationWidget() {
        return appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
    }

    public boolean isShowAllDayEventsNotAfter() {
        // While navigating the all-day expiry is ignored so past days keep their all-day events.
        if (isNavigating()) {
            return false;
        }
        return showAllDayEventsNotAfter;
    }

    public boolean isShowCompletedEvents() {
        // Navigation shows completed events so a past or selected day is not emptied by the
        // completed filter.
        if (isNavigating()) {
            // Always show completed events while navigating
            return true;
        } else {
            return showCompletedEvents;
        }
    }

    public boolean isShowDayCountdown() {
        if (isNavigating()) {
            return true;
        }
        return showDayCountdown;
    }

    public boolean isSimpleDisplayMode() {
        // Flat mode is matched by prefix while flat single-line is matched by substring;
        // isSimpleLayout accepts either.
        return showWeeks.startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString());
    }

    boolean isSimpleLayout() {
        return isSimpleDisplayMode() || isSimpleSingleDisplayMode();
    }

    public boolean isSimpleSingleDisplayMode() {
        return this.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.FLAT_SINGLE_LINE.toString());
    }

    public boolean isSmallHeader() {
        return smallHeader;
    }

    /**
     * User clicked on a day AND the change event was fired via evCalendarDayClicked
     */
    public boolean monthCalendarIsSubsquentDayChangeEvent() {
        // True only while a day is selected, the selection replaced an earlier one, and the
        // next-month flag is still set.
        return monthCalendarSelectedDay != null && monthCalendarSubsequentDayChangeEvent && isNextMonthEvent();
    }

    public boolean noPictureAsProfilePicture() {
        return contactEventsShowProfilePicture.equals("hide");
    }

    public boolean onlyDefaultIconAsProfilePicture() {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon");
    }

    public boolean repeatDayCounter() {
        // While navigating the day caption is always repeated; otherwise the stored option
        // decides.
        if (isNavigating()) {
            return true;
        } else {
            return agendaDayRepeatAgendaDate;
        }
    }

    public void setAllWidgetSettings(Map<String, String> allWidgetSettings) {
        this.allWidgetSettings = allWidgetSettings;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Replaces the array without changing eventsChanged; the load and compaction methods set that
     * flag themselves.
     */
    public void setEvents(Event[] events) {
        this.events = events;
    }

    public void setHeaderAbbreviateWeekday(boolean headerAbbreviateWeekday) {
        this.headerAbbreviateWeekday = headerAbbreviateWeekday;
    }

    void setIsNextMonthEvent(boolean isNextMonthEvent) {
        this.nextMonthEvent = isNextMonthEvent;
    }

    public void setLastBackgroundImage(WidgetImage lastBackgroundImage) {
        this.lastBackgroundImage = lastBackgroundImage;
    }


    /**
     * @param maxNumberOfEvents The maxNumberOfEvents to set.
     */
    public void setMaxNumberOfEvents(int maxNumberOfEvents) {
        this.maxNumberOfEvents = maxNumberOfEvents;
    }


    /**
     * @param monthCalendarShow The monthCalendarShow to set.
     */
    public void setMonthCalendarShow(boolean monthCalendarShow) {
        this.monthCalendarShow = monthCalendarShow;
    }

    void setNextUpdateTimestampInMillis(long nextUpdateTimestampInMillis) {
        this.nextUpdateInMillis = nextUpdateTimestampInMillis;
    }

    public void setWidgetRemoteView(RemoteViews widgetRemoteView) {
        this.widgetRemoteView = widgetRemoteView;
    }

    public boolean showProfilePicture() {
        return contactEventsShowProfilePicture.equals("show_profile_picture")
                || contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    /**
     * Update events that will happen today
     * Update all other events if day has changed
     *
     * @param loadAll reload all events
     * @return true if events were reloaded or changed
     */
    public boolean updateEvents(boolean loadAll) {
        this.dayHasChanged = false;
        setEventsChanged(false);

        if (loadAll) {
            loadEvents();
            return true;
        }

        // Any difference in day of year counts as a change, including the step from the last day
        // of a year to day 1.
        if (Utility.getDayOfYear() != dayOfLastUpdate) {
            // Day changed. reload event array from ContentProvider

            dayOfLastUpdate = Utility.getDayOfYear();
            // The all-day expiry must be allowed to run again for the new day, and needs the new
            // day's expiry time computed below.
            allDayEventsRemoved = false;
            setExpireDateForAllDayEvents();
            loadEvents();
            dayHasChanged = true;

            // The selection is cleared after the reload, so the next render on the new day shows
            // today's month.
            clearMonthSelection();
            return true;
        }

        // Remove ended events
        if (updateEvents() == true) {
            setEventsChanged(true);
            return true;
        }

        return false;
    }
}
