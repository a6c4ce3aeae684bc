/*
 * Shows the contact events settings of one widget. initSettings adds the contact events preference
 * layout and then calls loadSettings. loadSettings reads the enabled flag, profile picture mode
 * and source color, each with a default, and fills the matching preferences. Finally it has the
 * listener enable or disable the dependent preferences.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.os.Bundle;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

public class ContactEventsFragment extends BasePreferenceFragment {

    @Override
    public void loadSettings(){
        Boolean contact_events_enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsEnabled, String.valueOf(Constants.CONTACT_EVENTS_ENABLED)));
        String contact_events_profile_picture = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsProfilePictures, String.valueOf(Constants.CONTACT_EVENTS_PROFILE_PICTURE));
        Integer contact_events_source_color = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsSourceColor, String.valueOf(Constants.CONTACT_EVENTS_SOURCE_COLOR)));
        //The free version always uses the default profile picture setting
        if (!Utility.isProVersion(context, appWidgetId)) {
            // Without the pro version, the list always shows the free default. Only the displayed
            // value is replaced; the stored setting is not rewritten here.
            contact_events_profile_picture = Constants.CONTACT_EVENTS_PROFILE_PICTURE_DEFAULT_FREE_VERSION;
        }

        settingsHelper.checkbox("contact_events_enabled", contact_events_enabled);
        settingsHelper.list("contact_events_profile_picture", contact_events_profile_picture);
        settingsHelper.colorPicker("contact_events_source_color", contact_events_source_color);

        //enable/disable depending dependent settings
        getListener().setupContactEventsProperties(contact_events_enabled);
    }

    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.contact_events_settings);
        loadSettings();
    }

    /**
     * Empty override: nothing is saved to the bundle and the superclass method is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
