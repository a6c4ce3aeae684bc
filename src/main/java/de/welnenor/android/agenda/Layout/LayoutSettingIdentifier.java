package de.welnenor.android.agenda.Layout;

/**
 * Setting identifier that also has a display name, separate from its lookup key.
 */
public interface LayoutSettingIdentifier extends SettingIdentifier {

    /**
     * Name dient der Visualisierung
     * z.B. in den Einstellungen
     * Ist abweichend zu getIdentifier()
     * */
    String getName();
}
