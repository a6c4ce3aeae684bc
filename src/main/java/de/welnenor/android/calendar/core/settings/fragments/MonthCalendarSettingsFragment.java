/*
 * Drives a widget's month calendar settings screen and keeps a live preview in step with it.
 * initSettings inflates the preference XML and then calls loadSettings, which links sub-screen
 * entries to their fragments and fills the controls from values stored per appWidgetId. It then
 * enables or disables dependent preferences from the stored show flag and calendar type.
 * onSettingChanged routes each edited key to a save in SettingsManager, as a simple setting, a
 * layout property or a one-attribute layout element, and re-runs the matching enable logic.
 * setupWidgetSettings builds the preview model under id -6, and onPause resets the preview's month
 * container when the show flag was toggled here.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.calendar.Calendar;
import de.welnenor.android.calendar.core.calendar.CalendarAccessor;
import de.welnenor.android.calendar.core.preferences.CustomMultiSelectPreference;
import de.welnenor.android.calendar.core.settings.MonthCalendarType;
import de.welnenor.android.calendar.core.settings.MultiSelectAdapter;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Gatewaypage to the settings of the month calendar
 */
public class MonthCalendarSettingsFragment extends BasePreferenceFragment {
    /**
     * Stays null until the "month_calendar_show" preference changes on this screen, and onPause
     * touches the preview only when it is non-null. The local variable of the same name in
     * loadSettings shadows it, so loading stored values never sets this field.
     */
    Boolean monthCalendarVisible;

    @Override
    public boolean isRequiresListItemsUpdates() {
        return false;
    }

    /**
     * Writes nothing to outState and does not call the superclass, so none of this fragment's
     * state goes into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Builds the preview model by first clearing the settings held for appWidgetId and then taking
     * a fresh or existing model for the same id. The model is re-keyed to -6 and capped at 5
     * events, and it is registered under -6 before its events are loaded.
     */
    @Override
    public void setupWidgetSettings() {

        // prepare settings
        SettingsManager.getInstance().clearSettings(appWidgetId);
        WidgetInstanceSettings model = SettingsManager.getInstance().getOrCreateWidgetSettings(getActivity(), appWidgetId);
        // Gives the model the same id -6 it is stored under below, so the model and the
        // SettingsManager entry agree.
        model.setAppWidgetId(-6);
        model.setAppWidgetId(-6);
        model.setMaxNumberOfEvents(5);
        // Store model to create preview of settings
        SettingsManager.getInstance().putSettings(-6, model);
        // Runs only after putSettings, so the event load works on the model that is already
        // registered under -6.
        model.updateEvents(true);

    }

    /**
     * Runs only when the show flag was changed on this screen. It sets the preview's month
     * container to the chosen visibility, clears its children, inflates the no-month-calendar
     * placeholder into it and zeroes its padding. Clearing comes first so the placeholder ends up
     * as the container's only child.
     */
    @Override
    public void onPause() {
        // restore original visibility settings of month calendar preview
        if (monthCalendarVisible != null) {

            // show month container if necessary
            LinearLayout monthContainer = (LinearLayout) currentPreviewLayout.findViewById(R.id.month_container);
            // The Boolean field is unboxed here, which is safe because the enclosing check already
            // excluded null.
            monthContainer.setVisibility(monthCalendarVisible ? View.VISIBLE : View.GONE);
            monthContainer.removeAllViews();
            View.inflate(context, R.layout.placeholder_no_monthcalendar, monthContainer);
            monthContainer.setPadding(0, 0, 0, 0);
        }

        // The superclass pause runs last, after the preview container has been reset.
        super.onPause();
    }

