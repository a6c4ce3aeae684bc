package de.welnenor.android.calendar.Settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Themes.ThemesExplorerActivity;
import java.util.Arrays;
import java.util.HashSet;

/**
 * PreferenceFragment needs API level 11.
 */
@TargetApi(11)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {


    Context context;
    SettingsHelper settingsHelper;
    MyListener listener = new MyListener();
    /**
     * Every setting in this fragment is read for this widget id.
     */
    int appWidgetId;


    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * One flag per sub-screen; all are reset together at the end of loadGeneralSettings.
     */
    boolean titlePreferencesLoaded = false;
    boolean detailsPreferencesLoaded = false;
    boolean monthCalendarPreferencesLoaded = false;
    boolean badgesPreferencesLoaded = false;
    boolean weekInfoPreferencesLoaded = false;
    boolean agendaDaysPreferencesLoaded = false;
    boolean advancedPreferencesLoaded = false;
    boolean progressBarPreferencesLoaded = false;


    private void loadGeneralSettings() {
        // Boolean.valueOf(String) is true only for "true" in any letter case; any other text,
        // including null, gives false.
        Boolean showProgress = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarEnable, "false"));


        Preference screen = findPreference("progress_screen");
        if (screen != null) {
            screen.setSummary(showProgress ? context.getString(R.string.general_on) : context.getString(R.string.general_off));
        }

        boolean value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.DisableScrolling, "false"));
        settingsHelper.checkbox("disable_scrolling", value);

        String scale = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.Scaling, "1.0");
        settingsHelper.list("scale", scale);

        // Source calendars use a custom multi-select preference:
        MultiCalendarSelectPreference sourceCalendarPreference = ((MultiCalendarSelectPreference) findPreference("source_calendars"));
        // The calendar entries are filled in before the summary is built from the current values.
        if (sourceCalendarPreference != null) {
            settingsHelper.preference("source_calendars");
            setListPreferenceData(sourceCalendarPreference);
            sourceCalendarPreference.setSummary(listToString(sourceCalendarPreference.getValues()));
        }

        String max = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MaxNumberOfEvents, "90");
        settingsHelper.number("maximum_number_of_events", max, max);

        Preference layout = findPreference("widget_layout");
        if (layout != null) {
            layout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    Intent intent = new Intent(getActivity(), ThemesExplorerActivity.class);
                    // The widget id goes along so the explorer works on this widget's settings.
                    intent.putExtra("appWidgetId", appWidgetId);
                    // Request code 2 marks the result of the themes explorer when it comes back to
                    // this fragment. Returning false leaves the click unconsumed.
                    startActivityForResult(intent, 2);
                    return false;
                }
            });
        }

        // Unlike most flags here, persistent notifications default to true.
        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.PersistentNotification, Boolean.TRUE.toString()));
        settingsHelper.checkbox("persistent_notifications", value);

        ListPreference notificationPreference = (ListPreference) settingsHelper.list("notifications",
                SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowNotifications, "-1"));
        if (notificationPreference != null) {
            // The default "-1" is shown as its bare entry text; every other choice gets the
            // notifications suffix appended.
            if (!notificationPreference.getValue().equals("-1")) {
                notificationPreference.setSummary(notificationPreference.getEntry() + " " + notificationPreference.getContext().getString(R.string.preference_notifications_suffix));
            } else {
                notificationPreference.setSummary(notificationPreference.getEntry());
            }

        }
        // The screen entry copies the summary of the notifications list, so this must run after
        // that summary has been set above.
        screen = findPreference("notifications_screen");
        if (screen != null) {
            screen.setSummary(notificationPreference.getSummary());
        }

        String rtf = String.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RelevantTimeFrameInDays, "30"));
        EditTextPreference text = settingsHelper.number("relevant_timeframe_in_days", rtf);
        rtf = text.getText();
        if (text != null) {
            // "1" and "2" have their own summary strings; any other value goes into the formatted
            // text, so "30" appears as the number 30 in that string.
            if (rtf.equals("1")) {
                text.setSummary(context.getString(R.string.preference_relevant_timeframe_in_days_summary_24));
            } else if (rtf.equals("2")) {
                text.setSummary(context.getString(R.string.preference_relevant_timeframe_in_days_summary_48));
            } else {
                text.setSummary(String.format(context.getString(R.string.preference_relevant_timeframe_in_days_summary), rtf));
            }

        }

        String preferenceKey = "show_weeks";
        String defaultPresentationModeForWeeks = CalendarSettingsGeneral.PresentationMode.DAYS.toString();
        String presentationModeForWeeks = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks, defaultPresentationModeForWeeks);
        settingsHelper.list(preferenceKey, presentationModeForWeeks);

        String firstDayOfWeek = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.FirstDayOfWeek, "2");
        settingsHelper.list("first_day_of_week", firstDayOfWeek);

        //Color Settings:
        Integer backgroundColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BasePanel).backgroundColor();
        settingsHelper.colorPicker("base_panel_background_color", backgroundColor);

        // Colors are stored as decimal int strings and parsed with Integer.valueOf, which accepts
        // a leading minus and throws NumberFormatException on any non-numeric text.
        String color = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundColor, "0");
        settingsHelper.colorPicker("listitem_background_color", Integer.valueOf(color));

        color = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListItemBackgroundColorToday, "0");
        settingsHelper.colorPicker("listitem_today_background_color", Integer.valueOf(color));

        String paddingValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemPadding, "0");
        // The summary shows the stored string itself, not the text the helper put into the field.
        EditTextPreference padding = settingsHelper.number("listitem_padding", paddingValue);
        if (padding != null) {
            padding.setSummary(paddingValue);
        }
        paddingValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ListitemPaddingToday, "0");
        padding = settingsHelper.number("listitem_today_padding", paddingValue);
        if (padding != null) {
            padding.setSummary(paddingValue);
        }

        // Every per-screen loaded flag is cleared at the end of the general load, so each one
        // reads false until something sets it again.
        titlePreferencesLoaded = false;
        detailsPreferencesLoaded = false;
        monthCalendarPreferencesLoaded = false;
        badgesPreferencesLoaded = false;
        weekInfoPreferencesLoaded = false;
        agendaDaysPreferencesLoaded = false;
        advancedPreferencesLoaded = false;
        progressBarPreferencesLoaded = false;

    }


    /**
     * Loads the month calendar screen: visibility and type first, then the colors, sizes and
     * weekend days of each day cell kind.
     */
    private void loadMonthCalendarScreen() {

        boolean show = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowMonthCalendar, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_show", show);

        ListPreference preference = (ListPreference) settingsHelper.list("month_calendar_type",
                SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarType, MonthCalendarType.Modern.toString()));
        if (preference != null) {
            preference.setSummary(preference.getEntry());
            // The month type settings are set up first, and then the type-change handler runs with
            // the same stored value.
            listener.setupMonthTypeSettings(preference.getValue());
            listener.monthCalendarTypeChanged(preference.getValue());
        }

        // The second argument is true only when the stored month calendar type is Modern.
        listener.updateMonthCalendarSettings(show,
                preference.getValue().equals(MonthCalendarType.Modern.toString()));


        Integer value = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarCurrentWeekColor, String.valueOf(0)));
        settingsHelper.colorPicker("month_calendar_current_week_background_color", value);
        Boolean newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowWeekNumbers, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_day_show_week_numbers", newvalue);

        newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarShowGrid, Boolean.TRUE.toString()));
        settingsHelper.checkbox("month_calendar_show_grid", newvalue);

        newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRoundShapeForSelectedDayBackground, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_round_shape_for_selected_day_background", newvalue);

        newvalue = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridRoundBorders, Boolean.FALSE.toString()));
        settingsHelper.checkbox("month_calendar_round_borders", newvalue);

        value = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarGridColor, String.valueOf(Constants.DEFAULT_GRID_COLOR)));
        settingsHelper.colorPicker("month_calendar_grid_color", value);

        value = Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarClassicEventIndicatorColor, String.valueOf(Constants.DEFAULT_MONTH_EVENT_INDICATOR_COLOR)));
        settingsHelper.colorPicker("month_calendar_classic_event_indicator_color", value);

        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY);

        // Sizes are shown as stored, before any scaling.
        String newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_day_size", newsize, newsize);


        settingsHelper.colorPicker("month_calendar_day_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_background_color", layout.backgroundColor());

        String newrowheight = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarRowHeight, Constants.MONTH_CALENDAR_ROW_HEIGHT_DEFAULT);
        settingsHelper.number("month_calendar_row_height", newrowheight, newrowheight);

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_TODAY);

        newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_day_today_size", newsize, newsize);

        settingsHelper.colorPicker("month_calendar_day_today_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_today_background_color", layout.backgroundColor());

        settingsHelper.checkbox("month_calendar_day_today_bold", layout.bold());
        settingsHelper.checkbox("month_calendar_day_today_underline", layout.underlined());


        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAYS_OF_WEEKEND);
        // backgroundColor(false) returning null means no weekend background was stored, so the
        // default is put on the layout object here, before the pickers below read it.
        if (layout.backgroundColor(false) == null) {
            layout.setBackgroundColor(Constants.DEFAULT_WEEKEND_BACKGROUND);
        }

        settingsHelper.colorPicker("month_calendar_day_weekend_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_weekend_background_color", layout.backgroundColor());

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_DAY_OF_OTHER_MONTH);
        settingsHelper.colorPicker("month_calendar_day_other_color", layout.fontColor());
        settingsHelper.colorPicker("month_calendar_day_other_background_color", layout.backgroundColor());

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEKDAYS_CAPTION);
        newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_weekdays_caption_size", newsize, newsize);
        settingsHelper.colorPicker("month_calendar_weekdays_caption_color", layout.fontColor());

        layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.MONTH_CALENDAR_WEEK_NUMBERS);
        newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("month_calendar_week_numbers_size", newsize, newsize);
        settingsHelper.colorPicker("month_calendar_week_numbers_color", layout.fontColor());

        //Handle day of the Week settings:
        MultiSelectListPreference mlp = (MultiSelectListPreference) findPreference("month_calendar_days_of_weekend");
        if (mlp != null) {
            String oldValue = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.MonthCalendarDaysOfWeekend, Constants.DEFAULT_WEEKEND_DAYS_KEYS);
            // Splitting the stored comma list into a HashSet drops order and duplicates, so
            // "7,1,7" becomes the two values "7" and "1".
            HashSet<String> lset = new HashSet<String>(Arrays.asList(oldValue.split(",")));
            // The values are set both before and after the helper call, so the dialog shows the
            // stored set whatever the helper does to the preference in between.
            mlp.setValues(lset);
            settingsHelper.preference("month_calendar_days_of_weekend");
            mlp.setValues(lset);
            mlp.setSummary(weekdayKeyToStringLabels(mlp.getValues()));

        }

    }


    private void loadProgressOfAppointmentScreen() {
        Boolean show = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarEnable, "false"));

        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.ProgressBar);

        String newsize = String.valueOf(layout.fontSizeUnscaled());
        // The progress bar height is kept in the font size field of the ProgressBar layout
        // element.
        settingsHelper.number("progressbar_height", newsize, newsize);

        settingsHelper.colorPicker("preference_progress_color", layout.fontColor());
        settingsHelper.colorPicker("preference_progress_backgroundcolor", layout.backgroundColor());

        settingsHelper.checkbox("progressbar_enable", show);

        String summary = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ProgressBarUseCalendarColor, "false");
        settingsHelper.checkbox("progressbar_use_calendar_color", Boolean.valueOf(summary));


        // Dependent progress settings are updated from the stored enable flag after the checkbox
        // has been set.
        listener.updateDependentProgressSettings(show);


    }

    private void loadTitleOfAppointmentScreen() {
        settingsHelper.preference("first_row_font");
        settingsHelper.preference("first_row_font_now");
        settingsHelper.preference("first_row_font_today");
        settingsHelper.preference("first_row_font_tomorrow");
        settingsHelper.preference("first_row_font_completed");

        settingsHelper.preference("first_row_font_size");
        settingsHelper.preference("first_row_font_size_now");
        settingsHelper.preference("first_row_font_size_today");
        settingsHelper.preference("first_row_font_size_tomorrow");
        settingsHelper.preference("first_row_font_size_completed");


        settingsHelper.preference("first_row_bold_now");
        settingsHelper.preference("first_row_bold_today");
        settingsHelper.preference("first_row_bold_tomorrow");
        settingsHelper.preference("first_row_bold_completed");


        settingsHelper.preference("first_row_strikethrough_completed");


        settingsHelper.preference("first_row_color_now");
        settingsHelper.preference("first_row_color_today");
        settingsHelper.preference("first_row_color_tomorrow");
        settingsHelper.preference("first_row_color_completed");


        settingsHelper.preference("first_row_use_calendar_color_now");
        settingsHelper.preference("first_row_use_calendar_color_today");
        settingsHelper.preference("first_row_use_calendar_color_tomorrow");
        settingsHelper.preference("first_row_use_calendar_color_completed");


        Boolean value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForNow, "true"));
        settingsHelper.checkbox("first_row_use_default_now", value);
        // Each "use default" checkbox is followed by a listener update with the same value, so the
        // matching per-state title options follow the loaded state.
        listener.updateTitleUseDefaultNow(context, value);

        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForToday, "true"));
        settingsHelper.checkbox("first_row_use_default_today", value);
        listener.updateTitleUseDefaultToday(context, value);

        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForTomorrow, "true"));
        settingsHelper.checkbox("first_row_use_default_tomorrow", value);
        listener.updateTitleUseDefaultTomorrow(context, value);

        value = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.TitleUseDefaultForCompleted, "true"));
        settingsHelper.checkbox("first_row_use_default_completed", value);
        listener.updateTitleUseDefaultCompleted(context, value);


        //General Settings for Title:
        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.Title);
        settingsHelper.colorPicker("first_row_color", layout.fontColor());
        settingsHelper.checkbox("first_row_bold", layout.bold());

        boolean newbool = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.TitleUseCalendarColorGeneral, Boolean.FALSE.toString()));
        settingsHelper.checkbox("first_row_use_calendar_color", newbool);

        // This runs after the general title color, bold and calendar-color settings have been
        // loaded.
        listener.generalTitleSettingsChanged();
    }

    private void loadWeekInformationScreen() {

        boolean newbool = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeksEvents, "true"));
        settingsHelper.checkbox("show_week_events", newbool);

        SettingsManager.LayoutElementSettings layout = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.WeekInformation);

        settingsHelper.colorPicker("week_information_color", layout.fontColor());
        settingsHelper.checkbox("week_information_bold", layout.bold());

        String newsize = String.valueOf(layout.fontSizeUnscaled());
        settingsHelper.number("week_information_size", newsize, newsize);
        // The week information options are updated from the stored show-week-events flag.
        listener.updateWeekSettings(newbool);
    }

    /**
     * Logs one select-content event; the summary is sent as both value and content type. A null
     * analytics instance logs nothing.
     */
    private void logAction(String action, String target, String summary) {
        try {
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, target);
                bundle.putString(FirebaseAnalytics.Param.VALUE, summary);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, summary);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {// analytics errors are ignored
        }
    }

    /**
     * Shorthand for the three-argument overload with false as the last argument.
     */
    private void removePlaceholderPreferences(PreferenceGroup preferenceCategory, Preference placeholder) {
        removePlaceholderPreferences( preferenceCategory,  placeholder, false);
    }
}
