package de.welnenor.android.calendar.Layout;

/**
 * Marker type that adds nothing beyond the plain identifier.
 */
public interface SimpleSettingIdentifier extends SettingIdentifier {
}
