package com.drabenia.eqall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's contacts provider (ContactsContract) for the tests, which Robolectric lacks: raw
 * contacts and their data rows in SQLite; each raw contact is its own contact, named by its
 * structured-name row. Register it with Robolectric.setupContentProvider(AddressBook.class,
 * ContactsContract.AUTHORITY).
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path opens a memory-only database, so its rows last only as long as this
        // provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data10 TEXT)");
        // The %s placeholder takes the raw-contact id column; the name is the first
        // structured-name data row's data1, or null when there is none.
        String name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = %s AND n.mimetype = 'vnd.android.cursor.item/name' LIMIT 1)";
        // The contact's _id and lookup are both the raw contact's _id.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, _id AS lookup, " + String.format(name, "raw_contacts._id") + " AS display_name FROM raw_contacts");
        db.execSQL("CREATE VIEW raw_contacts_view AS SELECT *, _id AS contact_id FROM raw_contacts");
        db.execSQL("CREATE VIEW data_view AS SELECT *, raw_contact_id AS contact_id, 1 AS in_default_directory, "
                + String.format(name, "data.raw_contact_id") + " AS display_name FROM data");
        return true;
    }

    /** contacts[/id], raw_contacts, data. */
    private static String table(Uri uri, boolean reading) {
        String table = uri.getPathSegments().get(0);
        // For example, reading data maps to data_view and writing maps to data; contacts is
        // already a view and keeps its name.
        return reading && !table.equals("contacts") ? table + "_view" : table;
    }

    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // For example, contacts/7 with selection "x=?" becomes "(x=?) AND _id = 7".
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri, true), projection, selection(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri, false), "_id", values);
        // The query is cleared and the new row id is appended; a failed insert yields id -1.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri, false), values, selection(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri, false), selection(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
