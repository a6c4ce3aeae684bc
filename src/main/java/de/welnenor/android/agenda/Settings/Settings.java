/*
 * Lists setting keys as enum constants, each holding a fixed lowercase key string set by the
 * constructor. getIdentifier joins the enum's canonical class name, an underscore and that key
 * into a qualified identifier for the SimpleSettingIdentifier interface. toString returns the same
 * qualified string, while getName exposes the bare key. Both methods use the key string, never the
 * constant name, so a constant can be renamed without changing its identifier, but editing a key
 * changes it.
 */
package de.welnenor.android.agenda.Settings;

import de.welnenor.android.agenda.Layout.SimpleSettingIdentifier;

public enum Settings implements SimpleSettingIdentifier {
    /**
     * An ordinary constant whose key is the string "null"; its identifier is the class name
     * followed by "_null", and it is not a Java null reference.
     */
    Null("null"),

    // SETTINGS
    SourceCalendars("source_calendars"),
    MaxNumberOfEvents("max_number_of_events"),
    /**
     * The key "timeframe_in_days" shares no words with the constant name, and only the key reaches
     * getName and getIdentifier.
     */
    RelevantTimeFrameInDays("timeframe_in_days"),
    RoundCorners("round_corners"),
    BackgroundBorderRadius("background_border_radius"),


    /**
     * The blank lines group constants only visually; declaration order fixes ordinal() and the
     * order of values(), so inserting a constant shifts the ordinals of every later one.
     */
    UseBadgesForSoonUpcoming("use_badges_soon_upcoming"),
    UseBadges("use_badges"),
    BadgeBordered("badge_bordered"),
    BadgeBorderedForSoonUpcoming("badge_bordered_soon_upcoming"),
    RoundBadges("round_badges"),
    BadgesBorderRadius("badges_border_radius"),
    UseBadgesColorFromCalendar("use_calendar_color_for_badge"),

    HidePreferenceIcon("hide_preference_icon"),
    HideAddEventIcon("hide_add_event_icon"),
    /**
     * The identifier is built from the key alone, so this constant's identifier ends in
     * "_hide_event_location" whatever the constant is called.
     */
    ShowEventLocation("hide_event_location"),
    Gradient("gradient"),

    ShowNotifications("show_notifications"),
    PersistentNotification("persistent_notifications"),
    ShowCalendarColor("show_calendar_color"),

    BackgroundResourceId("background_resource"),
    Scaling("scaling"),
    ShowWeeks("show_weeks"),

    HeaderType("header_type"),
    HeaderSize("header_size"),
    HeaderBold("header_bold"),

    CalendarDayInformationWidthScaling("calendar_days_info_width_scaling"),

    ShowCompletedEvents("show_completed_event"),
    ShowAllDayEvents("show_all_day_event"),
    ShowAllDayEventsNotAfter("show_all_day_event_not_after"),
    /**
     * Each constant maps to exactly one key string, so this related value needs its own constant
     * apart from ShowAllDayEventsNotAfter.
     */
    ShowAllDayEventsNotAfterTimeInMillis("show_all_day_event_not_after_time_in_millis"),

    /**
     * The key "rating_first_open_date" differs from the constant name; getName returns this key,
     * not "RateAppLastOpenedDate".
     */
    RateAppLastOpenedDate("rating_first_open_date"),
    RateAppStatus("rating_status"),
    RateAppTimeWhenRateClicked("rating_time_when_rate_clicked"),

    /**
     * The "_2" suffix is part of the key and appears verbatim at the end of the identifier.
     */
    UseWidgetAsNotification("use_widget_as_notification_2"),
    WidgetNotificationUseLeftRightPadding("widget_notification_use_left_right_padding"),
    WidgetNotificationPriority("widget_notification_priority"),
    WidgetNotificationOnlyOnLockscreen("widget_notification_lockscreen_only"),
    WidgetNotificationTransparentIcon("widget_notification_transparent_icon"),

    AllowMultilineTitle("allow_multiline_title"),
    AllowMultilineDetails("allow_multiline_details"),

