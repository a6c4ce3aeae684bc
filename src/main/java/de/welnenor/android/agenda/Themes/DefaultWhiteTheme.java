/*
 * Defines the built-in white theme by overriding ThemeBase's setup hooks. setupLayoutSettings
 * first runs the base setup. It then creates a fresh settings object per layout element, sets
 * colours, sizes and typefaces, and stores it in layoutSettings under that element's identifier.
 * Completed-item variants are keyed through BuilderDefault with isCompleted(true), so they get
 * their own entries beside the normal ones. setupSimpleSettings adds a transparent current-week
 * colour for the month calendar.
 */
package de.welnenor.android.agenda.Themes;

import android.graphics.Color;

import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

public class DefaultWhiteTheme extends ThemeBase {


    /**
     * The id is "simple" rather than a form of the class name, so any lookup by id must use that
     * string.
     */
    public String getId() { return "simple";}
    public String getName() { return "White Theme";}
    @Override
    protected void setupLayoutSettings() {
        // Base defaults are set first, so each entry below is written after them for the same
        // identifier.
        super.setupLayoutSettings();

        // Despite its name, this light blue is used only as the BadgeNow background.
        int fontColor = Color.rgb(91, 169, 255);
        int black = Color.rgb(0, 0, 0);

        SettingsManager.LayoutElementSettings settings;
        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
        // Normal titles are black, size 13 and not bold.
        settings.setFontColor(black);
        settings.setFontSize(13);
        settings.setBold(false);
        layoutSettings.put(settings.getIdentifier(), settings);

        // Completed titles are struck through and drawn in light grey (185, 185, 185).
        settings= SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
        settings.setStrikeThrough(true);
        settings.setFontColor(Color.rgb(185, 185, 185));
        layoutSettings.put(settings.getIdentifier(), settings);

        settings= SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
        settings.setFontColor(Color.rgb(130, 130, 130));
        settings.setFontSize(8);
        settings.setBold(true);
        layoutSettings.put(settings.getIdentifier(), settings);



        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
        // Fully opaque white panel background.
        settings.setBackgroundColor(Color.argb(255, 255, 255, 255));
        layoutSettings.put(settings.getIdentifier(), settings);


        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
        // Black at alpha 88 of 255, roughly a third opaque, so it renders as grey on the white
        // panel.
        settings.setFontColor(Color.argb(88, 0, 0, 0));
        settings.setBold(true);
        settings.setFontSize(11);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
        settings.setFontSize(11);
        settings.setTypeface("sans-serif-medium");
        settings.setFontColor(Color.rgb(130, 130, 130));
        layoutSettings.put(settings.getIdentifier(), settings);

        // Completed details keep size 11 but switch to the same light grey as completed titles.
        settings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        settings.setFontSize(11);
        settings.setFontColor(Color.rgb(185, 185, 185));
        layoutSettings.put(settings.getIdentifier(), settings);


        settings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeToday).build());
        settings.setFontColor(Color.WHITE);
        // BADGE_SOON comes from ThemeBase, so the today badge follows the base colour while the
        // now badge uses this theme's blue.
        settings.setBackgroundColor(BADGE_SOON);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeNow).build());
        settings.setFontColor(Color.WHITE);
        settings.setBackgroundColor(fontColor);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDatePaperOfIcon);
        // Text and background are both transparent, which hides the paper part of the date icon.
        settings.setFontColor(Color.TRANSPARENT);
        settings.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateIcon);
        settings.setFontColor(Color.rgb(120,120,120));
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateDateInIcon);
        settings.setFontColor(Color.BLACK);
        settings.setFontSize(48);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDatePanel);
        // White at alpha 55 gives only a faint tint over the panel.
        settings.setBackgroundColor(Color.argb(55,255,255,255));
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateWeekday);
        // The weekday strip is inverted: white text on black.
        settings.setFontSize(11);
        settings.setFontColor(Color.WHITE);
        settings.setBackgroundColor(Color.BLACK);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateMonthOfYear);
        settings.setFontColor(Color.BLACK);
        settings.setFontSize(11);
        settings.setBackgroundColor(Color.rgb(200,200,200));
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
        settings.setFontColor(Color.BLACK);
        settings.setFontSize(11);
        settings.setBackgroundColor(Color.TRANSPARENT);
        settings.setTypeface("sans-serif-medium");
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        settings.setFontColor(Color.BLACK);
        settings.setFontSize(11);
        // Today is set apart by an underline and a mostly opaque light grey background (alpha
        // 220).
        settings.setUnderlined(true);
        settings.setBackgroundColor(Color.argb(220, 220, 220, 220));
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        // Days of other months use a semi-transparent grey so they recede behind the current
        // month.
        settings.setFontColor(Color.argb(200, 180, 180, 180));
        settings.setFontSize(11);
        settings.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        settings.setFontColor(Color.rgb(180, 180, 180));
        settings.setFontSize(9);
        settings.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(settings.getIdentifier(), settings);

        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        settings.setFontColor(Color.rgb(180, 180, 180));
        settings.setFontSize(9);
        settings.setTypeface("sans-serif-medium");
        settings.setBackgroundColor(Color.TRANSPARENT);
        layoutSettings.put(settings.getIdentifier(), settings);
    }

    @Override
    protected void setupSimpleSettings() {
        super.setupSimpleSettings();
        // Stored as the decimal string of the colour int, "0" for transparent, so no current-week
        // highlight is drawn.
        simpleSettings.put(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT));
    }
}
