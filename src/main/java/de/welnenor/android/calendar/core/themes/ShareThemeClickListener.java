/*
 * Shares a theme's backup file. The file is found by name inside the public external storage
 * folder named by BackupManagerImpl.BACKUP_LOCATION.
 */
package de.welnenor.android.calendar.core.themes;

import android.os.Environment;
import android.view.View;

import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.File;

class ShareThemeClickListener implements View.OnClickListener {



	final RecyclerViewAdapter adapter;
	final WidgetPreview theme;

	ShareThemeClickListener(RecyclerViewAdapter adapter, WidgetPreview theme) {
		this.adapter=adapter;
		this.theme=theme;
	}

	@Override
	public void onClick(View view) {
		// The public directory is resolved on each tap instead of being cached.
		File backupDir=Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION);
		// The theme's filename is used as a path relative to the backup directory.
		File backup=new File(backupDir, theme.getFilename());

		Utility.shareFile(adapter.context, backup);
	}

}
