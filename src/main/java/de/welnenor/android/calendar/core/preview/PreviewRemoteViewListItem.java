/*
 * Previews one list row: when one of the handled settings changes, it redraws only the affected
 * part of the row through the factory's setup methods and returns true; for other keys it defers
 * to the base class. Unlike the base, manuallyUpdated() without arguments counts only list-row
 * settings.
 */
package de.welnenor.android.calendar.core.preview;

import android.content.Context;
import android.view.View;

import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.layout.factory.ListRemoteViewsFactoryBase;

public class PreviewRemoteViewListItem extends PreviewRemoteView {

    public PreviewRemoteViewListItem(Context context, View view) {
        super(context, view);
    }

    /**
     * The base no-update set is not consulted here, so only list-row settings return true.
     */
    @Override
    public boolean manuallyUpdated() {
        if (isListitemSetting()) return true;
        return false;
    }

    @Override
    public boolean manuallyUpdated(ListRemoteViewsFactoryBase rvFactory, Event event, int position) {
        // The prefix checks come first, so suffixed font size keys redraw only the title or the
        // details line.
        if (getSettingThatWasChanged().startsWith("first_row_font_size")) {
            rvFactory.setupTitle(this, event);
            return true;
        }
        if (getSettingThatWasChanged().startsWith("second_row_font_size")) {
            rvFactory.setupDetails(this, event, position);
            return true;
        }
        if (getSettingThatWasChanged().equals("show_calendar_color")
                ) {
            rvFactory.setupCalendarColorIndicator(this, event);
            return true;
        }
        if (getSettingThatWasChanged().equals("date_info_for_day_mode_size")) {
            rvFactory.setupPaddings(this, event, position);
            rvFactory.setupAgendaDayText(this, event, event.when(), true);
            return true;
        }
        if (getSettingThatWasChanged().equals("progressbar_height")
                || getSettingThatWasChanged().equals("progressbar_use_calendar_color")
                || getSettingThatWasChanged().equals("preference_progress_color")
                || getSettingThatWasChanged().equals("preference_progress_backgroundcolor")) {
            // The factory gets a builder whose running test is fixed here: an all-day event counts
            // as running on its day, any other only while it happens, evaluated as (isAllDay &&
            // today) || now.
            BuilderDefault builder = new BuilderDefault(rvFactory.getWidgetSettings()) {

                @Override
                public boolean isCurrentlyHappening() {
                    EventHappen when = event.when();
                    return event.isAllDay() && when.today() || when.now();
                }
            };
            rvFactory.setupProgressBar(this, builder, event);
            return true;
        }
        if (getSettingThatWasChanged().equals("event_position_hide_on_running_events")
                || getSettingThatWasChanged().equals("event_position_enabled")
                || getSettingThatWasChanged().equals("event_position_color")
                ) {
            rvFactory.setupPositionLine(this, position);
            return true;
        }
        // Other keys fall back to the base, which still returns true for any list-row setting,
        // e.g. listitem_background_color, without redrawing anything here.
        return super.manuallyUpdated(rvFactory, event, position);
    }
}
