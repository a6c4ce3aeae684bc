/*
 * Appends "_now" to the wrapped element's identifier, turning a base key such as "x" into "x_now"
 * so it gets its own setting.
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public class EventIsNowDecorator extends AbstractDecorator {
    public EventIsNowDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_now";
    }
}
