/*
 * Derives a separate setting key by appending "_completed" to the wrapped identifier, so "x"
 * becomes "x_completed", and further decorators keep adding suffixes.
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public class EventIsCompletedDecorator extends AbstractDecorator {
    public EventIsCompletedDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_completed";
    }
}
