/*
 * Derives the now key by suffixing the wrapped identifier; toString is not overridden here, so
 * unlike the enums it does not print the identifier.
 */
package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

/**
 * just appends "_now" to an identifier
 */
public class EventIsNowDecorator extends AbstractDecorator
{
    public EventIsNowDecorator(LayoutSettingIdentifier identifier)
    {
        super(identifier);
    }

    @Override
    public String getIdentifier()
    {
        return getLayoutElement().getIdentifier() + "_now";
    }
}
