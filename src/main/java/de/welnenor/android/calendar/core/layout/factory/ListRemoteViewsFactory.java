/*
 * Turns each event of the loaded list into a RemoteViews row for the simple list widget. buildView
 * sends calendar events, and promotion events converted into calendar events, through buildItem
 * and adds the open-calendar action. Week dividers and the no-events placeholder use base class
 * builders, and any other type gets the empty layout. buildItem chooses one of four layouts from
 * the single-line and list background settings, and lets a preview view update itself or replace
 * that layout. It then applies the base class setup steps with one Builder. init reads the
 * settings and onCreate loads the events.
 */
package de.welnenor.android.calendar.core.layout.factory;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.core.events.PromotionEvent;
import de.welnenor.android.calendar.core.events.WeekDividerEvent;
import de.welnenor.android.calendar.core.layout.builder.Builder;
import de.welnenor.android.calendar.core.preview.PreviewRemoteView;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class ListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {


    public ListRemoteViewsFactory(final Context context, final Intent intent) {
        super(context, intent);
    }


    /**
     * Create a view using the widget settings.
     */
    protected RemoteViews buildItem(final CalendarEvent calendarEvent, final int position) {
        // If a layout needs to be updated manually for the preview,
        // this needs to be done in a different way than below.
        if (getPreviewRemoteView() != null) {
            PreviewRemoteView previewRV = getPreviewRemoteView();
            // When the preview handles the row itself, none of the layout choice or setup below
            // runs.
            if (getPreviewRemoteView().manuallyUpdated(this, calendarEvent, position)) {
                return previewRV;
            }
        }

        RemoteViews rv;
        Builder builder;

        // Two settings give four layouts: single-line or not, each with or without the list item
        // background.
        if (getWidgetSettings().isUseSinglelineLayout()) {
            if (getWidgetSettings().isListitemBackgroundEnabled()) {
                rv = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_single_line_with_listbackground);
            }
            else {
                rv = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_single_line);
            }
            builder = createBuilder(calendarEvent);
        }
        else {
            if (getWidgetSettings().isListitemBackgroundEnabled()) {
                rv = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_with_listbackground);
            }
            else {
                rv = new RemoteViews(context.getPackageName(), R.layout.listitem_simple);
            }
            builder = createBuilder(calendarEvent);
        }
        // In preview the preview view takes the place of the chosen layout.
        if (getPreviewRemoteView() != null) {
            rv = getPreviewRemoteView();
        }

        // The progress container is emptied and hidden for every row; setupProgressBar at the end
        // decides whether to fill it.
        rv.removeAllViews(R.id.progress);
        rv.setInt(R.id.progress, "setVisibility", View.GONE);

        EventHappen when = calendarEvent.when();
        // The completed flag is set on the builder before the builder is passed to the setup steps
        // below.
        builder.isCompleted(calendarEvent.isCompleted());

        setupPaddings(rv, calendarEvent, position);

        setupWhen(calendarEvent, when, builder);

        setupMultiline(rv);

        // Badge
        setupBadge(rv, builder, calendarEvent);
        // Unlike the agenda factory, the badge is set up before the event details here, and the
        // progress bar comes last.
        setupEventDetails(rv, builder, calendarEvent, position, when);

        // Title
        builder.property(GeneralLayoutElements.Title);
        rv.setTextViewText(titleId, getTitle(calendarEvent, builder));

        // Calendar color indicator
        setupCalendarColorIndicator(rv, calendarEvent);

        // Progress Bar
        setupProgressBar(rv, builder, calendarEvent);

        return rv;
    }


    /**
     * Main building entry.
     */
    @Override
    protected RemoteViews buildView(final int position, final Event event) {
        // Calendar events are built by buildItem and then made clickable with the open-calendar
        // action.
        if (event instanceof CalendarEvent) {
            CalendarEvent calendarEvent = (CalendarEvent) event;
            RemoteViews rv = buildItem(calendarEvent, position);

            addOpenCalendarItem(rv, calendarEvent);

            return rv;
        }
        if (event instanceof WeekDividerEvent) {
            return buildAgendaWeekListitem((WeekDividerEvent) event, position);
        }
        else if (event instanceof NoEventsPlaceholderEvent) {
            return handleEmptyList(event);
        }
        else if (event instanceof PromotionEvent) {
            // A promotion event is shown as an ordinary calendar row: it is converted first, then
            // built and made clickable exactly like a calendar event.
            CalendarEvent calendarEvent = ((PromotionEvent) event).toCalendarEvent();
            RemoteViews rv = buildItem(calendarEvent, position);
            addOpenCalendarItem(rv, calendarEvent);
            return rv;
        }

        // Any other event type gets the empty list item layout without a click action.
        return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
    }


    @Override
    public long getItemId(final int i) {
        // The position doubles as the item id, which hasStableIds declares stable.
        return i;
    }


    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.listitem_loading);
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public void init() {
        // init only reads the settings; events are loaded separately in onCreate.
        initializeSettings();
    }


    @Override
    public void onCreate() {
        loadEvents();
    }

    @Override
    public void onDestroy() {
    }

}
