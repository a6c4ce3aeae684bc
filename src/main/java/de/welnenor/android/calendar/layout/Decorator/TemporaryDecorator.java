/*
 * Appends "_temporary" to the wrapped identifier, so "x" becomes "x_temporary"; it stacks with the
 * other suffix decorators.
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public class TemporaryDecorator extends AbstractDecorator {
    public TemporaryDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_temporary";
    }
}
