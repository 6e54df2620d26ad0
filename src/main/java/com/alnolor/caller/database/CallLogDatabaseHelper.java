package com.alnolor.caller.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolor.caller.CallParcelable;
import com.alnolor.caller.YTConfig;
import com.elvishew.xlog.XLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public class CallLogDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = CallLogDatabaseHelper.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** The database version */
    public static final int DATABASE_VERSION = 5;
    /** Database version property key */
    private static final String DATABASE_VERSION_PROPERTY = "database_version";

    /** The database name */
    public static final String DATABASE_NAME = "alnolor_calllog.db";

    private Context mContext = null;

    /** The static singleton instance of this class */
    private static CallLogDatabaseHelper sSingleton = null;

    /**
     * Counts openDatabase calls that have not yet been matched by closeDatabase.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private SQLiteDatabase mDatabase = null;

    /**
     * Only this constructor sets mContext. The public four-argument constructor leaves it null.
     */
    protected CallLogDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = Preconditions.checkNotNull(context, "Context must not be null");
    }

    public CallLogDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected CallLogDatabaseHelper(Context context, String name) {
        this(context, name, DATABASE_VERSION);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Leftover tables are dropped first, so onCreate always starts from an empty schema.
        dropTables(db);
        // The columns here must equal those that the upgrade steps add, so fresh and upgraded
        // databases match. CREATE_TIME is UNIQUE, so a second row with the same create_time is
        // rejected.
        db.execSQL("CREATE TABLE " + Tables.CALLLOG_TABLE + " (" +
                CallLogDbColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CallLogDbColumns.CALL_ID + " TEXT NOT NULL," +
                CallLogDbColumns.PHONE + " TEXT NOT NULL, " +
                CallLogDbColumns.LOCAL_PHONE + " TEXT," +
                CallLogDbColumns.CALL_TYPE + " INTEGER," +
                CallLogDbColumns.CALL_NAME + " TEXT," +
                CallLogDbColumns.CREATE_TIME + " TEXT NOT NULL UNIQUE, " +
                CallLogDbColumns.DURATION + " LONG, " +
                CallLogDbColumns.LOCATION + " TEXT, " +
                CallLogDbColumns.FILEPATH + " TEXT, " +
                CallLogDbColumns.COMPANYID + " TEXT, " +
                CallLogDbColumns.USERID + " TEXT, " +
                CallLogDbColumns.IS_UPLOAD_RECORD + " INTEGER default 0, " +
                CallLogDbColumns.IS_UPLOAD_FILE + " INTEGER default 0, " +
                CallLogDbColumns.CALL_COMPANY + " TEXT, " +
                CallLogDbColumns.CALL_STATUS + " INTEGER default 0, " +
                CallLogDbColumns.CALL_INTENTION + " TEXT, " +
                CallLogDbColumns.CALL_REMARK + " TEXT, " +
                CallLogDbColumns.CALL_RING_DURATION + " LONG default 0," +
                CallLogDbColumns.SYSTEM_ID + " LONG default 0" +
                ");");

        // The properties table holds the database version
        db.execSQL("CREATE TABLE " + Tables.PROPERTIES + " (" +
                PropertiesColumns.PROPERTY_KEY + " TEXT PRIMARY KEY, " +
                PropertiesColumns.PROPERTY_VALUE + " TEXT " +
                ");");

        // Seeds the version that onUpgrade reads later. Without it, a later upgrade would read 0
        // and create the tables anew.
        setProperty(db, DATABASE_VERSION_PROPERTY, String.valueOf(DATABASE_VERSION));
    }

    /**
     * Drops all tables in the database.
     *
     * @param db The database.
     */
    public void dropTables(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + Tables.CALLLOG_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PROPERTIES);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Upgrades step by step from the version stored in the {@link Tables#PROPERTIES} table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The stored "database_version" property drives the upgrade, not oldVersion. A missing or
        // non-numeric value reads as 0.
        int version = getPropertyAsInt(db, DATABASE_VERSION_PROPERTY, 0);
        // Version 0 matches none of the steps below: the tables are created anew instead.
        if (version == 0) {
            // The database was most likely malformed
            XLog.e(TAG + "Malformed database version..recreating database");
            onCreate(db);
            return;
        }

        // Each step is a separate if, not an else-if. An old database falls through every later
        // step in order: version 1 runs the 1→2, 2→3 and 3→4 steps, then becomes 5.
        if (version == 1) {
            db.execSQL("ALTER TABLE " + Tables.CALLLOG_TABLE + " ADD " + CallLogDbColumns.CALL_COMPANY + "  TEXT");
            db.execSQL("ALTER TABLE " + Tables.CALLLOG_TABLE + " ADD " + CallLogDbColumns.CALL_STATUS + "  INTEGER default 0");
            db.execSQL("ALTER TABLE " + Tables.CALLLOG_TABLE + " ADD " + CallLogDbColumns.CALL_INTENTION + "  TEXT");
            db.execSQL("ALTER TABLE " + Tables.CALLLOG_TABLE + " ADD " + CallLogDbColumns.CALL_REMARK + "  TEXT");
            version = 2;
        }
        if(version == 2) {
            db.execSQL("ALTER TABLE " + Tables.CALLLOG_TABLE + " ADD " + CallLogDbColumns.CALL_RING_DURATION +  "  LONG default 0");
            version = 3;
        }
        if(version == 3) {
            db.execSQL("ALTER TABLE " + Tables.CALLLOG_TABLE + " ADD " + CallLogDbColumns.SYSTEM_ID + "  LONG default 0");
            version = 4;
        }
        // Version 4 to 5 changes no schema; only the stored version property moves.
        if (version == 4) {
            version = DATABASE_VERSION;
        }
        // Any stored version not handled above, such as one newer than DATABASE_VERSION, ends here
        // with an exception.
        if (version != DATABASE_VERSION) {
            throw new IllegalStateException(
                    "error upgrading the database to version " + DATABASE_VERSION);
        }
        // This is written only after every step has succeeded, so the property never claims a
        // schema that was not applied.
        setProperty(db, DATABASE_VERSION_PROPERTY, String.valueOf(DATABASE_VERSION));
    }

    /**
     * Stores a key-value pair in the {@link Tables#PROPERTIES} table.
     *
     * @param key The property key to store.
     * @param value The value to store.
     */
    public void setProperty(String key, String value) {
        setProperty(getWritableDatabase(), key, value);
    }

    /**
     * Stores a key-value pair in the {@link Tables#PROPERTIES} table.
     *
     * @param db The database.
     * @param key The property key to store.
     * @param value The value to store.
     */
    public void setProperty(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(PropertiesColumns.PROPERTY_KEY, key);
        values.put(PropertiesColumns.PROPERTY_VALUE, value);
        // PROPERTY_KEY is the primary key, so replace overwrites an existing value for the same
        // key instead of adding a row.
        db.replace(Tables.PROPERTIES, null, values);
    }

    /**
     * Returns the value for the given key in the {@link Tables#PROPERTIES} table.
     *
     * @param key The property to retrieve.
     * @param defaultValue The value to return if the property was not found.
     * @return The value of the property if it was found, defaultValue otherwise.
     */
    public String getProperty(String key, String defaultValue) {
        return getProperty(getReadableDatabase(), key, defaultValue);
    }

    /**
     * Returns the value for the given key in the {@link Tables#PROPERTIES} table.
     *
     * @param db The database.
     * @param key The property to retrieve.
     * @param defaultValue The value to return if the property was not found.
     * @return The value of the property if it was found, defaultValue otherwise.
     */
    public String getProperty(SQLiteDatabase db, String key, String defaultValue) {
        String value = null;
        // A SQLiteException, for example from a missing properties table, is swallowed, and the
        // caller gets defaultValue.
        try {
            Cursor cursor = db.query(Tables.PROPERTIES, new String[] {
                    PropertiesColumns.PROPERTY_VALUE
            }, PropertiesColumns.PROPERTY_KEY + "=?", new String[] {
                key
            }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        value = cursor.getString(0);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        } catch (SQLiteException e) {
        }
        // A stored SQL NULL is treated the same as a missing key.
        return value != null ? value : defaultValue;
    }

    /**
     * Convenience method for retrieving an integer property. If the stored value cannot be converted
     * to an integer, the given <code>defaultValue</code> will be returned.
     *
     * @see #getProperty(SQLiteDatabase, String, String)
     */
    public int getPropertyAsInt(SQLiteDatabase db, String key, int defaultValue) {
        // The "" default makes parseInt throw for a missing key, so missing and non-numeric values
        // both yield defaultValue.
        String value = getProperty(db, key, "");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * The {@link CallLogDbColumns} columns, in the order given by {@link CallLogDbColumnsIdx}.
     */
    public static final String[] _CALLLOG_INTERNAL = new String[] {
            CallLogDbColumns._ID,
            CallLogDbColumns.CALL_ID,
            CallLogDbColumns.PHONE,
            CallLogDbColumns.LOCAL_PHONE,
            CallLogDbColumns.CALL_TYPE,
            CallLogDbColumns.CALL_NAME,
            CallLogDbColumns.CREATE_TIME,
            CallLogDbColumns.DURATION,
            CallLogDbColumns.LOCATION,
            CallLogDbColumns.FILEPATH,
            CallLogDbColumns.COMPANYID,
            CallLogDbColumns.USERID,
            CallLogDbColumns.IS_UPLOAD_RECORD,
            CallLogDbColumns.IS_UPLOAD_FILE,
            CallLogDbColumns.CALL_COMPANY,
            CallLogDbColumns.CALL_STATUS,
            CallLogDbColumns.CALL_INTENTION,
            CallLogDbColumns.CALL_REMARK,
            CallLogDbColumns.CALL_RING_DURATION,
            CallLogDbColumns.SYSTEM_ID};

    public interface CallLogDbColumns {
        /** The unique id */
        public static final String _ID = "id";


        public static final String CALL_ID = "call_id";

        /** The phone */
        public static final String PHONE = "phone";

        /** The local phone */
        public static final String LOCAL_PHONE = "local_phone";

        /** The phone calllog type */
        public static final String CALL_TYPE = "call_type";

        /** The contactName */
        public static final String CALL_NAME = "call_name";

        /** The create_time */
        public static final String CREATE_TIME = "create_time";

        /** The duration */
        public static final String DURATION = "duration";

        /** The filepath */
        public static final String FILEPATH = "filepath";

        /** The location */
        public static final String LOCATION = "location";

        /** The companyid */
        public static final String COMPANYID = "companyid";

        /** The userid */
        public static final String USERID = "userid";

        /** Whether the calllog record is uploaded */
        public static final String IS_UPLOAD_RECORD = "is_upload_record";

        /** The file of calllog is upload*/
        public static final String IS_UPLOAD_FILE = "is_upload_file";

        /** The call_company */
        public static final String CALL_COMPANY = "call_company";

        /** The call_status */
        public static final String CALL_STATUS = "call_status";

        /** The call_intention */
        public static final String CALL_INTENTION = "call_intention";

        /** The call_remark */
        public static final String CALL_REMARK = "call_remark";

        /** The ring_duration */
        public static final String CALL_RING_DURATION = "ring_duration";

        /** The system_id */
        public static final String SYSTEM_ID = "system_id";
    }

    /**
     * These indexes are positions in _CALLLOG_INTERNAL, for example 6 → CREATE_TIME. Reordering
     * either one without the other makes cursor reads return the wrong columns.
     */
    public interface CallLogDbColumnsIdx {
        public static final int _ID = 0;
        public static final int CALL_ID = 1;

        public static final int PHONE = 2;

        public static final int LOCAL_PHONE = 3;

        public static final int CALL_TYPE = 4;

        public static final int CALL_NAME = 5;

        public static final int CREATE_TIME = 6;

        public static final int DURATION = 7;

        public static final int LOCATION = 8;

        public static final int FILEPATH = 9;

        public static final int COMPANYID = 10;

        public static final int USERID = 11;

        public static final int IS_UPLOAD_RECORD = 12;

        public static final int IS_UPLOAD_FILE = 13;

        public static final int CALL_COMPANY = 14;

        public static final int CALL_STATUS = 15;

        public static final int CALL_INTENTION = 16;

        public static final int CALL_REMARK = 17;

        public static final int CALL_RING_DURATION = 18;

        public static final int SYSTEM_ID = 19;
    }

    /**
     * Holds the database tables
     */
    public interface Tables {
        public static final String CALLLOG_TABLE = "calllog_table";
        public static final String PROPERTIES = "properties";
    }

    public interface PropertiesColumns {
        /**
         * The property key
         * <P>Type: TEXT</P>
         */
        public static final String PROPERTY_KEY = "property_key";

        /**
         * The property value
         * <P>Type: TEXT</P>
         */
        public static final String PROPERTY_VALUE = "property_value";
    }

    /**
     * Only one helper exists per process, and every caller shares it.
     */
    public static synchronized CallLogDatabaseHelper getInstance(Context context) {
        if(null == sSingleton) {
            // The application context is kept rather than the caller's context, so the singleton
            // does not hold on to a shorter-lived context.
            sSingleton = new CallLogDatabaseHelper(context.getApplicationContext(), DATABASE_NAME);
        }
        return sSingleton;
    }

    /**
     * Reference-counted open: every call must be paired with one closeDatabase. This opens through
     * sSingleton, so getInstance must have run first.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first outstanding open fetches the database. Later calls reuse mDatabase until
        // the count returns to 0.
        if(mOpenCounter.incrementAndGet() == 1) {
            mDatabase = sSingleton.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // The database is closed only when the last paired caller releases it. An extra call
        // drives the count below 0, and a later open then no longer reaches 1.
        if(mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    /**
     * 通话结束时由 PhoneService 写入一条通话记录
     */
    public long insertCallLog(String callID, String phone, int callType, String createTime, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLogDbColumns.CALL_ID, callID);
        values.put(CallLogDbColumns.PHONE, phone);
        values.put(CallLogDbColumns.CALL_TYPE, callType);
        values.put(CallLogDbColumns.CREATE_TIME, createTime);
        values.put(CallLogDbColumns.DURATION, duration);
        values.put(CallLogDbColumns.COMPANYID, YTConfig.getDefault().getCompanyID());
        values.put(CallLogDbColumns.USERID, YTConfig.getDefault().getUserID());
        SQLiteDatabase db = openDatabase();
        long id = db.insert(Tables.CALLLOG_TABLE, null, values);
        closeDatabase();
        XLog.i(TAG + " insertCallLog:" + callID + " " + phone + " type:" + callType + " id:" + id);
        return id;
    }

    /**
     * 拨号面板为该通话保存的结果、备注、意向、姓名和公司写入它的通话记录
     */
    public int updateCallParam(CallParcelable callParam) {
        ContentValues values = new ContentValues();
        values.put(CallLogDbColumns.CALL_STATUS, callParam.getIStatus());
        values.put(CallLogDbColumns.CALL_REMARK, callParam.getStrRemark());
        values.put(CallLogDbColumns.CALL_INTENTION, callParam.getStrIntention());
        values.put(CallLogDbColumns.CALL_NAME, callParam.getStrName());
        values.put(CallLogDbColumns.CALL_COMPANY, callParam.getStrCompany());
        values.put(CallLogDbColumns.COMPANYID, YTConfig.getDefault().getCompanyID());
        values.put(CallLogDbColumns.USERID, YTConfig.getDefault().getUserID());
        SQLiteDatabase db = openDatabase();
        int count = db.update(Tables.CALLLOG_TABLE, values, CallLogDbColumns.CALL_ID + "=?", new String[]{callParam.getCallID()});
        closeDatabase();
        XLog.i(TAG + " updateCallParam:" + callParam.getCallID() + " count:" + count);
        return count;
    }
}
