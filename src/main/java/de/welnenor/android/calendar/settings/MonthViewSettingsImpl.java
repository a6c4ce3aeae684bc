/*
 * Implements MonthViewSettings for one widget by loading five layout-element settings and the
 * current-week color once, in the constructor. Each getter then answers from those cached objects
 * without reading storage again, so a change saved later shows only in a new instance. The weekday
 * color and font size are fixed values, not read from settings.
 */
package de.welnenor.android.calendar.Settings;

import android.content.Context;
import android.graphics.Color;

import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class MonthViewSettingsImpl implements MonthViewSettings {

	/**
	 * Style for today's cell; supplies color, size, bold flag and background for the current day.
	 */
	SettingsManager.LayoutElementSettings todayDay;
	SettingsManager.LayoutElementSettings calendarDays;
	SettingsManager.LayoutElementSettings calendarDaysOtherMonth;
	/**
	 * Returned as whole settings objects, not broken into separate values.
	 */
	SettingsManager.LayoutElementSettings weekNumbers;
	SettingsManager.LayoutElementSettings weekdaysCaption;
	int colorOfCurrentWeek;

	public MonthViewSettingsImpl(Context context, int appWidgetId) {
		todayDay = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
		calendarDays = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY);
		calendarDaysOtherMonth = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
		weekNumbers = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
		weekdaysCaption = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
		// The color is stored as a decimal string; the default is Color.rgb(245, 245, 245), which
		// is -657931 as a signed int, and Integer.valueOf parses the minus sign. A stored value
		// that is not an integer makes the constructor throw NumberFormatException.
		String color = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.rgb(245, 245, 245)));
		colorOfCurrentWeek = Integer.valueOf(color);
	}

	@Override
	public int getBackgroundColorCalendarDay() {
		return calendarDays.backgroundColor();
	}

	@Override
	public int getBackgroundColorCalendarDayOtherMonth() {
		return calendarDaysOtherMonth.backgroundColor();
	}

	@Override
	public int getBackgroundColorCurrentDay() {
		return todayDay.backgroundColor();
	}

	@Override
	public int getBackgroundColorCurrentWeek() {
		return colorOfCurrentWeek;
	}

	@Override
	public boolean getBoldCurrentDay() {
		return todayDay.bold();
	}

	@Override
	public int getColorCurrentDay() {
		return todayDay.fontColor();
	}

	@Override
	public int getColorDaysOfCurrentMonth() {
		return calendarDays.fontColor();
	}

	@Override
	public int getColorDaysOfNeighbourMonth() {
		return calendarDaysOtherMonth.fontColor();
	}

	@Override
	public int getColorWeekdays() {
		// Fixed color; the weekday caption settings loaded above are not consulted here.
		return Color.rgb(80, 80, 80);
	}

	@Override
	public int getFontSize() {
		return calendarDays.fontSize();
	}

	@Override
	public int getFontSizeCurrentDay() {
		return todayDay.fontSize();
	}

	@Override
	public int getFontSizeWeekdays() {
		// Fixed size, independent of the weekday caption settings.
		return 10;
	}

	@Override
	public Double getScale() {
		// Scale comes from the ordinary calendar-day element only, so one scale applies to the
		// whole grid.
		return calendarDays.scale();
	}

	@Override
	public SettingsManager.LayoutElementSettings getWeekNumberSettings() {
		return weekNumbers;
	}

	@Override
	public SettingsManager.LayoutElementSettings getWeekdayCaptionSettings() {
		return weekdaysCaption;
	}
}
