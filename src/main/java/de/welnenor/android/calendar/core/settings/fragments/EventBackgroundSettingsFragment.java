/*
 * Builds and keeps consistent one widget's preference screen for list-item backgrounds, borders
 * and heights, and for agenda-day backgrounds. initSettings inflates the XML and then calls
 * loadSettings. loadSettings reads each stored value for appWidgetId through SettingsManager,
 * writes it into the preferences through settingsHelper, and removes entries that the stored
 * presentation mode cannot use. onSettingChanged sends each changed key to one of the update
 * methods. Each update method works out which dependent preferences are enabled from the new value
 * together with the stored settings. The hasAgendaHeight field is shared between loading and
 * change handling, and it decides whether the agenda-day height follows the list-item height.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.core.settings.ColorWithTransparency;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;

public class EventBackgroundSettingsFragment extends BasePreferenceFragment {

	Preference.OnPreferenceClickListener agendaDays = new Preference.OnPreferenceClickListener() {

        @Override
		public boolean onPreferenceClick(Preference p) {
            final Intent prefsIntent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
			prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			prefsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			prefsIntent.setData(Uri.withAppendedPath(Uri.parse("calendar://widget/id/"), String.valueOf(appWidgetId)));
			prefsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AgendaDaySettingsFragment.class.getName());			
			prefsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			startActivity(prefsIntent);
			return false;
		}

	};

	/**
	 * Starts true. loadSettings sets it to false when no agenda-day height is stored, and moving
	 * the agenda seekbar sets it back to true. While it is false, the agenda seekbar copies
	 * changes made to the list-item height seekbar.
	 */
	boolean	hasAgendaHeight	= true;

	/**
	 * Protected and non-final, so another layout resource can be supplied through an override.
	 */
	protected int getSettingsXML() {
		return R.xml.event_background_settings;
	}

	@Override
	public void initSettings() {
		// Inflation must come first, because every later findPreference lookup depends on these
		// preferences. If they were missing, the null checks would make the loading and enabling
		// steps silently do nothing.
		addPreferencesFromResource(getSettingsXML());
        disableUnavailableFeaturesOfNotificationWidget();
		loadSettings();
	}


	@Override
	public void loadSettings() {
		// The presentation mode is stored under the ShowWeeks key and defaults to DAYS. startsWith
		// matches any stored value that begins with a mode's name.
		String presentationMode = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks,
				CalendarSettingsGeneral.PresentationMode.DAYS.toString());


        // In inline-agenda or flat mode, the event-only and day-spacing options are removed from
        // the background category. Each removal only runs when both the category and the entry are
        // found.
        if (presentationMode.startsWith(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString()) ||
                presentationMode.startsWith(CalendarSettingsGeneral.PresentationMode.FLAT.toString())) {
            PreferenceCategory mCategory = (PreferenceCategory) findPreference("listitem_background_settings");
            Preference mPreference = findPreference("listitem_background_event_only");

            if (mCategory != null && mPreference != null) {
                mCategory.removePreference(mPreference);
            }


            mCategory = (PreferenceCategory) findPreference("listitem_background_settings");
            mPreference = findPreference("increase_space_between_different_days");

            if (mCategory != null && mPreference != null) {
                mCategory.removePreference(mPreference);
            }

        }

        Boolean listItemBackgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));
        Boolean divided = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemDivide, Constants.LISTITEM_DIVIDE));

		Boolean hideWidgetBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemHideWidgetBackround,
				Constants.LISTITEM_HIDE_WIDGET_BACKGROUND));
		Boolean eventOnly = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemEventOnly, Constants.LISTITEM_EVENT_ONLY));
		Boolean listItemIncreaseSpaceBetweenListitems = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemIncreaseSpaceBetweenListitems,
				Constants.LISTITEM_INCREASE_SPACE_BETWEEN_LISTITEMS));
        // The default here is the literal "true", not a value from Constants.
        Boolean increaseSpaceBetweenDays = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDays,"true"));

		settingsHelper.checkbox("listitem_background_enabled", listItemBackgroundEnabled);
        settingsHelper.checkbox("listitem_divide_listitems", divided);
        settingsHelper.checkbox("increase_space_between_different_days", increaseSpaceBetweenDays);
		settingsHelper.checkbox("listitem_hide_widget_background", hideWidgetBackground);
        settingsHelper.checkbox("listitem_background_event_only", eventOnly);
		settingsHelper.checkbox("listitem_background_enabled", listItemBackgroundEnabled);
		settingsHelper.checkbox("listitem_increase_space_between_listitems", listItemIncreaseSpaceBetweenListitems);

		// The height is kept as a string for the number preference and parsed for the seekbar. A
		// non-numeric stored value would make Integer.valueOf throw NumberFormatException.
		String height = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemHeight, Constants.LISTITEM_HEIGHT);
		Preference number = settingsHelper.number("listitem_height", height);
		settingsHelper.seekbar("listitem_height_seekbar", Integer.valueOf(height));
		// A stored height of "40" produces the summary "40", then a newline, then the height
		// summary text.
		if (number != null)
			number.setSummary(height + "\n" + context.getString(R.string.preference_listitem_height_summary));

		// the agenda day height falls back to the list item height until it has been set
		String agendaHeight = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayBackgroundHeight, "-1");
		// "-1" marks an unset agenda height. In that case height keeps the list-item value, so the
		// agenda seekbar starts at the list-item height.
		if (agendaHeight.equals("-1")) {
			hasAgendaHeight = false;
		} else {
			height = agendaHeight;
		}
		settingsHelper.seekbar("listitem_agenda_day_height_seekbar", Integer.valueOf(height));
		if (number != null)
			number.setSummary(height + "\n" + context.getString(R.string.preference_listitem_height_summary));

		String radius = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemBorderRadius, Constants.LISTITEM_BORDER_RADIUS);
		Preference preference = settingsHelper.number("listitem_border_radius", radius);
		settingsHelper.seekbar("listitem_border_radius_seekbar", Integer.valueOf(radius));
		if (preference != null)
			preference.setSummary(radius + "\n" + context.getString(R.string.preference_listitem_border_radius_summary));

        // The today color group links a color setting and its default, a use-source-calendar-color
        // toggle and its default, and a transparency preference, and settingsHelper binds them
        // together.
        ColorWithTransparency colorWithTransparency = new ColorWithTransparency.Builder(context, this, appWidgetId).
                color(Settings.ListItemBackgroundColorToday).
                colorDefaultValue(Integer.valueOf(Constants.LISTITEM_BACKGROUND_COLOR_TODAY)).
                useSourceCalendarColorSetting(Settings.ListitemBackgroundTodayUseSourceCalendarColor).
                useSourceCalendarColorDefault(Boolean.valueOf(Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR)).
                transparencyPreferenceId("listitem_today_background_transparency").build();

        settingsHelper.colorWithTransparency(colorWithTransparency);

        // The stored today color and today source-color flag become the defaults for the current
        // color group. An unset current color therefore starts out the same as whatever today
        // currently uses.
        int todayColor = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundColorToday, String.valueOf(Constants.LISTITEM_BACKGROUND_COLOR_TODAY)));
        Boolean todayInitialUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemBackgroundTodayUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));

        colorWithTransparency = new ColorWithTransparency.Builder(context, this, appWidgetId).
                color(Settings.ListItemBackgroundColorCurrent).
                colorDefaultValue(todayColor).
                useSourceCalendarColorSetting(Settings.ListitemBackgroundCurrentUseSourceCalendarColor).
                useSourceCalendarColorDefault(todayInitialUseSourceCalendarColor).
                transparencyPreferenceId("listitem_background_current_transparency").build();

        settingsHelper.colorWithTransparency(colorWithTransparency);

        Boolean value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundColorCurrentUseTodaySettings, Constants.LISTITEM_BACKGROUND_COLOR_CURRENT_USE_TODAY_SETTINGS));

        settingsHelper.checkbox("listitem_current_background_use_today_settings", value);

        colorWithTransparency = new ColorWithTransparency.Builder(context, this, appWidgetId).
                color(Settings.ListItemBackgroundColor).
                colorDefaultValue(Integer.valueOf(Constants.LISTITEM_BACKGROUND_COLOR)).
                useSourceCalendarColorSetting(Settings.ListitemBackgroundUseSourceCalendarColor).
                useSourceCalendarColorDefault(Boolean.valueOf(Constants.LISTITEM_BACKGROUND_USE_SOURCE_CALENDAR_COLOR)).
                transparencyPreferenceId("listitem_background_transparency").build();

        settingsHelper.colorWithTransparency(colorWithTransparency);

        // This runs after all three color groups are bound, so the enabled state of the
        // current-color controls reflects the stored values.
        updateListitemBackgroundSettingCurrent();

        // Agenda-day background options exist only in inline-agenda mode. In every other mode, the
        // whole agenda-day category is taken off the screen.
        if (presentationMode.startsWith(CalendarSettingsGeneral.PresentationMode.INLINE_AGENDA.toString())) {
            colorWithTransparency = new ColorWithTransparency.Builder(context, this, appWidgetId).
                    color(Settings.ListItemBackgroundColorAgendaDay).
                    colorDefaultValue(Integer.valueOf(Constants.LISTITEM_BACKGROUND_COLOR_AGENDA_DAY)).
                    transparencyPreferenceId("listitem_background_color_agenda_day_transparency").build();

            settingsHelper.colorWithTransparency(colorWithTransparency);

            Boolean agendaDayBackground = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayBackgroundEnabled, "false"));
            settingsHelper.checkbox("date_info_for_day_mode_background_enable", agendaDayBackground);

            // Passes the values already loaded, so neither one is read from storage again.
            updateListitemBackgroundSettingForAgenda(listItemBackgroundEnabled, agendaDayBackground);
        } else {
            Preference prefCategory = findPreference("listitem_background_settings_agendaday");
            PreferenceScreen pref_screen = (PreferenceScreen) findPreference("listitem_background_settings_screen");
            if (pref_screen != null && prefCategory != null)
                pref_screen.removePreference(prefCategory);
        }

        Preference agendaDaysPreference = findPreference("more_agenda_day_settings");

        if (agendaDaysPreference != null) {
            agendaDaysPreference.setOnPreferenceClickListener(agendaDays);
        }

        // The border color defaults to fully transparent and does not follow the source calendar
        // color unless that toggle is set.
        colorWithTransparency = new ColorWithTransparency.Builder(context, this, appWidgetId).
                color(Settings.ListItemBorderColor).
                colorDefaultValue(Color.TRANSPARENT).
                useSourceCalendarColorSetting(Settings.ListItemBorderColorUseSourceCalendarColor).
                useSourceCalendarColorDefault(false).
                transparencyPreferenceId("listitem_border_color_transparency").build();

        settingsHelper.colorWithTransparency(colorWithTransparency);

		// This runs last, so the enable and disable rules act on preferences that have already
		// been bound.
		updateListitemSettings(listItemBackgroundEnabled, divided);
	}

	/**
	 * The body is empty. The super implementation is not called and nothing is written to
	 * outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}


	/**
	 * Only one branch handles any given key. The super implementation is called afterwards in
	 * every case.
	 */
	@Override
	public void onSettingChanged(String key, Preference p, Object newValue, boolean needsToReloadWidget) {

		// true is passed for background enabled because this toggle can only change while it is
		// enabled, which updateListitemBackgroundSettingForAgenda ensures.
		if (key.equals("date_info_for_day_mode_background_enable"))
			updateListitemBackgroundSettingForAgenda(true, Boolean.valueOf(String.valueOf(newValue)));
		else if (key.equals("listitem_agenda_day_height_seekbar"))
			hasAgendaHeight = true;
		else if (key.equals("listitem_height_seekbar")) {
			// While no agenda height has been chosen, moving the list-item height seekbar to 55
			// also moves the agenda-day seekbar to 55.
			if (!hasAgendaHeight)
				settingsHelper.seekbar("listitem_agenda_day_height_seekbar", Integer.valueOf(String.valueOf(newValue)));
		} else if (key.equals("listitem_background_enabled"))
			updateListitemSettings(Boolean.valueOf(newValue.toString()), null);
		else if (key.equals("listitem_divide_listitems"))
            updateListitemSettings(null, Boolean.valueOf(newValue.toString()));
		else if (key.equals("listitem_background_source_calendar_color"))
			updateListitemBackgroundSettingToday();
		else if (key.equals("listitem_current_background_use_today_settings"))
            updateListitemBackgroundSettingCurrent();
        else if (p.getKey().equals("increase_space_between_different_days")) {
            // This key is matched on the preference itself, and the value is saved explicitly as
            // "true" or "false" under IncreaseSpaceBetweenDifferentAgendaDays.
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.IncreaseSpaceBetweenDifferentAgendaDays, newValue.toString()));
        }

		// Base handling still runs after the key-specific updates.
		super.onSettingChanged(key, p, newValue, needsToReloadWidget);
	}


	/**
	 * A null argument means that value is read from storage. onSettingChanged uses this to pass
	 * only the value that changed.
	 */
	void updateListitemSettings(Boolean backgroundEnabled, Boolean divided) {

		if (backgroundEnabled == null)
			backgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled,
				Constants.LISTITEM_BACKGROUND_ENABLED));

		if (divided == null)
			divided = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemDivide,
				Constants.LISTITEM_DIVIDE));

		Preference p = findPreference("listitem_background_color");
		if (p != null)
			p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_today_background_color");
		if (p != null)
			p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_hide_widget_background");
		if (p != null)
			p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_divide_listitems");
		if (p != null)
			p.setEnabled(backgroundEnabled);
        p = findPreference("increase_space_between_different_days");
        if (p != null)
            p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_background_event_only");
		if (p != null)
			p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_height_seekbar");
		if (p != null)
			p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_border_radius_seekbar");
		if (p != null)
			p.setEnabled(backgroundEnabled);

		p = findPreference("listitem_background_transparency");
		if (p != null)
			p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_today_background_transparency");
		if (p != null)
			p.setEnabled(backgroundEnabled);

		p = findPreference("listitem_background_today_source_calendar_color");
		if (p != null)
			p.setEnabled(backgroundEnabled);
		p = findPreference("listitem_background_source_calendar_color");
		if (p != null)
			p.setEnabled(backgroundEnabled);

		p = findPreference("listitem_increase_space_between_listitems");
		// Spacing between list items requires both a background and divided items. For example,
		// enabled with divided false leaves it disabled.
		if (p != null)
			p.setEnabled(backgroundEnabled && divided);

		// Border controls depend on both flags, so they are refreshed on every call.
		updateBorderSettings(backgroundEnabled, divided);

		// This must follow the plain enable steps above, so that the source-calendar-color flags
		// can disable the color pickers again. When the background is off, those pickers are
		// already disabled.
		if (backgroundEnabled)
			updateListitemBackgroundSettingToday();

		// The current-color controls re-read the background flag from storage rather than using
		// backgroundEnabled.
		updateListitemBackgroundSettingCurrent();

		// The agenda toggle itself is read from storage. It is forced to false when
		// backgroundEnabled is false.
		updateListitemBackgroundSettingForAgenda(backgroundEnabled, null);
	}

	/**
	 * The border color picker is enabled only when the background is enabled, items are divided,
	 * and the border does not use the source calendar color. When items are not divided, all three
	 * border controls show a summary explaining why. For example, divided false disables all three
	 * and sets that summary, and divided true clears the summary.
	 */
	private void updateBorderSettings(Boolean backgroundEnabled, Boolean divided) {
		boolean borderUseSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBorderColorUseSourceCalendarColor, "false"));

		// Builds the disabled-border message with the divide preference's label inserted as its
		// format argument.
		String summary = getString(R.string.preference_listitem_border_disabled,getString(R.string.preference_listitem_divide));

		Preference p = findPreference("listitem_border_color");
		if (p != null) {
			p.setEnabled(backgroundEnabled && !borderUseSourceCalendarColor && divided);
			p.setSummary(divided ? null : summary);
		}

		p = findPreference("listitem_border_color_source_calendar_color");
		if (p != null) {
			p.setEnabled(backgroundEnabled && divided);
			p.setSummary(divided ? null : summary);
		}
		p = findPreference("listitem_border_color_transparency");
		if (p != null) {
			p.setEnabled(backgroundEnabled && divided);
			p.setSummary(divided ? null : summary);
		}
	}

	/**
	 * Without a list-item background, agendaEnabled is forced to false, so the height, color and
	 * transparency controls are disabled whatever the stored toggle says. The toggle itself
	 * follows backgroundEnabled.
	 */
	void updateListitemBackgroundSettingForAgenda(Boolean backgroundEnabled, Boolean agendaEnabled) {

		if (backgroundEnabled == null)
			backgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled,
				Constants.LISTITEM_BACKGROUND_ENABLED));

        if (!backgroundEnabled)
            agendaEnabled = false;
        else if (agendaEnabled == null)
			agendaEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayBackgroundEnabled,
				"false"));

		Preference pref = findPreference("date_info_for_day_mode_background_enable");
		if (pref != null)
			pref.setEnabled(backgroundEnabled);

		pref = findPreference("listitem_agenda_day_height_seekbar");
		if (pref != null)
			pref.setEnabled(agendaEnabled);

		pref = findPreference("listitem_background_color_agenda_day");
		if (pref != null)
			pref.setEnabled(agendaEnabled);

		pref = findPreference("listitem_background_color_agenda_day_transparency");
		if (pref != null)
			pref.setEnabled(agendaEnabled);

	}

    /**
     * Despite its name, the local variable holds the negation of the stored flag: true means the
     * color is picked by hand. For example, a stored "true" for the today source color disables
     * the today color picker. The same pattern is then applied to the general background color.
     */
    void updateListitemBackgroundSettingToday() {
        boolean useSourceCalendarColor = !Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemBackgroundTodayUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));

        Preference p = findPreference("listitem_today_background_color");
        if (p != null) {
            p.setEnabled(useSourceCalendarColor);
        }


        useSourceCalendarColor = !Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemBackgroundUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_USE_SOURCE_CALENDAR_COLOR));

        p = findPreference("listitem_background_color");
        if (p != null) {
            p.setEnabled(useSourceCalendarColor);
        }
    }


    /**
     * The current source-color flag defaults to today's source-color flag, matching the defaults
     * used in loadSettings. The current color picker therefore starts out following today's choice
     * when it has not been set.
     */
    void updateListitemBackgroundSettingCurrent() {
        boolean backgroundEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundEnabled, Constants.LISTITEM_BACKGROUND_ENABLED));

        boolean useSourceCalendarColorToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemBackgroundTodayUseSourceCalendarColor, Constants.LISTITEM_BACKGROUND_TODAY_USE_SOURCE_CALENDAR_COLOR));

        boolean useSourceCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemBackgroundCurrentUseSourceCalendarColor, String.valueOf(useSourceCalendarColorToday)));

        Preference p = findPreference("listitem_current_background_color");
        if (p != null) {
            p.setEnabled(!useSourceCalendarColor && backgroundEnabled);
        }

        p = findPreference("listitem_current_background_use_today_settings");
        if (p != null) {
            p.setEnabled(backgroundEnabled);
        }

        // The use-today setting overrides everything earlier in this method. With background
        // enabled, source color off and use-today on, the color picker is first enabled and then
        // disabled. The source-color toggle and transparency are disabled as well.
        boolean backgroundColorCurrentUseTodaySettings = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundColorCurrentUseTodaySettings, Constants.LISTITEM_BACKGROUND_COLOR_CURRENT_USE_TODAY_SETTINGS));

        p = findPreference("listitem_current_background_color");
        if (p != null && backgroundColorCurrentUseTodaySettings) {
            p.setEnabled(false);
        }

        p = findPreference("listitem_background_current_source_calendar_color");
        if (p != null) {
            p.setEnabled(!backgroundColorCurrentUseTodaySettings && backgroundEnabled);
        }

        p = findPreference("listitem_background_current_transparency");
        if (p != null) {
            p.setEnabled(!backgroundColorCurrentUseTodaySettings && backgroundEnabled);
        }
    }




}
