/*
 * Builds the RemoteViews rows for one app widget's event list. It loads the widget's events from
 * its settings, and for each position it either reuses a view cached on the event or has the
 * subclass build one, then adds the background shape, the current-time position line, padding and
 * the contact picture. The layout helpers (day paddings, agenda date, title, details, badge,
 * progress bar, calendar color indicator) are called by subclasses while a row is built. They pass
 * data through the event's additional-info map and through the fields titleId, agendaDayId,
 * lastUsedSettingsForDetailSpan and currentListElementFontColorAlpha, so getTitle has to run
 * before the color indicator and getDetailsSpan before the time information. Clicks get either
 * fill-in intents, which the list forwards to the widget provider, or direct PendingIntents for
 * notifications and widgets without scrolling.
 */
package de.welnenor.android.calendar.core.layout.factory;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.activities.WidgetInstancesOverviewActivity;
import de.welnenor.android.calendar.core.calendar.CalendarAccessor;
import de.welnenor.android.calendar.core.calendar.CalendarActionsPopup;
import de.welnenor.android.calendar.core.events.CalendarEvent;
import de.welnenor.android.calendar.core.events.ChangelogEvent;
import de.welnenor.android.calendar.core.events.ContactsAnniversaryEvent;
import de.welnenor.android.calendar.core.events.ContactsBirthdayPreviewEvent;
import de.welnenor.android.calendar.core.events.ContactsEvent;
import de.welnenor.android.calendar.core.events.ContactsEventFromOtherMonth;
import de.welnenor.android.calendar.core.events.DayCaptionEvent;
import de.welnenor.android.calendar.core.events.EmptyDayPlaceholderEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.events.EventHappen;
import de.welnenor.android.calendar.core.events.NoEventsPlaceholderEvent;
import de.welnenor.android.calendar.core.events.PromotionEvent;
import de.welnenor.android.calendar.core.events.SecondItemPlaceholderEvent;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.events.WeekDividerEvent;
import de.welnenor.android.calendar.core.layout.builder.Builder;
import de.welnenor.android.calendar.core.layout.builder.BuilderContactEvents;
import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.layout.builder.BuilderForDaily;
import de.welnenor.android.calendar.core.layout.builder.BuilderForSimpleSingleLine;
import de.welnenor.android.calendar.core.layout.builder.BuilderForSingleLine;
import de.welnenor.android.calendar.core.layout.builder.BuilderSimple;
import de.welnenor.android.calendar.core.layout.builder.BuilderTaskEvents;
import de.welnenor.android.calendar.core.preview.PreviewRemoteView;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.decorator.EventIsNowDecorator;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.ImageFactory;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Data adapter for the list of a single widget.
 */
public abstract class ListRemoteViewsFactoryBase {
    /**
     * Where the current-time position line sits relative to a row. setupPositionLine stores it on
     * the event under EVENT_POSITION_VISIBLE, and setupListitemBackground, setupPadding and
     * setupPaddings read it back to share rounded corners and spacing with the line.
     */
    public enum EventPositionLine {
        Above,
        Below,
        None
    }

    /**
     * Three-space separator placed around the bullet that joins event state and details in
     * getDetailsSpan, and padding on both sides of the badge text in getEventStateBitmap.
     */
    protected final static String spaces = "   ";
    /**
     * Rows of the list, indexed by list position. initializeSettings replaces the array with the
     * unfiltered settings list and loadEvents replaces it again with the list that is really
     * shown, so positions given to getViewAt refer to whichever of the two ran last.
     */
    protected Event[] events;
    protected final int appWidgetId;
    protected final Context context;
    protected CalendarAccessor accessor;
    //title view in use and the title view that is hidden
    protected int titleId;
    /**
     * The title view that is not used for the current row; getViewAt sets it GONE after buildView
     * so only the title chosen in titleId is visible.
     */
    protected int titleIdunused;
    // alpha is used to calculate alpha for other elements (e.g. calendar color indicator)
    protected int currentListElementFontColorAlpha = 255;
    /**
     * Detail text style chosen by getDetailsSpan for the row being built, or the default detail
     * style when no state-specific style applies. getAdditionTimeInfoSpan and
     * setupAdditionalTimeInformation apply it as well, so for each row they must run after
     * getDetailsSpan. setupEventDetails keeps that order.
     */
    SettingsManager.LayoutElementSettings lastUsedSettingsForDetailSpan = null;
    /**
     * Set by setupDate to true while the row being dated is today and to false for later rows.
     * setupPaddings reads it for the next row to decide how same-day grouping works, so the value
     * depends on rows being built in list order.
     */
    boolean eventsOfTodaySectionIsDisplayed = false;
    /**
     * Id of the view that receives the agenda date text: day, or day2 when the date is aligned
     * left, or day_string when the big-day-number style is on, which takes precedence over the
     * alignment.
     */
    int agendaDayId = R.id.day;
    private boolean isNotification = false;
    /**
     * Increases with every row click PendingIntent, so rows built within the same millisecond
     * still get distinct request codes.
     */
    private static int clickRequestCounter = 0;
    /**
     * Settings of this widget instance. initializeSettings fetches them again from SettingsManager
     * whenever the data set changes.
     */
    private WidgetInstanceSettings widgetSettings;
    private PreviewRemoteView previewRemoteView;

    /**
     * Top padding of the first row when list-item backgrounds are off; setupPaddings uses 5 dp
     * converted to pixels.
     */
    int paddingTopFirstElement;
    /**
     * Left padding of each row's root in setupPaddings: 2 dp in the two inline agenda modes and 0
     * in all other modes.
     */
    int paddingLeft;
    /**
     * Right padding that keeps title and details clear of rounded background corners; 0 unless
     * list-item backgrounds are enabled.
     */
    int paddingRightForTitleAndDetailsWithBorderRadius;
    int paddingBottom;
    /**
     * Snapshot taken from the settings at construction and exposed through the getter and setter.
     * setupPositionLine and getSingleLineLayoutAgenda ask the settings directly instead of reading
     * this field.
     */
    private boolean hasActiveEventsToday;
    /**
     * Whether the row being processed is today. getViewAt sets it before loadFromCache and
     * setupListitemBackground read it, so it always describes the latest row.
     */
    boolean isEventToday;

    /**
     * Creates the factory for the widget whose id arrives in the intent's EXTRA_APPWIDGET_ID; a
     * missing extra leaves INVALID_APPWIDGET_ID. Settings, paddings and the agenda day view id are
     * derived here once and partly recomputed per row in getViewAt.
     */
    public ListRemoteViewsFactoryBase(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        accessor = new CalendarAccessor(this.context);
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(this.context, this.appWidgetId);

        // Pixel values are computed from dp once here, so a later density change has no effect
        // until a new factory is created.
        paddingTopFirstElement = Utility.dpToPx(this.context, 5);
        paddingLeft = Utility.dpToPx(this.context, 2);
        // Only the inline agenda layouts get the small left inset; agenda and simple layouts start
        // flush at 0.
        if (!widgetSettings.isInlineAgendaDisplayMode()&& !widgetSettings.isInlineAgendaSingleLineDisplayMode()) {
            paddingLeft = 0;
        }

        // Loads the settings and the unfiltered event array so getCount has a value right after
        // construction. The agenda-day all-day filter applies only once init, onCreate or
        // onDataSetChanged calls loadEvents.
        initializeSettings();
        paddingRightForTitleAndDetailsWithBorderRadius = 0;
        if (widgetSettings.isListitemBackgroundEnabled()) {
            // Integer division on the radius. A border radius of 12 gives 12 / 3 + 3 = 7 dp, and a
            // radius of 10 gives 3 + 3 = 6 dp, converted to pixels.
            paddingRightForTitleAndDetailsWithBorderRadius = Utility.dpToPx(this.context, widgetSettings.getListitemBorderRadius() / 3 + 3);
        }
        paddingBottom = widgetSettings.getSpaceBetweenListitems();

        // The big-day-number check runs second, so day_string wins over day2 whenever both
        // settings are on.
        agendaDayId = widgetSettings.isAgendaDayAlignToLeft()
                ? R.id.day2
                : R.id.day;
        agendaDayId = widgetSettings.isAgendaDayUseBigDayNumberStyle()
                ? R.id.day_string
                : agendaDayId;

        hasActiveEventsToday = widgetSettings.hasActiveEventsForToday();
    }

    protected int getPaddingTop() {
        return widgetSettings.getSpaceBetweenDifferentAgendaDays();
    }

    /**
     * Copies the settings' events into the events field. An agenda-day widget keeps only the
     * all-day events. For example, [timed, all-day, all-day] becomes a two-element array, and an
     * input without any all-day event gives an empty array, so getCount returns 0.
     */
    public void loadEvents() {
        if (!AppConfigurationProvider.get().isAgendaDayWidget()) {
            events = widgetSettings.getEvents();
        } else {
            //remove all non-allday-events
            Event[] incomingEvents = widgetSettings.getEvents();
            List<Event> filtered = new ArrayList<>();

            for (Event tmp : incomingEvents) {
                if (tmp.isAllDay())
                    filtered.add(tmp);
            }
            // toArray fills the presized array and returns it, so the second assignment hands back
            // the same filled array.
            events = new Event[filtered.size()];
            events = filtered.toArray(events);
        }
    }

    public Event[] getEvents() {
        return events;
    }

    /**
     * Returns the row view for a position. A position at or past the end, or no loaded events,
     * gives an empty layout. Placeholder, promotion and changelog rows get fixed layouts, and
     * cached views only get their position line refreshed. A new view is made by buildView and
     * then gets, in this order, background shape, position line, background, padding and the
     * contact picture, because each step reads values that the one before it stored on the event.
     */
    public RemoteViews getViewAt(final int position) {
        RemoteViews result;

        // validate position
        if (events == null || position >= events.length) {
            result = new RemoteViews(context.getPackageName(), R.layout.listitem_empty);
            return result;
        }

        final Event ev = events[position];
        // The second-item placeholder gets an invisible layout and is neither cached nor
        // decorated.
        if (ev instanceof SecondItemPlaceholderEvent) {
            return new RemoteViews(context.getPackageName(), R.layout.listitem_not_visible_just_placeholder);
        }
        // Must be set before loadFromCache, which bypasses the cache for today's timed events, and
        // before setupListitemBackground, which picks today's colors from it.
        isEventToday = Utility.eventIsToday(ev, new Date());

        //re-use existing view
        result = loadFromCache(ev);
        // A cached view keeps all its earlier decoration; only the position line is recomputed
        // because the current time moves between updates.
        if (result != null) {
            setupPositionLine(result, position);
            return result;
        }

        // Promotion and changelog rows are rebuilt on every call; getViewAt does not store them on
        // the event.
        if (ev instanceof PromotionEvent) {
            return setupPromotionView(ev);
        }
        if (ev instanceof ChangelogEvent) {
            return setupChangelogView(ev);
        }

        // Recomputed per row because initializeSettings may have replaced widgetSettings since the
        // constructor ran.
        agendaDayId = widgetSettings.isAgendaDayAlignToLeft()
                ? R.id.day2
                : R.id.day;
        agendaDayId = widgetSettings.isAgendaDayUseBigDayNumberStyle()
                ? R.id.day_string
                : agendaDayId;
        // When the time is shown above the title, the title without padding is used; empty-day
        // placeholders keep the padded title even then.
        if (widgetSettings.isTimeShowOnTop() && !(ev instanceof EmptyDayPlaceholderEvent)) {
            titleId = R.id.titleWithoutPadding;
            titleIdunused = R.id.title;
        } else {
            titleId = R.id.title;
            titleIdunused = R.id.titleWithoutPadding;
        }

        //build new view
        result = buildView(position, ev);
        // Task rows show no calendar color indicator and no separate time view, whatever buildView
        // set for them.
        if (ev instanceof TaskEvent) {
            result.setViewVisibility(R.id.source_calendar_color, View.GONE);
            result.setViewVisibility(R.id.source_calendar_color_rectangle, View.GONE);
            result.setViewVisibility(R.id.time, View.GONE);
        }
        result.setViewVisibility(titleIdunused, View.GONE);
        result.setViewVisibility(titleId, View.VISIBLE);

        // The shape is stored on the event so that setupListitemBackground and setupPadding, both
        // called below, can round the right corners. getBackgroundType reads flags that
        // buildView's setupPaddings just set on this event.
        if (widgetSettings.hasShapedBackgroundDays())
            ev.setAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, getBackgroundType(position));
        // Must run before setupListitemBackground and setupPadding, which read the
        // EVENT_POSITION_VISIBLE flag it stores on the event.
        setupPositionLine(result, position);
        setupListitemBackground(result, ev);
        setupPadding(result, ev);

        if (ev instanceof ContactsEvent) {
            setupContactsEvent(result, (ContactsEvent) ev);
        }
        // Caches the finished view on the event; loadFromCache returns it on later calls except
        // for today's non-all-day events.
        if (ev != null)
            ev.setRemoteView(result);

