/*
 * Binds preferences of one PreferenceFragment to a shared change listener and seeds them with
 * supplied or stored values. Each single-preference helper looks the key up in the fragment,
 * returns quietly when the key is absent, and sets the value. The composite methods
 * colorWithTransparency and layoutElement load a widget's stored values through SettingsManager,
 * fan them out to the single helpers, and then register their data object with the listener. That
 * listener must therefore be a MyListener. The setEnabled-based helpers grey out preferences whose
 * values another switch overrides.
 */
package de.welnenor.android.calendar.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;

import de.welnenor.android.calendar.preferences.SeekBarPreference;
import de.welnenor.android.calendar.preferences.TimePreference;
import de.welnenor.android.calendar.settings.fragments.BasePreferenceFragment;
import de.welnenor.android.calendar.settings.fragments.MyListener;
import de.welnenor.android.calendar.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.utility.Utility;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class SettingsHelper {


    /**
     * Attached to most preferences these helpers bind, so one listener receives every change from
     * this fragment.
     */
    Preference.OnPreferenceChangeListener listener;
    PreferenceFragment preferenceFragment;

    /**
     * Both arguments are kept by reference, and every key lookup goes through this fragment,
     * except in updateLayoutElementSettingsState.
     */
    public SettingsHelper(PreferenceFragment preferenceFragment, Preference.OnPreferenceChangeListener listener) {
        this.preferenceFragment = preferenceFragment;
        this.listener = listener;
    }

    /**
     * The key must name a SwitchPreference, or the cast throws ClassCastException. A null value
     * still attaches the listener but leaves the current checked state alone, which is why the
     * parameter is a boxed Boolean.
     */
    public void checkbox(String key, Boolean value) {
        SwitchPreference pref = (SwitchPreference) preferenceFragment.findPreference(key);
        if (pref == null) {
            return;
        }

        pref.setOnPreferenceChangeListener(listener);
        if (value != null) {
            pref.setChecked(value);
        }
    }

    /**
     * A null default keeps whatever colour the preference already holds. Otherwise forceSetValue
     * pushes the colour into the picker.
     */
    public void colorPicker(String key, Integer defaultValue) {
        AmbilWarnaPreference pref = (AmbilWarnaPreference) preferenceFragment.findPreference(key);
        if (pref == null) {
            return;
        }

        pref.setOnPreferenceChangeListener(listener);
        if (defaultValue != null) {
            pref.forceSetValue(defaultValue);
        }
    }

    /**
     * Only updates the colour and attaches no listener, so it suits refreshing a picker that
     * colorPicker has already bound.
     */
    public void colorPickerValue(String key, int newValue) {
        AmbilWarnaPreference pref = (AmbilWarnaPreference) preferenceFragment.findPreference(key);
        if (pref != null) {
            pref.forceSetValue(newValue);

        }
    }

    /**
     * Loads the stored colour and the use-source-colour flag for the widget, then binds the
     * picker, its transparency seekbar and the switch. It enables the picker only while the switch
     * is off, and finally hands data to the listener, casting it to MyListener.
     */
    public void colorWithTransparency(ColorWithTransparency data) {
        int appWidgetId = data.getAppWidgetId();
        Context context = data.getContext();

        // The default colour is turned into a string so that stored and default values go through
        // the same Integer.valueOf parse. A stored value that is not an integer string throws
        // NumberFormatException.
        int colorValue = Integer.valueOf(SettingsManager.getInstance().loadSetting(context,appWidgetId,data.getColorSetting(), String.valueOf(data.getDefaultColor())));
        colorPicker(data.getColorSetting().getName(), colorValue);
        // The seekbar is seeded from the alpha part of the same colour, so colour and transparency
        // start out consistent.
        seekbar(data.getTransparencyPreferenceId(), Utility.getNormalizedAlphaFromColor(colorValue));
        // Boolean.valueOf yields true only for "true", ignoring case; any other stored text counts
        // as false.
        Boolean useSourceColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context,appWidgetId, data.getUseSourceCalendarColor(), String.valueOf(data.getUseSourceCalendarColorDefault())));
        checkbox(data.getUseSourceCalendarColor().getName(), useSourceColor);
        setEnabled(data.getColorSetting().getName(), !useSourceColor);
        ((MyListener) listener).addAdditionalListener(data);
    }

    /**
     * Loads the LayoutElementSettings for the widget and binds typeface, font and background
     * colours with their transparency seekbars, four style switches, font size and two
     * source-colour switches. It ends by registering listenerData with the listener through a
     * MyListener cast.
     */
    public void layoutElement(LayoutElementSettingsListener listenerData) {
        int appWidgetId = listenerData.getAppWidgetId();
        Context context = listenerData.getContext();

        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(context, appWidgetId, listenerData.getLayoutSettingIdentifier());

        // Setup to get defaults from corresponding field.
        listenerData.getFragment().setupDefaults(settings);

        preference(listenerData.getTypefaceId());

        Integer fontColor = settings.fontColor();

        colorPicker(listenerData.getFontColorId(), fontColor);
        // Transparency keys are derived from the colour key, e.g. a font colour id "title_color"
        // gives "title_color_transparency".
        seekbar(listenerData.getFontColorId() + "_transparency", Utility.getNormalizedAlphaFromColor(fontColor));

        Integer backgroundColor = settings.backgroundColor();
        colorPicker(listenerData.getBackgroundId(), backgroundColor);
        seekbar(listenerData.getBackgroundId() + "_transparency", Utility.getNormalizedAlphaFromColor(backgroundColor));

        checkbox(listenerData.getItalicId(), settings.italic());
        checkbox(listenerData.getBoldId(), settings.bold());
        checkbox(listenerData.getUnderlinedId(), settings.underlined());
        checkbox(listenerData.getStrikethroughId(), settings.strikeThrough());
        // EditTextPreference holds text, so the size is passed as its string form, e.g. 14 becomes
        // "14".
        number(listenerData.getFontSizeId(), String.valueOf(settings.fontSize()));

        checkbox(listenerData.getFontUseSrcCalendarColorId(), settings.fontColorUseSourceCalendarColor());
        checkbox(listenerData.getBackgroundUseSrcCalendarColorId(), settings.backgroundColorUseSourceCalendarColor());
        ((MyListener) listener).addAdditionalListener(listenerData);

    }

    /**
     * Sets the value and shows the matching entry label as summary. ListPreference runs its
     * summary through String.format, so each "%" is doubled: an entry "50%" becomes "50%%" and
     * displays as "50%". If the value matches no entry, getEntry is null and the summary reads
     * "null".
     */
    public ListPreference list(String key, String defaultValue) {
        ListPreference pref = (ListPreference) preferenceFragment.findPreference(key);
        if (pref == null) {
            return null;
        }

        pref.setOnPreferenceChangeListener(listener);
        pref.setValue(defaultValue);
        String cur = String.valueOf(pref.getEntry());
        cur = cur.replaceAll("%", "%%");
        pref.setSummary(cur);
        return pref;
    }

    /**
     * Like list but without escaping, so the summary is the raw entry label or null when no entry
     * matches.
     */
    public ListPreference listWithValueAsSummary(String key, String defaultValue) {
        ListPreference pref = (ListPreference) preferenceFragment.findPreference(key);
        if (pref == null) {
            return null;
        }

        pref.setOnPreferenceChangeListener(listener);
        pref.setValue(defaultValue);
        pref.setSummary(pref.getEntry());
        return pref;
    }

    /**
     * Restricts input to plain digits and returns the preference so the caller can adjust it
     * further. It returns null when the key is absent.
     */
    public EditTextPreference number(String name, String defaultValue) {
        EditTextPreference pref = (EditTextPreference) preferenceFragment.findPreference(name);
        if (pref == null) {
            return null;
        }

        pref.setOnPreferenceChangeListener(listener);
        pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        pref.setText(defaultValue);
        return pref;
    }

    /**
     * Same binding as the two-argument overload, but it also sets the summary and returns nothing.
     */
    public void number(String name, String defaultValue, String summary) {
        EditTextPreference editText = (EditTextPreference) preferenceFragment.findPreference(name);
        if (editText == null) {
            return;
        }

        editText.setOnPreferenceChangeListener(listener);
        editText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(defaultValue);
        editText.setSummary(summary);
    }

    /**
     * Attaches the listener only; the preference's value is not touched.
     */
    public void preference(String name) {
        Preference pref = (Preference) preferenceFragment.findPreference(name);
        if (pref == null) {
            return;
        }

        pref.setOnPreferenceChangeListener(listener);
    }

    /**
     * The instanceof check skips a key that names another preference type, where most helpers
     * would throw on the cast instead.
     */
    public void seekbar(String name, int defaultValue) {
        Preference pref = preferenceFragment.findPreference(name);
        if (pref != null && pref instanceof SeekBarPreference) {
            SeekBarPreference seekBarPreference = (SeekBarPreference) pref;
            seekBarPreference.setOnPreferenceChangeListener(listener);
            seekBarPreference.setValue(defaultValue);
        }
    }

    /**
     * Changes the state without attaching the listener.
     */
    public void setChecked(String key, boolean checked) {
        SwitchPreference pref = (SwitchPreference) preferenceFragment.findPreference(key);
        if (pref != null) {
            pref.setChecked(checked);
        }
    }

    /**
     * Absent keys are ignored, so the enable helpers below can run in fragments that lack some of
     * their keys.
     */
    public void setEnabled(String key, boolean enabled) {
        Preference pref = preferenceFragment.findPreference(key);
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    /**
     * Updates text and summary only; no listener or input type is set.
     */
    public void setValue(String name, String value, String summary) {
        EditTextPreference p = (EditTextPreference) preferenceFragment.findPreference(name);
        if (p != null) {
            p.setText(value);
            p.setSummary(summary);

        }
    }

    /**
     * Allows free text over several lines, with the editor capped at 50 visible lines.
     */
    public void textMultiline(String name, String value, String summary) {
        EditTextPreference editText = (EditTextPreference) preferenceFragment.findPreference(name);
        if (editText == null) {
            return;
        }

        editText.setOnPreferenceChangeListener(listener);
        editText.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        editText.getEditText().setSingleLine(false);
        editText.getEditText().setMaxLines(50);
        editText.setText(value);
        editText.setSummary(summary);
    }

    /**
     * Both null and -1 mean no value, leaving the preference's default unchanged. The Long is
     * unboxed for the comparison with -1.
     */
    public void timePicker(String key, Long defaultValue) {
        TimePreference pref = (TimePreference) preferenceFragment.findPreference(key);
        if (pref == null) {
            return;
        }

        pref.setOnPreferenceChangeListener(listener);
        if (defaultValue != null && defaultValue != -1) {
            pref.setDefaultValue(defaultValue);
        }
    }

    /**
     * The flag is passed through unchanged, whereas the updateStateOfDependentSettings helpers
     * invert theirs.
     */
    public void updateFontColorCompleted(boolean enabled) {
        setEnabled("first_row_color_completed", enabled);
    }

    public void updateFontColorGeneral(boolean enabled) {
        setEnabled("first_row_color", enabled);
    }

    public void updateFontColorNow(boolean enabled) {
        setEnabled("first_row_color_now", enabled);
    }

    public void updateFontColorToday(boolean enabled) {
        setEnabled("first_row_color_today", enabled);
    }

    public void updateFontColorTomorrow(boolean enabled) {
        setEnabled("first_row_color_tomorrow", enabled);
    }

    /**
     * Uses the fragment passed in rather than the held one. It ensures empty settings exist for
     * the identifier before loading, then disables each colour preference whose use-source-colour
     * flag is set. Preference keys come from convertToPreferenceId on the setting keys.
     */
    public void updateLayoutElementSettingsState(BasePreferenceFragment basePreferenceFragment, int appWidgetId, LayoutSettingIdentifier setting) {
        SettingsManager.createEmptySettings(setting);
        SettingsManager.LayoutElementSettings settings = SettingsManager.getInstance().loadSetting(basePreferenceFragment.getActivity().getApplicationContext(), appWidgetId, setting);

        boolean useSourceCalendarColor = settings.fontColorUseSourceCalendarColor();
        Preference pref = basePreferenceFragment.findPreference(settings.convertToPreferenceId(settings.keyFontColor()));
        if (pref != null) {
            pref.setEnabled(!useSourceCalendarColor);
        }

        boolean useSourceCalendarColorBackground = settings.backgroundColorUseSourceCalendarColor();
        Preference pref1 = basePreferenceFragment.findPreference(settings.convertToPreferenceId(settings.keyBackgroundColor()));
        if (pref1 != null) {
            pref1.setEnabled(!useSourceCalendarColorBackground);
        }
    }

    /**
     * True disables the dependent preferences. The completed variant also covers strikethrough,
     * which the now, today and tomorrow variants leave alone.
     */
    public void updateStateOfDependentSettingsForDetailsCompleted(boolean b) {
        setEnabled("second_row_font_size_completed", !b);
        setEnabled("second_row_color_completed", !b);
        setEnabled("second_row_strikethrough_completed", !b);
        setEnabled("second_row_font_completed", !b);
        setEnabled("second_row_bold_completed", !b);
    }

    public void updateStateOfDependentSettingsForDetailsNow(boolean b) {
        setEnabled("second_row_font_size_now", !b);
        setEnabled("second_row_color_now", !b);
        setEnabled("second_row_font_now", !b);
        setEnabled("second_row_bold_now", !b);
    }

    public void updateStateOfDependentSettingsForDetailsToday(boolean b) {
        setEnabled("second_row_font_size_today", !b);
        setEnabled("second_row_color_today", !b);
        setEnabled("second_row_font_today", !b);
        setEnabled("second_row_bold_today", !b);
    }

    public void updateStateOfDependentSettingsForDetailsTomorrow(boolean b) {
        setEnabled("second_row_font_size_tomorrow", !b);
        setEnabled("second_row_color_tomorrow", !b);
        setEnabled("second_row_font_tomorrow", !b);
        setEnabled("second_row_bold_tomorrow", !b);
    }

    /**
     * The title variants also toggle the use-calendar-colour switch, and only the completed
     * variant includes strikethrough.
     */
    public void updateStateOfDependentSettingsForTitleCompleted(boolean b) {
        setEnabled("first_row_font_completed", !b);
        setEnabled("first_row_font_size_completed", !b);
        setEnabled("first_row_bold_completed", !b);
        setEnabled("first_row_color_completed", !b);
        setEnabled("first_row_use_calendar_color_completed", !b);
        setEnabled("first_row_strikethrough_completed", !b);
    }

    public void updateStateOfDependentSettingsForTitleNow(boolean b) {
        setEnabled("first_row_font_now", !b);
        setEnabled("first_row_font_size_now", !b);
        setEnabled("first_row_bold_now", !b);
        setEnabled("first_row_color_now", !b);
        setEnabled("first_row_use_calendar_color_now", !b);
    }

    public void updateStateOfDependentSettingsForTitleToday(boolean b) {
        setEnabled("first_row_font_today", !b);
        setEnabled("first_row_font_size_today", !b);
        setEnabled("first_row_bold_today", !b);
        setEnabled("first_row_color_today", !b);
        setEnabled("first_row_use_calendar_color_today", !b);
    }

    public void updateStateOfDependentSettingsForTitleTomorrow(boolean b) {
        setEnabled("first_row_font_tomorrow", !b);
        setEnabled("first_row_font_size_tomorrow", !b);
        setEnabled("first_row_bold_tomorrow", !b);
        setEnabled("first_row_color_tomorrow", !b);
        setEnabled("first_row_use_calendar_color_tomorrow", !b);
    }
}
