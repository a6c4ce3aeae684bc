package de.welnenor.android.calendar.settings.identifier;

public interface LayoutSettingIdentifier extends SettingIdentifier
{
    /**
     * just the plain element name
     * @return the name
     */
    String getName();
}
