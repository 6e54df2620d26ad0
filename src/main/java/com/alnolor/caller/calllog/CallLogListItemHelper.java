package com.alnolor.caller.calllog;

import android.content.res.Resources;
import android.text.TextUtils;

import com.alnolor.caller.PhoneCallDetails;
import com.alnolor.caller.R;

/**
 * Helper class to fill in the views of a call log entry.
 */
public class CallLogListItemHelper {
    /** Helper for populating the details of a phone call. */
    private final PhoneCallDetailsHelper mPhoneCallDetailsHelper;
    private final Resources mResources;

    public CallLogListItemHelper(PhoneCallDetailsHelper phoneCallDetailsHelper, Resources resources) {
        mPhoneCallDetailsHelper = phoneCallDetailsHelper;
        mResources = resources;
    }

    /**
     * Sets the name, details and call back description of a call log entry.
     */
    public void setPhoneCallDetails(CallLogListItemViewHolder views, PhoneCallDetails details) {
        mPhoneCallDetailsHelper.setPhoneCallDetails(views, details);
        views.primaryActionButtonView.setContentDescription(mResources.getString(
                R.string.description_call_back_action,
                TextUtils.isEmpty(details.name) ? details.displayNumber : details.name));
    }
}
