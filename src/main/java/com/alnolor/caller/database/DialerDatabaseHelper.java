/*
 * Keeps a local SQLite copy of the phone numbers in ContactsContract and searches it for the smart
 * dialpad. One shared instance comes from getInstance, and its constructor registers a content
 * observer that sets mNeedUpdate on any contacts change. getLooseMatches first re-copies the table
 * through updateSmartDialDatabase when that flag is set. It then reads every row ordered by name
 * and keeps those whose normalized number contains the query or whose name the
 * SmartDialNameMatcher accepts. The copy is refreshed lazily, at the next search after a change,
 * and never from the observer itself.
 */
package com.alnolor.caller.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.alnolor.caller.dialpad.SmartDialNameMatcher;
import com.alnolor.caller.dialpad.SmartDialPrefix;

import java.util.ArrayList;

/**
 * The smart-dial database: a copy of the phone's contacts that have numbers, taken from
 * ContactsContract and taken again after the contacts change.
 */
public class DialerDatabaseHelper extends SQLiteOpenHelper {
    /** The database version */
    public static final int DATABASE_VERSION = 1;

    /** The database name */
    public static final String DATABASE_NAME = "alnolor_dialer.db";

    /** The static singleton instance of this class */
    private static DialerDatabaseHelper sSingleton = null;

    /**
     * The application context when built through getInstance; used for the content resolver in the
     * constructor and in each copy.
     */
    private final Context mContext;

    /** Set when the phone's contacts changed since the last copy */
    private volatile boolean mNeedUpdate = true;

    /** The phone's numbers with their contacts */
    private static final String[] PHONE_PROJECTION = new String[] {Phone._ID, Phone.NUMBER,
            Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.PHOTO_ID, Phone.DISPLAY_NAME_PRIMARY,
            Phone.CARRIER_PRESENCE};

    /** The columns of the smartdial table, in the order of PHONE_PROJECTION */
    private static final String[] SMARTDIAL_COLUMNS = new String[] {
            SmartDialDbColumns.DATA_ID,
            SmartDialDbColumns.NUMBER,
            SmartDialDbColumns.CONTACT_ID,
            SmartDialDbColumns.LOOKUP_KEY,
            SmartDialDbColumns.PHOTO_ID,
            SmartDialDbColumns.DISPLAY_NAME_PRIMARY,
            SmartDialDbColumns.CARRIER_PRESENCE};

    public interface Tables {
        public static final String SMARTDIAL_TABLE = "smartdial_table";
    }

    /**
     * Column names of the copy; DATA_ID holds the Phone._ID of each number and is the primary key,
     * so one phone data row gives at most one row here.
     */
    public interface SmartDialDbColumns {
        public static final String DATA_ID = "id";
        public static final String NUMBER = "phone_number";
        public static final String CONTACT_ID = "contact_id";
        public static final String LOOKUP_KEY = "lookup_key";
        public static final String PHOTO_ID = "photo_id";
        public static final String DISPLAY_NAME_PRIMARY = "display_name";
        public static final String CARRIER_PRESENCE = "carrier_presence";
    }

    /** A contact's number, as the smart-dial search returns it */
    public static class ContactNumber {
        public final long dataId;
        public final String phoneNumber;
        /**
         * The contact id, read from the contact_id column, not the data id.
         */
        public final long id;
        public final String lookupKey;
        public final long photoId;
        public final String displayName;
        public final int carrierPresence;

        /**
         * Arguments follow the column order of SMARTDIAL_COLUMNS, which is how getLooseMatches
         * fills them.
         */
        public ContactNumber(long dataId, String phoneNumber, long id, String lookupKey,
                long photoId, String displayName, int carrierPresence) {
            this.dataId = dataId;
            this.phoneNumber = phoneNumber;
            this.id = id;
            this.lookupKey = lookupKey;
            this.photoId = photoId;
            this.displayName = displayName;
            this.carrierPresence = carrierPresence;
        }
    }

