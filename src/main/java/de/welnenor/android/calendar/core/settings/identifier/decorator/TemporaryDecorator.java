/*
 * Derives a temporary variant of a layout identifier by appending a suffix, giving a key string
 * distinct from the undecorated one.
 */
package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

/**
 * just appends "_temporary" to an identifier
 */
public class TemporaryDecorator extends AbstractDecorator
{
    public TemporaryDecorator(LayoutSettingIdentifier identifier)
    {
        super(identifier);
    }

    @Override
    public String getIdentifier()
    {
        return getLayoutElement().getIdentifier() + "_temporary";
    }
}
