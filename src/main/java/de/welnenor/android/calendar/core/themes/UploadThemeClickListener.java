/*
 * Hands a theme, as a Properties XML string, to the activity that launched the themes explorer. A
 * community theme supplies its properties directly; any other theme is read from its backup file
 * by filename. The XML is set as the RESULT_OK result, and the activity then closes.
 */
package de.welnenor.android.calendar.core.themes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Returns the theme as XML to the caller of the explorer activity, then closes it.
 */
class UploadThemeClickListener implements View.OnClickListener {



	final RecyclerViewAdapter adapter;
	final WidgetPreview theme;

	UploadThemeClickListener(RecyclerViewAdapter adapter, WidgetPreview theme) {
		this.adapter=adapter;
		this.theme=theme;
	}

	@Override
	public void onClick(View view) {
		Properties properties;
		// An IOException from reading or serialising is swallowed, so no result is set here on
		// that path.
		try {
			if (theme instanceof CommunityThemePreview) {
				properties=((CommunityThemePreview) theme).getProperties();
			} else {
				// The theme's filename selects which backup file the backup manager reads.
				properties=new BackupManagerImpl(adapter.context, SettingsManager.getInstance()).readBackupIntoProperties(theme.getFilename());
			}

			ByteArrayOutputStream bao=new ByteArrayOutputStream();
			// storeToXML writes UTF-8 when no encoding is given, which matches the decoding on the
			// next line.
			properties.storeToXML(bao, null);
			String xml=new String(bao.toByteArray(), "UTF-8");

			Intent intent=new Intent();
			intent.putExtra(ThemesExplorerActivity.REQUEST_THEME_UPLOAD_RESULT_PARAMETER, xml);
			adapter.context.setResult(Activity.RESULT_OK, intent);
		} catch (IOException ignored) {
		}
		// Runs on both success and failure, so the explorer always closes and returns whatever
		// result was set.
		adapter.context.finish();
	}

}
