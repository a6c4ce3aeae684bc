package de.welnenor.android.calendar.settings.identifier;

public interface SimpleSettingIdentifier extends SettingIdentifier
{

}
