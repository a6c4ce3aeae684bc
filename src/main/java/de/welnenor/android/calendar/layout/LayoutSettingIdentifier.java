/*
 * A setting identifier that, besides its identifier string, also exposes a name.
 */
package de.welnenor.android.calendar.Layout;

public interface LayoutSettingIdentifier extends SettingIdentifier {
    String getName();
}
