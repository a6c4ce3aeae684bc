/*
 * Turns a change on any preference of one layout element into a saved settings object for one
 * widget. That covers colors, transparencies, font size, style flags, typeface and source-color
 * switches. The expected preference ids come from an empty settings template made for the
 * element's identifier, and onPreferenceChange tests the changed key against them in a fixed
 * order. The matching branch puts only that one property into a fresh settings object, which is
 * then saved. The color and switch branches also update sibling preferences in the fragment.
 */
package de.welnenor.android.agenda.Settings;

import android.content.Context;
import android.preference.Preference;

import de.welnenor.android.agenda.Layout.LayoutSettingIdentifier;
import de.welnenor.android.agenda.SeekBarPreference;
import de.welnenor.android.agenda.Settings.Fragments.BasePreferenceFragment;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Utility;

public class LayoutElementSettingsListener implements Preference.OnPreferenceChangeListener {

    private final BasePreferenceFragment fragment;
    private final Context context;
    private final int appWidgetId;
    private SettingsManager.LayoutElementSettings settings;
    private final LayoutSettingIdentifier settingIdentifier;

    public LayoutElementSettingsListener(Context context, BasePreferenceFragment fragment, int appWidgetId, LayoutSettingIdentifier settingIdentifier) {
        this.appWidgetId = appWidgetId;
        this.fragment = fragment;
        this.context = context;
        this.settingIdentifier = settingIdentifier;
        // In this class the template only supplies keys for the id getters and never holds user
        // values.
        settings = SettingsManager.createEmptySettings(this.settingIdentifier);
    }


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

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsManager.LayoutElementSettings newSettings = SettingsManager.createEmptySettings(settingIdentifier);
        // Keys are matched with endsWith, so a key equal to a whole id or to a suffix of one
        // matches. The first matching branch in this chain wins, so the order of the tests
        // matters.
        if (getFontColorId().endsWith(preference.getKey())) {
            // Color pickers must deliver an Integer, or the cast throws ClassCastException. The
            // companion seek bar, found by the color id plus "_transparency", is set to the new
            // color's alpha.
            Integer value = (Integer) newValue;
            newSettings.setFontColor(value);
            Preference fontOpacity = fragment.findPreference(getFontColorId() + "_transparency");
            if (fontOpacity != null)
                ((SeekBarPreference) fontOpacity).setValue(Utility.getNormalizedAlphaFromColor(value));
        } else if ((getFontColorId() + "_transparency").endsWith(preference.getKey())) {
            // The seek bar delivers only an alpha value. So the stored settings are loaded and
            // passed through the fragment's setupDefaults before fontColor is read, and the new
            // alpha is combined with that color.
            SettingsManager.LayoutElementSettings storedSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, settingIdentifier);
            fragment.setupDefaults(storedSettings);
            Integer value = Utility.getColorWithNormalizedAlpha(storedSettings.fontColor(), newValue.toString());
            newSettings.setFontColor(value);
        } else if ((getBackgroundId() + "_transparency").endsWith(preference.getKey())) {
            SettingsManager.LayoutElementSettings storedSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, settingIdentifier);
            fragment.setupDefaults(storedSettings);
            Integer value = Utility.getColorWithNormalizedAlpha(storedSettings.backgroundColor(), newValue.toString());
            newSettings.setBackgroundColor(value);
        } else if (getFontSizeId().endsWith(preference.getKey())) {
            // Font size values must also arrive as Integer.
            newSettings.setFontSize((Integer) newValue);
        } else if (getBackgroundId().endsWith(preference.getKey())) {
            Integer value = (Integer) newValue;
            newSettings.setBackgroundColor(value);
            Preference bgOpacity = fragment.findPreference(getBackgroundId() + "_transparency");
            if (bgOpacity != null)
                ((SeekBarPreference) bgOpacity).setValue(Utility.getNormalizedAlphaFromColor(value));
        } else if (getItalicId().endsWith(preference.getKey())) {
            // Style switches are parsed through toString, so only "true" in any letter case gives
            // true.
            newSettings.setItalic(Boolean.valueOf(newValue.toString()));
        } else if (getBoldId().endsWith(preference.getKey())) {
            newSettings.setBold(Boolean.valueOf(newValue.toString()));
        } else if (getStrikethroughId().endsWith(preference.getKey())) {
            newSettings.setStrikeThrough(Boolean.valueOf(newValue.toString()));
        } else if (getUnderlinedId().endsWith(preference.getKey())) {
            newSettings.setUnderlined(Boolean.valueOf(newValue.toString()));
        } else if (getTypefaceId().endsWith(preference.getKey())) {
            newSettings.setTypeface(newValue.toString());
        } else if (getFontUseSrcCalendarColorId().endsWith(preference.getKey())) {
            // Turning on the source-calendar color disables the matching color picker, and turning
            // it off enables the picker again.
            boolean useSourceColor = Boolean.valueOf(newValue.toString());
            newSettings.setFontUseSourceCalendarColor(useSourceColor);
            Preference fontColor = fragment.findPreference(getFontColorId());
            if (fontColor != null)
                fontColor.setEnabled(!useSourceColor);
        } else if (getBackgroundUseSrcCalendarColorId().endsWith(preference.getKey())) {
            boolean useSourceColor = Boolean.valueOf(newValue.toString());
            newSettings.setBackgroundUseSourceCalendarColor(useSourceColor);
            Preference backgroundColor = fragment.findPreference(getBackgroundId());
            if (backgroundColor != null)
                backgroundColor.setEnabled(!useSourceColor);
        } else
            return false;

        // The saved object carries only the property set above. Returning true then lets the
        // preference keep its new value, while unknown keys return false and save nothing.
        SettingsManager.getInstance().save(preference.getContext(), appWidgetId, newSettings);
        return true;
    }

}
