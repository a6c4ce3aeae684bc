/*
 * Builds the month grid inside a widget's RemoteViews, or hides it when the presentation mode
 * string is not DAYS_WITH_MONTH. setupCalendar loads every event from today to past the month's
 * end through test, writes the week-number labels, then walks the date cells one day at a time
 * from the first date of the calendar view. For each cell, getIndicators consumes events from the
 * front of the shared list, so events must arrive ordered by date and cells must be filled in date
 * order. LayoutInfo maps a cell's index to its row container, its whole-row view and its week
 * number.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.CalendarAccessor;
import de.welnenor.android.calendar.CalendarEvent;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Settings.CalendarSettings;
import de.welnenor.android.calendar.Settings.GeneralLayoutElements;
import de.welnenor.android.calendar.Settings.Settings;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Fills the month calendar view of the widget with the days of the displayed weeks
 * and a colored indicator for each calendar that has events on a day.
 */
public class MonthCalendarHelperForDynamicDays {

	Context context;
	/**
	 * Compared against the DAYS_WITH_MONTH name; any other value hides the month view.
	 */
	String showWeeks;
	RemoteViews rv;
	int appWidgetId;

	public MonthCalendarHelperForDynamicDays(Context context, RemoteViews rv, int appWidgetId, String showWeeks) {
		this.context = context;
		this.showWeeks = showWeeks;
		this.rv = rv;
		this.appWidgetId = appWidgetId;
	}

	/**
	 * Prepends a newline shrunk to font size 5, so the bullets get only a small gap above them
	 * instead of a full line.
	 */
	private SpannableString addSpace(SpannableString current) {
		SettingsManager.LayoutElementSettings des = SettingsManager.getInstance().createEmptySettings(GeneralLayoutElements.BadgeNow);
		des.setFontSize(5);
		SpannableString newLine = new SpannableString("\n");
		des.apply(newLine);
		return new SpannableString(TextUtils.concat(newLine, current));
	}

	/**
	 * True when the day falls on the event's begin or end day, or lies between them; e.g. an event
	 * from Monday 22:00 to Wednesday 02:00 matches Tuesday 00:00 through the range test.
	 */
	private boolean eventIsToday(CalendarEvent calendarEvent, java.util.Date day) {
		return (Utility.datesAreOnSameDay(day, calendarEvent.getBegin()) ||
				Utility.datesAreOnSameDay(day, calendarEvent.getEnd()) ||
				(day.getTime() >= calendarEvent.getBegin().getTime() && day.getTime() <= calendarEvent.getEnd().getTime())
		);
	}

	private SettingsManager.LayoutElementSettings getEmptySettings() {
		return SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
	}

	/**
	 * Removes events from the head of the list while they touch the day and returns a newline
	 * followed by one bullet per distinct calendar color; e.g. events colored red, red, blue give
	 * two bullets. An empty list, or a head event outside the day, returns just the newline and
	 * leaves that event for the next cell.
	 */
	private SpannableString getIndicators(ArrayList<CalendarEvent> calendarEvents, Date day) {
		int BULLET_FONT_SIZE = 20;
		SettingsManager.LayoutElementSettings des = getEmptySettings();

		SpannableString today = new SpannableString("\n");

		// One bullet per color per day; the set is local, so each day starts fresh.
		HashSet<Integer> colors = new HashSet<Integer>();

		Date date = Utility.getDateWithNoTimeElapsed(day);
		while(calendarEvents.size() > 0) {
			if(calendarEvents.get(0).isDividerEvent()){
				//ignore, get rid of divider events...
				calendarEvents.remove(0);
				continue;
			}

			// Stops at the first event that does not touch this day; it stays in the list for the
			// following cells.
			if(!eventIsToday(calendarEvents.get(0), date)) {
				break;
			}

			int color = calendarEvents.get(0).getSourceCalendarColor();
			if(!colors.contains(color)) {
				// The same settings object is reused for every bullet, so the color must be set
				// before apply.
				des.setFontColor(color);
				colors.add(color);

				SpannableString bullet = new SpannableString("•");
				des.setFontSize(BULLET_FONT_SIZE);
				des.apply(bullet);

				today = new SpannableString(TextUtils.concat(today, bullet));
			}

			// A matched event is consumed here, so it adds a bullet only to the first cell it
			// touches.
			calendarEvents.remove(0);
		}
		return today;
	}

	private LayoutInfo getRow(int i) {
		return new LayoutInfo(i);
	}

	/**
	 * Splits cell indexes into rows of seven: 0–6 is row 1, 7–13 row 2, up to 35–41 in row 6; e.g.
	 * index 15 gives row3_container, row3 and week 3. An index above 41 keeps row ids 0 and week
	 * 1.
	 */
	private static class LayoutInfo {
		int complete_row = 0;
		int row = 0;
		int week = 1;

		private void setCompleteRow(int complete_row) {
			this.complete_row = complete_row;
		}

		private void setRow(int row) {
			this.row = row;
		}

		public LayoutInfo(int i) {
			if (i <= 6) {
				setRow(R.id.row1_container);
				setCompleteRow(R.id.row1);
				setWeek(1);
			} else if (i <= 13) {
				setRow(R.id.row2_container);
				setCompleteRow(R.id.row2);
				setWeek(2);
			} else if (i <= 20) {
				setRow(R.id.row3_container);
				setCompleteRow(R.id.row3);
				setWeek(3);
			} else if (i <= 27) {
				setRow(R.id.row4_container);
				setCompleteRow(R.id.row4);
				setWeek(4);
			} else if (i <= 34) {
				setRow(R.id.row5_container);
				setCompleteRow(R.id.row5);
				setWeek(5);
			} else if (i <= 41) {
				setRow(R.id.row6_container);
				setCompleteRow(R.id.row6);
				setWeek(6);
			}
		}

