/*
 * Contract for a theme: identity and display data plus two database operations, one deploying the
 * theme as a new layout template, one applying it to an existing layout by id.
 */
package de.welnenor.android.calendar.core.themes;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interfaces for theming capabilities
 */
public interface Theme
{
    /**
     * get the readable id of this theme.
     *
     * @return the theme id
     */
    String getId();

    /**
     * the display name for the ui
     *
     * @return the display name
     */
    String getName();


    /**
     * @return the author of this theme
     */
    String getAuthor();

    /**
     * this theme will be deployed into the database as layout.
     *
     * @param db       on which to operate
     * @throws Exception db persistence fail
     */
    void deployAsTemplate(SQLiteDatabase db) throws Exception;

	/**
	 * ThemeBase gives this an empty body, so a theme changes an existing layout only if it
	 * overrides this.
	 */
	void apply(SQLiteDatabase db, int layoutId);
}
