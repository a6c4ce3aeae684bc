/*
 * Hands the list widget host a new AgendaInlineListRemoteViewsFactory for each request, built from
 * the application context and the request's intent.
 */
package de.welnenor.android.calendar.core.layout.factory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AgendaInlineListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaInlineListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
