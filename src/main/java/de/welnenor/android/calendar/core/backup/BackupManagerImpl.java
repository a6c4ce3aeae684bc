/*
 * Saves, lists, restores and deletes per-widget settings backups kept as XML properties files in a
 * folder under the public Downloads directory. A backup reads the key, value and category rows of
 * the property table for one widget instance and stores each as category:key. Restore reverses
 * this: it strips the category prefix and sends keys starting with layout to layout properties and
 * all others to widget properties. This runs inside one transaction that first deletes the
 * widget's layout properties. Restore sources are either backup files or bundled assets, both read
 * through getProperties. Methods that touch the database open a writable connection from the
 * helper and close it in finally.
 */
package de.welnenor.android.calendar.core.backup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.database.CalendarDatabaseHelper;
import de.welnenor.android.calendar.core.database.PropertyContract;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Utility;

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

public class BackupManagerImpl  implements BackupManager{

    /**
     * Relative path resolved against the public external storage root; the folder name comes from
     * the app configuration and is fixed once at class load.
     */
    public static String BACKUP_LOCATION = Environment.DIRECTORY_DOWNLOADS +"/" +AppConfigurationProvider.get().getBackupFolderName()+"/";
    public static String FILE_EXTENSION = ".config";
    /**
     * Separates category from key in stored entries; removePrefix cuts at its first occurrence.
     */
    public static String CATEGORY_DELIMITER = ":";
    Context context;
    SettingsManager settingsManager;
    private CalendarDatabaseHelper calendarDatabaseHelper;
    public BackupManagerImpl(Context context, SettingsManager settingsManager) {
        super();
        this.context = context;
        this.settingsManager = settingsManager;
        this.calendarDatabaseHelper = new CalendarDatabaseHelper(context);
    }

    /**
     * Copies selectedFile into the backup folder and then deletes the source. Returns an empty
     * string on success or when permission had to be requested, otherwise the exception message.
     * Below API 33 without write permission, it casts context to Activity, requests the permission
     * with request code 5 and returns without copying, so the caller must try again after the
     * grant.
     */
    public static String importConfigFile(Context context, String selectedFile, String filename) {
        if((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},5);
            return "";
        }

