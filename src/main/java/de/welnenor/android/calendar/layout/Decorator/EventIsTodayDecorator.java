/*
 * Appends "_today" to the wrapped identifier, so a base key "x" becomes "x_today", and wrapping
 * this again adds more suffixes.
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public class EventIsTodayDecorator extends AbstractDecorator {
    public EventIsTodayDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_today";
    }
}
