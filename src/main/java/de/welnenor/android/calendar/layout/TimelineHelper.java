/*
 * Draws a widget's horizontal 24-hour timeline through RemoteViews and scrolls it to the current
 * time or to a selected day's start. setupTimeline hides the strip and pushes a partial update
 * when the timeline is off or the widget is navigating without a usable day. Otherwise it rebuilds
 * the time scale, lays out each timed calendar event as a box at one dp per minute, attaches a
 * click broadcast, and hands the same views to updateTime. updateTime() with no argument builds
 * fresh views and pushes them itself. The shared WidgetInstanceSettings is read throughout, and
 * its colour state is changed for each event.
 */
package de.welnenor.android.calendar.layout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.events.CalendarEvent;
import de.welnenor.android.calendar.events.Event;
import de.welnenor.android.calendar.events.EventHappen;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimelineHelper {
    private Context context;
    private WidgetInstanceSettings widgetSettings;
    private AppWidgetManager appWidgetManager;
    private int appWidgetId;

    /**
     * The AppWidgetManager and this widget's settings are looked up once here and reused by every
     * later call on this helper.
     */
    public TimelineHelper(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        appWidgetManager = AppWidgetManager.getInstance(context);
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
    }

    /**
     * The request code is the event id, and the intent data carries the extras, so each
     * occurrence and widget gets its own PendingIntent even when events share an id.
     */
    private void addClickListener(Context context, RemoteViews views, Event event, int layoutId, int appWidgetId) {

        Intent clickintent = new Intent(context.getApplicationContext(), CalendarWidgetProvider.class);
        setEventItemExtras(clickintent, event, appWidgetId);

        // The click broadcast is sent to CalendarWidgetProvider with this action, and the extras
        // set above describe the clicked occurrence.
        clickintent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
        clickintent.setData(Uri.parse(clickintent.toUri(Intent.URI_INTENT_SCHEME)));

        int requestID = (int) event.getEventId();
        // FLAG_UPDATE_CURRENT lets a matching existing PendingIntent keep its identity while its
        // extras are replaced with the current ones.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestID, clickintent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(layoutId, clickPendingIntent);

    }

    /**
     * Packs the event id, the widget id, the event's original start and end in milliseconds, and a
     * flag for the promotion event into the click intent.
     */
    private void setEventItemExtras(Intent requestedIntent, Event event, int appWidgetId) {
        Bundle extras = new Bundle();

        extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", event.getEventId());
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());

        // The flag is true only when the event id equals Constants.PROMOTION_EVENT_ID.
        boolean isPromotionEvent = Constants.PROMOTION_EVENT_ID == event.getEventId();
        extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", isPromotionEvent);

        requestedIntent.putExtras(extras);
    }

    /**
     * Scales a pixel distance by 0.666 when a day is selected, then rounds it; 90 becomes 60 with
     * a selected day and stays 90 without one.
     */
    private int setupPadding(float padding) {
        if (widgetSettings.hasSelectedDay()) {
            // Scale down
            padding = padding * 0.666f;
        }

        return Math.round(padding);
    }


    private void setupTimelayout(RemoteViews views) {
        // background timeline (non indicators)
        views.setViewVisibility(R.id.timeline_root, View.VISIBLE); // make sure it isn't hidden anymore

        // Corners are rounded only when list item backgrounds are enabled; otherwise the radius is
        // 0.
        int radius = widgetSettings.listitemBackgroundEnabled ? widgetSettings.listitemBorderRadius : 0;
        // When the header and timeline share one background outside week view, only one edge is
        // rounded. It is the bottom for divided items or inline agenda, the top when the header is
        // invisible or the base panel is transparent, and neither under an opaque visible header.
        if (widgetSettings.headerAndTimelineShareSameBackground() && !widgetSettings.showWeekEvents) {
            if (widgetSettings.listitemsDivide || widgetSettings.isInlineAgendaDisplayMode()) {
                Utility.setBackgroundColor(views, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), radius, false, Utility.BackgroundType.Bottom);
            } else {
                if (widgetSettings.invisibleHeader || Utility.isTransparent(widgetSettings.basePanel.backgroundColor())) {
                    Utility.setBackgroundColor(views, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), radius, false, Utility.BackgroundType.Top);
                } else {
                    // visible header with opaque background
                    Utility.setBackgroundColor(views, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), radius, false, Utility.BackgroundType.NoRadius);
                }
            }
        } else {
            Utility.setBackgroundColor(views, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), radius, false);
        }
        // current time indicator
        views.setInt(R.id.now, "setBackgroundColor", widgetSettings.timelineCurrentTimeIndicatorColor);

        // A bottom padding of twoDP applies only with item backgrounds on, items not divided, and
        // the widget background not hidden; in every other case it is 0.
        int paddingBottom = (widgetSettings.listitemBackgroundEnabled && !widgetSettings.listitemsDivide && !widgetSettings.listitemHideWidgetBackground) ? widgetSettings.twoDP : 0;
        if (widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemHideWidgetBackground) {
            views.setViewPadding(R.id.timeline_root, 0, 0, 0, paddingBottom);
        } else {
            views.setViewPadding(R.id.timeline_root, 0, 0, 0, paddingBottom);
        }

        // timeline labels
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.set(Calendar.HOUR_OF_DAY, 0);
        timeCalendar.set(Calendar.MINUTE, 0);
        timeCalendar.set(Calendar.SECOND, 0);

        int i = 0;
        // The loop styles indicator and label slots 0 to 46, one per hour from midnight, so the
        // labels run 0:00 to 23:00 and then 0:00 to 22:00. Label size is 9 dip times the timeline
        // scale, so a scale of 1.5 gives 13.5.
        for (i = 0; i < 47; i++) {
            views.setInt(Constants.TIMELINE_INDICATORS.get(i), "setBackgroundColor", widgetSettings.timeline.fontColor());

            if (widgetSettings.timeline.bold()) {
                SpannableString boldTimeString = new SpannableString(widgetSettings.timeFormat.format(timeCalendar.getTime()));
                boldTimeString.setSpan(new StyleSpan(Typeface.BOLD), 0, boldTimeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                views.setTextViewText(Constants.TIMELINE_TIME_LABELS.get(i), boldTimeString);
            } else {
                views.setTextViewText(Constants.TIMELINE_TIME_LABELS.get(i), widgetSettings.timeFormat.format(timeCalendar.getTime()));
            }
            views.setTextColor(Constants.TIMELINE_TIME_LABELS.get(i), widgetSettings.timeline.fontColor());
            views.setTextViewTextSize(Constants.TIMELINE_TIME_LABELS.get(i), TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(9.0d * widgetSettings.timeline.scale() + ""));

            timeCalendar.add(Calendar.HOUR_OF_DAY, 1); // resets to 0:00 when adding 24 hrs
        }
    }

    public void setupTimeline(RemoteViews updateViews) {
        RemoteViews pannel = updateViews;

        // Hides the strip when the timeline is disabled, or when navigating with no selected day
        // or in week navigation. It then pushes that change at once and stops.
        if (!widgetSettings.isTimelineEnabled() || (widgetSettings.isNavigating() && (!widgetSettings.hasSelectedDay() || widgetSettings.isWeekNavigation()))) {
            pannel.setViewVisibility(R.id.timeline_root, View.GONE);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, pannel);
            return;
        }

        // The scale container is emptied before a new scale is added, so repeated calls don't
        // stack scales; navigation uses the scaled layout.
        pannel.removeAllViews(R.id.time_scala_container);
        pannel.addView(R.id.time_scala_container, new RemoteViews(context.getPackageName(), widgetSettings.isNavigating() ? R.layout.timeline_time_scaled : R.layout.timeline_time));

        // Preview widget ids at or below the limit show a placeholder in the timeline container
        // instead.
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
            pannel.setInt(R.id.timeline_container, "setVisibility", android.view.View.VISIBLE);
            pannel.removeAllViews(R.id.timeline_container);
            pannel.addView(R.id.timeline_container, new RemoteViews(context.getPackageName(), R.layout.placeholder_no_timeline));
            pannel.setViewPadding(R.id.timeline_container, 0, 0, 0, 0);
        }

        // Labels and backgrounds are skipped only for a next-month event when no day is selected
        // and the month calendar isn't on today's date.
        if (!widgetSettings.isNextMonthEvent() || widgetSettings.isMonthCalendarInTodayDate() || widgetSettings.hasSelectedDay()) {
            setupTimelayout(pannel);
        }

        // Midnight of the selected day, or of today, is the zero point from which every event's
        // offset is measured.
        Calendar startTime = Calendar.getInstance();// Now
        Date startDate = widgetSettings.hasSelectedDay() ? widgetSettings.getSelectedDay() : new Date();
        startTime.setTime(startDate);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        Event[] events = widgetSettings.getEvents();

        // Event boxes get a radius of 3 only when hasRoundCorners allows it for level 2.
        boolean roundEvent = Utility.hasRoundCorners(widgetSettings, 2);
        int radius = roundEvent ? 3 : 0;

        pannel.removeAllViews(R.id.event_container);

        if (events != null && events.length > 0) {
            for (Event event : events) {
                // The source calendar colour is written into the shared settings for every event,
                // including ones skipped below, before any colours are read for it.
                widgetSettings.timelineEvent.setSourceCalendarColor(event.getSourceCalendarColor());
                widgetSettings.timeline.setSourceCalendarColor(event.getSourceCalendarColor());

                EventHappen when = event.when();
                // All-day events and events that aren't CalendarEvent have no place on an hourly
                // strip.
                if (!(event instanceof CalendarEvent) || event.isAllDay()) {
                    // only timeline-compatible events are rendered here
                    continue;
                }

                // Without a selected day, only events classed as today, now, tomorrow or completed
                // are drawn.
                if (!widgetSettings.hasSelectedDay() && !(when == EventHappen.Today || when == EventHappen.Now || when == EventHappen.Tomorrow || when == EventHappen.Completed)) {
                    continue;
                }

                // One dp per minute since midnight, plus 31. For a 09:30 start, 570 + 31 = 601 dp;
                // tomorrow at 01:00 gives 1500 + 31 = 1531 dp.
                float startPosition = Utility.dpToPx(context, (int) TimeUnit.MILLISECONDS.toMinutes(event.getBegin().getTime() - startTime.getTime().getTime()) + 31);
                int paddingLeft = setupPadding(startPosition - 1); // -1 is the left border for event-box, the container/wrapper must be 1 wider then event-box

                SpannableString info = new SpannableString(event.getTitle());
                RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.timeline_event);

                itemViews.setViewPadding(R.id.event_wrapper, paddingLeft, 0, 0, 0); // position in timeline

                Utility.setBackgroundColor(itemViews, R.id.event_background, widgetSettings.timelineEvent.backgroundColor(), radius);
                itemViews.setTextColor(R.id.event_text, widgetSettings.timelineEvent.fontColor());

                // Apply the spans without a background color, then restore the real background color
                int realBg = widgetSettings.timelineEvent.backgroundColor();
                widgetSettings.timelineEvent.setBackgroundColor(Color.TRANSPARENT);
                // apply adds the style spans to info while the background is transparent, so the
                // spans carry no background colour.
                widgetSettings.timelineEvent.apply(info);

                widgetSettings.timelineEvent.setBackgroundColor(realBg);
                // The duration in minutes sets the box width as dp. A 45-minute event becomes 45
                // dp in pixels, times 0.666 when a day is selected.
                float diff = TimeUnit.MILLISECONDS.toMinutes(event.getEnd().getTime() - event.getBegin().getTime());
                itemViews.setViewPadding(R.id.event, setupPadding(Utility.dpToPx(context, (int) diff)), 0, 0, 0); // width of event-box

                itemViews.setTextViewText(R.id.event_text, info);

                addClickListener(context, itemViews, event, R.id.event_text, appWidgetId);

                pannel.addView(R.id.event_container, itemViews);
            }
        }

        // The views passed in are given to updateTime, so it only sets the scroll offset and
        // doesn't push; setupTimeline doesn't push on this path either.
        updateTime(pannel);
    }

    /**
     * Used when only the scroll position must move; it builds its own views and pushes them.
     */
    public void updateTime() {
        updateTime(null);
    }

    public void updateTime(RemoteViews updateViews) {
        RemoteViews pannel = updateViews;
        boolean updateWidget = pannel == null; // We didn't update in the caller method, so we have to update here
        if (pannel == null) {
            // Builds the simple layout in simple display mode and the daily layout otherwise. The
            // disabled check below runs only when no views are passed in.
            pannel = widgetSettings.isSimpleDisplayMode() ? new RemoteViews(context.getPackageName(), R.layout.widget_simple) : new RemoteViews(context.getPackageName(), R.layout.widget_simple_daily);
            if (!widgetSettings.isTimelineEnabled()) {
                pannel.setViewVisibility(R.id.timeline_root, View.GONE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, pannel);
                return;
            }
        }

        // How many minutes before the reference time stay visible at the left edge: 30 with a
        // selected day, 10 otherwise.
        int min = widgetSettings.hasSelectedDay() ? 30 : 10;

        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(new Date(System.currentTimeMillis()));

        // Navigation?
        if (widgetSettings.hasSelectedDay()) {
            // use the navigation start time of the selected day instead of the current time
            timeCalendar.set(Calendar.HOUR_OF_DAY, 0);
            timeCalendar.set(Calendar.MINUTE, 0);
            timeCalendar.set(Calendar.SECOND, 0);
            // The navigation start offset is added in milliseconds to the selected day's midnight,
            // after an int cast.
            timeCalendar.add(Calendar.MILLISECOND, (int) widgetSettings.timelineNavigationStartTimeInMillis);
        }

        // Minutes since midnight minus the lead, then scaled. At 14:20 with no selection, 860 − 10
        // = 850. With a selected day starting at 08:00, 480 − 30 = 450, which becomes 300.
        int padding = setupPadding(-min + (int) TimeUnit.HOURS.toMinutes(timeCalendar.get(Calendar.HOUR_OF_DAY)) + timeCalendar.get(Calendar.MINUTE));
        // A negative left padding pulls the time and event strip left by that many pixels, so the
        // chosen minute sits near the left edge.
        pannel.setViewPadding(R.id.time_with_events, -Utility.dpToPx(context, padding), 0, 0, 0);

        // A push happens here only when this method created the views itself.
        if (updateWidget) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, pannel);
        }
    }


}
