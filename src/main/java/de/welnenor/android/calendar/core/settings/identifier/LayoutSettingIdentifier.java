/*
 * Layout identifiers also expose the bare element name beside the full key.
 */
package de.welnenor.android.calendar.core.settings.identifier;

public interface LayoutSettingIdentifier extends SettingIdentifier
{
    /**
     * just the plain element name
     * @return the name
     */
    String getName();
}