		private int getCompleteRow() {
			return complete_row;
		}

		private int getRow() {
			return row;
		}

		private void setWeek(int week) {
			this.week = week;
		}

		private int getWeek() {
			return this.week;
		}
	}

	/**
	 * Returns a mutable copy of the events, because getIndicators removes entries as it goes. The
	 * time frame is the rest of the month plus 21; on the 10th of a 30-day month that is (30 - 10)
	 * + 21 = 41.
	 */
	private ArrayList<CalendarEvent> test(Context context, int appWidgetId) {
		CalendarSettings cs = new CalendarSettings(context, appWidgetId);
		cs.setShowWeeks(CalendarSettings.PresentationMode.DAYS);

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());

		int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		//We need to load the whole month....hence this hack...
		cs.setMaxNumberOfEvents(99999); 				//Not limited....
		cs.setRelevantTimeFrame((max - day) + 21);	//In order to make sure we get *all* events of the month, add a conservative offset..

		CalendarAccessor ca = new CalendarAccessor(context);
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>(Arrays.asList(ca.getEvents(cs)));
		return events;
	}

	public void setupCalendar() {
		if (!showWeeks.equals(CalendarSettings.PresentationMode.DAYS_WITH_MONTH.toString())) {
			rv.setInt(R.id.month, "setVisibility", View.GONE);
		} else {
			rv.setInt(R.id.month, "setVisibility", View.VISIBLE);

			// Get value for 'First day of week' setting; defaults to 2 aka. Monday.
			int sfirstDayOfWeek = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.FirstDayOfWeek, String.valueOf(2)));

			// Default style for the day numbers, applied to each cell's date text.
			SettingsManager.LayoutElementSettings des = getEmptySettings();
			SettingsManager.LayoutElementSettings curDay = getEmptySettings();
			curDay.setFontSize(12);			// todo get from overall settings
			curDay.setFontColor(Color.BLUE);	// todo get from overall settings

			ArrayList<CalendarEvent> events = test(context, appWidgetId);

			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			// Month of the real current date, used to grey out cells from neighbouring months.
			int currentMonth = cal.get(Calendar.MONTH);

			RemoteViews month = new RemoteViews(context.getPackageName(), R.layout.widget_month);

			// Set up each view for calendar weeks.
			cal.setTime(Utility.getFirstDateForCalendarView(sfirstDayOfWeek, now));
			// Each week label is taken from a date seven days after the previous one, starting
			// from the first visible date.
			Calendar weekCal = (Calendar) cal.clone();
			// Each label gets the week of year of a date seven days after the previous one,
			// starting at the first shown date.
			for (Integer currentViewId : Constants.CALENDAR_WEEK_NUMBERS) {
				int week = weekCal.get(Calendar.WEEK_OF_YEAR);
				month.setTextViewText(currentViewId, String.valueOf(week));
				weekCal.add(Calendar.DAY_OF_YEAR, 7);
			}

			// Week number of the row holding today, set when that cell is reached.
			int currentWeek = -1;
			int i = 0;
			for (Integer currentViewId : Constants.CALENDAR_DATES) {
				RemoteViews current = new RemoteViews(context.getPackageName(), R.layout.widget_month_day);

				LayoutInfo t = getRow(i);

				SpannableString tmp = new SpannableString(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				des.setUnderlined(false);

				SpannableString date = tmp;
				// Consumes this day's events from the shared list, which is why cells must be
				// visited in date order.
				SpannableString indicators = getIndicators(events, cal.getTime());

				des.apply(date);
				current.setTextViewText(R.id.date_tv, date);
				current.setTextViewText(R.id.event_indicator, addSpace(indicators));

				//Color days or neighboring months differently
				if (cal.get(Calendar.MONTH) == currentMonth) {
					// Dark grey for days of the current month, light grey otherwise.
					current.setTextColor(R.id.date_tv, Color.rgb(88, 88, 88));
				} else {
					current.setTextColor(R.id.date_tv, Color.rgb(200, 200, 200));
				}

				//todo Hardcoded colors; user shall be able to change this at some point.
				if (Utility.datesAreOnSameDay(cal.getTime(), now) && cal.get(Calendar.MONTH) == currentMonth) {
					// Shades today's cell and also the whole row holding it.
					current.setInt(R.id.background, "setBackgroundColor", Color.rgb(220, 220, 220));
					month.setInt(t.getCompleteRow(), "setBackgroundColor", Color.rgb(245, 245, 245));
					currentWeek = t.getWeek();
				} else {
					// Any other day keeps a transparent date background.
					current.setInt(R.id.date_tv, "setBackgroundColor", 0x00000000);	//Transparent
					if (currentWeek != t.getWeek()) {
					}
				}

				// Advances one day per cell, so the grid shows consecutive dates.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				// Cells are appended to their row container, so their order of addition sets the
				// column order.
				month.addView(t.getRow(), current);
				i++;
			}

			// Clears previous content first, so that repeated updates don't stack copies of the
			// grid.
			rv.removeAllViews(R.id.month);
			rv.addView(R.id.month, month);
		}
	}
}
