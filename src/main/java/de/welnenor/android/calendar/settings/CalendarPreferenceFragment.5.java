package de.welnenor.android.calendar.Settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import com.android.billingclient.api.PurchasesUpdatedListener;
import de.welnenor.android.calendar.Layout.BuilderDefault;
import de.welnenor.android.calendar.Layout.LayoutSettingIdentifier;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayoutSettings;
import de.welnenor.android.calendar.SettingsManager;

/**
 * PreferenceFragment first appeared in API level 11.
 */
@TargetApi(11)
public class CalendarPreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {

	/**
	 * Used for the "use default color" lookups, while the other lookups go through the activity's
	 * application context.
	 */
	Context context;
	/**
	 * Selects the widget whose stored settings every lookup in this fragment reads.
	 */
	int appWidgetId;
	/**
	 * The listener methods use this without a null check, so it must be assigned before any of
	 * them run.
	 */
	SettingsHelper settingsHelper;

	/**
	 * Pushes the settings stored for appWidgetId back into the preference widgets and enables or
	 * disables dependent preferences. A preference missing from the current screen is skipped,
	 * because findPreference then returns null.
	 */
	private class MyListener implements Preference.OnPreferenceChangeListener {

		/**
		 * Enables or disables the size, color and bold preferences for week information together.
		 */
		private void updateWeekSettings(boolean visible) {
			Preference weekInformationSize = findPreference("week_information_size");

			if (weekInformationSize != null) {
				weekInformationSize.setEnabled(visible);
			}

			Preference weekInformationColor = findPreference("week_information_color");

			if (weekInformationColor != null) {
				weekInformationColor.setEnabled(visible);
			}

			Preference weekInformationBold = findPreference("week_information_bold");

			if (weekInformationBold != null) {
				weekInformationBold.setEnabled(visible);
			}
		}

		/**
		 * Enables or disables every month calendar preference together, based on the visible flag.
		 */
		private void updateMonthCalendarSettings(boolean visible, Boolean isRowHighlighting) {
			Preference currentWeekRowHighlightingColor = findPreference("month_calendar_current_week_background_color");

			if (currentWeekRowHighlightingColor != null) {
				currentWeekRowHighlightingColor.setEnabled(visible);
			}

			Preference monthCalendarRowHeight = findPreference("month_calendar_row_height");

			if (monthCalendarRowHeight != null) {
				monthCalendarRowHeight.setEnabled(visible);
			}

			Preference screenMonthCalendarDays = findPreference("month_calendar_calendar_days_screen");

			if (screenMonthCalendarDays != null) {
				screenMonthCalendarDays.setEnabled(visible);
			}

			Preference screenMonthCalendarWeekendDays = findPreference("month_calendar_day_weekend_screen");

			if (screenMonthCalendarWeekendDays != null) {
				screenMonthCalendarWeekendDays.setEnabled(visible);
			}

			Preference weekdaysCaptionColor = findPreference("month_calendar_weekdays_caption_screen");

			if (weekdaysCaptionColor != null) {
				weekdaysCaptionColor.setEnabled(visible);
			}

			Preference weekNumberColor = findPreference("month_calendar_week_numbers_screen");

			if (weekNumberColor != null) {
				weekNumberColor.setEnabled(visible);
			}

			Preference gridColor = findPreference("screen_month_calendar_grid");

			if (gridColor != null) {
				gridColor.setEnabled(visible);
			}

			Preference monthCalendarType = findPreference("month_calendar_type");

			if (monthCalendarType != null) {
				monthCalendarType.setEnabled(visible);
			}

			// This runs whether the section is being enabled or disabled, and before the event
			// indicator preference is handled.
			monthCalendarTypeChanged(null);

			Preference eventIndicatorColor = findPreference("month_calendar_classic_event_indicator_color");

			if (eventIndicatorColor != null) {
				eventIndicatorColor.setEnabled(visible);

				// The month type setup runs only when the section is enabled and the indicator
				// preference exists on this screen; disabling never triggers it.
				if (visible) {
					setupMonthTypeSettings("");
				}
			}
		}

