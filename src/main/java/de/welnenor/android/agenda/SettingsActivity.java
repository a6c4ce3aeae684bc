/*
 * Settings screen for one home-screen widget, identified by the "appWidgetId" intent extra.
 * onCreate stores a record for a new widget and asks for any missing calendar and storage
 * permissions. It opens the calendar preferences when no other page is requested and reports the
 * widget id back to the widget host as a success. Each fragment opened through headers or
 * switchToHeader gets the widget id in its arguments under "appWidgetId". The activity keeps two
 * pieces of state: appWidgetId, which the permission callback also uses, and currentFragment,
 * which receives forwarded activity results.
 */
package de.welnenor.android.agenda;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import de.welnenor.android.agenda.Database.WidgetContract;
import de.welnenor.android.agenda.Settings.Fragments.AdvancedSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.AgendaDaySettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.BadgeSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.CalendarPreferenceFragment;
import de.welnenor.android.agenda.Settings.Fragments.ContactEventsFragment;
import de.welnenor.android.agenda.Settings.Fragments.EventBackgroundSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.EventPositionFragment;
import de.welnenor.android.agenda.Settings.Fragments.EventProgressSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.EventTitleAndDetailsSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.HeaderSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.MonthCalendarSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.TasksFragment;
import de.welnenor.android.agenda.Settings.Fragments.TimelineSettingsFragment;
import de.welnenor.android.agenda.Settings.Fragments.WeekInfoSettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Request codes 1 to 3 share one branch in onRequestPermissionsResult; onCreate passes the
     * number of missing permissions (1 or 2) as the code, so either count lands in that branch.
     */
    private static final int READ_CALENDAR_REQUEST = 1;
    private static final int STORAGE_PERMISSION_RERQUEST = 2;
    private static final int READ_CALENDAR_AND_STORAGE_PERMISSION_RERQUEST = 3;
    /**
     * Shared listener that turns a preference's new value into its visible summary. It returns
     * true, so the framework also stores the new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value that is not among the list's entry
                // values; the summary is then set to null instead of indexing out of range.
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
                    // The stored string is parsed as a ringtone Uri and asked for its display
                    // title.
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
            return true;
        }
    };
    /**
     * Widget id read from the launching intent in onCreate; it stays 0 when the intent carries no
     * extras. It is copied into every fragment's arguments and used by the permission callback.
     */
    int appWidgetId;
    /**
     * Fragment set through setCurrentFragment; onActivityResult hands results to it.
     */
    private PreferenceFragment currentFragment;

    /**
     * Attaches the summary listener and runs it once with the stored value, so the summary is
     * correct before the user changes anything. The click listener returns false, so normal click
     * handling still goes ahead.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });
        // getString throws when the key holds a non-string value, for example a boolean; the catch
        // then leaves the summary as it was.
        try {
            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        } catch (Exception exception) {
        }
    }

    /**
     * Only on API 21 and later; setStatusBarColor has an effect only while
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first.
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns true only when persistWidgetIfNecessary reports that it stored a new widget record.
     * In that case a hint is shown and the app is restarted for the same widget id. If storing
     * throws, an error toast with the exception message is shown and false is returned.
     */
    private boolean createNewWidgetIfNecessary(final Context context, int appWidgetId) {
        boolean added = false;
        try {
            added = WidgetContract.Widget.persistWidgetIfNecessary(context, appWidgetId);
            if (added) {
                Toast.makeText(SettingsActivity.this, getString(R.string.create_widget_hint), Toast.LENGTH_LONG).show();
                Toast.makeText(SettingsActivity.this, getString(R.string.create_widget_hint), Toast.LENGTH_LONG).show();
                final int finalId = appWidgetId;
                // The restart runs on a background thread after a 200 ms pause, so onCreate can
                // finish and the toast can appear first.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                            Utility.restartApp(SettingsActivity.this, SettingsActivity.class, finalId);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            Toast.makeText(SettingsActivity.this, getString(R.string.error_failed_to_create_widget, e.getMessage()), Toast.LENGTH_LONG).show();
            Toast.makeText(SettingsActivity.this, getString(R.string.error_failed_to_create_widget, e.getMessage()), Toast.LENGTH_LONG).show();
        }
        return added;
    }

    private static boolean isXLargeTablet(Context context) {
        return false;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns null until setCurrentFragment has been called.
     */
    public PreferenceFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity builds fragments only from class names this method accepts, including
        // names passed in intents. Any class not listed here makes it return false, and that
        // fragment is not shown.
        if (PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || CalendarPreferenceFragment.class.getName().equals(fragmentName)
                || AdvancedSettingsFragment.class.getName().equals(fragmentName)
                || ContactEventsFragment.class.getName().equals(fragmentName)
                || TasksFragment.class.getName().equals(fragmentName)
                || CalendarPreferenceFragment.class.getName().equals(fragmentName)
                || MonthCalendarSettingsFragment.class.getName().equals(fragmentName)
                || BadgeSettingsFragment.class.getName().equals(fragmentName)
                || WeekInfoSettingsFragment.class.getName().equals(fragmentName)
                || AgendaDaySettingsFragment.class.getName().equals(fragmentName)
                || EventProgressSettingsFragment.class.getName().equals(fragmentName)
                || EventBackgroundSettingsFragment.class.getName().equals(fragmentName)
                || EventTitleAndDetailsSettingsFragment.class.getName().equals(fragmentName)
                || TimelineSettingsFragment.class.getName().equals(fragmentName)
                || HeaderSettingsFragment.class.getName().equals(fragmentName)
                || EventPositionFragment.class.getName().equals(fragmentName)
                ) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the current fragment before the activity's own handling. This lets a
        // fragment that started an activity through this activity react to the result.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Headers come from the pref_headers XML resource. With the no-headers extra set in
        // onCreate, this list is not shown on launch.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before content is set. super.onCreate sets the content,
        // so these window calls must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent().getExtras() != null) {
            appWidgetId = getIntent().getExtras().getInt("appWidgetId");
        }

        // Runs on each creation. With no id extra, the id passed here is 0.
        createNewWidgetIfNecessary(getApplicationContext(), appWidgetId);

        Utility.createFirstOpenDate(this);
        int requestCode = 0;
        List<String> permissionsList = new ArrayList<>();
        // requestCode counts the missing permissions. Storage is only checked on API 27 and later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestCode++;
            permissionsList.add(Manifest.permission.READ_CALENDAR);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestCode++;
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (requestCode > 0) {
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    requestCode);
        }
        // PreferenceActivity reads these extras during super.onCreate, so they must be set before
        // that call. With no requested fragment, the calendar page opens directly. no_headers is
        // the negation of isXLargeTablet, which gives true here.
        if (getIntent() != null && (getIntent().getStringExtra(":android:show_fragment") == null || getIntent().getStringExtra(":android:show_fragment").isEmpty())) {
            getIntent().putExtra(":android:show_fragment", CalendarPreferenceFragment.class.getName());
            getIntent().putExtra(":android:no_headers", !isXLargeTablet(getApplicationContext()));
        }
        super.onCreate(savedInstanceState);
        try {
            // getSupportActionBar returns null when there is no action bar; the
            // NullPointerException from hide() is then ignored.
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // Lets the content draw under the status bar, which changeStatusBarColor makes
            // transparent.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        changeStatusBarColor();

        Utility.restartServices(this);
        setupActionBar();


        Bundle result = savedInstanceState == null ? new Bundle() : savedInstanceState;
        result.putInt("appWidgetId", appWidgetId);
        Intent resultValue = new Intent();
        // A widget configuration activity must return RESULT_OK with EXTRA_APPWIDGET_ID for the
        // host to keep the widget. Setting the result here means leaving the screen by Back still
        // confirms it.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // Header arguments may be null for headers without extras. A bundle is created so the
        // widget id can always be added, overwriting any id already there.
        if (header.fragmentArguments == null) {
            header.fragmentArguments = new Bundle();
        }
        header.fragmentArguments.putInt("appWidgetId", appWidgetId);
        super.onHeaderClick(header, position);
    }

    @Override
    public boolean onIsMultiPane() {
        // isXLargeTablet returns false, so headers and preference pages are shown one at a time.
        return isXLargeTablet(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from the request in onCreate. Codes 9 to 12 each run one
        // CalendarPreferenceFragment action for this widget once the first permission in the
        // result is granted.
        switch (requestCode) {
            case READ_CALENDAR_AND_STORAGE_PERMISSION_RERQUEST:
            case READ_CALENDAR_REQUEST:
            case STORAGE_PERMISSION_RERQUEST:
                boolean success = false;
                int i = 0;
                for (String perm : permissions) {
                    // A calendar denial ends the screen with RESULT_CANCELED before anything else
                    // runs, so the host does not keep the widget. The length check guards against
                    // result arrays shorter than the permission list, for example after a
                    // cancelled dialog.
                    if (perm.equals(Manifest.permission.READ_CALENDAR) && grantResults.length > i && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    // Any single granted permission is enough. For example, [READ_CALENDAR,
                    // READ_EXTERNAL_STORAGE] with [GRANTED, DENIED] sets success, while
                    // [READ_EXTERNAL_STORAGE] with [DENIED] leaves it false and nothing restarts.
                    if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        success = true;
                    }
                    i++;
                }

                if (success) {
                    // After a grant, services restart, this widget's cached settings are cleared
                    // and the app restarts for the same widget id, so data is reloaded with the
                    // new access.
                    Utility.restartServices(this);
                    SettingsManager.getInstance().clearSettings(appWidgetId);
                    Utility.restartApp(this, SettingsActivity.class, appWidgetId);
                }
                break;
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
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setCurrentFragment(PreferenceFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public void switchToHeader(Header header) {
        // The id is added only when the header has no bundle yet. An existing bundle is passed on
        // unchanged, even when it lacks the id.
        if (header.fragmentArguments == null) {
            header.fragmentArguments = new Bundle();
            header.fragmentArguments.putInt("appWidgetId", appWidgetId);
        }
        super.switchToHeader(header);
    }

    @Override
    public void switchToHeader(String fragmentName, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        // -99 serves as a sentinel for a missing key. An id already present in args is kept, so a
        // caller can target a different widget than this activity's.
        if (args.getInt("appWidgetId", -99) == -99) {
            args.putInt("appWidgetId", appWidgetId);
        }
        super.switchToHeader(fragmentName, args);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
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
