package de.welnenor.android.calendar.core;

import android.content.Context;
import android.widget.RemoteViews;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.settings.MonthCalendarType;
import de.welnenor.android.calendar.core.settings.Padding;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.EventTransformer;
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

public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {
	private Float scaling;
	private Float headerSize;
	private int spaceBetweenDifferentAgendaDays;
	private int listitemInlineAgendaDayHeight;
	private int amountOfItemsBeforeBigNotificationLayout;

	private Padding rootPadding;
	private Padding listPadding;
	private Padding monthContainerPadding;
	private Padding toolbarPadding;
	public int spaceBetweenListitems;
	private int widget_padding_left_right;
	private int widget_padding_right;
	private int notification_widget_padding_left;
	private int notification_widget_padding_right;
	private int leftPaddingInPx;

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormatForDay;
	private SimpleDateFormat dateFormatForDayRange;
	private SimpleDateFormat dateFormatForDayRangeSameDay;
	private SimpleDateFormat dateFormatForDayOtherMonth;
	
	private SimpleDateFormat simpleDateFormat;

	private boolean isInvisibleNavigationButton;
	private boolean hideNavigationIcons;
	private boolean navigationEnableMonthNavigation;
	private boolean isWeekNavigation;

	private String sourceCalendars;
	private String showWeeks;
	private String weekNumber;
	private boolean showCalendarColor;
	private boolean showCalendarColorUseRoundEdges;
	private boolean showCalendarColorBigIndicator;
	private String showCalendarColorType;
	private boolean hideAllDayText;
	private boolean showAllDayEvents;
	private boolean showAllDayEventsNotAfter;
	private long showAllDayEventsNotAfterTimeInMillis;

	public boolean agendaDayUseBigDayNumberStyle = true;
	private int agendaDayUseBigDayNumberBackgroundColor;
	private boolean agendaDayUseBigDayNumberBackgroundRoundShape;
	private int agendaDayUseBigDayTextColor;
	private boolean agendaDayShowRangeOfEvent;
	private int agendaDayUseBigDayTextSize;
	private int agendaDayUseBigDayNumberWidth;
	private int agendaDayIconId;

	private boolean agendaDayRepeatAgendaDate;
	private boolean agendaDayUppercase;
	private boolean agendaDayAlignToLeft;
	private boolean agendaDayIncreasePadding;
	private int agendaDayPaddingTop;
	private int agendaDayPaddingBottom;
	private int agendaDayPaddingLeft;
	private int agendaDayPaddingRight;

	private SettingsManager.LayoutElementSettings transparentText;

	private Map<Integer, Integer> monthCalendarHighlightedDay = new HashMap<>();

	private SettingsManager.LayoutElementSettings headerStyle;

	private boolean invisibleHeader;
	private boolean compactHeader;
	private boolean smallHeader;
	private boolean headerWithIcon;
	private int headerIconPadding;
	private boolean headerAbbreviateMonth;
	private boolean headerUppercase;

	private boolean showInlineAgendaDaysSeparator;
	private boolean inlineAgendaCaptionShortDay;
	private boolean inlineAgendaCaptionShortMonth;
	private boolean inlineAgendaCaptionShowMonth;

	private int todayDateColor;
	private SettingsManager.LayoutElementSettings todayDateIcon;
	private boolean showTodayTomorrowInsteadOfDate;
	private int dateInformationInDayModeSettingsTodayDayColor;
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
	 * This shared empty set is immutable, so it must be replaced rather than added to.
	 */
	private Set<String> tasksLists = Collections.EMPTY_SET;
	private boolean hasTaskSubscription;
	private Map<String, String> taskAppPackage;
	private Map<String, Set<String>> tasksAccounts;
	private boolean tasksSyncButton;
	private boolean tasksShowOnlyTasksWithDueDate;
	private int tasksSourceColor;
	private int tasksSyncInterval;
	private boolean eventFilterKeepInMonthCalendar;
	private boolean eventFilterDisableWhileNavigating;

	private int textPaddingLeft = 0;
	private boolean roundCorners;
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
	private String monthCalendarGridType = "full";
	private int monthCalendarGridColor;
	private int separatorColor;
	private int colorOfCurrentWeek;

	private boolean singleLineModeShowEndTime = false;
	private boolean useSinglelineLayout = false;
	private int maxLinesForDetails;
	private int maxLinesForTitle;
	private int maxNumberOfEvents;
	private int relevantTimeframeInDays;
	private boolean detailsRightAligned = false;
	private Integer weekBackgroundColor;

	private boolean monthCalendarCaptionsUppercase;
	private boolean monthCalendarShow;
	private boolean monthCalendarShowWeekNumbers;
	private boolean monthCalendarShowIndicators;
	private boolean monthCalendarGroupEventIndicators;
	private String monthCalendarDaysOfWeekend;
	private int monthClassicEventIndicatorColorSolid;
	private int monthClassicEventIndicatorColorAlpha;
	private int calendarRowHeight;
	private Date monthCalendarSelectedMonth = null;
	private Date monthCalendarSelectedDay = null;
	private int listViewNone = 0;

	private boolean hideRemainingTimeCount = false;
	private boolean hideTimeCountForSoonUpcomingEvents = false;
	private boolean showTimeCountForTodaysEvents = false;
	private boolean showDayCountdown;
	private boolean agendaDayCaptionBackgroundEnabled = false;
	private boolean agendaDayUseBigDayNumberBackgroundShow = false;
	private boolean agendaDayUseBigDayShowMonth = false;

	private boolean isProVersion;
	private long appFirstOpenedDateInMillis;
	private boolean persistentNotification = false;
	private SettingsManager.LayoutElementSettings badgeSoonEvent;
	private SettingsManager.LayoutElementSettings badgeCurrentEvent;
	private boolean useBadgeSoonUpcoming;
	private boolean useBadge;
	private boolean badgeBordered;
	private int paddingForBadge;
	private int paddingWhenBordered;
	private int paddingWrapperElement;
	private boolean badgeRoundBadge;
	private boolean badgeUseCalendarColor;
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
	private int showCompletedEventsDuration;
	private int firstDayOfWeek;
	private boolean showEventLocation;
	private boolean showAttendeeStatus;
	private boolean showEventDescription;
	private boolean disableScrolling;
	private boolean splitMultiDayEvents;
	private boolean hideMultiDayEventCount;
	private boolean isTaskSyncRequired;
	private boolean allDayEventsRemoved = false;
	private boolean detectDuplicateEvents;
	private int oneDP;
	private int twoDP;
	private int threeDP;
	private int fourDP;
	private int fiveDP;

	private Set<EventFilter> eventFilter = new HashSet<>();

	private List<EventTransformer> transformers = new ArrayList<>();

	private boolean regularCheckToRemoveCompletedEventsRequired = true;
	private boolean timelineEnabled;
	private boolean contactEventsEnabled;
	private boolean timeShowLeadingZero;
	private boolean timeShowOnTop;
	private int timelineCurrentTimeIndicatorColor;
	private String contactEventsShowProfilePicture;
	private int contactEventsSourceColor;
	private boolean showWidgetAsNotificationOnlyIfNotEmpty;
	private boolean showWidgetAsNotification;

	private boolean progressbarEnable;
	private boolean progressbarUseCalendarColor;
	private long timelineNavigationStartTimeInMillis;
	private int badgeBorderRadius;
	private boolean badgeBorderedSoonUpcoming;
	private boolean timelineHiddenForToday = false;
	private long timeInMillisOfLastEventOfToday = 0L;
	private boolean timelineHideIfNoActiveEvents;
	private boolean timelineOnlyInNavigation;
	private int widgetBorderColor;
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
	private String monthCalendarType;
	private Date monthCalendarPreviousSelectedDay = null;
	private boolean showWidgetAsNotificationOnHighPriority;
	private int addEventButtonAction = 1;
	private boolean listitemBackgroundEnabled;
	private boolean listitemBackgroundEventOnly;
	private boolean listitemBackgroundColorUseSourceCalendarColor;
	private boolean listitemBackgroundColorTodayUseSourceCalendarColor;
	private boolean listitemBackgroundColorCurrentUseSourceCalendarColor;
	private boolean listitemBackgroundColorCurrentUseTodaysSettings;
	private boolean nextMonthEvent = false;
	private boolean eventFilterEnabled;
	private boolean showAgendaDaysWithoutEvents;
	/**
	 * The day is captured when the instance is created.
	 */
	private int dayOfLastUpdate = Utility.getDayOfYear();
	private Event[] events = null;
	private long nextUpdateInMillis = 0;
	private boolean eventsChanged = true;
	private boolean dayHasChanged = true;
	private int day_info_absolute_width;
	private boolean disableToastsForSyncAndRefresh = false;

	private SettingsManager.LayoutElementSettings weekSettings;
	private SettingsManager.LayoutElementSettings progressbarSettings;
	private int listitemBackgroundColor;
	private int listitemBackgroundColorToday;
	private int listitemBackgroundColorCurrent;
	private int listitemBackgroundColorAgendaDay;
	private int appWidgetId;
	private Context context;
	private Map<String, String> allWidgetSettings;
	private RemoteViews widgetRemoteView = null;
	private boolean monthCalendarSubsequentDayChangeEvent = false;
	private Date firstDayOfWeekNavigation;
	private Date lastDayOfWeekNavigation;
	private boolean blurredBackground = false;
	private int blurredBackgroundRadius = 15;
	private Integer originalAppWidgetId;
	private boolean isAndroid31 = false;

	/**
	 *
	 * @param appWidgetId
	 *            The app widgets id.
	 */
	public WidgetInstanceSettingsDefaultImpl(Context context, int appWidgetId) {
		this.context = context;
		this.appWidgetId = appWidgetId;
		// The loaded settings are copied into a ConcurrentHashMap, with null keys and values
		// dropped. invertColorsOfConfig runs on that map before initSettings, so the settings are
		// read only after it has processed the map.
		this.allWidgetSettings = toConcurrentMap(SettingsManager.getInstance()
				.loadAllWidgetSettings(context, appWidgetId));
		invertColorsOfConfig(allWidgetSettings);

		initSettings();
	}
	
	/**
	 * Leaves context and the settings map null. Methods that use either one fail until they are
	 * supplied; the map can be set through setAllWidgetSettings.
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
		// True only after a day click that replaced an earlier selected day, while that day is
		// still selected and the event flag is still set.
		boolean isCorrectEvent = monthCalendarSelectedDay != null
				&& monthCalendarSubsequentDayChangeEvent
				&& isNextMonthEvent();

		return isCorrectEvent;
	}

	//Navigation of the month calendar
	@Override
	public Date getMonthCalendarsCurrentMonth() {
		// A null month means today's month. A fresh date is made on every call, so the result
		// moves with the clock.
		return monthCalendarSelectedMonth == null ? new Date() : monthCalendarSelectedMonth;
	}

	@Override
	public boolean isMonthCalendarInTodaysMonth() {
		// A selected day takes precedence over the month check. Its month is stored as the
		// selected month anyway.
		if(hasSelectedDay()){
			return false;
		}
		return monthCalendarSelectedMonth == null;
	}

	@Override
	public void evNextMonthInMonthCalendar() {
		// Calendar.add rolls over the year and clamps the day to the month's length. Example:
		// January 31 plus one month gives the last day of February. Only the month is used later,
		// because the start date is reset to day 1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getMonthCalendarsCurrentMonth());
		calendar.add(Calendar.MONTH, 1);
		monthCalendarSelectedMonth = calendar.getTime();

		// Month navigation keeps the new month but drops any day selection.
		clearDaySelection();

		setIsNextMonthEvent(true);
	}

	@Override
	public void evCalendarDayClicked(Date date) {
		// The flag is set only when a day was already selected, so the first click on a day never
		// counts as a subsequent change. The day being replaced is kept as the previous selection.
		if(monthCalendarSelectedDay != null){
			monthCalendarSubsequentDayChangeEvent = true;
			monthCalendarPreviousSelectedDay = monthCalendarSelectedDay;
		}else{
			monthCalendarSubsequentDayChangeEvent = false;
		}

		setIsNextMonthEvent(true);

		monthCalendarSelectedDay = date;
		// The selected month follows the clicked day. Because of this,
		// isMonthCalendarInTodaysMonth returns false after any click, even on a day in the current
		// month.
		monthCalendarSelectedMonth = date;

		if(isNavigatingInWeek()){
			//Shift the first day of week by one day for getLastDayOfWeek
			int firstDayOfWeek = ((this.firstDayOfWeek + 5) % 7) + 1;
			lastDayOfWeekNavigation = Utility.getDateWithLastPossibleTime(
					Utility.getLastDayOfWeek(getSelectedDay(), firstDayOfWeek, false));

			// The week is the last day at 00:00 minus six days, so it spans seven calendar days.
			// If a clock change falls inside the week, a fixed 6 × 24 h offset can land off
			// midnight. The next line truncates the result to the start of the day again for that
			// reason.
			Date fistDay = new Date(
					Utility.getDateWithNoTimeElapsed(lastDayOfWeekNavigation).getTime()
							- TimeUnit.DAYS.toMillis(6));
			firstDayOfWeekNavigation = Utility.getDateWithNoTimeElapsed(fistDay);
		}
	}

	private void clearDaySelection() {
		monthCalendarSelectedDay = null;
		monthCalendarPreviousSelectedDay = null;
	}

	@Override
	public boolean hasSelectedDay() {
		return monthCalendarSelectedDay != null;
	}

	@Override
	public boolean isNavigatingInWeek() {
		return isWeekNavigation() && hasSelectedDay();
	}

	@Override
	public Date getSelectedDay() {
		return monthCalendarSelectedDay;
	}

	private void clearMonthSelection() {
		monthCalendarSelectedMonth = null;
		monthCalendarSelectedDay = null;
		monthCalendarPreviousSelectedDay = null;
	}

	@Override
	public void evPreviousMonthInMonthCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getMonthCalendarsCurrentMonth());
		calendar.add(Calendar.MONTH, -1);
		monthCalendarSelectedMonth = calendar.getTime();

		clearDaySelection();

		setIsNextMonthEvent(true);
	}

	@Override
	public void evReturnToTodaysMonth() {
		// If this condition holds, the day and week selection are cleared first. The check below
		// then always takes the else branch and resets the month in the same call. Otherwise a
		// selected day is cleared first, and only a second call returns to today's month.
		boolean monthCalendarWithDaysArea = monthCalendarShow || (!navigationEnableMonthNavigation || isNotificationWidget());
		if(monthCalendarWithDaysArea){
			monthCalendarSelectedDay = null;
			firstDayOfWeekNavigation = null;
			lastDayOfWeekNavigation = null;
			monthCalendarPreviousSelectedDay = null;
		}
		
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
		// Once a month or a day is selected, events are loaded from the first of that month at
		// 00:00. Today's time-based rules below are then ignored.
		boolean isMonthCalendar = !isMonthCalendarInTodaysMonth();
		if(isMonthCalendar){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(getMonthCalendarsCurrentMonth());
			calendar.set(Calendar.DATE, 1);
			return Utility.getDateWithNoTimeElapsed(calendar.getTime()).getTime();
		}
		// first check if show completed events option is enabled
		else if (isShowCompletedEvents()) {
			// The later of the two times wins. Example: at 00:30 with a duration of 60, now minus
			// 60 min is 23:30 yesterday, so the start is clamped to 00:00 today. A duration of
			// zero or below starts at 00:00 today.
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
			return new Date().getTime();
		}
	}

	@Override
	public boolean isModernMonthCalendar(){
		// Throws NullPointerException if monthCalendarType has not been loaded, for example after
		// the no-arg constructor.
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
		// Returns the live map, not a copy, so callers' changes write straight into this
		// instance's settings.
		return allWidgetSettings;
	}

	@Override
	public void setAllWidgetSettings(Map<String, String> allSettings){
		// Stores a copy, not the caller's map.
		allWidgetSettings = toConcurrentMap(allSettings);
	}

	/**
	 * A null input gives an empty map. The result is always a new map, so later changes to the
	 * argument do not show up here.
	 */
	private static Map<String, String> toConcurrentMap(Map<String, String> allSettings){
		Map<String, String> map = new ConcurrentHashMap<>();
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
		// 1.5 dp is the base spacing. The single-line layout is checked last, so its 1 dp wins
		// even when list item backgrounds are enabled.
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
		// Throws NumberFormatException if the stored value is not a whole number. The "-1" default
		// marks a value that was never set.
		long showAllDayEventsNotAfterMilli = Long.valueOf(SettingsManager
				.getInstance().loadSetting(
						allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, "-1"));


		if(showAllDayEventsNotAfterMilli == -1){
			//default to 10:00
			showAllDayEventsNotAfterMilli = TimeUnit.HOURS.toMillis(10);
		}
		// Splits the stored time of day into hours and minutes, and drops seconds. Example:
		// 37,800,000 ms gives 10 h and 30 min. The default Calendar is lenient, so a value of 24 h
		// or more rolls over into the next day.
		int hours = (int)TimeUnit.MILLISECONDS.toHours(showAllDayEventsNotAfterMilli);
		long hoursMilli = TimeUnit.HOURS.toMillis(hours);
		int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(showAllDayEventsNotAfterMilli - hoursMilli);


		Date now = new Date();
		Calendar showNotAfter = Calendar.getInstance();
		showNotAfter.setTime(now);
		showNotAfter.set(Calendar.HOUR_OF_DAY, hours);
		showNotAfter.set(Calendar.MINUTE, minutes);
		showNotAfter.set(Calendar.SECOND, 0);
		showNotAfter.set(Calendar.MILLISECOND, 0);
		// This is fixed against the date at the moment of the call. After midnight it still points
		// to the previous day until this method runs again.
		this.showAllDayEventsNotAfterTimeInMillis = showNotAfter.getTimeInMillis();

	}

	@Override
	public boolean noPictureAsProfilePicture() {
		// Throws NullPointerException if contactEventsShowProfilePicture has not been loaded.
		return contactEventsShowProfilePicture.equals("hide");
	}

}