		/**
		 * Shows the Now title settings, using the general title settings and the general calendar
		 * color flag passed in.
		 */
		private void updateTitleForNow(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForNowTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isNow(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForNow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId, layoutSettingsIdForNowTitle);
			// The stored Now title settings are combined with the general title settings passed
			// in, so each field shown here reflects both.
			titleSettingsForNow.merge(baseTitle, false);

			// If the general title already uses the calendar color, the Now checkbox is forced on
			// and its own stored flag is not read.
			boolean useCalendarColorCompleted = useAppointmentColor;

			// The per-state flag is read only when the general flag is off, and it counts as false
			// when nothing is stored.
			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorNow,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_now", titleSettingsForNow.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_now", useCalendarColorCompleted);
			settingsHelper.setValue("first_row_font_size_now",
									String.valueOf(titleSettingsForNow.fontSizeUnscaled()),
									String.valueOf(titleSettingsForNow.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_now",
												  String.valueOf(titleSettingsForNow.typeface()));
			settingsHelper.colorPickerValue("first_row_color_now", titleSettingsForNow.fontColor());
			// The Now color picker is enabled only when neither the calendar color nor the default
			// color applies. The default flag falls back to "true", so with nothing stored the
			// picker starts disabled.
			settingsHelper.updateFontColorNow(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForNow,
																						"true"))));
		}

		/**
		 * Same steps as updateTitleForNow, for the Today state and its keys.
		 */
		private void updateTitleForToday(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForTodayTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isToday(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForToday =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 layoutSettingsIdForTodayTitle);
			titleSettingsForToday.merge(baseTitle, false);

			boolean useCalendarColorCompleted = useAppointmentColor;

			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorToday,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_today", titleSettingsForToday.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_today", useCalendarColorCompleted);
			settingsHelper.setValue("first_row_font_size_today",
									String.valueOf(titleSettingsForToday.fontSizeUnscaled()),
									String.valueOf(titleSettingsForToday.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_today",
												  String.valueOf(titleSettingsForToday.typeface()));
			settingsHelper.colorPickerValue("first_row_color_today", titleSettingsForToday.fontColor());
			// Same rule as for Now: the Today color picker is enabled only when neither the
			// calendar color nor the default color applies, and the default flag falls back to
			// "true".
			settingsHelper.updateFontColorToday(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForToday,
																						"true"))));
		}

		/**
		 * Same steps as updateTitleForNow, for the Tomorrow state and its keys.
		 */
		private void updateTitleForTomorrow(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForTomorrowTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isTomorrow(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForTomorrow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 layoutSettingsIdForTomorrowTitle);
			titleSettingsForTomorrow.merge(baseTitle, false);

			boolean useCalendarColorCompleted = useAppointmentColor;

			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorTomorrow,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_tomorrow", titleSettingsForTomorrow.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_tomorrow", useCalendarColorCompleted);
			settingsHelper.setValue("first_row_font_size_tomorrow",
									String.valueOf(titleSettingsForTomorrow.fontSizeUnscaled()),
									String.valueOf(titleSettingsForTomorrow.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_tomorrow",
												  String.valueOf(titleSettingsForTomorrow.typeface()));
			settingsHelper.colorPickerValue("first_row_color_tomorrow", titleSettingsForTomorrow.fontColor());
			// Same rule as for Now: the picker is enabled only if both flags are off, and the
			// default flag falls back to "true".
			settingsHelper.updateFontColorTomorrow(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForTomorrow,
																						"true"))));
		}

		/**
		 * Like the Now variant, but it also loads the strike-through setting.
		 */
		private void updateTitleForCompleted(SettingsManager.LayoutElementSettings baseTitle, boolean useAppointmentColor) {
			LayoutSettingIdentifier layoutSettingsIdForCompletedTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.isCompleted(true)
					.build();
			SettingsManager.LayoutElementSettings titleSettingsForCompleted =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 layoutSettingsIdForCompletedTitle);
			titleSettingsForCompleted.merge(baseTitle, false);

			boolean useCalendarColorCompleted = useAppointmentColor;

			if (!useAppointmentColor) {
				useCalendarColorCompleted = Boolean.valueOf(SettingsManager
																	.getInstance()
																	.loadSetting(CalendarPreferenceFragment.this
																						 .getActivity()
																						 .getApplicationContext(),
																				 appWidgetId,
																				 Settings.TitleUseCalendarColorCompleted,
																				 Boolean.FALSE.toString()));
			}

			settingsHelper.setChecked("first_row_bold_completed", titleSettingsForCompleted.bold());
			settingsHelper.setChecked("first_row_use_calendar_color_completed", useCalendarColorCompleted);
			// Strike-through is offered only for completed appointments, not for the other title
			// states.
			settingsHelper.setChecked("first_row_strikethrough_completed", titleSettingsForCompleted.strikeThrough());
			settingsHelper.setValue("first_row_font_size_completed",
									String.valueOf(titleSettingsForCompleted.fontSizeUnscaled()),
									String.valueOf(titleSettingsForCompleted.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font_completed",
												  String.valueOf(titleSettingsForCompleted.typeface()));
			settingsHelper.colorPickerValue("first_row_color_completed", titleSettingsForCompleted.fontColor());
			// Same rule as for Now: the picker is enabled only if both flags are off, and the
			// default flag falls back to "true".
			settingsHelper.updateFontColorCompleted(
					!(useCalendarColorCompleted || Boolean.valueOf(SettingsManager
																		   .getInstance()
																		   .loadSetting(context,
																						appWidgetId,
																						SimpleLayoutSettings.TitleUseDefaultForCompleted,
																						"true"))));
		}

		/**
		 * Loads the general title settings first, because each per-state refresh below merges with
		 * them and inherits their calendar color flag. Call this again after a general title
		 * change so the Now, Today, Tomorrow and Completed screens stay in step.
		 */
		public void generalTitleSettingsChanged() {
			LayoutSettingIdentifier layoutSettingsIdForTitle = new BuilderDefault(null)
					.property(GeneralLayoutElements.Title)
					.build();
			SettingsManager.LayoutElementSettings titleSettings = SettingsManager
					.getInstance()
					.loadSetting(CalendarPreferenceFragment.this
										 .getActivity()
										 .getApplicationContext(), appWidgetId, layoutSettingsIdForTitle);

			// Counts as false when no value is stored for this widget.
			boolean useCalendarColorGeneral = Boolean.valueOf(SettingsManager
																	  .getInstance()
																	  .loadSetting(CalendarPreferenceFragment.this
																						   .getActivity()
																						   .getApplicationContext(),
																				   appWidgetId,
																				   Settings.TitleUseCalendarColorGeneral,
																				   Boolean.FALSE.toString()));
			settingsHelper.setChecked("first_row_bold", titleSettings.bold());
			settingsHelper.setChecked("first_row_use_calendar_color", useCalendarColorGeneral);
			settingsHelper.setValue("first_row_font_size",
									String.valueOf(titleSettings.fontSizeUnscaled()),
									String.valueOf(titleSettings.fontSizeUnscaled()));
			settingsHelper.listWithValueAsSummary("first_row_font",
												  String.valueOf(titleSettings.typeface()));
			settingsHelper.colorPickerValue("first_row_color", titleSettings.fontColor());
			// The general color picker is disabled while the calendar color is in use.
			settingsHelper.updateFontColorGeneral(!useCalendarColorGeneral);
			updateTitleForNow(titleSettings, useCalendarColorGeneral);
			updateTitleForToday(titleSettings, useCalendarColorGeneral);
			updateTitleForTomorrow(titleSettings, useCalendarColorGeneral);
			updateTitleForCompleted(titleSettings, useCalendarColorGeneral);
		}

		/**
		 * Refreshes the appointment details preferences for the general state, then for Today,
		 * Now, Tomorrow and Completed. Each state is merged with the general detail settings
		 * loaded first. Details have only a size and a color, plus strike-through for Completed;
		 * there is no bold, font or calendar color.
		 */
		public void generalDetailSettingsChanged() {
			LayoutSettingIdentifier layoutSettingsIdForDetails = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.build();
			SettingsManager.LayoutElementSettings detailSettings = SettingsManager
					.getInstance()
					.loadSetting(CalendarPreferenceFragment.this
										 .getActivity()
										 .getApplicationContext(), appWidgetId, layoutSettingsIdForDetails);

			settingsHelper.setValue("second_row_font_size",
									String.valueOf(detailSettings.fontSizeUnscaled()),
									String.valueOf(detailSettings.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color", detailSettings.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForToday = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isToday(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForToday =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForToday);
			detailSettingsForToday.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_today",
									String.valueOf(detailSettingsForToday.fontSizeUnscaled()),
									String.valueOf(detailSettingsForToday.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_today", detailSettingsForToday.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForNow = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isNow(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForNow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForNow);
			detailSettingsForNow.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_now",
									String.valueOf(detailSettingsForNow.fontSizeUnscaled()),
									String.valueOf(detailSettingsForNow.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_now", detailSettingsForNow.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForTomorrow = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isTomorrow(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForTomorrow =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForTomorrow);
			detailSettingsForTomorrow.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_tomorrow",
									String.valueOf(detailSettingsForTomorrow.fontSizeUnscaled()),
									String.valueOf(detailSettingsForTomorrow.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_tomorrow", detailSettingsForTomorrow.fontColor());

			LayoutSettingIdentifier detailsLayoutSettingsIdForCompleted = new BuilderDefault(null)
					.property(GeneralLayoutElements.AppointmentDetails)
					.isCompleted(true)
					.build();
			SettingsManager.LayoutElementSettings detailSettingsForCompleted =
					SettingsManager
							.getInstance()
							.loadSetting(CalendarPreferenceFragment.this
												 .getActivity()
												 .getApplicationContext(), appWidgetId,
										 detailsLayoutSettingsIdForCompleted);
			detailSettingsForCompleted.merge(detailSettings, false);
			settingsHelper.setValue("second_row_font_size_completed",
									String.valueOf(detailSettingsForCompleted.fontSizeUnscaled()),
									String.valueOf(detailSettingsForCompleted.fontSizeUnscaled()));
			settingsHelper.colorPickerValue("second_row_color_completed", detailSettingsForCompleted.fontColor());
			// As with titles, strike-through is shown only for the Completed state.
			settingsHelper.setChecked("second_row_strikethrough_completed", detailSettingsForCompleted.strikeThrough());
		}
	}
}
