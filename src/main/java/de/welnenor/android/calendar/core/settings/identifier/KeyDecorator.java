/*
 * Builds a simple-setting identifier from a setting name given at run time by appending it to a
 * fixed prefix; a null name is appended as the text null by string concatenation.
 */
package de.welnenor.android.calendar.core.settings.identifier;

public class KeyDecorator implements SimpleSettingIdentifier
{
    private final String settingName;

    public KeyDecorator(String settingName)
    {
        this.settingName = settingName;
    }

    @Override
    public String getIdentifier()
    {
        return "de.welnenor.android.calendar.Settings.KeyDecorator_" + settingName;
    }

    @Override
    public String toString()
    {
        return getIdentifier();
    }
}
