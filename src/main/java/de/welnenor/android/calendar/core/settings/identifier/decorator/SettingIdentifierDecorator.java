package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

/**
 * marker interface for identifiers that decorate another layout setting identifier.
 */
public interface SettingIdentifierDecorator extends LayoutSettingIdentifier
{
}
