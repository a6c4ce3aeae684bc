/*
 * Exposes the package's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package de.welnenor.android.calendar;

public final class Manifest {
	public final static class permission {
		public final static String C2D_MESSAGE = "de.welnenor.android.calendar.permission.C2D_MESSAGE";
	}
}
