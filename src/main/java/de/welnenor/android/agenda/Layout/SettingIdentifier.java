package de.welnenor.android.agenda.Layout;

/**
 * Anything whose settings are looked up by a unique string key.
 */
public interface SettingIdentifier {
    /**
     * Identifier dient der eindeutigen Erkennung
     * des gewünschten Elements
     * z.B. wenn Settings geladen werden sollen
     * */
    String getIdentifier();
}
