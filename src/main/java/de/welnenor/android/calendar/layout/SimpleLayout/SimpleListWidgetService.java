/*
 * Hands the simple list widget a ListRemoteViewsFactory built from the application context and the
 * request intent.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SimpleListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(this.getApplicationContext(),
                intent);
    }
}
