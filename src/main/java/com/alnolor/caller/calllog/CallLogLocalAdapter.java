/*
 * Turns a cursor of locally stored call records into RecyclerView rows, one row per group of
 * calls, with a day header, call details and an expandable action area. GroupingListAdapter
 * supplies the grouped cursor positions, and CallLogGroupLocalBuilder, given this adapter as its
 * GroupCreator, splits the cursor into groups and records a day group for each row id in
 * mDayGroups. Binding reads the cursor at the group's first row, builds a PhoneCallDetails and
 * hands it to CallLogListItemHelper. Click, edit and accessibility listeners find their row
 * through view tags set when a holder is created, and they act on the shared expanded-row state or
 * forward to the CallFetcher.
 */
package com.alnolor.caller.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Trace;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.elvishew.xlog.XLog;
import com.alnolor.Util.YTCommonFunc;
import com.alnolor.caller.PhoneCallDetails;
import com.alnolor.caller.R;
import com.alnolor.caller.contactinfo.ContactInfoCache;
import com.alnolor.caller.database.CallLogDatabaseHelper.CallLogDbColumnsIdx;
import com.alnolor.caller.database.FilteredNumberAsyncQueryHandler;
import com.alnolor.caller.filterednumber.BlockNumberDialogFragment;
import com.alnolor.service.ExtendedBlockingButtonRenderer;

import java.util.HashMap;

/**
 * Adapter class to fill in data for the Call Log.
 */
