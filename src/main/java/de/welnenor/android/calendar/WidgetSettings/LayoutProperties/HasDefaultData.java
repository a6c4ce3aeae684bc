/*
 * Contract for types that write default data into a given SQLite database through deploy, which
 * may throw any exception.
 */
package de.welnenor.android.calendar.WidgetSettings.LayoutProperties;

import android.database.sqlite.SQLiteDatabase;

public interface HasDefaultData {
    void deploy(SQLiteDatabase readableDatabase) throws Exception;
}
