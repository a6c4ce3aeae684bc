/*
 * Derives the tomorrow key, so wrapping GeneralLayoutElements.AppointmentDetails yields that
 * constant's identifier ending in _appointment_details_tomorrow.
 */
package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;

/**
 * just appends "_tomorrow" to an identifier
 */
public class EventIsTomorrowDecorator extends AbstractDecorator
{
    public EventIsTomorrowDecorator(LayoutSettingIdentifier identifier)
    {
        super(identifier);
    }

    @Override
    public String getIdentifier()
    {
        return getLayoutElement().getIdentifier() + "_tomorrow";
    }
}
