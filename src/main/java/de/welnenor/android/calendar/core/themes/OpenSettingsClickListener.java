/*
 * Opens the app's widget settings screen for the widget shown on a preview card, in a fresh task.
 */
package de.welnenor.android.calendar.core.themes;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;

class OpenSettingsClickListener implements View.OnClickListener {



	final RecyclerViewAdapter adapter;
	final WidgetPreview theme;

	OpenSettingsClickListener(RecyclerViewAdapter adapter, WidgetPreview theme) {
		this.adapter=adapter;
		this.theme=theme;
	}

	@Override
	public void onClick(View v) {
		// The target Activity class comes from AppConfigurationProvider, so each app build can
		// plug in its own settings screen.
		Intent intent=new Intent(adapter.context, AppConfigurationProvider.get().getWidgetSettingsClass());
		// CLEAR_TASK together with NEW_TASK clears the existing task before the settings Activity
		// starts, so it becomes the task's only Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Uses the widget id of the tapped preview rather than the adapter's own appWidgetId.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, theme.getAppWidgetId());
		adapter.context.startActivity(intent);
	}

}
