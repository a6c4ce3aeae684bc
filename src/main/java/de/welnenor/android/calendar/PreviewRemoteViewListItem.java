/*
 * Preview for a single list row that, when a row setting changes, re-runs just the matching setup
 * step of the list factory against itself instead of rebuilding the row. Keys it does not handle
 * fall back to the parent check, and a layout update is reported as handled only for row settings.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.view.View;

import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.Layout.BuilderDefault;
import de.welnenor.android.calendar.Layout.SimpleLayout.ListRemoteViewsFactoryBase;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.calendar.WidgetSettings.LayoutProperties.EventHappen;

public class PreviewRemoteViewListItem extends PreviewRemoteView {
    public PreviewRemoteViewListItem(Context context, View v){
        super(context,v);
    }

    /**
     * Returns true after handling one of the listed keys; any other key goes to the parent, which
     * returns true only for list row settings. "date_info_for_day_mode_size" is handled here
     * although it is not in listitemSettings.
     */
    @Override
    public boolean manuallyUpdated(ListRemoteViewsFactoryBase factory, Event e, int position) {
        if (getSettingThatWasChanged().startsWith("first_row_font_size")) {
            factory.setupTitle(this, e);
        } else if (getSettingThatWasChanged().startsWith("second_row_font_size")) {
            factory.setupDetails(this, e, position);
        }else if (getSettingThatWasChanged().equals("show_calendar_color")) {
            factory.setupCalendarColorIndicator(this, e);
        } else if (getSettingThatWasChanged().equals("date_info_for_day_mode_size")) {
            // Paddings are set before the day text so the text is laid out with the new spacing.
            factory.setupPaddings(this, e, position);
            factory.setupAgendaDayText(this, e, e.when(), true);
        } else if (getSettingThatWasChanged().equals("progressbar_height") || getSettingThatWasChanged().equals("progressbar_use_calendar_color") || getSettingThatWasChanged().equals("preference_progress_color") || getSettingThatWasChanged().equals("preference_progress_backgroundcolor")) {
            // The builder is overridden so the progress bar treats an event as running when it is
            // all day and today, or happening now.
            factory.setupProgressBar(this, new BuilderDefault(factory.getWidgetSettings()) {
                @Override
                public boolean isCurrentlyHappening() {
                    EventHappen when = e.when();
                    return (e.isAllDay() && when.today()) || when.now();
                }
            }, e);
        } else if (getSettingThatWasChanged().equals("event_position_hide_on_running_events") || getSettingThatWasChanged().equals("event_position_enabled") || getSettingThatWasChanged().equals("event_position_color")) {
            factory.setupPositionLine(this, position);
        } else
            return super.manuallyUpdated(factory, e, position);
        return true;
    }

    /**
     * Unlike the parent, keys in the no-update set are not treated as handled here.
     */
    @Override
    public boolean manuallyUpdated(SimpleLayout layout) {

        if (isListitemSetting())
            return true;

        return false;
    }
}
