/*
 * Checks which activity each tap on a placed calendar widget starts. Each test seeds the
 * Robolectric device through DeviceData with a calendar, events or a contact, places the widget
 * through HomeScreen, may change a per-widget setting, and then calls tapRow or tap. tapRow finds
 * a list row by its rendered text and passes it to tap. tap applies the widget's current
 * RemoteViews, puts the row into the widget's ListView as a collection child, clicks the target
 * view, idles the looper and returns the next started activity. A setting must be saved through
 * setSetting before any tap that depends on it, because setSetting clears the settings cache and
 * re-renders the widget.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.activities.WidgetInstancesOverviewActivity;
import de.welnenor.android.calendar.core.calendar.CalendarActionsPopup;
import de.welnenor.android.calendar.core.events.ChangelogEvent;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.promotion.PromotionPopupActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Taps on a placed widget: the click goes through the widget's real RemoteViews as the home screen
 * applies them (a list row merges its fill-in intent into the list's template and the broadcast
 * reaches CalendarWidgetProvider), and the activity that this starts is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {
    /**
     * Reassigned before every test by setUp, so no test sees another test's device.
     */
    private Application app;
    private long calendarId;

    @Before
    public void setUp() {
        app = HomeScreen.setUpDevice();
        // Every event in these tests is inserted into this one calendar, and the returned id links
        // each event to it.
        calendarId = DeviceData.insertCalendar(app.getContentResolver(), "Work", 0xFF3F51B5);
    }

    @Test
    public void eventRowTapOpensTheEventWithItsTimesInTheCalendarApp() throws Exception {
        // The first time is tomorrow at 16:00 and the second is three days from now at 14:00, so
        // the two events are future times on different days.
        long dentist = at(1, 16), review = at(3, 14);
        long dentistId = DeviceData.insertEvent(app.getContentResolver(), calendarId, "Dentist", dentist, dentist + TimeUnit.MINUTES.toMillis(45), null);
        long reviewId = DeviceData.insertEvent(app.getContentResolver(), calendarId, "Project review", review, review + TimeUnit.HOURS.toMillis(1), "Room 2");
        int appWidgetId = HomeScreen.placeWidget();

        // The two rows must each carry their own event id and times, which shows that every row's
        // own fill-in intent reaches the provider rather than a shared one.
        assertOpensEvent(tapRow(appWidgetId, "Dentist", R.id.click_layer), dentistId, dentist, dentist + TimeUnit.MINUTES.toMillis(45));
        assertOpensEvent(tapRow(appWidgetId, "Project review", R.id.click_layer), reviewId, review, review + TimeUnit.HOURS.toMillis(1));
    }

    @Test
    public void headerDayHeaderSettingsAndAddIconTaps() throws Exception {
        long review = at(3, 14);
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Project review", review, review + TimeUnit.HOURS.toMillis(1), null);
        int appWidgetId = HomeScreen.placeWidget();

        long before = System.currentTimeMillis();
        // The header date opens the calendar app's time URI, and its millisecond value may not
        // exceed before, the time read just before the tap.
        Intent header = tap(appWidgetId, null, R.id.date_left);
        assertEquals(Intent.ACTION_VIEW, header.getAction());
        assertEquals("com.android.calendar", header.getData().getAuthority());
        assertEquals("time", header.getData().getPathSegments().get(0));
        assertTrue(Long.parseLong(header.getData().getLastPathSegment()) <= before);

        // The day header above a row opens the calendar at the event's exact start, so for the
        // event three days ahead at 14:00 the URI ends with that same millisecond value.
        Intent day = tapRow(appWidgetId, "Project review", R.id.agenda_day_click_layer);
        assertEquals(ContentUris.appendId(CalendarContract.CONTENT_URI.buildUpon().appendPath("time"), review).build(), day.getData());

        Intent settings = tap(appWidgetId, null, R.id.settings_icon);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // A default of -1 makes the check fail when the widget id extra is missing.
        assertEquals(appWidgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // tasks are off: the add icon opens the calendar app's insert screen at now
        Intent add = tap(appWidgetId, null, R.id.add_event_icon);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, add.getData());
        // The begin time is taken as now when the tap happens, so it is only required to lie
        // within a minute of before.
        assertTrue(Math.abs(add.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) - before) < TimeUnit.MINUTES.toMillis(1));
    }

    @Test
    public void emptyDayTapAddsAnEventThereOrOpensThePopupAsTheSettingsSay() throws Exception {
        // Records a purchase of the product with task integration before the widget is placed, so
        // the later tasks setting applies to a buyer of that product.
        BillingClient.addPurchaseForTests(app, InAppProduct.CalendarWidgetProWithTaskIntegration.getType(), InAppProduct.CalendarWidgetProWithTaskIntegration.getSku());
        long dentist = at(1, 16);
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Dentist", dentist, dentist + TimeUnit.HOURS.toMillis(1), null);
        int appWidgetId = HomeScreen.placeWidget();
        // Day 2 has no events, because the only event is on day 1, so this setting is what gives
        // it a row.
        setSetting(appWidgetId, Settings.ShowAgendaDaysWithoutEvents, "true");
        long emptyDayStart = at(2, 0);
        // The empty day's text is its upper-cased date without the weekday, then " | ", then the
        // no-events string. tapRow joins visible texts with the same " | ", so this matches across
        // two adjacent text views.
        String emptyDay = Utility.getDateFormatWithoutDay(app).format(new Date(emptyDayStart)).toUpperCase() + " | " + app.getString(R.string.general_no_events);

        Intent insert = tapRow(appWidgetId, emptyDay, R.id.click_layer);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // Only the day is compared, so any hour works: a begin of day 2 at 09:00 truncates to
        // at(2, 0).
        assertEquals(emptyDayStart, startOfDay(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)));

        // With tasks on, the same tap no longer inserts directly and starts the choice popup
        // instead.
        setSetting(appWidgetId, Settings.TasksEnabledYCWOffline, "true");
        Intent popup = tapRow(appWidgetId, emptyDay, R.id.click_layer);
        assertEquals(CalendarActionsPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(CalendarActionsPopup.POPUP_VIEW_ADD_EVENT_OR_TASK, popup.getStringExtra(CalendarActionsPopup.POPUP_VIEW_TYPE));
        assertEquals(appWidgetId, popup.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The shadow only records the popup's intent, so the popup is started by hand. The queue
        // is then cleared so the next read sees only what its button starts.
        ActivityController<CalendarActionsPopup> chooser = Robolectric.buildActivity(CalendarActionsPopup.class, popup).setup();
        shadowOf(app).clearNextStartedActivities();
        assertTrue(chooser.get().findViewById(de.welnenor.android.calendar.core.R.id.add_calendar_event).performClick());
        // Choosing to add an event closes the popup and forwards the empty day as the begin time.
        assertTrue(chooser.get().isFinishing());
        Intent added = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, added.getAction());
        assertEquals(emptyDayStart, startOfDay(added.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)));

        // the add icon opens the popup too; closed without a choice it starts nothing
        Intent addIcon = tap(appWidgetId, null, R.id.add_event_icon);
        assertEquals(CalendarActionsPopup.class.getName(), addIcon.getComponent().getClassName());
        ActivityController<CalendarActionsPopup> closed = Robolectric.buildActivity(CalendarActionsPopup.class, addIcon).setup();
        shadowOf(app).clearNextStartedActivities();
        // A back press closes the popup without a choice. Idling lets the finish run, and no
        // activity may follow.
        closed.get().onBackPressed();
        HomeScreen.idle();
        assertTrue(closed.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void contactRowTapOpensTheContact() throws Exception {
        long contactId = DeviceData.insertContact(app.getContentResolver(), "Ann Lee", null);
        LocalDate birthday = LocalDate.now().plusDays(2);
        // The birthday is written without a year as --MM-dd, so a date of 5 March gives --03-05.
        DeviceData.insertContactEvent(app.getContentResolver(), contactId, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
                String.format("--%02d-%02d", birthday.getMonthValue(), birthday.getDayOfMonth()), null);
        // a contacts app on the device
        ComponentName contacts = new ComponentName("com.android.contacts", "com.android.contacts.ViewContactActivity");
        // Registers a contacts activity with a VIEW filter for content URIs on the contacts
        // authority, so a contact VIEW intent resolves on the test device.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(contacts);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataAuthority(ContactsContract.AUTHORITY, null);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(contacts, filter);
        int appWidgetId = HomeScreen.placeWidget();
        // Turns on contact events for this widget and re-renders it before the row is looked up.
        setSetting(appWidgetId, Settings.ContactEventsEnabled, "true");

        Intent contact = tapRow(appWidgetId, "Ann Lee", R.id.click_layer);
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // The data must be a lookup URI under the contacts authority ending in the contact's id,
        // so parseId gives back the inserted id.
        assertEquals(ContactsContract.Contacts.CONTENT_LOOKUP_URI.getAuthority(), contact.getData().getAuthority());
        assertTrue(contact.getData().getPath().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.getPath()));
        assertEquals(contactId, ContentUris.parseId(contact.getData()));
    }

    @Test
    public void changelogAndPromotionRowsAndTheTrialPopup() throws Exception {
        long dentist = at(1, 16);
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Dentist", dentist, dentist + TimeUnit.HOURS.toMillis(1), null);
        int appWidgetId = HomeScreen.placeWidget();

        // The changelog row is built by reflection from the list factory's setupChangelogView with
        // a new ChangelogEvent, then tapped like any other row.
        RemoteViews changelogRow = ReflectionHelpers.callInstanceMethod(listFactory(appWidgetId), "setupChangelogView",
                ReflectionHelpers.ClassParameter.from(Event.class, new ChangelogEvent()));
        Intent changelog = tap(appWidgetId, changelogRow, R.id.click_layer);
        assertEquals(WidgetInstancesOverviewActivity.class.getName(), changelog.getComponent().getClassName());
        // Starting the overview activity with the row's intent must show a dialog whose visible
        // texts include the changelog title.
        Robolectric.buildActivity(WidgetInstancesOverviewActivity.class, changelog).setup();
        HomeScreen.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(HomeScreen.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.general_changelog)));

        // a free user after the test phase: the list offers the promotion, and a tap on an event
        // shows the trial popup first
        SettingsManager.getInstance().save(app, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.GeneralFirstOpenDate,
                String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS + 1))));
        // Sets the first-open date one day past the test phase. The cache is cleared and the
        // widget re-rendered so the list reads the new date.
        SettingsManager.getInstance().clearSettingsCache();
        CalendarWidgetProvider.update(app, appWidgetId);
        HomeScreen.idle();
        Intent promotion = tapRow(appWidgetId, app.getString(R.string.promotion_event_title2), R.id.click_layer);
        assertEquals(PromotionActivity.class.getName(), promotion.getComponent().getClassName());
        // A default of false makes the check fail when the promotion row's intent lacks this
        // extra.
        assertTrue(promotion.getBooleanExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, false));
        // With the test phase over, an event row's tap now starts the trial popup instead of the
        // event.
        Intent trial = tapRow(appWidgetId, "Dentist", R.id.click_layer);
        assertEquals(PromotionPopupActivity.class.getName(), trial.getComponent().getClassName());
    }

    /**
     * Saves one per-widget setting, clears the cache so the next load reads it, re-renders the
     * widget, and idles so the update is done before the next tap reads the rows.
     */
    private void setSetting(int appWidgetId, Settings setting, String value) {
        SettingsManager.getInstance().save(app, appWidgetId, new SettingsManager.SimpleSetting(setting, value));
        SettingsManager.getInstance().clearSettingsCache();
        CalendarWidgetProvider.update(app, appWidgetId);
        HomeScreen.idle();
    }

    /**
     * A default of 0 makes a missing begin or end extra fail, unless the expected time itself is
     * 0.
     */
    private static void assertOpensEvent(Intent intent, long eventId, long begin, long end) {
        assertNotNull("a tap starts an activity", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), intent.getData());
        assertEquals(begin, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(end, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    /** days from today at the hour, in the device's time zone */
    private static long at(int days, int hour) {
        // For example, at(1, 16) is tomorrow at 16:00 local time. It is turned into epoch millis
        // through the system zone, so a daylight saving change on that day is taken into account.
        return LocalDate.now().plusDays(days).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Truncates to local midnight using Calendar's default zone, the same zone at() uses, so
     * startOfDay of any time on day 2 equals at(2, 0).
     */
    private static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The widget's list factory, made by its list service as the home screen asks for it. */
    private static RemoteViewsService.RemoteViewsFactory listFactory(int appWidgetId) throws Exception {
        // Reads the list service's intent from the widget's RemoteViews, loads that service class,
        // builds it with Robolectric and asks it for a factory with the same intent.
        Intent intent = HomeScreen.listServiceIntent(HomeScreen.remoteViews(appWidgetId));
        @SuppressWarnings("unchecked")
        Class<? extends RemoteViewsService> service = (Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName());
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        // onCreate and then onDataSetChanged, the order a host calls them in, so the factory has
        // loaded its rows before it is used.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** Taps the view in the widget's list row that shows the text; returns the activity started. */
    private Intent tapRow(int appWidgetId, String text, int viewId) throws Exception {
        for (RemoteViews row : HomeScreen.listRows(appWidgetId)) {
            // Each row is applied into a throwaway LinearLayout only to read its texts. The first
            // matching row wins, so a later row with the same text is never tapped.
            if (String.join(" | ", HomeScreen.visibleTexts(row.apply(app, new LinearLayout(app)))).contains(text)) {
                return tap(appWidgetId, row, viewId);
            }
        }
        // Listing every row's text in the failure shows what the list holds when a search text is
        // not found.
        throw new AssertionError("no row shows " + text + ": " + HomeScreen.rowTexts(appWidgetId));
    }

    /**
     * Taps the view of the widget (row null) or of the row, shown in the widget's list as the home
     * screen shows a collection item, and returns the activity that the tap started.
     */
    private Intent tap(int appWidgetId, RemoteViews row, int viewId) {
        FrameLayout host = new FrameLayout(app);
        // The widget is applied fresh from its latest RemoteViews on every call, so a tap after
        // setSetting sees the re-rendered widget.
        View widget = HomeScreen.remoteViews(appWidgetId).apply(app, host);
        host.addView(widget);
        // Without a row this is the target. With a row, the target is taken from the row's view
        // further down instead.
        View target = widget.findViewById(viewId);
        if (row != null) {
            ListView list = widget.findViewById(R.id.listview);
            // Marks the row as a collection child before it is applied with the ListView as
            // parent. This way its click goes through the list's template rather than acting
            // alone.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            final View item = row.apply(app, list);
            // A one-item adapter places exactly this applied row in the list. getView always
            // returns the same view, so position 0 is the only one.
            list.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return 1;
                }

                @Override
                public Object getItem(int position) {
                    return item;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return item;
                }
            });
            // Measuring and laying out the host at the widget's size makes the ListView add the
            // row as a child, so the row sits under the list before it is clicked.
            host.measure(View.MeasureSpec.makeMeasureSpec(HomeScreen.WIDGET_WIDTH_PX, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HomeScreen.WIDGET_HEIGHT_PX, View.MeasureSpec.EXACTLY));
            host.layout(0, 0, HomeScreen.WIDGET_WIDTH_PX, HomeScreen.WIDGET_HEIGHT_PX);
            target = item.findViewById(viewId);
        }
        // Cleared first so the returned intent is the one this tap started. It is null if the tap
        // started nothing.
        shadowOf(app).clearNextStartedActivities();
        // performClick returns false when the view has no click listener, which is the case when
        // the RemoteViews set no intent on it.
        assertTrue("the view takes the tap", target.performClick());
        // Idling runs the work the click queued, such as the broadcast to the provider, so the
        // activity it starts is recorded before it is read.
        HomeScreen.idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
