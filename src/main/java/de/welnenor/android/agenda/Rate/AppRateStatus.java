/*
 * Lists the states of the rate prompt; each value carries the string that is stored as the status
 * setting and returned by toString for comparisons.
 */
package de.welnenor.android.agenda.Rate;

public enum AppRateStatus {
    RemindMeLater   ("remind_me_later"),
    Rate            ("rate"),
    RatingCompleted ("rate_completed"),
    DontAskAgain    ("dont_ask_again"),
    NeverAskedBefore("never_asked_before"),
    Initialized     ("initialized")
    ;

    private final String settingName;

    AppRateStatus(String name) {
        this.settingName = name;
    }

    @Override
    public String toString() {
        return this.settingName;
    }
}
