package com.alnolor.caller.calllog;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RecyclerView adapter over a cursor whose rows are gathered into groups: each item of the list
 * is one group of consecutive cursor rows. The subclass finds the groups in addGroups and reports
 * each one through addGroup.
 */
public abstract class GroupingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor mCursor;

    /**
     * The groups, in list order: the cursor position of the group's first row and the group size.
     */
    private final ArrayList<int[]> mGroups = new ArrayList<>();

    public GroupingListAdapter(Context context) {
    }

    /**
     * Finds the groups of the cursor and reports each one through {@link #addGroup(int, int)}.
     */
    protected abstract void addGroups(Cursor cursor);

    public abstract void addVoicemailGroups(Cursor cursor);

    /**
     * Called when the data under the cursor has changed.
     */
    protected abstract void onContentChanged();

    /**
     * Shows the given cursor. The old cursor is closed; the adapter owns the new one.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
        mGroups.clear();
        if (cursor != null) {
            addGroups(cursor);
        }
        notifyDataSetChanged();
    }

    /**
     * Records a group of size rows starting at cursorPosition, after the groups added before.
     */
    public void addGroup(int cursorPosition, int size) {
        mGroups.add(new int[] {cursorPosition, size});
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * Returns the number of cursor rows in the group at the given list position.
     */
    public int getGroupSize(int position) {
        return mGroups.get(position)[1];
    }

    /**
     * Returns the cursor moved to the first row of the group at the given list position, or null.
     */
    public Object getItem(int position) {
        if (mCursor == null || position < 0 || position >= mGroups.size()) {
            return null;
        }
        if (mCursor.moveToPosition(mGroups.get(position)[0])) {
            return mCursor;
        }
        return null;
    }
}
