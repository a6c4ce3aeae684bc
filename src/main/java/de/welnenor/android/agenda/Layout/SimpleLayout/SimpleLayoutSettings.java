/*
 * Keys for simple layout settings: one separator color key and eight use-default keys covering
 * titles and details for Now, Today, Tomorrow and Completed. getIdentifier prefixes the canonical
 * enum class name, e.g. DetailsUseDefaultForNow gives
 * "de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings_details_now_use_default",
 * and toString returns the same string, so a constant yields its full key wherever it is turned
 * into a string.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import de.welnenor.android.agenda.Layout.SimpleSettingIdentifier;

public enum SimpleLayoutSettings implements SimpleSettingIdentifier {
    SeparatorColor("separator_color"),

    TitleUseDefaultForNow("title_now_use_default"),
    TitleUseDefaultForToday("title_today_use_default"),
    TitleUseDefaultForTomorrow("title_tomorrow_use_default"),
    TitleUseDefaultForCompleted("title_completed_use_default"),

    DetailsUseDefaultForNow("details_now_use_default"),
    DetailsUseDefaultForToday("details_today_use_default"),
    DetailsUseDefaultForTomorrow("details_tomorrow_use_default"),
    DetailsUseDefaultForCompleted("details_completed_use_default");


    private final String settingName;

    SimpleLayoutSettings(String settingName) {
        this.settingName = settingName;
    }

    @Override
    public String getIdentifier() {
        return getClass().getCanonicalName() + "_" + settingName;
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
