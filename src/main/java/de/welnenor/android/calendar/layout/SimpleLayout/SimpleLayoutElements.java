/*
 * Names simple-layout UI elements for layout settings. Each identifier joins the enum's fully
 * qualified class name and the element name with an underscore, and toString returns that
 * identifier.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;

public enum SimpleLayoutElements implements LayoutSettingIdentifier {
    DateInformationForDayMode("date_info_for_day_mode");

    private final String uiElementName;

    private SimpleLayoutElements(String uiElementName) {
        this.uiElementName = uiElementName;
    }

    @Override
    public String getIdentifier() {
        return this.getClass().getName() + "_" + uiElementName;
    }

    @Override
    public String getName() {
        return this.uiElementName;
    }

    @Override
    public String toString() {
        return this.getIdentifier();
    }
}
