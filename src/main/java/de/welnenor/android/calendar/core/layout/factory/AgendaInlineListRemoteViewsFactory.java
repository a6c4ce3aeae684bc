/*
 * Builds the RemoteViews rows for an inline agenda list widget and picks each row's layout from
 * the event's class. buildView sends calendar events and empty-day placeholders to item layouts
 * with position-dependent padding and day captions to a formatted date header. Week dividers and
 * the no-events placeholder go to inherited helpers, and any other event gets an empty layout.
 * Left padding is zeroed when list item backgrounds are enabled, both at construction and after
 * each data refresh. Caption formatting temporarily changes the shared day-mode date settings
 * object, so every bold, color or size change there is paired with a restore.
 */
package de.welnenor.android.calendar.core.layout.factory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.DayCaptionEvent;
import de.welnenor.android.calendar.core.events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.core.events.WeekDividerEvent;
import de.welnenor.android.calendar.core.layout.builder.Builder;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Date;

public class AgendaInlineListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Runs setupPadding after the base constructor, so an enabled list item background leaves
     * paddingLeft at zero before any row is built.
     */
    public AgendaInlineListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
        setupPadding();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Placeholder row the list shows while real rows are still being built.
        return new RemoteViews(context.getPackageName(), R.layout.listitem_loading);
    }

    /**
     * Can only set paddingLeft to zero; with backgrounds disabled it leaves the current value as
     * it is and does not bring back an earlier non-zero value.
     */
    private void setupPadding() {
        if(getWidgetSettings().isListitemBackgroundEnabled())
            paddingLeft = 0;
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();
        // Checked again after the base refresh, so a list item background enabled since the last
        // refresh also zeroes the left padding.
        setupPadding();
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {
        RemoteViews result;
        if(event instanceof CalendarEvent || event instanceof EmptyDayPlaceholderEvent) {
            // Settings are looked up for this widget id only to read the single-line choice; the
            // padding below reads getWidgetSettings instead.
            final WidgetInstanceSettings settings = SettingsManager.getInstance().
                    getOrCreateWidgetSettings(context, appWidgetId);

            // Only CalendarEvent can use the single-line layout; empty-day placeholders always go
            // through buildItem.
            if(event instanceof CalendarEvent && settings.isUseSinglelineLayout())
                result = getInlineAgendaSingleLineLayout(event, createBuilder(event), position);
            else
                result = buildItem(event, position);
            // The first row's top padding is twice the item spacing when backgrounds are on
            // (spacing 6 gives 12), otherwise 4dp. A row after an item whose event-position marker
            // is Below gets only one dp on top, and only when all four background and spacing
            // flags hold. Every other row gets the item spacing on top; the bottom is always the
            // item spacing.
            if(position==0)
                result.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().isListitemBackgroundEnabled() ? getWidgetSettings().getSpaceBetweenListitems()*2 : Utility.dpToPx(context, 4), 0, getWidgetSettings().getSpaceBetweenListitems());
            else if (getWidgetSettings().isListitemBackgroundEnabled() && getWidgetSettings().isListitemsDivide() && getWidgetSettings().isListitemsIncreaseSpaceBetweenListitems() && getWidgetSettings().isEventPositionEnabled() &&
                        position>0 && events[position-1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null)!=null &&
                        events[position-1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null)==EventPositionLine.Below)
                result.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().getOneDP(), 0, getWidgetSettings().getSpaceBetweenListitems());
            else
                result.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().getSpaceBetweenListitems(), 0, getWidgetSettings().getSpaceBetweenListitems());
            // The open-calendar click is attached after the padding, to whichever layout was
            // chosen above.
            addOpenCalendarItem(result, event);
        } else if(event instanceof WeekDividerEvent)
            result = buildAgendaWeekListitem((WeekDividerEvent) event, position);
        else if(event instanceof DayCaptionEvent) {
            // Day headers are built by setupCaptionEvent, which may return an invisible
            // placeholder.
            result = setupCaptionEvent(event, position);
        } else if(event instanceof WeekDividerEvent)
            result = buildAgendaWeekListitem((WeekDividerEvent) event, position);
        else if(event instanceof NoEventsPlaceholderEvent) {
            // Rendering of the "no events at all" row is left to handleEmptyList.
            result = handleEmptyList(event);
        } else
            result = new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
        return result;
    }

    /**
     * Picks the empty-day layout, the background layout or the plain layout, then fills title,
     * time, details, badge, progress and color indicator through one shared Builder.
     */
    protected RemoteViews buildItem(Event event, int position) {
        RemoteViews result;
        if(event instanceof EmptyDayPlaceholderEvent)
            result = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_empty_day);
        else if(getWidgetSettings().isListitemBackgroundEnabled())
            result = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_with_listbackground);
        else
            result = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda);
        // A preview RemoteViews replaces the chosen layout; when its manuallyUpdated returns true,
        // the preview is returned without any of the setup steps below.
        if (getPreviewRemoteView() != null) {
            result = getPreviewRemoteView();
            //anything here, overriding the whole widget preview
            if(getPreviewRemoteView().manuallyUpdated(this, event, position))
                return result;
        }
        // The progress container is emptied and hidden first, so only setupProgressBar can make it
        // visible again.
        result.removeAllViews(R.id.progress);
        result.setInt(R.id.progress, "setVisibility", View.GONE);
        Builder builder = createBuilder(event);
        // when() is computed once and the same value is passed to both setupWhen and
        // setupEventDetails.
        EventHappen when = event.when();
        setupWhen(event, when, builder);
        setupMultiline(result);
        setupProgressBar(result, builder, event);
        setupEventDetails(result, builder, event, position, when);
        setupBadge(result, builder, event);
        // The Title element is marked on the builder just before getTitle reads from it.
        builder.property(GeneralLayoutElements.Title);
        result.setTextViewText(titleId, getTitle(event, builder));
        setupCalendarColorIndicator(result, event);

        return result;
    }

    /**
     * Builds a day header row: it chooses between a "today" or "tomorrow" label and a date with an
     * optional countdown, then sets the separator color, the padding and the click target.
     */
    private RemoteViews setupCaptionEvent(Event event, int position) {
        // When sameMonth is false, the date format includes the month even if the show-month
        // setting is off.
        boolean showMonth = Utility.sameMonth(getWidgetSettings(), event);
        RemoteViews row;
        // A font size of zero hides headers entirely; the placeholder returned here gets no text,
        // padding or click handler.
        if(getWidgetSettings().getDateInformationInDayModeSettings().fontSize()==0)
            return new RemoteViews(context.getPackageName(), R.layout.listitem_not_visible_just_placeholder);
        if(getWidgetSettings().isListitemBackgroundEnabled())
            row = new RemoteViews(context.getPackageName(), R.layout.listitem_caption_day_with_listbackground);
        else
            row = new RemoteViews(context.getPackageName(), R.layout.listitem_caption_day);
        if(getPreviewRemoteView()!=null)
            row = getPreviewRemoteView();

        String date = Utility.getDateFormatForTodayDayLongMonth(context, getWidgetSettings().isInlineAgendaCaptionShortDay(), getWidgetSettings().isInlineAgendaCaptionShortMonth(), getWidgetSettings().isInlineAgendaCaptionShowMonth() || !showMonth).format(event.getBegin());
        if(getWidgetSettings().isAgendaDayUppercase())
            date = date.toUpperCase();
        // True when the previous row is a WeekDividerEvent; together with position 0 this marks
        // the first day of a group, which hides the separator and doubles the top spacing.
        boolean isEventAfterEventAtSameDay = position>0 && events[position-1] instanceof WeekDividerEvent;
        boolean firstDayDisplayedOfDaygroup = position==0 || isEventAfterEventAtSameDay;
        // Only rows 0 and 1 can count as "today with other events", and that forces the today
        // caption to bold.
        boolean todayAndOtherEvents = position<=1 && getWidgetSettings().hasActiveEventsForToday();
        boolean displayedAsToday = Utility.eventIsToday(event, new Date());
        // A color of 0 makes the separator transparent when separators are off, on the first day
        // of a group, or when list item backgrounds are on.
        row.setInt(R.id.separator, "setBackgroundColor", !getWidgetSettings().isShowInlineAgendaDaysSeparator() || firstDayDisplayedOfDaygroup || getWidgetSettings().isListitemBackgroundEnabled() ? 0 : getWidgetSettings().getSeparatorColor());
        // Entered for today or tomorrow when today/tomorrow labels are enabled, or for a today row
        // whose header is visible.
        if((getWidgetSettings().isShowTodayTomorrowInsteadOfDate() || (displayedAsToday && !getWidgetSettings().isInvisibleHeader())) && (displayedAsToday || ((DayCaptionEvent) event).isTomorrow())) {
            String caption;
            SpannableString dayOfWeekSpannable;
            if(((DayCaptionEvent) event).isTomorrow()) {
                caption = context.getString(R.string.general_tomorrow);
                if(getWidgetSettings().isAgendaDayUppercase())
                    caption = caption.toUpperCase();
                dayOfWeekSpannable = getWidgetSettings().getDateInformationInDayModeSettings().apply(new SpannableString(caption));
            } else {
                // For today the date is formatted from the current time instead of the event's
                // begin.
                date = Utility.getDateFormatForTodayDayLongMonth(context, getWidgetSettings().isInlineAgendaCaptionShortDay(), getWidgetSettings().isInlineAgendaCaptionShortMonth(), getWidgetSettings().isInlineAgendaCaptionShowMonth() || !showMonth).format(new Date());
                boolean bold = getWidgetSettings().getDateInformationInDayModeSettings().bold();
                // Bold is forced only while today's caption is styled, and the previous value is
                // put back right after.
                getWidgetSettings().getDateInformationInDayModeSettings().setBold(todayAndOtherEvents || bold);
                caption = context.getString(R.string.general_today);
                if(getWidgetSettings().isAgendaDayUppercase())
                    caption = caption.toUpperCase();
                dayOfWeekSpannable = getWidgetSettings().getDateInformationInDayModeSettings().apply(new SpannableString(caption));
                dayOfWeekSpannable = getWidgetSettings().getDateInformationInDayModeSettings().applyFontColor(dayOfWeekSpannable, getWidgetSettings().getDateInformationInDayModeSettingsTodayDayColor());
                getWidgetSettings().getDateInformationInDayModeSettings().setBold(bold);
            }

            if(!getWidgetSettings().isShowTodayTomorrowInsteadOfDate() && !(displayedAsToday && !getWidgetSettings().isInvisibleHeader()))
                row.setTextViewText(R.id.day, getWidgetSettings().getDateInformationInDayModeSettings().apply(new SpannableString(date)));
            else
                row.setTextViewText(R.id.day, dayOfWeekSpannable);
        } else if(((DayCaptionEvent) event).isTomorrow() && getWidgetSettings().isShowTodayTomorrowInsteadOfDate()) {
            String caption = context.getString(R.string.general_tomorrow);
            if(getWidgetSettings().isAgendaDayUppercase())
                caption = caption.toUpperCase();
            row.setTextViewText(R.id.day, getWidgetSettings().getDateInformationInDayModeSettings().apply(new SpannableString(caption)));
        } else {
            // Default caption is the day-count text, replaced by the tomorrow label for tomorrow's
            // row.
            String caption = Utility.getDayCountString(context, event);
            if(((DayCaptionEvent) event).isTomorrow())
                caption = context.getString(R.string.general_tomorrow);
            if(getWidgetSettings().isAgendaDayUppercase())
                caption = caption.toUpperCase();
            SpannableString dayOfWeekSpannable = new SpannableString(date);
            SpannableString unimportant = new SpannableString("   |   ");
            SpannableString caption2 = new SpannableString(caption+"   ");
            // With a selected day, no week navigation and a visible today date color, the date and
            // the divider are emptied, so only the countdown part can remain.
            if(getWidgetSettings().hasSelectedDay() && !getWidgetSettings().isWeekNavigation() && !Utility.isTransparent(getWidgetSettings().getTodayDateColor())) {
                dayOfWeekSpannable = new SpannableString("");
                unimportant = new SpannableString("");
            }
            // The original color and unscaled size are saved here because the branches below
            // change them on the shared settings, and both are restored after the branch.
            int origColor = getWidgetSettings().getDateInformationInDayModeSettings().fontColor();
            int fontSize = getWidgetSettings().getDateInformationInDayModeSettings().fontSizeUnscaled();
            if(displayedAsToday) {
                boolean bold = getWidgetSettings().getDateInformationInDayModeSettings().bold();
                getWidgetSettings().getDateInformationInDayModeSettings().setBold(todayAndOtherEvents || bold);
                dayOfWeekSpannable = getWidgetSettings().getDateInformationInDayModeSettings().apply(dayOfWeekSpannable);
                getWidgetSettings().getDateInformationInDayModeSettings().applyFontColor(dayOfWeekSpannable, getWidgetSettings().getDateInformationInDayModeSettingsTodayDayColor());
                getWidgetSettings().getDateInformationInDayModeSettings().setBold(bold);
            } else {
                getWidgetSettings().getDateInformationInDayModeSettings().apply(dayOfWeekSpannable);
                // Uses black with the original alpha capped at 180 for the divider and countdown,
                // so alpha 255 becomes 180 while 120 stays 120.
                getWidgetSettings().getDateInformationInDayModeSettings().setFontColor(Utility.applyAlphaOfSecondColor(origColor, Color.argb(Math.min(Utility.getAlpha(origColor),180),0,0,0)));
                getWidgetSettings().getDateInformationInDayModeSettings().apply(unimportant);
                // The countdown text is 95% of the date size, rounded: 20 gives 19, and 15 gives
                // 14 (from 14.25).
                getWidgetSettings().getDateInformationInDayModeSettings().setFontSize(Math.round(fontSize*0.95f));
                getWidgetSettings().getDateInformationInDayModeSettings().apply(caption2);
            }
            getWidgetSettings().getDateInformationInDayModeSettings().setFontColor(origColor);
            getWidgetSettings().getDateInformationInDayModeSettings().setFontSize(fontSize);
            // The countdown is appended only for Later or Tomorrow days that are not today;
            // otherwise the row shows the date alone.
            if(getWidgetSettings().isShowDayCountdown() && (event.when()==EventHappen.Later || event.when()==EventHappen.Tomorrow) && !displayedAsToday)
                row.setTextViewText(R.id.day, TextUtils.concat(dayOfWeekSpannable, unimportant, caption2));
            else
                row.setTextViewText(R.id.day, dayOfWeekSpannable);
        }
        // The header counts as hidden only for row 0 when the widget background is hidden and the
        // header is not invisible.
        boolean showHeader = position!=0 || !getWidgetSettings().isListitemHideWidgetBackground() || getWidgetSettings().isInvisibleHeader();
        int spaceBetweenDifferentAgendaDays = getWidgetSettings().isIncreaseSpaceBetweenDifferentAgendaDays() ? getWidgetSettings().getSpaceBetweenDifferentAgendaDays() : 0;
        int paddingTop =
                firstDayDisplayedOfDaygroup ?
                        getWidgetSettings().getSpaceBetweenListitems()*2 : getPaddingTop();
        // Keeps the computed top padding only for a shown header with increased day spacing;
        // otherwise it uses the day gap, which is 0 when that option is off.
        paddingTop = showHeader && getWidgetSettings().isIncreaseSpaceBetweenDifferentAgendaDays() ? paddingTop : spaceBetweenDifferentAgendaDays;
        // With both list item and caption backgrounds on, the root gets two dp on top only for a
        // shown first day of a group, otherwise the day gap, and the day text is indented four dp.
        if(getWidgetSettings().isListitemBackgroundEnabled( ) && getWidgetSettings().isAgendaDayCaptionBackgroundEnabled()) {
            row.setViewPadding(R.id.root, 0, firstDayDisplayedOfDaygroup && showHeader ? getWidgetSettings().getTwoDP() : spaceBetweenDifferentAgendaDays, 0, 0);
            row.setViewPadding(R.id.day, getWidgetSettings().getFourDP(), 0, 0, 0);
        } else {
            // Bottom padding is 0 when increased item spacing is on, otherwise twice the item
            // spacing.
            row.setViewPadding(R.id.root, getWidgetSettings().getTextPaddingLeft(), paddingTop, 0, getWidgetSettings().isListitemsIncreaseSpaceBetweenListitems() ? 0 : getWidgetSettings().getSpaceBetweenListitems()*2);
            row.setViewPadding(R.id.day, 0, 0, 0, 0);
        }
        // The open-calendar click is bound to the padding wrapper rather than to the whole root.
        setOpenCalendar(row, event, R.id.padding_wrapper);
        return row;
    }

    @Override
    public void onDestroy() {

    }
}
