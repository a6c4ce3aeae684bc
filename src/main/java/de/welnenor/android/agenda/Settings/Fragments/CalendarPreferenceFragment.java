/*
 * Builds the main settings screen for one widget id by adding the preference XML, filling each
 * preference from the values SettingsManager stores for that id, and attaching click listeners.
 * Some listeners fill a sub-screen of the same hierarchy the first time it is opened, guarded by
 * the *Loaded flags that loadSettings resets. Others start SettingsActivity with a fragment class
 * name so that a separate settings screen opens for the same id. Calendar choices pass from the
 * multi-select preference through onSettingChanged into saveCalendar, which stores them and
 * rewrites the summary. The fragment also starts a task sync from its floating button, receives
 * the result through onTaskCompleted, and guards backup, restore, contacts and tasks behind
 * runtime permission requests.
 */
package de.welnenor.android.agenda.Settings.Fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import de.welnenor.android.agenda.Backup.BackupManagerImpl;
import de.welnenor.android.agenda.Calendar;
import de.welnenor.android.agenda.CalendarAccessor;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.Layout.BuilderDefault;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Rate.RatingManager;
import de.welnenor.android.agenda.Settings.CalendarSettingsGeneral;
import de.welnenor.android.agenda.Settings.CustomMultiSelectPreference;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.Settings.MultiSelectAdapter;
import de.welnenor.android.agenda.Settings.PreferenceShowNotificationWidget;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsActivity;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Tasks.AsyncTaskBase;
import de.welnenor.android.agenda.Tasks.AsyncTaskCallback;
import de.welnenor.android.agenda.Tasks.TaskAccessor;
import de.welnenor.android.agenda.Themes.ThemesExplorerActivity;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;
import de.welnenor.android.agenda.WidgetSettings.LayoutProperties.EventHappen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Main settings
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarPreferenceFragment extends BasePreferenceFragment implements PurchasesUpdatedListener, AsyncTaskCallback {

    /**
     * Request codes passed to ActivityCompat.requestPermissions, one per action that needs a
     * permission: the contacts screen, the tasks screen, restore and backup. They are distinct
     * values, so a permission result can be matched to the action that asked for it.
     */
    public static final int REQUEST_OPEN_CONTACTS = 9;
    public static final int REQUEST_OPEN_TASKS = 10;
    public static final int REQUEST_OPEN_BACKUP_RESTORE = 11;
    public static final int REQUEST_OPEN_BACKUP_SETTINGS = 12;

    /**
     * Each flag records that a sub-screen's preferences were already filled from storage. A
     * section listener sets its flag after the first load and returns early on later clicks, and
     * loadSettings sets every flag back to false so the next click re-reads the stored values.
     */
    boolean titlePreferencesLoaded = false;
    boolean detailsPreferencesLoaded = false;
    boolean monthCalendarPreferencesLoaded = false;
    boolean badgesPreferencesLoaded = false;
    boolean weekInfoPreferencesLoaded = false;
    boolean agendaDaysPreferencesLoaded = false;
    boolean advancedPreferencesLoaded = false;

    boolean listitemPreferencesLoaded = false;
    boolean progressBarPreferencesLoaded = false;

    /**
     * Gets the calendar names as String that belong to the passed IDs.
     */
    private String listToString(Set<String> list) {
        // Turns a set of selected calendar ids into a readable summary. Every id is looked up in
        // the calendars available now, ids with no match are dropped, and the names are sorted and
        // joined. For example, ids {"3","1"} with calendar 1 named "Work" and calendar 3 named
        // "home" give "home, Work". An empty set gives "". An id that is not a number makes
        // Long.valueOf throw NumberFormatException.
        List<Calendar> availableCalendars = new CalendarAccessor(getActivity().getApplicationContext()).getAvailableCalendars(getActivity().getApplicationContext());
        List<Calendar> calendars = new ArrayList<Calendar>();
        for (CharSequence id : list) {
            for (Calendar sourceCalendar : availableCalendars) {
                // The string id is parsed to a number and compared against each available
                // calendar's numeric id. The nested loop costs selected × available comparisons.
                if (sourceCalendar.getCalendarId() == Long.valueOf(id.toString()))
                    calendars.add(sourceCalendar);
            }
        }
        // Names are lower-cased before comparing, so capitalisation does not change the summary
        // order.
        Collections.sort(calendars, new Comparator<Calendar>() {
            @Override
            public int compare(Calendar left, Calendar right) {
                return left.getCalendarName().toLowerCase().compareTo(right.getCalendarName().toLowerCase());
            }
        });

        // The separator is added only once result is non-empty, so no leading ", " appears. One
        // calendar gives just its name.
        String result = "";
        for (Calendar calendar : calendars) {
            result += (result.isEmpty() ? "" : ", ") + calendar.getCalendarName();

        }
        return result;
    }

    /***
     * Backup the settings
     *
     */
    public static void backupSettings(final Context context, final int appWidgetId) {
        // Both dialog buttons share this listener, but the switch handles only BUTTON_POSITIVE.
        // Cancel therefore just dismisses the dialog, and only the positive button runs the
        // backup.
        DialogInterface.OnClickListener dialogInterface = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String fileName = BackupManagerImpl.BACKUP_LOCATION;
                        BackupManagerImpl backupManager = new BackupManagerImpl(context, SettingsManager.getInstance());
                        // backup reports success as a boolean, and that boolean alone picks which
                        // long toast is shown.
                        if (backupManager.backup(appWidgetId)) {
                            Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        };

        // The method is static and takes a plain Context, so a caller needs no fragment instance.
        // The initSettings listener passes the backup preference's own context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.backup_description)).setPositiveButton(context.getString(R.string.preference_backup), dialogInterface)
                .setNegativeButton(context.getString(R.string.general_cancel), dialogInterface).setTitle(context.getString(R.string.backup_title)).show();
    }

    /**
     * Fills the appointment-details sub-screen. Each key is first bound through settingsHelper,
     * then the colour pickers, seekbars and "use default" checkboxes get their stored values. The
     * listener is told about the general details settings before the per-state sizes are read.
     */
    private void loadDetailsOfAppointmentScreen() {
        settingsHelper.preference("second_row_font");
        settingsHelper.preference("second_row_font_now");
        settingsHelper.preference("second_row_font_today");
        settingsHelper.preference("second_row_font_tomorrow");
        settingsHelper.preference("second_row_font_completed");
        settingsHelper.preference("second_row_font_size");
        settingsHelper.preference("second_row_font_size_now");
        settingsHelper.preference("second_row_font_size_today");
        settingsHelper.preference("second_row_font_size_tomorrow");
        settingsHelper.preference("second_row_font_size_completed");
        settingsHelper.colorPicker("second_row_color_now", null);
        settingsHelper.colorPicker("second_row_color_today", null);
        settingsHelper.colorPicker("second_row_color_tomorrow", null);
        settingsHelper.colorPicker("second_row_color_completed", null);
        settingsHelper.checkbox("second_row_strikethrough_completed", null);
        // Only the general colour picker gets a stored colour. The per-state pickers above get
        // null.
        settingsHelper.colorPicker("second_row_color", SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails).fontColor());

        getListener().generalDetailSettingsChanged();

        // The general details settings are loaded once more here and kept as the base that each
        // state-specific setting is merged with below.
        SettingsManager.LayoutElementSettings detailsGeneral = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails);
        settingsHelper.seekbar("second_row_font_size", detailsGeneral.fontSizeUnscaled());

        //Now
        SettingsManager.LayoutElementSettings now = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
        now.merge(detailsGeneral, false);
        settingsHelper.seekbar("second_row_font_size_now", now.fontSizeUnscaled());
        //Today
        SettingsManager.LayoutElementSettings today = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
        today.merge(detailsGeneral, false);
        settingsHelper.seekbar("second_row_font_size_today", today.fontSizeUnscaled());
        //Tomorrow
        SettingsManager.LayoutElementSettings tomorrow = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
        tomorrow.merge(detailsGeneral, false);
        settingsHelper.seekbar("second_row_font_size_tomorrow", tomorrow.fontSizeUnscaled());
        //Completed
        SettingsManager.LayoutElementSettings completed = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        completed.merge(detailsGeneral, false);
        settingsHelper.seekbar("second_row_font_size_completed", completed.fontSizeUnscaled());


        // Each "use default" flag defaults to "true" when nothing is stored. Boolean.valueOf gives
        // false for any other string. The checkbox is set first, and then settingsHelper is told
        // the same flag so the dependent preferences for that state follow it.
        Boolean now2 = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForNow, "true"));
        settingsHelper.checkbox("second_row_use_default_now", now2);
        settingsHelper.updateStateOfDependentSettingsForDetailsNow(now2);
        Boolean today2 = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForToday, "true"));
        settingsHelper.checkbox("second_row_use_default_today", today2);
        settingsHelper.updateStateOfDependentSettingsForDetailsToday(today2);
        Boolean tomorrow2 = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForTomorrow, "true"));
        settingsHelper.checkbox("second_row_use_default_tomorrow", tomorrow2);
        settingsHelper.updateStateOfDependentSettingsForDetailsTomorrow(tomorrow2);
        Boolean completed2 = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForCompleted, "true"));
        settingsHelper.checkbox("second_row_use_default_completed", completed2);
        settingsHelper.updateStateOfDependentSettingsForDetailsCompleted(completed2);

    }

    /**
     * Fills the title sub-screen: it binds all title keys, then reads the four per-state "use
     * default" flags and the general title colour, bold and calendar-colour values. Unlike the
     * details screen, the flags are passed to the listener rather than to settingsHelper.
     */
    private void loadTitleOfAppointmentScreen() {
        settingsHelper.preference("first_row_font");
        settingsHelper.preference("first_row_font_now");
        settingsHelper.preference("first_row_font_today");
        settingsHelper.preference("first_row_font_tomorrow");
        settingsHelper.preference("first_row_font_completed");
        settingsHelper.preference("first_row_font_size");
        settingsHelper.preference("first_row_font_size_now");
        settingsHelper.preference("first_row_font_size_today");
        settingsHelper.preference("first_row_font_size_tomorrow");
        settingsHelper.preference("first_row_font_size_completed");
        settingsHelper.preference("first_row_bold_now");
        settingsHelper.preference("first_row_bold_today");
        settingsHelper.preference("first_row_bold_tomorrow");
        settingsHelper.preference("first_row_bold_completed");
        settingsHelper.preference("first_row_strikethrough_completed");
        settingsHelper.preference("first_row_color_now");
        settingsHelper.preference("first_row_color_today");
        settingsHelper.preference("first_row_color_tomorrow");
        settingsHelper.preference("first_row_color_completed");
        settingsHelper.preference("first_row_use_calendar_color_now");
        settingsHelper.preference("first_row_use_calendar_color_today");
        settingsHelper.preference("first_row_use_calendar_color_tomorrow");
        settingsHelper.preference("first_row_use_calendar_color_completed");

        // Defaults to "true" when unset, as in the details screen. updateTitleUseDefaultNow
        // receives the same value the checkbox shows.
        Boolean now2 = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForNow, "true"));
        settingsHelper.checkbox("first_row_use_default_now", now2);
        getListener().updateTitleUseDefaultNow(context, now2);
        Boolean today2 = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForToday, "true"));
        settingsHelper.checkbox("first_row_use_default_today", today2);
        getListener().updateTitleUseDefaultToday(context, today2);
        Boolean tomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true"));
        settingsHelper.checkbox("first_row_use_default_tomorrow", tomorrow);
        getListener().updateTitleUseDefaultTomorrow(context, tomorrow);
        Boolean completed = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForCompleted, "true"));
        settingsHelper.checkbox("first_row_use_default_completed", completed);
        getListener().updateTitleUseDefaultCompleted(context, completed);

        SettingsManager.LayoutElementSettings generalTitleSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.Title);
        settingsHelper.colorPicker("first_row_color", generalTitleSettings.fontColor());
        settingsHelper.checkbox("first_row_bold", generalTitleSettings.bold());
        // Use-calendar-colour for titles defaults to false when nothing is stored.
        settingsHelper.checkbox("first_row_use_calendar_color", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString())));
        // Called after the general colour and bold checkboxes are set, so the listener sees the
        // loaded values.
        getListener().generalTitleSettingsChanged();
    }

    /**
     * Fills the week-information sub-screen: it shows weekly events (default true) and sets
     * colour, bold and unscaled size from the WeekInformation settings. Finally it hands the show
     * flag to the listener.
     */
    private void loadWeekInformationScreen() {
        boolean show = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeksEvents, "true"));
        settingsHelper.checkbox("show_week_events", show);

        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.WeekInformation);
        settingsHelper.colorPicker("week_information_color", settings.fontColor());
        settingsHelper.checkbox("week_information_bold", settings.bold());
        settingsHelper.seekbar("week_information_size", settings.fontSizeUnscaled());
        getListener().updateWeekSettings(show);
    }

    /**
     * Member variables
     */
    Preference.OnPreferenceClickListener titleGeneral;
    /**
     * Click listeners for each pair of element type (title or details) and event state, built in
     * onCreate. Each opens EventTitleAndDetailsSettingsFragment for its own pair, with
     * EventHappen.Later standing for the general entry.
     */
    Preference.OnPreferenceClickListener titleNow;
    Preference.OnPreferenceClickListener titleToday;
    Preference.OnPreferenceClickListener titleTomorrow;
    Preference.OnPreferenceClickListener titleCompleted;
    Preference.OnPreferenceClickListener detailsGeneral;
    Preference.OnPreferenceClickListener detailsNow;
    Preference.OnPreferenceClickListener detailsToday;
    Preference.OnPreferenceClickListener detailsTomorrow;
    Preference.OnPreferenceClickListener detailsCompleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clears the preview layout before the base onCreate runs. The static showBackupsOverview
        // assigns the same field, so it is shared rather than per instance.
        currentPreviewLayout = null;
        super.onCreate(savedInstanceState);

        // Refreshes the purchase state when the screen opens. The string-data callback does
        // nothing, and the int callback acts only on result 1. In that case it drops the cached
        // settings and restarts SettingsActivity for this widget id, so every value is reloaded.
        new InAppPurchaseManager().updatePurchaseState(getActivity(), new PurchaseCallback() {
            @Override
            public void callback(int type, String data) {

            }

            @Override
            public void callback(int type, int result) {
                if (result == 1) {
                    SettingsManager.getInstance().clearSettingsCache();
                    Utility.restartApp(getActivity(), SettingsActivity.class, appWidgetId);
                }
            }
        });

        // All ten listeners capture getActivity() and appWidgetId as they are at this moment.
        titleGeneral = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Later);
        titleNow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Now);
        titleToday = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Today);
        titleTomorrow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Tomorrow);
        titleCompleted = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Completed);
        detailsGeneral = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Later);
        detailsNow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Now);
        detailsToday = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Today);
        detailsTomorrow = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Tomorrow);
        detailsCompleted = new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Completed);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; onCreateFragmentView from the base class then
        // builds the preference view into it.
        View view = inflater.inflate(R.layout.preference_layout, null);
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarPreferenceFragment callback = CalendarPreferenceFragment.this;
                // The floating button syncs task data for every widget instance id that Utility
                // reports. The fragment itself is passed as the callback, so onTaskCompleted gets
                // the result. The "sync started" toast appears only when syncTasks returns true.
                int[] widgetIds = Utility.getAllWidgetInstanceIds(context, true);
                TaskAccessor taskAccessor = new TaskAccessor(context);
                if (taskAccessor.syncTasks(getActivity(), callback, widgetIds)) {
                    Toast.makeText(getActivity(), getString(R.string.message_sync_task_data_started), Toast.LENGTH_LONG).show();
                }
            }
        });
        return onCreateFragmentView(inflater, view);
    }

    @Override
    public boolean hasSettingsChanged() {
        // Reports the flag that setSettingsChanged writes. onResume sets it for the notification
        // widget.
        return settingsChanged;
    }

    @Override
    public void initSettings() {
        // The notification-widget id gets the notification preferences first.
        // addPreferencesFromResource appends to the hierarchy, so they come before the calendar
        // preferences.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
            addPreferencesFromResource(R.xml.pref_notification);
        addPreferencesFromResource(R.xml.pref_calendar);

        disableUnavailableFeaturesOfNotificationWidget();
        RatingManager.getInstance(getActivity(), appWidgetId).rate();


        // Enables the options menu, so onPrepareOptionsMenu and onOptionsItemSelected below are
        // called. loadSettings runs before the listeners below are attached.
        setHasOptionsMenu(true);
        loadSettings();


        //BackupManager
        final Preference backupPreference = findPreference("preference_backup_key");
        // Every findPreference result is null-checked because a key may be absent from the XML
        // loaded for this widget.
        if (backupPreference != null)
            backupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Backup writes to external storage. Without WRITE_EXTERNAL_STORAGE the
                    // permission is requested under REQUEST_OPEN_BACKUP_SETTINGS and the click
                    // ends without showing the backup dialog.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_OPEN_BACKUP_SETTINGS);
                        return true;
                    }
                    backupSettings(backupPreference.getContext(), appWidgetId);
                    return true;
                }
            });
        //TitleOfAppointment
        Preference titleOfAppointmentScreen = findPreference("title_of_appointment_screen");
        // Section entries: title, details and week information fill their sub-screen in place,
        // while the others start a separate screen.
        if (titleOfAppointmentScreen != null)
            titleOfAppointmentScreen.setOnPreferenceClickListener(titleSection);
        //DetailsOfAppointmentScreen
        Preference detailsOfAppointmentScreen = findPreference("details_of_appointment_screen");
        if (detailsOfAppointmentScreen != null)
            detailsOfAppointmentScreen.setOnPreferenceClickListener(detailsSection);
        //MonthCalendar
        Preference monthCalendarSettingsScreen = findPreference("month_calendar_settings");
        if (monthCalendarSettingsScreen != null)
            monthCalendarSettingsScreen.setOnPreferenceClickListener(monthCalendarSection);
        //WeekInformation
        Preference weekInformationScreen = findPreference("week_information_screen");
        if (weekInformationScreen != null)
            weekInformationScreen.setOnPreferenceClickListener(weekInformationSection);
        //AdvancedSettings
        Preference advancedSettingsScreen = findPreference("advanced_settings_screen");
        if (advancedSettingsScreen != null)
            advancedSettingsScreen.setOnPreferenceClickListener(advancedSettingsSection);
        //ContactsEvent
        Preference contactsEventScreen = findPreference("contacts_event_screen");
        if (contactsEventScreen != null)
            contactsEventScreen.setOnPreferenceClickListener(contactsEventSection);
        //Tasks
        Preference tasksScreen = findPreference("tasks_screen");
        if (tasksScreen != null)
            tasksScreen.setOnPreferenceClickListener(tasksSection);
        //ListitemBackground
        Preference listitemPreferenceScreen = findPreference("listitem_background_settings_screen");
        if (listitemPreferenceScreen != null)
            listitemPreferenceScreen.setOnPreferenceClickListener(listitemSettings);


        //TitleOfAppointmentScreen
        Preference pref = findPreference("title_general");
        // Each entry gets a new listener for its own type and state. The title and details keys
        // follow the same order as the fields built in onCreate.
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Later));
        pref = findPreference("title_now");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Now));
        pref = findPreference("title_today");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Today));
        pref = findPreference("title_tomorrow");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Tomorrow));
        pref = findPreference("title_completed");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Completed));
        //DetailsOfAppointmentScreen
        pref = findPreference("details_general");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Later));
        pref = findPreference("details_now");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Now));
        pref = findPreference("details_today");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Today));
        pref = findPreference("details_tomorrow");
        if (pref != null) pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Tomorrow));
        pref = findPreference("details_completed");
        if (pref != null)
            pref.setOnPreferenceClickListener(new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Completed));

    }

    /**
     * Fills the title sub-screen on the first click only. It returns false so the click still
     * reaches the preference's normal handling, which shows the sub-screen.
     */
    Preference.OnPreferenceClickListener titleSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (titlePreferencesLoaded) return false;
            loadTitleOfAppointmentScreen();
            titlePreferencesLoaded = true;
            return false;
        }
    };

    /**
     * Same once-only pattern as titleSection, for the details sub-screen.
     */
    Preference.OnPreferenceClickListener detailsSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (detailsPreferencesLoaded) return false;
            loadDetailsOfAppointmentScreen();
            detailsPreferencesLoaded = true;
            return false;
        }
    };

    /**
     * Opens the month-calendar settings as their own screen. PreferenceActivity's
     * ":android:show_fragment" names the fragment class and ":android:no_headers" hides the header
     * list. The data URI carries the widget id, so intents for different widgets are not equal to
     * each other.
     */
    Preference.OnPreferenceClickListener monthCalendarSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", MonthCalendarSettingsFragment.class.getName());
            intent.putExtra(":android:no_headers", true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Same once-only pattern as titleSection, for the week-information sub-screen.
     */
    Preference.OnPreferenceClickListener weekInformationSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (weekInfoPreferencesLoaded) return false;
            loadWeekInformationScreen();
            weekInfoPreferencesLoaded = true;
            return false;
        }
    };


    /**
     * Same intent shape as monthCalendarSection, naming AdvancedSettingsFragment.
     */
    Preference.OnPreferenceClickListener advancedSettingsSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", AdvancedSettingsFragment.class.getName());
            intent.putExtra(":android:no_headers", true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * The READ_CONTACTS permission is checked before the screen opens. If it is missing, it is
     * requested under REQUEST_OPEN_CONTACTS and nothing opens on this click.
     */
    Preference.OnPreferenceClickListener contactsEventSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            //Ask for the permission first
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_OPEN_CONTACTS);
                return false;
            }

            openContacts(getActivity(), appWidgetId);

            return false;
        }
    };

    /**
     * Checks the READ_CONTACTS permission as written and requests it under REQUEST_OPEN_TASKS. The
     * tasks screen opens only when it is already granted.
     */
    Preference.OnPreferenceClickListener tasksSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            //Ask for the permission first
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_OPEN_TASKS);
                return false;
            }

            openTasks(getActivity(), appWidgetId);

            return false;
        }
    };

    /**
     * Static so it needs only an Activity and a widget id. It builds the same SettingsActivity
     * intent shape as the section listeners, with ContactEventsFragment as the fragment.
     */
    public static void openContacts(Activity activity, int appWidgetId) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
        intent.putExtra(":android:show_fragment", ContactEventsFragment.class.getName());
        intent.putExtra(":android:no_headers", true);
        activity.startActivity(intent);
    }

    /**
     * Static counterpart of openContacts that names TasksFragment.
     */
    public static void openTasks(Activity activity, int appWidgetId) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
        intent.putExtra(":android:show_fragment", TasksFragment.class.getName());
        intent.putExtra(":android:no_headers", true);
        activity.startActivity(intent);
    }

    /**
     * Opens the list-item background settings (EventBackgroundSettingsFragment) with the same
     * SettingsActivity intent shape.
     */
    Preference.OnPreferenceClickListener listitemSettings = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", EventBackgroundSettingsFragment.class.getName());
            intent.putExtra(":android:no_headers", true);
            startActivity(intent);
            return false;
        }
    };

    /**
     * Stores a calendar selection for this widget. newValue must be a Set<String> of ids, or the
     * cast throws ClassCastException. The set is turned into one string by Utility.setToString and
     * saved as the SourceCalendars setting. When a preference is given, its selected values and
     * its summary of calendar names are updated to match.
     */
    private void saveCalendar(Context context, Preference preference, Object newValue) {
        SettingsManager.SimpleSetting sourceCalendarsSetting = SettingsManager.createEmptySettings(Settings.SourceCalendars);
        Set<String> ids = (Set<String>) newValue;
        String actualNewValue = Utility.setToString(ids);
        sourceCalendarsSetting.setValue(actualNewValue);
        SettingsManager.getInstance().save(context, appWidgetId, sourceCalendarsSetting);

        if (preference != null) {
            CustomMultiSelectPreference cPref = ((CustomMultiSelectPreference) preference);
            cPref.setValues(ids);
            preference.setSummary(listToString(cPref.getValues()));
        }

    }

    private void saveCalendar(Preference preference, Object newValue) {
        // Takes the context from the preference, so a null preference saves nothing at all.
        if (preference != null)
            saveCalendar(preference.getContext(), preference, newValue);
    }

    /***
     * Helper method to display the backup overview (shows the available backups)
     */
    public static void showBackupsOverview(Activity activity, int appWidgetId) {
        // With no backup files, a long toast explains this and nothing opens. Otherwise the
        // preview layout is cleared and the themes explorer opens with themes hidden, under
        // request code 2, the same code the layout picker in loadSettings uses.
        BackupManagerImpl bMan = new BackupManagerImpl(activity, SettingsManager.getInstance());
        if (bMan.getBackupFiles().size() == 0) {
            Toast.makeText(activity, activity.getString(R.string.no_backup_files_available), Toast.LENGTH_LONG).show();
            return;
        }

        currentPreviewLayout = null;
        Intent intent = new Intent(activity, ThemesExplorerActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(ThemesExplorerActivity.EXTRA_SHOW_THEMES, "false");
        activity.startActivityForResult(intent, 2);
    }

    public void consumePurchase() {
        // The billing client reports purchase updates to this fragment. Once setup reports OK,
        // in-app purchases are queried and only the first purchase's token is consumed. The
        // consume result and a disconnect are both ignored.
        final BillingClient mBillingClient = new BillingClient.
                Builder(getActivity()).
                setListener(this).
                build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(String s, @BillingClient.BillingResponse int i) {
                            }
                        };
                        mBillingClient.consumeAsync(purchasesResult.getPurchasesList().get(0).getPurchaseToken(), listener);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    public void loadSettings() {
        // The local copy shadows the field, so the loads below use the fragment's context.
        Context context = this.context;

        //NotificationWidget
        String showNotificationWidget = SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
        settingsHelper.list("widget_as_notification", showNotificationWidget);
        // The checkbox shows the stored padding flag inverted: stored true means the box is
        // unchecked. When nothing is stored, the default is !Utility.isXiaomi(). Where that call
        // returns false, the default is "true" and the box starts unchecked.
        boolean useLeftRightPadding = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationUseLeftRightPadding, String.valueOf(!Utility.isXiaomi())));
        settingsHelper.checkbox("widget_notification_use_left_right_padding", !useLeftRightPadding);
        boolean isPriority = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
        settingsHelper.checkbox("widget_notification_priority", isPriority);
        settingsHelper.checkbox("widget_notification_transparent_icon",
                Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationTransparentIcon, Boolean.FALSE.toString())));
        settingsHelper.checkbox("widget_notification_lockscreen_only",
                Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationOnlyOnLockscreen, Constants.NOTIFICATION_WIDGET_LOCKSCREEN_ONLY.toString())));

        //CalendarSettings
        String progresBarValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarEnable, "false");
        // The progress bar defaults to "false", and its entry summary shows the localised on or
        // off text.
        Boolean playbackValue = Boolean.valueOf(progresBarValue);
        Preference progressBarScreen = findPreference("progress_screen");
        if (progressBarScreen != null) {
            progressBarScreen.setSummary(playbackValue ? context.getString(R.string.general_on) : context.getString(R.string.general_off));
        }

        // Scaling is stored as a decimal string, default "1.0".
        String scale = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.Scaling, "1.0");
        settingsHelper.list("scale", scale);

        // The seekbar works in percent: "1.25" becomes 125. The int cast truncates rather than
        // rounds, and a non-numeric value makes Double.valueOf throw.
        int i = (int) (Double.valueOf(scale) * 100);
        settingsHelper.seekbar("scale_seekbar", Integer.valueOf(String.valueOf(i)));

        //Calendars
        final CustomMultiSelectPreference calendars = (CustomMultiSelectPreference) findPreference("source_calendars");
        // Fills the calendar choices and selection first, so the summary is built from the
        // selected ids.
        if (calendars != null) {
            settingsHelper.preference("source_calendars");
            setListPreferenceData(calendars);
            calendars.setSummary(listToString(calendars.getValues()));
        }

        // Defaults to "90" when nothing is stored.
        String maxNumberOfDays = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MaxNumberOfEvents, "90");
        settingsHelper.number("maximum_number_of_events", maxNumberOfDays, maxNumberOfDays);

        //Theme
        final Preference layoutPref = findPreference("widget_layout");
        // The layout entry opens the themes explorer under request code 2. onActivityResult
        // reloads every setting when that code returns.
        if (layoutPref != null) {
            layoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    currentPreviewLayout = null;
                    Intent intent = new Intent(getActivity(), ThemesExplorerActivity.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    startActivityForResult(intent, 2);

                    return false;
                }
            });
        }
        //RestoreSettings
        Preference pref = findPreference("preference_restore_key");
        // Restore reads external storage. Without READ_EXTERNAL_STORAGE it requests the permission
        // under REQUEST_OPEN_BACKUP_RESTORE and returns true, so the click is treated as handled.
        if (pref != null)
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_OPEN_BACKUP_RESTORE);
                        return true;
                    }
                    showBackupsOverview(getActivity(), appWidgetId);
                    return false;
                }
            });

        //Persistent notification
        boolean showPersistent = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.PersistentNotification, Boolean.TRUE.toString()));
        // Persistent notifications default to true.
        settingsHelper.checkbox("persistent_notifications", showPersistent);

        //ShowNotifications
        String numNotifications = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowNotifications, "-1");
        // Defaults to "-1". For any other value the summary gets the notifications suffix appended
        // to the entry, while "-1" shows only the entry text.
        ListPreference listpref = settingsHelper.list("notifications", numNotifications);
        if (listpref != null) //update summary
        {
            if (!listpref.getValue().equals("-1"))
                listpref.setSummary(listpref.getEntry() + " " + listpref.getContext().getString(R.string.preference_notifications_suffix));
            else
                listpref.setSummary(listpref.getEntry());
        }
        // The notifications sub-screen entry reuses the summary just computed for the list, so
        // both show the same text.
        Preference prefScreen = findPreference("notifications_screen");
        if (prefScreen != null) {
            ListPreference list = (ListPreference) listpref;
            prefScreen.setSummary(list.getSummary());
        }

        //RelevantTimeFrameInDays
        String timeFrame = String.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RelevantTimeFrameInDays, "30"));
        // Relevant time frame, default "30" days. Values "1" and "2" get their own summary
        // strings, and any other value is formatted into the general one, so "30" yields that
        // string with 30 filled in.
        EditTextPreference preference = settingsHelper.number("relevant_timeframe_in_days", timeFrame);
        if (preference != null) {
            String day = preference.getText();
            if (day.equals("1"))
                preference.setSummary(this.context.getString(R.string.preference_relevant_timeframe_in_days_summary_24));
            else if (day.equals("2"))
                preference.setSummary(this.context.getString(R.string.preference_relevant_timeframe_in_days_summary_48));
            else
                preference.setSummary(String.format(this.context.getString(R.string.preference_relevant_timeframe_in_days_summary), day));
        }

        //LayoutSettings
        String showWeeks = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());
        // The presentation mode defaults to the name of PresentationMode.DAYS.
        settingsHelper.list("show_weeks", showWeeks);

        // The first day of week is stored as a string, default "2".
        String firstDayOfWeek = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.FirstDayOfWeek, "2");
        settingsHelper.list("first_day_of_week", firstDayOfWeek);

        int basePanelBackgroundColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BasePanel).backgroundColor();
        settingsHelper.colorPicker("base_panel_background_color", basePanelBackgroundColor);

        // Clearing the flags after a full reload means each sub-screen re-reads its values on its
        // next open instead of keeping stale ones, for example after returning from the themes
        // explorer.
        titlePreferencesLoaded = false;
        listitemPreferencesLoaded = false;
        detailsPreferencesLoaded = false;
        monthCalendarPreferencesLoaded = false;
        badgesPreferencesLoaded = false;
        weekInfoPreferencesLoaded = false;
        agendaDaysPreferencesLoaded = false;
        advancedPreferencesLoaded = false;
        progressBarPreferencesLoaded = false;


    }

    /**
     * Fills the calendar multi-select with the available calendars and the stored selection. A
     * stored "-2" (nothing stored yet) or an empty string selects every available calendar key and
     * saves that selection. The one exception is "-2" with no calendars at all: the method returns
     * before configuring anything, so a later call such as the one in onResume can try again.
     */
    protected void setListPreferenceData(CustomMultiSelectPreference calendars) {
        Activity activity = getActivity();
        CalendarAccessor calendarAccessor = new CalendarAccessor(activity);
        List<Calendar> availableCalendars = calendarAccessor.getAvailableCalendars(activity);

        Set<String> selectedCalendarIDs = new HashSet<String>();
        String actualCalendarIDsString = SettingsManager.getInstance().loadSetting(activity, appWidgetId, Settings.SourceCalendars, "-2");
        // A null preference returns here, after the stored value was read but before anything is
        // saved.
        if (calendars == null) return;

        if (actualCalendarIDsString.isEmpty() || actualCalendarIDsString.equals("-2")) {
            for (Calendar calendar : availableCalendars) {
                selectedCalendarIDs.add(String.valueOf(calendar.getKey()));
            }
            if (actualCalendarIDsString.equals("-2")) {
                if (selectedCalendarIDs.isEmpty()) return; //not initialized yet and no calendars available, so skip this
            }
            saveCalendar(activity, calendars, selectedCalendarIDs);
        } else {
            // A stored list is split on commas and each id trimmed, so "4, 7" gives {"4","7"}.
            // Empty tokens between commas are skipped by StringTokenizer.
            StringTokenizer calendarIDsString = new StringTokenizer(actualCalendarIDsString, ",");
            while (calendarIDsString.hasMoreTokens()) {
                selectedCalendarIDs.add(calendarIDsString.nextToken().trim());
            }
        }

        // The available calendars, the selection and the adapter are set in that order. The
        // adapter is built from getSelectedItems, so it depends on setValues having run first.
        calendars.setAvailableValues(availableCalendars);
        calendars.setValues(selectedCalendarIDs); //initial selection
        calendars.setAdapter(new MultiSelectAdapter<>(activity, R.layout.preference_multi_select_listview_listitem, R.id.text1, availableCalendars, calendars.getSelectedItems()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 comes from the themes explorer launched in loadSettings. After it
        // returns, every preference is refreshed from storage. The base class handles every code.
        if (requestCode == 2) {
            loadSettings();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back, and item 1 checks purchase status and consumes the event. Item 2, the
        // pro offer added in onPrepareOptionsMenu, opens the promotion, and item 3 consumes a
        // purchase. Both 2 and 3 still fall through to the base handler.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        if (id == 1) {
            getPurchaseStatus();
            return true;
        }
        if (id == 2) {
            showPromotionActivity(getActivity().getApplicationContext(), "", "", "");
        } else if (id == 3) {
            consumePurchase();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //offer the pro version only once
        if (!Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId) && menu != null && menu.size() <= 0) {
            menu.add(2, 2, 2, getString(R.string.preference_pro_version_only_popup_offer));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Calendars are re-read on each resume, so calendars added or removed since the last visit
        // appear in the choices and the summary.
        final CustomMultiSelectPreference calendars = (CustomMultiSelectPreference) findPreference("source_calendars");
        setListPreferenceData(calendars);
        if (calendars != null) calendars.setSummary(listToString(calendars.getValues()));

        // Marks the rating step done with the current time and records the last access.
        RatingManager.getInstance(getActivity(), appWidgetId).rateDone(new Date());
        Utility.saveLastAccess(getActivity());
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            //Notification widget
            //Apply the changes immediately to give direct feedback of the settings
            setSettingsChanged(true);
        }

        super.onResume();
    }

    /**
     * super is not called, so the base fragment's state is not written to the bundle either.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //intentionally not saving any state
    }

    @Override
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean updateSummary) {
        // The summary flag passed to the base is always true, whatever the caller gave. For source
        // calendars, saveCalendar then stores the id set and replaces the summary with calendar
        // names.
        super.onSettingChanged(key, preference, newValue, true);
        if (key.equals("source_calendars")) {
            saveCalendar(preference, newValue);
        }
    }

    @Override
    public void onTaskCompleted(AsyncTaskBase.TASK_TYPE taskType, AsyncTaskBase.TASK_RESULT taskResult) {
        // Only the task-data sync is handled. All widgets are updated whatever the result, but the
        // confirmation toast appears only on OK.
        if (taskType == AsyncTaskBase.TASK_TYPE.SYNC_TASK_DATA) {
            CalendarWidgetProvider.Companion.updateAll(getActivity(), true);
            if (taskResult == AsyncTaskBase.TASK_RESULT.OK)
                Toast.makeText(getActivity(), getActivity().getString(R.string.message_update_widgets), Toast.LENGTH_LONG).show();
        }
    }

    public void setAppWidgetId(int id) {
        // Changes only the id used by later loads and saves. The listeners built in onCreate keep
        // the id they captured then.
        this.appWidgetId = id;
    }

    @Override
    public void setSettingsChanged(boolean hasSettingsChanged) {
        this.settingsChanged = hasSettingsChanged;
    }

    @Override
    public void setupWidgetSettings() {
        // Drops the cached settings for the current id, fetches or creates its instance settings,
        // and then re-registers them under id -6 with the month calendar hidden and at most 5
        // events. Events are refreshed only after the settings are stored under -6.
        SettingsManager.getInstance().clearSettings(appWidgetId);
        WidgetInstanceSettings widgetInstanceSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId);
        widgetInstanceSettings.setAppWidgetId(-6);
        widgetInstanceSettings.setMonthCalendarShow(false);
        widgetInstanceSettings.setAppWidgetId(-6);
        widgetInstanceSettings.setMaxNumberOfEvents(5);

        SettingsManager.getInstance().putSettings(-6, widgetInstanceSettings);
        widgetInstanceSettings.updateEvents(true);
    }

    /**
     * A click listener despite its name: each click opens EventTitleAndDetailsSettingsFragment in
     * SettingsActivity for one widget, element type and event state. It is a static nested class,
     * so it keeps a reference to the Activity but not to the fragment.
     */
    static class MyOnPreferenceChangeListener implements Preference.OnPreferenceClickListener {
        Activity activity;
        private int appWidgetId;
        private EventHappen when;
        /**
         * The Title default is always replaced in the constructor.
         */
        private EventTitleAndDetailsSettingsFragment.ElementType type = EventTitleAndDetailsSettingsFragment.ElementType.Title;

        public MyOnPreferenceChangeListener(Activity activity, int appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType type, EventHappen when) {
            this.activity = activity;
            this.appWidgetId = appWidgetId;
            this.when = when;
            this.type = type;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(activity.getApplicationContext(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The type and state enums are passed as Serializable extras under the target
            // fragment's own keys. The data URI carries the widget id, as in the other
            // SettingsActivity intents.
            intent.putExtra(EventTitleAndDetailsSettingsFragment.ELEMENT_TYPE_KEY, type);
            intent.putExtra(EventTitleAndDetailsSettingsFragment.HAPPEN_WHEN_KEY, when);
            intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
            intent.putExtra(":android:show_fragment", EventTitleAndDetailsSettingsFragment.class.getName());
            intent.putExtra(":android:no_headers", true);
            activity.startActivity(intent);
            return false;
        }
    }
}
