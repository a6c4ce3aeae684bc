/*
 * Builds and refreshes the RemoteViews of a calendar home-screen widget in one of two shapes: an
 * agenda layout (inline or regular) or a simple list layout. configure loads the per-widget
 * WidgetInstanceSettings and the widget locale, then hands off to configureDailyLayout or
 * configureSimple. Each of these returns the cached view unless a rebuild is needed. Otherwise it
 * inflates the layout, attaches a list adapter service, and runs the setup helpers for header,
 * icons, background, padding, month calendar and timeline. It then pushes the result to
 * AppWidgetManager and caches it. The context and widgetSettings fields are set by configure and
 * read by every helper, so configure or the two setters must run before any helper. deploy writes
 * default settings templates, including an element set for the notification widget.
 */
package de.welnenor.android.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.calendar.CalendarActions;
import de.welnenor.android.calendar.core.calendar.CalendarActionsPopup;
import de.welnenor.android.calendar.core.database.QueryManager;
import de.welnenor.android.calendar.core.layout.Layout;
import de.welnenor.android.calendar.core.layout.MonthCalendarHelper;
import de.welnenor.android.calendar.core.layout.TimelineHelper;
import de.welnenor.android.calendar.core.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.core.layout.factory.AgendaInlineListWidgetService;
import de.welnenor.android.calendar.core.layout.factory.AgendaListWidgetService;
import de.welnenor.android.calendar.core.layout.factory.SimpleListWidgetService;
import de.welnenor.android.calendar.core.preview.PreviewRemoteView;
import de.welnenor.android.calendar.core.settings.BlurredBackground;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.Padding;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.core.settings.identifier.UIElements;
import de.welnenor.android.calendar.core.themes.DefaultWhiteTheme;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class SimpleLayout implements Layout {
    /**
     * Set by configure or setContext; every helper that builds an Intent or reads a resource
     * string uses it.
     */
    private Context context;
    /**
     * Settings of the widget being built, loaded in configure; almost every helper branches on its
     * flags, so it must be set before any of them runs.
     */
    private WidgetInstanceSettings widgetSettings;
    /**
     * When true, both configure paths skip the cached RemoteViews and rebuild even if nothing
     * changed.
     */
    private boolean forceUpdate = false;
    /**
     * Layout resource for the regular agenda mode; the setter lets callers swap it before
     * configure inflates it.
     */
    private int agendaLayoutIs = R.layout.widget_simple_daily;
    /**
     * Layout resource for the inline agenda mode; it starts out as the same resource as the
     * regular agenda layout until setInlineDailyLayoutId replaces it.
     */
    private int inlineAgendaLayoutId = R.layout.widget_simple_daily;
    /**
     * Layout resource inflated by configureSimple when the widget is not in agenda display mode.
     */
    private int simpleLayoutId = R.layout.widget_simple;

    /**
     * When non-null, both configure paths draw into this view instead of the freshly inflated one.
     */
    private PreviewRemoteView previewRemoteView;

    /**
     * Style identifier returned by getStyleId; the no-argument constructor leaves it at "simple".
     */
    String styleId = "simple";

    public SimpleLayout() {
    }

    public SimpleLayout(String styleId) {
        this.styleId = styleId;
    }

    private int getAgendaLayoutId() {
        return agendaLayoutIs;
    }

    private int getInlineAgendaLayoutId() {
        return inlineAgendaLayoutId;
    }

    public void setDailyLayoutId(int id) {
        this.agendaLayoutIs = id;
    }


    public void setInlineDailyLayoutId(int id) {
        this.inlineAgendaLayoutId = id;
    }

    private int getSimpleLayoutId() {
        return simpleLayoutId;
    }

    public void setSimpleLayoutId(int simpleLayoutId) {
        this.simpleLayoutId = simpleLayoutId;
    }

    @Override
    public String getStyleId() {
        return styleId;
    }

    @Override
    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }


    @Override
    public boolean isForceUpdate() {
        return forceUpdate;
    }

    @Override
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    @Override
    public String getLayoutID() {
        // The same string is used as the layout key in deploy when the notification layout
        // template is created, so the two must stay equal.
        return "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET";
    }

    /**
     * Returns the service intent for a collection adapter. Setting the intent's data to its own
     * URI form folds the extras, including the widget id, into the data. As a result, intents for
     * different widgets do not compare equal, and the system does not reuse one widget's adapter
     * for another.
     */
    protected Intent getListServiceIntent(Context context, int appWidgetId, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);


        /**
         * On Huawei devices a nonce extra makes the intent data unique;
         * the stored nonce is reused for next-month events, otherwise a new random one is generated
         */
        if (Utility.isHuawei()) {
            // A next-month event reuses the stored nonce so the intent, and therefore the bound
            // adapter, stays the same. Any other call picks a fresh random nonce and stores it for
            // the next such reuse.
            if (widgetSettings.isNextMonthEvent()) {
                intent.putExtra("nonce", widgetSettings.getListViewNone());
            } else {
                int nonce = new Random().nextInt();
                intent.putExtra("nonce", nonce);
                widgetSettings.setListViewNone(nonce);
            }
        }


        // Must run after all extras are added, because toUri serialises the extras present at that
        // moment into the data URI.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    @Override
    public RemoteViews configure(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Stored for the helpers, which take no context parameter.
        this.context = context;

        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        // Must be loaded before any branch below, since the locale choice aside, everything
        // downstream reads widgetSettings.
        widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);


        // The locale is set before the layout is built because the header date formatting in
        // setupWidgetHeaderTitle depends on it. The setting is stored as a string, so any value
        // other than "true" (case-insensitive) selects the system locale.
        if (Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.UseEnglishLocale, "false"))) {
            Utility.setWidgetLocale(context, Locale.ENGLISH);
        } else {
            Utility.setWidgetLocale(context, Resources.getSystem().getConfiguration().locale);
        }

        if (widgetSettings.isAgendaDisplayMode()) {
            return configureDailyLayout(context, appWidgetManager, appWidgetId);
        } else {
            return configureSimple(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Sets the header title into the view whose id is passed as appWidgetId, formatted as a month
     * caption.
     */
    private void setupCalendarHeader(RemoteViews v, int appWidgetId) {

        setupWidgetHeaderTitle(v, appWidgetId, true);
    }

    /**
     * Shows the dont_wrap_content view in two cases: when scrolling is disabled on a
     * non-notification widget, or when the widget id is at or below PREVIEW_WIDGET_ID_RANGE.
     * Nothing here hides it again, so it keeps whatever visibility the inflated layout gives it
     * otherwise.
     */
    private void setupWrapWidgetContent(RemoteViews view) {
        if ((widgetSettings.isDisableScrolling() && !widgetSettings.isNotificationWidget()) ||
                (widgetSettings.getAppWidgetId() <= Constants.PREVIEW_WIDGET_ID_RANGE)) {
            view.setInt(de.welnenor.android.calendar.R.id.dont_wrap_content, "setVisibility", View.VISIBLE);
        }
    }


    /**
     * Builds the agenda layout and publishes it, or returns the cached view when no rebuild is
     * needed.
     */
    public RemoteViews configureDailyLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews v;

        RemoteViews remoteViews = widgetSettings.getWidgetRemoteView();
        boolean reloadList = widgetSettings.getEventsChanged() || widgetSettings.hasEventsThatNeedUpdate();

        // The cache is used only when all of these hold: no forced update, a cached view exists,
        // the day has not changed, the id is not the notification widget id, and scrolling is
        // enabled. If only the events changed, the list alone is told to reload, which keeps the
        // cached frame and refreshes the rows.
        if (!isForceUpdate() && remoteViews != null && !widgetSettings.hasDayChanged() && (appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) && (!widgetSettings.isDisableScrolling())) {
            if (reloadList) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, de.welnenor.android.calendar.R.id.listview);
            }
            return remoteViews;
        }


        // The inline agenda mode uses its own layout and adapter service. With scrolling disabled,
        // no adapter is attached at all.
        if (widgetSettings.isInlineAgendaDisplayMode()) {
            v = new RemoteViews(context.getPackageName(), getInlineAgendaLayoutId());
            if (!widgetSettings.isDisableScrolling()) {
                v.setRemoteAdapter(de.welnenor.android.calendar.R.id.listview, getListServiceIntent(context, appWidgetId, AgendaInlineListWidgetService.class));
            }
        } else {
            v = new RemoteViews(context.getPackageName(), getAgendaLayoutId());
            if (!widgetSettings.isDisableScrolling()) {
                v.setRemoteAdapter(de.welnenor.android.calendar.R.id.listview, getListServiceIntent(context, appWidgetId, AgendaListWidgetService.class));
            }
        }

        setupWrapWidgetContent(v);

        setupBackButton(v);

        // With a preview view present, all following setup targets it. A preview that reports
        // manuallyUpdated is returned untouched, and nothing is published.
        if (getPreviewRemoteView() != null) {
            v = getPreviewRemoteView();
            if (((PreviewRemoteView) v).manuallyUpdated()) {
                return v;
            }
        }

        SettingsManager.LayoutElementSettings settings = widgetSettings.getBasePanel();


        // The day/date title goes into date_left in agenda mode; title is used in simple mode.
        setupWidgetHeaderTitle(v, de.welnenor.android.calendar.R.id.date_left, false);


        v.setInt(de.welnenor.android.calendar.core.R.id.imageView, "setVisibility", View.GONE);


        setupNavigationButtons(v);

        setupHeader(v);


        setupIcons(v);

        // Background color comes from the base panel element settings loaded just above.
        setupBackground(context, v, appWidgetId, settings.backgroundColor());


        setupDivider(v);


        // With the month calendar, the month caption gets the header text in month-calendar
        // format, and the top toolbar is shown.
        if (widgetSettings.isMonthCalendarShow()) {
            // With the month calendar shown, the top toolbar appears, and the month caption is
            // filled with month-format header text. This is a second title call on a different
            // view.
            v.setInt(de.welnenor.android.calendar.R.id.top_toolbar, "setVisibility", View.VISIBLE);
            setupWidgetHeaderTitle(v, de.welnenor.android.calendar.R.id.month_calendar_caption, true);
        } else {
            v.setInt(de.welnenor.android.calendar.R.id.top_toolbar, "setVisibility", View.GONE);
        }

        // Click handlers are bound only for widget ids above PREVIEW_WIDGET_ID_RANGE; ids at or
        // below it get no click intents.
        if (appWidgetId > Constants.PREVIEW_WIDGET_ID_RANGE) {
            addOpenCalendar(v);
            addOpenCalendarItem(v, appWidgetId);
            addOpenPreferenceEvent(v, appWidgetId);
            addNewCalendarEntryEvent(v);

        }

        setupMonthCalendar(v);

        setupTimeline(v);

        // Runs after the month calendar and timeline helpers, so its padding values are the last
        // ones applied to those containers.
        setupRootPadding(v);


        // Asks the list to re-query its adapter; without this, changed events would not show until
        // the adapter is rebound.
        if (reloadList) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, de.welnenor.android.calendar.R.id.listview);

        }

        appWidgetManager.updateAppWidget(appWidgetId, v);

        // Cached for the next configure call, which may return it directly via the early exit
        // above.
        widgetSettings.setWidgetRemoteView(v);
        return v;
    }

    private void setupMonthCalendar(RemoteViews v) {
        // Delegates month grid setup for this widget id to MonthCalendarHelper, drawing into the
        // given view.
        new MonthCalendarHelper(context, v, widgetSettings.getAppWidgetId()).setupCalendar();
    }

    public void setupTimeline(RemoteViews v) {
        new TimelineHelper(context, widgetSettings.getAppWidgetId()).setupTimeline(v);
    }

    /**
     * The separator is hidden when the month grid is shown, or when list items have their own
     * background that hides the widget background. Otherwise it is shown in the configured
     * separator color.
     */
    private void setupDivider(RemoteViews v) {
        if (widgetSettings.isMonthCalendarGridShow()
                || (widgetSettings.isListitemBackgroundEnabled() && widgetSettings.isListitemHideWidgetBackground())
        ) {
            v.setInt(de.welnenor.android.calendar.R.id.separator, "setVisibility", View.GONE);
        } else {
            v.setInt(de.welnenor.android.calendar.R.id.separator, "setBackgroundColor", widgetSettings.getSeparatorColor());
            v.setInt(de.welnenor.android.calendar.R.id.separator, "setVisibility", View.VISIBLE);
        }
    }

    /**
     * Every container is first reset to zero padding, so values left over from an earlier build
     * are cleared before the configured paddings are applied.
     */
    private void setupRootPadding(RemoteViews v) {
        Padding zero = new Padding();
        Utility.applyPadding(v, de.welnenor.android.calendar.R.id.outer_container_header_month, zero);
        Utility.applyPadding(v, de.welnenor.android.calendar.core.R.id.month_container, zero);
        Utility.applyPadding(v, de.welnenor.android.calendar.core.R.id.list_container, zero);
        Utility.applyPadding(v, de.welnenor.android.calendar.R.id.root, zero);


        // For ids below the notification widget id, the left value of the padding object returned
        // by getToolbarPadding is set to 0 before it is applied below.
        if (widgetSettings.getAppWidgetId() < Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            widgetSettings.getToolbarPadding().setLeft(0);
        }

        if (widgetSettings.isNotificationWidget()) {
            Utility.applyPadding(v, de.welnenor.android.calendar.R.id.root, zero);
        }

        // Ids at or below the notification widget id pad the outer header container. When the
        // no-left-right flag is set for ids below it, the right value is used on both sides to
        // keep the padding symmetric. All other ids pad the left view instead.
        if (widgetSettings.getAppWidgetId() <= Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {

            Utility.applyPadding(v, de.welnenor.android.calendar.R.id.outer_container_header_month, widgetSettings.getToolbarPadding());
            if (widgetSettings.getAppWidgetId() < Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && widgetSettings.isWidgetNotificationNoLeftRightPadding()) {


                v.setViewPadding(de.welnenor.android.calendar.R.id.outer_container_header_month,
                        widgetSettings.getToolbarPadding().getRight(),
                        widgetSettings.getToolbarPadding().getTop(),
                        widgetSettings.getToolbarPadding().getRight(),
                        widgetSettings.getToolbarPadding().getBottom());

            }
        } else {
            Utility.applyPadding(v, de.welnenor.android.calendar.R.id.left, widgetSettings.getToolbarPadding());
        }


        Utility.applyPadding(v, de.welnenor.android.calendar.core.R.id.month_container, widgetSettings.getMonthContainerPadding());
        Utility.applyPadding(v, de.welnenor.android.calendar.core.R.id.list_container, widgetSettings.getListPadding());
        Utility.applyPadding(v, de.welnenor.android.calendar.R.id.root, widgetSettings.getRootPadding());


        // Compact and icon headers get a small vertical inset. The month calendar zeroes it again,
        // because the caption already carries its own padding from setupHeader.
        int padding_top = 0;
        int padding_bottom = 0;

        if (widgetSettings.isCompactHeader() || widgetSettings.isHeaderWithIcon()) {
            padding_top = widgetSettings.getFiveDP();
            padding_bottom = widgetSettings.getThreeDP();
        }


        if (widgetSettings.isMonthCalendarShow()) {
            padding_top = padding_bottom = 0;
        }


        // Left padding is twice threeDP with the month calendar, 0 with an icon header, and
        // otherwise one threeDP. For example, with getThreeDP() = 9, these give 18, 0 and 9.
        int padding_left = widgetSettings.getThreeDP() * 2;
        if (!widgetSettings.isMonthCalendarShow()) {
            if (widgetSettings.isHeaderWithIcon()) {
                padding_left = 0;
            } else {
                padding_left = widgetSettings.getThreeDP();
            }
        }


        // Layouts that are not single-line get one extra dp on the right, added to the widget's
        // right padding.
        int additional_space_for_scrollbar = 0;

        if (!widgetSettings.isUseSinglelineLayout()) {
            additional_space_for_scrollbar = widgetSettings.getOneDP();
        }

        v.setViewPadding(de.welnenor.android.calendar.R.id.toolbar_inner_wrapper, padding_left, padding_top, widgetSettings.getWidget_padding_right() + additional_space_for_scrollbar, padding_bottom);
    }

    /**
     * If the background is blurred and the widget is navigating, this returns at once and leaves
     * the background untouched. Otherwise it chooses which background and border pair to show,
     * sets their color and corner radius, and lays a blurred bitmap over the background when one
     * is available.
     */
    private synchronized void setupBackground(final Context context, RemoteViews v, final int appWidgetId, int bgcolor) {
        if (SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).isBlurredBackground() && SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).isNavigating()) {
            return;
        }

        int backgroundId = de.welnenor.android.calendar.R.id.imageView3;
        int backgroundId_border = de.welnenor.android.calendar.R.id.widget_bg_border;

        //remove any visiblity settings first
        v.setInt(de.welnenor.android.calendar.R.id.header_and_month_calendar_background, "setVisibility", View.GONE);
        v.setInt(de.welnenor.android.calendar.R.id.imageView3, "setVisibility", View.GONE);
        v.setInt(de.welnenor.android.calendar.R.id.header_and_month_calendar_background_border, "setVisibility", View.GONE);
        v.setInt(de.welnenor.android.calendar.R.id.widget_bg_border, "setVisibility", View.GONE);


        // When list items hide the widget background, only the header and month calendar area gets
        // a background, so that pair of views is used instead.
        if (widgetSettings.isListitemBackgroundEnabled() && widgetSettings.isListitemHideWidgetBackground()) {
            backgroundId = de.welnenor.android.calendar.R.id.header_and_month_calendar_background;
            backgroundId_border = de.welnenor.android.calendar.R.id.header_and_month_calendar_background_border;
        }

        v.setInt(backgroundId, "setVisibility", View.VISIBLE);
        if (!Utility.isTransparent(widgetSettings.getWidgetBorderColor())) {
            v.setInt(backgroundId_border, "setVisibility", View.VISIBLE);

        }

        // Clears any bitmap left from an earlier blurred background before a color is applied.
        v.setImageViewBitmap(backgroundId, null);

        v.setInt(de.welnenor.android.calendar.R.id.new_root, "setBackgroundColor", Color.TRANSPARENT);

        // The radius is 0 unless rounded corners are on. A list item border color shrinks the
        // border radius by 1; for example, a radius of 12 gives a border radius of 11.
        int radius = widgetSettings.isRoundCorners() ? widgetSettings.getBackgroundCornersRadius() : 0;
        int border_radius_modifier = widgetSettings.hasListitemBorderColor() ? -1 : 0;

        // With rounded corners and list item backgrounds that replace the widget background, the
        // background follows the list item radius, unless the month calendar is shown.
        if (widgetSettings.isRoundCorners() && widgetSettings.isListitemBackgroundEnabled() && !widgetSettings.isMonthCalendarShow() && widgetSettings.isListitemHideWidgetBackground()) {
            radius = widgetSettings.getListitemBorderRadius();
        }

        // The top-only background is used when the header and timeline share a background and
        // either the timeline is on or the mode is not inline agenda. In that case the border is
        // hidden.
        boolean useTopBackground =
                widgetSettings.headerAndTimelineShareSameBackground() &&
                        (widgetSettings.isTimelineEnabled() || !widgetSettings.isInlineAgendaDisplayMode());


        if (useTopBackground) {
            Utility.setBackgroundColor(v, backgroundId, bgcolor, radius, false, Utility.BackgroundType.Top);
            v.setInt(backgroundId_border, "setVisibility", View.GONE);

        } else {
            Utility.setBackgroundColor(v, backgroundId, bgcolor, radius, false);
            Utility.setBackgroundColor(v, backgroundId_border, widgetSettings.getWidgetBorderColor(), radius + border_radius_modifier, false, true, Utility.BackgroundType.Normal);
        }

        // The blurred bitmap is fetched by the original widget id and replaces imageView3's
        // content. If no bitmap is available, the color background set above stays.
        if (SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).isBlurredBackground()) {
            Bitmap bitmap = BlurredBackground.getInstance().getBackground(context, widgetSettings.getOriginalAppWidgetId());

            if (bitmap != null) {
                Utility.resetBackground(v, de.welnenor.android.calendar.R.id.imageView3);
                v.setInt(de.welnenor.android.calendar.R.id.imageView3, "setVisibility", View.VISIBLE);
                v.setImageViewBitmap(de.welnenor.android.calendar.R.id.imageView3, bitmap);
            }
        }

    }

    /**
     * Both navigation panes are hidden first, so hidden navigation icons leave neither pane
     * visible.
     */
    private void setupNavigationButtons(RemoteViews v) {

        v.setInt(de.welnenor.android.calendar.core.R.id.navigation_button_pane, "setVisibility", View.GONE);
        v.setInt(de.welnenor.android.calendar.core.R.id.navigation_button_pane_simple, "setVisibility", View.GONE);


        if (widgetSettings.isHideNavigationIcons()) {
            return;
        }

        v.setInt(de.welnenor.android.calendar.core.R.id.navigation_button_pane, "setVisibility", View.VISIBLE);
        if (widgetSettings.isSimpleDisplayMode() && !widgetSettings.isMonthCalendarShow()) {
            v.setInt(de.welnenor.android.calendar.core.R.id.navigation_button_pane_simple, "setVisibility", View.VISIBLE);
        }

        String action_previous = CalendarActions.ACTION_PREVIOUS_DAY_CLICKED;
        String action_next = CalendarActions.ACTION_NEXT_DAY_CLICKED;

        // Navigation steps by month when the month calendar is shown, or when no day is selected
        // and the calendar is away from today's month. Otherwise it steps by day. getNextDayIntent
        // applies the same rule.
        if (widgetSettings.isMonthCalendarShow() || (!widgetSettings.isMonthCalendarInTodaysMonth() && !widgetSettings.hasSelectedDay())) {
            action_previous = CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH;
            action_next = CalendarActions.MONTH_CALENDAR_NEXT_MONTH;
        }

        Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        intent.setAction(action_previous);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetSettings.getAppWidgetId());
        // The request code is the current time truncated to int. Each call therefore normally
        // registers a separate PendingIntent instead of updating an older one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.previous_day, pendingIntent);
        v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.previous_day_simple, pendingIntent);
        v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.navigation_previous_day, pendingIntent);

        PendingIntent pendingIntent2 = getNextDayIntent();

        v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.next_day, pendingIntent2);
        v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.next_day_simple, pendingIntent2);
        v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.navigation_next_day, pendingIntent2);


        setupIconColor(v, de.welnenor.android.calendar.core.R.id.previous_day, de.welnenor.android.calendar.core.R.drawable.previous_day, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());
        setupIconColor(v, de.welnenor.android.calendar.core.R.id.next_day, de.welnenor.android.calendar.core.R.drawable.next_day, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());
        setupIconColor(v, de.welnenor.android.calendar.core.R.id.previous_day_simple, de.welnenor.android.calendar.core.R.drawable.previous_day, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());
        setupIconColor(v, de.welnenor.android.calendar.core.R.id.next_day_simple, de.welnenor.android.calendar.core.R.drawable.next_day, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());

        // default white
        setupIconColor(v, de.welnenor.android.calendar.core.R.id.navigation_previous_day_icon, de.welnenor.android.calendar.core.R.drawable.previous_day, Color.WHITE, 255);
        setupIconColor(v, de.welnenor.android.calendar.core.R.id.navigation_next_day_icon, de.welnenor.android.calendar.core.R.drawable.next_day, Color.WHITE, 255);

        {
            // The floating navigation buttons get a fixed dark semi-transparent background
            // regardless of theme; only their icons above are forced to white.
            Utility.setBackground(v, de.welnenor.android.calendar.core.R.id.navigation_previous_day, de.welnenor.android.calendar.core.R.drawable.radr50left, Color.argb(220, 50, 50, 50), 220);
            Utility.setBackground(v, de.welnenor.android.calendar.core.R.id.returnButtonBackground, de.welnenor.android.calendar.core.R.drawable.radr0, Color.argb(220, 50, 50, 50), 220);
            Utility.setBackground(v, de.welnenor.android.calendar.core.R.id.navigation_next_day, de.welnenor.android.calendar.core.R.drawable.radr50right, Color.argb(220, 50, 50, 50), 220);

            // With the invisible navigation button setting, both panes are hidden again after
            // setup. Navigation is then reached through the layer button bound in
            // setupNavigationActivationButton.
            if (widgetSettings.isInvisibleNavigationButton()) {
                v.setInt(de.welnenor.android.calendar.core.R.id.navigation_button_pane, "setVisibility", View.GONE);
                v.setInt(de.welnenor.android.calendar.core.R.id.navigation_button_pane_simple, "setVisibility", View.GONE);
            }
        }
    }

    private PendingIntent getNextDayIntent() {
        return getNextDayIntent(null);
    }

    /**
     * Builds a broadcast to the widget provider carrying the widget id. A null action falls back
     * to next day, or to next month under the same rule as setupNavigationButtons.
     */
    private PendingIntent getNextDayIntent(String action) {
        String action_next = CalendarActions.ACTION_NEXT_DAY_CLICKED;
        if (widgetSettings.isMonthCalendarShow() || (!widgetSettings.isMonthCalendarInTodaysMonth() && !widgetSettings.hasSelectedDay())) {
            action_next = CalendarActions.MONTH_CALENDAR_NEXT_MONTH;
        }
        if (action == null) {
            action = action_next;
        }
        final Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetSettings.getAppWidgetId());

        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void setupHeader(RemoteViews views) {

        int textViewDateId = de.welnenor.android.calendar.R.id.date_left;
        // A small header allows one line of text; otherwise 99 lines, which leaves the text
        // effectively unbounded.
        views.setInt(textViewDateId, "setMaxLines", widgetSettings.isSmallHeader() ? 1 : 99);

        int headerIconId = de.welnenor.android.calendar.R.id.header_icon_left;


        // Both header icons are hidden, and then only the one on the configured side is shown:
        // left when the agenda day aligns left, right otherwise.
        views.setInt(de.welnenor.android.calendar.R.id.header_icon_right, "setVisibility", View.GONE);
        views.setInt(de.welnenor.android.calendar.R.id.header_icon_left, "setVisibility", View.GONE);

        if (!widgetSettings.isAgendaDayAlignToLeft()) {
            headerIconId = de.welnenor.android.calendar.R.id.header_icon_right;
        }

        int agendaDayIconId = widgetSettings.getAgendaDayIconId();

        views.setInt(headerIconId, "setVisibility", View.VISIBLE);

        if (widgetSettings.isInlineAgendaDisplayMode() && widgetSettings.isListitemBackgroundEnabled()) {
            views.setViewPadding(headerIconId, widgetSettings.getTextPaddingLeft(), Utility.dpToPx(context, 7), widgetSettings.getAgendaDayPaddingRight(), widgetSettings.getThreeDP());
        } else {
            views.setViewPadding(headerIconId, widgetSettings.isAgendaDayUseBigDayNumberStyle() ? widgetSettings.getHeaderIconPadding() : widgetSettings.getAgendaDayPaddingLeft(), Utility.dpToPx(context, 7), widgetSettings.getAgendaDayPaddingRight(), widgetSettings.getThreeDP());
        }

        // Inline agenda modes without month calendar or invisible header halve the left inset to
        // twoDP / 2, i.e. one dp.
        int paddingLeft = widgetSettings.getThreeDP();
        if (!widgetSettings.isMonthCalendarShow() && !widgetSettings.isInvisibleHeader() && (widgetSettings.isInlineAgendaDisplayMode() || widgetSettings.isInlineAgendaSingleLineDisplayMode())) {
            paddingLeft = widgetSettings.getTwoDP() / 2;
        }

        int paddingTop = widgetSettings.getThreeDP();

        // With list item backgrounds in agenda mode, the top padding grows to half an item height,
        // but never below threeDP. For example, threeDP 9 and item height 40 give 20.
        if (widgetSettings.isListitemBackgroundEnabled() && widgetSettings.isAgendaDisplayMode() && !widgetSettings.isMonthCalendarShow()) {
            paddingTop = Math.max(widgetSettings.getThreeDP(), widgetSettings.getListitemHeight() / 2);
        }

        if (widgetSettings.isMonthCalendarShow()) {
            views.setViewPadding(de.welnenor.android.calendar.R.id.date_left, paddingLeft, paddingTop + widgetSettings.getFiveDP(), 0, paddingTop + widgetSettings.getThreeDP());
            views.setViewPadding(de.welnenor.android.calendar.R.id.month_calendar_caption, paddingLeft, paddingTop + widgetSettings.getFiveDP(), 0, paddingTop + widgetSettings.getThreeDP());
        } else {
            views.setViewPadding(de.welnenor.android.calendar.R.id.date_left, paddingLeft, paddingTop, 0, paddingTop);
            views.setViewPadding(de.welnenor.android.calendar.R.id.month_calendar_caption, paddingLeft, paddingTop, 0, paddingTop);
        }


        // The icon header shows the first column. In non-inline agenda mode, the day view is
        // pinned to the day info width so it lines up with the list's day column below.
        if (widgetSettings.isHeaderWithIcon() && !widgetSettings.isMonthCalendarShow()) {


            views.setInt(de.welnenor.android.calendar.R.id.first_column_wrapper, "setVisibility", View.VISIBLE);

            if (widgetSettings.isAgendaDisplayMode() && !widgetSettings.isInlineAgendaDisplayMode()) {
                views.setInt(de.welnenor.android.calendar.R.id.day, "setMinWidth", widgetSettings.getDay_info_absolute_width());
                views.setInt(de.welnenor.android.calendar.R.id.day, "setMaxWidth", widgetSettings.getDay_info_absolute_width());
                views.setInt(de.welnenor.android.calendar.R.id.day, "setVisibility", View.VISIBLE);
                views.setViewPadding(de.welnenor.android.calendar.R.id.date_left, 0, paddingTop, 0, paddingTop);


            } else {
                views.setInt(de.welnenor.android.calendar.R.id.day, "setVisibility", View.GONE);
            }
            views.setImageViewResource(headerIconId, agendaDayIconId);
            views.setInt(headerIconId, "setAlpha", widgetSettings.getIconColorAlpha());
            views.setInt(headerIconId, "setColorFilter", widgetSettings.getIconColorSolid());


        } else {

            views.setInt(de.welnenor.android.calendar.R.id.first_column_wrapper, "setVisibility", View.GONE);

        }

        // An invisible header hides the left block. The settings layer then stays as a tap area
        // unless that area is set to hidden.
        if (widgetSettings.isInvisibleHeader()) {
            views.setInt(de.welnenor.android.calendar.R.id.left, "setVisibility", View.GONE);
            views.setInt(de.welnenor.android.calendar.R.id.settings_layer, "setVisibility", (!widgetSettings.isHideInvisibleSettingsArea()) ? View.VISIBLE : View.GONE);

        } else {
            // header text is hidden for the compact or icon header of the simple mode while the month calendar is shown
            boolean moveUp = widgetSettings.isSimpleDisplayMode() && (widgetSettings.isCompactHeader() || widgetSettings.isHeaderWithIcon()) && widgetSettings.isMonthCalendarShow();
            views.setInt(de.welnenor.android.calendar.R.id.left, "setVisibility", moveUp ? View.GONE : View.VISIBLE);
            views.setInt(de.welnenor.android.calendar.R.id.settings_layer, "setVisibility", View.GONE);
        }

    }


    /**
     * A settings layer is needed exactly when the header is invisible, since no header icon is
     * left to open settings.
     */
    public boolean settingsLayerRequired() {
        return widgetSettings.isInvisibleHeader();
    }

    /**
     * The add button floats when it is not hidden and either the header is invisible or the widget
     * is in simple mode without the month calendar.
     */
    public boolean hasFloatingAddEventButton() {
        return !widgetSettings.isHideAddEventButton() && (settingsLayerRequired() || (widgetSettings.isSimpleDisplayMode() && !widgetSettings.isMonthCalendarShow()));
    }


    /**
     * Builds the simple list layout. It follows the same cache, preview, publish and cache-store
     * steps as configureDailyLayout, with simple-mode specifics.
     */
    private RemoteViews configureSimple(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews v;


        RemoteViews remoteViews = widgetSettings.getWidgetRemoteView();

        boolean reloadList = widgetSettings.getEventsChanged() || widgetSettings.hasEventsThatNeedUpdate();

        // Same cache condition as the agenda path: a rebuild happens only when forced, uncached,
        // on a day change, for the notification id, or with scrolling disabled.
        if (!isForceUpdate() && remoteViews != null && !widgetSettings.hasDayChanged() && (appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) && (!widgetSettings.isDisableScrolling())) {
            if (reloadList) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, de.welnenor.android.calendar.R.id.listview);
            }
            return remoteViews;
        }


        v = new RemoteViews(context.getPackageName(), getSimpleLayoutId());
        if (!widgetSettings.isDisableScrolling()) {
            v.setRemoteAdapter(de.welnenor.android.calendar.R.id.listview, getListServiceIntent(context, appWidgetId, SimpleListWidgetService.class));
        }


        setupWrapWidgetContent(v);

        setupBackButton(v);

        if (getPreviewRemoteView() != null) {
            v = getPreviewRemoteView();
            if (((PreviewRemoteView) v).manuallyUpdated()) {
                return v;
            }

        }

        setupWidgetHeaderTitle(v, de.welnenor.android.calendar.R.id.title, false);


        // The title's right padding is 2 px smaller when the calendar color line is visible. The
        // values are raw pixels, not dp.
        if (widgetSettings.isCalendarColorLineVisible()) {
            v.setViewPadding(de.welnenor.android.calendar.core.R.id.title, 19, 8, 19, 0);
        } else {
            v.setViewPadding(de.welnenor.android.calendar.core.R.id.title, 19, 8, 21, 0);
        }

        v.setInt(de.welnenor.android.calendar.core.R.id.imageView, "setVisibility", View.GONE);

        setupNavigationButtons(v);
        setupHeader(v);


        setupIcons(v);


        SettingsManager.LayoutElementSettings settings = widgetSettings.getBasePanel();
        setupBackground(context, v, appWidgetId, settings.backgroundColor());

        if (appWidgetId > Constants.PREVIEW_WIDGET_ID_RANGE) {
            addOpenCalendar(v);
            addOpenCalendarItem(v, appWidgetId);
            addOpenPreferenceEvent(v, appWidgetId);
            addNewCalendarEntryEvent(v);

        }

        setupMonthCalendar(v);

        setupTimeline(v);

        setupRootPadding(v);

        setupDivider(v);

        if (widgetSettings.isMonthCalendarShow()) {
            v.setInt(de.welnenor.android.calendar.R.id.top_toolbar, "setVisibility", View.VISIBLE);
            setupWidgetHeaderTitle(v, de.welnenor.android.calendar.R.id.month_calendar_caption, true);
        } else {
            v.setInt(de.welnenor.android.calendar.R.id.top_toolbar, "setVisibility", View.GONE);
        }

        if (reloadList) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, de.welnenor.android.calendar.R.id.listview);
        }

        appWidgetManager.updateAppWidget(appWidgetId, v);

        widgetSettings.setWidgetRemoteView(v);

        return v;
    }

    /**
     * Formats the header date and splits it on newlines. Three parts become day, bold top line and
     * a smaller, faded upper line. Two parts become two styled lines. Anything else becomes a
     * single line. An invisible header returns early and leaves the view's text as it was.
     */
    protected void setupWidgetHeaderTitle(RemoteViews v, int viewId, boolean isMonthCalendar) {
        if (widgetSettings.isInvisibleHeader()) {
            return;
        }

        Calendar calendarInstance = Calendar.getInstance();

        Date dayToShow = new Date();
        if (widgetSettings.hasSelectedDay()) {
            dayToShow = widgetSettings.getSelectedDay();
        }


        // Without a selected day, a month calendar moved away from today shows the first day of
        // its current month; for example, a displayed March gives March 1.
        if (!widgetSettings.hasSelectedDay() && !widgetSettings.isMonthCalendarInTodaysMonth()) {
            calendarInstance.setTime(widgetSettings.getMonthCalendarsCurrentMonth());
            calendarInstance.set(Calendar.DAY_OF_MONTH, 1);
            dayToShow = calendarInstance.getTime();
        }


        String formattedDate = Utility.getWidgetHeaderDateFormat(context, widgetSettings, isMonthCalendar).format(dayToShow);

        String[] ar = formattedDate.split("\n");
        // Week navigation replaces the formatted date with the parts built by
        // setupWeekNavigationHeader, so the part count below then depends on the header style.
        if (widgetSettings.isNavigatingInWeek()) {
            ar = setupWeekNavigationHeader();
        }

        if (widgetSettings.isHeaderUppercase()) {
            for (int f=0;f<ar.length;f++) {
                ar[f] = ar[f].toUpperCase();
            }
        }

        if (ar.length == 3) {
            // Dots are stripped from the day and upper parts. In the upper part, the space before
            // NAVIGATION_SIGN becomes a newline, which moves the sign onto its own line.
            SpannableString DayString = new SpannableString(ar[0].replaceAll("\\.", "") + "\n");
            SpannableString TopLineString = new SpannableString(ar[1] + "\n");
            SpannableString upperheaderString = new SpannableString(ar[2].replaceAll("\\.", "").replace(" " + Constants.NAVIGATION_SIGN, "\n" + Constants.NAVIGATION_SIGN));

            widgetSettings.getHeaderFirstRow().apply(DayString);
            widgetSettings.getHeaderSecondRow().apply(TopLineString);

            widgetSettings.getHeaderFirstRow().apply(upperheaderString);

            float TopLineFontAlpha = 0.7f;

            // The upper line uses 70% of the first row's color alpha. An alpha of 255 gives 0.7;
            // an alpha of 200 gives 200 × 0.7 / 255 ≈ 0.55.
            float Transparency = Utility.getAlpha(widgetSettings.getHeaderFirstRow().fontColor()) * TopLineFontAlpha / 255.0f;

            widgetSettings.getHeaderFirstRow().applyFontColor(upperheaderString, Utility.applyOpacity(widgetSettings.getHeaderFirstRow().fontColor(), Transparency));


            // The upper line is 90% of the first row size, truncated by the int cast; for example,
            // 15 becomes 13.
            int smallerFontSize = (int) (widgetSettings.getHeaderFirstRow().fontSize() * 0.9f);

            widgetSettings.getHeaderFirstRow().applyFontSize(upperheaderString, smallerFontSize);

            widgetSettings.getHeaderFirstRow().applyTypeFaceIfSet(upperheaderString);

            SpannableString ret = new SpannableString(TextUtils.concat(DayString, TopLineString, upperheaderString));
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            // Bold covers only the top line. With "MO\n" (length 3) and "14\n" (length 3), the
            // span runs from 3 to 6.
            ret.setSpan(boldStyle, DayString.length(), DayString.length() + TopLineString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            v.setTextViewText(viewId, ret);
        } else if (ar.length == 2) {
            String First;
            // Outside agenda mode, the first line is prefixed with an empty line, which pushes the
            // text down by one line. Simple mode styles both lines with the first-row style.
            if (widgetSettings.isAgendaDisplayMode()) {

                First = ar[0];
            } else {
                First = "\n" + ar[0];
            }
            String Second = ar[1];

            SpannableString DayString = new SpannableString(First + "\n");
            SpannableString TopLineString = new SpannableString(Second);
            widgetSettings.getHeaderFirstRow().apply(DayString);
            if (widgetSettings.isSimpleDisplayMode()) {
                widgetSettings.getHeaderFirstRow().apply(TopLineString);
            } else {
                widgetSettings.getHeaderSecondRow().apply(TopLineString);
            }

            SpannableString ret = new SpannableString(TextUtils.concat(DayString, TopLineString));

            v.setTextViewText(viewId, ret);


        } else {

            SpannableString TopLineString = new SpannableString(ar[0]);
            if (isMonthCalendar) {
                widgetSettings.getHeaderMonthCalendar().apply(TopLineString);
            } else {
                widgetSettings.getHeaderFirstRow().apply(TopLineString);
            }
            v.setTextViewText(viewId, TopLineString);
        }

    }


    /**
     * Returns header parts for week navigation. With a full header it returns two parts, week
     * number and relative label. With the month calendar it returns one part, week number plus
     * formatted date. Otherwise it returns one part, the label only.
     */
    private String[] setupWeekNavigationHeader() {
        String TopLineString = Utility.getWidgetHeaderDateFormat(context, widgetSettings, true).format(widgetSettings.getSelectedDay());
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(widgetSettings.getSelectedDay());
        int weekOfYear = myCal.get(Calendar.WEEK_OF_YEAR);


        String dateLabel = "";
        // The label is "this", "next" or "last" week when now, now plus 7 days or now minus 7 days
        // falls in the half-open range [first, last) of the navigated week.
        if (!widgetSettings.isMonthCalendarShow()) {
            long mm2 = new Date().getTime();
            long mm3 = new Date().getTime() + TimeUnit.DAYS.toMillis(7L);
            long mm4 = new Date().getTime() - TimeUnit.DAYS.toMillis(7L);
            if ((widgetSettings.getFirstDayOfWeekNavigation().getTime() <= mm2) && (mm2 < widgetSettings.getLastDayOfWeekNavigation().getTime())) {
                dateLabel = context.getString(de.welnenor.android.calendar.core.R.string.general_this_week);
            } else if (widgetSettings.getFirstDayOfWeekNavigation().getTime() <= mm3 && (mm3 < widgetSettings.getLastDayOfWeekNavigation().getTime())) {
                dateLabel = context.getString(de.welnenor.android.calendar.core.R.string.general_next_week);
            } else if (widgetSettings.getFirstDayOfWeekNavigation().getTime() <= mm4 && (mm4 < widgetSettings.getLastDayOfWeekNavigation().getTime())) {
                dateLabel = context.getString(de.welnenor.android.calendar.core.R.string.general_last_week);
            } else {

                // Further off, the label counts whole weeks. For a past week, the count is from
                // its first day; for example, 17 days ago gives 2. For a future week, it is to its
                // last day; for example, 23 days ahead gives 3.
                boolean pastDate = mm2 > widgetSettings.getFirstDayOfWeekNavigation().getTime();
                long diff = Math.abs(mm2 - ((pastDate) ? widgetSettings.getFirstDayOfWeekNavigation() : widgetSettings.getLastDayOfWeekNavigation()).getTime());
                long diffWeeks = diff / TimeUnit.DAYS.toMillis(7L);
                if (pastDate) {
                    dateLabel = String.format(context.getString(de.welnenor.android.calendar.core.R.string.general_weeks_ago), diffWeeks);
                } else {
                    dateLabel = context.getString(de.welnenor.android.calendar.core.R.string.general_in) + " " + diffWeeks + " " + context.getString(de.welnenor.android.calendar.core.R.string.general_week_plural);
                }
            }

        }

        String[] ret;
        if (!widgetSettings.isSmallHeader() && !widgetSettings.isCompactHeader() && !widgetSettings.isMonthCalendarShow()) {
            ret = new String[]{widgetSettings.getWeekNumber() + " " + weekOfYear, dateLabel + " " + Constants.NAVIGATION_SIGN};

        } else if (widgetSettings.isMonthCalendarShow()) {
            ret = new String[]{widgetSettings.getWeekNumber() + " " + weekOfYear + " | " + TopLineString};

        } else {
            ret = new String[]{dateLabel + " " + Constants.NAVIGATION_SIGN};

        }

        return ret;

    }

    /**
     * All three sync views are hidden first, then at most one is shown: the floating one for an
     * invisible header, the simple-mode one without month calendar, or the header icon otherwise.
     */
    private void setupSyncButton(RemoteViews v) {
        v.setViewVisibility(R.id.sync_icon, View.GONE);
        v.setViewVisibility(R.id.sync_icon2, View.GONE);
        v.setViewVisibility(R.id.sync_fab, View.GONE);

        if (!widgetSettings.isTasksSyncButton()) {
            return;
        }


        int id = R.id.sync_icon;
        if (widgetSettings.isInvisibleHeader()) {
            v.setViewVisibility(R.id.sync_fab, View.VISIBLE);
            id = R.id.sync_fab;

        } else if (widgetSettings.isSimpleDisplayMode() && !widgetSettings.isMonthCalendarShow()) {
            id = R.id.sync_icon2;
            v.setViewVisibility(R.id.sync_icon2, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.sync_icon, View.VISIBLE);
        }

        if (widgetSettings.getAppWidgetId() > Constants.PREVIEW_WIDGET_ID_RANGE) {
            Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetSettings.getAppWidgetId());
            intent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_SYNC_TASKS");
            // The request code is a random value from 0 to 499, so two builds may share a code. In
            // that case FLAG_UPDATE_CURRENT updates the existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (Math.random() * 500), intent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            v.setOnClickPendingIntent(id, pendingIntent);
        }


        // All three sync views get the icon and colors, including hidden ones, so whichever
        // becomes visible is already styled.
        setupIconColor(v, R.id.sync_icon, de.welnenor.android.calendar.core.R.drawable.ic_sync_black_24dp, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());

        setupIconColor(v, R.id.sync_icon2, de.welnenor.android.calendar.core.R.drawable.ic_sync_black_24dp, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());
        setupIconColor(v, R.id.sync_fab, de.welnenor.android.calendar.core.R.drawable.ic_sync_black_24dp, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());
    }

    /**
     * Both add-event views and both settings views are hidden. The floating add view and settings2
     * are then shown with a transparent filter and zero alpha, so they occupy their slots
     * invisibly. setupAddEventButton and setupSettingsButton then reveal and color the real
     * buttons.
     */
    private void setupIcons(RemoteViews v) {

        int[] fab_or_not = new int[]{R.id.add_event_fab, R.id.add_event_icon};
        int[] fab_or_not_settings = new int[]{R.id.settings_icon, R.id.settings2};

        setupSyncButton(v);

        for (int id : fab_or_not) {
            v.setInt(id, "setVisibility", View.GONE);
        }
        v.setInt(R.id.add_event_fab, "setVisibility", View.VISIBLE);
        setupIconColor(v, R.id.add_event_fab, de.welnenor.android.calendar.core.R.drawable.ic_add_event, Color.TRANSPARENT, 0);


        for (int id : fab_or_not_settings) {
            v.setInt(id, "setVisibility", View.GONE);
        }
        v.setInt(R.id.settings2, "setVisibility", View.VISIBLE);
        setupIconColor(v, R.id.settings2, de.welnenor.android.calendar.core.R.drawable.ic_settings, Color.TRANSPARENT, 0);

        setupAddEventButton(v);
        setupSettingsButton(v);
    }


    private void setupAddEventButton(RemoteViews v) {
        if (widgetSettings.isHideAddEventButton()) {
            return;
        }


        // In simple mode without month calendar, and not for the notification widget id, a free
        // version returns before the button is shown. The invisible placeholder from setupIcons
        // then stays.
        if (widgetSettings.isSimpleDisplayMode() && !widgetSettings.isMonthCalendarShow() && (widgetSettings.getAppWidgetId() != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)) {
            if (Utility.isFreeVersion(context, widgetSettings.getAppWidgetId())) {
                return;
            }
        }

        int id = hasFloatingAddEventButton() ? R.id.add_event_fab : R.id.add_event_icon;
        // A floating button on the notification widget gets the notification right padding, so it
        // keeps clear of the right edge.
        if (hasFloatingAddEventButton() && widgetSettings.isNotificationWidget()) {
            v.setViewPadding(R.id.add_event_fab_wrapper, 0, 0, widgetSettings.getNotification_widget_padding_right(), 0);
        }

        v.setInt(id, "setVisibility", View.VISIBLE);
        setupIconColor(v, id, de.welnenor.android.calendar.core.R.drawable.ic_add_event);
    }

    /*
      setup color and alpha for button
     */
    private void setupIconColor(RemoteViews v, int id, int icon, int color, int alpha) {
        v.setImageViewResource(id, icon);
        v.setInt(id, "setColorFilter", color);
        v.setInt(id, "setAlpha", alpha);
    }

    private void setupIconColor(RemoteViews v, int id, int icon) {
        setupIconColor(v, id, icon, widgetSettings.getIconColorSolid(), widgetSettings.getIconColorAlpha());
    }


    private void setupSettingsButton(RemoteViews v) {
        // The settings layer is visible when the header is invisible or the preference icon is
        // hidden, unless the invisible settings area is itself turned off.
        if (settingsLayerRequired() || widgetSettings.isHidePreferenceIcon()) {
            v.setInt(de.welnenor.android.calendar.R.id.settings_layer, "setVisibility", (widgetSettings.isHideInvisibleSettingsArea()) ? View.GONE : View.VISIBLE);
        } else {
            v.setInt(de.welnenor.android.calendar.R.id.settings_layer, "setVisibility", View.GONE);
        }


        // A hidden preference icon shows a substitute view in its place and returns before any
        // settings icon is made visible.
        if (widgetSettings.isHidePreferenceIcon()) {
            v.setViewVisibility(R.id.preference_icon_substitute, View.VISIBLE);
            return; //hides the button
        }

        v.setViewVisibility(R.id.preference_icon_substitute, View.GONE);


        int id = (widgetSettings.isSimpleDisplayMode() && !widgetSettings.isMonthCalendarShow()) ? R.id.settings2 : R.id.settings_icon;
        v.setInt(id, "setVisibility", View.VISIBLE);
        v.setImageViewResource(id, de.welnenor.android.calendar.core.R.drawable.ic_settings);


        v.setInt(id, "setAlpha", widgetSettings.getIconColorAlpha());
        v.setInt(id, "setColorFilter", widgetSettings.getIconColorSolid());
    }


    /*
    header clicks open the system calendar at the current time, or return the month calendar to today's month
     */
    private void addOpenCalendar(RemoteViews v) {
        // In today's month with no selected day, header taps open the calendar provider's time
        // view at the current moment, using seconds as request code. Otherwise they broadcast a
        // return to today's month, which the return button also triggers.
        if (widgetSettings.isMonthCalendarInTodaysMonth() && !widgetSettings.hasSelectedDay()) {
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
            final Intent calendarIntent = new Intent(
                    Intent.ACTION_VIEW)
                    .setData(builder.build());
            long x = System.currentTimeMillis() / 1000;

            final PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) x, calendarIntent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));

            v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.imageView, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.title, pendingIntent);

            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.date_left, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.month_calendar_caption, pendingIntent);

            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.header_icon_left, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.header_icon_right, pendingIntent);
        } else {

            final Intent calendarIntent = new Intent(
                    context, AppConfigurationProvider.get().getWidgetProviderClass());
            calendarIntent.setAction(CalendarActions.MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH);
            calendarIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetSettings.getAppWidgetId());

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), calendarIntent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));


            v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.imageView, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.title, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.date_left, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.month_calendar_caption, pendingIntent);

            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.header_icon_left, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.R.id.header_icon_right, pendingIntent);
            v.setOnClickPendingIntent(de.welnenor.android.calendar.core.R.id.returnButtonBackground, pendingIntent);
        }
    }

    private void addOpenPreferenceEvent(RemoteViews v, int appWidgetId) {
        // The data URI carries the widget id. Intents for different widgets therefore differ, and
        // request codes 0 and 1 do not make them overwrite each other.
        final Intent startActivity = new Intent(context, SettingsActivity.class);
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivity, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.settings_icon, pendingIntent);

        // The second PendingIntent, request code 1, is also the one bound to the settings layer
        // below.
        pendingIntent = PendingIntent.getActivity(context, 1, startActivity, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.settings2, pendingIntent);

        if (widgetSettings.isInvisibleHeader() ||
                widgetSettings.getShowWeeks().contains(CalendarSettingsGeneral.PresentationMode.DAYS.toString())
        ) {


            // With an invisible header, the settings layer opens preferences unless the preference
            // icon is hidden. In days presentation mode, both the navigation and settings layers
            // are hidden first. The activation button setup below may show the navigation layer
            // again.
            if (widgetSettings.isInvisibleHeader()) {
                v.setViewVisibility(R.id.settings_layer, widgetSettings.isHidePreferenceIcon() ? View.GONE : View.VISIBLE);
                if (!widgetSettings.isHidePreferenceIcon()) {
                    v.setOnClickPendingIntent(R.id.settings_layer, pendingIntent);
                }
            } else {
                v.setViewVisibility(R.id.navigation_layer_button, View.GONE);
                v.setViewVisibility(R.id.settings_layer, View.GONE);
            }

            setupNavigationActivationButton(v);

        } else {


            setupNavigationActivationButton(v);
        }
    }

    /**
     * The invisible navigation layer is shown only while not already navigating. Tapping it
     * broadcasts the enable-navigation action through getNextDayIntent's override.
     */
    private void setupNavigationActivationButton(RemoteViews v) {
        v.setViewVisibility(R.id.navigation_layer_button, (widgetSettings.isInvisibleNavigationButton() && !widgetSettings.isNavigating()) ? View.VISIBLE : View.GONE);

        if (widgetSettings.isInvisibleNavigationButton()) {
            v.setOnClickPendingIntent(R.id.navigation_layer_button, getNextDayIntent(CalendarActions.ACTION_ENABLE_NAVIGATION_CLICKED));
        }
    }


    private void addNewCalendarEntryEvent(RemoteViews views) {

        WidgetInstanceSettings settings = getWidgetSettings();

        boolean alwaysCreateEvent = settings.isAlwaysCreateEvent();
        boolean tasksEnabled = settings.isTasksEnabled();

        // When events must always be created, or tasks are off, the add buttons go straight to
        // adding an event on the selected day or today. Otherwise they open the popup that offers
        // event or task.
        if (alwaysCreateEvent || !tasksEnabled) {
            Date date = new Date();
            if (widgetSettings.hasSelectedDay()) {
                date = widgetSettings.getMonthCalendarSelectedDay();
            }

            views.setOnClickPendingIntent(R.id.add_event_icon, Utility.getPendingIntentForAdEventAction(context, date));
            views.setOnClickPendingIntent(R.id.add_event_fab, Utility.getPendingIntentForAdEventAction(context, date));
        } else {
            final Intent calendarIntent = new Intent(context, CalendarActionsPopup.class);
            calendarIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, settings.getAppWidgetId());
            calendarIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_EVENT_OR_TASK);
            calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Overwrites the popup type extra set above, so the popup opens directly on adding a
            // task.
            if (settings.isAlwaysCreateTask()) {
                calendarIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_TASK);
            }

            views.setOnClickPendingIntent(R.id.add_event_icon, PendingIntent.getActivity(context, (int) System.currentTimeMillis(), calendarIntent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
            views.setOnClickPendingIntent(R.id.add_event_fab, PendingIntent.getActivity(context, (int) System.currentTimeMillis(), calendarIntent, Utility.enhanceFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
    }


    private void addOpenCalendarItem(RemoteViews v, int appWidgetId) {
        final Intent calendarIntent = new Intent(context, AppConfigurationProvider.get().getWidgetProviderClass());
        calendarIntent.setAction("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED");
        calendarIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // The template is mutable so that the fill-in intents of individual list rows can add
        // their extras. The widget id as request code keeps each widget's template separate.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        v.setPendingIntentTemplate(de.welnenor.android.calendar.R.id.listview, pendingIntent);

    }

    /**
     * Adds the progress bar defaults, built from Constants, to the given list; the font size field
     * holds the bar height in dp.
     */
    private void setProgressBarSettings(List<SettingsManager.LayoutElementSettings> settings) {
        SettingsManager.LayoutElementSettings progressbar = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
        progressbar.setFontColor(Constants.SIMPLE_LAYOUT_PROGRESS_COLOR);
        progressbar.setBackgroundColor(Constants.SIMPLE_LAYOUT_PROGRESS_BACKGROUND_COLOR);
        progressbar.setFontSize(Constants.PROGRESSBAR_HEIGHT_IN_DP);
        settings.add(progressbar);
    }

    /**
     * Builds the default element styles stored for the notification layout. Completed variants of
     * title and details come from BuilderDefault with isCompleted(true) and use a light gray, the
     * title one also struck through.
     */
    private List<SettingsManager.LayoutElementSettings> defaultWidgetAsNotification() {
        // default element settings of the notification layout
        List<SettingsManager.LayoutElementSettings> settings = new ArrayList<>();


        setProgressBarSettings(settings);
        int calendarColor = Color.rgb(91, 169, 255);
        int blackColor = Color.rgb(0, 0, 0);

        SettingsManager.LayoutElementSettings title = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
        title.setFontColor((blackColor));
        title.setFontSize(13);
        title.setTypeface("sans-serif-medium");
        title.setBold(false);


        settings.add(title);

        SettingsManager.LayoutElementSettings title_completed = SettingsManager.createEmptySettings(new BuilderDefault(widgetSettings).property(GeneralLayoutElements.Title).isCompleted(true).build());

        title_completed.setStrikeThrough(true);
        title_completed.setFontColor(Color.rgb(185, 185, 185));

        settings.add(title_completed);


        SettingsManager.LayoutElementSettings details = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
        details.setFontColor(Color.rgb(130, 130, 130));
        details.setFontSize(8);
        details.setBold(true);
        settings.add(details);

        SettingsManager.LayoutElementSettings base_panel = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
        // From Android Q on, the base panel is transparent; older versions get opaque white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            base_panel.setBackgroundColor(Color.TRANSPARENT);
        } else {
            base_panel.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }

        settings.add(base_panel);

        SettingsManager.LayoutElementSettings week_information = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
        week_information.setFontColor(Color.TRANSPARENT);
        week_information.setFontSize(4);

        settings.add(week_information);

        SettingsManager.LayoutElementSettings appointment_details = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
        appointment_details.setFontSize(12);
        appointment_details.setTypeface("sans-serif-medium");
        appointment_details.setFontColor(Color.rgb(130, 130, 130));
        settings.add(appointment_details);

        SettingsManager.LayoutElementSettings detail = SettingsManager.createEmptySettings(new BuilderDefault(widgetSettings).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        detail.setFontSize(12);
        detail.setFontColor(Color.rgb(185, 185, 185));
        settings.add(detail);

        SettingsManager.LayoutElementSettings badge_today = SettingsManager.createEmptySettings(new BuilderDefault(widgetSettings).property(GeneralLayoutElements.BadgeToday).build());
        badge_today.setFontColor(Color.WHITE);
        badge_today.setBackgroundColor(Constants.SIMPLE_LAYOUT_BADGE_SOON);
        settings.add(badge_today);

        SettingsManager.LayoutElementSettings badge_now = SettingsManager.createEmptySettings(new BuilderDefault(widgetSettings).property(GeneralLayoutElements.BadgeNow).build());
        badge_now.setFontColor(Color.WHITE);
        badge_now.setBackgroundColor(calendarColor);
        settings.add(badge_now);

        SettingsManager.LayoutElementSettings TodayDatePaperOfIcon = SettingsManager.createEmptySettings(UIElements.TodayDatePaperOfIcon);
        TodayDatePaperOfIcon.setFontColor(Color.TRANSPARENT);
        TodayDatePaperOfIcon.setBackgroundColor(Color.TRANSPARENT);
        settings.add(TodayDatePaperOfIcon);

        SettingsManager.LayoutElementSettings TodayDateIcon = SettingsManager.createEmptySettings(UIElements.TodayDateIcon);
        TodayDateIcon.setFontColor(Color.rgb(120, 120, 120));
        settings.add(TodayDateIcon);

        SettingsManager.LayoutElementSettings TodayDateDateInIcon = SettingsManager.createEmptySettings(UIElements.TodayDateDateInIcon);
        TodayDateDateInIcon.setFontColor(blackColor);
        TodayDateDateInIcon.setFontSize(48);
        settings.add(TodayDateDateInIcon);

        SettingsManager.LayoutElementSettings TodayDatePanel = SettingsManager.createEmptySettings(UIElements.TodayDatePanel);
        TodayDatePanel.setBackgroundColor(Color.argb(55, 255, 255, 255));

        settings.add(TodayDatePanel);

        SettingsManager.LayoutElementSettings TodayDateWeekday = SettingsManager.createEmptySettings(UIElements.TodayDateWeekday);
        TodayDateWeekday.setFontSize(11);
        TodayDateWeekday.setFontColor(Color.WHITE);
        TodayDateWeekday.setBackgroundColor(blackColor);
        settings.add(TodayDateWeekday);

        SettingsManager.LayoutElementSettings TodayDateMonthOfYear = SettingsManager.createEmptySettings(UIElements.TodayDateMonthOfYear);
        TodayDateMonthOfYear.setFontColor(blackColor);
        TodayDateMonthOfYear.setFontSize(11);
        TodayDateMonthOfYear.setBackgroundColor(Color.rgb(200, 200, 200));
        settings.add(TodayDateMonthOfYear);

        SettingsManager.LayoutElementSettings MonthCalendarDay = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
        MonthCalendarDay.setFontColor(blackColor);
        MonthCalendarDay.setFontSize(12);
        MonthCalendarDay.setBackgroundColor(Color.TRANSPARENT);
        settings.add(MonthCalendarDay);

        SettingsManager.LayoutElementSettings MonthCalendarDayToday = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        MonthCalendarDayToday.setFontColor(blackColor);
        MonthCalendarDayToday.setFontSize(12);
        MonthCalendarDayToday.setUnderlined(true);
        MonthCalendarDayToday.setBackgroundColor(Color.argb(200, 220, 220, 220));
        settings.add(MonthCalendarDayToday);

        SettingsManager.LayoutElementSettings MonthCalendarDayofother_month = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        MonthCalendarDayofother_month.setFontColor(Color.argb(200, 180, 180, 180));
        MonthCalendarDayofother_month.setFontSize(12);
        MonthCalendarDayofother_month.setBackgroundColor(Color.TRANSPARENT);
        settings.add(MonthCalendarDayofother_month);

        SettingsManager.LayoutElementSettings MONTH_CALENDAR_WEEK_NUMBERS = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        MONTH_CALENDAR_WEEK_NUMBERS.setFontColor(Color.rgb(180, 180, 180));
        MONTH_CALENDAR_WEEK_NUMBERS.setFontSize(9);
        MONTH_CALENDAR_WEEK_NUMBERS.setBackgroundColor(Color.TRANSPARENT);
        settings.add(MONTH_CALENDAR_WEEK_NUMBERS);

        SettingsManager.LayoutElementSettings month_calendar_weekday_caption = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        month_calendar_weekday_caption.setFontColor(Color.rgb(180, 180, 180));
        month_calendar_weekday_caption.setFontSize(12);
        month_calendar_weekday_caption.setBackgroundColor(Color.TRANSPARENT);
        settings.add(month_calendar_weekday_caption);

        return settings;
    }

    /*
    mark back button as visible or gone depending on navigation status
     */
    private void setupBackButton(RemoteViews v) {
        // The navigation panel shows only while navigating and while navigation icons are not
        // hidden.
        if (widgetSettings.isNavigating() && !widgetSettings.isHideNavigationIcons()) {
            v.setViewVisibility(de.welnenor.android.calendar.core.R.id.navigation_panel, View.VISIBLE);
        } else {
            v.setViewVisibility(de.welnenor.android.calendar.core.R.id.navigation_panel, View.GONE);
        }

    }


    /*
    accessor for preview remote view
     */
    public PreviewRemoteView getPreviewRemoteView() {
        return previewRemoteView;
    }


    @Override
    public void setPreviewRemoteView(PreviewRemoteView previewRemoteView) {
        this.previewRemoteView = previewRemoteView;

    }


    /**
     * Writes the default theme template and general settings under profile 0. It then creates the
     * "notification_default" layout under this layout's id and stores the element defaults
     * followed by the simple settings, all on the given database.
     */
    @Override
    public void deploy(Context context, SQLiteDatabase database) throws Exception {
        new DefaultWhiteTheme().deployAsTemplate(database);
        int profile_id = 0;

        // Values are stored as strings and parsed by their readers elsewhere; "-1" and "1.0" are
        // passed through as is.
        SettingsManager.getInstance().saveAsGeneralTemplate(database, profile_id, new SettingsManager.SimpleSetting(Settings.MaxNumberOfEvents, "90"));
        SettingsManager.getInstance().saveAsGeneralTemplate(database, profile_id, new SettingsManager.SimpleSetting(Settings.RelevantTimeFrameInDays, "30"));
        SettingsManager.getInstance().saveAsGeneralTemplate(database, profile_id, new SettingsManager.SimpleSetting(Settings.Scaling, "1.0"));
        SettingsManager.getInstance().saveAsGeneralTemplate(database, profile_id, new SettingsManager.SimpleSetting(Settings.ShowNotifications, "-1"));
        SettingsManager.getInstance().saveAsGeneralTemplate(database, profile_id, new SettingsManager.SimpleSetting(Settings.PersistentNotification, Boolean.FALSE.toString()));
        SettingsManager.getInstance().saveAsGeneralTemplate(database, profile_id, new SettingsManager.SimpleSetting(Settings.HideAddEventIcon, Boolean.FALSE.toString()));
        SettingsManager.getInstance().saveAsGeneralTemplate(database, profile_id, new SettingsManager.SimpleSetting(Settings.NavigationEnableWeekNavigation, Boolean.TRUE.toString()));

        {
            List<SettingsManager.LayoutElementSettings> settings = defaultWidgetAsNotification();

            int layout_id = QueryManager.createLayout(database, "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.SIMPLEWIDGET", "notification_default");

            for (SettingsManager.LayoutElementSettings setting : settings) {
                SettingsManager.getInstance().saveAsTemplate(database, layout_id, setting);
            }

            // These simple settings are saved after the element list for the same layout id, in
            // the same loop style, one template row each.
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.ShowWeeks, "days_inline_single_line_right_aligned"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.AgendaDaysUppercase, "true"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.RoundCorners, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.RoundBadges, "true"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.BadgesBorderRadius, "2"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.AgendaDayTodayDateColor, String.valueOf(Color.BLACK)));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.ShowCalendarColor, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.UseBadgesColorFromCalendar, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.HideAllDayText, "true"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.HeaderType, "none"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.AgendaDayAlignLeft, "true"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.argb(170, 170, 170, 170))));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.ProgressBarEnable, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.ProgressBarUseCalendarColor, "false"));
            SettingsManager.getInstance().saveAsTemplate(database, layout_id, new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, String.valueOf(Color.TRANSPARENT)));
        }
    }

    /**
     * Returns the settings loaded by the last configure or setWidgetSettings call;
     * addNewCalendarEntryEvent reads them through this accessor.
     */
    public WidgetInstanceSettings getWidgetSettings() {
        return widgetSettings;
    }

    /**
     * Lets a caller set the settings when it uses helpers without configure; configure overwrites
     * them.
     */
    public void setWidgetSettings(WidgetInstanceSettings widgetSettings) {
        this.widgetSettings = widgetSettings;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


}
