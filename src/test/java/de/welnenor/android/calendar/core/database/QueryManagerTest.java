/*
 * Runs createLayout against an in-memory SQLite database with a bare layout table, checking that a
 * repeated name and type returns the first row's id instead of adding a row.
 */
package de.welnenor.android.calendar.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryManagerTest {
    @Test
    public void createLayoutReturnsTheExistingIdForTheSameNameAndType() throws Exception {
        // A null path gives an in-memory database that is discarded when closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table layout (_id integer primary key autoincrement, name text, type text);");
        int first = QueryManager.createLayout(db, "simple", "list");
        int second = QueryManager.createLayout(db, "daily", "list");
        assertTrue(first >= 0);
        assertEquals(first, QueryManager.createLayout(db, "simple", "list"));
        assertTrue(second != first);
    }
}
