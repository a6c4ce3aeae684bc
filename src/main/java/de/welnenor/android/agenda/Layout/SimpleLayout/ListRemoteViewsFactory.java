/*
 * Builds the rows of the simple list widget as RemoteViews for Android's collection widget
 * framework. buildView turns each event into a row. Calendar events, and promotion events after
 * conversion to calendar events, get a full row with an open-calendar click action; week dividers
 * and the no-events placeholder get their own rows; other types get a blank row. buildItem picks
 * one of four layouts from the single-line and list-background settings, then fills it through
 * setup calls from ListRemoteViewsFactoryBase. onCreate loads the events and init initializes the
 * settings that these calls read.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.agenda.Events.PromotionEvent;
import de.welnenor.android.agenda.Events.WeekDividerEvent;
import de.welnenor.android.agenda.Layout.Builder;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

public class ListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {


    public ListRemoteViewsFactory(Context context, Intent intent) {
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
    public void onDestroy() {
        //Unused by default
    }

    @Override
    public void onCreate() {
        loadEvents();
    }

    @Override
    public void init() {
        initializeSettings();
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {
        RemoteViews launchLayout;

         if (event instanceof CalendarEvent) {
            CalendarEvent calendarEvent = (CalendarEvent) event;
            launchLayout = buildItem(calendarEvent, position);
            addOpenCalendarItem(launchLayout, calendarEvent);
            return launchLayout;
        } else if (event instanceof WeekDividerEvent) {
            launchLayout = buildAgendaWeekListitem((WeekDividerEvent) event, position);
            return launchLayout;
        } else if (event instanceof NoEventsPlaceholderEvent) {
            launchLayout = handleEmptyList();
            return launchLayout;
        } else if (event instanceof PromotionEvent) {
             // Promotion entries are converted first, so they are built and clicked exactly like
             // calendar events.
             CalendarEvent calendarEvent = ((PromotionEvent) event).toCalendarEvent();
             launchLayout = buildItem(calendarEvent, position);
             addOpenCalendarItem(launchLayout, calendarEvent);
             return launchLayout;
         }


         // Any other Event subtype yields an empty row.
         launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
        return launchLayout;
    }

    protected RemoteViews buildItem(CalendarEvent event, int position) {
        RemoteViews launchLayout;

        Builder builder;

        // The two settings give four layouts, e.g. single-line with list background uses
        // listitem_simple_single_line_with_listbackground; the builder is created the same way in
        // each case.
        if (getWidgetSettings().useSinglelineLayout)  {
            if (getWidgetSettings().listitemBackgroundEnabled) {
                launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_single_line_with_listbackground);
            } else {
               launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_single_line);
            }
            builder = createBuilder(event);
        } else {
            if (getWidgetSettings().listitemBackgroundEnabled) {
                launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_with_listbackground);
            } else {
                launchLayout = new RemoteViews(context.getPackageName(), R.layout.listitem_simple);
            }
            builder = createBuilder(event);
        }


        // A preview view, when set, replaces the chosen layout, and if manuallyUpdated reports it
        // filled the row, the remaining setup is skipped.
        if (getPreviewRemoteView() != null) {
            launchLayout = getPreviewRemoteView();
            if (getPreviewRemoteView().manuallyUpdated(this, event, position)) {
                return launchLayout;
            }
        }
        // The progress container is emptied and hidden before setup so a reused view keeps no
        // leftover bar; setupProgressBar runs last and decides its state for this event.
        launchLayout.removeAllViews(R.id.progress);
        launchLayout.setInt(R.id.progress, "setVisibility", View.GONE);

        final EventHappen when = event.when();
        builder.isCompleted(event.isCompleted());


        setupPaddings(launchLayout, event, position);

        setupWhen(event, when, builder);

        setupMultiline(launchLayout);

        //Badge
        setupBadge(launchLayout, builder, event);

        setupEventDetails(launchLayout, builder, event, position, when);

        // Title is selected as the builder's property just before getTitle builds the title text.
        builder.property(GeneralLayoutElements.Title);
        launchLayout.setTextViewText(titleId, getTitle(event, builder));

        setupCalendarColorIndicator(launchLayout, event);

        setupProgressBar(launchLayout, builder, event);

        return launchLayout;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.listitem_loading);
    }
}
