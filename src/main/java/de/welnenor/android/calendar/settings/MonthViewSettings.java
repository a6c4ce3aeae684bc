/*
 * Read-only access to the month calendar's styling for one widget: colors, font sizes, bold flag
 * and backgrounds for today, days of the shown month and neighbouring months, weekday captions,
 * week numbers, scale and current-week background.
 */
package de.welnenor.android.calendar.Settings;

import de.welnenor.android.calendar.core.settings.SettingsManager;

public interface MonthViewSettings {
	//Default: MONTH_CALENDAR_DAY_TODAY
	int getColorCurrentDay();
	int getFontSizeCurrentDay();
	boolean getBoldCurrentDay();
	int getBackgroundColorCurrentDay();
	
	//Default: MONTH_CALENDAR_DAY
	int getFontSize();
	int getColorDaysOfCurrentMonth();
	int getBackgroundColorCalendarDay();
	
	//Default: MONTH_CALENDAR_DAY_OF_OTHER_MONTH
	int getColorDaysOfNeighbourMonth();
	int getBackgroundColorCalendarDayOtherMonth();
	
	int getColorWeekdays();
	int getFontSizeWeekdays();
	
	Double getScale();
	
	/**
	 * Color used to shade the row that contains today.
	 */
	int getBackgroundColorCurrentWeek();

	SettingsManager.LayoutElementSettings getWeekNumberSettings();
	SettingsManager.LayoutElementSettings getWeekdayCaptionSettings();
}
