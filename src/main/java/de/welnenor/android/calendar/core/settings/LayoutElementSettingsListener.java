/*
 * Turns edits in one layout element's style preference screen into saved widget settings.
 * onPreferenceChange matches the changed preference's key against the full preference ids built
 * from an empty LayoutElementSettings for the identifier. It then copies the new value into a
 * fresh settings object and passes it to SettingsManager for this widget id. Along the way it
 * keeps related controls in step: a color change moves its transparency seek bar, and a "use
 * source calendar color" toggle enables or disables the matching color picker. Transparency edits
 * first load the stored settings so that the current color can be combined with the new alpha.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;
import android.preference.Preference;

import de.welnenor.android.calendar.core.preferences.SeekBarPreference;
import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.utility.Utility;

/**
 * Related LayoutElementSettings: {@link SettingsManager.LayoutElementSettings}
 */
public class LayoutElementSettingsListener implements Preference.OnPreferenceChangeListener {

    private final int appWidgetId;
    private final BasePreferenceFragment fragment;
    private final Context context;
    private final LayoutSettingIdentifier settingIdentifier;
    /**
     * Empty settings object kept only to derive preference ids through convertToPreferenceId; none
     * of its values are read.
     */
    private SettingsManager.LayoutElementSettings settings;

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public String getBackgroundId() {
        return settings.convertToPreferenceId(settings.keyBackgroundColor());
    }

    public String getBackgroundUseSrcCalendarColorId() {
        return settings.convertToPreferenceId(settings.keyBackgroundUseSourceCalendarColor());
    }

    public String getBoldId() {
        return settings.convertToPreferenceId(settings.keyBold());
    }

    public Context getContext() {
        return context;
    }

    public String getFontColorId() {
        return settings.convertToPreferenceId(settings.keyFontColor());
    }

    public String getFontSizeId() {
        return settings.convertToPreferenceId(settings.keyFontSize());
    }

    public String getFontUseSrcCalendarColorId() {
        return settings.convertToPreferenceId(settings.keyFontUseSourceCalendarColor());
    }

    public BasePreferenceFragment getFragment() {
        return fragment;
    }

    public String getItalicId() {
        return settings.convertToPreferenceId(settings.keyItalic());
    }

    public LayoutSettingIdentifier getLayoutSettingIdentifier() {
        return settingIdentifier;
    }

    public String getStrikethroughId() {
        return settings.convertToPreferenceId(settings.keyStrikeThrough());
    }

    public String getTypefaceId() {
        return settings.convertToPreferenceId(settings.keyTypeface());
    }

    public String getUnderlinedId() {
        return settings.convertToPreferenceId(settings.keyUnderlined());
    }

    public LayoutElementSettingsListener(Context context, BasePreferenceFragment fragment, int appWidgetId, LayoutSettingIdentifier layoutSettingIdentifier) {
        this.appWidgetId = appWidgetId;
        this.fragment = fragment;
        this.context = context;
        this.settingIdentifier = layoutSettingIdentifier;
        // Must be set before any id getter runs, since every id getter goes through this object.
        this.settings = SettingsManager.createEmptySettings(this.settingIdentifier);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Fresh empty settings that shadow the field, so each save carries just the one value
        // changed by this event.
        SettingsManager.LayoutElementSettings settings = SettingsManager.createEmptySettings(settingIdentifier);

        // Keys are matched as suffixes of the full ids, and the first matching branch wins, so the
        // order of these checks decides ties.
        if (getFontColorId().endsWith(preference.getKey())) {
            Integer integerValue = (Integer) newValue;
            settings.setFontColor(integerValue);
            // change transparency
            Preference transparencyPreference = getFragment().findPreference(getFontColorId() + "_transparency");
            if (transparencyPreference != null) {
                ((SeekBarPreference) transparencyPreference).setValue(Utility.getNormalizedAlphaFromColor(integerValue));
            }
        } else if ((getFontColorId() + "_transparency").endsWith(preference.getKey())) {

            // get current settings to apply only changed transparency
            SettingsManager.LayoutElementSettings loadedSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, settingIdentifier);
            // Fills in defaults on the loaded settings so that fontColor() below has a value to
            // combine with the new alpha.
            fragment.setupDefaults(loadedSettings);

            // Keeps the stored font color and swaps in only the alpha taken from the seek bar's
            // normalized value.
            settings.setFontColor(Utility.getColorWithNormalizedAlpha(loadedSettings.fontColor(), newValue.toString()));
        } else if ((getBackgroundId() + "_transparency").endsWith(preference.getKey())) {

            // get current settings to apply only changed transparency
            SettingsManager.LayoutElementSettings loadedSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, settingIdentifier);
            fragment.setupDefaults(loadedSettings);

            // Same as the font transparency branch, applied to the stored background color.
            settings.setBackgroundColor(Utility.getColorWithNormalizedAlpha(loadedSettings.backgroundColor(), newValue.toString()));
        } else if (getFontSizeId().endsWith(preference.getKey())) {
            settings.setFontSize((Integer) newValue);
        } else if (getBackgroundId().endsWith(preference.getKey())) {
            Integer i = ((Integer) newValue);
            settings.setBackgroundColor(i);
            // change transparency
            Preference transparencyPreference = getFragment().findPreference(getBackgroundId() + "_transparency");
            if (transparencyPreference != null) {
                ((SeekBarPreference) transparencyPreference).setValue(Utility.getNormalizedAlphaFromColor(i));
            }
        } else if (getItalicId().endsWith(preference.getKey())) {
            settings.setItalic(Boolean.valueOf(newValue.toString()));
        } else if (getBoldId().endsWith(preference.getKey())) {
            settings.setBold(Boolean.valueOf(newValue.toString()));
        } else if (getStrikethroughId().endsWith(preference.getKey())) {
            settings.setStrikeThrough(Boolean.valueOf(newValue.toString()));
        } else if (getUnderlinedId().endsWith(preference.getKey())) {
            settings.setUnderlined(Boolean.valueOf(newValue.toString()));
        } else if (getTypefaceId().endsWith(preference.getKey())) {
            settings.setTypeface(newValue.toString());
        } else if (getFontUseSrcCalendarColorId().endsWith(preference.getKey())) {
            boolean sourceCalendarColor = Boolean.valueOf(newValue.toString());
            settings.setFontUseSourceCalendarColor(sourceCalendarColor);
            Preference fontColor = getFragment().findPreference(getFontColorId());
            if (fontColor != null)
                fontColor.setEnabled(!sourceCalendarColor);
        } else if (getBackgroundUseSrcCalendarColorId().endsWith(preference.getKey())) {
            boolean sourceCalendarColor = Boolean.valueOf(newValue.toString());
            settings.setBackgroundUseSourceCalendarColor(sourceCalendarColor);
            Preference backgroundColor = getFragment().findPreference(getBackgroundId());
            if (backgroundColor != null)
                backgroundColor.setEnabled(!sourceCalendarColor);
        } else {
            // Unknown keys return false without saving, which tells Android to reject the
            // preference change.
            return false;
        }

        // Uses the preference's own context for saving, while the load calls above use the context
        // given to the constructor.
        SettingsManager.getInstance().save(preference.getContext(), appWidgetId, settings);
        return true;
    }

}
