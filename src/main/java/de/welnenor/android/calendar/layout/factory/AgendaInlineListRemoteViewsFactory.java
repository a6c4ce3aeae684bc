/*
 * Produces the rows of the inline agenda list widget as RemoteViews. buildView sorts each event by
 * type: calendar events and empty-day placeholders become item rows, whose top padding depends on
 * their position and the previous row. Day captions, week dividers and the no-events placeholder
 * each have their own builder, and anything else gets an empty row. Caption styling changes the
 * shared settings style's font size, colour and boldness temporarily and puts them back before
 * returning. paddingLeft is reset from the settings at construction and after every data change.
 */
package de.welnenor.android.calendar.layout.factory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.events.CalendarEvent;
import de.welnenor.android.calendar.events.DayCaptionEvent;
import de.welnenor.android.calendar.events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.events.Event;
import de.welnenor.android.calendar.events.EventHappen;
import de.welnenor.android.calendar.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.events.WeekDividerEvent;
import de.welnenor.android.calendar.layout.builder.Builder;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Date;

public class AgendaInlineListRemoteViewsFactory extends ListRemoteViewsFactoryBase implements RemoteViewsService.RemoteViewsFactory {

    public AgendaInlineListRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
        setupPadding();
    }

    /**
     * Builds the header row for one day. A caption font size of zero yields a placeholder row.
     * Otherwise the text is "today", "tomorrow", the long date, or the date followed by "   |   "
     * and a day count. The padding depends on whether this is the first day at the list start or
     * after a week divider.
     */
    private RemoteViews setupCaptionEvent(Event event, int position) {
        if (getWidgetSettings().dateInformationInDayModeSettings.fontSize() == 0) {
            return new RemoteViews(context.getPackageName(), R.layout
                    .listitem_not_visible_just_placeholder);
        }

        RemoteViews rv;
        if (getWidgetSettings().listitemBackgroundEnabled) {
            rv = new RemoteViews(context.getPackageName(), R.layout
                    .listitem_caption_day_with_listbackground);
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout
                    .listitem_caption_day);
        }
        // A preview remote view, when present, replaces the chosen layout.
        if (getPreviewRemoteView() != null) {
            rv = getPreviewRemoteView();
        }

        String headerString = String.valueOf(Utility.getDateFormatForTodayDayLongMonth(context).format
                (event
                                .getBegin
                                        ()));
        if (getWidgetSettings().agendaDayUppercase) {
            headerString = headerString.toUpperCase();
        }

        // A caption counts as a first day entry at the top of the list or right after a week
        // divider. Such entries get no separator line and their own top spacing.
        boolean followingWeekDayEvent = position > 0 && events[position - 1] instanceof WeekDividerEvent;
        boolean firstDayEntry = position == 0 || followingWeekDayEvent;
        // Captions at position 0 or 1 are drawn bold when the settings report active events for
        // today, even if bold is off.
        boolean hasActiveEventsTodayButEventIsFutureCaption = position <= 1 && getWidgetSettings()
                .hasActiveEventsForToday();
        boolean eventIsForToday = Utility.eventIsToday(event, new Date());
        rv.setInt(R.id.separator, "setBackgroundColor", getWidgetSettings().showInlineAgendaDaysSeparator && !firstDayEntry && !getWidgetSettings().listitemBackgroundEnabled ? getWidgetSettings().separatorColor : Color
                .TRANSPARENT);
        if (getWidgetSettings().showTodayTomorrowInsteadOfDate && (eventIsForToday || ((DayCaptionEvent) event).isTomorrow())) {
            SpannableString todayTomorrowSpannable = null;
            if (((DayCaptionEvent) event).isTomorrow()) {
                String tomorrowString = context.getString(R.string.general_tomorrow);
                if (getWidgetSettings().agendaDayUppercase) {
                    tomorrowString = tomorrowString.toUpperCase();
                }
                todayTomorrowSpannable = getWidgetSettings().dateInformationInDayModeSettings.apply(new SpannableString(tomorrowString));
            } else {
                // For today the header string is rebuilt from the current date rather than from
                // the caption's begin.
                headerString = String.valueOf(Utility.getDateFormatForTodayDayLongMonth(context).format(new Date()));
                boolean setBold = getWidgetSettings().dateInformationInDayModeSettings.bold();
                // Bold is switched on only for this apply and restored afterwards, because the
                // style object belongs to the shared widget settings.
                getWidgetSettings().dateInformationInDayModeSettings.setBold(hasActiveEventsTodayButEventIsFutureCaption || setBold);
                String todayString = context.getString(R.string.general_today);
                if (getWidgetSettings().agendaDayUppercase) {
                    todayString = todayString.toUpperCase();
                }
                todayTomorrowSpannable = getWidgetSettings().dateInformationInDayModeSettings.apply(new SpannableString(todayString));
                todayTomorrowSpannable = getWidgetSettings().dateInformationInDayModeSettings.applyFontColor(todayTomorrowSpannable, getWidgetSettings()
                        .dateInformationInDayModeSettingsTodayDayColor);
                getWidgetSettings().dateInformationInDayModeSettings.setBold(setBold);
            }

            if (getWidgetSettings().showTodayTomorrowInsteadOfDate) {
                rv.setTextViewText(R.id.day, todayTomorrowSpannable);
            } else {
                rv.setTextViewText(R.id.day, getWidgetSettings().dateInformationInDayModeSettings
                        .apply
                                (new SpannableString(headerString)));
            }
        } else {
            boolean isTomorrow = ((DayCaptionEvent) event).isTomorrow();
            if (isTomorrow && getWidgetSettings().showTodayTomorrowInsteadOfDate) {
                headerString = context.getString(R.string.general_tomorrow);
                if (getWidgetSettings().agendaDayUppercase)
                    headerString = headerString.toUpperCase();
                rv.setTextViewText(R.id.day, getWidgetSettings()
                        .dateInformationInDayModeSettings.apply(new SpannableString(headerString)));
            } else {
                String dayHopefullyToCome = Utility.getDayCountString(context, event);
                if (isTomorrow) {
                    dayHopefullyToCome = context.getString(R.string.general_tomorrow);
                }
                if (getWidgetSettings().agendaDayUppercase) {
                    dayHopefullyToCome = dayHopefullyToCome.toUpperCase();
                }
                SpannableString dateText = new SpannableString(headerString);
                SpannableString monthText = new SpannableString("   |   ");
                SpannableString dayCountText = new SpannableString(dayHopefullyToCome + "   ");
                // With a selected day and a visible today date colour, the date and separator
                // texts are cleared, leaving only the day count.
                if (getWidgetSettings().hasSelectedDay() && !Utility.isTransparent(getWidgetSettings().getTodayDateColor())) {
                    dateText = new SpannableString("");
                    monthText = new SpannableString("");
                }

                // The original colour and unscaled size are saved so the temporary changes below
                // can be undone at the end.
                int fontColor = getWidgetSettings().dateInformationInDayModeSettings.fontColor();
                int fontSize = getWidgetSettings().dateInformationInDayModeSettings.fontSizeUnscaled();
                if (eventIsForToday) {
                    boolean setBold = getWidgetSettings().dateInformationInDayModeSettings.bold();
                    getWidgetSettings().dateInformationInDayModeSettings.setBold(hasActiveEventsTodayButEventIsFutureCaption || setBold);
                    dateText = getWidgetSettings().dateInformationInDayModeSettings.apply(dateText);
                    getWidgetSettings().dateInformationInDayModeSettings.applyFontColor(dateText, getWidgetSettings().dateInformationInDayModeSettingsTodayDayColor);
                    getWidgetSettings().dateInformationInDayModeSettings.setBold(setBold);
                } else {
                    getWidgetSettings().dateInformationInDayModeSettings.apply(dateText);
                    // The colour for the separator and day count is built from the font colour and
                    // a black whose alpha is the font alpha capped at 180. For example, an alpha
                    // of 255 gives 180 and an alpha of 100 stays 100.
                    getWidgetSettings().dateInformationInDayModeSettings.setFontColor(Utility.applyAlphaOfSecondColor(fontColor, Color.argb(Math.min(Utility.getAlpha(fontColor), 180), 0, 0, 0)));
                    getWidgetSettings().dateInformationInDayModeSettings.apply(monthText);
                    // The day count is drawn at 95% of the unscaled size, rounded: 20 gives 19 and
                    // 15 gives 14.
                    getWidgetSettings().dateInformationInDayModeSettings.setFontSize(Math.round(fontSize * 0.95f));
                    getWidgetSettings().dateInformationInDayModeSettings.apply(dayCountText);
                }
                // Restores the shared colour and size so later rows start from the stored values.
                getWidgetSettings().dateInformationInDayModeSettings.setFontColor(fontColor);
                getWidgetSettings().dateInformationInDayModeSettings.setFontSize(fontSize);
                // The countdown is appended only for Later or Tomorrow events not dated today, and
                // only when the setting is on.
                if (getWidgetSettings().isShowDayCountdown() && (event.when() == EventHappen.Later || event.when() == EventHappen.Tomorrow) && !eventIsForToday) {
                    rv.setTextViewText(R.id.day, TextUtils.concat(dateText, monthText, dayCountText));
                } else {
                    rv.setTextViewText(R.id.day, dateText);
                }
            }
        }

        // no extra top space for the very first caption when the widget background is hidden and the header shown
        boolean wantsSpace = !(position == 0 && getWidgetSettings().listitemHideWidgetBackground && !getWidgetSettings().invisibleHeader);
        // Day spacing is 0 unless increased spacing between agenda days is on.
        int spaceBetweenAgendaDays = getWidgetSettings().increaseSpaceBetweenDifferentAgendaDays ? getWidgetSettings().spaceBetweenDifferentAgendaDays : 0;
        int spaceToTheTop = getPaddingTop();
        if (firstDayEntry) {
            // Example: with an item spacing of 8, a first day entry gets 16 as its top space.
            spaceToTheTop = getWidgetSettings().getSpaceBetweenListitems() * 2;
        }
        // Without the wanted space, or with increased day spacing off, the day spacing replaces
        // the top space. With the setting off that is 0, and with it on and a day spacing of 12, a
        // first caption over a hidden background gets 12.
        if (!wantsSpace || !getWidgetSettings().increaseSpaceBetweenDifferentAgendaDays) {
            spaceToTheTop = spaceBetweenAgendaDays;
        }
        if (getWidgetSettings().listitemBackgroundEnabled && getWidgetSettings().agendaDayCaptionBackgroundEnabled) {
            // Captions with their own background inside list item backgrounds get 2dp above a
            // first day entry that wants space, otherwise the day spacing, and their text is
            // indented by 4dp.
            rv.setViewPadding(R.id.root, 0, firstDayEntry && wantsSpace ? getWidgetSettings().twoDP : spaceBetweenAgendaDays, 0, 0);
            rv.setViewPadding(R.id.day, getWidgetSettings().fourDP, 0, 0, 0);
        } else {
            // Bottom padding is 0 when item spacing is increased, otherwise twice the item
            // spacing.
            rv.setViewPadding(R.id.root, getWidgetSettings().textPaddingLeft, spaceToTheTop, 0, getWidgetSettings().listitemsIncreaseSpaceBetweenListitems ? 0 :
                    getWidgetSettings().getSpaceBetweenListitems() * 2);
            rv.setViewPadding(R.id.day, 0, 0, 0, 0);
        }

        setOpenCalendar(rv, event, R.id.padding_wrapper);
        return rv;
    }

    /**
     * List item backgrounds drop the left padding to 0; otherwise paddingLeft keeps its current
     * value. This also runs after each data change.
     */
    private void setupPadding() {
        if (getWidgetSettings().listitemBackgroundEnabled) {
            paddingLeft = 0;
        }
    }


    /**
     * Builds one multi-line item row. Empty-day placeholders get their own layout, and a preview
     * view may handle the row itself and return early.
     */
    protected RemoteViews buildItem(Event event, int position) {
        RemoteViews rv;

        if (event instanceof EmptyDayPlaceholderEvent) {
            rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_empty_day);
        } else {
            if (getWidgetSettings().listitemBackgroundEnabled) {
                rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_with_listbackground);
            } else {
                rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda);
            }
        }

        if (getPreviewRemoteView() != null) {
            rv = getPreviewRemoteView();
            if (getPreviewRemoteView().manuallyUpdated(this, event, position)) return rv;
        }
        // The progress container is emptied and hidden first, so setupProgressBar starts from an
        // empty, hidden container.
        rv.removeAllViews(R.id.progress);
        rv.setInt(R.id.progress, "setVisibility", View.GONE);

        Builder builder = createBuilder(event);
        EventHappen when = event.when();
        // setupWhen receives the builder before any of the other setup steps do.
        setupWhen(event, when, builder);
        setupMultiline(rv);
        setupProgressBar(rv, builder, event);
        setupEventDetails(rv, builder, event, position, when);
        setupBadge(rv, builder, event);
        // getTitle receives the builder only after its property is set to Title.
        builder.property(GeneralLayoutElements.Title);
        rv.setTextViewText(titleId, getTitle(event, builder));
        setupCalendarColorIndicator(rv, event);
        return rv;
    }

    @Override
    protected RemoteViews buildView(int position, Event event) {
        if (event instanceof CalendarEvent || event instanceof EmptyDayPlaceholderEvent) {
            RemoteViews rv;
            // Settings for this widget id are fetched from SettingsManager here, while the padding
            // code below uses getWidgetSettings().
            WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            // Only calendar events can use the single-line layout; empty-day placeholders always
            // go through buildItem.
            if (event instanceof CalendarEvent && widgetSettings.useSinglelineLayout) {
                rv = getInlineAgendaSingleLineLayout(event, createBuilder(event), position);
            } else {
                rv = buildItem(event, position);
            }
            if (position == 0) {
                // The first row gets twice the item spacing on top when list backgrounds are on,
                // and 4dp otherwise.
                rv.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().listitemBackgroundEnabled ? getWidgetSettings().getSpaceBetweenListitems() * 2 : Utility.dpToPx(context, 4), 0, getWidgetSettings()
                        .getSpaceBetweenListitems());
            } else if (getWidgetSettings().listitemBackgroundEnabled && getWidgetSettings().listitemsDivide && getWidgetSettings().listitemsIncreaseSpaceBetweenListitems && getWidgetSettings().eventPositionEnabled && position > 0 && events[position - 1].getAdditionalInfo
                    (Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null && events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below) {
                // A row directly under an item whose visible event position line is Below gets
                // only 1dp on top. This applies when list backgrounds, dividers, increased spacing
                // and event positions are all on.
                rv.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().oneDP, 0, getWidgetSettings().getSpaceBetweenListitems());
            } else {
                rv.setViewPadding(R.id.root, paddingLeft, getWidgetSettings().getSpaceBetweenListitems(), 0, getWidgetSettings().getSpaceBetweenListitems());
            }
            addOpenCalendarItem(rv, event);
            return rv;
        }

        // Rows that are not items are picked by type, and a type matching none of these gets the
        // empty layout.
        if (event instanceof WeekDividerEvent) {
            return buildAgendaWeekListitem((WeekDividerEvent) event, position);
        } else if (event instanceof DayCaptionEvent) {
            return setupCaptionEvent(event, position);
        } else if (event instanceof WeekDividerEvent) {
            return buildAgendaWeekListitem((WeekDividerEvent) event, position);
        } else if (event instanceof NoEventsPlaceholderEvent) {
            return handleEmptyList(event);
        }

        return new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
    }

    @Override
    public RemoteViews getLoadingView() {
        // The list shows this row while a real row is still being built.
        return new RemoteViews(context.getPackageName(), R.layout.listitem_loading);
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();
        // Recomputes paddingLeft after the base refresh, so it follows the current background
        // setting.
        setupPadding();
    }

    @Override
    public void onDestroy() {
    }


}
