/*
 * Shows a preview of a widget configuration opened from an intent and imports it when the user
 * confirms. onCreate parses the incoming stream into settings stored under the reserved id -123
 * and renders them. The button handler then needs storage permission before it writes the content.
 * The closeable flag ties the permission request to onPause, so the screen survives the system
 * permission dialog.
 */
package de.welnenor.android.agenda;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import de.welnenor.android.agenda.Backup.BackupManagerImpl;

import java.io.IOException;

public class ImportSettingsActivity extends AppCompatActivity {

	/**
	 * True except between a permission request and the next pause. onPause closes the activity
	 * only while it is true.
	 */
	boolean closeable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = getApplicationContext();
		final ImportSettingsActivity activity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_import_settings);
		try {
			// -123 is the widget id reserved for the settings being imported
			WidgetInstanceSettings import_settings = WidgetInstanceSettings.fromProperties(context,
					-123,
					Utility.getInputStream(getIntent(), getContentResolver()));
			SettingsManager.getInstance().putSettings(-123,
					import_settings);
			Utility.createWidgetPreview(context, -123,
					findViewById(R.id.root), false, true);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.import_configuration_unreadable), Toast.LENGTH_LONG).show();
			finish();
		}

		Button button = (Button) findViewById(R.id.import_settings);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(activity,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							5);
					// The permission dialog pauses this activity. Clearing the flag keeps onPause
					// from finishing it, and this tap imports nothing.
					closeable = false;
					return;
				}
				try {
					SettingsManager settingsManager = SettingsManager.getInstance();
					BackupManagerImpl backup = new BackupManagerImpl(context, settingsManager);
					backup.createBackupFolder();
					Utility.getContent(context, getIntent(), getContentResolver());
					v.setVisibility(View.GONE);
					Toast.makeText(context, context.getText(R.string.import_configuration_success), Toast.LENGTH_LONG).show();
					Utility.logFirebaseEvent(context, "import_settings", "success");
					finish();
				} catch (IOException e1) {
					Toast.makeText(context, context.getText(R.string.import_configuration_failed), Toast.LENGTH_LONG).show();
					Utility.logFirebaseEvent(context, "import_settings", "failed "+e1.getMessage());
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(closeable)
			finish();
		closeable = true;
	}
}
