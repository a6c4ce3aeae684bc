package de.welnenor.android.agenda.Settings;

import de.welnenor.android.agenda.Layout.SimpleSettingIdentifier;

/**
 * The identifier is the canonical class name, "_" and the name, e.g.
 * "de.welnenor.android.agenda.Settings.KeyDecorator_x".
 */
public class KeyDecorator implements SimpleSettingIdentifier {
    private final String settingName;

    public KeyDecorator(String name) {
        this.settingName = name;
    }

    @Override
    public String getIdentifier() {
        return this.getClass().getCanonicalName() + "_" + settingName;
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
