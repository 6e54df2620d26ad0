/*
 * Keeps a local SQLite store of SMS records, plus a key/value properties table that records the
 * schema version. One shared helper comes from getInstance. Callers borrow a single writable
 * database handle through openDatabase and give it back with closeDatabase. A shared counter makes
 * only the first open fetch the handle and only the last close release it. onCreate builds both
 * tables and stamps the version property, which onUpgrade later reads to decide whether the
 * upgrade may proceed.
 */
package com.alnolor.caller.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvishew.xlog.XLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public class SmsDatabaseHelper extends SQLiteOpenHelper {
    private static final boolean DEBUG = false;

    private static final String TAG = SmsDatabaseHelper.class.getSimpleName();
    /**
     * Key under which the schema version is stored in the properties table; onCreate and onUpgrade
     * write it and onUpgrade reads it back.
     */
    private static final String DATABASE_VERSION_PROPERTY = "database_version";


    public interface Tables {
        String SMS_TABLE = "sms_table";
        String PROPERTIES = "properties";
    }

    public interface SmsDbColumns {
        String _ID = "id";
        String SMS_ID = "sms_id";
        String ADDRESS = "address";
        String PERSON = "person";
        String BODY = "body";
        String DATE = "date";
        String DATE_SENT = "date_sent";
        String TYPE = "type";
        String READ = "read";
        String SEEN = "seen";
        String STATUS = "status";
        String COMPANYID = "companyid";
        String USERID = "userid";
        String IS_UPLOAD_RECORD = "is_upload_record";
        String SYSTEM_ID = "system_id";
    }

    /**
     * Column positions for cursors queried with the _SMS_INTERNAL projection. Each value equals
     * that column's place in the array, e.g. BODY is 4 because body is the fifth entry, so the two
     * must change together.
     */
    public interface SmsDbColumnsIdx {
        int _ID = 0;
        int SMS_ID = 1;
        int ADDRESS = 2;
        int PERSON = 3;
        int BODY = 4;
        int DATE = 5;
        int DATE_SENT = 6;
        int TYPE = 7;
        int READ = 8;
        int SEEN = 9;
        int STATUS = 10;
        int COMPANYID = 11;
        int USERID = 12;
        int IS_UPLOAD_RECORD = 13;
        int SYSTEM_ID = 14;


    }

    /**
     * Schema for the SMS table: id is an auto-increment key, and sms_id, address and date are
     * required text. The flag and status columns default to 0 when an insert leaves them out.
     */
    private static final String _SMS_TABLE_CREATE = "CREATE TABLE " + Tables.SMS_TABLE + " ("
            + SmsDbColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SmsDbColumns.SMS_ID + " TEXT NOT NULL,"
            + SmsDbColumns.ADDRESS + " TEXT NOT NULL,"
            + SmsDbColumns.PERSON + " TEXT, "
            + SmsDbColumns.BODY + " TEXT,"
            + SmsDbColumns.DATE + " TEXT NOT NULL, "
            + SmsDbColumns.DATE_SENT + " TEXT, "
            + SmsDbColumns.TYPE + " INTEGER default 0, "
            + SmsDbColumns.READ + " INTEGER default 0, "
            + SmsDbColumns.SEEN + " INTEGER default 0, "

            + SmsDbColumns.STATUS + " INTEGER default 0, "
            + SmsDbColumns.COMPANYID + " TEXT, "
            + SmsDbColumns.USERID + " TEXT, "
            + SmsDbColumns.IS_UPLOAD_RECORD + " INTEGER default 0, "
            + SmsDbColumns.SYSTEM_ID + " LONG default 0"
            + ");";

    /**
     * Projection listing every SMS column in table order, matching the positions in
     * SmsDbColumnsIdx.
     */
    public static final String[] _SMS_INTERNAL = {
            SmsDbColumns._ID,
            SmsDbColumns.SMS_ID,
            SmsDbColumns.ADDRESS,
            SmsDbColumns.PERSON,
            SmsDbColumns.BODY,
            SmsDbColumns.DATE,
            SmsDbColumns.DATE_SENT,
            SmsDbColumns.TYPE,
            SmsDbColumns.READ,
            SmsDbColumns.SEEN,
            SmsDbColumns.STATUS,
            SmsDbColumns.COMPANYID,
            SmsDbColumns.USERID,
            SmsDbColumns.IS_UPLOAD_RECORD,
            SmsDbColumns.SYSTEM_ID
    };

    public static final String DATABASE_NAME = "alnolor_sms.db";
    /**
     * Passed to SQLiteOpenHelper and stored as the version property; raising it makes the
     * framework call onUpgrade on databases built at a lower version.
     */
    public static final int DATABASE_VERSION = 1;

    private Context mContext = null;
    private static SmsDatabaseHelper sSingleton = null;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * Shared handle returned to every caller while the counter is above zero.
     */
    private SQLiteDatabase mDatabase = null;

    protected SmsDatabaseHelper(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
        mContext = Preconditions.checkNotNull(context, "Context must not be null");
    }

    public SmsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected SmsDatabaseHelper(Context context, String databaseName) {
        this(context, databaseName, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first means onCreate rebuilds from scratch even if these tables already exist
        // in the file.
        dropTables(db);
        db.execSQL(_SMS_TABLE_CREATE);
        db.execSQL(PropertiesColumns.CREATE_PROPERTIES_TABLE);

        setProperty(db, DATABASE_VERSION_PROPERTY, String.valueOf(DATABASE_VERSION));
    }

    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SMS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PROPERTIES);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A missing or non-numeric stored version comes back as 0.
        int version = getPropertyAsInt(db, DATABASE_VERSION_PROPERTY, 0);
        if (version == 0) {
            XLog.e("SmsDatabaseHelperMalformed database version..recreating database");
        }
        // Only a stored version of 1 is accepted; any other value, including 0, throws, so the
        // version property is rewritten only after this check passes.
        switch (version) {
            case 1:
                break;
            default:
                throw new IllegalStateException("error upgrading the database to version " + DATABASE_VERSION);
        }
        setProperty(db, DATABASE_VERSION_PROPERTY, String.valueOf(DATABASE_VERSION));
    }

    public void setProperty(String key, String value) {
        setProperty(getWritableDatabase(), key, value);
    }

    public void setProperty(SQLiteDatabase db, String key, String value) {
        final ContentValues values = new ContentValues();
        values.put(PropertiesColumns.PROPERTY_KEY, key);
        values.put(PropertiesColumns.PROPERTY_VALUE, value);
        // replace performs INSERT OR REPLACE, and property_key is the primary key, so setting an
        // existing key overwrites its one row instead of adding another.
        db.replace(Tables.PROPERTIES, null, values);
    }

    public String getProperty(String key, String defaultValue) {
        return getProperty(getReadableDatabase(), key, defaultValue);
    }

    /**
     * Returns the stored value for key, or defaultValue when there is no row, the value is null,
     * the cursor is null or the query throws an SQLiteException.
     */
    public String getProperty(SQLiteDatabase db, String key, String defaultValue) {
        String value = null;
        try {
            final Cursor cursor = db
                    .query(Tables.PROPERTIES, new String[]{PropertiesColumns.PROPERTY_VALUE},
                            PropertiesColumns.PROPERTY_KEY + "=?", new String[]{key},
                            null, null, null);
            if (cursor == null) {
                return defaultValue;
            }
            try {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch (SQLiteException sqle) {
        }
        return value != null ? value : defaultValue;
    }

    public int getPropertyAsInt(SQLiteDatabase db, String key, int defaultValue) {
        // An empty default makes a missing key fail parsing and fall back to defaultValue; e.g. a
        // stored "1" gives 1, and no row gives defaultValue.
        String stringValue = getProperty(db, key, "");
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Lazily creates one helper per process, built on the application context rather than the
     * context passed in; synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SmsDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new SmsDatabaseHelper(context.getApplicationContext(), DATABASE_NAME);
        }
        return sSingleton;
    }

    /**
     * Reference-counted open: two calls in a row raise the counter to 1 then 2, and only the first
     * fetches the writable database. The handle comes from sSingleton, so getInstance must have
     * run first.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = sSingleton.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Each call must pair with an earlier openDatabase; the handle is closed only when the count
     * returns to 0, e.g. on the second of two closes.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    public interface PropertiesColumns {
        String PROPERTY_KEY = "property_key";
        String PROPERTY_VALUE = "property_value";

        /**
         * Properties table keyed by property_key, so each key holds at most one value.
         */
        String CREATE_PROPERTIES_TABLE =
                "CREATE TABLE " + Tables.PROPERTIES + " (" +
                        PROPERTY_KEY + " TEXT PRIMARY KEY, " +
                        PROPERTY_VALUE + " TEXT " +
                        ");";
    }
}
