/*
 * Builds the common base for the widget's preference screens, placing each screen's preference
 * list under a live widget preview and keeping that preview in step with setting changes. The
 * preview is one view held in a static field: the first screen inflates and fills it, and each
 * later screen moves it into its own container from onViewCreated and again from onResume.
 * onCreate reads the widget id, lets the subclass build its settings through initSettings, and
 * then, for non-pro users, swaps listed preferences for placeholders that open a promotion screen.
 * When a flag has been set, onPause clears cached settings and broadcasts widget updates. Static
 * helpers reopen the settings activity on a chosen fragment and run the backup dialog or the
 * backup explorer.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.activities.CalendarSettingsActivity;
import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.ads.AdManager;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.preview.PreviewRemoteView;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsHelper;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.fragments.tasks.GoogleTasksFragment;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses must supply initSettings. They can override the hooks isUpdateTimeline, loadSettings,
 * setupDefaults, onSettingCleared and onCreateFragmentView, and they call onSettingChanged and
 * setSettingsChanged from their preference listeners so the preview and the widget get refreshed.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

    /**
     * Request code for the PromotionActivity launched by showPromotionActivity. onActivityResult
     * acts only on this code, and only when the result is RESULT_OK.
     */
    static final int REQUEST_PURCHASE = 1;
    public static final String REQUEST_THEME_CHANGED = "theme_changed";
    /**
     * Request code used when showBackupsOverview opens the explorer. The activity itself calls
     * startActivityForResult, so the result goes to that activity's onActivityResult and not to
     * this fragment's.
     */
    public static final int REQUEST_THEME = 2;
    public static final int REQUEST_NOTIFICATIONS = 4;

    /**
     * A single preview view shared by every instance of every subclass in the process. It stays
     * null until a screen inflates it in createPreviewWindow, and onDestroy sets it back to null
     * when the activity that inflated it finishes or changes configuration.
     */
    protected static View currentPreviewLayout;

    private WebView webView;

    /**
     * Set in onCreate from the fragment arguments. getInt returns 0 for a missing key, and 0
     * equals AppWidgetManager.INVALID_APPWIDGET_ID, so without arguments the field keeps its
     * default of 0.
     */
    protected int appWidgetId;
    /**
     * True when this screen inflated the shared preview itself. It is decided in
     * createPreviewWindow and tells movePreview whether it must pull the preview over from an
     * earlier screen.
     */
    protected boolean isNewPrev;
    protected SettingsHelper settingsHelper;
    /**
     * The host activity, captured in onCreate. It is used for settings access, strings and
     * dark-mode checks, so it must be set before initSettings and the other onCreate steps run.
     */
    protected Context context;
    /**
     * The unwrapped view that PreferenceFragment built. Its parent is the vertical rootLayout from
     * createPreviewWindow, and movePreview and onResume use that parent to find the new_root
     * container.
     */
    protected View fragmentView;
    /**
     * Lets onResume skip its preview reshuffle on the first resume after creation, since
     * createPreviewWindow and movePreview have already placed the preview by then.
     */
    protected boolean activityIsStarting = true;
    /**
     * Dirty flag read and cleared in onPause. While it is true, pausing clears the cached widget
     * settings and broadcasts an update.
     */
    protected boolean settingsChanged = false;
    /**
     * Keys of the original preferences that removePlaceholderPreferences swapped out. The set only
     * grows, and repeated keys collapse because it is a HashSet.
     */
    protected Set<String> disabledFeatures = new HashSet<String>();
    /**
     * Built in onCreate from this fragment and appWidgetId; settingsHelper is then read from it.
     */
    private MyListener listener;

    /**
     * When true, onSettingChanged takes the Utility.updatePreview path for every key, not only for
     * keys in its fixed set.
     */
    private boolean alwaysRecreatePreview = false;
    /**
     * Passed to PreviewRemoteView.setUpdateListItems on each incremental preview update.
     */
    private boolean requiresListItemsUpdates = true;

    /**
     * Shows a confirm dialog. Only the positive button runs a backup of this widget's settings,
     * and it reports success or failure with a long toast based on the boolean from
     * BackupManagerImpl.backup. Cancelling does nothing.
     */
    public static void backupSettings(final Context context, final int appWidgetId) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String backupFilePath;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        backupFilePath = BackupManagerImpl.BACKUP_LOCATION;

                        SettingsManager settingsManager = SettingsManager.getInstance();

                        // The backup runs right inside the click callback, so the toast appears
                        // only after backup returns.
                        BackupManagerImpl backupManagerImpl = new BackupManagerImpl(context, settingsManager);
                        if (backupManagerImpl.backup(appWidgetId)) {
                            Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        // Both buttons share one listener, and the which argument (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE) picks the branch.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.backup_description))
                .setPositiveButton(context.getString(R.string.preference_backup), listener)
                .setNegativeButton(context.getString(R.string.general_cancel), listener)
                .setTitle(context.getString(R.string.backup_title))
                .show();

    }

    /**
     * Opens ThemesExplorerActivity in backups mode for this widget. On API levels up to Q it first
     * counts backup files and, when there are none, shows a toast and returns without launching
     * anything.
     */
    public static void showBackupsOverview(final Activity activity, final int appWidgetId) {

        // The empty check runs only on Q (API 29) and below. On newer releases the explorer always
        // opens, even when there are no backups.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            SettingsManager settingsManager = SettingsManager.getInstance();
            BackupManagerImpl backupManagerImpl = new BackupManagerImpl(activity, settingsManager);
            if (backupManagerImpl.getBackupFiles().size() == 0) {
                Toast.makeText(activity, activity.getString(R.string.no_backup_files_available), Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(activity, ThemesExplorerActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(ThemesExplorerActivity.EXTRA_THEME_TYPE, ThemesExplorerActivity.ThemeType.BACKUPS);

        activity.startActivityForResult(intent, REQUEST_THEME);
    }

    /**
     * Adds a click handler that reopens the settings activity on the given fragment class. Nothing
     * happens when no preference has that key.
     */
    protected void addOpenFragmentListener(String key, final Class fragment) {
        if (findPreference(key) != null) {
            findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openFragment(getActivity(), fragment, appWidgetId);
                    // Returning false leaves the click unhandled, so the preference's default
                    // click behaviour still runs after the new activity starts.
                    return false;
                }
            });
        }
    }

    /**
     * Same launch as openFragment with ContactEventsFragment, but without the optional extra
     * bundle.
     */
    public static void openContacts(Activity activity, int appWidgetId) {
        final Intent intent = new Intent(activity, AppConfigurationProvider.get().getWidgetSettingsClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
        // With EXTRA_SHOW_FRAGMENT and EXTRA_NO_HEADERS, PreferenceActivity opens straight on the
        // named fragment and skips its header list.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ContactEventsFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        activity.startActivity(intent);
    }

    /**
     * Convenience overload with no extra bundle.
     */
    public static void openFragment(Activity activity, Class fragment, int appWidgetId) {
        openFragment(activity, fragment, appWidgetId, null);
    }

    /**
     * Starts the app's widget settings activity on the given fragment class for one widget id. It
     * adds no transition animation and keys the data URI to the widget id.
     */
    public static void openFragment(Activity activity, Class fragment, int appWidgetId, Bundle bundle) {

        final Intent intent = new Intent(activity, AppConfigurationProvider.get().getWidgetSettingsClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        // The caller's bundle is merged last, so any of its keys that match the extras above,
        // including the widget id, replace them.
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        activity.startActivity(intent);
    }

    /**
     * Fixed shortcut that opens GoogleTasksFragment.
     */
    public static void openFragment(Activity activity, int appWidgetId) {

        openFragment(activity, GoogleTasksFragment.class, appWidgetId);
    }

    /**
     * Same launch as openFragment, with TasksOverviewFragment as the target.
     */
    public static void openTasksOverview(Activity activity, int appWidgetId) {
        final Intent intent = new Intent(activity, AppConfigurationProvider.get().getWidgetSettingsClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TasksOverviewFragment.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        activity.startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        // Registers this fragment as the current one when the host is a CalendarSettingsActivity.
        // For any other host the failed cast is swallowed and attaching goes on normally.
        try {
            ((CalendarSettingsActivity) context).setCurrentFragment(this);
        } catch (Exception e) {
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle fragmentArgs) {
        // super builds the normal preference list view, and onCreateFragmentView wraps it with the
        // preview. The wrapper, not the list, becomes the fragment's root view.
        return onCreateFragmentView(inflater, super.onCreateView(inflater, container, fragmentArgs));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pads the root view by margins: the top margin matches the display cutout and the bottom
        // margin matches the system bars. This needs the root's layout params to be
        // MarginLayoutParams.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {

            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            mlp.bottomMargin = statusBarInsets.bottom;
            v.setLayoutParams(mlp);

            // Returning CONSUMED stops the insets from reaching child views, so the list below
            // does not pad itself a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        Handler handler = new Handler(Looper.getMainLooper());
        // Runs movePreview about 10 ms later on the main thread instead of during view creation.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                movePreview();
            }
        }, SystemClock.uptimeMillis() + 10);
    }

    /**
     * Overridable step between list creation and wrapping. It stores the list view in
     * fragmentView, which movePreview and onResume need, before building the wrapper.
     */
    protected View onCreateFragmentView(LayoutInflater inflater, View prefView) {
        fragmentView = prefView;
        return createPreviewWindow(inflater, prefView);
    }

    /**
     * Hands the shared preview over from the previous screen to this one. The preview must still
     * have a parent here, because that parent is cast and asked to remove it.
     */
    private void movePreview() {

        ViewGroup parent = (ViewGroup) fragmentView.getParent();
        LinearLayout newRoot = parent.findViewById(R.id.new_root);
        // When this screen inflated the preview (isNewPrev), createPreviewWindow has already put
        // it into new_root, so nothing moves. A missing new_root also skips the move.
        if (!isNewPrev && newRoot != null) {
            ((ViewGroup) currentPreviewLayout.getParent()).removeView(currentPreviewLayout);
            newRoot.addView(currentPreviewLayout);
        }
    }

    /**
     * Returns opaque dark grey (48, 48, 48) in dark mode and white otherwise. The same colour is
     * used behind the list and behind the banner ad.
     */
    protected int getPreferenceBackgroundColor() {
        int backgroundColor;
        if (Utility.isDarkMode(context)) {
            backgroundColor = Color.rgb(48, 48, 48);
        } else {
            backgroundColor = Color.WHITE;
        }
        return backgroundColor;
    }

    /**
     * Builds RelativeLayout > vertical LinearLayout > [new_root, preference list]. new_root is a
     * fixed-height strip for the preview. When no shared preview exists yet, this method inflates
     * it and schedules its first render.
     */
    protected View createPreviewWindow(LayoutInflater inflater, View prefView) {
        int backgroundColor = getPreferenceBackgroundColor();
        prefView.setBackgroundColor(backgroundColor);

        // Gives the list container a minimum height of 2500 pixels (not dp).
        if (prefView != null && prefView.findViewById(android.R.id.list_container) != null) {
            prefView.findViewById(android.R.id.list_container).setMinimumHeight(2500);
        }

        // Checked before the field is assigned below, so it records whether this call is the one
        // that creates the shared preview.
        isNewPrev = currentPreviewLayout == null;
        if (currentPreviewLayout == null) {
            final View widgetPreviewView = inflater.inflate(R.layout.preview_layout, null);
            currentPreviewLayout = widgetPreviewView;

            Handler handler = new Handler(Looper.getMainLooper());
            // The first render waits 100 ms. It fills the preview through Utility.updatePreview
            // and then applies an incremental update tagged init_widget.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /**
                     * The containing activity might already be destroyed when this runs
                     */
                    Activity activity = getActivity();
                    // getActivity() returns null once the fragment is detached, and then no render
                    // is attempted.
                    if (activity == null) {
                        return;
                    }

                    Context applicationContext = activity.getApplicationContext();
                    // Uses the application context, so the render does not depend on the activity
                    // context.
                    Utility.updatePreview(applicationContext, appWidgetId, widgetPreviewView, isUpdateTimeline());

                    updatePreview("init_widget");
                }
            }, 100);

            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            currentPreviewLayout.setLayoutParams(previewParams);
            // Fixes the preview's height by converting PREVIEW_LAYOUT_HEIGHT_IN_DP to pixels for
            // this device. new_root below gets the same height.
            currentPreviewLayout.getLayoutParams().height = Utility.dpToPx(getActivity(), Constants.PREVIEW_LAYOUT_HEIGHT_IN_DP);
        }

        // The new_root id is how movePreview and onResume find this screen's preview container
        // inside fragmentView's parent.
        LinearLayout newRoot = new LinearLayout(getActivity().getApplicationContext());
        newRoot.setOrientation(LinearLayout.VERTICAL);
        newRoot.setId(R.id.new_root);

        LinearLayout.LayoutParams newRootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newRoot.setLayoutParams(newRootParams);
        newRoot.getLayoutParams().height = Utility.dpToPx(getActivity(), Constants.PREVIEW_LAYOUT_HEIGHT_IN_DP);
        // Only the creating screen adds the preview here. Other screens leave new_root empty until
        // movePreview or onResume reparents the shared view, because a view can have only one
        // parent.
        if (isNewPrev) {
            newRoot.addView(currentPreviewLayout);
        }

        // Stacks the preview strip above the preference list, and this layout becomes
        // fragmentView's parent.
        LinearLayout rootLayout = new LinearLayout(getActivity().getApplicationContext());
        LinearLayout.LayoutParams rootLayoutLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(newRoot);
        rootLayout.addView(prefView);

        // The outermost wrapper returned to onCreateView, which becomes the fragment's root view
        // and gets the insets margins.
        RelativeLayout rl = new RelativeLayout(getActivity().getApplicationContext());
        LinearLayout.LayoutParams rlLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(rlLayoutParams);
        rl.addView(rootLayout);
        return rl;
    }

    /**
     * Called from onCreate after the widget id, context, listener and settingsHelper are ready,
     * and before disableProVersionSettings, which works on whatever preferences exist by then.
     */
    public abstract void initSettings();

    /**
     * Empty hook for subclasses. This class never calls it.
     */
    public void loadSettings() {

    }

    /**
     * Creates instance settings for this widget through the configured factory, turns off the
     * month calendar and caps events at 5. It registers the result with SettingsManager under id
     * -6 and then asks it to update its events.
     */
    public void setupWidgetSettings() {

        WidgetInstanceSettings widgetInstanceSettings = AppConfigurationProvider.get()
                .getWidgetInstanceSettingsFactory().create(context, appWidgetId);
        widgetInstanceSettings.setAppWidgetId(-6);

        widgetInstanceSettings.setAppWidgetId(-6);
        widgetInstanceSettings.setMonthCalendarShow(false);
        widgetInstanceSettings.setAppWidgetId(-6);
        widgetInstanceSettings.setMaxNumberOfEvents(5);

        // Registered under -6, not under appWidgetId, so the settings of the real widget are left
        // as they were.
        SettingsManager.getInstance().putSettings(-6, widgetInstanceSettings);
        widgetInstanceSettings.updateEvents(true);
    }

    /**
     * Incremental preview refresh: wraps the shared preview in a PreviewRemoteView and tells it
     * which setting changed and whether list items need rebuilding. Utility.updateWidgetPreview
     * then applies it. This needs currentPreviewLayout to be non-null.
     */
    public void updatePreview(String settingName) {

        PreviewRemoteView previewRemoteView = new PreviewRemoteView(context, currentPreviewLayout);
        previewRemoteView.setSettingThatWasChanged(settingName);

        previewRemoteView.setUpdateListItems(isRequiresListItemsUpdates());

        // The last argument is always false here, and the timeline flag comes from
        // isUpdateTimeline, which is false unless a subclass overrides it.
        Utility.updateWidgetPreview(getActivity().getApplicationContext(), appWidgetId, previewRemoteView, isUpdateTimeline(), false);
    }


    /**
     * Hook that subclasses override to return true when their preview should include the timeline.
     * The value is passed to every preview update in this class.
     */
    public boolean isUpdateTimeline() {
        return false;
    }

    /**
     * Entry point for subclasses after a preference changes. It may show a rewarded ad, and when
     * refreshPreview is set it refreshes the preview in one of two ways, depending on the key.
     */
    public void onSettingChanged(String key, Preference preference, Object newValue, boolean refreshPreview) {

        // showAds returns false in this class, so this branch and its reward bookkeeping are
        // skipped.
        if (showAds() && hasToShowAd()) {
            AdManager.show(getActivity(), false, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // Earning a reward stores the current time as the last ad time, which restarts
                    // the 10 minute window that hasToShowAd checks.
                    Date now = new Date();
                    SettingsManager
                            .getInstance()
                            .save(BasePreferenceFragment.this.context, Constants.GENERAL_SETTINGS,
                                    new SettingsManager.SimpleSetting(Settings.GeneralLastAdShown, String.valueOf(now.getTime())));
                }
            });
        }

        // The set is rebuilt on every call. Keys in it take the Utility.updatePreview path, the
        // same call that first fills a newly inflated preview.
        Set<String> changedKeysThatRequireRecreateView = new HashSet<>(Arrays.asList("timeline_enabled", "progressbar_enable",
                "show_completed_event", "show_all_day_event", "show_day_count",
                "show_weeks", "adapt_to_dark_mode", "contact_events_enabled",
                "show_week_events", "show_empty_agenda_days", "date_info_align_to_left"));
        if (refreshPreview) {
            // For example, the key show_weeks goes to Utility.updatePreview, while header_bold
            // goes to updatePreview("header_bold") unless alwaysRecreatePreview is set.
            if (alwaysRecreatePreview || changedKeysThatRequireRecreateView.contains(key)) {
                Utility.updatePreview(getActivity().getApplicationContext(), appWidgetId, currentPreviewLayout, isUpdateTimeline());
            } else {
                updatePreview(key);
            }
        }

    }

    /**
     * Disables the preference with the given key and replaces its summary when the widget's
     * presentation mode value contains SINGLE_LINE_SUFFIX. When there is no such preference
     * nothing happens, and the preference is never re-enabled here.
     */
    protected void setupSingleLineOnly(String key) {
        Preference showAttendeeStatus = findPreference(key);
        if (showAttendeeStatus != null) {
            String showWeeksValue = SettingsManager.getInstance().loadSetting(context, appWidgetId,
                    Settings.ShowWeeks, CalendarSettingsGeneral.PresentationMode.DAYS.toString());
            // The stored mode defaults to the DAYS presentation mode's string when nothing is
            // saved.
            if (showWeeksValue != null && showWeeksValue.contains(Constants.SINGLE_LINE_SUFFIX)) {
                showAttendeeStatus.setSummary(context.getString(R.string.preference_show_event_location_summary));
                showAttendeeStatus.setEnabled(false);
            }
        }
    }

    /**
     * Returns true only when more than 10 minutes have passed since the stored last-ad time. The
     * stored value must parse as a long, or Long.valueOf throws.
     */
    protected boolean hasToShowAd() {

        Long lastAdDateInMillis = Long.valueOf(SettingsManager
                .getInstance()
                .loadSetting(context, Constants.GENERAL_SETTINGS,
                        Settings.GeneralLastAdShown, "0"));

        // With no stored time (0), it saves the current time, so the first check returns false and
        // starts the 10 minute window instead of showing an ad at once.
        if (lastAdDateInMillis == 0) {
            Date now = new Date();
            lastAdDateInMillis = now.getTime();
            SettingsManager
                    .getInstance()
                    .save(context, Constants.GENERAL_SETTINGS,
                            new SettingsManager.SimpleSetting(Settings.GeneralLastAdShown, String.valueOf(lastAdDateInMillis)));
        }

        Date now = new Date();
        long diff = now.getTime() - lastAdDateInMillis;
        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        long adShowInMinutes = 10;
        long adShowInSeconds = adShowInMinutes * 60;
        // The comparison is strict. For a last ad at time T, T plus 600 s returns false and T plus
        // 601 s returns true.
        if (diffInSeconds > adShowInSeconds) {
            return true;
        }

        return false;
    }

    /**
     * Gate for both ad paths, onSettingChanged's rewarded ad and initAdManager. It returns false
     * here.
     */
    private boolean showAds() {
        return false;
    }

    /**
     * Swaps a fixed list of preferences, grouped by category key, for pro-only placeholders that
     * open the promotion screen. A category or preference that isn't on the current screen is
     * passed as null, and removePlaceholderPreferences returns without doing anything.
     */
    protected void disableProVersionSettings() {

        PreferenceGroup notificationWidgetSettings = (PreferenceGroup) findPreference("general_notification_widget_settings");
        removePlaceholderPreferences(notificationWidgetSettings, findPreference("widget_notification_priority"));
        removePlaceholderPreferences(notificationWidgetSettings, findPreference("widget_notification_transparent_icon"));
        removePlaceholderPreferences(notificationWidgetSettings, findPreference("widget_notification_lockscreen_only"));

        PreferenceGroup highlightCategory = (PreferenceGroup) findPreference("month_calendar_event_highlighting");
        removePlaceholderPreferences(highlightCategory, findPreference("month_calendar_highlight_enabled"));
        removePlaceholderPreferences(highlightCategory, findPreference("month_calendar_highlight_transparency"));
        removePlaceholderPreferences(highlightCategory, findPreference("month_calendar_highlight_show_contacts"));
        removePlaceholderPreferences(highlightCategory, findPreference("month_calendar_highlight_show_tasks"));
        removePlaceholderPreferences(highlightCategory, findPreference("month_calendar_highlight_source_calendars"));

        PreferenceGroup agendaDaySettingsCategory = (PreferenceGroup) findPreference("listitem_background_settings_agendaday");
        removePlaceholderPreferences(agendaDaySettingsCategory, findPreference("listitem_agenda_day_height_seekbar"));
        removePlaceholderPreferences(agendaDaySettingsCategory, findPreference("listitem_background_color_agenda_day"));
        removePlaceholderPreferences(agendaDaySettingsCategory, findPreference("listitem_background_color_agenda_day_transparency"));

        PreferenceGroup calendarDays = (PreferenceGroup) findPreference("calendar_days");
        removePlaceholderPreferences(calendarDays, findPreference("show_inline_agenda_days_separator"));
        removePlaceholderPreferences(calendarDays, findPreference("increase_space_between_different_days_space"));

        PreferenceGroup contactEventsSettings = (PreferenceGroup) findPreference("contact_events_settings");
        removePlaceholderPreferences(contactEventsSettings, findPreference("contact_events_profile_picture"));
        removePlaceholderPreferences(contactEventsSettings, findPreference("contact_events_source_color"));

        PreferenceGroup calendarDaysBackground = (PreferenceGroup) findPreference("calendar_days_background");
        removePlaceholderPreferences(calendarDaysBackground, findPreference("date_info_for_day_mode_big_day_background_color"));
        removePlaceholderPreferences(calendarDaysBackground, findPreference("date_info_for_day_mode_big_day_background_color_transparency"));
        removePlaceholderPreferences(calendarDaysBackground, findPreference("date_info_for_day_mode_big_day_width"));
        removePlaceholderPreferences(calendarDaysBackground, findPreference("date_info_for_day_mode_big_day_text_size"));
        removePlaceholderPreferences(calendarDaysBackground, findPreference("date_info_for_day_mode_big_day_text_color"));

        PreferenceGroup progressBar = (PreferenceGroup) findPreference("progress_category");
        removePlaceholderPreferences(progressBar, findPreference("progressbar_height"));
        removePlaceholderPreferences(progressBar, findPreference("preference_progress_color"));
        removePlaceholderPreferences(progressBar, findPreference("preference_progress_backgroundcolor"));
        removePlaceholderPreferences(progressBar, findPreference("progressbar_use_calendar_color"));

        PreferenceGroup header = (PreferenceGroup) findPreference("general_header_category");
        removePlaceholderPreferences(header, findPreference("color_of_icons"));
        removePlaceholderPreferences(header, findPreference("today_date_color"));
        removePlaceholderPreferences(header, findPreference("header_type"));
        removePlaceholderPreferences(header, findPreference("tasks_sync_button_show"));
        removePlaceholderPreferences(header, findPreference("hide_preference_icon"));
        removePlaceholderPreferences(header, findPreference("hide_add_event_icon"));
        removePlaceholderPreferences(header, findPreference("header_bold"));
        removePlaceholderPreferences(header, findPreference("header_uppercase"));
        removePlaceholderPreferences(header, findPreference("navigation_enable_week_navigation"));
        removePlaceholderPreferences(header, findPreference("header_font"));
        removePlaceholderPreferences(header, findPreference("add_event_action"));
        removePlaceholderPreferences(header, findPreference("header_abbreviate_weekday"));
        removePlaceholderPreferences(header, findPreference("navigation_invisible_navigation_button"));

        PreferenceGroup eventTransformer = (PreferenceGroup) findPreference("transformer_settings");
        removePlaceholderPreferences(eventTransformer, findPreference("event_transformer_enabled"));
        removePlaceholderPreferences(eventTransformer, findPreference("transform_create"));

        PreferenceGroup eventFilter = (PreferenceGroup) findPreference("filter_setings");
        removePlaceholderPreferences(eventFilter, findPreference("event_filter_enabled"));
        removePlaceholderPreferences(eventFilter, findPreference("event_filter_exact_match"));
        removePlaceholderPreferences(eventFilter, findPreference("event_filter_contains"));
        removePlaceholderPreferences(eventFilter, findPreference("event_filter_keep_in_monthcalendar"));
        removePlaceholderPreferences(eventFilter, findPreference("event_filter_disable_while_navigating"));

        PreferenceGroup advancedSettings = (PreferenceGroup) findPreference("advanced_settings");
        // The notification-widget id keeps the dark-mode switch. Every other widget gets a
        // placeholder in its place.
        if (appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            removePlaceholderPreferences(advancedSettings, findPreference("adapt_to_dark_mode"));
        }
        removePlaceholderPreferences(advancedSettings, findPreference("repeating_events_show_only_next_occurrence"));
        removePlaceholderPreferences(advancedSettings, findPreference("detect_duplicate_events"));
        removePlaceholderPreferences(advancedSettings, findPreference("separator_color"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_completed_event"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_attendee_status"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_declined_event"));
        removePlaceholderPreferences(advancedSettings, findPreference("allow_multiline_title"));
        removePlaceholderPreferences(advancedSettings, findPreference("allow_multiline_details"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_all_day_event"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_all_day_event_not_after"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_all_day_event_not_after_time_in_millis"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_event_location"));
        removePlaceholderPreferences(advancedSettings, findPreference("hide_no_events_hint"));
        removePlaceholderPreferences(advancedSettings, findPreference("hide_multi_day_event_count"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_timecount_for_today"));
        removePlaceholderPreferences(advancedSettings, findPreference("split_multi_day_events"));
        removePlaceholderPreferences(advancedSettings, findPreference("hide_remaining_time"));
        removePlaceholderPreferences(advancedSettings, findPreference("hide_soon_upcoming_event_timecount"));
        removePlaceholderPreferences(advancedSettings, findPreference("show_day_count"));
        removePlaceholderPreferences(advancedSettings, findPreference("time_show_leading_zero"));
        removePlaceholderPreferences(advancedSettings, findPreference("time_show_on_top"));
        removePlaceholderPreferences(advancedSettings, findPreference("single_line_mode_show_end_date"));
        removePlaceholderPreferences(advancedSettings, findPreference("hide_all_day_text"));
        removePlaceholderPreferences(advancedSettings, findPreference("blurred_background"));
        removePlaceholderPreferences(advancedSettings, findPreference("blurred_background_radius"));

        PreferenceGroup weekInformation = (PreferenceGroup) findPreference("week_info_category");
        PreferenceGroup generalListitem = (PreferenceGroup) findPreference("preference_category_id");
        removePlaceholderPreferences(generalListitem, findPreference("first_row_use_calendar_color"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_font"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_use_calendar_color_now"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_font_now"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_use_calendar_color_today"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_font_today"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_use_calendar_color_tomorrow"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_font_tomorrow"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_use_calendar_color_completed"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_font_completed"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_font"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_font_now"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_font_today"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_font_tomorrow"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_font_completed"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_bold"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_bold_now"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_bold_today"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_bold_tomorrow"));
        removePlaceholderPreferences(generalListitem, findPreference("second_row_bold_completed"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_bold"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_bold_now"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_bold_today"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_bold_tomorrow"));
        removePlaceholderPreferences(generalListitem, findPreference("first_row_bold_completed"));
        PreferenceGroup calendarDaysCategory = (PreferenceGroup) findPreference("calendar_days");
        removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_big_day_style"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("show_empty_agenda_days"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("inline_agenda_show_month"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("hide_no_events_hint"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_color_today"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_big_day_show_month"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("show_today_tomorrow_instead_of_date"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_date_uppercase"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_bold"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("inline_agenda_short_day"));
        removePlaceholderPreferences(calendarDaysCategory, findPreference("inline_agenda_short_month"));

        PreferenceGroup badgesCategory = (PreferenceGroup) findPreference("badge_category");
        removePlaceholderPreferences(badgesCategory, findPreference("use_calendar_color_for_badge"));
        removePlaceholderPreferences(badgesCategory, findPreference("badge_now_font_color"));
        removePlaceholderPreferences(badgesCategory, findPreference("badge_now_background_color"));

        PreferenceGroup badgesGeneralCategory = (PreferenceGroup) findPreference("badges_general_category");
        PreferenceGroup badgesTodayCategory = (PreferenceGroup) findPreference("badge_today");
        removePlaceholderPreferences(badgesTodayCategory, findPreference("badge_today_background_color"));

        PreferenceGroup monthCalendarTypeCategory = (PreferenceGroup) findPreference("month_calendar_general");
        removePlaceholderPreferences(monthCalendarTypeCategory, findPreference("month_calendar_round_shape_for_selected_day_background"));
        removePlaceholderPreferences(monthCalendarTypeCategory, findPreference("month_calendar_row_height"));

        PreferenceGroup monthCalendarIndicatorsCategory = (PreferenceGroup) findPreference("month_calendar_indicators_category");
        removePlaceholderPreferences(monthCalendarIndicatorsCategory, findPreference("month_calendar_group_event_indicators"));
        removePlaceholderPreferences(monthCalendarIndicatorsCategory, findPreference("month_calendar_classic_event_indicator_color"));
        removePlaceholderPreferences(monthCalendarIndicatorsCategory, findPreference("month_calendar_keep_indicators_of_completed_events"));
        removePlaceholderPreferences(monthCalendarIndicatorsCategory, findPreference("month_calendar_show_indicators"));
        removePlaceholderPreferences(monthCalendarIndicatorsCategory, findPreference("month_calendar_show_indicators_of_neighbor_month"));

        PreferenceGroup monthCalendarDayCategory = (PreferenceGroup) findPreference("month_calendar_day");
        removePlaceholderPreferences(monthCalendarDayCategory, findPreference("month_calendar_day_color"));
        removePlaceholderPreferences(monthCalendarDayCategory, findPreference("month_calendar_day_font"));
        removePlaceholderPreferences(monthCalendarDayCategory, findPreference("month_calendar_day_bold"));
        removePlaceholderPreferences(monthCalendarDayCategory, findPreference("month_calendar_day_background_color"));

        PreferenceGroup monthCalendarWeekendCategory = (PreferenceGroup) findPreference("month_calendar_day_weekend");
        removePlaceholderPreferences(monthCalendarWeekendCategory, findPreference("month_calendar_day_weekend_color"));

        PreferenceGroup monthCalendarDayOtherCategory = (PreferenceGroup) findPreference("month_calendar_day_other");
        removePlaceholderPreferences(monthCalendarDayOtherCategory, findPreference("month_calendar_day_other_color"));
        removePlaceholderPreferences(monthCalendarDayOtherCategory, findPreference("month_calendar_day_other_background_color"));

        PreferenceGroup monthCalendarTodayCategory = (PreferenceGroup) findPreference("month_calendar_today_day");
        removePlaceholderPreferences(monthCalendarTodayCategory, findPreference("month_calendar_day_today_color"));
        removePlaceholderPreferences(monthCalendarTodayCategory, findPreference("month_calendar_day_today_background_color"));
        removePlaceholderPreferences(monthCalendarTodayCategory, findPreference("month_calendar_day_today_bold"));
        removePlaceholderPreferences(monthCalendarTodayCategory, findPreference("month_calendar_day_today_underline"));

        PreferenceGroup monthCalendarWeekdaysCategory = (PreferenceGroup) findPreference("month_calendar_weekdays_caption");
        removePlaceholderPreferences(monthCalendarWeekdaysCategory, findPreference("month_calendar_weekdays_caption_color"));
        removePlaceholderPreferences(monthCalendarWeekdaysCategory, findPreference("month_calendar_weekdays_caption_font"));
        removePlaceholderPreferences(monthCalendarWeekdaysCategory, findPreference("month_calendar_weekdays_caption_bold"));

        PreferenceGroup monthCalendarWeekCategory = (PreferenceGroup) findPreference("month_calendar_week_numbers");
        removePlaceholderPreferences(monthCalendarWeekCategory, findPreference("month_calendar_day_show_week_numbers"));
        removePlaceholderPreferences(monthCalendarWeekCategory, findPreference("month_calendar_week_numbers_size"));
        removePlaceholderPreferences(monthCalendarWeekCategory, findPreference("month_calendar_week_numbers_color"));
        removePlaceholderPreferences(monthCalendarWeekCategory, findPreference("month_calendar_week_numbers_font"));
        removePlaceholderPreferences(monthCalendarWeekCategory, findPreference("month_calendar_week_numbers_bold"));

        PreferenceGroup monthCalendarGridCategory = (PreferenceGroup) findPreference("month_calendar_grid");
        removePlaceholderPreferences(monthCalendarGridCategory, findPreference("month_calendar_grid_color"));
        removePlaceholderPreferences(monthCalendarGridCategory, findPreference("month_calendar_show_grid"));
        removePlaceholderPreferences(monthCalendarGridCategory, findPreference("month_calendar_grid_type"));

        PreferenceGroup listItemBackgroundCategory = (PreferenceGroup) findPreference("listitem_background_settings");
        removePlaceholderPreferences(listItemBackgroundCategory, findPreference("listitem_height_seekbar"));
        removePlaceholderPreferences(listItemBackgroundCategory, findPreference("listitem_border_radius_seekbar"));
        removePlaceholderPreferences(listItemBackgroundCategory, findPreference("listitem_background_event_only"));
        removePlaceholderPreferences(listItemBackgroundCategory, findPreference("listitem_increase_space_between_listitems"));

        PreferenceGroup listItemBackgroundCategoryToday = (PreferenceGroup) findPreference("listitem_background_settings_today");
        removePlaceholderPreferences(listItemBackgroundCategoryToday, findPreference("listitem_background_today_source_calendar_color"));

        PreferenceGroup listItemBackgroundCategoryCurrent = (PreferenceGroup) findPreference("listitem_background_settings_current");
        removePlaceholderPreferences(listItemBackgroundCategoryCurrent, findPreference("listitem_current_background_use_today_settings"));
        removePlaceholderPreferences(listItemBackgroundCategoryCurrent, findPreference("listitem_current_background_color"));
        removePlaceholderPreferences(listItemBackgroundCategoryCurrent, findPreference("listitem_background_current_source_calendar_color"));
        removePlaceholderPreferences(listItemBackgroundCategoryCurrent, findPreference("listitem_background_current_transparency"));

        PreferenceGroup listItemEventPositionCategory = (PreferenceGroup) findPreference("general_event_position_category");
        removePlaceholderPreferences(listItemEventPositionCategory, findPreference("event_position_color"));

        PreferenceGroup timelineCategory = (PreferenceGroup) findPreference("general_timeline_category");
        removePlaceholderPreferences(timelineCategory, findPreference("timeline_bold"));
        removePlaceholderPreferences(timelineCategory, findPreference("timeline_hide_if_no_events"));
        removePlaceholderPreferences(timelineCategory, findPreference("timeline_only_in_navigation"));
        removePlaceholderPreferences(timelineCategory, findPreference("timeline_navigation_start_time_in_millis"));
        removePlaceholderPreferences(timelineCategory, findPreference("timeline_current_time_indicator_color"));

        PreferenceGroup timelineEventsFontColorCategory = (PreferenceGroup) findPreference("timeline_event_font_color_category");
        removePlaceholderPreferences(timelineEventsFontColorCategory, findPreference("timeline_event_bold"));
        removePlaceholderPreferences(timelineEventsFontColorCategory, findPreference("timeline_event_fontcolor"));
        removePlaceholderPreferences(timelineEventsFontColorCategory, findPreference("timeline_event_fontcolor_use_source_calendar_color"));
        removePlaceholderPreferences(timelineEventsFontColorCategory, findPreference("timeline_event_fontcolor_transparency"));

        PreferenceGroup timelineEventsBackgroundCategory = (PreferenceGroup) findPreference("timeline_event_background_color_category");
        removePlaceholderPreferences(timelineEventsBackgroundCategory, findPreference("timeline_event_backgroundcolor"));
        removePlaceholderPreferences(timelineEventsBackgroundCategory, findPreference("timeline_event_backgroundcolor_use_source_calendar_color"));
        removePlaceholderPreferences(timelineEventsBackgroundCategory, findPreference("timeline_event_backgroundcolor_transparency"));

        PreferenceGroup listItemBackgroundCategoryBorder = (PreferenceGroup) findPreference("listitem_background_border_settings");
        removePlaceholderPreferences(listItemBackgroundCategoryBorder, findPreference("listitem_border_color"));
        removePlaceholderPreferences(listItemBackgroundCategoryBorder, findPreference("listitem_border_color_source_calendar_color"));
        removePlaceholderPreferences(listItemBackgroundCategoryBorder, findPreference("listitem_border_color_transparency"));
    }


    /**
     * When settings are marked changed, it clears the flag and the cached settings and then
     * broadcasts a widget update in the background. Services are started on every pause, changed
     * or not.
     */
    @Override
    public void onPause() {
        if (hasSettingsChanged()) {
            setSettingsChanged(false);
            final Context myContext = getActivity().getApplicationContext();

            // Drops this widget's cached settings so the broadcast update below reloads them
            // instead of drawing stale values.
            SettingsManager.getInstance().clearSettings(appWidgetId);

            // The update broadcast is sent twice. The second one runs in a further task about 200
            // ms after the first, and any exception there, including an interrupted sleep, is
            // swallowed.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Utility.broadcastUpdateWidget(myContext, appWidgetId);

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                Utility.broadcastUpdateWidget(myContext, appWidgetId);
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            });
        }
        // getActivity() must be non-null here, since it is dereferenced without a check.
        Utility.startServices(getActivity().getApplicationContext());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The static preview is let go with the activity that inflated it, once that activity ends.
        Activity activity = getActivity();
        // Both a finishing activity and a configuration change count. After a rotation,
        // createPreviewWindow finds the field null and inflates a new preview instead of reusing
        // one tied to the destroyed activity.
        if (activity != null && (activity.isFinishing() || activity.isChangingConfigurations()) && currentPreviewLayout != null && currentPreviewLayout.getContext() == activity) {
            currentPreviewLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Marks the settings as changed so that onPause broadcasts a widget update.
     */
    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    public boolean hasSettingsChanged() {
        return settingsChanged;
    }

    /**
     * Pro widgets get no banner. Otherwise, after 500 ms it appends a large banner AdView to an
     * ancestor of the preference list and loads an ad into it.
     */
    protected void addAdMob() {
        if (Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId)) {
            return;
        }

        // Handler() with no argument binds to the calling thread's looper, which is the main
        // thread when onCreate calls this method.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // By the time the delay ends the activity may be gone or may have no list, and
                // either case ends the task.
                ListView listView = activity.findViewById(android.R.id.list);
                if (listView == null) {
                    return;
                }
                // Climbs three levels up from the list and casts the result to ViewGroup. This
                // depends on the list sitting exactly that deep inside a ViewGroup in the
                // activity's view tree.
                ViewGroup parent = (ViewGroup) listView.getParent().getParent().getParent();

                // Initialize the Mobile Ads SDK.
                MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                // The ad view uses the application context, and its background matches the
                // preference background.
                AdView adView = new AdView(BasePreferenceFragment.this.getActivity().getApplicationContext());
                adView.setAdSize(AdSize.LARGE_BANNER);
                int backgroundColor = getPreferenceBackgroundColor();
                adView.setBackgroundColor(backgroundColor);
                String unitId = getActivity().getApplicationContext().getResources().getString(R.string.banner_ad_unit_id);
                adView.setAdUnitId(unitId);

                // Added as the last child of that ancestor before the request is built, so the
                // banner takes its place in the layout while the ad loads.
                parent.addView(adView);
                // Create an ad request.
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest adRequest = adRequestBuilder.build();

                adView.loadAd(adRequest);
            }
        }, 500);

    }


    /**
     * Order matters here: the widget id must be known before MyListener is built, and context and
     * settingsHelper must be set before initSettings runs. Pro placeholders are applied last, to
     * the preferences initSettings left behind.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only a valid id from the arguments replaces the field's current value.
        Bundle b = getArguments();
        if (b != null) {
            int id = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetId = id;
            }
        }

        // The fragment is attached by the time onCreate runs, so this gets the host activity.
        context = this.getActivity();
        listener = new MyListener(this, appWidgetId);
        settingsHelper = listener.getSettingsHelper();

        // Both ad setups start before the preferences are built. addAdMob only schedules its
        // banner, and initAdManager returns at once while showAds is false.
        addAdMob();
        initAdManager();

        initSettings();

        // The pro check is per widget id, so the same device can show placeholders for one widget
        // and full settings for another.
        if (!Utility.isProVersion(context, appWidgetId)) {

            disableProVersionSettings();

        }

    }

    /**
     * Returns false when no first-open date is stored (0). Otherwise the phase ends
     * TEST_PHASE_IN_DAYS days after that date: with a value of 3, a first open at T expires after
     * T plus 259,200,000 ms.
     */
    private boolean isTestPhaseExpired() {

        Long creationDate = Long.valueOf(SettingsManager.getInstance().loadSetting(getActivity().getApplicationContext(), Constants.GENERAL_SETTINGS,
                Settings.GeneralFirstOpenDate, "0"));

        if (creationDate == 0) {
            return false;
        }
        creationDate = creationDate + TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS);

        Date now = new Date();

        // Strictly before now, so the exact end millisecond does not count as expired.
        return creationDate < now.getTime();
    }

    /**
     * When ads are on, it loads a rewarded ad and sets a callback that loads the next one after
     * the current ad is clicked, dismissed, shown or fails to show.
     */
    private void initAdManager() {
        if (!showAds()) {
            return;
        }
        AdManager.loadRewardedVideoAd(getActivity(), getActivity().getString(R.string.reward_video_ad_unit_id_after_test));
        AdManager.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                initAdManager();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                initAdManager();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                initAdManager();
            }

            // An impression alone does not start a reload, unlike the other callbacks.
            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                initAdManager();
            }
        });
    }

    /**
     * Short form that marks the replacement with the _noactivate key suffix and uses the default
     * pro-only summary and promotion click.
     */
    protected void removePlaceholderPreferences(PreferenceGroup preferenceGroup, Preference preference) {
        removePlaceholderPreferences(preferenceGroup, preference, false);
    }

    /**
     * Uses the default summary and the promotion click handler.
     */
    protected void removePlaceholderPreferences(final PreferenceGroup preferenceGroup, final Preference preference, boolean isPlaceholder) {
        removePlaceholderPreferences(preferenceGroup, preference, isPlaceholder, null, null);
    }

    /**
     * Replaces a preference inside a group with a plain Preference that keeps the original's order
     * and title, adds a pro-only summary, and opens the promotion screen by default. The same
     * group is used to add the replacement and to remove the original, so it should be that
     * preference's direct parent.
     */
    protected void removePlaceholderPreferences(final PreferenceGroup preferenceGroup, final Preference preference, boolean isPlaceholder, Integer summaryId, Preference.OnPreferenceClickListener onPreferenceClickListener) {

        // A null group or preference means the screen doesn't contain that entry, and the call is
        // a no-op. Callers rely on this to pass every key blindly.
        if (preferenceGroup == null || preference == null) {
            return;
        }

        // The key is recorded before anything else, so it lands in disabledFeatures even when a
        // replacement already exists.
        disabledFeatures.add(preference.getKey());

        Date creationDate = new Date();
        // String.valueOf turns a null summary into the text "null", which the next check treats as
        // no summary.
        String summary = String.valueOf(preference.getSummary());
        Preference myPref = new Preference(preferenceGroup.getContext());

        myPref.setOrder(preference.getOrder());
        myPref.setTitle(preference.getTitle());
        // A real summary is kept on a new line after the pro text, so "Shows icons" becomes the
        // pro summary, a line break, then "Shows icons". The value "%s", an unformatted list
        // summary, is dropped, as is an empty one.
        if (!summary.equals("null") && !summary.equals("%s")) {
            summary = "\n" + summary;
        } else {
            summary = "";
        }
        if (summaryId == null) {
            summaryId = R.string.preference_pro_version_only_summary;
        }

        // Both modes set the same summary and differ only in the key suffix: _placeholder or
        // _noactivate.
        if (isPlaceholder) {
            myPref.setKey(preference.getKey() + "_placeholder");
            myPref.setSummary(getString(summaryId) + summary);
        } else {
            myPref.setKey(preference.getKey() + "_noactivate");
            myPref.setSummary(getString(summaryId) + summary);
        }


        // The group title is captured now for the promotion screen. String.valueOf yields "null"
        // when the group has no title.
        final String pName = String.valueOf(preferenceGroup.getTitle());
        if (onPreferenceClickListener != null) {
            myPref.setOnPreferenceClickListener(onPreferenceClickListener);
        } else {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Here preference is the replacement, so the key sent to the promotion screen
                    // carries the _placeholder or _noactivate suffix.
                    final String pTitle = String.valueOf(preference.getTitle());
                    final String pKey = preference.getKey();

                    showPromotionActivity(preference.getContext(), pKey, pTitle, pName);
                    return true;
                }
            });
        }

        // Checks for the suffixed key first, so calling twice for the same preference never adds a
        // second replacement.
        if (preferenceGroup.findPreference(myPref.getKey()) == null) {
            preferenceGroup.addPreference(myPref);
        }

        // The original is removed after the replacement is added, and it must be a direct child of
        // this group to be removed.
        preferenceGroup.removePreference(preference);

    }

    /**
     * After a successful purchase from the promotion screen, it refreshes this widget's events,
     * broadcasts an update to all widgets and restarts the app on the settings activity for this
     * widget. Any other request code or result only goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PURCHASE) {

            if (resultCode == Activity.RESULT_OK) {

                SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).updateEvents(true);

                Utility.broadcastUpdateAllWidgets(getActivity(), true);

                Utility.restartApp(getActivity(), AppConfigurationProvider.get().getWidgetSettingsClass(), appWidgetId);

            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launches PromotionActivity for a result under REQUEST_PURCHASE, passing the widget id, the
     * preference title, the suffixed key and the group title. Any launch failure, such as a
     * detached fragment, is swallowed.
     */
    protected void showPromotionActivity(Context mContext, String key, String name, String group) {
        try {
            final Intent intent = new Intent(getActivity(), PromotionActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("name", name);
            intent.putExtra("key", key);
            intent.putExtra("group", group);
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_PURCHASE);
        } catch (Exception e) {

        }
    }

    /**
     * Empty hook for subclasses. This class never calls it.
     */
    public void setupDefaults(SettingsManager.LayoutElementSettings layoutElementSettings) {

    }

    /**
     * On later resumes it puts the shared preview back into this screen's container, since another
     * screen may have taken it. Without a shared preview, it renders into fragmentView's parent
     * instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The first resume after creation is skipped, because onCreateView and movePreview have
        // already placed the preview.
        if (activityIsStarting) {
            activityIsStarting = false;
            return;
        }

        // This branch runs after onDestroy has cleared the shared view, and it passes the vertical
        // rootLayout to Utility.updatePreview.
        if (currentPreviewLayout == null) {
            Utility.updatePreview(getActivity().getApplicationContext(), appWidgetId, (View) fragmentView.getParent(), isUpdateTimeline());
        } else {
            // Detaches the preview from whatever parent currently holds it, which may be another
            // screen's new_root, before adding it here.
            if (currentPreviewLayout.getParent() != null) {
                ((ViewGroup) currentPreviewLayout.getParent()).removeView(currentPreviewLayout);
            }
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            LinearLayout newRoot = parent.findViewById(R.id.new_root);
            if (newRoot != null) {
                // Switching off layout transitions makes the swap happen without animation.
                // new_root is emptied so the preview is its only child.
                newRoot.setLayoutTransition(null);
                newRoot.removeAllViews();
                newRoot.addView(currentPreviewLayout, 0);
            }

        }
    }

    /**
     * Only for the notification widget, it removes preferences that do not apply there: month
     * navigation, the month calendar screen, and several advanced entries. Each removal is guarded
     * by a lookup of its key.
     */
    protected void disableUnavailableFeaturesOfNotificationWidget() {
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            PreferenceCategory headings = (PreferenceCategory) findPreference("general_header_category");
            if (headings != null) {
                Preference monthNavigation = findPreference("navigation_enable_month_navigation");
                if (monthNavigation != null) {
                    headings.removePreference(monthNavigation);
                }
            }
            // The month calendar screen is removed from the appearance category only when that
            // category exists.
            PreferenceScreen monthCalendar = (PreferenceScreen) findPreference("month_calendar_settings");
            if (findPreference("category_appearance") != null) {
                PreferenceCategory categoryAppearance = (PreferenceCategory) findPreference("category_appearance");
                categoryAppearance.removePreference(monthCalendar);
            }

            PreferenceCategory categoryAdvanced = (PreferenceCategory) findPreference("advanced_settings");

            // Each advanced entry is looked up again just before its removal, so an entry that is
            // missing is skipped.
            if (findPreference("disable_scrolling") != null) {
                categoryAdvanced.removePreference(findPreference("disable_scrolling"));
            }
            if (findPreference("widget_border_color") != null) {
                categoryAdvanced.removePreference(findPreference("widget_border_color"));
            }
            if (findPreference("blurred_background") != null) {
                categoryAdvanced.removePreference(findPreference("blurred_background"));
            }
            if (findPreference("blurred_background_radius") != null) {
                categoryAdvanced.removePreference(findPreference("blurred_background_radius"));
            }

            if (findPreference("timeline_screen") != null) {
                categoryAdvanced.removePreference(findPreference("timeline_screen"));
            }

        }

    }

    public MyListener getListener() {
        return listener;
    }

    public void setListener(MyListener listener) {
        this.listener = listener;
    }

    /**
     * Read by onSettingChanged to force the Utility.updatePreview path for every key.
     */
    public boolean isAlwaysRecreatePreview() {
        return alwaysRecreatePreview;
    }

    /**
     * Subclasses set this when each change on their screen should take the Utility.updatePreview
     * path.
     */
    public void setAlwaysRecreatePreview(boolean alwaysRecreatePreview) {
        this.alwaysRecreatePreview = alwaysRecreatePreview;
    }

    /**
     * Used by updatePreview as the list-items flag for PreviewRemoteView. It defaults to true.
     */
    public boolean isRequiresListItemsUpdates() {
        return requiresListItemsUpdates;
    }

    /**
     * Setting this to false makes incremental preview updates on this screen skip list item
     * updates.
     */
    public void setRequiresListItemsUpdates(boolean requiresListItemsUpdates) {
        this.requiresListItemsUpdates = requiresListItemsUpdates;
    }

    protected WebView getWebView() {
        return webView;
    }

    /**
     * The body is empty and super is not called, so nothing is added to outState for this
     * fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Default hook for a cleared setting. It returns false and takes no action.
     */
    public boolean onSettingCleared(String key, Preference preference, Object newValue) {
        return false;
    }

}
