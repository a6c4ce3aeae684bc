/*
 * Shows the contact events settings of a widget. initSettings inflates the preference XML and then
 * loads the enabled flag, the profile picture choice and the source colour through SettingsManager
 * into the matching preferences, and finally tells the listener whether contact events are on.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

public class ContactEventsFragment extends BasePreferenceFragment {

    @Override
    public void initSettings() {

        addPreferencesFromResource(R.xml.contact_events_settings);

        loadSettings();
    }

    @Override
    public void loadSettings() {
        //contact events
        Boolean contactEventsEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsEnabled, String.valueOf(Constants.CONTACT_EVENTS_ENABLED)));
        String contactEventsProfilePicture = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsProfilePictures, String.valueOf(Constants.CONTACT_EVENTS_PROFILE_PICTURE));
        // Integer.valueOf fails with NumberFormatException on a stored colour that is not decimal
        // text.
        int contactEventsSourceColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));

        // Without the pro version the stored profile picture choice is ignored and the free
        // default is shown instead; nothing is written back here.
        if(!Utility.isProVersion(context, appWidgetId)){
            //set to default (free) if version is not professional
            contactEventsProfilePicture = Constants.CONTACT_EVENTS_PROFILE_PICTURE_DEFAULT_FREE_VERSION;
        }

        settingsHelper.checkbox("contact_events_enabled", contactEventsEnabled);
        settingsHelper.list("contact_events_profile_picture", contactEventsProfilePicture);
        settingsHelper.colorPicker("contact_events_source_color", contactEventsSourceColor);

        // Runs after all preferences are populated and passes only the enabled flag, so the
        // listener receives it on every load.
        getListener().setupContactEventsProperties(contactEventsEnabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
