/*
 * Opens a SQLite database through SQLiteOpenHelper and, when the database is first created, adds
 * callrecord_table with four columns; an upgrade only writes a log line and leaves the schema
 * alone.
 */
package com.alnolor.caller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvishew.xlog.XLog;

public class AlnolorDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "TestSQLite";
    public static final int VERSION = 1;

    public AlnolorDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        XLog.i(TAG + "create Database------------->");

        // Because of "if not exists", this statement does nothing when the table is already
        // present.
        db.execSQL("create table if not exists callrecord_table(" +
                "id int," +
                "sname varchar(20)," +
                "sage int," +
                "ssex varchar(10))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        XLog.i(TAG + "update Database------------->");
    }
}