    ProgressBarEnable("progressbar_enable"),
    ProgressBarUseCalendarColor("progressbar_use_calendar_color"),
    ChangelogDisplayedForVersion("changelog_displayed_for_version"),
    FirstDayOfWeek("first_day_of_week"),
    MonthCalendarCaptionsUppercase("month_calendar_weekdays_caption_uppercase"),
    MonthCalendarShowMonthCalendar("month_calendar_show"),
    MonthCalendarCurrentWeekColor("month_calendar_current_week_color"),
    MonthCalendarShowWeekNumbers("month_calendar_day_show_week_numbers"),

    MonthCalendarRowHeight("month_calendar_row_height"),

    MonthCalendarShowGrid("month_calendar_show_grid"),
    MonthCalendarGridRoundBorders("month_calendar_round_borders"),
    MonthCalendarGridColor("month_calendar_grid_color"),
    MonthCalendarDaysOfWeekend("month_calendar_days_of_weekend"),

    TimeForNextUpdate("widget_time_for_next_update"),
    TitleUseCalendarColorGeneral("title_use_calendar_color_general"),
    TitleUseCalendarColorNow("title_use_calendar_color_now"),
    TitleUseCalendarColorToday("title_use_calendar_color_today"),
    TitleUseCalendarColorTomorrow("title_use_calendar_color_tomorrow"),
    TitleUseCalendarColorCompleted("title_use_calendar_color_completed"),
    HideNoEventsHint("hide_no_events_hint"),

    FreeVersionExpirationReferenceDate("free_version_expiration_reference_date"),
    HideMultiDayEventCounter("hide_multi_day_event_count"),
    HideInvisibleSettingsArea("hide_invisible_settings_area"),
    SplitMultiDayEvents("split_multi_day_events"),

    OnboardingCompleted("onboarding_completed"),
    DisableScrolling("disable_scrolling"),
    ColorOfIcons("color_of_icons"),
    ShowTodayTomorrowInsteadOfDate("show_today_tomorrow_instead_of_date"),
    /**
     * Only the key "notification_items_before_big_layout" goes into getName and getIdentifier; the
     * longer constant name does not.
     */
    AmountOfItemsInNotificationWidgetBeforeBigLayout("notification_items_before_big_layout"),

    ShowDeclinedEvents("show_declined_event"),

    ShowAttendeeStatus("show_attendee_status"),
    ShowAgendaDaysWithoutEvents("show_empty_agenda_days"),
    ShowInlineAgendaDaysSeparator("show_inline_agenda_days_separator"),
    WeekInformationBackgroundColor("week_information_background_color"),
    ShowWeeksEvents("show_week_events"),

    AgendaDayTodayDateColor("date_info_for_day_mode_color_today"),

    WidgetBorderColor("widget_border_color"),

    MonthCalendarType("month_calendar_type"),
    MonthCalendarClassicEventIndicatorColor("month_calendar_classic_event_indicator_color"),
    MonthCalendarRoundShapeForSelectedDayBackground("month_calendar_round_shape_for_selected_day_background"),
    MonthCalendarKeepIndicatorsOfCompletedEvents("month_calendar_keep_indicators_of_completed_events"),
    MonthCalendarShowIndicatorsOfNeighborMonth("month_calendar_show_indicators_of_neighbor_month"),

    /**
     * The enum stores only the key string, so the "_in_millis" suffix is merely part of the name;
     * the type and unit of the stored value are up to whoever reads the setting.
     */
    GeneralFirstOpenDate("general_app_first_open_datetime_in_millis"),
    GeneralLastPromotionPopupDate("general_last_promotion_popup_datetime_in_millis"),
    HideRemainingTimeCountOnCurrentEvents("hide_remaining_time_count_on_currently_happening_events"),
    HideTimeCountForSoonHappeningEvents("hide_time_count_for_soon_happening_events"),
    IncreaseSpaceBetweenDifferentAgendaDays("increase_space_between_different_days"),
    AgendaDayRepeatAgendaDate("date_info_repeat_agenda_date"),
    AgendaDayShowRangeOfEvent("date_info_show_range_of_event"),
    AgendaDayIncreasePadding("date_info_increase_padding"),
    AgendaDayAlignLeft("date_info_align_to_left"),
    AgendaDayBackgroundEnabled("date_info_for_day_mode_background_enable"),
    AgendaDayBackgroundHeight("date_info_for_day_mode_background_height"),

