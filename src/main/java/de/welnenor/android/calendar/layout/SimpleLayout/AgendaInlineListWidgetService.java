package de.welnenor.android.calendar.Layout.SimpleLayout;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the widget list host with a factory built on the application context.
 */
public class AgendaInlineListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaInlineListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
