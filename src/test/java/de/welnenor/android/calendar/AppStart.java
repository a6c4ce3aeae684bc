/*
 * Runs the app's start once under Robolectric with native graphics and prints what a user would
 * see, asserting only that a launcher exists and that a widget gets placed. It sets up the device
 * through HomeScreen, moves the device clock to real time, starts the theme, Google Tasks, Graph
 * to-do and Ycw servers, and loads the events file into the calendar provider. All of that happens
 * before any screen is built, so the launcher and the widget read those events. The launcher
 * activity is then found from the manifest and rendered, and a widget is placed and rendered; each
 * prints its visible texts and is saved as a PNG under target/start.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import de.welnenor.android.calendar.stubs.device.EventsFile;
import de.welnenor.android.calendar.stubs.servers.GoogleTasksServer;
import de.welnenor.android.calendar.stubs.servers.GraphTodoServer;
import de.welnenor.android.calendar.stubs.servers.ThemeServer;
import de.welnenor.android.calendar.stubs.servers.YcwServer;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The app's start under Robolectric (run on its own, see README): the stand-ins, the events of a file
 * in the calendar provider, the launcher screen and one placed widget, printed and saved as PNGs
 * in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The events file comes from the "events" system property, so a run can pass another CSV;
        // without it, events-example.csv is read relative to the working directory.
        File events = new File(System.getProperty("events", "events-example.csv"));
        File out = new File("target/start");

        // setUpDevice must come first: the Application it returns is the one whose content
        // resolver and package manager every later step uses.
        Application app = HomeScreen.setUpDevice();
        // the device's clock shows the real time (Robolectric starts the framework's at 1970)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        new ThemeServer().start();
        new GoogleTasksServer().start();
        new GraphTodoServer().start();
        new YcwServer().start();
        // The count EventsFile.load returns is only printed, so an empty file still lets the run
        // go on.
        int count = EventsFile.load(app.getContentResolver(), events);
        System.out.println("Events loaded from " + events + ": " + count);

        // The launcher is looked up through the package's launch intent, as the system finds it,
        // so a change of launcher activity in the manifest needs no change here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest has a launcher activity", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // Runs the work the activity posted while starting, so the drawn screen shows loaded
        // content rather than an empty one.
        HomeScreen.idle();
        View screen = launcher.getWindow().getDecorView();
        System.out.println("Launcher " + launcherClass.getSimpleName() + ":");
        for (String text : HomeScreen.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Saved " + HomeScreen.savePng(screen, 720, 1280, new File(out, "launcher.png")));

        int appWidgetId = HomeScreen.placeWidget();
        // placeWidget gives -1 when the configure flow did not confirm the widget, and then
        // nothing further can be rendered.
        assertNotEquals("the configure activity confirmed the widget", -1, appWidgetId);
        View widget = HomeScreen.render(appWidgetId);
        System.out.println("Widget " + appWidgetId + ":");
        for (String text : HomeScreen.visibleTexts(widget)) {
            System.out.println("  " + text);
        }
        List<String> rows = HomeScreen.rowTexts(appWidgetId);
        System.out.println("Rows of the widget's list:");
        // Rows are numbered from 1 in the printout, in the list's order.
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("  " + (i + 1) + ". " + rows.get(i));
        }
        System.out.println("Saved " + HomeScreen.savePng(widget, HomeScreen.WIDGET_WIDTH_PX, HomeScreen.WIDGET_HEIGHT_PX, new File(out, "widget.png")));
    }
}
