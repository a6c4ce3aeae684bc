/*
 * Builds the RemoteViews for one app widget instance in either a simple list form or an agenda
 * form, and seeds the database with the default templates for this layout. configure stores the
 * context, loads the instance's WidgetInstanceSettings through SettingsManager, then branches on
 * isAgendaDisplayMode to configureDailyLayout or configureSimple. Both builders reuse the
 * RemoteViews cached in the settings unless a rebuild is needed. Otherwise they inflate a layout,
 * attach a list adapter service, run the setup helpers for header, icons, background, navigation,
 * click intents, month calendar, timeline and padding, push the result to AppWidgetManager and
 * cache it. The helpers read the widgetSettings and context fields, so both must be set before any
 * of them runs.
 */
package de.welnenor.android.calendar.layout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.activities.SettingsActivity;
import de.welnenor.android.calendar.calendar.CalendarActions;
import de.welnenor.android.calendar.database.QueryManager;
import de.welnenor.android.calendar.layout.builder.BuilderDefault;
import de.welnenor.android.calendar.layout.factory.AgendaInlineListWidgetService;
import de.welnenor.android.calendar.layout.factory.AgendaListWidgetService;
import de.welnenor.android.calendar.layout.factory.SimpleListWidgetService;
import de.welnenor.android.calendar.preview.PreviewRemoteView;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.Padding;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.SettingsManager.LayoutElementSettings;
import de.welnenor.android.calendar.settings.SettingsManager.SimpleSetting;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutElements;
import de.welnenor.android.calendar.settings.identifier.SimpleLayoutSettings;
import de.welnenor.android.calendar.settings.identifier.UIElements;
import de.welnenor.android.calendar.themes.DefaultWhiteTheme;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;
import de.welnenor.android.calendar.utility.WidgetImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static de.welnenor.android.calendar.settings.SettingsManager.createEmptySettings;

public class SimpleLayout implements Layout {
    /**
     * Prefix joined to the action and extra names below, so all the broadcast actions and intent
     * extras built from it share one namespace string.
     */
    private static final String PACKAGE = "de.welnenor.android.calendar.Layout.SimpleLayout." + "SimpleLayout";
    public static final String START_TIME_IN_MILLIS = PACKAGE + ".EXTRA_START_IN_MILLIS";
    public static final String EXTRA_CONTACT_LOOKUP_URI = PACKAGE + ".CONTACT_LOOKUP_URI";
    public static final String LAYOUT_ID = PACKAGE + ".SIMPLEWIDGET";
    /**
     * Returned by getLayoutStyleIDs; entry 0 is the default styleId, and entry 5 is the style that
     * deploy creates the widget-as-notification layout under.
     */
    public static final String[] STYLE_IDS = {"simple", "green_apple", "light_apple", "black", "transparent", "notification_default", "notification_black"};
    /**
     * Fill and track colors that setProgressBarSettings stores in the font color and background
     * color slots of the progress bar element.
     */
    public static final int PROGRESS_COLOR = Color.rgb(0x85, 0xb3, 0x78);
    public static final int PROGRESS_BACKGROUND_COLOR = Color.rgb(228, 228, 228);
    /**
     * Background color given to the BadgeToday element in the notification defaults.
     */
    public static final int BADGE_SOON = Color.rgb(185, 185, 185);
    public static final String ACTION_SYNC_TASKS = PACKAGE + ".ACTION_SYNC_TASKS";
    public static final String EXTRA_IS_EMPTY_DAY_PLACEHOLDER = PACKAGE + ".EXTRA_IS_EMPTY_DAY_PLACEHOLDER";
    /**
     * Identifier for {@link de.welnenor.android.calendar.CalendarWidgetProvider} receiver on site of widget.
     */
    public static final String ACTION_ENTRY_CLICKED = PACKAGE + ".ACTION_ENTRY_CLICKED";
    public static final String ACTION_ADD_EVENT_CLICKED = PACKAGE + ".ACTION_ADD_EVENT_CLICKED";
    public static final String EXTRA_IS_PROMOTION_EVENT = PACKAGE + ".IS_PROMOTION_EVENT";
    public static final String EXTRA_IS_TASK_EVENT = PACKAGE + ".IS_TASK_EVENT";
    public static final String EXTRA_SHOW_CHANGELOG = PACKAGE + ".EXTRA_SHOW_CHANGELOG";
    public static final String EXTRA_CALENDAR_ID = PACKAGE + ".EXTRA_CALENDAR_ID";
    public static final String EXTRA_CALENDAR_EVENT_START_MILLIS = PACKAGE + ".EXTRA_CALENDAR_EVENT_START";
    public static final String EXTRA_CALENDAR_EVENT_END_MILLIS = PACKAGE + ".EXTRA_CALENDAR_EVENT_END";
    public static final String EXTRA_TASK_EVENT_ID = PACKAGE + ".TASK_EVENT_ID";
    public static final String ACTION_ADD_EVENT_CLICKED_WIDGET_ID = PACKAGE + ".ACTION_ADD_EVENT_CLICKED_WIDGET_ID";
    /**
     * Set by configure through setWidgetSettings; nearly every setup helper reads it, so it must
     * be non-null before any of them runs.
     */
    private WidgetInstanceSettings widgetSettings;
    /**
     * When true, both configure paths skip the cached RemoteViews and rebuild the whole layout.
     */
    private boolean forceUpdate = false;
    /**
     * Layout inflated by configureDailyLayout for agenda mode when inline agenda is off;
     * setDailyLayoutId replaces it.
     */
    private int agendaLayoutIs = R.layout.widget_simple_daily;
    /**
     * Layout inflated by configureDailyLayout when inline agenda mode is on;
     * setInlineDailyLayoutId replaces it.
     */
    private int inlineAgendaLayoutId = R.layout.widget_simple_daily;
    /**
     * Layout inflated by configureSimple; setSimpleLayoutId replaces it.
     */
    private int simpleLayoutId = R.layout.widget_simple;
    /**
     * Set by configure or setContext; used to build intents, read resources and strings, and
     * passed to the month calendar and timeline helpers.
     */
    private Context context;
    /**
     * When set, the builders drop the freshly inflated views and keep configuring this preview
     * object instead.
     */
    private PreviewRemoteView previewRemoteView;
    /**
     * Starts as the first entry of STYLE_IDS unless a constructor or setStyleId supplies another
     * value.
     */
    String styleId = STYLE_IDS[0];

    public SimpleLayout() {
    }

    /**
     * Stores the given style id as is; it is not checked against STYLE_IDS.
     */
    public SimpleLayout(final String styleId) {
        this.styleId = styleId;
    }

