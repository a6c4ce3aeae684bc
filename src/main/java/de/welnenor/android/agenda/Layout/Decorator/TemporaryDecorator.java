/*
 * Appends "_temporary" to the wrapped element's identifier, so "X" becomes "X_temporary" as its
 * own key.
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public class TemporaryDecorator extends AbstractDecorator {
    public TemporaryDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_temporary";
    }
}
