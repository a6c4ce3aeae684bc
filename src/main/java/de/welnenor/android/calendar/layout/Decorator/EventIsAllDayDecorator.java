/*
 * Appends "_allday" to the wrapped identifier, and stacked decorators chain their suffixes: "x"
 * wrapped by today, then all-day, gives "x_today_allday".
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public class EventIsAllDayDecorator extends AbstractDecorator {
    public EventIsAllDayDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_allday";
    }
}
