/*
 * Builds each row of the inline agenda widget list as RemoteViews and picks a layout by event
 * type. Calendar events and empty-day placeholders become item rows, and day captions become date
 * headers. Week dividers and the no-events placeholder go to base-class builders. buildView is the
 * entry point for each position and reads neighbouring rows from the shared events array to decide
 * separators and padding. Caption formatting temporarily changes the shared
 * dateInformationInDayModeSettings (bold, colour, size) and restores it afterwards, so each change
 * must stay paired with its restore. The left padding rule runs on construction and on every data
 * change.
 */
package de.welnenor.android.agenda.Layout.SimpleLayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.agenda.Events.CalendarEvent;
import de.welnenor.android.agenda.Events.DayCaptionEvent;
import de.welnenor.android.agenda.Events.EmptyDayPlaceholderEvent;
import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.agenda.Events.WeekDividerEvent;
import de.welnenor.android.agenda.Layout.Builder;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public class AgendaInlineListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements
        android.widget.RemoteViewsService.RemoteViewsFactory {
    public AgendaInlineListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
        // Zeroes the left padding when list item backgrounds are on; onDataSetChanged repeats this
        // so the rule is reapplied on each refresh.
        setupPadding();
    }

    /**
     * Builds a day header row in one of two forms: the word today or tomorrow when
     * showTodayTomorrowInsteadOfDate applies, or else the formatted date, optionally followed by a
     * separator and a day countdown. Separator and top padding depend on whether the row is first
     * or follows a week divider. The event is cast to DayCaptionEvent, so only that type may be
     * passed.
     */
    private RemoteViews setupCaptionEvent(Event event, int position) {
        // A zero caption font size hides captions; an invisible placeholder row still fills the
        // position.
        if (getWidgetSettings().dateInformationInDayModeSettings.fontSize() == 0)
            return new RemoteViews(context.getPackageName(), R.layout.listitem_not_visible_just_placeholder);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.listitem_caption_day);
        // In preview mode the preview's views replace the freshly inflated caption layout.
        if (getPreviewRemoteView() != null) remoteViews = getPreviewRemoteView();
        String dayDate = String.valueOf(Utility.getDateFormatForTodayDayLongMonth(context).format(event.getBegin()));

        if (getWidgetSettings().agendaDayUppercase) {
            dayDate = dayDate.toUpperCase();
        }

        addOpenCalendarEvent(remoteViews, event);
        // No separator is drawn above the first row or directly below a week divider; for example,
        // position 3 after a WeekDividerEvent at position 2 hides it.
        boolean previousIsWeekday = position > 0 && events[position - 1] instanceof WeekDividerEvent;
        boolean hideSeparator = position == 0 || previousIsWeekday;
        // Holds only for the first two rows, and only when today has active events; it later
        // forces the today caption bold.
        boolean previousIsToday = position <= 1 && hasActiveEventsForToday(events);
        boolean eventIsToday = Utility.eventIsToday(event, new Date());
        // The separator shows only if enabled, not hidden, and list item backgrounds are off;
        // otherwise it is set transparent.
        remoteViews.setInt(R.id.separator, "setBackgroundColor",
                ((getWidgetSettings().showInlineAgendaDaysSeparator && !hideSeparator) && !getWidgetSettings().listitemBackgroundEnabled) ? getWidgetSettings().separatorColor : Color.TRANSPARENT);

        boolean captionEventVisible = true;

        if (getWidgetSettings().showTodayTomorrowInsteadOfDate && (eventIsToday || ((DayCaptionEvent) event).isTomorrow())) {
            //if event starts today or tomorrow
            SpannableString content;

            boolean activeEventsToday = previousIsToday;

            if (((DayCaptionEvent) event).isTomorrow()) {
                final String caption = context.getString(R.string.general_tomorrow);

                content = getWidgetSettings().dateInformationInDayModeSettings.apply(
                        new SpannableString(getWidgetSettings().agendaDayUppercase ? caption.toUpperCase() : caption)
                );
            } else {
                dayDate = String.valueOf(Utility.getDateFormatForTodayDayLongMonth(context).format(new Date()));
                // The shared bold flag is forced on while today has active events, applied, and
                // then restored once the span is built, so later rows start from the saved
                // setting.
                boolean bold = getWidgetSettings().dateInformationInDayModeSettings.bold();
                getWidgetSettings().dateInformationInDayModeSettings.setBold(activeEventsToday || bold);
                final String caption = context.getString(R.string.general_today);

                // The today caption gets the general style first and then the separate today
                // colour on top.
                content = getWidgetSettings().dateInformationInDayModeSettings.applyFontColor(
                        getWidgetSettings().dateInformationInDayModeSettings.apply(
                                new SpannableString(getWidgetSettings().agendaDayUppercase ? caption.toUpperCase() : caption)
                        ), getWidgetSettings().dateInformationInDayModeSettingsTodayDayColor
                );
                getWidgetSettings().dateInformationInDayModeSettings.setBold(bold);
            }

            if (getWidgetSettings().showTodayTomorrowInsteadOfDate) {
                remoteViews.setTextViewText(R.id.day, content);
            } else {
                remoteViews.setTextViewText(R.id.day, getWidgetSettings().dateInformationInDayModeSettings.apply(new SpannableString(dayDate)));
            }
        } else if (!((DayCaptionEvent) event).isTomorrow()
                || !getWidgetSettings().showTodayTomorrowInsteadOfDate) {
            //else its in the future
            String dayCount = Utility.getDayCountString(context, event);
            // A tomorrow event reaches this branch only when the word option is off; it still
            // shows "tomorrow" as the countdown text instead of a day count.
            final boolean isTomorrow = ((DayCaptionEvent) event).isTomorrow();
            if (isTomorrow) {
                dayCount = context.getString(R.string.general_tomorrow);
            }

            dayCount = getWidgetSettings().agendaDayUppercase ? dayCount.toUpperCase() : dayCount;

            SpannableString dateScstring = new SpannableString(dayDate);
            SpannableString separatorScString = new SpannableString("   |   ");
            SpannableString dayCountScString = new SpannableString(dayCount + "   ");

            // Colour and unscaled size are saved because the not-today path below changes both on
            // the shared settings; they are restored after either path.
            int fontColor = getWidgetSettings().dateInformationInDayModeSettings.fontColor();
            int fontSize = getWidgetSettings().dateInformationInDayModeSettings.fontSizeUnscaled();

            // With a selected day and a visible today date colour, the date and separator are
            // blanked, leaving at most the countdown text.
            if (getWidgetSettings().hasSelectedDay() && !Utility.isTransparent(getWidgetSettings().getTodayDateColor())) {
                dateScstring = new SpannableString("");
                separatorScString = new SpannableString("");
            }
            // A today caption reaching here implies the word option is off; it is styled bold and
            // in the today colour, like the first branch.
            if (eventIsToday) {
                boolean bold = getWidgetSettings().dateInformationInDayModeSettings.bold();
                getWidgetSettings().dateInformationInDayModeSettings.setBold(previousIsToday || bold);
                dateScstring = getWidgetSettings().dateInformationInDayModeSettings.apply(dateScstring);
                getWidgetSettings().dateInformationInDayModeSettings.applyFontColor(dateScstring,
                        getWidgetSettings().dateInformationInDayModeSettingsTodayDayColor);
                getWidgetSettings().dateInformationInDayModeSettings.setBold(bold);
            } else {
                getWidgetSettings().dateInformationInDayModeSettings.apply(dateScstring);
                // Separator and countdown get a dimmer colour built with the font alpha capped at
                // 180, and the countdown is drawn 5% smaller: Math.round(20 * 0.95f) turns size 20
                // into 19.
                getWidgetSettings().dateInformationInDayModeSettings.setFontColor(
                        Utility.applyAlphaOfSecondColor(fontColor, Color.argb(Math.min(Utility.getAlpha(fontColor), 180), 0, 0, 0)));
                getWidgetSettings().dateInformationInDayModeSettings.apply(separatorScString);
                getWidgetSettings().dateInformationInDayModeSettings.setFontSize(Math.round(fontSize * 0.95f));
                getWidgetSettings().dateInformationInDayModeSettings.apply(dayCountScString);
            }
            getWidgetSettings().dateInformationInDayModeSettings.setFontColor(fontColor);
            getWidgetSettings().dateInformationInDayModeSettings.setFontSize(fontSize);
            // The countdown is appended only when the setting is on and the event happens later or
            // tomorrow and is not today; otherwise only the date is shown.
            if (getWidgetSettings().isShowDayCountdown() && (event.when() == EventHappen.Later || event.when() == EventHappen.Tomorrow) && !eventIsToday) {
                remoteViews.setTextViewText(R.id.day, TextUtils.concat(
                        dateScstring,
                        separatorScString,
                        dayCountScString));
            } else {
                remoteViews.setTextViewText(R.id.day, dateScstring);
            }
        } else {
            final String caption = context.getString(R.string.general_tomorrow);
            remoteViews.setTextViewText(R.id.day, getWidgetSettings().dateInformationInDayModeSettings.apply(
                    new SpannableString(getWidgetSettings().agendaDayUppercase ? caption.toUpperCase() : caption)));
        }

        // On the first row, a hidden widget background together with a visible header marks the
        // caption not visible, which only changes its top padding.
        if (position == 0 && getWidgetSettings().listitemHideWidgetBackground && !getWidgetSettings().invisibleHeader)
            captionEventVisible = false;
        // After a hidden separator the top padding is twice the item spacing (spacing 4 px gives
        // 8); otherwise the base paddingTop is used. A non-visible caption overrides both with
        // three times five dp.
        int paddingTop = hideSeparator ? getWidgetSettings().getSpaceBetweenListitems() * 2 : this.paddingTop;
        if (!captionEventVisible) paddingTop = getWidgetSettings().fiveDP * 3;
        // With both item and caption backgrounds, the root has no side padding and the day text
        // gets a four-dp inset; otherwise the root uses the text padding and adds bottom spacing
        // unless increased spacing is on.
        if (getWidgetSettings().listitemBackgroundEnabled && getWidgetSettings().agendaDayCaptionBackgroundEnabled) {
            remoteViews.setViewPadding(R.id.root, 0, (captionEventVisible ? (hideSeparator
                    ? getWidgetSettings().twoDP
                    : getWidgetSettings().fiveDP * 3)
                    : getWidgetSettings().fiveDP * 3), 0, 0);
            remoteViews.setViewPadding(R.id.day, getWidgetSettings().fourDP, 0, 0, 0);
        } else {
            remoteViews.setViewPadding(R.id.root, getWidgetSettings().textPaddingLeft, paddingTop, 0,
                    getWidgetSettings().listitemsIncreaseSpaceBetweenListitems ? 0 : getWidgetSettings().getSpaceBetweenListitems() * 2);
            remoteViews.setViewPadding(R.id.day, 0, 0, 0, 0);
        }
        return remoteViews;
    }

    private void setupPadding() {
        if (getWidgetSettings().listitemBackgroundEnabled) paddingLeft = 0;
    }

    /**
     * Builds a calendar event or empty-day row. The layout is picked by placeholder type and
     * background setting, then filled through the base-class setup steps in order. A preview
     * remote view replaces the layout, and if the preview reports it handled the item itself, the
     * row is returned unfilled.
     */
    protected RemoteViews buildItem(Event event, int position) {
        RemoteViews remoteViews;
        if (event instanceof EmptyDayPlaceholderEvent) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_empty_day);
        } else if (getWidgetSettings().listitemBackgroundEnabled) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_with_listbackground);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda);
        }
        if (getPreviewRemoteView() != null) {
            remoteViews = getPreviewRemoteView();
            if (getPreviewRemoteView().manuallyUpdated(this, event, position)) return remoteViews;
        }

        // Progress views start empty and hidden before setupProgressBar runs.
        remoteViews.removeAllViews(R.id.progress);
        remoteViews.setInt(R.id.progress, "setVisibility", View.GONE);

        Builder builder = createBuilder(event);

        // Computed once and shared by setupWhen and setupEventDetails.
        EventHappen when = event.when();

        setupWhen(event, when, builder);

        setupMultiline(remoteViews);

        setupProgressBar(remoteViews, builder, event);
        setupEventDetails(remoteViews, builder, event, position, when);
        setupBadge(remoteViews, builder, event);

        // Selects the Title element on the builder before getTitle reads it.
        builder.property(GeneralLayoutElements.Title);
        remoteViews.setTextViewText(titleId, getTitle(event, builder));
        setupCalendarColorIndicator(remoteViews, event);

        return remoteViews;
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {
        RemoteViews rv;
        final boolean isAgendaItem = event instanceof CalendarEvent;
        final boolean isEmptyDayPlaceholder = event instanceof EmptyDayPlaceholderEvent;

        if (isAgendaItem || isEmptyDayPlaceholder) {
            // useSinglelineLayout comes from SettingsManager's per-widget settings and applies
            // only to calendar events; placeholders always go through buildItem.
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            boolean singleLineAndLayoutEnabled = isAgendaItem && settings.useSinglelineLayout;
            if (singleLineAndLayoutEnabled) {
                rv = getInlineAgendaSingleLineLayout(event, createBuilder(event), position);
            } else {
                rv = buildItem(event, position);
            }

            if (position == 0) {
                // First-row top inset: twice the item spacing with backgrounds, otherwise a fixed
                // 4 dp converted to pixels.
                rv.setViewPadding(R.id.root, paddingLeft,
                        getWidgetSettings().listitemBackgroundEnabled ? getWidgetSettings().getSpaceBetweenListitems() * 2 : Utility.dpToPx(context, 4), 0,
                        getWidgetSettings().getSpaceBetweenListitems());
            } else if (getWidgetSettings().listitemBackgroundEnabled && getWidgetSettings().listitemsDivide && getWidgetSettings().listitemsIncreaseSpaceBetweenListitems
                    && getWidgetSettings().eventPositionEnabled
                    && position > 0) {
                // The previous row's EVENT_POSITION_VISIBLE value is compared with
                // EventPositionLine.Below; a missing value gives null and takes the normal
                // spacing.
                if (events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null
                        && events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below) {
                    rv.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().oneDP, 0,
                            getWidgetSettings().getSpaceBetweenListitems());
                } else {
                    rv.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().getSpaceBetweenListitems(), 0,
                            getWidgetSettings().getSpaceBetweenListitems());
                }
            } else {
                rv.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().getSpaceBetweenListitems(), 0,
                        getWidgetSettings().getSpaceBetweenListitems());
            }
            // Attaches the open-calendar click to every item row, single-line or full.
            addOpenCalendarItem(rv, event);
            return rv;
        } else if (event instanceof WeekDividerEvent) {
            return buildAgendaWeekListitem((WeekDividerEvent) event, position);
        } else if (event instanceof DayCaptionEvent) {
            return setupCaptionEvent(event, position);
        } else if (event instanceof WeekDividerEvent) {
            return buildAgendaWeekListitem((WeekDividerEvent) event, position);
        } else if (event instanceof NoEventsPlaceholderEvent) {
            return handleEmptyList();
        } else {
            // Unknown event types get an empty row, so every position still yields a view.
            return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // The host shows this row while a real row is being built.
        return new RemoteViews(context.getPackageName(), R.layout.listitem_loading);
    }

    @Override
    public void onDataSetChanged() {
        // The base refresh runs first, then the left padding rule is reapplied.
        super.onDataSetChanged();
        setupPadding();
    }

    @Override
    public void onDestroy() {
    }
}
