/*
 * Derives a tomorrow-specific setting key by appending "_tomorrow" to the wrapped identifier, for
 * example "x" becomes "x_tomorrow".
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public class EventIsTomorrowDecorator extends AbstractDecorator {
    public EventIsTomorrowDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_tomorrow";
    }
}
