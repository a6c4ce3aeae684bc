/*
 * Hands the collection widget host a ListRemoteViewsFactory built from the application context and
 * the incoming intent.
 */
package de.welnenor.android.calendar.core.layout.factory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SimpleListWidgetService extends RemoteViewsService {


    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new ListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
