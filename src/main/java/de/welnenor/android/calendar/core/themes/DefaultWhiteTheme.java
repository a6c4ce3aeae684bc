/*
 * Defines a white theme that adds its own font, color, size and typeface settings on top of the
 * ThemeBase defaults. Each block creates empty settings for one layout identifier, sets a few
 * properties, and puts the result into layoutSettings under that identifier. Completed-task
 * variants of the title and details use a separate identifier built with BuilderDefault and
 * isCompleted(true), so they are stored apart from the plain entries. The simple settings add one
 * current-week color to the base ones.
 */
package de.welnenor.android.calendar.core.themes;

import android.graphics.Color;

import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.SettingsManager.LayoutElementSettings;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.UIElements;

public class DefaultWhiteTheme extends ThemeBase {

	@Override
	public String getId() {
		return "simple";
	}

	@Override
	public String getName() {
		return "White Theme";
	}

	@Override
	protected void setupLayoutSettings() {
		// The base setup runs first, so every entry below is put after the base class's entries.
		super.setupLayoutSettings();

		// Color.rgb gives a fully opaque color; this one is used only as the background of the
		// "now" badge.
		int BOOK_FONT_COLOR = Color.rgb(91, 169, 255);

		//Task
		LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
		layoutElementSettings.setFontColor(Color.rgb(0,0,0));
		layoutElementSettings.setFontSize(13);
		layoutElementSettings.setBold(false);
		layoutElementSettings.setTypeface("sans-serif-medium");
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Font color adaption for completed tasks
		LayoutElementSettings completedTaskTitle = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
		completedTaskTitle.setStrikeThrough(true);
		completedTaskTitle.setFontColor(Color.rgb(185, 185, 185));
		layoutSettings.put(completedTaskTitle.getIdentifier(), completedTaskTitle);

		layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
		layoutElementSettings.setFontColor(Color.rgb(130, 130, 130));
		layoutElementSettings.setFontSize(8);
		layoutElementSettings.setBold(true);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//BasePanel
		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
		// Alpha 255 with all channels at 255 gives opaque white.
		layoutElementSettings.setBackgroundColor(Color.argb(255, 255, 255, 255));
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Week indicator
		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
		// An alpha of 88 out of 255 makes the black about 35% opaque, which shows as a soft gray
		// over the white panel.
		layoutElementSettings.setFontColor(Color.argb(88, 0, 0, 0));
		layoutElementSettings.setBold(true);
		layoutElementSettings.setFontSize(11);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Font for location and time details
		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
		layoutElementSettings.setFontSize(12);
		layoutElementSettings.setTypeface("sans-serif-medium");
		layoutElementSettings.setFontColor(Color.rgb(130, 130, 130));
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Font color adaption for Location and time details of completed tasks
		LayoutElementSettings completedDetailsElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
		// The size is repeated to match the plain details entry at 12, and only the color is
		// lightened to the completed gray.
		completedDetailsElementSettings.setFontSize(12);
		completedDetailsElementSettings.setFontColor(Color.rgb(185, 185, 185));
		layoutSettings.put(completedDetailsElementSettings.getIdentifier(), completedDetailsElementSettings);

		//Badge Today
		layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeToday).build());
		layoutElementSettings.setFontColor(Color.WHITE);
		// BADGE_SOON is not declared here and has no import, so it is inherited.
		layoutElementSettings.setBackgroundColor(BADGE_SOON);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Badge now
		layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.BadgeNow).build());
		layoutElementSettings.setFontColor(Color.WHITE);
		layoutElementSettings.setBackgroundColor(BOOK_FONT_COLOR);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Todaydate.Iconpaper
		layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDatePaperOfIcon);
		// A transparent font and background keep the icon paper from being visible.
		layoutElementSettings.setFontColor(Color.TRANSPARENT);
		layoutElementSettings.setBackgroundColor(Color.TRANSPARENT);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Todaydate.colorcorners
		layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
		layoutElementSettings.setFontColor(Color.rgb(120, 120, 120));
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Todaydate.today
		layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateDateInIcon);
		layoutElementSettings.setFontColor(Color.BLACK);
		// At 48, the day number in the icon is by far the largest text in this theme.
		layoutElementSettings.setFontSize(48);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Todaydate.panel
		layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDatePanel);
		// An alpha of 55 out of 255 lays white at about 22% opacity over the panel.
		layoutElementSettings.setBackgroundColor(Color.argb(55, 255, 255, 255));
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Todaydate.weekday
		layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateWeekday);
		layoutElementSettings.setFontSize(11);
		layoutElementSettings.setFontColor(Color.WHITE);
		// The weekday strip is white text on opaque black, set apart from the gray month strip
		// below.
		layoutElementSettings.setBackgroundColor(Color.rgb(0, 0, 0));
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		//Todaydate.monthofyear
		layoutElementSettings = SettingsManager.createEmptySettings(UIElements.TodayDateMonthOfYear);
		layoutElementSettings.setFontColor(Color.rgb(0, 0, 0));
		layoutElementSettings.setFontSize(11);
		layoutElementSettings.setBackgroundColor(Color.rgb(200, 200, 200));
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
		layoutElementSettings.setFontColor(Color.rgb(0, 0, 0));
		layoutElementSettings.setFontSize(11);
		layoutElementSettings.setBackgroundColor(Color.TRANSPARENT);
		layoutElementSettings.setTypeface("sans-serif-medium");
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
		layoutElementSettings.setFontColor(Color.rgb(0, 0, 0));
		layoutElementSettings.setFontSize(11);
		layoutElementSettings.setUnderlined(true);
		// Today is marked by an underline and a light gray at alpha 220, while ordinary days stay
		// transparent.
		layoutElementSettings.setBackgroundColor(Color.argb(220, 220, 220, 220));
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
		// An alpha of 200 together with gray 180 makes days of other months fainter than the black
		// days of the current month.
		layoutElementSettings.setFontColor(Color.argb(200, 180, 180, 180));
		layoutElementSettings.setFontSize(11);
		layoutElementSettings.setBackgroundColor(Color.TRANSPARENT);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
		layoutElementSettings.setFontColor(Color.rgb(180, 180, 180));
		// Week numbers and weekday captions share gray 180 at size 9, smaller than the day numbers
		// at 11.
		layoutElementSettings.setFontSize(9);
		layoutElementSettings.setBackgroundColor(Color.TRANSPARENT);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);

		layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
		layoutElementSettings.setFontColor(Color.rgb(180, 180, 180));
		layoutElementSettings.setFontSize(9);
		layoutElementSettings.setTypeface("sans-serif-medium");
		layoutElementSettings.setBackgroundColor(Color.TRANSPARENT);
		layoutSettings.put(layoutElementSettings.getIdentifier(), layoutElementSettings);
	}

	@Override
	protected void setupSimpleSettings() {
		super.setupSimpleSettings();
		// Simple settings are stored as text, so Color.TRANSPARENT is stored as "0", leaving the
		// current-week color fully transparent.
		simpleSettings.put(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT));
	}
}
