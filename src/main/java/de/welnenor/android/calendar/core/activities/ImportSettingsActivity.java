/*
 * Previews a widget configuration read from an incoming file or content URI and imports it once
 * the user confirms. onCreate builds WidgetInstanceSettings from the intent's stream under the
 * fixed widget id -123, registers them with SettingsManager and renders a preview into the root
 * layout; unreadable input shows a toast and finishes. The import button creates the backup
 * folder, passes the intent to Utility.getContent and reports RESULT_OK on success. The activity
 * closes whenever it is paused, except for the one pause caused by its own permission request.
 */
package de.welnenor.android.calendar.core.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.IOException;

public class ImportSettingsActivity extends AppCompatActivity {

    public static String FILE_TO_IMPORT_URI = "de.welnenor.android.calendar.file.to.import.uri";

    /**
     * When true, the next onPause finishes the activity; it is cleared only while the storage
     * permission dialog is open and set back to true after that pause.
     */
    boolean closeable = true;

    @Override
    protected void onPause() {
        super.onPause();
        if (closeable) {
            finish();
        }
        closeable = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // Starts as cancelled, so leaving without a successful import reports RESULT_CANCELED to
        // the caller.
        setResult(Activity.RESULT_CANCELED);
        // A URI given as a string extra is copied into the intent data, since both the stream read
        // below and the later import receive the intent itself.
        if (getIntent().hasExtra(FILE_TO_IMPORT_URI)) {
            Uri intentUri = Uri.parse(getIntent().getExtras().getString(FILE_TO_IMPORT_URI));
            getIntent().setData(intentUri);
        }
        Context applicationContext = getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_import_settings);
        try {
            final WidgetInstanceSettings instanceSettings = AppConfigurationProvider.get().getWidgetInstanceSettingsFactory().fromProperties(applicationContext, -123, Utility.getInputStream(getIntent(), getContentResolver()));
            SettingsManager.getInstance().putSettings(-123, instanceSettings);
            Utility.createWidgetPreview(applicationContext, -123, findViewById(R.id.root), false, true);
            // Setting the alpha byte makes the int negative, so abs yields 16777216 minus the RGB
            // value: black 0x000000 gives 16777216, above 8000000, so background_opacity is used;
            // white 0xFFFFFF gives 1, so background_opacity_dark is used.
            int fontColor = Math.abs(instanceSettings.getDefaultTitleSettings().fontColor() | 0xFF000000);
            LinearLayout root = (LinearLayout) findViewById(R.id.root);
            if (fontColor > 8000000) {
                root.setBackground(applicationContext.getResources().getDrawable(R.drawable.background_opacity));
            } else {
                root.setBackground(applicationContext.getResources().getDrawable(R.drawable.background_opacity_dark));
            }
        } catch (Exception e) {
            Toast.makeText(applicationContext, applicationContext.getString(R.string.import_configuration_unreadable), Toast.LENGTH_LONG).show();
            finish();
        }
        final Button button = (Button) findViewById(R.id.import_settings);
        final ImportSettingsActivity activity = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android 13 the write-storage permission is requested with code 5 when it
                // is missing, and this click imports nothing; the user must press the button again
                // after granting.
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                    closeable = false;
                } else {

                    try {
                        BackupManagerImpl backupManager = new BackupManagerImpl(applicationContext, SettingsManager.getInstance());
                        backupManager.createBackupFolder();
                        Utility.getContent(applicationContext, getIntent(), getContentResolver());
                        button.setVisibility(View.GONE);
                        Toast.makeText(applicationContext, applicationContext.getText(R.string.import_configuration_success), Toast.LENGTH_LONG).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } catch (IOException e) {
                        Toast.makeText(applicationContext, applicationContext.getText(R.string.import_configuration_failed), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

}
