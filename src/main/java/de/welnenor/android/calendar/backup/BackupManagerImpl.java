/*
 * Saves and restores a calendar widget's settings as XML property files kept in a folder under the
 * public Downloads directory. A backup is built either from one widget instance's rows in the
 * property table, keyed as "category:key", or from a ready Properties object. A restore reads such
 * a file or an app asset and writes each entry back through the settings manager inside one
 * database transaction. Backup files can also be listed newest first, deleted, or imported from
 * another path, and the media scanner is told about files written or removed. Each database method
 * opens and closes its own connection from the helper created in the constructor.
 */
package de.welnenor.android.calendar.backup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.database.CalendarDatabaseHelper;
import de.welnenor.android.calendar.database.PropertyContract;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.acra.ACRA;

public class BackupManagerImpl implements BackupManager
{
    /**
     * Passed as the type argument to Environment.getExternalStoragePublicDirectory, so it resolves
     * to a subfolder of Downloads; these static fields are not final, and changing one changes
     * every path and key this class builds.
     */
    public static String BACKUP_LOCATION = Environment.DIRECTORY_DOWNLOADS + "/YourCalendarWidget/";
    public static String FILE_EXTENSION = ".config";
    /**
     * Joins category and key when a backup is written; removePrefix cuts at the first occurrence
     * of it when reading back.
     */
    public static String CATEGORY_DELIMITER = ":";
    Context context;
    SettingsManager settingsManager;
    private CalendarDatabaseHelper calendarDatabaseHelper;

    public BackupManagerImpl(Context context, SettingsManager settingsManager)
    {
        this.context = context;
        this.settingsManager = settingsManager;
        this.calendarDatabaseHelper = new CalendarDatabaseHelper(context);
    }

