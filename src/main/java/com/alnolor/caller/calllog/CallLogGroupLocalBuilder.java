package com.alnolor.caller.calllog;

import android.database.Cursor;
import android.text.TextUtils;

import com.alnolor.Util.YTCommonFunc;
import com.alnolor.caller.database.CallLogDatabaseHelper.CallLogDbColumnsIdx;

import java.util.Calendar;

/**
 * Groups the local call log: consecutive calls with the same number on the same day form one
 * group, and every call gets its day group (today, yesterday or older).
 */
public class CallLogGroupLocalBuilder {

    public interface GroupCreator {
        /** Adds a group of size rows starting at cursorPosition. */
        void addGroup(int cursorPosition, int size);

        /** Records the day group of the call with the given row id. */
        void setDayGroup(long rowId, int dayGroup);

        /** Forgets the day groups recorded before. */
        void clearDayGroups();
    }

    public static final int DAY_GROUP_TODAY = 0;
    public static final int DAY_GROUP_YESTERDAY = 1;
    public static final int DAY_GROUP_OTHER = 2;

    private final GroupCreator mGroupCreator;

    public CallLogGroupLocalBuilder(GroupCreator groupCreator) {
        mGroupCreator = groupCreator;
    }

    /**
     * Finds the groups in the cursor, which is sorted newest first, and reports them to the
     * GroupCreator. The cursor position is changed.
     */
    public void addGroups(Cursor cursor) {
        mGroupCreator.clearDayGroups();
        final int count = cursor.getCount();
        if (count == 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final long todayStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        final long yesterdayStart = calendar.getTimeInMillis();

        int groupStart = 0;
        String groupNumber = null;
        int groupDay = -1;
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String number = cursor.getString(CallLogDbColumnsIdx.PHONE);
            long date = YTCommonFunc.stringToDateLong(cursor.getString(CallLogDbColumnsIdx.CREATE_TIME));
            int dayGroup = date >= todayStart ? DAY_GROUP_TODAY
                    : (date >= yesterdayStart ? DAY_GROUP_YESTERDAY : DAY_GROUP_OTHER);
            mGroupCreator.setDayGroup(cursor.getLong(CallLogDbColumnsIdx._ID), dayGroup);
            if (i > 0 && (dayGroup != groupDay || !TextUtils.equals(number, groupNumber))) {
                mGroupCreator.addGroup(groupStart, i - groupStart);
                groupStart = i;
            }
            groupNumber = number;
            groupDay = dayGroup;
        }
        mGroupCreator.addGroup(groupStart, count - groupStart);
    }
}
