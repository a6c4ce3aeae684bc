/*
 * Applies a theme, or restores a backup, into the adapter's widget, then reloads that widget's
 * cached settings. System and community themes count as "applied" and backups as "restored"; that
 * split chooses the analytics event and the Toast text. Community themes also start a
 * DownloadThemeAsyncTask after they are applied.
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
import de.welnenor.android.calendar.core.themes.requests.DownloadThemeAsyncTask;
import de.welnenor.android.calendar.core.utility.Utility;

class RestoreThemeClickListener implements View.OnClickListener {



	final RecyclerViewAdapter adapter;
	final WidgetPreview theme;

	RestoreThemeClickListener(RecyclerViewAdapter adapter, WidgetPreview theme) {
		this.adapter=adapter;
		this.theme=theme;
	}

	@Override
	public void onClick(View view) {

		// The third argument tells restore whether the file is a built-in system theme rather than
		// a file in backup storage.
		if (new BackupManagerImpl(adapter.context, SettingsManager.getInstance()).restore(adapter.appWidgetId, theme.getFilename(), theme instanceof SystemPreview)) {
			// Reloads after a successful restore, so later reads for this widget see the restored
			// settings rather than the previously cached ones.
			SettingsManager.getInstance().reloadWidgetSettings(adapter.context, adapter.appWidgetId);
			if (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) {
				// Logs the theme's filename, so the event records which theme was chosen.
				Utility.logFirebaseEvent(adapter.context, "theme_applied", theme.getFilename());
				if (theme instanceof CommunityThemePreview) {
					new DownloadThemeAsyncTask(adapter.context, Integer.valueOf(theme.getId())).execute();
				}
			} else {
				// Backups are logged through the per-day variant without their filename.
				Utility.logFirebaseEventForToday(adapter.context, "backup_restored");
			}
			Toast.makeText(
					adapter.context,
					(theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ?adapter.context.getString(R.string.apply_style_success):adapter.context.getString(R.string.restore_success),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					adapter.context,
					(theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ?adapter.context.getString(R.string.apply_style_failed):adapter.context.getString(R.string.restore_failed),
					Toast.LENGTH_LONG).show();
		}
	}

}