    /**
     * Reads an XML properties file, either by name from the backup folder or from the app's assets
     * when fromAssets is true; any read or parse error is thrown to the caller.
     */
    private Properties getProperties(String file, boolean fromAssets) throws IOException
    {
        Properties properties = new Properties();
        if (!fromAssets)
        {
            File sourceLocation = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION), file);
            properties.loadFromXML(new FileInputStream(sourceLocation));
        } else
            properties.loadFromXML(context.getAssets().open(file));
        return properties;
    }

    /**
     * Copies a config file from the given path into the backup folder and deletes the source
     *
     * @return error message on error or "" on success
     */
    public static String importConfigFile(Context context, String srcPath, String srcFile)
    {
        // Without write permission it only starts the request with request code 5 and returns the
        // empty string, the same value as on success, so nothing is copied; the cast requires
        // context to be an Activity.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    5);
            return "";
        }


        // The copy is named after the current time in milliseconds plus ".config", not after
        // srcFile, so repeated imports of the same file do not overwrite each other.
        File destPath = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION), new Date().getTime() + FILE_EXTENSION);

        File destFolder = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION).toString());
        File destFile = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION), srcFile);
        try
        {
            destFolder.mkdirs();
            destPath.createNewFile();

            InputStream in = new FileInputStream(srcPath);

            OutputStream out = new FileOutputStream(destPath.getPath());

            byte[] buffer = new byte[1024];
            int read;

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            out.flush();
            out.close();
            out = null;

            // The source is deleted only after the whole copy has been flushed and closed; the
            // result of delete is ignored, so a source that cannot be removed still yields "".
            File deleteFile = new File(srcPath);
            deleteFile.delete();
            return "";

        } catch (FileNotFoundException fnfe)
        {
            // Errors come back as the exception message, which may be null rather than a non-empty
            // string.
            String s = fnfe.getMessage();
            return s;
        } catch (Exception e)
        {
            String s = e.getMessage();
            return s;
        }
    }

    /**
     * Takes everything after the first delimiter, e.g. "layout:width" gives "width" and "a:b:c"
     * gives "b:c"; with no delimiter indexOf is -1, so the whole key is returned.
     */
    private String removePrefix(String key)
    {
        return key.substring(key.indexOf(CATEGORY_DELIMITER) + 1);
    }

    /**
     * Writes one widget instance's stored properties to a new backup file. On any exception it
     * reports to ACRA and returns false, and the empty file made by createNewFile may already
     * exist.
     */
    @Override
    public boolean backup(int widgetInstanceId)
    {
        Properties properties = new Properties();
        String filename = Utility.createBackupFilename(context);
        File destFolder = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION).toString());
        File destFile = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION), filename);
        SQLiteDatabase database = null;
        OutputStream out = null;
        try
        {
            destFolder.mkdirs();
            destFile.createNewFile();

            database = getCalendarDatabaseHelper().getWritableDatabase();
            out = new FileOutputStream(destFile);
            // The subquery maps the widget instance id to the widget row's _id; selected columns
            // are 0 key, 1 value, 2 category.
            Cursor cursor = database.rawQuery("select key,value,category from property where property_2_widget=(select _id from widget where widget_instance_id=?);", new String[]{String.valueOf(widgetInstanceId)});
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast())
                {
                    // Stored as "category:key" so restore can route by category and then strip it,
                    // e.g. category "layout", key "width" becomes "layout:width".
                    String key = cursor.getString(2) + CATEGORY_DELIMITER + cursor.getString(0);
                    // String.valueOf turns a NULL value column into the text "null".
                    String value = String.valueOf(cursor.getString(1));
                    properties.setProperty(key, value);
                    cursor.moveToNext();
                }
            properties.storeToXML(out, null);
            // Registers the new file with the media store so it shows up to other apps and over
            // USB.
            MediaScannerConnection.scanFile(context, new String[]{destFile.toString()}, null, null);

        } catch (Exception e)
        {
            ACRA.getErrorReporter().handleException(e);
            return false;
        } finally
        {
            if (out != null)
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();
                }
            if (database != null)
                try
                {
                    database.close();
                } catch (Exception e)
                {
                    ACRA.getErrorReporter().handleException(e);
                }
        }

        return true;
    }

    /**
     * Writes the given properties unchanged; keys should already carry a "category:" prefix for
     * restore to route and strip them. Failures return false without reporting to ACRA.
     */
    @Override
    public boolean backup(Properties properties)
    {
        String filename = Utility.createBackupFilename(context);
        File destFolder = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION).toString());
        File destFile = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION), filename);
        OutputStream out = null;
        try
        {
            destFolder.mkdirs();
            destFile.createNewFile();

            out = new FileOutputStream(destFile);
            properties.storeToXML(out, null);
            MediaScannerConnection.scanFile(context, new String[]{destFile.toString()}, null, null);
        } catch (Exception e)
        {
            return false;
        } finally
        {
            if (out != null)
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();
                }
        }
        return true;
    }

    public void createBackupFolder()
    {
        File destFolder = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION).toString());
        if (!destFolder.exists())
        {
            destFolder.mkdirs();
        }
    }

    /**
     * The name is resolved inside the backup folder; true only when the file existed and was
     * deleted, and only then is the media store updated.
     */
    @Override
    public boolean deleteBackup(String filename)
    {
        File source = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION).toString());
        File file = new File(source + "/" + filename);
        boolean deleted = false;
        if (file.exists() && file.delete())
        {
            deleted = true;
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }

        return deleted;
    }

    /**
     * Returns only plain files ending in ".config"; if the folder is missing listFiles returns
     * null and the list stays empty.
     */
    @Override
    public List<File> getBackupFiles()
    {
        File source = new File(Environment.getExternalStoragePublicDirectory(BACKUP_LOCATION).toString());
        List<File> files = new ArrayList<>();
        File[] list = source.listFiles();
        if (list != null)
        {

            for (File file : list)
            {
                if (!file.isDirectory() && file.getName().endsWith(FILE_EXTENSION))
                    files.add(file);
            }

            Collections.sort(files, new Comparator<File>()
            {
                public int compare(File uri1, File uri2)
                {
                    // Compares by sign instead of casting the long difference to int, which could
                    // overflow; e.g. uri1 modified at 100 and uri2 at 200 gives k = 100, returns
                    // 1, so uri2 sorts first and the newest file leads.
                    long k = uri2.lastModified() - uri1.lastModified();
                    if (k > 0)
                    {
                        return 1;
                    } else if (k == 0)
                    {
                        return 0;
                    } else
                    {
                        return -1;
                    }
                }
            });
        }
        return files;
    }

    public CalendarDatabaseHelper getCalendarDatabaseHelper()
    {
        return calendarDatabaseHelper;
    }


    /**
     * Returns all widget properties for the provided widget instance
     */
    @Override
    public Properties properties(int widgetInstanceId)
    {
        Properties properties = new Properties();
        SQLiteDatabase database = null;

        try
        {
            database = getCalendarDatabaseHelper().getWritableDatabase();
            Cursor cursor = database.rawQuery("select key,value,category from property where property_2_widget=(select _id from widget where widget_instance_id=?);", new String[]{String.valueOf(widgetInstanceId)});
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast())
                {
                    String key = cursor.getString(2) + CATEGORY_DELIMITER + cursor.getString(0);
                    String value = String.valueOf(cursor.getString(1));
                    properties.setProperty(key, value);
                    cursor.moveToNext();
                }
            return properties;
        } catch (Exception e)
        {
            ACRA.getErrorReporter().handleException(e);
            return null;
        } finally
        {
            if (database != null)
                try
                {
                    database.close();
                } catch (Exception e)
                {
                    ACRA.getErrorReporter().handleException(e);
                }
        }
    }

    /**
     * Returns null if the file cannot be read or parsed, while the map readers below return an
     * empty map instead.
     */
    @Override
    public Properties readBackupIntoProperties(String file)
    {
        try
        {
            Properties properties = getProperties(file, false);
            return properties;
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Keys come back without their category prefix; read errors are swallowed silently and give an
     * empty map.
     */
    @Override
    public Map<String, String> readBackupProperties(String file)
    {
        try
        {
            Properties properties = getProperties(file, false);
            return toMap(properties);
        } catch (Exception e)
        {
        }
        return new HashMap<>();
    }

    /**
     * Same as readBackupProperties but from the app's assets, and errors are reported to ACRA.
     */
    @Override
    public Map<String, String> readFileFromAssets(String file)
    {
        try
        {
            Properties properties = getProperties(file, true);
            return toMap(properties);
        } catch (Exception e)
        {
            ACRA.getErrorReporter().handleException(e);
        }
        return new HashMap<>();
    }


    @Override
    public boolean restore(int widgetInstanceId, String file)
    {
        return restore(widgetInstanceId, file, false);
    }

    /**
     * The transaction starts before the file is read, so a read or parse failure ends it without
     * success and leaves the database unchanged.
     */
    @Override
    public boolean restore(int widgetInstanceId, String file, boolean fromAssets)
    {
        Properties properties = new Properties();
        SQLiteDatabase database = null;
        try
        {
            database = calendarDatabaseHelper.getWritableDatabase();

            database.beginTransaction();

            properties = getProperties(file, fromAssets);

            // Runs before any entry is written, inside the same transaction, so it is rolled back
            // too if a later save fails.
            PropertyContract.Property.deleteLayoutProperties(database, widgetInstanceId);

            for (Map.Entry<Object, Object> entry : properties.entrySet())
            {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                // Keys starting with "layout" go to saveAsLayoutProperty and all others to
                // saveAsWidgetProperty, e.g. "layout:width" is saved as layout property "width".
                if (key.startsWith("layout"))
                    settingsManager.saveAsLayoutProperty(database, widgetInstanceId, new SettingsManager.SimpleSetting(removePrefix(key), value));
                else
                    settingsManager.saveAsWidgetProperty(database, widgetInstanceId, new SettingsManager.SimpleSetting(removePrefix(key), value));
            }

            // Reached only when every save succeeded; endTransaction in the finally block then
            // commits, otherwise it rolls back.
            database.setTransactionSuccessful();

        } catch (Exception e)
        {
            return false;
        } finally
        {
            if (database != null)
            {
                try
                {
                    database.endTransaction();
                    database.close();
                } catch (Exception e)
                {
                    ACRA.getErrorReporter().handleException(e);
                    // A failure while ending or closing returns false from finally, replacing the
                    // earlier true.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same steps as the file variant but with properties supplied by the caller; a null argument
     * throws inside the try and yields false.
     */
    @Override
    public boolean restore(int widgetInstanceId, Properties properties)
    {
        SQLiteDatabase database = null;
        try
        {
            database = calendarDatabaseHelper.getWritableDatabase();
            database.beginTransaction();
            PropertyContract.Property.deleteLayoutProperties(database, widgetInstanceId);
            for (Map.Entry<Object, Object> entry : properties.entrySet())
            {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                if (key.startsWith("layout"))
                    settingsManager.saveAsLayoutProperty(database, widgetInstanceId, new SettingsManager.SimpleSetting(removePrefix(key), value));
                else
                    settingsManager.saveAsWidgetProperty(database, widgetInstanceId, new SettingsManager.SimpleSetting(removePrefix(key), value));
            }
            database.setTransactionSuccessful();

        } catch (Exception e)
        {
            return false;
        } finally
        {
            if (database != null)
            {
                try
                {
                    database.endTransaction();
                    database.close();
                } catch (Exception e)
                {
                    ACRA.getErrorReporter().handleException(e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces the helper used by every database method here, both through the getter and by
     * direct field access in restore.
     */
    public void setCalendarDatabaseHelper(CalendarDatabaseHelper calendarDatabaseHelper)
    {
        this.calendarDatabaseHelper = calendarDatabaseHelper;
    }

    /**
     * Strips the category prefix from each key, so "a:color" and "b:color" collide on "color" and
     * the map keeps whichever the unordered Properties iteration puts last.
     */
    public Map<String, String> toMap(Properties properties)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<Object, Object> entry : properties.entrySet())
        {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            map.put(removePrefix(key), value);
        }
        return map;
    }
}
