/*
 * Applies a community theme to the adapter's widget by restoring the property set held in the
 * preview, with no file read. On success it reloads the widget settings, logs an analytics event
 * and shows a success toast. On failure it only shows a failure toast. The restore, the reload and
 * the event all use the widget id stored in the adapter.
 */
package de.welnenor.android.calendar.Themes;

import android.view.View;
import android.widget.Toast;

import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Themes.widget.configurations.CommunityThemePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.SystemPreview;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;
import de.welnenor.android.calendar.Utility;

class RestoreCommunityThemeOnClickListener implements View.OnClickListener {

    final RecyclerViewAdapter adapter;
    final WidgetPreview theme;

    RestoreCommunityThemeOnClickListener(RecyclerViewAdapter v, WidgetPreview theme) {
        this.adapter = v;
        this.theme = theme;
    }

    @Override
    public void onClick(View view) {
        BackupManagerImpl backupManager = new BackupManagerImpl(adapter.context, SettingsManager.getInstance());
        // The cast requires the preview to be a CommunityThemePreview. Any other type throws
        // ClassCastException here, before anything is restored.
        boolean result = backupManager.restore(adapter.appWidgetId, ((CommunityThemePreview) theme).getProperties());
        if (result) {
            // Reload so the cached settings for this widget reflect the values just restored.
            SettingsManager.getInstance().reloadWidgetSettings(adapter.context, adapter.appWidgetId);
            // Theme previews log theme_applied with the file name. Any other preview counts as a
            // restored backup.
            if (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) {
                Utility.logFirebaseEvent(adapter.context, "theme_applied", theme.getFilename());
            } else {
                Utility.logFirebaseEventForToday(adapter.context, "backup_restored");
            }
            Toast.makeText(adapter.context,
                    (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ? adapter.context.getString(R.string.apply_style_success) : adapter.context.getString(R.string.restore_success),
                    Toast.LENGTH_LONG).show();
        } else Toast.makeText(adapter.context,
                (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) ? adapter.context.getString(R.string.apply_style_failed) : adapter.context.getString(R.string.restore_failed),
                Toast.LENGTH_LONG)
                .show();
    }
}
