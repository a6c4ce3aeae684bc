/*
 * Shares a saved theme file. The file is found by the preview's file name inside the public
 * external storage directory named by BackupManagerImpl.BACKUP_LOCATION, then passed to
 * Utility.shareFile.
 */
package de.welnenor.android.calendar.Themes;

import android.os.Environment;
import android.view.View;

import de.welnenor.android.calendar.Backup.BackupManagerImpl;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;
import de.welnenor.android.calendar.Utility;

import java.io.File;

class ShareFileOnClickListener implements View.OnClickListener {

    final RecyclerViewAdapter adapter;
    final WidgetPreview theme;

    ShareFileOnClickListener(RecyclerViewAdapter v, WidgetPreview theme) {
        this.adapter = v;
        this.theme = theme;
    }


    @Override
    public void onClick(View view) {
        // Only the path is built here. Opening and sending the file is left to Utility.shareFile.
        File path = new File(Environment.getExternalStoragePublicDirectory(
                BackupManagerImpl.BACKUP_LOCATION), theme.getFilename());
        Utility.shareFile(adapter.context, path);
    }
}
