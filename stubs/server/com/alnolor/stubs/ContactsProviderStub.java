package com.alnolor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

/**
 * Stand-in of the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows kept in an in-memory SQLite database. It serves what the
 * app uses: inserts into raw_contacts and data (as YTPhoneInfo.insertConstacts does), and queries
 * of data/phones (Phone.CONTENT_URI), whose rows carry the given name of their raw contact. Each
 * raw contact is its own contact, numbered apart from it (raw contact id + 1000), as contact and
 * raw contact ids are on a phone. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStub extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
                // Phone rows with their contact's columns, named as ContactsContract names them.
                db.execSQL("CREATE VIEW phones AS SELECT d._id AS " + Phone._ID
                        + ", d.data1 AS " + Phone.NUMBER + ", d.raw_contact_id AS " + Phone.RAW_CONTACT_ID
                        + ", d.raw_contact_id + 1000 AS " + Phone.CONTACT_ID
                        + ", CAST(d.raw_contact_id AS TEXT) AS " + Phone.LOOKUP_KEY
                        + ", 0 AS " + Phone.PHOTO_ID + ", 0 AS " + Phone.CARRIER_PRESENCE
                        + ", r.display_name AS " + Phone.DISPLAY_NAME
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                        + " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (MATCHER.match(uri) != PHONES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getReadableDatabase().query("phones", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insert("raw_contacts", "display_name", values);
                break;
            case DATA:
                id = db.insert("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                    // The contact's name, as insertConstacts gives it.
                    ContentValues nameValues = new ContentValues();
                    nameValues.put("display_name", values.getAsString(StructuredName.GIVEN_NAME));
                    db.update("raw_contacts", nameValues, "_id=?",
                            new String[]{values.getAsString(Data.RAW_CONTACT_ID)});
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
