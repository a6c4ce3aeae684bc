/*
 * SettingsManager is a lazily created singleton that caches WidgetInstanceSettings by app widget
 * id and reads and writes string properties of widgets in the SQLite "property" table. Each
 * property row points at its widget through the widget row's _id, which every query looks up from
 * the app widget id. Layout properties are keyed "<identifier>/<attribute>"; loading one layout
 * element gathers every key under that prefix plus the scaling key. Loads open and close their own
 * database via CalendarDatabaseHelper, use a caller-owned database, or filter a map already
 * loaded. LayoutElementSettings turns such a map into typed font, colour and style values and
 * applies them as spans, while SimpleSetting carries one key/value pair to save.
 */
package de.welnenor.android.calendar.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.backup.BackupManagerImpl;
import de.welnenor.android.calendar.database.CalendarDatabaseHelper;
import de.welnenor.android.calendar.settings.identifier.GeneralLayoutElements;
import de.welnenor.android.calendar.settings.identifier.LayoutSettingIdentifier;
import de.welnenor.android.calendar.settings.identifier.SettingIdentifier;
import de.welnenor.android.calendar.settings.identifier.SimpleSettingIdentifier;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SettingsManager {
	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static SettingsManager instance;
	/**
	 * In-memory cache only, never written to the database: filled by getOrCreateWidgetSettings,
	 * putSettings and reloadWidgetSettings, and emptied by the clear methods.
	 */
	private Map<Integer, WidgetInstanceSettings> cachedSettings = new HashMap<Integer, WidgetInstanceSettings>();

	/**
	 * The map starts empty, so every getter falls back to its default, or returns null when asked
	 * without defaults.
	 */
	public static LayoutElementSettings createEmptySettings(LayoutSettingIdentifier element) {
		return new LayoutElementSettings(element, new HashMap<String, String>());
	}

	public static SimpleSetting createEmptySettings(SimpleSettingIdentifier element) {
		return new SimpleSetting(element);
	}

	public static SettingsManager getInstance() {
		if (instance == null)
			instance = new SettingsManager();
		return instance;
	}

	private SettingsManager() {
	}

	/**
	 * Binds four parameters in the order category, widget id, key, value, so the query must have
	 * exactly those placeholders in that order. Rows with a null or empty key, or a null, empty or
	 * "null" value, are not written.
	 */
	private void copyProperty(SQLiteDatabase db, int widgetInstanceId, String key, String value, String category,
			String query) {
		// String.valueOf on a null Integer or Boolean gives the text "null", so this check keeps
		// unset attributes out of the table.
		if (key != null && !key.isEmpty() && value != null && !value.equals("null") && !value.isEmpty()) {
			db.execSQL(query, new String[] { category, String.valueOf(widgetInstanceId), key, value });
		}
	}

	/**
	 * Opens its own readable database and returns the first stored value for the key. It returns
	 * "" when nothing matches or when the context is null. Locking on the manager keeps this from
	 * running at the same time as the other synchronized loads and saves.
	 */
	private String load(Context context, int widgetInstanceId, SimpleSettingIdentifier name) {
		synchronized (this) {
			String res = "";
			if (context == null)
				return res;

			SQLiteDatabase db = null;
			try {
				CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
				db = databaseHelper.getReadableDatabase();
				StringBuilder sQuery = new StringBuilder();
				sQuery.append("select value");
				sQuery.append(" from property");
				sQuery.append(" where key = ?");
				// Property rows store the widget table's _id, not the app widget id, so the
				// subquery translates between the two.
				sQuery.append(" and property_2_widget=(Select _id from widget where widget_instance_id=?)");
				sQuery.append(" limit 1;");
				Cursor cu = db.rawQuery(sQuery.toString(),
						new String[] { name.getIdentifier(), String.valueOf(widgetInstanceId) });
				if (cu.moveToFirst()) {
					res = cu.getString(0);
				}
				cu.close();

			} finally {
				if (db != null)
					db.close();
			}
			return res;
		}
	}

	/**
	 * Same query as the context variant, but on a database the caller opened and still owns, so it
	 * is not closed here. Returns "" for a null database or a missing row.
	 */
	private String load(SQLiteDatabase db, int widgetInstanceId, SimpleSettingIdentifier name) {
		String res = "";
		if (db == null)
			return res;

		StringBuilder sQuery = new StringBuilder();
		sQuery.append("select value");
		sQuery.append(" from property");
		sQuery.append(" where key = ?");
		sQuery.append(" and property_2_widget=(Select _id from widget where widget_instance_id=?)");
		sQuery.append(" limit 1;");
		Cursor cu = null;
		cu = db.rawQuery(sQuery.toString(), new String[] { name.getIdentifier(), String.valueOf(widgetInstanceId) });
		if (cu.moveToFirst()) {
			res = cu.getString(0);
		}
		cu.close();
		return res;
	}

	/**
	 * Returns every key that starts with the identifier followed by "/", plus the scaling key,
	 * mapped to its stored value. The map is empty when the context is null or no rows match.
	 */
	private Map<String, String> load(Context context, int widgetInstanceId, LayoutSettingIdentifier identifier) {
		synchronized (this) {
			SQLiteDatabase db = null;
			Map<String, String> res = new HashMap<>();
			if (context == null)
				return res;

			try {
				CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
				db = databaseHelper.getReadableDatabase();
				StringBuilder sQuery = new StringBuilder();
				sQuery.append("select key,value");
				sQuery.append(" from property");
				sQuery.append(" where ");
				// The identifier text is placed into the LIKE pattern as a literal, and "%"
				// matches any suffix. For example, the identifier "header" matches
				// "header/fontcolor" and "header/bold".
				sQuery.append("(key like '" + identifier.getIdentifier() + "/%'");
				// The scaling key is included so that the LayoutElementSettings constructor can
				// read the scale factor from the same map.
				sQuery.append(" or key = '" + Settings.Scaling + "')");

				sQuery.append("and property_2_widget=(Select _id from widget where widget_instance_id=?)");
				sQuery.append(";");
				Cursor cu = db.rawQuery(sQuery.toString(), new String[] { String.valueOf(widgetInstanceId) });
				if (cu.moveToFirst()) {
					while (!cu.isAfterLast()) {
						res.put(cu.getString(0), cu.getString(1));
						cu.moveToNext();
					}
				}
				cu.close();

			} finally {
				if (db != null)
					db.close();
			}
			return res;
		}
	}

	/**
	 * In-memory version of the layout load: copies the matching prefixed keys from a map of all
	 * properties. The scaling key is always put; if it is absent, its value is null, which the
	 * constructor treats as "no scale".
	 */
	private Map<String, String> load(Map<String, String> allProperties, LayoutSettingIdentifier identifier) {
		synchronized (this) {
			Map<String, String> res = new HashMap<>();
			res.put(Settings.Scaling.toString(), allProperties.get(Settings.Scaling.toString()));

			for (Entry<String, String> property : allProperties.entrySet()) {
				if (property.getKey().startsWith(identifier.getIdentifier() + "/")) {
					res.put(property.getKey(), property.getValue());
				}
			}

			return res;
		}
	}

	/**
	 * Writes ten attributes under their prefixed keys. It uses the getters with defaults off, so
	 * an attribute that was never set yields "null" and is skipped instead of being stored as a
	 * default value.
	 */
	private void saveProperty(SQLiteDatabase db, int widgetInstanceId, LayoutElementSettings element, String query) {

		saveProperty(db, widgetInstanceId, element.keyFontColor(), String.valueOf(element.fontColor(false)), query);
		saveProperty(db, widgetInstanceId, element.keyFontSize(), String.valueOf(element.fontSize(false)), query);

		saveProperty(db, widgetInstanceId, element.keyBackgroundColor(), String.valueOf(element.backgroundColor(false)),
				query);

		saveProperty(db, widgetInstanceId, element.keyBold(), String.valueOf(element.bold(false)), query);
		saveProperty(db, widgetInstanceId, element.keyItalic(), String.valueOf(element.italic(false)), query);
		saveProperty(db, widgetInstanceId, element.keyUnderlined(), String.valueOf(element.underlined(false)), query);
		saveProperty(db, widgetInstanceId, element.keyStrikeThrough(), String.valueOf(element.strikeThrough(false)),
				query);
		saveProperty(db, widgetInstanceId, element.keyTypeface(), String.valueOf(element.typeface(false)), query);
		saveProperty(db, widgetInstanceId, element.keyFontUseSourceCalendarColor(),
				String.valueOf(element.fontColorUseSourceCalendarColor(false)), query);
		saveProperty(db, widgetInstanceId, element.keyBackgroundUseSourceCalendarColor(),
				String.valueOf(element.backgroundColorUseSourceCalendarColor(false)), query);

	}

	/**
	 * Drops every cached widget; later getOrCreateWidgetSettings calls rebuild from scratch.
	 */
	public void clearAllSettings() {
		cachedSettings.clear();
	}

	public void clearSettings(Integer appWidgetId) {
		cachedSettings.remove(appWidgetId);
	}

	public void clearSettingsCache() {
		cachedSettings.clear();
	}

	/**
	 * Category is bound as a parameter and the layout link is fixed at 0. SQLite's "insert or
	 * replace" replaces a row that breaks a uniqueness constraint instead of failing.
	 */
	public void copyProperty(SQLiteDatabase db, int widgetInstanceId, SimpleSetting setting, String category) {
		String query = "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values (?,0,(select _id from widget where widget_instance_id=?),?,?);";
		copyProperty(db, widgetInstanceId, setting.getIdentifier(), setting.getValue(), category, query);
	}

	/**
	 * Returns the cached instance when there is one. Otherwise it builds a WidgetInstanceSettings
	 * from the context and caches it, so repeated calls with the same id share one object until it
	 * is cleared or reloaded.
	 */
	public WidgetInstanceSettings getOrCreateWidgetSettings(Context context, Integer appWidgetId) {

		if (hasSettings(appWidgetId))
			return cachedSettings.get(appWidgetId);

		WidgetInstanceSettings res = new WidgetInstanceSettings(context, appWidgetId);
		cachedSettings.put(appWidgetId, res);

		return res;

	}

	/**
	 * Reads only the cache and never touches the database; returns null for a widget that has not
	 * been loaded yet.
	 */
	public WidgetInstanceSettings getSettings(Integer appWidgetId) {
		if (hasSettings(appWidgetId))
			return cachedSettings.get(appWidgetId);

		return null;
	}

	/**
	 * Looks only at cached widgets, so a widget that is not in the cache is never reported. The
	 * order of ids follows HashMap iteration.
	 */
	public int[] getWidgetIdsWithMonthCalendarEnabled() {
		List<Integer> list = new ArrayList<Integer>();
		for (Entry<Integer, WidgetInstanceSettings> entry : cachedSettings.entrySet()) {
			if (entry.getValue().isMonthCalendarShow()) {
				list.add(entry.getKey());
			}
		}
		return toIntArray(list);
	}

	public boolean hasSettings(Integer appWidgetId) {
		return cachedSettings.containsKey(appWidgetId);
	}

	/**
	 * Sets the stored remote view of every cached widget to null.
	 */
	public void invalidateWidgetRemoteViews() {
		for (Entry<Integer, WidgetInstanceSettings> entry : cachedSettings.entrySet()) {
			entry.getValue().setWidgetRemoteView(null);
		}
	}

	/**
	 * Same query as the private context-based layout load, but on a database the caller owns; the
	 * database is left open.
	 */
	public Map<String, String> load(SQLiteDatabase db, int widgetInstanceId, LayoutSettingIdentifier identifier) {
		synchronized (this) {
			Map<String, String> res = new HashMap<String, String>();
			StringBuilder sQuery = new StringBuilder();
			sQuery.append("select key,value");
			sQuery.append(" from property");
			sQuery.append(" where ");
			sQuery.append("(key like '" + identifier.getIdentifier() + "/%'");
			sQuery.append(" or key = '" + Settings.Scaling + "')");

			sQuery.append("and property_2_widget=(Select _id from widget where widget_instance_id=?)");
			sQuery.append(";");
			Cursor cu = null;
			cu = db.rawQuery(sQuery.toString(), new String[] { String.valueOf(widgetInstanceId) });
			if (cu.moveToFirst()) {
				while (!cu.isAfterLast()) {
					res.put(cu.getString(0), cu.getString(1));
					cu.moveToNext();
				}
			}
			cu.close();

			return res;
		}
	}

	/**
	 * Loads every key/value row of one widget into a single map, which the map-based loadSetting
	 * overloads then filter. When the widget has no rows at all, the result is replaced by the map
	 * that BackupManagerImpl reads from the "home_white.config" asset.
	 */
	public Map<String, String> loadAllWidgetSettings(Context context, int widgetInstanceId) {
		synchronized (this) {
			SQLiteDatabase db = null;
			Map<String, String> res = new HashMap<>();

			try {
				CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
				db = databaseHelper.getReadableDatabase();
				StringBuilder sQuery = new StringBuilder();
				sQuery.append("select key, value");
				sQuery.append(" from property");
				sQuery.append(" where ");
				sQuery.append("property_2_widget=(Select _id from widget where widget_instance_id=?)");
				sQuery.append(";");
				Cursor cu = db.rawQuery(sQuery.toString(), new String[] { String.valueOf(widgetInstanceId) });
				if (cu.moveToFirst()) {
					while (!cu.isAfterLast()) {
						res.put(cu.getString(0), cu.getString(1));
						cu.moveToNext();
					}
				} else {
					BackupManagerImpl backup = new BackupManagerImpl(context, getInstance());
					res = backup.readFileFromAssets("home_white.config");
				}
				cu.close();
				db.close();

			} finally {
				if (db != null)
					db.close();
			}
			return res;
		}
	}

	/**
	 * Each call opens the database once and builds the element from that fresh map.
	 */
	public LayoutElementSettings loadSetting(Context context, int widgetInstanceId, LayoutSettingIdentifier identifier) {
		Map<String, String> properties = load(context, widgetInstanceId, identifier);

		LayoutElementSettings res = new LayoutElementSettings(identifier, properties);

		return res;
	}

	/**
	 * The primary identifier is loaded first, then each extra identifier is loaded and merged
	 * without overwriting. A value already present therefore wins, and the extra identifiers only
	 * fill gaps, in argument order. Each identifier opens the database separately.
	 */
	public LayoutElementSettings loadSetting(Context context, int widgetInstanceId, LayoutSettingIdentifier identifier,
			LayoutSettingIdentifier... identifiers) {

		Map<String, String> properties = load(context, widgetInstanceId, identifier);
		LayoutElementSettings res = new LayoutElementSettings(identifier, properties);
		for (int i = 0; i < identifiers.length; i++) {
			Map<String, String> aditionalproperties = load(context, widgetInstanceId, identifiers[i]);
			LayoutElementSettings imediateElement = new LayoutElementSettings(identifiers[i], aditionalproperties);
			res.merge(imediateElement, false);
		}
		return res;
	}

	public LayoutElementSettings loadSetting(SQLiteDatabase db, int widgetInstanceId,
			LayoutSettingIdentifier identifier) {
		Map<String, String> properties = load(db, widgetInstanceId, identifier);

		LayoutElementSettings res = new LayoutElementSettings(identifier, properties);

		return res;
	}

	/**
	 * The given map is used as it is, neither filtered nor copied. The setters of the returned
	 * element therefore write into the caller's map.
	 */
	public LayoutElementSettings loadSetting(Map<String, String> allProperties, LayoutSettingIdentifier identifier) {

		LayoutElementSettings res = new LayoutElementSettings(identifier, allProperties);

		return res;

	}

	/**
	 * Same merge order as the context variant, but each identifier's keys are filtered out of the
	 * preloaded map, so no database access happens.
	 */
	public LayoutElementSettings loadSetting(Map<String, String> allProperties, LayoutSettingIdentifier identifier,
			LayoutSettingIdentifier... identifiers) {
		synchronized (this) {

			Map<String, String> properties = load(allProperties, identifier);
			LayoutElementSettings res = new LayoutElementSettings(identifier, properties);
			for (int i = 0; i < identifiers.length; i++) {
				Map<String, String> aditionalproperties = load(allProperties, identifiers[i]);
				LayoutElementSettings imediateElement = new LayoutElementSettings(identifiers[i], aditionalproperties);
				res.merge(imediateElement, false);
			}
			return res;
		}
	}

	/**
	 * Returns "" rather than null when the setting is not stored.
	 */
	public String loadSetting(Context context, int widgetInstanceId, SimpleSettingIdentifier name) {
		return load(context, widgetInstanceId, name);

	}

	/**
	 * The default replaces both a missing row and an empty stored value.
	 */
	public String loadSetting(Context context, int widgetInstanceId, SimpleSettingIdentifier name,
			String defaultvalue) {
		String res = load(context, widgetInstanceId, name);
		if (!res.equals(""))
			return res;
		return defaultvalue;

	}

	public String loadSetting(SQLiteDatabase db, int widgetInstanceId, SimpleSettingIdentifier name,
			String defaultvalue) {
		String res = load(db, widgetInstanceId, name);
		if (!res.equals(""))
			return res;
		return defaultvalue;

	}

	/**
	 * Unlike the database-backed variants, this returns null, not "", for a missing key.
	 */
	public String loadSetting(Map<String, String> allProperties, SimpleSettingIdentifier identifier) {
		return allProperties.get(identifier.getIdentifier());
	}

	/**
	 * Only a missing or null entry gets the default; an empty string stored in the map is returned
	 * as it is.
	 */
	public String loadSetting(Map<String, String> allProperties, SimpleSettingIdentifier identifier,
			String defaultvalue) {
		String res = allProperties.get(identifier.getIdentifier());

		return (res != null ? res : defaultvalue);
	}

	public void putSettings(Integer appWidgetId, WidgetInstanceSettings settings) {
		cachedSettings.put(appWidgetId, settings);
	}

	/**
	 * Always builds a new WidgetInstanceSettings and replaces any cached one, unlike
	 * getOrCreateWidgetSettings.
	 */
	public void reloadWidgetSettings(Context context, Integer appWidgetId) {
		WidgetInstanceSettings res = new WidgetInstanceSettings(context, appWidgetId);
		cachedSettings.put(appWidgetId, res);

	}

	public void save(Context context, int widgetInstanceId, LayoutElementSettings element) {
		SQLiteDatabase db = null;
		try {
			CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
			db = databaseHelper.getWritableDatabase();
			// Three placeholders: widget id, key, value, which matches the binding order in the
			// public saveProperty.
			String query = "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('layout',0,(select _id from widget where widget_instance_id=?),?,?);";
			saveProperty(db, widgetInstanceId, element, query);

		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * simpleSetting
	 */
	public void save(Context context, int widgetInstanceId, SimpleSetting simpleSetting) {
		// Stores the setting under the category 'widget_property' for this widget, using its own
		// writable database.
		synchronized (this) {
			SQLiteDatabase db = null;
			try {
				CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
				db = databaseHelper.getWritableDatabase();
				saveAsWidgetProperty(db, widgetInstanceId, simpleSetting);
			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Writes on the caller's database. Any exception during the write is caught and dropped, so
	 * the caller gets no signal.
	 */
	public void save(SQLiteDatabase db, int widgetInstanceId, LayoutElementSettings element) {
		try {
			String query = "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('layout',0,(select _id from widget where widget_instance_id=?),?,?);";
			saveProperty(db, widgetInstanceId, element, query);

		} catch (Exception e) {
		}
	}

	/**
	 * The column order differs from the widget saves: property_2_widget is fixed at 0 and the id
	 * passed in binds to property_2_layout. The category is 'general_property'.
	 */
	public void saveAsGeneralTemplate(SQLiteDatabase db, int widgetInstanceId, SimpleSetting simpleSetting) {
		String query = "insert or replace into property (category,property_2_widget,property_2_layout,key,value) values ('general_property',0,?,?,?);";
		saveProperty(db, widgetInstanceId, simpleSetting.getIdentifier(), simpleSetting.getValue(), query);

	}

	public void saveAsLayoutProperty(Context context, int widgetInstanceId, SimpleSetting simpleSetting) {
		synchronized (this) {
			SQLiteDatabase db = null;
			try {
				CalendarDatabaseHelper databaseHelper = new CalendarDatabaseHelper(context);
				db = databaseHelper.getWritableDatabase();
				saveAsWidgetLayoutProperty(db, widgetInstanceId, simpleSetting);
			} finally {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Errors are caught and discarded, as in the database-based layout save.
	 */
	public void saveAsLayoutProperty(SQLiteDatabase db, int widgetInstanceId, SimpleSetting simpleSetting) {
		try {
			saveAsWidgetLayoutProperty(db, widgetInstanceId, simpleSetting);
		} catch (Exception e) {
		}
	}

	/**
	 * As in saveAsGeneralTemplate, the id binds to property_2_layout and the widget link is 0, but
	 * the category is 'layout'.
	 */
	public void saveAsTemplate(SQLiteDatabase db, int widgetInstanceId, LayoutElementSettings element) {

		String query = "insert or replace into property (category,property_2_widget,property_2_layout,key,value) values ('layout',0,?,?,?);";
		saveProperty(db, widgetInstanceId, element, query);

	}

	public void saveAsTemplate(SQLiteDatabase db, int widgetInstanceId, SimpleSetting simpleSetting) {
		String query = "insert or replace into property (category,property_2_widget,property_2_layout,key,value) values ('layout',0,?,?,?);";
		saveProperty(db, widgetInstanceId, simpleSetting.getIdentifier(), simpleSetting.getValue(), query);

	}

	/**
	 * A single setting in the 'layout' category, linked to the widget through the _id subquery.
	 */
	public void saveAsWidgetLayoutProperty(SQLiteDatabase db, int widgetInstanceId, SimpleSetting simpleSetting) {
		String query = "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('layout',0,(select _id from widget where widget_instance_id=?),?,?);";
		saveProperty(db, widgetInstanceId, simpleSetting.getIdentifier(), simpleSetting.getValue(), query);

	}

	/**
	 * A single setting in the 'widget_property' category, linked to the widget through the _id
	 * subquery.
	 */
	public void saveAsWidgetProperty(SQLiteDatabase db, int widgetInstanceId, SimpleSetting simpleSetting) {
		String query = "insert or replace into property (category,property_2_layout,property_2_widget,key,value) values ('widget_property',0,(select _id from widget where widget_instance_id=?),?,?);";
		saveProperty(db, widgetInstanceId, simpleSetting.getIdentifier(), simpleSetting.getValue(), query);

	}

	/**
	 * Binds widget id, key and value in that order, and applies the same skip rule for null, empty
	 * and "null" values as copyProperty.
	 */
	public void saveProperty(SQLiteDatabase db, int widgetInstanceId, String key, String value, String query) {
		if (key != null && !key.isEmpty() && value != null && !value.equals("null") && !value.isEmpty()) {
			db.execSQL(query, new String[] { String.valueOf(widgetInstanceId), key, value });
		}
	}

	/**
	 * Unboxes in list order; an empty list gives a zero-length array.
	 */
	int[] toIntArray(List<Integer> list) {
		int[] ret = new int[list.size()];
		int i = 0;
		for (Integer e : list)
			ret[i++] = e.intValue();
		return ret;
	}

	/**
	 * this class handles all layoutelements of specific type
	 */
	public static class LayoutElementSettings {
		/**
		 * Always the identifier followed by "/", set by setIdentifier; every key method puts it in
		 * front of the attribute name.
		 */
		String prefix; // prefix of the property keys
		SettingIdentifier element;
		/**
		 * Returned by typeface() when nothing is stored; the constructor switches it to
		 * "sans-serif-condensed" for appointment-detail identifiers.
		 */
		String defaultTypeFace = "sans-serif";
		public static String UPSERT_LAYOUT_TEMPLATE_PROPERTY = "insert into property (category ,property_2_layout,key,value) values ('layout',%d,'%s','%s');";
		/**
		 * Null means no calendar colour is known; the colour getters use it only when it is set
		 * and the matching use-source flag is true.
		 */
		private Integer sourceCalendarColor = null;
		public static String UPSERT_PREFERENCE_PROPERTY = "insert into property (category,key,value) values ('preference', '%s','%s');";
		public static String UPSERT_WIDGETLAYOUT_PROPERTY = "insert into property (category ,property_2_widget,key,value) values ('layout', %d,'%s','%s');";

		/**
		 * Keyed by full prefixed keys such as "<identifier>/bold". After construction it is the
		 * same map object the caller passed in.
		 */
		Map<String, String> properties = new HashMap<>();
		/**
		 * Parsed from the scaling property; null when that property is absent. scale() then
		 * substitutes 1.0.
		 */
		public Double scale;

		/**
		 * setIdentifier runs while the properties field is still the empty initial map, so it only
		 * sets the element and prefix. The keys of the incoming map are kept unchanged.
		 */
		private LayoutElementSettings(SettingIdentifier identifier, Map<String, String> properties) {
			setIdentifier(identifier);

			boolean isAppointmentDetail = false;

			// This is a prefix test, so any identifier whose text begins with the
			// appointment-details identifier gets the condensed default typeface.
			if (this.getIdentifier() != null && this.getIdentifier().getIdentifier().toString()
					.startsWith(GeneralLayoutElements.AppointmentDetails.getIdentifier().toString())) {
				isAppointmentDetail = true;
			}

			if (isAppointmentDetail) {
				defaultTypeFace = "sans-serif-condensed";
			}

			this.properties = properties;

			String tScale = properties.get(Settings.Scaling.toString());

			// Double.valueOf throws NumberFormatException if the stored scale is not numeric.
			if (tScale != null && !tScale.equals("null") && !tScale.isEmpty())
				scale = Double.valueOf(tScale);
			else
				scale = null;

		}

		/**
		 * Returns the text after the first slash, so "a/b/c" gives "b/c". A key with no slash is
		 * returned whole, because indexOf gives -1 and substring starts at 0.
		 */
		private String getPropertyWithoutPrefix(String key) {
			return key.substring(key.indexOf("/") + 1);
		}

		public SpannableString apply(SpannableString spannableString) {
			return apply(spannableString, true);
		}

		/**
		 * Each span covers the whole text and is INCLUSIVE_INCLUSIVE, so text inserted at either
		 * end takes the style too. The flag getters default to false, so a missing flag adds no
		 * span. The typeface getter always falls back to a non-null default, so a TypefaceSpan is
		 * always added.
		 */
		public SpannableString apply(SpannableString spannableString, boolean dipUnits) {
			if (bold() != null && bold()) {
				spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if (italic() != null && italic()) {
				spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if (underlined() != null && underlined()) {
				spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if (strikeThrough() != null && strikeThrough()) {
				spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			// Testing with defaults off means a colour span is added only for a stored colour; the
			// default black alone adds none.
			if (fontColor(false) != null) {
				spannableString.setSpan(new ForegroundColorSpan(fontColor()), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			if (backgroundColor(false) != null) {
				spannableString.setSpan(new BackgroundColorSpan(backgroundColor()), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			// Adds a size span only when a font size is stored.
			applyFontSize(spannableString, dipUnits);

			if (typeface() != null) {
				spannableString.setSpan(new TypefaceSpan(typeface()), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			return spannableString;
		}

		public SpannableString applyFontColor(SpannableString spannableString, int fontColor) {
			spannableString.setSpan(new ForegroundColorSpan(fontColor), 0, spannableString.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			return spannableString;
		}

		/**
		 * Uses the given size in dip as it is, ignoring the stored size and the scale.
		 */
		public void applyFontSize(SpannableString spannableString, int fontSize) {
			spannableString.setSpan(new AbsoluteSizeSpan(fontSize, true), 0, spannableString.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		/**
		 * The stored size is multiplied by the scale. AbsoluteSizeSpan reads the size as dip when
		 * dipUnits is true and as pixels otherwise.
		 */
		public void applyFontSize(SpannableString spannableString, boolean dipUnits) {
			if (fontSize(false) != null) {
				spannableString.setSpan(new AbsoluteSizeSpan(fontSize(), dipUnits), 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}

		public Integer backgroundColor() {
			return backgroundColor(true);
		}

		/**
		 * Colours are stored as signed decimal ints; opaque black, 0xFF000000, is stored as
		 * "-16777216". With a stored colour and the source-calendar flag on and a calendar colour
		 * set, the calendar colour is combined with the stored colour through
		 * Utility.applyAlphaOfSecondColor. Without a stored colour, the default is the calendar
		 * colour when it applies, else white, or null when defaults are off.
		 */
		public Integer backgroundColor(boolean defaultValue) {
			boolean sourcecalendarColor = backgroundColorUseSourceCalendarColor() && sourceCalendarColor != null;
			String value = properties.get(keyBackgroundColor());

			if (value != null && !value.equals("null") && !value.isEmpty()) {
				if (sourcecalendarColor)
					return Utility.applyAlphaOfSecondColor(sourceCalendarColor,
							Integer.valueOf(properties.get(keyBackgroundColor())));

				return Integer.valueOf(value);
			}

			if (defaultValue) {
				if (sourcecalendarColor)
					return sourceCalendarColor;
				return Color.WHITE;
			}
			return null;
		}

		public Boolean backgroundColorUseSourceCalendarColor() {
			return backgroundColorUseSourceCalendarColor(true);
		}

		/**
		 * Boolean.valueOf returns true only for "true", ignoring case. The setters store "0" for
		 * false, which reads back as false.
		 */
		public Boolean backgroundColorUseSourceCalendarColor(boolean defaultValue) {
			String value = properties.get(keyBackgroundUseSourceCalendarColor());

			if (value != null && !value.equals("null") && !value.isEmpty())
				return Boolean.valueOf(value);

			if (defaultValue) {
				return Boolean.valueOf(false);
			}
			return null;

		}

		public Boolean bold() {
			return bold(true);
		}

		public Boolean bold(boolean defaultValue) {

			String value = properties.get(keyBold());
			if (value != null && !value.equals("null") && !value.isEmpty())
				return Boolean.valueOf(value);
			if (defaultValue) {
				return Boolean.valueOf(false);
			}
			return null;
		}

		/**
		 * replaceAll treats the identifier as a regular expression. It swaps the identifier for
		 * the identifier's name and turns slashes into underscores, so "<identifier>/bold" becomes
		 * "<name>_bold".
		 */
		public String convertToPreferenceId(String propertyId) {
			return propertyId.replaceAll(element.getIdentifier(), this.getIdentifier().getName()).replaceAll("/", "_");
		}

		public Integer fontColor() {
			return fontColor(true);
		}

		/**
		 * Same resolution order as backgroundColor, but the default without a calendar colour is
		 * black.
		 */
		public Integer fontColor(boolean defaultValue) {
			boolean sourceCalendarColorSet = fontColorUseSourceCalendarColor() && sourceCalendarColor != null;
			String value = properties.get(keyFontColor());

			if (value != null && !value.equals("null") && !value.isEmpty()) {
				if (sourceCalendarColorSet) {
					return Utility.applyAlphaOfSecondColor(sourceCalendarColor,
							Integer.valueOf(properties.get(keyFontColor())));
				}

				return Integer.valueOf(value);
			}
			if (defaultValue) {

				if (sourceCalendarColorSet) {
					return sourceCalendarColor;
				}
				return Color.BLACK;

			}

			return null;
		}

		public Boolean fontColorUseSourceCalendarColor() {
			return fontColorUseSourceCalendarColor(true);
		}

		public Boolean fontColorUseSourceCalendarColor(boolean defaultValue) {

			String value = properties.get(keyFontUseSourceCalendarColor());

			if (value != null && !value.equals("null") && !value.isEmpty())
				return Boolean.valueOf(value);

			if (defaultValue) {
				return Boolean.valueOf(false);
			}
			return null;

		}

		public Integer fontSize() {
			return fontSize(true);
		}

		/**
		 * The scaled product is truncated by the int cast. A stored "13" with scale 1.5 gives
		 * 19.5, which becomes 19; the default is 12 times the scale, for example 15 at scale 1.25.
		 */
		public Integer fontSize(boolean defaultValue) {

			String value = properties.get(keyFontSize());

			if (value != null && !value.equals("null") && !value.isEmpty())
				return (int) (Integer.valueOf(value) * scale());

			if (defaultValue) {
				return (int) (12 * scale());
			}
			return null;
		}

		public Integer fontSizeUnscaled() {
			return fontSizeUnscaled(true);
		}

		/**
		 * Returns the raw stored size, or 12 by default, with no scaling applied.
		 */
		public Integer fontSizeUnscaled(boolean defaultValue) {

			String value = properties.get(keyFontSize());

			if (value != null && !value.equals("null") && !value.isEmpty())
				return Integer.valueOf(value);

			if (defaultValue) {
				return 12;
			}
			return null;
		}

		/**
		 * The cast throws ClassCastException if setIdentifier was given an identifier that is not
		 * a LayoutSettingIdentifier.
		 */
		public LayoutSettingIdentifier getIdentifier() {
			return (LayoutSettingIdentifier) element;
		}

		/**
		 * Returns the live map, so changes the caller makes to it affect this element.
		 */
		public Map<String, String> getProperties() {
			return properties;
		}

		public Integer getSourceCalendarColor() {
			return sourceCalendarColor;
		}

		public Boolean italic() {
			return italic(true);
		}

		public Boolean italic(boolean defaultValue) {

			String value = properties.get(keyItalic());
			if (value != null && !value.equals("null") && !value.isEmpty())
				return Boolean.valueOf(value);

			if (defaultValue) {
				return Boolean.valueOf(false);
			}
			return null;
		}

		public String keyBackgroundColor() {
			return prefix + FontProperties.Backgroundcolor;
		}

		public String keyBackgroundUseSourceCalendarColor() {
			return prefix + FontProperties.BackgroundColorUseSourceCalendarColor;
		}

		public String keyBold() {
			return prefix + FontProperties.Bold;
		}

		public String keyFontColor() {
			return prefix + FontProperties.Fontcolor;
		}

		public String keyFontSize() {
			return prefix + FontProperties.Fontsize;
		}

		public String keyFontUseSourceCalendarColor() {
			return prefix + FontProperties.FontColorUseSourceCalendarColor;
		}

		public String keyItalic() {
			return prefix + FontProperties.Italic;
		}

		public String keyStrikeThrough() {
			return prefix + FontProperties.Strikethrough;
		}

		public String keyTypeface() {
			return prefix + FontProperties.Typeface;
		}

		public String keyUnderlined() {
			return prefix + FontProperties.Underlined;
		}

		/**
		 * Each foreign key has its prefix removed and is re-keyed under this element's prefix; for
		 * example, "other/bold" becomes "<prefix>bold". Attribute names containing a dot are
		 * skipped. Without overwriting, a key is filled only when it is absent or mapped to null.
		 */
		public void merge(LayoutElementSettings aditionalproperties, boolean overwriteExisting) {

			for (Entry<String, String> property : aditionalproperties.getProperties().entrySet()) {
				String propertyWithoutPrefix = getPropertyWithoutPrefix(property.getKey());
				if (propertyWithoutPrefix.contains("."))
					continue;

				String prop = property.getValue();

				if (overwriteExisting) {
					properties.put(prefix + propertyWithoutPrefix, property.getValue());
				}

				else if (properties.get(prefix + propertyWithoutPrefix) == null) {
					properties.put(prefix + propertyWithoutPrefix, property.getValue());
				}

			}

		}

		public Double scale() {
			return scale(true);
		}

		/**
		 * Asked with defaults off, this returns null when no scale was stored or set.
		 */
		public Double scale(boolean defaultValue) {

			if (scale == null) {

				if (defaultValue) {
					return 1.0d;
				}
				return null;
			}
			return scale;
		}

		public void setBackgroundColor(int backgroundcolor) {
			properties.put(keyBackgroundColor(), String.valueOf(backgroundcolor));

		}

		/**
		 * Booleans are stored as "true" or "0", and both read back correctly through
		 * Boolean.valueOf.
		 */
		public void setBackgroundUseSourceCalendarColor(boolean use) {
			properties.put(keyBackgroundUseSourceCalendarColor(), use ? "true" : "0");

		}

		public void setBold(boolean bold) {
			properties.put(keyBold(), bold ? "true" : "0");

		}

		public void setFontColor(int fontcolor) {
			properties.put(keyFontColor(), String.valueOf(fontcolor));
		}

		public void setFontSize(int fontsize) {
			properties.put(keyFontSize(), String.valueOf(fontsize));
		}

		public void setFontUseSourceCalendarColor(boolean use) {
			properties.put(keyFontUseSourceCalendarColor(), use ? "true" : "0");

		}

		/**
		 * Re-keys every existing property from its first slash onward under the new identifier, so
		 * "old/bold" becomes "new/bold". Every key must contain a slash, because substring(-1)
		 * throws. The map is replaced by a new one, so it is no longer shared with the caller.
		 */
		public void setIdentifier(SettingIdentifier element) {
			Map<String, String> newProperties = new HashMap<String, String>();
			for (Entry<String, String> keyEntry : properties.entrySet()) {
				String existingPrefix = keyEntry.getKey();
				existingPrefix = existingPrefix.substring(existingPrefix.indexOf("/"), existingPrefix.length());
				newProperties.put(element.getIdentifier() + existingPrefix, keyEntry.getValue());
			}
			this.element = element;
			prefix = element.getIdentifier() + "/";
			properties = newProperties;
		}

		public void setItalic(boolean italic) {
			properties.put(keyItalic(), italic ? "true" : "0");
		}

		/**
		 * A null scale is ignored, so the previous scale stays in place.
		 */
		public void setScale(Double scale) {
			if (scale != null && properties != null) {
				this.scale = scale;
			}
		}

		/**
		 * Set by the caller; it changes what the colour getters return when the use-source flags
		 * are on.
		 */
		public void setSourceCalendarColor(Integer sourceCalendarColor) {
			this.sourceCalendarColor = sourceCalendarColor;
		}

		public void setStrikeThrough(boolean strikethrough) {
			properties.put(keyStrikeThrough(), strikethrough ? "true" : "0");

		}

		/**
		 * Stored as given; a null or empty typeface reads back as the default.
		 */
		public void setTypeface(String typeface) {
			properties.put(keyTypeface(), typeface);

		}

		public void setUnderlined(boolean underlined) {
			properties.put(keyUnderlined(), underlined ? "true" : "0");
		}

		public Boolean strikeThrough() {
			return strikeThrough(true);
		}

		public Boolean strikeThrough(boolean defaultValue) {
			String value = properties.get(keyStrikeThrough());
			if (value != null && !value.equals("null") && !value.isEmpty())
				return Boolean.valueOf(value);

			if (defaultValue) {
				return Boolean.valueOf(false);
			}
			return null;
		}

		@Override
		public String toString() {
			for (Entry<String, String> property : properties.entrySet()) {

				String key = property.getKey();
				String value = property.getValue();

			}
			return super.toString();
		}

		public String typeface() {
			return typeface(true);
		}

		/**
		 * Returns the stored typeface, or the default one chosen in the constructor when defaults
		 * are on.
		 */
		public String typeface(boolean defaultValue) {

			String value = properties.get(keyTypeface());

			if (value != null && !value.equals("null") && !value.isEmpty())
				return value;

			if (defaultValue) {
				return defaultTypeFace;
			}
			return null;
		}

		public Boolean underlined() {
			return underlined(true);
		}

		public Boolean underlined(boolean defaultValue) {
			String value = properties.get(keyUnderlined());
			if (value != null && !value.equals("null") && !value.isEmpty())
				return Boolean.valueOf(value);

			if (defaultValue) {
				return Boolean.valueOf(false);
			}
			return null;
		}

	}

	/**
	 * Attribute suffixes appended to the "<identifier>/" prefix. toString returns the suffix, so
	 * string concatenation gives keys such as "<identifier>/fontcolor".
	 */
	static enum FontProperties {
		Fontcolor("fontcolor"), Fontsize("fontsize"), Backgroundcolor("backgroundcolor"), Bold(
				"bold"), Uppercase("uppercase"), Italic("italic"), Strikethrough("strikethrough"), Underlined(
						"underlined"), Typeface(
								"typeface"), FontColorUseSourceCalendarColor("fontcolor_use_source_calendar_color"), BackgroundColorUseSourceCalendarColor(
										"backgroundcolor_use_source_calendar_color");

		private final String property;

		FontProperties(String property) {
			this.property = property;
		}

		@Override
		public String toString() {
			return property;
		}

	}

	/**
	 * One value to save, named either by a SimpleSettingIdentifier or by a raw key string.
	 */
	public static class SimpleSetting {
		SimpleSettingIdentifier setting;
		String value = null;

		/**
		 * When set through the key/value constructor, this key takes precedence over the
		 * identifier.
		 */
		String key = null;

		public SimpleSetting(SimpleSettingIdentifier element) {
			setting = element;
		}

		public SimpleSetting(SimpleSettingIdentifier element, String value) {
			setting = element;
			this.value = value;
		}

		public SimpleSetting(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * The raw key wins when present; otherwise the identifier's text is used.
		 */
		public String getIdentifier() {
			return key == null ? setting.getIdentifier() : key;

		}

		/**
		 * Null until a value is given; the save methods skip a null value.
		 */
		public String getValue() {
			return value;

		}

		public void setValue(String value) {
			this.value = value;

		}

	}

}
