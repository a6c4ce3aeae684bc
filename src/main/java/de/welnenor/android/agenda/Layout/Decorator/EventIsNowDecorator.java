/*
 * Appends "_now" to the wrapped element's identifier, so "X" becomes "X_now", a separate key for
 * running events.
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public class EventIsNowDecorator extends AbstractDecorator {
    public EventIsNowDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_now";
    }
}
