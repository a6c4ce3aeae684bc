/*
 * Builds the shared base for the preference screens of a calendar widget's settings activity. Each
 * screen's preference list sits below a live preview of the widget, and that preview is refreshed
 * as settings change. Preferences locked to the pro version are swapped for placeholder entries
 * that open a promotion screen. onCreate reads the widget id, creates the listener and helper,
 * sets up ads and analytics, then calls the subclass hook initSettings and, for non-pro users,
 * replaces the locked preferences. The preview view is static, so every fragment instance shares
 * one copy: createPreviewWindow inflates it once, movePreview (posted from onViewCreated) and
 * onResume move it into the current fragment's root, and onPause pushes changed settings to the
 * real widget on background threads.
 */
package de.welnenor.android.calendar.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.PinkiePie;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.activities.SettingsActivity;
import de.welnenor.android.calendar.ads.AdManager;
import de.welnenor.android.calendar.preferences.SeekBarPreference;
import de.welnenor.android.calendar.preview.PreviewRemoteView;
import de.welnenor.android.calendar.promotion.PromotionActivity;
import de.welnenor.android.calendar.settings.CalendarSettingsGeneral;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsHelper;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Base class of all preference fragments
 */
public abstract class BasePreferenceFragment extends PreferenceFragment implements PurchasesUpdatedListener {

	/**
	 * Request code with the same value as REQUEST_PURCHASE_RESPONSE_SHOW_AD; the two never
	 * collide, because that constant is compared against result codes, not request codes.
	 */
	static final int REQUEST_PERMISSION_READ_FILESYSTEM = 3;
	/**
	 * Request code used by showPromotionActivity and matched in onActivityResult, so purchase
	 * results reach this fragment.
	 */
	static final int REQUEST_PURCHASE = 1;
	/**
	 * The one preview view shared by every fragment instance. Only createPreviewWindow assigns it,
	 * and only while it is still null; afterwards it is reparented between fragments' preview
	 * roots instead of being inflated again.
	 */
	static View currentPreviewLayout;
	/**
	 * Result code returned by the promotion screen. It is distinct from Activity.RESULT_OK (-1)
	 * and onActivityResult checks it only for REQUEST_PURCHASE.
	 */
	public static final int REQUEST_PURCHASE_RESPONSE_SHOW_AD = 3;
	public static final int REQUEST_THEME = 2;
	/**
	 * Obtained in onCreate; its onResume, onPause and onDestroy calls follow this fragment's
	 * lifecycle.
	 */
	AdManager adManager;
	/**
	 * True until the first onResume, so that first resume leaves the preview where
	 * createPreviewWindow and movePreview put it; every later resume moves it back into this
	 * fragment.
	 */
	boolean activityIsStarting = true;
	/**
	 * Read from the "appWidgetId" argument; it stays 0 when no arguments bundle was passed. It
	 * keys settings loading, pro checks and widget updates.
	 */
	int appWidgetId;
	/**
	 * Holds the hosting activity, set in onCreate.
	 */
	protected Context context;
	/**
	 * The preference view returned by the framework; its parent is the container from
	 * createPreviewWindow, which is where the R.id.new_root lookups search.
	 */
	View fragmentView;
	protected InterstitialAd interstitialAd;
	/**
	 * True when this fragment's createPreviewWindow inflated the shared preview itself. In that
	 * case the preview is already in this fragment's root, so movePreview does nothing.
	 */
	boolean isNewPrev;
	/**
	 * A listener that will be notified when changes of the settings have been made by the user.
	 */
	private MyListener listener;
	/**
	 * Stays null if initFBA fails; logAction checks for that.
	 */
	protected FirebaseAnalytics mFirebaseAnalytics;
	protected SettingsHelper settingsHelper;
	/**
	 * Set through setSettingsChanged and consumed in onPause, which resets it before pushing the
	 * update, so each batch of changes is sent once.
	 */
	boolean settingsChanged = false;
	/**
	 * Keys of every preference replaced by a placeholder. Being a set, repeated replacements of
	 * the same key are stored once.
	 */
	Set<String> disabledFeatures = new HashSet<>();
	/**
	 * When true, onSettingChanged rebuilds the full preview for every key instead of only for the
	 * fixed list of keys.
	 */
	private boolean alwaysRecreatePreview = false;

	/**
	 * Passed to PreviewRemoteView in updatePreview to tell it whether to refresh the preview's
	 * list items.
	 */
	private boolean requiresListItemsUpdates = true;

	/**
	 * Returns true if the test phase has expired.
	 */
	private boolean isTestPhaseExpired() {
		// The first-open time is stored as a string of epoch milliseconds, defaulting to "0";
		// Long.valueOf throws NumberFormatException if the stored text is not a number.
		Long timeStampFirstOpen = Long.valueOf(SettingsManager.getInstance().loadSetting(getActivity()
			.getApplicationContext(), Constants.GENERAL_SETTINGS, Settings.GeneralFirstOpenDate, "0"));
		// Zero means no first-open time was recorded, so the test phase counts as still running
		// and this method returns false.
		if (timeStampFirstOpen == 0)
			return false;
		// Converts the phase length to milliseconds; for example a phase of 14 days gives 14 ×
		// 86,400,000 = 1,209,600,000 ms, added to the first-open time.
		long longTestPhase = TimeUnit.DAYS.toMillis(Constants.TEST_PHASE_IN_DAYS);

		Long timestampNow = new Date().getTime();

		Long timestampTestPhaseExpires = timeStampFirstOpen + longTestPhase;
		// The comparison is strict, so at the exact expiry millisecond the phase is still
		// considered running.
		if (timestampTestPhaseExpires < timestampNow) {
			return true;
		}

		return false;
	}

