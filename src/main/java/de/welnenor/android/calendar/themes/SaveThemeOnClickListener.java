/*
 * Saves a community theme locally. It first checks for permission to write to external storage,
 * then writes the preview's properties as a backup through the backup manager. It reports the
 * result and, on success, starts a download task for the theme id. Clicks on previews that are not
 * a CommunityThemePreview do nothing.
 */
package de.welnenor.android.calendar.Themes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Themes.ThemeRequests.DownloadThemeAsyncTask;
import de.welnenor.android.calendar.Themes.widget.configurations.CommunityThemePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;

class SaveThemeOnClickListener implements View.OnClickListener {

    final RecyclerViewAdapter adapter;
    final WidgetPreview theme;

    SaveThemeOnClickListener(RecyclerViewAdapter v, WidgetPreview theme) {
        this.adapter = v;
        this.theme = theme;
    }

    @Override
    public void onClick(View view) {
        if (theme instanceof CommunityThemePreview) {
            if (ContextCompat.checkSelfPermission(
                    adapter.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, the system prompt is shown with request code 12 and the
                // click ends. Nothing is saved, so the user has to tap again once the permission
                // is granted.
                ActivityCompat.requestPermissions(adapter.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        12);
                return;
            }
            BackupManagerImpl backupManager = new BackupManagerImpl(adapter.context, SettingsManager.getInstance());
            // The properties come straight from the preview object, so no file has to be read
            // before the backup is written.
            boolean result = backupManager.backup(((CommunityThemePreview) theme).getProperties());
            if (result) {
                Toast.makeText(adapter.context,
                        adapter.context.getString(R.string.action_download_success),
                        Toast.LENGTH_LONG).show();
                Toast.makeText(adapter.context,
                        adapter.context.getString(R.string.action_download_success),
                        Toast.LENGTH_LONG).show();
                // Runs asynchronously after the success toasts, and is started only when the
                // backup succeeded.
                new DownloadThemeAsyncTask(adapter.context, Integer.valueOf(theme.getId())).execute();
            } else Toast.makeText(adapter.context,
                    adapter.context.getString(R.string.action_save_theme),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
