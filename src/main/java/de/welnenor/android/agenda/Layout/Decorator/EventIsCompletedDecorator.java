/*
 * Appends "_completed" to the wrapped element's identifier, so "X" becomes "X_completed", a
 * separate key for completed events.
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public class EventIsCompletedDecorator extends AbstractDecorator {
    public EventIsCompletedDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_completed";
    }
}
