/*
 * Holds one calendar widget's display and behaviour settings and the event list it shows. The
 * context constructor copies stored settings into a ConcurrentHashMap and inverts colour entries
 * when dark mode applies. It then calls initSettings, which parses the values into typed fields,
 * derives paddings and layout values, and finishes with disableProSettings resetting many options
 * for widgets that are neither pro nor preview. A selected month, a selected day and week bounds
 * drive navigation and decide which settings class loadEvents uses. Cleanup nulls entries of the
 * cached event array and then compacts it, and the timeline state is recomputed whenever the array
 * is replaced.
 */
package de.welnenor.android.calendar.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;
import de.welnenor.android.calendar.core.calendar.CalendarAccessor;
import de.welnenor.android.calendar.core.database.TaskContract;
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
import de.welnenor.android.calendar.core.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.core.settings.MonthCalendarType;
import de.welnenor.android.calendar.core.settings.Padding;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.settings.identifier.UIElements;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.EventTransformer;
import de.welnenor.android.calendar.core.utility.ReplaceTransformer;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Widget settings backed by the stored preferences of one widget. initSettings fills the fields
 * and derives dependent layout values from them.
 * <p>
 * Per-widget settings and cached event list; updateEvents trims the cached list in place and
 * reloads only on a forced call or a day change.
 * <p>
 * Per-widget state for one app widget instance. It holds layout and task settings, the current
 * event list and timeline bookkeeping. Several getters return different values while the user is
 * navigating away from today.
 * <p>
 * Default implementation of the widget instance settings. Holds the badge, calendar day,
 * notification, padding, month calendar, agenda day and list item values.
 * <p>
 * Setters store whatever they receive, with no range checks, null checks, copies or
 * synchronization. A field with no initializer keeps Java's default (0, false or null) until
 * initSettings or its setter runs.
 */
