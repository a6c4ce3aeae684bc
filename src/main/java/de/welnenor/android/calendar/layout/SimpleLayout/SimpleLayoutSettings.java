/*
 * Lists the simple layout's settings: a separator color, plus flags that choose default styling
 * for title and details in the now, today, tomorrow and completed states.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import de.welnenor.android.calendar.Layout.SimpleSettingIdentifier;

public enum SimpleLayoutSettings implements SimpleSettingIdentifier {
    SeparatorColor("separator_color"),
    TitleUseDefaultForNow("title_now_use_default"),
    TitleUseDefaultForToday("title_today_use_default"),
    TitleUseDefaultForTomorrow("title_tomorrow_use_default"),
    TitleUseDefaultForCompleted("title_completed_use_default"),
    DetailsUseDefaultForNow("details_now_use_default"),
    DetailsUseDefaultForToday("details_today_use_default"),
    DetailsUseDefaultForTomorrow("details_tomorrow_use_default"),
    DetailsUseDefaultForCompleted("details_completed_use_default"),
    ;

    private final String settingName;

    private SimpleLayoutSettings(String settingName) {
        this.settingName = settingName;
    }

    @Override
    public String getIdentifier() {
        // Example: TitleUseDefaultForNow gives
        // de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutSettings_title_now_use_default,
        // which toString also returns.
        return this.getClass().getName() + "_" + settingName;
    }

    @Override
    public String toString() {
        return this.getIdentifier();
    }
}
