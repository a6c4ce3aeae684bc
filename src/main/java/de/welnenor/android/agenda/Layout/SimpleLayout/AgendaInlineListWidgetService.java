/*
 * Widget service that answers each adapter request with an inline agenda factory built on the
 * application context and the request intent.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AgendaInlineListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaInlineListRemoteViewsFactory(this.getApplicationContext(),
                intent);
    }
}
