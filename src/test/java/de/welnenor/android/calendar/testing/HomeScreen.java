/*
 * Builds the device around the app for Robolectric tests and reads back what the app shows.
 * setUpDevice must come first in each test: it resets the app's singletons and settings cache,
 * installs the calendar and contacts providers, grants permissions and registers the widget
 * provider. placeWidget then adds widgets as a launcher does. Several readers turn the last views
 * pushed for a widget, and the rows its list service produces, into real views or texts. App work
 * runs only when idle drains the main looper, so each helper that triggers app code ends with it.
 */
package de.welnenor.android.calendar.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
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
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsActivity;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.SimpleSettingIdentifier;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;
import de.welnenor.android.calendar.stubs.device.DeviceCalendarProvider;
import de.welnenor.android.calendar.stubs.device.DeviceContactsProvider;
import de.welnenor.android.calendar.stubs.net.LocalRedirect;

/**
 * The device and home screen around the app under Robolectric: the calendar and contacts providers,
 * granted permissions, widgets placed as a launcher places them, and a widget shown with the rows
 * that its list service gives.
 */
public final class HomeScreen {
    /**
     * The exact size that render measures and lays out the widget at.
     */
    public static final int WIDGET_WIDTH_PX = 400;
    public static final int WIDGET_HEIGHT_PX = 560;

    private HomeScreen() {
    }

    /** Providers, permissions and the network redirect that every run needs. */
    public static Application setUpDevice() {
        // a new process: the app's singletons outlive a test's application
        SettingsManager.getInstance().clearSettingsCache();
        forgetSingletons();
        LocalRedirect.install();
        // Registered under the platform authorities so that the app's content resolver reaches
        // these providers.
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Goes through allow, so a permission the manifest does not request on the running SDK
        // stays denied.
        allow(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.GET_ACCOUNTS);
        // Registers the provider with its configure activity; without this the shadow widget
        // manager knows no installed provider.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, CalendarWidgetProvider.class);
        info.configure = new ComponentName(app, SettingsActivity.class);
        info.initialLayout = R.layout.widget_simple_daily;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        return app;
    }

