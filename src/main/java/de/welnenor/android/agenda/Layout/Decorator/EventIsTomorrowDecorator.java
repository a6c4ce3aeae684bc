/*
 * Appends "_tomorrow" to the wrapped identifier; decorators are identifiers themselves, so they
 * nest: wrapping "X_allday" yields "X_allday_tomorrow".
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public class EventIsTomorrowDecorator extends AbstractDecorator {
    public EventIsTomorrowDecorator(LayoutSettingIdentifier element) {
        super(element);
    }

    @Override
    public String getIdentifier() {
        return getLayoutElement().getIdentifier() + "_tomorrow";
    }
}
