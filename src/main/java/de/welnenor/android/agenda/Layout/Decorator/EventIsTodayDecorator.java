/*
 * Appends "_today" to the wrapped element's identifier, so "X" becomes "X_today", a separate key
 * for today's events.
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public class EventIsTodayDecorator extends AbstractDecorator {
    public EventIsTodayDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_today";
    }
}
