/*
 * Base for decorators that wrap a layout identifier and derive a new key from it; subclasses only
 * override getIdentifier, reading the wrapped element through getLayoutElement and appending a
 * suffix.
 */
package de.welnenor.android.calendar.core.settings.identifier.decorator;

import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.settings.identifier.SettingIdentifier;

/**
 * decorator pattern. encapsulates element with another piece of information.
 */
public abstract class AbstractDecorator implements SettingIdentifierDecorator
{
    SettingIdentifier element;

    public AbstractDecorator(LayoutSettingIdentifier element)
    {
        this.element = element;
    }

    protected SettingIdentifier getLayoutElement()
    {
        return element;
    }

    /**
     * Does not forward to the wrapped element: every decorator reports an empty name.
     */
    @Override
    public String getName()
    {
        return "";
    }
}
