/*
 * Contract for a named theme that is applied to a widget or stored as a database template.
 */
package de.welnenor.android.agenda.Themes;

import android.database.sqlite.SQLiteDatabase;

public interface Theme{
    String getId();
    String getName();
    String getAuthor();
    void apply(SQLiteDatabase data, int widgetId);
    void deployAsTemplate(SQLiteDatabase data) throws Exception;
}
