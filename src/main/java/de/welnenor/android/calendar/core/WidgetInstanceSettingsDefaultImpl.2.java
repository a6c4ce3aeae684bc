package de.welnenor.android.calendar.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WidgetInstanceSettingsDefaultImpl implements WidgetInstanceSettings {

    private boolean isProVersion;

    private boolean disableToastsForSyncAndRefresh = false;

    private Context         context;
    private Map<String,String> allWidgetSettings;

    private int                appWidgetId;

    private String contactEventsShowProfilePicture;

    @Override
    public boolean showProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_profile_picture") || contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    @Override
    public boolean onlyDefaultIconAsProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon");
    }

    @Override
    public boolean canShowDefaultIconAsProfilePicture()
    {
        return contactEventsShowProfilePicture.equals("show_placeholder_icon") || contactEventsShowProfilePicture.equals("show_placeholder_icon_if_no_profile_picture");
    }

    @Override
    public boolean adaptToDarkMode()
    {
        // Re-checked on every call rather than cached, so a pro status change takes effect
        // immediately.
        isProVersion = checkForProVersion();

        Boolean defaultValue = getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // defaults to true only for the notification widget on Android 10 and later
        boolean adaptToDarkMode = Boolean.valueOf(SettingsManager.getInstance().loadSetting(allWidgetSettings, Settings.AdaptToDarkMode, defaultValue.toString()));

        // The notification widget may adapt without the pro version; every other widget needs it.
        return (isProVersion || isNotificationWidget()) && adaptToDarkMode;
    }

    @Override
    public boolean disableToastsForSyncAndRefresh()
    {
        return disableToastsForSyncAndRefresh;
    }

    protected boolean checkForProVersion()
    {
        return Utility.isProVersion(context, appWidgetId);
    }

    @Override
    public void invertColorsOfConfig(Map<String,String> widgetSettings)
    {
        // Inverts the given map in place, only while the system is in dark mode and dark-mode
        // adaptation is enabled.
        if(Utility.isDarkMode(context) && adaptToDarkMode())
        {
            List<String> ignoredColorProperties = new ArrayList<>();
            ignoredColorProperties.add("ContactEventsSourceColor");
            ignoredColorProperties.add("TasksSourceColor");

            for (Map.Entry<String, String> entry : widgetSettings.entrySet()) {

                // Only keys containing "color" in any case are inverted; the now badge and the
                // contact and task source colors keep their values even in dark mode.
                if (!entry.getKey().toLowerCase().contains("color") ||
                        entry.getKey().contains(GeneralLayoutElements.BadgeNow.getIdentifier()) ||
                        entry.getKey().contains(Settings.ContactEventsSourceColor.getIdentifier()) ||
                        entry.getKey().contains(Settings.TasksSourceColor.getIdentifier()))
                    continue;

                int color = 0;
                try {
                    // Colors are stored as signed decimal ARGB, so opaque white is "-1".
                    // Unparsable values are left unchanged.
                    color = Integer.parseInt(entry.getValue());
                    int invertedColor = Utility.invertColor(color);

                    // Only the value is replaced, so the key set being iterated does not change.
                    entry.setValue(String.valueOf(invertedColor));

                    // a base panel that became pure black is replaced by a dark grey
                    if (entry.getKey().contains(GeneralLayoutElements.BasePanel.getIdentifier()) && invertedColor == Color.BLACK)
                        entry.setValue(String.valueOf(Color.rgb(0x21, 0x21, 0x21)));

                }
                catch (Exception exc)
                {
                    // value is not a color
                }
            }
        }
    }

}
