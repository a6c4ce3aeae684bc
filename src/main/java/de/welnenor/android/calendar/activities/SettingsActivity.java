/*
 * Hosts the settings screens of one calendar widget as a PreferenceActivity, keyed by the widget
 * id taken from the launch intent. onCreate persists a new widget, asks for missing calendar and
 * storage permissions, and selects the calendar fragment as the single-pane start screen before
 * the base class builds its UI. The id is kept in appWidgetId and added to fragment arguments when
 * headers are clicked or switched to, so each settings fragment knows which widget it edits.
 * Permission results either finish the activity or restart it with cleared settings, and activity
 * results are forwarded to the fragment held in currentFragment.
 */
package de.welnenor.android.calendar.activities;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.database.WidgetContract;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.settings.fragments.AdvancedSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.AgendaDaySettingsFragment;
import de.welnenor.android.calendar.settings.fragments.BadgeSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.CalendarPreferenceFragment;
import de.welnenor.android.calendar.settings.fragments.ContactEventsFragment;
import de.welnenor.android.calendar.settings.fragments.EventBackgroundSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.EventFilterFragment;
import de.welnenor.android.calendar.settings.fragments.EventPositionFragment;
import de.welnenor.android.calendar.settings.fragments.EventProgressSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.EventTitleAndDetailsSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.HeaderSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.MonthCalendarSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.NotificationFragment;
import de.welnenor.android.calendar.settings.fragments.TasksFragment;
import de.welnenor.android.calendar.settings.fragments.TimelineSettingsFragment;
import de.welnenor.android.calendar.settings.fragments.WeekInfoSettingsFragment;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * The request code sent in onCreate is the number of missing permissions, so it can only be 1
     * or 2; both values, and 3, share one branch in onRequestPermissionsResult.
     */
    private static final int READ_CALENDAR_REQUEST = 1;
    private static final int STORAGE_PERMISSION_RERQUEST = 2;
    private static final int READ_CALENDAR_AND_STORAGE_PERMISSION_RERQUEST = 3;
    /**
     * Stays 0 when the launch intent has no extras, because the int field defaults to 0 and
     * Bundle.getInt returns 0 for a missing key.
     */
    int appWidgetId;

    /**
     * Target for forwarded onActivityResult calls; null until setCurrentFragment is called, and
     * then results are only passed to the base class.
     */
    private PreferenceFragment currentFragment;


    public PreferenceFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(PreferenceFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Returning false leaves the click to the preference's default handling, so this listener
        // adds no behaviour of its own.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        // Trigger the listener immediately with the preference's
        // current value.
        try {
            // Reads the stored value as a string; a preference saved under another type makes
            // getString throw, which the catch swallows, leaving the summary as it was.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        } catch (Exception e) {
            // Type might be wrong!
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Both the immediate call in bindPreferenceSummaryToValue and later user changes pass
            // through here, so the summary always follows the stored value.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not among the entry values, which
                // leads to a null summary instead of an out-of-range array access.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                } else {
                    // Only non-empty values reach this lookup; an empty value means silent and
                    // leaves the summary unchanged.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; this listener never vetoes a change.
            return true;
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Because this always returns false, onIsMultiPane reports single pane and onCreate sets
        // EXTRA_NO_HEADERS to true, so the header list is not shown on any device.
        return false;

    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity checks fragment names from intents against this list before
        // instantiating them; a name not listed here makes the base class refuse to show that
        // fragment.
        boolean test = PreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                CalendarPreferenceFragment.class.getName().equals(fragmentName) ||
                AdvancedSettingsFragment.class.getName().equals(fragmentName) ||
                ContactEventsFragment.class.getName().equals(fragmentName) ||
                TasksFragment.class.getName().equals(fragmentName) ||
                NotificationFragment.class.getName().equals(fragmentName) ||
                CalendarPreferenceFragment.class.getName().equals(fragmentName) ||
                MonthCalendarSettingsFragment.class.getName().equals(fragmentName) ||
                BadgeSettingsFragment.class.getName().equals(fragmentName) ||
                WeekInfoSettingsFragment.class.getName().equals(fragmentName) ||
                AgendaDaySettingsFragment.class.getName().equals(fragmentName) ||
                EventProgressSettingsFragment.class.getName().equals(fragmentName) ||
                EventBackgroundSettingsFragment.class.getName().equals(fragmentName) ||
                EventTitleAndDetailsSettingsFragment.class.getName().equals(fragmentName) ||
                TimelineSettingsFragment.class.getName().equals(fragmentName) ||
                HeaderSettingsFragment.class.getName().equals(fragmentName) ||
                EventPositionFragment.class.getName().equals(fragmentName) ||
                EventFilterFragment.class.getName().equals(fragmentName);

        return test;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the fragment that launched another activity handle its own result, since
        // PreferenceFragment results otherwise arrive at the hosting activity.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The header entries come from the pref_headers XML; onHeaderClick and switchToHeader
        // later attach the widget id to whichever entry is opened.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    private void changeStatusBarColor() {
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Without this flag the window ignores the status bar colour, so the transparent
            // colour would have no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the base onCreate installs content, which is
        // why this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent().getExtras() != null) {
            // For example, a launcher intent carrying EXTRA_APPWIDGET_ID 42 sets appWidgetId to
            // 42; extras without that key give 0.
            appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        // Runs before the permission checks, so a new widget is stored even if the user later
        // denies calendar access.
        createNewWidgetIfNecessary(getApplicationContext(), appWidgetId);
        Utility.createFirstOpenDate(this);
        List<String> permissionList = new ArrayList<>();
        int permissionsToCheck = 0;
        // Each missing permission is added to the list and counted; with both missing, the list
        // holds two names and the count is 2.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_CALENDAR);
            permissionsToCheck++;
        }
        // The storage permission is only requested from API 27 onward; older versions ask for the
        // calendar permission alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsToCheck++;
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (permissionsToCheck > 0) {
            ActivityCompat.requestPermissions(
                    this, //Activity
                    permissionList.toArray(new String[permissionList.size()]), //Permissions
                    permissionsToCheck//Request code /
            );
        }

        if (getIntent() != null) {
            // PreferenceActivity reads EXTRA_SHOW_FRAGMENT during its own onCreate, so the default
            // must be written to the intent before super.onCreate below; a fragment already named
            // by the caller is kept.
            if (getIntent().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT) == null
                    || getIntent().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT).isEmpty()) {
                getIntent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, CalendarPreferenceFragment.class.getName());
                getIntent().putExtra(PreferenceActivity.EXTRA_NO_HEADERS, !isXLargeTablet(getApplicationContext()));
            }
        }


        // From here the base class builds the preference UI using the extras prepared above.
        super.onCreate(savedInstanceState);
        try {
            // The catch covers the case where no support action bar exists.
            getSupportActionBar().hide();
        } catch (NullPointerException ignored) {

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = this.getWindow().getDecorView();
            // Lets content extend under the status bar, which together with changeStatusBarColor
            // makes that bar transparent over the settings.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        changeStatusBarColor();

        Utility.restartServices(this);

        setupActionBar();
        Bundle bundle = (savedInstanceState == null) ? new Bundle() : savedInstanceState;
        // getExtras() is called directly here, unlike the null-checked read near the top of
        // onCreate.
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The launcher expects RESULT_OK with the same widget id from a widget configuration
        // activity; it is set early so that leaving the settings in any way still confirms the
        // widget.
        setResult(RESULT_OK, resultValue);
    }

    private boolean createNewWidgetIfNecessary(final Context context, int appWidgetId) {
        boolean widgetCreated = false;
        try {
            // Returns true only when this call stored a widget that did not exist yet; an existing
            // widget gives false and nothing further happens.
            widgetCreated = WidgetContract.Widget.persistWidgetIfNecessary(context, appWidgetId);
            if (widgetCreated) {
                String errorMessage = getString(R.string.create_widget_hint);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                Toast.makeText(this, getString(R.string.create_widget_hint), Toast.LENGTH_LONG).show();
                int finalAppWidgetId = appWidgetId;
                // restart the settings for the newly created widget
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                            Utility.restartApp(SettingsActivity.this, SettingsActivity.class, finalAppWidgetId);
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception from persisting is shown to the user with its message, and the method
            // then returns false.
            Toast.makeText(this, getString(R.string.error_failed_to_create_widget, e.getMessage()), Toast.LENGTH_LONG).show();
            Toast.makeText(this, getString(R.string.error_failed_to_create_widget, e.getMessage()), Toast.LENGTH_LONG).show();
        }
        return widgetCreated;
    }

    @Override
    public void onHeaderClick(Header header, int position) {

        // Header arguments may be null when the XML header declares none, so a bundle is created
        // before writing the id.
        if (header.fragmentArguments == null) {
            header.fragmentArguments = new Bundle();

        }
        // The id is always written here, replacing any id already in the arguments.
        header.fragmentArguments.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        super.onHeaderClick(header, position);

    }

    @Override
    public boolean onIsMultiPane() {
        // Always false through isXLargeTablet, so headers and fragments are never shown side by
        // side.
        return isXLargeTablet(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The first branch walks permissions and grantResults in parallel by index; a denied
        // READ_CALENDAR cancels and closes at once, while any granted permission triggers a
        // restart.
        switch (requestCode) {
            case STORAGE_PERMISSION_RERQUEST:
            case READ_CALENDAR_AND_STORAGE_PERMISSION_RERQUEST:
            case READ_CALENDAR_REQUEST:
                boolean result = false;
                int index = 0;
                for (String permission : permissions) {
                    // Example: permissions {READ_CALENDAR, READ_EXTERNAL_STORAGE} with results
                    // {GRANTED, DENIED} set result to true and restart; results {DENIED, GRANTED}
                    // finish the activity with RESULT_CANCELED before storage is looked at.
                    if (permission.equals(Manifest.permission.READ_CALENDAR)) {
                        // An empty grantResults, as when the request is interrupted, skips every
                        // entry, leaves result false, and does nothing.
                        if (grantResults.length > index) {
                            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                                return;
                            } else {
                                result = true;
                            }
                        }
                    } else {
                        if (grantResults.length > index) {
                            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                                result = true;
                            }
                        }
                    }
                    index++;
                }
                // Cached settings for this widget are cleared and the activity restarted, so data
                // that needs the new permissions is loaded afresh.
                if (result) {
                    Utility.restartServices(this);
                    SettingsManager.getInstance().clearSettings(appWidgetId);
                    Utility.restartApp(this, SettingsActivity.class, appWidgetId);
                }
                break;
            // Codes 9 to 12 each run one CalendarPreferenceFragment action with this widget id,
            // and only when the first requested permission was granted.
            case 9:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CalendarPreferenceFragment.openContacts(this, appWidgetId);
                }
                break;
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CalendarPreferenceFragment.openTasks(this, appWidgetId);
                }
                break;
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CalendarPreferenceFragment.showBackupsOverview(this, appWidgetId);
                }
                break;
            case 12:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CalendarPreferenceFragment.backupSettings(this, appWidgetId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        // onCreate hides this bar right after the base onCreate, so the Up button set here is
        // configured but not visible.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            //noinspection deprecation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    @Override
    public void switchToHeader(Header header) {
        // Unlike onHeaderClick, the id is added only when the header has no arguments; an existing
        // bundle is passed on unchanged, even without an id.
        if (header.fragmentArguments == null) {
            header.fragmentArguments = new Bundle();
            header.fragmentArguments.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }
        super.switchToHeader(header);
    }

    @Override
    public void switchToHeader(String fragmentName, Bundle args) {

        if (args == null)
            args = new Bundle();
        // -99 serves as the missing-key default, so an id the caller already put in the bundle is
        // kept and only absent ids are filled in from appWidgetId.
        if (args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -99) == -99)
            args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        super.switchToHeader(fragmentName, args);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Adds nothing to the base fragment; the class is listed in isValidFragment, so it can
         * still be opened by name.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            return super.onOptionsItemSelected(item);
        }

    }

}
