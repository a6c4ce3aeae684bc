/*
 * Appends "_allday" to the wrapped element's identifier, so "X" becomes "X_allday", a separate key
 * for all-day events.
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public class EventIsAllDayDecorator extends AbstractDecorator {
    public EventIsAllDayDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_allday";
    }
}
