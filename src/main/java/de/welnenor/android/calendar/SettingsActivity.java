/*
 * Settings screen for one widget, named by the appWidgetId extra of the launching intent, which
 * every fragment switch then receives as an argument. onCreate first calls
 * persistWidgetIfNecessary and may schedule an app restart. It then asks for calendar access and,
 * for the notification widget on newer Android, notification access, and opens the calendar
 * settings fragment directly instead of a header list. Answers arrive in
 * onRequestPermissionsResult: a denied calendar or notification permission cancels and closes the
 * screen, while a grant clears the widget's settings and restarts the app. Results from other
 * activities go to the fragment last stored through setCurrentFragment, and isValidFragment limits
 * which fragment classes may be opened.
 */
package de.welnenor.android.calendar;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.activities.AppCompatPreferenceActivity;
import de.welnenor.android.calendar.core.activities.CalendarSettingsActivity;
import de.welnenor.android.calendar.core.database.WidgetContract;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.fragments.AdvancedSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.AgendaDaySettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.BadgeSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.core.settings.fragments.CalendarPreferenceFragment;
import de.welnenor.android.calendar.core.settings.fragments.ContactEventsFragment;
import de.welnenor.android.calendar.core.settings.fragments.EventBackgroundSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.EventFilterFragment;
import de.welnenor.android.calendar.core.settings.fragments.EventPositionFragment;
import de.welnenor.android.calendar.core.settings.fragments.EventProgressSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.EventTitleAndDetailsSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.EventTransformerFragment;
import de.welnenor.android.calendar.core.settings.fragments.HeaderSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.MonthCalendarCalendarDayFragment;
import de.welnenor.android.calendar.core.settings.fragments.MonthCalendarColorsAndIndicatorsFragment;
import de.welnenor.android.calendar.core.settings.fragments.MonthCalendarEventHighlightFragment;
import de.welnenor.android.calendar.core.settings.fragments.MonthCalendarGridFragment;
import de.welnenor.android.calendar.core.settings.fragments.MonthCalendarSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.MonthCalendarWeekNumbersFragment;
import de.welnenor.android.calendar.core.settings.fragments.MonthCalendarWeekdayCaptionFragment;
import de.welnenor.android.calendar.core.settings.fragments.NotificationFragment;
import de.welnenor.android.calendar.core.settings.fragments.TasksOverviewFragment;
import de.welnenor.android.calendar.core.settings.fragments.TimelineSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.TitleAndDetailsSelectionFragment;
import de.welnenor.android.calendar.core.settings.fragments.WeekInfoSettingsFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.GoogleTasksFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.MicrosoftTasksFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.TasksFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.YCWOfflineTasksFragment;
import de.welnenor.android.calendar.core.settings.fragments.tasks.YCWTasksFragment;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CalendarSettingsActivity so a fragment can be stored with setCurrentFragment and
 * receive forwarded activity results.
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements CalendarSettingsActivity {

    /**
     * Permission request codes. Codes 5 to 7 are the sums of 1 to 3 with 4, so onCreate can merge
     * a calendar request and a notification request by adding codes: READ_CALENDAR_REQUEST 1 plus
     * POST_NOTIFICATION_PERMISSION 4 gives CAL_NOTIFICATION 5. onCreate itself produces only 1, 4
     * or 5.
     */
    private static final int                READ_CALENDAR_REQUEST = 1;
    private static final int                STORAGE_PERMISSION_RERQUEST = 2;
    private static final int                READ_CALENDAR_AND_STORAGE_PERMISSION_RERQUEST = 3;
    private static final int                POST_NOTIFICATION_PERMISSION = 4;
    private static final int                CAL_NOTIFICATION = 5;
    private static final int                STORAGE_NOTIFICATION = 6;
    private static final int                CAL_STORAGE_NOTIFICATION = 7;
    /**
     * Fragment last stored by setCurrentFragment; while it is null, onActivityResult forwards
     * nothing.
     */
    private PreferenceFragment              currentFragment;
    /**
     * Shared listener that turns a preference's new value into its summary text; it always returns
     * true, so the framework goes on to store the value.
     */
    private static       Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must be non-null, since toString is called on it; every preference type is
            // handled through this string form.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not among the entry values, which
                // leaves the summary null. For example, value "b" with entry values {"a","b"}
                // gives index 1, and the second entry label is shown.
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
                    // Reached only for a non-empty value; an empty value (silent) leaves the
                    // summary as it was. The URI is resolved to a Ringtone, and its title becomes
                    // the summary.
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
                // Any other preference type shows the raw string, so a stored 15 shows "15".
                preference.setSummary(stringValue);
            }
            return true;
        }
    };
    /**
     * Id of the widget being configured. onCreate reads it from the launching intent's extras, and
     * it stays 0 when the extras lack the key. It is passed to fragment switches, the permission
     * handlers and the activity result.
     */
    int appWidgetId;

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
        // Returning false leaves the click to the preference's default handling, such as opening
        // its dialog.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return false;
            }
        });

        // Trigger the listener immediately with the preference's
        // current value.
        try {
            // The stored value is read as a string with an empty default. Any exception, such as
            // getString finding a non-string value under the key, is swallowed, and the summary
            // then stays unchanged.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
        catch (Exception e) {
        }

    }

    /**
     * The id is added only when the header has no argument bundle yet; a header that already
     * carries arguments is passed on unchanged.
     */
    @Override
    public void switchToHeader(Header header) {
        if(header.fragmentArguments == null) {
            header.fragmentArguments = new Bundle();
            header.fragmentArguments.putInt("appWidgetId", appWidgetId);
        }
        super.switchToHeader(header);
    }

    @Override
    public void switchToHeader(String fragmentName, Bundle args) {
        if(args == null) {
            args = new Bundle();
        }
        // -99 marks a missing key, so an id already present in args is kept and only an absent one
        // is filled with this activity's appWidgetId.
        if(args.getInt("appWidgetId", -99) == -99)
            args.putInt("appWidgetId", appWidgetId);
        super.switchToHeader(fragmentName, args);
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        if(header.fragmentArguments == null) {
            header.fragmentArguments = new Bundle();
        }
        // Unlike switchToHeader(Header), the id is written on every click, overwriting any value
        // the bundle already held.
        header.fragmentArguments.putInt("appWidgetId", appWidgetId);

        super.onHeaderClick(header, position);
    }

    /**
     * Attempt to create a new widget from the requested appWidgetId. If possible, return true.
     */
    private boolean createNewWidgetIfNecessary(Context applicationContext, int appWidgetId, boolean isPermissionDenied) {

        // result stays false if persisting throws, so the caller treats the widget as not created.
        boolean result = false;
        try {
            //persist current appWidgetId
            result = WidgetContract.Widget.persistWidgetIfNecessary(applicationContext, appWidgetId);

            // After a widget is persisted, a background task waits 200 ms and then restarts the
            // app on this activity with the same id; errors during the wait or the restart are
            // ignored.
            if(result) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                            Utility.restartApp(SettingsActivity.this, SettingsActivity.class, appWidgetId);
                        }
                        catch (Exception e) {

                        }
                    }
                });
            }
        }
        catch (Exception persistWidgetConfigurationException) {
            // A failure to persist is reported with the exception's message, and the method
            // returns false.
            Toast.makeText(this, getString(R.string.error_failed_to_create_widget, persistWidgetConfigurationException.getMessage()), Toast.LENGTH_LONG).show();
            Toast.makeText(this, getString(R.string.error_failed_to_create_widget, persistWidgetConfigurationException.getMessage()), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Sets status bar color 0, which is fully transparent in ARGB, so content laid out behind the
     * bar shows through; setStatusBarColor only takes effect with
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
     */
    private void changeStatusBarColor() {
        Window window = getWindow();

        // let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate installs the content, which is
        // why title removal and fullscreen come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(getIntent().getExtras() != null) {
            // Bundle.getInt returns 0 for an absent key, so appWidgetId stays 0 when the extras
            // lack it.
            appWidgetId = getIntent().getExtras().getInt("appWidgetId");
        }

        boolean isCalEventPermissionDenied = PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);

        // Runs before any permission is requested; its result later decides whether the power
        // saving popup appears.
        boolean widgetCreated = createNewWidgetIfNecessary(getApplicationContext(), appWidgetId, isCalEventPermissionDenied);

        Utility.createFirstOpenDate(this);

        //check permission and force user to accept them
        List<String> neededPermission = new ArrayList<>();
        // request collects request codes by addition, so it also shows whether any permission is
        // needed at all.
        int              request      = 0;

        if(isCalEventPermissionDenied) {
            neededPermission.add(Manifest.permission.READ_CALENDAR);
            request = READ_CALENDAR_REQUEST;
        }
        // Notification permission is considered only for the widget shown as a notification, and
        // only on API 33 (TIRAMISU) and later, where POST_NOTIFICATIONS is a runtime permission.
        // Whether notifications are currently enabled decides if it is asked for.
        if(appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			boolean grantedPostNotifications = ((NotificationManager)getApplication().getSystemService(getApplication().NOTIFICATION_SERVICE)).areNotificationsEnabled();
			if(!grantedPostNotifications) {
				// Example: missing calendar access gives 1, and adding 4 yields 5
				// (CAL_NOTIFICATION), with both permissions listed in that order.
				request += POST_NOTIFICATION_PERMISSION;
				neededPermission.add(Manifest.permission.POST_NOTIFICATIONS);
			}
        }

		// All needed permissions go into one request, and the answer arrives in
		// onRequestPermissionsResult under the combined code.
		if(request>0) {
			ActivityCompat.requestPermissions(this,
					neededPermission.toArray(new String[neededPermission.size()]),
					request);
		}

        // The power saving popup appears only when no widget was just persisted (so no restart is
        // pending) and no permission dialog was opened.
        if(!widgetCreated && request == 0) {
            Utility.showPowerSavingPopup(this, true);
        }

        // PreferenceActivity reads these extras in its own onCreate, so they must be set before
        // super.onCreate. When no fragment is named, the screen opens CalendarPreferenceFragment,
        // and since isXLargeTablet always returns false, the header list is hidden.
        if(getIntent() != null && (getIntent().getStringExtra(":android:show_fragment") == null || getIntent().getStringExtra(":android:show_fragment").isEmpty())) {
            getIntent().putExtra(":android:show_fragment", CalendarPreferenceFragment.class.getName());
            getIntent().putExtra(":android:no_headers", !SettingsActivity.isXLargeTablet(getApplicationContext()));
        }

        super.onCreate(savedInstanceState);
        try {
            // getSupportActionBar can return null; the resulting NullPointerException is ignored,
            // since there is then no bar to hide.
            getSupportActionBar().hide();
        }
        catch (NullPointerException e) {
            //simple swallow
        }

        // Lets content extend under the status bar while keeping insets stable, to match the
        // transparent bar set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        changeStatusBarColor();

        Utility.restartServices(this);
        // Acts only when a bar exists, enabling the up arrow on the bar hidden above.
        setupActionBar();

        if(savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        savedInstanceState.putInt("appWidgetId", appWidgetId);

        // RESULT_OK with the widget id is set up front, so the host gets a successful result
        // whenever the screen closes without a later setResult. The permission handler replaces it
        // with RESULT_CANCELED on a denial.
        Intent resultValue = new Intent();
        resultValue.putExtra("appWidgetId", appWidgetId);
        setResult(RESULT_OK, resultValue);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 7 come from onCreate's combined requests. Codes 9 to 12 are single-permission
        // requests whose handling depends only on the first result.
        switch(requestCode) {
            case READ_CALENDAR_REQUEST:
            case STORAGE_PERMISSION_RERQUEST:
            case READ_CALENDAR_AND_STORAGE_PERMISSION_RERQUEST:
            case POST_NOTIFICATION_PERMISSION:
            case CAL_NOTIFICATION:
            case STORAGE_NOTIFICATION:
            case CAL_STORAGE_NOTIFICATION:
                // permissions and grantResults are parallel arrays, walked together by
                // grantIterator. The length checks tolerate a results array shorter than the
                // permission list, such as an empty one from an interrupted request.
                int grantIterator  = 0;
                boolean        calPermitted = false;
                for(String perm : permissions) {
                    if(perm.equals(Manifest.permission.READ_CALENDAR)) {

                        // A denied calendar permission cancels the configuration and closes the
                        // screen at once, skipping any later entries.
                        if(grantResults.length > grantIterator && grantResults[grantIterator] != PackageManager.PERMISSION_GRANTED) {
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }
                    }
					// A denied notification permission ends the screen the same way.
					if(perm.equals(Manifest.permission.POST_NOTIFICATIONS)) {
						if(grantResults.length > grantIterator && grantResults[grantIterator] != PackageManager.PERMISSION_GRANTED) {
							setResult(RESULT_CANCELED);
							finish();
							return;
						}
					}
                    // calPermitted turns true once any entry is granted, not just the calendar
                    // one. For example, code 5 with [READ_CALENDAR, POST_NOTIFICATIONS] and
                    // results [granted, granted] sets it true, while a denial of either has
                    // already returned.
                    if(grantResults.length > grantIterator && grantResults[grantIterator] == PackageManager.PERMISSION_GRANTED) {
                            calPermitted=true;
                    }

                    grantIterator++;
                }

                // After a grant, services restart, this widget's stored settings are cleared, and
                // the app is relaunched into the configured widget settings class with the same
                // id.
                if(calPermitted) {
                    Utility.restartServices(SettingsActivity.this);
                    SettingsManager settingsManager = SettingsManager.getInstance();
                    settingsManager.clearSettings(appWidgetId);
                    Utility.restartApp(SettingsActivity.this, AppConfigurationProvider.get().getWidgetSettingsClass(), appWidgetId);
                }
                // Only code 2 reports a lack of grants with a toast; the other codes end without
                // feedback.
                if(!calPermitted && requestCode == STORAGE_PERMISSION_RERQUEST) {
                    Toast.makeText(this, getString(R.string.general_permission_missing), Toast.LENGTH_LONG).show();
                }

                break;
            // Codes 9 to 12 each carry on one action (contacts, a fragment, the backups overview
            // or a settings backup) when the first result is granted, and otherwise show the
            // missing-permission toast. An empty result array counts as denied.
            case 9:
                if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    BasePreferenceFragment.openContacts(this, appWidgetId);
                }
                else {
                    Toast.makeText(this, getString(R.string.general_permission_missing), Toast.LENGTH_LONG).show();
                }
                break;

            case 10:
                if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    BasePreferenceFragment.openFragment(this, appWidgetId);
                }
                else {
                    Toast.makeText(this, getString(R.string.general_permission_missing), Toast.LENGTH_LONG).show();
                }
                break;
            case 11:
                if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    BasePreferenceFragment.showBackupsOverview(this, appWidgetId);
                }
                else {
                    Toast.makeText(this, getString(R.string.general_permission_missing), Toast.LENGTH_LONG).show();
                }
                break;
            case 12:
                if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    BasePreferenceFragment.backupSettings(this, appWidgetId);
                }
                else {
                    Toast.makeText(this, getString(R.string.general_permission_missing), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Runs after the bar was hidden in onCreate; with a null bar it does nothing.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Always false through isXLargeTablet, so headers and fragments never share the screen.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The header list comes from the pref_headers XML resource; it only appears when the
        // intent does not ask for no_headers.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * PreferenceActivity asks this before creating a fragment named by an intent or header. Only
     * the listed class names pass and any other is refused, so every new settings fragment must be
     * added here before it can be opened.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if(PreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if(GeneralPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if(CalendarPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if(AdvancedSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(ContactEventsFragment.class.getName().equals(fragmentName))
            return true;
        if(TasksOverviewFragment.class.getName().equals(fragmentName))
            return true;
        if(TitleAndDetailsSelectionFragment.class.getName().equals(fragmentName))
            return true;
        if(TasksFragment.class.getName().equals(fragmentName))
            return true;
        if(GoogleTasksFragment.class.getName().equals(fragmentName))
            return true;
        if(MicrosoftTasksFragment.class.getName().equals(fragmentName))
            return true;
        if(YCWTasksFragment.class.getName().equals(fragmentName))
            return true;
        if(YCWOfflineTasksFragment.class.getName().equals(fragmentName))
            return true;
        if(NotificationFragment.class.getName().equals(fragmentName))
            return true;
        if(CalendarPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if(MonthCalendarSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(MonthCalendarColorsAndIndicatorsFragment.class.getName().equals(fragmentName))
            return true;
        if(MonthCalendarEventHighlightFragment.class.getName().equals(fragmentName))
            return true;
        if(MonthCalendarGridFragment.class.getName().equals(fragmentName))
            return true;
        if(MonthCalendarCalendarDayFragment.class.getName().equals(fragmentName))
            return true;
        if(MonthCalendarWeekdayCaptionFragment.class.getName().equals(fragmentName))
            return true;
        if(MonthCalendarWeekNumbersFragment.class.getName().equals(fragmentName))
            return true;
	    if(BadgeSettingsFragment.class.getName().equals(fragmentName))
		    return true;
        if(WeekInfoSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(AgendaDaySettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(EventProgressSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(EventBackgroundSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(EventTitleAndDetailsSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(TimelineSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(HeaderSettingsFragment.class.getName().equals(fragmentName))
            return true;
        if(EventPositionFragment.class.getName().equals(fragmentName))
            return true;
        if(EventTransformerFragment.class.getName().equals(fragmentName))
            return true;
        if(EventFilterFragment.class.getName().equals(fragmentName))
            return true;
        return false;
    }

    @Override
    public PreferenceFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * A later call replaces any fragment stored earlier; only the latest one receives forwarded
     * activity results.
     */
    @Override
    public void setCurrentFragment(PreferenceFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result goes first to the stored fragment, if any, and then to the default handling.
        if(getCurrentFragment() != null)
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Minimal fragment whose overrides only defer to PreferenceFragment; isValidFragment accepts
     * its name.
     */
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

    /**
     * Returns false for every context, so onIsMultiPane reports a single pane and onCreate asks
     * for no headers.
     */
    private static boolean isXLargeTablet(Context context) {
        return false;
    }
}
