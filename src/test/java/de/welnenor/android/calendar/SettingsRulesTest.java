/*
 * Checks that widget settings are kept separately for each widget id, and that the pro-only
 * preferences change once a purchase exists. Each test loads the sample events of
 * SettingsScreens.EVENTS, places widgets and drives SettingsActivity only through SettingsScreens.
 * Opening, changing and leaving a screen therefore run the same background and main-looper work a
 * real device would run. Results are checked twice: as the stored value read back through
 * SettingsManager, and as the rows of the rendered widget read through HomeScreen.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Rules of the widget settings: each widget starts at the defaults and keeps its own values; pro
 * settings are placeholders for a free user until a purchase is made.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * Changes one setting on the first widget, then places a second widget to show that the change
     * stays with the first widget's id.
     */
    @Test
    public void eachWidgetStartsAtTheDefaultsAndKeepsItsOwnValues() throws Exception {
        Application app = SettingsScreens.setUp(SettingsScreens.EVENTS);
        int first = SettingsScreens.placeWidget();
        ActivityController<SettingsActivity> screen = SettingsScreens.openMain(first);
        BasePreferenceFragment main = SettingsScreens.fragment(screen);
        // A fresh widget shows the default values: 90 as the summary of the maximum event count,
        // weeks shown as days, and the timeframe summary formatted with 30.
        assertEquals("90", main.findPreference("maximum_number_of_events").getSummary());
        assertEquals("days", ((ListPreference) main.findPreference("show_weeks")).getValue());
        Preference timeframe = main.findPreference("relevant_timeframe_in_days");
        assertEquals(app.getString(R.string.preference_relevant_timeframe_in_days_summary, "30"), timeframe.getSummary());

        // The value goes through the preference's change listener. The assertion then finds "1"
        // stored under the first widget's id; the "30" passed to loadSetting is only the fallback
        // used when nothing is stored.
        SettingsScreens.change(main, "relevant_timeframe_in_days", "1");
        assertEquals("1", SettingsManager.getInstance().loadSetting(app, first, Settings.RelevantTimeFrameInDays, "30"));
        // After the change, the assertion expects the summary to be the entry label at index 0 of
        // the timeframe array for the value "1", not the formatted value summary.
        assertEquals("the label, not the value", app.getResources().getStringArray(R.array.preference_relevant_timeframe_in_days)[0], timeframe.getSummary());
        // Leaving waits for both widget updates that onPause sends, so the rows read next already
        // follow the new timeframe.
        SettingsScreens.leave(screen);
        // Every sample event starts tomorrow or later, so with a one-day timeframe the event "A
        // one" must be gone from the first widget.
        assertFalse("today only", String.join("\n", HomeScreen.rowTexts(first)).contains("A one"));

        // The second widget must not take over the first widget's change: its summary, its stored
        // value and its rows still follow the 30-day default, which reaches the event of tomorrow.
        int second = SettingsScreens.placeWidget();
        main = SettingsScreens.fragment(SettingsScreens.openMain(second));
        assertEquals(app.getString(R.string.preference_relevant_timeframe_in_days_summary, "30"), main.findPreference("relevant_timeframe_in_days").getSummary());
        assertEquals("30", SettingsManager.getInstance().loadSetting(app, second, Settings.RelevantTimeFrameInDays, "30"));
        assertTrue(String.join("\n", HomeScreen.rowTexts(second)).contains("A one"));
    }

    /**
     * First runs without any purchase and checks the placeholders and the promotion. It then
     * registers the pro purchase and uses the real preferences on freshly opened screens.
     */
    @Test
    public void proSettingsArePlaceholdersForAFreeUserUntilTheBillingHasAPurchase() throws Exception {
        Application app = SettingsScreens.setUp(SettingsScreens.EVENTS);
        int id = SettingsScreens.placeWidget();
        ActivityController<SettingsActivity> advanced = SettingsScreens.openFrom(SettingsScreens.openMain(id), "advanced_settings_screen");
        BasePreferenceFragment header = SettingsScreens.fragment(SettingsScreens.openFrom(advanced, "header_screen"));
        // Without the purchase the real keys are not part of the screens at all, so findPreference
        // returns null on both the header screen and the advanced screen.
        assertNull(header.findPreference("today_date_color"));
        assertNull(SettingsScreens.fragment(advanced).findPreference("detect_duplicate_events"));
        // In their place stands a "_noactivate" entry whose summary begins with the pro-only text.
        Preference locked = header.findPreference("today_date_color_noactivate");
        assertTrue(locked.getSummary().toString().startsWith(app.getString(R.string.preference_pro_version_only_summary)));
        // The click on the placeholder must start PromotionActivity, compared here by the class
        // name of the started component.
        Intent promotion = SettingsScreens.click(header, "today_date_color_noactivate");
        assertEquals(PromotionActivity.class.getName(), promotion.getComponent().getClassName());

        // The purchase is registered for the sku of the pro product; the screens that are already
        // open are not rebuilt by this.
        BillingClient.addPurchaseForTests(app, BillingClient.ProductType.INAPP, InAppProduct.CalendarWidgetPro.getSku());
        // The first main screen opened after the purchase finishes itself at once, so a second
        // open is needed to get a screen that can be used.
        assertTrue("the screen restarts with the purchase", SettingsScreens.openMain(id).get().isFinishing());
        ActivityController<SettingsActivity> main = SettingsScreens.openMain(id);
        advanced = SettingsScreens.openFrom(main, "advanced_settings_screen");
        ActivityController<SettingsActivity> headerScreen = SettingsScreens.openFrom(advanced, "header_screen");
        // Color.RED is handed to the change listener boxed as an Integer, as a colour picker would
        // hand it over.
        SettingsScreens.change(SettingsScreens.fragment(headerScreen), "today_date_color", Color.RED);
        SettingsScreens.leave(headerScreen);
        // The date on the left of the rendered header carries its colour as a span, and the first
        // ForegroundColorSpan must be the chosen red.
        CharSequence date = ((TextView) HomeScreen.render(id).findViewById(R.id.date_left)).getText();
        ForegroundColorSpan[] colors = ((Spanned) date).getSpans(0, date.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, colors[0].getForegroundColor());

        // the preview's sample birthday among hidden duplicates
        SettingsScreens.change(SettingsScreens.fragment(advanced), "detect_duplicate_events", true);
        // The change on the advanced screen comes first, so the contacts screen's preview already
        // runs with duplicate detection on when contact events are enabled.
        BasePreferenceFragment contacts = SettingsScreens.fragment(SettingsScreens.openFrom(main, "contacts_event_screen"));
        SettingsScreens.change(contacts, "contact_events_enabled", true);
        // The preview is read from the new_root view of the contacts screen itself, not from the
        // placed widget.
        assertTrue(String.join("\n", HomeScreen.visibleTexts(contacts.getView().findViewById(R.id.new_root))).contains("Anna"));
        // The duplicate flag set on the advanced screen is stored as the string "true" for this
        // widget's id.
        assertEquals("true", SettingsManager.getInstance().loadSetting(app, id, Settings.DetectDuplicateEvents, "false"));
    }
}
