/*
 * Ties each notification widget display choice to a fixed digit string, which toString returns, so
 * a chosen constant can be stored and compared as that string.
 */
package de.welnenor.android.calendar.core.settings;

/**
 * toString gives the stored value: "0" Off, "1" Always, "2" IfNotEmpty.
 */
public enum PreferenceShowNotificationWidget {
	Off("0"),
    Always("1"),
	IfNotEmpty("2");

    final private String settingName;

    PreferenceShowNotificationWidget(final String settingName) {
        this.settingName = settingName;
    }

    @Override
    public String toString() {
        return settingName;
    }
}
