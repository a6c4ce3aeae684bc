/*
 * Binds the badge preference screen of a widget to its stored settings: initSettings inflates the
 * preference XML, limits features for the notification widget and then runs loadSettings.
 * loadSettings reads each value through the SettingsManager singleton for this appWidgetId and
 * pushes it into the checkbox, colour picker and seekbar preferences. Enabled states form two
 * groups, one for the now badge under use_badges and one for the soon/upcoming badge, and both are
 * recomputed on load and on change. onSettingChanged adjusts enabled states or rewrites
 * transparent badge backgrounds before handing on to the base class.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;

public class BadgeSettingsFragment extends BasePreferenceFragment {

    /**
     * Enables the now-badge preferences under the master switch. The two colour pickers also
     * require the calendar colour option to be off, and that option is re-read from storage rather
     * than taken from the preference. Example: enabled true with calendar colour true disables
     * both pickers but leaves the calendar colour and border checkboxes enabled.
     */
    private void setupEnabledStatusBadgeSettings(boolean enabled){
        Boolean useCalendarColorForBadge = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadgesColorFromCalendar, "false"));

        settingsHelper.checkbox("use_calendar_color_for_badge", useCalendarColorForBadge);

        settingsHelper.setEnabled("badge_now_font_color", enabled && !useCalendarColorForBadge);
        settingsHelper.setEnabled("badge_now_background_color", enabled && !useCalendarColorForBadge);
        settingsHelper.setEnabled("use_calendar_color_for_badge", enabled);
        settingsHelper.setEnabled("badge_bordered", enabled);
    }

    /**
     * Applies the soon/upcoming switch to its own checkbox and enables or disables the today font,
     * background and border preferences as one group.
     */
    private void setupEnabledStatusSoonUpcomingBadgeSettings(boolean enabled){
        settingsHelper.checkbox("use_badges_soon_upcoming", enabled);

        settingsHelper.setEnabled("badge_today_font_color", enabled);
        settingsHelper.setEnabled("badge_today_background_color", enabled);
        settingsHelper.setEnabled("badge_bordered_soon_upcoming", enabled);
    }

    @Override
    public void initSettings() {
        // The XML must be inflated before the helpers below look preferences up by key.
        addPreferencesFromResource(R.xml.badge_settings);

        disableUnavailableFeaturesOfNotificationWidget();

        loadSettings();
    }

    @Override
    public void loadSettings() {
        // Stored values are strings, and Boolean.valueOf yields true only for "true" ignoring
        // case, so any other stored text reads as false.
        Boolean useCalendarColorForBadge = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadgesColorFromCalendar, "false"));
        Boolean useBadges = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadges, "true"));
        Boolean badgeBordered = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.BadgeBordered, String.valueOf(Constants.BADGE_BORDERED)));
        Boolean badgeBorderedForSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.BadgeBorderedForSoonUpcoming, String.valueOf(Constants.BADGE_BORDERED)));


        settingsHelper.checkbox("use_calendar_color_for_badge", useCalendarColorForBadge);

        // Runs after the calendar colour checkbox is set so the enabled states match it;
        // setupEnabledStatusBadgeSettings also reads that option again itself.
        setupEnabledStatusBadgeSettings(useBadges);

        Boolean useBadgesForSoonUpcoming = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadgesForSoonUpcoming, "true"));
        setupEnabledStatusSoonUpcomingBadgeSettings(useBadgesForSoonUpcoming);
        settingsHelper.checkbox("use_badges_soon_upcoming", useBadgesForSoonUpcoming);

        // The BadgeToday settings feed the soon/upcoming pickers and the BadgeNow settings feed
        // the now pickers, matching the keys used in onSettingChanged.
        SettingsManager.LayoutElementSettings todayBadgeSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeToday);
        settingsHelper.colorPicker("badge_today_font_color", todayBadgeSettings.fontColor());
        settingsHelper.colorPicker("badge_today_background_color", todayBadgeSettings.backgroundColor());

        SettingsManager.LayoutElementSettings futureBadgeSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeNow);
        settingsHelper.colorPicker("badge_now_font_color", futureBadgeSettings.fontColor());
        settingsHelper.colorPicker("badge_now_background_color", futureBadgeSettings.backgroundColor());

        // Integer.valueOf throws NumberFormatException if the stored radius is not decimal integer
        // text.
        settingsHelper.seekbar("badges_border_radius", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.BadgesBorderRadius, String.valueOf(Constants.BADGE_DEFAULT_RADIUS))));
        settingsHelper.checkbox("round_badges", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RoundBadges, "true")));

        settingsHelper.checkbox("use_badges", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadges, "true")));
        settingsHelper.checkbox("badge_bordered", badgeBordered);
        settingsHelper.checkbox("badge_bordered_soon_upcoming", badgeBorderedForSoonUpcoming);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Every branch falls through to the base implementation with the same arguments, so the steps
     * here only add side effects before it runs. newValue is read through toString, so the
     * switches expect boolean text and the colour pickers integer text.
     */
    @Override
    public  void onSettingChanged(final String arg, final Preference preference, Object newValue, boolean cancelProcessing) {

        String key = preference.getKey();

        if(key.equals("use_badges")){
            setupEnabledStatusBadgeSettings(Boolean.valueOf(newValue.toString()));
        }
        else if(key.equals("use_badges_soon_upcoming")){
            setupEnabledStatusSoonUpcomingBadgeSettings(Boolean.valueOf(newValue.toString()));
        }
        else{
            SettingsManager.LayoutElementSettings layoutElementSettings = null;

            if(preference.getKey().equals("badge_bordered")){
                layoutElementSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeNow);

                // A fully transparent stored background is replaced by black with alpha 1, which
                // is barely visible but not equal to Color.TRANSPARENT. The saved object is a
                // fresh empty BadgeNow settings object carrying only that background.
                if(layoutElementSettings.backgroundColor() == Color.TRANSPARENT) {
                    layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
                    layoutElementSettings.setBackgroundColor(Color.argb(1, 0, 0, 0));
                    SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                }
            }
            else if(preference.getKey().equals("badge_bordered_soon_upcoming")){
                layoutElementSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeToday);

                if(layoutElementSettings.backgroundColor() == Color.TRANSPARENT) {
                    layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
                    layoutElementSettings.setBackgroundColor(Color.argb(1, 0, 0, 0));
                    SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                }
            }
            else if(preference.getKey().equals("badge_now_background_color")){
                // Same substitution as for the border options, but tested on the newly chosen
                // colour instead of the stored one.
                if(Integer.valueOf(newValue.toString()) == Color.TRANSPARENT) {
                    layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
                    layoutElementSettings.setBackgroundColor(Color.argb(1, 0, 0, 0));
                    SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                }

            }
            else if(preference.getKey().equals("badge_today_background_color")){
                if(Integer.valueOf(newValue.toString()) == Color.TRANSPARENT) {
                    layoutElementSettings = SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeToday);
                    layoutElementSettings.setBackgroundColor(Color.argb(1, 0, 0, 0));
                    SettingsManager.getInstance().save(preference.getContext(), appWidgetId, layoutElementSettings);
                }
            }
            else if(preference.getKey().equals("use_calendar_color_for_badge")){
                // Passes true as the master state, so the now-badge group is enabled whatever the
                // use_badges value is, and only the calendar colour option decides the colour
                // pickers.
                setupEnabledStatusBadgeSettings(true);
            }
        }

        super.onSettingChanged(arg, preference, newValue, cancelProcessing);
    }
}
