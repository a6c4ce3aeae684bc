/*
 * Saves a community theme's properties as a local backup when its button is tapped, after making
 * sure external storage can be written. Only CommunityThemePreview items act; any other preview
 * type makes the tap do nothing. It uses the adapter's Activity as context, for permission calls,
 * for the backup manager and for Toasts. After a successful backup it starts a
 * DownloadThemeAsyncTask for the same theme id.
 */
package de.welnenor.android.calendar.core.themes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.themes.requests.DownloadThemeAsyncTask;

class BackupThemeClickListener implements View.OnClickListener {



	final RecyclerViewAdapter adapter;
	final WidgetPreview theme;

	BackupThemeClickListener(RecyclerViewAdapter adapter, WidgetPreview theme) {
		this.adapter=adapter;
		this.theme=theme;
	}

	@Override
	public void onClick(View view) {
		if (theme instanceof CommunityThemePreview) {
			// If write permission is missing, the tap only asks for it and does no backup, so the
			// user has to tap again once it is granted; 12 is the request code the Activity's
			// permission result callback receives.
			if (ContextCompat.checkSelfPermission(adapter.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(adapter.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
			} else {
				// backup() returns true on success, and that result alone picks the branch.
				if (new BackupManagerImpl(adapter.context, SettingsManager.getInstance()).backup(((CommunityThemePreview) theme).getProperties())) {
					Toast.makeText(
							adapter.context,
							adapter.context.getString(R.string.action_download_success),
							Toast.LENGTH_LONG).show();
					Toast.makeText(
							adapter.context,
							adapter.context.getString(R.string.action_download_success),
							Toast.LENGTH_LONG).show();

					// The theme id is a String parsed with Integer.valueOf, so a non-numeric id
					// throws NumberFormatException here.
					new DownloadThemeAsyncTask(adapter.context, Integer.valueOf(theme.getId())).execute();
				} else {
					Toast.makeText(
							adapter.context,
							adapter.context.getString(R.string.action_save_theme),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