    /**
     * SQLiteOpenHelper defers opening the file until a database is first requested, so this
     * constructor only stores the context and registers the observer.
     */
    protected DialerDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
        // Any change of the phone's contacts makes the next search copy them again.
        mContext.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        mNeedUpdate = true;
                    }
                });
    }

    /**
     * Synchronized so concurrent first calls build one helper; the application context keeps the
     * singleton from holding a short-lived activity.
     */
    public static synchronized DialerDatabaseHelper getInstance(Context context) {
        if (null == sSingleton) {
            sSingleton = new DialerDatabaseHelper(context.getApplicationContext(), DATABASE_NAME,
                    DATABASE_VERSION);
        }
        return sSingleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets onUpgrade reuse this method to rebuild the table from scratch.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SMARTDIAL_TABLE);
        // CARRIER_PRESENCE defaults to 0 for rows inserted without it.
        db.execSQL("CREATE TABLE " + Tables.SMARTDIAL_TABLE + " (" +
                SmartDialDbColumns.DATA_ID + " INTEGER PRIMARY KEY, " +
                SmartDialDbColumns.NUMBER + " TEXT, " +
                SmartDialDbColumns.CONTACT_ID + " INTEGER, " +
                SmartDialDbColumns.LOOKUP_KEY + " TEXT, " +
                SmartDialDbColumns.PHOTO_ID + " INTEGER, " +
                SmartDialDbColumns.DISPLAY_NAME_PRIMARY + " TEXT, " +
                SmartDialDbColumns.CARRIER_PRESENCE + " INTEGER default 0" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards the copy; mNeedUpdate starts true, so the first search after
        // opening fills it again.
        onCreate(db);
    }

    /**
     * Replaces the copy with the phone's current contacts that have numbers.
     */
    private void updateSmartDialDatabase() {
        // Cleared before the copy, not after: a contacts change while the copy runs sets it back
        // to true, so the next search copies again instead of keeping a stale table.
        mNeedUpdate = false;
        // Cursor columns follow PHONE_PROJECTION, so index 0 is Phone._ID and index 6 is
        // CARRIER_PRESENCE.
        final Cursor cursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
                PHONE_PROJECTION, null, null, null);
        final SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts commit as one unit; if any step throws, endTransaction
        // without setTransactionSuccessful rolls back and the previous copy stays.
        db.beginTransaction();
        try {
            db.delete(Tables.SMARTDIAL_TABLE, null, null);
            final ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                // Cleared for each row so the one ContentValues is reused without carrying values
                // over.
                values.clear();
                values.put(SmartDialDbColumns.DATA_ID, cursor.getLong(0));
                values.put(SmartDialDbColumns.NUMBER, cursor.getString(1));
                values.put(SmartDialDbColumns.CONTACT_ID, cursor.getLong(2));
                values.put(SmartDialDbColumns.LOOKUP_KEY, cursor.getString(3));
                values.put(SmartDialDbColumns.PHOTO_ID, cursor.getLong(4));
                values.put(SmartDialDbColumns.DISPLAY_NAME_PRIMARY, cursor.getString(5));
                values.put(SmartDialDbColumns.CARRIER_PRESENCE, cursor.getInt(6));
                db.insert(Tables.SMARTDIAL_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The contacts cursor is closed even when an insert throws.
            cursor.close();
        }
    }

    /**
     * Returns the contacts whose number contains the query, or whose name the name matcher
     * matches, ordered by name.
     *
     * @param query The normalized query, as digits.
     * @param nameMatcher The matcher built from the same query.
     */
    public synchronized ArrayList<ContactNumber> getLooseMatches(String query,
            SmartDialNameMatcher nameMatcher) {
        // The method is synchronized, so a refresh and a read never run at once for two callers of
        // this helper.
        if (mNeedUpdate) {
            updateSmartDialDatabase();
        }
        final ArrayList<ContactNumber> result = new ArrayList<ContactNumber>();
        // COLLATE NOCASE orders names case-insensitively, so "anna" sorts before "Bob".
        final Cursor cursor = getReadableDatabase().query(Tables.SMARTDIAL_TABLE, SMARTDIAL_COLUMNS,
                null, null, null, null, SmartDialDbColumns.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE");
        try {
            while (cursor.moveToNext()) {
                // Indexes follow SMARTDIAL_COLUMNS: 1 is the number, 5 the name.
                final String phoneNumber = cursor.getString(1);
                final String displayName = cursor.getString(5);
                // Example: a stored "+86 138-0000" normalizes to "861380000", so the query "1380"
                // matches; an empty query or a null number never matches here and leaves the row
                // to the name matcher.
                final boolean numberMatches = !query.isEmpty() && phoneNumber != null
                        && SmartDialNameMatcher.normalizeNumber(phoneNumber, SmartDialPrefix.getMap())
                        .contains(query);
                // A row is added once even when both its number and its name match.
                if (numberMatches || nameMatcher.matches(displayName)) {
                    result.add(new ContactNumber(cursor.getLong(0), phoneNumber, cursor.getLong(2),
                            cursor.getString(3), cursor.getLong(4), displayName, cursor.getInt(6)));
                }
            }
        } finally {
            cursor.close();
        }
        // Empty when nothing matches; with an empty query and a matcher built from it, every row
        // fails both tests.
        return result;
    }
}
