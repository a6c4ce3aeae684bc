/*
 * Drives the calendar widget's themes explorer end to end under Robolectric, starting from a
 * placed widget's settings screen. Each test adds a calendar event, places a widget and opens its
 * settings, then clicks a preference and rebuilds the explorer from the intent that click started.
 * Tests check results through the toasts shown, the properties that BackupManagerImpl reads back
 * for the widget, and a fresh render of the home screen widget. AsyncTasks run in place and
 * main-looper time is advanced by hand, so the order of click, idle and assert is what makes each
 * check see finished work.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.stubs.servers.ThemeServer;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * The themes explorer as the widget's settings open it: system themes from the assets, the backups
 * in the backup folder and the community themes on the theme server's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesExplorerTest {
    /**
     * Key of the widget's title font colour in a theme file and in the widget's stored properties;
     * its value is an integer string compared with span colours.
     */
    private static final String TITLE_COLOR = "layout:de.welnenor.android.calendar.Settings.GeneralLayoutElements_title/fontcolor";
    /**
     * Key whose stored value is "true" once a theme that shows the month calendar has been
     * applied.
     */
    private static final String MONTH_SHOWN = "layout:de.welnenor.android.calendar.Settings.Settings_month_calendar_show";

    /**
     * Set in setUp and used for content resolvers, assets, strings and billing in every test.
     */
    private Application app;
    /**
     * The widget placed by placeWidgetAndOpenItsSettings; upload also uses it as the id of the
     * widget's card in the chooser.
     */
    private int appWidgetId;
    /**
     * The settings screen's fragment; clickPreference looks up preferences here, and
     * startFromSettings reads started intents from its activity.
     */
    private PreferenceFragment settings;
    /**
     * Only tests that start a server assign it; tearDown checks for null.
     */
    private ThemeServer server;

    /**
     * Runs before each test, so every test starts with a freshly set up device.
     */
    @Before
    public void setUp() {
        // the cards draw their previews and the community requests run in AsyncTasks: run them in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every helper below depends on this application context.
        app = HomeScreen.setUpDevice();
    }

    /**
     * Stopping here means a failed assertion still shuts the server down; the paging test may
     * already have stopped it.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** An event tomorrow, a placed widget and its settings screen open. */
    private void placeWidgetAndOpenItsSettings() {
        // The event needs a calendar to belong to, so the calendar is inserted first.
        long calendarId = DeviceData.insertCalendar(app.getContentResolver(), "Work", 0xFF3F51B5);
        // Noon tomorrow in the system zone, in epoch millis, so the event lies in the future.
        long noon = LocalDate.now().plusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // 3600000 ms makes the event one hour long; its title "Dentist" is the text that
        // titleColor later searches for.
        DeviceData.insertEvent(app.getContentResolver(), calendarId, "Dentist", noon, noon + 3600000L, null);
        appWidgetId = HomeScreen.placeWidget();
        Intent open = new Intent(app, SettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The settings activity's first fragment is taken to be its PreferenceFragment.
        settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class, open).setup().get().getFragmentManager().getFragments().get(0);
        // Lets pending work from the widget's placement and the screen's setup finish before the
        // test clicks anything.
        HomeScreen.idle();
    }

    private void buyPro() {
        // Registers a purchase of the pro product with the test billing client; tests call it
        // before opening settings.
        BillingClient.addPurchaseForTests(app, InAppProduct.CalendarWidgetPro.getType(), InAppProduct.CalendarWidgetPro.getSku());
    }

    @Test
    public void systemThemesApplyTheirFileToTheWidgetAndLockedOnesOpenThePromotion() throws Exception {
        // No buyPro here, so the user is free and restricted themes stay locked.
        placeWidgetAndOpenItsSettings();
        ActivityController<ThemesExplorerActivity> controller = startFromSettings("widget_layout");
        ThemesExplorerActivity explorer = controller.get();
        Properties black = asset("home_black.config");
        // The theme's card id is "black", which differs from the asset's file name.
        RecyclerViewAdapter.ThemeViewHolder card = card(explorer, "black");
        assertEquals("the card's preview is drawn with the theme's title colour",
                Integer.valueOf(black.getProperty(TITLE_COLOR)), titleColor(card.preview, "Dentist"));
        // Captured before any theme is applied, so the comparison after leaving shows that
        // applying a theme changed the drawn widget.
        Integer colourBefore = titleColor(HomeScreen.render(appWidgetId), "Dentist");

        card.buttonApply.performClick();
        assertEquals(app.getString(R.string.apply_style_success), ShadowToast.getTextOfLatestToast());
        // Every key in the asset must be stored with the same value, but the stored set may have
        // more keys.
        Properties stored = new BackupManagerImpl(app, SettingsManager.getInstance()).properties(appWidgetId);
        for (String key : black.stringPropertyNames()) {
            assertEquals(key, black.getProperty(key), stored.getProperty(key));
        }
        // a free user's restricted theme opens the promotion and changes nothing
        RecyclerViewAdapter.ThemeViewHolder locked = card(explorer, "transparent_inline");
        // A locked card's apply button names the pro-only restriction in its label.
        assertTrue(locked.buttonApply.getText().toString().contains(app.getString(R.string.preference_pro_version_only_summary)));
        locked.buttonApply.performClick();
        assertEquals(PromotionActivity.class.getName(), shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());
        // Properties compare by their entries, so this shows the locked click wrote nothing.
        assertEquals(stored, new BackupManagerImpl(app, SettingsManager.getInstance()).properties(appWidgetId));
        leave(controller);
        // Read only after leave, so it checks the redraw that leaving the explorer triggers.
        Integer colourAfter = titleColor(HomeScreen.render(appWidgetId), "Dentist");
        assertNotEquals(colourBefore, colourAfter);
        assertEquals(Integer.valueOf(black.getProperty(TITLE_COLOR)), colourAfter);

        // a second theme in turn: the month calendar comes in
        controller = startFromSettings("widget_layout");
        // This card's id is the asset's file name, so it is used as it stands.
        card(controller.get(), "home_white_with_month.config").buttonApply.performClick();
        leave(controller);
        stored = new BackupManagerImpl(app, SettingsManager.getInstance()).properties(appWidgetId);
        assertEquals("true", stored.getProperty(MONTH_SHOWN));
        assertEquals(asset("home_white_with_month.config").getProperty(TITLE_COLOR), stored.getProperty(TITLE_COLOR));
        // The month container only shows after the redraw triggered by leave.
        assertEquals(View.VISIBLE, HomeScreen.render(appWidgetId).findViewById(R.id.month_container).getVisibility());
    }

    @Test
    public void communityThemesUploadListByOrderDownloadAndApply() throws Exception {
        // Community uploads and downloads are done as a pro user.
        buyPro();
        placeWidgetAndOpenItsSettings();
        server = new ThemeServer();
        server.start();
        ThemesExplorerActivity community = openFromSettings("themes_community");
        // The server starts with no themes, so the first page is empty.
        assertEquals(new ArrayList<String>(), ids(community));

        // The widget's title colour before any restore, checked again after the first uploaded
        // theme is applied back.
        String whiteTitle = new BackupManagerImpl(app, SettingsManager.getInstance()).properties(appWidgetId).getProperty(TITLE_COLOR);
        upload(community);
        // Changes the widget's settings between the two uploads so the two themes differ.
        new BackupManagerImpl(app, SettingsManager.getInstance()).restore(appWidgetId, "home_black.config", true);
        upload(community);
        JSONArray uploaded = server.getThemes();
        assertEquals(2, uploaded.length());
        // The server lists the newer theme first: index 1 is the first upload and index 0 the
        // second.
        String first = String.valueOf(uploaded.getJSONObject(1).getInt("id"));
        String second = String.valueOf(uploaded.getJSONObject(0).getInt("id"));
        Properties content = new Properties();
        // A theme's content is a Properties XML document held as a string.
        content.loadFromXML(new ByteArrayInputStream(uploaded.getJSONObject(0).getString("content").getBytes(StandardCharsets.UTF_8)));
        assertEquals("-1", content.getProperty(TITLE_COLOR));
        // Checks that no key naming the source calendars was uploaded.
        assertFalse("personal settings stay on the device", content.stringPropertyNames().toString().contains("source_calendars"));

        // Tab 1 orders by downloads; with no downloads yet, the newer theme comes first.
        select(community, 1);
        assertEquals(Arrays.asList(second, first), ids(community));
        int backups = new BackupManagerImpl(app, SettingsManager.getInstance()).getBackupFiles().size();
        card(community, first).download.performClick();
        assertEquals(app.getString(R.string.action_download_success), ShadowToast.getTextOfLatestToast());
        // One click counts one download on the server.
        assertEquals(1, server.getDownloads(Integer.parseInt(first)));
        // A download saves the theme as a new backup file.
        assertEquals(backups + 1, new BackupManagerImpl(app, SettingsManager.getInstance()).getBackupFiles().size());
        select(community, 2);
        // After one download, both download-based orders put the first theme first, while the
        // newest order returns to the upload order.
        assertEquals("popular", Arrays.asList(first, second), ids(community));
        select(community, 1);
        assertEquals("downloads", Arrays.asList(first, second), ids(community));
        select(community, 0);
        assertEquals("newest", Arrays.asList(second, first), ids(community));

        card(community, first).buttonApply.performClick();
        assertEquals(app.getString(R.string.apply_style_success), ShadowToast.getTextOfLatestToast());
        // Applying the downloaded first theme brings back the title colour the widget had when it
        // was uploaded.
        assertEquals(whiteTitle, new BackupManagerImpl(app, SettingsManager.getInstance()).properties(appWidgetId).getProperty(TITLE_COLOR));
    }

    @Test
    public void communityPagingAndAServerThatCannotBeReached() throws Exception {
        server = new ThemeServer();
        server.start();
        // Twelve themes with distinct title colours, -1 down to -12, so the list spans more than
        // one page.
        for (int i = 0; i < 12; i++) {
            Properties theme = new Properties();
            theme.setProperty(TITLE_COLOR, String.valueOf(-1 - i));
            server.addTheme(theme);
        }
        placeWidgetAndOpenItsSettings();
        ThemesExplorerActivity community = openFromSettings("themes_community");
        // The first page holds ten themes.
        assertEquals(10, ids(community).size());
        RecyclerView list = community.findViewById(R.id.recycler_view);
        // Scrolling to position 9, the last of the first page, triggers the next page.
        list.smoothScrollToPosition(9);
        // Two seconds of main-looper time let the smooth scroll and the delayed load finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("the next page follows at the end of the list", 12, ids(community).size());

        // With the server stopped, the next request fails.
        server.stop();
        select(community, 1);
        assertEquals(app.getString(R.string.action_load_themes_failed), ShadowToast.getTextOfLatestToast());
        // A failed load keeps the themes already listed and hides the progress bar.
        assertEquals(12, ids(community).size());
        assertEquals(View.GONE, community.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void backupsRestoreShareAndDeleteAfterConfirming() throws Exception {
        buyPro();
        // Backups are written to and read from external storage, so both permissions are granted
        // first.
        HomeScreen.allow(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // on a device the public folders lie in the external storage root, which the file provider's paths name
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        placeWidgetAndOpenItsSettings();
        BackupManagerImpl backups = new BackupManagerImpl(app, SettingsManager.getInstance());
        Properties before = backups.properties(appWidgetId);
        clickPreference("preference_backup_key");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
        assertEquals(app.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        // The only backup file in the folder is the one just written.
        File file = backups.getBackupFiles().get(0);
        backups.restore(appWidgetId, "home_black.config", true);
        // Compared as maps to show the restore really changed the widget before the explorer
        // restores the backup.
        assertNotEquals(backups.toMap(before), backups.toMap(backups.properties(appWidgetId)));

        ThemesExplorerActivity explorer = openFromSettings("preference_restore_key");
        // The restore list shows only backups, identified by file name.
        assertEquals(Arrays.asList(file.getName()), ids(explorer));
        RecyclerViewAdapter.ThemeViewHolder card = card(explorer, file.getName());
        card.buttonApply.performClick();
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        // restore writes what is no layout as the widget's own properties: the values count
        assertEquals(backups.toMap(before), backups.toMap(backups.properties(appWidgetId)));

        card.shareConfig.performClick();
        // The share starts a chooser whose EXTRA_INTENT carries the actual send intent.
        Intent share = shadowOf(explorer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.welnenor.android.calendar.fileprovider", stream.getAuthority());
        // The URI path is the file provider's name for the public downloads folder that setUp's
        // environment override placed under the external storage root.
        assertEquals("/downloads/YourCalendarWidget/" + file.getName(), stream.getPath());

        card.delete.performClick();
        // Taken right after the click, so it is the confirmation the delete opened.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("nothing is deleted before the confirmation", file.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
        assertFalse(file.exists());
        // After confirming, the file is gone and the list is empty.
        assertEquals(new ArrayList<String>(), ids(explorer));
        assertEquals(app.getString(R.string.delete_backup_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calls the preference's click listener directly and then idles; a preference without a
     * listener fails with a null pointer.
     */
    private void clickPreference(String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        HomeScreen.idle();
    }

    /** Taps the settings' entry and opens the explorer with the intent that this starts. */
    private ThemesExplorerActivity openFromSettings(String key) {
        // Only the activity is returned, which suits tests that never leave the explorer.
        return startFromSettings(key).get();
    }

    private ActivityController<ThemesExplorerActivity> startFromSettings(String key) {
        // Clears earlier started intents so the one read next is the one this click starts.
        shadowOf(settings.getActivity()).clearNextStartedActivities();
        clickPreference(key);
        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(ThemesExplorerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() creates, starts and resumes the explorer with the settings' own intent.
        ActivityController<ThemesExplorerActivity> explorer = Robolectric.buildActivity(ThemesExplorerActivity.class, intent).setup();
        // Run for every explorer kind, so community pages finish loading before the caller looks.
        loadCommunityPage();
        return explorer;
    }

    /** Back, as the user leaves the explorer; its pause redraws the widget. */
    private static void leave(ActivityController<ThemesExplorerActivity> explorer) {
        explorer.get().getOnBackPressedDispatcher().onBackPressed();
        // Leaving reports RESULT_OK with theme_changed set; the test fails if no theme was applied
        // before leaving.
        assertEquals(Activity.RESULT_OK, shadowOf(explorer.get()).getResultCode());
        assertTrue(shadowOf(explorer.get()).getResultIntent().getBooleanExtra("theme_changed", false));
        // Runs the remaining lifecycle so the widget redraw happens before the render that
        // follows.
        explorer.pause().stop().destroy();
        HomeScreen.idle();
    }

    /** The community list loads 200 ms after it is asked for. */
    private static void loadCommunityPage() {
        // Advances the main looper past the 200 ms delay, then idles so the loaded page is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        HomeScreen.idle();
    }

    private static void select(ThemesExplorerActivity community, int tab) {
        ((TabLayout) community.findViewById(R.id.tablayout)).getTabAt(tab).select();
        loadCommunityPage();
    }

    /** Uploads the widget's current settings through the upload list that the community's button opens. */
    private void upload(ThemesExplorerActivity community) {
        community.findViewById(R.id.upload_fab).performClick();
        // The upload button starts another explorer that lists the device's widgets.
        Intent intent = shadowOf(community).getNextStartedActivity();
        ThemesExplorerActivity chooser = Robolectric.buildActivity(ThemesExplorerActivity.class, intent).setup().get();
        card(chooser, String.valueOf(appWidgetId)).buttonApply.performClick();
        // Applying a widget's card in the chooser finishes it with a result.
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result back to the community explorer as onActivityResult, which
        // starts the upload.
        shadowOf(community).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        HomeScreen.idle();
        assertEquals(app.getString(R.string.action_upload_success), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> ids(ThemesExplorerActivity explorer) {
        List<String> ids = new ArrayList<>();
        // Reads the adapter's theme list rather than views, so off-screen themes count too.
        for (WidgetPreview preview : ((RecyclerViewAdapter) ((RecyclerView) explorer.findViewById(R.id.recycler_view)).getAdapter()).getThemes()) {
            ids.add(preview.getId());
        }
        return ids;
    }

    /** Scrolls the list to the card of the theme with that id and returns it, its preview drawn. */
    private static RecyclerViewAdapter.ThemeViewHolder card(ThemesExplorerActivity explorer, String id) {
        RecyclerView list = explorer.findViewById(R.id.recycler_view);
        // indexOf returns -1 when no theme has that id, which the assertion turns into a failure
        // message naming the id.
        int position = ids(explorer).indexOf(id);
        assertTrue("a card " + id, position >= 0);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Idling lets layout and the card's preview drawing finish before the holder is used.
        HomeScreen.idle();
        return (RecyclerViewAdapter.ThemeViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private Properties asset(String name) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = app.getAssets().open(name)) {
            // Theme assets are Properties XML; the try block closes the stream even if parsing
            // fails.
            properties.loadFromXML(in);
        }
        return properties;
    }

    /** The colour that the title with that text is drawn in, or null when none shows it. */
    private static Integer titleColor(View view, String title) {
        // A matching TextView's text must be Spanned with at least one ForegroundColorSpan, and
        // the first span's colour is returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(title)) {
            Spanned text = (Spanned) ((TextView) view).getText();
            return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
        }
        // Depth-first search: the first match among children, in child order, wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Integer color = titleColor(((ViewGroup) view).getChildAt(i), title);
                if (color != null) {
                    return color;
                }
            }
        }
        return null;
    }
}
