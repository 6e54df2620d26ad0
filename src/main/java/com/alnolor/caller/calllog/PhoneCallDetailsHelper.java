package com.alnolor.caller.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.alnolor.caller.PhoneCallDetails;
import com.alnolor.caller.R;

/**
 * Helper class to fill in the views in a call log entry from a {@link PhoneCallDetails}.
 */
public class PhoneCallDetailsHelper {
    private final Context mContext;
    private final Resources mResources;

    public PhoneCallDetailsHelper(Context context, Resources resources) {
        mContext = context;
        mResources = resources;
    }

    /**
     * Fills the name (or the number when there is no name), the company, the call type with the
     * number of calls in the group, and the time and duration of the call.
     */
    public void setPhoneCallDetails(CallLogListItemViewHolder views, PhoneCallDetails details) {
        views.nameView.setText(TextUtils.isEmpty(details.name) ? details.displayNumber : details.name);

        views.companyView.setText(details.company);
        views.companyView.setVisibility(TextUtils.isEmpty(details.company) ? View.GONE : View.VISIBLE);

        CharSequence callType = getCallTypeText(details.callTypes[0]);
        if (details.callTypes.length > 1) {
            callType = mResources.getString(R.string.call_log_type_count, callType,
                    details.callTypes.length);
        }
        views.callTypeView.setText(callType);

        views.callLocationAndDate.setText(DateUtils.formatDateTime(mContext, details.date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE)
                + "  " + DateUtils.formatElapsedTime(details.duration));
    }

    /**
     * Outgoing and missed calls have their own text; every other type counts as incoming.
     */
    private CharSequence getCallTypeText(int callType) {
        switch (callType) {
            case CallLog.Calls.OUTGOING_TYPE:
                return mResources.getString(R.string.call_log_type_outgoing);
            case CallLog.Calls.MISSED_TYPE:
                return mResources.getString(R.string.call_log_type_missed);
            default:
                return mResources.getString(R.string.call_log_type_incoming);
        }
    }
}
