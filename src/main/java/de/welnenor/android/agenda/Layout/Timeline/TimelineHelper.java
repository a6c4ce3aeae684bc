/*
 * Draws a horizontal day timeline into a widget's RemoteViews and keeps it scrolled to the current
 * time. The constructor fixes the widget ID and fetches that widget's settings once. setupTimeline
 * then either hides the timeline or styles the hour grid through setupTimelayout, adds one box per
 * timed calendar event with a click broadcast, and finally calls updateTime to shift the track.
 * One minute maps to one dp throughout. updateTime can also run alone, building its own layout and
 * pushing it as a partial widget update.
 */
package de.welnenor.android.agenda.Layout.Timeline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimelineHelper {

    private int appWidgetId;
    private Context context;
    private AppWidgetManager appWidgetManager;
    private WidgetInstanceSettings widgetSettings;

    public TimelineHelper(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        this.widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);

    }

    private void addClickListener(Context context, RemoteViews launchLayout, Event event, int viewId, int appWidgetId) {
        final Intent launchIntent = new Intent(context.getApplicationContext(), CalendarWidgetProvider.class);
        setEventItemExtras(launchIntent, event, appWidgetId);
        launchIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
        // The request code mixes the current time, the event start modulo 100000 and the title
        // length so entries tend to get distinct PendingIntents; intents sharing a request code
        // and action would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its
        // extras.
        final PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), (int) System.currentTimeMillis() + ((int) event.getBegin().getTime() % 100000) + event.getTitle().length(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        launchLayout.setOnClickPendingIntent(viewId, pending);
    }


    private void setEventItemExtras(Intent launchIntent, Event event, int appWidgetId) {
        final Bundle extras = new Bundle();
        extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", event.getEventId());
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());
        extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", event.getEventId() == Constants.PROMOTION_EVENT_ID);
        launchIntent.putExtras(extras);
    }

    private void setupTimelayout(RemoteViews launchLayout) {
        launchLayout.setViewVisibility(R.id.timeline_root, View.VISIBLE);

        // Corner radius is 0 without list item backgrounds; otherwise it is the border radius,
        // capped at 5 when roundCorners is set, e.g. 8 becomes 5 and 4 stays 4.
        int radius = 0;
        if (widgetSettings.listitemBackgroundEnabled) {
            radius = widgetSettings.listitemBorderRadius;
            if (widgetSettings.roundCorners && radius > 5) {
                radius = 5;
            }
        }

        Utility.setBackgroundColor(launchLayout, R.id.timeline_background, widgetSettings.timeline.backgroundColor(), radius, false);
        launchLayout.setInt(R.id.now, "setBackgroundColor", widgetSettings.timelineCurrentTimeIndicatorColor);

        // A two-dp bottom gap appears only with backgrounds on and items undivided; a two-dp top
        // gap only with backgrounds on, widget background hidden and items divided.
        int bottomSpacing = 0;
        if (widgetSettings.listitemBackgroundEnabled && !widgetSettings.listitemsDivide) {
            bottomSpacing = widgetSettings.twoDP;
        }
        if (widgetSettings.listitemBackgroundEnabled && widgetSettings.listitemHideWidgetBackground) {
            launchLayout.setViewPadding(R.id.timeline_root, 0, widgetSettings.listitemsDivide ? widgetSettings.twoDP : 0, 0, bottomSpacing);
        } else {
            launchLayout.setViewPadding(R.id.timeline_root, 0, 0, 0, bottomSpacing);
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);


        // Each of the 47 slots gets the timeline font color, label i shows midnight plus i hours
        // via timeFormat, and its size is 9 dip times the scale, e.g. scale 1.5 gives 13.5.
        for (int i = 0; i < 47; i++) {
            launchLayout.setInt(Constants.TIMELINE_INDICATORS.get(i), "setBackgroundColor", widgetSettings.timeline.fontColor());
            launchLayout.setTextViewText(Constants.TIMELINE_TIME_LABELS.get(i), widgetSettings.timeFormat.format(cal.getTime()));
            launchLayout.setTextColor(Constants.TIMELINE_TIME_LABELS.get(i),widgetSettings.timeline.fontColor());
            launchLayout.setTextViewTextSize(Constants.TIMELINE_TIME_LABELS.get(i), TypedValue.COMPLEX_UNIT_DIP, Float.valueOf("" + (9 * widgetSettings.timeline.scale())));
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    public void setupTimeline(RemoteViews launchLayout) {

        // With the timeline disabled the root is hidden, pushed at once, and neither events nor
        // the time offset are touched.
        if (!widgetSettings.timelineEnabled) {
            launchLayout.setViewVisibility(R.id.timeline_root, View.GONE);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, launchLayout);
            return;
        }

        //preview widgets show a placeholder instead of the timeline
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
            launchLayout.setInt(R.id.timeline_container, "setVisibility", View.VISIBLE);
            launchLayout.removeAllViews(R.id.timeline_container);
            launchLayout.addView(R.id.timeline_container,new RemoteViews(context.getPackageName(), R.layout.placeholder_no_timeline));
            launchLayout.setViewPadding(R.id.timeline_container, 0, 0, 0, 0);
        }

        // The hour grid is styled only when isNextMonthEvent is false or
        // isMonthCalendarInTodayDate is true; events are placed either way.
        if (!widgetSettings.isNextMonthEvent() || widgetSettings.isMonthCalendarInTodayDate()) {
            setupTimelayout(launchLayout);
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Event[] events = widgetSettings.getEvents();

        int radius = 0;
        if (Utility.hasRoundCorners(widgetSettings, 2)) {
            radius = 3;
        }

        // Old event boxes are removed first so repeated calls do not stack duplicates.
        launchLayout.removeAllViews(R.id.event_container);
        if (events != null && events.length > 0) {
            //For each event
            for (Event evt : events) {
                // Both shared style objects take this event's source calendar color before its box
                // is styled.
                widgetSettings.timelineEvent.setSourceCalendarColor(evt.getSourceCalendarColor());
                widgetSettings.timeline.setSourceCalendarColor(evt.getSourceCalendarColor());

                EventHappen when = evt.when();
                // Only timed, incomplete calendar events happening Now, Today or Tomorrow are
                // drawn.
                if (!(evt instanceof CalendarEvent)
                        || evt.isAllDay()
                        || (when != EventHappen.Today && when != EventHappen.Now  && when != EventHappen.Tomorrow)
                        || evt.isCompleted()) {
                    continue;
                }
                CalendarEvent calendarEvent=(CalendarEvent)evt;

                // Start offset is minutes since midnight plus a 31 dp lead, in pixels less one; a
                // 09:30 start gives 570 minutes and padding dpToPx(601) - 1. Tomorrow's events
                // land past 1440 minutes.
                long dateDiff = calendarEvent.getBegin().getTime() - cal.getTime().getTime();
                int timeStartUntilNow = (int) TimeUnit.MILLISECONDS.toMinutes(dateDiff);
                timeStartUntilNow = Utility.dpToPx(context, 0 + 31 + timeStartUntilNow) - 1;
                RemoteViews eventLayout = new RemoteViews(context.getPackageName(), R.layout.timeline_event);

                eventLayout.setViewPadding(R.id.event_wrapper, timeStartUntilNow, 0, 0, 0);
                Utility.setBackgroundColor(eventLayout, R.id.event_background, widgetSettings.timelineEvent.backgroundColor(), radius);

                eventLayout.setTextColor(R.id.event_text, widgetSettings.timelineEvent.fontColor());
                SpannableString title = new SpannableString(calendarEvent.getTitle());
                // The style's background is zeroed while spans are applied so the title text gets
                // none, then restored because the style is shared; the box background was already
                // set from it.
                int bgBackup=widgetSettings.timelineEvent.backgroundColor();
                widgetSettings.timelineEvent.setBackgroundColor(0);
                widgetSettings.timelineEvent.apply(title);
                widgetSettings.timelineEvent.setBackgroundColor(bgBackup);


                // The duration in minutes becomes a left padding in dp on R.id.event, e.g. a
                // 45-minute event gives dpToPx(45).
                int marginRight = (int)TimeUnit.MILLISECONDS.toMinutes(calendarEvent.getEnd().getTime() - calendarEvent.getBegin().getTime());
                marginRight = Utility.dpToPx(context, marginRight);
                eventLayout.setViewPadding(R.id.event, marginRight, 0, 0, 0);
                eventLayout.setTextViewText(R.id.event_text, title);

                //Click listener for the event entry
                addClickListener(context, eventLayout, calendarEvent, R.id.event_text,appWidgetId);
                launchLayout.addView(R.id.event_container, eventLayout);



            }
        }
        // With a layout passed in, updateTime only sets the offset; pushing the layout is left to
        // the caller.
        updateTime(launchLayout);
    }

    public void updateTime() {
        updateTime(null);
    }

    public void updateTime(RemoteViews launchedLayout) {
        boolean updateWidget = false;
        if (launchedLayout == null) {
            updateWidget = true;
            if (widgetSettings.isSimpleDisplayMode()) {
                launchedLayout = new RemoteViews(context.getPackageName(), R.layout.widget_simple);
            } else {
                launchedLayout = new RemoteViews(context.getPackageName(), R.layout.widget_simple_daily);
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        // Minutes since midnight less 10 become a negative left padding that scrolls the track;
        // e.g. 14:05 gives 845 - 10 = 835 and padding -dpToPx(835).
        int timeToAdd = (int) TimeUnit.HOURS.toMinutes(cal.get(Calendar.HOUR_OF_DAY)) + cal.get(Calendar.MINUTE);
        timeToAdd -= 10; // 10 min
        launchedLayout.setViewPadding(R.id.time_with_events, -Utility.dpToPx(context, timeToAdd), 0, 0, 0);
        if (updateWidget) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, launchedLayout);
        }
    }








}
