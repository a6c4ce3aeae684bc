/*
 * Lets the user pick which event phase (later, now, today, tomorrow, completed) to configure for
 * either the event title or the event details of one widget. onCreate reads a boolean extra from
 * the hosting activity's intent, and loadSettings uses it to choose the category heading and the
 * element type for five click listeners. Each listener opens the widget settings activity on
 * EventTitleAndDetailsSettingsFragment, passing the widget id, element type and phase as extras.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.events.EventHappen;

public class TitleAndDetailsSelectionFragment extends BasePreferenceFragment {

	/**
	 * Intent extra key read in onCreate; true selects the title variant, while absent or false
	 * selects details.
	 */
	public static String IS_TITLE = "EVENT_TITLE_SETTINGS.IS_TITLE";

	boolean isTitle = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// isTitle is decided before super.onCreate runs, so anything the base class builds during
		// creation already sees the right variant.
		if (getActivity().getIntent().hasExtra(IS_TITLE)) {
			if (getActivity().getIntent().getBooleanExtra(IS_TITLE, false)) {
				isTitle = true;
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void initSettings() {
		addPreferencesFromResource(R.xml.title_and_details_settings);

		loadSettings();
	}

	@Override
	public void loadSettings() {
		// If the inflated XML has no "title_or_details" category, no heading is set and no click
		// listeners are attached at all.
		PreferenceCategory pref = (PreferenceCategory) findPreference("title_or_details");

		if (pref != null) {
			// The five preference keys map to phases in the same way in both branches, with
			// "general" standing for EventHappen.Later; only the element type differs.
			if (isTitle) {
				pref.setTitle(R.string.preference_group_calendar_title_area);

				setListener(findPreference("general"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Later));
				setListener(findPreference("now"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Now));
				setListener(findPreference("today"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Today));
				setListener(findPreference("tomorrow"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Tomorrow));
				setListener(findPreference("completed"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Title, EventHappen.Completed));
			} else {
				pref.setTitle(R.string.preference_group_calendar_details_area);

				setListener(findPreference("general"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Later));
				setListener(findPreference("now"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Now));
				setListener(findPreference("today"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Today));
				setListener(findPreference("tomorrow"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Tomorrow));
				setListener(findPreference("completed"), new MyOnPreferenceChangeListener(getActivity(), appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType.Details, EventHappen.Completed));
			}
		}
	}

	/**
	 * Tolerates a missing preference key by skipping it, so the XML can omit any of the five
	 * entries.
	 */
	private void setListener(Preference general, Preference.OnPreferenceClickListener listener) {
		if (general != null) {
			general.setOnPreferenceClickListener(listener);
		}
	}

	/**
	 * Nothing is written to outState; the variant is read again from the activity intent in
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Despite its name this is a click listener; each instance carries a fixed widget id, element
	 * type and phase, captured when loadSettings runs.
	 */
	static class MyOnPreferenceChangeListener implements Preference.OnPreferenceClickListener {
		Class fragment = EventTitleAndDetailsSettingsFragment.class;
		private int appWidgetId;
		Activity activity;
		private EventHappen when;
		private EventTitleAndDetailsSettingsFragment.ElementType type;

		public MyOnPreferenceChangeListener(Activity activity, int appWidgetId, EventTitleAndDetailsSettingsFragment.ElementType type, EventHappen when) {
			this.activity = activity;
			this.appWidgetId = appWidgetId;
			this.when = when;
			this.type = type;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The target activity class comes from the app configuration, so the same listener
			// serves whichever widget settings screen is configured.
			Intent intent = new Intent(activity.getApplicationContext(), AppConfigurationProvider.get().getWidgetSettingsClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.putExtra(EventTitleAndDetailsSettingsFragment.ELEMENT_TYPE_KEY, type);
			intent.putExtra(EventTitleAndDetailsSettingsFragment.HAPPEN_WHEN_KEY, when);
			Uri path = Uri.parse("calendar://widget/id/");
			path = Uri.withAppendedPath(path, String.valueOf(appWidgetId));
			intent.setData(path);
			// If the target is a PreferenceActivity, these extras open it directly on the fragment
			// without the header list.
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
			intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			activity.startActivity(intent);
			// Returning false reports the click as not handled, so the framework's default click
			// handling still runs after the activity start.
			return false;
		}
	}
}
