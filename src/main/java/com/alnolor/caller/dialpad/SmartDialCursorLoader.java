package com.alnolor.caller.dialpad;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.android.contacts.common.compat.CompatUtils;
import com.android.contacts.common.list.PhoneNumberListAdapter;
import com.android.contacts.common.util.PermissionsUtil;
import com.alnolor.caller.database.DialerDatabaseHelper;
import com.alnolor.dialerbind.DatabaseHelperManager;

import java.util.ArrayList;

/**
 * Loads loose smart-dial matches for the configured query into an in-memory cursor shaped like
 * PhoneQuery.PROJECTION_PRIMARY.
 */
public class SmartDialCursorLoader extends AsyncTaskLoader<Cursor> {

    private final String TAG = SmartDialCursorLoader.class.getSimpleName();
    private final boolean DEBUG = false;

    private final Context mContext;

    /** The loader's query string. */
    private String mQuery;

    /** The loader's query pattern. */
    private SmartDialNameMatcher mNameMatcher;

    /** The result of the latest query. */
    private Cursor mCursor;

    /** The content observer to inform loader on table data updates */
    private Loader<Cursor>.ForceLoadContentObserver mObserver;

    public SmartDialCursorLoader(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Sets the query.
     *
     * @param query an updated query.
     */
    public void configureQuery(String query) {
        // The query and the matcher are built from the same map, so the matcher sees the same
        // normalized characters as the query. Call this before loading, or a null query is used.
        mQuery = SmartDialNameMatcher.normalizeNumber(query, SmartDialPrefix.getMap());
        mNameMatcher = new SmartDialNameMatcher(mQuery, SmartDialPrefix.getMap());
    }

    @Override
    public  Cursor loadInBackground() {
        // Return early if the user does not have contact permissions
        if (!PermissionsUtil.hasContactsPermissions(mContext)) {
            // An empty cursor with the full projection lets the list bind with no rows instead of
            // failing on missing columns.
            return new MatrixCursor(PhoneNumberListAdapter.PhoneQuery.PROJECTION_PRIMARY);
        }
        final ArrayList<DialerDatabaseHelper.ContactNumber> contacts =
                DatabaseHelperManager.getDatabaseHelper(mContext).getLooseMatches(
                        mQuery, mNameMatcher);
        final MatrixCursor cursor = new MatrixCursor(PhoneNumberListAdapter.PhoneQuery.PROJECTION_PRIMARY);
        // One array is reused for every row because addRow copies its values. Columns that are
        // never set stay null, and column 9 stays null below Marshmallow.
        final Object[] row = new Object[PhoneNumberListAdapter.PhoneQuery.PROJECTION_PRIMARY.length];
        for (DialerDatabaseHelper.ContactNumber contact : contacts) {
            // Column positions follow PhoneNumberListAdapter.PhoneQuery.PROJECTION_PRIMARY
            row[0] = contact.dataId;
            row[3] = contact.phoneNumber;
            row[4] = contact.id;
            row[5] = contact.lookupKey;
            row[6] = contact.photoId;
            row[7] = contact.displayName;
            if (CompatUtils.isMarshmallowCompatible()) {
                row[9] = contact.carrierPresence;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset no one will consume the result, so it is closed here.
        if (isReset()) {
            // A query came after the loader is reset. We don't need to do anything with the
            // result.
            releaseResources(cursor);
            return;
        }
        final Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // Release the old cursor
        if (oldCursor != null && oldCursor != cursor) {
            releaseResources(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        // If we currently have a result available, deliver it immediately.
        if (mCursor != null) {
            deliverResult(mCursor);
        }

        // Load only when no cached result is available.
        if (mCursor == null) {
            // A cached cursor is only refreshed when a load is forced from elsewhere.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Handles callbacks when the loader is being reset.
     *
     * <p>Loader reset is a callback that is invoked when the last reference to a loader
     * is removed. When this happens, the loader will be stopped and we can release the cursor.
     */
    @Override
    protected void onReset() {
        // Ensure that we're not loading.
        onStopLoading();

        // Unregister the ForceLoadContentObserver
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }

        // Release the cursor.
        if (mCursor != null) {
            releaseResources(mCursor);
            mCursor = null;
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);

        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        // A cancelled result is never delivered, so it has to be closed here.
        releaseResources(cursor);
    }

    private void releaseResources(Cursor cursor) {
        // Close the cursor if it's still open
        if (cursor != null) {
            cursor.close();
        }
    }
}