public class CallLogLocalAdapter extends GroupingListAdapter
        implements CallLogGroupLocalBuilder.GroupCreator, ExtendedBlockingButtonRenderer.Listener {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; the read must use the
     * same keys as the write.
     */
    private static final String KEY_EXPANDED_POSITION = "expanded_position";
    private static final String KEY_EXPANDED_ROW_ID = "expanded_row_id";
    /**
     * Row id meaning no row is expanded; it is compared against real row ids in
     * bindCallLogListViewHolder.
     */
    private static final int NO_EXPANDED_LIST_ITEM = -1;

    /**
     * Activity types passed to the constructor; only ACTIVITY_TYPE_ARCHIVE changes how holders are
     * created, and isCallLogActivity tests ACTIVITY_TYPE_CALL_LOG.
     */
    public static final int ACTIVITY_TYPE_CALL_LOG = 1;
    public static final int ACTIVITY_TYPE_ARCHIVE = 2;
    public static final int ACTIVITY_TYPE_DIALTACTS = 3;


    /**
     * Callbacks to the hosting screen: reloading on content change, dialing a row's number, and
     * editing a row's contact from its number, name and company.
     */
    public interface CallFetcher {
        void fetchCalls();
        void callNumber(String number);
        void editContact(String number, String name, String company);
    }

    /**
     * The expanded row is tracked by row id as well as by position, because positions shift when
     * calls are added, while the row id lets binding find the same entry again and refresh this
     * position.
     */
    private int mCurrentlyExpandedPosition = RecyclerView.NO_POSITION;
    private long mCurrentlyExpandedRowId = NO_EXPANDED_LIST_ITEM;

    /**
     * Day group of each call, keyed by row id.
     */
    private HashMap<Long, Integer> mDayGroups = new HashMap<>();

    /**
     * The kind of activity this adapter is shown in.
     */
    private int mActivityType;

    /**
     * Whether we are loading entries or we are done and the list is empty.
     */
    private boolean mLoading = true;

    /** In search mode, clicking a row calls its number instead of expanding it. */
    private boolean mSearchMode = false;


    protected final Context mContext;

    private final CallLogListItemHelper mCallLogListItemHelper;
    private final CallFetcher mCallFetcher;

    private final FilteredNumberAsyncQueryHandler
            mFilteredNumberAsyncQueryHandler;

    /**
     * Expand or collapse the action buttons.
     */
    private final View.OnClickListener mExpandCollapseListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Holders are stored as tags in createCallLogEntryViewHolder; a view without a tag is
            // ignored.
            CallLogListItemViewHolder viewHolder = (CallLogListItemViewHolder) view.getTag();
            if (viewHolder == null) return;

            // In search mode a tap dials the row's number and leaves the expanded state untouched.
            if(mSearchMode) {
                if(mCallFetcher != null && viewHolder !=null) {
                    mCallFetcher.callNumber(viewHolder.number);
                }
            } else {
                int position = viewHolder.getAdapterPosition();
                // Tapping the row that is already expanded collapses it and clears both the
                // position and the row id, so no later bind expands it again.
                if (position == mCurrentlyExpandedPosition) {
                    // Hide actions
                    viewHolder.showActions(false);
                    mCurrentlyExpandedPosition = RecyclerView.NO_POSITION;
                    mCurrentlyExpandedRowId = NO_EXPANDED_LIST_ITEM;
                } else {
                    expandViewHolderActions(viewHolder);
                }
            }
        }
    };

    /**
     * Handles clicks on the call back button for primary caller.
     */
    private final View.OnClickListener mCallActionListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Tag lookup works because createCallLogEntryViewHolder tags primaryActionButtonView
            // and primaryActionView with the holder.
            XLog.i("CallLogLocalAdapter OnClickListener");
            CallLogListItemViewHolder viewHolder = (CallLogListItemViewHolder) view.getTag();
            if (viewHolder == null) {
                return;
            }
            if(mCallFetcher != null){
                mCallFetcher.callNumber(viewHolder.number);
            }
        }
    };

    /**
     * Handles clicks on the edit contact button.
     */
    private final View.OnClickListener mEditContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            XLog.i("CallLogLocalAdapter OnClickEditContactListener");
            CallLogListItemViewHolder viewHolder = (CallLogListItemViewHolder) view.getTag();
            if (viewHolder == null) {
                XLog.i("CallLogLocalAdapter OnClickEditContactListener viewHolder is NULL");
                return;
            }
            if(mCallFetcher != null){
                // The company is taken from the holder, which bindCallLogListViewHolder fills from
                // the CALL_COMPANY column.
                mCallFetcher.editContact(viewHolder.number, viewHolder.name, viewHolder.strCompany);
            }
        }
    };

    /**
     * Expands a row when it receives accessibility focus.
     */
    private View.AccessibilityDelegate mAccessibilityDelegate =
            new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(
                        ViewGroup host, View child, AccessibilityEvent event) {
                    // Only accessibility focus events expand a row, and only when it is not
                    // already the expanded one; the event is always passed on to the default
                    // delegate afterwards.
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        CallLogListItemViewHolder vh = (CallLogListItemViewHolder) host.getTag();
                        int currentPosition = mCurrentlyExpandedPosition;
                        if (currentPosition != vh.getAdapterPosition()) {
                            expandViewHolderActions((CallLogListItemViewHolder) host.getTag());
                        }
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            };

    protected final ContactInfoCache.OnContactInfoChangedListener mOnContactInfoChangedListener =
            new ContactInfoCache.OnContactInfoChangedListener() {
                @Override
                public void onContactInfoChanged() {
                    // A full refresh rebinds every visible row, since a contact change can affect
                    // any of them.
                    notifyDataSetChanged();
                }
            };


    /**
     * Makes this holder the one expanded row. The old position is only marked changed here, and it
     * is rebound later; by then mCurrentlyExpandedRowId holds the new row id, so the old row binds
     * collapsed. For example, with row 2 expanded and row 5 tapped, row 2 is rebound with
     * showActions(false) and row 5 opens now.
     */
    private void expandViewHolderActions(CallLogListItemViewHolder viewHolder) {
        if (mCurrentlyExpandedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(mCurrentlyExpandedPosition);
        }

        viewHolder.showActions(true);
        mCurrentlyExpandedPosition = viewHolder.getAdapterPosition();
        mCurrentlyExpandedRowId = viewHolder.rowId;
    }

    /** Position of the hidden item, or NO_POSITION if none is hidden. */
    private int mHiddenPosition = RecyclerView.NO_POSITION;
    /**
     * mHiddenPosition shifts getItemCount, getItem and getPreviousDayGroup so that one cursor row
     * is skipped.
     */
    private Uri mHiddenItemUri = null;
    private boolean mPendingHide = false;

    public CallLogLocalAdapter(
            Context context,
            CallFetcher callFetcher,
            ContactInfoHelper contactInfoHelper,
            int activityType) {

        // The grouping builder is created with this adapter as its GroupCreator, which is the
        // interface implemented by setDayGroup, clearDayGroups and addVoicemailGroups below.
        super(context);
        mContext = context;
        mCallFetcher = callFetcher;
        mActivityType = activityType;
        final Resources resources = mContext.getResources();
        final PhoneCallDetailsHelper phoneCallDetailsHelper = new PhoneCallDetailsHelper(
                mContext, resources);

        mCallLogListItemHelper = new CallLogListItemHelper(phoneCallDetailsHelper, resources);
        mCallLogGroupLocalBuilder = new CallLogGroupLocalBuilder(this);

        mFilteredNumberAsyncQueryHandler = new FilteredNumberAsyncQueryHandler(
                mContext.getContentResolver());

    }
    public void setSearchMode(boolean mode) {
        mSearchMode = mode;
    }

    private final CallLogGroupLocalBuilder mCallLogGroupLocalBuilder;

    /**
     * Saves the state of the {@link CallLogLocalAdapter}.
     *
     * It saves the position and row id of the expanded entry.
     */
    public void onSaveInstanceState(Bundle outState) {
        // Both values are saved; on restore the row id lets binding re-derive the position even if
        // rows have moved.
        outState.putInt(KEY_EXPANDED_POSITION, mCurrentlyExpandedPosition);
        outState.putLong(KEY_EXPANDED_ROW_ID, mCurrentlyExpandedRowId);
    }

    /**
     * Restores the saved state of the {@link CallLogLocalAdapter}.
     *
     * It restores the position and row id of the expanded entry.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A null bundle leaves the current expanded state as it is; missing keys fall back to no
        // expanded row.
        if (savedInstanceState != null) {
            mCurrentlyExpandedPosition = savedInstanceState.getInt(
                    KEY_EXPANDED_POSITION, RecyclerView.NO_POSITION);

            mCurrentlyExpandedRowId = savedInstanceState
                    .getLong(KEY_EXPANDED_ROW_ID, NO_EXPANDED_LIST_ITEM);
        }
    }

    public void onResume() {
    }

    public void onPause() {
        pauseCache();
    }
    @Override
    protected void onContentChanged() {
        // New content is not read here; the fetcher is asked to query again and deliver a fresh
        // cursor.
        mCallFetcher.fetchCalls();
    }

    public void invalidateCache() {
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public boolean isEmpty() {
        // While loading, the list is never reported empty, so an empty-state view does not flash
        // before data arrives.
        if (mLoading) {
            // We don't want the empty state to show when loading.
            return false;
        } else {
            return getItemCount() == 0;
        }
    }

    void pauseCache() {
    }


    @Override
    protected void addGroups(Cursor cursor) {
        // Grouping is delegated to the builder, which also records each row's day group through
        // setDayGroup.
        mCallLogGroupLocalBuilder.addGroups(cursor);
    }

    @Override
    public void addVoicemailGroups(Cursor cursor) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCallLogEntryViewHolder(parent);
    }

    private RecyclerView.ViewHolder createCallLogEntryViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.call_log_list_item, parent, false);
        // Archive rows are flagged when the holder is built, so a holder's mode follows the
        // adapter's activity type.
        boolean isArchive = (mActivityType == ACTIVITY_TYPE_ARCHIVE);
        CallLogListItemViewHolder viewHolder = CallLogListItemViewHolder.create(
                itemView,
                mContext,
                this,
                mExpandCollapseListener,
                mCallActionListener,
                mEditContactListener,
                mCallLogListItemHelper,
                mFilteredNumberAsyncQueryHandler,
                new BlockNumberDialogFragment.Callback() {
                    @Override
                    public void onFilterNumberSuccess() {

                    }

                    @Override
                    public void onUnfilterNumberSuccess() {

                    }

                    @Override
                    public void onChangeFilteredNumberUndo() {

                    }
                },
                isArchive);

        // These tags are how every listener and the accessibility delegate get back from a clicked
        // view to its holder and row data.
        viewHolder.callLogEntryView.setTag(viewHolder);
        viewHolder.callLogEntryView.setAccessibilityDelegate(mAccessibilityDelegate);
        viewHolder.primaryActionView.setTag(viewHolder);
        viewHolder.primaryActionButtonView.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The trace section opened here is closed after binding; the begin and end calls must stay
        // paired.
        Trace.beginSection("onBindViewHolder: " + position);
        getItemViewType(position);
        bindCallLogListViewHolder(viewHolder, position);
        Trace.endSection();
    }

    /**
     * Binds the views in the entry to the data in the call log.
     *
     * @param viewHolderGeneric The view corresponding to that entry in the call log.
     * @param position The position of the entry in the call log.
     */
    private void bindCallLogListViewHolder(RecyclerView.ViewHolder viewHolderGeneric, int position) {

        // getItem adjusts for the hidden row and returns the cursor positioned at the group's
        // first row; a null cursor leaves the holder unbound.
        Cursor c = (Cursor) getItem(position);
        if (c == null) {
            return;
        }
        int groupSize = getGroupSize(position);

        String number = c.getString(CallLogDbColumnsIdx.PHONE);
        PhoneCallDetails details = new PhoneCallDetails(
                mContext,
                number,
                0,
                null,
                "",
                false);
        details.viaNumber = "";
        details.accountHandle = null;
        details.countryIso = "";
        // The creation time is stored as text and converted to a long date through YTCommonFunc.
        details.date = YTCommonFunc.stringToDateLong(c.getString(CallLogDbColumnsIdx.CREATE_TIME));
        details.duration = c.getLong(CallLogDbColumnsIdx.DURATION);
        details.features = 0;
        details.geocode = "";
        // Call types and call ids are read for the whole group, starting at the current cursor
        // row.
        details.callTypes = getCallTypes(c, groupSize);

        CallLogListItemViewHolder viewHolder = (CallLogListItemViewHolder) viewHolderGeneric;
        viewHolder.rowId = c.getLong(CallLogDbColumnsIdx._ID);
        viewHolder.number = number;
        viewHolder.name = c.getString(CallLogDbColumnsIdx.CALL_NAME);
        viewHolder.isUploadRecord = c.getInt(CallLogDbColumnsIdx.IS_UPLOAD_RECORD);
        viewHolder.isUploadFile = c.getInt(CallLogDbColumnsIdx.IS_UPLOAD_FILE);
        viewHolder.strFileName = c.getString(CallLogDbColumnsIdx.FILEPATH);
        viewHolder.strCompanyId = c.getString(CallLogDbColumnsIdx.COMPANYID);
        viewHolder.strCallId = c.getString(CallLogDbColumnsIdx.CALL_ID);
        viewHolder.strCompany = c.getString(CallLogDbColumnsIdx.CALL_COMPANY);


        details.isUploadRecord = viewHolder.isUploadRecord;
        details.isUploadFile = viewHolder.isUploadFile;
        details.strFileName = viewHolder.strFileName;
        details.name = viewHolder.name;
        details.company = c.getString(CallLogDbColumnsIdx.CALL_COMPANY);

        viewHolder.callIds = getCallIds(c, groupSize);
        viewHolder.primaryActionView.setVisibility(View.VISIBLE);

        viewHolder.workIconView.setVisibility(details.contactUserType == 1
                ? View.VISIBLE : View.GONE);

        // A header is shown when this row's day group differs from the previous visible row's. For
        // example, a row in group 1 after a row in group 0 shows the yesterday header, and two
        // group 0 rows in a row show it only on the first. A row id with no recorded group gives
        // -1, as does the first row, so such rows show no header.
        int section = getDayGroupForCall(viewHolder.rowId);
        int currentSectionDayGroup = getPreviousDayGroup(c);

        if (section != currentSectionDayGroup) {
            // Bind the information to the header views
            viewHolder.dayGroupHeader.setVisibility(View.VISIBLE);
            viewHolder.dayGroupHeader.setText(getGroupDescription(section));
        } else {
            viewHolder.dayGroupHeader.setVisibility(View.GONE);
        }

        details.isRead = true;
        viewHolder.callType = c.getInt(CallLogDbColumnsIdx.CALL_TYPE);
        mCallLogListItemHelper.setPhoneCallDetails(viewHolder, details);
        // Expansion is matched by row id, and the position is refreshed here so that later
        // collapse clicks compare against the row's current position.
        if (mCurrentlyExpandedRowId == (viewHolder.rowId)) {
            mCurrentlyExpandedPosition = position;
            viewHolder.showActions(true);
        } else {
            viewHolder.showActions(false);
        }

        viewHolder.updatePhoto();

        mCallLogListItemHelper.setPhoneCallDetails(viewHolder, details);
    }

    /**
     * Determine the description for a day group (0 = today, 1 = yesterday).
     */
    private CharSequence getGroupDescription(int group) {
        // Any other value, including -1 for an unknown group, maps to the generic header text.
        if (group == CallLogGroupLocalBuilder.DAY_GROUP_TODAY) {
            return mContext.getResources().getString(R.string.call_log_header_today);
        } else if (group == CallLogGroupLocalBuilder.DAY_GROUP_YESTERDAY) {
            return mContext.getResources().getString(R.string.call_log_header_yesterday);
        } else {
            return mContext.getResources().getString(R.string.call_log_header_other);
        }
    }

    @Override
    public int getItemCount() {
        // One row is subtracted while a row is hidden, matching the index shift in getItem.
        return super.getItemCount()
                + (mHiddenPosition != RecyclerView.NO_POSITION
                ? -1 :0);
    }

    public int getCount() {
        // Reports zero while loading, unlike getItemCount, which counts whatever the cursor
        // already holds.
        if (mLoading) {
            return 0;
        }
        return getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position );
    }

    @Override
    public Object getItem(int position) {
        // Positions at or after the hidden one skip a row. For example, with mHiddenPosition 3,
        // positions 0 to 2 map to themselves and position 3 reads cursor item 4.
        return super.getItem(position
                + (mHiddenPosition != RecyclerView.NO_POSITION
                && position >= mHiddenPosition ? 1 : 0));
    }

    @Override
    public int getGroupSize(int position) {
        return super.getGroupSize(position );
    }

    protected boolean isCallLogActivity() {
        return (mActivityType == ACTIVITY_TYPE_CALL_LOG);
    }

    /**
     * Clears the expanded row state.
     */
    private void collapseExpandedCard() {
        // Clears both values, unlike invalidatePositions, which keeps the row id.
        mCurrentlyExpandedRowId = NO_EXPANDED_LIST_ITEM;
        mCurrentlyExpandedPosition = RecyclerView.NO_POSITION;
    }

    public void invalidatePositions() {
        // The expanded row id is kept, so the next bind of that row restores its position and
        // expanded state.
        mCurrentlyExpandedPosition = RecyclerView.NO_POSITION;
        mHiddenPosition = RecyclerView.NO_POSITION;
    }

    private int getPreviousDayGroup(Cursor cursor) {
        // The cursor is shared with the caller, so its position is saved and restored before
        // returning.
        int currentPosition = cursor.getPosition();
        int group = -1;
        // The cursor steps back one row; if that row sits at the hidden position it steps back
        // once more. A group is read only when a step lands on a row, so the first row yields -1.
        if (cursor.moveToPrevious()
                && ((cursor.getPosition() != mHiddenPosition)
                || (cursor.getPosition() == mHiddenPosition && cursor.moveToPrevious()))) {
            group = getDayGroupForCall(cursor.getLong(CallLogDbColumnsIdx._ID));
        }
        cursor.moveToPosition(currentPosition);
        return group;
    }

    private int getDayGroupForCall(long rowId) {
        // Returns -1 for row ids the builder has not recorded, for example after clearDayGroups.
        if (mDayGroups.containsKey(rowId)) {
            return mDayGroups.get(rowId);
        }
        return -1;
    }

    private int[] getCallTypes(Cursor cursor, int count) {
        // Reads count consecutive rows from the current position and then moves back. For example,
        // a group of 3 starting at cursor row 5 reads the types of rows 5, 6 and 7.
        int position = cursor.getPosition();
        int[] callTypes = new int[count];
        for (int index = 0; index < count; ++index) {
            callTypes[index] = cursor.getInt(CallLogDbColumnsIdx.CALL_TYPE);
            cursor.moveToNext();
        }
        cursor.moveToPosition(position);
        return callTypes;
    }

    @Override
    public void setDayGroup(long rowId, int group) {
        // The first group recorded for a row id wins; later calls for the same id are ignored
        // until clearDayGroups.
        if (!mDayGroups.containsKey(rowId)) {
            mDayGroups.put(rowId, group);
        }
    }

    @Override
    public void clearDayGroups() {
        // Empties the map, so every row reports day group -1 until groups are recorded again.
        mDayGroups.clear();
    }

    private long[] getCallIds(Cursor cursor, int count) {
        // Same walk as getCallTypes, but it collects row ids, so the holder knows every call in
        // its group.
        int position = cursor.getPosition();
        long[] callIds = new long[count];
        for (int index = 0; index < count; ++index) {
            callIds[index] = cursor.getLong(CallLogDbColumnsIdx._ID);
            cursor.moveToNext();
        }
        cursor.moveToPosition(position);
        return callIds;
    }

    @Override
    public void onBlockedNumber(String number, String countryIso) {
    }

    @Override
    public void onUnblockedNumber(String number, String countryIso) {
    }
}