	/**
	 * Runs shortly after view creation. If another fragment inflated the shared preview, it still
	 * hangs in that fragment's root, so it is detached and appended to this fragment's root. This
	 * requires the preview to currently have a parent and fragmentView to be attached to its
	 * container.
	 */
	private void movePreview() {
		// The container built in createPreviewWindow is fragmentView's parent, and it holds the
		// root tagged R.id.new_root.
		LinearLayout newRoot = ((LinearLayout) ((ViewGroup) fragmentView.getParent()).findViewById(R.id.new_root));
		if (!isNewPrev) {
			if (newRoot != null) {
				((ViewGroup) currentPreviewLayout.getParent()).removeView(currentPreviewLayout);
				newRoot.addView(currentPreviewLayout);
			}
		}
	}

	/**
	 * Adds a banner ad below the settings for non-pro users. The work is posted with a 500 ms
	 * delay so the preference list view exists in the activity when it is looked up.
	 */
	protected void addAdMob() {

		if (Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId))
			return;

		// A Handler built without a looper binds to the calling thread; called from onCreate, that
		// is the main thread, so the delayed task may touch views.
		Handler handler = new Handler();
		Runnable task = new Runnable() {
			@Override
			public void run() {

				Activity activity = getActivity();
				// The fragment may have been detached during the delay; with no activity there is
				// nothing to attach the banner to.
				if (activity == null)
					return;

				ListView title = (ListView) activity.findViewById(android.R.id.list);
				if (title != null) {
					// Climbs three parents up from the list view to reach the group the banner is
					// appended to, so this depends on the exact view nesting around the preference
					// list.
					ViewGroup mainView = (ViewGroup) title.getParent().getParent().getParent();
					MobileAds.initialize(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.banner_app_id));
					AdView adView = new AdView(getActivity().getApplicationContext());
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.banner_ad_unit_id));

					mainView.addView(adView);

