/*
 * Gives each setting a fixed stored name and turns it into a full preference key by putting one
 * shared prefix before that name. getIdentifier builds the key, toString returns the same key, and
 * getName returns the bare name. No constant holds any state besides its name. The keys built here
 * depend only on the strings, not on the constant names or their order, while valueOf still
 * expects a constant name such as "Scaling", not a stored string.
 */
package de.welnenor.android.calendar.core.settings;

import de.welnenor.android.calendar.core.settings.identifier.SimpleSettingIdentifier;

/**
 * Each string is the stored preference name, and getIdentifier builds the full key from it.
 * Changing a string detaches the values already saved under the old key, whatever the constant is
 * called. Two constants with the same string would read and write the same value.
 */
public enum Settings implements SimpleSettingIdentifier {
    /**
     * Resolves like every other constant, to a key ending in "Settings_null".
     */
    Null("null"),
    /**
     * Traced through getIdentifier, this gives
     * "de.welnenor.android.calendar.Settings.Settings_source_calendars", which is the prefix
     * followed by the string exactly as written.
     */
    SourceCalendars("source_calendars"),
    MaxNumberOfEvents("max_number_of_events"),
    /**
     * The stored name is "timeframe_in_days", not a form of the constant name, so the key ends in
     * "Settings_timeframe_in_days".
     */
    RelevantTimeFrameInDays("timeframe_in_days"),
    RoundCorners("round_corners"),
    BackgroundBorderRadius("background_border_radius"),
    /**
     * Its stored name starts with the whole stored name of UseBadges below, yet the full keys
     * still differ, so the two settings keep separate values.
     */
    UseBadgesForSoonUpcoming("use_badges_soon_upcoming"),
    UseBadges("use_badges"),
    BadgeBordered("badge_bordered"),
    /**
     * The "_soon_upcoming" suffix is what keeps this key apart from BadgeBordered; without it both
     * constants would share one stored value.
     */
    BadgeBorderedForSoonUpcoming("badge_bordered_soon_upcoming"),
    RoundBadges("round_badges"),
    BadgesBorderRadius("badges_border_radius"),
    UseBadgesColorFromCalendar("use_calendar_color_for_badge"),
    HidePreferenceIcon("hide_preference_icon"),
    HideAddEventIcon("hide_add_event_icon"),
    /**
     * The stored name is what links this setting to saved values, so it stays as written even
     * where it reads differently from the constant name.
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
    HeaderUppercase("header_uppercase"),
    CalendarDayInformationWidthScaling("calendar_days_info_width_scaling"),
    /**
     * Stored under the singular "show_completed_event"; the duration setting below extends that
     * name with "_duration" and keeps its own key.
     */
    ShowCompletedEvents("show_completed_event"),
    ShowCompletedEventsDuration("show_completed_event_duration"),
    ShowAllDayEvents("show_all_day_event"),
    ShowAllDayEventsNotAfter("show_all_day_event_not_after"),
    /**
     * Extends the stored name of ShowAllDayEventsNotAfter with "_time_in_millis", which gives it a
     * key separate from that setting.
     */
    ShowAllDayEventsNotAfterTimeInMillis("show_all_day_event_not_after_time_in_millis"),
    /**
     * The three RateApp constants use stored names starting with "rating_", and this one is stored
     * as "rating_first_open_date", which reads differently from its constant name.
     */
    RateAppLastOpenedDate("rating_first_open_date"),
    RateAppStatus("rating_status"),
    RateAppTimeWhenRateClicked("rating_time_when_rate_clicked"),
    /**
     * The "_2" suffix is part of the stored key, and saved values are looked up by it exactly.
     */
    UseWidgetAsNotification("use_widget_as_notification_2"),
    WidgetNotificationUseLeftRightPadding("widget_notification_use_left_right_padding"),
    WidgetNotificationPriority("widget_notification_priority"),
    /**
     * The stored name puts "lockscreen_only" at the end, in a different word order from the
     * constant name; only the string counts for the key.
     */
    WidgetNotificationOnlyOnLockscreen("widget_notification_lockscreen_only"),
    WidgetNotificationTransparentIcon("widget_notification_transparent_icon"),
    AllowMultilineTitle("allow_multiline_title"),
    AllowMultilineDetails("allow_multiline_details"),
    ProgressBarEnable("progressbar_enable"),
    ProgressBarUseCalendarColor("progressbar_use_calendar_color"),
    ChangelogDisplayedForVersion("changelog_displayed_for_version"),
    FirstDayOfWeek("first_day_of_week"),
    /**
     * Stored as "month_calendar_weekdays_caption_uppercase", a name with more words than the
     * constant name.
     */
    MonthCalendarCaptionsUppercase("month_calendar_weekdays_caption_uppercase"),
    /**
     * Its stored name "month_calendar_show" is the start of several other month calendar names,
     * such as "month_calendar_show_grid", but each full key stays distinct.
     */
    MonthCalendarShowMonthCalendar("month_calendar_show"),
    MonthCalendarCurrentWeekColor("month_calendar_current_week_color"),
    MonthCalendarShowWeekNumbers("month_calendar_day_show_week_numbers"),
    MonthCalendarRowHeight("month_calendar_row_height"),
    MonthCalendarShowGrid("month_calendar_show_grid"),
    MonthCalendarGridType("month_calendar_grid_type"),
    /**
     * Stored without "grid" in its name, as "month_calendar_round_borders".
     */
    MonthCalendarGridRoundBorders("month_calendar_round_borders"),
    MonthCalendarGridColor("month_calendar_grid_color"),
    MonthCalendarDaysOfWeekend("month_calendar_days_of_weekend"),
    MonthCalendarTodaysDateHighlightColor("month_calendar_todays_date_highlight_color"),
    /**
     * The key for this setting ends in "Settings_widget_time_for_next_update".
     */
    TimeForNextUpdate("widget_time_for_next_update"),
    TitleUseCalendarColorGeneral("title_use_calendar_color_general"),
    TitleUseCalendarColorNow("title_use_calendar_color_now"),
    TitleUseCalendarColorToday("title_use_calendar_color_today"),
    TitleUseCalendarColorTomorrow("title_use_calendar_color_tomorrow"),
    TitleUseCalendarColorCompleted("title_use_calendar_color_completed"),
    HideNoEventsHint("hide_no_events_hint"),
    FreeVersionExpirationReferenceDate("free_version_expiration_reference_date"),
    /**
     * Stored as "hide_multi_day_event_count".
     */
    HideMultiDayEventCounter("hide_multi_day_event_count"),
    HideInvisibleSettingsArea("hide_invisible_settings_area"),
    SplitMultiDayEvents("split_multi_day_events"),
    OnboardingCompleted("onboarding_completed"),
    DisableScrolling("disable_scrolling"),
    ColorOfIcons("color_of_icons"),
    ShowTodayTomorrowInsteadOfDate("show_today_tomorrow_instead_of_date"),
    /**
     * Stored as "notification_items_before_big_layout", which is shorter than the constant name.
     */
    AmountOfItemsInNotificationWidgetBeforeBigLayout("notification_items_before_big_layout"),
    ShowDeclinedEvents("show_declined_event"),
    ShowAttendeeStatus("show_attendee_status"),
    ShowEventDescription("show_event_description"),
	/**
	 * Stored as "show_empty_agenda_days", worded differently from the constant name.
	 */
	ShowAgendaDaysWithoutEvents("show_empty_agenda_days"),
	ShowInlineAgendaDaysSeparator("show_inline_agenda_days_separator"),
	WeekInformationBackgroundColor("week_information_background_color"),
	ShowWeeksEvents("show_week_events"),
	/**
	 * Like the AgendaDay constants further down, its stored name starts with "date_info" rather
	 * than "agenda".
	 */
	AgendaDayTodayDateColor("date_info_for_day_mode_color_today"),
	WidgetBorderColor("widget_border_color"),
	/**
	 * This constant shares its simple name with the MonthCalendarType enum. Inside this enum, Java
	 * reads that name as the constant first, so the enum type needs its package-qualified name
	 * here.
	 */
	MonthCalendarType("month_calendar_type"),
	MonthCalendarClassicEventIndicatorColor("month_calendar_classic_event_indicator_color"),
	MonthCalendarRoundShapeForSelectedDayBackground("month_calendar_round_shape_for_selected_day_background"),
	MonthCalendarKeepIndicatorsOfCompletedEvents("month_calendar_keep_indicators_of_completed_events"),
	MonthCalendarShowIndicatorsOfNeighborMonth("month_calendar_show_indicators_of_neighbor_month"),
    MonthCalendarGroupEventIndicators("month_calendar_group_event_indicators"),
    MonthCalendarShowEventIndicators("month_calendar_show_indicators"),
    MonthCalendarRoundedCalendarDays("month_calendar_rounded_calendar_days"),
    MonthCalendarHighlightEnabled("month_calendar_highlight_enabled"),
    MonthCalendarHighlightTransparency("month_calendar_highlight_transparency"),
    MonthCalendarHighlightShowContacts("month_calendar_highlight_show_contacts"),
    MonthCalendarHighlightShowTasks("month_calendar_highlight_show_tasks"),
    MonthCalendarHighlightSourceCalendars("month_calendar_highlight_source_calendars"),
    /**
     * The three General constants store names that end in "_datetime_in_millis".
     */
    GeneralFirstOpenDate("general_app_first_open_datetime_in_millis"),
    GeneralLastPromotionPopupDate("general_last_promotion_popup_datetime_in_millis"),
    GeneralLastAdShown("general_last_ad_shown_datetime_in_millis"),
    HideRemainingTimeCountOnCurrentEvents("hide_remaining_time_count_on_currently_happening_events"),
    HideTimeCountForSoonHappeningEvents("hide_time_count_for_soon_happening_events"),
	/**
	 * The next constant reuses this stored name with "_space" added, so the two keys are distinct.
	 */
	IncreaseSpaceBetweenDifferentAgendaDays("increase_space_between_different_days"),
	IncreaseSpaceBetweenDifferentAgendaDaysSpace("increase_space_between_different_days_space"),
	AgendaDayRepeatAgendaDate("date_info_repeat_agenda_date"),
	AgendaDayShowRangeOfEvent("date_info_show_range_of_event"),
	AgendaDayIncreasePadding("date_info_increase_padding"),
	AgendaDayAlignLeft("date_info_align_to_left"),
    AgendaDayBackgroundEnabled("date_info_for_day_mode_background_enable"),
	AgendaDayBackgroundHeight("date_info_for_day_mode_background_height"),
    AgendaDayUseBigDayStyle("date_info_for_day_mode_big_day_style"),
    AgendaDayUseBigDayBackgroundShow("date_info_for_day_mode_big_day_background"),
    AgendaDayUseBigDayBackgroundRoundShape("date_info_for_day_mode_big_day_background_round_shape"),
    AgendaDayUseBigDayBackgroundColor("date_info_for_day_mode_big_day_background_color"),
    AgendaDayUseBigDayWidth("date_info_for_day_mode_big_day_width"),
    AgendaDayUseBigDayTextColor("date_info_for_day_mode_big_day_text_color"),
    AgendaDayUseBigDayTextSize("date_info_for_day_mode_big_day_text_size"),
    AgendaDayUseBigDayShowMonth("date_info_for_day_mode_big_day_show_month"),
	ListItemBackgroundEnabled("listitem_background_enabled"),
	ListItemDivide("listitem_divide_listitems"),
	ListItemIncreaseSpaceBetweenListitems("listitem_increase_space_between_listitems"),
	/**
	 * Stored as "listitem_background_event_only", which includes "background" although the
	 * constant name does not.
	 */
	ListItemEventOnly("listitem_background_event_only"),
	ListItemBackgroundColor("listitem_background_color"),
	ListItemBackgroundColorAgendaDay("listitem_background_color_agenda_day"),
	/**
	 * Stored with "today" before "background", as "listitem_today_background_color".
	 */
	ListItemBackgroundColorToday("listitem_today_background_color"),
	ListitemBackgroundTodayUseSourceCalendarColor("listitem_background_today_source_calendar_color"),
	ListItemBackgroundColorCurrentUseTodaySettings("listitem_current_background_use_today_settings"),
	ListItemBackgroundColorCurrent("listitem_current_background_color"),
	ListitemBackgroundCurrentUseSourceCalendarColor("listitem_background_current_source_calendar_color"),
	ListitemHideWidgetBackround("listitem_hide_widget_background"),
	ListitemHeight("listitem_height"),
	ListitemBorderRadius("listitem_border_radius"),
	ListitemBackgroundUseSourceCalendarColor("listitem_background_source_calendar_color"),
	ListItemBorderColor("listitem_border_color"),
	ListItemBorderColorUseSourceCalendarColor("listitem_border_color_source_calendar_color"),
	ShowDayCount("show_day_count"),
	/**
	 * Stored under a "date_info" name, "date_info_date_uppercase", like the AgendaDay constants.
	 */
	AgendaDaysUppercase("date_info_date_uppercase"),
	InlineAgendaCaptionShortDay("inline_agenda_short_day"),
	InlineAgendaCaptionShortMonth("inline_agenda_short_month"),
	InlineAgendaCaptionShowMonth("inline_agenda_show_month"),
	TimeShowLeadingZero("time_show_leading_zero"),
	TimeShowOnTop("time_show_on_top"),
	TimelineEnabled("timeline_enabled"),
	TimelineOnlyInNavigation("timeline_only_in_navigation"),
	TimelineHideIfNotEvents("timeline_hide_if_not_events"),
	TimelineScaling("timeline_scaling"),
	TimelineCurrentTimeIndicatorColor("timeline_current_time_indicator_color"),
	/**
	 * Stored as "timeline_navigation_start_time_in_millis".
	 */
	TimelineNavigationStartTime("timeline_navigation_start_time_in_millis"),
	EventPositionEnabled("event_position_enabled"),
	EventPositionColor("event_position_color"),
    EventPositionHideOnRunningEvents("event_position_hide_on_running_events"),
    HideNavigationIcons("hide_navigation_icons"),
    NavigationEnableWeekNavigation("navigation_enable_week_navigation"),
    NavigationEnableMonthNavigation("navigation_enable_month_navigation"),
    NavigationInvisibleNavigationButton("navigation_invisible_navigation_button"),
	SingleLineModeShowEndDate("single_line_mode_show_end_date"),
    ContactEventsEnabled("contact_events_enabled"),
    ContactEventsProfilePictures("contact_events_profile_picture"),
    ContactEventsSourceColor("contact_events_source_color"),
    /**
     * This constant and AbbreviateWeekday use stored names starting with "header_", as the Header
     * constants do.
     */
    AbbreviateMonth("header_abbreviate_month"),
    AbbreviateWeekday("header_abbreviate_weekday"),
    DismissIntroductionText("dismiss_introduction_text"),
    TasksEnabled("tasks_enabled"),
    TasksSyncButtonShow("tasks_sync_button_show"),
    TasksAccounts("tasks_accounts"),
    TasksLists("tasks_lists"),
    TasksSyncInterval("tasks_sync_interval"),
    TasksLastSyncDate("tasks_last_sync_date"),
    TasksSourceColor("tasks_source_color"),
    TasksOpenOtherApp("tasks_open_other_app"),
    TasksOpenOtherAppAppPackage("tasks_open_other_app_package"),
    TasksOnlyWithDueDate("tasks_only_with_due_date"),
    /**
     * The Microsoft constants add "_microsoft" to the stored names of the matching constants
     * above, so each keeps a value separate from its base setting.
     */
    TasksEnabledMicrosoft("tasks_enabled_microsoft"),
    TasksAccountsMicrosoft("tasks_accounts_microsoft"),
    TasksListsMicrosoft("tasks_lists_microsoft"),
    TasksOpenOtherAppMicrosoft("tasks_open_other_app_microsoft"),
    TasksOpenOtherAppAppPackageMicrosoft("tasks_open_other_app_package_microsoft"),
    /**
     * The YCW constants add "_ycw" to the stored names in the same way, and the offline one adds
     * "_ycw_offline".
     */
    TasksEnabledYCW("tasks_enabled_ycw"),
    TasksListsYCW("tasks_lists_ycw"),
    TasksEnabledYCWOffline("tasks_enabled_ycw_offline"),
    AddEventAction("add_event_action"),
    HideAllDayText("hide_all_day_text"),
    EventFilterContains("event_filter_contains"),
    EventFilterExactMatch("event_filter_exact_match"),
    EventFilterEnabled("event_filter_enabled"),
    /**
     * Stored as "event_filter_keep_in_monthcalendar", with no underscore inside "monthcalendar";
     * the key has to match that spelling exactly.
     */
    EventFilterKeepInMonthCalendar("event_filter_keep_in_monthcalendar"),
    EventFilterDisableWhileNavigating("event_filter_disable_while_navigating"),
    /**
     * Stored as "event_transformer_enabled", with "enabled", although the constant name ends in
     * "Enable".
     */
    EventTransformerEnable("event_transformer_enabled"),
    EventTransformerTitleReplace("event_transformer_title_replace"),
    ShowTimecountForToday("show_timecount_for_today"),
    RepeatingEventsShowOnlyNextOccurrence("repeating_events_show_only_next_occurrence"),
	AdaptToDarkMode("adapt_to_dark_mode"),
	DetectDuplicateEvents("detect_duplicate_events"),
    BlurredBackground("blurred_background"),
    BlurredBackgroundRadius("blurred_background_radius"),
    BlurredBackgroundBase64("blurred_background_base64"),
    DisableToastsForSyncAndRefresh("disable_toasts_for_sync_and_refresh"),
    /**
     * The semicolon ends the list of constants. New constants go above it, and each needs a stored
     * name that no other constant uses.
     */
    UseEnglishLocale("use_english_locale");

	/**
	 * Set once by the constructor and never changed afterwards; getIdentifier, getName and
	 * toString all read it.
	 */
	private final String settingName;

    /**
     * Enum constructors are private, so the constants listed above are the only instances.
     */
    Settings(final String settingName) {
        this.settingName = settingName;
    }

    /**
     * For example, Scaling gives "de.welnenor.android.calendar.Settings.Settings_scaling". The prefix
     * is part of every stored key, so changing it changes all of them at once.
     */
    @Override
    public String getIdentifier() {
        // The string is concatenated on every call, which gives equal but separate String objects,
        // so keys have to be compared with equals rather than ==.
        return "de.welnenor.android.calendar.Settings.Settings_" + settingName;
    }

    /**
     * Returns only the bare stored name, without the prefix that getIdentifier adds.
     */
    public String getName() {
        // For example, Scaling gives "scaling" and ShowEventLocation gives "hide_event_location".
        return settingName;
    }

    /**
     * Returns the full identifier, not the bare name, so string concatenation and String.valueOf
     * produce the complete key.
     */
    @Override
    public String toString() {
        // Enum.name() is final and still gives the constant name, such as "Scaling", so name(),
        // getName() and toString() return three different strings for one constant.
        return getIdentifier();
    }
}
