/*
 * Builds the rows of an agenda-style widget list as RemoteViews for Android's collection widget
 * framework. buildView picks a row by event type. Calendar events and empty-day placeholders get a
 * single-line or full agenda row with an open-calendar click action, week dividers and the
 * no-events placeholder get their own rows, and any other type gets a blank row. buildItem chooses
 * a layout and then fills it through a fixed series of setup calls from
 * ListRemoteViewsFactoryBase, using the events that onCreate loads.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.EmptyDayPlaceholderEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.agenda.Events.WeekDividerEvent;
import de.welnenor.android.agenda.Layout.Builder;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

public class AgendaListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {

    public AgendaListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        loadEvents();
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {
        RemoteViews launchLayout;

        // Empty-day placeholders take the same path as calendar events, so they also get the click
        // action; the single-line setting decides which builder makes the row.
        if (event instanceof CalendarEvent || event instanceof EmptyDayPlaceholderEvent) {

            if (getWidgetSettings().isAgendaSinglelineDisplayMode()) {
                launchLayout = getSingleLineLayoutAgenda(event, createBuilder(event), position);
            } else {
                launchLayout = (buildItem(event, position));
            }
            addOpenCalendarItem(launchLayout, event);
            return launchLayout;
        } else if (event instanceof WeekDividerEvent) {
            launchLayout = buildAgendaWeekListitem((WeekDividerEvent) event, position);
            return launchLayout;
        } else if (event instanceof NoEventsPlaceholderEvent) {
            launchLayout = handleEmptyList();
            return launchLayout;
        }
        // Any other Event subtype still yields a row, an empty one.
        launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
        return launchLayout;
    }

    protected RemoteViews buildItem(Event event, int position) {
        final EventHappen when = event.when();
        RemoteViews launchLayout;
        // Empty-day rows use the "tomorrow" layout for Now, Today or Tomorrow and the plain
        // empty-day layout for later days; other events choose by whether list item backgrounds
        // are enabled.
        if (event instanceof EmptyDayPlaceholderEvent) {
            if (when == EventHappen.Tomorrow
                    || when == EventHappen.Now
                    || when == EventHappen.Today) {
                launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_empty_day_tomorrow);
            } else {
                launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_empty_day);
            }
        } else if (getWidgetSettings().listitemBackgroundEnabled) {
            launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_with_listbackground);
        } else {
            launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda);
        }
        // A preview view, when set, replaces the layout just chosen; if manuallyUpdated reports it
        // filled the row itself, it is returned with none of the setup below.
        if (getPreviewRemoteView() != null) {
            launchLayout = getPreviewRemoteView();
            if (getPreviewRemoteView().manuallyUpdated(this, event, position)) {
                return launchLayout;
            }
        }
        /**
         * Reset
         */
        launchLayout.removeAllViews(R.id.progress);
        launchLayout.setInt(R.id.progress, "setVisibility", View.GONE);

        Builder builder = createBuilder(event);
        builder.isCompleted(event.isCompleted());


        // True only at positions 0 or 1, and only when hasActiveEventsForToday finds active events
        // in the loaded list; setupDate receives it.
        boolean todaysCompletedHeader = position <= 1 && hasActiveEventsForToday(events);

        //Adjust Paddings
        setupPaddings(launchLayout, event, position);

        setupWhen(event, when, builder);

        setupMultiline(launchLayout);

        setupProgressBar(launchLayout, builder, event);

        setupEventDetails(launchLayout, builder, event, position, when);

        //Icons
        setupBadge(launchLayout, builder, event);

        // Title is selected as the builder's property right before getTitle uses the builder.
        builder.property(GeneralLayoutElements.Title);
        launchLayout.setTextViewText(titleId, getTitle(event, builder));

        launchLayout.setTextViewText(agendaDayId, setupDate(event, when, todaysCompletedHeader));


        setupCalendarColorIndicator(launchLayout, event);

        return launchLayout;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.listitem_loading);
    }
}