        // The copy target is named by the current time in milliseconds plus FILE_EXTENSION; for
        // example, 1234 ms gives 1234.config.
        String path = new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), ((new Date()).getTime()+ BackupManagerImpl.FILE_EXTENSION)).getPath();
        File dir_file = new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION).toString());
        File file = new File(Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), filename);

        try {
            dir_file.mkdirs();
            file.createNewFile();
            InputStream in = new FileInputStream(selectedFile);
            OutputStream out = new FileOutputStream(path);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, and only the count actually read is written, so a
            // short final chunk is copied exactly.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();

            // Runs only after both streams closed without an exception; any earlier failure leaves
            // the source in place.
            new File(selectedFile).delete();
        } catch (FileNotFoundException e) {
            return e.getMessage();
        }catch (Exception e) {
            return e.getMessage();
        }
        return "";
    }

    public void createBackupFolder(){
        File dir_file = new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION).toString());
        if(!dir_file.exists()){
            dir_file.mkdirs();
        }
    }
    /**
     * Writes the given properties to a new file named by Utility.createBackupFilename and asks the
     * media scanner to index it. Returns false on any exception; the stream is closed in finally
     * either way.
     */
    @Override
    public boolean backup(Properties properties) {
        String filename = Utility.createBackupFilename(context);
        File dir_file = new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION).toString());
        File file = new File(Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), filename);
        OutputStream out = null;
        try {
            dir_file.mkdirs();
            file.createNewFile();
            out = new FileOutputStream(file);
            properties.storeToXML(out, null);

            MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, null);

            return  true;
        }catch (Exception e) {
            return  false;
        } finally {
            if(null!=out) {
                try {
                    out.close();
                } catch (IOException e) {
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the same category:key entries as backup(int) but writes no file and drops no key.
     * Returns null if opening the database or the query fails, and an empty Properties object when
     * the widget has no rows.
     */
    @Override
    public Properties properties(int appWidgetId) {
        Properties properties =
                new Properties();
        SQLiteDatabase db =null;
        try {
            db = getCalendarDatabaseHelper().getWritableDatabase();
            // The subquery maps the widget instance id to the widget row's _id; cursor columns are
            // 0 key, 1 value, 2 category.
            try (Cursor cursor = db.rawQuery("select key,value,category from property where property_2_widget=(select _id from widget where widget_instance_id=?);"
                    , new String[]{String.valueOf(appWidgetId)})) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Example: category layout, key a and value b become layout:a=b;
                        // String.valueOf turns a null value into the text null.
                        properties.setProperty(cursor.getString(2)+ CATEGORY_DELIMITER +cursor.getString(0),String.valueOf(cursor.getString(1)));
                        cursor.moveToNext();
                    }
                }

            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
                return null;
            }
            return properties;
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            return null;
        }finally {
            if(null!=db) {
                try {
                    db.close();
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }
    /**
     * Collects the widget's rows and writes them to a new backup file, reporting any failure to
     * ACRA and returning false; both the stream and the database are closed in finally.
     */
    @Override
    public  boolean backup(int appWidgetId) {
        Properties properties = new Properties();
        String filename = Utility.createBackupFilename(context);
        File dir_file = new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION).toString());
        File file = new File(Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), filename);
        SQLiteDatabase db =null;
        OutputStream out = null;
        try {
            dir_file.mkdirs();
            file.createNewFile();
            db = getCalendarDatabaseHelper().getWritableDatabase();
            out = new FileOutputStream(file);
            try (Cursor cursor = db.rawQuery("select key,value,category from property where property_2_widget=(select _id from widget where widget_instance_id=?);"
                    , new String[]{String.valueOf(appWidgetId)})) {

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        properties.setProperty(cursor.getString(2)+ CATEGORY_DELIMITER +cursor.getString(0),String.valueOf(cursor.getString(1)));
                        cursor.moveToNext();
                    }
                }

            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
                return  false;
            }

            //do not backup microsoft account
            properties.remove("widget_property:" + Settings.TasksAccountsMicrosoft.getIdentifier());

            // Written only after the whole cursor is read, so a failed query leaves the created
            // file empty.
            properties.storeToXML(out, null);

            MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null, null);

            return  true;
        }catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            return  false;
        } finally {

            if(null!=out) {
                try {
                    out.close();
                } catch (IOException e) {
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();
                }
            }

            if(null!=db) {
                try {
                    db.close();
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }

    /**
     * With fromAsset false, fileName is resolved inside the backup folder; with true, it is opened
     * from the app's assets. A missing file or invalid XML throws IOException to the caller.
     */
    private Properties getProperties(String fileName, boolean fromAsset) throws IOException {
        Properties properties = new Properties();
        if(!fromAsset){//backup
            properties.loadFromXML(new FileInputStream(new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION),  fileName)));
        }else{//config files
            properties.loadFromXML(context.getAssets().open(fileName));
        }
        return properties;
    }
    /**
     * Replaces the widget's layout properties with the given entries in one transaction. If any
     * step throws, setTransactionSuccessful is skipped, endTransaction rolls everything back,
     * including the delete, and false is returned.
     */
    @Override
    public boolean restore(int appWidgetId, Properties properties) {
        SQLiteDatabase db = null;
        try {
            db = calendarDatabaseHelper.getWritableDatabase();
            db.beginTransaction();

            PropertyContract.Property.deleteLayoutProperties(db, appWidgetId);

            for (Map.Entry<Object, Object> objectObjectEntry : properties.entrySet()) {
                String key = String.valueOf(objectObjectEntry.getKey());
                String value = String.valueOf(objectObjectEntry.getValue());
                // Tests the full key, category included, so an entry such as layout:a becomes
                // layout property a; every other category goes to widget properties.
                if(key.startsWith("layout")){
                    settingsManager.saveAsLayoutProperty(db,appWidgetId,new SettingsManager.SimpleSetting(removePrefix(key),value));
                }else{
                    settingsManager.saveAsWidgetProperty(db,appWidgetId,new SettingsManager.SimpleSetting(removePrefix(key),value));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            if(null!=db) {
                try {
                    // endTransaction must run before close; it commits only if
                    // setTransactionSuccessful was reached.
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);
                    return false;
                }
            }
        }

        return true;
    }
    /**
     * Restores from a backup file in the backup folder, not from assets.
     */
    @Override
    public boolean restore(int appWidgetId, String fileName) {
        return restore(appWidgetId,fileName,false);
    }
    /**
     * Same flow as restore with Properties, but the file is read inside the transaction, so a
     * missing or unreadable file returns false before anything is deleted.
     */
    @Override
    public boolean restore(int appWidgetId, String fileName, boolean fromAsset) {
        Properties properties = new Properties();
        SQLiteDatabase db = null;
        try {
            db = calendarDatabaseHelper.getWritableDatabase();
            db.beginTransaction();

            properties = getProperties(fileName,fromAsset);

            PropertyContract.Property.deleteLayoutProperties(db, appWidgetId);

            for (Map.Entry<Object, Object> objectObjectEntry : properties.entrySet()) {
                String key = String.valueOf(objectObjectEntry.getKey());
                String value = String.valueOf(objectObjectEntry.getValue());
                if(key.startsWith("layout")){
                    settingsManager.saveAsLayoutProperty(db,appWidgetId,new SettingsManager.SimpleSetting(removePrefix(key),value));
                }else{
                    settingsManager.saveAsWidgetProperty(db,appWidgetId,new SettingsManager.SimpleSetting(removePrefix(key),value));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            if(null!=db) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleException(e);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reports a missing or unreadable asset and returns an empty map instead of throwing.
     */
    @Override
    public  Map<String, String> readFileFromAssets(String fileName) {
        try {
            return toMap(getProperties(fileName,true));
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            return new HashMap<>();
        }
    }

    /**
     * A missing or invalid file gives an empty map and is not reported.
     */
    @Override
    public Map<String, String> readBackupProperties(String fileName) {
        try {
            return toMap(getProperties(fileName,false));
        } catch (Exception e) {
            //no backup with passed name found
            return new HashMap<>();
        }
    }
    /**
     * Unlike readBackupProperties, a missing or invalid file is signalled with null.
     */
    @Override
    public Properties readBackupIntoProperties(String fileName) {
        try {
            return getProperties(fileName,false);
        } catch (Exception e) {
            //no backup with passed name found
            return null;
        }
    }

    /**
     * Strips category prefixes, so entries with the same key in different categories collide, and
     * the one iterated last wins; Properties iteration order is not specified.
     */
    public Map<String, String> toMap(Properties properties){
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<Object, Object> objectObjectEntry : properties.entrySet()) {
            String key = String.valueOf(objectObjectEntry.getKey());
            String value = String.valueOf(objectObjectEntry.getValue());

            map.put(removePrefix(key),value);
        }
        return map;
    }

    /**
     * Keeps everything after the first delimiter; with no delimiter, indexOf gives -1 and the
     * whole key is returned. Example: layout:a:b gives a:b.
     */
    private String removePrefix(String key) {
        return key.substring(key.indexOf(CATEGORY_DELIMITER)+1);
    }

    /**
     * Returns only plain files ending in FILE_EXTENSION, newest modification first; the list is
     * empty when the folder is missing or unreadable, because listFiles then returns null.
     */
    @Override
    public  List<File> getBackupFiles(){
        File dir_file = new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION).toString());
        List<File> fileList = new ArrayList<>();
        File[] files = dir_file.listFiles();
        if (files != null) {

            for (File file : files) {
                if (!file.isDirectory() && file.getName().endsWith(FILE_EXTENSION)) {
                    fileList.add(file);
                }
            }

            //sort by date, newest first
            Collections.sort(fileList, new Comparator<File>() {
                public int compare(File f1, File f2) {

                    // Uses the sign of the long difference rather than casting it to int, which
                    // could overflow for large gaps. Example: f2 at 5000 and f1 at 3000 give 2000,
                    // so 1 is returned and f1 sorts after f2.
                    long l = f2.lastModified() - f1.lastModified();
                    return ((l > 0) ? 1 : ((l < 0) ? -1 : 0));
                }
            });
        }
        return fileList;
    }

    /**
     * Returns true only if the file existed and was deleted; the scanner call lets the media index
     * drop the removed file.
     */
    @Override
    public  boolean deleteBackup(String fileName){
        File dir_file = new File( Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION).toString());
        File file = new File(dir_file + "/" + fileName);
        if(file.exists()) {
            if(file.delete()){
                MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
                return  true;
            }
        }
        return false;
    }

    public CalendarDatabaseHelper getCalendarDatabaseHelper() {
        return calendarDatabaseHelper;
    }

    /**
     * Every later database method reads this same field, so a replacement helper applies to all of
     * them.
     */
    public void setCalendarDatabaseHelper(CalendarDatabaseHelper calendarDatabaseHelper) {
        this.calendarDatabaseHelper = calendarDatabaseHelper;
    }
}
