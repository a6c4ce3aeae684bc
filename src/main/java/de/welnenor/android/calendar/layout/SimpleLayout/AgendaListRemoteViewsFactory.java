/*
 * Builds the rows of the agenda list widget from the loaded events. buildView chooses a path by
 * event type. Calendar events and empty-day placeholders become item rows, through either the base
 * single-line helper or buildItem. Week dividers and the no-events placeholder use base-class
 * builders, and any other type gets an empty row. buildItem picks a layout, lets a preview view
 * take over, then runs the base-class setup steps on one Builder before it sets the title and day
 * text.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.calendar.Events.CalendarEvent;
import de.welnenor.android.calendar.Events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.Events.WeekDividerEvent;
import de.welnenor.android.calendar.Layout.Builder;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Settings.GeneralLayoutElements;
import de.welnenor.android.calendar.WidgetSettings.LayoutProperties.EventHappen;

public class AgendaListRemoteViewsFactory extends
        ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {

    public AgendaListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void onCreate() {
        this.loadEvents();
    }

    /**
     * Empty-day placeholders always get their own layout, whatever the list-item background
     * setting. Other events get the layout with or without a list background.
     */
    protected RemoteViews buildItem(Event event, int eventIndex) {
        EventHappen happen = event.when();

        RemoteViews agendaItemView;

        if (event instanceof EmptyDayPlaceholderEvent) {
            agendaItemView = new RemoteViews(context.getPackageName(),
                    R.layout.listitem_agenda_empty_day);
        } else {
            if (this.getWidgetSettings().listitemBackgroundEnabled) {
                agendaItemView = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_with_listbackground);
            } else {
                agendaItemView = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda);
            }
        }

        // previews
        if (this.getPreviewRemoteView() != null) {
            // A preview view replaces the layout chosen above. When manuallyUpdated returns true,
            // the preview is returned as it is and none of the setup steps below run.
            agendaItemView = this.getPreviewRemoteView();
            if (this.getPreviewRemoteView().manuallyUpdated(this, event, eventIndex)) {
                return agendaItemView;
            }
        }
        // The progress container starts empty and hidden, so the row shows no progress bar unless
        // setupProgressBar adds one.
        agendaItemView.removeAllViews(R.id.progress);
        agendaItemView.setInt(R.id.progress, "setVisibility", View.GONE);
        final Builder b = createBuilder(event);

        b.isCompleted(event.isCompleted());

        // True only for the rows at index 0 or 1 while today has active events, so index 2 gives
        // false even then. The value goes on to setupAgendaDayText.
        boolean displayTodayEvents = eventIndex <= 1 && getWidgetSettings().hasActiveEventsForToday();

        setupPaddings(agendaItemView, event, eventIndex);

        setupWhen(event, happen, b);

        setupMultiline(agendaItemView);

        setupProgressBar(agendaItemView, b, event);

        setupEventDetails(agendaItemView, b, event, eventIndex, happen);

        setupBadge(agendaItemView, b, event);

        //set title
        b.property(GeneralLayoutElements.Title);
        agendaItemView.setTextViewText(titleId, getTitle(event, b));

        setupAgendaDayText(agendaItemView, event, happen, displayTodayEvents);

        setupCalendarColorIndicator(agendaItemView, event);
        return agendaItemView;
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {

        // In single-line display mode buildItem is skipped and the base helper gets a fresh
        // Builder instead. Either way the row receives the open-calendar click handler.
        if (event instanceof CalendarEvent || event instanceof EmptyDayPlaceholderEvent) {
            RemoteViews itemView;
            if (getWidgetSettings().isAgendaSinglelineDisplayMode()) {
                itemView = getSingleLineLayoutAgenda(event, createBuilder(event), position);
            } else {
                itemView = buildItem(event, position);
            }

            addOpenCalendarItem(itemView, event);
            return itemView;
        } else if (event instanceof WeekDividerEvent) {
            return buildAgendaWeekListitem((WeekDividerEvent) event, position);
        } else if (event instanceof NoEventsPlaceholderEvent) {
            return this.handleEmptyList(event);
        } else {
            // Any other event type becomes an empty row.
            return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
        }
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an event that moves to another position gets another id.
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
}
