/*
 * Receives every broadcast for the calendar home-screen widget and turns it into a settings
 * change, a launched activity or a redraw. It handles widget lifecycle callbacks, custom update,
 * heartbeat and restart actions, system time, boot and package events, and taps on list entries,
 * month-calendar cells and day-navigation buttons. Most paths end in onUpdate. For each widget id,
 * onUpdate refreshes the per-widget settings and events, sends event notifications, and then
 * either renders a layout or shows the widget-as-notification. The forceWidgetUpdate flag of each
 * instance decides whether that redraw is unconditional. Navigation handlers change the settings
 * first, then call update, then clear the next-month flag, and often post a delayed list scroll.
 */
package de.welnenor.android.calendar;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.activities.WidgetInstancesOverviewActivity;
import de.welnenor.android.calendar.core.ads.PromotionPopupManager;
import de.welnenor.android.calendar.core.calendar.CalendarActions;
import de.welnenor.android.calendar.core.calendar.CalendarActionsPopup;
import de.welnenor.android.calendar.core.database.WidgetContract;
import de.welnenor.android.calendar.core.eventnotifier.EventNotifier;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.layout.Layout;
import de.welnenor.android.calendar.core.layout.TimelineHelper;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.services.api26.HeartbeatService;
import de.welnenor.android.calendar.core.settings.BlurredBackground;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.KeyDecorator;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskBase;
import de.welnenor.android.calendar.core.tasks.google.AsyncTaskCallback;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.tasks.google.TaskManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CalendarWidgetProvider extends AppWidgetProvider implements AsyncTaskCallback {
    /**
     * Defaults to true, so an instance created by the framework through the no-arg constructor
     * always redraws. The initializer sets the field directly and skips the setter, so no
     * BlurredBackground reset happens here.
     */
    private boolean forceWidgetUpdate = true;
    /**
     * Android creates broadcast receivers through this no-arg constructor, so system-delivered
     * broadcasts run with the forced default.
     */
    public CalendarWidgetProvider() {
    }
    /**
     * @param forceWidgetUpdate whether the widgets are updated in any case
     */
    public CalendarWidgetProvider(boolean forceWidgetUpdate) {
        // Goes through the setter so that a true flag also resets the BlurredBackground singleton.
        this.setForceWidgetUpdate(forceWidgetUpdate);
    }
    /**
     * Starts the task data sync, then gathers the widget instance ids and runs onUpdate on a fresh
     * instance that carries the requested force flag. Non-forced calls, such as the heartbeat,
     * only redraw widgets that need it.
     */
    static public void updateAll(Context context, boolean forceWidgetUpdate) {
        TaskManager.getInstance(context).syncTaskData(context);

        int[] widgetIds = Utility.getAllWidgetInstanceIds(context, true);
        new CalendarWidgetProvider(forceWidgetUpdate)
                .onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
    }

    /**
     * Update the given widgetId
     * @param context
     * @param widgetId
     */
    static public void update(Context context, int widgetId) {
        // A single-widget update is always forced, so callers that have just changed a widget's
        // settings always get a redraw.
        new CalendarWidgetProvider(true)
                .onUpdate(context, AppWidgetManager.getInstance(context),  new int[]{ widgetId });
    }

    /**
     * Runs when the first instance of this widget is placed, and starts the background services
     * before the base class handles it.
     */
    @Override
    public void onEnabled(final Context context) {
        Utility.startServices(context);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(final Context context) {
        // Runs when the last home-screen instance is removed. Services are stopped only when the
        // widget-as-notification setting is Off, so they keep running while the notification
        // widget is in use.
        if (SettingsManager.getInstance().loadSetting(context,
                Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                Settings.UseWidgetAsNotification,
                PreferenceShowNotificationWidget.Off.toString()).equals(PreferenceShowNotificationWidget.Off.toString())) {
            Utility.stopServices(context);
        }
        super.onDisabled(context);

        // Called after the base class in every case, so the notification widget is re-evaluated
        // even though no home-screen instance is left.
        Utility.showWidgetAsNotification(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks first. Those actions then fall through the custom checks below and only
        // reach the service restart.
        super.onReceive(context, intent);
        final String action = intent.getAction();

        // INVALID_APPWIDGET_ID when the extra is missing, for example on system broadcasts such as
        // the time and boot actions.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (action == null) return;
        // Preview widgets are ignored for every action, including global ones.
        if (Utility.isPreviewWidget(widgetId)) return;

        if (action.equals("de.welnenor.android.calendar.core.WIDGET_UPDATE_ALL")) {
            // The force flag defaults to true when the sender left the extra out.
            updateAll(context, intent.getBooleanExtra("de.welnenor.android.calendar.core.WIDGET_UPDATE_ALL_FORCE_UPDATE", true));
            return;
        }

        if (action.equals("de.welnenor.android.calendar.core.WIDGET_UPDATE")) {
            // A targeted update without a widget id is dropped silently.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                update(context, widgetId);
            }
            return;
        }
        
        // Wall-clock changes affect day boundaries, so cached settings are dropped and all widgets
        // get a forced rebuild through a broadcast instead of a direct call.
        if (action.equals(Intent.ACTION_TIME_CHANGED)) {    //clear settings cache
            SettingsManager.getInstance().clearSettingsCache();
            Utility.broadcastUpdateAllWidgets(context, true);
            return;
        }

        // Handled the same way as a clock change, because a time-zone change moves the day
        // boundaries as well.
        if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {    //clear settings cache
            SettingsManager.getInstance().clearSettingsCache();
            Utility.broadcastUpdateAllWidgets(context, true);
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // After boot or an app update, starting services and re-showing the notification waits
            // 300 ms on the main looper, and the receiver returns at once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utility.startServices(context);
                    Utility.showWidgetAsNotification(context);
                }
            }, 300);
            return;
        }

        if (action.equals("de.welnenor.android.calendar.action.REANIMATE_WIDGET_SERVICE")) {
            // Restarts services with the false flag instead of the default form used at boot.
            Utility.startServices(context, false);
            return;
        }

        if (action.equals("de.welnenor.android.calendar.action.HEARTBEAT_WIDGET_SERVICE")) {
            // Heartbeat pass: a non-forced update, so only widgets that are due or whose events
            // changed are redrawn, after which the heartbeat service is started again.
            updateAll(context, false);
            HeartbeatService.getInstance(context).start();
            return;
        }

        //make sure all services are running
        Utility.restartServices(context);

        // Tap on a list entry. A tap is routed in this order: changelog, empty-day placeholder,
        // task, promotion popup, contact, and finally the calendar item.
        if (action.equals("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ENTRY_CLICKED")) {
            // Sending ACTION_CLOSE_SYSTEM_DIALOGS is restricted from Android 12 (API 31), so it is
            // only sent on API 30 and below.
            if (Build.VERSION.SDK_INT <= 30) {
                //close open system dialogs
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }

            // Defaults to 0 rather than INVALID_APPWIDGET_ID, so a tap without a widget id fails
            // the range check below and does nothing.
            int clickedWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            if (clickedWidgetId > Constants.PREVIEW_WIDGET_ID_RANGE) {
                int clickedEventId = intent.getIntExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", 0);
                // The changelog entry opens the overview activity in a cleared new task with the
                // changelog flag set.
                if (clickedEventId == Constants.CHANGELOG_EVENT_ID) {
                    //open changelog
                    Intent startIntent = new Intent(context, WidgetInstancesOverviewActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver
                    // context, which has no task of its own.
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_SHOW_CHANGELOG", true);
                    context.startActivity(startIntent);
                    return;
                }

                //shall we add an event?
                boolean emptyDay = intent.getBooleanExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_IS_EMPTY_DAY_PLACEHOLDER", false);
                // An empty-day placeholder creates something for the tapped day instead of opening
                // an item.
                if (emptyDay) {
                    // Falls back to the current time if the placeholder carried no start time.
                    long millis = intent.getLongExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", new Date().getTime());
                    Date clickedDate = new Date(millis);

                    int widgetIdForTapOnPlusLabel = intent.getIntExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_CLICKED_WIDGET_ID", 0);
                    // Without the widget id extra the tap is consumed with no action, because the
                    // widget settings that pick event or task are unknown.
                    if (widgetIdForTapOnPlusLabel != 0) {
                        // Keeps the tapped day and copies in the current hour and minute. For
                        // example, a placeholder at 00:00 tapped at 14:37 yields that day at
                        // 14:37, while seconds and milliseconds remain those of the tapped time.
                        Calendar dateWithTimeOfNow = Calendar.getInstance();
                        dateWithTimeOfNow.setTime(clickedDate);
                        Calendar now = Calendar.getInstance();
                        now.setTime(new Date());
                        dateWithTimeOfNow.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                        dateWithTimeOfNow.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                        Date allDate = dateWithTimeOfNow.getTime();

                        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetIdForTapOnPlusLabel);
                        // A calendar event is created directly when the widget always creates
                        // events or has tasks disabled. Otherwise a popup lets the user choose.
                        if (settings.isAlwaysCreateEvent() || !settings.isTasksEnabled()) {
                            Utility.addEvent(context, allDate);
                        }
                        else {
                            Intent popupIntent = new Intent();
                            popupIntent.setClass(context, CalendarActionsPopup.class);
                            popupIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIdForTapOnPlusLabel);
                            popupIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_DUE_DATE, allDate.getTime());
                            popupIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", intent.getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
                            // The default popup type offers both event and task.
                            popupIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_EVENT_OR_TASK);
                            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            if (settings.isAlwaysCreateTask()) {
                                // Putting the same key again replaces the earlier type, so
                                // always-create-task skips the choice.
                                popupIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_TASK);
                            }
                            context.startActivity(popupIntent);
                        }
                    }
                    return;
                }

                // Task entries either open the task provider's app or an update popup.
                boolean isTaskEvent = intent.getBooleanExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_TASK_EVENT", false);
                if (isTaskEvent) {
                    int widgetIdForTapOnTaskEvent = intent.getIntExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_CLICKED_WIDGET_ID", 0);
                    if (widgetIdForTapOnTaskEvent != 0) {
                        String taskId = intent.getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID");
                        // Ids with the local-task prefix are never handed to an external app, and
                        // a null id counts as non-local.
                        boolean isLocalTask = taskId != null && taskId.startsWith(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX);
                        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetIdForTapOnTaskEvent);
                        String taskAppPackage = settings.getTaskAppPackage(intent.getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_PROVIDER"));
                        // The provider app is opened only when a package is configured and the
                        // task is not local. If that package has no launch intent, control falls
                        // through to the popup.
                        boolean openTaskProviderApp = taskAppPackage != null && !taskAppPackage.isEmpty() && !isLocalTask;
                        if (openTaskProviderApp) {
                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(taskAppPackage);
                            if (launchIntent != null) {
                                context.startActivity(launchIntent);
                                return;
                            }
                        }
                        // Update-task popup that carries the task id and provider copied from the
                        // tapped entry.
                        Intent popupIntent = new Intent();
                        popupIntent.setClass(context, CalendarActionsPopup.class);
                        popupIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIdForTapOnTaskEvent);
                        popupIntent.putExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID", intent.getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
                        popupIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TASK_PROVIDER, intent.getStringExtra(CalendarActionsPopup.POPUP_VIEW_TASK_PROVIDER));
                        popupIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_UPDATE_TASK);
                        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(popupIntent);
                    }
                    return;
                }

                boolean isPromoEvent = intent.getBooleanExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", false);
                // The promotion popup can consume the tap. Promotion entries themselves skip this
                // check so that tapping them reaches their own handling in openCalendarItem.
                if (!isPromoEvent && showPromotionPopup(context, widgetId)) {
                    return;
                }

                Uri contactLookupUri = null;
                // An entry linked to a contact opens the contacts app. Every other entry opens the
                // calendar app.
                Object contactLookupExtra = intent.getExtras().get("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI");
                if (contactLookupExtra != null)
                    contactLookupUri = (Uri)intent.getExtras().get("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.CONTACT_LOOKUP_URI");

                if (contactLookupUri != null) {
                    viewContact(context, contactLookupUri);
                } else {
                    openCalendarItem(context, intent);
                }
            }
            return;
        }

        // Starts a task sync for all widget instances and passes this instance as the callback, so
        // onTaskCompleted reports the result. The toast appears only when syncTasks returns true.
        if (action.equals("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_SYNC_TASKS")) {
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
            int[] allWidgetInstanceIds = Utility.getAllWidgetInstanceIds(context, true);
            if (new TaskAccessor(context).syncTasks(context, this, allWidgetInstanceIds, settings.disableToastsForSyncAndRefresh(), false)) {
                Toast.makeText(context, context.getString(de.welnenor.android.calendar.core.R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Records a dismissed event notification in this widget's settings.
        if (action.equals("de.welnenor.android.calendar.CalendarWidgetProvider.NOTIFICATION_DISMISSED")) {
            String eventId = intent.getStringExtra("eventId");
            // An empty id is not recorded.
            if (eventId.isEmpty()) return;
            // The new id is put in front of the stored string. Stored "ab" plus id "x" gives
            // "xab".
            String dismissed = eventId + SettingsManager.getInstance().loadSetting(context, widgetId, new KeyDecorator(Constants.DISMISSED_EVENT_IDS));
            // Capped at 5000 characters by cutting the end, so the oldest ids are dropped first.
            if (dismissed.length() > 5000) dismissed = dismissed.substring(0, 5000);
            SettingsManager.getInstance().save(context, widgetId, new SettingsManager.SimpleSetting(new KeyDecorator(Constants.DISMISSED_EVENT_IDS), dismissed));
            return;
        }

        // First tap on a month-calendar day selects it and redraws. A second tap on the day that
        // is already selected opens the calendar app at that time.
        if (action.equals(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_CLICKED)) {
            if (showPromotionPopup(context, widgetId)) return;

            // Checked after the promotion popup, so a popup can still appear for a tap without a
            // widget id.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            Long longDate = intent.getExtras().getLong(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, 0);
            // A missing day extra reads as 0 and ends handling.
            if (longDate == 0) return;
            Date clickedDate = new Date(longDate);
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
            if (settings.getMonthCalendarSelectedDay() != null &&
                    Utility.datesAreOnSameDay(settings.getMonthCalendarSelectedDay(), clickedDate)) {
                //open calendar app
                Utility.openCalendar(context, longDate);
            } else
            {   //just update calendar
                // The settings change comes first, then the redraw, and the next-month flag is
                // reset only after update has run.
                settings.evCalendarDayClicked(clickedDate);
                update(context, widgetId);
                settings.setIsNextMonthEvent(false);
            }
            return;
        }

        // Moves the month calendar forward and selects the day from the extra if one was sent. It
        // then redraws, resets the flag and scrolls the list back to the top.
        if (action.equals(CalendarActions.MONTH_CALENDAR_NEXT_MONTH)) {
            if (showPromotionPopup(context, widgetId)) return;

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
            settings.evNextMonthInMonthCalendar();
            Long longDate = intent.getExtras().getLong(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, 0);
            if (longDate != 0) settings.evCalendarDayClicked(new Date(longDate));
            update(context, widgetId);
            settings.setIsNextMonthEvent(false);
            scrollToTop(context, widgetId);
            return;
        }

        // Same sequence as the next-month handler, moving the month backwards.
        if (action.equals(CalendarActions.MONTH_CALENDAR_PREVIOUS_MONTH)) {
            if (showPromotionPopup(context, widgetId)) return;

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
            settings.evPreviousMonthInMonthCalendar();
            Long longDate = intent.getExtras().getLong(CalendarActions.MONTH_CALENDAR_CALENDAR_DAY_SELECTED_DAY, 0);
            if (longDate != 0) settings.evCalendarDayClicked(new Date(longDate));
            update(context, widgetId);
            settings.setIsNextMonthEvent(false);
            scrollToTop(context, widgetId);
            return;
        }

        // Unlike the other month actions, returning to today's month never shows the promotion
        // popup.
        if (action.equals(CalendarActions.MONTH_CALENDAR_RETURN_TO_TODAYS_MONTH)) {
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
            settings.evReturnToTodaysMonth();
            update(context, widgetId);
            settings.setIsNextMonthEvent(false);
            scrollToTop(context, widgetId);
            return;
        }

        // Next-day, previous-day and enable-navigation taps share the setup below. The first two
        // shift the selected day; the last jumps to today.
        if (action.equals(CalendarActions.ACTION_NEXT_DAY_CLICKED) ||
            action.equals(CalendarActions.ACTION_PREVIOUS_DAY_CLICKED) ||
            action.equals(CalendarActions.ACTION_ENABLE_NAVIGATION_CLICKED)) {
            if (showPromotionPopup(context, widgetId)) return;

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId);
            boolean updateOnly = false;
            // Starts as now. The enable-navigation branch uses it unchanged, as today.
            Date shiftedDate = new Date();
            if (!action.equals(CalendarActions.ACTION_ENABLE_NAVIGATION_CLICKED)) {
                boolean nextDay = action.equals(CalendarActions.ACTION_NEXT_DAY_CLICKED);
                Calendar beforeDateShiftCalendar = Calendar.getInstance();
                beforeDateShiftCalendar.setTime(new Date());
                Date beforeDateShift = shiftedDate;
                // The shift starts from the selected day when there is one, and otherwise from
                // now.
                if (settings.hasSelectedDay()) beforeDateShift = settings.getSelectedDay();
                // With no selected day and another month on show, the start is that month's edge
                // and no shift is applied (updateOnly). For example, pressing previous while a
                // 30-day month is shown selects its 30th.
                if (!settings.hasSelectedDay() && !settings.isMonthCalendarInTodaysMonth()) {
                    updateOnly = true;
                    beforeDateShiftCalendar.setTime(settings.getMonthCalendarsCurrentMonth());
                    if (!nextDay) { //go to last day of month
                        beforeDateShiftCalendar.set(Calendar.DAY_OF_MONTH, beforeDateShiftCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                    else {  //go to first day of month
                        beforeDateShiftCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                    beforeDateShift = beforeDateShiftCalendar.getTime();
                }

                beforeDateShiftCalendar.setTime(beforeDateShift);
                int beforeDateShiftDay = beforeDateShiftCalendar.get(Calendar.DAY_OF_MONTH);
                if (!updateOnly) {
                    // Number of days to step: 7 in week navigation, otherwise 1.
                    long dayInMillis = (settings.isWeekNavigation() ? 7 : 1);
                    if (nextDay) {
                        shiftedDate = new Date(beforeDateShift.getTime() + TimeUnit.DAYS.toMillis(dayInMillis));
                    } else {
                        shiftedDate = new Date(beforeDateShift.getTime() - TimeUnit.DAYS.toMillis(dayInMillis));
                    }
                } else {
                    // At a month edge the first press only selects the edge day.
                    shiftedDate = beforeDateShift;
                }
                beforeDateShiftCalendar.setTime(shiftedDate);
                int afterDateShiftDay = beforeDateShiftCalendar.get(Calendar.DAY_OF_MONTH);
                // A month change is detected by comparing day-of-month values. Stepping a week
                // forward from the 28th to the 5th gives 5 < 28, so the month calendar advances. A
                // backward step to a larger day moves it back. When updateOnly is set both days
                // are equal, so the month never changes.
                if (nextDay && afterDateShiftDay < beforeDateShiftDay) {
                    settings.evNextMonthInMonthCalendar();
                }
                else if (!nextDay && afterDateShiftDay > beforeDateShiftDay) {
                    settings.evPreviousMonthInMonthCalendar();
                }
                settings.evCalendarDayClicked(shiftedDate);
                scrollToTop(context, widgetId);
            } else {    //navigation clicked
                if (settings.isMonthCalendarShow())
                    settings.setMonthCalendarSelectedMonth(shiftedDate);
                else {
                    settings.evCalendarDayClicked(shiftedDate);
                }
                RemoteViews updatedView = new RemoteViews(context.getPackageName(), R.layout.widget_simple_daily);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, updatedView);
                // Finds the first real entry (id -1 is skipped) that is today or later. Ongoing
                // entries that began earlier only set the position provisionally, and the search
                // stops at the first entry that begins today or at or after the end of today.
                Runnable scrollViewToEvent = new Runnable() {
                    @Override
                    public void run() {
                        Event[] events = SettingsManager.getInstance().getOrCreateWidgetSettings(context, widgetId).getEvents();
                        Date eventLast = Utility.getTodayDateWithLastPossibleTime();
                        Integer scrollToPosition = null;
                        if (events != null) {
                            Date today = new Date();
                            for (int i = 0; i < events.length; i++) {
                                    if (events[i].getEventId() == -1) continue;
                                    if (Utility.eventIsToday(events[i], today) ||
                                            events[i].getBegin().getTime() > today.getTime()) {
                                        scrollToPosition = i;
                                        if (Utility.datesAreOnSameDay(events[i].getBegin(), new Date()) ||
                                                events[i].getBegin().getTime() >= eventLast.getTime())
                                            break;
                                    }
                            }
                        }
                        if (events != null && scrollToPosition != null) {
                            int scrollToHeaderDayPosition = scrollToPosition + 5; //scroll 5 rows past the found event
                            RemoteViews updatedView = new RemoteViews(context.getPackageName(), R.layout.widget_simple_daily);
                            updatedView.setInt(R.id.listview, "smoothScrollToPosition", scrollToHeaderDayPosition);
                            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, updatedView);
                        }
                    }
                };
                // Redraw first, then reset the flag, and after 400 ms scroll to the found entry.
                // The return skips the shared redraw below so the widget is not updated twice.
                update(context, widgetId);
                settings.setIsNextMonthEvent(false);
                new Handler(Looper.getMainLooper()).postDelayed(scrollViewToEvent, 400);
                return;
            }
            // Shared end of the day-shift paths: redraw, then reset the next-month flag.
            update(context, widgetId);
            settings.setIsNextMonthEvent(false);
        }
    }

    /**
     * Waits 400 ms on the main looper. The partial update changes only the list's scroll position
     * and leaves the rest of the widget's views as they are.
     */
    private void scrollToTop(final Context context, final int widgetId) {
        //scroll the list back to its first entry after the update
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                RemoteViews updatedView = new RemoteViews(context.getPackageName(), R.layout.widget_simple_daily);
                updatedView.setInt(R.id.listview, "smoothScrollToPosition", 0);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, updatedView);
            }
        }, 400);
    }

    /**
     * view the contact with the given lookup uri
     * @param context
     * @param contactLookupUri
     */
    public void viewContact(Context context, Uri contactLookupUri) {
        // resolveActivity avoids an ActivityNotFoundException when no installed app can show the
        // contact. In that case the tap does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, contactLookupUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public void openCalendarItem(Context context, Intent intent) {
        //open calendar app and show event
        try {
            // A positive start time opens the calendar app at that moment through the calendar
            // provider's time URI. Otherwise the entry is a promotion or a specific event.
            long millis = intent.getExtras().getLong("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_START_IN_MILLIS");
            if (millis > 0) {
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, millis);
                Intent onClickIntent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(onClickIntent);
            }
            else {

                boolean isPromoEvent = intent.getBooleanExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.IS_PROMOTION_EVENT", false);
                if (isPromoEvent) {
                    // Promotion entries open PromotionActivity with the hide-promotion option
                    // available.
                    Intent startIntent = new Intent(context, PromotionActivity.class);
                    startIntent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, true);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startIntent);
                }
                else {
                    // The event is opened by its calendar id with begin and end extras, so the
                    // calendar app shows the tapped occurrence. Any missing value defaults to 0.
                    int clickedEventId = intent.getIntExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_ID", 0);
                    long eventStart = intent.getLongExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", 0);
                    long end = intent.getLongExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_END", 0);
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, clickedEventId);
                    Intent onClickIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    onClickIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart);
                    onClickIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);

                    onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(onClickIntent);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Show the promotion popup if needed and return true if it was shown. Use on top as follows:
     *       if (showPromotionPopup(context, widgetId)) return;
     * @param context
     * @param widgetId
     * @return
     */
    private boolean showPromotionPopup(Context context, int widgetId) {
        // Returns true when the manager showed a popup, and the caller then stops handling the
        // tap.
        return PromotionPopupManager.getInstance().showPromotionPopup(context, widgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes stored data for the deleted ids and cancels every notification of the app, not
        // only the ones for these widgets. The notification widget is then updated so onUpdate
        // re-posts it only if it is still enabled.
        WidgetContract.Widget.deleteWidget(context, appWidgetIds);
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        super.onDeleted(context, appWidgetIds);

        update(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        //invalidate the cached remoteViews
        SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).setWidgetRemoteView(null);
        // A changed size or other options drop the cached remote views. Both this widget and the
        // notification widget are redrawn with this instance's force flag, which is true for
        // system-created instances.
        int[] widgetIds = {appWidgetId, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION};
        onUpdate(context, appWidgetManager, widgetIds);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * When the timeline is enabled its time is refreshed. When it is disabled, one last refresh
     * runs after marking it hidden for today, and later calls skip it while that flag stays set.
     */
    private void updateTimelineTime(final Context context, final WidgetInstanceSettings settings, final int widgetId) {
        if (settings.isTimelineEnabled()) {
            new TimelineHelper(context, widgetId).updateTime();
        } else {
            if (!settings.isTimelineHiddenForToday()) {
                settings.setTimelineHiddenForToday(true);
                new TimelineHelper(context, widgetId).updateTime();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Checked once per batch instead of once per widget.
        boolean proVersion = Utility.isProVersion(context, InAppProduct.CalendarWidgetProForHomescreenWidget);

        // Walks the ids from last to first, each one independently. For a given id, settings are
        // loaded or created before anything else reads them.
        for (int i = appWidgetIds.length - 1; i >= 0; i--)  {
            int appWidgetId = appWidgetIds[i];

            WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);

            // Reloads the events. The result joins the redraw condition below, so changed events
            // trigger a redraw even on non-forced passes.
            boolean isUpdateNeeded = settings.updateEvents(forceWidgetUpdate);

            // Notifications are sent before the visibility check, so event notifications still go
            // out when the notification widget is hidden.
            EventNotifier.notify(context, forceWidgetUpdate, settings.getEvents(), appWidgetId);

            boolean isWidgetAsNotification = appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION;
            // The notification widget is cancelled and skipped when it is switched off, or when it
            // is set to lock screen only and the screen is unlocked.
            if (isWidgetAsNotification &&
                    (!settings.isShowWidgetAsNotification() ||
                    (settings.isWidgetNotificationOnlyOnLockscreen() && !Utility.isScreenLocked(context)))) {
                Utility.cancelNotification(context, appWidgetId);
                continue;
            }

            // Non-forced passes refresh only the timeline of home-screen widgets, and only while
            // it is enabled or not yet hidden for today.
            if (!forceWidgetUpdate) {
                if (!isWidgetAsNotification && (settings.isTimelineEnabled() || !settings.isTimelineHiddenForToday())) {
                    updateTimelineTime(context, settings, appWidgetId);
                }
            }

            // Redraw when forced, when Utility reports the widget is due, or when the events
            // changed.
            if (forceWidgetUpdate || Utility.isUpdatedNeededForWidget(settings) || isUpdateNeeded) {
                if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
                    Utility.showWidgetAsNotification(context);
                } else {
                    // Widgets with scrolling disabled get a partial update built from the
                    // notification-style remote views. All others are rendered by a layout from
                    // the configured factory, which is told whether the pass is forced.
                    if (settings.isDisableScrolling()) {
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, Utility.getNotificationWidgetRemoteViews(context, appWidgetId,
                                proVersion));
                    } else {
                        Layout layout = AppConfigurationProvider.get().getLayoutFactory().createLayout();
                        layout.setForceUpdate(forceWidgetUpdate);
                        layout.configure(context, appWidgetManager, appWidgetId);
                    }
                }

                // Each redraw schedules this widget's next update time.
                Utility.setNextUpdateTime(context, appWidgetId);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // After a backup restore the system assigns new widget ids, so the stored widget records
        // are moved from the old ids to the new ones.
        WidgetContract.Widget.updateWidgetInstanceIds(context, oldWidgetIds, newWidgetIds);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE taskType, AsyncTaskBase.TASK_RESULT result) {
        // Receives the result of the sync started from the sync-tasks action. The toast needs an
        // OK result and a context, but a forced rebuild of all widgets is broadcast for every sync
        // result.
        if (taskType == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA) {
            if (result == AsyncTaskBase.TASK_RESULT.OK && result.getContext() != null) {
                Toast.makeText(result.getContext(), result.getContext().getString(de.welnenor.android.calendar.core.R.string.message_update_widgets), Toast.LENGTH_LONG).show();
            }
            Utility.broadcastUpdateAllWidgets(result.getContext(), true);
        }
    }

    public boolean isForceWidgetUpdate() {
        return forceWidgetUpdate;
    }

    public void setForceWidgetUpdate(boolean forceWidgetUpdate) {
        this.forceWidgetUpdate = forceWidgetUpdate;
        // A true flag also resets the BlurredBackground singleton, so a forced redraw starts from
        // a fresh background state.
        if (forceWidgetUpdate) BlurredBackground.getInstance().reset();
    }
}
