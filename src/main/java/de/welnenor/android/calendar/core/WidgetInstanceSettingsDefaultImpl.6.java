package de.welnenor.android.calendar.core;
import de.welnenor.android.calendar.core.settings.SettingsManager;

import java.text.SimpleDateFormat;

/**
 * Plain field-backed store for one widget's settings. No constructor sets anything, so every field
 * starts at the Java default (false, 0 or null) until its setter runs. Setters store the value as
 * given, with no range check, null check or copy.
 */
public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {
	/**
	 * Both layout settings are null until set. The setters keep the caller's reference, so later
	 * changes to that object are seen through the getters too.
	 */
	private SettingsManager.LayoutElementSettings defaultTitleSettings;

	private SettingsManager.LayoutElementSettings defaultDetailSettings;

	private boolean showCalendarColorUseRoundEdges;
	private boolean showCalendarColorBigIndicator;
	private boolean showEventLocation;
	private boolean showEventDescription;
	private boolean showOnlyNextOccurrence;
	private boolean showAllDayEvents;

	private boolean splitMultiDayEvents;

	private boolean hideMultiDayEventCount;

	private boolean hideNoEventsHint;

	/**
	 * Each of these five flags is stored on its own. Setting one does not change or imply any of
	 * the others in this class.
	 */
	private boolean titleUseCalendarColorCompleted;
	private boolean titleUseCalendarColorTomorrow;
	private boolean titleUseCalendarColorToday;
	private boolean titleUseCalendarColorNow;
	private boolean titleUseCalendarColor;

	private boolean timeShowOnTop;
	private boolean timeShowLeadingZero;

	/**
	 * The badge flags are independent of each other. Clearing useBadge does not reset the border
	 * or shape flags, and badgeBorderRadius is kept even when no badge is bordered.
	 */
	private boolean useBadge;
	private boolean useBadgeSoonUpcoming;
	private boolean badgeRoundBadge;
	private boolean badgeBorderedSoonUpcoming;
	private boolean badgeBordered;
	private int badgeBorderRadius;
	private boolean badgeUseCalendarColor;

	private int maxLinesForTitle;
	private int maxLinesForDetails;

	private boolean hideAddEventButton;

	private boolean compactHeader;

	private boolean invisibleHeader;

	private boolean headerWithIcon;
	/**
	 * The flag and the colour below are set separately. Setting a border colour does not turn
	 * hasWidgetBorderColor on, and the colour is 0 until set.
	 */
	private boolean hasWidgetBorderColor;
	private int widgetBorderColor;
	private int iconColorAlpha;
	private int iconColorSolid;
	private int separatorColor;

	private boolean hideInvisibleSettingsArea;

	private boolean navigationEnableMonthNavigation;

	private boolean hideNavigationIcons;

	private boolean hidePreferenceIcon;

	/**
	 * sourceCalendars, showWeeks and weekNumber are null until set. They are kept as raw strings,
	 * and nothing in this class parses or checks them.
	 */
	private String sourceCalendars;

	private String showWeeks;

	/**
	 * This is 0 until set, and negative values are stored unchanged.
	 */
	private int day_info_absolute_width;

	/**
	 * All SimpleDateFormat fields are null until set. The getters hand every caller the same
	 * instance. SimpleDateFormat keeps formatting state inside the object, so two threads should
	 * not format with one instance at the same time.
	 */
	private SimpleDateFormat dateFormatForDayRangeSameDay;

	private SimpleDateFormat dateFormatForDayRange;

	private SimpleDateFormat dateFormatForDayOtherMonth;

	private SimpleDateFormat dateFormatForDay;

	private int dateInformationInDayModeSettingsTodayDayColor;

	private SettingsManager.LayoutElementSettings dateInformationInDayModeSettings;

	/**
	 * This is 0 until set and is stored without checking that it names a real weekday.
	 */
	private int firstDayOfWeek;
	private int paddingForBadge;
	private int leftPaddingInPx;
	private String weekNumber;

	private SimpleDateFormat simpleDateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;

	private boolean showDeclinedEvents;

	private boolean showAttendeeStatus;

	private boolean showAgendaDaysWithoutEvents;
	private boolean showInlineAgendaDaysSeparator;
	private boolean showTodayTomorrowInsteadOfDate;

	/**
	 * Boxed, so it is null until setScaling runs. Unboxing it to a float before then throws
	 * NullPointerException.
	 */
	private Float scaling;

	/**
	 * The title and details "use default" flags come in matching pairs (Now, Today, Tomorrow,
	 * Completed). Each of the eight is stored separately, so a title flag never sets its details
	 * twin.
	 */
	private boolean titleUseDefaultCompleted;
	private boolean titleUseDefaultTomorrow;
	private boolean titleUseDefaultToday;
	private boolean titleUseDefaultNow;
	private boolean detailsUseDefaultCompleted;
	private boolean detailsUseDefaultTomorrow;
	private boolean detailsUseDefaultToday;
	private boolean detailsUseDefaultNow;

	/**
	 * This is 0 until set, and zero or negative day counts are stored unchanged.
	 */
	private int relevantTimeframeInDays;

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

	/**
	 * This returns the stored instance itself, not a copy. Changing its pattern or time zone
	 * affects every other caller holding it.
	 */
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

	/**
	 * This may return null if the day-mode settings were never set.
	 */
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
	 * This is the only getter here that is not a plain field read. The header counts as invisible
	 * only when the stored flag is true and isNavigating() returns false. A widget set to an
	 * invisible header therefore still reports a visible one while navigating.
	 */
	@Override
	public boolean isInvisibleHeader() {
		return this.invisibleHeader && !isNavigating();
	}

	/**
	 * This stores the requested flag as is. A later isInvisibleHeader() call can still return
	 * false for a stored true, because that getter also checks isNavigating().
	 */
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

	/**
	 * This can return null when no scaling was ever set, so check for null before unboxing.
	 */
	@Override
	public Float getScaling() {
		return this.scaling;
	}

	@Override
	public void setScaling(final Float scaling) {
		this.scaling = scaling;
	}

	/**
	 * This can return null when no default title settings were set. The same holds for
	 * getDefaultDetailSettings.
	 */
	@Override
	public SettingsManager.LayoutElementSettings getDefaultTitleSettings() {
		return this.defaultTitleSettings;
	}

	/**
	 * This keeps the given reference, and passing null clears the setting.
	 */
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
}
