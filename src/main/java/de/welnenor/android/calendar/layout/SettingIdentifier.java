/*
 * Root contract for anything that yields an identifier string, which the decorators extend by
 * adding suffixes.
 */
package de.welnenor.android.calendar.Layout;

public interface SettingIdentifier {
    String getIdentifier();
}
