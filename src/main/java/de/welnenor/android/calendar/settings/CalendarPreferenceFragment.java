/*
 * Builds and drives the settings screen for one widget. It inflates R.xml.pref_calendar, fills the
 * top-level entries from SettingsManager for appWidgetId, and leaves each subscreen empty until
 * its entry is first clicked. Edits reach MyListener.onPreferenceChange, which turns each new
 * value into a setting object, saves it for the widget, and updates summaries and dependent
 * entries. For non-pro widgets, chosen entries are swapped for placeholders that open
 * PromotionActivity, and banner and interstitial ads are prepared. onPause pushes pending changes
 * to the widget by dropping its cached settings and running widget updates on background threads.
 */
package de.welnenor.android.calendar.Settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.PinkiePie;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.calendar.Ads.AdManager;
import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.Calendar;
import de.welnenor.android.calendar.CalendarAccessor;
import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Layout.BuilderDefault;
import de.welnenor.android.calendar.Layout.Layout;
import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.calendar.PromotionActivity;
import de.welnenor.android.calendar.Purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.Purchase.PurchaseCallback;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Rate.RatingManager;
import de.welnenor.android.calendar.SettingsActivity;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Themes.ThemesExplorerActivity;
import de.welnenor.android.calendar.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Settings screen for a single widget, identified by appWidgetId. Most subscreens are filled in
 * lazily on first click, and pro-only entries are removed for non-pro widgets. It also receives
 * billing purchase updates through PurchasesUpdatedListener. PreferenceFragment and
 * MultiSelectListPreference need API level 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener{

    /**
     * Request and result codes. The calls in this class pass literals instead. PromotionActivity
     * is started with 1 (REQUEST_PURCHASE) and ThemesExplorerActivity with 2 (REQUEST_THEME).
     * onActivityResult treats result 3 from the promotion screen, the value of
     * REQUEST_PURCHASE_RESPONSE_SHOW_AD, as a reward request. REQUEST_PERMISSION_READ_FILESYSTEM
     * also holds 3, while the storage permission requests in initSettings use 5.
     */
    static final int REQUEST_PERMISSION_READ_FILESYSTEM = 3;
    static final int REQUEST_PURCHASE = 1;
    public static final int REQUEST_PURCHASE_RESPONSE_SHOW_AD = 3;
    static final int REQUEST_THEME = 2;

    /**
     * Obtained in onCreate through AdManager.getInstance. onPause, onResume, onDestroy and the
     * reward branch of onActivityResult call it without a null check, so it must be assigned
     * before any of them run.
     */
    AdManager adManager;
    /**
     * Identifies the widget being configured. Every setting here is read, saved and restored for
     * this id.
     */
    int appWidgetId;
    /**
     * Must be set before any load or check method runs, because every SettingsManager call here
     * reads through it. The listener uses it for the "use default color" lookups, while its other
     * lookups go through the activity's application context.
     */
    Context context;
    /**
     * Holds an ad only for non-pro widgets whose test phase is over (see initInterstitial), and
     * null otherwise. onPreferenceChange checks it for null before asking whether it is loaded.
     */
    private InterstitialAd interstitialAd;
    /**
     * Stays null when FirebaseAnalytics.getInstance threw in initFBA; logAction then sends
     * nothing.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate with the shared listener, before initSettings, because every load method
     * writes its values through it.
     */
    SettingsHelper settingsHelper;
    Layout layout = new SimpleLayout("simple");
    /**
     * Keys of the original preferences that removePlaceholderPreferences replaced.
     * onPreferenceChange looks a changed key up here to decide whether it is pro-only and needs a
     * temporary unlock before it may be saved.
     */
    Set<String> disabledFeatures = new HashSet<>();
    /**
     * Raised by each change that gets past the pro check in onPreferenceChange, and on every
     * resume of the notification widget. onPause lowers it and, only if it was raised, refreshes
     * the widget.
     */
    boolean settingsChanged = false;
    /**
     * One instance serves the whole fragment. It is handed to SettingsHelper in onCreate and set
     * directly on the restore list, and the load methods call its update methods so dependent
     * entries match the stored values.
     */
    MyListener listener = new MyListener();
    /**
     * Set once the matching subscreen has been loaded. They keep each load*Screen call to at most
     * once per fragment instance. All of them are reset together at the end of
     * loadGeneralSettings.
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
     * Click handler for the title subscreen entry. Returning false leaves the click unhandled, so
     * the platform still opens the subscreen, and by then its entries have been filled in.
     */
    Preference.OnPreferenceClickListener titleSection = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(!titlePreferencesLoaded) {
                loadTitleOfAppointmentScreen();
                // The flag is set only after the load returns, so a load that throws is tried
                // again on the next click.
                titlePreferencesLoaded = true;
            }
            return false;
        }
    };

    /**
     * Same load-once pattern for the appointment details subscreen; the default click handling
     * opens it afterwards.
     */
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

    /**
     * Month calendar subscreen. For the notification widget this entry is removed before
     * initSettings looks it up, so this handler is never attached there.
     */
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

    /**
     * Badges subscreen; its load also decides which badge colour entries are enabled.
     */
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

    /**
     * Week information subscreen; its load ends with listener.updateWeekSettings, so the size,
     * colour and bold entries follow the show flag.
     */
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

    /**
     * Agenda days subscreen, filled from the DateInformationForDayMode element and simple
     * settings.
     */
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

    /**
     * Advanced subscreen, which holds most of the switches that disableProVersionSettings swaps
     * for placeholders.
     */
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

    /**
     * Progress bar subscreen; its load ends with updateDependentProgressSettings so the dependent
     * entries match the enable switch.
     */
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
     * Removes entries the notification widget does not support: the month calendar subscreen from
     * the appearance category, and the scrolling switch and border colour from the
     * advanced_settings group. It runs right after the XML is inflated, before initSettings looks
     * these keys up, so no click handler is attached to the removed month calendar entry.
     */
    private void disableUnavailableFeaturesOfNotificationWidget(){
        Preference preference;
        if(appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION){
            // PreferenceGroup.removePreference only removes direct children, so each entry is
            // removed from the group that actually holds it.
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
     * Adds a banner below the settings list for non-pro widgets. The work is posted 500 ms later
     * on a Handler bound to the calling thread, so the list view exists by then. The fragment may
     * have been detached in the meantime, hence the activity null check.
     */
    private void addAdMob(){

        if(!Utility.isProVersion(getActivity().getApplicationContext(),appWidgetId)) {

            // load ad in background
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Activity activity = getActivity();
                    if (activity != null) {


                        // android.R.id.list is the ListView a PreferenceFragment shows; without it
                        // no banner is added.
                        ListView listView = (ListView) activity.findViewById(android.R.id.list);
                        if (listView != null) {

                            // The banner is added to the view group three parents above the list,
                            // not to the ListView itself.
                            ViewGroup parent = (ViewGroup) listView.getParent().getParent().getParent();
                            // MobileAds is initialised with the app id from resources before the
                            // AdView is created.
                            MobileAds.initialize(CalendarPreferenceFragment.this.getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.banner_app_id));
                            AdView mAdView = new AdView(getActivity().getApplicationContext());

                            // SMART_BANNER lets the ad size follow the screen width.
                            mAdView.setAdSize(AdSize.SMART_BANNER);

                            mAdView.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.banner_ad_unit_id));
                            parent.addView(mAdView);

                            // An AdRequest is built and PinkiePie.DianePie is called after the
                            // view has been attached.
                            new AdRequest.Builder().build();
                            PinkiePie.DianePie();
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Swaps pro-only entries for placeholders by passing each one, together with the group that
     * holds it, to removePlaceholderPreferences. findPreference searches the whole hierarchy,
     * including subscreens not yet loaded, so this works before any section is opened. Each call
     * here uses the two-argument form or passes false, so every placeholder key gets the
     * _noactivate suffix. A key missing from the XML gives null, and the helper skips it.
     */
    private void disableProVersionSettings(){

        PreferenceGroup pref;
        Preference preference;

        // appearance
        pref = (PreferenceGroup) findPreference("category_appearance");

        // progressbar
        pref = (PreferenceGroup) findPreference("progress_category");
        // The group passed must be the entry's direct parent, because the placeholder is added to
        // it and the original is removed from it.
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
        // pref is reassigned at once, so the placeholders for the two agenda-day entries below are
        // added to calendar_days.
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
        // Each title state (general, now, today, tomorrow, completed) has its own group, and its
        // calendar-colour switch and font list are swapped in that group.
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
        // The two-argument calls from here on behave exactly like the false calls above.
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
     * Connects a new BillingClient and, once setup reports response code 0, queries in-app
     * purchases and shows one of two short toasts, depending on whether the list holds at least
     * one purchase. A disconnect or another response code shows nothing. Options item 1 leads
     * here.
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
                    // Nothing is stored from this query; it only drives the toast.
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
     * Analytics failures are swallowed, leaving mFirebaseAnalytics null so logAction does nothing.
     */
    private void initFBA(){
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Builds the whole screen and is called from onCreate and again after a successful restore,
     * once the old preferences were removed. Order matters: the notification-only removals come
     * first, loadGeneralSettings fills the top level and resets the lazy-load flags, click
     * handlers are attached to the subscreen entries that remain, and for non-pro widgets the
     * pro-only swap runs last.
     */
    private void initSettings() {
        addPreferencesFromResource(R.xml.pref_calendar);

        disableUnavailableFeaturesOfNotificationWidget();

        // RatingManager.rate runs each time the screen is built, so also after a restore.
        RatingManager.getInstance(getActivity()).rate();

        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);



        // load only general settings
        loadGeneralSettings();



        // backup
        findPreference("preference_backup_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // Without write access to external storage the backup is not attempted; the click
                // only requests the permission with code 5, and the backup runs on a later click
                // once access has been granted.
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

                                    // backup reports success as a flag. On success the restore
                                    // list is rebuilt at once, so the new file can be picked
                                    // without leaving the screen.
                                    boolean isSuccess = backupManager.backup(preference.getContext(), appWidgetId);

                                    if (isSuccess) {
                                        Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.backup_success), Toast.LENGTH_LONG).show();
                                        setBackupListData((ListPreference)findPreference("preference_restore_key"));

                                    } else {
                                        Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    break;
                            }
                        }
                    };
                    // The dialog is built on the preference's context and uses the same listener
                    // for both buttons.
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

            setBackupListData((ListPreference)findPreference("preference_restore_key"));
            // Restore goes through the shared listener, whose onPreferenceChange branch for this
            // key runs the restore itself.
            findPreference("preference_restore_key").setOnPreferenceChangeListener(listener);
            findPreference("preference_restore_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reading backups needs read access to external storage. Without it the
                    // permission is requested with code 5 and the list dialog opened by this click
                    // is cancelled, so no file can be chosen before access exists.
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
        // Each subscreen entry may be absent, having been removed for the notification widget or
        // missing from the XML, so a handler is only attached when its key is found.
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

        // Uses the context field set in onCreate; it runs after the handlers are attached.
        if(!Utility.isProVersion(context,appWidgetId)){
            disableProVersionSettings();
        }



    }

    /**
     * True only when a first-open time is stored and more than Constants.TEST_PHASE_IN_DAYS days
     * have passed since it. The default "0" means no time was stored and counts as not expired.
     * For example, with a 14-day phase and stored time T, the result turns true once now exceeds T
     * + 1,209,600,000 ms. Long.valueOf throws if the stored value is not a number.
     */
    private boolean isTestPhaseExpired(){
        Long firstOpenDate = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));
        if (firstOpenDate != 0 && Long.valueOf(TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS) + firstOpenDate) < new Date().getTime())
            return true;

        return false;
    }

    /**
     * Turns a set of calendar id strings into a summary. Ids are matched against the calendars
     * CalendarAccessor reports, matches are sorted by lower-cased name, and names are joined with
     * ", ". Ids that match no calendar are dropped, so an empty set gives the empty string. For
     * example ids {"3","5"} naming calendars "work" and "Home" give "Home, work". Each id is
     * parsed with Long.valueOf, so a non-numeric entry throws NumberFormatException.
     */
    private String listToString(Set<String> list) {
		List<Calendar> allCalendars = new CalendarAccessor(getActivity().getApplicationContext()).getAvailableCalendars(getActivity().getApplicationContext());

		List<Calendar> selectedCalendars = new ArrayList<>();
		String newList = "";
		for (CharSequence calendarIdString : list) {
			for (Calendar calendar : allCalendars) {
				// A calendar is added once for each id in the set that matches it.
				if (calendar.getCalendarId() == Long.valueOf(calendarIdString.toString())) {
					selectedCalendars.add(calendar);
				}
			}
		}
		// Names are compared lower-cased, so the order ignores case.
		Collections.sort(selectedCalendars, new Comparator<Calendar>() {
			@Override
			public int compare(Calendar one, Calendar other) {
				return one.getCalendarName().toLowerCase().compareTo(other.getCalendarName().toLowerCase());
			}
		});
		for (Calendar cal : selectedCalendars)
			newList += (newList.isEmpty() ? "" : ", ") + cal.getCalendarName();

		return newList;
	}

    /**
     * Fills the advanced subscreen from stored values. The header type goes to
     * listener.setupHeaderSize first, so header_size is already disabled for type "none" when its
     * own value is set.
     */
    private void loadAdvancedScreen() {
		String headersize = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderType, "normal");
		listener.setupHeaderSize(headersize);
		settingsHelper.listWithValueAsSummary("header_type", headersize);

		String headerSize = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderSize, "1.0");
		settingsHelper.list("header_size", headerSize);

        // The today-date colour comes from the TodayDateIcon layout element rather than from a
        // simple setting.
        settingsHelper.colorPicker("today_date_color", SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayout.UIElements.TodayDateIcon).fontColor());

        // round_corners is read without a default value, unlike the switches below, which all pass
        // one.
        settingsHelper.checkbox("round_corners", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RoundCorners)));
		settingsHelper.checkbox("hide_preference_icon", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HidePreferenceIcon, "false")));
        // The checkbox is shown inverted: it is checked when HideAddEventIcon is false, and
        // onPreferenceChange stores the negation back, so a checked box stores
        // HideAddEventIcon=false.
        settingsHelper.checkbox("hide_add_event_icon", !Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideAddEventIcon, "false")));

        settingsHelper.checkbox("show_completed_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCompletedEvents, "false")));
        settingsHelper.checkbox("show_declined_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDeclinedEvents, "true")));
        settingsHelper.checkbox("show_all_day_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEvents, "true")));
        settingsHelper.checkbox("allow_multiline_title", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineTitle, "false")));
        settingsHelper.checkbox("allow_multiline_details", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineDetails, "false")));
        // Stored values "true" and "false" are mapped to the list values "line" and "off". Any
        // other value, including the default "off", goes to the list unchanged.
        String showCalendarColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCalendarColor, "off");
        if (showCalendarColor.equals("true"))
            showCalendarColor = "line";
        else if (showCalendarColor.equals("false"))
            showCalendarColor = "off";
        settingsHelper.list("show_calendar_color", showCalendarColor);

        settingsHelper.checkbox("hide_no_events_hint", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNoEventsHint, Boolean.FALSE.toString())));
        settingsHelper.checkbox("hide_multi_day_event_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideMultiDayEventCounter, Boolean.FALSE.toString())));
		settingsHelper.checkbox("split_multi_day_events", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SplitMultiDayEvents, Boolean.TRUE.toString())));
		// Stored colours are decimal int strings, since onPreferenceChange saves the picker's
		// Integer through toString, so Integer.valueOf turns them back into ARGB ints. Color.BLACK
		// and the Constants defaults serve when nothing is stored.
		settingsHelper.colorPicker("separator_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.BLACK))));
		settingsHelper.colorPicker("widget_border_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR))));
        settingsHelper.colorPicker("color_of_icons", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));

        // Remaining-time and day-count switches all default to false.
        settingsHelper.checkbox("hide_remaining_time", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideRemainingTimeCountOnCurrentEvents, "false")));
        settingsHelper.checkbox("hide_soon_upcoming_event_timecount", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideTimeCountForSoonHappeningEvents, "false")));
        settingsHelper.checkbox("show_day_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDayCount, "false")));
    }

	/**
	 * Fills the badges subscreen and sets enablement from the stored flags. The now-badge colours
	 * are enabled only when badges are used and the calendar colour is not, and the
	 * calendar-colour switch only when badges are used. For example UseBadges true with
	 * UseBadgesColorFromCalendar true disables both now colours but leaves the switch enabled.
	 * onPreferenceChange applies the same rules when use_badges changes.
	 */
	private void loadBadgesScreen() {

		Boolean defaultSettingUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadgesColorFromCalendar, "false"));
		Boolean useBadges = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadges, "true"));

		settingsHelper.checkbox("use_calendar_color_for_badge", defaultSettingUseCalendarColor);
		settingsHelper.setEnabled("badge_now_font_color", useBadges && !defaultSettingUseCalendarColor);
		settingsHelper.setEnabled("badge_now_background_color", useBadges && !defaultSettingUseCalendarColor);
		settingsHelper.setEnabled("use_calendar_color_for_badge", useBadges);

        // The today and now badges are layout elements, each holding a font and a background
        // colour.
        SettingsManager.LayoutElementSettings today = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeToday);
		settingsHelper.colorPicker("badge_today_font_color", today.fontColor());
		settingsHelper.colorPicker("badge_today_background_color", today.backgroundColor());

        SettingsManager.LayoutElementSettings now = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeNow);
		settingsHelper.colorPicker("badge_now_font_color", now.fontColor());
		settingsHelper.colorPicker("badge_now_background_color", now.backgroundColor());

		settingsHelper.checkbox("round_badges", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RoundBadges, "true")));
		settingsHelper.checkbox("use_badges", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadges, "true")));
	}

	private void loadDaysOfAgendaScreen() {
        SettingsManager.LayoutElementSettings layoutElementSettingsForDateInformationForDayMode = SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutElements.DateInformationForDayMode);
		settingsHelper.colorPicker("date_info_for_day_mode_color", layoutElementSettingsForDateInformationForDayMode.fontColor());

		// An empty AgendaDayTodayDateColor means no separate today colour was saved, so the picker
		// shows the normal day-mode font colour instead; otherwise the stored decimal string is
		// parsed as the colour.
		String todayDateColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
		if (todayDateColor.isEmpty())
			settingsHelper.colorPicker("date_info_for_day_mode_color_today", layoutElementSettingsForDateInformationForDayMode.fontColor());
		else
			settingsHelper.colorPicker("date_info_for_day_mode_color_today", Integer.valueOf(todayDateColor));

		settingsHelper.checkbox("date_info_for_day_mode_bold", layoutElementSettingsForDateInformationForDayMode.bold());
		settingsHelper.number("date_info_for_day_mode_size", String.valueOf(layoutElementSettingsForDateInformationForDayMode.fontSizeUnscaled()), String.valueOf(layoutElementSettingsForDateInformationForDayMode.fontSizeUnscaled()));
		// Width scaling falls back to Constants.CALENDARDAY_WIDTH_SCALING when nothing is stored.
		settingsHelper.list("calendar_days_info_width_scaling", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));
		settingsHelper.checkbox("show_today_tomorrow_instead_of_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowTodayTomorrowInsteadOfDate, "true")));
        settingsHelper.checkbox("show_empty_agenda_days", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAgendaDaysWithoutEvents, "false")));
        settingsHelper.checkbox("increase_space_between_different_days", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true")));
        settingsHelper.checkbox("date_info_date_on_first_event_only", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayStartDateOnFirstEventOnly, "true")));
    }

	/**
	 * Fills the appointment details subscreen. Each per-state entry (now, today, tomorrow,
	 * completed) is first handed to settingsHelper without a value, then
	 * generalDetailSettingsChanged pushes the stored values, and the number entries are set again
	 * from freshly loaded settings. The last block reads each use-default flag, defaulting to
	 * true, shows it, and lets settingsHelper update the entries that depend on it.
	 */
	private void loadDetailsOfAppointmentScreen() {
        settingsHelper.preference("second_row_font_size");
        settingsHelper.preference("second_row_font_size_now");
        settingsHelper.preference("second_row_font_size_today");
        settingsHelper.preference("second_row_font_size_tomorrow");
        settingsHelper.preference("second_row_font_size_completed");
        settingsHelper.colorPicker("second_row_color_now", null);
        settingsHelper.colorPicker("second_row_color_today", null);
        settingsHelper.colorPicker("second_row_color_tomorrow", null);
        settingsHelper.colorPicker("second_row_color_completed", null);
        settingsHelper.checkbox("second_row_strikethrough_completed", null );

        SettingsManager.LayoutElementSettings details = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails);
        settingsHelper.colorPicker("second_row_color", details.fontColor());

        listener.generalDetailSettingsChanged();

        // Loaded again for the same identifier as details; this object is what the per-state
        // settings below are merged with.
        SettingsManager.LayoutElementSettings defaultSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails);
        settingsHelper.number("second_row_font_size", String.valueOf(defaultSettings.fontSizeUnscaled()), String.valueOf(defaultSettings.fontSizeUnscaled()));

        SettingsManager.LayoutElementSettings nowSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
        // merge folds the general details into the now settings before their font size is read, so
        // the entry shows the combined result. The same happens for today, tomorrow and completed.
        nowSettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_now", String.valueOf(nowSettings.fontSizeUnscaled()), String.valueOf(nowSettings.fontSizeUnscaled()));

        SettingsManager.LayoutElementSettings todaySettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
        todaySettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_today", String.valueOf(todaySettings.fontSizeUnscaled()), String.valueOf(todaySettings.fontSizeUnscaled()));

        SettingsManager.LayoutElementSettings tomorrowSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
        tomorrowSettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_tomorrow", String.valueOf(tomorrowSettings.fontSizeUnscaled()), String.valueOf(tomorrowSettings.fontSizeUnscaled()));

        SettingsManager.LayoutElementSettings completedSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        completedSettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_completed", String.valueOf(completedSettings.fontSizeUnscaled()), String.valueOf(completedSettings.fontSizeUnscaled()));

        // Each use-default flag is read, shown on its switch and passed to settingsHelper, in the
        // same order for all four states.
        boolean useDefaultForNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForNow, "true"));
        settingsHelper.checkbox("second_row_use_default_now", useDefaultForNow);
        settingsHelper.updateStateOfDependentSettingsForDetailsNow(useDefaultForNow);
        boolean useDefaultForToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForToday, "true"));
        settingsHelper.checkbox("second_row_use_default_today", useDefaultForToday);
        settingsHelper.updateStateOfDependentSettingsForDetailsToday(useDefaultForToday);
        boolean useDefaultForTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForTomorrow, "true"));
        settingsHelper.checkbox("second_row_use_default_tomorrow", useDefaultForTomorrow);
        settingsHelper.updateStateOfDependentSettingsForDetailsTomorrow(useDefaultForTomorrow);
        boolean useDefaultForCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForCompleted, "true"));
        settingsHelper.checkbox("second_row_use_default_completed", useDefaultForCompleted);
        settingsHelper.updateStateOfDependentSettingsForDetailsCompleted(useDefaultForCompleted);
    }

    /**
     * Fills the top-level entries; it also runs again when the theme explorer returns result 1. It
     * ends by clearing all lazy-load flags, so every subscreen is loaded again on its next click
     * with values that may have changed meanwhile.
     */
    private void loadGeneralSettings() {
        Boolean showProgress = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarEnable, "false"));


        // The progress subscreen entry shows on or off as its summary, mirroring
        // ProgressBarEnable; updateDependentProgressSettings keeps it current after later changes.
        Preference screen = findPreference("progress_screen");
        if (screen != null) {
            screen.setSummary(showProgress ? context.getString(R.string.general_on) : context.getString(R.string.general_off));
        }

        boolean value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.DisableScrolling, "false"));
        settingsHelper.checkbox("disable_scrolling", value);

        String scale = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.Scaling, "1.0");
        settingsHelper.list("scale", scale);

        // Source calendars use a custom multi-select preference:
        MultiCalendarSelectPreference sourceCalendarPreference = ((MultiCalendarSelectPreference) findPreference("source_calendars"));
        if (sourceCalendarPreference != null) {
            settingsHelper.preference("source_calendars");
            setListPreferenceData(sourceCalendarPreference);
            sourceCalendarPreference.setSummary(listToString(sourceCalendarPreference.getValues()));
        }

        // Up to 90 events by default; edits are capped at Integer.MAX_VALUE by parseInteger.
        String max = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MaxNumberOfEvents, "90");
        settingsHelper.number("maximum_number_of_events", max, max);

        // Opens the theme explorer with request code 2 and the widget id; onActivityResult reloads
        // this screen when it finishes with result 1. The local name hides the layout field.
        Preference layout = findPreference("widget_layout");
        if (layout != null) {
            layout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    Intent intent = new Intent(getActivity(), ThemesExplorerActivity.class);
                    intent.putExtra("appWidgetId", appWidgetId);
                    startActivityForResult(intent, 2);
                    return false;
                }
            });
        }

        // Persistent notifications default to on.
        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.PersistentNotification, Boolean.TRUE.toString()));
        settingsHelper.checkbox("persistent_notifications", value);

        // A value of "-1" shows the bare entry label, and any other value appends the
        // notifications suffix, the same rule onPreferenceChange applies after an edit.
        ListPreference notificationPreference = (ListPreference) settingsHelper.list("notifications",
                SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowNotifications, "-1"));
        if (notificationPreference != null) {
            if (!notificationPreference.getValue().equals("-1")) {
                notificationPreference.setSummary(notificationPreference.getEntry() + " " + notificationPreference.getContext().getString(R.string.preference_notifications_suffix));
            } else {
                notificationPreference.setSummary(notificationPreference.getEntry());
            }

        }
        // The notifications subscreen entry copies the list's summary.
        screen = findPreference("notifications_screen");
        if (screen != null) {
            screen.setSummary(notificationPreference.getSummary());
        }

        // The relevant time frame defaults to 30 days. The summary uses dedicated strings for 1
        // and 2 days and the general formatted string otherwise; for example "30" fills the
        // placeholder with 30.
        String rtf = String.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RelevantTimeFrameInDays, "30"));
        EditTextPreference text = settingsHelper.number("relevant_timeframe_in_days", rtf);
        // The summary is based on the text the entry holds after settingsHelper.number, not on the
        // raw stored string.
        rtf = text.getText();
        if (text != null) {
            if (rtf.equals("1")) {
                text.setSummary(context.getString(R.string.preference_relevant_timeframe_in_days_summary_24));
            } else if (rtf.equals("2")) {
                text.setSummary(context.getString(R.string.preference_relevant_timeframe_in_days_summary_48));
            } else {
                text.setSummary(String.format(context.getString(R.string.preference_relevant_timeframe_in_days_summary), rtf));
            }

        }

        // Weeks presentation defaults to CalendarSettingsGeneral.PresentationMode.DAYS.
        String preferenceKey = "show_weeks";
        String defaultPresentationModeForWeeks = CalendarSettingsGeneral.PresentationMode.DAYS.toString();
        String presentationModeForWeeks = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, defaultPresentationModeForWeeks);
        settingsHelper.list(preferenceKey, presentationModeForWeeks);

        // The first day of the week defaults to list value "2".
        String firstDayOfWeek = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.FirstDayOfWeek, "2");
        settingsHelper.list("first_day_of_week", firstDayOfWeek);

        //Color Settings:
        Integer backgroundColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BasePanel).backgroundColor();
        settingsHelper.colorPicker("base_panel_background_color", backgroundColor);

        String color = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundColor, "0");
        settingsHelper.colorPicker("listitem_background_color", Integer.valueOf(color));

        color = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundColorToday, "0");
        settingsHelper.colorPicker("listitem_today_background_color", Integer.valueOf(color));

        // Padding entries show the stored number as their summary, as onPreferenceChange does
        // after edits.
        String paddingValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemPadding, "0");
        EditTextPreference padding = settingsHelper.number("listitem_padding", paddingValue);
        if (padding != null) {
            padding.setSummary(paddingValue);
        }
        paddingValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemPaddingToday, "0");
        padding = settingsHelper.number("listitem_today_padding", paddingValue);
        if (padding != null) {
            padding.setSummary(paddingValue);
        }

        titlePreferencesLoaded = false;
        detailsPreferencesLoaded = false;
        monthCalendarPreferencesLoaded = false;
        badgesPreferencesLoaded = false;
        weekInfoPreferencesLoaded = false;
        agendaDaysPreferencesLoaded = false;
        advancedPreferencesLoaded = false;
        progressBarPreferencesLoaded = false;

    }


    /**
     * Fills the month calendar subscreen. The type list is set first and passed to
     * setupMonthTypeSettings and monthCalendarTypeChanged. Then updateMonthCalendarSettings
     * enables or disables the whole block from the show flag, and the colour and size entries are
     * filled afterwards.
     */
    private void loadMonthCalendarScreen() {

        boolean show = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_show", show);

        // The type defaults to the Modern value; the summary shows the label of the chosen entry.
        ListPreference preference = (ListPreference) settingsHelper.list("month_calendar_type",
                SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString()));
        if (preference != null) {
            preference.setSummary(preference.getEntry());
            listener.setupMonthTypeSettings(preference.getValue());
            listener.monthCalendarTypeChanged(preference.getValue());
        }

        listener.updateMonthCalendarSettings(show,
                preference.getValue().equals(MonthCalendarType.Modern.toString()));


        // Colours here are decimal strings; the current-week background defaults to 0.
        Integer value = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarCurrentWeekColor, String.valueOf(0)));
        settingsHelper.colorPicker("month_calendar_current_week_background_color", value);
        Boolean newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_day_show_week_numbers", newvalue);

        newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString()));
        settingsHelper.checkbox("month_calendar_show_grid", newvalue);

        newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_round_shape_for_selected_day_background", newvalue);

        newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridRoundBorders, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_round_borders", newvalue);

        value = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR)));
        settingsHelper.colorPicker("month_calendar_grid_color", value);

        value = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR)));
        settingsHelper.colorPicker("month_calendar_classic_event_indicator_color", value);

        // Each month calendar element (day, today, weekend, other month, weekday captions, week
        // numbers) is a layout element whose unscaled font size and colours feed its number and
        // colour entries.
        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY);

        String newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_day_size", newsize, newsize);


        settingsHelper.colorPicker("month_calendar_day_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_background_color", layout.backgroundColor());

        // Row height is a simple setting, defaulting to
        // Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT.
        String newrowheight = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT);
        settingsHelper.number("month_calendar_row_height", newrowheight, newrowheight);

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);

        newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_day_today_size", newsize, newsize);

        settingsHelper.colorPicker("month_calendar_day_today_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_today_background_color", layout.backgroundColor());

        settingsHelper.checkbox("month_calendar_day_today_bold", layout.bold());
        settingsHelper.checkbox("month_calendar_day_today_underline", layout.underlined());


        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
        // When backgroundColor(false) is null, Constants.DEFAULT_WEEKEND_BACKGROUND is set on the
        // loaded object before the picker reads it.
        if (layout.backgroundColor(false) == null) {
            layout.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
        }

        settingsHelper.colorPicker("month_calendar_day_weekend_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_weekend_background_color", layout.backgroundColor());

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        settingsHelper.colorPicker("month_calendar_day_other_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_other_background_color", layout.backgroundColor());

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_weekdays_caption_size", newsize, newsize);
        settingsHelper.colorPicker("month_calendar_weekdays_caption_color", layout.fontColor());

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_week_numbers_size", newsize, newsize);
        settingsHelper.colorPicker("month_calendar_week_numbers_color", layout.fontColor());

        //Handle day of the Week settings:
        MultiSelectListPreference mlp = (MultiSelectListPreference) findPreference("month_calendar_days_of_weekend");
        if (mlp != null) {
            String oldValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarDaysOfWeekend, Constants.DEFAULT_WEEKEND_DAYS_KEYS);
            HashSet<String> lset = new HashSet<String>(Arrays.asList(oldValue.split(",")));
            mlp.setValues(lset);
            settingsHelper.preference("month_calendar_days_of_weekend");
            mlp.setValues(lset);
            mlp.setSummary(weekdayKeyToStringLabels(mlp.getValues()));

        }

    }


    /**
     * Fills the progress bar subscreen. The element's unscaled font size serves as the bar height,
     * and its font and background colours as the bar's colours. The closing
     * updateDependentProgressSettings call disables the dependent entries while the bar is off.
     */
    private void loadProgressOfAppointmentScreen() {
        Boolean show = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarEnable, "false"));

        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.ProgressBar);

        String newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("progressbar_height", newsize, newsize);

        settingsHelper.colorPicker("preference_progress_color", layout.fontColor());
        settingsHelper.colorPicker("preference_progress_backgroundcolor", layout.backgroundColor());

        settingsHelper.checkbox("progressbar_enable", show);

        String summary = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarUseCalendarColor, "false");
        settingsHelper.checkbox("progressbar_use_calendar_color", Boolean.valueOf(summary));


        listener.updateDependentProgressSettings(show);


    }

    /**
     * Fills the title subscreen. All per-state entries are handed to settingsHelper.preference
     * first. Then each use-default flag, defaulting to true, is shown and passed to the matching
     * listener.updateTitleUseDefault method. Last, generalTitleSettingsChanged pushes the general
     * and per-state values; since it runs after the use-default methods, its calls to the
     * font-colour updates are the ones that remain.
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


        Boolean value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForNow, "true"));
        settingsHelper.checkbox("first_row_use_default_now", value);
        listener.updateTitleUseDefaultNow(context, value);

        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForToday, "true"));
        settingsHelper.checkbox("first_row_use_default_today", value);
        listener.updateTitleUseDefaultToday(context, value);

        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true"));
        settingsHelper.checkbox("first_row_use_default_tomorrow", value);
        listener.updateTitleUseDefaultTomorrow(context, value);

        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForCompleted, "true"));
        settingsHelper.checkbox("first_row_use_default_completed", value);
        listener.updateTitleUseDefaultCompleted(context, value);


        //General Settings for Title:
        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.Title);
        settingsHelper.colorPicker("first_row_color", layout.fontColor());
        settingsHelper.checkbox("first_row_bold", layout.bold());

        boolean newbool = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString()));
        settingsHelper.checkbox("first_row_use_calendar_color", newbool);

        listener.generalTitleSettingsChanged();
    }

    /**
     * Fills the week information subscreen. The show flag defaults to true, and the size, colour
     * and bold entries are enabled only while it is set.
     */
    private void loadWeekInformationScreen() {

        boolean newbool = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeksEvents, "true"));
        settingsHelper.checkbox("show_week_events", newbool);

        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.WeekInformation);

        settingsHelper.colorPicker("week_information_color", layout.fontColor());
        settingsHelper.checkbox("week_information_bold", layout.bold());

        String newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("week_information_size", newsize, newsize);
        listener.updateWeekSettings(newbool);
    }

    /**
     * Sends one SELECT_CONTENT analytics event with the preference key as item id, its title as
     * item name, and the outcome string both as value and as content type. Any exception is
     * ignored, so analytics problems do not interrupt a settings change.
     */
    private void logAction(String action, String target, String summary) {
        try {
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, target);
                bundle.putString(FirebaseAnalytics.Param.VALUE, summary);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, summary);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {// analytics errors are ignored
        }
    }

    /**
     * Shorthand that passes false, giving the placeholder the _noactivate key suffix.
     */
    private void removePlaceholderPreferences(PreferenceGroup preferenceCategory, Preference placeholder) {
        removePlaceholderPreferences( preferenceCategory,  placeholder, false);
    }

    /**
     * Replaces pref inside parent with a plain Preference that keeps its title and order, so it
     * appears in the same place, and records the original key in disabledFeatures. Nothing happens
     * when either argument is null. The placeholder's summary is the pro-only text, followed on a
     * new line by the original summary unless that was null or exactly "%s". Clicking it opens the
     * promotion screen with the placeholder key, its title and the group title.
     */
    @SuppressWarnings("deprecation")
    private void removePlaceholderPreferences(PreferenceGroup parent, Preference pref,
                                              boolean proVersionOnly) {
        if (parent != null && pref != null) {
            // Recorded before the swap, so onPreferenceChange later knows the key is pro-only.
            disabledFeatures.add(pref.getKey());
            Date now = new Date();
            if (1==0) {
                String oldSum = String.valueOf(pref.getSummary());
                oldSum = oldSum.replaceAll("%", "%%");

                if (oldSum == null || oldSum.length() == 0 || oldSum.equals("null")) {
                    String sum = pref.getContext().getString(R.string.general_expires_at) +
                            ": " + Utility.getDateFormat(pref.getContext()).format(now) +
                            " " + Utility.getTimeFormat(pref.getContext()).format(now);
                    pref.setSummary(sum);
                } else {
                    String sum = oldSum + "\n" + pref.getContext().getString(R.string.general_expires_at) +
                            ": " + Utility.getDateFormat(pref.getContext()).format(now) +
                            " " + Utility.getTimeFormat(pref.getContext()).format(now);
                    pref.setSummary(sum);
                }
            } else {
                Preference newPref = new Preference(parent.getContext());
                newPref.setOrder(pref.getOrder());
                newPref.setTitle(pref.getTitle());
                // String.valueOf turns a null summary into "null", which is why that text is
                // compared. "%s" is the ListPreference summary pattern, which a plain Preference
                // would show literally.
                String oldSum = String.valueOf(pref.getSummary());
                if (oldSum.equals("null") || oldSum.equals("%s"))
                    oldSum = "";
                else
                    oldSum = "\n" + oldSum;

                // proVersionOnly picks the key suffix: _placeholder when true, _noactivate when
                // false, so "separator_color" becomes "separator_color_noactivate".
                if (proVersionOnly)
                    newPref.setKey(pref.getKey() + "_placeholder");
                else
                    newPref.setKey(pref.getKey() + "_noactivate");
                newPref.setSummary(getString(R.string.preference_pro_version_only_summary) + oldSum);

                // Captured once so the click handler reports the group the entry belonged to.
                final String groupName = String.valueOf(parent.getTitle());
                newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        String name = String.valueOf(p.getTitle());
                        String key = p.getKey();
                        showPromotionActivity(p.getContext(), key, name, groupName);
                        return true;
                    }
                });
                // A placeholder with the same key is added only once, so a second call for the
                // same entry does not duplicate it; the original is removed either way.
                if (parent.findPreference(newPref.getKey()) == null)
                    parent.addPreference(newPref);
                parent.removePreference(pref);
            }
        }
    }

    /**
     * Stores the chosen calendar ids as one comma-separated string and updates the entry's
     * selection and summary. The string starts with "-1", so ids {"3","5"} are stored as "-1, 3,
     * 5", in HashSet order. setListPreferenceData later splits that on commas and trims each part.
     * newValue must be a HashSet<String>, or the cast throws ClassCastException.
     */
    private void saveCalendar(Context context, Preference pref, Object newValue) {
        final SettingsManager.SimpleSetting settings = SettingsManager
                .createEmptySettings(Settings.SourceCalendars);
        HashSet<String> ids = (HashSet<String>) newValue;
        String calIds = "-1";
        for (String id : ids)
            if (calIds.length() > 0)
                calIds += ", " + id;
            else
                calIds = id;
        settings.setValue(calIds);
        SettingsManager.getInstance().save(context, appWidgetId, settings);

        // The entry update is skipped for a null pref, leaving only the save.
        if (pref != null) {
            ((MultiCalendarSelectPreference) pref).setSelectedCalendars(ids);
            pref.setSummary(listToString(((MultiCalendarSelectPreference) pref).getValues()));
        }
    }

    /**
     * Uses the preference's own context; with a null preference nothing is saved.
     */
    private void saveCalendar(Preference pref, Object newValue) {
        if (pref != null)
            saveCalendar(pref.getContext(), pref, newValue);
    }

    /**
     * Starts PromotionActivity with request code 1, passing the widget id and the key, title and
     * group of the tapped entry; all three are empty when opened from the options menu. Its result
     * comes back in onActivityResult. Any failure to start it is ignored.
     */
    private void showPromotionActivity(final Context context, String key, String name, String groupName) {
        try {
            Intent intent = new Intent(getActivity(), PromotionActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("name", name);
            intent.putExtra("key", key);
            intent.putExtra("group", groupName);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Turns a set of weekday keys into a comma-separated list of labels, matching each key to the
     * label at the same index in the weekday resources. Key 1 is stored under 8 in the sorted map
     * so it comes after key 7; other keys keep their number. For example keys {"1","2","7"} sort
     * as 2, 7, 8 and give the labels for keys 2, 7 and 1 in that order. Unknown keys are skipped,
     * and an empty set gives the empty string.
     */
    private String weekdayKeyToStringLabels(Set<String> keys) {
        String[] weekdaykeys = ((Activity) getActivity()).getResources().getStringArray(R.array.preference_weekday_keys);
        String[] weekdaylabels = ((Activity) getActivity()).getResources().getStringArray(R.array.preference_weekday_labels);
        String result = "";

        SortedMap<Integer, String> weekdays = new TreeMap<Integer, String>();
        for (CharSequence key : keys) {
            for (int i = 0; i < weekdaykeys.length; i++) {
                if (weekdaykeys[i].equals(String.valueOf(key))) {
                    // Every matched key must parse as an integer, or Integer.valueOf throws.
                    Integer num = Integer.valueOf(weekdaykeys[i]);
                    if (num.intValue() == 1)
                        num += 7;
                    weekdays.put(num, weekdaylabels[i]);
                }
            }

        }
        if (weekdays.size() == 0) {
            result = "";
        } else
            for (Map.Entry<Integer, String> entry : weekdays.entrySet()) {
                if (result.isEmpty())
                    result = entry.getValue();
                else
                    result += ", " + entry.getValue();
            }

        return result;
    }

    /**
     * Connects a new BillingClient and, when setup returns OK, consumes only the first in-app
     * purchase that queryPurchases reports; the consume result is ignored. A disconnect does
     * nothing. Options item 3 leads here.
     */
    public void consumePurchase() {
        final BillingClient mBillingClient = new BillingClient.Builder(getActivity()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // With no purchases, or a null list, nothing is consumed.
                    if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                        mBillingClient.consumeAsync(result.getPurchasesList().get(0).getPurchaseToken(), new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(String purchaseToken, int responseCode) {
                            }
                        });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Looks up the MediaStore DATA column for a content URI and returns the value in the first row
     * of the query. It returns null only when the resolver gives no cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        @SuppressWarnings("deprecation")
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }

        return null;
    }

    /**
     * Informs whether settings have been changed
     *
     * @return true if settings have been changed
     */
    public boolean hasSettingsChanged() {
        return settingsChanged;
    }

    /**
     * Prepares an interstitial only for non-pro widgets whose test phase is over; otherwise the
     * field is set to null, which onPreferenceChange treats as no ad. When an ad closes, the
     * listener builds a new request and calls PinkiePie.DianePie again.
     */
    public void initInterstitial() {
        if (!Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId) && isTestPhaseExpired()) {
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.interstitial_ad_unit_id));
            new AdRequest.Builder().build();
            PinkiePie.DianePie();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    new AdRequest.Builder().build();
                    PinkiePie.DianePie();
                }
            });
        } else
            interstitialAd = null;
    }

    /**
     * Handles results of the screens this fragment starts. Request 1 is the promotion screen:
     * RESULT_OK marks the widget's events for update, refreshes every widget and restarts the
     * settings activity for this widget, while result 3 reads the "keys" and "name" extras, logs
     * the reward choice and asks adManager to show its ad for that key. Request 2 is the theme
     * explorer, and result 1 from it reloads the top-level settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).updateEvents(true);
                CalendarWidgetProvider.updateAll(getActivity(), true);
                Utility.restartApp(getActivity(), SettingsActivity.class, appWidgetId);
            } else if (resultCode == 3) {
                String preferenceKey = data.getStringExtra("keys");
                String name = data.getStringExtra("name");
                logAction(preferenceKey, name, "enable_via_reward");
                adManager.show(appWidgetId, new String[]{preferenceKey}, new String[]{name});
            }
        } else if (requestCode == 2 && resultCode == 1) {
            loadGeneralSettings();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here. context and settingsHelper are set first, because every load reads
     * through them. The widget id comes from the arguments; without arguments it keeps its earlier
     * value, 0 unless setAppWidgetId was called. initSettings runs last, after ads and analytics
     * are prepared. A purchase callback with state 1 clears the settings cache and restarts the
     * settings activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        settingsHelper = new SettingsHelper(this, listener);

        Bundle extras = getArguments();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        InAppPurchaseManager helper = new InAppPurchaseManager();
        helper.updatePurchaseState(getActivity(), new PurchaseCallback() {
            @Override
            public void callback(int widgetId, int state) {
                if (state == 1) {
                    SettingsManager.getInstance().clearSettingsCache();
                    Utility.restartApp(getActivity(), SettingsActivity.class, appWidgetId);
                }
            }

            @Override
            public void callback(int widgetId, String tokenId) {
                return;
            }
        });
        // adManager must be assigned here, before onResume and onPause use it.
        adManager = AdManager.getInstance(getActivity());
        addAdMob();
        initFBA();
        initInterstitial();
        initSettings();
    }

    /**
     * adManager is released before the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        adManager.onDestroy();
        super.onDestroy();
    }

    /**
     * Home acts as back. Item 1 shows the purchase status toast, item 2, the pro offer added in
     * onPrepareOptionsMenu, opens the promotion screen, and item 3 consumes the first in-app
     * purchase. Items 2 and 3 and unknown ids also go to the superclass, whose result is returned;
     * item 1 returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case 1:
                getPurchaseStatus();
                break;
            case 2:
                showPromotionActivity(getActivity().getApplicationContext(), "", "", "");
                result = super.onOptionsItemSelected(item);
                break;
            case 3:
                consumePurchase();
                result = super.onOptionsItemSelected(item);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * If anything changed, the flag is lowered first so the next pause does not repeat the work,
     * the widget's cached settings are dropped, and the widget is updated on a background task and
     * once more after 200 ms on a second task. Exceptions in the delayed update are ignored.
     */
    @Override
    public void onPause() {
        if (hasSettingsChanged()) {
            setSettingsChanged(false);
            // The application context is captured because the tasks may run after the fragment has
            // lost its activity.
            final Context myContext = getActivity().getApplicationContext();
            SettingsManager.getInstance().clearSettings(appWidgetId);
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    CalendarWidgetProvider.update(myContext, appWidgetId);
                    AsyncTask.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                                CalendarWidgetProvider.update(myContext, appWidgetId);
                            } catch (Exception e) {
                            }

                        }
                    });
                }
            });

        }
        // Services are started on every pause, whether or not anything changed.
        Utility.startServices(getActivity().getApplicationContext());
        adManager.onPause();
        super.onPause();
    }

    /**
     * Adds the pro offer as item id 2 for non-pro widgets, but only to an empty menu, so preparing
     * the menu again does not add it twice.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId) && menu != null && menu.size() <= 0) {
            menu.add(2, 2, 2, getString(R.string.preference_pro_version_only_popup_offer));
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Purchase updates from the billing clients created here arrive and are ignored.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

    }

    /**
     * Refreshes what may change while the screen is hidden: the source calendar selection and
     * summary, and the backup file list. For the notification widget the changed flag is raised on
     * every resume, so the following pause always updates it.
     */
    @Override
    public void onResume() {
        MultiCalendarSelectPreference sourceCalendars = (MultiCalendarSelectPreference) findPreference("source_calendars");
        // setListPreferenceData handles a null entry itself, saving nothing in that case.
        setListPreferenceData(sourceCalendars);
        if (sourceCalendars != null) {
            sourceCalendars.setSummary(listToString(sourceCalendars.getValues()));
        }

        ListPreference backupFile = (ListPreference) findPreference("preference_restore_key");
        setBackupListData(backupFile);

        // RatingManager records this visit and the time of the last access is saved.
        RatingManager.getInstance(getActivity()).rateDone(new Date());
        adManager.onResume();
        Utility.saveLastAccess(getActivity());

        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
            setSettingsChanged(true);
        super.onResume();
    }

    /**
     * Saves nothing and does not call the superclass, so no fragment state is put into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Lets the caller set the widget id; onCreate replaces it with the id from the arguments when
     * arguments exist.
     */
    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    /**
     * Lists the backup files as restore entries, each valued by its file name and labelled by a
     * text derived from it. A name whose part before BackupManagerImpl.FILE_EXTENSION parses as a
     * Long is shown as that time in milliseconds, formatted with the backup date format. Otherwise
     * the name without its last extension is shown, or the full name if it has no dot. The value
     * is then cleared so that picking any file, including the last one restored, counts as a
     * change.
     */
    protected void setBackupListData(ListPreference listPrefs) {
        if (listPrefs != null) {
            BackupManagerImpl backupManager = new BackupManagerImpl();
            List<File> files = backupManager.getBackupFiles(listPrefs.getContext());
            // Both arrays are sized by the file count and filled in the same loop, so label and
            // value stay paired by index.
            CharSequence[] entries = new CharSequence[files.size()];
            CharSequence[] entryValues = new CharSequence[files.size()];

            int cnt = 0;
            SimpleDateFormat sdf = Utility.getDateFormatForBackupEntries(listPrefs.getContext());
            for (File file : files) {
                String sVal = "";
                try {
                    // For a name without FILE_EXTENSION, indexOf gives -1 and substring throws,
                    // which leads to the fallback.
                    Long unixTime = Long.valueOf(file.getName().substring(0, file.getName().indexOf(BackupManagerImpl.FILE_EXTENSION)));
                    sVal = sdf.format(new Date(unixTime));
                } catch (Exception e) {
                    try {
                        // lastIndexOf gives -1 for a name without a dot, so substring throws and
                        // the full name is used.
                        sVal = file.getName().substring(0, file.getName().lastIndexOf('.'));
                    } catch (Exception e2) {
                        sVal = file.getName();
                    }
                }
                entries[cnt] = sVal;
                entryValues[cnt] = String.valueOf(file.getName());
                cnt++;
            }

            listPrefs.setEntries(entries);
            listPrefs.setEntryValues(entryValues);
            listPrefs.setValue(null);
        }
    }

    /**
     * Syncs the calendar entry with storage and the device's calendars. A stored "-2" (nothing
     * saved) or an empty string selects every available calendar and saves that selection, while
     * "-2" with no calendars returns without touching the entry. Otherwise the stored string is
     * split on commas and trimmed, so "-1, 3, 5" gives {"-1","3","5"}. The entry then receives the
     * available calendars and the selected ids.
     */
    protected void setListPreferenceData(MultiCalendarSelectPreference multiSelectCalendarSelection) {
        Activity activity = getActivity();
        List<Calendar> calendars = new CalendarAccessor(activity).getAvailableCalendars(activity);

        Set<String> allCalIds = new HashSet<>();
        String ids = SettingsManager.getInstance().loadSetting(activity, appWidgetId,
                Settings.SourceCalendars, "-2");
        if (multiSelectCalendarSelection != null) {
            if (ids.isEmpty() || ids.equals("-2")) {
                for (Calendar cal : calendars)
                    allCalIds.add(String.valueOf(cal.getCalendarId()));
                // An empty stored string with no calendars still saves, and the empty selection is
                // stored as "-1" by saveCalendar.
                if (ids.equals("-2") && allCalIds.isEmpty())
                    return;
                saveCalendar(activity, multiSelectCalendarSelection, allCalIds);
            } else {
                StringTokenizer st = new StringTokenizer(ids, ",");
                while (st.hasMoreTokens())
                    allCalIds.add(st.nextToken().trim());
            }
            // Skipped entirely when the entry is null, so nothing is saved for a screen without
            // the calendar entry.
            multiSelectCalendarSelection.setAvailableCalendars(calendars);
            multiSelectCalendarSelection.setSelectedCalendars(allCalIds);
        }
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    /**
     * Applies preference edits to the stored widget settings, and pushes the settings stored for
     * appWidgetId back into the preference widgets, enabling or disabling dependent preferences.
     * A preference missing from the current screen is skipped, because findPreference then
     * returns null.
     */
    private class MyListener implements Preference.OnPreferenceChangeListener {

        /**
         * Picks a random number from 0 to 99 and returns true when it does not exceed
         * Constants.RATE_OF_INTERSTITIAL, so the chance is (rate + 1) percent for rates 0 to 99.
         * For example a rate of 10 matches 0 to 10, that is 11 of 100 values.
         */
        private boolean hasToShowAd() {
            boolean result = false;
            int random = new Random().nextInt(100);
            if (random <= Constants.RATE_OF_INTERSTITIAL)
                result = true;
            return result;
        }

        /**
         * Enables the round-shape entry for the selected day only for the Modern type and only
         * while the month calendar is shown. A null or empty argument reads the stored type. The
         * show flag is read from storage and parsed with Boolean.valueOf, so any stored value
         * other than "true", ignoring case, counts as hidden.
         */
        @SuppressWarnings("unchecked")
        private void monthCalendarTypeChanged(String newValue) {
            String type = newValue;
            if (type == null || type.isEmpty()) {
                type = SettingsManager.getInstance().loadSetting(CalendarPreferenceFragment.this.context, appWidgetId,
                        Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
            }
            boolean showCal = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId,
                    Settings.MonthCalendarShowMonthCalendar, MonthCalendarType.Modern.toString()));

            // Compared with the enum's toString, while setupMonthTypeSettings compares with the
            // literal "modern".
            boolean isModern = type.equals(MonthCalendarType.Modern.toString());
            Preference pref = findPreference("month_calendar_round_shape_for_selected_day_background");
            if (pref != null) {
                if (!isModern) {
                    pref.setEnabled(false);
                } else {
                    pref.setEnabled(showCal);
                }
            }
        }

        /**
         * Caps a numeric string at Integer.MAX_VALUE so that Integer.valueOf on the result does
         * not overflow upward: "3000000000" becomes "2147483647" and "42" stays "42". Non-numeric
         * text throws NumberFormatException from Long.valueOf, and only the upper bound is capped.
         */
        private String parseInteger(String val) {
            Long longVal = Long.valueOf(val);
            if (longVal > Integer.MAX_VALUE)
                val = String.valueOf(Integer.MAX_VALUE);
            return val;
        }

        /**
         * Disables header_size when the header type is "none" in any letter case, e.g. "None", and
         * enables it otherwise.
         */
        private void setupHeaderSize(String newValue) {
            Preference pref = findPreference("header_size");
            if (pref != null) {
                String val = newValue;
                if (val.toLowerCase().equals("none")) {
                    pref.setEnabled(false);
                } else
                    pref.setEnabled(true);

            }
        }

        /**
         * Disables the classic event-indicator colour when the type is exactly "modern" and
         * enables it for any other type; an empty argument reads the stored type, defaulting to
         * Modern.
         */
        private void setupMonthTypeSettings(String newValue) {
            String type = newValue;
            if (type.isEmpty()) {
                type = SettingsManager.getInstance().loadSetting(CalendarPreferenceFragment.this.context, appWidgetId,
                        Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
            }
            Preference pref = findPreference("month_calendar_classic_event_indicator_color");
            if (pref != null) {
                if (type.equals("modern")) {
                    pref.setEnabled(false);
                } else {
                    pref.setEnabled(true);
                }
            }

        }

        /**
         * Shows a dialog explaining the headerless layout, with a close button that only dismisses
         * it; onPreferenceChange calls it when header type "none" is chosen.
         */
        private void showHint() {
            Activity activity = getActivity();
            LayoutInflater layoutInflater = activity.getLayoutInflater();

            View view = layoutInflater.inflate(R.layout.preference_headerless_hint, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            builder.setTitle(activity.getString(R.string.preference_header_type_none_hint_title));
            builder.setMessage(activity.getString(R.string.preference_header_type_none_hint_msg))
                    .setPositiveButton(activity.getString(R.string.general_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing.
                        }
                    });
            builder.show();
        }

        /**
         * Sets the four progress bar entries to the switch state, then narrows the bar colour: it
         * is enabled only while the bar is on and the calendar-colour switch is off. For example
         * on=true with calendar colour checked leaves the colour disabled. The progress subscreen
         * summary is set to on or off as well.
         */
        private void updateDependentProgressSettings(boolean onOff) {
            settingsHelper.setEnabled("progressbar_use_calendar_color", onOff);
            settingsHelper.setEnabled("preference_progress_backgroundcolor", onOff);
            settingsHelper.setEnabled("preference_progress_color", onOff);
            settingsHelper.setEnabled("progressbar_height", onOff);

            // Cast to SwitchPreference, so the entry must be a switch in the XML.
            SwitchPreference pref = (SwitchPreference) findPreference("progressbar_use_calendar_color");
            if (pref != null) {
                settingsHelper.setEnabled("preference_progress_color", onOff && !pref.isChecked());
            }

            Preference pref2 = findPreference("progress_screen");
            if (pref2 != null) {
                pref2.setSummary(((onOff) ?
                        pref2.getContext().getString(R.string.general_on) :
                        pref2.getContext().getString(R.string.general_off)));
            }
        }

		/**
		 * Enables or disables the week information size, colour and bold entries together; missing
		 * entries are skipped.
		 */
		private void updateWeekSettings(boolean visible) {
			Preference weekInformationSize = findPreference("week_information_size");

			if (weekInformationSize != null) {
				weekInformationSize.setEnabled(visible);
			}

			Preference weekInformationColor = findPreference("week_information_color");

			if (weekInformationColor != null) {
				weekInformationColor.setEnabled(visible);
			}

			Preference weekInformationBold = findPreference("week_information_bold");

			if (weekInformationBold != null) {
				weekInformationBold.setEnabled(visible);
			}
		}

		/**
		 * Enables the month calendar entries and subscreens with the show flag.
		 * monthCalendarTypeChanged(null) re-reads the stored type and show flag for the
		 * round-shape entry. The event indicator colour is first set to the show flag and then,
		 * when shown, narrowed by setupMonthTypeSettings, so the Modern type still disables it.
		 * For month_calendar_show the flag is saved before this runs, so the stored value read
		 * here is the new one if SettingsManager returns what was just saved.
		 */
		private void updateMonthCalendarSettings(boolean visible, Boolean isRowHighlighting) {
			Preference currentWeekRowHighlightingColor = findPreference("month_calendar_current_week_background_color");

			if (currentWeekRowHighlightingColor != null) {
				currentWeekRowHighlightingColor.setEnabled(visible);
			}

			Preference monthCalendarRowHeight = findPreference("month_calendar_row_height");

			if (monthCalendarRowHeight != null) {
				monthCalendarRowHeight.setEnabled(visible);
			}

			Preference screenMonthCalendarDays = findPreference("month_calendar_calendar_days_screen");

			if (screenMonthCalendarDays != null) {
				screenMonthCalendarDays.setEnabled(visible);
			}

			Preference screenMonthCalendarWeekendDays = findPreference("month_calendar_day_weekend_screen");

			if (screenMonthCalendarWeekendDays != null) {
				screenMonthCalendarWeekendDays.setEnabled(visible);
			}

			Preference weekdaysCaptionColor = findPreference("month_calendar_weekdays_caption_screen");

			if (weekdaysCaptionColor != null) {
				weekdaysCaptionColor.setEnabled(visible);
			}

			Preference weekNumberColor = findPreference("month_calendar_week_numbers_screen");

			if (weekNumberColor != null) {
				weekNumberColor.setEnabled(visible);
			}

			Preference gridColor = findPreference("screen_month_calendar_grid");

			if (gridColor != null) {
				gridColor.setEnabled(visible);
			}

			Preference monthCalendarType = findPreference("month_calendar_type");

			if (monthCalendarType != null) {
				monthCalendarType.setEnabled(visible);
			}

			monthCalendarTypeChanged(null);

			Preference eventIndicatorColor = findPreference("month_calendar_classic_event_indicator_color");

			if (eventIndicatorColor != null) {
				eventIndicatorColor.setEnabled(visible);

				if (visible) {
					setupMonthTypeSettings("");
				}
			}
		}

		/**
		 * Pushes the title values for the now state into its entries, after merging the now
		 * settings with the general title. The calendar-colour switch shows checked when the
		 * general flag is set, otherwise the stored now flag. settingsHelper.updateFontColorNow
		 * receives true only when neither that flag nor the now use-default flag (default true) is
		 * set; e.g. all three flags off gives true.
		 */
		private void updateTitleForNow(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForNowTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isNow(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForNow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId, layoutSettingsIdForNowTitle);
			// merge folds the general title into the now settings before they are pushed.
			titleSettingsForNow.merge(baseTitle, false);

			boolean useCalendarColorCompleted = useAppointmentColor;

			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorNow,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_now", titleSettingsForNow.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_now", useCalendarColorCompleted);
			settingsHelper.setValue("first_row_font_size_now",
									String.valueOf(titleSettingsForNow.fontSizeUnscaled()),
									String.valueOf(titleSettingsForNow.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_now",
												  String.valueOf(titleSettingsForNow.typeface()));
			settingsHelper.colorPickerValue("first_row_color_now", titleSettingsForNow.fontColor());
			settingsHelper.updateFontColorNow(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForNow,
																						"true"))));
		}

		/**
		 * Same as updateTitleForNow for the today state, using the today calendar-colour and
		 * use-default flags.
		 */
		private void updateTitleForToday(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForTodayTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isToday(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForToday =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 layoutSettingsIdForTodayTitle);
			titleSettingsForToday.merge(baseTitle, false);

			boolean useCalendarColorCompleted = useAppointmentColor;

			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorToday,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_today", titleSettingsForToday.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_today", useCalendarColorCompleted);
			settingsHelper.setValue("first_row_font_size_today",
									String.valueOf(titleSettingsForToday.fontSizeUnscaled()),
									String.valueOf(titleSettingsForToday.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_today",
												  String.valueOf(titleSettingsForToday.typeface()));
			settingsHelper.colorPickerValue("first_row_color_today", titleSettingsForToday.fontColor());
			settingsHelper.updateFontColorToday(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForToday,
																						"true"))));
		}

		/**
		 * Same as updateTitleForNow for the tomorrow state, using the tomorrow flags.
		 */
		private void updateTitleForTomorrow(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForTomorrowTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isTomorrow(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForTomorrow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 layoutSettingsIdForTomorrowTitle);
			titleSettingsForTomorrow.merge(baseTitle, false);

			boolean useCalendarColorCompleted = useAppointmentColor;

			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorTomorrow,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_tomorrow", titleSettingsForTomorrow.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_tomorrow", useCalendarColorCompleted);
			settingsHelper.setValue("first_row_font_size_tomorrow",
									String.valueOf(titleSettingsForTomorrow.fontSizeUnscaled()),
									String.valueOf(titleSettingsForTomorrow.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_tomorrow",
												  String.valueOf(titleSettingsForTomorrow.typeface()));
			settingsHelper.colorPickerValue("first_row_color_tomorrow", titleSettingsForTomorrow.fontColor());
			settingsHelper.updateFontColorTomorrow(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForTomorrow,
																						"true"))));
		}

		/**
		 * Same as updateTitleForNow for the completed state, which also pushes the strike-through
		 * switch.
		 */
		private void updateTitleForCompleted(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForCompletedTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isCompleted(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForCompleted =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 layoutSettingsIdForCompletedTitle);
			titleSettingsForCompleted.merge(baseTitle, false);

			boolean useCalendarColorCompleted = useAppointmentColor;

			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorCompleted,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_completed", titleSettingsForCompleted.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_completed", useCalendarColorCompleted);
			settingsHelper.setChecked("first_row_strikethrough_completed", titleSettingsForCompleted.strikeThrough());
			settingsHelper.setValue("first_row_font_size_completed",
									String.valueOf(titleSettingsForCompleted.fontSizeUnscaled()),
									String.valueOf(titleSettingsForCompleted.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_completed",
												  String.valueOf(titleSettingsForCompleted.typeface()));
			settingsHelper.colorPickerValue("first_row_color_completed", titleSettingsForCompleted.fontColor());
			settingsHelper.updateFontColorCompleted(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForCompleted,
																						"true"))));
		}

		/**
		 * Pushes the general title values and passes the negated general calendar-colour flag to
		 * settingsHelper.updateFontColorGeneral, then refreshes the four state blocks. The general
		 * flag is passed on, so while it is set every state switch shows checked and every state
		 * font-colour update receives false, whatever the state's own flag holds.
		 */
		public void generalTitleSettingsChanged() {
			LayoutSettingIdentifier layoutSettingsIdForTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.build();
			SettingsManager.LayoutElementSettings titleSettings = SettingsManager
					.getInstance()
					.loadSetting(CalendarPreferenceFragment.this
										 .getActivity()
										 .getApplicationContext(), appWidgetId, layoutSettingsIdForTitle);

			boolean useCalendarColorGeneral = Boolean.valueOf(SettingsManager
																	  .getInstance()
																	  .loadSetting(CalendarPreferenceFragment.this
																						   .getActivity()
																						   .getApplicationContext(),
																				   appWidgetId,
																				   Settings.TitleUseCalendarColorGeneral,
																				   Boolean.FALSE.toString()));
			settingsHelper.setChecked("first_row_bold", titleSettings.bold());
			settingsHelper.setChecked("first_row_use_calendar_color", useCalendarColorGeneral);
			settingsHelper.setValue("first_row_font_size",
									String.valueOf(titleSettings.fontSizeUnscaled()),
									String.valueOf(titleSettings.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font",
												  String.valueOf(titleSettings.typeface()));
			settingsHelper.colorPickerValue("first_row_color", titleSettings.fontColor());
			settingsHelper.updateFontColorGeneral(!useCalendarColorGeneral);
			updateTitleForNow(titleSettings, useCalendarColorGeneral);
			updateTitleForToday(titleSettings, useCalendarColorGeneral);
			updateTitleForTomorrow(titleSettings, useCalendarColorGeneral);
			updateTitleForCompleted(titleSettings, useCalendarColorGeneral);
		}

		/**
		 * Pushes the general details size and colour, then, for today, now, tomorrow and
		 * completed, loads that state's settings, merges the general ones in and pushes size and
		 * colour; completed also pushes its strike-through switch.
		 */
		public void generalDetailSettingsChanged() {
			LayoutSettingIdentifier layoutSettingsIdForDetails = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.build();
			SettingsManager.LayoutElementSettings detailSettings = SettingsManager
					.getInstance()
					.loadSetting(CalendarPreferenceFragment.this
										 .getActivity()
										 .getApplicationContext(), appWidgetId, layoutSettingsIdForDetails);

			settingsHelper.setValue("second_row_font_size",
									String.valueOf(detailSettings.fontSizeUnscaled()),
									String.valueOf(detailSettings.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color", detailSettings.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForToday = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isToday(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForToday =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForToday);
			detailSettingsForToday.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_today",
									String.valueOf(detailSettingsForToday.fontSizeUnscaled()),
									String.valueOf(detailSettingsForToday.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_today", detailSettingsForToday.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForNow = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isNow(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForNow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForNow);
			detailSettingsForNow.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_now",
									String.valueOf(detailSettingsForNow.fontSizeUnscaled()),
									String.valueOf(detailSettingsForNow.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_now", detailSettingsForNow.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForTomorrow = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isTomorrow(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForTomorrow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForTomorrow);
			detailSettingsForTomorrow.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_tomorrow",
									String.valueOf(detailSettingsForTomorrow.fontSizeUnscaled()),
									String.valueOf(detailSettingsForTomorrow.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_tomorrow", detailSettingsForTomorrow.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForCompleted = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isCompleted(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForCompleted =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForCompleted);
			detailSettingsForCompleted.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_completed",
									String.valueOf(detailSettingsForCompleted.fontSizeUnscaled()),
									String.valueOf(detailSettingsForCompleted.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_completed", detailSettingsForCompleted.fontColor());
			settingsHelper.setChecked("second_row_strikethrough_completed", detailSettingsForCompleted.strikeThrough());
		}

        /**
         * Handles edits on this screen. An empty new value is accepted without saving. A change to
         * a key in disabledFeatures is accepted but not saved unless
         * Utility.hasProFeatureTemporarilyEnabled allows it. Otherwise the settings are marked
         * changed and one branch per key builds a setting object, saves it for appWidgetId and
         * updates summaries or dependent entries. Every path returns true, so the preference keeps
         * the new value.
         */
        @SuppressWarnings("unchecked")
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue.toString().length() == 0) {
                return true;
            }

            boolean isProVersionSetting = disabledFeatures.contains(preference.getKey());
            // The temporary unlock is checked per key; without it the change is logged as
            // access_expired and a toast names the entry.
            if (isProVersionSetting && !Utility.hasProFeatureTemporarilyEnabled(preference.getContext(), preference.getKey(), null)) {
                logAction(preference.getKey(), preference.getTitle().toString(), "access_expired");
                Toast.makeText(preference.getContext(), String.format(preference.getContext().getString(R.string.general_access_has_expired), preference.getTitle()), Toast.LENGTH_LONG).show();
                return true;
            }

            // Set before the key branches, so a branch that saves nothing still counts as a change
            // for onPause.
            setSettingsChanged(true);
            if (isProVersionSetting) {
                logAction(preference.getKey(), preference.getTitle().toString(), "enabled_setting_changed");
            }
            else {
                logAction(preference.getKey(), preference.getTitle().toString(), "setting_changed");
            }

            // Restore replaces the whole screen. The list value is cleared first so the same file
            // can be chosen again. On success the cached settings are dropped, every preference is
            // removed, initSettings rebuilds the screen from the restored values, and the changed
            // flag is raised so onPause refreshes the widget. This branch returns early and skips
            // the interstitial check.
            if (preference.getKey().equals("preference_restore_key")) {
                // remove currently set value
                ((ListPreference)preference).setValue(null);

                 // restore settings
                boolean success = new BackupManagerImpl().restore(preference.getContext(), appWidgetId, newValue.toString());
                if (success) {
                    Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_success), Toast.LENGTH_LONG).show();
                    SettingsManager.getInstance().clearSettings(appWidgetId);
                    getPreferenceScreen().removeAll();
                    initSettings();
                    setSettingsChanged(true);
                }
                else {
                    Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
                }
                return true;
            }
            else if (preference.getKey().equals("source_calendars")) {
                // Source calendars arrive as a set of id strings; saveCalendar stores them and
                // updates the summary.
                saveCalendar(preference, newValue);
            }
            else if (preference.getKey().equals("maximum_number_of_events")) {
                // Capped by parseInteger, so "5000000000" is saved and shown as "2147483647".
                String maximumNumberOfEvents = parseInteger(newValue.toString());
                SettingsManager.SimpleSetting simpleSetting = SettingsManager.createEmptySettings(Settings.MaxNumberOfEvents);
                simpleSetting.setValue(maximumNumberOfEvents.toString());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
                preference.setSummary(maximumNumberOfEvents.toString());
            }
            else if (preference.getKey().equals("relevant_timeframe_in_days")) {
                String timeframe = parseInteger(newValue.toString());

                // A time frame of 0 is raised to 1 before saving, so at least 1 is stored.
                if (timeframe.equals("0")) {
                    timeframe = "1";
                    preference.setDefaultValue("1");
                }
                SettingsManager.SimpleSetting simpleSetting = SettingsManager.createEmptySettings(Settings.RelevantTimeFrameInDays);
                simpleSetting.setValue(timeframe.toString());

                // For example "2" shows the 48-hour summary, and "7" shows the general summary
                // with 7 filled in.
                if (timeframe.equals("1"))
                    preference.setSummary(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary_24));
                else if (timeframe.equals("2"))
                    preference.setSummary(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary_48));
                else {
                    preference.setSummary(String.format(preference.getContext().getString(R.string.preference_relevant_timeframe_in_days_summary), String.valueOf(timeframe)));
                }

                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
            }
            else if (preference.getKey().equals("base_panel_background_color")) {
                // Colour pickers deliver an Integer, which is cast directly.
                SettingsManager.LayoutElementSettings simpleSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.BasePanel);
                simpleSetting.setBackgroundColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
            }
            else if (preference.getKey().equals("second_row_color")) {
                SettingsManager.LayoutElementSettings simpleSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
                simpleSetting.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
                // Refreshes the per-state details entries, whose values are merged with the
                // general details.
                generalDetailSettingsChanged();
            }
            else if (preference.getKey().equals("second_row_font_size")) {
                // Sizes are capped by parseInteger, shown as the summary and saved as the
                // element's font size.
                String size = parseInteger(newValue.toString());
                    SettingsManager.LayoutElementSettings simpleSetting = SettingsManager.createEmptySettings(GeneralLayoutElements.AppointmentDetails);
                    preference.setSummary(String.valueOf(size));
                    simpleSetting.setFontSize(Integer.valueOf(size.toString()));
                    SettingsManager.getInstance().save(preference.getContext(), appWidgetId, simpleSetting);
                    generalDetailSettingsChanged();
            }
            else if (preference.getKey().equals("second_row_color_now")) {
                // Now-state changes are saved twice: under the now identifier and, by reusing the
                // same object with a new identifier, under today's all-day identifier. The same
                // double save happens for each now-state title entry below.
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_now")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_color_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_today")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_color_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_tomorrow")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_font_size_completed")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_color_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("second_row_strikethrough_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
                layoutElementSettings.setStrikeThrough((Boolean) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_size")) {
                // General title changes refresh all title entries afterwards, because the state
                // blocks show values merged with the general title.
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_font")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                layoutElementSettings.setTypeface(String.valueOf(newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.Title);
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_font_size_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                // The new font is written back to the list entry through a fresh SettingsHelper
                // bound to this listener; the today, tomorrow and completed font lists do the
                // same.
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_now", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_now")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isNow(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                layoutElementSettings.setIdentifier(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).isAllDay(true).build());
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_size_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_today", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_today")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isToday(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_size_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("listitem_padding")) {
                // Padding and list item colours are saved with saveAsLayoutProperty rather than
                // save.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemPadding, newValue.toString()));
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("listitem_today_padding")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListitemPaddingToday, newValue.toString()));
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("listitem_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColor, newValue.toString()));
            }
            else if (preference.getKey().equals("listitem_today_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ListItemBackgroundColorToday, newValue.toString()));
            }
            else if (preference.getKey().equals("first_row_font_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_tomorrow", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_tomorrow")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isTomorrow(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            // code for completed event title
            else if (preference.getKey().equals("first_row_font_size_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                String size = parseInteger(newValue.toString());
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_font_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setTypeface((String)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("first_row_font_completed", newValue.toString());
            }
            else if (preference.getKey().equals("first_row_color_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_bold_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_strikethrough_completed")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(new BuilderDefault(null).property(GeneralLayoutElements.Title).isCompleted(true).build());
                layoutElementSettings.setStrikeThrough((Boolean) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            // done completed title code
            else if (preference.getKey().equals("round_corners")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundCorners, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_preference_icon")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HidePreferenceIcon, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_add_event_icon")) {
                // The checkbox is the inverse of the stored flag: checking it stores
                // HideAddEventIcon=false.
                Boolean show = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideAddEventIcon, String.valueOf(!show)));
            }
            else if (preference.getKey().equals("show_completed_event")) {
                // The event filter switches in this run of branches are saved with save, while
                // layout switches such as round_corners use saveAsLayoutProperty.
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCompletedEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("show_declined_event")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDeclinedEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("show_today_tomorrow_instead_of_date")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowTodayTomorrowInsteadOfDate, newValue.toString()));
            }
            else if (preference.getKey().equals("show_empty_agenda_days")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAgendaDaysWithoutEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("increase_space_between_different_days")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDays, newValue.toString()));
            }
            else if (preference.getKey().equals("date_info_date_on_first_event_only")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayStartDateOnFirstEventOnly, newValue.toString()));
            }
            else if (preference.getKey().equals("show_all_day_event")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowAllDayEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("allow_multiline_title")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineTitle, newValue.toString()));
            }
            else if (preference.getKey().equals("allow_multiline_details")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AllowMultilineDetails, newValue.toString()));
            }
            else if (preference.getKey().equals("round_badges")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.RoundBadges, newValue.toString()));
            }
            else if (preference.getKey().equals("use_badges")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadges, newValue.toString()));
                // The stored calendar-colour flag is read so the now-badge colours stay disabled
                // while it is set, even when badges are switched on.
                Boolean isEnabled = new Boolean(newValue.toString());
                boolean isCalendarColorForBadgesEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadgesColorFromCalendar, "false"));
                settingsHelper.setEnabled("badge_now_font_color", isEnabled && !isCalendarColorForBadgesEnabled);
                settingsHelper.setEnabled("badge_now_background_color", isEnabled && !isCalendarColorForBadgesEnabled);
                settingsHelper.setEnabled("use_calendar_color_for_badge", isEnabled);
            }
            else if (preference.getKey().equals("use_calendar_color_for_badge")) {
                // Here the now-badge colours follow this flag alone.
                Boolean useCalendarColorForBadges  = new Boolean(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.UseBadgesColorFromCalendar, newValue.toString()));
                settingsHelper.setEnabled("badge_now_font_color", !useCalendarColorForBadges);
                settingsHelper.setEnabled("badge_now_background_color", !useCalendarColorForBadges);
            }
            else if (preference.getKey().equals("notifications")) {
                // "-1" shows the bare entry label and other values add the suffix. The subscreen
                // entry copies the summary and the root adapter is notified so the top-level list
                // redraws it.
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowNotifications, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                Preference preference2 = findPreference("notifications_screen");
                if (newValue.toString().equals("-1")) {
                    preference.setSummary(((ListPreference)preference).getEntry());
                }
                else {
                    preference.setSummary(((ListPreference)preference).getEntry() + " " + preference.getContext().getString(R.string.preference_notifications_suffix));
                }

                if (preference2 != null) {
                    preference2.setSummary(preference.getSummary());
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                }
            }
            else if (preference.getKey().equals("first_day_of_week")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.FirstDayOfWeek, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
            }
            else if (preference.getKey().equals("persistent_notifications")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.PersistentNotification, newValue.toString()));
            }
            else if (preference.getKey().equals("disable_scrolling")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.DisableScrolling, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_no_events_hint")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideNoEventsHint, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_multi_day_event_count")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideMultiDayEventCounter, newValue.toString()));
            }
            else if (preference.getKey().equals("split_multi_day_events")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.SplitMultiDayEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_remaining_time")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideRemainingTimeCountOnCurrentEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("hide_soon_upcoming_event_timecount")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HideTimeCountForSoonHappeningEvents, newValue.toString()));
            }
            else if (preference.getKey().equals("show_day_count")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowDayCount, newValue.toString()));
            }
            else if (preference.getKey().equals("header_type")) {
                // Choosing "none" shows the headerless hint dialog, and setupHeaderSize then
                // enables or disables header_size.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderType, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
                if (newValue.toString().equals("none") ) {
                    showHint();
                }
                setupHeaderSize(newValue.toString());
            }
            else if (preference.getKey().equals("header_size")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.HeaderSize, newValue.toString()));
                // header_size is re-filled through a new SettingsHelper with the new value; scale
                // and width scaling below are handled the same way.
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("header_size", newValue.toString());
            }
            else if (preference.getKey().equals("show_calendar_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowCalendarColor, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
            }
            else if (preference.getKey().equals("show_weeks")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeks, newValue.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("show_weeks", newValue.toString());
            }
            else if (preference.getKey().equals("separator_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.SeparatorColor, newValue.toString()));
            }
            else if (preference.getKey().equals("widget_border_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WidgetBorderColor, newValue.toString()));
            }
            else if (preference.getKey().equals("color_of_icons")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ColorOfIcons, newValue.toString()));
            }
            else if (preference.getKey().equals("scale")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.Scaling, newValue.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("scale", newValue.toString());
            }
            else if (preference.getKey().equals("calendar_days_info_width_scaling")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.CalendarDayInformationWidthScaling, newValue.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, this).list("calendar_days_info_width_scaling", newValue.toString());
            }
            else if (preference.getKey().equals("badge_today_font_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("badge_today_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
                layoutElementSettings.setBackgroundColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("badge_now_font_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
                layoutElementSettings.setFontColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("badge_now_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
                layoutElementSettings.setBackgroundColor((Integer)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_use_default_now")) {
                // Use-default switches save the flag and update the entries that depend on it; the
                // title variants also get the context used to read the state's calendar-colour
                // flag.
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForNow, value.toString()));
                updateTitleUseDefaultNow(preference.getContext(), value);
            }
            else if (preference.getKey().equals("first_row_use_default_today")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForToday, value.toString()));

                updateTitleUseDefaultToday(preference.getContext(), value);
            }
            else if (preference.getKey().equals("first_row_use_default_tomorrow")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForTomorrow, value.toString()));
                updateTitleUseDefaultTomorrow(preference.getContext(), value);
            }
            else if (preference.getKey().equals("first_row_use_default_completed")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.TitleUseDefaultForCompleted, value.toString()));
                updateTitleUseDefaultCompleted(preference.getContext(), value);
            }
            else if (preference.getKey().equals("second_row_use_default_now")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForNow, value.toString()));
                updateDetailsUseDefaultNow(value);
            }
            else if (preference.getKey().equals("second_row_use_default_today")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForToday, value.toString()));
                updateDetailsUseDefaultToday(value);
            }
            else if (preference.getKey().equals("second_row_use_default_tomorrow")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForTomorrow, value.toString()));
                updateDetailsUseDefaultTomorrow(value);
            }
            else if (preference.getKey().equals("second_row_use_default_completed")) {
                Boolean value = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(SimpleLayoutSettings.DetailsUseDefaultForCompleted, value.toString()));
                updateDetailsUseDefaultCompleted(value);
            }
            else if (preference.getKey().equals("today_date_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayout.UIElements.TodayDateIcon);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("date_info_for_day_mode_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("date_info_for_day_mode_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);

                // When no separate today colour is saved, the today picker follows the new
                // day-mode colour, so both show the same value.
                String todayColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
                if (todayColor.isEmpty())
                    settingsHelper.colorPicker("date_info_for_day_mode_color_today", (Integer) newValue);
            }
            else if (preference.getKey().equals("date_info_for_day_mode_color_today")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.AgendaDayTodayDateColor, newValue.toString()));
            }
            else if (preference.getKey().equals("date_info_for_day_mode_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(SimpleLayoutElements.DateInformationForDayMode);
                preference.setSummary(String.valueOf(newValue));
                // Parsed without parseInteger, so text beyond the int range throws
                // NumberFormatException.
                layoutElementSettings.setFontSize(Integer.valueOf((String) newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("week_information_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
                layoutElementSettings.setBold((Boolean) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("week_information_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("week_information_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.WeekInformationBackgroundColor, newValue.toString()));
            }
            else if (preference.getKey().equals("week_information_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.WeekInformation);
                preference.setSummary(String.valueOf(newValue));
                layoutElementSettings.setFontSize(Integer.valueOf((String) newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("progressbar_height")) {
                String size = parseInteger(newValue.toString());
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
                preference.setSummary(String.valueOf(size));
                layoutElementSettings.setFontSize(Integer.valueOf(size));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("preference_progress_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("preference_progress_backgroundcolor")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.ProgressBar);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("progressbar_enable")) {
                // The enable switch is saved first, then updateDependentProgressSettings updates
                // the four dependent entries and the subscreen summary.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarEnable, newValue.toString()));
                updateDependentProgressSettings(Boolean.valueOf(newValue.toString()));
            }
            else if (preference.getKey().equals("progressbar_use_calendar_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ProgressBarUseCalendarColor, newValue.toString()));
                // The bar colour follows only the calendar-colour flag here, without consulting
                // progressbar_enable.
                new SettingsHelper(CalendarPreferenceFragment.this, null).setEnabled("preference_progress_color", !Boolean.valueOf(newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_current_week_background_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCurrentWeekColor, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_classic_event_indicator_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarClassicEventIndicatorColor, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_day_today_size")) {
                // Month calendar sizes are parsed straight from the string value without
                // parseInteger and shown as the summary.
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setFontSize((Integer.valueOf((String) newValue)));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_days_of_weekend")) {
                // The weekend days are joined with commas and no spaces, so {"1","7"} gives "1,7"
                // or "7,1" by HashSet order; loadMonthCalendarScreen splits that again, and the
                // summary lists the day labels.
                HashSet<String> selections = (HashSet<String>) newValue;

                String value = "";
                Iterator<String> iterator = selections.iterator();
                while (iterator.hasNext()) {
                    if (value.length() > 0)
                        value += "," + iterator.next();
                    else {
                        value = iterator.next();
                    }
                }
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarDaysOfWeekend, value));
                ((MultiSelectListPreference)preference).setValues((Set<String>) newValue);
                preference.setSummary(weekdayKeyToStringLabels(((MultiSelectListPreference)preference).getValues()));
            }
            else if (preference.getKey().equals("month_calendar_day_today_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_today_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_weekend_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                layoutElementSettings.setFontSize((Integer.valueOf((String) newValue)));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_day_weekend_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_weekend_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_round_borders")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridRoundBorders, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_show_grid")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowGrid, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_round_shape_for_selected_day_background")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRoundShapeForSelectedDayBackground, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_type")) {
                // A type change updates both the classic indicator colour and the round-shape
                // entry.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarType, newValue.toString()));
                ((ListPreference)preference).setValue(newValue.toString());
                preference.setSummary(((ListPreference)preference).getEntry());
                setupMonthTypeSettings(newValue.toString());
                monthCalendarTypeChanged(newValue.toString());
            }
            else if (preference.getKey().equals("month_calendar_grid_color")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarGridColor, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_day_today_bold")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setBold((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_today_underline")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
                layoutElementSettings.setUnderlined((Boolean)newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_show_week_numbers")) {
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowWeekNumbers, newValue.toString()));
            }
            else if (preference.getKey().equals("month_calendar_day_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_row_height")) {
                // Row height is stored as the raw value and shown as the summary.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRowHeight, String.valueOf(newValue)));
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_day_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_other_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_day_other_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_day_other_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_week_numbers_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_week_numbers_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_week_numbers_background_color")) {
                // nothing is stored for this key
            }
            else if (preference.getKey().equals("month_calendar_weekdays_caption_size")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                layoutElementSettings.setFontSize(Integer.valueOf((String)newValue));
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                preference.setSummary(String.valueOf(newValue));
            }
            else if (preference.getKey().equals("month_calendar_weekdays_caption_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                layoutElementSettings.setFontColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("month_calendar_weekdays_caption_background_color")) {
                SettingsManager.LayoutElementSettings layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
                layoutElementSettings.setBackgroundColor((Integer) newValue);
                SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color")) {
                // The general calendar-colour switch also refreshes the state blocks, whose
                // switches show checked while it is set.
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorGeneral, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorGeneral(!useCalendarColor);
                generalTitleSettingsChanged();
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_now")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorNow, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorNow(!useCalendarColor);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_today")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorToday, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorToday(!useCalendarColor);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_tomorrow")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorTomorrow, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorTomorrow(!useCalendarColor);
            }
            else if (preference.getKey().equals("first_row_use_calendar_color_completed")) {
                Boolean useCalendarColor = Boolean.valueOf(newValue.toString());
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.TitleUseCalendarColorCompleted, useCalendarColor.toString()));
                new SettingsHelper(CalendarPreferenceFragment.this, null).updateFontColorCompleted(!useCalendarColor);
            }
            else if (preference.getKey().equals("month_calendar_show")) {
                // Saved before updateMonthCalendarSettings runs, because its call to
                // monthCalendarTypeChanged reads the show flag from storage.
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowMonthCalendar, newValue.toString()));
                updateMonthCalendarSettings(Boolean.valueOf(newValue.toString()), null);
            }
            else if (preference.getKey().equals("show_week_events")) {
                SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowWeeksEvents, newValue.toString()));
                updateWeekSettings(Boolean.valueOf(newValue.toString()));
            }

            // After a saved change, when an interstitial exists and is loaded, hasToShowAd decides
            // at random whether PinkiePie.DianePie is called.
            if (interstitialAd != null && interstitialAd.isLoaded() && hasToShowAd()) {
                PinkiePie.DianePie();
            }

            return true;
        }

        /**
         * Details use-default updates go through a new SettingsHelper built with only the
         * fragment, without a listener.
         */
        public void updateDetailsUseDefaultCompleted(final boolean enabled) {
            new SettingsHelper(CalendarPreferenceFragment.this).updateStateOfDependentSettingsForDetailsCompleted(enabled);
        }

        public void updateDetailsUseDefaultNow(final boolean enabled) {
            new SettingsHelper(CalendarPreferenceFragment.this).updateStateOfDependentSettingsForDetailsNow(enabled);
        }

        public void updateDetailsUseDefaultToday(final boolean enabled) {
            new SettingsHelper(CalendarPreferenceFragment.this).updateStateOfDependentSettingsForDetailsToday(enabled);
        }

        public void updateDetailsUseDefaultTomorrow(final boolean enabled) {
            new SettingsHelper(CalendarPreferenceFragment.this).updateStateOfDependentSettingsForDetailsTomorrow(enabled);
        }

        /**
         * Updates the completed title entries that depend on the use-default switch. When the
         * switch is off, settingsHelper.updateFontColorCompleted receives true unless the stored
         * completed calendar-colour flag is set; with the switch on, only the dependent-state
         * update runs.
         */
        public void updateTitleUseDefaultCompleted(Context context, boolean enabled) {
            settingsHelper.updateStateOfDependentSettingsForTitleCompleted(enabled);
            if (!enabled) {
                Boolean enabledCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorCompleted, Boolean.FALSE
                        .toString()));
                settingsHelper.updateFontColorCompleted(!enabledCalendarColor);
            }

        }

        /**
         * Same as updateTitleUseDefaultCompleted for the now state and its calendar-colour flag.
         */
        public void updateTitleUseDefaultNow(Context context, boolean enabled) {
            settingsHelper.updateStateOfDependentSettingsForTitleNow(enabled);
            if (!enabled) {
                Boolean enabledCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorNow, Boolean.FALSE
                        .toString()));
                settingsHelper.updateFontColorNow(!enabledCalendarColor);
            }

        }

        /**
         * Same for the today state.
         */
        public void updateTitleUseDefaultToday(Context context, boolean enabled) {
            settingsHelper.updateStateOfDependentSettingsForTitleToday(enabled);
            if (!enabled) {
                Boolean enabledCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorToday, Boolean.FALSE
                        .toString()));
                settingsHelper.updateFontColorToday(!enabledCalendarColor);
            }

        }

        /**
         * Same for the tomorrow state.
         */
        public void updateTitleUseDefaultTomorrow(Context context, boolean enabled) {
            settingsHelper.updateStateOfDependentSettingsForTitleTomorrow(enabled);
            if (!enabled) {
                Boolean enabledCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorTomorrow, Boolean.FALSE
                        .toString()));
                settingsHelper.updateFontColorTomorrow(!enabledCalendarColor);
            }

        }
    }
}
