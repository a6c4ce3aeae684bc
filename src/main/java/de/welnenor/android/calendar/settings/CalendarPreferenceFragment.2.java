package de.welnenor.android.calendar.Settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceFragment;
import com.android.billingclient.api.PurchasesUpdatedListener;
import de.welnenor.android.calendar.Calendar;
import de.welnenor.android.calendar.CalendarAccessor;
import de.welnenor.android.calendar.Constants;
import de.welnenor.android.calendar.Layout.BuilderDefault;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutElements;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.calendar.SettingsManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Settings screen for one widget, selected by appWidgetId. It also receives billing purchase
 * updates through PurchasesUpdatedListener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {
	/**
	 * Must be set before any load or check method runs, because every SettingsManager call here
	 * reads through it.
	 */
	Context context;
	int appWidgetId;
    MyListener listener = new MyListener();
	SettingsHelper settingsHelper;

    /**
     * The first-open date is stored as a millisecond string. The default "0" means it was never
     * recorded, which counts as not expired. A non-numeric stored value makes Long.valueOf throw
     * NumberFormatException.
     */
    private boolean isTestPhaseExpired(){
        Long firstOpenDate = Long.valueOf(SettingsManager.getInstance().loadSetting(context, Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));
        // Expired once now is later than first open plus TEST_PHASE_IN_DAYS whole days. For
        // example, with 14 days and a first open at 0 ms, it expires after 1,209,600,000 ms.
        if (firstOpenDate != 0 && Long.valueOf(TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS) + firstOpenDate) < new Date().getTime())
            return true;

        return false;
    }

    /**
     * Turns a set of stored calendar id strings into a comma-separated list of calendar names,
     * sorted by name. Ids with no matching available calendar are silently dropped. If nothing
     * matches, the result is "".
     */
    private String listToString(Set<String> list) {
		// The calendar list is queried again on every call.
		List<Calendar> allCalendars = new CalendarAccessor(getActivity().getApplicationContext()).getAvailableCalendars(getActivity().getApplicationContext());

		List<Calendar> selectedCalendars = new ArrayList<>();
		String newList = "";
		for (CharSequence calendarIdString : list) {
			for (Calendar calendar : allCalendars) {
				// Each id string is parsed on every inner pass. A non-numeric id throws
				// NumberFormatException.
				if (calendar.getCalendarId() == Long.valueOf(calendarIdString.toString())) {
					selectedCalendars.add(calendar);
				}
			}
		}
		// The order ignores case, so "home" sorts before "Work".
		Collections.sort(selectedCalendars, new Comparator<Calendar>() {
			@Override
			public int compare(Calendar one, Calendar other) {
				return one.getCalendarName().toLowerCase().compareTo(other.getCalendarName().toLowerCase());
			}
		});
		for (Calendar cal : selectedCalendars)
			newList += (newList.isEmpty() ? "" : ", ") + cal.getCalendarName();

		return newList;
	}

    private void loadAdvancedScreen() {
		// The value stored under HeaderType drives both the header-size setup and the
		// "header_type" summary.
		String headersize = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderType, "normal");
		listener.setupHeaderSize(headersize);
		settingsHelper.listWithValueAsSummary("header_type", headersize);

		String headerSize = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HeaderSize, "1.0");
		settingsHelper.list("header_size", headerSize);

        settingsHelper.colorPicker("today_date_color", SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayout.UIElements.TodayDateIcon).fontColor());

        settingsHelper.checkbox("round_corners", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RoundCorners)));
		settingsHelper.checkbox("hide_preference_icon", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HidePreferenceIcon, "false")));
        // The checkbox shows the inverse of HideAddEventIcon: checked means the icon is shown.
        settingsHelper.checkbox("hide_add_event_icon", !Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideAddEventIcon, "false")));

        settingsHelper.checkbox("show_completed_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCompletedEvents, "false")));
        settingsHelper.checkbox("show_declined_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDeclinedEvents, "true")));
        settingsHelper.checkbox("show_all_day_event", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAllDayEvents, "true")));
        settingsHelper.checkbox("allow_multiline_title", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineTitle, "false")));
        settingsHelper.checkbox("allow_multiline_details", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AllowMultilineDetails, "false")));
        // Older stored booleans are mapped onto the list values: "true" becomes "line" and "false"
        // becomes "off". Any other value is passed through unchanged.
        String showCalendarColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowCalendarColor, "off");
        if (showCalendarColor.equals("true"))
            showCalendarColor = "line";
        else if (showCalendarColor.equals("false"))
            showCalendarColor = "off";
        settingsHelper.list("show_calendar_color", showCalendarColor);

        settingsHelper.checkbox("hide_no_events_hint", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideNoEventsHint, Boolean.FALSE.toString())));
        settingsHelper.checkbox("hide_multi_day_event_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideMultiDayEventCounter, Boolean.FALSE.toString())));
		settingsHelper.checkbox("split_multi_day_events", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.SplitMultiDayEvents, Boolean.TRUE.toString())));
		// Colors are stored as decimal int strings and may be negative. Color.BLACK is
		// "-16777216".
		settingsHelper.colorPicker("separator_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.SeparatorColor, String.valueOf(Color.BLACK))));
		settingsHelper.colorPicker("widget_border_color", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.WidgetBorderColor, String.valueOf(Constants.DEFAULT_WIDGET_BORDER_COLOR))));
        settingsHelper.colorPicker("color_of_icons", Integer.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ColorOfIcons, String.valueOf(Constants.DEFAULT_ICON_COLOR))));

        settingsHelper.checkbox("hide_remaining_time", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideRemainingTimeCountOnCurrentEvents, "false")));
        settingsHelper.checkbox("hide_soon_upcoming_event_timecount", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.HideTimeCountForSoonHappeningEvents, "false")));
        settingsHelper.checkbox("show_day_count", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowDayCount, "false")));
    }

	private void loadBadgesScreen() {

		// The now-badge colors can be edited only while badges are on and the calendar color is
		// not used. The today-badge colors stay enabled either way.
		Boolean defaultSettingUseCalendarColor = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadgesColorFromCalendar, "false"));
		Boolean useBadges = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadges, "true"));

		settingsHelper.checkbox("use_calendar_color_for_badge", defaultSettingUseCalendarColor);
		settingsHelper.setEnabled("badge_now_font_color", useBadges && !defaultSettingUseCalendarColor);
		settingsHelper.setEnabled("badge_now_background_color", useBadges && !defaultSettingUseCalendarColor);
		settingsHelper.setEnabled("use_calendar_color_for_badge", useBadges);

        SettingsManager.LayoutElementSettings today = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeToday);
		settingsHelper.colorPicker("badge_today_font_color", today.fontColor());
		settingsHelper.colorPicker("badge_today_background_color", today.backgroundColor());

        SettingsManager.LayoutElementSettings now = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.BadgeNow);
		settingsHelper.colorPicker("badge_now_font_color", now.fontColor());
		settingsHelper.colorPicker("badge_now_background_color", now.backgroundColor());

		settingsHelper.checkbox("round_badges", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.RoundBadges, "true")));
		settingsHelper.checkbox("use_badges", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.UseBadges, "true")));
	}

	private void loadDaysOfAgendaScreen() {
        SettingsManager.LayoutElementSettings layoutElementSettingsForDateInformationForDayMode = SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutElements.DateInformationForDayMode);
		settingsHelper.colorPicker("date_info_for_day_mode_color", layoutElementSettingsForDateInformationForDayMode.fontColor());

		// An empty value means no separate today color was saved, so the day-mode font color is
		// shown instead.
		String todayDateColor = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayTodayDateColor, "");
		if (todayDateColor.isEmpty())
			settingsHelper.colorPicker("date_info_for_day_mode_color_today", layoutElementSettingsForDateInformationForDayMode.fontColor());
		else
			settingsHelper.colorPicker("date_info_for_day_mode_color_today", Integer.valueOf(todayDateColor));

		settingsHelper.checkbox("date_info_for_day_mode_bold", layoutElementSettingsForDateInformationForDayMode.bold());
		// The same unscaled size is passed twice, apparently as both the current and the default
		// value.
		settingsHelper.number("date_info_for_day_mode_size", String.valueOf(layoutElementSettingsForDateInformationForDayMode.fontSizeUnscaled()), String.valueOf(layoutElementSettingsForDateInformationForDayMode.fontSizeUnscaled()));
		settingsHelper.list("calendar_days_info_width_scaling", SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.CalendarDayInformationWidthScaling, Constants.CALENDARDAY_WIDTH_SCALING));
		settingsHelper.checkbox("show_today_tomorrow_instead_of_date", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowTodayTomorrowInsteadOfDate, "true")));
        settingsHelper.checkbox("show_empty_agenda_days", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowAgendaDaysWithoutEvents, "false")));
        settingsHelper.checkbox("increase_space_between_different_days", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.IncreaseSpaceBetweenDifferentAgendaDays, "true")));
        settingsHelper.checkbox("date_info_date_on_first_event_only", Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.AgendaDayStartDateOnFirstEventOnly, "true")));
    }

	private void loadDetailsOfAppointmentScreen() {
        // These preferences are registered first, without values. Their values are filled in
        // further down, after the general details color and listener update.
        settingsHelper.preference("second_row_font_size");
        settingsHelper.preference("second_row_font_size_now");
        settingsHelper.preference("second_row_font_size_today");
        settingsHelper.preference("second_row_font_size_tomorrow");
        settingsHelper.preference("second_row_font_size_completed");
        settingsHelper.colorPicker("second_row_color_now", null);
        settingsHelper.colorPicker("second_row_color_today", null);
        settingsHelper.colorPicker("second_row_color_tomorrow", null);
        settingsHelper.colorPicker("second_row_color_completed", null);
        settingsHelper.checkbox("second_row_strikethrough_completed", null );

        SettingsManager.LayoutElementSettings details = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails);
        settingsHelper.colorPicker("second_row_color", details.fontColor());

        // Runs after the general details color is set and before the per-variant sizes are loaded.
        listener.generalDetailSettingsChanged();

        // The general details settings are loaded again here and serve as the base that each
        // variant below is merged with.
        SettingsManager.LayoutElementSettings defaultSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, GeneralLayoutElements.AppointmentDetails);
        settingsHelper.number("second_row_font_size", String.valueOf(defaultSettings.fontSizeUnscaled()), String.valueOf(defaultSettings.fontSizeUnscaled()));

        // Each variant (now, today, tomorrow, completed) is loaded through its own builder key and
        // merged with the general details settings before its size is shown.
        SettingsManager.LayoutElementSettings nowSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isNow(true).build());
        nowSettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_now", String.valueOf(nowSettings.fontSizeUnscaled()), String.valueOf(nowSettings.fontSizeUnscaled()));

        SettingsManager.LayoutElementSettings todaySettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isToday(true).build());
        todaySettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_today", String.valueOf(todaySettings.fontSizeUnscaled()), String.valueOf(todaySettings.fontSizeUnscaled()));

        SettingsManager.LayoutElementSettings tomorrowSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isTomorrow(true).build());
        tomorrowSettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_tomorrow", String.valueOf(tomorrowSettings.fontSizeUnscaled()), String.valueOf(tomorrowSettings.fontSizeUnscaled()));

        SettingsManager.LayoutElementSettings completedSettings = SettingsManager.getInstance().loadSetting(context, appWidgetId, new BuilderDefault(null).property(GeneralLayoutElements.AppointmentDetails).isCompleted(true).build());
        completedSettings.merge(defaultSettings,false);
        settingsHelper.number("second_row_font_size_completed", String.valueOf(completedSettings.fontSizeUnscaled()), String.valueOf(completedSettings.fontSizeUnscaled()));

        // Each "use default" flag defaults to true, so a variant follows the general details
        // settings until it is unticked. The checkbox is set before the dependent preferences are
        // enabled or disabled, so both reflect the stored flag.
        boolean useDefaultForNow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForNow, "true"));
        settingsHelper.checkbox("second_row_use_default_now", useDefaultForNow);
        settingsHelper.updateStateOfDependentSettingsForDetailsNow(useDefaultForNow);
        boolean useDefaultForToday = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForToday, "true"));
        settingsHelper.checkbox("second_row_use_default_today", useDefaultForToday);
        settingsHelper.updateStateOfDependentSettingsForDetailsToday(useDefaultForToday);
        boolean useDefaultForTomorrow = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForTomorrow, "true"));
        settingsHelper.checkbox("second_row_use_default_tomorrow", useDefaultForTomorrow);
        settingsHelper.updateStateOfDependentSettingsForDetailsTomorrow(useDefaultForTomorrow);
        boolean useDefaultForCompleted = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, SimpleLayoutSettings.DetailsUseDefaultForCompleted, "true"));
        settingsHelper.checkbox("second_row_use_default_completed", useDefaultForCompleted);
        settingsHelper.updateStateOfDependentSettingsForDetailsCompleted(useDefaultForCompleted);
    }

}