    /**
     * Both add_event_icon and add_event_fab get the same PendingIntent, so whichever of the two
     * setupAddEventButton makes visible sends ACTION_ADD_EVENT_CLICKED with this widget's id to
     * CalendarWidgetProvider.
     */
    private void addNewCalendarEntryEvent(final RemoteViews views) {
        final Intent fillInIntent = new Intent(context, CalendarWidgetProvider.class);

        fillInIntent.setAction(SimpleLayout.ACTION_ADD_EVENT_CLICKED);
        fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetSettings().getAppWidgetId());
        // The request code is the clock in milliseconds cast to int, so successive builds usually
        // get their own PendingIntent record; when codes and intents match, FLAG_UPDATE_CURRENT
        // refreshes the extras instead.
        final PendingIntent fillInPendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), fillInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.add_event_icon, fillInPendingIntent);
        views.setOnClickPendingIntent(R.id.add_event_fab, fillInPendingIntent);
    }

    private void addOpenCalendar(final RemoteViews views) {
        // Header taps open the device calendar only while the month calendar shows today's month
        // and no day is selected; in every other state the same views broadcast a return to
        // today's month.
        if (getWidgetSettings().isMonthCalendarInTodaysMonth() && !getWidgetSettings().hasSelectedDay()) {
            //normal opening of devices calendar app
            final Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            // Appends the current time in milliseconds as a path segment after "time", so the
            // calendar app opens at the present moment.
            ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
            final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(builder.build());

            // An activity PendingIntent whose request code is the clock in seconds, unlike the
            // millisecond codes used by the broadcasts.
            final PendingIntent openCalendarPendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.imageView, openCalendarPendingIntent);
            views.setOnClickPendingIntent(R.id.title, openCalendarPendingIntent);
            views.setOnClickPendingIntent(R.id.date_left, openCalendarPendingIntent);
            views.setOnClickPendingIntent(R.id.month_calendar_caption, openCalendarPendingIntent);
            views.setOnClickPendingIntent(R.id.header_icon_left, openCalendarPendingIntent);
            views.setOnClickPendingIntent(R.id.header_icon_right, openCalendarPendingIntent);
        } else {
            //return to todays month
            final Intent fillInIntent = new Intent(context, CalendarWidgetProvider.class);

            // Sends MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH with the widget id to
            // CalendarWidgetProvider, which receives it through this broadcast.
            fillInIntent.setAction(CalendarActions.MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH);
            fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetSettings().getAppWidgetId());
            final PendingIntent fillInPendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), fillInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.imageView, fillInPendingIntent);
            views.setOnClickPendingIntent(R.id.title, fillInPendingIntent);
            views.setOnClickPendingIntent(R.id.date_left, fillInPendingIntent);
            views.setOnClickPendingIntent(R.id.month_calendar_caption, fillInPendingIntent);
            views.setOnClickPendingIntent(R.id.header_icon_left, fillInPendingIntent);
            views.setOnClickPendingIntent(R.id.header_icon_right, fillInPendingIntent);
            // The return button is bound only in this branch, where the widget is away from
            // today's month or has a day selected.
            views.setOnClickPendingIntent(R.id.returnButtonBackground, fillInPendingIntent);
        }
    }

    /**
     * Sets a template PendingIntent on the listview; list rows supply fill-in intents that are
     * merged into this template, so a row tap arrives at CalendarWidgetProvider as
     * ACTION_ENTRY_CLICKED with the widget id.
     */
    private void addOpenCalendarItem(final RemoteViews views, final int appWidgetId) {

        final Intent fillInIntent = new Intent(context, CalendarWidgetProvider.class);
        fillInIntent.setAction(ACTION_ENTRY_CLICKED);
        fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        final PendingIntent fillInPendingIntent = PendingIntent.getBroadcast(context, 0, fillInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.listview, fillInPendingIntent);
    }

    /**
     * Opens SettingsActivity for this widget, with NEW_TASK so it can start from the widget host
     * and CLEAR_TOP so it replaces an instance already on top.
     */
    private void addOpenPreferenceEvent(final RemoteViews views, final int appWidgetId) {
        final Intent intent = new Intent(this.context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        final Uri data = Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId));
        intent.setData(data);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.settings_icon, pendingIntent);

        // Request code 1 yields a second PendingIntent, distinct from the code 0 one on
        // settings_icon, for settings2 and possibly settings_layer.
        final PendingIntent otherPendingIntent = PendingIntent.getActivity(this.context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.settings2, otherPendingIntent);

        // The settings_layer tap area opens settings only when the header is invisible or
        // showWeeks contains the DAYS presentation mode name.
        if (widgetSettings.invisibleHeader || widgetSettings.showWeeks.contains(CalendarSettingsGeneral.PresentationMode.DAYS.toString())) {
            views.setOnClickPendingIntent(R.id.settings_layer, otherPendingIntent);
        }
    }

    /**
     * Constructs a simple widget layout
     */
    private RemoteViews configureSimple(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // Starts from the RemoteViews cached in the settings by an earlier build.
        RemoteViews views;
        views = getWidgetSettings().getWidgetRemoteView();
        // True when events changed or some events need an update; the list then re-queries its
        // adapter even when the cached layout is reused.
        boolean widgetUpdateRequired = getWidgetSettings().getEventsChanged() || getWidgetSettings().hasEventsThatNeedUpdate();
        // The cache is reused only when every condition holds: no forced update, a cached layout
        // exists, the day has not changed, this is not the notification widget id, and scrolling
        // is enabled. Failing any one, for example a day change, rebuilds everything.
        if (!isForceUpdate() && views != null && !getWidgetSettings().hasDayChanged()
                && appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION
                && !getWidgetSettings().disableScrolling) {
            if (widgetUpdateRequired) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
            }
            return views;
        }
        // Fresh views from the simple layout id, which setSimpleLayoutId may have replaced.
        views = new RemoteViews(context.getPackageName(), getSimpleLayoutId());


        // With scrolling disabled no adapter is attached; setupWrapWidgetContent then shows
        // dont_wrap_content.
        if (!getWidgetSettings().disableScrolling) {
            views.setRemoteAdapter(R.id.listview, getListServiceIntent(context, appWidgetId, SimpleListWidgetService.class));
        }

        // Runs before the preview swap below, so these two calls only affect the inflated views,
        // which the swap then discards.
        setupWrapWidgetContent(views);

        setupBackButton(views);

        // The preview object replaces the inflated views, including their adapter. If
        // manuallyUpdated(this) reports true, the build stops here, and updateAppWidget and
        // caching are skipped.
        if (getPreviewRemoteView() != null) {
            views = getPreviewRemoteView();
            if (getPreviewRemoteView().manuallyUpdated(this)) {
                return views;
            }
        }

        // Writes the non-month header format into the title view; this does nothing when the
        // header is invisible.
        setupWidgetHeaderTitle(views, R.id.title, false);

        // The right padding is 19 or 21 raw pixels, depending on whether the calendar color line
        // is visible; setViewPadding takes pixels, not dp.
        if (getWidgetSettings().isCalendarColorLineVisible()) {
            views.setViewPadding(R.id.title, 19, 8, 19, 0);
        } else {
            views.setViewPadding(R.id.title, 19, 8, 21, 0);
        }

        views.setInt(R.id.imageView, "setVisibility", View.GONE);

        // Order matters: setupHeader sets settings_layer visibility first, and setupIcons later
        // ends with setupSettingsButton, whose setting wins.
        setupNavigationButtons(views);
        setupHeader(views);
        setupIcons(views);
        // The background uses the base panel's background color from the settings.
        setupBackground(views, appWidgetId, appWidgetManager, getWidgetSettings().basePanel.backgroundColor());

        // Click handlers are wired only for ids above PREVIEW_WIDGET_ID_RANGE; ids at or below it
        // get no intents.
        if (appWidgetId > Constants.PREVIEW_WIDGET_ID_RANGE) {
            addOpenCalendar(views);
            addOpenCalendarItem(views, appWidgetId);
            addOpenPreferenceEvent(views, appWidgetId);
            addNewCalendarEntryEvent(views);
        }
        // Month calendar and timeline are delegated to helpers that receive the same views and the
        // widget id.
        setupMonthCalendar(views);

        setupTimeline(views);

        // Runs late so its padding values override what earlier helpers set on the shared
        // containers.
        setupRootPadding(views);

        setupDivider(views);

        // The top_toolbar is shown only with the month calendar, and month_calendar_caption then
        // gets the month-format header.
        if (getWidgetSettings().isMonthCalendarShow()) {
            //month-calendar
            views.setInt(R.id.top_toolbar, "setVisibility", View.VISIBLE);
            setupWidgetHeaderTitle(views, R.id.month_calendar_caption, true);
        } else {
            //not month calendar
            views.setInt(R.id.top_toolbar, "setVisibility", View.GONE);
        }

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Notifying after updateAppWidget makes the list reload against the layout just pushed.
        if (widgetUpdateRequired) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
        }
        // Caching lets the next call take the early return in the check above.
        getWidgetSettings().setWidgetRemoteView(views);
        return views;
    }

    /**
     * Builds the element settings used as defaults for the widget shown as a notification. Each
     * entry comes from createEmptySettings with an element identifier or a key built by
     * BuilderDefault, followed by a few font, color or style properties. deploy saves every entry
     * against the layout it creates for STYLE_IDS[5].
     */
    private List<LayoutElementSettings> defaultWidgetAsNotification() {

        final List<LayoutElementSettings> widgetAsNotificationSettings = new ArrayList<>();
        // The progress bar entry goes into the list first.
        setProgressBarSettings(widgetAsNotificationSettings);

        // These two colors are shared by several entries below: the first becomes the BadgeNow
        // background, and the second is used for title text, date text and the weekday background.
        final int evaColorPrimary = Color.rgb(91, 169, 255);
        final int evaColorOnBackground = Color.rgb(0, 0, 0);

        LayoutElementSettings settings;

        settings = createEmptySettings(GeneralLayoutElements.Title);
        settings.setFontColor(evaColorOnBackground);
        settings.setFontSize(13);
        settings.setBold(false);
        widgetAsNotificationSettings.add(settings);

        // BuilderDefault with isCompleted(true) produces the key for completed items' titles,
        // which are struck through and drawn in a lighter color.
        settings = createEmptySettings(new BuilderDefault(getWidgetSettings())
                .property(GeneralLayoutElements.Title)
                .isCompleted(true)
                .build());
        settings.setStrikeThrough(true);
        settings.setFontColor(Color.rgb(185, 185, 185));
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
        settings.setFontColor(Color.rgb(130, 130, 130));
        settings.setFontSize(8);
        settings.setBold(true);
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(GeneralLayoutElements.BasePanel);
        // On Android 10 (Q) and later the panel is transparent; earlier versions get an opaque
        // white panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setBackgroundColor(Color.TRANSPARENT);
        } else {
            settings.setBackgroundColor(Color.argb(255, 0xff, 0xff, 0xff));
        }
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(GeneralLayoutElements.WeekInformation);
        // A transparent font color at size 4 keeps week information effectively invisible in this
        // style.
        settings.setFontColor(Color.TRANSPARENT);
        settings.setFontSize(4);
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(GeneralLayoutElements.AppointmentDetails);
        settings.setFontSize(12);
        settings.setTypeface("sans-serif-medium");
        settings.setFontColor(Color.rgb(130, 130, 130));
        widgetAsNotificationSettings.add(settings);

        // This is the completed-item variant of AppointmentDetails, with the same size and a
        // lighter color.
        settings = createEmptySettings(new BuilderDefault(getWidgetSettings())
                .property(GeneralLayoutElements.AppointmentDetails)
                .isCompleted(true)
                .build());
        settings.setFontSize(12);
        settings.setFontColor(Color.rgb(185, 185, 185));
        widgetAsNotificationSettings.add(settings);


        //event date decorator
        settings = createEmptySettings(new BuilderDefault(getWidgetSettings())
                .property(GeneralLayoutElements.BadgeToday)
                .build());
        settings.setFontColor(Color.WHITE);
        settings.setBackgroundColor(BADGE_SOON);
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(new BuilderDefault(getWidgetSettings())
                .property(GeneralLayoutElements.BadgeNow)
                .build());
        settings.setFontColor(Color.WHITE);
        settings.setBackgroundColor(evaColorPrimary);
        widgetAsNotificationSettings.add(settings);

        // UI_ELEMENTS
        settings = createEmptySettings(UIElements.TodayDatePaperOfIcon);
        settings.setFontColor(Color.TRANSPARENT);
        settings.setBackgroundColor(Color.TRANSPARENT);
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(UIElements.TodayDateIcon);
        settings.setFontColor(Color.rgb(120, 120, 120));
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(UIElements.TodayDateDateInIcon);
        settings.setFontColor(evaColorOnBackground);
        settings.setFontSize(48);
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(UIElements.TodayDatePanel);
        // Alpha 55 of 255 leaves the today panel mostly see-through.
        settings.setBackgroundColor(Color.argb(55, 255, 255, 255));
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(UIElements.TodayDateWeekday);
        settings.setFontSize(11);
        settings.setFontColor(Color.WHITE);
        settings.setBackgroundColor(evaColorOnBackground);
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(UIElements.TodayDateMonthOfYear);
        settings.setFontColor(evaColorOnBackground);
        settings.setFontSize(11);
        settings.setBackgroundColor(Color.rgb(200, 200, 200));
        widgetAsNotificationSettings.add(settings);

        //calendar

        settings = createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
        settings.setFontColor(evaColorOnBackground);
        settings.setFontSize(12);
        settings.setBackgroundColor(Color.TRANSPARENT);
        widgetAsNotificationSettings.add(settings);

        // Today's cell in the month calendar is marked with underline and a translucent
        // background, while the other day cells stay transparent.
        settings = createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
        settings.setFontColor(evaColorOnBackground);
        settings.setFontSize(12);
        settings.setUnderlined(true);
        settings.setBackgroundColor(Color.argb(200, 220, 220, 220));
        widgetAsNotificationSettings.add(settings);

        // Days from neighbouring months use a translucent font color to set them apart from the
        // shown month.
        settings = createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        settings.setFontColor(Color.argb(200, 180, 180, 180));
        settings.setFontSize(12);
        settings.setBackgroundColor(Color.TRANSPARENT);
        widgetAsNotificationSettings.add(settings);


        settings = createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        settings.setFontColor(Color.rgb(180, 180, 180));
        settings.setFontSize(9);
        settings.setBackgroundColor(Color.TRANSPARENT);
        widgetAsNotificationSettings.add(settings);

        settings = createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        settings.setFontColor(Color.rgb(180, 180, 180));
        settings.setFontSize(12);
        settings.setBackgroundColor(Color.TRANSPARENT);
        widgetAsNotificationSettings.add(settings);

        return widgetAsNotificationSettings;
    }

    private int getAgendaLayoutId() {
        return agendaLayoutIs;
    }

    private int getInlineAgendaLayoutId() {
        return inlineAgendaLayoutId;
    }

    private int getSimpleLayoutId() {
        return simpleLayoutId;
    }

    /**
     * The progress bar reuses the generic slots: font color holds the fill, background color holds
     * the track, and font size holds Constants.PROGRESSBAR_HEIGHT_IN_DP.
     */
    private void setProgressBarSettings(final List<LayoutElementSettings> layout) {
        final LayoutElementSettings progressBarSettings = createEmptySettings(GeneralLayoutElements.ProgressBar);
        progressBarSettings.setFontColor(PROGRESS_COLOR);
        progressBarSettings.setBackgroundColor(PROGRESS_BACKGROUND_COLOR);
        progressBarSettings.setFontSize(Constants.PROGRESSBAR_HEIGHT_IN_DP);
        layout.add(progressBarSettings);
    }

    /**
     * Runs at the end of setupIcons, after both add buttons were hidden and the fab was made
     * invisible; returning early leaves that state in place.
     */
    private void setupAddEventButton(final RemoteViews views) {
        if (widgetSettings.hideAddEventButton) {
            return;
        }
        // In simple mode without month calendar, a regular widget (not the notification id) shows
        // no add button when Utility.isFreeVersion reports true.
        if (getWidgetSettings().isSimpleDisplayMode() && !getWidgetSettings().isMonthCalendarShow()
                && getWidgetSettings().getAppWidgetId() != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION
                && Utility.isFreeVersion(context, getWidgetSettings().getAppWidgetId())) {
            return;
        }
        // Picks the floating button or the header icon according to hasFloatingAddEventButton.
        final int iconId = hasFloatingAddEventButton() ? R.id.add_event_fab : R.id.add_event_icon;
        // The notification widget gives the floating button wrapper right padding from
        // notification_widget_padding_right.
        if (hasFloatingAddEventButton() && getWidgetSettings().isNotificationWidget()) {
            views.setViewPadding(R.id.add_event_fab_wrapper,
                    0,
                    0,
                    getWidgetSettings().notification_widget_padding_right,
                    0);
        }
        views.setInt(iconId, "setVisibility", View.VISIBLE);
        // Re-tinting with the configured color and alpha undoes the transparent, zero-alpha tint
        // that setupIcons put on the fab.
        setupIconColor(views, iconId, R.drawable.ic_add_event);
    }

    private void setupBackButton(final RemoteViews views) {
        // navigation_panel is shown only while the widget is navigating and navigation icons are
        // not hidden.
        if ((getWidgetSettings().isNavigating() && !getWidgetSettings().hideNavigationIcons)) {
            views.setViewVisibility(R.id.navigation_panel, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.navigation_panel, View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private void setupBackground(final RemoteViews views, final int appWidgetId, final AppWidgetManager appWidgetManager, final int backgroundColor) {
        // Locking on this serializes overlapping calls on the same layout instance while
        // lastBackgroundImage in the settings is read and replaced.
        synchronized (this) {
            // Both candidate background views start hidden, and exactly one is made visible below.
            int backgroundColorId = R.id.header_and_month_calendar_background;
            views.setInt(R.id.header_and_month_calendar_background, "setVisibility", View.GONE);
            views.setInt(R.id.imageView3, "setVisibility", View.GONE);

            boolean containBackgroundImage = true;
            // When list items draw their own backgrounds and hide the widget background, color
            // goes on header_and_month_calendar_background; otherwise it goes on imageView3.
            if (getWidgetSettings().listitemBackgroundEnabled && getWidgetSettings().listitemHideWidgetBackground) {
                containBackgroundImage = false;
            } else {
                backgroundColorId = R.id.imageView3;
            }

            views.setInt(backgroundColorId, "setVisibility", View.VISIBLE);
            // Clears any bitmap left on the chosen view, so the color branch does not show an old
            // image.
            views.setImageViewBitmap(backgroundColorId, null);
            views.setInt(R.id.new_root, "setBackgroundColor", Color.TRANSPARENT);

            // The view is painted with a color when the border color is transparent or no
            // background image is used; otherwise a bitmap is generated.
            if (Utility.isTransparent(getWidgetSettings().widgetBorderColor) || !containBackgroundImage) {
                // The radius is backgroundCornersRadius when roundCorners is set, else 0.
                int backgroundCornerRadius = getWidgetSettings().roundCorners ? getWidgetSettings().backgroundCornersRadius : 0;

                // With round corners, list item backgrounds hiding the widget background, and no
                // month calendar, the list items' border radius is used instead.
                if (getWidgetSettings().roundCorners && getWidgetSettings().listitemBackgroundEnabled && !getWidgetSettings().isMonthCalendarShow() && getWidgetSettings().listitemHideWidgetBackground) {
                    backgroundCornerRadius = getWidgetSettings().listitemBorderRadius;
                }

                // BackgroundType.Top is used when header and timeline share a background and
                // either the timeline is on or inline agenda mode is off.
                if (getWidgetSettings().headerAndTimelineShareSameBackground() && (getWidgetSettings().isTimelineEnabled() || !getWidgetSettings().isInlineAgendaDisplayMode())) {
                    Utility.setBackgroundColor(views, backgroundColorId, backgroundColor, backgroundCornerRadius, false, Utility.BackgroundType.Top);
                } else {
                    Utility.setBackgroundColor(views, backgroundColorId, backgroundColor, backgroundCornerRadius, false);
                }
            } else {
                // In portrait the image is min width by max height; otherwise it is max width by
                // min height. For example, options of min width 250 and max height 400 give a 250
                // by 400 image in portrait.
                final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                    height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                }

                WidgetImage widgetImage = new WidgetImage(width, height, backgroundColor);
                // A new bitmap is rendered only when this WidgetImage is not equal to
                // lastBackgroundImage; lastBackgroundImage must be non-null here because equals is
                // called on it.
                if (!getWidgetSettings().lastBackgroundImage
                        .equals(widgetImage)) {
                    widgetImage.setImage(Utility.getBackground(widgetImage.getColor(), widgetImage.getWidth(), widgetImage.getHeight(), context, appWidgetId));
                    getWidgetSettings().setLastBackgroundImage(widgetImage);
                }

                // The view always shows the cached image, whether it was just rendered or kept
                // from before.
                views.setImageViewBitmap(backgroundColorId, getWidgetSettings().lastBackgroundImage.getImage());
                views.setInt(backgroundColorId, "setColorFilter", Color.TRANSPARENT);
                // ImageView.setImageAlpha exists from API 16; older versions fall back to
                // setAlpha.
                if (Build.VERSION.SDK_INT >= 16) {
                    views.setInt(backgroundColorId, "setImageAlpha", 255);
                } else {
                    views.setInt(backgroundColorId, "setAlpha", 255);
                }
            }
        }
    }

    /**
     * Writes the month-format header into the given view id by passing true for monthCalendar.
     */
    private void setupCalendarHeader(final RemoteViews views, final int id) {
        setupWidgetHeaderTitle(views, id, true);
    }

    /**
     * The separator is shown in separatorColor only when the month calendar grid is off and list
     * items do not hide the widget background.
     */
    private void setupDivider(final RemoteViews views) {
        if (!getWidgetSettings().monthCalendarGridShow && (!getWidgetSettings().listitemBackgroundEnabled || !getWidgetSettings().listitemHideWidgetBackground)) {
            views.setInt(R.id.separator, "setBackgroundColor", getWidgetSettings().separatorColor);
            views.setInt(R.id.separator, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.separator, "setVisibility", View.GONE);
        }
    }

    private void setupHeader(final RemoteViews views) {
        final boolean smallHeader = getWidgetSettings().isSmallHeader();
        // A small header limits date_left to 1 line; otherwise 99 lines effectively removes the
        // limit.
        views.setInt(R.id.date_left, "setMaxLines", smallHeader ? 1 : 99);
        // Both header icons are hidden first, then agendaDayAlignToLeft picks which one to show.
        int headerIcnId = R.id.header_icon_right;
        views.setInt(R.id.header_icon_right, "setVisibility", View.GONE);
        views.setInt(R.id.header_icon_left, "setVisibility", View.GONE);

        if (getWidgetSettings().agendaDayAlignToLeft) {
            headerIcnId = R.id.header_icon_left;
        }
        final int id = getWidgetSettings().agendaDayIconId;
        views.setInt(headerIcnId, "setVisibility", View.VISIBLE);


        // Inline agenda with list item backgrounds pads the icon from textPaddingLeft; other cases
        // use agendaDayPaddingLeft, or headerIconPadding with the big day number style.
        if (getWidgetSettings().isInlineAgendaDisplayMode() && getWidgetSettings().listitemBackgroundEnabled) {
            views.setViewPadding(headerIcnId,
                    getWidgetSettings().textPaddingLeft,
                    Utility.dpToPx(context, 7),
                    getWidgetSettings().agendaDayPaddingRight,
                    getWidgetSettings().threeDP);
        } else {
            views.setViewPadding(headerIcnId,
                    !getWidgetSettings().isAgendaDayUseBigDayNumberStyle() ? getWidgetSettings().agendaDayPaddingLeft : getWidgetSettings().headerIconPadding,
                    Utility.dpToPx(context, 7),
                    getWidgetSettings().agendaDayPaddingRight,
                    getWidgetSettings().threeDP);
        }

        int titlePaddingLeft = getWidgetSettings().threeDP;


        if (!getWidgetSettings().isMonthCalendarShow() && !getWidgetSettings().invisibleHeader) {
            // In inline agenda modes with a visible header and no month calendar, the left title
            // padding drops to half of twoDP; for example, a twoDP of 6 gives 3.
            if (getWidgetSettings().isInlineAgendaDisplayMode() ||
                    getWidgetSettings().isInlineAgendaSingleLineDisplayMode()) {
                titlePaddingLeft = getWidgetSettings().twoDP / 2;
            }
        }

        int titlePaddingVertical = getWidgetSettings().threeDP;
        if (getWidgetSettings().listitemBackgroundEnabled
                && getWidgetSettings().isAgendaDisplayMode()
                && !getWidgetSettings().isMonthCalendarShow()) {
            // With list item backgrounds in agenda mode, vertical padding is the larger of threeDP
            // and half the item height; for example, threeDP 9 and listitemHeight 40 give 20.
            titlePaddingVertical = Math.max(getWidgetSettings().threeDP, getWidgetSettings().listitemHeight / 2);
        }


        // With the month calendar, fiveDP is added on top and threeDP at the bottom of both the
        // title and the caption.
        if (getWidgetSettings().isMonthCalendarShow()) {
            views.setViewPadding(R.id.date_left, titlePaddingLeft, titlePaddingVertical + getWidgetSettings().fiveDP, 0, titlePaddingVertical + getWidgetSettings().threeDP);
            views.setViewPadding(R.id.month_calendar_caption, titlePaddingLeft, titlePaddingVertical + getWidgetSettings().fiveDP, 0, titlePaddingVertical + getWidgetSettings().threeDP);
        } else {
            views.setViewPadding(R.id.date_left, titlePaddingLeft, titlePaddingVertical, 0, titlePaddingVertical);
            views.setViewPadding(R.id.month_calendar_caption, titlePaddingLeft, titlePaddingVertical, 0, titlePaddingVertical);
        }

        // The icon column is shown only without the month calendar and with headerWithIcon.
        if (!getWidgetSettings().isMonthCalendarShow() && getWidgetSettings().headerWithIcon) {
            views.setInt(R.id.first_column_wrapper, "setVisibility", View.VISIBLE);
            // In agenda mode without inline, the day view gets a fixed width of
            // day_info_absolute_width, and date_left loses its left padding because the column
            // supplies the spacing.
            if (getWidgetSettings().isAgendaDisplayMode() && !getWidgetSettings().isInlineAgendaDisplayMode()) {
                views.setInt(R.id.day, "setMinWidth", getWidgetSettings().day_info_absolute_width);
                views.setInt(R.id.day, "setMaxWidth", getWidgetSettings().day_info_absolute_width);
                views.setInt(R.id.day, "setVisibility", View.VISIBLE);
                views.setViewPadding(R.id.date_left, 0, titlePaddingVertical, 0, titlePaddingVertical);
            } else {
                views.setInt(R.id.day, "setVisibility", View.GONE);
            }

            // The header icon shows agendaDayIconId, tinted with the configured icon color and
            // alpha.
            views.setImageViewResource(headerIcnId, id);
            views.setInt(headerIcnId, "setAlpha", getWidgetSettings().iconColorAlpha);
            views.setInt(headerIcnId, "setColorFilter", getWidgetSettings().iconColorSolid);
        } else {
            views.setInt(R.id.first_column_wrapper, "setVisibility", View.GONE);
        }

        if (getWidgetSettings().invisibleHeader) {
            views.setInt(R.id.left, "setVisibility", View.GONE);
            // An invisible header hides the title block, and the tap layer is shown unless
            // hideInvisibleSettingsArea is set; setupSettingsButton later decides the layer's
            // final state.
            views.setInt(R.id.settings_layer, "setVisibility", !getWidgetSettings().hideInvisibleSettingsArea ? View.VISIBLE : View.GONE);
        } else {
            // The title is hidden in simple mode with a compact or icon header while the month
            // calendar is shown.
            final boolean hideTitle = getWidgetSettings().isSimpleDisplayMode()
                    && (getWidgetSettings().compactHeader || getWidgetSettings().headerWithIcon)
                    && getWidgetSettings().isMonthCalendarShow();
            views.setInt(R.id.left, "setVisibility", hideTitle ? View.GONE : View.VISIBLE);
            views.setInt(R.id.settings_layer, "setVisibility", View.GONE);
        }
    }

    private void setupIconColor(final RemoteViews views, final int id, final int iconResourceId) {
        // Uses the configured icon color and alpha from the settings.
        setupIconColor(views, id, iconResourceId, getWidgetSettings().iconColorSolid, getWidgetSettings().iconColorAlpha);
    }

    private void setupIconColor(final RemoteViews views, final int id, final int iconResourceId,
                                final int color, final int alpha) {
        // Sets the image, then the color filter, then the alpha, in that order on the same view
        // id.
        views.setImageViewResource(id, iconResourceId);
        views.setInt(id, "setColorFilter", color);
        views.setInt(id, "setAlpha", alpha);
    }

    public void setInlineDailyLayoutId(final int inlineAgendaLayoutId) {
        this.inlineAgendaLayoutId = inlineAgendaLayoutId;
    }

    /**
     * Sync setup runs first. Both add buttons and both settings icons are hidden, then the fab and
     * settings2 are shown with transparent, zero-alpha tints, so they keep their place in the
     * layout but stay invisible. setupAddEventButton and setupSettingsButton then make the chosen
     * icons visible.
     */
    private void setupIcons(final RemoteViews views) {
        final int[] add_event_icons = {R.id.add_event_fab, R.id.add_event_icon};
        final int[] settings_icons = {R.id.settings_icon, R.id.settings2};

        setupSyncButton(views);
        for (final int add_event_icon : add_event_icons) {
            views.setInt(add_event_icon, "setVisibility", View.GONE);
        }

        views.setInt(R.id.add_event_fab, "setVisibility", View.VISIBLE);
        setupIconColor(views, R.id.add_event_fab, R.drawable.ic_add_event, Color.TRANSPARENT, 0x0);

        for (final int setting_icon : settings_icons) {
            views.setInt(setting_icon, "setVisibility", View.GONE);
        }

        views.setInt(R.id.settings2, "setVisibility", View.VISIBLE);
        setupIconColor(views, R.id.settings2, R.drawable.ic_settings, Color.TRANSPARENT, 0x0);

        setupAddEventButton(views);
        setupSettingsButton(views);
    }

    private void setupMonthCalendar(final RemoteViews views) {
        // Month calendar rendering is handed to MonthCalendarHelper with the context, these views
        // and the widget id.
        final MonthCalendarHelper monthCalendarHelper = new MonthCalendarHelper(context, views, getWidgetSettings().getAppWidgetId());
        monthCalendarHelper.setupCalendar();
    }

    private void setupNavigationButtons(final RemoteViews views) {
        // Both navigation panes start hidden; when hideNavigationIcons is set the method returns
        // with them still hidden.
        views.setInt(R.id.navigation_button_pane,
                "setVisibility",
                View.GONE);
        views.setInt(R.id.navigation_button_pane_simple,
                "setVisibility",
                View.GONE);

        if (getWidgetSettings().hideNavigationIcons) {
            return;
        }

        views.setInt(R.id.navigation_button_pane, "setVisibility", View.VISIBLE);

        // The extra simple pane is shown only in simple mode without month calendar.
        if (getWidgetSettings().isSimpleDisplayMode() && !getWidgetSettings().isMonthCalendarShow()) {
            views.setInt(R.id.navigation_button_pane_simple, "setVisibility", View.VISIBLE);
        }


        String previousBroadcast = CalendarActions.ACTION_PREVIOUS_DAY_CLICKED;
        String nextBroadcast = CalendarActions.ACTION_NEXT_DAY_CLICKED;

        // Here && binds tighter than ||, so month actions are used when the month calendar is
        // shown, or when the widget is away from today's month with no selected day; otherwise day
        // actions are used.
        if (getWidgetSettings().isMonthCalendarShow()
                || !getWidgetSettings().isMonthCalendarInTodaysMonth() && !getWidgetSettings().hasSelectedDay()) {
            previousBroadcast = CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH;
            nextBroadcast = CalendarActions.MONTH_CALENDAR_NEXT_MONTH;
        }

        final Intent fillInIntent1 = new Intent(context, CalendarWidgetProvider.class);
        fillInIntent1.setAction(previousBroadcast);
        fillInIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetSettings().getAppWidgetId());
        // Both request codes come from the same clock and may be equal, but the two intents carry
        // different actions, so filterEquals keeps their PendingIntents apart.
        final PendingIntent fillInPendingIntent1 = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), fillInIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.previous_day, fillInPendingIntent1);
        views.setOnClickPendingIntent(R.id.previous_day_simple, fillInPendingIntent1);
        views.setOnClickPendingIntent(R.id.navigation_previous_day, fillInPendingIntent1);

        final Intent fillInIntent2 = new Intent(context, CalendarWidgetProvider.class);
        fillInIntent2.setAction(nextBroadcast);
        fillInIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetSettings().getAppWidgetId());
        final PendingIntent fillInPendingIntent2 = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), fillInIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.next_day, fillInPendingIntent2);
        views.setOnClickPendingIntent(R.id.next_day_simple, fillInPendingIntent2);
        views.setOnClickPendingIntent(R.id.navigation_next_day, fillInPendingIntent2);

        setupIconColor(views, R.id.previous_day, R.drawable.previous_day);
        setupIconColor(views, R.id.next_day, R.drawable.next_day);
        setupIconColor(views, R.id.previous_day_simple, R.drawable.previous_day);
        setupIconColor(views, R.id.next_day_simple, R.drawable.next_day);

        // The overlay navigation icons are always white at full alpha, whatever the configured
        // icon color.
        setupIconColor(views, R.id.navigation_previous_day_icon, R.drawable.previous_day, Color.WHITE, 255);
        setupIconColor(views, R.id.navigation_next_day_icon, R.drawable.next_day, Color.WHITE, 255);

        // From Lollipop (API 21) onward the alternate drawable set is used for the three overlay
        // buttons, all tinted with the same translucent color at alpha 220.
        boolean strongLayering = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        Utility.setBackground(views, R.id.navigation_previous_day, strongLayering ? R.drawable.radr50left : R.drawable.rad50left, Color.argb(220, 50, 50, 50), 220);
        Utility.setBackground(views, R.id.returnButtonBackground, strongLayering ? R.drawable.radr0 : R.drawable.rad0, Color.argb(220, 50, 50, 50), 220);
        Utility.setBackground(views, R.id.navigation_next_day, strongLayering ? R.drawable.radr50right : R.drawable.rad50right, Color.argb(220, 50, 50, 50), 220);
    }

    private void setupRootPadding(final RemoteViews views) {
        // Each container first gets a default-constructed Padding; the settings' paddings applied
        // below then overwrite month_container, list_container and root.
        final Padding invisiblePadding = new Padding();

        Utility.applyPadding(views, R.id.outer_container_header_month, invisiblePadding);
        Utility.applyPadding(views, R.id.month_container, invisiblePadding);
        Utility.applyPadding(views, R.id.list_container, invisiblePadding);
        Utility.applyPadding(views, R.id.root, invisiblePadding);

        // Ids below WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION have the left toolbar padding zeroed in
        // the shared settings object itself, not just in the views.
        if (getWidgetSettings().getAppWidgetId() < Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            getWidgetSettings().toolbarPadding.setLeft(0);
        }

        if (getWidgetSettings().isNotificationWidget()) {
            Utility.applyPadding(views, R.id.root, invisiblePadding);
        }

        // For ids up to and including the notification id, the toolbar padding goes on
        // outer_container_header_month; other widgets put it on the left title block.
        if (getWidgetSettings().getAppWidgetId() <= Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            Utility.applyPadding(views, R.id.outer_container_header_month, getWidgetSettings().toolbarPadding);
            if (getWidgetSettings().getAppWidgetId() < Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
                // For ids strictly below the notification id with
                // widgetNotificationNoLeftRightPadding, the left side copies the right padding, so
                // the padding is symmetric.
                if (getWidgetSettings().widgetNotificationNoLeftRightPadding) {
                    views.setViewPadding(R.id.outer_container_header_month, getWidgetSettings().toolbarPadding.getRight(), getWidgetSettings().toolbarPadding.getTop(), getWidgetSettings().toolbarPadding.getRight(), getWidgetSettings().toolbarPadding.getBottom());
                }
            }
        } else {
            Utility.applyPadding(views, R.id.left, getWidgetSettings().toolbarPadding);
        }

        Utility.applyPadding(views, R.id.month_container, getWidgetSettings().monthContainerPadding);
        Utility.applyPadding(views, R.id.list_container, getWidgetSettings().listPadding);
        Utility.applyPadding(views, R.id.root, getWidgetSettings().rootPadding);

        int headerPaddingBottom = 0;
        int headerPaddingTop = 0;
        // Compact or icon headers get fiveDP top and threeDP bottom padding; the month calendar
        // resets both to 0.
        if (getWidgetSettings().compactHeader || getWidgetSettings().headerWithIcon) {
            headerPaddingTop = getWidgetSettings().fiveDP;
            headerPaddingBottom = getWidgetSettings().threeDP;
        }
        if (getWidgetSettings().isMonthCalendarShow()) {
            headerPaddingTop = headerPaddingBottom = 0;
        }

        // The inner toolbar's left padding is twice threeDP with the month calendar, 0 with an
        // icon header, and threeDP otherwise. Its right side adds oneDP to widget_padding_right
        // unless the single-line layout is used.
        int toolbarSettingPadding = getWidgetSettings().threeDP * 2;
        if (!getWidgetSettings().isMonthCalendarShow()) {
            if (getWidgetSettings().headerWithIcon) {
                toolbarSettingPadding = 0;
            } else {
                toolbarSettingPadding = getWidgetSettings().threeDP;
            }
        }

        views.setViewPadding(R.id.toolbar_inner_wrapper,
                toolbarSettingPadding,
                headerPaddingTop,
                getWidgetSettings().widget_padding_right + (!getWidgetSettings().useSinglelineLayout ? getWidgetSettings().oneDP : 0),
                headerPaddingBottom);
    }

    private void setupSettingsButton(final RemoteViews views) {
        int viewId = R.id.settings_icon;


        // Because this runs after setupHeader, it decides settings_layer's final state: the layer
        // is visible when the header is invisible or the preference icon is hidden, unless
        // hideInvisibleSettingsArea is set.
        if (settingsLayerRequired() || getWidgetSettings().hidePreferenceIcon) {
            views.setInt(R.id.settings_layer, "setVisibility", getWidgetSettings().hideInvisibleSettingsArea ? View.GONE : View.VISIBLE);
        } else {
            views.setInt(R.id.settings_layer, "setVisibility", View.GONE);
        }

        // A hidden preference icon shows the substitute view and stops before any icon is made
        // visible.
        if (getWidgetSettings().hidePreferenceIcon) {
            views.setViewVisibility(R.id.preference_icon_substitute, View.VISIBLE);
            return;
        } else {
            views.setViewVisibility(R.id.preference_icon_substitute, View.GONE);
        }

        // Simple mode without month calendar uses settings2, the icon setupIcons left invisible;
        // otherwise settings_icon is used.
        if (getWidgetSettings().isSimpleDisplayMode() && !getWidgetSettings().isMonthCalendarShow()) {
            viewId = R.id.settings2;
        }

        views.setInt(viewId, "setVisibility", View.VISIBLE);
        views.setImageViewResource(viewId, R.drawable.ic_settings);
        views.setInt(viewId, "setAlpha", getWidgetSettings().iconColorAlpha);
        views.setInt(viewId, "setColorFilter", getWidgetSettings().iconColorSolid);
    }

    private void setupSyncButton(final RemoteViews views) {
        int viewId = R.id.sync_icon;

        // Both sync icons start hidden and stay hidden when tasksSyncButton is off.
        views.setViewVisibility(R.id.sync_icon, View.GONE);
        views.setViewVisibility(R.id.sync_icon2, View.GONE);

        if (!getWidgetSettings().tasksSyncButton) {
            return;
        }

        // Simple mode without month calendar shows sync_icon2 and binds the click to it; otherwise
        // sync_icon is used.
        if (getWidgetSettings().isSimpleDisplayMode() && !getWidgetSettings().isMonthCalendarShow()) {
            views.setViewVisibility(R.id.sync_icon2, View.VISIBLE);
            viewId = R.id.sync_icon2;
        } else {
            views.setViewVisibility(R.id.sync_icon, View.VISIBLE);
        }

        //intent sync action
        if (getWidgetSettings().getAppWidgetId() > Constants.PREVIEW_WIDGET_ID_RANGE) {
            final Intent intent = new Intent(context, CalendarWidgetProvider.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetSettings().getAppWidgetId());
            intent.setAction(ACTION_SYNC_TASKS);
            views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, (int) (Math.random() * 500), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Both sync icons are tinted even when one of them stays hidden.
        setupIconColor(views, R.id.sync_icon, R.drawable.ic_sync_black_24dp, getWidgetSettings().iconColorSolid, getWidgetSettings().iconColorAlpha);
        setupIconColor(views, R.id.sync_icon2, R.drawable.ic_sync_black_24dp, getWidgetSettings().iconColorSolid, getWidgetSettings().iconColorAlpha);
    }

    /**
     * Builds header lines for week navigation, which setupWidgetHeaderTitle uses in place of the
     * date format's own lines. The distance label tests now, now plus 7 days and now minus 7 days,
     * in that order, against the half-open range from the first to the last day of the navigated
     * week. If none matches, it counts whole weeks to the nearer edge.
     */
    private String[] setupWeekNavigationHeader() {
        final String widgetHeaderDateFormat = Utility.getWidgetHeaderDateFormat(context, this.getWidgetSettings(), true).format(this.getWidgetSettings().getSelectedDay());
        final Calendar instance = Calendar.getInstance();
        instance.setTime(this.getWidgetSettings().getSelectedDay());
        final int weekofYear = instance.get(Calendar.WEEK_OF_YEAR);

        String weekDistance = "";
        // The distance label is computed only without the month calendar and stays empty
        // otherwise.
        if (!getWidgetSettings().isMonthCalendarShow()) {
            long now = new Date().getTime();
            final long nextWeek = new Date().getTime() + TimeUnit.DAYS.toMillis(7);
            final long lastWeek = new Date().getTime() - TimeUnit.DAYS.toMillis(7);
            if (getWidgetSettings().getFirstDayOfWeekNavigation().getTime() <= now && now < getWidgetSettings().getLastDayOfWeekNavigation().getTime()) {
                weekDistance = context.getString(R.string.general_this_week);
            } else if (getWidgetSettings().getFirstDayOfWeekNavigation().getTime() <= nextWeek && nextWeek < getWidgetSettings().getLastDayOfWeekNavigation().getTime()) {
                weekDistance = context.getString(R.string.general_next_week);
            } else if (getWidgetSettings().getFirstDayOfWeekNavigation().getTime() <= lastWeek && lastWeek < getWidgetSettings().getLastDayOfWeekNavigation().getTime()) {
                weekDistance = context.getString(R.string.general_last_week);
            } else {
                // For example, if the week starts 17 days after now, left is false, the last day
                // is used as the edge, and integer division gives 2 full weeks for the "in ...
                // weeks" text.
                final boolean left = now > getWidgetSettings().getFirstDayOfWeekNavigation().getTime();
                final long leftRightWeek = left ? getWidgetSettings().getFirstDayOfWeekNavigation().getTime() : getWidgetSettings().getLastDayOfWeekNavigation().getTime();

                final long difference = Math.abs(now - leftRightWeek);
                // Integer division drops partial weeks; 20 days past the first day gives 2 for the
                // weeks-ago format.
                final long diffInWeeks = difference / TimeUnit.DAYS.toMillis(7);
                if (left) {
                    weekDistance = String.format(context.getString(R.string.general_weeks_ago), diffInWeeks);
                } else {
                    final String weekPlural = context.getString(R.string.general_week_plural);
                    weekDistance = context.getString(R.string.general_in) + " " + diffInWeeks + " " + weekPlural;
                }
            }
        }


        final String[] dateParts;
        // Three shapes come out: a full header gives 2 parts, week number and distance; the month
        // calendar gives 1 part joining week and date with " | "; small or compact headers give 1
        // part with only the distance. setupWidgetHeaderTitle styles them by count.
        if (!getWidgetSettings().isSmallHeader() && !getWidgetSettings().compactHeader && !getWidgetSettings().isMonthCalendarShow()) {
            dateParts = new String[]{getWidgetSettings().weekNumber + " " + weekofYear, weekDistance + " " + Constants.NAVIGATION_SIGN};
        } else if (getWidgetSettings().isMonthCalendarShow()) {
            dateParts = new String[]{getWidgetSettings().weekNumber + " " + weekofYear + " | " + widgetHeaderDateFormat};
        } else {
            dateParts = new String[]{weekDistance + " " + Constants.NAVIGATION_SIGN};
        }
        return dateParts;
    }

    private void setupWrapWidgetContent(final RemoteViews views) {
        // Here && binds before ||, so dont_wrap_content is shown for a non-notification widget
        // with scrolling disabled, or for any id at or below PREVIEW_WIDGET_ID_RANGE.
        if (getWidgetSettings().disableScrolling && !getWidgetSettings().isNotificationWidget()
                || getWidgetSettings().getAppWidgetId() <= Constants.PREVIEW_WIDGET_ID_RANGE) {
            views.setInt(R.id.dont_wrap_content, "setVisibility", View.VISIBLE);
        }
    }

    @Override
    public RemoteViews configure(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The context is stored first because every helper reads the field, not the parameter.
        this.context = context;

        // A missing manager is replaced with the instance for this context.
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        // Loads or creates this widget's settings; the agenda or simple branch then chooses the
        // builder.
        setWidgetSettings(SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId));

        if (getWidgetSettings().isAgendaDisplayMode()) {
            return configureDailyLayout(context, appWidgetManager, appWidgetId);
        } else {
            return configureSimple(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Constructs a daily widget layout
     */
    public RemoteViews configureDailyLayout(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The same cache logic as configureSimple, with the condition inverted: a rebuild happens
        // when forced, uncached, on a day change, for the notification id, or with scrolling
        // disabled. Unlike the simple path, the header goes into date_left without title padding,
        // and the divider is set up before the top toolbar. Callers other than configure must set
        // widgetSettings and context first.
        RemoteViews views = null;

        views = getWidgetSettings().getWidgetRemoteView();
        boolean widgetUpdateRequired = getWidgetSettings().getEventsChanged() || getWidgetSettings().hasEventsThatNeedUpdate();
        if (isForceUpdate() || views == null || getWidgetSettings().hasDayChanged()
                || appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION
                || getWidgetSettings().disableScrolling) {
            // Inline agenda mode inflates the inline layout with AgendaInlineListWidgetService;
            // otherwise the agenda layout with AgendaListWidgetService is used.
            if (getWidgetSettings().isInlineAgendaDisplayMode()) {
                views = new RemoteViews(context.getPackageName(), getInlineAgendaLayoutId());
                if (!getWidgetSettings().disableScrolling) {
                    views.setRemoteAdapter(R.id.listview, getListServiceIntent(context, appWidgetId, AgendaInlineListWidgetService.class));
                }
            } else {
                views = new RemoteViews(context.getPackageName(), getAgendaLayoutId());
                if (!getWidgetSettings().disableScrolling) {
                    views.setRemoteAdapter(R.id.listview, getListServiceIntent(context, appWidgetId, AgendaListWidgetService.class));
                }
            }

            setupWrapWidgetContent(views);

            setupBackButton(views);

            // As in configureSimple, the preview replaces the inflated views and may end the build
            // before anything is pushed or cached.
            if (getPreviewRemoteView() != null) {
                views = getPreviewRemoteView();
                if (((PreviewRemoteView) views).manuallyUpdated(this)) {
                    return views;
                }
            }

            final LayoutElementSettings basePanelSettings = getWidgetSettings().basePanel;
            setupWidgetHeaderTitle(views, R.id.date_left, false);

            views.setInt(R.id.imageView, "setVisibility", View.GONE);

            setupNavigationButtons(views);
            setupHeader(views);
            setupIcons(views);
            setupBackground(views, appWidgetId, appWidgetManager, basePanelSettings.backgroundColor());

            setupDivider(views);

            if (getWidgetSettings().isMonthCalendarShow()) {
                //month-calendar
                views.setInt(R.id.top_toolbar, "setVisibility", View.VISIBLE);
                setupWidgetHeaderTitle(views, R.id.month_calendar_caption, true);
            } else {
                //not month calendar
                views.setInt(R.id.top_toolbar, "setVisibility", View.GONE);
            }

            if (appWidgetId > Constants.PREVIEW_WIDGET_ID_RANGE) {
                addOpenCalendar(views);
                addOpenCalendarItem(views, appWidgetId);
                addOpenPreferenceEvent(views, appWidgetId);
                addNewCalendarEntryEvent(views);
            }
            setupMonthCalendar(views);
            setupTimeline(views);
            setupRootPadding(views);
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
            if (widgetUpdateRequired) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
            }
            getWidgetSettings().setWidgetRemoteView(views);
        } else {
            // On reuse, only the list is told to reload, and the cached views are returned.
            if (widgetUpdateRequired) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
            }
        }
        return views;
    }

    @Override
    public void deploy(final SQLiteDatabase db) throws Exception {
        new DefaultWhiteTheme().deployAsTemplate(db);
        SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.MaxNumberOfEvents, "90"));

        SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.RelevantTimeFrameInDays, "30"));
        SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.Scaling, "1.0"));
        SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.ShowNotifications, "-1"));
        SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.PersistentNotification, Boolean.FALSE.toString()));
        SettingsManager.getInstance().saveAsGeneralTemplate(db, 0, new SimpleSetting(Settings.HideAddEventIcon, Boolean.FALSE.toString()));

        final List<LayoutElementSettings> settings = defaultWidgetAsNotification();

        // QueryManager.createLayout returns the id that the following saveAsTemplate calls attach
        // to.
        final int layoutId = QueryManager.createLayout(db, LAYOUT_ID, STYLE_IDS[5]);

        for (LayoutElementSettings layoutElement :
                settings) {
            SettingsManager.getInstance().saveAsTemplate(db, layoutId, layoutElement);
        }
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.ShowWeeksEvents, "false"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.AgendaDaysUppercase, "true"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.RoundCorners, "false"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.RoundBadges, "true"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.ShowCalendarColor, "false"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.UseBadgesColorFromCalendar, "true"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.HeaderType, "none"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.AgendaDayAlignLeft, "true"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));
        // Color.argb packs the separator color into the int 0xAAAAAAAA, which String.valueOf
        // writes as the signed decimal -1431655766.
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.argb(0xaa, 0xaa, 0xaa, 0xaa))));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, "false"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, "false"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.ProgressBarEnable, "false"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.ProgressBarUseCalendarColor, "false"));
        SettingsManager.getInstance().saveAsTemplate(db, layoutId, new SimpleSetting(Settings.MonthCalendarCurrentWeekColor, String.valueOf(0x0)));
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getLayoutID() {
        return LAYOUT_ID;
    }

    @Override
    public String[] getLayoutStyleIDs() {
        return STYLE_IDS;
    }

    /**
     * Builds the intent for a list factory service with the widget id. Widget hosts match adapter
     * intents with filterEquals, which ignores extras, so the intent's own URI form is copied into
     * its data. That makes each widget id, and any nonce, a distinct intent.
     */
    protected Intent getListServiceIntent(final Context context, final int appWidgetId, final Class<?> clazz) {
        final Intent intent = new Intent(context, clazz);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // When the Utility device check passes, a "nonce" extra is added: normally a fresh random
        // int saved to listViewNone, but the saved value is reused when isNextMonthEvent is true,
        // so the data URI stays the same.
        if (Utility.isHuawei()) {
            if (getWidgetSettings().isNextMonthEvent()) {
                intent.putExtra("nonce", getWidgetSettings().listViewNone);
            } else {
                final Random generator = new Random();
                final int nonce = generator.nextInt();
                intent.putExtra("nonce", nonce);
                getWidgetSettings().listViewNone = nonce;
            }
        }
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    public PreviewRemoteView getPreviewRemoteView() {
        return previewRemoteView;
    }

    @Override
    public String getStyleId() {
        return styleId;
    }

    public WidgetInstanceSettings getWidgetSettings() {
        return widgetSettings;
    }

    public boolean hasFloatingAddEventButton() {
        // The floating button is used unless add is hidden, whenever the header is invisible or
        // the widget is in simple mode without month calendar.
        return !widgetSettings.hideAddEventButton && (settingsLayerRequired() ||
                (getWidgetSettings().isSimpleDisplayMode() && !getWidgetSettings().isMonthCalendarShow()));
    }

    @Override
    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setContext(final Context context) {
        this.context = context;
    }

    public void setDailyLayoutId(final int layoutId) {
        agendaLayoutIs = layoutId;
    }

    @Override
    public void setForceUpdate(final boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setPreviewRemoteView(final PreviewRemoteView previewRemoteView) {
        this.previewRemoteView = previewRemoteView;
    }

    public void setSimpleLayoutId(final int layoutId) {
        simpleLayoutId = layoutId;
    }

    @Override
    public void setStyleId(final String styleId) {
        this.styleId = styleId;
    }

    public void setWidgetSettings(final WidgetInstanceSettings widgetSettings) {
        this.widgetSettings = widgetSettings;
    }

    public boolean settingsLayerRequired() {
        // The settings tap layer is needed exactly when the header is invisible.
        return getWidgetSettings().invisibleHeader;
    }

    public void setupTimeline(final RemoteViews views) {
        // Timeline rendering is handed to TimelineHelper with the context and widget id.
        final TimelineHelper timelineHelper = new TimelineHelper(context, getWidgetSettings().getAppWidgetId());
        timelineHelper.setupTimeline(views);
    }

    protected void setupWidgetHeaderTitle(final RemoteViews views, final int id, final boolean monthCalendar) {
        // An invisible header leaves the view's text untouched.
        if (getWidgetSettings().invisibleHeader) {
            return;
        }
        final Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        // The date shown is the selected day if one exists; with no selected day and a month other
        // than today's, it is the first day of the shown month.
        if (getWidgetSettings().hasSelectedDay()) {
            now = getWidgetSettings().getSelectedDay();
        }
        if (!getWidgetSettings().hasSelectedDay() && !getWidgetSettings().isMonthCalendarInTodaysMonth()) {
            //custom month
            calendar.setTime(getWidgetSettings().getMonthCalendarsCurrentMonth());
            // Only the day of month is set to 1; the time of day stays as returned by
            // getMonthCalendarsCurrentMonth.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            now = calendar.getTime();
        }
        final String widgetHeaderDateFormat = Utility.getWidgetHeaderDateFormat(context, getWidgetSettings(), monthCalendar).format(now);
        // Each newline in the formatted date starts a new part; week navigation may then replace
        // all the parts.
        String[] dateParts = widgetHeaderDateFormat.split("\n");

        if (getWidgetSettings().isNavigatingInWeek()) {
            dateParts = setupWeekNavigationHeader();
        }

        // With three parts, the first and third get the first-row style and the middle gets the
        // second-row style; the newlines are restored between them.
        if (dateParts.length == 3) {
            final SpannableString firstDatePart = new SpannableString(dateParts[0] + "\n");
            final SpannableString secondDatePart = new SpannableString(dateParts[1] + "\n");
            final SpannableString thirdDatePart = new SpannableString(dateParts[2]);
            getWidgetSettings().getHeaderFirstRow().apply(firstDatePart);
            getWidgetSettings().getHeaderSecondRow().apply(secondDatePart);
            getWidgetSettings().getHeaderFirstRow().apply(thirdDatePart);

            views.setTextViewText(id, new SpannableString(TextUtils.concat(firstDatePart, secondDatePart, thirdDatePart)));
        } else if (dateParts.length == 2) {
            // Outside agenda mode a leading newline pushes two-part headers down one line; simple
            // mode styles both parts as the first row.
            if (!getWidgetSettings().isAgendaDisplayMode()) {
                dateParts[0] = "\n" + dateParts[0];
            }
            final SpannableString firstDatePart = new SpannableString(dateParts[0] + "\n");
            final SpannableString secondDatePart = new SpannableString(dateParts[1]);
            getWidgetSettings().getHeaderFirstRow().apply(firstDatePart);
            if (getWidgetSettings().isSimpleDisplayMode()) {
                getWidgetSettings().getHeaderFirstRow().apply(secondDatePart);
            } else {
                getWidgetSettings().getHeaderSecondRow().apply(secondDatePart);
            }

            views.setTextViewText(id, new SpannableString(TextUtils.concat(firstDatePart, secondDatePart)));
        } else {
            // A single part gets the month caption style when monthCalendar is true, otherwise the
            // first-row style.
            final SpannableString firstDatePart = new SpannableString(dateParts[0]);
            if (monthCalendar) {
                getWidgetSettings().getHeaderMonthCalendar().apply(firstDatePart);
            } else {
                getWidgetSettings().getHeaderFirstRow().apply(firstDatePart);
            }
            views.setTextViewText(id, firstDatePart);
        }
    }
}
