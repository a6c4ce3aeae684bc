/*
 * Defines the white theme with id simple, extending the base defaults with styles for titles,
 * details, badges, the base panel, week information, the today date panel and icon, and the month
 * calendar. Each block creates empty settings for one identifier, sets colors, sizes and flags,
 * and puts them into layoutSettings under the settings' own identifier, so deployAsTemplate later
 * saves them all under one new layout. Completed variants take identifiers built through
 * BuilderDefault with isCompleted set instead of the plain constants.
 */
package de.welnenor.android.calendar.themes;

import android.graphics.Color;

import de.welnenor.android.calendar.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.settings.identifier.UIElements;

public class DefaultWhiteTheme extends ThemeBase
{
    @Override
    public String getId()
    {
        // deployAsTemplate passes this id to QueryManager.createLayout, so changing it changes
        // what the deployed layout is created with.
        return "simple";
    }

    @Override
    public String getName()
    {
        return "White Theme";
    }

    @Override
    protected void setupLayoutSettings()
    {
        // Base defaults (the progress bar) go in first; any later put under the same key would
        // replace them.
        super.setupLayoutSettings();

        // Plain ARGB ints with full alpha; materialBlue serves as the now-badge background.
        int materialBlue = Color.rgb(91, 169, 255);
        int black = Color.rgb(0, 0, 0);

        //make title black by default
        SettingsManager.LayoutElementSettings layoutSettings_complete = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
        // Plain title style at size 13 with regular weight; completed titles get a separate entry
        // below.
        layoutSettings_complete.setFontColor(black);
        layoutSettings_complete.setFontSize(13);
        layoutSettings_complete.setBold(false);
        // Keyed by the settings' own identifier rather than the constant, so the map key and the
        // stored identifier always match.
        this.layoutSettings.put(layoutSettings_complete.getIdentifier(), layoutSettings_complete);

        //make completed title gray and struck through by default
        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings layoutSettings_completed = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
        // The key comes from the builder with the Title property and isCompleted(true) rather than
        // the plain constant; only strike-through and color are set on it.
        layoutSettings_completed.setStrikeThrough(true);
        // Same gray as BADGE_SOON, 185 on each channel.
        layoutSettings_completed.setFontColor(Color.rgb(185, 185, 185));
        this.layoutSettings.put(layoutSettings_completed.getIdentifier(), layoutSettings_completed);


        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings layoutSettings_dateInformationForDayView = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
        // Date information in day mode: small bold gray text at size 8.
        layoutSettings_dateInformationForDayView.setFontColor(Color.rgb(130, 130, 130));
        layoutSettings_dateInformationForDayView.setFontSize(8);
        layoutSettings_dateInformationForDayView.setBold(true);
        this.layoutSettings.put(layoutSettings_dateInformationForDayView.getIdentifier(), layoutSettings_dateInformationForDayView);

        /////////////////////////////////////////////////////////////////////
        //opaque white background
        SettingsManager.LayoutElementSettings baseLayoutElement = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
        // Alpha 255 with white channels gives the same int as Color.WHITE.
        baseLayoutElement.setBackgroundColor(Color.argb(255, 255, 255, 255));
        this.layoutSettings.put(baseLayoutElement.getIdentifier(), baseLayoutElement);

        //week information in a translucent black
        SettingsManager.LayoutElementSettings layoutElement_weekInformation = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
        // Alpha 88 of 255 gives roughly 35 percent opaque black.
        layoutElement_weekInformation.setFontColor(Color.argb(88, 0, 0, 0));
        layoutElement_weekInformation.setBold(true);
        layoutElement_weekInformation.setFontSize(11);
        this.layoutSettings.put(layoutElement_weekInformation.getIdentifier(), layoutElement_weekInformation);

        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings layoutElement_appointmentDetails_today = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
        // Despite the variable name, the key is the undecorated AppointmentDetails constant, not a
        // today variant.
        layoutElement_appointmentDetails_today.setFontSize(12);
        // Typeface is given as a font family name string.
        layoutElement_appointmentDetails_today.setTypeface("sans-serif-medium");
        layoutElement_appointmentDetails_today.setFontColor(Color.rgb(130, 130, 130));
        this.layoutSettings.put(layoutElement_appointmentDetails_today.getIdentifier(), layoutElement_appointmentDetails_today);


        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings layoutElement_appointmentDetails_completed = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        // Completed details keep size 12 but switch to the lighter gray used for completed titles.
        layoutElement_appointmentDetails_completed.setFontSize(12);
        layoutElement_appointmentDetails_completed.setFontColor(Color.rgb(185, 185, 185));
        this.layoutSettings.put(layoutElement_appointmentDetails_completed.getIdentifier(), layoutElement_appointmentDetails_completed);

        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings badge_today = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeToday).build());
        // Built through the builder with no state flags; white text on the BADGE_SOON gray.
        badge_today.setFontColor(Color.WHITE);
        badge_today.setBackgroundColor(BADGE_SOON);
        this.layoutSettings.put(badge_today.getIdentifier(), badge_today);

        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings badge_now = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeNow).build());
        // Now badge: white text on materialBlue, setting it apart from the gray today badge.
        badge_now.setFontColor(Color.WHITE);
        badge_now.setBackgroundColor(materialBlue);
        this.layoutSettings.put(badge_now.getIdentifier(), badge_now);

        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings paperOfIcon = SettingsManager.createEmptySettings(UIElements.TodayDatePaperOfIcon);
        // A color int of 0 is fully transparent, so both parts of the icon paper are invisible by
        // default.
        paperOfIcon.setFontColor(0); //the bottom of the icon paper
        paperOfIcon.setBackgroundColor(0); //the top of the icon paper
        this.layoutSettings.put(paperOfIcon.getIdentifier(), paperOfIcon);

        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings dateIcon = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
        dateIcon.setFontColor(Color.rgb(120, 120, 120)); //icon color
        this.layoutSettings.put(dateIcon.getIdentifier(), dateIcon);

        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings todayDateDateInIconSettings = SettingsManager.createEmptySettings(UIElements.TodayDateDateInIcon);
        todayDateDateInIconSettings.setFontColor(black);
        // Size 48, the largest size this theme sets.
        todayDateDateInIconSettings.setFontSize(48);
        this.layoutSettings.put(todayDateDateInIconSettings.getIdentifier(), todayDateDateInIconSettings);

        /////////////////////////////////////////////////////////////////////
        //white translucent panel
        SettingsManager.LayoutElementSettings todayDatePanelSetting = SettingsManager.createEmptySettings(UIElements.TodayDatePanel);
        // Alpha 55 of 255 is roughly 22 percent, so the panel only lightly tints what lies beneath
        // it.
        todayDatePanelSetting.setBackgroundColor(Color.argb(55, 255, 255, 255));
        this.layoutSettings.put(todayDatePanelSetting.getIdentifier(), todayDatePanelSetting);

        /////////////////////////////////////////////////////////////////////
        //weekday of today's date
        SettingsManager.LayoutElementSettings todayWeekdaySetting = SettingsManager.createEmptySettings(UIElements.TodayDateWeekday);
        todayWeekdaySetting.setFontSize(11);
        todayWeekdaySetting.setFontColor(Color.WHITE);
        // Inverted colors: white weekday text on a black background.
        todayWeekdaySetting.setBackgroundColor(black);
        this.layoutSettings.put(todayWeekdaySetting.getIdentifier(), todayWeekdaySetting);

        /////////////////////////////////////////////////////////////////////
        SettingsManager.LayoutElementSettings todayMonthOfYearSetting = SettingsManager.createEmptySettings(UIElements.TodayDateMonthOfYear);
        todayMonthOfYearSetting.setFontColor(black);
        todayMonthOfYearSetting.setFontSize(11);
        // Month of year: black text on light gray 200.
        todayMonthOfYearSetting.setBackgroundColor(Color.rgb(200, 200, 200));
        this.layoutSettings.put(todayMonthOfYearSetting.getIdentifier(), todayMonthOfYearSetting);


		///CALENDAR///

		//normal calendar day
		SettingsManager.LayoutElementSettings monthCalendarDaySettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
		// Month calendar day cells: Color.TRANSPARENT is 0, so the cell shows whatever lies under
		// it.
		monthCalendarDaySettings.setFontColor(black);
		monthCalendarDaySettings.setFontSize(11);
		monthCalendarDaySettings.setBackgroundColor(Color.TRANSPARENT);
		monthCalendarDaySettings.setTypeface("sans-serif-medium");

		this.layoutSettings.put(monthCalendarDaySettings.getIdentifier(), monthCalendarDaySettings);

		//calendar day of today
		SettingsManager.LayoutElementSettings monthCalendarDay_TodaySettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
		monthCalendarDay_TodaySettings.setFontColor(black);
		monthCalendarDay_TodaySettings.setFontSize(11);
		// Today is marked by an underline and a background of alpha 220, about 86 percent opaque
		// light gray.
		monthCalendarDay_TodaySettings.setUnderlined(true);
		monthCalendarDay_TodaySettings.setBackgroundColor(Color.argb(220, 220, 220, 220));
		this.layoutSettings.put(monthCalendarDay_TodaySettings.getIdentifier(), monthCalendarDay_TodaySettings);

		//calendar day which belongs to another month
		SettingsManager.LayoutElementSettings monthCaldendarOtherMonthDaySettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
		// Alpha 200 of 255, about 78 percent, fades days of neighbouring months against the normal
		// black days.
		monthCaldendarOtherMonthDaySettings.setFontColor(Color.argb(200, 180, 180, 180));
		monthCaldendarOtherMonthDaySettings.setFontSize(11);
		monthCaldendarOtherMonthDaySettings.setBackgroundColor(Color.TRANSPARENT);
		this.layoutSettings.put(monthCaldendarOtherMonthDaySettings.getIdentifier(), monthCaldendarOtherMonthDaySettings);

		//week numbers (20,21,22,23)
		SettingsManager.LayoutElementSettings monthCaldendarWeekNumbersSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
		monthCaldendarWeekNumbersSettings.setFontColor(Color.rgb(180, 180, 180));
		// Week numbers and the weekday captions below share gray 180 at size 9, smaller than the
		// day cells at 11.
		monthCaldendarWeekNumbersSettings.setFontSize(9);
		monthCaldendarWeekNumbersSettings.setBackgroundColor(Color.TRANSPARENT);
		this.layoutSettings.put(monthCaldendarWeekNumbersSettings.getIdentifier(), monthCaldendarWeekNumbersSettings);

		//weekday captions(Mo,Tu,We,..)
		SettingsManager.LayoutElementSettings monthCalendarCaptionsSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
		monthCalendarCaptionsSettings.setFontColor(Color.rgb(180, 180, 180));
		monthCalendarCaptionsSettings.setFontSize(9);
		// Captions use the same medium typeface as normal day cells.
		monthCalendarCaptionsSettings.setTypeface("sans-serif-medium");
		monthCalendarCaptionsSettings.setBackgroundColor(Color.TRANSPARENT);
		this.layoutSettings.put(monthCalendarCaptionsSettings.getIdentifier(), monthCalendarCaptionsSettings);
	}

	@Override
	protected void setupSimpleSettings() {
		super.setupSimpleSettings();
		// Runs after the base simple settings are filled, so this put replaces the base entry for
		// the same key, here with the same string 0.
		this.simpleSettings.put(Settings.MonthCalendarCurrentWeekColor, String.valueOf(0));
	}

}
