/*
 * Handles change events for a color preference paired with a transparency seek bar and an optional
 * use-source-calendar-color switch, saving each change as a layout property of one widget. A
 * Builder fills the instance before it is attached as listener to those preferences.
 * onPreferenceChange picks its branch by comparing the preference key with the transparency id and
 * the two setting names. The color branch and the switch branch then refresh the sibling
 * preference found in the fragment.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;
import android.preference.Preference;

import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.SeekBarPreference;
import de.welnenor.android.agenda.Settings.Fragments.BasePreferenceFragment;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;

public class ColorWithTransparency implements Preference.OnPreferenceChangeListener {

    private final BasePreferenceFragment fragment;
    private final Context context;
    private final int appWidgetId;
    private boolean useSourceCalendarColorDefault;
    private String transparencyPreferenceId;
    /**
     * Both settings start as Settings.Null rather than null, so the getName() calls in
     * onPreferenceChange have an object to call even when the builder never set them.
     */
    private Settings useSourceCalendarColor = Settings.Null;
    private Settings color = Settings.Null;
    /**
     * Fallback used when no color is stored: it is passed as a string to loadSetting and parsed
     * back with Integer.valueOf.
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
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The transparency key is tested first, so if it ever equaled the color setting's name
        // this branch would win. A null transparencyPreferenceId simply fails the test, since
        // String.equals(null) is false.
        if (preference.getKey().equals(transparencyPreferenceId)) {
            // The stored color comes back as a decimal string and is parsed; a non-numeric value
            // throws NumberFormatException. Utility.getColorWithNormalizedAlpha combines it with
            // the seek bar value, and the combined color is saved under the color setting.
            int value = Integer.valueOf(SettingsManager.getInstance().loadSetting(preference.getContext(), appWidgetId, color, String.valueOf(defaultColor)));
            value = Utility.getColorWithNormalizedAlpha(value, newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(color, String.valueOf(value)));
        } else if (preference.getKey().equals(color.getName())) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(color, newValue.toString()));
            // Keeps the transparency seek bar in step with the alpha of the newly picked color.
            updateTransparencyPreference(newValue.toString());
        } else if (preference.getKey().equals(useSourceCalendarColor.getName())) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(useSourceCalendarColor, newValue.toString()));
            // Enables or disables the color preference to match the switch value just saved.
            updateListitemBackgroundSettingToday(preference.getContext());
        } else
            return false;

        // Returning true lets the Preference store newValue itself. The false above leaves keys
        // this object does not own unhandled and unpersisted.
        return true;
    }

    protected void updateListitemBackgroundSettingToday(Context context) {
        // Only a null passed through the builder stops here, because the field otherwise defaults
        // to Settings.Null.
        if (useSourceCalendarColor == null)
            return;
        // Reads the saved switch state, falling back to the constant rather than to
        // useSourceCalendarColorDefault. Boolean.valueOf yields true only for "true", ignoring
        // case, and a true value disables the color preference.
        boolean useSourceColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, useSourceCalendarColor, Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));
        final Preference backgroundColor = fragment.findPreference(color.getName());
        if (backgroundColor != null)
            backgroundColor.setEnabled(!useSourceColor);
    }

    protected void updateTransparencyPreference(String colorAsString) {
        Preference preference = fragment.findPreference(transparencyPreferenceId);
        // The preference under this id must be a SeekBarPreference, or the cast throws.
        // colorAsString must be a decimal integer for Integer.valueOf.
        if (preference != null)
            ((SeekBarPreference) preference).setValue(Utility.getNormalizedAlphaFromColor(Integer.valueOf(colorAsString)));
    }

    /**
     * Each chained call writes straight into one instance, and build returns that same object, so
     * builder calls made after build still change it.
     */
    public static class Builder {
        ColorWithTransparency preference;

        public Builder(Context context, BasePreferenceFragment fragment, int appWidgetId) {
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

        /**
         * Takes a boxed Boolean that is unboxed when stored, so passing null throws
         * NullPointerException.
         */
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
