package de.welnenor.android.calendar.Settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.PinkiePie;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.welnenor.android.calendar.Ads.AdManager;
import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.Calendar;
import de.welnenor.android.calendar.CalendarAccessor;
import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Layout.Layout;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.calendar.PromotionActivity;
import de.welnenor.android.calendar.Purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.Purchase.PurchaseCallback;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Rate.RatingManager;
import de.welnenor.android.calendar.SettingsActivity;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {

    Layout layout = new SimpleLayout("simple");
    int appWidgetId;
    AdManager adManager;
    Context context;
    Set<String> disabledFeatures = new HashSet<>();
    SettingsHelper settingsHelper;
    boolean settingsChanged = false;
    private InterstitialAd interstitialAd;

    MyListener listener = new MyListener();

    @SuppressWarnings("deprecation")
    private void removePlaceholderPreferences(PreferenceGroup parent, Preference pref,
                                              boolean proVersionOnly) {
        if (parent != null && pref != null) {
            disabledFeatures.add(pref.getKey());
            Date now = new Date();
            // The key is recorded in disabledFeatures before either branch runs, so it is listed
            // even when the replacement is skipped below.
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
                // A null summary turns into the text "null" here, and "%s" is the unfilled
                // ListPreference pattern; both are dropped so that only the pro-version text is
                // shown.
                String oldSum = String.valueOf(pref.getSummary());
                if (oldSum.equals("null") || oldSum.equals("%s"))
                    oldSum = "";
                else
                    oldSum = "\n" + oldSum;

                // The suffix tells apart features that need the pro version from ones that cannot
                // be activated, and it keeps the new key from clashing with the original key.
                if (proVersionOnly)
                    newPref.setKey(pref.getKey() + "_placeholder");
                else
                    newPref.setKey(pref.getKey() + "_noactivate");
                newPref.setSummary(getString(R.string.preference_pro_version_only_summary) + oldSum);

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
                if (parent.findPreference(newPref.getKey()) == null)
                    parent.addPreference(newPref);
                parent.removePreference(pref);
            }
        }
    }

    private void saveCalendar(Context context, Preference pref, Object newValue) {
        final SettingsManager.SimpleSetting settings = SettingsManager
                .createEmptySettings(Settings.SourceCalendars);
        // newValue must be a HashSet. Any other Set type throws ClassCastException.
        HashSet<String> ids = (HashSet<String>) newValue;
        // The stored list always starts with "-1". The length check is therefore always true, and
        // the ids {3, 7} are saved as "-1, 3, 7", in the set's iteration order.
        String calIds = "-1";
        for (String id : ids)
            if (calIds.length() > 0)
                calIds += ", " + id;
            else
                calIds = id;
        settings.setValue(calIds);
        SettingsManager.getInstance().save(context, appWidgetId, settings);

        // pref must be a MultiCalendarSelectPreference when it is not null.
        if (pref != null) {
            ((MultiCalendarSelectPreference) pref).setSelectedCalendars(ids);
            pref.setSummary(listToString(((MultiCalendarSelectPreference) pref).getValues()));
        }
    }

    private void saveCalendar(Preference pref, Object newValue) {
        if (pref != null)
            saveCalendar(pref.getContext(), pref, newValue);
    }

    private void showPromotionActivity(final Context context, String key, String name, String groupName) {
        try {
            Intent intent = new Intent(getActivity(), PromotionActivity.class);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("name", name);
            intent.putExtra("key", key);
            intent.putExtra("group", groupName);
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            //ignore
        }
    }

    private String weekdayKeyToStringLabels(Set<String> keys) {
        String[] weekdaykeys = ((Activity) getActivity()).getResources().getStringArray(R.array.preference_weekday_keys);
        String[] weekdaylabels = ((Activity) getActivity()).getResources().getStringArray(R.array.preference_weekday_labels);
        String result = "";

        SortedMap<Integer, String> weekdays = new TreeMap<Integer, String>();
        for (CharSequence key : keys) {
            for (int i = 0; i < weekdaykeys.length; i++) {
                if (weekdaykeys[i].equals(String.valueOf(key))) {
                    // Keys must be numeric, or valueOf throws. Key 1 is moved to 8 so that it
                    // sorts after every other day. For example, {"1","3"} is listed as the label
                    // for 3, then the label for 1.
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

    public void consumePurchase() {
        final BillingClient mBillingClient = new BillingClient.Builder(getActivity()).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // Only the first in-app purchase returned is consumed, and the consume result
                    // is not checked.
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

    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        @SuppressWarnings("deprecation")
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        // Returns the DATA column of the first row. A null cursor gives null.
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

    public void initInterstitial() {
        // Interstitials are set up only for non-pro widgets once the test phase is over. In all
        // other cases the field is cleared to null.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from showPromotionActivity.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be set before SettingsHelper and the listener read it.
        context = getActivity();
        settingsHelper = new SettingsHelper(this, listener);

        Bundle extras = getArguments();
        if (extras != null) {
            // appWidgetId is read before the purchase check and the ad setup, because both use it.
            // Without arguments it stays 0.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        InAppPurchaseManager helper = new InAppPurchaseManager();
        helper.updatePurchaseState(getActivity(), new PurchaseCallback() {
            @Override
            public void callback(int widgetId, int state) {
                // State 1 clears the cached settings and restarts the settings screen for this
                // widget.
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
        adManager = AdManager.getInstance(getActivity());
        addAdMob();
        initFBA();
        initInterstitial();
        // initSettings runs last, after appWidgetId, the ad manager and the interstitial are
        // ready.
        initSettings();
    }

    @Override
    public void onDestroy() {
        adManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            // Id 2 is the pro offer item added in onPrepareOptionsMenu.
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

    @Override
    public void onPause() {
        // The flag is reset first, so each batch of changes triggers only one round of widget
        // updates.
        if (hasSettingsChanged()) {
            setSettingsChanged(false);
            final Context myContext = getActivity().getApplicationContext();
            // The cached settings for this widget are dropped before the update, so the update
            // reads the newly saved values.
            SettingsManager.getInstance().clearSettings(appWidgetId);
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    CalendarWidgetProvider.update(myContext, appWidgetId);
                    // A second update runs about 200 ms later on another background task. An
                    // interrupted sleep skips this second update without reporting it.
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
        // Services are restarted on every pause, whether or not settings changed.
        Utility.startServices(getActivity().getApplicationContext());
        adManager.onPause();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The offer is added only while the menu is empty, so preparing the menu again does not
        // add it twice.
        if (!Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId) && menu != null && menu.size() <= 0) {
            menu.add(2, 2, 2, getString(R.string.preference_pro_version_only_popup_offer));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

    }

    @Override
    public void onResume() {
        MultiCalendarSelectPreference sourceCalendars = (MultiCalendarSelectPreference) findPreference("source_calendars");
        setListPreferenceData(sourceCalendars);
        if (sourceCalendars != null) {
            sourceCalendars.setSummary(listToString(sourceCalendars.getValues()));
        }

        ListPreference backupFile = (ListPreference) findPreference("preference_restore_key");
        setBackupListData(backupFile);

        RatingManager.getInstance(getActivity()).rateDone(new Date());
        adManager.onResume();
        Utility.saveLastAccess(getActivity());

        // For the notification widget, every resume marks the settings as changed, so every pause
        // refreshes it.
        if (appWidgetId == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
            setSettingsChanged(true);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    protected void setBackupListData(ListPreference listPrefs) {
        if (listPrefs != null) {
            BackupManagerImpl backupManager = new BackupManagerImpl();
            List<File> files = backupManager.getBackupFiles(listPrefs.getContext());
            CharSequence[] entries = new CharSequence[files.size()];
            CharSequence[] entryValues = new CharSequence[files.size()];

            int cnt = 0;
            SimpleDateFormat sdf = Utility.getDateFormatForBackupEntries(listPrefs.getContext());
            for (File file : files) {
                String sVal = "";
                try {
                    // The part of the file name before the extension is read as a time in
                    // milliseconds. If that fails, the name without its last extension is used,
                    // and finally the full name.
                    Long unixTime = Long.valueOf(file.getName().substring(0, file.getName().indexOf(BackupManagerImpl.FILE_EXTENSION)));
                    sVal = sdf.format(new Date(unixTime));
                } catch (Exception e) {
                    try {
                        sVal = file.getName().substring(0, file.getName().lastIndexOf('.'));
                    } catch (Exception e2) {
                        sVal = file.getName();
                    }
                }
                entries[cnt] = sVal;
                // The entry value is always the full file name, whatever label is shown.
                entryValues[cnt] = String.valueOf(file.getName());
                cnt++;
            }

            listPrefs.setEntries(entries);
            listPrefs.setEntryValues(entryValues);
            // No backup entry is preselected.
            listPrefs.setValue(null);
        }
    }

    protected void setListPreferenceData(MultiCalendarSelectPreference multiSelectCalendarSelection) {
        Activity activity = getActivity();
        List<Calendar> calendars = new CalendarAccessor(activity).getAvailableCalendars(activity);

        Set<String> allCalIds = new HashSet<>();
        // "-2" means no calendar setting has been stored yet.
        String ids = SettingsManager.getInstance().loadSetting(activity, appWidgetId,
                Settings.SourceCalendars, "-2");
        if (multiSelectCalendarSelection != null) {
            // When nothing is stored, or the stored value is empty, every available calendar is
            // selected and saved.
            if (ids.isEmpty() || ids.equals("-2")) {
                for (Calendar cal : calendars)
                    allCalIds.add(String.valueOf(cal.getCalendarId()));
                // When nothing is stored and no calendars are available, nothing is saved. The
                // next visit tries again.
                if (ids.equals("-2") && allCalIds.isEmpty())
                    return;
                saveCalendar(activity, multiSelectCalendarSelection, allCalIds);
            } else {
                // Ids are split on commas and trimmed, so the leading "-1" from saveCalendar also
                // ends up in the selected set.
                StringTokenizer st = new StringTokenizer(ids, ",");
                while (st.hasMoreTokens())
                    allCalIds.add(st.nextToken().trim());
            }
            multiSelectCalendarSelection.setAvailableCalendars(calendars);
            multiSelectCalendarSelection.setSelectedCalendars(allCalIds);
        }
    }

    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }

    private class MyListener implements Preference.OnPreferenceChangeListener {

        private boolean hasToShowAd() {
            boolean result = false;
            // nextInt(100) gives 0 to 99, and the comparison is <=. A rate of 10 therefore shows
            // an ad in 11 of 100 cases.
            int random = new Random().nextInt(100);
            if (random <= Constants.RATE_OF_INTERSTITIAL)
                result = true;
            return result;
        }

        @SuppressWarnings("unchecked")
        private void monthCalendarTypeChanged(String newValue) {
            String type = newValue;
            if (type == null || type.isEmpty()) {
                type = SettingsManager.getInstance().loadSetting(CalendarPreferenceFragment.this.context, appWidgetId,
                        Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
            }
            // The fallback is not "true", so with no stored value showCal is false.
            boolean showCal = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId,
                    Settings.MonthCalendarShowMonthCalendar, MonthCalendarType.Modern.toString()));

            boolean isModern = type.equals(MonthCalendarType.Modern.toString());
            // The round-shape option is enabled only for the modern type while the month calendar
            // is shown.
            Preference pref = findPreference("month_calendar_round_shape_for_selected_day_background");
            if (pref != null) {
                if (!isModern) {
                    pref.setEnabled(false);
                } else {
                    pref.setEnabled(showCal);
                }
            }
        }

        private String parseInteger(String val) {
            // Only values above Integer.MAX_VALUE are replaced. For example, "3000000000" becomes
            // "2147483647". Input that is not a number throws NumberFormatException.
            Long longVal = Long.valueOf(val);
            if (longVal > Integer.MAX_VALUE)
                val = String.valueOf(Integer.MAX_VALUE);
            return val;
        }

        private void setupHeaderSize(String newValue) {
            Preference pref = findPreference("header_size");
            if (pref != null) {
                String val = newValue;
                // Any casing of "none" disables the header size option.
                if (val.toLowerCase().equals("none")) {
                    pref.setEnabled(false);
                } else
                    pref.setEnabled(true);

            }
        }

        private void setupMonthTypeSettings(String newValue) {
            String type = newValue;
            if (type.isEmpty()) {
                type = SettingsManager.getInstance().loadSetting(CalendarPreferenceFragment.this.context, appWidgetId,
                        Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
            }
            Preference pref = findPreference("month_calendar_classic_event_indicator_color");
            if (pref != null) {
                // The classic event indicator colour is disabled only for "modern".
                if (type.equals("modern")) {
                    pref.setEnabled(false);
                } else {
                    pref.setEnabled(true);
                }
            }

        }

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

        private void updateDependentProgressSettings(boolean onOff) {
            settingsHelper.setEnabled("progressbar_use_calendar_color", onOff);
            settingsHelper.setEnabled("preference_progress_backgroundcolor", onOff);
            settingsHelper.setEnabled("preference_progress_color", onOff);
            settingsHelper.setEnabled("progressbar_height", onOff);

            // All four options first follow onOff. The colour is then turned off again when the
            // calendar colour is in use, so it is enabled only when the progress bar is on and the
            // calendar colour is off.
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

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            /* Save selected calendars */
            if (preference.getKey().equals("source_calendars")) {
                saveCalendar(preference, newValue);
            }

            /* Update month calendar selection */
            if (preference.getKey().equals("month_calendar")) {
                // Values other than "true", in any casing, count as off.
                final Boolean isChecked = Boolean.valueOf(String.valueOf(newValue));
                SwitchPreference pref2 = (SwitchPreference) findPreference("month_calendar_use_classic");
                if (pref2 != null) {
                    pref2.setEnabled(isChecked);
                    settingsHelper.setEnabled("month_calendar_use_locale", isChecked);
                }
            }

            if (preference.getKey().equals("progress_screen")) {
                final Boolean isChecked = Boolean.valueOf(String.valueOf(newValue));
                updateDependentProgressSettings(isChecked);
            }

            if (preference.getKey().equals("header_size")) {
                final String headerType = String.valueOf(newValue);
                setupHeaderSize(headerType);
                // The headerless hint is shown only from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && headerType.toLowerCase().equals("none")) {
                    showHint();
                }
            }

            if (preference.getKey().equals("progressbar_mode")) {
                SwitchPreference pref2 = (SwitchPreference) findPreference("progressbar_use_calendar_color");
                if (pref2 != null)
                    settingsHelper.setEnabled("preference_progress_color", !pref2.isChecked());
            }

            if (preference.getKey().equals("header_type")) {
                Preference pref2 = findPreference("header_type_providers");
                if (pref2 != null)
                    settingsHelper.setEnabled("header_type_providers", String.valueOf(newValue).toLowerCase().equals("replace"));
            }

            if (preference.getKey().equals("progressbar_use_calendar_color")) {
                settingsHelper.setEnabled("preference_progress_color", !Boolean.valueOf(String.valueOf(newValue)));
            }

            if (preference.getKey().equals("month_calendar_type")) {
                monthCalendarTypeChanged(String.valueOf(newValue));
            }

            if (preference.getKey().equals("dateformat")) {
                if (String.valueOf(newValue).toLowerCase().equals("custom")) {
                    // commit() writes the hint flag synchronously, before this method returns.
                    preference.getEditor().putBoolean("dateformat_hint", true).commit();
                } else
                    preference.getEditor().putBoolean("dateformat_hint", false).commit();
            }
            // The event count option is enabled only while the sticky setting is off.
            if (preference.getKey().equals("agendamonth_sticky")) {
                SwitchPreference pref2 = (SwitchPreference) findPreference("agendamonth_show_eventcount");
                if (pref2 != null)
                    settingsHelper.setEnabled("agendamonth_show_eventcount", !Boolean.valueOf(String.valueOf(newValue)));
            }

            if (preference.getKey().equals("header_type")) {
                final String headerType = String.valueOf(newValue);
                setupHeaderSize(headerType);
            }

            if (preference.getKey().equals("view")) {
                setupMonthTypeSettings(String.valueOf(newValue));
            }

            /* Update dependencies */
            settingsHelper.updatePreferences(preference);
            settingsHelper.updateFixedSpaceDependency(preference);

            // Marks the settings as changed so that onPause refreshes the widget.
            setSettingsChanged(true);
            /* Returning true will update preference value */
            return true;
        }
    }

}
