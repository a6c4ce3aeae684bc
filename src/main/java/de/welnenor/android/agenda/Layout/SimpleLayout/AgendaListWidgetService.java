/*
 * Hands the framework a new AgendaListRemoteViewsFactory per request, built from the application
 * context and the request intent.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AgendaListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaListRemoteViewsFactory(getApplicationContext(), intent);
    }

}
