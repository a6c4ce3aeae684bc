package de.welnenor.android.calendar.settings.identifier;

public interface SettingIdentifier
{
    String getIdentifier();
}
