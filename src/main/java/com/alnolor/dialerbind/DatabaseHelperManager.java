/*
 * Static pass-throughs to each database helper's getInstance, giving callers one place to get the
 * dialer, call log and SMS helpers from a Context.
 */
package com.alnolor.dialerbind;

import android.content.Context;

import com.alnolor.caller.database.CallLogDatabaseHelper;
import com.alnolor.caller.database.DialerDatabaseHelper;
import com.alnolor.caller.database.SmsDatabaseHelper;

public class DatabaseHelperManager {
    public static DialerDatabaseHelper getDatabaseHelper(Context context) {
        return DialerDatabaseHelper.getInstance(context);
    }

    public static CallLogDatabaseHelper getCallLogDatabaseHelper(Context context) {
        return CallLogDatabaseHelper.getInstance(context);
    }

    public static SmsDatabaseHelper getSmsDatabaseHelper(Context context) {
        return SmsDatabaseHelper.getInstance(context);
    }
}
