/*
 * Common contract for every setting key: one method giving its full identifier string.
 */
package de.welnenor.android.calendar.core.settings.identifier;

public interface SettingIdentifier
{
    String getIdentifier();
}
