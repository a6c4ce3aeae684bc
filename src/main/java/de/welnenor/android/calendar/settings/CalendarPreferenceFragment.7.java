package de.welnenor.android.calendar.Settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import com.android.billingclient.api.PurchasesUpdatedListener;
import de.welnenor.android.calendar.SettingsManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {

    /**
     * Settings are stored per widget, and this id selects which widget's values are read.
     */
    int appWidgetId;
    SettingsHelper settingsHelper;

    private class MyListener implements Preference.OnPreferenceChangeListener {

        /**
         * Builds a new helper bound to this fragment on each call, so this does not depend on the
         * settingsHelper field being assigned.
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
         * Uses the shared settingsHelper field, which must be set first. When the default title
         * style is off, the font color stays editable only while the calendar color is not used.
         */
        public void updateTitleUseDefaultCompleted(Context context, boolean enabled) {
            settingsHelper.updateStateOfDependentSettingsForTitleCompleted(enabled);
            if (!enabled) {
                // An unset value falls back to "false". Boolean.valueOf gives false for any text
                // other than "true" (any case), which leaves the font color enabled.
                Boolean enabledCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorCompleted, Boolean.FALSE
                        .toString()));
                settingsHelper.updateFontColorCompleted(!enabledCalendarColor);
            }

        }

        /**
         * Same rule as for completed events, using the "now" settings.
         */
        public void updateTitleUseDefaultNow(Context context, boolean enabled) {
            settingsHelper.updateStateOfDependentSettingsForTitleNow(enabled);
            if (!enabled) {
                Boolean enabledCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorNow, Boolean.FALSE
                        .toString()));
                settingsHelper.updateFontColorNow(!enabledCalendarColor);
            }

        }

        public void updateTitleUseDefaultToday(Context context, boolean enabled) {
            settingsHelper.updateStateOfDependentSettingsForTitleToday(enabled);
            if (!enabled) {
                Boolean enabledCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorToday, Boolean.FALSE
                        .toString()));
                settingsHelper.updateFontColorToday(!enabledCalendarColor);
            }

        }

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