					new AdRequest.Builder().build();
					PinkiePie.DianePie();
				}
			}
		};
		handler.postDelayed(task, 500);
	}

	/**
	 * Returns a vertical container whose first child is a root for the preview and whose second
	 * child is the preference view. The preview is sized to a fixed height given in dp.
	 */
	protected View createPreviewWindow(LayoutInflater inflater, View view) {

		// Records whether the shared preview must be created here; later steps and movePreview
		// depend on this flag.
		isNewPrev = currentPreviewLayout == null;
		if (currentPreviewLayout == null) {
			// Inflated without a parent, so its layout params are set explicitly below before it
			// is added anywhere.
			View previewLayout = inflater.inflate(R.layout.preview_layout, null);
			Utility.updatePreview(getActivity().getApplicationContext(), appWidgetId, previewLayout, isUpdateTimeline());
			currentPreviewLayout = previewLayout;
			// Renders the fresh preview through the same path as a setting change, with
			// "init_widget" as the changed key.
			updatePreview("init_widget");
			currentPreviewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// The dp constant is converted to pixels for the current screen density and overrides
			// the WRAP_CONTENT height just set.
			currentPreviewLayout.getLayoutParams().height = Utility.dpToPx(getActivity(), Constants.PREVIEW_LAYOUT_HEIGHT_IN_DP);
		}

		LinearLayout newRoot = new LinearLayout(getActivity().getApplicationContext());
		newRoot.setOrientation(LinearLayout.VERTICAL);
		// The id lets movePreview and onResume find this root again with findViewById inside the
		// container.
		newRoot.setId(R.id.new_root);
		newRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		newRoot.getLayoutParams().height = Utility.dpToPx(getActivity(), Constants.PREVIEW_LAYOUT_HEIGHT_IN_DP);

		// Only a freshly inflated preview is added here; an existing one still belongs to another
		// fragment's root and is moved later by movePreview, because a view cannot have two
		// parents.
		if (isNewPrev) {
			newRoot.addView(currentPreviewLayout);
		}

		// The container stacks the preview root above the preference view in that order.
		LinearLayout container = new LinearLayout(getActivity().getApplicationContext());
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(newRoot);
		container.addView(view);

		return container;
	}

	/**
	 * Replaces all settings that are "pro version" only with placeholders.
	 */
	protected void disableProVersionSettings() {

		// Each call looks up a group and a preference by key anywhere in this screen; when either
		// is absent in a given subclass's screen, the call does nothing. The two-argument overload
		// also passes false, so every placeholder created here gets the "_noactivate" key suffix.
		// The placeholder is added to the given group, and the original is removed from that group
		// only.
		PreferenceGroup generalNotificationWidgetSettings = (PreferenceGroup) findPreference("general_notification_widget_settings");
		removePlaceholderPreferences(generalNotificationWidgetSettings, findPreference("widget_notification_priority"), false);
		removePlaceholderPreferences(generalNotificationWidgetSettings, findPreference("widget_notification_transparent_icon"), false);
		removePlaceholderPreferences(generalNotificationWidgetSettings, findPreference("widget_notification_lockscreen_only"), false);

		PreferenceGroup generalListItemBackgroundSettingsAgendaDay = (PreferenceGroup) findPreference("listitem_background_settings_agendaday");
		removePlaceholderPreferences(generalListItemBackgroundSettingsAgendaDay, findPreference("listitem_agenda_day_height_seekbar"), false);
		removePlaceholderPreferences(generalListItemBackgroundSettingsAgendaDay, findPreference("listitem_background_color_agenda_day"), false);
		removePlaceholderPreferences(generalListItemBackgroundSettingsAgendaDay, findPreference("listitem_background_color_agenda_day_transparency"), false);

		PreferenceGroup optionsCategoryShowAuxilaryEventsCalendarDays = (PreferenceGroup) findPreference("calendar_days");
		removePlaceholderPreferences(optionsCategoryShowAuxilaryEventsCalendarDays, findPreference("show_inline_agenda_days_separator"), false);
		removePlaceholderPreferences(optionsCategoryShowAuxilaryEventsCalendarDays, findPreference("increase_space_between_different_days_space"), false);

		PreferenceGroup contactEventSettings = (PreferenceGroup) findPreference("contact_events_settings");
		removePlaceholderPreferences(contactEventSettings, findPreference("contact_events_profile_picture"), false);
		removePlaceholderPreferences(contactEventSettings, findPreference("contact_events_source_color"), false);

		PreferenceGroup appIconCalendarDaysBackgroundColorCategory = (PreferenceGroup) findPreference("calendar_days_background");
		removePlaceholderPreferences(appIconCalendarDaysBackgroundColorCategory, findPreference("date_info_for_day_mode_big_day_background_color"));
		removePlaceholderPreferences(appIconCalendarDaysBackgroundColorCategory, findPreference("date_info_for_day_mode_big_day_background_color_transparency"));
		removePlaceholderPreferences(appIconCalendarDaysBackgroundColorCategory, findPreference("date_info_for_day_mode_big_day_width"));
		removePlaceholderPreferences(appIconCalendarDaysBackgroundColorCategory, findPreference("date_info_for_day_mode_big_day_text_size"));
		removePlaceholderPreferences(appIconCalendarDaysBackgroundColorCategory, findPreference("date_info_for_day_mode_big_day_text_color"));

		PreferenceGroup progressBarCategory = (PreferenceGroup) findPreference("progress_category");
		removePlaceholderPreferences(progressBarCategory, findPreference("progressbar_height"), false);
		removePlaceholderPreferences(progressBarCategory, findPreference("preference_progress_color"));
		removePlaceholderPreferences(progressBarCategory, findPreference("preference_progress_backgroundcolor"));
		removePlaceholderPreferences(progressBarCategory, findPreference("progressbar_use_calendar_color"), false);

		PreferenceGroup generalHeaderCategory = (PreferenceGroup) findPreference("general_header_category");
		removePlaceholderPreferences(generalHeaderCategory, findPreference("color_of_icons"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("today_date_color"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("header_type"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("hide_preference_icon"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("hide_add_event_icon"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("header_bold"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("navigation_enable_week_navigation"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("header_font"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("add_event_action"), false);
		removePlaceholderPreferences(generalHeaderCategory, findPreference("header_abbreviate_weekday"), false);

		PreferenceGroup filerSettingsCategory = (PreferenceGroup) findPreference("filter_setings");
		removePlaceholderPreferences(filerSettingsCategory, findPreference("event_filter_enabled"), false);
		removePlaceholderPreferences(filerSettingsCategory, findPreference("event_filter_exact_match"), false);
		removePlaceholderPreferences(filerSettingsCategory, findPreference("event_filter_contains"), false);
		removePlaceholderPreferences(filerSettingsCategory, findPreference("event_filter_keep_in_monthcalendar"), false);
		removePlaceholderPreferences(filerSettingsCategory, findPreference("event_filter_disable_while_navigating"), false);

		PreferenceGroup advancedSettings = (PreferenceGroup) findPreference("advanced_settings");
		removePlaceholderPreferences(advancedSettings, findPreference("adapt_to_dark_mode"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("repeating_events_show_only_next_occurrence"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("detect_duplicate_events"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("separator_color"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_completed_event"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_attendee_status"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_declined_event"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("allow_multiline_title"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("allow_multiline_details"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_all_day_event"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_all_day_event_not_after"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_all_day_event_not_after_time_in_millis"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_event_location"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("hide_no_events_hint"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("hide_multi_day_event_count"), false);

		removePlaceholderPreferences(advancedSettings, findPreference("show_timecount_for_today"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("split_multi_day_events"), false);

		removePlaceholderPreferences(advancedSettings, findPreference("hide_remaining_time"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("hide_soon_upcoming_event_timecount"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("show_day_count"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("time_show_leading_zero"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("time_show_on_top"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("single_line_mode_show_end_date"), false);
		removePlaceholderPreferences(advancedSettings, findPreference("hide_all_day_text"), false);

		PreferenceGroup weekInfoCategory = (PreferenceGroup) findPreference("week_info_category");
		PreferenceGroup preference_category_id = (PreferenceGroup) findPreference("preference_category_id"); // first row

		removePlaceholderPreferences(preference_category_id, findPreference("first_row_use_calendar_color"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_font"), false); // first row

		removePlaceholderPreferences(preference_category_id, findPreference("first_row_use_calendar_color_now"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_font_now"), false); // first row

		removePlaceholderPreferences(preference_category_id, findPreference("first_row_use_calendar_color_today"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_font_today"), false); // first row

		removePlaceholderPreferences(preference_category_id, findPreference("first_row_use_calendar_color_tomorrow"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_font_tomorrow"), false); // first row

		removePlaceholderPreferences(preference_category_id, findPreference("first_row_use_calendar_color_completed"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_font_completed"), false); // first row

		removePlaceholderPreferences(preference_category_id, findPreference("second_row_font"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_font_now"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_font_today"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_font_tomorrow"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_font_completed"), false); // second row

		removePlaceholderPreferences(preference_category_id, findPreference("second_row_bold"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_bold_now"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_bold_today"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_bold_tomorrow"), false); // second row
		removePlaceholderPreferences(preference_category_id, findPreference("second_row_bold_completed"), false); // second row

		removePlaceholderPreferences(preference_category_id, findPreference("first_row_bold"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_bold_now"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_bold_today"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_bold_tomorrow"), false); // first row
		removePlaceholderPreferences(preference_category_id, findPreference("first_row_bold_completed"), false); // first row

		// Same group key as the one fetched earlier for the separator settings; both lookups
		// return the same group.
		PreferenceGroup calendarDaysCategory = (PreferenceGroup) findPreference("calendar_days");
		removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_big_day_style"));
		removePlaceholderPreferences(calendarDaysCategory, findPreference("show_empty_agenda_days"));
		removePlaceholderPreferences(calendarDaysCategory, findPreference("hide_no_events_hint"));
		removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_color_today"));
		removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_big_day_show_month"));
		removePlaceholderPreferences(calendarDaysCategory, findPreference("show_today_tomorrow_instead_of_date"));
		removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_date_uppercase"));
		removePlaceholderPreferences(calendarDaysCategory, findPreference("date_info_for_day_mode_bold"));

		PreferenceGroup badgeCategory = (PreferenceGroup) findPreference("badge_category");
		removePlaceholderPreferences(badgeCategory, findPreference("use_calendar_color_for_badge"));
		removePlaceholderPreferences(badgeCategory, findPreference("badge_now_font_color"));
		removePlaceholderPreferences(badgeCategory, findPreference("badge_now_background_color"));

		PreferenceGroup badgesGeneralCategory = (PreferenceGroup) findPreference("badges_general_category");

		PreferenceGroup todayBadgeCategory = (PreferenceGroup) findPreference("badge_today");
		removePlaceholderPreferences(todayBadgeCategory, findPreference("badge_today_background_color"));

		PreferenceGroup month_calendarGeneralCategory = (PreferenceGroup) findPreference("month_calendar_general");
		removePlaceholderPreferences(month_calendarGeneralCategory, findPreference("month_calendar_round_shape_for_selected_day_background"));
		removePlaceholderPreferences(month_calendarGeneralCategory, findPreference("month_calendar_group_event_indicators"));
		removePlaceholderPreferences(month_calendarGeneralCategory, findPreference("month_calendar_classic_event_indicator_color"));
		removePlaceholderPreferences(month_calendarGeneralCategory, findPreference("month_calendar_keep_indicators_of_completed_events"));
		removePlaceholderPreferences(month_calendarGeneralCategory, findPreference("month_calendar_show_indicators_of_neighbor_month"));
		removePlaceholderPreferences(month_calendarGeneralCategory, findPreference("month_calendar_row_height"), false);

		PreferenceGroup month_calendarDayCategory = (PreferenceGroup) findPreference("month_calendar_day");
		removePlaceholderPreferences(month_calendarDayCategory, findPreference("month_calendar_day_color"));
		removePlaceholderPreferences(month_calendarDayCategory, findPreference("month_calendar_day_font"));
		removePlaceholderPreferences(month_calendarDayCategory, findPreference("month_calendar_day_bold"));
		removePlaceholderPreferences(month_calendarDayCategory, findPreference("month_calendar_day_background_color"));

		PreferenceGroup month_calendarDayWeekEndCategory = (PreferenceGroup) findPreference("month_calendar_day_weekend");
		removePlaceholderPreferences(month_calendarDayWeekEndCategory, findPreference("month_calendar_day_weekend_color"));

		PreferenceGroup month_calendarDayOtherCategory = (PreferenceGroup) findPreference("month_calendar_day_other");
		removePlaceholderPreferences(month_calendarDayOtherCategory, findPreference("month_calendar_day_other_color"));
		removePlaceholderPreferences(month_calendarDayOtherCategory, findPreference("month_calendar_day_other_background_color"));

		PreferenceGroup month_calendarTodayCategory = (PreferenceGroup) findPreference("month_calendar_today_day");
		removePlaceholderPreferences(month_calendarTodayCategory, findPreference("month_calendar_day_today_color"));
		removePlaceholderPreferences(month_calendarTodayCategory, findPreference("month_calendar_day_today_background_color"));
		removePlaceholderPreferences(month_calendarTodayCategory, findPreference("month_calendar_day_today_bold"));
		removePlaceholderPreferences(month_calendarTodayCategory, findPreference("month_calendar_day_today_underline"));

		PreferenceGroup month_calendarWeekDaysCategory = (PreferenceGroup) findPreference("month_calendar_weekdays_caption");
		removePlaceholderPreferences(month_calendarWeekDaysCategory, findPreference("month_calendar_weekdays_caption_color"));
		removePlaceholderPreferences(month_calendarWeekDaysCategory, findPreference("month_calendar_weekdays_caption_font"));
		removePlaceholderPreferences(month_calendarWeekDaysCategory, findPreference("month_calendar_weekdays_caption_bold"));

		PreferenceGroup month_calendarWeekNumbersCategory = (PreferenceGroup) findPreference("month_calendar_week_numbers");
		removePlaceholderPreferences(month_calendarWeekNumbersCategory, findPreference("month_calendar_day_show_week_numbers"), false);
		removePlaceholderPreferences(month_calendarWeekNumbersCategory, findPreference("month_calendar_week_numbers_size"), false);
		removePlaceholderPreferences(month_calendarWeekNumbersCategory, findPreference("month_calendar_week_numbers_color"), false);
		removePlaceholderPreferences(month_calendarWeekNumbersCategory, findPreference("month_calendar_week_numbers_font"), false);
		removePlaceholderPreferences(month_calendarWeekNumbersCategory, findPreference("month_calendar_week_numbers_bold"), false);

		PreferenceGroup month_calendarGridCategory = (PreferenceGroup) findPreference("month_calendar_grid");
		removePlaceholderPreferences(month_calendarGridCategory, findPreference("month_calendar_grid_color"), false);
		removePlaceholderPreferences(month_calendarGridCategory, findPreference("month_calendar_show_grid"), false);

		// Despite the variable name, this is the general list item background group.
		PreferenceGroup listitemTodayCategory = (PreferenceGroup) findPreference("listitem_background_settings");
		removePlaceholderPreferences(listitemTodayCategory, findPreference("listitem_height_seekbar"));
		removePlaceholderPreferences(listitemTodayCategory, findPreference("listitem_border_radius_seekbar"));
		removePlaceholderPreferences(listitemTodayCategory, findPreference("listitem_background_event_only"));
		removePlaceholderPreferences(listitemTodayCategory, findPreference("listitem_increase_space_between_listitems"));

		PreferenceGroup listitemBackgroundSettingsToday = (PreferenceGroup) findPreference("listitem_background_settings_today");
		removePlaceholderPreferences(listitemBackgroundSettingsToday, findPreference("listitem_background_today_source_calendar_color"));

		PreferenceGroup listitemBackgroundSettingsCurrent = (PreferenceGroup) findPreference("listitem_background_settings_current");
		removePlaceholderPreferences(listitemBackgroundSettingsCurrent, findPreference("listitem_current_background_use_today_settings"));

		removePlaceholderPreferences(listitemBackgroundSettingsCurrent, findPreference("listitem_current_background_color"));
		removePlaceholderPreferences(listitemBackgroundSettingsCurrent, findPreference("listitem_background_current_source_calendar_color"));
		removePlaceholderPreferences(listitemBackgroundSettingsCurrent, findPreference("listitem_background_current_transparency"));

		PreferenceGroup eventPositionCategory = (PreferenceGroup) findPreference("general_event_position_category");
		removePlaceholderPreferences(eventPositionCategory, findPreference("event_position_color"));

		PreferenceGroup timelineCategory = (PreferenceGroup) findPreference("general_timeline_category");
		removePlaceholderPreferences(timelineCategory, findPreference("timeline_bold"), false);
		removePlaceholderPreferences(timelineCategory, findPreference("timeline_hide_if_no_events"), false);
		removePlaceholderPreferences(timelineCategory, findPreference("timeline_only_in_navigation"), false);
		removePlaceholderPreferences(timelineCategory, findPreference("timeline_navigation_start_time_in_millis"), false);
		removePlaceholderPreferences(timelineCategory, findPreference("timeline_current_time_indicator_color"));

		PreferenceGroup timelineEventFontCategory = (PreferenceGroup) findPreference("timeline_event_font_color_category");
		removePlaceholderPreferences(timelineEventFontCategory, findPreference("timeline_event_bold"));
		removePlaceholderPreferences(timelineEventFontCategory, findPreference("timeline_event_fontcolor"));
		removePlaceholderPreferences(timelineEventFontCategory, findPreference("timeline_event_fontcolor_use_source_calendar_color"));
		removePlaceholderPreferences(timelineEventFontCategory, findPreference("timeline_event_fontcolor_transparency"));

		PreferenceGroup timelineEventBackgroundCategory = (PreferenceGroup) findPreference("timeline_event_background_color_category");
		removePlaceholderPreferences(timelineEventBackgroundCategory, findPreference("timeline_event_backgroundcolor"));
		removePlaceholderPreferences(timelineEventBackgroundCategory, findPreference("timeline_event_backgroundcolor_use_source_calendar_color"));
		removePlaceholderPreferences(timelineEventBackgroundCategory, findPreference("timeline_event_backgroundcolor_transparency"));
	}

	/**
	 * Removes settings that are not available for the notification widget.
	 */

	protected void disableUnavailableFeaturesOfNotificationWidget() {

		// Only the widget shown as a notification uses the fixed id
		// WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION; every other widget keeps these settings.
		if (appWidgetId != Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION)
			return;

		// Month navigation is removed from the header settings for the notification widget when
		// both the category and the preference exist.
		PreferenceCategory displayCategory = (PreferenceCategory) findPreference("general_header_category");
		if (displayCategory != null) {
			Preference showMonthToWeeks = (Preference) findPreference("navigation_enable_month_navigation");
			if (showMonthToWeeks != null)
				displayCategory.removePreference(showMonthToWeeks);
		}

		// disable "advanced" look & feel settings screen for month view
		PreferenceScreen month_calendarAppearance = (PreferenceScreen) findPreference("month_calendar_settings");
		// The month calendar settings screen is removed from the appearance category only when
		// that category is present in this screen.
		if (findPreference("category_appearance") != null)
			((PreferenceCategory) findPreference("category_appearance")).removePreference(month_calendarAppearance);

		// disable "advanced" settings for display
		PreferenceCategory advanced = (PreferenceCategory) findPreference("advanced_settings");
		// Each advanced entry is removed only if it exists in this screen, so subclasses lacking
		// some of them are left unchanged.
		if (findPreference("disable_scrolling") != null)
			advanced.removePreference(findPreference("disable_scrolling"));
		if (findPreference("widget_border_color") != null)
			advanced.removePreference(findPreference("widget_border_color"));
		if (findPreference("timeline_screen") != null)
			advanced.removePreference(findPreference("timeline_screen"));
	}

	public MyListener getListener() {
		return listener;
	}

	protected void getPurchaseStatus() {
		// This fragment is registered as the purchases listener. Once the connection reports OK,
		// the cached in-app purchases are queried and one of two short toasts is shown, depending
		// on whether the returned list is null or empty.
		final BillingClient mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).build();

		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
				// Any other setup response produces no toast at all.
				if (billingResponseCode == BillingClient.BillingResponse.OK) {
					Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

					if (purchasesResult.getPurchasesList() == null || purchasesResult.getPurchasesList().size() == 0)
						Toast.makeText(getActivity().getApplicationContext(), "Noch nicht gekauft", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getActivity().getApplicationContext(), "Schon gekauft", Toast.LENGTH_SHORT).show();

				}
			}

			@Override
			public void onBillingServiceDisconnected() {

			}
		});
	}

	public boolean hasSettingsChanged() {
		return settingsChanged;
	}

	/**
	 * nextInt(100) yields 0 to 99, and the test uses <=, so RATE_OF_INTERSTITIAL plus one values
	 * qualify. For example, a rate of 10 accepts 0 through 10, giving 11 chances in 100.
	 */
	protected boolean hasToShowAd() {

		Random rand = new Random();
		int dice = rand.nextInt(100);
		return (dice <= Constants.RATE_OF_INTERSTITIAL);
	}

	/**
	 * Any failure while getting the analytics instance is swallowed and leaves mFirebaseAnalytics
	 * null, which turns logAction into a no-op.
	 */
	protected void initFBA() {

		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		} catch (Exception e) {
		}
	}

	/**
	 * Sets up the interstitial ad if the user may see an ad.
	 */
	public void initInterstitial() {

		// Pro users and users still within the test phase get no interstitial. A null
		// interstitialAd makes onSettingChanged skip its ad step.
		if (Utility.isProVersion(getActivity().getApplicationContext(), appWidgetId) || !isTestPhaseExpired()) {
			interstitialAd = null;
			return;
		}

		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getActivity().getApplicationContext().getResources().getString(R.string.interstitial_ad_unit_id));

		new AdRequest.Builder().build();
		PinkiePie.DianePie();
		// After an ad is closed, the same request steps run again for the next showing.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				new AdRequest.Builder().build();
				PinkiePie.DianePie();
			}
		});
	}

	/**
	 * Subclass hook for setting up the screen's preferences. onCreate calls it after the ad and
	 * analytics setup and before pro-only preferences are replaced.
	 */
	public abstract void initSettings();

	public boolean isAlwaysRecreatePreview() {
		return alwaysRecreatePreview;
	}

	/**
	 * Indicates if the list items of the preview have to be updated.
	 */
	public boolean isRequiresListItemsUpdates() {
		return requiresListItemsUpdates;
	}

	/**
	 * Indicates if the timeline in the preview have to be updated.
	 */
	public boolean isUpdateTimeline() {
		// The base returns false; subclasses override it. The value is passed to every preview
		// update made here.
		return false;
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void loadSettings() {
	}

	/**
	 * Logs a SELECT_CONTENT event with the key as item id and the name as item name; the status
	 * goes into both the value and content type parameters. Any exception is swallowed so logging
	 * never interrupts the settings UI.
	 */
	protected void logAction(String key, String name, String status) {
		try {
			if (mFirebaseAnalytics != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, key);
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
				bundle.putString(FirebaseAnalytics.Param.VALUE, status);
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, status);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only results from the promotion screen started by showPromotionActivity are handled
		// here; all results are still passed to super afterwards.
		if (requestCode == REQUEST_PURCHASE) {

			if (resultCode == Activity.RESULT_OK) {
				// After a successful purchase, the widget's events are refreshed, all widgets are
				// updated and the settings activity is restarted for this widget id.
				SettingsManager.getInstance().getOrCreateWidgetSettings(context, appWidgetId).updateEvents(true);
				CalendarWidgetProvider.updateAll(getActivity(), true);
				Utility.restartApp(getActivity(), SettingsActivity.class, appWidgetId);
			} else if (resultCode == REQUEST_PURCHASE_RESPONSE_SHOW_AD) {

				// Reads the "keys" and "name" extras from the returned intent, so this branch
				// requires the result to carry a non-null intent.
				String key = data.getStringExtra("keys");
				String name = data.getStringExtra("name");
				logAction(key, name, "enable_via_reward");
				PinkiePie.DianePie();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		// Registers this fragment with a SettingsActivity host; with any other host the cast fails
		// and the exception is swallowed.
		try {
			((SettingsActivity) context).setCurrentFragment(this);
		} catch (Exception e) {
		}
		super.onAttach(context);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		if (bundle != null) {
			// getInt returns 0 when the key is missing from the arguments.
			appWidgetId = bundle.getInt("appWidgetId");
		}
		context = getActivity();

		// Created after appWidgetId is read so the listener gets the right widget id;
		// settingsHelper comes from the same listener.
		listener = new MyListener(BasePreferenceFragment.this, appWidgetId);
		settingsHelper = listener.getSettingsHelper();
		adManager = AdManager.getInstance(this.getActivity());

		// Order matters here: initSettings runs before disableProVersionSettings, so the
		// preferences it sets up are present to be replaced with placeholders.
		addAdMob();
		initFBA();
		initInterstitial();
		initSettings();

		if (!Utility.isProVersion(context, appWidgetId)) {
			disableProVersionSettings();
		}

	}

	protected View onCreateFragmentView(LayoutInflater inflater, View view) {
		View container;
		// Kept so that movePreview and onResume can later reach the container through its parent.
		fragmentView = view;
		container = createPreviewWindow(inflater, view);

		return container;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return onCreateFragmentView(inflater, view);
	}

	@Override
	public void onDestroy() {
		// Releases the ad manager before the framework tears down the fragment.
		adManager.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The flag is cleared before the update is pushed, so a second pause without new changes
		// sends nothing.
		if (hasSettingsChanged()) {
			setSettingsChanged(false);

			// The application context is captured because the background runnables can outlive the
			// activity.
			final Context applicationContext = getActivity().getApplicationContext();
			// The cached settings for this widget are cleared, so the update below reads the newly
			// saved values.
			SettingsManager.getInstance().clearSettings(appWidgetId);
			// The widget is updated once on a background thread, then a nested task updates it
			// again after sleeping 200 ms; any failure in that second update is swallowed.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					CalendarWidgetProvider.update(applicationContext, appWidgetId);
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
								CalendarWidgetProvider.update(applicationContext, appWidgetId);
							} catch (Exception ee) {
							}

						}
					});
				};
			});

		}
		// Services are started on every pause, whether or not settings changed.
		Utility.startServices(getActivity().getApplicationContext());

		adManager.onPause();
		super.onPause();
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

	}

	@Override
	public void onResume() {
		// The ad manager resumes on every resume; the preview work below is skipped on the very
		// first one.
		super.onResume();
		adManager.onResume();
		if (activityIsStarting) {
			activityIsStarting = false;
		} else {

			// With no shared preview, the preview is refreshed using fragmentView's parent
			// container as its view.
			if (currentPreviewLayout == null) {
				Utility.updatePreview(this.getActivity().getApplicationContext(), appWidgetId, (View) fragmentView.getParent(), isUpdateTimeline());
			} else {
				// The shared preview may still sit in another fragment's root and must be detached
				// before it can be added here.
				if (currentPreviewLayout.getParent() != null) {
					((ViewGroup) currentPreviewLayout.getParent()).removeView(currentPreviewLayout);
				}

				LinearLayout newRoot = ((LinearLayout) ((ViewGroup) fragmentView.getParent()).findViewById(R.id.new_root));
				if (newRoot != null) {
					// Removing the layout transition makes the swap happen without animation. The
					// root is emptied and the preview is inserted at index 0, so it ends up as the
					// root's only child.
					newRoot.setLayoutTransition(null);
					newRoot.removeAllViews();
					newRoot.addView(currentPreviewLayout, 0);
				}
			}
		}
	}

	/**
	 * Because super is not called either, the PreferenceFragment's own state is not written to
	 * outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// the state is deliberately not saved
	}

	/**
	 * Called when a setting has been changed; updates the preview.
	 *
	 * @param key
	 * @param preference
	 * @param newValue
	 * @param accessGranted
	 */
	public void onSettingChanged(String key, Preference preference, Object newValue, boolean accessGranted) {

		// The ad step runs before the access check below, so it can happen even for a setting the
		// user may not change. SeekBarPreference changes never trigger it.
		if (interstitialAd != null && interstitialAd.isLoaded() && hasToShowAd() && !(preference instanceof SeekBarPreference)) {

			PinkiePie.DianePie();
		}

		// The set is rebuilt on every call. For these keys, and for every key while
		// alwaysRecreatePreview is set, the full Utility.updatePreview path runs; any other key
		// goes through updatePreview with the key passed on.
		Set<String> reCreatePreviewAlways = new HashSet<>(Arrays.asList("timeline_enabled", "progressbar_enable", "show_completed_event", "show_all_day_event",
			"show_day_count", "show_weeks", "adapt_to_dark_mode", "contact_events_enabled", "show_week_events", "show_empty_agenda_days",
			"date_info_align_to_left"));

		// Without access, the preview is left unchanged.
		if (!accessGranted) {
			return;
		}

		if (alwaysRecreatePreview || reCreatePreviewAlways.contains(key)) {

			Utility.updatePreview(this.getActivity().getApplicationContext(), appWidgetId, currentPreviewLayout, isUpdateTimeline());
		} else {
			updatePreview(key);
		}

	}

	/**
	 * Can be overridden. If the user hasn't access to the setting set summary appropriately.
	 *
	 * @param key
	 * @param preference
	 * @param newValue
	 * @return true, if setting has been cleared
	 */
	public boolean onSettingCleared(String key, Preference preference, Object newValue) {
		// The base returns false, meaning nothing was cleared.
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The post targets the main looper with a 10 ms delay, so movePreview runs after the view
		// has been placed in its container. uptimeMillis matches the clock postAtTime uses.
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				movePreview();
			}
		};
		handler.postAtTime(runnable, SystemClock.uptimeMillis() + 10);
	}

	/**
	 * Shortcut producing a "_noactivate" placeholder with the pro-version summary and the
	 * promotion click action.
	 */
	protected void removePlaceholderPreferences(PreferenceGroup categoryNew, Preference preferenceOld) {
		removePlaceholderPreferences(categoryNew, preferenceOld, false);

	}

	/**
	 * Passes null text and listener, which makes the full version use the pro-version summary and
	 * the promotion screen.
	 */
	protected void removePlaceholderPreferences(PreferenceGroup categoryNew, Preference preferenceOld, boolean recreatePreviewOnClick) {

		removePlaceholderPreferences(categoryNew, preferenceOld, recreatePreviewOnClick, null, null);

	}

	/**
	 * Removes the preference and adds a placeholder in its place
	 *
	 * @param categoryNew           the target category that holds the view
	 * @param preferenceOld         the preference that shall be hidden
	 * @param recreatePreviewAlways if true, the placeholder key gets the suffix "_placeholder", otherwise "_noactivate"
	 * @param textId                summary text of the placeholder, the pro version hint if null
	 * @param clickListener         click listener of the placeholder, shows the promotion if null
	 */
	protected void removePlaceholderPreferences(PreferenceGroup categoryNew, Preference preferenceOld, final boolean recreatePreviewAlways, Integer textId,
		Preference.OnPreferenceClickListener clickListener) {

		// A null group or preference makes this a no-op, which lets callers pass lookups for keys
		// that a given screen does not have.
		if (categoryNew == null)
			return;
		if (preferenceOld == null)
			return;

		// The original key is recorded even when its placeholder already exists.
		disabledFeatures.add(preferenceOld.getKey());

		Date now = new Date();

		// String.valueOf turns a null summary into the text "null", which is why that text is
		// filtered out below.
		final String currentSummaryOld = String.valueOf(preferenceOld.getSummary());

		Preference pref = new Preference(categoryNew.getContext());

		// Copying the order puts the placeholder in the same slot the original preference
		// occupied.
		pref.setOrder(preferenceOld.getOrder());
		pref.setTitle(preferenceOld.getTitle());

		String additionalSummaryText = "";

		// A real old summary is kept on a second line. For example, an old summary "Shown in bold"
		// becomes the pro hint, a newline, then "Shown in bold". A bare "%s" format summary is
		// dropped.
		if (!currentSummaryOld.equals("null") && !currentSummaryOld.equals("%s"))
			additionalSummaryText = "\n" + currentSummaryOld;

		if (textId == null)
			textId = R.string.preference_pro_version_only_summary;

		// Both branches set the same summary; only the key suffix differs, "_placeholder" or
		// "_noactivate".
		if (recreatePreviewAlways) {
			pref.setKey(preferenceOld.getKey() + "_placeholder");
			pref.setSummary(getString(textId) + additionalSummaryText);
		} else {

			pref.setKey(preferenceOld.getKey() + "_noactivate");
			pref.setSummary(getString(textId) + additionalSummaryText);
		}

		// The group title is captured for the promotion screen's "group" extra.
		final String groupName = String.valueOf(categoryNew.getTitle());

		if (clickListener != null) {
			pref.setOnPreferenceClickListener(clickListener);
		} else {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String name = String.valueOf(preference.getTitle());
					String key = preference.getKey();
					// The key passed is the placeholder's key including its suffix, such as
					// "header_bold_noactivate".
					showPromotionActivity(preference.getContext(), key, name, groupName);

					return true;
				}

			});
		}

		// Skips adding when this group already holds a placeholder with that key, so repeated
		// calls for one preference add it once.
		if (categoryNew.findPreference(pref.getKey()) == null)
			categoryNew.addPreference(pref);
		// Removes the original from this group only; if it belongs to a different group, it stays
		// in place.
		categoryNew.removePreference(preferenceOld);

	}

	/**
	 * When enabled, every setting change rebuilds the whole preview.
	 */
	public void setAlwaysRecreatePreview(boolean alwaysRecreatePreview) {
		this.alwaysRecreatePreview = alwaysRecreatePreview;
	}

	/**
	 * Replaces the listener created in onCreate; settingsHelper is not refreshed from the new one.
	 */
	public void setListener(MyListener listener) {
		this.listener = listener;
	}

	public void setRequiresListItemsUpdates(boolean requiresListItemsUpdates) {
		this.requiresListItemsUpdates = requiresListItemsUpdates;
	}

	/**
	 * onPause reads this flag to decide whether to push the changes to the widget.
	 */
	public void setSettingsChanged(boolean settingsChanged) {
		this.settingsChanged = settingsChanged;
	}

	/**
	 * Empty hook that subclasses may override to apply default values for a layout element.
	 */
	public void setupDefaults(SettingsManager.LayoutElementSettings elementSettings) {
		// do nothing
	}

	/**
	 * When the widget's presentation mode string contains SINGLE_LINE_SUFFIX, the named preference
	 * is disabled and given a fixed summary. A missing preference is ignored, and the mode
	 * defaults to the DAYS value.
	 */
	protected void setupSingleLineOnly(String name) {

		Preference preference = findPreference(name);
		if (preference != null) {
			String showWeeks = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.ShowWeeks,
				CalendarSettingsGeneral.PresentationMode.DAYS.toString());
			if (showWeeks != null && showWeeks.contains(Constants.SINGLE_LINE_SUFFIX)) {
				preference.setSummary(context.getString(R.string.preference_show_event_location_summary));
				preference.setEnabled(false);
			}
		}

	}

	/**
	 * Creates the settings for widget id -6 and updates its events.
	 */
	@SuppressWarnings("unused")
	public void setupWidgetSettings() {
		// The settings object is created with this fragment's widget id, then reassigned to -6,
		// set to hide the month calendar and show at most 5 events, stored under -6, and finally
		// asked to refresh its events.
		WidgetInstanceSettings widgetSettings = new WidgetInstanceSettings(context, appWidgetId);

		widgetSettings.setAppWidgetId(-6);
		widgetSettings.setAppWidgetId(-6);
		widgetSettings.setMonthCalendarShow(false);
		widgetSettings.setAppWidgetId(-6);
		widgetSettings.setMaxNumberOfEvents(5);
		SettingsManager.getInstance().putSettings(-6, widgetSettings);

		widgetSettings.updateEvents(true);
	}

	protected void showPromotionActivity(Context currentContext, String key, String name, String groupName) {

		// showing promotion activity
		try {
			// Starting from the fragment rather than the activity routes the result back to this
			// fragment's onActivityResult with REQUEST_PURCHASE. Any exception, such as one raised
			// while the fragment is detached, is swallowed, so the click just does nothing.
			Intent purchaseIntent = new Intent(getActivity(), PromotionActivity.class);
			purchaseIntent.putExtra("appWidgetId", appWidgetId);
			purchaseIntent.putExtra("name", name);
			purchaseIntent.putExtra("key", key);
			purchaseIntent.putExtra("group", groupName);
			this.startActivityForResult(purchaseIntent, REQUEST_PURCHASE);

		} catch (Exception ee) {
		}

	}

	public void updatePreview(String settingName) {
		// Wraps the shared preview, tells it which setting changed and whether list items need
		// refreshing, then hands it to Utility.updateWidgetPreview. currentPreviewLayout must
		// already exist, which createPreviewWindow ensures before its own call here.
		PreviewRemoteView previewRemoteView = new PreviewRemoteView(context, currentPreviewLayout);
		previewRemoteView.setSettingThatWasChanged(settingName);
		previewRemoteView.setUpdateListItems(isRequiresListItemsUpdates());
		Utility.updateWidgetPreview(this.getActivity().getApplicationContext(), appWidgetId, previewRemoteView, isUpdateTimeline(), false);
	}
}
