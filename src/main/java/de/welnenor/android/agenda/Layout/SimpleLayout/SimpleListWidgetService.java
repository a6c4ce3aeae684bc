/*
 * Hands the framework a new ListRemoteViewsFactory per request, built from the application context
 * and the request intent.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SimpleListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(getApplicationContext(), intent);
    }

}
