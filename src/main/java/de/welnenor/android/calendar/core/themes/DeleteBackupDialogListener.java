/*
 * Handles the answer to the confirm dialog for deleting a backup. It reads the adapter and theme
 * from the owning DeleteBackupClickListener. On the positive button it deletes the backup file
 * and, if that works, removes the card from the list.
 */
package de.welnenor.android.calendar.core.themes;

import android.content.DialogInterface;
import android.widget.Toast;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.settings.SettingsManager;

class DeleteBackupDialogListener implements DialogInterface.OnClickListener {



	final DeleteBackupClickListener owner;

	DeleteBackupDialogListener(DeleteBackupClickListener owner) {
		this.owner=owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Negative and neutral buttons fall through and change nothing.
		if (which==DialogInterface.BUTTON_POSITIVE) {
			if (new BackupManagerImpl(owner.adapter.context, SettingsManager.getInstance()).deleteBackup(owner.theme.getFilename())) {
				Toast.makeText(
						owner.adapter.context,
						owner.adapter.context.getString(R.string.delete_backup_success),
						Toast.LENGTH_LONG).show();

				// The theme must still be in the list: indexOf would return -1 and remove(-1)
				// would throw.
				int removeIndex=owner.adapter.themes.indexOf(owner.theme);
				// The list is changed before the notify calls, so RecyclerView sees a size that
				// matches the removal.
				owner.adapter.themes.remove(removeIndex);
				owner.adapter.notifyItemRemoved(removeIndex);
				// Rebinds the items that follow, so their positions shift down by one after the
				// removal.
				owner.adapter.notifyItemRangeChanged(removeIndex, owner.adapter.themes.size());

			} else {
				Toast.makeText(
						owner.adapter.context,
						owner.adapter.context.getString(R.string.delete_backup_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
