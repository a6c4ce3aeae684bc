/*
 * Shows a preview of the app widget inside a settings screen, redrawn into the view this
 * preference inflates. onCreateView stores the hosting activity and that view, so update and
 * updatePreview need it to have run first. update(String) redraws only for keys passed to
 * setRelevantSettings.
 */
package de.welnenor.android.calendar;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.welnenor.android.calendar.core.preview.PreviewRemoteView;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Set;

public class PreviewPreference extends Preference {

	View view = null;
	SettingsActivity activity;
	private Set<String> relevantSettings;
	
	public PreviewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PreviewPreference(Context context) {
		super(context);
	}

	public Set<String> getRelevantSettings() {
		return relevantSettings;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
        // The host context must be a SettingsActivity, and its appWidgetId chooses which widget
        // the preview shows.
        activity = (SettingsActivity) getContext();
		view = super.onCreateView(parent);
		update();
		return view;
	}

	public void setRelevantSettings(Set<String> relevantSettings) {
		this.relevantSettings = relevantSettings;
	}

	public void update() {
		Utility.updatePreview(activity.getApplicationContext(), activity.appWidgetId, view);
	}

	public void update(String changedSettingKey) {
		// setRelevantSettings must be called before this, and a key outside the set causes no
		// redraw.
		if (relevantSettings.contains(changedSettingKey)) {
			update();
		}
	}
	
	public void updatePreview(String settingThatWasChanged) {
		// Wraps the inflated view so the changed setting's key goes along with the preview update.
		PreviewRemoteView views = new PreviewRemoteView(activity.getApplicationContext(), view);
		views.setSettingThatWasChanged(settingThatWasChanged);
		Utility.updateWidgetPreview(activity.getApplicationContext(),
				activity.appWidgetId, views, false, false);
	}
}
