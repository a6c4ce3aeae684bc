/*
 * Holds the layout element for date information in day mode, keyed like GeneralLayoutElements but
 * under a different prefix, so its identifier differs from any general element's; toString returns
 * the identifier.
 */
package de.welnenor.android.calendar.core.settings.identifier;

public enum SimpleLayoutElements implements LayoutSettingIdentifier
{
    DateInformationForDayMode("date_info_for_day_mode");

    private final String uiElementName;

    SimpleLayoutElements(String uiElementName)
    {
        this.uiElementName = uiElementName;
    }

    @Override
    public String getIdentifier()
    {
        return "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutElements_" + uiElementName;
    }

    @Override
    public String getName()
    {
        return uiElementName;
    }

    @Override
    public String toString()
    {
        return getIdentifier();
    }
}
