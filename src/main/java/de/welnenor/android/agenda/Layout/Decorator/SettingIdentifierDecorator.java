/*
 * Marks decorators; being a LayoutSettingIdentifier, one decorator can wrap another.
 */
package de.welnenor.android.agenda.Layout.Decorator;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public interface SettingIdentifierDecorator extends LayoutSettingIdentifier {

}
