/*
 * Preview row for the list layout that, when one font, colour, date or progress-bar setting
 * changes, asks the list adapter to rebuild just the matching part of this view. The changed
 * setting's name comes from the parent class, and any setting not matched here falls back to the
 * parent's handling.
 */
package de.welnenor.android.agenda;

import android.content.Context;
import android.view.View;

import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.SimpleLayout.ListRemoteViewsFactoryBase;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

public class PreviewRemoteViewListItem extends PreviewRemoteView {


    public PreviewRemoteViewListItem(Context context,View parent) {
        super(context,parent);
    }

    @Override
    public boolean manuallyUpdated(final ListRemoteViewsFactoryBase adapter, final Event event, int position) {
        // Font-size keys are matched by prefix, so any key starting with "first_row_font_size"
        // reaches the title setup; the other keys must match exactly.
        if (getSettingThatWasChanged().startsWith("first_row_font_size")) {
            adapter.setupTitle(this, event);
            return true;
        } else if (getSettingThatWasChanged().startsWith("second_row_font_size")) {
            adapter.setupDetails(this, event, position);
            return true;
        } else if (getSettingThatWasChanged().equals("show_calendar_color")) {
            adapter.setupCalendarColorIndicator(this, event);
            return true;
        } else if (getSettingThatWasChanged().equals("date_info_for_day_mode_size")) {
            adapter.setupAgendaDayText(this, event, event.when(), true);
            return true;
        } else if (getSettingThatWasChanged().equals("progressbar_height") ||
                getSettingThatWasChanged().equals("progressbar_use_calendar_color") ||
                getSettingThatWasChanged().equals("preference_progress_color") ||
                getSettingThatWasChanged().equals("preference_progress_backgroundcolor")
                ) {
            // The anonymous builder overrides only isCurrentlyHappening, so the bar follows this
            // event: an all-day event counts as happening on its day, and any other event only
            // while it is in progress.
            adapter.setupProgressBar(this, new BuilderDefault(adapter.getWidgetSettings()) {
                @Override
                public boolean isCurrentlyHappening() {
                    final EventHappen when = event.when();
                    return (event.isAllDay() && when.today()) || when.now();
                }
            }, event);
            return true;
        }
        // Returning true means this view was refreshed here; otherwise the parent decides.
        return super.manuallyUpdated(adapter, event, position);
    }

    @Override
    public boolean manuallyUpdated(SimpleLayout layout) {
        // For the simple layout, only list-item settings count as handled; returning false leaves
        // every other setting to the caller.
        if (isListitemSetting()) {
            return true;
        } else {
            return false;
        }
    }



}
