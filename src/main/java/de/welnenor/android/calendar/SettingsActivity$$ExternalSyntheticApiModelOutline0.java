/*
 * Static helpers that build an ExifInterface from an InputStream and a NotificationChannel from an
 * id, a name and an importance level, each passing its arguments straight through, plus two empty
 * no-argument methods.
 */
package de.welnenor.android.calendar;

import android.app.NotificationChannel;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final /* synthetic */ class SettingsActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ ExifInterface m(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ void m() {}

    public static /* synthetic */ void m$1() {}
}
