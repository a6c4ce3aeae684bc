package de.welnenor.android.agenda.Layout;

/**
 * Simple ohne name
 * */
public interface SimpleSettingIdentifier extends SettingIdentifier {
}
