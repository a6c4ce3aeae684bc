/*
 * Builds the rows of the simple list widget. buildView sends calendar events through buildItem and
 * adds the open-calendar click, and it does the same for promotion events after converting them to
 * calendar events. Week dividers and the no-events placeholder use base-class builders, and other
 * types get an empty row. buildItem picks one of four layouts, yields to a preview view, then runs
 * the base-class setup steps on one Builder and sets the title. Events are loaded in onCreate, and
 * init only initializes settings.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.calendar.Events.CalendarEvent;
import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.Events.PromotionEvent;
import de.welnenor.android.calendar.Events.WeekDividerEvent;
import de.welnenor.android.calendar.Layout.Builder;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Settings.GeneralLayoutElements;
import de.welnenor.android.calendar.WidgetSettings.LayoutProperties.EventHappen;

public class ListRemoteViewsFactory extends ListRemoteViewsFactoryBase
        implements RemoteViewsService.RemoteViewsFactory {

    public ListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void onCreate() {
        this.loadEvents();
    }

    @Override
    public void init() {
        initializeSettings();
    }

    /**
     * Works on CalendarEvent only. The setup calls share one Builder, and the Title property is
     * set on it just before the title text is written.
     */
    protected RemoteViews buildItem(CalendarEvent event, int eventIndex) {
        final Builder b;
        RemoteViews simpleItemView;

        // previews
        if (this.getPreviewRemoteView() != null) {
            // If manuallyUpdated returns true, the preview is returned before any layout is built.
            // Otherwise a layout is still built below and then replaced by the preview again,
            // while its Builder is kept.
            simpleItemView = this.getPreviewRemoteView();
            if (this.getPreviewRemoteView().manuallyUpdated(this, event, eventIndex)) {
                return simpleItemView;
            }
        }

        // Four layouts: single-line or multi-line, each with or without a list-item background.
        // A preview view from above takes the place of the chosen layout. The builder is created
        // only after the layout choice.
        if (getWidgetSettings().useSinglelineLayout) {
            if (getWidgetSettings().listitemBackgroundEnabled) {
                simpleItemView = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_single_line_with_listbackground);
            } else {
                simpleItemView = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_single_line);
            }
            b = createBuilder(event);
        } else {
            if (getWidgetSettings().listitemBackgroundEnabled) {
                simpleItemView = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_with_listbackground);
            } else {
                simpleItemView = new RemoteViews(context.getPackageName(), R.layout.listitem_simple);
            }
            b = createBuilder(event);
        }
        if (this.getPreviewRemoteView() != null) {
            simpleItemView = this.getPreviewRemoteView();
        }

        // Clears and hides the progress container, so the row has no progress bar unless
        // setupProgressBar, which runs last here, adds one.
        simpleItemView.removeAllViews(R.id.progress);
        simpleItemView.setInt(R.id.progress, "setVisibility", View.GONE);
        EventHappen happen = event.when();
        b.isCompleted(event.isCompleted());

        setupPaddings(simpleItemView, event, eventIndex);

        setupWhen(event, happen, b);

        setupMultiline(simpleItemView);

        setupBadge(simpleItemView, b, event);

        setupEventDetails(simpleItemView, b, event, eventIndex, happen);

        b.property(GeneralLayoutElements.Title);
        simpleItemView.setTextViewText(titleId, getTitle(event, b));

        setupCalendarColorIndicator(simpleItemView, event);

        setupProgressBar(simpleItemView, b, event);

        return simpleItemView;
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {
        if (event instanceof CalendarEvent) {
            CalendarEvent calendarEvent = (CalendarEvent) event;
            RemoteViews remoteView = buildItem(calendarEvent, position);

            addOpenCalendarItem(remoteView, calendarEvent);

            return remoteView;
        } else if (event instanceof WeekDividerEvent) {
            return buildAgendaWeekListitem((WeekDividerEvent) event, position);
        } else if (event instanceof NoEventsPlaceholderEvent) {
            return this.handleEmptyList(event);
        } else if (event instanceof PromotionEvent) {
            // A promotion event is converted first and then handled like a calendar event. Its
            // click handler is built from the converted event.
            CalendarEvent calendarEvent = ((PromotionEvent) event).toCalendarEvent();
            RemoteViews remoteView = buildItem(calendarEvent, position);

            addOpenCalendarItem(remoteView, calendarEvent);

            return remoteView;
        } else {
            // Any other event type becomes an empty row.
            return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and hasStableIds returns true, so a position keeps its id across
        // reloads even when the event at it changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when
        // getViewAt() is slow.) If you return null here, you will get the
        // default loading view.
        return new RemoteViews(context.getPackageName(),
                R.layout.listitem_loading);
    }

    @Override
    public void onDestroy() {
        // In onDestroy() you should tear down anything that was setup for your
        // data source, eg. cursors, connections, etc.
    }
}
