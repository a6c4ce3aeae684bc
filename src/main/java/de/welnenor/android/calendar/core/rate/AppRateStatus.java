/*
 * Lists the states of the rating prompt. toString gives the string that RatingManager saves in
 * settings and compares against, so renaming one would orphan statuses already saved.
 */
package de.welnenor.android.calendar.core.rate;

public enum AppRateStatus {
	RemindMeLater("remind_me_later"),
	Rate("rate"),
	RatingCompleted("rate_completed"),
	DontAskAgain("dont_ask_again"),
	NeverAskedBefore("never_asked_before"),
	Initialized("initialized");
	;

	private final String settingName;

	private AppRateStatus(String settingName) {
		this.settingName = settingName;
	}

	@Override
	public String toString() {
		return settingName;
	}
}
