/*
 * Restores a theme or backup file, chosen by name, into the adapter's widget, and tells the backup
 * manager whether the file is a system theme. On success it reloads the widget settings, logs an
 * event that depends on the preview type and shows a toast. Community themes are also handed to a
 * download task. On failure it only shows a toast whose message depends on the preview type.
 */
package de.welnenor.android.calendar.Themes;

import android.view.View;
import android.widget.Toast;

import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Themes.ThemeRequests.DownloadThemeAsyncTask;
import de.welnenor.android.calendar.Themes.widget.configurations.CommunityThemePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.SystemPreview;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;
import de.welnenor.android.calendar.Utility;

class RestoreThemeOnClickListener implements View.OnClickListener {

    final RecyclerViewAdapter adapter;
    final WidgetPreview theme;

    RestoreThemeOnClickListener(RecyclerViewAdapter v, WidgetPreview theme) {
        this.adapter = v;
        this.theme = theme;
    }

    @Override
    public void onClick(View view) {
        BackupManagerImpl backupManager = new BackupManagerImpl(adapter.context, SettingsManager.getInstance());
        // The flag is true only for a SystemPreview. Backups and community themes pass false.
        boolean result = backupManager.restore(adapter.appWidgetId, theme.getFilename(), (theme instanceof SystemPreview));
        if (result) {
            // Reload so the cached settings for this widget match what was just restored.
            SettingsManager.getInstance().reloadWidgetSettings(adapter.context, adapter.appWidgetId);
            if (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) {
                Utility.logFirebaseEvent(adapter.context, "theme_applied", theme.getFilename());
                if (theme instanceof CommunityThemePreview) {
                    // Only community themes start this task, built with the preview id passed
                    // through Integer.valueOf. It runs asynchronously, so the toast below does not
                    // wait for it.
                    new DownloadThemeAsyncTask(adapter.context, Integer.valueOf(theme.getId())).execute();
                }
            } else {
                Utility.logFirebaseEventForToday(adapter.context, "backup_restored");
            }
            // The message depends on the preview type: theme previews say the style was applied,
            // and others say the backup was restored.
            Toast.makeText(adapter.context,
                    (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ? adapter.context.getString(R.string.apply_style_success) : adapter.context.getString(R.string.restore_success),
                    Toast.LENGTH_LONG).show();
        } else Toast.makeText(adapter.context,
                (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ? adapter.context.getString(R.string.apply_style_failed) : adapter.context.getString(R.string.restore_failed),
                Toast.LENGTH_LONG)
                .show();
    }
}
