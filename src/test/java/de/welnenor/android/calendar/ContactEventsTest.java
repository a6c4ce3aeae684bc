/*
 * Checks contact birthdays and anniversaries in a placed widget. setUp inserts three contacts: Ann
 * with a full birth date 30 years back and a green 8 by 8 photo, Bob with a year-less birthday
 * seven days ahead, and Cat with an anniversary one month ahead, ten years back. The first test
 * switches contact events on and off by driving the settings screens as a user does, and reads
 * each row's day from its click fill-in intent. The second saves the settings directly and
 * compares the centre pixel of each row's indicator image with the photo or the placeholder
 * drawable.
 */
package de.welnenor.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.stubs.device.DeviceData;
import de.welnenor.android.calendar.testing.HomeScreen;

/**
 * Birthdays and anniversaries of the contacts in a placed widget: switched on in the widget's
 * contact events screen, shown on their days with name and age; the profile picture or placeholder
 * icon as set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ContactEventsTest.RealMediaStoreImages.class)
public class ContactEventsTest {
    /** Robolectric's own shadow hands out a blank bitmap for any URI; this lets the real code read the photo. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaStoreImages {
    }

    private Application app;

    @Before
    public void setUp() {
        // Each test starts from a freshly set up device, so the contacts are inserted afterwards
        // into that device's contacts provider.
        app = HomeScreen.setUpDevice();
        LocalDate today = LocalDate.now();
        // Ann's photo is a solid 0xFF00FF00 PNG, so the centre pixel of her indicator must be
        // exactly that colour.
        long ann = DeviceData.insertContact(app.getContentResolver(), "Ann Able", png(0xFF00FF00));
        // The full ISO date of today minus 30 years is what makes her row end in "30 years" today.
        DeviceData.insertContactEvent(app.getContentResolver(), ann, Event.TYPE_BIRTHDAY, today.minusYears(30).toString(), null);
        long bob = DeviceData.insertContact(app.getContentResolver(), "Bob Baker", null);
        // A year-less date: substring(5) drops the "yyyy-" of the ISO date, so "yyyy-MM-dd"
        // becomes "--MM-dd", and Bob's row carries no age.
        DeviceData.insertContactEvent(app.getContentResolver(), bob, Event.TYPE_BIRTHDAY, "--" + today.plusDays(7).toString().substring(5), null);
        long cat = DeviceData.insertContact(app.getContentResolver(), "Cat Carter", null);
        // Ten years before the day one month ahead, so that day's row reads "10. Anniversary".
        DeviceData.insertContactEvent(app.getContentResolver(), cat, Event.TYPE_ANNIVERSARY, today.plusMonths(1).minusYears(10).toString(), null);
    }

    @Test
    public void contactEventsShowOnTheirDaysAndGoWhenSwitchedOff() throws Exception {
        int appWidgetId = HomeScreen.placeWidget();
        assertNotEquals(-1, appWidgetId);
        // Taps the switch through the settings screens; the same call further down taps it again
        // to switch the events off.
        switchContactEvents(appWidgetId);

        LocalDate today = LocalDate.now();
        // Both lists come from the same widget list in the same order, so an index found in texts
        // picks the matching RemoteViews in rows.
        List<String> texts = HomeScreen.rowTexts(appWidgetId);
        List<RemoteViews> rows = HomeScreen.listRows(appWidgetId);
        // indexOf matches only the end of a row's text, so whatever the row shows before the title
        // does not matter.
        int annRow = indexOf(texts, "Birthday of Ann Able | 30 years");
        assertEquals(today, dayOf(rows.get(annRow)));
        assertEquals(today.plusDays(7), dayOf(rows.get(indexOf(texts, "Birthday of Bob Baker"))));
        // One month ahead lies inside the 60-day timeframe that switchContactEvents sets, so Cat's
        // row is listed.
        assertEquals(today.plusMonths(1), dayOf(rows.get(indexOf(texts, "Cat Carter | 10. Anniversary"))));

        switchContactEvents(appWidgetId);
        // The rows are joined into one string so the failure message shows all of them.
        String off = HomeScreen.rowTexts(appWidgetId).toString();
        assertFalse(off, off.contains("Able") || off.contains("Baker") || off.contains("Carter"));
    }

    @Test
    public void profilePictureOrElsePlaceholderAsSet() throws Exception {
        // The purchase is added before the widget is placed, so the widget is built with it
        // already owned.
        BillingClient.addPurchaseForTests(app, BillingClient.ProductType.INAPP, "ad.free.and.pro.features");
        int appWidgetId = HomeScreen.placeWidget();
        // what the contact events screen saves
        SettingsManager.getInstance().save(app, appWidgetId, new SettingsManager.SimpleSetting(Settings.ContactEventsEnabled, "true"));
        SettingsManager.getInstance().saveAsLayoutProperty(app, appWidgetId,
                new SettingsManager.SimpleSetting(Settings.ContactEventsProfilePictures, "show_placeholder_icon_if_no_profile_picture"));
        // Drops this widget's settings held in memory, so the update below reads the two values
        // just saved.
        SettingsManager.getInstance().clearSettings(appWidgetId);
        CalendarWidgetProvider.update(app, appWidgetId);
        HomeScreen.idle();

        List<String> texts = HomeScreen.rowTexts(appWidgetId);
        List<RemoteViews> rows = HomeScreen.listRows(appWidgetId);
        // Ann has a photo, so her indicator shows it and its centre is the green she was given.
        assertEquals(0xFF00FF00, center(indicator(rows.get(indexOf(texts, "Ann Able | 30 years")))));
        // Bob has no photo; with the placeholder setting his indicator must match the centre pixel
        // of the birthday_cake drawable.
        Bitmap cake = BitmapFactory.decodeResource(app.getResources(), R.drawable.birthday_cake);
        assertEquals(center(cake), center(indicator(rows.get(indexOf(texts, "Birthday of Bob Baker")))));
    }

    /** Opens the widget's contact events screen from its settings as a user does, taps the switch and leaves. */
    private void switchContactEvents(int appWidgetId) {
        Intent open = new Intent(app, SettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        ActivityController<SettingsActivity> main = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        HomeScreen.idle();
        PreferenceFragment settings = (PreferenceFragment) main.get().getFragmentManager().getFragments().get(0);
        Preference timeframe = settings.findPreference("relevant_timeframe_in_days");
        // callChangeListener is protected, hence the reflection; it hands "60" to the listener as
        // if the user had picked it, so events up to a month ahead are listed.
        ReflectionHelpers.callInstanceMethod(timeframe, "callChangeListener", ReflectionHelpers.ClassParameter.from(Object.class, "60"));
        Preference contacts = settings.findPreference("contacts_event_screen");
        // The click starts the contact events screen; Robolectric only records that start, so the
        // screen is built below from getNextStartedActivity.
        contacts.getOnPreferenceClickListener().onPreferenceClick(contacts);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, shadowOf((Activity) main.get()).getNextStartedActivity()).setup();
        HomeScreen.idle();
        PreferenceFragment fragment = (PreferenceFragment) screen.get().getFragmentManager().getFragments().get(0);
        // onClick is protected, so it is called by reflection; it flips the switch and saves the
        // new state as a tap does.
        ReflectionHelpers.callInstanceMethod(fragment.findPreference("contact_events_enabled"), "onClick");
        // Both activities are taken down, the inner screen first, as leaving does; the idle that
        // follows lets whatever runs on leaving finish before the widget is updated.
        screen.pause().stop().destroy();
        main.pause().stop().destroy();
        HomeScreen.idle();
        // The explicit update rebuilds the widget's rows from the new setting before the test
        // reads them.
        CalendarWidgetProvider.update(app, appWidgetId);
        HomeScreen.idle();
    }

    /**
     * Returns the first row whose text ends with end; when none does, it fails and lists every
     * row.
     */
    private static int indexOf(List<String> texts, String end) {
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).endsWith(end)) {
                return i;
            }
        }
        throw new AssertionError("no row ends with " + end + " in " + texts);
    }

    /** The row's fill-in intent (its extras carry the event's start). */
    private static Intent fillIn(RemoteViews row) {
        // Reads RemoteViews' private action list; the SetOnClickResponse on click_layer carries
        // the fill-in intent whose extras the app set for that row.
        for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (int) ReflectionHelpers.getField(action, "mViewId") == R.id.click_layer) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        throw new AssertionError("row without fill-in intent");
    }

    private static LocalDate dayOf(RemoteViews row) {
        // A row without this extra gives 0, the epoch, which fails every comparison with a current
        // date.
        long start = fillIn(row).getLongExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.EXTRA_CALENDAR_EVENT_START", 0);
        // The start millis become a day in the system zone, the same zone that LocalDate.now() in
        // the tests uses.
        return Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private Bitmap indicator(RemoteViews row) {
        // The row is applied into a throwaway LinearLayout parent to get real views; the indicator
        // must also be visible, or the pixel check would mean nothing.
        ImageView view = row.apply(app, new LinearLayout(app)).findViewById(R.id.imageViewForRoundCalendarIndicator);
        assertEquals(View.VISIBLE, view.getVisibility());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int center(Bitmap bitmap) {
        // Reads the middle pixel, e.g. (4, 4) for the 8 by 8 photo.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect and the colour comes back
        // unchanged.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
