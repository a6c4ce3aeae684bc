package de.welnenor.android.calendar.core.settings;

/**
 * Item shown in MultiSelectAdapter; a null color hides the row's dot.
 */
public interface MultiSelectValue {
    String getKey();
    String getValue();
    String getSubValue();
    Integer getColor();
}
