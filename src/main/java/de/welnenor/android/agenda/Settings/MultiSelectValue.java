/*
 * Supplies the text, subtext, nullable color and key of each selectable row.
 */
package de.welnenor.android.agenda.Settings;

public interface MultiSelectValue {
    String getValue();

    String getKey();

    Integer getColor();

    String getSubValue();
}
