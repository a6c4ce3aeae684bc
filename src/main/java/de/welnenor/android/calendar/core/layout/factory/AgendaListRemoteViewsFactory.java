/*
 * Turns each event of the loaded list into a RemoteViews row for an agenda-style collection
 * widget. buildView is the entry point for each position. Week dividers and the no-events
 * placeholder go to builders of the base class. Calendar events and empty-day placeholders go
 * either to the single-line agenda layout or to buildItem, and then get the open-calendar action.
 * buildItem picks a layout, lets a preview view take over, and then runs the base class setup
 * steps in a fixed order against one Builder.
 */
package de.welnenor.android.calendar.core.layout.factory;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.core.events.WeekDividerEvent;
import de.welnenor.android.calendar.core.layout.builder.Builder;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class AgendaListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {


    public AgendaListRemoteViewsFactory(final Context context, final Intent intent) {
        super(context, intent);
    }


    /**
     * Create a view using the widget settings.
     */
    protected RemoteViews buildItem(final Event calendarEvent, final int position) {
        EventHappen when = calendarEvent.when();
        // Empty-day placeholders always get their own layout, whatever the background setting;
        // other events get the background variant only when list item backgrounds are enabled.
        RemoteViews rv = calendarEvent instanceof EmptyDayPlaceholderEvent
            ? new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_empty_day)
            : getWidgetSettings().isListitemBackgroundEnabled()
            ? new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_with_listbackground)
            : new RemoteViews(context.getPackageName(), R.layout.listitem_agenda);


        // If a layout needs to be updated manually for the preview,
        // this needs to be done in a different way than below.
        if (getPreviewRemoteView() != null) {
            // A preview view replaces the layout chosen above; if it reports that it updated
            // itself for this event and position, the row is returned without any of the steps
            // below.
            rv = getPreviewRemoteView();
            if (getPreviewRemoteView().manuallyUpdated(this, calendarEvent, position)) {
                return rv;
            }
        }

        // Each row starts with the progress container emptied and hidden; setupProgressBar, which
        // runs later, decides whether it is filled.
        rv.removeAllViews(R.id.progress);
        rv.setInt(R.id.progress, "setVisibility", View.GONE);

        Builder builder = createBuilder(calendarEvent);
        builder.isCompleted(calendarEvent.isCompleted());

        // True only for positions 0 and 1 and only when the settings report active events for
        // today; e.g. position 1 with such events gives true, while position 2 never does.
        boolean firstAgendaDay = position <= 1 && getWidgetSettings().hasActiveEventsForToday();

        setupPaddings(rv, calendarEvent, position);

        setupWhen(calendarEvent, when, builder);

        setupMultiline(rv);

        setupProgressBar(rv, builder, calendarEvent);

        setupEventDetails(rv, builder, calendarEvent, position, when);

        setupBadge(rv, builder, calendarEvent);

        // Title
        builder.property(GeneralLayoutElements.Title);
        // getTitle receives the builder right after Title was set as its property.
        rv.setTextViewText(titleId, getTitle(calendarEvent, builder));

        setupAgendaDayText(rv, calendarEvent, when, firstAgendaDay);

        // Color indicator
        setupCalendarColorIndicator(rv, calendarEvent);


        return rv;
    }


    /**
     * Main building entry.
     */
    @Override
    protected RemoteViews buildView(final int position, final Event event) {
        // Anything that is neither a calendar event nor an empty-day placeholder is handled here
        // and never reaches buildItem; unknown types fall back to the empty list item layout.
        if (!(event instanceof CalendarEvent || event instanceof EmptyDayPlaceholderEvent)) {
            if (event instanceof WeekDividerEvent) {
                return buildAgendaWeekListitem((WeekDividerEvent) event, position);
            }
            else if (event instanceof NoEventsPlaceholderEvent) {
                return handleEmptyList(event);
            }
            return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
        }


        RemoteViews rv;

        // Single-line mode skips buildItem entirely, so its preview handling and setup steps do
        // not run for these rows.
        if (getWidgetSettings().isAgendaSinglelineDisplayMode()) {
            Builder builder = createBuilder(event);
            rv = getSingleLineLayoutAgenda(event, builder, position);
        }
        else {
            rv = buildItem(event, position);
        }

        // Only rows for calendar events and empty-day placeholders get the open-calendar action;
        // the dividers and placeholders returned above do not.
        addOpenCalendarItem(rv, event);

        return rv;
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
    public void onCreate() {
        // Loads the events when the factory is created.
        loadEvents();
    }

}
