/*
 * Marker interface that adds nothing to LayoutSettingIdentifier; the decorators here implement it
 * through AbstractDecorator.
 */
package de.welnenor.android.calendar.Layout.Decorator;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public interface SettingIdentifierDecorator extends LayoutSettingIdentifier {
}
