package com.alnolor.caller.calllog;

import android.content.res.Resources;

import com.alnolor.caller.PhoneCallDetails;

/**
 * Helper class to fill in the views of a call log entry.
 */
public class CallLogListItemHelper {
    /** Helper for populating the details of a phone call. */
    private final PhoneCallDetailsHelper mPhoneCallDetailsHelper;

    public CallLogListItemHelper(PhoneCallDetailsHelper phoneCallDetailsHelper, Resources resources) {
        mPhoneCallDetailsHelper = phoneCallDetailsHelper;
    }

    /**
     * Sets the name and details of a call log entry.
     */
    public void setPhoneCallDetails(CallLogListItemViewHolder views, PhoneCallDetails details) {
        mPhoneCallDetailsHelper.setPhoneCallDetails(views, details);
    }
}