    /**
     * The user allows these permissions: as on a device, only those that the manifest requests on the
     * running SDK are granted.
     */
    public static void allow(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> requested;
        try {
            // Reads the permissions the app's own package requests; if the package is not found,
            // setup cannot continue and throws.
            requested = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (String permission : permissions) {
            // A permission outside the requested list is skipped silently rather than causing a
            // failure.
            if (requested.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
    }

    /**
     * Places a widget as the home screen does: binds a new id to the provider, opens its configure
     * activity for that id and leaves it; returns the id, or -1 when the activity cancelled.
     */
    public static int placeWidget() {
        Application app = RuntimeEnvironment.getApplication();
        // createWidget allocates a new id and binds it to the provider with the given initial
        // layout.
        int appWidgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CalendarWidgetProvider.class, R.layout.widget_simple_daily);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, SettingsActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setup takes the activity through create, start and resume.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, configure).setup();
        idle();
        // Read before the activity is destroyed; anything but RESULT_OK makes the method return -1
        // below.
        int result = shadowOf((Activity) settings.get()).getResultCode();
        settings.pause().stop().destroy();
        idle();
        // a new widget's configure activity restarts itself from a background task: let it pass
        CountDownLatch restarted = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countDown happens only after every task
        // queued before it, including the restart, has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(restarted::countDown);
        try {
            // Waits at most ten seconds; the following idle then runs whatever the finished task
            // posted to the main thread.
            restarted.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        idle();
        // Checked only after the restart has settled, so a cancelled placement also leaves nothing
        // pending.
        if (result != Activity.RESULT_OK) {
            return -1;
        }
        // The first update pushes the views that remoteViews later returns.
        CalendarWidgetProvider.update(app, appWidgetId);
        idle();
        return appWidgetId;
    }

    public static void idle() {
        // Runs every task already due on the main looper; tasks posted for a later time stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views last pushed for the widget. */
    public static RemoteViews remoteViews(int appWidgetId) {
        // The cast holds only if ShadowHomeScreenAppWidgetManager is the shadow registered for
        // AppWidgetManager.
        ShadowHomeScreenAppWidgetManager manager = Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        return manager.getLastViews(appWidgetId);
    }

    /** The intent of the list service that the widget's views bind to its list, or null. */
    public static Intent listServiceIntent(RemoteViews views) {
        // RemoteViews records its operations in the private mActions list, and the list adapter
        // set on it appears as a SetRemoteViewsAdapterIntent action; the first such action wins.
        List<?> actions = ReflectionHelpers.getField(views, "mActions");
        if (actions != null) {
            for (Object action : actions) {
                if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                    return ReflectionHelpers.getField(action, "mIntent");
                }
            }
        }
        return null;
    }

    /** The rows that the widget's list service gives, as the home screen asks for them. */
    public static List<RemoteViews> listRows(int appWidgetId) throws Exception {
        List<RemoteViews> rows = new ArrayList<>();
        Intent intent = listServiceIntent(remoteViews(appWidgetId));
        // A widget without a list adapter has no rows.
        if (intent == null) {
            return rows;
        }
        @SuppressWarnings("unchecked")
        Class<? extends RemoteViewsService> service = (Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName());
        // The factory is called in the host's order: onCreate, then onDataSetChanged, then
        // getCount and getViewAt.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i));
        }
        return rows;
    }

    /** The widget drawn as the home screen shows it, its list filled with the service's rows. */
    public static View render(int appWidgetId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout host = new FrameLayout(app);
        // apply inflates the views using the host for layout params, and the result is then added
        // to it.
        View widget = remoteViews(appWidgetId).apply(app, host);
        host.addView(widget);
        // Only layouts with R.id.listview are filled; any other layout is rendered as inflated.
        ListView list = widget.findViewById(R.id.listview);
        if (list != null) {
            final List<View> rowViews = new ArrayList<>();
            for (RemoteViews row : listRows(appWidgetId)) {
                // Every row is inflated once in advance, and the adapter ignores convertView, so
                // rows are never recycled into each other.
                rowViews.add(row.apply(app, list));
            }
            list.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return rowViews.size();
                }

                @Override
                public Object getItem(int position) {
                    return rowViews.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return rowViews.get(position);
                }
            });
        }
        // Measured EXACTLY at the fixed size, so every render has the same layout.
        host.measure(View.MeasureSpec.makeMeasureSpec(WIDGET_WIDTH_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(WIDGET_HEIGHT_PX, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, WIDGET_WIDTH_PX, WIDGET_HEIGHT_PX);
        return host;
    }

    /** The texts of each row of the widget's list, the visible TextViews of a row joined by " | ". */
    public static List<String> rowTexts(int appWidgetId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> texts = new ArrayList<>();
        for (RemoteViews row : listRows(appWidgetId)) {
            // Each row is applied with a throwaway LinearLayout as its parent.
            LinearLayout parent = new LinearLayout(app);
            texts.add(String.join(" | ", visibleTexts(row.apply(app, parent))));
        }
        return texts;
    }

    /** The rows of the widget's list without the week dividers. */
    public static List<String> eventRows(int appWidgetId) throws Exception {
        List<String> rows = new ArrayList<>();
        for (String row : rowTexts(appWidgetId)) {
            // A row whose texts after the first include one starting with "Wk " produces this join
            // and is left out.
            if (!row.contains(" | Wk ")) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The visible titles of the rows of the widget's list that show an event or a placeholder. */
    public static List<String> titles(int appWidgetId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> titles = new ArrayList<>();
        for (RemoteViews row : listRows(appWidgetId)) {
            TextView title = row.apply(app, new LinearLayout(app)).findViewById(R.id.title);
            // Rows without a visible R.id.title add nothing.
            if (title != null && title.getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The day that lies the given number of days from now, in the pattern (US English). */
    public static String day(int daysFromToday, String pattern) {
        // Steps whole 24-hour spans from the current instant and formats the result in the default
        // zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(daysFromToday)));
    }

    /** The non-empty texts of the visible TextViews under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so nothing beneath it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Whitespace-only texts are dropped, and kept texts are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        // Depth-first, each parent before its children, which follows layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view (laid out by the caller or here at the given size) into a PNG file. */
    public static File savePng(View view, int width, int height, File file) throws IOException {
        // A width of 0 means the view was never laid out, so it is laid out at the given size;
        // otherwise its own size is used.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A fixed opaque background is drawn first, so transparent parts of the view show a known
        // colour in the PNG.
        canvas.drawColor(Color.rgb(90, 110, 130));
        view.draw(canvas);
        // Creates missing folders; the file must have a parent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Forgets the app's singletons that keep the context of their first use (the services, the
     * calendar observer, the contact events, the promotion popup): each test has a new application.
     */
    private static void forgetSingletons() {
        // Each class listed must have a static field named "instance", or setStaticField throws
        // and setUpDevice fails in every test.
        ReflectionHelpers.setStaticField(de.welnenor.android.calendar.core.services.api26.HeartbeatService.class, "instance", null);
        ReflectionHelpers.setStaticField(de.welnenor.android.calendar.core.services.ReanimationService.class, "instance", null);
        ReflectionHelpers.setStaticField(de.welnenor.android.calendar.core.calendar.CalendarObserver.class, "instance", null);
        ReflectionHelpers.setStaticField(de.welnenor.android.calendar.core.contacts.ContactEventsAccessor.class, "instance", null);
        ReflectionHelpers.setStaticField(de.welnenor.android.calendar.core.ads.PromotionPopupManager.class, "instance", null);
    }

    /**
     * Sets the framework's clock (Robolectric keeps it apart from the JVM's, at 1970, so the
     * platform's DateUtils.isToday and the app's new Date() would disagree) to the real time, and
     * the default time zone to one where it is now midday, so that "today" and "tomorrow" do not
     * depend on the hour a test runs at. Returns the zone that was replaced.
     */
    public static TimeZone setMiddayClock() {
        TimeZone previous = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The current UTC hour, 0 to 23, from the whole hours since the epoch.
        long utcHour = (now / TimeUnit.HOURS.toMillis(1)) % 24;
        // The offset 12 minus that hour brings local time to about midday: 15:xx UTC gives GMT-3
        // and 12:xx local, 02:xx UTC gives GMT+10 and 12:xx local, so offsets run from -11 to +12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", 12 - utcHour)));
        SystemClock.setCurrentTimeMillis(now);
        return previous;
    }

    /**
     * Changes a widget setting as the settings screens do (stored under its key, the widget's
     * cached settings dropped) and lets the provider redraw the widget.
     */
    public static void changeSetting(int appWidgetId, SimpleSettingIdentifier key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager.getInstance().save(app, appWidgetId, new SettingsManager.SimpleSetting(key, value));
        // Dropped after saving so that the next load reads the stored value instead of the cached
        // settings; the update broadcast then redraws the widget with it.
        SettingsManager.getInstance().clearSettings(appWidgetId);
        Utility.broadcastUpdateWidget(app, appWidgetId);
        idle();
    }

    /** Taps the view of the widget as shown on the home screen; its pending intent is sent. */
    public static void click(int appWidgetId, int viewId) throws Exception {
        // Rendered fresh so that the view carries the click handling apply sets up; performClick
        // returns false when no listener is attached.
        View view = render(appWidgetId).findViewById(viewId);
        if (view == null || !view.performClick()) {
            throw new AssertionError("the widget has no clickable view " + viewId);
        }
        idle();
    }

    /** Marks the changelog of the installed version as seen, as closing it does, so no changelog row leads the list. */
    public static void changelogSeen() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the installed version code as text under GENERAL_SETTINGS.
        SettingsManager.getInstance().save(app, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(
                de.welnenor.android.calendar.core.settings.Settings.ChangelogDisplayedForVersion, String.valueOf(Utility.getVersionCode(app))));
    }
}
