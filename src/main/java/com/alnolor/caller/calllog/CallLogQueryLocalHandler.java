package com.alnolor.caller.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alnolor.caller.database.CallLogDatabaseHelper;
import com.alnolor.caller.database.CallLogDatabaseHelper.CallLogDbColumns;
import com.alnolor.dialerbind.DatabaseHelperManager;

/**
 * Queries the local call log (calllog_table) on a worker thread and hands the cursor to the
 * listener on the main thread. The cursor has the columns of
 * {@link CallLogDatabaseHelper#_CALLLOG_INTERNAL}, newest call first.
 */
public class CallLogQueryLocalHandler extends Handler {

    /** Call type filter that lets every call type through. */
    public static final int CALL_TYPE_ALL = -1;

    public interface Listener {
        /**
         * Called with the calls fetched. Returns true if the listener keeps the cursor; otherwise
         * it is closed.
         */
        boolean onCallsFetched(Cursor combinedCursor);
    }

    private static final int EVENT_CALLS_FETCHED = 1;

    /** One worker thread, shared by every handler. */
    private static Looper sWorkerLooper = null;

    private final Context mContext;
    private final Listener mListener;
    private final int mCallTypeFilter;
    private final Handler mWorkerHandler;

    public CallLogQueryLocalHandler(Context context, Listener listener, int callTypeFilter) {
        super(Looper.getMainLooper());
        mContext = context.getApplicationContext();
        mListener = listener;
        mCallTypeFilter = callTypeFilter;
        synchronized (CallLogQueryLocalHandler.class) {
            if (sWorkerLooper == null) {
                HandlerThread thread = new HandlerThread("CallLogQueryLocalWorker");
                thread.start();
                sWorkerLooper = thread.getLooper();
            }
        }
        mWorkerHandler = new Handler(sWorkerLooper);
    }

    /**
     * Fetches the calls of the call type filter (all of them for {@link #CALL_TYPE_ALL}).
     */
    public void fetchCalls() {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                obtainMessage(EVENT_CALLS_FETCHED, queryCalls()).sendToTarget();
            }
        });
    }

    private Cursor queryCalls() {
        CallLogDatabaseHelper helper = DatabaseHelperManager.getCallLogDatabaseHelper(mContext);
        SQLiteDatabase db = helper.openDatabase();
        try {
            String selection = null;
            String[] selectionArgs = null;
            if (mCallTypeFilter != CALL_TYPE_ALL) {
                selection = CallLogDbColumns.CALL_TYPE + "=?";
                selectionArgs = new String[] {String.valueOf(mCallTypeFilter)};
            }
            Cursor cursor = db.query(CallLogDatabaseHelper.Tables.CALLLOG_TABLE,
                    CallLogDatabaseHelper._CALLLOG_INTERNAL, selection, selectionArgs, null, null,
                    CallLogDbColumns.CREATE_TIME + " DESC");
            // Reads the rows now, while the database is open.
            cursor.getCount();
            return cursor;
        } finally {
            helper.closeDatabase();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == EVENT_CALLS_FETCHED) {
            Cursor cursor = (Cursor) msg.obj;
            if (!mListener.onCallsFetched(cursor)) {
                cursor.close();
            }
        }
    }
}
