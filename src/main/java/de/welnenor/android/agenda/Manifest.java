/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package de.welnenor.android.agenda;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.welnenor.android.agenda.permission.C2D_MESSAGE";
    }
}