        return result;
    }

    /**
     * Resets both padding wrappers and applies the padding of the text area. With list-item
     * backgrounds on, half the item height (or the caption height for captions with background)
     * goes on top and bottom, plus extra corner padding where the background is rounded. Without
     * backgrounds, only the left text padding is applied. It reads BACKGROUND_COLOR, so it has to
     * run after setupListitemBackground.
     */
    protected void setupPadding(RemoteViews result, Event ev) {
        result.setViewPadding(R.id.padding_wrapper, 0, 0, 0, 0);
        result.setViewPadding(R.id.padding_wrapper2, 0, 0, 0, 0);
        result.setViewPadding(R.id.additional_info_wrapper, 0, 0, widgetSettings.getWidget_padding_right(), 0);
        if (widgetSettings.isListitemBackgroundEnabled()) {
            // Half the configured height above and half below; a height of 20 px gives 10 px on
            // each side.
            int topBottom = widgetSettings.getListitemHeight() / 2;
            if (ev instanceof DayCaptionEvent && widgetSettings.isAgendaDayCaptionBackgroundEnabled()) {
                topBottom = widgetSettings.getListitemInlineAgendaDayHeight() / 2;
            }
            int top = 0;
            int bottom = 0;
            // Both flags default to None when setupPositionLine has not marked the event, so rows
            // without a line get corner padding on both rounded sides.
            boolean topPositionLine = widgetSettings.isEventPositionEnabled() && (ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.None) == EventPositionLine.Above);
            boolean bottomPositionLine = widgetSettings.isEventPositionEnabled() && (ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.None) == EventPositionLine.Below);

            // case normal event
            Integer backgroundColor = (Integer) ev.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_COLOR, null);
            // Extra corner padding is only needed when the corners are rounded and a visible
            // background is drawn. Captions never get it.
            if (widgetSettings.getListitemBorderRadius() > 0 && backgroundColor != null && widgetSettings.isListitemBackgroundEnabled() && backgroundColor != Color.TRANSPARENT && !(ev instanceof DayCaptionEvent)) {
                // Same formula as the title right padding; with radius 12 this adds 7 dp to the
                // rounded side.
                int paddingTopBottom = Utility.dpToPx(context, widgetSettings.getListitemBorderRadius() / 3 + 3);
                if (ev.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null) == Utility.BackgroundType.Top) {
                    // A position line above a Top-shaped row takes over the rounded top corners
                    // (see setupListitemBackground), so no extra top padding is added then; the
                    // same holds for a line below a Bottom-shaped row.
                    top = topPositionLine ? top : paddingTopBottom;
                } else if (ev.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null) == Utility.BackgroundType.Bottom) {
                    bottom = bottomPositionLine ? bottom : paddingTopBottom;
                } else if (ev.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null) == Utility.BackgroundType.Normal) {
                    bottom = bottomPositionLine ? bottom : paddingTopBottom;
                    top = topPositionLine ? top : paddingTopBottom;
                }
            }

            // The wrapper id comes from the settings, so the padding lands on whichever wrapper
            // the active layout uses; right padding stays 0.
            result.setViewPadding(widgetSettings.getPaddingWrapperElement(),
                    widgetSettings.getTextPaddingLeft(),
                    topBottom + top,
                    0,
                    topBottom + bottom);
        } else {
            result.setViewPadding(R.id.padding_wrapper, widgetSettings.getTextPaddingLeft(), 0, 0, 0);
        }

        // Captions without their own background end up with a fixed 4 dp left inset, replacing the
        // padding set above.
        if (ev instanceof DayCaptionEvent && !widgetSettings.isAgendaDayCaptionBackgroundEnabled()) {
            result.setViewPadding(R.id.padding_wrapper, widgetSettings.getFourDP(), 0, 0, 0);
        }
    }

    /**
     * Builds the promotion entry.
     */
    protected RemoteViews setupPromotionView(Event ev) {
        // Builds the promotion row: app logo, app name as a black title, a grey promotion text and
        // a grey uppercase hide label. Both the hide label and the rest of the row open the
        // promotion activity.
        RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.listitem_promotion);

        String title = context.getString(R.string.app_name);
        String details = context.getString(R.string.promotion_event_title2);

        SpannableString titleSp = new SpannableString(title);
        SpannableString detailsSp = new SpannableString(details);
        // The hide label uses the first entry of the profile-picture preference array,
        // upper-cased.
        SpannableString hideSp = new SpannableString(context.getResources().getStringArray(R.array.preference_show_profile_pictures)[0].toUpperCase());

        // [START] Apply styles
        result.setImageViewResource(R.id.profile_picture, AppConfigurationProvider.get().getAppLogoResource());
        // hide
        widgetSettings.getDefaultTitleSettings().apply(hideSp);
        // The color is applied after the title style so that the grey overrides the style's own
        // font color.
        widgetSettings.getDefaultTitleSettings().applyFontColor(hideSp, Color.rgb(150, 150, 150));
        result.setTextViewText(R.id.hide, hideSp);
        // title
        widgetSettings.getDefaultTitleSettings().apply(titleSp);
        // details
        widgetSettings.getDefaultDetailSettings().apply(detailsSp);

        widgetSettings.getDefaultTitleSettings().applyFontColor(titleSp, Color.rgb(0, 0, 0));
        widgetSettings.getDefaultDetailSettings().applyFontColor(detailsSp, Color.rgb(150, 150, 150));

        result.setTextViewText(R.id.title, titleSp);
        result.setTextViewText(R.id.details, detailsSp);
        // [STOP] Apply styles

        Intent i = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        Bundle extras = new Bundle();
        // The same extras as a normal row, so the widget provider can tell which event was
        // clicked, plus the promotion flag.
        extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", (int) ev.getEventId());
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", ev.getOriginalStartDateInMillis());
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", ev.getOriginalEndDateInMillis());
        extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", true);
        i.putExtras(extras);
        i.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");

        // clicks will be forwarded to widget provider
        result.setOnClickFillInIntent(R.id.hide, i);
        result.setOnClickFillInIntent(R.id.click_layer, i);

        Intent promotionIntent = new Intent(context, PromotionActivity.class);
        promotionIntent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, true);
        promotionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //open promotion activity
        int requestCodeForPending = (int) ev.getBegin().getTime() % 100000 + ev.getTitle().length();
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), (int) System.currentTimeMillis() + requestCodeForPending,
                promotionIntent,
                Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        result.setOnClickPendingIntent(R.id.hide, activityPendingIntent);


        //click on any area leads to promotion activity
        int requestCodeForPending2 = (int) System.currentTimeMillis() + ev.getTitle().length();
        PendingIntent activityPendingIntent2 = PendingIntent.getActivity(context.getApplicationContext(), (int) System.currentTimeMillis() + requestCodeForPending2,
                promotionIntent,
                Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        result.setOnClickPendingIntent(R.id.click_layer, activityPendingIntent2);


        return result;
    }


    /**
     * Builds the changelog entry announcing a new version.
     */
    protected RemoteViews setupChangelogView(Event ev) {
        // Builds the changelog row announcing the installed version, with the "what's new" label
        // that can be hidden by a setting. In a notification widget a click opens the instance
        // overview with the changelog extra; otherwise it is broadcast to the widget provider.
        RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.listitem_changelog);

        String title = context.getString(R.string.general_new_version);
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            // Cuts the version name at its last dot: "3.2.1" becomes "3.2" and the title reads
            // "<new version text> 3.2". If the package lookup fails, the title keeps only the
            // text.
            version = version.substring(0, version.lastIndexOf("."));
            title += " " + version;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String details = context.getString(R.string.app_name);

        SpannableString titleSp = new SpannableString(title);
        SpannableString detailsSp = new SpannableString(details);

        // [START] Apply styles
        result.setImageViewResource(R.id.profile_picture, AppConfigurationProvider.get().getAppLogoResource());
        // hide
        SpannableString hideSp = new SpannableString(context.getString(R.string.general_whats_new));
        widgetSettings.getDefaultTitleSettings().apply(hideSp);
        widgetSettings.getDefaultTitleSettings().applyFontColor(hideSp, Color.rgb(150, 150, 150));
        hideSp.setSpan(new StyleSpan(Typeface.BOLD), 0, hideSp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        result.setTextViewText(R.id.hide, hideSp);

        // White background with radius 3 behind the changelog card, independent of the widget's
        // list-item colors.
        Utility.setBackgroundColor(result, R.id.background, Color.WHITE, 3, true);


        // title
        widgetSettings.getDefaultTitleSettings().apply(titleSp);
        // details
        widgetSettings.getDefaultDetailSettings().apply(detailsSp);

        widgetSettings.getDefaultTitleSettings().applyFontColor(titleSp, Color.rgb(0, 0, 0));
        widgetSettings.getDefaultDetailSettings().applyFontColor(detailsSp, Color.rgb(150, 150, 150));

        titleSp.setSpan(new StyleSpan(Typeface.BOLD), 0, titleSp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Font size 14 overrides the size from the default title style for this title only.
        widgetSettings.getDefaultTitleSettings().applyFontSize(titleSp, 14);
        result.setTextViewText(R.id.title, titleSp);
        detailsSp.setSpan(new StyleSpan(Typeface.BOLD), 0, detailsSp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        result.setTextViewText(R.id.details, detailsSp);
        // [STOP] Apply styles

        Intent i = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        Bundle extras = new Bundle();
        extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", (int) ev.getEventId());
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", ev.getOriginalStartDateInMillis());
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", ev.getOriginalEndDateInMillis());
        i.putExtras(extras);
        i.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");

        // clicks will be forwarded to widget provider
        result.setInt(R.id.hide, "setVisibility", widgetSettings.hideChangelogButton() ? View.GONE : View.VISIBLE);
        result.setOnClickFillInIntent(R.id.hide, i);
        result.setOnClickFillInIntent(R.id.click_layer, i);

        if (widgetSettings.isNotificationWidget()) {
            Intent changelogIntent = new Intent(context, WidgetInstancesOverviewActivity.class);
            changelogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            changelogIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_SHOW_CHANGELOG", true);

            // The request code is the event title parsed as an integer, so the changelog event's
            // title must hold a number; a non-numeric title throws NumberFormatException here.
            int id = Integer.valueOf(ev.getTitle());
            PendingIntent activityPendingIntent3 = PendingIntent.getActivity(context.getApplicationContext(), id,
                    changelogIntent,
                    Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            result.setOnClickPendingIntent(R.id.hide, activityPendingIntent3);
            result.setOnClickPendingIntent(R.id.click_layer, activityPendingIntent3);
        } else {
            int id = Integer.valueOf(ev.getTitle());
            // Outside notifications, the same provider intent that serves as fill-in is sent
            // directly as a broadcast.
            PendingIntent activityPendingIntent2 = PendingIntent.getBroadcast(context.getApplicationContext(), id,
                    i,
                    Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            result.setOnClickPendingIntent(R.id.hide, activityPendingIntent2);
            result.setOnClickPendingIntent(R.id.click_layer, activityPendingIntent2);
        }


        return result;
    }


    /**
     * Displays the calendar color indicator (line, rectangle or round dot).
     *
     * @param rv           widget
     * @param event event
     */
    public void setupCalendarColorIndicator(final RemoteViews rv, Event event) {
        // Base side padding of the round indicator: two times five dp plus one dp, for example 10
        // + 10 + 2 = 22 px at 2x density. A big indicator takes off 1.5 dp, giving 22 - 3 = 19 px.
        final int padding = widgetSettings.getFiveDP() * 2 + widgetSettings.getOneDP();
        int paddingTemp = widgetSettings.isShowCalendarColorBigIndicator()
                ? padding - (widgetSettings.getOneDP() + widgetSettings.getOneDP() / 2)
                : padding;
        // Ratio of the title font size to 13, capped at 2. Both branches below produce 2 minus
        // this ratio, so a 13 sp title keeps the padding (factor 1), 19.5 sp halves it (22 px
        // becomes 11) and 26 sp or more removes it.
        float minFontSizeDifferenceToDefault = Math.min(2, widgetSettings.getDefaultTitleSettings().fontSize() / 13f);
        float finalSizeFactor = widgetSettings.getScaling() > 1
                ? 2 - minFontSizeDifferenceToDefault
                : 1 - minFontSizeDifferenceToDefault + 1;
        int finalPadding = (int) (paddingTemp * finalSizeFactor);
        // A contact's own photo fills the indicator slot, so it gets no side padding.
        if (event instanceof ContactsEvent && widgetSettings.noPictureAsProfilePicture() == false && ((ContactsEvent) event).hasProfilePicture()) {
            finalPadding = 0;
        }
        rv.setViewPadding(R.id.imageViewForRoundCalendarIndicator, finalPadding, 0, finalPadding, 0);
        // Clears any bitmap left from an earlier build of this view before the indicator or a
        // contact picture is set.
        rv.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, null);

        // enabled
        if (!widgetSettings.isShowCalendarColor()) {
            rv.setInt(R.id.source_calendar_color, "setVisibility", View.GONE);
            rv.setInt(R.id.source_calendar_color_rectangle, "setVisibility", View.GONE);
            rv.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.GONE);
            return;
        }

        // draw line
        if (widgetSettings.isCalendarColorLineVisible()) {
            rv.setInt(R.id.source_calendar_color, "setBackgroundColor", Color.TRANSPARENT);
            int color = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), Color.argb(currentListElementFontColorAlpha, 0, 0, 0));
            int radius = 0;
            if (widgetSettings.isShowCalendarColorUseRoundEdges()) {
                radius = 5;
            }

            Utility.setBackgroundColor(rv, R.id.source_calendar_color_image, color, radius, false);
            rv.setInt(R.id.source_calendar_color, "setVisibility", View.VISIBLE);
            rv.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.GONE);
            rv.setInt(R.id.source_calendar_color_rectangle, "setVisibility", View.GONE);
            return;
        }
        // draw rectangle
        if (widgetSettings.isCalendarColorRectangleVisible()) {
            rv.setInt(R.id.source_calendar_color_rectangle, "setBackgroundColor", Color.TRANSPARENT);
            rv.setInt(R.id.source_calendar_color_rectangle, "setVisibility", View.VISIBLE);
            rv.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.GONE);
            rv.setInt(R.id.source_calendar_color, "setVisibility", View.GONE);


            // The stored size is cast to Integer; with a text size of 48 px the margin is
            // round(2.0) = 2, the width 12, the right padding round(43.3) = 43 and the vertical
            // margin round(8.6) = 9.
            float textSize = Utility.dpToPx(context, (Integer) event.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_SIZE, widgetSettings.getDefaultTitleSettings().fontSize()));
            int margin = Math.round(textSize*0.0416f);
            int width = Math.round(textSize*0.25f);
            finalPadding = Math.round(textSize*0.903f);
            rv.setViewPadding(R.id.source_calendar_color_width, 0, 0, finalPadding, 0);

            int verticalMargin = Math.round(finalPadding*0.2f);
            rv.setViewPadding(R.id.source_calendar_color_rectangle, margin, verticalMargin, width, verticalMargin);

            int radius = 0;
            if (widgetSettings.isShowCalendarColorUseRoundEdges()) {
                radius = 3;
            }

            int color = Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(), Color.argb(currentListElementFontColorAlpha, 0, 0, 0));
            Utility.setBackgroundColor(rv, R.id.source_calendar_color_image_rectangle, color, radius, false);

            return;
        }

        // draw rounded
        Utility.clearIconColor(rv, R.id.imageViewForRoundCalendarIndicator);
        rv.setImageViewResource(R.id.imageViewForRoundCalendarIndicator, R.drawable.circle);
        Utility.setupIconColor(rv, R.id.imageViewForRoundCalendarIndicator,
                Utility.applyAlphaOfSecondColor(event.getSourceCalendarColor(),
                        Color.argb(currentListElementFontColorAlpha, 0, 0, 0)));

        rv.setInt(R.id.imageViewForRoundCalendarIndicator, "setVisibility", View.VISIBLE);
        rv.setInt(R.id.source_calendar_color, "setVisibility", View.GONE);
        rv.setInt(R.id.source_calendar_color_rectangle, "setVisibility", View.GONE);
    }

    /**
     * Decides which corners of a row's background are rounded, so consecutive rows of the same day
     * look like one block. For example, with three calendar events [A Mon, B Mon, C Tue] and no
     * shared header, A is Top, B is NoRadius (same day before and after), and C is Top and last,
     * which turns it into Normal. It reads the PREVIOUS_EVENT_IS_ON_SAME_DAY flag that
     * setupPaddings stored during buildView.
     */
    protected Utility.BackgroundType getBackgroundType(int position) {
        Utility.BackgroundType result = Utility.BackgroundType.NoRadius;


        // Outside inline mode, with the widget background hidden and rows neither divided nor
        // spaced by day, the whole list is one block: only the first row (if the header is
        // invisible or the layout is simple) is Top and the last row of the settings' event list
        // is Bottom.
        if (!widgetSettings.isInlineAgendaDisplayMode() && widgetSettings.isListitemHideWidgetBackground() && !widgetSettings.isListitemsDivide() && !widgetSettings.isIncreaseSpaceBetweenDifferentAgendaDays()) {
            //apply div radius only for first and last element
            if (position == 0 && (widgetSettings.isInvisibleHeader() || widgetSettings.isSimpleDisplayMode())) {
                result = Utility.BackgroundType.Top;
            } else if (position == widgetSettings.getEvents().length - 1) {
                result = Utility.BackgroundType.Bottom;
            }
            return result;
        }

        // The flag is read for the current row from this build; for the next row below it comes
        // from that row's last build, or false if it was never built.
        boolean previousEventIsOnSameDay = (position > 0) && (Utility.eventsAreOnSameDay(events[position - 1], events[position]) || (boolean) events[position].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false));
        boolean previousIsDivider = (position > 0) && (events[position - 1] instanceof WeekDividerEvent);
        boolean previousIsDaycaption = (position > 0) && (events[position - 1] instanceof DayCaptionEvent);
        //special case day caption event with a visible background
        if ((widgetSettings.isAgendaDayCaptionBackgroundEnabled() && !Utility.isTransparent(widgetSettings.getListitemBackgroundColorAgendaDay()))) {
            previousIsDaycaption = false;
        }

        // Captions with their own background in divided mode stand alone with all corners rounded.
        if (events[position] instanceof DayCaptionEvent && widgetSettings.isAgendaDayCaptionBackgroundEnabled() && widgetSettings.isListitemsDivide()) {
            return Utility.BackgroundType.Normal;
        }

        // first element of a day
        if (position == 0 || previousIsDaycaption || previousIsDivider || !previousEventIsOnSameDay) {
            result = Utility.BackgroundType.Top;
        }

        // The last position never continues to a next row, so it always closes the block.
        boolean nextEventIsOnSameDay = false;
        if (position != events.length - 1) {
            nextEventIsOnSameDay = (Utility.eventsAreOnSameDay(events[position + 1], events[position])
                    || (boolean) events[position + 1].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false)) && events[position + 1] instanceof CalendarEvent;
        }
        // first element sharing the background with the header
        if (!widgetSettings.isInlineAgendaDisplayMode()) {
            if (position == 0 && widgetSettings.headerAndTimelineShareSameBackground()) {
                if (!nextEventIsOnSameDay) {
                    result = Utility.BackgroundType.Bottom;
                } else {
                    result = Utility.BackgroundType.NoRadius;
                }
                return result;
            }
        }

        // last element of a day
        if (!nextEventIsOnSameDay) {
            // A row that both opens and closes its day is rounded on all corners (Normal).
            if (result == Utility.BackgroundType.Top) {
                result = Utility.BackgroundType.Normal;
            } else {
                result = Utility.BackgroundType.Bottom;
            }
        }

        return result;

    }


    /**
     * Picks the builder that formats a row's text. The layout type follows the display mode,
     * checked in the order simple, inline, agenda, and the single-line setting selects the
     * single-line variants. Contact rows outside the simple layout and all task rows are wrapped
     * in their own builder around the default one. Every builder starts with the
     * AppointmentDetails property; callers switch it to Title before formatting titles.
     */
    protected Builder createBuilder(Event ev) {
        Builder builder;

        Builder.LAYOUT_TYPE type;
        if (widgetSettings.isSimpleDisplayMode()) {
            type = Builder.LAYOUT_TYPE.SIMPLE;
        } else if (widgetSettings.isInlineAgendaDisplayMode()) {
            type = Builder.LAYOUT_TYPE.INLINE;
        } else {
            type = Builder.LAYOUT_TYPE.AGENDA;
        }


        BuilderDefault defaultBuilder = null;
        if (widgetSettings.isUseSinglelineLayout()) {
            if (type == Builder.LAYOUT_TYPE.SIMPLE) {
                defaultBuilder = new BuilderForSimpleSingleLine(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
            } else if (type == Builder.LAYOUT_TYPE.AGENDA || type == Builder.LAYOUT_TYPE.INLINE) {
                defaultBuilder = new BuilderForSingleLine(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
            }
        } else {
            if (type == Builder.LAYOUT_TYPE.SIMPLE) {
                defaultBuilder = new BuilderSimple(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
            } else if (type == Builder.LAYOUT_TYPE.AGENDA || type == Builder.LAYOUT_TYPE.INLINE) {
                defaultBuilder = new BuilderForDaily(widgetSettings).property(GeneralLayoutElements.AppointmentDetails);
            }
        }
        // Contact rows in the simple layout fall through to the plain default builder; task rows
        // are wrapped in every layout.
        if (ev instanceof ContactsEvent && type != Builder.LAYOUT_TYPE.SIMPLE) {
            builder = new BuilderContactEvents(defaultBuilder, context, widgetSettings, (ContactsEvent) ev);
        } else if (ev instanceof TaskEvent) {
            builder = new BuilderTaskEvents(defaultBuilder, widgetSettings);
        } else {
            builder = defaultBuilder;
        }

        return builder;
    }


    /**
     * Sets the row's background and border colors and shapes. All background views are hidden and
     * the position-line backgrounds reset first, so a reused or preview view keeps no earlier
     * state. It then picks the caption, running, today or regular color, splits the rounding
     * between the background and a position line, and stores the final color as BACKGROUND_COLOR
     * for setupPadding.
     */
    protected void setupListitemBackground(RemoteViews result, Event ev) {
        result.setInt(R.id.item_background, "setVisibility", View.GONE);
        result.setInt(R.id.item_background2, "setVisibility", View.GONE);
        result.setInt(R.id.item_background_border, "setVisibility", View.GONE);
        result.setInt(R.id.item_background2_border, "setVisibility", View.GONE);
        Utility.setBackgroundColor(result, R.id.positionBackground, Color.TRANSPARENT, 0);
        Utility.setBackgroundColor(result, R.id.positionBackgroundTop, Color.TRANSPARENT, 0);
        // Nothing more is drawn when backgrounds are off, the event is null, or the row is a
        // caption without caption background; BACKGROUND_COLOR then stays unset.
        if (!widgetSettings.isListitemBackgroundEnabled() || ev == null) {
            return;
        }
        if (ev instanceof DayCaptionEvent && !widgetSettings.isAgendaDayCaptionBackgroundEnabled()) {
            return;
        }

        result.setInt(widgetSettings.getListItemBackgroundElement(), "setVisibility", View.VISIBLE);
        result.setInt(widgetSettings.getListItemBackgroundBorderElement(), "setVisibility", View.VISIBLE);

        //clamp to the allowed border radius range
        int bgRadius = widgetSettings.getListitemBorderRadius();
        // Keeps the radius within the range given in Constants before any drawing.
        if (bgRadius < Constants.LISTITEM_MIN_BORDER_RADIUS) {
            bgRadius = Constants.LISTITEM_MIN_BORDER_RADIUS;
        } else if (bgRadius > Constants.LISTITEM_MAX_BORDER_RADIUS) {
            bgRadius = Constants.LISTITEM_MAX_BORDER_RADIUS;
        }

        //case empty event
        if (ev instanceof EmptyDayPlaceholderEvent) {
            // Empty-day placeholders get a background with color 0 and the clamped radius, and
            // none of the state colors below.
            Utility.setBackgroundColor(result, widgetSettings.getListItemBackgroundElement(), 0, bgRadius);
            return;
        }

        Utility.BackgroundType backgroundShape = Utility.BackgroundType.Normal;
        Utility.BackgroundType backgroundShapePosition = Utility.BackgroundType.Normal;
        // The rounded corners are split between the background and the position line. A line above
        // a Top row takes the rounded top, and the background is then drawn square. A line below a
        // Top row stays square. A Normal row gives its top to a line above (background becomes
        // Bottom) or its bottom to a line below (background becomes Top). In all other cases the
        // line copies the background shape.
        if (ev.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null) != null) {
            backgroundShape = (Utility.BackgroundType) ev.getAdditionalInfo(Event.AdditionalInfo.BACKGROUND_SHAPE, null);
            if (ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null) {
                if ((ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Above) && (backgroundShape == Utility.BackgroundType.Top)
                        || ((ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below) && (backgroundShape == Utility.BackgroundType.Bottom))) {
                    //Line takes the rounded shape, the background itself gets no radius
                    backgroundShapePosition = backgroundShape;
                    backgroundShape = Utility.BackgroundType.NoRadius;
                } else if ((ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below) && (backgroundShape == Utility.BackgroundType.Top)) {
                    backgroundShapePosition = Utility.BackgroundType.NoRadius;
                } else if (backgroundShape == Utility.BackgroundType.Normal) {
                    if ((ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Above)) {
                        backgroundShapePosition = Utility.BackgroundType.Top;
                        backgroundShape = Utility.BackgroundType.Bottom;
                    } else if ((ev.getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below)) {
                        backgroundShapePosition = Utility.BackgroundType.Bottom;
                        backgroundShape = Utility.BackgroundType.Top;
                    } else {
                        backgroundShapePosition = backgroundShape;
                    }
                } else {
                    backgroundShapePosition = backgroundShape;
                }
            } else {
                backgroundShapePosition = backgroundShape;
            }
        }

        int backgroundElement = widgetSettings.getListItemBackgroundElement();
        int backgroundBorderElement = widgetSettings.getListItemBackgroundBorderElement();

        int backgroundBorderColor = widgetSettings.getListitemBorderUseSourceCalendarColor()
                ? Utility.applyAlphaOfSecondColor(ev.getSourceCalendarColor(), widgetSettings.getListitemBorderColor())
                : widgetSettings.getListitemBorderColor();
        // The border is drawn one radius step smaller when a border color is set, for example 12
        // becomes 11.
        int bgBorderRadius = bgRadius + (widgetSettings.hasListitemBorderColor() ? -1 : 0);

        // agenda day
        int backgroundColor;
        if (ev instanceof DayCaptionEvent) {
            backgroundColor = widgetSettings.getListitemBackgroundColorAgendaDay();
            Utility.setBackgroundColor(result, backgroundElement, backgroundColor, bgRadius, false, backgroundShape);
            Utility.setBackgroundColor(result, backgroundBorderElement, backgroundBorderColor, bgBorderRadius, false, true, backgroundShape);
            // event today
        } else if (isEventToday) {
            // A running event today uses the "current" background color, optionally passed to
            // applyAlphaOfSecondColor with the source calendar color.
            if (ev.when().now()) {
                if (widgetSettings.isListitemBackgroundColorCurrentUseSourceCalendarColor()) {
                    backgroundColor = Utility.applyAlphaOfSecondColor(ev.getSourceCalendarColor(), widgetSettings.getListitemBackgroundColorCurrent());
                    Utility.setBackgroundColor(result, backgroundElement, backgroundColor, bgRadius, true, backgroundShape);
                    Utility.setBackgroundColor(result, backgroundBorderElement, backgroundBorderColor, bgBorderRadius, true, true, backgroundShape);
                } else {
                    backgroundColor = widgetSettings.getListitemBackgroundColorCurrent();
                    Utility.setBackgroundColor(result, backgroundElement, backgroundColor, bgRadius, true, backgroundShape);
                    Utility.setBackgroundColor(result, backgroundBorderElement, backgroundBorderColor, bgBorderRadius, true, true, backgroundShape);
                }
            } else {
                // A completed event today uses the alpha of the today color. With the widget
                // background visible, that alpha is scaled by the title alpha: today alpha 200 and
                // title alpha 128 give round(128 × 200 / 255) = 100.
                int completedAlpha = 255;
                if (ev.isCompleted()) {
                    completedAlpha = Utility.getAlpha(widgetSettings.getListitemBackgroundColorToday());
                    if (!widgetSettings.isListitemHideWidgetBackground()) {
                        completedAlpha = Math.round(currentListElementFontColorAlpha * ((float) completedAlpha / 255));
                    }
                }
                if (widgetSettings.isListitemBackgroundColorTodayUseSourceCalendarColor()) {
                    backgroundColor = Utility.applyAlphaOfSecondColor(ev.getSourceCalendarColor(),
                            !ev.isCompleted()
                                    ? widgetSettings.getListitemBackgroundColorToday()
                                    : Color.argb(completedAlpha, 1, 1, 1)
                    );
                } else {
                    backgroundColor = Utility.applyAlphaOfSecondColor(widgetSettings.getListitemBackgroundColorToday(),
                            !ev.isCompleted()
                                    ? widgetSettings.getListitemBackgroundColorToday()
                                    : Color.argb(completedAlpha, 1, 1, 1)
                    );
                }
                Utility.setBackgroundColor(result, backgroundElement, backgroundColor, bgRadius, true, backgroundShape);
                Utility.setBackgroundColor(result, backgroundBorderElement, backgroundBorderColor, bgBorderRadius, true, true, backgroundShape);
            }
            // other events
        } else {
            backgroundColor = widgetSettings.isListitemBackgroundColorUseSourceCalendarColor()
                    ? Utility.applyAlphaOfSecondColor(ev.getSourceCalendarColor(), widgetSettings.getListitemBackgroundColor())
                    : widgetSettings.getListitemBackgroundColor();
            Utility.setBackgroundColor(result, backgroundElement, backgroundColor, bgRadius, true, backgroundShape);
            Utility.setBackgroundColor(result, backgroundBorderElement, backgroundBorderColor, bgBorderRadius, true, true, backgroundShape);
        }

        // When rows are divided, the position-line backgrounds are transparent instead of taking
        // the row color, and BACKGROUND_COLOR is stored as transparent too.
        if (widgetSettings.isListitemBackgroundEnabled() && widgetSettings.isListitemsDivide()) {
            backgroundColor = Color.TRANSPARENT;
        }
        Utility.setBackgroundColor(result, R.id.positionBackground, backgroundColor, bgRadius, false, backgroundShapePosition);
        Utility.setBackgroundColor(result, R.id.positionBackgroundTop, backgroundColor, bgRadius, false, backgroundShapePosition);
        ev.setAdditionalInfo(Event.AdditionalInfo.BACKGROUND_COLOR, backgroundColor);
    }

    /**
     * Copies the event's timing into the builder flags that pick styles later. For today, all-day
     * takes precedence over running, which takes precedence over completed; tomorrow is set on its
     * own. Completed is also set for past days. A running timed event today ends up with isToday
     * and isNow.
     */
    protected void setupWhen(Event ev, EventHappen when, Builder builder) {
        if (when.today()) {
            builder.isToday(true);
            if (ev.isAllDay()) {
                builder.isAllDay(true);
            } else if (when.now()) {
                builder.isNow(true);
            } else if (when.isCompleted()) {
                builder.isCompleted(true);
            }
        } else if (when.tomorrow()) {
            builder.isTomorrow(true);
        } else if (when.isCompleted()) {
            builder.isCompleted(true);
        }
    }

    /**
     * Returns the cached view of the event, if it may be reused.
     */
    public RemoteViews loadFromCache(Event ev) {
        if (ev == null) {
            return null;
        }
        // disable caching for today/now events
        if (isEventToday && !ev.isAllDay()) {
            return null;
        }
        RemoteViews result = ev.getRemoteView();

        return result;
    }

    /**
     * Same as onCreate: loads the shown events, applying the agenda-day filter.
     */
    public void init() {
        loadEvents();
    }

    public void onCreate() {
        loadEvents();
    }

    /**
     * Reloads the settings, which also resets events to the unfiltered list, and then onCreate
     * filters them again. This order ensures agenda-day widgets show only all-day events after a
     * refresh.
     */
    public void onDataSetChanged() {
        initializeSettings();
        onCreate();
    }

    public void onDestroy() {
    }

    /**
     * Fetches the current settings object and its unfiltered events; getViewAt and the helpers
     * read everything through the widgetSettings field set here.
     */
    protected void initializeSettings() {
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        events = widgetSettings.getEvents();
    }

    /**
     * Builds the "no events" row styled with the default title settings and attaches the same
     * click handling as a normal row for the given event.
     */
    protected RemoteViews handleEmptyList(Event lastClickedEvent) {
        SettingsManager.LayoutElementSettings defaultTitleSetting = widgetSettings.getDefaultTitleSettings();
        SpannableString noEventsText = new SpannableString(context.getString(R.string.general_no_events));

        defaultTitleSetting.apply(noEventsText);

        RemoteViews result = new RemoteViews(context.getPackageName(), R.layout.listitem_simple_no_events);
        result.setTextViewText(R.id.no_events_textview, noEventsText);

        addOpenCalendarItem(result, lastClickedEvent);
        return result;
    }

    /**
     * Zero when no events are loaded, matching getViewAt, which returns an empty layout in that
     * case.
     */
    public int getCount() {
        return events == null ? 0 : events.length;
    }

    /**
     * Builds the row for a real event. getViewAt has already chosen titleId and agendaDayId and
     * set isEventToday, and adds background, padding and position line afterwards.
     */
    protected abstract RemoteViews buildView(int position, Event ev);

    /**
     * Loads the current contact's profile picture and sets it if available
     * or if this widget is set to not show profile-pictures, display a default profile-picture or birthday cake.
     *
     * @param rv           the to be prepared widget
     * @param contactsEvent event
     */
    private void setupContactsEvent(final RemoteViews rv, final ContactsEvent contactsEvent) {
        // Shows a contact picture in the round indicator slot unless pictures are turned off.
        // Preview birthdays get a generic user picture, other contacts their photo, and with
        // photos disabled a cake or anniversary icon if allowed. Any failure falls back to that
        // icon, and if it also fails or icons are not allowed the slot becomes INVISIBLE and keeps
        // its space.
        if (widgetSettings.noPictureAsProfilePicture() == false) {
            rv.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.VISIBLE);
            Utility.clearIconColor(rv, R.id.imageViewForRoundCalendarIndicator);

            boolean isAnniversary = contactsEvent instanceof ContactsAnniversaryEvent;
            // Rows borrowed from another month carry their own anniversary flag, which replaces
            // the type check.
            if (contactsEvent instanceof ContactsEventFromOtherMonth) {
                isAnniversary = ((ContactsEventFromOtherMonth) contactsEvent).isAnniversary();
            }
            try {
                if (widgetSettings.showProfilePicture()) {
                    if (contactsEvent instanceof ContactsBirthdayPreviewEvent) {
                        useDefaultBirthdayPicture(rv, contactsEvent, R.drawable.user_picture);
                    } else {
                        setProfilePicture(rv, contactsEvent);
                    }
                } else {
                    if (widgetSettings.canShowDefaultIconAsProfilePicture()) {
                        useDefaultBirthdayPicture(rv, contactsEvent, isAnniversary ? R.drawable.anniversary : R.drawable.birthday_cake);
                    }
                }
            } catch (Exception ex) {
                if (widgetSettings.canShowDefaultIconAsProfilePicture()) {
                    try {
                        useDefaultBirthdayPicture(rv, contactsEvent, isAnniversary ? R.drawable.anniversary : R.drawable.birthday_cake);
                    } catch (Exception e2) {
                        rv.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.INVISIBLE);
                    }
                } else {
                    rv.setViewVisibility(R.id.imageViewForRoundCalendarIndicator, View.INVISIBLE);
                }
            }
        }
    }

    /**
     * sets the profile picture for a contact if available.
     *
     * @param rv           the to be prepared widget
     * @param contactsEvent event
     * @throws IOException if the picture can not be loaded
     */
    private void setProfilePicture(final RemoteViews rv, ContactsEvent contactsEvent) throws IOException {
        // Reads the contact photo through MediaStore and rounds it with a 20 dp corner radius; a
        // read failure leaves the method as IOException, which setupContactsEvent catches.
        Uri uri = contactsEvent.getProfilePicture();
        Bitmap circleBitmap = Utility.getRoundedCornerBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri), Utility.dpToPx(context, 20));
        rv.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, circleBitmap);
    }

    /**
     * Shows the given default drawable as the contact's picture, tinted in the title color.
     * Falls back to the birthday cake icon if the drawable can not be rendered.
     *
     * @param rv           the to be prepared widget
     * @param contactsEvent event
     * @param drawableId   the drawable to display
     */
    private void useDefaultBirthdayPicture(final RemoteViews rv, ContactsEvent contactsEvent, int drawableId) {
        // Draws the vector drawable at the widget scaling, rounds it and tints it with
        // TITLE_FONT_COLOR, defaulting to black. getTitle stores that color during buildView,
        // which runs before setupContactsEvent. A failure shows the cake resource directly with
        // the same tint.
        try {
            Bitmap circleBitmap = Utility.getRoundedCornerBitmap(Utility.getBitmapFromVectorDrawable(context, drawableId, getWidgetSettings().getScaling()),
                    Utility.dpToPx(context, 20));
            rv.setImageViewBitmap(R.id.imageViewForRoundCalendarIndicator, circleBitmap);
            Utility.setupIconColor(rv, R.id.imageViewForRoundCalendarIndicator, (int) contactsEvent.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));

            // Default icons get 3 dp of side padding, which replaces the padding set by
            // setupCalendarColorIndicator.
            rv.setViewPadding(R.id.imageViewForRoundCalendarIndicator, widgetSettings.getThreeDP(), 0, widgetSettings.getThreeDP(), 0);
        } catch (Exception e) {
            rv.setImageViewResource(R.id.imageViewForRoundCalendarIndicator, R.drawable.birthday_cake);
            Utility.setupIconColor(rv, R.id.imageViewForRoundCalendarIndicator, (int) contactsEvent.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK));
        }
    }

    /**
     * Draws the current-time marker in today's rows, either as a dot and line above the first
     * upcoming event or as one below the last running or completed event. It skips rows that are
     * off, belong to another day while navigating, are not calendar events, are later or tomorrow,
     * or are running while running rows are excluded. The chosen side is stored on the event for
     * the background and padding steps.
     */
    public void setupPositionLine(RemoteViews result, int position) {
        result.setViewVisibility(R.id.positionTop, View.GONE);
        result.setViewVisibility(R.id.positionBottom, View.GONE);
        if (!widgetSettings.isEventPositionEnabled()) {
            return;
        }
        // While navigating to another day, only rows that start today can still get a line.
        if (widgetSettings.isNavigating() && (!widgetSettings.hasSelectedDay() || !Utility.datesAreOnSameDay(new Date(), widgetSettings.getSelectedDay()))) {
            //skip if navigating
            boolean onToday = Utility.datesAreOnSameDay(new Date(), this.events[position].getBeginForSort());

            if (!onToday) {
                return;
            }
        }
        Event ev = this.events[position];
        if (!(ev instanceof CalendarEvent)) {
            return;
        }
        EventHappen when = ev.when();
        if (when == EventHappen.Later || when == EventHappen.Tomorrow) {
            return;
        }
        if (when == EventHappen.Now && widgetSettings.isEventPositionHideOnRunningEvents()) {
            //skip. do not display anything
            return;
        }
        // The last row and rows followed by a non-calendar entry are treated as if the next row
        // were later.
        EventHappen whenNext = EventHappen.Later;
        if (position + 1 < events.length) {
            whenNext = events[position + 1].when();
            if (!(events[position + 1] instanceof CalendarEvent)) {
                whenNext = EventHappen.Later;
            }
        }


        int paddingToLine = widgetSettings.getThreeDP();


        if (position == 0) {
            result.setViewVisibility(R.id.positionBottom, View.GONE);
        }

        boolean lineTopNeeded = false;
        boolean lineBottomNeeded = false;
        int paddingTopToLine = 0;
        int paddingBottomToLine = 0;
        // Reset to None first, so a flag left from an earlier build of a cached view does not
        // survive.
        this.events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.None);

        boolean showDayIndication = false;
        // The line above an upcoming event appears on the first row, on the second row after a
        // non-calendar first row (such as a caption), or while navigating on the first row of
        // today.
        showDayIndication = showDayIndication || (position == 0); //first element
        showDayIndication = showDayIndication || ((position == 1) && !(events[0] instanceof CalendarEvent)); //second element following e.g. a day caption
        showDayIndication = showDayIndication || (widgetSettings.isNavigating() && !widgetSettings.hasSelectedDay() && when == EventHappen.Today && !(boolean) events[position].getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false));
        // Without active events today the line takes the title's alpha stored by getTitle, so it
        // fades together with the text.
        int alpha = widgetSettings.getEventPositionColorAlpha();
        if (!widgetSettings.hasActiveEventsForToday() && events[position].getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, null) != null) {
            alpha = Utility.getAlpha((Integer) events[position].getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, null));
        }
        if (showDayIndication && when == EventHappen.Today) {
            //line above an event that starts later today
            this.events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.Above);
            lineTopNeeded = true;
            paddingTopToLine = paddingToLine;
            result.setViewVisibility(R.id.positionTop, View.VISIBLE);
            result.setInt(R.id.dotTop, "setColorFilter", widgetSettings.getEventPositionColor());
            result.setInt(R.id.dotTop, "setAlpha", alpha);
            result.setInt(R.id.lineTop, "setColorFilter", widgetSettings.getEventPositionColor());
            result.setInt(R.id.lineTop, "setAlpha", alpha);

        } else if (when == EventHappen.Now || when == EventHappen.Completed) {
            //line below the last running or completed event
            if (whenNext != EventHappen.Now && whenNext != EventHappen.Completed) {
                this.events[position].setAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, EventPositionLine.Below);
                result.setViewVisibility(R.id.positionBottom, View.VISIBLE);
                result.setInt(R.id.dot, "setColorFilter", widgetSettings.getEventPositionColor());
                result.setInt(R.id.dot, "setAlpha", alpha);
                result.setInt(R.id.line, "setColorFilter", widgetSettings.getEventPositionColor());
                result.setInt(R.id.line, "setAlpha", alpha);
                if (whenNext == EventHappen.Tomorrow || whenNext == EventHappen.Later) {
                    lineBottomNeeded = true;
                    paddingBottomToLine = paddingToLine;
                }
            }
        }

        //compensate notification padding
        int extraPadding = 0;
        // Notifications add five dp, and shaped day backgrounds add half the text padding to the
        // right side of the line.
        if (widgetSettings.isNotificationWidget()) {
            extraPadding = widgetSettings.getFiveDP();
        }
        if (widgetSettings.hasShapedBackgroundDays()) {
            extraPadding += widgetSettings.getTextPaddingLeft() / 2;
        }
        if (widgetSettings.hasShapedBackgroundDays() && (lineTopNeeded || lineBottomNeeded)) {
            // With shaped day backgrounds the line moves away from the rounded corner by 1.2 times
            // the radius, for example radius 10 gives 12 px more padding.
            int offset = Math.round(widgetSettings.getListitemBorderRadius() * 1.2f);
            if (lineTopNeeded) {
                paddingTopToLine += offset;
            } else if (lineBottomNeeded) {
                paddingBottomToLine += offset;
            }
        }

        // Inline rows start the line after 4 dp, plus the text padding for shaped backgrounds.
        // Agenda rows without an event-only background start after the date column, replacing both
        // values.
        int left = widgetSettings.isInlineAgendaDisplayMode() ? widgetSettings.getFourDP() : 0;
        left = widgetSettings.hasShapedBackgroundDays() ? left + widgetSettings.getTextPaddingLeft() : left;
        left = widgetSettings.isAgendaDisplayMode() && !widgetSettings.isInlineAgendaDisplayMode() && !widgetSettings.isListitemBackgroundEventOnly() ? widgetSettings.getDay_info_absolute_width() : left;

        result.setViewPadding(R.id.elementForLeftMargin, 0, 0, 0, 0);
        result.setViewPadding(R.id.elementForLeftMarginTop, 0, 0, 0, 0);
        // The condition holds only when backgrounds are on, rows are divided and the background is
        // not limited to the event; then the line spans the full row with small paddings.
        if (widgetSettings.isListitemBackgroundEnabled() && (!widgetSettings.isListitemBackgroundEnabled() || widgetSettings.isListitemsDivide() && !widgetSettings.isListitemBackgroundEventOnly())) {
            result.setViewPadding(R.id.positionContent, 0, widgetSettings.isListitemsIncreaseSpaceBetweenListitems() ? widgetSettings.getThreeDP() : widgetSettings.getOneDP(), extraPadding + widgetSettings.getTwoDP() / 4, 0);
            result.setViewPadding(R.id.positionContentTop, 0, 0, extraPadding + widgetSettings.getTwoDP() / 4, widgetSettings.getTwoDP() / 2);
        } else {
            if (widgetSettings.isListitemBackgroundEnabled() && !widgetSettings.isListitemBackgroundEventOnly()) {
                extraPadding = paddingToLine + widgetSettings.getFourDP();
            }
            result.setViewPadding(R.id.positionContent, left, widgetSettings.isListitemsIncreaseSpaceBetweenListitems() ? widgetSettings.getThreeDP() : widgetSettings.getTwoDP(), extraPadding + widgetSettings.getTwoDP(), paddingBottomToLine);
            result.setViewPadding(R.id.positionContentTop, left, paddingTopToLine, extraPadding + widgetSettings.getTwoDP(), widgetSettings.getThreeDP());
            // With an event-only background in the agenda layout, the line's left margin moves to
            // the date column width so it starts where the background starts.
            if (widgetSettings.isAgendaDisplayMode() && !widgetSettings.isInlineAgendaDisplayMode()) {
                if (widgetSettings.isListitemBackgroundEventOnly()) {
                    result.setViewPadding(R.id.elementForLeftMargin, widgetSettings.getDay_info_absolute_width(), 0, 0, 0);
                    result.setViewPadding(R.id.elementForLeftMarginTop, widgetSettings.getDay_info_absolute_width(), 0, 0, 0);
                }
            }
        }
    }

    /**
     * Builds a week divider entry.
     *
     * @param ev the  for this entry.
     */
    protected RemoteViews buildAgendaWeekListitem(WeekDividerEvent ev, int position) {
        // Builds the week divider row showing the week's date range and, depending on the header
        // mode, the week number. A preview view replaces the new view. The divider line is hidden
        // on the first position and drawn thicker for a horizontal month grid. The finished view
        // is cached on the event.
        final RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.listitem_week);
        RemoteViews result = rv;
        if (getPreviewRemoteView() != null) {
            result = getPreviewRemoteView();
        }


        boolean useGrid = widgetSettings.getMonthCalendarGridType().equals("horizontal");
        if (position == 0) {
            result.setInt(R.id.divider, "setVisibility", View.GONE);
        } else {
            result.setInt(R.id.divider, "setBackgroundColor", widgetSettings.getSeparatorColor());
            result.setInt(R.id.divider, "setVisibility", View.VISIBLE);
            int dimensionPx_divider = context.getResources().getDimensionPixelSize(R.dimen.divider_height);
            int padding = useGrid
                    ? context.getResources().getDimensionPixelSize(R.dimen.divider_height_bold)
                    : dimensionPx_divider;
            result.setViewPadding(R.id.divider, 0, padding, 0, 0);
        }

        // A week font size of 0 hides the text entirely and returns the row with only the divider.
        if (widgetSettings.getWeekSettings().fontSize() == 0) {
            result.setInt(R.id.week_info, "setVisibility", View.GONE);
            ev.setRemoteView(result);
            return result;
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, 7);

        // show date-range
        boolean dateRangeShort = false;
        String dateRange = Utility.getDateRange(widgetSettings, ev.getBegin(), ev.getEnd(), dateRangeShort, true);
        String title = ev.getTitle();
        // The event title goes in parentheses after the range, with "0" when it is empty.
        dateRange += " (" + (title.length() > 0 ? title : "0") + ")";
        c.setTime(ev.getBegin());
        // The week number uses the widget's first day of the week, so the same date can give
        // different numbers for different settings.
        c.setFirstDayOfWeek(widgetSettings.getFirstDayOfWeek());
        int currentWeek = c.get(Calendar.WEEK_OF_YEAR);

        SpannableString spannableString;
        // While navigating within a week with the full header and no month calendar, only the
        // range is shown; otherwise " | ", the week label and the number follow.
        if (widgetSettings.isNavigatingInWeek() && !widgetSettings.isSmallHeader() && !widgetSettings.isCompactHeader() && !widgetSettings.isMonthCalendarShow()) {
            spannableString = new SpannableString(dateRange);
        } else {
            spannableString = new SpannableString(dateRange + " | " + widgetSettings.getWeekNumber() + " " + currentWeek);
        }

        widgetSettings.getWeekSettings().apply(spannableString);

        // A bold week style without its own typeface gets the light sans-serif family as a span.
        if ((widgetSettings.getWeekSettings().typeface(false) == null) && widgetSettings.getWeekSettings().bold()) {
            spannableString.setSpan(new TypefaceSpan("sans-serif-light"), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        result.setTextViewText(R.id.week_info, spannableString);
        result.setInt(R.id.week_info, "setVisibility", View.VISIBLE);
        // A non-transparent week background replaces the divider line, which is then hidden.
        if (widgetSettings.getWeekBackgroundColor() != Color.TRANSPARENT) {
            result.setInt(R.id.divider, "setVisibility", View.GONE);
        }
        result.setInt(R.id.root, "setBackgroundColor", widgetSettings.getWeekBackgroundColor());

        ev.setRemoteView(result);
        return result;
    }

    /**
     * Returns the position as item id.
     *
     * @param position the position in the data-set
     * @return the position
     */
    public long getItemId(final int position) {
        return position;
    }

    /**
     * No custom loading view is used.
     *
     * @return null
     */
    public RemoteViews getLoadingView() {
        return null;
    }

    /**
     * @return the number of possible view types
     */
    public int getViewTypeCount() {
        return 10;
    }

    /**
     * @return this implementation leads to unique IDs for the entries
     */
    public boolean hasStableIds() {
        return true;
    }

    public PreviewRemoteView getPreviewRemoteView() {
        return previewRemoteView;
    }

    public void setPreviewRemoteView(PreviewRemoteView previewRemoteView) {
        this.previewRemoteView = previewRemoteView;
    }

    public boolean isNotification() {
        return isNotification;
    }

    public void setNotification(boolean notification) {
        isNotification = notification;
    }


    /**
     * Fills the fill-in intent with the extras the widget provider reads on a row click: event id,
     * widget id, original start and end, and a promotion flag from comparing the id. Contact rows
     * add their lookup URI, task rows their task id and provider, and placeholders an empty-day
     * flag. The task provider is also put on the intent itself; the bundle is merged into the
     * intent's extras at the end.
     */
    private void setEventItemExtras(Intent i, Event ev) {
        Bundle extras = new Bundle();
        extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", (int) ev.getEventId());
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", ev.getOriginalStartDateInMillis());
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", ev.getOriginalEndDateInMillis());
        extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", Constants.PROMOTION_EVENT_ID == ev.getEventId());

        // provide contact-uri for contact-event
        if (ev instanceof ContactsEvent) {
            extras.putParcelable("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI", ((ContactsEvent) ev).getContactUri());
        }
        if (ev instanceof TaskEvent) {
            extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_TASK_EVENT", true);
            extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_CLICKED_WIDGET_ID", appWidgetId);
            extras.putString("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", ((TaskEvent) ev).getTaskId());
            extras.putString("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_PROVIDER", ((TaskEvent) ev).getProvider());
            i.putExtra(CalendarActionsPopup.POPUP_VIEW_TASK_PROVIDER, ((TaskEvent) ev).getProvider());
        }


        if (ev instanceof EmptyDayPlaceholderEvent || ev instanceof NoEventsPlaceholderEvent) {
            extras.putBoolean("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_IS_EMPTY_DAY_PLACEHOLDER", true);
            extras.putInt("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_CLICKED_WIDGET_ID", appWidgetId);
        }
        i.putExtras(extras);
    }

    /**
     * Sets up a click that opens the promotion activity.
     *
     * @param result rv
     */
    protected void openPromotionActivity(RemoteViews result) {
        Intent promotionIntent = new Intent(context, PromotionActivity.class);
        promotionIntent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, true);
        // The request code is the current time in seconds cast to int, so calls within the same
        // second share it and FLAG_UPDATE_CURRENT updates that PendingIntent.
        PendingIntent androidCalendarPendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), promotionIntent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        result.setOnClickPendingIntent(R.id.click_layer, androidCalendarPendingIntent);
    }

    /**
     * Sets up a click that opens a calendar entry.
     *
     * @param result rv
     * @param event  the  for this entry.
     */
    protected void addOpenCalendarItemForNotificationWidget(final RemoteViews result, Event event) {

        //skip preview widgets
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            return;
        }
        //open promotion activity
        if (event.getEventId() == Constants.PROMOTION_EVENT_ID) {
            openPromotionActivity(result);
            return;
        }


        // The event URI is built for every row, but contact rows open their contact URI instead.
        Uri fixedEventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId());
        boolean isContact = event instanceof ContactsEvent;
        Uri uri = isContact
                ? ((ContactsEvent) event).getContactUri()
                : fixedEventUri;
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);

        // Standard calendar view extras, so the calendar opens the clicked occurrence of a
        // repeating event.
        intent.putExtra("beginTime", event.getOriginalStartDateInMillis());
        intent.putExtra("endTime", event.getOriginalEndDateInMillis());

        // provide contact-uri for contact-event
        if (isContact) {
            intent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI", ((ContactsEvent) event).getContactUri());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the current time truncated to int plus a running counter, so each
        // call yields a separate PendingIntent.
        PendingIntent openCalendarIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis()) + clickRequestCounter++, intent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        if (widgetSettings.isListitemBackgroundEnabled()) {
            result.setOnClickPendingIntent(widgetSettings.getListItemBackgroundElement(), openCalendarIntent);
        } else {
            result.setOnClickPendingIntent(R.id.click_layer, openCalendarIntent);
        }
    }


    /**
     * Sets up a click that opens a calendar entry.
     *
     * @param result rv
     * @param event  the  (nullable) for this entry.
     */
    protected void addOpenCalendarItem(final RemoteViews result, Event event) {
        // Attaches the click for a row. Notifications and widgets without scrolling get direct
        // PendingIntents, because fill-in intents only work inside a collection with a click
        // template. All other widgets get a fill-in intent carrying the event extras. Pro versions
        // hand non-task rows to addOpenCalendarItemForNotificationWidget. Widget ids below the
        // notification id are ignored.
        if (widgetSettings.getAppWidgetId() < Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            return;
        }

        if (isNotification() || widgetSettings.isDisableScrolling()) {
            if (widgetSettings.isProVersion() && !(event instanceof TaskEvent)) {
                addOpenCalendarItemForNotificationWidget(result, event);
                return;
            }
            // These locals shadow the fields; the widget id here comes from the settings object.
            WidgetInstanceSettings widgetSettings = getWidgetSettings();
            int appWidgetId = widgetSettings.getAppWidgetId();
            Intent targetIntent = null;
            // calendar entry clicked

            if (event.getEventId() == Constants.CHANGELOG_EVENT_ID) {
                targetIntent = new Intent(context, WidgetInstancesOverviewActivity.class);
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                targetIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_SHOW_CHANGELOG", true);
            } else if (event instanceof EmptyDayPlaceholderEvent) {
                targetIntent = Utility.createOpenCalendarIntent(event.getOriginalStartDateInMillis());
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (event instanceof TaskEvent) {
                // Task rows without a valid widget id get no click. Without a configured task app,
                // the actions popup opens for updating the task; otherwise the launch intent of
                // that app is used.
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    return;
                }
                TaskEvent taskEvent = (TaskEvent) event;
                if (widgetSettings.getTaskAppPackage(taskEvent.getProvider()) == null || widgetSettings.getTaskAppPackage(taskEvent.getProvider()).isEmpty()) {
                    targetIntent = new Intent(context, CalendarActionsPopup.class);
                    targetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    targetIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", taskEvent.getTaskId());
                    targetIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_PROVIDER", taskEvent.getProvider());
                    targetIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_UPDATE_TASK);
                    targetIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TASK_PROVIDER, taskEvent.getProvider());
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    // open the configured task app
                    targetIntent = context.getPackageManager().getLaunchIntentForPackage(widgetSettings.getTaskAppPackage(taskEvent.getProvider()));
                }


            } else if (event instanceof ContactsEvent) {
                // contacts entry clicked
                ContactsEvent contactsEvent = (ContactsEvent) event;
                Uri contactUri = contactsEvent != null ? contactsEvent.getContactUri() : null;
                if (contactUri != null) {
                    targetIntent = new Intent(Intent.ACTION_VIEW, contactUri);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The contact intent is left null when no installed activity handles it.
                    if (targetIntent.resolveActivity(context.getPackageManager()) == null) {
                        targetIntent = null;
                    }
                } else {
                    targetIntent = getIntentForOpenCalendarItem(context, event);

                }
            } else {
                // normal event clicked
                targetIntent = getIntentForOpenCalendarItem(context, event);
            }
            // add unique id to ensure calls will go through distinct intents
            int uniqueId = appWidgetId + (int) System.currentTimeMillis() + clickRequestCounter++;
            // The widget id plus the current time and a running counter gives each call its own
            // request code, so intents do not overwrite each other through FLAG_UPDATE_CURRENT.
            PendingIntent openCalendarIntent = PendingIntent.getActivity(context.getApplicationContext(), uniqueId,
                    targetIntent,
                    Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            if (widgetSettings.isListitemBackgroundEnabled()) {
                result.setOnClickPendingIntent(widgetSettings.getListItemBackgroundElement(), openCalendarIntent);
            } else {
                result.setOnClickPendingIntent(R.id.click_layer, openCalendarIntent);
            }

        } else {
            // In scrolling widgets the list merges this intent into its template and the provider
            // receives the extras from setEventItemExtras.
            Intent fillInIntent = new Intent();
            setEventItemExtras(fillInIntent, event);
            if (!widgetSettings.isListitemBackgroundEnabled()) {
                result.setOnClickFillInIntent(R.id.click_layer, fillInIntent);
            } else {
                result.setOnClickFillInIntent(widgetSettings.getListItemBackgroundElement(), fillInIntent);
                //empty day does not have a colored background
                if (event instanceof EmptyDayPlaceholderEvent) {
                    result.setOnClickFillInIntent(R.id.click_layer, fillInIntent);
                }
            }
        }
    }

    /**
     * Returns an intent for opening the given event in the calendar.
     *
     * @param context the context used for the intent
     * @param event   the event to open
     */
    public Intent getIntentForOpenCalendarItem(Context context, Event event) {
        // Builds a view intent for the event's row in CalendarContract.Events with the begin and
        // end extras of the original occurrence; the id is narrowed to int before being appended.
        int eventId = (int) event.getEventId();
        long start = event.getOriginalStartDateInMillis();
        long end = event.getOriginalEndDateInMillis();
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setData(uri);
        i.putExtra("beginTime", start);
        i.putExtra("endTime", end);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }


    /**
     * Applies the configured line limits to titleId, so getViewAt must have chosen the title view
     * for this row first.
     */
    protected void setupMultiline(RemoteViews result) {
        result.setInt(titleId, "setMaxLines", widgetSettings.getMaxLinesForTitle());
        result.setInt(R.id.details, "setMaxLines", widgetSettings.getMaxLinesForDetails());
    }

    /**
     * Applies the progress-bar to the given layout (only if enabled for this app-widget).
     *
     * @param result the layout to which the progress bar should be applied
     */
    public void setupProgressBar(RemoteViews result, Builder builder, Event ev) {
        // Adds a progress bar under running rows when enabled. All-day rows get one only if they
        // are multi-day. The done part takes the calendar color or the progress font color and the
        // open part the progress background color. A preview view replaces the bar layout. The bar
        // is added into R.id.progress, which callers clear with removeAllViews beforehand so bars
        // do not pile up on reused views.
        if (widgetSettings.isProgressbarEnable() && builder.isCurrentlyHappening() && (!ev.isAllDay() || (boolean) ev.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false))) {
            result.setInt(R.id.progress, "setVisibility", View.VISIBLE);
            RemoteViews progressView = Utility.getProgressLayout(context, Utility.getProgress(ev));
            if (getPreviewRemoteView() != null) {
                progressView = getPreviewRemoteView();
            }
            // Both bar text views get one space in the transparent style, so they take that
            // style's line height without showing text.
            SpannableString hiddenContent = new SpannableString(" ");
            widgetSettings.getTransparentText().apply(hiddenContent, false);
            progressView.setTextViewText(R.id.progress_text, hiddenContent);
            progressView.setTextViewText(R.id.progress_text2, hiddenContent);


            Utility.setupIconColor(progressView, R.id.done_background, R.drawable.rad_left100,
                    widgetSettings.isProgressbarUseCalendarColor()
                            ? ev.getSourceCalendarColor()
                            : widgetSettings.getProgressbarSettings().fontColor());
            Utility.setupIconColor(progressView, R.id.open_background, R.drawable.rad_right100, widgetSettings.getProgressbarSettings().backgroundColor());

            //add view to the earlier prepared progress-frame-layout
            result.addView(R.id.progress, progressView);
        }
    }


    /**
     * Sets up the click that opens the calendar at the event's date.
     *
     * @param result rv
     * @param ev     the event
     */
    protected void setOpenCalendar(final RemoteViews result, Event ev) {
        // Opens the calendar at the event's begin time from the agenda day click layer.
        setOpenCalendar(result, ev, R.id.agenda_day_click_layer);
    }

    /**
     * Preview widgets get no click. The start time travels in a bundle under the start-in-millis
     * key that the bundle overload expects.
     */
    protected void setOpenCalendar(final RemoteViews result, Event ev, int viewId) {
        //skip preview widgets
        if (appWidgetId <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS", ev.getBegin().getTime());
        setOpenCalendar(result, extras, viewId);
    }


    /**
     * Sets up the click that opens the calendar at the given start time.
     *
     * @param result rv
     * @param extras contains the start time
     */
    protected void setOpenCalendar(final RemoteViews result, Bundle extras) {
        setOpenCalendar(result, extras, R.id.agenda_day_click_layer);
    }

    /**
     * Notifications open the calendar app's time view directly; the request code is the current
     * time in seconds. Scrolling widgets attach a fill-in intent with the start time for the
     * list's click template.
     */
    protected void setOpenCalendar(final RemoteViews result, Bundle extras, int viewId) {
        if (isNotification()) {
            // content://com.android.calendar/time/<millis>
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, extras.getLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS"));
            Intent calendarIntent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
            PendingIntent androidCalendarPendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), calendarIntent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            result.setOnClickPendingIntent(viewId, androidCalendarPendingIntent);
        } else {
            Bundle extrasClone = new Bundle();
            // important to clone extras-information
            extrasClone.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS", extras.getLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS"));

            Intent intent = new Intent();
            intent.putExtras(extrasClone);
            result.setOnClickFillInIntent(viewId, intent);
        }
    }

    /**
     * Builds a single-line entry for the inline agenda.
     *
     * @param ev       the  for this entry.
     * @param position position of the entry (within the list-view)
     */
    protected RemoteViews getInlineAgendaSingleLineLayout(Event ev, Builder builder, int position) {
        // Builds one inline-agenda single-line row. The layout depends on placeholder and
        // background settings, and a preview view may replace it or update itself completely.
        // Builder flags are set before details, progress bar and badge, and getTitle runs before
        // the color indicator, which uses the title's alpha and size.
        final RemoteViews rv;
        if (ev instanceof EmptyDayPlaceholderEvent) {
            rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inline_agenda_empty_day);
        } else if (widgetSettings.isListitemBackgroundEnabled()) {
            rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inlineagenda_single_line_with_listbackground);
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.listitem_inlineagenda_single_line);
        }

        RemoteViews result = rv;
        if (getPreviewRemoteView() != null) {
            result = getPreviewRemoteView();

            if (getPreviewRemoteView().manuallyUpdated(this, ev, position)) {
                return result;
            }
        }
        // Clears the progress frame and hides progress and remaining time, so a reused view does
        // not keep them when the event is no longer running.
        result.removeAllViews(R.id.progress);
        result.setInt(R.id.progress, "setVisibility", View.GONE);
        result.setInt(R.id.remaining_time, "setVisibility", View.GONE);

        EventHappen when = ev.when();
        setupWhen(ev, when, builder);
        setupEventDetails(result, builder, ev, position, when);
        setupMultiline(result);
        setupProgressBar(result, builder, ev);
        setupBadge(result, builder, ev);

        //REQUIRED TO SETUP ELEMENT
        builder.property(GeneralLayoutElements.Title);
        SpannableString title = getTitle(ev, builder);
        result.setTextViewText(titleId, title);

        setupCalendarColorIndicator(result, ev);
        return result;
    }

    /**
     * Builds the entry for details and sets it.
     * @param result   the view to prepare
     * @param ev the entry to be displayed
     * @param when   point of time when this entry occurs
     */
    public void setupEventDetails(RemoteViews result, Builder builder, Event ev, int position, EventHappen when) {
        // Builds the details text, which also chooses lastUsedSettingsForDetailSpan, and then the
        // time information that needs that style. Details show in their own view only when not
        // right-aligned and not empty; right-aligned details go to the remaining time view through
        // setupDetails. A badge outside the single-line layout indents the details.
        SpannableString details = getDetailsSpan(result, builder, ev);
        setupAdditionalTimeInformation(result, ev, when, position, details);
        boolean detailsRightAligned = widgetSettings.isDetailsRightAligned();
        if (!detailsRightAligned && details.length() != 0) {
            result.setInt(R.id.details, "setVisibility", View.VISIBLE);
            result.setTextViewText(R.id.details, details);
        } else {
            result.setInt(R.id.details, "setVisibility", View.GONE);
        }
        boolean hasBadge = builder.hasBadge(context, ev) && !builder.buildEventState(context, ev).isEmpty() && !widgetSettings.isUseSinglelineLayout();
        result.setViewPadding(R.id.details, hasBadge ? widgetSettings.getPaddingForBadge() : 0, 0, !widgetSettings.isUseSinglelineLayout() ? paddingRightForTitleAndDetailsWithBorderRadius : 0, 0);
    }

    /**
     * Decides whether the day counter is visible for the given entry.
     *
     * @param ev the  to be displayed
     * @param when   point of time when this entry occurs
     * @param position position of the entry
     * @return an value, that indicates if the day counter should be displayed
     */
    protected boolean setupDayCounterVisibility(Event ev, EventHappen when, int position) {

        // Decides whether a row repeats the day counter. Navigating without a selected day and the
        // first row always show it. Inline modes show it only after a caption. Simple modes show
        // it for later rows whose day differs from the previous calendar row. Other modes show it
        // on the first row of a day or after a divider. The repeat setting without a selected day
        // forces it on.
        boolean dayVisible = true;
        if (widgetSettings.isNavigating() && !widgetSettings.hasSelectedDay()) {
            return true;
        }
        if (position == 0) {
            //always show day counter for first element
            return true;
        }

        if ((widgetSettings.isInlineAgendaSingleLineDisplayMode() || widgetSettings.isInlineAgendaDisplayMode()) && position > 0) {
            dayVisible = events[position - 1] instanceof DayCaptionEvent;
        } else if (widgetSettings.isSimpleSingleDisplayMode() || widgetSettings.isSimpleDisplayMode()) {
            // In simple modes, two later events on the same day show the counter only on the
            // first; rows that are not later never show it.
            if (when.later() && position > 0) {
                if (events[position - 1] instanceof CalendarEvent) {
                    dayVisible = !Utility.datesAreOnSameDay(ev.getBeginForSort(), events[position - 1].getBeginForSort());
                }
            } else {
                dayVisible = false;
            }
        } else {
            dayVisible = !(boolean) ev.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false) || (boolean) ev.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false);
        }
        if (widgetSettings.repeatDayCounter() && !widgetSettings.hasSelectedDay()) {
            dayVisible = true;
        }
        return dayVisible;

    }

    /**
     * For today's timed events that start within the "soon" interval plus 10 seconds, returns the
     * "in" text followed by the time until start from millisToNextEvent; otherwise an empty
     * string.
     */
    protected String setupTimeCount(RemoteViews rv, Event ev, EventHappen when) {
        String additionalDetails = "";
        if (!ev.isAllDay() && when.today()) {
            // prepare "smart time display"
            long startDiff = Utility.getDateDiff(new Date(), ev.getBeginForSort(), TimeUnit.MILLISECONDS, true);
            if (startDiff < Utility.getSoonHappeningEventMillis(widgetSettings) + 10000) {
                String inTime = context.getString(R.string.general_in_small) + " ";
                inTime += Utility.millisToNextEvent(context, startDiff, true);
                return inTime;
            }
        }

        return additionalDetails;
    }

    /**
     * For running timed events, and running multi-day all-day events that end more than 24 hours
     * from now, returns the formatted remaining time; otherwise an empty string.
     */
    protected String setupRemainingTime(RemoteViews rv, Event ev, EventHappen when) {
        if (!ev.isAllDay() || (Utility.isMultiDayEvent(ev) && Utility.isEventLongerThan24Hours(new Date(), ev.getEnd()))) {
            if (when.now()) {
                //display how many times left
                String remainingTimeString = Utility.millisToNextEvent(context, Utility.getDateDiff(new Date(), ev.getEnd(), TimeUnit.MILLISECONDS, true), true, true, ev.isAllDay());
                return context.getString(R.string.remaining_time_short, remainingTimeString);
            }
        }
        return "";
    }

    /**
     * Adds a day-counter, remaining time or time until start if enabled.
     *
     * @param rv   the rv to be modified
     * @param ev   the  to be displayed
     * @param when   point of time when this entry occurs
     * @param details the details span of the entry
     */
    protected void setupAdditionalTimeInformation(RemoteViews rv, Event ev, EventHappen when, int position, SpannableString details) {

        rv.setInt(R.id.remaining_time, "setVisibility", View.INVISIBLE);
        rv.setTextViewText(R.id.remaining_time, "");

        String result = "";

        boolean dayVisible = true;
        // Tomorrow shows the short "tomorrow" text instead of a day count.
        if (widgetSettings.isShowDayCountdown() && (when.later() || when.tomorrow()) && !widgetSettings.isInlineAgendaDisplayMode()) {
            // show day-counter
            result = when.tomorrow()
                    ? context.getString(R.string.general_tomorrow_short)
                    : Utility.getDayCountString(context, ev);

            // show/hide with exception
            dayVisible = setupDayCounterVisibility(ev, when, position);
        } else if (when.now() && widgetSettings.isUseSinglelineLayout()) {
            if (widgetSettings.isHideRemainingTimeCount()) {
                result = "";
            } else {
                result = setupRemainingTime(rv, ev, when);
            }
        } else if (when.today() && (!when.now() && !widgetSettings.isHideTimeCountForSoonUpcomingEvents()) &&
                (widgetSettings.isUseSinglelineLayout() || (!widgetSettings.isUseBadgeSoonUpcoming() && Utility.eventIsSoon(ev)))
                ) {
            result = setupTimeCount(rv, ev, when);
        }
        if (widgetSettings.isDetailsRightAligned()) {
            // A hidden day counter contributes an empty string here, so only the details remain.
            setupDetails(rv, details, getAdditionTimeInfoSpan(dayVisible ? result : "", false));
        } else {
            //add days
            if (!result.isEmpty()) {
                SpannableString sp = getAdditionTimeInfoSpan(result);
                rv.setTextViewText(R.id.remaining_time, sp);
                rv.setInt(R.id.remaining_time, "setVisibility", dayVisible ? View.VISIBLE : View.INVISIBLE);
            } else {
                // Without text, a single styled letter is set while the view stays INVISIBLE from
                // the start of this method, so it keeps the height of one detail line.
                SpannableString sp = new SpannableString("d");
                lastUsedSettingsForDetailSpan.apply(sp);
                rv.setTextViewText(R.id.remaining_time, sp);
            }
        }
    }

    /**
     * Puts the time information before the details in the remaining time view, or either one alone
     * when the other is empty. The view becomes visible even when both are empty.
     */
    protected void setupDetails(RemoteViews rv, SpannableString details, SpannableString additionalInfo) {
        if (additionalInfo.length() == 0) {
            rv.setTextViewText(R.id.remaining_time, details);
        } else if (details.length() == 0) {
            rv.setTextViewText(R.id.remaining_time, additionalInfo);
        } else {
            rv.setTextViewText(R.id.remaining_time, TextUtils.concat(additionalInfo, details));
        }
        rv.setInt(R.id.remaining_time, "setVisibility", View.VISIBLE);
    }

    protected SpannableString getAdditionTimeInfoSpan(String dayInfo) {
        return getAdditionTimeInfoSpan(dayInfo, true);
    }

    /**
     * @param dayInfo       the text to style
     * @param includeSpaces if true can position days-information always at the same point if
     *                      no other to set things are set
     * @return the styled text
     */
    protected SpannableString getAdditionTimeInfoSpan(final String dayInfo, final boolean includeSpaces) {
        // With includeSpaces the text becomes two spaces, the info and three spaces ("2d" gives "
        // 2d   "), otherwise the info and two spaces ("2d  "). It is drawn at 95 % of the detail
        // size (14 becomes round(13.3) = 13), medium sans-serif, alpha capped at 160 and italic.
        // Empty info or no detail style yet gives an empty span.
        final String padding = "  ";
        final String padding2 = "   ";

        //refine
        if (dayInfo.length() > 0 && lastUsedSettingsForDetailSpan != null) {
            String dayInfo2 = includeSpaces
                    ? padding + dayInfo + padding2
                    : dayInfo;
            dayInfo2 = ((includeSpaces == false) ? dayInfo2 + padding : dayInfo2);
            //a little bit smaller and transparent
            int fontSizeUnscaled = lastUsedSettingsForDetailSpan.fontSizeUnscaled();
            // The shared detail style is changed only for applying this span; size, color and
            // typeface are restored right after, because the same object may style other rows.
            lastUsedSettingsForDetailSpan.setFontSize((int) Math.round(fontSizeUnscaled * 0.95));
            SpannableString sp2 = new SpannableString(dayInfo2);
            // remember current settings, apply the info style and restore them afterwards
            int currentFontColor = lastUsedSettingsForDetailSpan.fontColor();

            String oldTypeface = lastUsedSettingsForDetailSpan.typeface();
            lastUsedSettingsForDetailSpan.setTypeface("sans-serif-medium");
            lastUsedSettingsForDetailSpan.setFontColor(Utility.applyAlphaOfSecondColor(currentFontColor, Color.argb(Math.min(Utility.getAlpha(currentFontColor), 160), 0, 0, 0)));
            lastUsedSettingsForDetailSpan.apply(sp2);
            lastUsedSettingsForDetailSpan.setFontSize(fontSizeUnscaled);
            lastUsedSettingsForDetailSpan.setFontColor(currentFontColor);
            lastUsedSettingsForDetailSpan.setTypeface(oldTypeface);

            sp2.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, sp2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sp2;
        } else {
            return new SpannableString("");
        }
    }


    /**
     * Builds a single-line entry for the agenda.
     *
     * @param ev       the  for this entry.
     * @param position position of the entry (within the list-view)
     */
    protected RemoteViews getSingleLineLayoutAgenda(Event ev, Builder builder, int position) {
        // Builds one agenda single-line row. setupPaddings runs first because it stores the
        // same-day, divider and date-visible flags that setupDate, the day counter and the
        // background read. The date is set after getTitle, which stores the title color used for
        // completed dates.
        final RemoteViews rv;
        if (ev instanceof EmptyDayPlaceholderEvent) {
            rv = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_empty_day);
        } else if (widgetSettings.isListitemBackgroundEnabled()) {
            rv = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_single_line_with_listbackground);
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.listitem_agenda_single_line);
        }
        RemoteViews result;


        result = rv;
        if (getPreviewRemoteView() != null) {
            result = getPreviewRemoteView();
            if (getPreviewRemoteView().manuallyUpdated(this, ev, position)) {
                return result;
            }
        }

        result.removeAllViews(R.id.progress);
        result.setInt(R.id.progress, "setVisibility", View.GONE);
        result.setInt(R.id.remaining_time, "setVisibility", View.GONE);


        builder.isCompleted(ev.isCompleted());
        setupPaddings(result, ev, position);
        EventHappen when = ev.when();
        // The date is drawn bold only for the first two positions while the widget has active
        // events today.
        boolean dateVisible = position <= 1 && widgetSettings.hasActiveEventsForToday();
        setupWhen(ev, when, builder);
        setupMultiline(result);
        setupProgressBar(result, builder, ev);
        setupEventDetails(result, builder, ev, position, when);
        setupBadge(result, builder, ev);

        //REQUIRED TO SETUP ELEMENT
        builder.property(GeneralLayoutElements.Title);
        SpannableString title = getTitle(ev, builder);
        result.setTextViewText(titleId, title);
        setupAgendaDayText(result, ev, when, dateVisible);
        setupCalendarColorIndicator(result, ev);
        return result;
    }

    /**
     * Writes the date text from setupDate into the view chosen by agendaDayId.
     */
    public void setupAgendaDayText(final RemoteViews result, Event ev, EventHappen when, boolean dateVisible) {
        result.setTextViewText(agendaDayId, setupDate(result, ev, when, dateVisible));
    }

    /**
     * Builds the agenda date text and, in big-day-number style, the day number and its background,
     * then sets the click that opens the calendar. Today shows "today" or the date in bold and
     * today's color, tomorrow shows "tomorrow" unless the day countdown is on, and multi-day rows
     * can show their range. A width of 0 hides the date view and returns an empty span.
     */
    public SpannableString setupDate(final RemoteViews result, Event ev, EventHappen when, boolean dateVisible) {
        if (widgetSettings.getDay_info_absolute_width() == 0) {
            result.setViewVisibility(R.id.agenda_day, View.GONE);
            return new SpannableString("");
        }
        SpannableString dateSp;
        SpannableString bigDayNumberSpan = new SpannableString("");
        Date date = ev.getBegin();
        // After the negation, sameMonth is true only when not navigating, the show-month option is
        // on, the event is in another month and not today; true then picks the other-month format.
        boolean sameMonth = widgetSettings.isNavigating() || !widgetSettings.isAgendaDayUseBigDayShowMonth() || Utility.sameMonth(ev.getBegin(), new Date());
        sameMonth = sameMonth || Utility.eventIsToday(ev, new Date());
        sameMonth = !sameMonth;
        boolean todayTextAllowed = true;
        // While navigating without a selected day, the "today" text is allowed for a row not on
        // today only when its begin falls on the day after now.
        if (widgetSettings.isNavigating() && !widgetSettings.hasSelectedDay() && !Utility.datesAreOnSameDay(ev.getBegin(), new Date())) {
            todayTextAllowed = Utility.datesAreOnSameDay(ev.getBegin(), new Date(new Date().getTime() + TimeUnit.DAYS.toMillis(1)));
        }
        boolean boldDate = false;
        boolean todayDate = false;

        Bundle extras = new Bundle();
        extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS", ev.getBegin().getTime());

        // Rows of today open the calendar at the current time rather than the event's begin.
        if (Utility.eventIsToday(when)) {
            extras.putLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS", new Date().getTime());

            if (widgetSettings.isShowTodayTomorrowInsteadOfDate() && todayTextAllowed) {
                dateSp = new SpannableString(context.getString(R.string.general_today_short));
                boldDate = true;
            } else {
                dateSp = new SpannableString(sameMonth
                        ? widgetSettings.getDateFormatForDayOtherMonth().format(ev.getBegin())
                        : widgetSettings.getDateFormatForDay().format(ev.getBegin()));
                // When the month calendar shows today's month, today's date is formatted and also
                // used for the big day number, even if the event began earlier.
                if (widgetSettings.isMonthCalendarInTodaysMonth()) {
                    dateSp = new SpannableString(sameMonth
                            ? widgetSettings.getDateFormatForDayOtherMonth().format(new Date())
                            : widgetSettings.getDateFormatForDay().format(new Date()));
                    date = new Date();
                }
            }
            if (dateVisible || widgetSettings.getDateInformationInDayModeSettings().bold()) {
                boldDate = true;
            }
            eventsOfTodaySectionIsDisplayed = true;
            todayDate = true;
        } else {
            if (when == EventHappen.Tomorrow) {
                //"tomorrow"
                if (widgetSettings.isShowTodayTomorrowInsteadOfDate() && !widgetSettings.isShowDayCountdown()) {
                    dateSp = new SpannableString(context.getString(R.string.general_tomorrow_short));
                } else {
                    dateSp = new SpannableString(sameMonth ? widgetSettings.getDateFormatForDayOtherMonth().format(ev.getBeginForSort()) : widgetSettings.getDateFormatForDay().format(ev.getBeginForSort()));
                }

                date = ev.getBeginForSort();

                eventsOfTodaySectionIsDisplayed = false;
            } else {
                dateSp = new SpannableString(sameMonth ? widgetSettings.getDateFormatForDayOtherMonth().format(ev.getBegin()) : widgetSettings.getDateFormatForDay().format(ev.getBegin()));
                eventsOfTodaySectionIsDisplayed = false;
            }
        }

        if (widgetSettings.isAgendaDayUseBigDayNumberStyle()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            bigDayNumberSpan = new SpannableString(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        }

        // multi-day indicator
        if (widgetSettings.isAgendaDayShowRangeOfEvent() && !widgetSettings.isSplitMultiDayEvents() && (boolean) ev.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false)) {
            String dateRange = Utility.getDateRange(widgetSettings, ev.getBegin(), ev.getEnd());
            dateSp = new SpannableString(dateRange);
        }

        if (widgetSettings.isAgendaDayUppercase()) {
            dateSp = new SpannableString(dateSp.toString().toUpperCase());
        }
        widgetSettings.getDateInformationInDayModeSettings().apply(dateSp);
        // applyFontColor returns the span it colors, so the result is assigned back.
        bigDayNumberSpan = widgetSettings.getDateInformationInDayModeSettings().applyFontColor(bigDayNumberSpan, widgetSettings.getDateInformationInDayModeSettings().fontColor());

        if (widgetSettings.isAgendaDayUppercase()) {
            // set typeface using a span
            dateSp.setSpan(new TypefaceSpan("sans-serif-light"), 0, dateSp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (boldDate) {
            dateSp.setSpan(new StyleSpan(Typeface.BOLD), 0, dateSp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // today gets its own color
        if (todayDate) {
            dateSp = widgetSettings.getDateInformationInDayModeSettings().applyFontColor(dateSp, widgetSettings.getDateInformationInDayModeSettingsTodayDayColor());
            bigDayNumberSpan = widgetSettings.getDateInformationInDayModeSettings().applyFontColor(bigDayNumberSpan, widgetSettings.getDateInformationInDayModeSettingsTodayDayColor());
        }

        // completed events: use the title color for the date
        if (
                !widgetSettings.isAgendaDayUseBigDayNumberStyle()
                        && !widgetSettings.isTitleUseDefaultCompleted()
                        && when == EventHappen.Completed
                        && (widgetSettings.isAgendaDayRepeatAgendaDate() || !dateVisible)
                        && (widgetSettings.isTitleUseDefaultCompleted() || !widgetSettings.isTitleUseCalendarColorCompleted())
                ) {
            int textColor = (int) ev.getAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, Color.BLACK);
            dateSp = widgetSettings.getDateInformationInDayModeSettings().applyFontColor(dateSp, textColor);
        }

        dateSp = widgetSettings.getDateInformationInDayModeSettings().applyTypeFaceIfSet(dateSp);
        bigDayNumberSpan = widgetSettings.getDateInformationInDayModeSettings().applyTypeFaceIfSet(bigDayNumberSpan);
        if (widgetSettings.isAgendaDayUseBigDayNumberStyle()) {
            if (todayDate) {
                bigDayNumberSpan = widgetSettings.getDateInformationInDayModeSettings().applyFontColor(bigDayNumberSpan, widgetSettings.getAgendaDayUseBigDayTextColor());
            }
            widgetSettings.getDateInformationInDayModeSettings().applyFontSize(bigDayNumberSpan, widgetSettings.getAgendaDayUseBigDayTextSize());
            result.setTextViewText(R.id.day_number, bigDayNumberSpan);

            result.setTextViewText(R.id.day_number_no_background, bigDayNumberSpan);
        }
        setupBigDate(result, ev, date);

        // The flag is read through String.valueOf so it works whether setupPaddings stored the
        // string "false" or a Boolean.
        boolean agendaDayVisible = Boolean.valueOf(String.valueOf(ev.getAdditionalInfo(Event.AdditionalInfo.AGENDA_DAY_DATE_VISIBLE, "false")));
        if (!agendaDayVisible) {
            // A hidden date gets font size 1 instead of an empty text.
            widgetSettings.getDateInformationInDayModeSettings().applyFontSize(dateSp, 1);
        }
        setOpenCalendar(result, extras);
        return dateSp;
    }

    /**
     * Shows the big day number over a background bitmap drawn as a dot or a rectangle. The shape
     * is colored only for today when the background option is on. shapeFilled is false only for a
     * visible today date with that option. A hidden date hides both number views and makes the
     * background INVISIBLE. Without the big-number style the whole agenda day view is GONE.
     */
    private void setupBigDate(RemoteViews result, Event ev, Date date) {
        if (widgetSettings.isAgendaDayUseBigDayNumberStyle()) {
            boolean isToday = Utility.datesAreOnSameDay(date, new Date());
            result.setViewVisibility(R.id.agenda_day, View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            boolean agendaDayVisible = Boolean.valueOf(String.valueOf(ev.getAdditionalInfo(Event.AdditionalInfo.AGENDA_DAY_DATE_VISIBLE, "false")));
            boolean displayBlankBackground = isToday && agendaDayVisible && widgetSettings.isAgendaDayUseBigDayNumberBackgroundShow();
            boolean shapeFilled = !displayBlankBackground;
            boolean coloredShape = isToday && widgetSettings.isAgendaDayUseBigDayNumberBackgroundShow();
            int day_view_width = widgetSettings.getAgendaDayUseBigDayNumberWidth();
            int agendaDayUseBigDayNumberBackgroundColor = widgetSettings.getAgendaDayUseBigDayNumberBackgroundColor();
            if (widgetSettings.isAgendaDayUseBigDayNumberBackgroundRoundShape()) {
                Bitmap bitmap = ImageFactory.getInstance().getDotImage(context, day_view_width
                        , coloredShape ? agendaDayUseBigDayNumberBackgroundColor : Color.TRANSPARENT, shapeFilled);
                result.setImageViewBitmap(R.id.day_background, bitmap);
            } else {
                // The rectangle gets rounded corners of 3 dp when rounded list backgrounds without
                // a visible month grid are used, or when rounded calendar days are set.
                boolean coloredBackground = false;
                coloredBackground = coloredBackground || (widgetSettings.isListitemBackgroundEnabled());
                coloredBackground = coloredBackground && !widgetSettings.isMonthCalendarRoundShapeForToday();
                coloredBackground = coloredBackground && widgetSettings.getListitemBorderRadius() > 0;
                coloredBackground = coloredBackground && (!widgetSettings.isMonthCalendarGridShow() || Utility.isTransparent(widgetSettings.getMonthCalendarGridColor()));
                boolean roundShape = false;
                roundShape = roundShape || coloredBackground;  //case: a bordered background with rounded shape is used
                roundShape = roundShape || widgetSettings.isMonthCalendarRoundedCalendarDays();
                Bitmap bitmap = ImageFactory.getInstance().getRectangleImage(context, day_view_width
                        , coloredShape ? agendaDayUseBigDayNumberBackgroundColor : Color.TRANSPARENT
                        , roundShape ? widgetSettings.getThreeDP() : 0, shapeFilled);
                result.setImageViewBitmap(R.id.day_background, bitmap);
                result.setInt(R.id.day_background, "setBackgroundColor", Color.TRANSPARENT);
            }


            // The number goes on the colored-background view only when the shape is colored;
            // otherwise the plain view shows it.
            if (agendaDayVisible) {
                result.setViewVisibility(R.id.day_number, coloredShape ? View.VISIBLE : View.INVISIBLE);
                result.setViewVisibility(R.id.day_number_no_background, coloredShape ? View.INVISIBLE : View.VISIBLE);
                result.setViewVisibility(R.id.day_background, View.VISIBLE);
            } else {
                result.setViewVisibility(R.id.day_number, View.GONE);
                result.setViewVisibility(R.id.day_number_no_background, View.GONE);
                result.setViewVisibility(R.id.day_background, View.INVISIBLE);
            }

        } else {
            result.setViewVisibility(R.id.agenda_day, View.GONE);
        }
    }

    /**
     * Only records the visibility flag on the event as a Boolean; the view parameter is not
     * touched. It replaces a string value set just before.
     */
    private void setDayNumberVisibility(RemoteViews result, Event ev, boolean visible) {
        ev.setAdditionalInfo(Event.AdditionalInfo.AGENDA_DAY_DATE_VISIBLE, visible);
    }

    /**
     * Groups a row with the previous one and sets its top and bottom padding, the date column
     * width and the date click. PREVIOUS_EVENT_IS_ON_SAME_DAY, PREVIOUS_IS_DIVIDER and
     * IS_FIRST_ELEMENT are stored on the event for the later steps. A grouped row hides its date
     * (INVISIBLE keeps the column width), and a new day gets day spacing.
     */
    public void setupPaddings(RemoteViews result, Event ev, int position) {
        int bottom = widgetSettings.getSpaceBetweenListitems();

        result.setInt(R.id.day, "setVisibility", View.GONE);
        result.setInt(R.id.day2, "setVisibility", View.GONE);
        ev.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false);
        if (position > 0) {
            // After the today section, or when multi-day events are split, rows group when their
            // sort begins fall on the same calendar day.
            if (widgetSettings.isSplitMultiDayEvents() || (!eventsOfTodaySectionIsDisplayed && !Utility.eventIsToday(events[position - 1].when()))) {
                if (ev != null && events[position - 1] != null) {
                    boolean sameDate = Utility.datesAreOnSameDay(ev.getBeginForSort(), events[position - 1].getBeginForSort());
                    ev.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, sameDate);
                }
            } else {
                long dateMax = Utility.getTodayDateWithLastPossibleTime().getTime();
                if (ev != null && events[position - 1] != null) {
                    boolean todayOrYesterday;
                    if (widgetSettings.isNavigating()) {
                        todayOrYesterday = Utility.datesAreOnSameDay(ev.getBegin(), events[position - 1].getBegin());
                    } else {
                        // when not navigating: both events start today at the latest
                        todayOrYesterday = ev.getBeginForSort().getTime() <= dateMax && events[position - 1].getBeginForSort().getTime() <= dateMax;
                    }
                    ev.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, todayOrYesterday);
                }
            }
        }
        ev.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false);
        if (position > 0) {
            ev.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, events[position - 1] instanceof WeekDividerEvent);
        }

        //detect first entry
        ev.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, false);
        // The first calendar or placeholder row can never be grouped with a previous one.
        if (position == 0 && (ev instanceof CalendarEvent || ev instanceof EmptyDayPlaceholderEvent)) {
            ev.setAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false); //not possible that it was on same-date
            ev.setAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, true);
        }

        // Min and max width are set to the same value so every row's date column has the same
        // fixed width.
        if (getWidgetSettings().isAgendaDayUseBigDayNumberStyle()) {
            result.setInt(R.id.day_width, "setMinWidth", widgetSettings.getDay_info_absolute_width());
            result.setInt(R.id.day_width, "setMaxWidth", widgetSettings.getDay_info_absolute_width());
        } else {
            result.setInt(agendaDayId, "setMinWidth", widgetSettings.getDay_info_absolute_width());
            result.setInt(agendaDayId, "setMaxWidth", widgetSettings.getDay_info_absolute_width());
        }
        result.setViewPadding(agendaDayId, widgetSettings.getAgendaDayPaddingLeft(), widgetSettings.getAgendaDayPaddingTop(), widgetSettings.getAgendaDayPaddingRight(), widgetSettings.getAgendaDayPaddingBottom());

        //process top padding
        if ((boolean) ev.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_EVENT_IS_ON_SAME_DAY, false) && !(boolean) ev.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false) && !(ev instanceof EmptyDayPlaceholderEvent)) {
            //event on same day as the previous one
            result.setInt(agendaDayId, "setVisibility", View.INVISIBLE);
            ev.setAdditionalInfo(Event.AdditionalInfo.AGENDA_DAY_DATE_VISIBLE, "false");
            setDayNumberVisibility(result, ev, false);
            // With increased spacing, backgrounds, divided rows and a position line below the
            // previous row, the top padding shrinks to one dp because the line already adds space.
            if (widgetSettings.isListitemsIncreaseSpaceBetweenListitems() && widgetSettings.isListitemBackgroundEnabled() && widgetSettings.isListitemsDivide() && widgetSettings.isEventPositionEnabled() && position > 0 && events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) != null &&
                    events[position - 1].getAdditionalInfo(Event.AdditionalInfo.EVENT_POSITION_VISIBLE, null) == EventPositionLine.Below
                    ) {
                int top = widgetSettings.isListitemsIncreaseSpaceBetweenListitems() ? widgetSettings.getOneDP() : widgetSettings.getTwoDP();
                result.setViewPadding(R.id.root, paddingLeft, top, 0, bottom);
            } else {
                result.setViewPadding(R.id.root, paddingLeft, bottom, 0, bottom);
            }
        } else {
            result.setInt(agendaDayId, "setVisibility", View.VISIBLE);
            setDayNumberVisibility(result, ev, true);
            if (!(boolean) ev.getAdditionalInfo(Event.AdditionalInfo.PREVIOUS_IS_DIVIDER, false)) {
                int paddingTop = getPaddingTop();
                result.setViewPadding(R.id.root, paddingLeft, paddingTop, 0, bottom);
            } else {
                result.setViewPadding(R.id.root, paddingLeft, bottom, 0, bottom);
            }

            // Without increased day spacing, or in simple mode, a new day uses the item spacing
            // instead of getPaddingTop.
            if (!widgetSettings.isIncreaseSpaceBetweenDifferentAgendaDays() || widgetSettings.isSimpleDisplayMode()) {
                result.setViewPadding(R.id.root, paddingLeft, bottom, 0, bottom);
            }
            if ((boolean) ev.getAdditionalInfo(Event.AdditionalInfo.IS_FIRST_ELEMENT, false)) {
                // The first row gets double the item spacing with backgrounds, for example 4 px
                // becomes 8, and otherwise 5 dp.
                int top = widgetSettings.isListitemBackgroundEnabled() ? bottom * 2 : paddingTopFirstElement;
                result.setViewPadding(R.id.root, paddingLeft, top, 0, bottom);
            }
        }

        //process repeat
        if (widgetSettings.isAgendaDayRepeatAgendaDate()) {
            result.setInt(agendaDayId, "setVisibility", View.VISIBLE);
            setDayNumberVisibility(result, ev, true);
        }

        //process multi
        if (widgetSettings.isAgendaDayShowRangeOfEvent() && !widgetSettings.isSplitMultiDayEvents()) {
            boolean isMultiDayEvent = (boolean) ev.getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false);
            // Java binds && tighter than ||, so this holds for a multi-day row, or for a row after
            // a multi-day row while the today section is shown; position 0 stops before the
            // previous row is read.
            if (
                    isMultiDayEvent ||
                            (
                                    !isMultiDayEvent && //no multi-day
                                            position > 0) && //no first element
                            eventsOfTodaySectionIsDisplayed &&
                            (boolean) events[position - 1].getAdditionalInfo(Event.AdditionalInfo.IS_MULTIDAY_EVENT, false)) {
                result.setInt(agendaDayId, "setVisibility", View.VISIBLE);
                setDayNumberVisibility(result, ev, true);
            }
        }

        // A zero-width date column hides the date even if the steps above showed it.
        if (getWidgetSettings().getDay_info_absolute_width() == 0) {
            result.setInt(agendaDayId, "setVisibility", View.GONE);
            setDayNumberVisibility(result, ev, false);
        }

        setOpenCalendar(result, ev);
    }

    /**
     * Retrieves the title for the given event.
     *
     * @param ev         the  to build the title for
     * @return the         event-summary with applied colorization
     */
    protected SpannableString getTitle(Event ev, Builder builder) {
        // Builds the styled title and picks its style by state: completed (when shown with its own
        // style), running, today, then tomorrow; otherwise the default title style. Calendar color
        // can replace the font color. Upcoming today rows without backgrounds blend toward the
        // "now" color as the start approaches. Font color and size are stored on the event and the
        // alpha in currentListElementFontColorAlpha for the later steps.
        WidgetInstanceSettings wSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        SpannableString result = new SpannableString(ev.getTitle());

        SettingsManager.LayoutElementSettings appliedSettings = widgetSettings.getDefaultTitleSettings();
        boolean applyCalendarColor = widgetSettings.isTitleUseCalendarColor();
        boolean isEmptyDayPlaceholder = ev instanceof EmptyDayPlaceholderEvent;
        if (builder.isCompleted() && !widgetSettings.isTitleUseDefaultCompleted() && widgetSettings.isShowCompletedEvents()) {
            // The builder's current state and Title property select the matching stored style.
            appliedSettings = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);

            applyCalendarColor = widgetSettings.isTitleUseCalendarColorCompleted();
        } else if (builder.isNow()) {
            if (!widgetSettings.isTitleUseDefaultNow()) {
                appliedSettings = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);

                applyCalendarColor = widgetSettings.isTitleUseCalendarColorNow();
                // Empty-day placeholders keep the default title color even in the running style.
                if (isEmptyDayPlaceholder) {
                    appliedSettings.setFontColor(wSettings.getDefaultTitleSettings().fontColor());
                }
            }
        } else if (builder.isToday()) {
            if (!builder.isCompleted()) {
                if (!widgetSettings.isTitleUseDefaultToday()) {
                    appliedSettings = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);
                    applyCalendarColor = widgetSettings.isTitleUseCalendarColorToday();
                }
            }

            //soon future effect
            if (!Utility.isPreviewWidget(appWidgetId) && !widgetSettings.isTitleUseDefaultNow() && !wSettings.isListitemBackgroundEnabled()) {
                long startDiff = Utility.getDateDiff(new Date(), ev.getBeginForSort(), TimeUnit.MILLISECONDS, true);
                if (startDiff < Utility.getSoonHappeningEventMillis(widgetSettings) + 10000) {
                    SettingsManager.LayoutElementSettings settingsSoon = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), new EventIsNowDecorator(GeneralLayoutElements.Title), GeneralLayoutElements.Title);
                    //the soon-settings may use the calendar color
                    if (widgetSettings.isTitleUseCalendarColorNow()) {
                        settingsSoon.setFontColor(ev.getSourceCalendarColor());
                    }
                    //merge both colors depending on the time until start
                    if (Utility.isSameColor(appliedSettings.fontColor(), settingsSoon.fontColor(), true)) {
                        float percentage = (TimeUnit.MINUTES.toMillis(60) - startDiff) * 1f / TimeUnit.MINUTES.toMillis(60);
                        appliedSettings.setFontColor(Utility.mergeColors(appliedSettings.fontColor(), settingsSoon.fontColor(), percentage));
                    }
                }
            }
        } else if (builder.isTomorrow()) {
            if (!widgetSettings.isTitleUseDefaultTomorrow()) {
                appliedSettings = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.Title);

                applyCalendarColor = widgetSettings.isTitleUseCalendarColorTomorrow();
            }
        }

        if (applyCalendarColor) {
            appliedSettings.setFontColor(ev.getSourceCalendarColor());
        }
        appliedSettings.apply(result);

        //adjust fontsize of empty day event
        if (isEmptyDayPlaceholder) {
            // Placeholders get 90 % of the scaled size, for example scaling 1.5 and size 14 give
            // round(21 × 0.9) = 19.
            int widthOfSettings = Math.round(Math.round(wSettings.getScaling() * appliedSettings.fontSizeUnscaled()) * 0.9f);
            appliedSettings.applyFontSize(result, widthOfSettings);
        }
        ev.setAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_COLOR, appliedSettings.fontColor());
        ev.setAdditionalInfo(Event.AdditionalInfo.TITLE_FONT_SIZE, appliedSettings.fontSize());

        // Hiding the hint makes the text transparent after the visible color was stored, so the
        // indicator and picture still use that color.
        if (isEmptyDayPlaceholder && widgetSettings.isHideNoEventsHint()) {
            // change alpha to 0
            result.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        this.currentListElementFontColorAlpha = Utility.getAlpha(appliedSettings.fontColor());
        return result;
    }

    /**
     * Builds a span for the given event's detail-information
     *
     * @param remoteView      the view to setup
     * @param ev the  for which the details should be built
     * @return span containing the details for this event that can be displayed
     */
    protected SpannableString getDetailsSpan(final RemoteViews remoteView, Builder builder, Event ev) {
        // Builds the details text and picks the detail style by state, mirroring getTitle, falling
        // back to the default detail style. For later and tomorrow rows without a badge it puts an
        // all-day text or tomorrow state before the details, joined with spaced bullets such as
        // "Tomorrow   •   10:00". When the time is shown on top, the time view is filled with the
        // same style.
        WidgetInstanceSettings wSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        // Resets the details padding for this row; setupEventDetails adds the badge indent
        // afterwards.
        remoteView.setViewPadding(R.id.details, 0, 0, wSettings.isUseSinglelineLayout() ? 0 : paddingRightForTitleAndDetailsWithBorderRadius, 0); //important to adjust details

        lastUsedSettingsForDetailSpan = null;
        if (builder.isNow()) {
            if (!widgetSettings.isDetailsUseDefaultNow()) {
                lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
            }
        } else if (builder.isToday()) {
            if (builder.isCompleted() && !widgetSettings.isDetailsUseDefaultCompleted() && widgetSettings.isShowCompletedEvents()) {
                lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
            } else {
                //skip detail-loading for completed tasks
                if (!builder.isCompleted()) {
                    if (!widgetSettings.isDetailsUseDefaultToday()) {
                        lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
                    }
                }
            }
        } else if (builder.isTomorrow()) {
            if (!widgetSettings.isDetailsUseDefaultTomorrow()) {
                lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
            }
        } else if (builder.isCompleted() && !widgetSettings.isDetailsUseDefaultCompleted() && widgetSettings.isShowCompletedEvents()) {
            //completed events that are not today
            lastUsedSettingsForDetailSpan = SettingsManager.getInstance().loadSetting(wSettings.getAllWidgetSettings(), builder.build(), GeneralLayoutElements.AppointmentDetails);
        }

        if (lastUsedSettingsForDetailSpan == null) {
            lastUsedSettingsForDetailSpan = widgetSettings.getDefaultDetailSettings();
        }

        if (!builder.hasBadge(context, ev) && (ev.when().later() || ev.when().tomorrow())) {
            SpannableString eventState = new SpannableString("");
            //override allday-event by "smart text"
            if (ev.isAllDay() && !(ev instanceof ContactsEvent) && !(ev instanceof TaskEvent)) {
                if (!wSettings.isTimeShowOnTop()) {
                    eventState = new SpannableString(Utility.getAllDayText(context, appWidgetId));
                }
            }
            //tomorrow mode overrides all-day event
            if (ev.when().tomorrow()) {
                eventState = new SpannableString(builder.buildEventState(context, ev));
            }

            String details = builder.buildEventDetails(context, ev
                    , widgetSettings.getDateFormat(), widgetSettings.getTimeFormat());
            SpannableString result;
            // Without details, and outside the simple single-line mode, only the state text
            // remains, which can be empty.
            if (details.isEmpty() && !wSettings.isSimpleSingleDisplayMode()) {
                result = new SpannableString(eventState);
            } else {
                if (builder instanceof BuilderForDaily) {
                    if (eventState.toString().isEmpty()) {
                        result = new SpannableString(details);
                    } else {
                        result = new SpannableString(eventState + spaces + "\u2022" + spaces + details);
                    }
                } else {
                    //simple layout
                    if (eventState.toString().isEmpty()) {
                        result = new SpannableString(details);
                    } else {
                        // In the simple layout, later all-day rows drop the state and show only
                        // the details.
                        if (ev.isAllDay() && ev.when().later()) {
                            //force no allday event in simple-chart
                            result = new SpannableString(details);
                        } else {
                            result = new SpannableString(eventState + spaces + "\u2022" + spaces + details);
                        }
                    }
                }
            }
            lastUsedSettingsForDetailSpan.apply(result);
            if (wSettings.isTimeShowOnTop()) {
                remoteView.setViewVisibility(R.id.time, View.VISIBLE);
                String timeString = builder.getTimeString(context, ev);
                remoteView.setTextViewText(R.id.time, lastUsedSettingsForDetailSpan.apply(new SpannableString(timeString)));
            } else {
                remoteView.setViewVisibility(R.id.time, View.GONE);
            }
            return result;
        }

        String detailsStr = builder.buildEventDetails(context, ev, widgetSettings.getDateFormat(), widgetSettings.getTimeFormat());
        SpannableString result = new SpannableString(detailsStr);

        //add saved settings now
        lastUsedSettingsForDetailSpan.apply(result);
        if (wSettings.isTimeShowOnTop()) {
            remoteView.setViewVisibility(R.id.time, View.VISIBLE);
            String timeString = builder.getTimeString(context, ev);
            remoteView.setTextViewText(R.id.time, lastUsedSettingsForDetailSpan.apply(new SpannableString(timeString)));
        } else {
            remoteView.setViewVisibility(R.id.time, View.GONE);
        }
        return result;
    }

    /**
     * Adds a event-state-badge
     *
     * @param remoteView      the view to which the badge should be added
     */
    protected void setupBadge(final RemoteViews remoteView, Builder builder, Event ev) {

        // Shows the state badge bitmap, or hides the badge view when getEventStateBitmap returns
        // null.
        Bitmap bitmap = getEventStateBitmap(builder, ev);
        remoteView.setImageViewBitmap(R.id.imageViewForBadge, bitmap);
        if (bitmap == null) {
            remoteView.setInt(R.id.imageViewForBadge, "setVisibility", View.GONE);
        } else {
            remoteView.setInt(R.id.imageViewForBadge, "setVisibility", View.VISIBLE);
        }
    }

    /**
     * Renders the state text as a badge bitmap, or returns null when the builder has no badge or
     * no state text. Running badges use the "now" style, others the "soon" style, which is
     * inverted in dark mode when its background is transparent. Running rows can take the calendar
     * color with white text, and a transparent background always gets a border. Only running rows
     * store the bitmap on the event for reuse.
     */
    protected Bitmap getEventStateBitmap(Builder builder, Event ev) {
        if (!builder.hasBadge(context, ev)) {
            return null;
        }
        if (builder.buildEventState(context, ev).isEmpty()) {
            return null;
        }

        //prefer cached badge
        if (ev.getBadge() != null) {
            // A stored badge is reused only for all-day or running rows; other rows render a fresh
            // one.
            if (ev.isAllDay() || builder.isCurrentlyHappening()) {
                return ev.getBadge();
            }
        }


        // use [Today] or now badge
        boolean bordered;
        SettingsManager.LayoutElementSettings settings;
        if (builder.isCurrentlyHappening()) {
            bordered = widgetSettings.isBadgeBordered();
            if (widgetSettings.isDetailsUseDefaultNow()) {
                settings = widgetSettings.getBadgeCurrentEvent();
            } else {
                settings = SettingsManager.getInstance().loadSetting(context, appWidgetId
                        , GeneralLayoutElements.BadgeNow
                        , builder.build(), GeneralLayoutElements.AppointmentDetails);
            }
        } else {
            bordered = widgetSettings.isBadgeBorderedSoonUpcoming();
            if (widgetSettings.isDetailsUseDefaultToday()) {
                settings = widgetSettings.getBadgeSoonEvent();
            } else {
                settings = SettingsManager.getInstance().loadSetting(context, appWidgetId
                        , GeneralLayoutElements.BadgeToday
                        , builder.build(), GeneralLayoutElements.AppointmentDetails);

                //enable dark mode for badges, if there is no background color
                if (Utility.isTransparent(settings.backgroundColor()) && Utility.isDarkMode(context) && widgetSettings.adaptToDarkMode()) {
                    int fg = settings.fontColor();
                    settings.setFontColor(Utility.invertColor(fg));
                }
            }
        }
        if (builder.isCurrentlyHappening() && widgetSettings.isBadgeUseCalendarColor()) {
            //apply background color dependent on event. widget may have multiple event-source-calendars
            settings.setBackgroundColor(ev.getSourceCalendarColor());
            settings.setFontColor(Color.WHITE);
        }

        if (settings.backgroundColor() == Color.TRANSPARENT) {
            bordered = true;
        }


        final Bitmap bitmap = Utility.createBorderedText(context, spaces + builder.buildEventState(context, ev) + spaces, settings, bordered, widgetSettings.getBadgeBorderRadius());
        if (builder.isCurrentlyHappening()) {
            ev.setBadge(bitmap);
        }
        return bitmap;
    }

    /**
     * Rebuilds only the title on an existing view with a fresh builder and this row's state; it
     * writes to the titleId chosen by the last getViewAt.
     */
    public void setupTitle(RemoteViews remoteView, Event ev) {
        Builder builder = createBuilder(ev);
        setupWhen(ev, ev.when(), builder);

        builder.property(GeneralLayoutElements.Title);
        SpannableString title = getTitle(ev, builder);
        remoteView.setTextViewText(titleId, title);
    }

    /**
     * Rebuilds only the details and time information on an existing view with a fresh builder; the
     * detail style chosen here becomes lastUsedSettingsForDetailSpan.
     */
    public void setupDetails(RemoteViews remoteView, Event ev, int position) {
        Builder builder = createBuilder(ev);
        setupWhen(ev, ev.when(), builder);

        builder.property(GeneralLayoutElements.AppointmentDetails);
        EventHappen when = ev.when();
        setupEventDetails(remoteView, builder, ev, position, when);
    }

    public WidgetInstanceSettings getWidgetSettings() {
        return widgetSettings;
    }

    public boolean isHasActiveEventsToday() {
        return hasActiveEventsToday;
    }

    public void setHasActiveEventsToday(boolean hasActiveEventsToday) {
        this.hasActiveEventsToday = hasActiveEventsToday;
    }
}
