/*
 * Receives home-screen widget lifecycle broadcasts, system time, boot and package-replaced events,
 * and the app's own click and timer actions, and turns each into settings changes, service starts
 * or stops, activity launches or a widget redraw. onReceive first lets the base class route the
 * standard widget broadcasts to onUpdate, onDeleted, onEnabled and the other callbacks, then
 * handles the custom actions. Most custom actions change the per-widget WidgetInstanceSettings and
 * then call update, which builds a new provider with forced update and runs onUpdate for that
 * single id. onUpdate is the one render path: it refreshes events, posts event notifications, then
 * either re-posts the widget-as-notification, partially updates the remote views, or has a Layout
 * configure the widget, and finally schedules the next update time.
 */
package de.welnenor.android.agenda;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import de.welnenor.android.agenda.Ads.PromotionPopupManager;
import de.welnenor.android.agenda.Database.WidgetContract;
import de.welnenor.android.agenda.Layout.Layout;
import de.welnenor.android.agenda.Layout.LayoutFactory;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.agenda.Layout.Timeline.TimelineHelper;
import de.welnenor.android.agenda.Purchase.InAppProduct;
import de.welnenor.android.agenda.Services.API26.HeartbeatService;
import de.welnenor.android.agenda.Settings.KeyDecorator;
import de.welnenor.android.agenda.Settings.PreferenceShowNotificationWidget;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.Tasks.TaskManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CalendarWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast action for a dismissed event notification; it is built from the class name
     * so it cannot clash with other apps' actions, and onReceive matches on it to record the
     * dismissed event id.
     */
    public static final String ACTION_NOTIFICATION_DISMISSED =
            CalendarWidgetProvider.class.getCanonicalName() + ".NOTIFICATION_DISMISSED";
    /**
     * When true, onUpdate redraws every widget and passes the flag to the event refresh, the
     * notifier and the layout; when false, widgets are redrawn only if Utility or the event
     * refresh reports a change. Instances the system creates keep the default of true.
     */
    private boolean forceWidgetUpdate = true;

    //default constructor is used when the system instantiates the receiver
    public CalendarWidgetProvider() {
    }

    /**
     * Used by update and updateAll, which create a private instance to run onUpdate directly
     * rather than going through a broadcast.
     */
    public CalendarWidgetProvider(boolean forceWidgetUpdate) {
        this.forceWidgetUpdate = forceWidgetUpdate;
    }

    /**
     * Returns true when the promotion manager decided to show its popup for this widget; callers
     * then stop handling the click.
     */
    private boolean showPromotionPopup(Context context, int appWidgetId) {
        return PromotionPopupManager.getInstance().showPromotionPopup(context, appWidgetId);
    }

    /**
     * Forces a full redraw of one widget, bypassing the change checks in onUpdate; the click
     * handlers use this after changing the widget's settings.
     */
    public static void update(Context context, int appWidgetId) {
        CalendarWidgetProvider calendarWidgetProvider = new CalendarWidgetProvider(true);
        calendarWidgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
    }

    /**
     * Task data is synced before the widgets are rendered, so the task entries drawn in this pass
     * are the synced ones. The forceUpdate flag decides whether unchanged widgets are redrawn.
     */
    public static void updateAll(Context context, boolean forceUpdate) {
        TaskManager.getInstance(context).syncTaskData();
        int[] widgetIds = Utility.getAllWidgetInstanceIds(context, true);
        CalendarWidgetProvider calendarWidgetProvider = new CalendarWidgetProvider(forceUpdate);
        calendarWidgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
    }

    /**
     * Only widgets with the timeline enabled get their time marker moved; the helper is created
     * per call for the given widget id.
     */
    private void updateTimelineTime(final Context context, WidgetInstanceSettings widgetInstanceSettings, int appWidgetId) {
        if (widgetInstanceSettings.timelineEnabled) {
            TimelineHelper timelineHelper = new TimelineHelper(context, appWidgetId);
            timelineHelper.updateTime();
        }
    }

    /**
     * A size or options change clears the remembered background image and the cached RemoteViews
     * so the next render builds both anew at the new size. The notification widget id is refreshed
     * in the same pass alongside the resized widget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetInstanceSettings widgetInstanceSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        widgetInstanceSettings.lastBackgroundImage = new WidgetImage(0, 0, 0);
        widgetInstanceSettings.setWidgetRemoteView(null);
        onUpdate(context, appWidgetManager, new int[]{appWidgetId, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION});
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Rows for the removed ids are deleted first, then every notification posted by this app is
     * cancelled, and finally the widget-as-notification is rendered again so it is re-posted if it
     * is still enabled.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetContract.Widget.deleteWidget(context, appWidgetIds);
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        super.onDeleted(context, appWidgetIds);
        //refresh the widget shown as notification
        CalendarWidgetProvider.update(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
    }

    /**
     * Runs when the last home-screen widget is removed. The setting is read with Off as the
     * default, so a missing value also counts as off; services are stopped only then, because the
     * notification widget still needs them otherwise.
     */
    @Override
    public void onDisabled(Context context) {
        boolean notificationWidgetOff = SettingsManager.getInstance().loadSetting(
                context,
                Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                Settings.UseWidgetAsNotification,
                PreferenceShowNotificationWidget.Off.toString()
        ).equals(PreferenceShowNotificationWidget.Off.toString());

        // With the notification widget switched on, the services keep running so it can go on
        // updating.
        if (notificationWidgetOff)
            Utility.stopServices(context);

        super.onDisabled(context);
        // Called after the base class so the widget-as-notification is shown or hidden according
        // to its setting even though no home-screen widget is left.
        Utility.showWidgetAsNotification(context);
    }

    /**
     * The background services start when the first widget is placed; onDisabled stops them again
     * when the last one is removed and the notification widget is off.
     */
    @Override
    public void onEnabled(Context context) {
        //Enter relevant functionality for when the first widget is created
        Utility.startServices(context);
        super.onEnabled(context);
    }

    /**
     * Dispatch order matters: the base class handles the standard widget broadcasts first, then
     * null actions and preview widgets are dropped, time changes redraw everything, boot and
     * package replacement restart services, and every remaining action restarts services before
     * its own branch runs.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        // A missing widget id becomes INVALID_APPWIDGET_ID here, while several branches below read
        // the id again with 0 as their default and compare against 0.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (action == null) {
            return;
        }

        if (Utility.isPreviewWidget(appWidgetId)) {
            return;
        }
        // The settings cache is cleared before the forced redraw so that date-based values are
        // recomputed for the new clock or time zone; both branches are the same.
        if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            SettingsManager.getInstance().clearSettingsCache();
            CalendarWidgetProvider.updateAll(context, true);
            return;
        }else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            SettingsManager.getInstance().clearSettingsCache();
            CalendarWidgetProvider.updateAll(context, true);
            return;
        }
        // The start is posted to the main looper with a 300 ms delay instead of running inside the
        // receiver call.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utility.startServices(context);
                    Utility.showWidgetAsNotification(context);
                }
            }, 300);
        } else if (action.equals("de.welnenor.android.calendar.action.REANIMATE_WIDGET_SERVICE")) {
            Utility.startServices(context, false);
        }else if (action.equals("de.welnenor.android.calendar.action.HEARTBEAT_WIDGET_SERVICE")) {
            CalendarWidgetProvider.updateAll(context, false);
            HeartbeatService.getInstance(context).start();
        } else {
            // Runs for every action not handled above, including the standard widget broadcasts
            // already routed by the base class.
            Utility.restartServices(context);
            if (action.equals("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED")) {
                // Closes system dialogs such as the notification shade, so the activity started
                // next is not hidden behind it when the entry was tapped in the
                // widget-as-notification.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // The id is read again with a default of 0 and compared with the preview range;
                // ids at or below that bound are ignored for clicks.
                if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) <= Constants.PREVIEW_WIDGET_ID_RANGE) {
                    return;
                }

                // Task entries do not open the calendar app; they open the popup in update-task
                // mode with the task id copied from the click intent.
                if (intent.getBooleanExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_TASK_EVENT", false)) {
                    Intent openTaskIntent = new Intent(context, CalendarActionsPopup.class);
                    openTaskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                    openTaskIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", intent.getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
                    openTaskIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_UPDATE_TASK);
                    openTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(openTaskIntent);
                    return;
                }

                // A click on the promotion entry itself skips the promotion popup; any other entry
                // click may be taken over by the popup, which then ends handling.
                if (!intent.getBooleanExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", false)) {
                    if (showPromotionPopup(context, appWidgetId)) {
                        return;
                    }
                }

                // An entry that carries a contact lookup URI opens that contact, otherwise the
                // calendar item is opened.
                Uri contactUri = null;
                if(intent.getExtras().get("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI") != null){
                    contactUri = (Uri) intent.getExtras().get("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI");
                }

                if(contactUri != null){
                    viewContact(context,contactUri);
                }else{
                    openCalendarItem(context, intent);
                }

            } else if (action.equals("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_CLICKED")) {
                // Add-event click. The start date is chosen in this order: an explicit date extra
                // above zero, then the month calendar's selected day, then the current time.
                WidgetInstanceSettings widgetInstanceSetting = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Long specificActiondate = intent.getLongExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_DATE", 0);

                // Creating an event directly happens when the widget always creates events or
                // tasks are disabled; otherwise a popup lets the user choose between event and
                // task.
                if (widgetInstanceSetting.isAlwaysCreateEvent() || !widgetInstanceSetting.tasksEnabled) {
                    Date startDate = new Date();
                    if (specificActiondate > 0) {
                        startDate = new Date(specificActiondate);
                    } else {
                        if (widgetInstanceSetting.hasSelectedDay()) {
                            startDate = widgetInstanceSetting.monthCalendarSelectedDay;
                        }
                    }
                    Utility.addEvent(context, startDate);
                    return;
                }
                // The same POPUP_VIEW_TYPE key is written again below when the widget always
                // creates tasks; the later putExtra replaces the choice mode with add-task mode.
                Intent openTaskIntent = new Intent(context, CalendarActionsPopup.class);
                openTaskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                openTaskIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", intent.getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
                openTaskIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_DATE", specificActiondate);
                openTaskIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_EVENT_OR_TASK);
                openTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (widgetInstanceSetting.isAlwaysCreateTask()) {
                    openTaskIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_TASK);
                }

                context.startActivity(openTaskIntent);

            } else if (action.equals(CalendarWidgetProvider.ACTION_NOTIFICATION_DISMISSED)) {
                // Dismissed event ids are stored per widget as one string. The new id is prepended
                // with no separator inserted here, so the newest ids sit at the front.
                String eventId = intent.getStringExtra("eventId");
                if (!eventId.isEmpty()) {
                    String oldDismissesIds = SettingsManager.getInstance().loadSetting(context, appWidgetId, new KeyDecorator(Constants.DISMISSED_EVENT_IDS));
                    String newDismissedIds = eventId + oldDismissesIds;
                    // Cutting to the first 5000 characters drops the oldest ids at the tail. For
                    // example, a 40-character new id plus 4980 stored characters gives 5020
                    // characters, and the last 20 stored characters are lost.
                    if (newDismissedIds.length() > 5000) {
                        newDismissedIds = newDismissedIds.substring(0, 5000);
                    }
                    SettingsManager.getInstance().save(context, appWidgetId, new SettingsManager.SimpleSetting(new KeyDecorator(Constants.DISMISSED_EVENT_IDS), newDismissedIds));
                }
            } else if (action.equals(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_CLICKED)) {
                if (showPromotionPopup(context, appWidgetId)) return;
                // An id of 0 means the click intent carried no widget id, so there is no widget
                // settings object to change.
                if (appWidgetId == 0) return;

                Long selectedDay = intent.getExtras().getLong(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, 0);
                if (selectedDay == 0) return;
                Date selectedDate = new Date(selectedDay);

                WidgetInstanceSettings widgetInstanceSetting = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
                if (widgetInstanceSetting.monthCalendarSelectedDay != null && Utility.datesAreOnSameDay(widgetInstanceSetting.monthCalendarSelectedDay, selectedDate)) {
                    Utility.openCalendar(context, selectedDay);
                } else {
                    widgetInstanceSetting.evCalendarDayClicked(selectedDate);
                    update(context, appWidgetId);
                    // The next-month flag is cleared only after the forced redraw, so the render
                    // done by update still sees the value set by the event handler.
                    widgetInstanceSetting.setIsNextMonthEvent(false);
                }
            } else if (action.equals(CalendarActions.MONTH_CALENDAR_NEXT_MONTH)) {
                if (showPromotionPopup(context, appWidgetId)) return;
                if (appWidgetId == 0) return;
                WidgetInstanceSettings widgetInstanceSetting = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
                widgetInstanceSetting.evNextMonthInMonthCalendar();

                Long selectedDay = intent.getExtras().getLong(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, 0);
                if (selectedDay != 0) {
                    Date selectedDate = new Date(selectedDay);
                    widgetInstanceSetting.evCalendarDayClicked(selectedDate);
                }
                update(context, appWidgetId);
                widgetInstanceSetting.setIsNextMonthEvent(false);
            } else if (action.equals(CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH)) {
                if (showPromotionPopup(context, appWidgetId)) return;
                if (appWidgetId == 0) return;
                WidgetInstanceSettings widgetInstanceSetting = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
                widgetInstanceSetting.evPreviousMonthInMonthCalendar();

                Long selectedDay = intent.getExtras().getLong(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, 0);
                if (selectedDay != 0) {
                    Date selectedDate = new Date(selectedDay);
                    widgetInstanceSetting.evCalendarDayClicked(selectedDate);
                }
                update(context, appWidgetId);
                widgetInstanceSetting.setIsNextMonthEvent(false);
            } else if (action.equals(CalendarActions.MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH)) {
                if (appWidgetId == 0) return;
                WidgetInstanceSettings widgetInstanceSetting = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
                widgetInstanceSetting.evReturnToTodaysMonth();
                update(context, appWidgetId);
                widgetInstanceSetting.setIsNextMonthEvent(false);
            } else if (action.equals(CalendarActions.ACTION_NEXT_DAY_CLICKED) || action.equals(CalendarActions.ACTION_PREVIOUS_DAY_CLICKED)) {
                if (showPromotionPopup(context, appWidgetId)) return;
                if (appWidgetId == 0) return;
                WidgetInstanceSettings widgetInstanceSetting = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
                boolean nextDay = false;
                if (action.equals(CalendarActions.ACTION_NEXT_DAY_CLICKED)) {
                    nextDay = true;
                }
                java.util.Calendar calendar = java.util.Calendar.getInstance();

                calendar.setTime(new Date());
                boolean keepMonth = false;
                // Without a selected day and while today's month is shown, the step starts from
                // the current date.
                Date keepDay = new Date();
                if (widgetInstanceSetting.hasSelectedDay()) {
                    keepDay = widgetInstanceSetting.getSelectedDay();
                }

                // Example: the widget shows March of another year with nothing selected and
                // previous is pressed. The calendar is set to that month, the day becomes the
                // actual maximum, 31, and keepMonth stops the shift, so March 31 is selected.
                if (!widgetInstanceSetting.hasSelectedDay() && !widgetInstanceSetting.isMonthCalendarInTodaysMonth()) {
                    keepMonth = true;
                    calendar.setTime(widgetInstanceSetting.getMonthCalendarsCurrentMonth());
                    if (!nextDay) {
                        calendar.set(java.util.Calendar.DAY_OF_MONTH, calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
                    } else {
                        calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
                    }
                    keepDay = calendar.getTime();
                }

                calendar.setTime(keepDay);
                // Wrapping is detected by comparing day-of-month before and after the step instead
                // of comparing months.
                int dayBeforeChange = calendar.get(java.util.Calendar.DAY_OF_MONTH);

                if (!keepMonth) {
                    if (nextDay) {
                        // The step adds or subtracts 24 hours in milliseconds, not one calendar
                        // day.
                        keepDay = new Date(keepDay.getTime() + TimeUnit.DAYS.toMillis(1));
                    } else {
                        keepDay = new Date(keepDay.getTime() - TimeUnit.DAYS.toMillis(1));
                    }
                }
                calendar.setTime(keepDay);
                int dayAfterChange = calendar.get(java.util.Calendar.DAY_OF_MONTH);
                // Example: the selected day is January 31 and next is pressed; adding one day
                // gives February 1, and 1 < 31 moves the month calendar forward. Stepping back
                // from March 1 to February 28 gives 28 > 1 and moves it back.
                if (nextDay && dayAfterChange < dayBeforeChange) {
                    widgetInstanceSetting.evNextMonthInMonthCalendar();
                } else if (!nextDay && dayAfterChange > dayBeforeChange) {
                    widgetInstanceSetting.evPreviousMonthInMonthCalendar();
                }

                // The new day is selected after any month change, then the widget is redrawn.
                widgetInstanceSetting.evCalendarDayClicked(keepDay);
                update(context, appWidgetId);
                widgetInstanceSetting.setIsNextMonthEvent(false);
            }
        }
    }

    /**
     * Restoring from a backup gives widgets new ids; the stored rows are moved to the new ids
     * before the base class runs.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Migrate entries in widget table to the widget ids assigned after restore
        WidgetContract.Widget.updateWidgetInstanceIds(context, oldWidgetIds, newWidgetIds);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * The ids are processed from last to first. For each id the events are refreshed and event
     * notifications are posted before the widget-as-notification visibility check, so
     * notifications are still raised when that widget is hidden.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Read once per call and reused for every widget in the loop.
        boolean isProDisplayVersion = Utility.isProVersion(context, InAppProduct.CalendarWidgetProForHomescreenWidget);

        for (int i = appWidgetIds.length - 1; i >= 0; i--) {
            int appWidgetId = appWidgetIds[i];
            WidgetInstanceSettings widgetInstanceSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
            boolean eventsUpdated = widgetInstanceSettings.updateEvents(forceWidgetUpdate);
            EventNotifier.notify(context, forceWidgetUpdate, widgetInstanceSettings.getEvents(), appWidgetId);
            boolean widgetAsNotification = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
            // The widget-as-notification is removed and skipped when it is switched off, or when
            // it should show only on the lock screen and the screen is unlocked.
            if (widgetAsNotification && (
                    !widgetInstanceSettings.showWidgetAsNotification ||
                            (widgetInstanceSettings.widgetNotificationOnlyOnLockscreen && !Utility.isScreenLocked(context)))
            ) {
                Utility.cancelNotification(context, appWidgetId);
                continue;
            }

            // The timeline marker is moved on every pass for home-screen widgets, even when the
            // rest of the widget is not redrawn below.
            if (!widgetAsNotification) {
                if (widgetInstanceSettings.timelineEnabled) {
                    updateTimelineTime(context, widgetInstanceSettings, appWidgetId);
                }
            }

            // On an unforced pass only the agenda's day and time values are refreshed; a forced
            // pass redraws the whole widget below.
            if (!forceWidgetUpdate) {
                SimpleLayout.updateAgendaDayTime(context, widgetInstanceSettings);
            }

            // A redraw happens when it is forced, when Utility reports that the widget needs an
            // update, or when the event refresh found changes.
            if (forceWidgetUpdate || Utility.isUpdatedNeededForWidget(widgetInstanceSettings) || eventsUpdated) {
                if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
                    // The notification widget is rendered by re-posting the whole notification
                    // rather than through the AppWidgetManager.
                    Utility.showWidgetAsNotification(context);
                } else if (widgetInstanceSettings.disableScrolling) {
                    //update only UI
                    RemoteViews notificationWidgetRemoteViews = Utility.getNotificationWidgetRemoteViews(context, appWidgetId, isProDisplayVersion);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, notificationWidgetRemoteViews);
                } else {
                    // The factory picks the layout for this widget; the force flag must be set
                    // before configure, which builds and pushes the views.
                    Layout layout = LayoutFactory.create(context, appWidgetId);
                    layout.setForceUpdate(forceWidgetUpdate);
                    layout.configure(context, appWidgetManager, appWidgetId);
                }

                // The next update time is scheduled only for widgets redrawn in this pass.
                Utility.setNextUpdateTime(context, appWidgetId);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Opens the tapped item in one of three ways: a start time above zero opens the calendar app
     * at that moment through the calendar provider's time URI, a promotion entry opens the
     * promotion activity, and any other entry opens the event by id with its begin and end times.
     * Any exception during the launch is caught and ignored, so a failed launch leaves the tap
     * without effect.
     */
    public void openCalendarItem(Context context, Intent intent) {
        try {
            Long timeToOpen = intent.getExtras().getLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS");
            if (timeToOpen > 0) {
                // The resulting URI has the form of the calendar content URI followed by time and
                // the milliseconds, for example .../time/1700000000000.
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, timeToOpen);
                Intent intent1 = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            } else {
                if (intent.getBooleanExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", false)) {
                    Intent openPlayIntent = new Intent(context, PromotionActivity.class);
                    // Tells the promotion activity that the promotion entry can be hidden.
                    openPlayIntent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, true);
                    openPlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(openPlayIntent);
                } else {
                    // Read as int with 0 as default; withAppendedId then builds the event URI from
                    // it, so a missing extra yields event id 0.
                    int eventId = intent.getIntExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", 0);
                    long startTime = intent.getLongExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", 0);
                    long endTime = intent.getLongExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", 0);
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                    Intent calendarIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                    calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(calendarIntent);
                }
            }
        } catch (Exception e) {
            //swallow
        }
    }

    /**
     * Starts the contact viewer only when some activity can handle the URI; otherwise the tap does
     * nothing.
     */
    public void viewContact(Context context, Uri uri){
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
