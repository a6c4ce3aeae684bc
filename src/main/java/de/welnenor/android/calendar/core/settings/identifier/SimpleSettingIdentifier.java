/*
 * Marks identifiers of plainly valued settings, keeping them apart from layout identifiers in
 * typed maps.
 */
package de.welnenor.android.calendar.core.settings.identifier;

public interface SimpleSettingIdentifier extends SettingIdentifier
{

}
