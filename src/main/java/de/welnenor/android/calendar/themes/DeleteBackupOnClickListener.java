/*
 * Asks for confirmation before a backup theme is deleted. A click opens an alert dialog with
 * delete and cancel buttons, whose text comes from the adapter's context.
 */
package de.welnenor.android.calendar.Themes;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;

class DeleteBackupOnClickListener implements View.OnClickListener {

    final RecyclerViewAdapter adapter;
    final WidgetPreview theme;

    DeleteBackupOnClickListener(RecyclerViewAdapter v, WidgetPreview theme) {
        this.adapter = v;
        this.theme = theme;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(adapter.context);
        // Both buttons share one listener built from this object, so it can reach the adapter and
        // the theme. Nothing is deleted in this method itself.
        DialogInterface.OnClickListener listener = new DeleteBackupDialogListener(this);
        builder.setMessage(adapter.context.getString(R.string.delete_backup_message))
            .setPositiveButton(adapter.context.getString(R.string.general_delete), listener)
            .setNegativeButton(adapter.context.getString(R.string.general_cancel), listener)
            .setTitle(adapter.context.getString(R.string.delete_backup_title))
            .show();

    }
}
