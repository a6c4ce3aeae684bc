/*
 * Lists the plain settings of the simple layout: a separator color and flags named per event state
 * (now, today, tomorrow, completed) for title and details. Each identifier is a fixed prefix plus
 * the setting name, and toString returns it so a constant prints as its key.
 */
package de.welnenor.android.calendar.core.settings.identifier;

public enum SimpleLayoutSettings implements SimpleSettingIdentifier
{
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

    SimpleLayoutSettings(String settingName)
    {
        this.settingName = settingName;
    }

    @Override
    public String getIdentifier()
    {
        return "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutSettings_" + settingName;
    }

    @Override
    public String toString()
    {
        return getIdentifier();
    }
}
