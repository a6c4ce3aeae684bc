/*
 * Applies a community theme's properties to the adapter's widget. The backup manager restores
 * them, the widget settings are reloaded, an analytics event is logged, and a toast reports the
 * outcome.
 */
package de.welnenor.android.calendar.core.themes;

import android.view.View;
import android.widget.Toast;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.core.themes.preview.SystemPreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.utility.Utility;

/**
 * Restores from a community theme's in-memory properties rather than from a file. The theme must
 * be a CommunityThemePreview, or the cast throws.
 */
class RestoreCommunityThemeClickListener implements View.OnClickListener {



	/**
	 * The adapter supplies the context, used for strings and toasts, and the widget id that
	 * receives the theme.
	 */
	final RecyclerViewAdapter adapter;
	final WidgetPreview theme;

	RestoreCommunityThemeClickListener(RecyclerViewAdapter adapter, WidgetPreview theme) {
		this.adapter=adapter;
		this.theme=theme;
	}

	@Override
	public void onClick(View view) {

		// The target is the adapter's widget id, not the theme's own. Restore returning false
		// skips the reload and logging and shows only the failure toast.
		if (new BackupManagerImpl(adapter.context, SettingsManager.getInstance()).restore(adapter.appWidgetId, ((CommunityThemePreview) theme).getProperties())) {
			// Reloads the widget settings so they match the restored values.
			SettingsManager.getInstance().reloadWidgetSettings(adapter.context, adapter.appWidgetId);
			if (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) {
				// The event carries the theme's filename as its parameter.
				Utility.logFirebaseEvent(adapter.context, "theme_applied", theme.getFilename());
			} else {
				Utility.logFirebaseEventForToday(adapter.context, "backup_restored");
			}
			// Runs after reload and logging, so the success message appears only once settings are
			// updated; a community theme gets the style-applied text.
			Toast.makeText(
					adapter.context,
					(theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ?adapter.context.getString(R.string.apply_style_success):adapter.context.getString(R.string.restore_success),
					Toast.LENGTH_LONG).show();
		} else {
			// On failure nothing is reloaded or logged, and a community theme gets the
			// style-failed text.
			Toast.makeText(
					adapter.context,
					(theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ?adapter.context.getString(R.string.apply_style_failed):adapter.context.getString(R.string.restore_failed),
					Toast.LENGTH_LONG).show();
		}
	}

}
