/*
 * Before a backup is deleted, this listener opens a confirmation dialog. Both dialog buttons go to
 * a DeleteBackupDialogListener built from this listener, and its package-visible fields carry the
 * adapter and theme.
 */
package de.welnenor.android.calendar.core.themes;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;

/**
 * Shows a confirmation dialog. One listener serves both buttons and checks which one was pressed.
 */
class DeleteBackupClickListener implements View.OnClickListener {



	final RecyclerViewAdapter adapter;
	final WidgetPreview theme;

	DeleteBackupClickListener(RecyclerViewAdapter adapter, WidgetPreview theme) {
		this.adapter=adapter;
		this.theme=theme;
	}

	@Override
	public void onClick(View view) {
		// A single instance is passed to both buttons, so the delete and cancel paths share one
		// handler.
		DeleteBackupDialogListener listener=new DeleteBackupDialogListener(this);
		AlertDialog dialog=new AlertDialog.Builder(adapter.context)
				.setMessage(adapter.context.getString(R.string.delete_backup_message))
				.setPositiveButton(adapter.context.getString(R.string.general_delete), listener)
				.setNegativeButton(adapter.context.getString(R.string.general_cancel), listener)
				.setTitle(adapter.context.getString(R.string.delete_backup_title)).show();
	}

}
