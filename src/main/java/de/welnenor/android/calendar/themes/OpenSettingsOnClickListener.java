/*
 * Opens the settings screen for the widget that a theme preview belongs to, and passes that
 * widget's id as the appWidgetId extra.
 */
package de.welnenor.android.calendar.Themes;

import android.content.Intent;
import android.view.View;

import de.welnenor.android.calendar.SettingsActivity;
import de.welnenor.android.calendar.Themes.widget.configurations.WidgetPreview;

class OpenSettingsOnClickListener implements View.OnClickListener {
    final RecyclerViewAdapter adapter;
    final WidgetPreview theme;

    OpenSettingsOnClickListener(RecyclerViewAdapter v, WidgetPreview theme) {
        this.adapter = v;
        this.theme = theme;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(adapter.context, SettingsActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task and starts the settings screen as its
        // new root, so pressing back does not return to this list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("appWidgetId", theme.getAppWidgetId());
        adapter.context.startActivity(intent);
    }

}
