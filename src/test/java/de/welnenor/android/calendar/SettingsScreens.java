/*
 * Helpers that drive the widget settings screens in Robolectric tests the way a user would: place
 * a widget, open SettingsActivity for its id, follow preference clicks into sub-screens, change
 * values through their change listeners and leave. Background work sent to AsyncTask's serial
 * executor is kept in step by Gate tasks. A Gate blocks that executor, so a test can wait until
 * everything queued before it has run. Work on the main looper is drained by settle and
 * HomeScreen.idle. The application shadow records the activities that get started, so helpers
 * clear that queue before a click and then read exactly the intent the click started.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.stubs.device.EventsFile;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The settings screens of placed widgets, opened, changed and left as the user does (helpers of
 * the settings tests).
 */
final class SettingsScreens {
    /** Three events in two calendars, tomorrow and the day after. */
    static final String EVENTS = "A one, today+1 09:00, today+1 10:00, false, Work, #3F51B5, Room 1\n"
            + "B two, today+1 11:00, today+1 12:00, false, Work, , Room 2\n"
            + "C three, today+2 11:00, today+2 12:00, false, Private, #E91E63, Room 3\n";

    private SettingsScreens() {
    }

    /**
     * Loads the given event lines into the device's content resolver before any widget is placed,
     * so the widgets placed afterwards find these events.
     */
    static Application setUp(String events) throws IOException {
        Application app = HomeScreen.setUpDevice();
        EventsFile.load(app.getContentResolver(), new StringReader(events));
        return app;
    }

    /** Places a widget; its configure screen restarts itself once in the background, let that pass. */
    static int placeWidget() throws InterruptedException {
        int appWidgetId = HomeScreen.placeWidget();
        // The gate lets the background task queued by the configure screen's restart run and
        // finish; idle then delivers what that task posted to the main thread.
        new Gate().open();
        HomeScreen.idle();
        // Drops the activities that placing and restarting started, so later calls to
        // getNextStartedActivity see only new activities.
        clearStartedActivities();
        return appWidgetId;
    }

    /** Starts the screen of the intent and lets its delayed work (preview, banner) run. */
    static ActivityController<SettingsActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume; settle then advances the
        // clock one second so that posted and delayed work runs.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settle();
        return screen;
    }

    static BasePreferenceFragment fragment(ActivityController<SettingsActivity> screen) {
        // The cast expects the activity's current fragment to be a BasePreferenceFragment.
        return (BasePreferenceFragment) screen.get().getCurrentFragment();
    }

    /** The main settings screen of the widget, as its settings icon opens it. */
    static ActivityController<SettingsActivity> openMain(int appWidgetId) {
        // The id travels in the "appWidgetId" extra, which is the same key as
        // AppWidgetManager.EXTRA_APPWIDGET_ID.
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("appWidgetId", appWidgetId));
    }

    /** Clicks the preference and returns the activity that the click started, or null. */
    static Intent click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Clearing first makes the returned intent the one this click started and not an older
        // leftover; if the click starts nothing, the result is null.
        clearStartedActivities();
        // The click listener is called directly, so the preference must have one set.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the sub-screen that a click on the preference starts. */
    static ActivityController<SettingsActivity> openFrom(ActivityController<SettingsActivity> screen, String key) {
        // The parent controller is not paused here, so the parent stays resumed while the
        // sub-screen is open.
        return open(click(fragment(screen), key));
    }

    /** Changes the preference as its dialog or switch does. */
    static boolean change(PreferenceFragment fragment, String key, Object value) {
        Preference preference = fragment.findPreference(key);
        // callChangeListener is protected on Preference, so it is reached by reflection. It runs
        // the listener and returns whether the value was accepted, but it stores nothing itself,
        // so any stored value comes from the app's listener.
        return ReflectionHelpers.callInstanceMethod(preference, "callChangeListener", ReflectionHelpers.ClassParameter.from(Object.class, value));
    }

    /**
     * Leaves the screen. The widget updates that its onPause sends from background tasks (one at
     * once, one 200 ms later) are delivered one after the other.
     */
    static void leave(ActivityController<? extends Activity> screen) throws InterruptedException {
        // This gate is queued before pause, so the tasks that onPause sends line up behind it.
        Gate gate = new Gate();
        screen.pause();
        HomeScreen.idle();
        // Each round opens the current gate and queues a new one behind the tasks queued so far.
        // One batch runs, and the main looper is idled before the next round, so the two updates
        // never overlap.
        for (int i = 0; i < 2; i++) {
            gate = gate.next();
            HomeScreen.idle();
        }
        // The last gate is released as well, so the executor is not left blocked after leave
        // returns.
        gate.open();
    }

    /** Runs the tasks queued in the background until now and what they post to the main thread. */
    static void runBackgroundTasks() throws InterruptedException {
        // A gate opened at once lets every task queued before it finish; settle then runs what
        // those tasks posted, including work posted with a delay of up to one second.
        new Gate().open();
        settle();
    }

    static void settle() {
        // Moves the paused main looper's clock forward one second and runs every message that
        // falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void clearStartedActivities() {
        // getNextStartedActivity removes the intent it returns, so calling it until it yields null
        // empties the queue.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop
        }
    }

    /** A task on AsyncTask's serial executor that holds back the tasks queued after it until opened. */
    private static final class Gate {
        /**
         * Counted down by the gate's task once the serial executor reaches it.
         */
        private final CountDownLatch reached = new CountDownLatch(1);
        /**
         * Counted down by the test to let the gate's task end; everything queued behind the gate
         * waits until then.
         */
        private final CountDownLatch opened = new CountDownLatch(1);

        Gate() {
            // SERIAL_EXECUTOR runs one task at a time in the order queued, so while this task
            // waits, every later task stays queued.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                reached.countDown();
                try {
                    // The ten-second bound keeps a gate that is never opened from blocking the
                    // executor forever; whether the wait timed out is not checked.
                    opened.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so the executor's thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            });
        }

        /** Queues the next gate and lets the tasks between the two run. */
        Gate next() throws InterruptedException {
            // The new gate must be queued before this one opens, so that it marks the end of the
            // tasks queued up to now.
            Gate next = new Gate();
            opened.countDown();
            // The new gate being reached means every task queued between the two gates has
            // finished; after ten seconds without that, the test fails.
            assertTrue("background tasks ran", next.reached.await(10, TimeUnit.SECONDS));
            return next;
        }

        void open() throws InterruptedException {
            // Opens this gate through next and then opens the new gate too, so no gate stays
            // blocked afterwards.
            next().opened.countDown();
        }
    }
}
