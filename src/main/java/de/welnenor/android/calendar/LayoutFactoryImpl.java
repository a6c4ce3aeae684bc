/*
 * Chooses layout resources for the widget: a default SimpleLayout, a variant whose three layout
 * ids point at notification resources, and a RemoteViews root picked from the widget's display
 * mode.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.layout.Layout;
import de.welnenor.android.calendar.core.layout.LayoutFactory;

public class LayoutFactoryImpl implements LayoutFactory {
    @Override
    public Layout createLayout() {
        return new SimpleLayout();
    }

    @Override
    public Layout createNotificationWidgetLayout() {
        SimpleLayout notificationLayout = new SimpleLayout();
        // Daily and inline daily views share one notification resource, so both render the same
        // layout there.
        notificationLayout.setDailyLayoutId(R.layout.widget_simple_daily_for_notification);
        notificationLayout.setInlineDailyLayoutId(R.layout.widget_simple_daily_for_notification);
        notificationLayout.setSimpleLayoutId(R.layout.widget_simple_for_notification);
        return notificationLayout;
    }

    @Override
    public RemoteViews getRemotView(Context context, WidgetInstanceSettings widgetInstanceSettings) {
        // Simple display mode gets the simple root layout, and any other mode falls back to the
        // daily one.
        if (widgetInstanceSettings.isSimpleDisplayMode())
            return new RemoteViews(context.getPackageName(), R.layout.widget_simple);
        else
            return new RemoteViews(context.getPackageName(), R.layout.widget_simple_daily);
    }
}
