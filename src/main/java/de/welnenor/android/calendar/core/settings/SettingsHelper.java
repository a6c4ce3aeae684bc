/*
 * Binds the preferences of a settings screen to stored values and to one shared change listener,
 * looking each one up by key in the held PreferenceFragment. A binder method finds the preference
 * and does nothing (or returns null) when the key is not on the screen; otherwise it attaches the
 * listener and writes the value, and sometimes a summary. layoutElement and colorWithTransparency
 * load stored settings through SettingsManager, pass them to several binders, and register their
 * argument as an extra listener, so the listener given to the constructor must be a MyListener.
 * The remaining helpers enable or disable groups of fixed keys.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;

import de.welnenor.android.calendar.core.preferences.SeekBarPreference;
import de.welnenor.android.calendar.core.preferences.TimePreference;
import de.welnenor.android.calendar.core.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.core.settings.fragments.MyListener;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.utility.Utility;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class SettingsHelper {

    /**
     * Fragment that every lookup searches; updateLayoutElementSettingsState has a parameter of the
     * same name that hides it inside that method.
     */
    PreferenceFragment preferenceFragment;
    /**
     * The one listener attached to every preference bound here; layoutElement and
     * colorWithTransparency cast it to MyListener, so a listener of any other type makes them
     * throw ClassCastException.
     */
    Preference.OnPreferenceChangeListener listener;

    public SettingsHelper(PreferenceFragment preferenceFragment, Preference.OnPreferenceChangeListener listener){
        this.preferenceFragment = preferenceFragment;
        this.listener = listener;
    }

    /**
     * The number input type limits the edit dialog to digit entry before the text and summary are
     * written. An absent id is a silent no-op, but a preference of another type under that id
     * fails the cast.
     */
    public void number(String id, String value, String summary){
        EditTextPreference preference = (EditTextPreference) preferenceFragment.findPreference(id);
        if (preference == null) return;
        preference.setOnPreferenceChangeListener(listener);
        preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        preference.setText(value);
        preference.setSummary(summary);
    }

    /**
     * Plain text input with single-line mode turned off and up to 50 visible lines, so the dialog
     * can take multi-line entries.
     */
    public void textMultiline(String id, String value, String summary){
        EditTextPreference preference = (EditTextPreference) preferenceFragment.findPreference(id);
        if (preference == null) return;
        preference.setOnPreferenceChangeListener(listener);
        preference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        preference.getEditText().setSingleLine(false);
        preference.getEditText().setMaxLines(50);
        preference.setText(value);
        preference.setSummary(summary);
    }

    /**
     * Works like the summary variant but leaves the summary unchanged and returns the preference
     * so the caller can finish it; null means the id is not on this screen.
     */
    public EditTextPreference number(String id, String value){
        EditTextPreference preference = (EditTextPreference) preferenceFragment.findPreference(id);
        if (preference == null) return null;
        preference.setOnPreferenceChangeListener(listener);
        preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        preference.setText(value);
        return preference;
    }

    /**
     * Selects value and shows the matching entry label as the summary, with each % doubled so the
     * label is not read as a format pattern (entry "50%" becomes "50%%"). If value matches no
     * entry, getEntry() is null and String.valueOf makes the summary the text "null".
     */
    public ListPreference list(String id, String value){
        ListPreference preference = (ListPreference) preferenceFragment.findPreference(id);
        if (preference == null) return null;
        preference.setOnPreferenceChangeListener(listener);
        preference.setValue(value);
        preference.setSummary(String.valueOf(preference.getEntry()).replaceAll("%", "%%"));
        return preference;
    }

    /**
     * Same as list, except that when no entry matches value the summary becomes null instead of
     * the text "null".
     */
    public ListPreference listWithValueAsSummary(String id, String value){
        ListPreference preference = (ListPreference) preferenceFragment.findPreference(id);
        if (preference == null) return null;
        preference.setOnPreferenceChangeListener(listener);
        preference.setValue(value);
        preference.setSummary(preference.getEntry() == null ? null : preference.getEntry().toString().replace("%", "%%"));
        return preference;
    }

    /**
     * Writes text and summary without attaching the listener, so it suits refreshing a preference
     * that was already bound.
     */
    public void setValue(String id, String value, String summary){
        EditTextPreference preference = (EditTextPreference) preferenceFragment.findPreference(id);
        if (preference != null) {
            preference.setText(value);
            preference.setSummary(summary);
        }
    }

    /**
     * Sets the colour through forceSetValue only; no listener is attached.
     */
    public void colorPickerValue(String id, int value){
        AmbilWarnaPreference preference = (AmbilWarnaPreference) preferenceFragment.findPreference(id);
        if (preference != null) {
            preference.forceSetValue(value);
        }
    }

    /**
     * Attaches the listener to a preference of any type without touching its value, e.g. the
     * typeface choice in layoutElement.
     */
    public void preference(String id){
        Preference preference = (Preference) preferenceFragment.findPreference(id);
        if (preference == null) return;
        preference.setOnPreferenceChangeListener(listener);
    }

    /**
     * A null value attaches the listener but keeps the picker's current colour.
     */
    public void colorPicker(String id, Integer value){
        AmbilWarnaPreference preference = (AmbilWarnaPreference) preferenceFragment.findPreference(id);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(listener);
            if (value != null) preference.forceSetValue(value);
        }
    }

    /**
     * Makes sure empty settings exist for the identifier before loading, then disables the font
     * and background colour pickers whose "use source calendar colour" flag is set, since the
     * colour then comes from the calendar.
     */
    public void updateLayoutElementSettingsState(BasePreferenceFragment preferenceFragment, int appWidgetId, LayoutSettingIdentifier layoutSettingIdentifier){
        SettingsManager.createEmptySettings(layoutSettingIdentifier);

        SettingsManager.LayoutElementSettings setting = SettingsManager.getInstance().loadSetting(preferenceFragment.getActivity().getApplicationContext(), appWidgetId, layoutSettingIdentifier);

        // Fontcolor
        Boolean isFontColorSourceCalendarColor = setting.fontColorUseSourceCalendarColor();
        Preference fontColor = preferenceFragment.findPreference(setting.convertToPreferenceId(setting.keyFontColor()));
        if (fontColor != null)
            fontColor.setEnabled(!isFontColorSourceCalendarColor);

        // Background
        Boolean isBackgroundColorSourceCalendarColor = setting.backgroundColorUseSourceCalendarColor();
        Preference backgroundColor = preferenceFragment.findPreference(setting.convertToPreferenceId(setting.keyBackgroundColor()));
        if (backgroundColor != null)
            backgroundColor.setEnabled(!isBackgroundColorSourceCalendarColor);
    }

    /**
     * Steps run in a fixed order: the fragment's defaults are applied from the loaded setting
     * first, then every control is bound, and last the argument is registered with the shared
     * MyListener so it receives later changes.
     */
    public void layoutElement(LayoutElementSettingsListener listener){
        int appWidgetId = listener.getAppWidgetId();
        Context context = listener.getContext();
        SettingsManager.LayoutElementSettings setting = SettingsManager.getInstance().loadSetting(context, appWidgetId, listener.getLayoutSettingIdentifier());

        listener.getFragment().setupDefaults(setting);

        preference(listener.getTypefaceId());
        colorPicker(listener.getFontColorId(), setting.fontColor());
        // The transparency slider's key is the colour key plus "_transparency" (e.g. "a" gives
        // "a_transparency"), and its value is the alpha of the stored colour as normalized by
        // Utility.
        seekbar(listener.getFontColorId() + "_transparency", Utility.getNormalizedAlphaFromColor(setting.fontColor()));
        colorPicker(listener.getBackgroundId(), setting.backgroundColor());
        seekbar(listener.getBackgroundId() + "_transparency", Utility.getNormalizedAlphaFromColor(setting.backgroundColor()));
        checkbox(listener.getItalicId(), setting.italic());
        checkbox(listener.getBoldId(), setting.bold());
        checkbox(listener.getUnderlinedId(), setting.underlined());
        checkbox(listener.getStrikethroughId(), setting.strikeThrough());
        number(listener.getFontSizeId(), String.valueOf(setting.fontSize()));

        // Source calendar color
        checkbox(listener.getFontUseSrcCalendarColorId(), setting.fontColorUseSourceCalendarColor());
        checkbox(listener.getBackgroundUseSrcCalendarColorId(), setting.backgroundColorUseSourceCalendarColor());

        ((MyListener)this.listener).addAdditionalListener(listener);
    }

    /**
     * Binds a colour picker, an optional transparency slider and an optional "use source calendar
     * colour" switch for one colour setting. The argument is registered as an extra listener only
     * when it has a source-calendar setting.
     */
    public void colorWithTransparency(ColorWithTransparency colorWithTransparency){
        int appWidgetId = colorWithTransparency.getAppWidgetId();
        Context context = colorWithTransparency.getContext();

        // The setting is stored as a string, so the default colour is passed as text and the
        // result is parsed back; a stored value that is not a decimal int makes Integer.valueOf
        // throw NumberFormatException.
        Integer colorToUse = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, colorWithTransparency.getColorSetting(), String.valueOf(colorWithTransparency.getDefaultColor())));
        colorPicker(colorWithTransparency.getColorSetting().getName(), colorToUse);
        // The slider is skipped when no transparency id is given or it is empty.
        if (colorWithTransparency.getTransparencyPreferenceId() != null && !colorWithTransparency.getTransparencyPreferenceId().isEmpty())
            seekbar(colorWithTransparency.getTransparencyPreferenceId(), Utility.getNormalizedAlphaFromColor(colorToUse));


        // Source calendar color
        if (colorWithTransparency.getUseSourceCalendarColor() != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other stored
            // text counts as false.
            Boolean isSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, colorWithTransparency.getUseSourceCalendarColor(), String.valueOf(colorWithTransparency.getUseSourceCalendarColorDefault())));
            checkbox(colorWithTransparency.getUseSourceCalendarColor().getName(), isSourceCalendarColor);
            // The picker is disabled while the calendar colour is used, mirroring
            // updateLayoutElementSettingsState.
            setEnabled(colorWithTransparency.getColorSetting().getName(), !isSourceCalendarColor);

            ((MyListener)this.listener).addAdditionalListener(colorWithTransparency);
        }
    }

    /**
     * Unlike the other binders, this one checks the type first and skips a preference that is not
     * a SeekBarPreference instead of throwing on the cast.
     */
    public void seekbar(String id, int progress){
        Preference preference = preferenceFragment.findPreference(id);
        if (preference == null || !(preference instanceof SeekBarPreference)) return;
        SeekBarPreference preference1 = (SeekBarPreference) preference;
        preference1.setOnPreferenceChangeListener(listener);
        preference1.setValue(progress);
    }

    /**
     * Expects a SwitchPreference despite its name; a null value attaches the listener but leaves
     * the switch state unchanged.
     */
    public void checkbox(String id, Boolean value){
        SwitchPreference preference = (SwitchPreference) preferenceFragment.findPreference(id);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(listener);
            if (value != null) preference.setChecked(value);
        }
    }

    /**
     * Both null and -1 count as no time. Any other value is passed to setDefaultValue, not set as
     * the preference's current value.
     */
    public void timePicker(String id, Long value){
        TimePreference preference = (TimePreference) preferenceFragment.findPreference(id);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(listener);
            if (value != null && value != -1) preference.setDefaultValue(value);
        }
    }

    /**
     * Changes the switch state without attaching the listener.
     */
    public void setChecked(String id, boolean value){
        SwitchPreference preference = (SwitchPreference) preferenceFragment.findPreference(id);
        if (preference != null) preference.setChecked(value);
    }

    /**
     * Shared toggle for every helper below; keys missing from the screen are ignored.
     */
    public void setEnabled(String id, boolean value){
        Preference preference = preferenceFragment.findPreference(id);
        if (preference != null) preference.setEnabled(value);
    }


    /**
     * The font-colour helpers pass the flag through unchanged, whereas the dependent-settings
     * helpers below negate it.
     */
    public void updateFontColorGeneral(boolean enabled){
        setEnabled("first_row_color", enabled);
    }

    public void updateFontColorNow(boolean enabled){
        setEnabled("first_row_color_now", enabled);
    }

    public void updateFontColorToday(boolean enabled){
        setEnabled("first_row_color_today", enabled);
    }

    public void updateFontColorTomorrow(boolean enabled){
        setEnabled("first_row_color_tomorrow", enabled);
    }

    public void updateFontColorCompleted(boolean enabled){
        setEnabled("first_row_color_completed", enabled);
    }


    /**
     * The flag is negated: true disables the five title style keys for "now", e.g.
     * first_row_font_now gets setEnabled(false), and false enables them again.
     */
    public void updateStateOfDependentSettingsForTitleNow(boolean enabled){
        setEnabled("first_row_font_now",!enabled);
        setEnabled("first_row_font_size_now",!enabled);
        setEnabled("first_row_bold_now",!enabled);
        setEnabled("first_row_color_now",!enabled);
        setEnabled("first_row_use_calendar_color_now",!enabled);
    }

    public void updateStateOfDependentSettingsForTitleToday(boolean enabled){
        setEnabled("first_row_font_today",!enabled);
        setEnabled("first_row_font_size_today",!enabled);
        setEnabled("first_row_bold_today",!enabled);
        setEnabled("first_row_color_today",!enabled);
        setEnabled("first_row_use_calendar_color_today",!enabled);
    }

    public void updateStateOfDependentSettingsForTitleTomorrow(boolean enabled){
        setEnabled("first_row_font_tomorrow",!enabled);
        setEnabled("first_row_font_size_tomorrow",!enabled);
        setEnabled("first_row_bold_tomorrow",!enabled);
        setEnabled("first_row_color_tomorrow",!enabled);
        setEnabled("first_row_use_calendar_color_tomorrow",!enabled);
    }

    /**
     * The completed title group also covers the strikethrough key, making six keys instead of
     * five.
     */
    public void updateStateOfDependentSettingsForTitleCompleted(boolean enabled){
        setEnabled("first_row_font_completed",!enabled);
        setEnabled("first_row_font_size_completed",!enabled);
        setEnabled("first_row_bold_completed",!enabled);
        setEnabled("first_row_color_completed",!enabled);
        setEnabled("first_row_use_calendar_color_completed",!enabled);
        setEnabled("first_row_strikethrough_completed",!enabled);
    }

    /**
     * Detail-row groups cover four keys each: font size, colour, font and bold.
     */
    public void updateStateOfDependentSettingsForDetailsNow(boolean enabled){
        setEnabled("second_row_font_size_now",!enabled);
        setEnabled("second_row_color_now",!enabled);
        setEnabled("second_row_font_now",!enabled);
        setEnabled("second_row_bold_now",!enabled);
    }
    public void updateStateOfDependentSettingsForDetailsToday(boolean enabled){
        setEnabled("second_row_font_size_today",!enabled);
        setEnabled("second_row_color_today",!enabled);
        setEnabled("second_row_font_today",!enabled);
        setEnabled("second_row_bold_today",!enabled);
    }
    public void updateStateOfDependentSettingsForDetailsTomorrow(boolean enabled){
        setEnabled("second_row_font_size_tomorrow",!enabled);
        setEnabled("second_row_color_tomorrow",!enabled);
        setEnabled("second_row_font_tomorrow",!enabled);
        setEnabled("second_row_bold_tomorrow",!enabled);
    }
    /**
     * The completed details group also covers second_row_strikethrough_completed.
     */
    public void updateStateOfDependentSettingsForDetailsCompleted(boolean enabled){
        setEnabled("second_row_font_size_completed",!enabled);
        setEnabled("second_row_color_completed",!enabled);
        setEnabled("second_row_strikethrough_completed",!enabled);
        setEnabled("second_row_font_completed",!enabled);
        setEnabled("second_row_bold_completed",!enabled);
    }

}