public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {
	/**
	 * Boxed, so it is null until initSettings or setScaling runs. Unboxing it to a float before
	 * then throws NullPointerException.
	 */
	private Float scaling;
	/**
	 * Boxed like scaling, and unboxed in initSettings when the header row scale is computed, so it
	 * has to be loaded before that step. The stored default is 1.0. getHeaderSize returns the
	 * Float itself.
	 */
	private Float headerSize;
	/**
	 * Pixel gap between agenda days. It is scaling times dpToPx of the stored dp value, whose
	 * default is 15 in inline agenda mode and 10 otherwise. Example with scaling 1.0 and a density
	 * of 2: 10 dp gives 20 px, and divided items with increased spacing add twoDP on top.
	 */
	private int spaceBetweenDifferentAgendaDays;
	/**
	 * Scaled like listitemHeight. When no separate agenda day height is stored, it reuses the
	 * stored list item height string, so both values start out equal before scaling.
	 */
	private int listitemInlineAgendaDayHeight;
	/**
	 * initSettings assigns 0 for the notification widget. Other widgets keep the value from the
	 * setter or the Java default of 0.
	 */
	private int amountOfItemsBeforeBigNotificationLayout;

	/**
	 * initPadding creates all four Padding objects anew on every initSettings call, so references
	 * fetched before a later initSettings keep the old numbers.
	 */
	private Padding rootPadding;
	private Padding listPadding;
	private Padding monthContainerPadding;
	private Padding toolbarPadding;
	/**
	 * Public, so other code can overwrite it without the setter. initSettings starts from
	 * getDefaultSpaceBetweenListitems, sets 0 when backgrounds are on but items are not divided,
	 * and adds twoDP when divided items ask for more space.
	 */
	public int spaceBetweenListitems;
	private int widget_padding_left_right;
	private int widget_padding_right;
	private int notification_widget_padding_left;
	/**
	 * Both notification paddings come from dimension resources rounded to whole pixels. The left
	 * one grows by threeDP plus twoDP in simple mode with an invisible header.
	 */
	private int notification_widget_padding_right;
	/**
	 * initSettings resets it to 0. Only setLeftPaddingInPx gives it another value.
	 */
	private int leftPaddingInPx;

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	/**
	 * The day caption formats depend on the mode chosen in initSettings: the inline helper for the
	 * single-line agenda without big numbers, the big-day helper pair for big numbers, and
	 * otherwise the day-on-top format, in which case both fields hold the same instance.
	 */
	private SimpleDateFormat dateFormatForDay;
	private SimpleDateFormat dateFormatForDayRange;
	private SimpleDateFormat dateFormatForDayRangeSameDay;
	private SimpleDateFormat dateFormatForDayOtherMonth;
	
	/**
	 * Holds the date format without a day part, as returned by Utility.getDateFormatWithoutDay.
	 */
	private SimpleDateFormat simpleDateFormat;

	/**
	 * False for the notification widget, when navigation icons are hidden, and after
	 * disableProSettings without pro. Otherwise it follows the stored setting.
	 */
	private boolean isInvisibleNavigationButton;
	private boolean hideNavigationIcons;
	/**
	 * initSettings sets this false unconditionally, so only setNavigationEnableMonthNavigation can
	 * turn it on. evReturnToTodaysMonth reads it to decide whether the day area is reset.
	 */
	private boolean navigationEnableMonthNavigation;
	/**
	 * True only when the stored flag is on, the month calendar is not shown and simple mode is not
	 * active. Together with a selected day it makes loadEvents fetch a whole week.
	 */
	private boolean isWeekNavigation;

	/**
	 * sourceCalendars, showWeeks and weekNumber are null until set. They are kept as raw strings.
	 */
	private String sourceCalendars;
	/**
	 * Presentation mode string, defaulting to the DAYS mode name. The mode tests are substring or
	 * prefix matches on it rather than equality. isInlineAgendaDisplayMode, for one, is true for
	 * both inline values, and the single-line layout is detected by a suffix.
	 */
	private String showWeeks;
	/**
	 * Not a number: initSettings fills it with the short week-number label from a string resource.
	 */
	private String weekNumber;
	private boolean showCalendarColor;
	/**
	 * initSettings only ever sets this to true, when the colour type contains round_borders. The
	 * Java default supplies false otherwise.
	 */
	private boolean showCalendarColorUseRoundEdges;
	private boolean showCalendarColorBigIndicator;
	/**
	 * Normalised in initSettings: the value true becomes line_round_borders and false becomes off.
	 * The visibility tests then match the prefix line, rectangle or circle, and a _big part turns
	 * on the big indicator.
	 */
	private String showCalendarColorType;
	private boolean hideAllDayText;
	private boolean showAllDayEvents;
	private boolean showAllDayEventsNotAfter;
	/**
	 * After initSettings this is an absolute instant, today's cut-off for all-day events, not the
	 * stored offset from midnight. updateEvents recomputes it when the day of year changes.
	 */
	private long showAllDayEventsNotAfterTimeInMillis;

	/**
	 * Public and initialised to true, yet initSettings overwrites it from the stored setting,
	 * whose default is false.
	 */
	public boolean agendaDayUseBigDayNumberStyle = true;
	private int agendaDayUseBigDayNumberBackgroundColor;
	private boolean agendaDayUseBigDayNumberBackgroundRoundShape;
	private int agendaDayUseBigDayTextColor;
	private boolean agendaDayShowRangeOfEvent;
	private int agendaDayUseBigDayTextSize;
	/**
	 * Half of the pixel width of the big day number. Example: a stored width of 29 with scaling
	 * 1.0 stays 29, dpToPx at density 2 gives 58, and integer halving gives 29.
	 */
	private int agendaDayUseBigDayNumberWidth;
	/**
	 * Drawable resource id. It is the left-aligned calendar icon when agenda days align left or
	 * the inline agenda mode is active, and the plain icon otherwise.
	 */
	private int agendaDayIconId;

	private boolean agendaDayRepeatAgendaDate;
	private boolean agendaDayUppercase;
	private boolean agendaDayAlignToLeft;
	private boolean agendaDayIncreasePadding;
	private int agendaDayPaddingTop;
	private int agendaDayPaddingBottom;
	private int agendaDayPaddingLeft;
	private int agendaDayPaddingRight;

	/**
	 * Progress bar settings carrying the progress bar's pixel font size and a fully transparent
	 * colour.
	 */
	private SettingsManager.LayoutElementSettings transparentText;

	/**
	 * Starts empty and is never written in this class. getMonthCalendarHighlightedDay hands out
	 * the map itself, so callers that fill it share its contents across calls.
	 */
	private Map<Integer, Integer> monthCalendarHighlightedDay = new HashMap<>();

	/**
	 * Loaded from the TodayDateIcon element. Its bold flag, typeface and font colour are copied
	 * into the header row settings during initSettings, so later changes to it do not reach those
	 * rows.
	 */
	private SettingsManager.LayoutElementSettings headerStyle;

	private boolean invisibleHeader;
	private boolean compactHeader;
	private boolean smallHeader;
	private boolean headerWithIcon;
	/**
	 * Set only when the big day number style is on, to three times fourDP; for example, 8 px per
	 * fourDP gives 24 px. Otherwise it keeps its previous value.
	 */
	private int headerIconPadding;
	private boolean headerAbbreviateMonth;
	private boolean headerUppercase;

	private boolean showInlineAgendaDaysSeparator;
	private boolean inlineAgendaCaptionShortDay;
	private boolean inlineAgendaCaptionShortMonth;
	private boolean inlineAgendaCaptionShowMonth;

	/**
	 * Font colour of headerStyle, captured once during initSettings and applied to the three
	 * header rows.
	 */
	private int todayDateColor;
	private SettingsManager.LayoutElementSettings todayDateIcon;
	private boolean showTodayTomorrowInsteadOfDate;
	/**
	 * Colour of today's day caption. When nothing is stored it defaults to the font colour of the
	 * day information element, and it is in turn the default for the big day text colour.
	 */
	private int dateInformationInDayModeSettingsTodayDayColor;
	/**
	 * Layout element settings are held by reference, not copied. A caller that later changes an
	 * object it passed in changes what this instance reports. All of these start as null until
	 * initSettings or their setter runs.
	 */
	private SettingsManager.LayoutElementSettings todayDay;
	private SettingsManager.LayoutElementSettings timeline;
	private SettingsManager.LayoutElementSettings basePanel;
	private SettingsManager.LayoutElementSettings weekdaysCaption;
	private SettingsManager.LayoutElementSettings calendarDays;
	private SettingsManager.LayoutElementSettings weekNumbers;
	private SettingsManager.LayoutElementSettings calendarDaysOtherMonth;
	private SettingsManager.LayoutElementSettings calendarDaysWeekend;
	private SettingsManager.LayoutElementSettings timelineEvent;
	private SettingsManager.LayoutElementSettings dateInformationInDayModeSettings;
	private SettingsManager.LayoutElementSettings defaultTitleSettings;
	private SettingsManager.LayoutElementSettings defaultDetailSettings;
	private SettingsManager.LayoutElementSettings headerMonthCalendar;
	private SettingsManager.LayoutElementSettings headerFirstRow;
	private SettingsManager.LayoutElementSettings headerSecondRow;
	private boolean showOnlyNextOccurrence;
	private boolean tasksEnabled;
	/**
	 * Starts as the shared immutable empty set and is replaced by a new HashSet only while tasks
	 * are enabled. With tasks off, the getter therefore returns a set that rejects additions.
	 */
	private Set<String> tasksLists = Collections.EMPTY_SET;
	private boolean hasTaskSubscription;
	/**
	 * Maps a provider name to an app package. It is created only while tasks are enabled, and a
	 * provider appears in it only when opening another app is switched on for that provider.
	 */
	private Map<String, String> taskAppPackage;
	/**
	 * Maps a provider name to its account names and is rebuilt on every initSettings. The first
	 * provider's entry is inserted unconditionally; the others are added only when their provider
	 * is enabled.
	 */
	private Map<String, Set<String>> tasksAccounts;
	private boolean tasksSyncButton;
	private boolean tasksShowOnlyTasksWithDueDate;
	private int tasksSourceColor;
	/**
	 * Read from the stored setting only while tasks are enabled; otherwise it keeps its previous
	 * value.
	 */
	private int tasksSyncInterval;
	private boolean eventFilterKeepInMonthCalendar;
	private boolean eventFilterDisableWhileNavigating;

	private int textPaddingLeft = 0;
	private boolean roundCorners;
	/**
	 * Default corner radius used until initSettings or a setter replaces it.
	 */
	private int backgroundCornersRadius = 15;

	private boolean detailsUseDefaultToday;
	private boolean detailsUseDefaultTomorrow;
	private boolean detailsUseDefaultNow;
	private boolean detailsUseDefaultCompleted;
	private boolean titleUseDefaultToday;
	private boolean titleUseDefaultTomorrow;
	private boolean titleUseDefaultNow;
	private boolean titleUseDefaultCompleted;
	private boolean titleUseCalendarColor;
	private boolean titleUseCalendarColorToday;
	private boolean titleUseCalendarColorTomorrow;
	private boolean titleUseCalendarColorNow;
	private boolean titleUseCalendarColorCompleted;

	private boolean monthCalendarGridShow;
	/**
	 * Defaults to full and is reset to full without pro. It is read from storage only while the
	 * month calendar is visible.
	 */
	private String monthCalendarGridType = "full";
	private int monthCalendarGridColor;
	private int separatorColor;
	private int colorOfCurrentWeek;

	/**
	 * Explicitly false, which matches the Java default for boolean fields. The layout flags
	 * start off until initSettings or a setter turns them on.
	 */
	private boolean singleLineModeShowEndTime = false;
	private boolean useSinglelineLayout = false;
	/**
	 * Both line limits run through Utility.convertValueOfMultilineSetting before parsing and are
	 * reset to 1 without pro.
	 */
	private int maxLinesForDetails;
	private int maxLinesForTitle;
	private int maxNumberOfEvents;
	/**
	 * Stored default 30. loadEvents compares it with the CURRENT_WEEK timeframe value to decide
	 * whether the current-week settings class is used.
	 */
	private int relevantTimeframeInDays;
	private boolean detailsRightAligned = false;
	/**
	 * Unlike the neighbouring values, it is read through the context and widget id instead of from
	 * allWidgetSettings. Boxed, so it is null until initSettings or its setter runs.
	 */
	private Integer weekBackgroundColor;

	private boolean monthCalendarCaptionsUppercase;
	private boolean monthCalendarShow;
	private boolean monthCalendarShowWeekNumbers;
	private boolean monthCalendarShowIndicators;
	private boolean monthCalendarGroupEventIndicators;
	private String monthCalendarDaysOfWeekend;
	private int monthClassicEventIndicatorColorSolid;
	private int monthClassicEventIndicatorColorAlpha;
	/**
	 * Pixel height of a month row: convertDiptoPix of scaling times the stored dp value. It is 0
	 * when the month calendar is hidden, and without pro it becomes the default converted with
	 * dpToPx and no scaling.
	 */
	private int calendarRowHeight;
	/**
	 * Null means today's month. Any date inside the target month will do, since
	 * getStartDateInMillis moves it to the first day before use.
	 */
	private Date monthCalendarSelectedMonth = null;
	/**
	 * Null means no day is selected. When set, loadEvents fetches events for that day, or for its
	 * week under week navigation.
	 */
	private Date monthCalendarSelectedDay = null;
	private int listViewNone = 0;

	private boolean hideRemainingTimeCount = false;
	private boolean hideTimeCountForSoonUpcomingEvents = false;
	private boolean showTimeCountForTodaysEvents = false;
	private boolean showDayCountdown;
	private boolean agendaDayCaptionBackgroundEnabled = false;
	private boolean agendaDayUseBigDayNumberBackgroundShow = false;
	private boolean agendaDayUseBigDayShowMonth = false;

	/**
	 * Refreshed by checkForProVersion both in initSettings and in adaptToDarkMode. The filter
	 * loading and disableProSettings read it.
	 */
	private boolean isProVersion;
	/**
	 * Read from the general settings store rather than this widget's map. initSettings replaces a
	 * stored 0 with the current time.
	 */
	private long appFirstOpenedDateInMillis;
	private boolean persistentNotification = false;
	private SettingsManager.LayoutElementSettings badgeSoonEvent;
	private SettingsManager.LayoutElementSettings badgeCurrentEvent;
	private boolean useBadgeSoonUpcoming;
	private boolean useBadge;
	private boolean badgeBordered;
	/**
	 * Eight dp converted to pixels by Utility.convertDiptoPix in initSettings.
	 */
	private int paddingForBadge;
	private int paddingWhenBordered;
	private int paddingWrapperElement;
	private boolean badgeRoundBadge;
	private boolean badgeUseCalendarColor;
	/**
	 * View ids. The event-only background uses the item_background2 family of views, and every
	 * other case uses the plain family. disableProSettings resets this id to the plain one without
	 * pro.
	 */
	private int listitemBackgroundElement;
	private int listitemBackgroundBorderElement;
	private boolean listitemBorderEnabled;
	private int listitemBorderColor;
	private int listitemBorderRadius;
	boolean listitemBorderColorUseSourceCalendarColor;
	private boolean listitemHideWidgetBackground;
	private int listitemHeight;
	private boolean listitemsDivide;
	private boolean listitemsIncreaseSpaceBetweenListitems;
	private boolean increaseSpaceBetweenDifferentAgendaDays;
	private boolean showWeekEvents;
	private boolean showDeclinedEvents;
	private boolean showCompletedEvents;
	/**
	 * Minutes a finished event stays listed. It is forced to 0 when completed events are hidden,
	 * and also without pro.
	 */
	private int showCompletedEventsDuration;
	/**
	 * Stored with a default of 2. evCalendarDayClicked maps it onto the preceding value of the 1
	 * to 7 cycle, so it must stay in that range.
	 */
	private int firstDayOfWeek;
	private boolean showEventLocation;
	private boolean showAttendeeStatus;
	private boolean showEventDescription;
	private boolean disableScrolling;
	private boolean splitMultiDayEvents;
	private boolean hideMultiDayEventCount;
	/**
	 * Set when any of the three non-offline task providers is enabled. Unlike tasksEnabled, it is
	 * not cleared when task access is missing.
	 */
	private boolean isTaskSyncRequired;
	/**
	 * Becomes true once the purge of today's all-day events runs, whether or not anything was
	 * removed. updateEvents clears it when the day changes.
	 */
	private boolean allDayEventsRemoved = false;
	private boolean detectDuplicateEvents;
	/**
	 * These five values are kept exactly as initSettings or their setters store them.
	 */
	private int oneDP;
	private int twoDP;
	private int threeDP;
	private int fourDP;
	private int fiveDP;

	/**
	 * Filled only when filtering is enabled and the widget is pro; each line of the lowercased
	 * stored text becomes one Contains or ExactMatch filter. Without pro it is replaced by a new
	 * empty set.
	 */
	private Set<EventFilter> eventFilter = new HashSet<>();

	/**
	 * Replaced by the list from ReplaceTransformer when the transformer setting is on. Without
	 * pro, disableProSettings empties the held list in place.
	 */
	private List<EventTransformer> transformers = new ArrayList<>();

	/**
	 * Gate for cleanupTodaysEvents. Each setEvents call sets it to true. deleteCompletedEvents
	 * sets it to false when nothing timed remains today and the all-day purge can be skipped.
	 */
	private boolean regularCheckToRemoveCompletedEventsRequired = true;
	private boolean timelineEnabled;
	private boolean contactEventsEnabled;
	private boolean timeShowLeadingZero;
	private boolean timeShowOnTop;
	private int timelineCurrentTimeIndicatorColor;
	/**
	 * One of the picture mode strings compared in the four profile-picture queries. Those queries
	 * call equals on it, so it must be set first. It is forced to hide without pro.
	 */
	private String contactEventsShowProfilePicture;
	private int contactEventsSourceColor;
	private boolean showWidgetAsNotificationOnlyIfNotEmpty;
	private boolean showWidgetAsNotification;

	private boolean progressbarEnable;
	private boolean progressbarUseCalendarColor;
	/**
	 * A millisecond duration, loaded only while the timeline is enabled. The default and the
	 * non-pro value are both nine hours.
	 */
	private long timelineNavigationStartTimeInMillis;
	private int badgeBorderRadius;
	private boolean badgeBorderedSoonUpcoming;
	/**
	 * Reset to false by setupTimeOfLastEventOfToday on every setEvents call.
	 */
	private boolean timelineHiddenForToday = false;
	/**
	 * Seconds-cleared end of today's last timed calendar event that has not yet ended, found in
	 * array order, or 0 when there is none. hasActiveEventsInTimeline reads 0 as no events.
	 */
	private long timeInMillisOfLastEventOfToday = 0L;
	private boolean timelineHideIfNoActiveEvents;
	private boolean timelineOnlyInNavigation;
	private int widgetBorderColor;
	/**
	 * The flag and the colour above have separate setters. Setting a border colour does not turn
	 * hasWidgetBorderColor on, and the colour is 0 until set.
	 */
	private boolean hasWidgetBorderColor;
	private int showNotificationsInMinutes;
	private boolean eventPositionEnabled;
	private int eventPositionColor;
	private int eventPositionColorAlpha;
	private boolean eventPositionHideOnRunningEvents;
	private int iconColorSolid;
	private int iconColorAlpha;
	private boolean monthCalendarHighlightEnabled;
	private String monthCalendarHighlightSourceCalendars;
	private boolean monthCalendarHighlightShowTasks;
	private boolean monthCalendarHighlightShowContacts;
	private int monthCalendarHighlightAlpha;
	private int monthCalendarTodayDateHighlightColor;
	private boolean monthCalendarShowIndicatorsOfNeighborMonth;
	private boolean monthCalendarShowIndicatorsOfPastEvents;
	private boolean monthCalendarRoundShapeForToday;
	private boolean widgetNotificationOnlyOnLockscreen;
	private boolean widgetNotificationNoLeftRightPadding;
	private boolean widgetNotificationTransparentIcon;
	private boolean hidePreferenceIcon;
	private boolean hideAddEventButton;
	private boolean hideInvisibleSettingsArea;
	private boolean hideNoEventsHint;
	private boolean monthCalendarRoundedCalendarDays;
	private boolean headerAbbreviateWeekday = true;
	/**
	 * Mode name compared with MonthCalendarType names. isModernMonthCalendar calls equals on it,
	 * so it must be set before that call. The stored default is the Modern name.
	 */
	private String monthCalendarType;
	/**
	 * Holds the earlier selection when a day click replaces one. It is cleared together with the
	 * selected day.
	 */
	private Date monthCalendarPreviousSelectedDay = null;
	private boolean showWidgetAsNotificationOnHighPriority;
	// 1 = always create event, 2 = always create task
	private int addEventButtonAction = 1;
	private boolean listitemBackgroundEnabled;
	private boolean listitemBackgroundEventOnly;
	private boolean listitemBackgroundColorUseSourceCalendarColor;
	private boolean listitemBackgroundColorTodayUseSourceCalendarColor;
	private boolean listitemBackgroundColorCurrentUseSourceCalendarColor;
	private boolean listitemBackgroundColorCurrentUseTodaysSettings;
	/**
	 * Set to true by each month or day navigation event, and by evReturnToTodaysMonth when it
	 * clears the month. Nothing in this class sets it back to false except the setter.
	 */
	private boolean nextMonthEvent = false;
	private boolean eventFilterEnabled;
	private boolean showAgendaDaysWithoutEvents;
	/**
	 * Initialised with the day of year at construction. updateEvents compares against it to detect
	 * a new day and then stores the new number.
	 */
	private int dayOfLastUpdate = Utility.getDayOfYear();
	/**
	 * Null means not yet loaded. Cleanup steps null out single entries before createNewEventArray
	 * compacts the array, so code running between those steps must skip nulls.
	 */
	private Event[] events = null;
	/**
	 * Two pairs of accessors share this field: getNextUpdateTimestampInMillis and
	 * getNextUpdateInMillis return the same value.
	 */
	private long nextUpdateInMillis = 0;
	/**
	 * Starts true, so the first render counts as changed. updateEvents clears it at the start of
	 * each call.
	 */
	private boolean eventsChanged = true;
	private boolean dayHasChanged = true;
	/**
	 * Pixel width of the day information column: scaling times dpToPx of 75 times the stored width
	 * factor, cast down to int. Example: scaling 1.0, density 2 and factor 1.5 give 1.0 × 150 ×
	 * 1.5 = 225.
	 */
	private int day_info_absolute_width;
	private boolean disableToastsForSyncAndRefresh = false;

	private SettingsManager.LayoutElementSettings weekSettings;
	private SettingsManager.LayoutElementSettings progressbarSettings;
	private int listitemBackgroundColor;
	private int listitemBackgroundColorToday;
	private int listitemBackgroundColorCurrent;
	private int listitemBackgroundColorAgendaDay;
	/**
	 * Compared with WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION throughout. That id turns off the month
	 * calendar, blur, timeline and border colour, and it makes initSettings read the notification
	 * settings.
	 */
	private int appWidgetId;
	private Context context;
	/**
	 * Always a ConcurrentHashMap when set through the context constructor or setAllWidgetSettings,
	 * so on those paths it holds no null keys or values.
	 */
	private Map<String, String> allWidgetSettings;
	private RemoteViews widgetRemoteView = null;
	/**
	 * True when the latest day click replaced an earlier selected day rather than starting from
	 * none.
	 */
	private boolean monthCalendarSubsequentDayChangeEvent = false;
	/**
	 * Week bounds set by evCalendarDayClicked under week navigation: the first day at midnight and
	 * the last day at its last possible time. evReturnToTodaysMonth clears both when it resets the
	 * day area.
	 */
	private Date firstDayOfWeekNavigation;
	private Date lastDayOfWeekNavigation;
	private boolean blurredBackground = false;
	private int blurredBackgroundRadius = 15;
	/**
	 * Null falls back to appWidgetId in getOriginalAppWidgetId.
	 */
	private Integer originalAppWidgetId;
	/**
	 * getNotification_widget_padding_right consults it: while true, it masks the stored right
	 * notification padding without erasing it.
	 */
	private boolean isAndroid31 = false;

	/**
	 *
	 * @param appWidgetId
	 *            The app widgets id.
	 */
	public WidgetInstanceSettingsDefaultImpl(Context context, int appWidgetId) {
		// The context is stored first because loading the map, the dark-mode check and
		// initSettings all use it.
		this.context = context;
		this.appWidgetId = appWidgetId;
		// The copy drops null keys and values. The dark-mode pass below writes inverted colours
		// into this copy through its entry set.
		this.allWidgetSettings = toConcurrentMap(SettingsManager.getInstance()
				.loadAllWidgetSettings(context, appWidgetId));
		// Inversion has to run before initSettings so every colour parsed there already carries
		// the inverted value. adaptToDarkMode, called inside it, reads allWidgetSettings and sets
		// isProVersion, so the map must already be assigned.
		invertColorsOfConfig(allWidgetSettings);

		initSettings();
	}
	
	/**
	 * Leaves the context, the settings map and every derived field at their defaults. Before
	 * getters that parse, unbox or call equals are used, a context and settings must be set and
	 * initSettings called.
	 */
	public WidgetInstanceSettingsDefaultImpl(){
		
	}
	
	// Falls back to the app widget id when no original id has been set.
	@Override
	public Integer getOriginalAppWidgetId() {
		return originalAppWidgetId != null ? originalAppWidgetId : getAppWidgetId();
	}

	@Override
	public void setOriginalAppWidgetId(Integer originalAppWidgetId) {
		this.originalAppWidgetId = originalAppWidgetId;
	}

	@Override
	public boolean isBlurredBackground() {
		return blurredBackground;
	}

	@Override
	public int getBlurredBackgroundRadius() {
		return blurredBackgroundRadius;
	}

	//Style
	@Override
	public int getPaddingWrapperElement() {
		return paddingWrapperElement;
	}

	@Override
	public int getListItemBackgroundElement() {
		return listitemBackgroundElement;
	}

	@Override
	public int getListItemBackgroundBorderElement() {
		return listitemBackgroundBorderElement;
	}

	@Override
	public boolean monthCalendarIsSubsquentDayChangeEvent() {
		// True only when a day is selected, the last click replaced an earlier selection, and the
		// navigation flag is set. A month change clears the selection, which makes this false.
		boolean isCorrectEvent = monthCalendarSelectedDay != null
				&& monthCalendarSubsequentDayChangeEvent
				&& isNextMonthEvent();

		return isCorrectEvent;
	}

	//Navigation of the month calendar
	@Override
	public Date getMonthCalendarsCurrentMonth() {
		// Returns a new Date for the current moment when no month is chosen, so two calls can
		// differ by a few milliseconds.
		return monthCalendarSelectedMonth == null ? new Date() : monthCalendarSelectedMonth;
	}

	@Override
	public boolean isMonthCalendarInTodaysMonth() {
		// A selected day counts as leaving today's month even when that day lies in it.
		if(hasSelectedDay()){
			return false;
		}
		return monthCalendarSelectedMonth == null;
	}

	@Override
	public void evNextMonthInMonthCalendar() {
		// Calendar.add carries into the year and clamps the day. The last month of a year plus one
		// gives the first month of the next year, and the 31st followed by a 30-day month becomes
		// the 30th.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getMonthCalendarsCurrentMonth());
		calendar.add(Calendar.MONTH, 1);
		monthCalendarSelectedMonth = calendar.getTime();

		// Dropping the day selection makes loadEvents take the month path on the next reload. The
		// week bounds are left as they were.
		clearDaySelection();

		setIsNextMonthEvent(true);
	}

	@Override
	public void evCalendarDayClicked(Date date) {
		// Remembers the earlier selection so old and new day can be compared. A first click starts
		// with no previous day.
		if(monthCalendarSelectedDay != null){
			monthCalendarSubsequentDayChangeEvent = true;
			monthCalendarPreviousSelectedDay = monthCalendarSelectedDay;
		}else{
			monthCalendarSubsequentDayChangeEvent = false;
		}

		setIsNextMonthEvent(true);

		monthCalendarSelectedDay = date;
		// The selected month follows the clicked date, so a click on a day of a neighbouring month
		// also moves the month view there.
		monthCalendarSelectedMonth = date;

		if(isNavigatingInWeek()){
			//Shift the first day of week by one day for getLastDayOfWeek
			int firstDayOfWeek = ((this.firstDayOfWeek + 5) % 7) + 1;
			// Worked values for the shift: 2 gives ((2+5)%7)+1 = 1, 1 gives 7 and 7 gives 6. Each
			// start day therefore maps to the day before it in the 1 to 7 cycle. The result is
			// then pushed to the last possible time of that day.
			lastDayOfWeekNavigation = Utility.getDateWithLastPossibleTime(
					Utility.getLastDayOfWeek(getSelectedDay(), firstDayOfWeek, false));

			// Six days of milliseconds are taken from the midnight of the last day, and the result
			// is truncated to midnight again. Example: a week whose last day is a Sunday starts on
			// the Monday before it.
			Date fistDay = new Date(
					Utility.getDateWithNoTimeElapsed(lastDayOfWeekNavigation).getTime()
							- TimeUnit.DAYS.toMillis(6));
			firstDayOfWeekNavigation = Utility.getDateWithNoTimeElapsed(fistDay);
		}
	}

	private void clearDaySelection() {
		// Keeps monthCalendarSelectedMonth, so the month view stays where the user left it.
		monthCalendarSelectedDay = null;
		monthCalendarPreviousSelectedDay = null;
	}

	@Override
	public boolean hasSelectedDay() {
		return monthCalendarSelectedDay != null;
	}

	@Override
	public boolean isNavigatingInWeek() {
		// Week navigation counts only while a day is selected; without one the widget shows the
		// normal list.
		return isWeekNavigation() && hasSelectedDay();
	}

	@Override
	public Date getSelectedDay() {
		return monthCalendarSelectedDay;
	}

	private void clearMonthSelection() {
		// Unlike clearDaySelection, this also returns the month view to today. updateEvents calls
		// it when the day changes.
		monthCalendarSelectedMonth = null;
		monthCalendarSelectedDay = null;
		monthCalendarPreviousSelectedDay = null;
	}

	@Override
	public void evPreviousMonthInMonthCalendar() {
		// Mirror of evNextMonthInMonthCalendar: the first month of a year minus one gives the last
		// month of the previous year.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getMonthCalendarsCurrentMonth());
		calendar.add(Calendar.MONTH, -1);
		monthCalendarSelectedMonth = calendar.getTime();

		clearDaySelection();

		setIsNextMonthEvent(true);
	}

	@Override
	public void evReturnToTodaysMonth() {
		// True when the month calendar is shown, month navigation is disabled or this is the
		// notification widget. initSettings sets month navigation to false, so this holds unless
		// setNavigationEnableMonthNavigation turned it on.
		boolean monthCalendarWithDaysArea = monthCalendarShow || (!navigationEnableMonthNavigation || isNotificationWidget());
		if(monthCalendarWithDaysArea){
			monthCalendarSelectedDay = null;
			firstDayOfWeekNavigation = null;
			lastDayOfWeekNavigation = null;
			monthCalendarPreviousSelectedDay = null;
		}
		
		// When the day area was not reset and a day is selected, only the day is cleared and the
		// month stays, so a second call is needed to reach today's month. Otherwise the month is
		// cleared and the navigation flag set.
		if(monthCalendarSelectedDay != null){
			clearDaySelection();
		}else{
			monthCalendarSelectedMonth = null;
			setIsNextMonthEvent(true);
		}
	}

	@Override
	public Long getStartDateInMillis() {
		return getStartDateInMillis(false);
	}

	@Override
	public Long getStartDateInMillis(boolean forEventsOfTodaysMonth) {
		// A chosen month or a selected day starts the range at the first of that month at
		// midnight; a selected 17th gives the 1st at 00:00.
		boolean isMonthCalendar = !isMonthCalendarInTodaysMonth();
		if(isMonthCalendar){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(getMonthCalendarsCurrentMonth());
			calendar.set(Calendar.DATE, 1);
			return Utility.getDateWithNoTimeElapsed(calendar.getTime()).getTime();
		}
		// first check if show completed events option is enabled
		else if (isShowCompletedEvents()) {
			// Only reached outside navigation, so the duration here is the stored one. Example
			// with 30 minutes: at 14:00 the start is 13:30, while at 00:10 the subtraction lands
			// on the previous day and midnight wins.
			if(getShowCompletedEventsDuration() > 0){
				//if true, show completed events from today (00:00)
				// or from x minutes before now (whichever later)
				return Math.max(new Date().getTime()
						- TimeUnit.MINUTES.toMillis(getShowCompletedEventsDuration()),
						Utility.getDateWithNoTimeElapsed(new Date()).getTime());
			} else {
				return Utility.getDateWithNoTimeElapsed(new Date()).getTime();
			}
		} else {
			// Without completed events the range starts at the present moment, so anything that
			// has already ended drops out.
			return new Date().getTime();
		}
	}

	@Override
	public boolean isModernMonthCalendar(){
		return monthCalendarType.equals(MonthCalendarType.Modern.toString());
	}

	/**
	 * Returns all of the widget settings
	 * Note: Make sure modifications to the map are thread safe.
	 *
	 * @return A map of the widget settings
	 */
	@Override
	public Map<String, String> getAllWidgetSettings() {
		// Returns the live map, not a copy. Changes made through it are seen by the next
		// initSettings and by invertColorsOfConfig.
		return allWidgetSettings;
	}

	@Override
	public void setAllWidgetSettings(Map<String, String> allSettings){
		// Only copies the map into a new ConcurrentHashMap. Colours are not inverted and
		// initSettings is not rerun, so the typed fields keep their old values until it is.
		allWidgetSettings = toConcurrentMap(allSettings);
	}

	private static Map<String, String> toConcurrentMap(Map<String, String> allSettings){
		Map<String, String> map = new ConcurrentHashMap<>();
		// A null source yields an empty map, so the field is not null after this path.
		if(allSettings == null){
			return map;
		}
		for(Map.Entry<String, String> entry: allSettings.entrySet()){
			if(entry.getKey() == null || entry.getValue() == null){
				//ConcurrentHashMap does not allow null keys or values
				continue;
			}
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}

	@Override
	public int getSpaceBetweenListitems() {
		return spaceBetweenListitems;
	}



	@Override
	public int getDefaultSpaceBetweenListitems() {
		// Later checks override earlier ones: 1.5 dp by default, the background spacing constant
		// when list item backgrounds are on, and 1 dp in the single-line layout even when
		// backgrounds are on.
		int space = Utility.dpToPx(context, 1.5f);

		if(listitemBackgroundEnabled){
			space = Utility.dpToPx(context, Constants.LISTITEM_BACKGROUND_SPACING_IN_DP);
		}

		if(useSinglelineLayout){
			space = Utility.dpToPx(context, 1.0f);
		}

		return space;
	}

	private void setExpireDateForAllDayEvents() {
		// The stored value is an offset from midnight in milliseconds. The value -1, used when
		// nothing is stored, falls back to ten hours.
		long showAllDayEventsNotAfterMilli = Long.valueOf(SettingsManager
				.getInstance().loadSetting(
						allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, "-1"));


		if(showAllDayEventsNotAfterMilli == -1){
			//default to 10:00
			showAllDayEventsNotAfterMilli = TimeUnit.HOURS.toMillis(10);
		}
		// Worked split: 37,800,000 ms is 10 whole hours, leaving 1,800,000 ms or 30 minutes, so
		// the cut-off becomes today at 10:30:00.000.
		int hours = (int)TimeUnit.MILLISECONDS.toHours(showAllDayEventsNotAfterMilli);
		long hoursMilli = TimeUnit.HOURS.toMillis(hours);
		int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(showAllDayEventsNotAfterMilli - hoursMilli);


		Date now = new Date();
		// Calendar.getInstance uses the default time zone and locale, so the cut-off is local
		// wall-clock time on the current date.
		Calendar showNotAfter = Calendar.getInstance();
		showNotAfter.setTime(now);
		showNotAfter.set(Calendar.HOUR_OF_DAY, hours);
		showNotAfter.set(Calendar.MINUTE, minutes);
		showNotAfter.set(Calendar.SECOND, 0);
		showNotAfter.set(Calendar.MILLISECOND, 0);
		this.showAllDayEventsNotAfterTimeInMillis = showNotAfter.getTimeInMillis();

	}

	@Override
	public boolean noPictureAsProfilePicture() {
		// These four queries split the picture mode strings between them. The value ending in
		// if_no_profile_picture satisfies both showProfilePicture and
		// canShowDefaultIconAsProfilePicture.
		return contactEventsShowProfilePicture.equals("hide");
	}

    @Override
    public boolean showProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_profile_picture") || contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    @Override
    public boolean onlyDefaultIconAsProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon");
    }

    @Override
    public boolean canShowDefaultIconAsProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon") || contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    @Override
    public boolean adaptToDarkMode()
    {
        // Refreshes isProVersion as a side effect. When the device is in dark mode, the
        // constructor reaches this through invertColorsOfConfig before initSettings runs.
        isProVersion = checkForProVersion();

        Boolean defaultValue = getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // defaults to true only for the notification widget on Android 10 and later
        boolean adaptToDarkMode = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AdaptToDarkMode, defaultValue.toString()));

        // Without pro, only the notification widget can adapt; in every case the stored flag also
        // has to be true.
        return (isProVersion || isNotificationWidget()) && adaptToDarkMode;
    }

    @Override
    public boolean disableToastsForSyncAndRefresh()
    {
        return disableToastsForSyncAndRefresh;
    }

    protected boolean checkForProVersion()
    {
        // Protected, so a subclass can replace the check. loadEvents calls Utility.isProVersion
        // directly, so overriding this does not change the load path.
        return Utility.isProVersion(context, appWidgetId);
    }

    @Override
    public void invertColorsOfConfig(Map<String,String> widgetSettings)
    {
        // Both the device state and adaptToDarkMode must agree. The second call also refreshes
        // isProVersion.
        if(Utility.isDarkMode(context) && adaptToDarkMode())
        {
            List<String> ignoredColorProperties = new ArrayList<>();
            ignoredColorProperties.add("ContactEventsSourceColor");
            ignoredColorProperties.add("TasksSourceColor");

            for (Map.Entry<String, String> entry : widgetSettings.entrySet()) {

                // A key is inverted when it contains color in any letter case. Badge-now keys and
                // the two source colour keys are the exceptions and keep their stored values.
                if (!entry.getKey().toLowerCase().contains("color") ||
                        entry.getKey().contains(GeneralLayoutElements.BadgeNow.getIdentifier()) ||
                        entry.getKey().contains(Settings.ContactEventsSourceColor.getIdentifier()) ||
                        entry.getKey().contains(Settings.TasksSourceColor.getIdentifier()))
                    continue;

                int color = 0;
                try {
                    // Values that are not integers throw NumberFormatException, which the catch
                    // below swallows, leaving that entry as it was.
                    color = Integer.parseInt(entry.getValue());
                    int invertedColor = Utility.invertColor(color);

                    // setValue on a ConcurrentHashMap entry writes through to the map, so the
                    // caller's map is changed in place.
                    entry.setValue(String.valueOf(invertedColor));

                    // a base panel that became pure black is replaced by a dark grey
                    if (entry.getKey().contains(GeneralLayoutElements.BasePanel.getIdentifier()) && invertedColor == Color.BLACK)
                        entry.setValue(String.valueOf(Color.rgb(0x21, 0x21, 0x21)));

                }
                catch (Exception exc)
                {
                    // value is not a color
                }
            }
        }
    }

    @Override
    public void initSettings() {

        // Pro status is refreshed first because the filter block below and disableProSettings at
        // the end depend on it.
        isProVersion = checkForProVersion();
        // Comes from the general settings store, not from this widget's map.
        appFirstOpenedDateInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));

        //No first-open date stored yet: use the current time
        if (appFirstOpenedDateInMillis == 0) {
            Date date = new Date();
            appFirstOpenedDateInMillis = date.getTime();
        }

        //Load filter
        eventFilterEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterEnabled, "false"));
        // Filters need both the stored flag and pro. Each set is built from the lowercased text,
        // with newline passed to Utility.stringToSet as the separator.
        if (eventFilterEnabled && isProVersion) {
            String valueContains = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterContains, "");
            Set<String> templistContains = Utility.stringToSet(valueContains.toLowerCase(), "", "\n");
            for (String filterString : templistContains) {
                eventFilter.add(new EventFilter(filterString, EventFilter.FilterType.Contains));
            }
            String valueExactMatch = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterExactMatch, "");
            Set<String> templistEqualMatch = Utility.stringToSet(valueExactMatch.toLowerCase(), "", "\n");
            for (String filterString : templistEqualMatch) {
                eventFilter.add(new EventFilter(filterString, EventFilter.FilterType.ExactMatch));
            }
            // These two flags are read only inside this branch. Otherwise they keep earlier
            // values, which are false on a new instance.
            eventFilterDisableWhileNavigating = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterDisableWhileNavigating, "true"));
            eventFilterKeepInMonthCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterKeepInMonthCalendar, "false"));
        }

        hideAllDayText = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideAllDayText, "false"));

        headerAbbreviateMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateMonth, "false"));
        headerAbbreviateWeekday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateWeekday, "false"));
        showAllDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEvents, "true"));
        showOnlyNextOccurrence = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RepeatingEventsShowOnlyNextOccurrence, "false"));
        // The cut-off applies only when all-day events are shown at all.
        showAllDayEventsNotAfter = showAllDayEvents && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfter, "false"));
        showAllDayEventsNotAfterTimeInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(TimeUnit.HOURS.toMillis(10))));
        // Overwrites the raw offset just loaded with today's absolute cut-off instant.
        setExpireDateForAllDayEvents();

        hasTaskSubscription = Utility.hasTaskAccess(context);
        // Dimension resources come back as floats; Math.round turns them into whole pixel counts
        // for the padding arithmetic below.
        oneDP = Math.round(context.getResources().getDimension(R.dimen.general_one_dp));
        twoDP = Math.round(context.getResources().getDimension(R.dimen.general_two_dp));
        threeDP = Math.round(context.getResources().getDimension(R.dimen.general_three_dp));
        fourDP = Math.round(context.getResources().getDimension(R.dimen.general_four_dp));
        fiveDP = Math.round(context.getResources().getDimension(R.dimen.general_five_dp));

        //BEGIN: General Appearance Settings
        scaling = Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.Scaling, "1.0"));
        paddingWhenBordered = Math.round(context.getResources().getDimension(R.dimen.widget_padding_when_border));
        showWeeks = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());

        listitemBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
        listitemBackgroundEventOnly = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemEventOnly, Constants.LISTITEM_EVENT_ONLY));
        // Event-only backgrounds need the multi-line agenda: agenda mode without either inline
        // mode.
        boolean showInvisibleListitem = isAgendaDisplayMode() && !isInlineAgendaDisplayMode() && !isInlineAgendaSingleLineDisplayMode();
        listitemBackgroundEventOnly = listitemBackgroundEventOnly && showInvisibleListitem;
        // The event-only case switches to the second set of view ids for background, border and
        // padding wrapper.
        listitemBackgroundElement = listitemBackgroundEventOnly ? R.id.item_background2 : R.id.item_background;
        listitemBackgroundBorderElement = listitemBackgroundEventOnly ? R.id.item_background2_border : R.id.item_background_border;
        paddingWrapperElement = listitemBackgroundEventOnly ? R.id.padding_wrapper2 : R.id.padding_wrapper;
        // Each option depends on the one before it: dividing needs backgrounds, and extra space
        // needs dividing.
        listitemsDivide = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemDivide, Constants.LISTITEM_DIVIDE));
        listitemsIncreaseSpaceBetweenListitems = listitemsDivide && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemIncreaseSpaceBetweenListitems, Constants.LISTITEM_INCREASE_SPACE_BETWEEN_LISTITEMS));
        if (listitemsDivide) {
            listitemBorderColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBorderColor, String.valueOf(0)));
            listitemBorderColorUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBorderColorUseSourceCalendarColor, String.valueOf(Boolean.FALSE)));
            // The border counts as enabled only when Utility.getAlpha reports a non-zero alpha for
            // the stored colour.
            listitemBorderEnabled = Utility.getAlpha(listitemBorderColor) != 0;
        } else {
            listitemBorderEnabled = false;
            listitemBorderColor = 0;
            listitemBorderColorUseSourceCalendarColor = false;
        }

        // The single-line layout is detected from a suffix in the mode string. Right-aligned
        // details need both that suffix and the right-align key.
        useSinglelineLayout = showWeeks.contains(Constants.SINGLE_LINE_SUFFIX);
        detailsRightAligned = showWeeks.contains(Constants.SINGLE_LINE_SUFFIX) && showWeeks.contains(Constants.DETAILS_RIGHT_ALIGN_KEY);

        singleLineModeShowEndTime = useSinglelineLayout && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SingleLineModeShowEndDate, String.valueOf(Constants.SINGLE_LINE_MODE_SHOW_END_TIME)));

        agendaDayIncreasePadding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayIncreasePadding, Constants.AGENDA_DAYS_INCREASE_PADDING));
        agendaDayAlignToLeft = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayAlignLeft, Constants.AGENDA_DAYS_ALIGN_TO_LEFT));
        agendaDayPaddingBottom = 0;
        agendaDayPaddingTop = 0;
        agendaDayPaddingLeft = Math.round(context.getResources().getDimension(R.dimen.agenda_day_padding_left));
        agendaDayPaddingRight = Math.round(context.getResources().getDimension(R.dimen.agenda_day_padding_right));

        agendaDayUseBigDayNumberStyle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayStyle, "false"));
        // The notification widget never gets a blurred background.
        if (appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            blurredBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BlurredBackground, "false"));
        } else {
            blurredBackground = false;
        }
        blurredBackgroundRadius = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BlurredBackgroundRadius, "15"));
        disableToastsForSyncAndRefresh = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.DisableToastsForSyncAndRefresh, "false"));

        // Event-only backgrounds halve the right agenda padding, for example from 12 px to 6 px.
        if (listitemBackgroundEnabled && listitemBackgroundEventOnly) {
            agendaDayPaddingRight /= 2;
        }
        // Inline agenda turns off left alignment, yet the next steps still pick the left-aligned
        // icon for it.
        if (isInlineAgendaDisplayMode()) {
            agendaDayAlignToLeft = false;
        }
        agendaDayIconId = agendaDayAlignToLeft ? R.drawable.ic_calendar_icon_left : R.drawable.ic_calendar_icon;
        if (isInlineAgendaDisplayMode()) {
            agendaDayIconId = R.drawable.ic_calendar_icon_left;
        }
        // Without backgrounds, left alignment replaces the right padding with the widget's side
        // padding, which the swap below then moves to the left side.
        if (!listitemBackgroundEnabled && agendaDayAlignToLeft) {
            agendaDayPaddingRight = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        }

        // The extra padding is added before the swap, so with left alignment it ends up on the
        // left.
        if (agendaDayIncreasePadding) {
            agendaDayPaddingRight += Math.round(context.getResources().getDimension(R.dimen.agenda_day_padding_right_additional));
        }

        // Swap example: left 8 px and right 20 px become left 20 px and right 8 px.
        if (agendaDayAlignToLeft && !isInlineAgendaDisplayMode()) {
            int tempPaddingLeft = agendaDayPaddingLeft;
            agendaDayPaddingLeft = agendaDayPaddingRight;
            agendaDayPaddingRight = tempPaddingLeft;
        }
        // Big day numbers drop the left agenda padding. The header icon padding is set only here.
        if (isAgendaDayUseBigDayNumberStyle()) {
            agendaDayPaddingLeft = 0;
            headerIconPadding = fourDP * 3;
        }

        // tasksEnabled is true when any of the four provider flags is on, while a sync is required
        // only for the three that are not offline.
        boolean tasksEnabledGoogle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
        boolean tasksEnabledYCW = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabledYCW, String.valueOf(Constants.TASKS_ENABLED)));
        boolean tasksEnabledYCWOffline = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabledYCWOffline, String.valueOf(Constants.TASKS_ENABLED)));
        boolean tasksEnabledMicrosoft = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabledMicrosoft, String.valueOf(Constants.TASKS_ENABLED)));
        tasksEnabled = tasksEnabledGoogle || tasksEnabledYCW || tasksEnabledMicrosoft || tasksEnabledYCWOffline;
        isTaskSyncRequired = (tasksEnabledGoogle || tasksEnabledYCW || tasksEnabledMicrosoft);
        // Missing task access turns tasks off, except for preview widgets.
        if (!hasTaskSubscription && !Utility.isPreviewWidget(appWidgetId)) {
            tasksEnabled = false;
        }

        tasksAccounts = new HashMap<>();
        // The first provider's accounts are resolved from the stored list, with -1, the default,
        // also passed to Utility.stringToSet.
        tasksAccounts.put(TaskContract.TASK_PROVIDER.GOOGLE.toString(), Utility.resolveAccountNames(context, Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksAccounts, "-1"), "-1")));
        if (tasksEnabledYCW) {
            Set<String> tempSet = new HashSet<>();
            tempSet.add(TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET.toString());
            tasksAccounts.put(TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET.toString(), tempSet);
        }
        if (tasksEnabledYCWOffline) {
            Set<String> tempSet = new HashSet<>();
            tempSet.add(TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET_OFFLINE.toString());
            tasksAccounts.put(TaskContract.TASK_PROVIDER.YOUR_CALENDAR_WIDGET_OFFLINE.toString(), tempSet);
        }
        if (tasksEnabledMicrosoft) {
            // The account string is stored as a single entry and added only when it is non-empty.
            String accountsMicrosoft = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksAccountsMicrosoft, "");
            if (!accountsMicrosoft.isEmpty()) {
                Set<String> tempSet = new HashSet<>();
                tempSet.add(accountsMicrosoft);
                tasksAccounts.put(TaskContract.TASK_PROVIDER.MICROSOFT.toString(), tempSet);
            }
        }
        if (tasksAccounts.isEmpty() && !Utility.isPreviewWidget(appWidgetId)) {
            tasksEnabled = false;
        }

        // The following task fields are read only while tasks are enabled; otherwise
        // taskAppPackage and the others keep earlier values.
        if (tasksEnabled) {
            taskAppPackage = new HashMap<>();
            if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherApp, "false"))) {
                taskAppPackage.put(TaskContract.TASK_PROVIDER.GOOGLE.toString(), SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherAppAppPackage, "com.google.android.apps.tasks"));
            }
            if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherAppMicrosoft, "false"))) {
                taskAppPackage.put(TaskContract.TASK_PROVIDER.MICROSOFT.toString(), SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherAppAppPackageMicrosoft, "com.microsoft.todos"));
            }
            tasksSyncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL)));

            // A new set per run, filled with the union of the lists of each enabled provider. The
            // offline provider contributes the app name from resources.
            tasksLists = new HashSet<>();

            if (tasksEnabledGoogle) {
                Set<String> tasksListsGoogle = Utility.stringToSet((SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksLists, "-1")), "-1");
                tasksLists.addAll(tasksListsGoogle);
            }
            if (tasksEnabledYCW) {
                Set<String> tasksListsYCW = Utility.stringToSet((SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksListsYCW, "-1")), "-1");
                tasksLists.addAll(tasksListsYCW);
            }
            if (tasksEnabledYCWOffline) {
                tasksLists.addAll(Utility.stringToSet(context.getString(R.string.app_name), "-1"));
            }
            if (tasksEnabledMicrosoft) {
                Set<String> tasksListsMicrosoft = Utility.stringToSet((SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksListsMicrosoft, "-1")), "-1");
                tasksLists.addAll(tasksListsMicrosoft);
            }

            tasksSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
            tasksShowOnlyTasksWithDueDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOnlyWithDueDate, "false"));
        }
        tasksSyncButton = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSyncButtonShow, "false"));


        contactEventsEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsEnabled, String.valueOf(Constants.CONTACT_EVENTS_ENABLED)));
        contactEventsSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
        contactEventsShowProfilePicture = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ContactEventsProfilePictures, String.valueOf(Constants.CONTACT_EVENTS_PROFILE_PICTURE));

        listitemBackgroundColorTodayUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundTodayUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));
        listitemBackgroundColorUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_USE_SOURCE_CALENDAR_COLOR));
        listitemBackgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColor, Constants.LISTITEM_BACKGROUND_COLOR));
        listitemBackgroundColorAgendaDay = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorAgendaDay, Constants.LISTITEM_BACKGROUND_COLOR_AGENDA_DAY));
        listitemBackgroundColorToday = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorToday, Constants.LISTITEM_BACKGROUND_COLOR_TODAY));

        // When the current-event colours follow today's settings, they are copied from today's
        // values. Otherwise the stored values are read, and those also default to today's.
        listitemBackgroundColorCurrentUseTodaysSettings = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrentUseTodaySettings, Constants.LISTITEM_BACKGROUND_COLOR_CURRENT_USE_TODAY_SETTINGS));
        if (!listitemBackgroundColorCurrentUseTodaysSettings) {
            listitemBackgroundColorCurrent = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrent, String.valueOf(listitemBackgroundColorToday)));
            listitemBackgroundColorCurrentUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundCurrentUseSourceCalendarColor, String.valueOf(listitemBackgroundColorTodayUseSourceCalendarColor)));
        } else {
            listitemBackgroundColorCurrent = listitemBackgroundColorToday;
            listitemBackgroundColorCurrentUseSourceCalendarColor = listitemBackgroundColorTodayUseSourceCalendarColor;
        }

        listitemHideWidgetBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHideWidgetBackround, Constants.LISTITEM_HIDE_WIDGET_BACKGROUND));
        String storedListitemHeight = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHeight, Constants.LISTITEM_HEIGHT);
        // Scaling was parsed above, so it can multiply here. The stored integer string is
        // multiplied by scaling and rounded: 40 with scaling 1.5 gives 60.
        listitemHeight = Math.round(scaling * Integer.valueOf(storedListitemHeight));
        listitemInlineAgendaDayHeight = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundHeight, storedListitemHeight)));
        listitemBorderRadius = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBorderRadius, Constants.LISTITEM_BORDER_RADIUS)));
        // Extra space between agenda days is never applied in simple mode.
        increaseSpaceBetweenDifferentAgendaDays = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true")) && !isSimpleDisplayMode();
        String increaseSpaceBetweenDifferentAgendaDaysSpace = isInlineAgendaDisplayMode() ? "15" : "10";
        spaceBetweenDifferentAgendaDays = Math.round(scaling * Utility.dpToPx(context, Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.IncreaseSpaceBetweenDifferentAgendaDaysSpace, increaseSpaceBetweenDifferentAgendaDaysSpace))));
        // The default spacing is computed first, then zeroed for joined backgrounds, then widened
        // by twoDP for divided items with extra spacing. The gap between days gets the same twoDP.
        spaceBetweenListitems = getDefaultSpaceBetweenListitems();

        if (!listitemsDivide && listitemBackgroundEnabled) {
            spaceBetweenListitems = 0;

        }
        if (listitemBackgroundEnabled && listitemsDivide && listitemsIncreaseSpaceBetweenListitems) {
            spaceBetweenListitems += twoDP;
            spaceBetweenDifferentAgendaDays += twoDP;
        }

        showCalendarColorType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCalendarColor, "off");
        // The boolean values map onto type names, so the prefix tests in the visibility queries
        // cover them too.
        if (showCalendarColorType.equals("true")) {
            showCalendarColorType = "line_round_borders";
        } else if (showCalendarColorType.equals("false")) {
            showCalendarColorType = "off";
        }

        showCalendarColor = !showCalendarColorType.equals("off");
        if (showCalendarColorType.contains("round_borders")) {
            showCalendarColorUseRoundEdges = true;
        }
        showCalendarColorBigIndicator = showCalendarColorType.contains("_big");
        widget_padding_left_right = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        widget_padding_right = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding));

        String headerType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal");
        // Header types: none makes the header invisible and therefore also compact, and compact
        // makes it compact. Any type other than normal makes it small, and three_columns adds the
        // icon.
        invisibleHeader = headerType.equals("none");
        compactHeader = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("compact");

        if (invisibleHeader) {
            compactHeader = true;
        }

        notification_widget_padding_right = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding_notification));
        notification_widget_padding_left = Math.round(context.getResources().getDimension(R.dimen.widget_left_padding_notification));

        // Simple mode without a header widens the left notification padding by threeDP plus twoDP.
        if (isSimpleDisplayMode() && invisibleHeader) {
            notification_widget_padding_left += threeDP + twoDP;
        }

        showDayCountdown = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowDayCount, "false"));
        hideRemainingTimeCount = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideRemainingTimeCountOnCurrentEvents, "false"));
        hideTimeCountForSoonUpcomingEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideTimeCountForSoonHappeningEvents, "false"));
        agendaDayRepeatAgendaDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayRepeatAgendaDate, Constants.AGENDA_DAYS_REPEAT_AGENDA_DATE));
        agendaDayCaptionBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundEnabled, "false"));

        showTimeCountForTodaysEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowTimecountForToday, "false"));
        // Hiding the countdown for soon upcoming events also switches off the countdown for
        // today's events.
        if (hideTimeCountForSoonUpcomingEvents) {
            showTimeCountForTodaysEvents = false;
        }
        // The event range is shown only in the multi-line agenda.
        agendaDayShowRangeOfEvent = isAgendaDisplayMode() && !isAgendaSinglelineDisplayMode() && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayShowRangeOfEvent, Constants.AGENDA_DAYS_SHOW_RANGE_OF_EVENT));
        agendaDayUppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDaysUppercase, "false"));

        // Notification settings are read only for the notification widget, and other widgets get
        // the five notification flags off. Showing only on the lock screen also needs high
        // priority.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            amountOfItemsBeforeBigNotificationLayout = 0;
            String useWidgetAsNotification = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
            showWidgetAsNotification = !useWidgetAsNotification.equals(PreferenceShowNotificationWidget.Off.toString());
            showWidgetAsNotificationOnHighPriority = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
            showWidgetAsNotificationOnlyIfNotEmpty = useWidgetAsNotification.equals(PreferenceShowNotificationWidget.IfNotEmpty.toString());
            widgetNotificationOnlyOnLockscreen = showWidgetAsNotificationOnHighPriority && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationOnlyOnLockscreen, Constants.NOTIFICATION_WIDGET_LOCKSCREEN_ONLY.toString()));
            widgetNotificationTransparentIcon = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationTransparentIcon, Boolean.FALSE.toString()));
        } else {
            widgetNotificationOnlyOnLockscreen = false;
            widgetNotificationTransparentIcon = false;
            showWidgetAsNotification = false;
            showWidgetAsNotificationOnlyIfNotEmpty = false;
            showWidgetAsNotificationOnHighPriority = false;
        }

        this.headerStyle = SettingsManager.getInstance().loadSetting(allWidgetSettings, UIElements.TodayDateIcon);

        disableScrolling = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.DisableScrolling, "false"));
        headerSize = Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderSize, "1.0"));
        headerUppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderUppercase, "false"));

        //The separate bold setting applies only when the header style sets neither bold nor typeface
        if (this.headerStyle.bold(false) == null && this.headerStyle.typeface(false) == null) {
            if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderBold, String.valueOf(Constants.HEADER_BOLD)))) {
                this.headerStyle.setTypeface("sans-serif-medium");
            }
        }

        showEventLocation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowEventLocation, "true"));
        showEventDescription = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowEventDescription, "false"));

        sourceCalendars = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SourceCalendars, "");
        // Stored default 99. getMaxNumberOfEvents returns 9999 instead while navigating.
        maxNumberOfEvents = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MaxNumberOfEvents, "99"));

        relevantTimeframeInDays = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RelevantTimeFrameInDays, "30"));


        this.basePanel = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BasePanel);
        this.defaultTitleSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.Title);
        this.defaultDetailSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.AppointmentDetails);
        this.badgeCurrentEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeNow, GeneralLayoutElements.AppointmentDetails);
        this.badgeSoonEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeToday, GeneralLayoutElements.AppointmentDetails);

        badgeUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesColorFromCalendar, "false"));
        // The radius is stored in dp and converted to pixels. A radius of 0 means a square badge.
        badgeBorderRadius = Utility.dpToPx(context, Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgesBorderRadius, String.valueOf(Constants.BADGE_DEFAULT_RADIUS))));
        badgeRoundBadge = badgeBorderRadius != 0;
        badgeBordered = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBordered, String.valueOf(Constants.BADGE_BORDERED)));
        badgeBorderedSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBorderedForSoonUpcoming, String.valueOf(Constants.BADGE_BORDERED)));
        useBadge = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadges, "true"));
        useBadgeSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesForSoonUpcoming, "true"));

        // Each state-specific title colour flag defaults to the general flag. Example: general
        // true and nothing stored for tomorrow gives true for tomorrow.
        titleUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorGeneral, "false"));
        titleUseCalendarColorNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorNow, String.valueOf(titleUseCalendarColor)));
        titleUseCalendarColorToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorToday, String.valueOf(titleUseCalendarColor)));
        titleUseCalendarColorTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorTomorrow, String.valueOf(titleUseCalendarColor)));
        titleUseCalendarColorCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorCompleted, String.valueOf(titleUseCalendarColor)));

        hideNoEventsHint = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNoEventsHint, "false"));
        hideMultiDayEventCount = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideMultiDayEventCounter, "false"));
        splitMultiDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SplitMultiDayEvents, "false"));
        hideInvisibleSettingsArea = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideInvisibleSettingsArea, "false"));
        // Always false here, so evReturnToTodaysMonth resets the day area unless a setter changes
        // this later.
        navigationEnableMonthNavigation = false;

        hidePreferenceIcon = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HidePreferenceIcon, "false"));
        // At this step, ids up to the preview range hide the preference icon whatever was stored.
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            hidePreferenceIcon = true;
        }
        widgetBorderColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR)));
        // The notification widget gets border colour 0 before the transparency test that sets
        // hasWidgetBorderColor.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            widgetBorderColor = 0;
        }
        hasWidgetBorderColor = !Utility.isTransparent(widgetBorderColor);

        // The icon colour is split: its alpha and the colour without alpha are kept separately,
        // both read from the same stored value.
        iconColorAlpha = Utility.getAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));
        iconColorSolid = Utility.removeAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));
        separatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.rgb(170, 170, 170))));

        todayDateColor = this.headerStyle.fontColor();

        smallHeader = !SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("normal");
        headerWithIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("three_columns");
        hideAddEventButton = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideAddEventIcon, Boolean.FALSE.toString()));
        if (tasksEnabled) {
            // With tasks enabled the stored action replaces the default and itself defaults to 0,
            // which makes isAlwaysCreateEvent and isAlwaysCreateTask both false.
            addEventButtonAction = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AddEventAction, "0"));
        }
        this.todayDateIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, UIElements.TodayDateDateInIcon);
        // Header rows start from empty settings and receive bold, typeface, scale and colour
        // copied from headerStyle below.
        headerFirstRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerSecondRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerMonthCalendar = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);

        todayDateIcon.setBold(this.headerStyle.bold());
        headerFirstRow.setBold(this.headerStyle.bold());
        headerSecondRow.setBold(this.headerStyle.bold());
        headerMonthCalendar.setBold(this.headerStyle.bold());

        todayDateIcon.setTypeface(headerStyle.typeface());
        headerFirstRow.setTypeface(headerStyle.typeface());
        headerSecondRow.setTypeface(headerStyle.typeface());
        headerMonthCalendar.setTypeface(headerStyle.typeface());

        // A missing icon scale counts as 1.0. Example: icon scale 0.8 and header size 1.2 give
        // 0.96.
        double headerSizeFactor = (todayDateIcon.scale == null ? 1.0 : todayDateIcon.scale.doubleValue()) * getHeaderSize().floatValue();
        headerFirstRow.setScale(headerSizeFactor);
        headerSecondRow.setScale(headerSizeFactor);
        headerMonthCalendar.setScale(headerSizeFactor);

        headerFirstRow.setFontColor(getTodayDateColor());
        headerSecondRow.setFontColor(getTodayDateColor());
        headerMonthCalendar.setFontColor(getTodayDateColor());

        // Base font sizes are 14, 22 and 18. Simple mode raises the second row to 28, and a small
        // header sets both rows to 16.
        headerFirstRow.setFontSize(14);
        headerSecondRow.setFontSize(22);
        headerMonthCalendar.setFontSize(18);

        if (isSimpleDisplayMode()) {
            headerSecondRow.setFontSize(28);
        } else if (isSmallHeader()) {
            headerFirstRow.setFontSize(16);
            headerSecondRow.setFontSize(16);
        }

        showWeekEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowWeeksEvents, "true"));
        weekNumber = context.getString(R.string.general_week_number_short);

        paddingForBadge = Utility.convertDiptoPix(context, 8.0F);
        leftPaddingInPx = 0;
        roundCorners = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RoundCorners, "true"));

        // roundCorners ends up depending only on this radius: 0 means square corners, whatever the
        // RoundCorners setting held.
        backgroundCornersRadius = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS)));
        roundCorners = backgroundCornersRadius != 0;


        titleUseDefaultNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForNow, "true"));
        titleUseDefaultToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForToday, "true"));
        titleUseDefaultTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true"));
        titleUseDefaultCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.TitleUseDefaultForCompleted, "false"));

        detailsUseDefaultNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForNow, "true"));
        detailsUseDefaultToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForToday, "true"));
        detailsUseDefaultTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForTomorrow, "true"));
        detailsUseDefaultCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.DetailsUseDefaultForCompleted, "false"));

        dateFormat = Utility.getDateFormat(context);
        if (isSimpleSingleDisplayMode()) {
            if (detailsRightAligned) {
                // Removes every M from the pattern, collapses doubled spaces and trims. Example:
                // EEE, d MMM becomes EEE, d.
                dateFormat = new SimpleDateFormat(dateFormat.toPattern().replaceAll("M", "").replaceAll("  ", " ").trim());
            } else {
                dateFormat = new SimpleDateFormat(dateFormat.toPattern().replaceAll("  ", " ").trim());
            }
        }

        timeShowOnTop = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimeShowOnTop, "false"));
        // Time on top is not available in the single-line layout.
        if (useSinglelineLayout) {
            timeShowOnTop = false;
        }
        timeShowLeadingZero = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimeShowLeadingZero, "false"));
        if (timeShowLeadingZero) {
            timeFormat = Utility.getTimeFormatWithLeadingZero(context);
        } else {
            timeFormat = Utility.getTimeFormat(context);
        }

        simpleDateFormat = Utility.getDateFormatWithoutDay(context);

        weekSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.WeekInformation);
        weekBackgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.WeekInformationBackgroundColor, String.valueOf(Constants.DEFAULT_WEEK_BACKGROUND_COLOR)));

        showCompletedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCompletedEvents, "false"));
        showCompletedEventsDuration = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCompletedEventsDuration, "0"));
        // The duration only matters while completed events are shown.
        if (!showCompletedEvents) {
            showCompletedEventsDuration = 0;
        }

        showDeclinedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowDeclinedEvents, "true"));
        showAttendeeStatus = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAttendeeStatus, "false"));

        showTodayTomorrowInsteadOfDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowTodayTomorrowInsteadOfDate, "true"));
        // Big day numbers replace the today and tomorrow words outside the inline and simple
        // modes.
        if (isAgendaDayUseBigDayNumberStyle() && !isInlineAgendaDisplayMode() && !isSimpleDisplayMode()) {
            showTodayTomorrowInsteadOfDate = false;
        }
        showAgendaDaysWithoutEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAgendaDaysWithoutEvents, "false"));
        showInlineAgendaDaysSeparator = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowInlineAgendaDaysSeparator, "true"));
        inlineAgendaCaptionShortDay = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.InlineAgendaCaptionShortDay, "false"));
        inlineAgendaCaptionShortMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.InlineAgendaCaptionShortMonth, "false"));
        inlineAgendaCaptionShowMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.InlineAgendaCaptionShowMonth, "true"));

        maxLinesForTitle = Integer.valueOf(Utility.convertValueOfMultilineSetting(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AllowMultilineTitle, "1")));
        maxLinesForDetails = Integer.valueOf(Utility.convertValueOfMultilineSetting(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AllowMultilineDetails, "1")));
        firstDayOfWeek = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.FirstDayOfWeek, "2"));

        progressbarSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.ProgressBar);
        // The progress bar's unscaled size is converted from dp to pixels and written back into
        // the same settings object.
        progressbarSettings.setFontSize(Utility.dpToPx(context, progressbarSettings.fontSizeUnscaled().intValue()));
        progressbarEnable = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarEnable, "false"));
        progressbarUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarUseCalendarColor, "false"));
        //Transparent text settings with the progress bar's font size
        transparentText = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
        transparentText.setFontSize(progressbarSettings.fontSize());
        transparentText.setFontColor(Color.TRANSPARENT);

        showNotificationsInMinutes = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowNotifications, "-1"));

        isAndroid31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        // The default comes from a Utility device check. SDK level R and above force the flag to
        // false.
        widgetNotificationNoLeftRightPadding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(!Utility.isXiaomi())));
        if (isAndroid31) {
            widgetNotificationNoLeftRightPadding = false;
        }
        persistentNotification = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.PersistentNotification, "false"));
        // Chosen by prefix, so only mode strings that start with the single-line day mode name
        // take the inline branch.
        if (showWeeks.startsWith(CalendarSettingsGeneral.PresentationMode.DAYS_SINGLE_LINE.toString()) && !isAgendaDayUseBigDayNumberStyle()) {
            dateFormatForDay = Utility.getDateFormatForDaysInline(context, false);
            dateFormatForDayOtherMonth = Utility.getDateFormatForDaysInline(context, Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayShowMonth, "false")));
        } else if (isAgendaDayUseBigDayNumberStyle()) {
            dateFormatForDay = Utility.getDateFormatForDaysBigDay(context, false);
            dateFormatForDayOtherMonth = Utility.getDateFormatForDaysBigDay(context, true);
        } else {
            dateFormatForDay = Utility.getDateFormatForDaysDayOnTop(context);
            dateFormatForDayOtherMonth = dateFormatForDay;
        }
        dateFormatForDayRange = Utility.getDateFormatForDaysRange(context);
        dateFormatForDayRangeSameDay = Utility.getDateFormatForDaysWithRangeInSameMonth(context, true);

        dateInformationInDayModeSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutElements.DateInformationForDayMode);
        dateInformationInDayModeSettingsTodayDayColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayTodayDateColor, String.valueOf(dateInformationInDayModeSettings.fontColor())));
        day_info_absolute_width = (int) (scaling * Utility.dpToPx(context, 75) * Double.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.CalendarDayInformationWidthScaling, "1.0")));

        agendaDayUseBigDayShowMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayShowMonth, "false"));
        // Big day numbers outside the inline and simple modes load their own values and override
        // several earlier ones. This runs after the padding swap, so the right padding ends at 0
        // whatever was computed before.
        if (isAgendaDayUseBigDayNumberStyle() && !isInlineAgendaDisplayMode() && !isSimpleDisplayMode()) {
            agendaDayUseBigDayNumberBackgroundShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundShow, "false"));
            agendaDayUseBigDayNumberBackgroundRoundShape = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundRoundShape, "true"));
            agendaDayUseBigDayNumberWidth = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayWidth, "29")));
            agendaDayUseBigDayNumberWidth = Utility.dpToPx(context, agendaDayUseBigDayNumberWidth) / 2;
            agendaDayUseBigDayNumberBackgroundColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundColor, String.valueOf(Constants.ACCENT_COLOR)));
            // Text size example: a stored 14 with scaling 1.2 rounds to 17.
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
        monthCalendarShowIndicators = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowEventIndicators, Constants.MONTH_CALENDAR_EVENT_INDICATORS));
        monthCalendarShowIndicatorsOfPastEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, Constants.MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS));
        monthCalendarGroupEventIndicators = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGroupEventIndicators, "true"));
        monthCalendarShowIndicatorsOfNeighborMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, Constants.MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH));
        hideNavigationIcons = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNavigationIcons, String.valueOf(Constants.HIDE_NAVIGATION_BUTTONS)));
        // The invisible navigation button needs a widget other than the notification one, with
        // visible navigation icons.
        isInvisibleNavigationButton = !isNotificationWidget() && !hideNavigationIcons && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.NavigationInvisibleNavigationButton, "false"));
        // A fresh settings load starts at today's month with no selected day.
        monthCalendarSelectedMonth = null;
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;
        todayDay = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);

        // Month calendar values are loaded only while it is visible. Otherwise the day,
        // other-month day, week number and weekday caption settings are null and the row height is
        // 0.
        if (isMonthCalendarVisible()) {
            monthCalendarHighlightEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarHighlightEnabled, "false"));
            monthCalendarHighlightShowTasks = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarHighlightShowTasks, "false")) && tasksEnabled;
            monthCalendarHighlightShowContacts = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarHighlightShowContacts, "false")) && contactEventsEnabled;
            monthCalendarHighlightAlpha = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarHighlightTransparency, String.valueOf(Color.argb(75, 0, 0, 0))));
            monthCalendarHighlightSourceCalendars = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarHighlightSourceCalendars, "-1");
            calendarDays = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAY);

            calendarDaysOtherMonth = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);

            calendarDaysWeekend = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
            //Fall back to the default weekend background if none is set.
            if (calendarDaysWeekend.backgroundColor(false) == null) {
                calendarDaysWeekend.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
            }
            monthCalendarDaysOfWeekend = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarDaysOfWeekend, Constants.DEFAULT_WEEKEND_DAYS_KEYS);
            // Row height example: a stored 40 dp, scaling 1.0 and density 2 give 80 px.
            calendarRowHeight = Utility.convertDiptoPix(context, scaling * Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT)));
            weekNumbers = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            weekdaysCaption = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            colorOfCurrentWeek = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT)));
            monthCalendarTodayDateHighlightColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarTodaysDateHighlightColor, String.valueOf(Constants.ACCENT_COLOR)));
            // The indicator colour is split into its alpha and its colour without alpha, reading
            // the same stored value twice.
            monthClassicEventIndicatorColorAlpha = Utility.getAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))));
            monthClassicEventIndicatorColorSolid = Utility.removeAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))));
            monthCalendarShowWeekNumbers = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString()));
            monthCalendarGridColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR)));
            monthCalendarGridShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString()));
            monthCalendarGridType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridType, "full");
            monthCalendarRoundShapeForToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString()));
            // A round shape for today exists only in the modern month calendar.
            if (!monthCalendarType.equals(MonthCalendarType.Modern.toString())) {
                monthCalendarRoundShapeForToday = false;
            }

        } else {
            calendarDays = null;
            calendarDaysOtherMonth = null;
            weekNumbers = null;
            weekdaysCaption = null;
            colorOfCurrentWeek = Color.GRAY;
            monthCalendarShowWeekNumbers = false;
            calendarRowHeight = 0;
        }
        // Week navigation cannot combine with a shown month calendar or with simple mode.
        isWeekNavigation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.NavigationEnableWeekNavigation, "false")) && !isMonthCalendarShow() && !isSimpleDisplayMode();

        timelineEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineEnabled, Constants.TIMELINE_ENABLED));
        // The notification widget never shows a timeline.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            timelineEnabled = false;
        }
        if (isTimelineEnabled()) {
            timelineOnlyInNavigation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineOnlyInNavigation, "false"));
            timelineHideIfNoActiveEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineHideIfNotEvents, "true"));
            timelineNavigationStartTimeInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineNavigationStartTime, String.valueOf(TimeUnit.HOURS.toMillis(9))));
            timeline = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.Timeline);
            timelineEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.TimelineEvent);
            Float timelineScaling = Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineScaling, String.valueOf(Constants.TIMELINE_SCALING)));

            // Layout defaults are applied first, then both scales are multiplied by the stored
            // timeline scaling: scale 1.0 and scaling 1.2 give 1.2.
            LayoutDefaultValues.timeline(timeline);
            LayoutDefaultValues.timelineEvent(timelineEvent);

            timeline.setScale(timeline.scale() * timelineScaling);
            timelineEvent.setScale(timelineEvent.scale() * timelineScaling);
            timelineCurrentTimeIndicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineCurrentTimeIndicatorColor, String.valueOf(Constants.TIMELINE_CURRENT_TIME_INDICATOR_COLOR)));
        }

        eventPositionEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionEnabled, Constants.EVENT_POSITION_ENABLED));
        eventPositionColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionColor, String.valueOf(Constants.EVENT_POSITION_COLOR)));
        eventPositionHideOnRunningEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionHideOnRunningEvents, "false"));
        // The alpha is taken before removeAlpha overwrites the colour, so these two lines must
        // stay in this order.
        eventPositionColorAlpha = Utility.getAlpha(eventPositionColor);
        eventPositionColor = Utility.removeAlpha(eventPositionColor);

        textPaddingLeft = 0;
        if (listitemBackgroundEnabled) {
            boolean isAgendaDay = showInvisibleListitem && listitemBackgroundEventOnly;
            if (isSimpleLayout()) {
                if (listitemBackgroundEnabled) {
                    // Half the list item radius, by integer division, is added to a 4 dp base:
                    // radius 10 gives 9 dp, and radius 9 gives 8 dp.
                    textPaddingLeft = Utility.dpToPx(context, 4 + listitemBorderRadius / 2);
                } else {
                    textPaddingLeft = Utility.dpToPx(context, 4);
                }
            } else if (isInlineAgendaDisplayMode() || isInlineAgendaSingleLineDisplayMode() || isAgendaDay) {
                // Inline modes use a 2 dp base and the event-only agenda case uses 7 dp, both plus
                // half the radius.
                int left = 2;
                if (isAgendaDay) {
                    left = 7;
                }
                if (listitemBackgroundEnabled) {
                    textPaddingLeft = Utility.dpToPx(context, left + listitemBorderRadius / 2);
                } else {
                    textPaddingLeft = Utility.dpToPx(context, left);
                }
            }
        }


        detectDuplicateEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.DetectDuplicateEvents, "false"));

        if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventTransformerEnable, "false"))) {
            String replaceTransformer = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventTransformerTitleReplace, "");
            transformers = ReplaceTransformer.createReplaceTransformer(replaceTransformer);
        }

        if (isMonthCalendarVisible()) {
            //Rounded calendar days default to on only with rounded list item backgrounds and no visible grid
            Boolean monthCalendarRoundedCalendarDaysDefault = isListitemBackgroundEnabled() && !isMonthCalendarRoundShapeForToday() && getListitemBorderRadius() > 0 && (!isMonthCalendarGridShow() || Utility.isTransparent(getMonthCalendarGridColor()));
            // Example default: backgrounds on, no round shape for today, radius 6 and a
            // transparent grid colour make it true. A stored value still wins when present.
            monthCalendarRoundedCalendarDays = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRoundedCalendarDays, monthCalendarRoundedCalendarDaysDefault.toString()));
        }


        // initPadding uses the loaded values. disableProSettings runs last, so its fixed values
        // replace what was loaded.
        initPadding();
        disableProSettings();
    }

    @Override
    public boolean hasListitemBorderColor() {
        // Reports the enabled flag, which requires divided items and a non-zero alpha in the
        // border colour.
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

        // Pro widgets and preview widgets keep every loaded value.
        if(isProVersion || Utility.isPreviewWidget(appWidgetId))
            return;

        // The held transformer list is emptied in place rather than replaced.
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
        // Changes the shared progress bar settings object itself, so every holder of it sees the
        // accent colour.
        progressbarSettings.setFontColor(Constants.ACCENT_COLOR);
        agendaDayUseBigDayNumberBackgroundColor = Constants.ACCENT_COLOR;
        agendaDayUseBigDayShowMonth = false;
        agendaDayUseBigDayTextSize = 16;
        contactEventsShowProfilePicture = "hide";
        contactEventsSourceColor = Constants.CONTACT_EVENTS_SOURCE_COLOR;
        monthCalendarRoundShapeForToday = false;
        disableTimelineSettings();
        monthCalendarGroupEventIndicators = true;
        // The notification widget keeps its stored all-day text setting.
        if(!isNotificationWidget()){
            hideAllDayText = false;
        }
        agendaDayCaptionBackgroundEnabled = false;

        singleLineModeShowEndTime = false;

        listitemsIncreaseSpaceBetweenListitems = false;

        showAllDayEventsNotAfter = false;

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

        // Default row height in pixels, without the scaling factor that initSettings applies.
        calendarRowHeight = Utility.dpToPx(context, Integer.valueOf(Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT).intValue());

        monthCalendarGridColor = Constants.DEFAULT_GRID_COLOR;

        monthClassicEventIndicatorColorAlpha = Utility.getAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);
        monthClassicEventIndicatorColorSolid = Utility.removeAlpha(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR);

        hasWidgetBorderColor = true;
    }

    /**
     * Disable custom timeline colors
     */
    protected void disableTimelineSettings() {
        // timelineEvent is loaded only in the timeline block of initSettings, so it is touched
        // only while the flag is set.
        if(timelineEnabled) {
            timelineEvent.setBackgroundUseSourceCalendarColor(false);
            timelineEvent.setBackgroundColor(Constants.TIMELINE_EVENT_BACKGROUND_COLOR);
        }
    }

    private void initPadding() {
        // Precedence: (backgrounds on and widget background hidden) or notification widget.
        boolean noPaddingAroundEvents = listitemBackgroundEnabled && listitemHideWidgetBackground || isNotificationWidget();

        int commonSidePadding = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        int notificationSidePadding = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding_notification));
        // The notification side padding stays only while widgetNotificationNoLeftRightPadding is
        // true; initSettings forces that flag false at SDK R and above.
        if(!widgetNotificationNoLeftRightPadding)
            notificationSidePadding = 0;

        rootPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);
        listPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);
        toolbarPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);
        monthContainerPadding = new Padding(commonSidePadding, 0, commonSidePadding, 0);

        if(noPaddingAroundEvents) {
            // Without padding around events, the root loses all padding, the list loses its sides
            // and the toolbar loses its right side.
            rootPadding = new Padding(0, 0, 0, 0);
            listPadding.setLeftRightPadding(0);
            toolbarPadding.setRight(0);

            if(listitemHideWidgetBackground && !monthCalendarShow) {
                // Example: side padding 16 px and radius 10 give a toolbar left padding of 21 px.
                // A header with an icon resets it to 0.
                toolbarPadding.setLeft(toolbarPadding.getLeft() + listitemBorderRadius / 2);

                if(headerWithIcon)
                    toolbarPadding.setLeft(0);

                if(isCalendarColorDotVisible())
                    defaultTitleSettings.fontSize().intValue();
            }
        }else{
            // With the widget background visible, the side padding sits on the root only and the
            // inner containers have none.
            listPadding = new Padding(0, 0, 0, 0);
            toolbarPadding = new Padding(0, 0, 0, 0);
            monthContainerPadding = new Padding(0, 0, 0, 0);
        }

        // The notification widget replaces the sides with the notification padding and adds twoDP
        // above and below the root.
        if(isNotificationWidget()) {
            listPadding.setLeftRightPadding(notificationSidePadding);
            this.toolbarPadding.setLeftRightPadding(notificationSidePadding);
            monthContainerPadding.setLeftRightPadding(notificationSidePadding);

            if(!noPaddingAroundEvents)
                rootPadding.setLeftRightPadding(notificationSidePadding);

            rootPadding.setTop(rootPadding.getTop() + twoDP);
            rootPadding.setBottom(rootPadding.getBottom() + twoDP);
        }

        // Simple mode overrides the toolbar with fixed paddings of 6 dp left and 8 dp right.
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
        // Prefix tests on the normalised colour type; off matches none of them.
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
        // Simple mode is a prefix test, while the single-line variant below is a substring test.
        return showWeeks.startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString());
    }

    @Override
    public boolean isSimpleSingleDisplayMode() {
        return showWeeks.contains(CalendarSettingsGeneral.PresentationMode.FLAT_SINGLE_LINE.toString());
    }

    boolean isSimpleLayout() {
        // Package-private; the text padding step of initSettings uses it.
        return isSimpleDisplayMode() || isSimpleSingleDisplayMode();
    }

    @Override
    public boolean updateEvents(boolean forceReload) {
        // Both flags are reset first, so the caller sees only what this call did. The result is
        // true when the array was reloaded or trimmed.
        dayHasChanged = false;
        setEventsChanged(false);

        if(forceReload) {
            loadEvents();
            return true;
        }

        //the day has changed since the last update
        int currentDayOfYear = Utility.getDayOfYear();
        // A new day resets the all-day purge and recomputes today's cut-off before reloading, then
        // clears the navigation selection and reports the change.
        if(currentDayOfYear != dayOfLastUpdate) {
            dayOfLastUpdate = currentDayOfYear;
            allDayEventsRemoved = false;

            setExpireDateForAllDayEvents();
            loadEvents();
            dayHasChanged = true;
            clearMonthSelection();
            return true;
        }else{
            //periodically checking if events need to be removed
            if(cleanupTodaysEvents()) {
                // On the same day only the cleanup runs, and it reports true only when it rebuilt
                // the array.
                setEventsChanged(true);
                return true;
            }
        }

        return false;
    }

    private boolean canSkipExpiringTodaysAllDayEvents() {
        // The purge is skipped when the cut-off is off, no events are loaded, all-day events are
        // hidden, or the purge already ran today.
        return !this.showAllDayEventsNotAfter
                || events ==  null
                || !showAllDayEvents
                || allDayEventsRemoved
                ;
    }

    private int deleteTodaysAllDayExpiredEvents() {
        if(canSkipExpiringTodaysAllDayEvents())
            return 0;

        // Runs up to five seconds early: a cut-off of 10:00:00 already passes at 09:59:55.
        if(this.showAllDayEventsNotAfterTimeInMillis > new Date().getTime() + 5000) {
            return 0;
        }

        Date today = new Date();

        int count = 0;
        // The flag is set before scanning, so the purge runs once per day even if nothing is
        // removed.
        allDayEventsRemoved = true;
        for (int i = 0; i < events.length; i++) {
            Event event = events[i];

            // Tasks and entries that are not calendar events, such as captions, are skipped
            // without ending the scan.
            if(event instanceof TaskEvent || !(event instanceof CalendarEvent)) {
                continue;
            }

            //exit early, if there is no more todays event
            if(!Utility.eventIsToday(event, today)) {
                return count;
            }

            // Promotion events survive the purge even when they are all-day.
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
        // Loads lazily. For a notification widget that is not shown, loadEvents returns early, so
        // this still returns null.
        if(events == null) {
            loadEvents();
        }
        return events;
    }

    private void loadEvents() {
        if(appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && !showWidgetAsNotification) { return; }

        // Pro widgets load the full list; others are limited once the test phase has expired.
        if(Utility.isProVersion(context, appWidgetId)) {
            loadEvents(false);
        }else{
            boolean isLimited = Utility.isTestPhaseExpired(context);
            loadEvents(isLimited);
        }
    }

    private void loadEvents(boolean limitedVersion)  {
        // Marked as changed before loading, so even an unchanged result counts as new.
        setEventsChanged(true);

        //If a day is selected eventually from month calendar
    	if(hasSelectedDay()) {
			// With week navigation, the whole week is fetched through the other-week settings.
			if(isWeekNavigation) {
				CalendarSettings settings = new CalendarSettingsOtherWeek(context, appWidgetId);

                CalendarAccessor calendarAccessor = new CalendarAccessor(context);
                setEvents(calendarAccessor.getEvents(settings, limitedVersion));
            }else{
				CalendarSettings settings = new CalendarSettingsDaySelected(context, appWidgetId);
                // Multi-day events are split so each day has its own entry, then only entries
                // beginning on the selected day are kept.
                settings.setSplitMultiDayEvents(true);

                Event[] rawEvents = new CalendarAccessor(context).getEvents(settings, limitedVersion);
                List<Event> filteredEvents = new ArrayList<>();
	            for (Event event : rawEvents) {
	            	if(Utility.datesAreOnSameDay(event.getBegin(), monthCalendarSelectedDay))
                        filteredEvents.add(event);
	            }
	            // A lone placeholder in the raw result survives the filter, so an empty day still
	            // shows it.
	            if(filteredEvents.size() == 0 && rawEvents.length == 1 && rawEvents[0] instanceof NoEventsPlaceholderEvent){
                    filteredEvents.add(rawEvents[0]);
                }

                setEvents(filteredEvents.toArray(new Event[filteredEvents.size()]));
			}
		}else{
            CalendarSettings settings = null;
            // The current-week settings are used only outside navigation and when the timeframe
            // equals the CURRENT_WEEK value; otherwise the general settings apply.
            if(!isNavigating() && relevantTimeframeInDays == CalendarSettings.RelevantTimeframe.CURRENT_WEEK.getValue()) {
                settings = new CalendarSettingsCurrentWeek(context, appWidgetId);
            }else{
                settings = new CalendarSettingsGeneral(context, appWidgetId);
            }
            setEvents(new CalendarAccessor(context).getEvents(settings, limitedVersion));
        }
    }

    private void clearListItemCache() {
        // With completed events hidden, cached views are dropped from the leading entries up to
        // and including the first CalendarEvent.
        if(!showCompletedEvents) {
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
        // Nothing is trimmed while navigating, before a load, or when the last pass found nothing
        // left to watch.
        if(events == null || isNavigating() || !isRegularCheckToRemoveCompletedEventsRequired()){
            return false;
        }

        // Completed events go first. The same call also decides whether later periodic checks are
        // needed.
        UpdateEventsResult result = deleteCompletedEvents();

        int numberOfDeletedEvents = deleteTodaysAllDayExpiredEvents();
        numberOfDeletedEvents += result.getNumberOfDeletedEvents();
        if(numberOfDeletedEvents > 0) {

            // When today has nothing left and empty agenda days are shown, a widget update is
            // broadcast instead and the nulled entries stay in the array.
            if(!result.isHasEventsToday() && showAgendaDaysWithoutEvents) {
                Utility.broadcastUpdateWidget(context, appWidgetId);
                return false;
            }else{

                // Compaction happens before the view cache is cleared, so clearListItemCache sees
                // the compacted array.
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
            // Minutes are converted to an int count of milliseconds: 30 gives 1,800,000, and
            // durations up to about 35,791 minutes fit.
            final int showCompletedEventsDurationInMillis = (int) TimeUnit.MINUTES.toMillis(getShowCompletedEventsDuration());

            for (int i = 0; i < events.length; i++) {
                Event event = events[i];

                //if tomorrow or later is reached
                if(event instanceof CalendarEvent) {
                    EventHappen eventHappen = event.when();
                    // The scan stops at the first calendar event of tomorrow or later, so only
                    // today's entries are examined.
                    if(eventHappen == EventHappen.Tomorrow
                            || eventHappen == EventHappen.Later) {
                        break;
                    }

                    if(!(event instanceof TaskEvent)) {
                        // Seconds are cleared from the end and the duration is added. An event
                        // ending at 10:00:40 with a 15-minute duration is removed from 10:14:59
                        // on, thanks to the one-second tolerance.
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

        // Periodic checks stop only when nothing timed is left and the all-day purge has nothing
        // to do; otherwise they stay on.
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
        // The array counts as changed even when the guard below returns without rebuilding.
        setEventsChanged(true);

        if(events.length - numberOfDeletedEvents < 0) {
            return;
        }

        if (Utility.isEmpty(events)) {
            if (hideNoEventsHint) {
                setEvents(new Event[0]);
            } else {
                setEvents(new Event[]{new NoEventsPlaceholderEvent(new Date())});
            }
        }

        ArrayList<Event> newEvents = new ArrayList<>();
        Event previousEvent = null;
        // Collapses runs: a caption after a caption replaces it, and a week divider after a
        // divider or a caption replaces that entry. previousEvent advances only on append, so
        // [caption A, caption B, event] becomes [caption B, event].
        for (int i = 0; i < events.length; i++) {
            Event currentEvent = events[i];

            //skip null events (removed)
            if (currentEvent == null)
                continue;

            if (currentEvent instanceof DayCaptionEvent && previousEvent instanceof DayCaptionEvent) {
                newEvents.set(newEvents.size() - 1, currentEvent);
            } else if (currentEvent instanceof WeekDividerEvent && (previousEvent instanceof WeekDividerEvent || previousEvent instanceof DayCaptionEvent)) {
                newEvents.set(newEvents.size() - 1, currentEvent);
            } else {
                newEvents.add(currentEvent);
                previousEvent = currentEvent;
            }
        }

        events = new Event[newEvents.size()];
        // setEvents recomputes the end of today's last event and re-arms the periodic check.
        setEvents(events = newEvents.toArray(events));
    }

    public void setEvents(Event[] events) {
        // Every replacement recomputes the timeline data and re-enables the periodic check, so the
        // next cleanup examines the new list.
        this.events = events;
        setupTimeOfLastEventOfToday();
        setRegularCheckToRemoveCompletedEventsRequired(true);
    }

    private void setupTimeOfLastEventOfToday() {
        setTimelineHiddenForToday(false);
        timeInMillisOfLastEventOfToday = 0;
        if (events == null) {
            return;
        }
        Date now = new Date();
        Event lastTodayEvent = null;
        // Keeps the last qualifying entry in array order: timed, not a task and not yet ended. The
        // first calendar entry not on today ends the scan.
        for (Event event : events) {
            if (event instanceof CalendarEvent) {
                if (Utility.eventIsToday(event, now)) {
                    if (!event.isAllDay() &&
                            !(event instanceof TaskEvent) &&
                            event.getEnd().getTime() >= now.getTime()) {
                        lastTodayEvent = event;
                    }
                }
                else {
                    break;
                }
            }
        }

        if (lastTodayEvent != null) {
            // Example: a last qualifying event ending at 17:45:30 stores 17:45:00.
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

    public boolean hasEventsThatNeedUpdate() {
        // True when today has any timed calendar entry placed before the first calendar entry of
        // another day.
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

    public boolean hideDateRange() {
        // True only for the multi-line agenda with event ranges on and multi-day events not split.
        return agendaDayShowRangeOfEvent && !splitMultiDayEvents && isAgendaDisplayMode()
                && !isAgendaSinglelineDisplayMode();
    }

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

    public boolean isMonthCalendarInTodayDate() {
        // Gives the same truth value as isMonthCalendarInTodaysMonth, which is false whenever a
        // day is selected.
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

    public boolean hasShapedBackgroundDays() {
        // Backgrounds on without divided items means the days form joined background shapes.
        return listitemBackgroundEnabled && !listitemsDivide;
    }

    public int getMaxNumberOfEvents() {
        // 9999 acts as no limit while navigating.
        if (isNavigating()) {
            return 9999;
        }
        return maxNumberOfEvents;
    }

    public void setMaxNumberOfEvents(int maxNumberOfEvents) {
        this.maxNumberOfEvents = maxNumberOfEvents;
    }

    public boolean isShowAllDayEventsNotAfter() {
        // The all-day cut-off never applies while navigating.
        if (isNavigating()) {
            return false;
        }
        return showAllDayEventsNotAfter;
    }

    public boolean isNavigating() {
        // Because isMonthCalendarInTodaysMonth is false whenever a day is selected, this is true
        // exactly when a month or a day is chosen.
        return hasSelectedDay() || !isMonthCalendarInTodaysMonth();
    }

    public boolean isShowCompletedEvents() {
        // Completed events are always shown while navigating.
        if (isNavigating()) {
            return true;
        }
        return showCompletedEvents;
    }

    public boolean isAlwaysCreateTask() {
        return addEventButtonAction == 2;
    }

    public boolean isAlwaysCreateEvent() {
        return addEventButtonAction == 1;
    }

    public boolean isShowDayCountdown() {
        // While navigating, the day countdown is always shown. repeatDayCounter below returns the
        // same value as isNavigating.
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
        // isMonthCalendarVisible follows this at once, but the month calendar element settings are
        // loaded only by initSettings.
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

    public boolean headerAndTimelineShareSameBackground() {
        // Outside simple mode and with the widget background hidden: with the timeline on, the
        // answer depends only on its background being non-transparent. With the timeline off, it
        // needs joined backgrounds that are not event-only, a stored visible header and a
        // non-transparent base panel. timeline is read only while timelineEnabled is true.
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

    public boolean isHideTimeCountForSoonUpcomingEvents() {
        // A selected day shows the countdown for soon upcoming events regardless of the stored
        // flag.
        if (hasSelectedDay()) {
            return false;
        }
        return hideTimeCountForSoonUpcomingEvents;
    }

    public void setHideTimeCountForSoonUpcomingEvents(boolean hideTimeCountForSoonUpcomingEvents) {
        this.hideTimeCountForSoonUpcomingEvents = hideTimeCountForSoonUpcomingEvents;
    }

    private boolean hasActiveEventsInTimeline() {
        // no events
        if (timeInMillisOfLastEventOfToday == 0) {
            return false;
        }

        // Active while the stored end is not in the past.
        return (timeInMillisOfLastEventOfToday >= new Date().getTime());
    }

    public boolean hasActiveEventsForToday() {
        if (events == null) {
            return false;
        }

        final Date now = new Date();
        // Unlike setupTimeOfLastEventOfToday, this loop has no all-day or TaskEvent exclusion. Any
        // of today's calendar entries that has not yet ended gives true.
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

    public boolean isTimelineEnabled() {
        // Outside navigation and previews, hiding without active events is checked first. Then the
        // navigation-only option shows the timeline only while navigating, and otherwise the
        // stored flag decides. Preview widgets skip both restrictions.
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
        // The timeline element settings stay null if initSettings never loaded them.
        // headerAndTimelineShareSameBackground and disableTimelineSettings read them when this
        // flag is true.
        timelineEnabled = value;
    }

    public boolean isTimelineNeedsTimeUpdate() {
        // The stored timeline flag decides while navigating, for previews, when hiding without
        // events is off, or when today still has an active timed event. Otherwise the result is
        // false.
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
        // True once initSettings has loaded any transformers; without pro the list is emptied.
        return transformers.size() > 0;
    }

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

    private int getShowCompletedEventsDuration() {
        // While navigating, completed events show with no time limit, so the duration reads as 0.
        if (isNavigating()) {
            return 0;
        }
        return showCompletedEventsDuration;
    }

    public Set<EventFilter> getEventFilter() {
        return eventFilter;
    }

    public void setEventFilter(Set<EventFilter> eventFilter) {
        // initSettings adds new filters into whichever set is held at that time.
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

    public String getTaskAppPackage(String account) {
        // taskAppPackage exists only when tasks were enabled at the last initSettings. A provider
        // without an entry gives null.
        return taskAppPackage.get(account);
    }

    public boolean isTasksSyncButton() {
        return tasksSyncButton;
    }

    public void setTasksSyncButton(boolean value) {
        tasksSyncButton = value;
    }

    public Set<String> getTasksAccounts(String sourcePackage) {
        return tasksAccounts.get(sourcePackage);
    }

    public Set<String> getAllTasksAccounts() {
        // Union of every provider's account set in a new set; changes to it do not reach
        // tasksAccounts.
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
        // disableProSettings reads this value, but initSettings overwrites it from
        // checkForProVersion.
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
        // disableProSettings changes the colour of whichever object is held when it runs.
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
        // The visibility tests read the new value at once, while showCalendarColor and the round
        // and big flags keep what initSettings derived.
        this.showCalendarColorType = showCalendarColorType;
    }

	@Override
	public boolean isShowCalendarColorUseRoundEdges() {
		return this.showCalendarColorUseRoundEdges;
	}

	@Override
	public void setShowCalendarColorUseRoundEdges(
			final boolean showCalendarColorUseRoundEdges) {
		this.showCalendarColorUseRoundEdges = showCalendarColorUseRoundEdges;
	}

	@Override
	public boolean isShowCalendarColorBigIndicator() {
		return this.showCalendarColorBigIndicator;
	}

	@Override
	public void setShowCalendarColorBigIndicator(
			final boolean showCalendarColorBigIndicator) {
		this.showCalendarColorBigIndicator = showCalendarColorBigIndicator;
	}

	@Override
	public boolean isTitleUseDefaultNow() {
		return this.titleUseDefaultNow;
	}

	@Override
	public void setTitleUseDefaultNow(final boolean titleUseDefaultNow) {
		this.titleUseDefaultNow = titleUseDefaultNow;
	}

	@Override
	public boolean isTitleUseDefaultToday() {
		return this.titleUseDefaultToday;
	}

	@Override
	public void setTitleUseDefaultToday(final boolean titleUseDefaultToday) {
		this.titleUseDefaultToday = titleUseDefaultToday;
	}

	@Override
	public boolean isTitleUseDefaultTomorrow() {
		return this.titleUseDefaultTomorrow;
	}

	@Override
	public void setTitleUseDefaultTomorrow(final boolean titleUseDefaultTomorrow) {
		this.titleUseDefaultTomorrow = titleUseDefaultTomorrow;
	}

	@Override
	public boolean isTitleUseDefaultCompleted() {
		return this.titleUseDefaultCompleted;
	}

	@Override
	public void setTitleUseDefaultCompleted(
			final boolean titleUseDefaultCompleted) {
		this.titleUseDefaultCompleted = titleUseDefaultCompleted;
	}

	@Override
	public boolean isDetailsUseDefaultNow() {
		return this.detailsUseDefaultNow;
	}

	@Override
	public void setDetailsUseDefaultNow(final boolean detailsUseDefaultNow) {
		this.detailsUseDefaultNow = detailsUseDefaultNow;
	}

	@Override
	public boolean isDetailsUseDefaultToday() {
		return this.detailsUseDefaultToday;
	}

	@Override
	public void setDetailsUseDefaultToday(final boolean detailsUseDefaultToday) {
		this.detailsUseDefaultToday = detailsUseDefaultToday;
	}

	@Override
	public boolean isDetailsUseDefaultTomorrow() {
		return this.detailsUseDefaultTomorrow;
	}

	@Override
	public void setDetailsUseDefaultTomorrow(
			final boolean detailsUseDefaultTomorrow) {
		this.detailsUseDefaultTomorrow = detailsUseDefaultTomorrow;
	}

	@Override
	public boolean isDetailsUseDefaultCompleted() {
		return this.detailsUseDefaultCompleted;
	}

	@Override
	public void setDetailsUseDefaultCompleted(
			final boolean detailsUseDefaultCompleted) {
		this.detailsUseDefaultCompleted = detailsUseDefaultCompleted;
	}

	@Override
	public boolean isShowDeclinedEvents() {
		return this.showDeclinedEvents;
	}

	@Override
	public void setShowDeclinedEvents(final boolean showDeclinedEvents) {
		this.showDeclinedEvents = showDeclinedEvents;
	}

	@Override
	public boolean isShowAttendeeStatus() {
		return this.showAttendeeStatus;
	}

	@Override
	public void setShowAttendeeStatus(final boolean showAttendeeStatus) {
		this.showAttendeeStatus = showAttendeeStatus;
	}

	@Override
	public boolean isShowTodayTomorrowInsteadOfDate() {
		return this.showTodayTomorrowInsteadOfDate;
	}

	@Override
	public void setShowTodayTomorrowInsteadOfDate(
			final boolean showTodayTomorrowInsteadOfDate) {
		this.showTodayTomorrowInsteadOfDate = showTodayTomorrowInsteadOfDate;
	}

	@Override
	public boolean isShowAgendaDaysWithoutEvents() {
		return this.showAgendaDaysWithoutEvents;
	}

	@Override
	public void setShowAgendaDaysWithoutEvents(
			final boolean showAgendaDaysWithoutEvents) {
		this.showAgendaDaysWithoutEvents = showAgendaDaysWithoutEvents;
	}

	@Override
	public boolean isShowInlineAgendaDaysSeparator() {
		return this.showInlineAgendaDaysSeparator;
	}

	@Override
	public void setShowInlineAgendaDaysSeparator(
			final boolean showInlineAgendaDaysSeparator) {
		this.showInlineAgendaDaysSeparator = showInlineAgendaDaysSeparator;
	}

	@Override
	public SimpleDateFormat getDateFormat() {
		return this.dateFormat;
	}

	@Override
	public void setDateFormat(final SimpleDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public SimpleDateFormat getTimeFormat() {
		return this.timeFormat;
	}

	@Override
	public void setTimeFormat(final SimpleDateFormat timeFormat) {
		this.timeFormat = timeFormat;
	}

	@Override
	public SimpleDateFormat getSimpleDateFormat() {
		return this.simpleDateFormat;
	}

	@Override
	public void setSimpleDateFormat(final SimpleDateFormat simpleDateFormat) {
		this.simpleDateFormat = simpleDateFormat;
	}

	@Override
	public int getMaxLinesForTitle() {
		return this.maxLinesForTitle;
	}

	@Override
	public int getMaxLinesForDetails() {
		return this.maxLinesForDetails;
	}

	@Override
	public String getWeekNumber() {
		return this.weekNumber;
	}

	@Override
	public void setWeekNumber(final String weekNumber) {
		this.weekNumber = weekNumber;
	}

	@Override
	public int getLeftPaddingInPx() {
		return this.leftPaddingInPx;
	}

	@Override
	public void setLeftPaddingInPx(final int leftPaddingInPx) {
		this.leftPaddingInPx = leftPaddingInPx;
	}

	@Override
	public int getPaddingForBadge() {
		return this.paddingForBadge;
	}

	@Override
	public void setPaddingForBadge(final int paddingForBadge) {
		this.paddingForBadge = paddingForBadge;
	}

	@Override
	public int getFirstDayOfWeek() {
		return this.firstDayOfWeek;
	}

	@Override
	public void setFirstDayOfWeek(final int firstDayOfWeek) {
		this.firstDayOfWeek = firstDayOfWeek;
	}

	@Override
	public SettingsManager.LayoutElementSettings getDateInformationInDayModeSettings() {
		return this.dateInformationInDayModeSettings;
	}

	@Override
	public void setDateInformationInDayModeSettings(
			final SettingsManager.LayoutElementSettings dateInformationInDayModeSettings) {
		this.dateInformationInDayModeSettings = dateInformationInDayModeSettings;
	}

	@Override
	public int getDateInformationInDayModeSettingsTodayDayColor() {
		return this.dateInformationInDayModeSettingsTodayDayColor;
	}

	@Override
	public void setDateInformationInDayModeSettingsTodayDayColor(
			final int dateInformationInDayModeSettingsTodayDayColor) {
		this.dateInformationInDayModeSettingsTodayDayColor = dateInformationInDayModeSettingsTodayDayColor;
	}

	@Override
	public SimpleDateFormat getDateFormatForDay() {
		return this.dateFormatForDay;
	}

	@Override
	public void setDateFormatForDay(final SimpleDateFormat dateFormatForDay) {
		this.dateFormatForDay = dateFormatForDay;
	}

	@Override
	public SimpleDateFormat getDateFormatForDayOtherMonth() {
		return this.dateFormatForDayOtherMonth;
	}

	@Override
	public void setDateFormatForDayOtherMonth(
			final SimpleDateFormat dateFormatForDayOtherMonth) {
		this.dateFormatForDayOtherMonth = dateFormatForDayOtherMonth;
	}

	@Override
	public SimpleDateFormat getDateFormatForDayRange() {
		return this.dateFormatForDayRange;
	}

	@Override
	public void setDateFormatForDayRange(
			final SimpleDateFormat dateFormatForDayRange) {
		this.dateFormatForDayRange = dateFormatForDayRange;
	}

	@Override
	public SimpleDateFormat getDateFormatForDayRangeSameDay() {
		return this.dateFormatForDayRangeSameDay;
	}

	@Override
	public void setDateFormatForDayRangeSameDay(
			final SimpleDateFormat dateFormatForDayRangeSameDay) {
		this.dateFormatForDayRangeSameDay = dateFormatForDayRangeSameDay;
	}

	@Override
	public int getDay_info_absolute_width() {
		return this.day_info_absolute_width;
	}

	@Override
	public void setDay_info_absolute_width(final int day_info_absolute_width) {
		this.day_info_absolute_width = day_info_absolute_width;
	}

	@Override
	public String getShowWeeks() {
		return this.showWeeks;
	}

	@Override
	public void setShowWeeks(final String showWeeks) {
		// The mode tests read the new string at once. The single-line flag, right-aligned details
		// and other values derived in initSettings stay as they were.
		this.showWeeks = showWeeks;
	}

	@Override
	public String getSourceCalendars() {
		return this.sourceCalendars;
	}

	@Override
	public void setSourceCalendars(final String sourceCalendars) {
		this.sourceCalendars = sourceCalendars;
	}

	@Override
	public boolean isHidePreferenceIcon() {
		return this.hidePreferenceIcon;
	}

	@Override
	public void setHidePreferenceIcon(final boolean hidePreferenceIcon) {
		this.hidePreferenceIcon = hidePreferenceIcon;
	}

	@Override
	public boolean isHideNavigationIcons() {
		return this.hideNavigationIcons;
	}

	@Override
	public void setHideNavigationIcons(final boolean hideNavigationIcons) {
		this.hideNavigationIcons = hideNavigationIcons;
	}

	@Override
	public boolean isNavigationEnableMonthNavigation() {
		return this.navigationEnableMonthNavigation;
	}

	@Override
	public void setNavigationEnableMonthNavigation(
			final boolean navigationEnableMonthNavigation) {
		this.navigationEnableMonthNavigation = navigationEnableMonthNavigation;
	}

	@Override
	public boolean isHideInvisibleSettingsArea() {
		return this.hideInvisibleSettingsArea;
	}

	@Override
	public void setHideInvisibleSettingsArea(
			final boolean hideInvisibleSettingsArea) {
		this.hideInvisibleSettingsArea = hideInvisibleSettingsArea;
	}

	@Override
	public int getSeparatorColor() {
		return this.separatorColor;
	}

	@Override
	public void setSeparatorColor(final int separatorColor) {
		this.separatorColor = separatorColor;
	}

	@Override
	public int getIconColorSolid() {
		return this.iconColorSolid;
	}

	@Override
	public void setIconColorSolid(final int iconColorSolid) {
		this.iconColorSolid = iconColorSolid;
	}

	@Override
	public int getIconColorAlpha() {
		return this.iconColorAlpha;
	}

	@Override
	public void setIconColorAlpha(final int iconColorAlpha) {
		this.iconColorAlpha = iconColorAlpha;
	}

	@Override
	public int getWidgetBorderColor() {
		return this.widgetBorderColor;
	}

	@Override
	public void setWidgetBorderColor(final int widgetBorderColor) {
		this.widgetBorderColor = widgetBorderColor;
	}

	@Override
	public boolean isHasWidgetBorderColor() {
		return this.hasWidgetBorderColor;
	}

	@Override
	public void setHasWidgetBorderColor(final boolean hasWidgetBorderColor) {
		this.hasWidgetBorderColor = hasWidgetBorderColor;
	}

	@Override
	public boolean isHeaderWithIcon() {
		return this.headerWithIcon;
	}

	@Override
	public void setHeaderWithIcon(final boolean headerWithIcon) {
		this.headerWithIcon = headerWithIcon;
	}

	/**
	 * The header counts as invisible
	 * only when the stored flag is true and isNavigating() returns false. A widget set to an
	 * invisible header therefore still reports a visible one while navigating.
	 */
	@Override
	public boolean isInvisibleHeader() {
		return this.invisibleHeader && !isNavigating();
	}

	@Override
	public void setInvisibleHeader(final boolean invisibleHeader) {
		this.invisibleHeader = invisibleHeader;
	}

	@Override
	public boolean isCompactHeader() {
		return this.compactHeader;
	}

	@Override
	public void setCompactHeader(final boolean compactHeader) {
		this.compactHeader = compactHeader;
	}

	@Override
	public boolean isHideAddEventButton() {
		return this.hideAddEventButton;
	}

	@Override
	public void setHideAddEventButton(final boolean hideAddEventButton) {
		this.hideAddEventButton = hideAddEventButton;
	}

	@Override
	public boolean isBadgeUseCalendarColor() {
		return this.badgeUseCalendarColor;
	}

	@Override
	public void setBadgeUseCalendarColor(final boolean badgeUseCalendarColor) {
		this.badgeUseCalendarColor = badgeUseCalendarColor;
	}

	@Override
	public int getBadgeBorderRadius() {
		return this.badgeBorderRadius;
	}

	@Override
	public void setBadgeBorderRadius(final int badgeBorderRadius) {
		this.badgeBorderRadius = badgeBorderRadius;
	}

	@Override
	public boolean isBadgeBordered() {
		return this.badgeBordered;
	}

	@Override
	public void setBadgeBordered(final boolean badgeBordered) {
		this.badgeBordered = badgeBordered;
	}

	@Override
	public boolean isBadgeBorderedSoonUpcoming() {
		return this.badgeBorderedSoonUpcoming;
	}

	@Override
	public void setBadgeBorderedSoonUpcoming(
			final boolean badgeBorderedSoonUpcoming) {
		this.badgeBorderedSoonUpcoming = badgeBorderedSoonUpcoming;
	}

	@Override
	public boolean isBadgeRoundBadge() {
		return this.badgeRoundBadge;
	}

	@Override
	public void setBadgeRoundBadge(final boolean badgeRoundBadge) {
		this.badgeRoundBadge = badgeRoundBadge;
	}

	@Override
	public boolean isUseBadge() {
		return this.useBadge;
	}

	@Override
	public void setUseBadge(final boolean useBadge) {
		this.useBadge = useBadge;
	}

	@Override
	public boolean isUseBadgeSoonUpcoming() {
		return this.useBadgeSoonUpcoming;
	}

	@Override
	public void setUseBadgeSoonUpcoming(final boolean useBadgeSoonUpcoming) {
		this.useBadgeSoonUpcoming = useBadgeSoonUpcoming;
	}

	@Override
	public boolean isTimeShowLeadingZero() {
		return this.timeShowLeadingZero;
	}

	@Override
	public void setTimeShowLeadingZero(final boolean timeShowLeadingZero) {
		this.timeShowLeadingZero = timeShowLeadingZero;
	}

	@Override
	public boolean isTimeShowOnTop() {
		return this.timeShowOnTop;
	}

	@Override
	public void setTimeShowOnTop(final boolean timeShowOnTop) {
		this.timeShowOnTop = timeShowOnTop;
	}

	@Override
	public boolean isTitleUseCalendarColor() {
		return this.titleUseCalendarColor;
	}

	@Override
	public void setTitleUseCalendarColor(final boolean titleUseCalendarColor) {
		this.titleUseCalendarColor = titleUseCalendarColor;
	}

	@Override
	public boolean isTitleUseCalendarColorNow() {
		return this.titleUseCalendarColorNow;
	}

	@Override
	public void setTitleUseCalendarColorNow(
			final boolean titleUseCalendarColorNow) {
		this.titleUseCalendarColorNow = titleUseCalendarColorNow;
	}

	@Override
	public boolean isTitleUseCalendarColorToday() {
		return this.titleUseCalendarColorToday;
	}

	@Override
	public void setTitleUseCalendarColorToday(
			final boolean titleUseCalendarColorToday) {
		this.titleUseCalendarColorToday = titleUseCalendarColorToday;
	}

	@Override
	public boolean isTitleUseCalendarColorTomorrow() {
		return this.titleUseCalendarColorTomorrow;
	}

	@Override
	public void setTitleUseCalendarColorTomorrow(
			final boolean titleUseCalendarColorTomorrow) {
		this.titleUseCalendarColorTomorrow = titleUseCalendarColorTomorrow;
	}

	@Override
	public boolean isTitleUseCalendarColorCompleted() {
		return this.titleUseCalendarColorCompleted;
	}

	@Override
	public void setTitleUseCalendarColorCompleted(
			final boolean titleUseCalendarColorCompleted) {
		this.titleUseCalendarColorCompleted = titleUseCalendarColorCompleted;
	}

	@Override
	public boolean isHideNoEventsHint() {
		return this.hideNoEventsHint;
	}

	@Override
	public void setHideNoEventsHint(final boolean hideNoEventsHint) {
		this.hideNoEventsHint = hideNoEventsHint;
	}

	@Override
	public boolean isHideMultiDayEventCount() {
		return this.hideMultiDayEventCount;
	}

	@Override
	public void setHideMultiDayEventCount(final boolean hideMultiDayEventCount) {
		this.hideMultiDayEventCount = hideMultiDayEventCount;
	}

	@Override
	public boolean isSplitMultiDayEvents() {
		return this.splitMultiDayEvents;
	}

	@Override
	public void setSplitMultiDayEvents(final boolean splitMultiDayEvents) {
		this.splitMultiDayEvents = splitMultiDayEvents;
	}

	@Override
	public boolean isShowAllDayEvents() {
		return this.showAllDayEvents;
	}

	@Override
	public void setShowAllDayEvents(final boolean showAllDayEvents) {
		this.showAllDayEvents = showAllDayEvents;
	}

	@Override
	public boolean isShowOnlyNextOccurrence() {
		return this.showOnlyNextOccurrence;
	}

	@Override
	public void setShowOnlyNextOccurrence(final boolean showOnlyNextOccurrence) {
		this.showOnlyNextOccurrence = showOnlyNextOccurrence;
	}

	@Override
	public boolean isShowEventLocation() {
		return this.showEventLocation;
	}

	@Override
	public void setShowEventLocation(final boolean showEventLocation) {
		this.showEventLocation = showEventLocation;
	}

	@Override
	public boolean isShowEventDescription() {
		return this.showEventDescription;
	}

	@Override
	public void setShowEventDescription(final boolean showEventDescription) {
		this.showEventDescription = showEventDescription;
	}

	@Override
	public int getRelevantTimeframeInDays() {
		return this.relevantTimeframeInDays;
	}

	@Override
	public void setRelevantTimeframeInDays(final int relevantTimeframeInDays) {
		this.relevantTimeframeInDays = relevantTimeframeInDays;
	}

	@Override
	public Float getScaling() {
		return this.scaling;
	}

	@Override
	public void setScaling(final Float scaling) {
		// Only the factor changes. Sizes already multiplied by it in initSettings keep their
		// values until initSettings runs again.
		this.scaling = scaling;
	}

	@Override
	public SettingsManager.LayoutElementSettings getDefaultTitleSettings() {
		return this.defaultTitleSettings;
	}

	@Override
	public void setDefaultTitleSettings(
			final SettingsManager.LayoutElementSettings defaultTitleSettings) {
		this.defaultTitleSettings = defaultTitleSettings;
	}

	@Override
	public SettingsManager.LayoutElementSettings getDefaultDetailSettings() {
		return this.defaultDetailSettings;
	}

	@Override
	public void setDefaultDetailSettings(
			final SettingsManager.LayoutElementSettings defaultDetailSettings) {
		this.defaultDetailSettings = defaultDetailSettings;
	}

    @Override
    public SettingsManager.LayoutElementSettings getBadgeCurrentEvent() {
        return badgeCurrentEvent;
    }

    @Override
    public void setBadgeCurrentEvent(SettingsManager.LayoutElementSettings badgeCurrentEvent) {
        this.badgeCurrentEvent = badgeCurrentEvent;
    }

    @Override
    public SettingsManager.LayoutElementSettings getBadgeSoonEvent() {
        return badgeSoonEvent;
    }

    @Override
    public void setBadgeSoonEvent(SettingsManager.LayoutElementSettings badgeSoonEvent) {
        this.badgeSoonEvent = badgeSoonEvent;
    }

    @Override
    public int getCalendarRowHeight() {
        return calendarRowHeight;
    }

    @Override
    public void setCalendarRowHeight(int calendarRowHeight) {
        this.calendarRowHeight = calendarRowHeight;
    }

    @Override
    public SettingsManager.LayoutElementSettings getTodayDay() {
        return todayDay;
    }

    @Override
    public void setTodayDay(SettingsManager.LayoutElementSettings todayDay) {
        this.todayDay = todayDay;
    }

    @Override
    public SettingsManager.LayoutElementSettings getCalendarDays() {
        return calendarDays;
    }

    @Override
    public void setCalendarDays(SettingsManager.LayoutElementSettings calendarDays) {
        this.calendarDays = calendarDays;
    }

    @Override
    public SettingsManager.LayoutElementSettings getCalendarDaysOtherMonth() {
        return calendarDaysOtherMonth;
    }

    @Override
    public void setCalendarDaysOtherMonth(SettingsManager.LayoutElementSettings calendarDaysOtherMonth) {
        this.calendarDaysOtherMonth = calendarDaysOtherMonth;
    }

    @Override
    public SettingsManager.LayoutElementSettings getCalendarDaysWeekend() {
        return calendarDaysWeekend;
    }

    @Override
    public void setCalendarDaysWeekend(SettingsManager.LayoutElementSettings calendarDaysWeekend) {
        this.calendarDaysWeekend = calendarDaysWeekend;
    }

    @Override
    public SettingsManager.LayoutElementSettings getWeekNumbers() {
        return weekNumbers;
    }

    @Override
    public void setWeekNumbers(SettingsManager.LayoutElementSettings weekNumbers) {
        this.weekNumbers = weekNumbers;
    }

    @Override
    public SettingsManager.LayoutElementSettings getWeekdaysCaption() {
        return weekdaysCaption;
    }

    @Override
    public void setWeekdaysCaption(SettingsManager.LayoutElementSettings weekdaysCaption) {
        this.weekdaysCaption = weekdaysCaption;
    }

    @Override
    public SettingsManager.LayoutElementSettings getBasePanel() {
        return basePanel;
    }

    @Override
    public void setBasePanel(SettingsManager.LayoutElementSettings basePanel) {
        this.basePanel = basePanel;
    }

    @Override
    public String getMonthCalendarDaysOfWeekend() {
        return monthCalendarDaysOfWeekend;
    }

    @Override
    public void setMonthCalendarDaysOfWeekend(String monthCalendarDaysOfWeekend) {
        this.monthCalendarDaysOfWeekend = monthCalendarDaysOfWeekend;
    }

    @Override
    public int getMonthCalendarTodayDateHighlightColor() {
        return monthCalendarTodayDateHighlightColor;
    }

    @Override
    public void setMonthCalendarTodayDateHighlightColor(int monthCalendarTodayDateHighlightColor) {
        this.monthCalendarTodayDateHighlightColor = monthCalendarTodayDateHighlightColor;
    }

    @Override
    public int getColorOfCurrentWeek() {
        return colorOfCurrentWeek;
    }

    @Override
    public void setColorOfCurrentWeek(int colorOfCurrentWeek) {
        this.colorOfCurrentWeek = colorOfCurrentWeek;
    }

    @Override
    public int getMonthClassicEventIndicatorColorSolid() {
        return monthClassicEventIndicatorColorSolid;
    }

    @Override
    public void setMonthClassicEventIndicatorColorSolid(int monthClassicEventIndicatorColorSolid) {
        this.monthClassicEventIndicatorColorSolid = monthClassicEventIndicatorColorSolid;
    }

    @Override
    public int getMonthClassicEventIndicatorColorAlpha() {
        return monthClassicEventIndicatorColorAlpha;
    }

    @Override
    public void setMonthClassicEventIndicatorColorAlpha(int monthClassicEventIndicatorColorAlpha) {
        this.monthClassicEventIndicatorColorAlpha = monthClassicEventIndicatorColorAlpha;
    }

    @Override
    public boolean isMonthCalendarShowWeekNumbers() {
        return monthCalendarShowWeekNumbers;
    }

    @Override
    public void setMonthCalendarShowWeekNumbers(boolean monthCalendarShowWeekNumbers) {
        this.monthCalendarShowWeekNumbers = monthCalendarShowWeekNumbers;
    }

    @Override
    public boolean isMonthCalendarCaptionsUppercase() {
        return monthCalendarCaptionsUppercase;
    }

    @Override
    public void setMonthCalendarCaptionsUppercase(boolean monthCalendarCaptionsUppercase) {
        this.monthCalendarCaptionsUppercase = monthCalendarCaptionsUppercase;
    }

    @Override
    public boolean isMonthCalendarShowIndicatorsOfPastEvents() {
        return monthCalendarShowIndicatorsOfPastEvents;
    }

    @Override
    public boolean isMonthCalendarShowEventIndicators() {
        return monthCalendarShowIndicators;
    }

    @Override
    public void setMonthCalendarShowIndicatorsOfPastEvents(boolean monthCalendarShowIndicatorsOfPastEvents) {
        this.monthCalendarShowIndicatorsOfPastEvents = monthCalendarShowIndicatorsOfPastEvents;
    }

    @Override
    public boolean isMonthCalendarGroupEventIndicators() {
        return monthCalendarGroupEventIndicators;
    }

    @Override
    public void setMonthCalendarGroupEventIndicators(boolean monthCalendarGroupEventIndicators) {
        this.monthCalendarGroupEventIndicators = monthCalendarGroupEventIndicators;
    }

    @Override
    public boolean isMonthCalendarShowIndicatorsOfNeighborMonth() {
        return monthCalendarShowIndicatorsOfNeighborMonth;
    }

    @Override
    public void setMonthCalendarShowIndicatorsOfNeighborMonth(boolean monthCalendarShowIndicatorsOfNeighborMonth) {
        this.monthCalendarShowIndicatorsOfNeighborMonth = monthCalendarShowIndicatorsOfNeighborMonth;
    }

    @Override
    public String getMonthCalendarType() {
        return monthCalendarType;
    }

    @Override
    public void setMonthCalendarType(String monthCalendarType) {
        // isModernMonthCalendar uses the new value at once, while the round shape for today was
        // filtered by the old one.
        this.monthCalendarType = monthCalendarType;
    }

    @Override
    public boolean isMonthCalendarGridShow() {
        return monthCalendarGridShow;
    }

    @Override
    public String getMonthCalendarGridType() {
        return monthCalendarGridType;
    }

    @Override
    public void setMonthCalendarGridShow(boolean monthCalendarGridShow) {
        this.monthCalendarGridShow = monthCalendarGridShow;
    }

    @Override
    public boolean isMonthCalendarRoundShapeForToday() {
        return monthCalendarRoundShapeForToday;
    }

    @Override
    public void setMonthCalendarRoundShapeForToday(boolean monthCalendarRoundShapeForToday) {
        this.monthCalendarRoundShapeForToday = monthCalendarRoundShapeForToday;
    }

    @Override
    public int getMonthCalendarGridColor() {
        return monthCalendarGridColor;
    }

    @Override
    public void setMonthCalendarGridColor(int monthCalendarGridColor) {
        this.monthCalendarGridColor = monthCalendarGridColor;
    }

    @Override
    public boolean isShowWidgetAsNotification() {
        return showWidgetAsNotification;
    }

    @Override
    public void setShowWidgetAsNotification(boolean showWidgetAsNotification) {
        // For the notification widget, loadEvents reads this flag, and false there makes loading
        // return without events.
        this.showWidgetAsNotification = showWidgetAsNotification;
    }

    @Override
    public boolean isShowWidgetAsNotificationOnHighPriority() {
        return showWidgetAsNotificationOnHighPriority;
    }

    @Override
    public void setShowWidgetAsNotificationOnHighPriority(boolean showWidgetAsNotificationOnHighPriority) {
        this.showWidgetAsNotificationOnHighPriority = showWidgetAsNotificationOnHighPriority;
    }

    @Override
    public boolean isShowWidgetAsNotificationOnlyIfNotEmpty() {
        return showWidgetAsNotificationOnlyIfNotEmpty;
    }

    @Override
    public void setShowWidgetAsNotificationOnlyIfNotEmpty(boolean showWidgetAsNotificationOnlyIfNotEmpty) {
        this.showWidgetAsNotificationOnlyIfNotEmpty = showWidgetAsNotificationOnlyIfNotEmpty;
    }

    @Override
    public boolean isWidgetNotificationNoLeftRightPadding() {
        return widgetNotificationNoLeftRightPadding;
    }

    @Override
    public void setWidgetNotificationNoLeftRightPadding(boolean widgetNotificationNoLeftRightPadding) {
        this.widgetNotificationNoLeftRightPadding = widgetNotificationNoLeftRightPadding;
    }

    @Override
    public boolean isWidgetNotificationTransparentIcon() {
        return widgetNotificationTransparentIcon;
    }

    @Override
    public void setWidgetNotificationTransparentIcon(boolean widgetNotificationTransparentIcon) {
        this.widgetNotificationTransparentIcon = widgetNotificationTransparentIcon;
    }

    @Override
    public boolean isWidgetNotificationOnlyOnLockscreen() {
        return widgetNotificationOnlyOnLockscreen;
    }

    @Override
    public void setWidgetNotificationOnlyOnLockscreen(boolean widgetNotificationOnlyOnLockscreen) {
        this.widgetNotificationOnlyOnLockscreen = widgetNotificationOnlyOnLockscreen;
    }

    @Override
    public int getWidget_padding_left_right() {
        return widget_padding_left_right;
    }

    @Override
    public void setWidget_padding_left_right(int widget_padding_left_right) {
        this.widget_padding_left_right = widget_padding_left_right;
    }

    @Override
    public int getWidget_padding_right() {
        return widget_padding_right;
    }

    @Override
    public void setWidget_padding_right(int widget_padding_right) {
        this.widget_padding_right = widget_padding_right;
    }

    @Override
    public int getNotification_widget_padding_right() {
        if (isAndroid31)
            return 0;
        else
            return notification_widget_padding_right;
    }

    @Override
    public void setNotification_widget_padding_right(int notification_widget_padding_right) {
        this.notification_widget_padding_right = notification_widget_padding_right;
    }

    @Override
    public int getNotification_widget_padding_left() {
        return notification_widget_padding_left;
    }

    @Override
    public void setNotification_widget_padding_left(int notification_widget_padding_left) {
        this.notification_widget_padding_left = notification_widget_padding_left;
    }

    @Override
    public int getShowNotificationsInMinutes() {
        return showNotificationsInMinutes;
    }

    @Override
    public void setShowNotificationsInMinutes(int showNotificationsInMinutes) {
        this.showNotificationsInMinutes = showNotificationsInMinutes;
    }

    @Override
    public int getAmountOfItemsBeforeBigNotificationLayout() {
        return amountOfItemsBeforeBigNotificationLayout;
    }

    @Override
    public void setAmountOfItemsBeforeBigNotificationLayout(int amountOfItemsBeforeBigNotificationLayout) {
        this.amountOfItemsBeforeBigNotificationLayout = amountOfItemsBeforeBigNotificationLayout;
    }

    @Override
    public boolean isDisableScrolling() {
        return disableScrolling;
    }

    @Override
    public void setDisableScrolling(boolean disableScrolling) {
        this.disableScrolling = disableScrolling;
    }

    @Override
    public boolean isShowWeekEvents() {
        return showWeekEvents;
    }

    @Override
    public void setShowWeekEvents(boolean showWeekEvents) {
        this.showWeekEvents = showWeekEvents;
    }

    @Override
    public boolean isSingleLineModeShowEndTime() {
        return singleLineModeShowEndTime;
    }

    @Override
    public void setSingleLineModeShowEndTime(boolean singleLineModeShowEndTime) {
        this.singleLineModeShowEndTime = singleLineModeShowEndTime;
    }

    @Override
    public boolean isUseSinglelineLayout() {
        return useSinglelineLayout;
    }

    @Override
    public void setUseSinglelineLayout(boolean useSinglelineLayout) {
        this.useSinglelineLayout = useSinglelineLayout;
    }

    @Override
    public boolean isDetailsRightAligned() {
        return detailsRightAligned;
    }

    @Override
    public void setDetailsRightAligned(boolean detailsRightAligned) {
        this.detailsRightAligned = detailsRightAligned;
    }

    @Override
    public int getOneDP() {
        return oneDP;
    }

    @Override
    public void setOneDP(int oneDP) {
        this.oneDP = oneDP;
    }

    @Override
    public int getTwoDP() {
        return twoDP;
    }

    @Override
    public void setTwoDP(int twoDP) {
        this.twoDP = twoDP;
    }

    @Override
    public int getThreeDP() {
        return threeDP;
    }

    @Override
    public void setThreeDP(int threeDP) {
        this.threeDP = threeDP;
    }

    @Override
    public int getFourDP() {
        return fourDP;
    }

    @Override
    public void setFourDP(int fourDP) {
        this.fourDP = fourDP;
    }

    @Override
    public int getFiveDP() {
        return fiveDP;
    }

    @Override
    public void setFiveDP(int fiveDP) {
        this.fiveDP = fiveDP;
    }

    @Override
    public int getPaddingWhenBordered() {
        return paddingWhenBordered;
    }

    @Override
    public void setPaddingWhenBordered(int paddingWhenBordered) {
        this.paddingWhenBordered = paddingWhenBordered;
    }

    @Override
    public Date getMonthCalendarSelectedMonth() {
        return monthCalendarSelectedMonth;
    }

    @Override
    public void setMonthCalendarSelectedMonth(Date monthCalendarSelectedMonth) {
        // A non-null value makes isNavigating true and moves getStartDateInMillis to that month's
        // first day.
        this.monthCalendarSelectedMonth = monthCalendarSelectedMonth;
    }

    @Override
    public Date getMonthCalendarSelectedDay() {
        return monthCalendarSelectedDay;
    }

    @Override
    public void setMonthCalendarSelectedDay(Date monthCalendarSelectedDay) {
        // Sets the day directly, without the previous-day tracking, week bounds or month update
        // that evCalendarDayClicked performs.
        this.monthCalendarSelectedDay = monthCalendarSelectedDay;
    }

    @Override
    public int getListViewNone() {
        return listViewNone;
    }

    @Override
    public void setListViewNone(int listViewNone) {
        this.listViewNone = listViewNone;
    }

    @Override
    public boolean isHideRemainingTimeCount() {
        return hideRemainingTimeCount;
    }

    @Override
    public void setHideRemainingTimeCount(boolean hideRemainingTimeCount) {
        this.hideRemainingTimeCount = hideRemainingTimeCount;
    }

    @Override
    public boolean isIncreaseSpaceBetweenDifferentAgendaDays() {
        return increaseSpaceBetweenDifferentAgendaDays;
    }

    @Override
    public void setIncreaseSpaceBetweenDifferentAgendaDays(boolean increaseSpaceBetweenDifferentAgendaDays) {
        this.increaseSpaceBetweenDifferentAgendaDays = increaseSpaceBetweenDifferentAgendaDays;
    }

    @Override
    public int getSpaceBetweenDifferentAgendaDays() {
        return spaceBetweenDifferentAgendaDays;
    }

    @Override
    public void setSpaceBetweenDifferentAgendaDays(int spaceBetweenDifferentAgendaDays) {
        this.spaceBetweenDifferentAgendaDays = spaceBetweenDifferentAgendaDays;
    }

    @Override
    public boolean isAgendaDayCaptionBackgroundEnabled() {
        return agendaDayCaptionBackgroundEnabled;
    }

    @Override
    public void setAgendaDayCaptionBackgroundEnabled(boolean agendaDayCaptionBackgroundEnabled) {
        this.agendaDayCaptionBackgroundEnabled = agendaDayCaptionBackgroundEnabled;
    }

    @Override
    public boolean isAgendaDayRepeatAgendaDate() {
        return agendaDayRepeatAgendaDate;
    }

    @Override
    public void setAgendaDayRepeatAgendaDate(boolean agendaDayRepeatAgendaDate) {
        this.agendaDayRepeatAgendaDate = agendaDayRepeatAgendaDate;
    }

    @Override
    public boolean isAgendaDayShowRangeOfEvent() {
        return agendaDayShowRangeOfEvent;
    }

    @Override
    public void setAgendaDayShowRangeOfEvent(boolean agendaDayShowRangeOfEvent) {
        this.agendaDayShowRangeOfEvent = agendaDayShowRangeOfEvent;
    }

    @Override
    public boolean isAgendaDayIncreasePadding() {
        return agendaDayIncreasePadding;
    }

    @Override
    public void setAgendaDayIncreasePadding(boolean agendaDayIncreasePadding) {
        this.agendaDayIncreasePadding = agendaDayIncreasePadding;
    }

    @Override
    public boolean isAgendaDayUppercase() {
        return agendaDayUppercase;
    }

    @Override
    public void setAgendaDayUppercase(boolean agendaDayUppercase) {
        this.agendaDayUppercase = agendaDayUppercase;
    }

    @Override
    public boolean isListitemBackgroundEnabled() {
        return listitemBackgroundEnabled;
    }

    @Override
    public void setListitemBackgroundEnabled(boolean listitemBackgroundEnabled) {
        // Spacing, padding and view ids computed from this flag in initSettings are not recomputed
        // here.
        this.listitemBackgroundEnabled = listitemBackgroundEnabled;
    }

    @Override
    public boolean isListitemBackgroundEventOnly() {
        return listitemBackgroundEventOnly;
    }

    @Override
    public void setListitemBackgroundEventOnly(boolean listitemBackgroundEventOnly) {
        this.listitemBackgroundEventOnly = listitemBackgroundEventOnly;
    }

    @Override
    public boolean isListitemHideWidgetBackground() {
        return listitemHideWidgetBackground;
    }

    @Override
    public void setListitemHideWidgetBackground(boolean listitemHideWidgetBackground) {
        this.listitemHideWidgetBackground = listitemHideWidgetBackground;
    }

    @Override
    public int getListitemHeight() {
        return listitemHeight;
    }

    @Override
    public void setListitemHeight(int listitemHeight) {
        this.listitemHeight = listitemHeight;
    }

    @Override
    public int getListitemInlineAgendaDayHeight() {
        return listitemInlineAgendaDayHeight;
    }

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

    public String getContactEventsShowProfilePicture() {
        return contactEventsShowProfilePicture;
    }

    public void setContactEventsShowProfilePicture(String contactEventsShowProfilePicture) {
        // The four profile-picture queries call equals on the stored value.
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
     * Null until initSettings (with the timeline enabled) or setTimeline() runs. The stored object
     * is the caller's own reference.
     */
    public SettingsManager.LayoutElementSettings getTimeline() {
        return timeline;
    }

    public void setTimeline(SettingsManager.LayoutElementSettings timeline) {
        // headerAndTimelineShareSameBackground reads this object whenever timelineEnabled is true.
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

    public void setEventPositionColorAlpha(int eventPositionColorAlpha) {
        this.eventPositionColorAlpha = eventPositionColorAlpha;
    }

    /**
     * Null until initSettings or setRootPadding() runs. The same holds for the list, toolbar and
     * month container paddings.
     */
    public Padding getRootPadding() {
        return rootPadding;
    }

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

    public long getShowAllDayEventsNotAfterTimeInMillis() {
        return showAllDayEventsNotAfterTimeInMillis;
    }

    public void setShowAllDayEventsNotAfterTimeInMillis(long showAllDayEventsNotAfterTimeInMillis) {
        // Expects an absolute instant like the one initSettings computes. updateEvents overwrites
        // it on a new day.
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
        // Setting true stops the all-day purge until the next day change; false lets it run again.
        this.allDayEventsRemoved = allDayEventsRemoved;
    }

    /**
     * Null until initSettings or setHeaderStyle() runs. The stored object is the caller's own
     * reference.
     */
    public SettingsManager.LayoutElementSettings getHeaderStyle() {
        return headerStyle;
    }

    public void setHeaderStyle(SettingsManager.LayoutElementSettings headerStyle) {
        // The header rows copied their values from the old object during initSettings, so
        // replacing it later does not reach them.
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
        // The next setEvents call overwrites this value.
        this.timeInMillisOfLastEventOfToday = timeInMillisOfLastEventOfToday;
    }

    public int getAddEventButtonAction() {
        return addEventButtonAction;
    }

    public void setAddEventButtonAction(int addEventButtonAction) {
        this.addEventButtonAction = addEventButtonAction;
    }

    public void setListitemBackgroundElement(int listitemBackgroundElement) {
        this.listitemBackgroundElement = listitemBackgroundElement;
    }

    public int getDayOfLastUpdate() {
        return dayOfLastUpdate;
    }

    public void setDayOfLastUpdate(int dayOfLastUpdate) {
        // updateEvents reloads when this differs from the current day of year.
        this.dayOfLastUpdate = dayOfLastUpdate;
    }

    public long getNextUpdateInMillis() {
        return nextUpdateInMillis;
    }

    public void setNextUpdateInMillis(long nextUpdateInMillis) {
        this.nextUpdateInMillis = nextUpdateInMillis;
    }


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

    public Map<Integer, Integer> getMonthCalendarHighlightedDay() {
        return monthCalendarHighlightedDay;
    }

    public String getMonthCalendarHighlightSourceCalendars() {
        return monthCalendarHighlightSourceCalendars;
    }

    public boolean isMonthCalendarHighlightShowTasks() {
        return monthCalendarHighlightShowTasks;
    }

    public boolean isMonthCalendarHighlightShowContacts() {
        return monthCalendarHighlightShowContacts;
    }

    public int getMonthCalendarHighlightAlpha() {
        return monthCalendarHighlightAlpha;
    }

    public boolean isMonthCalendarHighlightEnabled() {
        return monthCalendarHighlightEnabled;
    }

    public boolean isMonthCalendarRoundedCalendarDays() {
        return monthCalendarRoundedCalendarDays;
    }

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
     * Reads the field of the same name.
     */
    public boolean isInvisibleNavigationButton() {
        return isInvisibleNavigationButton;
    }

    public boolean hideChangelogButton() {
        // Both this and isMonthDaySelectionMandatory return constant false here.
        return false;
    }
    public boolean isMonthDaySelectionMandatory() {
        return false;
    }

	/**
	 * Result of deleteCompletedEvents: how many events were removed and whether events are left
	 * for today.
	 */
	private static class UpdateEventsResult {
		/**
		 * Immutable pair that cleanupTodaysEvents reads to add the all-day count and to choose
		 * between broadcasting an update and rebuilding the array.
		 */
		private final int numberOfDeletedEvents;
		private final boolean hasEventsToday;

		UpdateEventsResult(int numberOfDeletedEvents, boolean hasEventsToday) {
			this.numberOfDeletedEvents = numberOfDeletedEvents;
			this.hasEventsToday = hasEventsToday;
		}

		int getNumberOfDeletedEvents() {
			return numberOfDeletedEvents;
		}

		boolean isHasEventsToday() {
			return hasEventsToday;
		}
	}
}
