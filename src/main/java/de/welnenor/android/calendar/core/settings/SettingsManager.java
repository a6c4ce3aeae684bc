/*
 * Stores and reads per-widget settings in the SQLite property table and turns layout settings into
 * Android text spans. The singleton SettingsManager keeps an in-memory map from widget id to
 * WidgetInstanceSettings, filled through the configured settings factory. Its save and load
 * overloads either open and close their own database through CalendarDatabaseHelper from a
 * Context, or work on a database the caller already holds open. LayoutElementSettings wraps a map
 * whose keys are an element identifier, a slash and a FontProperties suffix, plus the Scaling key,
 * and offers typed accessors with defaults, merging and span styling; SimpleSetting carries one
 * key and one value.
 */
package de.welnenor.android.calendar.core.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.database.CalendarDatabaseHelper;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.core.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.core.settings.identifier.SettingIdentifier;
import de.welnenor.android.calendar.core.settings.identifier.SimpleSettingIdentifier;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsManager {
    /**
     * Created lazily on the first getInstance call and reused for the rest of the process, so the
     * cache below is shared by all callers.
     */
    private static SettingsManager instance;
    /**
     * Cache of widget settings keyed by widget instance id; filled by putSettings,
     * getOrCreateWidgetSettings and reloadWidgetSettings, emptied by the clear methods.
     */
    private Map<Integer, WidgetInstanceSettings> cachedSettings = new HashMap<>();

    private SettingsManager() {
    }

    public static SettingsManager getInstance() {
        if (SettingsManager.instance == null) {
            SettingsManager.instance = new SettingsManager();
        }
        return SettingsManager.instance;
    }

    /**
     * Builds settings over an empty map, so every accessor returns its default (for example 12 for
     * the font size) and scale stays null until set.
     */
    public static LayoutElementSettings createEmptySettings(LayoutSettingIdentifier element) {
        return new LayoutElementSettings(element, new HashMap<>());
    }

    public static SimpleSetting createEmptySettings(SimpleSettingIdentifier element) {
        return new SimpleSetting(element);
    }

    /**
     * Replaces any entry already cached for the same id.
     */
    public void putSettings(Integer widgetId, WidgetInstanceSettings widgetInstanceSettings) {
        cachedSettings.put(widgetId, widgetInstanceSettings);
    }

    /**
     * Yields null when the id has no cached entry.
     */
    public WidgetInstanceSettings getSettings(Integer widgetId) {
        if (hasSettings(widgetId))
            return cachedSettings.get(widgetId);
        else
            return null;
    }

    public boolean hasSettings(Integer widgetId) {
        return cachedSettings.containsKey(widgetId);
    }

    public void clearSettings(Integer widgetId) {
        cachedSettings.remove(widgetId);
    }

    public void clearAllSettings() {
        cachedSettings.clear();
    }

    /**
     * Cache-first lookup: only on a miss does the factory from AppConfigurationProvider build the
     * settings, which are then cached so later calls for the same id return the same object.
     */
    public WidgetInstanceSettings getOrCreateWidgetSettings(Context context, Integer id) {
        if (hasSettings(id)) {
            return cachedSettings.get(id);
        } else {
            WidgetInstanceSettings widgetInstanceSettings = AppConfigurationProvider.get().getWidgetInstanceSettingsFactory().create(context, id);
            cachedSettings.put(id, widgetInstanceSettings);
            return widgetInstanceSettings;
        }
    }

    /**
     * Drops the remote views of all cached widget settings
     */
    public void invalidateWidgetRemoteViews() {
        // Only the remote view is cleared; the settings objects themselves stay in the cache.
        for (Map.Entry<Integer, WidgetInstanceSettings> entry : cachedSettings.entrySet()) {
            entry.getValue().setWidgetRemoteView(null);
        }
    }

    /**
     * Looks only at widgets currently cached, so a widget that was never loaded is not reported;
     * the order follows HashMap iteration and is not specified.
     */
    public int[] getWidgetIdsWithMonthCalendarEnabled() {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, WidgetInstanceSettings> entry : cachedSettings.entrySet()) {
            if (entry.getValue().isMonthCalendarShow())
                ids.add(entry.getKey());
        }

        return toIntArray(ids);
    }

    public void clearSettingsCache() {
        cachedSettings.clear();
    }

    /**
     * Unboxes each Integer into a new array of the same length, keeping list order; a list of 3
     * and 7 gives {3, 7}.
     */
    int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list) {
            ret[i++] = e;
        }
        return ret;
    }

    /**
     * Unlike getOrCreateWidgetSettings this always asks the factory and overwrites the cached
     * entry, which is how changes written to the database reach the cache.
     */
    public void reloadWidgetSettings(Context context, Integer widgetId) {
        WidgetInstanceSettings widgetInstanceSettings = AppConfigurationProvider.get().getWidgetInstanceSettingsFactory().create(context, widgetId);
        cachedSettings.put(widgetId, widgetInstanceSettings);
    }

    /**
     * Writes under category 'layout' with property_2_widget fixed at 0; the first bound parameter
     * is property_2_layout, so the widgetId argument lands in the layout column, followed by key
     * and value.
     */
    public void saveAsTemplate(SQLiteDatabase db, int widgetId, LayoutElementSettings sett) {
        saveProperty(db, widgetId, sett, "insert or replace into property (category,property_2_widget,property_2_layout,key,value) values ('layout',0,?,?,?);");
    }

    /**
     * Same template write for one simple setting, keyed by its identifier or raw key.
     */
    public void saveAsTemplate(SQLiteDatabase db, int widgetId, SimpleSetting sett) {
        saveProperty(db, widgetId, sett.getIdentifier(), sett.getValue(), "insert or replace into property (category,property_2_widget,property_2_layout,key,value) values ('layout',0,?,?,?);");
    }

    /**
     * Like the template write above but with category 'general_property'.
     */
    public void saveAsGeneralTemplate(SQLiteDatabase db, int widgetId, SimpleSetting sett) {
        saveProperty(db, widgetId, sett.getIdentifier(), sett.getValue(), "insert or replace into property (category,property_2_widget,property_2_layout,key,value) values ('general_property',0,?,?,?);");
    }

    /**
     * Opens a writable database for this one write and closes it in finally, even when the insert
     * throws; synchronized on the manager instance like the other synchronized save and load
     * methods.
     */
    public synchronized void save(Context context, int widgetId, SimpleSetting sett) {
        SQLiteDatabase db = null;
        try {
            CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            saveAsWidgetProperty(db, widgetId, sett);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Same open, write and close pattern as save, but stores the setting under category 'layout'
     * instead of 'widget_property'.
     */
    public synchronized void saveAsLayoutProperty(Context context, int widgetId, SimpleSetting sett) {
        SQLiteDatabase db = null;
        try {
            CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            saveAsWidgetLayoutProperty(db, widgetId, sett);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Works on the caller's open database and leaves closing it to the caller; any exception from
     * the write is caught and dropped, so the caller sees no failure.
     */
    public void saveAsLayoutProperty(SQLiteDatabase db, int widgetId, SimpleSetting sett) {
        try {
            saveAsWidgetLayoutProperty(db, widgetId, sett);
        } catch (Exception e) {

        }
    }


    /**
     * The subselect turns the widget instance id into the widget row's _id; insert or replace lets
     * a row that conflicts on a unique constraint of the table be replaced by the new value.
     */
    public void saveAsWidgetProperty(SQLiteDatabase db, int widgetId, SimpleSetting sett) {
        saveProperty(db, widgetId, sett.getIdentifier(), sett.getValue(), "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('widget_property',0,(select _id from widget where widget_instance_id=?),?,?);");
    }

    /**
     * Identical to saveAsWidgetProperty except the stored category is 'layout'.
     */
    public void saveAsWidgetLayoutProperty(SQLiteDatabase db, int widgetId, SimpleSetting sett) {
        saveProperty(db, widgetId, sett.getIdentifier(), sett.getValue(), "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('layout',0,(select _id from widget where widget_instance_id=?),?,?);");
    }

    /**
     * The category becomes the first bound parameter, ahead of widget id, key and value, matching
     * the placeholder order in this statement.
     */
    public void copyProperty(SQLiteDatabase db, int widgetId, SimpleSetting sett, String category) {
        copyProperty(db, widgetId, sett.getIdentifier(), sett.getValue(), category, "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values (?,0,(select _id from widget where widget_instance_id=?),?,?);");
    }

    /**
     * Opens its own writable database and writes all stored font properties of the element under
     * category 'layout', closing the database in finally.
     */
    public void save(Context context, int widgetId, LayoutElementSettings sett) {
        SQLiteDatabase db = null;
        try {
            CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(context);
            db = dbHelper.getWritableDatabase();
            saveProperty(db, widgetId, sett, "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('layout',0,(select _id from widget where widget_instance_id=?),?,?);");
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Variant on an open database; exceptions from the writes are caught and discarded, and the
     * database stays open.
     */
    public void save(SQLiteDatabase db, int widgetId, LayoutElementSettings sett) {
        try {
            saveProperty(db, widgetId, sett, "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('layout',0,(select _id from widget where widget_instance_id=?),?,?);");
        } catch (Exception e) {

        }
    }

    /**
     * Writes ten properties one row each; reading with returnDefault false means an unset property
     * yields null, String.valueOf turns that into "null", and saveProperty then skips it, so
     * defaults are never persisted.
     */
    private void saveProperty(SQLiteDatabase db, int widgetId, LayoutElementSettings sett, String sqlInsertCommand) {
        // fontColor(false) goes through the source-calendar-color path, so when that flag is on
        // and a source color is set, the value written is the combined color rather than the raw
        // stored one.
        saveProperty(db, widgetId, sett.keyFontColor(), String.valueOf(sett.fontColor(false)), sqlInsertCommand);
        // The unscaled size is stored so the scaling factor is not baked into the saved value; a
        // stored 14 with scale 1.5 is saved as 14, not 21.
        saveProperty(db, widgetId, sett.keyFontSize(), String.valueOf(sett.fontSizeUnscaled(false)), sqlInsertCommand);
        saveProperty(db, widgetId, sett.keyBackgroundColor(), String.valueOf(sett.backgroundColor(false)), sqlInsertCommand);
        // Boolean values are read back through Boolean.valueOf, so a "0" written by setBold(false)
        // is saved as "false".
        saveProperty(db, widgetId, sett.keyBold(), String.valueOf(sett.bold(false)), sqlInsertCommand);
        saveProperty(db, widgetId, sett.keyItalic(), String.valueOf(sett.italic(false)), sqlInsertCommand);
        saveProperty(db, widgetId, sett.keyUnderlined(), String.valueOf(sett.underlined(false)), sqlInsertCommand);
        saveProperty(db, widgetId, sett.keyStrikeThrough(), String.valueOf(sett.strikeThrough(false)), sqlInsertCommand);
        saveProperty(db, widgetId, sett.keyTypeface(), String.valueOf(sett.typeface(false)), sqlInsertCommand);
        saveProperty(db, widgetId, sett.keyFontUseSourceCalendarColor(), String.valueOf(sett.fontColorUseSourceCalendarColor(false)), sqlInsertCommand);
        saveProperty(db, widgetId, sett.keyBackgroundUseSourceCalendarColor(), String.valueOf(sett.backgroundColorUseSourceCalendarColor(false)), sqlInsertCommand);
    }

    /**
     * Skips the write when key or value is null or empty or the value is the text "null"; the
     * three strings are bound in the order widget id, key, value, so the statement must have its
     * placeholders in that order.
     */
    public void saveProperty(SQLiteDatabase db, int widgetId, String key, String value, String sqlInsertCommand) {
        if (key != null && !key.isEmpty() && value != null && !value.equals("null") && !value.isEmpty())
            db.execSQL(sqlInsertCommand, new String[]{
                    String.valueOf(widgetId),
                    key,
                    value
            });
    }

    /**
     * Same filter as saveProperty, but four parameters are bound: category, widget id, key, value.
     */
    private void copyProperty(SQLiteDatabase db, int widgetId, String key, String value, String category, String sqlInsertCommand) {
        if (key != null && !key.isEmpty() && value != null && !value.equals("null") && !value.isEmpty())
            db.execSQL(sqlInsertCommand, new String[]{
                    category,
                    String.valueOf(widgetId),
                    key,
                    value
            });
    }

    /**
     * Loads from a freshly opened database only the rows for this element plus the Scaling row.
     */
    public LayoutElementSettings loadSetting(Context context, int widgetId, LayoutSettingIdentifier element) {
        Map<String, String> map = load(context, widgetId, element);
        return new LayoutElementSettings(element, map);
    }

    public LayoutElementSettings loadSetting(SQLiteDatabase db, int widgetId, LayoutSettingIdentifier element) {
        Map<String, String> map = load(db, widgetId, element);
        return new LayoutElementSettings(element, map);
    }

    /**
     * The first element is the base; each further element only fills keys still missing, because
     * merge is called with overwrite false. If the base has bold true and a later element has bold
     * false and fontsize 14, the result keeps bold true and gains fontsize 14.
     */
    public LayoutElementSettings loadSetting(Context context, int widgetId, LayoutSettingIdentifier element, LayoutSettingIdentifier... elements) {
        LayoutElementSettings settings = new LayoutElementSettings(element, load(context, widgetId, element));

        for (int i = 0; i < elements.length; i++) {
            LayoutSettingIdentifier layout = elements[i];
            settings.merge(new LayoutElementSettings(layout, load(context, widgetId, layout)), false);
        }

        return settings;
    }

    /**
     * Same layering as above, but reads from a map already loaded by loadAllWidgetSettings instead
     * of querying the database per element.
     */
    public synchronized LayoutElementSettings loadSetting(Map<String, String> widgetSettings, LayoutSettingIdentifier element, LayoutSettingIdentifier... elements) {
        LayoutElementSettings settings = new LayoutElementSettings(element, load(widgetSettings, element));

        for (int i = 0; i < elements.length; i++) {
            LayoutSettingIdentifier layout = elements[i];
            settings.merge(new LayoutElementSettings(layout, load(widgetSettings, layout)), false);
        }

        return settings;
    }

    /**
     * Filters an all-settings map down to one element: keys beginning with the identifier and a
     * slash, plus the Scaling entry.
     */
    private synchronized Map<String, String> load(Map<String, String> map, LayoutSettingIdentifier element) {
        Map<String, String> result = new HashMap<>();
        // Put even when absent, leaving a null value; the LayoutElementSettings constructor treats
        // null as no scale.
        result.put(Settings.Scaling.toString(), map.get(Settings.Scaling.toString()));


        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key.startsWith(element.getIdentifier() + "/")) {
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Returns the empty string when nothing is stored or the context is null.
     */
    public String loadSetting(Context context, int widgetId, SimpleSettingIdentifier element) {
        return load(context, widgetId, element);
    }

    /**
     * Only an empty result counts as missing here, since load returns "" when no row matches.
     */
    public String loadSetting(Context context, int widgetId, SimpleSettingIdentifier element, String defaultValue) {
        String result = load(context, widgetId, element);
        if (result.equals(""))
            return defaultValue;
        else
            return result;
    }

    /**
     * Uses the map as given without filtering, so the accessors only find keys already under this
     * element's identifier prefix, and the map itself becomes the settings' backing store.
     */
    public LayoutElementSettings loadSetting(Map<String, String> map, LayoutSettingIdentifier element) {
        return new LayoutElementSettings(element, map);
    }

    /**
     * Here a missing key shows up as null rather than "", hence the null check.
     */
    public String loadSetting(Map<String, String> map, SimpleSettingIdentifier element, String defaultValue) {
        String result = map.get(element.getIdentifier());
        if (result == null)
            return defaultValue;
        else
            return result;
    }

    public String loadSetting(Map<String, String> map, SimpleSettingIdentifier element) {
        return map.get(element.getIdentifier());
    }

    /**
     * Same fallback as the Context variant, on a database the caller keeps open.
     */
    public String loadSetting(SQLiteDatabase db, int widgetId, SimpleSettingIdentifier element, String defaultValue) {
        String result = load(db, widgetId, element);
        if (result.equals(""))
            return defaultValue;
        else
            return result;
    }

    /**
     * Reads every key and value attached to the widget row, across all categories, into one map.
     */
    public synchronized Map<String, String> loadAllWidgetSettings(Context mContext, int widgetId) {
        Map<String, String> map = new HashMap<>();
        SQLiteDatabase db = null;
        try {
            CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(mContext);
            db = dbHelper.getReadableDatabase();

            String sql =
                    "select key, value from property where property_2_widget=(Select _id from widget where widget_instance_id=?);";
            String[] selectionArgs = new String[]{String.valueOf(widgetId)};

            try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
                // An empty result swaps the map for the one read from the bundled asset, so a
                // widget without stored rows still gets a full configuration.
                if (!cursor.moveToFirst()) {
                    // Nothing stored for this widget, fall back to the default configuration
                    map = new BackupManagerImpl(mContext, getInstance()).readFileFromAssets("home_white.config");
                } else {
                    // When two rows share a key, the row read later overwrites the earlier one in
                    // the map.
                    while (!cursor.isAfterLast()) {
                        map.put(cursor.getString(0), cursor.getString(1));
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (db != null)
                db.close();
        }
        return map;
    }

    /**
     * A null context yields an empty map, which gives an all-defaults LayoutElementSettings.
     */
    private synchronized Map<String, String> load(Context mContext, int widgetId, LayoutSettingIdentifier element) {
        Map<String, String> map = new HashMap<>();

        if (mContext == null)
            return map;

        SQLiteDatabase db = null;
        try {
            CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(mContext);
            db = dbHelper.getReadableDatabase();

            // Matches keys under the element identifier with LIKE plus the exact Scaling key; only
            // the widget id is a bound parameter, the identifier and Scaling name are spliced into
            // the SQL text.
            String sql =
                    "select key,value from property where (key like '" + element.getIdentifier() + "/%' or key = '" + Settings.Scaling + "')" +
                            "and property_2_widget=(Select _id from widget where widget_instance_id=?);";

            String[] selectionArgs = new String[]{String.valueOf(widgetId)};

            try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
                if (!cursor.moveToFirst()) {
                    // Nothing selected, do nothing...
                } else {

                    while (!cursor.isAfterLast()) {
                        map.put(cursor.getString(0), cursor.getString(1));
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (db != null)
                db.close();
        }
        return map;
    }

    /**
     * Same query as the Context variant on a database the caller keeps open; nothing here closes
     * it.
     */
    public synchronized Map<String, String> load(SQLiteDatabase db, int widgetId, LayoutSettingIdentifier element) {
        Map<String, String> map = new HashMap<>();

        String sql =
                "select key,value from property where (key like '" + element.getIdentifier() + "/%' or key = '" + Settings.Scaling + "')" +
                        "and property_2_widget=(Select _id from widget where widget_instance_id=?);";

        String[] selectionArgs = new String[]{String.valueOf(widgetId)};

        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            if (!cursor.moveToFirst()) {
                // Nothing selected, do nothing...
            } else {

                while (!cursor.isAfterLast()) {
                    map.put(cursor.getString(0), cursor.getString(1));
                    cursor.moveToNext();
                }
            }
        }
        return map;
    }

    /**
     * Returns the first matching value, or "" when the context is null or no row matches.
     */
    private synchronized String load(Context mContext, int widgetId, SimpleSettingIdentifier element) {

        String result = "";
        if (mContext == null)
            return result;

        SQLiteDatabase db = null;
        try {
            CalendarDatabaseHelper dbHelper = new CalendarDatabaseHelper(mContext);
            db = dbHelper.getReadableDatabase();

            // limit 1 keeps a single value when several rows carry the same key for this widget.
            String sql =
                    "select value from property where key = ? and " +
                            "property_2_widget=(Select _id from widget where widget_instance_id=?) limit 1;";

            String[] selectionArgs = new String[]{element.getIdentifier(), String.valueOf(widgetId)};

            try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
                if (!cursor.moveToFirst()) {
                    // Nothing selected, do nothing...
                } else {
                    result = cursor.getString(0);
                }
            }
        } finally {
            if (db != null)
                db.close();
        }
        return result;
    }

    /**
     * A null database yields "" instead of querying.
     */
    private String load(SQLiteDatabase db, int widgetId, SimpleSettingIdentifier element) {
        String result = "";

        if (db == null)
            return result;

        String sql =
                "select value from property where key = ? and " +
                        "property_2_widget=(Select _id from widget where widget_instance_id=?) limit 1;";

        String[] selectionArgs = new String[]{element.getIdentifier(), String.valueOf(widgetId)};

        try (Cursor cursor = db.rawQuery(sql, selectionArgs)) {
            if (!cursor.moveToFirst()) {
                // Nothing selected, do nothing...
            } else {
                result = cursor.getString(0);
            }
        }
        return result;
    }

    /**
     * Styling settings for one layout element. Keys are prefix plus a FontProperties name, values
     * are strings; each accessor has a returnDefault flag where false means null for unset and
     * true means a fixed default. The spans built by apply use these values.
     */
    public static class LayoutElementSettings {

        /**
         * printf templates: %d takes a layout or widget row id and the %s slots take key and
         * value, which are placed inside quotes in the SQL text.
         */
        public static String UPSERT_LAYOUT_TEMPLATE_PROPERTY = "insert into property (category ,property_2_layout,key,value) values ('layout',%d,'%s','%s');";
        public static String UPSERT_WIDGETLAYOUT_PROPERTY = "insert into property (category ,property_2_widget,key,value) values ('layout', %d,'%s','%s');";
        public static String UPSERT_PREFERENCE_PROPERTY = "insert into property (category,key,value) values ('preference', '%s','%s');";
        /**
         * Multiplier for font sizes; null means unset, and scale() then reports 1.0.
         */
        public Double scale = null;
        /**
         * Always the identifier followed by a slash; every key accessor prepends it.
         */
        String prefix;
        Map<String, String> properties = new HashMap<>();
        SettingIdentifier element;
        /**
         * Replaced by the condensed face in the constructor for appointment-detail elements;
         * returned by typeface() when nothing is stored.
         */
        String defaultTypeFace = "sans-serif";
        /**
         * When set, and the matching use-source flag is true, the color accessors combine it with
         * or fall back to it.
         */
        private Integer sourceCalendarColor = null;

        /**
         * Private, so instances come from the static createEmptySettings or the manager's
         * loadSetting overloads.
         */
        private LayoutElementSettings(SettingIdentifier element, Map<String, String> map) {
            // Runs while properties is still the field's empty map, so the re-keying loop has
            // nothing to do and only element and prefix are set.
            this.setIdentifier(element);

            // A prefix match on the identifier string, so any identifier beginning with the
            // appointment-details identifier also gets the condensed default.
            if (getIdentifier() != null && getIdentifier().getIdentifier().toString().startsWith(GeneralLayoutElements.AppointmentDetails.getIdentifier().toString()))
                this.defaultTypeFace = "sans-serif-condensed";

            // The caller's map is stored by reference, so setters and merges write into that same
            // map.
            this.properties = map;
            String scaleStr = map.get(Settings.Scaling.toString());
            // Same unset rule as the other accessors; a present value must parse as a Double.
            if (scaleStr != null && !scaleStr.equals("null") && !scaleStr.isEmpty()) {
                this.scale = Double.valueOf(scaleStr);
            } else
                this.scale = null;
        }

        public LayoutSettingIdentifier getIdentifier() {
            return (LayoutSettingIdentifier) element;
        }

        /**
         * Re-keys every stored property from the old prefix to the new one and then switches
         * element and prefix together, so the key accessors and the stored keys stay in step.
         */
        public void setIdentifier(SettingIdentifier layoutSettingIdentifier) {
            {

                // Re-key the existing properties to the new identifier prefix
                Map<String, String> map = new HashMap<>();
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    // The suffix starts at the first slash, so "<old>/fontsize" under new
                    // identifier "<new>" becomes "<new>/fontsize"; every existing key must contain
                    // a slash.
                    String suffix = key.substring(key.indexOf("/"), key.length());
                    map.put(layoutSettingIdentifier.getIdentifier() + suffix, value);

                }

                this.element = layoutSettingIdentifier;
                this.prefix = layoutSettingIdentifier.getIdentifier() + "/";
                this.properties = map;
            }
        }

        /**
         * replaceAll treats the identifier as a regular expression; the identifier is replaced by
         * the identifier's name and every slash becomes an underscore, so "<id>/fontsize" becomes
         * "<name>_fontsize".
         */
        public String convertToPreferenceId(String key) {
            return key.replaceAll(element.getIdentifier(), getIdentifier().getName()).replaceAll("/", "_");
        }

        @Override
        public String toString() {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
            }
            return super.toString();
        }

        public Map<String, String> getProperties() {
            return properties;
        }

        /**
         * Copies the second settings' values into this one under this object's prefix, so settings
         * of one element can supply values for another.
         */
        public void merge(LayoutElementSettings secondSettings, boolean overwrite) {
            for (Map.Entry entry : secondSettings.getProperties().entrySet()) {
                // Everything after the first slash is kept; a key with no slash is taken whole,
                // because indexOf returns -1 and the substring then starts at 0.
                String key = getPropertyWithoutPrefix((String) entry.getKey());
                // Keys containing a dot are not merged
                if (key.contains("."))
                    continue;
                String value = (String) entry.getValue();
                // With overwrite the incoming value wins; otherwise it is used only where this map
                // has no value or a null value for that key.
                if (overwrite)
                    this.properties.put(prefix + key, (String) entry.getValue());
                else {
                    if (this.properties.get(prefix + key) == null)
                        this.properties.put(prefix + key, (String) entry.getValue());
                }
            }

        }

        private String getPropertyWithoutPrefix(String key) {
            return key.substring(key.indexOf("/") + 1, key.length());
        }

        /**
         * Uses true as the size flag, so the size span is in density-independent pixels.
         */
        public SpannableString apply(SpannableString text) {
            return apply(text, true);
        }

        /**
         * Every span covers the whole text and is inclusive at both ends, so text inserted at
         * either edge picks up the same styling. Boolean styles use their defaults of false, so a
         * span is added only when the stored value parses as true.
         */
        public SpannableString apply(SpannableString text, boolean dontAddSize) {
            if (this.bold() != null && this.bold())
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            if (this.italic() != null && this.italic())
                text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            if (this.underlined() != null && this.underlined())
                text.setSpan(new UnderlineSpan(), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            if (this.strikeThrough() != null && this.strikeThrough())
                text.setSpan(new StrikethroughSpan(), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            // The check uses the raw stored value, so no span is added for an unset color even
            // though fontColor() would return a default.
            if (this.fontColor(false) != null)
                text.setSpan(new ForegroundColorSpan(this.fontColor()), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            if (this.backgroundColor(false) != null)
                text.setSpan(new BackgroundColorSpan(this.backgroundColor()), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            // Adds a size span only when a font size is stored; the flag is passed as
            // AbsoluteSizeSpan's dip argument.
            applyFontSize(text, dontAddSize);

            // typeface() falls back to the default face, so apply adds a TypefaceSpan even when
            // none is stored, unlike applyTypeFaceIfSet.
            if (this.typeface() != null)
                text.setSpan(new TypefaceSpan(this.typeface()), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            return text;
        }

        /**
         * The size passed is the scaled one from fontSize(), so a stored 14 with scale 1.5 becomes
         * a 21 span; true means density-independent pixels, false plain pixels.
         */
        public void applyFontSize(SpannableString text, boolean dontAdd) {
            if (this.fontSize(false) != null)
                text.setSpan(new AbsoluteSizeSpan(this.fontSize(), dontAdd), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        }

        /**
         * Ignores the stored color and source-calendar color and uses the given one.
         */
        public SpannableString applyFontColor(SpannableString text, int overrideColor) {
            text.setSpan(new ForegroundColorSpan(overrideColor), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            return text;
        }

        /**
         * Adds a typeface span only when a face is actually stored, leaving the text's existing
         * face otherwise.
         */
        public SpannableString applyTypeFaceIfSet(SpannableString text) {

            if (this.typeface(false) != null)
                text.setSpan(new TypefaceSpan(this.typeface()), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            return text;
        }

        /**
         * Takes the size directly in density-independent pixels, bypassing the stored size and
         * scale.
         */
        public void applyFontSize(SpannableString text, int dpSize) {
            text.setSpan(new AbsoluteSizeSpan(dpSize, true), 0, text.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        }

        public Integer fontColor() {
            return fontColor(true);
        }

        /**
         * Color is stored as a decimal int string as written by setFontColor; Color.RED, for
         * example, is stored as "-65536".
         */
        public Integer fontColor(boolean returnDefault) {
            // The source color counts only when the flag is true and a source color has been set.
            boolean sourceColor = this.fontColorUseSourceCalendarColor() && sourceCalendarColor != null;

            String result = properties.get(keyFontColor());
            // With a stored value and an active source color, the two are combined through
            // Utility.applyAlphaOfSecondColor; without a stored value the default is the source
            // color when active, else black.
            if (result != null && !result.equals("null") && !result.isEmpty())
                if (sourceColor)
                    return Utility.applyAlphaOfSecondColor(sourceCalendarColor, Integer.valueOf(result));
                else
                    return Integer.valueOf(result);
            else if (returnDefault)
                return sourceColor ? sourceCalendarColor : Color.BLACK;
            else
                return null;
        }

        public Integer fontSize() {
            return fontSize(true);
        }

        /**
         * Scaled and truncated to int: a stored 13 with scale 1.25 gives 16, and the unset default
         * 12 with scale 1.5 gives 18.
         */
        public Integer fontSize(boolean returnDefault) {
            String result = properties.get(keyFontSize());
            if (result != null && !result.equals("null") && !result.isEmpty())
                return (int) (Integer.valueOf(result) * scale());
            else if (returnDefault)
                return (int) (12 * scale());
            else
                return null;
        }

        public Integer fontSizeUnscaled() {
            return fontSizeUnscaled(true);
        }

        /**
         * Reports the stored size without scaling, with 12 as the default; this is what gets
         * persisted.
         */
        public Integer fontSizeUnscaled(boolean returnDefault) {
            String result = properties.get(keyFontSize());
            if (result != null && !result.equals("null") && !result.isEmpty())
                return Integer.valueOf(result);
            else if (returnDefault)
                return 12;
            else
                return null;
        }


        /**
         * A null argument is ignored and the previous scale kept.
         */
        public void setScale(Double fontScale) {
            if (fontScale != null && properties != null)
                this.scale = fontScale;
        }

        public Double scale() {
            return scale(true);
        }

        /**
         * Null scale maps to 1.0 with defaults, so callers can multiply without a null check.
         */
        public Double scale(boolean returnDefault) {
            if (this.scale == null) {
                if (returnDefault)
                    return 1.0d;
                else
                    return null;
            } else
                return scale;

        }

        public String typeface() {
            return typeface(true);
        }

        /**
         * The default depends on the element, either sans-serif or sans-serif-condensed, as chosen
         * in the constructor.
         */
        public String typeface(boolean returnDefault) {
            String result = properties.get(keyTypeface());
            if (result != null && !result.equals("null") && !result.isEmpty())
                return result;
            else if (returnDefault)
                return defaultTypeFace;
            else
                return null;
        }

        public Integer backgroundColor() {
            return backgroundColor(true);
        }

        /**
         * Same source-color rules as fontColor, but the plain default is white.
         */
        public Integer backgroundColor(boolean returnDefault) {
            boolean sourceColor = this.backgroundColorUseSourceCalendarColor() && sourceCalendarColor != null;

            String result = properties.get(keyBackgroundColor());
            if (result != null && !result.equals("null") && !result.isEmpty()) {
                if (sourceColor)
                    return Utility.applyAlphaOfSecondColor(sourceCalendarColor, Integer.valueOf(result));
                else
                    return Integer.valueOf(result);
            } else if (returnDefault)
                return sourceColor ? sourceCalendarColor : Color.WHITE;
            else
                return null;
        }

        public Boolean bold() {
            return bold(true);
        }

        /**
         * Boolean.valueOf gives true only for "true" in any letter case, so a stored "0" reads as
         * false.
         */
        public Boolean bold(boolean returnDefault) {
            String prop = keyBold();
            String result = properties.get(prop);
            if (result != null && !result.equals("null") && !result.isEmpty())
                return Boolean.valueOf(result);
            else if (returnDefault)
                return false;
            else
                return null;
        }

        public Boolean fontColorUseSourceCalendarColor() {
            return fontColorUseSourceCalendarColor(true);
        }

        /**
         * Read by fontColor to decide whether the source calendar color is used.
         */
        public Boolean fontColorUseSourceCalendarColor(boolean returnDefault) {
            String result = properties.get(keyFontUseSourceCalendarColor());
            if (result != null && !result.equals("null") && !result.isEmpty()) {
                return Boolean.valueOf(result);
            } else if (returnDefault)
                return false;
            else
                return null;
        }

        public Boolean backgroundColorUseSourceCalendarColor() {
            return backgroundColorUseSourceCalendarColor(true);
        }

        /**
         * Read by backgroundColor for the same decision.
         */
        public Boolean backgroundColorUseSourceCalendarColor(boolean returnDefault) {
            String result = properties.get(keyBackgroundUseSourceCalendarColor());
            if (result != null && !result.equals("null") && !result.isEmpty()) {
                return Boolean.valueOf(result);
            } else if (returnDefault)
                return false;
            else
                return null;
        }

        public Boolean underlined() {
            return underlined(true);
        }

        public Boolean underlined(boolean returnDefault) {
            String result = properties.get(keyUnderlined());
            if (result != null && !result.equals("null") && !result.isEmpty()) {
                return Boolean.valueOf(result);
            } else if (returnDefault)
                return false;
            else
                return null;
        }

        public Boolean strikeThrough() {
            return strikeThrough(true);
        }

        public Boolean strikeThrough(boolean returnDefault) {
            String result = properties.get(keyStrikeThrough());
            if (result != null && !result.equals("null") && !result.isEmpty()) {
                return Boolean.valueOf(result);
            } else if (returnDefault)
                return false;
            else
                return null;
        }

        public Boolean italic() {
            return italic(true);
        }

        public Boolean italic(boolean returnDefault) {
            String result = properties.get(keyItalic());
            if (result != null && !result.equals("null") && !result.isEmpty()) {
                return Boolean.valueOf(result);
            } else if (returnDefault)
                return false;
            else
                return null;
        }

        /**
         * Writes into the shared properties map only; nothing reaches the database until one of
         * the manager's save methods runs.
         */
        public void setFontColor(int color) {
            properties.put(keyFontColor(), String.valueOf(color));
        }

        /**
         * A null typeface is stored as null and then reads as unset.
         */
        public void setTypeface(String typeface) {
            properties.put(keyTypeface(), typeface);
        }

        public void setFontSize(int size) {
            properties.put(keyFontSize(), String.valueOf(size));
        }

        public void setBackgroundColor(int color) {
            properties.put(keyBackgroundColor(), String.valueOf(color));
        }

        /**
         * False is stored as "0", which still reads back as false through Boolean.valueOf; the
         * other boolean setters follow the same rule.
         */
        public void setBold(boolean isEnabled) {
            properties.put(keyBold(), isEnabled ? "true" : "0");
        }

        public void setUnderlined(boolean isEnabled) {
            properties.put(keyUnderlined(), isEnabled ? "true" : "0");
        }

        public void setFontUseSourceCalendarColor(boolean isEnabled) {
            properties.put(keyFontUseSourceCalendarColor(), isEnabled ? "true" : "0");
        }

        public void setBackgroundUseSourceCalendarColor(boolean isEnabled) {
            properties.put(keyBackgroundUseSourceCalendarColor(), isEnabled ? "true" : "0");
        }

        public void setStrikeThrough(boolean isEnabled) {
            properties.put(keyStrikeThrough(), isEnabled ? "true" : "0");
        }

        public void setItalic(boolean isEnabled) {
            properties.put(keyItalic(), isEnabled ? "true" : "0");
        }

        /**
         * Keys are the prefix plus the enum's lower-case text, for example "<id>/fontcolor".
         */
        public String keyFontColor() {
            return prefix + FontProperties.Fontcolor;
        }

        public String keyFontSize() {
            return prefix + FontProperties.Fontsize;
        }

        public String keyBackgroundColor() {
            return prefix + FontProperties.Backgroundcolor;
        }

        public String keyBold() {
            return prefix + FontProperties.Bold;
        }

        public String keyFontUseSourceCalendarColor() {
            return prefix + FontProperties.FontColorUseSourceCalendarColor;
        }

        public String keyBackgroundUseSourceCalendarColor() {
            return prefix + FontProperties.BackgroundColorUseSourceCalendarColor;
        }

        public String keyUnderlined() {
            return prefix + FontProperties.Underlined;
        }

        public String keyStrikeThrough() {
            return prefix + FontProperties.Strikethrough;
        }

        public String keyItalic() {
            return prefix + FontProperties.Italic;
        }

        public String keyTypeface() {
            return prefix + FontProperties.Typeface;
        }

        public Integer getSourceCalendarColor() {
            return sourceCalendarColor;
        }

        public void setSourceCalendarColor(Integer sourceCalendarColor) {
            this.sourceCalendarColor = sourceCalendarColor;
        }
    }

    /**
     * Each constant's text forms the key suffix stored in the database, so changing one changes
     * which stored rows are found. Uppercase has no accessor in this class.
     */
    enum FontProperties {
        Fontcolor("fontcolor"),
        Fontsize("fontsize"),
        Backgroundcolor("backgroundcolor"),
        Bold("bold"),
        Uppercase("uppercase"),
        Italic("italic"),
        Strikethrough("strikethrough"),
        Underlined("underlined"),
        Typeface("typeface"),
        FontColorUseSourceCalendarColor("fontcolor_use_source_calendar_color"),
        BackgroundColorUseSourceCalendarColor("backgroundcolor_use_source_calendar_color");

        private final String prop;

        FontProperties(String prop) {
            this.prop = prop;
        }

        /**
         * Returns the stored lower-case text rather than the constant name, which is what the key
         * builders concatenate.
         */
        @Override
        public String toString() {
            return prop;
        }
    }

    /**
     * One setting value addressed either by a SimpleSettingIdentifier or by a raw key string; the
     * save methods read it through getIdentifier and getValue.
     */
    public static class SimpleSetting {
        SimpleSettingIdentifier setting;
        String key = null;
        String value = null;

        public SimpleSetting(SimpleSettingIdentifier element) {
            this.setting = element;
        }

        public SimpleSetting(SimpleSettingIdentifier element, String v) {
            this.setting = element;
            this.value = v;
        }

        /**
         * Raw-key form; the identifier stays null, so getIdentifier depends on the key set here.
         */
        public SimpleSetting(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * A raw key takes precedence over the identifier; with neither set this would call
         * getIdentifier on a null identifier.
         */
        public String getIdentifier() {
            if (key != null)
                return key;
            else
                return setting.getIdentifier();
        }

    }
}
