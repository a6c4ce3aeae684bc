/*
 * Defines a dark-on-transparent widget theme by filling the inherited layoutSettings and
 * simpleSettings maps from ThemeBase. setupLayoutSettings creates one LayoutElementSettings per
 * element, from titles and details through badges to month-calendar cells, and stores each under
 * its own identifier. setupSimpleSettings first applies the base defaults and then overrides a few
 * of them. Colours are packed ARGB ints, so a value of 0 means fully transparent.
 */
package de.welnenor.android.agenda.Themes;

import android.graphics.Color;

import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

/**
 * Theme whose id "transparent" and display name are fixed strings; every styling choice lives in
 * the two setup overrides.
 */
public class TransparentTheme extends ThemeBase {

    @Override
    public String getId() {
        return "transparent";
    }

    @Override
    public String getName() {
        return "Transparent Theme";
    }

    @Override
    protected void setupLayoutSettings() {
        // Three shared colours: a blue for the "now" badge, near-white (245,245,245) for titles
        // and mid-grey (158,158,158) for details and completed items.
        int mainColorAdditionalInformationColor = Color.rgb(0x5B, 0xA9, 0xFF);
        int titleColor = Color.rgb(245, 245, 245);
        int detailsColor = Color.rgb(158, 158, 158);

        // Each block follows the same pattern: start from empty settings for one element, set only
        // the properties that differ, then put it under that element's identifier. Unset
        // properties are left as createEmptySettings made them.
        SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
        title.setFontColor(titleColor);
        title.setFontSize(13);
        title.setBold(false);
        layoutSettings.put(title.getIdentifier(), title);

        // The builder marks the title as completed before the identifier is derived, so this entry
        // styles finished items: struck through and drawn in the details grey.
        SettingsManager.LayoutElementSettings completedTitle = SettingsManager.createEmptySettings(new BuilderDefault(null)
                .property(GeneralLayoutElements.Title).isCompleted(true).build());
        completedTitle.setStrikeThrough(true);
        completedTitle.setFontColor(detailsColor);
        layoutSettings.put(completedTitle.getIdentifier(), completedTitle);

        SettingsManager.LayoutElementSettings simpleLayoutIconText = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
        simpleLayoutIconText.setFontColor(SimpleLayout.BADGE_SOON);
        simpleLayoutIconText.setFontSize(12);
        simpleLayoutIconText.setBold(false);
        layoutSettings.put(simpleLayoutIconText.getIdentifier(), simpleLayoutIconText);

        SettingsManager.LayoutElementSettings basePanel = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
        // A background of 0 has alpha 0, which makes the whole widget panel fully transparent.
        basePanel.setBackgroundColor(0);
        layoutSettings.put(basePanel.getIdentifier(), basePanel);

        SettingsManager.LayoutElementSettings weekInformation = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
        // Font colour 0 is fully transparent and the size is only 4, so week information takes
        // almost no space and is not visible.
        weekInformation.setFontColor(0);
        weekInformation.setFontSize(4);
        layoutSettings.put(weekInformation.getIdentifier(), weekInformation);

        SettingsManager.LayoutElementSettings details = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
        details.setFontSize(11);
        details.setFontColor(detailsColor);
        layoutSettings.put(details.getIdentifier(), details);

        // The completed details use the same size and colour as the normal details, so completion
        // does not change how details look.
        SettingsManager.LayoutElementSettings detailsCompleted = SettingsManager.createEmptySettings(new BuilderDefault(null)
                .property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        detailsCompleted.setFontSize(11);
        detailsCompleted.setFontColor(detailsColor);
        layoutSettings.put(detailsCompleted.getIdentifier(), detailsCompleted);

        SettingsManager.LayoutElementSettings badgeToday = SettingsManager.createEmptySettings(new BuilderDefault(null)
                .property(GeneralLayoutElements.BadgeToday).build());
        badgeToday.setFontColor(Color.WHITE);
        // The today badge reuses SimpleLayout.BADGE_SOON as its fill, the same colour given to the
        // day-mode date text above.
        badgeToday.setBackgroundColor(SimpleLayout.BADGE_SOON);
        layoutSettings.put(badgeToday.getIdentifier(), badgeToday);

        SettingsManager.LayoutElementSettings badgeNow = SettingsManager.createEmptySettings(new BuilderDefault(null)
                .property(GeneralLayoutElements.BadgeNow).build());
        badgeNow.setFontColor(Color.WHITE);
        badgeNow.setBackgroundColor(mainColorAdditionalInformationColor);
        layoutSettings.put(badgeNow.getIdentifier(), badgeNow);

        SettingsManager.LayoutElementSettings todayDateIcon = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateIcon);
        todayDateIcon.setFontColor(Color.WHITE);
        layoutSettings.put(todayDateIcon.getIdentifier(), todayDateIcon);

        SettingsManager.LayoutElementSettings monthCalendarDay = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
        monthCalendarDay.setFontColor(Color.WHITE);
        monthCalendarDay.setFontSize(12);
        // Ordinary day cells get no background (0), so only the today cell below is filled.
        monthCalendarDay.setBackgroundColor(0);
        layoutSettings.put(monthCalendarDay.getIdentifier(), monthCalendarDay);

        SettingsManager.LayoutElementSettings monthCalendarDayToday = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        monthCalendarDayToday.setFontColor(Color.WHITE);
        monthCalendarDayToday.setFontSize(12);
        monthCalendarDayToday.setUnderlined(true);
        // Alpha 220 of 255 makes the today cell about 86% opaque grey; it is also the only day
        // style that is underlined.
        monthCalendarDayToday.setBackgroundColor(Color.argb(220, 106, 106, 106));
        layoutSettings.put(monthCalendarDayToday.getIdentifier(), monthCalendarDayToday);

        SettingsManager.LayoutElementSettings monthCalendarDayOfOtherMonth = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        // Alpha 180 of 255 draws days outside the current month in white at about 71% opacity,
        // dimmer than the in-month days.
        monthCalendarDayOfOtherMonth.setFontColor(Color.argb(180, 255, 255, 255));
        monthCalendarDayOfOtherMonth.setFontSize(12);
        monthCalendarDayOfOtherMonth.setBackgroundColor(0);
        layoutSettings.put(monthCalendarDayOfOtherMonth.getIdentifier(), monthCalendarDayOfOtherMonth);

        SettingsManager.LayoutElementSettings monthCalendarWeekNumbers = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        monthCalendarWeekNumbers.setFontColor(Color.rgb(200, 200, 200));
        monthCalendarWeekNumbers.setFontSize(9);
        monthCalendarWeekNumbers.setBackgroundColor(0);
        layoutSettings.put(monthCalendarWeekNumbers.getIdentifier(), monthCalendarWeekNumbers);

        SettingsManager.LayoutElementSettings monthCalendarWeekDays = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        monthCalendarWeekDays.setFontColor(Color.rgb(200, 200, 200));
        monthCalendarWeekDays.setFontSize(12);
        monthCalendarWeekDays.setBackgroundColor(0);
        layoutSettings.put(monthCalendarWeekDays.getIdentifier(), monthCalendarWeekDays);
    }

    /**
     * Calls super first so the base defaults exist, then replaces three of them; calling super
     * after the puts would let the base values win on shared keys.
     */
    @Override
    protected void setupSimpleSettings() {
        super.setupSimpleSettings();
        simpleSettings.put(Settings.HeaderType, String.valueOf("compact"));
        // Stored as the decimal string of the ARGB int. Alpha 0 makes the separator invisible, and
        // the value is 0x00AAAAAA = 11184810.
        simpleSettings.put(SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.argb(0, 170, 170, 170)));
        // "0" is a fully transparent colour, so the current week gets no highlight in the month
        // calendar.
        simpleSettings.put(Settings.MonthCalendarCurrentWeekColor, String.valueOf(0));
    }
}
