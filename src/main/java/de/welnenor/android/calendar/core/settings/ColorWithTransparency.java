/*
 * Preference change listener that keeps one colour setting of a widget in step with a separate
 * transparency seek bar and an optional use-source-calendar-colour switch. It is built only
 * through Builder, which fills the fields of one instance and hands it out from build.
 * onPreferenceChange routes by preference key. The transparency key rewrites the stored colour's
 * alpha, the colour key stores the colour and moves the seek bar to match, and the switch key
 * stores the flag and enables or disables the colour picker. Every write goes through
 * SettingsManager as a layout property of the widget.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;
import android.preference.Preference;

import de.welnenor.android.calendar.core.preferences.SeekBarPreference;
import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

/**
 * Update logic for modifying color and transparency of layout elements.<br>
 * Checks if the transparency has changed and if so updates the color setting.
 */
public class ColorWithTransparency implements Preference.OnPreferenceChangeListener {

    private final int appWidgetId;
    private final BasePreferenceFragment fragment;
    private final Context context;
    // preference key of the transparency preference
    private String transparencyPreferenceId;
    /**
     * Starts as Settings.Null until the builder sets it; onPreferenceChange compares its name with
     * the changed key.
     */
    private Settings useSourceCalendarColor = Settings.Null;
    private boolean useSourceCalendarColorDefault;
    private Settings color = Settings.Null;
    /**
     * Fallback used when no colour is stored yet; it is passed to the settings loader as a decimal
     * string.
     */
    private int defaultColor = 1;

    private ColorWithTransparency(Context context, BasePreferenceFragment fragment, int appWidgetId) {
        this.appWidgetId = appWidgetId;
        this.fragment = fragment;
        this.context = context;
    }

    private void setColor(Settings color) {
        this.color = color;
    }

    private void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    private void setTransparencyPreferenceId(String transparencyPreferenceId) {
        this.transparencyPreferenceId = transparencyPreferenceId;
    }

    private void setUseSourceCalendarColor(Settings useSourceCalendarColor) {
        this.useSourceCalendarColor = useSourceCalendarColor;
    }

    private void setUseSourceCalendarColorDefault(boolean useSourceCalendarColorDefault) {
        this.useSourceCalendarColorDefault = useSourceCalendarColorDefault;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public Settings getColorSetting() {
        return color;
    }

    public Context getContext() {
        return context;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public String getTransparencyPreferenceId() {
        return transparencyPreferenceId;
    }

    public Settings getUseSourceCalendarColor() {
        return useSourceCalendarColor;
    }

    public boolean getUseSourceCalendarColorDefault() {
        return useSourceCalendarColorDefault;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // handle transparency
        if (preference.getKey().equals(transparencyPreferenceId)) {
            // The stored colour is read as a decimal int, falling back to defaultColor; a
            // non-numeric stored value throws NumberFormatException.
            int currentColorInt = Integer.valueOf(SettingsManager.getInstance().loadSetting(preference.getContext(),
                    appWidgetId,
                    color,
                    String.valueOf(defaultColor)));
            // Utility combines the stored colour with the new seek bar value in o. The result is
            // saved under the colour setting, not under the transparency key.
            int alphaNormalizedInt = Utility.getColorWithNormalizedAlpha(currentColorInt, o.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(),
                    appWidgetId,
                    new SettingsManager.SimpleSetting(color, String.valueOf(alphaNormalizedInt)));
            return true;
        }

        // color change
        if (preference.getKey().equals(color.getName())) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(),
                    appWidgetId,
                    new SettingsManager.SimpleSetting(color, o.toString()));
            // Keeps the seek bar in step with the alpha of the newly picked colour.
            updateTransparencyPreference(o.toString());
            return true;
        }
        // disable/enable
        else if (preference.getKey().equals(useSourceCalendarColor.getName())) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(),
                    appWidgetId,
                    new SettingsManager.SimpleSetting(useSourceCalendarColor, o.toString()));
            // Only the enabled state of the colour picker changes; the stored colour is left as it
            // is.
            updateListitemBackgroundSettingToday(preference.getContext());
            return true;
        }
        // Keys this listener does not own return false, which tells the framework not to update
        // the preference's value.
        return false;
    }

    protected void updateListitemBackgroundSettingToday(Context context) {
        // Only a null setting is skipped; the default Settings.Null passes and is loaded like any
        // other.
        if (useSourceCalendarColor == null) {
            return;
        }

        // The default is the list-item-today constant for every instance, whichever colour this
        // instance manages.
        Boolean useSourceCalendarColorToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,
                appWidgetId,
                useSourceCalendarColor,
                Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));

        Preference pref = fragment.findPreference(color.getName());
        // While the source calendar colour is in use the colour picker is disabled, and otherwise
        // it is enabled; if the picker is not on the screen, nothing happens.
        boolean useSourceColor = Boolean.valueOf(useSourceCalendarColorToday);
        if (pref != null) pref.setEnabled(!useSourceColor);
    }

    protected void updateTransparencyPreference(String stringValue) {
        Preference pref = fragment.findPreference(transparencyPreferenceId);
        // The transparency preference is cast to SeekBarPreference, and stringValue must be a
        // decimal colour int or parsing throws.
        if (pref != null) {
            ((SeekBarPreference) pref).setValue(Utility.getNormalizedAlphaFromColor(Integer.valueOf(stringValue)));
        }
    }

    /**
     * Each setter returns the builder for chaining, and build returns the same instance on every
     * call. One builder therefore yields exactly one listener.
     */
    public static class Builder {
        ColorWithTransparency preference;

        public Builder(Context context,
                       BasePreferenceFragment fragment,
                       int appWidgetId) {
            preference = new ColorWithTransparency(context, fragment, appWidgetId);
        }

        public ColorWithTransparency build() {
            return preference;
        }

        public Builder color(Settings color) {
            preference.setColor(color);
            return this;
        }

        public Builder colorDefaultValue(int defaultColor) {
            preference.setDefaultColor(defaultColor);
            return this;
        }

        public Builder transparencyPreferenceId(String transparencyPreferenceId) {
            preference.setTransparencyPreferenceId(transparencyPreferenceId);
            return this;
        }

        public Builder useSourceCalendarColorDefault(Boolean useSourceCalendarColorDefault) {
            preference.setUseSourceCalendarColorDefault(useSourceCalendarColorDefault);
            return this;
        }

        public Builder useSourceCalendarColorSetting(Settings useSourceCalendarColor) {
            preference.setUseSourceCalendarColor(useSourceCalendarColor);
            return this;
        }

    }
}
