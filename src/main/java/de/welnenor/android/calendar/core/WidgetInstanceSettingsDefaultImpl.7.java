package de.welnenor.android.calendar.core;

import de.welnenor.android.calendar.core.settings.SettingsManager;
import java.util.Date;

/**
 * Default implementation of the widget instance settings. Holds the badge, calendar day,
 * notification, padding, month calendar, agenda day and list item values.
 */
public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {

    /**
     * Every setter stores its argument as given, with no range or null checks, so negative sizes,
     * zero counts and null references reach callers unchanged. These five values are kept exactly
     * as set, and no density conversion happens in this class.
     */
    private int oneDP, twoDP, threeDP, fourDP, fiveDP;
    /**
     * Independent of widget_padding_right: setting one never changes the other, so callers that
     * want both sides to match must set both.
     */
    private int widget_padding_left_right;
    private int widget_padding_right;
    /**
     * Consulted only by getNotification_widget_padding_right. While true, it masks the stored
     * right notification padding without erasing it.
     */
    private boolean isAndroid31;
    private int notification_widget_padding_right;
    private int notification_widget_padding_left;
    /**
     * Stored as given. A zero or negative minute count is not rejected here, so whatever reads it
     * must decide what such a value means.
     */
    private int showNotificationsInMinutes;
    /**
     * Item-count threshold kept without checks. A value of zero or below passes through unchanged.
     */
    private int amountOfItemsBeforeBigNotificationLayout;
    private boolean disableScrolling;
    private boolean showWeekEvents;
    /**
     * Explicitly false, which matches the Java default for boolean fields. The three layout flags
     * start off until a setter turns them on.
     */
    private boolean singleLineModeShowEndTime = false;
    private boolean useSinglelineLayout = false;
    private boolean detailsRightAligned = false;

    /**
     * Layout element settings are held by reference, not copied. A caller that later changes an
     * object it passed in changes what this instance reports. All of these start as null until
     * their setter runs.
     */
    private SettingsManager.LayoutElementSettings basePanel;
    private SettingsManager.LayoutElementSettings badgeCurrentEvent;
    private SettingsManager.LayoutElementSettings badgeSoonEvent;
    private SettingsManager.LayoutElementSettings todayDay;
    private SettingsManager.LayoutElementSettings calendarDays;
    private SettingsManager.LayoutElementSettings calendarDaysOtherMonth;
    private SettingsManager.LayoutElementSettings calendarDaysWeekend;
    private SettingsManager.LayoutElementSettings weekdaysCaption;
    private SettingsManager.LayoutElementSettings weekNumbers;

    /**
     * Null until set. The string's format is defined by whoever writes and reads it, not by this
     * class.
     */
    private String monthCalendarDaysOfWeekend;
    private int monthCalendarTodayDateHighlightColor;
    private int colorOfCurrentWeek;
    private int monthClassicEventIndicatorColorSolid;
    private int monthClassicEventIndicatorColorAlpha;

    private boolean monthCalendarCaptionsUppercase;
    private boolean monthCalendarShowWeekNumbers;
    private boolean monthCalendarGroupEventIndicators;
    private boolean monthCalendarShowIndicators;
    private boolean monthCalendarShowIndicatorsOfPastEvents;
    private boolean monthCalendarShowIndicatorsOfNeighborMonth;
    private boolean monthCalendarRoundShapeForToday;
    private boolean monthCalendarGridShow;
    private int monthCalendarGridColor;
    /**
     * Starts as "full" rather than null, unlike the other String fields here. Callers of
     * getMonthCalendarGridType can therefore compare it without a null check.
     */
    private String monthCalendarGridType = "full";
    /**
     * Null until set, so callers comparing the type should guard against null.
     */
    private String monthCalendarType;
    /**
     * Both dates start as null. Readers must treat null as "not set" until a date is assigned.
     */
    private Date monthCalendarSelectedMonth = null;
    private Date monthCalendarSelectedDay = null;
    private int calendarRowHeight;

    private int listitemHeight;

    /**
     * Starts at 0 and is stored unchecked.
     */
    private int listViewNone = 0;
    private boolean hideRemainingTimeCount = false;

    private boolean increaseSpaceBetweenDifferentAgendaDays;
    private boolean agendaDayCaptionBackgroundEnabled = false;
    private boolean agendaDayRepeatAgendaDate;
    private boolean agendaDayShowRangeOfEvent;
    private boolean agendaDayIncreasePadding;
    private boolean agendaDayUppercase;
    private int spaceBetweenDifferentAgendaDays;

    private boolean listitemBackgroundEnabled;
    private boolean listitemBackgroundEventOnly;
    private boolean listitemHideWidgetBackground;

    private int paddingWhenBordered;

    private boolean showWidgetAsNotification;
    private boolean showWidgetAsNotificationOnHighPriority;
    private boolean showWidgetAsNotificationOnlyIfNotEmpty;
    private boolean widgetNotificationNoLeftRightPadding;
    private boolean widgetNotificationTransparentIcon;
    private boolean widgetNotificationOnlyOnLockscreen;
    private int listitemInlineAgendaDayHeight;

    /**
     * Plain accessor. It returns exactly the reference last passed to the matching setter, or null
     * if none was.
     */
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

    /**
     * The getter name says "EventIndicators" while the field is monthCalendarShowIndicators.
     * Renaming either one must keep this getter reading that field.
     */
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
        this.monthCalendarType = monthCalendarType;
    }

    @Override
    public boolean isMonthCalendarGridShow() {
        return monthCalendarGridShow;
    }

    /**
     * Returns the field, which keeps its initial "full" value unless it is assigned elsewhere in
     * this class.
     */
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

    /**
     * Once isAndroid31 is true, this getter ignores the stored value and reports 0. For example,
     * after setNotification_widget_padding_right(12) it returns 12 while isAndroid31 is false and
     * 0 while it is true. The stored 12 is kept and shows up again if the flag goes back to false.
     * The left padding getter has no such override, so the two sides can differ.
     */
    @Override
    public int getNotification_widget_padding_right() {
        if (isAndroid31)
            return 0;
        else
            return notification_widget_padding_right;
    }

    /**
     * Stores the value even when the getter would currently report 0 instead. The stored value is
     * not lost.
     */
    @Override
    public void setNotification_widget_padding_right(int notification_widget_padding_right) {
        this.notification_widget_padding_right = notification_widget_padding_right;
    }

    /**
     * Unlike the right padding, this is returned as stored in every case.
     */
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

    /**
     * Returns the stored int as set; no scaling is applied here.
     */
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

    /**
     * Returns the same Date object that was stored. Date is mutable, so changing the returned
     * object changes this setting in place. Copy it first if the setting must stay unchanged.
     */
    @Override
    public Date getMonthCalendarSelectedMonth() {
        return monthCalendarSelectedMonth;
    }

    /**
     * Keeps the caller's Date reference rather than a copy. Later changes to that object by the
     * caller show up here. Passing null clears the selection back to its initial state.
     */
    @Override
    public void setMonthCalendarSelectedMonth(Date monthCalendarSelectedMonth) {
        this.monthCalendarSelectedMonth = monthCalendarSelectedMonth;
    }

    @Override
    public Date getMonthCalendarSelectedDay() {
        return monthCalendarSelectedDay;
    }

    /**
     * Same reference rule as setMonthCalendarSelectedMonth. Null is accepted and restores the
     * initial value.
     */
    @Override
    public void setMonthCalendarSelectedDay(Date monthCalendarSelectedDay) {
        this.monthCalendarSelectedDay = monthCalendarSelectedDay;
    }

    @Override
    public int getListViewNone() {
        return listViewNone;
    }

    /**
     * Accepts any int. The initial value is 0, matching the field initializer.
     */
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

    /**
     * Stored independently of increaseSpaceBetweenDifferentAgendaDays. Setting a spacing here does
     * not switch that flag on, and clearing the flag keeps this value.
     */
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

    /**
     * Height is stored as given, with no minimum. A value of zero or below reaches layout code
     * unchanged.
     */
    @Override
    public void setListitemHeight(int listitemHeight) {
        this.listitemHeight = listitemHeight;
    }

    /**
     * Returns the field as it stands; it is 0 unless it is assigned elsewhere in this class.
     */
    @Override
    public int getListitemInlineAgendaDayHeight() {
        return listitemInlineAgendaDayHeight;
    }

}
