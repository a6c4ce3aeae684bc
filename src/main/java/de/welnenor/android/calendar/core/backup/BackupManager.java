/*
 * Declares a contract for saving and restoring widget settings, by widget id or as
 * java.util.Properties, including restores from a named configuration with optional override. It
 * also covers listing, reading and deleting backup files and reading asset files.
 */
package de.welnenor.android.calendar.core.backup;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface BackupManager {
    boolean backup(Properties p);

    boolean backup(int appWidgetId);

    boolean restore(int appWidgetId, String configName);

    boolean restore(int appWidgetId, String configName, boolean override);

    boolean restore(int appWidgetId, Properties p);

    boolean deleteBackup(String config);

    List<File> getBackupFiles();

    Map<String,String> readBackupProperties(String config);

    Map<String,String> readFileFromAssets(String config);

    Properties readBackupIntoProperties(String config);

    Properties properties(int appWidgetId);

}
