/*
 * Tests the widget's task features end to end under Robolectric. Each test buys the task
 * integration, places one widget, enables a provider on its settings screen and signs in, then
 * reads the widget's rows. Local HTTP servers answer for Google Tasks, Microsoft To Do and YCW;
 * tests fill them before a sync, read them back to check uploads, and tearDown stops them.
 * Settings activities opened by open are remembered in screens, and leaveSettings closes them
 * newest first and updates the widget. Row taps and header buttons are replayed from the rendered
 * RemoteViews, and popups are built as CalendarActionsPopup activities from the intents those taps
 * start.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import de.welnenor.android.calendar.core.calendar.CalendarActionsPopup;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.stubs.servers.GoogleTasksServer;
import de.welnenor.android.calendar.stubs.servers.GraphTodoServer;
import de.welnenor.android.calendar.stubs.servers.LocalServer;
import de.welnenor.android.calendar.stubs.servers.YcwServer;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Tasks in the widget from the start: the task integration bought through the billing stand-in, a
 * provider enabled on its screen under the widget's settings, the tasks synced from the server
 * replacements into the widget's rows, added and completed through the widget's popup.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * ISO date strings of today and tomorrow in the default time zone, taken once when the class
     * loads and used as due and completion dates on the servers.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    /** The extra that carries the tapped task's id to the popup. */
    private static final String TASK_ID = "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID";
    /** The box in front of each open task's title in a row. */
    private static final String OPEN_TASK = "\u25a2";
    /**
     * Account names under which the servers keep lists and tasks; the same names are added as
     * accounts on the device.
     */
    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";

    private Application app;
    private int appWidgetId;
    /**
     * Every settings controller opened by open, in the order they were opened, so leaveSettings
     * can close them newest first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Servers started through start, all stopped in tearDown.
     */
    private final List<LocalServer> servers = new ArrayList<>();

    @Before
    public void setUp() {
        // The app's AsyncTasks run at once on the calling thread; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = HomeScreen.setUpDevice();
        // The one-time purchase is registered before the widget is placed and before any settings
        // screen opens.
        BillingClient.addPurchaseForTests(app, BillingClient.ProductType.INAPP, "task.integration.one.time.purchase");
        appWidgetId = HomeScreen.placeWidget();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so no server is left running into the next
        // test.
        for (LocalServer server : servers) {
            server.stop();
        }
        // Puts back the default AsyncTask executor replaced in setUp, so later tests are not
        // affected.
        ShadowPausedAsyncTask.reset();
    }

    /** Google Tasks: account picker, sign-in, the account's lists and open tasks in the widget; the header button syncs again. */
    @Test
    public void googleTasksSyncIntoTheWidgetAndTheHeaderButtonSyncsAgain() throws Exception {
        GoogleTasksServer google = start(new GoogleTasksServer());
        String work = google.addTaskList(ANN, "Work");
        // Of these tasks, the one due today and the one without a due date are open; "Old report"
        // is completed and must not reach the widget.
        google.addTask(ANN, work, "Buy milk", TODAY, false);
        google.addTask(ANN, work, "Someday", null, false);
        google.addTask(ANN, work, "Old report", TODAY, true);
        String home = google.addTaskList(ANN, "Home");
        google.addTask(ANN, home, "Water plants", TOMORROW, false);

        // Showing the sync button makes the header's sync icon visible, which the second half of
        // the test taps.
        click(enableGoogle(), "tasks_sync_button_show");
        leaveSettings();

        List<String> rows = rows();
        assertTrue(rows.toString(), contains(rows, "Buy milk") && contains(rows, "Someday") && contains(rows, "Water plants"));
        assertFalse(rows.toString(), contains(rows, "Old report"));

        // This task is added after the first sync, so it can only reach the widget through the
        // sync icon's click.
        google.addTask(ANN, home, "Call Bob", TODAY, false);
        View sync = HomeScreen.render(appWidgetId).findViewById(R.id.sync_icon);
        assertEquals(View.VISIBLE, sync.getVisibility());
        // The click runs on the view of a fresh render; idle then lets the sync finish and update
        // the widget.
        sync.performClick();
        HomeScreen.idle();
        assertTrue(rows().toString(), contains(rows(), "Call Bob"));
    }

    /** Microsoft To Do: the MSAL sign-in stores the account and the screen syncs the open tasks at once. */
    @Test
    public void microsoftToDoSyncsIntoTheWidget() throws Exception {
        GraphTodoServer graph = start(new GraphTodoServer());
        String work = graph.addList(BOB, "Work");
        // Graph due values are given as LocalDateTime, unlike the date strings used for Google;
        // the task due tomorrow at midnight must still be shown.
        graph.addTask(BOB, work, "Call Ann", LocalDate.now().atTime(9, 0), false);
        graph.addTask(BOB, work, "Plan trip", null, false);
        // "Send invoice" is completed and must be hidden.
        graph.addTask(BOB, work, "Send invoice", LocalDate.now().atTime(9, 0), true);
        String home = graph.addList(BOB, "Home");
        graph.addTask(BOB, home, "Fix bike", LocalDate.now().plusDays(1).atTime(0, 0), false);

        enableMicrosoft();
        leaveSettings();

        List<String> rows = rows();
        assertTrue(rows.toString(), contains(rows, "Call Ann") && contains(rows, "Plan trip") && contains(rows, "Fix bike"));
        assertFalse(rows.toString(), contains(rows, "Send invoice"));
    }

    /** YCW: the sign-in page's code is exchanged for a token, then the open tasks of every list are synced. */
    @Test
    public void ycwSignsInAndSyncsIntoTheWidget() throws Exception {
        YcwServer ycw = startYcw();
        long work = ycw.addList("carol", "Work", false);
        ycw.addTask(work, "Book room", TODAY, null);
        ycw.addTask(work, "Read book", null, null);
        // "Pay rent" gets a date as its last argument and is the one task the test expects to be
        // hidden.
        ycw.addTask(work, "Pay rent", TODAY, TODAY);
        long home = ycw.addList("carol", "Home", false);
        ycw.addTask(home, "Bake bread", TOMORROW, null);

        enableYcw();
        leaveSettings();

        List<String> rows = rows();
        assertTrue(rows.toString(), contains(rows, "Book room") && contains(rows, "Read book") && contains(rows, "Bake bread"));
        assertFalse(rows.toString(), contains(rows, "Pay rent"));
    }

    /** YCW offline: a task added in the popup is kept on the device; completing it removes it. */
    @Test
    public void offlineTasksAreAddedAndCompletedOnTheDevice() throws Exception {
        // The offline provider needs no account or server, so enabling it takes a single click.
        click(openTasksScreen("tasks_ycw_offline_screen"), "tasks_enabled");
        leaveSettings();

        // The offline list appears in the popup's list spinner under the app's name.
        addTask(addTaskPopup(), app.getString(R.string.app_name), "Pack bags");
        // An explicit update renders the widget again before the rows are read.
        updateWidget();
        assertTrue(rows().toString(), contains(rows(), "Pack bags"));

        complete(tapRow("Pack bags"));
        assertFalse(rows().toString(), contains(rows(), "Pack bags"));
    }

    /** The popup adds a task to the chosen list with its due date, on the server and in the widget; an empty title adds nothing. */
    @Test
    public void addedTaskGoesToTheChosenListOnTheServerAndIntoTheWidget() throws Exception {
        GoogleTasksServer google = start(new GoogleTasksServer());
        google.addTaskList(ANN, "Work");
        String home = google.addTaskList(ANN, "Home");
        enableGoogle();
        leaveSettings();

        Activity popup = addTaskPopup();
        // A title made only of spaces is refused: the popup stays open, and the later count of 1
        // on the server shows nothing was sent.
        addTask(popup, "Home", "  ");
        assertFalse("an empty title keeps the popup open", popup.isFinishing());
        // The due date is picked before the real title is added, so it applies to that task.
        pickDueDate(popup, LocalDate.now().plusDays(1));
        addTask(popup, "Home", "Renew passport");
        assertTrue(popup.isFinishing());
        updateWidget();

        JSONObject task = google.getTasks(ANN, home).getJSONObject(0);
        assertEquals("Renew passport", task.getString("title"));
        // The due date goes out as midnight UTC of the picked day, for example tomorrow followed
        // by "T00:00:00.000Z".
        assertEquals(TOMORROW + "T00:00:00.000Z", task.getString("due"));
        assertEquals(1, google.getTasks(ANN, home).length());
        // The new task is expected in the last row, and that row must not carry a TODAY marker
        // because its due day is tomorrow.
        String row = rows().get(rows().size() - 1);
        assertTrue(row, row.contains("Renew passport") && !row.contains("TODAY"));
    }

    /** A tap opens the complete popup, which completes the task on the server; with the task app set, a tap opens that app. */
    @Test
    public void completedTaskIsCompletedOnTheServerAndLeavesTheWidgetOrATapOpensTheTaskApp() throws Exception {
        GraphTodoServer graph = start(new GraphTodoServer());
        String work = graph.addList(BOB, "Work");
        // The server id returned for "Call Ann" is kept to find that same task on the server after
        // it is completed.
        String done = graph.addTask(BOB, work, "Call Ann", LocalDate.now().atTime(9, 0), false);
        graph.addTask(BOB, work, "Plan trip", null, false);
        enableMicrosoft();
        leaveSettings();

        complete(tapRow("Call Ann"));
        // Completing through the popup must change the task's status on the server to "completed",
        // and the task must then leave the widget.
        assertEquals("completed", task(graph.getTasks(BOB, work), done).getString("status"));
        assertFalse(rows().toString(), contains(rows(), "Call Ann"));

        // A launcher entry for the other task app's package is registered with the package
        // manager, so the app can resolve that package's launch intent.
        ResolveInfo todo = new ResolveInfo();
        todo.activityInfo = new ActivityInfo();
        todo.activityInfo.packageName = "com.microsoft.todos";
        todo.activityInfo.name = "com.microsoft.todos.StartActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.microsoft.todos"), todo);
        click(openTasksScreen("tasks_microsoft_screen"), "tasks_open_other_app");
        leaveSettings();
        // With tasks_open_other_app set, a row tap starts that app's launcher instead of the
        // complete popup.
        assertEquals("com.microsoft.todos", tapRow("Plan trip").getComponent().getPackageName());
    }

    /** A sync that the server answers with an error shows a toast, and the widget keeps the tasks it had. */
    @Test
    public void aServerErrorGivesAToastAndTheWidgetKeepsItsRows() throws Exception {
        // Switched on only after the first successful sync, so the rows compared at the end exist.
        final AtomicBoolean failing = new AtomicBoolean();
        // While failing is set, every request gets a 503 with a JSON error body; otherwise the
        // normal handler answers.
        GraphTodoServer graph = start(new GraphTodoServer() {
            @Override
            protected synchronized void handle(HttpExchange exchange) throws Exception {
                if (failing.get()) {
                    send(exchange, 503, "application/json", "{\"error\":{\"code\":\"serviceNotAvailable\"}}");
                } else {
                    super.handle(exchange);
                }
            }
        });
        graph.addTask(BOB, graph.addList(BOB, "Work"), "Call Ann", LocalDate.now().atTime(9, 0), false);
        click(enableMicrosoft(), "tasks_sync_button_show");
        leaveSettings();
        List<String> rows = rows();
        assertTrue(rows.toString(), contains(rows, "Call Ann"));

        failing.set(true);
        // The sync icon's click starts the sync that fails; idle delivers the failure and its
        // toast, and the update renders the widget again.
        HomeScreen.render(appWidgetId).findViewById(R.id.sync_icon).performClick();
        HomeScreen.idle();
        updateWidget();
        // The toast must start with the general failure text and contain the error code taken from
        // the server's JSON body.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.general_task_request_failed)));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("serviceNotAvailable"));
        // The rows before and after must be equal, so the failed sync removed nothing from the
        // widget.
        assertEquals(rows, rows());
    }

    /** With lists chosen on each provider's screen, a sync from the header brings and shows the tasks of those lists only. */
    @Test
    public void onlyTheChosenListsAreSyncedAndShown() throws Exception {
        GraphTodoServer graph = start(new GraphTodoServer());
        String mWork = graph.addList(BOB, "Work");
        String mHome = graph.addList(BOB, "Home");
        // Each provider already has a Home task before the choice; only Work is kept, so these
        // tasks must stay hidden.
        graph.addTask(BOB, mHome, "Microsoft home", LocalDate.now().atTime(9, 0), false);
        YcwServer ycw = startYcw();
        long yWork = ycw.addList("carol", "Work", false);
        long yHome = ycw.addList("carol", "Home", false);
        ycw.addTask(yHome, "YCW home", TODAY, null);

        // Only the Microsoft screen shows the sync button; the YCW screen only narrows its lists.
        click(chooseLists(enableMicrosoft(), "Work"), "tasks_sync_button_show");
        leaveSettings();
        chooseLists(enableYcw(), "Work");
        leaveSettings();
        // Tasks added after the choice go into both lists on both servers, and the single header
        // sync fetches from both providers.
        graph.addTask(BOB, mWork, "Microsoft work", LocalDate.now().atTime(9, 0), false);
        graph.addTask(BOB, mHome, "Microsoft home later", LocalDate.now().atTime(9, 0), false);
        ycw.addTask(yWork, "YCW work", TODAY, null);
        ycw.addTask(yHome, "YCW home later", TODAY, null);

        HomeScreen.render(appWidgetId).findViewById(R.id.sync_icon).performClick();
        HomeScreen.idle();
        List<String> rows = rows();
        assertTrue(rows.toString(), contains(rows, "Microsoft work") && contains(rows, "YCW work"));
        // Exactly two open-task boxes across all rows: the two Work tasks, and no Home task from
        // either provider.
        assertEquals(rows.toString(), 2, count(rows, OPEN_TASK));
    }

    /** A task added while the server is unreachable stays local and is uploaded by the next sync; offline tasks stay local. */
    @Test
    public void localTasksKeepLocalIdsUntilTheServerHasThem() throws Exception {
        GoogleTasksServer google = start(new GoogleTasksServer());
        String home = google.addTaskList(ANN, "Home");
        // With the offline list shown, the widget shows only the chosen lists.
        click(chooseLists(enableGoogle(), "Home"), "tasks_sync_button_show");
        leaveSettings();
        click(openTasksScreen("tasks_ycw_offline_screen"), "tasks_enabled");
        leaveSettings();
        // The offline task is created while the server is still up, on the device's offline list.
        addTask(addTaskPopup(), app.getString(R.string.app_name), "Pack bags");

        // With the server stopped, creating the Google task fails, and the popup reports this with
        // a toast ending in the creation-failed text.
        google.stop();
        addTask(addTaskPopup(), "Home", "Renew passport");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.general_task_error_creation_failed)));
        updateWidget();
        assertTrue(rows().toString(), contains(rows(), "Renew passport") && contains(rows(), "Pack bags"));
        // After the failed upload, the row's tap intent carries a local id that starts with
        // LOCAL_TASK_TASK_ID_PREFIX in the TASK_ID extra.
        assertTrue(tapRow("Renew passport").getStringExtra(TASK_ID).startsWith(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX));

        google.start();
        HomeScreen.render(appWidgetId).findViewById(R.id.sync_icon).performClick();
        HomeScreen.idle();
        JSONArray onServer = google.getTasks(ANN, home);
        // Exactly one task on the server after the sync: the uploaded one, with no duplicate, and
        // the offline task not uploaded.
        assertEquals(onServer.toString(), 1, onServer.length());
        assertEquals("Renew passport", onServer.getJSONObject(0).getString("title"));
        // Still two open tasks in the widget, so the upload replaced the local row instead of
        // adding a second row.
        assertEquals(rows().toString(), 2, count(rows(), OPEN_TASK));
        // After the upload, the row carries the id the server gave the task.
        assertEquals(onServer.getJSONObject(0).getString("id"), tapRow("Renew passport").getStringExtra(TASK_ID));
        assertTrue(tapRow("Pack bags").getStringExtra(TASK_ID).startsWith(TaskAccessor.LOCAL_TASK_TASK_ID_PREFIX));
    }

    /** East of UTC, a task completed and a task added while the server is unreachable reach it whole with the next sync. */
    @Test
    public void tasksCompletedOrAddedOfflineReachTheServerWholeWithTheNextSync() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Nine hours ahead of UTC, local 00:00 on a day D is 15:00 UTC on D-1, so the due value
        // checked below shows whether the picked date itself was kept.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+9"));
        try {
            GoogleTasksServer google = start(new GoogleTasksServer());
            String home = google.addTaskList(ANN, "Home");
            String water = google.addTask(ANN, home, "Water plants", null, false);
            click(enableGoogle(), "tasks_sync_button_show");
            leaveSettings();

            google.stop();
            // The task is completed while the server is stopped, so the completion has to wait for
            // the next sync.
            complete(tapRow("Water plants"));
            Activity popup = addTaskPopup();
            LocalDate tomorrow = LocalDate.now().plusDays(1);
            pickDueDate(popup, tomorrow);
            addTask(popup, "Home", "Renew passport");

            google.start();
            HomeScreen.render(appWidgetId).findViewById(R.id.sync_icon).performClick();
            HomeScreen.idle();
            JSONArray onServer = google.getTasks(ANN, home);
            assertEquals("completed", task(onServer, water).getString("status"));
            // The title is checked as well as the status, because the completion sent later must
            // leave the task's other fields as they were.
            assertEquals("Water plants", task(onServer, water).getString("title"));
            // The added task's server id is read from its row after the sync; its due value must
            // be midnight UTC of the picked date.
            assertEquals(tomorrow + "T00:00:00.000Z", task(onServer, tapRow("Renew passport").getStringExtra(TASK_ID)).getString("due"));
        } finally {
            // The default zone is restored in finally, so later tests run in the original zone
            // even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers

    private <T extends LocalServer> T start(T server) throws Exception {
        // The server is recorded for tearDown only once it has started; the generic type lets
        // callers keep the subclass's methods.
        server.start();
        servers.add(server);
        return server;
    }

    private YcwServer startYcw() throws Exception {
        YcwServer ycw = start(new YcwServer());
        // The client id is registered together with a login URL, and a user is added; the sign-in
        // in enableYcw depends on both.
        ycw.registerClient(app.getString(R.string.ycw_client_id), "https://tasks.example/app/login");
        ycw.addUser("carol");
        return ycw;
    }

    /** Enables Google Tasks on its screen and picks the device's Google account when asked. */
    private PreferenceFragment enableGoogle() {
        // Adding the device account first gives the account chooser something to pick.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ANN, "com.google"));
        PreferenceFragment screen = openTasksScreen("tasks_google_screen");
        click(screen, "tasks_enabled");
        Activity activity = screen.getActivity();
        // Enabling starts the account chooser for a result; the test takes that request instead of
        // showing a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Compared by component with the platform's own chooser intent for "com.google" accounts.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null).getComponent(), chooser.getComponent());
        // The result hands back the account name, as the chooser would on a pick.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ANN));
        HomeScreen.idle();
        return screen;
    }

    /** Enables Microsoft To Do on its screen; the MSAL stand-in signs in the device's Microsoft account. */
    private PreferenceFragment enableMicrosoft() {
        // A device account of this type is added before the screen is enabled, and clicking
        // tasks_enabled then needs no further steps here.
        shadowOf(AccountManager.get(app)).addAccount(new Account(BOB, "com.microsoft.workaccount"));
        PreferenceFragment screen = openTasksScreen("tasks_microsoft_screen");
        click(screen, "tasks_enabled");
        return screen;
    }

    /** Enables YCW on its screen and signs in carol on the sign-in page it shows. */
    private PreferenceFragment enableYcw() throws Exception {
        PreferenceFragment screen = openTasksScreen("tasks_ycw_screen");
        click(screen, "tasks_enabled");
        // The sign-in page is the WebView inside the latest dialog, found by searching the
        // dialog's view tree.
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // Adding the user to the loaded URL signs in without a form. Redirects are not followed,
        // so the 302 response and its Location header can be read directly.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&user=carol").openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        // Handing the redirect URL to the page's WebViewClient lets the app take the result of the
        // sign-in from it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn.getHeaderField("Location"));
        HomeScreen.idle();
        return screen;
    }

    /** The add-task popup, reached from the widget header's add button and the popup's task choice. */
    private Activity addTaskPopup() throws Exception {
        // The header's add button starts a chooser popup. Its add_task choice under
        // root_new_event_or_task starts the task popup, built from the intent that the chooser
        // started.
        HomeScreen.render(appWidgetId).findViewById(R.id.add_event_icon).performClick();
        Activity chooser = Robolectric.buildActivity(CalendarActionsPopup.class, shadowOf(app).getNextStartedActivity()).setup().get();
        chooser.findViewById(R.id.root_new_event_or_task).findViewById(R.id.add_task).performClick();
        Activity popup = Robolectric.buildActivity(CalendarActionsPopup.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        HomeScreen.idle();
        return popup;
    }

    /** Types the title, picks the list and taps the popup's add button. */
    private static void addTask(Activity popup, String list, String title) {
        Spinner lists = popup.findViewById(R.id.tasklist);
        // Selects the entry whose text equals list; if no entry matches, the selection is left as
        // it was, and if several match, the last one wins.
        for (int i = 0; i < lists.getCount(); i++) {
            if (lists.getItemAtPosition(i).toString().equals(list)) {
                lists.setSelection(i);
            }
        }
        ((TextView) popup.findViewById(R.id.task_title)).setText(title);
        // add_task is looked up under root_new_task, because the chooser layout also has a view
        // with that id.
        popup.findViewById(R.id.root_new_task).findViewById(R.id.add_task).performClick();
        HomeScreen.idle();
    }

    /** A tap on the task's row: the row's fill-in intent sent through the list's intent template, as the home screen does. */
    private Intent tapRow(String title) throws Exception {
        // The rows and their texts come from two separate reads, which are expected to list the
        // rows in the same order; the first row containing title is the one tapped.
        List<RemoteViews> rows = HomeScreen.listRows(appWidgetId);
        List<String> texts = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (texts.get(i).contains(title)) {
                // The list's template PendingIntent is sent with the row's fill-in intent merged
                // in; this is how a row tap in a collection widget reaches the app.
                template(HomeScreen.remoteViews(appWidgetId)).send(app, 0, fillIn(rows.get(i), R.id.click_layer));
                HomeScreen.idle();
                // The activity the tap started: the complete popup, or the other task app's
                // launcher when that is set.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title + " in " + texts);
    }

    /** Ticks the task in the complete popup and taps its button. */
    private void complete(Intent popupIntent) {
        Activity popup = Robolectric.buildActivity(CalendarActionsPopup.class, popupIntent).setup().get();
        // The checkbox is ticked before the update button is tapped, so the task is sent as
        // completed.
        popup.findViewById(R.id.update_task_checkbox).performClick();
        popup.findViewById(R.id.update_task).performClick();
        HomeScreen.idle();
        // Renders the widget again so that rows() reflects the completion.
        updateWidget();
    }

    private static PendingIntent template(RemoteViews views) {
        // RemoteViews offers no getter for the template, so its private action list is read by
        // reflection and matched by the action class's simple name.
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetPendingIntentTemplate")) {
                return ReflectionHelpers.getField(action, "mPendingIntentTemplate");
            }
        }
        throw new AssertionError("no intent template on the widget's list");
    }

    private static Intent fillIn(RemoteViews row, int viewId) {
        for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
            // The SetOnClickResponse action registered for viewId holds a response whose
            // mFillIntent is the per-row intent.
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (int) ReflectionHelpers.getField(action, "mViewId") == viewId) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        throw new AssertionError("no click on the row");
    }

    /** Opens the widget's settings, its tasks overview and from there the provider's screen. */
    private PreferenceFragment openTasksScreen(String key) {
        // Three opens in a row: the main settings, then the tasks overview, then the provider
        // screen chosen by key; each one is added to screens for leaveSettings.
        Intent settings = new Intent(app, SettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Activity activity = open(settings);
        click(fragment(activity), "tasks_screen");
        activity = open(shadowOf(activity).getNextStartedActivity());
        click(fragment(activity), key);
        return fragment(open(shadowOf(activity).getNextStartedActivity()));
    }

    private Activity open(Intent intent) {
        // A click that started nothing gives null here, and the test fails at this point instead
        // of later.
        assertNotNull(intent);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        screens.add(controller);
        HomeScreen.idle();
        return controller.get();
    }

    /** Leaves the settings screens as the user does, then the widget updates. */
    private void leaveSettings() {
        // Newest first, so each sub-screen is gone before the screen that opened it; pause, stop
        // and destroy run in the order a user leaving would cause.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        // Cleared so the next test step begins with no open screens.
        screens.clear();
        HomeScreen.idle();
        updateWidget();
    }

    private void updateWidget() {
        // Asks the provider to update this widget directly, then drains the main looper so the new
        // rows are rendered.
        CalendarWidgetProvider.update(app, appWidgetId);
        HomeScreen.idle();
    }

    private static PreferenceFragment fragment(Activity activity) {
        // Returns the first PreferenceFragment held by the activity's fragment manager.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no settings screen in " + activity);
    }

    /** A tap on the preference's row in the screen's list. */
    private static void click(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference preference = fragment.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The item is compared by identity with the preference that was found. onItemClick
            // with its adapter position then runs the preference's own click handling, as a real
            // tap on its row would.
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                HomeScreen.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key + " on " + fragment);
    }

    /**
     * Depth-first search that returns the first view of the given type in pre-order, or null if
     * the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pickDueDate(Activity popup, LocalDate day) {
        popup.findViewById(R.id.due_date_add_textview).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so March, month value 3, is passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Confirms with the positive button, so the popup takes the date; idle runs what the
        // confirmation posted.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
    }

    private static JSONObject task(JSONArray tasks, String id) throws Exception {
        for (int i = 0; i < tasks.length(); i++) {
            // Looks the task up by its "id" field, and fails with the whole array in the message
            // if it is missing.
            if (tasks.getJSONObject(i).getString("id").equals(id)) {
                return tasks.getJSONObject(i);
            }
        }
        throw new AssertionError("no task " + id + " in " + tasks);
    }

    private List<String> rows() throws Exception {
        return HomeScreen.rowTexts(appWidgetId);
    }

    /** Unticks every list on the screen's list choice but the given ones and confirms. */
    private static PreferenceFragment chooseLists(PreferenceFragment screen, String... titles) {
        // Each click toggles an entry, so keeping only titles relies on every entry being ticked
        // when the dialog opens.
        click(screen, "tasks_lists");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lists = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lists.getAdapter().getCount(); i++) {
            if (!Arrays.asList(titles).contains(lists.getAdapter().getItem(i).toString())) {
                // getView builds a fresh view for the click, and both the position and the id
                // passed are i.
                lists.performItemClick(lists.getAdapter().getView(i, null, lists), i, i);
            }
        }
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
        return screen;
    }

    private static int count(List<String> rows, String text) {
        int count = 0;
        for (String row : rows) {
            // Pattern.quote treats text literally, and the limit of -1 keeps trailing empty parts,
            // so the number of parts minus one counts every occurrence: "x" in "axbx" splits into
            // "a", "b" and "", which counts 2.
            count += row.split(java.util.regex.Pattern.quote(text), -1).length - 1;
        }
        return count;
    }

    private static boolean contains(List<String> rows, String title) {
        for (String row : rows) {
            // A substring match, so a title also matches any row where it appears inside a longer
            // title.
            if (row.contains(title)) {
                return true;
            }
        }
        return false;
    }
}
