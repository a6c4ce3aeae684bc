/*
 * Builds the general settings screen and ties each preference to a value that SettingsManager
 * stores under the fixed id of the notification widget. onCreate inflates the preference XML,
 * loads stored values into the preferences through SettingsHelper and wires the click handlers for
 * upgrading, sharing, the tour, contact, donation and rating. For users without the pro product,
 * three notification options are swapped for placeholders that open the promotion screen.
 * onPreferenceChange saves each change, reloads or clears the widget settings and redraws the
 * notification widget. A purchase confirmed in onActivityResult refreshes all widgets and restarts
 * the app.
 */
package de.welnenor.android.calendar.Settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.widget.ListView;

import com.PinkiePie;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.welnenor.android.agenda.GeneralSettingsActivity;
import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.database.WidgetContract;
import de.welnenor.android.calendar.core.activities.DonationActivity;
import de.welnenor.android.calendar.core.activities.OnboardingActivity;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.SettingsActivity;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsHelper;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Utility;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Request code shared by the upgrade entry and the pro-only placeholders; onActivityResult
     * acts only on results that carry it.
     */
    static final int REQUEST_PURCHASE = 1;
    /**
     * Adds a smart banner below the settings list, but only for users without the pro product.
     * onCreate calls this before the fragment's view exists, so the view lookup is posted to run
     * 500 ms later.
     */
    private void addAdMob() {
        if (Utility.isProVersion(getActivity().getApplicationContext(),InAppProduct.CalendarWidgetProForNotificationWidget))
            return;
        // A Handler built without arguments uses the looper of the calling thread, which is the
        // main thread when called from onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may already be detached when the delayed task runs; without this
                // check getActivity() would return null below.
                if (getActivity() == null)
                    return;
                // If the list is not laid out yet, the banner is skipped and not retried.
                ListView v = (ListView) getActivity().findViewById(android.R.id.list);
                if (v == null) {
                    return;
                }

                // Climbs three levels above the list to reach the container that receives the
                // banner; this depends on the layout nesting around the list, and a change there
                // breaks the cast or moves the banner.
                ViewGroup vg = (ViewGroup)v.getParent().getParent().getParent();

                // The app id and the ad unit id below both come from string resources.
                MobileAds.initialize(getActivity(),getActivity().getApplicationContext().getResources().getString(R.string.banner_app_id));

                AdView mAdView = new AdView(getActivity().getApplicationContext());
                // set properties
                mAdView.setAdSize(AdSize.SMART_BANNER);
                mAdView.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.banner_launcher_ad_unit_id));

                // Appended as the last child of the container, so the banner sits under the
                // content already there.
                vg.addView(mAdView);


                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                PinkiePie.DianePie();
            }
        },500);


    }

    /**
     * Replaces the priority, transparent-icon and lockscreen-only preferences with promotion
     * placeholders inside the "general_settings" group. A missing group or preference is skipped
     * by the null guard in removePlaceholderPreferences.
     */
    private void disableProSettings() {
        Preference pref;
        PreferenceGroup group = (PreferenceGroup)findPreference("general_settings");

        pref = findPreference("widget_notification_priority");
        removePlaceholderPreferences(group,pref,false);

        pref = findPreference("widget_notification_transparent_icon");
        removePlaceholderPreferences(group,pref,false);

        pref = findPreference("widget_notification_lockscreen_only");
        removePlaceholderPreferences(group,pref,false);
    }

    /**
     * Opens SettingsActivity for the notification widget by passing its fixed id as the
     * "appWidgetId" extra. It is used by the configure entry and after a first-time widget
     * creation in onPreferenceChange.
     */
    private void openConfig() {
        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);

        settingsIntent.putExtra("appWidgetId", Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
        startActivity(settingsIntent);
    }

    /**
     * Builds a plain Preference that copies the original's order, title and summary, so it takes
     * the same place in the list, then removes the original. The key gets a suffix, so
     * "widget_notification_priority" becomes "widget_notification_priority_noactivate". Because
     * the new preference has no stored value, clicks only open the promotion screen.
     */
    private void removePlaceholderPreferences(PreferenceGroup group, Preference preference, boolean secondClick) {
        if (group == null || preference == null)
            return;
        Preference newPref = new Preference(group.getContext());
        newPref.setOrder(preference.getOrder());
        newPref.setTitle(preference.getTitle());
        newPref.setSummary(preference.getSummary());
        newPref.setKey(preference.getKey() + "_noactivate");

        // Prepend the pro-version-only note to the summary.
        if (newPref.getSummary() != null)
            newPref.setSummary(getString(R.string.preference_pro_version_only_summary) + "\n" + newPref.getSummary());
        else
            newPref.setSummary(getString(R.string.preference_pro_version_only_summary));

        // Any exception while starting the promotion screen is swallowed; returning true marks the
        // click as handled.
        newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent promotion = new Intent(getActivity(),PromotionActivity.class);
                    startActivityForResult(promotion, REQUEST_PURCHASE);
                } catch (Exception ex) {

                }
                return true;
            }
        });
        // The lookup stops a second placeholder with the same key from being added if this runs
        // again, while the original is removed either way.
        if (group.findPreference(newPref.getKey()) == null)
            group.addPreference(newPref);
        group.removePreference(preference);
    }

    /**
     * Parses the value as an integer. A positive count fills the big-layout summary resource with
     * that value, for example "3" is passed into the format. Zero or less sets "%s", which a
     * ListPreference replaces with the label of the selected entry. A value that is not numeric
     * throws NumberFormatException.
     */
    private void setupSummaryForNotificationLayout(Preference preference, Object value) {
        String stringValue = String.valueOf(value);
        if (Integer.valueOf(stringValue) > 0)
            preference.setSummary(preference.getContext().getString(R.string.preference_big_notification_summary,value));
        else
            preference.setSummary("%s");

    }

    /**
     * The activity is captured now because getActivity() may be null when the task runs. The
     * widget update runs 300 ms later on the main looper, and each call schedules its own update.
     */
    private void showNotification() {
        final Context context = getActivity();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                CalendarWidgetProvider.update(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            }
        }, 300);
    }
    /**
     * Enables or disables the configure, priority and item-count entries together. The
     * transparent-icon and lockscreen-only entries are enabled only when this flag is true and the
     * stored priority is true. For example, enabled=true with priority "false" still leaves both
     * disabled.
     */
    private void updateConfigureState(boolean enabled) {
        Preference pref;
        pref = findPreference("configure");
        if (pref != null) {
            pref.setEnabled(enabled);
        }
        pref = findPreference("widget_notification_priority");
        if (pref != null) {
            pref.setEnabled(enabled);
        }

        pref = findPreference("notification_items_before_big_layout");
        if (pref != null)
            pref.setEnabled(enabled);

        // Reads the saved priority setting rather than the checkbox, with "false" as the default
        // when nothing is stored.
        boolean isPriorityEnabled =
        Boolean.valueOf(SettingsManager.getInstance().loadSetting(getActivity(), Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.WidgetNotificationPriority, Boolean.FALSE.toString()));
        updatePriorityDependentSettings(enabled && isPriorityEnabled);
    }

    /**
     * Enables or disables the two options that depend on priority; entries that are absent or were
     * replaced by placeholders are skipped.
     */
    private void updatePriorityDependentSettings(boolean enabled) {
        Preference pref;
        pref = findPreference("widget_notification_transparent_icon");
        if (pref != null)
            pref.setEnabled(enabled);
        pref = findPreference("widget_notification_lockscreen_only");
        if (pref != null)
            pref.setEnabled(enabled);
    }

    /**
     * Only a RESULT_OK for REQUEST_PURCHASE refreshes every widget and restarts into
     * GeneralSettingsActivity; all other results go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PURCHASE) {
            if (resultCode == Activity.RESULT_OK) {
                CalendarWidgetProvider.updateAll(getActivity(), true);
                Utility.restartApp(getActivity(),GeneralSettingsActivity.class, null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            bundle.getInt("appWidgetId");
        // Must run before any findPreference call; until the XML is inflated, every lookup below
        // returns null.
        addPreferencesFromResource(R.xml.pref_general);

        SettingsManager settingsManager = SettingsManager.getInstance();
        final Context context = getActivity();

        SettingsHelper helper = new SettingsHelper(this, this);

        // With nothing stored the value defaults to Off, and any other value counts as the
        // notification widget being on.
        String widgetIsNotification = settingsManager.loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
        boolean isWidgetNotification = !widgetIsNotification.equals(PreferenceShowNotificationWidget.Off.toString());

        helper.list("widget_as_notification", widgetIsNotification);


        // Defaults to "0", which gives the "%s" entry-label summary from
        // setupSummaryForNotificationLayout.
        String notificationItemsInBigLayout = settingsManager.loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,Settings.AmountOfItemsInNotificationWidgetBeforeBigLayout,"0");
        helper.listWithValueAsSummary("notification_items_before_big_layout", notificationItemsInBigLayout);
        Preference pref = findPreference("notification_items_before_big_layout");
        if (pref != null) {
            // The cast assumes the XML declares this key as a ListPreference.
            ListPreference listPref = (ListPreference) pref;
            setupSummaryForNotificationLayout(listPref,notificationItemsInBigLayout);
        }

        helper.checkbox("widget_notification_priority",
                Boolean.valueOf(settingsManager.loadSetting(context,
                        Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                        Settings.WidgetNotificationPriority,
                        Boolean.FALSE.toString())));

        helper.checkbox("widget_notification_transparent_icon",
                Boolean.valueOf(settingsManager.loadSetting(context,
                        Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                        Settings.WidgetNotificationTransparentIcon,
                        Boolean.FALSE.toString())));

        // Unlike the other two checkboxes, the lockscreen-only default comes from a shared
        // constant rather than "false".
        helper.checkbox("widget_notification_lockscreen_only",
                Boolean.valueOf(settingsManager.loadSetting(context,
                        Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                        Settings.WidgetNotificationOnlyOnLockscreen,
                        Constants.NOTIFICATION_WIDGET_LOCKSCREEN_ONLY.toString())));

        Preference configure = findPreference("configure");
        if (configure != null) {
            // Enabled states are set only when the configure entry exists, based on whether the
            // notification widget is currently on.
            updateConfigureState(isWidgetNotification);
            configure.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openConfig();
                    return true;
                }
            });

        }

        Preference upgrade = findPreference("upgrade_pro");
        if (upgrade != null) {
            // Pro users lose the upgrade entry from the "misc" category; others get a click that
            // opens the promotion screen for a purchase result.
            if (Utility.isProVersion(context, InAppProduct.CalendarWidgetProForNotificationWidget)) {
                PreferenceCategory category = (PreferenceCategory) findPreference("misc");
                category.removePreference(upgrade);
            } else {
                upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent promotion = new Intent(getActivity(),PromotionActivity.class);
                            startActivityForResult(promotion, REQUEST_PURCHASE);
                        } catch (Exception ex) {

                        }
                        return true;
                    }
                });
            }
        }

        Preference share = findPreference("share_the_app");
        if (share != null) {
            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The shared text holds the app name with a store link on a second line,
                        // while the subject carries only the app name; failures to start the
                        // chooser are swallowed.
                        String subject;
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");

                        subject = context.getString(R.string.app_name);
                        subject += "\nhttps://play.google.com/store/apps/details?id=de.welnenor.android.calendar";

                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);

                        startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_app_chooser_title)));
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
        }

        Preference tour = findPreference("take_the_tour");
        if (tour != null) {
            tour.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Starts the onboarding screen; any failure is ignored and the click still
                    // counts as handled.
                    try {
                        Intent intent = new Intent(getActivity(),OnboardingActivity.class);
                        startActivity(intent);
                    } catch (Exception ex){

                    }
                   return true;
                }
            });
        }

        Preference contact = findPreference("contact");
        if (contact != null) {
            contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds a mailto URI to the support address from resources with a fixed
                    // subject. The body is three blank lines followed by the app version, Android
                    // SDK level, manufacturer and model, leaving room at the top for the user's
                    // text. Any exception, including a missing package entry or no mail handler,
                    // is swallowed.
                    try {
                        final Context context = getActivity();
                        String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                        Intent i = new Intent(Intent.ACTION_VIEW);

                        String emailBody = "";
                        String feedback = "";
                        String device = "Manufacturer: " + Build.MANUFACTURER + "\n";
                        String model = "Model: " + Build.MODEL;
                        String version = "Version: " + appVersion + "\n";
                        String os_version = "Android-Version: " + android.os.Build.VERSION.SDK_INT + "\n";
                        feedback = "\n\n\n";

                        emailBody = feedback + version + os_version + device + model;
                        i.setData(Uri.parse("mailto:" + context.getString(R.string.support_mail)
                                + "?subject=Your Calendar Widget"
                                + "&body=" + emailBody));
                        startActivity(i);

                    } catch (Exception ex) {

                    }
                    return true;
                }
            });
        }

        Preference donate = findPreference("donate");
        if (donate != null) {
            donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Opens the donation screen; as with the other entries, errors are
                        // ignored.
                        Intent intent = new Intent(getActivity(), DonationActivity.class);
                        startActivity(intent);
                    } catch (Exception ex) {

                    }
                    return true;
                }
            });
        }



        Preference version = findPreference("versioninfo");
        if (version != null) {
            // The version title is disabled so it cannot be clicked. On a failed package lookup
            // the fallback title is set, but the entry stays enabled.
            try {
                version.setTitle("Version " + context.getPackageManager().getPackageInfo
                        (context.getPackageName(), 0).versionName);
                version.setEnabled(false);
            } catch (PackageManager.NameNotFoundException e) {
                version.setTitle("Unknown Version");
            }
        }

        Preference rate_app = findPreference("rate_this_app");
        if (rate_app != null) {
            rate_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the store page for the package name held in a string resource, through
                    // a market URI.
                    Context context = getActivity();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.app_package))));

                    return true;
                }
            });


        }

        // Runs after all preferences are bound; the banner itself is added later by the delayed
        // task.
        addAdMob();

        // Runs last, so the placeholders copy titles and summaries the helper has already bound.
        if (!Utility.isProVersion(getActivity(), InAppProduct.CalendarWidgetProForNotificationWidget))
            disableProSettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Returns true for every key, so each change is always accepted; keys not listed below are
     * accepted without being saved here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        final Context context = preference.getContext();

        // Any value other than Off turns the notification widget on. If turning it on first
        // creates the widget record, the configuration screen opens instead of starting services.
        // Otherwise services start, or they stop when turning off leaves no widget instances, and
        // then the notification is redrawn.
        if (key.equals("widget_as_notification")) {
            boolean wantsWidgetNotification = !newValue.toString().equals(PreferenceShowNotificationWidget.Off.toString());
            // Rebinds the list with the new value so its displayed state matches the value being
            // saved.
            SettingsHelper helper = new SettingsHelper(this, this);
            helper.list("widget_as_notification", newValue.toString());
            updateConfigureState(wantsWidgetNotification);

            // A failed persist is swallowed and leaves wasCreated false, so the flow falls through
            // to the service handling.
            boolean wasCreated = false;
            if (wantsWidgetNotification)
                try {
                    wasCreated = WidgetContract.Widget.persistWidgetIfNecessary(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                } catch (Exception e) {
                }

            // Saved before the reload so the reloaded widget settings include the new value.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);

            if (wasCreated) {
                openConfig();
            } else {
                if (wantsWidgetNotification)
                    Utility.startServices(context);
                else if (Utility.getAllWidgetInstanceIds(context).length == 0) {
                    Utility.stopServices(context);
                }

                showNotification();
            }

        } else if (key.equals("notification_items_before_big_layout")) {
            // Clears the cached settings for the id instead of reloading them, then updates the
            // widget at once rather than through the delayed showNotification.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.AmountOfItemsInNotificationWidgetBeforeBigLayout, newValue.toString()));
            setupSummaryForNotificationLayout(preference,newValue);
            SettingsManager.getInstance().clearSettings(Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            CalendarWidgetProvider.update(context,Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
        } else if (key.equals("widget_notification_priority")) {
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationPriority, newValue.toString()));
            // TimeForNextUpdate is set to 0 in the same step, before the reload, so both saved
            // values are read together.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.TimeForNextUpdate, String.valueOf(0)));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);

            // The lockscreen-only entry is set here from the new value and set again by
            // updatePriorityDependentSettings below, which also handles the transparent-icon
            // entry.
            Preference pref = findPreference("widget_notification_lockscreen_only");
            if (pref != null)
                pref.setEnabled(Boolean.valueOf(String.valueOf(newValue)));
            showNotification();
            updatePriorityDependentSettings(Boolean.valueOf(newValue.toString()));
        } else if (key.equals("widget_notification_lockscreen_only")) {
            // Saves the lockscreen-only flag, reloads the widget settings and redraws the
            // notification after the delay.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationOnlyOnLockscreen, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            showNotification();
        } else if (key.equals("widget_notification_transparent_icon")) {
            // The transparent-icon flag follows the same save, reload and redraw sequence as
            // lockscreen-only.
            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.WidgetNotificationTransparentIcon, newValue.toString()));
            SettingsManager.getInstance().reloadWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
            showNotification();
        }
        return true;
    }
}
