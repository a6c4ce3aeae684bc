/*
 * Hands the collection widget host an AgendaListRemoteViewsFactory built from the application
 * context and the incoming intent.
 */
package de.welnenor.android.calendar.core.layout.factory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AgendaListWidgetService extends RemoteViewsService {


    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new AgendaListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