    /**
     * Fills every control from the stored values of appWidgetId. The order matters: the
     * type-dependent enables need the type list's value, and updateMonthCalendarSettings runs
     * after them and re-evaluates the type-dependent preferences through
     * monthCalendarTypeChanged(null), using the stored type. Missing booleans default to "false",
     * the type to Modern and the row height to the constant default.
     */
    @Override
    public void loadSettings() {
        // click listeners
        addOpenFragmentListener("screen_month_calendar_grid", MonthCalendarGridFragment.class);
        // Each listener ties a preference key from the XML to the sub-fragment that opens when
        // that entry is tapped.
        addOpenFragmentListener("month_calendar_week_numbers_screen", MonthCalendarWeekNumbersFragment.class);
        addOpenFragmentListener("month_calendar_calendar_days_screen", MonthCalendarCalendarDayFragment.class);
        addOpenFragmentListener("month_calendar_weekdays_caption_screen", MonthCalendarWeekdayCaptionFragment.class);
        addOpenFragmentListener("month_calendar_indicators_screen", MonthCalendarColorsAndIndicatorsFragment.class);
        addOpenFragmentListener("month_calendar_event_highlighting_screen", MonthCalendarEventHighlightFragment.class);

        // month calendar
        boolean monthCalendarVisible = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, Boolean.FALSE.toString()));
        // Boolean.valueOf gives true only for the text "true" in any letter case, so a missing or
        // malformed stored value shows the box unchecked.
        settingsHelper.checkbox("month_calendar_show", monthCalendarVisible);

        // month calendar type
        ListPreference monthTypePreference = settingsHelper.list("month_calendar_type",
                SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString()));
        // settingsHelper.list may return null when the key is absent from the inflated XML, and in
        // that case the summary and the type-dependent enables are skipped here.
        if (monthTypePreference != null) {
            // show current selection
            monthTypePreference.setSummary(monthTypePreference.getEntry());
            // Both calls get the list's current value, so they apply the stored type without
            // reading it a second time.
            setupMonthTypeSettings(monthTypePreference.getValue());
            monthCalendarTypeChanged(monthTypePreference.getValue());
        }

        // Enables or disables all month-calendar sub-screens from the stored show flag. Modern is
        // tested by comparing the list value with MonthCalendarType.Modern.toString().
        updateMonthCalendarSettings(monthCalendarVisible, monthTypePreference.getValue().equals(MonthCalendarType.Modern.toString()));

        settingsHelper.checkbox("month_calendar_round_shape_for_selected_day_background", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString())));

        settingsHelper.checkbox("month_calendar_round_borders", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridRoundBorders, Boolean.FALSE.toString())));

        // Integer.valueOf throws NumberFormatException if the stored row height is not a plain
        // integer string.
        int rowHeight = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT));
        settingsHelper.seekbar("month_calendar_row_height", rowHeight);
    }

    /**
     * @param calendarPreference  Calendar preference item
     */
    protected void setListPreferenceData(CustomMultiSelectPreference calendarPreference) {
        // Fills the multi-select with every available calendar and pre-checks the calendars stored
        // as comma-separated ids. For example, a stored "3, 7" becomes the selection {"3","7"}
        // after trimming. The stored default "-2" and an empty string both leave nothing checked.
        Activity activity = getActivity();

        List<Calendar> calendars = null;

        CalendarAccessor cc = new CalendarAccessor(activity);
        calendars = cc.getAvailableCalendars(activity);

        // Get currently selected calendars from settings
        Set<String> selectedCalendars = new HashSet<>();
        String highlightCalendarValues = SettingsManager.getInstance().loadSetting(activity, appWidgetId, Settings.MonthCalendarHighlightSourceCalendars, "-2");
        // This check comes after the calendar query and the settings load, so that work is still
        // done when the preference is null.
        if (calendarPreference == null)
            return;
        if (!highlightCalendarValues.isEmpty() && !highlightCalendarValues.equals("-2")) {
            // StringTokenizer skips empty tokens, so "3,,7" also yields only "3" and "7".
            for (StringTokenizer tokenizer = new StringTokenizer(highlightCalendarValues, ","); tokenizer.hasMoreTokens(); ) {
                selectedCalendars.add(tokenizer.nextToken().trim());
            }
        }

        calendarPreference.setAvailableValues(calendars);
        calendarPreference.setValues(selectedCalendars);


        // The adapter is created after setValues, so the selected items it receives already
        // reflect the stored selection.
        calendarPreference.setAdapter(new MultiSelectAdapter<>(activity, R.layout.preference_multi_select_listview_listitem, R.id.text1, calendars, calendarPreference.getSelectedItems()));
    }

    /**
     * Persists the chosen calendar id set as one string under
     * MonthCalendarHighlightSourceCalendars. If a preference is given, it then copies the set into
     * that preference and shows the matching calendar names as its summary. result must be a
     * Set<String>, otherwise the casts throw ClassCastException.
     */
    private void saveCalendar(Context context, Preference preference, Object result) {
        SettingsManager.SimpleSetting selectedCalendars = SettingsManager.createEmptySettings(Settings.MonthCalendarHighlightSourceCalendars);
        selectedCalendars.setValue(Utility.setToString((Set<String>) result));
        SettingsManager.getInstance().save(context, appWidgetId, selectedCalendars);
        if (preference != null) {
            CustomMultiSelectPreference calendarPreference = (CustomMultiSelectPreference) preference;
            calendarPreference.setValues((Set<String>) result);
            preference.setSummary(listToString(calendarPreference.getValues()));
        }
    }

    /**
     * Turns a set of calendar id strings into a sorted, comma-separated list of calendar names.
     * Each id is parsed with Long.valueOf and matched against the calendars available now, so ids
     * of calendars that are gone drop out silently, and a non-numeric id throws
     * NumberFormatException. For example, {"7","3"} naming "work" and "Home" gives "Home, work",
     * and an empty set gives "".
     */
    protected String listToString(Set<String> set) {
        String listString = "";

        CalendarAccessor cc = new CalendarAccessor(getActivity().getApplicationContext());
        List<Calendar> availableCalendars = cc.getAvailableCalendars(getActivity().getApplicationContext());

        // collect the selected calendars
        List<Calendar> l = new ArrayList<>();
        // Nested loop: every selected id is compared with every available calendar, and each
        // calendar whose id matches is added.
        for (CharSequence value : set) {
            for (Calendar cal : availableCalendars) {
                if (cal.getCalendarId() == Long.valueOf(value.toString()).longValue())
                    l.add(cal);
            }
        }
        // sort the entries by name
        Collections.sort(l, new Comparator<Calendar>() {
            @Override
            public int compare(Calendar o1, Calendar o2) {
                // Both names are lowercased before comparing, so the sort ignores case, using the
                // default locale's lowercasing.
                return o1.getCalendarName().toLowerCase().compareTo(o2.getCalendarName().toLowerCase());
            }
        });
        for (Calendar value : l) {
            // The separator is added only once the string is non-empty, so there is no leading ",
            // ".
            listString += (listString.isEmpty() ? "" : ", ") + value.getCalendarName();
        }
        return listString;
    }

    /**
     *
     * @param set  Set with weekday keys of all checked days
     * @return  String with labels of all checked days
     */
    protected String weekdayKeyToStringLabels(Set<String> set) {

        // Maps weekday keys to their display labels and orders them numerically, with key 1 placed
        // last. The keys and labels arrays are parallel resources, so index i of one matches index
        // i of the other, and every key must parse as an integer. For example, {"1","2","7"} gives
        // map keys 8, 2 and 7, read in the order 2, 7, 8, so the labels come out for keys 2, 7, 1.
        // Values that are not in the keys array are ignored.
        String string = "";
        String[] arrKeys = getActivity().getResources().getStringArray(R.array.preference_weekday_keys);
        String[] arrLabel = getActivity().getResources().getStringArray(R.array.preference_weekday_labels);

        // Because TreeMap iterates in ascending key order, the output order follows the numbers
        // and not the set's iteration order.
        Map<Integer, String> map = new TreeMap<>();  // TreeMap for sorting by key (weekday)
        for (CharSequence value : set) {
            for (int i = 0; i < arrKeys.length; i++)
                if (arrKeys[i].equals(String.valueOf(value))) {
                    Integer key = Integer.valueOf(arrKeys[i]);
                    if (key.equals(1))   // key 1 is moved behind all other days
                        key = key + 7;
                    map.put(key, arrLabel[i]);
                }
        }
        // if we have no values, return the empty string
        if (map.size() == 0)
            return "";

        // Joins the labels with ", " in ascending key order.
        for(Map.Entry<Integer, String> val : map.entrySet() ) {
            string += string.isEmpty() ? val.getValue() : (", " + val.getValue());
        }
        return string;
    }


    /**
     * The XML must be inflated first, because the later steps look up preferences by key and
     * findPreference returns null before that.
     */
    @Override
    public void initSettings() {
        addPreferencesFromResource(R.xml.month_calendar_settings);
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }


    /**
     * Runs the superclass handling first and then matches the key against this screen's
     * preferences in an if-else chain, so only the first match acts. Element settings follow one
     * pattern: create an empty LayoutElementSettings for one month-calendar element, set a single
     * attribute from newValue and save it for appWidgetId. The size, color and bold casts expect
     * newValue to be already an Integer or Boolean.
     */
    @Override
    public void onSettingChanged(final String key, Preference preference, Object newValue, boolean active) {

        super.onSettingChanged(key, preference, newValue, active);

        // Only the summary is refreshed here, from the weekend preference's values as ordered
        // labels. This branch saves nothing itself.
        if (key.equals("month_calendar_days_of_weekend")) {
            if (preference != null) {
                preference.setSummary(weekdayKeyToStringLabels(((MultiSelectListPreference)preference).getValues()));
            }
        }

        // month calendar
        else if (key.equals("month_calendar_show")) {
            // Kept in the field so onPause knows both that the flag changed and which visibility
            // to restore.
            monthCalendarVisible = Boolean.valueOf(newValue.toString());
            // null is passed for the second argument, and the type-dependent preferences are then
            // re-evaluated from the stored type inside updateMonthCalendarSettings.
            updateMonthCalendarSettings(Boolean.valueOf(newValue.toString()), null);
        }

        else if (preference.getKey().equals("month_calendar_type")) {
            // The new value is passed in directly, so the enables follow the choice just made
            // rather than whatever is currently stored.
            setupMonthTypeSettings(newValue.toString());
            monthCalendarTypeChanged(newValue.toString());
        }

        /* highlight month calendar days when today */
        // todays date: color
        else if (preference.getKey().equals("month_calendar_todays_date_highlight_color")) {
            // The color value is saved as its string form, through saveAsLayoutProperty instead of
            // save.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarTodaysDateHighlightColor, newValue.toString()));
        }

        // todays date: bold
        else if (preference.getKey().equals("month_calendar_day_today_bold")) {
            // Sets only bold on the today element. The underline branch below writes the same
            // element with only underline set.
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            dateFormat.setBold((Boolean)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        /* calendar days */
        // bold
        else if (preference.getKey().equals("month_calendar_day_bold")) {
            // Bold here applies to ordinary calendar days, a different element from today's date
            // above.
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            dateFormat.setBold((Boolean)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        // underline
        else if (preference.getKey().equals("month_calendar_day_today_underline")) {
            // Despite the key's wording, this targets the today element and not ordinary days.
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);
            dateFormat.setUnderlined((Boolean)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        /* week numbers */
        // show
        else if (preference.getKey().equals("month_calendar_day_show_week_numbers")) {
            // Stored as the text "true" or "false" taken from the checkbox value.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarShowWeekNumbers, newValue.toString()));
        }


        /* month calendar */
        // day font size
        else if (preference.getKey().equals("month_calendar_day_size")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            // Here the size arrives as an Integer. The other-month size below arrives as a String
            // and is parsed instead.
            dateFormat.setFontSize((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }
        // day font
        else if (preference.getKey().equals("month_calendar_day_font")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            dateFormat.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
            // Re-reads the typeface from the settings object just saved and shows it as the list's
            // summary.
            settingsHelper.listWithValueAsSummary("month_calendar_day_font", dateFormat.typeface());
        }
        // row height
        else if (preference.getKey().equals("month_calendar_row_height")) {
            // Stores the seekbar value's string form as a layout property.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRowHeight, newValue.toString()));
        }


        // day color
        else if (preference.getKey().equals("month_calendar_day_color")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            dateFormat.setFontColor((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }
        // day background color
        else if (preference.getKey().equals("month_calendar_day_background_color")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY);
            dateFormat.setBackgroundColor((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        /* month calendar - other month days  */
        // font size
        else if (preference.getKey().equals("month_calendar_day_other_size")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            // This size comes in as a String, so Integer.valueOf parses it and throws
            // NumberFormatException on non-numeric text. The raw value is also shown as the
            // summary.
            dateFormat.setFontSize(Integer.valueOf((String)newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
            preference.setSummary(String.valueOf(newValue));
        }
        // day color
        else if (preference.getKey().equals("month_calendar_day_other_color")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            dateFormat.setFontColor((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }
        // day background color
        else if (preference.getKey().equals("month_calendar_day_other_background_color")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
            dateFormat.setBackgroundColor((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        /* month calendar - weekday caption */
        // font size
        else if (preference.getKey().equals("month_calendar_weekdays_caption_size")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            // Caption font size is cast directly to Integer, like the day size.
            dateFormat.setFontSize((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }
        // font
        else if (preference.getKey().equals("month_calendar_weekdays_caption_font")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            dateFormat.setTypeface(String.valueOf(newValue));
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
            // Refreshes the caption font list's summary from the typeface just saved.
            settingsHelper.listWithValueAsSummary("month_calendar_weekdays_caption_font", dateFormat.typeface());

        }
        // font color
        else if (preference.getKey().equals("month_calendar_weekdays_caption_color")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            dateFormat.setFontColor((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }
        // font bold
        else if (preference.getKey().equals("month_calendar_weekdays_caption_bold")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            dateFormat.setBold((Boolean)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }
        // uppercase
        else if (preference.getKey().equals("month_calendar_weekdays_caption_uppercase")) {
            // Stored as a layout property, not as part of the caption element's settings.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarCaptionsUppercase, newValue.toString()));
        }
        // background color
        else if (preference.getKey().equals("month_calendar_weekdays_caption_background_color")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
            dateFormat.setBackgroundColor((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        /* month calendar - week numbers */
        // font size
        else if (preference.getKey().equals("month_calendar_week_numbers_size")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            // Week-number attributes go to their own layout element, separate from the days and
            // the captions.
            dateFormat.setFontSize((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }
        // font color
        else if (preference.getKey().equals("month_calendar_week_numbers_color")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            dateFormat.setFontColor((Integer)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        // font
        else if (preference.getKey().equals("month_calendar_week_numbers_font")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            // newValue.toString() is used here, whereas the other font branches use
            // String.valueOf.
            dateFormat.setTypeface(newValue.toString());
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
            // Shows the saved typeface as the summary of the week-numbers font list.
            settingsHelper.listWithValueAsSummary("month_calendar_week_numbers_font", dateFormat.typeface());
        }
        // font bold
        else if (preference.getKey().equals("month_calendar_week_numbers_bold")) {
            SettingsManager.LayoutElementSettings dateFormat = SettingsManager.createEmptySettings(GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
            dateFormat.setBold((Boolean)newValue);
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, dateFormat);
        }

        // source calendar to display for highlighted events
        else if (preference.getKey().equals("month_calendar_highlight_source_calendars")) {
            // save also updates preference list
            saveCalendar(preference.getContext(), preference, newValue);
        }
        // show task calendar events
        else if (preference.getKey().equals("month_calendar_highlight_show_tasks")) {
            // Saved as a simple setting. Whether the preference stays usable is decided in
            // setupMonthHighlighting from the TasksEnabled setting.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarHighlightShowTasks, newValue.toString()));
        }
        // show contact events
        else if (preference.getKey().equals("month_calendar_highlight_show_contacts")) {
            // Saved as a simple setting, which setupMonthHighlighting limits by the
            // ContactEventsEnabled setting.
            SettingsManager.getInstance().save(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarHighlightShowContacts, newValue.toString()));
        }

        // highlight enabled
        else if (preference.getKey().equals("month_calendar_highlight_enabled")) {
            // The flag is saved first and only then used to enable or disable the dependent
            // highlight preferences.
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarHighlightEnabled, newValue.toString()));

            setupMonthHighlighting(Boolean.valueOf(newValue.toString()));
        }
        // rounded calendar days
        else if (preference.getKey().equals("month_calendar_rounded_calendar_days")) {
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarRoundedCalendarDays, newValue.toString()));
        }
        // highlight transparency
        else if (preference.getKey().equals("month_calendar_highlight_transparency")) {
            // Turns the transparency value into Color.BLACK with an alpha taken from it. The color
            // integer is what gets stored, not the raw control value.
            int color = Utility.getColorWithNormalizedAlpha(Color.BLACK, newValue.toString());
            SettingsManager.getInstance().saveAsLayoutProperty(preference.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.MonthCalendarHighlightTransparency, String.valueOf(color)));

        }
    }

    /**
     * Enables or disables the five dependent highlight preferences together from isOn. After that,
     * the task and contact preferences are forced off when their feature settings are missing or
     * false, even if isOn is true.
     */
    void setupMonthHighlighting(boolean isOn) {
        List<String> preferenceKeys = Arrays.asList("month_calendar_rounded_calendar_days", "month_calendar_highlight_transparency", "month_calendar_highlight_show_contacts", "month_calendar_highlight_show_tasks", "month_calendar_highlight_source_calendars");
        for (String key : preferenceKeys) {
            Preference pref = findPreference(key);
            if (pref != null) pref.setEnabled(isOn);
        }

        // Tasks
        Preference preference = findPreference("month_calendar_highlight_show_tasks");
        if (preference != null) {
            boolean tasksEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TasksEnabled, "false"));
            if (!tasksEnabled) {
                // The contains check keeps the error text from being appended again on repeated
                // calls. A null summary gets no text, but the preference is still disabled.
                if (preference.getSummary() != null && !preference.getSummary().toString().contains(context.getString(R.string.preference_month_calendar_highlight_show_tasks_error)))
                    preference.setSummary(preference.getSummary() + "\n\n" + context.getString(R.string.preference_month_calendar_highlight_show_tasks_error));
                preference.setEnabled(false);
            }
        }

        // Contacts
        preference = findPreference("month_calendar_highlight_show_contacts");
        if (preference != null) {
            boolean contactsEnabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ContactEventsEnabled, "false"));
            if (!contactsEnabled) {
                // Same guard as for tasks, using the contacts error string.
                if (preference.getSummary() != null && !preference.getSummary().toString().contains(context.getString(R.string.preference_month_calendar_highlight_show_contacts_error)))
                    preference.setSummary(preference.getSummary() + "\n\n" + context.getString(R.string.preference_month_calendar_highlight_show_contacts_error));
                preference.setEnabled(false);
            }
        }
    }

    /**
     * An empty type falls back to the stored type, Modern by default. The classic event indicator
     * color is then enabled for every type except the literal "modern".
     */
    void setupMonthTypeSettings(String type) {
        if (type.isEmpty())
            type = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString());

        Preference preference = findPreference("month_calendar_classic_event_indicator_color");
        if (preference != null) {
            if (type.equals("modern")) {
                preference.setEnabled(false);

            } else
                preference.setEnabled(true);
        }
    }


    /**
     * Enables or disables ten month-calendar entries, including sub-screens, today's highlight
     * color, row height and the type list, from isOn. It then re-evaluates the type-dependent
     * preferences from the stored type. The second parameter is not read in this body.
     */
    void updateMonthCalendarSettings(boolean isOn, Boolean isModernCalendar) {

        // enable sub menus
        Preference preference = findPreference("month_calendar_indicators_screen");
        if (preference != null)
            preference.setEnabled(isOn);
        preference = findPreference("month_calendar_event_highlighting_screen");
        if (preference != null)
            preference.setEnabled(isOn);
        preference = findPreference("month_calendar_todays_date_highlight_color");
        if (preference != null)
            preference.setEnabled(isOn);
        preference = findPreference("month_calendar_row_height");
        if (preference != null)
            preference.setEnabled(isOn);

        // sub menus
        preference = findPreference("month_calendar_calendar_days_screen");
        if (preference != null)
            preference.setEnabled(isOn);
        preference = findPreference("month_calendar_day_weekend_screen");
        if (preference != null)
            preference.setEnabled(isOn);
        preference = findPreference("month_calendar_weekdays_caption_screen");
        if (preference != null)
            preference.setEnabled(isOn);
        preference = findPreference("month_calendar_week_numbers_screen");
        if (preference != null)
            preference.setEnabled(isOn);
        preference = findPreference("screen_month_calendar_grid");
        if (preference != null)
            preference.setEnabled(isOn);

        preference = findPreference("month_calendar_type");
        if (preference != null)
            preference.setEnabled(isOn);

        // Passing null makes monthCalendarTypeChanged read the type from storage rather than take
        // it as an argument.
        monthCalendarTypeChanged(null);
     }


    void monthCalendarTypeChanged(String type) {
        String monthCalendarType;

        // without a given type, the stored setting decides
        if (type == null || type.isEmpty())
            monthCalendarType = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString());
        else
            monthCalendarType = type;

        // Visibility is read from the stored show setting, not from the field, so it reflects the
        // value that is saved. Boolean.valueOf turns any text other than "true" into false.
        boolean isMonthCalendarVisible = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, MonthCalendarType.Modern.toString()));


        // Compared with MonthCalendarType.Modern.toString(), whereas setupMonthTypeSettings
        // compares with the literal "modern".
        boolean isModerCalendarType = monthCalendarType
                .equals(MonthCalendarType.Modern.toString());

        // The two preferences below follow the same rule. A non-modern type disables them, and
        // with the modern type they are enabled only while the stored show flag is true.
        Preference preference = findPreference("month_calendar_round_shape_for_selected_day_background");
        if (preference != null) {
            if (!isModerCalendarType)
                preference.setEnabled(false);
            else {
                preference.setEnabled(isMonthCalendarVisible);

            }
        }

        preference = findPreference("month_calendar_group_event_indicators");
        if (preference != null) {
            if (!isModerCalendarType)
                preference.setEnabled(false);
            else {
                preference.setEnabled(isMonthCalendarVisible);

            }
        }
     }

    /**
     * Only the show toggle reaches the superclass preview update, so other notification types
     * leave the preview unchanged on this screen.
     */
    @Override
    public void updatePreview(String notificationType) {
        if (notificationType.equals("month_calendar_show"))
            super.updatePreview(notificationType);
    }

}
