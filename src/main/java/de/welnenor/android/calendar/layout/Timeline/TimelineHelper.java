/*
 * Draws and updates the day timeline of one widget instance through RemoteViews. setupTimeline
 * lays out the hour scale, the background and one box per qualifying timed event, placing and
 * sizing each box by minutes converted to pixels. It then calls updateTime to shift the scale to
 * the current time or to the navigation start. updateTime can also run alone, building fresh views
 * and pushing them as a partial widget update. Every method reads the settings loaded in the
 * constructor, and setupTimeline changes the timeline style objects inside those settings while it
 * works.
 */
package de.welnenor.android.calendar.Layout.Timeline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Events.CalendarEvent;
import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Utility;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimelineHelper {
    private Context context;
    private WidgetInstanceSettings widgetSettings;
    private int appWidgetId;
    private AppWidgetManager appWidgetManager;


    public TimelineHelper(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        this.widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
    }

    /**
     * Each event click sends a broadcast to CalendarWidgetProvider with the event extras. The
     * event id is the request code, so events with different ids get separate PendingIntents.
     * Events with the same id share one, and FLAG_UPDATE_CURRENT leaves it holding the extras of
     * the last call.
     */
    private void addClickListener(Context context, RemoteViews layout,
                                  Event event, int viewId, int appWidgetId) {
        Intent intentClick = new Intent(context.getApplicationContext(),
                CalendarWidgetProvider.class);
        setEventItemExtras(intentClick, event, appWidgetId);
        intentClick
                .setAction(
                        "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
        int id = event.getEventId();
        layout.setOnClickPendingIntent(
                viewId,
                PendingIntent.getBroadcast(context.getApplicationContext(), id,
                        intentClick,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }


    /**
     * Packs the event id, the widget id and the original start and end in milliseconds. The
     * promotion flag is true only when the event id equals Constants.PROMOTION_EVENT_ID.
     */
    private void setEventItemExtras(Intent itemIntent, Event event, int appWidgetId) {
        Bundle e = new Bundle();
        e.putInt(
                "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID",
                event.getEventId());
        e.putInt("appWidgetId",
                appWidgetId);
        e.putLong(
                "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START",
                event.getOriginalStartDateInMillis());
        e.putLong(
                "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END",
                event.getOriginalEndDateInMillis());
        e.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT",
                Constants.PROMOTION_EVENT_ID == event.getEventId());
        itemIntent.putExtras(e);
    }

    /**
     * With a selected day, lengths are scaled to two thirds and rounded; otherwise they are only
     * rounded. For example, 90 becomes 60 (59.94 rounded) with a selected day and stays 90 without
     * one.
     */
    private int setupPadding(float padding) {
        if (widgetSettings.hasSelectedDay()) {
            return Math.round(padding * 0.666f);
        } else {
            return Math.round(padding);
        }
    }

    private void setupTimelayout(RemoteViews widget) {
        widget.setViewVisibility(R.id.timeline_root, View.VISIBLE);

        // The background corner radius follows the list-item border radius only when list-item
        // backgrounds are on, and is 0 otherwise.
        int margins = 0;

        if (widgetSettings.listitemBackgroundEnabled) {
            margins = widgetSettings.listitemBorderRadius;
        }

        // With a shared header background and week events hidden, the corner style depends on the
        // layout. Divided items or inline agenda give Bottom, an invisible header or a transparent
        // base panel gives Top, and anything else gives NoRadius.
        if (widgetSettings.headerAndTimelineShareSameBackground() && !widgetSettings.showWeekEvents) {
            if (widgetSettings.listitemsDivide || widgetSettings.isInlineAgendaDisplayMode()) {
                Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), margins, false, Utility.BackgroundType.Bottom);
            } else if (widgetSettings.invisibleHeader || Utility.isTransparent(widgetSettings.basePanel.backgroundColor())) {
                Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), margins, false, Utility.BackgroundType.Top);
            } else {
                Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), margins, false, Utility.BackgroundType.NoRadius);
            }
        } else {
            Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), margins, false);
        }

        widget.setInt(R.id.now, "setBackgroundColor", widgetSettings.timelineCurrentTimeIndicatorColor);
        int paddingTimeline = 0;
        // The bottom padding is two dp only with list-item backgrounds on, undivided items and a
        // visible widget background; otherwise it is 0.
        if (widgetSettings.listitemBackgroundEnabled && !widgetSettings.listitemsDivide && !widgetSettings.listitemHideWidgetBackground) {
            paddingTimeline = widgetSettings.twoDP;
        }

        if (widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemHideWidgetBackground) {
            widget.setViewPadding(R.id.timeline_root, 0, 0, 0, paddingTimeline);
        } else {
            widget.setViewPadding(R.id.timeline_root, 0, 0, 0, paddingTimeline);
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // Fills the first 47 indicator and label entries one hour apart, formatted with
        // widgetSettings.timeFormat. i = 0 is midnight, i = 23 is 23:00 and i = 24 wraps back to
        // midnight. Label size is 9 dip times the timeline scale, for example 13.5 at scale 1.5.
        for (int i = 0; i < 47; i++) {
            widget.setInt(Constants.TIMELINE_INDICATORS.get(i),
                    "setBackgroundColor",
                    widgetSettings.timeline.fontColor());

            widget.setTextViewText(Constants.TIMELINE_TIME_LABELS.get(i), widgetSettings.timeFormat.format(cal.getTime()));
            widget.setTextColor(Constants.TIMELINE_TIME_LABELS.get(i), widgetSettings.timeline.fontColor());
            widget.setTextViewTextSize(Constants.TIMELINE_TIME_LABELS.get(i), TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(String.valueOf(widgetSettings.timeline.scale() * 9.0)));

            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * Runs only when the timeline is enabled and the widget is either not navigating or has a
     * selected day. Otherwise the timeline root is hidden and pushed as a partial update. While
     * navigating, the scaled time layout is used.
     */
    public void setupTimeline(RemoteViews widget) {
        if (widgetSettings.isTimelineEnabled() && (!widgetSettings.isNavigating() || widgetSettings.hasSelectedDay())) {
            widget.removeAllViews(R.id.time_scala_container);
            widget.addView(R.id.time_scala_container, new RemoteViews(context.getPackageName(), widgetSettings.isNavigating() ? R.layout.timeline_time_scaled : R.layout.timeline_time));

            // Preview widgets with ids at or below PREVIEW_WIDGET_ID_LIMITED_DETAILS get a
            // placeholder in the timeline container, with zero padding.
            if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
                widget.setInt(R.id.timeline_container, "setVisibility", View.VISIBLE);
                widget.removeAllViews(R.id.timeline_container);
                widget.addView(R.id.timeline_container,
                        new RemoteViews(context.getPackageName(),
                                R.layout.placeholder_no_timeline));
                widget.setViewPadding(R.id.timeline_container, 0, 0, 0, 0);
            }

            // The hour scale and background are skipped only when a next-month event is shown
            // while the month calendar is off today's date and no day is selected.
            if (!widgetSettings.isNextMonthEvent() || widgetSettings.isMonthCalendarInTodayDate() || widgetSettings.hasSelectedDay()) {
                setupTimelayout(widget);
            }

            // The origin for event offsets is midnight of the selected day, or of today when no
            // day is selected.
            Calendar earlyEvents = Calendar.getInstance();
            earlyEvents.setTime(widgetSettings.hasSelectedDay() ? widgetSettings.getSelectedDay() : new Date());
            earlyEvents.set(Calendar.HOUR_OF_DAY, 0);
            earlyEvents.set(Calendar.MINUTE, 0);
            earlyEvents.set(Calendar.SECOND, 0);
            earlyEvents.set(Calendar.MILLISECOND, 0);

            Event[] events = widgetSettings.getEvents();

            int dpRadius = 0;

            // Event boxes get a corner radius of 3 when hasRoundCorners with argument 2 is true,
            // and square corners otherwise.
            if (Utility.hasRoundCorners(widgetSettings, 2)) {
                dpRadius = 3;
            }
            widget.removeAllViews(R.id.event_container);
            if (events != null && events.length > 0) {
                for (Event event : events) {
                    // Both style objects take this event's source calendar color for every event,
                    // including events that the check below skips.
                    widgetSettings.timelineEvent.setSourceCalendarColor(event.getSourceCalendarColor());
                    widgetSettings.timeline.setSourceCalendarColor(event.getSourceCalendarColor());
                    EventHappen eventHappen = event.when();
                    // Only timed CalendarEvents get a box. With a selected day any EventHappen
                    // qualifies; otherwise only Today, Now, Tomorrow or Completed do.
                    if (event instanceof CalendarEvent
                            && !event.isAllDay()
                            && (widgetSettings.hasSelectedDay() || eventHappen == EventHappen.Today || eventHappen == EventHappen.Now || eventHappen == EventHappen.Tomorrow || eventHappen == EventHappen.Completed)
                            ) {
                        // One minute counts as one dp: minutes since the origin plus 31, converted
                        // to pixels, minus 1, then scaled. For example, a 08:00 start gives 480 +
                        // 31 = 511 dp.
                        int paddingStart = setupPadding(Utility.dpToPx(context, (int) TimeUnit.MILLISECONDS.toMinutes(event.getBegin().getTime() - earlyEvents.getTime().getTime()) + 30 + 1) - 1);
                        RemoteViews eventEntry = new RemoteViews(context.getPackageName(), R.layout.timeline_event);
                        eventEntry.setViewPadding(R.id.event_wrapper, paddingStart, 0, 0, 0);
                        Utility.setBackgroundColor(eventEntry, R.id.event_background, widgetSettings.timelineEvent.backgroundColor(), dpRadius);
                        eventEntry.setTextColor(R.id.event_text, widgetSettings.timelineEvent.fontColor());

                        SpannableString text = new SpannableString(event.getTitle());
                        // The title is styled while the style's background is 0, so the text
                        // carries no background of its own. The original color is restored right
                        // after, so later events still get it.
                        int oldBG = widgetSettings.timelineEvent.backgroundColor();
                        widgetSettings.timelineEvent.setBackgroundColor(0);
                        widgetSettings.timelineEvent.apply(text);
                        widgetSettings.timelineEvent.setBackgroundColor(oldBG);
                        // Box width comes from the duration, again one minute per dp. For example,
                        // a 90-minute event gets dpToPx(90) of padding, and two thirds of that
                        // with a selected day.
                        int min = (int) TimeUnit.MILLISECONDS.toMinutes(event.getEnd().getTime() - event.getBegin().getTime());

                        eventEntry.setViewPadding(R.id.event, setupPadding((Utility.dpToPx(context, min))), 0, 0, 0);

                        eventEntry.setTextViewText(R.id.event_text, text);

                        addClickListener(context, eventEntry, event, R.id.event_text, appWidgetId);
                        widget.addView(R.id.event_container, eventEntry);
                    }
                }
            }
            // Passing the widget in means updateTime only sets the padding and leaves pushing the
            // update to the caller.
            updateTime(widget);
        } else {
            widget.setViewVisibility(R.id.timeline_root, View.GONE);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
        }
    }

    public void updateTime() {
        updateTime(null);
    }

    /**
     * With no widget given, a fresh layout matching the display mode is built and pushed at the
     * end. If the timeline is disabled, the layout is only hidden and pushed.
     */
    public void updateTime(RemoteViews widget) {
        boolean propagateChanges = false;
        if (widget == null) {
            propagateChanges = true;
            if (widgetSettings.isSimpleDisplayMode()) {
                widget = new RemoteViews(context.getPackageName(), R.layout.widget_simple);
            } else {
                widget = new RemoteViews(context.getPackageName(), R.layout.widget_simple_daily);
            }
            if (!widgetSettings.isTimelineEnabled()) {
                widget.setViewVisibility(R.id.timeline_root, View.GONE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
                return;
            }
        }

        // Minutes subtracted before shifting: 30 with a selected day, 10 otherwise.
        int margin = widgetSettings.hasSelectedDay() ? 30 : 10;

        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));

        // With a selected day, the position comes from midnight plus
        // timelineNavigationStartTimeInMillis instead of the current time.
        if (widgetSettings.hasSelectedDay()) {
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.add(Calendar.MILLISECOND, (int) widgetSettings.timelineNavigationStartTimeInMillis);
        }

        int timeInMin = (int) TimeUnit.HOURS.toMinutes(now.get(Calendar.HOUR_OF_DAY)) + now.get(Calendar.MINUTE);

        // For example, 14:30 without a selected day gives 870 - 10 = 860, shifting the strip left
        // by dpToPx(860). With a selected day and a 6-hour start it gives 360 - 30 = 330, scaled
        // to 220.
        timeInMin = setupPadding(-margin + timeInMin);
        widget.setViewPadding(R.id.time_with_events, -Utility.dpToPx(context, timeInMin), 0, 0,
                0);

        // Only views created here are pushed; a widget passed in is left for the caller to apply.
        if (propagateChanges) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
        }
    }
}
