/*
 * Derives the all-day key of a layout identifier; since decorators are layout identifiers
 * themselves they can wrap each other, and suffixes accumulate from the innermost outward.
 */
package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

/**
 * just appends "_allday" to an identifier
 */
public class EventIsAllDayDecorator extends AbstractDecorator
{
    public EventIsAllDayDecorator(LayoutSettingIdentifier identifier)
    {
        super(identifier);
    }

    @Override
    public String getIdentifier()
    {
        return getLayoutElement().getIdentifier() + "_allday";
    }
}
