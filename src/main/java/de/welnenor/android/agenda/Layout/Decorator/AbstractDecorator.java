/*
 * Base for decorators that wrap a layout setting identifier; subclasses derive a new identifier by
 * reading the wrapped element through getLayoutElement and extending its key.
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;
import de.welnenor.android.agenda.Layout.SettingIdentifier;

abstract class AbstractDecorator implements SettingIdentifierDecorator {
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
