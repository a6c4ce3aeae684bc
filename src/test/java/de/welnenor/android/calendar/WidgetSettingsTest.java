/*
 * Checks the settings screen of placed widgets and the files that settings are saved to. Each test
 * builds its own device through SettingsScreens or HomeScreen, since there is no shared setup. A
 * change is made in the preference fragment and stored under the widget id. It reaches that
 * widget's rows once the screen is left. Backups and imports are XML property files whose keys are
 * "widget_property:" plus the setting's identifier. They are kept in a folder under the public
 * Downloads directory, and they are checked by loading them back with Properties.loadFromXML.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.activities.ImportSettingsActivity;
import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.calendar.Calendar;
import de.welnenor.android.calendar.core.database.CalendarDatabaseHelper;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.core.settings.fragments.CalendarPreferenceFragment;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The settings screen of a placed widget: opened from the widget, a change stored for that widget
 * and drawn by it; backup, restore and import of settings files.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

    @Test
    public void theSettingsIconOpensTheWidgetsScreenAndChangesReachOnlyThatWidget() throws Exception {
        // The assertions below rely on this data holding the Private and Work calendars and events
        // titled "A one", "C three" and Dentist.
        Application app = SettingsScreens.setUp(SettingsScreens.EVENTS);
        int first = SettingsScreens.placeWidget();
        int second = SettingsScreens.placeWidget();

        // The click on the drawn settings icon starts an activity. Its intent is taken from the
        // shadow and opened as the settings screen.
        HomeScreen.render(first).findViewById(R.id.settings_icon).performClick();
        ActivityController<SettingsActivity> screen = SettingsScreens.open(shadowOf(app).getNextStartedActivity());
        BasePreferenceFragment main = SettingsScreens.fragment(screen);
        assertTrue(main instanceof CalendarPreferenceFragment);
        assertTrue("live preview", preview(main).contains("Dentist"));

        Preference sourceCalendars = main.findPreference("source_calendars");
        // Preference.onClick is protected, so it is called by reflection to open the calendar
        // choice dialog.
        ReflectionHelpers.callInstanceMethod(sourceCalendars, "onClick");
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        Set<String> calendars = new TreeSet<>();
        // A TreeSet sorts the names and drops duplicates, so the string compare does not depend on
        // the adapter's order.
        for (int i = 0; i < choice.getAdapter().getCount(); i++) {
            calendars.add(((Calendar) choice.getAdapter().getItem(i)).getCalendarName());
        }
        assertEquals("[Private, Work]", calendars.toString());
        ShadowDialog.getLatestDialog().dismiss();

        SettingsScreens.change(main, "maximum_number_of_events", "2");
        // "90" is only the default for an absent value, so reading "2" shows the change was stored
        // for the first widget.
        assertEquals("2", SettingsManager.getInstance().loadSetting(app, first, Settings.MaxNumberOfEvents, "90"));
        SettingsScreens.leave(screen);
        // With at most two events, "C three" drops out of the first widget only. The second keeps
        // its own limit.
        assertFalse(rows(first).contains("C three"));
        assertTrue(rows(second).contains("C three"));

        screen = SettingsScreens.openMain(second);
        main = SettingsScreens.fragment(screen);
        // The preview is read before and after the change. A different text that still contains
        // Dentist shows the preview was redrawn.
        String daysPreview = preview(main);
        SettingsScreens.change(main, "show_weeks", "flat");
        assertTrue("preview redrawn", preview(main).contains("Dentist"));
        assertNotEquals(daysPreview, preview(main));
        assertEquals("flat", SettingsManager.getInstance().loadSetting(app, second, Settings.ShowWeeks, "days"));
        // The default is also "days", so this shows only that the first widget was not set to
        // "flat".
        assertEquals("days", SettingsManager.getInstance().loadSetting(app, first, Settings.ShowWeeks, "days"));
        SettingsScreens.leave(screen);
        assertTrue("flat list: a row begins with the title", rowBeginsWith(second, "A one"));
        assertFalse("agenda: the day caption comes before the title", rowBeginsWith(first, "A one"));
    }

    @Test
    public void aBackupIsWrittenAndRestoredFromTheBackupList() throws Exception {
        Application app = SettingsScreens.setUp(SettingsScreens.EVENTS);
        // Storage permissions are granted and the pro product is recorded before the widget is
        // placed and the backup is written.
        HomeScreen.allow(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BillingClient.addPurchaseForTests(app, BillingClient.ProductType.INAPP, InAppProduct.CalendarWidgetPro.getSku());
        int id = SettingsScreens.placeWidget();
        ActivityController<SettingsActivity> screen = SettingsScreens.openMain(id);
        BasePreferenceFragment main = SettingsScreens.fragment(screen);

        SettingsScreens.change(main, "maximum_number_of_events", "2");
        SettingsScreens.click(main, "preference_backup_key");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
        assertEquals(app.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        // Exactly one file, ending in ".config", is written. It holds the stored limit under the
        // prefixed key.
        File[] backups = backupFolder().listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".config"));
        assertEquals("2", properties(backups[0]).getProperty("widget_property:" + Settings.MaxNumberOfEvents.getIdentifier()));

        // The value is changed to 7 so that a restore to "2" can be told apart.
        SettingsScreens.change(main, "maximum_number_of_events", "7");
        Intent backupList = SettingsScreens.click(main, "preference_restore_key");
        // The intent returned by the restore click opens the explorer of backups.
        ActivityController<ThemesExplorerActivity> explorer = Robolectric.buildActivity(ThemesExplorerActivity.class, backupList).setup();
        Button restore = firstItem(explorer).findViewById(R.id.button_apply);
        restore.performClick();
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals("2", SettingsManager.getInstance().loadSetting(app, id, Settings.MaxNumberOfEvents, "90"));
        // Leaving the explorer redraws the widget with the restored limit.
        SettingsScreens.leave(explorer);
        assertFalse(rows(id).contains("C three"));
    }

    @Test
    public void importCopiesASettingsFileIntoTheBackupsAndRefusesOtherText() throws Exception {
        Application app = SettingsScreens.setUp(SettingsScreens.EVENTS);
        int id = SettingsScreens.placeWidget();
        // storeToXML writes a settings file in the format the import accepts, with a limit of 3.
        Properties settings = new Properties();
        settings.setProperty("widget_property:" + Settings.MaxNumberOfEvents.getIdentifier(), "3");
        File settingsFile = new File(app.getCacheDir(), "shared.config");
        try (OutputStream out = new FileOutputStream(settingsFile)) {
            settings.storeToXML(out, null);
        }
        // It has the same extension but holds plain text, so it is not readable as XML properties.
        File notes = new File(app.getCacheDir(), "notes.config");
        try (FileWriter out = new FileWriter(notes)) {
            out.write("Shopping: milk, bread");
        }

        Intent intent = new Intent(app, ThemesExplorerActivity.class).putExtra("appWidgetId", id)
                .putExtra(ThemesExplorerActivity.EXTRA_THEME_TYPE, ThemesExplorerActivity.ThemeType.BACKUPS);
        ActivityController<ThemesExplorerActivity> backups = Robolectric.buildActivity(ThemesExplorerActivity.class, intent).setup();
        // Earlier starts are cleared, so the next started activity is the chooser that the button
        // opens.
        SettingsScreens.clearStartedActivities();
        backups.get().findViewById(R.id.restore_backup_fab).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Returning the notes file from the chooser makes the explorer start the import activity,
        // whose intent is taken next.
        shadowOf(backups.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        Intent importIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<ImportSettingsActivity> refused = Robolectric.buildActivity(ImportSettingsActivity.class, new Intent(importIntent)).setup();
        // A file that cannot be read shows a toast and finishes with RESULT_CANCELED, and no
        // backup is written.
        assertEquals(app.getString(R.string.import_configuration_unreadable), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode());
        assertNoFiles(backupFolder());

        // Delivering the cancel back to the explorer reopens the file chooser.
        shadowOf(backups.get()).receiveResult(importIntent, Activity.RESULT_CANCELED, null);
        chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("the file chooser again", Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(backups.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(settingsFile)));
        importIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<ImportSettingsActivity> accepted = Robolectric.buildActivity(ImportSettingsActivity.class, new Intent(importIntent)).setup();
        // The accepted file is imported only when the import button is pressed.
        accepted.get().findViewById(R.id.import_settings).performClick();
        assertEquals(app.getString(R.string.import_configuration_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(accepted.get()).getResultCode());
        // The import becomes the only file in the backup folder and keeps the limit 3.
        File[] imported = backupFolder().listFiles();
        assertEquals(1, imported.length);
        assertEquals("3", properties(imported[0]).getProperty("widget_property:" + Settings.MaxNumberOfEvents.getIdentifier()));
        // After the OK result reaches the explorer, its list shows the new backup.
        shadowOf(backups.get()).receiveResult(importIntent, Activity.RESULT_OK, null);
        assertNotNull("the import is listed", firstItem(backups));
    }

    /** A widget removed from the home screen takes its stored settings along. */
    @Test
    public void aRemovedWidgetTakesItsStoredSettingsAlong() throws Exception {
        Application app = HomeScreen.setUpDevice();
        int id = HomeScreen.placeWidget();
        HomeScreen.changeSetting(id, Settings.MaxNumberOfEvents, "2");
        // Reads the app's own database: the widget row is found by instance id, and its settings
        // are property rows linked through property_2_widget.
        SQLiteDatabase db = new CalendarDatabaseHelper(app).getReadableDatabase();
        String widgetRow = "select _id from widget where widget_instance_id=?";
        long key = DatabaseUtils.longForQuery(db, widgetRow, new String[]{String.valueOf(id)});
        String properties = "select count(*) from property where property_2_widget=?";
        assertTrue(DatabaseUtils.longForQuery(db, properties, new String[]{String.valueOf(key)}) > 0);

        // The delete broadcast is sent straight to CalendarWidgetProvider with the widget's id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, CalendarWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        HomeScreen.idle();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "widget", "widget_instance_id=?", new String[]{String.valueOf(id)}));
        // The key was read before the delete, so the count of linked properties can still be
        // checked once the widget row is gone.
        assertEquals(0, DatabaseUtils.longForQuery(db, properties, new String[]{String.valueOf(key)}));
        db.close();
    }

    private static String preview(BasePreferenceFragment fragment) {
        // All visible texts under the preview root, one per line.
        return String.join("\n", HomeScreen.visibleTexts(fragment.getView().findViewById(R.id.new_root)));
    }

    private static String rows(int appWidgetId) throws Exception {
        return String.join("\n", HomeScreen.rowTexts(appWidgetId));
    }

    /**
     * True if any row starts with the title; in the agenda a day caption comes first instead.
     */
    private static boolean rowBeginsWith(int appWidgetId, String title) throws Exception {
        for (String row : HomeScreen.rowTexts(appWidgetId)) {
            if (row.startsWith(title)) {
                return true;
            }
        }
        return false;
    }

    private static File backupFolder() {
        // Public Downloads directory plus the folder name from the app configuration.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AppConfigurationProvider.get().getBackupFolderName());
    }

    private static void assertNoFiles(File folder) {
        // Passes both when the folder was never made and when it is empty.
        assertTrue(!folder.exists() || folder.listFiles().length == 0);
    }

    private static Properties properties(File file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            // loadFromXML reads only the XML properties format.
            properties.loadFromXML(in);
        }
        return properties;
    }

    /** The first card of the explorer's list, laid out as the screen shows it, its preview loaded. */
    private static View firstItem(ActivityController<ThemesExplorerActivity> explorer) throws InterruptedException {
        RecyclerView list = explorer.get().findViewById(R.id.recycler_view);
        // The list is measured and laid out at a fixed 720 by 1280 so that it builds its child
        // views. The background tasks then load the card previews. getChildAt(0) is null for an
        // empty list.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        SettingsScreens.runBackgroundTasks();
        return list.getChildAt(0);
    }
}
