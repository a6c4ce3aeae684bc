/*
 * Derives the completed key: for Title it is Title's identifier plus _completed, and wrapping that
 * in EventIsTodayDecorator gives an identifier ending in _title_completed_today.
 */
package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

/**
 * just appends "_completed" to an identifier
 */
public class EventIsCompletedDecorator extends AbstractDecorator
{
    public EventIsCompletedDecorator(LayoutSettingIdentifier identifier)
    {
        super(identifier);
    }

    @Override
    public String getIdentifier()
    {
        return getLayoutElement().getIdentifier() + "_completed";
    }
}
