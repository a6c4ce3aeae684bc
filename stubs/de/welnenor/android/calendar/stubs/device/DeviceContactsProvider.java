/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts", ContactsContract), for
 * Robolectric: a test or the start registers it, e.g.
 *     Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
 * In-memory SQLite, one contact per raw contact (the contact id is the raw contact id). URIs:
 *   raw_contacts[/#]   insert, query, delete (deleting drops the contact's data)
 *   data[/#]           insert (raw_contact_id and mimetype required), query, update, delete
 *   contacts[/#]       query: _id, display_name (from the StructuredName row), lookup, photo_id, photo_uri,
 *                      photo_thumb_uri
 *   contacts/#/photo, contacts/#/display_photo   openFile: the contact's photo (Photo row, data15)
 * Data rows carry contact_id, display_name, lookup, photo_uri besides data1..data15 and mimetype, so an
 * Event row (mimetype Event.CONTENT_ITEM_TYPE) reads START_DATE (data1, as contacts keep it: yyyy-MM-dd,
 * or --MM-dd without a year), TYPE (data2) and LABEL (data3). Selection, selectionArgs and sortOrder go
 * to SQLite as given. Each change notifies Contacts.CONTENT_URI (the URI the app observes) and the
 * changed table's URI.
 */
package de.welnenor.android.calendar.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1, RAW_CONTACT_ID = 2, DATA = 3, DATA_ID = 4, CONTACTS = 5, CONTACT_ID = 6,
            CONTACT_PHOTO = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        // Both photo URIs serve the same bytes, the Photo row's data15, whereas the real provider
        // keeps only a thumbnail in data15 and serves display_photo from a separate full-size
        // photo file.
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/display_photo", CONTACT_PHOTO);
    }

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                        + "starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder();
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, "
                        + "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0" + data + ", data15 BLOB)");
                // Each raw contact is its own contact with the same _id, unlike the real provider,
                // which aggregates raw contacts into contacts with ids of their own. The display
                // name is data1 of the oldest StructuredName row, or null, while the real provider
                // falls back to nickname, organization, phone or email.
                db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, "
                        + "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + NAME + "' ORDER BY _id LIMIT 1) AS display_name, "
                        + "'0r' || r._id AS lookup, r.starred AS starred, "
                        + "(SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHOTO + "' AND data15 IS NOT NULL ORDER BY _id LIMIT 1) AS photo_id, "
                        + "CASE WHEN EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHOTO + "' AND data15 IS NOT NULL) "
                        + "THEN 'content://" + ContactsContract.AUTHORITY + "/contacts/' || r._id || '/photo' END AS photo_uri "
                        + "FROM raw_contacts r WHERE r.deleted = 0");
                db.execSQL("CREATE VIEW view_contacts_full AS SELECT *, photo_uri AS photo_thumb_uri, display_name AS display_name_primary FROM view_contacts");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name AS display_name, "
                        + "c.display_name AS display_name_primary, c.lookup AS lookup, c.photo_id AS photo_id, c.photo_uri AS photo_uri, "
                        + "c.photo_uri AS photo_thumb_uri FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACT_ID:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case CONTACT_PHOTO:
                return "image/png";
            default:
                return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACT_ID:
                return db.query("raw_contacts", projection, withId(selection), withId(uri, selectionArgs), null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                return db.query("view_data", projection, withId(selection), withId(uri, selectionArgs), null, null, sortOrder);
            case CONTACTS:
                // Only the columns of view_contacts_full can be asked for, so other Contacts
                // columns such as has_phone_number make SQLite fail, while the real provider
                // serves them.
                return db.query("view_contacts_full", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return db.query("view_contacts_full", projection, withId(selection), withId(uri, selectionArgs), null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insertOrThrow("raw_contacts", null, values);
                changed(ContactsContract.RawContacts.CONTENT_URI);
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                Long rawContactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                if (rawContactId == null || values.getAsString(ContactsContract.Data.MIMETYPE) == null) {
                    throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                }
                Cursor raw = db.query("raw_contacts", new String[]{"_id"}, "_id = ? AND deleted = 0", new String[]{String.valueOf(rawContactId)}, null, null, null);
                boolean exists = raw.moveToFirst();
                raw.close();
                if (!exists) {
                    throw new IllegalArgumentException("No raw contact " + rawContactId);
                }
                long id = db.insertOrThrow("data", null, values);
                changed(ContactsContract.Data.CONTENT_URI);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case DATA:
                count = db.update("data", values, selection, selectionArgs);
                break;
            case DATA_ID:
                count = db.update("data", values, withId(selection), withId(uri, selectionArgs));
                break;
            // Only data rows can be updated here; updates of raw contacts or contacts, such as
            // starred, throw, while the real provider accepts them.
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        changed(ContactsContract.Data.CONTENT_URI);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID: {
                boolean one = MATCHER.match(uri) == RAW_CONTACT_ID;
                String where = one ? withId(selection) : selection;
                String[] args = one ? withId(uri, selectionArgs) : selectionArgs;
                // Rows and their data are removed at once, whereas the real provider, for a caller
                // that is not a sync adapter, only sets deleted to 1 on the raw contact.
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where) + ")",
                        args == null ? new Object[0] : args);
                count = db.delete("raw_contacts", where, args);
                changed(ContactsContract.RawContacts.CONTENT_URI);
                break;
            }
            case DATA:
                count = db.delete("data", selection, selectionArgs);
                changed(ContactsContract.Data.CONTENT_URI);
                break;
            case DATA_ID:
                count = db.delete("data", withId(selection), withId(uri, selectionArgs));
                changed(ContactsContract.Data.CONTENT_URI);
                break;
            // Deleting through contacts or contacts/# throws here, while the real provider deletes
            // the contact's raw contacts.
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return count;
    }

    /** The contact's photo for contacts/#/photo and contacts/#/display_photo (read only). */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO || !"r".equals(mode)) {
            throw new FileNotFoundException(uri + " (" + mode + ")");
        }
        String contactId = uri.getPathSegments().get(1);
        Cursor cursor = helper.getReadableDatabase().query("data", new String[]{"data15"}, "raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[]{contactId, PHOTO}, null, null, "_id", "1");
        byte[] photo;
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No photo for contact " + contactId);
            }
            photo = cursor.getBlob(0);
        } finally {
            cursor.close();
        }
        try {
            File file = File.createTempFile("contact" + contactId, ".photo", getContext().getCacheDir());
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private void changed(Uri table) {
        if (getContext() == null) {
            return;
        }
        getContext().getContentResolver().notifyChange(table, null);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    private static String withId(String selection) {
        return "_id = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        String[] result = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        result[0] = uri.getPathSegments().get(1);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
        }
        return result;
    }
}
