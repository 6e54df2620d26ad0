package com.alnolor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Stand-in of the phone's SMS provider (authority "sms"; Robolectric has none): one table of
 * messages (address, subject, body, date, type), kept in an in-memory SQLite database.
 * content://sms/sent holds the messages of type 2 (sent), content://sms/failed those of type 5
 * (failed), content://sms all of them. Register it with
 * Robolectric.setupContentProvider(SmsProviderStub.class, "sms").
 */
public class SmsProviderStub extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, subject TEXT,"
                        + " body TEXT, date INTEGER, type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The message type of the box the uri names, or -1 for all messages. */
    private static int boxType(Uri uri) {
        String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if ("sent".equals(box)) {
            return Telephony.Sms.MESSAGE_TYPE_SENT;
        } else if ("failed".equals(box)) {
            return Telephony.Sms.MESSAGE_TYPE_FAILED;
        }
        return -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int type = boxType(uri);
        String where = selection;
        String[] args = selectionArgs;
        if (type != -1) {
            where = "type=" + type + (selection == null ? "" : " AND (" + selection + ")");
        }
        return helper.getReadableDatabase().query("sms", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = boxType(uri);
        if (type != -1) {
            row.put("type", type);
        }
        long id = helper.getWritableDatabase().insert("sms", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("sms", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("sms", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