    ListItemBackgroundEnabled("listitem_background_enabled"),
    ListItemDivide("listitem_divide_listitems"),
    ListItemIncreaseSpaceBetweenListitems("listitem_increase_space_between_listitems"),
    ListItemEventOnly("listitem_background_event_only"),
    ListItemBackgroundColor("listitem_background_color"),
    ListItemBackgroundColorAgendaDay("listitem_background_color_agenda_day"),
    ListItemBackgroundColorToday("listitem_today_background_color"),
    /**
     * Constant names mix "Listitem" and "ListItem"; Enum.valueOf matches names exactly, so the
     * spelling as written is required.
     */
    ListitemBackgroundTodayUseSourceCalendarColor("listitem_background_today_source_calendar_color"),
    ListItemBackgroundColorCurrentUseTodaySettings("listitem_current_background_use_today_settings"),
    ListItemBackgroundColorCurrent("listitem_current_background_color"),

    ListitemBackgroundCurrentUseSourceCalendarColor("listitem_background_current_source_calendar_color"),
    ListitemHideWidgetBackround("listitem_hide_widget_background"),
    ListitemHeight("listitem_height"),
    ListitemBorderRadius("listitem_border_radius"),

    ListitemBackgroundUseSourceCalendarColor("listitem_background_source_calendar_color"),

    ShowDayCount("show_day_count"),
    AgendaDaysUppercase("date_info_date_uppercase"),
    TimeShowLeadingZero("time_show_leading_zero"),

    TimeShowOnTop("time_show_on_top"),
    TimelineEnabled("timeline_enabled"),
    TimelineScaling("timeline_scaling"),
    TimelineCurrentTimeIndicatorColor("timeline_current_time_indicator_color"),
    EventPositionEnabled("event_position_enabled"),
    EventPositionColor("event_position_color"),
    HideNavigationIcons("hide_navigation_icons"),
    SingleLineModeShowEndDate("single_line_mode_show_end_date"),

    ContactEventsEnabled("contact_events_enabled"),
    ContactEventsProfilePictures("contact_events_profile_picture"),
    ContactEventsSourceColor("contact_events_source_color"),

    AbbreviateMonth("header_abbreviate_month"),
    AbbreviateWeekday("header_abbreviate_weekday"),
    DismissIntroductionText("dismiss_introduction_text"),

    TasksEnabled("tasks_enabled"),
    TasksAccounts("tasks_accounts"),
    TasksLists("tasks_lists"),
    TasksSyncInterval("tasks_sync_interval"),
    TasksSourceColor("tasks_source_color"),

    /**
     * The trailing comma lets another constant be added below without touching this line.
     */
    AddEventAction("add_event_action"),
    /**
     * This lone semicolon closes the constant list; it is required because fields and methods
     * follow.
     */
    ;

    /**
     * The bare key, fixed per constant; getIdentifier and getName both read it.
     */
    private final String settingName;

    /**
     * Enum constructors are implicitly private and run once per constant when the class is
     * initialized.
     */
    Settings(String type) {
        settingName = type;
    }

    /**
     * For example, MaxNumberOfEvents gives
     * "de.welnenor.android.agenda.Settings.Settings_max_number_of_events". Renaming or moving the enum
     * therefore changes every identifier. No constant may have its own body: it would become an
     * anonymous subclass whose getCanonicalName() is null, which would yield "null_" plus the key.
     */
    @Override
    public String getIdentifier() {
        // prefix the setting name with the enum's canonical class name
        return this.getClass().getCanonicalName() + "_" + settingName;
    }

    /**
     * Returns the key without prefix, e.g. "round_corners" for RoundCorners, whereas Enum.name()
     * would give "RoundCorners".
     */
    public String getName() {
        return settingName;
    }

    /**
     * String concatenation and logging therefore show the qualified identifier, but Enum.valueOf
     * still needs the constant name, never this string.
     */
    @Override
    public String toString() {
        return getIdentifier();
    }
}
