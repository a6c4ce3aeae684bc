/*
 * Base for identifier decorators. It keeps the wrapped identifier for subclasses to extend, and
 * every decorator reports an empty name unless a subclass overrides getName.
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;
import de.welnenor.android.calendar.Layout.SettingIdentifier;

public abstract class AbstractDecorator implements SettingIdentifierDecorator {
    SettingIdentifier element;

    public AbstractDecorator(LayoutSettingIdentifier element) {
        this.element = element;
    }

    protected SettingIdentifier getLayoutElement() {
        return element;
    }

    @Override
    public String getName() {
        return "";
    }
}
