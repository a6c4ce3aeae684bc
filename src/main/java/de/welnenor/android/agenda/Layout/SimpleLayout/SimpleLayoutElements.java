/*
 * Names the simple layout's elements; getIdentifier joins the canonical enum class name and the
 * element name, e.g.
 * "de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutElements_date_info_for_day_mode",
 * toString returns that identifier and getName the bare name.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;

public enum SimpleLayoutElements implements LayoutSettingIdentifier {
    DateInformationForDayMode("date_info_for_day_mode");


    private final String uiElementName;

    SimpleLayoutElements(String uiElementName) {
        this.uiElementName = uiElementName;
    }

    @Override
    public String getIdentifier() {
        return getClass().getCanonicalName() + "_" + uiElementName;
    }

    @Override
    public String getName() {
        return uiElementName;
    }

    @Override
    public String toString() {
        return this.getIdentifier();
    }
}
