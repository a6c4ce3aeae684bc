/*
 * Returns a theme as XML text to the activity that started the themes explorer, then closes it.
 * Community previews supply their properties directly. For other previews, the backup file is read
 * into properties first.
 */
package de.welnenor.android.calendar.Themes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.SettingsManager;
import de.welnenor.android.calendar.Themes.widget.configurations.CommunityThemePreview;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

class UploadThemeOnClickListener implements View.OnClickListener {

    final RecyclerViewAdapter adapter;
    final WidgetPreview theme;

    UploadThemeOnClickListener(RecyclerViewAdapter v, WidgetPreview theme) {
        this.adapter = v;
        this.theme = theme;
    }

    @Override
    public void onClick(View view) {
        Properties p = null;

        try {
            if (theme instanceof CommunityThemePreview) {
                p = ((CommunityThemePreview) theme).getProperties();
            } else {
                BackupManagerImpl backupManager = new BackupManagerImpl(adapter.context, SettingsManager.getInstance());
                p = backupManager.readBackupIntoProperties(theme.getFilename());
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Properties.storeToXML writes UTF-8 by default, so decoding the bytes with the same
            // charset gives the text back unchanged.
            p.storeToXML(os, null);
            String encoded = new String(os.toByteArray(), "UTF-8");
            //Return the theme XML as result of the activity
            Intent extras = new Intent();
            extras.putExtra(ThemesExplorerActivity.REQUEST_THEME_UPLOAD_RESULT_PARAMETER, encoded);
            // The adapter context is used as an activity here. The encoded XML travels under
            // REQUEST_THEME_UPLOAD_RESULT_PARAMETER with RESULT_OK.
            adapter.context.setResult(Activity.RESULT_OK, extras);
        } catch (IOException ie) {

        }
        // Runs whether or not reading succeeded. On an IOException no result is set here, so the
        // caller gets the default canceled result unless one was set earlier.
        adapter.context.finish();
    }

}
