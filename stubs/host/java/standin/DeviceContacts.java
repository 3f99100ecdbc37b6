/*
 * Stands in for the device's address book, the system contacts provider (authority
 * com.android.contacts), which Robolectric doesn't have: the phone's contacts, their raw contacts
 * and their data rows (name, phone numbers, e-mail addresses, photo), kept in an in-memory SQLite
 * database and answered at the URIs and with the columns ContactsContract names for them
 * (contacts, contacts/<id>/data, data, data/phones, data/emails, raw_contacts,
 * raw_contact_entities). The host installs it; add() puts a contact in as the phone's user does
 * in the contacts app. The app only reads the address book.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

public class DeviceContacts extends ContentProvider {

    /** The URIs answered, each with the table or view that answers it. */
    private static final String[][] PATHS = {
        {"contacts", "view_contacts"},
        {"data", "view_data"},
        {"data/phones", "view_data"},
        {"data/emails", "view_data"},
        {"raw_contacts", "raw_contacts"},
        {"raw_contact_entities", "view_data"},
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so projecting another ContactsContract column, such as lookup,
        // throws here, while the real provider answers it.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data15 BLOB)");
        db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, contact_id, mimetype, data1,"
                + " data2, data15, display_name, deleted FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id"
                + " JOIN contacts ON contacts._id = contact_id");
        db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, photo_id, EXISTS (SELECT 1 FROM view_data"
                + " WHERE view_data.contact_id = contacts._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE
                + "') AS has_phone_number FROM contacts");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath().substring(1);
        List<String> args = new ArrayList<String>();
        String where = null;
        String table = null;
        for (String[] known : PATHS) {
            if (known[0].equals(path)) {
                table = known[1];
            }
        }
        if (path.matches("contacts/\\d+/data")) {
            table = "view_data";
            where = "contact_id = ?";
            args.add(uri.getPathSegments().get(1));
        } else if (path.startsWith("data/")) {
            where = "mimetype = ?";
            args.add(path.equals("data/phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
        }
        if (table == null) {
            throw new IllegalArgumentException("no such table in the address book: " + uri);
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        Cursor cursor = db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Puts a contact into the phone's address book, as its user does in the contacts app, with
     * its phone numbers and e-mail addresses; returns its id.
     */
    public static long add(String name, List<String> numbers, List<String> emails) {
        DeviceContacts book = (DeviceContacts) ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI);
        long id;
        synchronized (book) {
            ContentValues contact = new ContentValues();
            contact.put("display_name", name);
            id = book.db.insert("contacts", null, contact);
            ContentValues raw = new ContentValues();
            raw.put("contact_id", id);
            raw.put("account_name", "Phone");
            long rawId = book.db.insert("raw_contacts", null, raw);
            book.addData(rawId, StructuredName.CONTENT_ITEM_TYPE, name, null);
            for (String number : numbers) {
                book.addData(rawId, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE);
            }
            for (String email : emails) {
                book.addData(rawId, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
            }
        }
        for (String[] known : PATHS) {
            book.getContext().getContentResolver().notifyChange(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, known[0]), null);
        }
        return id;
    }

    private void addData(long rawId, String mimeType, String value, Integer type) {
        ContentValues data = new ContentValues();
        data.put("raw_contact_id", rawId);
        data.put("mimetype", mimeType);
        data.put("data1", value);
        data.put("data2", type);
        db.insert("data", null, data);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI in this stub; the real provider returns the URI's contact, raw
        // contact or data MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Throws in this stub; the real provider inserts for an app holding WRITE_CONTACTS, and
        // likewise deletes and updates.
        throw new UnsupportedOperationException("the address book is written by its user: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the address book is written by its user: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the address book is written by its user: " + uri);
    }
}
