/*
 * Lets settings fragments and their host activity find each other without knowing each other's
 * classes: a fragment stores itself here, and the activity reads it back to pass on activity
 * results.
 */
package de.welnenor.android.calendar.core.activities;

import android.preference.PreferenceFragment;

/**
 * The settings screen that hosts the settings fragments. Each fragment registers itself as the
 * current one when it is attached, so the activity can hand it the results of the activities it
 * started.
 */
public interface CalendarSettingsActivity {
    /**
     * The fragment shown last, or null before any registered.
     */
    PreferenceFragment getCurrentFragment();

    /**
     * Called by each fragment as it attaches; the most recent call wins.
     */
    void setCurrentFragment(PreferenceFragment currentFragment);
}
