/*
 * Derives the today key of a layout identifier; passing null to the constructor leads to a
 * NullPointerException once getIdentifier dereferences the wrapped element.
 */
package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

/**
 * just appends "_today" to an identifier
 */
public class EventIsTodayDecorator extends AbstractDecorator
{
    public EventIsTodayDecorator(LayoutSettingIdentifier identifier)
    {
        super(identifier);
    }

    @Override
    public String getIdentifier()
    {
        return getLayoutElement().getIdentifier() + "_today";
    }
}
