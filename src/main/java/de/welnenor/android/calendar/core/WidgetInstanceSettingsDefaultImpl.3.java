package de.welnenor.android.calendar.core;
import android.graphics.Color;
import android.os.Build;
import de.welnenor.android.calendar.core.database.TaskContract;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.LayoutDefaultValues;
import de.welnenor.android.calendar.core.settings.MonthCalendarType;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.settings.identifier.UIElements;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.EventFilter;
import de.welnenor.android.calendar.core.utility.ReplaceTransformer;
import de.welnenor.android.calendar.core.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Widget settings backed by the stored preferences of one widget. initSettings fills the fields
 * and derives dependent layout values from them.
 */
public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {

    private boolean agendaDayAlignToLeft;
    private int agendaDayIconId;
    private boolean agendaDayIncreasePadding;
    private int agendaDayPaddingBottom;
    private int agendaDayPaddingLeft;
    private int agendaDayPaddingRight;
    private int agendaDayPaddingTop;
    private boolean agendaDayRepeatAgendaDate;
    private boolean agendaDayShowRangeOfEvent;
    private boolean agendaDayUppercase;
    private int agendaDayUseBigDayNumberBackgroundColor;
    private boolean agendaDayUseBigDayNumberBackgroundRoundShape;
    private int agendaDayUseBigDayNumberWidth;
    private int agendaDayUseBigDayTextColor;
    private int agendaDayUseBigDayTextSize;
    private int amountOfItemsBeforeBigNotificationLayout;
    private long appFirstOpenedDateInMillis;
    private int badgeBorderRadius;
    private boolean badgeBordered;
    private boolean badgeBorderedSoonUpcoming;
    private SettingsManager.LayoutElementSettings badgeCurrentEvent;
    private boolean badgeRoundBadge;
    private SettingsManager.LayoutElementSettings badgeSoonEvent;
    private boolean badgeUseCalendarColor;
    private SettingsManager.LayoutElementSettings basePanel;
    private SettingsManager.LayoutElementSettings calendarDays;
    private SettingsManager.LayoutElementSettings calendarDaysOtherMonth;
    private SettingsManager.LayoutElementSettings calendarDaysWeekend;
    private int calendarRowHeight;
    private int colorOfCurrentWeek;
    private boolean compactHeader;
    private boolean contactEventsEnabled;
    private String contactEventsShowProfilePicture;
    private int contactEventsSourceColor;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateFormatForDay;
    private SimpleDateFormat dateFormatForDayOtherMonth;
    private SimpleDateFormat dateFormatForDayRange;
    private SimpleDateFormat dateFormatForDayRangeSameDay;
    private SettingsManager.LayoutElementSettings dateInformationInDayModeSettings;
    private int dateInformationInDayModeSettingsTodayDayColor;
    private int day_info_absolute_width;
    private SettingsManager.LayoutElementSettings defaultDetailSettings;
    private SettingsManager.LayoutElementSettings defaultTitleSettings;
    private boolean detailsUseDefaultCompleted;
    private boolean detailsUseDefaultNow;
    private boolean detailsUseDefaultToday;
    private boolean detailsUseDefaultTomorrow;
    private boolean detectDuplicateEvents;
    private boolean disableScrolling;
    private boolean eventFilterDisableWhileNavigating;
    private boolean eventFilterEnabled;
    private boolean eventFilterKeepInMonthCalendar;
    private int eventPositionColor;
    private int eventPositionColorAlpha;
    private boolean eventPositionEnabled;
    private boolean eventPositionHideOnRunningEvents;
    private int firstDayOfWeek;
    private int fiveDP;
    private int fourDP;
    private boolean hasTaskSubscription;
    private boolean hasWidgetBorderColor;
    private boolean headerAbbreviateMonth;
    private SettingsManager.LayoutElementSettings headerFirstRow;
    private int headerIconPadding;
    private SettingsManager.LayoutElementSettings headerMonthCalendar;
    private SettingsManager.LayoutElementSettings headerSecondRow;
    private Float headerSize;
    private SettingsManager.LayoutElementSettings headerStyle;
    private boolean headerUppercase;
    private boolean headerWithIcon;
    private boolean hideAddEventButton;
    private boolean hideAllDayText;
    private boolean hideInvisibleSettingsArea;
    private boolean hideMultiDayEventCount;
    private boolean hideNavigationIcons;
    private boolean hideNoEventsHint;
    private boolean hidePreferenceIcon;
    private int iconColorAlpha;
    private int iconColorSolid;
    private boolean increaseSpaceBetweenDifferentAgendaDays;
    private boolean inlineAgendaCaptionShortDay;
    private boolean inlineAgendaCaptionShortMonth;
    private boolean inlineAgendaCaptionShowMonth;
    private boolean invisibleHeader;
    private boolean isInvisibleNavigationButton;
    private boolean isProVersion;
    private boolean isTaskSyncRequired;
    private boolean isWeekNavigation;
    private int leftPaddingInPx;
    private int listitemBackgroundBorderElement;
    private int listitemBackgroundColor;
    private int listitemBackgroundColorAgendaDay;
    private int listitemBackgroundColorCurrent;
    private boolean listitemBackgroundColorCurrentUseSourceCalendarColor;
    private boolean listitemBackgroundColorCurrentUseTodaysSettings;
    private int listitemBackgroundColorToday;
    private boolean listitemBackgroundColorTodayUseSourceCalendarColor;
    private boolean listitemBackgroundColorUseSourceCalendarColor;
    private int listitemBackgroundElement;
    private boolean listitemBackgroundEnabled;
    private int oneDP;

    /**
     * Loads every per-widget setting and derives the dependent values. Many steps read values set
     * earlier in this method, such as scaling, showWeeks, listitemBackgroundEnabled and
     * headerStyle, so statements cannot be freely reordered. Stored numbers are parsed with
     * Integer, Long, Float or Double.valueOf, which throw NumberFormatException on non-numeric
     * text.
     */
    @Override
    public void initSettings() {

        isProVersion = checkForProVersion();
        // A stored value of "0", which is also the default, means no first-open date has been
        // saved yet.
        appFirstOpenedDateInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));

        //No first-open date stored yet: use the current time
        if (appFirstOpenedDateInMillis == 0) {
            Date date = new Date();
            appFirstOpenedDateInMillis = date.getTime();
        }

        //Load filter
        eventFilterEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterEnabled, "false"));
        // Filters load only when the filter is enabled and the pro check passes. Otherwise the two
        // filter flags below are not set by this method.
        if (eventFilterEnabled && isProVersion) {
            String valueContains = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterContains, "");
            // Filter text is lowercased before it is split into one filter per line.
            Set<String> templistContains = Utility.stringToSet(valueContains.toLowerCase(), "", "\n");
            for (String filterString : templistContains) {
                // Entries are appended to eventFilter. This method does not clear it first.
                eventFilter.add(new EventFilter(filterString, EventFilter.FilterType.Contains));
            }
            String valueExactMatch = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterExactMatch, "");
            Set<String> templistEqualMatch = Utility.stringToSet(valueExactMatch.toLowerCase(), "", "\n");
            for (String filterString : templistEqualMatch) {
                eventFilter.add(new EventFilter(filterString, EventFilter.FilterType.ExactMatch));
            }
            eventFilterDisableWhileNavigating = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterDisableWhileNavigating, "true"));
            eventFilterKeepInMonthCalendar = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventFilterKeepInMonthCalendar, "false"));
        }

        hideAllDayText = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideAllDayText, "false"));

        headerAbbreviateMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateMonth, "false"));
        headerAbbreviateWeekday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AbbreviateWeekday, "false"));
        showAllDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEvents, "true"));
        showOnlyNextOccurrence = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RepeatingEventsShowOnlyNextOccurrence, "false"));
        // The "not after" rule applies only while all-day events are shown. Its time defaults to
        // 10 hours, which is 36,000,000 ms.
        showAllDayEventsNotAfter = showAllDayEvents && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfter, "false"));
        showAllDayEventsNotAfterTimeInMillis = Long.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAllDayEventsNotAfterTimeInMillis, String.valueOf(TimeUnit.HOURS.toMillis(10))));
        // This must run after the all-day flags and the time above are set.
        setExpireDateForAllDayEvents();

        hasTaskSubscription = Utility.hasTaskAccess(context);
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
        // "Event only" backgrounds need backgrounds enabled and an agenda mode that is not one of
        // the inline modes. When active, the "2" variants of the background, border and padding
        // wrapper views are used.
        listitemBackgroundEventOnly = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemEventOnly, Constants.LISTITEM_EVENT_ONLY));
        boolean showInvisibleListitem = isAgendaDisplayMode() && !isInlineAgendaDisplayMode() && !isInlineAgendaSingleLineDisplayMode();
        listitemBackgroundEventOnly = listitemBackgroundEventOnly && showInvisibleListitem;
        listitemBackgroundElement = listitemBackgroundEventOnly ? R.id.item_background2 : R.id.item_background;
        listitemBackgroundBorderElement = listitemBackgroundEventOnly ? R.id.item_background2_border : R.id.item_background_border;
        paddingWrapperElement = listitemBackgroundEventOnly ? R.id.padding_wrapper2 : R.id.padding_wrapper;
        // Dividing needs backgrounds enabled, and the extra space needs dividing, so each flag is
        // false whenever the one before it is false.
        listitemsDivide = listitemBackgroundEnabled && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemDivide, Constants.LISTITEM_DIVIDE));
        listitemsIncreaseSpaceBetweenListitems = listitemsDivide && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemIncreaseSpaceBetweenListitems, Constants.LISTITEM_INCREASE_SPACE_BETWEEN_LISTITEMS));
        if (listitemsDivide) {
            listitemBorderColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBorderColor, String.valueOf(0)));
            listitemBorderColorUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBorderColorUseSourceCalendarColor, String.valueOf(Boolean.FALSE)));
            // The border counts as enabled only when the border color has non-zero alpha. A fully
            // transparent color disables it.
            listitemBorderEnabled = Utility.getAlpha(listitemBorderColor) != 0;
        } else {
            // Without dividing, all border values are reset so nothing from an earlier load
            // remains.
            listitemBorderEnabled = false;
            listitemBorderColor = 0;
            listitemBorderColorUseSourceCalendarColor = false;
        }

        // Both flags come from the presentation mode string. Right-aligned details need the
        // single-line suffix as well as the right-align key.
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
        // The widget used as a notification is never blurred.
        if (appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            blurredBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BlurredBackground, "false"));
        } else {
            blurredBackground = false;
        }
        blurredBackgroundRadius = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BlurredBackgroundRadius, "15"));
        disableToastsForSyncAndRefresh = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.DisableToastsForSyncAndRefresh, "false"));

        // Padding steps run in a fixed order: halve, replace, increase, swap, then zero for the
        // big day style. Changing the order changes which side receives which value.
        if (listitemBackgroundEnabled && listitemBackgroundEventOnly) {
            agendaDayPaddingRight /= 2;
        }
        if (isInlineAgendaDisplayMode()) {
            agendaDayAlignToLeft = false;
        }
        // The icon follows the left alignment, but the inline agenda mode always uses the left
        // icon.
        agendaDayIconId = agendaDayAlignToLeft ? R.drawable.ic_calendar_icon_left : R.drawable.ic_calendar_icon;
        if (isInlineAgendaDisplayMode()) {
            agendaDayIconId = R.drawable.ic_calendar_icon_left;
        }
        // Without list item backgrounds, a left-aligned caption uses the general widget padding in
        // place of the right padding. The swap below moves it to the left.
        if (!listitemBackgroundEnabled && agendaDayAlignToLeft) {
            agendaDayPaddingRight = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        }

        if (agendaDayIncreasePadding) {
            agendaDayPaddingRight += Math.round(context.getResources().getDimension(R.dimen.agenda_day_padding_right_additional));
        }

        // The swap runs after the right padding has been replaced and increased, so those adjusted
        // values end up on the left side when the day caption is aligned left. The inline agenda
        // mode is excluded because it was forced to align right above.
        if (agendaDayAlignToLeft && !isInlineAgendaDisplayMode()) {
            int tempPaddingLeft = agendaDayPaddingLeft;
            agendaDayPaddingLeft = agendaDayPaddingRight;
            agendaDayPaddingRight = tempPaddingLeft;
        }
        // The big day number style drops the left padding and sets the header icon padding to
        // three times fourDP.
        if (isAgendaDayUseBigDayNumberStyle()) {
            agendaDayPaddingLeft = 0;
            headerIconPadding = fourDP * 3;
        }

        boolean tasksEnabledGoogle = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabled, String.valueOf(Constants.TASKS_ENABLED)));
        boolean tasksEnabledYCW = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabledYCW, String.valueOf(Constants.TASKS_ENABLED)));
        boolean tasksEnabledYCWOffline = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabledYCWOffline, String.valueOf(Constants.TASKS_ENABLED)));
        boolean tasksEnabledMicrosoft = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksEnabledMicrosoft, String.valueOf(Constants.TASKS_ENABLED)));
        // Tasks count as enabled if any provider is enabled. A sync is required only for providers
        // other than the offline one.
        tasksEnabled = tasksEnabledGoogle || tasksEnabledYCW || tasksEnabledMicrosoft || tasksEnabledYCWOffline;
        isTaskSyncRequired = (tasksEnabledGoogle || tasksEnabledYCW || tasksEnabledMicrosoft);
        // Without task access, tasks are switched off. Preview widgets are excepted so they can
        // still show tasks.
        if (!hasTaskSubscription && !Utility.isPreviewWidget(appWidgetId)) {
            tasksEnabled = false;
        }

        tasksAccounts = new HashMap<>();
        tasksAccounts.put(TaskContract.TASK_PROVIDER.GOOGLE.toString(), Utility.resolveAccountNames(context, Utility.stringToSet(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksAccounts, "-1"), "-1")));
        // Each of the two built-in providers maps to a set that holds only its own provider name.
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
            String accountsMicrosoft = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksAccountsMicrosoft, "");
            // Microsoft accounts are added only when the stored value is non-empty. The whole
            // stored string becomes one set entry.
            if (!accountsMicrosoft.isEmpty()) {
                Set<String> tempSet = new HashSet<>();
                tempSet.add(accountsMicrosoft);
                tasksAccounts.put(TaskContract.TASK_PROVIDER.MICROSOFT.toString(), tempSet);
            }
        }
        if (tasksAccounts.isEmpty() && !Utility.isPreviewWidget(appWidgetId)) {
            tasksEnabled = false;
        }

        // The app packages, sync interval, lists, source color and due-date flag are assigned only
        // when tasks are enabled. Otherwise these fields are left untouched by this method.
        if (tasksEnabled) {
            taskAppPackage = new HashMap<>();
            if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherApp, "false"))) {
                taskAppPackage.put(TaskContract.TASK_PROVIDER.GOOGLE.toString(), SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherAppAppPackage, "com.google.android.apps.tasks"));
            }
            if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherAppMicrosoft, "false"))) {
                taskAppPackage.put(TaskContract.TASK_PROVIDER.MICROSOFT.toString(), SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksOpenOtherAppAppPackageMicrosoft, "com.microsoft.todos"));
            }
            tasksSyncInterval = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksSyncInterval, String.valueOf(Constants.TASKS_SYNC_INTERVAL)));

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
                // The offline provider uses the app name string as its only list name.
                tasksLists.addAll(Utility.stringToSet(context.getString(R.string.app_name), "-1"));
            }
            if (tasksEnabledMicrosoft) {
                Set<String> tasksListsMicrosoft = Utility.stringToSet((SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TasksListsMicrosoft, "-1")), "-1");
                tasksLists.addAll(tasksListsMicrosoft);
            }

            // The task color defaults to the same constant as the contact event color.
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

        listitemBackgroundColorCurrentUseTodaysSettings = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrentUseTodaySettings, Constants.LISTITEM_BACKGROUND_COLOR_CURRENT_USE_TODAY_SETTINGS));
        // When current events do not reuse today's settings, their stored values still default to
        // today's color and source-color flag.
        if (!listitemBackgroundColorCurrentUseTodaysSettings) {
            listitemBackgroundColorCurrent = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListItemBackgroundColorCurrent, String.valueOf(listitemBackgroundColorToday)));
            listitemBackgroundColorCurrentUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBackgroundCurrentUseSourceCalendarColor, String.valueOf(listitemBackgroundColorTodayUseSourceCalendarColor)));
        } else {
            listitemBackgroundColorCurrent = listitemBackgroundColorToday;
            listitemBackgroundColorCurrentUseSourceCalendarColor = listitemBackgroundColorTodayUseSourceCalendarColor;
        }

        listitemHideWidgetBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHideWidgetBackround, Constants.LISTITEM_HIDE_WIDGET_BACKGROUND));
        // Heights and the border radius are multiplied by scaling and rounded. For example, 40 at
        // a scaling of 1.5 gives 60.
        listitemHeight = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemHeight, Constants.LISTITEM_HEIGHT)));
        listitemInlineAgendaDayHeight = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundHeight, String.valueOf(listitemHeight))));
        listitemBorderRadius = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ListitemBorderRadius, Constants.LISTITEM_BORDER_RADIUS)));
        increaseSpaceBetweenDifferentAgendaDays = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true")) && !isSimpleDisplayMode();
        // The default space is 15 dp in the inline agenda mode and 10 dp otherwise. It is
        // converted to pixels before scaling.
        String increaseSpaceBetweenDifferentAgendaDaysSpace = isInlineAgendaDisplayMode() ? "15" : "10";
        spaceBetweenDifferentAgendaDays = Math.round(scaling * Utility.dpToPx(context, Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.IncreaseSpaceBetweenDifferentAgendaDaysSpace, increaseSpaceBetweenDifferentAgendaDaysSpace))));
        spaceBetweenListitems = getDefaultSpaceBetweenListitems();

        // Backgrounds without dividing means items touch, so there is no space between them.
        if (!listitemsDivide && listitemBackgroundEnabled) {
            spaceBetweenListitems = 0;

        }
        // The extra space adds twoDP to both the item spacing and the spacing between agenda days.
        if (listitemBackgroundEnabled && listitemsDivide && listitemsIncreaseSpaceBetweenListitems) {
            spaceBetweenListitems += twoDP;
            spaceBetweenDifferentAgendaDays += twoDP;
        }

        // Legacy boolean values are mapped to types: "true" becomes "line_round_borders" and
        // "false" becomes "off".
        showCalendarColorType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowCalendarColor, "off");
        if (showCalendarColorType.equals("true")) {
            showCalendarColorType = "line_round_borders";
        } else if (showCalendarColorType.equals("false")) {
            showCalendarColorType = "off";
        }

        showCalendarColor = !showCalendarColorType.equals("off");
        // Round edges are only ever switched on here, never reset to false.
        if (showCalendarColorType.contains("round_borders")) {
            showCalendarColorUseRoundEdges = true;
        }
        // Any type containing "_big" selects the big indicator.
        showCalendarColorBigIndicator = showCalendarColorType.contains("_big");
        widget_padding_left_right = Math.round(context.getResources().getDimension(R.dimen.widget_left_right_padding));
        widget_padding_right = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding));

        String headerType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal");
        // Header type values read here are "normal", "compact", "none" and "three_columns". "none"
        // also counts as compact.
        invisibleHeader = headerType.equals("none");
        compactHeader = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("compact");

        if (invisibleHeader) {
            compactHeader = true;
        }

        notification_widget_padding_right = Math.round(context.getResources().getDimension(R.dimen.widget_right_padding_notification));
        notification_widget_padding_left = Math.round(context.getResources().getDimension(R.dimen.widget_left_padding_notification));

        // In simple mode with no header, the left notification padding grows by threeDP plus
        // twoDP.
        if (isSimpleDisplayMode() && invisibleHeader) {
            notification_widget_padding_left += threeDP + twoDP;
        }

        showDayCountdown = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowDayCount, "false"));
        hideRemainingTimeCount = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideRemainingTimeCountOnCurrentEvents, "false"));
        hideTimeCountForSoonUpcomingEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideTimeCountForSoonHappeningEvents, "false"));
        agendaDayRepeatAgendaDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayRepeatAgendaDate, Constants.AGENDA_DAYS_REPEAT_AGENDA_DATE));
        agendaDayCaptionBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayBackgroundEnabled, "false"));

        showTimeCountForTodaysEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowTimecountForToday, "false"));
        // Hiding counts for soon-upcoming events also hides counts for today's events.
        if (hideTimeCountForSoonUpcomingEvents) {
            showTimeCountForTodaysEvents = false;
        }
        agendaDayShowRangeOfEvent = isAgendaDisplayMode() && !isAgendaSinglelineDisplayMode() && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayShowRangeOfEvent, Constants.AGENDA_DAYS_SHOW_RANGE_OF_EVENT));
        agendaDayUppercase = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDaysUppercase, "false"));

        // Notification options exist only for the notification widget. Every other widget gets all
        // of them false.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            amountOfItemsBeforeBigNotificationLayout = 0;
            String useWidgetAsNotification = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
            showWidgetAsNotification = !useWidgetAsNotification.equals(PreferenceShowNotificationWidget.Off.toString());
            showWidgetAsNotificationOnHighPriority = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
            showWidgetAsNotificationOnlyIfNotEmpty = useWidgetAsNotification.equals(PreferenceShowNotificationWidget.IfNotEmpty.toString());
            // Lock-screen-only requires high priority.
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
        maxNumberOfEvents = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MaxNumberOfEvents, "99"));

        relevantTimeframeInDays = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.RelevantTimeFrameInDays, "30"));


        this.basePanel = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BasePanel);
        this.defaultTitleSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.Title);
        this.defaultDetailSettings = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.AppointmentDetails);
        this.badgeCurrentEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeNow, GeneralLayoutElements.AppointmentDetails);
        this.badgeSoonEvent = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.BadgeToday, GeneralLayoutElements.AppointmentDetails);

        badgeUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesColorFromCalendar, "false"));
        badgeBorderRadius = Utility.dpToPx(context, Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgesBorderRadius, String.valueOf(Constants.BADGE_DEFAULT_RADIUS))));
        // A radius of 0 dp means square badges.
        badgeRoundBadge = badgeBorderRadius != 0;
        badgeBordered = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBordered, String.valueOf(Constants.BADGE_BORDERED)));
        badgeBorderedSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BadgeBorderedForSoonUpcoming, String.valueOf(Constants.BADGE_BORDERED)));
        useBadge = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadges, "true"));
        useBadgeSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.UseBadgesForSoonUpcoming, "true"));

        titleUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorGeneral, "false"));
        // Each per-state flag defaults to the general calendar-color flag.
        titleUseCalendarColorNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorNow, String.valueOf(titleUseCalendarColor)));
        titleUseCalendarColorToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorToday, String.valueOf(titleUseCalendarColor)));
        titleUseCalendarColorTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorTomorrow, String.valueOf(titleUseCalendarColor)));
        titleUseCalendarColorCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TitleUseCalendarColorCompleted, String.valueOf(titleUseCalendarColor)));

        hideNoEventsHint = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNoEventsHint, "false"));
        hideMultiDayEventCount = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideMultiDayEventCounter, "false"));
        splitMultiDayEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.SplitMultiDayEvents, "false"));
        hideInvisibleSettingsArea = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideInvisibleSettingsArea, "false"));
        navigationEnableMonthNavigation = false;

        hidePreferenceIcon = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HidePreferenceIcon, "false"));
        // Widget ids at or below the preview range always hide the preference icon.
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            hidePreferenceIcon = true;
        }
        widgetBorderColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR)));
        // The notification widget has no border. The flag below is computed after this override.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            widgetBorderColor = 0;
        }
        hasWidgetBorderColor = !Utility.isTransparent(widgetBorderColor);

        // The icon color is stored as one ARGB value and split into an alpha part and a solid
        // part.
        iconColorAlpha = Utility.getAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));
        iconColorSolid = Utility.removeAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));
        separatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.rgb(170, 170, 170))));

        // This must follow the bold/typeface step so the header style is complete. The header rows
        // below use this color.
        todayDateColor = this.headerStyle.fontColor();

        // Every header type other than "normal" counts as small, including "none" and
        // "three_columns".
        smallHeader = !SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("normal");
        headerWithIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HeaderType, "normal").equals("three_columns");
        hideAddEventButton = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideAddEventIcon, Boolean.FALSE.toString()));
        // The add button action is read only when tasks are enabled.
        if (tasksEnabled) {
            addEventButtonAction = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AddEventAction, "0"));
        }
        this.todayDateIcon = SettingsManager.getInstance().loadSetting(allWidgetSettings, UIElements.TodayDateDateInIcon);
        headerFirstRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerSecondRow = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);
        headerMonthCalendar = SettingsManager.createEmptySettings(GeneralLayoutElements.EmptySettings);

        // The header rows copy bold and typeface from headerStyle. This has to come after the
        // HeaderBold step above, which may have set "sans-serif-medium" on headerStyle.
        todayDateIcon.setBold(this.headerStyle.bold());
        headerFirstRow.setBold(this.headerStyle.bold());
        headerSecondRow.setBold(this.headerStyle.bold());
        headerMonthCalendar.setBold(this.headerStyle.bold());

        todayDateIcon.setTypeface(headerStyle.typeface());
        headerFirstRow.setTypeface(headerStyle.typeface());
        headerSecondRow.setTypeface(headerStyle.typeface());
        headerMonthCalendar.setTypeface(headerStyle.typeface());

        // The factor is the icon scale (1.0 when unset) times the header size setting. For example
        // an icon scale of 1.2 with a header size of 1.5 gives 1.8 for all three header rows.
        double headerSizeFactor = (todayDateIcon.scale == null ? 1.0 : todayDateIcon.scale.doubleValue()) * getHeaderSize().floatValue();
        headerFirstRow.setScale(headerSizeFactor);
        headerSecondRow.setScale(headerSizeFactor);
        headerMonthCalendar.setScale(headerSizeFactor);

        headerFirstRow.setFontColor(getTodayDateColor());
        headerSecondRow.setFontColor(getTodayDateColor());
        headerMonthCalendar.setFontColor(getTodayDateColor());

        headerFirstRow.setFontSize(14);
        headerSecondRow.setFontSize(22);
        headerMonthCalendar.setFontSize(18);

        // Simple mode enlarges the second row to 28. Otherwise small headers use 16 for both rows.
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

        backgroundCornersRadius = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.BackgroundBorderRadius, String.valueOf(Constants.BACKGROUND_DEFAULT_RADIUS)));
        // Corners are round exactly when the stored radius is non-zero. This overwrites the value
        // read just before.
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
                // Every "M" is removed from the pattern, then double spaces are collapsed and the
                // ends trimmed. For example "EEE, d. MMM" becomes "EEE, d.". replaceAll takes a
                // regex, but "M" and two spaces have no special meaning in it.
                dateFormat = new SimpleDateFormat(dateFormat.toPattern().replaceAll("M", "").replaceAll("  ", " ").trim());
            } else {
                dateFormat = new SimpleDateFormat(dateFormat.toPattern().replaceAll("  ", " ").trim());
            }
        }

        timeShowOnTop = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimeShowOnTop, "false"));
        // The single-line layout never shows the time on top.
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
        // With completed events hidden, their duration is forced to 0.
        if (!showCompletedEvents) {
            showCompletedEventsDuration = 0;
        }

        showDeclinedEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowDeclinedEvents, "true"));
        showAttendeeStatus = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowAttendeeStatus, "false"));

        showTodayTomorrowInsteadOfDate = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowTodayTomorrowInsteadOfDate, "true"));
        // The big day number style outside the inline and simple modes shows dates rather than
        // "today"/"tomorrow".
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
        // The stored font size is in dp and is converted to pixels here.
        progressbarSettings.setFontSize(Utility.dpToPx(context, progressbarSettings.fontSizeUnscaled().intValue()));
        progressbarEnable = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarEnable, "false"));
        progressbarUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ProgressBarUseCalendarColor, "false"));
        //Transparent text settings with the progress bar's font size
        transparentText = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
        transparentText.setFontSize(progressbarSettings.fontSize());
        transparentText.setFontColor(Color.TRANSPARENT);

        showNotificationsInMinutes = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.ShowNotifications, "-1"));

        // True from Build.VERSION_CODES.R upward. On those versions the padding flag below is
        // always false.
        isAndroid31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        widgetNotificationNoLeftRightPadding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(!Utility.isXiaomi())));
        if (isAndroid31) {
            widgetNotificationNoLeftRightPadding = false;
        }
        persistentNotification = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.PersistentNotification, "false"));
        // Day formats depend on the mode. Single-line days use the inline format, the big day
        // style uses its own pair, and any other mode uses one format for both current and other
        // months.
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
        // The width is 75 dp in pixels times scaling times the width factor, truncated to int. For
        // example, at 2 px per dp, scaling 1.0 and a factor of 1.2 give 150 × 1.2 = 180.
        day_info_absolute_width = (int) (scaling * Utility.dpToPx(context, 75) * Double.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.CalendarDayInformationWidthScaling, "1.0")));

        agendaDayUseBigDayShowMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayShowMonth, "false"));
        // The big day number settings apply only outside the inline and simple modes. They
        // override the alignment, padding, range and today/tomorrow values set earlier.
        if (isAgendaDayUseBigDayNumberStyle() && !isInlineAgendaDisplayMode() && !isSimpleDisplayMode()) {
            agendaDayUseBigDayNumberBackgroundShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundShow, "false"));
            agendaDayUseBigDayNumberBackgroundRoundShape = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayBackgroundRoundShape, "true"));
            agendaDayUseBigDayNumberWidth = Math.round(scaling * Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AgendaDayUseBigDayWidth, "29")));
            // The scaled width in dp is converted to pixels and halved. For example, the default
            // 29 at scaling 1.0 and 2 px per dp gives 58 / 2 = 29 px.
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
        monthCalendarShowIndicators = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowEventIndicators, Constants.MONTH_CALENDAR_EVENT_INDICATORS));
        monthCalendarShowIndicatorsOfPastEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarKeepIndicatorsOfCompletedEvents, Constants.MONTH_CALENDAR_KEEP_PAST_EVENT_INDICATORS));
        monthCalendarGroupEventIndicators = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGroupEventIndicators, "true"));
        monthCalendarShowIndicatorsOfNeighborMonth = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowIndicatorsOfNeighborMonth, Constants.MONTH_CALENDAR_SHOW_INDICATORS_OF_NEIGHBOR_MONTH));
        hideNavigationIcons = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.HideNavigationIcons, String.valueOf(Constants.HIDE_NAVIGATION_BUTTONS)));
        // The invisible navigation button needs a non-notification widget with visible navigation
        // icons.
        isInvisibleNavigationButton = !isNotificationWidget() && !hideNavigationIcons && Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.NavigationInvisibleNavigationButton, "false"));
        // Any month or day selection is cleared on every load.
        monthCalendarSelectedMonth = null;
        monthCalendarSelectedDay = null;
        monthCalendarPreviousSelectedDay = null;
        todayDay = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);

        // Month calendar values load only when the calendar is visible. Otherwise the day styles
        // and captions are null, and the current week color falls back to gray.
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
            // The row height is a dp value times scaling, converted to pixels.
            calendarRowHeight = Utility.convertDiptoPix(context, scaling * Float.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT)));
            weekNumbers = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            weekdaysCaption = SettingsManager.getInstance().loadSetting(allWidgetSettings, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            colorOfCurrentWeek = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT)));
            monthCalendarTodayDateHighlightColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarTodaysDateHighlightColor, String.valueOf(Constants.ACCENT_COLOR)));
            monthClassicEventIndicatorColorAlpha = Utility.getAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))));
            monthClassicEventIndicatorColorSolid = Utility.removeAlpha(Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR))));
            monthCalendarShowWeekNumbers = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString()));
            monthCalendarGridColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR)));
            monthCalendarGridShow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString()));
            monthCalendarGridType = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarGridType, "full");
            monthCalendarRoundShapeForToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString()));
            // The round shape for today exists only in the Modern calendar type.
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
        // Week navigation is off while the month calendar is shown or in simple mode.
        isWeekNavigation = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.NavigationEnableWeekNavigation, "false")) && !isMonthCalendarShow() && !isSimpleDisplayMode();

        timelineEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineEnabled, Constants.TIMELINE_ENABLED));
        // The notification widget never shows the timeline.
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

            // Defaults are applied first so that the timeline scaling multiplies the resolved
            // scale.
            LayoutDefaultValues.timeline(timeline);
            LayoutDefaultValues.timelineEvent(timelineEvent);

            timeline.setScale(timeline.scale() * timelineScaling);
            timelineEvent.setScale(timelineEvent.scale() * timelineScaling);
            timelineCurrentTimeIndicatorColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.TimelineCurrentTimeIndicatorColor, String.valueOf(Constants.TIMELINE_CURRENT_TIME_INDICATOR_COLOR)));
        }

        eventPositionEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionEnabled, Constants.EVENT_POSITION_ENABLED));
        eventPositionColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionColor, String.valueOf(Constants.EVENT_POSITION_COLOR)));
        eventPositionHideOnRunningEvents = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventPositionHideOnRunningEvents, "false"));
        // The alpha is taken before removeAlpha overwrites the color with its solid part.
        eventPositionColorAlpha = Utility.getAlpha(eventPositionColor);
        eventPositionColor = Utility.removeAlpha(eventPositionColor);

        // Left text padding is 0 unless list item backgrounds are on.
        textPaddingLeft = 0;
        if (listitemBackgroundEnabled) {
            boolean isAgendaDay = showInvisibleListitem && listitemBackgroundEventOnly;
            if (isSimpleLayout()) {
                if (listitemBackgroundEnabled) {
                    // Half the border radius is added using integer division. For example, a
                    // radius of 12 gives 4 + 6 = 10 dp, and a radius of 5 gives 4 + 2 = 6 dp.
                    textPaddingLeft = Utility.dpToPx(context, 4 + listitemBorderRadius / 2);
                } else {
                    textPaddingLeft = Utility.dpToPx(context, 4);
                }
            } else if (isInlineAgendaDisplayMode() || isInlineAgendaSingleLineDisplayMode() || isAgendaDay) {
                // Inline modes start from 2 dp and event-only agenda items from 7 dp.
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

        // Title transformers are created only when enabled. Otherwise transformers is not set
        // here.
        if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventTransformerEnable, "false"))) {
            String replaceTransformer = SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.EventTransformerTitleReplace, "");
            transformers = ReplaceTransformer.createReplaceTransformer(replaceTransformer);
        }

        if (isMonthCalendarVisible()) {
            //Rounded calendar days default to on only with rounded list item backgrounds and no visible grid
            Boolean monthCalendarRoundedCalendarDaysDefault = isListitemBackgroundEnabled() && !isMonthCalendarRoundShapeForToday() && getListitemBorderRadius() > 0 && (!isMonthCalendarGridShow() || Utility.isTransparent(getMonthCalendarGridColor()));
            // This must follow the month calendar and list item values above, which the default
            // depends on.
            monthCalendarRoundedCalendarDays = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.MonthCalendarRoundedCalendarDays, monthCalendarRoundedCalendarDaysDefault.toString()));
        }


        // Padding is computed last, after every value it may depend on has been loaded.
        initPadding();
        // This runs after all settings are loaded, so nothing later in this method reloads what it
        // changes.
        disableProSettings();
    }

}
