/*
 * Maps three notification display modes to the codes "0", "1" and "2", which toString returns
 * instead of the constant name.
 */
package de.welnenor.android.agenda.Settings;

public enum PreferenceShowNotificationWidget {
    Off("0"),
    Always("1"),
    IfNotEmpty("2");

    private final String settingName;

    PreferenceShowNotificationWidget(String type) {
        settingName = type;
    }

    @Override
    public String toString() {
        return settingName;
    }
}
