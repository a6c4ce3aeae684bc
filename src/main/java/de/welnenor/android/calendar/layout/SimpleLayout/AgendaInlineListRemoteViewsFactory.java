/*
 * Builds the RemoteViews rows of an inline agenda list widget. buildView dispatches on event type.
 * Calendar events and empty-day placeholders become item rows, day captions go through
 * setupCaptionEvent, week dividers and no-events placeholders use base-class helpers, and any
 * other event gets an empty layout. Caption building temporarily changes the shared
 * dateInformationInDayModeSettings (bold, font color, font size) and restores them, so later rows
 * see the original style. paddingLeft is reset to 0 when list item backgrounds are enabled, both
 * at construction and on every data change.
 */
package de.welnenor.android.calendar.Layout.SimpleLayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.calendar.Events.CalendarEvent;
import de.welnenor.android.calendar.Events.DayCaptionEvent;
import de.welnenor.android.calendar.Events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.Events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.Events.WeekDividerEvent;
import de.welnenor.android.calendar.Layout.Builder;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Settings.GeneralLayoutElements;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Utility;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.WidgetSettings.LayoutProperties.EventHappen;

import java.util.Date;

public class AgendaInlineListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {
    public AgendaInlineListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
        // Run here and again in onDataSetChanged, so paddingLeft follows the current list item
        // background setting.
        setupPadding();
    }

    /**
     * Renders a day caption row; position indexes events and is used to inspect the previous row
     * and to detect the first rows.
     */
    private RemoteViews setupCaptionEvent(Event event, int position) {
        // A zero font size hides captions entirely by returning an invisible placeholder row
        // instead.
        if(getWidgetSettings().dateInformationInDayModeSettings.fontSize() == 0)
            return new RemoteViews(context.getPackageName(), R.layout.listitem_not_visible_just_placeholder);

        RemoteViews list;
        if(getWidgetSettings().listitemBackgroundEnabled)
            list = new RemoteViews(context.getPackageName(), R.layout.listitem_caption_day_with_listbackground);
        else list = new RemoteViews(context.getPackageName(), R.layout.listitem_caption_day);

        // A preview view replaces the inflated layout, and all setters below then act on the
        // preview.
        if(getPreviewRemoteView() != null) {
            list = getPreviewRemoteView();
        }

        String day = String.valueOf(Utility.getDateFormatForTodayDayLongMonth(context).format(event.getBegin()));
        if(getWidgetSettings().agendaDayUppercase) {
            day = day.toUpperCase();
        }

        // The separator is hidden on the first row and right after a week divider; for example,
        // position 3 with events[2] a WeekDividerEvent gives hideSeparator true.
        boolean isNextDay = position > 0 && (events[position - 1] instanceof WeekDividerEvent);
        boolean hideSeparator = (position == 0 || isNextDay);
        // Today's caption is bolded only when it sits at position 0 or 1 and the settings report
        // active events for today.
        boolean isFirstOrSecond = position <= 1;
        boolean boldActive;

        if(isFirstOrSecond && getWidgetSettings().hasActiveEventsForToday()) {
            boldActive = true;
        }
        else {
            boldActive = false;
        }

        boolean isToday = Utility.eventIsToday(event, new Date());

        // The separator is colored only when enabled, not hidden for this position, and list item
        // backgrounds are off; otherwise it is transparent.
        list.setInt(R.id.separator, "setBackgroundColor", (getWidgetSettings().showInlineAgendaDaysSeparator && !hideSeparator) && !getWidgetSettings().listitemBackgroundEnabled ? getWidgetSettings().separatorColor : Color.TRANSPARENT);

        // The casts hold because buildView routes only DayCaptionEvent here; a tomorrow caption
        // takes the first inner branch, and a today caption takes the second.
        if(getWidgetSettings().showTodayTomorrowInsteadOfDate && (isToday || ((DayCaptionEvent)event).isTomorrow())) {
            SpannableString spannable;
            if(((DayCaptionEvent)event).isTomorrow()) {
                String s = context.getString(R.string.general_tomorrow);
                if(getWidgetSettings().agendaDayUppercase)
                    s = s.toUpperCase();
                spannable = new SpannableString(s);
                spannable = getWidgetSettings().dateInformationInDayModeSettings.apply(spannable);
            }
            else {
                day = String.valueOf(Utility.getDateFormatForTodayDayLongMonth(context).format(new Date()));
                boolean isBold = getWidgetSettings().dateInformationInDayModeSettings.bold();
                // Bold is forced temporarily when boldActive, then reset to the saved value after
                // the spans are built, because the settings object is shared by all rows.
                getWidgetSettings().dateInformationInDayModeSettings.setBold(isBold || boldActive);

                String s2 = context.getString(R.string.general_today);
                if(getWidgetSettings().agendaDayUppercase) {
                    s2 = s2.toUpperCase();
                }

                spannable = new SpannableString(s2);
                spannable = getWidgetSettings().dateInformationInDayModeSettings.apply(spannable);
                spannable = getWidgetSettings().dateInformationInDayModeSettings.applyFontColor(spannable, getWidgetSettings().dateInformationInDayModeSettingsTodayDayColor);
                getWidgetSettings().dateInformationInDayModeSettings.setBold(isBold);
            }
            if(getWidgetSettings().showTodayTomorrowInsteadOfDate) {
                list.setTextViewText(R.id.day, spannable);
            }
            else {
                list.setTextViewText(R.id.day, getWidgetSettings().dateInformationInDayModeSettings.apply(new SpannableString(day)));
            }
        }
        else {
            // Reached when the today/tomorrow wording is off, or when the day is neither today nor
            // tomorrow.
            boolean eventIsTomorrow = ((DayCaptionEvent)event).isTomorrow();
            if(eventIsTomorrow && getWidgetSettings().showTodayTomorrowInsteadOfDate) {
                String s = context.getString(R.string.general_tomorrow);
                if(getWidgetSettings().agendaDayUppercase)
                    s = s.toUpperCase();
                list.setTextViewText(R.id.day, getWidgetSettings().dateInformationInDayModeSettings.apply(new SpannableString(s)));
            }
            else {
                // Tomorrow's count text is replaced by the localized "tomorrow" string; it is
                // shown only when the countdown condition below holds.
                String dayCountString = Utility.getDayCountString(context, event);

                if(eventIsTomorrow)
                    dayCountString = context.getString(R.string.general_tomorrow);

                if(getWidgetSettings().agendaDayUppercase)
                    dayCountString = dayCountString.toUpperCase();

                // The caption is assembled as date, "   |   " and count plus three trailing
                // spaces, for example "<date>   |   <count>   ".
                SpannableString spDate = new SpannableString(day);
                SpannableString spSeparator = new SpannableString("   |   ");
                SpannableString spDayCount = new SpannableString(dayCountString + "   ");

                // With a selected day and a non-transparent today date color, the date and
                // separator are blanked, leaving only the count.
                if(getWidgetSettings().hasSelectedDay() && !Utility.isTransparent(getWidgetSettings().getTodayDateColor())) {
                    spDate = new SpannableString("");
                    spSeparator = new SpannableString("");
                }

                // The original color and size are saved here and restored after both branches,
                // since the branches change them on the shared settings.
                int fontColor = getWidgetSettings().dateInformationInDayModeSettings.fontColor();
                int fontSize = getWidgetSettings().dateInformationInDayModeSettings.fontSizeUnscaled();
                if(isToday) {
                    boolean isBold = getWidgetSettings().dateInformationInDayModeSettings.bold();
                    getWidgetSettings().dateInformationInDayModeSettings.setBold(isBold || boldActive);
                    spDate = getWidgetSettings().dateInformationInDayModeSettings.apply(spDate);
                    // For today, only the date gets the today color; the separator and count stay
                    // unstyled.
                    getWidgetSettings().dateInformationInDayModeSettings.applyFontColor(spDate, getWidgetSettings().dateInformationInDayModeSettingsTodayDayColor);
                    getWidgetSettings().dateInformationInDayModeSettings.setBold(isBold);
                }
                else {
                    getWidgetSettings().dateInformationInDayModeSettings.apply(spDate);

                    // separator and day count are drawn dimmed (alpha at most 180)
                    getWidgetSettings().dateInformationInDayModeSettings.setFontColor(
                        Utility.applyAlphaOfSecondColor(
                            fontColor,
                            Color.argb(Math.min(Utility.getAlpha(fontColor), 180), 0, 0, 0)
                        )
                    );

                    getWidgetSettings().dateInformationInDayModeSettings.apply(spSeparator);

                    // The count is shrunk to 95% of the unscaled size and rounded: 20 gives 19,
                    // and 15 gives round(14.25) = 14.
                    getWidgetSettings().dateInformationInDayModeSettings.setFontSize(Math.round(fontSize * 0.95f));
                    getWidgetSettings().dateInformationInDayModeSettings.apply(spDayCount);
                }
                getWidgetSettings().dateInformationInDayModeSettings.setFontColor(fontColor);
                getWidgetSettings().dateInformationInDayModeSettings.setFontSize(fontSize);

                // The countdown is appended only when enabled, the event is Later or Tomorrow, and
                // the day is not today; otherwise only the date span is set, which is empty if it
                // was blanked above.
                if(getWidgetSettings().isShowDayCountdown() && (event.when() == EventHappen.Later || event.when() == EventHappen.Tomorrow) && !isToday)
                    list.setTextViewText(R.id.day, TextUtils.concat(spDate, spSeparator, spDayCount));
                else list.setTextViewText(R.id.day, spDate);
            }
        }

        // The first row gets no extra top space when the widget background is hidden and the
        // header is visible.
        boolean spaceAbove = true;
        if(position == 0 && getWidgetSettings().listitemHideWidgetBackground && !getWidgetSettings().invisibleHeader)
            spaceAbove = false;
        int margin;

        if(getWidgetSettings().increaseSpaceBetweenDifferentAgendaDays) {
            margin = getWidgetSettings().spaceBetweenDifferentAgendaDays;
        }
        else margin = 0;

        // Example: with increased day spacing on, spaceAbove true and spacing 3, a row with a
        // hidden separator gets a top of 6; with that setting off, margin and marginTop are 0.
        int weekBorderMarginTop = hideSeparator ? getWidgetSettings().getSpaceBetweenListitems() * 2: getPaddingTop();
        int marginTop = (!spaceAbove || !getWidgetSettings().increaseSpaceBetweenDifferentAgendaDays) ? margin : weekBorderMarginTop;

        // With both list item and caption backgrounds, only the top of root is padded (twoDP for
        // first or post-divider rows with space above, else margin), and the day text is indented
        // by fourDP.
        if(getWidgetSettings().listitemBackgroundEnabled && getWidgetSettings().agendaDayCaptionBackgroundEnabled) {
            //only top
            list.setViewPadding(R.id.root, 0, hideSeparator && spaceAbove ? getWidgetSettings().twoDP : margin, 0, 0);
            list.setViewPadding(R.id.day, getWidgetSettings().fourDP, 0, 0, 0);
        }
        else {
            // Otherwise the bottom gets twice the item spacing, unless increased spacing between
            // list items is on, in which case it gets 0.
            list.setViewPadding(R.id.root, getWidgetSettings().textPaddingLeft, marginTop, 0, getWidgetSettings().listitemsIncreaseSpaceBetweenListitems ? 0 : getWidgetSettings().getSpaceBetweenListitems() * 2);
            list.setViewPadding(R.id.day, 0, 0, 0, 0);
        }

        // Tapping the caption's padding_wrapper opens the calendar for this event.
        setOpenCalendar(list, event, R.id.padding_wrapper);

        return list;
    }

    /**
     * Only ever sets paddingLeft to 0; with backgrounds off it leaves the value paddingLeft
     * already holds.
     */
    private void setupPadding() {
        if(getWidgetSettings().listitemBackgroundEnabled)
            paddingLeft = 0;
    }

    /**
     * Picks the empty-day layout for placeholders, the background variant when list item
     * backgrounds are on, and the plain inline layout otherwise.
     */
    protected RemoteViews buildItem(Event event, int position) {
        RemoteViews listitem;

        if(event instanceof EmptyDayPlaceholderEvent) listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_empty_day);
        else if(getWidgetSettings().listitemBackgroundEnabled) listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_with_listbackground);
        else listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda);

        if(getPreviewRemoteView() != null) {
            listitem = getPreviewRemoteView();

            // A preview that updated the row itself short-circuits all of the setup below.
            if(getPreviewRemoteView().manuallyUpdated(this, event, position)) {
                return listitem;
            }
        }

        // The progress container is cleared and hidden first; setupProgressBar then decides what,
        // if anything, to show.
        listitem.removeAllViews(R.id.progress);
        listitem.setInt(R.id.progress, "setVisibility", View.GONE);

        // A fresh builder per event; setupWhen configures it before progress, details and badge
        // setup use the same builder.
        Builder builder = createBuilder(event);
        EventHappen eventHappens = event.when();
        setupWhen(event, eventHappens, builder);
        setupMultiline(listitem);

        setupProgressBar(listitem, builder, event);
        setupEventDetails(listitem, builder, event, position, eventHappens);
        setupBadge(listitem, builder, event);
        // The Title property is set on the builder just before getTitle reads from it.
        builder
            .property(GeneralLayoutElements.Title);

        listitem.setTextViewText(titleId, getTitle(event, builder));

        setupCalendarColorIndicator(listitem, event);

        return listitem;
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {
        RemoteViews listitem;
        // Both types share the item path, but only calendar events can use the single-line layout;
        // placeholders always go through buildItem.
        if(event instanceof CalendarEvent || event instanceof EmptyDayPlaceholderEvent) {
            // Read from SettingsManager for this widget id on every call rather than through
            // getWidgetSettings.
            boolean isSingleline = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).useSinglelineLayout;
            if (event instanceof CalendarEvent && isSingleline) {
                Builder builder = createBuilder(event);
                listitem = getInlineAgendaSingleLineLayout(event, builder, position);
            }
            else listitem = buildItem(event, position);

            // Example with spacing 4: the first row gets a top of 8 with backgrounds or 4dp
            // without, and a bottom of 4; ordinary rows get 4 above and 4 below.
            if(position == 0) {
                listitem.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().listitemBackgroundEnabled ? getWidgetSettings().getSpaceBetweenListitems() * 2 : Utility.dpToPx(context, 4), 0, getWidgetSettings().getSpaceBetweenListitems());
            }
            else if(getWidgetSettings().listitemBackgroundEnabled && getWidgetSettings().listitemsDivide && getWidgetSettings().listitemsIncreaseSpaceBetweenListitems && getWidgetSettings().eventPositionEnabled && position > 0 && events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null && events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null).equals(EventPositionLine.Below)) {
                // Applies when the previous event's position line is Below and backgrounds,
                // dividers, increased spacing and event position are all on; the top is then just
                // oneDP.
                listitem.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().oneDP, 0, getWidgetSettings().getSpaceBetweenListitems());
            }
            else listitem.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().getSpaceBetweenListitems(), 0, getWidgetSettings().getSpaceBetweenListitems());

            // Makes the whole item row open the calendar for its event.
            addOpenCalendarItem(listitem, event);
        }
        else if(event instanceof WeekDividerEvent) listitem = buildAgendaWeekListitem((WeekDividerEvent) event, position);
        else if(event instanceof DayCaptionEvent) listitem = setupCaptionEvent(event, position);
        else if(event instanceof WeekDividerEvent) listitem = buildAgendaWeekListitem((WeekDividerEvent) event, position);
        else if(event instanceof NoEventsPlaceholderEvent) listitem = handleEmptyList(event);
        else listitem = new RemoteViews(context.getPackageName(), R.layout.listitem_empty);

        return listitem;
    }

    @Override
    public RemoteViews getLoadingView() {
        // The host shows this layout while the real rows are being built.
        return new RemoteViews(context.getPackageName(), R.layout.listitem_loading);
    }

    @Override
    public void onDataSetChanged() {
        // setupPadding runs after the base refresh, so paddingLeft follows the background setting
        // on every data change.
        super.onDataSetChanged();

        setupPadding();
    }

    /**
     * There is nothing to release here.
     */
    @Override
    public void onDestroy() {
    }
}
