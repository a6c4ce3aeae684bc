/*
 * Draws a horizontal day timeline into an app widget's RemoteViews: hour labels, one bar per timed
 * calendar event placed by its minutes from midnight, and a negative left padding that slides the
 * strip so the current or chosen time sits near the left edge. setupTimeline is the entry point;
 * it inflates the time scale, styles it through setupTimelayout, adds event views with click
 * broadcasts, then calls updateTime with the same RemoteViews so the caller pushes one combined
 * update. The no-argument updateTime builds fresh views and pushes a partial update by itself. All
 * methods read the per-widget settings fetched once in the constructor, and setupPadding shrinks
 * every distance to about two thirds when a day is selected.
 */
package de.welnenor.android.calendar.core.layout;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class TimelineHelper {

    private Context context;
    private AppWidgetManager appWidgetManager;
    private WidgetInstanceSettings widgetSettings;
    private int appWidgetId;

    /**
     * Settings are looked up, or created, once for this widget id; every later call reads this
     * same object.
     */
    public TimelineHelper(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;

        appWidgetManager = AppWidgetManager.getInstance(context);
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
    }

    /**
     * Refreshes only the time offset by building fresh views and pushing them itself.
     */
    public void updateTime() {
        updateTime(null);
    }

    /**
     * With a caller's RemoteViews only the offset is set and the caller must push them; with null,
     * fresh views are built, hidden when the timeline is off, and pushed here as a partial update
     * that leaves the rest of the shown widget as it was.
     */
    public void updateTime(RemoteViews widget) {
        boolean update = false;
        if (widget == null) {
            widget = AppConfigurationProvider.get().getLayoutFactory().getRemotView(context, widgetSettings);
            if (!widgetSettings.isTimelineEnabled()) {
                widget.setViewVisibility(R.id.timeline_root, View.GONE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
                return;
            }
            update = true;
        }

        // Lead in minutes kept visible left of the reference time: 30 for a selected day, 10 for
        // live today.
        int minutes = widgetSettings.hasSelectedDay() ? 30 : 10;

        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));

        // For a selected day the reference becomes midnight plus the stored navigation start
        // offset instead of the clock.
        if (widgetSettings.hasSelectedDay()) {
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.add(Calendar.MILLISECOND, (int) widgetSettings.getTimelineNavigationStartTimeInMillis());
        }

        // Minutes since midnight minus the lead. Example, live at 14:25: 14*60 + 25 - 10 = 855;
        // selected day starting at 08:00: 480 - 30 = 450, scaled to round(299.7) = 300. Before
        // 00:10 live the value is negative, so the strip is pushed right instead.
        int padding = -minutes + (int) TimeUnit.HOURS.toMinutes(now.get(Calendar.HOUR_OF_DAY)) + now.get(Calendar.MINUTE);
        padding = setupPadding(padding);
        // Negative left padding slides the strip leftwards; the scaled value is taken as dp and
        // converted to pixels here.
        widget.setViewPadding(R.id.time_with_events, -Utility.dpToPx(context, padding), 0, 0, 0);
        if (update) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
        }
    }

    /**
     * Shows the timeline, picks its background shape, colors the now marker and writes the hourly
     * indicators and labels starting at today's midnight.
     */
    @SuppressLint("NewApi")
    private void setupTimelayout(RemoteViews widget) {
        widget.setViewVisibility(R.id.timeline_root, View.VISIBLE);

        // Corners are rounded only when list item backgrounds are enabled; otherwise radius 0 is
        // passed.
        int borderRadius = 0;
        if (widgetSettings.isListitemBackgroundEnabled()) {
            borderRadius = widgetSettings.getListitemBorderRadius();
        }

        // When header and timeline share one background and week events are off, only one end is
        // rounded: bottom if list items are divided or agenda is inline, top if the header is
        // invisible or the base panel transparent, none otherwise.
        if (widgetSettings.headerAndTimelineShareSameBackground() && !widgetSettings.isShowWeekEvents()) {
            if (widgetSettings.isListitemsDivide() || widgetSettings.isInlineAgendaDisplayMode()) {
                Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.getTimeline().backgroundColor(), borderRadius, false, Utility.BackgroundType.Bottom);
            } else {
                if (widgetSettings.isInvisibleHeader() || Utility.isTransparent(widgetSettings.getBasePanel().backgroundColor())) {
                    Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.getTimeline().backgroundColor(), borderRadius, false, Utility.BackgroundType.Top);
                } else {
                    Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.getTimeline().backgroundColor(), borderRadius, false, Utility.BackgroundType.NoRadius);
                }
            }
        } else {
            Utility.setBackgroundColor(widget, R.id.timeline_background, widgetSettings.getTimeline().backgroundColor(), borderRadius, false);
        }
        widget.setInt(R.id.now, "setBackgroundColor", widgetSettings.getTimelineCurrentTimeIndicatorColor());

        // Two dp of bottom padding only when list items have their own background, are not divided
        // and the widget background is still shown.
        int padding = widgetSettings.isListitemBackgroundEnabled() && !widgetSettings.isListitemsDivide() && !widgetSettings.isListitemHideWidgetBackground() ? widgetSettings.getTwoDP() : 0;

        float defaultFontSize = 9;
        if (widgetSettings.isListitemBackgroundEnabled() && widgetSettings.isListitemHideWidgetBackground()) {
            widget.setViewPadding(R.id.timeline_root, 0, 0, 0, padding);
        } else {
            widget.setViewPadding(R.id.timeline_root, 0, 0, 0, padding);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // 47 hourly steps from midnight cover 00:00 through 22:00 of the next day; both id lists
        // in Constants need an entry for each index 0 to 46.
        for (int i = 0; i < 47; i++) {
            widget.setInt(Constants.TIMELINE_INDICATORS.get(i), "setBackgroundColor", widgetSettings.getTimeline().fontColor());

            if (widgetSettings.getTimeline().bold()) {
                String formatstring = widgetSettings.getTimeFormat().format(calendar.getTime());
                // only every fourth hour keeps its am/pm marker
                if (calendar.get(Calendar.HOUR) % 4 != 0) {
                    // Calendar.HOUR runs 0 to 11, so at 13:00 it is 1 and a label like "1:00 PM"
                    // is lowercased and stripped to "1:00"; kept labels stay as formatted.
                    formatstring = formatstring.toLowerCase().replace("am", "").replace("pm", "").trim();
                }
                SpannableString spannableString = new SpannableString(formatstring);
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                // The bold span covers the whole label.
                spannableString.setSpan(bss, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                widget.setTextViewText(Constants.TIMELINE_TIME_LABELS.get(i), spannableString);
            } else {
                // Without bold, every label keeps its full formatted text, am/pm marker included.
                widget.setTextViewText(Constants.TIMELINE_TIME_LABELS.get(i), widgetSettings.getTimeFormat().format(calendar.getTime()));
            }

            widget.setTextColor(Constants.TIMELINE_TIME_LABELS.get(i), widgetSettings.getTimeline().fontColor());
            // Size is the timeline scale times 9 dip, e.g. scale 1.5 gives 13.5; the string round
            // trip yields the same float.
            widget.setTextViewTextSize(Constants.TIMELINE_TIME_LABELS.get(i), TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(String.valueOf(widgetSettings.getTimeline().scale() * defaultFontSize)));
            // Adding to HOUR_OF_DAY carries into the next day after 23:00.
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

    }

    /**
     * Unchanged for live today, about two thirds for a selected day, rounded to whole units; e.g.
     * 90 becomes round(59.94) = 60.
     */
    private int setupPadding(float minutes) {
        if (widgetSettings.hasSelectedDay()) {
            return Math.round(minutes * 0.666F);
        } else {
            return Math.round(minutes);
        }
    }

    public void setupTimeline(RemoteViews widget) {
        // Drawn when enabled and either not navigating, or navigating to a single selected day
        // rather than by week; otherwise the else branch hides it.
        if (widgetSettings.isTimelineEnabled() && ((!widgetSettings.isNavigating() || (widgetSettings.hasSelectedDay() && !widgetSettings.isWeekNavigation())))) {
            widget.removeAllViews(R.id.time_scala_container);
            // Navigation uses the scaled time scale layout, the live view the plain one; removing
            // first keeps repeated calls from stacking copies.
            widget.addView(R.id.time_scala_container, new RemoteViews(context.getPackageName(), widgetSettings.isNavigating() ? R.layout.timeline_time_scaled : R.layout.timeline_time));

            // Widget ids at or below the preview limit get a placeholder view in the timeline
            // container with no padding.
            if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_LIMITED_DETAILS) {
                widget.setInt(R.id.timeline_container, "setVisibility", View.VISIBLE);
                widget.removeAllViews(R.id.timeline_container);
                widget.addView(R.id.timeline_container, new RemoteViews(context.getPackageName(), R.layout.placeholder_no_timeline));
                widget.setViewPadding(R.id.timeline_container, 0, 0, 0, 0);
            }

            // Labels and colors are written only when not showing a later month, unless the month
            // calendar is on today's date or a day is selected.
            if (!widgetSettings.isNextMonthEvent() || widgetSettings.isMonthCalendarInTodayDate() || widgetSettings.hasSelectedDay()) { // Handle month navigation
                setupTimelayout(widget);
            }
            // Midnight of the selected day or of today; event offsets below count minutes from it.
            Calendar now = Calendar.getInstance();
            now.setTime(widgetSettings.hasSelectedDay() ? widgetSettings.getSelectedDay() : new Date());
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Event[] events = widgetSettings.getEvents();

            // Event bars get radius 3 when rounding applies, else square corners.
            boolean hasRadius = Utility.hasRoundCorners(widgetSettings, 2);
            int radius = hasRadius ? 3 : 0;
            // Cleared first so each call rebuilds the bars from scratch.
            widget.removeAllViews(R.id.event_container);

            if (events != null && events.length > 0) {
                for (Event event : events) {
                    // The shared style objects receive this event's calendar color before any of
                    // their colors are read for its bar.
                    widgetSettings.getTimelineEvent().setSourceCalendarColor(event.getSourceCalendarColor());
                    widgetSettings.getTimeline().setSourceCalendarColor(event.getSourceCalendarColor());

                    EventHappen when = event.when();
                    // Only timed calendar events get bars: on a selected day any of them,
                    // otherwise only those happening now, today, tomorrow or already completed.
                    if (event instanceof CalendarEvent && !event.isAllDay() && (widgetSettings.hasSelectedDay() || (when == EventHappen.Today || when == EventHappen.Now || when == EventHappen.Tomorrow || when == EventHappen.Completed))) {

                        // Left offset is minutes from reference midnight plus 31, converted to
                        // pixels minus one, then scaled. Example, density 1, live, start 09:00:
                        // 540 + 31 = 571, then 570. Tomorrow's events land beyond 1440 + 31, on
                        // the second day of labels.
                        int marginLeft = (int) (TimeUnit.MILLISECONDS.toMinutes(event.getBegin().getTime() - now.getTime().getTime()));
                        marginLeft = 31 + marginLeft;

                        marginLeft = Utility.dpToPx(context, marginLeft) - 1;
                        marginLeft = setupPadding(marginLeft);

                        RemoteViews eventView = new RemoteViews(context.getPackageName(), R.layout.timeline_event);

                        eventView.setViewPadding(R.id.event_wrapper, marginLeft, 0, 0, 0);

                        Utility.setBackgroundColor(eventView, R.id.event_background, widgetSettings.getTimelineEvent().backgroundColor(), radius);

                        eventView.setTextColor(R.id.event_text, widgetSettings.getTimelineEvent().fontColor());

                        SpannableString span = new SpannableString(event.getTitle());

                        // apply the style without its background color, then restore it
                        int tmp = widgetSettings.getTimelineEvent().backgroundColor();
                        widgetSettings.getTimelineEvent().setBackgroundColor(0);
                        widgetSettings.getTimelineEvent().apply(span);
                        // Restoring matters because the same style object colors the next event's
                        // bar background.
                        widgetSettings.getTimelineEvent().setBackgroundColor(tmp);

                        // Duration in minutes taken as dp: 90 minutes at density 2 gives 180 px,
                        // or round(119.88) = 120 on a selected day; it is set as left padding of
                        // the event view.
                        int width = (int) TimeUnit.MILLISECONDS.toMinutes(event.getEnd().getTime() - event.getBegin().getTime());

                        width = Utility.dpToPx(context, width);

                        width = setupPadding(width);
                        eventView.setViewPadding(R.id.event, width, 0, 0, 0);
                        eventView.setTextViewText(R.id.event_text, span);
                        // Each bar gets its own click broadcast for this event.
                        addClickListener(context, eventView, event, R.id.event_text, appWidgetId);
                        widget.addView(R.id.event_container, eventView);
                    }
                }
            }
            // Passing the views means updateTime only sets the offset; pushing them is left to the
            // caller.
            updateTime(widget);
        } else {
            // When the timeline is not drawn it is hidden and pushed here right away.
            widget.setViewVisibility(R.id.timeline_root, View.GONE);

            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
        }
    }

    /**
     * Extras sit under plain string keys, so the clicked-entry handler finds them only under these
     * exact names; the promotion flag is true when the event id equals the promotion id.
     */
    private void setEventItemExtras(Intent intent, Event event, int widgetId) {
        Bundle extras = new Bundle();
        extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", event.getEventId());
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", event.getOriginalStartDateInMillis());
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", event.getOriginalEndDateInMillis());
        extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", Constants.PROMOTION_EVENT_ID == event.getEventId());
        intent.putExtras(extras);
    }

    private void addClickListener(Context context, RemoteViews item, Event event, int componentId, int appWidgetId) {
        // Explicit intent to the configured widget provider class, sent as a broadcast when the
        // text is tapped.
        Intent startIntent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        setEventItemExtras(startIntent, event, appWidgetId);
        startIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
        // The request code combines the event id, occurrence times and widget id, so each shown
        // item gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // one that has the same code and intent.
        int hashCode = Objects.hash(event.getEventId(), event.getOriginalStartDateInMillis(), event.getOriginalEndDateInMillis(), appWidgetId);

        PendingIntent entryIntent = PendingIntent.getBroadcast(context.getApplicationContext(), hashCode, startIntent,
                Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        item.setOnClickPendingIntent(componentId, entryIntent);
    }
}
