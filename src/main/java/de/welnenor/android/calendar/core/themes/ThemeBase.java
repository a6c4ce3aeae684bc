/*
 * Collects a theme's default settings in two maps and writes them to the database as a new layout
 * template. deployAsTemplate first creates the layout record, then fills and saves the layout
 * element settings, then fills and saves the simple key-value settings, all under the new layout
 * id. Subclasses extend both setup methods, calling super first so the base defaults are present
 * and their own later puts win on equal keys.
 */
package de.welnenor.android.calendar.core.themes;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import de.welnenor.android.calendar.core.database.QueryManager;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.settings.identifier.SimpleSettingIdentifier;
import de.welnenor.android.calendar.core.utility.Constants;

import java.util.HashMap;
import java.util.Map;

public abstract class ThemeBase implements Theme
{
    /**
     * Light gray badge color shared with subclasses, such as the today badge of the white theme.
     */
    public static final int BADGE_SOON = Color.rgb(185, 185, 185);
	//settings written to the db by deployAsTemplate
	Map<SimpleSettingIdentifier, String> simpleSettings = new HashMap<>();
	/**
	 * Keyed by identifier; a put under an equal key replaces the earlier settings, so only one
	 * settings object per element is saved.
	 */
	Map<LayoutSettingIdentifier, SettingsManager.LayoutElementSettings> layoutSettings = new HashMap<>();


	@Override
	public void deployAsTemplate(SQLiteDatabase db) throws Exception {
		// The maps are instance fields and are never cleared, so a second deploy re-runs setup
		// into the same maps.
		setupLayoutSettings();

		// The layout must exist first because every saved setting is tied to the returned layout
		// id.
		int layoutId = QueryManager.createLayout(db, "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET", getId());

		// HashMap iteration has no defined order, so settings are saved in arbitrary order.
		for (Map.Entry<LayoutSettingIdentifier, SettingsManager.LayoutElementSettings> setting : layoutSettings.entrySet())
			SettingsManager.getInstance().saveAsTemplate(db, layoutId, setting.getValue());

		// Runs only after the layout settings are saved; each entry below becomes a SimpleSetting
		// pair of identifier and string value.
		setupSimpleSettings();

		for (Map.Entry<SimpleSettingIdentifier, String> simpleSetting : simpleSettings.entrySet())
			SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SettingsManager.SimpleSetting(simpleSetting.getKey(), simpleSetting.getValue()));
	}

	@Override
	public String getAuthor() {
		return "Your Calendar Widget";
	}

	@Override
	public void apply(SQLiteDatabase db, int layoutId) {
	}


    protected void setupLayoutSettings()
    {
		SettingsManager.LayoutElementSettings progressBarSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);

		progressBarSettings.setFontColor(Constants.SIMPLE_LAYOUT_PROGRESS_COLOR);
		progressBarSettings.setBackgroundColor(Constants.SIMPLE_LAYOUT_PROGRESS_BACKGROUND_COLOR);
		progressBarSettings.setFontSize(Constants.PROGRESSBAR_HEIGHT_IN_DP);

		layoutSettings.put(GeneralLayoutElements.ProgressBar, progressBarSettings);
    }


    protected void setupSimpleSettings()
    {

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
        // Color.rgb sets full alpha, so the int is 0xFFAAAAAA and String.valueOf stores its signed
        // decimal form, -5592406.
        simpleSettings.put(SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.rgb(170, 170, 170)));
        simpleSettings.put(SimpleLayoutSettings.TitleUseDefaultForCompleted, "false");
        simpleSettings.put(SimpleLayoutSettings.DetailsUseDefaultForCompleted, "false");
        simpleSettings.put(Settings.ProgressBarEnable, "false");
        simpleSettings.put(Settings.ProgressBarUseCalendarColor, "false");


		//month calendar settings
		simpleSettings.put(Settings.MonthCalendarCurrentWeekColor, String.valueOf(0));
		simpleSettings.put(Settings.MonthCalendarCaptionsUppercase, "true");
		simpleSettings.put(Settings.MonthCalendarShowGrid, "false");
    }

}
