/*
 * Shows and stores the notification choice list and the persistent-notification checkbox of one
 * widget. On API level 33 and above, any change made while notifications are disabled for the app
 * triggers a POST_NOTIFICATIONS permission request and is dropped. Otherwise the handler saves the
 * value and rebuilds the list summary the same way loadSettings does. It then copies that summary
 * onto the "notifications_screen" entry and calls the base handler.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.BaseAdapter;

import androidx.core.app.ActivityCompat;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;

public class NotificationFragment  extends BasePreferenceFragment {

    TaskAccessor taskAccessor = new TaskAccessor(context);

    @Override
    public void onSettingChanged(String key, Preference preference, Object value, boolean multiple) {
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled()) {
                // Returning here skips both the save and the base handler, so this change has no
                // stored effect.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
                return;
            }
        }

        if(preference.getKey().equals("notifications")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowNotifications, value.toString()));
            ListPreference listPreference = (ListPreference) preference;
            // The new value is set on the list before its summary is built, so getEntry returns
            // the label of the chosen value rather than the previous one.
            listPreference.setValue(value.toString());

            Preference notifications_screen = findPreference("notifications_screen");

            // Every value other than "-1" gets the suffix string after its entry label, and "-1"
            // shows the bare label.
            if(!value.toString().equals("-1")) {
                preference.setSummary(listPreference.getEntry() + " " + preference.getContext().getString(R.string.preference_notifications_suffix));
            } else {
                preference.setSummary(listPreference.getEntry());
            }
            // The parent screen entry copies the new summary, and the root adapter is notified so
            // the already drawn row shows it.
            if(notifications_screen != null) {
                notifications_screen.setSummary(preference.getSummary());
                ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            }
        } else if(preference.getKey().equals("persistent_notifications")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.PersistentNotification, value.toString()));
        }
        super.onSettingChanged(key, preference, value, multiple);
    }

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.notification_settings);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        boolean showNotificationPermanently = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.PersistentNotification, true + ""));
        settingsHelper.checkbox("persistent_notifications", showNotificationPermanently);

        // Without a stored choice the list is set to "-1". The returned preference may be null,
        // and then the summary is skipped.
        ListPreference pref = settingsHelper.list("notifications", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowNotifications, "-1"));

        if (pref != null) {
            if(!pref.getValue().equals("-1")){
                pref.setSummary(pref.getEntry() + " " + pref.getContext().getString(R.string.preference_notifications_suffix));
            } else {
                pref.setSummary(pref.getEntry());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }
}
