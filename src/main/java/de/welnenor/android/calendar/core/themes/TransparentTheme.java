/*
 * Defines the transparent theme by filling the inherited layoutSettings map and simpleSettings
 * store. setupLayoutSettings makes one LayoutElementSettings per layout element with
 * SettingsManager.createEmptySettings, sets only the font and background properties it needs, and
 * stores the object under its own getIdentifier(). A later put under the same identifier replaces
 * the earlier entry. Completed-state entries are keyed by whatever identifier BuilderDefault
 * builds for the element with isCompleted(true). setupSimpleSettings adds three string-valued
 * options after the base class has stored its defaults.
 */
package de.welnenor.android.calendar.core.themes;

import android.graphics.Color;

import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.settings.identifier.UIElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;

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
        // Three shared colours: a light blue for the BadgeNow background, near-white for title
        // text, and a grey for completed titles and both appointment-detail entries.
        int titleblue = Color.rgb(91, 169, 255);
        int thimetextwhite = Color.rgb(245, 245, 245);
        int completedgrey = Color.rgb(158, 158, 158);

        // Normal titles are near-white, size 13 and not bold; properties not set here keep
        // whatever createEmptySettings gave them.
        SettingsManager.LayoutElementSettings TitleSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
        TitleSetting.setFontColor(thimetextwhite);
        TitleSetting.setFontSize(13);
        TitleSetting.setBold(false);
        layoutSettings.put(TitleSetting.getIdentifier(), TitleSetting);

        // Completed titles get strikethrough and grey under an identifier that carries the
        // completed flag; size and boldness are not set for this entry.
        SettingsManager.LayoutElementSettings TitleCompletedSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
        TitleCompletedSettings.setStrikeThrough(true);
        TitleCompletedSettings.setFontColor(completedgrey);
        layoutSettings.put(TitleCompletedSettings.getIdentifier(), TitleCompletedSettings);

        // Date text in day mode reuses the BADGE_SOON colour at size 12.
        SettingsManager.LayoutElementSettings MainLeftTimeBoxDayModeSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
        MainLeftTimeBoxDayModeSettings.setFontColor(BADGE_SOON);
        MainLeftTimeBoxDayModeSettings.setFontSize(12);
        MainLeftTimeBoxDayModeSettings.setBold(false);
        layoutSettings.put(MainLeftTimeBoxDayModeSettings.getIdentifier(), MainLeftTimeBoxDayModeSettings);

        //BasePanelSettings

        SettingsManager.LayoutElementSettings baseSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
        // Color.TRANSPARENT has alpha 0, so the base panel draws no background and whatever lies
        // behind it shows through.
        baseSettings.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(baseSettings.getIdentifier(), baseSettings);

        //WeekInformation

        SettingsManager.LayoutElementSettings weekSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
        // Week information is drawn in a fully transparent colour at size 4, so it takes little
        // space and is not visible.
        weekSettings.setFontColor(Color.TRANSPARENT);
        weekSettings.setFontSize(4);
        layoutSettings.put(weekSettings.getIdentifier(), weekSettings);

        SettingsManager.LayoutElementSettings details = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
        details.setFontSize(12);
        details.setFontColor(completedgrey);
        layoutSettings.put(details.getIdentifier(), details);

        // Completed details get the same size and grey as the normal details entry, so completion
        // does not change how details look in this theme.
        SettingsManager.LayoutElementSettings detailsCompleted = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        detailsCompleted.setFontSize(12);
        detailsCompleted.setFontColor(completedgrey);
        layoutSettings.put(detailsCompleted.getIdentifier(), detailsCompleted);

        // The BadgeToday badge gets white text on a BADGE_SOON background.
        SettingsManager.LayoutElementSettings badgeTodayCompleted = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeToday).build());
        badgeTodayCompleted.setFontColor(Color.WHITE);
        badgeTodayCompleted.setBackgroundColor(BADGE_SOON);
        layoutSettings.put(badgeTodayCompleted.getIdentifier(), badgeTodayCompleted);

        SettingsManager.LayoutElementSettings badgeNow = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeNow).build());
        badgeNow.setFontColor(Color.WHITE);
        badgeNow.setBackgroundColor(titleblue);
        layoutSettings.put(badgeNow.getIdentifier(), badgeNow);

        SettingsManager.LayoutElementSettings todayDateIcon = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
        todayDateIcon.setFontColor(Color.WHITE);
        layoutSettings.put(todayDateIcon.getIdentifier(), todayDateIcon);

        SettingsManager.LayoutElementSettings calendarDay = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
        calendarDay.setFontColor(Color.WHITE);
        calendarDay.setFontSize(12);
        calendarDay.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(calendarDay.getIdentifier(), calendarDay);

        SettingsManager.LayoutElementSettings calendarDayToday = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        calendarDayToday.setFontColor(Color.WHITE);
        calendarDayToday.setFontSize(12);
        calendarDayToday.setUnderlined(true);
        // Today's cell is underlined and gets a grey background with alpha 220 of 255, about 86%
        // opaque, so it stands out against the transparent cells around it.
        calendarDayToday.setBackgroundColor(Color.argb(220,106,106,106));
        layoutSettings.put(calendarDayToday.getIdentifier(), calendarDayToday);

        SettingsManager.LayoutElementSettings calendarDayOtherMonth = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        // Days of neighbouring months are white at alpha 180, about 71% opaque, so they look
        // dimmer than days of the shown month.
        calendarDayOtherMonth.setFontColor(Color.argb(180, 255,255,255));
        calendarDayOtherMonth.setFontSize(12);
        calendarDayOtherMonth.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(calendarDayOtherMonth.getIdentifier(), calendarDayOtherMonth);

        // Week numbers use a light grey at size 9, smaller than the size 12 of day cells and the
        // weekday caption.
        SettingsManager.LayoutElementSettings calendarWeeks = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        calendarWeeks.setFontColor(Color.rgb(200, 200, 200));
        calendarWeeks.setFontSize(9);
        calendarWeeks.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(calendarWeeks.getIdentifier(), calendarWeeks);

        SettingsManager.LayoutElementSettings calendarWeekDay = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        calendarWeekDay.setFontColor(Color.rgb(200, 200, 200));
        calendarWeekDay.setFontSize(12);
        calendarWeekDay.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(calendarWeekDay.getIdentifier(), calendarWeekDay);
    }

    @Override
    protected void setupSimpleSettings() {
        // Calling super first lets the three puts below replace any value the base class stored
        // under the same key.
        super.setupSimpleSettings();
        simpleSettings.put(Settings.HeaderType, "compact");
        // Colours are stored as the decimal string of the packed ARGB int; alpha 0 hides the
        // separators, e.g. argb(0,170,170,170) is 0x00AAAAAA, stored as "11184810".
        simpleSettings.put(SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.argb(0,170,170,170)));
        // Color.TRANSPARENT is 0 and is stored as "0", so the current week gets no visible
        // highlight in the month calendar.
        simpleSettings.put(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT));
    }
}
