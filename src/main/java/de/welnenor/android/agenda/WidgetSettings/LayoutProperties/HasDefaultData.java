/*
 * Contract for types that write default data into an SQLite database; deploy may throw any
 * Exception, so callers must handle failure.
 */
package de.welnenor.android.agenda.WidgetSettings.LayoutProperties;

import android.database.sqlite.SQLiteDatabase;

public interface HasDefaultData {
    void deploy(SQLiteDatabase database) throws Exception;
}
