/*
 * Shows and stores the notification options of one widget. initSettings inflates the notification
 * preference XML and then fills the persistent-notification checkbox and the notification list
 * from stored values. A list value of "-1" gets a summary of the bare entry label, and any other
 * value gets the label plus a suffix. onSettingChanged saves both keys, rebuilds that summary and
 * mirrors it onto the parent screen entry, then delegates to the base class.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.BaseAdapter;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.googletasks.TaskAccessor;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;

public class NotificationFragment extends BasePreferenceFragment {
    TaskAccessor ta = new TaskAccessor(context);

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.notification_settings);

        loadSettings();
    }

    @Override
    public void loadSettings() {
        //notifications
        settingsHelper.checkbox("persistent_notifications", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.PersistentNotification, Boolean.TRUE.toString())));

        // "-1" is used both as the default and as the value that leaves out the suffix. The null
        // check covers a layout that lacks the list.
        ListPreference lp_notif = settingsHelper.list("notifications", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowNotifications, "-1"));
        if (lp_notif != null) {
            if (!lp_notif.getValue().equals("-1")) {
                lp_notif.setSummary(lp_notif.getEntry() + " " + lp_notif.getContext().getString(R.string.preference_notifications_suffix));
            }
            else {
                lp_notif.setSummary(lp_notif.getEntry());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // intentionally saves no state
    }

    @Override
    public void onSettingChanged(String root, Preference preference, Object newValue, boolean firstRun) {
        if (preference.getKey().equals("notifications")) {
            // The choice is saved before the control is updated. Setting the list value next makes
            // getEntry return the label of the new choice, not the previous one.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.ShowNotifications, newValue.toString()));

            ((ListPreference) preference).setValue(newValue.toString());

            Preference notifications_screen = findPreference("notifications_screen");

            // This is the same suffix rule loadSettings applies: "-1" shows only the entry label.
            if (!newValue.toString().equals("-1")) {
                preference.setSummary(((ListPreference) preference).getEntry() + " " + preference.getContext().getString(R.string.preference_notifications_suffix));
            }
            else {
                preference.setSummary(((ListPreference) preference).getEntry());
            }

            // The parent screen's row is drawn by the root adapter, so its summary is copied over
            // and the adapter is notified to redraw the already-shown list.
            if (notifications_screen != null) {
                notifications_screen.setSummary(preference.getSummary());
                ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            }
        }
        else if (preference.getKey().equals("persistent_notifications")) {
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.PersistentNotification, newValue.toString()));
        }

        super.onSettingChanged(root, preference, newValue, firstRun);
    }
}
