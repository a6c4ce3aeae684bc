/*
 * Wraps a plain setting name into a stored-settings key by adding a fixed class-based prefix.
 */
package de.welnenor.android.calendar.Settings;

import de.welnenor.android.calendar.Layout.SimpleSettingIdentifier;

public class KeyDecorator implements SimpleSettingIdentifier {
    private final String settingName;

    public KeyDecorator(String settingName){
        this.settingName = settingName;
    }

    @Override
    public String getIdentifier() {
        // Example: "x" becomes "de.welnenor.android.calendar.Settings.KeyDecorator_x". Changing the
        // prefix orphans settings already stored.
        return "de.welnenor.android.calendar.Settings.KeyDecorator_" + settingName;
    }

    /**
     * Returns the full stored key, so string concatenation yields the prefixed key.
     */
    @Override
    public String toString(){
        return this.getIdentifier();
    }
}
