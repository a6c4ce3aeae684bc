/*
 * Month calendar display styles, each written out as its lowercase name through toString.
 */
package de.welnenor.android.calendar.core.settings;

public enum MonthCalendarType {
	Off("off"),
	Modern("modern"),
	Classic("classic");

	private final String monthCalendarType;

	MonthCalendarType(String monthCalendarType) {
		this.monthCalendarType = monthCalendarType;
	}

	@Override
	public String toString() {
		return monthCalendarType;
	}
}
