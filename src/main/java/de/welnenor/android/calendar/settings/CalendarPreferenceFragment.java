package de.welnenor.android.calendar.Settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.PinkiePie;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.calendar.Ads.AdManager;
import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Layout.Layout;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Rate.RatingManager;
import de.welnenor.android.calendar.Utility;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings screen for a single widget, identified by appWidgetId. Most subscreens are filled in
 * lazily on first click, and pro-only entries are removed for non-pro widgets.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener{

    static final int REQUEST_PERMISSION_READ_FILESYSTEM = 3;
    static final int REQUEST_PURCHASE = 1;
    public static final int REQUEST_PURCHASE_RESPONSE_SHOW_AD = 3;
    static final int REQUEST_THEME = 2;

    AdManager adManager;
    int appWidgetId;
    Context context;
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    SettingsHelper settingsHelper;
    Layout layout = new SimpleLayout("simple");
    Set<String> disabledFeatures = new HashSet<>();
    boolean settingsChanged = false;
    /**
     * Attached as the change listener of the restore list in initSettings.
     */
    MyListener listener = new MyListener();
    /**
     * Set once the matching subscreen has been loaded. They keep each load*Screen call to at most
     * once per fragment instance.
     */
    boolean titlePreferencesLoaded = false;
    boolean detailsPreferencesLoaded = false;
    boolean monthCalendarPreferencesLoaded = false;
    boolean badgesPreferencesLoaded = false;
    boolean weekInfoPreferencesLoaded = false;
    boolean agendaDaysPreferencesLoaded = false;
    boolean advancedPreferencesLoaded = false;
    boolean progressBarPreferencesLoaded = false;

    /**
     * Each section listener loads its subscreen on the first click only. The flag is set after the
     * load call, so if the load throws, the next click tries again. Returning false leaves the
     * click unconsumed, so the default click handling still runs. The flags live on this instance,
     * so a new fragment instance loads each section again.
     */
    Preference.OnPreferenceClickListener titleSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!titlePreferencesLoaded) {
                loadTitleOfAppointmentScreen();
                titlePreferencesLoaded = true;
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener detailsSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!detailsPreferencesLoaded) {
                loadDetailsOfAppointmentScreen();
                detailsPreferencesLoaded = true;
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener monthCalendarSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!monthCalendarPreferencesLoaded) {
                loadMonthCalendarScreen();
                monthCalendarPreferencesLoaded = true;
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener badgesSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!badgesPreferencesLoaded) {
                loadBadgesScreen();
                badgesPreferencesLoaded = true;
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener weekInformationSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!weekInfoPreferencesLoaded) {
                loadWeekInformationScreen();
                weekInfoPreferencesLoaded = true;
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener agendaDaysSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!agendaDaysPreferencesLoaded) {
                loadDaysOfAgendaScreen();
                agendaDaysPreferencesLoaded = true;
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener advancedSettingsSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!advancedPreferencesLoaded) {
                loadAdvancedScreen();
                advancedPreferencesLoaded = true;
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener progressBarSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!progressBarPreferencesLoaded) {
                loadProgressOfAppointmentScreen();
                progressBarPreferencesLoaded = true;
            }
            return false;
        }
    };

    /**
     * Only the notification widget id is affected. These keys must exist in pref_calendar:
     * findPreference returns null for an unknown key, and removePreference would then be called on
     * or with null.
     */
    private void disableUnavailableFeaturesOfNotificationWidget(){
        Preference preference;
        if(appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION){
            preference = findPreference("month_calendar_settings");
            ((PreferenceCategory)findPreference("category_appearance")).removePreference(preference);

            PreferenceCategory category = (PreferenceCategory)findPreference("advanced_settings");
            preference = findPreference("disable_scrolling");
            category.removePreference(preference);


            preference = findPreference("widget_border_color");
            category.removePreference(preference);


        }
    }


    /**
     * Only for non-pro widgets. The banner is added after a 500 ms delay so that the preference
     * list view exists. The Handler binds to the calling thread's looper, so this must be called
     * from a thread that has one.
     */
    private void addAdMob(){

        if(!Utility.isProVersion(getActivity().getApplicationContext(),appWidgetId)) {

            // load ad in background
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Activity activity = getActivity();
                    // The fragment may be detached by the time the delayed task runs. With no
                    // activity, nothing is added.
                    if (activity != null) {


                        ListView listView = (ListView) activity.findViewById(android.R.id.list);
                        if (listView != null) {

                            // Climbs three levels from the list to reach the container that takes
                            // the banner. This depends on the list being nested at least that
                            // deep.
                            ViewGroup parent = (ViewGroup) listView.getParent().getParent().getParent();
                            MobileAds.initialize(CalendarPreferenceFragment.this.getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.banner_app_id));
                            AdView mAdView = new AdView(getActivity().getApplicationContext());

                            mAdView.setAdSize(AdSize.SMART_BANNER);

                            mAdView.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.banner_ad_unit_id));
                            parent.addView(mAdView);

                            new AdRequest.Builder().build();
                            PinkiePie.DianePie();
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * For non-pro widgets, passes each pro-only entry together with its parent group to
     * removePlaceholderPreferences. Groups are looked up by key, so a renamed key in the XML hands
     * null to that call.
     */
    private void disableProVersionSettings(){

        PreferenceGroup pref;
        Preference preference;

        // appearance
        pref = (PreferenceGroup) findPreference("category_appearance");

        // progressbar
        pref = (PreferenceGroup) findPreference("progress_category");
        preference = findPreference("progressbar_height");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("progressbar_use_calendar_color");
        removePlaceholderPreferences(pref, preference, false);

        // advanced settings
        pref = (PreferenceGroup) findPreference("advanced_settings");
        preference = findPreference("separator_color");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("color_of_icons");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("today_date_color");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("header_type");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("hide_preference_icon");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("hide_add_event_icon");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("show_completed_event");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("show_declined_event");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("allow_multiline_title");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("allow_multiline_details");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("show_all_day_event");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("hide_no_events_hint");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("hide_multi_day_event_count");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("split_multi_day_events");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("hide_remaining_time");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("hide_soon_upcoming_event_timecount");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("show_day_count");
        removePlaceholderPreferences(pref, preference, false);

        // week information and agenda days
        pref = (PreferenceGroup) findPreference("week_info_category");
        pref = (PreferenceGroup) findPreference("calendar_days");
        preference = findPreference("show_empty_agenda_days");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("date_info_for_day_mode_color_today");
        removePlaceholderPreferences(pref, preference);

        // restore
        pref = (PreferenceGroup) findPreference("backup_restore_category");
        preference = findPreference("preference_restore_key");
        removePlaceholderPreferences(pref, preference, false);

        // title row preferences
        pref = (PreferenceGroup) findPreference("first_row_general");
        preference = findPreference("first_row_use_calendar_color");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("first_row_font");
        removePlaceholderPreferences(pref, preference, false);

        pref = (PreferenceGroup) findPreference("first_row_now");
        preference = findPreference("first_row_use_calendar_color_now");
        removePlaceholderPreferences(pref, preference, false);

        preference = findPreference("first_row_font_now");
        removePlaceholderPreferences(pref, preference, false);

        pref = (PreferenceGroup) findPreference("first_row_today");
        preference = findPreference("first_row_use_calendar_color_today");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("first_row_font_today");
        removePlaceholderPreferences(pref, preference, false);

        pref = (PreferenceGroup) findPreference("first_row_tomorrow");
        preference = findPreference("first_row_use_calendar_color_tomorrow");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("first_row_font_tomorrow");
        removePlaceholderPreferences(pref, preference, false);

        pref = (PreferenceGroup) findPreference("first_row_completed");
        preference = findPreference("first_row_use_calendar_color_completed");
        removePlaceholderPreferences(pref, preference, false);
        preference = findPreference("first_row_font_completed");
        removePlaceholderPreferences(pref, preference, false);

        // badges
        pref = (PreferenceGroup) findPreference("badge_category");
        preference = findPreference("use_calendar_color_for_badge");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("badge_now_font_color");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("badge_now_background_color");
        removePlaceholderPreferences(pref, preference);

        pref = (PreferenceGroup) findPreference("badges_general_category");

        pref = (PreferenceGroup) findPreference("badge_today");
        preference = findPreference("badge_today_background_color");
        removePlaceholderPreferences(pref, preference);


        // month calendar
        pref = (PreferenceGroup) findPreference("month_calendar_general");
        preference = findPreference("month_calendar_classic_event_indicator_color");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("month_calendar_row_height");
        removePlaceholderPreferences(pref, preference,false);

        pref = (PreferenceGroup) findPreference("month_calendar_day");
        preference = findPreference("month_calendar_day_color");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("month_calendar_day_background_color");
        removePlaceholderPreferences(pref, preference);

        pref = (PreferenceGroup) findPreference("month_calendar_day_other");
        preference = findPreference("month_calendar_day_other_color");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("month_calendar_day_other_background_color");
        removePlaceholderPreferences(pref, preference);

        pref = (PreferenceGroup) findPreference("month_calendar_today_day");
        preference = findPreference("month_calendar_day_today_color");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("month_calendar_day_today_background_color");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("month_calendar_day_today_bold");
        removePlaceholderPreferences(pref, preference);
        preference = findPreference("month_calendar_day_today_underline");
        removePlaceholderPreferences(pref, preference);

        pref = (PreferenceGroup) findPreference("month_calendar_weekdays_caption");
        preference = findPreference("month_calendar_weekdays_caption_color");
        removePlaceholderPreferences(pref, preference);

        pref = (PreferenceGroup) findPreference("month_calendar_week_numbers");
        preference = findPreference("month_calendar_day_show_week_numbers");
        removePlaceholderPreferences(pref, preference,false);
        preference = findPreference("month_calendar_week_numbers_size");
        removePlaceholderPreferences(pref, preference,false);
        preference = findPreference("month_calendar_week_numbers_color");
        removePlaceholderPreferences(pref, preference,false);

        pref = (PreferenceGroup) findPreference("month_calendar_grid");
        preference = findPreference("month_calendar_grid_color");
        removePlaceholderPreferences(pref, preference,false);
        preference = findPreference("month_calendar_show_grid");
        removePlaceholderPreferences(pref, preference,false);
    }

    /**
     * Builds a BillingClient with this fragment as its PurchasesUpdatedListener. Only response
     * code 0 leads to a purchase query. Any other code, or a disconnect, ends with no message and
     * no retry.
     */
    private void getPurchaseStatus(){
        final BillingClient mBillingClient = new BillingClient.Builder(getActivity()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == 0) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases("inapp");
                    // Any non-empty in-app purchase list counts as bought, whatever the product. A
                    // null list counts as not bought.
                    if (result.getPurchasesList() != null && result.getPurchasesList().size() != 0) {
                        Toast.makeText(getActivity().getApplicationContext(), "Schon gekauft", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Noch nicht gekauft", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Any exception from getInstance is swallowed and mFirebaseAnalytics stays null, so users of
     * that field must allow for null.
     */
    private void initFBA(){
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * The order matters. The XML must be inflated before any findPreference call, and the
     * notification-widget removals must run before listeners are attached so the removed keys are
     * skipped.
     */
    private void initSettings() {
        addPreferencesFromResource(R.xml.pref_calendar);

        disableUnavailableFeaturesOfNotificationWidget();

        RatingManager.getInstance(getActivity()).rate();

        setHasOptionsMenu(true);



        // load only general settings
        loadGeneralSettings();



        // backup
        findPreference("preference_backup_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // Without write permission this only requests it, with request code 5, and
                // returns. No backup is made on this click, so the user must click again after
                // granting.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            5);
                } else {
                    // permission available

                    // perform the backup
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    BackupManagerImpl backupManager = new BackupManagerImpl();

                                    // The backup is made for this widget's appWidgetId only.
                                    boolean isSuccess = backupManager.backup(preference.getContext(), appWidgetId);

                                    if (isSuccess) {
                                        Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.backup_success), Toast.LENGTH_LONG).show();
                                        // Refreshes the restore list so the new backup shows up
                                        // without reopening the screen.
                                        setBackupListData((ListPreference)findPreference("preference_restore_key"));

                                    } else {
                                        Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                // Cancel and neutral do nothing. The AlertDialog closes itself on
                                // any button.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    break;
                            }
                        }
                    };
                    // The dialog uses the preference's context rather than the fragment's.
                    Context context = preference.getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.backup_description))
                            .setPositiveButton(context.getString(R.string.preference_backup), listener)
                            .setNegativeButton(context.getString(R.string.general_cancel), listener)
                            .setTitle(context.getString(R.string.backup_title))
                            .show();
                }

                return true; // return true if preference should be "selected"
            }
        });

        // restore
        if(findPreference("preference_restore_key") != null) {

            // Entries are filled before the listeners are attached, so the list is populated on
            // its first open.
            setBackupListData((ListPreference)findPreference("preference_restore_key"));
            // Here listener is the MyListener field. The dialog listener of the same name exists
            // only inside the backup click handler and is not in scope here.
            findPreference("preference_restore_key").setOnPreferenceChangeListener(listener);
            findPreference("preference_restore_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A ListPreference opens its own dialog when clicked, so the list may already
                    // be showing when this runs. Without read permission the dialog is cancelled
                    // so no backup can be picked; the user has to click again once permission is
                    // granted.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Permission is not granted
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                5);

                        ListPreference listPreference = (ListPreference) findPreference("preference_restore_key");
                        if(listPreference != null && listPreference.getDialog() != null){
                            listPreference.getDialog().cancel();
                        }
                    }

                    return true; // return true if preference should be "selected"
                }
            });
        }

        //load the preferences only upon request
        Preference pref = findPreference("title_of_appointment_screen");
        if(pref != null) {
            pref.setOnPreferenceClickListener(titleSection);
        }

        pref = findPreference("details_of_appointment_screen");
        if(pref != null) {
            pref.setOnPreferenceClickListener(detailsSection);
        }

        pref = findPreference("month_calendar_settings");
        if(pref != null) {
            pref.setOnPreferenceClickListener(monthCalendarSection);
        }

        pref = findPreference("badges_screen");
        if(pref != null) {
            pref.setOnPreferenceClickListener(badgesSection);
        }

        pref = findPreference("week_information_screen");
        if(pref != null) {
            pref.setOnPreferenceClickListener(weekInformationSection);
        }

        pref = findPreference("agenda_days_screen");
        if (pref != null) {
            pref.setOnPreferenceClickListener(agendaDaysSection);
        }

        pref = findPreference("advanced_settings_screen");
        if (pref != null) {
            pref.setOnPreferenceClickListener(advancedSettingsSection);
        }

        pref = findPreference("progress_screen");
        if (pref != null) {
            pref.setOnPreferenceClickListener(progressBarSection);
        }

        // Uses the context field rather than getActivity(), so that field must be assigned before
        // initSettings runs. This runs last, after every listener is attached and before any
        // subscreen has been loaded.
        if(!Utility.isProVersion(context,appWidgetId)){
            disableProVersionSettings();
        }



    }
}
