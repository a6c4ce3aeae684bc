/*
 * Base for built-in themes that store themselves as layout templates in a database.
 * deployAsTemplate fills two maps through overridable setup hooks: layout element settings and
 * simple key/value settings. It creates a layout row named after the theme id and saves every map
 * entry under that layout. Subclasses change the stored values by overriding the setup hooks.
 */
package de.welnenor.android.agenda.Themes;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Database.QueryManager;
import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.agenda.Layout.SimpleSettingIdentifier;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsManager;

import java.util.HashMap;
import java.util.Map;

public abstract class ThemeBase implements Theme {
    /**
     * Light gray badge color made available to themes.
     */
    public final static int BADGE_SOON = Color.rgb(185, 185, 185);
    /**
     * Simple settings filled by setupSimpleSettings; a later put with the same key replaces the
     * earlier value.
     */
    Map<SimpleSettingIdentifier, String> simpleSettings = new HashMap<>();
    /**
     * Per-element layout settings filled by setupLayoutSettings, at most one per element
     * identifier.
     */
    Map<LayoutSettingIdentifier, SettingsManager.LayoutElementSettings> layoutSettings = new HashMap<>();

    @Override
    public void apply(SQLiteDatabase data, int widgetId) {

    }

    /**
     * Runs the layout hook before creating the layout row and the simple-settings hook just before
     * its own entries are saved. Entries are saved in HashMap order, which is unspecified. The
     * maps are fields, so a second call overwrites the same keys rather than adding duplicates.
     */
    @Override
    public void deployAsTemplate(SQLiteDatabase data) throws Exception {
        setupLayoutSettings();
        // The returned layout id is what ties every saved template entry to this theme.
        int layoutId = QueryManager.createLayout(data, "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET", getId());
        for (Map.Entry<LayoutSettingIdentifier, SettingsManager.LayoutElementSettings> layoutElementSettings : layoutSettings.entrySet()) {
            SettingsManager.getInstance().saveAsTemplate(data, layoutId, layoutElementSettings.getValue());
        }
        setupSimpleSettings();
        for (Map.Entry<SimpleSettingIdentifier, String> simpleSetting : simpleSettings.entrySet()) {
            SettingsManager.getInstance().saveAsTemplate(data, layoutId, new SettingsManager.SimpleSetting(simpleSetting.getKey(), simpleSetting.getValue()));
        }
    }

    @Override
    public String getAuthor() {
        return "Your Calendar Widget";
    }

    /**
     * Gives the progress bar its default colors; its height in dp is stored in the font-size slot.
     */
    protected void setupLayoutSettings() {
        SettingsManager.LayoutElementSettings settings;
        settings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
        settings.setFontColor(SimpleLayout.PROGRESS_COLOR);
        settings.setBackgroundColor(SimpleLayout.PROGRESS_BACKGROUND_COLOR);
        settings.setFontSize(Constants.PROGRESSBAR_HEIGHT_IN_DP);
        layoutSettings.put(GeneralLayoutElements.ProgressBar, settings);
    }

    /**
     * Defaults for the simple settings; all values are strings, colors included, stored as their
     * int value in decimal.
     */
    protected void setupSimpleSettings() {
        simpleSettings.put(Settings.HideNavigationIcons, "false");
        simpleSettings.put(Settings.AgendaDayAlignLeft, "true");
        simpleSettings.put(Settings.AgendaDaysUppercase, "true");
        simpleSettings.put(Settings.AgendaDayIncreasePadding, "true");
        simpleSettings.put(Settings.RoundCorners, "true");
        simpleSettings.put(Settings.RoundBadges, "true");
        simpleSettings.put(Settings.UseBadges, "false");
        simpleSettings.put(Settings.ShowCalendarColor, "true");
        simpleSettings.put(Settings.UseBadgesColorFromCalendar, "true");
        simpleSettings.put(Settings.HeaderType, "normal");
        simpleSettings.put(Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING);
        simpleSettings.put(SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.rgb(170, 170, 170)));
        simpleSettings.put(SimpleLayoutSettings.TitleUseDefaultForCompleted, "false");
        simpleSettings.put(SimpleLayoutSettings.DetailsUseDefaultForCompleted, "false");
        simpleSettings.put(Settings.ProgressBarEnable, "false");
        simpleSettings.put(Settings.ProgressBarUseCalendarColor, "false");
        simpleSettings.put(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT));
        simpleSettings.put(Settings.MonthCalendarCaptionsUppercase, "true");
        simpleSettings.put(Settings.MonthCalendarShowGrid, "false");
    }
}
